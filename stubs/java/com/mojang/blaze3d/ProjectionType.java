// Stand-in for Minecraft's ProjectionType (the game is not available here): only what the mod calls.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE
}
