package dev.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The map screen: its 2D and 3D views, the box selection a player makes on it, and the help screen. */
class MapScreenTest extends PlayTest {

    @Test
    void map2dShadesSavedBrighterThanUnsavedAndPansZoomsAndSelects() throws Exception {
        play("/wdl auto off", "load 3 0", "key M", "tick", "key V");
        ChunkMapScreen map = assertInstanceOf(ChunkMapScreen.class, mc().screen);
        for (int i = 0; i < 6; i++) play("scroll 320 240 1");
        // Six scroll steps of ×1.2 on 6 px per 16-block chunk: 6 × 1.2^6 / 16 ≈ 1.12 px per block.
        double pxPerBlock = 6 * Math.pow(1.2, 6) / 16;
        // The view is centred on the player (block 8.5, 8.5); the row at y 244 runs through chunk z 0.
        BufferedImage shot = screenshot();
        // Blocks 39.5 and 55.5 are the middles of chunks 2 (blocks 32..47) and 3; at 1.12 px per
        // block they land on columns 355 and 373.
        int saved = shot.getRGB(x(39.5, pxPerBlock), 244);      // chunk 2: saved on join
        int unsaved = shot.getRGB(x(55.5, pxPerBlock), 244);    // chunk 3: loaded with auto-download off
        assertTrue(brightness(saved) > brightness(unsaved) && brightness(unsaved) > 0,
                Integer.toHexString(saved) + " " + Integer.toHexString(unsaved));
        // Column 100 is about 196 blocks west of the player.
        assertEquals(0xFF101014, shot.getRGB(100, 244));        // nothing captured out there
        assertEquals(0xFFFF4040, shot.getRGB(320, 240));        // you

        // A drag with button 1 pans without opening the context menu, moving the player marker 50
        // px right, from 320 to 370.
        play("press 320 300 1", "drag 330 300 1", "drag 370 300 1", "release 370 300 1");
        assertFalse((Boolean) field(map, "ctxOpen"));
        assertEquals(0xFFFF4040, screenshot().getRGB(370, 240));

        // A plain drag selects: 40 px is about 36 blocks, and the width allows 1.5 blocks of
        // rounding.
        play("press 300 300", "drag 340 330", "release 340 330");
        assertTrue((Boolean) field(map, "hasSelection"));
        int width = (int) field(map, "selMaxX") - (int) field(map, "selMinX") + 1;
        assertTrue(Math.abs(width - 40 / pxPerBlock) <= 1.5, "width " + width);
        // Its outline is drawn where the player dragged from.
        int edge = x((int) field(map, "selMinX") + 50 / pxPerBlock, pxPerBlock);
        shot = screenshot();
        // The outline may fall on either of two columns after rounding.
        assertTrue(shot.getRGB(edge, 320) == 0xFF66B2FF || shot.getRGB(edge - 1, 320) == 0xFF66B2FF, "outline at " + edge);
    }

    @Test
    void map3dDrawsTheHeightmapAndNearbyDetailAndTheCamerasFollowTheKeys() throws Exception {
        GpuDevice gpu = RenderSystem.getDevice();
        // A chunk far out, beyond the detail radius set below, is drawn from the heightmap.
        play("load 6 0", "key M", "tick", "key LEFT_BRACKET", "key LEFT_BRACKET");
        assertEquals(48.0, WdlConfig.get().detailRadius);
        assertTrue(config().contains("\"detailRadius\": 48.0"));
        // Clearing first means only draws from the render below are counted.
        gpu.clearDraws();
        Thread.sleep(150);
        play("render");
        for (String pass : new String[] {"heightmap", "voxels", "cutout", "translucent"}) {
            // Each of the four passes must issue a draw with at least one index.
            assertTrue(gpu.draws().stream().anyMatch(d -> d.pass().equals("wdl map3d " + pass) && d.indexCount() > 0), pass);
        }
        play("key RIGHT_BRACKET");
        assertEquals(112.0, WdlConfig.get().detailRadius);

        ChunkMapScreen map = (ChunkMapScreen) mc().screen;
        play("key F", "key L");
        assertTrue((Boolean) field(map, "mouseLocked"));
        double flyX = (double) field(map, "flyX"), flyZ = (double) field(map, "flyZ");
        // W is held across one render, which must move the fly position on both X and Z.
        play("down W", "render", "up W");
        assertNotEquals(flyX, field(map, "flyX"));
        assertNotEquals(flyZ, field(map, "flyZ"));
        play("key L");
        assertFalse((Boolean) field(map, "mouseLocked"));
    }

