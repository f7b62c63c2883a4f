/*
 * Drives the host's client with rendered frames, key presses and button clicks and checks what the
 * mod's HUD, screens, tooltips and renderers show, or what reaches the server in return. Each test
 * begins with TestHost.start() and shares the host's player, client screen and config files with
 * the other tests. Tests that open a screen, move the player or change the HUD config undo that in
 * a finally block. Expected text is built with tr from translation keys, so the checks follow the
 * active language rather than fixed strings. The static helpers frame, press and click read a
 * frame's visible text and simulate input.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaPlayerTargetLockChangedEvent;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.OtherMod;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.handler.ActiveSkillCastManager;
import com.calnotia.aylelrpgleveling.client.gui.CharacterSheetScreen;
import com.calnotia.aylelrpgleveling.client.hud.HudClientConfigLoader;
import com.calnotia.aylelrpgleveling.client.settings.CalnotiaRPGSettingsScreen;
import com.calnotia.aylelrpgleveling.client.target.TargetLockClientState;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.combat.target.PlayerCombatTargetLockManager;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.standin.Launcher;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.calnotia.aylelrpgleveling.client.Screens.click;
import static com.calnotia.aylelrpgleveling.client.Screens.frame;
import static com.calnotia.aylelrpgleveling.client.Screens.press;
import static com.calnotia.aylelrpgleveling.client.Screens.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client's HUD, screens, keys, tooltips and overlays on the host's client. */
class ClientUiTest {

    /**
     * Renders a single frame and expects the player's name and three bar texts among its visible
     * strings, each matched exactly.
     */
    @Test
    void statusPanelShowsThePlayersNameAndItsSyncedBars() {
        Launcher host = TestHost.start();
        // The tick comes before the capability is read and the frame is drawn, so the compared
        // values are the ones after that tick.
        host.tick();
        ServerPlayer dev = host.player;
        PlayerRPGData data = dev.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow();
        List<String> hud = frame(host);
        assertTrue(hud.contains("Dev"), hud.toString());
        // Both numbers use one decimal place, so a value of 20 has to appear as "20.0 / 20.0"; any
        // other format in the HUD fails this check.
        assertTrue(hud.contains(String.format("%.1f / %.1f", dev.m_21223_(), dev.m_21233_())), hud.toString());
        // Current mana comes from the capability and the maximum from CalnotiaRPGAPI for this
        // player, in the same one-decimal format.
        assertTrue(hud.contains(String.format("%.1f / %.1f", data.getCurrentMana(), CalnotiaRPGAPI.getPlayerMaxMana(dev))), hud.toString());
        // The XP values are concatenated with no formatting, so the HUD must print both in their
        // plain string form joined by " / ", with the right side taken from the player's current
        // level.
        assertTrue(hud.contains(data.getCurrentXP() + " / " + CalnotiaRPGAPI.getXPRequiredForNextLevel(data.getLevel())), hud.toString());
    }

    /**
     * Opens the pause screen, follows the mod's button into its settings screen, toggles the HUD
     * corner once and presses Done, then checks both the loader's value and the saved JSON.
     */
    @Test
    void pauseMenuButtonOpensTheHudSettingsAndDoneSavesTheCorner() throws Exception {
        Launcher host = TestHost.start();
        // The corner and scale are captured first so the finally block can restore both through
        // updateAndSave, which also rewrites the file for later tests.
        HudClientConfigLoader.HudCorner before = HudClientConfigLoader.getCorner();
        int scale = HudClientConfigLoader.getConfiguredScale();
        try {
            host.client.m_91152_(new PauseScreen(true));
            click(host, tr("aylelrpgleveling.settings.pause_button"));
            assertInstanceOf(CalnotiaRPGSettingsScreen.class, host.client.f_91080_);
            // The settings screen's first widget is taken to be the corner toggle; its label is
            // read at runtime because it changes with the current corner.
            String cornerLabel = host.client.f_91080_.m_6702_().get(0).m_6035_().getString();
            click(host, cornerLabel);
            click(host, tr("gui.done"));
            // One click is expected to turn TOP_LEFT into TOP_RIGHT and any other corner into
            // TOP_LEFT; for example, starting from TOP_RIGHT gives TOP_LEFT.
            HudClientConfigLoader.HudCorner flipped = before == HudClientConfigLoader.HudCorner.TOP_LEFT
                    ? HudClientConfigLoader.HudCorner.TOP_RIGHT : HudClientConfigLoader.HudCorner.TOP_LEFT;
            assertEquals(flipped, HudClientConfigLoader.getCorner());
            // Done must also persist the choice: the saved JSON has to contain the enum's name,
            // such as TOP_RIGHT.
            assertTrue(Files.readString(TestHost.configFile("leveling_hud_client.json")).contains(flipped.name()));
        } finally {
            host.client.m_91152_(null);
            HudClientConfigLoader.updateAndSave(before, scale);
        }
    }

