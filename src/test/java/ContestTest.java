/*
 * Plays one contest round, the heat and then the final. The class setup reaches level 4, and each
 * test continues from where the one before left off. The pet actor's flags array holds the race
 * state. flags[1] and flags[3] give the course start and length, and flags[4] the phase: 15
 * countdown, 16 running, 17 finished. Per-lane entries at 21 (speed bonus), 26 (budget), 32 and 38
 * (boost on or off) are indexed by each racer's lane. Racers sit among the 16 object slots, found
 * by kind, with their lane in slotTimer.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The contests: the heat (level 4) and the final (level 5), their dialogs, the run and the racers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        Phone.startToMenu();
        Phone.toLevel(4);
    }

    /**
     * The finish line's x is the course start plus its length, in the same fixed-point units as
     * posX and slotX.
     */
    static int finish() {
        return Game.petActor.flags[1] + Game.petActor.flags[3];
    }

    /**
     * Kinds 18 to 20 are the racers; kind 21 is counted apart as the single owner.
     */
    static boolean racer(int s) {
        return Game.slotKind[s] >= 18 && Game.slotKind[s] <= 20;
    }

    /** Starts the run (intro dialogs closed) and puts the pet past the finish line. */
    static void runToTheResult(int level) throws Exception {
        Phone.until("level " + level, () -> Game.currentLevel == level && Game.screen == 34);
        Phone.closeDialogs();
        // Phase 16 is go. Putting posX 256 past the line, one pixel since 80 px is written 80 <<
        // 8, ends the race at once.
        Phone.until("the start", () -> Game.petActor.flags[4] == 16);
        Game.petActor.posX = finish() + 256;
        Phone.until("the result", () -> Game.dialogType == 13 && Game.dialogTimer == -1);
    }

    @Test
    public void a_theHeatsIntroShowsItsRulesAndNumbers() throws Exception {
        // Intro dialog 10 opens on message 131 showing contestNumbers[cup], the points the cup
        // needs, and offers choice 132 among two.
        Phone.until("the intro", () -> Game.dialogType == 10 && Game.dialogTimer == -1);
        assertEquals(131, Game.messageId);
        int cup = Game.cupLevel;
        assertEquals(Game.contestNumbers[cup], Game.dialogValue);
        assertEquals(132, Game.choiceB);
        assertEquals(2, Game.choiceCount);
        // The second page, message 134, reads contestNumbers[3 + cup]. The table keeps one block
        // of three entries per cup level, cupLevel going no higher than 2.
        Phone.press(Phone.FIRE);
        assertEquals(134, Game.messageId);
        assertEquals(Game.contestNumbers[3 + cup], Game.dialogValue);
        Phone.until("open", () -> Game.dialogTimer == -1);
        Phone.press(Phone.FIRE);
        Phone.until("the run", () -> Game.screen == 33);
        assertEquals(-1, Game.dialogType);
    }

    @Test
    public void b_theRunCountsDownThenTheRacersRun() throws Exception {
        Actor p = Game.petActor;
        Phone.until("the countdown", () -> p.flags[4] == 15);
        // During the countdown the pet is held in state 3.
        assertEquals(3, p.state);
        int lanes = 0;
        int owners = 0;
        // Each racer sets one bit for its lane, so lanes 0 to 4 give 31. A racer's palette is its
        // lane plus 1, and it stands off the pet's tile row and is still.
        for (int s = 0; s < 16; s++) {
            if (racer(s)) {
                lanes |= 1 << Game.slotTimer[s];
                assertEquals(Game.slotTimer[s] + 1, Game.sprites[s].paletteIndex);
                assertNotEquals(p.posY >> 12, Game.slotY[s] >> 12);
                assertEquals(0, Game.slotVelX[s]);
            }
            owners += Game.slotKind[s] == 21 ? 1 : 0;
        }
        assertEquals(31, lanes);
        assertEquals(1, owners);
        Phone.until("go", () -> p.flags[4] == 16);
        Phone.frames(15);
        for (int s = 0; s < 16; s++) {
            assertTrue(!racer(s) || Game.slotVelX[s] > 0);
        }
    }

    @Test
    public void c_racersPaceByKind() throws Exception {
        int[] f = Game.petActor.flags;
        int s = 0;
        while (Game.slotKind[s] != 19) {
            s++;
        }
        // l is the racer's lane and the index into each per-lane block of flags.
        int l = Game.slotTimer[s];
        // A boost held: top speed, 128 of budget a frame
        Game.slotX[s] = f[1] + f[3] / 3;
        f[26 + l] = 100000;
        f[38 + l] = 1;
        f[32 + l] = 10000;
        Phone.frames(3);
        assertEquals(1024 + f[21 + l], Game.slotVelX[s]);
        // Only a drop by whole steps of 128 is required, not one exact frame count.
        assertTrue(f[26 + l] < 100000 && (100000 - f[26 + l]) % 128 == 0);
        // Cruising: 16 a frame, the speed eases to 768 and the bonus
        f[38 + l] = 0;
        Phone.frames(8);
        // The budget is sampled after the speed has eased; two frames later it must have fallen by
        // a multiple of 16.
        int budget = f[26 + l];
        Phone.frames(2);
        assertTrue(budget > f[26 + l] && (budget - f[26 + l]) % 16 == 0);
        assertEquals(768 + f[21 + l], Game.slotVelX[s]);
        // With no budget left the speed falls by 64 a frame until it is 512 or less.
        f[26 + l] = -1;
        Phone.frames(10);
        // Whatever the lane bonus, the first speed at or under 512 after steps of 64 lies above
        // 448.
        assertTrue(Game.slotVelX[s] <= 512 && Game.slotVelX[s] > 448);
        // Kind 19 more than 64 px behind the pet catches up.
        f[26 + l] = 5000;
        // The racer is put 80 px behind the pet with f[32 + l] cleared, every two frames for up to
        // ten tries, until its boost starts. The boost then leaves f[32 + l] between 3 and 19.
        for (int i = 0; i < 10 && f[38 + l] == 0; i++) {
            Game.slotX[s] = Game.petActor.posX - (80 << 8);
            f[32 + l] = 0;
            Phone.frames(2);
        }
        assertEquals(1, f[38 + l]);
        assertTrue(f[32 + l] >= 3 && f[32 + l] < 20);
        // Kind 18 near the finish boosts to the end.
        int t = 0;
        while (Game.slotKind[t] != 18) {
            t++;
        }
        int m = Game.slotTimer[t];
        f[26 + m] = 5000;
        // Kind 18 is placed at nine tenths of the course, repeated until f[32 + m] reaches 30000
        // or ten tries pass.
        for (int i = 0; i < 10 && f[32 + m] < 30000; i++) {
            Game.slotX[t] = f[1] + f[3] * 9 / 10;
            f[32 + m] = 0;
            Phone.frames(2);
        }
        assertEquals(1, f[38 + m]);
        // A new countdown halts them all.
        f[5] = 30;
        f[4] = 15;
        Phone.frames(3);
        for (int r = 0; r < 16; r++) {
            assertTrue(!racer(r) || Game.slotVelX[r] == 0);
        }
        Phone.until("go", () -> f[4] == 16);
    }

    @Test
    public void d_pointsScoreAndASprintLaneHintsAndSprints() throws Exception {
        Actor p = Game.petActor;
        // The first zone, a point, lies in the pet's lane.
        Phone.down(Phone.code(Phone.RIGHT));
        Phone.until("a point", () -> Game.racePoints == 1);
        // Down steps into the next lane. Command 3 on the pet is the sprint hint, and fire there
        // puts it in state 12.
        Phone.press(Phone.DOWN);
        Phone.until("the sprint lane", () -> p.command == 3);
        Phone.press(Phone.FIRE);
        assertEquals(12, p.state);
        Phone.up(Phone.code(Phone.RIGHT));
    }

    @Test
    public void e_theFinishBrakesTheRacersAndTheHeatsResultLeadsToTheFinal() throws Exception {
        Actor p = Game.petActor;
        int s = 0;
        while (!racer(s)) {
            s++;
        }
        // One racer is put 16 px past the line (4096 = 16 << 8) and the pet 16 px short of it, so
        // the pet finishes behind.
        Game.slotX[s] = finish() + 4096;
        p.posX = finish() - 4096;
        Phone.down(Phone.code(Phone.RIGHT));
        Phone.until("the finish", () -> p.state == 4);
        Phone.up(Phone.code(Phone.RIGHT));
        assertEquals(17, p.flags[4]);
        assertEquals(1, p.flags[37]);
        // Each racer ahead takes a place; the top 3 earn 6, 4 and 2 points.
        int place = 1;
        // The place is 1 plus each racer past the line. For example, place 2 gives (4 - 2) * 2 =
        // 4, place 3 gives 2, and place 4 or lower gives 0.
        for (int r = 0; r < 16; r++) {
            place += racer(r) && Game.slotX[r] > finish() ? 1 : 0;
        }
        assertTrue(place > 1);
        assertEquals(place <= 3 ? (4 - place) * 2 : 0, Game.raceBonus);
        // A racer past the line brakes by 21 a frame and stops on animation 11.
        int v = Game.slotVelX[s];
        Phone.frames(2);
        // Either the racer has stopped already, or its speed has fallen by whole steps of 21.
        assertTrue(Game.slotVelX[s] == 0 || Game.slotVelX[s] < v && (v - Game.slotVelX[s]) % 21 == 0);
        int r = s;
        Phone.until("the racer stops", () -> Game.slotVelX[r] == 0);
        assertEquals(11, Game.sprites[s].animation);
        Phone.until("the result", () -> Game.dialogType == 13 && Game.dialogTimer == -1);
        assertEquals(131, Game.messageId);
        // The heat's result leads on to level 5; the final's intro is message 139 with its number
        // from the third block of contestNumbers.
        assertEquals(5, Game.nextLevel);
        Phone.press(Phone.FIRE);
        Phone.until("the final", () -> Game.currentLevel == 5 && Game.dialogType == 10);
        assertEquals(139, Game.messageId);
        assertEquals(Game.contestNumbers[6 + Game.cupLevel], Game.dialogValue);
    }

    @Test
    public void f_aLowTotalLosesAndOffersARetryOrThePark() throws Exception {
        Phone.closeDialogs();
        Phone.until("the start", () -> Game.petActor.flags[4] == 16);
        assertTrue(Game.raceTimeLeft > 0);
        Game.petActor.posX = finish() + 256;
        Phone.until("the result", () -> Game.dialogType == 13 && Game.dialogTimer == -1);
        assertEquals(139, Game.messageId);
        // One point under contestNumbers[cup] loses and opens dialog 11, whose row 0 retries the
        // heat.
        Game.racePoints = Game.contestNumbers[Game.cupLevel] - 1;
        Phone.press(Phone.FIRE);
        assertEquals(11, Game.dialogType);
        Phone.until("open", () -> Game.dialogTimer == -1);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.dialogRow);
        Phone.press(Phone.UP);
        assertEquals(0, Game.dialogRow);
        Phone.press(Phone.FIRE);
        Phone.until("the heat again", () -> Game.currentLevel == 4 && Game.messageId == 131);
    }

    @Test
    public void g_aTotalAtTheThresholdWinsMovesTheStepOnAndSaves() throws Exception {
        runToTheResult(4);
        Phone.press(Phone.FIRE);
        runToTheResult(5);
        int cup = Game.cupLevel;
        // Exactly contestNumbers[cup] points wins with dialog 12, and cupLevel steps up by one,
        // capped at 2.
        Game.racePoints = Game.contestNumbers[cup];
        Phone.press(Phone.FIRE);
        assertEquals(12, Game.dialogType);
        assertEquals(Math.min(cup + 1, 2), Game.cupLevel);
        Phone.until("open", () -> Game.dialogTimer == -1);
        Phone.press(Phone.FIRE);
        Phone.until("the park", () -> Game.currentLevel == 3 && Game.screen >= 33);
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        // The save packs cupLevel into bits 4 and 5 of byte 125, and byte 104 holds flagBytes[4].
        assertEquals(Game.cupLevel, rec[125] >> 4 & 3);
        assertEquals(Game.flagBytes[4], rec[104]);
    }
}
