/*
 * Drives a short-lived GeckoLib projectile for the class master's elemental attack. execute builds
 * a live shot that has an owner, a living target and an element byte, while demo builds a preview
 * that only climbs. On the server, each tick re-aims the live shot at its target at the element's
 * speed. It calls impact once the shot is within reach, and discards it when the target is lost or
 * after 120 ticks; the demo is discarded after 40 ticks. On the client, the tick only draws trail
 * particles for the synced element, and both sides then move the entity by adding its velocity to
 * its position.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Proyectil temporal del ataque elemental del Maestro de Clase. Al impactar ejecuta el
 * efecto de su elemento (Fuego/Agua/Viento) a través de {@link CalnotiaRPGAPI#executeHostileByNpc}
 * y se destruye con partículas temáticas. El elemento se sincroniza al cliente.
 */
public class ClassMasterSpellProjectileEntity extends Projectile implements GeoEntity {

    // Elementos del ataque
    public static final byte FIRE = 0;
    /**
     * Element codes kept in the synced byte. impact and trail only switch on WATER and WIND, so
     * FIRE and any other value take the fire branch.
     */
    public static final byte WATER = 1;
    public static final byte WIND = 2;

    /**
     * Synced so the client, which never learns the target, can still pick trail particles. m_8097_
     * registers it with FIRE as the default.
     */
    private static final EntityDataAccessor<Byte> DATA_ELEMENT =
            SynchedEntityData.m_135353_(ClassMasterSpellProjectileEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Speeds are in blocks per tick, because the tick adds the velocity straight to the position:
     * 0.90 per tick is 18 blocks per second at 20 ticks per second.
     */
    private static final double SPEED_BOLT = 0.90;    // Fuego/Agua: orientada al blanco
    private static final double SPEED_TORNADO = 0.55; // Viento: más lenta
    private static final double DEMO_SPEED = 0.80;    // vuelo vertical en la vista previa
    /**
     * Ages are compared to f_19797_ with >, so a live shot lasts through tick 120 and is discarded
     * on tick 121.
     */
    private static final int MAX_LIFE_TICKS = 120;    // ~6 s
    private static final int DEMO_LIFE_TICKS = 40;    // ~2 s

    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.class_master_spell.spin");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Held only in memory, since m_7378_ and m_7380_ save nothing. A shot reloaded from disk has a
     * null target and is discarded on its first server tick.
     */
    private LivingEntity target;
    private boolean demo;

    public ClassMasterSpellProjectileEntity(EntityType<? extends ClassMasterSpellProjectileEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // vuela en línea recta, ignora bloques
    }

    /** Crea el proyectil que persigue al objetivo y luego aplica el poder elemental. */
    public static ClassMasterSpellProjectileEntity execute(Level level, LivingEntity owner, LivingEntity target,
                                                           byte element, Vec3 origin) {
        ClassMasterSpellProjectileEntity p = new ClassMasterSpellProjectileEntity(ModEntities.CLASS_MASTER_SPELL.get(), level);
        p.m_5602_(owner);
        // The element must be set before steerTowards below, which reads it back through
        // getElement to choose the feet or the torso as the aim point.
        p.f_19804_.m_135381_(DATA_ELEMENT, element);
        p.target = target;
        // El viento sale a la altura de los pies del mago.
        Vec3 start = element == WIND
                ? new Vec3(origin.f_82479_, owner.m_20186_(), origin.f_82481_)
                : origin;
        // Yaw comes from the owner and pitch is fixed at 0. The position uses start, so only the
        // wind shot is lowered to the owner's feet.
        p.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, owner.m_146908_(), 0.0F);
        // Velocity is set at spawn so the very first tick already moves toward the target.
        p.m_20256_(p.steerTowards(target, element == WIND ? SPEED_TORNADO : SPEED_BOLT));
        return p;
    }

    // Velocidad hacia el blanco con la rapidez dada.
    private Vec3 steerTowards(LivingEntity t, double speed) {
        // Viento apunta a los pies; Fuego/Agua al torso.
        Vec3 aim = getElement() == WIND
                ? new Vec3(t.m_20185_(), t.m_20186_(), t.m_20189_())
                : t.m_20191_().m_82399_();
        // Example: an aim point 3 blocks along x and 4 along z gives d = (3, 0, 4) and len 5. At
        // speed 0.90 the scale is 0.18, so the velocity is (0.54, 0, 0.72).
        Vec3 d = aim.m_82546_(this.m_20182_());
        double len = d.m_82553_();
        // When the shot sits on the aim point the length is near zero, so a zero vector is
        // returned instead of dividing by it.
        return len < 1.0E-4 ? Vec3.f_82478_ : d.m_82490_(speed / len);
    }

