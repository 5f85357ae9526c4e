/*
 * Runs a game on a 128x128 full-screen canvas. run repaints about every 66 ms, and each paint goes
 * through renderFrame. renderFrame times the frame, calls updateState to update and draw the
 * current screen (splash, menus, loading or play), then rolls the key events into keyStates with
 * updateKeys. Levels load one step per frame through runLoadStep into shared static state: actors,
 * the tile buffer, a 16-slot actor pool with its sprite list, and the scripts; releaseAssets and
 * unloadMenuAssets clear it again. During play, currentScene picks one input handler per frame;
 * then actors and camera move, and drawMap, the HUD, dialogs and the pause menu are drawn in that
 * order. Scripts, dialogs and view markers move stage and checkpoint forward, and persistGame
 * keeps them with the stats and options in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and shared; run drives the fixed-rate loop and paint draws one frame
 * per pass. World positions are fixed point with 8 fraction bits (256 = one pixel). The screen is
 * 128x128, and world pixels are drawn at 11/16 scale.
 */
public final class Game extends FullCanvas implements Runnable
{
    /** The index of the current screen */
    static int screen;
    /** Whether the current screen should be redrawn */
    static boolean dirty;
    /** Whether the current screen is showing for the first time */
    static boolean firstFrame = true;
    /**
     * Set while a dialog shows screen 34 or the pause menu is open, and cleared when play resumes.
     * drawMap does not draw the aim sprite while it is set.
     */
    static boolean paused;
    /**
     * Screen to return to when the pause menu closes. The value 22 also tells confirm screens 17
     * and 18 that a link is being confirmed, and setting it to 0 ends that.
     */
    static int returnScreen;
    /**
     * Wall-clock time in milliseconds at which text screens 8 and 10 move on, 3 s after they
     * start.
     */
    static long splashEndTime;
    /**
     * Step counter for menu loading (0 to 6) and level loading (0 to 23). On screens 21 and 22 it
     * is the page shown (0 to 4), and labels[phase] is the link that gets confirmed.
     */
    static int phase;
    /**
     * Read position in spriteScript or soundScript across the frames of load steps 1, 5 and 6. It
     * returns to 0 after each script.
     */
    static int byteOffset;
    /**
     * Number of load bar pieces already drawn on screen 32. It catches up with phase * 14 / 23.
     */
    static int loadBarStep;
    /**
     * Text of the loading screen. Both strings are dropped when loading ends.
     */
    static String statusText;
    static String hintText;
    /**
     * Progress, 0 to 4, through the hidden key sequence on the main menu.
     */
    static int cheatStep;
    /**
     * Both flags are set by the key sequence. statEditorUnlocked adds row 5 to the pause menu and
     * enables screen 37.
     */
    static boolean statEditorUnlocked;
    static boolean levelSelectUnlocked;
    /**
     * Seven image slots, created on screen 0: 0 is the splash or the last link page, 1 and 2 the
     * menu backdrop, 3 to 6 the link pages.
     */
    static Image[] images;
    /**
     * Sprites by asset id, 35 entries. loadSprite fills them, and releaseAssets and
     * unloadMenuAssets set them back to null.
     */
    static Sprite[] animations;
    // Buffer for terrain
    static byte[] tileData;
    /**
     * Map size in 16 px tiles, set by loadTileGrid. tileData and collisionMap are row-major arrays
     * of this size.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * One image per tile index, taken from a sprite's images for one palette. drawTileRegion
     * copies the top-left 11x11 region of each.
     */
    static Image[] tileImages;
    /**
     * Wrapping buffer of 13 x 10 map cells at 11 px each. bgGraphics draws into it, and
     * drawScrollingBackground copies it to the screen.
     */
    static Image bgImage;
    static Graphics bgGraphics;
    /**
     * Tile position last drawn into the buffer. -1 in both forces a full redraw.
     */
    static int cachedTileX;
    static int cachedTileY;
    /**
     * View position in pixels at the last buffer update. updateTileBuffer compares the new
     * position with it to see which way the view moved.
     */
    static int cachedPixelX;
    static int cachedPixelY;
    /**
     * Handler that updateState runs each play frame: 0 updateActor, 1 updateSelection, 2
     * updateItemControl, 3 updateMeterAnimation, 4 updateThrowAim, 5 updateCloseUp, 8
     * updateLeashWalk, 10 updateChase, 11 updateTug. Other values, such as -1, run no handler.
     */
    static int currentScene;
    /**
     * Idle countdown set to 100 by setScene and after item moves. updateItemControl requests the
     * pet's move again when it drops below 0.
     */
    static int idleMoveTimer;
    /**
     * Highlighted row of the current menu or menu dialog. It is -1 after load step 18 until a menu
     * sets it.
     */
    static int cursorIndex;
    /**
     * Pause-menu row (1 or 4) that opened confirm screen 36. It decides what the confirm does and
     * which row the cursor returns to.
     */
    static int confirmRow;
    /**
     * Link URLs for the five pages on screens 21 and 22, or the 51 credit lines on screen 26.
     */
    static String[] labels;
    static int lineCount;
    /**
     * Makes main-menu row 1 show a blinking marker until that row is chosen once. It is saved in
     * record byte 102.
     */
    static boolean moreMarkerOn;
    /**
     * The five editable letters of the name dialog.
     */
    static char[] nameChars;
    /**
     * The letters as text, rebuilt after each change for measuring and drawing.
     */
    static StringBuffer textBuffer;
    /**
     * Sprite 27 used as the text font. Its char table is filled by buildCharTable.
     */
    static Sprite font;
    /**
     * Sound option 0 to 3. applyOptionLevel turns it into AudioPack.volume 0, 1, 3 or 5. New games
     * start at 2.
     */
    static int soundLevel;
    /** Whether the phone may vibrate */
    static boolean vibrationOn;
    /**
     * Shared node for one-off draws through drawSprite. Callers set its paletteIndex before a draw
     * and reset it after.
     */
    static SpriteNode scratchNode;
    /**
     * Hint sprite shown when the idle countdown runs out. It is drawn at hintAnchor, or at the
     * hand when hintAnchor is null.
     */
    static SpriteNode idleHint;
    /**
     * Node whose screen position idleHint copies each frame. null means the close-up hand position
     * is used.
     */
    static SpriteNode hintAnchor;
    /**
     * Frames without movement before idleHint appears. It is set to 60 again when the player
     * moves.
     */
    static int idleHintTimer;
    /**
     * Decorations drawn at both ends of the highlight in drawCursorBox.
     */
    static SpriteNode leftKnob;
    static SpriteNode rightKnob;
    /**
     * Two animated sprites on the menu backdrop. Each picks a random animation when its current
     * one ends.
     */
    static SpriteNode backdropWalker;
    static SpriteNode backdropSitter;
    /**
     * HUD redraw bits for drawHud. 127 repaints everything, and 11 (0xb) repaints the item bar and
     * both corner icons.
     */
    static int flags;
    /**
     * Colour of the bottom bar, taken from the level's colour list.
     */
    static int hudColor;
    /**
     * Meter fills last drawn, in pixels. A value different from the new fill, such as -1, makes
     * drawHud redraw that meter.
     */
    static int moodMeterFill;
    static int foodMeterFill;
    static int waterMeterFill;
    /**
     * Full meter width, 25 px.
     */
    static int meterLength;
    /**
     * -1 when no meter blinks, 1 for the food meter, 2 for the mood meter. While it is set,
     * drawHud redraws the top bar every frame; closing a dialog or popup sets it back to -1.
     */
    static int blinkingMeter;
    /**
     * Selected item-bar slot, 0 to itemSlotCount - 1.
     */
    static int selectedIndex;
    /**
     * Slot whose flash animation is started; -1 for none.
     */
    static int flashIndex;
    /**
     * Number of slots shown on the bar. loadLevelData sets it from stage.
     */
    static int itemSlotCount;
    /**
     * Item id per slot. It picks the icon animation and the changeScene option.
     */
    static byte[] slotItems;
    /**
     * One-shot flash drawn over a slot frame.
     */
    static SpriteNode slotFlash;
    static SpriteNode iconFlash;
    /**
     * Dialog open/close step: 3 down to 0 for boxes, 20 down to -1 for contest panels. -1 means
     * idle or fully open.
     */
    static int dialogTimer;
    static int dialogType;
    static int dialogRow;
    static String currentText;
    static int messageId;
    static int dialogLines;
    static int dialogValue;
    static int choiceB;
    static int dialogClosing;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static int dialogCountdown;
    static int choiceCount;
    static int pendingNotice;
    static int cursorX;
    static boolean busy;
    static boolean hasIcon;
    static SpriteNode effectSprite2;
    static int stage;
    static int checkpoint;
    static int warnedCheckpoint;
    static int scriptCooldown;
    static boolean advanceOnClose;
    static boolean checkpointPending;
    static int[] contestNumbers;
    static short[] scriptOffsets;
    static byte[] scriptData;
    static int viewTargetX;
    static SpriteNode viewMarker;
    static int viewTargetMode;
    static int viewTargetY;
    static Actor focusActor;
    static int dialogFlashState;
    static String playerName;
    static int runawayLevel;
    static boolean canContinue;
    static SpriteNode meterNeedle;
    static int throwPower;
    static int meterSpeed;
    static boolean fullPower;
    static int powerStep;
    static SpriteNode aimSprite;
    static int aimX;
    static int aimY;
    static int throwAim;
    static SpriteNode cursor;
    static int handX;
    static int handY;
    static int handReturnY;
    static int moodStreak;
    static int lastPetCell;
    static int leashGauge;
    static int[][] pettingGrid;
    static byte[] flagBytes;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static int heartTimer;
    static int[] chainX;
    static int[] chainY;
    static int followMode;
    static Actor trailLeader;
    static Actor trailFollower;
    static SpriteNode tugGaugeSprite;
    static int pullCount;
    static int menuY;
    static int menuSelect;
    static SpriteNode[] sprites;
    static int[] slotKind;
    static int[] slotX;
    static int[] slotY;
    static int[] slotVelX;
    static int[] slotVelY;
    static int[] slotTimer;
    static int[] slotLayer;
    static int actorCount;
    static int[] bounds;
    static int raceBonus;
    static int raceTimeLeft;
    static int rewardLevel;
    static byte[] collisionMap;
    static int viewX;
    static int viewY;
    static int maxViewX;
    static int maxViewY;
    static int mapScreenWidth;
    static int mapScreenHeight;
    static SpriteNode spriteListHead;
    static boolean depthSorting;
    static int coatPalette;
    static int bestTime;
    static boolean bossActive;
    static int bonusCount;
    static int optionBitsB;
    static int cupLevel;
    static int keyCount;
    static int racePoints;
    static boolean exitRequested;
    static int currentLevel;
    static int nextLevel;
    static int previousLevel;
    static int idleTimer;
    static int levelMusic;
    static byte[] spriteScript;
    static byte[] soundScript;
    static byte[] eventFlags;
    static byte[] entries;
    static Actor screenPup;
    static Actor petActor;
    static Actor closeUpPet;
    static Actor foodBowlPartner;
    static Actor foodBowl;
    static Actor waterBowlPartner;
    static Actor waterBowl;
    static Actor ballPartner;
    static Actor ballToy;
    static Actor discPartner;
    static Actor discToy;
    static Actor stickPartner;
    static Actor stickToy;
    static boolean finalCupWon;
    static Actor heroActor;
    static Actor leashWalker;
    static Actor tugPuller;
    static Actor ropeCarrier;
    static Actor bubbleActor;
    static SpriteNode overlaySprite;
    static Actor cameraActor;
    static int cameraShiftX;
    static int cameraShiftY;
    static Actor activePartner;
    static Actor activeActor;
    static int[][] areaTable;
    static boolean frozen;
    static boolean sceneChanged;
    static int eventCount;
    static int firstLevelLeft;
    static int encounterIndex;
    static int pendingAction;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int altClipX;
    static int altClipY;
    static int altClipW;
    static int altClipH;
    static int bestCount;
    static int roundScore;
    static int roundResult;
    static int scrollY;
    static int scrollIndex;
    static int fadeTicks;
    static int fadeDuration;
    static int fadeDirection;
    static int currentArea = -1;
    
    /** 
     * Graphics instance passed in paint
     */
    static Graphics drawGraphics;
    
    /**
     * The time in milliseconds the frame started
     */
    private long frameStartTime;
    
    static byte[] keyStates;
    /** 
     * Per-key press counters; a counter is negated when its key is released.
     */
    static byte[] keyCounts;
    
    /** Whether the game is suspended and must not paint */
    static boolean suspended;
    
    /**
     * The current time in milliseconds
     */
    static long currentTime;
    
    /**
     * Set once the game loop has started
     */
    private boolean running;
    
    /**
     * The number of frames painted so far
     */
    static int tick;
    
    /**
     * Time since the previous frame in milliseconds
     */
    static long frameDelta;
    
    /**
     * The time the previous frame was painted
     */
    private static long lastFrameTick;
    
    /**
     * Total elapsed frame time in milliseconds
     */
    static long elapsedTotal;

    static boolean idleHintUnscaled = false;
    static int[] petLeashOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    static byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int[] panelSize = {50, 45};
    static int[] directionOffsets = {-1, 0, 1, 0, 0, 1, 0, -1};
    static long lastUpdateTime;
    static boolean curtainShown;

    static
    {
        lastUpdateTime = -1L;
    }

    static final void updateThrowAim() throws Exception
    {
        if (frozen)
        {
            return;
        }
        
        // Key 5 on its first counted frame while the meter is set, from stage 17 on, throws the
        // item, aimed by the aim sprite's animation frame.
        if (keyStates[5] == 1 && throwPower != -1 && stage >= 17)
        {
            int frame;
            throwAim = 16 - ((frame = aimSprite.animFrame) == 0 ? 15 : frame - 1);
            throwAim *= 16;
            aimSprite.animation = -1;
            if (activeActor.typeId == 11 || activeActor.typeId == 26)
                activeActor.flags[11] = 0;
            activeActor.throwItem(throwPower, throwAim, 5120);
            // Clearing throwPower keeps the release branch below from running for this press.
            throwPower = -1;
            return;
        }
        
        // A release while throwPower is still set, as below stage 17, runs script entry 22 instead.
        if (keyStates[5] < 0 && throwPower != -1)
        {
            runScriptEntry(22, 0);
            return;
        }
        
        if (keyStates[6] < 0 && activeActor.framesLeft == 0)
        {
            if (stage == 17 && activeActor.typeId == 9)
            {
                stage = 14;
                setViewTarget(1, null, 2, 0, 0);
                viewTargetMode = Math.abs(viewTargetMode);
            }
            resetScene();
            aimSprite.animation = -1;
            throwPower = -1;
        }
    }
    
    static final void initBuffers()
    {
        if (bgImage == null)
        {
            bgImage = Image.createImage(143, 110);
            bgGraphics = bgImage.getGraphics();
        }
        // -1 makes the next updateTileBuffer redraw the whole buffer.
        cachedTileX = -1;
        cachedTileY = -1;
        cachedPixelX = -1;
        cachedPixelY = -1;
    }
    
    /*
     * Updates the 13 x 10 tile background buffer for the given position,
     * redrawing only the rows and columns that came into view
     */
    static final void updateTileBuffer(int x, int y)
    {
        int tileX = x >> 4;
        int tileY = y >> 4;
        int oldTileX = cachedPixelX >> 4;
        int oldTileY = cachedPixelY >> 4;
        if (tileX == cachedTileX && tileY == cachedTileY)
        {
            cachedTileX = tileX;
            cachedTileY = tileY;
            cachedPixelX = x;
            cachedPixelY = y;
            return;
        }
        if (cachedTileX == -1 && cachedTileY == -1 ||
            Math.abs(tileX - oldTileX) >= 13 ||
            Math.abs(tileY - oldTileY) >= 10)
        {
            // Total redraw
            drawTileRegion(tileX, tileY, tileX + 13, tileY + 10);
        }
        else
        {
            int baseX = x >= cachedPixelX ? oldTileX : tileX;
            int baseY = y >= cachedPixelY ? oldTileY : tileY;
            int otherX = tileX + oldTileX - baseX;
            int otherY = tileY + oldTileY - baseY;
            // Columns that scrolled in
            int colStart = cachedPixelX < x ? baseX + 13 : baseX;
            int colEnd = colStart - baseX + otherX;
            if (colStart == colEnd)
            {
                if (x > cachedPixelX)
                    colStart--;
                else if (x < cachedPixelX)
                    colEnd++;
            }
            int rowStart = cachedPixelY <= y ? otherY : baseY;
            drawTileRegion(colStart, rowStart, colEnd, rowStart + 10);
            // Rows that scrolled in
            int rowTop = cachedPixelY < y ? baseY + 10 : baseY;
            int rowBottom = cachedPixelY < y ? otherY + 10 : otherY;
            if (rowTop == rowBottom)
            {
                if (y > cachedPixelY)
                    rowTop--;
                else if (y < cachedPixelY)
                    rowBottom++;
            }
            drawTileRegion(otherX, rowTop, baseX + 13, rowBottom);
        }
        cachedTileX = tileX;
        cachedTileY = tileY;
        cachedPixelX = x;
        cachedPixelY = y;
    }
    
