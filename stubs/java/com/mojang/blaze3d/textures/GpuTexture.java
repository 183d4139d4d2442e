// Stand-in for Minecraft's GpuTexture (the game is not available here): only what the mod calls.
// Holds no pixels; it keeps its label, size and the colour it was last cleared to.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private int clearColor;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /** Stand-in: the ARGB colour this texture was last cleared to (0 until cleared). */
    public int clearColor() {
        return clearColor;
    }

    /** Stand-in: called by a render pass that clears this texture. */
    public void setClearColor(int argb) {
        this.clearColor = argb;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label + " (" + format + " " + width + "x" + height + (closed ? ", closed)" : ")");
    }
}
