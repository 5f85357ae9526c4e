/*
 * Drives a fresh game from the main menu through adoption and checks each step against Game's
 * fields and the screen's pixels. The class setup presses fire on the menu and waits for the coat
 * question. The tests then run in name order, each starting where the one before left the game, so
 * none can run alone. The coat picked in a is the palette d finds on the pet. The name edited in b
 * is the one c confirms, and the save d reads is written by the start in d.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First play: the coat, the name editor, the confirm, then the house with the pet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdoptionTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.startToMenu();
        // A fresh start is expected at stage 0; d checks that starting the game moves it to 1.
        assertEquals(0, Game.stage);
        Phone.press(Phone.FIRE);
        // Message 79 on a type-1 dialog in level 6 is the coat question the first test begins
        // from.
        Phone.until("the coat choice", () -> Game.currentLevel == 6 && Game.dialogType == 1 && Game.messageId == 79);
        // Fifteen idle frames come before the first key, as before each later press into a newly
        // shown dialog.
        Phone.frames(15);
    }

    /**
     * Reads all five name slots, trailing spaces included, so an unedited REX reads as "REX  ".
     */
    static String name() {
        return new String(Game.nameChars);
    }

    @Test
    public void a_theCoatChoiceColoursThePup() throws Exception {
        // Frames are read while the next is drawn, so the colour is awaited.
        Phone.until("the golden pup", () -> Phone.pixel(64, 60) == 0xc08040);
        // Down moves to row 1, which switches coatPalette to 2, the brown coat that d later finds
        // on the pet's sprite.
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.dialogRow);
        assertEquals(2, Game.coatPalette);
        Phone.until("the brown pup", () -> Phone.pixel(64, 60) == 0x806050);
    }

    @Test
    public void b_theNameEditorMovesAndCyclesLetters() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.until("the name editor", () -> Game.dialogType == 9);
        Phone.frames(15);
        assertEquals("REX  ", name());
        // Left from slot 0 wraps to the last slot, 4, and three rights then step 0, 1, 2 onto the
        // X.
        Phone.press(Phone.LEFT);
        assertEquals(4, Game.dialogRow);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Game.dialogRow);
        // After Z comes the space, then A; down goes back the same way.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two ups from X give Y and then Z, so up steps forward through the alphabet.
        assertEquals('Z', Game.nameChars[2]);
        Phone.press(Phone.UP);
        assertEquals(' ', Game.nameChars[2]);
        Phone.press(Phone.UP);
        assertEquals('A', Game.nameChars[2]);
        // The two downs undo the wrap, taking A back to the space and then the space back to Z.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals('Z', Game.nameChars[2]);
    }

    @Test
    public void c_theConfirmReEntersAndAnEmptyNameIsTheDefault() throws Exception {
        // Fire accepts the edit, and the confirm quotes the name, now REZ after the Z in slot 2.
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.dialogType == 1 && Game.messageId == 84);
        assertTrue(Game.currentText, Game.currentText.contains("REZ"));
        Phone.frames(15);
        // Down picks the confirm's second row, which reopens the editor instead of starting.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("the editor again", () -> Game.dialogType == 9);
        Phone.frames(15);
        // Blanks slots 0 to 2 by pressing down until each shows the space, then steps right. Slots
        // 3 and 4 are already spaces, so the whole name ends up empty.
        for (int row = 0; row < 3; row++) {
            while (Game.nameChars[Game.dialogRow] != ' ') {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.until("the confirm", () -> Game.dialogType == 1 && Game.messageId == 84);
        // An all-space name falls back to REX, with no trailing spaces.
        assertEquals("REX", Game.playerName);
    }

    @Test
    public void d_startSavesStageOneAndOpensTheHouseWithThePet() throws Exception {
        Phone.frames(15);
        Phone.press(Phone.FIRE);
        // The house is level 0, and a screen of 33 or above is taken as play having begun.
        Phone.until("the house", () -> Game.currentLevel == 0 && Game.screen >= 33);
        assertEquals(1, Game.stage);
        // Record 1 of the Dogz store is written on the start: byte 105 holds the stage and byte
        // 120 the name's first letter.
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, rec[105]);
        assertEquals('R', rec[120]);
        // The pet's sprite carries palette 2, the brown coat chosen in the first test.
        assertEquals(2, Game.petActor.sprites[0].paletteIndex);
        Phone.until("the welcome", () -> Game.messageId == 13 && Game.dialogTimer >= 0);
        assertTrue(Game.currentText, Game.currentText.contains("REX"));
    }
}
