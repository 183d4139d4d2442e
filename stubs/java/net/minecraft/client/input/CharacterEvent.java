// Stand-in for Minecraft's CharacterEvent (the game is not available here): only what the mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) { }
