// Stand-in for Minecraft's GpuBuffer (the game is not available here): only what the mod calls.
// Keeps its label and size; holds no data.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1 << 3;
    public static final int USAGE_VERTEX = 1 << 5;
    public static final int USAGE_INDEX = 1 << 6;
    public static final int USAGE_UNIFORM = 1 << 7;

    private final String label;
    private final int size;
    private boolean closed;

    /**
     * The usage flags are dropped in this stub, while the game's buffer keeps them.
     */
    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.size = size;
    }

    public String label() {
        return label;
    }

    public int size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return slice(0, size);
    }

    public GpuBufferSlice slice(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer '" + label + "' of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
