// Stand-in for Minecraft's Style (the game is not available here): colour, underline and click event only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour, underline and click event; the game's style also has bold, italic and more.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final TextColor color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(TextColor color, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting format) {
        return new Style(format == null ? null : new TextColor(format.getColor()), underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, clickEvent);
    }
}
