/*
 * Turns the text sources in the source directory into binary pack files in the output directory.
 * main sets the static src and out fields first. Each builder then reads its text through lines,
 * encodes byte-array entries and hands the list to write, which lays out the shared pack format.
 * Sprites go to packs 0, 1 and 3 through SpriteData, which gathers one sprite's modules, palettes,
 * masks, frames and animations and serialises them in put. The four string sets collect in
 * stringSets and become pack 5 after the last set; numeric packs are built only when their text
 * exists, pack 6 is computed, and packs 8 and 10 come from media.txt.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's data packs /0 .. /11 from the readable sources in src/packs.
 * Run by the Maven build: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 *
 * A pack is an int32 LE entry count, the int32 LE end offset of each entry (relative to the end
 * of this header), then the entries, each behind one leading byte that the reader drops.
 */
public class PackBuilder {
    /**
     * The source directory that lines resolves names against; set once by main before any builder
     * runs.
     */
    static File src;
    /**
     * The output directory that write creates its pack files in.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        // Creates the output directory and any missing parents so write can open its files there.
        out.mkdirs();
        sprites();
        // Sets must run 0 to 3 in this order: each call appends to stringSets and only set 3
        // writes pack 5.
        for (int set = 0; set < 4; set++) {
            strings(set);
        }
        for (String n : new String[] {"2", "4", "7", "9", "11"}) {
            // A missing packN.txt leaves that pack unwritten rather than failing.
            if (new File(src, "pack" + n + ".txt").exists()) {
                write(n, numbers(lines("pack" + n + ".txt")));
            }
        }
        trig();
        media();
    }

    static List<String> lines(String name) throws Exception {
        // A missing source file throws here, which aborts main.
        return Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8);
    }

    static void write(String name, List<byte[]> entries) throws Exception {
        // The header is the count, then cumulative end offsets that each include the entry's
        // leading byte. Entries of 3 and 5 bytes give ends 4 and 10, and the body 0,e0,0,e1
        // follows the header.
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        le(pack, entries.size(), 4);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length + 1;
            le(pack, end, 4);
        }
        for (byte[] e : entries) {
            // The leading byte is always 0 and fills the +1 counted in each end offset.
            pack.write(0);
            pack.write(e);
        }
        FileOutputStream file = new FileOutputStream(new File(out, name));
        pack.writeTo(file);
        file.close();
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        // Writes the low bytes of v, least significant first; ByteArrayOutputStream.write keeps
        // only 8 bits, so 0x01020304 over 2 bytes gives 04 03 and negatives come out in two's
        // complement.
        for (int i = 0; i < bytes; i++) {
            b.write(v >> (8 * i));
        }
    }

    /** Strings: one per line of stringsN.txt, '#' lines are comments and "\n" breaks a line. */
    static void strings(int set) throws Exception {
        List<byte[]> texts = new ArrayList<>();
        for (String l : lines("strings" + set + ".txt")) {
            // Only lines starting with '#' are skipped; blank lines become empty strings that
            // still take an index.
            if (!l.startsWith("#")) {
                // The two characters backslash and n become a real newline before UTF-8 encoding,
                // so lengths count bytes, not characters.
                texts.add(l.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // A set is nested inside one pack entry: count, cumulative end offsets, then the texts
        // back to back with no leading byte. Texts of 2 and 3 bytes give ends 2 and 5.
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        le(e, texts.size(), 4);
        int end = 0;
        for (byte[] t : texts) {
            le(e, end += t.length, 4);
        }
        for (byte[] t : texts) {
            e.write(t);
        }
        // stringSets only grows, so each set's index in pack 5 matches its number only if sets 0
        // to 3 are added once each, in order.
        stringSets.add(e.toByteArray());
        if (set == 3) {
            write("5", stringSets);
        }
    }

    /**
     * The encoded string sets in call order; this list becomes the entry list of pack 5.
     */
    static List<byte[]> stringSets = new ArrayList<>();

    /**
     * Numeric packs: "entry" starts an entry; u8, s16, i32 and nibbles pick how the numbers after
     * them are written (little-endian; nibbles pack two to a byte, high first); '#' starts a comment.
     */
    static List<byte[]> numbers(List<String> text) {
        List<byte[]> entries = new ArrayList<>();
        ByteArrayOutputStream e = null;
        // The width is not reset by 'entry': it carries across entries until another width keyword
        // appears.
        String type = "u8";
        // The first nibble of a pair, or -1 when none is waiting.
        int nibble = -1;
        for (String l : text) {
            // Strips everything from '#' to line end and splits on whitespace; an empty line
            // yields one empty token, which is skipped.
            for (String t : l.replaceAll("#.*", "").trim().split("\\s+")) {
                if (t.isEmpty()) {
                    continue;
                }
                if (t.equals("entry")) {
                    // The previous entry is closed when the next 'entry' begins.
                    if (e != null) {
                        entries.add(e.toByteArray());
                    }
                    e = new ByteArrayOutputStream();
                    // A half-filled nibble pair is dropped at an entry boundary.
                    nibble = -1;
                } else if (t.matches("u8|s16|i32|nibbles")) {
                    type = t;
                } else {
                    // Integer.decode takes decimal, 0x hex and leading-zero octal, with an
                    // optional sign; other tokens throw NumberFormatException.
                    int v = Integer.decode(t);
                    if (type.equals("nibbles")) {
                        if (nibble < 0) {
                            nibble = v;
                        } else {
                            // Nibbles 3 then 10 give the byte 0x3A; nothing masks the values to 4
                            // bits.
                            e.write(nibble << 4 | v);
                            nibble = -1;
                        }
                    } else {
                        // Under s16, -1 becomes FF FF; under i32, 300 becomes 2C 01 00 00.
                        le(e, v, type.equals("u8") ? 1 : type.equals("s16") ? 2 : 4);
                    }
                }
            }
        }
        // The last entry is added here, since no later 'entry' token closes it.
        entries.add(e.toByteArray());
        return entries;
    }

    /** /6: entry 0 is 256 * cos of 256 steps per turn, entry 1 the sine. */
    static void trig() throws Exception {
        List<byte[]> entries = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            for (int i = 0; i < 256; i++) {
                // Angle of step i: 256 steps make a full turn, so step 64 is a quarter turn.
                double a = 2 * Math.PI * i / 256;
                // 8.8 fixed point as 4-byte ints: step 0 gives cos 256 and sin 0, step 64 gives
                // sin 256, and step 128 gives cos -256 in two's complement.
                le(e, (int) Math.round(256 * (k == 0 ? Math.cos(a) : Math.sin(a))), 4);
            }
            entries.add(e.toByteArray());
        }
        // Entry 0 holds the cosines and entry 1 the sines, 1024 bytes each.
        write("6", entries);
    }

    /** /8 images and /10 clips from media.txt: "image W H RGB" and "clip BYTES..." lines in order. */
    static void media() throws Exception {
        List<byte[]> images = new ArrayList<>();
        List<byte[]> clips = new ArrayList<>();
        for (String l : lines("media.txt")) {
            // Lines whose first word is neither image nor clip, blank ones included, are ignored.
            String[] t = l.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].equals("image")) {
                // Width and height are decimal and the colour is decode-style, so 0xRRGGBB works;
                // the whole image is filled with that one colour.
                BufferedImage img = new BufferedImage(Integer.parseInt(t[1]), Integer.parseInt(t[2]), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(Integer.decode(t[3])));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                images.add(png.toByteArray());
            } else if (t[0].equals("clip")) {
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                for (int i = 1; i < t.length; i++) {
                    // Only the low 8 bits of each value are kept, so 255 and -1 both write 0xFF.
                    c.write(Integer.decode(t[i]));
                }
                clips.add(c.toByteArray());
            }
        }
        // Images and clips keep their media.txt order as entry indexes 0, 1, and so on.
        write("8", images);
        write("10", clips);
    }

