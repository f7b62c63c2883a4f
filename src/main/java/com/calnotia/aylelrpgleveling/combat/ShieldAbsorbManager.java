package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMuseSkill;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncEntityShield;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Manages "shields" - separate damage pools that can be placed on any living entity. Every shield is an
 * independent instance with its own amount and expiry, keyed by source id and caster, so shields from different
 * sources stack and expire independently.
 *
 * <p>Vanilla absorption is left to vanilla. Shields absorb damage at {@link LivingDamageEvent}. The vanilla
 * absorption the hit consumed is measured against a snapshot taken at {@link LivingHurtEvent} and accounted
 * together with the shields in order of expiry: whatever part of it the shields end up covering is refunded to
 * the vanilla absorption pool.
 *
 * <p>Shields that carry a bard burst queue it when they break or expire; queued bursts are released at the end
 * of the next server tick, outside the damage event. Death clears all shields of the entity.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class ShieldAbsorbManager {

    /**
     * One independent shield instance. {@code amount} is mutated as it absorbs damage; {@code key} identifies
     * the source for stacking decisions (see {@link #addToShield}). Only shields placed by a player with a burst
     * fraction carry burst data.
     */
    private static final class Shield {
        String key;
        float amount;
        long expiresAt;
        // null bard id = no burst. On break or expiry, the burst deals burstFraction * initialAmount.
        UUID burstBardId;
        float initialAmount;   // placed amount, grown by the added part when stacked (see place())
        float burstFraction;
        int burstSlowTicks;
        int burstSlowAmplifier;
    }

    /** A broken shield's burst, released on {@link TickEvent.ServerTickEvent} (damage must happen outside the damage event). */
    private record PendingBurst(ServerLevel level, double x, double y, double z, UUID bardId, int bearerId,
                                double damage, int slowTicks, int slowAmplifier) {
    }

    /**
     * Only queueBurst adds to this list and only releasePendingBursts empties it.
     */
    private static final ArrayList<PendingBurst> PENDING_BURSTS = new ArrayList<>();

    /**
     * Amounts at or below this count as spent, so float leftovers from subtraction (e.g. 0.0004)
     * do not keep a shield alive. Such a shield is removed and bursts.
     */
    private static final float EMPTY = 0.001f;

    /** Per-entity state: active shields (ordered soonest-to-expire first) + remembered absorption at hurt. */
    private static final class EntityShields {
        final ArrayList<Shield> shields = new ArrayList<>(2);
        /** Vanilla absorption the bearer had when {@link LivingHurtEvent} fired for this hit. */
        float hurtAbsorption;
        /**
         * Long.MIN_VALUE marks "no snapshot"; it never equals a real tick.
         */
        long hurtTick = Long.MIN_VALUE;
    }

    /**
     * Weak keys keep this map from holding an entity that leaves without a death or leave event.
     */
    private static final Map<LivingEntity, EntityShields> ACTIVE = new WeakHashMap<>();

    /**
     * Earliest tick at which any tracked shield can expire (may be stale and too early - an early wake just
     * prunes nothing). The server tick only does real work when the clock reaches this, so tracked entities
     * cost one long-compare per tick instead of a full map scan.
     */
    private static long nextExpiryTick = Long.MAX_VALUE;

    private ShieldAbsorbManager() {
    }

    /**
     * Applies a shield that stacks WITH existing shields from other sources. Re-applying the SAME source from the
     * same caster REPLACES that source's shield instead, with a refreshed duration.
     */
    public static float applyShield(LivingEntity target, Entity sourceEntity, String shieldId,
                                    double amount, int durationTicks) {
        return place(target, sourceEntity, shieldId, amount, durationTicks, false, 0, 0);
    }

    /**
     * Like {@link #applyShield}, but the shield's burst also carries a slow with the given duration and amplifier.
     */
    public static float applyShieldWithBurstSlow(LivingEntity target, Entity sourceEntity, String shieldId,
                                                 double amount, int durationTicks, int slowTicks, int slowAmplifier) {
        return place(target, sourceEntity, shieldId, amount, durationTicks, false, slowTicks, slowAmplifier);
    }

    /**
     * Adds onto THIS source's existing shield and refreshes its duration (a source has one shield per caster).
     * Falls back to a plain placement when none is up.
     */
    public static float addToShield(LivingEntity target, Entity sourceEntity, String shieldId,
                                    double amount, int durationTicks) {
        return place(target, sourceEntity, shieldId, amount, durationTicks, true, 0, 0);
    }

    /** @return the placed shield amount after capping, or 0 when nothing was placed. */
    private static float place(LivingEntity target, Entity sourceEntity, String shieldId,
                               double amount, int durationTicks, boolean buildUp, int slowTicks, int slowAmplifier) {
        // Placement only goes ahead for a living target on a level that passes this check;
        // anything else returns 0 and leaves all state untouched.
        if (target == null || target.m_9236_().m_5776_() || !target.m_6084_()) return 0f;
        if (shieldId == null || shieldId.isEmpty() || amount <= 0 || durationTicks <= 0) return 0f;
        MinecraftServer server = target.m_20194_();
        if (server == null) return 0f;
        long now = server.m_129921_();

        // State is created before the cap check. If nothing ends up placed and the list is empty,
        // it is removed again below.
        EntityShields state = ACTIVE.computeIfAbsent(target, k -> new EntityShields());
        pruneExpired(target, state, now);
        // With a source, the caster's UUID is part of the key, so the same shieldId from two
        // casters gives two separate shields. Without a source, every sourceless placement of that
        // id shares one key.
        String key = sourceEntity != null ? shieldId + "|" + sourceEntity.m_20148_() : shieldId;

        float kept = 0f;
        float keptInitial = 0f;
        if (buildUp) {
            // removeIf below keeps at most one shield per key, so this finds at most one match.
            for (Shield shield : state.shields) {
                if (shield.key.equals(key)) {
                    kept = shield.amount;
                    keptInitial = shield.initialAmount;
                }
            }
        }
        // Replace (not stack behind) this source's previous instance: a re-cast restarts the duration, and the
        // old instance must not keep expiring separately.
        state.shields.removeIf(s -> s.key.equals(key));

        float result = (float) amount + kept;
        // Total cap relative to max health, counting the bearer's other shields.
        double maxPercent = StatsConfigLoader.getAbsorbShieldMaxTotalPercentOfMaxHealth();
        // A maxPercent of 0 or less disables the cap.
        if (maxPercent > 0) {
            // The sum runs after this key's old instance was removed, so a re-cast is not capped
            // against itself. Example: max health 20 and maxPercent 50 give a cap of 10. With 4 in
            // other shields, a cast of 8 is cut to 6.
            float otherShields = sum(state, now);
            float cap = (float) (target.m_21233_() * maxPercent / 100.0) - otherShields;
            result = Math.min(result, Math.max(0f, cap));
        }
        // When other shields already fill the cap, result is at most EMPTY. Nothing is placed, 0
        // is returned, and the replaced instance stays gone.
        if (result > EMPTY) {
            Shield shield = new Shield();
            shield.key = key;
            shield.amount = result;
            shield.expiresAt = now + durationTicks;
            // Only shields from a player with a burst fraction carry the burst.
            if (sourceEntity instanceof Player bard) {
                double bardBurstFraction = BardMuseSkill.getBurstFraction(bard);
                if (bardBurstFraction > 0) {
                    shield.burstBardId = bard.m_20148_();
                    // When stacking, only the newly added amount grows the burst base.
                    shield.initialAmount = buildUp && keptInitial > 0 ? keptInitial + (result - kept) : result;
                    shield.burstFraction = (float) bardBurstFraction;
                    // Negative slow values are clamped to 0.
                    shield.burstSlowTicks = Math.max(0, slowTicks);
                    shield.burstSlowAmplifier = Math.max(0, slowAmplifier);
                }
            }
            insertByExpiry(state, shield);
            // nextExpiryTick is only lowered here; only expireShields can raise it.
            if (shield.expiresAt < nextExpiryTick) nextExpiryTick = shield.expiresAt;
        } else {
            result = 0f;
        }
        if (state.shields.isEmpty()) {
            // The replaced shield may have been the only one, with nothing placed in its stead.
            ACTIVE.remove(target);
        }
        // A sync is sent even when nothing was placed, pushing the current total.
        sync(target);
        return result;
    }

    /** Own shields of all active instances plus the entity's vanilla absorption. */
    public static float getShieldAmount(LivingEntity entity) {
        if (entity == null) return 0f;
        return getOwnShieldAmount(entity) + entity.m_6103_();
    }
    /** Remaining amount of the shield placed by the given source and caster. */
    public static float getSourceShieldAmount(LivingEntity target, Entity sourceEntity, String shieldId) {
        if (target == null || shieldId == null) return 0f;
        EntityShields state = ACTIVE.get(target);
        if (state == null) return 0f;
        MinecraftServer server = target.m_20194_();
        if (server == null) return 0f;
        long tick = server.m_129921_();
        // Same key formula place() uses to identify shields.
        String key = sourceEntity != null ? shieldId+ "|" + sourceEntity.m_20148_() : shieldId;
        for (int i = 0, n = state.shields.size(); i < n; i++) {
            Shield shield = state.shields.get(i);
            // Entries past their expiry but not yet pruned are skipped.
            if (shield.expiresAt > tick && shield.key.equals(key)) return shield.amount;
        }
        return 0f;
    }
    /** The registry-only shield amount, used by the sync paths. */
    public static float getOwnShieldAmount(LivingEntity entity) {
        if (entity == null) return 0f;
        EntityShields state = ACTIVE.get(entity);
        if (state == null) return 0f;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return 0f;
        return sum(state, server.m_129921_());
    }

    /**
     * Snapshots the bearer's vanilla absorption before vanilla consumes it for this hit, so the damage handler
     * can tell how much of it the hit took.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurtRememberAbsorption(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        EntityShields state = ACTIVE.get(entity);
        if (state == null) return;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        state.hurtAbsorption = entity.m_6103_();
        state.hurtTick = server.m_129921_();
    }

    /**
     * Absorbs incoming damage using any active shields. The vanilla absorption this hit consumed is added back to
     * the damage and spent in order of expiry together with the shields; the part the shields covered is refunded.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamageAbsorbShields(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        EntityShields state = ACTIVE.get(entity);
        if (state == null) return;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        long now = server.m_129921_();
        boolean stateChanged = pruneExpired(entity, state, now);
        // Only a snapshot from this same tick belongs to this hit.
        float absorbTaken = 0f;
        // Example: the snapshot held 6 absorption, 2 is left, so 4 was taken. An event amount of 3
        // becomes 7 to spread over absorption and shields.
        if (state.hurtTick == now) absorbTaken = Math.max(0f, state.hurtAbsorption - entity.m_6103_());
        // The snapshot is used at most once.
        state.hurtTick = Long.MIN_VALUE;
        float damage = event.getAmount() + absorbTaken;


        if (state.shields.isEmpty() || damage <= 0f) {
            finish(entity, state, stateChanged);
            return;
        }

        // Vanilla absorption is spent before the first shield that expires no sooner than the absorption effect;
        // absorption without a finite effect is spent after all shields.
        MobEffectInstance absorbEffect = entity.m_21124_(MobEffects.f_19617_);
        long absorbExpiresAt = absorbEffect != null && !absorbEffect.m_267577_() ? now + absorbEffect.m_19557_() : Long.MAX_VALUE;
        float consumed = 0f;
        // With no absorption taken, the absorption step is skipped entirely.
        boolean absorbConsumed = absorbTaken <= 0f;
        for (Shield shield : state.shields) {
            if (damage <= 0f) break;
            // Example: shield A (expires 100, amount 3), shield B (expires 300, amount 10),
            // absorption expiring at 200, absorbTaken 4 and event amount 2 give damage 6. A takes
            // 3, absorption covers the other 3 before B, 1 is refunded and the event amount
            // becomes 0.
            if (!absorbConsumed && absorbExpiresAt <= shield.expiresAt) {
                consumed = Math.min(absorbTaken, damage);
                damage -= consumed;
                absorbConsumed = true;
                if (damage <= 0f) break;
            }
            float take = Math.min(shield.amount, damage);
            shield.amount -= take;
            damage -= take;
            stateChanged = true;
        }
        // Absorption that outlasts every shield is spent only after all of them. Damage beyond it
        // still reaches the entity.
        if (!absorbConsumed) {
            consumed = Math.min(absorbTaken, Math.max(0f, damage));
            damage -= consumed;
        }

        // Refund the part of the consumed vanilla absorption that the shields covered instead.
        float refund = absorbTaken - consumed;
        if (refund > EMPTY) {
            // The refund is added to the current absorption, not restored from the snapshot.
            entity.m_7911_(entity.m_6103_() + refund);
        }

        // Spent shields are removed after the absorb loop, not inside the for-each, to avoid a
        // ConcurrentModificationException. Their bursts wait for the end of the tick.
        Iterator<Shield> it = state.shields.iterator();
        while (it.hasNext()) {
            Shield shield = it.next();
            if (shield.amount > EMPTY) continue;
            queueBurst(entity, shield);
            it.remove();
        }
        event.setAmount(Math.max(0f, damage));
        finish(entity, state, stateChanged);
    }

    @SubscribeEvent
    public static void onServerTickExpireShields(TickEvent.ServerTickEvent event) {
        // This runs only in the END phase, so bursts queued by this tick's damage are released
        // after it.
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129921_();
        if (now >= nextExpiryTick) expireShields(now);
        if (!PENDING_BURSTS.isEmpty()) releasePendingBursts();
    }

    /** Rare path, scans only when at least one shield may have run out. */
    private static void expireShields(long now) {
        long next = Long.MAX_VALUE;
        ArrayList<LivingEntity> syncNeeded = null;
        Iterator<Map.Entry<LivingEntity, EntityShields>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, EntityShields> entry = it.next();
            LivingEntity entity = entry.getKey();
            EntityShields state = entry.getValue();
            // Removed or dead entities are dropped here without a sync and without bursts.
            if (entity == null || entity.m_213877_() || !entity.m_6084_()) {
                it.remove();
                continue;
            }
            if (pruneExpired(entity, state, now)) {
                if (syncNeeded == null) syncNeeded = new ArrayList<>();
                syncNeeded.add(entity);
            }
            if (state.shields.isEmpty()) it.remove();
            else if (state.shields.get(0).expiresAt < next) next = state.shields.get(0).expiresAt;
        }
        // This is recomputed from the surviving shields and is Long.MAX_VALUE when none remain.
        nextExpiryTick = next;
        // Syncs are collected during the scan and sent only once iteration over ACTIVE has
        // finished.
        if (syncNeeded != null) for (LivingEntity entity : syncNeeded) sync(entity);
    }

    /** Death clears all shields of the entity without bursts. */
    @SubscribeEvent
    public static void onLivingDeathClearShields(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Death skips queueBurst, so no burst fires for shields cleared here.
        if (ACTIVE.remove(entity) != null) sync(entity);  // Pushes the cleared amount to clients
    }

    /** Drops the state of an entity leaving the level; shields do not follow it. */
    @SubscribeEvent
    public static void onEntityLeaveLevelClearShields(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // No sync is sent here, unlike on death.
        if (event.getEntity() instanceof LivingEntity living) ACTIVE.remove(living);
    }

    /** Players that start tracking an entity with shields need its amount sent. */
    @SubscribeEvent
    public static void onStartTrackingSendShield(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        float amount = getOwnShieldAmount(target);
        if (amount <= 0f) return;
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientSyncEntityShield(target.m_19879_(), amount));
    }

    /** Drops an entity with no shields left, pushes the new total to clients when changed. */
    private static void finish(LivingEntity entity, EntityShields state, boolean changed) {
        if (state.shields.isEmpty()) ACTIVE.remove(entity);
        if (changed) sync(entity);
    }

    /** Drops shields past their expiry, queueing their bursts. */
    private static boolean pruneExpired(LivingEntity entity, EntityShields state, long now) {
        boolean removed = false;
        // This relies on the soonest-first order: it stops at the first shield that has not
        // expired.
        while (!state.shields.isEmpty() && state.shields.get(0).expiresAt <= now) {
            queueBurst(entity, state.shields.remove(0));
            removed = true;
        }
        return removed;
    }

    /** Phase 1: snapshot the burst - no damage happens and no entity is touched. */
    private static void queueBurst(LivingEntity shieldBearer, Shield shield) {
        if (shield.burstBardId == null || shield.burstFraction <= 0) return;
        if (!(shieldBearer.m_9236_() instanceof ServerLevel level)) return;
        // Position and bearer id are captured now. The burst fires at this spot even if the bearer
        // moves or is gone by release.
        PENDING_BURSTS.add(new PendingBurst(level, shieldBearer.m_20185_(), shieldBearer.m_20186_(), shieldBearer.m_20189_(),
                shield.burstBardId, shieldBearer.m_19879_(), (double) shield.initialAmount * shield.burstFraction,
                shield.burstSlowTicks, shield.burstSlowAmplifier));
    }

    /** Phase 2: release the queued bursts outside the damage event. */
    private static void releasePendingBursts() {
        // The queue is copied and cleared before release, so bursts that break further shields
        // queue those for the next tick instead of modifying the list being iterated.
        PendingBurst[] batch = PENDING_BURSTS.toArray(new PendingBurst[0]);
        PENDING_BURSTS.clear();
        for (PendingBurst burst : batch) {
            BardMuseSkill.releaseBurst(burst.level, burst.x, burst.y, burst.z, burst.bardId,
                    burst.bearerId, burst.damage, burst.slowTicks, burst.slowAmplifier);
        }
    }

    private static float sum(EntityShields state, long now) {
        float total = 0f;
        for (int i = 0, n = state.shields.size(); i < n; i++) {
            Shield shield = state.shields.get(i);
            // Shields that have expired but are not yet pruned are skipped, because pruning
            // happens only on events and on the expiry wake.
            if (shield.expiresAt > now) total += shield.amount;
        }
        return total;
    }

    /** Keeps {@link EntityShields#shields} ordered soonest-to-expire first. */
    private static void insertByExpiry(EntityShields state, Shield shield) {
        int i = 0;
        while (i < state.shields.size() && state.shields.get(i).expiresAt <= shield.expiresAt) i++;
        state.shields.add(i, shield);
    }

    private static void sync(LivingEntity entity) {
        float amount = getOwnShieldAmount(entity);
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketServerToClientSyncEntityShield(entity.m_19879_(), amount));
    }
}
