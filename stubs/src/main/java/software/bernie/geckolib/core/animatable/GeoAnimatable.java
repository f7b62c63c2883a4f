// Stand-in for GeckoLib's GeoAnimatable: only the members this mod calls.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
