/*
 * Draws and drives one container screen for the class-master NPC, which switches among seven
 * content pages held in currentMode: greeting, card fusion, notoriety, rumors, and three
 * server-paged rankings (class levels, world feats and class kills). Button and list positions are
 * computed once from the panel origin, and the render pass and the click handler both read them,
 * so hit boxes match what is drawn. Fusion reads class-card stacks from a revisioned client
 * snapshot cache, lets the player pick two entries and sends their source ids and slots to the
 * server. Each ranking page sends a request packet and shows a loading line until a public receive
 * method stores the reply; scrolling within the reply is local.
 */
package com.calnotia.aylelrpgleveling.client.gui;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer;
import com.calnotia.aylelrpgleveling.api.PlayerItemSourceSnapshotEntry;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel;
import com.calnotia.aylelrpgleveling.api.client.PlayerItemSourceSnapshotClientCache;
import com.calnotia.aylelrpgleveling.classes.fusion.ClassCardFusionManager;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;
import com.calnotia.aylelrpgleveling.data.ClassRankingData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.menu.ClassMasterFusionMenu;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassKillRanking;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassRanking;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestFusion;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestWorldFeatPage;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The panel is 480 by 320 pixels: a portrait strip on the left, a button sidebar on the right, and
 * the mode-dependent content area between them, all of which renderContentArea draws.
 */
public class ClassMasterFusionScreen extends AbstractContainerScreen<ClassMasterFusionMenu> {

    /**
     * The mode picks what renderContentArea draws and which click branches apply. ESC and every
     * Back button return to DIALOGUE. The Fuse, Notoriety, Pantheon, Feats and Kills buttons each
     * toggle back to DIALOGUE when their mode is already active, while Rumors always stays in
     * RUMOR.
     */
    private enum Mode { DIALOGUE, FUSION, NOTORIETY, RUMOR, RANKING, FEATS, KILLS }

    /** Notoriety page panel. */
    private final NpcNotorietyPagePanel notorietyPanel =
            new NpcNotorietyPagePanel(
                    "class_master",
                    Component.m_237115_("gui.aylelrpgleveling.notoriety_page.npc.class_master"));

    /**
     * This is a per-instance field, so every newly constructed screen opens on the greeting page.
     */
    private Mode currentMode = Mode.DIALOGUE;

    // --- Layout ---
    private static final int SIDEBAR_W = 120;   // right sidebar width
    private static final int PORTRAIT_W = 60;   // left portrait area width
    /**
     * 65 is five pixels past the 60-pixel portrait strip. 65 + 285 = 350, which leaves a gap
     * before the sidebar divider at 480 - 120 - 1 = 359.
     */
    private static final int CONTENT_X = 65;
    private static final int CONTENT_W = 285;
    /**
     * The title bar height and the footer height offset the content origin (top + 16 + 10) and the
     * bottom button rows (bottom - 14 - 16 - 8 for Close, - 12 for Back).
     */
    private static final int TITLEBAR_H = 16;
    private static final int FOOTER_H = 14;

    private static final int BTN_W = 110;
    private static final int BTN_H = 16;
    /**
     * Tall buttons are 26 pixels high so that two label lines fit, drawn at +4 and +14 by
     * renderTallBtn.
     */
    private static final int BTN_H_TALL = 26;
    /**
     * The button origins below are filled in by the layout override and read by both the render
     * and the click code. They are valid only after that override has run.
     */
    private int btnFuseX, btnFuseY;
    private int btnNotorietyX, btnNotorietyY;
    /** Pantheon (class ranking) button. */
    private int btnPantheonX, btnPantheonY;
    /** World feats button. */
    private int btnFeatsX, btnFeatsY;
    /** Class kill ranking button. */
    private int btnKillsX, btnKillsY;
    private int btnRumorX, btnRumorY;
    private int btnCloseX, btnCloseY;
    /**
     * The notoriety gauge gets 34 pixels plus a 6-pixel gap above the first sidebar button.
     */
    private int notorietyGaugeY;

    // --- Fusion ---
    private int listStartY;
    /**
     * Back and Confirm are shared by several modes. The Pantheon and Feats receive toggles reuse
     * the Confirm row's y, and every ranking page draws its Back button at btnBackX/btnBackY.
     */
    private int btnConfirmX, btnConfirmY, btnBackX, btnBackY;
    /**
     * The selections hold CardSlotEntry keys, not stacks, so they survive list rebuilds.
     * pollCardSnapshot nulls a selection whose key is no longer in the list.
     */
    private String selectedKeyA = null;
    private String selectedKeyB = null;
    /** Ultima revisione snapshot vista: ridisegna la lista solo se cambia. */
    private int cardSnapshotRevision = Integer.MIN_VALUE;
    /**
     * A null message draws nothing. Confirm sets the pending text, and Back or the Fuse toggle
     * clears it.
     */
    private String resultMessage = null;
    /**
     * The default equals C_TEXT_MAIN's value. Confirm switches it to the muted color together with
     * the pending text.
     */
    private int resultColor = 0xFF3A2000;

    /** Card stacks offered for fusion, one entry per source slot. */
    private final List<CardSlotEntry> cardEntries = new ArrayList<>();

    /** One card stack at a given source slot (key = sourceId + '#' + slot). */
    private record CardSlotEntry(ItemStack stack, String sourceId, int slot, String displayName, int color) {
        /**
         * Joins the source id and the slot with '#'; for example, a source id s with slot 3 gives
         * "s#3". Equal keys mean the same physical stack, which canFuseSelected and the
         * double-selection logic depend on.
         */
        String key() { return sourceId + "#" + slot; }
    }

    // Fusion list scroll/layout state
    private int scrollOffset = 0;
    /**
     * The layout override sets a first estimate here, and the fusion render pass overwrites it
     * each frame as at least 1 from the space left below the risk line.
     */
    private int maxVisible = 0;
    /**
     * This is only used to seed maxVisible during layout: with btnBackY = top + 278 and listStartY
     * = top + 86 it is 174, giving 9 rows at 18 pixels.
     */
    private int listAreaH = 0;
    /** First card row's Y as last rendered, used for click hit-testing. */
    private int listRenderY = 0;

    // --- Pantheon / classifica ---
    private String rankingViewKey = "general";
    /**
     * The view keys come from each server reply. The title arrows cycle through them in list
     * order, and "general" is the key requested on entry.
     */
    private List<String> rankingViewKeys = new ArrayList<>();
    private List<ClassRankingData.ClassRankingEntry> rankingEntries = new ArrayList<>();
    private int rankingPage = 0;
    private int rankingTotalPages = 1;
    private int rankingTotal = 0;
    /**
     * False between a request and its reply. While it is false, renderRanking draws only the
     * loading line and Back, and the click handler ignores the arrows and the toggle.
     */
    private boolean rankingLoaded = false;
    private int rankingScroll = 0;
    private int rankingMaxVisible = 0;
    private int rankingListY = 0;
    /**
     * The same y is used for the page-arrow row of all three ranking pages. It is set in layout to
     * 20 pixels above Back.
     */
    private int rankingPageNavY = 0;

    /** Whether the player receives Pantheon announcements, echoed by the server. */
    private boolean rankingReceiving = true;
    /**
     * Recorded while rendering so clicks hit the toggle exactly as it was drawn. A width of 0, set
     * in the loading branch, makes the toggle hit test fail.
     */
    private int rankingToggleX = 0;
    private int rankingToggleW = 0;

    // --- World feats ---
    private String featViewKey = "";
    /**
     * Empty until the first reply. Entering Feats requests the empty key, and the reply's key
     * becomes featViewKey.
     */
    private List<String> featViewKeys = new ArrayList<>();
    /** Tab-group heads the title arrows cycle between. */
    private List<String> featArrowKeys = new ArrayList<>();
    /** Tab group of the current key — the content row's tab strip. */
    private List<String> featTabGroup = List.of();
    /**
     * The rows of the current page as sent by the server, already ranked. Only featScroll,
     * featMaxVisible and the render pass decide which of them show.
     */
    private List<WorldFeatSavedData.FeatRankingEntry> featEntries = new ArrayList<>();
    private int featPage = 0;
    private int featTotalPages = 1;
    private int featTotal = 0;
    private boolean featLoaded = false;
    /**
     * Only receiveWorldFeatPage assigns this. Clicking the toggle sends the inverted value but
     * waits for the reply to redraw.
     */
    private boolean featReceiving = true;
    private int featScroll = 0;
    private int featMaxVisible = 0;
    private int featToggleX = 0;
    private int featToggleW = 0;

    // --- Class kill ranking ---
    private byte killMetric = ClassKillRankingData.Metric.CREATURES.getId();
    /**
     * "all_classes" marks the aggregate view, where each row is a class rather than a player.
     */
    private String killViewKey = "all_classes";
    private List<String> killViewKeys = new ArrayList<>();
    private List<ClassKillRankingData.KillRankingEntry> killEntries = new ArrayList<>();
    private int killPage = 0;
    private int killTotalPages = 1;
    /**
     * A long, because it is the total across the whole view. formatKills groups its digits for the
     * label above the page arrows.
     */
    private long killViewTotal = 0;
    private boolean killLoaded = false;
    private int killScroll = 0;
    private int killMaxVisible = 0;

    // --- Colors ---
    private static final int C_BG_OUTER = 0xFFF5ECD7;
    private static final int C_PORTRAIT_BG = 0xFFC8A878;
    private static final int C_TITLEBAR = 0xFFE8D5B0;
    private static final int C_SIDEBAR = 0xFFF2E8D0;
    private static final int C_FOOTER = 0xFFE8D5B0;
    private static final int C_BORDER_ACC = 0xFF8B6914;
    private static final int C_BORDER_DARK = 0xFF6B3A0A;
    private static final int C_BTN_BG = 0xFFD4B87A;
    private static final int C_BTN_HOVER = 0xFFE8CC8A;
    private static final int C_BTN_BORDER = 0xFF8B6914;
    private static final int C_BTN_ACTIVE = 0xFFC8A050;
    private static final int C_TEXT_TITLE = 0xFF4A2800;
    private static final int C_TEXT_MAIN = 0xFF3A2000;
    private static final int C_TEXT_GOLD = 0xFFA07830;
    private static final int C_TEXT_MUTED = 0xFF8B7050;
    private static final int C_GREEN = 0xFF1A6B00;
    private static final int C_RED = 0xFF8B0000;
    private static final int C_GOLD_VAL = 0xFFD4A800;
    private static final int C_SEP = 0xFFC4A35A;

    // --- Translation key prefix ---
    private static final String K = "gui.aylelrpgleveling.class_master.";
    /**
     * Resolves one key under the class-master prefix to its translated text for this frame's
     * drawing.
     */
    private static String t(String suffix) {
        return Component.m_237115_("gui.aylelrpgleveling.class_master." + suffix).getString();
    }

    // --- Rendered entity portrait ---
    private LivingEntity portraitEntity = null;

