// Stand-in for Minecraft's UniformType (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
