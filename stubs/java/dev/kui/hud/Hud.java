// Stand-in only (not part of KUI's API as the mod uses it): draws the registered HUD elements, which the
// real library does on its own each frame.
package dev.kui.hud;

import dev.kui.api.KuiMod;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import java.util.EnumMap;
import java.util.Map;

public final class Hud {
    private static final int MARGIN = 4;

    private Hud() {
    }

    /**
     * Draws every element of every registered mod whose hasContent() is true, at its default placement,
     * {@code MARGIN} px from the GUI edges. Elements sharing a corner are stacked away from it.
     */
    public static void renderAll(GuiGraphicsExtractor g) {
        Map<Anchor, Integer> used = new EnumMap<>(Anchor.class);
        for (KuiMod mod : KuiMod.registered()) {
            for (HudElement element : mod.elements()) {
                if (!element.hasContent()) continue;
                Placement placement = element.defaults();
                float scale = placement.scalePercent() / 100f;
                int w = Math.round(element.width() * scale);
                int h = Math.round(element.height() * scale);
                Anchor anchor = placement.anchor();
                int offset = used.getOrDefault(anchor, MARGIN);
                boolean left = anchor == Anchor.TOP_LEFT || anchor == Anchor.BOTTOM_LEFT;
                boolean top = anchor == Anchor.TOP_LEFT || anchor == Anchor.TOP_RIGHT;
                int x = left ? MARGIN : g.guiWidth() - MARGIN - w;
                int y = top ? offset : g.guiHeight() - offset - h;
                used.put(anchor, offset + h + MARGIN);
                element.render(g, x, y, scale, false);
            }
        }
    }
}
