/*
 * Tests damage over time, crowd control, absorb shields and environmental damage through
 * CalnotiaRPGAPI and plain damage calls on zombies and players. Each test spawns its zombie at its
 * own x, since all tests share one world.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Damage over time, crowd control, absorb shields and environmental damage. */
class EffectsTest {

    @Test
    void classPoisonTicksDamageOnTheTarget() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Poisoner");
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 20, 64, 20);
        float before = zombie.m_21223_();
        // The call returns the duration it applied: 60 for a 60-tick poison.
        assertEquals(60, CalnotiaRPGAPI.applyClassPoison(player, zombie, 2.0, 60));
        assertTrue(zombie.m_21023_(CalnotiaRPGAPI.getClassPoisonEffect()));
        // 45 ticks give the poison time to deal damage before health is compared.
        for (int i = 0; i < 45; i++) {
            host.tick();
        }
        assertTrue(zombie.m_21223_() < before, "poison beats took health");
    }

    @Test
    void aPoisonShorterThanOneBeatAppliesNothing() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Poisoner2");
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 21, 64, 20);
        // A 10-tick poison is too short for a single beat, so 0 is returned and no effect is put
        // on the zombie.
        assertEquals(0, CalnotiaRPGAPI.applyClassPoison(player, zombie, 2.0, 10));
        assertFalse(zombie.m_21023_(CalnotiaRPGAPI.getClassPoisonEffect()));
    }

    @Test
    void aFearedZombieCannotHitThePlayer() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Fearmonger");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 22, 64, 20);
        assertTrue(CalnotiaRPGAPI.applyFear(player, zombie, 100));
        assertTrue(CalnotiaRPGAPI.isFeared(zombie));
        float before = player.m_21223_();
        // The feared zombie's hit is refused outright and the player's health is unchanged.
        assertFalse(player.m_6469_(level.m_269111_().m_269333_(zombie), 5.0F));
        assertEquals(before, player.m_21223_());
    }

    @Test
    void aShieldTakesAZombiesHitBeforeHealth() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("Shielded");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 24, 64, 20);
        // The call returns the shield amount it applied, here the full 100.0 lasting 200 ticks.
        assertEquals(100.0F, CalnotiaRPGAPI.applyShield(player, player, "aylelrpgleveling:test_shield", 100.0, 200));
        float before = player.m_21223_();
        assertTrue(Mobs.hitUntilLanded(player, level.m_269111_().m_269333_(zombie), 5.0F));
        assertEquals(before, player.m_21223_());
        double hit = RPGCombatHandler.getLastRpgHitAmount(zombie, player);
        assertTrue(hit > 0.0);
        // The shield absorbed the whole hit, so what is left is exactly 100 minus the recorded hit
        // amount.
        assertEquals(100.0 - hit, CalnotiaRPGAPI.getShieldAmount(player), 1.0E-3);
    }

    @Test
    void lavaDamageIsScaledToMaxHealth() {
        Launcher host = TestHost.start();
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 26, 64, 20);
        float before = zombie.m_21223_();
        // A lava damage source with no attacking or direct entity. The 1.0 passed in is not the
        // amount expected below.
        assertTrue(zombie.m_6469_(new DamageSource(DamageTypes.f_268546_, null, null), 1.0F));
        // Default 10 % of max health per second, over two lava hits a second.
        assertEquals(zombie.m_21233_() * 10.0 / 100.0 / 2.0, before - zombie.m_21223_(), 1.0E-3);
    }
}
