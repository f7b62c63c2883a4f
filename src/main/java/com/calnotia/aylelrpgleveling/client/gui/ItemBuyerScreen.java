/*
 * Drives the client-side trading panel for an item-buying NPC: a fixed 480 by 320 panel with a
 * portrait column, a content column and a sidebar whose buttons switch among six modes held in
 * currentMode. Every position is computed once in m_7856_ and then reused by both m_6375_ and the
 * drawing code, so a hit-test and the matching drawing must change together. Data the client
 * cannot work out itself, such as item-source contents, registry pages and dynamic rumor values,
 * is requested by packets. The replies land in the public receive methods, which only update
 * fields that the next frame draws. Visible text comes from translation keys under one shared
 * prefix, and numbered line pools count only consecutive written keys.
 */
package com.calnotia.aylelrpgleveling.client.gui;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer;
import com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;
import com.calnotia.aylelrpgleveling.economy.network.PacketClientToServerRequestOpenMarket;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestAldricRumorData;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestItemSourceContents;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestSellItem;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestTopCustomers;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncItemSourceContents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Item buyer screen with modes: Dialogue | Shop | Notoriety | Top | Rumors | Market.
 */
public class ItemBuyerScreen extends AbstractContainerScreen<ItemBuyerMenu> {

    // ── Modes ─────────────────────────────────────────────────────────────────
    private enum Mode { DIALOGUE, SHOP, NOTORIETY, TOP, RUMOR, MARKET }

    /**
     * Content of NOTORIETY mode. Its "item_buyer" id matches the id the sidebar gauge reads, and
     * open() runs each time the mode is entered from another mode, not when it is toggled off.
     */
    private final NpcNotorietyPagePanel notorietyPanel =
            new NpcNotorietyPagePanel("item_buyer", Component.m_237115_("gui.aylelrpgleveling.notoriety_page.npc.item_buyer"));
    private int btnNotorietyX, btnNotorietyY;
    /**
     * Every click and key handler branches on this first. DIALOGUE is the mode each other mode
     * falls back to, whether through its own tab, a BACK button or key code 256.
     */
    private Mode currentMode = Mode.DIALOGUE;

    // ── Layout constants ──────────────────────────────────────────────────────
    private static final int SIDEBAR_W  = 120;
    private static final int PORTRAIT_W = 60;
    private static final int CONTENT_X  = PORTRAIT_W + 5; // 65
    /**
     * The content column lies between the portrait and the sidebar: 480 - 65 - 120 - 10 = 285. The
     * 480 repeats the panel width set in the constructor, so the two must change together or the
     * content runs under the sidebar.
     */
    private static final int CONTENT_W  = 480 - CONTENT_X - SIDEBAR_W - 10; // 285
    private static final int TITLEBAR_H = 16;
    private static final int FOOTER_H   = 14;
    private static final int BTN_W      = 110;
    private static final int BTN_H      = 16;
    /**
     * Grid rows are stepped by ITEM_ROW_H + 2 (20 pixels) in layout, in click hit-testing and in
     * drawing, so all three stay aligned.
     */
    private static final int ITEM_ROW_H = 18;
    /**
     * Height of the two-line Top tab. Its hit-test passes this height instead of BTN_H, so the
     * whole 26-pixel button is clickable.
     */
    private static final int BTN_H_TALL = 26;
    private static final int SCROLLBAR_W = 6; // content-scrollbar track width (SHOP / TOP)

    // Palette
    private static final int C_BG_OUTER   = 0xFFF5ECD7;
    private static final int C_PORTRAIT_BG= 0xFFC8A878;
    private static final int C_TITLEBAR   = 0xFFE8D5B0;
    private static final int C_SIDEBAR    = 0xFFF2E8D0;
    private static final int C_FOOTER     = 0xFFE8D5B0;
    private static final int C_BORDER_ACC = 0xFF8B6914;
    private static final int C_BORDER_DARK= 0xFF6B3A0A;
    private static final int C_BTN_BG     = 0xFFD4B87A;
    private static final int C_BTN_HOVER  = 0xFFE8CC8A;
    private static final int C_BTN_BORDER = 0xFF8B6914;
    private static final int C_BTN_ACTIVE = 0xFFC8A050;
    private static final int C_TEXT_TITLE = 0xFF4A2800;
    private static final int C_TEXT_MAIN  = 0xFF3A2000;
    private static final int C_TEXT_GOLD  = 0xFFA07830;
    private static final int C_TEXT_MUTED = 0xFF8B7050;
    private static final int C_GREEN      = 0xFF1A6B00;
    private static final int C_SEP        = 0xFFC4A35A;
    private static final int C_SCROLL_TRACK = 0xFFD4B87A;
    private static final int C_SCROLL_THUMB = 0xFF8B6914;

    // ── Buttons ───────────────────────────────────────────────────────────────
    private int btnShopX,    btnShopY;
    /**
     * Top of the notoriety gauge. The Shop button is placed 34 + 6 pixels below it, so a taller
     * gauge needs that offset changed.
     */
    private int notorietyGaugeY;
    private int btnTopX,     btnTopY;
    private int btnRumorX,   btnRumorY;
    private int btnMarketX,  btnMarketY;
    private int btnCloseX,   btnCloseY;

    // Item grid (source-agnostic)
    private int listStartY;
    /**
     * listAreaTop is where the first grid row is drawn, and listAreaH is the height from there
     * down to 18 pixels above the button row. Both are used for the rows and for the scrollbar
     * track.
     */
    private int listAreaTop, listAreaH;
    /**
     * Number of whole 20-pixel rows that fit in listAreaH. It is 0 until layout has run, so
     * clamping before layout clamps to the entry count.
     */
    private int maxVisible;

    // Shop action buttons
    private int btnSellX, btnSellY;
    /**
     * BACK is drawn and hit-tested at the same spot in SHOP and NOTORIETY modes, so moving it
     * moves both.
     */
    private int btnBackX, btnBackY;  // also used as BACK in NOTORIETY mode
    private int btnNextX, btnNextY;
    // Market action button
    private int btnEnterMarketX, btnEnterMarketY;

    // Shuffled greetings — unless `newGreeting` points at a written matching index.
    private static final Random RANDOM = new Random();
    // Greetings available before any unlock (dialog.home.1..N).
    private static final int BASE_GREETINGS = 3;
    /**
     * Index N of the dialog.home.N key chosen once in the constructor, so the greeting stays fixed
     * for the life of this screen.
     */
    private final int greeting;
    /**
     * Zero-based page into greetingParagraphs(). It only grows through NEXT and is clamped again
     * when drawn.
     */
    private int greetingPage = 0;

    // Random Rumors — shuffled line, or a top-rankings entry fetched from the server.
    private String rumorText = "";
    /**
     * Static, so the no-repeat rule also holds across separate openings of this screen within one
     * client run. It holds either a full translation key or one of the # markers.
     */
    private static String lastRumorKey = "";
    /** Speech override after a sale (sell reaction). Null = default shop lines. */
    private String shopSpeech = null;

    // State
    private int selectedSlot = -1; // slot index within the selected source
    /**
     * Index in itemEntries of the first visible row, kept within 0..size - maxVisible by
     * clampScroll.
     */
    private int scrollOffset = 0;
    /**
     * Status line above the SELL row. It is set to the pending text on a sale and cleared on
     * source or mode changes; resultColor is its colour.
     */
    private String resultMessage = null;
    private int resultColor = C_TEXT_MAIN;

    // Dynamic item list
    private record ItemSlotEntry(ItemStack stack, int slot, String displayName, int sellValue) {}
    /**
     * Only stacks with a non-negative client price are listed, in the order the server sent them.
     * An entry is found by its slot, not by its list position.
     */
    private final List<ItemSlotEntry> itemEntries = new ArrayList<>();
    /**
     * Reset at the start of every frame and set only by a hovered grid row, so the tooltip
     * disappears as soon as the mouse leaves the grid.
     */
    private ItemStack hoveredItemStack = ItemStack.f_41583_;

    // Source switcher — sources come from the server; the inventory is the default.
    private static final String INVENTORY_SOURCE_ID = "aylelrpgleveling:inventory";
    /**
     * Headers for the dropdown, replaced as a whole by each server snapshot and empty until the
     * first one arrives.
     */
    private final List<PacketServerToClientSyncItemSourceContents.SourceHeader> sources = new ArrayList<>();
    /**
     * Changed only when a server snapshot names a source. Clicking a dropdown row just sends a
     * request, so the label switches only once the reply lands.
     */
    private String selectedSourceId = INVENTORY_SOURCE_ID;
    /**
     * While true, the dropdown takes the next click, hover highlights on grid rows are suppressed,
     * and key code 256 closes it before anything else.
     */
    private boolean sourceDropdownOpen = false;
    /**
     * Y of the source button. The dropdown rows start one pixel below it and are SOURCE_ROW_H
     * apart.
     */
    private int sourceBtnY;
    private static final int SOURCE_ROW_H = 12;

