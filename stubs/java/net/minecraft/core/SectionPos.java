// Stand-in for Minecraft's SectionPos (the game is not available here): a 16x16x16 section's coordinates.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x(), sectionY, chunk.z());
    }

    /** Section coordinate of a block coordinate (floor division by 16). */
    public static int posToSectionCoord(double coord) {
        return (int) Math.floor(coord) >> 4;
    }
}
