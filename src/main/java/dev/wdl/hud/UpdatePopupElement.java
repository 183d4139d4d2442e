/*
 * Shows an update notice in the bottom-right corner while the player exists and the
 * `UpdateChecker` reports an active popup. `lines()` supplies the four text lines that both
 * `width()` and `render()` use, so the card sizes to its widest line. Height is fixed for four
 * lines. `render()` draws the card, a thin accent bar on the left edge, then each line in its own
 * colour, all faded by the element opacity.
 */
package dev.wdl.hud;

import dev.kui.draw.Draw;
import dev.kui.hud.Anchor;
import dev.kui.hud.HudElement;
import dev.kui.hud.Placement;
import dev.kui.theme.Colors;
import dev.wdl.UpdateChecker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class UpdatePopupElement extends HudElement {
    private static final int PAD = 6;
    private static final int LINE_H = 10;
    private static final int BAR_W = 2;
    private static final int LINES = 4;

    private final UpdateChecker checker;

    public UpdatePopupElement(UpdateChecker checker) {
        super(Identifier.fromNamespaceAndPath("wdl", "update_popup"), "Update notice");
        this.checker = checker;
    }

    @Override
    protected Placement defaults() {
        return new Placement(Anchor.BOTTOM_RIGHT, 100);
    }

    @Override
    public boolean hasContent() {
        return Minecraft.getInstance().player != null && checker.popupActive();
    }

    @Override
    public int width() {
        int textW = 0;
        for (String line : lines()) textW = Math.max(textW, Draw.textWidth(line));
        // Bar, left padding, widest line and right padding; e.g. a 150 px widest line gives
        // 2+6+150+6 = 164.
        return BAR_W + PAD + textW + PAD;
    }

    @Override
    public int height() {
        // Fixed at 6+10*4+6 = 52 px.
        return PAD + LINE_H * LINES + PAD;
    }

    @Override
    public void render(GuiGraphicsExtractor ctx, int x, int y, float scale, boolean editing) {
        Draw.pushScale(ctx, x, y, scale);

        String[] lines = lines();
        int w = width();
        int h = height();
        double alpha = opacity();
        Draw.roundedCard(ctx, 0, 0, w, h, panelBg(), cardBorder());
        // The accent bar is inset 2 px at the top and bottom of the card.
        Draw.rect(ctx, 0, 2, BAR_W, h - 4, accentEdge());

        int tx = BAR_W + PAD;
        // Indexes 0 to 3 assume `lines()` returns exactly `LINES` entries.
        Draw.text(ctx, lines[0], tx, PAD, Colors.scaleAlpha(accent(), alpha));
        Draw.text(ctx, lines[1], tx, PAD + LINE_H, Colors.scaleAlpha(0xFFFFFFFF, alpha));
        Draw.text(ctx, lines[2], tx, PAD + LINE_H * 2, Colors.scaleAlpha(0xFFB5C0CE, alpha));
        Draw.text(ctx, lines[3], tx, PAD + LINE_H * 3, Colors.scaleAlpha(0xFF8CC8FF, alpha));

        Draw.pop(ctx);
    }

    private String[] lines() {
        // A null latest version is shown as "?".
        String latest = checker.latestVersion();
        return new String[] {
                "World Viewer",
                "Update " + (latest != null ? latest : "?") + " available",
                "You have " + checker.currentVersion(),
                "Click the link in chat to update"
        };
    }
}
