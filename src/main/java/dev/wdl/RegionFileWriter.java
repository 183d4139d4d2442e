/*
 * Writes chunk records into a region file laid out in 4096-byte sectors, with a 1024-entry
 * location table in sector 0, a timestamp table in sector 1 and the records after them. The
 * constructor makes sure both header sectors exist, loads the location table and sets the first
 * free sector past every recorded chunk and past the end of the file. writeChunk compresses the
 * payload and picks the sectors to use. It reuses the chunk's current sectors when they are large
 * enough, and otherwise takes new ones at nextFreeSector. It then writes the record and updates
 * the location and timestamp entries. The locations mirror and nextFreeSector are shared state,
 * and they are only changed inside synchronized writeChunk.
 */
package dev.wdl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Minimal Anvil region-file (.mca) writer. Chunks are stored zlib-compressed.
 */
public final class RegionFileWriter implements AutoCloseable {
    private static final int SECTOR_BYTES = 4096;
    private static final byte COMPRESSION_ZLIB = 2;

    private final RandomAccessFile file;
    /**
     * Each entry packs the sector offset into the upper 24 bits and the sector count into the low
     * 8 bits. An offset of 0 means the chunk has no record.
     */
    private final int[] locations = new int[1024];
    private int nextFreeSector;

    public RegionFileWriter(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        this.file = new RandomAccessFile(path.toFile(), "rw");
        // A new or short file is grown to 8192 bytes so that both header tables exist and read as
        // zeros.
        if (file.length() < 2 * SECTOR_BYTES) {
            file.setLength(2 * SECTOR_BYTES);
        }
        file.seek(0);
        int maxSector = 2;
        for (int i = 0; i < 1024; i++) {
            int loc = file.readInt();
            locations[i] = loc;
            int offset = loc >>> 8;
            int count = loc & 0xFF;
            // For example, loc 0x00000502 gives offset 5 and count 2, so maxSector becomes at
            // least 7.
            if (offset > 0) maxSector = Math.max(maxSector, offset + count);
        }
        // This rounds the file length up to whole sectors, so a 10000-byte file counts as 3
        // sectors and no trailing bytes get overwritten.
        long sizeSectors = (file.length() + SECTOR_BYTES - 1) / SECTOR_BYTES;
        this.nextFreeSector = (int) Math.max(maxSector, sizeSectors);
    }

    public synchronized void writeChunk(int chunkX, int chunkZ, byte[] uncompressedNbt) throws IOException {
        // Compress with zlib.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, uncompressedNbt.length / 2));
        // The Deflater is ended in finally to free its native memory even when the write throws.
        // Closing dos first flushes the last compressed block into bos.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, deflater)) {
            dos.write(uncompressedNbt);
        } finally {
            deflater.end();
        }
        byte[] data = bos.toByteArray();
        // The record holds a 4-byte length, a 1-byte compression type and the data, so 10000
        // compressed bytes make 10005 bytes, which is 3 sectors.
        int total = 4 + 1 + data.length;
        int sectorsNeeded = (total + SECTOR_BYTES - 1) / SECTOR_BYTES;
        // The count has to fit in the 8-bit field of the location entry, so 255 sectors is the
        // most a chunk can use.
        if (sectorsNeeded >= 256) {
            throw new IOException("Chunk " + chunkX + "," + chunkZ + " too large for region format (" + sectorsNeeded + " sectors)");
        }

        // The & 31 also maps negative chunk coordinates into 0..31, so chunkX -1 goes to column
        // 31.
        int index = (chunkX & 31) + (chunkZ & 31) * 32;
        int existing = locations[index];
        int existingOffset = existing >>> 8;
        int existingCount = existing & 0xFF;
        int offset;
        if (existingOffset == 0 || existingCount < sectorsNeeded) {
            offset = nextFreeSector;
            nextFreeSector += sectorsNeeded;
        } else {
            offset = existingOffset;
        }

        long pos = (long) offset * SECTOR_BYTES;
        file.seek(pos);
        // The length counts the compression byte plus the data, but not the length field itself.
        file.writeInt(data.length + 1);
        file.writeByte(COMPRESSION_ZLIB);
        file.write(data);
        // Ensure the file covers the full sector allocation: zeros pad the record's last sector,
        // and a record that fills it exactly gets none.
        file.write(new byte[sectorsNeeded * SECTOR_BYTES - total]);

        int loc = (offset << 8) | (sectorsNeeded & 0xFF);
        locations[index] = loc;
        // The location entry sits at index*4 in sector 0, and the timestamp in seconds sits at the
        // same spot in sector 1.
        file.seek((long) index * 4);
        file.writeInt(loc);
        file.seek((long) SECTOR_BYTES + (long) index * 4);
        file.writeInt((int) (System.currentTimeMillis() / 1000L));
    }

    @Override
    public synchronized void close() throws IOException {
        file.close();
    }
}
