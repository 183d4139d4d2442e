// Stand-in for Minecraft's ChunkStatus (the game is not available here): only FULL.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("minecraft:full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    /** The heightmaps a chunk of this status keeps (and saves). */
    public Set<Heightmap.Types> heightmapsAfter() {
        return EnumSet.allOf(Heightmap.Types.class);
    }

    /** The registry name, e.g. "minecraft:full". */
    @Override
    public String toString() {
        return name;
    }
}
