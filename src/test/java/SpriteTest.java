/*
 * Starts the MIDlet only to load the game's sprites, then calls Sprite's methods directly on
 * Game.animations[6] and Game.font. Frame rectangles come back as left, top, right and bottom in
 * units of 256 per pixel. The text tests draw onto an off-screen 128 x 128 image at its centre,
 * 64,64, and use ink to find the box of lit pixels, which shows where each anchor places the text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's rules on the game's own sprites: rectangles, durations, text and its wrapping. */
public class SpriteTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
        Phone.until("the menu sprites", () -> Game.screen >= 7);
    }

    @Test
    public void rectanglesFollowOffsetsAndMirroring() {
        Sprite ui = Game.animations[6];
        int[] r = new int[4];
        // Animation 1 is a 3 x 3 module placed 3 pixels left of the node.
        ui.getAnimFrameRect(r, 1, 0, 256, 0, 0, 0, 0);
        // At node x 256 (one pixel), the 768-wide module spans -512 to 256 and ends at the node.
        assertArrayEquals(new int[] {-512, 0, 256, 768}, r);
        ui.getAnimFrameRect(r, 1, 0, 256, 0, 1, 0, 0);
        // With the mirror argument set to 1, the same module flips to start at the node: 256 to
        // 1024.
        assertArrayEquals(new int[] {256, 0, 1024, 768}, r);
        // Animation -1 is hidden: an empty rectangle at the position, no frames, no time.
        ui.getAnimFrameRect(r, -1, 0, 512, 256, 0, 0, 0);
        assertArrayEquals(new int[] {512, 256, 512, 256}, r);
        assertEquals(0, ui.getFrameCount(-1));
        assertEquals(0, ui.getFrameDuration(-1, 0));
        // Animation 8 has two frames, and its second frame lasts 4.
        assertEquals(2, ui.getFrameCount(8));
        assertEquals(4, ui.getFrameDuration(8, 1));
    }

    /** The left, top, right and bottom of the drawn pixels, or null. */
    static int[] ink(String s, int anchor) {
        Image img = Image.createImage(128, 128);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        // The text is drawn in palette 0 on black, so every non-black pixel is ink; masking with
        // 0xffffff ignores alpha.
        Game.font.setPalette(0);
        Game.font.drawText(g, s, 64, 64, anchor);
        int[] rgb = new int[128 * 128];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        // The box starts inverted, so each lit pixel can only widen it, and with no ink it stays
        // inverted with right below left. i % 128 is the column and i / 128 the row.
        int[] box = {128, 128, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % 128);
                box[1] = Math.min(box[1], i / 128);
                box[2] = Math.max(box[2], i % 128);
                box[3] = Math.max(box[3], i / 128);
            }
        }
        return box;
    }

    @Test
    public void textIsMeasuredAndAnchoredPerLine() {
        Sprite font = Game.font;
        // Masking with 255 reads the first module's height byte as unsigned; this is the height of
        // one line.
        int line = font.moduleHeights[0] & 255;
        font.measureText("II");
        int two = Sprite.textWidth;
        font.measureText("I");
        assertTrue(two > Sprite.textWidth);
        font.measureText("IIII\nII");
        // The width of a multi-line text is its widest line, and "IIII" measures exactly twice
        // "II".
        assertEquals(2 * two, Sprite.textWidth);
        assertEquals(2 * line, Sprite.textHeight);
        // Left-top starts at the point; right ends before it; centred lines straddle it.
        assertTrue(ink("IIII\nII", Graphics.TOP | Graphics.LEFT)[0] >= 64);
        assertTrue(ink("IIII\nII", Graphics.TOP | Graphics.LEFT)[1] >= 64);
        assertTrue(ink("IIII\nII", Graphics.TOP | Graphics.RIGHT)[2] < 64);
        int[] centred = ink("IIII\nII", Graphics.HCENTER | Graphics.VCENTER);
        assertTrue(centred[0] < 64 && centred[2] > 64 && centred[1] < 64 && centred[3] > 64);
        assertTrue(ink("I", Graphics.BOTTOM | Graphics.HCENTER)[3] < 64);
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidth() {
        String wrapped = Game.wrapText("FEED, WASH AND PLAY WITH YOUR PUPPY.", 60);
        for (String l : wrapped.split("\n")) {
            Game.font.measureText(l);
            // Each wrapped line must measure strictly under the 60-pixel limit.
            assertTrue(l, Sprite.textWidth < 60);
        }
        // Turning the newlines back into spaces must give the input back, so wrapping only swaps
        // spaces for breaks.
        assertEquals("FEED, WASH AND PLAY WITH YOUR PUPPY.", wrapped.replace('\n', ' '));
    }
}
