import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    static int screen;
    static int downloadMode;

    // === State / fields ===

    static boolean paused;

    static int animationStep;
    static int animationFrame;
    static int animationDelay;
    static String hintText;
    static int cheatStep;
    static boolean hasSave;
    static Sprite[] animations;
    static byte[] tileData;
    static int mapWidth;
    static int mapHeight;
    static Image[] tileImages;
    static Image bgImage;
    static Graphics graphics;
    static int cooldown;
    static int fadeTimer;
    static int cursorIndex;
    static int delayTicks;
    static String[] labels;
    static int animTick;
    static int lineCount;
    static boolean inMenu;
    static char[] charTable;
    static StringBuffer textBuffer;
    static Sprite font;
    static int difficulty;
    static boolean musicOn;

    static SpriteNode cameraTarget;
    static int actionCounter;
    static SpriteNode leftKnob;
    static SpriteNode enemySprite;
    static int flags;
    static int dialogTimer;
    static int dialogType;
    static int dialogChoice;
    static String currentText;
    static int messageId;
    static int dialogRow;
    static int ammo;
    static int choiceB;
    static int blinkPhase;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static int phase;
    static int choiceCount;
    static int lastKey;
    static int cursorX;

    static int stage;
    static int checkpoint;
    static int bestScore;
    static int cameraMode;
    static int facingDir;
    static String playerName;
    static SpriteNode cursor;
    static int cameraStartX;
    static int cameraStartY;
    static int dialogWidth;
    static int dialogPhase;
    static int dialogTarget;
    static int[][] levelGrid;
    static int[] actorTimer;
    static int currentLevel;
    static int menuFrames;
    static byte[] eventFlags;
    static Actor player;
    static Actor currentDialog;
    static Actor heroLeftKey;
    static Actor leftActor;
    static Actor heroRightKey;
    static Actor rightActor;
    static Actor bottomActor;
    static Actor doorB;
    static Actor actor;
    static Actor focusActor2;
    static Actor activeActor;

    static boolean frozen;

    static Graphics drawGraphics;
    static byte[] keyStates;
    static int tick;

    static int[] screenSizes = {50, 45};

static final void drawLayer(int index, int frame, boolean reset) {
        int zero = 0;
        animations[index].placeFrame(frame, zero, -1, -1, false);
        if (reset) {
            animations[index].clear();
        }
    }
/**
 * Entry id holds the width, the height, a palette count and that many 16-bit palette values. Entry
 * section holds one palette index per cell. Each cell keeps only the low 8 bits of its palette
 * value, and a 20 x 15 map gives a 300-byte grid. An index at or past the palette count throws
 * ArrayIndexOutOfBoundsException.
 */
static final byte[] loadTileGrid(int id, int section) throws Exception {
        Resources.openPack("/2");
        Resources.seekEntry(id);
        mapWidth = Resources.readUnsignedByte();
        mapHeight = Resources.readUnsignedByte();

        int count;
        int[] palette = new int[count = Resources.readUnsignedByte()];
        for (int idx = 0; idx < count; idx++) {
            palette[idx] = Resources.readUnsignedShort();
        }

        Resources.seekEntry(section);
        byte[] grid = new byte[mapWidth * mapHeight];

        for (int idx = 0; idx < grid.length; idx++) {
            grid[idx] = (byte) palette[Resources.readUnsignedByte()];
        }
        return grid;
    }
/**
 * Level 2 takes frame 1 of the sprite set; every other level takes frame 0.
 */
static final void loadScreenImages(int id) throws Exception {
        Resources.openPack("/3");
        byte[] bytes = Resources.loadEntry(id);
        Sprite loader;
        (loader = new Sprite()).load(bytes, 0);
        int frame = 0;
        if (currentLevel == 2) {
            frame = 1;
        }
        loader.selectFrame(frame, 0, -1, -1);
        tileImages = loader.images[frame];
        Resources.closePack();
    }
/**
 * A negative key state counts as pressed. Returns 1 for key 5 or 14, -1 for key 13, and 0
 * otherwise, including after a cursor move. Up and down wrap, so with count 5, up from 0 gives 4.
 */
