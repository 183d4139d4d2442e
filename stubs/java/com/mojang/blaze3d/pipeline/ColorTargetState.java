// Stand-in for Minecraft's ColorTargetState (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
}
