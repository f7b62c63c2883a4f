/*
 * Renders the Item Buyer with GeckoLib, using an inline model that points at its geometry, texture
 * and animation files. On each animation pass the model adds the entity's clamped look angles to
 * the animated "head" bone, so the head tracks where the entity looks without overturning. An
 * auto-glowing layer is added on top.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for the Item Buyer: a GeckoLib model whose head follows the look direction within limits,
 * plus an auto-glowing layer.
 */
public class ItemBuyerRenderer extends GeoEntityRenderer<ItemBuyerEntity> {
    /**
     * Limits in degrees: negative pitch (looking up) is capped at 15, positive (looking down) at
     * 10, and yaw at 45 either way.
     */
    private static final float MAX_PITCH_UP = 15.0F;
    private static final float MAX_PITCH_DOWN = 10.0F;
    private static final float MAX_YAW = 45.0F;

    public ItemBuyerRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<ItemBuyerEntity>() {
            private final ResourceLocation geo = ItemBuyerRenderer.rl("geo/item_buyer.geo.json");
            private final ResourceLocation tex = ItemBuyerRenderer.rl("textures/entity/item_buyer.png");
            private final ResourceLocation anim = ItemBuyerRenderer.rl("animations/item_buyer.animation.json");

            @Override
            public ResourceLocation getModelResource(ItemBuyerEntity entity) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(ItemBuyerEntity entity) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(ItemBuyerEntity entity) {
                return anim;
            }

            @Override
            public void setCustomAnimations(ItemBuyerEntity animatable, long instanceId,
                    AnimationState<ItemBuyerEntity> state) {
                // Models without a bone named "head" simply get no look tracking.
                CoreGeoBone head = getAnimationProcessor().getBone("head");
                if (head == null) {
                    return;
                }
                EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
                // Without entity model data there are no look angles to apply, so the animated
                // pose is left as it is.
                if (data == null) {
                    return;
                }
                // Add the clamped look angles (degrees to radians) on top of the animated head rotation.
                head.setRotX(head.getRotX()
                        + Mth.m_14036_(data.headPitch(), -MAX_PITCH_UP, MAX_PITCH_DOWN) * 0.017453292F);
                // For example, a net head yaw of 60 degrees is clamped to 45 and adds 0.785 rad to
                // the bone's animated yaw.
                head.setRotY(head.getRotY() + Mth.m_14036_(data.netHeadYaw(), -MAX_YAW, MAX_YAW) * 0.017453292F);
            }
        });
        // Shadow radius of 0.7 blocks under the entity.
        this.f_114477_ = 0.7F;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }
}
