// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets one slot of a container on the client (container -2: the player's inventory). */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack.m_41777_();
    }

    @Override
    public String toString() {
        return "ClientboundContainerSetSlotPacket{container=" + containerId + ", state=" + stateId + ", slot=" + slot
                + ", item=" + itemStack + "}";
    }
}
