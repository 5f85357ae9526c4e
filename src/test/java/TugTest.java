/*
 * Plays tug-of-war through the emulator, with the tests in name order on one game started at level
 * 2. a steers the rope carrier with the arrows until its sprite overlaps the pet's, and FIRE opens
 * the strip (scene 11). b checks which strokes count, and c finishes to 24 and follows the return
 * to the house.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tug-of-war (level 2): the rope offered in the yard, the strokes in the strip, the win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TugTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        Phone.startToMenu();
        Phone.toLevel(2);
        Phone.closeDialogs();
    }

    @Test
    public void a_fireTouchingThePetStartsTheTug() throws Exception {
        assertEquals(10, Game.currentScene);
        Actor c = Game.ropeCarrier;
        // The arrows move the rope carrier toward the pet, capped at 100 one-frame steps.
        for (int i = 0; i < 100 && !Game.spritesOverlap(Game.petActor.sprites[0], c.sprites[0]); i++) {
            Phone.hold(c.posX < Game.petActor.posX ? Phone.RIGHT : Phone.LEFT, 1);
        }
        Phone.press(Phone.FIRE);
        Phone.until("the strip", () -> Game.currentScene == 11);
        // Starting the tug sets the pet's command to 31 and shows the curtain with play frozen.
        // Eight frames later the area is 50 high.
        assertEquals(31, Actor.worldCommand);
        assertTrue(Game.curtainShown && Game.frozen);
        Phone.frames(8);
        assertEquals(50, Game.areaHeight);
        // The pup in its coat at the strip's centre
        Phone.until("the pup's coat", () -> Phone.pixel(58, 66) == 0xc08040);
    }

    @Test
    public void b_onlyStrokesFromEndToEndCountAndEverySecondSpawnsAnEffect() throws Exception {
        // A stroke counts only when it reverses direction. The first RIGHT scores nothing, LEFT
        // then counts 1, a second LEFT adds nothing, and RIGHT counts 2.
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(0, Game.pullCount);
        Phone.hold(Phone.LEFT, 3);
        assertEquals(1, Game.pullCount);
        Phone.hold(Phone.LEFT, 3);
        assertEquals(1, Game.pullCount);
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(2, Game.pullCount);
        boolean effect = false;
        // After the second stroke, one of the 16 slots must hold kind 12 on layer 0.
        for (int s = 0; s < 16; s++) {
            effect |= Game.slotKind[s] == 12 && Game.slotLayer[s] == 0;
        }
        assertTrue(effect);
    }

    @Test
    public void c_at24ThePetWinsItsPlayStatFillsAndTheStripClosesToTheHouse() throws Exception {
        // Lowering the play stat by 5000 first shows that the win refills it above 9900.
        Actor.changeStat(4, -5000);
        for (int i = 0; i < 40 && Game.pullCount < 24; i++) {
            Phone.hold(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 3);
        }
        assertEquals(24, Game.pullCount);
        // The bar is full to its right end.
        Phone.until("the full bar", () -> Phone.pixel(79, 110) == 0xe0e0e0);
        assertEquals(34, Game.messageId);
        assertTrue(Actor.stats[4] > 9900);
        Phone.closeDialogs();
        // Closing the win's dialogs takes the game back to the house (level 0) and unfreezes play.
        Phone.until("the house", () -> Game.currentLevel == 0 && Game.screen == 33);
        assertFalse(Game.frozen);
    }
}
