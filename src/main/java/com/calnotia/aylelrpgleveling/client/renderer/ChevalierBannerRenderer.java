package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.ChevalierBannerEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

// Drawn by hand rather than with GeckoLib. The cloth is ten rows of quads whose depth follows a
// travelling sine that grows toward the hem, so the top barely moves and the bottom flutters.
@OnlyIn(Dist.CLIENT)
public class ChevalierBannerRenderer extends EntityRenderer<ChevalierBannerEntity> {

    private static final ResourceLocation CLOTH = rl("textures/entity/chevalier_banner_cloth.png");
    private static final ResourceLocation POLE = rl("textures/entity/chevalier_banner_pole.png");
    private static final ResourceLocation ZONE = rl("textures/entity/chevalier_banner_zone.png");
    private static final ResourceLocation GLOW = rl("textures/entity/chevalier_banner_glow.png");

    private static final RenderType ZONE_TYPE = ZoneRenderType.of(ZONE);

    // Royal blue tint of the glow.
    private static final float ROYAL_R = 0.30f;
    private static final float ROYAL_G = 0.45f;
    private static final float ROYAL_B = 0.95f;

    /** How far up it starts its drop before it lands. */
    private static final float DROP_HEIGHT = 6f;

    /** Top edge, length and width of the cloth. */
    private static final float CLOTH_TOP = 2.9f;
    private static final float CLOTH_HEIGHT = 2.05f;
    private static final float CLOTH_WIDTH = 1.25f;

    /**
     * Ten rows, each 0.205 tall, span the 2.05 length from 2.9 down to 0.85.
     */
    private static final int CLOTH_ROWS = 10;

    // Ticks for the zone to open out, and for everything to fade before the banner expires.
    private static final float ZONE_GROW_TICKS = 10f;
    private static final float FADE_TICKS = 10f;

