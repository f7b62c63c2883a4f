/*
 * Checks the config-driven rules against a started test host, editing the real config files on
 * disk. Each test that edits a file first saves its text, then writes a changed JSON tree and
 * reloads the matching loader. In a finally block it writes the saved text back and reloads again,
 * so later tests see the default values. The XP curve test also sends a stats sync packet to the
 * host's player and ticks, because the curve is read after that sync. The drop-rate and list
 * checks that follow the restore read the default file's values.
 */
package com.calnotia.aylelrpgleveling.rules;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncStatsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The config rules the jobs read: weapon type names, rarity levels and other mods' sheets, the XP curve, drop rates. */
class ConfigRulesTest {

    @Test
    void weaponTypeNamesIgnoreCaseAndAucunIsNoType() {
        // Lookup trims spaces and ignores case, so a lower-case name and a padded mixed-case name
        // both resolve to their constants.
        assertEquals(WeaponType.EPEE_1_MAIN, WeaponType.fromName("epee_1_main"));
        assertEquals(WeaponType.BOUCLIER, WeaponType.fromName(" Bouclier "));
        assertNull(WeaponType.fromName(null));
        // "AUCUN" resolves to no type, just like an unknown name or null.
        assertNull(WeaponType.fromName("AUCUN"));
        assertNull(WeaponType.fromName("katana"));
        assertEquals("tooltip.aylelrpgleveling.weapon_type.faux_2_mains", WeaponType.FAUX_2_MAINS.getTranslationKey());
    }

    @Test
    void rarityLevelRulesAndOtherModsSheetsKeepTheUsersValues() throws Exception {
        TestHost.start();
        // A level below zero still gives the lowest rarity and a very large level gives the
        // highest, so the lookup returns a value at both ends.
        assertEquals(MobRarity.BASIQUE, ItemStatsConfigLoader.getMaxRarityForLevel(-5), "never null");
        assertEquals(MobRarity.DIVIN, ItemStatsConfigLoader.getMaxRarityForLevel(100_000));
        // Walks the rarities in enum order. Each must be reached at the first level that reaches
        // it, and the level each requires must never drop below the one before it. The check
        // starts from -1, so the first rarity passes with any required level of 0 or more.
        int previous = -1;
        for (MobRarity rarity : MobRarity.values()) {
            MobRarity reached = ItemStatsConfigLoader.getMaxRarityForLevel(minMobLevel(rarity));
            assertTrue(reached.ordinal() >= rarity.ordinal(), rarity + " reached at its own level");
            int required = ItemStatsConfigLoader.getRequiredLevelForRarity(rarity);
            assertTrue(required >= previous, rarity + " requires no less than the rarity below");
            previous = required;
        }
        // A null rarity requires level 0.
        assertEquals(0, ItemStatsConfigLoader.getRequiredLevelForRarity(null));

        Path file = TestHost.configFile("item_stats_config.json");
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        // Writes an entry straight into the items sheet on disk, as a user would have edited it,
        // before any other mod's defaults are registered.
        JsonObject users = new JsonObject();
        users.addProperty("fixed_rarity", "MYTHIQUE");
        root.getAsJsonObject("items").add("rulestest:kept_blade", users);
        Files.writeString(file, root.toString());
        try {
            JsonObject theirs = new JsonObject();
            theirs.addProperty("fixed_rarity", "COMMUN");
            theirs.addProperty("weapon_type", "DAGUE");
            // Registers another mod's defaults for the same id, with a different rarity and an
            // extra weapon_type key. The merge must keep MYTHIQUE and add only the missing key.
            ItemStatsConfigLoader.registerSatelliteDefaults("rulestest:kept_blade", theirs);
            JsonObject added = new JsonObject();
            added.addProperty("fixed_rarity", "RARE");
            ItemStatsConfigLoader.registerSatelliteDefaults("rulestest:new_blade", added);
            // Changes the object after it was registered. The assertion below still expects RARE
            // and not DIVIN, so the change must not reach the merged sheet.
            added.addProperty("fixed_rarity", "DIVIN");
            // The merge runs only here, after all registrations, so the three assertions below all
            // test its output.
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
            assertEquals(MobRarity.MYTHIQUE, ItemStatsConfigLoader.getFixedRarity("rulestest:kept_blade"), "user's value kept");
            assertEquals("DAGUE", ItemStatsConfigLoader.getWeaponTypeByItem().get("rulestest:kept_blade"), "missing key added");
            assertEquals(MobRarity.RARE, ItemStatsConfigLoader.getFixedRarity("rulestest:new_blade"), "sheet added, as registered");
        } finally {
            // Writes the saved text back and merges again, so the loader reflects the file.
            Files.writeString(file, original);
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
        }
    }

    /**
     * Scans levels 0 to 9 999 upward and returns the first one whose maximum rarity reaches the
     * given rarity. If no level does, it returns 10 000, and the caller then uses that as an
     * ordinary level.
     */
    private static int minMobLevel(MobRarity rarity) {
        for (int level = 0; level < 10_000; level++) {
            if (ItemStatsConfigLoader.getMaxRarityForLevel(level).ordinal() >= rarity.ordinal()) return level;
        }
        return 10_000;
    }

