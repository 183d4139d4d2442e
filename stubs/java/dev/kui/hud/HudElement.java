// Stand-in for KUI's HudElement (the library is not available here): only what the mod calls.
package dev.kui.hud;

import dev.kui.api.KuiMod;
import dev.kui.theme.Colors;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** A box drawn on the HUD by {@link Hud#renderAll}; sizes are in unscaled GUI pixels. */
public abstract class HudElement {
    private static final int DEFAULT_ACCENT = 0xFF5B9BFF;

    /** @param name the display name (not shown by the stand-in) */
    public HudElement(Identifier id, String name) {
    }

    protected abstract Placement defaults();

    public abstract boolean hasContent();

    public abstract int width();

    public abstract int height();

    /** Draws the element with its top-left corner at (x, y), scaled by {@code scale}. */
    public abstract void render(GuiGraphicsExtractor ctx, int x, int y, float scale, boolean editing);

    public float opacity() {
        return 1.0f;
    }

    public int panelBg() {
        return Colors.scaleAlpha(0xE6161B22, opacity());
    }

    public int cardBorder() {
        return Colors.scaleAlpha(0xFF30363D, opacity());
    }

    /** The accent of the mod that registered this element, opaque. */
    public int accent() {
        for (KuiMod mod : KuiMod.registered()) {
            if (mod.elements().contains(this)) return 0xFF000000 | mod.accent();
        }
        return DEFAULT_ACCENT;
    }

    public int accentEdge() {
        return Colors.scaleAlpha(Colors.lighten(accent(), 0.2f), opacity());
    }
}
