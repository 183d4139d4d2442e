/*
 * Checks the chunk serializer by writing its bytes into a region file and reading the chunk back
 * as a map. One chunk is filled with a fixed pattern of logs and stone plus a chest; the clipped
 * output must hold only the blocks inside an inclusive box, with air everywhere else, while
 * keeping the chest. The live chunk must stay unchanged, and an unclipped write must hold every
 * block.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("unchecked")
class ClientChunkSerializerTest extends PlayTest {
    @TempDir
    Path dir;

    /** The chunk NBT, read back through a region file. */
    Map<String, Object> read(byte[] bytes) throws IOException {
        // The array's hash code names the file, so each read gets its own region file inside the
        // temporary folder.
        Path mca = dir.resolve("r" + bytes.hashCode() + ".mca");
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(0, 0, bytes);
        }
        return Nbt.readChunk(mca, 0, 0);
    }

    /** The block name (without properties) at (x, y, z) of the saved chunk. */
    static String name(Map<String, Object> chunk, int x, int y, int z) {
        // Drops the state part, so "minecraft:oak_log[axis=x]" compares as "minecraft:oak_log".
        return Nbt.blockAt(chunk, x, y, z).replaceFirst("\\[.*", "");
    }

    /**
     * The expected block at a position: a log where x + y + z divides by 3, e.g. (-16, -3, 34)
     * sums to 15 and is a log, while (-16, -3, 35) is stone.
     */
    static String original(int x, int y, int z) {
        return (x + y + z) % 3 == 0 ? "minecraft:oak_log" : "minecraft:stone";
    }

    @Test
    void clipClearsOutsideTheInclusiveBoxOnACopyAndKeepsBlockEntities() throws IOException {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, -16, 48);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(-1, 2)); // x -16..-1, z 32..47
        // The logs lie along x, which the name comparison ignores because it strips properties.
        BlockState log = Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        for (int x = -16; x < 0; x++) {
            for (int z = 32; z < 48; z++) {
                for (int y = -16; y < 32; y++) {
                    chunk.setBlockState(new BlockPos(x, y, z),
                            original(x, y, z).endsWith("log") ? log : Blocks.STONE.defaultBlockState());
                }
            }
        }
        // x -16 is below the box's lowest x of -12, so the chest lies outside the clip.
        BlockPos chest = new BlockPos(-16, 20, 32); // outside the box
        CompoundTag data = new CompoundTag();
        data.put("Items", new ListTag());
        chunk.setBlockEntity(new BlockEntity(BlockEntityType.CHEST, chest, Blocks.CHEST.defaultBlockState(), data));
        level.addChunk(chunk);

        // From the check below, the bounds read as lowest x, y, z (-12, -3, 34), then highest x,
        // y, z (-5, 9, 45).
        Map<String, Object> nbt = read(ClientChunkSerializer.toBytes(level, chunk, true, -12, -3, 34, -5, 9, 45));
        List<Object> sections = (List<Object>) nbt.get("sections");
        // Three sections cover y -16 to 31; the box spans only the first two, yet the section from
        // 16 to 31 is still written, all air.
        assertEquals(3, sections.size());
        for (int y = -16; y < 32; y++) {
            for (int z = 32; z < 48; z++) {
                for (int x = -16; x < 0; x++) {
                    // Both ends count: x -5 is inside, x -4 is not.
                    boolean inside = x >= -12 && x <= -5 && y >= -3 && y <= 9 && z >= 34 && z <= 45;
                    assertEquals(inside ? original(x, y, z) : "minecraft:air", name(nbt, x, y, z), x + " " + y + " " + z);
                }
            }
        }
        List<Object> blockEntities = (List<Object>) nbt.get("block_entities");
        // The chest outside the box is still written, with its items.
        assertEquals(1, blockEntities.size());
        Map<String, Object> be = (Map<String, Object>) blockEntities.get(0);
        assertEquals(-16, be.get("x"));
        assertTrue(be.containsKey("Items"));

        // The live chunk is untouched, and without clipping the whole chunk is written.
        assertSame(Blocks.STONE.defaultBlockState(), chunk.getBlockState(new BlockPos(-16, 20, 33)));
        // The short overload writes with no clip, so every block of the pattern must come back.
        Map<String, Object> full = read(ClientChunkSerializer.toBytes(level, chunk));
        for (int y = -16; y < 32; y++) {
            for (int z = 32; z < 48; z++) {
                for (int x = -16; x < 0; x++) {
                    assertEquals(original(x, y, z), name(full, x, y, z));
                }
            }
        }
    }
}
