/*
 * Shows a snow burial visual that is tied to one living target. The server drives it and the
 * client animates it through synced data. spawn binds the target and copies its id, width and
 * height into synced keys. Server code then moves the entity between three states with showStacks,
 * showBuried and startBurst. Each server tick follows the target, mirrors the stack count from
 * SnowBurialEffectManager while stacking, and discards the entity when the target or the effect is
 * gone or the burst has finished. The client tick follows the entity whose id is synced, and the
 * animation controller picks a clip from the synced state, stack count and boss flag.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.combat.SnowBurialEffectManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SnowBurialEntity extends Entity implements GeoEntity {

    /**
     * The three values DATA_STATE can hold; both the server tick and the animation controller
     * branch on them.
     */
    public static final int STATE_STACKS = 0;
    public static final int STATE_BURIED = 1;
    public static final int STATE_BURST = 2;
    /**
     * A burst is discarded once more than this many ticks have passed since startBurst: a burst
     * started at tick 100 is removed at tick 114, because 114 - 100 = 14 > 13.
     */
    private static final int BURST_TICKS = 13;

    /**
     * Entity id of the target, -1 until spawn sets it; the client looks this id up every tick to
     * follow the target, since it has no target reference of its own.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Width and height are copied from the target in spawn and otherwise default to 0.6 and 1.8;
     * they reach the client only through getTargetWidth and getTargetHeight.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_STACKS =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_STACKS =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_BOSS =
            SynchedEntityData.m_135353_(SnowBurialEntity.class, EntityDataSerializers.f_135035_);

    // Index 0 is unused — STATE_STACKS with 0 stacks renders nothing.
    private static final RawAnimation[] STACK = {
            null,
            RawAnimation.begin().thenPlayAndHold("animation.snow_burial.stack_1"),
            RawAnimation.begin().thenPlayAndHold("animation.snow_burial.stack_2"),
            RawAnimation.begin().thenPlayAndHold("animation.snow_burial.stack_3"),
            RawAnimation.begin().thenPlayAndHold("animation.snow_burial.stack_4")
    };
    /**
     * Plays the bury clip once, then loops the buried clip; the controller uses it only for
     * burials that are not flagged as boss burials.
     */
    private static final RawAnimation BURY =
            RawAnimation.begin().thenPlay("animation.snow_burial.bury").thenLoop("animation.snow_burial.buried");
    private static final RawAnimation BURST =
            RawAnimation.begin().thenPlayAndHold("animation.snow_burial.burst");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Set only in spawn, so instances on the client keep this null and follow through DATA_TARGET
     * instead.
     */
    private LivingEntity target;
    /**
     * Stays -1 until startBurst stores the current tick count; it is read only while the state is
     * STATE_BURST.
     */
    private int burstAtTick = -1;

    // The stack stage animation only changes when the count climbs above the last
    // played stage; a lower count keeps the held animation instead of restarting it.
    private int animatedStacks;
    private RawAnimation currentStackAnimation;

    public SnowBurialEntity(EntityType<? extends SnowBurialEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * The caller must pass a target whose level is a ServerLevel, or the cast throws; the synced
     * values are set before the entity is added to the level.
     */
    public static SnowBurialEntity spawn(LivingEntity target) {
        ServerLevel level = (ServerLevel) target.m_9236_();
        SnowBurialEntity entity = new SnowBurialEntity(ModEntities.SNOW_BURIAL.get(), level);
        entity.target = target;
        entity.f_19804_.m_135381_(DATA_TARGET, target.m_19879_());
        entity.f_19804_.m_135381_(DATA_WIDTH, target.m_20205_());
        entity.f_19804_.m_135381_(DATA_HEIGHT, target.m_20206_());
        entity.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), 0);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TARGET, -1);
        this.f_19804_.m_135372_(DATA_WIDTH, 0.6f);
        this.f_19804_.m_135372_(DATA_HEIGHT, 1.8f);
        this.f_19804_.m_135372_(DATA_STACKS, 0);
        this.f_19804_.m_135372_(DATA_MAX_STACKS, 5);
        this.f_19804_.m_135372_(DATA_STATE, STATE_STACKS);
        this.f_19804_.m_135372_(DATA_BOSS, false);
    }

    // ---- Server-side state driving ----

    /** Switch (back) to the stacking-snow stage at the given stack count. */
    public void showStacks(int stacks, int maxStacks) {
        // Negative counts are clamped to 0, and a count of 0 makes the controller stop rather than
        // pick a stage.
        this.f_19804_.m_135381_(DATA_MAX_STACKS, maxStacks);
        this.f_19804_.m_135381_(DATA_STACKS, Math.max(0, stacks));
        this.f_19804_.m_135381_(DATA_STATE, STATE_STACKS);
    }

    /** Show the full burial, flagged for boss targets. */
    public void showBuried(boolean bossBurial) {
        this.f_19804_.m_135381_(DATA_BOSS, bossBurial);
        this.f_19804_.m_135381_(DATA_STATE, STATE_BURIED);
    }

    public void startBurst() {
        // Clearing the stack count keeps the tick from mirroring stacks again; the burst branch
        // returns before the stacking code anyway.
        this.burstAtTick = this.f_19797_;
        this.f_19804_.m_135381_(DATA_STACKS, 0);
        this.f_19804_.m_135381_(DATA_STATE, STATE_BURST);
    }

    // ---- Read by the client renderer ----

    public int getTargetId() { return this.f_19804_.m_135370_(DATA_TARGET); }
    public float getTargetWidth() { return this.f_19804_.m_135370_(DATA_WIDTH); }
    public float getTargetHeight() { return this.f_19804_.m_135370_(DATA_HEIGHT); }
    public int getStacks() { return this.f_19804_.m_135370_(DATA_STACKS); }
    public int getMaxStacks() { return this.f_19804_.m_135370_(DATA_MAX_STACKS); }
    public int getState() { return this.f_19804_.m_135370_(DATA_STATE); }
    public boolean isBossBurial() { return this.f_19804_.m_135370_(DATA_BOSS); }

    // ---- Tick ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client branch: it only follows the entity with the synced id and returns, leaving every
        // state change and removal to the server.
        if (this.m_9236_().m_5776_()) {
            Entity followed = this.m_9236_().m_6815_(getTargetId());
            if (followed != null) m_6034_(followed.m_20185_(), followed.m_20186_(), followed.m_20189_());
            return;
        }

        // Follow the target during the burst, then self-remove once the animation has had time to play.
        if (getState() == STATE_BURST) {
            // This branch runs before the target check below, so the burst keeps playing and is
            // removed on its timer even after the target has died; it only stops following.
            if (target != null && target.m_6084_()) m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            if (this.f_19797_ - burstAtTick > BURST_TICKS) this.m_146870_();
            return;
        }

        // The entity is discarded if the target is unset, fails m_6084_, is flagged by m_213877_,
        // or sits in another level.
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            this.m_146870_();
            return;
        }
        // Follow the target; while stacking, mirror its current stack count. The buried stage needs nothing.
        m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        if (getState() == STATE_BURIED) return;
        // A count of 0 from the manager means the effect ended without a burst. A new nonzero
        // count, such as 3 replacing 2, is written so the client controller sees it.
        int stacks = SnowBurialEffectManager.getStacks(target);
        if (stacks <= 0) {
            this.m_146870_(); // effect wore off without a burst
        } else if (stacks != getStacks()) {
            this.f_19804_.m_135381_(DATA_STACKS, stacks);
        }
    }

    // ---- Animation ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "snow", 0, state -> {
            int snowState = getState();
            if (snowState == STATE_BURST) return state.setAndContinue(BURST);
            if (snowState == STATE_BURIED && !isBossBurial()) return state.setAndContinue(BURY);

            // A non-boss burial returned BURY above, so only boss burials reach the buried case
            // here, and they are forced to the top stage, index 4. While stacking, the count is
            // capped the same way, so 7 stacks map to stack_4.
            int stacks = snowState == STATE_BURIED ? STACK.length - 1
                    : Math.min(getStacks(), STACK.length - 1);
            // The animation changes only on a rise: after 3, 4 and then 2 stacks, stack_4 stays
            // held with animatedStacks at 2. A later 3 then sets STACK[3].
            if (stacks > animatedStacks) {
                animatedStacks = stacks;
                currentStackAnimation = STACK[stacks];
            } else if (stacks < animatedStacks) {
                animatedStacks = stacks; // count dropped; keep the held animation
            }
            // currentStackAnimation stays null until a count above 0 has been seen, so an entity
            // with 0 stacks stops its controller and renders no stack clip.
            return currentStackAnimation == null ? PlayState.STOP : state.setAndContinue(currentStackAnimation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- Entity plumbing ----

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Nothing is read from or written to the tag, so target, burstAtTick and the synced state are
     * not restored from saved data.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
