/*
 * Builds a small client level by hand, writes a box of it with SchematicWriter.write in Sponge
 * versions 2 and 3, and reads the gzip file back. The checks cover layout, palette, block order
 * and block-entity placement. level() supplies the shared fixture for the two format tests. The
 * last test builds a mostly unloaded area to check how missing chunks are reported, and each test
 * writes its own file under a temporary folder.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
class SchematicWriterTest extends PlayTest {
    /**
     * Expected palette, mapping each block state string to its index. Air is 0, and the others are
     * numbered in the order they first appear in the walk of DATA.
     */
    static final Map<String, Object> PALETTE = Map.of("minecraft:air", 0, "minecraft:oak_log[axis=x]", 1,
            "minecraft:glass", 2, "minecraft:stone", 3, "minecraft:dirt", 4, "minecraft:chest[facing=north]", 5);
    /** The box walked y, then z, then x. */
    static final byte[] DATA = {1, 2, 3, 4, 3, 3, 3, 3, 3, 3, 3, 5};

    @TempDir
    Path dir;

    /**
     * Box x -1..1, y 0..1, z 0..1 over chunks -1,0 and 0,0, all stone but a log (-1,0,0), glass (0,0,0),
     * dirt (-1,0,1) and a chest (1,1,1); a second chest at (2,1,1) lies outside it.
     */
    static ClientLevel level() {
        // The level has minimum y 0 and is 16 high, so the box's y 0..1 fits inside it.
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 0, 16);
        LevelChunk west = new LevelChunk(level, new ChunkPos(-1, 0));
        LevelChunk east = new LevelChunk(level, new ChunkPos(0, 0));
        level.addChunk(west);
        level.addChunk(east);
        // Fills the box with stone first and then overwrites four positions. Any x below 0 goes to
        // the west chunk, since chunk -1 covers x -16..-1.
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    (x < 0 ? west : east).setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                }
            }
        }
        west.setBlockState(new BlockPos(-1, 0, 0),
                Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        east.setBlockState(new BlockPos(0, 0, 0), Blocks.GLASS.defaultBlockState());
        west.setBlockState(new BlockPos(-1, 0, 1), Blocks.DIRT.defaultBlockState());
        // Both chests get an empty Items list as block-entity data, so the written entry must keep
        // Items. The chest at (2, 1, 1) is past maxX 1 and must be left out.
        for (BlockPos pos : new BlockPos[]{new BlockPos(1, 1, 1), new BlockPos(2, 1, 1)}) {
            BlockState chest = Blocks.CHEST.defaultBlockState();
            east.setBlockState(pos, chest);
            CompoundTag data = new CompoundTag();
            data.put("Items", new ListTag());
            east.setBlockEntity(new BlockEntity(BlockEntityType.CHEST, pos, chest, data));
        }
        return level;
    }

    @Test
    void v2PutsPaletteDataAndRelativeBlockEntitiesAtTheTop() throws IOException {
        Path file = dir.resolve("v2.schem");
        // The corners are (-1, 0, 0) and (1, 1, 1). All 12 blocks are non-air and both chunks are
        // loaded, which the expected Result reflects.
        SchematicWriter.Result r = SchematicWriter.write(file, level(), 2, -1, 0, 0, 1, 1, 1);
        assertEquals(new SchematicWriter.Result(12, 12, 6, 1, 0), r);
        Map<String, Object> s = Nbt.readGzip(file);
        assertEquals("Schematic", s.get(""));
        assertEquals(2, s.get("Version"));
        // Width 3 (x -1..1), height 2 and length 2, all stored as shorts.
        assertEquals(List.of((short) 3, (short) 2, (short) 2), List.of(s.get("Width"), s.get("Height"), s.get("Length")));
        // Offset is the box's minimum corner.
        assertArrayEquals(new int[]{-1, 0, 0}, (int[]) s.get("Offset"));
        assertEquals(6, s.get("PaletteMax"));
        assertEquals(PALETTE, s.get("Palette"));
        // The index is x + 3·z + 6·y, counted from the box origin. The log at (-1, 0, 0) is index
        // 0 with palette 1, the dirt at (-1, 0, 1) is index 3 with palette 4, and the chest at (1,
        // 1, 1) is index 2 + 3 + 6 = 11 with palette 5.
        assertArrayEquals(DATA, (byte[]) s.get("BlockData"));
        assertFalse(s.containsKey("Blocks"));
        List<Object> bes = (List<Object>) s.get("BlockEntities");
        assertEquals(1, bes.size());
        Map<String, Object> be = (Map<String, Object>) bes.get(0);
        // In version 2 the chest's own data (Items) sits beside Id and Pos in the same entry.
        assertEquals(Set.of("Items", "Id", "Pos"), be.keySet());
        assertEquals("minecraft:chest", be.get("Id"));
        // Pos is relative to the offset: the chest at (1, 1, 1) minus (-1, 0, 0) gives (2, 1, 1).
        assertArrayEquals(new int[]{2, 1, 1}, (int[]) be.get("Pos"));
    }

    @Test
    void v3NestsBlocksUnderAnUnnamedRootAndBlockEntityDataUnderData() throws IOException {
        Path file = dir.resolve("v3.schem");
        SchematicWriter.write(file, level(), 3, -1, 0, 0, 1, 1, 1);
        Map<String, Object> root = Nbt.readGzip(file);
        // The reader keys the root tag's name under "". In version 3 that name is empty, and the
        // content is in a compound named Schematic.
        assertEquals(Set.of("", "Schematic"), root.keySet());
        assertEquals("", root.get(""));
        Map<String, Object> s = (Map<String, Object>) root.get("Schematic");
        assertEquals(3, s.get("Version"));
        // Palette, data and block entities move under Blocks, and none of them is left at the
        // Schematic level.
        for (String top : List.of("PaletteMax", "Palette", "BlockData", "BlockEntities")) assertFalse(s.containsKey(top), top);
        Map<String, Object> blocks = (Map<String, Object>) s.get("Blocks");
        assertEquals(PALETTE, blocks.get("Palette"));
        assertArrayEquals(DATA, (byte[]) blocks.get("Data"));
        List<Object> bes = (List<Object>) blocks.get("BlockEntities");
        assertEquals(1, bes.size());
        Map<String, Object> be = (Map<String, Object>) bes.get(0);
        // Version 3 nests the chest's own data under Data instead of placing it beside Id and Pos.
        assertEquals(Set.of("Data", "Id", "Pos"), be.keySet());
        assertEquals(Set.of("Items"), ((Map<String, Object>) be.get("Data")).keySet());
        assertArrayEquals(new int[]{2, 1, 1}, (int[]) be.get("Pos"));
    }

    @Test
    void chunksNotLoadedAreCountedOnceAndWrittenAsAir() throws IOException {
        // Chunk 0,0 alone is loaded, stone at y 0 for x 0..7.
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 0, 16);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(0, 0));
        level.addChunk(chunk);
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 16; z++) chunk.setBlockState(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        }
        Path file = dir.resolve("missing.schem");
        // x -17..16 spans chunks -2..1, z 0..16 chunks 0..1: 7 of the 8 are not loaded.
        SchematicWriter.Result r = SchematicWriter.write(file, level, 2, -17, 0, 0, 16, 0, 16);
        // There are seven missing chunks, each counted once even though many box columns fall
        // inside them.
        assertEquals(7, r.missingChunks());
        // Only the 8 × 16 stone columns at y 0 are non-air, which gives 128.
        assertEquals(128, r.nonAir());
        Map<String, Object> s = Nbt.readGzip(file);
        assertEquals(Map.of("minecraft:air", 0, "minecraft:stone", 1), s.get("Palette"));
        byte[] data = (byte[]) s.get("BlockData");
        assertEquals(34 * 17, data.length);
        for (int z = 0; z <= 16; z++) {
            for (int x = -17; x <= 16; x++) {
                // With height 1 the index reduces to z·34 + (x + 17). Row z 16 is in unloaded
                // chunk 0,1, so it is air even for x 0..7.
                assertEquals(x >= 0 && x < 8 && z < 16 ? 1 : 0, data[z * 34 + x + 17], x + " " + z);
            }
        }
    }
}
