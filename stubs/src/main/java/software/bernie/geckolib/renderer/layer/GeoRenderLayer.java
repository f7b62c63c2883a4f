// Stand-in for GeckoLib's GeoRenderLayer: an extra render pass over a GeckoLib model.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public abstract class GeoRenderLayer<T extends Entity & GeoAnimatable> {
    protected final GeoEntityRenderer<T> renderer;

    public GeoRenderLayer(GeoEntityRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /** Called for each bone of the model as it is drawn. */
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, MultiBufferSource bufferSource,
                              float partialTick, int packedLight, int packedOverlay) {
    }
}
