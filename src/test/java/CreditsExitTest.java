/*
 * Checks the last two main-menu rows from a fresh start. The credits scroll and go back on the
 * right soft key; exit asks twice, ends the game on its second row and leaves the name in record
 * 1. Screen 16 is the main menu, 26 the credits, 18 the confirm and -1 the ended game. The exit
 * test relies on the credits test having returned to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Credits (menu row 3) and Exit (row 4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreditsExitTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void a_creditsScrollWithTheVersionAndBackReturns() throws Exception {
        Game.cursorIndex = 3;
        Phone.press(Phone.FIRE);
        Phone.until("the credits", () -> Game.screen == 26);
        assertEquals("VERSION 1.0.0", Game.labels[3]);
        int y = Game.scrollY;
        Phone.frames(3);
        assertTrue("the lines move up", Game.scrollY < y);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Game.screen == 16);
    }

    @Test
    public void b_exitAsksThenSavesAndEnds() throws Exception {
        Game.cursorIndex = 4;
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 18);
        Phone.press(Phone.FIRE);
        Phone.until("the main menu", () -> Game.screen == 16);
        // Row 0 of the confirm is No, so the menu comes back with the cursor still on Exit.
        assertEquals(4, Game.cursorIndex);
        // A name is set just before quitting, so the save it triggers shows in byte 120.
        Game.playerName = "REX";
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("the end", () -> Game.screen == -1);
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        assertEquals('R', rs.getRecord(1)[120]);
    }
}
