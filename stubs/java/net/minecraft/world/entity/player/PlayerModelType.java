// Stand-in for Minecraft's PlayerModelType (the game is not available here).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE,
    SLIM
}
