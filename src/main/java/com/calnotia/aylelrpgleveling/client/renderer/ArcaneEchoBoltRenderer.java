/*
 * Draws the bolt each frame as four quads turned to face the camera: three centred glow quads of
 * shrinking size in purple, magenta and near-white, then a star quad spun by the entity's age. One
 * sine/cosine offset taken from age shifts every quad equally, so the stack wobbles as one. The
 * glow quads share one vertex consumer and the star uses a second, all inside a single push/pop of
 * the pose stack.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.projectile.ArcaneEchoBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Arcane Echo bolt as stacked camera-facing quads: an outer purple bloom, a magenta
 * layer and a pale core, plus a rotating star layer on top, all wobbling along a small sine wave.
 */
public class ArcaneEchoBoltRenderer extends EntityRenderer<ArcaneEchoBoltEntity> {

    private static final ResourceLocation GLOW =
            new ResourceLocation("aylelrpgleveling", "textures/entity/arcane_echo_glow.png");
    private static final ResourceLocation STAR =
            new ResourceLocation("aylelrpgleveling", "textures/entity/arcane_echo_star.png");

    /**
     * Both render types are built once and reused for every frame.
     */
    private static final RenderType GLOW_TYPE = RenderType.m_110488_(GLOW);
    private static final RenderType STAR_TYPE = RenderType.m_110488_(STAR);

    /** Wobble amplitude (blocks) and speed (radians per tick). */
    private static final float WAVE_AMPLITUDE = 0.12F;
    private static final float WAVE_SPEED = 0.55F;

    public ArcaneEchoBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(ArcaneEchoBoltEntity entity) {
        return GLOW;
    }

    @Override
    public void m_7392_(ArcaneEchoBoltEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Adding partialTick makes the wobble and spin move smoothly between ticks instead of
        // stepping once per tick.
        float age = entity.f_19797_ + partialTick;
        poseStack.m_85836_();
        // Raises the draw centre 0.15 blocks above the entity's origin.
        poseStack.m_85837_(0.0D, 0.15F, 0.0D);
        poseStack.m_252781_(this.f_114476_.m_253208_());   // face the camera
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        // X and Y use different speeds (1.3x) and amplitudes (0.7x), so the centre traces a loop
        // rather than a line; at age 0, wx is 0 and wy is 0.084.
        float wx = (float) Math.sin(age * WAVE_SPEED) * WAVE_AMPLITUDE;
        float wy = (float) Math.cos(age * WAVE_SPEED * 1.3F) * WAVE_AMPLITUDE * 0.7F;

        VertexConsumer glow = buffer.m_6299_(GLOW_TYPE);
        // outer purple bloom, magenta layer, pale core
        quad(glow, poseStack, wx, wy, 1.05F, 0.0F, 184, 77, 255);
        quad(glow, poseStack, wx, wy, 0.60F, 0.0F, 255, 107, 235);
        quad(glow, poseStack, wx, wy, 0.26F, 0.0F, 255, 240, 255);

        // pale star layer slowly rotating over the core
        VertexConsumer star = buffer.m_6299_(STAR_TYPE);
        // The angle grows 0.25 radians per tick of age, about one full turn every 25 ticks.
        quad(star, poseStack, wx, wy, 0.55F, age * 0.25F, 250, 225, 255);

        poseStack.m_85849_();
        // Called after the pop, so base rendering sees the pose stack without the camera rotation.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** One colored quad centred at (x, y), rotated by {@code angle} in its plane. */
    private static void quad(VertexConsumer consumer, PoseStack poseStack, float x, float y,
                             float size, float angle, int r, int g, int b) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // c and s are the half size rotated by angle; at angle 0, c = h and s = 0, which gives the
        // axis-aligned corners (x-h, y-h) through (x-h, y+h).
        float h = size / 2.0F;
        float c = (float) Math.cos(angle) * h;
        float s = (float) Math.sin(angle) * h;
        vertex(consumer, matrix, normal, x - c + s, y - s - c, 0.0F, 1.0F, r, g, b);
        vertex(consumer, matrix, normal, x + c + s, y + s - c, 1.0F, 1.0F, r, g, b);
        vertex(consumer, matrix, normal, x + c - s, y + s + c, 1.0F, 0.0F, r, g, b);
        vertex(consumer, matrix, normal, x - c - s, y - s + c, 0.0F, 0.0F, r, g, b);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float u, float v, int r, int g, int b) {
        // Z is always 0, so every quad lies flat in the rotated plane, fully opaque and drawn at
        // full brightness whatever the packed light.
        consumer.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(r, g, b, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)   // full brightness
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
