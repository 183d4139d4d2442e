package dev.wdl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Per-dimension tracking of chunks observed for the current save directory.
 *
 * <p>{@code seen} accumulates every chunk that has been marked loaded during
 * this session, including ones that were never saved, so a gap can be told
 * apart from a chunk that was never in any played region.
 *
 * <p>{@code loaded} mirrors the currently-loaded set (added on
 * {@link #markLoaded}, removed on {@link #markUnloaded}).
 */
public final class ChunkTracker {
    /**
     * Chunk positions marked loaded this session.
     */
    private final Map<ResourceKey<Level>, Set<Long>> seen = new ConcurrentHashMap<>();

    /**
     * Chunk positions currently in-memory. Backs {@link #loadedSnapshot}.
     */
    private final Map<ResourceKey<Level>, Set<Long>> loaded = new ConcurrentHashMap<>();

    /**
     * Chunk positions marked saved this session.
     */
    private final Map<ResourceKey<Level>, Set<Long>> saved = new ConcurrentHashMap<>();

    /**
     * Creates the per-dimension set on first use; the concurrent key set lets marks from different
     * threads add without external locking.
     */
    private static Set<Long> set(
            Map<ResourceKey<Level>, Set<Long>> map,
            ResourceKey<Level> dim) {
        return map.computeIfAbsent(dim, k -> ConcurrentHashMap.newKeySet());
    }

    public void markLoaded(ResourceKey<Level> dimension, ChunkPos pos) {
        // Both sets store the packed long form, so lookups must pack with the same ChunkPos scheme
        // or they will never match.
        long key = pos.pack();
        set(seen, dimension).add(key);
        set(loaded, dimension).add(key);
    }

    /**
     * Only the loaded set shrinks; seen and saved keep the position for the rest of the session,
     * so a chunk can be seen and unloaded at once.
     */
    public void markUnloaded(ResourceKey<Level> dimension, ChunkPos pos) {
        Set<Long> set = loaded.get(dimension);
        // Unloading in a dimension never marked loaded is a no-op and does not create an empty
        // set.
        if (set != null) {
            set.remove(pos.pack());
        }
    }

    public void markSaved(ResourceKey<Level> dimension, ChunkPos pos) {
        set(saved, dimension).add(pos.pack());
    }

    /**
     * An unknown dimension reads as not seen rather than creating an entry, so queries never grow
     * the maps.
     */
    public boolean isSeen(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Set<Long> set = seen.get(dimension);
        return set != null && set.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean isSaved(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Set<Long> set = saved.get(dimension);
        return set != null && set.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    public int seenCount(ResourceKey<Level> dimension) {
        Set<Long> set = seen.get(dimension);
        return set == null ? 0 : set.size();
    }

    public int savedCount(ResourceKey<Level> dimension) {
        Set<Long> set = saved.get(dimension);
        return set == null ? 0 : set.size();
    }

    /**
     * Snapshot of currently-loaded chunks for {@code dimension}, packed as
     * {@link ChunkPos} longs. Stable against concurrent mutation.
     */
    public List<Long> loadedSnapshot(ResourceKey<Level> dimension) {
        Set<Long> set = loaded.get(dimension);
        // Copies into a new list so callers can iterate while other threads load or unload chunks.
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /**
     * Clears all three maps, dropping dimension entries too; counts read zero afterwards.
     */
    public void reset() {
        seen.clear();
        loaded.clear();
        saved.clear();
    }
}
