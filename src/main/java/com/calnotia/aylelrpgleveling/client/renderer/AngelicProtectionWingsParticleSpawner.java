package com.calnotia.aylelrpgleveling.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Client-only effect for the angelic protection: shows the protection wings on the entity and
 * spawns a particle burst around it.
 */
@OnlyIn(Dist.CLIENT)
public final class AngelicProtectionWingsParticleSpawner {

    /**
     * 2.5 seconds: the protection wings open in 0.25 s and close over the last 0.6 s.
     */
    private static final int WINGS_TICKS = 50;

    /** Gold dust for the motes around the body. */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.4F), 1.2F);

    public static void spawn(int entityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Entity entity = level.m_6815_(entityId);
        if (entity == null) {
            return;
        }
        double ox = entity.m_20185_();
        double oy = entity.m_20186_();
        double oz = entity.m_20189_();
        RandomSource random = level.f_46441_;
        // Repeating this while the wings are visible keeps their original start.
        AngelWingsClientState.show(entityId, AngelFeatherWingsRenderer.STYLE_PROTECTION, WINGS_TICKS);

        // rising particles around the feet
        for (int i = 0; i < 40; i++) {
            // Random angle, a radius of 0.15 to 0.55, a height of 0 to 0.4 and an upward speed of
            // 0.06 to 0.12.
            double a = random.m_188500_() * Math.PI * 2;
            double r = 0.15 + random.m_188500_() * 0.4;
            level.m_7106_(ParticleTypes.f_123810_, ox + Math.cos(a) * r, oy + random.m_188500_() * 0.4,
                    oz + Math.sin(a) * r, 0, 0.06 + random.m_188500_() * 0.06, 0);
        }
        // halo ring above the head
        double haloY = oy + entity.m_20206_() + 0.45;
        // 24 evenly spaced points, 15 degrees apart, with a radius of 0.38, 0.45 above the
        // entity's top.
        for (int i = 0; i < 24; i++) {
            double a = i / 24.0 * Math.PI * 2;
            level.m_7106_(ParticleTypes.f_123810_, ox + Math.cos(a) * 0.38, haloY,
                    oz + Math.sin(a) * 0.38, 0, 0.002, 0);
        }
        // gold dust scattered around the body
        for (int i = 0; i < 60; i++) {
            // Within 0.5 horizontally and 0.2 to 2.0 above the feet.
            level.m_7106_(GOLD_DUST, ox + (random.m_188500_() - 0.5), oy + 0.2 + random.m_188500_() * 1.8,
                    oz + (random.m_188500_() - 0.5), 0, 0, 0);
        }
        // single burst at chest height
        level.m_7106_(ParticleTypes.f_123747_, ox, oy + entity.m_20206_() * 0.6, oz, 0, 0, 0);
    }

    private AngelicProtectionWingsParticleSpawner() {
    }
}
