// Stand-in for GeckoLib's AnimationController: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationController<T> {
}
