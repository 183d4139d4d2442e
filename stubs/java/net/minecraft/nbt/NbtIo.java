// Stand-in for Minecraft's NbtIo (the game is not available here): writes an unnamed root compound.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** Uncompressed: type id 10, an empty name, then the compound's payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }
}
