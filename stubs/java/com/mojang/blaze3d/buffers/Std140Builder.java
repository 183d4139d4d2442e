// Stand-in for Minecraft's Std140Builder (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryStack;

/** Writes std140-aligned values into a buffer allocated on an LWJGL MemoryStack. */
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    /** A vec4 is 16 bytes, aligned to 16. */
    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.position((buffer.position() + 15) & ~15);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** The written bytes, from 0 to the current position. */
    public ByteBuffer get() {
        return buffer.flip();
    }
}
