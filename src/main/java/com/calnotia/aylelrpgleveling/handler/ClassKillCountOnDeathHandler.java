/*
 * Counts kills toward the killer's active class in ClassKillRankingData, under separate metrics
 * for players and creatures. Credit goes to the player recorded on the victim or, failing that, to
 * a companion's owner. No kill is counted for self-kills, killers with no active class, or
 * creatures owned by a player. Each victim object counts at most once, and repeat kills of the
 * same player by the same killer are held back by a configured delay that stays in memory until
 * the server stops.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClassKillCountOnDeathHandler {

    /**
     * Weak keys let victims fall out once unreferenced; markOnce compares by identity.
     */
    private static final Set<LivingEntity> ALREADY_COUNTED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Killer UUID, then victim UUID, maps to the clock value of the last counted player kill.
     */
    private static final Map<UUID, Map<UUID, Long>> LAST_COUNTED_PLAYER_KILL = new HashMap<>();

    /**
     * A killer's map is swept only once it holds 32 victims, so small maps skip the sweep.
     */
    private static final int PRUNE_THRESHOLD = 32;
    
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        ServerPlayer killer = findCreditedPlayer(victim);

        if (killer == null || killer == victim) return;

        MinecraftServer server = killer.m_20194_();
        if (server == null) return;

        String classId = CalnotiaRPGAPI.getActiveClassId(killer);
        if (classId == null || classId.isEmpty()) return;

        boolean playerVictim = victim instanceof Player;
        if (!playerVictim
                && HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(victim, server)) {
            return;
        }

        // Marking comes before the delay check, so a victim whose kill the delay refuses is still
        // marked and a second death event for that object is ignored.
        if (!markOnce(ALREADY_COUNTED, victim)) return;

        long now = server.m_129783_().m_46467_();
        if (playerVictim && !passesSameVictimDelay(killer.m_20148_(), victim.m_20148_(), now)) {
            return;
        }

        ClassKillRankingData.get(server).recordKill(killer.m_20148_(), classId,
                playerVictim ? ClassKillRankingData.Metric.PLAYERS
                        : ClassKillRankingData.Metric.CREATURES,
                now);
    }

    /**
     * Adds the victim unless this very object is already in the set. A player respawned with the
     * same entity id equals the old object, which is replaced, so its next death counts again.
     */
    static boolean markOnce(Set<LivingEntity> seen, LivingEntity victim) {
        for (LivingEntity counted : seen) {
            if (counted == victim) return false;
        }
        seen.remove(victim);
        seen.add(victim);
        return true;
    }

    private static ServerPlayer findCreditedPlayer(LivingEntity victim) {
        LivingEntity credit = victim.m_21232_();
        if (credit instanceof ServerPlayer player) return player;
        return MobKillGrantsPlayerXPHandler.findCompanionOwner(credit);
    }

    /**
     * Example with a 10-second setting: delayTicks = 200. After a kill at 1000, one at 1150 is
     * refused and one at 1200 counts. A stored time later than now does not block, and the sweep
     * drops such entries along with expired ones.
     */
    private static boolean passesSameVictimDelay(UUID killer, UUID victim, long now) {
        long delayTicks = LevelingConfigLoader.getClassKillSameVictimCooldownSeconds() * 20L;
        if (delayTicks <= 0) return true;

        Map<UUID, Long> byVictim =
                LAST_COUNTED_PLAYER_KILL.computeIfAbsent(killer, k -> new HashMap<>());
        Long last = byVictim.get(victim);
        if (last != null && now >= last && now - last < delayTicks) return false;

        if (byVictim.size() >= PRUNE_THRESHOLD) {
            byVictim.values().removeIf(t -> now < t || now - t >= delayTicks);
        }
        byVictim.put(victim, now);
        return true;
    }
    
    /**
     * Clears the delay map so it does not carry into a later server run in the same JVM;
     * ALREADY_COUNTED relies on its weak keys instead.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_COUNTED_PLAYER_KILL.clear();
    }
}
