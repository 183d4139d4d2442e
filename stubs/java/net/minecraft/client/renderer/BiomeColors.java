// Stand-in for Minecraft's BiomeColors (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

/** There are no biomes here: every position has the plains water colour. */
public final class BiomeColors {
    private static final int WATER = 0x3F76E4;

    private BiomeColors() {
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        // The game blends the water colours of the nearby biomes.
        return WATER;
    }
}
