/*
 * Keeps a short-lived queue of combat-result labels for each entity id and draws them. receive
 * adds labels: first it drops expired entries for every entity, then it caps the target's queue at
 * four by evicting the oldest. onRenderLiving draws each entity's labels in world space, rising
 * above its head. onRenderGui draws the local player's own labels near the screen centre. Both
 * render handlers prune entries older than one second and remove emptied queues, logout clears the
 * shared map, and popScale, alphaOf and ease give the two views the same pop, rise and fade
 * timing.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatFloatingTextAboveHeadRenderer {
    /**
     * Each label's age is divided by this to get its progress, so a label 500 ms old is at 0.5 and
     * is discarded at 1.0.
     */
    private static final long LIFE_MS = 1000L;
    private static final int MAX_PER_ENTITY = 4;
    private static final float SCALE = 0.028F;
    private static final float HEIGHT_ABOVE_HEAD = 0.45F;
    private static final float RISE = 0.6F;
    private static final float GUI_RISE = 14.0F;

    /**
     * COLORS and KEYS are indexed together by kind and both hold 11 entries, so any index within
     * the COLORS bound is also valid for KEYS.
     */
    private static final int[] COLORS = new int[]{
            0x55FFFF, 0xDCDCDC, 0xFFC23A, 0xFFD84A, 0xDCDCDC, 0xA8C8F0, 0xFF5050,
            0xFF9A1F, 0xB4B4B4, 0x8FB4FF, 0xAFB4D2
    };

    private static final String[] KEYS = new String[]{
            "text.aylelrpgleveling.combat.dodged",
            "text.aylelrpgleveling.combat.dodged",
            "text.aylelrpgleveling.combat.out_of_reach",
            "text.aylelrpgleveling.combat.perfect_block",
            "text.aylelrpgleveling.combat.perfect_block",
            "text.aylelrpgleveling.combat.block",
            "text.aylelrpgleveling.combat.critical",
            "text.aylelrpgleveling.combat.critical",
            "text.aylelrpgleveling.combat.block",
            "text.aylelrpgleveling.combat.parried",
            "text.aylelrpgleveling.combat.demoralized"
    };

    private record FloatingText(FormattedCharSequence text, int width, int color, long bornAt) {}

    /**
     * Maps an entity id to its labels, oldest first, which is the order the cap in receive relies
     * on when it evicts.
     */
    private static final Map<Integer, ArrayDeque<FloatingText>> TEXTS = new HashMap<>();

    private CombatFloatingTextAboveHeadRenderer() {}

    public static void receive(int entityId, byte kind) {
        // Block and perfect-block results also raise the shield on the client
        if (kind == 5 || kind == 8 || kind == 3 || kind == 4) {
            ShieldRaiseOnBlockClientAnimator.raise(entityId);
        }

        long now = System.currentTimeMillis();
        // Expired labels are pruned for every entity, not just this one, so queues for entities
        // that are no longer rendered do not linger; any queue left empty is removed.
        TEXTS.values().removeIf(entries -> {
            entries.removeIf(t -> now - t.bornAt() > LIFE_MS);
            return entries.isEmpty();
        });

        // Negative or too-large kinds fall back to index 1, so kind 12 shows the same label as
        // kind 1.
        int index = kind >= 0 && kind < COLORS.length ? kind : 1;
        FormattedCharSequence text = Component.m_237115_(KEYS[index]).m_7532_();
        ArrayDeque<FloatingText> queue = TEXTS.computeIfAbsent(entityId, id -> new ArrayDeque<>());
        if (queue.size() >= MAX_PER_ENTITY) queue.pollFirst();
        // The text width is measured once here and reused every frame to centre the label.
        queue.addLast(new FloatingText(text, Minecraft.m_91087_().f_91062_.m_92724_(text), COLORS[index], now));
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (TEXTS.isEmpty()) return;
        LivingEntity entity = event.getEntity();
        ArrayDeque<FloatingText> queue = TEXTS.get(entity.m_19879_());
        if (queue == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        PoseStack pose = event.getPoseStack();
        long now = System.currentTimeMillis();
        Iterator<FloatingText> it = queue.iterator();
        while (it.hasNext()) {
            FloatingText t = it.next();
            float progress = (now - t.bornAt()) / (float) LIFE_MS;
            if (progress >= 1.0F) {
                it.remove();
                continue;
            }

            float scale = SCALE * popScale(progress);
            pose.m_85836_();
            // The label sits 0.45 above the entity's height and rises by up to 0.6, reaching the
            // full rise at progress 0.8; at progress 0.4, ease(0.5) is 0.5, so it is 0.3 higher.
            pose.m_252880_(0.0F, entity.m_20206_() + HEIGHT_ABOVE_HEAD + RISE * ease(progress / 0.8F), 0.0F);
            pose.m_252781_(mc.m_91290_().m_253208_());
            // Negating x and y keeps the text upright facing the camera; the scale starts at 0.028
            // × 1.25 = 0.035 and settles to 0.028 by progress 0.15.
            pose.m_85841_(-scale, -scale, scale);

            // Both colour arguments carry the fade alpha in their top byte; the first also ORs in
            // the label's RGB.
            int alpha = alphaOf(progress);
            font.m_168645_(t.text(), -t.width() / 2.0F, -font.f_92710_ / 2.0F,
                    (alpha << 24) | t.color(), (alpha << 24),
                    pose.m_85850_().m_252922_(), event.getMultiBufferSource(), 0xF000F0);
            pose.m_85849_();
        }

        // Removing the emptied queue keeps the TEXTS.isEmpty early exits effective.
        if (queue.isEmpty()) TEXTS.remove(entity.m_19879_());
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (TEXTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()) return;

        ArrayDeque<FloatingText> queue = TEXTS.get(mc.f_91074_.m_19879_());
        if (queue == null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.f_91062_;
        long now = System.currentTimeMillis();
        float cx = graphics.m_280182_() / 2.0F;
        // Labels start 22 pixels above the screen centre and rise up to GUI_RISE more.
        float cy = graphics.m_280206_() / 2.0F - 22.0F;

        Iterator<FloatingText> it = queue.iterator();
        while (it.hasNext()) {
            FloatingText t = it.next();
            float progress = (now - t.bornAt()) / (float) LIFE_MS;
            if (progress >= 1.0F) {
                it.remove();
                continue;
            }

            float scale = popScale(progress);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cx, cy - GUI_RISE * ease(progress / 0.8F), 0.0F);
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            // Integer halves of width and line height centre the label on the translated origin.
            graphics.m_280649_(font, t.text(), -t.width() / 2, -font.f_92710_ / 2,
                    (alphaOf(progress) << 24) | t.color(), true);
            graphics.m_280168_().m_85849_();
        }

        if (queue.isEmpty()) TEXTS.remove(mc.f_91074_.m_19879_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TEXTS.clear();
    }

    /**
     * Returns 1.25 at progress 0 and eases to 1.0 by progress 0.15; at 0.075, ease(0.5) is 0.5,
     * giving 1.125.
     */
    private static float popScale(float x) {
        return 1.0F + 0.25F * (1.0F - ease(x / 0.15F));
    }

    private static int alphaOf(float x) {
        // Alpha stays 255 until progress 0.55, then fades over the remaining 0.45 to a floor of 8;
        // at 0.775, ease(0.5) is 0.5, giving 127.
        return Math.max(8, (int) (255.0F * (1.0F - ease((x - 0.55F) / 0.45F))));
    }

    /**
     * A clamped smoothstep: inputs below 0 give 0, above 1 give 1, and 0.5 gives 0.5, with a flat
     * slope at both ends.
     */
    private static float ease(float x) {
        x = Math.max(0.0F, Math.min(1.0F, x));
        return x * x * (3.0F - 2.0F * x);
    }
}
