// Stand-in for Minecraft's BufferBuilder (the game is not available here): only what the mod calls.
// Writes real vertex bytes (little-endian floats, colour as R,G,B,A bytes) in the given format.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

public final class BufferBuilder {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int start;
    private int vertexOffset = -1;
    private int vertices;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
        this.start = bytes.buffer().position();
    }

    public BufferBuilder addVertex(float x, float y, float z) {
        if (built) {
            throw new IllegalStateException("BufferBuilder already built");
        }
        // No check that the previous vertex set every element of the format; Minecraft throws
        // then.
        vertexOffset = bytes.reserve(format.getVertexSize());
        vertices++;
        bytes.buffer().putFloat(vertexOffset, x).putFloat(vertexOffset + 4, y).putFloat(vertexOffset + 8, z);
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        // Minecraft skips a UV the format lacks; this stub throws.
        if (format.uvOffset() < 0) {
            throw new IllegalStateException("Vertex format has no UV");
        }
        int at = current() + format.uvOffset();
        bytes.buffer().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    /** ARGB in, stored as R, G, B, A bytes. */
    public BufferBuilder setColor(int argb) {
        int at = current() + format.colorOffset();
        ByteBuffer buf = bytes.buffer();
        buf.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
        return this;
    }

    /** The finished mesh, or null when no vertex was added. */
    public MeshData build() {
        built = true;
        if (vertices == 0) {
            return null;
        }
        int end = start + vertices * format.getVertexSize();
        return new MeshData(bytes.take(start, end), new MeshData.DrawState(format, vertices, topology.indexCount(vertices)));
    }

    private int current() {
        if (vertexOffset < 0) {
            throw new IllegalStateException("No vertex started");
        }
        return vertexOffset;
    }
}
