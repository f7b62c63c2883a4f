/*
 * Draws the class master with a GeckoLib model and turns its head bone toward where the entity
 * looks, adding to whatever rotation the animation already gave it. On each frame,
 * setCustomAnimations reads the head pitch and yaw from the entity model data, limits them,
 * converts them to radians and adds them to the head bone. Two render layers follow. One is the
 * GeckoLib glowing layer. The other places the entity's fusion card item on the bones named card_l
 * and card_r, turned and scaled inside its own pushed pose.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

public class ClassMasterRenderer extends GeoEntityRenderer<ClassMasterEntity> {

    /**
     * Head turn limits in degrees. Pitch is limited to -20 to 15, so one direction reaches further
     * than the other; yaw is limited to ±50.
     */
    private static final float MAX_PITCH_UP = 20.0F;
    private static final float MAX_PITCH_DOWN = 15.0F;
    private static final float MAX_YAW = 50.0F;
    /**
     * Uniform scale applied to the card before it is drawn, which halves its size on every axis.
     */
    private static final float CARD_SCALE = 0.5F;

    public ClassMasterRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/class_master.geo.json");
            private final ResourceLocation tex = rl("textures/entity/class_master.png");
            private final ResourceLocation anim = rl("animations/class_master.animation.json");

            @Override public ResourceLocation getModelResource(ClassMasterEntity e) { return geo; }
            @Override public ResourceLocation getTextureResource(ClassMasterEntity e) { return tex; }
            @Override public ResourceLocation getAnimationResource(ClassMasterEntity e) { return anim; }

            @Override
            public void setCustomAnimations(ClassMasterEntity animatable, long instanceId,
                                            AnimationState<ClassMasterEntity> state) {
                // If the loaded model has no bone named head, the method returns early and the
                // head keeps only its animated rotation.
                CoreGeoBone head = this.getAnimationProcessor().getBone("head");
                if (head == null) return;
                EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
                if (data == null) return;
                // Example: a head pitch of -35 becomes -20 and a yaw of 70 becomes 50. Values
                // already inside the range pass through unchanged.
                float pitch = Mth.m_14036_(data.headPitch(), -MAX_PITCH_UP, MAX_PITCH_DOWN);
                float yaw = Mth.m_14036_(data.netHeadYaw(), -MAX_YAW, MAX_YAW);
                // Degrees to radians.
                head.setRotX(head.getRotX() + pitch * 0.017453292F);
                // The converted angle is added to the bone's current rotation rather than
                // replacing it, so the animated pose and the look direction combine.
                head.setRotY(head.getRotY() + yaw * 0.017453292F);
            }
        });
        // Shadow radius under the entity.
        this.f_114477_ = 0.5F;

        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Cards in the hands: the ItemStack is editable data (fusion), not baked into the texture.
        this.addRenderLayer(new BlockAndItemGeoLayer<>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, ClassMasterEntity animatable) {
                String name = bone.getName();
                // Both hand bones show the same card. Returning null for any other bone, or when
                // the card stack is empty, means nothing is drawn there.
                if (!"card_l".equals(name) && !"card_r".equals(name)) return null;
                ItemStack card = animatable.getFusionCard();
                return card.m_41619_() ? null : card;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack,
                                                                  ClassMasterEntity animatable) {
                // Every card is drawn with the FIXED item transform, whichever hand bone holds it.
                return ItemDisplayContext.FIXED;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                              ClassMasterEntity animatable, MultiBufferSource bufferSource,
                                              float partialTick, int packedLight, int packedOverlay) {
                // This push is matched by the pop after the super call, so the 180-degree turn
                // about Y and the scaling only affect this card.
                poseStack.m_85836_();
                // Turn the card around and shrink it to fit the hands.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
                poseStack.m_85841_(CARD_SCALE, CARD_SCALE, CARD_SCALE);
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource,
                        partialTick, packedLight, packedOverlay);
                poseStack.m_85849_();
            }
        });
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }
}
