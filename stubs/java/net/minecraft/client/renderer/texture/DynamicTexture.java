// Stand-in for Minecraft's DynamicTexture (the game is not available here): only what the mod calls.
// The pixels stay in the NativeImage; upload() has no GPU to copy them to.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.pixels = image;
        this.texture = new GpuTexture(label.get(), GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight());
        this.textureView = new GpuTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null || texture == null) {
            throw new IllegalStateException("Texture is closed");
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
