package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.TrainingDummyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib model/texture/animations of the training dummy plus a hologram overlay: two text lines
 * (name or DPS panel) and floating damage numbers. Each number gets its own random X offset
 * of bounded amplitude.
 */
@OnlyIn(Dist.CLIENT)
public class TrainingDummyRenderer extends GeoEntityRenderer<TrainingDummyEntity> {

    /** Numbers/panel are visible no further than this; beyond it the hologram does not clutter. */
    private static final double TEXT_RANGE = 20.0;
    /** Floating number flight/fade time (ms). */
    private static final long NUMBER_LIFE_MS = 1_100L;
    /** At most this many numbers per dummy; the oldest entries are dropped. */
    private static final int MAX_NUMBERS = 12;

    /** Height of the lower hologram line (blocks above the feet). */
    private static final float PANEL_Y = 2.45F;

    /** Number colours by hit type; type 2 is a critical hit. */
    private static final int[] NUMBER_COLORS = {0xFFFFFF, 0x6FB7FF, 0xFFC23A, 0xFF4A3A};

    private record FloatingNumber(String text, int color, boolean crit, long bornAt, float offsetX) {
    }

    private static final Map<Integer, ArrayDeque<FloatingNumber>> NUMBERS = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    public TrainingDummyRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/training_dummy.geo.json");
            private final ResourceLocation tex = rl("textures/entity/training_dummy.png");
            private final ResourceLocation anim = rl("animations/training_dummy.animation.json");

            @Override
            public ResourceLocation getModelResource(TrainingDummyEntity e) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(TrainingDummyEntity e) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(TrainingDummyEntity e) {
                return anim;
            }
        });
        this.f_114477_ = 0.45F;
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }

    /**
     * Adds a floating damage number above the given dummy.
     */
    public static void receiveDamageNumber(int entityId, float amount, byte type) {
        // Wall-clock milliseconds, so a number's lifetime does not depend on the tick rate.
        long now = System.currentTimeMillis();
        // janitor: clear the totally faded ones so as not to keep empty deques
        NUMBERS.values().removeIf(queue -> {
            queue.removeIf(n -> now - n.bornAt() > NUMBER_LIFE_MS);
            return queue.isEmpty();
        });
        ArrayDeque<FloatingNumber> list = NUMBERS.computeIfAbsent(entityId, id -> new ArrayDeque<>());
        // Numbers are appended at the tail, so pollFirst drops the oldest one and keeps at most
        // 12.
        if (list.size() >= MAX_NUMBERS) {
            list.pollFirst();
        }
        // Unknown types fall back to colour 0. Only type 2 gets the " !" suffix and the crit
        // scaling; type 3 only has its own colour.
        int t = type >= 0 && type < NUMBER_COLORS.length ? type : 0;
        String text = format(amount) + (type == 2 ? " !" : "");
        list.addLast(new FloatingNumber(text, NUMBER_COLORS[t], type == 2, now,
                (RANDOM.m_188501_() - 0.5F) * 0.7F));
    }

    @Override
    public void m_7392_(TrainingDummyEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Compared with the range squared (400). Only the hologram is skipped past this distance;
        // the model is still drawn.
        if (f_114476_.m_114471_(entity) > TEXT_RANGE * TEXT_RANGE) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        if (entity.isMeasuring()) {
            drawLine(poseStack, bufferSource, font,
                    Component.m_237110_("entity.aylelrpgleveling.training_dummy.panel.dps", format(entity.getDisplayedDps())).getString(),
                    2.72F, 0xFFC23A, 1.25F);
            drawLine(poseStack, bufferSource, font,
                    Component.m_237110_("entity.aylelrpgleveling.training_dummy.panel.total",
                            format(entity.getDisplayedTotal()), entity.getDisplayedSeconds()).getString(),
                    PANEL_Y, 0xE8E0D0, 1.0F);
        } else {
            drawLine(poseStack, bufferSource, font,
                    Component.m_237115_("entity.aylelrpgleveling.training_dummy").getString(),
                    2.7F, 0xE8E0D0, 1.0F);
            drawLine(poseStack, bufferSource, font,
                    Component.m_237115_("entity.aylelrpgleveling.training_dummy.panel.idle").getString(),
                    PANEL_Y, 0xA89880, 0.85F);
        }

        ArrayDeque<FloatingNumber> numbers = NUMBERS.get(entity.m_19879_());
        if (numbers == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<FloatingNumber> it = numbers.iterator();
        while (it.hasNext()) {
            FloatingNumber n = it.next();
            float t = (now - n.bornAt()) / (float) NUMBER_LIFE_MS;
            if (t >= 1.0F) {
                it.remove();
                continue;
            }
            // the number rises and fades over the last 40% of its life; crits start larger and shrink
            int alpha = Math.max(8, (int) (255 * (t < 0.6F ? 1.0F : (1.0F - t) / 0.4F)));
            // Crits start at 1.5x and shrink to 1.2x by a third of their life.
            float scale = n.crit() ? 1.5F - 0.3F * Math.min(1.0F, t * 3.0F) : 1.0F;
            poseStack.m_85836_();
            poseStack.m_252880_(n.offsetX(), 0.0F, 0.0F);
            // The number rises from 1.4 to 2.3 blocks over its life.
            drawLine(poseStack, bufferSource, font, n.text(), 1.4F + t * 0.9F, (alpha << 24) | n.color(), scale);
            poseStack.m_85849_();
        }
        if (numbers.isEmpty()) {
            NUMBERS.remove(entity.m_19879_());
        }
    }

    /**
     * Camera-facing, centered, full-bright text at height y above the entity, like a nameplate.
     * Colours without an alpha byte are drawn opaque.
     */
    private void drawLine(PoseStack poseStack, MultiBufferSource buffers, Font font, String text, float y, int color, float scale) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, y, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        float s = 0.025F * scale;
        // Negative X and Y scales flip the glyphs so text facing the camera reads left to right
        // and upright.
        poseStack.m_85841_(-s, -s, s);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // A zero alpha byte means the colour has no alpha, and it is drawn fully opaque.
        int argb = (color >>> 24) == 0 ? (0xFF000000 | color) : color;
        float x = -font.m_92895_(text) / 2.0F;
        font.m_271703_(text, x, 0.0F, argb, true, matrix, buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        poseStack.m_85849_();
    }

    private static String format(float value) {
        // Rounds to a whole number and groups thousands with spaces: 12345.6 becomes "12 346".
        return String.format(Locale.ROOT, "%,.0f", value).replace(',', ' ');
    }
}
