/*
 * Renders a 3D map view into an offscreen colour and depth target that is registered as a texture,
 * so other code can blit it by id(). Each render3D call sizes the target, sets up a reversed-depth
 * perspective projection and decides whether per-chunk detail meshes are used. It then rebuilds
 * the heightmap mesh when asked and refreshes detail meshes through a scan, queue and drain cycle
 * that builds at most a fixed number of chunks per frame. Finally it clears to a sky colour and
 * draws the heightmap, the opaque, cutout and translucent voxel passes, and the clouds, in that
 * order. Vertex buffers persist between frames and are rewritten in place when new data fits.
 * close() frees all GPU state but keeps the baked cloud cells.
 */
package dev.wdl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Renders the 3D map viewport into its own offscreen render target, registered as a texture the screen
 * can blit. Voxel geometry near the detail center is drawn with the block atlas; the heightmap overview
 * with vertex colors.
 */
public final class VoxelRenderer3D implements AutoCloseable {
    /**
     * Chunk width in blocks, used for heightmap sampling, the 16x16 tile index and the culling
     * footprint.
     */
    private static final int SIZE = 16;
    /**
     * Sentinel compared against MapTiles.heightAt results; a neighbour reporting it gets no wall.
     */
    private static final int NO_HEIGHT = Integer.MIN_VALUE;
    /**
     * Multiplier applied to RGB of chunks the tracker reports as not saved; for example a channel
     * of 200 becomes 120, and alpha is kept.
     */
    private static final float UNSAVED_DIM = 0.6f;

    /**
     * Detail meshes are used only while the camera distance is below this; beyond it the heightmap
     * covers every chunk and all chunk meshes are dropped.
     */
    private static final double DETAIL_MAX_CAMERA_DIST = 1500.0;
    // Vertical extent assumed for every chunk when frustum culling.
    private static final float CULL_Y_MIN = -128f;
    private static final float CULL_Y_MAX = 512f;

    // Per-dimension clear colors (ARGB).
    private static final int SKY_OVERWORLD = 0xFF8FB8FF;
    private static final int SKY_NETHER = 0xFF320B0B;
    private static final int SKY_END = 0xFF13111E;
    /**
     * Vertex cap per built mesh: emitHeightmap counts across every tile of one rebuild, while
     * emitMesh is called with a count of 0, so its cap applies per stream.
     */
    private static final int MAX_STREAM_VERTICES = 16000000;
    /**
     * Per-frame budget for drainDetail; only chunks that actually get built consume it.
     */
    private static final int MAX_CHUNK_BUILDS_PER_FRAME = 8;

