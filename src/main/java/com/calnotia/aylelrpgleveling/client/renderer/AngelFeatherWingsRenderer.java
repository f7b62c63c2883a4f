package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a pair of feathered wings built from textured quads: three layers of feathers per wing,
 * each feather running from a root on a curved spine out to a fanned tip, drawn once as a
 * translucent feather and once more as a gold-tinted glow.
 */
@OnlyIn(Dist.CLIENT)
public final class AngelFeatherWingsRenderer {

    /** Style ids. */
    public static final int STYLE_PROTECTION = 0;
    public static final int STYLE_AVATAR = 1;
    public static final int STYLE_ANGEL = 2;
    private static final ResourceLocation FEATHER =
            new ResourceLocation("aylelrpgleveling", "textures/misc/angel_feather.png");

    /**
     * The tint at full glow strength.
     */
    private static final float GOLD_R = 1.0F, GOLD_G = 0.80F, GOLD_B = 0.35F;
    private static final float FEATHER_R = 1.0F, FEATHER_G = 0.96F, FEATHER_B = 0.86F;

    // {fraction of the way to the tip, width, depth offset, alpha} per layer.
    private static final float[][] LAYERS = {
            {0.30F, 6.0F, 0F, 0.55F},
            {0.62F, 6.0F, 0.6F, 0.50F},
            {1.00F, 5.5F, 1.2F, 0.48F}
    };
    /**
     * Per entity: 2 wings x 3 layers x 14 feathers, each with 16 vertices, gives 1344 vertices.
     */
    private static final int FEATHERS_PER_LAYER = 14;

    private AngelFeatherWingsRenderer() {
    }