    /**
     * Sprites from sprites.txt. "sprite PACK ENTRY COLOUR..." starts one, a palette per colour.
     * "anim SPEC..." adds animations, one per SPEC: WxH, then optionally @DX,DY (where the
     * rectangle's corner sits from the node), *N (frames) and :T (ticks per frame, 0 holds);
     * "-" is an empty animation. "tiles PACK ENTRY COLOURS/COLOURS..." is a tile set: an 11 x 11
     * module per tile, a colour list per palette. "font PACK ENTRY SIZE COLOUR..." draws the
     * font's glyphs from a standard font.
     */
    static void sprites() throws Exception {
        // Four entry lists indexed by the pack number in each line; only 0, 1 and 3 are written at
        // the end.
        List<List<byte[]>> packs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            packs.add(new ArrayList<>());
        }
        // The sprite being built; anim lines apply to the sprite above them.
        SpriteData s = null;
        for (String l : lines("sprites.txt")) {
            String[] t = l.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            // Any keyword other than anim, even an unknown one, saves the current sprite and
            // starts a new one from words 1 and 2 as pack and entry.
            if (!t[0].equals("anim")) {
                if (s != null) {
                    s.put(packs);
                }
                s = new SpriteData(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
            }
            if (t[0].equals("sprite")) {
                for (int i = 3; i < t.length; i++) {
                    // Each colour becomes its own one-colour palette.
                    s.palettes.add(new int[] {Integer.decode(t[i])});
                }
            } else if (t[0].equals("anim")) {
                for (int i = 1; i < t.length; i++) {
                    s.anim(t[i]);
                }
            } else if (t[0].equals("tiles")) {
                for (int i = 3; i < t.length; i++) {
                    // A slash-separated list makes one palette whose colours cycle over the
                    // modules in put; palette 0's length sets the tile count.
                    String[] c = t[i].split("/");
                    int[] p = new int[c.length];
                    for (int k = 0; k < c.length; k++) {
                        p[k] = Integer.decode(c[k]);
                    }
                    s.palettes.add(p);
                }
                // Each tile gets a module of its own, filled.
                for (int k = 0; k < s.palettes.get(0).length; k++) {
                    // 16 bytes hold the 121 bits of an 11 x 11 module, rounded up, all set.
                    byte[] full = new byte[16];
                    java.util.Arrays.fill(full, (byte) 0xff);
                    // A non-null mask skips module's reuse search, so each tile gets a new module
                    // index.
                    s.module(11, 11, full);
                }
            } else if (t[0].equals("font")) {
                // Colours start at word 4 because word 3 is the size.
                for (int i = 4; i < t.length; i++) {
                    s.palettes.add(new int[] {Integer.decode(t[i])});
                }
                s.font(Integer.parseInt(t[3]));
            }
        }
        // The last sprite is saved here, since no later line triggers put.
        s.put(packs);
        write("0", packs.get(0));
        write("1", packs.get(1));
        write("3", packs.get(3));
    }

