import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics asset: modules (image parts), frames (modules placed at offsets) and animations
 * (timed frames), coloured by palettes. Sprite 27 is the font: its frame 0 holds one
 * frame-module per glyph.
 */
final class Sprite {
    /** Animation to index of its first animation-frame record; one extra entry ends the last */
    short[] animOffsets;
    /** Animation-frame records, 5 bytes each: frame, duration in ticks (0 holds), dx, dy, flags */
    byte[] animFrames;
    /** Frame to index of its first frame-module record; one extra entry ends the last */
    short[] frameModuleStart;
    /** Frame-module records, 4 bytes each: module, dx, dy, flags */
    byte[] frameModules;
    /** Module widths */
    byte[] moduleWidths;
    /** Module heights; moduleHeights[0] is also the font's line height */
    byte[] moduleHeights;
    /** Font only: character to frame-module index in frame 0 */
    byte[] charMap;
    /** Module images per palette: images[palette][module] */
    Image[][] images;
    /** Colour of each module per palette: colors[palette][module] */
    int[][] colors;
    /** 1-bit masks of the modules, row-major, high bit first; dropped by clear */
    byte[][] masks;
    /** The palette later draws use */
    int palette;

    /** Pixel buffer that buildPaletteImages decodes a module into; set by the caller around the builds */
    static int[] decodeBuffer;
    /** Width of the widest line in the last measureText */
    static int textWidth;
    /** Height of all lines in the last measureText */
    static int textHeight;

    /**
     * Reads a sprite from data at offset. The layout, all counts unsigned, shorts little-endian:
     * u8 module count M, then M x (u8 width, u8 height);
     * u8 palette count P, then P x M x (u8 red, u8 green, u8 blue), a colour per module;
     * M masks of (width * height + 7) / 8 bytes, row-major, high bit first, 1 = coloured;
     * u16 frame count F, F + 1 x u16 first frame-module index, then 4-byte frame-module records;
     * u16 animation count A, A + 1 x u16 first animation-frame index, then 5-byte records.
     */
    final void load(byte[] data, int offset) {
        int p = offset;
        int count = data[p++] & 255;
        moduleWidths = new byte[count];
        moduleHeights = new byte[count];
        for (int m = 0; m < count; m++) {
            moduleWidths[m] = data[p++];
            moduleHeights[m] = data[p++];
        }
        colors = new int[data[p++] & 255][count];
        for (int i = 0; i < colors.length; i++) {
            for (int m = 0; m < count; m++, p += 3) {
                // Packs the colour as 0xRRGGBB with no alpha; the alpha is added when the images
                // are built.
                colors[i][m] = (data[p] & 255) << 16 | (data[p + 1] & 255) << 8 | (data[p + 2] & 255);
            }
        }
        masks = new byte[count][];
        for (int m = 0; m < count; m++) {
            // One bit per pixel, rounded up to whole bytes. A 5 x 3 module has 15 bits and takes 2
            // bytes.
            masks[m] = new byte[((moduleWidths[m] & 255) * (moduleHeights[m] & 255) + 7) / 8];
            System.arraycopy(data, p, masks[m], 0, masks[m].length);
            p += masks[m].length;
        }
        // Little-endian u16 frame count plus one end entry. For example, bytes 03 00 give 3 frames
        // and 4 index entries.
        frameModuleStart = new short[(data[p] & 255 | (data[p + 1] & 255) << 8) + 1];
        p = readIndex(data, p + 2, frameModuleStart);
        // The end entry is the total record count, so 10 records take 40 bytes.
        frameModules = new byte[frameModuleStart[frameModuleStart.length - 1] * 4];
        System.arraycopy(data, p, frameModules, 0, frameModules.length);
        p += frameModules.length;
        animOffsets = new short[(data[p] & 255 | (data[p + 1] & 255) << 8) + 1];
        p = readIndex(data, p + 2, animOffsets);
        animFrames = new byte[animOffsets[animOffsets.length - 1] * 5];
        System.arraycopy(data, p, animFrames, 0, animFrames.length);
        // No palette has images yet. Each palette must go through buildPaletteImages before a draw
        // uses it.
        images = new Image[colors.length][];
    }

