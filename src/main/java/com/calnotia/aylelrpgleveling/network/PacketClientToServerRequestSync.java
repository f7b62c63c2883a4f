package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.ShieldAbsorbManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> serveur : demande un snapshot complet de l'etat RPG du joueur (apres recreation du
 * joueur client, par exemple au changement de dimension).
 */
public class PacketClientToServerRequestSync {

    public PacketClientToServerRequestSync() {
    }

    /**
     * The packet has no payload, so encode writes nothing and decode reads nothing.
     */
    public static void encode(PacketClientToServerRequestSync packet, FriendlyByteBuf buf) {
    }

    public static PacketClientToServerRequestSync decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestSync();
    }

    public static void handle(PacketClientToServerRequestSync packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender there is no player to sync, so the packet is ignored.
            if (player == null) {
                return;
            }
            PlayerRPGLevelManager.syncFullPlayerStateToClient(player);
            // The client cleared its shield cache before asking, so the player's own shield is
            // sent again; other entities come back through start-tracking.
            float shield = ShieldAbsorbManager.getOwnShieldAmount(player);
            if (shield > 0f) {
                CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PacketServerToClientSyncEntityShield(player.m_19879_(), shield));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
