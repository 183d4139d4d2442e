// Stand-in for Minecraft's BlockColors (the game is not available here): only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Only grass_block is tinted here, with plains grass green (there are no biomes). */
public final class BlockColors {
    private static final int PLAINS_GRASS = 0x91BD59;
    private static final BlockTintSource GRASS = (state, level, pos) -> PLAINS_GRASS;

    /** The tint for the block's quads with that tint index, or null when untinted. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return state.is(Blocks.GRASS_BLOCK) && tintIndex == 0 ? GRASS : null;
    }
}
