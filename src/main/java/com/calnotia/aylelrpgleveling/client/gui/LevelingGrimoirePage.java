/*
 * Drives the leveling tab of the grimoire. It lets the player plan stat points locally, send them
 * to the server, and swap the equipped class card. Sheet 0 draws major stats on the left and
 * resources plus derived stats on the right, while sheet 1 lists the card's trait, affinities and
 * skills. All state lives in the single INSTANCE. serverStats, pendingStats and pendingPointsSpent
 * hold the unvalidated allocation, and renderLeft calls lightRefreshPerFrame each frame to pull
 * fresh capability data. Rebuilds go through the collector saved by collectWidgets. renderOverlay
 * and mouseClicked read values left by the previous draw: the saved tooltip totals, hoveredEntry
 * and the dropdown bounds.
 */
package com.calnotia.aylelrpgleveling.client.gui;

import com.calnotia.aylelrpgleveling.api.DerivedStatDisplayTable;
import com.calnotia.aylelrpgleveling.api.GrimoireButton;
import com.calnotia.aylelrpgleveling.api.IGrimoirePage;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.client.MajorStatTooltipLines;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MobEffectStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.ShieldBlockRules;
import com.calnotia.aylelrpgleveling.handler.PlayerWeaponPostureAttackSpeedHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassChange;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestStatSpend;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Page « Leveling » du Grimoire : stats, ressources, compétences et choix de la carte de classe.
 *
 * <h3>Stats en attente</h3>
 * La map {@code serverStats} sert de référence pour le bouton validate.
 * Quand le serveur envoie une mise à jour alors que des points sont en attente,
 * {@code refreshServerStatsOnly()} met à jour {@code serverStats} ET re-synchronise
 * {@code pendingStats} avec les nouvelles valeurs serveur, en conservant les points
 * pending non encore validés.
 *
 * <h3>Détection carte équipée</h3>
 * {@link PlayerRPGClientDataCache#getEquippedCardStack()} donne la carte équipée côté client.
 */
@OnlyIn(Dist.CLIENT)
public class LevelingGrimoirePage implements IGrimoirePage {

    // ── Constantes stats ──────────────────────────────────────────────────────

    /** Position Y de base des lignes de stats, en pixels logiques. */
    private static final int STATS_OFFSET_Y = 265;

    // ── Singleton ─────────────────────────────────────────────────────────────

    public static final LevelingGrimoirePage INSTANCE = new LevelingGrimoirePage();

    /**
     * Icon returned by getTabIcon; getTabIconSize reports it as 128 pixels square.
     */
    private static final ResourceLocation TAB_ICON = new ResourceLocation("aylelrpgleveling", "textures/item/adventurer_card.png");

    // ── Données serveur ───────────────────────────────────────────────────────

    private int serverLevel;
    /**
     * Filled from the capability on every refresh, while xpRequired always comes from the client
     * cache; both feed the XP bar and the "current / required" text.
     */
    private long currentXP;
    /**
     * Used as the bar's maximum; drawBar skips the fill when it is zero or less, so an unsynced
     * value shows an empty bar instead of dividing by zero.
     */
    private long xpRequired;
    /**
     * Points the player may still spend, as last read or as lowered locally by onValidateClicked;
     * getPendingPoints subtracts pendingPointsSpent from it to drive the +/- buttons and the
     * "points available" line.
     */
    private int serverAvailablePoints;
    /**
     * Card id of the equipped class card, or null for no class; it selects the class line,
     * portrait, XP text, auto-attack ratio, movement rules and the dropdown's active marker.
     */
    private String activeClassId = null;

    // ── Gestion stats pending ─────────────────────────────────────────────────

    private final EnumMap<MajorStatType, Integer> serverStats  = new EnumMap<>(MajorStatType.class);
    /**
     * Planned stat values. The button handlers keep each stat at or above its serverStats value,
     * and the sum of (pending minus server) over all stats equals pendingPointsSpent.
     */
    private final EnumMap<MajorStatType, Integer> pendingStats = new EnumMap<>(MajorStatType.class);
    /**
     * Number of points moved into pendingStats but not yet validated; above zero it makes
     * refreshes keep the plan and shows the validate button.
     */
    private int pendingPointsSpent = 0;

    // ── Dropdown cartes ───────────────────────────────────────────────────────

    private String lastEquippedCardId = null;

    /**
     * Toggled by the change-card button and closed by a pick or an outside click; while true, the
     * stat buttons are disabled and the overlay shows the dropdown instead of the tooltip.
     */
    private boolean dropdownOpen = false;
    /**
     * Rows of the card dropdown, rebuilt by refreshCardEntries; index 0 is always the "no class"
     * row when a player exists.
     */
    private final List<CardEntry> cardEntries = new ArrayList<>();
    /**
     * Dropdown bounds in logical coordinates, written by drawDropdown on every overlay pass and
     * read by mouseClicked; they stay 0 until the dropdown has been drawn once.
     */
    private int dropdownX, dropdownY, dropdownW, dropdownH;
    /**
     * Row under the mouse in the last dropdown draw, or -1; mouseClicked uses it directly instead
     * of re-testing coordinates.
     */
    private int hoveredEntry = -1;

    // ── Collector : référence gardée par collectWidgets() pour onClick ─────────

    private IGrimoirePage.GrimoireWidgetCollector collector = null;

    // ── Transform écran → coordonnées logiques ─────────────────────────────────
    // Utilisé par mouseClicked() pour ramener les coordonnées de souris dans
    // l'espace logique de la page (même espace que dropdownX/dropdownY).

    private float screenDrawX = 0f;
    /**
     * Together with screenDrawX and screenScale this stays an identity transform (0, 0, 1) until
     * setScreenTransform is first called.
     */
    private float screenDrawY = 0f;
    /**
     * Divisor in mouseClicked's screen-to-logical conversion.
     */
    private float screenScale = 1f;

    // ── Stats panel : données tooltip sauvegardées au dernier rendu ───────────

    private final int[] hoverStatTotals   = new int[MajorStatType.values().length];
    /**
     * Equipment share of each row's total, saved in enum order next to hoverStatTotals for the
     * tooltip.
     */
    private final int[] hoverStatFromItem = new int[MajorStatType.values().length];
    /**
     * The tooltip is skipped while this is -1, so nothing is shown before the left stats page has
     * been drawn once.
     */
    private int hoverStatsLx = -1; // lx du panneau, -1 si non initialisé

    /**
     * Private so the page exists only as INSTANCE, which lets the button lambdas and the per-frame
     * refresh share one set of fields.
     */
    private LevelingGrimoirePage() {}

    // ── IGrimoirePage — métadonnées ───────────────────────────────────────────

    @Override public String getTabId() { return "leveling"; }
    /**
     * Lowest order, so this tab sorts ahead of pages with higher values.
     */
    @Override public int getSortOrder() { return 0; }

    @Override
    public ResourceLocation getTabIcon() { return TAB_ICON; }

    @Override
    public int getTabIconSize() { return 128; }

    @Override
    public Component getTabTitle() {
        // Title text comes from the leveling tab translation key.
        return Component.m_237115_("aylelrpgleveling.grimoire.tab.leveling");
    }

    /**
     * Sheet 0 is the stats spread (both pages); sheet 1 draws skills on the left only, since
     * renderRight ignores it.
     */
    @Override
    public int getSheetCount() { return 2; }

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    @Override
    public void onTabOpened() {
        // Closing the dropdown and clearing the hover first means the tab always opens on the
        // plain stats view. fullRefresh then zeroes pendingPointsSpent, so any unvalidated
        // allocation from an earlier visit is dropped.
        dropdownOpen  = false;
        hoveredEntry  = -1;
        // Must run before refreshCardEntries so activeClassId is current when the dropdown later
        // marks the active row.
        fullRefresh();
        refreshCardEntries();
    }

    @Override
    public void setScreenTransform(float drawX, float drawY, float scale) {
        // Saved for mouseClicked, which computes logical = (screen - draw) / scale; with drawX
        // 100, scale 2 and mx 300, the logical x is 100.
        this.screenDrawX = drawX;
        this.screenDrawY = drawY;
        this.screenScale = scale;
    }

    // ── Refresh ───────────────────────────────────────────────────────────────

    /**
     * Refresh complet : lit la carte via PlayerRPGClientDataCache, recharge server stats + pending,
     * reset pendingPointsSpent.
     */
    private void fullRefresh() {
        // Without a player nothing is read and every field keeps its previous value.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Card id is read from the client cache's equipped stack; a stack that yields no card
        // counts as no class, just like no stack.
        ItemStack equipped = PlayerRPGClientDataCache.getEquippedCardStack();
        if (!equipped.m_41619_()) {
            IClassCard card = ClassCardItem.getClassCard(equipped);
            activeClassId = (card != null) ? card.getCardId() : null;
        } else {
            activeClassId = null;
        }
        // Syncing lastEquippedCardId here stops the next lightRefreshPerFrame from seeing a card
        // change and triggering a second full refresh.
        lastEquippedCardId = activeClassId;

        // Both maps get the same server values, so every delta becomes zero. If the capability is
        // absent the maps keep old contents, but pendingPointsSpent is still zeroed below.
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            serverLevel           = data.getLevel();
            currentXP             = data.getCurrentXP();
            serverAvailablePoints = data.getAvailableStatPoints();
            for (MajorStatType stat : MajorStatType.values()) {
                serverStats.put(stat,  data.getMajorStat(stat));
                pendingStats.put(stat, data.getMajorStat(stat));
            }
        });
        // xpRequired and the reset of pendingPointsSpent run even when the capability lambda did
        // not.
        xpRequired         = PlayerRPGClientDataCache.getXpRequired();
        // Together with the equal maps above, this restores the rule that the summed pending
        // deltas equal pendingPointsSpent.
        pendingPointsSpent = 0;
    }

    /**
     * Appelé depuis chaque {@code renderLeft()} pour les lectures légères par-frame.
     *
     * <p>Sur demande de rafraîchissement du cache client ou changement de carte, les données
     * sont rechargées puis {@code requestRebuild()} reconstruit les widgets. Sinon, seuls
     * niveau, XP et points disponibles sont relus.
     */
    private void lightRefreshPerFrame() {
        // ── Chemin rapide : level-up ou points ajoutés ───────────────────────
        if (PlayerRPGClientDataCache.pollNeedsGuiRefresh()) {
            // A cache refresh with points pending must not use fullRefresh, which would overwrite
            // pendingStats with server values and throw away the player's plan.
            if (pendingPointsSpent > 0) {
                // Points en attente : rafraîchit seulement les données serveur,
                // préserve l'assignation pending de l'utilisateur.
                refreshServerStatsOnly();
            } else {
                // Aucun point en attente : mise à jour complète immédiate.
                fullRefresh();
            }
            // Button enabled states are decided in collectWidgets from pending and server values,
            // so they must be rebuilt after either refresh.
            requestRebuild();
            return;
        }

        // ── Vérification changement de carte ─────────────────────────────────
        ItemStack equipped = PlayerRPGClientDataCache.getEquippedCardStack();
        // Null stands for "no class" in the comparison below, whether the stack yields nothing or
        // no card.
        String currentCardId = null;
        if (!equipped.m_41619_()) {
            IClassCard card = ClassCardItem.getClassCard(equipped);
            currentCardId = (card != null) ? card.getCardId() : null;
        }

        // Covers each case: null to null and A to A are no change, A to null, null to A and A to B
        // are changes. A card change always takes the full refresh and drops pending points.
        boolean cardChanged = (currentCardId == null && lastEquippedCardId != null)
                           || (currentCardId != null && !currentCardId.equals(lastEquippedCardId));
        if (cardChanged) {
            fullRefresh();
            requestRebuild();
            return;
        }
        // Only reached when the id matches lastEquippedCardId, so this keeps activeClassId equal
        // to the tracked id.
        activeClassId = currentCardId;

        // ── Rafraîchit niveau + XP (toujours à jour, même sans level-up) ────────
        Minecraft mc = Minecraft.m_91087_();
        // With no player, level and XP keep their last values for this frame.
        if (mc.f_91074_ == null) return;
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            serverLevel           = data.getLevel();
            currentXP             = data.getCurrentXP();
            // Keeps the local estimate from onValidateClicked() until the synced stats match it.
            if (statsMatchServer(data)) serverAvailablePoints = data.getAvailableStatPoints();
        });
        // Read every frame so the XP bar follows the cache even without a level-up.
        xpRequired = PlayerRPGClientDataCache.getXpRequired();
    }

    /**
     * Rafraîchit uniquement les données serveur (level, XP, stats serveur, points).
     * Préserve {@code pendingStats} : le delta du joueur (points assignés mais pas encore
     * validés) est recalculé et réappliqué sur les nouvelles valeurs serveur.
     *
     * <p>Utilisé à la place de {@link #fullRefresh()} quand des points sont en attente,
     * pour ne pas écraser les points pending de l'utilisateur.
     */
    private void refreshServerStatsOnly() {
        // Same early exit as fullRefresh: without a player nothing changes, including
        // pendingStats.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            serverLevel           = data.getLevel();
            currentXP             = data.getCurrentXP();
            // Overwriting the available points is fine here because getPendingPoints still
            // subtracts pendingPointsSpent, which this method leaves untouched.
            serverAvailablePoints = data.getAvailableStatPoints();
            for (MajorStatType stat : MajorStatType.values()) {
                int newServer = data.getMajorStat(stat);
                // Préserve le delta pending (points assignés par le joueur mais pas encore validés)
                int oldServer = serverStats.getOrDefault(stat, 0);
                // Delta is the player's planned extra points for this stat; a missing pending
                // entry defaults to the old server value, giving a delta of 0. Example: old server
                // 5 and pending 7 give delta 2, and a new server value of 6 makes pending 8.
                int delta     = pendingStats.getOrDefault(stat, oldServer) - oldServer;
                serverStats.put(stat,  newServer);
                // Rebasing keeps pending minus server equal to the same delta, so the summed
                // deltas still match pendingPointsSpent.
                pendingStats.put(stat, newServer + delta);
            }
        });
        // Re-lire l'identifiant de classe active
        ItemStack equipped = PlayerRPGClientDataCache.getEquippedCardStack();
        if (!equipped.m_41619_()) {
            IClassCard card = ClassCardItem.getClassCard(equipped);
            activeClassId = (card != null) ? card.getCardId() : null;
        } else {
            activeClassId = null;
        }
        // Kept in step with activeClassId so the next frame does not treat this as a card change.
        lastEquippedCardId = activeClassId;
        // Refreshed here too so the XP bar's maximum matches the newly read XP.
        xpRequired = PlayerRPGClientDataCache.getXpRequired();
    }

    // ── Dropdown cartes ───────────────────────────────────────────────────────

    private void refreshCardEntries() {
        // Cleared first, so with no player the list stays empty and drawDropdown falls back to a
        // one-row-high box with no rows.
        cardEntries.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Fixed "no class" row with inventory slot -1 and an opaque red label; onCardEntryClicked
        // sends -1 and clears the class locally.
        cardEntries.add(new CardEntry(
                ItemStack.f_41583_, -1,
                Component.m_237115_("aylelrpgleveling.grimoire.dropdown.no_class").getString(),
                0xFFAA3333));

        // Scans this item list of the player's inventory, and index i is stored as the slot sent
        // with the class change request.
        NonNullList<ItemStack> items = mc.f_91074_.m_150109_().f_35974_;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            // Stacks of other item types are skipped, and so are class card items that yield no
            // card.
            if (!(stack.m_41720_() instanceof ClassCardItem)) continue;
            IClassCard card = ClassCardItem.getClassCard(stack);
            if (card == null) continue;
            int cardLevel = ClassCardItem.getCardLevel(stack);
            // Forcing the top byte to 0xFF makes the rarity color opaque, since a zero alpha would
            // make the label invisible.
            int color = card.getRarity().getColor().m_126665_() | 0xFF000000;
            // Label is the card's translated name plus " +level", matching the class line on the
            // stats page.
            String label = Component.m_237115_(card.getTranslationKey()).getString() + " +" + cardLevel;
            // Tronque au pixel près pour tenir dans la largeur du dropdown.
            String displayName = mc.f_91062_.m_92834_(label, 155);
            cardEntries.add(new CardEntry(stack, i, displayName, color));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private int getPendingPoints() { return serverAvailablePoints - pendingPointsSpent; }

    /**
     * True only when every major stat in the capability equals serverStats. onValidateClicked
     * raises serverStats ahead of the sync, so this stays false until the server has applied the
     * spend packets.
     */
    private boolean statsMatchServer(PlayerRPGData data) {
        for (MajorStatType stat : MajorStatType.values())
            if (data.getMajorStat(stat) != serverStats.getOrDefault(stat, 0)) return false;
        return true;
    }

    /** Bonus en pourcentage des stats dérivées attachés aux données RPG du joueur. */
    private Map<String, Double> externalPercentBonuses() {
        // Falls back to an empty map when there is no player or no capability, so the derived-stat
        // calculator always gets a map.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return Collections.emptyMap();
        return mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(cap -> cap.getExternalStatBonuses().getDerivedPercentBonuses())
                .orElse(Collections.emptyMap());
    }

    private void requestRebuild() {
        // Before the first collectWidgets call there is no collector, and the rebuild request is
        // silently skipped.
        if (collector != null) collector.requestRebuild();
    }

    // ── renderLeft ────────────────────────────────────────────────────────────

    @Override
    public void renderLeft(GuiGraphics g, int sheet, int lx, int winY, int leftW, int winH) {
        // Met à jour les données légères par-frame avant le rendu.
        lightRefreshPerFrame();

        // Sheet 0 draws the stats column; every other sheet draws the skills column.
        if (sheet == 0) {
            drawStatsLeftPage(g, lx, winY, leftW, winH);
        } else {
            drawSkillsLeftPage(g, lx, winY, leftW, winH);
        }
    }

    // ── renderRight ───────────────────────────────────────────────────────────

    @Override
    public void renderRight(GuiGraphics g, int sheet, int rx, int winY, int rightW, int winH) {
        // Nothing is drawn on the right for the skills sheet.
        if (sheet == 0) {
            drawStatsRightPage(g, rx, winY, rightW, winH);
        }
    }

    // ── renderOverlay ─────────────────────────────────────────────────────────

    @Override
    public void renderOverlay(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH,
                              int lmx, int lmy) {
        // Overlay content exists only on the stats sheet.
        if (sheet != 0) return;
        // An open dropdown replaces the tooltip, so the two never overlap; the early return keeps
        // them exclusive.
        if (dropdownOpen) {
            drawDropdown(g, winY, leftW, lmx, lmy);
            return;
        }
        drawMajorStatTooltip(g, winY, lmx, lmy);
    }

    /** Overlay tooltip sur les stats majeures — rendu dans le pass overlay (z-index > tout). */
    private void drawMajorStatTooltip(GuiGraphics g, int winY, int lmx, int lmy) {
        // Hit zone runs from the saved panel x up to logical 172, which ends before the + button
        // at 174, so hovering the buttons does not show the tooltip.
        if (hoverStatsLx < 0 || lmx < hoverStatsLx || lmx >= 172) return;
        MajorStatType[] stats = MajorStatType.values();
        for (int i = 0; i < stats.length; i++) {
            // Same row formula as drawStatsLeftPage and collectWidgets. The hover band is sy-2 to
            // sy+11, 14 pixels per row; for row 0 it covers winY+263 to winY+276.
            int sy = winY + STATS_OFFSET_Y + i * 14;
            if (lmy >= sy - 2 && lmy < sy + 12) {
                Font font = Minecraft.m_91087_().f_91062_;
                // Tooltip uses totals saved by the last left-page draw, together with the equipped
                // card's class conversions for the hovered stat.
                g.m_280666_(font,
                        MajorStatTooltipLines.build(
                                stats[i], hoverStatTotals[i], hoverStatFromItem[i], false,
                        // Conversions de classe de la carte équipée pour cette stat.
                        PlayerDerivedStatCalculator
                                .classConversionsOf(
                                PlayerRPGClientDataCache.getEquippedCardStack()).get(stats[i])),
                        lmx, lmy);
                // Only the first matching row is drawn; the bands do not overlap anyway.
                return;
            }
        }
    }

    // ── Page gauche stats ─────────────────────────────────────────────────────

    /**
     * Toutes les coordonnées locales : relatives à lx (col gauche) et winY (top fenêtre).
     */
    private void drawStatsLeftPage(GuiGraphics g, int lx, int winY, int leftW, int winH) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Column centre used for all centred text; the -10 shifts it left of the plain midpoint,
        // so leftW 220 and lx 20 give cx 120.
        int cx = lx - 10 + leftW / 2;  // centre horizontal col gauche
        // Running y for the header block; the stat rows below use fixed offsets instead.
        int y  = winY + 10;
        // Bar and separator width, 24 narrower than the column.
        int bw = leftW - 24;

        // Nom joueur
        String playerName = mc.f_91074_ != null ? mc.f_91074_.m_7755_().getString()
                : Component.m_237115_("aylelrpgleveling.grimoire.default_player").getString();
        g.m_280056_(font, playerName,
                cx - font.m_92895_(playerName) / 2, y, C_TITLE, false);
        y += 11;

        // Classe + niveau
        String classText;
        // With a class, the line combines the translated class name, the card level suffix and the
        // server level; without one it shows the no-class message.
        if (activeClassId != null) {
            String className = Component.m_237115_(
                    "aylelrpgleveling.card." + activeClassId + ".name").getString();
            ItemStack equippedCard = PlayerRPGClientDataCache.getEquippedCardStack();
            // The level suffix is added only when the cached equipped stack yields a card level;
            // the class name is shown regardless.
            if (!equippedCard.m_41619_()) {
                className += " +" + ClassCardItem.getCardLevel(equippedCard);
            }
            classText = Component.m_237110_("aylelrpgleveling.grimoire.level",
                    className, serverLevel).getString();
        } else {
            classText = Component.m_237115_("aylelrpgleveling.grimoire.no_class_active").getString();
        }
        g.m_280056_(font, classText,
                cx - font.m_92895_(classText) / 2, y,
                activeClassId != null ? C_MUTED : 0xFFAA0000, false);
        y += 13;

        // Barre XP
        drawBar(g, lx, y, bw, 6, currentXP, xpRequired, C_XP_BG, C_XP_FILL);
        // Spacing here and below sets the portrait at winY+54; drawDropdown repeats these same
        // numbers to place itself under the change-card button.
        y += 8;
        // Without a class, the XP numbers are replaced by a hint to equip a card.
        String xpText = activeClassId != null
                ? (currentXP + " / " + xpRequired + " XP")
                : Component.m_237115_("aylelrpgleveling.grimoire.equip_card_hint").getString();
        g.m_280056_(font, xpText,
                cx - font.m_92895_(xpText) / 2, y, C_MUTED, false);
        y += 12;

        // Portrait (160×160)
        int portX = cx - PORT_W / 2;
        // Background is drawn first so the "?" placeholder and the portrait both sit on it.
        g.m_280509_(portX, y, portX + PORT_W, y + PORT_H, C_PORT_BG);

        if (activeClassId != null) {
            // Path is built from the class id, so a class without a matching texture file has no
            // portrait image.
            ResourceLocation portrait = getPortraitForClass(activeClassId);
            // Texture 512x512 réduite à 160x160 (échelle 0.3125)
            float sx = (float) PORT_W / PORT_TEX_SIZE;
            float sy = (float) PORT_H / PORT_TEX_SIZE;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(portX, y, 0.0F);
            g.m_280168_().m_85841_(sx, sy, 1f);
            g.m_280163_(portrait, 0, 0, 0.0F, 0.0F, PORT_TEX_SIZE, PORT_TEX_SIZE, PORT_TEX_SIZE, PORT_TEX_SIZE);
            g.m_280168_().m_85849_();
        } else {
            g.m_280056_(font, "?",
                    portX + PORT_W / 2 - font.m_92895_("?") / 2,
                    y + PORT_H / 2 - 4, C_MUTED, false);
        }
        // Border and corner ornaments are drawn after the portrait so they stay on top of it.
        drawBorder(g, portX, y, PORT_W, PORT_H);
        drawCorners(g, portX, y, PORT_W, PORT_H);
        // The 28-pixel gap leaves room for the change-card button, which collectWidgets places at
        // logical y 222, 8 below the portrait.
        y += PORT_H + 28;

        // Points disponibles (pending)
        int pts = getPendingPoints();
        String ptsText = pts > 0
                ? Component.m_237110_("aylelrpgleveling.grimoire.points_available", pts).getString()
                : Component.m_237115_("aylelrpgleveling.grimoire.no_points").getString();
        g.m_280056_(font, ptsText,
                cx - font.m_92895_(ptsText) / 2, y, pts > 0 ? C_GREEN : C_MUTED, false);
        y += 12;

        // One-pixel separator above the stat rows.
        g.m_280509_(lx, y, lx + bw, y + 1, C_SEPARATOR);

        // Stats — calcul bonusItems une seule fois avant la boucle
        EnumMap<MajorStatType, Integer> itemBonuses = new EnumMap<>(MajorStatType.class);
        // Equipment bonuses are summed once per frame into a fresh map, not once per stat row.
        PlayerResourceFullRestorer.addEquippedBonusStats(mc.f_91074_, itemBonuses);

        MajorStatType[] stats = MajorStatType.values();
        for (int i = 0; i < stats.length; i++) {
            MajorStatType stat = stats[i];
            // Rows use a fixed y from STATS_OFFSET_Y instead of the running y. The +/- buttons and
            // the tooltip band use the same formula, so changing one without the others misaligns
            // them.
            int sy     = winY + STATS_OFFSET_Y + i * 14;
            int base   = serverStats.getOrDefault(stat, 0);
            int pend   = pendingStats.getOrDefault(stat, base);
            // Example: server 5, pending 7 and items 3 draw "name: 10", then "(+2)" in green and
            // "[+3]" in gold.
            int added  = pend - base;
            int fromItem = itemBonuses.getOrDefault(stat, 0);

            // Total (base + pending + bonus équipement) + delta pending (+N)
            g.m_280056_(font, formatStatName(stat) + ": " + (pend + fromItem), lx, sy, C_TEXT, false);
            // Green "(+N)" appears only for planned points, and the gold "[+N]" only for a
            // positive equipment bonus.
            if (added > 0)
                g.m_280056_(font, "(+" + added + ")", lx + 90, sy, C_GREEN, false);
            if (fromItem > 0)
                g.m_280056_(font, "[+" + fromItem + "]", lx + 120, sy, 0xFFD4A800, false);

            // Stocke les totaux pour le tooltip rendu dans l'overlay
            hoverStatTotals[i]   = pend + fromItem;
            hoverStatFromItem[i] = fromItem;
        }
        // Set after the loop, which turns the tooltip on from now on.
        hoverStatsLx = lx;
    }

    // ── Page droite stats ─────────────────────────────────────────────────────

    /** Ressources (PV, mana, endurance) puis stats dérivées groupées. */
    private void drawStatsRightPage(GuiGraphics g, int rx, int winY, int rightW, int winH) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Bars and right-aligned values use rightW - 20, not the full page width.
        int bw  = rightW - 20;        // barWidth — PAS rightW
        int rcx = rx - 10 + rightW / 2;
        int y   = winY + 10;

        // Derived stats depend on the client config cache, so until it is loaded only a centred
        // loading message is drawn.
        if (!StatsConfigClientCache.isLoaded()) {
            String loading = Component.m_237115_("aylelrpgleveling.grimoire.loading_config").getString();
            g.m_280056_(font, loading, rcx - font.m_92895_(loading) / 2, winY + winH / 2 - 4, C_MUTED, false);
            return;
        }

        // Utilise pendingStats (stats réservées + non encore validées) pour que l'affichage
        // reflète immédiatement l'allocation, sans attendre la synchronisation
        // serveur. C'est une estimation client — le serveur fait foi à la validation.
        EnumMap<MajorStatType, Integer> combinedStats = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values())
            combinedStats.put(stat, pendingStats.getOrDefault(stat, 0));
        PlayerResourceFullRestorer.addEquippedBonusStats(mc.f_91074_, combinedStats);

        // Derived stats come from planned plus equipment stats, the external percent bonuses and
        // the equipped card; equipment element and set stats are then added in.
        Map<String, Double> derived = PlayerDerivedStatCalculator.calculate(combinedStats, externalPercentBonuses(),
                PlayerRPGClientDataCache.getEquippedCardStack());
        PlayerResourceFullRestorer.addEquipmentElementAndSetStats(mc.f_91074_, derived);

        // Bonus de dégâts de l'arme de l'emplacement 0.
        if (mc.f_91074_ != null) {
            // Slot 0's weapon, passed through WornItemStatRules.usableBy, supplies the flat damage
            // merged into the derived map.
            ItemStack weaponDisplay = WornItemStatRules.usableBy(mc.f_91074_, mc.f_91074_.m_150109_().m_8020_(0));
            if (RPGItemNBTHelper.hasRPGStats(weaponDisplay)) {
                derived.merge("physical_damage", RPGItemNBTHelper.getPhysicalDamage(weaponDisplay), Double::sum);
                derived.merge("magic_damage", RPGItemNBTHelper.getMagicDamage(weaponDisplay), Double::sum);
            }
            if (RPGItemNBTHelper.hasRPGStats(weaponDisplay)) {
                derived.merge("ranged_damage", RPGItemNBTHelper.getRangedDamage(weaponDisplay), Double::sum);
            }
            // Arme tenue en main secondaire (hors bouclier) : contribue selon un pourcentage
            // configuré aux dégâts et à la pénétration.
            ItemStack offhandDisplay = WornItemStatRules.usableBy(mc.f_91074_, mc.f_91074_.m_6844_(EquipmentSlot.OFFHAND));
            // The offhand counts as a shield either when its item is a ShieldItem or when its use
            // animation is BLOCK; a shield adds armor below instead of damage here.
            boolean offhandIsShield = offhandDisplay.m_41720_() instanceof ShieldItem
                    || offhandDisplay.m_41780_() == UseAnim.BLOCK;
            if (!offhandIsShield && RPGItemNBTHelper.hasRPGStats(offhandDisplay)) {
                // Configured percentage, default 50, becomes a ratio: an offhand with 10 physical
                // damage adds 5, and penetration is scaled the same way.
                double offhandRatio = StatsConfigClientCache
                        .getGlobal("offhand_weapon_damage_percent", 50.0) / 100.0;
                derived.merge("physical_damage", RPGItemNBTHelper.getPhysicalDamage(offhandDisplay) * offhandRatio, Double::sum);
                derived.merge("magic_damage", RPGItemNBTHelper.getMagicDamage(offhandDisplay) * offhandRatio, Double::sum);
                derived.merge("armor_pen_physical", RPGItemNBTHelper.getArmorPenPhysical(offhandDisplay) * offhandRatio, Double::sum);
                derived.merge("armor_pen_magical", RPGItemNBTHelper.getArmorPenMagical(offhandDisplay) * offhandRatio, Double::sum);
            }
        }
        // Compétence Mage d'Eau : +X% magic_damage tant qu'elle est active.
        if (mc.f_91074_ != null) {
            // Multiplier applies after weapon and offhand damage have been merged, so it scales
            // them too: 40 magic damage at 25% becomes 50.
            double flowFavorPercent = MageEauFaveurDesFlotsSkill
                    .getActiveBonusPercent(mc.f_91074_, PlayerRPGClientDataCache.getEquippedCardStack());
            if (flowFavorPercent > 0.0) {
                derived.put("magic_damage", derived.getOrDefault("magic_damage", 0.0)
                        * (1.0 + flowFavorPercent / 100.0));
            }
        }

        // Armure : toutes les pièces portées (main secondaire incluse) plus un bouclier
        // levé en main principale.
        double physArmor = 0.0;
        double magicArmor = 0.0;
        double penPhys = 0.0;
        double penMagic = 0.0;
        if (mc.f_91074_ != null) {
            // The offhand slot is included, so an offhand shield's armor counts here instead of as
            // damage above.
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                    EquipmentSlot.FEET, EquipmentSlot.OFFHAND }) {
                ItemStack armorPiece = WornItemStatRules.usableBy(mc.f_91074_, mc.f_91074_.m_6844_(slot));
                if (RPGItemNBTHelper.hasRPGStats(armorPiece)) {
                    physArmor += RPGItemNBTHelper.getPhysicalArmor(armorPiece);
                    magicArmor += RPGItemNBTHelper.getMagicArmor(armorPiece);
                }
            }
            // Main-hand blocking shield adds its armor as well; the offhand is already covered by
            // the loop.
            ItemStack mainShield = ShieldBlockRules
                    .mainHandBlockingShieldOf(mc.f_91074_);
            if (RPGItemNBTHelper.hasRPGStats(mainShield)) {
                physArmor += RPGItemNBTHelper.getPhysicalArmor(mainShield);
                magicArmor += RPGItemNBTHelper.getMagicArmor(mainShield);
            }
            // Pénétration d'armure lue directement sur l'arme de l'emplacement 0.
            ItemStack mainHand = WornItemStatRules.usableBy(mc.f_91074_, mc.f_91074_.m_150109_().m_8020_(0));
            if (RPGItemNBTHelper.hasRPGStats(mainHand)) {
                // Assigned rather than added, because only the slot 0 weapon gives base
                // penetration; the offhand's scaled penetration is already in the derived map and
                // joins the total just below.
                penPhys = RPGItemNBTHelper.getArmorPenPhysical(mainHand);
                penMagic = RPGItemNBTHelper.getArmorPenMagical(mainHand);
            }
        }
        // Gains plats d'armure/pénétration déjà présents dans les stats dérivées
        // (affinités de classe) ajoutés aux totaux.
        physArmor += derived.getOrDefault("physical_armor", 0.0);
        magicArmor += derived.getOrDefault("magic_armor", 0.0);
        penPhys += derived.getOrDefault("armor_pen_physical", 0.0);
        penMagic += derived.getOrDefault("armor_pen_magical", 0.0);

        // Stats dérivées des seuls points (pending inclus), sans bonus d'équipement.
        EnumMap<MajorStatType, Integer> pendingOnly = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values())
            pendingOnly.put(stat, pendingStats.getOrDefault(stat, 0));
        Map<String, Double> derivedPending = PlayerDerivedStatCalculator.calculate(
                pendingOnly, externalPercentBonuses(),
                PlayerRPGClientDataCache.getEquippedCardStack());
        // Mana and endurance maxima come from the full derived map, planned points included;
        // current values come from the client cache.
        double manaMax = PlayerResourceFullRestorer.maxMana(derived);
        double endMax  = PlayerResourceFullRestorer.maxEndurance(derived);
        float manaCur  = PlayerRPGClientDataCache.getCurrentMana();
        float endCur   = PlayerRPGClientDataCache.getCurrentEndurance();
        // Without a player, HP falls back to 20 for both current and max.
        float hpCur    = mc.f_91074_ != null ? mc.f_91074_.m_21223_() : 20f;
        // PV max = PV max effectifs actuels + écart de hp_max dû aux points en attente.
        double hpPending = 0;
        // Example: planned points give hp_max 120 and server stats give 110, so the bar's maximum
        // shows the player's current max plus 10. Without pending points the extra is 0.
        if (pendingPointsSpent > 0) {
            EnumMap<MajorStatType, Integer> serverOnly = new EnumMap<>(MajorStatType.class);
            for (MajorStatType stat : MajorStatType.values())
                serverOnly.put(stat, serverStats.getOrDefault(stat, 0));
            hpPending = derivedPending.getOrDefault("hp_max", 0.0)
                      - PlayerDerivedStatCalculator.calculate(serverOnly, externalPercentBonuses(),
                            PlayerRPGClientDataCache.getEquippedCardStack()).getOrDefault("hp_max", 0.0);
        }
        // The HP maximum starts from the player's own current maximum, so equipment and effects
        // already applied count, and only the pending difference is added.
        float hpMax = mc.f_91074_ != null
                ? mc.f_91074_.m_21233_() + (float) hpPending : 20f;

        // Titre section ressources
        String resTitle = Component.m_237115_("aylelrpgleveling.grimoire.section.resources").getString();
        g.m_280056_(font, resTitle, rcx - font.m_92895_(resTitle) / 2, y, C_TITLE, false);
        y += 14;

        String hpLabel  = Component.m_237115_("aylelrpgleveling.hud.hp").getString();
        String manaLabel = Component.m_237115_("aylelrpgleveling.hud.mana").getString();
        String endLabel  = Component.m_237115_("aylelrpgleveling.hud.endurance").getString();

        // Each row returns the next y, advancing 23 pixels per resource.
        y = drawResourceRow(g, font, rx, y, bw, hpLabel,   0xFFAA0000, hpCur,  hpMax,    C_HP_BG,   C_HP_FILL);
        y = drawResourceRow(g, font, rx, y, bw, manaLabel,  C_MP_FILL,   manaCur, (float) manaMax, C_MP_BG, C_MP_FILL);
        y = drawResourceRow(g, font, rx, y, bw, endLabel,   0xFF2A6B00,  endCur,  (float) endMax,  C_EP_BG, C_EP_FILL);

        // Gap and separator between the resources block and the derived stat groups.
        y += 3;
        g.m_280509_(rx, y, rx + bw, y + 1, C_SEPARATOR);
        y += 6;

        // Défenses : totaux calculés ci-dessus.
        derived.put("physical_armor", physArmor);
        derived.put("magic_armor", magicArmor);
        derived.put("armor_pen_physical", penPhys);
        derived.put("armor_pen_magical", penMagic);
        // Bonus d'enchantements appliqués aux stats dérivées finales.
        if (mc.f_91074_ != null) {
            // Applied after the defence totals are written and before the shield block stats and
            // the table are drawn.
            EnchantmentStatBonusRules
                    .applyUnconditional(mc.f_91074_, derived);
        }
        // Bouclier levé : ajoute ses stats de blocage puis plafonne les chances.
        if (mc.f_91074_ != null) {
            // With a blocking shield its block stats are added and the chances capped; without
            // one, block_score is forced to 0.
            ItemStack blockingShield = ShieldBlockRules
                    .blockingShieldOf(mc.f_91074_);
            if (!blockingShield.m_41619_()) {
                WornItemStatRules.addBlockStats(derived, blockingShield);
                ShieldBlockRules.capChances(derived);
            } else {
                // No blocking shield → the block system contributes nothing.
                derived.put("block_score", 0.0);
            }
        }

        // Dégâts d'auto-attaque : ratio de classe x bonus d'arme x bonus d'effets.
        ItemStack slotWeapon = mc.f_91074_ != null
                ? WornItemStatRules.usableBy(mc.f_91074_, mc.f_91074_.m_150109_().m_8020_(0))
                : ItemStack.f_41583_;
        // Class ratio times the weapon's auto-damage bonus; Math.max stops a weapon bonus below
        // -100% from going negative. Ratio 1.0 with +20% gives 1.2, and with -150% gives 0.
        double autoFactor = AutoAttackRules.ratioForClass(activeClassId)
                * Math.max(0.0,
                1.0 + AutoAttackRules.weaponAutoDamagePercentOf(
                        slotWeapon) / 100.0);
        if (mc.f_91074_ != null) {
            // Potion effect bonuses to auto-attack damage multiply the factor further.
            autoFactor *= EnchantmentStatBonusRules.factor(
                    MobEffectStatBonusRules
                            .getEffectPercent(mc.f_91074_, "auto_attack_damage"));
        }
        // Attaques par seconde selon la posture des deux mains et les effets de vitesse.
        double attacksPerSecond = mc.f_91074_ == null
                ? 0.0
                : AutoAttackRules.attacksPerSecondHolding(
                        activeClassId, derived.getOrDefault("attack_speed", 0.0),
                        WornItemStatRules.usableBy(mc.f_91074_,
                                mc.f_91074_.m_21205_()),
                        PlayerWeaponPostureAttackSpeedHandler
                                .resolvePosture(
                                WornItemStatRules.usableBy(mc.f_91074_,
                                        mc.f_91074_.m_21205_()),
                                WornItemStatRules.usableBy(mc.f_91074_,
                                        mc.f_91074_.m_21206_()))) * effectAttackSpeedMultiplier(mc.f_91074_);
        ItemStack autoCard = PlayerRPGClientDataCache.getEquippedCardStack();
        IClassCard autoClass = (autoCard != null && !autoCard.m_41619_())
                ? ClassCardItem.getClassCard(autoCard) : null;
        // Cards with magical auto-attacks get a physical auto-attack damage of 0 in the table.
        boolean magicalAutos = autoClass != null && autoClass.hasMagicalAutoAttacks();

        // Rendu par lignes — texte gauche (stat) + valeur droite alignee au bord
        String lastGroup = null;
        // A group title is drawn whenever the group differs from the previous row, so rows of one
        // group must be consecutive or the title repeats.
        for (DerivedStatDisplayTable.DerivedStatDisplay row : DerivedStatDisplayTable.getRows()) {
            // Titre de groupe si changement
            if (!row.group().equals(lastGroup)) {
                String titleKey = DerivedStatDisplayTable.getGroupTitleKey(row.group());
                if (titleKey != null) {
                    String title = Component.m_237115_(titleKey).getString();
                    g.m_280056_(font, title, rcx - font.m_92895_(title) / 2, y + 2, C_TITLE, false);
                    y += 11;
                    // Dégâts d'auto-attaque pour la stat de puissance du groupe.
                    String powerStat = DerivedStatDisplayTable.getAutoAttackPowerStat(row.group());
                    // Only groups with a power stat get the extra auto-damage line, computed as
                    // autoFactor times that stat.
                    if (powerStat != null) {
                        double autoDamage = magicalAutos && "physical_damage".equals(powerStat)
                                ? 0.0
                                : autoFactor * derived.getOrDefault(powerStat, 0.0);
                        drawDerivedLine(g, font, rx, y, bw,
                                Component.m_237115_("aylelrpgleveling.grimoire.derived.auto_damage").getString(),
                                String.format("%.1f", autoDamage), autoDamage > 0);
                        y += 9;
                    }
                }
            }
            lastGroup = row.group();

            String label = Component.m_237115_(row.translationKey()).getString();
            double val = derived.getOrDefault(row.statName(), 0.0);

            String valStr;
            boolean positive;
            // Movement is shown in blocks per second: the class walk multiplier is adjusted by
            // PlayerStatPointSpender, then multiplied by 4.317, so a multiplier of 1.1 shows
            // 4.749.
            if ("movement_speed".equals(row.statName())) {
                // Vitesse de déplacement affichée en blocs/seconde.
                double ruleWalk = PlayerMovementSpeedRules
                        .walkMultiplier(activeClassId, val);
                double appliedWalk = PlayerStatPointSpender
                        .appliedWalkMultiplier(mc.f_91074_, ruleWalk);
                // 4.317 = vitesse de marche vanilla en blocs/seconde.
                double blocksPerSecond = appliedWalk * 4.317;
                valStr = Component.m_237110_("aylelrpgleveling.grimoire.value.blocks_per_second",
                        String.format("%.3f", blocksPerSecond)).getString();
                // Counted as a gain when the stat is positive or the applied multiplier beats the
                // rule's by more than a rounding margin.
                positive = val > 0 || appliedWalk > ruleWalk + 1e-6;
            } else if ("attack_speed".equals(row.statName())) {
                // This row shows the computed attacks per second instead of the raw attack_speed
                // value.
                valStr = Component.m_237110_("aylelrpgleveling.grimoire.value.attacks_per_second",
                        String.format("%.2f", attacksPerSecond)).getString();
                positive = attacksPerSecond > 0;
            } else if ("drop_rate".equals(row.statName())) {
                // Fraction is shown as a percent with a literal % sign, so 0.0125 shows "+1.25 %".
                valStr = String.format("+%.2f %%", val * 100.0);
                positive = val > 0;
            } else if ("armor_pen_physical".equals(row.statName()) || "armor_pen_magical".equals(row.statName())) {
                // La pénétration affiche son bonus en pourcentage comme terme séparé s'il existe.
                double pct = derived.getOrDefault(row.statName() + "_percent", 0.0);
                if (pct > 0) {
                    valStr = String.format(row.format(), val) + String.format(" + %.1f %%", derived.get(row.statName()+"_percent"));
                    positive = true;
                } else {
                    valStr = String.format(row.format(), val);
                    positive = val > 0;
                }
            }
            else {
                valStr = String.format(row.format(), val);
                positive = val > 0;
            }

            drawDerivedLine(g, font, rx, y, bw, label, valStr, positive);
            y += 9;
        }
    }

    /** Ligne étiquette + valeur (gauche/droite) pour les stats dérivées. */
    private static void drawDerivedLine(GuiGraphics g, Font font, int rx, int y, int bw,
                                        String label, String value, boolean positive) {
        // Label sits at the left edge and the value is right-aligned to rx + bw, green when
        // positive and muted otherwise.
        g.m_280056_(font, label, rx, y, C_TEXT, false);
        int vx = rx + bw - font.m_92895_(value);
        g.m_280056_(font, value, vx, y, positive ? C_GREEN : C_MUTED, false);
    }

    // ── Page gauche compétences ───────────────────────────────────────────────

    /**
     * Trait, affinités et compétences de la carte équipée.
     * Toutes coordonnées locales : lx = col gauche, y = winY + lignes.
     */
    private void drawSkillsLeftPage(GuiGraphics g, int lx, int winY, int leftW, int winH) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Same column centre and width as the stats page, so both sheets line up.
        int cx = lx - 10 + leftW / 2;
        int bw = leftW - 24;
        int y  = winY + 10;

        // Indicateur de page
        String pageInd = Component.m_237115_("aylelrpgleveling.grimoire.skills.page_indicator").getString();
        g.m_280056_(font, pageInd, cx - font.m_92895_(pageInd) / 2, y, C_MUTED, false);
        y += 12;
        g.m_280509_(lx, y, lx + bw, y + 1, C_SEPARATOR);
        y += 8;

        // Titre — 1.5× la taille normale (9 px), centré via pose-scale.
        y += 4; // padding en haut de la section
        String title = Component.m_237115_("aylelrpgleveling.grimoire.section.skills").getString();
        // Title is drawn 1.5 times larger around cx; the y advance is (int)(9 * 1.5) + 10 = 23.
        float titleScale = 1.5f;
        int titleW = font.m_92895_(title);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0.0F);
        g.m_280168_().m_85841_(titleScale, titleScale, 1f);
        g.m_280056_(font, title, -titleW / 2, 0, C_TITLE, false);
        g.m_280168_().m_85849_();
        y += (int)(9 * titleScale) + 10;

        // ── Récupération compétences ──────────────────────────────────────────
        ItemStack equipped = PlayerRPGClientDataCache.getEquippedCardStack();
        // Without an equipped card the tier is 0 and the skill list is empty.
        IClassCard card = !equipped.m_41619_() ? ClassCardItem.getClassCard(equipped) : null;
        int cardTier = !equipped.m_41619_() ? ClassCardItem.getCardLevel(equipped) : 0;

        // Skills and their levels depend on the card's tier, which is its card level.
        List<IClassSkill> skills = card != null
                ? card.getSkillsForTier(cardTier)
                : Collections.emptyList();

        // Trait de classe, séparé des compétences comme l'affinité ci-dessous.
        // Une classe peut cumuler les deux.
        if (card != null && card.hasFacelessTrait()) {
            // Drawn twice, one pixel apart, to look bold, the same way as the affinity and skill
            // names below.
            String traitName = "✦ " + Component.m_237115_("trait.aylelrpgleveling.faceless.name").getString();
            g.m_280056_(font, traitName, lx, y, 0xFFC8860A, false);
            g.m_280056_(font, traitName, lx + 1, y, 0xFFC8860A, false);
            y += 12;
            g.m_280509_(lx + 2, y, lx + bw - 2, y + 1, C_SEPARATOR);
            y += 6;
            g.m_280056_(font, Component.m_237115_("aylelrpgleveling.grimoire.skills.type_trait").getString(),
                    lx + 4, y, C_TITLE, false);
            y += 12;
            // Description wraps to bw - 8 because it is indented by 4 pixels.
            for (FormattedCharSequence wLine : font.m_92923_(
                    Component.m_237115_("trait.aylelrpgleveling.faceless.desc"), bw - 8)) {
                g.m_280649_(font, wLine, lx + 4, y, C_MUTED, false);
                y += 10;
            }
            // 14-pixel gap before the next block.
            y += 14;
        }

        // ── Class stat conversions (affinity) ─────────────────────────────────
        // Rendered as a small passive block above the skills, one wrapped line per conversion.
        Map<MajorStatType, Map<String, Double>> affinities =
                card != null ? card.getClassStatConversions()
                             : Collections.emptyMap();
        // Affinity block appears only when the card defines at least one conversion.
        if (affinities != null && !affinities.isEmpty()) {
            String affinityName = "✦ " + Component.m_237115_(
                    "aylelrpgleveling.grimoire.skills.type_affinity").getString();
            g.m_280056_(font, affinityName, lx, y, 0xFFC8860A, false);
            g.m_280056_(font, affinityName, lx + 1, y, 0xFFC8860A, false);
            y += 12;
            g.m_280509_(lx + 2, y, lx + bw - 2, y + 1, C_SEPARATOR);
            y += 6;
            // Walks stats in enum order so the lines keep a stable order whatever the map's own
            // order is.
            for (MajorStatType affinityStat : MajorStatType.values()) {
                Map<String, Double> perStat = affinities.get(affinityStat);
                if (perStat == null) continue;
                for (Map.Entry<String, Double> conversion : perStat.entrySet()) {
                    for (FormattedCharSequence wLine : font.m_92923_(
                            ClassCardItem.classConversionLine(
                                    affinityStat, conversion.getKey(), conversion.getValue()), bw - 8)) {
                        g.m_280649_(font, wLine, lx + 4, y, C_MUTED, false);
                        y += 10;
                    }
                }
            }
            y += 14;
        }

        // Aucune compétence
        if (skills.isEmpty()) {
            // Without a card, only the first message is drawn; with a card but no skills for this
            // tier, all four lines appear at fixed offsets.
            String l1 = card == null
                    ? Component.m_237115_("aylelrpgleveling.grimoire.skills.no_card").getString()
                    : Component.m_237115_("aylelrpgleveling.grimoire.skills.none_line1").getString();
            String l2 = card == null ? "" : Component.m_237115_("aylelrpgleveling.grimoire.skills.none_line2").getString();
            String l3 = card == null ? "" : Component.m_237115_("aylelrpgleveling.grimoire.skills.none_line3").getString();
            String l4 = card == null ? "" : Component.m_237115_("aylelrpgleveling.grimoire.skills.none_line4").getString();
            g.m_280056_(font, l1, cx - font.m_92895_(l1) / 2, y + 10, C_MUTED, false);
            if (!l2.isEmpty()) g.m_280056_(font, l2, cx - font.m_92895_(l2) / 2, y + 22, C_MUTED, false);
            if (!l3.isEmpty()) g.m_280056_(font, l3, cx - font.m_92895_(l3) / 2, y + 40, C_MUTED, false);
            if (!l4.isEmpty()) g.m_280056_(font, l4, cx - font.m_92895_(l4) / 2, y + 52, C_MUTED, false);
            return;
        }

        // Rendu des compétences
        PlayerRPGData skillData = mc.f_91074_ == null ? null
                : mc.f_91074_.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);

        // Prefix is translated once, outside the loop.
        String levelPrefix = Component.m_237115_("aylelrpgleveling.grimoire.skills.level_prefix").getString();

        for (IClassSkill skill : skills) {
            // Stops listing skills once y is within 40 pixels of the window bottom, so text never
            // runs past the page.
            if (y > winY + winH - 40) break;

            boolean passive = skill instanceof IPassiveSkill;
            String name = "✦ " + Component.m_237115_(skill.getNameKey()).getString();

            // Nom en orange
            g.m_280056_(font, name, lx, y, 0xFFC8860A, false);
            g.m_280056_(font, name, lx + 1, y, 0xFFC8860A, false); // faux-gras 1px

            // Niveau aligné à droite
            String levelText = levelPrefix + " " + skill.getSkillLevel(cardTier);
            // Level is right-aligned against the column edge, on the same line as the name.
            g.m_280056_(font, levelText, lx + bw - font.m_92895_(levelText), y, C_MUTED, false);
            y += 12;

            // Séparateur fin
            g.m_280509_(lx + 2, y, lx + bw - 2, y + 1, C_SEPARATOR);
            y += 6;

            // Type
            String typeStr = Component.m_237115_(passive
                    ? "aylelrpgleveling.grimoire.skills.type_passive"
                    : "aylelrpgleveling.grimoire.skills.type_active").getString();
            // Passive skills are labelled in green and active ones in the ornament color.
            g.m_280056_(font, typeStr, lx + 4, y, passive ? C_GREEN : C_ORNAMENT, false);
            y += 12;

            // Description avec word-wrap
            for (Component line : skill.getDescription(cardTier, skillData)) {
                // The same bottom check cuts a long description mid-way; later lines of that skill
                // are then skipped and the outer check stops further skills.
                for (FormattedCharSequence wLine : font.m_92923_(line, bw - 8)) {
                    if (y > winY + winH - 40) break;
                    g.m_280649_(font, wLine, lx + 4, y, C_MUTED, false);
                    y += 10;
                }
            }
            // 14-pixel gap between skills.
            y += 14;
        }
    }

    // ── Dropdown cartes ───────────────────────────────────────────────────────

    /**
     * Dropdown de choix de carte, en coordonnées logiques.
     * hovered : souris déjà en coords logiques (lmx, lmy).
     */
    private void drawDropdown(GuiGraphics g, int winY, int leftW, int lmx, int lmy) {
        Font font = Minecraft.m_91087_().f_91062_;

        // Position fixe calculée depuis le layout de la page gauche
        int cx = leftW / 2;
        int entryH = 14;
        int padding = 4;
        dropdownW = 165;
        dropdownX = cx - dropdownW / 2;

        // Y calculé depuis les éléments fixes de la page gauche
        dropdownY = winY + 10 + 11 + 13 + 8 + 12 + 160 + 8 + 16;

        // Four pixels of padding above and below the rows, so 3 entries make 3*14 + 8 = 50 and an
        // empty list still gets one row's height, 22.
        dropdownH = cardEntries.isEmpty() ? entryH + padding * 2
                                          : cardEntries.size() * entryH + padding * 2;

        // Fond
        g.m_280509_(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, C_DROPDOWN_BG);
        drawBorder(g, dropdownX, dropdownY, dropdownW, dropdownH);

        // Entrées
        hoveredEntry = -1;
        for (int i = 0; i < cardEntries.size(); i++) {
            CardEntry entry = cardEntries.get(i);
            int ey = dropdownY + padding + i * entryH;

            // Both bounds are inclusive, so a pixel on the line between two rows matches both; the
            // loop keeps the later row.
            boolean isHovered = lmx >= dropdownX && lmx <= dropdownX + dropdownW
                    && lmy >= ey       && lmy <= ey + entryH;

            // Row 0 is active when there is no class; a card row is active when its card id equals
            // activeClassId.
            boolean isActive = (i == 0 && activeClassId == null)
                    || (entry.inventorySlot() >= 0 && activeClassId != null
                        && ClassCardItem.getClassCard(entry.stack()) != null
                        && activeClassId.equals(ClassCardItem.getClassCard(entry.stack()).getCardId()));

            if (isHovered) {
                hoveredEntry = i;
                g.m_280509_(dropdownX + 1, ey, dropdownX + dropdownW - 1, ey + entryH, C_DROPDOWN_HOVER);
            }
            // Active highlight is drawn after the hover highlight, so an active row keeps its own
            // color while hovered.
            if (isActive) {
                g.m_280509_(dropdownX + 1, ey, dropdownX + dropdownW - 1, ey + entryH, C_DROPDOWN_ACTIVE);
            }

            // "✦ " marks the active row, and two spaces keep other labels aligned with it.
            String prefix = isActive ? "✦ " : "  ";
            g.m_280056_(font, prefix + entry.displayName(),
                    dropdownX + padding, ey + 3, entry.color(), false);
        }
    }

    // ── collectWidgets ────────────────────────────────────────────────────────

    /**
     * Boutons de la page gauche stats : "Changer de carte", +/- par stat et validation.
     *
     * <p>Les positions sont <em>logiques</em> et converties en coordonnées écran
     * par le collector :
     * - Bouton "changer carte" : logique (50, 222), 120×14
     * - Rangée stats           : logique (174, 264+i*14) et (193, 264+i*14), 16×11
     * - Bouton validate        : logique (75, 470), 70×14
     */
    @Override
    public void collectWidgets(int sheet, IGrimoirePage.GrimoireWidgetCollector collector) {
        // Saved before the sheet check, so requestRebuild works from any sheet.
        this.collector = collector;

        if (sheet != 0) return;

        // Bouton "changer de carte" — logique (50, 222)
        collector.add(new GrimoireButton(
                collector.toScreenX(50), collector.toScreenY(222),
                collector.toScreenSize(120), collector.toScreenSize(14),
                Component.m_237115_(dropdownOpen
                        ? "aylelrpgleveling.grimoire.btn.close_dropdown"
                        : "aylelrpgleveling.grimoire.btn.change_card"),
                btn -> {
                    // Opening the dropdown rescans the inventory, so cards picked up since the tab
                    // opened are listed; the label flips with the state.
                    dropdownOpen = !dropdownOpen;
                    if (dropdownOpen) refreshCardEntries();
                    collector.requestRebuild();
                }));

        // Boutons +/- stats — logique (x, STATS_OFFSET_Y + i*14 - 1)
        MajorStatType[] stats = MajorStatType.values();
        for (int i = 0; i < stats.length; i++) {
            MajorStatType stat = stats[i];
            // Buttons sit 1 pixel above each text row at logical x 174 and 193, which is outside
            // the tooltip's hit zone.
            int statLogicalY = STATS_OFFSET_Y + i * 14;

            GrimoireButton plus = new GrimoireButton(
                    collector.toScreenX(174), collector.toScreenY(statLogicalY - 1),
                    collector.toScreenSize(16), collector.toScreenSize(11),
                    Component.m_237113_("+"),
                    btn -> onPlusClicked(stat));
            // + is enabled only while points remain and the dropdown is closed; onPlusClicked
            // checks the points again.
            plus.f_93623_ = getPendingPoints() > 0 && !dropdownOpen;
            collector.add(plus);

            GrimoireButton minus = new GrimoireButton(
                    collector.toScreenX(193), collector.toScreenY(statLogicalY - 1),
                    collector.toScreenSize(16), collector.toScreenSize(11),
                    Component.m_237113_("-"),
                    btn -> onMinusClicked(stat));
            // - is enabled only when the stat has planned points above its server value, so the
            // player cannot go below the server value.
            minus.f_93623_ = pendingStats.getOrDefault(stat, 0) > serverStats.getOrDefault(stat, 0)
                    && !dropdownOpen;
            collector.add(minus);
        }

        // Bouton valider — logique (75, 470)
        GrimoireButton validate = new GrimoireButton(
                collector.toScreenX(75), collector.toScreenY(470),
                collector.toScreenSize(70), collector.toScreenSize(14),
                Component.m_237115_("aylelrpgleveling.grimoire.btn.validate"),
                btn -> onValidateClicked());
        // Validate appears and is clickable only with planned points, and is disabled while the
        // dropdown is open.
        validate.f_93623_  = pendingPointsSpent > 0 && !dropdownOpen;
        validate.f_93624_ = pendingPointsSpent > 0;
        collector.add(validate);
    }

    // ── Handlers boutons ──────────────────────────────────────────────────────

    private void onPlusClicked(MajorStatType stat) {
        // Guard against stale buttons: with no points left the click does nothing.
        if (getPendingPoints() <= 0) return;
        // Each click moves one point, keeping the pending deltas equal to pendingPointsSpent.
        pendingStats.put(stat, pendingStats.getOrDefault(stat, 0) + 1);
        pendingPointsSpent++;
        requestRebuild();
    }

    /**
     * Refuses to go below the server value, so pendingPointsSpent never drops below zero.
     */
    private void onMinusClicked(MajorStatType stat) {
        int pending = pendingStats.getOrDefault(stat, 0);
        int server  = serverStats.getOrDefault(stat, 0);
        if (pending <= server) return;
        pendingStats.put(stat, pending - 1);
        pendingPointsSpent--;
        requestRebuild();
    }

    /**
     * Envoie les paquets de dépense au serveur et met à jour serverStats.
     *
     * <p>Après envoi, serverStats est mis à jour aux valeurs pending — la prochaine
     * diff pending⊖server reflète uniquement les points non encore envoyés.
     */
    private void onValidateClicked() {
        // One spend packet is sent per planned point: server 5 and pending 7 send 2 packets for
        // that stat.
        for (MajorStatType stat : MajorStatType.values()) {
            int toSpend = pendingStats.getOrDefault(stat, 0) - serverStats.getOrDefault(stat, 0);
            for (int i = 0; i < toSpend; i++) {
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                        new PacketClientToServerRequestStatSpend(stat));
            }
            // Met à jour serverStats aux valeurs pending après envoi
            serverStats.put(stat,  pendingStats.getOrDefault(stat, serverStats.getOrDefault(stat, 0)));
        }
        // Local estimate: 4 available minus 2 spent leaves 2, kept until the synced stats match.
        serverAvailablePoints -= pendingPointsSpent;
        pendingPointsSpent    = 0;
        // Pending is reset to the new serverStats, so no point is sent twice.
        for (MajorStatType stat : MajorStatType.values())
            pendingStats.put(stat, serverStats.getOrDefault(stat, 0));
        requestRebuild();
    }

    // ── Clic dropdown ─────────────────────────────────────────────────────────

    /**
     * Gère les clics souris quand le dropdown cartes est ouvert.
     *
     * <p>Les coords écran sont reconverties en logique via screenDrawX/Y/Scale pour
     * comparer avec dropdownX/dropdownY. Un clic sur une entrée la sélectionne, un clic
     * hors du dropdown le ferme.
     *
     * <p>Entrée 0 = "Sans classe" → packet avec inventorySlot=-1.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button, int sheet) {
        // Clicks pass through unless the stats sheet is showing and the dropdown is open.
        if (sheet != 0 || !dropdownOpen) return false;

        // Reconvertir les coords écran → logiques absolues
        double lmx = (mx - screenDrawX) / screenScale;
        double lmy = (my - screenDrawY) / screenScale;

        // A row hovered in the last frame wins before any bounds test, and the click is consumed.
        if (hoveredEntry >= 0 && hoveredEntry < cardEntries.size()) {
            onCardEntryClicked(cardEntries.get(hoveredEntry));
            return true; // consomme le clic
        }

        // A click outside the box closes it; a click inside on the padding falls through and
        // returns false.
        if (lmx < dropdownX || lmx > dropdownX + dropdownW
                || lmy < dropdownY || lmy > dropdownY + dropdownH) {
            // Clic extérieur → ferme
            dropdownOpen = false;
            requestRebuild();
            return true;
        }

        return false;
    }

    private void onCardEntryClicked(CardEntry entry) {
        // Inventory slot -1 asks the server for no class; any other value names the slot the card
        // was found in.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestClassChange(entry.inventorySlot()));
        dropdownOpen = false;
        // Local state is updated at once instead of waiting for the sync. Keeping
        // lastEquippedCardId equal avoids an extra card-change refresh once the cache catches up.
        if (entry.inventorySlot() == -1) {
            activeClassId      = null;
            lastEquippedCardId = null;
        } else {
            IClassCard card = ClassCardItem.getClassCard(entry.stack());
            if (card != null) {
                activeClassId      = card.getCardId();
                lastEquippedCardId = activeClassId;
            }
        }
        requestRebuild();
    }

    // ── Helpers rendu ─────────────────────────────────────────────────────────

    /** Couleurs — toutes en ARGB opaque (0xFF...) pour être visibles en UI. */
    private static final int C_BORDER        = 0xFF8B6914;
    private static final int C_ORNAMENT      = 0xFFA07830;
    private static final int C_TITLE         = 0xFF4A2800;
    private static final int C_TEXT          = 0xFF3A2000;
    private static final int C_MUTED         = 0xFF8B7050;
    private static final int C_GREEN         = 0xFF1A6B00;
    private static final int C_XP_BG         = 0xFFD4B483;
    private static final int C_XP_FILL       = 0xFFC8860A;
    private static final int C_HP_BG         = 0xFFD4A0A0;
    private static final int C_HP_FILL       = 0xFF8B1A1A;
    private static final int C_MP_BG         = 0xFFA0A0D4;
    private static final int C_MP_FILL       = 0xFF1A3F8B;
    private static final int C_EP_BG         = 0xFFA0C4A0;
    private static final int C_EP_FILL       = 0xFF4A7A1A;
    private static final int C_PORT_BG       = 0xFFC8A878;
    private static final int C_SEPARATOR     = 0xFFC4A35A;
    private static final int C_CARD_SLOT     = 0xFFD4B483;
    private static final int C_DROPDOWN_BG   = 0xFFE8D9B0;
    private static final int C_DROPDOWN_HOVER = 0xFFD4B870;
    private static final int C_DROPDOWN_ACTIVE = 0xFFB8860B;

    // ── Dimensions portrait (texture 512x512) ────────────────────────────────
    private static final int PORT_W = 160;
    private static final int PORT_H = 160;
    private static final int PORT_TEX_SIZE = 512;

    private static final int LEFT_W = 220, WIN_H = 490;

    /**
     * Fallback portrait for a null or empty class id.
     */
    private static final ResourceLocation PORTRAIT_DEFAULT = new ResourceLocation("aylelrpgleveling", "textures/gui/class_portrait.png");

    /** Ligne ressource : étiquette, valeur courante / max, puis barre. Retourne le y suivant. */
    private int drawResourceRow(GuiGraphics g, Font font, int x, int y, int bw, String label, int labelColor,
                                float cur, float max, int bgColor, int fillColor) {
        // Row is a label, a right-aligned "cur / max" with one decimal, then a 7-pixel bar, 23
        // pixels in all.
        g.m_280056_(font, label, x, y, labelColor, false);
        String valStr = String.format("%.1f / %.1f", cur, max);
        g.m_280056_(font, valStr, x + bw - font.m_92895_(valStr), y, C_TEXT, false);
        y += 10;
        // Values are cut to whole numbers for the bar and the maximum is held at least 1: 7.5 / 20
        // fills 7/20, which is 35%.
        drawBar(g, x, y, bw, 7, (long) cur, (long) Math.max(max, 1.0f), bgColor, fillColor);
        return y + 13;
    }

    private ResourceLocation getPortraitForClass(String classId) {
        // Any other id maps to a per-class portrait path.
        if (classId == null || classId.isEmpty()) return PORTRAIT_DEFAULT;
        return new ResourceLocation("aylelrpgleveling", "textures/gui/class_portrait_" + classId + ".png");
    }

    private void drawBar(GuiGraphics g, int x, int y, int w, int h,
                         long current, long max, int bgColor, int fillColor) {
        g.m_280509_(x, y, x + w, y + h, bgColor);
        if (max > 0) {
            // Fill width is clamped to the bar: w 200 with 30 of 120 fills 50 pixels, and an
            // overfull value fills all 200.
            int fill = (int)(w * Math.min((float) current / max, 1.0f));
            if (fill > 0) g.m_280509_(x, y, x + fill, y + h, fillColor);
        }
        // Translucent black one-pixel outline drawn over both background and fill.
        g.m_280509_(x,         y,         x + w,     y + 1,     0x66000000);
        g.m_280509_(x,         y + h - 1, x + w,     y + h,     0x66000000);
        g.m_280509_(x,         y,         x + 1,     y + h,     0x66000000);
        g.m_280509_(x + w - 1, y,         x + w,     y + h,     0x66000000);
    }

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        // One-pixel frame drawn as four rectangles: top, bottom, left, right.
        g.m_280509_(x,         y,         x + w,     y + 1,     C_BORDER);
        g.m_280509_(x,         y + h - 1, x + w,     y + h,     C_BORDER);
        g.m_280509_(x,         y,         x + 1,     y + h,     C_BORDER);
        g.m_280509_(x + w - 1, y,         x + w,     y + h,     C_BORDER);
    }

    private void drawCorners(GuiGraphics g, int x, int y, int w, int h) {
        // Eight small rectangles form 6-pixel L-shaped ornaments inset 3 pixels at each corner.
        int s = 6, c = C_ORNAMENT;
        g.m_280509_(x + 3,         y + 3,         x + 3 + s,     y + 4,         c);
        g.m_280509_(x + 3,         y + 3,         x + 4,         y + 3 + s,     c);
        g.m_280509_(x + w - 3 - s, y + 3,         x + w - 3,     y + 4,         c);
        g.m_280509_(x + w - 4,     y + 3,         x + w - 3,     y + 3 + s,     c);
        g.m_280509_(x + 3,         y + h - 4,     x + 3 + s,     y + h - 3,     c);
        g.m_280509_(x + 3,         y + h - s - 3, x + 4,         y + h - 3,     c);
        g.m_280509_(x + w - 3 - s, y + h - 4,     x + w - 3,     y + h - 3,     c);
        g.m_280509_(x + w - 4,     y + h - s - 3, x + w - 3,     y + h - 3,     c);
    }

    private String formatStatName(MajorStatType stat) {
        // Translated display name of the stat, used as the row label.
        return Component.m_237115_(stat.getTranslationKey()).getString();
    }

    /**
     * Multiplicateur d'attack_speed appliqué par les effets de potion (modificateurs
     * MULTIPLY_TOTAL sur l'attribut attack_speed).
     */
    private static double effectAttackSpeedMultiplier(Player player) {
        // Returns 1.0 at once when the player's effect collection is empty.
        if (player.m_21221_().isEmpty()) return 1.0;
        double multiplier = 1.0;
        for (MobEffectInstance instance : player.m_21220_()) {
            MobEffect effect = instance.m_19544_();
            AttributeModifier modifier = effect.m_19485_().get(Attributes.f_22283_);
            // Only MULTIPLY_TOTAL modifiers on attack speed count. Each one multiplies by (1 + its
            // amount), so +10% and -20% give 1.1 * 0.8 = 0.88.
            if (modifier != null && modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                multiplier *= 1.0 + effect.m_7048_(instance.m_19564_(), modifier);
            }
        }
        // Clamped to zero so a strong slowing effect cannot make the attack rate negative.
        return Math.max(0.0, multiplier);
    }

    // ── Records internes ──────────────────────────────────────────────────────

    private record CardEntry(ItemStack stack, int inventorySlot, String displayName, int color) {}
}
