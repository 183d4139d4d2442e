// Stand-in for Minecraft's TextColor (the game is not available here): an RGB value.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    public TextColor(int value) {
        this.value = value;
    }

    /** RGB, no alpha. */
    public int getValue() {
        return value;
    }
}