    // --- Random greeting + rumors, persistent per client session ---
    // Greetings: the base lines are always in the pool, and every
    // GREETING_TIER_STEP notoriety levels unlock one more tier line. Reaching
    // a new tier shows that tier's line once.
    private static final Random RANDOM = new Random();
    private static final int BASE_GREETINGS = 3;
    /**
     * Each tier needs five notoriety levels; for example, level 12 reaches tier 12 / 5 = 2, if at
     * least two tier lines are written.
     */
    private static final int GREETING_TIER_STEP = 5;
    /** Highest greeting tier reached so far this session. */
    private static int greetedTier = -1;
    /**
     * A static field, so a reopened screen still avoids repeating the last rumor. The empty start
     * matches no pool entry.
     */
    private static String lastRumorKey = "";
    /**
     * Cached per screen, so the randomly chosen line stays the same every frame instead of being
     * redrawn with a new pick.
     */
    private String greetingText = null;
    private String rumorText = "";

    /** True when the lang file carries the key with real (non-blank) text. */
    private static boolean written(String key) {
        // Both checks must pass: I18n must report the key, and its resolved text must not be
        // blank, so empty placeholder entries count as missing.
        return I18n.m_118936_(key)
                && !Component.m_237115_(key).getString().isBlank();
    }

    /** Gapless 1-based ladder under class_master.<group>.N. */
    private static int lineCount(String group) {
        // Counts group.1, group.2, ... and stops at the first missing or blank key or at 50. If
        // .1, .2 and .4 are written, the result is 2.
        int n = 0;
        while (n < 50 && written("gui.aylelrpgleveling.class_master." + group + "." + (n + 1))) n++;
        return n;
    }

    /**
     * Builds the greeting once per screen. It either shows the line of a newly reached tier or
     * draws at random from the base lines plus every reached tier line, and it records the tier in
     * the static greetedTier.
     */
    private String greetingText() {
        if (greetingText != null) return greetingText;
        // Notoriety level with the class master.
        int level = CalnotiaRPGAPI
                .getClientNpcNotoriety("class_master").level();
        // Caps the reached tier at the number of written tier lines; for example, level 37 with 3
        // tier lines gives min(3, 7) = 3, and any level below 5 gives 0.
        int tiers = Math.min(lineCount("greeting.tier"),
                Math.max(0, level / GREETING_TIER_STEP));
        String key;
        // Takes this branch only when a greeting was already shown earlier and the tier rose since
        // then; for example, greetedTier 1 and tiers 2 show tier.2 instead of a random line.
        if (greetedTier >= 0 && tiers > greetedTier) {
            // A newly reached tier shows its own line.
            key = "gui.aylelrpgleveling.class_master.greeting.tier." + tiers;
        } else {
            List<String> pool = new ArrayList<>();
            for (int i = 1; i <= lineCount("greeting.base"); i++) {
                pool.add("gui.aylelrpgleveling.class_master.greeting.base." + i);
            }
            for (int i = 1; i <= tiers; i++) {
                pool.add("gui.aylelrpgleveling.class_master.greeting.tier." + i);
            }
            // With no written lines, the first base key is still used, and Component then resolves
            // that key as it stands.
            key = pool.isEmpty()
                    ? "gui.aylelrpgleveling.class_master.greeting.base.1"
                    : pool.get(RANDOM.nextInt(pool.size()));
        }
        // Raising greetedTier here makes a newly reached tier line show only once. Later screens
        // fall back to the random pool until the next tier.
        greetedTier = Math.max(greetedTier, tiers);
        greetingText = Component.m_237115_(key).getString();
        return greetingText;
    }

    /**
     * Picks a random rumor key, updates the static lastRumorKey and caches the text. With no rumor
     * lines written, rumorText becomes empty and RUMOR draws nothing.
     */
    private void pickRumor() {
        int count = lineCount("rumor");
        List<String> pool = new ArrayList<>();
        for (int i = 1; i <= count; i++) pool.add("gui.aylelrpgleveling.class_master.rumor." + i);
        if (pool.isEmpty()) { rumorText = ""; return; }
        // Avoid repeating the previous rumor when another one is available.
        if (pool.size() > 1) pool.remove(lastRumorKey);
        String key = pool.get(RANDOM.nextInt(pool.size()));
        lastRumorKey = key;
        rumorText = Component.m_237115_(key).getString();
    }

    public ClassMasterFusionScreen(ClassMasterFusionMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The 480 by 320 size set here is what the layout and render code read back through
        // f_97726_ and f_97727_.
        this.f_97726_ = 480;
        this.f_97727_ = 320;
        // Push the inventory label off-screen.
        this.f_97731_ = 10000;
    }

    /**
     * Computes every button, list and navigation position from the panel origin f_97735_/f_97736_,
     * finds the NPC entity for the portrait, and starts the first card snapshot request.
     */
    @Override
    protected void m_7856_() {
        // The super call runs first, so the origin fields read below are already set when the
        // positions are computed.
        super.m_7856_();

        // Sidebar x is origin + 480 - 120, so the buttons start 5 pixels inside it at origin +
        // 365.
        int sidebarX = f_97735_ + f_97726_ - SIDEBAR_W;
        int btnX = sidebarX + 5;

        // Notoriety gauge (shifts buttons below it)
        notorietyGaugeY = f_97736_ + TITLEBAR_H + 8;

        // Task buttons (below gauge)
        btnFuseX = btnX;
        btnFuseY = notorietyGaugeY + 34 + 6;
        btnNotorietyX = btnX;
        // Each button is stacked from the one above it: tall buttons add 26 + 8 and short ones 16
        // + 8. With top t that gives Fuse t+64, Notoriety t+98, Pantheon t+122, Feats t+156, Kills
        // t+190 and Rumors t+224.
        btnNotorietyY = btnFuseY + BTN_H_TALL + 8;
        btnPantheonX = btnX;
        btnPantheonY = btnNotorietyY + BTN_H + 8;
        btnFeatsX = btnX;
        btnFeatsY = btnPantheonY + BTN_H_TALL + 8;
        btnKillsX = btnX;
        btnKillsY = btnFeatsY + BTN_H_TALL + 8;
        btnRumorX = btnX;
        btnRumorY = btnKillsY + BTN_H_TALL + 8;

        // Bottom buttons
        btnCloseX = btnX;
        // With top t, Close sits at t + 320 - 14 - 16 - 8 = t + 282, just above the footer.
        btnCloseY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 8;

        int cx = f_97735_ + CONTENT_X;
        int cy = f_97736_ + TITLEBAR_H + 10;
        // The list starts 60 pixels below the content origin at top + 86. It only seeds listAreaH,
        // because the render pass lays the list out from the dialogue height.
        listStartY = cy + 60;
        int totalBtnW = BTN_W * 2 + 8;
        // Centers Back and Confirm as a pair: 2 * 110 + 8 = 228, so the pair starts at cx + (285 -
        // 228) / 2 = cx + 28.
        int btnStartX = cx + (CONTENT_W - totalBtnW) / 2;
        btnBackX = btnStartX;
        // With top t, Back sits at t + 320 - 14 - 16 - 12 = t + 278, and Confirm shares that row.
        btnBackY = f_97736_ + f_97727_ - FOOTER_H - BTN_H - 12;
        btnConfirmX = btnStartX + BTN_W + 8;

        // Back + Confirm at bottom of content area
        btnConfirmY = btnBackY;

        // List area between the slot lines and the buttons
        int listAreaTop = listStartY;
        listAreaH = btnBackY - 18 - listAreaTop;
        maxVisible = listAreaH / 18; // ~18px per row

        // Page navigation sits just above Back/Confirm.
        rankingPageNavY = btnBackY - 16 - 4;

        // Find the class master entity for rendering
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            BlockPos pos = f_97732_.getNpcPos();
            UUID npcUuid = f_97732_.getNpcUuid();
            // The box runs from 2 blocks before to 3 blocks past the NPC position on x and z, and
            // from 1 block below to 3 above on y.
            AABB searchBox = new AABB(pos.m_123341_() - 2, pos.m_123342_() - 1, pos.m_123343_() - 2,
                    pos.m_123341_() + 3, pos.m_123342_() + 3, pos.m_123343_() + 3);
            List<LivingEntity> found = level.m_6443_(
                    LivingEntity.class, searchBox,
                    // Match the menu's NPC by UUID when known, otherwise any non-player nearby.
                    e -> !(e instanceof Player)
                            && (npcUuid == null || npcUuid.equals(e.m_20148_())));
            // The first match becomes the portrait. Without a match, portraitEntity stays null and
            // the render pass skips the entity.
            if (!found.isEmpty()) portraitEntity = found.get(0);
        }

