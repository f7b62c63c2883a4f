/*
 * Sends the player's item sources and the selected source's filled slots to the client for an open
 * ItemBuyerScreen. of builds a header for every source and one slot entry per non-empty slot of
 * the selected source. encode writes the headers, the selected id, then the entries, and decode
 * reads them back in that order. applyOnClient hands the three values to the screen only when an
 * ItemBuyerScreen is the current screen.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.client.gui.ItemBuyerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: every {@link IPlayerItemSource} given, plus the selected source's non-empty
 * slots. Slot indexes are absolute. The client hands the data to an open {@link ItemBuyerScreen}.
 */
public class PacketServerToClientSyncItemSourceContents {

	/**
	 * One source entry: its id and display label.
	 */
	public record SourceHeader(String id, Component label) {}

	/**
	 * One filled slot of the selected source.
	 */
	public record SlotEntry(int slot, ItemStack stack) {}

	private final List<SourceHeader> sources;
	private final String selectedId;
	private final List<SlotEntry> entries;

	public PacketServerToClientSyncItemSourceContents(List<SourceHeader> sources, String selectedId, List<SlotEntry> entries) {
		this.sources = sources;
		this.selectedId = selectedId;
		this.entries = entries;
	}

	/** Builds a packet from the player's sources plus the chosen one's non-empty slots. */
	public static PacketServerToClientSyncItemSourceContents of(List<IPlayerItemSource> all, IPlayerItemSource selected) {
		// selected must be non-null, since its id and slot count are read directly.
		List<SourceHeader> headers = new ArrayList<>(all.size());
		for (IPlayerItemSource s : all) headers.add(new SourceHeader(s.getId(), s.getLabel()));
		List<SlotEntry> entries = new ArrayList<>();
		// Empty slots are skipped, but the loop index is kept as the slot number, so with slots 0
		// and 3 filled the entries are (0, ...) and (3, ...) and the gaps stay visible to the
		// client.
		for (int i = 0; i < selected.getSlotCount(); i++) {
			ItemStack stack = selected.getItem(i);
			if (!stack.m_41619_()) entries.add(new SlotEntry(i, stack.m_41777_()));
		}
		return new PacketServerToClientSyncItemSourceContents(headers, selected.getId(), entries);
	}

	public static void encode(PacketServerToClientSyncItemSourceContents p, FriendlyByteBuf buf) {
		// Each list count is written ahead of its items so decode knows how many to read.
		buf.m_130130_(p.sources.size());
		for (SourceHeader h : p.sources) {
			buf.m_130070_(h.id());
			buf.m_130083_(h.label());
		}
		buf.m_130070_(p.selectedId);
		buf.m_130130_(p.entries.size());
		for (SlotEntry e : p.entries) {
			buf.m_130130_(e.slot());
			buf.m_130055_(e.stack());
		}
	}

	public static PacketServerToClientSyncItemSourceContents decode(FriendlyByteBuf buf) {
		int sourceCount = buf.m_130242_();
		List<SourceHeader> sources = new ArrayList<>(sourceCount);
		// Header id and label are read in argument order, matching the id-then-label order of
		// encode.
		for (int i = 0; i < sourceCount; i++) sources.add(new SourceHeader(buf.m_130277_(), buf.m_130238_()));
		String selectedId = buf.m_130277_();
		int entryCount = buf.m_130242_();
		List<SlotEntry> entries = new ArrayList<>(entryCount);
		for (int i = 0; i < entryCount; i++) entries.add(new SlotEntry(buf.m_130242_(), buf.m_130267_()));
		return new PacketServerToClientSyncItemSourceContents(sources, selectedId, entries);
	}

	public static void handle(PacketServerToClientSyncItemSourceContents packet, Supplier<NetworkEvent.Context> ctx) {
		// The update runs on the main thread and only in a client distribution.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(packet)));
		ctx.get().setPacketHandled(true);
	}

	private static void applyOnClient(PacketServerToClientSyncItemSourceContents packet) {
		// If no ItemBuyerScreen is open, the contents are dropped.
		if (Minecraft.m_91087_().f_91080_ instanceof ItemBuyerScreen screen) {
			screen.receiveItemSourceContents(packet.sources, packet.selectedId, packet.entries);
		}
	}
}
