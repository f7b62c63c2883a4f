/*
 * Carries one page of a class ranking from server to client, with the selected view key, the list
 * of view keys, paging totals and a receiving flag. The server builds it from a ClassRankingPage.
 * encode and decode write and read the fields in one fixed order. handle passes the decoded data
 * to an open ClassMasterFusionScreen.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ClassMasterFusionScreen;
import com.calnotia.aylelrpgleveling.data.ClassRankingData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncClassRanking {
    private final String viewKey;
    private final List<String> viewKeys;
    private final List<ClassRankingData.ClassRankingEntry> entries;
    private final int page;
    private final int totalPages;
    private final int totalEntries;
    private final boolean receiving;

    /**
     * Takes the entries and paging numbers from the page record; decode uses the private
     * constructor below instead.
     */
    public PacketServerToClientSyncClassRanking(String viewKey, List<String> viewKeys, ClassRankingData.ClassRankingPage result, boolean receiving) {
        this(viewKey, viewKeys, result.entries(), result.page(), result.totalPages(), result.totalEntries(), receiving);
    }

    private PacketServerToClientSyncClassRanking(String viewKey, List<String> viewKeys, List<ClassRankingData.ClassRankingEntry> entries, int page, int totalPages, int totalEntries, boolean receiving) {
        this.viewKey = viewKey;
        this.viewKeys = viewKeys;
        this.entries = entries;
        this.page = page;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
        this.receiving = receiving;
    }

    public static void encode(PacketServerToClientSyncClassRanking packet, FriendlyByteBuf buf) {
        // Every string in this packet is written and read with the same limit of 64, and both
        // sides must also keep the same field order.
        buf.m_130072_(packet.viewKey, 64);
        // Each list goes out as an int count followed by its items.
        buf.writeInt(packet.viewKeys.size());
        for (String key : packet.viewKeys) buf.m_130072_(key, 64);
        buf.writeInt(packet.entries.size());
        for (ClassRankingData.ClassRankingEntry e : packet.entries) {
            buf.m_130072_(e.playerName(), 64);
            buf.m_130072_(e.classId(), 64);
            buf.writeInt(e.level());
            buf.writeInt(e.rank());
        }
        buf.writeInt(packet.page);
        buf.writeInt(packet.totalPages);
        buf.writeInt(packet.totalEntries);
        buf.writeBoolean(packet.receiving);
    }

    public static PacketServerToClientSyncClassRanking decode(FriendlyByteBuf buf) {
        String viewKey = buf.m_130136_(64);
        int viewCount = buf.readInt();
        // Math.max keeps a negative count away from the ArrayList constructor, which would throw;
        // with such a count the loop runs zero times.
        List<String> viewKeys = new ArrayList<>(Math.max(0, viewCount));
        for (int i = 0; i < viewCount; i++) viewKeys.add(buf.m_130136_(64));
        int entryCount = buf.readInt();
        List<ClassRankingData.ClassRankingEntry> entries = new ArrayList<>(Math.max(0, entryCount));
        for (int i = 0; i < entryCount; i++) {
            // Java evaluates constructor arguments left to right, so the reads follow the order
            // encode wrote them: name, class id, level, rank.
            entries.add(new ClassRankingData.ClassRankingEntry(buf.m_130136_(64), buf.m_130136_(64), buf.readInt(), buf.readInt()));
        }
        int page = buf.readInt();
        int totalPages = buf.readInt();
        int totalEntries = buf.readInt();
        boolean receiving = buf.readBoolean();
        return new PacketServerToClientSyncClassRanking(viewKey, viewKeys, entries, page, totalPages, totalEntries, receiving);
    }

    public static void handle(PacketServerToClientSyncClassRanking packet, Supplier<NetworkEvent.Context> ctx) {
        // The screen check runs on the main thread, and if any other screen or no screen is open,
        // the data is dropped.
        ctx.get().enqueueWork(() -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof ClassMasterFusionScreen masterScreen) {
                masterScreen.receiveClassRanking(packet.viewKey, packet.viewKeys, packet.entries, packet.page, packet.totalPages, packet.totalEntries);
                // The receiving flag travels with every ranking page and goes to the screen after
                // the ranking itself.
                masterScreen.receivePantheonAnnouncementChoice(packet.receiving);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
