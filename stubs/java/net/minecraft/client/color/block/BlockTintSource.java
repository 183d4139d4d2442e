// Stand-in for Minecraft's BlockTintSource (the game is not available here): only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    /** RGB tint of the block at pos. */
    int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos);
}
