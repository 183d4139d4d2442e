/*
 * Builds chunks in a level spanning y -16..15 and turns them into VoxelChunk data with compute. It
 * checks the raw block ids read back at each position and the face counts of the built meshes. The
 * mesh test looks up neighbours through a VoxelStore, so a chunk's faces depend on which
 * neighbours are stored when ensureMesh runs.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

class VoxelChunkTest extends PlayTest {
    /**
     * Minimum y is -16 and the level is 32 high, so valid y runs from -16 to 15.
     */
    static final ClientLevel LEVEL = new ClientLevel(Level.OVERWORLD, -16, 32);

    /**
     * xyz holds triples of local x, y and z, and x is shifted by cx·16 to a world position.
     */
    static LevelChunk chunk(int cx, Block block, int... xyz) {
        LevelChunk c = new LevelChunk(LEVEL, new ChunkPos(cx, 0));
        for (int i = 0; i < xyz.length; i += 3) {
            c.setBlockState(new BlockPos(cx * 16 + xyz[i], xyz[i + 1], xyz[i + 2]), block.defaultBlockState());
        }
        return c;
    }

    @Test
    void runsReadBackRawIdsPerHeight() {
        // Column x=3 z=2: stone at the bottom two, dirt, an air gap, dirt, grass; column x=0 z=3 also holds stone.
        LevelChunk c = chunk(0, Blocks.STONE, 3, -16, 2, 3, -15, 2, 0, -16, 3);
        c.setBlockState(new BlockPos(3, -14, 2), Blocks.DIRT.defaultBlockState());
        c.setBlockState(new BlockPos(3, -12, 2), Blocks.DIRT.defaultBlockState());
        c.setBlockState(new BlockPos(3, -11, 2), Blocks.GRASS_BLOCK.defaultBlockState());
        VoxelChunk v = VoxelChunk.compute(c);
        int stone = Block.getId(Blocks.STONE.defaultBlockState()), dirt = Block.getId(Blocks.DIRT.defaultBlockState());
        // Reads from y -17, one below the level, up to y -9. The first entry and the last two are
        // outside the placed blocks and read 0, and y -13 is the air gap.
        int[] expected = {0, stone, stone, dirt, 0, dirt, Block.getId(Blocks.GRASS_BLOCK.defaultBlockState()), 0, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], v.rawIdAt(3, -17 + i, 2), "y " + (-17 + i));
        }
        assertEquals(stone, v.rawIdAt(0, -16, 3));
        assertEquals(0, v.rawIdAt(2, -16, 3));
        // x=16 z=2 would alias column x=0 z=3 without the bounds check.
        for (int[] p : new int[][] {{16, 2}, {-1, 2}, {3, -1}, {3, 16}}) {
            // Each pair is outside 0..15 on one axis and must read 0. The alias named above fits a
            // z·16 + x column index, since 2·16 + 16 = 3·16 + 0.
            assertEquals(0, v.rawIdAt(p[0], -16, p[1]), p[0] + "," + p[1]);
        }
    }

    @Test
    void meshCullsCoveredFacesAcrossChunksAndRoutesLayers() {
        VoxelStore store = new VoxelStore();
        var dim = Level.OVERWORLD;
        // A lone stone (6 faces) and a pair touching the east border (10 faces).
        VoxelChunk a = VoxelChunk.compute(chunk(0, Blocks.STONE, 2, 0, 2, 14, 0, 5, 15, 0, 5));
        store.put(dim, new ChunkPos(0, 0), a);
        a.ensureMesh(store, dim, 0, 0);
        // One colour per visible face: the lone stone shows 6 faces and the pair shows 12 − 2
        // shared = 10, for 16 in all, all in the solid layer.
        assertEquals(16, a.meshColors().length);
        assertEquals(0, a.meshColorsCutout().length);
        assertEquals(0, a.meshColorsTranslucent().length);

        // The neighbour chunk's stone against the border hides the pair's east face once it is stored.
        store.put(dim, new ChunkPos(1, 0), VoxelChunk.compute(chunk(1, Blocks.STONE, 0, 0, 5)));
        // After the neighbour is stored, ensureMesh runs again and the pair's east face against x
        // 16 is now hidden, leaving 15.
        a.ensureMesh(store, dim, 0, 0);
        assertEquals(15, a.meshColors().length);

        LevelChunk c = chunk(0, Blocks.GLASS, 2, 0, 2);
        c.setBlockState(new BlockPos(10, 0, 10), Blocks.WATER.defaultBlockState());
        VoxelChunk see = VoxelChunk.compute(c);
        // An empty store supplies no neighbours, so each block shows all six faces.
        see.ensureMesh(new VoxelStore(), dim, 0, 0);
        assertEquals(0, see.meshColors().length);
        // Glass goes to the cutout layer and water to the translucent layer, with nothing in the
        // solid one. Cutout vertices hold 12 values per face.
        assertEquals(6, see.meshColorsCutout().length);
        assertEquals(6 * 12, see.meshVertsCutout().length);
        assertEquals(6, see.meshColorsTranslucent().length);
    }
}
