// Stand-in for Minecraft's DataVersion (the game is not available here): only the number.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}