    @Test
    void theXpCurveIsFlatExponentialOrACustomTable() throws Exception {
        Launcher host = TestHost.start();
        Path file = TestHost.configFile("leveling_config.json");
        String original = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(original).getAsJsonObject();
            // Flat curve: every level costs the same xp_flat_per_level, checked at levels 1 and
            // 40.
            root.addProperty("xp_curve_type", "flat");
            root.addProperty("xp_flat_per_level", 321);
            reload(host, file, root);
            assertEquals(321, PlayerXPCurveCalculator.getXPRequiredForNextLevel(1));
            assertEquals(321, PlayerXPCurveCalculator.getXPRequiredForNextLevel(40));

            // Custom curve: the entry index is the level minus one, so level 1 reads 100 and level
            // 2 reads 250. Level 9 is past the three entries and takes the last one, 500, while
            // level 0 takes the first.
            root.addProperty("xp_curve_type", "custom");
            JsonArray table = new JsonArray();
            table.add(100);
            table.add(250);
            table.add(500);
            root.add("xp_custom_thresholds", table);
            reload(host, file, root);
            assertEquals(100, PlayerXPCurveCalculator.getXPRequiredForNextLevel(1), "level 1 reads the first entry");
            assertEquals(250, PlayerXPCurveCalculator.getXPRequiredForNextLevel(2));
            assertEquals(500, PlayerXPCurveCalculator.getXPRequiredForNextLevel(9), "past the end: the last entry");
            assertEquals(100, PlayerXPCurveCalculator.getXPRequiredForNextLevel(0));

            // Exponential curve: the asserted values match base × level^exponent with the fraction
            // dropped. For example, 100 × 4^1.5 = 800, and 100 × 8^1.5 ≈ 2262.7, which gives 2262.
            root.addProperty("xp_curve_type", "exponential");
            root.addProperty("xp_base", 100);
            root.addProperty("xp_exponent", 1.5);
            reload(host, file, root);
            assertEquals(800, PlayerXPCurveCalculator.getXPRequiredForNextLevel(4));
            assertEquals(2262, PlayerXPCurveCalculator.getXPRequiredForNextLevel(8), "fractions cut");
        } finally {
            // Parses the saved text again instead of reusing root, because the steps above changed
            // root.
            reload(host, file, JsonParser.parseString(original).getAsJsonObject());
        }
    }

    /** The config reloaded on the server, then the stats sync a login sends, as the client reads the curve from it. */
    private static void reload(Launcher host, Path file, JsonObject root) throws Exception {
        Files.writeString(file, root.toString());
        // The loader reads the file just written, and the packet below is built from the reloaded
        // values.
        LevelingConfigLoader.createOrMergeDefaultConfig();
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                PacketServerToClientSyncStatsConfig.fromConfig());
        // The tick lets the host deliver the sync before the caller's assertions run.
        host.tick();
    }

    @Test
    void dropRatesArePercentsAndTheListsAreRead() throws Exception {
        TestHost.start();
        Path file = TestHost.configFile("leveling_drop_rates.json");
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        JsonObject mob = root.getAsJsonObject("rarity_drop_rules_percent").getAsJsonObject("mob");
        // Sets percents outside the valid range. The value 150 must become a rate of 1.0 and -3
        // must become 0.0, which shows that percents are divided by 100 and clamped to 0–1.
        mob.addProperty("RARE", 150);
        mob.addProperty("MYTHIQUE", -3);
        Files.writeString(file, root.toString());
        try {
            // Reads the drop-rate file from disk again.
            JsonConfigManager.createDefaultDropRatesFile();
            assertEquals(1.0, JsonConfigManager.getMobDropRateForRarity("RARE"), 1e-9, "capped at 100 %");
            assertEquals(0.0, JsonConfigManager.getMobDropRateForRarity("MYTHIQUE"), 1e-9, "negative disables");
        } finally {
            Files.writeString(file, original);
            JsonConfigManager.createDefaultDropRatesFile();
        }
        // Checks against the default file after the restore: a BASIQUE mob drops at 10 % (0.10), a
        // DIVIN container drops at 0.05 % (0.0005), and an unknown rarity name gives 0.
        assertEquals(0.10, JsonConfigManager.getMobDropRateForRarity("BASIQUE"), 1e-9);
        assertEquals(0.0005, JsonConfigManager.getContainerDropRateForRarity("DIVIN"), 1e-12);
        assertEquals(0.0, JsonConfigManager.getMobDropRateForRarity("UNKNOWN"));
        // The blacklist, the nether-only list and the scan-exclusion list are each checked with
        // one listed and one unlisted entry.
        assertTrue(JsonConfigManager.isBlacklisted("aylelrpgleveling:item_buyer"));
        assertFalse(JsonConfigManager.isBlacklisted("minecraft:bone"));
        assertTrue(JsonConfigManager.isNetherOnlyItem("aylelrpgleveling:netherite_sword_rpg"));
        assertFalse(JsonConfigManager.isNetherOnlyItem("aylelrpgleveling:iron_sword_rpg"));
        assertTrue(JsonConfigManager.isNamespaceExcludedFromScan("minecraft"));
        // Bonus roll settings in the default file: a 3 % chance, a decay of 0.3 and at most 2
        // rolls.
        assertEquals(0.03, JsonConfigManager.getBonusRollChance(), 1e-9);
        assertEquals(0.3, JsonConfigManager.getBonusRollDecay(), 1e-9);
        assertEquals(2, JsonConfigManager.getBonusRollMax());
    }
}
