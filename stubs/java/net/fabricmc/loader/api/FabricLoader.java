// Stand-in for Fabric Loader's FabricLoader (the game is not available here): only what the mod calls,
// plus host members (setGameDir, addMod, removeMod) marked "Host".
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The mods known to this loader come from every {@code fabric.mod.json} on the classpath (read on first
 * use) and from {@link #addMod}. The game directory is {@code run} under the working directory unless
 * the host calls {@link #setGameDir} first.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private record Mod(String version, Map<String, List<String>> entrypoints) {
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private boolean scanned;
    private Path gameDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        if (gameDir == null) gameDir = Path.of("run").toAbsolutePath();
        return gameDir;
    }

    /** {@code <gameDir>/config}, created if missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public synchronized boolean isModLoaded(String id) {
        // Fabric Loader also reports minecraft and java as loaded; here only listed or added mods
        // count.
        return mods().containsKey(id);
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        Mod mod = mods().get(id);
        if (mod == null) return Optional.empty();
        Version version = mod::version;
        return Optional.of(() -> () -> version);
    }

    /** Creates one instance of every class listed under {@code key} in the mods' entrypoints, in mod order. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> cls = Class.forName(name, true, classLoader());
                    // New instances on every call; Fabric Loader creates each entrypoint once and
                    // hands back the same one.
                    result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new RuntimeException("Could not create entrypoint " + name + " for '" + key + "'", e);
                }
            }
        }
        return result;
    }

    /** Host: sets the game directory; call before anything reads it. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** Host: makes a mod with this id and version present (a classpath mod of that id keeps its entrypoints). */
    public synchronized void addMod(String id, String version) {
        Mod old = mods().get(id);
        mods().put(id, new Mod(version, old != null ? old.entrypoints() : Map.of()));
    }

    /** Host: makes the mod with this id absent. */
    public synchronized void removeMod(String id) {
        mods().remove(id);
    }

    private Map<String, Mod> mods() {
        if (!scanned) {
            scanned = true;
            try {
                Enumeration<URL> files = classLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) read(files.nextElement());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    private void read(URL url) throws IOException {
        JsonObject json;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                // Entries written as objects, which Fabric Loader accepts, throw here.
                for (JsonElement item : e.getValue().getAsJsonArray()) classes.add(item.getAsString());
                entrypoints.put(e.getKey(), classes);
            }
        }
        // Fabric Loader rejects a file without a version instead of defaulting it.
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        mods.putIfAbsent(json.get("id").getAsString(), new Mod(version, entrypoints));
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FabricLoader.class.getClassLoader();
    }
}
