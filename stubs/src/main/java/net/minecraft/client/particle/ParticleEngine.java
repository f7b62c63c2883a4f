// Stand-in for Minecraft's ParticleEngine: only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Keeps the particles made until their lifetime runs out; they are never drawn. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /** A particle of some kind at a place. */
    public static final class Spawned extends Particle {
        private final ParticleOptions options;

        Spawned(ClientLevel level, ParticleOptions options, double x, double y, double z,
                double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
            this.options = options;
        }

        public ParticleOptions options() {
            return options;
        }
    }

    // createParticle
    public Particle m_107370_(ParticleOptions options, double x, double y, double z,
                              double xd, double yd, double zd) {
        Minecraft mc = Minecraft.m_91087_();
        Particle particle = new Spawned(mc == null ? null : mc.f_91073_, options, x, y, z, xd, yd, zd);
        particles.add(particle);
        return particle;
    }

    /** One client tick: particles move and age; finished ones go. */
    public void tick() {
        particles.removeIf(p -> !p.tickAlive());
    }
}