    private static int readIndex(byte[] data, int p, short[] index) {
        for (int i = 0; i < index.length; i++, p += 2) {
            index[i] = (short) (data[p] & 255 | (data[p + 1] & 255) << 8);
        }
        return p;
    }

    /**
     * Builds the images of every module in palette pal; palette numbers wrap around the
     * palettes the sprite holds. The other arguments are always 0, -1, -1 (all modules).
     */
    final void buildPaletteImages(int pal, int first, int last, int unused, boolean keep) {
        // With 2 palettes, pal 3 builds palette 1.
        pal %= images.length;
        images[pal] = new Image[masks.length];
        for (int m = 0; m < masks.length; m++) {
            int w = moduleWidths[m] & 255;
            int h = moduleHeights[m] & 255;
            // decodeBuffer must hold at least width * height ints of the largest module.
            for (int i = 0; i < w * h; i++) {
                // Pixel i is bit 7 - (i & 7) of byte i >> 3, so i = 10 is bit 5 of byte 1. A set
                // bit gives the opaque colour and a clear bit a fully transparent pixel.
                decodeBuffer[i] = (masks[m][i >> 3] >> (7 - (i & 7)) & 1) != 0 ? 0xff000000 | colors[pal][m] : 0;
            }
            images[pal][m] = Image.createRGBImage(decodeBuffer, w, h, true);
        }
    }

    final void buildPaletteImages(int pal, int first, int last, int unused) {
        buildPaletteImages(pal, first, last, unused, false);
    }

    /** Drops the module masks once every palette the caller needs is built. */
    final void clear() {
        // buildPaletteImages reads masks, so no palette can be built after this.
        masks = null;
    }

    final void releaseMasks() {
        clear();
    }

    final void setPalette(int pal) {
        palette = pal % images.length;
    }

    final int getFrameCount(int anim) {
        if (anim < 0) {
            return 0;
        }
        // Consecutive offsets bound an animation's records. A negative animation means none and
        // has no frames.
        return animOffsets[anim + 1] - animOffsets[anim];
    }

    final int getFrameDuration(int anim, int af) {
        if (anim < 0) {
            return 0;
        }
        return animFrames[(animOffsets[anim] + af) * 5 + 1] & 255;
    }

