/*
 * Checks how the chunk tracker keeps its seen, loaded and saved records for each dimension. The
 * first test marks chunks loaded, saved and unloaded, then shows that unloading only shrinks the
 * loaded record, that a loaded snapshot keeps its contents after later marks, and that reset
 * empties everything. The second test shows that queries and an unload on a dimension with no
 * marks answer empty and create no map entries for it.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ChunkTrackerTest extends PlayTest {
    @Test
    void unloadShrinksOnlyLoadedAndSnapshotsAreCopies() {
        ChunkTracker t = new ChunkTracker();
        var ow = Level.OVERWORLD;
        t.markLoaded(ow, new ChunkPos(1, -2));
        t.markLoaded(ow, new ChunkPos(3, 4));
        t.markSaved(ow, new ChunkPos(1, -2));
        assertTrue(t.isSeen(ow, 1, -2));
        // The same two numbers in swapped order are a different chunk, so the key keeps x and z
        // apart.
        assertFalse(t.isSeen(ow, -2, 1));
        assertEquals(2, t.seenCount(ow));
        List<Long> before = t.loadedSnapshot(ow);
        // Sorted before comparing, since the assertion does not rely on the snapshot's order.
        assertEquals(List.of(ChunkPos.pack(1, -2), ChunkPos.pack(3, 4)), before.stream().sorted().toList());

        t.markUnloaded(ow, new ChunkPos(1, -2));
        t.markLoaded(ow, new ChunkPos(7, 7));
        // The earlier snapshot still holds both chunks after an unload and a load, so it is a
        // copy, not a view.
        assertEquals(2, before.size());
        assertTrue(before.contains(ChunkPos.pack(1, -2)));
        List<Long> after = t.loadedSnapshot(ow);
        assertEquals(List.of(ChunkPos.pack(3, 4), ChunkPos.pack(7, 7)), after.stream().sorted().toList());
        assertTrue(t.isSeen(ow, 1, -2));
        // Three: (1, -2), (3, 4) and (7, 7), because unloading (1, -2) did not remove it from the
        // seen record.
        assertEquals(3, t.seenCount(ow));
        assertTrue(t.isSaved(ow, 1, -2));
        assertEquals(1, t.savedCount(ow));

        t.reset();
        assertEquals(0, t.seenCount(ow));
        assertEquals(0, t.savedCount(ow));
        assertFalse(t.isSeen(ow, 3, 4));
        assertFalse(t.isSaved(ow, 1, -2));
        assertTrue(t.loadedSnapshot(ow).isEmpty());
    }

    @Test
    void unknownDimensionReadsEmptyWithoutEntries() throws Exception {
        ChunkTracker t = new ChunkTracker();
        t.markLoaded(Level.OVERWORLD, new ChunkPos(0, 0));
        t.markSaved(Level.OVERWORLD, new ChunkPos(0, 0));
        var nether = Level.NETHER;
        // An unload in a dimension with no marks must not fail.
        t.markUnloaded(nether, new ChunkPos(0, 0));
        assertFalse(t.isSeen(nether, 0, 0));
        assertFalse(t.isSaved(nether, 0, 0));
        assertEquals(0, t.seenCount(nether));
        assertEquals(0, t.savedCount(nether));
        assertTrue(t.loadedSnapshot(nether).isEmpty());
        // The three private maps are read by name through field, to prove that no entry was made
        // for the nether.
        for (String map : new String[] {"seen", "loaded", "saved"}) {
            assertFalse(((Map<?, ?>) field(t, map)).containsKey(nether), map);
        }
    }
}
