/*
 * Sends an inventory slot index to the server. An index of -1 unequips the current class card; any
 * other index equips the stack in that slot through PlayerClassChangeHandler. Both the check and
 * the equip run on the server work queue, and the packet is marked handled after that work is
 * queued.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cliente -> Servidor. Lida com a lógica de troca de classe.
 */
public class PacketClientToServerRequestClassChange {
    private final int inventorySlot;

    public PacketClientToServerRequestClassChange(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public static void encode(PacketClientToServerRequestClassChange packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.inventorySlot);
    }

    public static PacketClientToServerRequestClassChange decode(FriendlyByteBuf buffer) {
        return new PacketClientToServerRequestClassChange(buffer.readInt());
    }

    public static void handle(PacketClientToServerRequestClassChange packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Se o slot for -1, é sinal para desequipar.
            if (packet.inventorySlot == -1) {
                PlayerClassChangeHandler.onCardUnequipped(player);
            } else {
                // Any other negative value, or an index at or past the inventory's m_6643_ size,
                // is ignored, so only existing slots are read. For example, -2 or a value equal to
                // the size returns without effect.
                if (packet.inventorySlot < 0 || packet.inventorySlot >= player.m_150109_().m_6643_()) return;

                // O slot aponta diretamente para a carta no inventário.
                ItemStack stack = player.m_150109_().m_8020_(packet.inventorySlot);
                
                // m_41619_ is the only item check here; any other stack in that slot is passed on
                // to onCardEquipped.
                if (!stack.m_41619_()) {
                    PlayerClassChangeHandler.onCardEquipped(player, stack);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
