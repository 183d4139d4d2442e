// Stand-in for the game itself (the game is not available here): it does the game's part and no more. It loads
// the mods as Fabric does, joins a small generated overworld, and then plays by the lines read from standard input.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.kui.api.KuiMod;
import dev.kui.hud.Hud;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.lwjgl.glfw.GLFW;

/**
 * {@code Main [gameDir] [--no-kui]}, then one input line at a time:
 * <pre>
 *   /wdl status            a chat command            key M / key ESCAPE    press a key (GLFW name)
 *   down W / up W          hold or let go of a key   type some text        type into the open screen
 *   click X Y [B]          press and release         press / drag / release X Y [B]   one mouse step
 *   scroll X Y AMOUNT      the wheel                 tick [N]              client ticks
 *   render                 one frame                 unload CX CZ / load CX CZ        a chunk
 *   disconnect / join SERVER                         png FILE              the screen and HUD as a PNG
 * </pre>
 * Every line is followed by the client's queued tasks and, with a screen open, one frame.
 */
public final class Main {
    /** Chunks loaded in each direction around the player's chunk. */
    private static final int RADIUS = 2;

    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static double mouseX, mouseY;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // The game directory comes as a bare first argument here; the game's own Main takes it
        // from --gameDir.
        start(Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "target/game"),
                !Arrays.asList(args).contains("--no-kui"));
        // Joins a server at once, where the game starts at its title screen and connects only on
        // request.
        join("play.example.net");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) run(line.strip());
        }
    }

    /** Loads the mods as Fabric does and calls their client entrypoints; again for a fresh start. */
    public static void start(Path gameDir, boolean kui) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir.toAbsolutePath());
        if (kui) loader.addMod("kui", "1.0.0");
        else loader.removeMod("kui");
        ClientChunkEvents.CHUNK_LOAD.clear();
        ClientChunkEvents.CHUNK_UNLOAD.clear();
        ClientPlayConnectionEvents.JOIN.clear();
        ClientPlayConnectionEvents.DISCONNECT.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientCommandRegistrationCallback.EVENT.clear();
        KuiMod.reset();
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { });
    }

    /** Connects: a small overworld with the player in it, JOIN, then the chunks around the player load. */
    public static void join(String server) {
        Minecraft mc = Minecraft.getInstance();
        mc.setCurrentServer(new ServerData(server));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, -64, 384);
        LocalPlayer player = new LocalPlayer("Player");
        player.setPos(8.5, top(8, 8) + 1, 8.5);
        level.addEntity(player);
        RemotePlayer other = new RemotePlayer("Alex");
        other.setPos(20.5, top(20, 4) + 1, 4.5);
        level.addEntity(other);
        Monster zombie = new Monster("Zombie", 1.95F) { };
        zombie.setPos(-3.5, top(-4, 14) + 1, 14.5);
        level.addEntity(zombie);
        mc.level = level;
        mc.player = player;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), new PacketSender() { }, mc);
        for (int cz = -RADIUS; cz <= RADIUS; cz++) {
            for (int cx = -RADIUS; cx <= RADIUS; cx++) load(cx, cz);
        }
    }

    /** Runs one input line (see the class comment). */
    public static void run(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] a = line.split("\\s+");
        if (line.startsWith("/")) {
            FabricClientCommandSource source = FabricClientCommandSource.of(mc);
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                source.sendError(Component.literal(e.getMessage()));
            }
        } else {
            switch (a[0]) {
                case "key" -> {
                    int key = key(a[1]);
                    if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(key, 0, 0));
                    else KeyMapping.click(key);
                }
                case "down", "up" -> InputConstants.setKeyDown(key(a[1]), a[0].equals("down"));
                case "type" -> line.substring(5).codePoints().filter(c -> mc.screen != null)
                        .forEach(c -> mc.screen.charTyped(new CharacterEvent(c, 0)));
                case "click", "press", "drag", "release" -> mouse(mc, a[0], Double.parseDouble(a[1]),
                        Double.parseDouble(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                case "scroll" -> {
                    if (mc.screen != null) mc.screen.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                            0, Double.parseDouble(a[3]));
                }
                case "tick" -> {
                    for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                        mc.runTasks();
                        // Only END_CLIENT_TICK fires; the game's tick also fires START_CLIENT_TICK
                        // and advances the world and its entities.
                        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
                    }
                }
                // Draws nothing of its own: the frame after each line comes only while a screen is
                // open, and the HUD only through png, while the game draws both every frame.
                case "render" -> { }
                case "unload" -> {
                    LevelChunk chunk = mc.level.getChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2]), ChunkStatus.FULL, false);
                    ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(mc.level, chunk);
                    mc.level.removeChunk(chunk.getPos().x(), chunk.getPos().z());
                }
                case "load" -> load(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "disconnect" -> {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), mc);
                    mc.setScreenAndShow(null);
                    mc.level = null;
                    mc.player = null;
                }
                case "join" -> join(a[1]);
                case "png" -> png(mc, Path.of(a[1]));
                default -> System.out.println("? " + line);
            }
        }
        mc.runTasks();
        if (mc.screen != null) frame(mc);
    }

    private static void mouse(Minecraft mc, String what, double x, double y, int button) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        if (mc.screen != null && (what.equals("click") || what.equals("press"))) mc.screen.mouseClicked(event, false);
        if (mc.screen != null && what.equals("drag")) mc.screen.mouseDragged(event, x - mouseX, y - mouseY);
        mouseX = x;
        mouseY = y;
        if (mc.screen != null && (what.equals("click") || what.equals("release"))) mc.screen.mouseReleased(event);
    }

    private static GuiGraphicsExtractor frame(Minecraft mc) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight());
        if (mc.screen != null) mc.screen.extractRenderState(g, (int) mouseX, (int) mouseY, 0f);
        return g;
    }

    private static void png(Minecraft mc, Path file) {
        GuiGraphicsExtractor g = frame(mc);
        Hud.renderAll(g);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(g.image(), "png", file.toFile());
            System.out.println("wrote " + file);
        } catch (IOException e) {
            System.out.println("could not write " + file + ": " + e);
        }
    }

    private static int key(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such key: " + name);
        }
    }

    /** Generates the chunk, adds it to the level and fires CHUNK_LOAD, as the game does when one arrives. */
    public static LevelChunk load(int cx, int cz) {
        Minecraft mc = Minecraft.getInstance();
        LevelChunk chunk = new LevelChunk(mc.level, new ChunkPos(cx, cz));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                int top = top(x, z);
                // Ground below 62 is a pond: water up to 62 over dirt.
                for (int y = -64; y <= Math.max(top, 62); y++) {
                    BlockState state = y > top ? Blocks.WATER.defaultBlockState()
                            : y == top && top >= 62 ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : y > top - 4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
                    chunk.setBlockState(pos.set(x, y, z), state);
                }
            }
        }
        if (cx == 0 && cz == 0) {
            for (int y = 1; y <= 3; y++) chunk.setBlockState(new BlockPos(4, top(4, 4) + y, 4), Blocks.OAK_LOG.defaultBlockState());
            chunk.setBlockState(new BlockPos(12, top(12, 12) + 1, 12), Blocks.GLASS.defaultBlockState());
            BlockPos chestPos = new BlockPos(6, top(6, 10) + 1, 10);
            chunk.setBlockState(chestPos, Blocks.CHEST.defaultBlockState());
            ListTag items = new ListTag();
            items.add(item(0, "minecraft:diamond", 3));
            items.add(item(1, "minecraft:bread", 12));
            CompoundTag data = new CompoundTag();
            data.put("Items", items);
            chunk.setBlockEntity(new BlockEntity(BlockEntityType.CHEST, chestPos, Blocks.CHEST.defaultBlockState(), data));
        }
        // Full sky light in the open air above the ground, as the server sends it with the chunk.
        byte[] sky = new byte[2048];
        Arrays.fill(sky, (byte) 0xFF);
        for (int sy = 4; sy < 20; sy++) {
            mc.level.getLightEngine().setLayer(LightLayer.SKY, SectionPos.of(chunk.getPos(), sy), new DataLayer(sky));
        }
        mc.level.addChunk(chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(mc.level, chunk);
        return chunk;
    }

    /** Ground height: gentle steps of grass, with a pond to the north-west of spawn. */
    public static int top(int x, int z) {
        if (x >= -14 && x <= -6 && z >= -14 && z <= -6) return 59;
        return 63 + Math.floorMod(x / 4 * 3 + z / 4 * 5, 7) / 3;
    }

    private static CompoundTag item(int slot, String id, int count) {
        CompoundTag item = new CompoundTag();
        item.putByte("Slot", (byte) slot);
        item.putString("id", id);
        item.putInt("count", count);
        return item;
    }
}
