/*
 * Tests kill credit and the server-wide rankings. Kills are made by hand with low health and large
 * hits, and the tests read the kill statistic, class XP, the class kill ranking, the class-level
 * ranking and the name directory. Every test logs in fresh named players, so per-player counts
 * start at zero, while class totals shared across tests are compared against a value read first.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;
import com.calnotia.aylelrpgleveling.data.ClassRankingData;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Kill credit of a summon, the class kill ranking, the class-level ranking and name directory. */
class RankingAndCreditTest {

    @AfterEach
    void logout() {
        TestPlayers.logoutAll();
    }

    /**
     * Spawns a zombie dx blocks along x from the player, at the player's height.
     */
    private static Zombie zombieBeside(Launcher host, ServerPlayer player, double dx) {
        Zombie zombie = ClassXpTest.ZOMBIE.m_20615_(host.server.m_129783_());
        zombie.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_());
        host.server.m_129783_().m_7967_(zombie);
        return zombie;
    }

    @Test
    void aSummonsKillCreditsItsOwnerWithTheKillStatisticAndTheClassXp() {
        Launcher host = TestHost.start();
        ServerPlayer owner = TestPlayers.login("RankSummoner");
        ClassXpTest.equipAdventurer(owner);
        Zombie summon = zombieBeside(host, owner, 1.0D);
        // Marked with the owner's UUID, so kills it makes are credited to that player.
        CalnotiaRPGAPI.markAsSummon(summon, owner.m_20148_());
        Zombie victim = zombieBeside(host, owner, 2.0D);
        victim.m_21153_(0.05F);

        for (int hit = 0; hit < 20 && victim.m_6084_(); hit++) {
            for (int t = 0; t < 20; t++) host.tick();
            // The hit comes from the summon, not from the owner, so credit must pass through the
            // summon mark.
            victim.m_6469_(summon.m_269291_().m_269333_(summon), 1000.0F);
        }

        assertFalse(victim.m_6084_(), "the victim died");
        // The owner's kill statistic for the zombie type counts this one kill.
        assertEquals(1, owner.m_8951_().m_13015_(Stats.f_12986_.m_12902_(ClassXpTest.ZOMBIE)));
        // The owner gets the same XP as a kill of their own.
        assertEquals(MobKillGrantsPlayerXPHandler.computeXpReward(victim, 1), data(owner).getCurrentXP());
        assertEquals(1L, ClassKillRankingData.get(host.server)
                .getPlayerClassKills(owner.m_20148_(), "adventurer", ClassKillRankingData.Metric.CREATURES));
    }

    @Test
    void killsCountAsCreaturesOrPlayersForTheKillersClass() {
        Launcher host = TestHost.start();
        ServerPlayer killer = TestPlayers.login("RankSlayer");
        ServerPlayer victim = TestPlayers.login("RankFallen");
        ClassXpTest.equipAdventurer(killer);
        ClassKillRankingData kills = ClassKillRankingData.get(host.server);
        // The class total is shared by every player of the class across tests, so only its
        // increase is checked.
        long creaturesBefore = kills.getClassTotal("adventurer", ClassKillRankingData.Metric.CREATURES);

        ClassXpTest.killAZombie(host, killer);
        victim.m_21153_(0.05F);
        for (int hit = 0; hit < 20 && victim.m_6084_(); hit++) {
            for (int t = 0; t < 20; t++) host.tick();
            // A player victim struck by the killer with a hit far above any health.
            victim.m_6469_(killer.m_269291_().m_269075_(killer), 10000.0F);
        }

        assertFalse(victim.m_6084_(), "the player victim died");
        assertEquals(1L, kills.getPlayerClassKills(killer.m_20148_(), "adventurer", ClassKillRankingData.Metric.CREATURES));
        // Counted once as a creature and once as a player under the killer's class.
        assertEquals(1L, kills.getPlayerClassKills(killer.m_20148_(), "adventurer", ClassKillRankingData.Metric.PLAYERS));
        assertEquals(creaturesBefore + 1, kills.getClassTotal("adventurer", ClassKillRankingData.Metric.CREATURES));
    }

    @Test
    void aLevelUpEntersTheClassRankingUnderTheNameTheDirectoryKnows() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("RankClimber");
        // The directory knows the name as soon as the player logs in.
        assertEquals("RankClimber", PlayerNameDirectoryData.get(host.server).getPlayerName(player.m_20148_()));
        ClassXpTest.equipAdventurer(player);

        // Exactly one level's requirement, so the player reaches level 2 and enters the ranking.
        host.command(player, "CalnotiaRPG addxp " + PlayerXPCurveCalculator.getXPRequiredForNextLevel(1));

        ClassRankingData ranking = ClassRankingData.get(host.server);
        assertTrue(ranking.getRankedClassIds(player.m_20148_()).contains("adventurer"));
        // Names on the page come from the directory lookup; the page is printed as the failure
        // message.
        ClassRankingData.ClassRankingPage page = ranking.getPage("adventurer", 0, 0,
                PlayerNameDirectoryData.get(host.server)::getPlayerName);
        assertTrue(page.entries().stream().anyMatch(e -> e.playerName().equals("RankClimber")
                && e.classId().equals("adventurer") && e.level() == 2), page.toString());
    }
}
