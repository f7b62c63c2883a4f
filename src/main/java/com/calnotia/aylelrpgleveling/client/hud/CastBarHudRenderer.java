/*
 * Keeps the state of one cast in static fields and draws it as a centred progress bar with a label
 * after each GUI overlay render. startCast sets the name and duration, and tickCast counts the
 * remaining ticks down by one per call until it reaches zero, so the bar only advances as often as
 * tickCast is called. clearCast hides the bar at once. All state is static and shared by every
 * caller on the client.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public class CastBarHudRenderer {

    private static final int BAR_WIDTH = 120;
    private static final int BAR_HEIGHT = 10;

    /**
     * Only this flag gates drawing; clearCast and the end of a countdown both clear it, while the
     * name and tick counts keep their last values until the next startCast.
     */
    private static boolean casting = false;
    private static int castTicksTotal = 0;
    private static int castTicksRemaining = 0;
    private static String castSkillName = "";

    /**
     * Demande le démarrage visuel d'un cast.
     *
     * @param skillName   Nom/ID de la compétence
     * @param totalTicks  Durée totale du cast en ticks (20 ticks = 1 seconde)
     */
    public static void startCast(String skillName, int totalTicks) {
        casting = true;
        castSkillName = skillName;
        castTicksTotal = totalTicks;
        castTicksRemaining = totalTicks;
    }

    /** Annule / efface visuellement le cast. */
    public static void clearCast() {
        casting = false;
    }

    /**
     * Décrémente le temps restant.
     */
    public static void tickCast() {
        // Calls while nothing is casting, or once the count is already at zero, change nothing.
        if (casting && castTicksRemaining > 0) {
            castTicksRemaining--;
            if (castTicksRemaining <= 0) {
                casting = false; // cast terminé (visuellement)
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (!casting) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        GuiGraphics gfx = event.getGuiGraphics();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Centres the bar horizontally: on a 320-pixel-wide screen barX is (320 - 120) / 2 = 100.
        int barX = (screenWidth - BAR_WIDTH) / 2;
        int barY = screenHeight - 60; // au-dessus de la hotbar

        // Fond du wrapper
        gfx.m_280509_(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, 0xFF222222);
        // Fond de la barre
        gfx.m_280509_(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, 0xFF111111);

        // Remplissage (progression inverse)
        float progress = (castTicksTotal > 0)
                ? 1.0f - ((float) castTicksRemaining / castTicksTotal)
                : 1.0f;
        // Fill grows as remaining ticks drop: with 40 total and 10 remaining, progress is 0.75 and
        // 90 of the 120 pixels are filled.
        int fillWidth = (int) (BAR_WIDTH * progress);

        // Barre orange
        gfx.m_280509_(barX, barY, barX + fillWidth, barY + BAR_HEIGHT, 0xFFAA6600);
        // Light HAUT
        gfx.m_280509_(barX, barY, barX + fillWidth, barY + (BAR_HEIGHT / 2), 0xFFFFAA00);

        // Label
        String label = "Incantation : " + castSkillName;
        int labelWidth = mc.f_91062_.m_92895_(label);
        // Centres the label on the screen and places it mc.f_91062_.f_92710_ plus 2 pixels above
        // the bar, drawn with a shadow.
        gfx.m_280056_(mc.f_91062_, label, (screenWidth - labelWidth) / 2, barY - mc.f_91062_.f_92710_ - 2, 0xFFFFDD88, true);
    }
}
