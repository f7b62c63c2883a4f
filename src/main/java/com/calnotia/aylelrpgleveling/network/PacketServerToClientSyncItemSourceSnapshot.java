/*
 * Carries one filter id and a list of item source entries from server to client, where the client
 * cache receives them under that filter id. The constructor caps the list, encode writes the id,
 * the count and then each entry's source id, label, slot and stack, and decode reads them back in
 * that same order. handle queues the cache update on the network context's work queue and runs it
 * only on the client side.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.PlayerItemSourceSnapshotEntry;
import com.calnotia.aylelrpgleveling.api.client.PlayerItemSourceSnapshotClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C : instantané des sources d'objets pour un filtre (id de source + libellé + slot + pile).
 */
public class PacketServerToClientSyncItemSourceSnapshot {

	/**
	 * Upper bound on entries, applied both when a packet is built and when a count is read, so a
	 * large count on the wire cannot make decode loop more than 512 times.
	 */
	private static final int MAX_ENTRIES = 512;

	private final String filterId;
	private final List<PlayerItemSourceSnapshotEntry> entries;

	public PacketServerToClientSyncItemSourceSnapshot(String filterId, List<PlayerItemSourceSnapshotEntry> entries) {
		this.filterId = filterId;
		// Longer lists keep a subList view of their first 512 entries (600 entries keep indices 0
		// to 511); shorter lists are stored as given.
		this.entries = entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries;
	}

	public static void encode(PacketServerToClientSyncItemSourceSnapshot p, FriendlyByteBuf buf) {
		buf.m_130070_(p.filterId);
		buf.m_130130_(p.entries.size());
		for (PlayerItemSourceSnapshotEntry e : p.entries) {
			buf.m_130070_(e.sourceId());
			buf.m_130083_(e.sourceLabel());
			buf.m_130130_(e.slot());
			buf.m_130055_(e.stack());
		}
	}

	public static PacketServerToClientSyncItemSourceSnapshot decode(FriendlyByteBuf buf) {
		String filterId = buf.m_130277_();
		// The clamp relies on the sender never writing more than 512 entries, which the
		// constructor's cap guarantees for packets built here.
		int n = Math.min(buf.m_130242_(), MAX_ENTRIES);
		List<PlayerItemSourceSnapshotEntry> entries = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String sourceId = buf.m_130277_();
			Component label = buf.m_130238_();
			int slot = buf.m_130242_();
			ItemStack stack = buf.m_130267_();
			entries.add(new PlayerItemSourceSnapshotEntry(sourceId, label, slot, stack));
		}
		return new PacketServerToClientSyncItemSourceSnapshot(filterId, entries);
	}

	public static void handle(PacketServerToClientSyncItemSourceSnapshot packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> PlayerItemSourceSnapshotClientCache.receive(packet.filterId, packet.entries)));
		ctx.get().setPacketHandled(true);
	}
}
