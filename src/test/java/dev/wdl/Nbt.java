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
            file.seek(4L * ((chunkX & 31) + (chunkZ & 31) * 32));
            int loc = file.readInt();
            if (loc == 0) return null;
            file.seek((long) (loc >>> 8) * 4096);
            byte[] data = new byte[file.readInt() - 1];
            if (file.readByte() != 2) throw new IOException("not zlib");
            file.readFully(data);
            return readRoot(new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))));
        }
    }

    private static Map<String, Object> readRoot(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("root is not a compound");
        String name = in.readUTF();
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) payload(in, 10);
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
                int elementType = in.readByte();
                int n = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(payload(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) map.put(in.readUTF(), payload(in, t));
                return map;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("bad tag type " + type);
        }
    }
}
