// Stand-in for Fabric API's KeyMappingHelper (the game is not available here): only what the mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** The mapping already reacts to its key once created (see KeyMapping); this only hands it back. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Repeated names pass here; Fabric API throws.
        return mapping;
    }
}
