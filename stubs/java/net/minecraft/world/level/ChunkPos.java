// Stand-in for Minecraft's ChunkPos (the game is not available here): only what the mod calls.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32 bits, as the game packs them. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long pack() {
        return pack(x, z);
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }
}
