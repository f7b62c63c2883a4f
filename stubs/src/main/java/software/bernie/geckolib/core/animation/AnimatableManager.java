// Stand-in for GeckoLib's AnimatableManager: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance, registered by the animatable on creation. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.added) {
            controllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    /** Starts the named triggerable animation on the named controller (null: any controller that has it). */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : controllers.values()) {
            if ((controllerName == null || controller.getName().equals(controllerName))
                    && controller.tryTriggerAnimation(animName)) {
                return;
            }
        }
    }

    public static final class ControllerRegistrar {
        private final java.util.List<AnimationController<?>> added = new java.util.ArrayList<>();

        public ControllerRegistrar add(AnimationController<?> controller) {
            added.add(controller);
            return this;
        }
    }
}
