/*
 * Tests map data end to end, starting with turning a chunk into a tile of top-block colours and
 * heights plus an average colour. The MapTiles store is checked next: it keys tiles by dimension
 * and chunk, answers heightAt by block, and bumps a version on put and reset. MapCanvas's
 * projection helpers must agree with each other, with a forward project followed by an unproject
 * returning the original ray. Last, render2D must shade saved chunks brighter than merely loaded
 * ones, and closing the canvas must remove its texture from the texture manager.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MapTest extends PlayTest {
    /**
     * Alpha is forced opaque, because tile colours are stored as full ARGB while MapColor.col
     * carries only RGB.
     */
    static final int STONE = 0xFF000000 | MapColor.STONE.col;

    @Test
    void tilesTakeTopMappedBlockAndHeightAtFindsTheColumn() {
        // Chunk -1,-1: column lx=3 lz=2 is stone, a gap, dirt on top; column lx=2 lz=3 is water over stone.
        LevelChunk c = new LevelChunk(new ClientLevel(Level.OVERWORLD, -16, 32), new ChunkPos(-1, -1));
        // Chunk (-1,-1) covers blocks -16..-1, so x -13 is local 3 and z -14 is local 2, stored at
        // index lz*16+lx = 2*16+3.
        c.setBlockState(new BlockPos(-13, -16, -14), Blocks.STONE.defaultBlockState());
        c.setBlockState(new BlockPos(-13, 2, -14), Blocks.DIRT.defaultBlockState());
        c.setBlockState(new BlockPos(-14, 0, -13), Blocks.STONE.defaultBlockState());
        c.setBlockState(new BlockPos(-14, 5, -13), Blocks.WATER.defaultBlockState());
        MapTiles.Tile t = MapTiles.compute(c);
        int dirt = MapColor.DIRT.col, water = MapColor.WATER.col;
        // The top block wins even with air between it and the stone below.
        assertEquals(2, t.heights[2 * 16 + 3]);
        assertEquals(0xFF000000 | dirt, t.colors[2 * 16 + 3]);
        // Water counts as the top block, at y 5 above stone at 0.
        assertEquals(5, t.heights[3 * 16 + 2]);
        assertEquals(0xFF000000 | water, t.colors[3 * 16 + 2]);
        // A column with no blocks stores colour 0 and height 0.
        assertEquals(0, t.colors[0]);
        assertEquals(0, t.heights[0]);
        int avg = 0xFF000000;
        // Each RGB channel is the integer mean of dirt and water only, so empty columns do not
        // enter the average.
        for (int shift = 0; shift < 24; shift += 8) avg |= (((dirt >> shift) & 255) + ((water >> shift) & 255)) / 2 << shift;
        assertEquals(avg, t.average);

        MapTiles tiles = new MapTiles();
        var dim = Level.OVERWORLD;
        int v0 = tiles.version();
        tiles.put(dim, new ChunkPos(-1, -1), t);
        int v1 = tiles.version();
        assertNotEquals(v0, v1);
        MapTiles.Tile east = new MapTiles.Tile();
        // Index 2*16 is lx 0, lz 2, which is block (0, -14) in chunk (0,-1).
        east.heights[2 * 16] = 40;
        east.colors[2 * 16] = STONE;
        tiles.put(dim, new ChunkPos(0, -1), east);
        assertEquals(2, tiles.heightAt(dim, -13, -14));
        assertEquals(5, tiles.heightAt(dim, -14, -13));
        assertEquals(40, tiles.heightAt(dim, 0, -14));
        // Block (-1,-14) is column lx 15, lz 2 of the stored tile, which is empty. heightAt
        // reports MIN_VALUE for it even though the stored height is 0.
        assertEquals(Integer.MIN_VALUE, tiles.heightAt(dim, -1, -14));
        // Block (0,2) falls in chunk (0,0), which was never put.
        assertEquals(Integer.MIN_VALUE, tiles.heightAt(dim, 0, 2));
        int v2 = tiles.version();
        tiles.reset();
        assertNotEquals(v2, tiles.version());
        assertNull(tiles.get(dim, -1, -1));
    }

    @Test
    void projectedPointUnprojectsOntoItsRayAndBehindIsRefused() {
        Matrix4f view = new Matrix4f().rotateX(0.5f).rotateY(-0.7f).translate(-10, -80, -20);
        // The mvp matrix is the projection for a 320x200 viewport applied after the view.
        Matrix4f mvp = MapCanvas.projection(320, 200).mul(view, new Matrix4f());
        Matrix4f inv = new Matrix4f(view).invert();
        // The point is built in view space at z -60, in front of the camera, then moved into world
        // space.
        Vector3f p = inv.transformPosition(new Vector3f(12, -7, -60));
        float[] eye = MapCanvas.eyeOf(view), out = new float[3], dir = new float[3];
        // eyeOf recovers the camera position, the negation of the view's final translate.
        assertArrayEquals(new float[] {10, 80, 20}, eye, 1e-3f);
        assertTrue(MapCanvas.projectPoint(mvp, p.x, p.y, p.z, 320, 200, out));
        assertTrue(MapCanvas.unprojectDir(mvp, out[0], out[1], 320, 200, eye[0], eye[1], eye[2], dir));
        Vector3f ray = p.sub(eye[0], eye[1], eye[2], new Vector3f()).normalize();
        // A dot product of 1 within tolerance means the unprojected direction equals the unit ray
        // from the eye to the point.
        assertEquals(1, ray.dot(dir[0], dir[1], dir[2]), 1e-4);
        // Mirroring to view z +60 puts the point behind the camera, so projectPoint must return
        // false.
        Vector3f behind = inv.transformPosition(new Vector3f(12, -7, 60));
        assertFalse(MapCanvas.projectPoint(mvp, behind.x, behind.y, behind.z, 320, 200, out));
    }

    @Test
    void render2DShadesSavedBrighterLeavesBackgroundAndCloseReleases() throws Exception {
        MapTiles tiles = new MapTiles();
        ChunkTracker tracker = new ChunkTracker();
        var dim = Level.OVERWORLD;
        for (int cx = 0; cx < 2; cx++) {
            MapTiles.Tile t = new MapTiles.Tile();
            java.util.Arrays.fill(t.heights, 10);
            java.util.Arrays.fill(t.colors, STONE);
            tiles.put(dim, new ChunkPos(cx, 0), t);
            tracker.markLoaded(dim, new ChunkPos(cx, 0));
        }
        // Both chunks are loaded stone at height 10, but only chunk 0 is marked saved, so only the
        // save state can change their shade.
        tracker.markSaved(dim, new ChunkPos(0, 0));
        MapCanvas canvas = new MapCanvas();
        // 2 px per block around x=24: chunk 0 on px 0..31, chunk 1 on 32..63, nothing captured on 64..95.
        canvas.render2D(96, 16, 24, 8, 2, dim, tiles, tracker);
        DynamicTexture tex = (DynamicTexture) mc().getTextureManager().getTexture(canvas.id());
        // Both pixels lie on the middle row, 8, with x 10 inside chunk 0 and x 50 inside chunk 1.
        int saved = tex.getPixels().getPixel(10, 8), unsaved = tex.getPixels().getPixel(50, 8);
        assertNotEquals(0xFF101014, unsaved);
        // Only the red channel is compared, since stone's shades are compared by brightness.
        assertTrue((saved >> 16 & 255) > (unsaved >> 16 & 255), Integer.toHexString(saved) + " vs " + Integer.toHexString(unsaved));
        assertEquals(0xFF101014, tex.getPixels().getPixel(80, 8));
        canvas.close();
        // The texture manager's private map is read to confirm that close() released the canvas's
        // texture id.
        assertFalse(((Map<?, ?>) field(mc().getTextureManager(), "textures")).containsKey(canvas.id()));
    }
}
