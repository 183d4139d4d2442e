// Stand-in for Minecraft's SerializableChunkData (the game is not available here): the constructor the mod calls and
// write(), which builds the compound an Anvil region file holds for a full chunk.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * {@code blendingData} and {@code belowZeroRetrogen} are typed Object here (the mod passes null) and, like
 * {@code upgradeData}, {@code carvingMask} and {@code entities}, are not written.
 */
public record SerializableChunkData(
        PalettedContainerFactory containerFactory,
        ChunkPos chunkPos,
        int minSectionY,
        long lastUpdateTime,
        long inhabitedTime,
        ChunkStatus chunkStatus,
        Object blendingData,
        Object belowZeroRetrogen,
        UpgradeData upgradeData,
        long[] carvingMask,
        Map<Heightmap.Types, long[]> heightmaps,
        ChunkAccess.PackedTicks packedTicks,
        ShortList[] postProcessingSections,
        boolean lightCorrect,
        List<SectionData> sectionData,
        List<CompoundTag> entities,
        List<CompoundTag> blockEntities,
        CompoundTag structureData) {

    /** One section's blocks (null for a light-only section) and light layers (null when absent). */
    public record SectionData(int y, LevelChunkSection chunkSection, DataLayer blockLight, DataLayer skyLight) {
    }

    public CompoundTag write() {
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("yPos", minSectionY);
        tag.putInt("zPos", chunkPos.z());
        tag.putLong("LastUpdate", lastUpdateTime);
        tag.putLong("InhabitedTime", inhabitedTime);
        tag.putString("Status", chunkStatus.toString());

        ListTag sections = new ListTag();
        for (SectionData data : sectionData) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) data.y());
            if (data.chunkSection() != null) {
                section.put("block_states", writeBlockStates(data.chunkSection()));
                // Every section with blocks is given a one-entry biome palette of minecraft:plains
                // in this stub, whatever the chunk holds, whereas the game writes each section's
                // own biome container; with a single palette entry no biome data array is written.
                CompoundTag biomes = new CompoundTag();
                ListTag biomePalette = new ListTag();
                biomePalette.add(new StringTag("minecraft:plains"));
                biomes.put("palette", biomePalette);
                section.put("biomes", biomes);
            }
            if (data.blockLight() != null) {
                section.putByteArray("BlockLight", data.blockLight().getData().clone());
            }
            if (data.skyLight() != null) {
                section.putByteArray("SkyLight", data.skyLight().getData().clone());
            }
            sections.add(section);
        }
        tag.put("sections", sections);
        tag.putBoolean("isLightOn", lightCorrect);

        ListTag blockEntityList = new ListTag();
        blockEntityList.addAll(blockEntities);
        tag.put("block_entities", blockEntityList);

        ListTag blockTicks = new ListTag();
        blockTicks.addAll(packedTicks.blocks());
        tag.put("block_ticks", blockTicks);
        ListTag fluidTicks = new ListTag();
        fluidTicks.addAll(packedTicks.fluids());
        tag.put("fluid_ticks", fluidTicks);

        ListTag postProcessing = new ListTag();
        for (ShortList positions : postProcessingSections) {
            ListTag list = new ListTag();
            if (positions != null) {
                positions.forEach(s -> list.add(new ShortTag(s)));
            }
            postProcessing.add(list);
        }
        tag.put("PostProcessing", postProcessing);

        CompoundTag heightmapTag = new CompoundTag();
        for (Map.Entry<Heightmap.Types, long[]> e : heightmaps.entrySet()) {
            heightmapTag.putLongArray(e.getKey().getSerializationKey(), e.getValue());
        }
        tag.put("Heightmaps", heightmapTag);
        tag.put("structures", structureData);
        return tag;
    }

    /**
     * A palette of the section's states in order of first appearance, and, when there is more than one, the palette
     * indices packed with max(4, ceil(log2(size))) bits, whole entries per long, index (y * 16 + z) * 16 + x.
     */
    private static CompoundTag writeBlockStates(LevelChunkSection section) {
        Map<BlockState, Integer> ids = new IdentityHashMap<>();
        List<BlockState> palette = new ArrayList<>();
        int[] indices = new int[4096];
        for (int i = 0; i < 4096; i++) {
            BlockState state = section.getBlockState(i & 15, i >> 8, (i >> 4) & 15);
            Integer id = ids.get(state);
            if (id == null) {
                id = palette.size();
                ids.put(state, id);
                palette.add(state);
            }
            indices[i] = id;
        }

        CompoundTag tag = new CompoundTag();
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(writeState(state));
        }
        tag.put("palette", paletteTag);
        if (palette.size() > 1) {
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            int perLong = 64 / bits;
            long[] data = new long[(4096 + perLong - 1) / perLong];
            for (int i = 0; i < 4096; i++) {
                data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
            }
            tag.putLongArray("data", data);
        }
        return tag;
    }

    /** {Name: "minecraft:oak_log", Properties: {axis: "y"}}; no Properties without properties. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<EnumProperty<?>, Enum<?>> e : state.getValues().entrySet()) {
                EnumProperty property = e.getKey();
                properties.putString(property.getName(), property.getName(e.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }
}
