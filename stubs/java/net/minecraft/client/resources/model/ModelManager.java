// Stand-in for Minecraft's ModelManager (the game is not available here): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class ModelManager {
    private BlockStateModelSet blockStateModels;

    /** Models are baked on first use against the block atlas of the texture manager. */
    public synchronized BlockStateModelSet getBlockStateModelSet() {
        // The game bakes them during resource reload instead.
        if (blockStateModels == null) {
            TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
            blockStateModels = new BlockStateModelSet(atlas);
        }
        return blockStateModels;
    }
}
