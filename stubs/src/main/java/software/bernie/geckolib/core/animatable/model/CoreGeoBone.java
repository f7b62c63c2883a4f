// Stand-in for GeckoLib's CoreGeoBone: only the members this mod calls.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
}
