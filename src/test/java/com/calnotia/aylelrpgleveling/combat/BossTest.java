/*
 * Tests for bosses listed in the config, and the loot and respawns that follow. withBossListed
 * rewrites boss_loot_config.json and reloads it through BossLootConfigLoader. It then runs the
 * test body, and in a finally block writes back the original text and reloads again, so a listed
 * boss exists only while that body runs. landHits and slay apply blows one server tick at a time,
 * and the tests then check inventories, chat messages, tags on the entities and the pending list
 * in BossRespawnSavedData. That pending list belongs to the server rather than to one test, which
 * is why the dragon test checks it first.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.config.BossLootConfigLoader;
import com.calnotia.aylelrpgleveling.data.BossRespawnSavedData;
import com.calnotia.aylelrpgleveling.handler.BossStructureSpawnAndRespawnHandler;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Config bosses and their loot. This world has no structures: structure spawns and
 * adoption are not reached; the always-boss dragon, the blocked wither summon and the respawn
 * queue are, and a listed boss's respawn after a short configured delay.
 */
class BossTest {
    /**
     * The admin lists a boss in boss_loot_config.json (a sure drop of the wooden RPG sword) and the
     * server loads the file as its start does; the file is restored afterwards.
     */
    private static void withLootListed(String entityId, ThrowingRunnable body) throws Exception {
        // Passes respawn as false, so a boss listed this way drops loot but is given no respawn.
        withBossListed(entityId, false, body);
    }

    /**
     * The entry has a 100% loot chance, a 0% bonus chance and a loot list holding only the wooden
     * RPG sword, so the drop is certain and shows up as exactly one more sword. The file must
     * already hold a top-level "bosses" object, and add() replaces any entry already stored under
     * entityId.
     */
    private static void withBossListed(String entityId, boolean respawn, ThrowingRunnable body) throws Exception {
        Path file = TestHost.configFile("boss_loot_config.json");
        // The raw text is kept rather than the parsed tree, so the finally block writes back the
        // file exactly as it was, not a re-serialised copy.
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        JsonObject entry = new JsonObject();
        entry.addProperty("loot_chance_percent", 100);
        entry.addProperty("bonus_loot_chance_percent", 0);
        JsonArray loot = new JsonArray();
        loot.add(ForgeRegistries.ITEMS.getKey(ModItems.WOOD_SWORD_RPG.get()).toString());
        entry.add("loot", loot);
        entry.addProperty("respawn_enabled", respawn);
        // 0.05 minutes is 3 seconds, which is 60 ticks at 20 ticks a second. This value matters
        // only when respawn is true.
        entry.addProperty("respawn_delay_minutes", 0.05);
        root.getAsJsonObject("bosses").add(entityId, entry);
        Files.writeString(file, root.toString());
        // The reload runs after the write, so the running server picks up the new boss before the
        // body spawns anything.
        BossLootConfigLoader.createOrMergeDefaultConfig();
        try {
            body.run();
        } finally {
            // Restoring and reloading run even when the body throws or an assertion fails, so
            // later tests in the same server see the config unchanged.
            Files.writeString(file, original);
            BossLootConfigLoader.createOrMergeDefaultConfig();
        }
    }

    /**
     * A local functional interface is used because Runnable cannot throw checked exceptions, and
     * the bodies touch files and assertions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The player lands that many swings on the boss, one swing a tick as the game allows. */
    private static void landHits(Launcher host, LivingEntity boss, ServerPlayer by, int hits) {
        for (int i = 0; i < hits; i++) {
            host.tick();
            // Before each swing there is one host tick and a zeroed f_19802_. hitUntilLanded must
            // report a landed hit, so a refused swing fails the test here instead of showing up
            // later as a wrong loot count.
            boss.f_19802_ = 0;
            // The damage source is built from by, so each landed swing is credited to that player.
            assertTrue(Mobs.hitUntilLanded(boss, boss.m_9236_().m_269111_().m_269075_(by), 5.0F));
        }
    }

