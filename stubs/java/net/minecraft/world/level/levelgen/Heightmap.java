// Stand-in for Minecraft's Heightmap (the game is not available here): per-column heights computed from the chunk's
// blocks and kept current as blocks change.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /** First free height minus the chunk's minY, index x + z * 16. */
    private final int[] heights = new int[256];

    /** Stand-in only: computes the heights from the chunk's current blocks. */
    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                heights[x + z * 16] = scanDown(x, chunk.getMinY() + chunk.getHeight() - 1, z);
            }
        }
    }

    /** One above the highest matching block of column x, z (0..15), or minY when none matches. */
    public int getFirstAvailable(int x, int z) {
        return heights[x + z * 16] + chunk.getMinY();
    }

    /** Stand-in only: called by the chunk after the block at local x, z and world y became {@code state}. */
    public void update(int x, int y, int z, BlockState state) {
        int top = getFirstAvailable(x, z);
        if (y >= top && type.isOpaque.test(state)) {
            heights[x + z * 16] = y + 1 - chunk.getMinY();
        } else if (y == top - 1 && !type.isOpaque.test(state)) {
            heights[x + z * 16] = scanDown(x, y - 1, z);
        }
    }

    private int scanDown(int x, int fromY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int y = fromY; y >= chunk.getMinY(); y--) {
            if (type.isOpaque.test(chunk.getBlockState(pos.set(baseX + x, y, baseZ + z)))) {
                return y + 1 - chunk.getMinY();
            }
        }
        return 0;
    }

    /**
     * The heights packed as the game packs them: ceil(log2(height + 1)) bits per entry, as many whole entries per long
     * as fit (none spans two longs), lowest bits first, index x + z * 16.
     */
    public long[] getRawData() {
        int bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        int perLong = 64 / bits;
        long[] data = new long[(256 + perLong - 1) / perLong];
        for (int i = 0; i < 256; i++) {
            data[i / perLong] |= (long) heights[i] << (i % perLong * bits);
        }
        return data;
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state) || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** The name in saved chunks, e.g. "WORLD_SURFACE". */
        public String getSerializationKey() {
            return name();
        }

        /** Every example block except air and fluids is solid (there are no leaves or plants). */
        private static boolean blocksMotion(BlockState state) {
            return !state.isAir() && state.getFluidState().isEmpty();
        }
    }
}
