// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    // Bits of the shared flags byte (DATA_SHARED_FLAGS_ID).
    private static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    private static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_FALL_FLYING = 7;

    // noPhysics
    public boolean f_19794_;
    // random
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    // tickCount
    public int f_19797_;
    // invulnerableTime: ticks left during which new damage is refused
    public int f_19802_;
    // entityData
    protected final SynchedEntityData f_19804_;
    // hasImpulse
    public boolean f_19812_;
    // xo, yo, zo: position at the start of the tick
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    // yRotO
    public float f_19859_;
    // hurtMarked: the motion was changed by the server and must reach the client
    public boolean f_19864_;
    // isInPowderSnow
    public boolean f_146808_;

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private byte sharedFlags;
    private int remainingFireTicks;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    // Forge capabilities: the providers attached when the entity was built, and their invalidation listeners.
    private Map<ResourceLocation, ICapabilityProvider> capabilityProviders = Map.of();
    private List<Runnable> capabilityListeners = List.of();
    private boolean capabilitiesValid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        // Forge gathers the entity's capabilities once it is built.
        AttachCapabilitiesEvent<Entity> attach = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(attach);
        this.capabilityProviders = new LinkedHashMap<>(attach.getCapabilities());
        this.capabilityListeners = new ArrayList<>(attach.getListeners());
    }

    // ---- identity ----------------------------------------------------------------------------

    // getId
    public int m_19879_() {
        return id;
    }

    // getUUID
    public UUID m_20148_() {
        return uuid;
    }

    // setUUID (a player takes the UUID of its profile)
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    // getStringUUID
    public String m_20149_() {
        return uuid.toString();
    }

    // getType
    public EntityType<?> m_6095_() {
        return type;
    }

    // level()
    public Level m_9236_() {
        return level;
    }

    // getServer
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    // getRandom
    public RandomSource m_217043_() {
        return f_19796_;
    }

    // damageSources
    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    // getTags (scoreboard tags)
    public Set<String> m_19880_() {
        return tags;
    }

    // Forge: data kept with the entity for mods.
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- names ---------------------------------------------------------------------------

    // getName: the custom name, else the type's name
    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    // getDisplayName
    public Component m_5446_() {
        return m_7755_();
    }

    // getCustomName
    public Component m_7770_() {
        return customName;
    }

    // hasCustomName
    public boolean m_8077_() {
        return customName != null;
    }

    // setCustomName
    public void m_6593_(Component name) {
        this.customName = name;
    }

    // setCustomNameVisible
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- position, rotation, motion -----------------------------------------------------------

    // getX
    public double m_20185_() {
        return x;
    }

    // getY
    public double m_20186_() {
        return y;
    }

    // getZ
    public double m_20189_() {
        return z;
    }

    // position
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    // getPosition(partialTick): between the last and the current position
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(lerp(partialTick, f_19854_, x), lerp(partialTick, f_19855_, y), lerp(partialTick, f_19856_, z));
    }

    // blockPosition
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    // setPos
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // moveTo(x, y, z, yRot, xRot): places the entity without any in-between movement
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.f_19859_ = yRot;
    }

    // getYRot
    public float m_146908_() {
        return yRot;
    }

    // setYRot
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    // getXRot
    public float m_146909_() {
        return xRot;
    }

    // getViewYRot
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : (float) lerp(partialTick, f_19859_, yRot);
    }

    // getLookAngle
    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    // getViewVector(partialTick)
    public Vec3 m_20252_(float partialTick) {
        return Vec3.m_82498_(xRot, m_5675_(partialTick));
    }

    // getEyePosition
    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight(), z);
    }

    // getEyePosition(partialTick)
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(lerp(partialTick, f_19854_, x), lerp(partialTick, f_19855_, y) + eyeHeight(),
                lerp(partialTick, f_19856_, z));
    }

    // getDeltaMovement
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    // setDeltaMovement(Vec3)
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    // setDeltaMovement(x, y, z)
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /**
     * move: goes by the given offset. Nothing is simulated but the floor: a downward move stops
     * on the top of the first block whose top face is solid.
     */
    public void m_6478_(MoverType type, Vec3 offset) {
        double nx = x + offset.f_82479_;
        double ny = y + offset.f_82480_;
        double nz = z + offset.f_82481_;
        onGround = false;
        if (!f_19794_ && offset.f_82480_ < 0.0D && level != null) {
            int fromY = (int) Math.floor(y) - 1;
            int toY = (int) Math.floor(ny);
            for (int by = fromY; by >= toY; by--) {
                BlockPos below = BlockPos.m_274561_(nx, by, nz);
                if (level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                    ny = by + 1.0D;
                    onGround = true;
                    deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0D, deltaMovement.f_82481_);
                    break;
                }
            }
        }
        m_6034_(nx, ny, nz);
    }

    // onGround
    public boolean m_20096_() {
        return onGround;
    }

    // getBoundingBox
    public AABB m_20191_() {
        double half = type.width() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    // getBbWidth
    public float m_20205_() {
        return type.width();
    }

    // getBbHeight
    public float m_20206_() {
        return type.height();
    }

    // distanceToSqr(x, y, z)
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // distanceToSqr(Entity)
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    // getPose
    public Pose m_20089_() {
        return this instanceof Player && m_6144_() ? Pose.CROUCHING : Pose.STANDING;
    }

    // isCrouching
    public boolean m_6047_() {
        return m_20089_() == Pose.CROUCHING;
    }

    // ---- vehicle -----------------------------------------------------------------------------

    // getVehicle
    public Entity m_20202_() {
        return vehicle;
    }

    // isPassenger
    public boolean m_20159_() {
        return vehicle != null;
    }

    // getControllingPassenger: an entity that nobody steers
    public LivingEntity m_6688_() {
        return null;
    }

    /** The first entity riding this one, or null. */
    protected Entity firstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    // startRiding (host side: how the game mounts an entity on another); Forge's EntityMountEvent can refuse it
    public boolean m_20329_(Entity mount) {
        if (mount == this || vehicle != null
                || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, mount, level, true))) {
            return false;
        }
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    // isControlledByLocalInstance: moved by this side (the local player's mount, or the server)
    public boolean m_6109_() {
        LivingEntity rider = m_6688_();
        if (rider instanceof Player player) return player.m_7578_();
        return level != null && !level.m_5776_();
    }

    // ---- flags -------------------------------------------------------------------------------

    // setSharedFlag
    protected void m_20115_(int flag, boolean value) {
        if (value) {
            sharedFlags = (byte) (sharedFlags | 1 << flag);
        } else {
            sharedFlags = (byte) (sharedFlags & ~(1 << flag));
        }
    }

    // getSharedFlag
    protected boolean m_20291_(int flag) {
        return (sharedFlags & 1 << flag) != 0;
    }

    // setShiftKeyDown (host side: the client's sneak key, as the game hands it to the server)
    public void m_20260_(boolean down) {
        m_20115_(FLAG_SHIFT_KEY_DOWN, down);
    }

    // isShiftKeyDown
    public boolean m_6144_() {
        return m_20291_(FLAG_SHIFT_KEY_DOWN);
    }

    // isSprinting
    public boolean m_20142_() {
        return m_20291_(FLAG_SPRINTING);
    }

    // isSwimming
    public boolean m_6069_() {
        return m_20291_(FLAG_SWIMMING);
    }

    // isInvisible
    public boolean m_20145_() {
        return m_20291_(FLAG_INVISIBLE);
    }

    void setInvisibleFlag(boolean invisible) {
        m_20115_(FLAG_INVISIBLE, invisible);
    }

    // isSpectator
    public boolean m_5833_() {
        return false;
    }

    // isInWaterRainOrBubble: no weather is kept, so this is water at the feet
    public boolean m_20071_() {
        return level != null && !level.m_6425_(m_20183_()).m_76178_();
    }

    // ---- fire --------------------------------------------------------------------------------

    // fireImmune
    public boolean m_5825_() {
        return type.fireImmune();
    }

    // setSecondsOnFire: burns at least that long
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }

    // setRemainingFireTicks
    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
        m_20115_(FLAG_ONFIRE, ticks > 0);
    }

    // getRemainingFireTicks
    public int m_20094_() {
        return remainingFireTicks;
    }

    // ---- kinds of contact --------------------------------------------------------------------

    // canBeCollidedWith
    public boolean m_5829_() {
        return false;
    }

    // isPushable
    public boolean m_6094_() {
        return false;
    }

    // isPushedByFluid
    public boolean m_6063_() {
        return true;
    }

    // isPickable
    public boolean m_6087_() {
        return false;
    }

    // isAttackable
    public boolean m_6097_() {
        return true;
    }

    // isAlliedTo: no scoreboard team is kept, so no entity shares one
    public boolean m_7307_(Entity other) {
        return false;
    }

    // hasPermissions
    public boolean m_20310_(int level) {
        return false;
    }

    // ---- damage and life ---------------------------------------------------------------------

    // isInvulnerableTo
    public boolean m_6673_(DamageSource source) {
        return m_213877_();
    }

    // hurt: a plain entity takes no damage
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    // playerTouch: what a player's touch does; nothing for a plain entity
    public void m_6123_(Player player) {
    }

    // kill
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // awardKillScore
    public void m_5993_(Entity killed, int score, DamageSource source) {
    }

    // isAlive
    public boolean m_6084_() {
        return !m_213877_();
    }

    // isRemoved
    public boolean m_213877_() {
        return removalReason != null;
    }

    // remove
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Hook: Forge fires EntityLeaveLevelEvent when the level lets go of the entity.
    }

    // discard
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // shouldBeSaved
    public boolean m_142391_() {
        return removalReason == null && !m_20159_();
    }

    // spawnAtLocation: drops the stack where the entity stands
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null || level.m_5776_()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32060_();
        level.m_7967_(item);
        return item;
    }

    // ---- tick and save -----------------------------------------------------------------------

    // defineSynchedData
    protected void m_8097_() {
    }

    // tick: keeps the last position, counts ticks, burns
    public void m_8119_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19797_++;
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                m_7311_(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0) {
                    m_6469_(new DamageSource(DamageTypes.f_268468_, null, null), 1.0F);
                }
                m_7311_(remainingFireTicks - 1);
            }
        }
    }

    // readAdditionalSaveData
    protected void m_7378_(CompoundTag tag) {
    }

    // addAdditionalSaveData
    protected void m_7380_(CompoundTag tag) {
    }

    // getAddEntityPacket
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    // ---- Forge capabilities ------------------------------------------------------------------

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilityProviders.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public void reviveCaps() {
        capabilitiesValid = true;
    }

    public void invalidateCaps() {
        capabilitiesValid = false;
        for (Runnable listener : capabilityListeners) listener.run();
    }

    /** Host side: what the player data file keeps of Forge's part, its capabilities ("ForgeCaps") and persistent data ("ForgeData"). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag saveForgeData() {
        CompoundTag caps = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilityProviders.entrySet()) {
            if (e.getValue() instanceof net.minecraftforge.common.util.INBTSerializable serializable) {
                caps.m_128365_(e.getKey().toString(), (net.minecraft.nbt.Tag) serializable.serializeNBT());
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("ForgeCaps", caps);
        tag.m_128365_("ForgeData", getPersistentData().m_6426_());
        return tag;
    }

    /** Host side: reads back what saveForgeData kept, as the player data file is loaded. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadForgeData(CompoundTag tag) {
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilityProviders.entrySet()) {
            if (caps.m_128441_(e.getKey().toString())
                    && e.getValue() instanceof net.minecraftforge.common.util.INBTSerializable serializable) {
                serializable.deserializeNBT(caps.m_128423_(e.getKey().toString()));
            }
        }
        persistentData = tag.m_128469_("ForgeData").m_6426_();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private float eyeHeight() {
        return this instanceof Player ? (m_6047_() ? 1.27F : 1.62F) : type.height() * 0.85F;
    }

    private static double lerp(float t, double from, double to) {
        return from + t * (to - from);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
