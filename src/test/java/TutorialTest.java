import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial: a script dialog moves the stage on; exits stay locked below their stage. */
public class TutorialTest {
    @Test
    public void theItemBarLessonAdvancesTheStageAndTheParkStaysLocked() throws Exception {
        Phone.startToMenu();
        Phone.unlockLevels();
        Game.stage = 3;
        Game.checkpoint = 3;
        Phone.toLevel(0);
        Phone.closeDialogs();
        Phone.press(Phone.RIGHT_SOFT);
        // Waits until message 17 is shown with a non-negative dialog timer, so there is a lesson
        // to dismiss.
        Phone.until("the lesson", () -> Game.messageId == 17 && Game.dialogTimer >= 0);
        // Dismissing the lesson should move stage and checkpoint from 3 to 4.
        Phone.closeDialogs();
        assertEquals(4, Game.stage);
        assertEquals(4, Game.checkpoint);
        Phone.press(Phone.UP);
        // The park's exit opens at stage 8: below it, fire on it does nothing.
        Phone.walkTo(11, 12);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(0, Game.currentLevel);
        assertFalse(Game.exitRequested);
    }
}
