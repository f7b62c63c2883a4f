// Stand-in for GeckoLib's AnimationController: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Picks the animation an animatable plays: each frame its handler chooses one (or stops), unless a
 * triggered animation is running.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentAnimation;
    private RawAnimation triggeredAnimation;
    private String triggeredName;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a triggerable animation of this controller; false if it has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredName = animName;
        triggeredAnimation = animation;
        currentAnimation = animation;
        return true;
    }

    /** Ends the running triggered animation (as when it has played out). */
    public void finishTriggeredAnimation() {
        triggeredName = null;
        triggeredAnimation = null;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    /** One frame: a triggered animation keeps playing, otherwise the handler chooses. */
    public PlayState process(AnimationState<T> state) {
        if (triggeredAnimation != null) {
            currentAnimation = triggeredAnimation;
            return PlayState.CONTINUE;
        }
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) {
            currentAnimation = null;
        }
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
