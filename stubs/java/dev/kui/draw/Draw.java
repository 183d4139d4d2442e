// Stand-in for KUI's Draw (the library is not available here): only what the mod calls.
// GuiGraphicsExtractor has no pose stack, so pushScale/pop keep a transform stack per extractor and the
// draw calls here map their coordinates through it; text is moved but drawn at its natural size.
package dev.kui.draw;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

public final class Draw {
    private static final Font FONT = new Font();
    /** Per extractor: {originX, originY, scale} entries, innermost on top. */
    private static final Map<GuiGraphicsExtractor, Deque<float[]>> TRANSFORMS = new WeakHashMap<>();

    private Draw() {
    }

    public static int textWidth(String text) {
        return FONT.width(text);
    }

    /** Makes later draws on {@code ctx} relative to (x, y) and scaled by {@code scale}, until pop(ctx). */
    public static void pushScale(GuiGraphicsExtractor ctx, int x, int y, float scale) {
        float[] t = current(ctx);
        TRANSFORMS.computeIfAbsent(ctx, k -> new ArrayDeque<>())
                .push(new float[] {t[0] + x * t[2], t[1] + y * t[2], t[2] * scale});
    }

    public static void pop(GuiGraphicsExtractor ctx) {
        Deque<float[]> stack = TRANSFORMS.get(ctx);
        if (stack == null || stack.isEmpty()) throw new IllegalStateException("Draw.pop without pushScale");
        stack.pop();
    }

    public static void rect(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        float[] t = current(ctx);
        ctx.fill(px(t, 0, x), px(t, 1, y), px(t, 0, x + w), px(t, 1, y + h), color);
    }

    /** A filled card with a 1 px border and corners cut by one pixel. */
    public static void roundedCard(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int bg, int border) {
        if (w < 4 || h < 4) {
            rect(ctx, x, y, w, h, bg);
            return;
        }
        rect(ctx, x + 2, y + 1, w - 4, h - 2, bg);
        rect(ctx, x + 1, y + 2, 1, h - 4, bg);
        rect(ctx, x + w - 2, y + 2, 1, h - 4, bg);
        rect(ctx, x + 2, y, w - 4, 1, border);
        rect(ctx, x + 2, y + h - 1, w - 4, 1, border);
        rect(ctx, x, y + 2, 1, h - 4, border);
        rect(ctx, x + w - 1, y + 2, 1, h - 4, border);
        rect(ctx, x + 1, y + 1, 1, 1, border);
        rect(ctx, x + w - 2, y + 1, 1, 1, border);
        rect(ctx, x + 1, y + h - 2, 1, 1, border);
        rect(ctx, x + w - 2, y + h - 2, 1, 1, border);
    }

    public static void text(GuiGraphicsExtractor ctx, String text, int x, int y, int color) {
        float[] t = current(ctx);
        ctx.text(FONT, Component.literal(text), px(t, 0, x), px(t, 1, y), color);
    }

    private static float[] current(GuiGraphicsExtractor ctx) {
        Deque<float[]> stack = TRANSFORMS.get(ctx);
        return stack == null || stack.isEmpty() ? new float[] {0, 0, 1} : stack.peek();
    }

    /** A local coordinate on axis 0 (x) or 1 (y) mapped to GUI pixels. */
    private static int px(float[] t, int axis, int v) {
        return Math.round(t[axis] + v * t[2]);
    }
}
