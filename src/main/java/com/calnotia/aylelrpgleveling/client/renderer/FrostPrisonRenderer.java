/*
 * Draws the Frost Prison as procedural geometry around the entity's origin rather than from a
 * model file. The render method derives three things: a growth factor from the entity's age, a
 * scale from the trapped target's size, and a horizontal direction toward the camera. It then
 * calls drawCrystals twice on different buffers, adds a floor glow quad, and draws drifting
 * sparkles. drawCrystals turns the CRYSTALS and SHARDS tables into spike cones. The spike, flat
 * and billboard helpers all emit vertices through vertex, so each shape is built from four-vertex
 * quads.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.FrostPrisonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Frost Prison as a ring of translucent ice crystal spikes with smaller shards between them,
 * a faint glow on the floor and a few rising sparkles.
 *
 * <p>The crystals grow in over the first ticks, each with its own delay. Crystals on the side facing the
 * camera are drawn shorter so they hide less of the trapped target. Every spike is drawn twice: once with
 * the ice texture and once as a faint tinted pass on a white texture.
 */
@OnlyIn(Dist.CLIENT)
public class FrostPrisonRenderer extends EntityRenderer<FrostPrisonEntity> {

    /**
     * Also returned as the entity texture, while the actual drawing picks its own buffers per
     * pass.
     */
    private static final ResourceLocation ICE_TEXTURE = new ResourceLocation("minecraft", "textures/block/ice.png");
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation GLOW = rl("textures/entity/frost_prison_glow.png");
    private static final ResourceLocation STAR = rl("textures/entity/frost_prison_star.png");

    // Glassy pale-blue spike tint and its faint-pass counterparts.
    private static final float ICE_W_R = 0.85F, ICE_W_G = 0.97F, ICE_W_B = 1.0F;
    /**
     * Darker tint used, scaled down, for the faint spike pass and the floor glow; the ICE_W values
     * tint the textured pass and the sparkles.
     */
    private static final float ICE_R = 0.55F, ICE_G = 0.88F, ICE_B = 1.0F;

    /**
     * Reference body size: the target's width and height are divided by these to get the scale, so
     * a 0.6 by 1.95 target renders at scale 1.
     */
    private static final float MODEL_WIDTH = 0.6F;
    private static final float MODEL_HEIGHT = 1.95F;

    /** Ticks until the prison is fully grown. */
    private static final float GROW_TICKS = 6.0F;
    /** How much crystals on the side facing the camera are shortened. */
    private static final float FRONT_LOWERING = 0.35F;
    /** Minimum block light the prison renders with. */
    private static final int MIN_BLOCK_LIGHT = 10;

    /** Crystals: angle, ring radius, height, outward lean, growth delay, base radius, sides, facet rotation. */
    private static final float[][] CRYSTALS = {
            {-0.1005F, 0.4317F, 2.4715F, 0.2781F, 0.0756F, 0.273F, 5, 1.5153F},
            {0.3135F, 0.2807F, 2.2339F, 0.3132F, 0.0242F, 0.2732F, 5, 2.7645F},
            {0.8436F, 0.3761F, 2.7958F, 0.3743F, 0.1424F, 0.2274F, 6, 1.6204F},
            {1.2363F, 0.4227F, 2.7441F, 0.1277F, 0.2594F, 0.1815F, 5, 1.3594F},
            {1.5864F, 0.3554F, 2.3362F, 0.1817F, 0.013F, 0.2826F, 5, 0.2239F},
            {1.8727F, 0.4282F, 2.6226F, 0.3371F, 0.3323F, 0.2867F, 5, 0.3674F},
            {2.3491F, 0.4619F, 2.081F, 0.4246F, 0.3106F, 0.2232F, 6, 2.8635F},
            {2.7493F, 0.3499F, 2.336F, 0.2077F, 0.2919F, 0.1907F, 6, 0.0085F},
            {3.0126F, 0.4119F, 2.37F, 0.3086F, 0.1115F, 0.2974F, 5, 0.542F},
            {3.4353F, 0.3566F, 2.7344F, 0.2344F, 0.209F, 0.2099F, 5, 0.5061F},
            {4.0539F, 0.3183F, 2.2858F, 0.1728F, 0.0128F, 0.2376F, 5, 1.221F},
            {4.4664F, 0.4915F, 2.4315F, 0.4114F, 0.1718F, 0.2188F, 5, 2.8089F},
            {4.6362F, 0.4036F, 2.2953F, 0.2545F, 0.2595F, 0.1775F, 6, 0.1565F},
            {5.0325F, 0.3438F, 2.2776F, 0.1763F, 0.0243F, 0.214F, 5, 2.9503F},
            {5.5715F, 0.3854F, 2.127F, 0.4364F, 0.184F, 0.2647F, 5, 2.8585F},
            {6.0103F, 0.3605F, 2.0385F, 0.2417F, 0.2705F, 0.233F, 6, 0.9239F}
    };
    /** Shards between the crystals: angle, base height, base radius, length, upward direction (5-sided). */
    private static final float[][] SHARDS = {
            {3.3556F, 0.776F, 0.1538F, 0.4536F, 0.6112F},
            {5.991F, 0.5235F, 0.1416F, 0.6754F, 0.711F},
            {3.6697F, 0.7572F, 0.1284F, 0.7855F, 0.7434F},
            {0.8386F, 0.5948F, 0.1066F, 0.4589F, 0.4681F},
            {0.8844F, 1.3673F, 0.1459F, 0.4943F, 0.5232F},
            {2.0365F, 0.9939F, 0.1154F, 0.5081F, 0.3104F},
            {2.3727F, 1.21F, 0.1385F, 0.4662F, 0.6265F}
    };

