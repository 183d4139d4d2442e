// Stand-in for Minecraft's RandomSource (the game is not available here): only what the mod calls.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create(long seed) {
        // Ignores the seed.
        return new RandomSource() {
        };
    }
}
