// Stand-in for GeckoLib's AnimatableInstanceCache: only the members this mod calls.
package software.bernie.geckolib.core.animatable.instance;

public class AnimatableInstanceCache {
}