    @Test
    void twoClicksPickABoxCornerToCornerAndItsArrowsAndSteppersResizeIt() throws Exception {
        play("key M", "tick", "scroll 320 240 1", "scroll 320 240 1", "click 320 240");
        ChunkMapScreen map = (ChunkMapScreen) mc().screen;
        // The orbit camera looks at the player, so the first corner is ground near the player's feet.
        int ax = (int) field(map, "selMinX"), ay = (int) field(map, "selMinY"), az = (int) field(map, "selMinZ");
        // After one click both corners are the same block.
        assertEquals(ax, (int) field(map, "selMaxX"));
        // The picked block is within 4 blocks of (8, 8) and sits on the top block of its column.
        assertTrue(Math.abs(ax - 8) <= 4 && Math.abs(az - 8) <= 4 && ay == Main.top(ax, az), ax + "," + ay + "," + az);
        assertTrue(((String) field(map, "statusMsg")).startsWith("Corner 1: " + ax + ", " + ay + ", " + az));

        // A left-drag away from the box's arrows pans; then the second corner is picked.
        play("press 320 400", "drag 330 400", "drag 420 420", "release 420 420", "click 320 240");
        int minX = (int) field(map, "selMinX"), maxX = (int) field(map, "selMaxX");
        int minZ = (int) field(map, "selMinZ"), maxZ = (int) field(map, "selMaxZ");
        // The second click makes a box of more than one block on X and Z, with the first corner on
        // one of its corners.
        assertTrue(minX < maxX && minZ < maxZ && (ax == minX || ax == maxX) && (az == minZ || az == maxZ),
                ax + " " + az + " " + minX + ".." + maxX + " " + minZ + ".." + maxZ);
        int minY = (int) field(map, "selMinY"), maxY = (int) field(map, "selMaxY");
        // Sizes are inclusive, hence the +1 on each axis.
        assertEquals("Selected " + (maxX - minX + 1) + "×" + (maxY - minY + 1) + "×" + (maxZ - minZ + 1) + " blocks",
                field(map, "statusMsg"));

        // Dragging the +X arrow outward grows the box on that side only.
        dragArrow(map, 0, 40);
        assertTrue((int) field(map, "selMaxX") > maxX);
        assertEquals(minX, (int) field(map, "selMinX"));
        // With shift, the -X arrow moves the whole box along X.
        int width = (int) field(map, "selMaxX") - minX;
        play("down LEFT_SHIFT");
        dragArrow(map, 1, 30);
        play("up LEFT_SHIFT");
        assertTrue((int) field(map, "selMinX") < minX);
        assertEquals(width, (int) field(map, "selMaxX") - (int) field(map, "selMinX"));

        // The floor and roof steppers: +1, and the floor never passes the roof.
        play("click " + ((int) field(map, "roofUpX") + 4) + " 52");
        // The stepper buttons sit at y 52; 4 px in from a button's stored left edge is inside it.
        assertEquals(maxY + 1, (int) field(map, "selMaxY"));
        play("down LEFT_SHIFT");
        for (int i = 0; i < 5; i++) play("click " + ((int) field(map, "floorUpX") + 4) + " 52");
        play("up LEFT_SHIFT");
        // After five shift-clicks on the floor up stepper, the floor has stopped at the roof and
        // not gone above it.
        assertEquals((int) field(map, "selMaxY"), (int) field(map, "selMinY"));
    }

    @Test
    void helpOpensFromTheMapPagesWithTabsAndKeysAndShowsYourChunks() throws Exception {
        play("key M", "tick");
        ChunkMapScreen map = (ChunkMapScreen) mc().screen;
        play("key H");
        WdlHelpScreen help = assertInstanceOf(WdlHelpScreen.class, mc().screen);
        play("key RIGHT");
        // RIGHT goes from page 0 to 1, and two LEFTs from 1 wrap round to 4, so there are five
        // pages, 0 to 4.
        assertEquals(1, field(help, "page"));
        play("key LEFT", "key LEFT");
        assertEquals(4, field(help, "page"));
        // Tab 3 of the 600x360 card centred in 640x480: tabs start at y 116, 36 apart.
        play("click 60 198");
        // Tab 3 is page index 2, its top at y 116 + 2 × 36 = 188, so y 198 is inside it.
        assertEquals(2, field(help, "page"));
        // Its grid is centred on your chunk (column 5, row 3), 20 px cells from (288, 165): row 2 is chunk z -1.
        MapTiles.Tile tile = WorldDownloaderClient.TILES.get(Level.OVERWORLD, 0, -1);
        // Pixel (395, 215) is column (395 − 288) / 20 = 5 and row (215 − 165) / 20 = 2, so chunk x
        // 0, z −1.
        assertEquals(tile.average, screenshot().getRGB(395, 215));
        // Column (315 − 288) / 20 = 1 is four columns west of the player's, so chunk x −4.
        assertEquals(0xFF15151C, screenshot().getRGB(315, 215));   // chunk -4: never loaded
        play("click 560 400");
        // Closing help returns to the very same map screen object.
        assertEquals(map, mc().screen);
        play("key F1");
        assertInstanceOf(WdlHelpScreen.class, mc().screen);
    }

    /** Presses on a face arrow three quarters along it, and drags it further out by {@code px} pixels. */
    private static void dragArrow(ChunkMapScreen map, int face, int px) throws Exception {
        // A render first, so the handle positions read below are current.
        play("render");
        float bx = ((float[]) field(map, "handleBaseX"))[face], by = ((float[]) field(map, "handleBaseY"))[face];
        float tx = ((float[]) field(map, "handleTipX"))[face], ty = ((float[]) field(map, "handleTipY"))[face];
        double len = Math.hypot(tx - bx, ty - by);
        // Starting three quarters along the arrow keeps the press on the arrow rather than near
        // its base.
        double sx = bx + (tx - bx) * 0.75, sy = by + (ty - by) * 0.75;
        // The unit vector along the arrow times px gives the drag end point.
        double ex = sx + (tx - bx) / len * px, ey = sy + (ty - by) / len * px;
        play("press " + sx + " " + sy, "drag " + ex + " " + ey, "release " + ex + " " + ey);
    }

    private static int x(double blockX, double pxPerBlock) {
        // Block 8.5 is drawn at column 320; at 1.12 px per block, block 39.5 is at round(320 + 31
        // × 1.12) = 355.
        return (int) Math.round(320 + (blockX - 8.5) * pxPerBlock);
    }

    private static int brightness(int argb) {
        // The sum of red, green and blue, 0 to 765; alpha is ignored.
        return ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF);
    }
}
