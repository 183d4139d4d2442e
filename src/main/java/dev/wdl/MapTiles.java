package dev.wdl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Thread-safe store of the map's per-chunk surface tiles, keyed by dimension and chunk pos. */
public final class MapTiles {

    /** The top mapped block of each of a chunk's 256 columns, indexed {@code lz * 16 + lx}. */
    public static final class Tile {
        /** Y of the column's top block with a map colour. */
        public final int[] heights = new int[256];
        /** Opaque ARGB map colour of that block; 0 (alpha 0) means the column has no data. */
        public final int[] colors = new int[256];
        /** Mean colour of the columns with data, 0 when none has. */
        public int average;
    }

    /**
     * Chunk positions are packed longs from ChunkPos.pack, in one map per dimension.
     */
    private final Map<ResourceKey<Level>, Map<Long, Tile>> tiles = new ConcurrentHashMap<>();

    // Bumps whenever the set of stored tiles changes.
    private final AtomicInteger version = new AtomicInteger();

    /** Reads each column from the WORLD_SURFACE heightmap down to the first block with a map colour. */
    public static Tile compute(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        int originX = pos.getMinBlockX();
        int originZ = pos.getMinBlockZ();
        int bottom = chunk.getMinY();
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Tile tile = new Tile();
        long r = 0, g = 0, b = 0;
        int counted = 0;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = lz * 16 + lx;
                // getFirstAvailable is one above the highest block.
                for (int y = surface.getFirstAvailable(lx, lz) - 1; y >= bottom; y--) {
                    cursor.set(originX + lx, y, originZ + lz);
                    BlockState state = chunk.getBlockState(cursor);
                    MapColor color = state.getMapColor(chunk, cursor);
                    // The first coloured block from the surface down wins; a column with only
                    // colourless blocks keeps colour 0 and reads as no data.
                    if (color != MapColor.NONE) {
                        tile.heights[i] = y;
                        // Alpha is forced to 255 so even a black map colour never reads as no
                        // data.
                        tile.colors[i] = 0xFF000000 | color.col;
                        r += (color.col >> 16) & 0xFF;
                        g += (color.col >> 8) & 0xFF;
                        b += color.col & 0xFF;
                        counted++;
                        break;
                    }
                }
            }
        }
        // No coloured column leaves average at 0 and avoids dividing by zero.
        if (counted > 0) {
            // Per-channel integer mean: columns 0x102030 and 0x302010 average to 0xFF202020.
            tile.average = 0xFF000000 | (int) (r / counted) << 16 | (int) (g / counted) << 8 | (int) (b / counted);
        }
        return tile;
    }

    public int version() {
        return version.get();
    }

    public void put(ResourceKey<Level> dimension, ChunkPos pos, Tile tile) {
        // computeIfAbsent is atomic here, so concurrent first puts in a dimension share one inner
        // map. A put replaces an existing tile and still bumps the version.
        tiles.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>()).put(pos.pack(), tile);
        version.incrementAndGet();
    }

    /** The stored tile, or {@code null} if the chunk was never captured. */
    public Tile get(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Map<Long, Tile> map = tiles.get(dimension);
        return map == null ? null : map.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The dimension's tiles, keyed by packed chunk pos; safe to iterate while chunks load. */
    public Set<Map.Entry<Long, Tile>> entries(ResourceKey<Level> dimension) {
        Map<Long, Tile> map = tiles.get(dimension);
        // Set.of() for an unknown dimension; otherwise a live view of the concurrent map.
        return map == null ? Set.of() : map.entrySet();
    }

    /** Top mapped Y of the block column, or {@code Integer.MIN_VALUE} when it has no data. */
    public int heightAt(ResourceKey<Level> dimension, int blockX, int blockZ) {
        Tile tile = get(dimension, blockX >> 4, blockZ >> 4);
        // & 15 gives the local 0..15 index for negative coordinates too.
        int i = (blockZ & 15) * 16 + (blockX & 15);
        // Tested on colour, not height, since 0 is a valid height.
        return tile == null || tile.colors[i] == 0 ? Integer.MIN_VALUE : tile.heights[i];
    }

    /** Drops all tiles. */
    public void reset() {
        // Drops the inner maps too; the version bump makes the change visible to anyone comparing
        // versions.
        tiles.clear();
        version.incrementAndGet();
    }
}
