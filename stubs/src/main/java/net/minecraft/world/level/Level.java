// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level: its entities, its clock and its random. This host generates no terrain, so every
 * position holds open air: no block or fluid, and rays and boxes meet nothing. Block entities
 * (a chest...) stand only where the host put them in {@link #blockEntities}.
 */
public abstract class Level {
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_("minecraft:the_nether"));

    private static final BlockState OPEN_AIR = new Block(false).m_49966_();
    private static final FluidState NO_FLUID = new FluidState(true);
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int BUILD_HEIGHT = 384;

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** isClientSide */
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final List<Entity> entities = new ArrayList<>();
    /** The block entities placed in this level, by position. */
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources();
        this.f_46443_ = isClientSide;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** isNight: the dark part of the day cycle (ticks 13000 to 23000 of each 24000) */
    public boolean m_46462_() {
        long time = Math.floorMod(dayTime, 24000L);
        return time >= 13000L && time < 23000L;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** getServer: null on a client level */
    public MinecraftServer m_7654_() {
        return null;
    }

    // ------------------------------------------------------------------ entities

    /** addFreshEntity: Forge's EntityJoinLevelEvent may refuse the entity */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** Takes the removed entities out of the level, each with Forge's EntityLeaveLevelEvent. */
    protected void removeDeadEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) {
                entities.remove(e);
                MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
            }
        }
    }

    /** The entities in this level that are not removed. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>(entities.size());
        for (Entity e : entities) {
            if (!e.m_213877_()) live.add(e);
        }
        return live;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(area)) {
                T t = type.cast(e);
                if (filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    /** getEntitiesOfClass, every entity of the class in the box */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, e -> true);
    }

    /** getEntities: those in the box other than except that pass the filter */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.m_20191_().m_82381_(area) && filter.test(e)) found.add(e);
        }
        return found;
    }

    /** getEntity by network id */
    public Entity m_6815_(int id) {
        for (Entity e : liveEntities()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof Player p) players.add(p);
        }
        return players;
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    /** getNearestPlayer within distance of an entity (any distance when it is negative) */
    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        double best = -1.0;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(entity);
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    // ------------------------------------------------------------------ the (empty) world

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        return OPEN_AIR;
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return NO_FLUID;
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** isEmptyBlock */
    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos) == OPEN_AIR;
    }

    /** canSeeSky: nothing stands above any position */
    public boolean m_45527_(BlockPos pos) {
        return true;
    }

    /** hasChunkAt: the whole level is present */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** noCollision: no block takes up room here */
    public boolean m_45772_(AABB box) {
        return true;
    }

    /** clip: the ray meets no block and ends where it was cast to */
    public BlockHitResult m_45547_(ClipContext context) {
        return new BlockHitResult(context.to, true);
    }

    /** getHeight: with no ground, the surface is the bottom of the world */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return MIN_BUILD_HEIGHT;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return MIN_BUILD_HEIGHT;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return MIN_BUILD_HEIGHT + BUILD_HEIGHT;
    }

    /** getCurrentDifficultyAt */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    // ------------------------------------------------------------------ sounds, particles, events

    /** playSound at a position: nothing to hear on this host */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
    }

    /** playSound at a block */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
    }

    /** addParticle: nothing to draw on this host */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** broadcastEntityEvent: a status byte for clients (animations, sounds); nothing to show here */
    public void m_7605_(Entity entity, byte event) {
    }
}
