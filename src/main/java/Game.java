import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared; run drives the fixed-rate loop and paint draws one frame
 * per pass.
 */
public final class Game extends FullCanvas implements Runnable
{
    /** The index of the current screen */
    static int screen;
    /** Whether the current screen should be redrawn */
    static boolean dirty;
    /** Whether the current screen is showing for the first time */
    static boolean firstFrame = true;
    static boolean paused;
    static int downloadMode;
    static long startTime;
    static int phase;
    static int byteOffset;
    static int animationStep;
    static String statusText;
    static String hintText;
    static int cheatStep;
    static boolean hasSave;
    static boolean autoSave;
    static Image[] images;
    static Sprite[] animations;
    // Buffer for terrain
    static byte[] tileData;
    static int mapWidth;
    static int mapHeight;
    static Image[] tileImages;
    static Image bgImage;
    static Graphics graphics;
    static int cachedTileX;
    static int cachedTileY;
    static int cursorX2;
    static int cursorY;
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
    /** Whether the phone may vibrate */
    static boolean vibrationOn;
    static SpriteNode activeSprite;
    static SpriteNode cameraTarget;
    static SpriteNode backgroundAnim;
    static int cameraTimer;
    static SpriteNode rootSprite;
    static SpriteNode enemySprite;
    static SpriteNode buttonSprite;
    static SpriteNode effectSprite;
    static int flags;
    static int hudColor;
    static int introStep;
    static int panelLeft;
    static int comboCount;
    static int animTicks;
    static int jumpTimer;
    static int selectedIndex;
    static int flashIndex;
    static int menuItemCount;
    static byte[] attrData;
    static SpriteNode bodySprite;
    static SpriteNode iconSprite;
    static int dialogTimer;
    static int dialogType;
    static int dialogRow;
    static String currentText;
    static int messageId;
    static int dialogLines;
    static int ammo;
    static int choiceB;
    static int blinkPhase;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static int alertTimer2;
    static int choiceCount;
    static int lastKey;
    static int cursorX;
    static boolean busy;
    static boolean hasIcon;
    static SpriteNode effectSprite2;
    static int stage;
    static int checkpoint;
    static int coinCount;
    static int cooldown2;
    static boolean alertOn;
    static boolean pauseRequested;
    static int[] paletteIndices;
    static short[] frameOffsets;
    static byte[] scriptData;
    static int bestScore;
    static SpriteNode bannerSprite;
    static int cameraMode;
    static int cameraY;
    static Actor focusActor;
    static int facingDir;
    static String playerName;
    static int alertTimer;
    static boolean canContinue;
    static SpriteNode bossAnim;
    static int bossState;
    static int actionCount;
    static boolean bossDone;
    static int bossStep;
    static SpriteNode actorSprite;
    static int actorX;
    static int actorY2;
    static int coinCount2;
    static SpriteNode cursor;
    static int cameraStartX;
    static int cameraStartY;
    static int dialogWidth;
    static int dialogPhase;
    static int dialogTarget;
    static int chargeTimer;
    static int[][] levelGrid;
    static byte[] flagBytes;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static int heartTimer;
    static int[] chainX;
    static int[] chainY;
    static int actionType;
    static Actor enemyActorA;
    static Actor enemyActorB;
    static SpriteNode exitAnim;
    static int catchCount;
    static int menuY;
    static int menuSelect;
    static SpriteNode[] sprites;
    static int[] actorState;
    static int[] actorType;
    static int[] actorParam;
    static int[] actorX2;
    static int[] actorY;
    static int[] actorTimer;
    static int[] actorData;
    static int actorCount;
    static int[] bounds;
    static int pendingLevel;
    static int rewardTimer;
    static int rewardLevel;
    static byte[] collisionMap;
    static int viewX;
    static int viewY;
    static int bgOffsetX;
    static int bgOffsetY;
    static int bgSpeed;
    static int bgTimer;
    static SpriteNode headAnim;
    static boolean depthSorting;
    static int arrowState;
    static int bestTime;
    static boolean bossActive;
    static int bonusCount;
    static int optionBitsB;
    static int difficulty2;
    static int keyCount;
    static int coinCount3;
    static boolean exitRequested;
    static int currentLevel;
    static int nextLevel;
    static int menuFrames;
    static int idleTimer;
    static int difficulty3;
    static byte[] spriteScript;
    static byte[] soundScript;
    static byte[] eventFlags;
    static byte[] entries;
    static Actor spareActor;
    static Actor player;
    static Actor currentDialog;
    static Actor heroLeftKey;
    static Actor leftActor;
    static Actor heroRightKey;
    static Actor rightActor;
    static Actor doorActorA;
    static Actor doorActorB;
    static Actor sceneNextA;
    static Actor bottomActor;
    static Actor gateActorA;
    static Actor doorB;
    static boolean sceneReady;
    static Actor actor;
    static Actor sideActorA;
    static Actor sideActorB;
    static Actor sideActorC;
    static Actor sideActorD;
    static SpriteNode overlaySprite;
    static Actor guideActor;
    static int sceneTimer;
    static int sceneStep;
    static Actor focusActor2;
    static Actor activeActor;
    static int stateTimer;
    static int stateStep;
    static int scoreValue;
    static int scoreTarget;
    static int bonusTimer;
    static int bonusValue;
    static int itemCount;
    static int itemIndex;
    static int eventTimer;
    static int eventStep;
    static int waitTimer;
    static int waitTarget;
    static int[][] routeTable;
    static boolean frozen;
    static boolean sceneChanged;
    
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

