/*
 * Draws the player's RPG status panel over the in-game GUI and hides the vanilla health overlay.
 * On each post-render event it pushes a scale from the config and draws a fixed 162-by-98 panel at
 * the configured corner. Inside, it stacks a name, a class line and four bars, and each row helper
 * returns the y for the next row. Level and current XP come from the capability, health from the
 * player entity, and mana, endurance, XP required and the card from PlayerRPGClientDataCache. A
 * framed slot is then drawn unscaled near the bottom centre.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.combat.EntityShieldClientCache;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class PlayerRPGHudRenderer {
    /**
     * The draw code repeats these values as the literals 4, 162, 9, 144 and 5, so changing a
     * constant alone moves nothing.
     */
    private static final int MARGIN = 4;
    private static final int PY = 4;
    private static final int PW = 162;
    private static final int PAD = 9;
    private static final int BW = 144;
    private static final int BH = 5;
    /**
     * Packed ARGB ints as GuiGraphics fill and text calls take them; several are also written as
     * literals below.
     */
    private static final int C_BG = -870707708;
    private static final int C_BORDER = -7640812;
    private static final int C_CORNER = -3628976;
    private static final int C_NAME = -12176;
    private static final int C_CLASS = -6260688;
    private static final int C_SEP = -9745900;
    private static final int C_VAL = -3624816;
    private static final int C_HP_LBL = -3390396;
    private static final int C_MP_LBL = -12294452;
    private static final int C_EP_LBL = -10048990;
    private static final int C_XP_LBL = -3635702;
    private static final int C_HP_BG = -12974072;
    private static final int C_HP_FILL = -7661030;
    private static final int C_MP_BG = -16250822;
    private static final int C_MP_FILL = -15057013;
    private static final int C_EP_BG = -16114172;
    private static final int C_EP_FILL = -11896294;
    private static final int C_XP_BG = -14806016;
    private static final int C_XP_FILL = -3635702;
    private static final int C_SHIELD_LBL = -793946;
    private static final int C_SHIELD_FILL = -1518454;
    /**
     * Fits the stacked rows: drawing starts at y 8 and the XP bar ends at 95, inside the panel's
     * bottom edge at 102.
     */
    private static final int PANEL_H = 98;
    private static final int C_SLOT_GOLD_LIGHT = -798086;
    private static final int C_SLOT_BRONZE = -12966896;
    private static final int C_SLOT_BLADE = -1513240;
    private static final int C_SLOT_GRIP = -10798562;
    /**
     * Lower bound for fitScale; text still too wide at this scale is truncated instead of shrunk
     * further.
     */
    public static final float MIN_FIT_SCALE = 0.75F;

    /**
     * Panel bottom in panel units, 4 + 98 = 102, without getScaleFactor applied.
     */
    public static int getBottomY() {
        return 4 + PANEL_H;
    }

    public static float getScaleFactor() {
        int guiScale = (int)Minecraft.m_91087_().m_91268_().m_85449_();
        if (guiScale < 1) {
            guiScale = 1;
        }
        // 0 means no extra scaling. Other values act as a target GUI scale capped at the window's
        // scale, so the factor never exceeds 1: window 3 with configured 2 gives 2/3, and
        // configured 5 is capped to 3 and gives 1.
        int wanted = HudClientConfigLoader.getConfiguredScale();
        if (wanted == 0) {
            return 1.0F;
        }
        if (wanted > guiScale) {
            wanted = guiScale;
        }
        return (float)wanted / guiScale;
    }

    public static int getPanelWidth() {
        return 162;
    }

    public static int getLeftX() {
        if (HudClientConfigLoader.getCorner() == HudClientConfigLoader.HudCorner.TOP_LEFT) {
            return 4;
        }
        float factor = getScaleFactor();
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        // Dividing by the factor converts the width into the scaled space, so the panel hugs the
        // right edge after scaling: width 320 at factor 0.5 gives 640 - 162 - 4 = 474, which ends
        // at 318 on screen.
        int scaledScreenW = (int)((float)screenW / factor);
        return scaledScreenW - 162 - 4;
    }

    @SubscribeEvent
    public static void onPreRenderHealth(RenderGuiOverlayEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92063_) {
            return;
        }
        if (event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
            // Only the PLAYER_HEALTH overlay is cancelled; the panel's HP bar stands in for it.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, or with either options flag set, nothing is drawn, not even the slot
        // frame.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (mc.f_91066_.f_92063_) {
            return;
        }
        // If the capability is absent the panel is skipped, but the slot frame below is still
        // drawn.
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            GuiGraphics g = event.getGuiGraphics();
            float factor = getScaleFactor();
            PoseStack pose = g.m_280168_();
            // This push and the pop at the end of the lambda must stay paired, or the scale leaks
            // into later GUI drawing.
            pose.m_85836_();
            pose.m_85841_(factor, factor, 1.0F);
            int PX = getLeftX();
            int BX = PX + 9;
            int level = data.getLevel();
            long curXP = data.getCurrentXP();
            long reqXP = PlayerRPGClientDataCache.getXpRequired();
            float hpCur = mc.f_91074_.m_21223_();
            // HP comes from the entity's own health values, not the cache's hpMax.
            float hpMax = mc.f_91074_.m_21233_();
            float manaCur = PlayerRPGClientDataCache.getCurrentMana();
            float endurCur = PlayerRPGClientDataCache.getCurrentEndurance();
            float manaMax = PlayerRPGClientDataCache.getManaMax();
            float endurMax = PlayerRPGClientDataCache.getEnduranceMax();
            int panelH = PANEL_H;
            // Background first, then four one-unit border strips and corner marks over it.
            g.m_280509_(PX, 4, PX + 162, 4 + panelH, -870707708);
            g.m_280509_(PX, 4, PX + 162, 5, -7640812);
            g.m_280509_(PX, 4 + panelH - 1, PX + 162, 4 + panelH, -7640812);
            g.m_280509_(PX, 4, PX + 1, 4 + panelH, -7640812);
            g.m_280509_(PX + 162 - 1, 4, PX + 162, 4 + panelH, -7640812);
            drawCorners(g, PX, 4, 162, panelH);
            // Rows fall at y 8 for the name, 17 for the class, 26 for a separator, then HP at 30,
            // mana 46, endurance 62, a separator at 78 and XP at 82.
            int y = 8;
            String name = mc.f_91074_.m_7755_().getString();
            drawFitted(g, mc.f_91062_, name, BX, y, 144, -12176);
            y += 9;
            ItemStack equippedCard = PlayerRPGClientDataCache.getEquippedCardStack();
            int classColor = -6260688;
            Component classComponent;
            // With a card, the text is its translation key, or "???" when no card resolves, and
            // the colour is its rarity's RGB when present.
            if (!equippedCard.m_41619_()) {
                IClassCard card = ClassCardItem.getClassCard(equippedCard);
                classComponent = card != null ? Component.m_237115_(card.getTranslationKey()) : Component.m_237113_("???");
                if (card != null && card.getRarity() != null) {
                    Integer rgb = card.getRarity().getColor().m_126665_();
                    if (rgb != null) {
                        // Sets the alpha byte to full on the 24-bit rarity colour.
                        classColor = 0xFF000000 | rgb;
                    }
                }
            } else {
                classComponent = Component.m_237115_("aylelrpgleveling.hud.no_class");
            }
            String classLine = Component.m_237110_("aylelrpgleveling.hud.class_level", new Object[] {classComponent, level}).getString();
            drawFitted(g, mc.f_91062_, classLine, BX, y, 144, classColor);
            y += 9;
            g.m_280509_(BX, y, BX + 144, y + 1, C_SEP);
            y += 4;
            y = drawHealthBarWithShield(g, mc, BX, y, Component.m_237115_("aylelrpgleveling.hud.hp").getString(), hpCur, hpMax,
                    EntityShieldClientCache.getShieldAmount(mc.f_91074_));
            // Mana and endurance are cast to long, so the fill drops fractions while the text
            // keeps one decimal: 7.9 of 15 fills 144*7/15 = 67 units. The max is kept at least 1
            // for the division in drawBar.
            y = drawBar(g, mc, BX, y, Component.m_237115_("aylelrpgleveling.hud.mana").getString(), (long)manaCur, (long)Math.max(manaMax, 1.0F), C_MP_LBL, C_MP_BG,
                    C_MP_FILL, String.format("%.1f / %.1f", manaCur, manaMax));
            y = drawBar(g, mc, BX, y, Component.m_237115_("aylelrpgleveling.hud.endurance").getString(), (long)endurCur, (long)Math.max(endurMax, 1.0F), C_EP_LBL,
                    C_EP_BG, C_EP_FILL, String.format("%.1f / %.1f", endurCur, endurMax));
            g.m_280509_(BX, y, BX + 144, y + 1, C_SEP);
            y += 4;
            drawBar(g, mc, BX, y, Component.m_237115_("aylelrpgleveling.hud.xp").getString(), curXP, Math.max(reqXP, 1L), C_XP_LBL, C_XP_BG, C_XP_FILL, curXP + " / " + reqXP);
            pose.m_85849_();
        });
        if (mc.f_91074_ != null && !mc.f_91066_.f_92062_ && !mc.f_91074_.m_5833_()) {
            // Drawn after the pop, so it uses unscaled screen coordinates.
            drawEquipmentSlotFrame(event.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        }
    }

    private static void drawEquipmentSlotFrame(GuiGraphics g, int screenW, int screenH) {
        // left is 91 units left of the screen centre; the inner square spans left to right+1 and
        // top to screenH, 22 units each way.
        int left = screenW / 2 - 91;
        int top = screenH - 22;
        int right = left + 21;
        int bottom = screenH - 1;
        final int C_DARK = C_CORNER;
        final int C_GOLD = C_BORDER;
        // The outer band is two units thick on the top, left and right, inside which is a one-unit
        // border; the local names alias C_CORNER and C_BORDER.
        g.m_280509_(left - 2, top - 2, right + 3, top, C_DARK);
        g.m_280509_(left - 2, top, left, bottom + 1, C_DARK);
        g.m_280509_(right + 1, top, right + 3, bottom + 1, C_DARK);
        g.m_280509_(left, top, right + 1, top + 1, C_GOLD);
        g.m_280509_(left, bottom, right + 1, bottom + 1, C_GOLD);
        g.m_280509_(left, top, left + 1, bottom + 1, C_GOLD);
        g.m_280509_(right, top, right + 1, bottom + 1, C_GOLD);
        drawSlotRivet(g, left - 3, top - 3);
        drawSlotRivet(g, right + 1, top - 3);
        drawSlotRivet(g, left - 3, bottom - 2);
        drawSlotRivet(g, right + 1, bottom - 2);
        // The icon starts 10 units above the frame and is built from small rectangles; its literal
        // colours equal C_SLOT_BRONZE, C_SLOT_BLADE, C_SLOT_GOLD_LIGHT and C_SLOT_GRIP.
        int ex = left + 6;
        int ey = top - 10;
        g.m_280509_(ex, ey, ex + 10, ey + 8, C_DARK);
        g.m_280509_(ex + 1, ey + 1, ex + 9, ey + 7, -12966896);
        g.m_280509_(ex + 2, ey + 8, ex + 8, ey + 9, C_DARK);
        g.m_280509_(ex + 3, ey + 9, ex + 7, ey + 10, C_DARK);
        g.m_280509_(ex + 4, ey + 10, ex + 6, ey + 11, C_DARK);
        g.m_280509_(ex + 7, ey + 2, ex + 8, ey + 3, -1513240);
        g.m_280509_(ex + 6, ey + 3, ex + 7, ey + 4, -1513240);
        g.m_280509_(ex + 5, ey + 4, ex + 6, ey + 5, -1513240);
        g.m_280509_(ex + 4, ey + 4, ex + 5, ey + 5, -798086);
        g.m_280509_(ex + 5, ey + 5, ex + 6, ey + 6, -798086);
        g.m_280509_(ex + 3, ey + 5, ex + 5, ey + 6, -10798562);
    }

    /**
     * A 3-by-3 square with a one-unit centre in the lighter colour.
     */
    private static void drawSlotRivet(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + 3, y + 3, C_BORDER);
        g.m_280509_(x + 1, y + 1, x + 2, y + 2, C_SLOT_GOLD_LIGHT);
    }

    /**
     * Puts the label at the left and the value right-aligned to BX+144 on one line, with the bar 8
     * units lower; it returns y + 16, covering 8 for text, 5 for the bar and 3 for the gap.
     */
    private static int drawBar(GuiGraphics g, Minecraft mc, int BX, int y, String label, long current, long max, int labelColor, int bgColor, int fillColor,
            String valueText) {
        g.m_280056_(mc.f_91062_, label, BX, y, labelColor, false);
        g.m_280056_(mc.f_91062_, valueText, BX + 144 - mc.f_91062_.m_92895_(valueText), y, C_VAL, false);
        y += 8;
        g.m_280509_(BX, y, BX + 144, y + 5, bgColor);
        if (max > 0L) {
            // For example, 30 of 120 gives 36; a current above max caps at 144, and a negative
            // current gives a width the next check skips.
            int fill = (int)(144.0F * Math.min((float)current / max, 1.0F));
            if (fill > 0) {
                g.m_280509_(BX, y, BX + fill, y + 5, fillColor);
            }
        }
        // The outline is drawn after the fill so it stays on top.
        g.m_280509_(BX, y, BX + 144, y + 1, 1140850688);
        g.m_280509_(BX, y + 5 - 1, BX + 144, y + 5, 1140850688);
        g.m_280509_(BX, y, BX + 1, y + 5, 1140850688);
        g.m_280509_(BX + 144 - 1, y, BX + 144, y + 5, 1140850688);
        return y + 5 + 3;
    }

    private static int drawHealthBarWithShield(GuiGraphics g, Minecraft mc, int BX, int y, String label, float hp, float hpMax, float shield) {
        g.m_280056_(mc.f_91062_, label, BX, y, C_HP_LBL, false);
        int right = BX + 144;
        // Below 0.05 the shield text is hidden and the HP text stays right-aligned to the bar's
        // edge.
        if (shield >= 0.05F) {
            String shieldText = String.format(" +%.1f", shield);
            // Narrowing right by the shield text's width puts the HP text just left of it.
            right -= mc.f_91062_.m_92895_(shieldText);
            g.m_280056_(mc.f_91062_, shieldText, right, y, C_SHIELD_LBL, false);
        }
        String valueText = String.format("%.1f / %.1f", hp, hpMax);
        g.m_280056_(mc.f_91062_, valueText, right - mc.f_91062_.m_92895_(valueText), y, C_VAL, false);
        y += 8;
        g.m_280509_(BX, y, BX + 144, y + 5, C_HP_BG);
        // The bar's scale grows to hold health plus shield: hp 16, max 20 and shield 8 give a
        // total of 24, so the HP fills 96 and the shield fills 96 to 144; hp 10, max 20 and shield
        // 4 keep a total of 20, giving 72 and 100.
        float total = Math.max(hpMax, hp + Math.max(0.0F, shield));
        if (total > 0.0F) {
            int hpW = (int)(144.0F * Math.max(0.0F, Math.min(1.0F, hp / total)));
            int endW = (int)(144.0F * Math.max(0.0F, Math.min(1.0F, (hp + Math.max(0.0F, shield)) / total)));
            if (hpW > 0) {
                g.m_280509_(BX, y, BX + hpW, y + 5, C_HP_FILL);
            }
            if (endW > hpW) {
                g.m_280509_(BX + hpW, y, BX + endW, y + 5, C_SHIELD_FILL);
            }
        }
        g.m_280509_(BX, y, BX + 144, y + 1, 1140850688);
        g.m_280509_(BX, y + 5 - 1, BX + 144, y + 5, 1140850688);
        g.m_280509_(BX, y, BX + 1, y + 5, 1140850688);
        g.m_280509_(BX + 144 - 1, y, BX + 144, y + 5, 1140850688);
        return y + 5 + 3;
    }

    /**
     * Eight one-unit strips form an L of length 4 at each corner, inset 2 units from the edge.
     */
    private static void drawCorners(GuiGraphics g, int x, int y, int w, int h) {
        int s = 4;
        g.m_280509_(x + 2, y + 2, x + 2 + s, y + 3, C_CORNER);
        g.m_280509_(x + 2, y + 2, x + 3, y + 2 + s, C_CORNER);
        g.m_280509_(x + w - 2 - s, y + 2, x + w - 2, y + 3, C_CORNER);
        g.m_280509_(x + w - 3, y + 2, x + w - 2, y + 2 + s, C_CORNER);
        g.m_280509_(x + 2, y + h - 3, x + 2 + s, y + h - 2, C_CORNER);
        g.m_280509_(x + 2, y + h - 2 - s, x + 3, y + h - 2, C_CORNER);
        g.m_280509_(x + w - 2 - s, y + h - 3, x + w - 2, y + h - 2, C_CORNER);
        g.m_280509_(x + w - 3, y + h - 2 - s, x + w - 2, y + h - 2, C_CORNER);
    }

    /**
     * For example, 180 wide in 144 gives 0.8, and 240 wide gives 0.75 and must also be truncated;
     * non-positive widths give 1.
     */
    public static float fitScale(int textW, int maxW) {
        if (textW <= maxW || textW <= 0 || maxW <= 0) {
            return 1.0F;
        }
        return Math.max(0.75F, (float)maxW / textW);
    }

    public static String ellipsize(Font font, String text, int maxW) {
        if (font.m_92895_(text) <= maxW) {
            return text;
        }
        String dots = "...";
        // Cuts the text to the width left after the dots, drops trailing whitespace and appends
        // "..."; if maxW is narrower than the dots, only the dots remain.
        return font.m_92834_(text, Math.max(0, maxW - font.m_92895_(dots))).stripTrailing() + dots;
    }

    public static void drawScaled(GuiGraphics g, Font font, String text, float x, int y, float scale, int color) {
        if (scale >= 1.0F) {
            g.m_280056_(font, text, Math.round(x), y, color, false);
            return;
        }
        g.m_280168_().m_85836_();
        // The shift of 4*(1-scale) centres an 8-unit line, shrunk by scale, on the original line;
        // at 0.75 the text moves down 1 unit.
        g.m_280168_().m_252880_(x, y + 4.0F * (1.0F - scale), 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(font, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    public static void drawFitted(GuiGraphics g, Font font, String text, int x, int y, int maxW, int color) {
        float scale = fitScale(font.m_92895_(text), maxW);
        // Truncation uses maxW/scale because the text is drawn shrunk: at 0.75 and maxW 144, up to
        // 192 unscaled units are kept, which end at 144 on screen.
        drawScaled(g, font, ellipsize(font, text, (int)(maxW / scale)), x, y, scale, color);
    }
}
