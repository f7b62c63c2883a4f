/*
 * Drives the client Grimoire's Party tab as the dev player would, with key presses, clicks at
 * computed screen points and clicks on shown text, then reads the rendered frame and the server's
 * party state. One test changes the loot mode and disbands with a two-click confirm. The other
 * waits for the periodic sync to fill the party HUD, posts damage by both members on a zombie and
 * checks the damage meter's percentages. Each test closes the screen and disbands in finally, so a
 * failure leaves no screen or party behind.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.calnotia.aylelrpgleveling.client.Screens.click;
import static com.calnotia.aylelrpgleveling.client.Screens.frame;
import static com.calnotia.aylelrpgleveling.client.Screens.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Grimoire's Party tab on the client (Dev), its damage meter sheet and the party HUD frames.
 */
class PartyGrimoireTest {
    /**
     * Prefix of the Party tab's translation keys; buttons are clicked by their translated text.
     */
    private static final String KEY = "aylelrpgleveling.grimoire.party.";

    /** C opens the Grimoire; a click on the second tab down the right edge opens the Party tab. */
    private static void openPartyTab(Launcher host) {
        host.client.pressKey(GLFW.GLFW_KEY_C);
        host.client.releaseKey(GLFW.GLFW_KEY_C);
        Screen screen = host.client.f_91080_;
        // The scale fits a 471 by 490 area into 95% of the screen and is capped at 1. On an 800 by
        // 480 screen, 760/471 is about 1.61 and 456/490 is about 0.93, so scale is 0.93.
        float scale = Math.min(1F, Math.min(screen.f_96543_ * 0.95F / (442 + 29), screen.f_96544_ * 0.95F / 490));
        // The panel is centred, and the click point is 456 scaled units right of its left edge. At
        // scale 0.93 on 800 wide: (800 − 411.1)/2 + 424.1 ≈ 618.5.
        double tabX = (screen.f_96543_ - 442 * scale) / 2.0 + (442 + 14) * scale;
        // Centred the same way vertically, 86 scaled units down: on 480 high, (480 − 455.7)/2 +
        // 80.0 ≈ 92.1. clickScreen must report the click as handled.
        double tabY = (screen.f_96544_ - 490 * scale) / 2.0 + (40 + 32 + 14) * scale;
        assertTrue(host.client.clickScreen(tabX, tabY, 0));
    }

    /**
     * Disbanding only when a party remains lets this run after a test that already disbanded as
     * well as after one that failed midway.
     */
    private static void closeAndDisband(Launcher host, ServerPlayer dev) {
        host.client.m_91152_(null);
        if (PartyCommandTest.partyOf(host, dev) != null) {
            host.command(dev, "groupe dissoudre");
        }
    }

    @Test
    void theLeaderSetsTheLootModeAndDisbandsFromThePartyTab() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        ServerPlayer mate = host.login("GrimPtyMateA");
        PartyCommandTest.formParty(host, dev, mate);
        PartySavedData.Party party = PartyCommandTest.partyOf(host, dev);
        try {
            openPartyTab(host);
            List<String> page = frame(host);
            assertTrue(page.stream().anyMatch(s -> s.contains("GrimPtyMateA")), page.toString());

            PartyLootMode other = party.getLootMode() == PartyLootMode.ROUND_ROBIN
                    ? PartyLootMode.RANDOM : PartyLootMode.ROUND_ROBIN;
            // The mode button is found by the translated name of the mode, and a tick lets the
            // server apply the change before the check.
            click(host, tr(other.getTranslationKey()));
            host.tick();
            assertEquals(other, party.getLootMode());

            // Disband needs a second click to confirm.
            click(host, tr(KEY + "btn.disband"));
            host.tick();
            // After the first click the same Party object is still returned, so one click alone
            // disbands nothing.
            assertEquals(party, PartyCommandTest.partyOf(host, dev));
            click(host, tr(KEY + "btn.confirm"));
            host.tick();
            assertNull(PartyCommandTest.partyOf(host, dev));
            assertNull(PartyCommandTest.partyOf(host, mate));
        } finally {
            closeAndDisband(host, dev);
        }
    }

    @Test
    void theMeterSheetRanksThePartysDamageAndTheHudFramesShowTheMate() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        ServerPlayer mate = host.login("GrimPtyMateB");
        PartyCommandTest.formParty(host, dev, mate);
        ServerLevel level = host.server.m_129783_();
        // The zombie serves only as the target named in the two damage events below.
        Zombie target = Mobs.zombieType().m_20615_(level);
        try {
            // The HUD frame of the mate gets its status from the server's periodic sync.
            for (int i = 0; i < 40; i++) {
                host.tick();
            }
            List<String> hud = frame(host);
            // After 40 ticks the mate's frame must no longer show the waiting text and must show a
            // level line for level 1.
            assertTrue(hud.stream().noneMatch(s -> s.contains(tr("aylelrpgleveling.hud.party.waiting"))), hud.toString());
            assertTrue(hud.stream().anyMatch(s -> s.contains(
                    Component.m_237110_("aylelrpgleveling.hud.party.level", 1).getString())), hud.toString());

            // 7 from the mate and 3 from the dev make 10 in all, so the meter should show 70 % and
            // 30 %.
            host.post(new LivingDamageEvent(target, target.m_269291_().m_269075_(mate), 7.0F));
            host.post(new LivingDamageEvent(target, target.m_269291_().m_269075_(dev), 3.0F));

            openPartyTab(host);
            // The ► arrow moves the tab to the damage meter sheet.
            click(host, "►");
            frame(host);  // the shown sheet asks the server for the meter
            // The tick lets the server answer the request, so the second frame shows the server's
            // figures.
            host.tick();
            List<String> meter = frame(host);
            assertTrue(meter.contains("70 %"), meter.toString());
            assertTrue(meter.contains("30 %"), meter.toString());
            assertTrue(meter.stream().anyMatch(s -> s.contains("GrimPtyMateB")), meter.toString());
        } finally {
            closeAndDisband(host, dev);
        }
    }
}
