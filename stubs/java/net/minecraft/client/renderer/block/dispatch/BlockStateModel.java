// Stand-in for Minecraft's BlockStateModel (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;

/** One fixed variant: its parts and the particle texture. */
public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final Material particle;

    public BlockStateModel(List<BlockStateModelPart> parts, Material particle) {
        this.parts = List.copyOf(parts);
        this.particle = particle;
    }

    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        // The random source is ignored; the game uses it to choose among weighted variants.
        out.addAll(parts);
    }

    public Material particleMaterial() {
        return particle;
    }
}
