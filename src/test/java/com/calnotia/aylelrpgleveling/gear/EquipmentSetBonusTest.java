/*
 * Checks the set-bonus tier threshold by writing a temporary "diver" set into
 * equipment_set_bonus_config.json, reloading it, and putting on its two pieces one at a time.
 * Water breathing is read from a LivingBreatheEvent posted through the host. Swim speed is read
 * from the player's SWIM_SPEED attribute after a tick. The file text is saved before the edit and
 * is written back and reloaded in finally, so the added set does not stay in the config after the
 * test.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Equipment set bonuses: the tier's effects with its number of pieces worn, not with fewer. */
class EquipmentSetBonusTest {

    @Test
    void twoPiecesOfASetGiveWaterBreathingAndSwimSpeedAndOneDoesNot() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("SetDiver");
        Path file = TestHost.configFile("equipment_set_bonus_config.json");
        String saved = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            // The set lists the registry ids of the leather helmet and boots and has only a tier
            // "2", so wearing one piece matches no tier at all.
            root.getAsJsonObject("sets").add("diver", JsonParser.parseString("{\"pieces\": [\""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_HELMET_RPG.get()) + "\", \""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_BOOTS_RPG.get()) + "\"],"
                    + " \"tiers\": {\"2\": {\"effects\": [{\"type\": \"water_breathing\"},"
                    + " {\"type\": \"swim_speed_percent\", \"value\": 25}]}}}"));
            Files.writeString(file, root.toString());
            // Writing the file changes nothing by itself; the loader must read it again before the
            // tick applies the new set.
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();

            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.LEATHER_HELMET_RPG.get()));
            host.tick();
            // The event starts out with breathing off, so canBreathe is true only if a handler
            // turned it on.
            assertFalse(host.post(new LivingBreatheEvent(player, false)).canBreathe(), "one piece");
            // One piece leaves the attribute at its plain 1.0.
            assertEquals(1.0, player.m_21051_(ForgeMod.SWIM_SPEED.get()).m_22135_(), 1.0E-9);

            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.LEATHER_BOOTS_RPG.get()));
            host.tick();
            assertTrue(host.post(new LivingBreatheEvent(player, false)).canBreathe(), "two pieces");
            // A swim_speed_percent of 25 gives 1.0 × (1 + 25/100) = 1.25.
            assertEquals(1.25, player.m_21051_(ForgeMod.SWIM_SPEED.get()).m_22135_(), 1.0E-9);
        } finally {
            // The original text is written back and reloaded even when an assertion failed, so the
            // diver set disappears.
            Files.writeString(file, saved);
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
        }
    }
}
