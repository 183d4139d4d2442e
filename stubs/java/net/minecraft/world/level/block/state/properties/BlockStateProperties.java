// Stand-in for Minecraft's BlockStateProperties (the game is not available here): the two properties the example blocks have.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** Log axis; default y. */
    public static final EnumProperty<Direction.Axis> AXIS =
            new EnumProperty<>("axis", List.of(Direction.Axis.values()), Direction.Axis.Y);
    /** Chest facing; default north. */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = new EnumProperty<>("facing",
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST), Direction.NORTH);

    private BlockStateProperties() {
    }
}
