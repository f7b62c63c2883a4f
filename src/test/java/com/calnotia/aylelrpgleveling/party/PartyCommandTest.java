/*
 * Exercises party management by running /groupe and /party commands for logged-in players, sending
 * the client party packet and posting attack events. Each test uses its own player names, forms a
 * party with formParty, then checks both the party state held in PartySavedData through partyOf
 * and the translation keys sent to each player since a recorded message count. Command return
 * values are checked too: 1 where the command ran, 0 where an argument such as a non-member name
 * or an unknown loot mode is refused.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerPartyAction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Party management: /groupe and /party typed at the console, the party packet, ally protection. */
class PartyCommandTest {
    /**
     * Prefix shared by the party chat translation keys checked here.
     */
    private static final String KEY = "chat.aylelrpgleveling.party.";

    /**
     * Looks the player's party up by UUID in the server's saved party data; null means the player
     * is in no party.
     */
    static PartySavedData.Party partyOf(Launcher host, ServerPlayer player) {
        return PartySavedData.get(host.server).getPartyOf(player.m_20148_());
    }

    /** The leader invites the mate by /groupe inviter, the mate accepts by /groupe accepter. */
    static void formParty(Launcher host, ServerPlayer leader, ServerPlayer mate) {
        host.command(leader, "groupe inviter " + mate.m_36316_().getName());
        host.command(mate, "groupe accepter " + leader.m_20148_());
    }

    @Test
    void inviteAndAcceptMakeAPartyAndTellBoth() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("PtyLeadA");
        ServerPlayer mate = host.login("PtyMateA");
        int fromLeader = leader.messages().size();
        int fromMate = mate.messages().size();

