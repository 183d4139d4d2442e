// Stand-in for Minecraft's UVPair (the game is not available here): only what the mod calls.
package net.minecraft.client.model.geom.builders;

/** Two floats packed into one long: the bits of u high, the bits of v low. */
public final class UVPair {
    private UVPair() {
    }

    public static long pack(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | (Float.floatToIntBits(v) & 0xFFFFFFFFL);
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
