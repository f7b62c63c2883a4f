/*
 * Client-side cache of item-source snapshots keyed by filter string. request clears the old list,
 * marks the filter as waiting and sends a request packet to the server; receive stores an
 * immutable copy and clears the waiting flag. Both bump a per-filter revision, so a full round
 * trip advances it by two and readers can spot changes by comparing revisions.
 */
package com.calnotia.aylelrpgleveling.api.client;

import com.calnotia.aylelrpgleveling.api.PlayerItemSourceSnapshotEntry;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestItemSourceSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerItemSourceSnapshotClientCache {

    private PlayerItemSourceSnapshotClientCache() {}

    private static final Map<String, List<PlayerItemSourceSnapshotEntry>> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REVISIONS = new ConcurrentHashMap<>();
    private static final Set<String> WAITING = ConcurrentHashMap.newKeySet();

    /**
     * Until receive runs, getEntries returns an empty list for this filter.
     */
    public static void request(String filter) {
        ENTRIES.remove(filter);
        WAITING.add(filter);
        REVISIONS.merge(filter, 1, Integer::sum);
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestItemSourceSnapshot(filter));
    }

    public static boolean isWaiting(String filter) {
        return WAITING.contains(filter);
    }

    public static List<PlayerItemSourceSnapshotEntry> getEntries(String filter) {
        return ENTRIES.getOrDefault(filter, List.of());
    }

    public static int getRevision(String filter) {
        return REVISIONS.getOrDefault(filter, 0);
    }

    public static void receive(String filter, List<PlayerItemSourceSnapshotEntry> entries) {
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen; it
        // throws on null elements.
        ENTRIES.put(filter, List.copyOf(entries));
        WAITING.remove(filter);
        REVISIONS.merge(filter, 1, Integer::sum);
    }
}
