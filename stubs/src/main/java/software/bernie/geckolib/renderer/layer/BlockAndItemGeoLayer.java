// Stand-in for GeckoLib's BlockAndItemGeoLayer: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public abstract class BlockAndItemGeoLayer<T> {
}
