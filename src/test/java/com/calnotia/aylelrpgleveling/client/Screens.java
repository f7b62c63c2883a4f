package com.calnotia.aylelrpgleveling.client;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the player sees and does on the host's client: text as translated, a frame's text, keys, clicks. */
public final class Screens {
    private Screens() {
    }

    public static String tr(String key) {
        return Component.m_237115_(key).getString();
    }

    /** The text visible in a newly rendered frame. */
    public static List<String> frame(Launcher host) {
        return host.renderFrame().visibleStrings();
    }

    public static void press(Launcher host, int key) {
        host.client.pressKey(key);
        host.client.releaseKey(key);
    }

    /** Clicks the middle of the open screen's button with that label. */
    public static void click(Launcher host, String label) {
        for (AbstractWidget w : host.client.f_91080_.m_6702_()) {
            if (w.m_6035_().getString().equals(label)) {
                assertTrue(host.client.clickScreen(w.m_252754_() + w.width() / 2.0, w.m_252907_() + w.height() / 2.0, 0), label);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Clicks on the text drawn with that exact label; the rightmost one when {@code right}, else the leftmost. */
    public static void clickText(Launcher host, String label, boolean right) {
        GuiGraphics g = host.renderFrame();
        GuiGraphics.DrawnText text = g.texts().stream().filter(t -> t.visible() && t.text().equals(label))
                .max(Comparator.comparingInt(t -> right ? t.screenX() : -t.screenX()))
                .orElseThrow(() -> new AssertionError("no text " + label + " in " + g.visibleStrings()));
        assertTrue(host.client.clickScreen(text.screenX() + 1, text.screenY() + 2, 0), label);
    }
}
