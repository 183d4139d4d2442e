/*
 * Captures one chunk column as run-length runs of block state ids and later turns those runs into
 * world-space quad meshes split across opaque, cutout and translucent pools. compute scans each of
 * the 256 columns from the chunk's minimum Y up to the surface heightmap, merging vertically
 * adjacent cells with the same state id and tint into one run. rawIdAt and isSolid answer point
 * queries from those runs. ensureMesh walks every run once, emitting baked model quads,
 * particle-sprite cubes for lava and quadless blocks, and translucent water cubes, and asks the
 * store for neighboring chunks to cull faces and blend fluid heights. clearMesh drops the arrays
 * and bumps a version so the next ensureMesh call rebuilds.
 */
package dev.wdl;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

import org.joml.Vector3fc;

/**
 * Volume image of one chunk column, stored as RLE runs per column from
 * {@link #bottomY} up to the WORLD_SURFACE heightmap top.
 *
 * Block geometry is emitted from the block's baked model quads; blocks without
 * quads and lava are emitted as cubes of their particle sprite, and water as
 * translucent cubes with blended surface heights.
 */
public final class VoxelChunk {

    // Directional face shading multipliers (up, down, north, south, west, east).
    private static final float[] SHADE = {1.0F, 0.5F, 0.8F, 0.8F, 0.6F, 0.6F};
    /**
     * Alpha byte for water faces; every other emitted face uses full alpha 0xFF.
     */
    private static final int WATER_ALPHA = 204; // 80%

    /**
     * World Y of the lowest captured cell; every run start is stored as an offset from this value.
     */
    private final int bottomY;

    // RLE: columnStart has length 257; column i spans [columnStart[i], columnStart[i+1]).
    private final int[] columnStart;
    /**
     * These four arrays are parallel: index k in each describes the same run. Within a column,
     * runs ascend in Y and never overlap, because compute appends them bottom-up.
     */
    private final short[] runStartY; // relative to bottomY
    private final short[] runLength;
    private final int[] runBlock;   // raw block state id, 0 = air
    private final int[] runTint;    // tint RGB, -1 = none
    /**
     * Used for every water face of the chunk, so per-run water tints never reach the mesh.
     */
    private final int waterTint;    // biome water color sampled at the chunk center

    // Opaque mesh: 4 vertices per quad (world xyz, uv) and one ARGB color per quad.
    private float[] meshVerts;
    /**
     * Per quad, meshVerts holds 12 floats and meshUV holds 8, so quad i starts at offset 12i and
     * 8i respectively.
     */
    private float[] meshUV;
    private int[] meshColors;
    // One face index per quad of the opaque mesh.
    private byte[] meshNormals;

    // Subset routed to the cutout pass.
    private float[] meshVertsC;
    private float[] meshUVC;
    private int[] meshColorsC;
    // Subset routed to the translucent pass.
    private float[] meshVertsT;
    private float[] meshUVT;
    private int[] meshColorsT;

    /**
     * Set only after all ten arrays are assigned; because it is volatile, a thread that reads true
     * also sees those array writes.
     */
    private volatile boolean meshBuilt;
    // Bumps whenever the mesh is cleared.
    private int meshVersion;

    /**
     * Takes the arrays as given; columnStart needs 257 entries, with the last one equal to the run
     * count.
     */
    private VoxelChunk(int bottomY, int[] columnStart, short[] runStartY, short[] runLength,
                       int[] runBlock, int[] runTint, int waterTint) {
        this.bottomY = bottomY;
        this.columnStart = columnStart;
        this.runStartY = runStartY;
        this.runLength = runLength;
        this.runBlock = runBlock;
        this.runTint = runTint;
        this.waterTint = waterTint;
    }

    // ========== Query API ==========

    public boolean isSolid(int localX, int worldY, int localZ) {
        // Any non-air run counts, including water and non-full blocks, because compute keeps every
        // block that has a map color.
        return rawIdAt(localX, worldY, localZ) != 0;
    }