    /**
     * Checks that the five skill-key labels R, F, G, H and V appear in the HUD, then has a second
     * logged-in player bind OtherMod's skill and cast it with R.
     */
    @Test
    void skillBarShowsTheKeysAndASkillKeyCastsTheSlotsSkill() {
        Launcher host = TestHost.start();
        List<String> hud = frame(host);
        assertTrue(hud.containsAll(List.of("R", "F", "G", "H", "V")), hud.toString());

        ServerPlayer p = host.login("SkillKeyPlayer");
        // The work runs inside OtherMod.asClient with p, so the key press and the casting checks
        // both concern p and not the host's own player.
        OtherMod.asClient(host, p, () -> {
            OtherMod.equipCard(p);
            // Slot 0 is expected to answer to R, the first of the bar's keys.
            host.command(p, "CalnotiaRPG skillslot 0 " + OtherMod.SKILL_ID);
            press(host, GLFW.GLFW_KEY_R);
            // No tick runs between the key press and this check, so the press alone has to start
            // the cast.
            assertTrue(ActiveSkillCastManager.isCasting(p));
            assertEquals(OtherMod.SKILL, ActiveSkillCastManager.getCastingSkill(p));
        });
    }

    /**
     * Opens the character sheet with C, checks the player's name on it, then hovers and clicks the
     * party tab at a point computed from the sheet's layout.
     */
    @Test
    void grimoireOpensOnCAndItsTabsSwitchPages() {
        Launcher host = TestHost.start();
        press(host, GLFW.GLFW_KEY_C);
        try {
            Screen screen = host.client.f_91080_;
            assertInstanceOf(CharacterSheetScreen.class, screen);
            List<String> page = frame(host);
            assertTrue(page.contains("Dev"), page.toString());

            // The party tab (second down the right edge): its tooltip names it, a click opens it.
            float scale = Math.min(1F, Math.min(screen.f_96543_ * 0.95F / (442 + 29), screen.f_96544_ * 0.95F / 490));
            // The x is the centred panel's left edge plus 456 scaled units; at 854 wide and scale
            // 0.9306 that is (854 − 411.3) / 2 + 424.4 ≈ 645.7.
            double tabX = (screen.f_96543_ - 442 * scale) / 2.0 + (442 + 14) * scale;
            // The y adds 86 scaled units below the panel's top; at 480 high, (480 − 456.0) / 2 +
            // 80.0 ≈ 92.0.
            double tabY = (screen.f_96544_ - 490 * scale) / 2.0 + (40 + 32 + 14) * scale;
            // The frame is rendered with the cursor at the truncated point, and the tab's tooltip
            // has to show, which confirms the point lands on the tab before it is clicked.
            List<String> hover = host.client.renderFrame(1F, (int) tabX, (int) tabY).visibleStrings();
            assertTrue(hover.contains(tr("aylelrpgleveling.grimoire.party.tab")), hover.toString());
            assertTrue(host.client.clickScreen(tabX, tabY, 0));
            List<String> party = frame(host);
            assertTrue(party.contains(tr("aylelrpgleveling.grimoire.party.title")), party.toString());
            // The leveling tab's label must be gone, which shows the page was replaced and the
            // party title was not just drawn over it.
            assertTrue(!party.contains(tr("aylelrpgleveling.grimoire.tab.leveling")));
        } finally {
            host.client.m_91152_(null);
        }
    }

