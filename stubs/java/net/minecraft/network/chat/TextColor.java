// Stand-in for Minecraft's TextColor (the game is not available here): an RGB value.
package net.minecraft.network.chat;

public final class TextColor {
    /**
     * Discards the value, which the game keeps.
     */
    public TextColor(int value) {
    }
}
