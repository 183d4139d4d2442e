// Stand-in for Minecraft's CompareOp (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