static final int readDirection(int count) {
        boolean up = keyStates[1] < 0;
        boolean down = keyStates[2] < 0;
        if (up) {
            cursorIndex = cursorIndex == 0 ? count - 1 : cursorIndex - 1;
            return 0;
        }
        if (down) {
            cursorIndex = cursorIndex == count - 1 ? 0 : cursorIndex + 1;
            return 0;
        }
        if (keyStates[5] >= 0 && keyStates[14] >= 0) {
            if (keyStates[13] < 0) {
                return -1;
            }
            return 0;
        }
        return 1;
    }
static final void drawCursorBox(int x, int y, int w, int h, int offX, int offY) {
        drawGraphics.setColor(6979475);
        drawGraphics.fillRect(x - 3, y + 6, w + 0, h - 3);
        drawGraphics.setColor(16758646);
        drawGraphics.fillRect(x, y, w, h);
        drawGraphics.setColor(9451804);
        drawGraphics.drawRect(x, y, w, h);
        drawGraphics.fillTriangle(x, y, x + 10, y, x, y + 10);
        drawGraphics.fillTriangle(x + w, y + h, x + w - 10, y + h, x + w, y + h - 10);
        // Rows are one pixel taller than the font, so a 9-pixel font puts row 2 at offY + 20.
        int rowH = (font.metrics[0] & 255) + 1;
        drawGraphics.setColor(16768411);
        drawGraphics.fillRect(x + offX, y + offY + cursorIndex * rowH, 97, 10);
        drawGraphics.setColor(16298096);
        drawGraphics.fillRect(x + offX, y + offY + cursorIndex * rowH + 10 - 2, 97, 2);
        drawGraphics.setColor(9451804);
        drawGraphics.drawRect(x + offX, y + offY + cursorIndex * rowH, 97, 10);
        // Sprite positions are 8.8 fixed point. + binds tighter than <<, so the whole sum is
        // shifted.
        leftKnob.x = x + offX << 8;
        leftKnob.y = y + offY + cursorIndex * rowH << 8;
        leftKnob.paint(drawGraphics);
        leftKnob.advance();
        enemySprite.x = (x + offX) + 97 << 8;
        enemySprite.y = y + offY + cursorIndex * rowH << 8;
        enemySprite.paint(drawGraphics);
        enemySprite.advance();
    }
static final void drawFrames(boolean top, boolean bottom) {
        if (top) {
            drawSprite(28, 4, 0, 0, 128);
        }
        if (bottom) {
            drawSprite(28, 3, 0, 128, 128);
        }
    }
/**
 * Maps difficulty 0..3 to option levels 0, 1, 3 and 5. Any other value leaves
 * Resources.optionLevel unchanged.
 */
static final void applyOptionLevel() {
        int level = 0;
        switch (difficulty) {
            case 0:
                level = 0;
                break;
            case 1:
                level = 1;
                break;
            case 2:
                level = 3;
                break;
            case 3:
                level = 5;
                break;
            default:
                return;
        }
        Resources.optionLevel = level;
    }
