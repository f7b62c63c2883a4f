package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.party.PartyManager;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Rules for the attacker-vs-mob level-gap penalty — see {@link MobScalingConfigLoader}.
 */
public final class MobLevelGapRules {

    /** Sync key carrying the {@code free_levels} value to clients (see {@link #applyClientTable}). */
    public static final String SYNC_KEY_FREE_LEVELS = "level_gap.free_levels";

    /** Client-only mirror of {@code free_levels}; the server reads the live config instead. */
    private static volatile int clientFreeLevels = 5;

    private MobLevelGapRules() {}

    /**
     * Mirrors the free-level count carried in a synced stat table, keeping
     * {@link #clientDangerTier} in line with the config. Falls back to the default when the key is absent.
     */
    public static void applyClientTable(Map<String, Double> table) {
        // Rounds to the nearest whole number and floors at 0. For example, 4.6 gives 5 and -2
        // gives 0. A missing key restores the default of 5.
        clientFreeLevels = (int) Math.max(0L, Math.round(
                table.getOrDefault(SYNC_KEY_FREE_LEVELS, 5D)));
    }

    /**
     * Client-side danger tier: {@code 0} when the mob is within the {@code free_levels} margin
     * above the player, otherwise {@code 1} (+1..5 levels beyond), {@code 2} (+6..10), or
     * {@code 3} (+11 or more).
     */
    public static int clientDangerTier(int mobLevel, int playerLevel) {
        // Worked example with 5 free levels and a player at level 10: a mob at 15 gives tier 0, at
        // 20 tier 1, at 25 tier 2, and at 26 tier 3.
        int beyond = mobLevel - playerLevel - clientFreeLevels;
        if (beyond <= 0) return 0;
        if (beyond <= 5) return 1;
        if (beyond <= 10) return 2;
        return 3;
    }

    /**
     * Levels the <em>side</em> of {@code sideMember} (the player, or a player's owned pet —
     * pets use the owner's level) sits below a hostile RPG-scaled {@code mob}, beyond
     * the configured free margin. {@code 0} when within the margin, non-RPG mob, or no player
     * side.
     */
    public static int levelsBeyondMargin(LivingEntity mob, LivingEntity sideMember) {
        int sideLevel = sideLevelOf(sideMember);
        // -1 means there is no player side, so no penalty applies.
        if (sideLevel < 0) return 0;

        int mobLevel = hostileMobLevelOf(mob);
        if (mobLevel < 0) return 0;

        // Example: a mob at 30, a side at 20 and 5 free levels give 5.
        return Math.max(0, mobLevel - sideLevel - MobScalingConfigLoader.getLevelGapFreeLevels());
    }

    /**
     * @return miss probability in {@code [0, 1]} for an attacker this far below a mob's level.
     */
    public static double missChance(int levelsBeyond) {
        if (levelsBeyond <= 0) return 0.0D;
        // Example: 4 levels at 5% per level gives 20%, capped by the configured maximum. The
        // result is then clamped to 0..100 and returned as 0.2.
        double percent = Math.min(MobScalingConfigLoader.getLevelGapMissMaxPercent(),
                levelsBeyond * MobScalingConfigLoader.getLevelGapMissPercentPerLevel());
        return Math.max(0.0D, Math.min(100.0D, percent)) / 100.0D;
    }

    /**
     * @return outgoing mob damage multiplier for a target this far below the mob's level. The
     *         level-gap damage increase is disabled, so this is always 1.0.
     */
    @Deprecated
    public static double mobDamageMultiplier(int levelsBeyond) {
        return 1.0D;
    }

    /**
     * Level of the player <em>side</em> for {@code entity}: based on a {@link Player}, or an owned
     * pet/minion's owner, raised to the highest level among that player's nearby party.
     * {@code -1} when there is no player side.
     */
    public static int sideLevelOf(LivingEntity entity) {
        Player player = null;
        if (entity instanceof Player direct) {
            player = direct;
        } else if (entity instanceof OwnableEntity ownable
                && ownable.m_269323_() instanceof Player owner) {
            player = owner;
        }
        if (player == null) return -1;

        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        // A player without RPG data is treated as having no player side.
        if (data == null) return -1;
        return PartyManager.highestLevelNear(player, data.getLevel());
    }

    /**
     * Level of a hostile RPG-scaled mob, or {@code -1} if {@code entity} isn't one (an owned
     * pet/minion, a mob that isn't RPG-scaled, or one whose RPG data isn't initialized).
     */
    public static int hostileMobLevelOf(LivingEntity entity) {
        // Owned minions are on a player's side — not a hostile mob.
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return -1;
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(entity)) return -1;

        MobRPGData data = entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null);
        // Data that is present but not initialized is treated the same as no data.
        if (data == null || !data.isInitialized()) return -1;

        return data.getLevel();
    }
}
