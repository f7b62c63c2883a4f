/*
 * Carries one notoriety snapshot (level, points into the level, points for the next level, total
 * points) for one NPC type from server to client. send targets a single player on the mod's
 * channel. On arrival handle stores the snapshot in a static map keyed by NPC type, replacing any
 * earlier one, and clientSnapshot reads from that map.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** S→C : une ligne de notoriété pour un type de PNJ. */
public class PacketServerToClientSyncNpcNotoriety {

	/**
	 * Shared static state holding the latest snapshot per NPC type; handle is its only writer and
	 * clientSnapshot its only reader.
	 */
	private static final Map<String, NpcNotorietySnapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();

	private final String npcType;
	private final NpcNotorietySnapshot snapshot;

	public PacketServerToClientSyncNpcNotoriety(String npcType, NpcNotorietySnapshot snapshot) {
		this.npcType = npcType;
		this.snapshot = snapshot;
	}

	public static void encode(PacketServerToClientSyncNpcNotoriety p, FriendlyByteBuf buf) {
		// The type string is limited to 64 characters, and decode reads it with the same limit, so
		// the two values must stay equal.
		buf.m_130072_(p.npcType, 64);
		buf.m_130130_(p.snapshot.level());
		buf.m_130103_(p.snapshot.pointsIntoLevel());
		buf.m_130103_(p.snapshot.pointsForNextLevel());
		buf.m_130103_(p.snapshot.totalPoints());
	}

	public static PacketServerToClientSyncNpcNotoriety decode(FriendlyByteBuf buf) {
		// Fields are read in encode's order: level first, then points into the level, points for
		// the next level and total points.
		String type = buf.m_130136_(64);
		NpcNotorietySnapshot snap = new NpcNotorietySnapshot(
				buf.m_130242_(),
				buf.m_130258_(),
				buf.m_130258_(),
				buf.m_130258_());
		return new PacketServerToClientSyncNpcNotoriety(type, snap);
	}

	public static void handle(PacketServerToClientSyncNpcNotoriety p, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> CLIENT_SNAPSHOTS.put(p.npcType, p.snapshot));
		ctx.get().setPacketHandled(true);
	}

	public static NpcNotorietySnapshot clientSnapshot(String npcType) {
		// Types with no received snapshot yield NpcNotorietySnapshot.EMPTY rather than null.
		return CLIENT_SNAPSHOTS.getOrDefault(npcType, NpcNotorietySnapshot.EMPTY);
	}

	public static void send(ServerPlayer player, String npcType, NpcNotorietySnapshot snapshot) {
		CalnotiaRPGNetworkChannel.CHANNEL.send(
				PacketDistributor.PLAYER.with(() -> player),
				new PacketServerToClientSyncNpcNotoriety(npcType, snapshot));
	}
}
