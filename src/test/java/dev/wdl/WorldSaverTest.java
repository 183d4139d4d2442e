/*
 * Exercises the shared WorldSaver through its public save calls and checks the results on disk by
 * reading region-file headers, level.dat and single chunks with Nbt. The saver keeps state between
 * calls, such as its current session and world root, the last spawn and the count of skipped
 * chunks. Each check therefore reads those values right after the call that set them. Tests name
 * their worlds with a wst prefix and build small levels by hand wherever the dimension or height
 * must differ from the running game.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class WorldSaverTest extends PlayTest {
    /**
     * A single saver owned by WorldDownloaderClient and shared by every test here, so its session
     * and last-call values are shared too.
     */
    static final WorldSaver SAVER = WorldDownloaderClient.SAVER;

    static Path saves(String name) {
        return GAME.resolve("saves").resolve(name);
    }

    /** "x,z" of every chunk stored in the region files of a folder. */
    static Set<String> chunks(Path region) throws IOException {
        // The set is sorted, so results compare and print in a stable order.
        Set<String> out = new TreeSet<>();
        // A missing folder yields an empty set rather than an error.
        if (!Files.isDirectory(region)) return out;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(region, "*.mca")) {
            for (Path mca : files) {
                String[] n = mca.getFileName().toString().split("\\.");
                // The first 4096 bytes of an .mca file are 1024 four-byte location entries, and a
                // non-zero entry means that chunk is stored.
                ByteBuffer table = ByteBuffer.wrap(Files.readAllBytes(mca), 0, 4096);
                for (int i = 0; i < 1024; i++) {
                    if (table.getInt(i * 4) != 0) {
                        // File r.X.Z starts at chunk X·32, Z·32, and entry i is local x i % 32 and
                        // z i / 32. For example, r.-1.0.mca with i 31 gives x -32 + 31 = -1 and z
                        // 0, so "-1,0".
                        out.add((Integer.parseInt(n[1]) * 32 + i % 32) + "," + (Integer.parseInt(n[2]) * 32 + i / 32));
                    }
                }
            }
        }
        return out;
    }

    /** A 16-block-high level of the dimension holding a stone chunk at -1,0. */
    static ClientLevel level(ResourceKey<Level> dimension) {
        // The level has minimum y 0 and is 16 high, so its chunks start at section 0, unlike the
        // running overworld.
        ClientLevel level = new ClientLevel(dimension, 0, 16);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(-1, 0));
        // Block x -8 lies in chunk -1, which covers x -16..-1.
        chunk.setBlockState(new BlockPos(-8, 0, 8), Blocks.STONE.defaultBlockState());
        level.addChunk(chunk);
        return level;
    }

    static LevelChunk chunk(ClientLevel level, int x, int z) {
        // With load set to false, this returns only a chunk already present in the level.
        return (LevelChunk) level.getChunk(x, z, ChunkStatus.FULL, false);
    }

    @Test
    void commitBlockBoxTakesCornersInAnyOrder() throws IOException {
        Set<String> expected = new TreeSet<>();
        for (int x = -1; x <= 2; x++) for (int z = -1; z <= 1; z++) expected.add(x + "," + z);
        // x -3..50 spans chunks -1..3, z -5..20 chunks -1..1; chunk column 3 is not loaded.
        int[][] boxes = {{-3, 60, -5, 50, 70, 20}, {50, 70, 20, -3, 60, -5}};
        for (int i = 0; i < 2; i++) {
            int[] b = boxes[i];
            // The box covers 5 × 3 = 15 chunk positions. The 3 in column 3 are skipped and 12 are
            // written.
            assertEquals(12, SAVER.commitBoxNamed(mc(), "wst box " + i, b[0], b[1], b[2], b[3], b[4], b[5]));
            assertEquals(3, SAVER.lastSkippedChunks());
            // The spawn is x (-3 + 50) / 2 = 23 with integer division, y 70 + 2 = 72, and z (-5 +
            // 20) / 2 = 7.
            assertEquals(new BlockPos(23, 72, 7), SAVER.lastSpawn());
            Path root = saves("wst box " + i);
            assertEquals(root, SAVER.worldRoot());
            assertEquals(expected, chunks(root.resolve("region")));
            Map<String, Object> data = (Map<String, Object>) Nbt.readGzip(root.resolve("level.dat")).get("Data");
            assertEquals(List.of(23, 72, 7), List.of(data.get("SpawnX"), data.get("SpawnY"), data.get("SpawnZ")));
            // Clipped to the box: the bottom section (y -64..-49) is all air.
            Map<String, Object> bottom = (Map<String, Object>) ((List<Object>) Nbt.readChunk(
                    root.resolve("region/r.0.0.mca"), 0, 0).get("sections")).get(0);
            // Y is the section index, so -4 × 16 = -64. The box starts at y 60, so this section
            // holds only air.
            assertEquals((byte) -4, bottom.get("Y"));
            assertEquals(List.of(Map.of("Name", "minecraft:air")),
                    ((Map<String, Object>) bottom.get("block_states")).get("palette"));
        }
    }

    @Test
    void namesAreSanitisedAndANewNameSealsTheSession() throws ReflectiveOperationException, IOException {
        // Unloads chunk 2,2 first, leaving 24 loaded chunks.
        play("unload 2 2");
        SAVER.setAutoSave(false);
        // A blank name keeps the current (default) session.
        Object io = field(SAVER, "io");
        // A name that is blank after trimming keeps the same writer object and session.
        assertEquals(24, SAVER.saveAllLoadedNamed(mc(), "   "));
        assertSame(io, field(SAVER, "io"));
        assertEquals("WDL_" + server, SAVER.sessionName());
        assertEquals(world(), SAVER.worldRoot());

        // After trimming and replacing / and : with _, the name becomes wst_n_1, which starts a
        // new world under saves.
        assertEquals(24, SAVER.saveAllLoadedNamed(mc(), " wst/n:1 "));
        assertEquals("wst_n_1", SAVER.sessionName());
        Path root = saves("wst_n_1");
        assertEquals(root, SAVER.worldRoot());
        assertTrue(Files.exists(world().resolve("level.dat")));
        // The previous world keeps its 25 chunks, including 2,2, while the new world gets only the
        // 24 still loaded.
        assertEquals(25, chunks(world().resolve("region")).size());
        assertTrue(Files.exists(root.resolve("level.dat")));
        Set<String> fresh = chunks(root.resolve("region"));
        assertEquals(24, fresh.size());
        assertFalse(fresh.contains("2,2"));

        // The same name keeps the session and adds to its world.
        io = field(SAVER, "io");
        play("load 3 3");
        // The unsanitised name maps to the same session, so the writer is kept. The box 48..63 on
        // x and z is chunk 3,3 alone.
        assertEquals(1, SAVER.commitBoxNamed(mc(), "wst/n:1", 48, -64, 48, 63, 300, 63));
        assertSame(io, field(SAVER, "io"));
        assertEquals(root, SAVER.worldRoot());
        Set<String> more = chunks(root.resolve("region"));
        assertTrue(more.containsAll(fresh) && more.contains("3,3") && more.size() == 25, more.toString());
        // Chunk 3,3 goes only to the current world, not to the earlier one.
        assertFalse(chunks(world().resolve("region")).contains("3,3"));
    }

    @Test
    void dimensionsGoToVanillaFoldersAndTheFirstToTheRoot() throws IOException {
        ResourceKey<Level> custom = ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")),
                Identifier.fromNamespaceAndPath("wst", "deep"));
        Map<ResourceKey<Level>, String> folders = Map.of(
                Level.NETHER, "DIM-1", Level.END, "DIM1", custom, "dimensions/wst/deep");
        for (ResourceKey<Level> dimension : folders.keySet()) {
            ClientLevel level = level(dimension);
            SAVER.saveChunk(level, chunk(level, -1, 0));
        }
        // Files are read back only after sync.
        SAVER.sync();
        for (Map.Entry<ResourceKey<Level>, String> e : folders.entrySet()) {
            Path region = world().resolve(e.getValue()).resolve("region");
            assertEquals(Set.of("-1,0"), chunks(region), e.getValue());
            // yPos follows the level's minimum y. It is 0 for the 16-high level here and -4 (y
            // -64) for the running overworld's chunk at the root.
            assertEquals(0, Nbt.readChunk(region.resolve("r.-1.0.mca"), -1, 0).get("yPos"));
        }
        assertEquals(-4, Nbt.readChunk(world().resolve("region/r.-1.0.mca"), -1, 0).get("yPos"));

        // A session begun in the nether keeps the nether at its root.
        ClientLevel overworld = mc().level;
        // With the nether as the current level, the new session's root belongs to the nether. The
        // finally block puts the overworld back.
        mc().level = level(Level.NETHER);
        try {
            assertEquals(1, SAVER.commitBoxNamed(mc(), "wst nether", -16, 0, 0, -1, 15, 15));
            SAVER.saveChunk(overworld, chunk(overworld, 0, 0));
            SAVER.sync();
        } finally {
            mc().level = overworld;
        }
        Path region = saves("wst nether").resolve("region");
        // Only the nether chunk is in the root region folder. The overworld chunk saved afterwards
        // is not there, and no DIM-1 folder is created.
        assertEquals(Set.of("-1,0"), chunks(region));
        assertEquals(0, Nbt.readChunk(region.resolve("r.-1.0.mca"), -1, 0).get("yPos"));
        assertFalse(Files.exists(saves("wst nether").resolve("DIM-1")));
    }

    @Test
    void saveSchematicRefusesOversizedSelectionsWithoutWriting() {
        Path dir = mc().gameDirectory.toPath().resolve("schematics");
        // Corners in any order: y 32767..0 is 32768 high.
        WorldSaver.SchematicOutcome out = SAVER.saveSchematic(mc(), "wst axis", 0, 32767, 0, 0, 0, 0);
        assertFalse(out.ok());
        assertTrue(out.message().contains("1\u00d732768\u00d71") && out.message().contains("32767"), out.message());
        assertFalse(Files.exists(dir.resolve("wst axis.schem")));
        out = SAVER.saveSchematic(mc(), "wst axis", 0, 0, 0, 32766, 0, 0);
        // A width of exactly 32767 is accepted.
        assertTrue(out.ok() && out.message().contains("32767\u00d71\u00d71"), out.message());
        assertTrue(Files.exists(dir.resolve("wst axis.schem")));

        WdlConfig.get().maxSchematicBlocks = 1000;
        // 10 × 10 × 11 = 1100 blocks exceeds the limit of 1000, and the message names the setting.
        // The next save of 10 × 10 × 10 = 1000 is accepted, so the limit is inclusive.
        out = SAVER.saveSchematic(mc(), "wst volume", 0, 60, 0, 9, 69, 10);
        assertFalse(out.ok());
        assertTrue(out.message().contains("maxSchematicBlocks"), out.message());
        assertFalse(Files.exists(dir.resolve("wst volume.schem")));
        assertTrue(SAVER.saveSchematic(mc(), "wst volume", 0, 60, 0, 9, 69, 9).ok());
        assertTrue(Files.exists(dir.resolve("wst volume.schem")));
    }
}
