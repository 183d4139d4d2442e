// Stand-in for Minecraft's LevelChunkSection (the game is not available here): the block states of one 16x16x16 section.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Index (y * 16 + z) * 16 + x; null while the section is all air. */
    private BlockState[] states;

    /** An all-air section. */
    public LevelChunkSection() {
    }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[(y * 16 + z) * 16 + x];
    }

    /** Sets the state at local x, y, z and returns the old one ({@code useLocks} is ignored). */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            if (state.isAir()) {
                return state;
            }
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int index = (y * 16 + z) * 16 + x;
        BlockState old = states[index];
        states[index] = state;
        return old;
    }

    /** An independent copy. */
    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        copy.states = states == null ? null : states.clone();
        return copy;
    }
}
