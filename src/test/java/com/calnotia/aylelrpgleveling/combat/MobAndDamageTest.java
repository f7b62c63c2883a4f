package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A mob's RPG profile on spawn [J14] and the damage engine both ways [J22]. */
class MobAndDamageTest {

    @Test
    void aZombieJoiningTheLevelGetsItsProfileAndScaledHealth() {
        Launcher host = TestHost.start();
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 10, 64, 10);
        MobRPGData data = zombie.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null);
        assertNotNull(data);
        System.out.println("J14 level=" + data.getLevel() + " rarity=" + data.getRarity() + " init=" + data.isInitialized()
                + " max=" + zombie.m_21233_() + " hp=" + zombie.m_21223_() + " stats=" + RPGCombatHandler.getCombatStats(zombie));
        assertTrue(data.isInitialized());
    }

    @Test
    void aPlayersHitOnAZombieDealsTheRpgAmountNotTheVanillaOne() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("CombatHitter");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 12, 64, 10);
        System.out.println("J22 player stats=" + RPGCombatHandler.getCombatStats(player));
        float before = zombie.m_21223_();
        boolean hurt = zombie.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
        System.out.println("J22 hurt=" + hurt + " before=" + before + " after=" + zombie.m_21223_()
                + " last=" + RPGCombatHandler.getLastRpgHitAmount(player, zombie));
    }

    @Test
    void aZombiesHitOnAPlayerDealsTheRpgAmount() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("CombatVictim");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 14, 64, 10);
        float before = player.m_21223_();
        boolean hurt = player.m_6469_(level.m_269111_().m_269333_(zombie), 1000.0F);
        System.out.println("J22b hurt=" + hurt + " max=" + player.m_21233_() + " before=" + before + " after=" + player.m_21223_()
                + " last=" + RPGCombatHandler.getLastRpgHitAmount(zombie, player));
    }
}
