/*
 * Tracks bleed effects on living entities and turns them into damage pulses every TICK_INTERVAL
 * server ticks. apply adds one Bleed entry to a target; several entries on a target stack and
 * count down independently. At the end phase of each server tick, onServerTick advances every
 * entry, sums the damage of those that pulse, sends it as one hit through
 * AlterationEffectManager.dealExternalTick and spawns blood particles. Targets that fail the
 * liveness checks or run out of entries leave the map, and server stop empties it.
 */
package com.calnotia.aylelrpgleveling.combat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class BleedEffectManager {

    /**
     * Game ticks between pulses; also the shortest duration apply accepts.
     */
    private static final int TICK_INTERVAL = 20;

    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.55f, 0.03f, 0.06f), 1.0f);

    /**
     * ticksLeft counts pulses, not game ticks; countdown counts game ticks to the next pulse and
     * starts full, so the first pulse lands TICK_INTERVAL ticks after apply.
     */
    private static final class Bleed {
        final LivingEntity attacker;
        final double perTick;
        int ticksLeft;
        int countdown = TICK_INTERVAL;

        Bleed(LivingEntity attacker, double perTick, int ticksLeft) {
            this.attacker = attacker;
            this.perTick = perTick;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Weak keys, so an entity nothing else references can drop out without an explicit remove.
     */
    private static final Map<LivingEntity, List<Bleed>> BLEEDING = new WeakHashMap<>();

    private BleedEffectManager() {}

    /**
     * Damage per pulse comes from the unscaled duration, while the pulse count comes from the
     * duration scaled by AlterationEffectManager. Example: 12 damage over 60 ticks gives 3 base
     * pulses of 4; if scaling returns 100 ticks, 5 pulses deal 20 in total.
     */
    public static boolean apply(LivingEntity attacker, LivingEntity target, double totalDamage, int durationTicks) {
        if (target == null || target.m_9236_().m_5776_() || !target.m_6084_()) return false;
        if (!(totalDamage > 0.0) || durationTicks < TICK_INTERVAL) return false;
        int baseTicks = durationTicks / TICK_INTERVAL;
        int ticks = AlterationEffectManager.scaleDuration(durationTicks, target, attacker) / TICK_INTERVAL;
        if (ticks <= 0) return false;
        // A self-inflicted bleed carries no attacker.
        LivingEntity author = (attacker == target) ? null : attacker;
        BLEEDING.computeIfAbsent(target, t -> new ArrayList<>(2))
                .add(new Bleed(author, totalDamage / baseTicks, ticks));
        return true;
    }

    public static boolean isBleeding(LivingEntity entity) {
        if (BLEEDING.isEmpty()) return false;
        List<Bleed> list = BLEEDING.get(entity);
        return list != null && !list.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BLEEDING.isEmpty()) return;

        // Iterates over a copy of the keys because the loop removes entries from the map.
        for (LivingEntity target : new ArrayList<>(BLEEDING.keySet())) {
            List<Bleed> list = BLEEDING.get(target);
            if (list == null) continue;
            if (!target.m_6084_() || target.m_213877_()) {
                BLEEDING.remove(target);
                continue;
            }
            double due = 0.0;
            LivingEntity author = null;
            Iterator<Bleed> it = list.iterator();
            while (it.hasNext()) {
                Bleed b = it.next();
                if (--b.countdown > 0) continue;
                b.countdown = TICK_INTERVAL;
                due += b.perTick;
                // When several entries pulse together, the last one in the list with a usable
                // attacker becomes the author of the combined hit.
                if (b.attacker != null && !b.attacker.m_213877_()) author = b.attacker;
                if (--b.ticksLeft <= 0) it.remove();
            }
            // The target is dropped once its last entry ends, but the damage already summed this
            // tick is still dealt below.
            if (list.isEmpty()) BLEEDING.remove(target);
            if (due > 0.0) {
                AlterationEffectManager.dealExternalTick(target, author, due);
                if (target.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(BLOOD, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                            target.m_20189_(), 8, target.m_20205_() * 0.35,
                            target.m_20206_() * 0.25, target.m_20205_() * 0.35, 0.0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Entities from the stopped server must not carry bleeds into the next one.
        BLEEDING.clear();
    }
}
