// Stand-in for Minecraft's GpuBufferSlice (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
