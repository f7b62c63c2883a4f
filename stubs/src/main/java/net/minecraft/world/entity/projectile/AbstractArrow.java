// Stand-in for Minecraft's AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private static final ResourceKey<DamageType> ARROW =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "arrow"));
    private static final float GRAVITY = 0.05F;

    // pickup: who may pick the arrow up once it lands
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    // Shot by the shooter, from just under its eyes; a player's arrow may be picked up again.
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_146892_().f_82480_ - 0.1D, shooter.m_20189_());
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        flyAndHit();
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ * 0.99D, motion.f_82480_ * 0.99D - GRAVITY, motion.f_82481_ * 0.99D);
    }

    // An arrow deals its base damage times its speed, and is spent.
    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = m_19749_();
        double speed = Math.sqrt(m_20184_().m_82556_());
        int damage = (int) Math.ceil(Math.max(0.0D, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        DamageSource source = new DamageSource(ARROW, this, owner == null ? this : owner);
        target.m_6469_(source, (float) damage);
        m_146870_();
    }

    public enum Pickup {
        DISALLOWED,
        // what a player's arrow is
        ALLOWED
    }
}