static final void updateWorld() {
        if (frozen) {
            return;
        }
        Actor target;
        int moved = 0;
        int slot = findFirstActiveSlot();
        int idle;
        if (keyStates[5] < 0) {
            // positions are 8.8 fixed point, tiles are 16 pixels wide
            int tileX = player.posX >> 8 >> 4;
            int tileY = player.posY >> 8 >> 4;
            int otherTileX = activeActor.posX >> 8 >> 4;
            int otherTileY = activeActor.posY >> 8 >> 4;
            if (tileX == otherTileX && tileY == otherTileY) {
                return;
            }
            if (activeActor.isMoving()) {
                return;
            }
            // When the other actor of the left/right pair is in a state other than 0 or 1 and
            // stands on the target tile, the move is refused, so the two never end up on one tile.
            if ((activeActor == leftActor || activeActor == rightActor) && (target = activeActor == leftActor ? rightActor : leftActor).state != 0 && target.state != 1) {
                int otherX = target.posX >> 8 >> 4;
                idle = target.posY >> 8 >> 4;
                if (otherX == otherTileX && idle == otherTileY) {
                    return;
                }
            }
            moved = 1;
            // slot -1 skips the tryStep below.
            slot = -1;
            activeActor.endCommand();
            if (activeActor.type == 9) {
                Actor.requestMove(otherTileX, otherTileY, 69, 77, false);
            }
            // Reaching bottomActor at stage 29, or doorB at stage 31, advances the stage and
            // stores it as the checkpoint.
            if (activeActor == bottomActor && stage == 29 || activeActor == doorB && stage == 31) {
                clearView();
                checkpoint = ++stage;
            }
        } else if (keyStates[6] < 0 && phase == -1 && stage > 3 && activeActor.state == 3) {
            if (stage != 4 || activeActor.type != 5) {
                if (stage == 11 && activeActor.type == 7) {
                    spawnActor(1, null, 1, 0, 0);
                    cameraMode = Math.abs(cameraMode);
                } else if ((stage == 15 || stage == 14) && activeActor.type == 9) {
                    stage = 14;
                    spawnActor(1, null, 2, 0, 0);
                    cameraMode = Math.abs(cameraMode);
                }
            } else {
                stage--;
                spawnActor(1, null, 0, 0, 0);
                cameraMode = Math.abs(cameraMode);
            }
            if (activeActor == bottomActor && stage == 29) {
                spawnActor(1, null, 3, 0, 0);
                cameraMode = Math.abs(cameraMode);
            }
            if (activeActor == doorB && stage == 31) {
                spawnActor(1, null, 4, 0, 0);
                cameraMode = Math.abs(cameraMode);
            }
            resetScene();
            return;
        } else {
            // Without input, a move to the active actor's own tile is requested again each time
            // fadeTimer drops below 0, which is 101 ticks after it was set to 100.
            fadeTimer--;
            if (fadeTimer < 0) {
                fadeTimer = 100;
                Actor.requestMove(activeActor.posX >> 8 >> 4, activeActor.posY >> 8 >> 4, 69, 77, false);
            }
        }
        if (slot != -1 && activeActor.state == 3) {
            activeActor.tryStep(slot, true);
            fadeTimer = 100;
            moved = 1;
        }

        // Same idle countdown as for the player, ending on frame 11.
        if (moved != 0) {
            if (cameraTarget.frameIndex != -1) {
                cameraTarget.frameIndex = -1;
                actionCounter = 60;
            }
        } else {
            actionCounter--;
            if (actionCounter < 0) {
                Object unused = null;
                cameraTarget.setFrame(11);
            }
        }
    }
/**
 * Both focused actors are reset and set to null before the scene changes, and the idle countdown
 * restarts at 60.
 */
static final void resetScene() {
        if (activeActor != null) {
            activeActor.resetCommand();
            activeActor = null;
        }
        if (focusActor2 != null) {
            focusActor2.resetCommand();
            focusActor2 = null;
        }
        setScene(0);
        setCameraTarget(actor, 0, 0);
        if (cameraTarget != null) {
            cameraTarget.frameIndex = -1;
            actionCounter = 60;
        }
    }
static final void checkTriggers() {
        if (Actor.needsRebuild || Actor.moving || Actor.nextPhase != 77) {
            return;
        }
        if (Actor.nextPhase == 72 || Actor.nextPhase == 74) {
            return;
        }
        if (frozen) {
            return;
        }
        // Runs at most once every 256 ticks, when the low 8 bits of tick are zero.
        if ((tick & 0xFF) != 0) {
            return;
        }
        if (cooldown != 0) {
            return;
        }
        int triggered = 0;
        int targetCommand = 0;
        // The left actor is checked first, so when both qualify only the left one is taken. The
        // old active actor is set idle and the old focus actor reset before the new pair is
        // assigned.
        if (leftActor != null && leftActor.state == 7 && Actor.statLevels[0] < 0) {
            if (activeActor != null) {
                activeActor.setIdle();
            }
            if (focusActor2 != null) {
                focusActor2.resetCommand();
            }
            activeActor = leftActor;
            focusActor2 = heroLeftKey;
            targetCommand = 72;
            triggered = 1;
        } else if (rightActor != null && rightActor.state == 7 && Actor.statLevels[1] < 0) {
            if (activeActor != null) {
                activeActor.setIdle();
            }
            if (focusActor2 != null) {
                focusActor2.resetCommand();
            }
            activeActor = rightActor;
            focusActor2 = heroRightKey;
            targetCommand = 74;
            triggered = 1;
        }
        if (triggered != 0) {
            Actor.requestMove(activeActor.posX >> 8 >> 4, activeActor.posY >> 8 >> 4, targetCommand, 46, true);
        }
    }
/**
 * true stores the current screen in downloadMode and opens screen 35; false goes back to the
 * stored screen. downloadMode must be written before setScreen so the old screen is kept.
 */