    /**
     * Locks the zombie ahead with Tab and checks that the client's locked id, the last Forge event
     * and the server's lock all name it; after it dies, both sides must be cleared.
     */
    @Test
    void tabLocksTheEnemyInFrontAndTheClientAndListenersLearnItUntilItDies() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        List<CalnotiaPlayerTargetLockChangedEvent> heard = new CopyOnWriteArrayList<>();
        // Only events for dev are kept, so lock changes by other logged-in players can't become
        // the last entry checked below.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CalnotiaPlayerTargetLockChangedEvent.class,
                e -> { if (e.getPlayer() == dev) heard.add(e); });
        // Away from the spawn, where the other logged-in players stand.
        double x = dev.m_20185_(), y = dev.m_20186_(), z = dev.m_20189_();
        dev.m_6034_(x + 500, y, z + 500);
        // The zombie is 4 blocks ahead of dev, so it is the enemy in front that the lock is
        // expected to pick.
        net.minecraft.world.entity.monster.Zombie zombie = Mobs.spawnZombieAhead(dev, 4.0);
        try {
            // Unlike Screens.press, a tick runs after the press and after the release, so the
            // checks see the state from after both ticks.
            host.client.pressKey(GLFW.GLFW_KEY_TAB);
            host.tick();
            host.client.releaseKey(GLFW.GLFW_KEY_TAB);
            host.tick();
            assertEquals(zombie.m_19879_(), TargetLockClientState.getLockedEnemyId());
            // Only the latest event for dev is checked, so any earlier events don't matter.
            assertEquals(zombie, heard.get(heard.size() - 1).getTarget());
            assertSame(zombie, PlayerCombatTargetLockManager.getLockedEnemy(dev));

            zombie.m_6074_(); // it dies; no other enemy is near
            host.tick();
            // The client reports -1 once the lock has been cleared.
            assertEquals(-1, TargetLockClientState.getLockedEnemyId());
            assertNull(PlayerCombatTargetLockManager.getLockedEnemy(dev));
        } finally {
            // This cleanup runs even when a check fails, so the zombie and dev's changed position
            // don't carry into other tests on the shared host.
            zombie.m_146870_();
            press(host, GLFW.GLFW_KEY_TAB);
            host.tick();
            dev.m_6034_(x, y, z);
        }
    }

    /**
     * The API call has to reach the HUD by the next rendered frame with no tick in between, and
     * the line's literal text must be shown unchanged.
     */
    @Test
    void xpGainLineFromTheServerShowsOnTheHud() {
        Launcher host = TestHost.start();
        CalnotiaRPGAPI.showXpGainLine(host.player, "othermod", Component.m_237113_("+37 XP (quest)"));
        assertTrue(frame(host).contains("+37 XP (quest)"));
    }

    @Test
    void ownCombatTextFromAPacketShowsAtTheScreenCentre() {
        Launcher host = TestHost.start();
        // The dodge kind is sent to the host's own player, so its translated text is expected at
        // the screen centre and not over another entity.
        PacketServerToClientCombatFloatingText.sendAbove(host.player, PacketServerToClientCombatFloatingText.KIND_DODGE_ALLY);
        List<String> hud = frame(host);
        assertTrue(hud.contains(tr("text.aylelrpgleveling.combat.dodged")), hud.toString());
    }

    /**
     * Builds the tooltip the way the game does (the name, the item's own lines, then
     * ItemTooltipEvent for the mod's handlers) and checks the rarity line, the level line and the
     * border colour.
     */
    @Test
    void rpgGearTooltipShowsRarityAndRequiredLevelWithARarityBorder() {
        Launcher host = TestHost.start();
        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        // Only the RARE rarity of this roll is checked below; the numeric arguments just have to
        // be accepted.
        CalnotiaRPGAPI.rollRPGItemStats(sword, "RARE", 4, 6, 0, 0, 1, 2, 0, 0);
        CalnotiaRPGAPI.setItemRequiredLevel(sword, 30);

        List<Component> lines = new ArrayList<>();
        lines.add(sword.m_41786_());
        sword.m_41720_().m_7373_(sword, host.client.f_91073_, lines, () -> false);
        host.post(new ItemTooltipEvent(sword, host.client.f_91074_, lines, () -> false));
        List<String> text = lines.stream().map(Component::getString).toList();
        // Each line is matched as the label's translation directly followed by the value, with
        // nothing in between.
        assertTrue(text.contains(tr("tooltip.aylelrpgleveling.rarity_label") + TooltipStyle.Rarity.RARE.getTranslatedName().getString()), text.toString());
        assertTrue(text.contains(tr("tooltip.aylelrpgleveling.rpg_item.required_level") + "30"), text.toString());

        // host.post returns the posted event, so the border that handlers set can be read back;
        // only the start colour is compared with RARE's.
        RenderTooltipEvent.Color color = host.post(new RenderTooltipEvent.Color(sword, 0, 1, 1));
        assertEquals(TooltipStyle.getBorderColor(TooltipStyle.Rarity.RARE), color.getBorderStart());
    }

    /**
     * Creates each listed type in the client level, gets its renderer from the client and runs one
     * render call, so a missing renderer or a render exception fails under that type's name.
     */
    @Test
    void everyModEntityHasARendererThatRendersWithoutError() {
        Launcher host = TestHost.start();
        List<EntityType<?>> types = List.of(ModEntities.CLASS_MASTER.get(), ModEntities.ITEM_BUYER.get(),
                ModEntities.TRAINING_DUMMY.get(), ModEntities.CLASS_MASTER_SPELL.get(), ModEntities.MAGE_BOLT.get(),
                ModEntities.ARCANE_ECHO_BOLT.get(), ModEntities.NECROMANCER_REMAINS.get(), ModEntities.FROST_PRISON.get(),
                ModEntities.CHEVALIER_BANNER.get(), ModEntities.SNOW_BURIAL.get(), ModEntities.SNOW_POWDER_BURST.get());
        for (EntityType<?> type : types) {
            Entity entity = type.m_20615_(host.client.f_91073_);
            entity.m_6034_(2, 0, 2);
            EntityRenderer<? super Entity> renderer = host.client.m_91290_().rendererFor(entity);
            assertNotNull(renderer, type.toString());
            // The call only has to complete without throwing; nothing it draws is checked.
            renderer.m_7392_(entity, 0F, 1F, new PoseStack(), host.client.m_91269_().m_110104_(), 0xF000F0);
        }
    }

    /**
     * A second player gains a full level's worth of XP, opens the sheet with C, clicks "+" twice
     * and then Validate, and the server data must show exactly two points moved into FORCE.
     */
    @Test
    void pointsSpentInTheGrimoireAreValidatedByTheServer() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("GrimoireStatPlayer");
        OtherMod.asClient(host, p, () -> {
            OtherMod.equipCard(p);
            CalnotiaRPGAPI.grantPlayerXpFractionOfLevel(p, 1.0);
            PlayerRPGData data = p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow();
            int points = data.getAvailableStatPoints();
            int force = data.getSpentStat(MajorStatType.FORCE);
            assertTrue(points > 0, "points after the level-up");

            press(host, GLFW.GLFW_KEY_C);
            try {
                // The expected line is formatted from the same key and the same count, so it
                // matches the sheet's text for any number of points.
                assertTrue(frame(host).contains(Component.m_237110_("aylelrpgleveling.grimoire.points_available", points).getString()));
                // click picks the first widget labelled "+" in the screen's order, so these two
                // clicks are expected to raise FORCE.
                click(host, "+");
                click(host, "+");
                click(host, tr("aylelrpgleveling.grimoire.btn.validate"));
            } finally {
                host.client.m_91152_(null);
            }
            // Checked on the server-side data after the screen is closed, e.g. 5 points and 0
            // FORCE have to become 3 points and 2 FORCE.
            assertEquals(force + 2, data.getSpentStat(MajorStatType.FORCE));
            assertEquals(points - 2, data.getAvailableStatPoints());
        });
    }
}
