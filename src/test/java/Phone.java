import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Runs the game's MIDlet in MicroEmulator without a display, once per test JVM, on the test's
 * class loader, and drives it as a user does: keys in, frames and state out.
 */
class Phone {
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    /** The soft keys' codes, as Game maps them */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** The MIDlet's display, kept from its start, as its context is gone once the game ends */
    static Display display;

    /** Starts the MIDlet with the suite's JAD properties. */
    static void start() throws Exception {
        // "--appclassloader system" loads the game on the test's class loader, so the static
        // fields the tests read are the game's own. The 128 by 128 screen matches the pixel
        // coordinates used in the tests.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
            "GloftDOGZ", "--propertiesjad", "src/main/jad/pet.jad"});
        until("the first frame", () -> Game.tick > 0);
        // Taken after the first frame, once the MIDlet has been created.
        display = Display.getDisplay(GloftDOGZ.midlet);
    }

    /** Starts the MIDlet and goes through the start screens to the main menu, sound off. */
    static void startToMenu() throws Exception {
        start();
        until("the sound prompt", () -> Game.screen == 12);
        // DOWN moves to No; FIRE alone keeps the sound on (see StartTest).
        press(DOWN);
        press(FIRE);
        until("the title", () -> Game.screen == 14);
        press(FIRE);
        until("the main menu", () -> Game.screen == 16);
    }

    /** On the main menu, the keys 7, 3, 9, 1, 1 unlock the level list (and set stage 33). */
    static void unlockLevels() throws Exception {
        // Keyed only while locked, because the flag stays set for the rest of the JVM.
        if (!Game.levelSelectUnlocked) {
            for (char c : "73911".toCharArray()) {
                press(c);
            }
        }
    }

    /** From the main menu, through the level list (unlocked by the key sequence), into level n. */
    static void toLevel(int n) throws Exception {
        unlockLevels();
        // The cursor is set directly rather than moved with the arrows; item 1 leads to the level
        // list.
        Game.cursorIndex = 1;
        press(FIRE);
        until("the level list", () -> Game.screen == 28);
        Game.cursorIndex = n;
        press(FIRE);
        // Screen 34 is a dialog over the level; 33 is plain play.
        until("level " + n, () -> Game.screen == 33 || Game.screen == 34);
        frames(5);
    }

    /** Pages through the dialogs that are open until play runs. */
    static void closeDialogs() throws Exception {
        // && binds before ||. The loop runs while screen 34 shows, or while a dialog timer runs
        // with no countdown, for at most 20 pages.
        for (int i = 0; i < 20 && (Game.screen == 34 || Game.dialogTimer >= 0 && Game.dialogCountdown == -1); i++) {
            press(FIRE);
            frames(12);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 30 seconds for the condition, checked between two frames. */
    static void until(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 5 ms until the deadline.
        while (!betweenFrames(c)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + Game.screen);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Checks the condition on the display's event thread, which also paints, so that no frame is half
     * done; when that thread does not answer (the game has ended), checks it here.
     */
    static boolean betweenFrames(Condition c) throws Exception {
        if (display == null) {
            return c.holds();
        }
        boolean[] result = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the check after pending events and paints, never during a frame.
        display.callSerially(() -> {
            try {
                result[0] = c.holds();
            } catch (RuntimeException e) {
                // Between two levels the parts that the condition reads may not be there yet.
            }
            done.countDown();
        });
        // After 1 second with no answer, the condition is read on this thread instead.
        return done.await(1, TimeUnit.SECONDS) ? result[0] : c.holds();
    }

    /** Waits for n more frames, or for the game's end. */
    static void frames(int n) throws Exception {
        int target = Game.tick + n;
        // Screen -1 also ends the wait, so waits after the game's end do not time out.
        until(n + " frames", () -> Game.tick >= target || Game.screen == -1);
    }

    /** A game action (Canvas.UP ...) as the device's key code. */
    static int code(int action) {
        return GloftDOGZ.engine.getKeyCode(action);
    }

    /** Puts a key press in the display's event queue, which also paints, as the keypad does. */
    static void down(int code) {
        MIDletBridge.getMIDletAccess(GloftDOGZ.midlet).getDisplayAccess().keyPressed(code);
    }

    /** Puts a key release in the display's event queue. */
    static void up(int code) {
        MIDletBridge.getMIDletAccess(GloftDOGZ.midlet).getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key: a game action, a soft key or a character such as '7'. */
    static void press(int key) throws Exception {
        hold(key, 2);
    }

    /** Holds a key down for n frames, then releases it. */
    static void hold(int key, int n) throws Exception {
        // Game actions UP to FIRE are mapped to device codes. Everything else is sent as it is:
        // '7' is 55, above FIRE, and the soft keys are negative.
        int code = key >= Canvas.UP && key <= Canvas.FIRE ? code(key) : key;
        down(code);
        frames(n);
        up(code);
        // The release is read on the frame after the next one begins.
        frames(3);
    }

    /** Walks the hero with the arrows until it stands on tile x, y. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 200 && Game.heroActor.posX >> 12 != x; i++) {
            // One frame per step, with the position read again each time; 200 steps bound a
            // blocked walk.
            hold(Game.heroActor.posX >> 12 < x ? RIGHT : LEFT, 1);
        }
        for (int i = 0; i < 200 && Game.heroActor.posY >> 12 != y; i++) {
            hold(Game.heroActor.posY >> 12 < y ? DOWN : UP, 1);
        }
    }

    /** The colour of a pixel of the last frame shown. */
    static int pixel(int x, int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
