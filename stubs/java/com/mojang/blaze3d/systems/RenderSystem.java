// Stand-in for Minecraft's RenderSystem (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType;
    private static GpuBufferSlice savedProjection;
    private static ProjectionType savedProjectionType;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static void setProjectionMatrix(GpuBufferSlice slice, ProjectionType type) {
        projection = slice;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        projectionType = savedProjectionType;
    }

    /** Binds the current projection as the "Projection" uniform. */
    public static void bindDefaultUniforms(RenderPass pass) {
        // Binds only Projection, and nothing before a projection is set; the game's version also
        // binds fog, globals and lighting uniforms.
        if (projection != null) {
            pass.setUniform("Projection", projection);
        }
    }

    /** A shared index buffer 0,1,2,... per topology, grown to the largest index count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private int indexCount;

        private AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int count) {
            if (buffer == null || count > indexCount) {
                if (buffer != null) {
                    buffer.close();
                }
                indexCount = Math.max(count, 1);
                // The buffer is created empty: no index data is written here, whereas the game's
                // buffer is filled with indices for the topology.
                buffer = DEVICE.createBuffer(() -> "auto storage index buffer " + topology, GpuBuffer.USAGE_INDEX,
                        indexCount * bytesPerIndex());
            }
            return buffer;
        }

        /** Short indices while every vertex index fits 16 bits. */
        public IndexType type() {
            return indexCount / 6 * 4 > 0xFFFF ? IndexType.INT : IndexType.SHORT;
        }

        private int bytesPerIndex() {
            return type() == IndexType.INT ? 4 : 2;
        }
    }
}
