import static org.junit.Assert.*;

import org.junit.Test;

/** Start: splash and loading, the timed notice and intro, the sound prompt, the title. */
public class StartTest {
    @Test
    public void noticesPromptAndTitleLeadToTheMenu() throws Exception {
        Phone.start();
        Phone.until("the notice", () -> Game.screen == 8);
        long shown = System.currentTimeMillis();
        // The notice's colour shows that it was painted, not just entered.
        Phone.until("the notice's background", () -> Phone.pixel(2, 2) == 0x505068);
        Phone.until("the intro", () -> Game.screen == 10);
        // The time is measured from screen 8 to the intro, screen 10.
        assertTrue("the notice stays three seconds", System.currentTimeMillis() - shown > 2500);
        Phone.until("the sound prompt", () -> Game.screen == 12);
        // Yes keeps sound on, at level 2 from a new game.
        Phone.press(Phone.FIRE);
        assertEquals(2, Game.soundLevel);
        assertTrue(AudioPack.volume > 0);
        Phone.until("the title", () -> Game.screen == 14);
        // Any key, here '7', leaves the title.
        Phone.press('7');
        Phone.until("the main menu", () -> Game.screen == 16);
    }
}
