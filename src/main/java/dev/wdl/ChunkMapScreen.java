package dev.wdl;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The Level Viewer map screen.
 *
 * <p>Drawing is split in two: the heavy part — the height-shaded 2D image and the 3D voxel scene — is rasterized by
 * {@link MapCanvas} / {@link VoxelRenderer3D} into cached textures, and only rebuilt when the camera or the
 * underlying data changes. Everything else (markers, the selection box, text, the top bar) is drawn by Minecraft's
 * GUI layer every frame. Fly mode can capture the cursor for unbounded mouse-look; orbit mode rotates around a
 * pivot that left-drag pans across the ground.
 */
public class ChunkMapScreen extends Screen {
    private enum Mode { THREE_D, TOP_DOWN }
    private enum Cam { ORBIT, FLY }

    private static final int PANEL = 0xE0000000;
    private static final double MIN_CELL = 0.1, MAX_CELL = 48.0;

    private final MapCanvas canvas = new MapCanvas();
    private final VoxelRenderer3D renderer3d = new VoxelRenderer3D();

    private Mode mode = Mode.THREE_D;
    private Cam cam = Cam.ORBIT;
    private double cellSize = 6.0;
    private double camChunkX, camChunkZ;
    private double yaw = -0.6, pitch = 0.9, distance = 240.0;
    private double targetX, targetY, targetZ;          // orbit pivot, world space
    private double flyX, flyY, flyZ;                   // free-fly eye, world space
    private double flySpeed = 2.0;
    private static final double MIN_DIST = 16.0, MAX_DIST = 6000.0;

    // While the cursor is captured (fly mode), mouse motion is turned into look deltas.
    private boolean mouseLocked, lockJustEngaged;
    private double lockLastX, lockLastY;

    // Cached rendered frame: we only re-rasterize when something changes, not every frame.
    private boolean initialized;
    private boolean dirty = true;
    private boolean forceRebuild = true;      // bypass throttling for one guaranteed rebuild (set by init: open / resize)
    /**
     * -1 for the version and size forces the first comparison to register a change.
     */
    private int lastVersion = -1, lastW, lastH;
    private Matrix4f lastView;         // last 3D view matrix, reused for the overlays and picking
    // The last camera move and the last frame we actually re-rasterized (maps + 3D scene). Rebuilds are throttled
    // to a fixed cadence rather than chasing every mouse move or tile batch.
    private long lastMoveMs, lastRebuildMs;
    private int renderedSS = -1;      // supersample factor the cached canvas was produced at (-1 = none yet)

    // Detail-window signature of what the cached 3D voxel scene was rasterized at, so the camera can roam
    // between rebuilds.
    private double lastDetailCenterX, lastDetailCenterZ, lastDetailRadius = -1;
    private int lastDetailVoxVersion = -1;
    private ResourceKey<Level> lastDetailDim;
    private static final long REBUILD_THROTTLE_MS = 100L;   // throttled rebuilds run at most 10x/second

    private final int btnY = 26, btnH = 16;
    /**
     * lockBtnX is -1000 whenever the Lock button is hidden.
     */
    private int viewBtnX, settingsBtnX, camBtnX, recenterBtnX, lockBtnX = -1000;
    private int helpBtnX;
    private final int viewBtnW = 42, settingsBtnW = 68, helpBtnW = 44, camBtnW = 52, recenterBtnW = 72, lockBtnW = 46;

    // Box selection: block-coordinate corners plus a Y span for export.
    private boolean hasSelection, selecting, selYInit;
    private int selAnchorX, selAnchorZ;
    private int selMinX, selMinZ, selMaxX, selMaxZ, selMinY, selMaxY;

    // Corner-to-corner selection in 3D: a first left-click pins a block, the second completes a box.
    private boolean pick3dArmed;
    private int pickAX, pickAY, pickAZ;

    // Left-button gesture: a press-and-move turns into a camera drag, a press-and-release picks a block.
    private boolean lmbPickCandidate, lmbDragged;
    private double lmbDownX, lmbDownY;
    private static final int STEP_W = 16;
    private int selRowY, floorDownX, floorUpX, roofDownX, roofUpX;    // selection stepper buttons (set in drawOverlay)

    // 3D selection box + its face-drag arrow handles.
    private static final int[] FACE_AXIS   = { 0, 0, 1, 1, 2, 2 };        // 0=X 1=Y 2=Z
    private static final boolean[] FACE_IS_MAX = { true, false, true, false, true, false };
    private static final int[] FACE_OUT = { 1, -1, 1, -1, 1, -1 };        // outward direction along axis
    private static final int AXIS_X_COLOR = 0xFFFF5A5A;                    // X axes painted red
    private static final int AXIS_Y_COLOR = 0xFF5AE05A;                    // Y axis green
    private static final int AXIS_Z_COLOR = 0xFF5A8CFF;                    // Z axes painted blue
    private static final int HANDLE_ARROW_LEN = 28;
    private static final double HANDLE_HIT = 16.0;

    private int draggingHandle = -1;            // set while dragging a face arrow (0..5), -1 otherwise
    private boolean handleTranslate;            // shift+drag moves the whole span along the axis instead of resizing
    private double handleStartMouseX, handleStartMouseY;   // screen pos where the arrow drag began
    private int handleStartMin, handleStartMax;            // selection bounds on the dragged axis when the drag began
    private float handleAxisSX, handleAxisSY;   // projected screen step for +1 along the dragged axis
    /**
     * A value of 0 means the drag axis folds onto a point on screen and the drag is ignored.
     */
    private float handleAxisInvLen2;            // 1 / |handleAxisS|^2 (0 = axis folds onto a point → no resize)

    // Screen geometry of the six arrows from the last drawSelection pass, in face order ±X ±Y ±Z.
    // Hit-testing uses this instead of re-projecting.
    private final float[] handleBaseX = new float[6], handleBaseY = new float[6];
    private final float[] handleTipX  = new float[6], handleTipY  = new float[6];
    private boolean handlesValid;

    // Right-click context menu: a flat, self-drawn menu anchored at the click point.
    private static final String[] CTX_ITEMS = {"Save Region", "Save Schematic", "Save Loaded", "Clear Selection", "Cancel"};
    private static final int CTX_W = 132, CTX_ITEM_H = 14;
    private boolean ctxOpen;
    private int ctxX, ctxY;

    // Right-button gesture on the map: a click (no drag) opens the menu, a drag moves the camera.
    private static final double DRAG_DEADZONE_SQ = 25.0;   // 5 px squared — filter jitter
    private boolean rmbMenuCandidate, rmbDragged;
    private double rmbDownX, rmbDownY;

    private String statusMsg = "";
    private long statusUntil;

    public ChunkMapScreen() {
        super(Component.literal("Level Viewer Map"));
    }

    @Override
    protected void init() {
        // Recentring happens only on first open. A later init, such as after a resize or on
        // returning from the settings screen, keeps the camera where it was.
        if (!initialized) { recenter(); initialized = true; }
        // A resize rebuilds the whole scene at a new resolution; the next frame renders it immediately.
        dirty = true;
        forceRebuild = true;
        lastVersion = -1;
        lastW = lastH = -1;
        renderedSS = -1;          // force the first render
        lastDetailRadius = -1;    // force a fresh detail-window raster
        lastDetailVoxVersion = -1;
        lastDetailDim = null;
        // NaN fails every ≥ 8.0 comparison, so the detail rebuild after init is driven by the
        // reset radius, version and dimension rather than by the centre check.
        lastDetailCenterX = lastDetailCenterZ = Double.NaN;
    }

