package dev.wdl;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Writes a saved region out as a gzipped NBT schematic file.
 *
 * <p>Two versions are supported:
 * <ul>
 *   <li><b>v2</b> &mdash; {@code Schematic -> Version/DataVersion/Width/Height/Length/
 *       Offset/PaletteMax/Palette/BlockData/BlockEntities/Metadata}, written as the
 *       named root tag {@code Schematic}.</li>
 *   <li><b>v3</b> &mdash; {@code Schematic -> Version/DataVersion/Width/.../Blocks{Palette,Data,
 *       BlockEntities}}, nested under an unnamed root tag.</li>
 * </ul>
 *
 * <p>Palettes map full block-state strings to ids. Block data is always emitted as a
 * varint byte array indexed {@code (y*length + z) * width + x}.
 */
public final class SchematicWriter {
    /** Largest size along any axis, in blocks. */
    public static final int MAX_AXIS = 32767;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final String AIR_KEY = "minecraft:air";

    private SchematicWriter() {
    }

    /** Summary of what was written, for the user-facing chat message. */
    public record Result(long volume, int nonAir, int paletteSize, int blockEntities, int missingChunks) {
    }

    /**
     * Bounds are inclusive block coordinates on every axis. The caller must keep each axis at or
     * below MAX_AXIS, because the sizes are narrowed to short below.
     */
    public static Result write(
            Path file, Level world, int version,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ) throws IOException {
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int length = maxZ - minZ + 1;
        long volume = (long) width * height * length;

        // --- Palette + indexed block data ----------------------------------
        Reference2IntOpenHashMap<BlockState> paletteIds = new Reference2IntOpenHashMap<>();
        paletteIds.defaultReturnValue(-1);
        List<String> paletteKeys = new ArrayList<>();
        // Air is always palette id 0, even when the box has no air at all.
        paletteIds.put(AIR, 0);
        paletteKeys.add(AIR_KEY);

        // Pre-sized to one byte per block, which is exact while palette ids stay below 128.
        VarIntBuffer blockData = new VarIntBuffer(volume);

        // Mutable cursor reused for every block lookup
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int nonAir = 0;
        ChunkAccess chunk = null;
        int cachedCX = Integer.MIN_VALUE;
        int cachedCZ = Integer.MIN_VALUE;
        LongOpenHashSet missing = new LongOpenHashSet();

        // The loop order y, then z, then x matches the (y*length + z) * width + x index, so the
        // bytes come out in file order with no index maths. Changing the nesting would scramble
        // the data.
        for (int y = 0; y < height; y++) {
            int wy = minY + y;
            for (int z = 0; z < length; z++) {
                int wz = minZ + z;
                int cz = wz >> 4;
                for (int x = 0; x < width; x++) {
                    int wx = minX + x;
                    int cx = wx >> 4;
                    // Re-fetch the chunk when we cross a chunk boundary.
                    if (cx != cachedCX || cz != cachedCZ) {
                        // The false argument only reads chunks that are already loaded. Chunks are
                        // never generated or loaded here, so unloaded areas stay missing.
                        chunk = world.getChunk(cx, cz, ChunkStatus.FULL, false);
                        cachedCX = cx;
                        cachedCZ = cz;
                        if (chunk == null) {
                            missing.add(ChunkPos.pack(cx, cz));
                        }
                    }

                    BlockState state = AIR;
                    if (chunk != null) {
                        BlockState found = chunk.getBlockState(pos.set(wx, wy, wz));
                        if (!found.isAir()) {
                            state = found;
                            nonAir++;
                        }
                    }

                    // Palette keys are block-state identities, so each distinct state gets exactly
                    // one id, in the order it is first seen.
                    int id = paletteIds.getInt(state);
                    if (id < 0) {
                        id = paletteKeys.size();
                        paletteIds.put(state, id);
                        paletteKeys.add(BlockStateParser.serialize(state));
                    }
                    blockData.writeVarInt(id);
                }
            }
        }

        // Collect block entities (each positioned inside the box)
        List<CompoundTag> blockEntities = collectBlockEntities(
            world, minX, minY, minZ, maxX, maxY, maxZ, version == 3);

        // Build the schematic structure -----------------------------------
        CompoundTag paletteTag = new CompoundTag();
        for (int i = 0; i < paletteKeys.size(); i++) {
            paletteTag.putInt(paletteKeys.get(i), i);
        }

        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", version);
        NbtUtils.addCurrentDataVersion(schematic);
        // The casts are lossless only while each axis is at most MAX_AXIS.
        schematic.putShort("Width", (short) width);
        schematic.putShort("Height", (short) height);
        schematic.putShort("Length", (short) length);
        schematic.putIntArray("Offset", new int[]{minX, minY, minZ});

        ListTag beList = null;
        if (!blockEntities.isEmpty()) {
            beList = new ListTag();
            for (CompoundTag entry : blockEntities) {
                beList.add(entry);
            }
        }

        if (version == 3) {
            CompoundTag blocks = new CompoundTag();
            blocks.put("Palette", paletteTag);
            blocks.putByteArray("Data", blockData.exact());
            if (beList != null) {
                blocks.put("BlockEntities", beList);
            }
            schematic.put("Blocks", blocks);
        } else {
            // PaletteMax is the palette size, one more than the largest id.
            schematic.putInt("PaletteMax", paletteKeys.size());
            schematic.put("Palette", paletteTag);
            schematic.putByteArray("BlockData", blockData.exact());
            if (beList != null) {
                schematic.put("BlockEntities", beList);
            }
        }
        schematic.put("Metadata", new CompoundTag());

        // --- Write the gzipped root tag ------------------------------------
        // v3 nests the schematic one level deeper behind a "Schematic" root name.
        if (version == 3) {
            CompoundTag root = new CompoundTag();
            root.put("Schematic", schematic);
            writeNamedRoot(file, "", root);
        } else {
            writeNamedRoot(file, "Schematic", schematic);
        }

        return new Result(volume, nonAir, paletteKeys.size(), blockEntities.size(), missing.size());
    }

