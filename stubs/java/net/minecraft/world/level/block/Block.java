// Stand-in for Minecraft's Block (the game is not available here): only what the mod calls.
// A block makes one state per combination of its property values; every state gets a global id in creation order
// (air, made first in Blocks, has id 0).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();

    private final BlockState defaultState;

    /**
     * Stand-in only: the block's behaviour in plain arguments.
     *
     * @param solidRender whether the block is an opaque full cube that hides its neighbours' faces
     */
    public Block(MapColor mapColor, boolean solidRender, FluidState fluidState, EnumProperty<?>... properties) {
        List<Map<EnumProperty<?>, Enum<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (EnumProperty<?> property : properties) {
            List<Map<EnumProperty<?>, Enum<?>>> next = new ArrayList<>();
            for (Map<EnumProperty<?>, Enum<?>> combo : combos) {
                for (Enum<?> value : property.getPossibleValues()) {
                    Map<EnumProperty<?>, Enum<?>> values = new LinkedHashMap<>(combo);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combos = next;
        }
        List<BlockState> siblings = new ArrayList<>();
        BlockState defaultState = null;
        for (Map<EnumProperty<?>, Enum<?>> values : combos) {
            BlockState state = new BlockState(this, Collections.unmodifiableMap(values), siblings,
                    mapColor, solidRender, fluidState);
            siblings.add(state);
            synchronized (STATES) {
                STATES.add(state);
            }
            boolean isDefault = values.entrySet().stream().allMatch(e -> e.getKey().defaultValue() == e.getValue());
            if (isDefault) {
                defaultState = state;
            }
        }
        this.defaultState = defaultState;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public static int getId(BlockState state) {
        synchronized (STATES) {
            return state == null ? 0 : Math.max(0, STATES.indexOf(state));
        }
    }

    /** The state with that id, or air for an unknown id. */
    public static BlockState stateById(int id) {
        Blocks.bootstrap();
        synchronized (STATES) {
            return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * Whether the face of {@code self} towards {@code neighbour} shows: not when the neighbour is an opaque full cube,
     * and not between two blocks of glass or two of the same fluid.
     */
    public static boolean shouldRenderFace(BlockState self, BlockState neighbour, Direction direction) {
        // A simplified rule; the game also compares the two faces' occlusion shapes.
        if (neighbour.isSolidRender()) {
            return false;
        }
        boolean sameSeeThrough = self.is(Blocks.GLASS) || !self.getFluidState().isEmpty();
        return !(sameSeeThrough && self.getBlock() == neighbour.getBlock());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