    /** Raw block state id of the run containing (localX, worldY, localZ), or 0 = air. */
    public int rawIdAt(int localX, int worldY, int localZ) {
        // A Y above the captured top passes this check but matches no run, so it also yields 0.
        // Example: with bottomY -64, worldY 70 gives rel 134.
        int rel = worldY - bottomY;
        if (rel < 0 || localX < 0 || localX > 15 || localZ < 0 || localZ > 15) return 0;
        // Column index is z*16+x, the same ordering compute writes; for example x=3, z=2 gives 35.
        int col = (localZ << 4) | localX;
        // Linear scan of the column's runs; a Y that falls in a gap between runs is air and drops
        // through to 0.
        for (int k = this.columnStart[col]; k < this.columnStart[col + 1]; k++) {
            int start = this.runStartY[k];
            if (rel >= start && rel < start + this.runLength[k]) return this.runBlock[k];
        }
        return 0;
    }

    public float[] meshVerts() { return this.meshVerts; }
    public float[] meshUV() { return this.meshUV; }
    public int[] meshColors() { return this.meshColors; }
    public byte[] meshNormals() { return this.meshNormals; }

    public float[] meshVertsCutout() { return this.meshVertsC; }
    public float[] meshUVCutout() { return this.meshUVC; }
    public int[] meshColorsCutout() { return this.meshColorsC; }

    public float[] meshVertsTranslucent() { return this.meshVertsT; }
    public float[] meshUVTranslucent() { return this.meshUVT; }
    public int[] meshColorsTranslucent() { return this.meshColorsT; }

    /**
     * Releases every mesh array and clears meshBuilt, so the next ensureMesh call rebuilds from
     * the runs; the version bump lets holders of the old arrays tell they are stale.
     */
    public void clearMesh() {
        this.meshVerts = null;
        this.meshUV = null;
        this.meshColors = null;
        this.meshNormals = null;
        this.meshVertsC = null;
        this.meshUVC = null;
        this.meshColorsC = null;
        this.meshVertsT = null;
        this.meshUVT = null;
        this.meshColorsT = null;
        this.meshBuilt = false;
        this.meshVersion++;
    }

    public int meshVersion() { return this.meshVersion; }

    // ========== Meshing ==========

