// Stand-in for Minecraft's IndexType (the game is not available here): only what the mod calls.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT, INT
}
