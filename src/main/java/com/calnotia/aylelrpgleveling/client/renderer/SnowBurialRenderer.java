package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.SnowBurialEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for {@link SnowBurialEntity}: shows the state-appropriate
 * bones and applies the target's size as a non-uniform scale at render time
 * (the model itself is fixed-size).
 *
 * <p>While the entity's state is {@code 0} and it has stacks, a floating
 * counter showing {@code stacks/max} renders just above the entity.
 */
public class SnowBurialRenderer extends GeoEntityRenderer<SnowBurialEntity> {

    /** The render pass normalizes scale against this model's actual size. */
    private static final float MODEL_WIDTH = 0.6f;

    /**
     * For a target 1.8 tall and 0.6 wide, the model scales to 0.9 vertically and 1.0 horizontally.
     */
    private static final float MODEL_HEIGHT = 2.0f;

    /** Growing snow geo-groups, matching geo/snow_burial.geo.json. */
    private static final String[] STAGES = { "stage_1", "stage_2", "stage_3", "stage_4" };

    private static final float COUNTER_OFFSET = 0.75f;

    private static final float COUNTER_SCALE = 0.025f;

    private static final int COUNTER_COLOR = 0xFFE8F4FF;

    private static final int COUNTER_BACKGROUND = 0x55000000;

    public SnowBurialRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<SnowBurialEntity>() {
            private final ResourceLocation geo = rl("geo/snow_burial.geo.json");
            private final ResourceLocation tex = rl("textures/entity/snow_burial.png");
            private final ResourceLocation anim = rl("animations/snow_burial.animation.json");

            @Override
            public ResourceLocation getModelResource(SnowBurialEntity e) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(SnowBurialEntity e) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(SnowBurialEntity e) {
                return anim;
            }

            /**
             * Hides/shows the {@code stage_N} and {@code mound} geo-groups:
             * in state {@code 0} the stages up to the current stack count are
             * visible; in state {@code 1} (buried) every stage is visible;
             * otherwise all stages are hidden. The mound shows in state
             * {@code 2}, or when buried and the burial is not a boss burial.
             */
            @Override
            public void setCustomAnimations(SnowBurialEntity entity, long instanceId, AnimationState<SnowBurialEntity> state) {
                int snowState = entity.getState();
                int stacks = entity.getStacks();
                boolean buried = snowState == 1;
                for (int i = 0; i < STAGES.length; i++) {
                    CoreGeoBone stage = this.getAnimationProcessor().getBone(STAGES[i]);
                    if (stage != null) {
                        // In state 0, stage i shows only when stacks exceed i, so 2 stacks show
                        // stage_1 and stage_2. When buried, every stage shows whatever the stack
                        // count.
                        stage.setHidden(!buried && (snowState != 0 || stacks <= i));
                    }
                }
                CoreGeoBone mound = this.getAnimationProcessor().getBone("mound");
                if (mound != null) {
                    // The mound stays hidden except in state 2, or when buried and not a boss
                    // burial.
                    mound.setHidden((!buried || entity.isBossBurial()) && snowState != 2);
                }
            }
        });
        this.f_114477_ = 0f;
    }

    @Override
    public void m_7392_(SnowBurialEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                     MultiBufferSource bufferSource, int packedLight) {
        float height = entity.getTargetHeight();
        // Scale the fixed-size model to the target's size, never below 0.1.
        float sy = height / MODEL_HEIGHT;
        // Without the clamp, a zero-width target would flatten the model to nothing.
        float sxz = Math.max(0.1f, entity.getTargetWidth() / MODEL_WIDTH);
        // The push keeps the scale out of the counter, which is drawn after the pop at the
        // unscaled height.
        poseStack.m_85836_();
        poseStack.m_85841_(sxz, Math.max(0.1f, sy), sxz);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
        if (entity.getState() == 0 && entity.getStacks() > 0) {
            renderCounter(entity, height, poseStack, bufferSource);
        }
    }

    private void renderCounter(SnowBurialEntity entity, float height, PoseStack poseStack,
                               MultiBufferSource bufferSource) {
        Component text = Component.m_237110_("entity.aylelrpgleveling.snow_burial.counter",
            entity.getStacks(), entity.getMaxStacks());
        poseStack.m_85836_();
        // The counter sits at the raw target height, not the scaled one: 1.8 plus 0.75 gives 2.55
        // above the origin.
        poseStack.m_252880_(0f, height + COUNTER_OFFSET, 0f);
        poseStack.m_252781_(f_114476_.m_253208_());
        // The negative x and y make the font's downward y axis read upright and unmirrored.
        poseStack.m_85841_(-COUNTER_SCALE, -COUNTER_SCALE, COUNTER_SCALE);
        Font font = m_114481_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Half the text width to the left centres it. 0xF000F0 draws it at full brightness
        // whatever the surrounding light.
        font.m_272077_(text, -font.m_92852_(text) / 2f, 0f, COUNTER_COLOR,
            false, matrix, bufferSource, Font.DisplayMode.NORMAL, COUNTER_BACKGROUND, 0xF000F0);
        poseStack.m_85849_();
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }
}
