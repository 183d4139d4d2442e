// Stand-in for Minecraft's TextureTarget (the game is not available here): only what the mod calls.
// An offscreen target: a colour texture and, when asked for, a depth texture of the same size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class TextureTarget {
    public int width;
    public int height;
    private final String label;
    private final boolean useDepth;
    private final GpuFormat format;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
        resize(width, height);
    }

    /** Recreates the attachments at the new size. */
    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label + " / Color", format, width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + " / Depth", GpuFormat.DEPTH32_FLOAT, width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTextureView.close();
            colorTexture.close();
        }
        if (depthTexture != null) {
            depthTextureView.close();
            depthTexture.close();
        }
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }
}
