// Stand-in for Minecraft's SharedConstants (the game is not available here): only the current version.
package net.minecraft;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** The version these stand-ins pose as: 1.21.11, data version {@link NbtUtils#DATA_VERSION}, a release. */
    private static final WorldVersion CURRENT = new WorldVersion("1.21.11", new DataVersion(NbtUtils.DATA_VERSION), true);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