    /**
     * World-space draw for a living entity in the current pose stack. Moves to the entity's
     * interpolated position, scales and turns with its body yaw, flips into model space and leans
     * forward when crouching. {@code open} in [0,1] controls how far the wings are spread.
     */
    public static void drawOnEntity(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                                    double camX, double camY, double camZ, float partialTick,
                                    float open, float secondsAlive, int style) {
        // Nothing is drawn when not open, and the return comes before the push, so the pose stack
        // is left unchanged.
        if (open <= 0.0F) {
            return;
        }
        // Camera-relative offsets keep the translation small; the pose stack is expected to be in
        // camera space.
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()) - camX;
        double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) - camY;
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()) - camZ;
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);

        // Every push here must meet the pop before returning, or later renderers inherit the wing
        // transform.
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        float scale = entity.m_6134_();
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // After the negative Y scale, this local -1.501 moves the wings up by 1.501 times the
        // entity scale in world terms.
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        if (entity.m_20089_() == Pose.CROUCHING) {
            // Y is flipped here, so +0.2 lowers the wings for the crouch lean.
            pose.m_252880_(0.0F, 0.2F, 0.0F);
            pose.m_252781_(Axis.f_252529_.m_252961_(0.5F));
        }
        drawInModelSpace(pose, buffers, open, secondsAlive, style);
        pose.m_85849_();
    }

    /** The feather mesh in the current coordinate space. */
    public static void drawInModelSpace(PoseStack pose, MultiBufferSource buffers, float open,
                                        float secondsAlive, int style) {
        if (open <= 0.0F) {
            return;
        }
        // Values above 1 are treated as fully open.
        float o = Math.min(1.0F, open);
        // Protection wings get a stronger glow and pure white feathers; other styles use cream.
        boolean protection = style == STYLE_PROTECTION;
        float glowBoost = protection ? 1.8F : 1.0F;
        float fr = protection ? 1.0F : 1.0F;
        float fg = protection ? 1.0F : 0.96F;
        float fb = protection ? 1.0F : 0.86F;
        pose.m_85836_();
        // 1/16 scale, so the mesh numbers below are in sixteenths of a block; a width of 6 is
        // 0.375 blocks.
        pose.m_85841_(0.0625F, 0.0625F, 0.0625F);
        // Taken after the scale, so every vertex gets the 1/16 factor.
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer feathers = buffers.m_6299_(RenderType.m_110473_(FEATHER));
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(FEATHER));

        // gentle flapping on top of the spread that grows with the open factor
        float flap = Mth.m_14031_(secondsAlive * 2.2F) * 0.12F * o;
        // At o=1 the flap swings spread between 0.88 and 1.12, so it can pass 1. Lift runs from
        // 0.45 to 1.0.
        float spread = 0.25F + 0.75F * o + flap;
        float lift = 0.45F + 0.55F * o;
        // s=+1 and s=-1 draw the two mirrored wings
        for (int s = 1; s >= -1; s -= 2) {
            float rx = s * 1.8F;
            float ry = 2.5F;
            float rz = 2.4F;
            // Layers are drawn outermost first (li 2 down to 0).
            for (int li = LAYERS.length - 1; li >= 0; li--) {
                float lf = LAYERS[li][0];
                float width = LAYERS[li][1];
                float dz = LAYERS[li][2];
                float alpha = LAYERS[li][3];
                float featherA = alpha * o;
                // Glow strength grows per layer: 0.07, 0.10, 0.13, times o and 1.8 for protection
                // (at most 0.234).
                float glowA = (0.07F + 0.03F * li) * o * glowBoost;
                for (int k = 0; k < FEATHERS_PER_LAYER; k++) {
                    // Samples feather midpoints, so u runs from about 0.036 to 0.964 and never
                    // reaches 0 or 1.
                    float u = (k + 0.5F) / FEATHERS_PER_LAYER;
                    float bx, by, bz;
                    // The Bezier ends at offset (15,-19,10) and the straight part starts there, so
                    // the spine stays continuous at u=0.7.
                    if (u <= 0.7F) {
                        // quadratic Bezier from the root via (5,-25,6) to (15,-19,10)
                        float w = u / 0.7F;
                        // a+b+c is always 1, so adding b and c times the offsets to the root
                        // equals the Bezier with control points at root plus offset.
                        float a = (1 - w) * (1 - w), b = 2 * (1 - w) * w, c = w * w;
                        bx = rx + b * (s * 5.0F) + c * (s * 15.0F);
                        by = ry + b * -25.0F + c * -19.0F;
                        bz = rz + b * 6.0F + c * 10.0F;
                    } else {
                        // straight segment for the last part of the spine
                        float w = (u - 0.7F) / 0.3F;
                        bx = rx + s * 15.0F + s * 3.0F * w;
                        by = ry - 19.0F + 9.0F * w;
                        bz = rz + 10.0F + 2.0F * w;
                    }
                    by += 1.2F * li;
                    // Each deeper layer sits 1.2 higher in Y and dz further along Z.
                    bz += dz;
                    // target point the feather points towards
                    float tx = s * (3.0F + 17.0F * (float) Math.pow(u, 0.9));
                    float ty = 15.0F + 11.0F * u - 3.0F * Mth.m_14031_((float) Math.PI * u);
                    float tz = 3.0F + 10.0F * u + dz;
                    // slight per-feather length variation
                    float jag = 1f + 0.06f * Mth.m_14031_(k * 2.3f + li);
                    // lf sets how far a layer's feathers reach: 30%, 62% or the full way to the
                    // target.
                    float px = bx + (tx - bx) * lf * jag;
                    float py = by + (ty - by) * lf * jag;
                    float pz = bz + (tz - bz) * lf * jag;
                    // side vector perpendicular to the feather in the XY plane
                    float dx = px - bx, dy = py - by;
                    float dl = Mth.m_14116_(dx * dx + dy * dy + (pz - bz) * (pz - bz));
                    // Zero-length feathers are skipped to avoid dividing by zero.
                    if (dl < 1e-4F) {
                        continue;
                    }
                    // Rotated 90 degrees in XY; dl includes Z, so this vector is shorter than 1
                    // and near zero for a feather along Z.
                    float sx = dy / dl, sy = -dx / dl;
                    float sl = Mth.m_14116_(sx * sx + sy * sy);
                    if (sl < 1e-4F) {
                        continue;
                    }
                    sx /= sl;
                    sy /= sl;
                    // The tip is narrower than the root; width 6 gives half-widths 3 and 1.92.
                    float hw = width * 0.5F, tw = width * 0.32F;
                    // 0=root-, 1=root+, 2=tip+, 3=tip-
                    corner(0, bx - sx * hw, by - sy * hw, bz, rx, ry, rz, spread, lift);
                    corner(1, bx + sx * hw, by + sy * hw, bz, rx, ry, rz, spread, lift);
                    corner(2, px + sx * tw, py + sy * tw, pz, rx, ry, rz, spread, lift);
                    corner(3, px - sx * tw, py - sy * tw, pz, rx, ry, rz, spread, lift);
                    feathers = buffers.m_6299_(RenderType.m_110473_(FEATHER));
                    quad(feathers, last, fr, fg, fb, featherA);
                    // The glow carries its strength in the color with alpha fixed at 1.
                    glow = buffers.m_6299_(RenderType.m_110488_(FEATHER));
                    quad(glow, last, GOLD_R * glowA, GOLD_G * glowA, GOLD_B * glowA, 1.0F);
                }
            }
        }
        pose.m_85849_();
    }

    // Stores one corner: X offset from the root scaled by `spread`, Y by `lift`, and a backward
    // bow in Z that grows as the wing is folded.
    private static void corner(int i, float x, float y, float z, float rx, float ry, float rz,
                               float spread, float lift) {
        float vx = x - rx, vy = y - ry, vz = z - rz;
        QUAD[i * 3] = rx + vx * spread;
        QUAD[i * 3 + 1] = ry + vy * lift;
        // The Z bow grows as spread drops: 15 units out at spread 0.25 adds 15*0.75*0.9 = 10.125.
        // A spread above 1 bends it the other way.
        float dist = Math.abs(vx) * (1f - spread);
        QUAD[i * 3 + 2] = rz + vz + dist * 0.9f;
    }

    private static final float[] U = {0, 1, 1, 0};
    private static final float[] V = {0, 0, 1, 1};
    /**
     * Shared scratch for one quad: all four corners must be written before quad() reads them, and
     * the calls must not interleave.
     */
    private static final float[] QUAD = new float[12];

    /**
     * Each feather is two-sided: the same corners in reverse order with a flipped normal.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose last, float r, float g, float b, float a) {
        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        // front face, then the same corners reversed for the back face
        for (int k = 0; k < 4; k++) {
            vertex(vc, m, n, k, r, g, b, a, 1.0F);
        }
        for (int k = 3; k >= 0; k--) {
            vertex(vc, m, n, k, r, g, b, a, -1.0F);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, int k,
                               float r, float g, float b, float a, float nz) {
        vc.m_252986_(m, QUAD[k * 3], QUAD[k * 3 + 1], QUAD[k * 3 + 2])
                .m_85950_(r, g, b, a)
                .m_7421_(U[k], V[k])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(n, 0.0F, 0.0F, nz)
                .m_5752_();
    }
}
