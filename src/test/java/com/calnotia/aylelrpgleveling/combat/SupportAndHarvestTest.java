/*
 * Checks support-spell effects granted through CalnotiaRPGAPI and the necromancer's soul-harvest
 * tier. Each test starts the shared TestHost and logs in named players. It drives combat with real
 * hits through the Mobs helpers or with direct damage calls on the entity. It then checks what
 * RPGCombatHandler, the API and the player's PlayerRPGData capability report. The harvest test
 * must equip the necromancer card before it primes the soul counter, and it must tick the server
 * after the kill so the delayed waves can land.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.necromancer.NecromancerSoulHarvestSkill;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Support spell effects and the necromancer's soul harvest. */
class SupportAndHarvestTest {

    /**
     * Reads the player's RPG capability; a player without it yields null, so callers fail with a
     * NullPointerException rather than an assertion.
     */
    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }

    @Test
    void aDamageTakenReductionHalvesAZombiesHit() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Warded");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 120, 64, 120);
        // The source id, the duration 200 and the 50.0 amount are passed as given; the check below
        // expects exactly half the RPG hit to reach the player.
        CalnotiaRPGAPI.grantDamageTakenReduction(player, "othermod:ward", 200, 50.0);
        float before = player.m_21223_();
        // The comparison uses the hit the combat handler recorded, not the 5.0F passed here, so
        // RPG scaling of the hit does not upset the test.
        assertTrue(Mobs.hitUntilLanded(player, level.m_269111_().m_269333_(zombie), 5.0F));
        double hit = RPGCombatHandler.getLastRpgHitAmount(zombie, player);
        assertTrue(hit > 0.0);
        // Worked example: a recorded hit of 12.0 must lower the health reading by 6.0, within
        // 0.001.
        assertEquals(hit * 0.5, before - player.m_21223_(), 1.0E-3);
    }

    @Test
    void aHealingReceivedBonusAmplifiesAHealWithPower() {
        Launcher host = TestHost.start();
        ServerPlayer healer = host.login("Healer");
        ServerPlayer patient = host.login("Patient");
        // Starting the patient at 1 health leaves room for the whole heal, so the final check can
        // expect an exact sum instead of a value clipped at full health.
        patient.m_21153_(1.0F);
        CalnotiaRPGAPI.grantHealingReceivedBonus(patient, "othermod:blessing", 200, 50.0);
        double power = CalnotiaRPGAPI.getPlayerDerivedStat(healer, "magic_damage");
        float healed = CalnotiaRPGAPI.healWithMagicPower(healer, patient, 4.0, 10.0, false);
        // Base 4 plus 10 % of the healer's magic power, then +50 % received.
        assertEquals((4.0 + power * 0.1) * 1.5, healed, 1.0E-3);
        // Worked example: a magic power of 20 gives (4 + 2) × 1.5 = 9, so the patient goes from 1
        // to 10.
        assertEquals(1.0F + healed, patient.m_21223_(), 1.0E-3);
    }

    @Test
    void removingAHarmfulEffectFromAnUnaffectedTargetRemovesNothing() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Unaffected");
        assertFalse(CalnotiaRPGAPI.removeOneHarmfulEffect(player));
    }

    @Test
    void aNecromancerReachingHisSoulThresholdIsRewardedAndHisWavesHitNearbyMobs() {
        Launcher host = TestHost.start();
        ServerPlayer necro = host.login("SoulReaper");
        Cards.equip(necro, ModItems.NECROMANCER_CARD.get(), 1);
        // The threshold comes from the harvest skill level that a card of level 1 gives, so it
        // follows the necromancer config instead of a fixed number.
        int threshold = NecromancerConfigLoader.getSoulHarvestThreshold(NecromancerSoulHarvestSkill.INSTANCE.getSkillLevel(1));
        // One soul short of his first tier.
        data(necro).setSoulsSinceLastTier(threshold - 1L);
        ServerLevel level = host.server.m_129783_();
        necro.m_6034_(140, 64, 140);
        Zombie prey = Mobs.spawnZombie(level, 141, 64, 140);
        Zombie bystander = Mobs.spawnZombie(level, 139, 64, 140);
        // Only messages after this count are searched later, so earlier chat from the shared host
        // cannot satisfy the check.
        int told = necro.messages().size();

        // With the prey almost dead, a few calls are enough; the loop stops at death or after 40
        // calls.
        prey.m_21153_(0.05F);
        for (int i = 0; i < 40 && prey.m_6084_(); i++) {
            // The prey's field is cleared before every call so that each damage call in the loop
            // gets its chance to land.
            prey.f_19802_ = 0;
            prey.m_6469_(level.m_269111_().m_269075_(necro), 5.0F);
        }
        assertFalse(prey.m_6084_());
        // Counter at threshold − 1 plus this kill reaches the tier, so one tier is earned and the
        // counter restarts at 0.
        assertEquals(1, data(necro).getSoulHarvestTiersEarned());
        assertEquals(0L, data(necro).getSoulsSinceLastTier());
        String reached = Component.m_237115_("aylelrpgleveling.necromancer.soul_harvest.tier_reached").getString();
        // Only the text before the first % of the translated message is compared, because the sent
        // message has its placeholders filled with numbers.
        assertTrue(TestHost.messagesSince(necro, told).stream().anyMatch(m -> m.startsWith(reached.split("%")[0])),
                TestHost.messagesSince(necro, told).toString());

        float before = bystander.m_21223_();
        // The bystander stands one block from the necromancer, on the side away from the prey; 70
        // ticks give the waves time to fire and hit it.
        for (int t = 0; t < 70; t++) {
            host.tick();
        }
        assertTrue(bystander.m_21223_() < before, "the soul waves hit the mob beside him");
    }
}