        // The layout step also starts the card snapshot request, so the list can fill before the
        // Fuse page is ever opened.
        refreshCardEntries();
    }

    /** Clears the card list and requests a fresh class-card snapshot. */
    private void refreshCardEntries() {
        // The list is cleared before the request so stale rows vanish at once. The request goes
        // out before the poll so that the poll reads whatever revision the cache holds right after
        // asking.
        cardEntries.clear();
        PlayerItemSourceSnapshotClientCache.request("aylelrpgleveling:class_cards");
        pollCardSnapshot();
    }

    /**
     * Rebuilds the card list when the cached snapshot revision changed;
     * called every frame and a no-op otherwise.
     */
    private void pollCardSnapshot() {
        String filter = "aylelrpgleveling:class_cards";
        int revision = PlayerItemSourceSnapshotClientCache.getRevision(filter);
        // An unchanged revision returns at once, which lets the render pass call this every frame
        // cheaply.
        if (revision == cardSnapshotRevision) return;
        cardSnapshotRevision = revision;
        cardEntries.clear();
        for (PlayerItemSourceSnapshotEntry e
                : PlayerItemSourceSnapshotClientCache.getEntries(filter)) {
            ItemStack stack = e.stack();
            // Stacks whose item is not a ClassCardItem are skipped, so other items in the snapshot
            // never show.
            if (!(stack.m_41720_() instanceof ClassCardItem cardItem)) continue;
            int cardLevel = ClassCardItem.getCardLevel(stack);
            // The raw card id is the fallback name when the registry has no card for it, for
            // example "someId +2".
            String name = cardItem.getCardId() + " +" + cardLevel;
            int color = 0xFF3A2000;
            IClassCard classCard = ClassCardRegistry.get(cardItem.getCardId());
            if (classCard != null) {
                name = Component.m_237115_(classCard.getTranslationKey()).getString() + " +" + cardLevel;
                // ORs in 0xFF000000 so the rarity color draws with full alpha whatever the high
                // byte of the returned color.
                color = classCard.getRarity().getColor().m_126665_() | 0xFF000000;
            }
            // Counts over one add a suffix, for example "Mage +2 ×3". That stack can also fill
            // both fusion slots.
            if (stack.m_41613_() > 1) name += " ×" + stack.m_41613_();
            // Cards outside the inventory show where they are, appended after an em dash.
            if (!e.isInInventory()) name += " — " + e.sourceLabel().getString();
            cardEntries.add(new CardSlotEntry(stack, e.sourceId(), e.slot(), name, color));
        }
        // Sorts by the name without its level tail under the accent- and case-blind collator, then
        // by card level, then by key. "Mage +2" and "mage +1" tie on name, so +1 comes first.
        cardEntries.sort(Comparator
                .comparing((CardSlotEntry c) -> baseName(c.displayName()), NAME_ORDER)
                .thenComparingInt(c -> ClassCardItem.getCardLevel(c.stack()))
                .thenComparing(CardSlotEntry::key));
        // A selection whose key disappeared from the new snapshot is cleared, so Confirm never
        // sends a slot that is no longer listed.
        if (findCardEntry(selectedKeyA) == null) selectedKeyA = null;
        if (findCardEntry(selectedKeyB) == null) selectedKeyB = null;
    }

    /** Primary-strength collator: card names order ignoring case and accents. */
    private static final Collator NAME_ORDER = nameOrder();
    /**
     * Uses the default locale's collator. PRIMARY strength makes "Éclair" and "eclair" compare
     * equal.
     */
    private static Collator nameOrder() {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator;
    }

    /** Card class name without the "+level" tail. */
    private static String baseName(String displayName) {
        // "Knight +3 ×2" gives "Knight". The cut > 0 test leaves a name that starts with " +"
        // whole instead of turning it into an empty string.
        int cut = displayName.indexOf(" +");
        return cut > 0 ? displayName.substring(0, cut) : displayName;
    }

    /**
     * A linear scan over the current list. A null key or a key that is not present returns null,
     * which callers treat as no selection.
     */
    private CardSlotEntry findCardEntry(String key) {
        if (key == null) return null;
        for (CardSlotEntry entry : cardEntries) {
            if (entry.key().equals(key)) return entry;
        }
        return null;
    }

    // --- Pantheon / classifica network callbacks ---

    /** Asks the server for a ranking page; {@code viewKey} is "general" or a specific class id. */
    private void requestRanking(String viewKey, int page) {
        // Marks the page as loading and resets the scroll before sending, so the old page is not
        // drawn or clicked while the reply is pending.
        rankingLoaded = false;
        rankingScroll = 0;
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestClassRanking(viewKey, page));
    }

    /** Applies a ranking page received from the server. */
    public void receiveClassRanking(String viewKey, List<String> viewKeys,
                                    List<ClassRankingData.ClassRankingEntry> entries,
                                    int page, int totalPages, int totalEntries) {
        // The reply replaces the whole view state at once; nothing from the previous page is
        // merged in.
        this.rankingViewKey = viewKey;
        this.rankingViewKeys = viewKeys;
        this.rankingEntries = entries;
        this.rankingPage = page;
        // The page count is clamped to at least 1, so an empty ranking still shows "page 1 of 1"
        // and the next-page bound rankingPage < rankingTotalPages - 1 stays false.
        this.rankingTotalPages = Math.max(1, totalPages);
        this.rankingTotal = totalEntries;
        this.rankingScroll = 0;
        this.rankingLoaded = true;
    }

    /** The server echoes an announcement choice back for the toggle to show. */
    public void receivePantheonAnnouncementChoice(boolean receiving) {
        // Only the server's echo changes the toggle label. The click handler sends the inverse of
        // this value and does not flip it locally.
        this.rankingReceiving = receiving;
    }

    /** Applies a world-feat page received from the server. */
    public void receiveWorldFeatPage(String featKey, List<String> featKeys,
                                     List<WorldFeatSavedData.FeatRankingEntry> entries,
                                     int page, int totalPages, int totalEntries, boolean receiving) {
        this.featViewKey = featKey;
        this.featViewKeys = featKeys;
        // The current key's tab group drives the tab strip. An empty group means the feat has no
        // tabs and featHeadKey falls back to the key itself.
        this.featTabGroup = PacketClientToServerRequestWorldFeatPage.tabGroupOf(featKey);
        // Arrows cycle group heads only — the tab header owns the rest.
        List<String> arrowKeys = new ArrayList<>(featKeys.size());
        // Keeps a key when it has no group or when it is its group's first entry. For keys a, a2
        // and b, where a2's group is [a, a2], the arrows cycle a and b.
        for (String key : featKeys) {
            List<String> group = PacketClientToServerRequestWorldFeatPage.tabGroupOf(key);
            if (group.isEmpty() || group.get(0).equals(key)) arrowKeys.add(key);
        }
        this.featArrowKeys = arrowKeys;
        this.featEntries = entries;
        this.featPage = page;
        this.featTotalPages = Math.max(1, totalPages);
        this.featTotal = totalEntries;
        this.featReceiving = receiving;
        this.featScroll = 0;
        this.featLoaded = true;
    }

    /** Asks the server for a feat page (no receive-choice change). */
    private void requestWorldFeats(String featKey, int page) {
        // Like requestRanking, this shows the loading line and ignores feat clicks until
        // receiveWorldFeatPage answers.
        featLoaded = false;
        featScroll = 0;
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                PacketClientToServerRequestWorldFeatPage
                        .forPage(featKey, page));
    }

    /** Sends the receive toggle along with the current page. */
    private void requestFeatChoice(boolean receive) {
        // Resends the current view and page together with the new choice and leaves featLoaded as
        // it is, so the page stays drawn until the reply refreshes featReceiving.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                PacketClientToServerRequestWorldFeatPage
                        .withChoice(featViewKey, featPage, receive));
    }

    /** Root key of the current tab group — keys without a group fall back to themselves. */
    private String featHeadKey() {
        // The first key of the tab group is its head; every tab of a group shares that head's
        // title and arrow position.
        return featTabGroup.isEmpty() ? featViewKey : featTabGroup.get(0);
    }

    /** Index of the current group head among the arrow keys. */
    private int currentFeatViewIndex() {
        String head = featHeadKey();
        for (int i = 0; i < featArrowKeys.size(); i++) {
            if (featArrowKeys.get(i).equals(head)) return i;
        }
        return 0;
    }

    private void cycleFeatView(int direction) {
        if (featArrowKeys.size() <= 1) return;
        int size = featArrowKeys.size();
        // Adding size before the modulo keeps the index non-negative: with 4 keys at index 0,
        // direction -1 gives (0 - 1 + 4) % 4 = 3.
        int index = (currentFeatViewIndex() + direction + size) % size;
        requestWorldFeats(featArrowKeys.get(index), 0);
    }

    /** Tab-header button width — geometry shared by render and clicks. */
    private int featTabBtnW() {
        // Splits the content width into n buttons with 4-pixel gaps: three tabs give (285 - 8) / 3
        // = 92 pixels each, filling 3 * 92 + 8 = 284.
        int n = Math.max(1, featTabGroup.size());
        return (CONTENT_W - 4 * (n - 1)) / n;
    }

    private void clampFeatScroll() {
        // The offset is clamped to 0..(entries - visible); for example, 12 rows with 10 visible
        // allow offsets 0 to 2.
        int max = Math.max(0, featEntries.size() - featMaxVisible);
        featScroll = Math.max(0, Math.min(featScroll, max));
    }

    /** Title for the current position in the cycle. */
    private String currentFeatTitle() {
        // The title key uses the group head, so switching tabs inside a group keeps the same
        // title.
        return t("feats.title." + featHeadKey());
    }

    /** Human-readable subject (creature feats store the registry id). */
    private String featSubjectName(WorldFeatSavedData.FeatRankingEntry e) {
        // An empty subject adds no column. A subject id that parses to a registered entity type
        // shows that type's name, and anything else shows the raw id.
        if (e.subjectId().isEmpty()) return "";
        ResourceLocation id =
                ResourceLocation.m_135820_(e.subjectId());
        if (id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            return ForgeRegistries.ENTITY_TYPES.getValue(id)
                    .m_20676_().getString();
        }
        return e.subjectId();
    }

    /** Class column cell: the card the entry belongs to. */
    private String featClassName(WorldFeatSavedData.FeatRankingEntry e) {
        // An empty class id adds no column. A known card shows its translated name, and an unknown
        // id shows as it stands.
        if (e.classId().isEmpty()) return "";
        IClassCard card = ClassCardRegistry.get(e.classId());
        return card != null
                ? Component.m_237115_(card.getTranslationKey()).getString()
                : e.classId();
    }

    /** Row name: player, then the class column, then the subject column. */
    private String featLineName(WorldFeatSavedData.FeatRankingEntry e) {
        // Builds "player • class • subject", leaving out any empty part; for example, a row with
        // no class reads "player • subject".
        StringBuilder line = new StringBuilder(e.playerName());
        String className = featClassName(e);
        if (!className.isEmpty()) line.append(" • ").append(className);
        String subject = featSubjectName(e);
        if (!subject.isEmpty()) line.append(" • ").append(subject);
        return line.toString();
    }

    /** Decimal places for a feat's value column — only the damage feats have fractions. */
    private static int featValueDecimals(String featKey) {
        // Only these three damage feats get one decimal place; every other feat value is shown as
        // a whole number.
        return "highest_damage_dealt".equals(featKey)
                || "highest_damage_survived".equals(featKey)
                || "highest_window_damage".equals(featKey) ? 1 : 0;
    }

    /** Leading sign for a feat's value column (the forged card feat carries a +). */
    private static String featValuePrefix(String featKey) {
        return "highest_forged_card".equals(featKey) ? "+" : "";
    }

    private static String formatFeatValue(double value, String featKey) {
        int decimals = featValueDecimals(featKey);
        // With 0 decimals the value is rounded with Math.round, so 12.5 shows "13". With 1
        // decimal, Locale.ROOT keeps '.' as the separator, so 12.34 shows "12.3".
        String number = decimals <= 0
                ? String.valueOf(Math.round(value))
                : String.format(Locale.ROOT, "%." + decimals + "f", value);
        // The prefix goes before the number, so a forged-card value of 7 reads "+7".
        return featValuePrefix(featKey) + number;
    }

    /** Value column title: a feat-specific key over the generic Level fallback. */
    private String currentFeatValueColumn() {
        // Looks up the column title by the exact feat key, not the group head, and uses the
        // generic Level title when Language.m_128107_().m_6722_ rejects that key.
        String key = K + "feats.col." + featViewKey;
        return Language.m_128107_().m_6722_(key)
                ? Component.m_237115_(key).getString()
                : t("ranking.col_level");
    }

    /** Human-readable title for the current ranking view. */
    private String currentRankingViewTitle() {
        // "general" gets its own title. A class id uses its card's translated name, and an unknown
        // id shows as it stands.
        if ("general".equals(rankingViewKey)) return t("ranking.general");
        IClassCard card = ClassCardRegistry.get(rankingViewKey);
        if (card != null) return Component.m_237115_(card.getTranslationKey()).getString();
        return rankingViewKey;
    }

    /** Index of the current view key within the navigation key list. */
    private int currentRankingViewIndex() {
        // Falls back to 0 when the view key is missing, so the arrows then step from the first
        // view.
        for (int i = 0; i < rankingViewKeys.size(); i++) {
            if (rankingViewKeys.get(i).equals(rankingViewKey)) return i;
        }
        return 0;
    }

    /** Cycles the ranking view in {@code direction} and re-requests page zero. */
    private void cycleRankingView(int direction) {
        // With one view or none there is nothing to cycle. The render and click code also hide the
        // arrows in that case.
        if (rankingViewKeys.size() <= 1) return;
        int size = rankingViewKeys.size();
        int index = (currentRankingViewIndex() + direction + size) % size;
        requestRanking(rankingViewKeys.get(index), 0);
    }

    private void clampRankingScroll() {
        // The same clamp as the feat list, over rankingEntries and the visible row count from the
        // last render.
        int max = Math.max(0, rankingEntries.size() - rankingMaxVisible);
        rankingScroll = Math.max(0, Math.min(rankingScroll, max));
    }

    // --- Class kill ranking network callbacks ---

    /** Asks the server for a kill-ranking page on {@code metric} for {@code viewKey}. */
    private void requestClassKills(byte metric, String viewKey, int page) {
        // Clears the loaded flag so the kills page shows only the loading line and Back until
        // receiveClassKillRanking runs.
        killLoaded = false;
        killScroll = 0;
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerRequestClassKillRanking(metric, viewKey, page));
    }

    /** Applies a kill-ranking page received from the server. */
    public void receiveClassKillRanking(byte metric, String viewKey, List<String> viewKeys,
                                        List<ClassKillRankingData.KillRankingEntry> entries,
                                        int page, int totalPages, int totalEntries, long viewTotal) {
        // Stores the metric and view the server answered with, which can differ from the request.
        // The metric buttons and the view title follow these stored values.
        this.killMetric = metric;
        this.killViewKey = viewKey;
        this.killViewKeys = viewKeys;
        this.killEntries = entries;
        this.killPage = page;
        // The page count is clamped to at least 1, as for the other rankings, so the page label
        // and the next-page bound stay valid on an empty view.
        this.killTotalPages = Math.max(1, totalPages);
        this.killViewTotal = viewTotal;
        this.killScroll = 0;
        this.killLoaded = true;
    }

    /**
     * The aggregate view lists classes, so rows show class names and the own-row highlight is off.
     */
    private boolean isAllClassesKillView() {
        return "all_classes".equals(killViewKey);
    }

    /** Cycles the kill-ranking view and re-requests page zero for the new one. */
    private void cycleKillView(int direction) {
        // Finds the current key inline and falls back to index 0, then wraps: with 5 keys at index
        // 4, direction +1 gives index 0.
        if (killViewKeys.size() <= 1) return;
        int size = killViewKeys.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (killViewKeys.get(i).equals(killViewKey)) { index = i; break; }
        }
        // The current metric is kept, and the new view always starts at page 0.
        requestClassKills(killMetric, killViewKeys.get((index + direction + size) % size), 0);
    }

    private void clampKillScroll() {
        int max = Math.max(0, killEntries.size() - killMaxVisible);
        killScroll = Math.max(0, Math.min(killScroll, max));
    }

    /**
     * Returns a known card's translated name, or the id itself when the registry has none.
     */
    private static String className(String classId) {
        IClassCard card = ClassCardRegistry.get(classId);
        return card != null ? Component.m_237115_(card.getTranslationKey()).getString() : classId;
    }

    /** Title of the current kill-ranking view: all classes or one class. */
    private String currentKillViewTitle() {
        if (isAllClassesKillView()) return t("kills.view.all");
        // The single-class title is a formatted key with the class name as its argument.
        return Component.m_237110_(K + "kills.view.class", className(killViewKey)).getString();
    }

    /** Groups the digits of a kill count in threes, separated by spaces. */
    private static String formatKills(long value) {
        // Negative values show as 0. For 1234567 the lead is 7 % 3 = 1, so spaces go before
        // indices 1 and 4, giving "1 234 567". 999 gets no space, and 1000 becomes "1 000".
        String digits = Long.toString(Math.max(0L, value));
        // The capacity allows one extra character per three digits, which covers every space
        // added.
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / 3);
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** Width of one metric button, shared by render and hit-testing. */
    private static int killMetricBtnW() { return 140; }

    /**
     * Requires both selected keys to still be in the list, passes the same-stack count check, then
     * defers to ClassCardFusionManager.canFuse on the two stacks.
     */
    private boolean canFuseSelected() {
        CardSlotEntry a = findCardEntry(selectedKeyA), b = findCardEntry(selectedKeyB);
        if (a == null || b == null) return false;
        // Same list row twice is the same physical stack — needs count 2+.
        if (a.key().equals(b.key()) && a.stack().m_41613_() < 2) return false;
        return ClassCardFusionManager.canFuse(a.stack(), b.stack());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The first ESC in any sub-page only returns to the greeting. A second ESC, or ESC on the
        // greeting, calls m_7379_ and consumes the key.
        if (keyCode == 256) { // ESC
            if (currentMode != Mode.DIALOGUE) {
                currentMode = Mode.DIALOGUE;
                return true;
            }
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only the sign of delta is used, so each wheel step moves exactly one row, and a positive
        // delta moves toward the top of the list.
        if (currentMode == Mode.FUSION) {
            scrollOffset -= (int) Math.signum(delta);
            clampScroll();
            return true;
        }
        if (currentMode == Mode.RANKING) {
            rankingScroll -= (int) Math.signum(delta);
            clampRankingScroll();
            return true;
        }
        if (currentMode == Mode.FEATS) {
            featScroll -= (int) Math.signum(delta);
            clampFeatScroll();
            return true;
        }
        if (currentMode == Mode.KILLS) {
            killScroll -= (int) Math.signum(delta);
            clampKillScroll();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * For example, 12 cards with 9 visible allow offsets 0 to 3; with fewer cards than rows, the
     * offset stays 0.
     */
    private void clampScroll() {
        int max = Math.max(0, cardEntries.size() - maxVisible);
        scrollOffset = Math.max(0, Math.min(scrollOffset, max));
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Sidebar buttons
        if (mx >= btnFuseX && mx <= btnFuseX + BTN_W && my >= btnFuseY && my <= btnFuseY + BTN_H_TALL) {
            currentMode = (currentMode == Mode.FUSION) ? Mode.DIALOGUE : Mode.FUSION;
            selectedKeyA = null; selectedKeyB = null; resultMessage = null; scrollOffset = 0;
            refreshCardEntries();
            return true;
        }
        // isOver checks a 110 by 16 box, which matches this short button. Entering the mode also
        // calls notorietyPanel.open.
        if (isOver(mx, my, btnNotorietyX, btnNotorietyY)) {
            if (currentMode == Mode.NOTORIETY) currentMode = Mode.DIALOGUE;
            else { currentMode = Mode.NOTORIETY; notorietyPanel.open(); }
            return true;
        }
        // In notoriety mode, Back and then the panel get the click before the remaining sidebar
        // buttons are tested.
        if (currentMode == Mode.NOTORIETY) {
            if (isOver(mx, my, btnBackX, btnBackY)) { currentMode = Mode.DIALOGUE; return true; }
            if (notorietyPanel.mouseClicked(mx, my)) return true;
        }
        // Entering the Pantheon always requests "general" page 0, so a previously chosen class
        // view is not kept between visits.
        if (mx >= btnPantheonX && mx <= btnPantheonX + BTN_W && my >= btnPantheonY && my <= btnPantheonY + BTN_H_TALL) {
            if (currentMode == Mode.RANKING) {
                currentMode = Mode.DIALOGUE;
            } else {
                currentMode = Mode.RANKING;
                requestRanking("general", 0);
            }
            return true;
        }
        // Feats — same two-line slot and toggle as the Pantheon.
        if (mx >= btnFeatsX && mx <= btnFeatsX + BTN_W && my >= btnFeatsY && my <= btnFeatsY + BTN_H_TALL) {
            if (currentMode == Mode.FEATS) {
                currentMode = Mode.DIALOGUE;
            } else {
                currentMode = Mode.FEATS;
                // The empty key asks for the default feat page. The reply decides featViewKey and
                // the tab group.
                requestWorldFeats("", 0);
            }
            return true;
        }
        // Class kills — its own two-line slot beneath the feats button.
        if (mx >= btnKillsX && mx <= btnKillsX + BTN_W && my >= btnKillsY && my <= btnKillsY + BTN_H_TALL) {
            if (currentMode == Mode.KILLS) {
                currentMode = Mode.DIALOGUE;
            } else {
                currentMode = Mode.KILLS;
                // Entering always resets to the creatures metric and the all-classes view at page
                // 0.
                requestClassKills(ClassKillRankingData.Metric.CREATURES.getId(),
                        "all_classes", 0);
            }
            return true;
        }
        // Rumors is not a toggle: each click stays in RUMOR and draws a new rumor that differs
        // from the last one whenever more than one rumor exists.
        if (isOver(mx, my, btnRumorX, btnRumorY)) {
            currentMode = Mode.RUMOR;
            pickRumor();
            return true;
        }
        if (isOver(mx, my, btnCloseX, btnCloseY)) {
            m_7379_();
            return true;
        }

        // Fusion clicks are tested in order: Confirm, Back, then the card rows.
        if (currentMode == Mode.FUSION) {
            // Confirm
            if (canFuseSelected() && isOver(mx, my, btnConfirmX, btnConfirmY)) {
                CardSlotEntry a = findCardEntry(selectedKeyA), b = findCardEntry(selectedKeyB);
                // Only the source ids and slots are sent; the server works with the stacks it
                // finds there.
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                        new PacketClientToServerRequestFusion(
                                a.sourceId(), a.slot(), b.sourceId(), b.slot()));
                // The selections are cleared and the pending text is shown at once. The refreshed
                // snapshot later drops consumed cards from the list.
                selectedKeyA = null; selectedKeyB = null;
                resultMessage = t("pending"); resultColor = C_TEXT_MUTED;
                // Request a fresh snapshot so consumed cards drop out of the list.
                refreshCardEntries();
                return true;
            }
            // Back
            if (isOver(mx, my, btnBackX, btnBackY)) {
                currentMode = Mode.DIALOGUE; selectedKeyA = null; selectedKeyB = null;
                resultMessage = null; return true;
            }

            // List clicks use the start Y recorded during render; the risk
            // line, when shown, pushes the rows down by 20.
            int bw = CONTENT_W;
            // Rows start at the y recorded in the last render. The 20-pixel shift mirrors the risk
            // line, which is drawn under the same canFuseSelected test.
            int y = listRenderY;
            if (canFuseSelected()) y += 20;

            // Walks only the visible rows: each row is 16 pixels tall at an 18-pixel pitch, so a
            // click in the 2-pixel gap between rows matches no row.
            int end2 = Math.min(scrollOffset + maxVisible, cardEntries.size());
            for (int i = scrollOffset; i < end2; i++) {
                CardSlotEntry entry = cardEntries.get(i);
                if (mx >= f_97735_ + CONTENT_X && mx <= f_97735_ + CONTENT_X + bw && my >= y && my <= y + 16) {
                    onCardEntryClicked(entry);
                    return true;
                }
                y += 18;
            }
        }

        // Pantheon clicks: Back always works, and the toggle and arrows need a loaded page.
        if (currentMode == Mode.RANKING) {
            if (isOver(mx, my, btnBackX, btnBackY)) { currentMode = Mode.DIALOGUE; return true; }
            if (rankingLoaded) {
                // Announcement receive toggle.
                if (rankingToggleW > 0 && mx >= rankingToggleX && mx <= rankingToggleX + rankingToggleW
                        && my >= btnConfirmY && my <= btnConfirmY + BTN_H) {
                    // Sends the inverse of the current choice along with the current view and
                    // page. rankingReceiving changes only when the server echoes it back.
                    CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                            PacketClientToServerRequestClassRanking
                                    .withChoice(rankingViewKey, rankingPage, !rankingReceiving));
                    return true;
                }
                int cx = f_97735_ + CONTENT_X;
                int cy = f_97736_ + TITLEBAR_H + 10;
                int bw = CONTENT_W;
                // View arrows
                if (rankingViewKeys.size() > 1) {
                    if (isOverArrow(mx, my, cx, cy)) { cycleRankingView(-1); return true; }
                    if (isOverArrow(mx, my, cx + bw - 14, cy)) { cycleRankingView(1); return true; }
                }
                // Page arrows
                if (rankingTotalPages > 1) {
                    // Each page arrow only fires when it is enabled, matching the muted arrows
                    // drawn at the first and last page.
                    if (rankingPage > 0 && isOverArrow(mx, my, cx, rankingPageNavY)) {
                        requestRanking(rankingViewKey, rankingPage - 1); return true;
                    }
                    if (rankingPage < rankingTotalPages - 1 && isOverArrow(mx, my, cx + bw - 14, rankingPageNavY)) {
                        requestRanking(rankingViewKey, rankingPage + 1); return true;
                    }
                }
            }
        }

        // Feats: Back; the receive toggle; the tab header buttons; the
        // category arrows; and the page arrows.
        if (currentMode == Mode.FEATS) {
            if (isOver(mx, my, btnBackX, btnBackY)) { currentMode = Mode.DIALOGUE; return true; }
            if (featLoaded) {
                if (featToggleW > 0 && mx >= featToggleX && mx <= featToggleX + featToggleW
                        && my >= btnConfirmY && my <= btnConfirmY + BTN_H) {
                    requestFeatChoice(!featReceiving);
                    return true;
                }
                int cx = f_97735_ + CONTENT_X;
                int cy = f_97736_ + TITLEBAR_H + 10;
                int bw = CONTENT_W;
                if (featArrowKeys.size() > 1) {
                    if (isOverArrow(mx, my, cx, cy)) { cycleFeatView(-1); return true; }
                    if (isOverArrow(mx, my, cx + bw - 14, cy)) { cycleFeatView(1); return true; }
                }
                // Tab header — same geometry as the render below.
                int tabY = cy + BTN_H + 4;
                if (!featTabGroup.isEmpty() && my >= tabY && my <= tabY + BTN_H) {
                    int tw = featTabBtnW();
                    for (int i = 0; i < featTabGroup.size(); i++) {
                        int tx = cx + i * (tw + 4);
                        if (mx >= tx && mx <= tx + tw) {
                            String clicked = featTabGroup.get(i);
                            // Clicking the already active tab consumes the click without a new
                            // request. Another tab loads at page 0.
                            if (!clicked.equals(featViewKey)) requestWorldFeats(clicked, 0);
                            return true;
                        }
                    }
                }
                // Page arrows for feats share the ranking page row and fire only when enabled.
                if (featTotalPages > 1) {
                    if (featPage > 0 && isOverArrow(mx, my, cx, rankingPageNavY)) {
                        requestWorldFeats(featViewKey, featPage - 1); return true;
                    }
                    if (featPage < featTotalPages - 1 && isOverArrow(mx, my, cx + bw - 14, rankingPageNavY)) {
                        requestWorldFeats(featViewKey, featPage + 1); return true;
                    }
                }
            }
        }

        // Class kills: Back, the metric selector, the view arrows
        // (class cycle), and the page arrows.
        if (currentMode == Mode.KILLS) {
            if (isOver(mx, my, btnBackX, btnBackY)) { currentMode = Mode.DIALOGUE; return true; }
            if (killLoaded) {
                int cx = f_97735_ + CONTENT_X;
                int cy = f_97736_ + TITLEBAR_H + 10;
                int bw = CONTENT_W;
                int mw = killMetricBtnW();
                // Metric selector — two fixed-width buttons on the top row.
                if (my >= cy && my <= cy + BTN_H) {
                    ClassKillRankingData.Metric clicked = null;
                    if (mx >= cx && mx <= cx + mw) clicked = ClassKillRankingData.Metric.CREATURES;
                    else if (mx >= cx + mw + 4 && mx <= cx + 2 * mw + 4) clicked = ClassKillRankingData.Metric.PLAYERS;
                    if (clicked != null) {
                        // Clicking the active metric does nothing. Switching metric keeps the
                        // current view and restarts at page 0.
                        if (clicked.getId() != killMetric) requestClassKills(clicked.getId(), killViewKey, 0);
                        return true;
                    }
                }
                // View arrows — cycle all-classes ↔ each class.
                int viewY = cy + BTN_H + 4;
                if (killViewKeys.size() > 1) {
                    if (isOverArrow(mx, my, cx, viewY)) { cycleKillView(-1); return true; }
                    if (isOverArrow(mx, my, cx + bw - 14, viewY)) { cycleKillView(1); return true; }
                }
                // Page arrows — same navigation row as the other rankings.
                if (killTotalPages > 1) {
                    // Page arrows keep both the metric and the view, and fire only when enabled.
                    if (killPage > 0 && isOverArrow(mx, my, cx, rankingPageNavY)) {
                        requestClassKills(killMetric, killViewKey, killPage - 1); return true;
                    }
                    if (killPage < killTotalPages - 1 && isOverArrow(mx, my, cx + bw - 14, rankingPageNavY)) {
                        requestClassKills(killMetric, killViewKey, killPage + 1); return true;
                    }
                }
            }
        }

        // Clicks that matched nothing in the active mode go on to the base screen.
        return super.m_6375_(mx, my, btn);
    }

    /**
     * Worked example: with nothing selected, clicking X sets A to X. If X holds 3 cards, clicking
     * X again sets B to X as well, and a third click clears both. If X holds one card, the second
     * click clears A. With A and B both filled by others, clicking Y replaces A.
     */
    private void onCardEntryClicked(CardSlotEntry entry) {
        // Two-slot selection: an entry fills A, then B, then replaces A.
        // Clicking a selected entry also fills the other slot with it when
        // the stack holds 2+ cards, otherwise it deselects; an entry in both
        // slots clears both.
        String key = entry.key();
        boolean two = entry.stack().m_41613_() >= 2;
        if (key.equals(selectedKeyA) && key.equals(selectedKeyB)) {
            selectedKeyA = null; selectedKeyB = null;
        } else if (key.equals(selectedKeyA)) {
            if (selectedKeyB == null && two) selectedKeyB = key; // fill B (this entry)
            else selectedKeyA = null;
        } else if (key.equals(selectedKeyB)) {
            if (selectedKeyA == null && two) selectedKeyA = key; // fill A (this entry)
            else selectedKeyB = null;
        } else if (selectedKeyA == null) {
            selectedKeyA = key;
        } else if (selectedKeyB == null) {
            selectedKeyB = key;
        } else {
            selectedKeyA = key;
        }
    }

    /**
     * Left empty; every fill and label is drawn in m_88315_ below.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {}

    /**
     * Draws the frame, title, portrait, sidebar, content area, gauge, sidebar buttons and footer
     * in that order, so later fills cover earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The snapshot is polled before anything is drawn, so a new revision shows in this same
        // frame.
        pollCardSnapshot();
        m_280273_(g);

        int l = f_97735_, t = f_97736_;
        int w = f_97726_, h = f_97727_;

        // === BORDERS ===
        g.m_280509_(l, t, l + w, t + h, C_BG_OUTER);
        g.m_280509_(l, t, l + w, t + 1, C_BTN_BORDER);
        g.m_280509_(l, t + h - 1, l + w, t + h, C_BTN_BORDER);
        g.m_280509_(l, t, l + 1, t + h, C_BTN_BORDER);
        g.m_280509_(l + w - 1, t, l + w, t + h, C_BTN_BORDER);
        g.m_280509_(l + 2, t + 2, l + w - 2, t + 3, C_BORDER_DARK);
        g.m_280509_(l + 2, t + h - 3, l + w - 2, t + h - 2, C_BORDER_DARK);
        g.m_280509_(l + 2, t + 2, l + 3, t + h - 2, C_BORDER_DARK);
        g.m_280509_(l + w - 3, t + 2, l + w - 2, t + h - 2, C_BORDER_DARK);

        // === TITLE BAR ===
        g.m_280509_(l + 1, t + 1, l + w - 1, t + TITLEBAR_H + 1, C_TITLEBAR);
        g.m_280509_(l + 1, t + TITLEBAR_H + 1, l + w - 1, t + TITLEBAR_H + 2, C_BTN_BORDER);
        String name = f_97732_.getNpcName();
        // The NPC name is centered horizontally in the title bar.
        g.m_280056_(this.f_96547_, name, l + (w - this.f_96547_.m_92895_(name)) / 2, t + 5, C_TEXT_TITLE, false);

        // === LEFT PORTRAIT AREA with rendered entity ===
        int ppX1 = l + 1, ppY1 = t + TITLEBAR_H + 2;
        int ppX2 = l + PORTRAIT_W + 1, ppY2 = t + h - FOOTER_H - 1;
        g.m_280509_(ppX1, ppY1, ppX2, ppY2, C_PORTRAIT_BG);
        g.m_280509_(ppX2, ppY1, ppX2 + 1, ppY2, C_BTN_BORDER);

        // Render the class master entity in the portrait area
        if (portraitEntity != null) {
            int pcx = (ppX1 + ppX2) / 2;
            // The feet sit two thirds down the portrait: from t + 18 to t + 305 that is 287 * 2 /
            // 3 = 191, so pcy = t + 209.
            int pcy = ppY1 + (ppY2 - ppY1) * 2 / 3; // feet near bottom
            int scale = 31;
            // The look offsets are the mouse position relative to (pcx, pcy - 20), so the portrait
            // entity turns toward the cursor.
            InventoryScreen.m_274545_(
                    g, pcx, pcy, scale,
                    (float) pcx - mouseX, (float) (pcy - 20) - mouseY, portraitEntity);
        }

        // === RIGHT SIDEBAR ===
        int sidebarX = l + w - SIDEBAR_W - 1;
        g.m_280509_(sidebarX, t + TITLEBAR_H + 2, sidebarX + 1, t + h - FOOTER_H - 1, C_BTN_BORDER);
        g.m_280509_(sidebarX + 1, t + TITLEBAR_H + 2, l + w - 1, t + h - FOOTER_H - 1, C_SIDEBAR);

        // === CONTENT AREA (between portrait and sidebar) ===
        renderContentArea(g, mouseX, mouseY, l, t);

        // === NOTORIETY GAUGE (in sidebar area) ===
        NpcNotorietyGaugeRenderer.render(g, this.f_96547_, btnFuseX, notorietyGaugeY, BTN_W,
                CalnotiaRPGAPI.getClientNpcNotoriety("class_master"));

        // === SIDEBAR BUTTONS ===
        renderTallBtn(g, mouseX, mouseY, btnFuseX, btnFuseY, t("btn.fuse_line1"), t("btn.fuse_line2"), currentMode == Mode.FUSION);
        renderBtn(g, mouseX, mouseY, btnNotorietyX, btnNotorietyY, t("btn.notoriety"), currentMode == Mode.NOTORIETY);
        renderTallBtn(g, mouseX, mouseY, btnPantheonX, btnPantheonY, t("btn.pantheon_line1"), t("btn.pantheon_line2"), currentMode == Mode.RANKING);
        renderTallBtn(g, mouseX, mouseY, btnFeatsX, btnFeatsY, t("btn.feats_line1"), t("btn.feats_line2"), currentMode == Mode.FEATS);
        renderTallBtn(g, mouseX, mouseY, btnKillsX, btnKillsY, t("btn.kills_line1"), t("btn.kills_line2"), currentMode == Mode.KILLS);
        renderBtn(g, mouseX, mouseY, btnRumorX, btnRumorY, t("btn.rumors"), currentMode == Mode.RUMOR);
        renderBtn(g, mouseX, mouseY, btnCloseX, btnCloseY, t("btn.close"), false);

        // === FOOTER ===
        int footerY = t + h - FOOTER_H - 1;
        g.m_280509_(l + 1, footerY, l + w - 1, footerY + 1, C_BTN_BORDER);
        g.m_280509_(l + 1, footerY + 1, l + w - 1, t + h - 1, C_FOOTER);
        String footer = f_97732_.getNpcName();
        g.m_280056_(this.f_96547_, footer, l + 8, footerY + 3, C_TEXT_GOLD, false);

        m_280072_(g, mouseX, mouseY);
    }

    /**
     * Uses the same cx/cy formula as the click handler, so the drawn and clicked positions agree.
     */
    private void renderContentArea(GuiGraphics g, int mouseX, int mouseY, int l, int t) {
        int cx = l + CONTENT_X;
        int cy = t + TITLEBAR_H + 10;
        int bw = CONTENT_W;

        switch (currentMode) {
            case DIALOGUE -> {
                // renderWrappedText returns the y below its last line; the hint starts 8 pixels
                // further down.
                int y = renderWrappedText(g, greetingText(), cx, cy, bw, C_TEXT_MAIN);
                renderWrappedText(g, t("dialog.home.hint"), cx, y + 8, bw, C_TEXT_MUTED);
            }
            case RUMOR -> renderWrappedText(g, rumorText, cx, cy, bw, C_TEXT_MAIN);
            case RANKING -> renderRanking(g, mouseX, mouseY, cx, cy, bw);
            case NOTORIETY -> {
                notorietyPanel.render(g, this.f_96547_, cx, cy, bw,
                        btnBackY - 8 - cy, mouseX, mouseY);
                renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            }
            case FEATS -> renderWorldFeats(g, mouseX, mouseY, cx, cy, bw);
            case KILLS -> renderClassKills(g, mouseX, mouseY, cx, cy, bw);
            case FUSION -> {
                // The dialogue keys are joined with spaces into one paragraph, so
                // renderWrappedText can wrap them as continuous text.
                String de = Component.m_237115_(K + "dialog.fuse.1").getString() + " "
                        + Component.m_237115_(K + "dialog.fuse.2").getString() + " "
                        + Component.m_237115_(K + "dialog.fuse.3").getString() + " "
                        + Component.m_237115_(K + "dialog.fuse.5").getString() + " "
                        + Component.m_237115_(K + "dialog.fuse.6").getString() + " "
                        + Component.m_237115_(K + "dialog.fuse.7").getString();
                int afterDialogY = renderWrappedText(g, de, cx, cy, bw, C_TEXT_MAIN);

                // Selected slots display
                String labelA = t("card_slot.1") + " ";
                // An empty slot shows the click prompt in the muted color; a filled slot shows the
                // card's display name in green.
                String instrA = selectedKeyA == null ? t("click") : getCardName(selectedKeyA);
                String labelB = t("card_slot.2") + " ";
                String instrB = selectedKeyB == null ? t("click") : getCardName(selectedKeyB);
                int colorA = selectedKeyA == null ? C_TEXT_MUTED : C_GREEN;
                int colorB = selectedKeyB == null ? C_TEXT_MUTED : C_GREEN;
                // The slot lines start 6 pixels below the dialogue and take 12 pixels each.
                int slotY = afterDialogY + 6;

                g.m_280056_(this.f_96547_, labelA, cx, slotY, C_TEXT_MAIN, false);
                g.m_280056_(this.f_96547_, instrA, cx + this.f_96547_.m_92895_(labelA), slotY, colorA, false);
                slotY += 12;
                g.m_280056_(this.f_96547_, labelB, cx, slotY, C_TEXT_MAIN, false);
                g.m_280056_(this.f_96547_, instrB, cx + this.f_96547_.m_92895_(labelB), slotY, colorB, false);
                slotY += 12;

                // Separator
                g.m_280509_(cx, slotY, cx + bw, slotY + 1, C_SEP);
                int listY = slotY + 6;

                // Risk display
                listRenderY = listY;
                if (canFuseSelected()) {
                    ItemStack a = findCardEntry(selectedKeyA).stack(), b = findCardEntry(selectedKeyB).stack();
                    double fail = ClassCardFusionManager.getDisplayedFailureChance(a, b);
                    // The chance is scaled to a rounded percent. For example, 0.235 gives 24,
                    // which draws gold because 20 ≤ 24 < 50; under 20 is green and 50 or more is
                    // red.
                    int failPct = (int) Math.round(fail * 100);
                    String risk = Component.m_237110_(K + "risk", String.valueOf(failPct)).getString();
                    int riskColor = failPct < 20 ? C_GREEN : failPct < 50 ? C_GOLD_VAL : C_RED;
                    g.m_280056_(this.f_96547_, risk, cx + (bw - this.f_96547_.m_92895_(risk)) / 2, listY, riskColor, false);
                    listY += 20;
                }

                // ALWAYS render card list (with scrolling)
                int availableH = btnBackY - 20 - listY;
                maxVisible = Math.max(1, availableH / 18);
                clampScroll();

                if (cardEntries.isEmpty()) {
                    // While the snapshot cache still waits for a reply the empty list draws
                    // nothing, so the no-cards text only shows once the answer is empty.
                    if (!PlayerItemSourceSnapshotClientCache
                            .isWaiting("aylelrpgleveling:class_cards")) {
                        g.m_280056_(this.f_96547_, t("no_cards.1"), cx, listY, C_TEXT_MUTED, false);
                        g.m_280056_(this.f_96547_, t("no_cards.2"), cx, listY + 11, C_TEXT_MUTED, false);
                    }
                } else {
                    int scrollbarW = 6;
                    // The rows leave 10 pixels on the right: 6 for the scrollbar and 4 of gap.
                    int listW = bw - scrollbarW - 4;
                    int listY2 = listY;
                    int end = Math.min(scrollOffset + maxVisible, cardEntries.size());

                    for (int i = scrollOffset; i < end; i++) {
                        CardSlotEntry entry = cardEntries.get(i);
                        boolean hovered = mouseX >= cx && mouseX <= cx + listW && mouseY >= listY2 && mouseY <= listY2 + 16;
                        boolean selected = entry.key().equals(selectedKeyA) || entry.key().equals(selectedKeyB);
                        int entryBg = selected ? C_BTN_ACTIVE : (hovered ? C_BTN_HOVER : C_BTN_BG);

                        g.m_280509_(cx, listY2, cx + listW, listY2 + 16, entryBg);
                        g.m_280509_(cx, listY2, cx + listW, listY2 + 1, C_BTN_BORDER);
                        g.m_280509_(cx, listY2 + 16 - 1, cx + listW, listY2 + 16, C_BTN_BORDER);

                        boolean both = entry.key().equals(selectedKeyA) && entry.key().equals(selectedKeyB);
                        // Two diamonds mark an entry that fills both slots, and one diamond marks
                        // a single slot. The two spaces keep unselected names aligned.
                        String prefix = both ? "♦♦ " : (selected ? "♦ " : "  ");
                        // Names are cut to the row width minus 8 pixels of padding.
                        String label = this.f_96547_.m_92834_(prefix + entry.displayName(), listW - 8);
                        g.m_280056_(this.f_96547_, label, cx + 4, listY2 + 4, entry.color(), false);
                        listY2 += 18;
                    }

                    // Scrollbar
                    if (cardEntries.size() > maxVisible) {
                        int tx = cx + bw - scrollbarW;
                        int ty = listY, th = btnBackY - 18 - listY;
                        g.m_280509_(tx, ty, tx + scrollbarW, ty + th, C_BTN_BG);
                        g.m_280509_(tx, ty, tx + 1, ty + th, C_BTN_BORDER);
                        // The thumb height is proportional to the visible share with a floor of
                        // 14. With th 150, 8 visible of 20 cards and offset 6, thumbH = 60 and
                        // thumbY = ty + 90 * 6 / 12 = ty + 45.
                        int thumbH = Math.max(14, th * maxVisible / cardEntries.size());
                        int maxOff = cardEntries.size() - maxVisible;
                        int thumbY = ty + (maxOff > 0 ? (th - thumbH) * scrollOffset / maxOff : 0);
                        g.m_280509_(tx + 1, thumbY, tx + scrollbarW - 1, thumbY + thumbH, C_BTN_BORDER);
                    }
                }

                // Result message
                if (resultMessage != null) {
                    // The message is centered 14 pixels above the Back/Confirm row.
                    g.m_280056_(this.f_96547_, resultMessage, cx + (bw - this.f_96547_.m_92895_(resultMessage)) / 2, btnConfirmY - 14, resultColor, false);
                }

                // Back + Confirm
                renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
                // Confirm is drawn under the same condition that makes it clickable.
                if (canFuseSelected()) {
                    renderBtn(g, mouseX, mouseY, btnConfirmX, btnConfirmY, t("btn.confirm"), false);
                }
            }
        }
    }

    /**
     * Renders the Pantheon page: a centered view title with arrows to cycle
     * views, the column headers, the ranked list (own rows highlighted),
     * page navigation, Back and the announcement toggle.
     */
    private void renderRanking(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw) {
        // Before a reply arrives, only the loading line and Back are drawn. Setting the toggle
        // width to 0 keeps stale toggle clicks from registering.
        if (!rankingLoaded) {
            g.m_280056_(this.f_96547_, t("ranking.loading"), cx, cy + 10, C_TEXT_MUTED, false);
            renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            rankingToggleW = 0;
            return;
        }

        // View arrows + title
        if (rankingViewKeys.size() > 1) {
            renderArrow(g, mouseX, mouseY, cx, cy, "<", true);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, cy, ">", true);
        }
        String viewTitle = currentRankingViewTitle();
        g.m_280056_(this.f_96547_, viewTitle, cx + (bw - this.f_96547_.m_92895_(viewTitle)) / 2, cy + 4, C_TEXT_TITLE, false);

        // The separator sits under the title row. The column headers go 4 pixels below it and the
        // rows 11 pixels below those.
        int sepY = cy + BTN_H + 3;
        g.m_280509_(cx, sepY, cx + bw, sepY + 1, C_SEP);

        // Column headers
        int colY = sepY + 4;
        boolean isGeneral = "general".equals(rankingViewKey);
        String colPlayer = t("ranking.col_player");
        String colLevel = t("ranking.col_level");
        g.m_280056_(this.f_96547_, colPlayer, cx + 18, colY, C_TEXT_MUTED, false);
        g.m_280056_(this.f_96547_, colLevel, cx + bw - this.f_96547_.m_92895_(colLevel) - 2, colY, C_TEXT_MUTED, false);

        int listY = colY + 11;
        g.m_280509_(cx, listY - 2, cx + bw, listY - 1, C_SEP);
        rankingListY = listY;
        // Rows are 17 pixels apart and end 4 pixels above the page row; at least one row is always
        // shown.
        int availableH = rankingPageNavY - 4 - listY;
        rankingMaxVisible = Math.max(1, availableH / 17);
        clampRankingScroll();

        if (rankingEntries.isEmpty()) {
            g.m_280056_(this.f_96547_, t("ranking.empty"), cx, listY + 8, C_TEXT_MUTED, false);
        } else {
            boolean needScroll = rankingEntries.size() > rankingMaxVisible;
            int scrollbarW = 6;
            int listW = needScroll ? bw - scrollbarW - 4 : bw;
            // Pre-compute max rank width for alignment.
            int lastRank = rankingEntries.get(rankingEntries.size() - 1).rank();
            int rankW = this.f_96547_.m_92895_("#" + lastRank + " ");
            // Level column width reserved on the right.
            int lvlColW = this.f_96547_.m_92895_("9999");

            int end = Math.min(rankingScroll + rankingMaxVisible, rankingEntries.size());
            int y = listY;
            for (int i = rankingScroll; i < end; i++) {
                ClassRankingData.ClassRankingEntry e = rankingEntries.get(i);
                // The own row is found by comparing the local player's displayed name with the
                // entry's player name.
                boolean isMe = f_96541_ != null && f_96541_.f_91074_ != null
                        && f_96541_.f_91074_.m_7755_().getString().equals(e.playerName());
                // The own row gets a translucent gold fill, other even rows a faint dark stripe,
                // and odd rows no fill.
                g.m_280509_(cx, y, cx + listW, y + 16, isMe ? 0x33D4A800 : (i % 2 == 0 ? 0x11000000 : 0x00000000));
                // Rank
                String rankStr = "#" + e.rank();
                g.m_280056_(this.f_96547_, rankStr, cx + 2, y + 4, C_TEXT_MUTED, false);
                // Name + class (general only)
                String nameStr;
                if (isGeneral) {
                    IClassCard card = ClassCardRegistry.get(e.classId());
                    String className = card != null ? Component.m_237115_(card.getTranslationKey()).getString() : e.classId();
                    nameStr = e.playerName() + " • " + className;
                } else {
                    nameStr = e.playerName();
                }
                // The name gets the row width minus the rank column, the level column and 6 pixels
                // of spacing.
                String nameTrunc = this.f_96547_.m_92834_(nameStr, listW - rankW - lvlColW - 6);
                g.m_280056_(this.f_96547_, nameTrunc, cx + rankW, y + 4, isMe ? C_GOLD_VAL : C_TEXT_MAIN, false);
                // Level (right-aligned, in column)
                String lvlStr = String.valueOf(e.level());
                g.m_280056_(this.f_96547_, lvlStr, cx + listW - this.f_96547_.m_92895_(lvlStr) - 2, y + 4, C_TEXT_GOLD, false);
                y += 17;
            }

            if (needScroll) {
                int tx = cx + bw - scrollbarW;
                int ty = listY, th = availableH;
                g.m_280509_(tx, ty, tx + scrollbarW, ty + th, C_BTN_BG);
                g.m_280509_(tx, ty, tx + 1, ty + th, C_BTN_BORDER);
                int thumbH = Math.max(14, th * rankingMaxVisible / rankingEntries.size());
                int maxOff = rankingEntries.size() - rankingMaxVisible;
                int thumbY = ty + (maxOff > 0 ? (th - thumbH) * rankingScroll / maxOff : 0);
                g.m_280509_(tx + 1, thumbY, tx + scrollbarW - 1, thumbY + thumbH, C_BTN_BORDER);
            }
        }

        // Page navigation
        if (rankingTotalPages > 1) {
            renderArrow(g, mouseX, mouseY, cx, rankingPageNavY, "<", rankingPage > 0);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, rankingPageNavY, ">", rankingPage < rankingTotalPages - 1);
        }
        // Pages are counted from 0 internally and shown from 1, for example "2 / 5".
        String pageLabel = Component.m_237110_(K + "ranking.page", String.valueOf(rankingPage + 1), String.valueOf(rankingTotalPages)).getString();
        g.m_280056_(this.f_96547_, pageLabel, cx + (bw - this.f_96547_.m_92895_(pageLabel)) / 2, rankingPageNavY + 4, C_TEXT_MAIN, false);

        String totalLabel = Component.m_237110_(K + "ranking.total", String.valueOf(rankingTotal)).getString();
        // The entry total is drawn just above the page row.
        g.m_280056_(this.f_96547_, totalLabel, cx + (bw - this.f_96547_.m_92895_(totalLabel)) / 2, rankingPageNavY - 11, C_TEXT_MUTED, false);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);

        // Announcement receive toggle, right-aligned on the Confirm row.
        String toggleLabel = t(rankingReceiving ? "feats.receive_on" : "feats.receive_off");
        // The toggle is at least BTN_W wide and grows to fit its label plus 10 pixels. It is
        // right-aligned to the content edge.
        rankingToggleW = Math.max(BTN_W, this.f_96547_.m_92895_(toggleLabel) + 10);
        rankingToggleX = cx + bw - rankingToggleW;
        renderSizedBtn(g, mouseX, mouseY, rankingToggleX, btnConfirmY, rankingToggleW, toggleLabel, false);
    }

    /**
     * Renders the feats page: title with category arrows, the tab header,
     * column headers (player / value), the ranked page, page navigation,
     * Back at the bottom, and the receive toggle.
     */
    private void renderWorldFeats(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw) {
        // The loading state mirrors the Pantheon: only the text and Back are drawn, and the toggle
        // width is zeroed so it cannot be clicked.
        if (!featLoaded) {
            g.m_280056_(this.f_96547_, t("ranking.loading"), cx, cy + 10, C_TEXT_MUTED, false);
            renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            featToggleW = 0;
            return;
        }

        // Cycle arrows + title.
        if (featArrowKeys.size() > 1) {
            renderArrow(g, mouseX, mouseY, cx, cy, "<", true);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, cy, ">", true);
        }
        // The title is truncated to leave room for both 14-pixel arrows plus 8 pixels.
        String title = this.f_96547_.m_92834_(currentFeatTitle(), bw - 14 * 2 - 8);
        g.m_280056_(this.f_96547_, title, cx + (bw - this.f_96547_.m_92895_(title)) / 2, cy + 4, C_TEXT_TITLE, false);

        // Tab header — sibling buttons on one row below the title, the
        // current feat of the group lit.
        int headerBottom = cy + BTN_H;
        if (!featTabGroup.isEmpty()) {
            // Tabs are drawn on the row under the title with the widths from featTabBtnW; the tab
            // of the current key is lit.
            int tabY = cy + BTN_H + 4;
            int tw = featTabBtnW();
            for (int i = 0; i < featTabGroup.size(); i++) {
                String key = featTabGroup.get(i);
                String label = this.f_96547_.m_92834_(t("feats.tab." + key), tw - 6);
                renderSizedBtn(g, mouseX, mouseY, cx + i * (tw + 4), tabY, tw, label, key.equals(featViewKey));
            }
            headerBottom = tabY + BTN_H;
        }

        // Separator + columns.
        int sepY = headerBottom + 3;
        g.m_280509_(cx, sepY, cx + bw, sepY + 1, C_SEP);
        int colY = sepY + 4;
        String colPlayer = t("ranking.col_player");
        String colValue = currentFeatValueColumn();
        g.m_280056_(this.f_96547_, colPlayer, cx + 18, colY, C_TEXT_MUTED, false);
        g.m_280056_(this.f_96547_, colValue, cx + bw - this.f_96547_.m_92895_(colValue) - 2, colY, C_TEXT_MUTED, false);

        int listY = colY + 11;
        g.m_280509_(cx, listY - 2, cx + bw, listY - 1, C_SEP);
        int availableH = rankingPageNavY - 4 - listY;
        featMaxVisible = Math.max(1, availableH / 17);
        clampFeatScroll();

        if (featEntries.isEmpty()) {
            g.m_280056_(this.f_96547_, t("feats.empty"), cx, listY + 8, C_TEXT_MUTED, false);
        } else {
            boolean needScroll = featEntries.size() > featMaxVisible;
            int scrollbarW = 6;
            int listW = needScroll ? bw - scrollbarW - 4 : bw;
            int lastRank = featEntries.get(featEntries.size() - 1).rank();
            int rankW = this.f_96547_.m_92895_("#" + lastRank + " ");
            int end = Math.min(featScroll + featMaxVisible, featEntries.size());
            // Value column fits the widest visible value; names truncate to leave room.
            int valueColW = this.f_96547_.m_92895_("9999");
            for (int i = featScroll; i < end; i++) {
                valueColW = Math.max(valueColW, this.f_96547_.m_92895_(
                        formatFeatValue(featEntries.get(i).value(), featViewKey)));
            }
            int y = listY;
            for (int i = featScroll; i < end; i++) {
                WorldFeatSavedData.FeatRankingEntry e = featEntries.get(i);
                boolean isMe = f_96541_ != null && f_96541_.f_91074_ != null
                        && f_96541_.f_91074_.m_7755_().getString().equals(e.playerName());
                g.m_280509_(cx, y, cx + listW, y + 16, isMe ? 0x33D4A800 : (i % 2 == 0 ? 0x11000000 : 0x00000000));
                g.m_280056_(this.f_96547_, "#" + e.rank(), cx + 2, y + 4, C_TEXT_MUTED, false);
                String nameStr = featLineName(e);
                String nameTrunc = this.f_96547_.m_92834_(nameStr, listW - rankW - valueColW - 6);
                g.m_280056_(this.f_96547_, nameTrunc, cx + rankW, y + 4, isMe ? C_GOLD_VAL : C_TEXT_MAIN, false);
                String valueStr = formatFeatValue(e.value(), featViewKey);
                g.m_280056_(this.f_96547_, valueStr, cx + listW - this.f_96547_.m_92895_(valueStr) - 2, y + 4, C_TEXT_GOLD, false);
                y += 17;
            }
            if (needScroll) {
                int tx = cx + bw - scrollbarW;
                int ty = listY, th = availableH;
                g.m_280509_(tx, ty, tx + scrollbarW, ty + th, C_BTN_BG);
                g.m_280509_(tx, ty, tx + 1, ty + th, C_BTN_BORDER);
                int thumbH = Math.max(14, th * featMaxVisible / featEntries.size());
                int maxOff = featEntries.size() - featMaxVisible;
                int thumbY = ty + (maxOff > 0 ? (th - thumbH) * featScroll / maxOff : 0);
                g.m_280509_(tx + 1, thumbY, tx + scrollbarW - 1, thumbY + thumbH, C_BTN_BORDER);
            }
        }

        // Page navigation.
        if (featTotalPages > 1) {
            renderArrow(g, mouseX, mouseY, cx, rankingPageNavY, "<", featPage > 0);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, rankingPageNavY, ">", featPage < featTotalPages - 1);
        }
        String pageLabel = Component.m_237110_(K + "ranking.page", String.valueOf(featPage + 1), String.valueOf(featTotalPages)).getString();
        g.m_280056_(this.f_96547_, pageLabel, cx + (bw - this.f_96547_.m_92895_(pageLabel)) / 2, rankingPageNavY + 4, C_TEXT_MAIN, false);
        String totalLabel = Component.m_237110_(K + "ranking.total", String.valueOf(featTotal)).getString();
        g.m_280056_(this.f_96547_, totalLabel, cx + (bw - this.f_96547_.m_92895_(totalLabel)) / 2, rankingPageNavY - 11, C_TEXT_MUTED, false);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);

        // The same toggle layout as the Pantheon, using the feat receive flag and its own recorded
        // position.
        String toggleLabel = t(featReceiving ? "feats.receive_on" : "feats.receive_off");
        featToggleW = Math.max(BTN_W, this.f_96547_.m_92895_(toggleLabel) + 10);
        featToggleX = cx + bw - featToggleW;
        renderSizedBtn(g, mouseX, mouseY, featToggleX, btnConfirmY, featToggleW, toggleLabel, false);
    }

    /**
     * Renders the class-kills page: the metric selector on top, the
     * current view (all classes / one class) with cycle arrows, the
     * column header, the ranked page, view-total and page navigation,
     * and Back at the bottom.
     */
    private void renderClassKills(GuiGraphics g, int mouseX, int mouseY, int cx, int cy, int bw) {
        // Until the kill page loads, only the loading line and Back are drawn.
        if (!killLoaded) {
            g.m_280056_(this.f_96547_, t("ranking.loading"), cx, cy + 10, C_TEXT_MUTED, false);
            renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
            return;
        }

        // Metric selector — both buttons fixed width.
        int mw = killMetricBtnW();
        renderSizedBtn(g, mouseX, mouseY, cx, cy, mw,
                t("kills.metric.creatures"),
                killMetric == ClassKillRankingData.Metric.CREATURES.getId());
        renderSizedBtn(g, mouseX, mouseY, cx + mw + 4, cy, mw,
                t("kills.metric.players"),
                killMetric == ClassKillRankingData.Metric.PLAYERS.getId());

        // View arrows + title (all classes / specific class).
        int viewY = cy + BTN_H + 4;
        if (killViewKeys.size() > 1) {
            renderArrow(g, mouseX, mouseY, cx, viewY, "<", true);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, viewY, ">", true);
        }
        String title = this.f_96547_.m_92834_(currentKillViewTitle(), bw - 14 * 2 - 8);
        g.m_280056_(this.f_96547_, title, cx + (bw - this.f_96547_.m_92895_(title)) / 2, viewY + 4, C_TEXT_TITLE, false);

        // Separator + columns.
        int sepY = viewY + BTN_H + 3;
        g.m_280509_(cx, sepY, cx + bw, sepY + 1, C_SEP);
        boolean allClasses = isAllClassesKillView();
        int colY = sepY + 4;
        // The first column is headed Class in the aggregate view and Player in a single-class
        // view.
        String colName = t(allClasses ? "kills.col.class" : "ranking.col_player");
        String colKills = t("kills.col.kills");
        g.m_280056_(this.f_96547_, colName, cx + 18, colY, C_TEXT_MUTED, false);
        g.m_280056_(this.f_96547_, colKills, cx + bw - this.f_96547_.m_92895_(colKills) - 2, colY, C_TEXT_MUTED, false);

        int listY = colY + 11;
        g.m_280509_(cx, listY - 2, cx + bw, listY - 1, C_SEP);
        // 11 more pixels are reserved here than on the other two ranking pages before dividing by
        // the 17-pixel row pitch.
        int availableH = rankingPageNavY - 4 - 11 - listY;
        killMaxVisible = Math.max(1, availableH / 17);
        clampKillScroll();

        if (killEntries.isEmpty()) {
            g.m_280056_(this.f_96547_, t("kills.empty"), cx, listY + 8, C_TEXT_MUTED, false);
        } else {
            boolean needScroll = killEntries.size() > killMaxVisible;
            int scrollbarW = 6;
            int listW = needScroll ? bw - scrollbarW - 4 : bw;
            int lastRank = killEntries.get(killEntries.size() - 1).rank();
            int rankW = this.f_96547_.m_92895_("#" + lastRank + " ");
            int end = Math.min(killScroll + killMaxVisible, killEntries.size());
            // Width for the grouped counts drawn below.
            int valueColW = this.f_96547_.m_92895_("9 999");
            for (int i = killScroll; i < end; i++) {
                valueColW = Math.max(valueColW, this.f_96547_.m_92895_(
                        formatKills(killEntries.get(i).kills())));
            }
            // An empty name is used when no local player exists, so no row is highlighted.
            String myName = f_96541_ != null && f_96541_.f_91074_ != null
                    ? f_96541_.f_91074_.m_7755_().getString() : "";
            int y = listY;
            for (int i = killScroll; i < end; i++) {
                var e = killEntries.get(i);
                // Only single-class views list player labels, so the own-row highlight is skipped
                // in the aggregate view.
                boolean isMe = !allClasses && myName.equals(e.label());
                g.m_280509_(cx, y, cx + listW, y + 16, isMe ? 0x33D4A800 : (i % 2 == 0 ? 0x11000000 : 0x00000000));
                g.m_280056_(this.f_96547_, "#" + e.rank(), cx + 2, y + 4, C_TEXT_MUTED, false);
                // Aggregate labels are class ids turned into names by className; other labels are
                // shown as sent.
                String name = allClasses ? className(e.label()) : e.label();
                g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name, listW - rankW - valueColW - 6),
                        cx + rankW, y + 4, isMe ? C_GOLD_VAL : C_TEXT_MAIN, false);
                String value = formatKills(e.kills());
                g.m_280056_(this.f_96547_, value, cx + listW - this.f_96547_.m_92895_(value) - 2, y + 4, C_TEXT_GOLD, false);
                y += 17;
            }
            if (needScroll) {
                int tx = cx + bw - scrollbarW;
                int ty = listY, th = availableH;
                g.m_280509_(tx, ty, tx + scrollbarW, ty + th, C_BTN_BG);
                g.m_280509_(tx, ty, tx + 1, ty + th, C_BTN_BORDER);
                int thumbH = Math.max(14, th * killMaxVisible / killEntries.size());
                int maxOff = killEntries.size() - killMaxVisible;
                int thumbY = ty + (maxOff > 0 ? (th - thumbH) * killScroll / maxOff : 0);
                g.m_280509_(tx + 1, thumbY, tx + scrollbarW - 1, thumbY + thumbH, C_BTN_BORDER);
            }
        }

        // Page navigation.
        if (killTotalPages > 1) {
            renderArrow(g, mouseX, mouseY, cx, rankingPageNavY, "<", killPage > 0);
            renderArrow(g, mouseX, mouseY, cx + bw - 14, rankingPageNavY, ">", killPage < killTotalPages - 1);
        }
        String pageLabel = Component.m_237110_(K + "ranking.page", String.valueOf(killPage + 1), String.valueOf(killTotalPages)).getString();
        g.m_280056_(this.f_96547_, pageLabel, cx + (bw - this.f_96547_.m_92895_(pageLabel)) / 2, rankingPageNavY + 4, C_TEXT_MAIN, false);
        // The view total is digit-grouped like the row counts.
        String totalLabel = Component.m_237110_(K + "kills.total", formatKills(killViewTotal)).getString();
        g.m_280056_(this.f_96547_, totalLabel, cx + (bw - this.f_96547_.m_92895_(totalLabel)) / 2, rankingPageNavY - 11, C_TEXT_MUTED, false);

        renderBtn(g, mouseX, mouseY, btnBackX, btnBackY, t("btn.back"), false);
    }

    /**
     * A key missing from the list shows "?" instead of failing.
     */
    private String getCardName(String key) {
        CardSlotEntry entry = findCardEntry(key);
        return entry == null ? "?" : entry.displayName();
    }

    /**
     * The edges are inclusive on all four sides, for a BTN_W by BTN_H box; tall buttons need their
     * own test.
     */
    private boolean isOver(double mx, double my, int bx, int by) {
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + BTN_H;
    }

    /** Hit-test for a view/page arrow button (14×16). */
    private boolean isOverArrow(double mx, double my, int bx, int by) {
        return mx >= bx && mx <= bx + 14 && my >= by && my <= by + BTN_H;
    }

    /**
     * The standard 110-pixel button; the label is centered horizontally and drawn 4 pixels down.
     */
    private void renderBtn(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String label, boolean active) {
        renderSizedBtn(g, mouseX, mouseY, bx, by, BTN_W, label, active);
    }

    /** Button with a caller-chosen width. */
    private void renderSizedBtn(GuiGraphics g, int mouseX, int mouseY, int bx, int by, int w, String label, boolean active) {
        // Active takes precedence over hover, so a lit tab or mode button keeps its color under
        // the mouse.
        boolean hovered = mouseX >= bx && mouseX <= bx + w && mouseY >= by && mouseY <= by + BTN_H;
        int bg = active ? C_BTN_ACTIVE : (hovered ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + w, by + BTN_H, bg);
        g.m_280509_(bx, by, bx + w, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H - 1, bx + w, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx + w - 1, by, bx + w, by + BTN_H, C_BTN_BORDER);
        g.m_280056_(this.f_96547_, label, bx + (w - this.f_96547_.m_92895_(label)) / 2, by + 4, C_TEXT_MAIN, false);
    }

    /**
     * Like renderSizedBtn, but fixed at BTN_W and 26 pixels tall, with two centered label lines.
     */
    private void renderTallBtn(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String line1, String line2, boolean active) {
        boolean hov = mouseX >= bx && mouseX <= bx + BTN_W && mouseY >= by && mouseY <= by + BTN_H_TALL;
        int bg = active ? C_BTN_ACTIVE : (hov ? C_BTN_HOVER : C_BTN_BG);
        g.m_280509_(bx, by, bx + BTN_W, by + BTN_H_TALL, bg);
        g.m_280509_(bx, by, bx + BTN_W, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H_TALL - 1, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280509_(bx + BTN_W - 1, by, bx + BTN_W, by + BTN_H_TALL, C_BTN_BORDER);
        g.m_280056_(this.f_96547_, line1, bx + (BTN_W - this.f_96547_.m_92895_(line1)) / 2, by + 4, C_TEXT_MAIN, false);
        g.m_280056_(this.f_96547_, line2, bx + (BTN_W - this.f_96547_.m_92895_(line2)) / 2, by + 14, C_TEXT_MAIN, false);
    }

    /** Renders a view/page arrow button (14×16). */
    private void renderArrow(GuiGraphics g, int mouseX, int mouseY, int bx, int by, String label, boolean enabled) {
        // Disabled arrows never show the hover color, and their label is drawn muted.
        boolean hov = enabled && isOverArrow(mouseX, mouseY, bx, by);
        int bg = hov ? C_BTN_HOVER : C_BTN_BG;
        g.m_280509_(bx, by, bx + 14, by + BTN_H, bg);
        g.m_280509_(bx, by, bx + 14, by + 1, C_BTN_BORDER);
        g.m_280509_(bx, by + BTN_H - 1, bx + 14, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx, by, bx + 1, by + BTN_H, C_BTN_BORDER);
        g.m_280509_(bx + 14 - 1, by, bx + 14, by + BTN_H, C_BTN_BORDER);
        g.m_280056_(this.f_96547_, label, bx + (14 - this.f_96547_.m_92895_(label)) / 2, by + 4,
                enabled ? C_TEXT_MAIN : C_TEXT_MUTED, false);
    }

    /**
     * Greedy word wrap on single spaces with an 11-pixel line height; it returns the y just below
     * the last line drawn. Empty text draws nothing and returns y unchanged.
     */
    private int renderWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int currentY = y;
        for (String word : words) {
            String test = line.isEmpty() ? word : line + " " + word;
            // When adding the word would pass maxWidth, the current line is drawn and the word
            // starts the next line.
            if (this.f_96547_.m_92895_(test) > maxWidth) {
                g.m_280056_(this.f_96547_, line.toString(), x, currentY, color, false);
                currentY += 11;
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (!line.isEmpty()) {
            g.m_280056_(this.f_96547_, line.toString(), x, currentY, color, false);
            currentY += 11;
        }
        return currentY;
    }

    @Override
    public boolean m_7043_() { return false; }
}
