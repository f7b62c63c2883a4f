package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-hit handler for the {@code highest_damage_dealt} world-feat.
 *
 * <p>Runs at {@link EventPriority#LOWEST} on {@link LivingHurtEvent} and
 * submits the resolved RPG damage of a single hit to
 * {@link WorldFeatSavedData}, announcing it when the submit says so.
 *
 * <p>Guards (any failure returns silently):
 * <ul>
 *   <li>Client-side events
 *   <li>Cancelled events
 *   <li>Attacker is not a {@link ServerPlayer}, directly or as the owner
 *       of a projectile
 *   <li>The player hit itself
 *   <li>Victim is not an RPG-scaled mob
 *   <li>Victim is player-owned
 *   <li>Resolved RPG damage is not positive
 *   <li>Damage doesn't beat the player's personal best
 * </ul>
 *
 * <p>The hit itself is never cancelled.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HighestDamageDealtFeatOnPlayerHitHandler {

    /** Lang-key prefix for this feat's three chat variants. */
    private static final String KEY = "chat.aylelrpgleveling.feat.highest_damage_dealt.";

    /**
     * Runs last, so the damage it records reflects what earlier handlers changed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();

        if (victim.m_9236_().m_5776_()) {
            return;
        }

        if (event.isCanceled()) {
            return;
        }

        // Credits the player directly or through an owned projectile; other indirect damage counts
        // for no one.
        ServerPlayer player = resolveAttacker(event.getSource());
        if (player == null) {
            return;
        }

        // Hitting yourself doesn't count.
        if (player == victim) {
            return;
        }

        if (!MobLevelOnSpawnHandler.isRpgScaledMob(victim)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // Player-owned victims don't count.
        if (HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(victim, server)) {
            return;
        }

        double damage = RPGCombatHandler.getResolvedRpgDamage(event);
        // The negated form also rejects NaN.
        if (!(damage > 0.0)) {
            return;
        }

        WorldFeatSavedData registry = WorldFeatSavedData.get(server);

        // Cheap pre-check before reading the capability and submitting.
        if (!registry.wouldBeatPersonalBest("highest_damage_dealt",
                player.m_20148_(), damage)) {
            return;
        }

        // A missing capability or a null class id is stored as an empty string.
        String classId = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map((PlayerRPGData data) -> data.getActiveClassId() == null ? "" : data.getActiveClassId())
                .orElse("");

        // This is read at the moment of the hit, not at the victim's spawn.
        long spawnTick = server.m_129783_().m_46467_();
        WorldFeatSavedData.SubmitResult result = registry.submit(
                "highest_damage_dealt",
                player.m_20148_(),
                damage,
                MobLevelOnSpawnHandler.getEntityId(victim),
                classId,
                spawnTick
        );

        // The submit has already stored the result; this only decides whether it is announced.
        if (!result.isAnnounceable()) {
            return;
        }

        Component victimName = victim.m_6095_().m_20676_();
        // Locale.ROOT keeps a dot as the decimal separator on any server locale. Example: 1234.56
        // gives "1234.6".
        String damageText = String.format(Locale.ROOT, "%.1f", damage);
        Component body;
        // Only a new record names the previous holder, as the fourth argument.
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD) {
            body = Component.m_237110_(KEY + "new",
                    new Object[]{player.m_7755_(),
                    damageText,
                    victimName,
                    WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder())});
        } else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN) {
            body = Component.m_237110_(KEY + "own",
                    new Object[]{player.m_7755_(),
                    damageText,
                    victimName});
        } else {
            // Any other announceable outcome uses the first variant.
            body = Component.m_237110_(KEY + "first",
                    new Object[]{player.m_7755_(),
                    damageText,
                    victimName});
        }

        WorldFeatAnnouncer.announce(server,
                "highest_damage_dealt",
                "world_feats",
                body);
    }

    /**
     * The player who dealt the hit, directly or through a projectile it
     * owns; {@code null} otherwise.
     */
    private static ServerPlayer resolveAttacker(DamageSource source) {
        Entity attacker = source.m_7639_();
        // A player causing entity takes precedence over the projectile's owner.
        if (attacker instanceof ServerPlayer sp) {
            return sp;
        }
        if (source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer sp) {
            return sp;
        }
        return null;
    }

    private HighestDamageDealtFeatOnPlayerHitHandler() {}
}
