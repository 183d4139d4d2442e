// Stand-in for Minecraft's Level (the game is not available here): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class Level {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;

    /** Stand-in only: a level spans {@code height} blocks from {@code minY} (both multiples of 16). */
    protected Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        // Always empty here, unlike the game's level, which gives its world's registries.
        return RegistryAccess.EMPTY;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    /** The chunk at chunk coordinates x, z, or null when it is not loaded (chunks are never loaded on demand here). */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);
}
