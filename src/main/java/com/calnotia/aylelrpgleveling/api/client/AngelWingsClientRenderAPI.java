/*
 * Client-only static entry point that forwards wing drawing to AngelFeatherWingsRenderer, passing
 * the pose, buffer source, opening amount, time in seconds and style unchanged.
 */
package com.calnotia.aylelrpgleveling.api.client;

import com.calnotia.aylelrpgleveling.client.renderer.AngelFeatherWingsRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rendu client des ailes d'ange aux plumes, en espace modèle.
 */
@OnlyIn(Dist.CLIENT)
public final class AngelWingsClientRenderAPI {

    /**
     * Private constructor keeps this static holder from being instantiated.
     */
    private AngelWingsClientRenderAPI() {}

    public static void drawWingsInModelSpace(PoseStack pose, MultiBufferSource buffers, float open, float seconds,
                                             int style) {
        AngelFeatherWingsRenderer.drawInModelSpace(pose, buffers, open, seconds, style);
    }
}
