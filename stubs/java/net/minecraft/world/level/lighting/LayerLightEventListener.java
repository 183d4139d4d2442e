// Stand-in for Minecraft's LayerLightEventListener (the game is not available here): reads one light layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The section's light data, or null when there is none. */
    DataLayer getDataLayerData(SectionPos pos);
}
