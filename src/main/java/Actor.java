import javax.microedition.lcdui.Graphics;

/**
 * An entity of a level (the pet, the hero, items, walkers) with its sprite parts, and the statics
 * of the pet's simulation: its stats, its world commands and its path finding.
 */
final class Actor {
    /** The pet's eleven stats, 0 to 10000 each */
    static int[] stats;
    /** The level of each stat, -3 to 2 */
    static byte[] statLevels;
    /** Per-stat decay clocks, saved with the game */
    static int[] statTimers;
    /** The pet's clock, saved with the game */
    static int statusTick;
    /** Mood change not yet applied; not saved */
    static int moodDebt;

    /** The pet's current world command; 77 is idle */
    static int nextPhase;
    /** The queued world command; -1 is none */
    static int pendingCommand;
    /** Set with a new command: the next tick drops the path and takes pendingCommand */
    static boolean needsRebuild;
    /** The pet walks a path */
    static boolean moving;
    /** The close-up pet's current command */
    static int action;
    /** Whether the world pet's behaviour runs */
    static boolean active;
    /** The gauge in the pet's marker bubble, 0 to 20 */
    static int timer;
    /** While set, the pet raises no need of its own */
    static boolean frozen;
    /** Whether the pet stepping on marker tiles starts encounters */
    static boolean encountersOn;
    /** The pet's tile */
    static int tileX;
    static int tileY;
    /** The tile the pet walks to, and the exit tile it leaves by */
    static int targetTileX;
    static int targetTileY;
    static int exitTileX;
    static int exitTileY;
    /** The script waiting to run; -1 is none */
    static int pendingScript;
    /** Path finding state, allocated per level by allocPath */
    static boolean pathReady;
    static int[] pathNodes;
    static int[] pathParents;
    static int[] pathCosts;
    static int[] pathQueue;
    static boolean[] pathVisited;
    static int[] pathResult;
    /** The level's marker tiles as x, y pairs */
    static short[] markers;
    /** The level's extra table */
    static short[] waypointsAlt;
    /** Unit steps per direction: 0 up, 1 down, 2 left, 3 right */
    static final int[] directionDeltas = {0, -1, 0, 1, -1, 0, 1, 0};

    /** Position, 8.8 fixed point world pixels */
    int posX;
    int posY;
    /** Velocity per frame, 8.8 fixed point */
    int velX;
    int velY;
    /** 0 up, 1 down, 2 left, 3 right */
    int direction;
    /** The type the actor was created with */
    int actionType;
    int state;
    /** The request shown for the actor: 0 none, 1 idle, 2 pet called, 3 action available */
    int command;
    /** Frames still pending, as in a flight */
    int frameCount;
    /** Per-actor counters */
    int[] flags;
    /** Sprite parts; [0] is the body */
    SpriteNode[] sprites;
    int stepTicks;
    /** Collision width, 8.8 fixed point */
    int width;
    /** The body's first animation: directions and actions are added to it */
    int baseAnim;

    /** The sprite sheet of each type; -1 is none */
    static final byte[] SHEETS = {1, 1, -1, 1, 15, 15, 15, 15, 15, 15, 15, 15, -1, 16, 17, -1, 17, 17, -1, 17, 20, -1, -1, 23, -1, 15, 15};
    /** The body's first animation per type; -1 starts hidden */
    static final byte[] ANIMS = {0, 0, -1, 8, -1, 0, -1, 1, -1, 2, -1, 3, -1, 0, 0, -1, 2, 2, -1, -1, 0, -1, -1, 0, -1, -1, 4};
    /** Free characters walk 2 pixels a frame */
    static final int SPEED = 512;

    Actor(int type, int mode) {
        actionType = type;
        flags = new int[48];
        sprites = new SpriteNode[mode];
    }

