package dev.wdl;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Serialises a {@link LevelChunk} into uncompressed NBT bytes.
 *
 * <p>Assembles a vanilla {@link SerializableChunkData} from client-side state
 * and lets it write the NBT, so the resulting format matches what Minecraft
 * would write itself. Light data is copied from the client light engine;
 * structure data is written empty.
 */
public final class ClientChunkSerializer {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private ClientChunkSerializer() {
    }

    public static byte[] toBytes(ClientLevel world, LevelChunk chunk) throws IOException {
        // Zero bounds are ignored because clipping is off.
        return toBytes(world, chunk, false, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Serialise {@code chunk}; if {@code clip} is true, blocks outside the
     * bounds box (inclusive) are cleared to air before serialisation. Block
     * entities are left intact.
     */
    public static byte[] toBytes(
            ClientLevel world,
            LevelChunk chunk,
            boolean clip,
            int minBX,
            int minBY,
            int minBZ,
            int maxBX,
            int maxBY,
            int maxBZ)
            throws IOException {
        // The write and the serialisation happen on the calling thread; light and sections are
        // copied in build, so later chunk changes do not alter the result.
        CompoundTag nbt = build(world, chunk, clip, minBX, minBY, minBZ, maxBX, maxBY, maxBZ).write();
        // The 64 KiB starting capacity only sizes the buffer; larger chunks grow it.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        try (DataOutputStream dos = new DataOutputStream(out)) {
            // NbtIo.write produces uncompressed bytes; any compression is left to the caller.
            NbtIo.write(nbt, dos);
        }
        return out.toByteArray();
    }

    /**
     * Replace block states with air in this section for any world position
     * outside the inclusive {@code [min, max]} bounds box. Caller has already
     * isolated {@code section} from the live chunk via
     * {@link LevelChunkSection#copy()}, so unguarded fills only ever touch our
     * snapshot.
     *
     * @param section the snapshot section being clipped (not the live chunk's)
     * @param pos the chunk position
     * @param sectionBaseY absolute Y of the section's bottom (= {@code sectionY << 4})
     */
    private static void clipSection(
            LevelChunkSection section,
            ChunkPos pos,
            int sectionBaseY,
            int minBX,
            int minBY,
            int minBZ,
            int maxBX,
            int maxBY,
            int maxBZ) {
        int baseX = pos.getMinBlockX();
        int baseZ = pos.getMinBlockZ();
        for (int lx = 0; lx < 16; lx++) {
            int wx = baseX + lx;
            // Tests X once per column slice so the inner loops skip repeated comparisons.
            boolean xOut = wx < minBX || wx > maxBX;
            for (int lz = 0; lz < 16; lz++) {
                int wz = baseZ + lz;
                boolean colOut = xOut || wz < minBZ || wz > maxBZ;
                for (int ly = 0; ly < 16; ly++) {
                    int wy = sectionBaseY + ly;
                    if (colOut || wy < minBY || wy > maxBY) {
                        // Writes with locking off, which is acceptable only because the section is
                        // a private copy.
                        section.setBlockState(lx, ly, lz, AIR, false);
                    }
                }
            }
        }
    }

    /**
     * Build a {@link SerializableChunkData} from {@code chunk} that closely
     * mirrors what {@code SerializableChunkData.copyOf(ServerLevel,
     * ChunkAccess)} would produce server-side. When {@code clip} is true,
     * every block outside the inclusive {@code [min, max]} bounds box is
     * cleared to air via {@link #clipSection} before serialisation; otherwise
     * the chunk is dumped verbatim.
     */
    private static SerializableChunkData build(
            ClientLevel world,
            LevelChunk chunk,
            boolean clip,
            int minBX,
            int minBY,
            int minBZ,
            int maxBX,
            int maxBY,
            int maxBZ) {
        RegistryAccess registries = world.registryAccess();
        ChunkPos pos = chunk.getPos();
        LevelLightEngine lighting = world.getLightEngine();

        // Build our own sections list including light-only sections (same as vanilla).
        List<SerializableChunkData.SectionData> sections = new ArrayList<>();
        LevelChunkSection[] sectionArray = chunk.getSections();
        // Iterates the light section range rather than the block section range, because the light
        // range extends past the chunk's block sections and those extra sections may carry light
        // only.
        for (int y = lighting.getMinLightSection(); y < lighting.getMaxLightSection(); y++) {
            int index = chunk.getSectionIndexFromSectionY(y);
            // Sections outside the block array have no block data and are kept only if they carry
            // light.
            boolean inRange = index >= 0 && index < sectionArray.length;
            SectionPos sectionPos = SectionPos.of(pos, y);
            DataLayer blockLight = lighting.getLayerListener(LightLayer.BLOCK).getDataLayerData(sectionPos);
            DataLayer skyLight = lighting.getLayerListener(LightLayer.SKY).getDataLayerData(sectionPos);
            // Empty or absent light layers become null so no light array is written for them;
            // copies keep later engine updates out of the snapshot.
            DataLayer blockCopy = (blockLight != null && !blockLight.isEmpty()) ? blockLight.copy() : null;
            DataLayer skyCopy = (skyLight != null && !skyLight.isEmpty()) ? skyLight.copy() : null;
            if (inRange || blockCopy != null || skyCopy != null) {
                // Copies the section so clipping cannot alter the world the client is rendering.
                LevelChunkSection section = inRange ? sectionArray[index].copy() : null;
                if (section != null && clip) {
                    // Example: section Y of -4 gives base Y of -64, since the shift keeps the
                    // sign.
                    clipSection(section, pos, y << 4, minBX, minBY, minBZ, maxBX, maxBY, maxBZ);
                }
                sections.add(new SerializableChunkData.SectionData(y, section, blockCopy, skyCopy));
            }
        }

        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
            // Only heightmap types the persisted status lists are saved; a raw data clone avoids
            // sharing the live array.
            if (chunk.getPersistedStatus().heightmapsAfter().contains(entry.getKey())) {
                heightmaps.put(entry.getKey(), entry.getValue().getRawData().clone());
            }
        }

        List<CompoundTag> blockEntities = new ArrayList<>();
        for (BlockPos bePos : chunk.getBlockEntitiesPos()) {
            CompoundTag beNbt = chunk.getBlockEntityNbtForSaving(bePos, registries);
            // Block entities whose save tag is null are skipped instead of written as empty
            // entries.
            if (beNbt != null) {
                blockEntities.add(beNbt);
            }
        }

        // No structure data on client-side chunks.
        CompoundTag structures = new CompoundTag();
        // Both keys are present but empty so readers expecting a structures compound find the
        // usual layout.
        structures.put("starts", new CompoundTag());
        structures.put("References", new CompoundTag());

        // Scheduled ticks are packed relative to the current game time, the same value written as
        // the last update.
        ChunkAccess.PackedTicks ticks = chunk.getTicksForSerialization(world.getGameTime());

        return new SerializableChunkData(
                PalettedContainerFactory.create(registries),
                pos,
                chunk.getMinSectionY(),
                world.getGameTime(),
                chunk.getInhabitedTime(),
                chunk.getPersistedStatus(),
                null, // blendingData
                null,
                UpgradeData.EMPTY,
                null, // carvingMask
                heightmaps,
                ticks,
                new ShortList[0], // post-processing positions (not captured)
                chunk.isLightCorrect(),
                sections,
                List.of(), // entities
                blockEntities,
                structures);
    }
}