    // Registry (Top tab) — views: 0=Items, 1=Value, 2=Biggest Item, 3=Wealth, 4=Notoriety.
    private int topView = TopCustomersData.VIEW_ITEMS_SOLD;
    private int topPage = 0;
    /**
     * False from the moment a page is requested until one arrives. While false, the loading text
     * is shown and the Top arrows ignore clicks.
     */
    private boolean topDataLoaded = false;
    /**
     * Last registry page received. It is kept when a new request is sent, but not drawn until
     * topDataLoaded is true again.
     */
    private TopCustomersData.RegistryPage currentRegistryPage = null;
    /**
     * Row scroll within the current registry page. It is reset to 0 on each received page and
     * clamped against topVisibleRows().
     */
    private int topScrollOffset = 0;
    /**
     * Row pitch of the registry table, used by topVisibleRows, by row placement and by the
     * scrollbar height.
     */
    private static final int TOP_ROW_H = 11;

    // NPC portrait
    private LivingEntity portraitEntity = null;

    // ── Constructor ───────────────────────────────────────────────────────────

    private static final String K = "gui.aylelrpgleveling.item_buyer.";

    /**
     * Resolves a key under the item_buyer prefix to its text at the moment of the call, so a
     * language change shows on the next frame.
     */
    private static String t(String suffix) {
        return Component.m_237115_(K + suffix).getString();
    }

    /**
     * The 480 and 320 assigned here are the panel extent that layout and drawing read back through
     * the same fields, and CONTENT_W assumes the 480.
     */
    public ItemBuyerScreen(ItemBuyerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 480;
        this.f_97727_ = 320;
        this.f_97731_ = 10000;
        // The greeting is chosen from counts the menu holds, so they must be filled before this
        // screen is built.
        this.greeting = pickGreeting(menu.getReachedGreetings(), menu.getNewGreeting());
    }

    /** A key counts as written only if it exists and its text is not blank. */
    private static boolean written(String key) {
        // Both checks are needed: the key must exist and its resolved text must not be blank, so a
        // key that is present but empty counts as unwritten.
        return I18n.m_118936_(key)
                && !Component.m_237115_(key).getString().isBlank();
    }

    /**
     * Prefix of the numbered greeting keys; pickGreeting appends the number N.
     */
    private static final String K_GREETING = K + "dialog.home.";

    /**
     * Per visit: if the server reports a new greeting (newGreeting >= 1) and {@code dialog.home.N}
     * is written for that N, show it first; otherwise pick a random written greeting among index 1..N where
     * N = BASE_GREETINGS + reached.
     */
    private static int pickGreeting(int reachedGreetings, int newGreeting) {
        // For example, with newGreeting 2 the key dialog.home.5 (3 + 2) is shown if it is written;
        // if it is not, the random pick below is used instead.
        if (newGreeting > 0 && written(K_GREETING + (BASE_GREETINGS + newGreeting))) {
            return BASE_GREETINGS + newGreeting;
        }
        List<Integer> unlocked = new ArrayList<>();
        // Candidates run from 1 to 3 + reached, and a negative count is treated as 0. With reached
        // 2, keys 1..5 are tested and only the written ones go into the draw.
        for (int n = 1; n <= BASE_GREETINGS + Math.max(0, reachedGreetings); n++) {
            if (written(K_GREETING + n)) unlocked.add(n);
        }
        // When nothing in range is written, greeting 1 is returned anyway, so t() then shows
        // whatever that key resolves to.
        return unlocked.isEmpty() ? 1 : unlocked.get(RANDOM.nextInt(unlocked.size()));
    }

    /** Splits the greeting into pages, one per non-blank line. */
    private List<String> greetingParagraphs() {
        // Rebuilt on every call, and both the drawing and the NEXT hit-test call it, so the page
        // count follows the current translation.
        String full = t("dialog.home." + greeting);
        List<String> paragraphs = new ArrayList<>();
        for (String part : full.split("\n")) {
            if (!part.isBlank()) paragraphs.add(part.trim());
        }
        // Blank or whitespace-only text yields one page holding the raw text, so callers can
        // always index page 0.
        if (paragraphs.isEmpty()) paragraphs.add(full);
        return paragraphs;
    }

    // ── Numbered line pools (reaction / rumor) ────────────────────────────────
    // Lines are numbered sequentially, so a line counts only while its key is written.

    private static final Map<String, Integer> LINE_COUNTS = new HashMap<>();

    /** Highest N (max 50) such that K+group+"."+1..+N are all written (cached). */
    private static int lineCount(String group) {
        // The static cache keyed by the full base means each group is probed once per client run;
        // later changes to the translation are not seen. Counting stops at the first unwritten
        // number, so if keys 1, 2 and 4 are written the count is 2, and at most 50 keys are
        // probed.
        return LINE_COUNTS.computeIfAbsent(K + group, base -> {
            int n = 0;
            while (n < 50 && written(base + "." + (n + 1))) n++;
            return n;
        });
    }

    /** Random line for a group, formatted with the given args. Blank if no lines are written. */
    private static String pickLine(String group, Object... args) {
        int count = lineCount(group);
        if (count <= 0) return "";
        // The index is uniform in 1..count, and args fill the placeholders of the chosen line.
        // With count 0 the result is an empty string, not a key.
        return Component.m_237110_(K + group + "." + (1 + RANDOM.nextInt(count)), args).getString();
    }

    private static final String[] RUMOR_GROUPS = {"rumor.story", "rumor.faction", "rumor.neighbor"};

    // Markers for rumors filled in from server data.
    private static final String DYN_BEST = "#best", DYN_BIGGEST = "#biggest",
        DYN_ITEMS = "#items", DYN_WEALTH = "#wealth";

