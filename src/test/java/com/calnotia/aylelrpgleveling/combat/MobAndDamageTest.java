package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.mob.MobRPGClientCache;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A mob's RPG profile on spawn and the damage engine both ways. */
class MobAndDamageTest {

    @Test
    void aZombieJoiningTheLevelGetsItsProfileScaledHealthAndTheClientLearnsIt() throws Exception {
        Launcher host = TestHost.start();
        Zombie zombie = Mobs.spawnNaturalZombie(host.server.m_129783_(), 10, 64, 10);
        MobRPGData data = zombie.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null);
        assertNotNull(data);
        assertTrue(data.isInitialized());
        assertTrue(data.getLevel() >= 1);
        assertNotNull(data.getRarity());
        // The zombie's vanilla 20 HP is replaced by its profile's, and it spawns at full health.
        assertTrue(zombie.m_21233_() > 20.0F, "scaled max health " + zombie.m_21233_());
        assertEquals(zombie.m_21233_(), zombie.m_21223_());
        assertTrue(RPGCombatHandler.getCombatStats(zombie).get("physical_damage") > 0.0);
        assertEquals(data.getLevel(), MobRPGClientCache.get(zombie.m_19879_()).level);

        // A base stat that is no number counts as 0, and the zombie is still profiled.
        Path file = TestHost.configFile("mob_scaling_config.json");
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        root.getAsJsonObject("mob_types").getAsJsonObject("minecraft:zombie")
                .getAsJsonObject("base_stats").addProperty("FORCE", "five");
        Files.writeString(file, root.toString());
        MobScalingConfigLoader.createOrMergeDefaultConfig();
        try {
            Zombie typo = Mobs.spawnNaturalZombie(host.server.m_129783_(), 12, 64, 10);
            assertTrue(typo.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null).isInitialized());
            typo.m_146870_();
        } finally {
            Files.writeString(file, original);
            MobScalingConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void aWarriorsHitOnAZombieDealsTheRpgAmountNotTheVanillaOne() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("CombatHitter");
        Cards.equip(player, ModItems.GUERRIER_CARD.get(), 1);
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 12, 64, 10);
        // The player moves the starter sword into the weapon slot (hotbar 0) and holds it.
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.m_8020_(slot).m_41720_() == ModItems.WOOD_SWORD_RPG.get()) {
                ItemStack first = inventory.f_35974_.get(0);
                inventory.f_35974_.set(0, inventory.f_35974_.get(slot));
                inventory.f_35974_.set(slot, first);
            }
        }
        inventory.f_35977_ = 0;
        for (int i = 0; i < 20; i++) {
            host.tick(); // the swing recharges
        }
        float before = zombie.m_21223_();
        // The player's melee attack, as the game runs it on a left click (AttackEntityEvent, then hurt).
        player.m_5706_(zombie);
        float lost = before - zombie.m_21223_();
        double rpgHit = RPGCombatHandler.getLastRpgHitAmount(player, zombie);
        // The vanilla swing is worth 1; the stats make it several times that. (An extra hit from
        // attack speed may add to the loss.)
        assertTrue(rpgHit > 2.0, "rpg hit " + rpgHit);
        assertTrue(lost >= rpgHit - 1.0E-4, "lost " + lost);
    }

    @Test
    void aZombiesHitOnAPlayerDealsTheRpgAmount() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("CombatVictim");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 14, 64, 10);
        float before = player.m_21223_();
        assertTrue(Mobs.hitUntilLanded(player, level.m_269111_().m_269333_(zombie), 5.0F));
        float lost = before - player.m_21223_();
        assertTrue(player.m_6084_());
        assertTrue(lost > 0.0F);
        assertEquals(RPGCombatHandler.getLastRpgHitAmount(zombie, player), lost, 1.0E-4);
    }
}
