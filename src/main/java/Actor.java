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
    static int worldCommand;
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
    /** The command that runs when the current timed one ends */
    static int afterCommand = 77;
    /** Frames left of the current command; 0 runs until another replaces it */
    static int commandTimer;
    /** requestMove's commands and the goal tile's index (y * width + x) */
    static int moveArrive;
    static int moveAfter;
    static int pathGoal;
    /** The tile the walking pet steps to */
    static int stepTile;
    /** The marker tile of the last encounter; -1 is none */
    static int encounterTile = -1;
    /** startEffect: an animation the idle pet shows for a number of frames */
    static int effectAnim;
    static int effectTimer;
    /** The need whose bubble the marker shows; -1 is none */
    static int needCommand = -1;
    /** The pet picks up a toy (a command of its own) */
    static final int FETCH = 6;
    /** Frames a throw flies */
    static final int FLIGHT = 20;
    /** Per world command: id, animation on sheet 1, frames (0 until another command) */
    static final short[] COMMANDS = {77, 0, 0, 0, 0, 0, 21, 4, 300, 69, 5, 30, 60, 5, 30, FETCH, 6, 30, 72, 2, 90,
        74, 3, 90, 46, 7, 30, 11, 7, 90, 16, 5, 90, 20, 7, 30, 31, 5, 0, 82, 0, 0};

    /** Position, 8.8 fixed point world pixels */
    int posX;
    int posY;
    /** Velocity per frame, 8.8 fixed point */
    int velX;
    int velY;
    /** 0 up, 1 down, 2 left, 3 right */
    int direction;
    /** The type the actor was created with */
    int typeId;
    int state;
    /** The request shown for the actor: 0 none, 1 idle, 2 pet called, 3 action available */
    int command;
    /** Frames still pending, as in a flight */
    int framesLeft;
    /** Per-actor counters */
    int[] flags;
    /** Sprite parts; [0] is the body */
    SpriteNode[] sprites;
    int stepTicks;
    /** Collision width, 8.8 fixed point */
    int width;
    /** The body's first animation: directions and actions are added to it */
    int baseAnim;
    /** A throw: where it started, the way to the landing and the lift, 8.8 */
    int flyX;
    int flyY;
    int flyDX;
    int flyDY;
    int flyHeight;

    /** The sprite sheet of each type; -1 is none */
    static final byte[] SHEETS = {1, 1, -1, 1, 15, 15, 15, 15, 15, 15, 15, 15, -1, 16, 17, -1, 17, 17, -1, 17, 20, -1, -1, 23, -1, 15, 15};
    /** The body's first animation per type; -1 starts hidden */
    static final byte[] ANIMS = {0, 0, -1, 8, -1, 0, -1, 1, -1, 2, -1, 3, -1, 0, 0, -1, 2, 2, -1, -1, 0, -1, -1, 0, -1, -1, 4};
    /** Free characters walk 2 pixels a frame */
    static final int SPEED = 512;

    Actor(int type, int partCount) {
        typeId = type;
        flags = new int[48];
        sprites = new SpriteNode[partCount];
    }

    /** Places the actor at pixel x, y and creates its parts; -1, -1 keeps it out of sight. */
    final void init(int a, int x, int y) {
        posX = x << 8;
        posY = y << 8;
        // On the adoption screen the pup shows big, in the dialog.
        baseAnim = typeId == 0 && Game.currentLevel == 6 ? 8 : ANIMS[typeId];
        if (typeId == 0 && Game.currentLevel == 6) {
            // The coat choice opens on its first row, the golden coat.
            Game.coatPalette = 0;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteNode(Game.animations[SHEETS[typeId]], 0, 0, null);
            // The close-up pet (type 3) shows only while the close-up is open; the pup has one body.
            sprites[i].setAnimation((i == 0 || i == 1 && sprites.length < 6) && x >= 0 && typeId != 3 ? baseAnim : -1);
            // The pet's sheet is built in the chosen coat only.
            if (SHEETS[typeId] == 1) {
                sprites[i].paletteIndex = Game.coatPalette;
            }
        }
        // Home: where the bubble actor lets its bubbles rise.
        flags[44] = posX;
        flags[45] = posY;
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
        // The race pet runs the contest and nothing else.
        if (typeId == 20 || typeId == 23) {
            race();
            return;
        }
        // Game sets 15 when the tug is won: the strip closes as the count runs out.
        if (flags[0] > 0 && --flags[0] == 0) {
            Game.beginFadeOut();
        }
        for (int i = 2; i <= 3; i++) {
            if (flags[i] > 0) {
                flags[i]--;
            }
        }
        if (sprites.length == 2 && this != Game.petActor) {
            if (command == 1) {
                // Taken from the bar or by touch: a toy lying out or with the pet opens the throw meter.
                command = 0;
                if ((typeId == 9 || typeId == 11 || typeId == 26) && (state == 7 || state == 9)) {
                    Game.throwPower = 0;
                    Game.fullPower = false;
                    Game.setScene(3);
                }
                state = 3;
            }
            // A toy in the pet's mouth goes where the pet goes.
            if (state == 9 && Game.petActor != null) {
                posX = Game.petActor.posX;
                posY = Game.petActor.posY;
            }
            if (framesLeft > 0) {
                // In flight along an arc; on landing the pet runs to fetch it.
                int t = FLIGHT + 1 - framesLeft;
                posX = flyX + flyDX * t / FLIGHT;
                posY = flyY + flyDY * t / FLIGHT - flyHeight * 4 * t * (FLIGHT - t) / (FLIGHT * FLIGHT);
                if (t == FLIGHT) {
                    // On the last flight frame the item is at its landing, a tile centre, so >> 12
                    // gives that tile.
                    requestMove(posX >> 12, posY >> 12, 69, 77, false);
                }
            }
        }
        // A reaction of the close-up pet is over: it stands, or after 36 it has left.
        if (typeId == 3 && state == 6 && framesLeft == 1) {
            // framesLeft is still 1 here because the decrement comes below. The reaction ends on
            // its last frame.
            state = action == 36 ? 1 : 9;
            sprites[0].setAnimation(action == 36 ? -1 : baseAnim);
        }
        if (framesLeft > 0) {
            framesLeft--;
        }
        if (typeId == 13) {
            // Having dropped the leash the hero is free again after a moment.
            if (state == 2 && ++flags[4] >= 8) {
                state = 3;
                flags[4] = 0;
            }
            // Hidden inside a bubble; Game brings it back to 3 when the bubble bursts.
            Actor b = Game.bubbleActor;
            if (sprites[0].animation == -1 && b != null && b.sprites[0].animation == 4) {
                state = 11;
            }
        } else if (typeId == 19) {
            bubbleTick();
        }
        // A free character walks while it has a velocity and stands otherwise; the hero faces its way.
        if (sprites.length == 1 && sprites[0].animation >= 0 && baseAnim >= 0 && typeId != 19) {
            boolean walk = velX != 0 || velY != 0;
            // On the leash the hero is pinned to the walker and shows its steps.
            if (this == Game.heroActor && Game.currentScene == 8) {
                Actor w = Game.leashWalker;
                direction = w.direction;
                walk = w.sprites[0].animation == w.baseAnim + 1;
            }
            // Hero animation is base + direction * 2 + walk: facing right (3) while walking gives
            // base + 7.
            sprites[0].setAnimation(baseAnim + (typeId == 13 ? direction * 2 : 0) + (walk ? 1 : 0));
        }
        // Only the pet and the tug's puller (type 16, a stroke runs to its end) keep their velocity
        // from frame to frame; the others step when told.
        if (this != Game.petActor && typeId != 16) {
            velX = 0;
            velY = 0;
        }
    }

    /** Places the parts on screen from the world at 11/16 scale, then draws and animates them. */
    final void layoutSprites(int baseX, int baseY, int camX, int camY) {
        // 8.8 world position at 11/16: world x 160 px lands 110 px right of the view.
        placeParts(posX * 11 / 16 - (camX << 8) + (baseX << 8), posY * 11 / 16 - (camY << 8) + (baseY << 8));
    }

    /** As layoutSprites, unscaled: the close-up's positions are screen pixels. */
    final void layoutSpritesRelative(int baseX, int baseY, int camX, int camY) {
        placeParts(posX - (camX << 8) + (baseX << 8), posY - (camY << 8) + (baseY << 8));
    }

    /** Puts every part at the 8.8 screen position, then draws and animates the shown ones. */
    final void placeParts(int x, int y) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].offsetX = x;
            sprites[i].offsetY = y;
            if (sprites[i].animation != -1) {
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

    /** Over the race's map: the points, the final's clock, the countdown, GO! and a sprint lane's hint. */
    final void paint() {
        Graphics g = Game.drawGraphics;
        Game.font.setPalette(1);
        Game.font.drawText(g, Game.racePoints + " " + AudioPack.getString(29), 4, 14, 20);
        if (Game.currentLevel == 5 && Game.raceTimeLeft >= 0) {
            // Frames to seconds, rounded up at 15 frames a second: 1 to 15 shows 1, 16 shows 2.
            Game.font.drawText(g, (Game.raceTimeLeft + 14) / 15 + " " + AudioPack.getString(141), 124, 14, 24);
        }
        if (flags[4] == 15) {
            Game.font.drawText(g, "" + (flags[5] + 14) / 15, 64, 50, 17);
        } else if (flags[4] == 16 && flags[5] > -15) {
            Game.font.drawText(g, AudioPack.getString(148), 64, 50, 17);
        }
        if (command == 3) {
            Game.drawSprite(34, 0, 0, (sprites[0].offsetX >> 8) - 2, (sprites[0].offsetY >> 8) - 20);
        }
    }

    /** The heat's racers by lane: 18 runs ahead, 19 catches up, 20 keeps a steady pace. */
    static final byte[] RACERS = {18, 19, 20, 18, 19};

    /**
     * Levels 4 and 5, one frame of the race pet. Its flags, read by Game's race slots too: [1] the
     * start line's x, [3] the span to the finish line, [4] 15 before the start, 16 racing, 17 after
     * the pet's finish; [5] the countdown's frames, then -1 to -15 while GO! shows; [7] sprint frames
     * left; [8] the next zone's x; [9] frames from the finish to the result; [10] the pet's lane;
     * [21 + lane], [26 + lane], [32 + lane], [38 + lane] each racer's speed bonus, budget, decision
     * countdown and boost; [37] set: racers past the line brake.
     */
    final void race() {
        int[] f = flags;
        if (state == 1) {
            startRun();
        }
        // 45 frames shows 3, 2, 1. After the start f[5] keeps falling to -15, so GO! shows for 15
        // frames.
        if (f[4] == 15 && --f[5] <= 0) {
            // Go: the racers run.
            f[4] = 16;
            for (int s = 0; s < 16; s++) {
                if (Game.slotKind[s] >= 18 && Game.slotKind[s] <= 20) {
                    Game.sprites[s].setAnimation(1);
                }
            }
        } else if (f[4] != 15 && f[5] > -15) {
            f[5]--;
        }
        // Game's zones set command last frame: 1 on a point, 3 in a sprint lane, where releasing 5 sprints.
        if (command == 1) {
            grab();
        }
        if (command == 3 && Game.keyStates[5] < 0) {
            f[7] = 20;
        }
        // Cleared every frame, so the zones must set it again each frame.
        command = 0;
        int top = 0;
        if (state == 3 || state == 12) {
            // RIGHT runs at 3.5 pixels a frame, a sprint at 4.5; UP and DOWN change lanes.
            if (f[4] == 16 && Game.keyStates[4] > 0) {
                top = 896;
            }
            if (f[7] > 0) {
                f[7]--;
                top = 1152;
            }
            state = f[7] > 0 ? 12 : 3;
            if (Game.keyStates[1] == 1 && f[10] > 1) {
                f[10]--;
            }
            if (Game.keyStates[2] == 1 && f[10] < 6) {
                f[10]++;
            }
            if (posX > f[1] + f[3]) {
                endRun(true);
            } else if (Game.currentLevel == 5 && f[4] == 16 && --Game.raceTimeLeft <= 0) {
                endRun(false);
            }
        } else if (state == 4 && --f[9] == 0) {
            Game.startDialog(13, Game.currentLevel == 5 ? 139 : 131, Game.cupLevel, 0, 0, 0);
            // startDialog clears nextLevel; the heat's result leads on to the final.
            if (Game.currentLevel == 4) {
                Game.nextLevel = 5;
            }
        }
        // velX eases toward top by 0.25 px a frame: 0 to 896 takes 14 frames. Both tops are
        // multiples of 64, so velX lands on them exactly instead of swinging around them.
        velX += velX < top ? 64 : velX > top ? -64 : 0;
        int y = (f[10] << 12) + 2048;
        velY = posY < y ? 512 : posY > y ? -512 : 0;
        spawnZones();
        sprites[0].setAnimation(baseAnim + (velX > 0 ? 1 : 0));
    }

    /** The run is laid out: the course from markers 3 and 4, the heat's five racers, the owner, the final's clock. */
    final void startRun() {
        int[] f = flags;
        f[1] = markers[6] << 12;
        // Subtraction binds before the shift: (x4 - x3) << 12. markers[6] and [8] are the x of
        // markers 3 and 4.
        f[3] = markers[8] - markers[6] << 12;
        f[4] = 15;
        f[5] = 45;
        f[8] = f[1] + (3 << 12);
        f[10] = posY >> 12;
        state = 3;
        // Rows go from 1 and skip the pet's lane. The level test in the condition means the final
        // gets no racers.
        for (int lane = 0, row = 1; lane < 5 && Game.currentLevel == 4; lane++, row++) {
            if (row == f[10]) {
                row++;
            }
            int s = Game.spawnActor(2, 0, RACERS[lane], posX, (row << 12) + 2048, 0, 0, 0, 1);
            Game.slotTimer[s] = lane;
            Game.sprites[s].paletteIndex = lane + 1;
            // The speed bonus rises 64 per cup and 16 per lane: cup 1, lane 2 gives 96.
            f[21 + lane] = Game.cupLevel * 64 + lane * 16;
            f[26 + lane] = 9000 + Game.cupLevel * 1500;
        }
        // The owner watches from marker 0.
        Game.spawnActor(16, 0, 21, markers[0] << 12, markers[1] << 12, 0, 0, 0, 1);
        if (Game.currentLevel == 5) {
            Game.raceTimeLeft = Game.contestNumbers[6 + Game.cupLevel] * 15;
        }
    }

    /** The pet crossed the line or the final's clock ran out; in the heat a place in the goal earns a bonus. */
    final void endRun(boolean crossed) {
        int bonus = 0;
        if (crossed && Game.currentLevel == 4) {
            int place = 1;
            for (int s = 0; s < 16; s++) {
                // Racers already past the line push the pet down. With none, the pet is first.
                if (Game.slotKind[s] >= 18 && Game.slotKind[s] <= 20 && Game.slotX[s] > flags[1] + flags[3]) {
                    place++;
                }
            }
            // The goal is the top 3, 2 or 1 by the cup: 6 points for the first place, 4, then 2.
            if (place <= 3 - Game.cupLevel) {
                // Places 1, 2 and 3 give 6, 4 and 2. Cup 2 rewards only the first place, and cup 3
                // or higher none.
                bonus = (4 - place) * 2;
            }
        }
        Game.raceBonus = bonus;
        Game.racePoints += bonus;
        flags[4] = 17;
        flags[37] = 1;
        // The result opens once the racers past the line have braked to a stop.
        flags[9] = 60;
        state = 4;
    }

    /** A point: the kind-32 zone the pet runs over (no two share a column) goes, and the total rises. */
    final void grab() {
        for (int s = 0; s < 16; s++) {
            if (Game.slotKind[s] == 32 && posX + width > Game.slotX[s] && posX < Game.slotX[s] + (markers[4] << 12)) {
                Game.slotKind[s] = 0;
                Game.racePoints++;
            }
        }
    }

    /** Zones every 3 tiles up to the finish, placed as the view comes near: every third a sprint lane, else a point. */
    final void spawnZones() {
        int[] f = flags;
        // Zones stop a tile before the finish and appear at most 200 px past viewX.
        while (f[8] < f[1] + f[3] - 4096 && f[8] < Game.viewX + (200 << 8)) {
            int n = f[8] >> 12;
            // Shifts bind after addition: row (1 + n / 3 % 6), cycling rows 1 to 6. Tile 9 gives
            // row 4, and since 3 % 3 == 0 it is a sprint lane.
            int y = 1 + n / 3 % 6 << 12;
            int s;
            if (n / 3 % 3 == 0) {
                s = Game.spawnActor(34, 0, 23, f[8], y, 0, 0, 0, 1);
                if (s >= 0) {
                    // Its right edge, 3 tiles on
                    Game.slotTimer[s] = f[8] + (3 << 12);
                }
            } else {
                s = Game.spawnActor(4, 0, 32, f[8], y, 0, 0, 0, 1);
            }
            // All slots taken: the next frame tries again.
            if (s < 0) {
                return;
            }
            f[8] += 3 << 12;
        }
    }

    /**
     * Throws the item: power 0..100 sets the distance (16 to 112 pixels), aim is the angle in
     * 256 steps a turn and height the arc's lift; it lands on the farthest floor along the aim.
     */
    final void throwItem(int power, int aim, int height) throws Exception {
        int cos = AudioPack.cos(aim);
        int sin = AudioPack.sin(aim);
        int dx = 0;
        int dy = 0;
        // Distance in 8-pixel steps: power 0 gives 2 (16 px), power 100 gives 14 (112 px). The
        // search walks back to the nearest floor. If none is found, d reaches 0 and the item lands
        // where it stands.
        for (int d = (16 + power * 96 / 100) >> 3; d >= 0; d--) {
            dx = cos * (d << 3);
            // Negated because screen y grows downward.
            dy = -sin * (d << 3);
            if (Game.tileAt(posX + dx, posY + dy) == 0) {
                break;
            }
        }
        flyX = posX;
        flyY = posY;
        flyHeight = height;
        // & ~0xfff drops the position within the 16-pixel tile, and + 0x800 adds half a tile.
        flyDX = ((posX + dx) & ~0xfff) + 0x800 - posX;
        flyDY = ((posY + dy) & ~0xfff) + 0x800 - posY;
        state = 7;
        framesLeft = FLIGHT;
    }

    /** Whether the actor may stand at the 8.8 position: floor or an exit, inside the map. */
    static final boolean walkable(int x, int y) {
        int t = Game.tileAt(x, y);
        // Tiles 1 and 2 block.
        return t == 0 || t > 2;
    }

    /** Steps toward direction dir (0 up, 1 down, 2 left, 3 right); false where a wall stops it. */
    final boolean tryStep(int dir, boolean f) {
        direction = dir;
        int dx = directionDeltas[dir << 1] * SPEED;
        int dy = directionDeltas[(dir << 1) + 1] * SPEED;
        // Items stand on floor only; the characters may also step on exits.
        if (sprites.length == 2 ? Game.tileAt(posX + dx, posY + dy) != 0 : !walkable(posX + dx, posY + dy)) {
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
        // && binds first: moving counts only for the pet.
        return velX != 0 || velY != 0 || framesLeft != 0 || this == Game.petActor && moving;
    }

    final boolean isAnimDone(int part) {
        return sprites[part].isAnimationDone();
    }

    final int getPartAnim(int part) {
        return sprites[part].animation;
    }

    /** Puts the item down at the centre of its tile in state s. */
    final void putDown(int s) {
        posX = (posX & ~0xfff) + 0x800;
        posY = (posY & ~0xfff) + 0x800;
        state = s;
    }

    /** Lets go of a steered item: it lies where it is, not yet placed. */
    final void stopControl() {
        if (state == 3) {
            putDown(1);
        }
    }

    final void stopFollowing() {
        stopControl();
    }

    /** Places the steered item (a bowl is then ready) and hands the keys back to the hero. */
    final void endCommand() {
        if (state != 3) {
            return;
        }
        putDown(7);
        Game.setScene(0);
        Game.setCameraTarget(Game.heroActor, 0, 0);
    }

    final void setState(int s, int p) {
        state = s;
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

    /** Sets the mask's bits on all parts. */
    final void addFlags(int mask) {
        setFacing(-1, mask);
    }

    /** The row of a command in COMMANDS, or -1. */
    static final int commandRow(int cmd) {
        // Returns the index of the row's first element, a multiple of 3, not the row number.
        // Callers read + 1 and + 2.
        for (int i = 0; i < COMMANDS.length; i += 3) {
            if (COMMANDS[i] == cmd) {
                return i;
            }
        }
        return -1;
    }

    /** Starts a world command whatever the pet did: the walk is dropped and the pet stops. */
    static final void start(int cmd) {
        int r = commandRow(cmd);
        worldCommand = cmd;
        afterCommand = 77;
        moving = false;
        // An unknown command runs untimed.
        commandTimer = r < 0 ? 0 : COMMANDS[r + 2];
        if (Game.petActor != null) {
            Game.petActor.velX = 0;
            Game.petActor.velY = 0;
        }
    }

    static final void setCommand(int cmd) {
        // Asleep, the pet stops only for Game's pending action (0); item changes do not wake it.
        if (worldCommand != 21 || cmd == 0) {
            start(cmd);
        }
    }

    /** The close-up pet's commands: 35 enters, 36 leaves, the others are reactions. */
    static final void startCommand(int cmd) {
        action = cmd;
        Actor c = Game.closeUpPet;
        if (c == null) {
            return;
        }
        c.state = 6;
        // Leaving takes 6 frames, the reactions 12.
        c.framesLeft = cmd == 36 ? 6 : 12;
        c.sprites[0].setAnimation(c.baseAnim + (cmd == 38 ? 5 : cmd == 44 ? 6 : cmd == 49 ? 1 : cmd == 51 ? 3 : 0));
    }

    /** Sends the pet along a path to the tile to run cmdArrive there, then cmdAfter; no path, no walk. */
    static final void requestMove(int tx, int ty, int cmdArrive, int cmdAfter, boolean flag) {
        Actor p = Game.petActor;
        // Without path arrays or while asleep, the request is dropped.
        if (p == null || pathParents == null || worldCommand == 21) {
            return;
        }
        // The same goal again only changes the commands, so a request every frame keeps the walk.
        if (moving && tx == targetTileX && ty == targetTileY) {
            moveArrive = cmdArrive;
            moveAfter = cmdAfter;
            return;
        }
        // A walking pet goes on from the tile it steps to; a standing one from its own tile's centre.
        int from = moving ? stepTile : (p.posY >> 12) * Game.mapWidth + (p.posX >> 12);
        // When no path is found, any current walk goes on unchanged.
        if (!findPath(from % Game.mapWidth, from / Game.mapWidth, tx, ty)) {
            return;
        }
        start(cmdArrive);
        moving = true;
        stepTile = from;
        moveArrive = cmdArrive;
        moveAfter = cmdAfter;
        targetTileX = tx;
        targetTileY = ty;
    }

    /** Whether the pet may walk on the tile: floor only. */
    static final boolean isFloor(int x, int y) {
        return x >= 0 && y >= 0 && x < Game.mapWidth && y < Game.mapHeight && Game.collisionMap[y * Game.mapWidth + x] == 0;
    }

    /** Searches from the goal, so pathParents[t] is the next tile from t toward it. */
    static final boolean findPath(int sx, int sy, int gx, int gy) {
        int w = Game.mapWidth;
        int start = sy * w + sx;
        int goal = gy * w + gx;
        int head = 0;
        int tail = 0;
        if (!isFloor(gx, gy)) {
            return false;
        }
        for (int i = 0; i < pathVisited.length; i++) {
            pathVisited[i] = false;
        }
        pathQueue[tail++] = goal;
        pathVisited[goal] = true;
        // The goal is its own parent; walk stops there through the pathGoal check.
        pathParents[goal] = goal;
        while (head < tail) {
            int t = pathQueue[head++];
            if (t == start) {
                pathGoal = goal;
                return true;
            }
            for (int d = 0; d < 4; d++) {
                int x = t % w + directionDeltas[d << 1];
                int y = t / w + directionDeltas[(d << 1) + 1];
                int u = y * w + x;
                // The pet's own tile counts even where it is not floor.
                if ((isFloor(x, y) || u == start && x >= 0 && x < w) && !pathVisited[u]) {
                    pathVisited[u] = true;
                    pathParents[u] = t;
                    pathQueue[tail++] = u;
                }
            }
        }
        return false;
    }

    static final int clampStep(int d) {
        return d > SPEED ? SPEED : d < -SPEED ? -SPEED : d;
    }

    /** One frame along the path: to the centre of the tile stepped to, then on to the next one. */
    static final void walk(Actor p) {
        int w = Game.mapWidth;
        int cx = (stepTile % w << 12) + 2048;
        int cy = (stepTile / w << 12) + 2048;
        // The exact test works because clampStep never steps past the centre.
        if (p.posX == cx && p.posY == cy) {
            if (stepTile == pathGoal) {
                arrive();
                return;
            }
            stepTile = pathParents[stepTile];
            cx = (stepTile % w << 12) + 2048;
            cy = (stepTile / w << 12) + 2048;
        }
        p.velX = clampStep(cx - p.posX);
        p.velY = clampStep(cy - p.posY);
        // Horizontal movement decides the facing before vertical.
        p.direction = p.velX < 0 ? 2 : p.velX > 0 ? 3 : p.velY < 0 ? 0 : 1;
    }

    /** At the goal: a toy lying there is picked up, otherwise the requested command runs. */
    static final void arrive() {
        // Only a move ending in 69 picks up a toy. tileX and tileY are from the start of this
        // frame.
        Actor toy = moveArrive == 69 ? toyAt(tileX, tileY) : null;
        start(toy != null ? FETCH : moveArrive);
        afterCommand = moveAfter;
        if (toy != null) {
            toy.state = 9;
        }
    }

    /** A toy lying (landed, state 7) on the tile, or null. */
    static final Actor toyAt(int tx, int ty) {
        Actor[] toys = {Game.ballToy, Game.discToy, Game.stickToy};
        for (int i = 0; i < 3; i++) {
            Actor t = toys[i];
            // framesLeft 0 means the toy has landed, not still flying over the tile.
            if (t != null && t.state == 7 && t.framesLeft == 0 && t.posX >> 12 == tx && t.posY >> 12 == ty) {
                return t;
            }
        }
        return null;
    }

    /** A timed command is over: eating empties the bowl and fills the stat, sleep rests. */
    static final void finish() {
        int c = worldCommand;
        if (c == 72 || c == 74) {
            Actor bowl = c == 72 ? Game.foodBowl : Game.waterBowl;
            // State 7 is a placed, ready bowl (endCommand); eating sets it back to 1.
            if (bowl != null && bowl.state == 7) {
                bowl.state = 1;
                changeStat(c == 72 ? 0 : 1, 5000);
            }
        } else if (c == 21) {
            changeStat(2, 10000);
        } else if (c == 11) {
            changeStat(3, 6000);
        }
        // The follow-on command starts, and start resets afterCommand to 77.
        start(afterCommand);
    }

    /** Adds delta to a stat, kept within 0 to 10000, and updates its level. */
    static final void changeStat(int stat, int delta) {
        // Always kept within 0 to 10000.
        stats[stat] = Math.max(0, Math.min(10000, stats[stat] + delta));
        updateLevel(stat);
        // The mood's meter and badge are on the HUD's top bar, which then redraws.
        if (stat == 6) {
            Game.flags |= 4;
        }
    }

    /** The idle pet shows animation anim for a number of frames. */
    static final void startEffect(int anim, int frames) {
        effectAnim = anim;
        effectTimer = frames;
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
        // One hour is 54545 frames: food would lose 54545, capped at 10000 before the int cast.
        // Leftover frames stay in the clock.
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
        // The height is stored as a byte; & 255 reads it unsigned.
        int h = Game.font.moduleHeights[0] & 255;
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

    /** One frame of the pet: Game's pending action, a new command, the walk or the timed command. */
    static final void updateTick() {
        Actor p = Game.petActor;
        if (p == null) {
            return;
        }
        tileX = p.posX >> 12;
        tileY = p.posY >> 12;
        // The close-up is open.
        if (!active) {
            return;
        }
        // Stepping on a marker tile starts an encounter, once per tile.
        encountersOn = Game.eventFlags[26] > 0 && tileY * Game.mapWidth + tileX != encounterTile;
        int a = Game.pendingAction;
        if (a == 4) {
            encounterTile = tileY * Game.mapWidth + tileX;
        }
        if (a != -1) {
            // A need (12 sleep, 11 sit, 16 play), a wake-up (19) or an encounter (4).
            Game.pendingAction = -1;
            // Need 12 becomes sleep (21); 11 and 16 run as themselves; an encounter fetches (69);
            // anything else idles.
            start(a == 12 ? 21 : a == 11 || a == 16 ? a : a == 4 ? 69 : 77);
            if ((a == 11 || a == 12 || a == 16) && Game.overlaySprite != null) {
                needCommand = worldCommand;
                Game.overlaySprite.setAnimation(a == 12 ? 0 : a == 11 ? 1 : 3);
            }
        }
        if (needsRebuild) {
            needsRebuild = false;
            moving = false;
            p.velX = 0;
            p.velY = 0;
        }
        // A queued command waits for the pet to be idle and standing.
        if (pendingCommand != -1 && worldCommand == 77 && !moving) {
            int c = pendingCommand;
            pendingCommand = -1;
            start(c);
        }
        if (moving) {
            walk(p);
        } else if (commandTimer > 0 && --commandTimer == 0) {
            finish();
        }
        // In the park (the leash chain) the idle or released pet walks on.
        if (Game.followMode == 4 && !moving && (worldCommand == 77 || worldCommand == 82)) {
            parkWalk(p);
        }
        // The marker's gauge shows the time the need has left.
        if (needCommand != -1) {
            if (worldCommand == needCommand) {
                // The gauge scales remaining frames to 0 to 20: 150 of 300 gives 10.
                timer = commandTimer * 20 / COMMANDS[commandRow(needCommand) + 2];
            } else {
                // needCommand is set only when overlaySprite exists.
                Game.overlaySprite.animation = -1;
                needCommand = -1;
            }
        }
        int r = commandRow(worldCommand);
        // Walking always shows animation 1.
        int anim = moving ? 1 : r < 0 ? 0 : COMMANDS[r + 1];
        if (effectTimer > 0) {
            effectTimer--;
            if (!moving && worldCommand == 77) {
                anim = effectAnim;
            }
        }
        p.sprites[0].setAnimation(p.baseAnim + anim);
        // The pet holds the rope (Game's scene -1) and no dialog is open: the tug begins.
        if (worldCommand == 31 && Game.currentScene == -1) {
            openTug();
        }
    }

    /** Level 2: the strip opens on the pup pulling and the puller at its right end (scene 11). */
    static final void openTug() {
        Actor pup = Game.screenPup;
        Actor puller = Game.tugPuller;
        pup.sprites[0].setAnimation(5);
        // updateTug's range ends 10 px right of the pup (it faces down): a first LEFT from there counts.
        puller.posX = pup.posX + 2560;
        puller.posY = pup.posY;
        puller.sprites[0].setAnimation(puller.baseAnim);
        Game.beginFadeIn();
        Game.curtainShown = true;
        Game.setScene(11);
    }

    /** A new level: the pet idles with nothing queued and nothing pending from Game. */
    static final void reset() {
        start(77);
        pendingCommand = -1;
        needsRebuild = false;
        active = true;
        effectTimer = 0;
        needCommand = -1;
        Game.pendingAction = -1;
        exitTileX = exitTileY = targetTileX = targetTileY = -1;
        encounterTile = -1;
    }

    /** The park: on the leash the pet walks ahead of the walker, off it from marker to marker. */
    static final void parkWalk(Actor p) {
        // Its end of the chain on the target means it got there; otherwise it waits a while.
        if (--p.flags[43] > 0 && !Game.trailAtTarget()) {
            return;
        }
        p.flags[43] = AudioPack.randomBetween(30, 90);
        int tx;
        int ty;
        if (Game.currentScene == 8) {
            Actor w = Game.leashWalker;
            int d = w.direction << 1;
            // Three tiles ahead of the walker along its facing, jittered.
            tx = (w.posX >> 12) + directionDeltas[d] * 3 + AudioPack.randomBetween(-1, 2);
            ty = (w.posY >> 12) + directionDeltas[d + 1] * 3 + AudioPack.randomBetween(-1, 2);
        } else {
            // markers.length >> 1 is the marker count; << 1 turns the pick into an x index.
            int m = AudioPack.randomBetween(0, markers.length >> 1) << 1;
            tx = markers[m];
            ty = markers[m + 1];
        }
        requestMove(tx, ty, 69, 77, false);
    }

    /** The bubble actor: from stage 10 one bubble (slot kind 16) waits a tile below its home. */
    final void bubbleTick() {
        // flags[46] checks every 150 frames. Kinds 16 and 17 are both bubbles, so only one exists
        // at a time.
        if (sprites[0].animation == 4 || Game.stage < 10 || --flags[46] > 0) {
            return;
        }
        flags[46] = 150;
        for (int s = 0; s < 16; s++) {
            if (Game.slotKind[s] == 16 || Game.slotKind[s] == 17) {
                return;
            }
        }
        // 16 << 8 is 16 px, one tile below home.
        Game.spawnActor(17, 5, 16, flags[44], flags[45] + (16 << 8), 0, 0, 32, 1);
    }

    /** The path search's arrays, sized for the level's map. */
    static final void allocPath() {
        // Must run after the map is set. requestMove does nothing while pathParents is null.
        int n = Game.mapWidth * Game.mapHeight;
        pathParents = new int[n];
        pathQueue = new int[n];
        pathVisited = new boolean[n];
    }
}
