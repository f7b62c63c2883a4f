package com.calnotia.aylelrpgleveling.client.hud;

import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncParty;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPartyMemberStatus;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Membres de la party, collés SOUS le panneau personnel du HUD RPG.
 * Un cadre par membre HORS soi-même :
 *  - sans statut (hors-ligne ou pas encore reçu) : nom + « en attente » / « hors-ligne » ;
 *  - sinon ligne 1 : nom · classe · niveau — vide de classe = texte "no_class",
 *    puis barre HP (+ bouclier), barre de mana et barre d'endurance ;
 *  - lignes compagnons : nom personnalisé (ou espèce si sans nom) + espèce · niveau,
 *    barre HP sous l'intitulé, barre de mana en dessous si le compagnon en a.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PartyHudRenderer {

    private static final String KEY = "aylelrpgleveling.hud.party.";

    private static final int FRAME_W = 124;
    private static final int PAD = 3;
    private static final int GAP = 2;
    private static final int COLUMN_GAP = 4;
    private static final int BAR_HP_H = 3;
    private static final int BAR_RES_H = 2;
    /** Ligne compagnon : intitulé (10) + barre HP (3) + espace (2). */
    private static final int COMPANION_H = 15;
    /** Compagnon avec mana : barre de mana + espace (3). */
    private static final int COMPANION_MANA_H = 3;
    /** Indentation de l'intitulé compagnon. */
    private static final int COMPANION_INDENT = 6;
    /** Réserve basse — hotbar + marge. */
    private static final int BOTTOM_RESERVE = 60;

    private static final int C_BG = 0x66100804;
    private static final int C_EDGE = 0x558B6914;
    private static final int C_NAME = 0xFFE8C878;
    private static final int C_CLASS = 0xFFA08860;
    private static final int C_OFFLINE = 0xFF807060;
    private static final int C_COMPANION = 0xFFB8A888;
    private static final int C_HP_BG = 0x993A0808;
    private static final int C_HP_FILL = 0xFFB02424;
    private static final int C_MP_BG = 0x9908083A;
    private static final int C_MP_FILL = 0xFF2F5FC0;
    private static final int C_EP_BG = 0x990A1E04;
    private static final int C_EP_FILL = 0xFF5C9A22;
    private static final int C_SHIELD = 0xFFE8D48A;

    private PartyHudRenderer() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Consommée à chaque frame, même quand le HUD n'est pas dessiné.
        int reportedBottom = PartyClientCache.consumeReportedHudBottom();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        if (!PartyClientCache.isInParty()) return;
        List<PacketServerToClientSyncParty.MemberEntry> members = PartyClientCache.getMembers();
        if (members.size() <= 1) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        float factor = PlayerRPGHudRenderer.getScaleFactor();
        int left = PlayerRPGHudRenderer.getLeftX();
        // For TOP_RIGHT the frames are right-aligned with the personal panel: left + panel width -
        // 124.
        if (HudClientConfigLoader.getCorner() != HudClientConfigLoader.HudCorner.TOP_LEFT) {
            left += PlayerRPGHudRenderer.getPanelWidth() - FRAME_W;
        }
        // Starts 4 px below whichever is lower, the personal panel or the reported bottom.
        int top = Math.max(PlayerRPGHudRenderer.getBottomY(), reportedBottom) + COLUMN_GAP;
        // Limite basse EN UNITÉS POST-ÉCHELLE.
        int limit = (int) (mc.m_91268_().m_85446_() / factor) - BOTTOM_RESERVE;

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // From here on, positions and the limit are in pre-scale units; the pop below must match
        // this push.
        pose.m_85841_(factor, factor, 1.0F);

        UUID self = mc.f_91074_.m_20148_();
        for (PacketServerToClientSyncParty.MemberEntry member : members) {
            // The local player is never framed. Offline members get a null status and show only
            // the offline banner.
            if (member.id().equals(self)) continue;
            PartyClientCache.MemberStatus status = member.online()
                    ? PartyClientCache.getStatus(member.id()) : null;
            // Troncature stricte : un cadre à moitié visible est illisible.
            int height = frameHeight(member, status);
            // break, not continue: once one frame does not fit, later members are dropped even if
            // shorter, keeping list order.
            if (top + height > limit) break;
            drawMember(g, font, member, status, left, top);
            top += height + GAP;
        }

        pose.m_85849_();
    }

    /** Hauteur d'un cadre : bandeau (un seul intitulé) sans statut, sinon intitulé + barres
     *  + une ligne par compagnon (plus sa barre de mana éventuelle). */
    private static int frameHeight(PacketServerToClientSyncParty.MemberEntry member,
                                   PartyClientCache.MemberStatus status) {
        // A banner is 3 + 9 + 3 = 15; with a status 24; each companion adds 15, or 18 with mana.
        // E.g. one companion with mana: 24 + 18 = 42.
        int h = PAD + 9 + 3; // une ligne de texte
        if (status != null) {
            h += 9; // barres HP, mana et endurance
            for (PacketServerToClientSyncPartyMemberStatus.CompanionStatus companion : status.companions()) {
                h += COMPANION_H + (companion.maxMana() > 0 ? COMPANION_MANA_H : 0);
            }
        }
        return h;
    }

    private static void drawMember(GuiGraphics g, Font font, PacketServerToClientSyncParty.MemberEntry member,
                                   PartyClientCache.MemberStatus status, int x, int y) {
        // Same height as the layout pass in onRenderGui, so the background covers exactly the
        // reserved space.
        int h = frameHeight(member, status);
        g.m_280509_(x, y, x + FRAME_W, y + h, C_BG);
        g.m_280509_(x, y, x + 1, y + h, C_EDGE);

        // The +1 keeps text clear of the 1 px left edge strip.
        int textX = x + PAD + 1;
        int innerW = FRAME_W - PAD * 2 - 1;
        int ty = y + PAD;

        if (status == null) {
            String suffix = member.online() ? "aylelrpgleveling.hud.party.waiting" : "aylelrpgleveling.hud.party.offline";
            String text = member.name() + "  " + Component.m_237115_(suffix).getString();
            PlayerRPGHudRenderer.drawFitted(g, font, text, textX, ty, innerW, C_OFFLINE);
            return;
        }

        // Ligne 1 : « nom … classe · niveau ». classId vide = texte "no_class".
        String levelText = status.level() > 0
                ? " · " + Component.m_237110_("aylelrpgleveling.hud.party.level", status.level()).getString()
                : "";
        String fullClass = className(status.classId());
        // Échelle commune à la ligne ; le bloc droit (classe + niveau) occupe au plus 3/5
        // de la place, le nom est tronqué dans le reste.
        float scale = PlayerRPGHudRenderer.fitScale(
                font.m_92895_(member.name()) + 4 + font.m_92895_(fullClass) + font.m_92895_(levelText), innerW);
        // Space in unscaled text units: innerW 117 at scale 0.8 gives 146, so the right block may
        // take up to 87.
        int avail = (int) (innerW / scale);
        int rightMax = avail * 3 / 5;
        // Only the class is trimmed, so the level text stays whole; the floor of 0 covers a level
        // text wider than rightMax.
        String classPart = font.m_92834_(fullClass, Math.max(0, rightMax - font.m_92895_(levelText)));
        String classText = classPart + levelText;
        int classW = font.m_92895_(classText);
        // The name gets what the class block leaves, minus a 4 px gap.
        String name = PlayerRPGHudRenderer.ellipsize(font, member.name(), avail - classW - 4);
        // Zero or negative health greys the name.
        boolean dead = status.health() <= 0.0F;
        PlayerRPGHudRenderer.drawScaled(g, font, name, textX, ty, scale, dead ? C_OFFLINE : C_NAME);
        PlayerRPGHudRenderer.drawScaled(g, font, classText,
                x + FRAME_W - PAD - classW * scale, ty, scale, C_CLASS);
        ty += 9 + 1;

        drawHealthBar(g, textX, ty, innerW, BAR_HP_H, status.health(), status.maxHealth(), status.shield());
        ty += BAR_HP_H + 1;

        // Barres de ressources du membre : mana puis endurance.
        drawBar(g, textX, ty, innerW, BAR_RES_H, status.mana(), status.maxMana(), C_MP_BG, C_MP_FILL);
        ty += BAR_RES_H + 1;
        drawBar(g, textX, ty, innerW, BAR_RES_H, status.endurance(), status.maxEndurance(), C_EP_BG, C_EP_FILL);
        ty += BAR_RES_H + 1;

        // Compagnons de CE membre.
        for (PacketServerToClientSyncPartyMemberStatus.CompanionStatus companion : status.companions()) {
            int cx = textX + COMPANION_INDENT;
            int rowW = x + FRAME_W - PAD - cx;
            String species = Component.m_237115_(companion.speciesKey()).getString();
            // Without a custom name the species becomes the title and leaves the detail, and the "
            // · " separator is dropped.
            boolean named = !companion.customName().isEmpty();
            String companionName = named ? companion.customName() : species;
            String detail = (named ? species : "") + (companion.level() > 0
                    ? (named ? " · " : "")
                    + Component.m_237110_("aylelrpgleveling.hud.party.level", companion.level()).getString()
                    : "");
            // Le détail (espèce · niveau) prend au plus la moitié de la ligne.
            float cScale = PlayerRPGHudRenderer.fitScale(
                    font.m_92895_(companionName) + (detail.isEmpty() ? 0 : 4 + font.m_92895_(detail)), rowW);
            int cAvail = (int) (rowW / cScale);
            // Detail is capped at half the row, then re-measured because trimming can land on a
            // smaller width.
            int detailW = Math.min(font.m_92895_(detail), cAvail / 2);
            detail = font.m_92834_(detail, detailW);
            detailW = font.m_92895_(detail);
            PlayerRPGHudRenderer.drawScaled(g, font,
                    PlayerRPGHudRenderer.ellipsize(font, companionName, cAvail - detailW - 4),
                    cx, ty, cScale, C_COMPANION);
            if (!detail.isEmpty()) {
                PlayerRPGHudRenderer.drawScaled(g, font, detail,
                        x + FRAME_W - PAD - detailW * cScale, ty, cScale, C_CLASS);
            }
            // The HP bar sits 10 px below the title, inside the 15 px of COMPANION_H.
            drawHealthBar(g, cx, ty + 10, rowW, BAR_HP_H, companion.health(), companion.maxHealth(), companion.shield());
            ty += COMPANION_H;
            if (companion.maxMana() > 0) {
                // ty has already moved past COMPANION_H, so -1 puts the mana bar 14 px below the
                // title row.
                drawBar(g, cx, ty - 1, rowW, BAR_RES_H, companion.mana(), companion.maxMana(), C_MP_BG, C_MP_FILL);
                ty += COMPANION_MANA_H;
            }
        }
    }

    private static String className(String classId) {
        if (classId == null || classId.isEmpty()) {
            return Component.m_237115_("aylelrpgleveling.hud.party.no_class").getString();
        }
        // Translation key built from classId.
        return Component.m_237115_("aylelrpgleveling.card." + classId + ".name").getString();
    }

    /**
     * Barre santé + bouclier : la santé remplit la barre depuis la gauche, le bouclier
     * la prolonge ; les deux sont rapportés à max(vie max, santé + bouclier).
     */
    private static void drawHealthBar(GuiGraphics g, int x, int y, int w, int h,
                                      float health, float maxHealth, float shield) {
        // A zero or negative width draws nothing, not even the background.
        if (w <= 0) return;
        g.m_280509_(x, y, x + w, y + h, C_HP_BG);
        // A negative shield counts as none.
        float extra = Math.max(0.0F, shield);
        // E.g. max 20, health 15, shield 10 → total 25; at w = 100, health fills 60 px and the
        // shield runs on to 100.
        float total = Math.max(maxHealth, health + extra);
        if (total > 0.0F) {
            // The 0..1 clamp keeps negative health from drawing outside the bar.
            int hpW = (int) (w * Math.max(0.0F, Math.min(1.0F, health / total)));
            int endW = (int) (w * Math.max(0.0F, Math.min(1.0F, (health + extra) / total)));
            if (hpW > 0) g.m_280509_(x, y, x + hpW, y + h, C_HP_FILL);
            if (endW > hpW) g.m_280509_(x + hpW, y, x + endW, y + h, C_SHIELD);
        }
    }

    private static void drawBar(GuiGraphics g, int x, int y, int w, int h,
                                float current, float max, int bg, int fill) {
        if (w <= 0) return;
        g.m_280509_(x, y, x + w, y + h, bg);
        // A max of 0 or less draws only the background.
        if (max > 0.0F) {
            int filledW = (int) (w * Math.max(0.0F, Math.min(1.0F, current / max)));
            if (filledW > 0) g.m_280509_(x, y, x + filledW, y + h, fill);
        }
    }
}
