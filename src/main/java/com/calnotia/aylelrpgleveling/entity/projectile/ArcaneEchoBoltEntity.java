package com.calnotia.aylelrpgleveling.entity.projectile;

import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage.MageEchoArcaniqueSkill;
import com.calnotia.aylelrpgleveling.entity.ModEntities;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The bolt of Echo Arcanique.
 *
 * <p>Homes on its target without physics and deals the echo damage on contact. It expires
 * when the target is gone, in another level, or when its lifetime runs out.
 */
public class ArcaneEchoBoltEntity extends Projectile {

    /** Vertical offset of the bolt's visual centre above its position. */
    public static final float CENTER_HEIGHT = 0.15F;

    // Arcane dust palette.
    private static final Vector3f VIOLET = new Vector3f(0.72F, 0.30F, 1.00F);
    private static final Vector3f PINK = new Vector3f(1.00F, 0.42F, 0.92F);

    /**
     * The target is set only in launch, on the server. A bolt created any other way, or reloaded,
     * has none and is discarded on its first server tick.
     */
    private LivingEntity target;
    private int skillLevel;
    private int maxLifeTicks = 60;

    public ArcaneEchoBoltEntity(EntityType<? extends ArcaneEchoBoltEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** Creates a bolt at {@code origin}, aimed at {@code target}, and returns it. */
    public static ArcaneEchoBoltEntity launch(ServerPlayer caster, LivingEntity target,
                                              int skillLevel, Vec3 origin) {
        ArcaneEchoBoltEntity bolt = new ArcaneEchoBoltEntity(
                ModEntities.ARCANE_ECHO_BOLT.get(), caster.m_9236_());
        bolt.m_5602_(caster);
        bolt.target = target;
        bolt.skillLevel = skillLevel;

        double speed = MageConfigLoader.getEchoBoltSpeed();
        // Lifetime covers the configured max range at full speed, plus a short margin.
        bolt.maxLifeTicks = (int) Math.ceil(MageConfigLoader.getEchoMaxRangeBlocks() / speed) + 10;
        bolt.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, caster.m_146908_(), 0.0F);
        bolt.m_20256_(bolt.steer(speed));
        return bolt;
    }

    /** A velocity of {@code speed} pointing at the target's current bounding-box centre. */
    private Vec3 steer(double speed) {
        // The vector starts at the visual centre, the same point the hit test uses, so the aim and
        // the contact check agree.
        Vec3 to = target.m_20191_().m_82399_()
                .m_82546_(m_20182_().m_82520_(0.0D, CENTER_HEIGHT, 0.0D));
        double len = to.m_82553_();
        // Below a length of 1e-4 the bolt stops instead of dividing by a near-zero length. For
        // example, (3, 0, 4) with length 5 at speed 0.5 scales by 0.1 to give (0.3, 0, 0.4).
        return len < 1.0E-4 ? Vec3.f_82478_ : to.m_82490_(speed / len);
    }

    @Override
    protected void m_8097_() {
        // No synced data.
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            trail();
        } else {
            // The expiry checks run before the hit test, so a dead or out-of-level target is never
            // damaged.
            if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_()
                    || f_19797_ > maxLifeTicks) {
                m_146870_(); // settles without a hit
                return;
            }
            // Hit radius grows with the target's width; otherwise keep steering at it.
            double reach = 0.5D + target.m_20205_() * 0.6D;
            if (m_20182_().m_82520_(0.0D, CENTER_HEIGHT, 0.0D)
                    .m_82557_(target.m_20191_().m_82399_()) <= reach * reach) {
                impact();
                return;
            }
            m_20256_(steer(MageConfigLoader.getEchoBoltSpeed()));
            f_19812_ = true;
        }
        // Both sides move the bolt by its current velocity. The client has no target and simply
        // follows the velocity it last received.
        Vec3 move = m_20184_();
        m_6034_(m_20185_() + move.f_82479_, m_20186_() + move.f_82480_, m_20189_() + move.f_82481_);
    }

    private void impact() {
        // Damage and effects need a player owner on a server level. Without one, the bolt is still
        // discarded with no hit.
        if (m_19749_() instanceof ServerPlayer caster
                && m_9236_() instanceof ServerLevel server) {
            MageEchoArcaniqueSkill.dealEchoDamage(caster, target, this, skillLevel);

            Vec3 c = target.m_20191_().m_82399_();
            server.m_8767_(new DustParticleOptions(PINK, 1.6F),
                    c.f_82479_, c.f_82480_, c.f_82481_, 18, 0.35D, 0.45D, 0.35D, 0.02D);
            server.m_8767_(new DustParticleOptions(VIOLET, 1.4F),
                    c.f_82479_, c.f_82480_, c.f_82481_, 14, 0.5D, 0.5D, 0.5D, 0.02D);
            server.m_8767_(ParticleTypes.f_123810_,
                    c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.2D, 0.3D, 0.2D, 0.08D);
            server.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F, 1.5F);
        }
        m_146870_();
    }

    /** A colour-alternating dust sprite plus a faint extra particle every third tick along the flight. */
    private void trail() {
        double y = m_20186_() + CENTER_HEIGHT;
        // The dust colour alternates with tick parity: pink on even ticks, violet on odd ones.
        m_9236_().m_7106_(new DustParticleOptions((f_19797_ % 2 == 0) ? PINK : VIOLET, 1.1F),
                m_20185_(), y, m_20189_(), 0.0D, 0.0D, 0.0D);
        if (f_19797_ % 3 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_,
                    m_20185_(), y, m_20189_(), 0.0D, -0.01D, 0.0D);
        }
    }

    /**
     * Nothing is saved, which is why a reloaded bolt has no target and no skill level.
     */
    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
