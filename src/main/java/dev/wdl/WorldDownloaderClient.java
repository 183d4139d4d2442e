/*
 * Serves as the Fabric client entrypoint that wires shared world-capture stores to game events and
 * to a /wdl command tree. On each chunk load the chunk is marked in TRACKER, turned into a map
 * tile, optionally turned into voxel detail, and saved when auto-save is on. Unloads save first
 * and then drop the chunk from the tracker. Join and disconnect both flush the saver and clear all
 * stores. A key mapping opens the map screen, and the commands report on and drive the same static
 * TRACKER, TILES, VOXELS and SAVER instances that the event handlers use.
 */
package dev.wdl;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldDownloaderClient implements ClientModInitializer {
    public static final String MOD_ID = "wdl";
    public static final Logger LOGGER = LoggerFactory.getLogger("Level Viewer");

    /**
     * These static stores are shared by the event lambdas and the command handlers. SAVER is built
     * on TRACKER, so both use one record of loaded chunks.
     */
    public static final ChunkTracker TRACKER = new ChunkTracker();
    public static final MapTiles TILES = new MapTiles();
    public static final VoxelStore VOXELS = new VoxelStore();
    public static final WorldSaver SAVER = new WorldSaver(TRACKER);

    /**
     * Null until onInitializeClient registers it. rebindLabel and the settings key handler check
     * for that.
     */
    private static KeyMapping openMapKey;

    public static KeyMapping openMapKey() {
        return openMapKey;
    }

    @Override
    public void onInitializeClient() {
        WdlConfig.get(); // load config early

        // The default key is M, in a category registered under the wdl namespace.
        openMapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.wdl.open_map",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_M,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"))
        ));

        // Whenever a chunk loads in view: always feed the map; save it only if auto-save is on.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // The chunk is marked loaded before map data is built, so it still counts as loaded if
            // tile or voxel computation throws.
            TRACKER.markLoaded(world.dimension(), chunk.getPos());
            // Catching Throwable keeps a failed map or voxel build from escaping the event. The
            // auto-save step below still runs for that chunk.
            try {
                TILES.put(world.dimension(), chunk.getPos(), MapTiles.compute(chunk)); // map always
                // The flag is read for each chunk, so turning detail capture on or off affects
                // only chunks that load later. Voxel data already stored stays.
                if (WdlConfig.get().captureDetail) {
                    VOXELS.put(world.dimension(), chunk.getPos(), VoxelChunk.compute(chunk)); // detail
                }
            } catch (Throwable t) {
                LOGGER.error("[WDL] Failed to build map data for {}", chunk.getPos(), t);
            }
            if (SAVER.isAutoSave()) {
                // The session is opened from the chunk-load path, just before saveChunk, rather
                // than from the join handler.
                SAVER.beginSession(Minecraft.getInstance());
                SAVER.saveChunk(world, chunk);
            }
        });

        // When a chunk is about to unload, persist it if auto-save is on.
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            if (SAVER.isAutoSave()) {
                // The chunk is saved while the tracker still lists it as loaded. markUnloaded runs
                // only afterwards.
                SAVER.saveChunk(world, chunk);
            }
            // Always drop from the loaded set, regardless of auto-save.
            TRACKER.markUnloaded(world.dimension(), chunk.getPos());
        });

        // Flush and reset state on disconnect and on join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetWorldState());
        // The reset runs on join as well as disconnect, so stores from a previous world are
        // cleared even if no disconnect event came first.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetWorldState());

        // Keybind → open the map screen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every queued press in one tick. It opens the map only when a level
            // exists, so presses on the title screen are consumed and ignored.
            while (openMapKey.consumeClick()) {
                if (client.level != null) client.setScreenAndShow(new ChunkMapScreen());
            }
        });

        // Commands.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access)
                -> dispatcher.register(buildCommand()));

        // Background update check.
        updateChecker = new UpdateChecker();
        // updateChecker is assigned before this, so WdlKui.register below gets a non-null, already
        // started checker.
        updateChecker.start();

        // HUD module registration requires KUI; without it only a notice is shown.
        if (KuiGate.satisfied()) {
            WdlKui.register(updateChecker);
        } else {
            KuiGate.armNotice("Level Viewer", "HUD elements disabled");
        }

        LOGGER.info("[WDL] Level Viewer initialized");
    }

    /** Set in {@link #onInitializeClient()}. */
    private static UpdateChecker updateChecker;

    private static void resetWorldState() {
        // Order matters: pending saves are synced and the session is ended before the tracker,
        // tiles and voxels are cleared.
        SAVER.sync();
        SAVER.endSession();
        TRACKER.reset();
        TILES.reset();
        VOXELS.reset();
    }

    // ──────────────────────────────────────────────────────────────────────
    // Commands
    // ──────────────────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCommand() {
        return ClientCommands.literal("wdl")
                // /wdl save
                .then(ClientCommands.literal("save").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    // The count returned by the saver goes straight into the feedback text. The
                    // session name is read after the save.
                    int saved = SAVER.saveAllLoaded(mc);
                    ctx.getSource().sendFeedback(prefix()
                            .append(Component.literal("Saved " + saved + " loaded chunks → ")
                                    .withStyle(ChatFormatting.GREEN))
                            .append(Component.literal(SAVER.sessionName()).withStyle(ChatFormatting.AQUA)));
                    return 1;
                }))
                // /wdl range <chunks> — save loaded chunks within the given radius of the player.
                .then(ClientCommands.literal("range")
                        .then(ClientCommands.argument("chunks", IntegerArgumentType.integer(0, 64)).executes(ctx -> {
                            int radius = IntegerArgumentType.getInteger(ctx, "chunks");
                            Minecraft mc = Minecraft.getInstance();
                            int saved = SAVER.commitRange(mc, radius);
                            ctx.getSource().sendFeedback(prefix()
                                    .append(Component.literal("Saved " + saved + " loaded chunks within " + radius + " chunks of you.")
                                            .withStyle(ChatFormatting.GREEN)));
                            return 1;
                        })))
                // /wdl auto on|off
                .then(ClientCommands.literal("auto")
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            SAVER.setAutoSave(true);
                            ctx.getSource().sendFeedback(prefix()
                                    .append(Component.literal("Auto-download ON: chunks save as you load them.")
                                            .withStyle(ChatFormatting.GREEN)));
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            SAVER.setAutoSave(false);
                            ctx.getSource().sendFeedback(prefix()
                                    .append(Component.literal("Auto-download OFF: use /wdl save manually.")
                                            .withStyle(ChatFormatting.YELLOW)));
                            return 1;
                        })))
                // /wdl detail on|off — toggle detailed voxel capture.
                .then(ClientCommands.literal("detail")
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            // This writes the same config field as the "Capture 3D detail" toggle
                            // and saves at once. The chunk-load handler reads it on the next load.
                            WdlConfig.get().captureDetail = true;
                            WdlConfig.get().save();
                            ctx.getSource().sendFeedback(prefix()
                                    .append(Component.literal("Detailed voxel capture ON (uses more memory/CPU).")
                                            .withStyle(ChatFormatting.GREEN)));
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            WdlConfig.get().captureDetail = false;
                            WdlConfig.get().save();
                            ctx.getSource().sendFeedback(prefix()
                                    .append(Component.literal("Detailed voxel capture OFF: already-captured chunks still show.")
                                            .withStyle(ChatFormatting.YELLOW)));
                            return 1;
                        })))
                // /wdl output [path]
                .then(ClientCommands.literal("output").executes(ctx -> {
                    String dir = WdlConfig.get().saveDirectory;
                    ctx.getSource().sendFeedback(prefix()
                            .append(Component.literal("Save folder: "
                                    + (dir == null || dir.isBlank() ? "(default .minecraft/saves)" : dir))));
                    return 1;
                }).then(ClientCommands.argument("path", StringArgumentType.greedyString()).executes(ctx -> {
                    // greedyString takes the rest of the input, spaces included, and the trim
                    // matches the settings text box.
                    String path = StringArgumentType.getString(ctx, "path").trim();
                    WdlConfig.get().saveDirectory = path;
                    WdlConfig.get().save();
                    ctx.getSource().sendFeedback(prefix()
                            .append(Component.literal("Save folder set to " + path + " (applies on next connect).")
                                    .withStyle(ChatFormatting.GREEN)));
                    return 1;
                })))
                // /wdl settings
                .then(ClientCommands.literal("settings").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Opening the screen is queued with execute as a task on the client thread,
                    // not done directly inside command execution.
                    mc.execute(() -> mc.setScreenAndShow(new WdlSettingsScreen(null)));
                    return 1;
                }))
                // /wdl map
                .then(ClientCommands.literal("map").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    mc.execute(() -> mc.setScreenAndShow(new ChunkMapScreen()));
                    return 1;
                }))
                // /wdl status
                .then(ClientCommands.literal("status").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    // With no level loaded, both counts are reported as 0 instead of failing.
                    var dim = mc.level != null ? mc.level.dimension() : null;
                    int saved = dim != null ? TRACKER.savedCount(dim) : 0;
                    int seen = dim != null ? TRACKER.seenCount(dim) : 0;
                    ctx.getSource().sendFeedback(prefix()
                            .append(Component.literal("auto-download " + (SAVER.isAutoSave() ? "ON" : "OFF")
                                    + "   |   saved " + saved + "   |   seen " + seen
                                    + " (this dimension)")));
                    // The world path is printed only while a save session is active.
                    if (SAVER.hasSession()) {
                        ctx.getSource().sendFeedback(Component.literal("→ " + SAVER.worldRoot())
                                .withStyle(ChatFormatting.GRAY));
                    }
                    return 1;
                }));
    }

    /**
     * A fresh component is built on each call because the callers append to the returned
     * MutableComponent.
     */
    private static MutableComponent prefix() {
        return Component.literal("[WDL] ").withStyle(ChatFormatting.GOLD);
    }

}
