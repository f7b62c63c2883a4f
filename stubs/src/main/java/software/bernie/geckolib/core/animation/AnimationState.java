// Stand-in for GeckoLib's AnimationState: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationState<T> {
}
