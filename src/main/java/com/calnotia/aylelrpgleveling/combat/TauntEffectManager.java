package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks taunted mobs and taunter damage reductions.
 *
 * A taunted mob is forced to prioritize its taunter: its current target and its
 * last attacker become the taunter, and any retarget attempt during the taunt is
 * redirected back to the taunter.
 *
 * Also grants a server-tracked percentage of damage reduction to an entity.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class TauntEffectManager {

    private TauntEffectManager() {}

    /**
     * The taunter reference is held strongly, and until is an absolute game-time deadline. For
     * example, applying at tick 1000 for 60 ticks gives until = 1060.
     */
    private record Taunt(LivingEntity taunter, long until) {}
    /** taunted mob → forced target until a deadline (weak keys). */
    private static final Map<Mob, Taunt> TAUNTED = new WeakHashMap<>();
    /** entity → {expires tick, damage-reduction percent}. */
    private static final Map<UUID, double[]> DAMAGE_REDUCTION = new HashMap<>();
    /**
     * Both size-bounded maps are swept only when they grow past this size. Below it, expired
     * entries stay until they are looked up again.
     */
    private static final int PRUNE_THRESHOLD = 256;

    /** Forces the target, sends a synchronization packet and registers the mob. */
    public static boolean apply(LivingEntity taunter, LivingEntity target, int ticks) {
        if (taunter == null || ticks <= 0 || !(target instanceof Mob mob)) return false;
        if (mob.m_9236_().m_5776_() || !mob.m_6084_() || !taunter.m_6084_()) return false;
        if (FearEffectManager.isFeared(mob)) return false;    // A feared mob can't be taunted
        // Re-taunting replaces any earlier taunt on the same mob. The deadline is reset from now
        // rather than extended.
        TAUNTED.put(mob, new Taunt(taunter, mob.m_9236_().m_46467_() + ticks));
        mob.m_6710_(taunter);
        mob.m_6703_(taunter);
        // The packet carries the duration, not the deadline. The client rebuilds the end tick from
        // its own game time in clientApply.
        com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                new com.calnotia.aylelrpgleveling.network.PacketServerToClientTauntState(mob.m_19879_(), ticks));
        return true;
    }

    /** Whether the mob currently has a live taunter. */
    public static boolean isTaunted(LivingEntity entity) {
        return currentTaunter(entity) != null;
    }

    /** The live (non-expired, alive, same-level) taunter of a mob, or null. Prunes lazily. */
    private static LivingEntity currentTaunter(Entity entity) {
        if (TAUNTED.isEmpty() || !(entity instanceof Mob mob)) return null;
        Taunt taunt = TAUNTED.get(mob);
        if (taunt == null) return null;
        LivingEntity taunter = taunt.taunter();
        // The taunt is live only while the game time is strictly before until, so it has ended at
        // tick == until. A dead, removed or other-level taunter also ends it. This removal sends
        // no packet, so the client relies on its own deadline.
        if (taunt.until() > mob.m_9236_().m_46467_()
                && taunter.m_6084_() && !taunter.m_213877_()
                && taunter.m_9236_() == mob.m_9236_()) return taunter;
        TAUNTED.remove(mob);
        return null;
    }

    /** Grant a damage reduction. */
    public static void grantDamageReduction(LivingEntity taunter, int ticks, double percent) {
        if (taunter == null || ticks <= 0 || !(percent > 0)
                || taunter.m_9236_().m_5776_()) return;
        long now = taunter.m_9236_().m_46467_();
        // The sweep removes only expired entries, and only once the map holds more than
        // PRUNE_THRESHOLD entries.
        if (DAMAGE_REDUCTION.size() > PRUNE_THRESHOLD) DAMAGE_REDUCTION.values().removeIf(r -> r[0] <= now);
        // Entries are keyed by UUID, so a new grant overwrites any earlier one, even a longer or
        // stronger one. The percent is capped at 100, which makes damage zero. Slot 0 stores the
        // expiry tick as a double.
        DAMAGE_REDUCTION.put(taunter.m_20148_(), new double[] { now + ticks, Math.min(100.0, percent) });
    }

    /* ------------------------------------------------------------------ */
    /*  Events                                                             */
    /* ------------------------------------------------------------------ */

    /** Keep a taunted mob's target pinned on its taunter (any retarget impulse). */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChangeTarget(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
        if (TAUNTED.isEmpty()) return;
        LivingEntity taunter = currentTaunter(event.getEntity());
        // LOW priority runs after normal-priority handlers, so this override replaces target
        // choices they made.
        if (taunter != null && event.getNewTarget() != taunter) event.setNewTarget(taunter);
    }

    /** Apply the damage reduction, dropping it once expired. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (DAMAGE_REDUCTION.isEmpty()) return;
        LivingEntity entity = event.getEntity();
        double[] reduction = DAMAGE_REDUCTION.get(entity.m_20148_());
        if (reduction == null) return;
        // The expiry tick itself is no longer covered. Expired entries are dropped only here or by
        // the sweep in grantDamageReduction.
        if (reduction[0] <= entity.m_9236_().m_46467_()) {
            DAMAGE_REDUCTION.remove(entity.m_20148_());
            return;
        }
        // Invulnerability-bypassing damage ignores the reduction
        if (event.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return;
        // For example, 20 damage with a 25% reduction becomes 20 × 0.75 = 15.
        event.setAmount((float) Math.max(0, event.getAmount() * (1 - reduction[1] / 100.0)));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (TAUNTED.isEmpty() || !(event.getEntity() instanceof Mob mob)) return;
        // The clear packet (ticks 0) is sent only when the mob was actually tracked, which avoids
        // sending packets for every mob death.
        if (TAUNTED.remove(mob) != null) {
            com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                    new com.calnotia.aylelrpgleveling.network.PacketServerToClientTauntState(mob.m_19879_(), 0));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and can outlive one server instance in the same process, so all
        // state is dropped when the server stops.
        TAUNTED.clear();
        DAMAGE_REDUCTION.clear();
    }

    /* ------------------------------------------------------------------ */
    /*  Client-side mirror of the server taunt state                      */
    /* ------------------------------------------------------------------ */

    /** entity id → end tick (level game time). */
    private static final Map<Integer, Long> CLIENT_TAUNTED_UNTIL = new HashMap<>();

    /** Client: mark/unmark a mob from the {@code PacketServerToClientTauntState} packet. */
    public static void clientApply(Entity entity, int ticks) {
        if (entity == null) return;
        // A duration of zero or less is the clear signal sent by onDeath.
        if (ticks <= 0) { CLIENT_TAUNTED_UNTIL.remove(entity.m_19879_()); return; }
        long now = entity.m_9236_().m_46467_();
        if (CLIENT_TAUNTED_UNTIL.size() > PRUNE_THRESHOLD) CLIENT_TAUNTED_UNTIL.values().removeIf(t -> t <= now);
        CLIENT_TAUNTED_UNTIL.put(entity.m_19879_(), now + ticks);
    }

    /** Client: whether this entity is currently known as taunted. */
    public static boolean isTauntedClient(Entity entity) {
        if (entity == null || CLIENT_TAUNTED_UNTIL.isEmpty()) return false;
        Long until = CLIENT_TAUNTED_UNTIL.get(entity.m_19879_());
        // Uses the same strict comparison as the server, so the end tick counts as not taunted.
        return until != null && until > entity.m_9236_().m_46467_();
    }

    /** Client: drop all state. */
    public static void clientClear() {
        CLIENT_TAUNTED_UNTIL.clear();
    }
}
