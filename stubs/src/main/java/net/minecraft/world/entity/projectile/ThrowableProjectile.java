// Stand-in for Minecraft's ThrowableProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    // Thrown by the shooter, from just under its eyes.
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_146892_().f_82480_ - 0.1D, shooter.m_20189_());
        m_5602_(shooter);
    }

    // getGravity
    protected float m_7139_() {
        return 0.03F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        flyAndHit();
        Vec3 motion = m_20184_();
        // Minecraft slows to 0.8 in water and skips gravity for no-gravity entities; this stub
        // never does.
        m_20334_(motion.f_82479_ * 0.99D, motion.f_82480_ * 0.99D - m_7139_(), motion.f_82481_ * 0.99D);
    }
}
