// Stand-in for Minecraft's ByteBufferBuilder (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable little-endian byte buffer that BufferBuilder writes vertices into. */
public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        // Heap memory here, where Minecraft's allocates native memory that close() frees.
        this.buffer = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Makes room for size more bytes at the write position and returns that offset. */
    int reserve(int size) {
        ensureOpen();
        int offset = buffer.position();
        if (buffer.remaining() < size) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, offset + size)).order(ByteOrder.LITTLE_ENDIAN);
            grown.put(buffer.flip());
            buffer = grown;
        }
        buffer.position(offset + size);
        return offset;
    }

    ByteBuffer buffer() {
        ensureOpen();
        return buffer;
    }

    /** A copy of bytes [from, to) with the buffer's byte order, then forgets them. */
    ByteBuffer take(int from, int to) {
        ensureOpen();
        ByteBuffer out = ByteBuffer.allocate(to - from).order(ByteOrder.LITTLE_ENDIAN);
        out.put(buffer.duplicate().position(from).limit(to)).flip();
        buffer.clear();
        return out;
    }

    private void ensureOpen() {
        if (buffer == null) {
            throw new IllegalStateException("ByteBufferBuilder is closed");
        }
    }

    @Override
    public void close() {
        buffer = null;
    }
}
