/*
 * Drives two server flows through the test host. In the first, a player kills a mob spawned with
 * an imposed high level, and that level must be stored as the player's world feat and broadcast in
 * a chat message naming both. In the second, a player lands a hit, then asks for the damage meter
 * over the network channel as a client, and the cached rows must show that hit's damage. Each test
 * starts its own host and checks results only after the events or ticks it triggers.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.OtherMod;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestDamageMeter;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** World feats and the DPS meter; the target lock is ClientUiTest's Tab test. */
class FeatsAndMeterTest {

    @Test
    void slayingTheHighestLevelMobYetSetsTheWorldRecordAndTellsEveryone() {
        Launcher host = TestHost.start();
        ServerPlayer hunter = host.login("FeatHunter");
        Cards.equip(hunter, ModItems.GUERRIER_CARD.get(), 1);
        ServerLevel level = host.server.m_129783_();
        Zombie giant = Mobs.zombieType().m_20615_(level);
        giant.m_6034_(160, 64, 160);
        giant.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, 200);
        giant.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_RANK_TAG, 0);
        level.m_7967_(giant);
        // The level is read back from the mob's capability after spawning rather than assumed to
        // be 200, so the assertions follow whatever the spawn handler made of the imposed tag.
        int giantLevel = giant.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null).getLevel();
        // Only messages arriving after this count are checked, so earlier chat cannot satisfy the
        // broadcast assertion.
        int toDev = host.player.messages().size();

        // The hunter's blow kills it: the game posts its death.
        host.post(new LivingDeathEvent(giant, level.m_269111_().m_269075_(hunter)));

        // The feat store returns the level as a double looked up by the hunter's UUID, hence the
        // tolerance.
        assertEquals(giantLevel, WorldFeatSavedData.get(host.server).getValue("highest_mob_level_slain", hunter.m_20148_()), 1.0E-9);
        List<String> told = TestHost.messagesSince(host.player, toDev);
        assertTrue(told.stream().anyMatch(m -> m.contains("FeatHunter") && m.contains(String.valueOf(giantLevel))), told.toString());
    }

    @Test
    void theMeterRanksThePlayersDamageInTheCombatWindow() {
        Launcher host = TestHost.start();
        ServerPlayer fighter = host.login("MeterFighter");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 180, 64, 180);
        float before = zombie.m_21223_();
        assertTrue(Mobs.hitUntilLanded(zombie, level.m_269111_().m_269075_(fighter), 5.0F));
        // Damage dealt is the health drop across the landed hit; dodged swings change nothing, so
        // only the landing one counts.
        float dealt = before - zombie.m_21223_();

        OtherMod.asClient(host, fighter, () -> {
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestDamageMeter((byte) 1));
            // The tick inside the client block lets the server handle the request and send the
            // rows back into the client cache.
            host.tick();
        });
        assertEquals(1, DamageMeterClientCache.getPeriod());
        PlayerDamageMeterTracker.Row row = DamageMeterClientCache.getRows().stream()
                .filter(r -> r.playerId().equals(fighter.m_20148_())).findFirst().orElse(null);
        assertNotNull(row);
        assertEquals(dealt, row.total(), 1.0E-3);
        assertEquals(dealt, row.kinds()[PlayerDamageMeterTracker.KIND_ATTACK], 1.0E-3);
    }
}