    /** Vista previa: vuela hacia arriba sin objetivo ni daño. */
    public static ClassMasterSpellProjectileEntity demo(Level level, LivingEntity owner, byte element, Vec3 origin) {
        ClassMasterSpellProjectileEntity p =
                new ClassMasterSpellProjectileEntity(ModEntities.CLASS_MASTER_SPELL.get(), level);
        p.m_5602_(owner);
        p.f_19804_.m_135381_(DATA_ELEMENT, element);
        p.demo = true;
        p.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, owner.m_146908_(), 0.0F);
        // Flies straight up with no steering, because the demo branch of the tick never calls
        // steerTowards. At 0.80 per tick it climbs about 32 blocks before the 40-tick limit.
        p.m_20334_(0.0, DEMO_SPEED, 0.0);
        return p;
    }

    public byte getElement() { return this.f_19804_.m_135370_(DATA_ELEMENT); }

    @Override
    protected void m_8097_() { this.f_19804_.m_135372_(DATA_ELEMENT, FIRE); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client side only draws the trail, then falls through to the movement below using the
        // velocity synced from the server.
        if (m_9236_().m_5776_()) {
            trail();
        } else {
            if (demo) {
                if (this.f_19797_ > DEMO_LIFE_TICKS) { m_146870_(); return; }
            } else {
                // Any of these ends the live shot with no effect: no target, a dead target, a
                // target in another level, or an age past MAX_LIFE_TICKS.
                if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_()
                        || this.f_19797_ > MAX_LIFE_TICKS) {
                    m_146870_();
                    return;
                }
                // Reach grows with the target's width. A 0.6-wide target gives 0.6 + 0.36 = 0.96
                // blocks, which is compared below as 0.9216 against the squared distance.
                double reach = 0.6 + target.m_20205_() * 0.6;
                // El viento compara contra los pies; Fuego/Agua contra el torso.
                Vec3 center = getElement() == WIND ? target.m_20182_() : target.m_20191_().m_82399_();
                if (this.m_20182_().m_82557_(center) <= reach * reach) {
                    impact();
                    return;
                }
                // Re-aimed every tick so it follows a moving target, and f_19812_ is set after the
                // velocity changes.
                m_20256_(steerTowards(target, getElement() == WIND ? SPEED_TORNADO : SPEED_BOLT));
                this.f_19812_ = true;
            }
        }
        // Manual movement for every path that did not return: one velocity step per tick.
        Vec3 m = this.m_20184_();
        this.m_6034_(this.m_20185_() + m.f_82479_, this.m_20186_() + m.f_82480_, this.m_20189_() + m.f_82481_);
    }

    private void impact() {
        Entity owner = this.m_19749_();
        // With no living owner, or on a non-server level, no effect and no particles happen, but
        // the shot is still discarded below.
        if (owner instanceof LivingEntity caster && this.m_9236_() instanceof ServerLevel server) {
            // Efecto elemental real del ataque.
            CalnotiaRPGAPI.executeHostileByNpc(caster, this, target);
            // The burst is centred on the target's box for every element, including the wind shot
            // that aimed at the feet.
            Vec3 c = target.m_20191_().m_82399_();
            switch (getElement()) {
                case WATER -> server.m_8767_(ParticleTypes.f_123769_, c.f_82479_, c.f_82480_, c.f_82481_, 40, 0.5, 0.5, 0.5, 0.2);
                case WIND -> server.m_8767_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_, c.f_82481_, 25, 0.5, 0.8, 0.5, 0.05);
                default -> server.m_8767_(ParticleTypes.f_123744_, c.f_82479_, c.f_82480_, c.f_82481_, 30, 0.4, 0.5, 0.4, 0.05);
            }
        }
        m_146870_();
    }

    private void trail() {
        switch (getElement()) {
            case WATER -> m_9236_().m_7106_(ParticleTypes.f_123803_, m_20185_(), m_20186_() + 0.25, m_20189_(), 0, 0, 0);
            case WIND -> m_9236_().m_7106_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.3, m_20189_(), 0, 0.02, 0);
            default -> m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.25, m_20189_(), 0, 0, 0);
        }
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single looping spin with zero transition ticks.
        controllers.add(new AnimationController<>(this, "spin", 0, state -> state.setAndContinue(SPIN)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
