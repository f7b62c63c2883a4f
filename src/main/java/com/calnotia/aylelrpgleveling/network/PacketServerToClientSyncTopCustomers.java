/*
 * Carries one page of a top-customers ranking from server to client. encode writes a header (view,
 * page, totalPages, totalEntries, econAvailable) and then a count-prefixed list of entries, and
 * decode reads the same fields back in the same order to rebuild the RegistryPage. handle queues
 * the work, and on the client passes the page to an ItemBuyerScreen if one is the open screen;
 * otherwise the page is dropped.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ItemBuyerScreen;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncTopCustomers {

	private final TopCustomersData.RegistryPage page;

	public PacketServerToClientSyncTopCustomers(TopCustomersData.RegistryPage page) {
		this.page = page;
	}

	public static void encode(PacketServerToClientSyncTopCustomers msg, FriendlyByteBuf buf) {
		TopCustomersData.RegistryPage p = msg.page;
		buf.writeInt(p.view());
		buf.writeInt(p.page());
		buf.writeInt(p.totalPages());
		buf.writeInt(p.totalEntries());
		buf.writeBoolean(p.econAvailable());
		// The count prefix tells decode how many entries to read; with no entries, only the header
		// and a count of 0 are sent.
		buf.writeInt(p.entries().size());
		for (TopCustomersData.RegistryEntry e : p.entries()) {
			buf.m_130070_(e.playerName());
			buf.m_130070_(e.detail());
			buf.writeLong(e.value());
			buf.writeInt(e.rank());
		}
	}

	public static PacketServerToClientSyncTopCustomers decode(FriendlyByteBuf buf) {
		int view = buf.readInt();
		int page = buf.readInt();
		int totalPages = buf.readInt();
		int totalEntries = buf.readInt();
		boolean econAvailable = buf.readBoolean();
		int n = buf.readInt();
		List<TopCustomersData.RegistryEntry> entries = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Java evaluates constructor arguments left to right, so the reads match the write
			// order playerName, detail, value, rank; swapping either side would shift every later
			// field.
			entries.add(new TopCustomersData.RegistryEntry(
				buf.m_130277_(), buf.m_130277_(), buf.readLong(), buf.readInt()));
		}
		return new PacketServerToClientSyncTopCustomers(new TopCustomersData.RegistryPage(
			entries, view, page, totalPages, totalEntries, econAvailable));
	}

	public static void handle(PacketServerToClientSyncTopCustomers msg, Supplier<NetworkEvent.Context> ctx) {
		// unsafeRunWhenOn calls the supplier only on the CLIENT dist, so the Minecraft and screen
		// references are never reached on a dedicated server.
		ctx.get().enqueueWork(() ->
			DistExecutor.unsafeRunWhenOn(
				Dist.CLIENT,
				() -> () -> applyOnClient(msg)
			)
		);
		ctx.get().setPacketHandled(true);
	}

	/** Feed the page to the open {@link ItemBuyerScreen}. */
	private static void applyOnClient(PacketServerToClientSyncTopCustomers msg) {
		if (Minecraft.m_91087_().f_91080_ instanceof ItemBuyerScreen s) {
			s.receiveRegistryPage(msg.page);
		}
	}
}
