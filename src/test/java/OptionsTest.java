/*
 * Exercises the options screen, 24, reached from menu row 2, and reads record 1 of the Dogz store
 * after changes. Sound level and vibration are saved in bytes 100 and 101. A confirmed reset
 * passes through screens 20 and 49 back to the menu and leaves a new pet: stat 0 at 6000, stage
 * byte 105 at 0 and a blank name at byte 120.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options (menu row 2): sound level, vibration, reset of the saved game; leaving saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.startToMenu();
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        return rec;
    }

    static void open() throws Exception {
        Game.cursorIndex = 2;
        Phone.press(Phone.FIRE);
        Phone.until("the options", () -> Game.screen == 24);
    }

    @Test
    public void a_soundAndVibrationChangeAndLeavingSaves() throws Exception {
        open();
        // Four rights still leave the level at 3, the top.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("stops at 3", 3, Game.soundLevel);
        Phone.press(Phone.LEFT);
        assertEquals(2, Game.soundLevel);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertTrue(Game.vibrationOn);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Game.screen == 16);
        byte[] rec = record();
        assertEquals(2, rec[100]);
        assertEquals(1, rec[101]);
    }

    @Test
    public void b_resetIsConfirmedAndStartsANewPet() throws Exception {
        // A named pet at checkpoint 5 is saved first, so the reset is seen clearing it.
        Game.playerName = "REX";
        Game.checkpoint = 5;
        Game.persistGame(true);
        open();
        // Up moves onto the reset row; in the confirm, down picks the row that resets.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.screen == 20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("the message", () -> Game.screen == 49);
        Phone.until("the main menu", () -> Game.screen == 16);
        byte[] rec = record();
        assertEquals(6000, Actor.stats[0]);
        assertEquals(0, rec[105]);
        assertEquals(' ', rec[120]);
    }
}
