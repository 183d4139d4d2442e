// Stand-in for Minecraft's Blocks (the game is not available here): the blocks the mod names and the example world uses.
// OAK_LOG has the axis property (x/y/z, default y); CHEST has facing (north/south/west/east, default north).
// WATER and LAVA are source blocks only.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", MapColor.NONE, false, FluidState.EMPTY);
    public static final Block STONE = register("stone", MapColor.STONE, true, FluidState.EMPTY);
    public static final Block GRASS_BLOCK = register("grass_block", MapColor.GRASS, true, FluidState.EMPTY);
    public static final Block DIRT = register("dirt", MapColor.DIRT, true, FluidState.EMPTY);
    public static final Block OAK_LOG = register("oak_log", MapColor.WOOD, true, FluidState.EMPTY,
            BlockStateProperties.AXIS);
    public static final Block GLASS = register("glass", MapColor.ICE, false, FluidState.EMPTY);
    public static final Block CHEST = register("chest", MapColor.WOOD, false, FluidState.EMPTY,
            BlockStateProperties.HORIZONTAL_FACING);
    public static final Block WATER = register("water", MapColor.WATER, false, new FluidState(Fluids.WATER, 8));
    public static final Block LAVA = register("lava", MapColor.FIRE, false, new FluidState(Fluids.LAVA, 8));

    private Blocks() {
    }

    /** Stand-in only: loads this class, so every block and state exists. */
    public static void bootstrap() {
    }

    private static Block register(String name, MapColor color, boolean solidRender, FluidState fluid,
                                  EnumProperty<?>... properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name),
                new Block(color, solidRender, fluid, properties));
    }
}
