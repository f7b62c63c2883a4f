package com.calnotia.aylelrpgleveling.client.mob;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.client.target.TargetLockClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mob HP HUD for the locked target ({@link TargetLockClientState}) or, failing that, the mob under the
 * crosshair. Reads level/rarity/rank from {@link MobRPGClientCache}, with a distance filter.
 * <p>
 * Design: floating card centered at the top of the screen: mob name (centered, rarity color),
 * a row with the rarity label and the level (colored by danger tier), a separator line, then an HP bar
 * and the real amounts centered below. Primal mobs use a glow color (+40% white), elites a slightly
 * brightened one. Level color = danger tier (gap with player): white/yellow/orange/red, red+skull at the
 * highest tier.
 * <p>
 * Boss-rank mobs are left to the boss bar renderer.
 * <p>
 * Display conditions: HUD not hidden (F1), debug screen closed, tracked living target within range.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class MobTargetHealthHudRenderer {

    // HP bar dimensions.
    private static final int BAR_W     = 160;
    private static final int BAR_H     = 8;

    // Classic colors.
    private static final int C_BG      = 0xCC1A0E04;
    private static final int C_HP_TEXT = 0xFFC8B090;
    private static final int C_SEP     = 0xFF3A3A3A;
    private static final int C_HP_BG   = 0xFF3A0808;
    private static final int C_HP_HIGH = 0xFF22AA22;
    private static final int C_HP_MED  = 0xFFCCAA00;
    private static final int C_HP_LOW  = 0xFF8B1A1A;

    // DANGER COLORS: level vs player (white = weak … red+skull = strongest) — index = danger tier.
    private static final int[] C_DANGER = { 0xFFFFFFFF, 0xFFFFDD33, 0xFFFF8C1A, 0xFFE02020 };
    /** Neutral bar outline (danger tier 0). */
    private static final int C_BAR_OUTLINE = 0x66000000;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91066_.f_92063_) return;

        LivingEntity locked = TargetLockClientState.getLockedEnemy();
        LivingEntity target = locked != null ? locked
                : (mc.f_91076_ instanceof LivingEntity picked ? picked : null);
        if (target == null) return;

        // Untracked mobs get no card, rather than showing the DEFAULT level-1 data.
        if (!MobRPGClientCache.isTracked(target.m_19879_())) return;
        if (!target.m_6084_()) return;
        // A locked target stays visible farther away than a crosshair pick. The limit is squared
        // before comparing, so 40 becomes 1600.
        double maxDist = locked != null ? 40.0D : 24.0D;
        if (mc.f_91074_.m_20280_(target) > maxDist * maxDist) return;

        float hp    = target.m_21223_();
        float hpMax = target.m_21233_();
        // Guards the division below against a zero max health.
        if (hpMax <= 0.0F) return;
        // Capped at 1 so health above max never overdraws the bar.
        float ratio = Math.min(hp / hpMax, 1.0F);

        MobRPGClientCache.MobClientData mobData = MobRPGClientCache.get(target.m_19879_());
        int mobLevel   = mobData.level;
        MobRarity rarity   = mobData.rarity;
        boolean isPrimal   = mobData.isPrimal;
        boolean isElite    = mobData.isElite();

        // Boss rank is handled by the custom boss bar — no card on top of it.
        if (mobData.isBoss()) return;

        // Danger tier: mob level vs player level.
        com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData playerData =
                mc.f_91074_.getCapability(com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        // No player data means tier 0 (white). C_DANGER has four entries, so the tier must stay
        // within 0–3.
        int dangerTier = playerData == null ? 0
                : com.calnotia.aylelrpgleveling.combat.MobLevelGapRules.clientDangerTier(mobLevel, playerData.getLevel());
        int dangerColor = C_DANGER[dangerTier];

        // Border / glow from the rarity.
        int rarityColor = rarity.getBorderColor();       // 0xAARRGGBB
        int glowColor   = brighten(rarityColor, 0.40f);  // +40% white
        int borderColor = isPrimal ? glowColor : rarityColor;
        int cornerColor = borderColor;
        // Elites get half the primal brightening (20% instead of 40%).
        int nameColor   = isPrimal ? glowColor : (isElite ? brighten(rarityColor, 0.20f) : rarityColor);

        GuiGraphics g = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();

        String baseName  = target.m_8077_()
                ? target.m_7770_().getString()
                : target.m_6095_().m_20676_().getString();

        // Palier du mob : niveau divisé par levelsPerTier, arrondi au supérieur (minimum 1).
        int levelsPerTier = Math.max(1, com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.getLevelsPerTier());
        // Rounds up: level 25 with 10 levels per tier gives (25 + 9) / 10 = 3, and level 0 still
        // gives 1. levelsPerTier is clamped to at least 1 above, so this never divides by zero.
        int mobTier = Math.max(1, (mobLevel + levelsPerTier - 1) / levelsPerTier);
        baseName = Component.m_237110_("aylelrpgleveling.hud.mob_tier", new Object[]{baseName, mobTier}).getString();

        String mobName = isPrimal
                ? Component.m_237110_("aylelrpgleveling.hud.mob_primal", new Object[]{baseName}).getString()
                : (isElite ? Component.m_237110_("aylelrpgleveling.hud.mob_elite", new Object[]{baseName}).getString()
                           : baseName);
        String rarityLabel = rarity.getTranslatedName().getString();
        String levelText = Component.m_237110_("aylelrpgleveling.hud.mob_level", new Object[]{mobLevel}).getString();
        if (dangerTier == 3) levelText = "☠ " + levelText; // skull = highest danger tier
        String hpText = String.format("%.1f / %.1f", hp, hpMax);

        // ── Floating card geometry ──────────────────────────
        // Rows: name (full width) / rarity — level / separator / HP bar / HP text.
        // Name can be ellipsized by width.
        int innerW = BAR_W;
        int cardW  = innerW + 20;
        // Must cover the row offsets 5 + 10 + 10 + 4 + 8 + 3 = 40 plus the HP text line. Adding a
        // row means raising it.
        int cardH  = 59;
        // With a 427-wide screen and cardW 180, cardX is 123.
        int cardX  = (screenW - cardW) / 2;
        // Below the boss bar whenever one is reserved, else close to the top.
        int cardY  = Math.max(10,
                com.calnotia.aylelrpgleveling.client.boss.BossCustomHealthBarHudRenderer.getReservedHeight() + 4);
        int ix = cardX + 10;

        g.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, C_BG);
        // Primal: translucent glow inside the card; all: 1 px border.
        if (isPrimal) {
            // Keeps the glow's RGB but forces alpha to 0x22, so the background stays readable
            // through it.
            int haloColor = (glowColor & 0x00FFFFFF) | 0x22000000;
            g.m_280509_(cardX + 1, cardY + 1, cardX + cardW - 1, cardY + cardH - 1, haloColor);
        }
        // Drawn after the background and halo so the 1 px border sits on top.
        g.m_280509_(cardX,            cardY,            cardX + cardW, cardY + 1,       borderColor);
        g.m_280509_(cardX,            cardY + cardH - 1, cardX + cardW, cardY + cardH,   borderColor);
        g.m_280509_(cardX,            cardY,            cardX + 1,     cardY + cardH,   borderColor);
        g.m_280509_(cardX + cardW - 1, cardY,           cardX + cardW, cardY + cardH,   borderColor);

        // Corner brackets (colored L at the 4 corners).
        drawCorners(g, cardX, cardY, cardW, cardH, cornerColor);

        // ── Row 1: mob name centered ────────────────────────
        int y = cardY + 5;
        float nameScale = com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.fitScale(
                mc.f_91062_.m_92895_(mobName), innerW);
        // The limit is divided by the scale so it is in unscaled font units: at scale 0.8, 160
        // becomes 200.
        String shownName = com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.ellipsize(
                mc.f_91062_, mobName, (int) (innerW / nameScale));
        com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.drawScaled(g, mc.f_91062_, shownName,
                cardX + cardW / 2f - mc.f_91062_.m_92895_(shownName) * nameScale / 2f, y, nameScale, nameColor);

        // ── Row 2: rarity (rarity color) + aligned level ──────────
        y += 10;
        float lineScale = com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.fitScale(
                mc.f_91062_.m_92895_(rarityLabel) + 4 + mc.f_91062_.m_92895_(levelText), innerW);
        com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.drawScaled(g, mc.f_91062_, rarityLabel, ix, y, lineScale, rarityColor);
        // Right-aligned to the same 10 px margin the rarity label uses on the left.
        com.calnotia.aylelrpgleveling.client.hud.PlayerRPGHudRenderer.drawScaled(g, mc.f_91062_, levelText,
                cardX + cardW - 10 - mc.f_91062_.m_92895_(levelText) * lineScale, y, lineScale, dangerColor);

        y += 10;
        // Line in the border color.
        g.m_280509_(ix, y, ix + innerW, y + 1, borderColor);
        y += 4;

        // HP bar — colored by remaining health ratio.
        int fillColor = ratio > 0.66f ? C_HP_HIGH : ratio > 0.33f ? C_HP_MED : C_HP_LOW;
        g.m_280509_(ix, y, ix + innerW, y + BAR_H, C_HP_BG);
        // Truncates: ratio 0.5 fills 80 of 160 px. The check below skips an empty fill rectangle.
        int fill = (int)(innerW * ratio);
        if (fill > 0) g.m_280509_(ix, y, ix + fill, y + BAR_H, fillColor);

        // Thin outline in the danger color (neutral at tier 0).
        int outline = dangerTier == 0 ? C_BAR_OUTLINE : dangerColor;
        g.m_280509_(ix,             y,             ix + innerW, y + 1,     outline);
        g.m_280509_(ix,             y + BAR_H - 1, ix + innerW, y + BAR_H, outline);
        g.m_280509_(ix,             y,             ix + 1,     y + BAR_H, outline);
        g.m_280509_(ix + innerW - 1, y,            ix + innerW, y + BAR_H, outline);
        y += BAR_H + 3;

        // ── Row 4: HPs text centered ──────────────────────────
        g.m_280056_(mc.f_91062_, hpText,
                cardX + cardW / 2 - mc.f_91062_.m_92895_(hpText) / 2, y, C_HP_TEXT, false);
    }

    /** Eclaircit un ARGB de {@code factor} (0.0–1.0) — utilisé pour le glow et les accents. */
    private static int brighten(int argb, float factor) {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int gC = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;

        // Each channel moves that fraction of its distance toward 255, and alpha is kept. Red 100
        // at 0.40 becomes 100 + (int)(155 × 0.40) = 162.
        r = Math.min(255, r + (int)((255 - r) * factor));
        gC = Math.min(255, gC + (int)((255 - gC) * factor));
        b = Math.min(255, b + (int)((255 - b) * factor));

        return (a << 24) | (r << 16) | (gC << 8) | b;
    }

    /** Dessine 4 crochets (coins) de couleur sur la carte. */
    private static void drawCorners(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Brackets are 1 px thick and inset 2 px, clear of the 1 px border.
        int s = 4; // longueur du crochet
        // Haut-gauche.
        g.m_280509_(x + 2, y + 2, x + 2 + s, y + 3, color);
        g.m_280509_(x + 2, y + 2, x + 3, y + 2 + s, color);
        // Haut-droit.
        g.m_280509_(x + w - 2 - s, y + 2, x + w - 2, y + 3, color);
        g.m_280509_(x + w - 3, y + 2, x + w - 2, y + 2 + s, color);
        // Bas-gauche.
        g.m_280509_(x + 2, y + h - 3, x + 2 + s, y + h - 2, color);
        g.m_280509_(x + 2, y + h - 2 - s, x + 3, y + h - 2, color);
        // Bas-droit.
        g.m_280509_(x + w - 2 - s, y + h - 3, x + w - 2, y + h - 2, color);
        g.m_280509_(x + w - 3, y + h - 2 - s, x + w - 2, y + h - 2, color);
    }
}
