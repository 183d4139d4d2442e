// Stand-in for Minecraft's GpuFormat (the game is not available here): only what the mod calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32_FLOAT
}
