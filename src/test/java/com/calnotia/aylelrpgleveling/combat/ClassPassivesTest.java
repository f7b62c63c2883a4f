/*
 * Tests class passives, each unlocked by equipping a class card at a tier through Cards.equip.
 * Each test logs in its own player and triggers the passive through posted events, hits,
 * CalnotiaRPGAPI calls or server ticks. It then checks the result: reward messages, ratios between
 * hit amounts, combat stats, fired events, effects, souls, remains or mana. Every test shares one
 * server world, so each spawns its zombie at its own coordinates. data and kill are shared
 * helpers: data reads the player's RPG capability, and kill finishes a zombie with one landed
 * blow.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.entity.NecromancerRemainsEntity;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Class passives through their cards at a tier that unlocks them. */
class ClassPassivesTest {

    /**
     * Returns null when the capability is absent, so a test that uses the result then fails with a
     * NullPointerException, not a misleading assertion.
     */
    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }

    /** The player finishes off the nearly dead zombie. */
    private static void kill(ServerPlayer p, Zombie zombie) {
        // With the zombie at 0.1, one landed 5.0 blow from p is enough, and the kill is credited
        // to p for the soul and mana checks.
        zombie.m_21153_(0.1F);
        assertTrue(Mobs.hitUntilLanded(zombie, p.m_9236_().m_269111_().m_269075_(p), 5.0F));
        assertFalse(zombie.m_6084_());
    }

    @Test
    void anAdventurerOpeningAnUnlootedChestGainsXpOnce() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ChestAdventurer");
        Cards.equip(p, ModItems.ADVENTURER_CARD.get(), 2);
        ServerLevel level = host.server.m_129783_();
        BlockPos pos = new BlockPos(300, 64, 400);
        // A generated dungeon chest whose loot is not rolled yet.
        level.blockEntities.put(pos, new RandomizableContainerBlockEntity() {
            { data.m_128359_("LootTable", "minecraft:chests/simple_dungeon"); }
        });
        String key = "skill.aylelrpgleveling.adventurer.first_chest.message";
        int from = p.messages().size();
        // The same chest is right-clicked twice. The second click must not pay again, because the
        // chest is already recorded as opened.
        host.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos));
        host.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos));
        // Messages are serialised to JSON because the translation key appears there but not in the
        // rendered text.
        long rewards = p.messages().subList(from, p.messages().size()).stream()
                .filter(m -> Component.Serializer.toJson(m).contains(key)).count();
        assertEquals(1, rewards);
        // The chest is looked up under the long form of its position, the same key the
        // opened-container record is checked with.
        assertTrue(data(p).hasOpenedContainer(pos.m_121878_()));
    }

    @Test
    void theHuntersEyeStacksOnSpellHitsAndRaisesTheNext() {
        Launcher host = TestHost.start();
        ServerPlayer archer = host.login("EyeArcher");
        Cards.equip(archer, ModItems.ARCHER_CARD.get(), 1);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 40, 64, 40);
        host.tick();
        // A spells mod's bolt hits the zombie once a tick; each hit adds a stack for the next. Two
        // plain hits in a row are compared, as a critical roll changes the amount too.
        double percent = ArcherConfigLoader.getEyePercentPerStack(1) / 100.0;
        int max = ArcherConfigLoader.getEyeMaxStacks();
        double previous = -1;
        for (int n = 0; n < 20; n++) {
            assertTrue(CalnotiaRPGAPI.dealSpellDamage(archer, zombie, null, 2.0, 50.0, true, null));
            double amount = RPGCombatHandler.getLastRpgHitAmount(archer, zombie);
            boolean critical = RPGCombatHandler.wasCurrentHitCritical();
            if (previous > 0 && !critical) {
                // Hit n is boosted by min(n, max) stacks and hit n-1 by min(n-1, max). With 0.05 a
                // stack, max 10 and n = 3, expected = previous × 1.15 / 1.10. Once both counts
                // reach max the ratio is 1.
                double expected = previous * (1.0 + Math.min(n, max) * percent) / (1.0 + Math.min(n - 1, max) * percent);
                assertEquals(expected, amount, 1.0E-3);
                // The first pair of plain hits in a row is enough. Later hits are not checked.
                return;
            }
            // A critical hit clears the baseline to -1, so the next hit is not compared with a
            // crit-boosted amount.
            previous = critical ? -1 : amount;
            host.tick();
        }
        // Reached only if no two plain hits in a row occurred in 20 tries.
        fail("no two plain hits in a row");
    }

    @Test
    void hungryShadowsGiveTheAssassinArmourPenetration() {
        Launcher host = TestHost.start();
        ServerPlayer assassin = host.login("ShadowAssassin");
        Cards.equip(assassin, ModItems.ASSASSIN_CARD.get(), 1);
        // Defaults to 0.0 when the stat is missing, so a missing stat before and a positive one
        // after still passes.
        double before = RPGCombatHandler.getCombatStats(assassin).getOrDefault("armor_pen_physical_percent", 0.0);
        // A spells mod summons three shadows.
        CalnotiaRPGAPI.setAssassinShadowCount(assassin, 3);
        double after = RPGCombatHandler.getCombatStats(assassin).getOrDefault("armor_pen_physical_percent", 0.0);
        assertTrue(after > before, before + " -> " + after);
    }

    @Test
    void anAssassinsShadowSometimesStrikesTheTargetAgain() {
        Launcher host = TestHost.start();
        ServerPlayer assassin = host.login("DoubleAssassin");
        Cards.equip(assassin, ModItems.ASSASSIN_CARD.get(), 4);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 42, 64, 44);
        List<LivingEntity> struck = new ArrayList<>();
        // The listener filters on this assassin because the event bus is shared by every player in
        // every test.
        MinecraftForge.EVENT_BUS.addListener((CalnotiaAssassinShadowDoubleStrikeEvent e) -> {
            if (e.getPlayer() == assassin) {
                struck.add(e.getTarget());
            }
        });
        // At tier 4 the shadow comes on 30% of the hits: 60 hits leave next to no chance of none.
        for (int i = 0; i < 60 && struck.isEmpty(); i++) {
            // Health is topped up before each 1.0 blow, so the zombie lives through every round.
            zombie.m_21153_(zombie.m_21233_());
            assertTrue(Mobs.hitUntilLanded(zombie, host.server.m_129783_().m_269111_().m_269075_(assassin), 1.0F));
            for (int t = 0; t < 10; t++) {
                host.tick(); // the zombie's invulnerability wears off
            }
        }
        // Exactly one strike is recorded, and it targeted this zombie.
        assertEquals(List.of(zombie), struck);
    }

    @Test
    void aChevalierBroughtLowByAHitGainsTheSurvivalParry() {
        Launcher host = TestHost.start();
        ServerPlayer knight = host.login("ParryKnight");
        Cards.equip(knight, ModItems.CHEVALIER_CARD.get(), 1);
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 44, 64, 40);
        // Full health first, so the zombie's first hit is a light one that must not trigger the
        // parry.
        knight.m_21153_(knight.m_21233_());
        assertTrue(Mobs.hitUntilLanded(knight, level.m_269111_().m_269333_(zombie), 5.0F));
        assertFalse(knight.m_21023_(ModMobEffects.SURVIVAL_PARRY.get()), "a light hit leaves no parry");
        // The size of the zombie's first hit is measured so the knight's health can be set just
        // above the threshold.
        double hit = RPGCombatHandler.getLastRpgHitAmount(zombie, knight);
        // Threshold = max health × percent / 100. With 20 health and 30%, that is 6.
        double threshold = knight.m_21233_() * ChevalierConfigLoader.getParadeHealthThresholdPercent() / 100.0;
        // Health becomes hit + threshold/2. With a hit of 3 that is 6, so a second hit of the same
        // size leaves 3, below the threshold of 6 but above zero.
        knight.m_21153_((float) (hit + threshold / 2.0));
        for (int i = 0; i < 20; i++) {
            host.tick(); // the victim's invulnerability wears off
        }
        assertTrue(Mobs.hitUntilLanded(knight, level.m_269111_().m_269333_(zombie), 5.0F));
        assertTrue(knight.m_6084_());
        assertTrue(knight.m_21023_(ModMobEffects.SURVIVAL_PARRY.get()));
    }

    @Test
    void aMagesHitsLaunchAnArcaneEchoThatGivesACharge() {
        Launcher host = TestHost.start();
        ServerPlayer mage = host.login("EchoMage");
        Cards.equip(mage, ModItems.MAGE_CARD.get(), 2);
        mage.m_6034_(48, 64, 40);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 50, 64, 40);
        assertEquals(0, CalnotiaRPGAPI.getArcaneCharges(mage));
        // Spells are cast only in the first 20 ticks. The remaining ticks up to 200 give the echo
        // time to arrive, and the loop stops once a charge appears.
        for (int i = 0; i < 200 && CalnotiaRPGAPI.getArcaneCharges(mage) == 0; i++) {
            if (i < 20) {
                CalnotiaRPGAPI.dealSpellDamage(mage, zombie, null, 1.0, 10.0, false, null);
            }
            host.tick();
        }
        // Exactly one charge, not one per spell hit.
        assertEquals(1, CalnotiaRPGAPI.getArcaneCharges(mage));
    }

    @Test
    void aWaterMageStruckInMeleeReleasesAWaveOnTheAttacker() {
        Launcher host = TestHost.start();
        ServerPlayer mage = host.login("WaveMage");
        Cards.equip(mage, ModItems.MAGE_EAU_CARD.get(), 1);
        ServerLevel level = host.server.m_129783_();
        mage.m_6034_(52, 64, 40);
        Zombie zombie = Mobs.spawnZombie(level, 53, 64, 40);
        float zombieHealth = zombie.m_21223_();
        // The zombie's blow on the mage leaves the zombie's health unchanged in that same call.
        // Only after one tick has the wave damaged it.
        assertTrue(Mobs.hitUntilLanded(mage, level.m_269111_().m_269333_(zombie), 5.0F));
        assertEquals(zombieHealth, zombie.m_21223_());
        host.tick();
        assertTrue(zombie.m_21223_() < zombieHealth, "the wave hurt the zombie");
    }

    @Test
    void aSnowMageStruckWrapsItselfInPowderAndSnowsTheAttacker() {
        Launcher host = TestHost.start();
        ServerPlayer mage = host.login("SnowMage");
        Cards.equip(mage, ModItems.MAGE_NEIGE_CARD.get(), 2);
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 56, 64, 40);
        // The zombie starts with no snow stacks, so any stack afterwards comes from striking the
        // snow mage.
        assertEquals(0, CalnotiaRPGAPI.getSnowStacks(zombie));
        assertTrue(Mobs.hitUntilLanded(mage, level.m_269111_().m_269333_(zombie), 5.0F));
        assertTrue(CalnotiaRPGAPI.getSnowStacks(zombie) > 0);
    }

    @Test
    void aNecromancersKillHarvestsASoulAndLeavesRemains() {
        Launcher host = TestHost.start();
        ServerPlayer necro = host.login("SoulNecro");
        Cards.equip(necro, ModItems.NECROMANCER_CARD.get(), 2);
        ServerLevel level = host.server.m_129783_();
        necro.m_6034_(60, 64, 40);
        Zombie zombie = Mobs.spawnZombie(level, 61, 64, 40);
        // The soul total is read before the kill so that exactly one soul is credited for it.
        long souls = data(necro).getTotalSoulsCollected();
        kill(necro, zombie);
        assertEquals(souls + 1, data(necro).getTotalSoulsCollected());
        // The remains are searched for in a box 5 blocks around the kill spot, and exactly one
        // must be found.
        assertEquals(1, level.m_45976_(NecromancerRemainsEntity.class, new AABB(55, 60, 35, 65, 70, 45)).size());
    }

    @Test
    void aThiefWhoseMarkedTargetDiesRegainsMana() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("MarkThief");
        Cards.equip(thief, ModItems.VOLEUR_CARD.get(), 2);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 64, 64, 40);
        // A spells mod's blade marks the zombie.
        CalnotiaRPGAPI.addThiefBladeMark(thief, zombie, 1.0);
        // One mark is counted for this thief on this zombie.
        assertEquals(1, CalnotiaRPGAPI.getThiefBladeMarks(thief, zombie));
        float max = CalnotiaRPGAPI.getPlayerMaxMana(thief);
        // All current mana is spent, so the mana after the kill is exactly what the passive
        // restores. With 100 max mana and 10%, that is 10.
        assertTrue(CalnotiaRPGAPI.consumeMana(thief, CalnotiaRPGAPI.getPlayerCurrentMana(thief)));
        kill(thief, zombie);
        assertEquals(max * VoleurConfigLoader.getInstinctManaPercent(1) / 100.0,
                CalnotiaRPGAPI.getPlayerCurrentMana(thief), 1.0E-3);
    }
}
