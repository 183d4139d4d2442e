// Stand-in for Minecraft's BlockGetter (the game is not available here): something blocks can be read from.
package net.minecraft.world.level;

public interface BlockGetter {
}
