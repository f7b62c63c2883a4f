/*
 * Spawns a water-themed defensive burst of particles at a point, then animates an expanding ring
 * around that point for a dozen client ticks. A call to start emits an immediate column and
 * outward splash and queues a Wave in the shared static list. onClientTick then advances every
 * queued wave once per tick through drawRing and removes it once its age passes WAVE_TICKS. Both
 * paths scale particle counts by the client's particle setting via densityStep. Every particle
 * goes through spawn, which applies an optional lifetime override.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class MageEauDefensiveWaveParticleAnimator {
    /**
     * A wave is drawn at ages 0 through 11, twelve frames in all, and removed at age 12.
     */
    private static final int WAVE_TICKS = 11;
    private static final double START_RADIUS = 0.6;
    /**
     * Squared so it can be compared against a squared distance without a square root; 4096 means
     * 64 blocks.
     */
    private static final double MAX_VIEW_DISTANCE_SQR = 64.0 * 64.0;
    private static final DustParticleOptions WATER_DUST = new DustParticleOptions(
            new Vector3f(0.20F, 0.50F, 0.95F), 1.4F);
    private static final DustParticleOptions LIGHT_WATER_DUST = new DustParticleOptions(
            new Vector3f(0.55F, 0.80F, 1.0F), 1.2F);
    private static final DustParticleOptions FOAM_DUST = new DustParticleOptions(
            new Vector3f(0.93F, 0.97F, 1.0F), 1.0F);

    /**
     * Shared by start and onClientTick and touched only from client code, so it needs no locking.
     */
    private static final List<Wave> ACTIVE_WAVES = new ArrayList<>();

    private MageEauDefensiveWaveParticleAnimator() {
    }

    public static void start(double x, double y, double z, float radius) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // A burst beyond 64 blocks from the camera spawns nothing and queues no wave.
        if (camera.m_82531_(x, y, z) > MAX_VIEW_DISTANCE_SQR) {
            return;
        }
        int step = densityStep(mc);
        // At MINIMAL particles densityStep returns 0, so neither the burst nor a ring is produced.
        if (step <= 0) {
            return;
        }
        RandomSource random = level.f_46441_;

        // With step 2 (DECREASED) this runs 12 times instead of 24; the 40-splash loop below
        // halves the same way.
        for (int i = 0; i < 24; i += step) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double height = 0.2D + random.m_188500_() * 1.6D;
            double distance = 0.5D + random.m_188500_() * 0.3D;
            // The dust and the second particle share one position; only the dust gets a short
            // lifetime of 4 to 6 ticks, while -1 leaves the other at its default.
            spawn(mc, LIGHT_WATER_DUST,
                    x + Math.cos(angle) * distance, y + height, z + Math.sin(angle) * distance,
                    0.0D, 0.0D, 0.0D, 4 + random.m_188503_(3));
            spawn(mc, ParticleTypes.f_123772_,
                    x + Math.cos(angle) * distance, y + height, z + Math.sin(angle) * distance,
                    Math.cos(angle) * 0.05D, 0.02D, Math.sin(angle) * 0.05D, -1);
        }
        for (int i = 0; i < 40; i += step) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double speed = 0.25D + random.m_188500_() * 0.3D;
            spawn(mc, ParticleTypes.f_123769_,
                    x + Math.cos(angle) * 0.6D, y + 0.2D, z + Math.sin(angle) * 0.6D,
                    Math.cos(angle) * speed, 0.0D, Math.sin(angle) * speed, -1);
        }

        // The radius is clamped so the ring never shrinks below its starting size. A random phase
        // in [0, π) rotates where the ring's points fall.
        ACTIVE_WAVES.add(new Wave(x, y, z, Math.max(START_RADIUS, radius),
                random.m_188500_() * Math.PI));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only, and is skipped while no wave is queued.
        if (event.phase != TickEvent.Phase.END || ACTIVE_WAVES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // Without a level, queued waves are dropped so they cannot resume in another world.
            ACTIVE_WAVES.clear();
            return;
        }
        // While paused, waves are neither drawn nor aged, so they resume where they stopped.
        if (mc.m_91104_()) {
            return;
        }

        // Floored at 1 because a step of 0 would never advance the loop in drawRing, for example
        // if the setting changes to MINIMAL mid-wave.
        int step = Math.max(1, densityStep(mc));
        RandomSource random = level.f_46441_;
        Iterator<Wave> iterator = ACTIVE_WAVES.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            // The age check comes before drawing, so the final frame (age 11) is still drawn.
            if (wave.age > WAVE_TICKS) {
                iterator.remove();
                continue;
            }
            drawRing(mc, random, wave, step);
            wave.age++;
        }
    }

    private static void drawRing(Minecraft mc, RandomSource random, Wave wave, int step) {
        double progress = Math.min(1.0D, wave.age / (double) WAVE_TICKS);
        // Ease-out curve: for radius 3 at age 5, progress ≈ 0.455, eased ≈ 0.703, and the ring
        // radius ≈ 0.6 + 2.4 × 0.703 ≈ 2.29.
        double eased = 1.0D - Math.pow(1.0D - progress, 2.0D);
        double radius = START_RADIUS + (wave.radius - START_RADIUS) * eased;
        // Faible cloche : la houle monte puis retombe a mesure que l'onde se dissipe.
        double waveHeight = Math.max(0.15D, 0.9D * Math.sin(progress * Math.PI * 0.9D + 0.25D));
        // Roughly eight points per block of radius, at least 12: radius 3 gives 24.
        int points = Math.max(12, (int) (radius * 8.0D));

        for (int i = 0; i < points; i += step) {
            double angle = wave.phase + (Math.PI * 2.0D * i) / points;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double px = wave.x + cos * radius;
            double pz = wave.z + sin * radius;

            spawn(mc, WATER_DUST, px, wave.y + 0.1D + random.m_188500_() * waveHeight * 0.7D, pz,
                    0.0D, 0.0D, 0.0D, 5 + random.m_188503_(3));
            spawn(mc, FOAM_DUST, px + cos * 0.15D, wave.y + waveHeight + 0.05D, pz + sin * 0.15D,
                    0.0D, 0.0D, 0.0D, 3 + random.m_188503_(3));
            // Dividing by step counts drawn points rather than indices, so every other drawn point
            // gets the outward-moving particle at any density.
            if ((i / step) % 2 == 0) {
                spawn(mc, ParticleTypes.f_123769_, px, wave.y + 0.1D, pz,
                        cos * 0.15D, 0.0D, sin * 0.15D, -1);
            }
        }
    }

    private static int densityStep(Minecraft mc) {
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        if (status == ParticleStatus.MINIMAL) {
            return 0;
        }
        return status == ParticleStatus.DECREASED ? 2 : 1;
    }

    private static void spawn(Minecraft mc, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz, int lifetime) {
        // The particle manager can return null, so the lifetime override is applied only to a real
        // particle and only when a positive lifetime was given.
        Particle particle = mc.f_91061_.m_107370_(options, x, y, z, vx, vy, vz);
        if (particle != null && lifetime > 0) {
            particle.m_107257_(lifetime);
        }
    }

    /**
     * Centre, target radius and phase are fixed at creation; only age changes, advanced by
     * onClientTick.
     */
    private static final class Wave {
        final double x;
        final double y;
        final double z;
        final double radius;
        final double phase;
        int age;

        Wave(double x, double y, double z, double radius, double phase) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.phase = phase;
        }
    }
}
