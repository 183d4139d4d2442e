package dev.wdl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Plays the mod in the stand-in game, as the game starts it and a player plays it. All tests share one game;
 * each joins its own server (so its own world folder) and disconnects at the end, which resets the mod's stores.
 */
abstract class PlayTest {
    // One game directory per test run, so that runs side by side keep apart.
    static final Path GAME = Path.of("target", "test-game", "run-" + ProcessHandle.current().pid()).toAbsolutePath();
    private static boolean started;

    String server;
    private int chatSeen;

    @BeforeAll
    static void startGame() throws IOException {
        // @BeforeAll runs once per test class; this flag starts the shared game only once per JVM.
        if (started) return;
        started = true;
        deleteTree(GAME);
        Files.createDirectories(GAME.resolve("config"));
        // No test asks the real release API.
        Files.writeString(GAME.resolve("config/wdl.json"), "{\"checkForUpdates\": false}");
        Main.start(GAME, true);
    }

    @BeforeEach
    void joinServer(TestInfo info) {
        // Class and method name together make each test's server, and so its world folder, unique.
        server = getClass().getSimpleName() + "." + info.getTestMethod().orElseThrow().getName();
        Main.join(server);
        // Chat before this point belongs to earlier tests and is skipped by chat().
        chatSeen = mc().gui.getChat().messages().size();
    }

    @AfterEach
    void leaveServer() throws IllegalAccessException {
        // Only disconnects when still in a world; some tests restart the game.
        if (mc().level != null) play("disconnect");
        // Every public instance field goes back to its default, with update checks kept off, and
        // is saved, so the next test reads defaults from the file too.
        WdlConfig defaults = new WdlConfig();
        defaults.checkForUpdates = false;
        for (Field f : WdlConfig.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) f.set(WdlConfig.get(), f.get(defaults));
        }
        WdlConfig.get().save();
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    static void play(String... lines) {
        for (String line : lines) Main.run(line);
    }

    /** Chat lines shown since this test joined. */
    List<String> chat() {
        List<Component> all = mc().gui.getChat().messages();
        return all.subList(chatSeen, all.size()).stream().map(Component::getString).toList();
    }

    /** This test's auto-download world folder. */
    Path world() {
        return GAME.resolve("saves").resolve("WDL_" + server);
    }

    /** The open screen and the HUD as the player sees them now. */
    static BufferedImage screenshot() throws IOException {
        Path file = GAME.resolve("screen.png");
        play("png " + file);
        return ImageIO.read(file.toFile());
    }

    static String config() throws IOException {
        return Files.readString(GAME.resolve("config/wdl.json"));
    }

    /** A private field of the open screen, read the way the player sees its effect. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order deletes children before their folders.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
