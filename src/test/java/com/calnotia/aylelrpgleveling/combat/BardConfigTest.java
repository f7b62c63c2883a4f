/*
 * Edits bard_config.json to a 20-tick aura interval and a 10 percent level-1 shield, reloads it,
 * and checks that a Bard equipped with the card at 1 gets an aura shield worth 10 percent of its
 * maximum mana within 20 ticks. The shield is read by its source id after each tick until it turns
 * positive. The expected value comes from the player's derived stats, so it follows whatever
 * maximum mana this Bard has. The original file is written back and reloaded even when a check
 * fails.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.BardConfigLoader;
import com.calnotia.aylelrpgleveling.handler.BardAuraRegenTickHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** bard_config.json is written at the start and the Bard aura follows its values. */
class BardConfigTest {

    @Test
    void theAuraFollowsTheConfiguredIntervalAndShieldPercent() throws Exception {
        Launcher host = TestHost.start();
        Path file = TestHost.configFile("bard_config.json");
        String original = Files.readString(file);
        JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
        // Both keys must already exist before they are overwritten, which shows the startup write
        // produced them.
        assertTrue(edited.has("aura_interval_ticks") && edited.has("aura_shield_percent_level_1"));
        edited.addProperty("aura_interval_ticks", 20);
        edited.addProperty("aura_shield_percent_level_1", 10.0);
        Files.writeString(file, edited.toString());
        try {
            BardConfigLoader.createOrMergeDefaultConfig();
            ServerPlayer bard = host.login("ConfigBard");
            Cards.equip(bard, ModItems.BARD_CARD.get(), 1);
            float shield = 0F;
            // At most 20 ticks, one configured interval, stopping at the first positive shield.
            for (int i = 0; i < 20 && shield <= 0F; i++) {
                host.tick();
                shield = CalnotiaRPGAPI.getShieldAmountFromSource(bard, bard, BardAuraRegenTickHandler.AURA_SHIELD_SOURCE_ID);
            }
            float maxMana = PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(bard,
                    bard.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow()));
            // e.g. a maximum mana of 100 must give a shield of 10.0, within 0.001.
            assertEquals(maxMana * 10.0 / 100.0, shield, 1.0E-3);
        } finally {
            Files.writeString(file, original);
            BardConfigLoader.createOrMergeDefaultConfig();
        }
    }
}
