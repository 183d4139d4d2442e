// Stand-in for Minecraft's BuiltInRegistries (the game is not available here): the block and block entity type registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();

    static {
        // Filling happens when Blocks and BlockEntityType load; touch them so a lookup never sees an empty registry.
        Blocks.bootstrap();
        BlockEntityType.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