    /**
     * Holds one sprite's parts in the order put writes them: module sizes with masks at the same
     * index, palettes, frames that refer to modules by index, and animations that refer to frames
     * by index.
     */
    static class SpriteData {
        /**
         * Together with entry, the place in the packs list where put stores the result.
         */
        int pack;
        int entry;
        List<int[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();
        List<byte[]> masks = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();

        SpriteData(int pack, int entry) {
            this.pack = pack;
            this.entry = entry;
        }

        /**
         * A null mask means fully opaque, and any earlier maskless module of the same size is
         * reused; a given mask always adds a new module. Two 8x8 anims share module 0.
         */
        int module(int w, int h, byte[] mask) {
            for (int m = 0; m < modules.size() && mask == null; m++) {
                if (modules.get(m)[0] == w && modules.get(m)[1] == h && masks.get(m) == null) {
                    return m;
                }
            }
            modules.add(new int[] {w, h});
            masks.add(mask);
            return modules.size() - 1;
        }

        /** A frame is module, dx, dy triples. */
        int frame(int... fm) {
            // Stores the varargs array itself; the returned index is the frame id used by
            // animations.
            frames.add(fm);
            return frames.size() - 1;
        }

        void anim(String spec) {
            if (spec.equals("-")) {
                // '-' adds an empty frame (no parts) and a single step of it with 0 ticks.
                anims.add(new int[] {frame(), 0});
                return;
            }
            // "16x8@2,3*4:5" splits into 16, 8, "2,3", 4, 5; the checks below take the pieces in
            // the order @, *, :, so the options must appear in that order.
            String[] p = spec.split("[x@*:]");
            int w = Integer.parseInt(p[0]);
            int h = Integer.parseInt(p[1]);
            int dx = 0;
            int dy = 0;
            int n = 1;
            int ticks = 0;
            int i = 2;
            if (spec.contains("@")) {
                String[] d = p[i++].split(",");
                dx = Integer.parseInt(d[0]);
                dy = Integer.parseInt(d[1]);
            }
            if (spec.contains("*")) {
                n = Integer.parseInt(p[i++]);
                // Several frames default to 2 ticks each; a single frame defaults to 0, which
                // holds.
                ticks = 2;
            }
            if (spec.contains(":")) {
                ticks = Integer.parseInt(p[i]);
            }
            // Every step repeats the same frame, so 16x16*3:4 gives [f,4,f,4,f,4].
            int f = frame(module(w, h, null), dx, dy);
            int[] a = new int[n * 2];
            for (int k = 0; k < n; k++) {
                a[k * 2] = f;
                a[k * 2 + 1] = ticks;
            }
            anims.add(a);
        }

        /** Frame 0 holds the glyphs in the order the game's character table gives them. */
        void font(int size) {
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!\u00a1?\u00bf'\":;$\u00c0\u00c1\u00c2\u00c4\u00c3\u00c8\u00c9"
                    + "\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d2\u00d3\u00d4\u00d6\u00d5\u00d9\u00da\u00db\u00dc\u00c7@-+/\u00a9()#%&*<=>\u00df\u00d1";
            // Each glyph is drawn on this 32 x 32 scratch image, cleared to black first.
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            FontMetrics fm = g.getFontMetrics();
            // Capitals need no room below the baseline, so a line is the ascent and one pixel.
            int height = fm.getAscent() + 1;
            // Module 0 is blank: the space, and every character the table leaves out.
            int[] glyphs = new int[(chars.length() + 1) * 3];
            // Each glyph is a module, dx, dy triple. Slot 0 is a blank module with a zero mask (an
            // ascent of 10 makes height 11 and 5 bytes), and glyphs[1] sets its dx to 1.
            glyphs[0] = module(3, height, new byte[(3 * height + 7) / 8]);
            glyphs[1] = 1;
            for (int c = 0; c < chars.length(); c++) {
                // At least 1 pixel wide, so a zero-width character still gets a module.
                int w = Math.max(1, fm.charWidth(chars.charAt(c)));
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 32, 32);
                g.setColor(Color.WHITE);
                g.drawString(chars.substring(c, c + 1), 0, fm.getAscent());
                byte[] mask = new byte[(w * height + 7) / 8];
                for (int i = 0; i < w * height; i++) {
                    // Pixels are read row by row over the w by height box, and a pixel is set when
                    // its blue channel exceeds 80. Bits go most significant first, so pixel 9 sets
                    // 0x40 in byte 1.
                    if ((img.getRGB(i % w, i / w) & 0xff) > 80) {
                        mask[i >> 3] |= 0x80 >> (i & 7);
                    }
                }
                // Character c's triple follows the blank one, at index (c + 1) * 3.
                glyphs[(c + 1) * 3] = module(w, height, mask);
            }
            frame(glyphs);
        }

