/*
 * Sends the potency records of one entity from server to client, where handleClient replaces the
 * stored snapshot for that entity id. Each record is a two-slot array, potency at index 0 and
 * amplifier at index 1. encode writes the potency as a double and the amplifier as an integer, and
 * decode rebuilds the same array shape.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.PotionPotencyActiveEffectStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client: the full set of potion-potency records currently on a living entity, keyed by
 * effect identifier string. Each record holds the potency and the amplifier. The full set (not a
 * delta) is sent, so the client snapshot is replaced as a whole.
 */
public class PacketServerToClientSyncActivePotionPotencies {
	/**
	 * Cap on records per packet, applied when writing and again when reading.
	 */
	private static final int MAX_ENTRIES = 256;
	private final int entityId;
	private final Map<String, double[]> records;

	public PacketServerToClientSyncActivePotionPotencies(int entityId, Map<String, double[]> records) {
		this.entityId = entityId;
		// A null map becomes an empty one, so encode can call size and entrySet without a check.
		this.records = records == null ? Map.of() : records;
	}

	public static void encode(PacketServerToClientSyncActivePotionPotencies packet, FriendlyByteBuf buf) {
		buf.m_130130_(packet.entityId);
		int count = Math.min(packet.records.size(), MAX_ENTRIES);
		buf.m_130130_(count);
		int written = 0;
		for (Map.Entry<String, double[]> entry : packet.records.entrySet()) {
			// Stops after count entries, so with 300 records only the first 256 in the map's
			// iteration order are sent and the rest are dropped.
			if (written++ >= count) break;
			buf.m_130070_(entry.getKey());
			buf.writeDouble(entry.getValue()[0]);
			// The amplifier is cast to int, so a fractional value such as 2.7 arrives as 2.0.
			buf.m_130130_((int) entry.getValue()[1]);
		}
	}

	public static PacketServerToClientSyncActivePotionPotencies decode(FriendlyByteBuf buf) {
		int entityId = buf.m_130242_();
		int count = Math.min(buf.m_130242_(), MAX_ENTRIES);
		Map<String, double[]> records = new HashMap<>();
		for (int i = 0; i < count; i++) {
			String id = buf.m_130277_();
			double potency = buf.readDouble();
			int amplifier = buf.m_130242_();
			// A repeated id replaces the earlier record in the HashMap.
			records.put(id, new double[]{potency, (double) amplifier});
		}
		return new PacketServerToClientSyncActivePotionPotencies(entityId, records);
	}

	public static void handle(PacketServerToClientSyncActivePotionPotencies packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context ctx = contextSupplier.get();
		ctx.setPacketHandled(true);
		ctx.enqueueWork(() -> handleClient(packet));
	}

	@OnlyIn(Dist.CLIENT)
	private static void handleClient(PacketServerToClientSyncActivePotionPotencies packet) {
		PotionPotencyActiveEffectStore.applyClientSnapshot(packet.entityId, packet.records);
	}
}
