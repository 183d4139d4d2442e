// Stand-in for Minecraft's InputConstants (the game is not available here): only what the mod calls.
// Key codes are GLFW's. The keys "held down" are the ones the host sets with setKeyDown (stand-in).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;

    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key; two keys are equal when type and value are. */
    public record Key(Type type, int value) {
        /** The options-file name, e.g. {@code key.keyboard.m}. */
        public String getName() {
            return "key.keyboard." + name();
        }

        /** The name shown to the player, e.g. {@code M} or {@code F5}. */
        public Component getDisplayName() {
            return Component.literal(name().toUpperCase());
        }

        // Letters, digits and F1..F25 by name; any other key by its GLFW code.
        private String name() {
            if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') return String.valueOf((char) value).toLowerCase();
            if (value >= 290 && value <= 314) return "f" + (value - 289);
            // Other keys are named by their code here, unlike the game, which names them, as in
            // key.keyboard.space.
            return String.valueOf(value);
        }
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    public static boolean isKeyDown(Window window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Stand-in for the host: holds or releases a key, as read by {@link #isKeyDown}. */
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }
}