static final void changeScreen(boolean restore) throws Exception {
        if (restore) {
            downloadMode = screen;
            setScreen(35);
        } else {
            setScreen(downloadMode);
        }
        if (screen == 35) {
            cursorIndex = 0;
            paused = true;
            Resources.pauseSound(0);
        } else {
            if (eventFlags != null && eventFlags[0] != 1) {
                flags = 127;
            }
            // Going back to screen 34, the screen showDialog uses, leaves the game paused.
            if (downloadMode != 34) {
                paused = false;
            }
            Resources.resumeSound(0);
        }
        clearTimers();
    }
static final void updateMenu() throws Exception {
        if (screen != 35 && screen != 36) {
            return;
        }
        // Screen 35 lists 5 rows, or 6 when a save exists. Screen 36 is a two-row confirm.
        int optionCount = screen == 35 ? 5 : 2;
        if (hasSave && screen == 35) {
            optionCount = 6;
        }
        int nextScreen = -2;
        int dir = readDirection(optionCount);
        if (screen == 35 && (dir > 0 || keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (cursorIndex) {
                case 0:
                    if (dir != 0) {
                        changeScreen(false);
                    }
                    break;
                case 1:
                    if (dir != 0) {
                        // delayTicks records which row (1 or 4) opened the confirm. It chooses the
                        // confirm target, and on the first confirm row it puts the cursor back on
                        // that row.
                        delayTicks = 1;
                        nextScreen = 36;
                    }
                    break;
                case 2:
                    int oldLevel;
                    oldLevel = difficulty;
                    // Key 3 lowers difficulty and the other triggers raise it, clamped to 0..3.
                    // The option level is only pushed when the value actually changed.
                    if (keyStates[3] < 0) {
                        difficulty = difficulty == 0 ? 0 : difficulty - 1;
                    } else {
                        difficulty = difficulty == 3 ? 3 : difficulty + 1;
                    }
                    applyOptionLevel();
                    if (oldLevel != difficulty) {
                        Resources.setOptionLevel(Resources.optionLevel, false);
                    }
                    break;
                case 3:
                    if (keyStates[3] < 0 && musicOn) {
                        musicOn = !musicOn;
                    } else if ((keyStates[4] < 0 || keyStates[5] < 0) && !musicOn) {
                        musicOn = !musicOn;
                    }
                    break;
                case 4:
                    if (dir != 0) {
                        delayTicks = 4;
                        nextScreen = 36;
                    }
                    break;
                case 5:
                    if (hasSave && dir != 0) {
                        setScreen(37);
                        cursorIndex = 0;
                    }
                    break;
            }
        } else if (screen == 36 && dir > 0) {
            switch (cursorIndex) {
                case 0:
                    nextScreen = 35;
                    break;
                case 1:
                    nextScreen = delayTicks == 1 ? 4 : 50;
                    if (nextScreen == 50) {
                        advancePhase(false);
                        break;
                    } else if (nextScreen == 4) {
                        menuFrames = currentLevel;
                        break;
                    }
                    break;
            }
        }
        int lineHeight = font.metrics[0] & 255;
        drawGraphics.setClip(0, 0, 128, 128);
        font.setPalette(1);
        int row;
        if (screen == 35) {
            drawBox(16, 38, 96, 52, 16777215, false);
            for (row = 0; row < optionCount; row++) {
                if (row == cursorIndex) {
                    font.drawText(drawGraphics, ">", 18, 40 + row * lineHeight, 20);
                }
                String label = null;
                if (row == 2) {
                    // The arrows show which way the value can still move: "<" when it can go down,
                    // ">" when it can go up.
                    String prefix = "" + (difficulty > 0 ? "< " : "");
                    String body = prefix + Resources.getString(6 + difficulty);
                    label = body + (difficulty < 3 ? " >" : "");
                } else if (row == 3) {
                    String prefix = "" + (musicOn ? "< " : "");
                    String body = prefix + Resources.getString(11 + (musicOn ? 0 : 1));
                    label = body + (musicOn ? "" : " >");
                }
                if (label != null) {
                    font.drawText(drawGraphics, label, 96, 40 + row * lineHeight, 24);
                }
                font.drawText(drawGraphics, Resources.getString(row), 32, 40 + row * lineHeight, 20);
            }
        } else if (screen == 36) {
            drawBox(16, 38, 96, 42, 16777215, false);
            font.drawText(drawGraphics, Resources.getString(10), 64, 40, 17);
            for (row = 0; row < optionCount; row++) {
                if (row == cursorIndex) {
                    font.drawText(drawGraphics, ">", 41, 40 + (row + 2) * lineHeight, 20);
                }
                // Confirm rows are drawn with string 12 first, then string 11.
                font.drawText(drawGraphics, Resources.getString(11 + (1 - row)), 64, 40 + (row + 2) * lineHeight, 17);
            }
        }
        if (nextScreen != -2) {
            setScreen(nextScreen);
            if (nextScreen == 36) {
                cursorIndex = 0;
                if (eventFlags != null && eventFlags[0] != 1) {
                    flags = 127;
                }
            } else if (nextScreen == 35) {
                cursorIndex = delayTicks;
            }
        }
    }
static final void updatePlayer() throws Exception {
        if (frozen) {
            return;
        }
        // Grid rectangles are tested against the cursor position minus these offsets: 50 across
        // and 45 down.
        int screenW = screenSizes[0];
        int screenH = screenSizes[1];
        int dx = 0;
        int dy = 0;
        int spare = 0;
        boolean moveFlag = false;
        if (Actor.action == 36) {
            if (currentDialog.state == 1) {
                Actor.active = true;
                Actor.timer = 10;
                setScene(0);
            }
            return;
        }
        if (keyStates[6] < 0 && currentDialog.state > 5) {
            dialogWidth = -2;
        }
        // dialogWidth is -1 when no exit is pending. Otherwise it holds the y saved by a rightward
        // exit, and -2 forces the confirm branch whatever the keys. Holding key 3 goes back to the
        // saved y at x levelGrid[9][2] + screenW.
        if (dialogWidth != -1) {
            if (keyStates[3] > 1 && dialogWidth != -2) {
                cameraStartX = levelGrid[9][2] + screenW;
                cameraStartY = dialogWidth;
                dialogWidth = -1;
                return;
            }
            if (keyStates[5] == 1 && dialogWidth != -2) {
                cursor.setFrame(1);
                return;
            } else {
                if (keyStates[5] < 0 || dialogWidth == -2) {
                    Resources.playClip(1, 12, 1, 100, 0);
                    Actor.setEvent(36);
                    flags |= 11;
                    cursor.frameIndex = -1;
                    cameraTarget.frameIndex = -1;
                    dialogWidth = -1;
                    actor.command = 1;
                }
                return;
            }
        } else if (keyStates[1] >= 1) {
            dx = 0;
            dy = -12;
            moveFlag = true;
        } else if (keyStates[2] >= 1) {
            dx = 0;
            dy = 12;
            moveFlag = true;
        } else if (keyStates[3] >= 1) {
            dx = -12;
            dy = 0;
            moveFlag = true;
        } else if (keyStates[4] >= 1) {
            dx = 12;
            dy = 0;
            moveFlag = true;
        } else if (keyStates[7] >= 1) {
            dx = -8;
            dy = -8;
            moveFlag = true;
        } else if (keyStates[8] >= 1) {
            dx = 8;
            dy = -8;
            moveFlag = true;
        } else if (keyStates[9] >= 1) {
            dx = -8;
            dy = 8;
            moveFlag = true;
        } else if (keyStates[10] >= 1) {
            dx = 8;
            dy = 8;
            moveFlag = true;
        } else if (keyStates[5] != 1 && (keyStates[5] <= 1 || !currentDialog.isAnimDone(0))) {
            if (keyStates[5] < 0) {
                cursor.setFrame(0);
                if ((spare = Resources.randomBetween(0, 3)) == 0) {
                    Actor.setEvent(38);
                } else if (spare == 1) {
                    Actor.setEvent(44);
                } else if (spare == 2) {
                    Actor.setEvent(51);
                }
            } else if (keyStates[5] == 0) {
                if (cursor.frameIndex != 0) {
                    cursor.setFrame(0);
                }
                if (Actor.action == 38 && currentDialog.state == 9) {
                    Actor.setEvent(51);
                }
            } else if (keyStates[5] > 1) {
                moveFlag = true;
            }
        } else {
            moveFlag = true;
            int[] cell = null;
            int idx;
            // find the grid cell under the cursor; falls back to the last one
            for (idx = 0; idx < 10; idx++) {
                if (rectContainsPoint(cell = levelGrid[0 + idx], cameraStartX - screenW, cameraStartY - screenH)) {
                    break;
                }
            }
            int cellType;
            // dialogPhase counts streaks on one cell. Moving onto a new cell sets it to -5 when
            // the picked entry is 49 and to 5 otherwise. Each repeat on the same cell steps it one
            // toward 0, or to 0 if its sign doesn't match the entry. While it is nonzero, stat 6
            // changes by dialogPhase * 30, so -5 gives -150.
            if ((cellType = cell[4 + Resources.randomBetween(0, 3)]) == 49) {
                if (dialogTarget != idx) {
                    dialogPhase = -5;
                } else {
                    dialogPhase = dialogPhase < 0 ? dialogPhase + 1 : 0;
                }
            } else if (dialogTarget != idx) {
                dialogPhase = 5;
            } else {
                dialogPhase = dialogPhase > 0 ? dialogPhase - 1 : 0;
            }
            dialogTarget = idx;
            if (dialogPhase != 0) {
                Actor.changeStat(6, dialogPhase * 30);
            }
            Actor.setEvent(cellType);
            cursor.setFrame(cell[7]);
        }
        // Any movement restarts the 60-tick idle countdown. When it runs out, the camera target
        // shows frame 8.
        if (moveFlag) {
            if (cameraTarget.frameIndex != -1) {
                cameraTarget.frameIndex = -1;
                actionCounter = 60;
            }
        } else {
            actionCounter--;
            if (actionCounter < 0) {
                cameraTarget.setFrame(8);
            }
        }
        // Straight steps are 12 pixels and diagonal ones 8 on each axis. A step that leaves the
        // levelGrid[9] rectangle is undone. A rightward step is the exception: it saves the
        // previous y in dialogWidth and jumps the position to (166, 140).
        if (dx != 0 || dy != 0) {
            cameraStartX += dx;
            cameraStartY += dy;
            boolean found;
            if (!(found = rectContainsPoint(levelGrid[9], cameraStartX - screenW, cameraStartY - screenH))) {
                if (dx > 0) {
                    dialogWidth = cameraStartY - dy;
                    cameraStartX = 166;
                    cameraStartY = 140;
                    return;
                }
                int backX = dx * -1;
                int backY = dy * -1;
                cameraStartX += backX;
                cameraStartY += backY;
            }
        }
    }
/**
 * Greedy word wrap. The span from lineStart to end grows one character at a time until its font
 * width reaches maxWidth, then the line breaks at a space. If a space was seen on the current
 * line, the break moves back to it. Otherwise the line runs on to the next space, so a word wider
 * than maxWidth is never split. The space at the break is dropped and "\n" goes in its place.
 */
static final String wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int end = 1;
        int lastSpace = 0;
        String result = "";
        do {
            font.measure(text.substring(lineStart, end));
            if (Sprite.lastWidth >= maxWidth) {
                if (lastSpace > 0) {
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    for (; end >= 0 && text.charAt(end) != ' '; end--) {
                    }

                } else {
                    for (; end < text.length() && text.charAt(end) != ' '; end++) {
                    }
                    // No space remains, so the rest of the text becomes the last line, unbroken.
                    if (end == text.length()) {
                        return result + text.substring(lineStart, end);
                    }
                }
                result = result + text.substring(lineStart, end) + "\n";
                // The next line starts just after the break space, and end moves one further so
                // the next measurement covers at least one character.
                lineStart = ++end;
                end++;
                lastSpace = 0;
            } else {
                if (text.charAt(end) == ' ') {
                    lastSpace = end - lineStart;
                }
                end++;
            }
        } while (end < text.length());
        return result + text.substring(lineStart, end);
    }
