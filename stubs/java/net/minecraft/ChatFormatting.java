// Stand-in for Minecraft's ChatFormatting (the game is not available here): only the colours, with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** RGB colour of this formatting code. */
    public Integer getColor() {
        return color;
    }
}
