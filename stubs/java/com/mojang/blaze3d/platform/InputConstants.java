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
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_KP_ENTER = 335;

    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key or mouse button; two keys are equal when type and value are. */
    public record Key(Type type, int value) {
        /** The options-file name, e.g. {@code key.keyboard.m} or {@code key.mouse.left}. */
        public String getName() {
            if (type == Type.MOUSE) {
                return "key.mouse." + switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            }
            return "key.keyboard." + keyboardName(value);
        }

        /** The name shown to the player, e.g. {@code M}, {@code F5}, {@code Left Shift}. */
        public Component getDisplayName() {
            return Component.literal(displayText());
        }

        private String displayText() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                };
            }
            String name = keyboardName(value);
            if (name.length() == 1) return name.toUpperCase();
            if (name.matches("f\\d+")) return name.toUpperCase();
            StringBuilder out = new StringBuilder();
            for (String part : name.split("\\.")) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return out.toString();
        }
    }

    private static String keyboardName(int code) {
        if (code >= 'A' && code <= 'Z') return String.valueOf((char) (code + 32));
        if (code >= '0' && code <= '9') return String.valueOf((char) code);
        if (code >= 290 && code <= 314) return "f" + (code - 289);
        if (code >= 320 && code <= 329) return "keypad." + (code - 320);
        return switch (code) {
            case 32 -> "space";
            case 39 -> "apostrophe";
            case 44 -> "comma";
            case 45 -> "minus";
            case 46 -> "period";
            case 47 -> "slash";
            case 59 -> "semicolon";
            case 61 -> "equal";
            case 91 -> "left.bracket";
            case 92 -> "backslash";
            case 93 -> "right.bracket";
            case 96 -> "grave.accent";
            case 256 -> "escape";
            case 257 -> "enter";
            case 258 -> "tab";
            case 259 -> "backspace";
            case 260 -> "insert";
            case 261 -> "delete";
            case 262 -> "right";
            case 263 -> "left";
            case 264 -> "down";
            case 265 -> "up";
            case 266 -> "page.up";
            case 267 -> "page.down";
            case 268 -> "home";
            case 269 -> "end";
            case 280 -> "caps.lock";
            case 335 -> "keypad.enter";
            case 340 -> "left.shift";
            case 341 -> "left.control";
            case 342 -> "left.alt";
            case 344 -> "right.shift";
            case 345 -> "right.control";
            case 346 -> "right.alt";
            default -> "unknown";
        };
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
