package com.calnotia.aylelrpgleveling.api;

/**
 * Immutable Notoriety snapshot the Notoriety gauge renders from.
 *
 * <p>{@link #level} is the level reached, {@link #pointsIntoLevel} the points earned within the
 * current level, {@link #pointsForNextLevel} the width of the current step (the progress-bar
 * denominator), and {@link #totalPoints} the lifetime total.
 */
public record NpcNotorietySnapshot(int level, long pointsIntoLevel, long pointsForNextLevel, long totalPoints) {
    /** Empty state: level 0 with no progress. */
    public static final NpcNotorietySnapshot EMPTY = new NpcNotorietySnapshot(0, 0, 1, 0);

    /** Upper bound on the levels {@link #compute} walks, so the loop always terminates quickly. */
    private static final int MAX_COMPUTED_LEVEL = 100_000;

    /** Fraction of the current level filled ({@code 0f..1f}), what the gauge draws as its bar. */
    public float progress() {
        // A zero or negative denominator yields an empty bar rather than dividing by it.
        if (pointsForNextLevel <= 0L) return 0f;
        // For example, 30 of 120 points gives 0.25.
        return Math.min(1f, Math.max(0f, (float) pointsIntoLevel / pointsForNextLevel));
    }

    /**
     * Width of one level step, what the curve yields for level {@code reached}, with a floor of 1.
     */
    public static long pointsForLevelStep(int reached, double factor, double exponent) {
        // With factor 100 and exponent 1.5, reached 4 gives 100 × 8 = 800. The floor of 1 means
        // every step in compute consumes points, even with a zero or negative factor.
        return Math.max(1L, Math.round(factor * Math.pow(reached, exponent)));
    }

    /**
     * Builds a snapshot from the player's total notoriety points and the curve constants: walks the
     * level-up costs, subtracting each step until the remaining points fall short of the next one,
     * which leaves that partial amount as {@code pointsIntoLevel}.
     */
    public static NpcNotorietySnapshot compute(long totalPoints, double factor, double exponent) {
        // Negative totals count as 0 points.
        long remaining = Math.max(0L, totalPoints);
        // Step n is the cost of going from level n-1 to level n.
        for (int n = 1; n <= MAX_COMPUTED_LEVEL; n++) {
            long step = pointsForLevelStep(n, factor, exponent);
            if (remaining < step) {
                // With factor 100 and exponent 1, the steps are 100, 200, 300. A total of 350 ends
                // here at n=3 with level 2, 50 into the level, and a step of 300.
                return new NpcNotorietySnapshot(n - 1, remaining, step, Math.max(0L, totalPoints));
            }
            remaining -= step;
        }
        // Past the cap: report the capped level with no progress into the next one.
        return new NpcNotorietySnapshot(MAX_COMPUTED_LEVEL, 0L, 1L, Math.max(0L, totalPoints));
    }
}
