// Stand-in for Minecraft's DepthStencilState (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
