// Stand-in for GeckoLib's AutoGlowingGeoLayer: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Draws the "_glowmask" texture of the model at full brightness (nothing is drawn here). */
public class AutoGlowingGeoLayer<T extends Entity & GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoEntityRenderer<T> renderer) {
        super(renderer);
    }
}
