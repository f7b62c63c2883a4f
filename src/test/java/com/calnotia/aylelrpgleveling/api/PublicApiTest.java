/*
 * Exercises the mod's public API from the side of another mod, using a host from TestHost.start,
 * logged-in server players, and OtherMod's foreign class card and skill. The tests cover reading
 * progression and granting XP while listening for the mod's events, spending and restoring mana
 * and endurance all-or-nothing, casting a foreign active skill through client-to-server packets,
 * and opening a foreign Grimoire tab by clicking where it is drawn. Packets sent inside
 * OtherMod.asClient are handled as the given player. After each send, the test reads that player's
 * state directly through data.
 */
package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerAssignSkillToSlot;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestCastSkill;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.standin.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Another mod calling the public API after the start and hearing the mod's events. */
class PublicApiTest {

    /**
     * Resolves the player's RPG capability and throws if the player has none, so a missing
     * capability fails the test at once rather than giving a null.
     */
    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow();
    }

    @Test
    void anotherModReadsProgressionAndGrantsXpAndHearsTheEvents() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiXpPlayer");
        List<Object> heard = new CopyOnWriteArrayList<>();
        // MinecraftForge.EVENT_BUS is static and keeps these listeners after the test ends, so
        // both listeners filter on this player. Both append to one list, so the final assertion
        // checks the order of the events as well as their values.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CalnotiaPlayerXPGainedEvent.class,
                e -> { if (e.getPlayer() == p) heard.add(e.getAmount()); });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CalnotiaPlayerClassChangedEvent.class,
                e -> { if (e.getPlayer() == p) heard.add(e.getNewClassId()); });

        assertEquals(1, CalnotiaRPGAPI.getPlayerLevel(p));
        // Without a class the grant is refused.
        assertEquals(0L, CalnotiaRPGAPI.grantPlayerXpFractionOfLevel(p, 0.5));

        // Equipping must run inside asClient so the class-change packet is handled as p rather
        // than as the host's own player.
        OtherMod.asClient(host, p, () -> OtherMod.equipCard(p));
        assertEquals(OtherMod.CARD_ID, CalnotiaRPGAPI.getActiveClassId(p));
        assertEquals(1, CalnotiaRPGAPI.getEquippedCardTier(p));

        // Worked example: if level 1 needs 90 XP, a fraction of 0.25 gives 22.5, which Math.round
        // turns into 23, and the grant must return exactly that.
        long needed = CalnotiaRPGAPI.getXPRequiredForNextLevel(1);
        long granted = CalnotiaRPGAPI.grantPlayerXpFractionOfLevel(p, 0.25);
        assertEquals(Math.round(needed * 0.25), granted);
        // A quarter of the requirement stays below a level-up, so the player's current XP must
        // equal the grant exactly.
        assertEquals(granted, data(p).getCurrentXP());
        // Requires that the refused grant at the start fired no XP event. The list therefore holds
        // only the class change and then this amount.
        assertEquals(List.of(OtherMod.CARD_ID, granted), heard);
    }

    @Test
    void manaAndEnduranceAreSpentAllOrNothingAndRestoredUpToTheMaximum() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiManaPlayer");
        // A newly logged-in player is expected to start at full mana.
        float maxMana = CalnotiaRPGAPI.getPlayerMaxMana(p);
        assertEquals(maxMana, CalnotiaRPGAPI.getPlayerCurrentMana(p));

        // Asking for one more than the maximum must fail and leave mana unchanged, which shows a
        // failed spend takes nothing.
        assertFalse(CalnotiaRPGAPI.consumeMana(p, maxMana + 1F));
        assertEquals(maxMana, CalnotiaRPGAPI.getPlayerCurrentMana(p));
        assertTrue(CalnotiaRPGAPI.consumeMana(p, 4));
        assertEquals(maxMana - 4F, CalnotiaRPGAPI.getPlayerCurrentMana(p));
        // The return value is the amount actually restored, capped by the maximum: 4 was spent,
        // 100 was offered, and only 4 comes back.
        assertEquals(4F, CalnotiaRPGAPI.restorePlayerMana(p, 100F));
        assertEquals(maxMana, CalnotiaRPGAPI.getPlayerCurrentMana(p));

        float maxEndurance = CalnotiaRPGAPI.getPlayerMaxEndurance(p);
        assertTrue(CalnotiaRPGAPI.consumeEndurance(p, 7F));
        // After 7 is spent, the full maximum no longer fits, so the request is refused and
        // endurance stays at max − 7.
        assertFalse(CalnotiaRPGAPI.consumeEndurance(p, maxEndurance));
        assertEquals(maxEndurance - 7F, CalnotiaRPGAPI.getPlayerCurrentEndurance(p));
        // Only the 7 missing points are restored out of the 50 offered.
        assertEquals(7F, CalnotiaRPGAPI.restoreEndurance(p, 50F));
    }

    @Test
    void aCardOfAnotherModCastsItsActiveSkillFromTheSkillBarPacket() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiCasterPlayer");
        // register only acts while its cached item is null, so calling it after earlier tests is
        // harmless. Registering the same card directly a second time must throw.
        OtherMod.register();
        assertTrue(ClassCardRegistry.isRegistered(OtherMod.CARD_ID));
        assertThrows(RuntimeException.class, () -> ClassCardRegistry.register(OtherMod.CARD));

        OtherMod.asClient(host, p, () -> {
            OtherMod.equipCard(p);
            // The slot assertion right after the send depends on the packet being handled before
            // sendToServer returns.
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerAssignSkillToSlot(0, OtherMod.SKILL_ID));
            assertEquals(OtherMod.SKILL_ID, data(p).getSkillSlot(0));

            float mana = CalnotiaRPGAPI.getPlayerCurrentMana(p);
            // The 5 mana cost is taken when the cast is requested, before the 3-tick cast
            // completes.
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestCastSkill(OtherMod.SKILL_ID));
            assertEquals(mana - 5F, CalnotiaRPGAPI.getPlayerCurrentMana(p), 0.001F);
            // Three host ticks match FireBurst's 3-tick cast duration, after which onCastComplete
            // has counted one completion for this player's key.
            for (int i = 0; i < 3; i++) {
                host.tick();
            }
            assertEquals(1, OtherMod.SKILL.completed.get(p.m_20148_()));

            // On cooldown: the second request is refused and costs nothing.
            float after = CalnotiaRPGAPI.getPlayerCurrentMana(p);
            // Only 3 of the 40 cooldown ticks have passed, so this request must be refused without
            // spending mana.
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestCastSkill(OtherMod.SKILL_ID));
            assertEquals(after, CalnotiaRPGAPI.getPlayerCurrentMana(p), 0.001F);
        });
    }

    @Test
    void aGrimoireTabOfAnotherModOpensFromItsTab() {
        Launcher host = TestHost.start();
        // renderLeft draws the local player's level, so the text appearing in a rendered frame
        // proves this tab's page was opened.
        IGrimoirePage tab = new IGrimoirePage() {
            @Override public String getTabId() { return "othermod_spellbook"; }
            @Override public Component getTabTitle() { return Component.m_237113_("Spellbook"); }
            @Override public ResourceLocation getTabIcon() { return null; }
            @Override public int getSortOrder() { return 100; }
            @Override public void renderLeft(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH) {
                g.m_280056_(Minecraft.m_91087_().f_91062_, "Known spells: " + CalnotiaRPGAPI.getPlayerLevel(Minecraft.m_91087_().f_91074_), 10, 10, 0xFF000000, false);
            }
            @Override public void renderRight(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH) {
            }
        };
        CalnotiaRPGAPI.registerGrimoireTab(tab);
        int count = CalnotiaRPGAPI.getGrimoireTabs().size();
        // Registering the same tab instance again must not add a second entry.
        CalnotiaRPGAPI.registerGrimoireTab(tab);
        assertEquals(count, CalnotiaRPGAPI.getGrimoireTabs().size());
        int index = CalnotiaRPGAPI.getGrimoireTabs().indexOf(tab);
        // With sort order 100, the tab is expected to come after at least two built-in tabs.
        assertTrue(index >= 2, "after the built-in tabs");

        host.client.pressKey(GLFW.GLFW_KEY_C);
        host.client.releaseKey(GLFW.GLFW_KEY_C);
        try {
            Screen screen = host.client.f_91080_;
            // The layout is 442 wide plus 29 for the tab strip, and 490 tall. It is scaled to fit
            // 95% of the screen, never above 1. Example: on a 400×300 screen, the width gives
            // 380/471 ≈ 0.81 and the height gives 285/490 ≈ 0.58, so the scale is 0.58.
            float scale = Math.min(1F, Math.min(screen.f_96543_ * 0.95F / (442 + 29), screen.f_96544_ * 0.95F / 490));
            // Centres the 442-wide window, then moves 14 scaled units past its right edge into the
            // tab strip.
            double tabX = (screen.f_96543_ - 442 * scale) / 2.0 + (442 + 14) * scale;
            // Tab rows start 40 down and are 32 apart, and the +14 aims at the row's middle. Index
            // 2 gives 40 + 64 + 14 = 118 before scaling.
            double tabY = (screen.f_96544_ - 490 * scale) / 2.0 + (40 + index * 32 + 14) * scale;
            assertTrue(host.client.clickScreen(tabX, tabY, 0));
            assertTrue(host.renderFrame().visibleStrings().contains("Known spells: 1"));
        } finally {
            // Runs whether or not the click or render assertions fail.
            host.client.m_91152_(null);
        }
    }
}
