package com.calnotia.aylelrpgleveling.api.client;

import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestNpcNotorietyPage;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientNpcNotorietyPage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * NPC notoriety-page panel: three tabs (own notoriety, milestones, top
 * ranking).
 */
public final class NpcNotorietyPagePanel {

    // ----- colours ---------------------------------------------------------
    private static final int C_TITLE     = 0xFF4A2800;
    private static final int C_MAIN      = 0xFF3A2000;
    private static final int C_MUTED     = 0xFF8B7050;
    private static final int C_GOLD      = 0xFF6B4A00;
    private static final int C_LINK      = 0xFFA07830;
    private static final int C_LINK_HV   = 0xFFD08A20;
    private static final int C_GREEN     = 0xFF2A5A1A;
    private static final int C_SEP       = 0xFFC4A35A;
    private static final int C_FRAME     = 0xFF6B3A0A;
    private static final int C_EMPTY     = 0xFF3A2410;
    private static final int C_FILL_T    = 0xFFF7D774;
    private static final int C_FILL_B    = 0xFFC99634;
    private static final int C_TEXT_IN   = 0xFFFFF4D6;
    private static final int C_OWN_BG    = 0x33D4A848;
    private static final int C_NEXT_BG   = 0xFFF0E2BC;
    private static final int C_TAB       = 0xFFD4B87A;
    private static final int C_TAB_HV    = 0xFFE8CC8A;
    private static final int C_TAB_ON    = 0xFFC8A050;
    private static final int C_TAB_EDGE  = 0xFF8B6914;
    private static final int LINE = 10;
    private static final int TAB_H = 15;
    private static final int TABS_BLOCK = 25;

    // Wheel scrolling: one wheel step moves 2 lines.
    private static final int SCROLL_STEP = 20;
    private static final int C_SCROLL = 0xFFB08A4A;

    // Rarity name colours readable on the parchment, indexed like
    // MobRarity.values().
    private static final int[] RARITY_ON_PARCHMENT = {
            0xFF6E6E6E,
            0xFF2F8F2F,
            0xFF1B5E20,
            0xFF3F51B5,
            0xFF9C27B0,
            0xFFE08A00,
            0xFFD32F2F,
    };

    private static final String K = "gui.aylelrpgleveling.notoriety_page.";
    /** Lang key an author uses to write a milestone's NPC message/speech. */
    private static final String GREETING_KEY = K + "milestone_text";
    /** Default heading for a milestone row carrying no authored label. */
    private static final String MILESTONE_LABEL_KEY = K + "milestone";

    /**
     * These indices also index the label keys in renderTabs and the cell positions in tabX.
     */
    private static final int TAB_ME = 0;
    private static final int TAB_MILESTONES = 1;
    private static final int TAB_RANKING = 2;

    // ----- state -----------------------------------------------------------
    private final String npcType;
    private final Component npcName;

    private int tab = TAB_ME;
    /** Last requested ranking page. */
    private int requestedPage = 0;

    // Per-frame layout, published for click handling.
    private int tabsX, tabsY = -1, tabsW;
    private int prevX, nextX, navY = -1;
    // Wheel scrolling for the tab content (me / milestones tabs). Rewritten
    // by each render(); clicks and wheel events run after render() and read
    // the values it left behind. scroll/maxScroll are pixels; viewBottom < 0
    // means the viewport is not engaged.
    private int scroll = 0;
    private int maxScroll = 0;
    private int viewX, viewTop, viewW;
    private int viewBottom = -1;

    public NpcNotorietyPagePanel(String npcType, Component npcName) {
        this.npcType = npcType;
        this.npcName = npcName;
    }

    /** (Re)open the panel: reset tab state and have the server send data. */
    public void open() {
        tab = TAB_ME;
        scroll = 0;
        requestedPage = 0;
        // Dropping the cached page for this NPC makes a reopened panel show "loading" rather than
        // data from an earlier opening.
        PacketServerToClientNpcNotorietyPage.forget(npcType);
        request(0);
    }

