package com.calnotia.aylelrpgleveling.combat;

import java.util.List;

/**
 * <b>Client cache:</b> the latest damage meter snapshot received from the server.
 */
public final class DamageMeterClientCache {

    /**
     * Period stays 0 and rows stay empty until the first apply. Use hasReceived() to tell "no data
     * yet" apart from an empty snapshot.
     */
    private static int period = 0;
    private static List<PlayerDamageMeterTracker.Row> rows = List.of();

    /** Set once the first snapshot has arrived. */
    private static boolean received = false;

    private DamageMeterClientCache() {
    }

    public static void apply(final int newPeriod, final List<PlayerDamageMeterTracker.Row> newRows) {
        period = newPeriod;
        // The list is copied, so later changes to the caller's list do not reach the cache.
        // List.copyOf throws on a null list or null rows.
        rows = List.copyOf(newRows);
        received = true;
    }

    public static int getPeriod() {
        return period;
    }

    public static List<PlayerDamageMeterTracker.Row> getRows() {
        return rows;
    }

    /** Whether the server has sent at least one snapshot. */
    public static boolean hasReceived() {
        return received;
    }
}
