// Stand-in for Minecraft's Tag (the game is not available here): an NBT value that writes its binary payload.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    /** Type id of this tag (one of the TAG_ constants). */
    byte getId();

    /** Writes the payload only (no type id, no name), big-endian. */
    void write(DataOutput out) throws IOException;

    /** A deep copy. */
    Tag copy();
}
