/*
 * Reads numbered entries from pack resources through one shared forward-only stream, and builds
 * lookup tables, UTF-8 string tables and sound clips from them, along with little-endian byte
 * helpers, 256-per-turn angle math and a single-player sound wrapper. openPack reads the header of
 * entry offsets, and seekEntry and loadEntry move the stream to an entry. The loaders call
 * openPack, read, then closePack, so the next open starts from a fresh stream. All state is
 * static: position counts the bytes the current stream has consumed, so seeks can either skip
 * forward or reopen. Every play, stop and resume call goes through one shared Sound object.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

final class AudioPack {
    private static String packName;
    private static InputStream stream;
    /**
     * Bytes consumed from the current stream; seekEntry compares it with an entry's absolute start
     * to choose between skipping forward and reopening.
     */
    private static int position;
    /**
     * End offset of each entry, measured from the end of the header, with a leading 0 so entry i
     * spans entryOffsets[i] to entryOffsets[i+1].
     */
    private static int[] entryOffsets;
    /**
     * Bytes before the first entry: 4 for the count plus 4 per offset.
     */
    private static int headerSize;
    /**
     * Payload length of each entry, one less than its span because seekEntry consumes the first
     * byte of every entry.
     */
    private static int[] entrySizes;
    private static int entryCount;
    /**
     * Scratch space that skipBytes reads into and discards.
     */
    private static byte[] buffer;

    static Random random;
    /**
     * 256-entry tables indexed by angle at 256 units per turn, filled by loadCurves.
     */
    static int[] cosTable;
    static int[] sinTable;
    static int[] tempoCurve;
    static int mixLevel;

    /**
     * Raw UTF-8 bytes of each string, filled by loadStrings and decoded on demand by getString.
     */
    private static byte[][] texts;

    private static Sound player;

    private static byte[][] clips;
    static int clipCount;
    static int currentClip;
    static int volume;

    // Open a pack file and read its header
    static final boolean openPack(String name) throws Exception {
        // Reopening the pack reference that is already open keeps its stream and header; closePack
        // clears packName so a later open reads the header again.
        if (name == packName) {
            return true;
        }

        if (stream != null) {
            stream.close();
            stream = null;
            System.gc();
        }

        packName = name;
        stream = packName.getClass().getResourceAsStream(name);
        position = 0;

        // The header is a little-endian entry count followed by one end offset per entry.
        entryCount = readPackInt();
        headerSize = 4;

        if (entryOffsets != null) {
            entryOffsets = null;
        }
        entryOffsets = new int[entryCount + 1];

        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];

        entryOffsets[0] = 0;
        // For 2 entries with offsets 10 and 25 the header is 12 bytes; entry 0 starts at byte 12
        // with 9 payload bytes, and entry 1 starts at byte 22 with 14.
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i + 1] = readPackInt();
            headerSize += 4;
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }

        return true;
    }

    // Seek to a specific entry in the pack
    static final void seekEntry(int index) throws Exception {
        // Absolute stream offset of the entry's first byte; the readByte after reaching it
        // consumes that byte, so reading continues at the payload.
        int target = entryOffsets[index] + headerSize;

        if (position == target) {
            readByte();
            return;
        }

        // The stream only moves forward, so a target behind the current position reopens the
        // resource and skips from 0, keeping target absolute.
        if (position > target) {
            stream.close();
            stream = packName.getClass().getResourceAsStream(packName);
            position = 0;
        } else {
            target -= position;
        }

        skipBytes(target);
        readByte();
    }

    /**
     * Consumes n bytes in chunks of at most 256 through the scratch buffer; an n of 0 or less
     * reads nothing.
     */
    static final void skipBytes(int n) throws Exception {
        if (buffer == null) {
            buffer = new byte[256];
        }
        while (n > 256) {
            readFully(buffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(buffer, 0, n);
        }
    }

    static final void closePack() throws Exception {
        if (packName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            entryOffsets = null;
            entrySizes = null;
            // position is -1 while closed; openPack resets it to 0.
            position = -1;
            packName = null;
            System.gc();
        }
    }

    /**
     * At end of stream this returns -1 and leaves position unchanged.
     */
    static final int readByte() throws Exception {
        int b = stream.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    static final int readInto(byte[] buf) throws Exception {
        return readAllInto(buf);
    }

    static final int readAllInto(byte[] buf) throws Exception {
        return readFully(buf, 0, buf.length);
    }

    /**
     * Loops until len bytes have arrived, because a single read may return fewer, then adds len to
     * position.
     */
    static final int readFully(byte[] buf, int off, int len) throws Exception {
        int remaining = len;
        int pos = off;
        int bytesRead = 0;

        while (remaining > 0) {
            bytesRead = stream.read(buf, pos, remaining);
            remaining -= bytesRead;
            pos += bytesRead;
        }
        position += len;
        return len;
    }

    /**
     * Out-of-range indices return null without touching the stream; otherwise the result holds
     * exactly entrySizes[index] bytes.
     */
    static final byte[] loadEntry(int index) throws Exception {
        if (index < 0 || index >= entryCount) {
            return null;
        }
        byte[] data = null;
        seekEntry(index);
        data = new byte[entrySizes[index]];
        readAllInto(data);
        return data;
    }

    static final int readUnsignedByte() throws Exception {
        return readByte() & 0xFF;
    }

    /**
     * Low byte first: bytes 0x34, 0x12 give 0x1234. Java evaluates operands left to right, so the
     * reads happen in stream order.
     */
    static final int readUnsignedShort() throws Exception {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    static final int readPackInt() throws Exception {
        return readLittleEndianInt();
    }

    /**
     * Same order as readUnsignedShort over four bytes; the top byte's shift of 24 supplies the
     * sign.
     */
    static final int readLittleEndianInt() throws Exception {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
             | (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
    }

    /**
     * Returns the offset just past the written bytes so consecutive writes can chain.
     */
    static final int writeIntLE(byte[] buf, int off, int val) {
        int i = off;
        buf[i++] = (byte)(val & 0xFF);
        buf[i++] = (byte)((val >>> 8) & 0xFF);
        buf[i++] = (byte)((val >>> 16) & 0xFF);
        buf[i++] = (byte)((val >>> 24) & 0xFF);
        return i;
    }

    static final int writeLongLE(byte[] buf, int off, long val) {
        int i = off;
        buf[i++] = (byte)(val & 0xFF);
        buf[i++] = (byte)((val >>> 8) & 0xFF);
        buf[i++] = (byte)((val >>> 16) & 0xFF);
        buf[i++] = (byte)((val >>> 24) & 0xFF);
        buf[i++] = (byte)((val >>> 32) & 0xFF);
        buf[i++] = (byte)((val >>> 40) & 0xFF);
        buf[i++] = (byte)((val >>> 48) & 0xFF);
        buf[i++] = (byte)((val >>> 56) & 0xFF);
        return i;
    }

    /**
     * The cast sign-extends: bytes 0xFF, 0xFF give -1.
     */
    static final short readShortAt(byte[] buf, int off) {
        int i = off;
        int val = (buf[i++] & 0xFF) | ((buf[i] & 0xFF) << 8);
        return (short) val;
    }

    static final int readIntAt(byte[] buf, int off) {
        int i = off;
        return (buf[i++] & 0xFF) | ((buf[i++] & 0xFF) << 8)
             | ((buf[i++] & 0xFF) << 16) | ((buf[i] & 0xFF) << 24);
    }

    /**
     * Masking with 0xFFL widens each byte to long before shifting, so shifts of 32 and more act on
     * 64 bits.
     */
    static final long readLongAt(byte[] buf, int off) {
        int i = off;
        return (buf[i++] & 0xFFL) | ((buf[i++] & 0xFFL) << 8)
             | ((buf[i++] & 0xFFL) << 16) | ((buf[i++] & 0xFFL) << 24)
             | ((buf[i++] & 0xFFL) << 32) | ((buf[i++] & 0xFFL) << 40)
             | ((buf[i++] & 0xFFL) << 48) | ((buf[i] & 0xFFL) << 56);
    }

    /**
     * Each table is 256 little-endian ints read right after the entry's skipped first byte; a
     * negative index leaves that table unchanged. The pack is closed at the end.
     */
    static final void loadCurves(String pack, int cosIdx, int sinIdx, int tempoIdx) throws Exception {
        openPack(pack);
        if (cosIdx >= 0) {
            seekEntry(cosIdx);
            if (cosTable != null) {
                cosTable = null;
            }
            cosTable = new int[256];
            for (int i = 0; i < 256; i++) {
                cosTable[i] = identity(readPackInt());
            }
        }
        if (sinIdx >= 0) {
            seekEntry(sinIdx);
            if (sinTable != null) {
                sinTable = null;
            }
            sinTable = new int[256];
            for (int i = 0; i < 256; i++) {
                sinTable[i] = identity(readPackInt());
            }
        }
        if (tempoIdx >= 0) {
            seekEntry(tempoIdx);
            if (tempoCurve != null) {
                tempoCurve = null;
            }
            tempoCurve = new int[256];
            for (int i = 0; i < 256; i++) {
                tempoCurve[i] = readPackInt();
            }
        }
        closePack();
    }

    static final void clearCurves() {
        cosTable = null;
        sinTable = null;
        tempoCurve = null;
    }

    static final int identity(int x) {
        return x;
    }

    /**
     * The XOR is positive only when the sign bits match and the values differ, so equal arguments
     * give false.
     */
    static final boolean haveSameSign(int a, int b) {
        return (a ^ b) > 0;
    }

    /**
     * When high > low the result lies in low..high-1: low 3 and high 7 give 3 + r % 4, so 3 to 6.
     * Equal bounds return high.
     */
    static final int randomBetween(int low, int high) {
        if (high != low) {
            int r = random.nextInt();
            if (r < 0) {
                r *= -1;
            }
            return low + r % (high - low);
        }
        return high;
    }

    /**
     * A quarter turn is 64 units, so sin(0) reads cos(64) and sin(64) reads cos(0).
     */
    static final int sin(int angle) throws Exception {
        return cos(64 - angle);
    }

    static final int cos(int angle) throws Exception {
        // Masks the index to 0..255, so sine lookups for angles above 64 wrap around instead of
        // going out of range.
        return cosTable[angle & 0xFF];
    }

    /**
     * Rational arctangent approximation where t is the slope times 256. Up to t 256 it adds to
     * low: t 256 gives 65536 / 1968, so 33. Above that it subtracts from high: t 512 gives 64 -
     * 131072 / 6576, so 64 - 19 = 45.
     */
    private static int interpolate(int low, int high, int t) {
        if (t <= 256) {
            return low + 256 * t / (1536 + 432 * t * t / 65536);
        }
        return high - t * 256 / (432 + t * t * 6 / 256);
    }

    // Approximate angle of the vector (x, y), 256 units per full turn
    static final int angle(int x, int y) {
        // Each quadrant reuses the first-quadrant curve on the absolute slope: x 10, y 10 gives t
        // 256 and angle 33, while x -10, y 10 gives 128 - 33 = 95.
        if (x > 0) {
            if (y > 0) {
                // 256 * y overflows when y is larger than about 8 million.
                return interpolate(0, 64, 256 * y / x);
            }
            if (y == 0) {
                return 0;
            }
            return 256 - interpolate(0, 64, -(256 * y) / x);
        }
        // On the vertical axis the result is an exact quarter-turn multiple, and (0, 0) gives 0.
        if (x == 0) {
            if (y > 0) {
                return 64;
            }
            if (y == 0) {
                return 0;
            }
            return 192;
        }
        if (y > 0) {
            return 128 - interpolate(0, 64, -(256 * y) / x);
        }
        if (y == 0) {
            return 128;
        }
        // In the third quadrant both signs are negative, so 256 * y / x is already positive and
        // the angle grows from 128.
        return interpolate(128, 192, 256 * y / x);
    }

    private static int weightedSum(int a, int b, int c, int wb, int wa, int wc) {
        return (a * wa + 2 * b * wb + c * wc) / 65536;
    }

    /**
     * Evaluates a quadratic Bezier of b, d and f at t out of 256: the weights (256-t)², 2t(256-t)
     * and t² sum to 65536, which weightedSum divides out. t 0 gives b, t 256 gives f, t 128 gives
     * (b + 2d + f) / 4.
     */
    static final void setCrossfade(int a, int b, int c, int d, int e, int f, int t) {
        int wa = t * t;
        int wb = 256 - t;
        int wc = wb * wb;
        int wBeta = wb * t;
        // weightedSum's parameter order sends wc to b and wa to f.
        mixLevel = weightedSum(b, d, f, wBeta, wc, wa);
    }

    static final void loadStrings(String pack, int idx) throws Exception {
        openPack(pack);
        seekEntry(idx);

        // The entry holds a string count, then the end offset of each string, then the bytes of
        // all strings back to back.
        int count = readPackInt();
        int[] offsets = new int[count + 1];
        // offsets[0] stays 0, so string i has length offsets[i+1] - offsets[i].
        for (int i = 1; i < count + 1; i++) {
            offsets[i] = readPackInt();
        }

        texts = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = offsets[i + 1] - offsets[i];
            texts[i] = new byte[len];
            readInto(texts[i]);
        }

        closePack();
    }

    /**
     * Any failure, including an index out of range or no loaded strings, yields null instead of an
     * exception.
     */
    static final String getString(int idx) {
        try {
            return new String(texts[idx], "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static final void clearStrings() {
        if (texts != null) {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = null;
            }
            texts = null;
            System.gc();
        }
    }

    /**
     * Allocates 14 empty slots and resets the volume to 1 and the current clip to 0; the clip data
     * comes from loadClip.
     */
    static final void initClips(int flags) throws Exception {
        clipCount = 14;
        if (clips != null) {
            clips = null;
        }
        clips = new byte[clipCount][];
        volume = 1;
        currentClip = 0;
    }

    /**
     * Stops and drops the player before clearing the slots, so the player no longer refers to clip
     * data.
     */
    static final void releaseClips() throws Exception {
        stopSound(0);
        for (int i = 0; i < clipCount; i++) {
            clips[i] = null;
        }
    }

    /**
     * Slot idx is filled from pack entry idx. Indices 12 and 13 are left empty, and playClip also
     * returns early for them.
     */
    static final void loadClip(String pack, int idx) throws Exception {
        if (idx == 12 || idx == 13) {
            return;
        }
        openPack(pack);
        clips[idx] = loadEntry(idx);
        closePack();
    }

    /**
     * Unlike pauseSound, stopPlayback and muteSound, this also drops the player, so the next
     * playClip builds a new one and resumeSound does nothing.
     */
    static final void stopSound(int channel) throws Exception {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    static final void playClip(int channel, int idx, int loops, int gain, int pan) throws Exception {
        if (idx == 12 || idx == 13) {
            return;
        }
        // One player serves every channel: a new clip stops the one playing and reinitializes the
        // same object.
        if (player == null) {
            player = new Sound(clips[idx], 1);
        } else {
            player.stop();
            player.init(clips[idx], 1);
        }
        // volume and then 2 scale the gain.
        player.setGain(gain * volume / 2);
        player.play(loops);
        // Recorded so resumeSound can leave clips 7 to 11 stopped.
        currentClip = idx;
    }

    static final void pauseSound(int channel) throws Exception {
        if (player != null) {
            player.stop();
        }
    }

    static final void stopPlayback(int channel) throws Exception {
        if (player != null) {
            player.stop();
        }
    }

    static final void resumeSound(int channel) throws Exception {
        if (player != null) {
            if (currentClip == 10 || currentClip == 11 || currentClip == 9 || currentClip == 8 || currentClip == 7) {
                return;
            }
            // The gain is rebuilt from a base of 100 with playClip's scaling, so volume 2 gives
            // 100.
            player.setGain(100 * volume / 2);
            player.resume();
        }
    }

    /**
     * A volume of 0 stops playback; any other value re-applies the gain and restarts the current
     * sound through a stop and a resume. With play false only the stored volume changes, and later
     * plays use it.
     */
    static final void setVolume(int vol, boolean play) throws Exception {
        // Set before playback is adjusted, so resumeSound uses the new volume in its gain.
        volume = vol;
        if (play) {
            if (vol == 0) {
                stopPlayback(0);
            } else {
                if (player != null) {
                    player.setGain(100 * vol / 2);
                }
                pauseSound(0);
                resumeSound(0);
            }
        }
    }

    static final void muteSound(int channel) throws Exception {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Reports false for every format and mode.
     */
    static final boolean isSupported(int fmt, boolean playback) throws Exception {
        return false;
    }
}
