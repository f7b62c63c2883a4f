/*
 * Draws coloured, scrolling beams from a caster's hand to a target entity, plus periodic particle
 * droplets along them. onBeamPacket keeps a static list with at most one beam per caster; a
 * non-positive duration only removes the caster's beam. onRenderLevelStage walks that list after
 * particles render and drops beams that are expired or whose entities are gone or dead. For each
 * remaining beam it emits droplets every few ticks and builds two crossed quads for the outer
 * sheath and two for the inner core, with fade-out and warm-up scaling. It then flushes the beam
 * render type.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class SpellBeamEffectRenderer {
    private static final ResourceLocation BEAM_TEXTURE = new ResourceLocation("minecraft",
            "textures/entity/guardian_beam.png");
    /**
     * New beams are appended, so index 0 is always the oldest one and is the first evicted.
     */
    private static final int MAX_BEAMS = 64;
    /** Intervalle (ticks) entre deux emissions de gouttes le long du rayon. */
    private static final int DROPLET_INTERVAL_TICKS = 4;
    /** Montee progressive en puissance a l'activation du sort. */
    private static final double WARM_UP_TICKS = 3.0D;
    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D);

    private SpellBeamEffectRenderer() {
    }

    /**
     * Colour is unpacked once from 0xRRGGBB: 0x3380FF gives red 0.2, green ≈ 0.502 and blue 1.0.
     */
    private static final class Beam {
        final int casterId;
        final int targetId;
        final float red;
        final float green;
        final float blue;
        final long startGameTime;
        final int durationTicks;
        /**
         * The sentinel makes the first rendered frame emit droplets immediately.
         */
        long lastDropletGameTime = Long.MIN_VALUE;

        Beam(int casterId, int targetId, int colorRgb, long startGameTime, int durationTicks) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.red = ((colorRgb >> 16) & 255) / 255.0F;
            this.green = ((colorRgb >> 8) & 255) / 255.0F;
            this.blue = (colorRgb & 255) / 255.0F;
            this.startGameTime = startGameTime;
            // Clamped to at least 1 because render code divides age by this value.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    private static final List<Beam> BEAMS = new ArrayList<>();

    /**
     * The existing beam is removed before the duration check, so a zero or negative duration works
     * as a pure removal.
     */
    public static void onBeamPacket(int casterId, int targetId, int colorRgb, int durationTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Un seul rayon par lanceur (ou remplacement de cible).
        BEAMS.removeIf(beam -> beam.casterId == casterId);
        if (durationTicks <= 0) {
            return; // Signal de retrait.
        }
        // Beyond 64 beams, the oldest is dropped to make room.
        if (BEAMS.size() >= MAX_BEAMS) {
            BEAMS.remove(0);
        }
        // The start time is stamped from the level clock; age and fade are measured against it.
        BEAMS.add(new Beam(casterId, targetId, colorRgb, level.m_46467_(), durationTicks));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs once per frame, in the AFTER_PARTICLES stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (BEAMS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Without a level, stale beams are discarded rather than drawn against missing
            // entities.
            BEAMS.clear();
            return;
        }

        float partialTick = event.getPartialTick();
        long gameTime = level.m_46467_();
        // Fractional time lets fade, pulse and texture scroll move smoothly between ticks.
        double time = gameTime + partialTick;
        net.minecraft.world.phys.Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_234338_(BEAM_TEXTURE);
        // One consumer from the shared buffer source collects every beam's quads; they are flushed
        // together after the loop.
        VertexConsumer consumer = buffers.m_6299_(renderType);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        Iterator<Beam> iterator = BEAMS.iterator();
        while (iterator.hasNext()) {
            Beam beam = iterator.next();
            double age = time - beam.startGameTime;
            Entity caster = level.m_6815_(beam.casterId);
            Entity target = level.m_6815_(beam.targetId);
            // A start time more than one tick ahead of the level clock also drops the beam, as
            // does a living target that is no longer alive.
            if (age > beam.durationTicks || age < -1.0D
                    || caster == null || target == null
                    || caster.m_213877_() || target.m_213877_()
                    || (target instanceof LivingEntity living && !living.m_6084_())) {
                iterator.remove();
                continue;
            }

            net.minecraft.world.phys.Vec3 start = handPosition(caster, partialTick);
            // The end point is the target's interpolated position raised by half its height,
            // aiming at the body centre.
            net.minecraft.world.phys.Vec3 end = target.m_20318_(partialTick)
                    .m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);

            // Gouttes periodiques le long du trajet et sur la cible.
            if (beam.lastDropletGameTime == Long.MIN_VALUE
                    || gameTime - beam.lastDropletGameTime >= DROPLET_INTERVAL_TICKS) {
                beam.lastDropletGameTime = gameTime;
                spawnDroplets(level, start, end);
            }

            // Fondu final sur les 25% derniers ticks de la duree du rayon.
            double progress = Math.max(0.0D, age / beam.durationTicks);
            // For duration 20 at age 17, progress is 0.85 and alpha is 1 − 0.1 / 0.25 = 0.6; alpha
            // reaches 0 at age 20.
            float alpha = (float) (progress < 0.75D ? 1.0D : 1.0D - (progress - 0.75D) / 0.25D);
            // Montee en charge a l'activation.
            float warmUp = (float) Math.min(1.0D, Math.max(0.15D, age / WARM_UP_TICKS));

            // Vertices are made camera-relative here, since the pose matrix is used as given.
            net.minecraft.world.phys.Vec3 a = start.m_82546_(camera);
            net.minecraft.world.phys.Vec3 b = end.m_82546_(camera);
            net.minecraft.world.phys.Vec3 segment = b.m_82546_(a);
            double length = segment.m_82553_();
            // A nearly zero-length beam is skipped this frame but kept in the list.
            if (length < 0.01D) {
                continue;
            }
            net.minecraft.world.phys.Vec3 axis = segment.m_82490_(1.0D / length);
            // Deux axes perpendiculaires au rayon : base d'une croix de quads.
            net.minecraft.world.phys.Vec3 reference = Math.abs(axis.f_82480_) > 0.95D
                    ? new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D)
                    : UP;
            net.minecraft.world.phys.Vec3 side1 = axis.m_82537_(reference).m_82541_();
            // side2 is perpendicular to both the axis and side1, so the two quads form a cross
            // that stays visible from any side.
            net.minecraft.world.phys.Vec3 side2 = axis.m_82537_(side1).m_82541_();

            // Puls constant : la gaine s'epaissit et se contracte en continu.
            float pulse = (float) (1.0D + 0.15D * Math.sin(time * 1.3D)) * warmUp;
            // The V coordinate scrolls with time, and V advances 0.6 per block, so texture repeats
            // keep a fixed spacing however long the beam is.
            float vStart = (float) (-time * 0.35D);
            float vEnd = vStart + (float) (length * 0.6D);

            // Sheath
            float sheath = 0.22F * pulse;
            quad(consumer, pose, normal, a, b, side1.m_82490_(sheath),
                    beam.red, beam.green, beam.blue, alpha * 0.85F, vStart, vEnd);
            quad(consumer, pose, normal, a, b, side2.m_82490_(sheath),
                    beam.red, beam.green, beam.blue, alpha * 0.85F, vStart, vEnd);
            // Coeur blanc.
            float core = 0.08F * pulse;
            // The core is pushed toward white: a beam red of 0.2 gives a core red of 0.8, and core
            // blue is always 1.
            float coreRed = 0.75F + beam.red * 0.25F;
            float coreGreen = 0.85F + beam.green * 0.15F;
            // The core's V range is scaled by 1.7, so its texture scrolls faster than the
            // sheath's.
            quad(consumer, pose, normal, a, b, side1.m_82490_(core),
                    coreRed, coreGreen, 1.0F, alpha, vStart * 1.7F, vEnd * 1.7F);
            quad(consumer, pose, normal, a, b, side2.m_82490_(core),
                    coreRed, coreGreen, 1.0F, alpha, vStart * 1.7F, vEnd * 1.7F);
        }
        // Draws everything queued for this render type in this frame.
        buffers.m_109912_(renderType);
    }

    /** Origine du rayon : environ 0.5 bloc devant les yeux du lanceur, a hauteur de main. */
    private static net.minecraft.world.phys.Vec3 handPosition(Entity caster, float partialTick) {
        net.minecraft.world.phys.Vec3 eye = caster.m_20299_(partialTick);
        net.minecraft.world.phys.Vec3 look = caster.m_20252_(partialTick);
        net.minecraft.world.phys.Vec3 right = look.m_82537_(UP);
        right = right.m_82556_() < 1.0e-4D ? net.minecraft.world.phys.Vec3.f_82478_ : right.m_82541_();
        // The right vector is look × UP, normalised; when looking straight up or down it is too
        // small and zero is used, dropping the sideways 0.3 shift. The point then moves 0.3 down
        // from eye level.
        return eye.m_82549_(look.m_82490_(0.5D)).m_82549_(right.m_82490_(0.3D)).m_82492_(0.0D, 0.3D, 0.0D);
    }

    /** Particules le long du trajet + cercle de particules et particule d'impact sur la cible. */
    private static void spawnDroplets(ClientLevel level, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to) {
        net.minecraft.world.phys.Vec3 path = to.m_82546_(from);
        double length = path.m_82553_();
        if (length < 0.01D) {
            return;
        }
        // One particle per block of length, capped at 32. Indices start at 1, so the first
        // particle sits one step from the origin and the last sits on the target; a length of 5.2
        // gives 6 steps.
        int steps = (int) Math.min(32, Math.ceil(length));
        for (int i = 1; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.m_82549_(path.m_82490_(i / (double) steps));
            level.m_7106_(ParticleTypes.f_123776_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.0D, 0.0D);
        }
        // Cercle de particules autour de la cible + particule d'impact.
        for (int i = 0; i < 8; i++) {
            double angle = i * (Math.PI * 2.0D / 8.0D);
            level.m_7106_(ParticleTypes.f_123769_,
                    to.f_82479_ + Math.cos(angle) * 0.3D, to.f_82480_, to.f_82481_ + Math.sin(angle) * 0.3D,
                    Math.cos(angle) * 0.12D, 0.18D, Math.sin(angle) * 0.12D);
        }
        level.m_7106_(ParticleTypes.f_123772_, to.f_82479_, to.f_82480_, to.f_82481_, 0.0D, 0.08D, 0.0D);
    }

    /** Un quad entre deux points, decale de {@code half} (demi-epaisseur). */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
            net.minecraft.world.phys.Vec3 half,
            float red, float green, float blue, float alpha, float vStart, float vEnd) {
        // Corners run a−half, a+half, b+half, b−half, so U spans 0 to 0.5 across the width and V
        // runs from vStart at a to vEnd at b.
        vertex(consumer, pose, normal, a.f_82479_ - half.f_82479_, a.f_82480_ - half.f_82480_, a.f_82481_ - half.f_82481_, red, green, blue, alpha, 0.0F, vStart);
        vertex(consumer, pose, normal, a.f_82479_ + half.f_82479_, a.f_82480_ + half.f_82480_, a.f_82481_ + half.f_82481_, red, green, blue, alpha, 0.5F, vStart);
        vertex(consumer, pose, normal, b.f_82479_ + half.f_82479_, b.f_82480_ + half.f_82480_, b.f_82481_ + half.f_82481_, red, green, blue, alpha, 0.5F, vEnd);
        vertex(consumer, pose, normal, b.f_82479_ - half.f_82479_, b.f_82480_ - half.f_82480_, b.f_82481_ - half.f_82481_, red, green, blue, alpha, 0.0F, vEnd);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            double x, double y, double z, float red, float green, float blue, float alpha, float u, float v) {
        // Every vertex gets the same overlay, light value and upward normal; only position, colour
        // and UV vary between vertices.
        consumer.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
