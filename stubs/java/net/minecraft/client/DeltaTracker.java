// Stand-in for Minecraft's DeltaTracker (the game is not available here): only what the mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    /** No ticks run between frames here, so the stand-in's value is always 0. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
