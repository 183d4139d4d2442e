// Stand-in for Minecraft's EnumProperty (the game is not available here): a named block state property over enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> {
    private final String name;
    private final List<T> values;
    private final T defaultValue;

    /** Stand-in only: the value a block's default state takes is given here. */
    public EnumProperty(String name, List<T> values, T defaultValue) {
        this.name = name;
        this.values = List.copyOf(values);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** Stand-in only. */
    public T defaultValue() {
        return defaultValue;
    }

    /** The value as written in block state strings, e.g. "y". */
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
