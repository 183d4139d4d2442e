// Stand-in for Minecraft's GpuTextureView (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    @Override
    public void close() {
    }
}
