package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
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
        // The card goes on the local player's capability first, so the cache rebuilds the client
        // derived stats from the new card.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                        .ifPresent(capability -> capability.setEquippedCardStack(packet.cardStack));
            }
            PlayerRPGClientDataCache.setEquippedCardStack(packet.cardStack);
        }));
        ctx.get().setPacketHandled(true);
    }
}
