// Stand-in for Minecraft's Registry (the game is not available here): values and their ids.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.keys.put(value, id);
        return value;
    }

    /** The id of {@code value}, or null when it is not registered. */
    public Identifier getKey(T value) {
        // Null for any unregistered value; the game's block registry has a default and gives air's
        // id instead.
        return keys.get(value);
    }
}
