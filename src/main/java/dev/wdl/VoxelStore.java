package dev.wdl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Thread-safe store of built chunk voxels, keyed by dimension and chunk pos. */
public final class VoxelStore {
    /**
     * Chunk positions are packed longs from ChunkPos.pack, in one map per dimension.
     */
    private final Map<ResourceKey<Level>, Map<Long, VoxelChunk>> chunks = new ConcurrentHashMap<>();

    // Bumps whenever the set of stored chunks changes.
    private final AtomicInteger version = new AtomicInteger();

    public int version() {
        return version.get();
    }

    /** The stored chunk, or {@code null} if it isn't loaded. */
    public VoxelChunk get(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Map<Long, VoxelChunk> map = chunks.get(dimension);
        return map == null ? null : map.get(ChunkPos.pack(chunkX, chunkZ));
    }

    public void put(ResourceKey<Level> dimension, ChunkPos pos, VoxelChunk chunk) {
        // The map for a dimension is created on first use, atomically.
        chunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>()).put(pos.pack(), chunk);

        // Neighbouring meshes depend on this chunk, so drop them.
        invalidateMesh(dimension, pos.x() + 1, pos.z());
        invalidateMesh(dimension, pos.x() - 1, pos.z());
        invalidateMesh(dimension, pos.x(), pos.z() + 1);
        invalidateMesh(dimension, pos.x(), pos.z() - 1);

        version.incrementAndGet();
    }

    private void invalidateMesh(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        VoxelChunk vc = get(dimension, chunkX, chunkZ);
        if (vc != null) {
            vc.clearMesh();
        }
    }

    /** Drops all captured voxel data. */
    public void reset() {
        chunks.clear();
        version.incrementAndGet();
    }
}
