package dev.wdl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Owns the local "download session" directory and writes chunks into {@code .mca} region files.
 * Each session writes to a {@code WDL_<server>} folder inside the Minecraft saves directory (or the
 * configured save directory), together with a matching {@code level.dat} so the folder opens like
 * any single-player world.
 */
public final class WorldSaver {

    private final ChunkTracker tracker;

    private volatile long lastSaveMillis;
    private Path worldRoot;
    private String sessionName;
    private ResourceKey<Level> primaryDimension;
    private String pendingName;
    /** Last schematic written. */
    private volatile Path lastSchematicFile;

    /** Chunks within the most recent region commit that had nothing to save (not loaded client-side). */
    private volatile int lastSkippedChunks;

    /** Spawn override for the most recent region commit. */
    private volatile BlockPos lastSpawn;

    /** Single background thread that does all disk I/O off the client tick — one writer per region .mca. */
    private ExecutorService io;

    /**
     * The session's region files keyed by region path — only touched by that session's I/O thread;
     * each session gets its own map.
     */
    private Map<String, RegionFileWriter> writers = new HashMap<>();

    public WorldSaver(ChunkTracker tracker) {
        this.tracker = tracker;
    }

    public boolean isAutoSave() {
        return WdlConfig.get().autoSave;
    }

    public void setAutoSave(boolean value) {
        WdlConfig.get().autoSave = value;
        WdlConfig.get().save();
    }

    public long lastSaveMillis() {
        return lastSaveMillis;
    }

    public boolean hasSession() {
        return worldRoot != null;
    }

    public String sessionName() {
        return sessionName;
    }

    public Path worldRoot() {
        return worldRoot;
    }

    /** The name that will be used for the next/current save: the session name once one exists, else the staged one. */
    public String suggestedName(Minecraft client) {
        if (sessionName != null) return sessionName;
        return pendingName != null ? pendingName : "WDL_" + sanitizedServerName(client);
    }

