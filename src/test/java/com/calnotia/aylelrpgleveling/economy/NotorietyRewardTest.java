/*
 * Checks that reaching notoriety level 15 with the class master gives one recommendation letter
 * and a gift message, and that later gains do not give it again. The points are found by doubling
 * until NpcNotorietySnapshot.compute reports level 15 with the API's curve factor and exponent.
 * They are then added in one call.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Notoriety milestone rewards: the class master's level-15 letter, given once. */
class NotorietyRewardTest {

    @Test
    void reachingAMilestoneGivesItsGiftOnce() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("NotorietyA");
        // Doubling from 1 can overshoot level 15; the check below therefore accepts any level from
        // 15 to 24, since one jump may pass beyond the milestone.
        long points = 1;
        while (NpcNotorietySnapshot.compute(points, CalnotiaRPGAPI.getNotorietyCurveFactor(),
                CalnotiaRPGAPI.getNotorietyCurveExponent()).level() < 15) {
            points *= 2;
        }
        int from = player.messages().size();
        NpcNotorietySnapshot reached = CalnotiaRPGAPI.addNpcNotorietyPoints(player, "class_master", points);
        assertTrue(reached.level() >= 15 && reached.level() < 25, "level " + reached.level());
        assertEquals(1, player.m_150109_().m_18947_(ModItems.RECOMMENDATION_LETTER.get()));
        assertTrue(TestHost.told(player, from).contains("chat.aylelrpgleveling.notoriety_reward.gift"));

        // A sync followed by one more point must not hand out a second letter, so the count stays
        // at 1.
        CalnotiaRPGAPI.syncNpcNotoriety(player, "class_master");
        CalnotiaRPGAPI.addNpcNotorietyPoints(player, "class_master", 1);
        assertEquals(1, player.m_150109_().m_18947_(ModItems.RECOMMENDATION_LETTER.get()));
    }
}
