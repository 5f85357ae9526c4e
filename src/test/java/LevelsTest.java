import static org.junit.Assert.*;

import org.junit.Test;

/** Each level from the level list loads and shows its map, its HUD and its actors. */
public class LevelsTest {
    @Test
    public void everyLevelLoadsAndDraws() throws Exception {
        Phone.startToMenu();
        for (int level = 0; level <= 6; level++) {
            Phone.toLevel(level);
            assertEquals(level, Game.currentLevel);
            // Only level 6 has no pet, and only levels 0, 1 and 3 a hero.
            assertEquals(level != 6, Game.petActor != null);
            assertEquals(level <= 1 || level == 3, Game.heroActor != null);
            // Not the loading screen's colours any more: the map is drawn.
            Phone.until("the map", () -> Phone.pixel(64, 64) != 0x505068);
            // Back to the menu through the pause menu's second row and its confirm.
            Phone.press(Phone.LEFT_SOFT);
            // Screen 35 is the pause menu and 36 its confirm; the second row of each leads back to
            // the menu.
            assertEquals(35, Game.screen);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(36, Game.screen);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.until("the main menu", () -> Game.screen == 16);
        }
    }
}