    final void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image img = images[palette][module];
        // Flag bit 0 mirrors horizontally (transform 2).
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), (flags & 1) != 0 ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        for (int k = frameModuleStart[frame]; k < frameModuleStart[frame + 1]; k++) {
            int module = frameModules[k * 4] & 255;
            int dx = frameModules[k * 4 + 1];
            // A mirrored frame places each module on the other side of the origin.
            if ((flags & 1) != 0) {
                // The module moves to the other side of the origin. With dx 2 and width 5 it spans
                // -7..-2 instead of 2..7.
                dx = -dx - (moduleWidths[module] & 255);
            }
            // The flags combine by XOR, so a mirrored record inside a mirrored frame draws
            // unmirrored.
            drawModule(g, module, x + dx, y + frameModules[k * 4 + 2], flags ^ frameModules[k * 4 + 3]);
        }
    }

    final void drawAnimFrame(Graphics g, int anim, int af, int x, int y, int flags, int unusedA, int unusedB) {
        if (anim < 0) {
            return;
        }
        int r = (animOffsets[anim] + af) * 5;
        // The animation's own offset flips with the mirror as well.
        int dx = (flags & 1) != 0 ? -animFrames[r + 2] : animFrames[r + 2];
        drawFrame(g, animFrames[r] & 255, x + dx, y + animFrames[r + 3], flags ^ animFrames[r + 4], 0, 0);
    }

    /** Rectangles are {left, top, right, bottom} in 8.8 fixed point around the 8.8 position x, y. */
    final void getModuleRect(int[] rect, int module, int x, int y, int flags) {
        rect[0] = x;
        rect[1] = y;
        // Pixel sizes move into 8.8, so a width of 5 adds 1280.
        rect[2] = x + ((moduleWidths[module] & 255) << 8);
        rect[3] = y + ((moduleHeights[module] & 255) << 8);
    }

    final void getFrameRect(int[] rect, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        // The extremes start inverted so that the first module sets them all.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int k = frameModuleStart[frame]; k < frameModuleStart[frame + 1]; k++) {
            int module = frameModules[k * 4] & 255;
            int dx = frameModules[k * 4 + 1];
            if ((flags & 1) != 0) {
                dx = -dx - (moduleWidths[module] & 255);
            }
            // Pixel offsets move into 8.8. A module's rectangle does not depend on flags, so 0 is
            // passed.
            getModuleRect(rect, module, x + (dx << 8), y + (frameModules[k * 4 + 2] << 8), 0);
            left = Math.min(left, rect[0]);
            top = Math.min(top, rect[1]);
            right = Math.max(right, rect[2]);
            bottom = Math.max(bottom, rect[3]);
        }
        // A frame without modules is an empty rectangle at the position.
        if (left > right) {
            left = right = x;
            top = bottom = y;
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    final void getAnimFrameRect(int[] rect, int anim, int af, int x, int y, int flags, int unusedA, int unusedB) {
        if (anim < 0) {
            // No animation gives an empty rectangle at the position.
            rect[0] = rect[2] = x;
            rect[1] = rect[3] = y;
            return;
        }
        int r = (animOffsets[anim] + af) * 5;
        int dx = (flags & 1) != 0 ? -animFrames[r + 2] : animFrames[r + 2];
        getFrameRect(rect, animFrames[r] & 255, x + (dx << 8), y + (animFrames[r + 3] << 8), flags ^ animFrames[r + 4], 0, 0);
    }

    /** Advance of character c in the font: glyph width less its x offset, plus the spacing. */
    private int advance(char c) {
        int k = charMap[c & 255] & 255;
        if (c == ' ') {
            // A space advances by module 0's width plus the spacing, less one.
            return (moduleWidths[0] & 255) + frameModules[1] - 1;
        }
        return (moduleWidths[frameModules[k * 4] & 255] & 255) - frameModules[k * 4 + 1] + frameModules[1];
    }

    /** Sets textWidth to the widest line of s and textHeight to its lines times the line height. */
    final void measureText(String s) {
        int lines = 1;
        int width = 0;
        textWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines++;
                width = 0;
            } else if (c >= ' ') {
                width += advance(c);
            }
            // Characters below a space, other than a newline, add no width.
            textWidth = Math.max(textWidth, width);
        }
        // An empty string still counts as one line.
        textHeight = lines * (moduleHeights[0] & 255);
    }

    /**
     * Draws s, which may hold several lines, with a MIDP anchor: the horizontal part places each
     * line, the vertical part the whole block.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        measureText(s);
        int lineHeight = moduleHeights[0] & 255;
        // The vertical part of the anchor moves the block once. TOP and BASELINE leave y as it is.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        }
        int start = 0;
        // Using <= also handles the text after the last newline, so a trailing newline or an empty
        // string yields one empty line.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int width = 0;
            for (int i = start; i < end; i++) {
                // Each line is measured again because measureText keeps only the widest.
                width += s.charAt(i) >= ' ' ? advance(s.charAt(i)) : 0;
            }
            int cx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                cx -= width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                cx -= width / 2;
            }
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                // Spaces and control characters draw nothing, but a space still advances.
                if (c > ' ') {
                    // Glyphs are records of frame 0, so the index starts from frame 0's first
                    // record.
                    int k = (frameModuleStart[0] + (charMap[c & 255] & 255)) * 4;
                    drawModule(g, frameModules[k] & 255, cx + frameModules[k + 1], y + frameModules[k + 2], 0);
                }
                if (c >= ' ') {
                    cx += advance(c);
                }
            }
            y += lineHeight;
            // Skips the newline itself.
            start = end + 1;
        }
        // measureText left the whole block's size in textWidth and textHeight.
    }
}
