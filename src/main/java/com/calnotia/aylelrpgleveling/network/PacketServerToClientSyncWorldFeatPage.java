/*
 * Sends one page of a world-feat ranking to the client, together with the selected feat key and
 * the full list of feat keys. The public constructor unpacks a FeatRankingPage, while decode uses
 * the private constructor with the raw fields. encode and decode follow one fixed sequence: the
 * selected key, a counted key list, counted entries, page numbers, and the receiving flag. handle
 * passes all of it to the open ClassMasterFusionScreen and ignores the packet when any other
 * screen is showing.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ClassMasterFusionScreen;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncWorldFeatPage {

	private final String featKey;
	private final List<String> featKeys;
	private final List<WorldFeatSavedData.FeatRankingEntry> entries;
	private final int page;
	private final int totalPages;
	private final int totalEntries;
	private final boolean receiving;

	public PacketServerToClientSyncWorldFeatPage(String featKey, List<String> featKeys,
		WorldFeatSavedData.FeatRankingPage page, boolean receiving) {
		this(featKey, featKeys, page.entries(), page.page(), page.totalPages(), page.totalEntries(), receiving);
	}

	private PacketServerToClientSyncWorldFeatPage(String featKey, List<String> featKeys,
		List<WorldFeatSavedData.FeatRankingEntry> entries, int page, int totalPages, int totalEntries,
		boolean receiving) {
		this.featKey = featKey;
		this.featKeys = featKeys;
		this.entries = entries;
		this.page = page;
		this.totalPages = totalPages;
		this.totalEntries = totalEntries;
		this.receiving = receiving;
	}

	public static void encode(PacketServerToClientSyncWorldFeatPage msg, FriendlyByteBuf buf) {
		// Each number passed here (64, or 256 for subjectId) matches the number at the same read
		// in decode, so both sides must change together.
		buf.m_130072_(msg.featKey, 64);
		buf.writeInt(msg.featKeys.size());
		for (String key : msg.featKeys) buf.m_130072_(key, 64);
		buf.writeInt(msg.entries.size());
		for (WorldFeatSavedData.FeatRankingEntry entry : msg.entries) {
			buf.m_130072_(entry.playerName(), 64);
			buf.writeDouble(entry.value());
			buf.m_130072_(entry.subjectId(), 256);
			buf.m_130072_(entry.classId(), 64);
			buf.writeInt(entry.rank());
		}
		buf.writeInt(msg.page);
		buf.writeInt(msg.totalPages);
		buf.writeInt(msg.totalEntries);
		buf.writeBoolean(msg.receiving);
	}

	public static PacketServerToClientSyncWorldFeatPage decode(FriendlyByteBuf buf) {
		String featKey = buf.m_130136_(64);
		int keyCount = buf.readInt();
		// Math.max keeps a negative count from reaching the ArrayList constructor, which throws on
		// negative capacity; with a count of -1 the list is created empty and the loop does not
		// run.
		List<String> featKeys = new ArrayList<>(Math.max(0, keyCount));
		for (int i = 0; i < keyCount; i++) featKeys.add(buf.m_130136_(64));
		int entryCount = buf.readInt();
		List<WorldFeatSavedData.FeatRankingEntry> entries = new ArrayList<>(Math.max(0, entryCount));
		for (int i = 0; i < entryCount; i++) {
			// The arguments are read left to right in the order encode wrote them: playerName,
			// value, subjectId, classId, rank.
			entries.add(new WorldFeatSavedData.FeatRankingEntry(
				buf.m_130136_(64), buf.readDouble(), buf.m_130136_(256), buf.m_130136_(64), buf.readInt()));
		}
		int page = buf.readInt();
		int totalPages = buf.readInt();
		int totalEntries = buf.readInt();
		boolean receiving = buf.readBoolean();
		return new PacketServerToClientSyncWorldFeatPage(
			featKey, featKeys, entries, page, totalPages, totalEntries, receiving);
	}

	public static void handle(PacketServerToClientSyncWorldFeatPage msg, Supplier<NetworkEvent.Context> ctx) {
		// The screen is checked inside the queued task on the main thread, so a page that arrives
		// after the fusion screen has closed is discarded.
		ctx.get().enqueueWork(() -> {
			Screen screen = Minecraft.m_91087_().f_91080_;
			if (screen instanceof ClassMasterFusionScreen classScreen) {
				classScreen.receiveWorldFeatPage(
					msg.featKey, msg.featKeys, msg.entries, msg.page, msg.totalPages, msg.totalEntries,
					msg.receiving);
			}
		});
		// The packet is marked handled at once, before the queued task has run.
		ctx.get().setPacketHandled(true);
	}
}
