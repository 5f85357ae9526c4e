/*
 * Plays the house level with a pet far into the tutorial: the level list is unlocked, stage and
 * checkpoint are set to 30, and every stat is topped up. The tests run in name order on one shared
 * game, each starting where the last stopped. The pet is called, fed from a placed bowl, petted in
 * the close-up, sent after a thrown ball and left to meet its needs. Actor.worldCommand shows what
 * the pet is doing. 77 is its idle, and the tests wait for it between steps.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pet in the living room: calls, bowls, petting, the throw and its needs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HouseTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        Phone.startToMenu();
        Phone.unlockLevels();
        // A pet far into the tutorial: calls, touches and throws are open, all five items on the bar.
        Game.stage = 30;
        Game.checkpoint = 30;
        Phone.toLevel(0);
        Phone.closeDialogs();
        healthy();
    }

    static void healthy() {
        // Adds 10000 to each of stats 0 to 10, so no need starts out low.
        for (int i = 0; i < 11; i++) {
            Actor.changeStat(i, 10000);
        }
    }

    /**
     * Gives the tile index from 12-bit fixed-point positions as row times mapWidth plus column, so
     * two actors on one tile compare equal.
     */
    static int tile(Actor a) {
        return (a.posY >> 12) * Game.mapWidth + (a.posX >> 12);
    }

    @Test
    public void a_fireOnTheFloorCallsThePetThere() throws Exception {
        Phone.walkTo(12, 4);
        Phone.press(Phone.FIRE);
        // Fire on open floor sets command 69, the call. It holds until the pet arrives, then falls
        // back to 77.
        assertEquals(69, Actor.worldCommand);
        Phone.until("the pet at the hero", () -> !Actor.moving);
        assertEquals(4 * Game.mapWidth + 12, tile(Game.petActor));
        assertEquals(69, Actor.worldCommand);
        Phone.until("idle again", () -> Actor.worldCommand == 77);
    }

    @Test
    public void b_aPlacedBowlFeedsAHungryPet() throws Exception {
        // Bar entry 0 is the food bowl. The right soft key opens the bar and fire takes the bowl,
        // entering scene 2 with the bowl in hand, state 3.
        Game.selectedIndex = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.until("the food bowl taken", () -> Game.currentScene == 2);
        assertEquals(3, Game.foodBowl.state);
        int x = Game.foodBowl.posX;
        Phone.hold(Phone.LEFT, 16);
        assertTrue(Game.foodBowl.posX < x);
        Phone.press(Phone.FIRE);
        assertEquals(7, Game.foodBowl.state);
        assertEquals(0, Game.currentScene);
        // changeStat adds a delta, so 1000 minus the current value sets stat 0 to exactly 1000,
        // low enough to send the pet to the bowl under command 72.
        Actor.changeStat(0, 1000 - Actor.stats[0]);
        Phone.until("the pet goes to eat", () -> Actor.worldCommand == 72);
        Phone.until("the meal", () -> Actor.worldCommand != 72);
        assertTrue(Actor.stats[0] > 5000);
        assertEquals(1, Game.foodBowl.state);
        assertEquals(tile(Game.foodBowl), tile(Game.petActor));
    }

    @Test
    public void c_pettingInTheCloseUp() throws Exception {
        Phone.until("the pet idle", () -> Actor.worldCommand == 77);
        // Called to the hero away from the items, the pet is touched and the close-up opens.
        Phone.walkTo(3, 4);
        Phone.press(Phone.FIRE);
        Phone.until("the pet at the hero", () -> !Actor.moving);
        Phone.press(Phone.FIRE);
        Phone.until("the close-up", () -> Game.currentScene == 5);
        // In close-up scene 5 the pet is inactive under action 35, and up moves the hand.
        assertFalse(Actor.active);
        assertEquals(35, Actor.action);
        int y = Game.handY;
        Phone.press(Phone.UP);
        assertTrue(Game.handY < y);
        int mood = Actor.stats[6];
        // Mood, stat 6, is set to exactly 5000 before two frames of held fire stroke the pet.
        Actor.changeStat(6, 5000 - mood);
        Phone.hold(Phone.FIRE, 2);
        Phone.frames(10);
        // The strokes raise the mood above where it was set.
        assertTrue(Actor.stats[6] > 5000);
        // The 0 key leaves the close-up. The pet comes back active with timer 10, and the close-up
        // sprite is set to animation -1.
        Phone.press('0');
        Phone.until("the close-up left", () -> Game.currentScene == 0 && Actor.active);
        assertEquals(10, Actor.timer);
        assertEquals(-1, Game.closeUpPet.sprites[0].animation);
    }

    @Test
    public void d_aToyThrownFliesAndThePetFetchesIt() throws Exception {
        healthy();
        Phone.walkTo(10, 4);
        // The ball (bar entry 2): taken and put down, then taken again it goes to the throw meter.
        Game.selectedIndex = 2;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.until("the ball taken", () -> Game.currentScene == 2);
        Phone.press(Phone.FIRE);
        // The bar selection is set again before the second take.
        Game.selectedIndex = 2;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.until("the meter", () -> Game.currentScene == 3);
        // throwPower changes on its own while the meter shows. Fire stops it and opens scene 4,
        // and a second fire throws.
        int power = Game.throwPower;
        Phone.frames(3);
        assertNotEquals(power, Game.throwPower);
        Phone.press(Phone.FIRE);
        assertEquals(4, Game.currentScene);
        Phone.press(Phone.FIRE);
        Phone.until("the flight", () -> Game.ballToy.framesLeft > 0);
        Phone.until("the landing", () -> Game.ballToy.framesLeft == 0);
        // The ball lands on a tile of value 0. State 9 marks it fetched, with the pet on its tile.
        assertEquals(0, Game.tileAt(Game.ballToy.posX, Game.ballToy.posY));
        Phone.until("the fetch", () -> Game.ballToy.state == 9);
        assertEquals(tile(Game.ballToy), tile(Game.petActor));
        Phone.press('0');
        assertEquals(0, Game.currentScene);
    }

    @Test
    public void e_needsActAndSleepHoldsThroughItemChanges() throws Exception {
        healthy();
        Phone.until("the pet idle", () -> Actor.worldCommand == 77 && !Actor.moving);
        // Stat 3 is dropped to 1000 and idleTimer set to 100, so the pet turns to that need under
        // command 11, which ends with stat 3 above 6000.
        Actor.changeStat(3, 1000 - Actor.stats[3]);
        Game.idleTimer = 100;
        Phone.until("the need", () -> Actor.worldCommand == 11);
        Phone.until("the need met", () -> Actor.worldCommand == 77);
        assertTrue(Actor.stats[3] > 6000);
        // Stat 2 is emptied and the pet sleeps under command 21. Taking the water bowl meanwhile
        // leaves it asleep until stat 2 is back at 10000.
        Actor.changeStat(2, -Actor.stats[2]);
        Game.idleTimer = 100;
        Phone.until("sleep", () -> Actor.worldCommand == 21);
        Game.selectedIndex = 1;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.until("the water bowl taken", () -> Game.currentScene == 2);
        assertEquals(21, Actor.worldCommand);
        Phone.until("rested", () -> Actor.worldCommand != 21);
        assertEquals(10000, Actor.stats[2]);
    }
}
