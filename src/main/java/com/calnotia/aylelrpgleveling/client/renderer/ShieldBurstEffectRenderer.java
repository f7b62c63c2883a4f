/*
 * Draws a short client-side burst effect wherever receive is called. The call spawns sparks and
 * gold and pink dust at once, then stores the burst in the static BURSTS list, which is the only
 * state shared between calls. On each frame's after-particles stage, onRenderLevel removes expired
 * bursts. For each remaining burst within 64 blocks of the camera it draws a flash, flying shards
 * and a ground ring into one buffer, then draws note models through a second buffer. Every burst
 * has a seed that rand turns into fixed per-shard and per-note values, so each piece follows the
 * same path on every frame.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShieldBurstEffectRenderer {

    /**
     * All ages are in the level's time units and can include the partial tick; once a burst is
     * older than this it is removed, so each part's own duration below must fit inside it.
     */
    private static final float LIFE_TICKS = 30.0f;   // shards + ring linger a touch
    private static final float FLASH_TICKS = 7.0f;    // the bright central pop
    private static final float SHARD_TICKS = 22.0f;
    /**
     * The ring's radius reaches its full size after this many units of age, well before RING_TICKS
     * ends it.
     */
    private static final float RING_GROW = 6.5f;
    private static final float RING_TICKS = 16.0f;
    private static final float NOTE_TICKS = 28.0f;
    /**
     * Scales the unit icosphere into the shell the shards start from, which is centred
     * SHIELD_CENTER above the burst position.
     */
    private static final float SHIELD_RADIUS = 1.15f;
    private static final float SHIELD_CENTER = 0.95f;
    private static final int RING_SEGMENTS = 48;
    private static final int FLASH_SEGMENTS = 20;
    private static final int NOTE_COUNT = 10;
    private static final float NOTE_SIZE = 0.55f;
    /**
     * When the list is full, receive evicts the oldest entry, so at most this many bursts are
     * kept.
     */
    private static final int MAX_BURSTS = 64;
    /**
     * Squared, so it can be compared with the squared camera distance without a square root;
     * bursts beyond 64 blocks skip the glow pass.
     */
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    private static final float GOLD_R = 1.00f;
    private static final float GOLD_G = 0.82f;
    private static final float GOLD_B = 0.36f;
    private static final float PINK_R = 1.00f;
    private static final float PINK_G = 0.435f;
    private static final float PINK_B = 0.71f;

    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(GOLD_R, GOLD_G, GOLD_B), 0.9f);
    private static final DustParticleOptions PINK_DUST =
            new DustParticleOptions(new Vector3f(PINK_R, PINK_G, PINK_B), 0.9f);

    /**
     * The seed is derived once in receive and used for every rand call on this burst.
     */
    private record Burst(double x, double y, double z, float radius, long startTick, long seed) {
    }

    private static final List<Burst> BURSTS = new ArrayList<>();

    /**
     * One subdivision of an icosahedron: 12 base vertices plus one shared midpoint per edge (30)
     * gives 42 unit vertices, and 20 faces split four ways give 80 shard triangles.
     */
    private static final float[][] SPHERE_VERTICES;
    private static final int[][] SPHERE_FACES;

    static {
        List<float[]> v = new ArrayList<>();
        // The golden ratio; the twelve points below are the standard icosahedron corners,
        // normalised onto the unit sphere.
        float t = (1f + (float) Math.sqrt(5.0)) / 2f;
        float[][] base = {
                {-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0},
                {0, -1, t}, {0, 1, t}, {0, -1, -t}, {0, 1, -t},
                {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}
        };
        for (float[] p : base) v.add(normalize(p));
        int[][] faces = {
                {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
                {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
                {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
        };
        // Maps each edge to its midpoint vertex, so two faces sharing an edge reuse one vertex
        // instead of adding a duplicate.
        Map<Long, Integer> mids = new HashMap<>();
        List<int[]> split = new ArrayList<>();
        for (int[] f : faces) {
            int ab = midpoint(v, mids, f[0], f[1]);
            int bc = midpoint(v, mids, f[1], f[2]);
            int ca = midpoint(v, mids, f[2], f[0]);
            // Each face becomes three corner triangles and one central triangle, and all four keep
            // the source face's winding.
            split.add(new int[]{f[0], ab, ca});
            split.add(new int[]{f[1], bc, ab});
            split.add(new int[]{f[2], ca, bc});
            split.add(new int[]{ab, bc, ca});
        }
        SPHERE_VERTICES = v.toArray(new float[0][]);
        SPHERE_FACES = split.toArray(new int[0][]);
    }

    private ShieldBurstEffectRenderer() {
    }

    public static void receive(double x, double y, double z, float radius) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Removes from the front, the oldest burst, to keep the list at MAX_BURSTS before adding
        // the new one.
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.remove(0);
        long now = level.m_46467_();
        // Mixes position and start time into a seed so that bursts at different places or times
        // get different shard and note patterns.
        BURSTS.add(new Burst(x, y, z, radius, now, Double.doubleToLongBits(x * 31.0 + z * 17.0 + y + now)));

        double cy = y + SHIELD_CENTER;
        // Sparks flung outward around the shield centre.
        for (int i = 0; i < 24; i++) {
            // Sparks start 0.6 from the centre at a random angle and move outward at 0.12 to 0.24
            // per unit, with a small vertical push tied to their height offset.
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double up = level.f_46441_.m_188500_() * 0.8 - 0.1;
            double speed = 0.12 + level.f_46441_.m_188500_() * 0.12;
            level.m_7106_(ParticleTypes.f_123810_, x + Math.cos(a) * 0.6, cy + up, z + Math.sin(a) * 0.6,
                    Math.cos(a) * speed, up * 0.12, Math.sin(a) * speed);
        }
        // Gold and pink dust scattered through the burst radius.
        for (int i = 0; i < 28; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // The radius is 30% to 100% of the burst radius; with radius 4 that gives 1.2 to 4.
            // Indices 0, 3, ..., 27 are pink, so 10 of the 28 motes are pink and 18 gold.
            double r = radius * (0.3 + 0.7 * level.f_46441_.m_188500_());
            level.m_7106_(i % 3 == 0 ? PINK_DUST : GOLD_DUST,
                    x + Math.cos(a) * r, y + 0.2 + level.f_46441_.m_188500_() * 1.4, z + Math.sin(a) * r,
                    0.0, 0.0, 0.0);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The glow geometry is drawn only once per frame, at this stage, and not at the other
        // stages the event fires for.
        if (BURSTS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        // The partial tick is added so that ages advance smoothly between ticks.
        double now = level.m_46467_() + (double) event.getPartialTick();
        // Drops bursts older than LIFE_TICKS, and also any burst whose start lies more than one
        // unit ahead of now, which happens if the level's time value moves backwards.
        BURSTS.removeIf(b -> now - b.startTick() > LIFE_TICKS || now < b.startTick() - 1);
        if (BURSTS.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());

        // Right and up are the camera's axes in world space; drawFlash builds its disk from them
        // so that it faces the viewer.
        Quaternionf facing = camera.m_253121_();
        Vector3f right = new Vector3f(1, 0, 0).rotate(facing);
        Vector3f up = new Vector3f(0, 1, 0).rotate(facing);

        for (Burst burst : BURSTS) {
            double dx = burst.x() - cam.f_82479_, dy = burst.y() - cam.f_82480_, dz = burst.z() - cam.f_82481_;
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQ) continue;
            float age = (float) Math.max(0.0, now - burst.startTick());
            pose.m_85836_();
            // The pose is relative to the camera, so every burst is moved by its offset from the
            // camera, and each draw method works in local coordinates around the burst's feet.
            pose.m_85837_(dx, dy, dz);
            Matrix4f m = pose.m_85850_().m_252922_();
            drawFlash(glow, m, age, right, up);
            drawShards(glow, m, age, burst.seed());
            drawRing(glow, m, age, burst.radius());
            pose.m_85849_();
        }
        // Ends the glow batch before drawNotes opens a buffer of a different render type.
        buffers.m_109912_(RenderType.m_110502_());

        drawNotes(mc, pose, buffers, cam, camera, now);
    }

    /**
     * A short-lived bright disk at the shield centre — the "pop" that sells the impact.
     */
    private static void drawFlash(VertexConsumer vc, Matrix4f m, float age, Vector3f right, Vector3f up) {
        if (age >= FLASH_TICKS) return;
        // k fades the flash from 1 to 0 while the disk grows; at age 6 the size is 3.3 and k is
        // 1/7.
        float k = 1.0f - age / FLASH_TICKS;
        float size = 0.6f + 0.45f * age;
        float cy = SHIELD_CENTER;
        for (int i = 0; i < FLASH_SEGMENTS; i++) {
            double a0 = i * Math.PI * 2.0 / FLASH_SEGMENTS;
            double a1 = (i + 1) * Math.PI * 2.0 / FLASH_SEGMENTS;
            float x0 = (float) (Math.cos(a0) * size), y0 = (float) (Math.sin(a0) * size);
            float x1 = (float) (Math.cos(a1) * size), y1 = (float) (Math.sin(a1) * size);
            // The centre vertex is emitted twice, so each quad collapses into a triangle of a fan:
            // opaque at the centre and clear at the rim.
            vc.m_252986_(m, 0, cy, 0).m_85950_(1f, 0.95f, 0.75f, 0.95f * k).m_5752_();
            vc.m_252986_(m, 0, cy, 0).m_85950_(1f, 0.95f, 0.75f, 0.95f * k).m_5752_();
            vc.m_252986_(m, right.x * x1 + up.x * y1, cy + right.y * x1 + up.y * y1,
                    right.z * x1 + up.z * y1).m_85950_(1f, 0.82f, 0.36f, 0f).m_5752_();
            vc.m_252986_(m, right.x * x0 + up.x * y0, cy + right.y * x0 + up.y * y0,
                    right.z * x0 + up.z * y0).m_85950_(1f, 0.82f, 0.36f, 0f).m_5752_();
        }
    }

    /**
     * Every face of the icosphere flies outward and tumbles, receding toward transparent.
     */
    private static void drawShards(VertexConsumer vc, Matrix4f m, float age, long seed) {
        if (age >= SHARD_TICKS) return;
        // tau is age divided by 20, so the motion constants below are per 20 units of age.
        float tau = age / 20.0f;
        float fade = 1.0f - smooth(age / SHARD_TICKS);
        float alpha = 0.85f * fade;
        Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f();
        Vector3f axis = new Vector3f();
        Quaternionf spin = new Quaternionf();
        for (int f = 0; f < SPHERE_FACES.length; f++) {
            int[] face = SPHERE_FACES[f];
            float[] v0 = SPHERE_VERTICES[face[0]];
            float[] v1 = SPHERE_VERTICES[face[1]];
            float[] v2 = SPHERE_VERTICES[face[2]];
            // Face outward normal (and the shard's flight direction).
            float nx = v0[0] + v1[0] + v2[0];
            float ny = v0[1] + v1[1] + v2[1];
            float nz = v0[2] + v1[2] + v2[2];
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            nx /= nl; ny /= nl; nz /= nl;

            float speed = 3.2f + 2.4f * rand(seed, f, 1);
            // travel keeps increasing until tau reaches about 1.43, past the last drawn age of 22
            // (tau 1.1), so shards slow down but never turn back; the 3·tau² term pulls them down
            // by 3 when tau is 1.
            float travel = speed * tau * (1f - 0.35f * tau); // drifts outward and slows
            float cx = nx * (SHIELD_RADIUS + travel);
            float cy = SHIELD_CENTER + ny * (SHIELD_RADIUS + travel) - 3.0f * tau * tau;
            float cz = nz * (SHIELD_RADIUS + travel);
            // Shards start at 60% to 100% size and shrink by 40% per unit of tau.
            float scale = (0.6f + 0.4f * rand(seed, f, 2)) * (1f - 0.4f * tau);

            // Channels 3 to 6 give each face its own tumble axis and a spin rate of up to ±9
            // radians per unit of tau, and these stay the same on every frame.
            axis.set(rand(seed, f, 3) - 0.5f, rand(seed, f, 4) - 0.5f, rand(seed, f, 5) - 0.5f).normalize();
            spin.identity().rotateAxis((rand(seed, f, 6) * 2f - 1f) * 9f * tau, axis);

            shardCorner(a, v0, nx, ny, nz, scale, spin);
            shardCorner(b, v1, nx, ny, nz, scale, spin);
            shardCorner(c, v2, nx, ny, nz, scale, spin);
            // A quad with its last corner repeated, so it draws as a triangle.
            vc.m_252986_(m, cx + a.x, cy + a.y, cz + a.z).m_85950_(GOLD_R, GOLD_G, GOLD_B, alpha).m_5752_();
            vc.m_252986_(m, cx + b.x, cy + b.y, cz + b.z).m_85950_(1f, 0.93f, 0.7f, alpha).m_5752_();
            vc.m_252986_(m, cx + c.x, cy + c.y, cz + c.z).m_85950_(GOLD_R, GOLD_G, GOLD_B, alpha).m_5752_();
            vc.m_252986_(m, cx + c.x, cy + c.y, cz + c.z).m_85950_(GOLD_R, GOLD_G, GOLD_B, alpha).m_5752_();
        }
    }

    private static void shardCorner(Vector3f out, float[] p, float nx, float ny, float nz, float scale, Quaternionf spin) {
        // Each corner is its offset from the face's unit normal point, scaled to the shell and the
        // shard size, then rotated about the shard's own centre before the caller adds the flight
        // position.
        out.set((p[0] - nx) * SHIELD_RADIUS * scale, (p[1] - ny) * SHIELD_RADIUS * scale,
                (p[2] - nz) * SHIELD_RADIUS * scale).rotate(spin);
    }

    /**
     * The ground halo ring: expands to the full burst radius and fades, gold at the hub shading
     * to pink at the edge.
     */
    private static void drawRing(VertexConsumer vc, Matrix4f m, float age, float radius) {
        if (age >= RING_TICKS) return;
        // Example with radius 4 at age 3.25: grow = smooth(0.5) = 0.5, outer = 0.3 + 3.7·0.5 =
        // 2.15, width = 0.625, inner = 1.525, mid = 1.8375, and the wall is 0.675 high.
        float grow = smooth(age / RING_GROW);
        float outer = 0.3f + (radius - 0.3f) * grow;
        // The band is thick early and thins as it expands.
        float width = 0.9f - 0.55f * grow;
        // inner is clamped so that a wide band on a small ring cannot give a negative radius,
        // which would flip the inner edge through the centre.
        float inner = Math.max(0f, outer - width);
        float mid = (inner + outer) * 0.5f;
        // Hold full brightness for the first half, then fade out.
        float fade = age < RING_TICKS * 0.5f ? 1f : 1f - smooth((age - RING_TICKS * 0.5f) / (RING_TICKS * 0.5f));
        // Colour at the middle of the band, between gold and pink.
        float midR = 1.00f, midG = 0.6275f, midB = 0.53499997f;
        // A low wall rises at the outer edge and shrinks as the ring grows.
        float y = 0.05f;
        float wall = 0.9f * (1f - 0.5f * grow);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = i * Math.PI * 2.0 / RING_SEGMENTS;
            double a1 = (i + 1) * Math.PI * 2.0 / RING_SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // inner -> mid: clear gold brightening toward the midpoint.
            vc.m_252986_(m, c0 * inner, y, s0 * inner).m_85950_(GOLD_R, GOLD_G, GOLD_B, 0f).m_5752_();
            vc.m_252986_(m, c1 * inner, y, s1 * inner).m_85950_(GOLD_R, GOLD_G, GOLD_B, 0f).m_5752_();
            vc.m_252986_(m, c1 * mid, y, s1 * mid).m_85950_(midR, midG, midB, fade).m_5752_();
            vc.m_252986_(m, c0 * mid, y, s0 * mid).m_85950_(midR, midG, midB, fade).m_5752_();
            // mid -> outer: pale mid-pink easing to clear at the ring's edge.
            vc.m_252986_(m, c0 * mid, y, s0 * mid).m_85950_(midR, midG, midB, fade).m_5752_();
            vc.m_252986_(m, c1 * mid, y, s1 * mid).m_85950_(midR, midG, midB, fade).m_5752_();
            vc.m_252986_(m, c1 * outer, y, s1 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0f).m_5752_();
            vc.m_252986_(m, c0 * outer, y, s0 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0f).m_5752_();
            // The rising wall, quad-shaped: bright at the ground edge, fading to clear up top.
            vc.m_252986_(m, c0 * outer, y, s0 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0.5f * fade).m_5752_();
            vc.m_252986_(m, c1 * outer, y, s1 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0.5f * fade).m_5752_();
            vc.m_252986_(m, c1 * outer, y + wall, s1 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0f).m_5752_();
            vc.m_252986_(m, c0 * outer, y + wall, s0 * outer).m_85950_(PINK_R, PINK_G, PINK_B, 0f).m_5752_();
        }
    }

    /**
     * Bard-pink music notes bursting out of the shield.
     */
    private static void drawNotes(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                  Vec3 cam, Camera camera, double now) {
        BakedModel model = mc.m_91304_().getModel(BardAuraPulseEffectRenderer.NOTE_MODEL);
        RenderType type = Sheets.m_110791_();
        VertexConsumer base = buffers.m_6299_(type);
        for (Burst burst : BURSTS) {
            float age = (float) Math.max(0.0, now - burst.startTick());
            if (age >= NOTE_TICKS) continue;
            float tau = age / 20.0f;
            // The notes fade out over 28 units, so they stay visible after the shards and ring are
            // gone.
            float alpha = 1.0f - smooth(age / NOTE_TICKS);
            // One wrapper per burst passes all the burst's notes through the same fade to the
            // shared base consumer.
            AlphaVertexConsumer faded = new AlphaVertexConsumer(base, alpha);
            for (int i = 0; i < NOTE_COUNT; i++) {
                // Notes are spaced evenly, 36° apart, each moved by up to ±0.2 radians and given a
                // speed between 1.6 and 2.6 per unit of tau.
                double a = i * Math.PI * 2.0 / NOTE_COUNT + (rand(burst.seed(), i, 9) - 0.5) * 0.4;
                float speed = 1.6f + rand(burst.seed(), i, 10);
                double x = burst.x() + Math.cos(a) * speed * tau;
                // At age 28 (tau 1.4) the height is 0.2 + 2.24 − 0.98 = 1.46 above the burst.
                double y = burst.y() + 0.2 + 1.6 * tau - 0.5 * tau * tau; // rises, slowing down
                double z = burst.z() + Math.sin(a) * speed * tau;

                pose.m_85836_();
                pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
                pose.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.4f + i) * 0.4f)); // gentle wobble
                // Scaling happens before the −0.5 shift, so the shift is in model units and
                // centres the unit-sized model on the note position.
                pose.m_85841_(NOTE_SIZE, NOTE_SIZE, NOTE_SIZE);
                pose.m_85837_(-0.5, -0.5, -0.5);
                // 15728880 is full-bright packed light.
                mc.m_91291_().m_115189_(model, ItemStack.f_41583_, 15728880,
                        OverlayTexture.f_118083_, pose, faded);
                pose.m_85849_();
            }
        }
        buffers.m_109912_(type);
    }

    /**
     * Smoothstep: input is clamped to [0, 1] and eased at both ends; smooth(0.5) = 0.5 and
     * smooth(0.25) ≈ 0.156.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    private static float rand(long seed, int index, int channel) {
        // Hashes seed, index and channel together, so the same triple always returns the same
        // number; this lets frames replay a burst without storing per-piece state.
        long h = seed ^ (index * -7046029254386353131L) ^ (channel * -4417276706812531889L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits times 2⁻⁵³ give a value in [0, 1).
        return (float) ((h >>> 11) * 0x1.0p-53);
    }

    private static float[] normalize(float[] p) {
        float l = Mth.m_14116_(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        return new float[]{p[0] / l, p[1] / l, p[2] / l};
    }

    private static int midpoint(List<float[]> v, Map<Long, Integer> mids, int a, int b) {
        // Putting the smaller index first makes edge (a, b) and edge (b, a) share one key; both
        // indices are non-negative, so the OR cannot mix the two halves.
        long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
        Integer known = mids.get(key);
        if (known != null) return known;
        float[] pa = v.get(a), pb = v.get(b);
        // The midpoint of two unit vectors lies inside the sphere, so it is normalised back onto
        // the surface.
        v.add(normalize(new float[]{(pa[0] + pb[0]) / 2f, (pa[1] + pb[1]) / 2f, (pa[2] + pb[2]) / 2f}));
        mids.put(key, v.size() - 1);
        return v.size() - 1;
    }

    @SubscribeEvent
    public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        BURSTS.clear();
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BURSTS.clear();
    }

    /**
     * Scales only the alpha passed through m_6122_; every other call is forwarded unchanged, and
     * this wrapper returns itself so chained calls stay on the wrapper.
     */
    private static final class AlphaVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        AlphaVertexConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x, y, z); return this; }
        /**
         * The cast truncates: an alpha of 255 with a factor of 0.5 becomes 127.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { delegate.m_6122_(r, g, b, (int) (a * alpha)); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}