    public FrostPrisonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius of zero, so no shadow is drawn under the prison.
        this.f_114477_ = 0.0F;
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }

    @Override
    public ResourceLocation m_5478_(FrostPrisonEntity entity) {
        return ICE_TEXTURE;
    }

    @Override
    public boolean m_5523_(FrostPrisonEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Grows the entity's box by 2.5 blocks on every side before the frustum test, so the
        // spikes, which reach past the entity's own box, are not culled while still partly on
        // screen.
        return frustum.m_113029_(entity.m_20191_().m_82400_(2.5D));
    }

    @Override
    public void m_7392_(FrostPrisonEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // Adds the partial tick so growth and sparkle motion move smoothly between ticks.
        float age = entity.f_19797_ + partialTick;
        // Linear 0..1 over the first six ticks, e.g. age 3 gives 0.5; it stays at 1 from then on.
        float grow = Math.min(1.0F, age / GROW_TICKS);
        // Seconds of age, which drive the sparkle cycle.
        float t = age / 20.0F;

        // Target width 1.4 gives 1.4 / 0.6 = 2.33; the clamp keeps very small or huge targets
        // between 0.6 and 4 times the base ring.
        float growX = Mth.m_14036_(entity.getTargetWidth() / MODEL_WIDTH, 0.6F, 4.0F);
        // A 0.9-tall target gives 0.46, which the clamp raises to 0.5.
        float growY = Mth.m_14036_(entity.getTargetHeight() / MODEL_HEIGHT, 0.5F, 4.0F);

        // Keep a minimum block light so the ice stays visible in the dark.
        int light = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(packedLight), MIN_BLOCK_LIGHT),
                LightTexture.m_109894_(packedLight));

        Camera camera = this.f_114476_.f_114358_;
        Vec3 eye = camera.m_90583_();
        // Horizontal vector from the entity to the camera, normalised below so it can be dotted
        // with each crystal's unit direction.
        float tx = (float) (eye.f_82479_ - entity.m_20185_());
        float tz = (float) (eye.f_82481_ - entity.m_20189_());
        float tl = Mth.m_14116_(tx * tx + tz * tz);
        // With the camera almost straight above, the vector has no usable length, so a fixed +Z
        // direction stands in for it instead of dividing by near zero.
        if (tl > 0.0001F) {
            tx /= tl;
            tz /= tl;
        } else {
            tx = 0.0F;
            tz = 1.0F;
        }

        // The scale applies only to the crystals and glow; it is popped again before the sparkles.
        pose.m_85836_();
        // X and Z share growX, so the ring stays circular and only the height stretches
        // separately.
        pose.m_85841_(growX, growY, growX);
        PoseStack.Pose last = pose.m_85850_();

        // Pass 1: translucent ice-textured spikes.
        drawCrystals(buffers.m_6299_(RenderType.m_110473_(ICE_TEXTURE)), last, grow, tx, tz, light,
                false);
        // Pass 2: faint tinted copy of the same spikes on a white texture.
        drawCrystals(buffers.m_6299_(RenderType.m_110488_(WHITE)), last, grow, tx, tz, light, true);

        // Faint glow on the floor of the prison.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(GLOW));
        // The glow fades in with growth by darkening its colour, while alpha stays 1.
        float ga = 0.20F * grow;
        flat(glow, last, 1.00F, 0.020F, ICE_R * ga, ICE_G * ga, ICE_B * ga);
        // Must match the push above; the sparkles below position themselves with growX and growY
        // by hand.
        pose.m_85849_();

        // A few motes drifting up inside the prison (outside the pose scale so they stay round).
        VertexConsumer star = buffers.m_6299_(RenderType.m_110488_(STAR));
        // Each of the six sparkles is offset by i/6 of a cycle, so they rise in a staggered
        // stream.
        int sparks = 6;
        for (int i = 0; i < sparks; i++) {
            // Phase 0..1 repeats every 1/1.3 s (about 15.4 ticks) and sets the height, from 0.4 at
            // phase 0 to 2.2 at phase 1, before scaling.
            float ph = ((t * 1.3F) + (i / (float) sparks)) % 1.0F;
            // sin(pi * phase) fades a sparkle in and out, e.g. phase 0.5 gives full 0.8 * grow and
            // phase 0 gives 0.
            float a = 0.80F * grow * Mth.m_14031_((float) Math.PI * ph);
            // Skips nearly invisible sparkles, including the one at phase 0.
            if (a <= 0.01F) continue;
            pose.m_85836_();
            // Fixed spot on a 0.4-radius circle at angle i * 1.7 rad, so each sparkle rises along
            // its own vertical line.
            pose.m_252880_(Mth.m_14089_(i * 1.7F) * 0.4F * growX, (0.4F + ph * 1.8F) * growY,
                    Mth.m_14031_(i * 1.7F) * 0.4F * growX);
            // Turns the quad toward the camera after translating, so the billboard faces the
            // viewer from any side.
            pose.m_252781_(camera.m_253121_());
            billboard(star, pose.m_85850_(), 0.35F * growX, ICE_W_R * a, ICE_W_G * a, ICE_W_B * a);
            pose.m_85849_();
        }
    }

    /** Draws the crystals and shards either textured (additive=false) or as the faint tinted pass. */
    private static void drawCrystals(VertexConsumer vc, PoseStack.Pose p, float grow, float tx, float tz,
            int light, boolean additive) {
        // A crystal's base sits on a ring at angle c[0] and radius c[1]; its sides and facet
        // rotation come from c[6] and c[7].
        for (float[] c : CRYSTALS) {
            float delay = c[4];
            // Each crystal starts after its own delay and eases in over the rest of the growth.
            // For example, delay 0.2594 at grow 0.5 gives 0.2406 / 0.7406 = 0.325, and smoothing
            // gives 0.248. The small epsilon keeps the divisor non-zero.
            float g = grow < 1.0F ? smooth((grow - delay) / (1.0F - delay + 1e-6F)) : 1.0F;
            if (g <= 0.0F) continue;
            float dx = Mth.m_14089_(c[0]), dz = Mth.m_14031_(c[0]);
            // Cosine between the crystal's direction and the camera direction, clamped to 0, so
            // only crystals on the camera's half are lowered.
            float front = Math.max(0.0F, dx * tx + dz * tz);
            // A crystal pointing straight at the camera, with c[2] 2.4715, becomes 2.4715 * 0.65 =
            // 1.61 tall; side and rear crystals keep full height.
            float h = c[2] * (1.0F - FRONT_LOWERING * front);
            // The axis is (dx*lean, 1, dz*lean), tipping each crystal outward from the centre by
            // its lean.
            float lean = c[3];
            if (additive) {
                // The faint pass multiplies the tint by 0.07 at full alpha; the textured pass uses
                // the pale tint at 0.62 alpha.
                float k = 0.07F;
                spike(vc, p, dx * c[1], 0.0F, dz * c[1], c[5], h * g, dx * lean, 1.0F, dz * lean,
                        (int) c[6], c[7], ICE_R * k, ICE_G * k, ICE_B * k, 1.0F, light);
            } else {
                spike(vc, p, dx * c[1], 0.0F, dz * c[1], c[5], h * g, dx * lean, 1.0F, dz * lean,
                        (int) c[6], c[7], ICE_W_R, ICE_W_G, ICE_W_B, 0.62F, light);
            }
        }
        // Shards appear only once the prison is 30% grown (1.8 ticks) and are fully grown together
        // with it.
        float g = smooth((grow - 0.30F) / 0.70F);
        if (g <= 0.0F) return;
        // Shards start at radius 0.25 at height s[1] and point along the unnormalised direction
        // (dx, s[4], dz). They always have five sides and reuse their angle as facet rotation.
        for (float[] s : SHARDS) {
            float dx = Mth.m_14089_(s[0]), dz = Mth.m_14031_(s[0]);
            if (additive) {
                float k = 0.20F;
                spike(vc, p, dx * 0.25F, s[1], dz * 0.25F, s[2], s[3] * g, dx, s[4], dz, 5, s[0],
                        ICE_R * k, ICE_G * k, ICE_B * k, 1.0F, light);
            } else {
                spike(vc, p, dx * 0.25F, s[1], dz * 0.25F, s[2], s[3] * g, dx, s[4], dz, 5, s[0],
                        ICE_W_R, ICE_W_G, ICE_W_B, 0.70F, light);
            }
        }
    }

    // ===================================================================================================
    //  Pillars
    // ===================================================================================================

    /** A faceted cone from its base centre {@code (bx,by,bz)} along direction {@code (dx,dy,dz)} to a tip. */
    static void spike(VertexConsumer vc, PoseStack.Pose p, float bx, float by, float bz, float radius,
            float height, float dx, float dy, float dz, int sides, float rot, float r, float g, float b, float a,
            int light) {
        // Normalises the axis so that height is measured in blocks along it; callers here always
        // pass a positive upward component, so the length is not zero.
        float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        dx /= dl;
        dy /= dl;
        dz /= dl;

        // Build two unit vectors perpendicular to the axis to ring the base against.
        float rx = Math.abs(dx) < 0.9F ? 1.0F : 0.0F;
        // The reference axis is X unless the spike axis is nearly parallel to X; in that case Z is
        // used, so the cross product below does not collapse to near zero.
        float rz = Math.abs(dx) < 0.9F ? 0.0F : 1.0F;
        // u = normalize(cross(d, r))
        float ux = dy * rz;
        // u and v are unit vectors perpendicular to the axis and to each other, so the base
        // corners lie on a true circle of the given radius.
        float uy = dz * rx - dx * rz;
        float uz = -dy * rx;
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // v = cross(d, u)
        float vx = dy * uz - dz * uy;
        float vy = dz * ux - dx * uz;
        float vz = dx * uy - dy * ux;

        // Tip is the base centre moved height blocks along the normalised axis.
        float tipX = bx + dx * height, tipY = by + dy * height, tipZ = bz + dz * height;
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();

        // Angle per facet, e.g. 72 degrees for five sides; rot turns the whole ring so crystals
        // don't all line up.
        float step = (float) (Math.PI * 2.0D) / sides;
        for (int i = 0; i < sides; i++) {
            // Consecutive corners wrap around because corner i + 1 = sides lands on the same angle
            // as corner 0.
            float c0 = Mth.m_14089_(rot + i * step), s0 = Mth.m_14031_(rot + i * step);
            float c1 = Mth.m_14089_(rot + (i + 1) * step), s1 = Mth.m_14031_(rot + (i + 1) * step);
            float x0 = bx + radius * (ux * c0 + vx * s0), y0 = by + radius * (uy * c0 + vy * s0),
                    z0 = bz + radius * (uz * c0 + vz * s0);
            float x1 = bx + radius * (ux * c1 + vx * s1), y1 = by + radius * (uy * c1 + vy * s1),
                    z1 = bz + radius * (uz * c1 + vz * s1);

            // Per-facet normal: cross of the base edge and the edge from the first base corner to the tip.
            float ex = x1 - x0, ey = y1 - y0, ez = z1 - z0;
            float fx = tipX - x0, fy = tipY - y0, fz = tipZ - z0;
            float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            // The epsilon avoids dividing by zero when a facet has no area, for example a spike of
            // zero height early in growth.
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz) + 1e-6F;
            nx /= nl;
            ny /= nl;
            nz /= nl;

            // The texture spans 0..1 around the cone in u, with v = 1 at the base and 0 at the
            // tip; the tip takes the facet's middle u.
            float u0 = i / (float) sides, u1 = (i + 1) / (float) sides, um = (u0 + u1) * 0.5F;
            vertex(vc, m, n, x0, y0, z0, r, g, b, a, u0, 1F, light, nx, ny, nz);
            vertex(vc, m, n, x1, y1, z1, r, g, b, a, u1, 1F, light, nx, ny, nz);
            // The tip is emitted twice because the buffer takes four vertices per face, so each
            // triangular facet is sent as a quad with two equal corners.
            vertex(vc, m, n, tipX, tipY, tipZ, r, g, b, a, um, 0F, light, nx, ny, nz);
            vertex(vc, m, n, tipX, tipY, tipZ, r, g, b, a, um, 0F, light, nx, ny, nz);
        }
    }

    static void flat(VertexConsumer vc, PoseStack.Pose p, float half, float y, float r, float g, float b) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // Packed full brightness (block 15, sky 15), so the glow ignores world light.
        int light = 0xF000F0;
        vertex(vc, m, n, -half, y, -half, r, g, b, 1.0F, 0.0F, 0.0F, light, 0.0F, 1.0F, 0.0F);
        vertex(vc, m, n, -half, y, half, r, g, b, 1.0F, 0.0F, 1.0F, light, 0.0F, 1.0F, 0.0F);
        vertex(vc, m, n, half, y, half, r, g, b, 1.0F, 1.0F, 1.0F, light, 0.0F, 1.0F, 0.0F);
        vertex(vc, m, n, half, y, -half, r, g, b, 1.0F, 1.0F, 0.0F, light, 0.0F, 1.0F, 0.0F);
        // Underside (double-sided for glancing angles).
        vertex(vc, m, n, half, y, -half, r, g, b, 1.0F, 1.0F, 0.0F, light, 0.0F, -1.0F, 0.0F);
        // The same corners are listed in reverse order with the normal flipped, so the glow is
        // seen from below too.
        vertex(vc, m, n, half, y, half, r, g, b, 1.0F, 1.0F, 1.0F, light, 0.0F, -1.0F, 0.0F);
        vertex(vc, m, n, -half, y, half, r, g, b, 1.0F, 0.0F, 1.0F, light, 0.0F, -1.0F, 0.0F);
        vertex(vc, m, n, -half, y, -half, r, g, b, 1.0F, 0.0F, 0.0F, light, 0.0F, -1.0F, 0.0F);
    }

    static void billboard(VertexConsumer vc, PoseStack.Pose p, float size, float r, float g, float b) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // size is the full edge length, so the quad runs from -h to h around the sparkle's centre.
        float h = size * 0.5F;
        int light = 0xF000F0;
        vertex(vc, m, n, -h, -h, 0.0F, r, g, b, 1.0F, 0.0F, 1.0F, light, 0.0F, 0.0F, 1.0F);
        vertex(vc, m, n, h, -h, 0.0F, r, g, b, 1.0F, 1.0F, 1.0F, light, 0.0F, 0.0F, 1.0F);
        vertex(vc, m, n, h, h, 0.0F, r, g, b, 1.0F, 1.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
        vertex(vc, m, n, -h, h, 0.0F, r, g, b, 1.0F, 0.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
        // Back face with reversed winding and -Z normal, so the sparkle shows whichever side faces
        // the camera.
        vertex(vc, m, n, -h, h, 0.0F, r, g, b, 1.0F, 0.0F, 0.0F, light, 0.0F, 0.0F, -1.0F);
        vertex(vc, m, n, h, h, 0.0F, r, g, b, 1.0F, 1.0F, 0.0F, light, 0.0F, 0.0F, -1.0F);
        vertex(vc, m, n, h, -h, 0.0F, r, g, b, 1.0F, 1.0F, 1.0F, light, 0.0F, 0.0F, -1.0F);
        vertex(vc, m, n, -h, -h, 0.0F, r, g, b, 1.0F, 0.0F, 1.0F, light, 0.0F, 0.0F, -1.0F);
    }

    static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z, float r, float g,
            float b, float a, float u, float v, int light, float nx, float ny, float nz) {
        // Elements are written in the entity vertex order of position, colour, UV, overlay, light
        // and normal, and then the vertex is ended; the position and normal are transformed by the
        // current pose.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Clamped smoothstep: 0 at or below 0, 1 at or above 1, eased in between, e.g. 0.25 gives
        // 0.156 and 0.5 gives 0.5.
        return x * x * (3.0F - 2.0F * x);
    }
}