    /** Starts the download directory and writes the {@code level.dat}. */
    public synchronized void beginSession(Minecraft client) {
        // A running session is kept as it is; the name, directory and primary dimension are fixed
        // by the first call.
        if (worldRoot != null) return;
        sessionName = (pendingName != null && !pendingName.isBlank())
                ? pendingName
                : "WDL_" + sanitizedServerName(client);
        String configured = WdlConfig.get().saveDirectory;
        Path base = (configured != null && !configured.isBlank())
                ? Path.of(configured.trim())
                : client.gameDirectory.toPath().resolve("saves");
        worldRoot = base.resolve(sessionName);
        primaryDimension = client.level != null ? client.level.dimension() : Level.OVERWORLD;
        // Every region-file write of this session runs on this single daemon thread.
        io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WDL-IO");
            t.setDaemon(true);
            return t;
        });
        try {
            Files.createDirectories(worldRoot);
            // A level.dat is written at the start so the folder already opens as a world; each
            // commit rewrites it later.
            LevelDatWriter.write(worldRoot, sessionName, client);
            WorldDownloaderClient.LOGGER.info(
                    "[WDL] Download session started: {} (dimension {} -> overworld)",
                    worldRoot, primaryDimension.identifier());
        } catch (IOException e) {
            // On failure worldRoot and io stay set, so later saves still queue writes and the
            // region writer has to create any missing directories itself.
            WorldDownloaderClient.LOGGER.error("[WDL] Failed to start session", e);
        }
    }

    /** Serialise the chunk and enqueue the write onto the session's single I/O thread. */
    public void saveChunk(ClientLevel world, LevelChunk chunk) {
        saveChunkInternal(world, chunk, false, 0, 0, 0, 0, 0, 0);
    }

    private void saveChunkInternal(ClientLevel world, LevelChunk chunk, boolean clip,
                                   int minBX, int minBY, int minBZ, int maxBX, int maxBY, int maxBZ) {
        if (worldRoot == null || io == null) return;
        // Serialize on the calling thread, but do the actual file I/O on the background thread.
        byte[] bytes;
        try {
            // Serialization reads live client chunk state, so it stays on the calling thread; only
            // the finished byte array is handed to the I/O thread.
            bytes = ClientChunkSerializer.toBytes(world, chunk, clip, minBX, minBY, minBZ, maxBX, maxBY, maxBZ);
        } catch (Throwable t) {
            WorldDownloaderClient.LOGGER.error("[WDL] Failed to serialize chunk {}", chunk.getPos(), t);
            return;
        }
        ResourceKey<Level> dimension = world.dimension();
        ChunkPos pos = chunk.getPos();
        // Each region file covers a 32x32 block of chunks, so the arithmetic shift floors toward
        // negative infinity: chunk 33 maps to region 1, chunk -1 to region -1, and chunk -33 to
        // region -2.
        int regionX = pos.x() >> 5;
        int regionZ = pos.z() >> 5;
        Path regionDir = worldRoot.resolve(dimensionSubdir(dimension)).resolve("region");
        Path regionPath = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
        String key = regionPath.toString();
        int cx = pos.x(), cz = pos.z();

        // The session's writers map is only read and written inside tasks on its single I/O
        // thread, so it needs no locking; touching it from the calling thread would race with
        // queued writes.
        Map<String, RegionFileWriter> writers = this.writers;
        io.execute(() -> {
            try {
                RegionFileWriter writer = writers.get(key);
                if (writer == null) {
                    writer = new RegionFileWriter(regionPath);
                    writers.put(key, writer);
                }
                writer.writeChunk(cx, cz, bytes);
            } catch (IOException e) {
                WorldDownloaderClient.LOGGER.error("[WDL] Failed to write chunk {},{}", cx, cz, e);
            }
        });

        // The timestamp and tracker are updated once the write is queued, before it reaches disk;
        // a later I/O failure is only logged and does not undo the mark.
        lastSaveMillis = System.currentTimeMillis();
        tracker.markSaved(dimension, pos);
    }

    /** Iterate all currently client-loaded chunks in the player's dimension and persist them to disk. */
    public int saveAllLoaded(Minecraft client) {
        ClientLevel world = client.level;
        if (world == null) return 0;
        beginSession(client);
        ResourceKey<Level> dimension = world.dimension();
        // The skip count resets to zero because this path does not count unloaded chunks; only
        // commitBlockBox records them.
        lastSkippedChunks = 0;
        lastSpawn = client.player != null ? client.player.blockPosition() : BlockPos.ZERO;
        int count = 0;
        // The tracker's snapshot of loaded chunks is walked instead of the world, and a chunk that
        // was unloaded since then is skipped by the FULL, non-loading lookup.
        for (long packed : tracker.loadedSnapshot(dimension)) {
            int x = ChunkPos.getX(packed);
            int z = ChunkPos.getZ(packed);
            ChunkAccess chunk = world.getChunk(x, z, ChunkStatus.FULL, false);
            if (chunk instanceof LevelChunk worldChunk) {
                saveChunk(world, worldChunk);
                count++;
            }
        }
        // Rewrite level.dat and wait for the queued region writes to finish.
        writeLevelDatAndSync(client);
        return count;
    }

    /**
     * Save just the chunks in a rectangular chunk range (inclusive of all four corners).
     * The chunk corners can be supplied in any order. Missing (not loaded) chunks are skipped.
     */
    public int commitBox(Minecraft client,
                         int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        ClientLevel world = client.level;
        if (world == null) return 0;

        if (minChunkX > maxChunkX) { int t = minChunkX; minChunkX = maxChunkX; maxChunkX = t; }
        if (minChunkZ > maxChunkZ) { int t = minChunkZ; minChunkZ = maxChunkZ; maxChunkZ = t; }

        // Hard-cap the span of each axis to avoid runaway writes.
        if (maxChunkX - minChunkX > 2048) maxChunkX = minChunkX + 2048;
        if (maxChunkZ - minChunkZ > 2048) maxChunkZ = minChunkZ + 2048;

        beginSession(client);

        int count = 0;
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                ChunkAccess chunk = world.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk instanceof LevelChunk worldChunk) {
                    saveChunk(world, worldChunk);
                    count++;
                }
            }
        }
        writeLevelDatAndSync(client);
        return count;
    }

    /** Commit a square "N chunks in each direction" box centred on the player's current chunk. */
    public int commitRange(Minecraft client, int radius) {
        if (client.player == null) return 0;
        ChunkPos p = client.player.chunkPosition();
        return commitBox(client,
                p.x() - radius, p.z() - radius,
                p.x() + radius, p.z() + radius);
    }

    /**
     * Save just the portion of each chunk that falls inside a block-coordinate bounding box.
     *
     * <p>Arguments may be supplied in any order; we canonicalise to min-corner / max-corner.
     */
    public int commitBlockBox(Minecraft client,
                              int minBX, int minBY, int minBZ,
                              int maxBX, int maxBY, int maxBZ) {
        ClientLevel world = client.level;
        if (world == null) return 0;
        if (minBX > maxBX) { int t = minBX; minBX = maxBX; maxBX = t; }
        if (minBY > maxBY) { int t = minBY; minBY = maxBY; maxBY = t; }
        if (minBZ > maxBZ) { int t = minBZ; minBZ = maxBZ; maxBZ = t; }

        // The shift floors, so block -1 falls in chunk -1 and block 16 in chunk 1.
        int minCX = minBX >> 4, maxCX = maxBX >> 4;
        int minCZ = minBZ >> 4, maxCZ = maxBZ >> 4;
        if (maxCX - minCX > 2048) maxCX = minCX + 2048;
        if (maxCZ - minCZ > 2048) maxCZ = minCZ + 2048;

        beginSession(client);
        int count = 0;
        int skipped = 0;
        for (int cz = minCZ; cz <= maxCZ; cz++) {
            for (int cx = minCX; cx <= maxCX; cx++) {
                ChunkAccess chunk = world.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk instanceof LevelChunk worldChunk) {
                    // Passing the block bounds lets the serializer clip each edge chunk to the
                    // selection rather than writing the whole chunk.
                    saveChunkInternal(world, worldChunk, true, minBX, minBY, minBZ, maxBX, maxBY, maxBZ);
                    count++;
                } else {
                    skipped++;
                }
            }
        }
        lastSkippedChunks = skipped;

        // Spawn = the selection's horizontal centre, two blocks above its top, so the player stands
        // on the structure rather than inside it. No ground scan.
        BlockPos spawn = new BlockPos((minBX + maxBX) / 2, maxBY + 2, (minBZ + maxBZ) / 2);
        lastSpawn = spawn;

        writeLevelDatAndSync(client, spawn);

        WorldDownloaderClient.LOGGER.info(
                "[WDL] Saved region {} chunks ({} not loaded) to {}, spawn {} {} {}",
                count, skipped, worldRoot, spawn.getX(), spawn.getY(), spawn.getZ());
        return count;
    }

    /** Chunks in the most recent {@link #commitBlockBox} that were absent on the client. */
    public int lastSkippedChunks() {
        return lastSkippedChunks;
    }

    /** Where the most recent region commit set the spawn. */
    public BlockPos lastSpawn() {
        return lastSpawn;
    }

    /**
     * Name the world, then save a region using the session folder so repeated saves under one name
     * accumulate. Renaming to a new name starts a fresh world.
     */
    public int commitBoxNamed(Minecraft client, String name,
                              int minBX, int minBY, int minBZ, int maxBX, int maxBY, int maxBZ) {
        applyName(client, name);
        return commitBlockBox(client, minBX, minBY, minBZ, maxBX, maxBY, maxBZ);
    }

    /** Name the world, then save everything loaded to the session folder. */
    public int saveAllLoadedNamed(Minecraft client, String name) {
        applyName(client, name);
        return saveAllLoaded(client);
    }

    /** Result of a schematic export. */
    public record SchematicOutcome(boolean ok, String message) {}

    /**
     * Exports a {@code .schem} for the given block box of the current world.
     * Refuses oversized selections *before* sampling so a giant selection can't OOM.
     */
    public SchematicOutcome saveSchematic(Minecraft client, String name,
                                          int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        ClientLevel world = client.level;
        if (world == null) return new SchematicOutcome(false, "No world loaded.");

        if (minX > maxX) { int t = minX; minX = maxX; maxX = t; }
        if (minY > maxY) { int t = minY; minY = maxY; maxY = t; }
        if (minZ > maxZ) { int t = minZ; minZ = maxZ; maxZ = t; }

        int width = maxX - minX + 1, height = maxY - minY + 1, length = maxZ - minZ + 1;
        // Checking each axis before the volume also stops the long product from coming from
        // oversized axis values.
        if (width > SchematicWriter.MAX_AXIS || height > SchematicWriter.MAX_AXIS || length > SchematicWriter.MAX_AXIS) {
            return new SchematicOutcome(false,
                    "Selection is " + width + "\u00d7" + height + "\u00d7" + length
                            + "; the .schem format caps every axis at 32767 blocks.");
        }
        // The cast to long comes before multiplying so a large selection doesn't overflow int; for
        // example 2000×300×2000 is 1.2 billion, which fits in a long.
        long volume = (long) width * height * length;
        long limit = WdlConfig.get().schematicBlockLimit();
        if (volume > limit) {
            WorldDownloaderClient.LOGGER.warn("[WDL] Schematic selection too large: {} blocks (limit {})", volume, limit);
            return new SchematicOutcome(false,
                    "Selection is " + millions(volume) + " blocks; the limit is " + millions(limit)
                            + ". Trim the floor/roof, or raise it with more RAM (or maxSchematicBlocks in config/wdl.json).");
        }

        String fileName = sanitizeName(name);
        // A name that sanitizes to nothing, or is null, falls back to "selection", and an existing
        // file of that name is written to again.
        if (fileName == null) fileName = "selection";
        int version = WdlConfig.get().schematicVersion;
        try {
            Path dir = schematicsDir(client);
            Files.createDirectories(dir);
            Path file = dir.resolve(fileName + ".schem");

            long started = System.currentTimeMillis();
            SchematicWriter.Result result = SchematicWriter.write(file, world, version, minX, minY, minZ, maxX, maxY, maxZ);
            lastSchematicFile = file;

            WorldDownloaderClient.LOGGER.info(
                    "[WDL] Saved schematic {} (v{}, {}\u00d7{}\u00d7{}, {} non-air, {} palette, {} block entities, {} chunks not loaded) in {} ms",
                    file, version, width, height, length, result.nonAir(), result.paletteSize(),
                    result.blockEntities(), result.missingChunks(), System.currentTimeMillis() - started);

            StringBuilder msg = new StringBuilder()
                    .append("Saved ").append(width).append("\u00d7").append(height).append("\u00d7").append(length)
                    .append(" (").append(result.nonAir()).append(" blocks");
            if (result.blockEntities() > 0) msg.append(", ").append(result.blockEntities()).append(" block entities");
            msg.append(") to ").append(file.getFileName()).append(" [Sponge v").append(version).append("]");
            if (result.missingChunks() > 0) {
                msg.append("  \u00b7  ").append(result.missingChunks()).append(" chunks were not loaded and saved as air");
            }
            return new SchematicOutcome(true, msg.toString());
        } catch (OutOfMemoryError e) {
            WorldDownloaderClient.LOGGER.error("[WDL] Out of memory writing schematic", e);
            return new SchematicOutcome(false,
                    "Ran out of memory writing the schematic. Select a smaller area, or give Minecraft more RAM.");
        } catch (Exception e) {
            WorldDownloaderClient.LOGGER.error("[WDL] Failed to save schematic", e);
            return new SchematicOutcome(false, "Schematic save failed: " + e);
        }
    }

    private static String millions(long v) {
        // For example 1,250,000 shows as "1.3M" and 4,500 as "5k"; rounding follows the default
        // locale format.
        if (v >= 1_000_000) return String.format("%.1fM", v / 1_000_000.0);
        if (v >= 1_000) return String.format("%.0fk", v / 1_000.0);
        return Long.toString(v);
    }

    /** The last schematic's file name. */
    public String lastSchematicName() {
        return lastSchematicFile == null ? "(none)" : lastSchematicFile.getFileName().toString();
    }

    private static Path schematicsDir(Minecraft client) {
        String configured = WdlConfig.get().saveDirectory;
        Path base = (configured != null && !configured.isBlank())
                ? Path.of(configured.trim())
                : client.gameDirectory.toPath();
        return base.resolve("schematics");
    }

    /** Stages a name for the next save; if the save target changes, seals the current session. */
    private synchronized void applyName(Minecraft client, String name) {
        String n = sanitizeName(name);
        if (n == null) return;
        // Saving again under the current session name keeps the session, so repeated saves add to
        // the same world.
        if (worldRoot != null && !n.equals(sessionName)) {
            // Renaming after a session exists = start a new world: close out the old one first.
            sync();
            endSession();
        }
        pendingName = n;
    }

    private static String sanitizeName(String name) {
        if (name == null) return null;
        // Spaces, dots and hyphens are kept; any other character becomes an underscore, and the
        // second trim removes edge spaces left over after the replacement.
        String trimmed = name.trim().replaceAll("[^a-zA-Z0-9._ -]", "_").trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private void writeLevelDatAndSync(Minecraft client) {
        writeLevelDatAndSync(client, null);
    }

    private void writeLevelDatAndSync(Minecraft client, BlockPos spawnOverride) {
        if (worldRoot != null) {
            try {
                LevelDatWriter.write(worldRoot, sessionName, client, spawnOverride);
            } catch (IOException e) {
                WorldDownloaderClient.LOGGER.error("[WDL] Failed to write level.dat", e);
            }
        }
        sync();
    }

    /** Drain pending region writes so a save is fully on disk before it's used. */
    public void sync() {
        ExecutorService exec = this.io;
        if (exec == null) return;
        try {
            // The executor runs tasks in order on one thread, so waiting on an empty task means
            // every write queued before it has finished.
            exec.submit(() -> {}).get();
        } catch (Exception ignored) {
            // best-effort: interrupted / shut down
        }
    }

    public synchronized void endSession() {
        if (io != null) {
            // Close the region files on their I/O thread once queued writes drain, then shut it down.
            // The next session's writers go in a new map, so its I/O thread never shares this one.
            Map<String, RegionFileWriter> open = writers;
            writers = new HashMap<>();
            io.execute(() -> {
                for (RegionFileWriter w : open.values()) {
                    try { w.close(); } catch (IOException ignored) {}
                }
                open.clear();
            });
            io.shutdown();
        }
        // The fields are cleared right away while the old executor drains in the background, so a
        // new session can start at once with a fresh executor and new writers.
        io = null;
        worldRoot = null;
        sessionName = null;
        pendingName = null;
        primaryDimension = null;
    }

    private String dimensionSubdir(ResourceKey<Level> dimension) {
        // Primary dimension (where the session was started) lives in the world root.
        if (dimension.equals(primaryDimension)) return "";
        // Remaining dimensions live in the vanilla subfolder layout.
        if (dimension == Level.NETHER) return "DIM-1";
        if (dimension == Level.END)    return "DIM1";
        Identifier id = dimension.identifier();
        return "dimensions/" + id.getNamespace() + "/" + id.getPath();
    }

    private static String sanitizedServerName(Minecraft client) {
        ServerData info = client.getCurrentServer();
        String base;
        if (info != null && info.ip != null && !info.ip.isEmpty()) {
            base = info.ip;
        } else if (client.isLocalServer()) {
            base = "singleplayer";
        } else {
            base = "world";
        }
        // The server address is used as the folder name, so a colon before a port becomes an
        // underscore; for example host:25565 becomes host_25565.
        return base.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
