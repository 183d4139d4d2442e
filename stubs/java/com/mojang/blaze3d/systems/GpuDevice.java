// Stand-in for Minecraft's GpuDevice (the game is not available here): only what the mod calls.
// No GPU: buffers keep their sizes, and every indexed draw is recorded in draws().
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo deviceInfo = new DeviceInfo(false);
    private final List<Draw> draws = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    /**
     * Only the size of data is kept; the game uploads the bytes.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), usage, data.remaining());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** Stand-in: every drawIndexed since the last clearDraws(), in order. */
    public List<Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    /** Stand-in. */
    public void clearDraws() {
        draws.clear();
    }

    void record(Draw draw) {
        draws.add(draw);
    }

    /** Stand-in: one indexed draw (pass label, pipeline location, index count). */
    public record Draw(String pass, String pipeline, int indexCount) {
    }

    /** zZeroToOne: clip-space depth runs 0..1; false here, as in OpenGL (-1..1). */
    public record DeviceInfo(boolean zZeroToOne) {
        public boolean isZZeroToOne() {
            return zZeroToOne;
        }
    }
}
