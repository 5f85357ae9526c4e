import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The pack reader on a pack the test writes in the documented layout: a count, the end offset of
 * each entry, then the entries, each behind one dropped leading byte.
 */
public class AudioPackTest {
    /**
     * Writes v as four little-endian bytes; write keeps only the low 8 bits, so 0x01020304 gives
     * 04 03 02 01.
     */
    static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** Writes a pack holding the entries, on the path where the game's resource lookup finds it. */
    static String writePack(String name, byte[][] entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.length);
        int end = 0;
        for (byte[] e : entries) {
            // End offsets are cumulative and count each dropped byte: {1,2,3}, {}, {9,8} give 4,
            // 5, 8.
            end += e.length + 1;
            le(out, end);
        }
        for (byte[] e : entries) {
            // The byte the reader drops before each entry.
            out.write(0x55);
            out.write(e);
        }
        // The test.packs property must be set, or the File constructor throws
        // NullPointerException.
        File dir = new File(System.getProperty("test.packs"));
        dir.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        out.writeTo(file);
        file.close();
        return "/" + name;
    }

    @Test
    public void entriesAreReadInAnyOrderAndOutOfRangeGivesNull() throws Exception {
        String pack = writePack("entries", new byte[][] {{1, 2, 3}, {}, {9, 8}});
        AudioPack.openPack(pack);
        assertArrayEquals(new byte[] {9, 8}, AudioPack.loadEntry(2));
        // A backward seek reopens the pack.
        assertArrayEquals(new byte[] {1, 2, 3}, AudioPack.loadEntry(0));
        // An empty entry is a zero-length array, not null; index 3 equals the count and is out of
        // range.
        assertEquals(0, AudioPack.loadEntry(1).length);
        assertNull(AudioPack.loadEntry(3));
        AudioPack.closePack();
    }

    @Test
    public void stringsAreUtf8AndABadIndexGivesNull() throws Exception {
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        byte[] a = "PLAY".getBytes("UTF-8");
        byte[] b = "ÇA".getBytes("UTF-8");
        // A string set is a count, the cumulative byte end of each string, then the UTF-8 bytes;
        // "ÇA" takes 3 bytes, so the ends are 4 and 7.
        le(set, 2);
        le(set, a.length);
        le(set, a.length + b.length);
        set.write(a);
        set.write(b);
        String pack = writePack("strings", new byte[][] {{7}, set.toByteArray()});
        // Entry 1 is the string set; entry 0 only fills the slot ahead of it.
        AudioPack.loadStrings(pack, 1);
        assertEquals("PLAY", AudioPack.getString(0));
        assertEquals("ÇA", AudioPack.getString(1));
        assertNull(AudioPack.getString(2));
    }

    @Test
    public void angleHas256StepsPerTurn() {
        assertEquals(0, AudioPack.angle(5, 0));
        assertEquals(64, AudioPack.angle(0, 5));
        assertEquals(128, AudioPack.angle(-5, 0));
        assertEquals(192, AudioPack.angle(0, -5));
        // Diagonals are approximated to within one step.
        assertEquals(32, AudioPack.angle(7, 7), 1);
        assertEquals(160, AudioPack.angle(-7, -7), 1);
    }
}