        // A return of 1 means the command ran; until the mate accepts, the mate has no party.
        assertEquals(1, host.command(leader, "groupe inviter PtyMateA"));
        assertTrue(TestHost.told(leader, fromLeader).contains(KEY + "invite.sent"));
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "invite.received"));
        // The invite message embeds the ready-made accept command with the leader's UUID.
        assertTrue(TestHost.told(mate, fromMate).contains("/groupe accepter " + leader.m_20148_()));
        assertNull(partyOf(host, mate));

        host.command(mate, "groupe accepter " + leader.m_20148_());
        PartySavedData.Party party = partyOf(host, mate);
        assertNotNull(party);
        assertEquals(leader.m_20148_(), party.getLeaderId());
        assertEquals(2, party.size());
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "joined.self"));
        assertTrue(TestHost.told(leader, fromLeader).contains(KEY + "joined.others"));
        // Member lookup by name ignores case: the lowercase name finds the leader who logged in as
        // PtyLeadA.
        assertEquals(leader.m_20148_(), PartyManager.findMemberByName(mate, "ptyleada"));
    }

    @Test
    void anInviteToAMemberOfAPartyAndAKickByANonLeaderAreRefused() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("PtyLeadB");
        ServerPlayer mate = host.login("PtyMateB");
        ServerPlayer outsider = host.login("PtyOutB");
        formParty(host, leader, mate);
        PartySavedData.Party party = partyOf(host, leader);

        int fromOut = outsider.messages().size();
        // The outsider is in no party, yet an invite to someone who already has one is refused
        // with target_in_party.
        host.command(outsider, "groupe inviter PtyMateB");
        assertTrue(TestHost.told(outsider, fromOut).contains(KEY + "error.target_in_party"));

        int fromMate = mate.messages().size();
        // Only the leader may kick; the refused kick leaves both members and the leadership as
        // they were.
        host.command(mate, "groupe expulser PtyLeadB");
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "error.not_leader"));
        assertEquals(2, party.size());
        assertTrue(party.isLeader(leader.m_20148_()));

        // A name that is no member is refused before the action runs.
        int fromLeader = leader.messages().size();
        assertEquals(0, host.command(leader, "groupe expulser PtyOutB"));
        assertTrue(TestHost.told(leader, fromLeader).contains(KEY + "error.not_member"));

        // Kicking the only mate leaves a party of one, which is disbanded: the leader ends with no
        // party and is told disbanded, while the mate gets kicked.self.
        host.command(leader, "groupe expulser PtyMateB");
        assertNull(partyOf(host, leader));
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "kicked.self"));
        assertTrue(TestHost.told(leader, fromLeader).contains(KEY + "disbanded"));
    }

    @Test
    void thePartyAliasSetsTheLootModeAndAnUnknownModeIsRefused() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("PtyLeadC");
        ServerPlayer mate = host.login("PtyMateC");
        formParty(host, leader, mate);
        // Picks whichever of ROUND_ROBIN and RANDOM is not current, so the change is visible
        // whatever the default mode is.
        PartyLootMode other = partyOf(host, leader).getLootMode() == PartyLootMode.ROUND_ROBIN
                ? PartyLootMode.RANDOM : PartyLootMode.ROUND_ROBIN;
        int fromMate = mate.messages().size();

        // /party reaches the same subcommands as /groupe, and butin takes the mode's id; the other
        // member is told of the change.
        assertEquals(1, host.command(leader, "party butin " + other.getId()));
        assertEquals(other, partyOf(host, mate).getLootMode());
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "loot_mode.changed"));

        int fromLeader = leader.messages().size();
        // An unknown mode returns 0 and leaves the mode set above in place.
        assertEquals(0, host.command(leader, "party butin everything"));
        assertTrue(TestHost.told(leader, fromLeader).contains(KEY + "error.unknown_loot_mode"));
        assertEquals(other, partyOf(host, leader).getLootMode());
    }

    @Test
    void chefHandsTheLeadAndQuitterLeavesAPartyOfThree() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("PtyLeadD");
        ServerPlayer mate = host.login("PtyMateD");
        ServerPlayer third = host.login("PtyThirdD");
        formParty(host, leader, mate);
        // A second formParty with the same leader adds the third member to the existing party,
        // giving three.
        formParty(host, leader, third);
        PartySavedData.Party party = partyOf(host, leader);
        assertEquals(3, party.size());

        int fromThird = third.messages().size();
        // Handing the lead to the mate keeps the old leader as a member; the third member is told
        // of the change.
        host.command(leader, "groupe chef PtyMateD");
        assertTrue(party.isLeader(mate.m_20148_()));
        assertTrue(TestHost.told(third, fromThird).contains(KEY + "leader.changed"));

        // The former leader can then leave with quitter, and the party object carries on with two
        // members under the new leader.
        host.command(leader, "groupe quitter");
        assertNull(partyOf(host, leader));
        assertEquals(2, party.size());
        assertTrue(TestHost.told(third, fromThird).contains(KEY + "left.others"));

        // The new leader dissolves the party, and the third member is told disbanded.
        host.command(mate, "groupe dissoudre");
        assertNull(partyOf(host, third));
        assertTrue(TestHost.told(third, fromThird).contains(KEY + "disbanded"));
    }

    @Test
    void thePartyPacketFromTheGrimoireInvitesAndLeaves() {
        Launcher host = TestHost.start();
        // host.player is the client's own player, so packets sent on the channel arrive from it.
        ServerPlayer dev = host.player;
        ServerPlayer mate = host.login("PtyPktMate");
        int fromMate = mate.messages().size();

        // A tick has to pass before the server has handled the packet and its effects can be seen.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(PacketClientToServerPartyAction.invite("PtyPktMate"));
        host.tick();
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "invite.received"));
        host.command(mate, "groupe accepter " + dev.m_20148_());
        assertNotNull(partyOf(host, dev));
        assertTrue(partyOf(host, mate).isLeader(dev.m_20148_()));

        // The disband packet carries no name; it acts on the sender's party.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(PacketClientToServerPartyAction.disband());
        host.tick();
        assertNull(partyOf(host, dev));
        assertNull(partyOf(host, mate));
        assertTrue(TestHost.told(mate, fromMate).contains(KEY + "disbanded"));
    }

    @Test
    void partyMembersCannotHurtEachOtherButOthersCan() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("PtyLeadE");
        ServerPlayer mate = host.login("PtyMateE");
        ServerPlayer outsider = host.login("PtyOutE");
        formParty(host, leader, mate);

        // host.post returns the posted event, so its canceled flag shows the outcome: a hit
        // between members is canceled, the same hit from an outsider is not.
        LivingAttackEvent allyHit = host.post(
                new LivingAttackEvent(mate, mate.m_269291_().m_269075_(leader), 4.0F));
        assertTrue(allyHit.isCanceled());
        LivingAttackEvent outsiderHit = host.post(
                new LivingAttackEvent(mate, mate.m_269291_().m_269075_(outsider), 4.0F));
        assertFalse(outsiderHit.isCanceled());
    }
}
