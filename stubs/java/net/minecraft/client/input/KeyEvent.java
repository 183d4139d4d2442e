// Stand-in for Minecraft's KeyEvent (the game is not available here): only what the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) { }
