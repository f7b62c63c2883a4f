package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : carte de classe equipee par le joueur (pile vide s'il n'en porte aucune).
 */
public class PacketServerToClientSyncEquippedCard {

    private final ItemStack cardStack;

    public PacketServerToClientSyncEquippedCard(ItemStack cardStack) {
        // Null becomes the empty stack, so encode always has a stack to write.
        this.cardStack = cardStack == null ? ItemStack.f_41583_ : cardStack;
    }

    public static void encode(PacketServerToClientSyncEquippedCard packet, FriendlyByteBuf buf) {
        buf.m_130055_(packet.cardStack);
    }

    public static PacketServerToClientSyncEquippedCard decode(FriendlyByteBuf buf) {
        return new PacketServerToClientSyncEquippedCard(buf.m_130267_());
    }

    public static void handle(PacketServerToClientSyncEquippedCard packet, Supplier<NetworkEvent.Context> ctx) {
        // The cache also rebuilds the client derived stats from the new card.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlayerRPGClientDataCache.setEquippedCardStack(packet.cardStack)));
        ctx.get().setPacketHandled(true);
    }
}
