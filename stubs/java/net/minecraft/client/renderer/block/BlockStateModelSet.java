// Stand-in for Minecraft's BlockStateModelSet (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Every block is a plain unit cube: one quad per face, culled by that face, textured with the block's own
 * atlas cell (block/<name>). Glass is CUTOUT, everything else SOLID; grass_block's top and sides are
 * tinted (index 0). Water and lava have no quads, only their particle sprite.
 */
public final class BlockStateModelSet {
    private final TextureAtlas atlas;
    private final Map<Block, BlockStateModel> models = new HashMap<>();

    public BlockStateModelSet(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public synchronized BlockStateModel get(BlockState state) {
        // Keyed by block, so every state of a block shares one model (oak_log's axis changes
        // nothing); the game keeps a model per state.
        return models.computeIfAbsent(state.getBlock(), block -> bake(state));
    }

    private BlockStateModel bake(BlockState state) {
        Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = atlas.getSprite(Identifier.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath()));
        Material particle = new Material(sprite);
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
            return new BlockStateModel(List.of(), particle);
        }
        ChunkSectionLayer layer = state.is(Blocks.GLASS) ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
        boolean grass = state.is(Blocks.GRASS_BLOCK);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            int tint = grass && d != Direction.DOWN ? 0 : -1;
            faces.put(d, List.of(face(d, sprite, new BakedQuad.MaterialInfo(layer, true, tint))));
        }
        return new BlockStateModel(List.of(new BlockStateModelPart(faces, List.of())), particle);
    }

    /**
     * The face's corners counter-clockwise seen from outside, starting top-left (for the top and bottom:
     * as seen with north up), so the UVs run top-left, bottom-left, bottom-right, top-right.
     */
    private static BakedQuad face(Direction d, TextureAtlasSprite s, BakedQuad.MaterialInfo info) {
        float[] c = switch (d) {
            case DOWN -> new float[]{0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
            case UP -> new float[]{0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            case NORTH -> new float[]{1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
            case SOUTH -> new float[]{0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
            case WEST -> new float[]{0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
            case EAST -> new float[]{1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
        };
        List<Vector3fc> positions = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            positions.add(new Vector3f(c[i * 3], c[i * 3 + 1], c[i * 3 + 2]));
        }
        long[] uvs = {
                UVPair.pack(s.getU0(), s.getV0()), UVPair.pack(s.getU0(), s.getV1()),
                UVPair.pack(s.getU1(), s.getV1()), UVPair.pack(s.getU1(), s.getV0())
        };
        return new BakedQuad(positions, uvs, d, info);
    }
}