    /** Picks a random rumor, avoiding the previous one when another is available. */
    private void pickRumor() {
        // The pool holds full keys for the static groups plus markers for the lines that need
        // server numbers. It is rebuilt on each call and relies on the cached counts.
        List<String> pool = new ArrayList<>();
        for (String group : RUMOR_GROUPS) {
            int count = lineCount(group);
            for (int i = 1; i <= count; i++) pool.add(K + group + "." + i);
        }
        // Dynamic lines join the pool only when their text is written.
        if (written(K + "rumor.client.best")) pool.add(DYN_BEST);
        if (written(K + "rumor.client.biggest")) pool.add(DYN_BIGGEST);
        if (written(K + "rumor.client.items")) pool.add(DYN_ITEMS);
        // Wealth is admitted by its own numbered pool, not by a single client key, because
        // receiveRumorData fills it with pickLine.
        if (lineCount("rumor.wealth") > 0) pool.add(DYN_WEALTH);
        if (pool.isEmpty()) { rumorText = ""; return; }
        // remove(Object) drops the previous key or marker only if it is present, and only when at
        // least one other choice would remain.
        if (pool.size() > 1) pool.remove(lastRumorKey); // never the same rumor twice in a row
        String key = pool.get(RANDOM.nextInt(pool.size()));
        lastRumorKey = key;
        // Marker to request kind: best 0, biggest 1, items 2, wealth 3. The same numbers are read
        // back in receiveRumorData, so both switches must match.
        byte kind;
        switch (key) {
            case DYN_BEST -> kind = 0;
            case DYN_BIGGEST -> kind = 1;
            case DYN_ITEMS -> kind = 2;
            case DYN_WEALTH -> kind = 3;
            default -> { rumorText = Component.m_237115_(key).getString(); return; }
        }
        // Placeholder shown until the server reply arrives. If the player leaves RUMOR first, the
        // reply is ignored and the next visit picks again.
        rumorText = "...";
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestAldricRumorData(kind));
    }

    /** Fills a dynamic rumor with server data, falling back to another rumor for wealth. */
    public void receiveRumorData(byte kind, boolean found, String playerName, String detail,
                                 long value, boolean self) {
        // A reply that lands after the player switched mode is dropped, so it cannot overwrite
        // another mode's state.
        if (currentMode != Mode.RUMOR) return;
        MerchantEconomyHandler.getCurrencySymbol().getString();
        // The value is grouped with spaces for every kind, for example 1234567 becomes "1 234
        // 567".
        String amount = groupDigits(value);
        if (kind == 3) { // net wealth
            // Without data, the wealth marker is made the last key so the new pick excludes it.
            // That pick may be another dynamic marker, which sends a fresh request.
            if (found) rumorText = pickLine("rumor.wealth", playerName, amount);
            else { lastRumorKey = DYN_WEALTH; pickRumor(); } // never twice in a row
            return;
        }
        // Kinds 0 to 2 share one empty-result line when the server finds nobody.
        if (!found) { rumorText = t("rumor.client.empty"); return; }
        rumorText = switch (kind) {
            case 1 -> Component.m_237110_(K + "rumor.client.biggest", playerName, detail, amount).getString();
            case 2 -> Component.m_237110_(K + "rumor.client.items", playerName, amount).getString();
            // Kind 0 uses the best_self wording, which takes only the amount, when the server
            // marks the player as the holder and that key is written; otherwise it uses the named
            // best line.
            default -> (self && written(K + "rumor.client.best_self"))
                ? Component.m_237110_(K + "rumor.client.best_self", amount).getString()
                : Component.m_237110_(K + "rumor.client.best", playerName, amount).getString();
        };
    }

    /** Quip after selling: a random line of the mood's pool, plus a level-up line on level-up. */
    public void receiveSaleReaction(String group, int levelReached) {
        // The mood group comes from the server. For example, with levelReached 3 the level_up line
        // formatted with 3 is appended, and trim() removes the joining space when the mood pool is
        // empty.
        String speech = pickLine("reaction." + group);
        if (levelReached > 0) {
            speech = (speech + " " + pickLine("reaction.level_up", levelReached)).trim();
        }
        // An empty result resets to null, so the shop falls back to its default two-line speech
        // instead of a blank box.
        shopSpeech = speech.isBlank() ? null : speech;
    }

    /** "834720" → "834 720". */
    private static String groupDigits(long value) {
        // lead is the length of the first group. For "1234567", lead is 1 and spaces go before
        // indices 1 and 4, giving "1 234 567"; for "834720", lead is 0 and one space goes before
        // index 3.
        String raw = Long.toString(value);
        StringBuilder sb = new StringBuilder(raw.length() + raw.length() / 3);
        int lead = raw.length() % 3;
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) sb.append(' ');
            sb.append(raw.charAt(i));
        }
        return sb.toString();
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    @Override
    protected void m_7856_() {
        // Screen-relative offsets are turned into absolute pixels here. Every hit-test and draw
        // uses these fields, so they must be set again whenever the panel origin changes.
        super.m_7856_();
        int sidebarX = f_97735_ + f_97726_ - SIDEBAR_W;
        int btnX     = sidebarX + 5;
        // Sidebar order: gauge, shop, notoriety, top, market, rumors, close.
        notorietyGaugeY = f_97736_ + TITLEBAR_H + 8;
        // With panel top T: gauge at T+24, Shop at T+64, Notoriety at T+88, Top at T+112, Market
        // at T+146 (after the 26-pixel Top button) and Rumors at T+170.
        btnShopX = btnX; btnShopY = notorietyGaugeY + 34 + 6; // 34 = gauge height
        btnNotorietyX = btnX; btnNotorietyY = btnShopY + BTN_H + 8;
        btnTopX  = btnX; btnTopY  = btnNotorietyY + BTN_H  + 8;
        btnMarketX = btnX; btnMarketY = btnTopY + BTN_H_TALL + 8;
        btnRumorX = btnX; btnRumorY = btnMarketY + BTN_H  + 8;
        // Close is anchored to the bottom: T + 320 - 14 - 16 - 8 = T+282, independent of the
        // stacked buttons above.
        btnCloseX = btnX; btnCloseY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 8;

        // Source switcher + item grid (top of content, before the buttons).
        int cx = f_97735_ + CONTENT_X;
        // The content starts at T+26. The source button sits at T+64 and the grid header at T+90,
        // leaving about 38 pixels for the speech text above.
        int cy = f_97736_ + TITLEBAR_H + 10;
        sourceBtnY  = cy + 38;
        listStartY  = cy + 64;
        // DIALOGUE "NEXT", SHOP "SELL"/"BACK" and MARKET "ENTER" share one row.
        int totalBtnW = BTN_W * 2 + 8; // SELL + BACK side by side
        // With CONTENT_W 285 and a 228-pixel pair, the pair starts 28 pixels into the content:
        // BACK at +28, SELL at +146, and the single centred buttons at +87.
        int btnStartX = cx + (CONTENT_W - totalBtnW) / 2;
        // The action row lies at T + 320 - 14 - 16 - 12 = T+278, above the footer. NEXT, SELL and
        // ENTER all reuse this Y.
        btnBackX = btnStartX; btnBackY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;
        btnSellX = btnStartX + BTN_W + 8;
        btnNextX = cx + (CONTENT_W - BTN_W) / 2;
        btnNextY = btnBackY;
        btnSellY = btnBackY;
        btnEnterMarketX = cx + (CONTENT_W - BTN_W) / 2;
        btnEnterMarketY = btnBackY;
        // Worked values: listAreaTop is T+96, listAreaH is 278 - 18 - 96 = 164, and maxVisible is
        // 164 / 20 = 8 rows.
        listAreaTop = listStartY + 6;
        listAreaH   = btnBackY - 18 - listAreaTop;
        maxVisible  = listAreaH / (ITEM_ROW_H + 2);

        // Find NPC entity for the portrait
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            BlockPos pos = f_97732_.getNpcPos();
            UUID npcUuid = f_97732_.getNpcUuid();
            // The search box spans 5 blocks on x and z around the stored NPC position (-2 to +3)
            // and from one block below to three above.
            AABB box = new AABB(
                pos.m_123341_() - 2, pos.m_123342_() - 1, pos.m_123343_() - 2,
                pos.m_123341_() + 3, pos.m_123342_() + 3, pos.m_123343_() + 3
            );
            // Players are excluded, and when the menu carries a UUID only that entity qualifies.
            // The first match is drawn as the portrait; with no match the portrait panel stays
            // empty.
            List<LivingEntity> found = level.m_6443_(LivingEntity.class, box,
                e -> !(e instanceof Player)
                    && (npcUuid == null || npcUuid.equals(e.m_20148_())));
            // When layout runs again while SHOP is shown, the grid is requested again so it
            // matches the source the player had selected.
            if (!found.isEmpty()) portraitEntity = found.get(0);
        }

        // Re-request the grid when the screen is re-initialised while in SHOP mode.
        if (currentMode == Mode.SHOP) requestSourceContents(selectedSourceId);
    }

    /**
     * Fire and forget: nothing changes locally, and the reply arrives through
     * receiveItemSourceContents.
     */
    private void requestSourceContents(String sourceId) {
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
            new PacketClientToServerRequestItemSourceContents(sourceId));
    }

    /**
     * Server snapshot of a sellable item source (its slots plus headers for every
     * available source). Rebuilds the grid with client-resolved values, clears {@code selectedSlot}
     * if its slot is gone, and refreshes the source-switcher labels.
     */
    public void receiveItemSourceContents(
            List<PacketServerToClientSyncItemSourceContents.SourceHeader> headers,
            String selectedId,
            List<PacketServerToClientSyncItemSourceContents.SlotEntry> entries) {
        // Headers are copied before the selection check, so the dropdown and its label reflect
        // this snapshot even if every entry turns out unpriced.
        sources.clear();
        sources.addAll(headers);
        // scrollOffset resets only when the source really changed, so a refresh of the same source
        // keeps the player's scroll position.
        if (!selectedId.equals(selectedSourceId)) {
            selectedSourceId = selectedId;
            scrollOffset = 0;
        }

        itemEntries.clear();
        boolean selectionStillThere = false;
        for (var e : entries) {
            // Prices are resolved on the client from the cached price table, so the listed value
            // is for display and can differ from what the server pays.
            int sv = resolveClientPrice(e.stack());
            if (sv < 0) continue; // no price: not sellable, not listed
            itemEntries.add(new ItemSlotEntry(e.stack(), e.slot(), e.stack().m_41786_().getString(), sv));
            if (e.slot() == selectedSlot) selectionStillThere = true;
        }
        // The selection survives only if the same slot number is still listed; otherwise SELL
        // disappears, because its drawing needs selectedSlot >= 0.
        if (!selectionStillThere) selectedSlot = -1;
        // Entries may have shrunk, so the offset is pulled back. For example, scroll 6 with 10
        // entries and 8 visible becomes 2.
        clampScroll();
    }

    /**
     * Linear match on slot number. It returns null when the selected slot is not listed, which
     * hides the detail line and blocks SELL.
     */
    private ItemSlotEntry selectedEntry() {
        for (ItemSlotEntry e : itemEntries) if (e.slot() == selectedSlot) return e;
        return null;
    }

    /** Resolves an item's price client-side for display; a negative value means unpriced. */
    private static int resolveClientPrice(ItemStack stack) {
        // The price lookup is passed as a method reference into the cached client table, and any
        // negative result means the stack is left out of the grid.
        return MerchantSellPriceResolver.resolve(
                stack, VanillaItemPriceClientCache::getRawEntry,
                true);
    }

    /**
     * Before the first snapshot, or if the selected id is not among the headers, the plain
     * inventory label is shown.
     */
    private String selectedSourceLabel() {
        for (var h : sources) {
            if (h.id().equals(selectedSourceId)) return h.label().getString();
        }
        return Component.m_237115_("gui.aylelrpgleveling.item_source.inventory").getString();
    }

    /**
     * The upper bound is size - maxVisible, floored at 0. For example, 12 entries with 8 visible
     * allow offsets 0..4, and 5 entries allow only 0.
     */
    private void clampScroll() {
        int max = Math.max(0, itemEntries.size() - maxVisible);
        scrollOffset = Math.max(0, Math.min(scrollOffset, max));
    }

    /**
     * The view and page are taken from the reply itself, so the title and arrows show what the
     * server returned even if it differs from what was asked.
     */
    public void receiveRegistryPage(TopCustomersData.RegistryPage page) {
        if (page == null) return;
        this.currentRegistryPage = page;
        this.topView = page.view();
        this.topPage = page.page();
        this.topScrollOffset = 0;
        this.topDataLoaded = true;
    }

    private void requestRegistryPage(int view, int page) {
        // Clearing the flag here blocks the Top arrows until the reply arrives, so a rapid double
        // click cannot request from a stale page number.
        this.topDataLoaded = false; // show loading text until data arrives
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
            new PacketClientToServerRequestTopCustomers(view, page)
        );
    }

    /** How many table rows fit between the title and the footer. */
    private int topVisibleRows() {
        // The list top repeats renderTopContent's arithmetic (cy + 16 + 4 + 6 = T+52) and navY
        // repeats the action row (T+278), giving (278 - 6 - 52) / 11 = 20 rows. At least one row
        // is returned.
        int listTop = f_97736_ + TITLEBAR_H + 10 + 16 + 4 + 6;
        int navY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;
        return Math.max(1, (navY - 6 - listTop) / TOP_ROW_H);
    }

    private void clampTopScroll() {
        // With no page yet the size is 0, so the offset clamps to 0.
        int size = currentRegistryPage == null ? 0 : currentRegistryPage.entries().size();
        int max = Math.max(0, size - topVisibleRows());
        topScrollOffset = Math.max(0, Math.min(topScrollOffset, max));
    }

    @Override
    public boolean m_7933_(int key, int scan, int mod) {
        // Key code 256 backs out one level at a time: an open dropdown first, then any
        // non-dialogue mode, and only from DIALOGUE does it call m_7379_. It is always consumed.
        if (key == 256) {
            if (sourceDropdownOpen)        sourceDropdownOpen = false;
            else if (currentMode != Mode.DIALOGUE) currentMode = Mode.DIALOGUE; // one step at a time
            else m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mod);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only the sign of delta counts, so each wheel event moves one row whatever its magnitude.
        // A positive delta lowers the offset toward the top.
        if (currentMode == Mode.SHOP) {
            scrollOffset -= (int) Math.signum(delta);
            clampScroll();
            return true;
        }
        if (currentMode == Mode.TOP) {
            topScrollOffset -= (int) Math.signum(delta);
            clampTopScroll();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {

        // Source-dropdown overlay is modal
        if (currentMode == Mode.SHOP && sourceDropdownOpen) {
            sourceDropdownOpen = false;
            int dx = f_97735_ + CONTENT_X;
            int dy = sourceBtnY + SOURCE_ROW_H + 1, dw = sourceDropdownWidth();
            for (int i = 0; i < sources.size(); i++) {
                // Row geometry matches renderSourceDropdown: rows start 2 pixels into the box and
                // are SOURCE_ROW_H apart, with an exclusive bottom edge so neighbouring rows never
                // both match.
                int ry = dy + 2 + i * SOURCE_ROW_H;
                if (mx >= dx && mx <= dx + dw && my >= ry && my < ry + SOURCE_ROW_H) {
                    String id = sources.get(i).id();
                    if (!id.equals(selectedSourceId)) {
                        selectedSlot = -1;
                        resultMessage = null;
                        requestSourceContents(id);
                    }
                    break;
                }
            }
            return true;
        }

        // Mode tab buttons — clicking toggles back to DIALOGUE if already active
        if (isOverBtn(mx, my, btnShopX, btnShopY, BTN_H)) {
            // The Shop tab toggles. Either way, selection, scroll, status, dropdown and sale
            // speech are reset, and a grid request is sent only when entering.
            currentMode = (currentMode == Mode.SHOP) ? Mode.DIALOGUE : Mode.SHOP;
            selectedSlot = -1; scrollOffset = 0; resultMessage = null; sourceDropdownOpen = false;
            shopSpeech = null;
            if (currentMode == Mode.SHOP) requestSourceContents(selectedSourceId);
            return true;
        }
        if (isOverBtn(mx, my, btnNotorietyX, btnNotorietyY, BTN_H)) {
            if (currentMode == Mode.NOTORIETY) currentMode = Mode.DIALOGUE;
            else { currentMode = Mode.NOTORIETY; sourceDropdownOpen = false; notorietyPanel.open(); }
            return true;
        }
        if (currentMode == Mode.NOTORIETY) {
            // BACK is tested before the panel so the panel never sees clicks on the shared back
            // button.
            if (isOverBtn(mx, my, btnBackX, btnBackY, BTN_H)) { currentMode = Mode.DIALOGUE; return true; }
            if (notorietyPanel.mouseClicked(mx, my)) return true;
        }
        // Entering Top always starts at the first view and page, so the last viewed registry is
        // not restored.
        if (isOverBtn(mx, my, btnTopX, btnTopY, BTN_H_TALL)) {
            if (currentMode == Mode.TOP) currentMode = Mode.DIALOGUE;
            else { currentMode = Mode.TOP; requestRegistryPage(TopCustomersData.VIEW_ITEMS_SOLD, 0); }
            return true;
        }
        if (isOverBtn(mx, my, btnRumorX, btnRumorY, BTN_H)) {
            // Rumors re-roll on every click
            currentMode = Mode.RUMOR;
            pickRumor();
            return true;
        }
        if (isOverBtn(mx, my, btnMarketX, btnMarketY, BTN_H)) {
            currentMode = (currentMode == Mode.MARKET) ? Mode.DIALOGUE : Mode.MARKET;
            return true;
        }
        if (isOverBtn(mx, my, btnCloseX, btnCloseY, BTN_H)) { m_7379_(); return true; }

        // Market action button
        if (currentMode == Mode.MARKET && MerchantEconomyHandler.isMarketAvailable()) {
            int cx = f_97735_ + CONTENT_X;
            if (isOverAutoBtn(mx, my, cx + CONTENT_W / 2, btnEnterMarketY, BTN_H, t("btn.enter_market"))) {
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestOpenMarket());
                return true;
            }
        }

        // DIALOGUE: NEXT greeting page (the last page has no button)
        if (currentMode == Mode.DIALOGUE && greetingPage < greetingParagraphs().size() - 1
                && isOverBtn(mx, my, btnNextX, btnNextY, BTN_H)) {
            // The guard above allows NEXT only while a later page exists, matching the drawing,
            // which hides the button on the last page.
            greetingPage++;
            return true;
        }

        if (currentMode == Mode.SHOP) {
            // Source-switcher button
            if (isOverSourceButton(mx, my)) {
                // This branch only opens the dropdown, since a click while it is open was consumed
                // by the modal branch. With no headers yet it stays closed.
                sourceDropdownOpen = !sources.isEmpty(); return true;
            }
            ItemSlotEntry selected = selectedEntry();
            // SELL button
            if (selected != null && isOverBtn(mx, my, btnSellX, btnSellY, BTN_H)) {
                // The request carries the source, the slot and the item, and whether the whole
                // stack is sold. The selection is cleared at once and a pending status shown until
                // a reply arrives.
                boolean wholeStack = m_96638_(); // shift = sell whole stack
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestSellItem(selectedSourceId, selectedSlot,
                        selected.stack().m_41720_(), wholeStack));
                selectedSlot = -1;
                resultMessage = t("pending");
                resultColor = C_TEXT_MUTED;
                return true;
            }
            // BACK to dialogue
            if (isOverBtn(mx, my, btnBackX, btnBackY, BTN_H)) {
                // BACK leaves the selected source, scroll and grid contents as they are, so
                // reopening the shop resumes the same source.
                currentMode = Mode.DIALOGUE;
                selectedSlot = -1; resultMessage = null; shopSpeech = null;
                return true;
            }
            // Item list click
            int cx = f_97735_ + CONTENT_X;
            // The row rectangles match the drawing loop: same start, same 20-pixel step and the
            // same visible slice, so a click picks the row under the cursor. Clicking the selected
            // row again deselects it.
            int listW = CONTENT_W - 10;
            int listY = listAreaTop;
            int end = Math.min(scrollOffset + maxVisible, itemEntries.size());
            for (int i = scrollOffset; i < end; i++) {
                ItemSlotEntry e = itemEntries.get(i);
                if (mx >= cx && mx <= cx + listW && my >= listY && my <= listY + ITEM_ROW_H) {
                    selectedSlot = (selectedSlot == e.slot()) ? -1 : e.slot();
                    return true;
                }
                listY += ITEM_ROW_H + 2;
            }
        }

        // TOP: view arrows in the title bar + page arrows in the footer
        if (currentMode == Mode.TOP && topDataLoaded && currentRegistryPage != null) {
            // Arrows are live only once a page is loaded. The view arrows sit in the 16-pixel band
            // at the content top, and changing view always restarts at page 0.
            int cx = f_97735_ + CONTENT_X;
            int cy = f_97736_ + TITLEBAR_H + 10;
            int nw = 20;
            int viewPrevX = cx, viewNextX = cx + CONTENT_W - nw;
            if (mx >= viewPrevX && mx <= viewPrevX + nw && my >= cy && my <= cy + 16) {
                if (topView > TopCustomersData.VIEW_ITEMS_SOLD) requestRegistryPage(topView - 1, 0);
                return true;
            }
            if (mx >= viewNextX && mx <= viewNextX + nw && my >= cy && my <= cy + 16) {
                if (topView < TopCustomersData.VIEW_NOTORIETY) requestRegistryPage(topView + 1, 0);
                return true;
            }
            // Page arrows are placed as in renderTopPageNav: 20 pixels wide, 30 pixels either side
            // of the centre, and bounded by the page count from the last reply.
            int navY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;
            int prevX = cx + CONTENT_W / 2 - nw - 30;
            int nextX = cx + CONTENT_W / 2 + 30;
            if (mx >= prevX && mx <= prevX + nw && my >= navY && my <= navY + 16) {
                if (topPage > 0) requestRegistryPage(topView, topPage - 1);
                return true;
            }
            if (mx >= nextX && mx <= nextX + nw && my >= navY && my <= navY + 16) {
                if (topPage < currentRegistryPage.totalPages() - 1) requestRegistryPage(topView, topPage + 1);
                return true;
            }
        }

        // Clicks that hit nothing here are passed on to the superclass.
        return super.m_6375_(mx, my, btn);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {}

    /**
     * Drawing order sets layering: panel, title, portrait, sidebar background, content, sidebar
     * buttons, footer, then the item tooltip last so it lies above everything.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Cleared before the content draws so only a row hovered this frame can set a tooltip.
        hoveredItemStack = ItemStack.f_41583_;
        this.m_280273_(g);

        int l = f_97735_, t = f_97736_, w = f_97726_, h = f_97727_;

        // === BACKGROUND ===
        g.m_280509_(l, t, l + w, t + h, C_BG_OUTER);

        // Accent outer border (1px) + subtle dark inner (1px offset)
        g.m_280509_(l, t, l + w, t + 1, C_BORDER_ACC);
        // The accent frame lies on the outermost pixel and the dark frame two pixels in, leaving a
        // one-pixel gap of background between them.
        g.m_280509_(l, t + h - 1, l + w, t + h, C_BORDER_ACC);
        g.m_280509_(l, t, l + 1, t + h, C_BORDER_ACC);
        g.m_280509_(l + w - 1, t, l + w, t + h, C_BORDER_ACC);
        g.m_280509_(l + 2, t + 2, l + w - 2, t + 3, C_BORDER_DARK);
        g.m_280509_(l + 2, t + h - 3, l + w - 2, t + h - 2, C_BORDER_DARK);
        g.m_280509_(l + 2, t + 2, l + 3, t + h - 2, C_BORDER_DARK);
        g.m_280509_(l + w - 3, t + 2, l + w - 2, t + h - 2, C_BORDER_DARK);

        // === TITLE BAR ===
        g.m_280509_(l + 1, t + 1, l + w - 1, t + TITLEBAR_H + 1, C_TITLEBAR);
        // The NPC name is centred by its measured width and drawn again in the footer.
        g.m_280509_(l + 1, t + TITLEBAR_H + 1, l + w - 1, t + TITLEBAR_H + 2, C_BORDER_ACC);
        String nn = f_97732_.getNpcName();
        g.m_280056_(this.f_96547_, nn, l + (w - this.f_96547_.m_92895_(nn)) / 2, t + 5, C_TEXT_TITLE, false);

        // === PORTRAIT PANEL ===
        int ppX1 = l + 1, ppY1 = t + TITLEBAR_H + 2;
        // The portrait column runs from below the title bar to the footer. The entity is anchored
        // at two thirds of that height, with offsets taken from the mouse position.
        int ppX2 = l + PORTRAIT_W + 1, ppY2 = t + h - FOOTER_H - 1;
        g.m_280509_(ppX1, ppY1, ppX2, ppY2, C_PORTRAIT_BG);
        g.m_280509_(ppX2, ppY1, ppX2 + 1, ppY2, C_BORDER_ACC);
        if (portraitEntity != null) {
            int pcx = ppX1 + PORTRAIT_W / 2, pcy = ppY1 + (ppY2 - ppY1) * 2 / 3;
            InventoryScreen.m_274545_(g, pcx, pcy, 31,
                (float) pcx - mouseX, (float)(pcy - 20) - mouseY, portraitEntity);
        }

        // === SIDEBAR ===
        int sX = l + w - SIDEBAR_W - 1;
        // The sidebar starts one pixel left of the button column, so buttons at sidebarX + 5 sit
        // inside it.
        g.m_280509_(sX, t + TITLEBAR_H + 2, sX + 1, t + h - FOOTER_H - 1, C_BORDER_ACC);
        g.m_280509_(sX + 1, t + TITLEBAR_H + 2, l + w - 1, t + h - FOOTER_H - 1, C_SIDEBAR);

        // === CONTENT AREA ===
        renderContentArea(g, mouseX, mouseY, l, t);

        // === SIDEBAR (gauge, Shop, Notoriety, Top, Rumors, Market, then Close) ===
        NpcNotorietyGaugeRenderer.render(g, f_96547_,
            btnShopX, notorietyGaugeY, BTN_W, CalnotiaRPGAPI.getClientNpcNotoriety("item_buyer"));
        // The gauge is drawn at the Shop button's x and with BTN_W, so it lines up with the
        // buttons below it.
        renderBtn(g, mouseX, mouseY, btnShopX, btnShopY, BTN_H, t("btn.shop"), currentMode == Mode.SHOP);
        renderBtn(g, mouseX, mouseY, btnNotorietyX, btnNotorietyY, BTN_H,
                t("btn.notoriety"), currentMode == Mode.NOTORIETY);
        renderTallBtn(g, mouseX, mouseY, btnTopX, btnTopY,
            t("btn.top_line1"), t("btn.top_line2"), currentMode == Mode.TOP);
        renderBtn(g, mouseX, mouseY, btnRumorX, btnRumorY, BTN_H, t("btn.rumors"), currentMode == Mode.RUMOR);
        renderBtn(g, mouseX, mouseY, btnMarketX, btnMarketY, BTN_H, t("btn.market"), currentMode == Mode.MARKET);
        renderBtn(g, mouseX, mouseY, btnCloseX, btnCloseY, BTN_H, t("btn.close"), false);

        // === FOOTER ===
        int fy = t + h - FOOTER_H - 1;
        // The footer overlays the bottom 14 pixels, covering the lower ends of the portrait and
        // sidebar fills.
        g.m_280509_(l + 1, fy, l + w - 1, fy + 1, C_BORDER_ACC);
        g.m_280509_(l + 1, fy + 1, l + w - 1, t + h - 1, C_FOOTER);
        g.m_280056_(this.f_96547_, nn, l + 8, fy + 3, C_TEXT_GOLD, false);

        // ItemStack tooltip
        if (!hoveredItemStack.m_41619_()) {
            // Drawn after the footer so the tooltip of a hovered grid row is not covered by later
            // fills.
            g.m_280153_(this.f_96547_, hoveredItemStack, mouseX, mouseY);
        }

        this.m_280072_(g, mouseX, mouseY);
    }

    /**
     * One branch per mode. Buttons and overlays that belong to a mode are drawn here, so they are
     * absent in every other mode.
     */
    private void renderContentArea(GuiGraphics g, int mouseX, int mouseY, int l, int t) {
        int cx = l + CONTENT_X;
        int cy = t + TITLEBAR_H + 10;

        switch (currentMode) {
            case DIALOGUE -> {
                List<String> paragraphs = greetingParagraphs();
                // greetingPage is clamped here because the paragraph count is read again every
                // frame.
                int page = Math.max(0, Math.min(greetingPage, paragraphs.size() - 1));
                renderWrappedText(g, paragraphs.get(page), cx, cy, CONTENT_W, C_TEXT_MAIN);
                if (paragraphs.size() > 1) {
                    String counter = (page + 1) + " / " + paragraphs.size();
                    // The page counter is right-aligned on the NEXT row and appears only for
                    // multi-page greetings.
                    g.m_280056_(f_96547_, counter, cx + CONTENT_W - f_96547_.m_92895_(counter),
                        btnNextY + 4, C_TEXT_MUTED, false);
                    // Only show the button when it leads somewhere — the last page has no NEXT
                    if (page < paragraphs.size() - 1) {
                        renderBtn(g, mouseX, mouseY, btnNextX, btnNextY, BTN_H, t("btn.next"), false);
                    }
                }
            }

            case RUMOR -> {
                renderWrappedText(g, rumorText, cx, cy, CONTENT_W, C_TEXT_MAIN);
            }


            case SHOP -> {
                // A sale reaction replaces the two default shop lines until the shop tab is
                // toggled or left with BACK.
                renderWrappedText(g, shopSpeech != null ? shopSpeech
                    : Component.m_237115_(K + "dialog.shop.1").getString() + " "
                      + Component.m_237115_(K + "dialog.shop.2").getString(),
                    cx, cy, CONTENT_W, C_TEXT_MAIN);

                // Source switcher
                renderSourceButton(g, mouseX, mouseY);

                // Item list header separator
                g.m_280509_(cx, listStartY - 8, cx + CONTENT_W, listStartY - 7, C_SEP);
                // The detail line shows the unit price. For example, a stack of 5 at 12 each adds
                // a stack_total line formatted with 60, the currency and 5.
                ItemSlotEntry selectedLine = selectedEntry();
                if (selectedLine != null) {
                    ItemStack sel = selectedLine.stack();
                    int val = selectedLine.sellValue();
                    String cur = MerchantEconomyHandler.getCurrencySymbol().getString();
                    String label = sel.m_41786_().getString() + "  ->  " + val + " " + cur;
                    if (sel.m_41613_() > 1) label += "  " + Component.m_237110_(K + "stack_total", val * sel.m_41613_(), cur, sel.m_41613_()).getString();
                    g.m_280056_(f_96547_, label, cx, listStartY - 6, C_GREEN, false);
                }

                // Rows leave 10 pixels on the right so the 6-pixel scrollbar does not overlap
                // them.
                int listW = CONTENT_W - 10;

                if (itemEntries.isEmpty()) {
                    renderWrappedText(g, t("no_items"), cx, listAreaTop, listW, C_TEXT_MUTED);
                } else {
                    int listY = listAreaTop;
                    int end = Math.min(scrollOffset + maxVisible, itemEntries.size());
                    hoveredItemStack = ItemStack.f_41583_;
                    for (int i = scrollOffset; i < end; i++) {
                        ItemSlotEntry e = itemEntries.get(i);
                        // Hover is suppressed while the dropdown is open, so rows under the
                        // overlay neither highlight nor set the tooltip.
                        boolean hov = !sourceDropdownOpen && mouseX >= cx && mouseX <= cx + listW
                                && mouseY >= listY && mouseY <= listY + ITEM_ROW_H;
                        boolean sel = e.slot() == selectedSlot;
                        int bg = sel ? C_BTN_ACTIVE : (hov ? C_BTN_HOVER : C_BTN_BG);
                        g.m_280509_(cx, listY, cx + listW, listY + ITEM_ROW_H, bg);
                        g.m_280509_(cx, listY, cx + listW, listY + 1, C_BTN_BORDER);
                        g.m_280509_(cx, listY + ITEM_ROW_H - 1, cx + listW, listY + ITEM_ROW_H, C_BTN_BORDER);
                        g.m_280480_(e.stack(), cx + 1, listY + 1);
                        String cur = MerchantEconomyHandler.getCurrencySymbol().getString();
                        String name = e.stack().m_41613_() > 1
                            ? e.displayName() + "  \u00d7" + e.stack().m_41613_() : e.displayName();
                        // The icon sits at cx + 1 and the text at cx + 22; the label, with count
                        // and price, is limited to listW - 26 pixels.
                        String lbl = f_96547_.m_92834_(name + "  [" + e.sellValue() + " " + cur + "]", listW - 26);
                        g.m_280056_(f_96547_, lbl, cx + 22, listY + 5, sel ? C_TEXT_TITLE : C_TEXT_MAIN, false);
                        if (hov) hoveredItemStack = e.stack();
                        listY += ITEM_ROW_H + 2;
                    }
                    // Example: 20 entries, 8 visible and a 164-pixel track give a 65-pixel thumb
                    // (floored at 14). With maxOff 12 and offset 6, it starts 99 * 6 / 12 = 49
                    // pixels down.
                    if (itemEntries.size() > maxVisible) {
                        int tx = cx + CONTENT_W - SCROLLBAR_W;
                        int ty = listAreaTop, th = listAreaH;
                        g.m_280509_(tx, ty, tx + SCROLLBAR_W, ty + th, C_SCROLL_TRACK);
                        g.m_280509_(tx, ty, tx + 1, ty + th, C_SCROLL_THUMB);
                        int thumbH = Math.max(14, th * maxVisible / itemEntries.size());
                        int maxOff = itemEntries.size() - maxVisible;
                        int thumbY = ty + (maxOff > 0 ? (th - thumbH) * scrollOffset / maxOff : 0);
                        g.m_280509_(tx + 1, thumbY, tx + SCROLLBAR_W - 1, thumbY + thumbH, C_SCROLL_THUMB);
                    }
                }

                // Result message
                if (resultMessage != null) {
                    // The status is centred 14 pixels above the button row; the sell hint sits 10
                    // pixels higher when a row is selected.
                    drawCentered(g, resultMessage, cx + CONTENT_W / 2, btnSellY - 14, resultColor);
                }

                // Action buttons
                renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, BTN_H, t("btn.back"), false);
                if (selectedSlot >= 0) {
                    // The SELL label switches on the same modifier check the click uses, so the
                    // text matches what a click will send.
                    renderBtn(g, mouseX, mouseY, btnSellX, btnSellY, BTN_H,
                        m_96638_() ? t("btn.sell_stack") : t("btn.sell"), false);
                    drawCentered(g, t("sell_hint"), cx + CONTENT_W / 2, btnSellY - 24, C_TEXT_MUTED);
                }

                // Drawn last in SHOP so the dropdown overlays the grid rows and buttons drawn
                // before it.
                renderSourceDropdown(g, mouseX, mouseY);
            }

            case MARKET -> {
                // Availability is checked every frame, and the same check gates the ENTER click,
                // so the button and its hit area appear and disappear together.
                boolean econPresent = MerchantEconomyHandler.isMarketAvailable();
                String key = econPresent ? "dialog.market." : "dialog.market_absent.";
                String text = Component.m_237115_(K + key + "1").getString() + " "
                    + Component.m_237115_(K + key + "2").getString() + " "
                    + Component.m_237115_(K + key + "3").getString();
                renderWrappedText(g, text, cx, cy, CONTENT_W, C_TEXT_MAIN);
                if (econPresent) {
                    renderAutoBtn(g, mouseX, mouseY, cx + CONTENT_W / 2, btnEnterMarketY, BTN_H, t("btn.enter_market"));
                }

            }

            case NOTORIETY -> {
                // The panel gets the height from the content top to 8 pixels above BACK, so its
                // contents stop above the button.
                notorietyPanel.render(g, f_96547_, cx, cy, CONTENT_W, btnBackY - 8 - cy, mouseX, mouseY);
                renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, BTN_H, t("btn.back"), false);
            }

            case TOP -> renderTopContent(g, mouseX, mouseY, cx, cy);
        }
    }

    // ── Top tab ───────────────────────────────────────────────────────────────

    private void renderTopContent(GuiGraphics g, int mouseX, int mouseY, int cx, int cy) {
        // Arrow width shared by the view arrows and the page arrows, matching the 20 used in the
        // click handler.
        int nw = 20;

        // Any unrecognised view number falls back to the items title.
        String viewTitle = switch (topView) {
            case TopCustomersData.VIEW_VALUE_EARNED -> t("top.title_value");
            case TopCustomersData.VIEW_BIGGEST_SALE -> t("top.title_biggest");
            case TopCustomersData.VIEW_WEALTH -> t("top.title_wealth");
            case TopCustomersData.VIEW_NOTORIETY -> t("top.title_notoriety");
            default -> t("top.title_items");
        };
        // The arrows dim at the ends of the view range, mirroring the bounds the click handler
        // enforces.
        renderNavBtn(g, mouseX, mouseY, cx, cy, nw, "<", topView > TopCustomersData.VIEW_ITEMS_SOLD);
        drawCentered(g, viewTitle, cx + CONTENT_W / 2, cy + 4, C_TEXT_GOLD);
        renderNavBtn(g, mouseX, mouseY, cx + CONTENT_W - nw, cy, nw, ">", topView < TopCustomersData.VIEW_NOTORIETY);

        // The separator sits 20 pixels below the content top; the table starts 6 below it (T+52),
        // the same origin topVisibleRows assumes.
        int sepY = cy + 16 + 4;
        g.m_280509_(cx, sepY, cx + CONTENT_W, sepY + 1, C_SEP);

        // While a request is outstanding, only the title, arrows and loading text show; the
        // previous page is not drawn.
        if (!topDataLoaded || currentRegistryPage == null) {
            drawCentered(g, t("top.loading"), cx + CONTENT_W / 2, sepY + 20, C_TEXT_MUTED);
            return;
        }

        TopCustomersData.RegistryPage page = currentRegistryPage;
        int startY = sepY + 6;
        int navY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;

        // An empty page still gets page navigation. The wealth view explains missing economy
        // support instead of saying the list is empty.
        if (page.entries().isEmpty()) {
            // Wealth view is empty when no economy is available
            boolean econMissing = topView == TopCustomersData.VIEW_WEALTH && !page.econAvailable();
            if (econMissing) {
                renderWrappedText(g, t("top.wealth_unavailable"), cx, startY + 6, CONTENT_W, C_TEXT_MUTED);
            } else {
                drawCentered(g, t("top.empty"), cx + CONTENT_W / 2, startY + 10, C_TEXT_MUTED);
            }
            renderTopPageNav(g, mouseX, mouseY, cx, navY, nw, page);
            return;
        }
        // Clamped before drawing because the page may have fewer rows than the previous one.
        clampTopScroll();
        int rows = topVisibleRows();
        int total = page.entries().size();
        boolean bar = total > rows;
        // When not every row fits, the value column shifts left by the scrollbar width so values
        // do not overlap it.
        int listW = bar ? CONTENT_W - SCROLLBAR_W : CONTENT_W;

        // Only the items-sold view shows a bare count; the other views add the currency symbol,
        // and notoriety uses its own format.
        boolean showCurrency = topView != TopCustomersData.VIEW_ITEMS_SOLD;
        String cur = MerchantEconomyHandler.getCurrencySymbol().getString();

        int end = Math.min(topScrollOffset + rows, total);
        for (int i = topScrollOffset; i < end; i++) {
            TopCustomersData.RegistryEntry e = page.entries().get(i);
            int rowY = startY + (i - topScrollOffset) * TOP_ROW_H;
            // Rank 1 gets the gold colour; all other rows use the main text colour.
            int textColor = e.rank() == 1 ? C_TEXT_GOLD : C_TEXT_MAIN;
            String rankLabel = "#" + e.rank();
            // "name — detail" when there is an extra contextual line
            boolean notorietyView = topView == TopCustomersData.VIEW_NOTORIETY;
            // Notoriety view: the right column shows the detail plus the grouped value.
            String valLabel = notorietyView
                ? Component.m_237110_(K + "top.notoriety_value", e.detail(), groupDigits(e.value())).getString()
                : showCurrency ? e.value() + " " + cur : String.valueOf(e.value());
            int rankW = f_96547_.m_92895_(rankLabel) + 6;
            int valW  = f_96547_.m_92895_(valLabel);
            // Outside the notoriety view a non-empty detail is joined to the name, since there the
            // detail is not in the value column.
            String nameText = (!e.detail().isEmpty() && !notorietyView) ? e.playerName() + " — " + e.detail() : e.playerName();
            // The name gets the width left after rank and value plus 8 pixels of gaps, but never
            // less than 10 pixels.
            String nameLabel = f_96547_.m_92834_(nameText, Math.max(10, listW - rankW - valW - 8));

            g.m_280056_(f_96547_, rankLabel, cx, rowY, C_TEXT_MUTED, false);
            g.m_280056_(f_96547_, nameLabel, cx + rankW, rowY, textColor, false);
            g.m_280056_(f_96547_, valLabel, cx + listW - valW, rowY, textColor, false);
        }
        if (bar) {
            // The track height is rows * 11, the visible table. For example, 30 entries in 20 rows
            // give a thumb of 220 * 20 / 30 = 146 pixels.
            int tx = cx + CONTENT_W - SCROLLBAR_W, ty = startY, th = rows * TOP_ROW_H;
            g.m_280509_(tx, ty, tx + SCROLLBAR_W, ty + th, C_SCROLL_TRACK);
            g.m_280509_(tx, ty, tx + 1, ty + th, C_SCROLL_THUMB);
            int thumbH = Math.max(14, th * rows / total);
            int maxOff = total - rows;
            int thumbY = ty + (maxOff > 0 ? (th - thumbH) * topScrollOffset / maxOff : 0);
            g.m_280509_(tx + 1, thumbY, tx + SCROLLBAR_W - 1, thumbY + thumbH, C_SCROLL_THUMB);
        }

        renderTopPageNav(g, mouseX, mouseY, cx, navY, nw, page);
    }

    /** Page arrows + "page / total" counter, shared by all loaded Top views. */
    private void renderTopPageNav(GuiGraphics g, int mouseX, int mouseY, int cx, int navY,
                                  int nw, TopCustomersData.RegistryPage page) {
        // The page arrows sit 30 pixels either side of the centre, with the "page / total" counter
        // between them; the page is shown one-based.
        int prevX = cx + CONTENT_W / 2 - nw - 30;
        int nextX = cx + CONTENT_W / 2 + 30;
        renderNavBtn(g, mouseX, mouseY, prevX, navY, nw, "<", page.page() > 0);
        drawCentered(g, (page.page() + 1) + " / " + page.totalPages(),
            cx + CONTENT_W / 2, navY + 4, C_TEXT_MAIN);
        renderNavBtn(g, mouseX, mouseY, nextX, navY, nw, ">", page.page() < page.totalPages() - 1);
    }

    // ── Source dropdown ──────────────────────────────────────────────────────

    // Anchored at the left of the content area, width capped at the content width.
    private String sourceButtonLabel() { return Component.m_237110_(K + "source", selectedSourceLabel()).getString() + " ▼"; }
    /**
     * Width is the label plus 12 pixels of padding, capped at the content width; the label is
     * limited to bw - 8 when drawn.
     */
    private int sourceButtonWidth() { return Math.min(CONTENT_W, f_96547_.m_92895_(sourceButtonLabel()) + 12); }
    private boolean isOverSourceButton(double mx, double my) {
        int bx = f_97735_ + CONTENT_X;
        // Used for both hover and click, so the hover highlight and the click area agree.
        return mx >= bx && mx <= bx + sourceButtonWidth()
            && my >= sourceBtnY && my <= sourceBtnY + SOURCE_ROW_H;
    }
    private int sourceDropdownWidth() {
        // The dropdown is at least as wide as the button and widens to the longest header, capped
        // at CONTENT_W.
        int w = sourceButtonWidth();
        for (var h : sources) w = Math.max(w, f_96547_.m_92895_(h.label().getString()) + 12);
        return Math.min(CONTENT_W, w);
    }

    /** The "Source: <current> ▼" button (on top of the item grid). */
    private void renderSourceButton(GuiGraphics g, int mx, int my) {
        // Hover is disabled while the dropdown is open, since that click closes the dropdown
        // instead of toggling it.
        int bx = f_97735_ + CONTENT_X, bw = sourceButtonWidth();
        boolean hov = !sourceDropdownOpen && isOverSourceButton(mx, my);
        g.m_280509_(bx, sourceBtnY, bx + bw, sourceBtnY + SOURCE_ROW_H, hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, sourceBtnY, bx + bw, sourceBtnY + 1, C_BTN_BORDER);
        g.m_280509_(bx, sourceBtnY + SOURCE_ROW_H - 1, bx + bw, sourceBtnY + SOURCE_ROW_H, C_BTN_BORDER);
        g.m_280509_(bx, sourceBtnY, bx + 1, sourceBtnY + SOURCE_ROW_H, C_BTN_BORDER);
        g.m_280509_(bx + bw - 1, sourceBtnY, bx + bw, sourceBtnY + SOURCE_ROW_H, C_BTN_BORDER);
        g.m_280056_(f_96547_, f_96547_.m_92834_(sourceButtonLabel(), bw - 8), bx + 6, sourceBtnY + (SOURCE_ROW_H - 8) / 2, C_TEXT_MAIN, false);
    }

    /** Open dropdown listing the available sources. */
    private void renderSourceDropdown(GuiGraphics g, int mx, int my) {
        // Drawing is skipped when closed or when there are no headers, matching the click handler,
        // which never opens it without headers.
        if (!sourceDropdownOpen || sources.isEmpty()) return;
        int dx = f_97735_ + CONTENT_X, dy = sourceBtnY + SOURCE_ROW_H + 1, dw = sourceDropdownWidth();
        // Height is one row per source plus 2 pixels of padding at top and bottom.
        int dh = sources.size() * SOURCE_ROW_H + 4;
        g.m_280168_().m_85836_();
        // The drawing is wrapped in a transform that lifts it by 300 on z, so the overlay lies
        // above the grid rows and their item icons.
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        g.m_280509_(dx, dy, dx + dw, dy + dh, C_BORDER_DARK);
        g.m_280509_(dx + 1, dy + 1, dx + dw - 1, dy + dh - 1, C_SIDEBAR);
        for (int i = 0; i < sources.size(); i++) {
            var h = sources.get(i);
            int ry = dy + 2 + i * SOURCE_ROW_H;
            boolean hov = mx >= dx && mx <= dx + dw && my >= ry && my < ry + SOURCE_ROW_H;
            boolean current = h.id().equals(selectedSourceId);
            // The current source keeps the active fill even when hovered, so the selection stays
            // visible while the mouse moves over it.
            if (current || hov)
                g.m_280509_(dx + 1, ry, dx + dw - 1, ry + SOURCE_ROW_H, current ? C_BTN_ACTIVE : C_BTN_HOVER);
            g.m_280056_(f_96547_, f_96547_.m_92834_(h.label().getString(), dw - 10),
                dx + 5, ry + (SOURCE_ROW_H - 8) / 2, current ? C_TEXT_TITLE : C_TEXT_MAIN, false);
        }
        g.m_280168_().m_85849_();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isOverBtn(double mx, double my, int bx, int by, int bh) {
        // Edges are inclusive and the width is always BTN_W, so every fixed-width button, the tall
        // one included, shares one hit rule.
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + bh;
    }

    /** Same as {@link #isOverBtn} but for auto-sized buttons centred on centerX. */
    private boolean isOverAutoBtn(double mx, double my, int centerX, int by, int bh, String lbl) {
        // Width is the label width plus 16, centred on centerX. This must stay identical to
        // renderAutoBtn or clicks miss the drawn button.
        int bw = f_96547_.m_92895_(lbl) + 16;
        int bx = centerX - bw / 2;
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    /** Renders a button whose width fits its label, centred on centerX. */
    private void renderAutoBtn(GuiGraphics g, int mx, int my, int centerX, int by, int bh, String lbl) {
        // Same width rule as isOverAutoBtn. The label is centred by half its width, independent of
        // the button's rounding.
        int bw = f_96547_.m_92895_(lbl) + 16;
        int bx = centerX - bw / 2;
        boolean hov = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
        int bg = hov ? C_BTN_HOVER : C_BTN_BG;
        g.m_280509_(bx, by, bx + bw, by + bh, bg);
        g.m_280509_(bx, by, bx + bw, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + bh - 1, bx + bw, by + bh, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + bh, C_BTN_BORDER);
        g.m_280509_(bx + bw - 1, by, bx + bw, by + bh, C_BTN_BORDER);
        g.m_280056_(f_96547_, lbl, centerX - f_96547_.m_92895_(lbl) / 2, by + (bh - 8) / 2, C_TEXT_MAIN, false);
    }

    /**
     * The active state overrides hover, so the current mode's tab stays highlighted under the
     * mouse.
     */
    private void renderBtn(GuiGraphics g, int mx, int my, int bx, int by, int bh, String lbl, boolean active) {
        boolean hov = isOverBtn(mx, my, bx, by, bh);
        int bg = active ? C_BTN_ACTIVE : (hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + BTN_W, by + bh, bg);
        g.m_280509_(bx, by, bx + BTN_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + bh - 1, bx + BTN_W, by + bh, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + bh, C_BTN_BORDER);
        g.m_280509_(bx + BTN_W - 1, by, bx + BTN_W, by + bh, C_BTN_BORDER);
        g.m_280056_(f_96547_, lbl, bx + (BTN_W - f_96547_.m_92895_(lbl)) / 2, by + (bh - 8) / 2, C_TEXT_MAIN, false);
    }

    /** Renderizza un bottone a 2 righe (per bottoni "lunghi" nella sidebar). */
    private void renderTallBtn(GuiGraphics g, int mx, int my, int bx, int by, String line1, String line2, boolean active) {
        // The two lines are drawn at +4 and +14 inside the 26-pixel body, each centred on its own
        // width.
        boolean hov = isOverBtn(mx, my, bx, by, BTN_H_TALL);
        int bg = active ? C_BTN_ACTIVE : (hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + BTN_W, by + BTN_H_TALL, bg);
        g.m_280509_(bx, by, bx + BTN_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H_TALL - 1, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx + BTN_W - 1, by, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280056_(f_96547_, line1, bx + (BTN_W - f_96547_.m_92895_(line1)) / 2, by + 4, C_TEXT_MAIN, false);
        g.m_280056_(f_96547_, line2, bx + (BTN_W - f_96547_.m_92895_(line2)) / 2, by + 14, C_TEXT_MAIN, false);
    }

    /**
     * Renders a small navigation button of explicit width (for arrows in title-bar/footer).
     */
    private void renderNavBtn(GuiGraphics g, int mx, int my, int bx, int by, int bw, String lbl, boolean active) {
        // An inactive arrow never highlights and uses muted text. Its click is still consumed by
        // the handler but changes nothing.
        boolean hov = active && mx >= bx && mx <= bx + bw && my >= by && my <= by + 16;
        int bg = !active ? C_BTN_BG : (hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + bw, by + 16, bg);
        g.m_280509_(bx, by, bx + bw, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + 16 - 1, bx + bw, by + 16, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + 16, C_BTN_BORDER);
        g.m_280509_(bx + bw - 1, by, bx + bw, by + 16, C_BTN_BORDER);
        g.m_280056_(f_96547_, lbl, bx + bw / 2 - f_96547_.m_92895_(lbl) / 2, by + 4,
            active ? C_TEXT_MAIN : C_TEXT_MUTED, false);
    }

    /**
     * Centres by half the measured width; odd widths round toward the left.
     */
    private void drawCentered(GuiGraphics g, String text, int cx, int y, int color) {
        g.m_280056_(this.f_96547_, text, cx - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    private void renderWrappedText(GuiGraphics g, String text, int x, int y, int maxW, int color) {
        // Lines break only at single spaces and advance 11 pixels each. Newlines are not treated
        // as breaks, and a word wider than maxW is placed on its own line unsplit.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int curY = y;
        for (String word : words) {
            String test = line.isEmpty() ? word : line + " " + word;
            // When adding the word overflows, the line so far is drawn and the word starts the
            // next line.
            if (f_96547_.m_92895_(test) > maxW) {
                g.m_280056_(f_96547_, line.toString(), x, curY, color, false);
                curY += 11;
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        // The trailing partial line is drawn only if non-empty, so empty text draws nothing.
        if (!line.isEmpty()) {
            g.m_280056_(f_96547_, line.toString(), x, curY, color, false);
        }
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean m_7043_() { return false; }
}
