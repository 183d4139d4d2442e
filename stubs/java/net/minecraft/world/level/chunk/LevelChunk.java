// Stand-in for Minecraft's LevelChunk (the game is not available here): a loaded chunk the host fills with blocks.
// HOST: new LevelChunk(level, pos), then setBlockState(pos, state) (heightmaps follow) and setBlockEntity(entity).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    /** HOST: an all-air chunk spanning the level's height. */
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight());
        for (Heightmap.Types type : Heightmap.Types.values()) {
            getOrCreateHeightmapUnprimed(type);
        }
    }

    /** HOST: sets a block (world coordinates inside this chunk) and updates the heightmaps; returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Unlike Minecraft, this returns the old state even when nothing changes, and it never
        // adds or removes block entities.
        int index = getSectionIndexFromSectionY(pos.getY() >> 4);
        if (index < 0 || index >= sections.length) {
            return null;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = sections[index].setBlockState(x, pos.getY() & 15, z, state, false);
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(x, pos.getY(), z, state);
        }
        return old;
    }

    /** HOST: adds (or replaces) the block entity at its position. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }
}
