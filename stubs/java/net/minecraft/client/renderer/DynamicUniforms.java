// Stand-in for Minecraft's DynamicUniforms (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Per-draw transforms, each written to its own slice of a growing uniform buffer. */
public final class DynamicUniforms {
    /** std140: mat4 ModelViewMat, vec4 ColorModulator, vec3 ModelOffset (padded), mat4 TextureMat. */
    private static final int TRANSFORM_SIZE = 64 + 16 + 16 + 64;
    private static final int SLOTS = 64;

    private GpuBuffer buffer;
    private int used;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        if (buffer == null || used == SLOTS) {
            if (buffer != null) {
                buffer.close();
            }
            buffer = RenderSystem.getDevice().createBuffer(() -> "dynamic transforms", GpuBuffer.USAGE_UNIFORM, SLOTS * TRANSFORM_SIZE);
            used = 0;
        }
        // The arguments are never written; the game stores them in the slice.
        return buffer.slice(used++ * TRANSFORM_SIZE, TRANSFORM_SIZE);
    }
}
