/*
 * Draws a small status badge for the download session while connected to a non-local world, and
 * only while auto-save is on or a session exists. `text()` builds the label shared by `width()`
 * and `render()`, so the badge width always matches the drawn text. `render()` draws in local
 * coordinates after `pushScale`, with a coloured dot left of the label.
 */
package dev.wdl.hud;

import dev.kui.draw.Draw;
import dev.kui.hud.Anchor;
import dev.kui.hud.HudElement;
import dev.kui.hud.Placement;
import dev.kui.theme.Colors;
import dev.wdl.WorldDownloaderClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class DownloadStatusElement extends HudElement {
    private static final int DOT = 6;
    private static final int PAD = 6;
    private static final int BOX_H = 14;

    public DownloadStatusElement() {
        super(Identifier.fromNamespaceAndPath("wdl", "download_status"), "Download status");
    }

    @Override
    protected Placement defaults() {
        return new Placement(Anchor.TOP_RIGHT, 100);
    }

    @Override
    public boolean hasContent() {
        Minecraft mc = Minecraft.getInstance();
        // Hidden with no world or player loaded, and on a local server.
        if (mc.level == null || mc.player == null || mc.isLocalServer()) return false;
        return WorldDownloaderClient.SAVER.isAutoSave() || WorldDownloaderClient.SAVER.hasSession();
    }

    @Override
    public int width() {
        // Padding, dot and a 5 px gap before the text; e.g. 100 px of text gives 6+6+5+100+6 =
        // 123.
        return PAD + DOT + 5 + Draw.textWidth(text()) + PAD;
    }

    @Override
    public int height() {
        return BOX_H;
    }

    @Override
    public void render(GuiGraphicsExtractor ctx, int x, int y, float scale, boolean editing) {
        Draw.pushScale(ctx, x, y, scale);

        boolean auto = WorldDownloaderClient.SAVER.isAutoSave();
        // Counts as saving for 700 ms after the last save, which briefly brightens the dot.
        boolean saving = auto && (System.currentTimeMillis() - WorldDownloaderClient.SAVER.lastSaveMillis()) < 700L;

        int w = width();
        Draw.roundedCard(ctx, 0, 0, w, BOX_H, panelBg(), cardBorder());

        // Grey when paused, lighter green just after a save, plain green otherwise.
        int dotColor = !auto ? 0xFF74818F : saving ? Colors.lighten(0xFF3FB950, 0.25f) : 0xFF3FB950;
        Draw.rect(ctx, PAD, (BOX_H - DOT) / 2, DOT, DOT, Colors.scaleAlpha(dotColor, opacity()));
        // Centres text assumed 8 px tall in the 14 px box: (14-8)/2 = 3.
        Draw.text(ctx, text(), PAD + DOT + 5, (BOX_H - 8) / 2, Colors.scaleAlpha(0xFFFFFFFF, opacity()));

        Draw.pop(ctx);
    }

    private String text() {
        Minecraft mc = Minecraft.getInstance();
        boolean auto = WorldDownloaderClient.SAVER.isAutoSave();
        String state = auto ? "World Viewer" : "Download paused";
        // Shows 0 chunks when no level is loaded.
        int saved = mc.level != null ? WorldDownloaderClient.TRACKER.savedCount(mc.level.dimension()) : 0;
        return state + "  ·  " + saved + " chunks";
    }
}
