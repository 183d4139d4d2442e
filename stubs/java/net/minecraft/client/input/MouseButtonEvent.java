// Stand-in for Minecraft's MouseButtonEvent (the game is not available here): only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) { }
