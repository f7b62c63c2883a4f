// Stand-in for Minecraft's PathNavigation (returned by Mob.getNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Walks the mob in a straight line toward where it was sent; no terrain is in the way here.
 */
public class PathNavigation {
    private static final double ARRIVED = 0.5D;
    private static final float DEFAULT_RANGE = 16.0F;
    private static final double STEP_HEIGHT = 1.0D;

    private final Mob mob;
    private Entity targetEntity;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;
    private boolean moving;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    // moveTo(entity, speed): follows the entity
    public boolean m_5624_(Entity target, double speedModifier) {
        if (!reachable(target)) return false;
        this.targetEntity = target;
        this.speedModifier = speedModifier;
        this.moving = true;
        return true;
    }

    // moveTo(x, y, z, speed)
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speedModifier;
        this.moving = true;
        return true;
    }

    // stop
    public void m_26573_() {
        this.moving = false;
        this.targetEntity = null;
    }

    // createPath(entity, accuracy): a path exists to an entity of the same level within follow range;
    // it gets there only at the walker's own height (the walk keeps y: there is nothing to climb)
    public Path m_6570_(Entity target, int accuracy) {
        if (target == null) return null;
        return new Path(target.m_20183_(), reachable(target)
                && Math.abs(target.m_20186_() - mob.m_20186_()) <= STEP_HEIGHT);
    }

    // tick: one step toward the destination (called by the mob each server tick)
    public void m_7638_() {
        if (!moving) return;
        if (targetEntity != null) {
            if (!targetEntity.m_6084_() || targetEntity.m_9236_() != mob.m_9236_()) {
                m_26573_();
                return;
            }
            targetX = targetEntity.m_20185_();
            targetY = targetEntity.m_20186_();
            targetZ = targetEntity.m_20189_();
        }
        double dx = targetX - mob.m_20185_();
        double dz = targetZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < ARRIVED) {
            if (targetEntity == null) m_26573_();
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        double step = Math.min(distance, speedModifier * (speed == null ? 0.0D : speed.m_22135_()));
        if (step <= 0.0D) return;
        mob.m_6034_(mob.m_20185_() + dx / distance * step, mob.m_20186_(), mob.m_20189_() + dz / distance * step);
        mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
    }

    private boolean reachable(Entity target) {
        if (target.m_9236_() != mob.m_9236_()) return false;
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        double range = follow == null ? DEFAULT_RANGE : follow.m_22135_();
        return mob.m_20280_(target) <= range * range;
    }
}
