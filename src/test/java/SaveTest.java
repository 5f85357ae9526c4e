/*
 * Plays the living room through the emulator and checks the pet's stats end to end: how they fall
 * and show on the HUD, the save record round trip, the stat editor reached from the pause menu,
 * and suspend and resume. The tests run in name order on one shared game. b saves through
 * Game.persistGame(true), and before each load it rewrites the stored save time with setSaveTime,
 * so time away can be tested without waiting.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stats in play: the HUD, saving and loading with time away, the stat editor, suspend and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        Phone.startToMenu();
        Phone.toLevel(0);
        Phone.closeDialogs();
    }

    @Test
    public void a_statsFallInPlayAndTheHudFollows() throws Exception {
        int food = Actor.stats[0];
        Phone.frames(30);
        // Thirty frames of play must take at least 25 points from stat 0.
        assertTrue(Actor.stats[0] <= food - 25);
        Actor.changeStat(0, -4000);
        // Passing 300 minus the current value sets stat 6 to exactly 300, which lies in the lowest
        // band (below 500).
        Actor.changeStat(6, 300 - Actor.stats[6]);
        Phone.frames(3);
        // The food meter is stat 0 scaled to 25 in integer division, so 5000 gives 12.
        assertEquals(Actor.stats[0] * 25 / 10000, Game.foodMeterFill);
        assertEquals(-3, Actor.statLevels[6]);
        // The mood meter scales by 500 instead of 10000, so 300 gives 15. A tolerance of 1 allows
        // for a frame's fall.
        assertEquals(Actor.stats[6] * 25 / 500, Game.moodMeterFill, 1);
    }

    static void setSaveTime(long time) throws Exception {
        // With createIfNecessary false, a missing store throws instead of being created, so a save
        // has to exist already.
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] rec = rs.getRecord(1);
        // Overwrites the long at byte 92 of record 1, little-endian, which is where this test
        // finds the save time.
        AudioPack.writeLongLE(rec, 92, time);
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
    }

    @Test
    public void b_theRecordKeepsNameStageSettingsAndStatsAndTimeAwayCounts() throws Exception {
        Game.playerName = "REX";
        Game.stage = 7;
        Game.checkpoint = 7;
        Game.soundLevel = 1;
        Game.vibrationOn = true;
        Actor.stats[2] = 4321;
        assertTrue(Game.persistGame(true));
        // These fields are cleared so that the load has to restore them. Game.stage is not
        // cleared, so its check only shows the load kept 7.
        Game.playerName = "";
        Game.checkpoint = 0;
        Game.soundLevel = 3;
        Game.vibrationOn = false;
        Actor.stats[2] = 0;
        setSaveTime(System.currentTimeMillis() + 3600000L);
        // A clock set back applies nothing.
        assertTrue(Game.persistGame(false));
        assertEquals("REX", Game.playerName);
        assertEquals(7, Game.stage);
        assertEquals(1, Game.soundLevel);
        assertTrue(Game.vibrationOn);
        assertEquals(4321, Actor.stats[2]);
        // A minute away is about 909 frames: stat 2 loses a point every 3 frames.
        setSaveTime(System.currentTimeMillis() - 60000L);
        Game.persistGame(false);
        // 60000 ms at 66 ms a frame is 909 frames. The tolerance of 2 covers the milliseconds
        // between writing the time and loading.
        assertEquals(4321 - 303, Actor.stats[2], 2);
    }

    @Test
    public void c_theStatEditorChangesStatsInStepsOf100() throws Exception {
        // The key sequence is entered first. The editor (screen 37) is then opened from row 5 of
        // the pause menu.
        Phone.unlockLevels();
        Phone.press(Phone.LEFT_SOFT);
        Game.cursorIndex = 5;
        Phone.press(Phone.FIRE);
        assertEquals(37, Game.screen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, Game.cursorIndex);
        Actor.stats[1] = 9850;
        // 9850 plus five frames of 100-point steps stops at the 10000 ceiling, in band 2.
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(10000, Actor.stats[1]);
        assertEquals(2, Actor.statLevels[1]);
        Actor.stats[1] = 2050;
        Phone.hold(Phone.LEFT, 1);
        assertEquals(0, (2050 - Actor.stats[1]) % 100);
        // One frame of LEFT gives 2050 minus a multiple of 100. For example, 1950 falls in the 500
        // to 1999 band (-2), while 2050 stays in -1.
        assertEquals(Actor.stats[1] < 2000 ? -2 : -1, Actor.statLevels[1]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(35, Game.screen);
        Game.cursorIndex = 0;
        Phone.press(Phone.FIRE);
        assertEquals(33, Game.screen);
    }

    @Test
    public void d_suspendStopsPaintingAndResumeOpensThePauseMenu() throws Exception {
        int x = Game.heroActor.posX;
        // Sleeps instead of calling Phone.frames, which would time out while the tick is stopped.
        GloftDOGZ.midlet.pauseApp();
        assertTrue(Game.suspended);
        int tick = Game.tick;
        Thread.sleep(300);
        assertEquals(tick, Game.tick);
        GloftDOGZ.midlet.startApp();
        Phone.frames(3);
        // Resuming opens the pause menu (35) rather than play, and the hero has not moved.
        assertEquals(35, Game.screen);
        assertEquals(x, Game.heroActor.posX);
        Game.cursorIndex = 0;
        Phone.press(Phone.FIRE);
        assertEquals(33, Game.screen);
    }
}
