// Stand-in for Minecraft's BakedQuad (the game is not available here): only what the mod calls.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** Four vertices in block space (0..1) with packed UVs (see UVPair), a facing and how to draw it. */
public final class BakedQuad {
    private final List<Vector3fc> positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(List<Vector3fc> positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        if (positions.size() != 4 || packedUVs.length != 4) {
            throw new IllegalArgumentException("A quad has 4 vertices");
        }
        this.positions = List.copyOf(positions);
        this.packedUVs = packedUVs.clone();
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int vertex) {
        return positions.get(vertex);
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** tintIndex is -1 for an untinted quad. */
    public record MaterialInfo(ChunkSectionLayer layer, boolean shade, int tintIndex) {
    }
}
