package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.WorldFeatConfigLoader;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks the longest dodge streak: each dodged attack from a valid RPG mob increases the count; taking damage from a
 * non-player-owned RPG mob, dying, logging out or server shutdown ends the streak.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LongestDodgeStreakFeatHandler
{
    /**
     * Translation key prefix; "new", "own" or "first" is appended to pick the announcement
     * message.
     */
    private static final String KEY = "chat.aylelrpgleveling.feat.longest_dodge_streak.";

    /**
     * Per-player run state. A count of 0 means no run is active, and classId is only refreshed
     * when a run starts.
     */
    private static final class DodgeStreak
    {
        /** Number of dodges in the current run. */
        int count;
        /** Class the player was on when the current run began. */
        String classId = "";
    }

    // Volatile streak state while a player is connected.
    private static final Map<UUID, DodgeStreak> STREAKS = new HashMap<>();

    /** Called when a player's evade succeeds against {@code attacker}; increments the streak when the attacker is a valid RPG mob. */
    public static void onPlayerDodged(LivingEntity target, LivingEntity attacker)
    {
        // Only server players dodging RPG-scaled mobs count, and a null attacker is rejected.
        if (!(target instanceof ServerPlayer player) || attacker == null || !MobLevelOnSpawnHandler.isRpgScaledMob(attacker))
        {
            return;
        }
        var server = player.m_20194_();
        // Dodging a player-owned mob never extends the run, just as a hit from one never ends it
        // in onPlayerHurt.
        if (server == null || HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(attacker, server))
        {
            return;
        }
        MobRPGData mobData = attacker.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null);
        // An uninitialized mob has no level yet, so the level-gap check below could not be
        // applied.
        if (mobData == null || !mobData.isInitialized())
        {
            return;
        }
        // Player level feeds the gap check. With player level 20 and a gap of 5, mobs below level
        // 15 are ignored.
        PlayerRPGData playerData = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (playerData == null)
        {
            return;
        }
        // Ignore mobs too far below the player's level to contribute.
        if (mobData.getLevel() < playerData.getLevel() - WorldFeatConfigLoader.getDodgeMaxLevelGap())
        {
            return;
        }
        DodgeStreak streak = STREAKS.computeIfAbsent(player.m_20148_(), id -> new DodgeStreak());
        // The class is captured only on the first dodge of a run, so a class switch mid-run does
        // not change where the record is filed. A null class id becomes "".
        if (streak.count == 0)
        {
            String classId = playerData.getActiveClassId();
            streak.classId = classId == null ? "" : classId;
        }
        streak.count++;
    }

    /** Ends the streak when the player takes damage from an RPG-scaled mob that is not player-owned. Fires at {@link EventPriority#LOWEST}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHurt(LivingHurtEvent event)
    {
        // LOWEST priority plus the canceled check means only hits that survive other handlers end
        // the run. Zero or negative damage never breaks it.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0f)
        {
            return;
        }
        DodgeStreak streak = STREAKS.get(player.m_20148_());
        // No active run means there is nothing to end. This path never adds map entries.
        if (streak == null || streak.count == 0)
        {
            return;
        }
        // Damage with no living source leaves the run intact.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker))
        {
            return;
        }
        // Only RPG-scaled mobs break the streak; other damage is ignored.
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(attacker))
        {
            return;
        }
        var server = player.m_20194_();
        // Hits from player-owned mobs are ignored, matching onPlayerDodged.
        if (server == null || HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(attacker, server))
        {
            return;
        }
        // endStreak zeroes the count but keeps the map entry, so the next dodge starts a fresh
        // run.
        endStreak(server, player.m_20148_(), streak);
    }

    /** Ends the streak when the player dies. Fires at {@link EventPriority#LOWEST}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled())
        {
            return;
        }
        // Death ends the run even when the fatal damage never ended it through onPlayerHurt.
        DodgeStreak streak = STREAKS.get(player.m_20148_());
        if (streak == null || streak.count == 0 || player.m_20194_() == null)
        {
            return;
        }
        endStreak(player.m_20194_(), player.m_20148_(), streak);
    }

    /** Ends any in-progress run when the player logs out so a reconnect does not resume the streak. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }
        // remove rather than get, so the entry is dropped and a reconnect starts from zero.
        DodgeStreak streak = STREAKS.remove(player.m_20148_());
        if (streak != null && streak.count > 0 && player.m_20194_() != null)
        {
            endStreak(player.m_20194_(), player.m_20148_(), streak);
        }
    }

    /** Ends every in-progress run on an orderly shutdown and clears the run state. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event)
    {
        MinecraftServer server = event.getServer();
        // endStreak only changes the entry's fields, never the map, so the iteration is not
        // disturbed.
        for (Map.Entry<UUID, DodgeStreak> entry : STREAKS.entrySet())
        {
            DodgeStreak streak = entry.getValue();
            if (streak.count > 0)
            {
                endStreak(server, entry.getKey(), streak);
            }
        }
        // Cleared only after the loop, so no entry is removed while iterating.
        STREAKS.clear();
    }

    /** Resets {@code streak} and, when it beats the player's personal best, records it and announces the result. */
    private static void endStreak(MinecraftServer server, UUID playerUuid, DodgeStreak streak)
    {
        // The count is zeroed before any early return, so the run resets even when it is not
        // submitted.
        int count = streak.count;
        streak.count = 0;
        if (count <= 0)
        {
            return;
        }
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        // Only a run that beats the player's personal best is submitted.
        if (!registry.wouldBeatPersonalBest("longest_dodge_streak", playerUuid, count))
        {
            return;
        }
        // The run is recorded under the class captured when it began.
        WorldFeatSavedData.SubmitResult result = registry.submit("longest_dodge_streak", playerUuid, count, "", streak.classId, server.m_129783_().m_46467_());
        if (!result.isAnnounceable())
        {
            return;
        }
        Component name = Component.m_237113_(WorldFeatAnnouncer.resolvePlayerName(server, playerUuid));
        Component body;
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD)
        {
            // Only NEW_RECORD names the previous holder. Any other announceable outcome besides
            // OWN_RECORD_BEATEN uses the "first" message.
            body = Component.m_237110_(KEY + "new", name, count, WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder()));
        }
        else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN)
        {
            body = Component.m_237110_(KEY + "own", name, count);
        }
        else
        {
            body = Component.m_237110_(KEY + "first", name, count);
        }
        WorldFeatAnnouncer.announce(server, "longest_dodge_streak", "world_feats", body);
    }

    private LongestDodgeStreakFeatHandler() {}
}
