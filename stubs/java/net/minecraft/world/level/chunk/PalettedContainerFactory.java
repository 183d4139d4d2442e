// Stand-in for Minecraft's PalettedContainerFactory (the game is not available here): an empty token; the stand-in
// SerializableChunkData builds its palettes itself.
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;

public final class PalettedContainerFactory {
    private PalettedContainerFactory() {
    }

    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory();
    }
}
