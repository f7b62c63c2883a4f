/*
 * Forms a three-player party by command, moves one member beyond the XP share radius and has the
 * killer kill a zombie. It checks that the boosted reward is split evenly between the two nearby
 * members and that the far one gets nothing.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Class XP of a kill shared by the party members near the mob. */
class PartyXpShareTest {

    @AfterEach
    void logout() {
        TestPlayers.logoutAll();
    }

    @Test
    void theMembersNearTheKillSplitTheBoostedXpAndAFarMemberGetsNone() {
        Launcher host = TestHost.start();
        ServerPlayer killer = TestPlayers.login("ShareKiller");
        ServerPlayer near = TestPlayers.login("ShareNear");
        ServerPlayer far = TestPlayers.login("ShareFar");
        // Every member has a class, so a zero for the far member comes from distance, not from
        // having no class.
        for (ServerPlayer p : new ServerPlayer[] {killer, near, far}) ClassXpTest.equipAdventurer(p);
        host.command(killer, "groupe inviter ShareNear");
        // The invite is made by player name, and accepted with the inviter's UUID.
        host.command(near, "groupe accepter " + killer.m_20148_());
        host.command(killer, "groupe inviter ShareFar");
        host.command(far, "groupe accepter " + killer.m_20148_());
        double radius = PartyConfigLoader.getXpShareRadius();
        // Moves the far member 50 blocks past the share radius along x, at the killer's height.
        far.m_6034_(killer.m_20185_() + radius + 50.0D, killer.m_20186_(), killer.m_20189_());

        Zombie zombie = ClassXpTest.killAZombie(host, killer);

        long total = MobKillGrantsPlayerXPHandler.computeXpReward(zombie, 1);
        // Bonus for the two members near the kill, then split between them: total 100 at 10 % per
        // member gives round(120.0) = 120, so 60 each; integer division drops half a point on an
        // odd total.
        long share = Math.round(total * (1.0 + PartyConfigLoader.getBonusPercentPerMember() / 100.0 * 2)) / 2;
        assertTrue(share > 0);
        assertEquals(share, data(killer).getCurrentXP());
        assertEquals(share, data(near).getClassXP("adventurer"));
        // The far member's XP stays 0 although they are in the party.
        assertEquals(0L, data(far).getCurrentXP());
    }
}
