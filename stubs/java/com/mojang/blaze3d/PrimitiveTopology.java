// Stand-in for Minecraft's PrimitiveTopology (the game is not available here): only what the mod calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    /** Four vertices per quad, drawn as two triangles: 6 indices. */
    QUADS;

    public int indexCount(int vertices) {
        return vertices / 4 * 6;
    }
}
