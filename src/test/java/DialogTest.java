import static org.junit.Assert.*;

import org.junit.Test;

/** A level's start script opens its dialog, which pages with fire; fire on the floor pops the name. */
public class DialogTest {
    @Test
    public void levelStartDialogPagesAndClosesThenFireOnTheFloorPopsUp() throws Exception {
        Phone.startToMenu();
        Phone.unlockLevels();
        // A pet just adopted: stage 1, named.
        Game.stage = 1;
        Game.checkpoint = 1;
        Game.playerName = "REX";
        Phone.toLevel(0);
        Phone.until("the welcome", () -> Game.dialogType == 0 && Game.dialogTimer >= 0);
        assertEquals(13, Game.messageId);
        Phone.frames(15);
        Phone.press(Phone.FIRE);
        Phone.until("page two", () -> Game.messageId == 14);
        Phone.frames(15);
        Phone.press(Phone.FIRE);
        Phone.until("the dialog closes", () -> Game.dialogTimer < 0);
        assertEquals("the script moves the stage on", 2, Game.stage);
        Phone.frames(5);
        // Fire on the floor, after the dialog has closed, opens a type 5 dialog that starts with
        // the name.
        Phone.press(Phone.FIRE);
        assertEquals(5, Game.dialogType);
        assertTrue(Game.currentText.startsWith("REX!"));
    }
}
