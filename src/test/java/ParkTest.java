import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The walk in the park (level 3) on the leash, entered from the house's exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParkTest {
    /**
     * The stage and both checkpoints are set to 30 before level 0 is entered. The park is then
     * reached through the house's exit, not from the level list, so the arrival is the one a
     * player sees.
     */
    @BeforeClass
    public static void toPark() throws Exception {
        Phone.startToMenu();
        Phone.unlockLevels();
        Game.stage = 30;
        Game.checkpoint = 30;
        Game.warnedCheckpoint = 30;
        Phone.toLevel(0);
        Phone.closeDialogs();
        // Tile 11, 12 of the living room is the exit to the park; FIRE there changes level.
        Phone.walkTo(11, 12);
        Phone.press(Phone.FIRE);
        // Screen 33 or above means the new level is playing, possibly with a dialog over it.
        Phone.until("the park", () -> Game.currentLevel == 3 && Game.screen >= 33);
        Phone.closeDialogs();
    }

    /**
     * Counts the 16 object slots holding the given kind. Kind 5 is the park animals, as
     * animalsAway treats them.
     */
    static int kinds(int kind) {
        int n = 0;
        for (int s = 0; s < 16; s++) {
            n += Game.slotKind[s] == kind ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_theWalkStartsOnTheLeashWithAnimalsAndPickups() throws Exception {
        assertEquals(8, Game.currentScene);
        assertSame(Game.leashWalker, Game.cameraActor);
        // Arriving from the living room: the pet at the door, the walker two tiles left of it.
        assertEquals((Game.petActor.posX >> 12) - 2, Game.leashWalker.posX >> 12);
        assertTrue(Game.leashGauge > 90);
        assertEquals(4, kinds(5));
    }

    @Test
    public void b_theChainKeepsItsLinksAndThePetWalksAhead() throws Exception {
        // The pet has to move first, so that the chain is measured while it is being pulled.
        int x = Game.petActor.posX;
        int y = Game.petActor.posY;
        Phone.until("the pet walking ahead", () -> Game.petActor.posX != x || Game.petActor.posY != y);
        for (int i = 1; i < 11; i++) {
            // Subtraction binds before the shift, so the difference is scaled, not each end. Links
            // 1 to 11 must each stay within 7 of the next.
            int dx = Game.chainX[i + 1] - Game.chainX[i] >> 8;
            int dy = Game.chainY[i + 1] - Game.chainY[i] >> 8;
            assertTrue("link " + i, dx * dx + dy * dy <= 7 * 7);
        }
    }

    @Test
    public void c_aStrainedLeashDrops() throws Exception {
        // The pet asleep stays put, so the walker pulling away strains the leash.
        Actor.setCommand(0);
        // A sleeping pet ignores other commands (see PathTest), so 0 is set first to let the sleep
        // command 21 take.
        Actor.setCommand(21);
        int code = Phone.code(Phone.LEFT);
        Phone.down(code);
        // The gauge starts above 90 (test a), so going below it shows the strain before the drop.
        Phone.until("the strain", () -> Game.leashGauge < 90);
        Phone.until("the leash dropped", () -> Game.currentScene == 0);
        Phone.up(code);
        // The hero is in state 2 just after the drop and in state 3 once it is free to move.
        assertEquals(2, Game.heroActor.state);
        assertSame(Game.heroActor, Game.cameraActor);
        Phone.until("the hero free", () -> Game.heroActor.state == 3);
        // Command 0 comes first again because sleep holds against a plain 77.
        Actor.setCommand(0);
        Actor.setCommand(77);
    }

    @Test
    public void d_theExitLeadsHomeAndBackTheSpawnFollowsTheLevelLeft() throws Exception {
        // The animals and the walker are moved off first, so that FIRE on the exit tile does not
        // reach them.
        animalsAway();
        Phone.walkTo(12, 3);
        walkerAway();
        Phone.press(Phone.FIRE);
        Phone.until("the living room", () -> Game.currentLevel == 0 && Game.screen >= 33);
        Phone.closeDialogs();
        Phone.walkTo(11, 12);
        Phone.press(Phone.FIRE);
        Phone.until("the park", () -> Game.currentLevel == 3 && Game.screen >= 33);
        Phone.closeDialogs();
        // Re-entered from the house, the pet appears at 12, 5 and not where it was left.
        assertEquals(12, Game.petActor.posX >> 12);
        assertEquals(5, Game.petActor.posY >> 12);
    }

    @Test
    public void e_theHeroTakesTheLeashBesideTheWalker() throws Exception {
        Phone.press(Phone.FIRE);
        // FIRE here may or may not let go of the leash, so either scene is accepted, and the leash
        // is dropped if it is still held.
        Phone.until("off the leash", () -> Game.currentScene == 0 || Game.currentScene == 8);
        if (Game.currentScene == 8) {
            dropLeash();
        }
        Phone.walkTo(Game.leashWalker.posX >> 12, Game.leashWalker.posY >> 12);
        Phone.press(Phone.FIRE);
        assertEquals(8, Game.currentScene);
        assertEquals(10, Game.heroActor.state);
        // Taking the leash refills the gauge to 100.
        assertEquals(100, Game.leashGauge);
    }

    /**
     * Returns the first slot of the kind, or -1 when none holds it.
     */
    static int slot(int kind) {
        for (int s = 0; s < 16; s++) {
            if (Game.slotKind[s] == kind) {
                return s;
            }
        }
        return -1;
    }

    /** Drops the leash by straining it against the sleeping pet, then wakes the pet. */
    static void dropLeash() throws Exception {
        Actor.setCommand(0);
        Actor.setCommand(21);
        int code = Phone.code(Phone.LEFT);
        Phone.down(code);
        Phone.until("the leash dropped", () -> Game.currentScene == 0);
        Phone.up(code);
        Phone.until("the hero free", () -> Game.heroActor.state == 3);
        Actor.setCommand(0);
        Actor.setCommand(77);
    }

    /** Moves the park animals away to the far corner, so that only what the test aims at is touched. */
    static void animalsAway() {
        for (int s = 0; s < 16; s++) {
            if (Game.slotKind[s] == 5) {
                // A tile is 1 << 12 = 4096 units and 2048 is half of that, so this is the centre
                // of tile 22, 13.
                Game.slotX[s] = (22 << 12) + 2048;
                Game.slotY[s] = (13 << 12) + 2048;
            }
        }
    }

    /** Waits until the walker, whom the leash drags after the pet, is away: FIRE beside it takes the leash. */
    static void walkerAway() throws Exception {
        // 3 << 12 is three tiles, counted over both axes together.
        Phone.until("the walker away", () -> Math.abs(Game.leashWalker.posX - Game.heroActor.posX)
            + Math.abs(Game.leashWalker.posY - Game.heroActor.posY) > 3 << 12);
    }

    @Test
    public void f_aBubbleHidesTheHeroAndBringsItBack() throws Exception {
        dropLeash();
        // Kind 16 is the bubble; the test waits until one has spawned.
        Phone.until("a bubble", () -> slot(16) != -1);
        int s = slot(16);
        // Round the pond, east of it.
        Phone.walkTo(10, Game.heroActor.posY >> 12);
        Phone.walkTo(10, Game.slotY[s] >> 12);
        Phone.walkTo(Game.slotX[s] >> 12, Game.slotY[s] >> 12);
        animalsAway();
        walkerAway();
        Phone.press(Phone.FIRE);
        // Inside the bubble the hero's sprite is hidden (animation -1) and the bubble plays
        // animation 4.
        assertEquals(-1, Game.heroActor.sprites[0].animation);
        assertEquals(4, Game.bubbleActor.sprites[0].animation);
        Phone.until("out of the bubble", () -> Game.heroActor.sprites[0].animation != -1);
        assertEquals(3, Game.heroActor.state);
    }

    @Test
    public void g_thePetCatchesAWanderer() throws Exception {
        // Below stage 20 a wanderer the pet is sent to waits for it.
        Game.stage = 19;
        Phone.walkTo(12, 12);
        animalsAway();
        // One animal comes to the hero and stands there, and the hero points the pet at it.
        int w = slot(5);
        // The animal is put on the hero's tile with no speed. Its timer is set 1000 ticks ahead so
        // that it stays there until FIRE.
        Game.slotX[w] = Game.heroActor.posX;
        Game.slotY[w] = Game.heroActor.posY;
        Game.slotVelX[w] = Game.slotVelY[w] = 0;
        Game.slotTimer[w] = Game.tick + 1000;
        walkerAway();
        Phone.press(Phone.FIRE);
        // Command 60 sends the pet to it, and the timer -200 marks the animal as waiting.
        assertEquals(60, Actor.worldCommand);
        assertEquals(-200, Game.slotTimer[w]);
        // The animal rests until the pet stands on its tile: then it is caught and flees.
        Phone.until("caught", () -> Game.slotTimer[w] != -200);
        Phone.closeDialogs();
    }
}
