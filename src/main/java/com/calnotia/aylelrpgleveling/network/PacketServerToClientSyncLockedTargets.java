/*
 * Sends the enemy and ally target ids the server holds for a player to the client, where they are
 * passed to the client target lock state. handle queues that update on the work queue and runs it
 * only on the client side.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.target.TargetLockClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncLockedTargets {
	private final int enemyId;
	private final int allyId;

	public PacketServerToClientSyncLockedTargets(int enemyId, int allyId) {
		this.enemyId = enemyId;
		this.allyId = allyId;
	}

	public static void encode(PacketServerToClientSyncLockedTargets packet, FriendlyByteBuf buf) {
		buf.writeInt(packet.enemyId);
		buf.writeInt(packet.allyId);
	}

	public static PacketServerToClientSyncLockedTargets decode(FriendlyByteBuf buf) {
		// Java evaluates arguments left to right, so the first int read becomes enemyId and the
		// second allyId, matching encode's order.
		return new PacketServerToClientSyncLockedTargets(buf.readInt(), buf.readInt());
	}

	public static void handle(PacketServerToClientSyncLockedTargets packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TargetLockClientState.apply(packet.enemyId, packet.allyId)));
		ctx.get().setPacketHandled(true);
	}
}