    /** Places the actor at pixel x, y and creates its parts; -1, -1 keeps it out of sight. */
    final void init(int a, int x, int y) {
        posX = x << 8;
        posY = y << 8;
        baseAnim = ANIMS[actionType];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteNode(Game.animations[SHEETS[actionType]], 0, 0, null);
            // The close-up pet (type 3) shows only while the close-up is open.
            sprites[i].setFrame(i < 2 && x >= 0 && actionType != 3 ? baseAnim : -1);
        }
        // Free characters start ready for the keys; the pet and the items stand idle.
        state = sprites.length == 1 ? 3 : 1;
        direction = 1;
        width = 16 << 8;
    }

    final void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
    }

    /** One frame: moves by the velocity, counts down the counters and picks the animation. */
    final void updateMovement() {
        posX += velX;
        posY += velY;
        for (int i = 2; i <= 3; i++) {
            if (flags[i] > 0) {
                flags[i]--;
            }
        }
        if (frameCount > 0) {
            frameCount--;
        }
        // A free character walks while it has a velocity and stands otherwise, facing its way.
        if (sprites.length == 1 && sprites[0].frameIndex >= 0 && baseAnim >= 0 && actionType == 13) {
            sprites[0].setFrame(baseAnim + direction * 2 + (velX != 0 || velY != 0 ? 1 : 0));
        }
        if (sprites.length == 1) {
            velX = 0;
            velY = 0;
        }
    }

    /** Places the parts on screen from the world at 11/16 scale, then draws and animates them. */
    final void layoutSprites(int baseX, int baseY, int camX, int camY) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].offsetX = posX * 11 / 16 - (camX << 8) + (baseX << 8);
            sprites[i].offsetY = posY * 11 / 16 - (camY << 8) + (baseY << 8);
            if (sprites[i].frameIndex != -1) {
                sprites[i].draw(Game.drawGraphics);
                sprites[i].advanceFrame();
            }
        }
    }

    /** As layoutSprites, unscaled: the close-up's positions are screen pixels. */
    final void layoutSpritesRelative(int baseX, int baseY, int camX, int camY) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].offsetX = posX - (camX << 8) + (baseX << 8);
            sprites[i].offsetY = posY - (camY << 8) + (baseY << 8);
            if (sprites[i].frameIndex != -1) {
                sprites[i].draw(Game.drawGraphics);
                sprites[i].advanceFrame();
            }
        }
    }

    final void updateSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].advanceFrame();
        }
    }

    final void paint() {
    }

    final void jumpTo(int power, int aim, int height) {
    }

    /** Whether the actor may stand at the 8.8 position: floor or an exit, inside the map. */
    static final boolean walkable(int x, int y) {
        int t = Game.tileAt(x, y);
        return t == 0 || t > 2;
    }

    /** Steps toward direction dir (0 up, 1 down, 2 left, 3 right); false where a wall stops it. */
    final boolean tryStep(int dir, boolean f) {
        direction = dir;
        int dx = directionDeltas[dir << 1] * SPEED;
        int dy = directionDeltas[(dir << 1) + 1] * SPEED;
        if (!walkable(posX + dx, posY + dy)) {
            return false;
        }
        velX = dx;
        velY = dy;
        return true;
    }

    /** Steps diagonally: hDir 2 left or 3 right, vDir 0 up or 1 down. */
    final void move(int hDir, int vDir, boolean f) {
        int dx = directionDeltas[hDir << 1] * SPEED;
        int dy = directionDeltas[(vDir << 1) + 1] * SPEED;
        direction = hDir;
        if (walkable(posX + dx, posY + dy)) {
            velX = dx;
            velY = dy;
        }
    }

    /** Whether a step, a flight or a walk along a path is still under way. */
    final boolean isBusy() {
        return velX != 0 || velY != 0 || frameCount != 0 || this == Game.player && moving;
    }

    final boolean isAnimDone(int part) {
        return sprites[part].isAnimationDone();
    }

    final int getTarget(int part) {
        return sprites[part].frameIndex;
    }

    final void stopControl() {
    }

    final void stopFollowing() {
    }

    final void endCommand() {
    }

    final void setState(int s, int p) {
    }

    /** Clears the mask's bits (bit 1 mirrors) on one part, or on all with part -1. */
    final void clearSpriteFlags(int part, int mask) {
        for (int i = 0; i < sprites.length; i++) {
            if (part == -1 || part == i) {
                sprites[i].flags &= ~mask;
            }
        }
    }

    final void setHeading(int part, int mask) {
        clearSpriteFlags(part, mask);
    }

    /** Sets the mask's bits on one part, or on all with part -1. */
    final void setFacing(int part, int mask) {
        for (int i = 0; i < sprites.length; i++) {
            if (part == -1 || part == i) {
                sprites[i].flags |= mask;
            }
        }
    }

    final void addFlags(int mask) {
    }

    static final void setCommand(int cmd) {
    }

    static final void startCommand(int cmd) {
    }

    static final void requestMove(int tx, int ty, int cmdArrive, int cmdAfter, boolean flag) {
    }

    /** Adds delta to a stat, kept within 0 to 10000, and updates its level. */
    static final void changeStat(int stat, int delta) {
        stats[stat] = Math.max(0, Math.min(10000, stats[stat] + delta));
        updateLevel(stat);
        // The mood's meter and badge are on the HUD's top bar, which then redraws.
        if (stat == 6) {
            Game.flags |= 4;
        }
    }

    static final void startEffect(int a, int b) {
    }

    /** The level of stat i: below 500 is -3, then -2 from 500, -1 from 2000, 0 from 3500, 1 from 6500, 2 from 8000. */
    static final void updateLevel(int i) {
        int v = stats[i];
        statLevels[i] = (byte) (v < 500 ? -3 : v < 2000 ? -2 : v < 3500 ? -1 : v < 6500 ? 0 : v < 8000 ? 1 : 2);
    }

    /** A new pet: every stat in the middle band, the clocks at 0. */
    static final void initStats() {
        for (int i = 0; i < 11; i++) {
            stats[i] = 6000;
            statTimers[i] = 0;
            updateLevel(i);
        }
        statusTick = 0;
        moodDebt = 0;
    }

    /** Frames of play per point each stat loses; 0 never falls. Food goes from 6000 to -3 in about 6 minutes. */
    static final int[] DECAY = {1, 1, 3, 3, 2, 4, 3, 2, 0, 0, 4};

    /** One frame of play: each stat's clock runs and the stat falls a point when it is due. */
    static final void decayStats() {
        statusTick++;
        for (int i = 0; i < 11; i++) {
            if (DECAY[i] != 0 && ++statTimers[i] >= DECAY[i]) {
                statTimers[i] = 0;
                changeStat(i, -1);
            }
        }
        // Hunger or thirst at its lowest makes the mood fall faster, 30 points at a time.
        if ((statLevels[0] == -3 || statLevels[1] == -3) && ++moodDebt >= 30) {
            changeStat(6, -moodDebt);
            moodDebt = 0;
        }
    }

    /** The same fall for ms spent away, counted in frames of 66 ms. */
    static final void applyElapsed(long ms) {
        long frames = ms / 66;
        for (int i = 0; i < 11; i++) {
            if (DECAY[i] != 0) {
                long due = frames + statTimers[i];
                statTimers[i] = (int) (due % DECAY[i]);
                changeStat(i, (int) -Math.min(10000, due / DECAY[i]));
            }
        }
    }

    /** The stat editor: a row per stat with its value and level, the selected row marked. */
    static final void drawStats() {
        Graphics g = Game.drawGraphics;
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 128);
        Game.font.setPalette(1);
        int h = Game.font.metrics[0] & 255;
        for (int i = 0; i < 11; i++) {
            int y = 8 + i * h;
            if (i == Game.cursorIndex) {
                Game.font.drawText(g, ">", 4, y, 20);
            }
            Game.font.drawText(g, "" + i, 14, y, 20);
            Game.font.drawText(g, "" + stats[i], 90, y, 24);
            Game.font.drawText(g, "" + statLevels[i], 120, y, 24);
        }
    }

    static final void updateTick() {
    }


    static final void reset() {
    }

    static final void allocPath() {
    }
}