    private static List<CompoundTag> collectBlockEntities(
            Level world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            boolean nestData) {
        List<CompoundTag> out = new ArrayList<>();
        // The shift uses floor division, so the chunk range also covers negative coordinates.
        // Example: minX = -1 gives chunk -1.
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                ChunkAccess chunk = world.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (BlockPos bePos : chunk.getBlockEntitiesPos()) {
                    // Chunks overlap the box only partly, so each block entity is filtered against
                    // the inclusive bounds.
                    if (bePos.getX() < minX || bePos.getX() > maxX
                            || bePos.getY() < minY || bePos.getY() > maxY
                            || bePos.getZ() < minZ || bePos.getZ() > maxZ) {
                        continue;
                    }
                    CompoundTag packed = packBlockEntity(world, chunk, bePos, minX, minY, minZ, nestData);
                    if (packed != null) {
                        out.add(packed);
                    }
                }
            }
        }
        return out;
    }

    private static CompoundTag packBlockEntity(
            Level world, ChunkAccess chunk, BlockPos pos, int minX, int minY, int minZ, boolean nestData) {
        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        if (blockEntity == null) {
            return null;
        }
        Identifier typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        if (typeId == null) {
            return null;
        }
        // These keys are removed so that the entry's own Id and its Pos relative to the box take
        // their place.
        CompoundTag data = chunk.getBlockEntityNbtForSaving(pos, world.registryAccess());
        if (data == null) {
            data = new CompoundTag();
        }
        // Strip any identifier/position fields; the entry carries its own below.
        data.remove("id");
        data.remove("Id");
        data.remove("x");
        data.remove("y");
        data.remove("z");
        data.remove("keepPacked");

        CompoundTag entry;
        if (nestData) {
            entry = new CompoundTag();
            entry.put("Data", data);
        } else {
            entry = data;
        }
        entry.putString("Id", typeId.toString());
        // Pos is relative to the box minimum, so the corner block is at (0, 0, 0).
        entry.putIntArray("Pos", new int[]{ pos.getX() - minX, pos.getY() - minY, pos.getZ() - minZ });
        return entry;
    }

    /**
     * Writes a single gzipped named-NBT root tag to a temporary file, then moves it
     * over the target so a failure mid-write never clobbers an existing file.
     */
    private static void writeNamedRoot(Path file, String rootName, CompoundTag root) throws IOException {
        // The temporary file sits next to the target so the move stays on the same file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream raw = Files.newOutputStream(tmp);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw), 32768))) {
            // Written by hand as a tag type byte, a UTF name and then the payload, so that the
            // root name can be set.
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF(rootName);
            root.write(out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A growable buffer of varint-encoded integers that tracks its byte size
     * directly, so a full-capacity buffer is returned without a copy.
     */
    private static final class VarIntBuffer {
        private byte[] buffer;
        private int size;

        VarIntBuffer(long expectedBytes) {
            // Pre-size to roughly one byte per block; clamp to a safe array size.
            int initial = (int) Math.min(Math.max(expectedBytes, 1024L), Integer.MAX_VALUE - 8);
            this.buffer = new byte[initial];
        }

        void writeVarInt(int value) {
            // LEB128-style encoding: seven bits per byte, low bits first, with the high bit set on
            // every byte except the last. Example: 300 is written as 0xAC 0x02.
            while ((value & -128) != 0) {
                put((value & 127) | 128);
                // The unsigned shift makes negative values end after five bytes instead of looping
                // forever.
                value >>>= 7;
            }
            put(value);
        }

        private void put(int b) {
            if (size == buffer.length) {
                // Grows by about 1.5x plus 64 bytes, capped at Integer.MAX_VALUE - 8. At the cap
                // it cannot grow any further and throws.
                long grown = Math.min((long) buffer.length + (buffer.length >> 1) + 64L, Integer.MAX_VALUE - 8);
                if (grown <= size) {
                    throw new OutOfMemoryError("Schematic block data exceeds the maximum array size");
                }
                buffer = Arrays.copyOf(buffer, (int) grown);
            }
            buffer[size++] = (byte) b;
        }

        /** The filled bytes, returned without a copy when exactly full. */
        byte[] exact() {
            return size == buffer.length ? buffer : Arrays.copyOf(buffer, size);
        }
    }
}
