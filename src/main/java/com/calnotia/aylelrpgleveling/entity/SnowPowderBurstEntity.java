/*
 * The server follows the owner by reference and the client follows it through the synced owner id.
 * spawn works only for an owner in a ServerLevel, and it stores the owner id and a duration of at
 * least one tick in synced data. The animation controller compares the tick count with the synced
 * duration to choose between the pop-and-linger sequence and the fade.
 */
package com.calnotia.aylelrpgleveling.entity;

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
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A white powder burst that rides its owner. On the server it follows the owner
 * and discards itself after the duration plus a short fade. While the duration
 * lasts it shows a one-shot pop then loops a steady powder state; when the
 * duration ends it fades out instead.
 */
public class SnowPowderBurstEntity extends Entity implements GeoEntity {

    /**
     * Entity id of the owner, -1 until spawn sets it; the client follows whichever entity has this
     * id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.m_135353_(SnowPowderBurstEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Defaults to 40 ticks; spawn replaces it with the requested duration, clamped to at least 1.
     */
    private static final EntityDataAccessor<Integer> DATA_DURATION =
            SynchedEntityData.m_135353_(SnowPowderBurstEntity.class, EntityDataSerializers.f_135028_);

    // Ticks the fade-out is given after the duration ends, before discard.
    public static final int FADE_TICKS = 12;

    private static final RawAnimation POP_THEN_LINGER =
            RawAnimation.begin().thenPlay("animation.snow_powder_burst.pop")
                    .thenLoop("animation.snow_powder_burst.linger");
    private static final RawAnimation FADE =
            RawAnimation.begin().thenPlayAndHold("animation.snow_powder_burst.fade");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set only in spawn, so it is null on the client and on any instance that spawn did not
     * create.
     */
    private LivingEntity owner;

    public SnowPowderBurstEntity(EntityType<? extends SnowPowderBurstEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static void spawn(LivingEntity owner, int durationTicks) {
        // Returns without spawning anything when the owner's level is not a ServerLevel.
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        SnowPowderBurstEntity entity = new SnowPowderBurstEntity(ModEntities.SNOW_POWDER_BURST.get(), level);
        entity.owner = owner;
        entity.f_19804_.m_135381_(DATA_OWNER, owner.m_19879_());
        // A duration of 0 or below becomes 1, so even then the pop plays for one tick before the
        // fade takes over.
        entity.f_19804_.m_135381_(DATA_DURATION, Math.max(1, durationTicks));
        entity.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), 0);
        level.m_7967_(entity);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER, -1);
        this.f_19804_.m_135372_(DATA_DURATION, 40);
    }

    public int getDuration() { return this.f_19804_.m_135370_(DATA_DURATION); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            // Client branch: it tracks the synced owner id and leaves removal to the server.
            Entity followed = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_OWNER));
            if (followed != null) m_6034_(followed.m_20185_(), followed.m_20186_(), followed.m_20189_());
            return;
        }
        // Live for the duration plus a short linger so it fades once it ends.
        if (owner == null || owner.m_213877_() || owner.m_9236_() != this.m_9236_()
                || this.f_19797_ > getDuration() + FADE_TICKS) {
            // For a duration of 40, the entity is discarded once the tick count exceeds 52.
            // Removal checks only that the owner is unset, flagged by m_213877_ or in another
            // level, so this path keeps following an owner until then.
            this.m_146870_();
            return;
        }
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The choice is made again on every animation pass: with duration 40, ticks 0 to 39 use
        // POP_THEN_LINGER, and from tick 40 the FADE clip plays and holds until the server
        // discards the entity.
        controllers.add(new AnimationController<>(this, "powder", 0,
                state -> state.setAndContinue(this.f_19797_ < getDuration() ? POP_THEN_LINGER : FADE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * No tag data is kept, so the owner and duration are not restored from saved data.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
