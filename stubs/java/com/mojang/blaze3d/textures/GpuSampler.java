// Stand-in for Minecraft's GpuSampler (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.textures;

/** Filtering of a texture sampler; every stand-in sampler clamps to the edge. */
public record GpuSampler(FilterMode filter) {
}
