// Stand-in for Minecraft's LevelLightEngine (the game is not available here): it computes no light, it only holds the
// layers the host gives it (none by default).
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final int minLightSection;
    private final int maxLightSection;
    private final Map<LightLayer, Map<SectionPos, DataLayer>> layers = new EnumMap<>(LightLayer.class);

    /** Stand-in only: light sections run from {@code minLightSection} to {@code maxLightSection} (exclusive). */
    public LevelLightEngine(int minLightSection, int maxLightSection) {
        this.minLightSection = minLightSection;
        this.maxLightSection = maxLightSection;
        for (LightLayer layer : LightLayer.values()) {
            layers.put(layer, new ConcurrentHashMap<>());
        }
    }

    public int getMinLightSection() {
        return minLightSection;
    }

    /** Exclusive. */
    public int getMaxLightSection() {
        return maxLightSection;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<SectionPos, DataLayer> map = layers.get(layer);
        return map::get;
    }

    /** HOST: gives the light of one section. */
    public void setLayer(LightLayer layer, SectionPos pos, DataLayer data) {
        layers.get(layer).put(pos, data);
    }
}