    private void recenter() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        camChunkX = p.getX() / 16.0;
        camChunkZ = p.getZ() / 16.0;
        targetX = p.getX(); targetY = p.getY(); targetZ = p.getZ();
        distance = 240.0;
        yaw = -0.6; pitch = 0.9;
        float[] eye = MapCanvas.eyeOf(orbitView());
        flyX = eye[0]; flyY = eye[1]; flyZ = eye[2];
        dirty = true;
    }

    /** Orbit view matrix: rotate around the pivot at {@link #distance}. */
    private Matrix4f orbitView() {
        // Operations apply right to left on a point: it moves to be relative to the pivot, turns
        // by yaw then pitch, and is pushed out along -Z by the distance. The eye therefore circles
        // the pivot at that radius.
        return new Matrix4f()
                .translate(0, 0, (float) -distance)
                .rotateX((float) pitch)
                .rotateY((float) yaw)
                .translate((float) -targetX, (float) -targetY, (float) -targetZ);
    }

    /** Free-fly view matrix: first-person from the eye position. */
    private Matrix4f flyView() {
        return new Matrix4f()
                .rotateX((float) pitch)
                .rotateY((float) yaw)
                .translate((float) -flyX, (float) -flyY, (float) -flyZ);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        ResourceKey<Level> dim = level.dimension();
        MapTiles tiles = WorldDownloaderClient.TILES;
        ChunkTracker tracker = WorldDownloaderClient.TRACKER;

        // Mouse-look first so the cached frame below already reflects this frame's camera.
        if (mode == Mode.THREE_D && cam == Cam.FLY) {
            pollFly(mc);
            if (mouseLocked) pollLook(mc);
        } else if (mouseLocked) {
            setMouseLocked(false);          // leaving fly mode releases the cursor
        }

        long now = System.currentTimeMillis();
        // A camera input within the last 140 ms counts as motion. This drops supersampling to 1x
        // and holds the heightmap to the throttle until the view settles.
        boolean moving = now - lastMoveMs < 140;

        // Supersampling: when the 3D view is at rest we render at 2x to smooth out edges, and drop back to 1x while
        // the camera is moving. A factor change means the cached image was produced at the other resolution, so
        // drop through to a rebuild.
        int desiredSS = (mode == Mode.THREE_D && WdlConfig.get().antialias && !moving) ? 2 : 1;
        canvas.setSupersample(desiredSS);
        renderer3d.setSupersample(desiredSS);
        // renderedSS starts at -1, so the first frame always counts as a supersample change and
        // renders immediately.
        boolean ssChanged = desiredSS != renderedSS;

        boolean sizeChanged = width != lastW || height != lastH;
        boolean dataChanged = tiles.version() != lastVersion;
        boolean throttleElapsed = now - lastRebuildMs >= REBUILD_THROTTLE_MS;
        // A resize, a supersample flip, or a forced rebuild shows immediately. Data changes rebuild on a throttled
        // cadence.
        boolean immediate = ssChanged || sizeChanged || forceRebuild;

        if (mode == Mode.TOP_DOWN) {
            boolean need = immediate || dirty || (dataChanged && throttleElapsed);
            if (need) {
                canvas.render2D(width, height, camChunkX * 16, camChunkZ * 16, cellSize / 16.0, dim, tiles, tracker);
                lastVersion = tiles.version();
                lastW = width;
                lastH = height;
                renderedSS = desiredSS;
                lastRebuildMs = now;
                dirty = false;
                forceRebuild = false;
            }
        } else {
            Matrix4f view;
            double eyeX, eyeY, eyeZ, dcx, dcz, camDist;
            if (cam == Cam.ORBIT) {
                view = orbitView();
                float[] eye = MapCanvas.eyeOf(view);
                eyeX = eye[0]; eyeY = eye[1]; eyeZ = eye[2];
                dcx = targetX; dcz = targetZ;
                camDist = distance;
            } else {
                view = flyView();
                eyeX = flyX; eyeY = flyY; eyeZ = flyZ;
                dcx = flyX; dcz = flyZ;
                camDist = 0;
            }
            lastView = view;

            double detailRadius = WdlConfig.get().detailRadius;
            int voxVersion = WorldDownloaderClient.VOXELS.version();
            boolean viewThrottleOk = !moving || throttleElapsed;
            // Heightmap terrain is time-gated while the view is moving so it never starves it; an immediate rebuild
            // always happens now.
            boolean rebuildHeightmap = immediate || (dirty && viewThrottleOk) || (dataChanged && throttleElapsed);
            // The voxel detail scene only changes when the camera leaves its current detail window, the detail radius
            // or dimension changes, or new voxel data lands — not on a plain rotate or zoom.
            boolean detailChanged = dim != lastDetailDim
                    || detailRadius != lastDetailRadius
                    || voxVersion != lastDetailVoxVersion
                    || Math.abs(dcx - lastDetailCenterX) >= 8.0
                    || Math.abs(dcz - lastDetailCenterZ) >= 8.0;
            // forceRebuild skips the throttle for the detail scene as well, and it is cleared at
            // once, so only one frame gets the bypass.
            boolean rebuildDetail = forceRebuild || (detailChanged && throttleElapsed);
            forceRebuild = false;

            // Pass the world-space selection box to the 3D renderer before rendering.
            renderer3d.setHighlightBox(hasSelection, selMinX, selMinY, selMinZ, selMaxX, selMaxY, selMaxZ);

            renderer3d.render3D(width, height, view, eyeX, eyeY, eyeZ, dcx, dcz, camDist, detailRadius, dim,
                    tiles, tracker, WorldDownloaderClient.VOXELS, true, rebuildHeightmap, rebuildDetail,
                    level, player, WdlConfig.get().showEntities, WdlConfig.get().showPlayers,
                    WdlConfig.get().showSelf);

            // Only advance the watermarks for the part that rebuilt, so the other part stays dirty and gets its turn.
            if (rebuildHeightmap || rebuildDetail) lastRebuildMs = now;
            if (rebuildHeightmap) {
                lastVersion = tiles.version();
                lastW = width;
                lastH = height;
                renderedSS = desiredSS;
                if (!moving) dirty = false;   // stay dirty mid-motion so a final rebuild lands once motion stops
            }
            if (rebuildDetail) {
                lastDetailDim = dim;
                lastDetailRadius = detailRadius;
                lastDetailVoxVersion = voxVersion;
                lastDetailCenterX = dcx;
                lastDetailCenterZ = dcz;
            }
        }

        // ── background layer: the cached texture, blitted 1:1.
        if (mode == Mode.TOP_DOWN) {
            // The canvas is blitted at screen size with a texture size equal to the screen size,
            // so each texel lands on one GUI pixel regardless of supersampling.
            g.blit(RenderPipelines.GUI_TEXTURED, canvas.id(), 0, 0, 0, 0, width, height, width, height);
        } else {
            // The 3D texture is sampled with V running from 1 to 0, so the image is flipped
            // vertically to match GUI coordinates.
            g.blit(renderer3d.id(), 0, 0, width, height, 0, 1, 1, 0);   // V is flipped via the UVs
        }

        // ── foreground layer: markers + text, drawn fresh every frame. In 3D mode each marker is projected through
        // the same view matrix as the scene.
        boolean actorsInScene = actorsInScene();
        if (WdlConfig.get().showEntities && !actorsInScene) drawEntities(g, level, player);
        if (WdlConfig.get().showPlayers && !actorsInScene) drawOtherPlayers(g, level, player);
        if (actorsInScene) drawSceneActorMarkers(g, level, player);
        if (WdlConfig.get().showPlayerMarker && !actorsInScene) drawPlayerMarker(g, player);
        drawSelection(g, mouseX, mouseY);
        drawOverlay(g, dim, tracker, mouseX, mouseY);
        if (mouseLocked) drawCrosshair(g);
    }

    /** Polls WASD/space/shift and advances the free-fly eye along the look direction. */
    private void pollFly(Minecraft mc) {
        Window win = mc.getWindow();
        // At yaw 0 forward is -Z and right is +X, matching the rotateY in flyView. Yaw alone sets
        // the horizontal direction, so looking up or down does not change ground speed.
        double fx = Math.sin(yaw), fz = -Math.cos(yaw);   // horizontal forward
        double rx = Math.cos(yaw), rz = Math.sin(yaw);    // horizontal right
        double mx = 0, my = 0, mz = 0;
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_W)) { mx += fx; mz += fz; }
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_S)) { mx -= fx; mz -= fz; }
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_D)) { mx += rx; mz += rz; }
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_A)) { mx -= rx; mz -= rz; }
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_SPACE)) my += 1;
        if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_SHIFT)) my -= 1;
        if (mx != 0 || mz != 0 || my != 0) {
            // Only the horizontal part is normalized; vertical input adds on top at the full fly
            // speed. For example, W+D moves 1·flySpeed diagonally, not 1.41 times that.
            double len = Math.sqrt(mx * mx + mz * mz);
            if (len > 0) { mx /= len; mz /= len; }   // normalize so diagonals aren't faster
            flyX += mx * flySpeed;
            flyZ += mz * flySpeed;
            flyY += my * flySpeed;
            dirty = true;
            lastMoveMs = System.currentTimeMillis();
        }
    }

    /** Turns raw GLFW cursor deltas into yaw/pitch for fly mode's unbounded mouse-look. */
    private void pollLook(Minecraft mc) {
        long win = mc.getWindow().handle();
        double[] cx = new double[1], cy = new double[1];
        GLFW.glfwGetCursorPos(win, cx, cy);
        // The first poll after capture only records the cursor position. Otherwise the jump caused
        // by disabling the cursor would show up as a sudden large look delta.
        if (lockJustEngaged) {
            lockLastX = cx[0];
            lockLastY = cy[0];
            lockJustEngaged = false;
            return;
        }
        double dx = cx[0] - lockLastX, dy = cy[0] - lockLastY;
        lockLastX = cx[0];
        lockLastY = cy[0];
        if (dx == 0 && dy == 0) return;

        // Raw GLFW deltas are in window pixels. Dividing by the GUI scale keeps look speed
        // matching that of the uncaptured drag, whose deltas are in GUI units.
        double scale = mc.getWindow().getGuiScale();
        if (scale <= 0) scale = 1;
        double look = WdlConfig.get().lookSensitivity;   // slider in Settings scales mouse-look speed
        yaw += (dx / scale) * 0.006 * look;
        // Pitch is held within ±1.5 radians, just under straight up or down, so the fly view never
        // flips over the pole.
        pitch = Math.max(-1.5, Math.min(1.5, pitch + (dy / scale) * 0.006 * look));
        dirty = true;
        lastMoveMs = System.currentTimeMillis();
    }

    private void setMouseLocked(boolean locked) {
        // This returns early when the state is unchanged, so repeated calls do not re-engage
        // capture or reset the first-delta skip.
        if (locked == mouseLocked) return;
        Minecraft mc = Minecraft.getInstance();
        long win = mc.getWindow().handle();
        if (locked) {
            mouseLocked = true;
            lockJustEngaged = true;
            // A disabled cursor gives unbounded relative motion, so looking around never hits the
            // edge of the window.
            GLFW.glfwSetInputMode(win, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);   // raw, unbounded deltas
            showStatus("Mouse locked  ·  move to look, click to pick centre, L or right-click to release");
        } else {
            mouseLocked = false;
            GLFW.glfwSetInputMode(win, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
            // On release, the cursor is put back at the window centre in window pixels, matching
            // where the crosshair was drawn.
            GLFW.glfwSetCursorPos(win, mc.getWindow().getWidth() / 2.0, mc.getWindow().getHeight() / 2.0);
        }
    }

    /** Draws a small screen-centre crosshair while the mouse is captured. */
    private void drawCrosshair(GuiGraphicsExtractor g) {
        int cx = width / 2, cy = height / 2;
        int c = 0xFFFFFFFF;
        g.fill(cx - 6, cy, cx - 1, cy + 1, c);
        g.fill(cx + 2, cy, cx + 7, cy + 1, c);
        g.fill(cx, cy - 6, cx + 1, cy - 1, c);
        g.fill(cx, cy + 2, cx + 1, cy + 7, c);
    }

    /** Draws a marker at the local player's position, projected / transformed to match the current view. */
    private void drawPlayerMarker(GuiGraphicsExtractor g, LocalPlayer player) {
        int mx, my;
        if (mode == Mode.THREE_D) {
            Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
            float[] out = new float[3];
            // Project a point a little above the feet so the marker isn't buried in the terrain.
            if (!MapCanvas.projectPoint(mvp, (float) player.getX(), (float) (player.getY() + 1),
                    (float) player.getZ(), width, height, out)) return;
            mx = Math.round(out[0]);
            my = Math.round(out[1]);
        } else {
            double pxPerBlock = cellSize / 16.0;
            mx = (int) Math.round(width / 2.0 + (player.getX() - camChunkX * 16) * pxPerBlock);
            my = (int) Math.round(height / 2.0 + (player.getZ() - camChunkZ * 16) * pxPerBlock);
        }
        g.fill(mx - 3, my - 3, mx + 4, my + 4, 0xFFFFFFFF);      // white halo
        g.fill(mx - 2, my - 2, mx + 3, my + 3, 0xFFFF4040);      // red centre
    }

    /** Draws markers for other players; in 3D they're projected to their on-screen world positions. */
    private void drawOtherPlayers(GuiGraphicsExtractor g, ClientLevel level, LocalPlayer self) {
        Matrix4f mvp = null;
        if (mode == Mode.THREE_D) {
            if (lastView == null) return;
            mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        }
        boolean skins = WdlConfig.get().renderPlayerSkins;     // textured figure vs the plain dot
        double pxPerBlock = cellSize / 16.0;
        float[] feet = new float[3], head = new float[3];
        for (AbstractClientPlayer p : level.players()) {
            if (p == self) continue;
            if (mode == Mode.THREE_D) {
                if (!MapCanvas.projectPoint(mvp, (float) p.getX(), (float) p.getY(), (float) p.getZ(), width, height, feet)) continue;
                if (!MapCanvas.projectPoint(mvp, (float) p.getX(), (float) (p.getY() + 2), (float) p.getZ(), width, height, head)) continue;
                // Screen Y grows downward, so the feet have the larger Y. A height of zero or less
                // means the projection has flipped, and the figure is skipped.
                float figH = feet[1] - head[1];                    // projected head→feet height (camera-distance scale)
                if (figH <= 0) continue;
                int cx = Math.round((feet[0] + head[0]) * 0.5f);
                float midY = (feet[1] + head[1]) * 0.5f;           // centre of the figure, for off-screen culling
                // An 80 px margin lets partly visible figures near the edge still draw.
                if (cx < -80 || cx > width + 80 || midY < -80 || midY > height + 80) continue;
                if (skins) {
                    // Textured figure, scaled to the projected player height.
                    float s = Math.max(16f, Math.min(220f, figH)) / 32f;   // projected px per texture px
                    // Sixteen texels above the centre is the head top of the 32-texel figure.
                    int topY = Math.round(midY - 16f * s);                 // head top (figure centre is 16 texels down)
                    drawPlayerAvatar(g, skinTexture(p), slimSkin(p), cx, topY, s);
                    drawPlayerName(g, p, cx, topY - 3);
                } else {
                    int my = Math.round(midY);
                    drawPlayerDot(g, p, cx, my);                           // dot anchored at the player
                    drawPlayerName(g, p, cx, my - 15);
                }
            } else {
                int mx = (int) Math.round(width / 2.0 + (p.getX() - camChunkX * 16) * pxPerBlock);
                int my = (int) Math.round(height / 2.0 + (p.getZ() - camChunkZ * 16) * pxPerBlock);
                // In top-down mode, players off screen are skipped. The check is inclusive of the
                // width and height edges.
                if (mx < 0 || mx > width || my < 0 || my > height) continue;
                if (skins) {
                    // Blit the player's head from their skin texture.
                    int size = (int) Math.max(8, Math.min(20, cellSize * 1.1));
                    PlayerFaceExtractor.extractRenderState(g, skinTexture(p), mx - size / 2, my - size / 2, size, true, false, 0xFFFFFFFF);
                    drawPlayerName(g, p, mx, my - size / 2 - 11);
                } else {
                    drawPlayerDot(g, p, mx, my);
                    drawPlayerName(g, p, mx, my - 15);
                }
            }
        }
    }

    /** Plain-dot player marker. */
    private void drawPlayerDot(GuiGraphicsExtractor g, AbstractClientPlayer p, int mx, int my) {
        g.fill(mx - 3, my - 3, mx + 4, my + 4, 0xFF0A1A2A);
        g.fill(mx - 2, my - 2, mx + 3, my + 3, 0xFF43C7FF);
    }

    /** Draws a dim pill with the player's name centred above the marker. */
    private void drawPlayerName(GuiGraphicsExtractor g, AbstractClientPlayer p, int mx, int ny) {
        String name = p.getName().getString();
        int nw = font.width(name);
        int nx = mx - nw / 2;
        g.fill(nx - 2, ny - 1, nx + nw + 2, ny + 9, 0x90000000);
        g.text(font, Component.literal(name), nx, ny, 0xFFCDEBFF);
    }

    /**
     * Draws a player skin as a flat front-facing figure: head, body, arms and legs, each blitted from its own region
     * of {@code skin} (a 64x64 texture), first the base layer and then the overlay layer on top.
     *
     * @param cx    figure centre X (px)
     * @param topY  figure top (head top) Y (px)
     * @param s     projected pixels per texture pixel
     * @param slim  whether the skin uses the 3-pixel "slim" arm layout
     */
    private void drawPlayerAvatar(GuiGraphicsExtractor g, Identifier skin, boolean slim, int cx, int topY, float s) {
        // Slim arms are 3 texels wide. The right arm's X offset shifts by the same width, so it
        // still meets the body.
        int aw = slim ? 3 : 4;                 // arm width in texture px
        // figX, figY (top-left in the 16x32 figure) • figW, figH (size) • texU, texV (region origin in the 64x64 skin).
        skinPart(g, skin, cx, topY, s, -4,   0,  8,  8,  8,  8);   // head front
        skinPart(g, skin, cx, topY, s, -4,   8,  8, 12, 20, 20);   // body front
        skinPart(g, skin, cx, topY, s, -4 - aw, 8, aw, 12, 44, 20); // right arm front
        skinPart(g, skin, cx, topY, s,  4,   8, aw, 12, 36, 52);   // left  arm front
        skinPart(g, skin, cx, topY, s, -4,  20,  4, 12,  4, 20);   // right leg front
        skinPart(g, skin, cx, topY, s,  0,  20,  4, 12, 20, 52);   // left  leg front
        // Overlay layer, drawn over the base layer.
        skinPart(g, skin, cx, topY, s, -4,   0,  8,  8, 40,  8);   // hat
        skinPart(g, skin, cx, topY, s, -4,   8,  8, 12, 20, 36);   // jacket
        skinPart(g, skin, cx, topY, s, -4 - aw, 8, aw, 12, 44, 36); // right sleeve
        skinPart(g, skin, cx, topY, s,  4,   8, aw, 12, 52, 52);   // left  sleeve
        skinPart(g, skin, cx, topY, s, -4,  20,  4, 12,  4, 36);   // right trouser leg
        skinPart(g, skin, cx, topY, s,  0,  20,  4, 12,  4, 52);   // left  trouser leg
    }

    /**
     * Blits one skin rect: the {@code figW}x{@code figH} texture region at ({@code texU},{@code texV}), placed at
     * offset ({@code figX},{@code figY}) from ({@code cx},{@code topY}) and scaled by {@code s} projected-px per
     * texture-px. The minimum size of 1 keeps tiny parts on far-away players visible.
     */
    private void skinPart(GuiGraphicsExtractor g, Identifier id, int cx, int topY, float s,
                          float figX, float figY, int figW, int figH, int texU, int texV) {
        int x = Math.round(cx + figX * s);
        int y = Math.round(topY + figY * s);
        // Each part is at least 1 px, so a far figure's thin arms do not vanish when rounding.
        int w = Math.max(1, Math.round(figW * s));
        int h = Math.max(1, Math.round(figH * s));
        // The texture size is fixed at 64×64, the layout the skin offsets above assume.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, texU, texV, w, h, figW, figH, 64, 64);
    }

    /** The player's body skin texture. */
    private static Identifier skinTexture(AbstractClientPlayer p) {
        return p.getSkin().body().texturePath();
    }

    /** Whether the player's skin uses the 3-pixel "slim" arm layout. */
    private static boolean slimSkin(AbstractClientPlayer p) {
        return p.getSkin().model() == PlayerModelType.SLIM;
    }

    /**
     * Draws nearby non-player entities (mobs, villagers, pets, items) as little colored markers. In 3D mode they're
     * projected through the same view as the terrain; otherwise they're laid out on the top-down map.
     */
    private void drawEntities(GuiGraphicsExtractor g, ClientLevel level, LocalPlayer self) {
        Matrix4f mvp = null;
        if (mode == Mode.THREE_D) {
            if (lastView == null) return;
            mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        }
        double pxPerBlock = cellSize / 16.0;
        float[] out = new float[3];

        for (Entity e : level.entitiesForRendering()) {
            // Players are excluded here because drawOtherPlayers or the scene markers handle them.
            if (e == self || e instanceof AbstractClientPlayer) continue;   // players use drawOtherPlayers
            if (!e.isAlive()) continue;

            int mx, my;
            if (mode == Mode.THREE_D) {
                // Project at half the entity's height so the dot sits on the mob.
                if (!MapCanvas.projectPoint(mvp, (float) e.getX(),
                        (float) (e.getY() + e.getBbHeight() * 0.5), (float) e.getZ(), width, height, out)) continue;
                mx = Math.round(out[0]);
                my = Math.round(out[1]);
            } else {
                mx = (int) Math.round(width / 2.0 + (e.getX() - camChunkX * 16) * pxPerBlock);
                my = (int) Math.round(height / 2.0 + (e.getZ() - camChunkZ * 16) * pxPerBlock);
            }
            if (mx < 0 || mx > width || my < 0 || my > height) continue;

            int color = entityColor(e);
            g.fill(mx - 2, my - 2, mx + 3, my + 3, 0xFF0A0A0A);    // dark outline
            g.fill(mx - 1, my - 1, mx + 2, my + 2, color);
        }
    }

    /** A quick categorical color so hostiles, animals and items read at a glance. */
    private static int entityColor(Entity e) {
        if (e instanceof Monster) return 0xFFFF5555;     // hostiles — red
        if (e instanceof AgeableMob) return 0xFF66DD66;  // animals + villagers — green
        if (e instanceof ItemEntity) return 0xFFFFD24A;  // dropped items — gold
        return 0xFFB0B8C0;                               // everything else — grey
    }

    /**
     * Draws square markers for other players and the local player from their live world positions through the 3D
     * view matrix.
     *
     * @param self the local player (drawn with a brighter "You" marker)
     */
    private void drawSceneActorMarkers(GuiGraphicsExtractor g, ClientLevel level, LocalPlayer self) {
        if (lastView == null) return;
        Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        float[] feet = new float[3], head = new float[3];

        // Markers for OTHER players only; the local player gets the brighter "You" marker below.
        if (WdlConfig.get().showPlayers) for (AbstractClientPlayer p : level.players()) {
            if (p == self) continue;
            if (!MapCanvas.projectPoint(mvp, (float) p.getX(), (float) p.getY(), (float) p.getZ(), width, height, feet)) continue;
            if (!MapCanvas.projectPoint(mvp, (float) p.getX(), (float) (p.getY() + 2), (float) p.getZ(), width, height, head)) continue;
            float figH = feet[1] - head[1];                    // projected figure height
            // Figures 30 px or taller are skipped, so close players do not get a small square
            // sitting over them.
            if (figH <= 0 || figH >= FAR_ACTOR_SQUARE_H) continue;   // behind camera, or too close for a square
            int cx = Math.round((feet[0] + head[0]) * 0.5f);
            int cy = Math.round((feet[1] + head[1]) * 0.5f);
            if (cx < 0 || cx > width || cy < 0 || cy > height) continue;
            drawSquare(g, cx, cy, 3, 0xFF0A1A2A, 0xFF43C7FF);   // blue square on the player
            drawPlayerName(g, p, cx, cy - 13);
        }

        // The local marker is projected one block above the feet, as in drawPlayerMarker.
        if (self != null && MapCanvas.projectPoint(mvp, (float) self.getX(), (float) (self.getY() + 1),
                (float) self.getZ(), width, height, head)) {
            int cx = Math.round(head[0]), cy = Math.round(head[1]);
            if (cx >= 0 && cx <= width && cy >= 0 && cy <= height) {
                drawSquare(g, cx, cy, 4, 0xFFFFFFFF, 0xFFFFCC33);   // bigger gold square on you
                String you = "You";
                int yw = font.width(you);
                int yx = cx - yw / 2, yy = cy - 16;
                g.fill(yx - 2, yy - 1, yx + yw + 2, yy + 9, 0x90000000);
                g.text(font, Component.literal(you), yx, yy, 0xFFFFE9A8);
            }
        }
    }

    /** Projected figure height (px) at or above which other players get no square marker. */
    private static final float FAR_ACTOR_SQUARE_H = 30f;

    /** Draws a solid square of half-size {@code r} centred at ({@code cx},{@code cy}): a 1px border, filled inside. */
    private void drawSquare(GuiGraphicsExtractor g, int cx, int cy, int r, int border, int fill) {
        g.fill(cx - r, cy - r, cx + r + 1, cy + r + 1, border);
        g.fill(cx - r + 1, cy - r + 1, cx + r, cy + r, fill);
    }

    /**
     * The selection box. In 2D it's an outlined top-down footprint; in 3D it's the block-aligned world box with an
     * arrow handle on each face — drag an arrow to resize that face, shift-drag to move the whole box along that axis.
     */
    private void drawSelection(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!hasSelection) { handlesValid = false; return; }
        if (mode == Mode.TOP_DOWN) {
            handlesValid = false;
            double pxPerBlock = cellSize / 16.0;
            int sx0 = (int) Math.round(width / 2.0 + (selMinX - camChunkX * 16) * pxPerBlock);
            int sy0 = (int) Math.round(height / 2.0 + (selMinZ - camChunkZ * 16) * pxPerBlock);
            int sx1 = (int) Math.round(width / 2.0 + (selMaxX + 1 - camChunkX * 16) * pxPerBlock);
            int sy1 = (int) Math.round(height / 2.0 + (selMaxZ + 1 - camChunkZ * 16) * pxPerBlock);
            g.fill(sx0, sy0, sx1, sy1, 0x3040A0FF);
            g.fill(sx0, sy0, sx1, sy0 + 1, 0xFF66B2FF);
            g.fill(sx0, sy1 - 1, sx1, sy1, 0xFF66B2FF);
            g.fill(sx0, sy0, sx0 + 1, sy1, 0xFF66B2FF);
            g.fill(sx1 - 1, sy0, sx1, sy1, 0xFF66B2FF);
        } else {
            draw3DSelectionBox(g);
            draw3DHandles(g, mouseX, mouseY);
        }
    }

    /** Wireframe of the selection box: its 12 edges projected through the current view. */
    private void draw3DSelectionBox(GuiGraphicsExtractor g) {
        // The +1 on the max corners turns inclusive block bounds into the outer faces of the
        // blocks.
        float x0 = selMinX, x1 = selMaxX + 1, z0 = selMinZ, z1 = selMaxZ + 1;
        float yb = selMinY, yt = selMaxY + 1;
        Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        float[][] c = new float[8][3];
        boolean[] ok = new boolean[8];
        float[][] corners = {
                {x0, yb, z0}, {x1, yb, z0}, {x1, yb, z1}, {x0, yb, z1},   // 0-3 floor
                {x0, yt, z0}, {x1, yt, z0}, {x1, yt, z1}, {x0, yt, z1}};  // 4-7 roof
        for (int i = 0; i < 8; i++) ok[i] = MapCanvas.projectPoint(mvp, corners[i][0], corners[i][1], corners[i][2], width, height, c[i]);
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) {
            if (ok[e[0]] && ok[e[1]]) drawLine(g, c[e[0]][0], c[e[0]][1], c[e[1]][0], c[e[1]][1], 0x66B2FF);
        }
    }

    /**
     * Draws an arrow per face and records each one's screen endpoints for hit-testing. An arrow is highlighted while
     * it is being dragged or hovered.
     */
    private void draw3DHandles(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        handlesValid = false;
        if (lastView == null) return;
        Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        float[] centre = new float[3], p0 = new float[3], p1 = new float[3];
        for (int f = 0; f < 6; f++) {
            // handleAt skips an arrow whose tip X is negative: one not drawn this frame, or one
            // whose tip lies left of the screen.
            handleTipX[f] = -1;   // invalid until this frame projects it
            faceCenter(f, centre);
            if (!MapCanvas.projectPoint(mvp, centre[0], centre[1], centre[2], width, height, p0)) continue;
            int axis = FACE_AXIS[f];
            // The arrow direction comes from projecting one block outward from the face centre, so
            // it follows the view's perspective at that face.
            float ox = centre[0] + (axis == 0 ? FACE_OUT[f] : 0);
            float oy = centre[1] + (axis == 1 ? FACE_OUT[f] : 0);
            float oz = centre[2] + (axis == 2 ? FACE_OUT[f] : 0);
            if (!MapCanvas.projectPoint(mvp, ox, oy, oz, width, height, p1)) continue;
            float dx = p1[0] - p0[0], dy = p1[1] - p0[1];
            // When the axis points almost along the view direction, one block projects to nearly nothing; the arrow
            // is hidden then.
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Projected steps shorter than 0.75 px are hidden, since the direction normalized from
            // them would be unreliable.
            if (len < 0.75f) continue;
            dx /= len; dy /= len;
            float tipX = p0[0] + dx * HANDLE_ARROW_LEN, tipY = p0[1] + dy * HANDLE_ARROW_LEN;
            handleBaseX[f] = p0[0]; handleBaseY[f] = p0[1]; handleTipX[f] = tipX; handleTipY[f] = tipY;
            boolean active = draggingHandle == f
                    || (draggingHandle < 0 && distToSegment(mouseX, mouseY, p0[0], p0[1], tipX, tipY) <= HANDLE_HIT);
            drawArrow(g, p0[0], p0[1], tipX, tipY, dx, dy, axisColor(axis), active);
        }
        // Hit-testing uses the positions from the last drawn frame. This flag stops stale geometry
        // from being used after a frame without a 3D box.
        handlesValid = true;
    }

    /** Centre of face {@code f} of the selection box in world space. */
    private void faceCenter(int f, float[] out) {
        // Box faces sit on block edges: the min faces at min and the max faces at max + 1, so that
        // a one-block box has a depth of 1.
        out[0] = (selMinX + selMaxX + 1) / 2f;
        out[1] = (selMinY + selMaxY + 1) / 2f;
        out[2] = (selMinZ + selMaxZ + 1) / 2f;
        switch (f) {
            case 0: out[0] = selMaxX + 1; break;
            case 1: out[0] = selMinX; break;
            case 2: out[1] = selMaxY + 1; break;
            case 3: out[1] = selMinY; break;
            case 4: out[2] = selMaxZ + 1; break;
            default: out[2] = selMinZ; break;
        }
    }

    /** A color-coded arrow (2px shaft + a filled head). Active arrows get a bigger, brighter head. */
    private void drawArrow(GuiGraphicsExtractor g, float bx, float by, float tx, float ty, float dx, float dy, int color, boolean active) {
        int rgb = color & 0x00FFFFFF;
        // Inactive heads are drawn opaque in the axis colour, while active heads are brightened.
        int headColor = active ? brighten(color) : (0xFF000000 | rgb);
        float headLen = active ? 13f : 10f;
        float headW = active ? 6.5f : 5f;
        float baseX = tx - dx * headLen, baseY = ty - dy * headLen;
        drawLine(g, bx, by, baseX, baseY, rgb);                 // shaft
        // The second line is offset one pixel along the perpendicular (-dy, dx), which makes the
        // shaft 2 px thick.
        drawLine(g, bx - dy, by + dx, baseX - dy, baseY + dx, rgb);   // +1px thickness
        float px = -dy, py = dx;                                   // perpendicular
        fillTriangle(g, tx, ty, baseX + px * headW, baseY + py * headW, baseX - px * headW, baseY - py * headW, headColor);
    }

    /** Fills a screen-space triangle with plain horizontal spans. */
    private void fillTriangle(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float cx, float cy, int color) {
        // Scanlines are limited to the screen, so an arrow running off the top or bottom does not
        // loop over rows that cannot be seen.
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(height, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        float[][] edges = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
        for (int y = minY; y < maxY; y++) {
            float yc = y + 0.5f;
            float xMin = Float.POSITIVE_INFINITY, xMax = Float.NEGATIVE_INFINITY;
            for (float[] e : edges) {
                float ey0 = e[1], ey1 = e[3];
                // An edge counts only if the scanline centre lies in its half-open Y range, so a
                // vertex shared by two edges is not counted twice.
                if ((yc >= ey0) != (yc >= ey1)) {
                    float t = (yc - ey0) / (ey1 - ey0);
                    float x = e[0] + t * (e[2] - e[0]);
                    xMin = Math.min(xMin, x);
                    xMax = Math.max(xMax, x);
                }
            }
            if (xMax < xMin) continue;
            int x0 = Math.max(0, Math.round(xMin));
            int x1 = Math.min(width, Math.round(xMax));
            if (x1 > x0) g.fill(x0, y, x1, y + 1, color);
        }
    }

    /** Axis colour coding (X=red, Y=green, Z=blue) for the face arrows. */
    private static int axisColor(int axis) {
        return axis == 0 ? AXIS_X_COLOR : axis == 1 ? AXIS_Y_COLOR : AXIS_Z_COLOR;
    }

    /** Brightens an ARGB colour toward white for the active-handle arrow head. */
    private static int brighten(int argb) {
        // Each channel gets 70 added, capped at 255, and the alpha is forced opaque. For example,
        // 0x5A becomes 0xA0.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 70);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 70);
        int b = Math.min(255, (argb & 0xFF) + 70);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The face arrow under the cursor, or -1 — tested against this frame's drawn arrow segments. */
    private int handleAt(double mouseX, double mouseY) {
        if (mode != Mode.THREE_D || !hasSelection || !handlesValid) return -1;
        int best = -1;
        double bestD = HANDLE_HIT;
        for (int f = 0; f < 6; f++) {
            if (handleTipX[f] < 0) continue;   // not drawn (off-screen or folded)
            double d = distToSegment(mouseX, mouseY, handleBaseX[f], handleBaseY[f], handleTipX[f], handleTipY[f]);
            // Ties go to the later face, because the comparison uses ≤.
            if (d <= bestD) { bestD = d; best = f; }
        }
        return best;
    }

    /** Distance from point (px,py) to segment (ax,ay)–(bx,by). */
    private static double distToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay;
        double lenSq = vx * vx + vy * vy;
        // Segments of near-zero length are treated as their start point, which avoids dividing by
        // zero.
        double t = lenSq <= 1e-6 ? 0 : ((px - ax) * vx + (py - ay) * vy) / lenSq;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * vx, cy = ay + t * vy;
        return Math.hypot(px - cx, py - cy);
    }

    /** Starts a resize/move drag of face {@code f}, snapshotting the mouse position and the face's axis bounds. */
    private void beginHandleDrag(int f, double mouseX, double mouseY) {
        draggingHandle = f;
        handleTranslate = shiftDown();
        handleStartMouseX = mouseX;
        handleStartMouseY = mouseY;
        int axis = FACE_AXIS[f];
        handleStartMin = axisMin(axis);
        handleStartMax = axisMax(axis);
        // Screen-space step for +1 along the dragged axis, projected through the current view.
        handleAxisInvLen2 = 0;
        if (lastView == null) return;
        Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        float[] centre = new float[3], s0 = new float[3], s1 = new float[3];
        faceCenter(f, centre);
        boolean ok0 = MapCanvas.projectPoint(mvp, centre[0], centre[1], centre[2], width, height, s0);
        boolean ok1 = MapCanvas.projectPoint(mvp, centre[0] + (axis == 0 ? 1 : 0),
                centre[1] + (axis == 1 ? 1 : 0), centre[2] + (axis == 2 ? 1 : 0), width, height, s1);
        if (ok0 && ok1) {
            handleAxisSX = s1[0] - s0[0];
            handleAxisSY = s1[1] - s0[1];
            float l2 = handleAxisSX * handleAxisSX + handleAxisSY * handleAxisSY;
            // Steps shorter than one pixel (l2 ≤ 1) leave the inverse at 0, and updateHandleDrag
            // then ignores the drag instead of turning tiny motions into huge block jumps.
            handleAxisInvLen2 = l2 > 1f ? 1f / l2 : 0;
        }
    }

    /**
     * Moves the dragged face so it tracks the cursor: project the mouse motion onto the pre-drag screen axis to get a
     * whole number of blocks for the cumulative drag, then rebuild the axis bounds from the gesture-start bounds so
     * resize and move never compound per frame.
     */
    private void updateHandleDrag(double mouseX, double mouseY) {
        lastMoveMs = System.currentTimeMillis();
        // No on-screen axis (folded) → nothing to drag along.
        if (handleAxisInvLen2 == 0) return;
        double dmx = mouseX - handleStartMouseX, dmy = mouseY - handleStartMouseY;
        // The drag is projected onto the screen step of one block along the axis, so delta =
        // dot(mouse motion, axis step) / |axis step|². For example, with an axis step of (10, 0)
        // px and a 25 px rightward drag, 25·10 / 100 = 2.5, which rounds to 3 blocks. The motion
        // is always measured from the press point, so rounding never accumulates across frames.
        int delta = (int) Math.round((dmx * handleAxisSX + dmy * handleAxisSY) * handleAxisInvLen2);
        int axis = FACE_AXIS[draggingHandle];
        ClientLevel level = Minecraft.getInstance().level;
        // If no level is loaded, the world range falls back to -64..319.
        int wb = level != null ? level.getMinY() : -64;
        int wt = level != null ? level.getMinY() + level.getHeight() - 1 : 319;
        if (handleTranslate) {
            int lo = handleStartMin + delta, hi = handleStartMax + delta;
            // When moving along Y the height is kept fixed and the whole span is slid back inside
            // the world. If the span is taller than the world, the top clamp wins.
            if (axis == 1) {                       // keep the Y span inside the world, don't compress it
                int h = hi - lo;
                if (lo < wb) { lo = wb; hi = wb + h; }
                if (hi > wt) { hi = wt; lo = wt - h; }
            }
            setAxis(axis, lo, hi);
        } else if (FACE_IS_MAX[draggingHandle]) {
            // A resized max face never goes below the current min, and a resized min face never
            // goes above the current max, so the box keeps at least one block on that axis.
            int hi = Math.max(axisMin(axis), handleStartMax + delta);
            if (axis == 1) hi = Math.min(wt, hi);
            setAxisMax(axis, hi);
        } else {
            int lo = Math.min(axisMax(axis), handleStartMin + delta);
            if (axis == 1) lo = Math.max(wb, lo);
            setAxisMin(axis, lo);
        }
        // Any handle drag counts as having set the Y span, so a later 2D selection keeps the
        // dragged floor and roof.
        selYInit = true;
        dirty = true;
    }

    private int axisMin(int axis) { return axis == 0 ? selMinX : axis == 1 ? selMinY : selMinZ; }
    private int axisMax(int axis) { return axis == 0 ? selMaxX : axis == 1 ? selMaxY : selMaxZ; }
    private void setAxisMin(int axis, int v) { if (axis == 0) selMinX = v; else if (axis == 1) selMinY = v; else selMinZ = v; }
    private void setAxisMax(int axis, int v) { if (axis == 0) selMaxX = v; else if (axis == 1) selMaxY = v; else selMaxZ = v; }
    private void setAxis(int axis, int lo, int hi) { setAxisMin(axis, lo); setAxisMax(axis, hi); }

    /**
     * Rasterizes one screen-space line into direct fills: the major axis is walked one pixel at a time, and pixels
     * sharing the same rounded minor coordinate are merged into one span.
     */
    private void drawLine(GuiGraphicsExtractor g, float fx0, float fy0, float fx1, float fy1, int rgb) {
        int color = 0xFF000000 | rgb;
        int x0 = Math.round(fx0), y0 = Math.round(fy0), x1 = Math.round(fx1), y1 = Math.round(fy1);
        // The loop walks whichever axis has the larger extent, so every step moves at most one
        // pixel on the minor axis and the line has no gaps.
        if (Math.abs(x1 - x0) >= Math.abs(y1 - y0)) {
            if (x0 > x1) { int t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; }
            float grad = (x1 == x0) ? 0 : (float) (y1 - y0) / (x1 - x0);
            int runStart = x0, runY = y0;
            for (int x = x0; x <= x1; x++) {
                int y = Math.round(y0 + grad * (x - x0));
                // A span is drawn each time the rounded minor coordinate changes, so a nearly
                // horizontal line becomes a few long fills instead of one per pixel.
                if (y != runY) { fillSpan(g, runStart, runY, x, runY + 1, color); runStart = x; runY = y; }
            }
            fillSpan(g, runStart, runY, x1 + 1, runY + 1, color);
        } else {
            if (y0 > y1) { int t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; }
            float grad = (y1 == y0) ? 0 : (float) (x1 - x0) / (y1 - y0);
            int runStart = y0, runX = x0;
            for (int y = y0; y <= y1; y++) {
                int x = Math.round(x0 + grad * (y - y0));
                if (x != runX) { fillSpan(g, runX, runStart, runX + 1, y, color); runStart = y; runX = x; }
            }
            fillSpan(g, runX, runStart, runX + 1, y1 + 1, color);
        }
    }

    /** g.fill clipped to the screen so lines can run to off-screen endpoints. */
    private void fillSpan(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Clipping to the screen lets edges run towards off-screen projected corners without fills
        // outside the screen.
        int cx0 = Math.max(0, x0), cy0 = Math.max(0, y0), cx1 = Math.min(width, x1), cy1 = Math.min(height, y1);
        if (cx1 > cx0 && cy1 > cy0) g.fill(cx0, cy0, cx1, cy1, color);
    }

    private void drawOverlay(GuiGraphicsExtractor g, ResourceKey<Level> dim, ChunkTracker tracker,
                             int mouseX, int mouseY) {
        // Top status bar.
        g.fill(0, 0, width, 22, PANEL);
        g.text(font, Component.literal("Level Viewer  ·  " + dim.identifier()), 8, 7, 0xFFFFFFFF);

        String stats = "saved " + tracker.savedCount(dim) + "    loaded " + tracker.seenCount(dim);
        int statsW = font.width(stats);
        g.text(font, Component.literal(stats), width - statsW - 8, 7, 0xFFB8B8B8);

        viewBtnX = 8;
        settingsBtnX = viewBtnX + viewBtnW + 4;
        helpBtnX = settingsBtnX + settingsBtnW + 4;
        drawButton(g, viewBtnX, btnY, viewBtnW, mode == Mode.THREE_D ? "3D" : "2D", mouseX, mouseY);
        drawButton(g, settingsBtnX, btnY, settingsBtnW, "Settings", mouseX, mouseY);
        drawButton(g, helpBtnX, btnY, helpBtnW, "Help", mouseX, mouseY);

        recenterBtnX = width - 8 - recenterBtnW;
        camBtnX = recenterBtnX - 4 - camBtnW;
        drawButton(g, camBtnX, btnY, camBtnW, cam == Cam.ORBIT ? "Orbit" : "Fly", mouseX, mouseY);
        drawButton(g, recenterBtnX, btnY, recenterBtnW, "Recenter", mouseX, mouseY);

        // Lock button only makes sense in fly mode, before capture is engaged.
        if (mode == Mode.THREE_D && cam == Cam.FLY && !mouseLocked) {
            // The Lock button sits left of the camera button. Its X is recomputed each frame
            // because both anchor to the right edge.
            lockBtnX = camBtnX - 4 - lockBtnW;
            drawButton(g, lockBtnX, btnY, lockBtnW, "Lock", mouseX, mouseY);
        } else {
            lockBtnX = -1000;
        }

        // Selection toolbar: footprint size plus floor/roof steppers for the Y span.
        if (hasSelection) {
            selRowY = 48;
            int x = 8;
            String sel = (selMaxX - selMinX + 1) + "×" + (selMaxZ - selMinZ + 1);
            g.text(font, Component.literal(sel), x, selRowY + 4, 0xFF88C0FF);
            x += font.width(sel) + 14;
            // The stepper button positions are saved while drawing, so clicks hit-test against
            // where the steppers last appeared on screen.
            x = drawStepper(g, x, selRowY, "Floor " + selMinY, mouseX, mouseY, true);
            x += 12;
            x = drawStepper(g, x, selRowY, "Roof " + selMaxY, mouseX, mouseY, false);
            x += 12;
            String tall = "(" + (selMaxY - selMinY + 1) + " tall)";
            g.text(font, Component.literal(tall), x, selRowY + 4, 0xFF9AA0A8);
        }

        // Status message near the bottom, above the hint.
        if (!statusMsg.isEmpty() && System.currentTimeMillis() < statusUntil) {
            // The status text wraps at 520 px, or 40 px less than the screen width if that is
            // narrower. It grows upward from above the bottom bar, 11 px per line.
            List<FormattedCharSequence> lines = font.split(Component.literal(statusMsg), Math.min(width - 40, 520));
            int sw = 0;
            for (FormattedCharSequence line : lines) sw = Math.max(sw, font.width(line));
            int sx = (width - sw) / 2 - 6;
            int sy = height - 28 - lines.size() * 11;
            g.fill(sx, sy, sx + sw + 12, sy + 3 + lines.size() * 11, 0xD0103020);   // dark green-tinted panel
            for (int i = 0; i < lines.size(); i++) g.text(font, lines.get(i), sx + 6, sy + 3 + i * 11, 0xFF90FF90); // bright green text
        }

        // Bottom hint bar.
        int by = height - 22;
        g.fill(0, by, width, height, PANEL);
        g.text(font, Component.literal("bright = saved   ·   dim = loaded (unsaved)"),
                8, by + 7, 0xFFD0D0D0);
        String help;
        if (mode == Mode.TOP_DOWN) {
            help = "left-drag: select   right-click: menu   right-drag: pan   scroll: zoom   V: 3D";
        } else if (cam == Cam.FLY) {
            help = mouseLocked
                    ? "move: look   WASD/space/shift: fly   left-click: pick centre   L / right-click: release"
                    : "L or Lock: capture mouse   drag: look   WASD/space/shift: fly   left-click: pick corner   F: orbit";
        } else {
            help = "left-click: pick corner   drag arrows: resize (shift: move)   right-drag: rotate   left-drag: pan   F: fly";
        }
        g.text(font, Component.literal(help), width - font.width(help) - 8, by + 7, 0xFF808080);

        // Context menu drawn last so it floats above the toolbar/hint bar.
        if (ctxOpen) drawContextMenu(g, mouseX, mouseY);
    }

    /** Flat context menu: dark panel, hover highlight, grey "disabled" rows for inactive items. */
    private void drawContextMenu(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int h = CTX_ITEMS.length * CTX_ITEM_H;
        g.fill(ctxX - 1, ctxY - 1, ctxX + CTX_W + 1, ctxY + h + 1, 0xFF4A4A5A);   // 1px border
        g.fill(ctxX, ctxY, ctxX + CTX_W, ctxY + h, 0xF01A1A22);
        for (int i = 0; i < CTX_ITEMS.length; i++) {
            int iy = ctxY + i * CTX_ITEM_H;
            boolean hover = mouseX >= ctxX && mouseX < ctxX + CTX_W && mouseY >= iy && mouseY < iy + CTX_ITEM_H;
            if (hover) g.fill(ctxX, iy, ctxX + CTX_W, iy + CTX_ITEM_H, 0xFF33405A);
            // Rows 0 and 1 are the two selection saves, so they follow CTX_ITEMS order. Reordering
            // the items requires updating this index and performContext.
            boolean disabled = i <= 1 && !hasSelection;   // save actions grey out until a selection exists
            g.text(font, Component.literal(CTX_ITEMS[i]), ctxX + 6, iy + 3, disabled ? 0xFF707070 : 0xFFE0E0E0);
        }
    }

    /** Draws a label followed by "-" and "+" buttons at (x,y); returns the x just past the last button. */
    private int drawStepper(GuiGraphicsExtractor g, int x, int y, String label, int mouseX, int mouseY, boolean floor) {
        g.text(font, Component.literal(label), x, y + 4, 0xFFD0D0D0);
        x += font.width(label) + 4;
        int downX = x;
        drawButton(g, downX, y, STEP_W, "-", mouseX, mouseY);
        x += STEP_W + 2;
        int upX = x;
        drawButton(g, upX, y, STEP_W, "+", mouseX, mouseY);
        x += STEP_W;
        if (floor) { floorDownX = downX; floorUpX = upX; } else { roofDownX = downX; roofUpX = upX; }
        return x;
    }

    private void drawButton(GuiGraphicsExtractor g, int x, int y, int w, String label, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + btnH;
        g.fill(x, y, x + w, y + btnH, hover ? 0xFF3A3A48 : 0xFF26262E);
        g.fill(x, y, x + w, y + 1, 0xFF4A4A5A);
        g.text(font, Component.literal(label), x + (w - font.width(label)) / 2, y + 4, 0xFFE0E0E0);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        // With the cursor captured, a left click picks whatever the crosshair is over; right-click frees it.
        if (mouseLocked) {
            if (button == 0) handlePick3D(width / 2.0, height / 2.0);
            else if (button == 1) setMouseLocked(false);
            return true;
        }
        // An open context menu owns the click: dispatch an item or dismiss on click-away.
        if (ctxOpen) {
            if (button == 0) {
                int idx = contextItemAt(mouseX, mouseY);
                if (idx >= 0) performContext(idx);
            }
            ctxOpen = false;
            // Clearing the candidate here means the release of this same right click cannot open a
            // new menu.
            rmbMenuCandidate = false;   // swallow the gesture so the eventual release doesn't reopen the menu
            return true;
        }
        if (button == 0 && inRow(mouseY, btnY)) {
            if (hit(mouseX, viewBtnX, viewBtnW)) {
                mode = mode == Mode.THREE_D ? Mode.TOP_DOWN : Mode.THREE_D;
                dirty = true;
                return true;
            }
            // lockBtnX is -1000 whenever the Lock button is hidden, so this hit test cannot match
            // off screen. The mode check also covers a stale position.
            if (mode == Mode.THREE_D && cam == Cam.FLY && hit(mouseX, lockBtnX, lockBtnW)) { setMouseLocked(true); return true; }
            if (hit(mouseX, settingsBtnX, settingsBtnW)) {
                Minecraft.getInstance().setScreenAndShow(new WdlSettingsScreen(this));
                return true;
            }
            if (hit(mouseX, helpBtnX, helpBtnW)) {
                Minecraft.getInstance().setScreenAndShow(new WdlHelpScreen(this));
                return true;
            }
            if (hit(mouseX, camBtnX, camBtnW)) { toggleCam(); return true; }
            if (hit(mouseX, recenterBtnX, recenterBtnW)) { recenter(); return true; }
        }
        if (button == 0 && hasSelection && inRow(mouseY, selRowY)) {
            // Holding Shift steps by 16 blocks instead of 1.
            int step = shiftDown() ? 16 : 1;
            if (hit(mouseX, floorDownX, STEP_W)) { adjustFloor(-step); return true; }
            if (hit(mouseX, floorUpX, STEP_W)) { adjustFloor(step); return true; }
            if (hit(mouseX, roofDownX, STEP_W)) { adjustRoof(-step); return true; }
            if (hit(mouseX, roofUpX, STEP_W)) { adjustRoof(step); return true; }
        }
        // Right-button gesture on the canvas: either a click (release without drag → menu) or a drag
        // (motion → camera). The menu pops on release, not press, so dragging doesn't also pop it.
        if (button == 1 && inMapArea(mouseY)) {
            rmbMenuCandidate = true;
            rmbDragged = false;
            rmbDownX = mouseX; rmbDownY = mouseY;
            return true;
        }
        // Handle hits are tested before the pick gesture, so pressing on an arrow starts a resize
        // and never a corner pick.
        if (button == 0 && mode == Mode.THREE_D && inMapArea(mouseY)) {
            int handle = handleAt(mouseX, mouseY);
            if (handle >= 0) {
                beginHandleDrag(handle, mouseX, mouseY);
                return true;
            }
        }
        // 3D map: defer the pick to mouseReleased; the gesture is either a click (release with no
        // drag → pick) or a drag (motion → pan or look, in mouseDragged).
        if (button == 0 && mode == Mode.THREE_D && inMapArea(mouseY)) {
            lmbPickCandidate = true;
            lmbDragged = false;
            lmbDownX = mouseX; lmbDownY = mouseY;
            return true;
        }
        // 2D map: simple click-and-drag — selection drags out as you move.
        if (button == 0 && mode == Mode.TOP_DOWN && inMapArea(mouseY)) {
            // The Y span is filled in before the first 2D selection, so a footprint made from
            // above always has a usable height.
            int[] b = blockAtMouse2D(mouseX, mouseY);
            ensureSelY();
            selecting = true;
            selAnchorX = b[0]; selAnchorZ = b[1];
            selMinX = selMaxX = b[0]; selMinZ = selMaxZ = b[1];
            hasSelection = true;
            dirty = true;
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        if (mouseLocked) return true;         // captured cursor: clicks are handled in mouseClicked
        // Releasing a handle drag ends it before the pick logic, so the drag release is never
        // taken as a corner click.
        if (button == 0 && draggingHandle >= 0) { draggingHandle = -1; return true; }
        // 3D map: a gesture that didn't escalate into a drag is a click → pick the block under the cursor.
        if (button == 0 && lmbPickCandidate) {
            boolean wasClick = !lmbDragged;
            lmbPickCandidate = false;
            lmbDragged = false;
            // Even a clean click picks only if it was released inside the map area, in 3D mode,
            // with no menu open.
            if (wasClick && mode == Mode.THREE_D && inMapArea(mouseY) && !ctxOpen) {
                handlePick3D(mouseX, mouseY);
                return true;
            }
        }
        if (button == 0 && selecting) { selecting = false; return true; }
        // Right-button gesture: a click (release without drag past the deadzone) opens the menu;
        // a drag has already moved the camera in mouseDragged, so we just clear state.
        if (button == 1) {
            boolean wasClick = rmbMenuCandidate && !rmbDragged;
            rmbMenuCandidate = false;
            rmbDragged = false;
            if (wasClick && inMapArea(mouseY) && !ctxOpen) {
                ctxOpen = true;
                // The menu is shifted left and up as needed so its full width and height fit
                // within 2 px of the screen edge.
                ctxX = (int) Math.min(mouseX, width - CTX_W - 2);
                ctxY = (int) Math.min(mouseY, height - CTX_ITEMS.length * CTX_ITEM_H - 2);
                return true;
            }
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        if (mouseLocked) return true;      // with the cursor captured, look is driven by pollLook
        if (button == 0 && draggingHandle >= 0) {
            updateHandleDrag(mouseX, mouseY);
            return true;
        }
        // Deadzone for right-drag: while the cursor stays within 5px of the press point, treat it
        // as a still-pending click (swallow motion) so jitter can't stop the menu from opening.
        // Beyond the deadzone, mark the gesture as a drag (menu won't open on release) and fall through
        // to the camera handling below.
        if (button == 1 && rmbMenuCandidate && !rmbDragged) {
            // Inside the 5 px radius, motion is swallowed and the gesture stays a click. Once it
            // is crossed, the flag latches and later motion is never swallowed again.
            double ddx = mouseX - rmbDownX, ddy = mouseY - rmbDownY;
            if (ddx * ddx + ddy * ddy < DRAG_DEADZONE_SQ) return true;
            rmbDragged = true;
        }
        // Left-drag on the 3D map past the same deadzone → move the camera. Under the deadzone we swallow the motion
        // so a small wobble during a click doesn't turn the gesture into a drag.
        if (button == 0 && lmbPickCandidate && !lmbDragged) {
            double ddx = mouseX - lmbDownX, ddy = mouseY - lmbDownY;
            // The left button uses the same 5 px squared deadzone as the right button.
            if (ddx * ddx + ddy * ddy < DRAG_DEADZONE_SQ) return true;
            lmbDragged = true;
        }
        // A drag swallowed by a deadzone returns earlier, so it never marks the camera as moving.
        lastMoveMs = System.currentTimeMillis();
        double look = WdlConfig.get().lookSensitivity;
        if (mode == Mode.TOP_DOWN) {
            if (button == 0 && selecting) {
                int[] b = blockAtMouse2D(mouseX, mouseY);
                selMinX = Math.min(selAnchorX, b[0]); selMaxX = Math.max(selAnchorX, b[0]);
                selMinZ = Math.min(selAnchorZ, b[1]); selMaxZ = Math.max(selAnchorZ, b[1]);
                hasSelection = true;
                dirty = true;
                return true;
            }
            // Dividing by cellSize converts screen pixels to chunks, because cellSize is the
            // number of pixels per chunk (pxPerBlock = cellSize / 16).
            if (button == 1) { camChunkX -= deltaX / cellSize; camChunkZ -= deltaY / cellSize; dirty = true; return true; }
        } else {
            // In fly mode any mouse button drags the look direction; the pan and orbit branches
            // below are not reached.
            if (cam == Cam.FLY) {
                yaw += deltaX * 0.006 * look;
                pitch = Math.max(-1.5, Math.min(1.5, pitch + deltaY * 0.006 * look));
                dirty = true;
                return true;
            }
            if (button == 1) {   // orbit
                yaw += deltaX * 0.008 * look;
                // Orbit pitch is held between 0.1 and 1.55, so the camera always stays above the
                // pivot's horizon and short of straight down.
                pitch = Math.max(0.1, Math.min(1.55, pitch - deltaY * 0.008 * look));
                dirty = true;
                return true;
            }
            if (button == 0) {  // pan the pivot in the ground plane
                // The pan speed scales with the orbit distance (0.0016 blocks per pixel per block
                // of distance). For example, at distance 240 a 100 px drag pans about 38 blocks.
                double f = distance * 0.0016;
                // Screen X and Y deltas are rotated by yaw into the ground plane, so dragging
                // moves the terrain along with the cursor whatever the heading.
                targetX += (-Math.cos(yaw) * deltaX + Math.sin(yaw) * deltaY) * f;
                targetZ += (-Math.sin(yaw) * deltaX - Math.cos(yaw) * deltaY) * f;
                dirty = true;
                return true;
            }
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        lastMoveMs = System.currentTimeMillis();
        if (mode == Mode.TOP_DOWN) {
            // Each wheel notch scales by 1.2 either way, clamped to MIN_CELL..MAX_CELL. Only the
            // sign of the amount counts, not its size.
            cellSize = Math.max(MIN_CELL, Math.min(MAX_CELL, cellSize * (verticalAmount > 0 ? 1.2 : 1 / 1.2)));
        } else if (cam == Cam.FLY) {
            flySpeed = Math.max(0.3, Math.min(40.0, flySpeed * (verticalAmount > 0 ? 1.2 : 1 / 1.2)));
        } else {
            // The zoom steps 0.85 and 1.18 are close to reciprocals, so scrolling in and then back
            // out returns roughly to the same distance.
            distance = Math.max(MIN_DIST, Math.min(MAX_DIST, distance * (verticalAmount > 0 ? 0.85 : 1.18)));
        }
        dirty = true;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int keyCode = input.key();
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (mouseLocked) {
                    setMouseLocked(false);
                    return true;
                }
                return super.keyPressed(input);
            }
            case GLFW.GLFW_KEY_L -> {
                // L only toggles capture in 3D fly mode, but the key is consumed in every mode.
                if (mode == Mode.THREE_D && cam == Cam.FLY) setMouseLocked(!mouseLocked);
                return true;
            }
            case GLFW.GLFW_KEY_V -> {
                // Switching view mode releases capture first, so the cursor is never left hidden
                // in the 2D map.
                if (mouseLocked) setMouseLocked(false);
                mode = mode == Mode.THREE_D ? Mode.TOP_DOWN : Mode.THREE_D;
                dirty = true;
                return true;
            }
            case GLFW.GLFW_KEY_F -> {
                if (mode == Mode.THREE_D) toggleCam();
                return true;
            }
            case GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_F1 -> {
                Minecraft.getInstance().setScreenAndShow(new WdlHelpScreen(this));
                return true;
            }
            case GLFW.GLFW_KEY_LEFT_BRACKET -> {
                setDetailRadius(WdlConfig.get().detailRadius - 64);   // shrink the detail window
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> {
                setDetailRadius(WdlConfig.get().detailRadius + 64);   // grow the detail window
                return true;
            }
            default -> {
                return super.keyPressed(input);
            }
        }
    }

    /** Whether players are drawn inside the 3D scene rather than as overlay markers; currently never. */
    private boolean actorsInScene() {
        return false;
    }

    /**
     * The map area is strictly between the button row and the bottom hint bar, so clicks on either
     * bar never start map gestures.
     */
    private boolean inMapArea(double mouseY) { return mouseY > btnY + btnH && mouseY < height - 22; }

    private boolean inRow(double mouseY, int y) { return mouseY >= y && mouseY < y + btnH; }

    private static boolean hit(double mouseX, int x, int w) { return mouseX >= x && mouseX < x + w; }

    /** True while either Shift is held. */
    private static boolean shiftDown() {
        Window win = Minecraft.getInstance().getWindow();
        return InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** Index of the context-menu item under the cursor, or -1 if outside the menu. */
    private int contextItemAt(double mouseX, double mouseY) {
        if (mouseX < ctxX || mouseX >= ctxX + CTX_W) return -1;
        // The row is found by dividing the offset from the menu top and flooring, so any offset
        // above the top gives a negative row.
        int i = (int) Math.floor((mouseY - ctxY) / CTX_ITEM_H);
        return (i < 0 || i >= CTX_ITEMS.length) ? -1 : i;
    }

    /** Runs a context-menu item: save the selection, save loaded areas, clear the selection, or cancel. */
    private void performContext(int index) {
        switch (index) {
            case 0 -> {
                // break leaves the switch without opening the dialog. The message is shown on this
                // screen, which stays open.
                if (!hasSelection) { showStatus("Left-drag the 2D map to select an area first."); break; }
                Minecraft.getInstance().setScreenAndShow(new WdlSaveDialogScreen(this, WdlSaveDialogScreen.Kind.SELECTION,
                        selMinX, selMinY, selMinZ, selMaxX, selMaxY, selMaxZ));
            }
            case 1 -> {
                if (!hasSelection) { showStatus("Left-drag the 2D map to select an area first."); break; }
                Minecraft.getInstance().setScreenAndShow(new WdlSaveDialogScreen(this, WdlSaveDialogScreen.Kind.SCHEMATIC,
                        selMinX, selMinY, selMinZ, selMaxX, selMaxY, selMaxZ));
            }
            // Saving loaded areas does not depend on a selection, so it passes an all-zero box.
            case 2 -> Minecraft.getInstance().setScreenAndShow(
                    new WdlSaveDialogScreen(this, WdlSaveDialogScreen.Kind.LOADED, 0, 0, 0, 0, 0, 0));
            // Clearing also disarms a half-finished 3D pick, so the next click starts a new first
            // corner.
            case 3 -> { hasSelection = false; pick3dArmed = false; dirty = true; }
            default -> { /* Cancel */ }
        }
    }

    /** Initializes the vertical span to a band around the player, clamped to the world, when a selection is first made. */
    private void ensureSelY() {
        if (selYInit) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        int py = player != null ? (int) Math.floor(player.getY()) : 64;
        int wb = level != null ? level.getMinY() : -64;
        int wt = level != null ? level.getMinY() + level.getHeight() - 1 : 319;
        // The initial span runs from 8 blocks below the player's feet to 39 above, clamped to the
        // world. For example, at y = 70 it is 62..109, 48 blocks tall.
        selMinY = Math.max(wb, py - 8);
        selMaxY = Math.min(wt, py + 39);
        selYInit = true;
    }

    /** Moves the selection floor by {@code delta} blocks, keeping it within the world and below the roof. */
    private void adjustFloor(int delta) {
        ClientLevel level = Minecraft.getInstance().level;
        int wb = level != null ? level.getMinY() : -64;
        // The floor never rises above the roof, and the roof below never drops under the floor, so
        // the span is always at least one block tall.
        selMinY = Math.max(wb, Math.min(selMaxY, selMinY + delta));
        dirty = true;
    }

    /** Moves the selection roof by {@code delta} blocks, keeping it within the world and above the floor. */
    private void adjustRoof(int delta) {
        ClientLevel level = Minecraft.getInstance().level;
        int wt = level != null ? level.getMinY() + level.getHeight() - 1 : 319;
        selMaxY = Math.min(wt, Math.max(selMinY, selMaxY + delta));
        dirty = true;
    }

    /** The block X/Z under the cursor on the 2D map (Y is unknown up here; the selection row spans Y). */
    private int[] blockAtMouse2D(double mouseX, double mouseY) {
        double pxPerBlock = cellSize / 16.0;
        int bx = (int) Math.floor(camChunkX * 16 + (mouseX - width / 2.0) / pxPerBlock);
        int bz = (int) Math.floor(camChunkZ * 16 + (mouseY - height / 2.0) / pxPerBlock);
        return new int[] {bx, bz};
    }

    /**
     * Resolves a 3D left-click: the first click pins a corner, the second completes the selection box to
     * the opposite corner, and the status names the selected block dimensions.
     */
    private void handlePick3D(double mouseX, double mouseY) {
        int[] b = pickBlock3D(mouseX, mouseY);
        if (b == null) {
            showStatus("No block under the cursor. Aim at terrain.");
            return;
        }
        // Picking alternates. The first click makes a single-block selection at the hit, and the
        // second spans from that block to the new hit, inclusive on both ends.
        if (!pick3dArmed) {
            pickAX = b[0]; pickAY = b[1]; pickAZ = b[2];
            selMinX = selMaxX = b[0]; selMinY = selMaxY = b[1]; selMinZ = selMaxZ = b[2];
            hasSelection = true;
            selYInit = true;
            pick3dArmed = true;
            dirty = true;
            showStatus("Corner 1: " + b[0] + ", " + b[1] + ", " + b[2] + "  ·  click the opposite corner");
        } else {
            selMinX = Math.min(pickAX, b[0]); selMaxX = Math.max(pickAX, b[0]);
            selMinY = Math.min(pickAY, b[1]); selMaxY = Math.max(pickAY, b[1]);
            selMinZ = Math.min(pickAZ, b[2]); selMaxZ = Math.max(pickAZ, b[2]);
            hasSelection = true;
            selYInit = true;
            pick3dArmed = false;
            dirty = true;
            // Sizes are inclusive, max − min + 1. For example, corners at x 10 and 12 give a width
            // of 3.
            showStatus("Selected " + (selMaxX - selMinX + 1) + "×" + (selMaxY - selMinY + 1) + "×" + (selMaxZ - selMinZ + 1) + " blocks");
        }
    }

    // ── 3D view picking ────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * The block under the cursor in 3D: first a 3D DDA through the detail voxels from the camera eye, then a
     * heightmap march as a fallback.
     */
    private int[] pickBlock3D(double mouseX, double mouseY) {
        if (lastView == null) return null;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ResourceKey<Level> dim = level.dimension();

        float ex, ey, ez;
        // In orbit mode the eye is recovered from the cached view matrix, so the pick ray comes
        // from the same camera that drew the frame.
        if (cam == Cam.ORBIT) {
            float[] eye = MapCanvas.eyeOf(lastView);
            ex = eye[0]; ey = eye[1]; ez = eye[2];
        } else {
            ex = (float) flyX; ey = (float) flyY; ez = (float) flyZ;
        }
        Matrix4f mvp = MapCanvas.projection(width, height).mul(lastView, new Matrix4f());
        float[] dir = new float[3];
        if (!MapCanvas.unprojectDir(mvp, mouseX, mouseY, width, height, ex, ey, ez, dir)) return null;

        // Far enough to reach past the detail radius to distant terrain.
        double maxDist = WdlConfig.get().detailRadius + (cam == Cam.ORBIT ? distance : 0) + 512.0;
        int worldBottom = level.getMinY();
        int worldTop = worldBottom + level.getHeight();

        int[] hit = marchVoxels(WorldDownloaderClient.VOXELS, dim, ex, ey, ez, dir, maxDist, worldBottom, worldTop);
        if (hit != null) return hit;
        // The heightmap march is capped at 2048 blocks, since each half-block step costs a tile
        // lookup.
        return marchHeightmap(WorldDownloaderClient.TILES, dim, ex, ey, ez, dir, Math.min(maxDist, 2048.0));
    }

    /** DDA through the detail voxels: returns the first solid block crossed, or null past {@code maxDist}. */
    private static int[] marchVoxels(VoxelStore voxels, ResourceKey<Level> dim, double ox, double oy, double oz,
            float[] dir, double maxDist, int worldBottom, int worldTop) {
        if (voxels == null) return null;
        double dx = dir[0], dy = dir[1], dz = dir[2];
        int x = (int) Math.floor(ox), y = (int) Math.floor(oy), z = (int) Math.floor(oz);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        double invX = dx == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dx);
        double invY = dy == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dy);
        double invZ = dz == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dz);
        // tMax is the ray distance to the first cell boundary on each axis, and inv is the
        // distance between successive boundaries. A zero component gets infinity, so that axis is
        // never chosen as the next step.
        double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? (x + 1 - ox) : (ox - x)) * invX;
        double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? (y + 1 - oy) : (oy - y)) * invY;
        double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? (z + 1 - oz) : (oz - z)) * invZ;
        double t = 0;
        // The walk is capped at both 4096 cell steps and maxDist, so a ray that never meets a
        // solid voxel still ends.
        for (int i = 0; i < 4096 && t <= maxDist; i++) {
            // Cells outside the world's vertical range are skipped but still stepped through, so a
            // ray starting above the build limit can descend into the world.
            if (y >= worldBottom && y < worldTop) {
                // The chunk is found with an arithmetic shift and the local column with a mask,
                // which floors correctly for negative coordinates. For example, x = -1 gives chunk
                // -1 and local 15.
                VoxelChunk vc = voxels.get(dim, x >> 4, z >> 4);
                if (vc != null && vc.isSolid(x & 15, y, z & 15)) return new int[] {x, y, z};
            }
            // Stepping along the axis with the nearest boundary visits every cell the ray crosses,
            // in order, so the first solid hit is the nearest one.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { x += stepX; t = tMaxX; tMaxX += invX; }
            else if (tMaxY <= tMaxZ) { y += stepY; t = tMaxY; tMaxY += invY; }
            else { z += stepZ; t = tMaxZ; tMaxZ += invZ; }
        }
        return null;
    }

    /** Marches the view ray in half-block steps against the terrain heightmap. */
    private static int[] marchHeightmap(MapTiles tiles, ResourceKey<Level> dim, double ox, double oy, double oz,
            float[] dir, double maxDist) {
        if (tiles == null) return null;
        // Half-block steps can skip a block corner that the ray only grazes; this coarse march is
        // only a fallback after the voxel DDA.
        for (double tt = 0; tt <= maxDist; tt += 0.5) {
            double wx = ox + dir[0] * tt, wy = oy + dir[1] * tt, wz = oz + dir[2] * tt;
            int bx = (int) Math.floor(wx), bz = (int) Math.floor(wz);
            int h = tiles.heightAt(dim, bx, bz);
            // Integer.MIN_VALUE marks a column with no height data; the march passes over it. The
            // +1 accepts a hit once the ray is at or below the top face of the surface block.
            if (h != Integer.MIN_VALUE && wy <= h + 1) return new int[] {bx, h, bz};
        }
        return null;
    }

    void showStatus(String message) {
        statusMsg = message;
        statusUntil = System.currentTimeMillis() + 4500;
    }

    private void toggleCam() {
        if (cam == Cam.ORBIT) {
            // Enter fly mode from the current orbit eye.
            float[] eye = MapCanvas.eyeOf(orbitView());
            flyX = eye[0]; flyY = eye[1]; flyZ = eye[2];
            cam = Cam.FLY;
        } else {
            // Leaving fly mode releases the cursor right away, before the next frame would.
            if (mouseLocked) setMouseLocked(false);   // don't strand the cursor when leaving fly mode
            cam = Cam.ORBIT;
        }
        dirty = true;
    }

    /** Sets the detail radius (clamped to 48..1024, persisted). */
    private void setDetailRadius(double value) {
        // The radius is clamped to 48..1024 before saving, so the bracket keys cannot push it out
        // of range.
        WdlConfig.get().detailRadius = Math.max(48, Math.min(1024, value));
        WdlConfig.get().save();
        dirty = true;   // re-render so the new radius takes effect
    }

    @Override
    public void removed() {
        // Closing the screen releases the cursor before the textures are closed. Otherwise the
        // game would keep a disabled cursor.
        if (mouseLocked) setMouseLocked(false);   // never strand the cursor captured
        canvas.close();
        renderer3d.close();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}
