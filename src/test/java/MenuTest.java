/*
 * Checks the main menu from a fresh start: five rows with a wrapping cursor, and a marker beside
 * row 1 until its pages are opened once. It also checks the digit keys that turn row 1 into the
 * level list. The tests run in name order on one game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu: its rows and cursor, row 1's marker, and the key sequence to the level list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    /** Whether row 1's marker shows in any of the next frames. */
    static boolean markerShows() throws Exception {
        // Measuring string 7, row 1's label, sets Sprite.textWidth. The marker pixel is read just
        // right of the label, halfway down the second row, where rows start at y 48 and step by
        // the first module's height plus one.
        Game.font.measureText(AudioPack.getString(7));
        int rowGap = (Game.font.moduleHeights[0] & 255) + 1;
        int x = 22 + Sprite.textWidth;
        int y = 48 + rowGap + rowGap / 2 - 1;
        // Eight frames are sampled, since the marker need not show in every frame.
        for (int i = 0; i < 8; i++) {
            Phone.frames(1);
            if (Phone.pixel(x, y) == 0xffc040) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_cursorWrapsOverFiveRowsAndRowOneIsMarkedUntilOpened() throws Exception {
        assertEquals("PLAY", AudioPack.getString(6));
        // Up from row 0 wraps to row 4.
        Phone.press(Phone.UP);
        assertEquals(4, Game.cursorIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.cursorIndex);
        assertTrue(markerShows());
        Phone.press(Phone.FIRE);
        Phone.until("the info pages", () -> Game.screen == 22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Game.screen == 16);
        assertFalse(Game.moreMarkerOn);
        assertFalse(markerShows());
    }

    @Test
    public void b_keys73911UnlockTheLevelListOnRowOne() throws Exception {
        for (char c : "73911".toCharArray()) {
            Phone.press(c);
        }
        assertTrue(Game.levelSelectUnlocked);
        Game.cursorIndex = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("the level list", () -> Game.screen == 28);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.cursorIndex);
    }
}
