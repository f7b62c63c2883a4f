// Stand-in for Minecraft's ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client's copy of a level; particles added to it go to the client's particle engine. In this
 * single-player host it mirrors the entities of the server's level of the same dimension (the
 * local player stands for the server player it plays as), as the server's tracking would send them.
 */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** Host side: the clock the server's time packet sets. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    // addParticle
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
        }
    }

    @Override
    protected List<Entity> liveEntities() {
        List<Entity> live = super.liveEntities();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Level mirrored = server == null ? null : server.m_129880_(m_46472_());
        if (mirrored == null) {
            return live;
        }
        LocalPlayer local = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91074_;
        for (Entity e : mirrored.m_6249_(null, AABB_ALL, x -> true)) {
            if (local != null && e.m_19879_() == local.m_19879_()) {
                if (!live.contains(local)) live.add(local);
            } else if (!live.contains(e)) {
                live.add(e);
            }
        }
        return live;
    }

    private static final AABB AABB_ALL = new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7);
}