    /**
     * Depth is reversed: render3D passes the far distance as the near argument, and the first pass
     * clears depth to 0.0, so GREATER_THAN_OR_EQUAL keeps the nearer fragment.
     */
    private static final DepthStencilState DEPTH_WRITE = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
    // Depth test without depth write, for the blended passes.
    private static final DepthStencilState DEPTH_TEST_ONLY = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
    /**
     * No blend function, so fragments overwrite the colour target.
     */
    private static final ColorTargetState OPAQUE_TARGET = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7);
    /**
     * Same format as OPAQUE_TARGET but blended with BlendFunction.TRANSLUCENT, used for the
     * translucent and cloud passes.
     */
    private static final ColorTargetState BLENDED_TARGET = new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 7);

    // Custom uniforms of the voxel shaders: selection box + lighting.
    private static final BindGroupLayout WDL_VOXEL_UNIFORMS = BindGroupLayout.builder()
            .withUniform("WdlSel", UniformType.UNIFORM_BUFFER)
            .withUniform("WdlLight", UniformType.UNIFORM_BUFFER)
            .build();

    // Vertex-color pipeline for the heightmap (no texture), depth test + write.
    private static final RenderPipeline COLOR_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("wdl", "pipeline/map3d_color"))
            .withCull(false)
            .withColorTargetState(OPAQUE_TARGET)
            .withDepthStencilState(DEPTH_WRITE)
            .build();

    // Textured pipeline (atlas texture * vertex color) for opaque voxel geometry, depth test + write.
    private static final RenderPipeline TEXTURED_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("wdl", "pipeline/map3d_tex"))
            .withVertexShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_world"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_solid"))
            .withBindGroupLayout(WDL_VOXEL_UNIFORMS)
            .withCull(true)
            .withColorTargetState(OPAQUE_TARGET)
            .withDepthStencilState(DEPTH_WRITE)
            .build();

    // Cutout variant: cutout fragment shader with opaque blending; drawn right after the opaque pass.
    private static final RenderPipeline CUTOUT_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("wdl", "pipeline/map3d_cutout"))
            .withVertexShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_world"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_cutout"))
            .withBindGroupLayout(WDL_VOXEL_UNIFORMS)
            .withCull(true)
            .withColorTargetState(OPAQUE_TARGET)
            .withDepthStencilState(DEPTH_WRITE)
            .build();

    // Translucent pass (glass/water): blended, depth-tested against the opaque passes but not writing
    // depth; drawn last.
    private static final RenderPipeline TRANSLUCENT_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("wdl", "pipeline/map3d_trans"))
            .withVertexShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_world"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("wdl", "core/map3d_solid"))
            .withBindGroupLayout(WDL_VOXEL_UNIFORMS)
            .withCull(true)
            .withColorTargetState(BLENDED_TARGET)
            .withDepthStencilState(DEPTH_TEST_ONLY)
            .build();

    // Clouds: blended vertex-color quads, depth-tested (terrain occludes them) but not depth-written.
    private static final RenderPipeline CLOUD_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("wdl", "pipeline/map3d_cloud"))
            .withCull(false)
            .withColorTargetState(BLENDED_TARGET)
            .withDepthStencilState(DEPTH_TEST_ONLY)
            .build();
    // One cloud-texture pixel per cell; a cell is CLOUD_CELL blocks wide and CLOUD_THICK blocks tall.
    private static final float CLOUD_CELL = 12f;
    private static final float CLOUD_THICK = 4f;
    /**
     * Half-width of the square of cloud cells built around the eye; 192 / 12 gives about 16 cells
     * each side before rounding.
     */
    private static final float CLOUD_RADIUS = 192f;
    /**
     * Multiplied by clock time plus the partial tick in renderClouds to give the x offset of the
     * cloud grid.
     */
    private static final float CLOUD_SPEED = 0.03f; // blocks per tick
    /**
     * Alpha byte OR'ed into every cloud face colour in buildClouds.
     */
    private static final int CLOUD_ALPHA = 0xCC;
    /**
     * Only the alpha channel of this image is read, in ensureCloudCells.
     */
    private static final Identifier CLOUD_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/environment/clouds.png");

    // Selection-box uniform block: min <x,y,z,enabled>, max <x,y,z,strength>, color <r,g,b,_>; three std140 vec4s.
    private static final int SEL_UBO_SIZE = 48;
    /**
     * Packed into the w component of the max-corner vec4 of the selection block.
     */
    private static final float HIGHLIGHT_STRENGTH = 0.45f;
    // Highlight tint.
    private static final float HIGHLIGHT_R = 0.35f, HIGHLIGHT_G = 0.72f, HIGHLIGHT_B = 1.0f;

    // Lighting uniform block: Sun <x,y,z,enabled>, Params <strength,ambient,_,_>, ViewPos <x,y,z,_>.
    // 48 bytes std140.
    private static final int LIGHT_UBO_SIZE = 48;
    /**
     * Packed as the second component of the Params vec4.
     */
    private static final float LIGHT_AMBIENT = 0.45f;
    // Minimum elevation of the synthetic sun direction.
    private static final float SUN_MIN_ELEVATION = 0.35f;

    /**
     * Key under which fboTexture is registered with the texture manager; callers blit through
     * id().
     */
    private final Identifier id = Identifier.fromNamespaceAndPath("wdl", "map_3d");

    // Uniform buffers, created lazily.
    private ProjectionMatrixBuffer projUbo;
    /**
     * Created on the first writeSelUbo call and rewritten every frame.
     */
    private GpuBuffer selUbo;
    /**
     * Whole-buffer slice cached at creation and bound as "WdlSel" in every voxel pass.
     */
    private GpuBufferSlice selSlice;
    /**
     * Created on the first writeLightUbo call and rewritten every frame.
     */
    private GpuBuffer lightUbo;
    /**
     * Whole-buffer slice bound as "WdlLight" in every voxel pass.
     */
    private GpuBufferSlice lightSlice;
    /**
     * Reused by sunDirection so the per-frame lighting upload allocates no vector.
     */
    private final Vector3f sunScratch = new Vector3f();

    // Cloud layer: clouds.png alpha baked once into CPU cells; the mesh is rebuilt every frame with
    // exposed-face culling.
    private GpuBuffer cloudBuffer;
    /**
     * Index count of the last cloud mesh; 0 skips the cloud pass.
     */
    private int cloudCount;
    /**
     * Row-major cloudW by cloudH grid, true where the cloud texture pixel alpha exceeds 10; null
     * until baked or if loading failed.
     */
    private boolean[] cloudCells;
    private int cloudW, cloudH;
    /**
     * Set before the first load attempt so a failing resource is not retried.
     */
    private boolean cloudLoadTried;

    // Selection highlight state (block coords, inclusive).
    private boolean highlightOn;
    /**
     * Inclusive block coordinates; writeSelUbo adds 1 to the max corner on upload.
     */
    private int hlMinX, hlMinY, hlMinZ, hlMaxX, hlMaxY, hlMaxZ;
    /**
     * Registered once and re-pointed whenever the render target's colour attachment is created
     * again.
     */
    private final FboTexture fboTexture = new FboTexture();
    /**
     * Offscreen target with colour and depth attachments, sized to viewport times ss.
     */
    private TextureTarget fbo;
    /**
     * Guards the one-time texture manager registration in ensureSize.
     */
    private boolean registered;
    /**
     * Pixel size of the target after supersampling, used for the projection aspect ratio.
     */
    private int rw, rh;
    // Supersample factor: the target renders at ss times the viewport size.
    private int ss = 2;

    private GpuBuffer hmBuffer;     // persistent heightmap buffer, reused while the new mesh fits
    /**
     * Index count of the heightmap mesh; 0 skips the heightmap draw.
     */
    private int hmCount;
    // Per-chunk detail meshes near the detail center, built a few per frame into persistent per-chunk buffers.
    private final Map<Long, ChunkGpu> chunkGpu = new HashMap<>();
    /**
     * FIFO of packed chunk keys waiting for a mesh build; filled by scanDetail and consumed by
     * drainDetail.
     */
    private final ArrayDeque<Long> buildQueue = new ArrayDeque<>();
    /**
     * Mirrors buildQueue so a key is queued at most once.
     */
    private final HashSet<Long> queued = new HashSet<>();
    /**
     * True while buildQueue still holds keys after a scan or drain.
     */
    private boolean detailPending;
    /**
     * Compared with != in render3D, so any different key instance counts as a dimension change.
     */
    private ResourceKey<Level> lastDim;
    /**
     * A switch from false to true forces a detail scan on the next frame.
     */
    private boolean lastUseDetail;
    /**
     * Scratch clip-space vector reused by chunkVisible for every corner.
     */
    private final Vector4f cullScratch = new Vector4f();
    // Detail chunks that pass the frustum cull this frame.
    private final ArrayList<ChunkGpu> visibleScratch = new ArrayList<>();

    /**
     * Identifier that callers pass to the texture manager or blit code to draw this view.
     */
    public Identifier id() {
        return id;
    }

    /**
     * Clamps to 1 or 2, so 0 becomes 1 and 3 becomes 2; the new size applies at the next
     * ensureSize.
     */
    public void setSupersample(int factor) {
        this.ss = Math.max(1, Math.min(2, factor));
    }

    public int supersample() {
        return ss;
    }

    /**
     * Only stores the box; it reaches the GPU on the next render3D through writeSelUbo, and
     * on=false uploads enabled=0.
     */
    public void setHighlightBox(boolean on, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.highlightOn = on;
        this.hlMinX = minX;
        this.hlMinY = minY;
        this.hlMinZ = minZ;
        this.hlMaxX = maxX;
        this.hlMaxY = maxY;
        this.hlMaxZ = maxZ;
    }

    // Writes the selection box to its UBO; the max corner is made exclusive.
    private GpuBufferSlice writeSelUbo() {
        // The buffer is created once, with COPY_DST so the per-frame write below is allowed.
        if (selUbo == null) {
            selUbo = RenderSystem.getDevice().createBuffer(() -> "wdl selection UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, SEL_UBO_SIZE);
            selSlice = selUbo.slice(0, SEL_UBO_SIZE);
        }
        // The enable flag rides in the w component of the min corner so the shader can test one
        // float.
        float enabled = this.highlightOn ? 1.0f : 0.0f;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // With the max corner made exclusive, a box spanning blocks 5..7 uploads min 5 and max
            // 8, so the far face of block 7 is covered.
            ByteBuffer bytes = Std140Builder.onStack(stack, SEL_UBO_SIZE)
                    .putVec4(this.hlMinX, this.hlMinY, this.hlMinZ, enabled)
                    .putVec4(this.hlMaxX + 1, this.hlMaxY + 1, this.hlMaxZ + 1, HIGHLIGHT_STRENGTH)
                    .putVec4(HIGHLIGHT_R, HIGHLIGHT_G, HIGHLIGHT_B, 0.0f)
                    .get();
            // Written before any pass that binds the slice, so every voxel pass this frame sees
            // the current box.
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(selUbo.slice(), bytes);
        }
        return selSlice;
    }

    /**
     * Uploads sun direction with the enable flag, strength with the ambient term, and the eye
     * position, in the same lazy-create and rewrite pattern as writeSelUbo.
     */
    private GpuBufferSlice writeLightUbo(ResourceKey<Level> dimension, ClientLevel world, double eyeX, double eyeY, double eyeZ) {
        if (lightUbo == null) {
            lightUbo = RenderSystem.getDevice().createBuffer(() -> "wdl light UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, LIGHT_UBO_SIZE);
            lightSlice = lightUbo.slice(0, LIGHT_UBO_SIZE);
        }
        // Config is read every frame, so toggling lighting or changing strength applies without
        // rebuilding meshes.
        WdlConfig cfg = WdlConfig.get();
        float enabled = cfg.dynamicLighting ? 1.0f : 0.0f;
        sunDirection(dimension, world, sunScratch);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The eye position travels as floats, so very large world coordinates lose precision
            // here.
            ByteBuffer bytes = Std140Builder.onStack(stack, LIGHT_UBO_SIZE)
                    .putVec4(sunScratch.x, sunScratch.y, sunScratch.z, enabled)
                    .putVec4((float) cfg.lightStrength, LIGHT_AMBIENT, 0.0f, 0.0f)
                    .putVec4((float) eyeX, (float) eyeY, (float) eyeZ, 0.0f)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(lightUbo.slice(), bytes);
        }
        return lightSlice;
    }

    // Unit direction to the synthetic sun: follows the overworld clock in the overworld, fixed elsewhere.
    private static void sunDirection(ResourceKey<Level> dimension, ClientLevel world, Vector3f out) {
        // Without an overworld level there is no clock to follow, so a fixed tilted direction is
        // used.
        if (!Level.OVERWORLD.equals(dimension) || world == null) {
            out.set(0.35f, 0.90f, 0.30f);
        } else {
            // Shifts the day clock by a quarter day: at time 6000, t = 0, so d = 0, e = 0 and ang
            // = 0, giving elev = 1 and the sun straight overhead.
            double t = world.getOverworldClockTime() / 24000.0 - 0.25;
            // Fractional part in [0, 1), which also handles negative t: time 0 gives t = -0.25 and
            // d = 0.75.
            double d = t - Math.floor(t);
            // Eases d so the angle moves unevenly over the day; at d = 0.5, e = 0.5 and celestial
            // = (1 + 0.5) / 3 = 0.5.
            double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
            double celestial = (d * 2.0 + e) / 3.0;
            double ang = celestial * (Math.PI * 2.0);
            float azim = (float) Math.sin(ang);
            float elev = (float) Math.cos(ang);
            // At time 18000, ang = PI and elev = -1, which is clamped to SUN_MIN_ELEVATION, so the
            // light never comes from below; the fixed 0.45 z keeps some tilt.
            out.set(azim * 0.70f, Math.max(elev, SUN_MIN_ELEVATION), 0.45f);
        }
        // Normalised so the shader receives a unit vector whatever the clamp did to the
        // components.
        out.normalize();
    }

    /**
     * The target is sized in pixels of viewport times ss, with at least 1 per axis, so a
     * zero-sized viewport still gets a valid target.
     */
    private void ensureSize(int w, int h) {
        int wantW = Math.max(1, w * ss);
        int wantH = Math.max(1, h * ss);
        if (fbo == null) {
            // The depth attachment is required because render3D reads getDepthTextureView for
            // every pass.
            fbo = new TextureTarget("wdl-map3d", wantW, wantH, true, GpuFormat.RGBA8_UNORM);
            pointTexture();
        } else if (fbo.width != wantW || fbo.height != wantH) {
            fbo.resize(wantW, wantH);
            // The color attachment is recreated on resize; re-point so the blit reads the live handle.
            pointTexture();
        }
        // Registered once; later resizes only re-point fboTexture, so the id stays valid.
        if (!registered) {
            Minecraft.getInstance().getTextureManager().register(id, fboTexture);
            registered = true;
        }
        // Recorded after the resize so the projection aspect below matches the real target size.
        rw = wantW;
        rh = wantH;
    }

    /**
     * Converts packed ARGB to float RGBA; for example 0x80FF0000 becomes (1, 0, 0, about 0.5).
     */
    private static Vector4f clearColor(int argb) {
        // Alpha uses >>> so the sign bit of an opaque colour does not leak into the result; the
        // other channels are masked after >>.
        return new Vector4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
    }

    // Point the blit texture at the live color attachment.
    private void pointTexture() {
        // Must run after every create or resize, since the registered texture otherwise holds the
        // old attachment.
        fboTexture.point(fbo.getColorTexture(), fbo.getColorTextureView());
    }

    // Dynamic transforms with the view matrix as model-view, a white color modulator and no model offset.
    private GpuBufferSlice writeDynTransforms(Matrix4f view) {
        // The view matrix goes in as model-view with an identity texture matrix, so vertices are
        // in world coordinates.
        return RenderSystem.getDynamicUniforms().writeTransform(view, new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f());
    }

    /**
     * Draws one frame of the map: sizes the target, refreshes the heightmap and detail meshes as
     * requested, culls detail chunks, then runs the clear and heightmap pass, the three voxel
     * passes and clouds, restoring the global projection at the end.
     */
    public void render3D(int w, int h, Matrix4f view, double eyeX, double eyeY, double eyeZ,
                         double detailCenterX, double detailCenterZ, double cameraDist,
                         double detailRadius, ResourceKey<Level> dimension, MapTiles tiles, ChunkTracker tracker,
                         VoxelStore voxels, boolean detailed, boolean rebuildHeightmap, boolean rebuildDetail,
                         ClientLevel actorWorld, LocalPlayer actorSelf, boolean actorsEntities, boolean actorsPlayers, boolean actorsSelf) {
        // Must run first, since the aspect ratio below reads rw and rh.
        ensureSize(w, h);
        // Near and far are passed as 30000 and 0.1, which flips the depth mapping to match the 0.0
        // depth clear and the GREATER_THAN_OR_EQUAL tests; isZZeroToOne picks the device's clip
        // depth range.
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(WdlConfig.get().fov3d), (float) rw / (float) rh, 30000f, 0.1f,
                RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
        if (projUbo == null) {
            projUbo = new ProjectionMatrixBuffer("wdl map3d");
        }
        // Yields the slice holding this frame's projection, set as the global projection before
        // the passes.
        GpuBufferSlice projSlice = projUbo.getBuffer(proj);
        GpuBufferSlice dynTransforms = writeDynTransforms(view);

        boolean dimChanged = dimension != lastDim;
        if (dimChanged) {
            // Chunk keys carry no dimension, so every mesh from the old dimension must go before
            // any lookups.
            clearChunkGpu();
        }
        // Detail needs the caller's flag, voxel data and a camera closer than
        // DETAIL_MAX_CAMERA_DIST; otherwise the heightmap alone draws the world.
        boolean useDetail = detailed && voxels != null && cameraDist < DETAIL_MAX_CAMERA_DIST;
        // Between rebuilds the old heightmap mesh is drawn as is, including its frustum culling,
        // which was done with the matrices of that rebuild.
        if (rebuildHeightmap || dimChanged) {
            rebuildHeightmap(proj, view, detailCenterX, detailCenterZ, cameraDist, detailRadius,
                    dimension, tiles, tracker, voxels, useDetail);
        }
        if (useDetail) {
            // The scan re-decides membership only when asked; the drain runs every frame so queued
            // chunks keep streaming in.
            if (rebuildDetail || dimChanged || !lastUseDetail) {
                scanDetail(detailCenterX, detailCenterZ, detailRadius, dimension, tracker, voxels);
            }
            // Runs even without a scan, so a long queue drains across frames at
            // MAX_CHUNK_BUILDS_PER_FRAME per frame.
            drainDetail(dimension, tracker, voxels);
        } else if (!chunkGpu.isEmpty()) {
            clearChunkGpu();
        }
        // Remembered so the next frame detects switching detail on and changing dimension.
        lastUseDetail = useDetail;
        lastDim = dimension;

        // Re-fetched every frame since the atlas can be reloaded.
        AbstractTexture atlasTexture = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        // The view may differ from frame to frame, so it is read fresh along with the sampler used
        // below.
        GpuTextureView atlas = atlasTexture.getTextureView();
        GpuTextureView colorView = fbo.getColorTextureView();
        GpuTextureView depthView = fbo.getDepthTextureView();

        // Combined clip matrix used only for culling; the GPU gets projection and view separately.
        Matrix4f mvp = new Matrix4f(proj).mul(view);

        // Frustum-cull the detail chunks once; the three draw stages below share the result.
        visibleScratch.clear();
        // Starts at the heightmap count so the one index buffer also covers the heightmap draw.
        int maxCount = hmCount;
        // Each chunk is tested once here, and its three streams are then drawn from visibleScratch
        // without another test.
        for (ChunkGpu cg : chunkGpu.values()) {
            if (chunkVisible(mvp, cg.baseX, cg.baseZ)) {
                visibleScratch.add(cg);
                if (cg.opaqueCount > maxCount) {
                    maxCount = cg.opaqueCount;
                }
                if (cg.cutoutCount > maxCount) {
                    maxCount = cg.cutoutCount;
                }
                if (cg.transCount > maxCount) {
                    maxCount = cg.transCount;
                }
            }
        }
        // Shared sequential index buffer, sized for the largest draw.
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Requested for maxCount indices, so every draw this frame can share this buffer.
        GpuBuffer indexBuffer = sequential.getBuffer(maxCount);
        IndexType indexType = sequential.type();

        // The global projection is replaced for these passes and put back by
        // restoreProjectionMatrix at the end of the method.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projSlice, ProjectionType.PERSPECTIVE);

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Both uniform buffers are written before the first pass so all voxel passes read the same
        // values.
        GpuBufferSlice selUniform = writeSelUbo();
        GpuBufferSlice lightUniform = writeLightUbo(dimension, actorWorld, eyeX, eyeY, eyeZ);
        // This pass always runs: it clears colour to the dimension's sky colour and depth to 0.0,
        // the far value under reversed depth, even when no heightmap exists.
        try (RenderPass pass = encoder.createRenderPass(() -> "wdl map3d heightmap", colorView,
                Optional.of(clearColor(skyColor(dimension))), depthView, OptionalDouble.of(0.0))) {
            // Clears to the sky color, then draws the heightmap.
            if (hmBuffer != null && hmCount > 0) {
                // The heightmap needs no atlas, selection or light uniforms; it draws vertex
                // colours with the shared sequential indices.
                pass.setPipeline(COLOR_PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynTransforms);
                pass.setVertexBuffer(0, hmBuffer.slice());
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.drawIndexed(hmCount, 1, 0, 0, 0);
            }
        }

        // When no detail chunk is visible, all three voxel passes are skipped and only the clear,
        // heightmap and clouds remain.
        if (!visibleScratch.isEmpty()) {
            // Empty clear options keep the colour and depth left by the heightmap pass, so voxels
            // depth-test against it.
            try (RenderPass pass = encoder.createRenderPass(() -> "wdl map3d voxels", colorView,
                    Optional.empty(), depthView, OptionalDouble.empty())) {
                pass.setPipeline(TEXTURED_PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynTransforms);
                pass.setUniform("WdlSel", selUniform);
                pass.setUniform("WdlLight", lightUniform);
                // The atlas sampler is taken from the texture object each frame, alongside its
                // view.
                pass.bindTexture("Sampler0", atlas, atlasTexture.getSampler());
                pass.setIndexBuffer(indexBuffer, indexType);
                for (ChunkGpu cg : visibleScratch) {
                    // A stream whose last build produced nothing keeps its buffer but has count 0,
                    // so it is skipped here.
                    if (cg.opaque != null && cg.opaqueCount != 0) {
                        pass.setVertexBuffer(0, cg.opaque.slice());
                        pass.drawIndexed(cg.opaqueCount, 1, 0, 0, 0);
                    }
                }
            }

            // Cutout blocks.
            try (RenderPass pass = encoder.createRenderPass(() -> "wdl map3d cutout", colorView,
                    Optional.empty(), depthView, OptionalDouble.empty())) {
                // Cutout writes depth like the opaque pass, so the translucent pass tests against
                // both.
                pass.setPipeline(CUTOUT_PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynTransforms);
                pass.setUniform("WdlSel", selUniform);
                pass.setUniform("WdlLight", lightUniform);
                pass.bindTexture("Sampler0", atlas, atlasTexture.getSampler());
                pass.setIndexBuffer(indexBuffer, indexType);
                for (ChunkGpu cg : visibleScratch) {
                    if (cg.cutout != null && cg.cutoutCount != 0) {
                        pass.setVertexBuffer(0, cg.cutout.slice());
                        pass.drawIndexed(cg.cutoutCount, 1, 0, 0, 0);
                    }
                }
            }

            // Translucent blocks (glass/water): depth-tested but not depth-written.
            try (RenderPass pass = encoder.createRenderPass(() -> "wdl map3d translucent", colorView,
                    Optional.empty(), depthView, OptionalDouble.empty())) {
                // Translucent geometry depth-tests against everything drawn before it but writes
                // no depth, so overlapping translucent faces all blend.
                pass.setPipeline(TRANSLUCENT_PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynTransforms);
                pass.setUniform("WdlSel", selUniform);
                pass.setUniform("WdlLight", lightUniform);
                pass.bindTexture("Sampler0", atlas, atlasTexture.getSampler());
                pass.setIndexBuffer(indexBuffer, indexType);
                for (ChunkGpu cg : visibleScratch) {
                    if (cg.trans != null && cg.transCount != 0) {
                        pass.setVertexBuffer(0, cg.trans.slice());
                        pass.drawIndexed(cg.transCount, 1, 0, 0, 0);
                    }
                }
            }
        }

        // A fresh transform slice is written for clouds, which draw last and are occluded by
        // terrain through the depth test.
        renderClouds(encoder, colorView, depthView, writeDynTransforms(view), actorWorld,
                dimension, eyeX, eyeY, eyeZ);
        // Pairs with backupProjectionMatrix above so later rendering sees its own projection.
        RenderSystem.restoreProjectionMatrix();
    }

    // Clouds from the clouds.png alpha at a fixed altitude, overworld only. Mode 1 draws one flat quad per
    // cell; mode 2 and up draws top and bottom faces plus darkened walls on exposed sides.
    private void renderClouds(CommandEncoder encoder, GpuTextureView colorView, GpuTextureView depthView,
                              GpuBufferSlice dynTransforms, ClientLevel world, ResourceKey<Level> dimension,
                              double eyeX, double eyeY, double eyeZ) {
        // Mode 0 or below disables clouds; 1 is flat, 2 and up is the boxed variant.
        int mode = WdlConfig.get().cloudMode;
        if (mode <= 0 || world == null) {
            return;
        }
        // Partial tick makes the scroll move smoothly between game ticks.
        float tickDelta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (!Level.OVERWORLD.equals(dimension)) {
            return; // clouds only in the overworld
        }
        // Fixed cloud altitude in world blocks, the bottom face height.
        float cloudY = 192.33f;
        // White RGB with zero alpha; buildClouds ORs CLOUD_ALPHA in, so this alpha is never used.
        int color = 0x00FFFFFF;
        // Bakes on the first call only; after a failure cloudCells stays null and the check below
        // returns.
        ensureCloudCells();
        if (cloudCells == null) {
            return;
        }
        // Scroll offset in blocks: at clock time 1000 with no partial tick it is 1000 * 0.03 = 30.
        float scroll = (world.getOverworldClockTime() + tickDelta) * CLOUD_SPEED;
        try (Scratch scratch = new Scratch(DefaultVertexFormat.POSITION_COLOR)) {
            // The mesh is rebuilt every frame because both the eye position and the scroll change
            // it.
            buildClouds(scratch.builder, eyeX, eyeZ, cloudY, color, scroll, mode >= 2);
            MeshData built = scratch.builder.build();
            // A null build means no cloud quads, and the zero count skips the pass below.
            cloudCount = built != null ? built.drawState().indexCount() : 0;
            // Keeps the old buffer if the new mesh fits, so steady cloud coverage does not
            // reallocate each frame.
            cloudBuffer = uploadPersistent(cloudBuffer, built, "wdl clouds");
            if (built != null) {
                built.close();
            }
        }
        if (cloudCount == 0) {
            return;
        }
        // Requested separately because clouds may need more indices than the largest terrain draw.
        RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer index = seq.getBuffer(cloudCount);
        // No clear, so clouds blend over the terrain already in the target.
        try (RenderPass pass = encoder.createRenderPass(() -> "wdl map3d clouds", colorView,
                Optional.empty(), depthView, OptionalDouble.empty())) {
            pass.setPipeline(CLOUD_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynTransforms);
            pass.setVertexBuffer(0, cloudBuffer.slice());
            pass.setIndexBuffer(index, seq.type());
            pass.drawIndexed(cloudCount, 1, 0, 0, 0);
        }
    }

    /**
     * Builds cloud quads for every cloudy cell in a square of about CLOUD_RADIUS around the eye,
     * using darker shades for the bottom and walls, which are emitted only where the neighbouring
     * cell is clear.
     */
    private void buildClouds(BufferBuilder bb, double eyeX, double eyeZ, float cloudY, int color,
                             float scroll, boolean fancy) {
        int rgb = color & 0x00FFFFFF;
        int top = (CLOUD_ALPHA << 24) | rgb;
        // Bottom at 72 percent brightness: a 255 channel becomes 183 after truncation.
        int bottom = (CLOUD_ALPHA << 24) | scaleRgb(rgb, 0.72f);
        int sideNS = (CLOUD_ALPHA << 24) | scaleRgb(rgb, 0.90f); // north/south walls
        int sideEW = (CLOUD_ALPHA << 24) | scaleRgb(rgb, 0.80f); // east/west walls
        // The x range is shifted by scroll so the window stays centred on the eye while cells
        // slide: eyeX = 0 and scroll = 30 give floor(-18.5) = -19 to ceil(13.5) = 14.
        int txMin = (int) Math.floor((eyeX - CLOUD_RADIUS - scroll) / CLOUD_CELL);
        int txMax = (int) Math.ceil((eyeX + CLOUD_RADIUS - scroll) / CLOUD_CELL);
        // Clouds scroll only along x, so the z range uses the eye position alone.
        int tzMin = (int) Math.floor((eyeZ - CLOUD_RADIUS) / CLOUD_CELL);
        int tzMax = (int) Math.ceil((eyeZ + CLOUD_RADIUS) / CLOUD_CELL);
        float yB = cloudY;
        float yT = cloudY + CLOUD_THICK;
        for (int tz = tzMin; tz <= tzMax; tz++) {
            for (int tx = txMin; tx <= txMax; tx++) {
                // Cell lookups wrap through cloudyAt, so the pattern repeats every cloudW by
                // cloudH cells.
                if (!cloudyAt(tx, tz)) {
                    continue;
                }
                // Adds the scroll back so each cell's world position drifts with time while its
                // texture index stays fixed.
                float x0 = tx * CLOUD_CELL + scroll, x1 = x0 + CLOUD_CELL;
                float z0 = tz * CLOUD_CELL, z1 = z0 + CLOUD_CELL;
                // Flat mode emits a single upward quad at the bottom height and no walls.
                if (!fancy) {
                    quad(bb, x0, yB, z0, x1, yB, z0, x1, yB, z1, x0, yB, z1, top);
                    continue;
                }
                // Boxed mode draws a top face at yT and a bottom face at yB with the vertex order
                // reversed.
                quad(bb, x0, yT, z0, x1, yT, z0, x1, yT, z1, x0, yT, z1, top);
                quad(bb, x0, yB, z1, x1, yB, z1, x1, yB, z0, x0, yB, z0, bottom);
                // Walls only where the neighbour cell is clear (shared faces culled).
                if (!cloudyAt(tx, tz - 1)) {
                    // North wall on the z0 edge; the matching south wall on z1 follows the same
                    // test.
                    quad(bb, x0, yB, z0, x1, yB, z0, x1, yT, z0, x0, yT, z0, sideNS);
                }
                if (!cloudyAt(tx, tz + 1)) {
                    quad(bb, x1, yB, z1, x0, yB, z1, x0, yT, z1, x1, yT, z1, sideNS);
                }
                if (!cloudyAt(tx - 1, tz)) {
                    // West wall on the x0 edge, shaded with the east/west colour.
                    quad(bb, x0, yB, z1, x0, yB, z0, x0, yT, z0, x0, yT, z1, sideEW);
                }
                if (!cloudyAt(tx + 1, tz)) {
                    quad(bb, x1, yB, z0, x1, yB, z1, x1, yT, z1, x1, yT, z0, sideEW);
                }
            }
        }
    }

    /**
     * Wraps any cell index onto the texture with floorMod, so tx = -1 maps to column cloudW - 1.
     */
    private boolean cloudyAt(int tx, int tz) {
        // Before baking, or after a failed load, every cell reads as clear.
        if (cloudCells == null) {
            return false;
        }
        int px = Math.floorMod(tx, cloudW);
        int pz = Math.floorMod(tz, cloudH);
        return cloudCells[pz * cloudW + px];
    }

    /**
     * Truncating per-channel scale returning RGB only; callers OR the alpha back in.
     */
    private static int scaleRgb(int rgb, float f) {
        int r = clamp255((int) (((rgb >> 16) & 0xFF) * f));
        int g = clamp255((int) (((rgb >> 8) & 0xFF) * f));
        int b = clamp255((int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    // Bakes the clouds.png alpha into cells. Tried only once, so a broken pack doesn't log the same error
    // every frame.
    private void ensureCloudCells() {
        // Returns at once after the first attempt, whether it succeeded or not.
        if (cloudCells != null || cloudLoadTried) {
            return;
        }
        // Set before loading, so an exception below still counts as the one attempt.
        cloudLoadTried = true;
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(CLOUD_TEXTURE);
        if (res.isEmpty()) {
            return;
        }
        // Try-with-resources closes both the stream and the native image, even when reading fails.
        try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
            int w = img.getWidth(), h = img.getHeight();
            boolean[] cells = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The top byte of the pixel is its alpha here; only values above 10 count as
                    // cloud.
                    int alpha = (img.getPixel(x, y) >>> 24) & 0xFF;
                    cells[y * w + x] = alpha > 10;
                }
            }
            // The fields are assigned only after the whole loop, so a failure leaves cloudCells
            // null and never half-filled.
            cloudW = w;
            cloudH = h;
            cloudCells = cells;
        } catch (Throwable t) {
            WorldDownloaderClient.LOGGER.error("[WDL] Failed to load clouds.png for the 3D map", t);
        }
    }

    /**
     * Rebuilds the whole heightmap mesh from every map tile of the dimension into one builder and
     * uploads it to the persistent heightmap buffer, updating hmCount.
     */
    private void rebuildHeightmap(Matrix4f proj, Matrix4f view, double detailCenterX, double detailCenterZ,
                                  double cameraDist, double detailRadius, ResourceKey<Level> dimension,
                                  MapTiles tiles, ChunkTracker tracker, VoxelStore voxels, boolean useDetail) {
        // Squared radius so the per-tile test needs no square root.
        double detailRadiusSq = detailRadius * detailRadius;
        // Column quads for every tile; chunks covered by detail meshes are skipped so nothing is drawn
        // twice, and chunks outside the frustum are culled.
        Matrix4f mvp = new Matrix4f(proj).mul(view);
        // One builder holds every tile's quads; the running count passed through emitHeightmap
        // enforces the vertex cap.
        try (Scratch scratch = new Scratch(DefaultVertexFormat.POSITION_COLOR)) {
            BufferBuilder hmB = scratch.builder;
            int hmVerts = 0;
            // Iterates the tiles of this dimension; tile keys are packed chunk positions.
            for (Map.Entry<Long, MapTiles.Tile> entry : tiles.entries(dimension)) {
                long key = entry.getKey();
                int chunkX = ChunkPos.getX(key);
                int chunkZ = ChunkPos.getZ(key);
                MapTiles.Tile tile = entry.getValue();
                // Chunk to block origin: chunk -3 gives block -48, since << 4 keeps the sign.
                int baseX = chunkX << 4;
                int baseZ = chunkZ << 4;
                // Same detail radius test the detail scan uses.
                double dx = (baseX + 8) - detailCenterX;
                // Distance from the chunk centre (origin + 8) to the detail centre, the same
                // measure scanDetail uses.
                double dz = (baseZ + 8) - detailCenterZ;
                double distSq = dx * dx + dz * dz;
                // A tile is drawn when detail is off, when it lies outside the radius, or when it
                // has no voxel data; an in-radius chunk with voxel data is left to its detail mesh
                // even before drainDetail has built it.
                if ((!useDetail || distSq > detailRadiusSq || voxels.get(dimension, chunkX, chunkZ) == null)
                        && chunkVisible(mvp, baseX, baseZ)) {
                    // Coarser sampling far away: chunkDist 100 with cameraDist 200 gives 200,
                    // which picks step 4.
                    int step = stepFor(Math.sqrt(distSq), cameraDist);
                    boolean saved = tracker.isSaved(dimension, chunkX, chunkZ);
                    // Returns the updated vertex count; a tile that would pass the cap adds
                    // nothing.
                    hmVerts = emitHeightmap(hmB, baseX, baseZ, tile, step, saved, tiles, dimension, hmVerts);
                }
            }
            MeshData hm = hmB.build();
            // A null build (no quads) sets the count to 0, so the stale buffer contents are not
            // drawn.
            hmCount = hm != null ? hm.drawState().indexCount() : 0;
            // The old buffer is kept when the new mesh fits and replaced otherwise.
            hmBuffer = uploadPersistent(hmBuffer, hm, "wdl map3d heightmap");
            // Closed after the upload has copied its vertex bytes.
            if (hm != null) {
                hm.close();
            }
        }
    }

    /**
     * Membership pass: unmounts chunks that left the detail radius or lost their voxel data, and queues
     * afresh the in-radius chunks whose mesh version or saved state is stale.
     */
    private void scanDetail(double detailCenterX, double detailCenterZ, double detailRadius,
                            ResourceKey<Level> dimension, ChunkTracker tracker, VoxelStore voxels) {
        // Squared radius shared by the unmount loop and the queueing loop.
        double detailRadiusSq = detailRadius * detailRadius;
        // Keys queued by an earlier scan may now lie outside the radius, so the queue starts empty.
        buildQueue.clear();
        queued.clear();
        // An explicit iterator allows removing entries while walking the map.
        for (Iterator<Map.Entry<Long, ChunkGpu>> it = chunkGpu.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, ChunkGpu> e = it.next();
            long key = e.getKey();
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            // Chunk centre relative to the detail centre; the circle test matches
            // rebuildHeightmap's.
            double dx = (cx << 4) + 8 - detailCenterX;
            double dz = (cz << 4) + 8 - detailCenterZ;
            VoxelChunk voxel = voxels.get(dimension, cx, cz);
            if (voxel == null || dx * dx + dz * dz > detailRadiusSq) {
                // GPU buffers are freed before the entry leaves the map, since nothing else holds
                // them.
                e.getValue().close();
                it.remove();
                // Drop the CPU mesh as well.
                if (voxel != null) {
                    // Only when the voxel chunk still exists; a missing one has no CPU mesh to
                    // drop.
                    voxel.clearMesh();
                }
            }
        }
        // Bounding square of chunk indices: centre 100 and radius 40 give chunks floor(60 / 16) =
        // 3 to floor(140 / 16) = 8.
        int cxMin = (int) Math.floor((detailCenterX - detailRadius) / 16.0);
        int cxMax = (int) Math.floor((detailCenterX + detailRadius) / 16.0);
        int czMin = (int) Math.floor((detailCenterZ - detailRadius) / 16.0);
        int czMax = (int) Math.floor((detailCenterZ + detailRadius) / 16.0);
        for (int cz = czMin; cz <= czMax; cz++) {
            for (int cx = cxMin; cx <= cxMax; cx++) {
                double dx = (cx << 4) + 8 - detailCenterX;
                double dz = (cz << 4) + 8 - detailCenterZ;
                // Trims the square to a circle using the chunk centre.
                if (dx * dx + dz * dz > detailRadiusSq) {
                    continue;
                }
                VoxelChunk voxel = voxels.get(dimension, cx, cz);
                if (voxel == null) {
                    continue;
                }
                long key = ChunkPos.pack(cx, cz);
                ChunkGpu cg = chunkGpu.get(key);
                boolean saved = tracker.isSaved(dimension, cx, cz);
                // Stale when never built, when the voxel mesh version has moved on, or when the
                // saved state changed and the dimming must flip; a fresh ChunkGpu has builtVersion
                // -1.
                boolean stale = cg == null || cg.builtVersion != voxel.meshVersion() || cg.builtSaved != saved;
                // add returns false for a key already queued, so duplicates never enter
                // buildQueue.
                if (stale && queued.add(key)) {
                    buildQueue.add(key);
                }
            }
        }
        // Pending whenever the scan left any work for drainDetail.
        detailPending = !buildQueue.isEmpty();
    }

    /**
     * Builds and uploads up to {@link #MAX_CHUNK_BUILDS_PER_FRAME} queued chunk meshes. Each entry was
     * already found stale by {@link #scanDetail}.
     */
    private void drainDetail(ResourceKey<Level> dimension, ChunkTracker tracker, VoxelStore voxels) {
        // Counts built chunks only; dropped keys below do not use it up.
        int budget = MAX_CHUNK_BUILDS_PER_FRAME;
        while (budget > 0 && !buildQueue.isEmpty()) {
            // A polled key is no longer waiting, so it leaves queued too and a later scan may queue
            // it again.
            long key = buildQueue.poll();
            queued.remove(key);
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            VoxelChunk voxel = voxels.get(dimension, cx, cz);
            // Voxel data vanished since the scan, so any mesh for the key is freed and the key is
            // skipped.
            if (voxel == null) {
                ChunkGpu old = chunkGpu.remove(key);
                if (old != null) {
                    old.close();
                }
                continue;
            }
            // Called before the mesh arrays are read below, with the store and position as
            // arguments.
            voxel.ensureMesh(voxels, dimension, cx, cz);
            boolean saved = tracker.isSaved(dimension, cx, cz);
            // Reuses an existing entry so its three buffers can be rewritten in place.
            ChunkGpu cg = chunkGpu.computeIfAbsent(key, k -> new ChunkGpu());
            // Block-space origin that chunkVisible reads for culling.
            cg.baseX = cx << 4;
            cg.baseZ = cz << 4;
            // Recorded so the next scan can compare saved state and mesh version to decide
            // staleness.
            cg.builtSaved = saved;
            cg.builtVersion = voxel.meshVersion();
            // Each stream reuses its own buffer; the last argument picks which count field
            // buildStream sets.
            cg.opaque = buildStream(cg.opaque, voxel.meshVerts(), voxel.meshUV(), voxel.meshColors(), saved, "wdl chunk opaque", cg, 0);
            cg.cutout = buildStream(cg.cutout, voxel.meshVertsCutout(), voxel.meshUVCutout(), voxel.meshColorsCutout(), saved, "wdl chunk cutout", cg, 1);
            cg.trans = buildStream(cg.trans, voxel.meshVertsTranslucent(), voxel.meshUVTranslucent(), voxel.meshColorsTranslucent(), saved, "wdl chunk trans", cg, 2);
            budget--;
        }
        detailPending = !buildQueue.isEmpty();
    }

    // Uploads one mesh stream as a quad buffer, drawn with the shared sequential index buffer.
    // stream selects the count field: 0 opaque, 1 cutout, 2 translucent.
    private GpuBuffer buildStream(GpuBuffer existing, float[] verts, float[] uv, int[] colors,
                                  boolean saved, String label, ChunkGpu cg, int stream) {
        // The count stays 0 for an empty stream, so that stream's draw is skipped while its buffer
        // is kept for later reuse.
        int count = 0;
        GpuBuffer buf = existing;
        if (colors != null && colors.length > 0) {
            try (Scratch scratch = new Scratch(DefaultVertexFormat.POSITION_TEX_COLOR)) {
                // Starts from 0, so the vertex cap applies to this stream alone.
                emitMesh(scratch.builder, verts, uv, colors, saved, 0);
                MeshData built = scratch.builder.build();
                if (built != null) {
                    count = built.drawState().indexCount();
                    // Replaces the buffer only when the new mesh does not fit the old one.
                    buf = uploadPersistent(existing, built, label);
                    built.close();
                }
            }
        }
        // Sets the count even when nothing was built, which clears a stale count.
        switch (stream) {
            case 0 -> cg.opaqueCount = count;
            case 1 -> cg.cutoutCount = count;
            default -> cg.transCount = count;
        }
        return buf;
    }

    // Drops every per-chunk GPU mesh and any pending work.
    private void clearChunkGpu() {
        // Each entry's buffers are closed before the map is emptied so no GPU memory is left
        // behind.
        for (ChunkGpu cg : chunkGpu.values()) {
            cg.close();
        }
        chunkGpu.clear();
        buildQueue.clear();
        queued.clear();
        detailPending = false;
    }

    // Uploads a freshly built mesh into the given buffer: rewrites in place when the new data fits, else
    // recreates the buffer.
    private static GpuBuffer uploadPersistent(GpuBuffer existing, MeshData built, String label) {
        // Nothing to upload; the caller's zero count keeps the old contents from being drawn.
        if (built == null) {
            return existing;
        }
        ByteBuffer bytes = built.vertexBuffer();
        // Bytes left in the built vertex data, which is the upload size.
        int size = bytes.remaining();
        // Reused when big enough: a 4096-byte buffer takes a 3000-byte mesh in its first 3000
        // bytes, and the tail is not read because draws use the new index count.
        if (existing != null && !existing.isClosed() && existing.size() >= size) {
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(existing.slice(0, size), bytes);
            return existing;
        }
        // Too small or already closed: the old buffer is released before a new one of exact size
        // is made.
        if (existing != null) {
            existing.close();
        }
        // Created from the bytes with COPY_DST so later frames can rewrite it in place.
        return RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, bytes);
    }

    // Emits each mesh quad as 4 vertices. Returns the running vertex count; a mesh that would exceed
    // MAX_STREAM_VERTICES is skipped whole.
    private int emitMesh(BufferBuilder bb, float[] verts, float[] uv, int[] colors, boolean saved, int emitted) {
        // Layout per quad: 12 position floats (4 xyz vertices), 8 UV floats and one colour; a null
        // array or passing the cap emits nothing.
        if (verts == null || uv == null || colors == null || emitted + colors.length * 4 > MAX_STREAM_VERTICES) {
            return emitted;
        }
        for (int f = 0; f < colors.length; f++) {
            // Offsets of quad f: f = 2 reads positions from 24 and UVs from 16.
            int o = f * 12;
            int u = f * 8;
            // One colour per quad, dimmed when the chunk is not saved.
            int color = saved ? colors[f] : dim(colors[f]);
            bb.addVertex(verts[o], verts[o + 1], verts[o + 2]).setUv(uv[u], uv[u + 1]).setColor(color);
            bb.addVertex(verts[o + 3], verts[o + 4], verts[o + 5]).setUv(uv[u + 2], uv[u + 3]).setColor(color);
            bb.addVertex(verts[o + 6], verts[o + 7], verts[o + 8]).setUv(uv[u + 4], uv[u + 5]).setColor(color);
            bb.addVertex(verts[o + 9], verts[o + 10], verts[o + 11]).setUv(uv[u + 6], uv[u + 7]).setColor(color);
        }
        // Adds four vertices for every quad written.
        return emitted + colors.length * 4;
    }

    // Top quad per sampled column plus darker wall quads toward lower neighbours. The sampling stride comes
    // from stepFor.
    private int emitHeightmap(BufferBuilder bb, int baseX, int baseZ, MapTiles.Tile tile, int step,
                              boolean saved, MapTiles tiles, ResourceKey<Level> dimension, int emitted) {
        // Samples per axis: step 4 gives 4, step 16 gives 1.
        int cells = Math.max(1, SIZE / step);
        // Worst case of five quads (top and four walls) per sample is checked up front, so a tile
        // is emitted whole or not at all.
        if (emitted + cells * cells * 5 * 4 > MAX_STREAM_VERTICES) {
            return emitted;
        }
        int added = 0;
        // Samples every step-th column; each sample's quad spans step blocks so the tile stays
        // covered.
        for (int lz = 0; lz < SIZE; lz += step) {
            for (int lx = 0; lx < SIZE; lx += step) {
                // Row-major index into the 16x16 tile arrays.
                int idx = lz * SIZE + lx;
                int color = tile.colors[idx];
                // Zero alpha marks a column without map data, so nothing is drawn there.
                if ((color >>> 24) == 0) {
                    continue;
                }
                int wx = baseX + lx;
                int wz = baseZ + lz;
                int blockTop = tile.heights[idx];
                // The block at height y fills up to y + 1, so the top face sits one above the
                // stored height.
                float top = blockTop + 1f;
                int topColor = saved ? color : dim(color);
                // Top face.
                quad(bb, wx, top, wz, wx + step, top, wz, wx + step, top, wz + step, wx, top, wz + step, topColor);
                added += 4;
                int faceEW = face(color, 0.62f, saved); // east/west walls
                int faceNS = face(color, 0.80f, saved); // north/south walls
                // Lower neighbours get a wall quad down from the sampled top.
                // NO_HEIGHT means unknown: no wall on that side.
                int hE = tiles.heightAt(dimension, wx + step, wz);
                // Walls go only toward lower neighbours, so a step between two columns gets one
                // wall: top 70 and neighbour 64 give a wall from y 71 down to 65.
                if (hE != NO_HEIGHT && hE < blockTop) {
                    float e = hE + 1f;
                    quad(bb, wx + step, top, wz, wx + step, top, wz + step, wx + step, e, wz + step, wx + step, e, wz, faceEW);
                    added += 4;
                }
                int hW = tiles.heightAt(dimension, wx - step, wz);
                if (hW != NO_HEIGHT && hW < blockTop) {
                    float e = hW + 1f;
                    quad(bb, wx, top, wz, wx, top, wz + step, wx, e, wz + step, wx, e, wz, faceEW);
                    added += 4;
                }
                int hN = tiles.heightAt(dimension, wx, wz - step);
                if (hN != NO_HEIGHT && hN < blockTop) {
                    float e = hN + 1f;
                    quad(bb, wx, top, wz, wx + step, top, wz, wx + step, e, wz, wx, e, wz, faceNS);
                    added += 4;
                }
                int hS = tiles.heightAt(dimension, wx, wz + step);
                if (hS != NO_HEIGHT && hS < blockTop) {
                    float e = hS + 1f;
                    quad(bb, wx, top, wz + step, wx + step, top, wz + step, wx + step, e, wz + step, wx, e, wz + step, faceNS);
                    added += 4;
                }
            }
        }
        // Returns the running total including this tile's quads.
        return emitted + added;
    }

    /**
     * Emits the four corners in the given order; the QUADS topology with the shared sequential
     * index buffer turns each group of four into a quad.
     */
    private static void quad(BufferBuilder bb, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, int argb) {
        bb.addVertex(x0, y0, z0).setColor(argb);
        bb.addVertex(x1, y1, z1).setColor(argb);
        bb.addVertex(x2, y2, z2).setColor(argb);
        bb.addVertex(x3, y3, z3).setColor(argb);
    }

    // Conservative frustum test for one chunk column (16x16 footprint, CULL_Y_MIN..CULL_Y_MAX): hidden only
    // if all 8 corners lie outside the same clip plane. The far plane is not tested.
    private boolean chunkVisible(Matrix4f clip, int baseX, int baseZ) {
        // Per-plane counts of corners outside; a plane reaching 8 hides the chunk.
        int outL = 0, outR = 0, outB = 0, outT = 0, outN = 0;
        for (int c = 0; c < 8; c++) {
            // Bits 0, 1 and 2 of c pick the x, y and z extremes of the box, covering all 8
            // corners.
            float x = (c & 1) == 0 ? baseX : baseX + SIZE;
            float y = (c & 2) == 0 ? CULL_Y_MIN : CULL_Y_MAX;
            float z = (c & 4) == 0 ? baseZ : baseZ + SIZE;
            cullScratch.set(x, y, z, 1f);
            // Into clip space, where a point is inside a plane when its coordinate lies between -w
            // and w.
            clip.transform(cullScratch);
            float w = cullScratch.w;
            if (cullScratch.x < -w) {
                outL++;
            }
            if (cullScratch.x > w) {
                outR++;
            }
            if (cullScratch.y < -w) {
                outB++;
            }
            if (cullScratch.y > w) {
                outT++;
            }
            if (cullScratch.z < -w) {
                outN++;
            }
        }
        // A box straddling planes while lying outside none of them as a whole is kept, so some
        // hidden chunks still draw.
        return outL != 8 && outR != 8 && outB != 8 && outT != 8 && outN != 8;
    }

    // Per-dimension clear color.
    private static int skyColor(ResourceKey<Level> dimension) {
        // The overworld colour is also the fallback for any other dimension.
        if (Level.NETHER.equals(dimension)) {
            return SKY_NETHER;
        }
        if (Level.END.equals(dimension)) {
            return SKY_END;
        }
        return SKY_OVERWORLD;
    }

    // Heightmap sampling stride from the chunk's distance plus half the camera distance.
    private static int stepFor(double chunkDist, double cameraDist) {
        // Thresholds on chunk distance plus half the camera distance: d = 400 gives 8, d = 50
        // gives 1.
        double d = chunkDist + cameraDist * 0.5;
        if (d > 800) {
            return 16;
        }
        if (d > 360) {
            return 8;
        }
        if (d > 160) {
            return 4;
        }
        if (d > 64) {
            return 2;
        }
        return 1;
    }

    /**
     * Wall shade: scales RGB by factor, forces full alpha, then dims unsaved chunks; 200 at 0.62
     * becomes 124, then 74 when unsaved.
     */
    private static int face(int argb, float factor, boolean saved) {
        int r = clamp255((int) (((argb >> 16) & 0xFF) * factor));
        int g = clamp255((int) (((argb >> 8) & 0xFF) * factor));
        int b = clamp255((int) ((argb & 0xFF) * factor));
        int color = 0xFF000000 | (r << 16) | (g << 8) | b;
        return saved ? color : dim(color);
    }

    /**
     * Keeps a scaled channel within one byte.
     */
    private static int clamp255(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /**
     * Scales RGB by UNSAVED_DIM and keeps alpha: (100, 150, 200) becomes (60, 90, 120).
     */
    private static int dim(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (int) (((argb >> 16) & 0xFF) * UNSAVED_DIM);
        int g = (int) (((argb >> 8) & 0xFF) * UNSAVED_DIM);
        int b = (int) ((argb & 0xFF) * UNSAVED_DIM);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void close() {
        // registered stays true, so a later render3D creates a new target and only re-points the
        // texture already registered.
        if (fbo != null) {
            fbo.destroyBuffers();
            fbo = null;
        }
        closeBuffer(hmBuffer);
        hmBuffer = null;
        hmCount = 0;
        // Frees chunk buffers and empties the queue together.
        clearChunkGpu();
        // Forces a fresh detail scan on the next frame after reopening.
        lastUseDetail = false;
        if (projUbo != null) {
            projUbo.close();
            projUbo = null;
        }
        closeBuffer(selUbo);
        selUbo = null;
        selSlice = null;
        closeBuffer(lightUbo);
        lightUbo = null;
        lightSlice = null;
        closeBuffer(cloudBuffer);
        cloudBuffer = null;
        // Zeroed with the buffer so no draw can refer to freed memory.
        cloudCount = 0;
        // cloudCells stays; only GPU state goes away.
        // Detach the blit texture from the destroyed render target.
        fboTexture.point(null, null);
    }

    /**
     * Accepts null and already-closed buffers, so close() can run in any state.
     */
    private static void closeBuffer(GpuBuffer buffer) {
        if (buffer != null && !buffer.isClosed()) {
            buffer.close();
        }
    }

    // Scratch owns the ByteBufferBuilder behind the BufferBuilder so one try-with-resources block
    // releases the whole build.
    private static final class Scratch implements AutoCloseable {
        /**
         * Owned here and closed in close(), which releases the builder's memory.
         */
        private final ByteBufferBuilder bytes;
        final BufferBuilder builder;

        Scratch(VertexFormat format) {
            // Initial capacity for 1024 quads of the given vertex format.
            this.bytes = new ByteBufferBuilder(format.getVertexSize() * 4 * 1024);
            this.builder = new BufferBuilder(this.bytes, PrimitiveTopology.QUADS, format);
        }

        @Override
        public void close() {
            this.bytes.close();
        }
    }

    // Texture registered with the texture manager that points at the render target's color attachment,
    // sampled with linear filtering and clamp-to-edge.
    private static final class FboTexture extends AbstractTexture {
        /**
         * Passing null detaches the texture and drops the sampler; otherwise a linear
         * clamp-to-edge sampler is attached.
         */
        void point(GpuTexture texture, GpuTextureView view) {
            this.texture = texture;
            this.textureView = view;
            this.sampler = texture == null ? null : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }

        @Override
        public void close() {
            // Only detaches; the render target owns the GPU texture.
            this.texture = null;
            this.textureView = null;
        }
    }

    // Persistent GPU meshes of one detail chunk: a vertex buffer and index count per pass (opaque, cutout,
    // translucent), the mesh version and saved state it was built from, and its world-space origin for culling.
    private static final class ChunkGpu {
        GpuBuffer opaque;
        GpuBuffer cutout;
        GpuBuffer trans;
        int opaqueCount, cutoutCount, transCount;
        /**
         * -1 until the first build, so a fresh entry never matches a mesh version.
         */
        int builtVersion = -1;
        boolean builtSaved;
        int baseX, baseZ;

        /**
         * Counts are zeroed with the buffers so an entry left in a list draws nothing.
         */
        void close() {
            closeBuffer(opaque);
            closeBuffer(cutout);
            closeBuffer(trans);
            opaque = null;
            cutout = null;
            trans = null;
            opaqueCount = cutoutCount = transCount = 0;
        }
    }
}
