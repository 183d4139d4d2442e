// Stand-in for Minecraft's TextureAtlas (the game is not available here): only what the mod calls.
// A virtual atlas: a grid of 16x16-pixel cells with no pixels; each sprite name gets its own cell,
// handed out in the order the names are first asked for.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private static final int CELLS = 64;
    private static final int CELL_PIXELS = 16;

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.texture = new GpuTexture(location.toString(), GpuFormat.RGBA8_UNORM, CELLS * CELL_PIXELS, CELLS * CELL_PIXELS);
        this.textureView = new GpuTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public synchronized TextureAtlasSprite getSprite(Identifier name) {
        // Every name gets a cell; the game gives the missing sprite for a name it did not stitch.
        return sprites.computeIfAbsent(name, n -> {
            int cell = sprites.size();
            if (cell >= CELLS * CELLS) {
                throw new IllegalStateException("Atlas full");
            }
            float u = (cell % CELLS) / (float) CELLS;
            float v = (cell / CELLS) / (float) CELLS;
            return new TextureAtlasSprite(u, u + 1f / CELLS, v, v + 1f / CELLS);
        });
    }
}
