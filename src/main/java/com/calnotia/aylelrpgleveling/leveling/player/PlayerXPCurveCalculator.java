package com.calnotia.aylelrpgleveling.leveling.player;

import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Calculates XP requirements for player levels.
 * Supports three curve types: flat, exponential, and custom.
 * <p>
 * On the client, reads from StatsConfigClientCache if available,
 * otherwise falls back to LevelingConfigLoader.
 * On the server, always reads from LevelingConfigLoader.
 */
public class PlayerXPCurveCalculator {

    // Curve type constants
    private static final int CURVE_FLAT       = 0;
    private static final int CURVE_EXPONENTIAL = 1;
    private static final int CURVE_CUSTOM     = 2;

    /**
     * Calculates the XP required to advance to the next level.
     *
     * @param currentLevel The level the player is currently at.
     * @return The amount of XP needed to reach currentLevel + 1.
     */
    public static long getXPRequiredForNextLevel(int currentLevel) {
        // Any unrecognised curve type is treated as exponential.
        return switch (curveType()) {
            case CURVE_FLAT        -> flatPerLevel();
            case CURVE_CUSTOM      -> calculateCustom(currentLevel);
            case CURVE_EXPONENTIAL -> calculateExponential(currentLevel);
            default                -> calculateExponential(currentLevel);
        };
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** True if we can read curve params from StatsConfigClientCache (client-side only). */
    private static boolean useClientCache() {
        return FMLEnvironment.dist.isClient() && StatsConfigClientCache.isLoaded();
    }

    /** Returns the active curve type constant. */
    private static int curveType() {
        if (useClientCache()) {
            return StatsConfigClientCache.getXpCurveType();
        }
        String name = LevelingConfigLoader.getXpCurveType();
        // A null name ends up as exponential through the default branch.
        if (name == null) name = "";
        return switch (name) {
            case "flat"   -> CURVE_FLAT;
            case "custom" -> CURVE_CUSTOM;
            default       -> CURVE_EXPONENTIAL;
        };
    }

    // ── Curve implementations ─────────────────────────────────────────────────

    private static long flatPerLevel() {
        return useClientCache()
            ? StatsConfigClientCache.getXpFlatPerLevel()
            : LevelingConfigLoader.getXpFlatPerLevel();
    }

    /**
     * Exponential formula: baseXP * (currentLevel ^ exponent).
     * Note: this is the XP needed for (currentLevel + 1).
     */
    private static long calculateExponential(int currentLevel) {
        double baseXP;
        double exponent;
        if (useClientCache()) {
            baseXP   = StatsConfigClientCache.getXpBase();
            exponent = StatsConfigClientCache.getXpExponent();
        } else {
            baseXP   = LevelingConfigLoader.getXpBase();
            exponent = LevelingConfigLoader.getXpExponent();
        }
        // Level 0 gives 0 XP for any positive exponent. Example: base 100, exponent 1.5, level 4
        // gives 100 * 8 = 800; the cast truncates fractions.
        return (long) (baseXP * Math.pow(currentLevel, exponent));
    }

    /**
     * Custom table: explicit per-level XP requirements from the config.
     * If the level exceeds the table length, the last entry is returned.
     */
    private static long calculateCustom(int currentLevel) {
        int[] table = useClientCache()
            ? StatsConfigClientCache.getXpCustomThresholds()
            : LevelingConfigLoader.getXpCustomThresholds();

        if (table == null || table.length == 0) {
            // An absent or empty table means 100 XP for every level.
            return 100L; // absolute fallback
        }

        // Level 1 reads the first entry; levels 0 and below clamp to it. Example: three entries at
        // level 5 read table[2].
        int idx = Math.max(0, Math.min(currentLevel - 1, table.length - 1));
        return table[idx];
    }
}
