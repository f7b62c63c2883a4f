// Stand-in for GeckoLib's GeoEntity: only the members this mod calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** An entity with GeckoLib animations (both sides of the game share one JVM here). */
public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation of one of the entity's controllers. */
    default void triggerAnim(String controllerName, String animName) {
        AnimatableManager<?> manager = getAnimatableInstanceCache().getManagerForId(0L);
        manager.tryTriggerAnimation(controllerName, animName);
    }
}
