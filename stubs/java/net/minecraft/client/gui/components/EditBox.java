// Stand-in for Minecraft's EditBox (the game is not available here): only what the mod calls.
// A one-line text field: typed characters go to the end, Backspace deletes the last one, and the
// responder hears every change. Drawn as a dark box showing the end of the text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    /** Replaces the text (cut to the maximum length); null is ignored. */
    public void setValue(String text) {
        if (text == null) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        // Control characters, DEL and the section sign (a formatting code) cannot be typed.
        if (cp < 32 || cp == 127 || cp == 167) return false;
        String typed = Character.toString(cp);
        if (value.length() + typed.length() <= maxLength) {
            // Typed text always goes to the end here; Minecraft's EditBox inserts it at the
            // cursor.
            value += typed;
            changed();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != InputConstants.KEY_BACKSPACE) return false;
        if (!value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            changed();
        }
        return true;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        // Only the end of a long value fits; that is the part shown.
        String shown = value;
        while (!shown.isEmpty() && font.width(shown) > width - 8) {
            shown = shown.substring(shown.offsetByCodePoints(0, 1));
        }
        graphics.text(font, Component.literal(shown), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
    }
}
