/*
 * Checks the pet's path finding and command channel without the emulator, by calling Actor's
 * static methods directly. Each test builds a fresh 5 x 5 map, puts the pet on tile 0,0 and resets
 * Actor, then asks for a move with requestMove and reads Actor.moving and Actor.worldCommand.
 * walk() stands in for the game loop: it steps Actor's tick and the pet's movement together and
 * records each new tile, so a whole route can be compared as one string. As the tests read it,
 * requestMove takes the goal tile, the command for the walk and the command that follows it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The pet's path finding and command channel on a small map: 0 floor, 1 and 2 blocked, 3 an exit. */
public class PathTest {
    /**
     * Row-major, index y * 5 + x. The route down the left column to 2,2 would be shorter, but it
     * passes the exit at 0,3, so the expected walk goes the long way round by the right column and
     * the bottom row.
     */
    static final byte[] MAP = {
        0, 0, 0, 0, 0,
        0, 1, 1, 1, 0,
        0, 2, 0, 1, 0,
        3, 1, 0, 1, 0,
        0, 0, 0, 0, 0,
    };

    @Before
    public void pet() {
        Game.mapWidth = 5;
        Game.mapHeight = 5;
        // Cloned because tests write into collisionMap, and MAP must stay whole for the next test.
        Game.collisionMap = MAP.clone();
        Game.eventFlags = new byte[33];
        Game.petActor = new Actor(1, 8);
        Game.petActor.sprites[0] = new SpriteNode();
        // A tile is 4096 units (posX >> 12), so adding 2048 puts the pet at the centre of tile 0.
        Game.petActor.posX = (0 << 12) + 2048;
        Game.petActor.posY = (0 << 12) + 2048;
        Actor.allocPath();
        // Actor's fields are static and shared by every test in the JVM, so each test starts from
        // a reset.
        Actor.reset();
    }

    /** Runs the pet until it is no longer walking; returns the tiles it stood on. */
    static String walk() {
        StringBuilder tiles = new StringBuilder();
        // f == 0 forces one step even if the pet is not yet moving. The 400-frame cap makes a
        // route that never ends fail instead of hang.
        for (int f = 0; f < 400 && (Actor.moving || f == 0); f++) {
            Actor.updateTick();
            Game.petActor.updateMovement();
            String t = (Game.petActor.posX >> 12) + "," + (Game.petActor.posY >> 12) + " ";
            // A tile is added only when it differs from the last one added, so a tile held for
            // many frames shows up once.
            if (!tiles.toString().endsWith(t)) {
                tiles.append(t);
            }
        }
        return tiles.toString().trim();
    }

    @Test
    public void thePetWalksAroundWallsOnFloorOnly() {
        Actor.requestMove(2, 2, 69, 77, false);
        assertTrue(Actor.moving);
        assertEquals(69, Actor.worldCommand);
        assertEquals("0,0 1,0 2,0 3,0 4,0 4,1 4,2 4,3 4,4 3,4 2,4 2,3 2,2", walk());
        assertEquals(69, Actor.worldCommand);
        // The command at the tile runs its time, then the one after it.
        for (int f = 0; f < 30; f++) {
            Actor.updateTick();
        }
        assertEquals(77, Actor.worldCommand);
    }

    @Test
    public void noPathOrABlockedGoalLeavesThePetIdle() {
        // This closes 2,2 and 2,4, which leaves 2,3 walled in on all four sides, so no route to it
        // exists.
        Game.collisionMap[2 * 5 + 2] = 1;
        Game.collisionMap[4 * 5 + 2] = 1;
        Actor.requestMove(2, 3, 69, 77, false);
        assertFalse(Actor.moving);
        // 1,2 holds a 2 and 0,3 the exit, so both goals are blocked; the command that is left is
        // 77, not 69.
        Actor.requestMove(1, 2, 69, 77, false);
        Actor.requestMove(0, 3, 69, 77, false);
        assertFalse(Actor.moving);
        assertEquals(77, Actor.worldCommand);
    }

    @Test
    public void aNewRequestReplacesTheWalkAndSleepIsNotInterrupted() {
        Actor.requestMove(4, 4, 69, 77, false);
        walk();
        // The expected path starts at 4,4, so the walk before it has to have reached its goal.
        Actor.requestMove(0, 4, 60, 77, false);
        assertEquals("4,4 3,4 2,4 1,4 0,4", walk());
        assertEquals(60, Actor.worldCommand);
        // A need: sleep holds against item changes and calls, and only Game's pending action wakes it.
        Game.pendingAction = 12;
        Actor.updateTick();
        assertEquals(21, Actor.worldCommand);
        Actor.setCommand(77);
        Actor.requestMove(4, 4, 69, 77, false);
        assertEquals(21, Actor.worldCommand);
        Game.pendingAction = 19;
        Actor.setCommand(0);
        Actor.updateTick();
        assertEquals(77, Actor.worldCommand);
    }

    @Test
    public void theQueuedCommandRunsOnceThePetIsIdle() {
        // With command 31 running, the queued 20 is not taken. It runs only after 77 is set and a
        // rebuild is flagged, and taking it clears both the queue (to -1) and the flag.
        Actor.setCommand(31);
        Actor.pendingCommand = 20;
        Actor.updateTick();
        assertEquals(31, Actor.worldCommand);
        Actor.setCommand(77);
        Actor.needsRebuild = true;
        Actor.updateTick();
        assertEquals(20, Actor.worldCommand);
        assertEquals(-1, Actor.pendingCommand);
        assertFalse(Actor.needsRebuild);
    }
}
