package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.effect.ModMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's own poison: layers of per-second damage tied to the mod's
 * poison effect, dealt once a second through the alteration tick path.
 *
 * <p>Vanilla poison is converted: a {@link MobEffectEvent.Applicable}
 * override lets the vanilla {@code poison} effect through immunities, and a
 * lowest-priority {@link MobEffectEvent.Added} listener queues a conversion
 * for the next server tick, which removes the vanilla effect and adds a
 * layer of the same rate and duration. Until then, vanilla poison damage on
 * a target with a queued conversion is cancelled.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PoisonEffectManager {

    /**
     * Every layer deals its damage once per 20 ticks.
     */
    private static final int TICK_INTERVAL = 20;

    /** Venom-green dust for the poison puff. */
    private static final net.minecraft.core.particles.DustParticleOptions VENOM =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.25f, 0.72f, 0.12f), 1.0f);

    /** One poison layer, dealing {@link #perTick} once a second. Layers that
     *  are not {@link #lethal} may not take the target below one health. */
    private static final class Poison {
        final LivingEntity attacker;
        final double perTick;
        final boolean lethal;
        /** Replacement key: a new layer with the same key replaces the older
         *  ones. Null = the layer always stacks. */
        final String key;
        int ticksLeft;
        /**
         * Starting at a full interval means a new layer first deals damage one interval after it
         * is added, not right away.
         */
        int countdown = TICK_INTERVAL;

        Poison(LivingEntity attacker, double perTick, int ticksLeft, boolean lethal,
               String key) {
            this.attacker = attacker;
            this.perTick = perTick;
            this.ticksLeft = ticksLeft;
            this.lethal = lethal;
            this.key = key;
        }
    }

    /**
     * Keys are weakly held, so an unloaded entity's layers do not pin it. Dead or removed targets
     * are also dropped explicitly in the tick loop.
     */
    private static final Map<LivingEntity, List<Poison>> POISONED = new WeakHashMap<>();

    /** A poison conversion deferred to the next server tick.
     *  {@code attacker == null} means self or no attacker. */
    private record Conversion(LivingEntity attacker, double damagePerSecond,
                              int durationTicks, boolean lethal, String key) {}

    private static final Map<LivingEntity, Conversion> CONVERSIONS = new WeakHashMap<>();

    private PoisonEffectManager() {
    }

    public static MobEffect effect() {
        return ModMobEffects.POISON.get();
    }

    /**
     * Applies poison directly as a new lethal layer, its duration scaled by
     * {@link AlterationEffectManager#scaleDuration}. Returns the applied
     * duration in ticks, or 0 on a client world or when nothing was applied.
     */
    public static int apply(LivingEntity attacker, LivingEntity target,
                            double damagePerSecond, int durationTicks) {
        if (target == null || target.m_9236_().m_5776_()) return 0;
        int real = AlterationEffectManager.scaleDuration(durationTicks, target, attacker);
        return add(attacker, target, damagePerSecond, real, true, null);
    }

    /**
     * Queues a poison conversion for the next server tick, replacing any
     * conversion already queued for the target.
     */
    static void queueConversion(LivingEntity target, LivingEntity attacker,
                                        double damagePerSecond, int durationTicks,
                                        boolean lethal, String key) {
        if (target == null || target.m_9236_().m_5776_()) return;
        // This replaces a queued conversion, unlike the vanilla listener, which only fills an
        // empty slot.
        CONVERSIONS.put(target, new Conversion(attacker == target ? null : attacker,
                damagePerSecond, durationTicks, lethal, key));
    }

    private static int add(LivingEntity attacker, LivingEntity target,
                           double damagePerSecond, int realTicks, boolean lethal, String key) {
        // Written this way, the check also rejects NaN and zero rates.
        if (!target.m_6084_() || !(damagePerSecond > 0)) return 0;
        // Durations are truncated to whole seconds. 50 ticks gives 2 beats and returns 40, and
        // anything under 20 ticks applies nothing.
        int ticks = realTicks / TICK_INTERVAL;
        if (ticks <= 0) return 0;
        // Self-poison credits no attacker.
        LivingEntity author = attacker == target ? null : attacker;
        List<Poison> list = POISONED.computeIfAbsent(target, t -> new ArrayList<>(2));
        // Layers with the same key replace each other.
        if (key != null) {
            list.removeIf(p -> key.equals(p.key));
        }
        list.add(new Poison(author, damagePerSecond, ticks, lethal, key));
        // Extend the visible effect to cover the new layer, never shorten it.
        int visible = ticks * TICK_INTERVAL + 4;
        MobEffectInstance current = target.m_21124_(effect());
        if (current == null || current.m_19557_() < visible) {
            target.m_147207_(new MobEffectInstance(effect(), visible, 0, false, true, true), author);
        }
        return ticks * TICK_INTERVAL;
    }

    public static boolean isPoisoned(LivingEntity entity) {
        if (POISONED.isEmpty()) return false;
        List<Poison> list = POISONED.get(entity);
        return list != null && !list.isEmpty();
    }

    // -- Vanilla poison patch-in ----------------------------------------------

    /** Lets vanilla poison through potion immunities so it can be converted. */
    @SubscribeEvent
    public static void onPoisonApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (instance != null && instance.m_19544_() == MobEffects.f_19614_) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onVanillaPoisonAdded(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        MobEffectInstance added = event.getEffectInstance();
        if (added == null || added.m_19544_() != MobEffects.f_19614_) return;
        // An infinite vanilla poison converts as one minute.
        int duration = added.m_267577_() ? 1200 : added.m_19557_();
        // Vanilla poison deals one damage every (25 >> amplifier) ticks;
        // converted to damage per second below.
        int interval = Math.max(1, (TICK_INTERVAL + 5) >> Math.max(0, added.m_19564_()));
        LivingEntity source = event.getEffectSource() instanceof LivingEntity living ? living : null;
        // A conversion already queued for this target wins.
        CONVERSIONS.putIfAbsent(target, new Conversion(
                source == target ? null : source, 20.0 / interval, duration, false,
                keyOf("vanilla", source)));
    }

    /**
     * Cancels vanilla poison damage on a target with a queued conversion;
     * the conversion deals it as ours instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaPoisonTick(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Our own damage goes through the alteration tick, so it is never cancelled here.
        if (CONVERSIONS.isEmpty() || AlterationEffectManager.isTickInProgress()) return;
        LivingEntity target = event.getEntity();
        // Only authorless damage of this type is treated as a vanilla poison tick.
        if (!event.getSource().m_276093_(DamageTypes.f_268515_) || event.getSource().m_7639_() != null) return;
        if (target.m_21023_(MobEffects.f_19614_) && CONVERSIONS.containsKey(target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Replacement key for a conversion kind and its source, built from the
     * source's UUID. A null source collapses to one key per kind.
     */
    static String keyOf(String kind, Entity source) {
        return kind + ':' + (source == null ? "none" : source.m_20149_());
    }

    // -- Ticking ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Conversions are applied first so a converted layer begins counting down on this same
        // tick.
        if (!CONVERSIONS.isEmpty()) convertPending();
        if (POISONED.isEmpty()) return;
        // The keys are copied because the loop removes targets from the map.
        for (LivingEntity target : new ArrayList<>(POISONED.keySet())) {
            List<Poison> list = POISONED.get(target);
            if (list == null) continue;
            // Removing the mod's effect from a target cures all of its layers at once.
            if (!target.m_6084_() || target.m_213877_() || !target.m_21023_(effect())) {
                POISONED.remove(target);
                continue;
            }
            // Sum every layer due this beat, then deal it as one tick.
            double lethalDue = 0.0;
            double gentleDue = 0.0;
            LivingEntity attacker = null;
            java.util.Iterator<Poison> it = list.iterator();
            while (it.hasNext()) {
                Poison poison = it.next();
                if (--poison.countdown > 0) continue;
                poison.countdown = TICK_INTERVAL;
                if (poison.lethal) lethalDue += poison.perTick;
                else gentleDue += poison.perTick;
                // The last due layer with a live attacker gets the credit for the combined tick.
                if (poison.attacker != null && !poison.attacker.m_213877_()) attacker = poison.attacker;
                if (--poison.ticksLeft <= 0) it.remove();
            }
            if (list.isEmpty()) POISONED.remove(target);
            // Lethal layers deal their full damage; the others only down to
            // one health after it.
            double due = lethalDue + Math.min(gentleDue,
                    Math.max(0.0, target.m_21223_() - 1.0 - lethalDue));
            if (due > 0) {
                AlterationEffectManager.dealExternalTick(target, attacker, due);
                if (target.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
                    level.m_8767_(VENOM, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                            target.m_20189_(), 6,
                            target.m_20205_() * 0.35, target.m_20206_() * 0.25, target.m_20205_() * 0.35,
                            0.0);
                }
            }
        }
    }

    /** Applies the queued conversions: each living target loses its vanilla
     *  poison and gains the converted layer. */
    private static void convertPending() {
        List<Map.Entry<LivingEntity, Conversion>> pending =
                new ArrayList<>(CONVERSIONS.entrySet());
        // The map is cleared before processing, so anything queued while the conversions are
        // applied waits for the next tick.
        CONVERSIONS.clear();
        for (Map.Entry<LivingEntity, Conversion> entry : pending) {
            LivingEntity target = entry.getKey();
            Conversion conversion = entry.getValue();
            if (target == null || !target.m_6084_() || target.m_213877_()) continue;
            // The vanilla effect is removed before the layer is added, so it cannot keep dealing
            // damage once its conversion is no longer queued.
            target.m_21195_(MobEffects.f_19614_);
            // An attacker removed since queuing is credited as no attacker.
            add(conversion.attacker() != null && conversion.attacker().m_213877_()
                            ? null : conversion.attacker(),
                    target, conversion.damagePerSecond(), conversion.durationTicks(),
                    conversion.lethal(), conversion.key());
        }
    }

    /**
     * Drops every tracked poison and queued conversion when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        POISONED.clear();
        CONVERSIONS.clear();
    }
}
