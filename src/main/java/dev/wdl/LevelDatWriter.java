package dev.wdl;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

/**
 * Writes the {@code level.dat} of a download session, so the folder opens as a creative single-player world
 * whose generator adds nothing past the downloaded chunks.
 */
public final class LevelDatWriter {
    private LevelDatWriter() {
    }

    /**
     * Same as passing no override: spawn at the player's block, or 0, 64, 0 without a player.
     */
    public static void write(Path worldRoot, String name, Minecraft client) throws IOException {
        write(worldRoot, name, client, null);
    }

    /** Spawn: {@code spawnOverride} when given, else the player's block position, else 0, 64, 0. */
    public static void write(Path worldRoot, String name, Minecraft client, BlockPos spawnOverride) throws IOException {
        BlockPos spawn = spawnOverride != null ? spawnOverride
                : client.player != null ? client.player.blockPosition() : new BlockPos(0, 64, 0);

        CompoundTag data = new CompoundTag();
        data.putString("LevelName", name);
        NbtUtils.addCurrentDataVersion(data);
        data.putInt("version", 19133);
        WorldVersion current = SharedConstants.getCurrentVersion();
        CompoundTag version = new CompoundTag();
        version.putString("Name", current.name());
        version.putInt("Id", current.dataVersion().version());
        // A snapshot is any version not marked stable.
        version.putBoolean("Snapshot", !current.stable());
        data.put("Version", version);
        data.putLong("LastPlayed", System.currentTimeMillis());
        // Creative with commands, so the saved area can be explored freely.
        data.putInt("GameType", 1);
        data.putBoolean("allowCommands", true);
        data.putBoolean("hardcore", false);
        data.putInt("Difficulty", 2);
        // Without a level both clocks start at 0.
        data.putLong("Time", client.level != null ? client.level.getGameTime() : 0L);
        data.putLong("DayTime", client.level != null ? client.level.getDayTime() : 0L);
        data.putInt("SpawnX", spawn.getX());
        data.putInt("SpawnY", spawn.getY());
        data.putInt("SpawnZ", spawn.getZ());

        CompoundTag dimensions = new CompoundTag();
        // Every dimension gets the layerless flat generator, so nothing generated beside the
        // downloaded chunks has blocks.
        dimensions.put("minecraft:overworld", emptyDimension("minecraft:overworld", "minecraft:plains"));
        dimensions.put("minecraft:the_nether", emptyDimension("minecraft:the_nether", "minecraft:nether_wastes"));
        dimensions.put("minecraft:the_end", emptyDimension("minecraft:the_end", "minecraft:the_end"));
        CompoundTag worldGen = new CompoundTag();
        worldGen.putLong("seed", 0L);
        // Features off, so nothing is decorated onto chunks the generator adds.
        worldGen.putBoolean("generate_features", false);
        worldGen.putBoolean("bonus_chest", false);
        worldGen.put("dimensions", dimensions);
        data.put("WorldGenSettings", worldGen);

        // The file's root holds a single compound, Data, with everything above.
        CompoundTag root = new CompoundTag();
        root.put("Data", data);

        // Written beside the target and moved over it, so a failed write never clobbers the old file.
        Path file = worldRoot.resolve("level.dat");
        Path tmp = file.resolveSibling("level.dat.tmp");
        // NbtIo writes plain NBT; the GZIP wrapper makes the file compressed, as level.dat is
        // read. Closing the stream writes the GZIP trailer, so the move must come after the try
        // block.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp))))) {
            NbtIo.write(root, out);
        }
        // Only reached when the write closed without an exception; on failure level.dat.tmp stays
        // behind and the old level.dat is untouched. REPLACE_EXISTING lets a later save overwrite.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** A dimension of its own type with a flat generator that has no layers: walking on grows nothing. */
    private static CompoundTag emptyDimension(String type, String biome) {
        CompoundTag settings = new CompoundTag();
        settings.put("layers", new ListTag());
        settings.putString("biome", biome);
        CompoundTag generator = new CompoundTag();
        generator.putString("type", "minecraft:flat");
        generator.put("settings", settings);
        CompoundTag dimension = new CompoundTag();
        dimension.putString("type", type);
        dimension.put("generator", generator);
        return dimension;
    }
}
