/*
 * Drives a test server tick by tick and checks the player's PlayerRPGData gauges. Mana and
 * endurance rise on the once-a-second player tick. A gauge emptied to zero puts an EXHAUSTED entry
 * on the speed attribute, and that entry is gone once regeneration refills it. A posted attack
 * event spends endurance. Each test runs 20 ticks after login before it touches any value, then
 * reads the same data object the server updates, so no re-fetch is needed after later ticks.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mana and endurance on player ticks and the endurance cost of attacks. */
class ResourceGaugeTest {
    /**
     * Key of the entry looked up on the speed attribute: present one tick after endurance hits
     * zero, absent once it has regenerated.
     */
    private static final UUID EXHAUSTED = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");

    /**
     * Gives null when the player has no PlayerRPGData capability; callers use the result directly,
     * so a missing capability ends the test with a NullPointerException rather than an assertion.
     */
    private static PlayerRPGData data(ServerPlayer player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }

    private static void ticks(Launcher host, int n) {
        for (int i = 0; i < n; i++) {
            host.tick();
        }
    }

    @Test
    void manaAndEnduranceRegenerateOnceASecond() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearRegen");
        ticks(host, 20);
        PlayerRPGData data = data(player);
        data.setCurrentMana(0f);
        data.setCurrentEndurance(1f);
        // 20 ticks span one full second at 20 ticks per second, so the once-a-second regeneration
        // runs at least once within this window.
        ticks(host, 20);
        assertTrue(data.getCurrentMana() > 0f, "mana " + data.getCurrentMana());
        assertTrue(data.getCurrentEndurance() > 1f, "endurance " + data.getCurrentEndurance());
    }

    @Test
    void emptyEnduranceSlowsUntilItRegenerates() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearExhausted");
        ticks(host, 20);
        data(player).setCurrentEndurance(0f);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        double before = speed.m_22135_();
        // A single tick must be enough for the slowdown to appear.
        host.tick();
        assertNotNull(speed.m_22111_(EXHAUSTED));
        assertTrue(speed.m_22135_() < before);
        // 21 ticks cover a full second plus one, so a regeneration pass lifts endurance above
        // zero; the speed value must then equal the earlier reading within 1e-9.
        ticks(host, 21);
        assertNull(speed.m_22111_(EXHAUSTED));
        assertEquals(before, speed.m_22135_(), 1e-9);
    }

    @Test
    void anAttackOnALivingTargetCostsEndurance() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("GearAttacker");
        ticks(host, 20);
        PlayerRPGData data = data(player);
        float before = data.getCurrentEndurance();
        // The dragon is constructed but never added to the level; posting the event alone must
        // take endurance.
        host.post(new AttackEntityEvent(player, new EnderDragon(EntityType.f_20565_, player.m_9236_())));
        assertTrue(data.getCurrentEndurance() < before, before + " -> " + data.getCurrentEndurance());
    }
}
