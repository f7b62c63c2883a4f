package com.calnotia.aylelrpgleveling.combat;

/**
 * Extra-target counts and damage percents for multi-target attacks driven by the
 * {@code sweeping_edge} and {@code whirlwind} levels.
 *
 * <p>Each level adds its per-level count of extra targets; the larger of the two counts is
 * used, capped at the maximum extra targets. Damage percents are looked up per level (levels
 * past the end of the array use the last entry) and the two percents are summed.</p>
 */
public final class MultiTargetAttackRules {

    /**
     * These defaults apply until set() is called.
     */
    private static volatile int maxExtraTargets = 3;
    private static volatile int sweepingExtraTargetsPerLevel = 1;
    private static volatile double[] sweepingDamagePercentByLevel = {10.0, 15.0, 20.0};
    private static volatile int whirlwindExtraTargetsPerLevel = 1;
    private static volatile double[] whirlwindDamagePercentByLevel = {5.0, 10.0, 15.0};

    private MultiTargetAttackRules() {}

    /**
     * Negative counts are clamped to 0. Null arrays become empty, which gives 0% at every level.
     * The arrays are copied, so later edits by the caller have no effect here.
     */
    public static void set(int maxExtra,
                           int sweepingPerLevel, double[] sweepingPercents,
                           int whirlwindPerLevel, double[] whirlwindPercents) {
        maxExtraTargets = Math.max(0, maxExtra);
        sweepingExtraTargetsPerLevel = Math.max(0, sweepingPerLevel);
        sweepingDamagePercentByLevel = sweepingPercents == null ? new double[0] : sweepingPercents.clone();
        whirlwindExtraTargetsPerLevel = Math.max(0, whirlwindPerLevel);
        whirlwindDamagePercentByLevel = whirlwindPercents == null ? new double[0] : whirlwindPercents.clone();
    }

    /** Extra-target count for a hit: the larger of the sweeping and whirlwind counts,
     *  capped at the global maximum. */
    public static int getExtraTargets(int sweepingLevel, int whirlwindLevel) {
        // Levels of 0 or below count as 0. Example: sweeping 2 and whirlwind 3 at 1 per level,
        // with a max of 3, give min(3, max(2, 3)) = 3.
        int fromSweeping = Math.max(0, sweepingLevel) * sweepingExtraTargetsPerLevel;
        int fromWhirlwind = Math.max(0, whirlwindLevel) * whirlwindExtraTargetsPerLevel;
        // The two counts are not added. The larger one wins, then the global cap applies.
        return Math.min(maxExtraTargets, Math.max(fromSweeping, fromWhirlwind));
    }

    /** Combined extra-target damage percent: sweeping percent plus whirlwind percent. */
    public static double getExtraTargetDamagePercent(int sweepingLevel, int whirlwindLevel) {
        // Unlike the counts, the percents are added. With the defaults, sweeping level 2 (15) plus
        // whirlwind level 5 (past the end, so the last entry, 15) gives 30.
        return getSweepingDamagePercent(sweepingLevel) + getWhirlwindDamagePercent(whirlwindLevel);
    }

    /** Sweeping-only damage percent, indexed by {@code sweeping_edge} level. */
    public static double getSweepingDamagePercent(int level) {
        return byLevel(sweepingDamagePercentByLevel, level);
    }

    /** Whirlwind-only damage percent, indexed by {@code whirlwind} level. */
    public static double getWhirlwindDamagePercent(int level) {
        return byLevel(whirlwindDamagePercentByLevel, level);
    }

    /** Sweeping-only extra-target count. */
    public static int getSweepingExtraTargets(int level) {
        return Math.min(maxExtraTargets, Math.max(0, level) * sweepingExtraTargetsPerLevel);
    }

    /** Whirlwind-only extra-target count. */
    public static int getWhirlwindExtraTargets(int level) {
        return Math.min(maxExtraTargets, Math.max(0, level) * whirlwindExtraTargetsPerLevel);
    }

    public static int getMaxExtraTargets() { return maxExtraTargets; }

    public static int getSweepingExtraTargetsPerLevel() { return sweepingExtraTargetsPerLevel; }

    /**
     * Returns a copy, so callers cannot change the live table.
     */
    public static double[] getSweepingDamagePercentByLevel() { return sweepingDamagePercentByLevel.clone(); }

    public static int getWhirlwindExtraTargetsPerLevel() { return whirlwindExtraTargetsPerLevel; }

    public static double[] getWhirlwindDamagePercentByLevel() { return whirlwindDamagePercentByLevel.clone(); }

    private static double byLevel(double[] values, int level) {
        if (level <= 0 || values.length == 0) return 0.0;
        // Level 1 reads index 0. Levels past the end reuse the last entry, so with 3 entries level
        // 7 reads index 2.
        return values[Math.min(level, values.length) - 1];
    }
}
