/*
 * Walks the info pages of menu row 1, screen 22, from a fresh menu, with Game.phase as the page
 * shown. Paging wraps at both ends and passes over page 3. The link on page 4 opens a confirm on
 * screen 18: row 0, No, goes back to the page, the right soft key goes to the menu, and row 1 ends
 * the game. The test that quits must therefore run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The info pages of menu row 1: paging, page 3 without its link, backing out of a link, a link that quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoPagesTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    static void open() throws Exception {
        Game.cursorIndex = 1;
        Phone.press(Phone.FIRE);
        Phone.until("the info pages", () -> Game.screen == 22);
    }

    @Test
    public void a_pagesTurnSkippingPageThreeAndBackReturns() throws Exception {
        open();
        assertEquals("http://localhost/pet/feeding", Game.labels[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Game.phase);
        Phone.press(Phone.RIGHT);
        assertEquals(4, Game.phase);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Game.phase);
        // Left from page 0 wraps to 4, then skips 3 to land on 2.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(2, Game.phase);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Game.screen == 16);
    }

    @Test
    public void b_backFromTheLinkConfirmLeavesExitAsExit() throws Exception {
        open();
        // Left from the first page wraps to page 4, and fire there asks about its link.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 18);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Game.screen == 16);
        // The cursor is on Exit: its question's No returns to the menu, not to the page.
        Phone.press(Phone.FIRE);
        Phone.until("the exit question", () -> Game.screen == 18);
        Phone.press(Phone.FIRE);
        Phone.until("the main menu", () -> Game.screen == 16);
    }

    @Test
    public void c_aLinkIsConfirmedThenOpenedAndTheGameQuits() throws Exception {
        open();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 18);
        // Row 0 is No: back to the page.
        Phone.press(Phone.FIRE);
        Phone.until("the page", () -> Game.screen == 22);
        assertEquals(4, Game.phase);
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("the end", () -> Game.screen == -1);
    }
}
