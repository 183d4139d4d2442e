// Stand-in for Minecraft's CommandBuildContext (the game is not available here): empty, the mod only passes it along.
package net.minecraft.commands;

public interface CommandBuildContext {
}
