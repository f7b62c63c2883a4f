// Stand-in for Forge's ProjectileImpactEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public void setImpactResult(ImpactResult newResult) {
        this.result = newResult;
    }

    /** Read by the projectile once the event is posted. */
    public ImpactResult getImpactResult() {
        return result;
    }

    public enum ImpactResult {
        /** The projectile hits as usual. */
        DEFAULT,
        /** The projectile flies through the entity it hit. */
        SKIP_ENTITY
    }
}
