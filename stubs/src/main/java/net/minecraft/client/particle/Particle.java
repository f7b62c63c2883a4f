// Stand-in for Minecraft's Particle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A particle's place, motion and lifetime; it is never drawn. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age;
    protected int lifetime;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 20;
    }

    // setLifetime
    public void m_107257_(int lifetime) {
        this.lifetime = lifetime;
    }

    /** One tick: moves by its motion and ages; false once its life is over. */
    public boolean tickAlive() {
        x += xd;
        y += yd;
        z += zd;
        return ++age < lifetime;
    }
}