    /*
     * Updates a region of the background buffer
     */
    static final void drawTileRegion(int minX, int minY, int maxX, int maxY)
    {
        if (maxX > mapWidth)
            maxX = mapWidth;
        if (maxY > mapHeight)
            maxY = mapHeight;
        if (minX == maxX || minY == maxY)
            return;
        bgGraphics.setClip(0, 0, 143, 110);
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
            {
                int index = x + y * mapWidth;
                int offsetX = x * 11 % 143;
                int offsetY = y * 11 % 110;
                int tileId = tileData[index] & 0xff;
                bgGraphics.drawRegion(tileImages[tileId],
                                           0, 0, 11, 11,
                                           0, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
    }
    
    /*
     * Draws the wrapped background buffer at the given screen position
     */
    static final void drawScrollingBackground(int x, int y)
    {
        int bx = (((viewX >> 8) * 11) >> 4) % 143;
        int by = (((viewY >> 8) * 11) >> 4) % 110;
        int w = 143 - bx;
        int w2 = 143 - w;
        int h = 110 - by;
        int h2 = 110 - h;
        drawGraphics.drawRegion(bgImage, bx, by,
                                   w, h,
                                   0, x + 0, y + 0,
                                   Graphics.TOP | Graphics.LEFT);
        drawGraphics.drawRegion(bgImage, bx - w2, by,
                                   w2, h,
                                   0, x + w, y + 0,
                                   Graphics.TOP | Graphics.LEFT);
        drawGraphics.drawRegion(bgImage, bx, by - h2,
                                   w, h2,
                                   0, x, y + h,
                                   Graphics.TOP | Graphics.LEFT);
        drawGraphics.drawRegion(bgImage, bx - w2, by - h2,
                                   w2, h2,
                                   0, x + w, y + h,
                                   Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * option comes from slotItems for the chosen menu entry; values without a case only set
     * sceneChanged.
     */
    static final void changeScene(int option)
    {
        sceneChanged = true;
        SpriteNode target;
        switch (option)
        {
        // Each case releases the previous actor pair and, unless Actor.worldCommand is 21, queues
        // command 77 before pointing the camera at the new actor.
        case 0:
            if (activeActor != null || activePartner != null)
            {
                activeActor.stopControl();
                activePartner.stopFollowing();
                if (Actor.worldCommand != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            activeActor = foodBowl;
            activeActor.command = 1;
            activePartner = foodBowlPartner;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            idleHint.setAnimation(11);
            idleHintTimer = 60;
            hintAnchor = target;
            idleHintUnscaled = true;
            break;
            
        case 1:
            if (activeActor != null || activePartner != null)
            {
                activeActor.stopControl();
                activePartner.stopFollowing();
                if (Actor.worldCommand != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            activeActor = waterBowl;
            activeActor.command = 1;
            activePartner = waterBowlPartner;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            idleHint.setAnimation(11);
            idleHintTimer = 60;
            hintAnchor = target;
            idleHintUnscaled = true;
            break;
            
        case 2:
            if (activeActor != null || activePartner != null)
            {
                activeActor.stopControl();
                activePartner.stopFollowing();
                if (Actor.worldCommand != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            if (discToy.framesLeft != 0)
            {
                heroActor.command = 1;
                setScene(0);
                return;
            }
            activeActor = discToy;
            activeActor.command = 1;
            activePartner = discPartner;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            idleHint.setAnimation(11);
            idleHintTimer = 60;
            hintAnchor = target;
            idleHintUnscaled = true;
            if (Actor.worldCommand != 21)
                Actor.startEffect(6, 200);
            if (stage == 29)
            {
                setViewTarget(2, discToy, 0, 0, 0);
                return;
            }
            break;
            
        case 3:
            if (activeActor != null || activePartner != null)
            {
                activeActor.stopControl();
                activePartner.stopFollowing();
                if (Actor.worldCommand != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            if (ballToy.framesLeft != 0)
            {
                heroActor.command = 1;
                setScene(0);
                return;
            }
            activeActor = ballToy;
            activeActor.command = 1;
            activePartner = ballPartner;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            idleHint.setAnimation(11);
            idleHintTimer = 60;
            hintAnchor = target;
            idleHintUnscaled = true;
            if (Actor.worldCommand != 21)
                Actor.startEffect(6, 200);
            break;

        case 5:
            if (activeActor != null || activePartner != null)
            {
                activeActor.stopControl();
                activePartner.stopFollowing();
                // Unlike the other cases, command 77 is issued here whatever Actor.worldCommand is.
                Actor.setCommand(77);
                Actor.needsRebuild = true;
                Actor.pendingCommand = 77;
            }
            if (stickToy.framesLeft != 0)
            {
                return;
            }
            activeActor = stickToy;
            activeActor.command = 1;
            activePartner = stickPartner;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            idleHint.setAnimation(11);
            idleHintTimer = 60;
            hintAnchor = target;
            idleHintUnscaled = true;
            if (stage == 31)
                setViewTarget(2, stickToy, 0, 0, 0);
            if (Actor.worldCommand != 21)
                Actor.startEffect(6, 200);
            break;

        case 7:
            if (closeUpPet.state != 1)
            {
                setScene(0);
                heroActor.command = 1;
                return;
            }
            else
            {
                if (activeActor != null || activePartner != null)
                {
                    activeActor.stopControl();
                    activePartner.stopFollowing();
                    if (Actor.worldCommand != 21)
                    {
                        Actor.setCommand(77);
                        Actor.needsRebuild = true;
                        Actor.pendingCommand = 77;
                    }
                }
                setScene(5);
                handX = 89;
                handY = 0x83;
                cursor.setAnimation(0);
                lastPetCell = -1;
                moodStreak = 0;
                Actor.active = false;
                Actor.setCommand(0x4d);
                Actor.startCommand(35);
                idleHint.setAnimation(8);
                idleHintTimer = 60;
                hintAnchor = null;
                idleHintUnscaled = true;
            }
            break;
        }
        
    }
    
    /*
     * Moves the menu selection with the left and right keys
     * and activates the selected entry
     */
    static final void updateSelection()
    {
        if (frozen)
        {
            if (cursor.animation == 14 && cursor.isAnimationDone())
                cursor.setAnimation(13);
            flags |= 0xb;
            return;
        }
        boolean left = keyStates[3] == 1 || keyStates[3] > 5 && (keyStates[3] & 1) == 0;
        boolean right = keyStates[4] == 1 || keyStates[4] > 5 && (keyStates[4] & 1) == 0;
        if (cursor.animation == 14)
        {
            if (cursor.isAnimationDone())
            {
                changeScene(slotItems[selectedIndex]);
            }
        }
        else if (right)
        {
            flashIndex = selectedIndex;
            selectedIndex = selectedIndex == (itemSlotCount - 1) ? 0 : selectedIndex + 1;
            cursor.animFrame = 0;
            cursor.frameTicks = 0;
        }
        else if (left)
        {
            flashIndex = selectedIndex;
            selectedIndex = selectedIndex == 0 ? itemSlotCount - 1 : selectedIndex - 1;
            cursor.animFrame = 0;
            cursor.frameTicks = 0;
        }
        else if (keyStates[5] < 0)
        {
            if (slotItems[selectedIndex] == 3 && bossActive)
            {
                dialogCountdown = -1;
                dialogType = -1;
                setScene(0);
                showDialog(0, 155, -1, 0, 3, 1, -1, -1);
                heroActor.command = 1;
            }
            else
            {
                flashIndex = selectedIndex;
                cursor.setAnimation(14);
            }
        }
        else if (keyStates[1] < 0)
        {
            setScene(0);
            heroActor.command = 1;
        }
        if (flashIndex != -1)
        {
            int x = 0xe + (flashIndex * 0x17);
            slotFlash.offsetX = (x * 0x10 / 11) << 8;
            slotFlash.offsetY = (0xb7) << 8;
            // The flashes are not in the sprite list, so sortLayer holds the item-bar slot instead.
            slotFlash.sortLayer = flashIndex;
            slotFlash.paletteIndex = currentLevel;
            slotFlash.setAnimation(0 + (2));
            iconFlash.offsetX = (x * 0x10 / 11) << 8;
            iconFlash.offsetY = (0xb7) << 8;
            iconFlash.sortLayer = flashIndex;
            iconFlash.setAnimation(0 + slotItems[flashIndex] * 3 + 2);
        }
        showHint(108 + slotItems[selectedIndex]);
        flags |= 0xb;
    }
    
    
    static final boolean rectsOverlap(int[] rect1, int[] rect2)
    {
        int x1 = rect1[0];
        int x2 = rect2[0];
        int x3 = rect1[0] + rect1[2];
        int x4 = rect2[0] + rect2[2];
        int y1 = rect1[1];
        int y2 = rect2[1];
        int y3 = rect1[1] + rect1[3];
        int y4 = rect2[1] + rect2[3];
        if (y3 < y2 ||
            y1 > y4 ||
            x3 < x2 ||
            x1 > x4)
            return false;
        return true;
    }
    /*
     * Returns whether a fixed-point sprite's collision region
     * intersects another fixed-point sprite's collision region
     */
    static final boolean spritesOverlap(SpriteNode sprite1, SpriteNode sprite2)
    {
        if (sprite1.animation == -1 ||
            sprite2.animation == -1)
            return false;
        int r1[] = sprite1.getOffsetBounds();
        int r2[] = sprite2.getOffsetBounds();
        // getOffsetBounds gives corners; they are turned into width and height in place for
        // rectsOverlap.
        r1[2] -= r1[0];
        r1[3] -= r1[1];
        r2[2] -= r2[0];
        r2[3] -= r2[1];
        return rectsOverlap(r1, r2);
    }
    
    /*
     * Returns whether a rectangle given as x, y, width, height
     * contains the point px/py
     */
    static final boolean rectContainsPoint(int r[], int px, int py)
    {
        int x1 = r[0];
        int x2 = r[0] + r[2];
        int y1 = r[1];
        int y2 = r[1] + r[3];
        if (px < x1)
            return false;
        if (px > x2)
            return false;
        if (py < y1)
            return false;
        if (py > y2)
            return false;
        return true;
    }
    
    /*
     * Returns the collision value of the map tile at the given
     * fixed-point position, or -1 outside the map
     */
    static final int tileAt(int px, int py)
    {
        int mx = (px >> 8) >> 4;
        int my = (py >> 8) >> 4;
        if (mx < 0 ||
            mx >= mapWidth ||
            my < 0 ||
            my >= mapHeight)
            return -1;
        return collisionMap[my * mapWidth + mx];
    }
    
    /*
     * Insert a sprite at the head of the drawing list
     */
    static final void prependSprite(SpriteNode s)
    {
        // spriteListHead is the newest sprite; nextNode links lead away from the head and prevNode links
        // lead back toward it, so the head has prevNode == null.
        s.prevNode = null;
        s.nextNode = spriteListHead;
        if (spriteListHead != null)
            spriteListHead.prevNode = s;
        spriteListHead = s;
    }
    
    /*
     * Insert a sprite s1 in the drawing list right after another sprite s2
     */
    static final void insertSpriteAfter(SpriteNode s1, SpriteNode s2)
    {
        // s1 becomes s2's nextNode and takes over s2's former nextNode.
        s1.prevNode = null;
        s1.nextNode = null;
        if (s2.nextNode != null)
            s2.nextNode.prevNode = s1;
        s1.nextNode = s2.nextNode;
        s1.prevNode = s2;
        s2.nextNode = s1;
    }
    
    /*
     * Remove a sprite from the drawing list
     */
    static final void removeSprite(SpriteNode s)
    {
        SpriteNode p = s.prevNode;
        SpriteNode n = s.nextNode;
        if (n != null)
            n.prevNode = p;
        if (spriteListHead == s)
            spriteListHead = n;
        else if (p != null)
            p.nextNode = n;
        s.prevNode = null;
        s.nextNode = null;
    }
    
    /*
     * Re-sort a sprite in the drawing list by its layer and depth
     */
    static final void resortSprite(int depthOffset, SpriteNode node)
    {
        SpriteNode p, n;
        if (node.animation == -1)
        {
            if (node.nextNode == null || node.nextNode.animation == -1)
                return;
            SpriteNode e;
            for (e = node.nextNode; e != null && e.animation != -1; e = e.nextNode);
            if (e != null && e != node.nextNode)
            {
                removeSprite(node);
                insertSpriteAfter(node, e);
            }
            return;
        }
        
        // Depth is the sprite's bottom edge in pixels plus depthOffset; with depthSorting off every
        // depth is 0 and only sortLayer orders sprites.
        if (depthSorting)
            node.sortDepth = (node.getLocalBounds()[3] >> 8) + (depthOffset >> 8);
        else
            node.sortDepth = 0;
        
        for (n = node.prevNode;
             n != null &&
             ((n.sortLayer > node.sortLayer) ||
              (n.sortLayer == node.sortLayer && n.sortDepth > node.sortDepth) ||
              n.animation == -1);
             n = n.prevNode);
        if (n != node.prevNode)
        {
            if (n == null)
            {
                removeSprite(node);
                prependSprite(node);
            }
            else
            {
                removeSprite(node);
                insertSpriteAfter(node, n);
            }
        }
        
        // Then walks away from the head and stops at the first following sprite that is hidden,
        // not lower in key, or last, moving node directly in front of it.
        for (p = node.nextNode;; p = p.nextNode)
        {
            if (p == null || p.animation == -1)
                break;
            if (!((p.sortLayer < node.sortLayer) ||
                  (p.sortLayer == node.sortLayer) && p.sortDepth < node.sortDepth))
                break;
            if (p.nextNode == null)
                break;
        }
        if (p != null)
        {
            if (p.prevNode != node)
            {
                n = p.prevNode;
                if (n == null)
                {
                    removeSprite(node);
                    prependSprite(node);
                }
                else
                {
                    removeSprite(node);
                    insertSpriteAfter(node, n);
                }
            }
        }
    }
    
    /*
     * Draw a bar filled in proportion to amount / total
     */
    static final void drawLoadingBar(int x, int y, int amount, int total)
    {
        x -= 0x20;
        y--;
        drawGraphics.setColor(0xffffff);
        drawGraphics.drawRect(x - 2, y - 2, 67, 6);
        drawGraphics.setColor(0x505068);
        drawGraphics.fillRect(x - 1, y - 1, 66, 5);
        if (amount > 0)
        {
            drawGraphics.setColor(0xff7575);
            // Full when amount equals total: 10000 * 100 / 15600 = 64 pixels; half gives 32.
            // total must not be zero.
            drawGraphics.fillRect(x, y, amount * 10000 / total * 100 / 15600, 3);
        }
    }
    
    /*
     * Blends two RGB colors; alpha (at most 256) is the weight of color1
     */
    static final int blendColor(int color1, int color2, int alpha)
    {
        if (alpha > 256)
            alpha = 256;
        return 0xff000000 | ((color1 >> 16 & 0xff) * alpha >> 8) + ((color2 >> 16 & 0xff) * (256 - alpha) >> 8) << 16
                | ((color1 >> 8 & 0xff) * alpha >> 8) + ((color2 >> 8 & 0xff) * (256 - alpha) >> 8) << 8
                | ((color1 & 0xff) * alpha >> 8) + ((color2 & 0xff) * (256 - alpha) >> 8);
    }
    
    static final void initParticles()
    {
        for (int i = 0; i < 15; i++)
        {
            particleX[i] = AudioPack.randomBetween(0, 128);
            particleY[i] = AudioPack.randomBetween(47, 73);
            particleSpeedX[i] = AudioPack.randomBetween(20, 100);
            particleSpeedY[i] = AudioPack.randomBetween(20, 45);
        }
    }
    /**
     * Vibrate the phone if vibration is enabled, ignoring any failure.
     * @param millis the duration in milliseconds.
     */
    static final void vibrateIfEnabled(int millis)
    {
        if (vibrationOn)
        {
            try
            {
                Display.getDisplay(GloftDOGZ.midlet).vibrate(millis);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
    }
    
    
    Game()
    {
        keyStates = new byte[15];
        keyCounts = new byte[15];
        setScreen(0);
        dirty = true;
        paused = false;
        AudioPack.random = new Random(System.currentTimeMillis());
    }
    
    
    public final void hideNotify()
    {
        dirty = true;
        clearKeys();
    }
    
    public final void showNotify()
    {
        dirty = true;
        firstFrame = true;
    }
    
    final void suspendGame()
    {
        suspended = true;
        dirty = true;
        // Mute failures are ignored so suspension always reaches clearKeys.
        try
        {
            AudioPack.muteSound(0);
            AudioPack.muteSound(1);
        }
        catch (Exception ex)
        {
        }
        clearKeys();
    }
    
    final void resumeGame()
    {
        if (suspended)
        {
            suspended = false;
            setFullScreenMode(true);
        }
        frameStartTime = System.currentTimeMillis();
        if (screen == 12 || screen == 18 || screen == 20 || screen == 35 || screen == 36 || screen == 45 || screen == 46)
            cursorIndex = 0;
        else if (screen == 33 || screen == 34 || screen == 42 || screen == 44)
        {
            try
            {
                changeScreen(true);
            }
            catch (Exception ex)
            {
            }
        }
        try
        {
            if (screen >= 14 && screen <= 26) AudioPack.playClip(0, 0, 1, 100, 0);
        }
        catch (Exception ex)
        {
        }
        dirty = true;
        firstFrame = true;
        clearKeys();
    }
    
    final void stopGame()
    {
        setScreen(-1);
    }
    
    
    public final void run()
    {
        try
        {
            setFullScreenMode(true);
            running = true;
            AudioPack.initClips(5);
            while (screen >= 0)
            {
                frameStartTime = System.currentTimeMillis();
                if (!suspended)
                {
                    repaint();
                    serviceRepaints();
                }
                while ((System.currentTimeMillis() - frameStartTime) < 66L)
                    Thread.yield();
            }
            AudioPack.releaseClips();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        GloftDOGZ.midlet.destroyApp(true);
    }
    
    public final void paint(Graphics g)
    {
        renderFrame(g);
    }
    
    final void renderFrame(Graphics g)
    {
        if (!running) return;
        if (suspended)
            return;
        currentTime = System.currentTimeMillis();
        frameDelta = currentTime - lastFrameTick;
        lastFrameTick = currentTime;
        if (frameDelta < 0L)
            frameDelta = 100L;
        elapsedTotal += frameDelta;
        tick++;
        try
        {
            drawGraphics = g;
            updateState();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            setScreen(-1);
        }
        System.currentTimeMillis();
        updateKeys();
        firstFrame = false;
    }

    protected final void keyPressed(int keyCode)
    {
        int keySlot = mapKeyCode(keyCode);
        if (keySlot == 5 && petActor != null)
            petActor.flags[2] = 1200;
        if (keyCounts[keySlot] > 0) return;
        if (keyCounts[keySlot] < 0)
            keyCounts[keySlot] = 0;
        if (keyCounts[keySlot] < 126)
            keyCounts[keySlot]++;
    }
    
    protected final void keyRepeated(int keyCode)
    {
    }
    
    protected final void keyReleased(int keyCode)
    {
        int keySlot = mapKeyCode(keyCode);
        if (keyCounts[keySlot] > 0)
            keyCounts[keySlot] *= -1;
    }

	final int mapKeyCode(int keyCode) {
		if (keyCode == -6)
			return 14;
		if (keyCode == -7)
			return 13;
		if (keyCode == -10)
			return 0;
		int gameCode = 0;
		try {
			if ((gameCode = getGameAction(keyCode)) == UP)
				return 1;
			if (gameCode == LEFT)
				return 3;
			if (gameCode == RIGHT)
				return 4;
			if (gameCode == DOWN)
				return 2;
			if (gameCode == FIRE)
				return 5;
		} catch (Exception e) {

		}
		if (keyCode == 1)
			return 1;
		if (keyCode == 2)
			return 3;
		if (keyCode == 5)
			return 4;
		if (keyCode == 6)
			return 2;

		if (keyCode == KEY_POUND)
			return 12;
		if (keyCode == KEY_STAR)
			return 11;
		if (keyCode == KEY_NUM0)
			return 6;
		if (keyCode == KEY_NUM1)
			return 7;
		if (keyCode == KEY_NUM2)
			return 1;
		if (keyCode == KEY_NUM3)
			return 8;
		if (keyCode == KEY_NUM4)
			return 3;
		if (keyCode == KEY_NUM5)
			return 5;
		if (keyCode == KEY_NUM6)
			return 4;
		if (keyCode == KEY_NUM7)
			return 9;
		if (keyCode == KEY_NUM8)
			return 2;
		if (keyCode == KEY_NUM9)
			return 10;
		else
			return 0;
	}
	final void updateKeys() {
		for (int i = 0; i < 15; i++) {
			// keyStates gets this tick's snapshot before keyCounts moves on. A negative value is
			// therefore seen once and then cleared to 0.
			keyStates[i] = keyCounts[i];
			if (keyCounts[i] == 0)
				continue;
			if (keyCounts[i] < 0) {
				keyCounts[i] = 0;
				continue;
			}
			if (keyCounts[i] < 126) {
				keyCounts[i]++;
				// the two soft keys only report a single press
				if (i >= 13)
					keyCounts[i] *= -1;
			}
		}
	}
	static final void clearKeys() {
		for (int i = 0; i < 15; i++)
			keyCounts[i] = keyStates[i] = 0;

	}
	static final void checkEncounterAndNeeds() {
		if (Actor.encountersOn)
			checkEncounter();
		checkAutoAction();
	}
	static final void checkEncounter() {
		if (pendingAction != -1)
			return;
		if (currentScene != 0 && currentScene != 8)
			return;
		for (int i = 0; i < eventFlags[26]; i++) {
			byte markerIndex = entries[i * 3 + 2];
			if (Actor.tileX != Actor.markers[(markerIndex << 1) + 0]
					|| Actor.tileY != Actor.markers[(markerIndex << 1) + 1])
				continue;
			encounterIndex = i;
			pendingAction = 4;
			Actor.setCommand(0);
			if (activeActor != null) {
				activeActor.stopControl();
				activeActor = null;
			}
			if (activePartner != null) {
				activePartner.stopFollowing();
				activePartner = null;
			}
			break;
		}
	}
	static final void checkAutoAction() {
		if (Actor.worldCommand == 21 || Actor.frozen)
			return;
		if (closeUpPet != null && closeUpPet.state != 1)
			return;
		if (pendingAction != -1 || idleTimer < 100 || currentLevel == 2)
			return;
		if (animations[21] == null || frozen)
			return;
		if (currentScene != 0 && currentScene != 8)
			return;
		int needAction = -1;
		byte needThreshold = eventFlags[2];
		byte stat2Level = Actor.statLevels[2];
		// The threshold depends on eventFlags[2]. With 0 any negative level triggers, with 1 it
		// must be -2 or below, and with 2 only -3 triggers.
		if ((stat2Level < 0 && needThreshold == 0) || (stat2Level <= -2 && needThreshold == 1)
				|| (stat2Level == -3 && needThreshold == 2)) {
			needAction = 12;
			idleTimer = 0;
		}
		byte stat3Level = Actor.statLevels[3];
		if ((stat3Level < 0 && needThreshold == 0) || (stat3Level <= -2 && needThreshold == 1)
				|| (stat3Level == -3 && needThreshold == 2)) {
			needAction = 11;
			idleTimer = 0;
		}
		if ((currentLevel == 0 || currentLevel == 1) && currentScene == 0 && Actor.statLevels[7] < -2
				&& Actor.worldCommand != 21) {
			if (petActor.flags[2] > 0)
				;
			else if (Actor.worldCommand != 69) {
				Actor.changeStat(7, 3000);
				needAction = 16;
			}
		}
		if (needAction == -1)
			return;
		if (activeActor != null) {
			activeActor.stopControl();
			activeActor = null;
		}
		if (activePartner != null) {
			activePartner.stopFollowing();
			activePartner = null;
		}
		startAction(needAction);
	}
	static final void startAction(int actionId) {
		encounterIndex = -1;
		pendingAction = actionId;
		Actor.setCommand(0);
	}
	static final void runScriptEntry(int entryIndex, int currentId) {
		if (scriptCooldown > 0)
			return;
		if (entryIndex - 1 >= scriptOffsets.length)
			return;
		int i = scriptOffsets[entryIndex - 1];
		byte recordCount = scriptData[i];
		i++;
		// each record is 9 bytes long; the first byte is the script step it belongs to
		for (int n = 0; n < recordCount; n++) {
			int k = i + n * 9;
			int stepId = scriptData[k] & 255;
			if (stepId != stage && stepId != 255)
				continue;
			int entryFlags = scriptData[k + 1];
			int flag = entryFlags & 1;
			if (((entryFlags >> 3) & 1) != 0) {
				if (warnedCheckpoint != checkpoint) {
					scriptCooldown = 3600;
					warnedCheckpoint = checkpoint;
					int rand = AudioPack.randomBetween(0, 3);
					showDialog(0, 142 + rand, -1, 0, 5, 2, -1, -1);
					return;
				}
			}
			if (((entryFlags >> 1) & 1) != 0)
				eventCount++;
			if (((entryFlags >> 2) & 1) != 0)
				checkpointPending = true;
			int spawnKind = (entryFlags >> 4) & 3;
			int spX = 0;
			int spY = 0;
			if (spawnKind == 1) {
				spX = 43008;
				spY = 43008;
			} else if (spawnKind == 2) {
				spX = 75776;
				spY = 22528;
			}
			if (spawnKind > 0)
				spawnActor(32, 0, 25, spX, spY, 0, 0, 0, 1);
			int textId = (scriptData[k + 2] & 255) | (scriptData[k + 3] << 8);
			int speaker = scriptData[k + 4];
			int layout = scriptData[k + 5];
			int dialogPos = layout & 7;
			int facing = ((layout >> 3) & 1) - 1;
			int anim = ((layout >> 4) & 15) - 1;
			int animVariant = 0;
			if (anim == 0) {
				anim = 33;
				animVariant = 2;
			} else if (anim == 5) {
				anim = 33;
				animVariant = 5;
			} else if (anim == 6) {
				anim = 33;
				animVariant = 6;
			}
			if (textId > -1) {
				dialogFlashState = facing;
				if (flag == 1)
					advanceOnClose = true;
				showDialog(0, textId, -1, 0, speaker, dialogPos, anim, animVariant);
				busy = true;
			} else {
				// With no text the step advances here. With text, bit 0 only sets advanceOnClose.
				if (flag == 1)
					stage++;
				if (checkpointPending) {
					checkpoint = stage;
					checkpointPending = false;
				}
			}
			int viewBits = scriptData[k + 6];
			int viewType = viewBits & 7;
			int actorId = (viewBits >> 3) & 15;
			Actor viewActor = null;
			if (actorId == 1)
				viewActor = foodBowl;
			else if (actorId == 2) {
				viewActor = waterBowl;
				flags |= 11;
			} else if (actorId == 3)
				viewActor = petActor;
			else if (actorId == 4)
				viewActor = ballToy;
			else if (actorId == 5)
				viewActor = heroActor;
			else if (actorId == 6)
				viewActor = discToy;
			int viewFlag = (viewBits >> 7) & 1;
			int targetFirst = scriptData[k + 7] & 255;
			if (targetFirst == 255) {
				targetFirst = currentId;
			}
			int targetSecond = scriptData[k + 8] & 255;
			if (targetSecond == 255) {
				targetSecond = currentId;
			}
			if (viewType != 0) {
				if (viewType == 5) {
					clearView();
					return;
				}
				setViewTarget(viewType, viewActor, targetFirst, targetSecond, viewFlag);
			}
			return;
		}
	}
	static final void startLevelEvents() {
		if (currentLevel == 0 && bossActive) {
			spawnActor(32, 0, 25, 43008, 43008, 0, 0, 0, 1);
			setViewTarget(3, null, 10, 10, 1);
			return;
		}
		switch (currentLevel) {
		// These level dialogs start even while the script cooldown runs.
		case 4:
			racePoints = 0;
			raceBonus = 0;
			raceTimeLeft = 0;
			rewardLevel = 0;
			startDialog(10, 131, cupLevel, 0, 132, 2);
			break;
		case 5:
			raceBonus = -1;
			raceTimeLeft = -1;
			rewardLevel = -1;
			startDialog(10, 139, cupLevel, 2, 140, 1);
			break;
		}
		if (scriptCooldown > 0)
			return;
		int viewMode = -1;
		int firstArg = -1;
		int secondArg = -1;
		switch (currentLevel) {
		case 0:
			switch (checkpoint) {
			default:
				break;
			case 5:
				viewMode = 3;
				firstArg = 10;
				secondArg = 5;
				break;
			case 9:
				Actor.changeStat(2, -Actor.stats[2]);
				break;
			case 11:
				Actor.changeStat(1, -Actor.stats[1]);
				viewMode = 1;
				firstArg = 1;
				break;
			case 20:
				Actor.changeStat(4, -Actor.stats[4]);
				// falls through
			case 21:
				viewMode = 3;
				firstArg = 0;
				secondArg = 6;
				break;
			case 18:
			case 25:
				viewMode = 3;
				firstArg = 11;
				secondArg = 12;
				break;
			case 13:
				viewMode = 3;
				firstArg = 7;
				secondArg = 1;
				break;
			case 29:
				viewMode = 1;
				firstArg = 3;
				break;
			case 31:
				viewMode = 1;
				firstArg = 4;
				break;
			case 30:
				if (finalCupWon)
					showNotice(89, 2);
				break;
			case 28:
				if (cupLevel >= 2)
					showNotice(94, 2);
				break;
			case 26:
				stage++;
				checkpoint = stage;
				// falls through
			case 27:
				showNotice(91, 3);
				break;
			case 24:
				showNotice(87, 2);
				break;
			}
			break;
		case 1:
			if (stage == 14 || stage == 15 || stage == 16 || stage == 17) {
				viewMode = 1;
				firstArg = 2;
			}
			switch (checkpoint) {
			case 18:
				viewMode = 3;
				firstArg = 5;
				secondArg = 1;
				break;
			case 25:
				viewMode = 3;
				firstArg = 5;
				secondArg = 1;
				break;
			case 20:
				viewMode = 3;
				firstArg = 7;
				secondArg = 20;
				break;
			case 29:
				viewMode = 1;
				firstArg = 3;
				break;
			case 31:
				viewMode = 1;
				firstArg = 4;
				break;
			}
			break;
		case 3:
			switch (checkpoint) {
			case 25:
				viewMode = 3;
				firstArg = 4;
				secondArg = 0;
				break;
			case 26:
				viewMode = 3;
				firstArg = 12;
				secondArg = 3;
				break;
			}
			break;
		}
		if (viewMode > -1)
			setViewTarget(viewMode, null, firstArg, secondArg, 0);
	}
	static final void leaveLevel(boolean useMenu) {
		int levelId = 0;
		if (useMenu)
			levelId = previousLevel;
		else
			levelId = currentLevel;
		if (firstLevelLeft == 0)
			firstLevelLeft = levelId;
		if (levelId == 0 && bossActive && bestTime > 0)
			bestTime--;
		// Level 1 rewinds stage to the last checkpoint while it is below 18.
		if (levelId == 1 && stage < 18)
			stage = checkpoint;
	}
	static final void initActors() {
		sprites = new SpriteNode[16];
		slotKind = new int[16];
		slotX = new int[16];
		slotY = new int[16];
		slotVelX = new int[16];
		slotVelY = new int[16];
		slotTimer = new int[16];
		slotLayer = new int[16];
		bounds = new int[4];
		for (int i = 0; i < 16; ++i) {
			sprites[i] = new SpriteNode(null, 0, 0, null);
			sprites[i].animation = -1;
			slotKind[i] = 0;
			slotX[i] = 0;
			slotY[i] = 0;
			slotVelX[i] = 0;
			slotVelY[i] = 0;
			slotTimer[i] = 0;
			slotLayer[i] = 0;
		}
		actorCount = 0;
	}
	static final int spawnActor(int spriteIndex, int animation, int type, int x,
			int y, int velX, int velY, int flags, int layer) {
		int index = 0;
		while (index < 16) {
			if (slotKind[index] == 0)
				break;
			index++;
		}
		if (index == 16)
			return -1;
		SpriteNode node = sprites[index];
		if (spriteIndex != -1)
			node.sprite = animations[spriteIndex];
		node.flags = flags;
		node.sortLayer = 0;
		node.animation = 0;
		node.animFrame = 0;
		node.frameTicks = 0;
		node.paletteIndex = 0;
		if (animation != -1)
			node.setAnimation(animation);
		// Only nodes with flag 32 are added to the sprite list. Their type picks the sortLayer value.
		if ((node.flags & 32) != 0) {
			switch (type) {
			case 1:
				node.sortLayer = 2;
				break;
			case 2:
				node.sortLayer = 3;
				break;
			case 3:
				node.sortLayer = 0;
				break;
			case 4:
				node.sortLayer = 0;
				break;
			case 10:
				node.sortLayer = 1;
				break;
			case 13:
				node.sortLayer = 0;
				break;
			case 16:
				node.sortLayer = 0;
				break;
			case 17:
				node.sortLayer = 0;
				break;
			case 21:
				node.sortLayer = 1;
				break;
			case 30:
				node.sortLayer = -1;
				break;
			case 31:
				node.sortLayer = 5;
				break;
			case 32:
				node.sortLayer = 1;
				break;
			case 5:
				node.sortLayer = 2;
				break;
			case 25:
				node.sortLayer = 2;
				break;
			case 9:
				node.sortLayer = 2;
				break;
			case 18:
				node.sortLayer = 2;
				break;
			case 19:
				node.sortLayer = 2;
				break;
			case 20:
				node.sortLayer = 2;
				break;
			}
			prependSprite(node);
		}
		slotKind[index] = type;
		slotX[index] = x;
		slotY[index] = y;
		slotVelX[index] = velX << 8;
		slotVelY[index] = velY << 8;
		slotTimer[index] = 0;
		slotLayer[index] = layer;
		if (type == 5) {
			slotTimer[index] = tick + AudioPack.randomBetween(20, 80);
		} else if (type == 10 && animation == -1) {
			slotTimer[index] = -1;
			node.animation = -1;
		} else if (type == 12) {
			slotTimer[index] = 10;
		}
		return index;
	}

	static final void drawSprite(int spriteIndex, int animation, int animFrame, int x, int y) {
		scratchNode.sprite = animations[spriteIndex];
		scratchNode.setAnimation(animation);
		scratchNode.animFrame = animFrame;
		int flags = scratchNode.flags;

		if (spriteIndex == 28) {
			if (animation == 4 || animation == 3) {
				int animFrameOffset = (scratchNode.sprite.animOffsets[animation] + animFrame) * 5;
				int frameId = scratchNode.sprite.animFrames[animFrameOffset] & 0xff;
				int partOffset = scratchNode.sprite.frameModuleStart[frameId] << 2;
				int moduleId = scratchNode.sprite.frameModules[partOffset] & 0xff;
				int moduleWidth = scratchNode.sprite.moduleWidths[moduleId] & 0xff;
				if (animation == 4) {
					x = 128 - (moduleWidth + 2);
				} else {
					x = 0 + (moduleWidth + 2);
				}
			}

		} else if (spriteIndex == 3) {
			if (animation == 3) {
				x = 128;
				scratchNode.flags = 1;
			} else if (animation == 4) {
				x = 0;
				scratchNode.flags = 1;
			}
		}

		scratchNode.offsetX = x << 8;
		scratchNode.offsetY = y << 8;
		scratchNode.draw(drawGraphics);

		// scratchNode is shared, so flags changed above for sprite 3 must be restored.
		scratchNode.flags = flags;
	}

	static final void drawFrame(int cornerFrame, int x0, int y0, int w, int h, int color) {
		drawGraphics.setColor(0x505068);
		// Edges stop short of the corners where the corner sprites, animations cornerFrame to
		// cornerFrame + 3, are drawn. The bottom edge is two pixels thick.
		drawGraphics.drawLine(x0 + 2, y0, x0 + w - 3, y0);
		drawGraphics.drawLine(x0 + 3, y0 + h - 2, x0 + w - 3, y0 + h - 2);
		drawGraphics.drawLine(x0 + 3, y0 + h - 1, x0 + w - 3, y0 + h - 1);
		drawGraphics.drawLine(x0, y0 + 2, x0, y0 + h - 4);
		drawGraphics.drawLine(x0 + w - 1, y0 + 2, x0 + w - 1, y0 + h - 4);
		drawGraphics.setColor(color);
		drawGraphics.fillRect(x0 + 1, y0 + 1, w - 2, h - 3);
		drawSprite(6, cornerFrame, 0, x0, y0);
		drawSprite(6, cornerFrame + 1, 0, (x0 + w) - 1, y0);
		drawSprite(6, cornerFrame + 2, 0, x0, (y0 + h) - 1);
		drawSprite(6, cornerFrame + 3, 0, (x0 + w) - 1, (y0 + h) - 1);
	}

	static final void drawMeter(int x, int y, int value, int oldValue, boolean isMood) {
		drawGraphics.setColor(0x889098);
		drawGraphics.fillRect(x, y, 25, 4);
		if (isMood) {
			drawGraphics.setColor(0xf8c078);
		} else {
			drawGraphics.setColor(0xe85050);
		}
		drawGraphics.fillRect(x, y, value, 4);
	}

	// flags bits: 1 right corner icon, 2 left corner icon, 4 top bar, 8 bottom bar
	static final void drawHud() throws Exception {
		drawGraphics.setClip(0, 0, 128, 128);
		if (dirty)
			flags = 127;

		scratchNode.paletteIndex = currentLevel;

		if (viewTargetMode == 1)
			flags |= 0xb;

		if (currentLevel == 6) {
			flags = 0;
			blinkingMeter = -1;
		}

		if (flags == 127 || blinkingMeter != -1) {
			if (blinkingMeter != -1)
				flags |= 4;
			drawGraphics.setColor(0x608898);
			drawGraphics.fillRect(0, 0, 128, 0xc);

			drawGraphics.setColor(0);
			drawGraphics.drawLine(0, 0x82, 128, 0x82);
			drawGraphics.setColor(0xffffff);
			drawGraphics.drawLine(0, 0x82, 128, 0x82);

			moodMeterFill = 0;
			foodMeterFill = 0;
			waterMeterFill = 0;
		}

		if (currentLevel == 6) {
			drawGraphics.setColor(0x50a038);
			drawGraphics.fillRect(0, 0, 128, 0x6c);
			drawGraphics.setColor(0x505068);
			drawGraphics.fillRect(0, 0x6c, 128, 0x14);

			drawSprite(3, 4, 0, 127, 127);
			flags = 0;
			scratchNode.paletteIndex = 0;
			return;
		}

		if ((flags & 8) != 0) {
			drawGraphics.setColor(hudColor);
			drawGraphics.fillRect(0, 0x6c, 128, 0x14);

			if (slotItems != null) {
				for (int i = 0; i < slotItems.length; i++) {
					// Slot k = length - 1 - i covers slots 0 to itemSlotCount - 1, spaced 23 px from
					// x = 14. The second loop then draws item icons over these same slots.
					if (i >= slotItems.length - itemSlotCount) {
						int index = 0;
						if (((slotItems.length - 1) - i) == selectedIndex && currentScene == 1) {
							index++;
						} else if ((slotFlash.animation != -1) && (slotFlash.sortLayer == (slotItems.length - 1) - i)) {
							slotFlash.drawFixed(drawGraphics);
							slotFlash.advanceFrame();
							if (slotFlash.isAnimationDone())
								slotFlash.animation = -1;
							continue;
						}
						drawSprite(3, index, 0, 0xe + ((slotItems.length - 1) - i) * 23, 126);
					}
				}

				for (int i = 0; i < slotItems.length && i < itemSlotCount; i++) {
					int index = 0 + slotItems[i] * 3;
					if (i == selectedIndex && currentScene == 1) {
						index++;
					} else if ((iconFlash.animation != -1) && (iconFlash.sortLayer == i)) {
						iconFlash.drawFixed(drawGraphics);
						iconFlash.advanceFrame();
						if (iconFlash.isAnimationDone())
							iconFlash.animation = -1;
						continue;
					}
					scratchNode.paletteIndex = 0;
					drawSprite(4, index, 0, 0xe + i * 23, 126);
					scratchNode.paletteIndex = currentLevel;
				}
			}
		}

		if ((flags & 1) != 0 && slotItems != null) {
			drawSprite(3, 3, 0, 0, 127);
		}

		if ((flags & 2) != 0) {
			drawSprite(3, 4, 0, 127, 127);
		}

		int moodFill = moodMeterFill;
		if ((flags & 4) != 0) {
			drawGraphics.setColor(0x383848);
			drawGraphics.fillRect(0, 0, 128, 0xc);

			moodMeterFill = -1;
			foodMeterFill = -1;
			waterMeterFill = -1;

			drawSprite(3, 5, 0, 0, 0);
			drawSprite(3, 6, 0, 0x2e, 0);
			drawSprite(3, 7, 0, 0x56, 0x0);

			// Actor.stats[6] is split into bands 0-500, 500-2000, 2000-3500, 3500-6500, 6500-8000
			// and 8000 up, each scaled to meterLength. For example, moodLevel 0, stats 5000 and
			// meterLength 25 give (1500 * 25) / 3000 = 12.
			int moodLevel = Actor.statLevels[6];
			if (moodLevel == -3) {
				moodFill = (Actor.stats[6] * meterLength) / 500;
			} else if (moodLevel == -2) {
				moodFill = ((Actor.stats[6] - 500) * meterLength) / 1500;
			} else if (moodLevel == -1) {
				moodFill = ((Actor.stats[6] - 2000) * meterLength) / 1500;
			} else if (moodLevel == 0) {
				moodFill = ((Actor.stats[6] - 3500) * meterLength) / 3000;
			} else if (moodLevel == 1) {
				moodFill = ((Actor.stats[6] - 6500) * meterLength) / 1500;
			} else {
				moodFill = ((Actor.stats[6] - 8000) * meterLength) / 2000;
			}

			moodLevel += 3;
			if (moodLevel < 5) {
				drawSprite(3, 9 + moodLevel, 0, 0, 0);
			}
		}

		if (moodMeterFill != moodFill || blinkingMeter != -1) {
			if (blinkingMeter == 2) {
				if ((tick % 4) < 2) {
					drawGraphics.setColor(0xffffff);
					drawGraphics.fillRect(0x12, 3, 0x1b, 6);
				}
			}

			drawMeter(0x13, 4, moodFill, moodMeterFill, true);
			moodMeterFill = moodFill;
		}

		// A stat is out of 10000, so 5000 with meterLength 25 gives a 12 px fill.
		int foodFill = (Actor.stats[0] * meterLength) / 10000;
		if (foodMeterFill != foodFill || blinkingMeter != -1) {
			if (blinkingMeter == 1) {
				if ((tick % 4) < 2) {
					drawGraphics.setClip(0, 0, 128, 0xc);
					drawGraphics.setColor(0xffffff);
					drawGraphics.fillRect(0x63, 3, 0x1b, 6);
				}
			}

			drawMeter(0x64, 4, foodFill, foodMeterFill, false);
			foodMeterFill = foodFill;
		}

		int waterFill = (Actor.stats[1] * meterLength) / 10000;
		if (waterMeterFill != waterFill) {
			drawMeter(0x3c, 4, waterFill, waterMeterFill, false);
			waterMeterFill = waterFill;
		}

		if (currentScene == 1) {
			if (flashIndex != -1)
				flashIndex = -1;
			drawGraphics.setClip(0, 0, 128, 128);

			int curX = 0xe + selectedIndex * 23;
			int curY = 126;
			cursor.offsetX = curX << 8;
			cursor.offsetY = curY << 8;
			cursor.draw(drawGraphics);
			cursor.advanceFrame();
		}

		flags = 0;
		scratchNode.paletteIndex = 0;

		if (currentScene != 1 && flags != 0x7f
				&& (currentLevel == 0 || currentLevel == 3 || currentLevel == 1)) {
			drawGraphics.setColor(hudColor);
			drawGraphics.drawLine(0, 0x6c, 128, 0x6c);
		}
	}

	static final void updateLeashWalk() throws Exception {
		if (frozen) {
			leashWalker.velX = 0;
			leashWalker.velY = 0;
			petActor.velX = 0;
			petActor.velY = 0;
			return;
		}

		int pressedDir = readHeldDirection();
		if ((keyStates[5] < 0)) {
			int touchedSlot = findTouchedActor();
			int r = tileAt(leashWalker.posX, leashWalker.posY);
			if (touchedSlot != -1 && (slotKind[touchedSlot] == 16 || slotKind[touchedSlot] == 17)) {

				bubbleActor.posX = slotX[touchedSlot];
				bubbleActor.posY = slotY[touchedSlot];
				heroActor.posX = bubbleActor.posX;
				heroActor.posY = bubbleActor.posY;

				heroActor.sprites[0].animation = -1;
				bubbleActor.sprites[0].setAnimation(4);
				slotTimer[touchedSlot] = 20;
				leashWalker.velX = leashWalker.velY = 0;
				heroActor.velX = heroActor.velY = 0;
				setScene(0);
				setCameraTarget(heroActor, 0, 0);
				Actor.setCommand(82);
				Actor.needsRebuild = true;
				return;
			}

			if (r > 2) {
				if (stage >= flagBytes[r - 3]) {
					r -= 3;
					if (102 + r == 107) {
						setScreen(40);
						return;
					}
					nextLevel = r;
					exitRequested = true;
					return;
				}
			}
		}

		if (pressedDir != -1) {
			boolean r = isPointFar(pressedDir, 12, 60 * 60);

			leashWalker.tryStep(pressedDir, r);
			if (r) {
				if (leashGauge == 100) {
					vibrateIfEnabled(400);
				}

				leashGauge -= 2;
				if (!petActor.isBusy()) {
					leashWalker.velX = 0;
					leashWalker.velY = 0;

				} else if (petActor.velX != 0) {
					if (!AudioPack.haveSameSign(petActor.velX, leashWalker.velX)) {
						leashWalker.velX = 0;
						leashWalker.velY = 0;
					}

				} else if (!AudioPack.haveSameSign(petActor.velY, leashWalker.velY)) {
					leashWalker.velX = 0;
					leashWalker.velY = 0;
				}
			}

		} else {
			leashGauge++;
			leashWalker.velX = 0;
			leashWalker.velY = 0;
		}

		if (anyChainFar(12, 60 * 60)) {
			if (tileAt(leashWalker.posX, leashWalker.posY) == 0) {
				Actor.requestMove(leashWalker.posX >> 8 >> 4, leashWalker.posY >> 8 >> 4, 69, 77, false);
			}
		}

		// leashGauge is capped at 100. It drains by 2 per update while stretched and refills by 1
		// otherwise; going below 0 refills it and runs scene 0 with command 82.
		if (leashGauge > 100) {
			leashGauge = 100;
			return;
		}

		if (leashGauge < 0) {
			leashGauge = 100;
			heroActor.state = 2;
			heroActor.clearSpriteFlags(-1, 1);
			leashWalker.velX = leashWalker.velY = 0;
			setScene(0);
			setCameraTarget(heroActor, 0, 0);
			Actor.setCommand(82);
			Actor.needsRebuild = true;
		}
	}

	static final void updateChain() throws Exception {
		int dir = trailLeader.direction;
		int pointAX = (trailLeader.posX + (directionOffsets[(dir << 1) + 0] << 8));
		int pointAY = (trailLeader.posY + (directionOffsets[(dir << 1) + 1] << 8));

		dir = trailFollower.direction;
		int pointBX = (trailFollower.posX + (directionOffsets[(dir << 1) + 0] << 8)) + (petLeashOffsets[(dir << 1) + 0] << 8);
		int pointBY = (trailFollower.posY + (directionOffsets[(dir << 1) + 1] << 8)) + (petLeashOffsets[(dir << 1) + 1] << 8);

		boolean moveA = ((((chainX[0] >> 8) == (pointAX >> 8)) && ((chainY[0] >> 8) == (pointAY >> 8))) == true) ? false
				: true;
		boolean moveB = ((((chainX[11] >> 8) == (pointBX >> 8)) && ((chainY[11] >> 8) == (pointBY >> 8))) == true)
				? false
				: true;

		if (!moveA && !moveB)
			return;

		int startIdx = moveA ? 0 : 11;
		int endIdx = moveA ? 11 : 0;
		int step = moveA ? 1 : -1;

		if (moveA) {
			chainX[0] = pointAX;
			chainY[0] = pointAY;
		} else {
			chainX[11] = pointBX;
			chainY[11] = pointBY;
		}

		boolean wasFar = isSegmentFar(12, 60 * 60);
		updateTrail(startIdx, endIdx, step);

		// If propagation pulled the far end off its anchor, it is pinned back and the trail is
		// rebuilt from that end. If that end moved and the chain was already stretched past 60 px,
		// trailLeader is dragged to the chain head; otherwise the head snaps back to trailLeader.
		if (((chainX[11] >> 8) != (pointBX >> 8)) || ((chainY[11] >> 8) != (pointBY >> 8))) {

			chainX[11] = pointBX;
			chainY[11] = pointBY;

			updateTrail(11, 0, -1);

			if (moveB && wasFar) {
				trailLeader.posX = chainX[0];
				trailLeader.posY = chainY[0];
				return;
			}
			chainX[0] = trailLeader.posX;
			chainY[0] = trailLeader.posY;
		}
	}

	static final boolean isSegmentFar(int segments, int limit) {
		int dx = ((chainX[0] - chainX[segments - 1]) >> 8);
		int dy = ((chainY[0] - chainY[segments - 1]) >> 8);

		if (dx * dx + dy * dy > limit) {
			return true;
		}

		return false;
	}

	static final boolean anyChainFar(int segments, int limit) {
		for (int idx = 0; idx < 4; idx++) {
			if (isPointFar(idx, segments, limit))
				return true;
		}
		return false;
	}

	static final boolean isPointFar(int dirIndex, int chainLen, int limit) {
		// An Actor.directionDeltas unit is 1024 in 8.8 fixed point, i.e. 4 pixels from trailLeader.
		int offX = Actor.directionDeltas[(dirIndex << 1) + 0] * 1024;
		int offY = Actor.directionDeltas[(dirIndex << 1) + 1] * 1024;

		int px = trailLeader.posX + offX;
		int py = trailLeader.posY + offY;

		int dx = (px >> 8) - (chainX[chainLen - 1] >> 8);
		int dy = (py >> 8) - (chainY[chainLen - 1] >> 8);

		if (dx * dx + dy * dy > limit) {
			return true;
		}
		return false;
	}

	static final void drawLeashBar() {
		if (currentScene == 0 || leashGauge == 100)
			return;

		if (dialogCountdown == -1 && dialogTimer == -1) {
			runScriptEntry(26, 0);
		}

		drawGraphics.setColor(0x505068);
		int barX = (leashWalker.sprites[0].offsetX >> 8);
		int barY = (leashWalker.sprites[0].offsetY >> 8);

		drawGraphics.fillRect(barX - 6 - 1, barY - 20 - 1, 16, 3);

		// The fill spans 0 to 13 px, so a timer of 50 gives 6. The bar is hidden when currentScene is
		// 0 or the timer is full.
		int fillW = (13 * leashGauge) / 100;
		drawGraphics.setColor(0xff0000);
		drawGraphics.drawLine(barX - 6, barY - 20, barX - 6 + fillW, barY - 20);
	}

	static final byte[] readBytes(int entryIndex) throws Exception {
		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		byte[] output = new byte[size = AudioPack.readPackInt()];
		for (int i = 0; i < size; i++)
			output[i] = (byte) AudioPack.readByte();
		return output;
	}

	static final int[] readInts(int entryIndex) throws Exception {
		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		int[] output = new int[size = AudioPack.readPackInt()];
		for (int i = 0; i < size; i++)
			output[i] = AudioPack.readPackInt();
		return output;
	}

	static final int[][] readIntGrid(int entryIndex) throws Exception {
		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		int[][] output = new int[size = AudioPack.readPackInt()][];
		for (int i = 0; i < size; i++) {
			int rowLength;
			if ((rowLength = AudioPack.readPackInt()) != 0) {
				output[i] = new int[rowLength];
				for (int j = 0; j < rowLength; j++)
					output[i][j] = AudioPack.readPackInt();
			}
		}
		return output;
	}

	// Collision values are nibbles, two per byte, looked up by tile index
	static final void loadCollisionMap(int entryIndex) throws Exception {
		AudioPack.openPack("/4");

		byte[] data = AudioPack.loadEntry(entryIndex);

		int size = (mapWidth * mapHeight);
		collisionMap = new byte[size];

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				int pos = x + y * mapWidth;
				int idx = tileData[pos] & 0xff;

				byte nibblePair = data[ idx >> 1];
				int nibble;

				if (((idx & 1) != 0))
					nibble = nibblePair & 0xf;
				else
					nibble = nibblePair >> 4 & 0xf;

				collisionMap[y * mapWidth + x] = (byte) nibble;
			}
		}

		AudioPack.closePack();
	}

	// A-Z map to 1..26, 0-9 to 27..36, extra glyphs from 37 on
	static final void buildCharTable(int mode, Sprite s) {
		// Unlisted characters, lowercase included, map to 0; 'C' gives 3 and '5' gives 32. A later
		// duplicate in specialChars overrides an earlier one.
		s.charMap = new byte[256];

		for (int i = 'A'; i <= 'Z'; i++)
			s.charMap[i] = (byte) (i - 'A' + 1);

		for (int i = '0'; i <= '9'; i++)
			s.charMap[i] = (byte) (i - '0' + 26 + 1);

		for (int i = 0; i < specialChars.length; i++)
			s.charMap[specialChars[i] & 0xff] = (byte) (37 + i);

	}

    // ── Main load dispatch ──

    static final void runLoadStep(int step) throws Exception {
        switch (step) {
        case 0: {
            if (runawayLevel > 0 && runawayLevel == currentLevel) {
                runawayLevel = 0;
            }
            if (Sprite.decodeBuffer == null) {
                Sprite.decodeBuffer = new int[4096];
            }
            loadLevelData(currentLevel);
            loadTables();
            if (currentLevel == 3) {
                AudioPack.openPack("/11");
                byte[] spawnOverrides = readBytes(4);
                AudioPack.closePack();
                for (int i = 0; i < spawnOverrides.length / 3; i++) {
                    if (spawnOverrides[i * 3] == previousLevel) {
                        eventFlags[31] = spawnOverrides[i * 3 + 1];
                        eventFlags[32] = spawnOverrides[i * 3 + 2];
                    }
                }
            }
            paused = false; exitRequested = false; nextLevel = -1; advanceOnClose = false;
            checkpointPending = false; busy = false; hasIcon = false;
            // bestTime is later used as the palette for sprite 15 in step 5, so this bump must come
            // before that step.
            if (currentLevel == 0 && bossActive) { bestTime++; }
            break;
        }
        case 1: {
            byte assetId = spriteScript[byteOffset++];
            loadSprite(assetId);
            // repeat this step until the whole script is consumed
            if (byteOffset < spriteScript.length) { phase--; }
            else { AudioPack.closePack(); byteOffset = 0; }
            break;
        }
        case 2: {
            int tileSetEntry = eventFlags[20];
            int collisionEntry = eventFlags[23];
            int gridEntry = eventFlags[21];
            loadTileImages(tileSetEntry);
            if (gridEntry != -1) { tileData = loadTileGrid(gridEntry, gridEntry + 1); }
            AudioPack.closePack();
            if (collisionEntry != -1) { loadCollisionMap(collisionEntry); }
            break;
        }
        case 3: { initBuffers(); byteOffset = 0; break; }
        case 4: {
            if (eventFlags[0] == 0 && eventFlags[5] != 0 && runawayLevel <= 0) { Actor.allocPath(); }
            break;
        }
        case 5: {
            byte assetId = spriteScript[byteOffset++];
            // Palette choice per sprite: 27 uses palette 1, 3 uses the level number, 15 uses bestTime,
            // other ids above 2 use palette 0, and ids 0 to 2 fall through to coatPalette.
            if (assetId == 27) { buildSpritePalette(assetId, 1, true); }
            else if (assetId == 1 && currentLevel == 6) {
                buildSpritePalette(assetId, 0, false);
                buildSpritePalette(assetId, 2, false);
            } else if (assetId == 2 && currentLevel == 4) {
                // Level 4 builds six palettes of sprite 2, and only the last one gets true. This
                // branch must stay ahead of the catch-all for sprites 0 to 2 below.
                for (int li = 0; li < 6; li++) {
                    buildSpritePalette(assetId, li, li == 5);
                }
            } else if (assetId == 3) { buildSpritePalette(assetId, currentLevel, true); }
            else if (assetId == 15) { buildSpritePalette(assetId, bestTime, true); }
            else if (assetId != 2 && assetId != 1 && assetId != 0) { buildSpritePalette(assetId, 0, true); }
            else { buildSpritePalette(assetId, coatPalette, true); }
            if (byteOffset < spriteScript.length) { phase--; }
            else { byteOffset = 0; spriteScript = null; Sprite.decodeBuffer = null; System.gc(); }
            break;
        }
        case 6: {
            if (soundScript == null) { break; }
            byte assetId = soundScript[byteOffset++];
            AudioPack.loadClip("/10", assetId);
            if (byteOffset < soundScript.length) { phase--; }
            else { AudioPack.closePack(); byteOffset = 0; }
            break;
        }
        case 7: { AudioPack.loadStrings("/5", 2); byteOffset = 0; break; }
        case 8: { AudioPack.loadCurves("/6", 0, 1, -1); break; }
        case 9: { font = animations[27]; buildCharTable(0, font); AudioPack.closePack(); break; }
        case 10: {
            if (eventFlags[3] != 0 && runawayLevel <= 0) { closeUpPet = new Actor(3, 6); closeUpPet.init(0, 93, 91); }
            if (eventFlags[4] != 0 && runawayLevel <= 0) { screenPup = new Actor(0, 6); screenPup.init(0, 0, 0); }
            if (eventFlags[5] != 0 && runawayLevel <= 0) {
                int px = eventFlags[31] * 16 + 8, py = eventFlags[32] * 16 + 8;
                int spriteIdx = 0, mode = 0;
                // This sprite and mode choice is repeated in restartLevel; the two must stay in
                // step.
                if (currentLevel == 4) { spriteIdx = 20; mode = 2; }
                else if (currentLevel == 5) { spriteIdx = 23; mode = 2; }
                else { spriteIdx = 1; mode = 8; }
                petActor = new Actor(spriteIdx, mode);
                petActor.init(0, px, py);
            }
            if (eventFlags[0] == 0 && runawayLevel <= 0) {
                Actor.reset(); Actor.pathReady = false; menuY = -1; menuSelect = -1;
            }
            break;
        }
        case 11: {
            int itemX = eventFlags[29] * 16 + 8, itemY = eventFlags[30] * 16 + 8;
            int heroX = eventFlags[27] * 16 + 8, heroY = eventFlags[28] * 16 + 8;
            if (eventFlags[7] != 0) { foodBowlPartner = new Actor(4, 2); foodBowlPartner.init(0, -1, -1); foodBowl = new Actor(5, 2); foodBowl.init(0, itemX, itemY); }
            if (eventFlags[8] != 0) { waterBowlPartner = new Actor(6, 2); waterBowlPartner.init(0, -1, -1); waterBowl = new Actor(7, 2); waterBowl.init(0, itemX, itemY); }
            if (eventFlags[9] != 0) { discPartner = new Actor(10, 2); discPartner.init(0, -1, -1); discToy = new Actor(11, 2); discToy.init(0, itemX, itemY); }
            if (currentLevel == 0 || currentLevel == 1) { stickPartner = new Actor(25, 2); stickPartner.init(0, -1, -1); stickToy = new Actor(26, 2); stickToy.init(0, itemX, itemY); }
            if (eventFlags[10] != 0) { ballPartner = new Actor(8, 2); ballPartner.init(0, -1, -1); ballToy = new Actor(9, 2); ballToy.init(0, itemX, itemY); }
            if (eventFlags[11] != 0) { heroActor = new Actor(13, 1); heroActor.init(0, heroX, heroY); }
            if (eventFlags[12] != 0) {
                // Spawns two tiles left of the pet's spawn. With tile 5 that is (5 - 2)*16 + 8 =
                // 56.
                int walkerX = (eventFlags[31] - 2) * 16 + 8, walkerY = eventFlags[32] * 16 + 8;
                leashWalker = new Actor(14, 1); leashWalker.init(0, walkerX, walkerY); heartTimer = 100;
            }
            if (eventFlags[13] != 0) { tugGaugeSprite = new SpriteNode(null, 0, 0, null); pullCount = 0; }
            if (eventFlags[14] != 0) { tugPuller = new Actor(16, 1); tugPuller.init(0, -1, -1); ropeCarrier = new Actor(17, 1); ropeCarrier.init(0, itemX, itemY); }
            if (eventFlags[15] != 0) { bubbleActor = new Actor(19, 1); bubbleActor.init(0, itemX, itemY); }
            activePartner = null; activeActor = null;
            break;
        }
        case 12: {
            cachedTileX = -1; cachedTileY = -1; cachedPixelX = -1; frozen = false;
            if (currentLevel == 6) { selectArea(2); } else { selectArea(0); }
            // The park opens with the leash in hand and no strain on it.
            if (runawayLevel < 0 && currentLevel == 3) { setScene(8); leashGauge = 100; }
            else if (currentLevel == 2) { setScene(10); }
            else { setScene(0); }
            break;
        }
        case 13: { if (eventFlags[0] == 0 && runawayLevel <= 0) { } break; }
        case 14: {
            depthSorting = eventFlags[24] != 0;
            if (eventFlags[5] != 0) {
                if (eventFlags[0] != 0 && runawayLevel <= 0) { setCameraTarget(petActor, 0, 0); }
                else if (runawayLevel < 0 && currentLevel == 3) { setCameraTarget(leashWalker, 0, 0); }
                else if (currentLevel == 2) { setCameraTarget(ropeCarrier, 0, 0); }
                else { setCameraTarget(heroActor, 0, 0); }
            }
            viewX = 0; viewY = 0;
            // center the view on the camera target (fixed point, 8 fractional bits)
            if (cameraActor != null) { viewX = cameraActor.posX + cameraShiftX - 24576; viewY = cameraActor.posY + cameraShiftY - 18432; }
            if (viewX < 0) { viewX = 0; }
            if (viewY < 0) { viewY = 0; }
            maxViewX = mapWidth * 16 - 192 << 8; maxViewY = mapHeight * 16 - 144 << 8;
            if (maxViewX < 0) { maxViewX = 0; }
            if (maxViewY < 0) { maxViewY = 0; }
            if (viewX < 0) { viewX = 0; } else if (viewX > maxViewX) { viewX = maxViewX; }
            if (viewY < 0) { viewY = 0; } else if (viewY > maxViewY) { viewY = maxViewY; }
            mapScreenWidth = 128 < mapWidth * 11 ? 128 : mapWidth * 11;
            mapScreenHeight = 96 < mapHeight * 11 ? 96 : mapHeight * 11;
            break;
        }
        case 15: {
            flags = 127; moodMeterFill = 0; foodMeterFill = 0; waterMeterFill = 0;
            scratchNode = new SpriteNode(animations[3], 0, 0, null); scratchNode.animation = -1;
            idleHint = new SpriteNode(animations[6], 0, 0, null); idleHint.animation = -1;
            overlaySprite = new SpriteNode(animations[33], 0, 0, null); overlaySprite.animation = -1;
            meterLength = 25; scratchNode.setAnimation(0); scratchNode.getOffsetBounds(); blinkingMeter = -1;
            slotFlash = new SpriteNode(animations[3], 0, 0, null);
            iconFlash = new SpriteNode(animations[4], 0, 0, null);
            slotFlash.animation = -1; iconFlash.animation = -1;
            dialogTimer = -1; dialogCountdown = -1; dialogType = -1; pendingNotice = -1;
            break;
        }
        case 16: {
            selectedIndex = 0; flashIndex = -1;
            if (eventFlags[16] != 0) {
                aimSprite = new SpriteNode(animations[9], 0, 0, null);
                aimSprite.animation = -1; throwAim = 0;
            }
            break;
        }
        case 17: {
            if (eventFlags[17] != 0) { meterNeedle = new SpriteNode(animations[8], 11, 150, null); meterNeedle.animation = -1; }
            throwPower = -1; meterSpeed = 4; fullPower = false; powerStep = 1;
            break;
        }
        case 18: {
            if (eventFlags[18] != 0) { cursor = new SpriteNode(animations[7], 0, 0, null); cursor.animation = -1; }
            handX = 0; handY = 0; handReturnY = -1; cursorIndex = -1;
            break;
        }
        case 19: {
            setFollowMode(0);
            if (eventFlags[19] != 0 && runawayLevel <= 0) {
                chainX = new int[12]; chainY = new int[12];
                if (currentLevel == 3) { setFollowMode(4); setLeaderAndFollower(leashWalker, petActor); fillTrail(12); }
            }
            break;
        }
        case 21: {
            initActors(); actorCount = 0;
            viewMarker = new SpriteNode(animations[31], 0, 0, null);
            viewTargetMode = 0; focusActor = null;
            break;
        }
        case 22: {
            if (eventFlags[25] != 0) { spawnRandomPickups(); }
            if (eventFlags[26] != 0) { spawnRandomSprites(); }
            break;
        }
        default:
            break;
        }
        System.gc();
    }

    // ── Asset release ──

    static final void releaseAssets() throws Exception {
        leaveLevel(true);
        if (soundScript != null) {
            for (int i = 0; i < soundScript.length; i++) { AudioPack.stopSound(soundScript[i]); }
            AudioPack.muteSound(0); AudioPack.muteSound(1); soundScript = null;
        }
        tileData = null;
        if (tileImages != null) { for (int i = 0; i < tileImages.length; i++) { tileImages[i] = null; } tileImages = null; }
        // removeSprite unlinks the head, so keep taking the new head until the list is empty
        for (SpriteNode s = spriteListHead; s != null; s = spriteListHead) { removeSprite(s); }
        spriteListHead = null;
        font = null; slotFlash = null; iconFlash = null; slotItems = null;
        scratchNode = null; idleHint = null; hintAnchor = null;
        leftKnob = null; rightKnob = null; effectSprite2 = null;
        nameChars = null; textBuffer = null; overlaySprite = null; tugGaugeSprite = null;
        aimSprite = null; meterNeedle = null; cursor = null; chainX = null; chainY = null;
        trailLeader = null; trailFollower = null; viewMarker = null; collisionMap = null;
        eventFlags = null; cameraActor = null; activePartner = null; activeActor = null; focusActor = null;
        if (screenPup != null) { screenPup.releaseSprites(); screenPup = null; }
        if (petActor != null) { petActor.releaseSprites(); petActor = null; }
        if (closeUpPet != null) { closeUpPet.releaseSprites(); closeUpPet = null; }
        if (foodBowlPartner != null) { foodBowlPartner.releaseSprites(); foodBowlPartner = null; }
        if (foodBowl != null) { foodBowl.releaseSprites(); foodBowl = null; }
        if (waterBowlPartner != null) { waterBowlPartner.releaseSprites(); waterBowlPartner = null; }
        if (waterBowl != null) { waterBowl.releaseSprites(); waterBowl = null; }
        if (ballPartner != null) { ballPartner.releaseSprites(); ballPartner = null; }
        if (ballToy != null) { ballToy.releaseSprites(); ballToy = null; }
        if (discPartner != null) { discPartner.releaseSprites(); discPartner = null; }
        if (discToy != null) { discToy.releaseSprites(); discToy = null; }
        if (stickPartner != null) { stickPartner.releaseSprites(); stickPartner = null; }
        if (stickToy != null) { stickToy.releaseSprites(); stickToy = null; }
        if (heroActor != null) { heroActor.releaseSprites(); heroActor = null; }
        if (leashWalker != null) { leashWalker.releaseSprites(); leashWalker = null; }
        if (tugPuller != null) { tugPuller.releaseSprites(); tugPuller = null; }
        if (ropeCarrier != null) { ropeCarrier.releaseSprites(); ropeCarrier = null; }
        if (bubbleActor != null) { bubbleActor.releaseSprites(); bubbleActor = null; }
        if (sprites != null) { for (int i = 0; i < sprites.length; i++) { sprites[i] = null; } sprites = null; }
        slotKind = null; slotX = null; slotY = null; slotVelX = null;
        slotVelY = null; slotTimer = null; slotLayer = null; bounds = null;
        Actor.pathNodes = null; Actor.pathParents = null; Actor.pathCosts = null;
        Actor.pathQueue = null; Actor.pathVisited = null; Actor.pathResult = null; Actor.markers = null;
        for (int i = 0; i < animations.length; i++) { animations[i] = null; }
        AudioPack.clearCurves(); AudioPack.clearStrings(); System.gc();
    }

    // ── Scene reset ──

    static final void restartLevel() throws Exception {
        for (SpriteNode s = spriteListHead; s != null; s = spriteListHead) { removeSprite(s); }
        spriteListHead = null;
        for (int i = 0; i < 16; i++) {
            sprites[i].animation = -1;
            slotKind[i] = 0; slotX[i] = 0; slotY[i] = 0;
            slotVelX[i] = 0; slotVelY[i] = 0; slotTimer[i] = 0; slotLayer[i] = 0;
        }
        actorCount = 0;
        if (ballPartner != null) { ballPartner.releaseSprites(); ballPartner = null; }
        if (ballToy != null) { ballToy.releaseSprites(); ballToy = null; }
        if (petActor != null) { petActor.releaseSprites(); petActor = null; }
        if (eventFlags[5] != 0) {
            int px = eventFlags[31] * 16 + 8, py = eventFlags[32] * 16 + 8;
            int spriteIdx = 0, mode = 0;
            if (currentLevel == 4) { spriteIdx = 20; mode = 2; }
            else if (currentLevel == 5) { spriteIdx = 23; mode = 2; }
            else { spriteIdx = 1; mode = 8; }
            petActor = new Actor(spriteIdx, mode);
            petActor.init(0, px, py);
        }
        // When flag 5 is zero, petActor is null here and the camera target is set to null.
        setCameraTarget(petActor, 0, 0); viewX = 0; viewY = 0;
    }

    // ── Stage init helpers ──

    static final void loadMenuStep(int step) throws Exception {
        switch (step) {
        case 0:
            Sprite.decodeBuffer = new int[4096]; loadSprite(6); loadSprite(27); loadSprite(28); AudioPack.closePack();
            break;
        case 1:
            font = animations[27]; buildCharTable(0, font); AudioPack.closePack();
            break;
        case 2:
            paused = false; loadImage(1); loadImage(2);
            loadSprite(0); buildSpritePalette(0, 0, false); animations[0].releaseMasks();
            backdropWalker = new SpriteNode(animations[0], 0, 0, null); backdropWalker.setAnimation(2);
            backdropWalker.offsetX = 16384; backdropWalker.offsetY = 17408;
            backdropSitter = new SpriteNode(animations[0], 0, 0, null); backdropSitter.setAnimation(20);
            backdropSitter.offsetX = 16384; backdropSitter.offsetY = 17408;
            AudioPack.closePack();
            break;
        case 3: AudioPack.loadStrings("/5", 0); break;
        case 4:
            buildSpritePalette(6, 0, true); buildSpritePalette(27, 0, false); buildSpritePalette(27, 2, false);
            buildSpritePalette(27, 3, false); buildSpritePalette(27, 4, true); buildSpritePalette(28, 0, true);
            leftKnob = new SpriteNode(animations[28], 0, 0, null);
            rightKnob = new SpriteNode(animations[28], 0, 0, null);
            scratchNode = new SpriteNode(null, 0, 0, null);
            Sprite.decodeBuffer = null; System.gc();
            break;
        case 5: AudioPack.loadClip("/10", 0); AudioPack.loadClip("/10", 12); break;
        default:
            break;
        }
    }

    /**
     * Frees exactly what loadMenuStep loaded: sprites 0, 6, 27 and 28, images 1 and 2, the strings,
     * and clips 0 and 12.
     */
    static final void unloadMenuAssets() throws Exception {
        font = null; leftKnob = null; rightKnob = null; scratchNode = null;
        animations[6] = null; animations[27] = null; animations[28] = null;
        images[1] = null; images[2] = null; animations[0] = null;
        backdropWalker = null; backdropSitter = null;
        AudioPack.clearStrings(); AudioPack.stopSound(0); AudioPack.stopSound(12);
        AudioPack.muteSound(0); AudioPack.muteSound(1); System.gc();
    }

    // ── Resource loaders ──

    static final void loadImage(int idx) throws Exception {
        AudioPack.openPack("/8");
        byte[] data = AudioPack.loadEntry(idx);
        images[idx] = Image.createImage(data, 0, data.length);
    }

    static final void loadLevelData(int levelIdx) throws Exception {
        AudioPack.openPack("/7");
        byte[] data = AudioPack.loadEntry(levelIdx);
        AudioPack.closePack();
        int o = 0; o++;
        byte count;
        if ((count = data[0]) > 0) {
            spriteScript = new byte[count];
            for (int i = 0; i < count; i++) { spriteScript[i] = data[o++]; }
        }
        if ((count = data[o++]) > 0) {
            soundScript = new byte[count];
            for (int i = 0; i < count; i++) { soundScript[i] = data[o++]; }
        }
        levelMusic = data[o++];
        eventFlags = new byte[35];
        for (int i = 0; i <= 32; i++) { eventFlags[i] = data[o++]; }
        int colorIdx = 0;
        if (levelIdx == 2) { colorIdx = 1; }
        count = data[o++];
        int r = 0, g = 0, blue = 0;
        for (int i = 0; i < count; i++) {
            if (i == colorIdx) { r = data[o++] & 0xFF; g = data[o++] & 0xFF; blue = data[o++] & 0xFF; }
            else { o += 3; }
        }
        hudColor = r << 16 | g << 8 | blue & 0xFF;
        itemSlotCount = data[o++];
        int itemCount;
        if ((itemCount = itemSlotCount) > 0) {
            // The file's count only sizes slotItems. itemSlotCount itself is set from stage: below 11
            // gives 1; 11 and 12 give 2; from 13 (from 18 on level 0) it is 3 up to 28, 4 for 29
            // and 30, and 5 from 31. Otherwise it is 2.
            if (stage < 11) { itemSlotCount = 1; }
            else if (stage >= 13 && (currentLevel != 0 || stage >= 18)) {
                if (stage < 29) { itemSlotCount = 3; } else if (stage < 31) { itemSlotCount = 4; } else { itemSlotCount = 5; }
            } else { itemSlotCount = 2; }
            slotItems = new byte[itemCount];
            for (int i = 0; i < itemCount; i++) { slotItems[i] = data[o++]; }
        }
        if ((count = data[o++]) > 0) {
            Actor.markers = new short[count * 2];
            for (int i = 0; i < count; i++) {
                Actor.markers[(i << 1) + 0] = AudioPack.readShortAt(data, o); o += 2;
                Actor.markers[(i << 1) + 1] = AudioPack.readShortAt(data, o); o += 2;
            }
        }
        short waypointCount = AudioPack.readShortAt(data, o); o += 2;
        byte type = 0;
        if (waypointCount > 0) { type = data[o++]; }
        if (waypointCount > 0) {
            Actor.waypointsAlt = new short[waypointCount];
            for (int i = 0; i < waypointCount; i++) {
                if (type == 0) { Actor.waypointsAlt[i] = (short)(data[o++] & 0xFF); }
                else { Actor.waypointsAlt[i] = AudioPack.readShortAt(data, o); o += 2; }
            }
        }
        if ((count = data[o++]) > 0) {
            entries = new byte[count * 3];
            for (int i = 0; i < count; i++) {
                entries[i * 3 + 0] = data[o++]; entries[i * 3 + 1] = data[o++]; entries[i * 3 + 2] = data[o++];
            }
        }
        idleTimer = 0;
    }

    static final void loadTables() throws Exception {
        AudioPack.openPack("/9");
        byte[] data = AudioPack.loadEntry(0);
        AudioPack.closePack();
        int o = 0; o++;
        byte count;
        scriptOffsets = new short[count = data[0]];
        for (int i = 0; i < count; i++) { scriptOffsets[i] = AudioPack.readShortAt(data, o); o += 2; }
        scriptData = new byte[data.length - o];
        for (int i = o; i < data.length; i++) { scriptData[i - o] = data[i]; }
    }

    static final void loadSprite(int idx) throws Exception {
        if (idx < 3) { AudioPack.openPack("/1"); } else { AudioPack.openPack("/0"); }
        byte[] data = AudioPack.loadEntry(idx);
        animations[idx] = new Sprite(); animations[idx].load(data, 0);
    }

static final void buildSpritePalette(int index, int palette, boolean reset) {
        animations[index].buildPaletteImages(palette, 0, -1, -1, false);
        if (reset) {
            animations[index].clear();
        }
    }
static final byte[] loadTileGrid(int id, int section) throws Exception {
        AudioPack.openPack("/2");
        AudioPack.seekEntry(id);
        mapWidth = AudioPack.readUnsignedByte();
        mapHeight = AudioPack.readUnsignedByte();

        int count;
        int[] palette = new int[count = AudioPack.readUnsignedByte()];
        for (int idx = 0; idx < count; idx++) {
            palette[idx] = AudioPack.readUnsignedShort();
        }

        AudioPack.seekEntry(section);
        byte[] grid = new byte[mapWidth * mapHeight];

        for (int idx = 0; idx < grid.length; idx++) {
            grid[idx] = (byte) palette[AudioPack.readUnsignedByte()];
        }
        return grid;
    }
/**
 * Level 2 takes palette 1 of the sprite set; every other level takes palette 0.
 */
static final void loadTileImages(int id) throws Exception {
        AudioPack.openPack("/3");
        byte[] bytes = AudioPack.loadEntry(id);
        Sprite loader;
        (loader = new Sprite()).load(bytes, 0);
        int palette = 0;
        if (currentLevel == 2) {
            palette = 1;
        }
        loader.buildPaletteImages(palette, 0, -1, -1);
        tileImages = loader.images[palette];
        AudioPack.closePack();
    }
static final int readMenuInput(int count) {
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
        int rowH = (font.moduleHeights[0] & 255) + 1;
        drawGraphics.setColor(16768411);
        drawGraphics.fillRect(x + offX, y + offY + cursorIndex * rowH, 97, 10);
        drawGraphics.setColor(16298096);
        drawGraphics.fillRect(x + offX, y + offY + cursorIndex * rowH + 10 - 2, 97, 2);
        drawGraphics.setColor(9451804);
        drawGraphics.drawRect(x + offX, y + offY + cursorIndex * rowH, 97, 10);
        leftKnob.offsetX = x + offX << 8;
        leftKnob.offsetY = y + offY + cursorIndex * rowH << 8;
        leftKnob.draw(drawGraphics);
        leftKnob.advanceFrame();
        rightKnob.offsetX = (x + offX) + 97 << 8;
        rightKnob.offsetY = y + offY + cursorIndex * rowH << 8;
        rightKnob.draw(drawGraphics);
        rightKnob.advanceFrame();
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
 * Maps soundLevel 0..3 to option levels 0, 1, 3 and 5. Any other value leaves
 * AudioPack.volume unchanged.
 */
static final void applyOptionLevel() {
        int level = 0;
        switch (soundLevel) {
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
        AudioPack.volume = level;
    }
static final void updateItemControl() {
        if (frozen) {
            return;
        }
        Actor target;
        int moved = 0;
        int pressedDir = readHeldDirection();
        int otherY;
        if (keyStates[5] < 0) {
            // positions are 8.8 fixed point, tiles are 16 pixels wide
            int tileX = petActor.posX >> 8 >> 4;
            int tileY = petActor.posY >> 8 >> 4;
            int otherTileX = activeActor.posX >> 8 >> 4;
            int otherTileY = activeActor.posY >> 8 >> 4;
            if (tileX == otherTileX && tileY == otherTileY) {
                return;
            }
            if (activeActor.isBusy()) {
                return;
            }
            // When the other bowl is in a state other than 0 or 1 and
            // stands on the target tile, the move is refused, so the two never end up on one tile.
            if ((activeActor == foodBowl || activeActor == waterBowl) && (target = activeActor == foodBowl ? waterBowl : foodBowl).state != 0 && target.state != 1) {
                int otherX = target.posX >> 8 >> 4;
                otherY = target.posY >> 8 >> 4;
                if (otherX == otherTileX && otherY == otherTileY) {
                    return;
                }
            }
            moved = 1;
            // pressedDir -1 skips the tryStep below.
            pressedDir = -1;
            activeActor.endCommand();
            if (activeActor.typeId == 9) {
                Actor.requestMove(otherTileX, otherTileY, 69, 77, false);
            }
            // Reaching discToy at stage 29, or stickToy at stage 31, advances the stage and
            // stores it as the checkpoint.
            if (activeActor == discToy && stage == 29 || activeActor == stickToy && stage == 31) {
                clearView();
                checkpoint = ++stage;
            }
        } else if (keyStates[6] < 0 && dialogCountdown == -1 && stage > 3 && activeActor.state == 3) {
            if (stage != 4 || activeActor.typeId != 5) {
                if (stage == 11 && activeActor.typeId == 7) {
                    setViewTarget(1, null, 1, 0, 0);
                    viewTargetMode = Math.abs(viewTargetMode);
                } else if ((stage == 15 || stage == 14) && activeActor.typeId == 9) {
                    stage = 14;
                    setViewTarget(1, null, 2, 0, 0);
                    viewTargetMode = Math.abs(viewTargetMode);
                }
            } else {
                stage--;
                setViewTarget(1, null, 0, 0, 0);
                viewTargetMode = Math.abs(viewTargetMode);
            }
            if (activeActor == discToy && stage == 29) {
                setViewTarget(1, null, 3, 0, 0);
                viewTargetMode = Math.abs(viewTargetMode);
            }
            if (activeActor == stickToy && stage == 31) {
                setViewTarget(1, null, 4, 0, 0);
                viewTargetMode = Math.abs(viewTargetMode);
            }
            resetScene();
            return;
        } else {
            // Without input, a move to the active actor's own tile is requested again each time
            // idleMoveTimer drops below 0, which is 101 ticks after it was set to 100.
            idleMoveTimer--;
            if (idleMoveTimer < 0) {
                idleMoveTimer = 100;
                Actor.requestMove(activeActor.posX >> 8 >> 4, activeActor.posY >> 8 >> 4, 69, 77, false);
            }
        }
        if (pressedDir != -1 && activeActor.state == 3) {
            activeActor.tryStep(pressedDir, true);
            idleMoveTimer = 100;
            moved = 1;
        }

        // Same idle countdown as in updateCloseUp, but ending on animation 11.
        if (moved != 0) {
            if (idleHint.animation != -1) {
                idleHint.animation = -1;
                idleHintTimer = 60;
            }
        } else {
            idleHintTimer--;
            if (idleHintTimer < 0) {
                idleHint.setAnimation(11);
            }
        }
    }
/**
 * activeActor and activePartner are reset and set to null before the scene changes, and the
 * idle countdown restarts at 60.
 */
static final void resetScene() {
        if (activeActor != null) {
            activeActor.stopFollowing();
            activeActor = null;
        }
        if (activePartner != null) {
            activePartner.stopFollowing();
            activePartner = null;
        }
        setScene(0);
        setCameraTarget(heroActor, 0, 0);
        if (idleHint != null) {
            idleHint.animation = -1;
            idleHintTimer = 60;
        }
    }
static final void checkTriggers() {
        if (Actor.needsRebuild || Actor.moving || Actor.worldCommand != 77) {
            return;
        }
        if (Actor.worldCommand == 72 || Actor.worldCommand == 74) {
            return;
        }
        if (frozen) {
            return;
        }
        if ((tick & 0xFF) != 0) {
            return;
        }
        if (currentScene != 0) {
            return;
        }
        int triggered = 0;
        int targetCommand = 0;
        // The food bowl is checked first, so when both qualify only the food bowl is taken. The
        // old activeActor is set idle and the old activePartner reset before the new pair is
        // assigned.
        if (foodBowl != null && foodBowl.state == 7 && Actor.statLevels[0] < 0) {
            if (activeActor != null) {
                activeActor.stopControl();
            }
            if (activePartner != null) {
                activePartner.stopFollowing();
            }
            activeActor = foodBowl;
            activePartner = foodBowlPartner;
            targetCommand = 72;
            triggered = 1;
        } else if (waterBowl != null && waterBowl.state == 7 && Actor.statLevels[1] < 0) {
            if (activeActor != null) {
                activeActor.stopControl();
            }
            if (activePartner != null) {
                activePartner.stopFollowing();
            }
            activeActor = waterBowl;
            activePartner = waterBowlPartner;
            targetCommand = 74;
            triggered = 1;
        }
        if (triggered != 0) {
            Actor.requestMove(activeActor.posX >> 8 >> 4, activeActor.posY >> 8 >> 4, targetCommand, 46, true);
        }
    }
/**
 * true stores the current screen in returnScreen and opens screen 35; false goes back to the
 * stored screen. returnScreen must be written before setScreen so the old screen is kept.
 */
static final void changeScreen(boolean openMenu) throws Exception {
        if (openMenu) {
            returnScreen = screen;
            setScreen(35);
        } else {
            setScreen(returnScreen);
        }
        if (screen == 35) {
            cursorIndex = 0;
            paused = true;
            AudioPack.pauseSound(0);
        } else {
            if (eventFlags != null && eventFlags[0] != 1) {
                flags = 127;
            }
            if (returnScreen != 34) {
                paused = false;
            }
            AudioPack.resumeSound(0);
        }
        clearKeys();
    }
static final void updateMenu() throws Exception {
        if (screen != 35 && screen != 36) {
            return;
        }
        // Screen 35 lists 5 rows, or 6 when statEditorUnlocked. Screen 36 is a two-row confirm.
        int optionCount = screen == 35 ? 5 : 2;
        if (statEditorUnlocked && screen == 35) {
            optionCount = 6;
        }
        int nextScreen = -2;
        int input = readMenuInput(optionCount);
        if (screen == 35 && (input > 0 || keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (cursorIndex) {
                case 0:
                    if (input != 0) {
                        changeScreen(false);
                    }
                    break;
                case 1:
                    if (input != 0) {
                        // confirmRow records which row (1 or 4) opened the confirm. It chooses the
                        // confirm target, and on the first confirm row it puts the cursor back on
                        // that row.
                        confirmRow = 1;
                        nextScreen = 36;
                    }
                    break;
                case 2:
                    int oldLevel;
                    oldLevel = soundLevel;
                    // Key 3 lowers soundLevel and the other triggers raise it, clamped to 0..3.
                    // The option level is only pushed when the value actually changed.
                    if (keyStates[3] < 0) {
                        soundLevel = soundLevel == 0 ? 0 : soundLevel - 1;
                    } else {
                        soundLevel = soundLevel == 3 ? 3 : soundLevel + 1;
                    }
                    applyOptionLevel();
                    if (oldLevel != soundLevel) {
                        AudioPack.setVolume(AudioPack.volume, false);
                    }
                    break;
                case 3:
                    if (keyStates[3] < 0 && vibrationOn) {
                        vibrationOn = !vibrationOn;
                    } else if ((keyStates[4] < 0 || keyStates[5] < 0) && !vibrationOn) {
                        vibrationOn = !vibrationOn;
                    }
                    break;
                case 4:
                    if (input != 0) {
                        confirmRow = 4;
                        nextScreen = 36;
                    }
                    break;
                case 5:
                    if (statEditorUnlocked && input != 0) {
                        setScreen(37);
                        cursorIndex = 0;
                    }
                    break;
            }
        } else if (screen == 36 && input > 0) {
            switch (cursorIndex) {
                case 0:
                    nextScreen = 35;
                    break;
                case 1:
                    nextScreen = confirmRow == 1 ? 4 : 50;
                    if (nextScreen == 50) {
                        leaveLevel(false);
                        break;
                    } else if (nextScreen == 4) {
                        previousLevel = currentLevel;
                        break;
                    }
                    break;
            }
        }
        int lineHeight = font.moduleHeights[0] & 255;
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
                    label = (soundLevel > 0 ? "< " : "") + AudioPack.getString(6 + soundLevel) + (soundLevel < 3 ? " >" : "");
                } else if (row == 3) {
                    label = (vibrationOn ? "< " : "") + AudioPack.getString(11 + (vibrationOn ? 0 : 1)) + (vibrationOn ? "" : " >");
                }
                if (label != null) {
                    font.drawText(drawGraphics, label, 96, 40 + row * lineHeight, 24);
                }
                font.drawText(drawGraphics, AudioPack.getString(row), 32, 40 + row * lineHeight, 20);
            }
        } else if (screen == 36) {
            drawBox(16, 38, 96, 42, 16777215, false);
            font.drawText(drawGraphics, AudioPack.getString(10), 64, 40, 17);
            for (row = 0; row < optionCount; row++) {
                if (row == cursorIndex) {
                    font.drawText(drawGraphics, ">", 41, 40 + (row + 2) * lineHeight, 20);
                }
                font.drawText(drawGraphics, AudioPack.getString(11 + (1 - row)), 64, 40 + (row + 2) * lineHeight, 17);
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
                cursorIndex = confirmRow;
            }
        }
    }
static final void updateCloseUp() throws Exception {
        if (frozen) {
            return;
        }
        int gridOffsetX = panelSize[0];
        int gridOffsetY = panelSize[1];
        int dx = 0;
        int dy = 0;
        int reaction = 0;
        boolean moveFlag = false;
        if (Actor.action == 36) {
            if (closeUpPet.state == 1) {
                Actor.active = true;
                Actor.timer = 10;
                setScene(0);
            }
            return;
        }
        if (keyStates[6] < 0 && closeUpPet.state > 5) {
            handReturnY = -2;
        }
        // handReturnY is -1 when no exit is pending. Otherwise it holds the y saved by a rightward
        // exit, and -2 forces the confirm branch whatever the keys. Holding key 3 goes back to the
        // saved y at x pettingGrid[9][2] + gridOffsetX.
        if (handReturnY != -1) {
            if (keyStates[3] > 1 && handReturnY != -2) {
                handX = pettingGrid[9][2] + gridOffsetX;
                handY = handReturnY;
                handReturnY = -1;
                return;
            }
            if (keyStates[5] == 1 && handReturnY != -2) {
                cursor.setAnimation(1);
                return;
            } else {
                if (keyStates[5] < 0 || handReturnY == -2) {
                    AudioPack.playClip(1, 12, 1, 100, 0);
                    Actor.startCommand(36);
                    flags |= 11;
                    cursor.animation = -1;
                    idleHint.animation = -1;
                    handReturnY = -1;
                    heroActor.command = 1;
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
        } else if (keyStates[5] != 1 && (keyStates[5] <= 1 || !closeUpPet.isAnimDone(0))) {
            if (keyStates[5] < 0) {
                cursor.setAnimation(0);
                if ((reaction = AudioPack.randomBetween(0, 3)) == 0) {
                    Actor.startCommand(38);
                } else if (reaction == 1) {
                    Actor.startCommand(44);
                } else if (reaction == 2) {
                    Actor.startCommand(51);
                }
            } else if (keyStates[5] == 0) {
                if (cursor.animation != 0) {
                    cursor.setAnimation(0);
                }
                if (Actor.action == 38 && closeUpPet.state == 9) {
                    Actor.startCommand(51);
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
                if (rectContainsPoint(cell = pettingGrid[0 + idx], handX - gridOffsetX, handY - gridOffsetY)) {
                    break;
                }
            }
            int cellType;
            // moodStreak counts streaks on one cell. Moving onto a new cell sets it to -5 when
            // the picked entry is 49 and to 5 otherwise. Each repeat on the same cell steps it one
            // toward 0, or to 0 if its sign doesn't match the entry. While it is nonzero, stat 6
            // changes by moodStreak * 30, so -5 gives -150.
            if ((cellType = cell[4 + AudioPack.randomBetween(0, 3)]) == 49) {
                if (lastPetCell != idx) {
                    moodStreak = -5;
                } else {
                    moodStreak = moodStreak < 0 ? moodStreak + 1 : 0;
                }
            } else if (lastPetCell != idx) {
                moodStreak = 5;
            } else {
                moodStreak = moodStreak > 0 ? moodStreak - 1 : 0;
            }
            lastPetCell = idx;
            if (moodStreak != 0) {
                Actor.changeStat(6, moodStreak * 30);
            }
            Actor.startCommand(cellType);
            cursor.setAnimation(cell[7]);
        }
        // Any movement restarts the 60-tick idle countdown. When it runs out, idleHint
        // shows animation 8.
        if (moveFlag) {
            if (idleHint.animation != -1) {
                idleHint.animation = -1;
                idleHintTimer = 60;
            }
        } else {
            idleHintTimer--;
            if (idleHintTimer < 0) {
                idleHint.setAnimation(8);
            }
        }
        // Straight steps are 12 pixels and diagonal ones 8 on each axis. A step that leaves the
        // pettingGrid[9] rectangle is undone. A rightward step is the exception: it saves the
        // previous y in handReturnY and jumps the position to (166, 140).
        if (dx != 0 || dy != 0) {
            handX += dx;
            handY += dy;
            if (!rectContainsPoint(pettingGrid[9], handX - gridOffsetX, handY - gridOffsetY)) {
                if (dx > 0) {
                    handReturnY = handY - dy;
                    handX = 166;
                    handY = 140;
                    return;
                }
                int backX = dx * -1;
                int backY = dy * -1;
                handX += backX;
                handY += backY;
            }
        }
    }
static final String wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int end = 1;
        int lastSpace = 0;
        String result = "";
        do {
            font.measureText(text.substring(lineStart, end));
            if (Sprite.textWidth >= maxWidth) {
                if (lastSpace > 0) {
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    for (; end >= 0 && text.charAt(end) != ' '; end--) {
                    }

                } else {
                    for (; end < text.length() && text.charAt(end) != ' '; end++) {
                    }
                    if (end == text.length()) {
                        return result + text.substring(lineStart, end);
                    }
                }
                result = result + text.substring(lineStart, end) + "\n";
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
static final int countLines(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }
static final void showNotice(int key, int col) {
        pendingNotice = key;
        cursorX = col;
        setViewTarget(4, null, spawnActor(30, 0, 26, 43008, 43008, 0, 0, 0, 1), 0, 0);
    }
static final void clearNotice() {
        // pendingNotice -1 means no notice is pending, so a second call does nothing.
        if (pendingNotice == -1) {
            return;
        }
        // showNotice set view mode 4, so viewTargetX holds the notice's slot.
        slotTimer[viewTargetX] = 3;
        showDialog(4, pendingNotice, 0, 0, -1, cursorX, -1, -1);
        pendingNotice = -1;
        clearView();
    }
static final void showDialog(int kind, int msgId, int firstRow, int rowCount, int countdown, int choices, int iconSheet, int iconFrame) {
        dialogTimer = 3;
        dialogClosing = 0;
        dialogType = kind;
        dialogCountdown = countdown;
        choiceCount = choices;
        dialogValue = iconSheet;
        choiceB = iconFrame;
        if (dialogType == 3 || currentLevel == 6) {
            dialogTimer = 0;
        }
        messageId = msgId;
        dialogLines = rowCount;
        currentText = AudioPack.getString(msgId);
        int wrapWidth = 116;
        if (dialogType == 3) {
            wrapWidth = 102;
        } else if (dialogType == 4) {
            wrapWidth = 86;
        }
        currentText = expandPipes(currentText);
        currentText = wrapText(currentText, wrapWidth);
        if (dialogType == 1) {
            currentText += "\n\n";
            if (currentLevel == 6) {
                while (countLines(currentText) < 8) {
                    currentText += "\n";
                }
            }
            int line;
            for (line = 0; line < rowCount; line++) {
                currentText += AudioPack.getString(firstRow + line);
                if (line + 1 < rowCount) {
                    currentText += "\n";
                    if (currentLevel == 6) {
                        currentText += "\n";
                    }
                }
            }
        }
        int boxHeight = countLines(currentText) * font.moduleHeights[0];
        boxHeight += 5;
        if (dialogType == 1) {
            int widest = -1;
            for (int line = 0; line < rowCount; line++) {
                font.measureText(AudioPack.getString(firstRow + line));
                int rowWidth = Sprite.textWidth;
                if (widest < rowWidth) {
                    widest = rowWidth;
                }
            }
            boxX = 61 - (widest / 2 + 8);
            boxY = boxHeight - rowCount * font.moduleHeights[0] + 1;
            dialogRow = 0;
        } else if (dialogType == 9) {
            dialogRow = 0;
            nameChars = new char[5];
            if (playerName == "" || playerName.length() == 0) {
                playerName = AudioPack.getString(83);
            }
            for (int i = 0; i < 5; i++) {
                if (i < playerName.length()) {
                    nameChars[i] = playerName.charAt(i);
                } else {
                    nameChars[i] = ' ';
                }
            }
            textBuffer = new StringBuffer();
            textBuffer.append(nameChars);
            boxY = boxHeight;
            cursorX = -1;
        }
        // boxWidth is the larger of boxHeight and 48, plus 16 when both dialogValue and choiceB are set
        // (neither is -1).
        if (boxHeight > 48) {
            boxWidth = boxHeight;
        } else {
            boxWidth = 48;
        }
        if (dialogValue != -1 && choiceB != -1) {
            boxWidth += 16;
        }
        // countdown -1 shows screen 34 and pauses play, except on level 6, where the screen is
        // left as it is.
        if (countdown == -1) {
            if (dialogFlashState == 0) {
                dialogFlashState = 1;
            }
            if (currentLevel != 6) {
                setScreen(34);
                paused = true;
            }
        }
    }
static final void closeDialog() {
        dialogTimer = 3;
        dialogClosing = 1;
    }

    static final void updateAndRender() throws Exception {
        if (dialogType >= 5 && dialogType <= 8) {
            updatePopup();
            return;
        } else if (dialogType >= 10) {
            updateDialog();
            return;
        } else if (dialogTimer < 0) {
            return;
        }

        // For types below 5, dialogCountdown is a delay. Each frame returns here without drawing until
        // it passes -1, and then the box appears.
        if (dialogCountdown >= 0) {
            if (screen != 35 && screen != 36) {
                --dialogCountdown;
            }
            if (dialogCountdown == -1) {
                if (dialogFlashState == 0) {
                    if (!AudioPack.isSupported(1, true)) {
                        AudioPack.playClip(1, 13, 1, 100, 0);
                    }
                    dialogFlashState = 1;
                }
                if (currentLevel != 6) {
                    setScreen(34);
                    paused = true;
                }

            }
            return;
        } else {
            if (busy) {
                busy = false;
            }

            drawGraphics.setClip(0, 0, 128, 128);
            // Opening and closing animation step of the dialog box
            int step;
            if (dialogClosing == 0) {
                step = 3 - dialogTimer;
            } else {
                step = dialogTimer;
            }

            if (step == 0) {
                if (dialogType == 4) {
                    drawBevelBox(60, 64, 49, 38, 5, 5, 2);
                } else {
                    drawBox(3, 46, 122, 5, 16777215, false);
                }
            } else if (step == 1) {
                if (dialogType == 4) {
                    drawBevelBox(11, 32, 106, 75, 10, 10, 3);
                } else {
                    drawBox(3, 40, 122, boxWidth / 3, 16777215, false);
                }
            } else {
                if (dialogType == 3) {
                    drawBox(10, 65 - (boxWidth >> 1), 108, boxWidth, 16777215, false);
                } else if (dialogType == 4) {
                    drawBevelBox(11, 32, 106, 75, 10, 10, 3);
                } else if (currentLevel == 6) {
                    drawBox(3, 10, 122, 100, 16777215, false);
                    drawBox(24, 72, 80, 35, 16314528, false);
                    int rowStep = (font.moduleHeights[0] & 255) * 2;
                    if (dialogType == 9) {
                        drawBox(26, 75 + rowStep / 2, 76, 12, 16298128, false);
                    } else {
                        drawBox(26, 75 + dialogRow * rowStep, 76, 11, 16298128, false);
                    }
                    // The pup in its coat stands in the space the choice dialogs leave above the rows.
                    if (dialogType == 1) screenPup.layoutSpritesRelative(64, 70, 0, 0);
                } else {
                    int color = 16777215;
                    if (dialogFlashState == 1 && (tick & 2) == 0) {
                        color = 16645041;
                    }

                    drawBox(3, 24, 122, boxWidth, color, false);
                }

                int textX = 64;
                int textY = 24 + boxWidth / 2 - 2;
                int anchor = 3;
                if (dialogType == 3) {
                    textX = 64;
                    textY = 63;
                } else if (dialogType == 4) {
                    textX = 18;
                    textY = 45;
                    anchor = 20;
                }

                font.setPalette(1);
                if (currentLevel == 6) {
                    textY = 40 + boxWidth / 2 - 30;
                }

                if (dialogValue != -1 && choiceB != -1) {
                    drawSprite(dialogValue, choiceB, 0, textX, textY - 8);
                    scratchNode.paletteIndex = 0;
                    textY += boxWidth / 4;
                }

                font.drawText(drawGraphics, currentText, textX, textY, anchor);
                if (dialogType == 1) {
                    if (screen != 35 && screen != 36) {
                        if (keyStates[1] < 0) {
                            dialogRow = dialogRow == 0 ? dialogLines - 1 : dialogRow - 1;
                            if (messageId == 79) {
                                coatPalette = dialogRow == 0 ? 0 : 2;
                                screenPup.sprites[0].paletteIndex = dialogRow == 0 ? 0 : 2;
                                screenPup.sprites[1].paletteIndex = dialogRow == 0 ? 0 : 2;
                            }
                        } else if (keyStates[2] < 0) {
                            dialogRow = dialogRow == dialogLines - 1 ? 0 : dialogRow + 1;
                            if (messageId == 79) {
                                coatPalette = dialogRow == dialogLines - 1 ? 2 : 0;
                                screenPup.sprites[0].paletteIndex = dialogRow == dialogLines - 1 ? 2 : 0;
                                screenPup.sprites[1].paletteIndex = dialogRow == dialogLines - 1 ? 2 : 0;
                            }
                        } else if (keyStates[5] < 0) {
                            closeDialog();
                            if (currentLevel == 6) {
                                dialogTimer = 0;
                                if (dialogRow == 0) {
                                    if (messageId == 84) {
                                        nextLevel = 0;
                                        stage = 1;
                                        checkpoint = stage;
                                        AudioPack.playClip(1, 13, 1, 100, 0);
                                        idleTimer = -1;
                                        persistGame(true);
                                    } else {
                                        showDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                } else if (dialogRow == 1) {
                                    if (messageId == 84) {
                                        showDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    } else {
                                        showDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                }
                            }
                        }
                    }

                    int markerX = 3 + boxX;
                    int markerY = 24 + boxY;
                    int lineHeight = font.moduleHeights[0] & 255;
                    if (currentLevel != 6) {
                        font.drawText(drawGraphics, ">", markerX, markerY + dialogRow * lineHeight, 6);
                    }
                } else if (dialogType == 9) {
                    // Name entry: left/right move the cursor, up/down cycle the letter
                    boolean textChanged = false;
                    boolean cursorMoved = false;
                    if (screen != 35 && screen != 36) {
                        if (keyStates[3] < 0) {
                            dialogRow = dialogRow == 0 ? dialogLines - 1 : dialogRow - 1;
                            cursorMoved = true;
                        } else if (keyStates[4] < 0) {
                            dialogRow = dialogRow == dialogLines - 1 ? 0 : dialogRow + 1;
                            cursorMoved = true;
                        } else if (keyStates[1] != 1 && (keyStates[1] <= 7 || keyStates[1] % 2 != 0)) {
                            if (keyStates[2] != 1 && (keyStates[2] <= 7 || keyStates[2] % 2 != 0)) {
                                if (keyStates[5] < 0) {
                                    playerName = textBuffer.toString().trim();
                                    if (playerName == "" || playerName.length() == 0) {
                                        playerName = AudioPack.getString(83);
                                    }

                                    showDialog(1, 84, 85, 2, -1, 1, -1, -1);
                                }
                            } else {
                                if (nameChars[dialogRow] == 'A') {
                                    nameChars[dialogRow] = ' ';
                                } else if (nameChars[dialogRow] == ' ') {
                                    nameChars[dialogRow] = 'Z';
                                } else {
                                    nameChars[dialogRow]--;
                                }

                                textChanged = true;
                                cursorMoved = true;
                            }
                        } else {
                            if (nameChars[dialogRow] == 'Z') {
                                nameChars[dialogRow] = ' ';
                            } else if (nameChars[dialogRow] == ' ') {
                                nameChars[dialogRow] = 'A';
                            } else {
                                nameChars[dialogRow]++;
                            }

                            textChanged = true;
                            cursorMoved = true;
                        }
                    }

                    if (textChanged) {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(nameChars);
                    }

                    if (cursorMoved || cursorX <= 0) {
                        font.measureText(textBuffer.toString());
                        int textWidth = Sprite.textWidth;
                        int offset = 0;

                        // The name is drawn centred at x 64, so its left edge is 64 - textWidth /
                        // 2. offset adds up the advance of each character before the cursor. A
                        // glyph's advance is its frame width minus frameModules[(glyph << 2) + 1] plus
                        // frameModules[1]; a space's advance is moduleWidths[0] + frameModules[1] - 1.
                        // Characters below space add nothing.
                        for (int i = 0; i <= dialogRow; i++) {
                            char letter = nameChars[i];
                            if (letter > ' ') {
                                int glyph = font.charMap[letter] & 255;
                                int moduleId = font.frameModules[glyph << 2] & 255;
                                if (i == dialogRow) {
                                    boxX = (font.moduleWidths[moduleId] & 255) - font.frameModules[(glyph << 2) + 1];
                                } else {
                                    offset += (font.moduleWidths[moduleId] & 255) - font.frameModules[(glyph << 2) + 1] + font.frameModules[1];
                                }
                            } else if (letter == ' ') {
                                if (i == dialogRow) {
                                    boxX = font.moduleWidths[0] & 255;
                                } else {
                                    offset += (font.moduleWidths[0] & 255) + font.frameModules[1] - 1;
                                }
                            }
                        }

                        cursorX = 64 - textWidth / 2 + offset;
                    }

                    int lineHeight = font.moduleHeights[0] & 255;
                    int nameY = 75 + lineHeight + lineHeight / 2;
                    font.drawText(drawGraphics, textBuffer.toString(), 64, nameY, 3);
                    if (tick % 4 < 2 && screen == 33) {
                        drawSprite(6, 28, 0, cursorX + 2, nameY + lineHeight / 2 + 2);
                    }
                } else if (dialogType == 2) {
                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        nextLevel = 3;
                        closeDialog();
                    }
                } else if (dialogType == 0) {
                    if (choiceCount > 1 && tick % 6 > 2) {
                        font.drawText(drawGraphics, ">", 115, 14 + boxWidth, 20);
                    }

                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        --choiceCount;
                        dialogValue = -1;
                        choiceB = -1;
                        if (choiceCount == 0) {
                            closeDialog();
                        } else {
                            ++messageId;
                            currentText = AudioPack.getString(messageId);
                            currentText = expandPipes(currentText);
                            currentText = wrapText(currentText, 116);
                            int lineCount = countLines(currentText);
                            int height = lineCount * font.moduleHeights[0];
                            height += 5;
                            if (height > 48) {
                                boxWidth = height;
                            } else {
                                boxWidth = 48;
                            }

                            if (messageId == 37) {
                                // A set blinkingMeter makes the close below set flags to 127 instead
                                // of OR-ing in 11.
                                blinkingMeter = 1;
                            }
                        }
                    }
                } else if (dialogType == 4) {
                    if (choiceCount > 1 && tick % 6 > 2) {
                        font.drawText(drawGraphics, ">", 107, 96, 20);
                    }

                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        --choiceCount;
                        if (choiceCount == 0) {
                            closeDialog();
                            dialogTimer = 0;
                            runScriptEntry(30, 0);
                            if (stage == 27) {
                                stage++;
                                checkpoint = stage;
                            }
                        } else {
                            ++messageId;
                            currentText = AudioPack.getString(messageId);
                            currentText = expandPipes(currentText);
                            currentText = wrapText(currentText, 86);
                        }
                    }
                } else if (dialogType == 3) {
                    if (choiceCount > 1 && tick % 6 > 2) {
                        font.drawText(drawGraphics, ">", 108, 55 + (boxWidth >> 1), 20);
                    }

                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        --choiceCount;
                        if (choiceCount == 0) {
                            if (effectSprite2 != null) {
                                effectSprite2.animation = -1;
                            }

                            flags = 127;
                            setScreen(33);
                            paused = false;
                            dialogTimer = -1;
                        } else {
                            ++messageId;
                            currentText = AudioPack.getString(messageId);
                            currentText = wrapText(currentText, 102);
                            int lineCount = countLines(currentText);
                            int height = lineCount * font.moduleHeights[0];
                            height += 5;
                            if (height > 48) {
                                boxWidth = height;
                            } else {
                                boxWidth = 48;
                            }
                        }
                    }
                }
            }

            if (dialogClosing == 0 && dialogTimer > 0 || dialogClosing == 1 && dialogTimer >= 0) {
                if (screen != 35 && screen != 36) {
                    --dialogTimer;
                }

                if (dialogClosing == 1 && dialogTimer < 0 && dialogType != 0 && nextLevel != -1) {
                    exitRequested = true;
                }

                if (dialogTimer < 0) {
                    if (viewTargetMode < 0) {
                        viewTargetMode = -viewTargetMode;
                    }

                    dialogFlashState = -1;
                    // A pending stage advance is applied on close; the checkpoint follows only if
                    // checkpointPending is set.
                    if (advanceOnClose) {
                        ++stage;
                        advanceOnClose = false;
                        if (checkpointPending) {
                            checkpoint = stage;
                            checkpointPending = false;
                        }
                    }

                    if (blinkingMeter > -1) {
                        flags = 127;
                        blinkingMeter = -1;
                    } else {
                        flags |= 11;
                    }

                    setScreen(33);
                    paused = false;
                }

            }
        }
    }

    static final void drawBox(int x, int y, int width, int height, int color, boolean withBar) {
        drawGraphics.setColor(color);
        drawGraphics.fillRect(x, y, width, height);
        if (withBar) {
            drawGraphics.setColor(9494728);
            drawGraphics.fillRect(x, y, 15, height);
        }

        drawGraphics.setColor(5263464);
        drawGraphics.drawLine(x, y, x + width, y);
        drawGraphics.drawLine(x, y + height, x + width, y + height);
        drawGraphics.drawLine(x, y, x, y + height);
        drawGraphics.drawLine(x + width, y, x + width, y + height);
    }

    static final void drawBevelBox(int x, int y, int width, int height, int cornerWidth, int cornerHeight, int style) {
        drawGraphics.setColor(9494728);
        drawGraphics.fillRect(x + cornerWidth, y, width - cornerWidth, cornerHeight);
        drawGraphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth, height - cornerHeight);
        drawGraphics.fillRect(x, y + cornerHeight, width, height - cornerHeight);
        drawGraphics.setColor(5263464);
        drawGraphics.drawLine(x + cornerWidth, y, x + width, y);
        drawGraphics.drawLine(x, y + cornerHeight, x, y + height);
        drawGraphics.drawLine(x + width, y, x + width, y + height);
        drawGraphics.drawLine(x, y + height, x + width, y + height);
        if (style == 3) {
            drawGraphics.drawLine(x, y + height - 1, x + width, y + height - 1);
            drawGraphics.drawLine(x + width - 1, y, x + width - 1, y + height);
        }

        drawSprite(30, style, 0, x, y);
    }

    static final void showHint(int message) {
        if (dialogCountdown == -1 && !busy) {
            openDialog(8, message, -1);
        }
    }

    static final void showPopupAt(int message, int x, int y, int duration) {
        if ((dialogCountdown == -1 || message == 148 || currentLevel == 5) && !busy) {
            // openDialog does nothing while dialogCountdown is not -1, except on level 5 or for
            // message 96. Clearing it here is what lets message 148 replace a popup that is still
            // showing.
            dialogCountdown = -1;
            openDialog(8, message, 0);
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            dialogCountdown = duration;
        }
    }

    static final void showTextAt(String text, int x, int y, int duration) {
        if ((dialogCountdown == -1 || currentLevel == 5) && !busy) {
            currentText = text;
            openDialog(8, -2, 0);
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            dialogCountdown = duration;
        }
    }

    static final void showAlertAt(int message, int x, int y, int duration) {
        if ((dialogCountdown == -1 || message == 148 || currentLevel == 5) && !busy) {
            hasIcon = true;
            dialogCountdown = -1;
            openDialog(8, message, 0);
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            dialogCountdown = duration;
        }
    }

    /**
     * Calls are ignored while busy, and while dialogCountdown is running unless on level 5 or for
     * message 96. Message -1 shows the player name; any other negative id keeps currentText.
     */
    static final void openDialog(int type, int message, int anchor) {
        if (dialogCountdown == -1 || currentLevel == 5 || message == 96) {
            if (!busy) {
                dialogTimer = -1;
                dialogType = type;
                messageId = message;
                choiceCount = anchor;
                if (message > -1) {
                    currentText = AudioPack.getString(message);
                } else if (message == -1) {
                    currentText = playerName + "!";
                    if (playerName.length() < 5) {
                        currentText = currentText + "     ".substring(0, 5 - playerName.length());
                    }
                }

                font.measureText(currentText);
                boxWidth = Sprite.textWidth + 16;
                if (hasIcon) {
                    boxWidth += 16;
                }

                if (dialogType == 5) {
                    boxX = heroActor.sprites[0].offsetX >> 8;
                    boxY = heroActor.sprites[0].offsetY >> 8;
                    dialogCountdown = 20;
                } else if (dialogType == 7) {
                    int[] bounds = sprites[choiceCount].getOffsetBounds();
                    boxX = (bounds[2] >> 8) - 8;
                    boxY = (bounds[1] >> 8) + 20;
                    dialogCountdown = 20;
                } else if (dialogType == 8) {
                    if (choiceCount == -1) {
                        boxX = heroActor.sprites[0].offsetX >> 8;
                        boxY = heroActor.sprites[0].offsetY >> 8;
                    }

                    // For types 5, 7 and 8, dialogCountdown is the lifetime in frames. For the other
                    // types, the 10 below is the delay before the box opens.
                    dialogCountdown = 5;
                } else {
                    dialogCountdown = 10;
                    if (anchor == 0) {
                        boxX = (closeUpPet.sprites[0].offsetX >> 8) - 84;
                        boxY = (closeUpPet.sprites[0].offsetY >> 8) - 66;
                    } else if (anchor == 1) {
                        // With direction 2, the box's left edge is 75 pixels left of screenPup.
                        // Otherwise its right edge is 75 pixels to the right.
                        if (screenPup.direction == 2) {
                            boxX = (screenPup.sprites[0].offsetX >> 8) - 75;
                        } else {
                            boxX = (screenPup.sprites[0].offsetX >> 8) + 75 - boxWidth;
                        }

                        boxY = (screenPup.sprites[0].offsetY >> 8) - 54;
                    } else {
                        boxX = petActor.sprites[0].offsetX >> 8;
                        boxY = petActor.sprites[0].offsetY >> 8;
                    }

                }
            }
        }
    }

    static final void resetPrompt() {
        if (dialogType == 8) {
            dialogType = -1;
            dialogCountdown = -1;
            choiceCount = 0;
            hasIcon = false;
        }
    }

    static final void updatePopup() {
        if ((dialogType == 8 || dialogType == 7) && frozen && (currentLevel == 0 || currentLevel == 1 || currentLevel == 3)) {
            return;
        }

        if (--dialogCountdown == 0) {
            if (blinkingMeter > -1) {
                flags = 127;
                blinkingMeter = -1;
            }

            int tile = 0;
            byte item = 0;
            if (heroActor != null) {
                tile = tileAt(heroActor.posX, heroActor.posY);
            }

            if (slotItems != null) {
                item = slotItems[selectedIndex];
            }

            // A type 8 popup with choiceCount -1 is kept while currentScene is 0 or 8 and the tile
            // under the actor equals messageId - 99 (tile 3 for message 102, tile 6 for 105),
            // unless slotItems[selectedIndex] equals messageId - 108. With currentScene 1, any popup is
            // kept while that item equals messageId - 108.
            if ((dialogType != 8 || choiceCount != -1 || currentScene != 0 && currentScene != 8 || tile <= 2 || tile - 3 != messageId - 102 || item == messageId - 108)
                    && (currentScene != 1 || item != messageId - 108)) {
                boolean wasType5 = dialogType == 5;

                dialogType = -1;
                dialogCountdown = -1;
                choiceCount = 0;
                hasIcon = false;
                if (wasType5 && messageId != -1) {
                    runScriptEntry(12, 0);
                }
                return;
            }

            dialogCountdown = 1;
        }

        if (altClipW != 0 && altClipH != 0) {
            drawGraphics.setClip(altClipX, altClipY, altClipW, altClipH);
        } else {
            drawGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
        }

        font.setPalette(1);
        if (dialogType != 5 && dialogType != 7 && dialogType != 8) {
            drawGraphics.setColor(16777215);
            drawGraphics.fillRect(boxX, boxY, boxWidth, 17);
            drawGraphics.setColor(5263464);
            drawGraphics.drawRect(boxX, boxY, boxWidth, 18);
            drawGraphics.drawLine(boxX, boxY + 17, boxX + boxWidth, boxY + 17);
            drawSprite(10, 0, 0, boxX, boxY);
            drawSprite(10, 1, 0, boxX + boxWidth, boxY);
            int textX = boxX + boxWidth / 2;
            int textY = boxY + 7;
            font.drawText(drawGraphics, currentText, textX, textY, 3);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            int arrowX = 0;
            int arrowEndX = 0;
            int arrowBaseY = 0;
            int arrowTipY = 0;
            int edgeDir = 0;
            // Bubble placement: 0/1 below the speaker, 2/3 above; odd values shift it left
            int placement;
            if (dialogType == 7) {
                int[] bounds = sprites[choiceCount].getOffsetBounds();
                boxX = (bounds[2] >> 8) - 8;
                boxY = (bounds[1] >> 8) + 20;
                placement = 2;
            } else {
                if (dialogType == 8 && choiceCount == -1) {
                    if (currentScene == 1) {
                        boxX = cursor.offsetX >> 8;
                        boxY = (cursor.offsetY >> 8) - 11;
                    } else {
                        boxX = heroActor.sprites[0].offsetX >> 8;
                        boxY = heroActor.sprites[0].offsetY >> 8;
                    }
                }

                placement = 2;
                if (altClipW == 0 && altClipH == 0) {
                    if (boxY - 35 - 20 < areaY) {
                        if (boxY + 14 + 15 > areaY + areaHeight) {
                            offsetY = Math.abs(boxY - (areaHeight - 15));
                        }
                        placement = 0;
                    }

                    if (boxX + 0 + boxWidth > areaWidth) {
                        offsetX = -Math.abs(boxX - (areaWidth - boxWidth));
                        placement++;
                    }
                } else {
                    if (boxY - 35 - 20 < altClipY) {
                        placement = 0;
                    }

                    if (boxX + 0 + boxWidth > altClipW) {
                        if (boxX - 38 + boxWidth > altClipX + altClipW) {
                            offsetX = -Math.abs(boxX - (altClipW - boxWidth));
                        }

                        placement++;
                    }
                }
            }

            if (dialogType == 8 && choiceCount == 0) {
                offsetX = 0;
                offsetY = 0;
            } else if (placement == 0) {
                offsetX = 0;
                offsetY = offsetY == 0 ? 14 : offsetY;
                arrowX = boxX + 0 + 10;
                arrowEndX = arrowX + 10;
                arrowBaseY = boxY + offsetY + 1;
                arrowTipY = boxY + offsetY - 10;
                edgeDir = 1;
            } else if (placement == 1) {
                offsetX = offsetX == 0 ? -38 : offsetX;
                offsetY = offsetY == 0 ? 14 : offsetY;
                arrowX = boxX + offsetX + boxWidth - 10;
                arrowEndX = arrowX - 10;
                arrowBaseY = boxY + offsetY + 1;
                arrowTipY = boxY + offsetY - 10;
                edgeDir = 1;
            } else if (placement == 2) {
                offsetX = 0;
                offsetY = -35;
                arrowX = boxX + 0 + 10;
                arrowEndX = arrowX + 10;
                arrowBaseY = boxY - 35 + 15;
                arrowTipY = boxY - 35 + 15 + 10;
                edgeDir = -1;
            } else if (placement == 3) {
                offsetX = offsetX == 0 ? -38 : offsetX;
                offsetY = -35;
                arrowX = boxX + offsetX + boxWidth - 10;
                arrowEndX = arrowX - 10;
                arrowBaseY = boxY - 35 + 15;
                arrowTipY = boxY - 35 + 15 + 10;
                edgeDir = -1;
            }

            drawBox(boxX + offsetX, boxY + offsetY, boxWidth, 15, 16777215, false);
            if (dialogType != 8) {
                drawGraphics.setColor(16777215);
                drawGraphics.fillTriangle(arrowX, arrowBaseY, arrowX, arrowTipY, arrowEndX, arrowBaseY);
                drawGraphics.setColor(5263464);
                drawGraphics.drawLine(arrowX, arrowBaseY - edgeDir, arrowX, arrowTipY);
                drawGraphics.drawLine(arrowEndX - 1, arrowBaseY - edgeDir, arrowX, arrowTipY);
            }

            int textX = boxX + offsetX + boxWidth / 2;
            int textY = boxY + offsetY + 7 - 1;
            if (hasIcon) {
                drawSprite(34, 0, tick % 4 >> 1, boxX + offsetX + 8 + 8, textY);
                textX += 8;
            }

            font.drawText(drawGraphics, currentText, textX, textY, 3);
        }

    }

    static final void setViewTarget(int mode, Actor target, int x, int y, int frame) {
        if (focusActor != null) {
            focusActor = null;
        }

        int targetX = 0;
        int targetY = 0;
        if (mode == 1) {
            targetX = 16 + 34 * x << 8;
            targetY = 42240;
        } else if (mode == 2) {
            focusActor = target;
            targetX = focusActor.sprites[0].offsetX;
            targetY = focusActor.sprites[0].offsetY;
        } else if (mode == 3) {
            targetX = x << 4 << 8;
            targetY = y << 4 << 8;
        } else if (mode == 4) {
            targetX = x;
            targetY = 0;
        } else if (mode == 6 || mode == 7) {
            targetX = x << 8;
            targetY = y << 8;
        }

        // viewTargetX holds the target x here.
        viewTargetX = targetX;
        viewTargetY = targetY;
        viewTargetMode = mode;
        // Hidden while a dialog or popup is open; re-enabled when it closes
        if ((dialogCountdown > 0 || dialogType != -1) && dialogType < 5) {
            viewTargetMode = -viewTargetMode;
        }

        viewMarker.setAnimation(0 + frame);
    }

    static final void clearView() {
        if (focusActor != null) {
            focusActor = null;
        }

        viewTargetMode = 0;
    }

    static final void drawView(int layer, int x, int y, boolean relative) {
        if (viewTargetMode > 0) {
            if ((viewTargetMode != 1 && viewTargetMode != 6 && viewTargetMode != 7 || layer != 0)
                    && (viewTargetMode == 1 || viewTargetMode == 6 || viewTargetMode == 7 || layer != 1)) {
                viewMarker.offsetX = x;
                viewMarker.offsetY = y;
                if (viewTargetMode == 1) {
                    drawGraphics.setClip(0, 0, 128, 128);
                }

                if (relative) {
                    viewMarker.draw(drawGraphics);
                } else {
                    viewMarker.drawFixed(drawGraphics);
                }

                viewMarker.advanceFrame();
            }
        }
    }

    /**
     * A non-positive viewTargetMode leaves the view untouched; the meter's cancel path restores the
     * sign with Math.abs. Modes other than 2, 3 and 4 draw with a zero offset.
     */
    static final void drawViewInWorld(int cameraOffsetX, int cameraOffsetY, int focusOffsetX, int focusOffsetY) {
      int dx = 0;
      int dy = 0;
      if (viewTargetMode <= 0)
        return; 
      if (viewTargetMode == 2) {
        int extraY = 0;
        // 2816 is 11 pixels in fixed point. It is used only when this actor is both the focus and
        // the active one, and is neither petActor nor heroActor.
        if ((currentScene == 2 || currentScene == 3 || currentScene == 4) && focusActor != heroActor && focusActor != petActor && activeActor == focusActor)
          extraY = 2816;
        // Mode 2 stores the scaled view origin in viewTargetX and viewTargetY. Mode 3 scales the tile
        // position setViewTarget stored there, and mode 4 reads viewTargetX as an index into
        // slotX/slotY instead.
        viewTargetX = focusActor.posX * 11 / 16 - 80 * 16;
        viewTargetY = focusActor.posY * 11 / 16 - 80 * 16 - extraY;
        dx = viewTargetX - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = viewTargetY - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } else if (viewTargetMode == 3) {
        dx = viewTargetX * 11 / 16 - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = viewTargetY * 11 / 16 - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } else if (viewTargetMode == 4) {
        int baseX = slotX[viewTargetX] * 11 / 16 - 80 * 16;
        int baseY = slotY[viewTargetX] * 11 / 16 - 80 * 16;
        dx = baseX - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = baseY - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } 
      drawView(0, dx, dy, true);
    }


    /**
     * The first parameter sets dialogType.
     */
    static final void startDialog(int type, int msgId, int option, int sub, int firstRow, int rowCount) {
      dialogType = type;
      messageId = msgId;
      dialogTimer = 20;
      dialogClosing = 0;
      boxWidth = option;
      dialogCountdown = sub;
      // contestNumbers holds three entries per sub row, so sub 1 with option 2 reads index 5. Options
      // above 2 leave dialogValue as it was.
      if (boxWidth <= 2)
        dialogValue = contestNumbers[dialogCountdown * 3 + boxWidth];
      choiceB = firstRow;
      choiceCount = rowCount;
      dialogRow = 0;
      nextLevel = -1;
      setScreen(34);
      paused = true;
      try {
      if (type == 11) {
        AudioPack.playClip(0, 9, 1, 100, 0);
      } else if (type == 12 || type == 13) {
        AudioPack.playClip(0, 8, 1, 100, 0);
        }
      } catch (Exception e) {}
    }

    static final void updateDialog() throws Exception {
      int offset = 0;
      int dialogProgress = 0;
      int slide = 0;
      int textY;
      if (screen != 35 && screen != 36) {
        if (dialogType == 10) {
          if (keyStates[5] < 0)
            if (messageId == 131) {
              startDialog(10, 134, cupLevel, 1, 135, 1);
            } else if (dialogTimer == -1) {
              AudioPack.playClip(0, 7, 1, 100, 0);
              dialogTimer = 0;
            }  
        } else if (dialogType == 11) {
          if (keyStates[1] < 0 || keyStates[2] < 0) {
            if (dialogRow == 0) {
              dialogRow = 1;
            } else {
              dialogRow = 0;
            } 
          } else if (keyStates[5] < 0 && dialogTimer == -1) {
            raceBonus = -1;
            raceTimeLeft = -1;
            rewardLevel = -1;
            if (messageId == 131) {
              nextLevel = (dialogRow == 0) ? 4 : 3;
            } else {
              nextLevel = (dialogRow == 0) ? currentLevel : 3;
            } 
            exitRequested = true;
            setScreen(33);
            paused = false;
            flags |= 0x2;
            dialogType = -1;
          }
        } else if (dialogType == 12) {
          if (keyStates[5] < 0 && dialogTimer == -1) {
            nextLevel = 3;
            exitRequested = true;
            setScreen(33);
            paused = false;
          } 
        } else if (dialogType == 13 && 
          keyStates[5] < 0 && dialogTimer == -1) {
        
          raceBonus = -1;
          raceTimeLeft = -1;
          rewardLevel = -1;
          if (messageId == 139) {
            // The first contestNumbers row holds the points threshold for each cupLevel step.
            if (racePoints >= contestNumbers[0 + cupLevel]) {
              if (stage == 25 && cupLevel == 0) {
                stage++;
                checkpoint = stage;
              } 
              // This comes before the increment so the next dialog shows the step just reached.
              // cupLevel stops at 2 and is saved in two bits.
              startDialog(12, 131, cupLevel + 1, 0, 0, 0);
              if (cupLevel == 2)
                finalCupWon = true; 
              if (cupLevel == 0) {
                flagBytes[4] = 28;
              } else if (cupLevel == 1) {
                flagBytes[4] = 30;
              } 
              if (cupLevel < 2)
                cupLevel++; 
              nextLevel = 3;
            } else {
              startDialog(11, 131, cupLevel, 0, 0, 1);
            } 
          } else {
            exitRequested = true;
            setScreen(33);
            paused = false;
          } 
        }
        if (dialogTimer >= 0) {
          if (dialogClosing == 0) {
            dialogTimer--;
            if (keyStates[5] < 0) {
              dialogTimer = -1;
              dialogClosing = 1;
            } 
          } else {
            dialogTimer++;
            if (keyStates[5] < 0) {
              dialogTimer = 20;
              dialogClosing = 0;
            } 
          } 
          if (dialogTimer != -1)
            dialogProgress = dialogTimer; 
          if (dialogTimer >= 10)
            offset = dialogTimer - 10; 
          if (dialogClosing == 1 && dialogType == 10 || dialogClosing == 0 && dialogType != 10)
            slide = offset; 
        } 
      }
      drawGraphics.setClip(0, 12, 128, 116);
      drawGraphics.setColor(16777215);
      drawGraphics.fillRect(0, 12, 64 - slide * 10, 116);
      drawGraphics.fillRect(64 + slide * 10, 12, 64, 116);
      if (exitRequested)
        return; 
      scratchNode.paletteIndex = currentLevel;
      drawSprite(3, 4, 0, 127, 127);
      scratchNode.paletteIndex = 0;
      drawGraphics.setColor(5263464);
      drawGraphics.drawRect(0, 13 - offset * 2, 127, 11);
      drawGraphics.setColor(16498695);
      drawGraphics.fillRect(1, 14 - offset * 2, 126, 10);
      font.setPalette(1);
      String str;
      font.drawText(drawGraphics, str = AudioPack.getString(messageId), 64, 14 - offset * 2, 17);
      drawBox(11 + dialogProgress * 10, 26, 108, 22, 16314528, false);
      if (dialogType == 10) {
        drawBox(11 - dialogProgress * 10, 51, 108, 70, 16314528, false);
      } else {
        drawBox(11 - dialogProgress * 10, 51, 108, 70, 16314528, false);
      } 
      if (dialogTimer == -1) {
        if (dialogType == 10 || choiceCount == 1) {
          font.drawText(drawGraphics, str = AudioPack.getString(116), 17, 37, 20);
          switch (dialogCountdown) {
            case 0:
              str = dialogValue + " " + AudioPack.getString(29);
              break;
            case 1:
              str = AudioPack.getString(136 + boxWidth);
              break;
            case 2:
              str = dialogValue + " " + AudioPack.getString(141);
              break;
          } 
          font.drawText(drawGraphics, str, 113, 37, 24);
        } 
        if (dialogType == 10) {
          font.drawText(drawGraphics, str = AudioPack.getString(115), 17, 29, 20);
          font.drawText(drawGraphics, str = AudioPack.getString(117), 17, 56, 20);
          font.drawText(drawGraphics, str = AudioPack.getString(118 + boxWidth), 113, 29, 24);
          for (int i = 0; i < choiceCount; i++) {
            str = wrapText(AudioPack.getString(choiceB + i), 89);
            font.drawText(drawGraphics, ".", 17, 67 + i * 20, 20);
            font.drawText(drawGraphics, str, 23, 67 + i * 20, 20);
          } 
        } else {
          if (dialogType == 11) {
            font.drawText(drawGraphics, str = AudioPack.getString(121), 65, 29 + ((choiceCount == 1) ? 0 : 6), 17);
            font.drawText(drawGraphics, str = wrapText(AudioPack.getString(122), 82), 65, 56, 17);
            drawBox(29, 88 + dialogRow * 12, 70, 9, 16498695, false);
            font.drawText(drawGraphics, str = AudioPack.getString(123), 65, 88, 17);
            font.drawText(drawGraphics, str = AudioPack.getString(124), 65, 100, 17);
            return;
          } 
          if (dialogType == 12) {
            font.drawText(drawGraphics, str = AudioPack.getString(125), 65, 32, 17);
            textY = finalCupWon ? 81 : 61;
            font.drawText(drawGraphics, str = AudioPack.getString(126), 65, textY, 17);
            if (!finalCupWon) {
              str = AudioPack.getString(127);
              str = str + "\n\n" + AudioPack.getString(118 + boxWidth);
              str = wrapText(str, 102);
              font.drawText(drawGraphics, str, 65, 81, 17);
            } 
            return;
          } 
          if (dialogType == 13) {
            font.drawText(drawGraphics, str = AudioPack.getString(129), 17, 29, 20);
            str = raceBonus + " " + AudioPack.getString(29);
            font.drawText(drawGraphics, str, 113, 29, 24);
            font.drawText(drawGraphics, str = AudioPack.getString(130), 17, 37, 20);
            str = racePoints + " " + AudioPack.getString(29);
            font.drawText(drawGraphics, str, 113, 37, 24);
            str = AudioPack.getString(126);
            if (!finalCupWon && messageId != 139)
              str = str + "\n\n" + AudioPack.getString(128) + "\n\n"; 
            switch (currentLevel) {
              case 4:
                nextLevel = 5;
                str = str + AudioPack.getString(139);
                break;
            } 
            str = wrapText(str, 102);
            if (!finalCupWon) {
              font.drawText(drawGraphics, str, 65, 81, 3);
              return;
            } 
          } 
        } 
      } else if (dialogTimer == 20) {
        dialogType = -1;
        messageId = -1;
        dialogTimer = -1;
        dialogClosing = -1;
        dialogCountdown = -1;
        dialogValue = -1;
        choiceB = -1;
        choiceCount = -1;
        setScreen(33);
        paused = false;
        flags = 127;
        if (nextLevel != -1) {
          exitRequested = true;
          return;
        } 
      } else if (dialogTimer == 0) {
        dialogTimer = -1;
        dialogClosing = 1;
      } 
    }

    static final void paintMeter() {
      // throwPower -1 hides the meter. Otherwise it is a fill percentage from 0 to 100.
      if (throwPower == -1 || frozen)
        return;
      drawGraphics.setClip(0, 0, 128, 128);
      drawSprite(8, 0, 0, 7, 103);
      if (fullPower) {
        meterNeedle.setAnimation(3);
      } else {
        meterNeedle.setAnimation(2);
      } 
      meterNeedle.drawFixed(drawGraphics);
      meterNeedle.advanceFrame();
      Sprite sprite = animations[8];
      int frameBase = sprite.animOffsets[1] * 5;
      int frameId = sprite.animFrames[frameBase] & 0xFF;
      int partOffset = sprite.frameModuleStart[frameId] << 2;
      int moduleId = sprite.frameModules[partOffset] & 0xFF;
      int fullWidth = sprite.moduleWidths[moduleId] & 0xFF;
      // Example: a 40 px tall image at throwPower 50 gives 20 px, filled upward from y 103.
      int filledHeight = (sprite.moduleHeights[moduleId] & 0xFF) * throwPower / 100;
      int offsetY = 103 - filledHeight;
      drawGraphics.setClip(7, offsetY, fullWidth, filledHeight);
      if (filledHeight != 0)
        drawSprite(8, 1, 0, 7, offsetY + filledHeight); 
      drawGraphics.setClip(0, 0, 128, 128);
      drawSprite(8, 4, 0, 7, offsetY);
    }

 static final void updateMeterAnimation() throws Exception {
  if (frozen)
        return;
      // Confirming at exactly 100 sets fullPower. The aim sprite starts 20 px above
      // the active actor (5120 = 20 << 8).
      if (keyStates[5] == 1) {
        if (throwPower == 100)
          fullPower = true; 
        setScene(4);
        aimSprite.flags &= ~0x80;
        aimX = activeActor.posX;
        aimY = activeActor.posY - 5120;
        aimSprite.setAnimation(0);
        return;
      } 
      // Cancelling stage 16 on a type-9 actor moves back to stage 14 and shows the view marker
      // again.
      if (keyStates[6] < 0) {
        if (stage == 16 && activeActor.typeId == 9) {
          stage = 14;
          setViewTarget(1, null, 2, 0, 0);
          viewTargetMode = Math.abs(viewTargetMode);
        } 
        resetScene();
        throwPower = -1;
        return;
      } 
      // the meter swings back and forth, faster near the top
      throwPower += powerStep * (meterSpeed + 12 * throwPower / 100);
      if (throwPower >= 100) {
        throwPower = 100;
        powerStep *= -1;
      } else if (throwPower <= 0) {
        throwPower = 0;
        powerStep *= -1;
      } 
    }

    static final boolean persistGame(boolean saving) {
      if (saving) {
        byte[] rec;
        try {
          rec = new byte[127];
          RecordStore rs = RecordStore.openRecordStore("Dogz", true);
          int i;
          for (i = 0; i < 11; i++) {
            AudioPack.writeIntLE(rec, 0 + i * 4, Actor.stats[i]);
            AudioPack.writeIntLE(rec, 44 + i * 4, Actor.statTimers[i]);
          } 
          AudioPack.writeIntLE(rec, 88, Actor.statusTick);
          AudioPack.writeLongLE(rec, 92, System.currentTimeMillis());
          rec[100] = (byte)soundLevel;
          rec[101] = (byte)(vibrationOn ? 1 : 0);
          rec[102] = (byte)(moreMarkerOn ? 1 : 0);
          rec[103] = (byte)(finalCupWon ? 1 : 0);
          rec[104] = flagBytes[4];
          // checkpoint and warnedCheckpoint keep only their low 8 bits. They are read back unsigned, from
          // 0 to 255.
          rec[105] = (byte)checkpoint;
          rec[106] = (byte)warnedCheckpoint;
          AudioPack.writeIntLE(rec, 108, bestTime);
          AudioPack.writeIntLE(rec, 116, bestCount);
          rec[125] = (byte)(bonusCount << 6 | cupLevel << 4 | optionBitsB << 2 | keyCount);
          if (canContinue && Actor.statLevels[6] == -3 && 
            Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
            int awayLevel;
            if ((awayLevel = AudioPack.randomBetween(0, 2)) == 0) {
              awayLevel = 1;
            } else {
              awayLevel = 3;
            } 
            rec[126] = (byte)awayLevel;
          } else {
            rec[126] = -1;
          } 
          byte[] playerNameBuffer = playerName.getBytes();
          for (i = 0; i < 5; i++) {
            if (i < playerName.length()) {
              rec[120 + i] = playerNameBuffer[i];
            } else {
              rec[120 + i] = 32;
            } 
          } 
          if (rs.getNumRecords() == 0) {
            rs.addRecord(rec, 0, rec.length);
          } else {
            rs.setRecord(1, rec, 0, rec.length);
          } 
          rs.closeRecordStore();
          System.gc();
        } catch (Exception e) {
          System.out.println("Exception during RMS [save] e = " + e);
          return false;
        } 
      } else {
        try {
          byte[] rec;
          RecordStore rs = RecordStore.openRecordStore("Dogz", true);
          if (rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            System.gc();
            return false;
          } 
          rec = rs.getRecord(1);
          rs.closeRecordStore();
          System.gc();
          int i;
          for (i = 0; i < 11; i++) {
            Actor.stats[i] = AudioPack.readIntAt(rec, 0 + i * 4);
            Actor.statTimers[i] = AudioPack.readIntAt(rec, 44 + i * 4);
            Actor.updateLevel(i);
          } 
          Actor.statusTick = AudioPack.readIntAt(rec, 88);
          long lastCloseTime = AudioPack.readLongAt(rec, 92);
          long millisSinceClose = System.currentTimeMillis() - lastCloseTime;
          soundLevel = rec[100];
          vibrationOn = (rec[101] != 0);
          moreMarkerOn = (rec[102] != 0);
          finalCupWon = (rec[103] != 0);
          flagBytes[4] = rec[104];
          checkpoint = rec[105] & 0xFF;
          stage = checkpoint;
          warnedCheckpoint = rec[106] & 0xFF;
          bestTime = AudioPack.readIntAt(rec, 108);
          bestCount = AudioPack.readIntAt(rec, 116);
          bonusCount = rec[125] >> 6 & 0x3;
          cupLevel = rec[125] >> 4 & 0x3;
          optionBitsB = rec[125] >> 2 & 0x3;
          keyCount = rec[125] & 0x3;
          runawayLevel = rec[126];
          if (runawayLevel != -1)
            canContinue = true; 
          for (i = 0, playerName = ""; i < 5; i++)
            playerName += (char)rec[120 + i]; 
          playerName = playerName.trim();
          if (millisSinceClose < 0L)
            return true; 
          Actor.applyElapsed(millisSinceClose);
        } catch (Exception e) {
          System.out.println("Exception during RMS [load] e = " + e);
          return false;
        } 
      } 
      System.gc();
      return true;
    }

static final void setFollowMode(int mode) {
  followMode = mode;
}

static final void setLeaderAndFollower(Actor leader, Actor follower) {
  trailLeader = leader;
  trailFollower = follower;
}

static final void fillTrail(int length) {
  int startX = trailLeader.posX;
  int startY = trailLeader.posY;
  
  for (int i = 0; i < length; i++) {
    chainX[i] = startX;
    chainY[i] = startY - (i * 5 << 8);
  } 
}

// true when the trail's last link lies on one of the two target tiles
static final boolean trailAtTarget() {
  int tileX = chainX[11] >> 8 >> 4;
  int tileY = chainY[11] >> 8 >> 4;
  if (tileX == Actor.targetTileX && tileY == Actor.targetTileY || tileX == Actor.exitTileX && tileY == Actor.exitTileY) {
    return true;
  }
  return false;
}

static final void updateTrailHead() throws Exception {
  if (trailLeader == null) {
    return;
  }
  int direction = trailLeader.direction;
  // The head sits one pixel from the leader in its facing direction. The pet also gets the
  // extra per-direction offset.
  int headX = trailLeader.posX + (directionOffsets[(direction << 1) + 0] << 8);
  int headY = trailLeader.posY + (directionOffsets[(direction << 1) + 1] << 8);
  if (petActor != null && trailLeader == petActor) {
    headX = trailLeader.posX + (directionOffsets[(direction << 1) + 0] << 8) + (petLeashOffsets[(direction << 1) + 0] << 8);
    headY = trailLeader.posY + (directionOffsets[(direction << 1) + 1] << 8) + (petLeashOffsets[(direction << 1) + 1] << 8);
  }
  if (chainX[0] == headX && chainY[0] == headY) {
    return;
  }
  chainX[0] = headX;
  chainY[0] = headY;
  updateTrail(0, 11, 1);
}

// pulls each link towards the previous one, keeping a fixed link length
static final void updateTrail(int from, int to, int step) throws Exception {
  for (int i = from; i != to; i += step) {
    int x = chainX[i];
    int y = chainY[i];
    int dx = chainX[i + step] - x;
    int dy = chainY[i + step] - y;
    int scaledDx = dx << 8;
    int scaledDy = dy << 8;
    if (Math.abs(scaledDx) <= 512) {
      scaledDx = 0;
    }
    if (Math.abs(scaledDy) <= 512) {
      scaledDy = 0;
    }
    int angle = AudioPack.angle(scaledDx, -scaledDy) & 0xff;
    chainX[i + step] = x + AudioPack.cos(angle) * 5;
    chainY[i + step] = y + AudioPack.sin(angle) * 5 * -1;
  }
}

static final void drawTrail(int count, int offsetX, int offsetY, int focusX, int focusY) {
  drawGraphics.setColor(5263464);
  for (int i = 0; i < count - 1; i++) {
    int x1 = chainX[i] - (focusX << 8) + (offsetX << 8);
    int y1 = chainY[i] - (focusY << 8) + (offsetY << 8);
    int x2 = chainX[i + 1] - (focusX << 8) + (offsetX << 8);
    int y2 = chainY[i + 1] - (focusY << 8) + (offsetY << 8);
    drawGraphics.drawLine((x1 >> 8) * 11 / 16, (y1 >> 8) * 11 / 16, (x2 >> 8) * 11 / 16, (y2 >> 8) * 11 / 16);
  }
}

static final void updateChase() {
  if (frozen) {
    return;
  }
  int direction = readHeldDirection();
  if (keyStates[5] < 0 && !ropeCarrier.isBusy()) {
    if (spritesOverlap(petActor.sprites[0], ropeCarrier.sprites[0])) {
      Actor.pendingCommand = -1;
      Actor.setCommand(31);
      setScene(-1);
      tugPuller.direction = 0;
      runScriptEntry(28, 0);
      return;
    }
  } else if (direction != -1) {
    ropeCarrier.tryStep(direction, true);
    idleMoveTimer = 100;
  }
}

static final void updateTug() {
  int scored = 0;
  Actor anchor = screenPup;
  Actor puller = tugPuller;
  int minX = anchor.posX + (anchor.direction == 2 ? -2560 : -4608);
  int maxX = anchor.posX + (anchor.direction == 2 ? 4608 : 2560);
  if (keyStates[3] > 0 && !puller.isBusy()) {
    puller.velX = -4096;
    if (puller.posX == maxX) {
      puller.direction = 2;
    } else {
      puller.direction = 0;
    }
  } else if (keyStates[4] > 0 && !puller.isBusy()) {
    puller.velX = 4096;
    if (puller.posX == minX) {
      puller.direction = 3;
    } else {
      puller.direction = 0;
    }
  }
  if (puller.posX + puller.velX < minX) {
    puller.posX = minX;
    puller.velX = 0;
    if (puller.direction == 2) {
      pullCount = pullCount == 24 ? 24 : pullCount + 1;
      scored = (pullCount & 1) == 0 ? 1 : 0;
    }
  }
  if (puller.posX + puller.velX > maxX) {
    puller.posX = maxX;
    puller.velX = 0;
    if (puller.direction == 3) {
      pullCount = pullCount == 24 ? 24 : pullCount + 1;
      scored = (pullCount & 1) == 0 ? 1 : 0;
    }
  }
  if (scored != 0) {
    spawnActor(19, 0 + AudioPack.randomBetween(0, 2), 12, AudioPack.randomBetween(minX - 1280, maxX + 1280), anchor.posY, 0, 0, 0, 0);
  }
  if (pullCount == 24) {
    setScene(-1);
    Actor.setCommand(77);
    Actor.pendingCommand = 20;
    petActor.setState(1, 2);
    petActor.flags[0] = 15;
    ropeCarrier.setState(0, -1);
    clearKeys();
    roundScore = 0;
    roundResult = -1;
    Actor.changeStat(4, 10000);
    runScriptEntry(29, 0);
  }
}

static final void paintProgress() {
  drawGraphics.setClip(0, 0, 128, 128);
  drawGraphics.setColor(10010840);
  drawGraphics.fillRect(37, 96, 44, 20);
  drawGraphics.setColor(16777215);
  drawGraphics.drawRect(37, 96, 44, 20);
  scratchNode.sprite = animations[5];
  scratchNode.offsetX = 0;
  scratchNode.offsetY = 0;
  scratchNode.setAnimation(1);
  int[] bounds = scratchNode.getLocalBounds();
  int left = bounds[0];
  int top = bounds[1];
  int width = bounds[2] - left;
  int height = bounds[3] - top;
  int clipX = (left >> 8) + 2;
  int clipY = top >> 8;
  int clipW = width >> 8;
  int clipH = height >> 8;
  drawSprite(5, 0, 0, 46, 108);
  int filledWidth;
  if ((filledWidth = clipW * pullCount / 24) != 0) {
    drawGraphics.setClip(clipX + 46, clipY + 108, filledWidth, clipH);
    drawSprite(5, 2, 0, 46, 108);
  }
  drawGraphics.setClip(0, 0, 128, 128);
  if (currentScene != 10 && currentScene != 11) {
    drawSprite(18, 2, 0, 61, 100);
    return;
  }
  tugGaugeSprite.sprite = animations[18];
  tugGaugeSprite.offsetX = 22528;
  tugGaugeSprite.offsetY = 37120;
  tugGaugeSprite.setAnimation(3);
  tugGaugeSprite.drawFixed(drawGraphics);
  tugGaugeSprite.advanceFrame();
}

static final void setScreen(int newScreen) {
  screen = newScreen;
  // Entering any of these screens resets lastUpdateTime to -1.
  if (newScreen == 33 || newScreen == 35 || newScreen == 36 || newScreen == 34 || newScreen == 16 || newScreen == 24 || newScreen == 18 || newScreen == 20
      || newScreen == 12 || newScreen == 14) {
    lastUpdateTime = -1L;
  }
}

    static final void updateState() throws Exception {
        if (Actor.stats != null && screen == 33 && currentLevel != 6) {
            Actor.decayStats();
        }
        if (screen == 33 || screen == 35 || screen == 36 || screen == 34 || screen == 16 || screen == 24 || screen == 18 || screen == 20 || screen == 12 || screen == 14) {
            if (lastUpdateTime == -1L) {
                lastUpdateTime = System.currentTimeMillis();
            }
            // Handle a gap of more than one second between frames
            if (System.currentTimeMillis() - lastUpdateTime > 1000L) {
                GloftDOGZ.engine.suspendGame();
                GloftDOGZ.engine.resumeGame();
            }
            lastUpdateTime = System.currentTimeMillis();
        }
        switch (screen) {
            case 0:
                {
                    animations = new Sprite[35];
                    images = new Image[7];
                    Actor.stats = new int[11];
                    Actor.statTimers = new int[11];
                    Actor.statLevels = new byte[11];
                    Actor.moodDebt = 0;
                    AudioPack.openPack("/11");
                    flagBytes = readBytes(0);
                    areaTable = readIntGrid(1);
                    pettingGrid = readIntGrid(2);
                    contestNumbers = readInts(3);
                    AudioPack.closePack();
                    if (!persistGame(false)) {
                        Actor.initStats();
                        playerName = "";
                        stage = 0;
                        checkpoint = stage;
                        warnedCheckpoint = 0;
                        keyCount = 0;
                        playerName = "";
                        bestCount = 0;
                        bonusCount = 0;
                        cupLevel = 0;
                        optionBitsB = 0;
                        runawayLevel = -1;
                        soundLevel = 2;
                        vibrationOn = false;
                        moreMarkerOn = true;
                        applyOptionLevel();
                    }
                    bossActive = false;
                    scriptCooldown = 0;
                    previousLevel = -1;
                    loadImage(0);
                    AudioPack.closePack();
                    setScreen(1);
                    break;
                }
            case 1:
                clearKeys();
                setScreen(2);
            case 2:
                drawGraphics.setColor(5263464);
                drawGraphics.setClip(0, 0, 128, 128);
                drawGraphics.fillRect(0, 0, 128, 128);
                // With HCENTER | VCENTER, the image is centred at 64,64 on the 128 by
                // 128 screen.
                drawGraphics.drawImage(images[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                setScreen(3);
                break;
            case 3:
            case 4:
                if (screen == 4) {
                    releaseAssets();
                    persistGame(true);
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.setColor(5263464);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    setScreen(6);
                } else {
                    setScreen(5);
                }
                phase = 0;
            case 5:
            case 6:
                // phase runs 0 to 5, one loadMenuStep step per frame; the bar shows phase out of 6.
                loadMenuStep(phase++);
                if (firstFrame) {
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.setColor(5263464);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    if (screen == 5) drawGraphics.drawImage(images[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawLoadingBar(64, 96, phase, 6);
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
                clearKeys();
                setScreen(8);
                splashEndTime = System.currentTimeMillis() + 3000L;
            case 8:
                {
                    drawGraphics.setColor(5263464);
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    String wrapped = wrapText(AudioPack.getString(1), 108);
                    font.drawText(drawGraphics, wrapped, 64, 64, 3);
                    if (splashEndTime < System.currentTimeMillis()) setScreen(9);
                    break;
                }
            case 9:
                font.setPalette(0);
                clearKeys();
                setScreen(10);
                splashEndTime = System.currentTimeMillis() + 3000L;
            case 10:
                {
                    drawGraphics.setColor(5263464);
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    int rowGap = (font.moduleHeights[0] & 255) + 10;
                    for (int row = 0; row < 3; row++) font.drawText(drawGraphics, AudioPack.getString(2 + row), 64, 34 + row * rowGap, 17);
                    if (splashEndTime < System.currentTimeMillis()) setScreen(11);
                    break;
                }
            case 11:
                cursorIndex = 0;
                font.setPalette(0);
                clearKeys();
                setScreen(12);
            case 12:
                {
                    drawGraphics.setColor(5263464);
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    drawFrames(false, true);
                    if (readMenuInput(2) > 0) {
                        if (cursorIndex == 0) {
                            // Row 0 keeps the soundLevel but raises 0 to 2; row 1 sets 0.
                            if (soundLevel == 0) soundLevel = 2;
                        } else soundLevel = 0;
                        applyOptionLevel();
                        AudioPack.setVolume(AudioPack.volume, false);
                        setScreen(13);
                    }
                    font.drawText(drawGraphics, AudioPack.getString(0), 64, 32, 17);
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorIndex) font.drawText(drawGraphics, ">", 44, 64 + row * rowGap, 20);
                        font.drawText(drawGraphics, AudioPack.getString(20 + row), 54, 64 + row * rowGap, 20);
                    }
                    break;
                }
            case 13:
                font.setPalette(4);
                AudioPack.playClip(0, 0, 1, 100, 0);
                clearKeys();
                setScreen(14);
            case 14:
                {
                    drawGraphics.setClip(0, 0, 128, 128);
                    paintBackdrop(drawGraphics);
                    font.setPalette(2);
                    if (tick % 6 > 2) font.drawText(drawGraphics, AudioPack.getString(34), 64, 60, 3);
                    int idx = 1;
                    while (true) {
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
                cursorIndex = 0;
                leftKnob.setAnimation(0);
                rightKnob.setAnimation(1);
                clearKeys();
                setScreen(16);
            case 16:
                {
                    int input;
                    if ((input = readMenuInput(5)) > 0) {
                        switch(cursorIndex) {
                            case 0:
                                AudioPack.playClip(1, 12, 1, 100, 0);
                                idleTimer = -1;
                                currentLevel = stage != 0?0:6;
                                setScreen(29);
                                break;
                            case 1:
                                if (levelSelectUnlocked) setScreen(27); else {
                                    setScreen(21);
                                    // moreMarkerOn is cleared and saved at once, so the marker stays
                                    // gone after a restart.
                                    if (moreMarkerOn) {
                                        moreMarkerOn = false;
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
                                    // levelSelectUnlocked makes menu row 1 open level select (27) instead of
                                    // 21, and statEditorUnlocked enables the stat editor on screen 37.
                                    levelSelectUnlocked = true;
                                    statEditorUnlocked = true;
                                    stage = 33;
                                    checkpoint = stage;
                                } else if (keyStates[8] < 0) cheatStep = 0; else if (keyStates[9] < 0 || keyStates[10] < 0) cheatStep = 0;
                        }
                    }
                    drawGraphics.setClip(0, 0, 128, 128);
                    paintBackdrop(drawGraphics);
                    drawFrames(false, true);
                    drawCursorBox(3, 40, 122, 70, 12, 7);
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    for (int row = 0; row < 5; row++) {
                        if (row == 1) font.setPalette(2); else font.setPalette(3);
                        font.drawText(drawGraphics, AudioPack.getString(6 + row), 18, 48 + row * rowGap, 20);
                        if (row == 1 && moreMarkerOn && (tick & 2) == 0) {
                            font.measureText(AudioPack.getString(6 + row));
                            drawSprite(28, 2, 0, 20 + Sprite.textWidth, 48 + row * rowGap + rowGap / 2);
                        }
                    }
                    break;
                }
            case 17:
            case 19:
                cursorIndex = 0;
                leftKnob.setAnimation(0);
                rightKnob.setAnimation(1);
                clearKeys();
                setScreen(screen == 17?18:20);
            case 18:
            case 20:
                {
                    int input = readMenuInput(2);
                    font.setPalette(3);
                    if (input > 0) {
                        // returnScreen 22 means this dialog is confirming a link from screen 22.
                        // Row 1 opens labels[phase] and exits through 50; the other row returns to
                        // 22 with cursorIndex set to 1.
                        if (returnScreen == 22) {
                            if (cursorIndex != 1) {
                                cursorIndex = 1;
                                setScreen(22);
                                break;
                            }
                            GloftDOGZ.midlet.platformRequest(labels[phase]);
                            setScreen(50);
                        } else if (screen == 18) {
                            if (cursorIndex != 1) {
                                cursorIndex = 4;
                                setScreen(16);
                                break;
                            }
                            setScreen(50);
                        } else if (cursorIndex == 1) {
                            try {
                                RecordStore.deleteRecordStore("Dogz");
                            } catch (Exception ex) {
                            }
                            Actor.initStats();
                            finalCupWon = false;
                            flagBytes[4] = 25;
                            checkpoint = 0;
                            stage = checkpoint;
                            bestTime = 0;
                            warnedCheckpoint = 0;
                            scriptCooldown = 0;
                            keyCount = 0;
                            bestCount = 0;
                            bonusCount = 0;
                            cupLevel = 0;
                            optionBitsB = 0;
                            runawayLevel = -1;
                            playerName = "";
                            persistGame(true);
                            setScreen(48);
                            break;
                        } else {
                            cursorIndex = 2;
                            setScreen(24);
                            break;
                        }
                    } else if (input < 0) {
                        if (screen == 18) {
                            // Back on the menu, Exit quits again instead of confirming a link.
                            returnScreen = 0;
                            cursorIndex = 4;
                            setScreen(16);
                        } else {
                            cursorIndex = 2;
                            setScreen(24);
                        }
                        break;
                    }
                    drawGraphics.setClip(0, 0, 128, 128);
                    paintBackdrop(drawGraphics);
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    drawFrames(true, true);
                    drawCursorBox(3, 50, 122, 60, 12, 7 + 2 * rowGap);
                    if (returnScreen == 22) {
                        String msg = wrapText(AudioPack.getString(58), 120);
                        font.drawText(drawGraphics, msg, 64, 53, 17);
                    } else font.drawText(drawGraphics, AudioPack.getString(19), 64, 58, 17);
                    for (int row = 0; row < 2; row++) font.drawText(drawGraphics, AudioPack.getString(20 + (1 - row)), 64, 58 + (row + 2) * rowGap, 17);
                    break;
                }
            case 21:
                cursorIndex = 0;
                labels = new String[5];
                phase = 0;
                loadImage(0);
                loadImage(3);
                loadImage(4);
                loadImage(5);
                loadImage(6);
                AudioPack.closePack();
                font.setPalette(0);
                clearKeys();
                setScreen(22);
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = "URL-" + AudioPack.getString(38 + i);
                    labels[i] = GloftDOGZ.midlet.getAppProperty(labels[i]);
                }
                scratchNode.sprite = animations[6];
                scratchNode.setAnimation(26);
                bounds = scratchNode.getLocalBounds();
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
                        phase = phase == 0?4:phase - 1;
                        if (phase == 3 && (labels[phase] == null || labels[phase].length() <= 6)) phase--;
                    } else if (keyStates[4] < 0) {
                        phase = phase == 4?0:phase + 1;
                        if (phase == 3 && (labels[phase] == null || labels[phase].length() <= 6)) phase++;
                    } else if (keyStates[5] >= 0 && keyStates[14] >= 0 || labels[phase] == null || labels[phase].length() <= 6) {
                        if (keyStates[13] < 0) {
                            setScreen(15);
                            // Back on the menu, Exit quits again instead of confirming a link.
                            returnScreen = 0;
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
                            // returnScreen 22 makes screen 18 confirm the link instead of
                            // quitting.
                            returnScreen = 22;
                            break;
                        } catch (Exception ex) {
                            System.out.println("Cannot start download...");
                        }
                    }
                    drawGraphics.setClip(0, 0, 128, 128);
                    for (int i = 0; i < 64; i++) {
                        int shade = blendColor(phase != 3?8553134:16683026, phase != 3?5263464:5263464, (i * 256) / 64);
                        drawGraphics.setColor(shade);
                        drawGraphics.drawLine(0, i, 128, i);
                    }
                    for (int i = 0; i < 64; i++) {
                        int otherColor = phase != 3?8553134:16683026;
                        int shade = blendColor(5263464, otherColor, (i * 256) / 64);
                        drawGraphics.setColor(shade);
                        drawGraphics.drawLine(0, i + 64, 128, i + 64);
                    }
                    drawFrames(true, labels[phase] != null && labels[phase].length() > 6);
                    // Pages 0 to 3 show images 3 to 6; page 4 shows
                    // image 0.
                    if (phase < 4) drawGraphics.drawImage(images[3 + phase], 64, 0, Graphics.HCENTER | Graphics.TOP);
                    else drawGraphics.drawImage(images[0], 64, 0, Graphics.HCENTER | Graphics.TOP);
                    drawSprite(6, 26, 0, 0, 64);
                    drawSprite(6, 27, 0, 128, 64);
                    int bx = 0 + bounds[0] + bounds[2];
                    int by = 64 + bounds[1];
                    int bw = bounds[2] / 2;
                    int bh = bounds[3];
                    drawGraphics.setColor(16777215);
                    int leftCode = font.charMap[52] & 255;
                    int leftOff = font.frameModuleStart[0] + leftCode << 2;
                    int leftIdx = font.frameModules[leftOff] & 255;
                    Image leftGlyph = font.images[2][leftIdx];
                    drawGraphics.fillRect(bx, by, bw, bh);
                    drawGraphics.drawImage(leftGlyph, bx + bw / 2 - 1, by + bh / 2, Graphics.HCENTER | Graphics.VCENTER);
                    int rx = 128 + bounds[0] - bounds[2] - bounds[2] / 2 + 1;
                    int rightCode = font.charMap[54] & 255;
                    int rightOff = font.frameModuleStart[0] + rightCode << 2;
                    int rightIdx = font.frameModules[rightOff] & 255;
                    Image rightGlyph = font.images[2][rightIdx];
                    drawGraphics.fillRect(rx, by, bw, bh);
                    drawGraphics.drawImage(rightGlyph, rx + bw / 2, by + bh / 2, Graphics.HCENTER | Graphics.VCENTER);
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    if (phase < 3) {
                        String msg = wrapText(AudioPack.getString(35 + phase), 120);
                        font.drawText(drawGraphics, msg, 64, 112, 3);
                    } else if (phase == 3) {
                        rowGap += 3;
                        for (int row = 0; row < 5; row++) {
                            if (row == 1) font.setPalette(2); else font.setPalette(0);
                            font.drawText(drawGraphics, AudioPack.getString(46 + row), 64, 64 + rowGap * row, 17);
                        }
                    } else if (phase == 4) {
                        for (int row = 0; row < 4; row++) {
                            if (row == 1) font.setPalette(2); else font.setPalette(0);
                            font.drawText(drawGraphics, AudioPack.getString(51 + row), 64, 64 + rowGap * row, 17);
                        }
                        font.setPalette(2);
                        font.drawText(drawGraphics, AudioPack.getString(55), 64, 0 + images[0].getHeight() + 4, 17);
                        font.setPalette(0);
                    }
                    if (labels[phase] != null && labels[phase].length() > 6 && (tick & 2) == 0) {
                        int boxY = phase >= 3?112:64;
                        String label = AudioPack.getString(phase >= 3 ? 45 : 44);
                        if (phase < 3) label = wrapText(label, 65);
                        font.measureText(label);
                        drawGraphics.setColor(16711680);
                        drawGraphics.fillRect(64 - Sprite.textWidth / 2 - 1, boxY - Sprite.textHeight / 2 + 1, Sprite.textWidth + 2, Sprite.textHeight + 1);
                        font.drawText(drawGraphics, label, 64, boxY, 3);
                    }
                    break;
                }
            case 23:
                cursorIndex = 0;
                leftKnob.setAnimation(0);
                rightKnob.setAnimation(1);
                clearKeys();
                setScreen(24);
            case 24:
                {
                    int input;
                    if ((input = readMenuInput(3)) > 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                        switch(cursorIndex) {
                            case 0:
                                {
                                    int prevLevel = soundLevel;
                                    // soundLevel stays within 0 to 3; left lowers it, any other
                                    // trigger raises it.
                                    if (keyStates[3] < 0) soundLevel = soundLevel == 0?0:soundLevel - 1; else soundLevel = soundLevel == 3?3:soundLevel + 1;
                                    applyOptionLevel();
                                    if (prevLevel != soundLevel) AudioPack.setVolume(AudioPack.volume, true);
                                    break;
                                }
                            case 1:
                                if (keyStates[3] < 0 && vibrationOn) {
                                    vibrationOn = !vibrationOn;
                                } else if ((keyStates[4] < 0 || keyStates[5] < 0 || keyStates[14] < 0) && !vibrationOn) {
                                    vibrationOn = !vibrationOn;
                                    vibrateIfEnabled(400);
                                }
                                break;
                            case 2:
                                setScreen(19);
                        }
                    } else if (input < 0) {
                        persistGame(true);
                        setScreen(15);
                    }
                    drawGraphics.setClip(0, 0, 128, 128);
                    paintBackdrop(drawGraphics);
                    drawFrames(true, true);
                    drawCursorBox(3, 50, 122, 50, 12, 7);
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    for (int row = 0; row < 3; row++) {
                        font.setPalette(3);
                        font.drawText(drawGraphics, AudioPack.getString(11 + row), 18, 58 + row * rowGap, 20);
                        String line = null;
                        switch(row) {
                            case 0:
                                {
                                    // Arrows mark the directions the value can still move.
                                    // Sound level 0 gives "X >", 3 gives "< X"; vibration on gives
                                    // "< X" and off gives "X >".
                                    line = (soundLevel > 0 ? "< " : "") + AudioPack.getString(15 + soundLevel) + (soundLevel < 3 ? " >" : "");
                                    break;
                                }
                            case 1:
                                {
                                    line = (vibrationOn ? "< " : "") + AudioPack.getString(20 + (vibrationOn ? 0 : 1)) + (vibrationOn ? "" : " >");
                                    break;
                                }
                            default:
                        }
                        if (line != null) font.drawText(drawGraphics, line, 110, 58 + row * rowGap, 24);
                    }
                    break;
                }
            case 25:
                {
                    font.setPalette(0);
                    AudioPack.loadStrings("/5", 1);
                    cursorIndex = 0;
                    labels = new String[51];
                    for (int i = 0; i < 51; i++) labels[i] = AudioPack.getString(i);
                    labels[3] = labels[3] + " " + GloftDOGZ.midlet.getAppProperty("MIDlet-Version");
                    scrollIndex = 0;
                    scrollY = 113;
                    clearKeys();
                    setScreen(26);
                }
            case 26:
                {
                    if (keyStates[13] < 0) {
                        AudioPack.loadStrings("/5", 0);
                        labels = null;
                        setScreen(15);
                    } else {
                        drawGraphics.setClip(0, 0, 128, 128);
                        drawGraphics.setColor(4013390);
                        drawGraphics.fillRect(0, 0, 128, 15);
                        drawGraphics.setColor(8553134);
                        drawGraphics.fillRect(0, 15, 128, 98);
                        drawGraphics.setColor(4013390);
                        drawGraphics.fillRect(0, 113, 128, 15);
                        drawFrames(true, false);
                        drawGraphics.setClip(0, 15, 128, 98);
                        scrollY -= 2;
                        if (scrollY < 15) {
                            scrollY += 10;
                            scrollIndex++;
                            if (scrollIndex == labels.length) {
                                scrollIndex = 0;
                                scrollY = 113;
                            }
                        }
                        int y = scrollY;
                        int line = scrollIndex;
                        while (true) {
                            if (line >= labels.length) break;
                            font.drawText(drawGraphics, labels[line], 64, y, 33);
                            y += 10;
                            if (y - 10 > 113) break; else line++;
                        }
                    }
                    break;
                }
            case 27:
                cursorIndex = 0;
                clearKeys();
                setScreen(28);
            case 28:
                {
                    if (readMenuInput(7) > 0) {
                        currentLevel = cursorIndex;
                        setScreen(29);
                    }
                    drawGraphics.setClip(0, 0, 128, 128);
                    drawGraphics.setColor(0);
                    drawGraphics.fillRect(0, 0, 128, 128);
                    font.setPalette(0);
                    font.drawText(drawGraphics, AudioPack.getString(25), 64, 10, 17);
                    int rowGap = font.moduleHeights[0] & 255;
                    for (int row = 0; row < 7; row++) {
                        if (row == cursorIndex) font.drawText(drawGraphics, ">", 34, 34 + row * rowGap, 20);
                        font.drawText(drawGraphics, AudioPack.getString(26 + row), 48, 34 + row * rowGap, 20);
                    }
                    break;
                }
            case 29:
            case 30:
                // Gate before a level loads. With a nonzero soundLevel and idleTimer at -1, once
                // isSupported(1, true) turns false, idleTimer goes to 10 and counts down one per
                // frame. Loading starts when it reaches 0. With soundLevel 0, loading starts as
                // soon as isSupported(1, true) is false. On screen 30 the gate only applies when
                // the level just left was 6, as kept in previousLevel.
                if ((screen == 29 || screen == 30 && previousLevel == 6) && (AudioPack.isSupported(1, true) || idleTimer != 0 && soundLevel != 0)) {
                    if (idleTimer != -1 || AudioPack.isSupported(1, true)) {
                        if (idleTimer > 0) idleTimer--;
                        break;
                    } else {
                        idleTimer = 10;
                        break;
                    }
                }
                // Coming from the menu the menu's assets are unloaded; leaving a level releases assets and
                // saves.
                if (screen == 29) unloadMenuAssets();
                else if (screen == 30) {
                    releaseAssets();
                    persistGame(true);
                }
                if (animations[29] == null) {
                    Sprite.decodeBuffer = new int[4096];
                    loadSprite(6);
                    loadSprite(27);
                    loadSprite(29);
                    AudioPack.closePack();
                    buildSpritePalette(6, 0, true);
                    buildSpritePalette(27, 1, false);
                    buildSpritePalette(27, 5, true);
                    buildSpritePalette(29, 0, true);
                    Sprite.decodeBuffer = null;
                    font = animations[27];
                    buildCharTable(0, font);
                    AudioPack.closePack();
                    AudioPack.loadStrings("/5", 3);
                    System.gc();
                    scratchNode = new SpriteNode(null, 0, 0, null);
                }
                phase = 0;
                loadBarStep = 0;
                setScreen(32);
                break;
            case 32:
                {
                    if (phase == 0) {
                        drawGraphics.setClip(0, 0, 128, 128);
                        drawGraphics.setColor(17794);
                        drawGraphics.fillRect(0, 0, 128, 20);
                        for (int i = 0; i < 16; i++) {
                            drawGraphics.setColor(blendColor(4436735, 10672639, (i * 256) / 16));
                            drawGraphics.fillRect(0, 20 + (i * 93) / 16, 128, 6);
                        }
                        drawGraphics.setColor(17794);
                        drawGraphics.fillRect(0, 113, 128, 15);
                        statusText = AudioPack.getString(0);
                        font.setPalette(5);
                        font.drawText(drawGraphics, statusText, 4, 120, 6);
                        drawBox(10, 24, 108, 82, 16777215, false);
                        int hintIdx;
                        if (currentLevel == 6) hintIdx = 1; else hintIdx = AudioPack.randomBetween(2, 9);
                        hintText = AudioPack.getString(hintIdx);
                        hintText = expandPipes(hintText);
                        hintText = wrapText(hintText, 102);
                        font.setPalette(1);
                        font.drawText(drawGraphics, hintText, 64, 65, 3);
                        animations[6] = null;
                        animations[27] = null;
                        font = null;
                        AudioPack.clearStrings();
                        System.gc();
                    }
                    if (firstFrame) {
                        drawGraphics.setClip(0, 0, 128, 128);
                        drawGraphics.setColor(5263464);
                        drawGraphics.fillRect(0, 0, 128, 128);
                        loadBarStep = 0;
                    }
                    runLoadStep(phase++);
                    int target = phase * 14 / 23;
                    if (target - loadBarStep > 0) while (loadBarStep < target) {
                        int px = 10 + loadBarStep / 2 * 17;
                        drawSprite(29, 0 + (loadBarStep & 1), 0, px, 10);
                        loadBarStep++;
                    }
                    if (phase == 23) {
                        animations[29] = null;
                        setScreen(33);
                        if (levelMusic >= 0) {
                            int vol = 2;
                            if (levelMusic == 6) vol = 1;
                            AudioPack.playClip(0, levelMusic, vol, 100, 0);
                        }
                        switch(currentLevel) {
                            case 1:
                            case 3:
                                // Levels 1 and 3 add 300 to stat 6 only while runawayLevel is still
                                // -1.
                                if (runawayLevel == -1) Actor.changeStat(6, 300);
                                break;
                            case 6:
                                showDialog(1, 79, 80, 2, -1, 1, -1, -1);
                        }
                        runScriptEntry(14 + currentLevel, 0);
                        startLevelEvents();
                        hintText = null;
                        statusText = null;
                    }
                    break;
                }
            case 33:
            case 34:
            case 35:
            case 36:
                if (scriptCooldown > 0) scriptCooldown--;
                if (keyStates[14] < 0) changeScreen(screen == 33 || screen == 34);
                if (screen == 33 && (dialogTimer < 0 || dialogCountdown != -1)) {
                    // The mode dispatch runs when neither key 13 nor key 11 is down, or slotItems
                    // is null, or frozen is set. Otherwise the prompt is reset and modes 0 and 1
                    // switch scene.
                    if (keyStates[13] >= 0 && keyStates[11] >= 0 || slotItems == null || frozen) {
                        switch(currentScene) {
                            case 0:
                                if (eventFlags[0] == 0) updateActor();
                                break;
                            case 1:
                                if (eventFlags[0] == 0) updateSelection();
                                break;
                            case 2:
                                updateItemControl();
                                break;
                            case 3:
                                updateMeterAnimation();
                                break;
                            case 4:
                                updateThrowAim();
                                break;
                            case 5:
                                updateCloseUp();
                                break;
                            case 8:
                                updateLeashWalk();
                                break;
                            case 10:
                                updateChase();
                                break;
                            case 11:
                                updateTug();
                                break;
                        }
                    } else {
                        resetPrompt();
                        if (currentScene == 0) {
                            setScene(1);
                            heroActor.command = 0;
                            runScriptEntry(2, 0);
                        } else if (currentScene == 1) {
                            setScene(0);
                            heroActor.command = 1;
                            flags |= 11;
                        }
                    }
                } else if (screen != 33 && currentScene == 1) flags |= 11;
                if (screen == 33) updateFade();
                if (eventFlags[0] == 0 && eventFlags[5] != 0 && screen == 33 && runawayLevel <= 0) {
                    Actor.updateTick();
                    checkEncounterAndNeeds();
                    checkTriggers();
                }
                updateAndDrawWorld();
                if (eventFlags[0] == 0 && eventFlags[4] != 0) updateGame();
                if (eventFlags[0] == 0) paintCloseUp();
                if (idleHint.flags != -1 && !sceneChanged) {
                    drawGraphics.setClip(altClipX, altClipY, altClipW, altClipH);
                    if (hintAnchor != null) {
                        idleHint.offsetX = hintAnchor.offsetX;
                        idleHint.offsetY = hintAnchor.offsetY;
                    } else {
                        // handX and handY are in pixels while sprite offsets use 256 units per
                        // pixel, hence << 8.
                        idleHint.offsetX = handX << 8;
                        idleHint.offsetY = handY << 8;
                    }
                    if (idleHintUnscaled) idleHint.draw(drawGraphics); else idleHint.drawFixed(drawGraphics);
                    idleHint.advanceFrame();
                    drawGraphics.setClip(0, 0, 128, 128);
                }
                // Cleared after the check above, so sceneChanged hides the overlay for one pass
                // only.
                sceneChanged = false;
                if (effectSprite2 != null && effectSprite2.flags != -1) {
                    effectSprite2.drawFixed(drawGraphics);
                    effectSprite2.advanceFrame();
                }
                drawHud();
                paintMeter();
                if (currentLevel == 2) paintProgress();
                drawView(1, viewTargetX, viewTargetY, false);
                updateAndRender();
                updateMenu();
                if (screen == 33) {
                    if (fadeDuration >= 0) fadeDuration--; else if (fadeTicks >= 0) fadeTicks--;
                    if (stage >= 9 && !frozen) idleTimer++;
                }
                if (exitRequested) {
                    // If eventFlags[0] is clear or the target level differs, play goes through
                    // screen 30, which saves and reloads. previousLevel keeps the old level so screen
                    // 30 can tell when level 6 was left. Otherwise the scene resets in place.
                    if (eventFlags[0] == 0 || currentLevel != nextLevel) {
                        previousLevel = currentLevel;
                        currentLevel = nextLevel;
                        setScreen(30);
                    } else {
                        restartLevel();
                        exitRequested = false;
                        // Level 5 with raceBonus set skips the clip and the string clear.
                        if (currentLevel == 5 && raceBonus != -1) break;
                        AudioPack.playClip(0, 6, 1, 100, 0);
                        startLevelEvents();
                    }
                }
                break;
            case 37:
                if (statEditorUnlocked) {
                    if (keyStates[14] < 0) {
                        setScreen(35);
                        cursorIndex = 2;
                        flags = 127;
                        drawHud();
                    } else if (keyStates[1] < 0) cursorIndex = cursorIndex == 0?10:cursorIndex - 1; else if (keyStates[2] < 0) cursorIndex = cursorIndex == 10?0:cursorIndex + 1; else if (keyStates[3] > 0) {
                        Actor.stats[cursorIndex] -= 100;
                        if (Actor.stats[cursorIndex] < 0) Actor.stats[cursorIndex] = 0;
                        Actor.updateLevel(cursorIndex);
                    } else if (keyStates[4] > 0) {
                        Actor.stats[cursorIndex] += 100;
                        if (Actor.stats[cursorIndex] > 10000) Actor.stats[cursorIndex] = 10000;
                        Actor.updateLevel(cursorIndex);
                    }
                    if (screen == 37) Actor.drawStats();
                }
                break;
            case 48:
                cursorIndex = 0;
                clearKeys();
                idleTimer = 30;
                setScreen(49);
            case 49:
                {
                    int rowGap = (font.moduleHeights[0] & 255) + 1;
                    drawCursorBox(3, 50, 122, 60, 12, 7 + rowGap);
                    font.drawText(drawGraphics, AudioPack.getString(33), 64, 57 + rowGap, 17);
                    idleTimer--;
                    if (keyStates[5] < 0 || idleTimer == 0) {
                        cursorIndex = 2;
                        setScreen(16);
                    }
                    break;
                }
            case 50:
                {
                    releaseAssets();
                    persistGame(true);
                    setScreen(-1);
                    break;
                }
            default:
                break;
        }
        dirty = false;
    }

	static final void setScene(int scene) {
		currentScene = scene;
		idleMoveTimer = 100;
		if (currentScene == 0 && heroActor != null) {
			heroActor.command = 1;
		} else if (currentScene == 1) {
			cursor.setAnimation(13);
		}
	}

	static final int readHeldDirection() {
		int dir = -1;
		// keyStates[0] is ignored; entries 1 to 4 map to directions 0 to 3, the lowest wins, and -1
		// means none is set.
		if (keyStates[1] > 0) {
			dir = 0;
		} else if (keyStates[2] > 0) {
			dir = 1;
		} else if (keyStates[3] > 0) {
			dir = 2;
		} else if (keyStates[4] > 0) {
			dir = 3;
		}
		return dir;
	}

	static final void beginFadeIn() {
		fadeTicks = 4;
		fadeDirection = 0;
		frozen = true;
	}

	static final void beginFadeOut() {
		fadeTicks = 4;
		fadeDuration = 12;
		fadeDirection = 1;
		curtainShown = false;
		overlaySprite.animation = -1;
		flags |= 0x7f;
	}

	static final void updateFade() {
		if (fadeTicks < 0 || fadeDuration >= 0) {
			return;
		}

		int frameStep = fadeDirection == 0 ? (4 - fadeTicks) : fadeTicks;
		areaWidth = 128;
		areaHeight = 50 * frameStep / 4;
		areaX = 0;
		areaY = 57 - areaHeight / 2;
		// Only once a closing strip reaches zero height is the pet unfrozen and every slot of
		// the 16 whose slotLayer is 0 reset.
		if (fadeDirection == 1 && frameStep == 0) {
			if (frozen) {
				frozen = false;
				petActor.addFlags(4);
			}
			for (int j = 0; j < 0x10; j++) {
				if (slotLayer[j] == 0) {
					slotKind[j] = 0;
				}
			}
			 
		}
		if (fadeDirection == 1 && currentLevel == 2 && pullCount == 24 && frameStep == 0) {
			exitRequested = true;
			nextLevel = 0;
			
		}
	}

	public static final void paintBackdrop(Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(17794);
		graphics.fillRect(0, 0, 128, 25);
		int red = 41216;
		int green = 55552;
		for (int y = 25; y < 115; y = y + 1) {
			graphics.setColor(red >> 8, green >> 8, 255);
			graphics.fillRect(0, y, 128, 1);
			red -= 0x108;
			green -= 0x6c;
		}

		graphics.drawImage(images[1], 64, 0, Graphics.HCENTER | Graphics.TOP);

		if (backdropWalker.isAnimationDone()) {
			backdropWalker.setAnimation(AudioPack.randomBetween(2, 17));
		}
		backdropWalker.draw(graphics);
		backdropWalker.advanceFrame();
		if (backdropSitter.isAnimationDone()) {
			backdropSitter.setAnimation(AudioPack.randomBetween(0, 2) == 0 ? 20 : 22);
		}
		backdropSitter.draw(graphics);
		backdropSitter.advanceFrame();
		graphics.setColor(17794);
		graphics.fillRect(0, 115, 128, 13);
		graphics.drawImage(images[2], 64, 126, Graphics.HCENTER | Graphics.BOTTOM);
	}

	static final void paintCloseUp() throws Exception {
		if (closeUpPet == null) {
			return;
		}
		if (screen == 33) {
			closeUpPet.updateMovement();
		}
		drawGraphics.setClip(0, 12, 128, 96);

		// The cursor is drawn only for an animation of 0 to 12, so setScene(1) choosing animation 13
		// hides it here.
		if (cursor.animation != -1 && cursor.animation < 13) {
			drawFrame(0, 100, 86, 21, 20, 16777215);
			drawSprite(6, 12, 0, 109, 90);
		}

		closeUpPet.layoutSpritesRelative(0, 0, 0, 0);

		if (cursor.animation != -1 && cursor.animation < 13) {
			// cameraTargetUnscaled is forced off each time the cursor is drawn.
			idleHintUnscaled = false;
			cursor.offsetX = handX << 8;
			cursor.offsetY = handY << 8;
			cursor.drawFixed(drawGraphics);
			cursor.advanceFrame();
		}
		
	}

	final static void updateGame() throws Exception {

		// A positive runawayLevel freezes these updates, though the marker is still drawn.
		if (screen == 33 && runawayLevel <= 0) {
			if (screenPup != null) {
				screenPup.updateMovement();
			}
			if (tugPuller != null) {
				tugPuller.updateMovement();
			}
			updateActors(0);
			if (heartTimer >= 0) {
				heartTimer -= 1;
			}
		}
		drawTargetMarker();
		if (curtainShown) {
			drawCurtain();
		}
	}

	static final void drawTargetMarker() {
		if (overlaySprite.animation == -1) {
			return;
		}
		int x;
		boolean left = false;
		int y;
		boolean up = false;
		SpriteNode sprite = petActor.sprites[0];
		// Positions are 8.8 fixed point; the marker sits 22 px from the pet on the side facing
		// the screen centre.
		if (sprite.offsetX >> 8 <= 128 / 2 ) {
			x = (sprite.offsetX >> 8) + 11 * 2;
			left = true;
		} else {
			x = (sprite.offsetX >> 8) - 11 * 2;
		}
		if (sprite.offsetY >> 8 <= 128 / 2 ) {
			y = (sprite.offsetY >> 8) + 11 * 2;
			up = true;
		} else {
			y = (sprite.offsetY >> 8) - 11 * 2;
		}
		overlaySprite.offsetX = x << 8;
		overlaySprite.offsetY = y << 8;
		drawGraphics.setClip(0, 12, 128, 96);
		drawGraphics.setColor(0x303048);
		drawGraphics.drawRect(x - 11, y - 11, 22, 22);
		drawGraphics.setColor(0xf8f8f8);
		drawGraphics.fillRect(x - 11 + 1, y - 11 + 1, 21, 21);
		// The tail is drawn on the box corner nearest the pet.
		if (left && up) {
			drawGraphics.setColor(0xf8f8f8);
			drawGraphics.fillTriangle(x - 11 - 3, y - 11, x - 11 + 1, y - 11, x - 11 + 1, y - 11 + 4);
			drawGraphics.setColor(0x303048);
			drawGraphics.drawLine(x - 11 - 3, y - 11, x - 11 + 1, y - 11 + 4);
			drawGraphics.drawLine(x - 11 - 3, y - 11, x - 11 + 2, y - 11);
		} else if (left && !up) {
			drawGraphics.setColor(0xf8f8f8);
			drawGraphics.fillTriangle(x - 11 - 3, y + 11, x - 11 + 1, y + 11, x - 11 + 1, y + 11 - 4);
			drawGraphics.setColor(0x303048);
			drawGraphics.drawLine(x - 11 - 3, y + 11, x - 11 + 1, y + 11 - 4);
			drawGraphics.drawLine(x - 11 - 3, y + 11, x - 11 + 2, y + 11);
		} else if (!left && up) {
			drawGraphics.setColor(0xf8f8f8);
			drawGraphics.fillTriangle(x + 11 + 3, y - 11, x + 11, y - 11, x + 11, y - 11 + 3);
			drawGraphics.setColor(0x303048);
			drawGraphics.drawLine(x + 11 + 3, y - 11, x + 11, y - 11 + 3);
			drawGraphics.drawLine(x + 11 + 3, y - 11, x + 11 - 1, y - 11);
		} else {
			drawGraphics.setColor(0xf8f8f8);
			drawGraphics.fillTriangle(x + 11 + 3, y + 11, x + 11, y + 11, x + 11, y + 11 - 3);
			drawGraphics.setColor(0x303048);
			drawGraphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11 - 3);
			drawGraphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11 - 0);
		}
		overlaySprite.draw(drawGraphics);
		if (!overlaySprite.isAnimationDone()) {
			overlaySprite.advanceFrame();
		} else {
			// Once frame 4 finishes, animation -1 makes the next call return early, hiding the
			// marker.
			if (overlaySprite.animation == 4) {
				overlaySprite.setAnimation(4);
				overlaySprite.animation = -1;
			}
		}
		if (overlaySprite.animation == 0 || overlaySprite.animation == 1 || overlaySprite.animation == 4 || overlaySprite.animation == 3) {
			drawGraphics.setColor(6381926);
			drawGraphics.fillRect(x - 8, y + 11 - 3, 16, 2);
			drawGraphics.setColor(4560877);
			drawGraphics.fillRect(x - 8, y + 11 - 3, Actor.timer * 4 / 5, 2);
		}
	}

	static final void drawCurtain() throws Exception {

		if (runawayLevel > 0) {
			return;
		}
		// With no strip to draw, screenPup's sprites are still updated.
		if (areaWidth == 0 || areaHeight == 0) {
			if (screenPup != null) {
				screenPup.updateSprites();
			}
			return;
		}
		idleHint.animation = -1;
		drawGraphics.setClip(0, 0, 128, 128);
		final byte offset = 62;
		if (areaY < offset) {
			drawGraphics.setColor(15070975);
			drawGraphics.fillRect(areaX, areaY, areaWidth, offset - areaY);
		}
		if (areaY + areaHeight > offset) {
			drawGraphics.setColor(10470876);
			drawGraphics.fillRect(areaX, offset, areaWidth, areaY + areaHeight - 32 - 30);
		}

		if (screenPup != null) {
			// The strip shows the scene at 11/16 scale centred on screenPup, e.g. a position of
			// 160 px lands 110 px in.
			screenPup.layoutSprites(128 / 2, areaY + areaHeight * 4 / 5, (screenPup.posX >> 8) * 11 / 16, (screenPup.posY >> 8) * 11 / 16);
			drawActors(true, 0, 128 / 2, areaY + areaHeight * 4 / 5, (screenPup.posX >> 8) * 11 / 16, (screenPup.posY >> 8) * 11 / 16);
			if (tugPuller != null) {
				tugPuller.layoutSprites(128 / 2, areaY + areaHeight * 4 / 5, (screenPup.posX >> 8) * 11 / 16, (screenPup.posY >> 8) * 11 / 16);
			}
		}

		drawGraphics.setClip(0, 0, 128, 128);

		drawGraphics.setColor(0x505068);
		drawGraphics.drawLine(areaX, areaY - 1, areaX + areaWidth, areaY - 1);
		drawGraphics.drawLine(areaX, areaY + areaHeight, areaX + areaWidth, areaY + areaHeight);
		drawGraphics.drawLine(areaX, areaY + areaHeight + 1, areaX + areaWidth, areaY + areaHeight + 1);
	}

	static final void updateAndDrawWorld() throws Exception {
		if (screen != 33) {
			drawMap();
			return;
		}
		if (petActor != null) {
			petActor.updateMovement();
		}
		if (foodBowl != null) {
			foodBowl.updateMovement();
		}
		if (waterBowl != null) {
			waterBowl.updateMovement();
		}
		if (ballToy != null) {
			ballToy.updateMovement();
		}
		if (discToy != null) {
			discToy.updateMovement();
		}
		if (leashWalker != null) {
			leashWalker.updateMovement();
		}
		if (heroActor != null) {
			heroActor.updateMovement();
		}
		if (ropeCarrier != null) {
			ropeCarrier.updateMovement();
		}
		if (bubbleActor != null) {
			bubbleActor.updateMovement();
		}
		if (stickToy != null) {
			stickToy.updateMovement();
		}

		if (followMode != 0) {
			if (runawayLevel > 0 || followMode != 4) {
				updateTrailHead();
			} else {
				updateChain();
			}
		}
		// In scene 8 heroActor is pinned to leashWalker after both have moved.
		if (currentScene == 8) {
			heroActor.posX = leashWalker.posX;
			heroActor.posY = leashWalker.posY;
		}
		updateActors(1);
		int focusX, focusY;
		if (cameraActor != null) {
			focusX = cameraActor.posX + cameraShiftX;
			focusY = cameraActor.posY + cameraShiftY;
		} else {
			focusX = 0;
			focusY = 0;
		}
		int targetX = focusX - viewX - 0x6000;
		int targetY = focusY - viewY - 0x4800;
		if (Math.abs(targetX) > 1) {
			targetX >>= 2;
		}
		if (Math.abs(targetY) > 1) {
			targetY >>= 2;
		}
		viewX += targetX;
		viewY += targetY;
		// The view is clamped to 0 through maxViewX and maxViewY.
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX > maxViewX) {
			viewX = maxViewX;
		}
		if (viewY < 0) {
			viewY = 0;
		} else if (viewY > maxViewY) {
			viewY = maxViewY;
		}
		drawMap();
	}

	static final void setCameraTarget(Actor actor, int x, int y) {
		cameraActor = actor;
		cameraShiftX = x << 8;
		cameraShiftY = y << 8;
	}

	static final void drawMap() throws Exception {
		if (altClipW == 0 || altClipH == 0) {
			return;
		}
		final int left = viewX >> 8;
		final int top = viewY >> 8;
		int focusX, focusY;
		if (cameraActor != null) {
			focusX = (cameraActor.posX + cameraShiftX) >> 8;
			focusY = (cameraActor.posY + cameraShiftY) >> 8;
		} else {
			focusX = 0;
			focusY = 0;
		}
		int mapScrollX = ((focusX - left) * 11 / 16) - (altClipW >> 1);
		int mapScrollY = ((focusY - top) * 11 / 16) - (altClipH >> 1);
		// If mapScreenWidth or mapScreenHeight is smaller than the clip, these bounds are negative and the scroll
		// ends up negative.
		final int bgMaxX = mapScreenWidth - altClipW;
		final int bgMaxY = mapScreenHeight - altClipH;
		if (mapScrollX < 0) {
			mapScrollX = 0;
		} else if (mapScrollX > bgMaxX) {
			mapScrollX = bgMaxX;
		}
		if (mapScrollY < 0) {
			mapScrollY = 0;
		} else if (mapScrollY > bgMaxY) {
			mapScrollY = bgMaxY;
		}

		drawGraphics.setClip(altClipX, altClipY, altClipW, altClipH);
		final int bgX = altClipX - mapScrollX;
		final int bgY = altClipY - mapScrollY;
		updateTileBuffer(left, top);
		drawScrollingBackground(bgX, bgY);
		final int originX = altClipX;
		final int originY = altClipY;
		final int camX = left * 11 / 16 + mapScrollX;
		final int camY = top * 11 / 16 + mapScrollY;
		final int worldCamX = left + mapScrollX * 16 / 11;
		final int worldCamY = top + mapScrollY * 16 / 11;

		// Draw order sets stacking: these actors go under the sprite list, and leashWalker, heroActor,
		// ropeCarrier and bubbleActor go over it.
		if (foodBowl != null) {
			foodBowl.layoutSprites(originX, originY, camX, camY);
		}
		if (waterBowl != null) {
			waterBowl.layoutSprites(originX, originY, camX, camY);
		}
		if (ballToy != null) {
			ballToy.layoutSprites(originX, originY, camX, camY);
		}
		if (discToy != null) {
			discToy.layoutSprites(originX, originY, camX, camY);
		}
		if (petActor != null) {
			petActor.layoutSprites(originX, originY, camX, camY);
		}
		if (stickToy != null) {
			stickToy.layoutSprites(originX, originY, camX, camY);
		}
		drawActors(true, 1, originX, originY, camX, camY);
		if (followMode != 0 && runawayLevel <= 0) {
			if (followMode == 4) {
				drawTrail(12, originX, originY, worldCamX, worldCamY);
			}
		}
		// Sprites below layer 4 first, then the rest of the list from where that stopped
		SpriteNode sprite = spriteListHead;
		while (sprite != null && sprite.sortLayer < 4) {
			if (sprite.animation != -1) {
				sprite.draw(drawGraphics);
				sprite.advanceFrame();
			}
			sprite = sprite.nextNode;
		}

		while (sprite != null) {
			if (sprite.animation != -1) {
				sprite.draw(drawGraphics);
				sprite.advanceFrame();
			}
			sprite = sprite.nextNode;
		}
		if (leashWalker != null) {
			leashWalker.layoutSprites(originX, originY, camX, camY);
		}
		if (heroActor != null) {
			heroActor.layoutSprites(originX, originY, camX, camY);
		}
		if (ropeCarrier != null) {
			ropeCarrier.layoutSprites(originX, originY, camX, camY);
		}
		if (bubbleActor != null) {
			bubbleActor.layoutSprites(originX, originY, camX, camY);
		}
		if (aimSprite != null && aimSprite.animation != -1 && !paused) {
			// aimX and aimY are 8.8 world values scaled by 11/16, and the screen shift is
			// converted to 8.8 to match.
			aimSprite.offsetX = aimX * 11 / 16 - (camX << 8) + (originX << 8);
			aimSprite.offsetY = aimY * 11 / 16 - (camY << 8) + (originY << 8);
			aimSprite.draw(drawGraphics);
			aimSprite.advanceFrame();
		}
		if ((currentLevel == 4 || currentLevel == 5) && petActor != null) {
			petActor.paint();
		}
		if (currentLevel == 3) {
			drawLeashBar();
		}

		drawViewInWorld(originX, originY, camX, camY);
	}

    /**
     * Runs one frame for the 16 actor slots whose low byte of slotLayer equals the layer. Kind 0
     * marks a free slot. In this layout slotX is the x position, slotY the y position,
     * slotVelX and slotVelY the velocities, all in 8-bit fixed point.
     */
    static final void updateActors(int layer) throws Exception {
        for (int slot = 0; slot < 16; slot++) {
            int kind;
            if ((kind = slotKind[slot]) != 0 && layer == (slotLayer[slot] & 0xff)) {
                switch (kind) {
                    case 1:
                        if (slotY[slot] < 16384) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 2:
                        if (sprites[slot].isAnimationDone()) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 5:
                        {
                            SpriteNode sprite = sprites[slot];
                            int velX = slotVelX[slot];
                            int velY = slotVelY[slot];
                            int posX = slotX[slot];
                            int posY = slotY[slot];
                            int animBase = sprite.animation >> 1;
                            int boosted = 0;
                            // A timer of -2 or less means the wanderer rests. It waits until the
                            // pet stands in its tile. From stage 20 on, the timer also counts
                            // up each frame, so a rest started at -200 ends after 199 frames even
                            // without the pet.
                            if (slotTimer[slot] <= -2) {
                                slotVelX[slot] = 0;
                                slotVelY[slot] = 0;
                                sprite.setAnimation((animBase << 1) + 0);
                                // positions are 8-bit fixed point, tiles are 16 pixels wide
                                if (posX >> 8 >> 4 != petActor.posX >> 8 >> 4 || posY >> 8 >> 4 != petActor.posY >> 8 >> 4) {
                                    if (stage >= 20) {
                                        slotTimer[slot]++;
                                    }
                                    break;
                                }
                                slotTimer[slot] = -1;
                                openDialog(7, AudioPack.randomBetween(98, 102), slot);
                                runScriptEntry(27, slot);
                                boosted = 1;
                            }
                            if (tick > slotTimer[slot]) {
                                if (velX == 0 && velY == 0) {
                                    int dir = AudioPack.randomBetween(0, 4);
                                    slotVelX[slot] = Actor.directionDeltas[(dir << 1) + 0] * AudioPack.randomBetween(256, 512);
                                    slotVelY[slot] = Actor.directionDeltas[(dir << 1) + 1] * AudioPack.randomBetween(256, 512);
                                    if (boosted != 0) {
                                        slotVelX[slot] *= 2;
                                        slotVelY[slot] *= 2;
                                    }
                                    sprite.setAnimation((animBase << 1) + 1);
                                    if (dir != 0 && dir != 2) {
                                        if (dir == 1 || dir == 3) {
                                            sprite.flags |= 1;
                                        }
                                    } else {
                                        sprite.flags &= ~1;
                                    }
                                } else {
                                    slotVelX[slot] = 0;
                                    slotVelY[slot] = 0;
                                    sprite.setAnimation((animBase << 1) + 0);
                                }
                                slotTimer[slot] = tick + AudioPack.randomBetween(20, 80);
                                velX = slotVelX[slot];
                                velY = slotVelY[slot];
                            }
                            int heading;
                            if (velX < 0) {
                                heading = 2;
                            } else if (velX > 0) {
                                heading = 3;
                            } else if (velY < 0) {
                                heading = 0;
                            } else {
                                if (velY <= 0) {
                                    break;
                                }
                                heading = 1;
                            }
                            int cellX = posX + velX >> 8 & 0xf;
                            int cellY = posY + velY >> 8 & 0xf;
                            if (heading == 0 && cellY > 8 || heading == 1 && cellY < 8 || heading == 2 && cellX > 8
                                    || heading == 3 && cellX < 8
                                    || tileAt(posX + (Actor.directionDeltas[(heading << 1) + 0] * 16 << 8),
                                    posY + (Actor.directionDeltas[(heading << 1) + 1] * 16 << 8)) == 0) {
                                break;
                            }
                            int tileX = posX >> 8 >> 4;
                            int tileY = posY >> 8 >> 4;
                            // blocked: snap to the centre of the current tile and stop
                            if (heading != 2 && heading != 3) {
                                slotY[slot] = (tileY << 4 << 8) + 2048;
                            } else {
                                slotX[slot] = (tileX << 4 << 8) + 2048;
                            }
                            slotVelX[slot] = 0;
                            slotVelY[slot] = 0;
                            slotTimer[slot] = tick + AudioPack.randomBetween(20, 80);
                            sprite.setAnimation((animBase << 1) + 0);
                            break;
                        }
                    case 6:
                        slotTimer[slot]++;
                        if (slotTimer[slot] >= 35) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 12:
                        slotTimer[slot]--;
                        if (slotTimer[slot] > 0) {
                            break;
                        }
                        // After the delay, each frame adds 1/256 px to the downward speed. The
                        // actor is removed once it is 5120 (20 px) below screenPup.
                        slotVelY[slot]++;
                        if (slotY[slot] > screenPup.posY + 5120) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 13:
                        {
                            SpriteNode sprite = sprites[slot];
                            int variant = slotTimer[slot];
                            if (sprite.animation == 1 + variant * 3 && sprite.isAnimationDone()) {
                                sprite.setAnimation(2 + variant * 3);
                                break;
                            }
                            if (sprite.animation == 2 + variant * 3 && sprite.isAnimationDone()
                                    || sprite.animation == 0 + variant * 3 && sprite.isAnimationDone()) {
                                slotKind[slot] = 0;
                            }
                            break;
                        }
                    case 15:
                        slotTimer[slot]++;
                        if (slotTimer[slot] > 1 && Actor.pendingScript == -1) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 16:
                    case 17:
                        if (slotTimer[slot] > 0) {
                            slotTimer[slot]--;
                            if (slotTimer[slot] == 0) {
                                if (bubbleActor != null && bubbleActor.sprites[0].animation == 4) {
                                    bubbleActor.sprites[0].animation = -1;
                                    heroActor.sprites[0].setAnimation(6);
                                    if (heroActor.state == 11) {
                                        heroActor.state = 3;
                                        heroActor.setHeading(-1, 1);
                                    }
                                }
                                slotKind[slot] = 0;
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20:
                        {
                            // slotTimer is this racer's lane index into petActor.flags. The blocks
                            // start at 21 (speed bonus), 26 (budget), 32 (decision countdown) and
                            // 38 (boost flag). A lane above 4 would read into the next block. Mode
                            // 15 halts every racer, and mode 16 runs them.
                            int left = petActor.flags[1];
                            int span = petActor.flags[3];
                            int mode;
                            if ((mode = petActor.flags[4]) == 15) {
                                slotVelX[slot] = 0;
                                break;
                            }
                            if (mode == 16) {
                                if (petActor.flags[32 + slotTimer[slot]] > 0) {
                                    petActor.flags[32 + slotTimer[slot]]--;
                                } else if (kind == 18) {
                                    if (slotX[slot] < left + span / 2 && petActor.flags[26 + slotTimer[slot]] > 7680) {
                                        petActor.flags[38 + slotTimer[slot]] = tick & 1;
                                        petActor.flags[32 + slotTimer[slot]] = AudioPack.randomBetween(3, 9);
                                    } else if (slotX[slot] > left + 4 * span / 5 && petActor.flags[26 + slotTimer[slot]] > 0) {
                                        petActor.flags[38 + slotTimer[slot]] = 1;
                                        petActor.flags[32 + slotTimer[slot]] = 32768;
                                    } else {
                                        petActor.flags[38 + slotTimer[slot]] = 0;
                                    }
                                } else if (kind == 19) {
                                    // Kind 19 catches up when it is more than 16384 (64 px) behind
                                    // the pet.
                                    if (petActor.posX - slotX[slot] > 16384) {
                                        petActor.flags[38 + slotTimer[slot]] = 1;
                                        petActor.flags[32 + slotTimer[slot]] = AudioPack.randomBetween(7, 20);
                                    } else if (slotX[slot] > left + 3 * span / 4 && petActor.flags[26 + slotTimer[slot]] > 0) {
                                        petActor.flags[38 + slotTimer[slot]] = 1;
                                        petActor.flags[32 + slotTimer[slot]] = 32768;
                                    } else {
                                        petActor.flags[38 + slotTimer[slot]] = 0;
                                    }
                                } else if (petActor.flags[26 + slotTimer[slot]] > 2560) {
                                    if ((tick & 1) == 1) {
                                        petActor.flags[38 + slotTimer[slot]] = 1;
                                        petActor.flags[32 + slotTimer[slot]] = AudioPack.randomBetween(2, 5);
                                    } else {
                                        petActor.flags[38 + slotTimer[slot]] = 0;
                                        petActor.flags[32 + slotTimer[slot]] = AudioPack.randomBetween(3, 8);
                                    }
                                }
                                if (petActor.flags[26 + slotTimer[slot]] < 0) {
                                    if (slotVelX[slot] > 512) {
                                        slotVelX[slot] -= 64;
                                    }
                                } else if (petActor.flags[38 + slotTimer[slot]] != 0) {
                                    petActor.flags[26 + slotTimer[slot]] -= 128;
                                    slotVelX[slot] = 1024 + petActor.flags[21 + slotTimer[slot]];
                                } else {
                                    petActor.flags[26 + slotTimer[slot]] -= 16;
                                    if (slotVelX[slot] < 768 + petActor.flags[21 + slotTimer[slot]]) {
                                        slotVelX[slot] += 64;
                                    } else if (slotVelX[slot] > 768 + petActor.flags[21 + slotTimer[slot]]) {
                                        slotVelX[slot] -= 64;
                                    }
                                }
                                if (slotX[slot] > left + span) {}
                                break;
                            }
                            if (petActor.state == 4 && petActor.flags[37] > 0 && slotX[slot] > left + span) {
                                if (slotVelX[slot] > 21) {
                                    slotVelX[slot] -= 21;
                                    if (slotVelX[slot] < 256 && sprites[slot].animation != 7) {
                                        sprites[slot].setAnimation(7);
                                    }
                                    break;
                                }
                                slotVelX[slot] = 0;
                                sprites[slot].setAnimation(11);
                            }
                            break;
                        }
                    case 21:
                        {
                            int left = petActor.flags[1];
                            int span = petActor.flags[3];
                            // This follows the pet only in states 3, 10 and 12, moving from
                            // marker tile 0/1 to marker tile 2 after the first third of the span.
                            // Outside state 12 it sits one tile (4096) further left.
                            if (petActor.state != 3 && petActor.state != 10 && petActor.state != 12) {
                                break;
                            }
                            if (petActor.posX < left + span / 3) {
                                slotX[slot] = Actor.markers[0] * 16 << 8;
                                slotY[slot] = Actor.markers[1] * 16 << 8;
                                if (sprites[slot].animation == 1 && sprites[slot].isAnimationDone()) {
                                    sprites[slot].setAnimation(0);
                                }
                                break;
                            }
                            slotX[slot] = Actor.markers[2] * 16 << 8;
                            slotY[slot] = Actor.markers[1] * 16 << 8;
                            slotVelX[slot] = 0;
                            if (petActor.state == 12) {
                                sprites[slot].setAnimation(3);
                                break;
                            }
                            slotX[slot] -= 4096;
                            sprites[slot].setAnimation(3);
                            break;
                        }
                    case 23:
                        // slotTimer is the right edge of the zone. The slot is freed once the
                        // view scrolls past it. The zone is 4096 (16 px) tall.
                        if (viewX > slotTimer[slot]) {
                            slotKind[slot] = 0;
                            break;
                        }
                        if (petActor.posX > slotX[slot] && petActor.posX < slotTimer[slot] && petActor.posY > slotY[slot]
                                && petActor.posY < slotY[slot] + 4096) {
                            petActor.command = 3;
                        }
                        break;
                    case 25:
                        if (slotTimer[slot] == 0) {
                            AudioPack.playClip(1, 10, 1, 100, 0);
                            slotTimer[slot] = 1;
                            break;
                        }
                        if (slotTimer[slot] == 1) {
                            if (sprites[slot].isAnimationDone()) {
                                sprites[slot].setAnimation(1);
                                slotTimer[slot] = 2;
                            }
                            break;
                        }
                        if (slotTimer[slot] == 3) {
                            sprites[slot].setAnimation(2);
                            slotTimer[slot] = 4;
                            break;
                        }
                        if (slotTimer[slot] == 4 && sprites[slot].isAnimationDone()) {
                            AudioPack.playClip(1, 11, 1, 100, 0);
                            if (bossActive) {
                                dialogFlashState = 0;
                                showDialog(0, 54, -1, 0, 5, 1, -1, -1);
                                bossActive = false;
                                startLevelEvents();
                            } else {
                                runScriptEntry(13, 0);
                            }
                            sprites[slot].animation = -1;
                            slotKind[slot] = 0;
                        }
                        break;
                    case 26:
                        if (slotTimer[slot] == 0) {
                            if (sprites[slot].isAnimationDone()) {
                                sprites[slot].setAnimation(1);
                                slotTimer[slot] = 2;
                            }
                            break;
                        }
                        if (slotTimer[slot] == 3) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 28:
                        slotTimer[slot]++;
                        if (slotTimer[slot] > 30) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 30:
                        if (slotTimer[slot] == -1) {
                            slotKind[slot] = 0;
                            break;
                        }
                        slotTimer[slot]++;
                        break;
                    case 31:
                        if (sprites[slot].isAnimationDone()) {
                            slotKind[slot] = 0;
                        }
                        break;
                    case 32:
                        if (slotX[slot] + (Actor.markers[4] * 16 << 8) < viewX - 4096) {
                            slotKind[slot] = 0;
                            break;
                        }
                        if (petActor.posX + petActor.width > slotX[slot] && petActor.posX < slotX[slot] + (Actor.markers[4] * 16 << 8)
                                && petActor.posY > slotY[slot]
                                && petActor.posY < slotY[slot] + (Actor.markers[5] * 16 << 8)) {
                            petActor.command = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (slotKind[slot] != 0) {
                    int oldX = slotX[slot];
                    int oldY = slotY[slot];
                    int newX = oldX + slotVelX[slot];
                    int newY = oldY + slotVelY[slot];
                    slotX[slot] = newX;
                    slotY[slot] = newY;
                    SpriteNode sprite;
                    // depth-sorted sprites are reordered by their new y
                    if (((sprite = sprites[slot]).flags & 0x20) != 0) {
                        resortSprite(slotY[slot], sprite);
                    }
                } else {
                    SpriteNode sprite;
                    if (((sprite = sprites[slot]).flags & 0x20) != 0) {
                        removeSprite(sprite);
                    }
                }
            }
        }
    }

    static final void drawActors(boolean scaled, int layer, int offsetX, int offsetY, int cameraX, int cameraY) {
        for (int slot = 0; slot < 16; slot++) {
            if (slotKind[slot] != 0 && layer == (slotLayer[slot] & 0xff)) {
                if (slotKind[slot] == 6) {
                    int px = scaled ? slotX[slot] * 11 / 16 - (cameraX << 8) + (offsetX << 8) >> 8
                            : (slotX[slot] - (cameraX << 8) + (offsetX << 8) >> 8) * 11 / 16;
                    int py = scaled ? slotY[slot] * 11 / 16 - (cameraY << 8) + (offsetY << 8) >> 8
                            : (slotY[slot] - (cameraY << 8) + (offsetY << 8) >> 8) * 11 / 16;
                    if (slotTimer[slot] < 15) {
                        drawGraphics.setColor(2627600);
                    } else if (slotTimer[slot] < 25) {
                        drawGraphics.setColor(8081981);
                    } else {
                        drawGraphics.setColor(10449757);
                    }
                    drawGraphics.fillRect(px, py, 2, 2);
                } else {
                    SpriteNode sprite;
                    (sprite = sprites[slot]).offsetX = scaled ? slotX[slot] * 11 / 16 - (cameraX << 8) + (offsetX << 8)
                            : slotX[slot] - (cameraX << 8) + (offsetX << 8);
                    sprite.offsetY = scaled ? slotY[slot] * 11 / 16 - (cameraY << 8) + (offsetY << 8)
                            : slotY[slot] - (cameraY << 8) + (offsetY << 8);
                    if ((sprite.flags & 0x20) == 0) {
                        if (scaled) {
                            sprite.draw(drawGraphics);
                        } else {
                            sprite.drawFixed(drawGraphics);
                        }
                        sprite.advanceFrame();
                    }
                }
            }
        }
    }

    /**
     * This places eventFlags[25] pickups, each with a distinct animation among 24 and 25 and a
     * distinct marker point. Selection is by retrying random picks, so eventFlags[25] must not exceed
     * either the number of present animations or the number of point pairs, or the loop never
     * ends.
     */
    static final void spawnRandomPickups() {
        int kindCount = 0;
        short[] points = Actor.markers;
        for (int index = 24; index <= 25; index++) {
            if (animations[index] != null) {
                kindCount++;
            }
        }
        byte[] usedKinds = new byte[kindCount];
        byte[] usedPoints = new byte[points.length / 2];
        for (int n = 0; n < eventFlags[25]; n++) {
            int pick;
            for (pick = AudioPack.randomBetween(0, kindCount); usedKinds[pick] == 1; pick = AudioPack.randomBetween(0, kindCount)) {}
            usedKinds[pick] = 1;
            int seen = 0;
            int animIndex;
            for (animIndex = 24; animIndex <= 25; animIndex++) {
                if (animations[animIndex] != null) {
                    if (seen == pick) {
                        break;
                    }
                    seen++;
                }
            }
            int point;
            for (point = AudioPack.randomBetween(0, points.length / 2); usedPoints[point] == 1; point = AudioPack.randomBetween(0, points.length / 2)) {}
            usedPoints[point] = 1;
            int spawned = spawnActor(animIndex, (AudioPack.randomBetween(0, 1) << 1) + 0, 5, points[(point << 1) + 0] * 16 + 8 << 8,
                    points[(point << 1) + 1] * 16 + 8 << 8, 0, 0, 32, 1);
            sprites[spawned].sortLayer = 0;
        }
    }

    static final void spawnRandomSprites() {
        short[] points = Actor.markers;
        byte[] used = new byte[entries.length / 3];
        for (int n = 0; n < eventFlags[26]; n++) {
            int pick;
            for (pick = AudioPack.randomBetween(0, used.length); used[pick] == 1; pick = AudioPack.randomBetween(0, used.length)) {}
            used[pick] = 1;
            // entries rows are triples: a flag, an animation index and a marker point index.
            // Flag 0 starts on animation 11.
            byte animIndex = entries[pick * 3 + 1];
            byte point = entries[pick * 3 + 2];
            short tileX = points[(point << 1) + 0];
            short tileY = points[(point << 1) + 1];
            int posX = tileX * 16 + 8 << 8;
            int posY = tileY * 16 + 8 << 8;
            int startAnim = 0;
            if (entries[pick * 3 + 0] == 0) {
                startAnim = 11;
            }
            spawnActor(animIndex, startAnim, 5, posX, posY, 0, 0, 32, 1);
        }
    }

    /**
     * This handles hero input for one frame. Movement comes first, then what the hero touches. An
     * action press (keyStates[5] negative) is resolved in priority order: leash walker, touched slot, then
     * scene or exit.
     */
    static final void updateActor() {
        if (frozen) {
            return;
        }
        if (heroActor.getPartAnim(0) == -1) {
            return;
        }
        int pressedDir = readHeldDirection();
        int target = -1;
        if (pressedDir != -1) {
            boolean moved = heroActor.tryStep(pressedDir, false);
            heroActor.stepTicks = 0;
            if (!moved && keyStates[2] > 0 && slotItems != null) {
                setScene(1);
                heroActor.command = 0;
                runScriptEntry(2, 0);
                return;
            }
        }
        int direction = -1;
        int speed = -1;
        if (keyStates[7] > 0) {
            direction = 2;
            speed = 0;
        } else if (keyStates[8] > 0) {
            direction = 3;
            speed = 0;
        } else if (keyStates[9] > 0) {
            direction = 2;
            speed = 1;
        } else if (keyStates[10] > 0) {
            direction = 3;
            speed = 1;
        }
        if (direction != -1 && speed != -1) {
            heroActor.move(direction, speed, false);
        }
        boolean touchingPet = spritesOverlap(petActor.sprites[0], heroActor.sprites[0]);
        // While the leash walker is present, no other target is considered.
        if (leashWalker != null) {
            if (currentScene == 0 && isTouching(leashWalker, 0)) {
                target = -2;
            }
        } else if (isTouching(discToy, 1)) {
            target = 2;
        } else if (isTouching(ballToy, 1)) {
            target = 3;
        } else if (isTouching(stickToy, 1)) {
            target = 5;
        } else if (isTouching(foodBowl, 1)) {
            target = 0;
        } else if (isTouching(waterBowl, 1)) {
            // The water bowl is ignored while dialogCountdown is positive.
            if (dialogCountdown <= 0) {
                target = 1;
            }
        } else if (touchingPet) {
            if (activeActor != null) {
                int activeKind;
                if ((activeKind = activeActor.typeId) == 11 && activeActor.state == 9) {
                    target = 2;
                } else if (activeKind == 9 && activeActor.state == 9) {
                    target = 3;
                } else if (activeKind == 26) {
                    target = 5;
                } else {
                    target = 7;
                }
            } else {
                target = 7;
            }
        }
        int touched = findTouchedActor();
        int tile;
        // exit tiles (above 2) are locked until the required stage is reached
        if ((tile = tileAt(heroActor.posX, heroActor.posY)) > 2 && stage < flagBytes[tile - 3]) {
            tile = -1;
        }
        if (keyStates[5] < 0 && (heroActor.state == 3 || heroActor.state == 5)) {
            if (target == -2) {
                leashGauge = 100;
                heroActor.state = 10;
                if ((leashWalker.sprites[0].flags & 1) != 0) {
                    heroActor.setFacing(-1, 1);
                }
                setScene(8);
                setCameraTarget(leashWalker, 0, 0);
                Actor.setCommand(77);
                return;
            }
            if (touched != -1) {
                if ((slotKind[touched] == 16 || slotKind[touched] == 17) && stage >= 10) {
                    if (currentLevel != 3) {
                        openDialog(5, 96, -1);
                    }
                    bubbleActor.posX = slotX[touched];
                    bubbleActor.posY = slotY[touched];
                    heroActor.sprites[0].animation = -1;
                    bubbleActor.sprites[0].setAnimation(4);
                    slotTimer[touched] = 10;
                    return;
                }
                if (slotKind[touched] == 5 && runawayLevel < 0) {
                    Actor.requestMove(slotX[touched] >> 8 >> 4, slotY[touched] >> 8 >> 4, 60, 77, false);
                    slotTimer[touched] = -200;
                    return;
                }
                if (slotKind[touched] == 25) {
                    if (slotTimer[touched] == 2) {
                        slotTimer[touched] = 3;
                        return;
                    }
                } else if (slotKind[touched] == 26) {
                    clearNotice();
                    return;
                }
            } else {
                if (target == 7 && Actor.worldCommand == 21) {
                    startAction(19);
                    return;
                }
                if (target > -1 && stage >= 6) {
                    heroActor.command = 0;
                    changeScene(target);
                    return;
                }
                if (tile > 2) {
                    tile -= 3;
                    if (102 + tile == 107) {
                        setScreen(40);
                        return;
                    }
                    nextLevel = tile;
                    exitRequested = true;
                    return;
                }
                if (leashWalker == null && tile == 0 && runawayLevel == -1) {
                    int tileX = heroActor.posX >> 8 >> 4;
                    int tileY = heroActor.posY >> 8 >> 4;
                    heroActor.command = 2;
                    openDialog(5, -1, -1);
                    if (petActor.state != 10 && petActor.state != 11 && stage > 7 && runawayLevel < 0) {
                        Actor.requestMove(tileX, tileY, 69, 77, false);
                    }
                    if (stage < 7 && petActor.flags[3] <= 0) {
                        petActor.flags[3] = 40;
                        return;
                    }
                }
            }
        } else {
            if (target == -1 && tile <= 2 && touched == -1) {
                heroActor.command = 1;
            } else {
                heroActor.command = 3;
            }
            if (tile > 2) {
                showHint(102 + (tile - 3));
            }
        }
    }

    static final boolean isTouching(Actor other, int index) {
        if (other == null) {
            return false;
        }
        SpriteNode heroSprite = heroActor.sprites[0];
        if (heroActor == other) {
            // turn the corner box into position and size in world coordinates
            int[] bounds = heroSprite.getLocalBounds();
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            bounds[0] += heroActor.posX;
            bounds[1] += heroActor.posY;
            int firstX = chainX[0];
            int firstY = chainY[0];
            int lastX = chainX[11];
            int lastY = chainY[11];
            if (!rectContainsPoint(bounds, firstX, firstY) && !rectContainsPoint(bounds, lastX, lastY)) {
                return false;
            }
            return true;
        }
        return spritesOverlap(other.sprites[index], heroSprite);
    }

    static final int findTouchedActor() {
        SpriteNode heroSprite = heroActor.sprites[0];
        for (int slot = 0; slot < 16; slot++) {
            int kind;
            if ((kind = slotKind[slot]) != 0 && (kind == 8 ? slot < 2 && (flashIndex != 1 || slot != selectedIndex)
                    : kind == 10 ? flashIndex == 1 : kind == 16 || kind == 17 || kind == 5 || kind == 25 || kind == 26)
                    && spritesOverlap(sprites[slot], heroSprite)) {
                return slot;
            }
        }
        return -1;
    }

    static final void selectArea(int area) {
        if (currentArea == area) {
            return;
        }
        currentArea = area;
        areaX = areaTable[currentArea * 2][0];
        areaY = areaTable[currentArea * 2][1];
        areaWidth = areaTable[currentArea * 2][2];
        areaHeight = areaTable[currentArea * 2][3];
        altClipX = areaTable[currentArea * 2 + 1][0];
        altClipY = areaTable[currentArea * 2 + 1][1];
        altClipW = areaTable[currentArea * 2 + 1][2];
        altClipH = areaTable[currentArea * 2 + 1][3];
    }
}
