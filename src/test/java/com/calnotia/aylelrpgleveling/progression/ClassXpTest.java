/*
 * Tests class XP on the server side. Each test logs in its own named player through TestPlayers,
 * and logout hands all of them back after the test. equipAdventurer gives a player a class the way
 * the class-change handler does, and killAZombie produces a kill credited to that player. Expected
 * values are computed from the mod's own reward formula, XP curve and config loaders, so the tests
 * hold for whatever numbers are configured.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Class XP from a mob kill, level-up past the curve and XP lost on death. */
class ClassXpTest {
    /** A hostile species, as the game registers its zombie. */
    static final EntityType<Zombie> ZOMBIE =
            EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("zombie");

    @AfterEach
    void logout() {
        // Each test logs in fresh named players; this logs them all out so the next test starts
        // with its own.
        TestPlayers.logoutAll();
    }

    /** Gives the player an Adventurer card and equips it, as the class-change packet's handler does. */
    static void equipAdventurer(ServerPlayer player) {
        ItemStack card = ((ClassCardItem) ModItems.ADVENTURER_CARD.get()).createCard(1);
        // The handler reports whether the equip took; a refusal fails here instead of as a zero XP
        // later.
        assertTrue(PlayerClassChangeHandler.onCardEquipped(player, card));
    }

    /**
     * Spawns a zombie beside the player, wounded, and has the player strike it, a second apart
     * (the attack cadence), until it dies.
     */
    static Zombie killAZombie(Launcher host, ServerPlayer player) {
        // Built on the host's server level, the one the player stands in.
        Zombie zombie = ZOMBIE.m_20615_(host.server.m_129783_());
        zombie.m_6034_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_());
        host.server.m_129783_().m_7967_(zombie);
        // Health set to 0.05, so one hit of 1000 kills it.
        zombie.m_21153_(0.05F);
        // Up to 20 strikes, each after 20 ticks, stopping once the zombie is dead; the assertion
        // after the loop fails the test if it survived them all.
        for (int hit = 0; hit < 20 && zombie.m_6084_(); hit++) {
            for (int t = 0; t < 20; t++) host.tick();
            // The damage source is built from the player, which is what credits the kill, and its
            // XP, to that player.
            zombie.m_6469_(player.m_269291_().m_269075_(player), 1000.0F);
        }
        assertFalse(zombie.m_6084_(), "the zombie died");
        return zombie;
    }

    @Test
    void killingAScaledMobGivesTheClassXpOfTheFormula() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgHunter");
        equipAdventurer(player);
        PlayerRPGData data = data(player);

        Zombie zombie = killAZombie(host, player);

        // Recomputed from the dead zombie with the handler's own method; kept below the first
        // level's requirement so no level-up resets the current XP.
        long expected = MobKillGrantsPlayerXPHandler.computeXpReward(zombie, 1);
        assertTrue(expected > 0);
        assertTrue(expected < PlayerXPCurveCalculator.getXPRequiredForNextLevel(1));
        assertEquals(expected, data.getCurrentXP());
        assertEquals(expected, data.getClassXP("adventurer"));
    }

    @Test
    void aPlayerWithoutAClassGainsNothingFromAKill() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgNoClass");
        killAZombie(host, player);
        // Without an equipped class the kill grants no XP and the level stays 1.
        assertEquals(0L, data(player).getCurrentXP());
        assertEquals(1, data(player).getLevel());
    }

    @Test
    void xpPastTheCurveRaisesTheLevelAndGrantsStatPoints() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgClimber");
        equipAdventurer(player);
        PlayerRPGData data = data(player);
        int pointsBefore = data.getAvailableStatPoints();
        long required = PlayerXPCurveCalculator.getXPRequiredForNextLevel(1);

        // Adds 5 more than the curve asks: with required 100, 105 is added, level 2 is reached and
        // the 5 over carries into the new level.
        host.command(player, "CalnotiaRPG addxp " + (required + 5));

        assertEquals(2, data.getLevel());
        assertEquals(5L, data.getCurrentXP());
        assertEquals(2, data.getClassLevel("adventurer"));
        // Exactly one level's worth of stat points from the config is granted.
        assertEquals(pointsBefore + LevelingConfigLoader.getStatPointsPerLevel(), data.getAvailableStatPoints());
    }

    @Test
    void deathTakesTheConfiguredShareOfTheNextLevelsXp() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgMortal");
        equipAdventurer(player);
        PlayerRPGData data = data(player);
        long required = PlayerXPCurveCalculator.getXPRequiredForNextLevel(1);
        // One short of the next level, so no level-up and the loss is taken from this level's XP.
        host.command(player, "CalnotiaRPG addxp " + (required - 1));
        // The loss is a share of the next level's requirement, not of the XP held: required 200 at
        // 10 % gives floor(20.0) = 20, leaving 199 - 20 = 179.
        long loss = (long) Math.floor(required * LevelingConfigLoader.getClassXpLossOnDeathPercent() / 100.0);
        assertTrue(loss > 0);

        // Kills the player directly, so the death handling takes the loss.
        player.m_6074_();

        assertFalse(player.m_6084_(), "the player died");
        assertEquals(required - 1 - loss, data.getCurrentXP());
        assertEquals(required - 1 - loss, data.getClassXP("adventurer"));
    }
}