    /** The boss, nearly dead, is finished off by the player. */
    private static void slay(Launcher host, LivingEntity boss, ServerPlayer by) {
        // With the boss at 0.05, one blow of 5.0 should be enough. The loop still ticks and
        // retries up to 40 times while m_6084_ holds, and the final assertion fails the test if
        // the boss outlived them all.
        boss.m_21153_(0.05F);
        for (int i = 0; i < 40 && boss.m_6084_(); i++) {
            host.tick();
            boss.f_19802_ = 0;
            boss.m_6469_(boss.m_9236_().m_269111_().m_269075_(by), 5.0F);
        }
        assertFalse(boss.m_6084_());
    }

    /**
     * Tests compare this count before and after the kill, so items the player already held do not
     * affect the result.
     */
    private static int count(ServerPlayer p, Item item) {
        return p.m_150109_().m_18947_(item);
    }

    @Test
    void aListedBossGivesItsLootToTheTopDamager() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer top = host.login("BossTopHitter");
        ServerPlayer helper = host.login("BossHelper");
        Item sword = ModItems.WOOD_SWORD_RPG.get();
        withLootListed("minecraft:zombie", () -> {
            Zombie boss = Mobs.spawnZombie(host.server.m_129783_(), 220, 64, 220);
            int topHad = count(top, sword);
            int helperHad = count(helper, sword);
            int toHelper = helper.messages().size();
            // The helper lands 1 hit and the top hitter lands 3 more plus the killing blow from
            // slay, which makes BossTopHitter the player with the most hits.
            landHits(host, boss, helper, 1);
            landHits(host, boss, top, 3);
            slay(host, boss, top);
            assertEquals(topHad + 1, count(top, sword));
            assertEquals(helperHad, count(helper, sword));
            // The win message is rendered with the top hitter's name and empty extra arguments,
            // then cut at the name so only the text before it is kept. The check therefore needs
            // one of the helper's messages to start with that prefix and contain the name,
            // whatever the translation's wording.
            String won = Component.m_237110_("message.aylelrpgleveling.boss_loot.won", "BossTopHitter", "", "")
                    .getString().split("BossTopHitter")[0];
            assertTrue(TestHost.messagesSince(helper, toHelper).stream().anyMatch(m -> m.contains("BossTopHitter")
                    && m.startsWith(won)), TestHost.messagesSince(helper, toHelper).toString());
        });
    }

    @Test
    void aListedBossComesBackAtItsHomeAfterItsDelay() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer slayer = host.login("BossRespawnSlayer");
        ServerLevel level = host.server.m_129783_();
        withBossListed("minecraft:zombie", true, () -> {
            // Spawned far from the other tests' mobs at 5000,64,5000. The box below spans 10
            // blocks around that point on every axis, so it catches the zombie that returns there.
            Zombie boss = Mobs.spawnZombie(level, 5000, 64, 5000);
            // The slayer is placed two blocks from the boss so its blows can reach it.
            slayer.m_6034_(5002, 64, 5000);
            slay(host, boss, slayer);
            AABB home = new AABB(4990, 54, 4990, 5010, 74, 5010);
            // 0.05 minutes is 60 ticks; the queue is looked at every 200 server ticks.
            for (int t = 0; t < 400 && level.m_6443_(Zombie.class, home, Zombie::m_6084_).isEmpty(); t++) {
                host.tick();
            }
            java.util.List<Zombie> back = level.m_6443_(Zombie.class, home, Zombie::m_6084_);
            // Exactly one live zombie must return, not two spawns from the same queued respawn.
            assertEquals(1, back.size());
            // A different entity from the slain one carrying the aylelrpg_boss_home tag shows it
            // was spawned as the listed boss, not found lying around.
            assertTrue(back.get(0) != boss && back.get(0).getPersistentData().m_128441_("aylelrpg_boss_home"));
            // The respawned zombie is removed so it does not linger in the world shared with later
            // tests.
            back.forEach(Zombie::m_146870_);
        });
        host.logout(slayer);
    }

    @Test
    void theDragonIsABossWhoseDeathQueuesItsRespawnAndOneSummonedMeanwhileIsOrdinary() {
        Launcher host = TestHost.start();
        ServerPlayer slayer = host.login("DragonSlayer");
        ServerLevel level = host.server.m_129783_();
        // The dimension id as a string, which is the form of key isWaiting is asked about below.
        String dimension = level.m_46472_().m_135782_().toString();
        BossRespawnSavedData respawns = BossRespawnSavedData.get(host.server);
        // A queued dragon respawn outlives the test that queued it. While one is still waiting, a
        // freshly summoned dragon would not be a boss, so the test is skipped instead of failing.
        assumeFalse(respawns.isWaiting("minecraft:ender_dragon", dimension, level.m_46467_()),
                "a dragon respawn queued by an earlier test is still waiting");
        // A dragon as the End makes it, at its boss level and rank, is held by no fear, charm or frost.
        EnderDragon wild = EntityType.f_20565_.m_20615_(level);
        wild.m_6034_(300, 64, 340);
        level.m_7967_(wild);
        // Fear, charm and frost at maximum stacks must each be refused for this dragon.
        assertFalse(CalnotiaRPGAPI.applyFear(slayer, wild, 100));
        assertFalse(CalnotiaRPGAPI.applyCharm(slayer, wild, 100));
        assertFalse(CalnotiaRPGAPI.addFrostStacks(slayer, wild, FrostEffectManager.getMaxStacks()));
        // The first dragon is removed before the test dragon is added, so the slay and queue
        // checks see only one.
        wild.m_146870_();
        EnderDragon dragon = EntityType.f_20565_.m_20615_(level);
        dragon.m_6034_(300, 64, 300);
        // An imposed level of 1 is written into the persistent data before m_7967_ adds the dragon
        // to the level.
        dragon.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, 1);
        level.m_7967_(dragon);
        // The End's dragon is always a boss, with its home over the portal.
        assertTrue(BossStructureSpawnAndRespawnHandler.isBoss(dragon));
        // The home y is 128.0 even though the dragon was placed at y 64, so the home does not come
        // from the spawn position.
        assertEquals(128.0, dragon.getPersistentData().m_128469_("aylelrpg_boss_home").m_128459_("y"));

        slayer.m_6034_(302, 64, 300);
        slay(host, dragon, slayer);

        // Its respawn is queued at its home, an hour of game time away; a dragon summoned meanwhile is ordinary.
        long now = level.m_46467_();
        // 60 minutes × 60 seconds × 20 ticks = 72000 ticks after now, at the home height of 128.
        assertTrue(respawns.getPending().stream().anyMatch(r -> r.entityId().equals("minecraft:ender_dragon")
                && r.y() == 128.0 && r.dueGameTime() == now + 60 * 60 * 20), respawns.getPending().toString());
        EnderDragon early = EntityType.f_20565_.m_20615_(level);
        early.m_6034_(320, 64, 300);
        level.m_7967_(early);
        // Summoned while that respawn is pending, this dragon is not treated as a boss.
        assertFalse(BossStructureSpawnAndRespawnHandler.isBoss(early));
    }

    @Test
    void aPlayerBuiltWitherIsUndoneAndItsMaterialsGivenBack() {
        Launcher host = TestHost.start();
        ServerPlayer builder = host.login("WitherBuilder");
        ServerLevel level = host.server.m_129783_();
        builder.m_6034_(340, 64, 340);
        WitherBoss wither = Mobs.vanillaType("wither", WitherBoss::new, MobCategory.MONSTER, 300.0D)
                .m_20615_(level);
        wither.m_6034_(341, 64, 340);
        // The message count is noted first, so only messages caused by this summon are checked.
        int told = builder.messages().size();
        level.m_7967_(wither);
        // After one tick, m_6815_ must not return this wither, so it was never kept in the level.
        host.tick(); // the refund runs as a server task
        assertFalse(level.m_6815_(wither.m_19879_()) == wither, "the wither never joined");
        // Its 3 skulls (and 4 soul sand) drop where it stood.
        assertEquals(1, level.m_6443_(ItemEntity.class, new AABB(336, 60, 336, 346, 70, 346),
                e -> e.m_32055_().m_150930_(Items.f_42679_) && e.m_32055_().m_41613_() == 3).size());
        // The builder must receive the localised blocked-summon text.
        assertTrue(TestHost.messagesSince(builder, told).contains(
                Component.m_237115_("message.aylelrpgleveling.boss.wither_summon_blocked").getString()));
    }
}
