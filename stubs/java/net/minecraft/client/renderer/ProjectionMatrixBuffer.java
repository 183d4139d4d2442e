// Stand-in for Minecraft's ProjectionMatrixBuffer (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

/** The "Projection" uniform block: one std140 mat4. */
public final class ProjectionMatrixBuffer implements AutoCloseable {
    private static final int SIZE = 64;
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> name + " projection", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, SIZE);
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        // The matrix is ignored; the game writes it into the buffer.
        return buffer.slice(0, SIZE);
    }

    @Override
    public void close() {
        buffer.close();
    }
}
