// Stand-in for Minecraft's BlockStateModelPart (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Quads by cull face; the quads under null are never culled. */
public final class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled = Map.copyOf(culled);
        this.unculled = List.copyOf(unculled);
    }

    public List<BakedQuad> getQuads(Direction cullFace) {
        return cullFace == null ? unculled : culled.getOrDefault(cullFace, List.of());
    }
}
