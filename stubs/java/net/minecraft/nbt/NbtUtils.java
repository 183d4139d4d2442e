// Stand-in for Minecraft's NbtUtils (the game is not available here): only the data version stamp.
package net.minecraft.nbt;

public final class NbtUtils {
    /**
     * Stand-in only: the data version these stand-ins write (the game takes it from its own version).
     * 4671 is the data version of Minecraft 1.21.11.
     */
    public static final int DATA_VERSION = 4671;

    private NbtUtils() {
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }
}
