// Stand-in for Minecraft's FormattedCharSequence (the game is not available here).
// The game's version feeds characters to a sink; this one only carries a line of text and its style.
// Stand-in only: text() returns the characters (Font uses it to measure and draw a line).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        // Ignores style, unlike the game.
        return () -> text;
    }

    /** Stand-in only: the characters of this sequence. */
    String text();
}
