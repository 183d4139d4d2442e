// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not available here): only what the mod calls.
// It paints straight into a headless ARGB BufferedImage at the GUI size (host: new GuiGraphicsExtractor(w, h),
// then image()). Colours are ARGB and blended source-over; the scissor stack clips every draw.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A monospaced AWT font small enough that each glyph fits Font's 6 px advance and ~8 px height. */
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private static final int BASELINE = 7;

    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final int[] pixels;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private Graphics2D graphics;

    /** Stand-in for the host: a transparent canvas of the GUI size (the window size divided by the GUI scale). */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
        this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /** Stand-in: the picture drawn so far. */
    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Fills the rectangle between the two corners (the far edges excluded). */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if (x0 > x1) { int t = x0; x0 = x1; x1 = t; }
        if (y0 > y1) { int t = y0; y0 = y1; y1 = t; }
        int[] clip = clip();
        x0 = Math.max(x0, clip[0]);
        y0 = Math.max(y0, clip[1]);
        x1 = Math.min(x1, clip[2]);
        y1 = Math.min(y1, clip[3]);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                blendPixel(x, y, argb);
            }
        }
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        drawString(text.getString(), x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        drawString(text.text(), x, y, argb);
    }

    /** Draws the text centred on {@code centerX}. */
    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        String s = text.getString();
        drawString(s, centerX - font.width(s) / 2, y, argb);
    }

    /** Clips later draws to the rectangle (intersected with any enclosing scissor) until disableScissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] outer = clip();
        scissors.push(new int[] {
                Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** Draws the texture region (u, v, w, h) of a texW x texH texture at (x, y), one texel per pixel. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, texWidth, texHeight);
    }

    /** Draws the texture region (u, v, regionW, regionH) of a texW x texH texture scaled into (x, y, w, h). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int texWidth, int texHeight) {
        blitUv(texture, x, y, x + width, y + height,
                u / texWidth, (u + regionWidth) / texWidth, v / texHeight, (v + regionHeight) / texHeight);
    }

    /** Draws the texture between normalised coordinates u0..u1, v0..v1 into the rectangle (x0, y0)-(x1, y1). */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        blitUv(texture, x0, y0, x1, y1, u0, u1, v0, v1);
    }

    /**
     * A DynamicTexture's pixels are sampled (nearest texel at each pixel centre); any other texture with a
     * GPU texture is drawn as that texture's clear colour; a missing texture draws nothing.
     */
    private void blitUv(Identifier id, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        if (texture == null || x1 <= x0 || y1 <= y0) return;
        if (!(texture instanceof DynamicTexture dynamic)) {
            if (texture.getTexture() != null) fill(x0, y0, x1, y1, texture.getTexture().clearColor());
            return;
        }
        NativeImage source = dynamic.getPixels();
        if (source == null) return;
        int tw = source.getWidth();
        int th = source.getHeight();
        int[] clip = clip();
        for (int y = Math.max(y0, clip[1]); y < Math.min(y1, clip[3]); y++) {
            float v = v0 + (y + 0.5f - y0) / (y1 - y0) * (v1 - v0);
            int ty = Math.max(0, Math.min(th - 1, (int) Math.floor(v * th)));
            for (int x = Math.max(x0, clip[0]); x < Math.min(x1, clip[2]); x++) {
                float u = u0 + (x + 0.5f - x0) / (x1 - x0) * (u1 - u0);
                int tx = Math.max(0, Math.min(tw - 1, (int) Math.floor(u * tw)));
                blendPixel(x, y, source.getPixel(tx, ty));
            }
        }
    }

    private void drawString(String text, int x, int y, int argb) {
        if ((argb >>> 24) == 0 || text.isEmpty()) return;
        int[] clip = clip();
        if (clip[2] <= clip[0] || clip[3] <= clip[1]) return;
        Graphics2D g = graphics();
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        g.setColor(new Color(argb, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) g.drawString(new String(Character.toChars(cp)), cx, y + BASELINE);
            cx += Font.ADVANCE;
        }
    }

    private Graphics2D graphics() {
        if (graphics == null) {
            graphics = image.createGraphics();
            graphics.setFont(GLYPHS);
            graphics.setComposite(AlphaComposite.SrcOver);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
        return graphics;
    }

    /** The current clip rectangle {x0, y0, x1, y1}: the top scissor, or the whole canvas. */
    private int[] clip() {
        int[] top = scissors.peek();
        if (top == null) return new int[] {0, 0, guiWidth, guiHeight};
        return new int[] {Math.max(0, top[0]), Math.max(0, top[1]), Math.min(guiWidth, top[2]), Math.min(guiHeight, top[3])};
    }

    private void blendPixel(int x, int y, int src) {
        int sa = src >>> 24;
        if (sa == 0) return;
        int i = y * guiWidth + x;
        if (sa == 255) {
            pixels[i] = src;
            return;
        }
        int dst = pixels[i];
        int da = dst >>> 24;
        int keep = da * (255 - sa) / 255;
        int outA = sa + keep;
        int r = (((src >> 16) & 0xFF) * sa + ((dst >> 16) & 0xFF) * keep) / outA;
        int g = (((src >> 8) & 0xFF) * sa + ((dst >> 8) & 0xFF) * keep) / outA;
        int b = ((src & 0xFF) * sa + (dst & 0xFF) * keep) / outA;
        pixels[i] = (outA << 24) | (r << 16) | (g << 8) | b;
    }
}
