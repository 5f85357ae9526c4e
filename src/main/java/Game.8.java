import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {

    static int screen;

    static boolean dirty;

    static boolean firstFrame = true;

    static boolean paused;

    static int downloadMode;

    static long startTime;

    static int phase;

    static int byteOffset;

    static int animationStep;

    static String hintText;

    static String statusText;

    static int cheatStep;

    static boolean hasSave;

    static boolean autoSave;

    static Image[] images;

    static Sprite[] animations;

    static byte[] tileData;

    static int mapWidth;

    static int mapHeight;

    static Image[] tileImages;

    static Image bgImage;

    static Graphics bgGraphics;

    static int palette;

    static int delayTicks;

    static int animTick;

    static int cooldown;

    static int gameMode;

    static int cursor;

    static int lineCount;

    static String[] labels;

    static int textX;

    static int scrollIndex;

    static boolean inMenu;

    static char[] charTable;

    static StringBuffer textBuffer;

    static Sprite font;

    static int difficulty;

    static boolean musicOn;

    static SpriteNode activeSprite;

    static SpriteNode effectSprite2;

    static SpriteNode cameraTarget;

    static SpriteNode cursorA;

    static SpriteNode cursorB;

    static SpriteNode labelSprite;

    static SpriteNode buttonSprite;

    static int flags;

    static int hp2;

    static int mp;

    static int energy;

    static int stamina;

    static byte[] attrData;

    static int dialogTimer;

    static int alertTimer2;

    static SpriteNode effectSprite;

    static int stage;

    static int checkpoint;

    static int coinCount;

    static int cooldown2;

    static int[] configInts;

    static int scrollX;

    static int scrollY;

    static String playerName;

    static int alertTimer;

    static int cameraStartX;

    static int cameraStartY;

    static int[][] frameTable;

    static byte[] flagBytes;

    static int[] bounds;

    static int pendingLevel;

    static int achievements;

    static int keyCount;

    static boolean bossActive;

    static int scoreCount;

    static int bonusCount;

    static int rewardCount;

    static boolean exitRequested;

    static int currentLevel;

    static int nextLevel;

    static int menuFrames;

    static int idleTimer;

    static int difficulty3;

    static byte[] eventFlags;

    static boolean hasProgress;

    static Actor actor;

    static int fadeTicks;

    static int fadeDuration;

    static int altClipX;

    static int altClipY;

    static int altClipW;

    static int altClipH;

    static int[][] levelGrid;

    static boolean frozen;

    static boolean sceneChanging;

    static Graphics graphics;

    static byte[] keyStates;

    static int tick;

    static boolean debugEnabled = false;

    static long dismissDeadline;

    static final void updateState() throws Exception {
        // Stats decay only during play on screen 33, and never in level 6.
        if (Actor.statValues != null && screen == 33 && currentLevel != 6) {
            Actor.decayStats();
        }
        if (screen == 33 || screen == 35 || screen == 36 || screen == 34 || screen == 16 || screen == 24 || screen == 18 || screen == 20 || screen == 12 || screen == 14) {
            // -1 means no earlier stamp; taking the current time keeps the first frame from
            // counting as a gap.
            if (dismissDeadline == -1L) {
                dismissDeadline = System.currentTimeMillis();
            }
            // Handle a gap of more than one second between frames
            if (System.currentTimeMillis() - dismissDeadline > 1000L) {
                GloftDOGZ.engine.pauseGame();
                GloftDOGZ.engine.resumeGame();
            }
            // The stamp is refreshed every frame on these screens, so only the time between
            // consecutive frames is measured; other screens leave it unchanged.
            dismissDeadline = System.currentTimeMillis();
        }
        switch (screen) {
            case 0:
                {
                    // Sizes are fixed here: 35 sprites, 7 images and 11 stats. Later cases index
                    // up to animations[29], images[6] and stat 10.
                    animations = new Sprite[35];
                    images = new Image[7];
                    Actor.statValues = new int[11];
                    Actor.statTimers = new int[11];
                    Actor.statLevels = new byte[11];
                    Actor.moodDebt = 0;
                    // Pack entries 0 to 3 must be read before closePack.
                    AudioPack.openPack("/11");
                    flagBytes = readBytes(0);
                    levelGrid = readIntGrid(1);
                    frameTable = readIntGrid(2);
                    configInts = readInts(3);
                    AudioPack.closePack();
                    boolean loaded;
                    // persistGame(false) returns whether saved data was read; defaults are set
                    // only when nothing was loaded.
                    if (!(loaded = persistGame(false))) {
                        Actor.initStats();
                        playerName = "";
                        stage = 0;
                        checkpoint = stage;
                        coinCount = 0;
                        keyCount = 0;
                        playerName = "";
                        scoreCount = 0;
                        bonusCount = 0;
                        rewardCount = 0;
                        alertTimer = -1;
                        difficulty = 2;
                        musicOn = false;
                        inMenu = true;
                        applyOptionLevel();
                    }
                    bossActive = false;
                    cooldown2 = 0;
                    menuFrames = -1;
                    loadImage(0);
                    AudioPack.closePack();
                    setScreen(1);
                    break;
                }
            case 1:
                // Each setup case picks the next screen and falls through into it, so that
                // screen's first frame is drawn on the same pass.
                clearTimers();
                setScreen(2);
            case 2:
                graphics.setColor(5263464);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                // Anchor 3 is HCENTER | VCENTER, so the image is centred at 64,64 on the 128 by
                // 128 screen.
                graphics.drawImage(images[0], 64, 64, 3);
                setScreen(3);
                break;
            case 3:
            case 4:
                // screen is tested before setScreen runs. Both paths reset phase and fall through,
                // so the first load step runs on this same frame.
                if (screen == 4) {
                    releaseAssets();
                    persistGame(true);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(5263464);
                    graphics.fillRect(0, 0, 128, 128);
                    setScreen(6);
                } else {
                    setScreen(5);
                }
                phase = 0;
            case 5:
            case 6:
                // phase runs 0 to 5, one initStage step per frame; the bar shows phase out of 6.
                initStage(phase++);
                if (firstFrame) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(5263464);
                    graphics.fillRect(0, 0, 128, 128);
                    if (screen == 5) graphics.drawImage(images[0], 64, 64, 3);
                }
                drawHealthBar(64, 96, phase, 6);
                // The else belongs to the inner if, so nothing moves on until phase reaches 6.
                // Then screen 5 goes to 7 and screen 6 goes to 15.
                if (phase == 6) if (screen == 5) {
                    images[0] = null;
                    setScreen(7);
                } else {
                    setScreen(15);
                    AudioPack.playClip(0, 0, 1, 100, 0);
                }
                break;
            case 7:
                font.setPalette(0);
                clearTimers();
                setScreen(8);
                // This screen stays up for at least 3 seconds.
                startTime = System.currentTimeMillis() + 3000L;
            case 8:
                {
                    graphics.setColor(5263464);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(0, 0, 128, 128);
                    String msg;
                    String wrapped = wrapText(msg = AudioPack.getString(1), 108);
                    font.drawTextShadow(graphics, wrapped, 64, 64, 3);
                    if (startTime < System.currentTimeMillis()) setScreen(9);
                    break;
                }
            case 9:
                font.setPalette(0);
                clearTimers();
                setScreen(10);
                startTime = System.currentTimeMillis() + 3000L;
            case 10:
                {
                    graphics.setColor(5263464);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(0, 0, 128, 128);
                    // Row gap is the font height byte plus 10.
                    int rowGap = (font.metrics[0] & 255) + 10;
                    for (int row = 0; row < 3; row++) font.drawText(graphics, AudioPack.getString(2 + row), 64, 34 + row * rowGap, 17);
                    if (startTime < System.currentTimeMillis()) setScreen(11);
                    break;
                }
            case 11:
                cursor = 0;
                font.setPalette(0);
                clearTimers();
                setScreen(12);
            case 12:
                {
                    graphics.setColor(5263464);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(0, 0, 128, 128);
                    drawFrames(false, true);
                    int input;
                    if ((input = readDirection(2)) > 0) {
                        if (cursor == 0) {
                            // Row 0 keeps the difficulty but raises 0 to 2; row 1 sets 0.
                            if (difficulty == 0) difficulty = 2;
                        } else difficulty = 0;
                        applyOptionLevel();
                        AudioPack.setVolume(AudioPack.volume, false);
                        setScreen(13);
                    }
                    font.drawText(graphics, AudioPack.getString(0), 64, 32, 17);
                    int rowGap = (font.metrics[0] & 255) + 1;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor) font.drawText(graphics, ">", 44, 64 + row * rowGap, 20);
                        font.drawText(graphics, AudioPack.getString(20 + row), 54, 64 + row * rowGap, 20);
                    }
                    break;
                }
            case 13:
                font.setPalette(4);
                AudioPack.playClip(0, 0, 1, 100, 0);
                clearTimers();
                setScreen(14);
            case 14:
                {
                    graphics.setClip(0, 0, 128, 128);
                    paintBackdrop(graphics);
                    font.setPalette(2);
                    // The text is visible on 3 of every 6 ticks.
                    if (tick % 6 > 2) font.drawText(graphics, AudioPack.getString(34), 64, 60, 3);
                    int idx = 1;
                    while (true) {
                        // A negative entry in keyStates 1 to 14 counts as a press and moves on;
                        // index 0 is not checked.
                        if (idx >= 15) break;
                        if (keyStates[idx] < 0) {
                            setScreen(15);
                            break;
                        }
                        idx++;
                    }
                    break;
                }
            case 15:
                stage = checkpoint;
                cursor = 0;
                cursorA.setFrame(0);
                cursorB.setFrame(1);
                clearTimers();
                setScreen(16);
            case 16:
                {
                    int input;
                    if ((input = readDirection(5)) > 0) {
                        switch(cursor) {
                            case 0:
                                AudioPack.playClip(1, 12, 1, 100, 0);
                                // -1 arms the wait on screen 29.
                                idleTimer = -1;
                                // On a first play (stage 0) the game starts at level 6; every
                                // later play starts at level 0.
                                currentLevel = stage != 0?0:6;
                                setScreen(29);
                                break;
                            case 1:
                                if (autoSave) setScreen(27); else {
                                    setScreen(21);
                                    // inMenu is cleared and saved at once, so the marker stays
                                    // gone after a restart.
                                    if (inMenu) {
                                        inMenu = false;
                                        persistGame(true);
                                    }
                                }
                                break;
                            case 2:
                                setScreen(23);
                                break;
                            case 3:
                                setScreen(25);
                                break;
                            case 4:
                                setScreen(17);
                                break;
                        }
                    } else if (input == 0) {
                        // Hidden key sequence that unlocks level select
                        switch(cheatStep) {
                            // Steps must come as keyStates 9, 8, 10, 7, 7. Pressing any other of
                            // these four indices restarts at step 0; other keys leave the step as
                            // it is.
                            case 0:
                                if (keyStates[9] < 0) cheatStep++; else if (keyStates[8] < 0 || keyStates[10] < 0 || keyStates[7] < 0) cheatStep = 0;
                                break;
                            case 1:
                                if (keyStates[8] < 0) cheatStep++; else if (keyStates[9] < 0 || keyStates[10] < 0 || keyStates[7] < 0) cheatStep = 0;
                                break;
                            case 2:
                                if (keyStates[10] < 0) cheatStep++; else if (keyStates[9] < 0 || keyStates[8] < 0 || keyStates[7] < 0) cheatStep = 0;
                                break;
                            case 3:
                                if (keyStates[7] < 0) cheatStep++; else if (keyStates[9] < 0 || keyStates[8] < 0 || keyStates[10] < 0) cheatStep = 0;
                                break;
                            case 4:
                                if (keyStates[7] < 0) {
                                    cheatStep = 0;
                                    // autoSave makes menu row 1 open level select (27) instead of
                                    // 21, and hasSave enables the stat editor on screen 37.
                                    autoSave = true;
                                    hasSave = true;
                                    stage = 33;
                                    checkpoint = stage;
                                } else if (keyStates[8] < 0) cheatStep = 0; else if (keyStates[9] < 0 || keyStates[10] < 0) cheatStep = 0;
                        }
                    }
                    graphics.setClip(0, 0, 128, 128);
                    paintBackdrop(graphics);
                    drawFrames(false, true);
                    drawCursorBox(3, 40, 122, 70, 12, 7);
                    int rowGap = (font.metrics[0] & 255) + 1;
                    for (int row = 0; row < 5; row++) {
                        if (row == 1) font.setPalette(2); else font.setPalette(3);
                        font.drawText(graphics, AudioPack.getString(6 + row), 18, 48 + row * rowGap, 20);
                        // Row 1 blinks a marker until it has been opened once; (tick & 2) == 0
                        // shows it for two ticks out of every four.
                        if (row == 1 && inMenu && (tick & 2) == 0) {
                            font.layoutText(AudioPack.getString(6 + row));
                            drawSprite(28, 2, 0, 20 + Sprite.textWidth, 48 + row * rowGap + rowGap / 2);
                        }
                    }
                    break;
                }
            case 17:
            case 19:
                cursor = 0;
                cursorA.setFrame(0);
                cursorB.setFrame(1);
                clearTimers();
                setScreen(screen == 17?18:20);
            case 18:
            case 20:
                {
                    int input = readDirection(2);
                    font.setPalette(3);
                    if (input > 0) {
                        // downloadMode 22 means this dialog is confirming a link from screen 22.
                        // Row 1 opens labels[phase] and exits through 50; the other row returns to
                        // 22 with cursor set to 1.
                        if (downloadMode == 22) {
                            if (cursor != 1) {
                                cursor = 1;
                                setScreen(22);
                                break;
                            }
                            ((MIDlet)GloftDOGZ.midlet).platformRequest(labels[phase]);
                            setScreen(50);
                        } else if (screen == 18) {
                            // From screen 17, row 1 exits; the other row returns to the main menu
                            // with its cursor on row 4.
                            if (cursor != 1) {
                                cursor = 4;
                                setScreen(16);
                                break;
                            }
                            setScreen(50);
                        } else if (cursor == 1) {
                            try {
                                // A failure here, such as no store yet, is ignored; the reset
                                // below and persistGame(true) write fresh values either way.
                                RecordStore.deleteRecordStore("Dogz");
                            } catch (Exception ex) {
                            }
                            Actor.initStats();
                            hasProgress = false;
                            flagBytes[4] = 25;
                            checkpoint = 0;
                            stage = checkpoint;
                            achievements = 0;
                            coinCount = 0;
                            cooldown2 = 0;
                            keyCount = 0;
                            scoreCount = 0;
                            bonusCount = 0;
                            rewardCount = 0;
                            alertTimer = -1;
                            playerName = "";
                            persistGame(true);
                            setScreen(48);
                            break;
                        } else {
                            cursor = 2;
                            setScreen(24);
                            break;
                        }
                    } else if (input < 0) {
                        if (screen == 18) {
                            cursor = 4;
                            setScreen(16);
                        } else {
                            cursor = 2;
                            setScreen(24);
                        }
                        break;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    paintBackdrop(graphics);
                    int rowGap = (font.metrics[0] & 255) + 1;
                    drawFrames(true, true);
                    drawCursorBox(3, 50, 122, 60, 12, 7 + 2 * rowGap);
                    if (downloadMode == 22) {
                        String msg = wrapText(AudioPack.getString(58), 120);
                        font.drawText(graphics, msg, 64, 53, 17);
                    } else font.drawText(graphics, AudioPack.getString(19), 64, 58, 17);
                    // Rows are listed in reverse: row 0 shows string 21 and row 1 shows string 20.
                    for (int row = 0; row < 2; row++) font.drawText(graphics, AudioPack.getString(20 + (1 - row)), 64, 58 + (row + 2) * rowGap, 17);
                    break;
                }
            case 21:
                cursor = 0;
                labels = new String[5];
                phase = 0;
                loadImage(0);
                loadImage(3);
                loadImage(4);
                loadImage(5);
                loadImage(6);
                AudioPack.closePack();
                font.setPalette(0);
                clearTimers();
                setScreen(22);
                for (int i = 0; i < labels.length; i++) {
                    // Each page reads a MIDlet property named "URL-" plus string 38+i; a missing
                    // property leaves null.
                    labels[i] = new StringBuffer().append("URL-").append(AudioPack.getString(38 + i)).toString();
                    labels[i] = ((MIDlet)GloftDOGZ.midlet).getAppProperty(labels[i]);
                }
                activeSprite.sprite = animations[6];
                activeSprite.setFrame(26);
                // The second pair becomes width and height, then >> 8 turns units of 256 per pixel
                // into pixels. For example, {512, 1024, 2560, 3072} becomes {2, 4, 8, 8}.
                bounds = activeSprite.getPixels();
                bounds[2] -= bounds[0];
                bounds[3] -= bounds[1];
                bounds[0] = bounds[0] >> 8;
                bounds[1] = bounds[1] >> 8;
                bounds[2] = bounds[2] >> 8;
                bounds[3] = bounds[3] >> 8;
            case 22:
                {
                    font.setPalette(0);
                    if (keyStates[3] < 0) {
                        // phase cycles 0 to 4 with wrap. Only page 3 is skipped, and only when its
                        // link is null or no longer than 6 characters.
                        phase = phase == 0?4:phase - 1;
                        if (phase == 3 && (labels[phase] == null || labels[phase].length() <= 6)) phase--;
                    } else if (keyStates[4] < 0) {
                        phase = phase == 4?0:phase + 1;
                        if (phase == 3 && (labels[phase] == null || labels[phase].length() <= 6)) phase++;
                    } else if (keyStates[5] >= 0 && keyStates[14] >= 0 || labels[phase] == null || labels[phase].length() <= 6) {
                        if (keyStates[13] < 0) {
                            setScreen(15);
                            images[0] = null;
                            images[3] = null;
                            images[4] = null;
                            images[5] = null;
                            images[6] = null;
                            for (int i = 0; i < labels.length; i++) labels[i] = null;
                            labels = null;
                            break;
                        }
                    } else {
                        try {
                            setScreen(17);
                            // downloadMode 22 makes screen 18 confirm the link instead of
                            // quitting.
                            downloadMode = 22;
                            break;
                        } catch (Exception ex) {
                            System.out.println("Cannot start download...");
                        }
                    }
                    graphics.setClip(0, 0, 128, 128);
                    // The ratio i * 256 / 64 steps by 4 from 0 to 252. The lower loop swaps the
                    // two colours, so the bands mirror around y = 64.
                    for (int i = 0; i < 64; i++) {
                        int shade = blendColors(phase != 3?8553134:16683026, phase != 3?5263464:5263464, (i * 256) / 64);
                        graphics.setColor(shade);
                        graphics.drawLine(0, i, 128, i);
                    }
                    for (int i = 0; i < 64; i++) {
                        int otherColor = phase != 3?8553134:16683026;
                        int blend;
                        int shade = blendColors(blend = phase != 3?5263464:5263464, otherColor, (i * 256) / 64);
                        graphics.setColor(shade);
                        graphics.drawLine(0, i + 64, 128, i + 64);
                    }
                    drawFrames(true, labels[phase] != null && labels[phase].length() > 6);
                    // Anchor 17 is HCENTER | TOP. Pages 0 to 3 show images 3 to 6; page 4 shows
                    // image 0.
                    if (phase < 4) graphics.drawImage(images[3 + phase], 64, 0, 17);
                    else graphics.drawImage(images[0], 64, 0, 17);
                    drawSprite(6, 26, 0, 0, 64);
                    drawSprite(6, 27, 0, 128, 64);
                    int bx = 0 + bounds[0] + bounds[2];
                    int by = 64 + bounds[1];
                    int bw = bounds[2] / 2;
                    int bh = bounds[3];
                    graphics.setColor(16777215);
                    int leftCode = font.charMap[52] & 255;
                    int leftOff = font.rowStart[0] + leftCode << 2;
                    int leftIdx = font.cellIndex[leftOff] & 255;
                    Image leftGlyph = font.glyphs[2][leftIdx];
                    graphics.fillRect(bx, by, bw, bh);
                    graphics.drawImage(leftGlyph, bx + bw / 2 - 1, by + bh / 2, 3);
                    int rx = 128 + bounds[0] - bounds[2] - bounds[2] / 2 + 1;
                    int rightCode = font.charMap[54] & 255;
                    int rightOff = font.rowStart[0] + rightCode << 2;
                    int rightIdx = font.cellIndex[rightOff] & 255;
                    Image rightGlyph = font.glyphs[2][rightIdx];
                    graphics.fillRect(rx, by, bw, bh);
                    graphics.drawImage(rightGlyph, rx + bw / 2, by + bh / 2, 3);
                    int rowGap = (font.metrics[0] & 255) + 1;
                    if (phase < 3) {
                        String msg = wrapText(AudioPack.getString(35 + phase), 120);
                        font.drawTextShadow(graphics, msg, 64, 112, 3);
                    } else if (phase == 3) {
                        rowGap += 3;
                        for (int row = 0; row < 5; row++) {
                            if (row == 1) font.setPalette(2); else font.setPalette(0);
                            font.drawText(graphics, AudioPack.getString(46 + row), 64, 64 + rowGap * row, 17);
                        }
                    } else if (phase == 4) {
                        for (int row = 0; row < 4; row++) {
                            if (row == 1) font.setPalette(2); else font.setPalette(0);
                            font.drawText(graphics, AudioPack.getString(51 + row), 64, 64 + rowGap * row, 17);
                        }
                        font.setPalette(2);
                        font.drawText(graphics, AudioPack.getString(55), 64, 0 + images[0].getHeight() + 4, 17);
                        font.setPalette(0);
                    }
                    if (labels[phase] != null && labels[phase].length() > 6 && (tick & 2) == 0) {
                        int unused = 0;
                        int boxY = phase >= 3?112:64;
                        int strIdx;
                        String label = AudioPack.getString(strIdx = phase >= 3?45:44);
                        // Only pages 0 to 2 wrap the prompt, to 65 pixels, because their box sits
                        // at y 64 rather than 112.
                        if (phase < 3) label = wrapText(label, 65);
                        font.layoutText(label);
                        graphics.setColor(16711680);
                        graphics.fillRect(64 - Sprite.textWidth / 2 - 1, boxY - Sprite.textHeight / 2 + 1, Sprite.textWidth + 2, Sprite.textHeight + 1);
                        font.drawTextShadow(graphics, label, 64, boxY, 3);
                    }
                    break;
                }
            case 23:
                cursor = 0;
                cursorA.setFrame(0);
                cursorB.setFrame(1);
                clearTimers();
                setScreen(24);
            case 24:
                {
                    int input;
                    if ((input = readDirection(3)) > 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                        switch(cursor) {
                            case 0:
                                {
                                    int prevLevel = difficulty;
                                    // difficulty stays within 0 to 3; left lowers it, any other
                                    // trigger raises it.
                                    if (keyStates[3] < 0) difficulty = difficulty == 0?0:difficulty - 1; else difficulty = difficulty == 3?3:difficulty + 1;
                                    applyOptionLevel();
                                    // setVolume runs only when the level actually changed.
                                    if (prevLevel != difficulty) AudioPack.setVolume(AudioPack.volume, true);
                                    break;
                                }
                            case 1:
                                // Left only turns music off; right or a fire key only turns it on,
                                // with a 400 vibrate.
                                if (keyStates[3] < 0 && musicOn) {
                                    musicOn = !musicOn;
                                } else if ((keyStates[4] < 0 || keyStates[5] < 0 || keyStates[14] < 0) && !musicOn) {
                                    musicOn = !musicOn;
                                    vibrate2(400);
                                }
                                break;
                            case 2:
                                setScreen(19);
                        }
                    } else if (input < 0) {
                        // Leaving options always saves.
                        persistGame(true);
                        setScreen(15);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    paintBackdrop(graphics);
                    drawFrames(true, true);
                    drawCursorBox(3, 50, 122, 50, 12, 7);
                    int rowGap = (font.metrics[0] & 255) + 1;
                    for (int row = 0; row < 3; row++) {
                        font.setPalette(3);
                        font.drawText(graphics, AudioPack.getString(11 + row), 18, 58 + row * rowGap, 20);
                        String line = null;
                        switch(row) {
                            case 0:
                                {
                                    // Arrows mark the directions the value can still move.
                                    // Difficulty 0 gives "X >", 3 gives "< X"; music on gives "<
                                    // X" and off gives "X >".
                                    String a = new StringBuffer().append("").append(difficulty > 0?"< ":"").toString();
                                    String b = new StringBuffer().append(a).append(AudioPack.getString(15 + difficulty)).toString();
                                    line = new StringBuffer().append(b).append(difficulty < 3?" >":"").toString();
                                    break;
                                }
                            case 1:
                                {
                                    String a = new StringBuffer().append("").append(musicOn?"< ":"").toString();
                                    String b = new StringBuffer().append(a).append(AudioPack.getString(20 + (musicOn?0:1))).toString();
                                    line = new StringBuffer().append(b).append(musicOn?"":" >").toString();
                                    break;
                                }
                            default:
                        }
                        if (line != null) font.drawText(graphics, line, 110, 58 + row * rowGap, 24);
                    }
                    break;
                }
            case 25:
                {
                    font.setPalette(0);
                    AudioPack.loadStrings("/5", 1);
                    cursor = 0;
                    // All 51 credit lines are copied before another string set is loaded; line 3
                    // gets MIDlet-Version appended.
                    labels = new String[51];
                    for (int i = 0; i < 51; i++) labels[i] = AudioPack.getString(i);
                    StringBuffer buffer = new StringBuffer();
                    String[] strings = labels;
                    strings[3] = buffer.append(strings[3]).append(" ").append(((MIDlet)GloftDOGZ.midlet).getAppProperty("MIDlet-Version")).toString();
                    scrollIndex = 0;
                    textX = 113;
                    clearTimers();
                    setScreen(26);
                }
            case 26:
                {
                    if (keyStates[13] < 0) {
                        // Restores string set 0 for the menus.
                        AudioPack.loadStrings("/5", 0);
                        labels = null;
                        setScreen(15);
                    } else {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(4013390);
                        graphics.fillRect(0, 0, 128, 15);
                        graphics.setColor(8553134);
                        graphics.fillRect(0, 15, 128, 98);
                        graphics.setColor(4013390);
                        graphics.fillRect(0, 113, 128, 15);
                        drawFrames(true, false);
                        graphics.setClip(0, 15, 128, 98);
                        // Lines move up 2 px per frame. When the top line passes 15 it is dropped
                        // and y moves down 10, the line pitch, so the rest stay in place. After
                        // the last line the list restarts at 113.
                        textX -= 2;
                        if (textX < 15) {
                            textX += 10;
                            scrollIndex++;
                            if (scrollIndex == labels.length) {
                                scrollIndex = 0;
                                textX = 113;
                            }
                        }
                        int y = textX;
                        int line = scrollIndex;
                        while (true) {
                            if (line >= labels.length) break;
                            font.drawText(graphics, labels[line], 64, y, 33);
                            y += 10;
                            // Drawing stops once a line lies below the band bottom at 113.
                            if (y - 10 > 113) break; else line++;
                        }
                    }
                    break;
                }
            case 27:
                cursor = 0;
                clearTimers();
                setScreen(28);
            case 28:
                {
                    int input;
                    if ((input = readDirection(7)) > 0) {
                        // The row number is used directly as the level number, 0 to 6.
                        currentLevel = cursor;
                        setScreen(29);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    font.setPalette(0);
                    font.drawText(graphics, AudioPack.getString(25), 64, 10, 17);
                    int rowGap = font.metrics[0] & 255;
                    for (int row = 0; row < 7; row++) {
                        if (row == cursor) font.drawText(graphics, ">", 34, 34 + row * rowGap, 20);
                        font.drawText(graphics, AudioPack.getString(26 + row), 48, 34 + row * rowGap, 20);
                    }
                    break;
                }
            case 29:
            case 30:
                // Gate before a level loads. With a nonzero difficulty and idleTimer at -1, once
                // isSupported(1, true) turns false, idleTimer goes to 10 and counts down one per
                // frame. Loading starts when it reaches 0. With difficulty 0, loading starts as
                // soon as isSupported(1, true) is false. On screen 30 the gate only applies when
                // the level just left was 6, as kept in menuFrames.
                if ((screen == 29 || screen == 30 && menuFrames == 6) && (AudioPack.isSupported(1, true) || idleTimer != 0 && difficulty != 0)) {
                    // While isSupported(1, true) holds, only a positive idleTimer keeps counting
                    // down; -1 stays put until it is armed to 10.
                    if (idleTimer != -1 || AudioPack.isSupported(1, true)) {
                        if (idleTimer > 0) idleTimer--;
                        break;
                    } else {
                        idleTimer = 10;
                        break;
                    }
                }
                // Coming from the menu the stage is unloaded; leaving a level releases assets and
                // saves.
                if (screen == 29) unloadStage();
                else if (screen == 30) {
                    releaseAssets();
                    persistGame(true);
                }
                if (animations[29] == null) {
                    // The scratch buffer lives only while the layers are drawn, then is dropped
                    // for collection.
                    Sprite.scratch = new int[4096];
                    loadSprite(6);
                    loadSprite(27);
                    loadSprite(29);
                    AudioPack.closePack();
                    drawLayer(6, 0, true);
                    drawLayer(27, 1, false);
                    drawLayer(27, 5, true);
                    drawLayer(29, 0, true);
                    Sprite.scratch = null;
                    font = animations[27];
                    buildCharTable(0, font);
                    AudioPack.closePack();
                    AudioPack.loadStrings("/5", 3);
                    System.gc();
                    activeSprite = new SpriteNode(null, 0, 0, null);
                }
                phase = 0;
                animationStep = 0;
                setScreen(32);
                break;
            case 32:
                {
                    // The loading screen is painted once. Then sprites 6 and 27, the font and the
                    // strings are freed, so later frames here must draw no text.
                    if (phase == 0) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(17794);
                        graphics.fillRect(0, 0, 128, 20);
                        for (int i = 0; i < 16; i++) {
                            graphics.setColor(blendColors(4436735, 10672639, (i * 256) / 16));
                            graphics.fillRect(0, 20 + (i * 93) / 16, 128, 6);
                        }
                        graphics.setColor(17794);
                        graphics.fillRect(0, 113, 128, 15);
                        statusText = AudioPack.getString(0);
                        font.setPalette(5);
                        font.drawText(graphics, statusText, 4, 120, 6);
                        drawBox(10, 24, 108, 82, 16777215, false);
                        int hintIdx;
                        if (currentLevel == 6) hintIdx = 1; else hintIdx = AudioPack.randomBetween(2, 9);
                        hintText = AudioPack.getString(hintIdx);
                        hintText = expandPipes(hintText);
                        hintText = wrapText(hintText, 102);
                        font.setPalette(1);
                        font.drawText(graphics, hintText, 64, 65, 3);
                        animations[6] = null;
                        animations[27] = null;
                        font = null;
                        AudioPack.clearStrings();
                        System.gc();
                    }
                    if (firstFrame) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(5263464);
                        graphics.fillRect(0, 0, 128, 128);
                        animationStep = 0;
                    }
                    runLoadStep(phase++);
                    int target;
                    int delta;
                    // target = phase * 14 / 23; phase 12 gives 7, phase 23 gives 14. Each pair of
                    // steps draws frames 0 and 1 at x = 10 + (step / 2) * 17, so 14 steps fill 7
                    // spots from x 10 to 112.
                    if ((delta = (target = phase * 14 / 23) - animationStep) > 0) while (animationStep < target) {
                        int px = 10 + animationStep / 2 * 17;
                        int unused = 0;
                        drawSprite(29, 0 + (animationStep & 1), 0, px, 10);
                        animationStep++;
                    }
                    // All 23 load steps (phase 0 to 22) are done; sprite 29 is freed.
                    if (phase == 23) {
                        animations[29] = null;
                        setScreen(33);
                        if (difficulty3 >= 0) {
                            int vol = 2;
                            // Clip 6 plays at volume 1, every other clip at 2.
                            if (difficulty3 == 6) vol = 1;
                            AudioPack.playClip(0, difficulty3, vol, 100, 0);
                        }
                        switch(currentLevel) {
                            case 1:
                            case 3:
                                // Levels 1 and 3 add 300 to stat 6 only while alertTimer is still
                                // -1.
                                if (alertTimer == -1) Actor.changeStat(6, 300);
                                break;
                            case 6:
                                showDialog(1, 79, 80, 2, -1, 1, -1, -1);
                        }
                        runScriptEntry(14 + currentLevel, 0);
                        clearStrings();
                        hintText = null;
                        statusText = null;
                    }
                    break;
                }
            case 33:
            case 34:
            case 35:
            case 36:
                if (cooldown2 > 0) cooldown2--;
                // Key 14 opens the pause menu from any play screen.
                if (keyStates[14] < 0) showPauseMenu(screen == 33 || screen == 34);
                if (screen == 33 && (dialogTimer < 0 || alertTimer2 != -1)) {
                    // The mode dispatch runs when neither key 13 nor key 11 is down, or attrData
                    // is null, or frozen is set. Otherwise the prompt is reset and modes 0 and 1
                    // switch scene.
                    if (keyStates[13] >= 0 && keyStates[11] >= 0 || attrData == null || frozen) {
                        switch(cooldown) {
                            case 0:
                                if (eventFlags[0] == 0) updateActor();
                                break;
                            case 1:
                                if (eventFlags[0] == 0) updateSelection();
                                break;
                            case 2:
                                updateFollow();
                                break;
                            case 3:
                                updateMeterAnimation();
                                break;
                            case 4:
                                handleInput();
                                break;
                            case 5:
                                updatePlayer();
                                break;
                            case 8:
                                updateMovement();
                                break;
                            case 10:
                                updateCountdown();
                                break;
                            case 11:
                                updateSprite();
                                break;
                        }
                    } else {
                        resetPrompt();
                        if (cooldown == 0) {
                            setScene(1);
                            actor.state = 0;
                            runScriptEntry(2, 0);
                        } else if (cooldown == 1) {
                            setScene(0);
                            actor.state = 1;
                            flags |= 11;
                        }
                    }
                } else if (screen != 33 && cooldown == 1) flags |= 11;
                if (screen == 33) updateFade();
                if (eventFlags[0] == 0 && eventFlags[5] != 0 && screen == 33 && alertTimer <= 0) {
                    Actor.updateTick();
                    updateAll();
                    checkTriggers();
                }
                updateWorld2();
                if (eventFlags[0] == 0 && eventFlags[4] != 0) updateGame();
                if (eventFlags[0] == 0) paintDialog();
                if (effectSprite2.flags != -1 && !sceneChanging) {
                    graphics.setClip(altClipX, altClipY, altClipW, altClipH);
                    if (cameraTarget != null) {
                        effectSprite2.offsetX = cameraTarget.offsetX;
                        effectSprite2.offsetY = cameraTarget.offsetY;
                    } else {
                        // The camera start is in pixels while sprite offsets use 256 units per
                        // pixel, hence << 8.
                        effectSprite2.offsetX = cameraStartX << 8;
                        effectSprite2.offsetY = cameraStartY << 8;
                    }
                    if (debugEnabled) effectSprite2.draw(graphics); else effectSprite2.drawFixed(graphics);
                    effectSprite2.advanceFrame();
                    graphics.setClip(0, 0, 128, 128);
                }
                // Cleared after the check above, so sceneChanging hides the overlay for one pass
                // only.
                sceneChanging = false;
                if (effectSprite != null && effectSprite.flags != -1) {
                    effectSprite.drawFixed(graphics);
                    effectSprite.advanceFrame();
                }
                drawHud();
                paintMeter();
                if (currentLevel == 2) paintHudBars();
                drawView(1, scrollX, scrollY, false);
                updateAndRender();
                updateMenu();
                if (screen == 33) {
                    // fadeDuration counts down to -1 first; only then does fadeTicks count down.
                    if (fadeDuration >= 0) fadeDuration--; else if (fadeTicks >= 0) fadeTicks--;
                    // idleTimer counts up only from stage 9 on, and not while frozen.
                    if (stage >= 9 && !frozen) idleTimer++;
                }
                if (exitRequested) {
                    // If eventFlags[0] is set or the target level differs, play goes through
                    // screen 30, which saves and reloads. menuFrames keeps the old level so screen
                    // 30 can tell when level 6 was left. Otherwise the scene resets in place.
                    if (eventFlags[0] == 0 || currentLevel != nextLevel) {
                        menuFrames = currentLevel;
                        currentLevel = nextLevel;
                        setScreen(30);
                    } else {
                        resetScene2();
                        exitRequested = false;
                        // Level 5 with pendingLevel set skips the clip and the string clear.
                        if (currentLevel == 5 && pendingLevel != -1) break;
                        AudioPack.playClip(0, 6, 1, 100, 0);
                        clearStrings();
                    }
                }
                break;
            case 37:
                if (hasSave) {
                    if (keyStates[14] < 0) {
                        setScreen(35);
                        cursor = 2;
                        flags = 127;
                        drawHud();
                    } else if (keyStates[1] < 0) cursor = cursor == 0?10:cursor - 1; else if (keyStates[2] < 0) cursor = cursor == 10?0:cursor + 1; else if (keyStates[3] > 0) {
                        Actor.statValues[cursor] -= 100;
                        // Values stay within 0 to 10000 and move in steps of 100.
                        if (Actor.statValues[cursor] < 0) Actor.statValues[cursor] = 0;
                        Actor.updateLevel(cursor);
                    } else if (keyStates[4] > 0) {
                        Actor.statValues[cursor] += 100;
                        if (Actor.statValues[cursor] > 10000) Actor.statValues[cursor] = 10000;
                        Actor.updateLevel(cursor);
                    }
                    // Stats are drawn only while still on 37; key 14 has just switched to 35.
                    if (screen == 37) Actor.drawStats();
                }
                break;
            case 48:
                cursor = 0;
                clearTimers();
                // The message stays up for 30 frames or until key 5.
                idleTimer = 30;
                setScreen(49);
            case 49:
                {
                    int rowGap = (font.metrics[0] & 255) + 1;
                    drawCursorBox(3, 50, 122, 60, 12, 7 + rowGap);
                    font.drawText(graphics, AudioPack.getString(33), 64, 57 + rowGap, 17);
                    idleTimer--;
                    if (keyStates[5] < 0 || idleTimer == 0) {
                        cursor = 2;
                        setScreen(16);
                    }
                    break;
                }
            case 50:
                {
                    releaseAssets();
                    persistGame(true);
                    // The exit path always saves first.
                    setScreen(-1);
                    break;
                }
            default:
                break;
        }
        // dirty is cleared after every pass, whatever the screen.
        dirty = false;
    }
}
