/*
 * Draws the grimoire's party tab and builds its widgets over two sheets: sheet 0 shows the party
 * roster on the left and the invite, loot-mode and chat blocks on the right, and sheet 1 shows a
 * damage meter. renderLeft and renderRight draw static text. collectWidgets creates the clickable
 * buttons and keeps the collector, so later code can ask it for a rebuild. Party data comes from
 * PartyClientCache, and renderLeft compares its version number to decide when a rebuild is needed.
 * Meter data is requested from the server at most once a second while the meter sheet is drawn.
 * Actions go out as packets on CalnotiaRPGNetworkChannel, and risky ones pass through a single
 * shared two-click confirmation state.
 */
package com.calnotia.aylelrpgleveling.client.gui;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.GrimoireButton;
import com.calnotia.aylelrpgleveling.api.IGrimoirePage;
import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.combat.DamageMeterClientCache;
import com.calnotia.aylelrpgleveling.combat.PlayerDamageMeterTracker;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerPartyAction;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestDamageMeter;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncParty.MemberEntry;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Onglet "Groupe" du Grimoire.
 *
 * <ul>
 *   <li><b>Gauche</b> : roster du groupe (membres, niveau, classe, présence) +
 *       en-tête (capacité), lu via {@link
 *       com.calnotia.aylelrpgleveling.party.PartyClientCache}. Sous la liste :
 *       dissoudre (chef) / quitter le groupe.</li>
 *   <li><b>Droite</b> : inviter un joueur (champ) et lister les joueurs
 *       proches (portée {@link #NEARBY_RANGE}) ; choix du mode de butin
 *       (chef uniquement) ; rappel du chat de groupe.</li>
 * </ul>
 *
 * Le second feuillet affiche le mètre de dégâts. Les actions à risque
 * (expulser, dissoudre, quitter) demandent une confirmation en double clic :
 * le libellé du bouton change tant que la confirmation est en attente.
 */
@OnlyIn(Dist.CLIENT)
public final class PartyGrimoirePage implements IGrimoirePage {

    /**
     * Single shared instance; the constructor is private, so every caller sees the same widget,
     * confirmation and meter state.
     */
    public static final PartyGrimoirePage INSTANCE = new PartyGrimoirePage();

    /** Icône d'onglet (32×32). */
    private static final ResourceLocation TAB_ICON = new ResourceLocation(
            "aylelrpgleveling", "textures/gui/party_tab.png");

    /**
     * Prefix for every translation key this page builds, e.g. KEY + "tab" or KEY +
     * "meter.period.combat".
     */
    private static final String KEY = "aylelrpgleveling.grimoire.party.";

    // Géométrie des colonnes.
    private static final int LEFT_X = 10;
    /**
     * Widget x position for the right column, given in page space before the collector converts it
     * to screen coordinates.
     */
    private static final int RIGHT_X = 242;
    /**
     * Width of the left-column rows and separators; with LEFT_X of 10 the rows end at x 206, just
     * past the kick button's right edge (165 + 38 = 203).
     */
    private static final int PAGE_BW = 196;
    /**
     * Width of right-column blocks; the invite field takes RIGHT_BW - 58 = 132 of it, leaving room
     * for a 54-wide button after a 4 px gap.
     */
    private static final int RIGHT_BW = 190;

    /**
     * LIST_TOP and LIST_BOTTOM bound the member list: 424 - 42 = 382 px are shared among rows, and
     * the disband and leave buttons sit below, at 430 and 448.
     */
    private static final int LIST_TOP = 42;
    private static final int LIST_BOTTOM = 424;
    /**
     * Cap on a roster row's height; below ROW_H_TWO_LINES (24) the class/level line is not drawn.
     */
    private static final int ROW_H_MAX = 34;
    private static final int ROW_H_TWO_LINES = 24;

    // Colonne droite : blocs titrés ([titre] + règle + corps) empilés
    // à cadence fixe.
    private static final int INVITE_Y = 26;          // champ + bouton d'invitation.
    /**
     * The nearby list starts at 63 and holds at most 4 rows of 17 px, so it ends at 63 + 68 = 131,
     * before the loot separator at 150 - 8 = 142.
     */
    private static final int NEARBY_TITLE_Y = 50;
    private static final int NEARBY_TOP = 63;
    private static final int NEARBY_ROW_H = 17;
    private static final int NEARBY_MAX = 4;        // joueurs proches proposés.
    /**
     * Range in blocks; refreshNearbyPlayers compares it squared (16 × 16 = 256) against the value
     * returned by the distance call.
     */
    private static final double NEARBY_RANGE = 16.0; // blocs.

    /**
     * Loot block layout: one button per PartyLootMode at 166 + i × 18, with the rule description
     * placed after the last button.
     */
    private static final int LOOT_TITLE_Y = 150;
    private static final int LOOT_BTN_Y = 166;      // un bouton par mode × 18 px.
    private static final int LOOT_BTN_STEP = 18;

    /**
     * Top of the chat reminder block; its separator is drawn 8 px above.
     */
    private static final int CHAT_Y = 300;

    /** Fenêtre de confirmation (ms) après un premier clic sur un bouton à risque. */
    private static final long CONFIRM_MS = 3000L;

    /** Index du feuillet du mètre de dégâts. */
    private static final int SHEET_METER = 1;

    // ─────────────────────────────────────────────────────────────────────────
    //  État widgets.
    // ─────────────────────────────────────────────────────────────────────────

    private IGrimoirePage.GrimoireWidgetCollector collector;
    /**
     * Party cache version seen at the last widget build; refreshIfNeeded requests a rebuild when
     * the cache reports a different value.
     */
    private int seenVersion = -1;
    /**
     * Invite text kept outside the EditBox so that it survives widget rebuilds; the box's
     * responder writes every edit back here.
     */
    private String inviteText = "";
    /** Joueurs proches invitables, recalculés à l'ouverture de l'onglet et
     *  quand le groupe change. */
    private List<NearbyPlayer> nearbyPlayers = List.of();

    /** Joueur proche du panneau d'invitation. Sans nom, il est affiché comme
     *  inconnu et invité par son id. */
    private record NearbyPlayer(
            UUID id, String name /* vide = joueur sans nom */) {
        /**
         * True when the record was built from a null name, which refreshNearbyPlayers stores as an
         * empty string; such players are invited by id.
         */
        boolean faceless() {
            return name.isEmpty();
        }
    }
    /** Clé de l'action en attente de confirmation (null si aucune). */
    private String pendingConfirm = null;
    /**
     * Epoch-millisecond deadline for pendingConfirm; a second click counts only while the current
     * time is at or before it.
     */
    private long confirmUntil = 0L;

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private PartyGrimoirePage() {
    }

    @Override
    public String getTabId() {
        return "party";
    }

    @Override
    public int getSortOrder() {
        return 50;
    }

    @Override
    public ResourceLocation getTabIcon() {
        return TAB_ICON;
    }

    @Override
    public int getTabIconSize() {
        return 32;
    }

    @Override
    public int getSheetCount() {
        // Sheet index 1 matches SHEET_METER, which every render and widget method checks before
        // drawing the party content.
        return 2; // 0 = groupe, 1 = mètre de dégâts.
    }

    @Override
    public Component getTabTitle() {
        return Component.m_237115_(KEY + "tab");
    }

    @Override
    public void onTabOpened() {
        // Une confirmation n'a de sens que dans la foulée du clic.
        pendingConfirm = null;
        // Refreshes the nearby list when the tab opens, in addition to refreshes triggered by
        // party version changes.
        refreshNearbyPlayers();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Rendu statique (pages gauche et droite, hors passe widgets).
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void renderLeft(GuiGraphics g, int sheet, int lx, int winY, int leftW, int winH) {
        // Only this left-page render checks for confirmation expiry and party version changes, so
        // those checks run on every frame of either sheet.
        refreshIfNeeded();
        if (sheet == SHEET_METER) {
            renderMeterLeft(g, lx, winY, leftW);
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        // Removes the LEFT_X margin from lx so the centre is taken over the full page width leftW,
        // e.g. lx 110 and leftW 240 give cx 220.
        int cx = lx - LEFT_X + leftW / 2;
        int y = winY + 10;
        drawCentered(g, font, Component.m_237115_(KEY + "title").getString(), cx, y, C_TITLE);
        y += 11;

        // Read before the party check; when the player is not in a party, only the hint is drawn
        // and the list goes unused.
        List<MemberEntry> members = PartyClientCache.getMembers();
        if (!PartyClientCache.isInParty()) {
            drawCentered(g, font, Component.m_237115_(KEY + "no_party").getString(), cx, y, C_MUTED);
            y += 13;
            // One-pixel separator line under the header, spanning the row width.
            g.m_280509_(lx, y, lx + PAGE_BW, y + 1, C_SEPARATOR);
            drawWrapped(g, font, Component.m_237115_(KEY + "no_party_hint"),
                    lx, y + 8, PAGE_BW, C_TEXT);
            return;
        }

        // En-tête de capacité.
        drawCentered(g, font,
                Component.m_237110_(KEY + "members_count", members.size(), PartyClientCache.getMaxMembers())
                        .getString(),
                cx, y, C_MUTED);
        y += 13;
        g.m_280509_(lx, y, lx + PAGE_BW, y + 1, C_SEPARATOR);

        // Liste des membres.
        UUID self = localPlayerId();
        UUID leader = PartyClientCache.getLeaderId();
        // Row height is shared with collectWidgets, so the buttons line up with the drawn rows for
        // the same member count.
        int rowH = rowHeight(members.size());
        boolean showButtons = isLocalLeader();
        for (int i = 0; i < members.size(); i++) {
            MemberEntry member = members.get(i);
            // Each row is drawn rowH - 2 tall, which leaves a 2 px gap between rows.
            int ry = winY + LIST_TOP + i * rowH;
            boolean isSelf = member.id().equals(self);
            g.m_280509_(lx, ry, lx + PAGE_BW, ry + rowH - 2, isSelf ? C_ROW_SELF : C_ROW_BG);
            drawBorder(g, lx, ry, PAGE_BW, rowH - 2);
            // Place réservée aux boutons promouvoir/expulser ; la ligne du
            // chef n'en a pas et garde toute la largeur utile.
            int textW = PAGE_BW - 8 - (showButtons && !isSelf ? 78 : 0);
            // The leader gets a crown prefix, and the viewer's own row gets a localized suffix;
            // the result is then cut to textW.
            String name = (member.id().equals(leader) ? "♛ " : "") + member.name();
            if (isSelf) {
                name = name + " " + Component.m_237115_(KEY + "you").getString();
            }
            // Offline takes priority over leader colouring, so an offline leader is drawn in
            // C_OFFLINE.
            int nameColor = !member.online() ? C_OFFLINE
                    : member.id().equals(leader) ? C_LEADER : C_TEXT;
            g.m_280056_(font, font.m_92834_(name, textW), lx + 4, ry + 4, nameColor, false);
            String detail = memberDetail(member);
            // For example, 20 members give 382 / 20 = 19 px rows, which is under 24, so only names
            // are shown.
            if (rowH >= ROW_H_TWO_LINES) {
                g.m_280056_(font, font.m_92834_(detail, textW), lx + 4, ry + 14, C_MUTED, false);
            }
        }
    }

    @Override
    public void renderRight(GuiGraphics g, int sheet, int rx, int winY, int rightW, int winH) {
        if (sheet == SHEET_METER) {
            renderMeterRight(g, rx, winY);
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;

        // ── Bloc 1 : inviter (réservé au chef une fois en groupe). ──
        g.m_280056_(font, Component.m_237115_(KEY + "invite.title").getString(), rx, winY + 10, C_TITLE, false);
        // Null means inviting is allowed, either because the player is outside a party or because
        // they lead a party that is not full; otherwise the reason is drawn in place of the nearby
        // list.
        Component blocked = inviteBlockedReason();
        if (blocked != null) {
            drawWrapped(g, font, blocked, rx, winY + INVITE_Y + 2, RIGHT_BW, C_MUTED);
        } else {
            String nearbyTitle = Component.m_237115_(KEY + "invite.nearby").getString();
            g.m_280056_(font, nearbyTitle, rx, winY + NEARBY_TITLE_Y, C_MUTED, false);
            // The "none nearby" notice and the loop below are not exclusive, but the loop draws
            // nothing when the list is empty.
            if (nearbyPlayers.isEmpty()) {
                g.m_280056_(font, Component.m_237115_(KEY + "invite.none_nearby").getString(),
                        rx, winY + NEARBY_TOP + 2, C_OFFLINE, false);
            }
            // Chaque ligne : nom du joueur, ou libellé inconnu s'il n'a pas
            // de nom.
            for (int i = 0; i < nearbyPlayers.size(); i++) {
                NearbyPlayer nearby = nearbyPlayers.get(i);
                String label = nearby.faceless()
                        ? Component.m_237115_(KEY + "invite.unknown_nearby").getString()
                        : nearby.name();
                // Labels are cut to RIGHT_BW - 60 so they do not run under the per-row invite
                // button placed at field width + 4.
                g.m_280056_(font, font.m_92834_(label, RIGHT_BW - 60),
                        rx, winY + NEARBY_TOP + i * NEARBY_ROW_H + 3,
                        nearby.faceless() ? C_MUTED : C_TEXT, false);
            }
        }

        // ── Bloc 2 : butin — boutons de mode (widgets) puis description de
        // la règle en vigueur. ──
        g.m_280509_(rx, winY + LOOT_TITLE_Y - 8, rx + RIGHT_BW, winY + LOOT_TITLE_Y - 7, C_SEPARATOR);
        g.m_280056_(font, Component.m_237115_(KEY + "loot.title").getString(),
                rx, winY + LOOT_TITLE_Y, C_TITLE, false);
        // Default text position sits below every mode button, e.g. 166 + 3 × 18 + 4 = 224 for
        // three modes; it is used only when in a party.
        int textY = winY + LOOT_BTN_Y + PartyLootMode.values().length * LOOT_BTN_STEP + 4;
        if (!PartyClientCache.isInParty()) {
            drawWrapped(g, font, Component.m_237115_(KEY + "loot.no_party"),
                    rx, winY + LOOT_BTN_Y, RIGHT_BW, C_MUTED);
        } else {
            PartyLootMode mode = PartyClientCache.getLootMode();
            // Description de la règle en vigueur.
            textY = drawWrapped(g, font, Component.m_237115_(KEY + "loot.desc." + mode.getId()),
                    rx, textY, RIGHT_BW, C_TEXT);
            if (!isLocalLeader()) {
                drawWrapped(g, font, Component.m_237115_(KEY + "loot.leader_only"),
                        rx, textY + 4, RIGHT_BW, C_MUTED);
            }
        }

        // ── Bloc 3 : chat de groupe. ──
        g.m_280509_(rx, winY + CHAT_Y - 8, rx + RIGHT_BW, winY + CHAT_Y - 7, C_SEPARATOR);
        g.m_280056_(font, Component.m_237115_(KEY + "chat.title").getString(),
                rx, winY + CHAT_Y, C_TITLE, false);
        drawWrapped(g, font, Component.m_237115_(KEY + "chat.hint"),
                rx, winY + CHAT_Y + 13, RIGHT_BW, C_MUTED);
    }

    @Override
    public void collectWidgets(int sheet, IGrimoirePage.GrimoireWidgetCollector collector) {
        // Kept so that button(), confirmThen and the invite and period callbacks can convert
        // coordinates and request rebuilds; refreshIfNeeded does nothing until this is set.
        this.collector = collector;
        // Recording the version here means that a rebuild clears the mismatch refreshIfNeeded
        // reacts to.
        this.seenVersion = PartyClientCache.getVersion();
        if (sheet == SHEET_METER) {
            collectMeterWidgets();
            return;
        }

        boolean inParty = PartyClientCache.isInParty();
        boolean leader = isLocalLeader();
        UUID self = localPlayerId();

        // Actions par ligne des membres : le chef promeut/expulse chaque
        // membre (expulsion en double clic). Le chef n’a pas de bouton sur sa
        // propre ligne.
        if (inParty && leader) {
            List<MemberEntry> members = PartyClientCache.getMembers();
            int rowH = rowHeight(members.size());
            // Buttons shrink with the rows: rowH 34 gives 12 px, and the minimum rowH 14 gives 8
            // px.
            int btnH = Math.min(12, rowH - 6);
            for (int i = 0; i < members.size(); i++) {
                MemberEntry member = members.get(i);
                if (member.id().equals(self)) {
                    continue;
                }
                // Page-space y without winY; the collector converts it to screen coordinates,
                // while renderLeft adds winY itself for the same LIST_TOP + i × rowH.
                int by = LIST_TOP + i * rowH + 3;
                // Copied into a local so each lambda sends the id of its own row.
                UUID memberId = member.id();
                collector.add(button(128, by, 34, btnH,
                        Component.m_237115_(KEY + "btn.promote"),
                        b -> send(PacketClientToServerPartyAction.promote(memberId))));
                // Per-member key, so a pending kick on one member does not confirm a kick on
                // another.
                String kickKey = "kick:" + memberId;
                collector.add(button(165, by, 38, btnH,
                        confirmLabel(kickKey, KEY + "btn.kick"),
                        b -> confirmThen(kickKey, () -> send(PacketClientToServerPartyAction.kick(memberId)))));
            }
        }

        // Sous la liste : dissoudre (chef) et quitter, en double clic.
        if (inParty) {
            if (leader) {
                // Below the list area (LIST_BOTTOM 424): disband at y 430 for the leader, then
                // leave at 448 for every member.
                collector.add(button(40, 430, 140, 14,
                        confirmLabel("disband", KEY + "btn.disband"),
                        b -> confirmThen("disband", () -> send(PacketClientToServerPartyAction.disband()))));
            }
            collector.add(button(40, 448, 140, 14,
                    confirmLabel("leave", KEY + "btn.leave"),
                    b -> confirmThen("leave", () -> send(PacketClientToServerPartyAction.leave()))));
        }

        // Inviter : champ texte + bouton + un bouton direct par joueur proche.
        if (inviteBlockedReason() == null) {
            Font font = Minecraft.m_91087_().f_91062_;
            int fieldW = RIGHT_BW - 58;
            EditBox nameBox = new EditBox(font,
                    collector.toScreenX(RIGHT_X), collector.toScreenY(INVITE_Y),
                    collector.toScreenSize(fieldW), Math.max(12, collector.toScreenSize(15)),
                    Component.m_237115_(KEY + "invite.placeholder"));
            nameBox.m_94199_(16);
            nameBox.m_257771_(Component.m_237115_(KEY + "invite.placeholder"));
            // Refills the box from inviteText, so text typed before a rebuild is kept.
            nameBox.m_94144_(inviteText);
            nameBox.m_94151_(text -> inviteText = text);
            collector.add(nameBox);
            collector.add(button(RIGHT_X + fieldW + 4, INVITE_Y, 54, 15,
                    Component.m_237115_(KEY + "invite.button"), b -> {
                        // Blank input sends nothing and leaves the field as it is.
                        if (inviteText.isBlank()) {
                            return;
                        }
                        send(PacketClientToServerPartyAction.invite(inviteText));
                        // Clearing and then rebuilding empties the newly created field too, since
                        // it is refilled from inviteText.
                        inviteText = "";
                        collector.requestRebuild();
                    }));
            // One button per entry drawn by renderRight, at the same NEARBY_TOP + i × 17 offset.
            for (int i = 0; i < nearbyPlayers.size(); i++) {
                NearbyPlayer nearby = nearbyPlayers.get(i);
                // Nommé → invitation par nom ; sans nom → invitation par id.
                collector.add(button(RIGHT_X + fieldW + 4, NEARBY_TOP + i * NEARBY_ROW_H, 54, 13,
                        Component.m_237115_(KEY + "invite.button"),
                        b -> send(nearby.faceless()
                                ? PacketClientToServerPartyAction.inviteNearby(nearby.id())
                                : PacketClientToServerPartyAction.invite(nearby.name()))));
            }
        }

        // Sélecteur du mode de butin : ✔ sur le mode courant, actif pour le
        // chef sur les autres modes.
        if (inParty) {
            PartyLootMode current = PartyClientCache.getLootMode();
            PartyLootMode[] modes = PartyLootMode.values();
            for (int i = 0; i < modes.length; i++) {
                PartyLootMode mode = modes[i];
                // The ✔ prefix marks the mode last reported by the cache; the server's reply
                // updates the cache, which changes the version and so rebuilds the labels.
                Component label = Component.m_237113_(mode == current ? "✔ " : "")
                        .m_7220_(Component.m_237115_(mode.getTranslationKey()));
                GrimoireButton btn = button(RIGHT_X, LOOT_BTN_Y + i * LOOT_BTN_STEP, RIGHT_BW, 15, label,
                        b -> send(PacketClientToServerPartyAction.setLootMode(mode)));
                // Enabled only for the leader and only on modes other than the current one.
                btn.f_93623_ = leader && mode != current;
                collector.add(btn);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Verso « Dégâts » : mètre de dégâts.
    //  Tolérance : sans données client, un état d’attente est affiché.
    // ─────────────────────────────────────────────────────────────────────────

    /** Période courante : 0 = groupe, 1 = combat, 2 = heure. */
    private int meterPeriod = 0;
    /**
     * Time of the last meter request; 0 forces the next render to request at once.
     */
    private long meterRequestedAt = 0L;

    private static final String[] PERIOD_KEYS = {"group", "combat", "hour"};
    private static final String[] KIND_KEYS = {"attack", "spell", "companion", "alteration"};
    /**
     * Colours for KIND_KEYS in the same order; both are indexed by the same k over own.kinds().
     */
    private static final int[] KIND_COLORS = {0xFF9C5A2E, 0xFF5A63C0, 0xFF4E8A3A, 0xFFB03A2E};
    private static final long METER_REFRESH_MS = 1000L;
    private static final int METER_ROW_H_MAX = 34;
    private static final int METER_BAR_H = 10;
    private static final int METER_BTN_Y = 26;   // 3 boutons de période × 18 px.
    private static final int METER_BTN_STEP = 18;
    private static final int METER_SELF_Y = 96;  // décomposition personnelle.
    private static final int METER_HINT_Y = 300;

    private void renderMeterLeft(GuiGraphics g, int lx, int winY, int leftW) {
        // Called only while the meter sheet's left page is drawn, so requests stop when another
        // sheet or tab is shown.
        requestMeterIfDue();
        Font font = Minecraft.m_91087_().f_91062_;
        int cx = lx - LEFT_X + leftW / 2;
        int y = winY + 10;
        drawCentered(g, font, Component.m_237115_(KEY + "meter.title").getString(), cx, y, C_TITLE);
        y += 11;
        drawCentered(g, font,
                Component.m_237115_(KEY + "meter.period." + PERIOD_KEYS[meterPeriod]).getString(),
                cx, y, C_MUTED);
        y += 13;
        g.m_280509_(lx, y, lx + PAGE_BW, y + 1, C_SEPARATOR);

        // Empty both before any reply arrives and when no received row belongs to a party member
        // or to the local player, and both cases show the waiting text.
        List<MeterLine> lines = meterLines();
        int listTop = winY + LIST_TOP;
        if (lines.isEmpty()) {
            drawWrapped(g, font, Component.m_237115_(KEY + "meter.waiting"),
                    lx, listTop + 4, PAGE_BW, C_MUTED);
            return;
        }

        // Sum of the rows that are shown; each share is taken against this sum, not against the
        // server's full row set.
        double groupTotal = 0;
        for (MeterLine line : lines) {
            groupTotal += line.row().total();
        }
        UUID self = localPlayerId();
        // 16 px gardés sous la liste pour le total de groupe.
        int rowH = Math.max(22, Math.min(METER_ROW_H_MAX,
                (LIST_BOTTOM - LIST_TOP - 16) / Math.max(1, lines.size())));
        int barW = PAGE_BW - 8;
        for (int i = 0; i < lines.size(); i++) {
            MeterLine line = lines.get(i);
            int ry = listTop + i * rowH;
            boolean isSelf = line.id().equals(self);
            g.m_280509_(lx, ry, lx + PAGE_BW, ry + rowH - 2, isSelf ? C_ROW_SELF : C_ROW_BG);
            drawBorder(g, lx, ry, PAGE_BW, rowH - 2);
            // Ligne 1 : nom (à gauche), « part% » (à droite).
            double share = groupTotal <= 0 ? 0 : line.row().total() / groupTotal;
            // Example: 300 out of a group total of 1200 gives share 0.25 and the label "25 %".
            String pct = Math.round(share * 100) + " %";
            // The name is cut so it does not reach the right-aligned percentage plus a 6 px gap.
            g.m_280056_(font, font.m_92834_(line.name(), barW - font.m_92895_(pct) - 6),
                    lx + 4, ry + 3, line.online() ? C_TEXT : C_OFFLINE, false);
            g.m_280056_(font, pct, lx + PAGE_BW - 4 - font.m_92895_(pct), ry + 3, C_TITLE, false);
            // Ligne 2 : barre couleur classe + texte « total · dps ».
            int by = ry + 13;
            g.m_280509_(lx + 4, by, lx + 4 + barW, by + METER_BAR_H, C_BAR_TRACK);
            // With barW = 188 and share 0.25, the fill is round(47.0) = 47 px of class colour over
            // the track.
            int fill = (int) Math.round(barW * share);
            if (fill > 0) {
                g.m_280509_(lx + 4, by, lx + 4 + fill, by + METER_BAR_H, classColor(line.classId()));
            }
            String figures = Component.m_237110_(KEY + "meter.figures",
                    format(line.row().total()), format(line.row().dps())).getString();
            g.m_280056_(font, font.m_92834_(figures, barW - 4),
                    lx + 7, by + 1, 0xFFFFFFFF, true);
        }
        // Total de groupe sous la liste.
        String total = Component.m_237110_(KEY + "meter.group_total", format(groupTotal)).getString();
        // Placed just under the last row, at listTop + lines × rowH + 4.
        drawCentered(g, font, total, cx, listTop + lines.size() * rowH + 4, C_MUTED);
    }

    private void renderMeterRight(GuiGraphics g, int rx, int winY) {
        Font font = Minecraft.m_91087_().f_91062_;
        // ── Bloc 1 : période (boutons réservés au rendu widgets). ──
        g.m_280056_(font, Component.m_237115_(KEY + "meter.period.title").getString(),
                rx, winY + 10, C_TITLE, false);

        // ── Bloc 2 : décomposition personnelle par genre de source. ──
        g.m_280509_(rx, winY + METER_SELF_Y - 8, rx + RIGHT_BW, winY + METER_SELF_Y - 7, C_SEPARATOR);
        g.m_280056_(font, Component.m_237115_(KEY + "meter.self.title").getString(),
                rx, winY + METER_SELF_Y, C_TITLE, false);
        int y = winY + METER_SELF_Y + 14;
        PlayerDamageMeterTracker.Row own = null;
        UUID self = localPlayerId();
        // Linear search for the local player's row in all received rows, whether or not the player
        // is in a party.
        for (PlayerDamageMeterTracker.Row row : DamageMeterClientCache.getRows()) {
            if (row.playerId().equals(self)) {
                own = row;
                break;
            }
        }
        // The total > 0 check also guards the per-kind share division below.
        if (own == null || own.total() <= 0) {
            drawWrapped(g, font, Component.m_237115_(KEY + "meter.self.none"),
                    rx, y, RIGHT_BW, C_MUTED);
        } else {
            g.m_280056_(font, Component.m_237110_(KEY + "meter.self.total",
                    format(own.total())).getString(), rx, y, C_TEXT, false);
            y += 11;
            g.m_280056_(font, Component.m_237110_(KEY + "meter.self.dps",
                    format(own.dps())).getString(), rx, y, C_TEXT, false);
            y += 15;
            for (int k = 0; k < KIND_KEYS.length; k++) {
                // Assumes kinds() holds at least as many entries as KIND_KEYS, read in the same
                // order.
                float amount = own.kinds()[k];
                // Example: 250 spell damage out of 1000 gives share 0.25, shown as "250  (25 %)"
                // with a 48 px bar out of 190.
                double share = amount / own.total();
                String label = Component.m_237115_(KEY + "meter.kind." + KIND_KEYS[k]).getString();
                String value = format(amount) + "  (" + Math.round(share * 100) + " %)";
                g.m_280056_(font, label, rx, y, amount > 0 ? C_TEXT : C_OFFLINE, false);
                g.m_280056_(font, value, rx + RIGHT_BW - font.m_92895_(value), y,
                        amount > 0 ? C_TEXT : C_OFFLINE, false);
                y += 10;
                g.m_280509_(rx, y, rx + RIGHT_BW, y + 4, C_BAR_TRACK);
                int fill = (int) Math.round(RIGHT_BW * share);
                if (fill > 0) {
                    g.m_280509_(rx, y, rx + fill, y + 4, KIND_COLORS[k]);
                }
                y += 10;
            }
        }

        // ── Bloc 3 : rappel d'usage. ──
        g.m_280509_(rx, winY + METER_HINT_Y - 8, rx + RIGHT_BW, winY + METER_HINT_Y - 7, C_SEPARATOR);
        // The second hint starts 6 px below wherever the first wrapped text ended.
        int hy = drawWrapped(g, font, Component.m_237115_(KEY + "meter.hint"),
                rx, winY + METER_HINT_Y, RIGHT_BW, C_MUTED);
        drawWrapped(g, font, Component.m_237115_(KEY + "meter.hint_dummy"),
                rx, hy + 6, RIGHT_BW, C_MUTED);
    }

    private void collectMeterWidgets() {
        for (int i = 0; i < PERIOD_KEYS.length; i++) {
            // Final copy of the loop index, for use in the lambda.
            final int period = i;
            Component label = Component.m_237113_(period == meterPeriod ? "✔ " : "")
                    .m_7220_(Component.m_237115_(KEY + "meter.period." + PERIOD_KEYS[i]));
            GrimoireButton btn = button(RIGHT_X, METER_BTN_Y + i * METER_BTN_STEP, 190, 15,
                    label, b -> {
                        meterPeriod = period;
                        // Resetting the timestamp makes the next renderMeterLeft send a request
                        // for the new period at once.
                        meterRequestedAt = 0L; // recharger immédiatement.
                        if (collector != null) {
                            collector.requestRebuild(); // ✔ sur la période choisie.
                        }
                    });
            // The selected period's button is disabled; the others stay clickable.
            btn.f_93623_ = period != meterPeriod;
            collector.add(btn);
        }
    }

    /** Sondage périodique (≤ 1/s, aucun paquet sans verso affiché). */
    private void requestMeterIfDue() {
        long now = System.currentTimeMillis();
        // Example: a request at t=5000 blocks further requests until t=6000, so at most one is
        // sent per second however fast frames are drawn.
        if (now - meterRequestedAt < METER_REFRESH_MS) {
            return;
        }
        meterRequestedAt = now;
        // The period index is sent as a byte; it stays in 0..2.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestDamageMeter((byte) meterPeriod));
    }

    /** Ligne du mètre : membre du groupe (ou joueur local hors groupe) et sa
     *  rangée de dégâts. */
    private record MeterLine(
            UUID id, String name, String classId, boolean online, PlayerDamageMeterTracker.Row row) {
    }

    private List<MeterLine> meterLines() {
        // Before the first meter reply, returns an empty list so the caller shows the waiting
        // text.
        if (!DamageMeterClientCache.hasReceived()) {
            return List.of();
        }
        // Index of party members by id, so each meter row finds its member in constant time.
        Map<UUID, MemberEntry> members = new HashMap<>();
        for (MemberEntry member : PartyClientCache.getMembers()) {
            members.put(member.id(), member);
        }
        Minecraft mc = Minecraft.m_91087_();
        List<MeterLine> lines = new ArrayList<>();
        for (PlayerDamageMeterTracker.Row row : DamageMeterClientCache.getRows()) {
            MemberEntry member = members.get(row.playerId());
            if (member != null) {
                lines.add(new MeterLine(row.playerId(), member.name(), member.classId(),
                        member.online(), row));
            } else if (mc.f_91074_ != null && row.playerId().equals(mc.f_91074_.m_20148_())) {
                String classId = "";
                // Exceptions from the class lookup are swallowed, and the line falls back to an
                // empty class id, which classColor maps to the default bar colour.
                try {
                    classId = CalnotiaRPGAPI.getActiveClassId(mc.f_91074_);
                } catch (RuntimeException ignored) {
                    // Classe indisponible : barre neutre.
                }
                lines.add(new MeterLine(row.playerId(), mc.f_91074_.m_36316_().getName(),
                        classId == null ? "" : classId, true, row));
            }
        }
        // Highest total first; rows with equal totals keep their received order because List.sort
        // is stable.
        lines.sort(Comparator.comparingDouble((MeterLine l) -> l.row().total()).reversed());
        return lines;
    }

    private static final int C_BAR_TRACK = 0xFFD8C79E;
    private static final int C_BAR_DEFAULT = 0xFF8B6914;
    /**
     * Class id to bar colour; filled once in the static block and read only through classColor.
     */
    private static final Map<String, Integer> CLASS_COLORS = new HashMap<>();

    static {
        CLASS_COLORS.put("adventurer", 0xFF9C7B4B);
        CLASS_COLORS.put("guerrier", 0xFFB03A2E);
        CLASS_COLORS.put("archer", 0xFF4E8A3A);
        CLASS_COLORS.put("mage", 0xFFD06A1E);
        CLASS_COLORS.put("mage_eau", 0xFF2F7FC0);
        CLASS_COLORS.put("necromancer", 0xFF6A3F8A);
        CLASS_COLORS.put("bard", 0xFFC0508A);
        CLASS_COLORS.put("voleur", 0xFF5E5E5E);
        CLASS_COLORS.put("assassin", 0xFF3A3A50);
        CLASS_COLORS.put("chevalier", 0xFF7C8796);
        CLASS_COLORS.put("paladin", 0xFFD4A520);
    }

    private static int classColor(String classId) {
        // Null, empty or unknown ids all fall back to C_BAR_DEFAULT.
        return classId == null ? C_BAR_DEFAULT
                : CLASS_COLORS.getOrDefault(classId, C_BAR_DEFAULT);
    }

    /** Format milliers espacés. */
    private static String format(double value) {
        // Rounds to whole units with comma grouping under Locale.ROOT, then swaps commas for
        // spaces: 1234567.4 becomes "1,234,567" and then "1 234 567".
        return String.format(Locale.ROOT, "%,.0f", value).replace(',', ' ');
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Logique.
    // ─────────────────────────────────────────────────────────────────────────

    private void refreshIfNeeded() {
        // No widgets have been built yet, so there is nothing to rebuild.
        if (collector == null) {
            return;
        }
        // Clearing an expired confirmation and then rebuilding puts the normal label back on the
        // button, e.g. 3 s after the first click on leave.
        boolean confirmExpired = pendingConfirm != null && System.currentTimeMillis() > confirmUntil;
        if (confirmExpired) {
            pendingConfirm = null;
        }
        if (confirmExpired || this.seenVersion != PartyClientCache.getVersion()) {
            // Le groupe a changé : recalculer aussi les joueurs proches.
            if (this.seenVersion != PartyClientCache.getVersion()) {
                refreshNearbyPlayers();
            }
            collector.requestRebuild();
        }
    }

    private void refreshNearbyPlayers() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player or no loaded world, the list is emptied and no invite buttons are
        // built.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            this.nearbyPlayers = List.of();
            return;
        }
        Player self = mc.f_91074_;
        List<Player> found = new ArrayList<>();
        // Source client : les joueurs du monde chargé, hors membres du groupe.
        for (Player other : mc.f_91073_.m_6907_()) {
            // Skips the local player and anyone already in the party by id; the order of the
            // checks is not significant.
            if (other == self || PartyClientCache.isMember(other.m_20148_())) {
                continue;
            }
            // Compared against 16² = 256, so the call's value is treated as a squared distance; a
            // player at exactly 256 is kept.
            if (other.m_20280_(self) > NEARBY_RANGE * NEARBY_RANGE) {
                continue;
            }
            found.add(other);
        }
        // Nearest first, so the cut to NEARBY_MAX keeps the four closest players.
        found.sort(Comparator.comparingDouble(p -> p.m_20280_(self)));
        List<NearbyPlayer> nearby = new ArrayList<>();
        for (int i = 0; i < found.size() && i < NEARBY_MAX; i++) {
            Player other = found.get(i);
            String name = other.m_36316_().getName();
            // Sans nom : listé comme inconnu, invitable par id.
            nearby.add(new NearbyPlayer(other.m_20148_(), name == null ? "" : name));
        }
        // Stored as an unmodifiable copy, so the list the render and widget passes read cannot be
        // changed through this local list.
        this.nearbyPlayers = List.copyOf(nearby);
    }

    /** Raison pour laquelle on ne peut pas inviter, ou {@code null} si on peut. */
    private Component inviteBlockedReason() {
        // Outside a party, anyone may send an invite, and the server decides the outcome.
        if (!PartyClientCache.isInParty()) {
            return null; // hors groupe : invitation libre.
        }
        if (!isLocalLeader()) {
            return Component.m_237115_(KEY + "invite.leader_only");
        }
        // Full when the member count has reached the cached maximum, e.g. 5 of 5.
        if (PartyClientCache.getMembers().size() >= PartyClientCache.getMaxMembers()) {
            return Component.m_237115_(KEY + "invite.full");
        }
        return null;
    }

    private static String memberDetail(MemberEntry member) {
        // An empty class id shows the "no class" label; otherwise the id is put into a card
        // translation key.
        String className = member.classId().isEmpty()
                ? Component.m_237115_(KEY + "no_class").getString()
                : Component.m_237115_("aylelrpgleveling.card." + member.classId() + ".name").getString();
        // Levels of zero or less are shown as "?".
        String level = member.level() > 0 ? String.valueOf(member.level()) : "?";
        String detail = Component.m_237110_(KEY + "member_detail", className, level).getString();
        if (!member.online()) {
            detail = detail + "  " + Component.m_237115_(KEY + "offline").getString();
        }
        return detail;
    }

    private static int rowHeight(int memberCount) {
        // Guard against division by zero; an empty list never draws rows in any case.
        if (memberCount <= 0) {
            return ROW_H_MAX;
        }
        int available = LIST_BOTTOM - LIST_TOP;
        // 382 px split evenly, clamped to 14..34: 5 members give 76, capped to 34; 30 members give
        // 12, raised to 14, so such a list runs past LIST_BOTTOM.
        return Math.max(14, Math.min(ROW_H_MAX, available / memberCount));
    }

    private static UUID localPlayerId() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }

    private static boolean isLocalLeader() {
        UUID self = localPlayerId();
        // False when there is no local player or when the cache reports another leader.
        return self != null && self.equals(PartyClientCache.getLeaderId());
    }

    private Component confirmLabel(String actionKey, String labelKey) {
        // Only the one button whose key matches the pending action shows the confirm label; the
        // others keep their own labels.
        return Component.m_237115_(actionKey.equals(pendingConfirm)
                ? KEY + "btn.confirm" : labelKey);
    }

    private void confirmThen(String actionKey, Runnable action) {
        // A second click on the same key within CONFIRM_MS runs the action; a click on another
        // key, or a late click, arms that key instead and restarts the 3000 ms window.
        if (actionKey.equals(pendingConfirm) && System.currentTimeMillis() <= confirmUntil) {
            pendingConfirm = null;
            action.run();
        } else {
            pendingConfirm = actionKey;
            confirmUntil = System.currentTimeMillis() + CONFIRM_MS;
        }
        // Rebuild so the label swap from confirmLabel shows up at once, in both the armed and the
        // executed case.
        if (collector != null) {
            collector.requestRebuild();
        }
    }

    /**
     * Takes page-space geometry and converts it through the stored collector, so it may only be
     * called after collectWidgets has set that field.
     */
    private GrimoireButton button(int x, int y, int w, int h, Component label, GrimoireButton.OnPress onPress) {
        return new GrimoireButton(
                collector.toScreenX(x), collector.toScreenY(y),
                collector.toScreenSize(w), collector.toScreenSize(h),
                label, onPress);
    }

    private static void send(PacketClientToServerPartyAction packet) {
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(packet);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers de rendu.
    // ─────────────────────────────────────────────────────────────────────────

    private static void drawCentered(GuiGraphics g, Font font, String text, int cx, int y, int color) {
        // Centres by moving left half the text width; with integer division an odd width ends up
        // one pixel to the left.
        g.m_280056_(font, text, cx - font.m_92895_(text) / 2, y, color, false);
    }

    private static int drawWrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            g.m_280649_(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Four one-pixel edges drawn inside the w × h box, so the border does not widen the row.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + 1, C_BORDER);
        g.m_280509_(x, y + h - 1, x + w, y + h, C_BORDER);
        g.m_280509_(x, y, x + 1, y + h, C_BORDER);
        g.m_280509_(x + w - 1, y, x + w, y + h, C_BORDER);
    }

    // Palette.
    private static final int C_TITLE = 0xFF4A2800;
    private static final int C_TEXT = 0xFF3A2000;
    private static final int C_MUTED = 0xFF8B7050;
    private static final int C_OFFLINE = 0xFFA89880;
    private static final int C_LEADER = 0xFFB8860B;
    private static final int C_SEPARATOR = 0xFFC4A35A;
    private static final int C_ROW_BG = 0xFFEADBB8;
    private static final int C_ROW_SELF = 0xFFE4D2A6;
    private static final int C_BORDER = 0xFF8B6914;
}
