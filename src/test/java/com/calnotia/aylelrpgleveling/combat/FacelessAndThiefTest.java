/*
 * Tests the Faceless trait given by certain class cards, and the thief's pickpocket and stealth
 * duel. Faceless tests move players so they are beyond or within configured ranges, make the
 * seeker a non-operator, then check translation keys in chat, tab-list entries and disguise state.
 * The thief tests place the two players a block apart, call the pickpocket or stealth API, then
 * compare emerald balances, glowing and the messages each side is told.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Faceless trait and the thief's pickpocket and stealth duel. */
class FacelessAndThiefTest {
    /**
     * Prefix of the party translation keys looked for in chat.
     */
    private static final String PARTY = "chat.aylelrpgleveling.party.";

    @Test
    void aFacelessPlayerCanOnlyBeInvitedFromNearbyAndUnderNoName() {
        Launcher host = TestHost.start();
        ServerPlayer hidden = host.login("NoFaceA");
        Cards.equip(hidden, ModItems.ASSASSIN_CARD.get(), 1);
        ServerPlayer seeker = host.login("FaceSeeker");
        // Operator level 0, so the seeker gets no admin exemption from the Faceless rules.
        host.server.setOperatorLevel(seeker.m_20148_(), 0); // not an admin
        double range = LevelingConfigLoader.getFacelessPartyInviteRangeBlocks();
        hidden.m_6034_(0, 64, 500);
        // Ten blocks beyond the invite range: the hidden player must look offline.
        seeker.m_6034_(0, 64, 500 + range + 10);
        int from = seeker.messages().size();
        host.command(seeker, "groupe inviter NoFaceA");
        String far = TestHost.told(seeker, from);
        assertTrue(far.contains(PARTY + "error.target_offline"), far);
        // Halfway inside the range, the invite is sent but shown under the unknown-player text.
        seeker.m_6034_(0, 64, 500 + range / 2);
        from = seeker.messages().size();
        int fromHidden = hidden.messages().size();
        host.command(seeker, "groupe inviter NoFaceA");
        String near = TestHost.told(seeker, from);
        assertTrue(near.contains(PARTY + "invite.sent") && near.contains(PARTY + "unknown_player"), near);
        // The hidden player's real name must not appear in anything the seeker is told.
        assertFalse(near.contains("NoFaceA"), near);
        assertTrue(TestHost.told(hidden, fromHidden).contains(PARTY + "invite.received"));
    }

