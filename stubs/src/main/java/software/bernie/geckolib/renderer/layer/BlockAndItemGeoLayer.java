// Stand-in for GeckoLib's BlockAndItemGeoLayer: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Draws an item at each bone that asks for one. */
public class BlockAndItemGeoLayer<T extends Entity & GeoAnimatable> extends GeoRenderLayer<T> {
    public BlockAndItemGeoLayer(GeoEntityRenderer<T> renderer) {
        super(renderer);
    }

    /** The item to draw at the bone, or null for none. */
    protected ItemStack getStackForBone(GeoBone bone, T animatable) {
        return null;
    }

    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) {
        return ItemDisplayContext.FIXED;
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, MultiBufferSource bufferSource,
                              float partialTick, int packedLight, int packedOverlay) {
        ItemStack stack = getStackForBone(bone, animatable);
        if (stack == null) {
            return;
        }
        // Nothing moves the pose to the bone between push and pop, so the item is drawn at the
        // renderer's scaled origin; GeckoLib first translates and rotates to the bone's pivot.
        poseStack.m_85836_();
        renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable,
                                      MultiBufferSource bufferSource, float partialTick, int packedLight,
                                      int packedOverlay) {
        LivingEntity holder = animatable instanceof LivingEntity living ? living : null;
        Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(holder, stack,
                getTransformTypeForStack(bone, stack, animatable), false, poseStack, bufferSource, packedLight);
    }
}
