/*
 * Draws a centred row of five skill slots near the bottom of the screen after each GUI overlay
 * render. Each frame it reads PlayerRPGClientDataCache.getSkillSlot for every index. A slot is
 * drawn dim when that returns null and in brown tones otherwise. Each slot is labelled with its
 * 1-based number and a short name of the matching key from SkillBarKeyBindingHandler.SKILL_KEYS.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import com.calnotia.aylelrpgleveling.handler.SkillBarKeyBindingHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public class SkillBarHudRenderer {

    private static final int SLOT_SIZE = 24;   // taille d'une case en pixels
    private static final int SLOT_MARGIN = 4;  // espacement entre les cases
    private static final int SLOTS = 5;

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92062_) return; // touche F1

        GuiGraphics gfx = event.getGuiGraphics();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // The row is 5 * 24 + 4 * 4 = 136 pixels wide, which is centred by startX.
        int totalWidth = SLOTS * SLOT_SIZE + (SLOTS - 1) * SLOT_MARGIN;
        int startX = (screenWidth - totalWidth) / 2;
        // The slots span from 48 to 24 pixels above the bottom edge.
        int startY = screenHeight - SLOT_SIZE - 24; // au-dessus de la hotbar vanilla

        for (int i = 0; i < SLOTS; i++) {
            // Each slot starts 28 pixels (size plus margin) after the previous one.
            int x = startX + i * (SLOT_SIZE + SLOT_MARGIN);
            int y = startY;

            String skillId = PlayerRPGClientDataCache.getSkillSlot(i);

            // Fond de la case
            if (skillId == null) {
                gfx.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0x88111111);
            } else {
                // A filled slot gets two layers: a darker full square and a lighter square inset
                // by 1 pixel.
                gfx.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xAA3D2B00);
                gfx.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0xAA6B4A00);
            }

            // Bordure
            gfx.m_280509_(x, y, x + SLOT_SIZE, y + 1, 0xFFAA8800);
            // The border is four 1-pixel strips painted after the background so it stays on top.
            gfx.m_280509_(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, 0xFFAA8800);
            gfx.m_280509_(x, y, x + 1, y + SLOT_SIZE, 0xFFAA8800);
            gfx.m_280509_(x + SLOT_SIZE - 1, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFFAA8800);

            // Numéro du slot en haut
            gfx.m_280056_(mc.f_91062_, String.valueOf(i + 1), x + 2, y + 2, 0xFFAAAAAA, false);

            // Nom touche en bas
            String keyLabel = getKeyLabel(i);

            int labelWidth = mc.f_91062_.m_92895_(keyLabel);
            // Right-aligns the key label 2 pixels from the slot's right edge, just above its
            // bottom edge.
            gfx.m_280056_(mc.f_91062_, keyLabel, x + SLOT_SIZE - labelWidth - 2, y + SLOT_SIZE - mc.f_91062_.f_92710_ - 1, 0xFFFFDD88, false);
        }
    }

    private static String getKeyLabel(int slot) {
        // SKILL_KEYS must hold at least SLOTS entries, or indexing throws for the higher slots.
        KeyMapping key = SkillBarKeyBindingHandler.SKILL_KEYS[slot];
        String full = key.m_90863_().getString();
        // Trims names to three characters so they fit the slot; a four-character name keeps only
        // its first three.
        return full.length() > 3 ? full.substring(0, 3) : full;
    }
}
