// Stand-in for Minecraft's BlockEntity (the game is not available here): only what the mod calls.
//
// HOST: new BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, CompoundTag data), where data is the
// entity's own saved data (copied), e.g. for a chest holding items:
//     CompoundTag item = new CompoundTag();
//     item.putByte("Slot", (byte) 0); item.putString("id", "minecraft:diamond"); item.putInt("count", 3);
//     ListTag items = new ListTag(); items.add(item);
//     CompoundTag data = new CompoundTag(); data.put("Items", items);
//     chunk.setBlockEntity(new BlockEntity(BlockEntityType.CHEST, pos, Blocks.CHEST.defaultBlockState(), data));
// Saving gives that data plus id, x, y and z.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    private final CompoundTag data;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, CompoundTag data) {
        this.type = type;
        this.pos = pos.immutable();
        this.data = data.copy();
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** A fresh tag: the entity's own data plus "id" (the type's registry name) and "x", "y", "z". */
    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = data.copy();
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }
}
