/*
 * Drives the client-side API the way another mod would. One test registers an anonymous beneficial
 * effect as a HUD timer and checks a rendered frame for its countdown. The other adds notoriety
 * points and renders the notoriety page panel into a 400 by 300 graphics buffer. Both use the host
 * that TestHost.start returns for the whole JVM, so the effect given to the shared player is taken
 * off again before the test ends.
 */
package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client API of another mod: a HUD timer for its effect and the notoriety page in its own screen. */
class ClientApiTest {

    @Test
    void aRegisteredBoostEffectShowsItsRemainingTimeAboveTheHotbar() {
        Launcher host = TestHost.start();
        MobEffect haste = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFAA00) { };
        CalnotiaRPGAPI.registerHudTimerEffect(() -> haste, () -> new ItemStack(Items.f_42412_));
        // Before the effect is applied no "1:15" text may be on screen, so the later match can
        // only come from the timer.
        assertFalse(host.renderFrame().visibleStrings().contains("1:15"));
        // 75 * 20 + 10 = 1510 ticks, which is 75.5 seconds at 20 ticks per second, so the timer
        // should read 1:15.
        host.player.m_7292_(new MobEffectInstance(haste, 75 * 20 + 10, 0));
        try {
            // One tick passes before rendering, leaving 1509 ticks (75.45 seconds), which still
            // shows as 1:15.
            host.tick();
            assertTrue(host.renderFrame().visibleStrings().contains("1:15"), host.renderFrame().visibleStrings().toString());
        } finally {
            // The effect is taken off and one more tick runs in finally, so later tests on the
            // same player never see it.
            host.player.m_21195_(haste);
            host.tick();
        }
    }

    @Test
    void theNotorietyPanelInAnotherModsScreenShowsThePlayersStanding() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("NotorietyPanelPlayer");
        OtherMod.asClient(host, p, () -> {
            NpcNotorietySnapshot standing = CalnotiaRPGAPI.addNpcNotorietyPoints(p, "class_master", 40);
            NpcNotorietyPagePanel panel = new NpcNotorietyPagePanel("class_master", Component.m_237113_("Sage"));
            panel.open();
            GuiGraphics g = new GuiGraphics(400, 300);
            panel.render(g, host.client.f_91062_, 10, 10, 300, 260, 0, 0);
            // The expected title comes from the same translation key, the panel's name and the
            // level returned by the add call, so it matches whatever level 40 points reach.
            String title = Component.m_237110_("gui.aylelrpgleveling.notoriety_page.title", Component.m_237113_("Sage"), standing.level()).getString();
            assertTrue(g.visibleStrings().contains(title), g.visibleStrings().toString());
        });
    }
}
