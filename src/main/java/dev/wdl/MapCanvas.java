package dev.wdl;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Rasterizes the height-shaded 2D map into a texture the map screen blits, and holds the camera maths the
 * screen shares with {@link VoxelRenderer3D}.
 */
public final class MapCanvas implements AutoCloseable {
    /**
     * Opaque near-black, drawn for every column without data.
     */
    private static final int BACKGROUND = 0xFF101014;
    // Same dimming as the 3D view gives chunks that are loaded but not saved.
    private static final float UNSAVED_DIM = 0.6f;
    // Shading against the northern neighbour column: higher, level, lower.
    private static final float SHADE_UP = 1.0f, SHADE_LEVEL = 0.86f, SHADE_DOWN = 0.71f;

    private final Identifier id = Identifier.fromNamespaceAndPath("wdl", "map_2d");
    private DynamicTexture texture;
    private int ss = 1;

    public Identifier id() {
        return id;
    }

    public void setSupersample(int factor) {
        // Clamped to 1..2: 0 becomes 1, 3 becomes 2.
        this.ss = Math.max(1, Math.min(2, factor));
    }

    /**
     * Draws {@code width} x {@code height} GUI pixels (times the supersample factor) centred on the given block,
     * one block column per sample, and uploads the result.
     */
    public void render2D(int width, int height, double centerBlockX, double centerBlockZ, double pxPerBlock,
                         ResourceKey<Level> dim, MapTiles tiles, ChunkTracker tracker) {
        // At least 1 x 1, so a zero-sized screen still gets a valid image.
        int w = Math.max(1, width * ss), h = Math.max(1, height * ss);
        // The texture is rebuilt only when the size changes; close releases the old registration
        // before the id is registered again.
        if (texture == null || texture.getPixels().getWidth() != w || texture.getPixels().getHeight() != h) {
            close();
            texture = new DynamicTexture(() -> "wdl map 2d", new NativeImage(w, h, false));
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        NativeImage image = texture.getPixels();
        // With 2 pixels per block and supersample 2, each sample covers 0.25 blocks, so 4 samples
        // per block edge.
        double blocksPerSample = 1.0 / (pxPerBlock * ss);
        for (int py = 0; py < h; py++) {
            // The +0.5 samples at pixel centres and h / 2.0 puts the centre block in the middle.
            // floor, not a cast, so -0.25 maps to block -1 rather than 0.
            int bz = (int) Math.floor(centerBlockZ + (py + 0.5 - h / 2.0) * blocksPerSample);
            for (int px = 0; px < w; px++) {
                int bx = (int) Math.floor(centerBlockX + (px + 0.5 - w / 2.0) * blocksPerSample);
                image.setPixel(px, py, shade(bx, bz, dim, tiles, tracker));
            }
        }
        // Uploaded once after every pixel is set.
        texture.upload();
    }

    private static int shade(int bx, int bz, ResourceKey<Level> dim, MapTiles tiles, ChunkTracker tracker) {
        // The shift floors for negatives: block -1 is chunk -1, and -1 & 15 is local 15.
        MapTiles.Tile tile = tiles.get(dim, bx >> 4, bz >> 4);
        int color = tile == null ? 0 : tile.colors[(bz & 15) * 16 + (bx & 15)];
        // Alpha 0 means no data, which also covers a missing tile.
        if ((color >>> 24) == 0) return BACKGROUND;
        int height = tiles.heightAt(dim, bx, bz);
        int north = tiles.heightAt(dim, bx, bz - 1);
        // An unknown neighbour shades as level ground.
        float f = north == Integer.MIN_VALUE || north == height ? SHADE_LEVEL : height > north ? SHADE_UP : SHADE_DOWN;
        if (!tracker.isSaved(dim, bx >> 4, bz >> 4)) f *= UNSAVED_DIM;
        // Every factor is at most 1, so channels stay in 0..255: 200 * 0.86 * 0.6 = 103.
        int r = (int) (((color >> 16) & 0xFF) * f);
        int g = (int) (((color >> 8) & 0xFF) * f);
        int b = (int) ((color & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public void close() {
        if (texture != null) {
            // With texture null the next render2D creates and registers a fresh one.
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
    }

    /** The camera position of a view matrix. */
    public static float[] eyeOf(Matrix4f view) {
        // Inverts a copy so the caller's matrix is untouched; the inverse view's translation is
        // the eye position.
        Vector3f eye = new Matrix4f(view).invert().getTranslation(new Vector3f());
        return new float[] {eye.x, eye.y, eye.z};
    }

    /** The perspective the 3D view renders with: {@code fov3d} from the config and the screen's aspect. */
    public static Matrix4f projection(int w, int h) {
        // The height is floored at 1 so a zero-height screen does not divide by zero; fov3d is in
        // degrees.
        return new Matrix4f().perspective((float) Math.toRadians(WdlConfig.get().fov3d),
                (float) w / (float) Math.max(1, h), 30000f, 0.1f);
    }

    /** GUI coordinates of a world point: out[0] x, out[1] y (down), out[2] depth; false behind the camera. */
    public static boolean projectPoint(Matrix4f mvp, float x, float y, float z, int w, int h, float[] out) {
        Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1f));
        // A point at or behind the eye has w near or below 0; dividing by it would mirror the
        // point onto the screen.
        if (clip.w <= 1e-4f) return false;
        // NDC -1..1 maps to 0..w; y is flipped because GUI y grows downward. NDC x 0 lands at w /
        // 2.
        out[0] = (clip.x / clip.w * 0.5f + 0.5f) * w;
        out[1] = (0.5f - clip.y / clip.w * 0.5f) * h;
        out[2] = clip.z / clip.w;
        return true;
    }

    /** Unit direction of the ray from the eye through a GUI pixel; false when none can be formed. */
    public static boolean unprojectDir(Matrix4f mvp, double mouseX, double mouseY, int w, int h,
                                       float eyeX, float eyeY, float eyeZ, float[] dir) {
        // Mouse to NDC with depth 0 gives one point on the ray; the screen centre maps to 0, 0.
        Vector4f p = new Matrix4f(mvp).invert().transform(new Vector4f(
                (float) (mouseX / w * 2.0 - 1.0), (float) (1.0 - mouseY / h * 2.0), 0f, 1f));
        // A w near 0 yields no finite point.
        if (Math.abs(p.w) < 1e-9f) return false;
        float dx = p.x / p.w - eyeX, dy = p.y / p.w - eyeY, dz = p.z / p.w - eyeZ;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated comparison also rejects NaN.
        if (!(len > 1e-6f) || !Float.isFinite(len)) return false;
        dir[0] = dx / len;
        dir[1] = dy / len;
        dir[2] = dz / len;
        return true;
    }
}
