// Stand-in for Minecraft's MeshData (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public final class MeshData implements AutoCloseable {
    private ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    /** The vertex bytes, exactly vertexCount * vertex size long. */
    public ByteBuffer vertexBuffer() {
        if (vertexBuffer == null) {
            throw new IllegalStateException("MeshData is closed");
        }
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertexBuffer = null;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }
}
