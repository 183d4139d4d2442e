// Stand-in for Minecraft's BlockEntityType (the game is not available here): only the chest type.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.withDefaultNamespace("chest"), new BlockEntityType<>());

    private BlockEntityType() {
    }

    /** Stand-in only: loads this class, so every type is registered. */
    public static void bootstrap() {
    }
}
