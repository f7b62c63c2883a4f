/*
 * Shows an ice prison around a frozen living entity and breaks it when the freeze ends. spawn
 * works only on a server level: it stores the target, sets a lifetime of the freeze duration plus
 * 10 ticks, and syncs the target's id, width and height. Each server tick pins the prison to the
 * target until the target is gone, dead, in another level, no longer frozen according to
 * FrostEffectManager, or past the lifetime. At that point shatter plays particles and sounds sized
 * from the synced dimensions and discards the prison. Client ticks only copy the followed entity's
 * position, looked up by id.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Cosmético anclado al blanco congelado: una prisión de hielo que sigue al blanco mientras
 * dura la congelación y, al terminar, estalla en fragmentos de hielo. En el cliente sigue
 * al blanco por su id sincronizado en {@code entityData}.
 */
public class FrostPrisonEntity extends Entity {

    /**
     * Id of the followed entity, read by client ticks to track it. It stays -1 until spawn sets
     * it.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET =
            SynchedEntityData.m_135353_(FrostPrisonEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Target width and height, copied at spawn. shatter sizes its burst from them, and the getters
     * expose them.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.m_135353_(FrostPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(FrostPrisonEntity.class, EntityDataSerializers.f_135029_);

    // Margen extra de vida sobre la duración de la congelación.
    private static final int LIFE_MARGIN_TICKS = 10;

    /**
     * Server-only and never saved, since m_7378_ and m_7380_ are empty. A reloaded prison has a
     * null target and shatters on its first server tick.
     */
    private LivingEntity target;
    // Vida por defecto; spawn la ajusta a la duración del efecto.
    private int maxLifeTicks = 40;

    public FrostPrisonEntity(EntityType<? extends FrostPrisonEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static void spawn(LivingEntity target, int effectDurationTicks) {
        // On a client level nothing is spawned.
        if (!(target.m_9236_() instanceof ServerLevel server)) return;
        FrostPrisonEntity prison = new FrostPrisonEntity(ModEntities.FROST_PRISON.get(), server);
        prison.target = target;
        // Example: a 60-tick freeze gives 70, so the prison shatters on tick 71 unless the freeze
        // ends sooner.
        prison.maxLifeTicks = effectDurationTicks + LIFE_MARGIN_TICKS;
        prison.f_19804_.m_135381_(DATA_TARGET, target.m_19879_());
        prison.f_19804_.m_135381_(DATA_WIDTH, target.m_20205_());
        prison.f_19804_.m_135381_(DATA_HEIGHT, target.m_20206_());
        prison.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), 0);
        server.m_7967_(prison);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_TARGET, -1);
        f_19804_.m_135372_(DATA_WIDTH, 0.6F);
        f_19804_.m_135372_(DATA_HEIGHT, 1.8F);
    }

    public float getTargetWidth() { return f_19804_.m_135370_(DATA_WIDTH); }
    public float getTargetHeight() { return f_19804_.m_135370_(DATA_HEIGHT); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // With the default id -1, or an entity the client does not have, the lookup gives null
            // and the prison keeps its last position.
            Entity followed = m_9236_().m_6815_(f_19804_.m_135370_(DATA_TARGET));
            if (followed != null) this.m_6034_(followed.m_20185_(), followed.m_20186_(), followed.m_20189_());
            return;
        }
        // isFrozen is checked every tick, so ending the freeze early shatters the prison without
        // waiting for maxLifeTicks.
        if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_()
                || !FrostEffectManager.isFrozen(target) || this.f_19797_ > maxLifeTicks) {
            shatter();
            return;
        }
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }

    // Estallido de fragmentos de hielo y sonidos al romperse/expirar la congelación.
    private void shatter() {
        if (m_9236_() instanceof ServerLevel server) {
            // Example with the default sizes 0.6 by 1.8: horizontal spread 0.36, centre 0.9 above
            // the feet, vertical spread 0.72.
            double w = getTargetWidth() * 0.6;
            double h = getTargetHeight();
            double cy = m_20186_() + h * 0.5;
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
                    m_20185_(), cy, m_20189_(), 40, w, h * 0.4, w, 0.15);
            server.m_8767_(ParticleTypes.f_175821_, m_20185_(), cy, m_20189_(), 24, w, h * 0.4, w, 0.08);
            // A null player means no one nearby is left out of hearing the sounds.
            server.m_6263_(null, m_20185_(), cy, m_20189_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.0F, 0.9F);
            server.m_6263_(null, m_20185_(), cy, m_20189_(), SoundEvents.f_144242_, SoundSource.HOSTILE, 0.8F, 1.3F);
        }
        m_146870_();
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * A plain add-entity packet, so clients create the prison and run their own follow ticks.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
