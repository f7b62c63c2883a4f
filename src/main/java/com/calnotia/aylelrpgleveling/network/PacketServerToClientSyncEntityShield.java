/*
 * Sends one entity's shield amount from server to client, where handle stores it in the client
 * shield cache under the entity id, on the main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.EntityShieldClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one entity's current shield amount. */
public class PacketServerToClientSyncEntityShield {
	private final int entityId;
	private final float amount;

	public PacketServerToClientSyncEntityShield(int entityId, float amount) {
		this.entityId = entityId;
		this.amount = amount;
	}

	public static void encode(PacketServerToClientSyncEntityShield packet, FriendlyByteBuf buf) {
		buf.m_130130_(packet.entityId);
		// Negative amounts are clamped to zero before writing, so -3.5 is sent as 0.0; decode does
		// no clamping of its own.
		buf.writeFloat(Math.max(0.0F, packet.amount));
	}

	public static PacketServerToClientSyncEntityShield decode(FriendlyByteBuf buf) {
		return new PacketServerToClientSyncEntityShield(buf.m_130242_(), buf.readFloat());
	}

	public static void handle(PacketServerToClientSyncEntityShield packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> EntityShieldClientCache.set(packet.entityId, packet.amount));
		ctx.get().setPacketHandled(true);
	}
}
