/*
 * Drives the chunk map through scripted input. selectBlocks drags a box and reads the selection
 * back from the screen, and saveAs picks a menu row, types a name and confirms it. Each test then
 * reads the written world or schematic with Nbt and checks it and the map's status line against
 * values derived from the selected corners. The map screen is kept in a field so the helpers and
 * the checks share it.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The map's right-click menu and its name dialog: Save Region, Save Schematic and Save Loaded. */
class SaveDialogTest extends PlayTest {
    /**
     * Pixels per block that screen() uses, about 1.12. Its exponent matches the six scroll steps
     * in selectBlocks, so the two must change together.
     */
    private static final double PX_PER_BLOCK = 6 * Math.pow(1.2, 6) / 16;

    private ChunkMapScreen map;
    /**
     * Selection corners as the map reports them. selectBlocks fills them, and the tests use them
     * to derive the expected spawn, sizes and messages.
     */
    private int minX, minY, minZ, maxX, maxY, maxZ;

    @Test
    @SuppressWarnings("unchecked")
    void saveRegionWritesTheBoxIntoTheNamedWorldWithItsSpawnAboveIt() throws Exception {
        selectBlocks(40, 2, 60, 7);
        saveAs(0, "Base One");
        Path base = GAME.resolve("saves/Base One");
        Map<String, Object> data = (Map<String, Object>) Nbt.readGzip(base.resolve("level.dat")).get("Data");
        assertEquals("Base One", data.get("LevelName"));
        // The spawn is the box's horizontal centre, two blocks above its top: x is (40 + 60) / 2 =
        // 50 and z is (2 + 7) / 2 = 4.
        assertEquals(List.of((minX + maxX) / 2, maxY + 2, (minZ + maxZ) / 2),
                List.of(data.get("SpawnX"), data.get("SpawnY"), data.get("SpawnZ")));

        // Chunk 2 is cut to the box; chunk 3 was never loaded and is only counted.
        Map<String, Object> chunk = Nbt.readChunk(base.resolve("region/r.0.0.mca"), 2, 0);
        // Block x 40 is inside the box, so the surface block of its column is kept. Block x 39 is
        // just west of the box and is written as air, and so is anything below minY.
        assertEquals("minecraft:grass_block", Nbt.blockAt(chunk, 40, Main.top(40, 4), 4));
        assertEquals("minecraft:air", Nbt.blockAt(chunk, 39, Main.top(39, 4), 4));
        assertEquals("minecraft:air", Nbt.blockAt(chunk, 40, minY - 1, 4));
        // The box x 40..60 reaches into chunk 3 (x 48..63), which is not loaded, so one chunk is
        // saved and one is reported as not loaded.
        assertEquals("Saved 1 chunks → Base One  ·  opens at " + (minX + maxX) / 2 + ", " + (maxY + 2) + ", "
                + (minZ + maxZ) / 2 + "  ·  1 chunks were not loaded (fly closer, then save again)", field(map, "statusMsg"));
    }

    @Test
    void saveSchematicWritesTheBoxAndRefusesOneTooLarge() throws Exception {
        selectBlocks(40, 2, 60, 7);
        saveAs(1, "hut");
        Map<String, Object> schematic = Nbt.readGzip(GAME.resolve("schematics/hut.schem"));
        assertEquals("Schematic", schematic.get(""));
        assertEquals(2, schematic.get("Version"));
        int w = maxX - minX + 1, h = maxY - minY + 1, l = maxZ - minZ + 1;
        assertEquals((short) w, schematic.get("Width"));
        // BlockData holds one byte per block here, so its length equals the box volume w·h·l.
        assertEquals(w * h * l, ((byte[]) schematic.get("BlockData")).length);
        String status = (String) field(map, "statusMsg");
        assertTrue(status.startsWith("Saved " + w + "×" + h + "×" + l + " (") && status.contains("to hut.schem [Sponge v2]")
                && status.endsWith("1 chunks were not loaded and saved as air"), status);

        // With the limit set to 1000 the same selection is too large. The right-click reopens the
        // menu without dragging again, and the refused save writes no file.
        WdlConfig.get().maxSchematicBlocks = 1000;
        play("click 200 300 1");
        saveAs(1, "big");
        assertTrue(((String) field(map, "statusMsg")).contains("the limit is 1k"));
        assertFalse(Files.exists(GAME.resolve("schematics/big.schem")));
    }

