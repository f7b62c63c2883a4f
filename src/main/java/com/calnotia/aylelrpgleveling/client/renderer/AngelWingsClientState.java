package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client bookkeeping for the feather wings, keyed by entity id. Wings are drawn after the level's
 * particles and expire once their end time has passed.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class AngelWingsClientState {

    /**
     * Indexed by style id; protection opens in 0.25 s, the others in 0.8 s.
     */
    private static final float[] OPEN_SECONDS = {0.25F, 0.80F, 0.80F};
    private static final float[] CLOSE_SECONDS = {0.60F, 0.60F, 0.60F};

    private static final class Wings {
        final int style;
        final float start; // seconds of level time
        final float end;

        Wings(int style, float start, float end) {
            this.style = style;
            this.start = start;
            this.end = end;
        }
    }

    private static final Map<Integer, Wings> ACTIVE = new HashMap<>();

    /** Game tick that level time is measured from; unset while no wings are active. */
    private static long epoch = Long.MIN_VALUE;

    private AngelWingsClientState() {
    }

    /** Level game time in seconds since the epoch tick, or 0 without a level. */
    private static float now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null && epoch == Long.MIN_VALUE) {
            epoch = level.m_46467_();
        }
        // Game time advances 20 ticks per second.
        return level == null ? 0F : ((level.m_46467_() - epoch) + partialTick) / 20F;
    }

    /**
     * Shows the given style on this entity for `ticks`. Re-showing the same style while it is still
     * visible keeps the original start, so the opening animation does not restart. ticks <= 0 closes
     * the current wings, no later than the style's closing time from now.
     */
    public static void show(int entityId, int style, int ticks) {
        // Out-of-range styles are clamped to the nearest valid id.
        int s = Math.max(0, Math.min(OPEN_SECONDS.length - 1, style));
        if (ACTIVE.isEmpty()) {
            epoch = Long.MIN_VALUE;
        }
        float t = now(0F);
        Wings current = ACTIVE.get(entityId);
        if (ticks <= 0) {
            if (current != null) {
                // Closing only ever moves the end earlier, never later.
                float end = Math.min(current.end, t + CLOSE_SECONDS[current.style]);
                // Keeps start at least 0.01 s before the new end.
                ACTIVE.put(entityId, new Wings(current.style, Math.min(current.start, end - 0.01F), end));
            }
            return;
        }
        // A different style, or wings that have already ended, open again from now.
        float start = current != null && current.style == s && t < current.end ? current.start : t;
        // 50 ticks gives 2.5 seconds.
        ACTIVE.put(entityId, new Wings(s, start, t + ticks / 20F));
    }

    private static float openness(Wings w, float t) {
        if (t < w.start || t > w.end) {
            return 0F;
        }
        // The opening and closing ramps overlap on short shows; the smaller one wins.
        float in = Math.min(1F, (t - w.start) / OPEN_SECONDS[w.style]);
        float out = Math.min(1F, (w.end - t) / CLOSE_SECONDS[w.style]);
        float o = Math.min(in, out);
        return o * o * (3F - 2F * o); // smoothstep
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Wings are drawn only once per frame, at this stage.
        if (ACTIVE.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick();
        float t = now(partial);
        Vec3 cam = event.getCamera().m_90583_();
        Entity viewer = mc.m_91288_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean drew = false;
        for (Map.Entry<Integer, Wings> entry : ACTIVE.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            // The viewer's own wings are hidden in first person.
            if (!(entity instanceof LivingEntity living) || entity.m_20145_() || (firstPerson && entity == viewer)) {
                continue;
            }
            float open = openness(entry.getValue(), t);
            if (open <= 0F) {
                continue;
            }
            AngelFeatherWingsRenderer.drawOnEntity(pose, buffers, living, cam.f_82479_, cam.f_82480_, cam.f_82481_,
                    partial, open, t, entry.getValue().style);
            drew = true;
        }
        if (drew) {
            // Flushed once after all entities, and only if something was drawn.
            buffers.m_109911_(); // flush the wing geometry now
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            // Without a level there is nothing to draw on, so entries are dropped.
            ACTIVE.clear();
            return;
        }
        float t = now(0F);
        Iterator<Wings> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            // Entries outlive their entity until their end time passes.
            if (t > it.next().end) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }
}
