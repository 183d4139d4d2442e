// Stand-in for Minecraft's BlockState (the game is not available here): only what the mod calls.
// States are made by their Block (one per combination of property values) and compared by identity.
// setValue works with the properties in BlockStateProperties (oak log axis, chest facing).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block owner;
    private final Map<EnumProperty<?>, Enum<?>> values;
    private final List<BlockState> siblings;
    private final MapColor mapColor;
    private final boolean solidRender;
    private final FluidState fluidState;

    /** Made by {@link Block} only; {@code siblings} are all states of the block. */
    public BlockState(Block owner, Map<EnumProperty<?>, Enum<?>> values, List<BlockState> siblings,
                      MapColor mapColor, boolean solidRender, FluidState fluidState) {
        this.owner = owner;
        this.values = values;
        this.siblings = siblings;
        this.mapColor = mapColor;
        this.solidRender = solidRender;
        this.fluidState = fluidState;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /**
     * Only plain air counts as air in this stub, unlike Minecraft, where cave air and void air are
     * air too.
     */
    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return mapColor;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    /** Whether this is an opaque full cube. */
    public boolean isSolidRender() {
        return solidRender;
    }

    /** The property values, in the block's property order. */
    public Map<EnumProperty<?>, Enum<?>> getValues() {
        return values;
    }

    public <T extends Enum<T>> BlockState setValue(EnumProperty<T> property, T value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this);
        }
        for (BlockState state : siblings) {
            boolean match = true;
            for (Map.Entry<EnumProperty<?>, Enum<?>> e : state.values.entrySet()) {
                Enum<?> wanted = e.getKey() == property ? value : values.get(e.getKey());
                match &= e.getValue() == wanted;
            }
            if (match) {
                return state;
            }
        }
        throw new IllegalStateException("No state " + property.getName() + "=" + value + " for " + this);
    }

    @Override
    public String toString() {
        return BlockStateParser.serialize(this);
    }
}
