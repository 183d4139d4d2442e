/*
 * Tests RegionFileWriter's region layout. The layout has a 4-byte location per slot (start sector
 * << 8 | sector count) in the first 4096 bytes, and a timestamp per slot in the next 4096. Data
 * fills 4096-byte sectors from sector 2. Chunks are built by hand as compounds holding seeded
 * random bytes, which zlib cannot shrink, so each size maps to a known sector count. Each record
 * is read back through Nbt.readChunk and compared with the same seed's bytes. The cases cover slot
 * masking, an exact sector fit, in-place versus appended rewrites, the 255-sector limit, and
 * reopening an existing file.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionFileWriterTest extends PlayTest {
    /**
     * JUnit supplies a fresh folder per test, so each region file starts absent.
     */
    @TempDir
    Path dir;

    /** n random (incompressible) bytes: 3000 fill 1 sector, 6000 fill 2. */
    static byte[] random(int n, long seed) {
        byte[] r = new byte[n];
        // A fixed seed lets the expected bytes be regenerated for comparison.
        new Random(seed).nextBytes(r);
        return r;
    }

    /** A chunk NBT holding the random bytes as "r". */
    static byte[] chunk(int n, long seed) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The chunk is an unnamed root compound (tag 10) holding one byte array (tag 7) named "r",
        // closed by an end tag.
        o.writeByte(10);
        o.writeUTF("");
        o.writeByte(7);
        o.writeUTF("r");
        o.writeInt(n);
        o.write(random(n, seed));
        o.writeByte(0);
        return b.toByteArray();
    }

    static int readInt(Path mca, long at) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(mca.toFile(), "r")) {
            f.seek(at);
            return f.readInt();
        }
    }

    static int loc(Path mca, int slot) throws IOException {
        return readInt(mca, 4L * slot);
    }

    static long length(Path mca) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(mca.toFile(), "r")) {
            return f.length();
        }
    }

    @Test
    void locationAndTimestampTablesUseTheMaskedSlot() throws IOException {
        Path mca = dir.resolve("region/r.-1.-2.mca");
        long before = System.currentTimeMillis() / 1000;
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(-1, -34, chunk(6000, 1)); // slot 31 + 30 * 32 = 991
            w.writeChunk(-30, -63, chunk(3000, 2)); // slot 2 + 1 * 32 = 34
        }
        long after = System.currentTimeMillis() / 1000;
        // The 6000-byte chunk takes 2 sectors from sector 2, so the second chunk starts at sector
        // 4 with one sector.
        assertEquals(2 << 8 | 2, loc(mca, 991));
        assertEquals(4 << 8 | 1, loc(mca, 34));
        int used = 0;
        // Every one of the 1024 slots is scanned, so no other slot may be written.
        for (int i = 0; i < 1024; i++) if (loc(mca, i) != 0) used++;
        assertEquals(2, used);
        for (int slot : new int[]{991, 34}) {
            // Timestamps are seconds and sit in the second header sector, at 4096 + 4 * slot.
            int stamp = readInt(mca, 4096 + 4L * slot);
            assertTrue(stamp >= before && stamp <= after, "timestamp " + stamp);
        }
        // That is 2 header sectors + 2 + 1 data sectors, with no padding beyond the last record.
        assertEquals(5 * 4096, length(mca));
        assertArrayEquals(random(6000, 1), (byte[]) Nbt.readChunk(mca, -1, -34).get("r"));
        assertArrayEquals(random(3000, 2), (byte[]) Nbt.readChunk(mca, -30, -63).get("r"));
    }

    @Test
    void recordThatFillsItsSectorsExactlyKeepsItsLastByte() throws IOException {
        Path mca = dir.resolve("r.0.0.mca");
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(0, 0, chunk(4068, 1)); // 4 + 1 + 4091 zlib bytes: exactly 1 sector
        }
        assertEquals(2 << 8 | 1, loc(mca, 0));
        // The record needs no extra sector, yet reading it back must still give every byte.
        assertEquals(3 * 4096, length(mca));
        assertArrayEquals(random(4068, 1), (byte[]) Nbt.readChunk(mca, 0, 0).get("r"));
    }

    @Test
    void rewriteStaysWhenItFitsAndMovesToTheEndWhenItGrows() throws IOException {
        Path mca = dir.resolve("r.0.0.mca");
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(0, 0, chunk(6000, 1));
            w.writeChunk(1, 0, chunk(3000, 2));
            w.writeChunk(0, 0, chunk(6000, 3)); // same size: in place
            // Chunk 0 holds sectors 2-3 and chunk 1 holds sector 4.
            assertEquals(2 << 8 | 2, loc(mca, 0));
            w.writeChunk(0, 0, chunk(3000, 4)); // smaller: in place, count shrinks
            assertEquals(2 << 8 | 1, loc(mca, 0));
            // Only the 1 sector it now records counts as its room, so the 2-sector record goes
            // after sector 4, to 5-6.
            w.writeChunk(0, 0, chunk(6000, 5)); // more than its 1 sector: to the end
            assertEquals(5 << 8 | 2, loc(mca, 0));
            // Over 255 sectors: refused, the old entry stays.
            assertThrows(IOException.class, () -> w.writeChunk(1, 0, chunk(1_100_000, 6)));
            assertEquals(4 << 8 | 1, loc(mca, 1));
        }
        // That is 2 header sectors plus data through sector 6.
        assertEquals(7 * 4096, length(mca));
        assertArrayEquals(random(6000, 5), (byte[]) Nbt.readChunk(mca, 0, 0).get("r"));
        assertArrayEquals(random(3000, 2), (byte[]) Nbt.readChunk(mca, 1, 0).get("r"));
    }

    @Test
    void reopenedFileKeepsItsChunksAndAppendsAfterThem() throws IOException {
        Path mca = dir.resolve("r.0.0.mca");
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(3, 4, chunk(6000, 1)); // sectors 2-3
            w.writeChunk(5, 6, chunk(3000, 2)); // sector 4
        }
        // A partly written trailing sector is not reused.
        try (RandomAccessFile f = new RandomAccessFile(mca.toFile(), "rw")) {
            // The file now ends 10 bytes into sector 5, so the next append starts at sector 6.
            f.setLength(5 * 4096 + 10);
        }
        try (RegionFileWriter w = new RegionFileWriter(mca)) {
            w.writeChunk(7, 8, chunk(3000, 3));
            // Its old 2-sector run at sector 2 is read from the header on reopening, and one
            // sector fits there.
            w.writeChunk(3, 4, chunk(3000, 4)); // its old run is known, so it is rewritten in place
        }
        assertEquals(6 << 8 | 1, loc(mca, 7 + 8 * 32));
        assertEquals(2 << 8 | 1, loc(mca, 3 + 4 * 32));
        assertEquals(4 << 8 | 1, loc(mca, 5 + 6 * 32));
        assertArrayEquals(random(3000, 2), (byte[]) Nbt.readChunk(mca, 5, 6).get("r"));
        assertArrayEquals(random(3000, 3), (byte[]) Nbt.readChunk(mca, 7, 8).get("r"));
        assertArrayEquals(random(3000, 4), (byte[]) Nbt.readChunk(mca, 3, 4).get("r"));
    }
}
