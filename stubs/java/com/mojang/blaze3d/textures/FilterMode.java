// Stand-in for Minecraft's FilterMode (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
