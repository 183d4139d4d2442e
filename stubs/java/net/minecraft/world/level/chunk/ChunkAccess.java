// Stand-in for Minecraft's ChunkAccess (the game is not available here): a chunk column's block sections, heightmaps
// and block entities; only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final int minY;
    private final int height;

    /** Stand-in only: an all-air column of {@code height} blocks from {@code minY} (multiples of 16). */
    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.chunkPos = pos;
        this.minY = minY;
        this.height = height;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    public int getMinSectionY() {
        return minY >> 4;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndexFromSectionY(pos.getY() >> 4);
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    /** Always 0: no player time is tracked here. */
    public long getInhabitedTime() {
        return 0L;
    }

    /** Nothing is scheduled here, so both lists are empty. */
    public PackedTicks getTicksForSerialization(long gameTime) {
        return new PackedTicks(List.of(), List.of());
    }

    /**
     * Always true in this stub, unlike Minecraft, where this is the chunk's own light-correct
     * flag.
     */
    public boolean isLightCorrect() {
        return true;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    /** The block entity at {@code pos}, or null. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entity's save tag (its data plus id, x, y, z), or null when there is none at {@code pos}. */
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, RegistryAccess registries) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity == null ? null : blockEntity.saveWithFullMetadata(registries);
    }

    /** Scheduled block and fluid ticks as saved tick tags (stand-in: tags instead of the game's SavedTick). */
    public record PackedTicks(List<CompoundTag> blocks, List<CompoundTag> fluids) {
    }
}
