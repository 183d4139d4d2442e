// Stand-in for KUI's Colors (the library is not available here): only what the mod calls.
package dev.kui.theme;

/** Arithmetic on 0xAARRGGBB colours. */
public final class Colors {
    private Colors() {
    }

    /** Moves each colour channel {@code amount} (0..1) of the way towards white; alpha is kept. */
    public static int lighten(int argb, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Multiplies the alpha by {@code factor}, clamped to 0..255. */
    public static int scaleAlpha(int argb, double factor) {
        int a = (int) Math.round((argb >>> 24) * factor);
        a = Math.max(0, Math.min(255, a));
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
