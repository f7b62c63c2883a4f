/*
 * Each qualifying death credits the killing necromancer with one soul in the player's RPG
 * capability data. When the souls since the last tier reach the skill-level threshold, tiers are
 * awarded, attribute modifiers are reapplied, data is force-synced, and one SoulWave is queued.
 * onServerTick advances queued waves, running one damage pulse per configured multiplier around
 * the player's current position. Each hurt call is wrapped in RPGCombatHandler's beginSoulWave and
 * endSoulWave. RECENT_DEATHS keeps a victim from being counted twice, and LAST_SYNC_TICK throttles
 * unforced client syncs.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.necromancer.NecromancerSoulHarvestSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Necromancer Soul Harvest: tracks kill-like deaths and triggers a staged group explosion around
 * the necromancer each time a "tier" of souls accumulates, granting stat bonuses.
 */
@Mod.EventBusSubscriber
public class NecromancerSoulHarvestHandler {

    /**
     * This is compared with the player's active class id, and only that class collects souls.
     */
    private static final String NECROMANCER_CLASS_ID = "necromancer";

    private static final int WAVE_INTERVAL_TICKS = 20;
    private static final int SYNC_INTERVAL_TICKS = 20;
    private static final int MEMORY_CAP = 256;

    /** Deaths already processed; the oldest entry is evicted once the cap is exceeded. */
    private static final Map<UUID, Boolean> RECENT_DEATHS = new LinkedHashMap<>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
            return size() > MEMORY_CAP;
        }
    };
    /**
     * Maps a player UUID to the game time of that player's last sync. The same 256-entry eviction
     * applies.
     */
    private static final Map<UUID, Long> LAST_SYNC_TICK = new LinkedHashMap<>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Long> eldest) {
            return size() > MEMORY_CAP;
        }
    };

    /**
     * Each entry is one queued sequence of pulses for one player, advanced only by onServerTick.
     */
    private static final List<SoulWave> PENDING_WAVES = new ArrayList<>();

    // -------------------- Death hook --------------------

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // The victim must be a player or a mob whose RPG data is initialized.
        if (!hasRPGLevel(victim)) return;

        ServerPlayer player = resolveKiller(event.getSource());
        if (player == null) return;
        // A player dying by their own hand earns no soul.
        if (player == victim) return;

        // put returns the previous value, so a repeated death event for the same UUID stops here.
        // The UUID is recorded before the class check, so a kill by a non-necromancer also uses up
        // that victim.
        if (RECENT_DEATHS.put(victim.m_20148_(), Boolean.TRUE) != null) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            if (!NECROMANCER_CLASS_ID.equals(data.getActiveClassId())) return;

            ItemStack card = data.getEquippedCardStack();
            // With no card equipped, the skill is evaluated at tier 1.
            int tier = card.m_41619_() ? 1 : ClassCardItem.getCardLevel(card);
            int skillLevel = NecromancerSoulHarvestSkill.INSTANCE.getSkillLevel(tier);
            int threshold = NecromancerConfigLoader.getSoulHarvestThreshold(skillLevel);
            // The threshold is stored on each kill, so it follows the tier of whichever card is
            // equipped now.
            data.setSoulHarvestThreshold(threshold);
            data.setTotalSoulsCollected(data.getTotalSoulsCollected() + 1L);

            long since = data.getSoulsSinceLastTier() + 1L;
            int earned = 0;
            // Example: threshold 10 with 9 stored gives since = 10, so one tier is earned and 0
            // carries over. If the threshold falls to 3 while 9 are stored, since = 10 yields 3
            // tiers with 1 left.
            while (since >= threshold) {
                since -= threshold;
                earned++;
            }
            data.setSoulsSinceLastTier(since);

            if (earned <= 0) {
                // No tier was earned, so the sync is throttled to one per SYNC_INTERVAL_TICKS.
                syncSouls(player, /* force= */ false);
                return;
            }

            data.setSoulHarvestTiersEarned(data.getSoulHarvestTiersEarned() + earned);
            PlayerStatPointSpender.applyAttributeModifiers(player, data);
            // The sync is forced so the new tier count and modifiers reach the client at once.
            syncSouls(player, /* force= */ true);
            announceTier(player, earned);
            // One wave sequence is queued per kill that earns tiers, however many tiers that kill
            // earned.
            scheduleExplosion(player);
        });
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        RECENT_DEATHS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Sync ticks are another world's game time: kept, they would hold back the next world's syncs.
        LAST_SYNC_TICK.clear();
    }

    // -------------------- Wave scheduling + ticking --------------------

    private static void scheduleExplosion(ServerPlayer player) {
        // Each pulse in the sequence uses the next multiplier, and the radius is fixed for the
        // whole sequence.
        PENDING_WAVES.add(new SoulWave(
            player.m_20148_(),
            NecromancerConfigLoader.getSoulHarvestWaveMultipliers(),
            NecromancerConfigLoader.getSoulHarvestWaveRadius()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (PENDING_WAVES.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server, every queued wave is dropped.
        if (server == null) {
            PENDING_WAVES.clear();
            return;
        }

        // The list is walked backwards so remove(i) does not skip the next entry.
        for (int i = PENDING_WAVES.size() - 1; i >= 0; i--) {
            SoulWave wave = PENDING_WAVES.get(i);
            // Counting down once per server tick, a reset to 20 makes the next pulse run on the
            // 21st tick after the previous one.
            if (wave.ticksUntilNext > 0) {
                wave.ticksUntilNext--;
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(wave.playerId);
            // If the player is no longer found by UUID, the rest of that sequence is dropped.
            if (player == null) {
                PENDING_WAVES.remove(i);
                continue;
            }
            runWave(player, wave.multipliers[wave.wavesDone], wave.radius);
            wave.wavesDone++;
            if (wave.wavesDone >= wave.multipliers.length) {
                PENDING_WAVES.remove(i);
            } else {
                wave.ticksUntilNext = WAVE_INTERVAL_TICKS;
            }
        }
    }

    private static void runWave(ServerPlayer player, double multiplier, double radius) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double cx = player.m_20185_();
        double cy = player.m_20186_();
        double cz = player.m_20189_();

        spawnWaveParticles(level, cx, cy, cz);
        level.m_6263_(null, cx, cy, cz,
            SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6f, 1.8f);

        // The box extends radius blocks horizontally, 1 block below the player's y and 3 above.
        AABB area = new AABB(cx - radius, cy - 1.0, cz - radius, cx + radius, cy + 3.0, cz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e ->
            e != player && e.m_6084_() && hasRPGLevel(e));
        if (targets.isEmpty()) return;

        // The player is passed as both arguments of the damage source.
        DamageSource source = level.m_269111_().m_269104_(player, player);

        for (LivingEntity target : targets) {
            // Reset i-frames so every wave hits, and let RPGCombatHandler apply the wave multiplier.
            target.f_19802_ = 0;
            RPGCombatHandler.beginSoulWave(multiplier);
            try {
                // The base amount is 1.0, and the final damage is left to RPGCombatHandler while
                // the multiplier is set. The finally ensures endSoulWave runs even if hurting
                // throws, so the multiplier cannot carry over into later hits.
                target.m_6469_(source, 1.0f);
            } finally {
                RPGCombatHandler.endSoulWave();
            }
        }
    }

    /**
     * Draws three layers: a 16-point ring of radius 2.5, a 40-point spiral whose radius grows from
     * 1.0 and height from 0 toward 2.5, and 12 points of a second particle type at radius 1 and
     * 0.5 up.
     */
    private static void spawnWaveParticles(ServerLevel level, double cx, double cy, double cz) {
        int ringPoints = 16;
        for (int i = 0; i < ringPoints; i++) {
            double angle = (2 * Math.PI / ringPoints) * i;
            double dx = Math.cos(angle) * 2.5;
            double dz = Math.sin(angle) * 2.5;
            level.m_8767_(ParticleTypes.f_123745_,
                cx + dx, cy + 0.1, cz + dz,
                6, 0.15, 0.05, 0.15, 0.01);
        }

        int spiralPoints = 40;
        for (int i = 0; i < spiralPoints; i++) {
            double t = (double) i / spiralPoints;
            double angle = (2 * Math.PI / spiralPoints) * i;
            double yawRadius = 1.0 + t * 1.5;
            double x = Math.cos(angle) * yawRadius;
            double z = Math.sin(angle) * yawRadius;
            double y = t * 2.5;
            level.m_8767_(ParticleTypes.f_123745_,
                cx + x, cy + y, cz + z,
                1, 0.05, 0.05, 0.05, 0.01);
        }

        int souls = 12;
        for (int i = 0; i < souls; i++) {
            double angle = (2 * Math.PI / souls) * i;
            level.m_8767_(ParticleTypes.f_123798_,
                cx + Math.cos(angle), cy + 0.5, cz + Math.sin(angle),
                2, 0.1, 0.2, 0.1, 0.05);
        }
    }

    private static void announceTier(ServerPlayer player, int earned) {
        player.m_213846_(Component.m_237115_(
            "aylelrpgleveling.necromancer.soul_harvest.tier_reached"));
        for (Map.Entry<MajorStatType, Integer> entry :
            NecromancerConfigLoader.getSoulHarvestRewards().entrySet()) {
            // The per-tier reward is multiplied by tiers earned, so 2 per tier over 3 tiers
            // reports 6. Stats with a zero reward are skipped.
            int delta = entry.getValue() * earned;
            if (delta == 0) continue;
            player.m_213846_(Component.m_237110_(
                "aylelrpgleveling.necromancer.soul_harvest.tier_reward",
                delta,
                Component.m_237115_(entry.getKey().getTranslationKey())));
        }
    }

    // -------------------- Helpers --------------------

    public static boolean hasRPGLevel(LivingEntity entity) {
        // Players always count as levelled. Mobs count only when their capability exists and
        // reports initialized.
        if (entity instanceof Player) return true;
        return entity.getCapability(MobRPGDataProvider.MOB_RPG_DATA).map(data -> {
            return data.isInitialized();
        }).orElse(false);
    }

    /**
     * Tries, in order: the entity from m_7639_ when it is a player, the owner of the m_7640_
     * entity when that is a projectile, and the owner of the m_7639_ entity when that is ownable.
     * Otherwise it returns null.
     */
    private static ServerPlayer resolveKiller(DamageSource source) {
        Entity direct = source.m_7639_();
        if (direct instanceof ServerPlayer sp) return sp;
        if (source.m_7640_() instanceof Projectile projectile
            && projectile.m_19749_() instanceof ServerPlayer sp2) return sp2;
        if (direct instanceof OwnableEntity ownable
            && ownable.m_269323_() instanceof ServerPlayer sp3) return sp3;
        return null;
    }

    private static void syncSouls(ServerPlayer player, boolean force) {
        UUID id = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        if (!force) {
            Long last = LAST_SYNC_TICK.get(id);
            // Example: last sync at 100 means 115 is skipped while 120 syncs. A forced sync skips
            // this check but still records its time.
            if (last != null && now - last < SYNC_INTERVAL_TICKS) return;
        }
        LAST_SYNC_TICK.put(id, now);
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
    }

    private NecromancerSoulHarvestHandler() {}

    /**
     * Holds mutable progress for one sequence. wavesDone indexes multipliers, and the sequence
     * ends when it reaches the array length.
     */
    private static final class SoulWave {
        final UUID playerId;
        final double[] multipliers;
        final double radius;
        int wavesDone = 0;
        int ticksUntilNext = 0; // first wave fires immediately

        SoulWave(UUID playerId, double[] multipliers, double radius) {
            this.playerId = playerId;
            this.multipliers = multipliers;
            this.radius = radius;
        }
    }
}
