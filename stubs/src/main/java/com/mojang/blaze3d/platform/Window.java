// Stand-in for Minecraft's Window: only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window's size; no real window is opened. */
public final class Window {
    private static long nextHandle = 1L;

    private final long handle;
    private final int width;
    private final int height;
    private final double guiScale;

    /** A window of the given size in pixels and GUI scale (e.g. 854 x 480 at scale 2). */
    public Window(int width, int height, double guiScale) {
        synchronized (Window.class) {
            this.handle = nextHandle++;
        }
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    // getWindow (the window handle)
    public long m_85439_() {
        return handle;
    }

    // getGuiScaledWidth
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    // getGuiScaledHeight
    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    // getGuiScale
    public double m_85449_() {
        return guiScale;
    }
}
