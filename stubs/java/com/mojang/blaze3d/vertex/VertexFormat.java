// Stand-in for Minecraft's VertexFormat (the game is not available here): only what the mod calls.
// Position is 3 floats at offset 0; the optional UV (2 floats) and RGBA colour (4 bytes) follow.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final int uvOffset;
    private final int colorOffset;
    private final int vertexSize;

    VertexFormat(boolean uv) {
        this.uvOffset = uv ? 12 : -1;
        this.colorOffset = uv ? 20 : 12;
        this.vertexSize = colorOffset + 4;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the UV in a vertex, or -1 when the format has none. */
    int uvOffset() {
        return uvOffset;
    }

    int colorOffset() {
        return colorOffset;
    }
}
