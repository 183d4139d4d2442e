/*
 * Drives the mod as a player would: chunk-load events, /wdl chat commands, joining and
 * disconnecting, then inspects the region files, level.dat, the config text and the chat lines.
 * From the counts asserted, each test starts in a world with the 25 overworld chunks from -2 to 2
 * loaded and auto-downloaded. The tests cover the switches for auto-download and detail, saving
 * around the player, moving the save folder, the status report, and how leaving or switching
 * worlds finishes writes and empties the shared stores.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/** The download jobs as a player starts them: chunk loads, the /wdl commands, and leaving the world. */
class CommandsTest extends PlayTest {
    private static final ChunkPos HOME = new ChunkPos(0, 0);

    @Test
    @SuppressWarnings("unchecked")
    void autoDownloadWritesEveryLoadedChunkWithItsBlocksChestAndHeightmaps() throws Exception {
        // The player passes into the nether, where a chunk loads too.
        ClientLevel nether = new ClientLevel(Level.NETHER, 0, 256);
        LevelChunk netherChunk = new LevelChunk(nether, HOME);
        netherChunk.setBlockState(new BlockPos(1, 10, 1), Blocks.STONE.defaultBlockState());
        nether.addChunk(netherChunk);
        // The load event is fired by hand so the nether chunk enters the download as a loaded
        // chunk would.
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(nether, netherChunk);
        // Disconnecting finishes the writes, so the files below can be read at once.
        play("disconnect");

        assertTrue(Files.exists(world().resolve("level.dat")));
        for (int cz = -2; cz <= 2; cz++) {
            for (int cx = -2; cx <= 2; cx++) {
                // A chunk's region file index is its coordinate shifted right by 5, so chunk -2
                // lands in r.-1 and chunk 2 in r.0.
                assertNotNull(Nbt.readChunk(world().resolve("region/r." + (cx >> 5) + "." + (cz >> 5) + ".mca"), cx, cz));
            }
        }
        // Nether chunks go under DIM-1 instead of the top region folder.
        assertNotNull(Nbt.readChunk(world().resolve("DIM-1/region/r.0.0.mca"), 0, 0));

        Map<String, Object> home = Nbt.readChunk(world().resolve("region/r.0.0.mca"), 0, 0);
        // The log column is checked three blocks above Main.top for that column, and the block
        // above it must be air.
        int logTop = Main.top(4, 4) + 3;
        assertEquals("minecraft:oak_log[axis=y]", Nbt.blockAt(home, 4, logTop, 4));
        assertEquals("minecraft:air", Nbt.blockAt(home, 4, logTop + 1, 4));
        assertEquals("minecraft:grass_block", Nbt.blockAt(home, 8, Main.top(8, 8), 8));
        Map<String, Object> air = (Map<String, Object>) ((List<Object>) home.get("sections")).stream()
                .filter(o -> ((Map<String, Object>) o).get("Y").equals((byte) 5)).findFirst().orElseThrow();
        // Section Y 5 covers blocks 80 to 95; byte 100 holds two light values, and its low half
        // must be full sky light, 15.
        assertEquals(15, ((byte[]) air.get("SkyLight"))[100] & 0xF);
        long[] surface = (long[]) ((Map<String, Object>) home.get("Heightmaps")).get("WORLD_SURFACE");
        // Heightmap entries are 9 bits each, indexed z * 16 + x (68 here); the stored value is the
        // first free y plus 64, so one above the log top reads logTop + 1 + 64.
        assertEquals(logTop + 1 + 64, Nbt.packed(surface, 9, 4 * 16 + 4));
        Map<String, Object> chest = (Map<String, Object>) ((List<Object>) home.get("block_entities")).get(0);
        assertEquals("minecraft:chest", chest.get("id"));
        // The chest stands one above the top block at x 6, z 10, and keeps its stack of 3
        // diamonds.
        assertEquals(Main.top(6, 10) + 1, chest.get("y"));
        Map<String, Object> diamonds = (Map<String, Object>) ((List<Object>) chest.get("Items")).get(0);
        assertEquals("minecraft:diamond", diamonds.get("id"));
        assertEquals(3, diamonds.get("count"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveWritesAllLoadedChunksAndALevelDatThatSpawnsWhereThePlayerStands() throws Exception {
        play("/wdl save");
        // The 25 loaded chunks from -2 to 2 make up the count.
        assertEquals("[WDL] Saved 25 loaded chunks → WDL_" + server, last());
        assertNotNull(Nbt.readChunk(world().resolve("region/r.-1.-1.mca"), -2, -2));
        Map<String, Object> data = (Map<String, Object>) Nbt.readGzip(world().resolve("level.dat")).get("Data");
        assertEquals("WDL_" + server, data.get("LevelName"));
        // The spawn is the player's block position, one above the top at x 8, z 8.
        assertEquals(List.of(8, Main.top(8, 8) + 1, 8), List.of(data.get("SpawnX"), data.get("SpawnY"), data.get("SpawnZ")));
        // A later save rewrites it in place.
        mc().player.setPos(-20.5, 70, 30.5);
        play("/wdl save");
        data = (Map<String, Object>) Nbt.readGzip(world().resolve("level.dat")).get("Data");
        // The block position floors the player's position, so -20.5 becomes -21 and 30.5 becomes
        // 30.
        assertEquals(List.of(-21, 70, 30), List.of(data.get("SpawnX"), data.get("SpawnY"), data.get("SpawnZ")));
        try (var files = Files.list(world())) {
            // Only level.dat and region remain, so the temporary level.dat.tmp was moved over the
            // old file each time.
            assertEquals(List.of("level.dat", "region"), files.map(f -> f.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void rangeSavesOnlyChunksNearThePlayerAndRefusesOutOfRange() throws Exception {
        // Auto-download is turned off before joining a fresh server, so nothing saves until a
        // range is asked for.
        play("/wdl auto off", "disconnect", "join " + server + "-manual");
        play("/wdl range 65");
        assertTrue(last().contains("must not be more than 64"), last());
        // A refused range saves nothing.
        assertEquals(0, WorldDownloaderClient.TRACKER.savedCount(Level.OVERWORLD));

        play("/wdl range 1");
        // A range of 1 covers the 3 by 3 chunks around the player, hence 9.
        assertEquals("[WDL] Saved 9 loaded chunks within 1 chunks of you.", last());
        Path region = world().resolveSibling("WDL_" + server + "-manual/region/r.-1.-1.mca");
        assertNotNull(Nbt.readChunk(region, -1, -1));
        // Chunk (-2, -2) is two chunks away, outside the range.
        assertNull(Nbt.readChunk(region, -2, -2));
    }

    @Test
    void autoSwitchIsSavedAndStartsOrStopsSavingNewChunks() throws Exception {
        play("/wdl auto off", "load 3 0");
        // The switch is written to the config file, not only kept in memory.
        assertTrue(config().contains("\"autoSave\": false"));
        assertFalse(WorldDownloaderClient.TRACKER.isSaved(Level.OVERWORLD, 3, 0));
        play("/wdl auto on", "load 4 0", "/wdl status");
        assertTrue(config().contains("\"autoSave\": true"));
        assertTrue(WorldDownloaderClient.TRACKER.isSaved(Level.OVERWORLD, 4, 0));
        assertEquals("[WDL] Auto-download ON: chunks save as you load them.", chat().get(1));
    }

    @Test
    void detailSwitchStopsNewCaptureButKeepsWhatWasCaptured() throws Exception {
        // With detail off a new chunk still gets a map tile but no voxel capture, and the voxels
        // of chunk 0, 0 captured earlier stay.
        play("/wdl detail off", "load 3 0");
        assertTrue(config().contains("\"captureDetail\": false"));
        assertNull(WorldDownloaderClient.VOXELS.get(Level.OVERWORLD, 3, 0));
        assertNotNull(WorldDownloaderClient.VOXELS.get(Level.OVERWORLD, 0, 0));
        assertNotNull(WorldDownloaderClient.TILES.get(Level.OVERWORLD, 3, 0));
        play("/wdl detail on", "load 4 0");
        assertNotNull(WorldDownloaderClient.VOXELS.get(Level.OVERWORLD, 4, 0));
    }

    @Test
    void outputShowsTheFolderAndSetsItForTheNextSession() throws Exception {
        Path folder = GAME.resolve("other saves");
        play("/wdl output");
        assertEquals("[WDL] Save folder: (default .minecraft/saves)", last());
        // The extra spaces around the path are dropped, as the reply and the stored setting show.
        play("/wdl output  " + folder + " ");
        assertEquals("[WDL] Save folder set to " + folder + " (applies on next connect).", last());
        assertEquals(folder.toString(), WdlConfig.get().saveDirectory);
        assertTrue(config().contains(folder.toString()));
        // The running session keeps its folder; the next connection writes to the new one.
        play("/wdl status");
        // The running session still writes to its first folder.
        assertEquals("→ " + world(), last());
        play("disconnect", "join " + server);
        assertNotNull(Nbt.readChunk(folder.resolve("WDL_" + server + "/region/r.0.0.mca"), 0, 0));
    }

    @Test
    void statusReportsAutoSaveCountsAndTheWorldFolder() {
        play("load 3 0", "/wdl auto off", "load 4 0", "/wdl status");
        List<String> chat = chat();
        // Saved is the 25 starting chunks plus 3, 0; seen adds 4, 0, which loaded with
        // auto-download off. The status line comes just before the folder line.
        assertEquals("[WDL] auto-download OFF   |   saved 26   |   seen 27 (this dimension)", chat.get(chat.size() - 2));
        assertEquals("→ " + world(), last());
    }

    @Test
    void leavingFinishesTheWritesClosesTheFilesAndClearsTheStores() throws Exception {
        play("disconnect");
        assertFalse(WorldDownloaderClient.SAVER.hasSession());
        assertEquals(0, WorldDownloaderClient.TRACKER.seenCount(Level.OVERWORLD));
        assertTrue(WorldDownloaderClient.TILES.entries(Level.OVERWORLD).isEmpty());
        assertNull(WorldDownloaderClient.VOXELS.get(Level.OVERWORLD, 0, 0));
        // The chunk written before leaving can still be read after the stores were cleared.
        assertNotNull(Nbt.readChunk(world().resolve("region/r.0.0.mca"), 2, 2));
        // The region files close on the writer thread once its queue drains.
        long until = System.currentTimeMillis() + 5000;
        while (openFilesUnder(world()) > 0 && System.currentTimeMillis() < until) Thread.sleep(20);
        assertEquals(0, openFilesUnder(world()));

        // Joining another world without a disconnect starts afresh too.
        play("join " + server + "-next", "join " + server + "-last");
        // 25, not 50: joining the last server cleared the counts from the one before.
        assertEquals(25, WorldDownloaderClient.TRACKER.seenCount(Level.OVERWORLD));
        assertTrue(WorldDownloaderClient.SAVER.worldRoot().endsWith("WDL_" + server + "-last"));
        // The world left by switching without a disconnect was still written.
        assertNotNull(Nbt.readChunk(world().resolveSibling("WDL_" + server + "-next/region/r.0.0.mca"), 1, 1));
    }

    private String last() {
        List<String> chat = chat();
        return chat.get(chat.size() - 1);
    }

    /**
     * Counts this process's open file handles that point under the folder, by reading the links in
     * /proc/self/fd; this only works where that folder exists.
     */
    private static long openFilesUnder(Path dir) throws Exception {
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dir);
                } catch (Exception e) {
                    // A link that cannot be read, for example one closed after the listing, counts
                    // as not under the folder.
                    return false;
                }
            }).count();
        }
    }
}