    @Test
    void aFacelessPlayersTabEntryReachesAViewerWithoutItsName() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        // host.player is the viewer whose client tab list is read. Its operator level is set back
        // to 4 in the finally block.
        host.server.setOperatorLevel(dev.m_20148_(), 0);
        try {
            ServerPlayer faceless = host.login("TabFaceless");
            ServerPlayer plain = host.login("TabPlain");
            Cards.equip(faceless, ModItems.ASSASSIN_CARD.get(), 1);
            host.tick();
            assertEquals("TabPlain", host.client.m_91403_().m_104949_(plain.m_20148_()).m_105312_().getName());
            PlayerInfo hidden = host.client.m_91403_().m_104949_(faceless.m_20148_());
            // The faceless player's entry may be missing or present under another name, but never
            // under the real one.
            assertTrue(hidden == null || !"TabFaceless".equals(hidden.m_105312_().getName()));
            host.logout(faceless);
            host.logout(plain);
        } finally {
            host.server.setOperatorLevel(dev.m_20148_(), 4);
        }
    }

    @Test
    void aFacelessPlayerDisguisesAsSomeoneMetAndOnlyThem() {
        Launcher host = TestHost.start();
        ServerPlayer mimic = host.login("NoFaceB");
        // Placed far from other tests' players, and ticked before the card is equipped, so only
        // players met later count.
        mimic.m_6034_(0, 64, 9000);
        host.tick();
        Cards.equip(mimic, ModItems.VOLEUR_CARD.get(), 1);
        ServerPlayer model = host.login("FaceModel");
        ServerPlayer stranger = host.login("FaceStranger");
        assertTrue(CalnotiaRPGAPI.isFaceless(mimic));
        // The two come within tracking range of each other.
        model.m_6034_(0, 64, 9010);
        host.tick();
        assertFalse(CalnotiaRPGAPI.canDisguiseAs(mimic, stranger.m_20148_()), "never met");
        assertFalse(CalnotiaRPGAPI.startDisguise(mimic, stranger.m_20148_()));
        // The only player met is first among the disguise candidates.
        assertEquals(model.m_20148_(), CalnotiaRPGAPI.getDisguiseCandidates(mimic, null, 5).get(0).id());
        assertTrue(CalnotiaRPGAPI.startDisguise(mimic, model.m_20148_()));
        assertTrue(CalnotiaRPGAPI.isDisguised(mimic));
        assertEquals("FaceModel", CalnotiaRPGAPI.getDisguiseName(mimic));
        // Leaving the Faceless class ends the disguise.
        Cards.equip(mimic, ModItems.GUERRIER_CARD.get(), 1);
        assertFalse(CalnotiaRPGAPI.isDisguised(mimic));
    }

    @Test
    void aPickpocketOnAPlayerTakesAShareOfHisEmeralds() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("Pickpocket");
        Cards.equip(thief, ModItems.VOLEUR_CARD.get(), 1);
        ServerPlayer mark = host.login("PocketMark");
        // 64 + 36 = 100 emeralds in the mark's inventory.
        mark.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 64));
        mark.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 36));
        thief.m_6034_(0, 64, 700);
        mark.m_6034_(0, 64, 701);
        int fromMark = mark.messages().size();
        // A spells mod's pickpocket spell; the victim has no luck (CHANCE 0), so the duel is won.
        assertNull(CalnotiaRPGAPI.getPickpocketBlockedMessage(thief, mark));
        CalnotiaRPGAPI.tryPickpocket(thief, mark);
        // The default tuning steals 5% of the victim's 100.
        assertEquals(5, MerchantEconomyHandler.getBalance(thief));
        // 95 when player steals really take emeralds, otherwise 100 and the mark keeps everything.
        assertEquals(VoleurConfigLoader.isPlayerStealReal() ? 95 : 100, MerchantEconomyHandler.getBalance(mark));
        assertTrue(TestHost.told(mark, fromMark).contains("skill.aylelrpgleveling.voleur.pickpocket.player_stolen"));
    }

    @Test
    void aThiefWhoLosesTheStealthDuelIsCaughtAndGlows() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("DuelThief");
        Cards.equip(thief, ModItems.MAGE_CARD.get(), 1);
        ServerPlayer victim = host.login("DuelVictim");
        Cards.equip(victim, ModItems.ADVENTURER_CARD.get(), 1); // a lucky, watchful victim
        thief.m_6034_(0, 64, 740);
        victim.m_6034_(0, 64, 741);
        int fromThief = thief.messages().size();
        int fromVictim = victim.messages().size();
        // A spells mod's stealth action: the mage has no agility or dexterity (larcin 0) against
        // the adventurer's luck, so the duel is lost.
        assertFalse(CalnotiaRPGAPI.resolveStealthAction(thief, victim, CalnotiaStealthActionFailedEvent.Action.PICKPOCKET));
        // Losing the duel puts MobEffects.f_19619_ on the thief.
        assertTrue(thief.m_21023_(MobEffects.f_19619_), "the thief glows");
        assertTrue(TestHost.told(thief, fromThief).contains("stealth.aylelrpgleveling.pickpocket.caught"));
        assertTrue(TestHost.told(victim, fromVictim).contains("stealth.aylelrpgleveling.pickpocket.victim"));
    }

    @Test
    void aZombieIsNoPickpocketTarget() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("Pickpocket2");
        Cards.equip(thief, ModItems.VOLEUR_CARD.get(), 1);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 0, 64, 720);
        // A zombie is refused with a message carrying the invalid-target key.
        Component refused = CalnotiaRPGAPI.getPickpocketBlockedMessage(thief, zombie);
        assertNotNull(refused);
        assertTrue(Component.Serializer.toJson(refused).contains("pickpocket.invalid_target"));
        CalnotiaRPGAPI.tryPickpocket(thief, zombie);
        // Trying anyway gives the thief nothing, so the balance stays 0.
        assertEquals(0, MerchantEconomyHandler.getBalance(thief));
    }
}