    static boolean transitionStarted = false;
    static int[] arrowPoints = {0, -10, 0, -4, -4, -6, 4, -6};
    static byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int[] panelSize = {50, 45};
    /**
     * Four dx, dy pairs, each one step along one axis.
     */
    static int[] directionOffsets = {-1, 0, 1, 0, 0, 1, 0, -1};
    static long pendingTime;
    static boolean timerActive;

    static
    {
        byte[] steps = {0, 0, -1, 0, 1, 0};
        pendingTime = -1L;
    }

    static final void handleInput() throws Exception
    {
        if (frozen)
        {
            return;
        }
        
        // Key 5 on its first counted frame during a boss sequence from stage 17 on starts the
        // jump, with a distance taken from the sprite's animation frame.
        if (keyStates[5] == 1 && bossState != -1 && stage >= 17)
        {
            int frame;
            // Frame 0 maps to 15 and frame n to n - 1, then the value is inverted and scaled:
            // frame 4 gives (16 - 3) * 16 = 208, frame 1 gives 256, frame 0 gives 16.
            coinCount2 = 16 - ((frame = actorSprite.animFrame) == 0 ? 15 : frame - 1);
            coinCount2 *= 16;
            actorSprite.frameIndex = -1;
            if (activeActor.actionType == 11 || activeActor.actionType == 26)
                activeActor.flags[11] = 0;
            activeActor.jumpTo(bossState, coinCount2, 5120);
            // Clearing bossState keeps the release branch below from running for this press.
            bossState = -1;
            return;
        }
        
        // A release while bossState is still set, as below stage 17, runs script entry 22 instead.
        if (keyStates[5] < 0 && bossState != -1)
        {
            runScriptEntry(22, 0);
            return;
        }
        
        if (keyStates[6] < 0 && activeActor.frameCount == 0)
        {
            if (stage == 17 && activeActor.actionType == 9)
            {
                stage = 14;
                setViewTarget(1, null, 2, 0, 0);
                cameraMode = Math.abs(cameraMode);
            }
            resetScene();
            actorSprite.frameIndex = -1;
            bossState = -1;
        }
    }
    
    static final void initBuffers()
    {
        // The buffer image is created once and kept; 143 x 110 holds 13 x 10 tiles of 11 pixels.
        if (bgImage == null)
        {
            bgImage = Image.createImage(143, 110);
            graphics = bgImage.getGraphics();
        }
        // -1 makes the next updatePointerTile redraw the whole buffer.
        cachedTileX = -1;
        cachedTileY = -1;
        cursorX2 = -1;
        cursorY = -1;
    }
    
