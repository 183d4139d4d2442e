// Stand-in for Minecraft's ChunkSectionLayer (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
