// Stand-in for Minecraft's DataLayer (the game is not available here): 4096 light nibbles of one section in 2048 bytes.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    /** An empty layer (no data yet). */
    public DataLayer() {
    }

    /** HOST: a layer over 2048 bytes, index (y * 16 + z) * 16 + x, even index in the low nibble. */
    public DataLayer(byte[] data) {
        if (data.length != 2048) {
            throw new IllegalArgumentException("DataLayer needs 2048 bytes, got " + data.length);
        }
        this.data = data;
    }

    /** The 2048 bytes (all zero when empty). */
    public byte[] getData() {
        // While the layer is empty this gives a new array on each call, unlike Minecraft, which
        // keeps it.
        return data == null ? new byte[2048] : data;
    }

    /** True when no data was given. */
    public boolean isEmpty() {
        return data == null;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }
}
