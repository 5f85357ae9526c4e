/*
 * Drives the living room through the emulator using Phone's key presses, then checks Game's static
 * fields. The tests run in name order on one shared game that toLevel sets up once, and each
 * starts wherever the previous one left the hero. So b leaves the hero in the garden (level 1),
 * where c tries the item bar. e ends the game, so it has to stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in the living room (level 0): walking, exits, the item bar, dialogs and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        Phone.startToMenu();
        Phone.toLevel(0);
        Phone.closeDialogs();
    }

    @Test
    public void a_heroWalksWithArrowsAndDiagonalsAndWallsStopIt() throws Exception {
        int x = Game.heroActor.posX;
        Phone.hold(Phone.RIGHT, 8);
        assertTrue(Game.heroActor.posX > x);
        // Key 9 steps down and right at once.
        x = Game.heroActor.posX;
        int y = Game.heroActor.posY;
        // '9' lies outside Canvas.UP to FIRE, so hold passes it to the device as a raw key code.
        Phone.hold('9', 4);
        assertTrue(Game.heroActor.posX > x && Game.heroActor.posY > y);
        // The wall on the right (tile 15) stops the hero on tile 14.
        Phone.hold(Phone.RIGHT, 80);
        assertEquals(14, Game.heroActor.posX >> 12);
        // The point checked is 12 << 8 = 3072 units right of the hero, three quarters of a tile,
        // and its collision value is 1.
        assertEquals(1, Game.tileAt(Game.heroActor.posX + (12 << 8), Game.heroActor.posY));
    }

    @Test
    public void b_anExitShowsItsHintAndFireLeadsToItsLevel() throws Exception {
        Phone.walkTo(7, 1);
        // Tile value 4 under the hero marks the exit, and standing on it raises dialog type 8 with
        // message 103.
        assertEquals(4, Game.tileAt(Game.heroActor.posX, Game.heroActor.posY));
        Phone.until("the exit's hint", () -> Game.dialogType == 8);
        assertEquals(103, Game.messageId);
        Phone.press(Phone.FIRE);
        Phone.until("the garden", () -> Game.currentLevel == 1 && Game.screen == 33);
        Phone.closeDialogs();
    }

    @Test
    public void c_theItemBarOpensMovesAndConfirms() throws Exception {
        // The right soft key opens the bar (scene 1). Left and right move the selection, and both
        // UP and '*' close it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Game.currentScene);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.selectedIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, Game.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, Game.currentScene);
        Phone.press('*');
        assertEquals(1, Game.currentScene);
        Phone.press('*');
        assertEquals(0, Game.currentScene);
        Phone.press(Phone.RIGHT_SOFT);
        // With the cursor back on the first item, FIRE takes the food bowl, which becomes the
        // active actor in scene 2.
        Phone.press(Phone.FIRE);
        Phone.until("the food bowl taken", () -> Game.currentScene == 2);
        assertSame(Game.foodBowl, Game.activeActor);
    }

    @Test
    public void d_pauseMenuFreezesPlayAndChangesSettings() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(35, Game.screen);
        assertTrue(Game.paused);
        int x = Game.heroActor.posX;
        // While the game is paused, ten frames of LEFT must leave the hero where it was.
        Phone.hold(Phone.LEFT, 10);
        assertEquals(x, Game.heroActor.posX);
        // Rows are picked by setting the cursor directly. On row 2, LEFT lowers the sound by one
        // and stops at 0.
        Game.cursorIndex = 2;
        int level = Game.soundLevel;
        Phone.press(Phone.LEFT);
        assertEquals(Math.max(0, level - 1), Game.soundLevel);
        Phone.press(Phone.DOWN);
        boolean vibration = Game.vibrationOn;
        // Presses whichever direction flips the vibration toggle from its current state.
        Phone.press(vibration ? Phone.LEFT : Phone.RIGHT);
        assertEquals(!vibration, Game.vibrationOn);
        Game.cursorIndex = 0;
        Phone.press(Phone.FIRE);
        assertEquals(33, Game.screen);
        assertFalse(Game.paused);
    }

    @Test
    public void e_quitFromThePauseMenuIsConfirmed() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Game.cursorIndex = 4;
        Phone.press(Phone.FIRE);
        assertEquals(36, Game.screen);
        // The first FIRE on the confirm screen returns to the pause menu with the cursor still on
        // quit. The game ends only after DOWN and then FIRE.
        Phone.press(Phone.FIRE);
        assertEquals(35, Game.screen);
        assertEquals(4, Game.cursorIndex);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Once the game has ended, Phone.until checks the condition on this thread, because the
        // display thread stops answering.
        Phone.until("the end", () -> Game.screen == -1);
    }
}