    @Test
    void saveLoadedWritesEveryLoadedChunkIntoTheNamedWorld() throws Exception {
        // No box is dragged here, so the menu's third row saves the loaded chunks instead of a
        // selection.
        play("key M", "tick");
        map = (ChunkMapScreen) mc().screen;
        play("click 200 300 1");
        saveAs(2, "Everything");
        for (int cz = -2; cz <= 2; cz++) {
            for (int cx = -2; cx <= 2; cx++) {
                // Region files hold 32 × 32 chunks, and the arithmetic shift floors negative
                // numbers. For example, chunk -2 >> 5 is -1, so chunk -2,-2 is in r.-1.-1.mca.
                assertNotNull(Nbt.readChunk(GAME.resolve("saves/Everything/region/r." + (cx >> 5) + "." + (cz >> 5) + ".mca"), cx, cz));
            }
        }
        // All 25 chunks, -2..2 on each axis, are expected, and the spawn is one block above the
        // surface at block 8, 8.
        assertEquals("Saved 25 chunks → Everything  ·  opens at 8, " + (Main.top(8, 8) + 1) + ", 8", field(map, "statusMsg"));
    }

    /** Drags a box on the zoomed-in 2D map from one block to another, then right-clicks for the menu. */
    private void selectBlocks(int fromX, int fromZ, int toX, int toZ) throws Exception {
        play("key M", "tick", "key V");
        map = (ChunkMapScreen) mc().screen;
        for (int i = 0; i < 6; i++) play("scroll 320 240 1");
        // Worked example: block 40 on x gives 320 + (40.5 − 8.5) × 1.12 ≈ 355.8.
        String from = screen(320, fromX) + " " + screen(240, fromZ), to = screen(320, toX) + " " + screen(240, toZ);
        play("press " + from, "drag " + to, "release " + to);
        minX = (int) field(map, "selMinX");
        maxX = (int) field(map, "selMaxX");
        minY = (int) field(map, "selMinY");
        maxY = (int) field(map, "selMaxY");
        minZ = (int) field(map, "selMinZ");
        maxZ = (int) field(map, "selMaxZ");
        // Checks that the drag landed on exactly the intended blocks before the menu is opened.
        assertEquals(List.of(fromX, fromZ, toX, toZ), List.of(minX, minZ, maxX, maxZ));
        play("click 200 300 1");
    }

    /** Picks a menu row, names the save in the dialog and confirms with Enter. */
    private void saveAs(int row, String name) {
        // Menu rows are 14 pixels apart starting at y 305: row 0 is at 305, row 1 at 319 and row 2
        // at 333.
        play("click 210 " + (305 + row * 14));
        WdlSaveDialogScreen dialog = assertInstanceOf(WdlSaveDialogScreen.class, mc().screen);
        EditBox field = (EditBox) dialog.children().get(0);
        // Sends one backspace per character of the prefilled name, which empties the field before
        // typing.
        for (int i = field.getValue().length(); i > 0; i--) play("key BACKSPACE");
        play("type " + name, "key ENTER");
        // After Enter the dialog must return to the same map screen, whose status line the tests
        // then read.
        assertEquals(map, mc().screen);
    }

    /** The GUI coordinate of a block's centre on one axis; the view is centred on the player at 8.5, 8.5. */
    private static double screen(int centre, int block) {
        return centre + (block + 0.5 - 8.5) * PX_PER_BLOCK;
    }
}
