/*
 * Passes a client's target-lock input to the server's combat target lock manager. The packet holds
 * an action code and an entity id. TAB triggers the tab-press handling, ALLY passes the entity id
 * to the ally-click handling, and any other code is ignored. Dead senders are skipped.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.target.PlayerCombatTargetLockManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerTargetLockAction {

    /**
     * Wire action codes; only ALLY makes use of the entity id.
     */
    public static final byte TAB = 0;
    public static final byte ALLY = 1;

    private final byte action;
    private final int entityId;

    public PacketClientToServerTargetLockAction(byte action, int entityId) {
        this.action = action;
        this.entityId = entityId;
    }

    public static void encode(PacketClientToServerTargetLockAction packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.action);
        // The entity id is sent even for TAB, where the handler ignores it.
        buf.m_130130_(packet.entityId);
    }

    public static PacketClientToServerTargetLockAction decode(FriendlyByteBuf buf) {
        return new PacketClientToServerTargetLockAction(buf.readByte(), buf.m_130242_());
    }

    public static void handle(PacketClientToServerTargetLockAction packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Actions from a missing sender or one that fails the m_6084_ check are dropped
            // without a reply.
            if (player == null || !player.m_6084_()) {
                return;
            }
            if (packet.action == TAB) {
                PlayerCombatTargetLockManager.handleTabPress(player);
            } else if (packet.action == ALLY) {
                PlayerCombatTargetLockManager.handleAllyClick(player, packet.entityId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
