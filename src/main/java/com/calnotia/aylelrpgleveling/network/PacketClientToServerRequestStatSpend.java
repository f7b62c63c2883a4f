/*
 * Sends a client's request to spend one stat point on a MajorStatType to the server. On the server
 * thread, the handler asks PlayerStatPointSpender to spend the point for the sending player. Only
 * when that succeeds does it push the player's data back through PlayerRPGLevelManager, so a
 * refused spend gets no reply.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerRequestStatSpend {

    private final MajorStatType stat;

    public PacketClientToServerRequestStatSpend(MajorStatType stat) {
        this.stat = stat;
    }

    public static void encode(PacketClientToServerRequestStatSpend msg, FriendlyByteBuf buf) {
        // The stat is the packet's only payload, and decode must read it back with the matching
        // enum type.
        buf.m_130068_(msg.stat);
    }

    public static PacketClientToServerRequestStatSpend decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestStatSpend(buf.m_130066_(MajorStatType.class));
    }

    public static void handle(PacketClientToServerRequestStatSpend msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player there is no one to charge, so the request is dropped.
            if (player == null) return;

            boolean success = PlayerStatPointSpender.spendPoint(player, msg.stat);
            if (success) {
                PlayerRPGLevelManager.syncPlayerDataToClient(player);
            }
        });
        context.setPacketHandled(true);
    }
}
