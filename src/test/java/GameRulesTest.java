/*
 * Checks two helpers of Game with no game running: the overlap test on {x, y, width, height}
 * rectangles, where touching edges count, and the colour blend.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of Game that the jobs rest on. */
public class GameRulesTest {
    @Test
    public void rectanglesThatTouchOverlap() {
        int[] a = {0, 0, 10, 10};
        assertTrue(Game.rectsOverlap(a, new int[] {10, 10, 5, 5}));
        assertTrue(Game.rectsOverlap(a, new int[] {-5, 3, 5, 1}));
        assertFalse(Game.rectsOverlap(a, new int[] {11, 0, 5, 5}));
        assertFalse(Game.rectsOverlap(a, new int[] {0, -6, 5, 5}));
    }

    @Test
    public void blendWeighsTheFirstColourByAlpha() {
        // At alpha 128 each channel of the first colour is weighted by 128 / 256, so 0xff gives
        // 0x7f. The result always carries a full 0xff alpha byte.
        assertEquals(0xff7f007f, Game.blendColor(0xff0000, 0x0000ff, 128));
        assertEquals(0xff123456, Game.blendColor(0x123456, 0xabcdef, 256));
        // Alpha above 256 is clamped.
        assertEquals(0xff123456, Game.blendColor(0x123456, 0xabcdef, 999));
        assertEquals(0xffabcdef, Game.blendColor(0x123456, 0xabcdef, 0));
    }
}