        /**
         * Counts, sizes and part values go through write, which keeps 8 bits, so each must stay
         * below 256.
         */
        void put(List<List<byte[]>> packs) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(modules.size());
            for (int[] m : modules) {
                b.write(m[0]);
                b.write(m[1]);
            }
            b.write(palettes.size());
            for (int[] p : palettes) {
                for (int m = 0; m < modules.size(); m++) {
                    // Each palette gets one RGB triple per module, cycling its colours: three
                    // colours over five modules give colours 0, 1, 2, 0, 1.
                    int c = p[m % p.length];
                    b.write(c >> 16);
                    b.write(c >> 8);
                    b.write(c);
                }
            }
            for (int m = 0; m < modules.size(); m++) {
                int[] size = modules.get(m);
                byte[] mask = masks.get(m);
                if (mask == null) {
                    // A maskless module is written with all bits set; an 8 x 8 module takes 8
                    // bytes.
                    mask = new byte[(size[0] * size[1] + 7) / 8];
                    java.util.Arrays.fill(mask, (byte) 0xff);
                }
                b.write(mask, 0, mask.length);
            }
            // The frame table is the count, each frame's first part index, then the total, as
            // 16-bit values; frames of 1 and 3 parts give 0, 1, 4.
            le(b, frames.size(), 2);
            int first = 0;
            for (int[] f : frames) {
                le(b, first, 2);
                first += f.length / 3;
            }
            le(b, first, 2);
            for (int[] f : frames) {
                for (int k = 0; k < f.length; k += 3) {
                    b.write(f[k]);
                    b.write(f[k + 1]);
                    b.write(f[k + 2]);
                    // Each part takes four bytes: module, dx, dy and a zero.
                    b.write(0);
                }
            }
            le(b, anims.size(), 2);
            first = 0;
            for (int[] a : anims) {
                le(b, first, 2);
                first += a.length / 2;
            }
            le(b, first, 2);
            for (int[] a : anims) {
                for (int k = 0; k < a.length; k += 2) {
                    b.write(a[k]);
                    b.write(a[k + 1]);
                    // Each step takes five bytes: frame, ticks and three zeros.
                    b.write(0);
                    b.write(0);
                    b.write(0);
                }
            }
            List<byte[]> entries = packs.get(pack);
            // Pads with empty entries so sprites can name entries in any order; a later sprite for
            // the same entry replaces the earlier one.
            while (entries.size() <= entry) {
                entries.add(new byte[0]);
            }
            entries.set(entry, b.toByteArray());
        }
    }
}
