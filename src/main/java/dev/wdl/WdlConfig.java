package dev.wdl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** User-facing settings, persisted to {@code config/wdl.json}. */
public final class WdlConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("wdl.json");

    private static WdlConfig instance;

    /** Save captured chunks to disk automatically as new ones arrive. */
    public boolean autoSave = true;
    /** Capture the wider detail ring. */
    public boolean captureDetail = true;
    /** Smooth the map image instead of nearest-neighbour. */
    public boolean antialias = true;
    /** Radius in blocks to scan for detail captures. */
    public double detailRadius = 144;
    /** Vertical field of view (degrees) for the 3D map. */
    public double fov3d = 60;
    public boolean placeholderUnused;
    /** Mouse-look sensitivity multiplier for the free-fly 3D camera. */
    public double lookSensitivity = 1.0;
    /** Show a marker for the player in the map. */
    public boolean showPlayerMarker = true;
    /** Show other players in the map. */
    public boolean showPlayers = true;
    /** Draw player skins in the 3D map. On by default. */
    public boolean renderPlayerSkins = true;
    /** Draw other living entities (mobs, animals) in the 3D map. Off by default. */
    public boolean showEntities = false;
    /** Draw your own player in the 3D map. */
    public boolean showSelf = true;
    /** Dynamic lighting for the 3D map. Off by default. */
    public boolean dynamicLighting = false;
    /** Strength of the light for the 3D map. */
    public double lightStrength = 0.7;
    /** Cloud rendering mode for the 3D map (0 to 2). */
    public int cloudMode = 0;
    /** Check for newer versions. */
    public boolean checkForUpdates = true;
    /** Base folder for saved worlds; blank uses the default saves folder. */
    public String saveDirectory = "";
    /** Schematic (.schem) format version to write: 2 or 3. */
    public int schematicVersion = 2;
    /** Maximum blocks a schematic export may contain. 0 = auto, scaled to the heap. */
    public long maxSchematicBlocks = 0;

    /** Clamps hand-edited values into sane ranges (config is user-writable). */
    public WdlConfig sanitized() {
        // Sanitising changes this instance in place and returns it, so it can be chained after
        // loading.
        detailRadius = clamp(detailRadius, 48, 1024);
        fov3d = clamp(fov3d, 30, 110);
        lookSensitivity = clamp(lookSensitivity, 0.25, 3.0);
        lightStrength = clamp(lightStrength, 0.1, 1.0);
        cloudMode = cloudMode < 0 ? 0 : Math.min(cloudMode, 2);
        // Any value other than 3 becomes 2.
        schematicVersion = schematicVersion == 3 ? 3 : 2;
        maxSchematicBlocks = Math.max(0, maxSchematicBlocks);
        return this;
    }

    /**
     * The effective block cap for a schematic export, honouring the configured
     * value when set and otherwise derived from the maximum heap size.
     */
    public long schematicBlockLimit() {
        if (maxSchematicBlocks > 0) {
            return maxSchematicBlocks;
        }
        // Uses a quarter of the maximum heap, halved again, clamped to between 8 million and 192
        // million blocks. Example: a 4 GiB heap gives 536,870,912, which is capped at 192,000,000.
        long budget = Runtime.getRuntime().maxMemory() / 4L;
        long fromHeap = budget / 2L;
        return Math.max(8_000_000L, Math.min(fromHeap, 192_000_000L));
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    /**
     * Lazy and unsynchronised; the first caller loads the config.
     */
    public static WdlConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static WdlConfig load() {
        try {
            if (Files.exists(PATH)) {
                // Gson can return null for an empty file, so that case falls back to defaults.
                // Missing fields keep the defaults from the field initialisers.
                WdlConfig loaded = GSON.fromJson(Files.readString(PATH), WdlConfig.class);
                if (loaded != null) return loaded.sanitized();
            }
        } catch (Exception e) {
            WorldDownloaderClient.LOGGER.warn("[WDL] Could not read config, using defaults", e);
        }
        // On any read or parse failure the defaults are used and nothing is written back.
        return new WdlConfig();
    }

    public void save() {
        try {
            Files.createDirectories(PATH.getParent());
            // Overwrites the file directly; a failure is logged and not thrown.
            Files.writeString(PATH, GSON.toJson(this));
        } catch (Exception e) {
            WorldDownloaderClient.LOGGER.error("[WDL] Could not write config", e);
        }
    }
}
