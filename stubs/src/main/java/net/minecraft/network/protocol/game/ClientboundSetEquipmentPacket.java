// Stand-in for Minecraft's ClientboundSetEquipmentPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The stacks shown in some equipment slots of the entity with this id. */
public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = new ArrayList<>(slots.size());
        for (Pair<EquipmentSlot, ItemStack> slot : slots) {
            this.slots.add(Pair.of(slot.getFirst(), slot.getSecond().m_41777_()));
        }
    }

    public int getEntity() {
        return entity;
    }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
        return slots;
    }
}
