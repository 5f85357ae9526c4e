/*
 * Calls Actor's static stat rules directly, without the emulator. Each test gives the pet fresh
 * arrays of 11 stats, timers and levels, and initStats fills them, so nothing carries over from
 * another test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The stat rules: bands, clamping, decay per frame and for time away. */
public class StatRulesTest {
    @Before
    public void newPet() {
        Actor.stats = new int[11];
        Actor.statTimers = new int[11];
        Actor.statLevels = new byte[11];
        Actor.initStats();
    }

    @Test
    public void levelsFollowTheHudBands() {
        // Each pair of values is the last value of one band and the first of the next: for
        // example, 499 gives -3 and 500 gives -2.
        int[] values = {0, 499, 500, 1999, 2000, 3499, 3500, 6499, 6500, 7999, 8000, 10000};
        int[] levels = {-3, -3, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2};
        for (int i = 0; i < values.length; i++) {
            Actor.stats[4] = values[i];
            Actor.updateLevel(4);
            assertEquals("at " + values[i], levels[i], Actor.statLevels[4]);
        }
    }

    @Test
    public void changesAreClampedAndLevelled() {
        // Adding 10000 stops at the 10000 ceiling, and subtracting below zero stops at 0.
        Actor.changeStat(4, 10000);
        assertEquals(10000, Actor.stats[4]);
        assertEquals(2, Actor.statLevels[4]);
        Actor.changeStat(4, -Actor.stats[4]);
        assertEquals(0, Actor.stats[4]);
        Actor.changeStat(4, -1);
        assertEquals(0, Actor.stats[4]);
        assertEquals(-3, Actor.statLevels[4]);
    }

    @Test
    public void needsFallWithPlayUntilTheLowestBand() {
        for (int f = 0; f < 6000; f++) {
            Actor.decayStats();
        }
        assertEquals(0, Actor.stats[0]);
        assertEquals(-3, Actor.statLevels[0]);
        // Stat 4 starts at 6000, like stat 8, and falls one point every second call.
        assertEquals(6000 - 3000, Actor.stats[4]);
        // The editor's stats 8 and 9 do not fall.
        assertEquals(6000, Actor.stats[8]);
        // Hunger at its lowest has pulled the mood below its own fall.
        assertTrue(Actor.stats[6] < 6000 - 2000);
    }

    @Test
    public void timeAwayFallsAsMuchAsPlay() {
        // At 66 ms a frame this is 600 frames. Stat 0 falls one point a frame (6000 to 5400) and
        // stat 2 one every three frames (to 5800).
        Actor.applyElapsed(66L * 600);
        assertEquals(5400, Actor.stats[0]);
        assertEquals(5800, Actor.stats[2]);
        // Hours away drive stat 1 down to its floor of 0, while stat 9 keeps its 6000.
        Actor.applyElapsed(66L * 1000 * 3600);
        assertEquals(0, Actor.stats[1]);
        assertEquals(6000, Actor.stats[9]);
    }
}