    /**
     * Build the mesh lazily. Each run's block model is baked to quads; faces
     * whose cull neighbor hides them are skipped. Vertices are in world space.
     */
    public void ensureMesh(VoxelStore store, ResourceKey<Level> levelKey, int chunkX, int chunkZ) {
        // A built mesh is reused until clearMesh runs, even if neighboring chunks have changed
        // since.
        if (this.meshBuilt) return;
        // Converts chunk coordinates to the world block origin; chunkX 3 gives 48, and -1 gives
        // -16.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        // The initial capacities are only sizing hints; the lists grow as needed.
        FloatArrayList vO = new FloatArrayList(8192);   // opaque
        FloatArrayList uvO = new FloatArrayList(4096);
        IntArrayList cO = new IntArrayList(2048);
        ByteArrayList nO = new ByteArrayList(2048);
        FloatArrayList vC = new FloatArrayList(2048);   // cutout
        FloatArrayList uvC = new FloatArrayList(1024);
        IntArrayList cC = new IntArrayList(512);
        ByteArrayList nC = new ByteArrayList(512);
        FloatArrayList vT = new FloatArrayList(2048);   // translucent
        FloatArrayList uvT = new FloatArrayList(1024);
        IntArrayList cT = new IntArrayList(512);
        ByteArrayList nT = new ByteArrayList(512);

        BlockStateModelSet models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // A fixed seed makes model variant picks reproducible. With the same run order, a rebuild
        // draws the same sequence and yields the same geometry.
        RandomSource random = RandomSource.create(42L);
        // Per block-state models; baked quads are geometry-only, tint applies at emit.
        Map<Integer, BlockMesh> cache = new HashMap<>();
        // Water faces use the water model's particle sprite across the whole face, not any baked
        // water quads.
        TextureAtlasSprite waterSprite = models.get(Blocks.WATER.defaultBlockState()).particleMaterial().sprite();

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int col = (z << 4) | x;
                for (int k = this.columnStart[col]; k < this.columnStart[col + 1]; k++) {
                    int start = this.runStartY[k];
                    int len = this.runLength[k];
                    int bid = this.runBlock[k];
                    int tint = this.runTint[k];
                    BlockState state = Block.stateById(bid);
                    // Each distinct state id is baked once per build and shared by all its runs;
                    // the shared random is consumed in first-encounter order.
                    BlockMesh bm = cache.computeIfAbsent(bid, id -> buildBlockMesh(models, random, id));

                    FluidState fluidState = state.getFluidState();
                    Fluid fluid = fluidState.getType();
                    // Also true for waterlogged blocks, which get a water cube in addition to
                    // their own geometry.
                    boolean hasWater = (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER);
                    // Pure water is emitted only as translucent fluid faces.
                    boolean pureWater = state.is(Blocks.WATER);
                    boolean lava = state.is(Blocks.LAVA);
                    // The block's strongest quad layer picks the pool for all of its geometry,
                    // except the grass-overlay case below.
                    ChunkSectionLayer layer = bm.layer();
                    boolean cutout = (layer == ChunkSectionLayer.CUTOUT);
                    boolean translucentSurface = (layer == ChunkSectionLayer.TRANSLUCENT);
                    FloatArrayList mv = translucentSurface ? vT : cutout ? vC : vO;
                    FloatArrayList muv = translucentSurface ? uvT : cutout ? uvC : uvO;
                    IntArrayList mc = translucentSurface ? cT : cutout ? cC : cO;
                    ByteArrayList mn = translucentSurface ? nT : cutout ? nC : nO;

                    for (int r = 0; r < len; r++) {
                        // Cells within a run are emitted one by one, because culling and fluid
                        // heights depend on each cell's neighbors.
                        int y = this.bottomY + start + r;
                        int wx = baseX + x;
                        int wz = baseZ + z;

                        if (hasWater) {
                            // The final false selects water, so only water and flowing water count
                            // toward the blended heights.
                            float[] wc = fluidCorners(store, levelKey, chunkX, chunkZ, wx, y, wz, false);
                            // Water always goes to the translucent pool with the chunk water tint.
                            // sameFluid is true, so faces between two water cells are skipped.
                            emitCube(vT, uvT, cT, nT, waterSprite, this.waterTint, WATER_ALPHA,
                                    wc[0], wc[1], wc[2], wc[3], true, false,
                                    store, levelKey, chunkX, chunkZ, wx, y, wz);
                        }
                        // A plain water block has no geometry beyond its fluid cube.
                        if (pureWater) continue;

                        // Quadless blocks fall back to a textured cube so they still show up.
                        if (lava || bm.quads.length == 0) {
                            // Solid cube (and lava): particle sprite everywhere,
                            // covered sides culled, lava neighbors flow together.
                            float[] c = lava ? fluidCorners(store, levelKey, chunkX, chunkZ, wx, y, wz, true)
                                    : new float[]{1F, 1F, 1F, 1F};
                            // Lava passes sameFluid so lava faces merge; other cubes pass false
                            // and are culled only by solid-render neighbors. Non-lava cubes use
                            // four full-height corners.
                            emitCube(mv, muv, mc, mn, bm.particle, tint, 0xFF,
                                    c[0], c[1], c[2], c[3], lava, lava,
                                    store, levelKey, chunkX, chunkZ, wx, y, wz);
                            continue;
                        }
                        for (Quad q : bm.quads) {
                            // Quads without a cull direction are always emitted.
                            if (q.cull != null) {
                                int nx = wx + q.cull.getStepX();
                                int ny = y + q.cull.getStepY();
                                int nz = wz + q.cull.getStepZ();
                                // The neighbor may lie in an adjacent chunk. An absent chunk or
                                // air reads as 0, so the face is drawn.
                                int nid = neighborId(store, levelKey, chunkX, chunkZ, nx, ny, nz);
                                // Block.shouldRenderFace gets both states and the face direction;
                                // only a non-air neighbor can hide the quad.
                                if (nid != 0 && !Block.shouldRenderFace(state, Block.stateById(nid), q.cull)) continue;
                            }
                            // Tinted horizontal side quads of opaque blocks (e.g. grass
                            // side overlays) go to the cutout pool.
                            boolean grassOverlay = !translucentSurface && !cutout
                                    && q.tinted && q.cull != null && q.cull.getAxis().isHorizontal();
                            if (grassOverlay) emitQuad(vC, uvC, cC, nC, q, wx, y, wz, tint);
                            else emitQuad(mv, muv, mc, mn, q, wx, y, wz, tint);
                        }
                    }
                }
            }
        }

        // Converts the growable lists to exact-size arrays; only the opaque pool's face indices
        // are kept as a field.
        this.meshVerts = vO.toFloatArray();
        this.meshUV = uvO.toFloatArray();
        this.meshColors = cO.toIntArray();
        this.meshNormals = nO.toByteArray();
        this.meshVertsC = vC.toFloatArray();
        this.meshUVC = uvC.toFloatArray();
        this.meshColorsC = cC.toIntArray();
        this.meshVertsT = vT.toFloatArray();
        this.meshUVT = uvT.toFloatArray();
        this.meshColorsT = cT.toIntArray();
        // Written last so that meshBuilt is never true while any array field is unassigned.
        this.meshBuilt = true;
    }

    private int neighborId(VoxelStore store, ResourceKey<Level> levelKey, int selfX, int selfZ,
                           int wx, int wy, int wz) {
        // The arithmetic shift floors for negatives: wx -1 gives chunk -1, and wx & 15 then gives
        // local 15.
        int cx = wx >> 4;
        int cz = wz >> 4;
        // The chunk's own cells skip the store lookup. A missing neighbor chunk reads as air, so
        // border faces are drawn.
        VoxelChunk vc = (cx == selfX && cz == selfZ) ? this : store.get(levelKey, cx, cz);
        return vc == null ? 0 : vc.rawIdAt(wx & 15, wy, wz & 15);
    }

    private boolean covers(VoxelStore store, ResourceKey<Level> levelKey, int selfX, int selfZ,
                           int wx, int wy, int wz, boolean sameFluid, boolean lava) {
        // A neighbor covers a face when it renders solid, or, with sameFluid, when it holds the
        // same fluid, so touching water or lava cells merge without inner faces.
        int id = neighborId(store, levelKey, selfX, selfZ, wx, wy, wz);
        // Air never covers a face.
        if (id == 0) return false;
        BlockState s = Block.stateById(id);
        // Solid-render neighbors hide faces for both fluids and cubes.
        if (s.isSolidRender()) return true;
        if (sameFluid) {
            Fluid f = s.getFluidState().getType();
            return lava ? (f == Fluids.LAVA || f == Fluids.FLOWING_LAVA)
                    : (f == Fluids.WATER || f == Fluids.FLOWING_WATER);
        }
        return false;
    }

    // ========== Block model baking ==========

    private record Quad(Direction cull, float[] pos, float[] uv, float shade, boolean tinted) {
    }

    private record BlockMesh(Quad[] quads, TextureAtlasSprite particle, ChunkSectionLayer layer) {
    }

    /**
     * Bakes a state's model into decoded quads. For each part it collects the per-direction quads,
     * tagged with that direction as their cull face, then the unculled quads with a null cull
     * face. It also records the particle sprite and the strongest layer seen; a model with no
     * quads still yields SOLID.
     */
    private static BlockMesh buildBlockMesh(BlockStateModelSet models, RandomSource random, int blockStateId) {
        BlockState state = Block.stateById(blockStateId);
        BlockStateModel model = models.get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        List<Quad> quads = new ArrayList<>();
        // Stronger layer wins across quads (TRANSLUCENT > CUTOUT > SOLID) so the
        // block bins as transparent when any of its quads is.
        ChunkSectionLayer layer = ChunkSectionLayer.SOLID;
        for (BlockStateModelPart part : parts) {
            for (Direction dir : Direction.values()) {
                for (BakedQuad bq : part.getQuads(dir)) {
                    layer = strongerLayer(layer, bq.materialInfo().layer());
                    quads.add(decodeQuad(bq, dir));
                }
            }
            for (BakedQuad bq : part.getQuads(null)) {
                layer = strongerLayer(layer, bq.materialInfo().layer());
                quads.add(decodeQuad(bq, null));
            }
        }
        return new BlockMesh(quads.toArray(new Quad[0]), model.particleMaterial().sprite(), layer);
    }

    /**
     * Ranks TRANSLUCENT over CUTOUT over SOLID, regardless of argument order.
     */
    private static ChunkSectionLayer strongerLayer(ChunkSectionLayer a, ChunkSectionLayer b) {
        if (a == ChunkSectionLayer.TRANSLUCENT || b == ChunkSectionLayer.TRANSLUCENT) return ChunkSectionLayer.TRANSLUCENT;
        if (a == ChunkSectionLayer.CUTOUT || b == ChunkSectionLayer.CUTOUT) return ChunkSectionLayer.CUTOUT;
        return ChunkSectionLayer.SOLID;
    }

    /**
     * Copies the four vertex positions and unpacked UVs into flat arrays. When the quad's material
     * wants shading, the shade comes from the geometric normal, or from the quad's own direction
     * if the normal is not axis-aligned. Otherwise it stays 1.0.
     */
    private static Quad decodeQuad(BakedQuad bq, Direction cullFace) {
        float[] pos = new float[12];
        float[] uv = new float[8];
        for (int i = 0; i < 4; i++) {
            Vector3fc p = bq.position(i);
            pos[i * 3] = p.x();
            pos[i * 3 + 1] = p.y();
            pos[i * 3 + 2] = p.z();
            long t = bq.packedUV(i);
            uv[i * 2] = UVPair.unpackU(t);
            uv[i * 2 + 1] = UVPair.unpackV(t);
        }
        float shade = 1.0F;
        if (bq.materialInfo().shade()) {
            Direction face = axisNormal(pos);
            if (face != null) shade = shadeFor(face);
            else if (bq.direction() != null) shade = shadeFor(bq.direction());
        }
        // Only whether a tint index is set matters; the index value is dropped, and every tinted
        // quad later takes the run's single tint.
        return new Quad(cullFace, pos, uv, shade, bq.materialInfo().tintIndex() != -1);
    }

    /** Axis-aligned face normal from two edge vectors, or null for non-axis quads. */
    private static Direction axisNormal(float[] pos) {
        // Edges from vertex 0 to vertices 1 and 2, then their cross product. Example: vertices
        // (0,1,0), (0,1,1), (1,1,1) give a=(0,0,1), b=(1,0,1), n=(0,1,0), so the face is UP.
        float ax = pos[3] - pos[0], ay = pos[4] - pos[1], az = pos[5] - pos[2];
        float bx = pos[6] - pos[0], by = pos[7] - pos[1], bz = pos[8] - pos[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate quads with coincident or collinear first three vertices have no normal.
        if (len < 1.0E-6F) return null;
        nx /= len; ny /= len; nz /= len;
        // Y is tested first. A normalized component above 0.9 means within about 26 degrees of
        // that axis, and its sign picks the face.
        if (Math.abs(ny) > 0.9F) return ny > 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(nx) > 0.9F) return nx > 0 ? Direction.EAST : Direction.WEST;
        if (Math.abs(nz) > 0.9F) return nz > 0 ? Direction.SOUTH : Direction.NORTH;
        return null; // diagonal-ish
    }

    /**
     * Maps each face to its SHADE entry; the array order is up, down, north, south, west, east,
     * which is not the order of the switch.
     */
    private static float shadeFor(Direction d) {
        return switch (d) {
            case DOWN -> SHADE[1];
            case UP -> SHADE[0];
            case NORTH -> SHADE[2];
            case SOUTH -> SHADE[3];
            case WEST -> SHADE[4];
            case EAST -> SHADE[5];
        };
    }

    /**
     * Translates the quad's model-space corners by the block's world position. It appends four
     * vertices with their UVs and one shaded color for the whole quad.
     */
    private static void emitQuad(FloatArrayList v, FloatArrayList uv, IntArrayList c, ByteArrayList n,
                                 Quad q, int wx, int y, int wz, int tint) {
        for (int i = 0; i < 4; i++) {
            v.add(wx + q.pos[i * 3]);
            v.add(y + q.pos[i * 3 + 1]);
            v.add(wz + q.pos[i * 3 + 2]);
            uv.add(q.uv[i * 2]);
            uv.add(q.uv[i * 2 + 1]);
        }
        // The run tint applies only when the quad is tinted and the run has a tint; otherwise
        // white. Example: tint 0x91BD59 with shade 0.8 gives red 145*0.8, truncated to 116.
        int base = (q.tinted && tint != -1) ? (0xFF000000 | (tint & 0xFFFFFF)) : 0xFFFFFFFF;
        c.add(scale(base, q.shade));
        // Every quad from this path records face index 0.
        n.add((byte) 0);
    }

    // ========== Fluid emission ==========

    /**
     * Four corner heights (0..1) of the fluid surface in order NW, NE, SE, SW,
     * each blended from the cell and the three other cells touching that corner.
     * A full-height cell yields four full corners.
     */
    private float[] fluidCorners(VoxelStore store, ResourceKey<Level> levelKey, int selfX, int selfZ,
                                 int wx, int y, int wz, boolean lava) {
        // The cell's own height comes from the same neighbor logic, so fluid stacked above makes
        // it full.
        float center = fluidHeight(store, levelKey, selfX, selfZ, wx, y, wz, lava);
        if (center >= 1.0F) return new float[]{1, 1, 1, 1};
        float w = fluidHeight(store, levelKey, selfX, selfZ, wx - 1, y, wz, lava);
        float e = fluidHeight(store, levelKey, selfX, selfZ, wx + 1, y, wz, lava);
        float no = fluidHeight(store, levelKey, selfX, selfZ, wx, y, wz - 1, lava);
        float so = fluidHeight(store, levelKey, selfX, selfZ, wx, y, wz + 1, lava);
        float nw = fluidHeight(store, levelKey, selfX, selfZ, wx - 1, y, wz - 1, lava);
        float ne = fluidHeight(store, levelKey, selfX, selfZ, wx + 1, y, wz - 1, lava);
        float sw = fluidHeight(store, levelKey, selfX, selfZ, wx - 1, y, wz + 1, lava);
        float se = fluidHeight(store, levelKey, selfX, selfZ, wx + 1, y, wz + 1, lava);
        // Each corner blends the center, the two edge neighbors sharing that corner, and the
        // diagonal neighbor. NW uses west, north and north-west.
        float nwH = blendCorner(center, w, no, nw);
        float neH = blendCorner(center, e, no, ne);
        float seH = blendCorner(center, e, so, se);
        float swH = blendCorner(center, w, so, sw);
        return new float[]{nwH, neH, seH, swH};
    }

    // Weighted average of the heights around a corner; heights >= 0.8 weigh 10x,
    // zero heights are ignored, and any full cell makes the corner full.
    private static float blendCorner(float c, float s1, float s2, float diag) {
        // Example: c=0.5, s1=0.9, s2=0, diag=0.3 gives sum 0.5+9+0.3=9.8 and weight 1+10+1=12, a
        // height of about 0.817.
        if (c >= 1.0F || s1 >= 1.0F || s2 >= 1.0F || diag >= 1.0F) return 1.0F;
        float sum = 0;
        float weight = 0;
        for (float h : new float[]{c, s1, s2, diag}) {
            if (h >= 0.8F) {
                sum += h * 10.0F;
                weight += 10.0F;
            } else if (h > 0.0F) {
                sum += h;
                weight += 1.0F;
            }
        }
        // With all four heights at zero the corner sits at the cell floor.
        return weight == 0 ? 0 : sum / weight;
    }

    /**
     * Height of the same fluid at (x, y, z): 0 if the cell holds no such fluid,
     * full if the same fluid sits directly above, else the fluid's own height.
     */
    private float fluidHeight(VoxelStore store, ResourceKey<Level> levelKey, int selfX, int selfZ,
                              int wx, int y, int wz, boolean lava) {
        // Air or an absent chunk has no fluid, so it reads as height 0.
        int id = neighborId(store, levelKey, selfX, selfZ, wx, y, wz);
        if (id == 0) return 0.0F;
        FluidState fs = Block.stateById(id).getFluidState();
        Fluid f = fs.getType();
        boolean match = lava ? (f == Fluids.LAVA || f == Fluids.FLOWING_LAVA)
                : (f == Fluids.WATER || f == Fluids.FLOWING_WATER);
        if (!match) return 0.0F;
        // The same fluid directly above fills this cell to the top, so stacked fluid shows no dip
        // between layers.
        int aid = neighborId(store, levelKey, selfX, selfZ, wx, y + 1, wz);
        if (aid != 0) {
            Fluid af = Block.stateById(aid).getFluidState().getType();
            if (lava ? (af == Fluids.LAVA || af == Fluids.FLOWING_LAVA)
                    : (af == Fluids.WATER || af == Fluids.FLOWING_WATER)) {
                return 1.0F;
            }
        }
        // Fluid-state height of this cell alone, used when nothing of the same fluid is stacked on
        // it.
        return fs.getOwnHeight();
    }

    /**
     * Emit the six faces of one cell, skipping faces whose neighbor covers them.
     * The top face and the upper edges of the side faces follow the corner heights.
     * Positions are in world space.
     */
    private void emitCube(FloatArrayList v, FloatArrayList uv, IntArrayList c, ByteArrayList n,
                          TextureAtlasSprite sprite, int tint, int alpha,
                          float hNW, float hNE, float hSE, float hSW, boolean sameFluid, boolean lava,
                          VoxelStore store, ResourceKey<Level> levelKey, int selfX, int selfZ,
                          int wx, int y, int wz) {
        // Bottom corners sit at y. Top corners add the per-corner heights, so a full cube has
        // every top corner at y+1.
        float x0 = wx, x1 = wx + 1, z0 = wz, z1 = wz + 1, yb = y;
        float yNW = y + hNW, yNE = y + hNE, ySE = y + hSE, ySW = y + hSW;
        // Top face vertices run NW, SW, SE, NE, with each one at its own corner height.
        if (!covers(store, levelKey, selfX, selfZ, wx, y + 1, wz, sameFluid, lava)) {
            cubeFace(v, uv, c, n, (byte) 0, sprite, tint, alpha, x0, yNW, z0, x0, ySW, z1, x1, ySE, z1, x1, yNE, z0);
        }
        if (!covers(store, levelKey, selfX, selfZ, wx, y - 1, wz, sameFluid, lava)) {
            // The bottom face is flat at the cell floor.
            cubeFace(v, uv, c, n, (byte) 1, sprite, tint, alpha, x0, yb, z0, x1, yb, z0, x1, yb, z1, x0, yb, z1);
        }
        if (!covers(store, levelKey, selfX, selfZ, wx, y, wz - 1, sameFluid, lava)) {
            // The north side lies at z0, and its upper edge follows the NW and NE heights. Each
            // side face uses the two corners on its edge.
            cubeFace(v, uv, c, n, (byte) 2, sprite, tint, alpha, x0, yb, z0, x0, yNW, z0, x1, yNE, z0, x1, yb, z0);
        }
        if (!covers(store, levelKey, selfX, selfZ, wx, y, wz + 1, sameFluid, lava)) {
            cubeFace(v, uv, c, n, (byte) 3, sprite, tint, alpha, x0, yb, z1, x1, yb, z1, x1, ySE, z1, x0, ySW, z1);
        }
        if (!covers(store, levelKey, selfX, selfZ, wx - 1, y, wz, sameFluid, lava)) {
            cubeFace(v, uv, c, n, (byte) 4, sprite, tint, alpha, x0, yb, z0, x0, yb, z1, x0, ySW, z1, x0, yNW, z0);
        }
        if (!covers(store, levelKey, selfX, selfZ, wx + 1, y, wz, sameFluid, lava)) {
            cubeFace(v, uv, c, n, (byte) 5, sprite, tint, alpha, x1, yb, z0, x1, yNE, z0, x1, ySE, z1, x1, yb, z1);
        }
    }

    private static void cubeFace(FloatArrayList v, FloatArrayList uv, IntArrayList c, ByteArrayList n,
                                 byte normal, TextureAtlasSprite sprite, int tint, int alpha,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3) {
        v.add(x0); v.add(y0); v.add(z0);
        v.add(x1); v.add(y1); v.add(z1);
        v.add(x2); v.add(y2); v.add(z2);
        v.add(x3); v.add(y3); v.add(z3);
        // Full-sprite UVs.
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        uv.add(u0); uv.add(v1);
        uv.add(u1); uv.add(v1);
        uv.add(u1); uv.add(v0);
        uv.add(u0); uv.add(v0);
        // The alpha byte comes from the caller; RGB is the tint, or white when the tint is -1.
        int base = ((alpha & 0xFF) << 24) | (tint != -1 ? (tint & 0xFFFFFF) : 0xFFFFFF);
        // Shade is looked up by face index, which here matches SHADE's order.
        c.add(scale(base, SHADE[normal]));
        n.add(normal);
    }

    /**
     * Scales RGB and keeps alpha. Channels are truncated, not rounded: 0x80 times 0.6 gives 76.
     * The min only bounds factors above 1.
     */
    private static int scale(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ========== Construction ==========

    public static VoxelChunk compute(LevelChunk chunk) {
        // Builds runs for one loaded chunk. Cells without a map color end a run, and any column
        // with no captured cells contributes no runs.
        ChunkPos pos = chunk.getPos();
        int originX = pos.getMinBlockX();
        int originZ = pos.getMinBlockZ();
        int bottom = chunk.getMinY();

        // Supplies the per-column top; the scan stops there, so blocks above the surface heightmap
        // are not captured.
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Biome water color at the chunk center, used for all water faces of this chunk.
        Minecraft mc = Minecraft.getInstance();
        BlockColors blockColors = mc.getBlockColors();
        BlockAndTintGetter tintView = mc.level;
        // Sampled once at the chunk center at Y 64. When no level is loaded, a fixed color is used
        // instead.
        int waterTint = tintView != null
                ? BiomeColors.getAverageWaterColor(tintView, new BlockPos(originX + 8, 64, originZ + 8))
                : 0x3F76E4;
        // Keyed by state id. A state's tint is sampled at its first cell and reused across the
        // chunk, so biome-dependent tints take that first cell's value.
        Map<Integer, Integer> tintCache = new HashMap<>();

        // Column start offsets plus a final sentinel, matching the index scheme of rawIdAt.
        int[] colStart = new int[257];
        IntArrayList rsY = new IntArrayList();
        IntArrayList rsLen = new IntArrayList();
        IntArrayList rsBlock = new IntArrayList();
        IntArrayList rsTint = new IntArrayList();
        // Scan each column from the bottom up to the WORLD_SURFACE heightmap top.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int col = (z << 4) | x;
                // Recorded before the column's runs are appended, so an empty column gets a start
                // equal to the next column's start.
                colStart[col] = rsY.size();
                // The heightmap value minus one is the highest Y scanned. An empty column scans
                // nothing, because top then falls below bottom.
                int top = surface.getFirstAvailable(x, z) - 1;
                boolean have = false;
                // State of the currently open run, if any: its block, tint, start offset and
                // length.
                int curBlock = 0, curTint = 0, curStartRel = 0, curLen = 0;
                for (int y = bottom; y <= top; y++) {
                    cursor.set(originX + x, y, originZ + z);
                    BlockState state = chunk.getBlockState(cursor);
                    // Captured: anything with a map color.
                    boolean solid = state.getMapColor(chunk, cursor) != MapColor.NONE;
                    // Non-captured cells such as air close the open run.
                    if (solid) {
                        int bid = Block.getId(state);
                        int tint;
                        Integer cachedTint = tintCache.get(bid);
                        if (cachedTint != null) {
                            tint = cachedTint;
                        } else if (tintView == null) {
                            tint = -1;
                        } else {
                            BlockTintSource src = blockColors.getTintSource(state, 0);
                            tint = src == null ? -1 : src.colorInWorld(state, tintView, cursor);
                            // Water with no tint source still gets a biome water color, stored
                            // with the run.
                            if (tint == -1 && state.is(Blocks.WATER)) {
                                tint = BiomeColors.getAverageWaterColor(tintView, cursor);
                            }
                            tintCache.put(bid, tint);
                        }
                        // A cell extends the open run only if both the state id and the tint
                        // match. A different tint on the same block starts a new run.
                        if (have && bid == curBlock && tint == curTint) {
                            curLen++;
                        } else {
                            if (have) {
                                rsY.add(curStartRel);
                                rsLen.add(curLen);
                                rsBlock.add(curBlock);
                                rsTint.add(curTint);
                            }
                            curBlock = bid;
                            curTint = tint;
                            curStartRel = y - bottom;
                            curLen = 1;
                            have = true;
                        }
                    } else if (have) {
                        rsY.add(curStartRel);
                        rsLen.add(curLen);
                        rsBlock.add(curBlock);
                        rsTint.add(curTint);
                        have = false;
                    }
                }
                // Flushes a run that reaches the column top.
                if (have) {
                    rsY.add(curStartRel);
                    rsLen.add(curLen);
                    rsBlock.add(curBlock);
                    rsTint.add(curTint);
                }
            }
        }
        // The sentinel lets the last column's loop bound be read as columnStart[256].
        colStart[256] = rsY.size();

        short[] starts = new short[rsY.size()];
        short[] lengths = new short[rsLen.size()];
        int[] blocks = new int[rsBlock.size()];
        int[] tints = new int[rsTint.size()];
        for (int i = 0; i < starts.length; i++) {
            // Starts and lengths are narrowed to short, which holds because they are offsets
            // within a single chunk column's height.
            starts[i] = (short) rsY.getInt(i);
            lengths[i] = (short) rsLen.getInt(i);
            blocks[i] = rsBlock.getInt(i);
            tints[i] = rsTint.getInt(i);
        }
        return new VoxelChunk(bottom, colStart, starts, lengths, blocks, tints, waterTint);
    }
}
