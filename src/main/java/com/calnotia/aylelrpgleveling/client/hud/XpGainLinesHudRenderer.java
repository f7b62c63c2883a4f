package com.calnotia.aylelrpgleveling.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Floating lines stacked above the XP bar. Two kinds coexist, keyed so they never collapse into one:
 * class XP ("class") and any profession ("job"). Lines are ordered class first, job second, and fade
 * out at the end of their display time. Lines are color-coded via their {@link Component}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class XpGainLinesHudRenderer {
    /**
     * Lines stay fully opaque for SHOW_MILLIS minus FADE_MILLIS (2000 ms), then fade out over the
     * last 500 ms.
     */
    private static final long SHOW_MILLIS = 2500L;
    private static final long FADE_MILLIS = 500L;
    /** Display order: class XP on top, profession XP below. */
    private static final List<String> ORDER = List.of("class", "job");

    private static final class Line {
        final String key;
        Component text;
        long until;

        Line(String key) {
            this.key = key;
        }
    }

    /**
     * Expired lines are never removed here, only skipped when rendering. The list holds at most
     * one line per distinct key and is emptied on logout.
     */
    private static final List<Line> LINES = new ArrayList<>();

    private XpGainLinesHudRenderer() {
    }

    /** Shows (or refreshes) the line for {@code key} with {@code text}. */
    public static void show(String key, Component text) {
        // A null key or text is ignored and creates no line.
        if (key == null || text == null) {
            return;
        }
        Line line = null;
        for (Line existing : LINES) {
            if (existing.key.equals(key)) {
                line = existing;
                break;
            }
        }
        // New keys are sorted into place once. List.sort is stable, so keys missing from ORDER
        // rank after "job" and keep their insertion order. A refresh keeps the line's position and
        // only resets its text and timer.
        if (line == null) {
            line = new Line(key);
            LINES.add(line);
            LINES.sort((a, b) -> Integer.compare(rank(a.key), rank(b.key)));
        }
        line.text = text;
        line.until = System.currentTimeMillis() + SHOW_MILLIS;
    }

    private static int rank(String key) {
        int i = ORDER.indexOf(key);
        return i < 0 ? ORDER.size() : i;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (LINES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        long now = System.currentTimeMillis();
        int visible = 0;
        for (Line l : LINES) {
            if (l.until > now) {
                visible++;
            }
        }
        if (visible == 0) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // Visible lines are counted first to anchor the bottom of the stack. With 2 visible lines
        // and screen height 480, they draw at y 384 and 396.
        int y = screenH - 72 - 12 * visible;
        for (Line l : LINES) {
            long left = l.until - now;
            if (left <= 0) {
                continue;
            }
            // The fade is linear: 250 ms left gives 255*250/500 = 127.
            int alpha = left >= FADE_MILLIS ? 255 : (int) (255L * left / FADE_MILLIS);
            if (alpha > 8) {
                int width = mc.f_91062_.m_92852_(l.text);
                g.m_280614_(mc.f_91062_, l.text, screenW / 2 - width / 2, y,
                        (Mth.m_14045_(alpha, 0, 255) << 24) | 0xFFFFFF, true);
            }
            // y advances even when a faint line is skipped, so the other lines don't jump.
            y += 12;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LINES.clear();
    }
}
