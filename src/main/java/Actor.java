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

    Actor(int type, int mode) {
        actionType = type;
        flags = new int[48];
        sprites = new SpriteNode[mode];
    }

    final void init(int a, int x, int y) {
    }

    final void releaseSprites() {
    }

    final void updateMovement() {
    }

    final void layoutSprites(int baseX, int baseY, int camX, int camY) {
    }

    final void layoutSpritesRelative(int baseX, int baseY, int camX, int camY) {
    }

    final void updateSprites() {
    }

    final void paint() {
    }

    final void jumpTo(int power, int aim, int height) {
    }

    final boolean tryStep(int dir, boolean f) {
        return false;
    }

    final void move(int hDir, int vDir, boolean f) {
    }

    final boolean isBusy() {
        return false;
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

    final void clearSpriteFlags(int part, int mask) {
    }

    final void setHeading(int part, int mask) {
    }

    final void setFacing(int part, int mask) {
    }

    final void addFlags(int mask) {
    }

    static final void setCommand(int cmd) {
    }

    static final void startCommand(int cmd) {
    }

    static final void requestMove(int tx, int ty, int cmdArrive, int cmdAfter, boolean flag) {
    }

    static final void changeStat(int stat, int delta) {
    }

    static final void startEffect(int a, int b) {
    }

    static final void updateLevel(int i) {
    }

    static final void initStats() {
    }

    static final void decayStats() {
    }

    static final void applyElapsed(long ms) {
    }

    static final void updateTick() {
    }

    static final void drawStats() {
    }

    static final void reset() {
    }

    static final void allocPath() {
    }
}
