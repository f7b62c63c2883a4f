/*
 * Draws a two-page book with a column of clickable tabs on its right edge, where each tab is an
 * IGrimoirePage fetched from CalnotiaRPGAPI on every use. Layout is in fixed book-local units (442
 * by 490) that are fitted to the screen by one scale and offset computed at setup. Rendering
 * pushes that transform, while widgets are created directly in screen coordinates through bx, by
 * and bw. The active page draws both pages and an overlay, may spread its content over several
 * sheets navigated by arrow buttons, and adds its own widgets through a collector. It also gets
 * mouse clicks after the tab column, and drags and releases before the superclass.
 */
package com.calnotia.aylelrpgleveling.client.gui;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.GrimoireButton;
import com.calnotia.aylelrpgleveling.api.IGrimoirePage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CharacterSheetScreen extends Screen {

    /**
     * Book-local units, not pixels: left page, spine and right page sit side by side, so WIN_W is
     * 220 + 12 + 210 = 442 and the tab column starts at x 442.
     */
    private static final int LEFT_W   = 220;

    private static final int RIGHT_W  = 210;
    private static final int SPINE_W  = 12;
    private static final int WIN_W    = LEFT_W + SPINE_W + RIGHT_W;
    private static final int WIN_H    = 490;

    /**
     * Tabs stack downward from y 40 with a pitch of 32 (29 high plus a gap of 3), each holding a
     * 27-unit square icon.
     */
    private static final int TAB_W   = 29;
    private static final int TAB_H   = 29;
    private static final int TAB_GAP = 3;
    private static final int TAB_TOP_Y = 40;
    private static final int TAB_ICON = 27;

    private static final int C_PAGE_L = 0xFFF5ECD7;
    private static final int C_PAGE_R = 0xFFF2E8D0;
    private static final int C_SPINE  = 0xFF6B3A0A;
    private static final int C_BORDER = 0xFF8B6914;
    private static final int C_ORNAMENT = 0xFFA07830;
    private static final int C_TAB_BG = 0xFFD4B87A;
    private static final int C_TAB_BG_ACTIVE = 0xFFF5ECD7;
    private static final int C_TAB_BG_HOVER = 0xFFE8CC8A;

    /**
     * Screen transform set during setup: a book-local point (x, y) lands at (drawX + x * scale,
     * drawY + y * scale).
     */
    private float scale   = 1.0f;
    private float drawX   = 0, drawY = 0;
    private final int winX = 0;
    private final int winY = 0;
    /**
     * Book-local x origins for the active page's left and right content areas: 10 and 232.
     */
    private int lx, rx;

    /**
     * Index into the tab list; active() resets it to 0 when it falls outside the list.
     */
    private int activeTab = 0;

    /**
     * Zero-based sheet within the active tab, reset to 0 whenever a tab is opened.
     */
    private int currentSheet = 0;

    public CharacterSheetScreen() {
        super(Component.m_237113_("Grimoire"));
    }

    private List<IGrimoirePage> tabs() { return CalnotiaRPGAPI.getGrimoireTabs(); }
    /**
     * Returns null only when no tabs are registered, which every caller checks before using the
     * page.
     */
    private IGrimoirePage active() {
        List<IGrimoirePage> t = tabs();
        if (t.isEmpty()) return null;
        if (activeTab < 0 || activeTab >= t.size()) activeTab = 0;
        return t.get(activeTab);
    }

    /**
     * Fits the book plus tab column into 95% of the screen without ever enlarging it, centers the
     * book, then opens the current tab at sheet 0 and builds widgets. For a 400 by 300 screen,
     * scaleW = 380 / 471 ≈ 0.81 and scaleH = 285 / 490 ≈ 0.58, so scale ≈ 0.58, drawX ≈ (400 −
     * 257) / 2 ≈ 71.5 and drawY ≈ 7.5.
     */
    @Override
    protected void m_7856_() {
        // The tab column sticks out to the right of the book, so it counts towards the fitted width
        float scaleW = f_96543_ * 0.95f / (WIN_W + TAB_W);
        float scaleH = f_96544_ * 0.95f / WIN_H;

        scale  = Math.min(1.0f, Math.min(scaleW, scaleH));
        drawX  = (f_96543_ - WIN_W * scale) / 2.0f;
        drawY  = (f_96544_ - WIN_H * scale) / 2.0f;

        lx = 10;
        rx = LEFT_W + SPINE_W + 10;

        IGrimoirePage tab = active();
        if (tab != null) { currentSheet = 0; tab.onTabOpened(); }

        rebuildGrimoireWidgets();
    }

    /**
     * The int casts truncate, and bw never returns less than 4, so at scale 0.2 a 16-unit button
     * becomes 4 pixels rather than 3.
     */
    private int bx(int lx2) { return (int)(drawX + lx2 * scale); }
    private int by(int ly)  { return (int)(drawY + ly  * scale); }
    private int bw(int lw)  { return Math.max(4, (int)(lw * scale)); }

    /**
     * Gives the active page screen-space placement for its widgets and a way to trigger
     * rebuildGrimoireWidgets itself.
     */
    private final IGrimoirePage.GrimoireWidgetCollector collector =
            new IGrimoirePage.GrimoireWidgetCollector() {
                @Override public void add(AbstractWidget w) { CharacterSheetScreen.this.m_142416_(w); }
                @Override public int toScreenX(int blx) { return bx(blx); }
                @Override public int toScreenY(int bly) { return by(bly); }
                @Override public int toScreenSize(int lsize) { return bw(lsize); }
                @Override public void requestRebuild() { CharacterSheetScreen.this.rebuildGrimoireWidgets(); }
            };

    /**
     * Widgets are added in a fixed order (sheet arrows, page widgets, then the close button) on
     * setup, on tab switch, on sheet change and on request from the page.
     */
    private void rebuildGrimoireWidgets() {
        this.m_169413_();

        IGrimoirePage tab = active();
        // A page reporting zero or fewer sheets is treated as having one, so no arrows appear.
        int sheetCount = tab != null ? Math.max(1, tab.getSheetCount()) : 1;
        // Arrows appear only toward an existing neighbour sheet: with 3 sheets, sheet 0 shows only
        // ►, sheet 1 shows both and sheet 2 shows only ◄. Each click rebuilds because
        // collectWidgets depends on currentSheet.
        if (sheetCount > 1) {
            if (currentSheet > 0) {
                this.m_142416_(new GrimoireButton(bx(4), by(472), bw(16), bw(14),
                        Component.m_237113_("◄"),
                        btn -> { currentSheet--; rebuildGrimoireWidgets(); }));
            }
            if (currentSheet < sheetCount - 1) {
                // At book-local x 422 the 16-unit arrow ends at 438, inside the 442 book edge.
                this.m_142416_(new GrimoireButton(bx(422), by(472), bw(16), bw(14),
                        Component.m_237113_("►"),
                        btn -> { currentSheet++; rebuildGrimoireWidgets(); }));
            }
        }

        if (tab != null) tab.collectWidgets(currentSheet, collector);

        // The close button spans book-local x 282 to 392 on the right page.
        this.m_142416_(new GrimoireButton(
                bx(282), by(468), bw(110), bw(14),
                Component.m_237115_("aylelrpgleveling.gui.grimoire.close"),
                btn -> m_7379_()));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);

        // Mouse converted to book-local units so hit tests match the scaled drawing: with drawX
        // 71.5 and scale 0.58, screen x 100 maps to about 49.
        int lmx = (int)((mx - drawX) / scale);
        int lmy = (int)((my - drawY) / scale);

        IGrimoirePage tab = active();
        // The page receives the current transform each frame, since its mouse handlers are given
        // raw screen coordinates.
        if (tab != null) tab.setScreenTransform(drawX, drawY, scale);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(drawX, drawY, 0);
        g.m_280168_().m_85841_(scale, scale, 1);

        // Tabs are drawn first, so the right page's thickness layers, reaching x 446, paint over
        // the leftmost 4 units of each tab.
        drawTabs(g, lmx, lmy);
        drawBookThickness(g);
        drawBook(g);

        if (tab != null) {
            // Each side gets its own origin and width at full book height; the overlay gets the
            // whole spread plus the book-local mouse.
            tab.renderLeft   (g, currentSheet, lx, 0,           LEFT_W,  490);
            tab.renderRight  (g, currentSheet, rx, 0,           RIGHT_W, 490);
            tab.renderOverlay(g, currentSheet,
                    0,
                    LEFT_W, RIGHT_W, 490,
                    lmx, lmy);
        }

        // The pose is popped before the superclass call so that widgets, already in screen
        // coordinates, are not scaled a second time.
        g.m_280168_().m_85849_();

        super.m_88315_(g, mx, my, pt);

        // Drawn last so the tooltip lies above book and widgets.
        drawTabTooltip(g, mx, my, lmx, lmy);
    }

    /**
     * Tab i sits at x 442, y = 40 + 32i, so the third tab spans y 104 to 133. The active tab uses
     * the page color and leaves out its left border so it reads as joined to the page.
     */
    private void drawTabs(GuiGraphics g, int lmx, int lmy) {
        List<IGrimoirePage> t = tabs();
        int tabX = WIN_W;

        for (int i = 0; i < t.size(); i++) {
            IGrimoirePage tab = t.get(i);
            int tabY = TAB_TOP_Y + i * (TAB_H + TAB_GAP);
            boolean isActive = (i == activeTab);
            // Bounds are inclusive at both ends, so a 29-unit tab reacts over 30 units, and the
            // 3-unit gap keeps neighbours from overlapping. drawTabTooltip and handleTabClick
            // repeat this same test.
            boolean isHovered = (lmx >= tabX && lmx <= tabX + TAB_W &&
                    lmy >= tabY && lmy <= tabY + TAB_H);

            int bg = isActive ? C_TAB_BG_ACTIVE : (isHovered ? C_TAB_BG_HOVER : C_TAB_BG);
            g.m_280509_(tabX, tabY, tabX + TAB_W, tabY + TAB_H, bg);
            g.m_280509_(tabX, tabY, tabX + TAB_W, tabY + 1, C_BORDER);
            g.m_280509_(tabX, tabY + TAB_H - 1, tabX + TAB_W, tabY + TAB_H, C_BORDER);
            g.m_280509_(tabX + TAB_W - 1, tabY, tabX + TAB_W, tabY + TAB_H, C_BORDER);
            if (!isActive)
                g.m_280509_(tabX, tabY, tabX + 1, tabY + TAB_H, C_BORDER);

            ResourceLocation icon = tab.getTabIcon();
            int iconX = tabX + 1 + 2;
            int iconY = tabY + 1;

            if (icon != null) {
                // The icon's declared size is clamped to at least 1 so the division cannot be by
                // zero, and the texture is scaled from that size to 27 units, for example by
                // 1.6875 for a 16-pixel icon.
                int nativeSize = Math.max(1, tab.getTabIconSize());
                float iconScale = (float) TAB_ICON / nativeSize;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(iconX, iconY, 0);
                g.m_280168_().m_85841_(iconScale, iconScale, 1);
                g.m_280163_(icon, 0, 0, 0, 0, nativeSize, nativeSize, nativeSize, nativeSize);
                g.m_280168_().m_85849_();
            } else {
                // Without an icon, a plain square in the ornament color fills the icon slot.
                g.m_280509_(iconX, iconY, iconX + TAB_ICON, iconY + TAB_ICON, C_ORNAMENT);
            }
        }
    }

    /**
     * Hit-tests in book-local units but places the tooltip at the raw mouse position, because it
     * runs after the pose has been popped; only the first matching tab shows.
     */
    private void drawTabTooltip(GuiGraphics g, int mx, int my, int lmx, int lmy) {
        List<IGrimoirePage> t = tabs();
        int tabX = WIN_W;
        for (int i = 0; i < t.size(); i++) {
            int tabY = TAB_TOP_Y + i * (TAB_H + TAB_GAP);
            if (lmx >= tabX && lmx <= tabX + TAB_W && lmy >= tabY && lmy <= tabY + TAB_H) {
                g.m_280557_(this.f_96547_, t.get(i).getTabTitle(), mx, my);
                return;
            }
        }
    }

    /**
     * Returns true for any click on a tab, including the active one, so the click is consumed;
     * only a different tab resets the sheet, calls onTabOpened and rebuilds.
     */
    private boolean handleTabClick(int lmx, int lmy) {
        List<IGrimoirePage> t = tabs();
        int tabX = WIN_W;
        for (int i = 0; i < t.size(); i++) {
            int tabY = TAB_TOP_Y + i * (TAB_H + TAB_GAP);
            if (lmx >= tabX && lmx <= tabX + TAB_W && lmy >= tabY && lmy <= tabY + TAB_H) {
                if (i != activeTab) {
                    activeTab    = i;
                    currentSheet = 0;
                    t.get(i).onTabOpened();
                    rebuildGrimoireWidgets();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks go to the tab column, then to the active page with screen coordinates and the current
     * sheet, then to the superclass; the first one returning true ends the chain.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int lmx = (int)((mx - drawX) / scale);
        int lmy = (int)((my - drawY) / scale);

        if (handleTabClick(lmx, lmy)) return true;

        IGrimoirePage tab = active();
        if (tab != null && tab.mouseClicked(mx, my, button, currentSheet)) return true;

        return super.m_6375_(mx, my, button);
    }

    /**
     * Drags skip the tab column and are offered to the page before the superclass.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        IGrimoirePage tab = active();
        if (tab != null && tab.mouseDragged(mx, my, button, dx, dy, currentSheet)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        IGrimoirePage tab = active();
        if (tab != null && tab.mouseReleased(mx, my, button, currentSheet)) return true;
        return super.m_6348_(mx, my, button);
    }

    /**
     * Stacks four rectangles under each page, each offset one unit further, so only the shifted
     * edges stay visible once drawBook paints over them. The left stack moves left and down, the
     * right stack right and down, and the left layers end short of the spine.
     */
    private void drawBookThickness(GuiGraphics g) {
        int t1 = 0xFFDABA98, t2 = 0xFFD0AE84, t3 = 0xFF8B5A1A, t4 = 0xFF3D1A05;
        int bh = 490;
        g.m_280509_(-1, 1, LEFT_W-1, bh+1, t1);
        g.m_280509_(-2, 2, LEFT_W-2, bh+2, t2);
        g.m_280509_(-3, 3, LEFT_W-3, bh+3, t3);
        g.m_280509_(-4, 4, LEFT_W-4, bh+4, t4);
        int ox = LEFT_W + SPINE_W;
        g.m_280509_(ox+1,  1, ox+RIGHT_W+1, bh+1, t1);
        g.m_280509_(ox+2,  2, ox+RIGHT_W+2, bh+2, t2);
        g.m_280509_(ox+3,  3, ox+RIGHT_W+3, bh+3, t3);
        g.m_280509_(ox+4,  4, ox+RIGHT_W+4, bh+4, t4);
    }

    /**
     * Pages and spine share the full 490 height; borders and corner ornaments go on each page
     * separately, never on the spine.
     */
    private void drawBook(GuiGraphics g) {
        g.m_280509_(0, 0, LEFT_W, 490, C_PAGE_L);
        g.m_280509_(LEFT_W + SPINE_W, 0, WIN_W, 490, C_PAGE_R);
        g.m_280509_(LEFT_W, 0, LEFT_W + SPINE_W, 490, C_SPINE);
        drawBorder(g, 0, 0, LEFT_W, 490);
        drawBorder(g, LEFT_W + SPINE_W, 0, RIGHT_W, 490);
        drawCorners(g, 0, 0, LEFT_W, 490);
        drawCorners(g, LEFT_W + SPINE_W, 0, RIGHT_W, 490);
    }

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x,       y,        x + w,   y+1,       C_BORDER);
        g.m_280509_(x,       y+h-1,    x + w,   y + h,     C_BORDER);
        g.m_280509_(x,       y,        x + 1,   y + h,     C_BORDER);
        g.m_280509_(x+w-1,   y,        x + w,   y + h,     C_BORDER);
    }

    /**
     * Draws an L-shaped 6-unit bracket inset 3 units at each corner; on the left page the top-left
     * one runs from x 3 to 9 at y 3, and from y 3 to 9 at x 3.
     */
    private void drawCorners(GuiGraphics g, int x, int y, int w, int h) {
        int s = 6, p = 3, c = C_ORNAMENT;
        g.m_280509_(x+p,         y+p,         x+p+s, y+p+1, c);
        g.m_280509_(x+p,         y+p,         x+p+1, y+p+s, c);
        g.m_280509_(x+w-p-s,     y+p,         x+w-p, y+p+1, c);
        g.m_280509_(x+w-p-1,     y+p,         x+w-p, y+p+s, c);
        g.m_280509_(x+p,         y+h-p-1,     x+p+s, y+h-p, c);
        g.m_280509_(x+p,         y+h-p-s,     x+p+1, y+h-p, c);
        g.m_280509_(x+w-p-s,     y+h-p-1,     x+w-p, y+h-p, c);
        g.m_280509_(x+w-p-1,     y+h-p-s,     x+w-p, y+h-p, c);
    }

    @Override
    public boolean m_7043_() { return false; }
}
