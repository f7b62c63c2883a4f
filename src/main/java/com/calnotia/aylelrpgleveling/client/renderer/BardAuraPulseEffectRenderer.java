/*
 * Shows bard aura healing pulses on the client from two shared static lists: receive queues one
 * Wave at the bard's position and one Note per healed id, each stamped with the level time it
 * reads as now. On the END phase of each client tick, onClientTick prunes expired entries and
 * spawns dust particles for the rings and sparkles, while onRenderLevel draws the note model for
 * each live Note at the AFTER_PARTICLES stage with fading alpha. Only the tick handler removes
 * entries; the render pass just skips ones that are out of range. Both lists are emptied on player
 * clone and on logging out, so no entry outlives the session.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client visuals for bard aura healing pulses.
 *
 * <ul>
 *   <li><b>Bard origin</b> — a ground-level ring of gold dust expands from the bard.</li>
 *   <li><b>Healed targets</b> — music-note models ({@link #NOTE_MODEL}) drift upward and
 *       fade out, plus sparkle particles for readability.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BardAuraPulseEffectRenderer {

    /** {@code assets/aylelrpgleveling/models/effect/bard_aura_note.json}. */
    public static final ResourceLocation NOTE_MODEL = new ResourceLocation("aylelrpgleveling", "effect/bard_aura_note");

    /**
     * Lifetimes here are in the same units as now - startTick: a note lasts 30 and a ring 20.
     */
    private static final float NOTE_LIFE_TICKS = 30f;
    private static final float NOTE_RISE = 1.0f;
    private static final float NOTE_SIZE = 0.62f;
    private static final int WAVE_TICKS = 20;
    private static final float WAVE_RADIUS = 5.0f;
    /**
     * The ring's points are spaced 2π / 36 apart, which is 10 degrees.
     */
    private static final int WAVE_POINTS = 36;

    /** Amber dust for the expanding ring. */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(
            new Vector3f(0.95f, 0.76f, 0.31f), 1.0f);
    /**
     * Paler, smaller dust used for the sparkles that circle healed targets.
     */
    private static final DustParticleOptions GOLD_SPARK = new DustParticleOptions(
            new Vector3f(1.0f, 0.90f, 0.55f), 0.6f);

    /**
     * A Note keeps only the entity id, so the entity is looked up again on every tick and frame,
     * while a Wave copies the bard's coordinates once and stays put if the bard moves.
     */
    private record Note(int entityId, long startTick) {}
    private record Wave(double x, double y, double z, long startTick) {}

    /**
     * These are plain ArrayLists with no synchronization, so receive should be called on the
     * thread that runs the event handlers.
     */
    private static final List<Note> NOTES = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();

    private BardAuraPulseEffectRenderer() {
    }

    /** Starts a ring at the bard and notes above every healed entity. */
    public static void receive(int bardId, int[] healedIds) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // One start time is shared by the ring and every note of this pulse, so they all age
        // together.
        long now = level.m_46467_();
        Entity bard = level.m_6815_(bardId);
        // An unknown bard id skips only the ring and the healed notes are still queued, while a
        // repeated healed id gives stacked notes.
        if (bard != null) {
            WAVES.add(new Wave(bard.m_20185_(), bard.m_20186_() + 0.05d, bard.m_20189_(), now));
        }
        for (int id : healedIds) {
            NOTES.add(new Note(id, now));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (NOTES.isEmpty() && WAVES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level, or when m_91104_ reports true, nothing spawns and nothing is pruned, so
        // the entries just wait.
        if (level == null || mc.m_91104_()) {
            return;
        }
        long now = level.m_46467_();
        Iterator<Wave> waves = WAVES.iterator();
        while (waves.hasNext()) {
            Wave w = waves.next();
            long age = now - w.startTick();
            // Negative ages, where now is earlier than the start, are dropped too, as are rings
            // past 20, although age 20 itself still spawns.
            if (age > WAVE_TICKS || age < 0) {
                waves.remove();
                continue;
            }
            // Spawn the ring only every other tick
            if ((age & 1L) != 0) {
                continue;
            }
            // The radius grows linearly from 0.4 to 5.0: at age 10, prog 0.5 gives 0.4 + 0.5 × 4.6
            // = 2.7, and the phase of 0.3 rad turns the points slightly. Even ages 0 to 20 make
            // eleven rings.
            float prog = age / (float) WAVE_TICKS;
            double radius = 0.4d + prog * (WAVE_RADIUS - 0.4d);
            double phase = prog * 0.6d;
            for (int i = 0; i < WAVE_POINTS; i++) {
                double ang = i * (Math.PI * 2.0d / WAVE_POINTS) + phase;
                double x = w.x() + Math.cos(ang) * radius;
                double z = w.z() + Math.sin(ang) * radius;
                level.m_7106_(GOLD_DUST, x, w.y(), z, 0.0d, 0.0d, 0.0d);
            }
        }

        Iterator<Note> notes = NOTES.iterator();
        while (notes.hasNext()) {
            Note n = notes.next();
            long age = now - n.startTick();
            // Notes are removed after age 30 but stop sparkling after 24 (NOTE_LIFE_TICKS - 6), so
            // their last ticks show only the fading model.
            if (age > NOTE_LIFE_TICKS || age < 0) {
                notes.remove();
                continue;
            }
            if (age > NOTE_LIFE_TICKS - 6) {
                continue;
            }
            Entity e = level.m_6815_(n.entityId());
            // A missing entity is skipped but its note stays until it ages out, so sparkles resume
            // if the entity is found again.
            if (e == null) {
                continue;
            }
            // The sparkle height tracks the note model's rise: m_20186_ + m_20206_ + 0.35, then up
            // to NOTE_RISE more over the note's life.
            double y = e.m_20186_() + e.m_20206_() + 0.35d + (age / NOTE_LIFE_TICKS) * NOTE_RISE;
            // Adding the entity id offsets the orbit angle so that different targets don't sparkle
            // in step, and at 0.7 rad per tick one circle takes about 9 ticks.
            double orbit = age * 0.7d + n.entityId();
            double ox = Math.cos(orbit) * 0.35d;
            double oz = Math.sin(orbit) * 0.35d;
            level.m_7106_(GOLD_SPARK, e.m_20185_() + ox, y + 0.1d + Math.sin(age * 0.9d) * 0.15d,
                    e.m_20189_() + oz, 0.0d, 0.02d, 0.0d);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Only notes are drawn here, because rings exist only as particles.
        if (NOTES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }

        BakedModel model = mc.m_91304_().getModel(NOTE_MODEL);
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();
        long now = level.m_46467_();

        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = Sheets.m_110791_();
        VertexConsumer base = buffers.m_6299_(type);
        for (Note n : NOTES) {
            // The partial tick is added so motion is smooth between ticks, and unlike the tick
            // handler this loop removes nothing.
            float age = (now - n.startTick()) + partial;
            float t = age / NOTE_LIFE_TICKS;
            if (t < 0.0f || t >= 1.0f) {
                continue;
            }
            Entity e = level.m_6815_(n.entityId());
            if (e == null) {
                continue;
            }
            // Full opacity holds for the first 70% of life, then fades linearly: t = 0.85 gives (1
            // - 0.85) / 0.3 = 0.5.
            float alpha = t < 0.7f ? 1.0f : Math.max(0.0f, (1.0f - t) / 0.3f);
            // Grows from 0.6 × NOTE_SIZE = 0.372 at age 0 to the full 0.62 once age reaches 2.
            float size = NOTE_SIZE * (0.6f + 0.4f * Math.min(1.0f, age / 2.0f));

            // Interpolated by partial between f_19854_/f_19855_/f_19856_ and the current
            // coordinates, so the note follows the entity between ticks.
            double ex = Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
            double ey = Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
            double ez = Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
            double x = ex;
            double y = ey + e.m_20206_() + 0.35d + t * NOTE_RISE;
            double z = ez;

            ps.m_85836_();
            // Subtracting the camera position places the note relative to the camera.
            ps.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
            // The second rotation takes t × 2π, so its input goes through one full cycle over the
            // note's life, scaled by 0.5.
            ps.m_252781_(Axis.f_252436_.m_252961_(Mth.m_14031_(t * 6.2831855F) * 0.5f));
            ps.m_85841_(size, size, size);
            // Applied after scaling, this shift is -0.5 × size blocks on each axis.
            ps.m_85837_(-0.5, -0.5, -0.5);
            // Each note wraps the shared base consumer in its own AlphaVertexConsumer, so every
            // note can carry a different alpha.
            mc.m_91291_().m_115189_(model, ItemStack.f_41583_, 15728880,
                    OverlayTexture.f_118083_, ps, new AlphaVertexConsumer(base, alpha));
            ps.m_85849_();
        }
        // Called once after the loop, for the same RenderType the base consumer came from.
        buffers.m_109912_(type);
    }

    @SubscribeEvent
    public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        NOTES.clear();
        WAVES.clear();
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        NOTES.clear();
        WAVES.clear();
    }

    /** Wraps a {@link VertexConsumer} and scales the alpha of every submitted vertex colour. */
    private static final class AlphaVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        AlphaVertexConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Alpha is scaled and truncated to int: a = 255 with alpha 0.5 gives 127.
            delegate.m_6122_(r, g, b, (int)(a * alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
