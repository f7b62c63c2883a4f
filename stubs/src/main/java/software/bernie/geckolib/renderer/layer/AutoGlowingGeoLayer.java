// Stand-in for GeckoLib's AutoGlowingGeoLayer: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T> {
}
