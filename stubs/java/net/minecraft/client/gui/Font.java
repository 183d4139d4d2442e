// Stand-in for Minecraft's Font (the game is not available here): only what the mod calls.
// Every character advances 6 px and a line is 9 px high; GuiGraphicsExtractor draws the glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    static final int ADVANCE = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /**
     * Word-wraps the text into lines at most {@code maxWidth} wide. Lines break at spaces (and at
     * '\n'); a word longer than a line is cut.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int lineLen = line.codePointCount(0, line.length());
                int wordLen = word.codePointCount(0, word.length());
                if (lineLen > 0 && lineLen + 1 + wordLen > maxChars) {
                    lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
                    line.setLength(0);
                    lineLen = 0;
                } else if (lineLen > 0) {
                    line.append(' ');
                }
                while (wordLen > maxChars) {
                    int cut = word.offsetByCodePoints(0, maxChars);
                    lines.add(FormattedCharSequence.forward(word.substring(0, cut), text.getStyle()));
                    word = word.substring(cut);
                    wordLen -= maxChars;
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
        }
        return lines;
    }
}
