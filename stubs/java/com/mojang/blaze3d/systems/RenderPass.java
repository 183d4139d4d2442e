// Stand-in for Minecraft's RenderPass (the game is not available here): only what the mod calls.
// Keeps its bindings and records each indexed draw on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private boolean closed;

    RenderPass(GpuDevice device, String label) {
        this.device = device;
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    /**
     * Empty in this stub: textures are neither bound nor checked, while the game's pass binds them
     * for the shader.
     */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
    }

    /**
     * The slot is ignored here; one vertex buffer is kept.
     */
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        this.vertexBuffer = slice;
    }

    /**
     * The index type is ignored in this stub.
     */
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
    }

    /**
     * Instance count, first index, base vertex and first instance are ignored; only the index
     * count is recorded.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (closed || pipeline == null || vertexBuffer == null || indexBuffer == null) {
            throw new IllegalStateException("Render pass '" + label + "' has no pipeline, vertex or index buffer, or is closed");
        }
        for (var layout : pipeline.bindGroupLayouts()) {
            for (String name : layout.uniforms().keySet()) {
                if (!uniforms.containsKey(name)) {
                    throw new IllegalStateException("Uniform " + name + " not set in render pass '" + label + "'");
                }
            }
        }
        device.record(new GpuDevice.Draw(label, pipeline.getLocation().toString(), indexCount));
    }

    @Override
    public void close() {
        closed = true;
    }
}
