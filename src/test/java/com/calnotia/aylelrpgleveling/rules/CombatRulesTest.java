/*
 * Tests the combat rule classes directly: level-gap miss chance and danger tier, auto-attack
 * ratios and speed, item-sheet bonuses, shield block, armor with penetration and crit, and
 * multi-target counts. Each test that changes a shared table or config file saves it first and
 * puts it back in a finally block, so later tests see the configured values. Expected numbers are
 * worked from the configured constants, so they hold for whatever values are configured.
 */
package com.calnotia.aylelrpgleveling.rules;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.MobLevelGapRules;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;
import com.calnotia.aylelrpgleveling.combat.ShieldBlockRules;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The damage engine's pure rules: level gap, auto-attack speed, shield block, armor and crit, multi-target. */
class CombatRulesTest {
    /**
     * Tolerance for the double comparisons.
     */
    private static final double EPS = 1e-9;

    @Test
    void theLevelGapGivesAMissChanceAndADangerTierBeyondTheFreeLevels() {
        Launcher host = TestHost.start();
        double perLevel = MobScalingConfigLoader.getLevelGapMissPercentPerLevel();
        double max = MobScalingConfigLoader.getLevelGapMissMaxPercent();
        assertEquals(0.0, MobLevelGapRules.missChance(0));
        // One level of gap gives the per-level percent as a fraction: 5 % per level gives 0.05.
        assertEquals(perLevel / 100.0, MobLevelGapRules.missChance(1), EPS);
        // A huge gap is capped at the configured maximum, and never above 100 %.
        assertEquals(Math.min(100.0, max) / 100.0, MobLevelGapRules.missChance(10_000), EPS);

        ServerPlayer player = host.login("GapRulesPlayer");
        Zombie zombie = Mobs.zombieType().m_20615_(host.server.m_129783_());
        zombie.m_6034_(-300, 64, -300);
        // Level 30 and rank 0 are set through persistent tags before the zombie joins the world.
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, 30);
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_RANK_TAG, 0);
        host.server.m_129783_().m_7967_(zombie);
        try {
            int free = MobScalingConfigLoader.getLevelGapFreeLevels();
            // The gap beyond the free levels: a level-30 mob against a level-1 player with 5 free
            // levels gives 30 - 1 - 5 = 24.
            assertEquals(30 - 1 - free, MobLevelGapRules.levelsBeyondMargin(zombie, player), "mob above a level-1 player");
            assertEquals(0, MobLevelGapRules.levelsBeyondMargin(player, zombie), "no penalty the other way");
            assertEquals(-1, MobLevelGapRules.sideLevelOf(zombie), "a mob is no player side");
        } finally {
            zombie.m_146870_();
            host.logout(player);
        }

        try {
            // With 4.6 free levels and a player at level 10, gaps of 5, 10, 15 and 16 give tiers
            // 0, 1, 2 and 3.
            MobLevelGapRules.applyClientTable(Map.of(MobLevelGapRules.SYNC_KEY_FREE_LEVELS, 4.6));
            assertEquals(0, MobLevelGapRules.clientDangerTier(15, 10));
            assertEquals(1, MobLevelGapRules.clientDangerTier(20, 10));
            assertEquals(2, MobLevelGapRules.clientDangerTier(25, 10));
            assertEquals(3, MobLevelGapRules.clientDangerTier(26, 10));
            // Negative free levels count as 0, so a gap of one level already reaches tier 1.
            MobLevelGapRules.applyClientTable(Map.of(MobLevelGapRules.SYNC_KEY_FREE_LEVELS, -2.0));
            assertEquals(1, MobLevelGapRules.clientDangerTier(11, 10), "free levels floored at 0");
        } finally {
            // Puts back the client table from the server config.
            MobLevelGapRules.applyClientTable(Map.of(MobLevelGapRules.SYNC_KEY_FREE_LEVELS,
                    (double) MobScalingConfigLoader.getLevelGapFreeLevels()));
        }
    }

    @Test
    void autoAttackRatiosAndSpeedFollowTheTable() {
        TestHost.start();
        // The whole table is saved and put back in the finally block.
        Map<String, Double> saved = AutoAttackRules.snapshot();
        try {
            AutoAttackRules.apply(Map.of("ratio.class.guerrier", 45.0, "ratio.class.voleur", -10.0,
                    "ratio.unknown_class", 20.0, "speed.class.guerrier", 1.0, "posture.dual_wield", 0.8,
                    "weapon.speed.DAGUE", 30.0, "speed.max_attacks_per_second", 3.0));
            // With no class the ratio is 0.30; the unknown-class entry sets 0.20 for classes not
            // listed.
            assertEquals(0.30, AutoAttackRules.ratioForClass(null), EPS, "no class");
            assertEquals(0.45, AutoAttackRules.ratioForClass("guerrier"), EPS);
            assertEquals(0.0, AutoAttackRules.ratioForClass("voleur"), EPS, "negative floored");
            assertEquals(0.20, AutoAttackRules.ratioForClass("mage"), EPS, "unlisted class");
            // The stat speed bonus is not proportional: three times the stat gives 225 %, not 450
            // %.
            assertEquals(150.0, AutoAttackRules.statSpeedBonusPercent(1000), EPS);
            assertEquals(225.0, AutoAttackRules.statSpeedBonusPercent(3000), EPS);
            // A posture factor of 0.8 becomes -20 %; an unlisted posture adds nothing.
            assertEquals(-20.0, AutoAttackRules.posturePercent("dual_wield"), EPS);
            assertEquals(0.0, AutoAttackRules.posturePercent("two_handed"), EPS);
            // base 1.0 x weapon and posture summed first: 1 + (30 - 20) / 100.
            assertEquals(1.1, AutoAttackRules.attacksPerSecond("guerrier", 0, WeaponType.DAGUE, "dual_wield"), EPS);
            // unlisted class speed 0.7 x (1 + 150 %).
            assertEquals(1.75, AutoAttackRules.attacksPerSecond("mage", 1000, null, null), EPS);
            // Any speed is clamped to the table's 3 attacks per second.
            assertEquals(3.0, AutoAttackRules.attacksPerSecond("guerrier", 100_000, WeaponType.DAGUE, null), EPS, "max clamp");
            // 0.7 attacks per second gives 29 ticks (20 / 0.7 is about 28.6); a huge speed still
            // gives at least 1 tick, and NaN gives 20.
            assertEquals(29, AutoAttackRules.ticksBetweenAttacks(0.7));
            assertEquals(1, AutoAttackRules.ticksBetweenAttacks(100));
            assertEquals(20, AutoAttackRules.ticksBetweenAttacks(Double.NaN));
        } finally {
            AutoAttackRules.apply(saved);
        }
    }

    @Test
    void perItemAttackBonusesFromItemSheetsDoNotDependOnLoadOrder() throws Exception {
        TestHost.start();
        // The real config file is edited and restored afterwards.
        Path file = TestHost.configFile("item_stats_config.json");
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        JsonObject sheet = new JsonObject();
        sheet.addProperty("attack_speed_percent", 7);
        sheet.addProperty("auto_damage_percent", 12);
        // A sheet for bone with 7 % attack speed and 12 % auto damage.
        root.getAsJsonObject("items").add("minecraft:bone", sheet);
        Files.writeString(file, root.toString());
        ItemStack bone = new ItemStack(Items.f_42500_);
        try {
            // The two loaders run in both orders and must give the same bonuses each time.
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
            StatsConfigLoader.createOrMergeDefaultConfig();
            assertEquals(7.0, AutoAttackRules.weaponSpeedPercentOf(bone), EPS, "item stats first");
            assertEquals(12.0, AutoAttackRules.weaponAutoDamagePercentOf(bone), EPS, "item stats first");
            StatsConfigLoader.createOrMergeDefaultConfig();
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
            assertEquals(7.0, AutoAttackRules.weaponSpeedPercentOf(bone), EPS, "stats first");
            assertEquals(12.0, AutoAttackRules.weaponAutoDamagePercentOf(bone), EPS, "stats first");
        } finally {
            // Restored and reloaded in finally, so a failure above cannot leave the sheet in the
            // config.
            Files.writeString(file, original);
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
            StatsConfigLoader.createOrMergeDefaultConfig();
        }
        // After the reload the bone has no bonus left.
        assertEquals(0.0, AutoAttackRules.weaponSpeedPercentOf(bone), EPS, "sheet removed");
    }

    @Test
    void aShieldBlocksByChanceAndLetsThroughTheGuardBreakShare() {
        Launcher host = TestHost.start();
        Map<String, Double> capped = new HashMap<>(Map.of(ShieldBlockRules.STAT_BLOCK_CHANCE, 500.0));
        // 500 % is capped at the configured maximum block chance, and a key that was absent is not
        // added.
        ShieldBlockRules.capChances(capped);
        assertEquals(StatsConfigLoader.getBlockMaxChancePercent(), capped.get(ShieldBlockRules.STAT_BLOCK_CHANCE), EPS);
        assertTrue(!capped.containsKey(ShieldBlockRules.STAT_PERFECT_BLOCK_CHANCE), "absent key stays absent");

        Zombie guard = Mobs.zombieType().m_20615_(host.server.m_129783_());
        guard.m_6034_(-320, 64, -320);
        host.server.m_129783_().m_7967_(guard);
        try {
            // Without a shield no block happens, even at 100 % chance, and the 50 damage passes
            // through.
            assertEquals(50.0, ShieldBlockRules.applyBlock(guard, Map.of(ShieldBlockRules.STAT_BLOCK_CHANCE, 100.0),
                    null, Map.of(), 50.0), EPS, "no shield, no block");
            guard.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(new ShieldItem(new Item.Properties())));
            // Guard break is the base value plus the attacker's 20; with base 20, gb is 40 and 100
            // × 40 / 120 gives about 33.3 let through.
            double gb = StatsConfigLoader.getBlockBaseGuardBreak() + 20.0;
            double through = 100.0 * gb / (gb + 80.0);
            Set<Double> seen = new HashSet<>();
            // 300 tries; every outcome must be one of the three values, and each of the three must
            // appear.
            for (int i = 0; i < 300; i++) {
                seen.add(ShieldBlockRules.applyBlock(guard, Map.of(ShieldBlockRules.STAT_BLOCK_CHANCE, 100.0,
                        ShieldBlockRules.STAT_BLOCK_SCORE, 80.0, ShieldBlockRules.STAT_PERFECT_BLOCK_CHANCE, 100.0),
                        host.player, Map.of(ShieldBlockRules.STAT_GUARD_BREAK, 20.0), 100.0));
            }
            assertEquals(Set.of(0.0, through, 100.0), seen, "perfect block, block, or a miss");
            // Zero damage stays zero.
            assertEquals(0.0, ShieldBlockRules.applyBlock(guard, Map.of(), null, Map.of(), 0.0), EPS);
            // With no block stats no block happens, over 50 tries.
            for (int i = 0; i < 50; i++) {
                assertEquals(40.0, ShieldBlockRules.applyBlock(guard, Map.of(), null, Map.of(), 40.0), EPS, "no chance");
            }
        } finally {
            guard.m_146870_();
        }
    }

    @Test
    void armorPenetrationAndCritShapeTheHit() {
        TestHost.start();
        double k = StatsConfigLoader.getArmorScalingConstant();
        // No armor, no crit: 12 damage.
        assertEquals(12.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 0, 50, 0, 0, 0), EPS, "no armor");
        // Armor equal to the scaling constant halves the damage, 12 to 6.
        assertEquals(6.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 0, 50, k, 0, 0), EPS, "armor k halves");
        // percent first, then flat: 2k x 0.75 - k/2 = k.
        assertEquals(6.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 0, 50, 2 * k, k / 2, 25), EPS);
        // Flat penetration above the armor leaves full damage.
        assertEquals(12.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 0, 50, k, 2 * k, 0), EPS, "pen past armor");
        // Percent penetration past 100 % counts as 100 %.
        assertEquals(12.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 0, 50, k, 0, 150), EPS, "pen capped at 100 %");
        // A sure crit at power 50 multiplies by 1.5: 12 becomes 18.
        assertEquals(18.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 100, 50, 0, 0, 0), EPS, "sure crit x1.5");
        // Negative crit power adds nothing: a sure crit stays 12.
        assertEquals(12.0, RPGCombatHandler.calculateMagicalDamage(10, 2, 100, -50, 0, 0, 0), EPS, "negative power");
        // All zeros still give the 0.1 floor.
        assertEquals(0.1, RPGCombatHandler.calculateMagicalDamage(0, 0, 0, 0, 0, 0, 0), EPS, "floor");
    }

    @Test
    void multiTargetCountsTakeTheLargerAndPercentsAdd() {
        // The current values are read before set replaces them, and put back in finally.
        int max = MultiTargetAttackRules.getMaxExtraTargets();
        int sweepPer = MultiTargetAttackRules.getSweepingExtraTargetsPerLevel();
        double[] sweep = MultiTargetAttackRules.getSweepingDamagePercentByLevel();
        int whirlPer = MultiTargetAttackRules.getWhirlwindExtraTargetsPerLevel();
        double[] whirl = MultiTargetAttackRules.getWhirlwindDamagePercentByLevel();
        try {
            // Cap 3, sweeping 1 target per level, whirlwind 2 per level, and their percent tables.
            MultiTargetAttackRules.set(3, 1, new double[] {10, 15, 20}, 2, new double[] {5, 10, 15});
            assertEquals(2, MultiTargetAttackRules.getExtraTargets(2, 0));
            // Sweeping 2 gives 2 and whirlwind 1 gives 2; the larger is taken, not 4.
            assertEquals(2, MultiTargetAttackRules.getExtraTargets(2, 1), "larger count, not the sum");
            // Whirlwind 5 would give 10, capped at 3.
            assertEquals(3, MultiTargetAttackRules.getExtraTargets(1, 5), "capped");
            assertEquals(0, MultiTargetAttackRules.getExtraTargets(-1, 0));
            // Sweeping level 2 gives 15, and whirlwind level 5, past its table, uses the last
            // entry 15: 30 in all.
            assertEquals(30.0, MultiTargetAttackRules.getExtraTargetDamagePercent(2, 5), EPS, "15 + last entry 15");
            assertEquals(10.0, MultiTargetAttackRules.getSweepingDamagePercent(1), EPS);
            assertEquals(0.0, MultiTargetAttackRules.getWhirlwindDamagePercent(0), EPS);
            // A negative cap and no percent tables give no extra targets and no percent.
            MultiTargetAttackRules.set(-1, 1, null, 1, null);
            assertEquals(0, MultiTargetAttackRules.getExtraTargets(3, 3));
            assertEquals(0.0, MultiTargetAttackRules.getExtraTargetDamagePercent(3, 3), EPS);
        } finally {
            // Puts back the saved rule values.
            MultiTargetAttackRules.set(max, sweepPer, sweep, whirlPer, whirl);
        }
    }
}
