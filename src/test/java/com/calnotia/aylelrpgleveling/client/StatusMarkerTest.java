/*
 * Applies fear, frost, charm and taunt to four zombies through the API, then checks that the
 * client's copies of those mobs report each status and that a frame draws exactly one "!" world
 * text. Dev is moved far from spawn, and the zombies are placed 3, 4, 5 and 6 blocks ahead so each
 * has its own spot. Font.takeWorldTexts is drained before each check, so only the texts from the
 * frame just rendered count. Cleanup removes all four zombies and returns dev to where it started.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.combat.CharmEffectManager;
import com.calnotia.aylelrpgleveling.combat.FearEffectManager;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.combat.TauntEffectManager;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fear, frost, charm and taunt markers over mobs near Dev, from the server's state packets. */
class StatusMarkerTest {

    @Test
    void fearFrostCharmAndTauntReachTheClientAndTheirMarkersAreDrawn() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        double x = dev.m_20185_(), y = dev.m_20186_(), z = dev.m_20189_();
        // Moves dev 700 blocks off on both x and z; the tick lets the move settle before zombies
        // are spawned relative to dev.
        dev.m_6034_(x - 700, y, z + 700);
        host.tick();
        Zombie feared = Mobs.spawnZombieAhead(dev, 3.0);
        Zombie frosted = Mobs.spawnZombieAhead(dev, 4.0);
        Zombie charmed = Mobs.spawnZombieAhead(dev, 5.0);
        Zombie taunted = Mobs.spawnZombieAhead(dev, 6.0);
        try {
            Font font = host.client.f_91062_;
            // This first take throws away world texts left by earlier frames.
            font.takeWorldTexts();
            host.renderFrame();
            assertFalse(font.takeWorldTexts().stream().anyMatch(t -> t.text().equals("!")), "no mark before the taunt");

            assertTrue(CalnotiaRPGAPI.applyFear(dev, feared, 100));
            // The frost call is expected to return false, unlike the other three calls, yet the
            // client must still show 2 stacks on that mob below.
            assertFalse(CalnotiaRPGAPI.addFrostStacks(dev, frosted, 2));
            assertTrue(CalnotiaRPGAPI.applyCharm(dev, charmed, 100));
            assertTrue(CalnotiaRPGAPI.applyTaunt(dev, taunted, 100));

            // The client's copies of the mobs carry what the packets told it.
            assertTrue(FearEffectManager.isFearedClient(onClient(host, feared)));
            assertEquals(2, FrostEffectManager.getStacksClient(onClient(host, frosted)));
            assertTrue(CharmEffectManager.isCharmedClient(onClient(host, charmed)));
            assertTrue(TauntEffectManager.isTauntedClient(onClient(host, taunted)));
            // The taunted zombie must not read as feared, so one mob's status can't show up on
            // another.
            assertFalse(FearEffectManager.isFearedClient(onClient(host, taunted)));

            // A frame draws every marker without error; the taunt's "!" is text over one head.
            host.renderFrame();
            List<Font.WorldText> drawn = font.takeWorldTexts();
            // Exactly one "!" means only the taunt draws that text; the fear, frost and charm
            // markers must draw without it.
            assertEquals(1, drawn.stream().filter(t -> t.text().equals("!")).count(), drawn.toString());
        } finally {
            feared.m_146870_();
            frosted.m_146870_();
            charmed.m_146870_();
            taunted.m_146870_();
            dev.m_6034_(x, y, z);
            host.tick();
        }
    }

    /**
     * Finds the client level's entity by the server entity's id, so both sides must share that id.
     */
    private static Entity onClient(Launcher host, Entity entity) {
        return host.client.f_91073_.m_6815_(entity.m_19879_());
    }
}