    private void request(int page) {
        // Negative pages are clamped to 0 before being sent.
        requestedPage = Math.max(0, page);
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestNpcNotorietyPage(npcType, requestedPage));
    }

    /**
     * Renders the page into the frame area fed by the host screen.
     *
     * @param x    left edge (screen px)
     * @param y    top edge (screen px)
     * @param w    available width
     * @param h    available height
     * @param mouseX cursor x (for hover states)
     * @param mouseY cursor y
     */
    public void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                       int mouseX, int mouseY) {
        // Reset each frame so the pager and viewport count only when this frame's tab claims them.
        // Otherwise clicks and the wheel could act on a layout from a previous tab.
        navY = -1;
        viewBottom = -1;            // disengaged until a scrolling tab claims it
        listenToMouseWheel();       // registers the wheel listener once
        // These are refreshed every frame, so the wheel follows whichever panel drew last and the
        // staleness test measures from this frame.
        active = this;
        activeScreen = Minecraft.m_91087_().f_91080_;
        lastRenderMillis = Util.m_137550_();
        renderTabs(g, font, x, y, w, mouseX, mouseY);
        int top = y + TABS_BLOCK;
        int bottom = y + h;

        PacketServerToClientNpcNotorietyPage.Data data =
                PacketServerToClientNpcNotorietyPage.clientPage(this.npcType);
        // Until the server replies, only the loading line is drawn, and viewBottom stays -1 so the
        // wheel does nothing.
        if (data == null) {
            g.m_280614_(font, Component.m_237115_(K + "loading"), x, top, C_MUTED, false);
            return;
        }
        switch (this.tab) {
            case TAB_MILESTONES -> renderMilestones(g, font, data, x, top, w, bottom);
            case TAB_RANKING -> renderRanking(g, font, data, x, top, w, bottom, mouseX, mouseY);
            default -> renderMe(g, font, data, x, top, w, bottom);
        }
    }

    // ===== mouse wheel scrolling =====================================
    //
    // Wheel events are taken from the Forge event bus and matched to the
    // screen the panel was last rendered on.

    /** The panel registers its listener at most once, on first render. */
    private static boolean listening;

    /** The panel rendered last; the wheel scrolls this one. */
    private static NpcNotorietyPagePanel active;
    /** The screen the panel was last rendered on. */
    private static Screen activeScreen;
    /** Time (ms) of that last render. */
    private long lastRenderMillis;

    /**
     * Scrolls the tab content with the mouse wheel while the cursor is over
     * the viewport; does nothing otherwise.
     * @return true when the content was scrolled
     */
    private boolean scrollBy(double mx, double my, double delta) {
        // The ranking tab pages instead of scrolling. A disengaged viewport or no overflow leaves
        // the event to the host screen.
        if (this.tab == TAB_RANKING || this.viewBottom < 0 || this.maxScroll <= 0) return false;
        // The hit area spans the same x range as the clip, x - 2 to x + w + 6, so the wheel also
        // works over the scrollbar column.
        if (mx < this.viewX - 2 || mx > this.viewX + this.viewW + 6
                || my < this.viewTop || my >= this.viewBottom) return false;
        // delta > 0 scrolls up.
        this.scroll = Math.max(0, Math.min(this.maxScroll,
                this.scroll - (int) Math.round(delta * SCROLL_STEP)));
        return true;
    }

    /**
     * Attaches the shared wheel listener once. It scrolls a panel only while
     * that panel was rendered on the same screen within the last 250 ms.
     */
    private static void listenToMouseWheel() {
        // The flag is set before registering, so repeated renders add the listener only once. This
        // class never removes it; it stays inert through the checks in onMouseScrolled.
        if (listening) return;
        listening = true;
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false,
                ScreenEvent.MouseScrolled.Pre.class,
                NpcNotorietyPagePanel::onMouseScrolled);
    }

    /** @see #listenToMouseWheel */
    private static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        NpcNotorietyPagePanel panel = active;
        // active is static, so only the most recently rendered panel and its own screen can
        // scroll.
        if (panel == null || event.getScreen() != activeScreen) return;
        // A gap in rendering means the page is no longer drawn.
        if (Util.m_137550_() - panel.lastRenderMillis > 250L) return;
        // The event is cancelled only when the panel actually scrolled, so the host screen still
        // sees wheel input outside the viewport.
        if (panel.scrollBy(event.getMouseX(), event.getMouseY(), event.getScrollDelta())
                && event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    // ===== tabs ======================================================

    private void renderTabs(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        this.tabsX = x;
        this.tabsY = y;
        this.tabsW = w;
        String[] keys = {"tab.me", "tab.milestones", "tab.ranking"};
        for (int i = 0; i < 3; i++) {
            int tx = tabX(i);
            int tw = tabWidth(i);
            // The active tab never takes the hover tint.
            boolean hv = i != this.tab && mouseX >= tx && mouseX < tx + tw
                    && mouseY >= y && mouseY < y + TAB_H;
            g.m_280509_(tx, y, tx + tw, y + TAB_H,
                    i == this.tab ? C_TAB_ON : (hv ? C_TAB_HV : C_TAB));
            g.m_280509_(tx, y, tx + tw, y + 1, C_TAB_EDGE);
            g.m_280509_(tx, y + TAB_H - 1, tx + tw, y + TAB_H, C_TAB_EDGE);
            g.m_280509_(tx, y, tx + 1, y + TAB_H, C_TAB_EDGE);
            g.m_280509_(tx + tw - 1, y, tx + tw, y + TAB_H, C_TAB_EDGE);
            Component label = Component.m_237115_(K + keys[i]);
            g.m_280614_(font, label, tx + (tw - font.m_92852_(label)) / 2, y + 4,
                    i == this.tab ? C_TITLE : C_MAIN, false);
        }
        // The separator at TAB_H + 4 lies inside the TABS_BLOCK strip that content starts below.
        g.m_280509_(x, y + TAB_H + 4, x + w, y + TAB_H + 5, C_SEP);
    }

    // Three equal cells (the last takes the rounding remainder), each
    // leaving a 2px gap to the next.
    private int tabX(int i) { return this.tabsX + i * (this.tabsW / 3); }
    /**
     * With tabsW 100 the cells start at 0, 33 and 66 and are 31, 31 and 32 wide. The last cell
     * gets the remainder, and 2px is cut from each for the gap.
     */
    private int tabWidth(int i) { return (i == 2 ? this.tabsW - 2 * (this.tabsW / 3) : this.tabsW / 3) - 2; }

    // ===== tab: me ===================================================

    private void renderMe(GuiGraphics g, Font font,
                          PacketServerToClientNpcNotorietyPage.Data data,
                          int x, int top, int w, int bottom) {
        NpcNotorietySnapshot snap = data.snapshot();
        NpcNotorietyPageSpec spec = data.spec();
        beginScroll(g, x, top, w, bottom);
        int y = top - this.scroll;

        // Title.
        y += drawWrapped(g, font,
                Component.m_237110_(K + "title", this.npcName, snap.level()),
                x, y, w, C_TITLE) + 1;

        // Progress bar to the next level.
        drawBar(g, font, x, y, w, 14, snap.progress(),
                Component.m_237110_(K + "progress",
                        group(snap.pointsIntoLevel()),
                        group(snap.pointsForNextLevel()),
                        snap.level() + 1));
        y += 20;

        // How to earn.
        g.m_280614_(font, Component.m_237115_(K + "earn_title"), x, y, C_TITLE, false);
        y += 11;
        for (NpcNotorietyPageSpec.Line line : spec.earnLines()) {
            for (var vis : font.m_92923_(text(line), w - 4)) {
                g.m_280649_(font, vis, x + 2, y, C_MAIN, false);
                y += LINE;
            }
        }

        // Rarity weights, two columns, translated names.
        int[] weights = spec.rarityWeights();
        MobRarity[] rarities = MobRarity.values();
        if (weights.length > 0) {
            int colW = w / 2;
            // Extra weights beyond the known rarities are ignored, and missing weights hide those
            // rarities.
            int count = Math.min(weights.length, rarities.length);
            for (int i = 0; i < count; i++) {
                int cx = x + (i % 2) * colW;
                int ry = y + (i / 2) * LINE;
                g.m_280614_(font, rarities[i].getTranslatedName(), cx + 4, ry,
                        i < RARITY_ON_PARCHMENT.length ? RARITY_ON_PARCHMENT[i] : C_MAIN, false);
                String val = Component.m_237110_(K + "weight", weights[i]).getString();
                g.m_280056_(font, val, cx + colW - font.m_92895_(val) - 10, ry, C_GOLD, false);
            }
            // Two per row, rounded up: 7 weights take 4 rows.
            y += ((count + 1) / 2) * LINE;
        }
        y += 4;

        // Next milestone (or the all-done line).
        List<Milestone> milestones = milestones(data);
        // The divider and next-milestone block appear only when there is a listed milestone or a
        // repeat rule.
        if (!milestones.isEmpty() || hasRepeat(data)) {
            g.m_280509_(x, y, x + w, y + 1, C_SEP);
            y += 6;
            Milestone next = nextMilestone(data, milestones);
            if (next == null) {
                g.m_280614_(font, Component.m_237115_(K + "all_milestones_done"),
                        x, y, C_GREEN, false);
                y += 12;
            } else {
                g.m_280614_(font, Component.m_237110_(K + "next_milestone", next.level),
                        x, y, C_TITLE, false);
                // next.level is always above the current level, both from the loop above and from
                // the repeat computation, so left is at least 1 and only the exact 1 needs the
                // singular key.
                int left = next.level - snap.level();
                Component leftText = left == 1
                        ? Component.m_237115_(K + "levels_left_one")
                        : Component.m_237110_(K + "levels_left", left);
                g.m_280614_(font, leftText, x + w - font.m_92852_(leftText), y, C_MUTED, false);
                y += 12;
                List<Component> lines = next.lines(true);
                // The height is 5px top padding plus a LINE per entry plus a bottom margin. The
                // entries are truncated rather than wrapped, so the line count is exact.
                int boxH = 6 + lines.size() * LINE + 2;
                frameBox(g, x, y, w, boxH);
                int ly = y + 5;
                for (Component line : lines) {
                    g.m_280056_(font, font.m_92834_("\u2726 " + line.getString(), w - 12), x + 6, ly, C_GOLD, false);
                    ly += LINE;
                }
                y += boxH + 4;
                g.m_280614_(font, Component.m_237115_(K + "all_milestones_hint"),
                        x, y, C_MUTED, false);
                y += 12;
            }
        }

        // Own rank.
        g.m_280509_(x, y, x + w, y + 1, C_SEP);
        y += 6;
        Component rank = data.ownRank() > 0
                ? Component.m_237110_(K + "rank", data.ownRank(), data.rankedCount())
                : Component.m_237115_(K + "unranked");
        g.m_280614_(font, rank, x, y, C_MAIN, false);
        y += LINE;
        // y started at top - scroll, so adding scroll back gives the content height independent of
        // the current scroll position.
        endScroll(g, y + this.scroll - top);
    }

    // ===== tab: milestones ===========================================

    private void renderMilestones(GuiGraphics g, Font font,
                                  PacketServerToClientNpcNotorietyPage.Data data,
                                  int x, int top, int w, int bottom) {
        NpcNotorietySnapshot snap = data.snapshot();
        PacketServerToClientNpcNotorietyPage.Rewards rw = rewards(data);
        List<Milestone> milestones = milestones(data);
        beginScroll(g, x, top, w, bottom);
        int y = top - this.scroll;

        if (milestones.isEmpty() && !hasRepeat(data)) {
            g.m_280614_(font, Component.m_237115_(K + "no_milestones"),
                    x, y, C_MUTED, false);
            // A single line of content keeps maxScroll at 0 for any real viewport, so the wheel
            // stays inert.
            endScroll(g, LINE);
            return;
        }

        // Intro: depends on whether there are gift rewards and whether every
        // milestone carries the NPC's message.
        boolean gifts = !rw.isEmpty();
        boolean greetings = allHaveGreeting(milestones);
        // Without gifts the intro speaks only of the NPC's message, whatever the greeting flags
        // are.
        String introKey = gifts
                ? (greetings ? "milestones_intro_greeting" : "milestones_intro")
                : "milestones_intro_greeting_only";
        for (var vis : font.m_92923_(Component.m_237110_(K + introKey, this.npcName), w)) {
            g.m_280649_(font, vis, x, y, C_MUTED, false);
            y += LINE;
        }
        y += 4;

        Milestone next = nextMilestone(data, milestones);
        for (Milestone m : milestones) {
            boolean reached = snap.level() >= m.level;
            boolean isNext = next != null && next.level == m.level;
            // When the intro already names the NPC's message for every milestone, the per-row
            // greeting line is dropped. A row with no gifts and no other unlocks still keeps it,
            // so no row is left with no lines.
            List<Component> lines = m.lines(!greetings || (m.gifts.isEmpty() && m.others.isEmpty()));
            int wrapped = 0;
            for (Component line : lines) {
                wrapped += font.m_92923_(Component.m_237113_("\u2726 " + line.getString()), w - 16).size();
            }
            int rowH = 11 + wrapped * LINE + 3;
            // The next milestone gets the same framed card style as the "me"
            // tab's next-milestone box.
            if (isNext) {
                // The card starts 2px above the heading so the title text sits inside the frame.
                frameBox(g, x, y - 2, w, rowH + 1);
            }
            // Heading: milestone number and its state.
            g.m_280614_(font, Component.m_237110_(K + "milestone", m.level), x + 4, y, C_TITLE, false);
            Component state;
            int stateColor;
            if (reached) {
                // "Received" needs both gifts at this level and a rewarded level at or above it. A
                // reached milestone with only unlocks or a greeting always shows as plain
                // "reached".
                boolean received = !m.gifts.isEmpty() && rw.rewardedLevel() >= m.level;
                state = Component.m_237115_(K + (received ? "state_received" : "state_reached"));
                stateColor = C_GREEN;
            } else if (isNext) {
                state = Component.m_237110_(K + "state_next", m.level);
                stateColor = C_GOLD;
            } else {
                state = Component.m_237110_(K + "state_level", m.level);
                stateColor = C_MUTED;
            }
            g.m_280614_(font, state, x + w - font.m_92852_(state) - 4, y, stateColor, false);
            y += 11;
            for (Component line : lines) {
                // Entries wrap 16px narrower than the panel to fit the 12px indent.
                for (var vis : font.m_92923_(Component.m_237113_("\u2726 " + line.getString()), w - 16)) {
                    g.m_280649_(font, vis, x + 12, y, reached || isNext ? C_GOLD : C_MUTED, false);
                    y += LINE;
                }
            }
            y += 3;
        }

        if (hasRepeat(data)) {
            g.m_280509_(x, y, x + w, y + 1, C_SEP);
            y += 4;
            Component rule = Component.m_237110_(K + "reward_repeat",
                    rw.repeatAfterLevel(), rw.repeatEveryLevels(), join(rw.repeatGifts()));
            for (var vis : font.m_92923_(rule, w - 4)) {
                g.m_280649_(font, vis, x, y, C_MUTED, false);
                y += 10;
            }
        }
        endScroll(g, y + this.scroll - top);
    }

    /** Draws a wrapped component block, returns its height. */
    private static int drawWrapped(GuiGraphics g, Font font, Component text, int x, int y,
                                   int w, int color) {
        // The width is kept at 1 or more so wrapping never gets a zero or negative width.
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(1, w));
        for (int i = 0; i < lines.size(); i++) {
            g.m_280649_(font, lines.get(i), x, y + i * LINE, color, false);
        }
        // Even empty text reserves one LINE, so the following content keeps its spacing.
        return Math.max(1, lines.size()) * LINE;
    }

    // ===== tab: ranking ==============================================

    private void renderRanking(GuiGraphics g, Font font,
                               PacketServerToClientNpcNotorietyPage.Data data,
                               int x, int y, int w, int bottom, int mouseX, int mouseY) {
        y += drawWrapped(g, font,
                Component.m_237110_(K + "ranking_title", this.npcName),
                x, y, w, C_TITLE) + 3;

        // Column headers.
        Component colValue = Component.m_237115_(K + "col_notoriety");
        g.m_280614_(font, Component.m_237115_(K + "col_player"), x + 30, y, C_MUTED, false);
        g.m_280614_(font, colValue, x + w - font.m_92852_(colValue) - 2, y, C_MUTED, false);
        y += LINE;
        g.m_280509_(x, y, x + w, y + 1, C_SEP);
        y += 3;

        // With no local player, the name is empty and no row is highlighted as one's own.
        String me = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_36316_().getName() : "";
        if (data.rows().isEmpty()) {
            g.m_280614_(font, Component.m_237115_(K + "ranking_empty"),
                    x, y + 4, C_MUTED, false);
        }

        // The pager sits 10px above the bottom edge; rows end 4px above it.
        this.navY = bottom - 10;
        int rowsEnd = this.navY - 4;
        for (PacketServerToClientNpcNotorietyPage.Row row : data.rows()) {
            // Rows stop before the pager strip. Rows that do not fit are not drawn, and there is
            // no scrolling on this tab.
            if (y > rowsEnd - LINE) break;
            boolean mine = row.name().equals(me);
            if (mine) g.m_280509_(x, y - 1, x + w, y + LINE - 1, C_OWN_BG);
            g.m_280056_(font, "#" + row.rank(), x + 2, y, mine ? C_GOLD : C_MUTED, false);
            // The name is cut to leave about 150px for the rank and the right-aligned value.
            g.m_280056_(font, font.m_92834_(row.name(), w - 150), x + 30, y,
                    mine ? C_GOLD : C_MAIN, false);
            // Level and points, right-aligned.
            String value = Component.m_237110_(K + "row_value", row.level(), group(row.points())).getString();
            g.m_280056_(font, value, x + w - font.m_92895_(value) - 2, y, C_GOLD, false);
            y += LINE + 1;
        }

        // "Page X/Y" with prev/next arrows, hover-tinted while usable.
        String pages = Component.m_237110_(K + "page", data.page() + 1, data.totalPages()).getString();
        int mid = x + w / 2;
        g.m_280056_(font, pages, mid - font.m_92895_(pages) / 2, this.navY, C_MUTED, false);
        // Both arrows are placed from the page label's width, so they move with the text's length.
        this.prevX = mid - font.m_92895_(pages) / 2 - 14;
        this.nextX = mid + font.m_92895_(pages) / 2 + 6;
        g.m_280056_(font, "\u25c0", this.prevX, this.navY,
                data.page() > 0 ? hoverColor(mouseX, mouseY, this.prevX, this.navY, 8) : C_SEP, false);
        g.m_280056_(font, "\u25b6", this.nextX, this.navY,
                data.page() + 1 < data.totalPages() ? hoverColor(mouseX, mouseY, this.nextX, this.navY, 8) : C_SEP,
                false);
    }

    // ===== data views ================================================

    /** Milestone points aggregated from gift rewards and rule unlocks. */
    private static final class Milestone {
        final int level;
        final List<NpcNotorietyPageSpec.Line> gifts = new ArrayList<>();
        final List<NpcNotorietyPageSpec.Unlock> others = new ArrayList<>();
        boolean greeting;

        Milestone(int level) {
            this.level = level;
        }

        /** All row lines: gifts, then other unlocks, then (gated) the greeting line. */
        List<Component> lines(boolean withGreeting) {
            List<Component> out = new ArrayList<>();
            for (NpcNotorietyPageSpec.Line gift : gifts) {
                out.add(text(gift));
            }
            for (NpcNotorietyPageSpec.Unlock unlock : others) {
                // Unlocks with the default label show just their condition;
                // labelled ones read "Label : condition".
                out.add(MILESTONE_LABEL_KEY.equals(unlock.label().key())
                        ? text(unlock.condition())
                        : Component.m_237113_(text(unlock.label()).getString()
                                + " : " + text(unlock.condition()).getString()));
            }
            if (greeting && withGreeting) {
                out.add(Component.m_237115_(K + "greeting_line"));
            }
            return out;
        }
    }

    private static PacketServerToClientNpcNotorietyPage.Rewards rewards(
            PacketServerToClientNpcNotorietyPage.Data data) {
        // Missing rewards read as NONE, so callers never see null.
        return data.rewards() == null
                ? PacketServerToClientNpcNotorietyPage.Rewards.NONE : data.rewards();
    }

    private static boolean hasRepeat(PacketServerToClientNpcNotorietyPage.Data data) {
        PacketServerToClientNpcNotorietyPage.Rewards rw = rewards(data);
        // A repeat needs a positive interval and at least one gift; nextMilestone relies on the
        // positive interval for its division.
        return rw.repeatEveryLevels() > 0 && !rw.repeatGifts().isEmpty();
    }

    /** Milestones from gift rewards plus rule unlocks, in level order. */
    private static List<Milestone> milestones(PacketServerToClientNpcNotorietyPage.Data data) {
        TreeMap<Integer, Milestone> byLevel = new TreeMap<>();
        // Gift rows and unlocks with the same level merge into one milestone. The TreeMap yields
        // them in ascending level order.
        for (PacketServerToClientNpcNotorietyPage.RewardRow row : rewards(data).rows()) {
            byLevel.computeIfAbsent(row.level(), Milestone::new).gifts.addAll(row.gifts());
        }
        for (NpcNotorietyPageSpec.Unlock unlock : data.spec().unlocks()) {
            Milestone m = byLevel.computeIfAbsent(unlock.requiredLevel(), Milestone::new);
            // The greeting unlock only sets a flag and never becomes its own line, so it can be
            // gated in lines().
            if (GREETING_KEY.equals(unlock.condition().key())) {
                m.greeting = true;
            } else {
                m.others.add(unlock);
            }
        }
        return new ArrayList<>(byLevel.values());
    }

    /** Every shown milestone carries the NPC's message, worth naming once in
     *  the intro instead of repeating it per block. */
    private static boolean allHaveGreeting(List<Milestone> milestones) {
        // An empty list counts as "not all", which keeps the greeting-only intro wording off when
        // nothing is listed.
        if (milestones.isEmpty()) return false;
        for (Milestone m : milestones) {
            if (!m.greeting) return false;
        }
        return true;
    }

    /** First milestone strictly above the current level, else the next repeat
     *  level, or null. */
    private static Milestone nextMilestone(PacketServerToClientNpcNotorietyPage.Data data,
                                           List<Milestone> milestones) {
        int level = data.snapshot().level();
        for (Milestone m : milestones) {
            if (m.level > level) return m;
        }
        // Past every listed milestone: the repeat interval is the next one.
        if (!hasRepeat(data)) return null;
        PacketServerToClientNpcNotorietyPage.Rewards rw = rewards(data);
        int every = rw.repeatEveryLevels();
        // Levels below the repeat start are lifted to it, so the count of intervals already passed
        // is never negative.
        int from = Math.max(level, rw.repeatAfterLevel());
        // The first repeat milestone lies one interval past repeatAfterLevel, never at it. With
        // after 10 and every 5: level 3 or 10 gives 15, level 17 gives 20. hasRepeat guarantees
        // every > 0, so the division is defined, and the result is always above the current level.
        Milestone m = new Milestone(rw.repeatAfterLevel() + ((from - rw.repeatAfterLevel()) / every + 1) * every);
        m.gifts.addAll(rw.repeatGifts());
        return m;
    }

    // ===== viewport scrolling ========================================

    /** Opens the scrollable clip under the tabs strip and engages the
     *  viewport for wheel scrolling. */
    private void beginScroll(GuiGraphics g, int x, int top, int w, int bottom) {
        this.viewX = x;
        this.viewTop = top;
        this.viewW = w;
        this.viewBottom = bottom;
        // scroll can be stale after open() or a data change, so it is clamped before being used as
        // the drawing offset.
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
        g.m_280588_(x - 2, top - 3, x + w + 6, bottom);
    }

    /** Closes the clip, recomputes the scroll limits from the content just
     *  drawn, and paints a slim scrollbar when there is something to scroll. */
    private void endScroll(GuiGraphics g, int contentHeight) {
        g.m_280618_();
        int view = this.viewBottom - this.viewTop;
        // The limit comes from the content just drawn, so it lags one frame behind changes.
        // beginScroll clamps against the previous frame's value, and this line clamps again.
        this.maxScroll = Math.max(0, contentHeight - view);
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
        if (this.maxScroll <= 0 || view <= 0) return;
        int barX = this.viewX + this.viewW + 3;
        // The thumb is proportional to view/content with a 12px floor. With view 100 and content
        // 250 the thumb is 40. contentHeight is above view here, so the division is safe.
        int thumb = Math.max(12, view * view / contentHeight);
        // The thumb travels over view - thumb. With maxScroll 150 and scroll 75, it sits 30px
        // below the top.
        int thumbY = this.viewTop + (view - thumb) * this.scroll / this.maxScroll;
        g.m_280509_(barX, this.viewTop, barX + 2, this.viewBottom, C_SEP);
        g.m_280509_(barX, thumbY, barX + 2, thumbY + thumb, C_SCROLL);
    }

    // ===== input =====================================================

    /**
     * Click handling (mouse coordinates in the host screen's scaled space).
     * @return true when the panel handled the click
     */
    public boolean mouseClicked(double mx, double my) {
        // Tabs.
        if (this.tabsY >= 0 && my >= this.tabsY && my < this.tabsY + TAB_H) {
            for (int i = 0; i < 3; i++) {
                // Hit-testing reuses tabX/tabWidth with the geometry stored by the last
                // renderTabs, so clicks match what was drawn.
                if (mx >= tabX(i) && mx < tabX(i) + tabWidth(i)) {
                    if (i != this.tab) {
                        this.tab = i;
                        this.scroll = 0;
                        // Entering the ranking tab always asks for page 0 again rather than the
                        // last requested page.
                        if (this.tab == TAB_RANKING) request(0);
                    }
                    return true;
                }
            }
        }
        // Ranking pager.
        PacketServerToClientNpcNotorietyPage.Data data =
                PacketServerToClientNpcNotorietyPage.clientPage(this.npcType);
        // navY is set only by renderRanking. The arrow hit box matches hoverColor: 8px wide, from
        // navY - 1 to navY + 9.
        if (this.tab == TAB_RANKING && data != null && this.navY >= 0
                && my >= this.navY - 1 && my < this.navY + 9) {
            // The arrows only act while drawn as usable, under the same page bounds used for their
            // colour.
            if (mx >= this.prevX && mx < this.prevX + 8 && data.page() > 0) {
                request(data.page() - 1);
                return true;
            }
            if (mx >= this.nextX && mx < this.nextX + 8 && data.page() + 1 < data.totalPages()) {
                request(data.page() + 1);
                return true;
            }
        }
        return false;
    }

    // ===== drawing helpers ===========================================

    /** Parchment card: flat fill, 1px outline. The single box style of this
     *  panel (milestone details, the me-tab next-milestone box). */
    private static void frameBox(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, C_SEP);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, C_NEXT_BG);
    }

    private static String join(List<NpcNotorietyPageSpec.Line> gifts) {
        StringBuilder sb = new StringBuilder();
        for (NpcNotorietyPageSpec.Line line : gifts) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(text(line).getString());
        }
        return sb.toString();
    }

    private static int hoverColor(int mouseX, int mouseY, int x, int y, int w) {
        return mouseX >= x && mouseX < x + w && mouseY >= y - 1 && mouseY < y + 9 ? C_LINK_HV : C_LINK;
    }

    private static void drawBar(GuiGraphics g, Font font, int x, int y, int w, int h,
                                float progress, Component label) {
        g.m_280509_(x, y, x + w, y + h, C_FRAME);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, C_EMPTY);
        // Progress is clamped to [0, 1] across the inner width. With w 100 and progress 0.5 the
        // fill is 49px.
        int filled = Math.round((w - 2) * Math.max(0F, Math.min(1F, progress)));
        if (filled > 0) {
            g.m_280024_(x + 1, y + 1, x + 1 + filled, y + h - 1, C_FILL_T, C_FILL_B);
        }
        // With a 14px bar, (h - 8) / 2 puts the label 3px down.
        g.m_280614_(font, label, x + (w - font.m_92852_(label)) / 2, y + (h - 8) / 2, C_TEXT_IN, true);
    }

    /**
     * Translates a spec line; arguments written as {@code @key} are
     * themselves translated, the rest are passed as plain text.
     */
    private static Component text(NpcNotorietyPageSpec.Line line) {
        List<String> args = line.args();
        Object[] out = new Object[args.size()];
        for (int i = 0; i < out.length; i++) {
            String arg = args.get(i);
            // A lone "@" stays plain text; only "@" followed by a key is translated.
            out[i] = arg.length() > 1 && arg.charAt(0) == '@'
                    ? Component.m_237115_(arg.substring(1)) : arg;
        }
        return Component.m_237110_(line.key(), out);
    }

    /** Digits grouped by spaces: {@code 12 450}. */
    private static String group(long value) {
        // Negative values are shown as 0.
        String raw = Long.toString(Math.max(0L, value));
        StringBuilder sb = new StringBuilder(raw.length() + raw.length() / 3);
        int lead = raw.length() % 3;
        for (int i = 0; i < raw.length(); i++) {
            // lead is the digit count before the first space. "12450" has lead 2 and gives "12
            // 450". "124500" has lead 0 and gives "124 500"; the i > 0 test keeps a space off the
            // front.
            if (i > 0 && (i - lead) % 3 == 0) sb.append(' ');
            sb.append(raw.charAt(i));
        }
        return sb.toString();
    }
}
