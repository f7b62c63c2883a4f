/*
 * Drives a boss kill by a two-member party through the server's event bus and checks the need/pass
 * roll that follows. The test rewrites the boss loot config so a zombie drops a bone, reloads it,
 * posts a damage and a death event on a zombie, then reads the roll id out of the mate's offer
 * message. Answers go in as /groupe commands. The finally block writes the config file's original
 * text back, reloads it and dissolves the party, so later tests see the shipped config.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.config.BossLootConfigLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Boss loot of a party kill goes to need/pass rolls answered by /groupe besoin and /groupe passer. */
class PartyBossRollTest {

    @Test
    void theOnlyMemberWhoNeedsWinsTheBossLootAndAnAnswerIsTakenOnce() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("RollLeadA");
        ServerPlayer mate = host.login("RollMateA");
        PartyCommandTest.formParty(host, leader, mate);
        Path file = TestHost.configFile("boss_loot_config.json");
        String original = Files.readString(file);
        try {
            // A loot chance of 100 and a bonus chance of 0 make the drop certain and single, so
            // one bone is the only item in play; respawn is turned off for the zombie entry.
            Files.writeString(file, "{\"bosses\": {\"minecraft:zombie\": {\"loot_chance_percent\": 100,"
                    + " \"bonus_loot_chance_percent\": 0, \"respawn_enabled\": false, \"loot\": [\"minecraft:bone\"]}}}");
            // The loader has to run after the write, or the kill would be judged by the config
            // read before it.
            BossLootConfigLoader.createOrMergeDefaultConfig();
            ServerLevel level = host.server.m_129783_();
            Zombie boss = Mobs.zombieType().m_20615_(level);
            boss.m_6034_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_());
            // Message counts taken before the kill let TestHost.told look only at what arrives
            // afterwards.
            int fromMate = mate.messages().size();
            int fromLeader = leader.messages().size();

            // Both events name the leader as the source, and damage is posted before death, in the
            // order a real fight produces them.
            host.post(new LivingDamageEvent(boss, boss.m_269291_().m_269075_(leader), 5.0F));
            host.post(new LivingDeathEvent(boss, boss.m_269291_().m_269075_(leader)));
            String offer = TestHost.told(mate, fromMate);
            // The offer carries the roll id as the number after /groupe besoin; the same id must
            // also appear in the pass command, which the next assertion checks.
            Matcher roll = Pattern.compile("/groupe besoin (\\d+)").matcher(offer);
            assertTrue(roll.find(), offer);
            String id = roll.group(1);
            assertTrue(offer.contains("/groupe passer " + id));

            host.command(mate, "groupe besoin " + id);
            // A second answer from the same member, a pass after the need, is refused as already
            // given. No bone is handed out yet, because the leader has not answered.
            host.command(mate, "groupe passer " + id);
            assertTrue(TestHost.told(mate, fromMate).contains("chat.aylelrpgleveling.party.loot.roll.already"));
            assertEquals(0, mate.m_150109_().m_18947_(Items.f_42500_));

            // Once the leader passes, both members have answered and the roll resolves: the mate,
            // the sole needer, gets the one bone and the leader gets none. The leader is told of
            // the pass, the result and the win.
            host.command(leader, "groupe passer " + id);
            assertEquals(1, mate.m_150109_().m_18947_(Items.f_42500_));
            assertEquals(0, leader.m_150109_().m_18947_(Items.f_42500_));
            String told = TestHost.told(leader, fromLeader);
            assertTrue(told.contains("chat.aylelrpgleveling.party.loot.roll.chose_pass"), told);
            assertTrue(told.contains("chat.aylelrpgleveling.party.loot.roll.result"), told);
            assertTrue(told.contains("message.aylelrpgleveling.boss_loot.won"), told);
        } finally {
            // Restores and reloads the config and dissolves the party whatever the assertions did.
            Files.writeString(file, original);
            BossLootConfigLoader.createOrMergeDefaultConfig();
            host.command(leader, "groupe dissoudre");
        }
    }
}
