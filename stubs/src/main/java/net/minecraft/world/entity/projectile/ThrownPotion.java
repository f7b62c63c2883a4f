// Stand-in for Minecraft's ThrownPotion: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    private static final EntityType<ThrownPotion> TYPE =
            EntityType.Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("potion");
    private static final double SPLASH_RANGE_SQR = 16.0D;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(TYPE, shooter, level);
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    // On hitting an entity the potion breaks: everyone living within four blocks gets its
    // effects, weaker the farther they stand (the one hit gets them in full).
    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().m_5776_()) return;
        List<MobEffectInstance> effects = PotionUtils.m_43547_(m_7846_());
        if (!effects.isEmpty()) {
            AABB area = m_20191_().m_82377_(4.0D, 2.0D, 4.0D);
            for (LivingEntity living : m_9236_().m_6443_(LivingEntity.class, area, e -> true)) {
                double distanceSqr = m_20280_(living);
                if (distanceSqr >= SPLASH_RANGE_SQR) continue;
                double scale = living == hit.m_82443_() ? 1.0D : 1.0D - Math.sqrt(distanceSqr) / 4.0D;
                for (MobEffectInstance effect : effects) {
                    if (splashesInstantly(living, effect, scale)) continue;
                    int duration = effect.m_19544_().m_8093_() ? 1 : (int) (scale * effect.m_19557_() + 0.5D);
                    if (duration > 0) {
                        living.m_147207_(new MobEffectInstance(effect.m_19544_(), duration, effect.m_19564_(),
                                effect.m_19571_(), true, true), this);
                    }
                }
            }
        }
        m_146870_();
    }

    // Instant health / instant damage act at once on a splash, weaker with distance: a heal, or a
    // hurt as indirect magic from the potion and its thrower (undead take them the other way round).
    private boolean splashesInstantly(LivingEntity living, MobEffectInstance effect, double scale) {
        MobEffect kind = effect.m_19544_();
        if (kind != MobEffects.f_19601_ && kind != MobEffects.f_19602_) return false;
        if ((kind == MobEffects.f_19601_) != living.m_21222_()) {
            living.m_5634_((float) (scale * (4 << effect.m_19564_())));
        } else {
            living.m_6469_(m_9236_().m_269111_().m_269104_(this, m_19749_()), (float) (scale * (6 << effect.m_19564_())));
        }
        return true;
    }
}
