// Stand-in for Minecraft's Window (the game is not available here): only what the mod calls.
// No real window or GLFW context exists; handle() is a fixed fake value, so GLFW calls on it do nothing.
package com.mojang.blaze3d.platform;

public final class Window {
    private static final long FAKE_HANDLE = 0x5744_4C00L;

    private final int width;
    private final int height;
    private final int guiScale;

    /** Window size in pixels and the GUI scale; the GUI is {@code width / guiScale} by {@code height / guiScale}. */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return FAKE_HANDLE;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        // Truncates, unlike the game, which rounds a partial pixel up.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
