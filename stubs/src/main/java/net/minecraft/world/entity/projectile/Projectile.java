// Stand-in for Minecraft's Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    // setOwner
    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    // getOwner
    @Override
    public Entity m_19749_() {
        return owner;
    }

    // shoot(x, y, z, velocity, inaccuracy): sends the projectile along the direction, a little off by the inaccuracy
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).m_82541_();
        double spread = 0.0172275D * inaccuracy;
        Vec3 motion = new Vec3(direction.f_82479_ + (f_19796_.m_188500_() - 0.5D) * 2.0D * spread,
                direction.f_82480_ + (f_19796_.m_188500_() - 0.5D) * 2.0D * spread,
                direction.f_82481_ + (f_19796_.m_188500_() - 0.5D) * 2.0D * spread).m_82490_(velocity);
        m_20256_(motion);
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        this.f_19859_ = m_146908_();
    }

    // shootFromRotation(shooter, xRot, yRot, zRot, velocity, inaccuracy): along the shooter's view, with its motion
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        float rad = (float) (Math.PI / 180.0D);
        double x = -Mth.m_14031_(yRot * rad) * Mth.m_14089_(xRot * rad);
        double y = -Mth.m_14031_((xRot + zRot) * rad);
        double z = Mth.m_14089_(yRot * rad) * Mth.m_14089_(xRot * rad);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ + shooterMotion.f_82479_,
                motion.f_82480_ + (shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_),
                motion.f_82481_ + shooterMotion.f_82481_);
    }

    // onHitEntity
    protected void m_5790_(EntityHitResult hit) {
    }

    // onHitBlock
    protected void m_8060_(BlockHitResult hit) {
    }

    /**
     * One step of flight for the projectiles that fly by their motion: the entities the path
     * crosses are tried nearest first (never the owner) and the first one not skipped is hit,
     * then the projectile moves on unless the hit removed it.
     */
    void flyAndHit() {
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        List<Entity> crossed = new ArrayList<>();
        Map<Entity, Double> distances = new HashMap<>();
        if (m_9236_() != null) {
            AABB swept = m_20191_().m_82369_(motion).m_82400_(1.0D);
            List<Entity> candidates = m_9236_().m_6249_(this, swept, this::canHit);
            for (Entity candidate : candidates) {
                Optional<Vec3> at = candidate.m_20191_().m_82400_(0.3D).m_82371_(from, to);
                if (at.isPresent()) {
                    crossed.add(candidate);
                    distances.put(candidate, from.m_82557_(at.get()));
                }
            }
            crossed.sort(Comparator.comparingDouble(distances::get));
        }
        for (Entity hit : crossed) {
            EntityHitResult result = new EntityHitResult(hit);
            // Forge: ProjectileImpactEvent; SKIP_ENTITY passes through this entity, cancelled the projectile flies on.
            ProjectileImpactEvent event = new ProjectileImpactEvent(this, result);
            if (MinecraftForge.EVENT_BUS.post(event)) break;
            if (event.getImpactResult() == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) continue;
            m_5790_(result);
            f_19812_ = true;
            break;
        }
        if (!m_213877_()) m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    private boolean canHit(Entity entity) {
        return entity != owner && entity.m_6084_() && entity.m_6087_() && !entity.m_5833_();
    }
}
