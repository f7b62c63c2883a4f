// Stand-in for GeckoLib's GeoEntityRenderer: only the members this mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders an entity with a GeckoLib model: each frame the entity's controllers choose their
 * animations, the model's custom tweaks run, then the layers get each bone. No geometry is drawn.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    private float scaleWidth = 1.0F;
    private float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    // getTextureLocation
    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    // render
    @Override
    @SuppressWarnings("unchecked")
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // Limb swing and isMoving are always zero and false, and the model data below always says
        // not sitting and not a child; GeckoLib derives these from the entity's movement, riding
        // and age.
        AnimationState<T> state = new AnimationState<>(entity, 0.0F, 0.0F, partialTick, false);
        if (entity instanceof LivingEntity living) {
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false,
                    living.f_20885_ - living.f_20883_, living.m_146909_()));
        }
        AnimatableManager<T> manager = (AnimatableManager<T>) entity.getAnimatableInstanceCache()
                .getManagerForId(entity.m_19879_());
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state);
        }
        model.setCustomAnimations(entity, entity.m_19879_(), state);

        // The render type is fetched and then discarded, and bones are visited as a flat list
        // without their parents' transforms, whereas GeckoLib draws each bone's cubes with that
        // type.
        model.getRenderType(entity, m_5478_(entity));
        poseStack.m_85836_();
        poseStack.m_85841_(scaleWidth, scaleHeight, scaleWidth);
        for (CoreGeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            if (bone instanceof GeoBone geoBone && !geoBone.isHidden()) {
                for (GeoRenderLayer<T> layer : renderLayers) {
                    layer.renderForBone(poseStack, entity, geoBone, bufferSource, partialTick, packedLight,
                            OverlayTexture.f_118083_);
                }
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
