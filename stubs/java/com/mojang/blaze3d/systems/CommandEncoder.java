// Stand-in for Minecraft's CommandEncoder (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /** Clearing the colour target records the clear colour (as ARGB) on its texture. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4f> clearColor,
                                       GpuTextureView depthTexture, OptionalDouble clearDepth) {
        // Only the colour clear is recorded; the depth texture and clearDepth are ignored here,
        // whereas the game's encoder clears depth too.
        clearColor.ifPresent(c -> colorTexture.texture().setClearColor(argb(c)));
        return new RenderPass(device, label.get());
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) {
            throw new IllegalStateException("Buffer '" + slice.buffer().label() + "' is closed");
        }
        // Only closed state and size are checked; no bytes are copied, unlike the game, which
        // uploads the data into the slice.
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit a slice of " + slice.length());
        }
    }

    private static int argb(Vector4f c) {
        return channel(c.w) << 24 | channel(c.x) << 16 | channel(c.y) << 8 | channel(c.z);
    }

    private static int channel(float f) {
        return Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
    }
}