    /*
     * Updates the 13 x 10 tile background buffer for the given position,
     * redrawing only the rows and columns that came into view
     */
    static final void updatePointerTile(int x, int y)
    {
        // Positions are pixels on a 16-pixel tile grid, but the buffer draws each tile 11 pixels
        // wide, so the 143 x 110 buffer holds exactly 13 x 10 tiles.
        int tileX = x >> 4;
        int tileY = y >> 4;
        int oldTileX = cursorX2 >> 4;
        int oldTileY = cursorY >> 4;
        // Same tile as last time: nothing scrolled in, so only the stored position is refreshed.
        if (tileX == cachedTileX && tileY == cachedTileY)
        {
            cachedTileX = tileX;
            cachedTileY = tileY;
            cursorX2 = x;
            cursorY = y;
            return;
        }
        // The first call after initBuffers, or a jump of a full buffer width or height, leaves
        // nothing reusable, so everything is redrawn.
        if (cachedTileX == -1 && cachedTileY == -1 ||
            Math.abs(tileX - oldTileX) >= 13 ||
            Math.abs(tileY - oldTileY) >= 10)
        {
            // Total redraw
            drawTileRegion(tileX, tileY, tileX + 13, tileY + 10);
        }
        else
        {
            // baseX/baseY is the smaller and otherX/otherY the larger of the old and new tile
            // indices, picked by the direction the pixel position moved.
            int baseX = x >= cursorX2 ? oldTileX : tileX;
            int baseY = y >= cursorY ? oldTileY : tileY;
            int otherX = tileX + oldTileX - baseX;
            int otherY = tileY + oldTileY - baseY;
            // Columns that scrolled in
            int colStart = cursorX2 < x ? baseX + 13 : baseX;
            // Moving right from column 4 to 6, the strip is columns 17 and 18 (old right edge 4 +
            // 13 up to the new one 6 + 13); moving left it runs from the new column up to the old
            // one.
            int colEnd = colStart - baseX + otherX;
            // If the pixel position moved but the tile column did not, the empty strip is widened
            // to one column on the side being moved toward.
            if (colStart == colEnd)
            {
                if (x > cursorX2)
                    colStart--;
                else if (x < cursorX2)
                    colEnd++;
            }
            // The column strip spans the 10 rows of the new view.
            int rowStart = cursorY <= y ? otherY : baseY;
            drawTileRegion(colStart, rowStart, colEnd, rowStart + 10);
            // Rows that scrolled in
            int rowTop = cursorY < y ? baseY + 10 : baseY;
            int rowBottom = cursorY < y ? otherY + 10 : otherY;
            if (rowTop == rowBottom)
            {
                if (y > cursorY)
                    rowTop--;
                else if (y < cursorY)
                    rowBottom++;
            }
            // Covers only the columns the column strip left out, so no tile is drawn twice: moving
            // right from column 4 to 6 that is columns 6 to 16.
            drawTileRegion(otherX, rowTop, baseX + 13, rowBottom);
        }
        // Stored only after drawing, because the strip bounds above are computed from the previous
        // position.
        cachedTileX = tileX;
        cachedTileY = tileY;
        cursorX2 = x;
        cursorY = y;
    }
    
    /*
     * Updates a region of the background buffer
     */
    static final void drawTileRegion(int minX, int minY, int maxX, int maxY)
    {
        // Upper bounds are clipped to the map; a range that is empty after clipping draws nothing.
        if (maxX > mapWidth)
            maxX = mapWidth;
        if (maxY > mapHeight)
            maxY = mapHeight;
        if (minX == maxX || minY == maxY)
            return;
        graphics.setClip(0, 0, 143, 110);
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
            {
                int index = x + y * mapWidth;
                // The buffer wraps: tile column 14 lands at 14 * 11 % 143 = 11, the slot column 1
                // used, which is out of view once column 14 is in view.
                int offsetX = x * 11 % 143;
                int offsetY = y * 11 % 110;
                int transform = 0;
                // Tile bytes are read unsigned, so values 128 to 255 also index tileImages.
                int tileX = tileData[index] & 0xff;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawRegion(tileImages[tileX],
                                           0, 0, 11, 11,
                                           0, offsetX, offsetY, 20);
            }
    }
    
    /*
     * Draws the wrapped background buffer at the given screen position
     */
    static final void drawScrollingBackground(int x, int y)
    {
        // viewX has 8 fraction bits; its pixel value is scaled from 16-pixel to 11-pixel tiles and
        // wrapped into the buffer. Example: viewX 0x2000 is pixel 32, giving 32 * 11 >> 4 = 22.
        int bx = (((viewX >> 8) * 11) >> 4) % 143;
        int by = (((viewY >> 8) * 11) >> 4) % 110;
        int w = 143 - bx;
        int w2 = 143 - w;
        int h = 110 - by;
        int h2 = 110 - h;
        // The four draws unroll the wrapped buffer: with bx 22 this one copies buffer columns 22
        // to 142 to the left edge, and the next copies columns 0 to 21 after them.
        drawGraphics.drawRegion(bgImage, bx, by,
                                   w, h,
                                   0, x + 0, y + 0,
                                   20);
        drawGraphics.drawRegion(bgImage, bx - w2, by,
                                   w2, h,
                                   0, x + w, y + 0,
                                   20);
        drawGraphics.drawRegion(bgImage, bx, by - h2,
                                   w, h2,
                                   0, x, y + h,
                                   20);
        drawGraphics.drawRegion(bgImage, bx - w2, by - h2,
                                   w2, h2,
                                   0, x + w, y + h,
                                   20);
    }
    
