// Stand-in for Minecraft's Minecraft client class (the game is not available here): only what the mod
// calls, plus a few host members marked "stand-in". The window is 1280x960 at GUI scale 2, so screens
// are laid out at 640x480.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final File gameDirectory;
    public final Options options;
    public final Gui gui = new Gui();

    private final Window window = new Window(1280, 960, 2);
    private final DeltaTracker deltaTracker = runsNormally -> 0f;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerData currentServer;
    private boolean localServer;
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private ModelManager modelManager;
    private BlockColors blockColors;

    private Minecraft() {
        gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
        options = new Options(gameDirectory);
    }

    /** The client; created on first use with the game directory from FabricLoader. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Stand-in for the host: the server the client is connected to (null: none). */
    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    /**
     * Always false in this stub, since nothing sets it; Minecraft reports a running integrated
     * server.
     */
    public boolean isLocalServer() {
        return localServer;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Shows a screen: the old one gets removed(), the new one is laid out at the GUI size.
     * Null closes the screen and returns to the game.
     */
    public void setScreenAndShow(Screen screen) {
        Screen old = this.screen;
        if (old != null) old.removed();
        this.screen = screen;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues a task for the client thread; the host runs them with {@link #runTasks()}. */
    public void execute(Runnable task) {
        // Always queued here; Minecraft runs it at once when called on its own thread outside a
        // task.
        tasks.add(task);
    }

    /** Stand-in for the host: runs the queued tasks, including any they queue. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public synchronized TextureManager getTextureManager() {
        if (textureManager == null) textureManager = new TextureManager();
        return textureManager;
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = new ResourceManager();
        return resourceManager;
    }

    public synchronized ModelManager getModelManager() {
        if (modelManager == null) modelManager = new ModelManager();
        return modelManager;
    }

    public synchronized BlockColors getBlockColors() {
        if (blockColors == null) blockColors = new BlockColors();
        return blockColors;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
