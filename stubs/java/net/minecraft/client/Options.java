// Stand-in for Minecraft's Options (the game is not available here): only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.LoggerFactory;

public class Options {
    private final File file;

    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
    }

    /** Writes options.txt: one {@code key_<mapping>:<key>} line per key mapping. */
    public void save() {
        StringBuilder out = new StringBuilder();
        synchronized (KeyMapping.class) {
            for (KeyMapping mapping : KeyMapping.ALL) {
                out.append("key_").append(mapping.name).append(':').append(mapping.key.getName()).append('\n');
            }
        }
        try {
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LoggerFactory.getLogger(Options.class).error("Failed to save options", e);
        }
    }
}
