// Stand-in for Minecraft's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** How far particles are sent to players. */
    private static final double PARTICLE_RANGE = 32.0;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** addFreshEntity: the entity also starts being tracked for the players in its view */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        chunkSource.f_8325_.track(entity, m_6907_());
        return true;
    }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof ServerPlayer p) players.add(p);
        }
        return players;
    }

    /** getEntity by UUID */
    public Entity m_8791_(UUID uuid) {
        for (Entity e : liveEntities()) {
            if (e.m_20148_().equals(uuid)) return e;
        }
        return null;
    }

    /** getDragons */
    public List<? extends EnderDragon> m_8857_() {
        List<EnderDragon> dragons = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof EnderDragon d && d.m_6084_()) dragons.add(d);
        }
        return dragons;
    }

    /** getDragonFight: only the End holds one */
    public EndDragonFight m_8586_() {
        return null;
    }

    /** sendParticles: nothing is drawn here; returns how many players were in range to see them */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : m_6907_()) {
            double ox = p.m_20185_() - x, oy = p.m_20186_() - y, oz = p.m_20189_() - z;
            if (ox * ox + oy * oy + oz * oz <= PARTICLE_RANGE * PARTICLE_RANGE) seen++;
        }
        return seen;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** structureManager */
    public StructureManager m_215010_() {
        return structureManager;
    }

    /** isPositionEntityTicking: the whole level ticks */
    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    /**
     * One game tick of this level, run by the server's tick: the clock advances, every entity
     * ticks, entities removed meanwhile leave the level, and the players' views are brought up to date.
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : liveEntities()) {
            if (!e.m_213877_()) e.m_8119_();
        }
        removeDeadEntities();
        chunkSource.f_8325_.tick(m_6907_());
    }
}
