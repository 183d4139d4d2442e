// Stand-in for Minecraft's BlockStateParser (the game is not available here): only serialize.
package net.minecraft.commands.arguments.blocks;

import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** E.g. "minecraft:oak_log[axis=y]"; no brackets for a block without properties. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String serialize(BlockState state) {
        String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (state.getValues().isEmpty()) {
            return name;
        }
        StringJoiner props = new StringJoiner(",", "[", "]");
        for (Map.Entry<EnumProperty<?>, Enum<?>> e : state.getValues().entrySet()) {
            EnumProperty property = e.getKey();
            props.add(property.getName() + "=" + property.getName(e.getValue()));
        }
        return name + props;
    }
}