    public ChevalierBannerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow.
        this.f_114477_ = 0.0F;
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }

    @Override
    public ResourceLocation m_5478_(ChevalierBannerEntity entity) {
        return CLOTH;
    }

    @Override
    public boolean m_5523_(ChevalierBannerEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The box is widened by the zone radius on X and Z and by 2 vertically. This keeps the
        // zone, which is twice the radius across, and the top of the pole drawing while the
        // entity's own box is off screen.
        float r = entity.getRadius();
        return frustum.m_113029_(entity.m_20191_().m_82377_(r, 2.0, r));
    }

    @Override
    public void m_7392_(ChevalierBannerEntity entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        // Age is in ticks plus the partial tick, so motion stays smooth between ticks. t is the
        // same time in seconds at 20 ticks per second.
        float age = entity.f_19797_ + partialTick;
        float t = age / 20f;
        // The drop eases from 0 to 1 over the first 6 ticks. At tick 3, smooth(0.5) = 0.5, so the
        // banner is halfway down.
        float landed = smooth(age / 6f);
        // Fade stays at 1 until the last 10 ticks of the duration. Once age reaches the duration,
        // nothing is drawn at all.
        float fade = Mth.m_14036_((entity.getDuration() - age) / FADE_TICKS, 0f, 1f);
        if (fade <= 0f) return;

        // Zone: opens out from the ground once the banner has landed.
        float grow = smooth((age - 6f) / ZONE_GROW_TICKS);
        // The zone and ground glow are drawn before the drop translation, so they sit on the
        // ground while the banner falls.
        if (grow > 0f) {
            // Square on the ground with a slow pulse in its opacity.
            float pulse = 0.85f + 0.15f * Mth.m_14031_(t * 3f);
            flat(buffers.m_6299_(ZONE_TYPE), pose.m_85850_(),
                    entity.getRadius() * grow, 0.03f, 1f, 1f, 1f, pulse * fade);
            // Faint glow under the banner.
            float glow = 0.35f * fade * grow;
            // The colour is multiplied by the glow strength while alpha stays at 1, so the glow
            // dims through its colour, not its alpha.
            flat(buffers.m_6299_(RenderType.m_110488_(GLOW)), pose.m_85850_(),
                    1.6f, 0.04f, 0.30f * glow, 0.45f * glow, 0.95f * glow, 1f);
        }

        // The drop and yaw below apply only up to the matching pose call after the cloth, so the
        // billboard is not moved by them.
        pose.m_85836_();
        // Drop from above until it has landed.
        pose.m_252880_(0f, (1f - landed) * DROP_HEIGHT, 0f);
        // Face the entity's yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        PoseStack.Pose last = pose.m_85850_();
        // Pole shaft.
        VertexConsumer pole = buffers.m_6299_(RenderType.m_110446_(POLE));
        // The shaft runs from 0.30 below the ground up to 3.05, where the finial starts.
        box(pole, last, -0.06f, -0.30f, -0.06f, 0.06f, 3.05f, 0.06f, packedLight);
        // Crossbar the cloth hangs from.
        box(pole, last, -0.72f, 2.92f, -0.045f, 0.72f, 3.01f, 0.045f, packedLight);
        // Finial: the small cube at the tip.
        box(pole, last, -0.09f, 3.05f, -0.09f, 0.09f, 3.25f, 0.09f, packedLight);

        // The cloth hangs straight from the crossbar, with a flutter that grows down the band.
        VertexConsumer cloth = buffers.m_6299_(RenderType.m_110458_(CLOTH));
        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        // The phase advances 5 radians per second, so one flutter cycle takes about 1.26 s.
        float phase = t * 5f;
        for (int i = 0; i < CLOTH_ROWS; i++) {
            // v is both the texture row and the position down the cloth, so the texture spans the
            // full length once.
            float v0 = (float) i / CLOTH_ROWS;
            float v1 = (float) (i + 1) / CLOTH_ROWS;
            float y0 = CLOTH_TOP - v0 * CLOTH_HEIGHT;
            float y1 = CLOTH_TOP - v1 * CLOTH_HEIGHT;
            float lx = -CLOTH_WIDTH * 0.5f, rx = CLOTH_WIDTH * 0.5f;
            // Each row computes its top edge with the same inputs as the previous row's bottom
            // edge, so neighbouring rows meet without gaps.
            float z0l = wave(phase, 0f, v0), z0r = wave(phase, 1f, v0);
            float z1l = wave(phase, 0f, v1), z1r = wave(phase, 1f, v1);

            // Every cloth normal faces +Z whatever the wave depth, so the lighting does not shift
            // as the cloth moves.
            vertex(cloth, m, n, lx, y0, z0l, 1f, 1f, 1f, 1f, 0f, v0, packedLight, 0f, 0f, 1f);
            vertex(cloth, m, n, rx, y0, z0r, 1f, 1f, 1f, 1f, 1f, v0, packedLight, 0f, 0f, 1f);
            vertex(cloth, m, n, rx, y1, z1r, 1f, 1f, 1f, 1f, 1f, v1, packedLight, 0f, 0f, 1f);
            vertex(cloth, m, n, lx, y1, z1l, 1f, 1f, 1f, 1f, 0f, v1, packedLight, 0f, 0f, 1f);
        }

        pose.m_85849_();

        // Glow billboard facing the camera.
        if (grow > 0f) {
            Camera camera = this.f_114476_.f_114358_;
            // The base alpha of 0.16 pulses between 80% and 100% before fade and grow scale it.
            float alpha = 0.16f * fade * grow * (0.8f + 0.2f * Mth.m_14031_(t * 4f));
            // Body height.
            pose.m_85836_();
            pose.m_252880_(0f, 1.8f, 0f);
            // The lift is applied first, then the camera's rotation, so the square faces the
            // viewer around a centre 1.8 above the ground.
            pose.m_252781_(camera.m_253121_());
            billboard(buffers.m_6299_(RenderType.m_110488_(GLOW)), pose.m_85850_(), 3.2f,
                    0.30f * alpha, 0.45f * alpha, 0.95f * alpha);
            pose.m_85849_();
        }
    }

    /** Depth offset of a cloth vertex: a travelling sine, shifted across the width, that grows
     * toward the hem. */
    private static float wave(float phase, float u, float v) {
        // Amplitude is 0.11 × (0.25 + v): 0.0275 at the top edge and 0.1375 at the hem. The sine
        // shifts 4 radians down the length and 2.5 across the width, so the ripple runs
        // diagonally.
        return 0.11f * Mth.m_14031_(phase + v * 4f + u * 2.5f) * (0.25f + v);
    }

    // --- Geometry ---

    private static void box(VertexConsumer vc, PoseStack.Pose p,
                            float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // +Y, -Y, -Z, +Z, -X, +X — the same corners in the right winding for each face.
        quad(vc, m, n, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0f, 1f, 0f, light);
        quad(vc, m, n, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0f, -1f, 0f, light);
        quad(vc, m, n, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0f, 0f, -1f, light);
        quad(vc, m, n, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0f, 0f, 1f, light);
        quad(vc, m, n, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1f, 0f, 0f, light);
        quad(vc, m, n, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1f, 0f, 0f, light);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int light) {
        // Each face maps the whole texture, with corners a to d at (0,0), (0,1), (1,1), (1,0).
        vertex(vc, m, n, ax, ay, az, 1f, 1f, 1f, 1f, 0f, 0f, light, nx, ny, nz);
        vertex(vc, m, n, bx, by, bz, 1f, 1f, 1f, 1f, 0f, 1f, light, nx, ny, nz);
        vertex(vc, m, n, cx, cy, cz, 1f, 1f, 1f, 1f, 1f, 1f, light, nx, ny, nz);
        vertex(vc, m, n, dx, dy, dz, 1f, 1f, 1f, 1f, 1f, 0f, light, nx, ny, nz);
    }

    /** Horizontal quad at height {@code y} (two-sided: it's seen from both sides). */
    private static void flat(VertexConsumer vc, PoseStack.Pose p, float half, float y,
                             float r, float g, float b, float a) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // Full-bright lightmap value.
        int light = 15728880;
        // The first four vertices face up. The same corners in reverse order, with a downward
        // normal, make the quad show from below too.
        vertex(vc, m, n, -half, y, -half, r, g, b, a, 0f, 0f, light, 0f, 1f, 0f);
        vertex(vc, m, n, -half, y, half, r, g, b, a, 0f, 1f, light, 0f, 1f, 0f);
        vertex(vc, m, n, half, y, half, r, g, b, a, 1f, 1f, light, 0f, 1f, 0f);
        vertex(vc, m, n, half, y, -half, r, g, b, a, 1f, 0f, light, 0f, 1f, 0f);
        vertex(vc, m, n, half, y, -half, r, g, b, a, 1f, 0f, light, 0f, -1f, 0f);
        vertex(vc, m, n, half, y, half, r, g, b, a, 1f, 1f, light, 0f, -1f, 0f);
        vertex(vc, m, n, -half, y, half, r, g, b, a, 0f, 1f, light, 0f, -1f, 0f);
        vertex(vc, m, n, -half, y, -half, r, g, b, a, 0f, 0f, light, 0f, -1f, 0f);
    }

    /** Flat square on the pose's XY plane (camera-oriented by the caller, two-sided). */
    private static void billboard(VertexConsumer vc, PoseStack.Pose p, float size,
                                  float r, float g, float b) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        float h = size * 0.5f;
        // Full-bright lightmap value.
        int light = 15728880;
        vertex(vc, m, n, -h, -h, 0f, r, g, b, 1f, 0f, 1f, light, 0f, 0f, 1f);
        vertex(vc, m, n, h, -h, 0f, r, g, b, 1f, 1f, 1f, light, 0f, 0f, 1f);
        vertex(vc, m, n, h, h, 0f, r, g, b, 1f, 1f, 0f, light, 0f, 0f, 1f);
        vertex(vc, m, n, -h, h, 0f, r, g, b, 1f, 0f, 0f, light, 0f, 0f, 1f);
        // double face: it's also seen from behind.
        vertex(vc, m, n, -h, h, 0f, r, g, b, 1f, 0f, 0f, light, 0f, 0f, -1f);
        vertex(vc, m, n, h, h, 0f, r, g, b, 1f, 1f, 0f, light, 0f, 0f, -1f);
        vertex(vc, m, n, h, -h, 0f, r, g, b, 1f, 1f, 1f, light, 0f, 0f, -1f);
        vertex(vc, m, n, -h, -h, 0f, r, g, b, 1f, 0f, 1f, light, 0f, 0f, -1f);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float r, float g, float b, float a,
                               float u, float v, int light, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        // This is a smoothstep: 0 and 1 at the ends with zero slope there, e.g. x = 0.25 gives
        // 0.15625. Inputs outside 0 to 1 are clamped first.
        return x * x * (3f - 2f * x);
    }

    // --- Zone render type ---

    /** Custom render type for the zone texture. */
    private static final class ZoneRenderType extends RenderType {

        /**
         * This type is only built through of(); the private constructor is never called.
         */
        private ZoneRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                               boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        static RenderType of(ResourceLocation texture) {
            return m_173215_("aylelrpgleveling_banner_zone",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173066_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110687_(f_110115_)
                            .m_110691_(true));
        }
    }
}
