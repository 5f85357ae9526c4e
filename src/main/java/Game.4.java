import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static boolean paused;
    static int counter;
    static long timestamp;
    static int phase, byteOffset;
    static String statusText, hintText;
    static int option;
    static boolean soundOn, vibraOn;
    static Image[] images;
    static Sprite[] animations;
    static byte[] tileData;
    static int mapWidth, mapHeight;
    static Image[] tileImages;
    static Graphics graphics;
    static int screenX, screenY, scrollX, scrollY;
    static char[] charTable;
    static StringBuffer textBuffer;
    static Sprite font;
    static SpriteNode activeSprite, cameraTarget, backgroundAnim;
    static SpriteNode effectSprite, effectSprite2, enemySprite, buttonSprite;
    static int fadeLevel, hudColor;
    static int introStep, panelLeft, comboCount, animTicks, jumpTimer;
    static int selectedIndex, flashIndex, comboCount2;
    static byte[] attrData;
    static SpriteNode bodySprite, iconSprite;
    static int dialogTimer, dialogType, dialogStep, lastKey;
    static boolean busy, hasIcon;
    static SpriteNode chestAnim;
    static int stage;
    static boolean alertOn, pauseRequested;
    static short[] frameOffsets;
    static byte[] scriptData;
    static SpriteNode headAnim;
    static int cameraMode;
    static Actor focusActor;
    static int alertTimer;
    static SpriteNode bossAnim;
    static int bossState, actionCount;
    static boolean bossDone;
    static int bossStep;
    static SpriteNode bannerSprite;
    static int coinCount2;
    static SpriteNode cursor;
    static int cameraStartX, cameraStartY, dialogWidth;
    static int heartTimer, cursorIndex;
    static int[] chainX, chainY;
    static Actor leaderActor, followerActor;
    static SpriteNode exitAnim;
    static int catchCount;
    static int pathTargetX, pathTargetY;
    static SpriteNode[] sprites;
    static int[] actorState, actorType, actorParam, actorX2, actorY, actorTimer, actorData;
    static int actorCount;
    static int[] actorFlags;
    static byte[] collisionMap;
    static int viewX, viewY, bgOffsetX, bgOffsetY;
    static int bgSpeed, bgTimer;
    static SpriteNode spriteListHead;
    static boolean depthSorting;
    static int arrowState, bestTime;
    static boolean bossActive, exitRequested;
    static int currentLevel, pendingEvent, cheatStep, idleTimer, levelParam;
    static byte[] spriteScript, soundScript, eventFlags, entries;
    static Actor bulletActorA, player, currentDialog;
    static Actor heroLeftKey, leftActor, heroRightKey, rightActor;
    static Actor doorActorA, doorActorB, sceneNextA, bottomActor;
    static Actor gateActorA, doorB, actor, bossActorB;
    static Actor chaser, effectActor, bubbleActor;
    static SpriteNode ghostSprite;
    static Actor cameraTarget2;
    static int cameraOffsetX, cameraOffsetY;
    static Actor focusActor2, activeActor;
    static int cachedTileX, cachedTileY, cursorX2;
    static boolean frozen;

    // ── Main load dispatch ──

    static final void runLoadStep(int step) throws Exception {
        switch (step) {
        case 0: {
            if (alertTimer > 0 && alertTimer == currentLevel) {
                alertTimer = 0;
            }
            // Allocated once here and kept through the sprite load and build steps. It is released
            // only after step 5 has consumed the whole script, so nothing between those steps may
            // clear it.
            if (Sprite.decodeBuffer == null) {
                Sprite.decodeBuffer = new int[4096];
            }
            loadLevelData(currentLevel);
            loadTables();
            if (currentLevel == 3) {
                AudioPack.openPack("/11");
                byte[] rbArr = readBytes(4);
                AudioPack.closePack();
                for (int i = 0; i < rbArr.length / 3; i++) {
                    // Records are triples of key, tile x and tile y. Bytes left after the last
                    // full triple are ignored. A matching key replaces the spawn tile in
                    // eventFlags[31..32]. If several triples match, the last one wins.
                    if (rbArr[i * 3] == cheatStep) {
                        eventFlags[31] = rbArr[i * 3 + 1];
                        eventFlags[32] = rbArr[i * 3 + 2];
                    }
                }
            }
            paused = false; exitRequested = false; pendingEvent = -1; alertOn = false;
            pauseRequested = false; busy = false; hasIcon = false;
            // bestTime is later used as the layer for sprite 15 in step 5, so this bump must come
            // before that step.
            if (currentLevel == 0 && bossActive) { bestTime++; }
            break;
        }
        case 1: {
            byte b = spriteScript[byteOffset++];
            loadSprite(b);
            new StringBuffer().append("after sprite [").append(b).append("] loading").toString();
            // repeat this step until the whole script is consumed
            if (byteOffset < spriteScript.length) { phase--; }
            else { AudioPack.closePack(); byteOffset = 0; }
            break;
        }
        case 2: {
            int idx = eventFlags[20];
            int idx2 = eventFlags[23];
            int idx3 = eventFlags[21];
            loadScreenImages(idx);
            if (idx3 != -1) { tileData = loadTileGrid(idx3, idx3 + 1); }
            // The pack opened for the screen images is closed before the tile map is loaded.
            AudioPack.closePack();
            if (idx2 != -1) { loadTileMap(idx2); }
            break;
        }
        case 3: { initBuffers(); byteOffset = 0; break; }
        case 4: {
            if (eventFlags[0] == 0 && eventFlags[5] != 0 && alertTimer <= 0) { Actor.allocPath(); }
            break;
        }
        case 5: {
            byte b = spriteScript[byteOffset++];
            // Layer choice per sprite: 27 uses layer 1, 3 uses the level number, 15 uses bestTime,
            // other ids above 2 use layer 0, and ids 0 to 2 fall through to arrowState.
            if (b == 27) { drawLayer(b, 1, true); new StringBuffer().append("after sprite [").append(b).append("] build").toString(); }
            else if (b == 1 && currentLevel == 6) {
                drawLayer(b, 0, false); new StringBuffer().append("after sprite [").append(b).append("] build").toString();
                drawLayer(b, 2, false); new StringBuffer().append("after sprite [").append(b).append("] build").toString();
            } else if (b == 2 && currentLevel == 4) {
                // Level 4 builds six layers of sprite 2, and only the last one gets true. This
                // branch must stay ahead of the catch-all for sprites 0 to 2 below.
                for (int li = 0; li < 6; li++) {
                    drawLayer(b, li, li == 5);
                    new StringBuffer().append("after sprite [").append(b).append("] build").toString();
                }
            } else if (b == 3) { drawLayer(b, currentLevel, true); new StringBuffer().append("after sprite [").append(b).append("] build").toString(); }
            else if (b == 15) { drawLayer(b, bestTime, true); new StringBuffer().append("after sprite [").append(b).append("] build").toString(); }
            else if (b != 2 && b != 1 && b != 0) { drawLayer(b, 0, true); new StringBuffer().append("after sprite [").append(b).append("] build").toString(); }
            else { drawLayer(b, arrowState, true); new StringBuffer().append("after sprite [").append(b).append("] build").toString(); }
            // Only the final pass frees the script and the decode buffer. Any later step that
            // reads spriteScript would find it null.
            if (byteOffset < spriteScript.length) { phase--; }
            else { byteOffset = 0; spriteScript = null; Sprite.decodeBuffer = null; System.gc(); }
            break;
        }
        case 6: {
            // With no sound script, this returns without touching byteOffset, so the step runs
            // once and nothing repeats.
            if (soundScript == null) { break; }
            byte b = soundScript[byteOffset++];
            AudioPack.loadClip("/10", b);
            new StringBuffer().append("after sound [").append(b).append("] loading").toString();
            if (byteOffset < soundScript.length) { phase--; }
            else { AudioPack.closePack(); byteOffset = 0; }
            break;
        }
        case 7: { AudioPack.loadStrings("/5", 2); byteOffset = 0; break; }
        case 8: { AudioPack.loadCurves("/6", 0, 1, -1); break; }
        // Needs sprite 27 to have been loaded by the sprite script in step 1.
        case 9: { font = animations[27]; buildCharTable(0, font); AudioPack.closePack(); break; }
        case 10: {
            if (eventFlags[3] != 0 && alertTimer <= 0) { currentDialog = new Actor(3, 6); currentDialog.init(0, 93, 91); }
            if (eventFlags[4] != 0 && alertTimer <= 0) { bulletActorA = new Actor(0, 6); bulletActorA.init(0, 0, 0); }
            if (eventFlags[5] != 0 && alertTimer <= 0) {
                // Tile to pixel at the tile centre: tile 3 gives 3*16 + 8 = 56. eventFlags[31..32]
                // may have been replaced in step 0 on level 3.
                int px = eventFlags[31] * 16 + 8, py = eventFlags[32] * 16 + 8;
                int spriteIdx = 0, mode = 0;
                // This sprite and mode choice is repeated in resetScene2; the two must stay in
                // step.
                if (currentLevel == 4) { spriteIdx = 20; mode = 2; }
                else if (currentLevel == 5) { spriteIdx = 23; mode = 2; }
                else { spriteIdx = 1; mode = 8; }
                player = new Actor(spriteIdx, mode);
                player.init(0, px, py);
            }
            if (eventFlags[0] == 0 && alertTimer <= 0) {
                Actor.reset(); Actor.pathReady = false; pathTargetX = -1; pathTargetY = -1;
            }
            break;
        }
        case 11: {
            int i5 = eventFlags[29] * 16 + 8, i6 = eventFlags[30] * 16 + 8;
            int i7 = eventFlags[27] * 16 + 8, i8 = eventFlags[28] * 16 + 8;
            if (eventFlags[7] != 0) { heroLeftKey = new Actor(4, 2); heroLeftKey.init(0, -1, -1); leftActor = new Actor(5, 2); leftActor.init(0, i5, i6); }
            if (eventFlags[8] != 0) { heroRightKey = new Actor(6, 2); heroRightKey.init(0, -1, -1); rightActor = new Actor(7, 2); rightActor.init(0, i5, i6); }
            if (eventFlags[9] != 0) { sceneNextA = new Actor(10, 2); sceneNextA.init(0, -1, -1); bottomActor = new Actor(11, 2); bottomActor.init(0, i5, i6); }
            if (currentLevel == 0 || currentLevel == 1) { gateActorA = new Actor(25, 2); gateActorA.init(0, -1, -1); doorB = new Actor(26, 2); doorB.init(0, i5, i6); }
            if (eventFlags[10] != 0) { doorActorA = new Actor(8, 2); doorActorA.init(0, -1, -1); doorActorB = new Actor(9, 2); doorActorB.init(0, i5, i6); }
            if (eventFlags[11] != 0) { actor = new Actor(13, 1); actor.init(0, i7, i8); }
            if (eventFlags[12] != 0) {
                // Spawns two tiles left of the player spawn. With tile 5 that is (5 - 2)*16 + 8 =
                // 56.
                int ep = (eventFlags[31] - 2) * 16 + 8, eq = eventFlags[32] * 16 + 8;
                bossActorB = new Actor(14, 1); bossActorB.init(0, ep, eq); heartTimer = 100;
            }
            if (eventFlags[13] != 0) { exitAnim = new SpriteNode(null, 0, 0, null); catchCount = 0; }
            if (eventFlags[14] != 0) { chaser = new Actor(16, 1); chaser.init(0, -1, -1); effectActor = new Actor(17, 1); effectActor.init(0, i5, i6); }
            if (eventFlags[15] != 0) { bubbleActor = new Actor(19, 1); bubbleActor.init(0, i5, i6); }
            focusActor2 = null; activeActor = null;
            break;
        }
        case 12: {
            cachedTileX = -1; cachedTileY = -1; cursorX2 = -1; frozen = false;
            if (currentLevel == 6) { setArea(2); } else { setArea(0); }
            if (alertTimer < 0 && currentLevel == 3) { setScene(8); }
            else if (currentLevel == 2) { setScene(10); }
            else { setScene(0); }
            break;
        }
        case 13: { if (eventFlags[0] == 0 && alertTimer <= 0) { } break; }
        case 14: {
            depthSorting = eventFlags[24] != 0;
            if (eventFlags[5] != 0) {
                if (eventFlags[0] != 0 && alertTimer <= 0) { setCameraTarget(player, 0, 0); }
                else if (alertTimer < 0 && currentLevel == 3) { setCameraTarget(bossActorB, 0, 0); }
                else if (currentLevel == 2) { setCameraTarget(effectActor, 0, 0); }
                else { setCameraTarget(actor, 0, 0); }
            }
            viewX = 0; viewY = 0;
            // center the view on the camera target (fixed point, 8 fractional bits)
            if (cameraTarget2 != null) { viewX = cameraTarget2.posX + cameraOffsetX - 24576; viewY = cameraTarget2.posY + cameraOffsetY - 18432; }
            if (viewX < 0) { viewX = 0; }
            if (viewY < 0) { viewY = 0; }
            // The shift binds looser than the subtraction, so this is (mapWidth*16 - 192) << 8:
            // the largest scroll in 8.8 fixed point for a 192x144 view. For example, mapWidth 20
            // gives (320 - 192) << 8 = 32768. A map smaller than the view goes negative here and
            // is clamped to 0 below.
            bgOffsetX = mapWidth * 16 - 192 << 8; bgOffsetY = mapHeight * 16 - 144 << 8;
            if (bgOffsetX < 0) { bgOffsetX = 0; }
            if (bgOffsetY < 0) { bgOffsetY = 0; }
            // Repeats the lower bound and adds the upper one, so the view never scrolls past the
            // map edge computed above.
            if (viewX < 0) { viewX = 0; } else if (viewX > bgOffsetX) { viewX = bgOffsetX; }
            if (viewY < 0) { viewY = 0; } else if (viewY > bgOffsetY) { viewY = bgOffsetY; }
            // The result is the smaller of 128 and mapWidth*11. For example, mapWidth 10 gives
            // 110, and any width of 12 or more gives 128. The next line does the same with 96 and
            // the height.
            bgSpeed = 128 < mapWidth * 11 ? 128 : mapWidth * 11;
            bgTimer = 96 < mapHeight * 11 ? 96 : mapHeight * 11;
            break;
        }
        case 15: {
            fadeLevel = 127; introStep = 0; panelLeft = 0; comboCount = 0;
            activeSprite = new SpriteNode(animations[3], 0, 0, null); activeSprite.frameIndex = -1;
            cameraTarget = new SpriteNode(animations[6], 0, 0, null); cameraTarget.frameIndex = -1;
            ghostSprite = new SpriteNode(animations[33], 0, 0, null); ghostSprite.frameIndex = -1;
            animTicks = 25; activeSprite.setFrame(0); activeSprite.getFixedPixels(); jumpTimer = -1;
            bodySprite = new SpriteNode(animations[3], 0, 0, null);
            iconSprite = new SpriteNode(animations[4], 0, 0, null);
            bodySprite.frameIndex = -1; iconSprite.frameIndex = -1;
            dialogTimer = -1; dialogStep = -1; dialogType = -1; lastKey = -1;
            break;
        }
        case 16: {
            selectedIndex = 0; flashIndex = -1;
            if (eventFlags[16] != 0) {
                bannerSprite = new SpriteNode(animations[9], 0, 0, null);
                bannerSprite.frameIndex = -1; coinCount2 = 0;
            }
            break;
        }
        case 17: {
            if (eventFlags[17] != 0) { bossAnim = new SpriteNode(animations[8], 11, 150, null); bossAnim.frameIndex = -1; }
            bossState = -1; actionCount = 4; bossDone = false; bossStep = 1;
            break;
        }
        case 18: {
            if (eventFlags[18] != 0) { cursor = new SpriteNode(animations[7], 0, 0, null); cursor.frameIndex = -1; }
            cameraStartX = 0; cameraStartY = 0; dialogWidth = -1; cursorIndex = -1;
            break;
        }
        case 19: {
            setFollowMode(0);
            if (eventFlags[19] != 0 && alertTimer <= 0) {
                chainX = new int[12]; chainY = new int[12];
                // The trail length passed here matches the 12-entry chain arrays allocated just
                // above.
                if (currentLevel == 3) { setFollowMode(4); setLeaderAndFollower(bossActorB, player); fillTrail(12); }
            }
            break;
        }
        case 21: {
            initActors(); actorCount = 0;
            headAnim = new SpriteNode(animations[31], 0, 0, null);
            cameraMode = 0; focusActor = null;
            break;
        }
        case 22: {
            if (eventFlags[25] != 0) { spawnInitialSprites(); }
            if (eventFlags[26] != 0) { spawnRandomSprites(); }
            break;
        }
        default:
            break;
        }
        // Runs after every step, so memory freed by one step is reclaimed before the next one
        // allocates.
        System.gc();
    }

    // ── Asset release ──

    static final void releaseAssets() throws Exception {
        advancePhase(true);
        if (soundScript != null) {
            // Each clip named in the sound script is stopped before the script reference is
            // dropped.
            for (int i = 0; i < soundScript.length; i++) { AudioPack.stopSound(soundScript[i]); }
            AudioPack.muteSound(0); AudioPack.muteSound(1); soundScript = null;
        }
        tileData = null;
        if (tileImages != null) { for (int i = 0; i < tileImages.length; i++) { tileImages[i] = null; } tileImages = null; }
        // removeSprite unlinks the head, so keep taking the new head until the list is empty
        for (SpriteNode s = spriteListHead; s != null; s = spriteListHead) { removeSprite(s); }
        spriteListHead = null;
        font = null; bodySprite = null; iconSprite = null; attrData = null;
        activeSprite = null; cameraTarget = null; backgroundAnim = null;
        effectSprite = null; effectSprite2 = null; chestAnim = null;
        charTable = null; textBuffer = null; ghostSprite = null; exitAnim = null;
        bannerSprite = null; bossAnim = null; cursor = null; chainX = null; chainY = null;
        leaderActor = null; followerActor = null; headAnim = null; collisionMap = null;
        eventFlags = null; cameraTarget2 = null; focusActor2 = null; activeActor = null; focusActor = null;
        if (bulletActorA != null) { bulletActorA.releaseSprites(); bulletActorA = null; }
        if (player != null) { player.releaseSprites(); player = null; }
        if (currentDialog != null) { currentDialog.releaseSprites(); currentDialog = null; }
        if (heroLeftKey != null) { heroLeftKey.releaseSprites(); heroLeftKey = null; }
        if (leftActor != null) { leftActor.releaseSprites(); leftActor = null; }
        if (heroRightKey != null) { heroRightKey.releaseSprites(); heroRightKey = null; }
        if (rightActor != null) { rightActor.releaseSprites(); rightActor = null; }
        if (doorActorA != null) { doorActorA.releaseSprites(); doorActorA = null; }
        if (doorActorB != null) { doorActorB.releaseSprites(); doorActorB = null; }
        if (sceneNextA != null) { sceneNextA.releaseSprites(); sceneNextA = null; }
        if (bottomActor != null) { bottomActor.releaseSprites(); bottomActor = null; }
        if (gateActorA != null) { gateActorA.releaseSprites(); gateActorA = null; }
        if (doorB != null) { doorB.releaseSprites(); doorB = null; }
        if (actor != null) { actor.releaseSprites(); actor = null; }
        if (bossActorB != null) { bossActorB.releaseSprites(); bossActorB = null; }
        if (chaser != null) { chaser.releaseSprites(); chaser = null; }
        if (effectActor != null) { effectActor.releaseSprites(); effectActor = null; }
        if (bubbleActor != null) { bubbleActor.releaseSprites(); bubbleActor = null; }
        if (sprites != null) { for (int i = 0; i < sprites.length; i++) { sprites[i] = null; } sprites = null; }
        actorState = null; actorType = null; actorParam = null; actorX2 = null;
        actorY = null; actorTimer = null; actorData = null; actorFlags = null;
        Actor.pathNodes = null; Actor.pathParents = null; Actor.pathCosts = null;
        Actor.pathQueue = null; Actor.pathVisited = null; Actor.pathResult = null; Actor.waypoints = null;
        // The array itself is kept and only its slots are cleared, so loadSprite can fill them
        // again on the next load.
        for (int i = 0; i < animations.length; i++) { animations[i] = null; }
        AudioPack.clearCurves(); AudioPack.clearStrings(); System.gc();
    }

    // ── Scene reset ──

    static final void resetScene2() throws Exception {
        for (SpriteNode s = spriteListHead; s != null; s = spriteListHead) { removeSprite(s); }
        spriteListHead = null;
        // Assumes the sprite and actor arrays hold at least 16 entries. eventFlags must still be
        // set, so this cannot run after releaseAssets.
        for (int i = 0; i < 16; i++) {
            sprites[i].frameIndex = -1;
            actorState[i] = 0; actorType[i] = 0; actorParam[i] = 0;
            actorX2[i] = 0; actorY[i] = 0; actorTimer[i] = 0; actorData[i] = 0;
        }
        actorCount = 0;
        if (doorActorA != null) { doorActorA.releaseSprites(); doorActorA = null; }
        if (doorActorB != null) { doorActorB.releaseSprites(); doorActorB = null; }
        if (player != null) { player.releaseSprites(); player = null; }
        if (eventFlags[5] != 0) {
            int px = eventFlags[31] * 16 + 8, py = eventFlags[32] * 16 + 8;
            int spriteIdx = 0, mode = 0;
            if (currentLevel == 4) { spriteIdx = 20; mode = 2; }
            else if (currentLevel == 5) { spriteIdx = 23; mode = 2; }
            else { spriteIdx = 1; mode = 8; }
            player = new Actor(spriteIdx, mode);
            player.init(0, px, py);
        }
        // When flag 5 is zero, player is null here and the camera target is set to null.
        setCameraTarget(player, 0, 0); viewX = 0; viewY = 0;
    }

    // ── Stage init helpers ──

    static final void initStage(int k) throws Exception {
        switch (k) {
        case 0:
            // Allocates the decode buffer that case 4 builds with and then releases, so case 0
            // must run before case 4. Case 1 relies on sprite 27 loaded here.
            Sprite.decodeBuffer = new int[4096]; loadSprite(6); loadSprite(27); loadSprite(28); AudioPack.closePack();
            break;
        case 1:
            font = animations[27]; buildCharTable(0, font); AudioPack.closePack();
            break;
        case 2:
            paused = false; loadImage(1); loadImage(2);
            loadSprite(0); drawLayer(0, 0, false); animations[0].prepare();
            enemySprite = new SpriteNode(animations[0], 0, 0, null); enemySprite.setFrame(2);
            // 16384 is 64 << 8 and 17408 is 68 << 8. Both nodes get the same offset.
            enemySprite.offsetX = 16384; enemySprite.offsetY = 17408;
            buttonSprite = new SpriteNode(animations[0], 0, 0, null); buttonSprite.setFrame(20);
            buttonSprite.offsetX = 16384; buttonSprite.offsetY = 17408;
            AudioPack.closePack();
            break;
        case 3: AudioPack.loadStrings("/5", 0); break;
        case 4:
            drawLayer(6, 0, true); drawLayer(27, 0, false); drawLayer(27, 2, false);
            drawLayer(27, 3, false); drawLayer(27, 4, true); drawLayer(28, 0, true);
            effectSprite = new SpriteNode(animations[28], 0, 0, null);
            effectSprite2 = new SpriteNode(animations[28], 0, 0, null);
            activeSprite = new SpriteNode(null, 0, 0, null);
            Sprite.decodeBuffer = null; System.gc();
            break;
        case 5: AudioPack.loadClip("/10", 0); AudioPack.loadClip("/10", 12); break;
        default:
            break;
        }
    }

    /**
     * Frees exactly what initStage loaded: sprites 0, 6, 27 and 28, images 1 and 2, the strings,
     * and clips 0 and 12.
     */
    static final void unloadStage() throws Exception {
        font = null; effectSprite = null; effectSprite2 = null; activeSprite = null;
        animations[6] = null; animations[27] = null; animations[28] = null;
        images[1] = null; images[2] = null; animations[0] = null;
        enemySprite = null; buttonSprite = null;
        AudioPack.clearStrings(); AudioPack.stopSound(0); AudioPack.stopSound(12);
        AudioPack.muteSound(0); AudioPack.muteSound(1); System.gc();
    }

    // ── Resource loaders ──

    static final void loadImage(int idx) throws Exception {
        // The pack is left open; the caller closes it after its batch.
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
        // Counts are signed bytes, so a section holds at most 127 items. Each count byte is
        // followed directly by its items.
        if ((count = data[0]) > 0) {
            spriteScript = new byte[count];
            for (int i = 0; i < count; i++) { spriteScript[i] = data[o++]; }
        }
        if ((count = data[o++]) > 0) {
            soundScript = new byte[count];
            for (int i = 0; i < count; i++) { soundScript[i] = data[o++]; }
        }
        levelParam = data[o++];
        // The array holds 35 bytes but only indices 0 to 32 are read, so 33 and 34 start at zero.
        eventFlags = new byte[35];
        for (int i = 0; i <= 32; i++) { eventFlags[i] = data[o++]; }
        int colorIdx = 0;
        if (levelIdx == 2) { colorIdx = 1; }
        count = data[o++];
        int r = 0, g = 0, b2 = 0;
        // Every colour record is 3 bytes, but only one is kept: index 1 on level 2, otherwise
        // index 0. With no records, hudColor stays 0.
        for (int i = 0; i < count; i++) {
            if (i == colorIdx) { r = data[o++] & 0xFF; g = data[o++] & 0xFF; b2 = data[o++] & 0xFF; }
            else { o += 3; }
        }
        // Packs the colour as 0xRRGGBB. For example, (255, 128, 0) gives 0xFF8000.
        hudColor = r << 16 | g << 8 | b2 & 0xFF;
        comboCount2 = data[o++];
        int n2;
        if ((n2 = comboCount2) > 0) {
            // The file's count only sizes attrData. comboCount2 itself is set from stage: below 11
            // gives 1; 11 and 12 give 2; from 13 (from 18 on level 0) it is 3 up to 28, 4 for 29
            // and 30, and 5 from 31. Otherwise it is 2.
            if (stage < 11) { comboCount2 = 1; }
            else if (stage >= 13 && (currentLevel != 0 || stage >= 18)) {
                if (stage < 29) { comboCount2 = 3; } else if (stage < 31) { comboCount2 = 4; } else { comboCount2 = 5; }
            } else { comboCount2 = 2; }
            attrData = new byte[n2];
            for (int i = 0; i < n2; i++) { attrData[i] = data[o++]; }
        }
        if ((count = data[o++]) > 0) {
            Actor.waypoints = new short[count * 2];
            for (int i = 0; i < count; i++) {
                Actor.waypoints[(i << 1) + 0] = AudioPack.readShortAt(data, o); o += 2;
                Actor.waypoints[(i << 1) + 1] = AudioPack.readShortAt(data, o); o += 2;
            }
        }
        short n3 = AudioPack.readShortAt(data, o); o += 2;
        byte type = 0;
        // The type byte is present only when the count is positive. Type 0 stores each value as
        // one unsigned byte; any other type stores big 2-byte values.
        if (n3 > 0) { type = data[o++]; }
        if (n3 > 0) {
            Actor.waypointsAlt = new short[n3];
            for (int i = 0; i < n3; i++) {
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
        // The first byte counts the 2-byte offsets, and everything after them is copied as script
        // data. For example, a count of 3 fills offsets from bytes 1 to 6, and scriptData starts
        // at byte 7.
        frameOffsets = new short[count = data[0]];
        for (int i = 0; i < count; i++) { frameOffsets[i] = AudioPack.readShortAt(data, o); o += 2; }
        scriptData = new byte[data.length - o];
        for (int i = o; i < data.length; i++) { scriptData[i - o] = data[i]; }
    }

    static final void loadSprite(int idx) throws Exception {
        // Ids below 3 come from pack "/1", the rest from "/0". The pack is left open so callers
        // can load a batch before closing it.
        if (idx < 3) { AudioPack.openPack("/1"); } else { AudioPack.openPack("/0"); }
        byte[] data = AudioPack.loadEntry(idx);
        animations[idx] = new Sprite(); animations[idx].load(data, 0);
    }
}