    /**
     * option comes from attrData for the chosen menu entry; values without a case only set
     * sceneChanged.
     */
    static final void changeScene(int option)
    {
        sceneChanged = true;
        SpriteNode target;
        switch (option)
        {
        // Each case releases the previous actor pair and, unless Actor.nextPhase is 21, queues
        // command 77 before pointing the camera at the new actor.
        case 0:
            if (activeActor != null || focusActor2 != null)
            {
                activeActor.stopControl();
                focusActor2.stopFollowing();
                if (Actor.nextPhase != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            activeActor = leftActor;
            activeActor.command = 1;
            focusActor2 = heroLeftKey;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            cameraTarget.setFrame(11);
            cameraTimer = 60;
            backgroundAnim = target;
            transitionStarted = true;
            break;
            
        case 1:
            if (activeActor != null || focusActor2 != null)
            {
                activeActor.stopControl();
                focusActor2.stopFollowing();
                if (Actor.nextPhase != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            activeActor = rightActor;
            activeActor.command = 1;
            focusActor2 = heroRightKey;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            cameraTarget.setFrame(11);
            cameraTimer = 60;
            backgroundAnim = target;
            transitionStarted = true;
            break;
            
        case 2:
            if (activeActor != null || focusActor2 != null)
            {
                activeActor.stopControl();
                focusActor2.stopFollowing();
                if (Actor.nextPhase != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            // An actor with frames still pending is not taken over; the menu closes to scene 0
            // instead.
            if (bottomActor.frameCount != 0)
            {
                actor.command = 1;
                setScene(0);
                return;
            }
            activeActor = bottomActor;
            activeActor.command = 1;
            focusActor2 = sceneNextA;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            cameraTarget.setFrame(11);
            cameraTimer = 60;
            backgroundAnim = target;
            transitionStarted = true;
            if (Actor.nextPhase != 21)
                Actor.startEffect(6, 200);
            if (stage == 29)
            {
                setViewTarget(2, bottomActor, 0, 0, 0);
                return;
            }
            break;
            
        case 3:
            if (activeActor != null || focusActor2 != null)
            {
                activeActor.stopControl();
                focusActor2.stopFollowing();
                if (Actor.nextPhase != 21)
                {
                    Actor.setCommand(77);
                    Actor.needsRebuild = true;
                    Actor.pendingCommand = 77;
                }
            }
            if (doorActorB.frameCount != 0)
            {
                actor.command = 1;
                setScene(0);
                return;
            }
            activeActor = doorActorB;
            activeActor.command = 1;
            focusActor2 = doorActorA;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            cameraTarget.setFrame(11);
            cameraTimer = 60;
            backgroundAnim = target;
            transitionStarted = true;
            if (Actor.nextPhase != 21)
                Actor.startEffect(6, 200);
            break;

        case 5:
            if (activeActor != null || focusActor2 != null)
            {
                activeActor.stopControl();
                focusActor2.stopFollowing();
                // Unlike the other cases, command 77 is issued here whatever Actor.nextPhase is.
                Actor.setCommand(77);
                Actor.needsRebuild = true;
                Actor.pendingCommand = 77;
            }
            // Here a busy actor returns without changing the scene.
            if (doorB.frameCount != 0)
            {
                return;
            }
            activeActor = doorB;
            activeActor.command = 1;
            focusActor2 = gateActorA;
            setCameraTarget(activeActor, 0, 0);
            setScene(2);
            target = activeActor.sprites[1];
            cameraTarget.setFrame(11);
            cameraTimer = 60;
            backgroundAnim = target;
            transitionStarted = true;
            if (stage == 31)
                setViewTarget(2, doorB, 0, 0, 0);
            if (Actor.nextPhase != 21)
                Actor.startEffect(6, 200);
            break;

        case 7:
            // Only a dialog in state 1 opens scene 5; otherwise the menu closes.
            if (currentDialog.state != 1)
            {
                setScene(0);
                actor.command = 1;
                return;
            }
            else
            {
                if (activeActor != null || focusActor2 != null)
                {
                    activeActor.stopControl();
                    focusActor2.stopFollowing();
                    if (Actor.nextPhase != 21)
                    {
                        Actor.setCommand(77);
                        Actor.needsRebuild = true;
                        Actor.pendingCommand = 77;
                    }
                }
                setScene(5);
                cameraStartX = 89;
                cameraStartY = 0x83;
                cursor.setFrame(0);
                dialogTarget = -1;
                dialogPhase = 0;
                Actor.active = false;
                Actor.setCommand(0x4d);
                Actor.startCommand(35);
                cameraTarget.setFrame(8);
                cameraTimer = 60;
                backgroundAnim = null;
                transitionStarted = true;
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
        // While frozen only the cursor animation advances, from confirm frame 14 to 13.
        if (frozen)
        {
            if (cursor.frameIndex == 14 && cursor.isAnimationDone())
                cursor.setFrame(13);
            flags |= 0xb;
            return;
        }
        // A direction fires on the first counted frame and, once held past 5, on every even count,
        // which repeats at half the frame rate.
        boolean left = keyStates[3] == 1 || keyStates[3] > 5 && (keyStates[3] & 1) == 0;
        boolean right = keyStates[4] == 1 || keyStates[4] > 5 && (keyStates[4] & 1) == 0;
        // Frame 14 is the confirm animation; the scene change waits for it to finish, and other
        // keys are ignored meanwhile.
        if (cursor.frameIndex == 14)
        {
            if (cursor.isAnimationDone())
            {
                changeScene(attrData[selectedIndex]);
            }
        }
        else if (right)
        {
            flashIndex = selectedIndex;
            selectedIndex = selectedIndex == (menuItemCount - 1) ? 0 : selectedIndex + 1;
            cursor.animFrame = 0;
            cursor.frameTicks = 0;
        }
        else if (left)
        {
            flashIndex = selectedIndex;
            selectedIndex = selectedIndex == 0 ? menuItemCount - 1 : selectedIndex - 1;
            cursor.animFrame = 0;
            cursor.frameTicks = 0;
        }
        else if (keyStates[5] < 0)
        {
            // Entry option 3 during a boss opens dialog 155 and closes the menu instead of
            // confirming.
            if (attrData[selectedIndex] == 3 && bossActive)
            {
                alertTimer2 = -1;
                dialogType = -1;
                setScene(0);
                openDialog(0, 155, -1, 0, 3, 1, -1, -1);
                actor.command = 1;
            }
            else
            {
                flashIndex = selectedIndex;
                cursor.setFrame(14);
            }
        }
        else if (keyStates[1] < 0)
        {
            setScene(0);
            actor.command = 1;
        }
        if (flashIndex != -1)
        {
            // Entries sit 23 pixels apart from 14, scaled by 16 / 11 into fixed point. Example:
            // index 2 gives 60, 60 * 16 / 11 = 87, stored as 87 << 8.
            int x = 0xe + (flashIndex * 0x17);
            int y = 0;
            bodySprite.offsetX = (x * 0x10 / 11) << 8;
            bodySprite.offsetY = (0xb7) << 8;
            bodySprite.lastY = flashIndex;
            bodySprite.paletteIndex = currentLevel;
            bodySprite.setFrame(0 + (2));
            iconSprite.offsetX = (x * 0x10 / 11) << 8;
            iconSprite.offsetY = (0xb7) << 8;
            iconSprite.lastY = flashIndex;
            iconSprite.setFrame(0 + attrData[flashIndex] * 3 + 2);
        }
        // Hint ids follow the entry option, from 108 upward.
        showHint(108 + attrData[selectedIndex]);
        flags |= 0xb;
    }
    
    
    /**
     * Rectangles are x, y, width, height; edges that only touch count as overlap, e.g. x 0 width
     * 10 against x 10.
     */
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
        // Hidden sprites never collide.
        if (sprite1.frameIndex == -1 ||
            sprite2.frameIndex == -1)
            return false;
        int r1[] = sprite1.getFixedPixels();
        int r2[] = sprite2.getFixedPixels();
        // getFixedPixels gives corners; they are turned into width and height in place for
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
        // All four edges are inclusive.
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
        // Positions have 8 fraction bits on 16-pixel tiles: px 0x3000 is pixel 48, tile 3.
        // Negative positions stay negative after the shift and return -1.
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
    static final void appendSprite(SpriteNode s)
    {
        // headAnim is the newest sprite; child links lead away from the head and next links lead
        // back toward it, so the head has next == null.
        s.next = null;
        s.child = headAnim;
        if (headAnim != null)
            headAnim.next = s;
        headAnim = s;
    }
    
    /*
     * Insert a sprite s1 in the drawing list right after another sprite s2
     */
    static final void insertSpriteAfter(SpriteNode s1, SpriteNode s2)
    {
        // s1 becomes s2's child and takes over s2's former child.
        s1.next = null;
        s1.child = null;
        if (s2.child != null)
            s2.child.next = s1;
        s1.child = s2.child;
        s1.next = s2;
        s2.child = s1;
    }
    
    /*
     * Remove a sprite from the drawing list
     */
    static final void removeSprite(SpriteNode s)
    {
        // Relinks both neighbours and moves the head when s is the head; s ends fully unlinked.
        SpriteNode p = s.next;
        SpriteNode n = s.child;
        if (n != null)
            n.next = p;
        if (headAnim == s)
            headAnim = n;
        else if (p != null)
            p.child = n;
        s.next = null;
        s.child = null;
    }
    
    /*
     * Re-sort a sprite in the drawing list by its layer and depth
     */
    static final void resortSprite(int xoffs, SpriteNode s2)
    {
        SpriteNode p, n;
        // A hidden sprite is moved behind the run of visible sprites that follows it, but only
        // when a hidden sprite ends that run.
        if (s2.frameIndex == -1)
        {
            if (s2.child == null || s2.child.frameIndex == -1)
                return;
            SpriteNode e;
            for (e = s2.child; e != null && e.frameIndex != -1; e = e.child);
            if (e != null && e != s2.child)
            {
                removeSprite(s2);
                insertSpriteAfter(s2, e);
            }
            return;
        }
        
        // Depth is the sprite's bottom edge in pixels plus xoffs; with depthSorting off every
        // depth is 0 and only lastY orders sprites.
        if (depthSorting)
            s2.lastX = (s2.getPixels()[3] >> 8) + (xoffs >> 8);
        else
            s2.lastX = 0;
        
        // Walks toward the head past sprites with a higher layer, the same layer and a greater
        // depth, or hidden ones.
        for (n = s2.next;
             n != null &&
             ((n.lastY > s2.lastY) ||
              (n.lastY == s2.lastY && n.lastX > s2.lastX) ||
              n.frameIndex == -1);
             n = n.next);
        if (n != s2.next)
        {
            if (n == null)
            {
                removeSprite(s2);
                appendSprite(s2);
            }
            else
            {
                removeSprite(s2);
                insertSpriteAfter(s2, n);
            }
        }
        
        // Then walks away from the head and stops at the first following sprite that is hidden,
        // not lower in key, or last, moving s2 directly in front of it.
        for (p = s2.child;; p = p.child)
        {
            if (p == null || p.frameIndex == -1)
                break;
            if (!((p.lastY < s2.lastY) ||
                  (p.lastY == s2.lastY) && p.lastX < s2.lastX))
                break;
            if (p.child == null)
                break;
        }
        if (p != null)
        {
            if (p.next != s2)
            {
                n = p.next;
                if (n == null)
                {
                    removeSprite(s2);
                    appendSprite(s2);
                }
                else
                {
                    removeSprite(s2);
                    insertSpriteAfter(s2, n);
                }
            }
        }
    }
    
    /*
     * Draw a bar filled in proportion to width / height
     */
    static final void drawHealthBar(int x, int y, int width, int height)
    {
        // Centers the 64-pixel bar on x.
        x -= 0x20;
        y--;
        drawGraphics.setColor(0xffffff);
        drawGraphics.drawRect(x - 2, y - 2, 67, 6);
        drawGraphics.setColor(0x505068);
        drawGraphics.fillRect(x - 1, y - 1, 66, 5);
        if (width > 0)
        {
            drawGraphics.setColor(0xff7575);
            // Full when width equals height: 10000 * 100 / 15600 = 64 pixels; half gives 32.
            // height must not be zero.
            drawGraphics.fillRect(x, y, width * 10000 / height * 100 / 15600, 3);
        }
    }
    
    /*
     * Blends two RGB colors; alpha (at most 256) is the weight of color1
     */
    static final int blendColor(int color1, int color2, int alpha)
    {
        // Only the upper bound is clamped; alpha 256 returns color1 and 0 returns color2, always
        // opaque. Example: 0xff0000 with 0x0000ff at 128 gives 0xff7f007f.
        if (alpha > 256)
            alpha = 256;
        return 0xff000000 | ((color1 >> 16 & 0xff) * alpha >> 8) + ((color2 >> 16 & 0xff) * (256 - alpha) >> 8) << 16
                | ((color1 >> 8 & 0xff) * alpha >> 8) + ((color2 >> 8 & 0xff) * (256 - alpha) >> 8) << 8
                | ((color1 & 0xff) * alpha >> 8) + ((color2 & 0xff) * (256 - alpha) >> 8);
    }
    
    static final void initParticles()
    {
        // The particle arrays need at least 15 entries.
        for (int i = 0; i < 15; i++)
        {
            particleX[i] = AudioPack.randomRange(0, 128);
            particleY[i] = AudioPack.randomRange(47, 73);
            particleSpeedX[i] = AudioPack.randomRange(20, 100);
            particleSpeedY[i] = AudioPack.randomRange(20, 45);
        }
    }
    /**
     * Vibrate the phone if vibration is enabled, ignoring any failure.
     * @param millis the duration in milliseconds.
     */
    static final void vibrate2(int millis)
    {
        // Failures from the device are swallowed so vibration never interrupts the game.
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
        // 15 slots, so mapKeyCode must return 0 to 14.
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
        clearTimers();
    }
    
    public final void showNotify()
    {
        // The next frame is treated as the first one of the screen.
        dirty = true;
        firstFrame = true;
    }
    
    final void suspendGame()
    {
        suspended = true;
        dirty = true;
        // Mute failures are ignored so suspension always reaches clearTimers.
        try
        {
            AudioPack.muteSound(0);
            AudioPack.muteSound(1);
        }
        catch (Exception ex)
        {
        }
        clearTimers();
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
                restartSound(true);
            }
            catch (Exception ex)
            {
            }
        }
        try
        {
            // Sound restarts on screens 14 to 26; a failure leaves resume to finish.
            if (screen >= 14 && screen <= 26) AudioPack.playClip(0, 0, 1, 100, 0);
        }
        catch (Exception ex)
        {
        }
        dirty = true;
        firstFrame = true;
        clearTimers();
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
            // Runs until screen goes negative, through stopGame or a failed frame.
            while (screen >= 0)
            {
                frameStartTime = System.currentTimeMillis();
                if (!suspended)
                {
                    repaint();
                    serviceRepaints();
                }
                // Each frame takes at least 66 ms, about 15 frames per second, waiting by
                // yielding.
                while ((System.currentTimeMillis() - frameStartTime) < 66L)
                    Thread.yield();
            }
            AudioPack.releaseClips();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        // Reached after a normal exit and after an exception alike.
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
        // A clock set back gives a negative delta, replaced by 100 ms.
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
            // Any exception in a frame ends the game loop.
            setScreen(-1);
        }
        System.currentTimeMillis();
        tickTimers();
        // Cleared after the update, so updateState sees firstFrame on exactly one frame after it
        // is set.
        firstFrame = false;
    }

    protected final void keyPressed(int keyCode)
    {
        int c1 = mapKeyCode(keyCode);
        if (c1 == 5 && player != null)
            player.flags[2] = 1200;
        // A key still held ignores further presses, so platform repeats do not restart its count.
        if (keyCounts[c1] > 0) return;
        // A released key, stored negative, starts again from 1.
        if (keyCounts[c1] < 0)
            keyCounts[c1] = 0;
        // 126 keeps the byte counter below its limit of 127.
        if (keyCounts[c1] < 126)
            keyCounts[c1]++;
    }
    
    /**
     * Repeats are ignored; holding is tracked by the counts.
     */
    protected final void keyRepeated(int keyCode)
    {
    }
    
    protected final void keyReleased(int keyCode)
    {
        int c1 = mapKeyCode(keyCode);
        // Negated so the held length survives until the release is read; keys never counted are
        // ignored.
        if (keyCounts[c1] > 0)
            keyCounts[c1] *= -1;
    }
}