/**
 * Replaces every '|' with playerName, so "Hi |!" with the name "Ann" gives "Hi Ann!". text must
 * hold at least one character.
 */
static final String expandPipes(String text) {
        int index = 0;
        int segStart = 0;
        String result = "";
        do {
            if (text.charAt(index) == '|') {
                result = result + text.substring(segStart, index) + playerName;
                segStart = index + 1;
            }
        } while (++index < text.length());
        return result + text.substring(segStart, index);
    }
/**
 * One more than the number of newlines: "" gives 1 and "a\nb\n" gives 3.
 */
static final int countLines(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }
/**
 * key and col are kept so clearNotice can pass them to showDialog later.
 */
static final void showNotice(int key, int col) {
        lastKey = key;
        cursorX = col;
        spawnActor(4, null, showDialogText(30, 0, 26, 43008, 43008, 0, 0, 0, 1), 0, 0);
    }
static final void clearNotice() {
        // lastKey -1 means no notice is pending, so a second call does nothing.
        if (lastKey == -1) {
            return;
        }
        actorTimer[bestScore] = 3;
        showDialog(4, lastKey, 0, 0, -1, cursorX, -1, -1);
        lastKey = -1;
        clearView();
    }
static final void showDialog(int kind, int msgId, int firstRow, int rowCount, int alertValue, int choices, int ammoValue, int choiceBValue) {
        dialogTimer = 3;
        blinkPhase = 0;
        dialogType = kind;
        phase = alertValue;
        choiceCount = choices;
        ammo = ammoValue;
        choiceB = choiceBValue;
        // Type 3 dialogs, and any dialog on level 6, start with dialogTimer at 0 instead of 3.
        if (dialogType == 3 || currentLevel == 6) {
            dialogTimer = 0;
        }
        messageId = msgId;
        dialogRow = rowCount;
        currentText = Resources.getString(msgId);
        int wrapWidth = 116;
        if (dialogType == 3) {
            wrapWidth = 102;
        } else if (dialogType == 4) {
            wrapWidth = 86;
        }
        // The name goes in before wrapping, so line breaks are measured with the real name's
        // width.
        currentText = expandPipes(currentText);
        currentText = wrapText(currentText, wrapWidth);
        // Choice dialogs add rowCount strings, starting at firstRow, after one blank line. On
        // level 6 the text is padded to 8 lines and the choices are double spaced.
        if (dialogType == 1) {
            currentText += "\n\n";
            if (currentLevel == 6) {
                while (countLines(currentText) < 8) {
                    currentText += "\n";
                }
            }
            int line;
            for (line = 0; line < rowCount; line++) {
                currentText += Resources.getString(firstRow + line);
                if (line + 1 < rowCount) {
                    currentText += "\n";
                    if (currentLevel == 6) {
                        currentText += "\n";
                    }
                }
            }
        }
        int lines;
        // Three lines with a 9-pixel font give 27 + 5 = 32.
        int boxHeight = (lines = countLines(currentText)) * font.metrics[0];
        boxHeight += 5;
        if (dialogType == 1) {
            int widest = -1;
            int spare = 0;
            for (int line = 0; line < rowCount; line++) {
                font.measure(Resources.getString(firstRow + line));
                int rowWidth = Sprite.lastWidth;
                if (widest < rowWidth) {
                    widest = rowWidth;
                }
            }
            // Centres the choice column on x 61 with an 8-pixel margin. A widest row of 60 gives
            // 61 - 38 = 23.
            boxX = 61 - (widest / 2 + 8);
            // boxY is where the choice rows begin: the box height minus the height of those rows.
            boxY = boxHeight - rowCount * font.metrics[0] + 1;
            dialogChoice = 0;
        } else if (dialogType == 9) {
            dialogChoice = 0;
            // The name editor always holds exactly 5 characters: a longer name is cut to 5 and a
            // shorter one is padded with spaces.
            charTable = new char[5];
            if (playerName == "" || playerName.length() == 0) {
                playerName = Resources.getString(83);
            }
            for (int i = 0; i < 5; i++) {
                if (i < playerName.length()) {
                    charTable[i] = playerName.charAt(i);
                } else {
                    charTable[i] = ' ';
                }
            }
            textBuffer = new StringBuffer();
            textBuffer.append(charTable);
            boxY = boxHeight;
            cursorX = -1;
        }
        // boxWidth is the larger of boxHeight and 48, plus 16 when both ammo and choiceB are set
        // (neither is -1).
        if (boxHeight > 48) {
            boxWidth = boxHeight;
        } else {
            boxWidth = 48;
        }
        if (ammo != -1 && choiceB != -1) {
            boxWidth += 16;
        }
        // alertValue -1 shows screen 34 and pauses play, except on level 6, where the screen is
        // left as it is.
        if (alertValue == -1) {
            if (facingDir == 0) {
                facingDir = 1;
            }
            if (currentLevel != 6) {
                setScreen(34);
                paused = true;
            }
        }
    }
static final void setIdle() {
        dialogTimer = 3;
        blinkPhase = 1;
    }

}
