/*
 * Parses the binary tag format into plain Java values: compounds become insertion-ordered maps,
 * lists become lists, and array tags become primitive arrays. Gzipped files and region-file chunks
 * both go through readRoot, which requires a compound and then recurses through payload by tag
 * type. blockAt walks a decoded chunk to the section holding y, unpacks its palette index, and
 * formats the entry's name and properties.
 */
package dev.wdl;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Test reader for the binary NBT the mod writes: compounds become maps, lists lists, arrays arrays. */
final class Nbt {
    private Nbt() {
    }

    /** The root compound of a gzipped NBT file, with its root name under the key "" . */
    static Map<String, Object> readGzip(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            return readRoot(in);
        }
    }

    /** The chunk stored for (chunkX, chunkZ) in a region file, or null when its slot is empty. */
    static Map<String, Object> readChunk(Path mca, int chunkX, int chunkZ) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(mca.toFile(), "r")) {
            // Each slot has 4 bytes at (x&31)+(z&31)*32. For example, chunk (-1,-34) gives 31 +
            // 30*32 = 991.
            file.seek(4L * ((chunkX & 31) + (chunkZ & 31) * 32));
            // The entry's upper 24 bits are the start sector and the low 8 bits the sector count,
            // and 0 marks an absent chunk.
            int loc = file.readInt();
            if (loc == 0) return null;
            file.seek((long) (loc >>> 8) * 4096);
            // The stored length includes the one compression-type byte, hence the minus one.
            byte[] data = new byte[file.readInt() - 1];
            // Type 2 is zlib, and any other compression is refused.
            if (file.readByte() != 2) throw new IOException("not zlib");
            file.readFully(data);
            return readRoot(new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))));
        }
    }

    /** The block state at (x, y, z) in a saved chunk, as its palette names it: "ns:id" or "ns:id[k=v,...]". */
    @SuppressWarnings("unchecked")
    static String blockAt(Map<String, Object> chunk, int x, int y, int z) {
        for (Object o : (List<Object>) chunk.get("sections")) {
            Map<String, Object> section = (Map<String, Object>) o;
            // y >> 4 floors for negative y too, so y -1 looks for section -1.
            if ((Byte) section.get("Y") != y >> 4) continue;
            Map<String, Object> states = (Map<String, Object>) section.get("block_states");
            List<Object> palette = (List<Object>) states.get("palette");
            long[] data = (long[]) states.get("data");
            // The bit width is the bits needed for the largest palette index, but at least 4. For
            // example, 17 entries need 5 bits, and a single entry gives 0, which is raised to 4.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            // Without a data array the section holds one state, palette entry 0; indices run y,
            // then z, then x.
            int i = data == null ? 0 : (int) packed(data, bits, ((y & 15) * 16 + (z & 15)) * 16 + (x & 15));
            Map<String, Object> entry = (Map<String, Object>) palette.get(i);
            Map<String, Object> props = (Map<String, Object>) entry.get("Properties");
            // Properties keep file order because compounds are read into a LinkedHashMap.
            return entry.get("Name") + (props == null ? "" : props.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
        }
        // No section holds this y.
        return null;
    }

    /** Entry {@code index} of an array packed {@code bits} to an entry, no entry spanning two longs. */
    static long packed(long[] data, int bits, int index) {
        int perLong = 64 / bits;
        // For example, with 5 bits there are 12 entries per long, so index 25 is long 2 at shift
        // 5, and each long's top 4 bits go unused.
        return data[index / perLong] >>> (index % perLong * bits) & ((1L << bits) - 1);
    }

    private static Map<String, Object> readRoot(DataInput in) throws IOException {
        // The root must be tag 10, a compound, followed by its name.
        if (in.readByte() != 10) throw new IOException("root is not a compound");
        String name = in.readUTF();
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) payload(in, 10);
        // The root name is stored under the empty-string key.
        root.put("", name);
        return root;
    }

    private static Object payload(DataInput in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: {
                // A list gives its element type and count before the elements, so an empty list
                // never reads a payload.
                int elementType = in.readByte();
                int n = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(payload(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                // Entries are a type byte, a name and a payload, repeated until an end tag, type
                // 0.
                for (int t = in.readByte(); t != 0; t = in.readByte()) map.put(in.readUTF(), payload(in, t));
                return map;
            }
            // Int and long arrays are prefixed by an element count, not a byte length.
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("bad tag type " + type);
        }
    }
}
