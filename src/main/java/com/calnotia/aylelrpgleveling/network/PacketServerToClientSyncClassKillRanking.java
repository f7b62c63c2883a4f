/*
 * Delivers one page of a kill leaderboard from the server to an open ClassMasterFusionScreen. The
 * public constructor unpacks a ranking page result into flat fields. encode writes the metric
 * byte, the view key, the list of view keys, the entries, then the paging numbers and view total,
 * and decode reads them back in that order. On the client, handle forwards every field to the
 * screen, but only when that screen is the one currently shown.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ClassMasterFusionScreen;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client: one page of a kill leaderboard for the view {@code viewKey}, with
 * {@code viewTotal} kills filed under that view. {@link #viewKeys} are the views the client
 * can switch between.
 */
public class PacketServerToClientSyncClassKillRanking {
	private final byte metric;
	private final String viewKey;
	private final List<String> viewKeys;
	private final List<ClassKillRankingData.KillRankingEntry> entries;
	private final int page;
	private final int totalPages;
	private final int totalEntries;
	private final long viewTotal;

	public PacketServerToClientSyncClassKillRanking(byte metric, String viewKey, List<String> viewKeys,
			ClassKillRankingData.KillRankingPage result) {
		// Entries, page, totalPages, totalEntries and viewTotal are all taken from the page
		// result.
		this(metric, viewKey, viewKeys, result.entries(), result.page(), result.totalPages(),
				result.totalEntries(), result.viewTotal());
	}

	private PacketServerToClientSyncClassKillRanking(byte metric, String viewKey, List<String> viewKeys,
			List<ClassKillRankingData.KillRankingEntry> entries, int page, int totalPages,
			int totalEntries, long viewTotal) {
		this.metric = metric;
		this.viewKey = viewKey;
		this.viewKeys = viewKeys;
		this.entries = entries;
		this.page = page;
		this.totalPages = totalPages;
		this.totalEntries = totalEntries;
		this.viewTotal = viewTotal;
	}

	public static void encode(PacketServerToClientSyncClassKillRanking packet, FriendlyByteBuf buf) {
		buf.writeByte(packet.metric);
		// View keys and entry labels share a 64-character limit with the matching reads in decode.
		buf.m_130072_(packet.viewKey, 64);
		// Counts are written with writeInt, so decode must read them with readInt.
		buf.writeInt(packet.viewKeys.size());
		for (String key : packet.viewKeys) {
			buf.m_130072_(key, 64);
		}
		buf.writeInt(packet.entries.size());
		for (ClassKillRankingData.KillRankingEntry e : packet.entries) {
			// Entry fields go out as label, kills, rank; decode passes them to the entry
			// constructor in that same order.
			buf.m_130072_(e.label(), 64);
			buf.writeLong(e.kills());
			buf.writeInt(e.rank());
		}
		buf.writeInt(packet.page);
		buf.writeInt(packet.totalPages);
		buf.writeInt(packet.totalEntries);
		buf.writeLong(packet.viewTotal);
	}

	public static PacketServerToClientSyncClassKillRanking decode(FriendlyByteBuf buf) {
		byte metric = buf.readByte();
		String viewKey = buf.m_130136_(64);
		int viewCount = buf.readInt();
		// Math.max keeps the capacity non-negative, since a negative one makes ArrayList throw; a
		// negative count then runs the loop zero times and yields an empty list.
		List<String> viewKeys = new ArrayList<>(Math.max(0, viewCount));
		for (int i = 0; i < viewCount; i++) {
			viewKeys.add(buf.m_130136_(64));
		}
		int entryCount = buf.readInt();
		List<ClassKillRankingData.KillRankingEntry> entries = new ArrayList<>(Math.max(0, entryCount));
		for (int i = 0; i < entryCount; i++) {
			entries.add(new ClassKillRankingData.KillRankingEntry(
					buf.m_130136_(64), buf.readLong(), buf.readInt()));
		}
		int page = buf.readInt();
		int totalPages = buf.readInt();
		int totalEntries = buf.readInt();
		long viewTotal = buf.readLong();
		return new PacketServerToClientSyncClassKillRanking(metric, viewKey, viewKeys, entries,
				page, totalPages, totalEntries, viewTotal);
	}

	public static void handle(PacketServerToClientSyncClassKillRanking packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			Screen currentScreen = Minecraft.m_91087_().f_91080_;
			// If another screen or no screen is open, the packet is dropped and nothing is kept.
			if (currentScreen instanceof ClassMasterFusionScreen screen) {
				screen.receiveClassKillRanking(packet.metric, packet.viewKey, packet.viewKeys,
						packet.entries, packet.page, packet.totalPages, packet.totalEntries,
						packet.viewTotal);
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
