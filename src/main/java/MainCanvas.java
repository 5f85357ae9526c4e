import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable {
    static boolean paused;
    static int downloadMode;
    static long startTime;
    static int cheatStep;
    static Image[] images;
    static AnimationSet[] animations;
    static byte[] tileData;
    static int cooldown;
    static Image bgImage;
    static Graphics graphics;
    static int menuState;
    static int difficulty;
    static int frameCounter;
    static boolean musicOn;
    static Sprite cameraTarget;
    static Sprite backgroundAnim;
    static int actionCounter;
    static Sprite enemySprite;
    static int flags;
    static int panelLeft;
    static int selectedIndex;
    static int flashIndex;
    static byte[] attrData;
    static int alertTimer2;
    static int stage;
    static int facingDir;
    static int alertTimer;
    static int chargeTimer;
    static byte[] flagBytes;
    static int[] chainX;
    static int[] chainY;
    static Sprite[] sprites;
    static int[] actorState;
    static int[] actorType;
    static int[] actorParam;
    static int[] actorX2;
    static int[] actorY;
    static int[] actorTimer;
    static int[] actorData;
    static int viewX;
    static boolean bossActive;
    static boolean exitRequested;
    static int currentLevel;
    static int nextLevel;
    static byte[] entries;
    static byte[] spawnTable;
    static Actor bulletActorA;
    static Actor player;
    static Actor leftActor;
    static Actor rightActor;
    static Actor doorB;
    static Actor doorActorB;
    static Actor bottomActor;
    static Actor actor;
    static Actor bossActorB;
    static Actor bubbleActor;
    static Actor activeActor;
    static int currentArea;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int[][] areaTable;
    static boolean frozen;
    static Graphics drawGraphics;
    static byte[] keyStates;
    static int tick;

    /**
     * Runs one frame for the 16 actor slots whose low byte of actorData equals the layer. Kind 0
     * marks a free slot. In this layout actorType is the x position, actorParam the y position,
     * actorX2 and actorY the velocities, all in 8-bit fixed point.
     */
    static final void updateActors(int layer) throws Exception {
        for (int slot = 0; slot < 16; slot++) {
            int kind;
            if ((kind = actorState[slot]) != 0 && layer == (actorData[slot] & 0xff)) {
                switch (kind) {
                    case 1:
                        if (actorParam[slot] < 16384) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 2:
                        if (sprites[slot].isFinished()) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 5:
                        {
                            Sprite sprite = sprites[slot];
                            int velX = actorX2[slot];
                            int velY = actorY[slot];
                            int posX = actorType[slot];
                            int posY = actorParam[slot];
                            // Animations come in pairs: even is standing, odd is moving.
                            int animBase = sprite.animation >> 1;
                            int boosted = 0;
                            // A timer of -2 or less means the wanderer rests. It waits until the
                            // player stands in its tile. From stage 20 on, the timer also counts
                            // up each frame, so a rest started at -200 ends after 199 frames even
                            // without the player.
                            if (actorTimer[slot] <= -2) {
                                actorX2[slot] = 0;
                                actorY[slot] = 0;
                                sprite.setAnimation((animBase << 1) + 0);
                                // positions are 8-bit fixed point, tiles are 16 pixels wide
                                if (posX >> 8 >> 4 != player.x >> 8 >> 4 || posY >> 8 >> 4 != player.y >> 8 >> 4) {
                                    if (stage >= 20) {
                                        actorTimer[slot]++;
                                    }
                                    break;
                                }
                                // Setting -1 makes the tick check below fire at once while tick is
                                // non-negative. The wanderer then flees at double speed.
                                actorTimer[slot] = -1;
                                showMessage(7, Utils.random(98, 102), slot);
                                runScript(27, slot);
                                boosted = 1;
                            }
                            if (tick > actorTimer[slot]) {
                                if (velX == 0 && velY == 0) {
                                    int dir = Utils.random(0, 4);
                                    // The speed is between 256 and 512 per frame, that is one to
                                    // two pixels, along the chosen direction pair.
                                    actorX2[slot] = Actor.directionDeltas[(dir << 1) + 0] * Utils.random(256, 512);
                                    actorY[slot] = Actor.directionDeltas[(dir << 1) + 1] * Utils.random(256, 512);
                                    if (boosted != 0) {
                                        actorX2[slot] *= 2;
                                        actorY[slot] *= 2;
                                    }
                                    sprite.setAnimation((animBase << 1) + 1);
                                    // Bit 1 mirrors the sprite. It is set for directions 1 and 3
                                    // and cleared for 0 and 2.
                                    if (dir != 0 && dir != 2) {
                                        if (dir == 1 || dir == 3) {
                                            sprite.flags |= 1;
                                        }
                                    } else {
                                        sprite.flags &= ~1;
                                    }
                                } else {
                                    actorX2[slot] = 0;
                                    actorY[slot] = 0;
                                    sprite.setAnimation((animBase << 1) + 0);
                                }
                                actorTimer[slot] = tick + Utils.random(20, 80);
                                velX = actorX2[slot];
                                velY = actorY[slot];
                            }
                            // The heading comes from the velocity sign: 0 up, 1 down, 2 left, 3
                            // right. A zero velocity leaves the step early.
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
                            // This is the pixel offset inside the 16-pixel tile after this frame's
                            // move. Walls are only tested once the actor has crossed the tile
                            // centre (8) in the direction of travel. Tile 0 one tile ahead counts
                            // as open.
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
                                // Only the axis of travel is snapped. 2048 is 8 px, so tile 3
                                // gives (3 << 12) + 2048 = 14336, the pixel 56 centre.
                                actorParam[slot] = (tileY << 4 << 8) + 2048;
                            } else {
                                actorType[slot] = (tileX << 4 << 8) + 2048;
                            }
                            actorX2[slot] = 0;
                            actorY[slot] = 0;
                            actorTimer[slot] = tick + Utils.random(20, 80);
                            sprite.setAnimation((animBase << 1) + 0);
                            break;
                        }
                    case 6:
                        // The dot lives 35 frames.
                        actorTimer[slot]++;
                        if (actorTimer[slot] >= 35) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 12:
                        actorTimer[slot]--;
                        if (actorTimer[slot] > 0) {
                            break;
                        }
                        // After the delay, each frame adds 1/256 px to the downward speed. The
                        // actor is removed once it is 5120 (20 px) below bulletActorA.
                        actorY[slot]++;
                        if (actorParam[slot] > bulletActorA.y + 5120) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 13:
                        {
                            Sprite sprite = sprites[slot];
                            // The variant picks the animation triple 3 * variant + 0..2. The
                            // middle one chains into the last, and finishing the first or last
                            // frees the slot.
                            int variant = actorTimer[slot];
                            if (sprite.animation == 1 + variant * 3 && sprite.isFinished()) {
                                sprite.setAnimation(2 + variant * 3);
                                break;
                            }
                            if (sprite.animation == 2 + variant * 3 && sprite.isFinished()
                                    || sprite.animation == 0 + variant * 3 && sprite.isFinished()) {
                                actorState[slot] = 0;
                            }
                            break;
                        }
                    case 15:
                        actorTimer[slot]++;
                        // This keeps the slot for at least two frames and until no script is
                        // pending.
                        if (actorTimer[slot] > 1 && Actor.pendingScript == -1) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 16:
                    case 17:
                        // The countdown is started at 10 by updateActor. When it reaches 0, the
                        // bubble is released, the hero reappears with animation 6, and state 11
                        // returns to 3.
                        if (actorTimer[slot] > 0) {
                            actorTimer[slot]--;
                            if (actorTimer[slot] == 0) {
                                if (bubbleActor != null && bubbleActor.sprites[0].animation == 4) {
                                    bubbleActor.sprites[0].animation = -1;
                                    actor.sprites[0].setAnimation(6);
                                    if (actor.state == 11) {
                                        actor.state = 3;
                                        actor.setHeading(-1, 1);
                                    }
                                }
                                actorState[slot] = 0;
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20:
                        {
                            // actorTimer is this racer's lane index into player.params. The blocks
                            // start at 21 (speed bonus), 26 (budget), 32 (decision countdown) and
                            // 38 (boost flag). A lane above 4 would read into the next block. Mode
                            // 15 halts every racer, and mode 16 runs them.
                            int left = player.params[1];
                            int span = player.params[3];
                            int mode;
                            if ((mode = player.params[4]) == 15) {
                                actorX2[slot] = 0;
                                break;
                            }
                            if (mode == 16) {
                                if (player.params[32 + actorTimer[slot]] > 0) {
                                    player.params[32 + actorTimer[slot]]--;
                                } else if (kind == 18) {
                                    // Kind 18 boosts on alternate ticks in the first half of the
                                    // course while its budget exceeds 7680. Near the end it boosts
                                    // for 32768 frames, which in effect holds until the finish.
                                    if (actorType[slot] < left + span / 2 && player.params[26 + actorTimer[slot]] > 7680) {
                                        player.params[38 + actorTimer[slot]] = tick & 1;
                                        player.params[32 + actorTimer[slot]] = Utils.random(3, 9);
                                    } else if (actorType[slot] > left + 4 * span / 5 && player.params[26 + actorTimer[slot]] > 0) {
                                        player.params[38 + actorTimer[slot]] = 1;
                                        player.params[32 + actorTimer[slot]] = 32768;
                                    } else {
                                        player.params[38 + actorTimer[slot]] = 0;
                                    }
                                } else if (kind == 19) {
                                    // Kind 19 catches up when it is more than 16384 (64 px) behind
                                    // the player.
                                    if (player.x - actorType[slot] > 16384) {
                                        player.params[38 + actorTimer[slot]] = 1;
                                        player.params[32 + actorTimer[slot]] = Utils.random(7, 20);
                                    } else if (actorType[slot] > left + 3 * span / 4 && player.params[26 + actorTimer[slot]] > 0) {
                                        player.params[38 + actorTimer[slot]] = 1;
                                        player.params[32 + actorTimer[slot]] = 32768;
                                    } else {
                                        player.params[38 + actorTimer[slot]] = 0;
                                    }
                                } else if (player.params[26 + actorTimer[slot]] > 2560) {
                                    if ((tick & 1) == 1) {
                                        player.params[38 + actorTimer[slot]] = 1;
                                        player.params[32 + actorTimer[slot]] = Utils.random(2, 5);
                                    } else {
                                        player.params[38 + actorTimer[slot]] = 0;
                                        player.params[32 + actorTimer[slot]] = Utils.random(3, 8);
                                    }
                                }
                                // With an exhausted budget, the speed decays by 64 a frame down to
                                // 512. Boosting costs 128 of budget a frame, while cruising costs
                                // 16 and eases the speed to 768 plus the lane bonus.
                                if (player.params[26 + actorTimer[slot]] < 0) {
                                    if (actorX2[slot] > 512) {
                                        actorX2[slot] -= 64;
                                    }
                                } else if (player.params[38 + actorTimer[slot]] != 0) {
                                    player.params[26 + actorTimer[slot]] -= 128;
                                    actorX2[slot] = 1024 + player.params[21 + actorTimer[slot]];
                                } else {
                                    player.params[26 + actorTimer[slot]] -= 16;
                                    if (actorX2[slot] < 768 + player.params[21 + actorTimer[slot]]) {
                                        actorX2[slot] += 64;
                                    } else if (actorX2[slot] > 768 + player.params[21 + actorTimer[slot]]) {
                                        actorX2[slot] -= 64;
                                    }
                                }
                                if (actorType[slot] > left + span) {}
                                break;
                            }
                            // After the race, a racer past the finish brakes by 21 a frame. It
                            // shows animation 7 below 256 and stops on animation 11.
                            if (player.state == 4 && player.params[37] > 0 && actorType[slot] > left + span) {
                                if (actorX2[slot] > 21) {
                                    actorX2[slot] -= 21;
                                    if (actorX2[slot] < 256 && sprites[slot].animation != 7) {
                                        sprites[slot].setAnimation(7);
                                    }
                                    break;
                                }
                                actorX2[slot] = 0;
                                sprites[slot].setAnimation(11);
                            }
                            break;
                        }
                    case 21:
                        {
                            int left = player.params[1];
                            int span = player.params[3];
                            // This follows the player only in states 3, 10 and 12, moving from
                            // marker tile 0/1 to marker tile 2 after the first third of the span.
                            // Outside state 12 it sits one tile (4096) further left.
                            if (player.state != 3 && player.state != 10 && player.state != 12) {
                                break;
                            }
                            if (player.x < left + span / 3) {
                                actorType[slot] = Actor.markers[0] * 16 << 8;
                                actorParam[slot] = Actor.markers[1] * 16 << 8;
                                if (sprites[slot].animation == 1 && sprites[slot].isFinished()) {
                                    sprites[slot].setAnimation(0);
                                }
                                break;
                            }
                            actorType[slot] = Actor.markers[2] * 16 << 8;
                            actorParam[slot] = Actor.markers[1] * 16 << 8;
                            actorX2[slot] = 0;
                            if (player.state == 12) {
                                sprites[slot].setAnimation(3);
                                break;
                            }
                            actorType[slot] -= 4096;
                            sprites[slot].setAnimation(3);
                            break;
                        }
                    case 23:
                        // actorTimer is the right edge of the zone. The slot is freed once the
                        // view scrolls past it. The zone is 4096 (16 px) tall.
                        if (viewX > actorTimer[slot]) {
                            actorState[slot] = 0;
                            break;
                        }
                        if (player.x > actorType[slot] && player.x < actorTimer[slot] && player.y > actorParam[slot]
                                && player.y < actorParam[slot] + 4096) {
                            player.hint = 3;
                        }
                        break;
                    case 25:
                        // Step 2 waits until updateActor sets 3 on interaction. Step 4 ends either
                        // the boss sequence or the level via script 13.
                        if (actorTimer[slot] == 0) {
                            Utils.playEffect(1, 10, 1, 100, 0);
                            actorTimer[slot] = 1;
                            break;
                        }
                        if (actorTimer[slot] == 1) {
                            if (sprites[slot].isFinished()) {
                                sprites[slot].setAnimation(1);
                                actorTimer[slot] = 2;
                            }
                            break;
                        }
                        if (actorTimer[slot] == 3) {
                            sprites[slot].setAnimation(2);
                            actorTimer[slot] = 4;
                            break;
                        }
                        if (actorTimer[slot] == 4 && sprites[slot].isFinished()) {
                            Utils.playEffect(1, 11, 1, 100, 0);
                            if (bossActive) {
                                facingDir = 0;
                                startSequence(0, 54, -1, 0, 5, 1, -1, -1);
                                bossActive = false;
                                resumeLevel();
                            } else {
                                runScript(13, 0);
                            }
                            sprites[slot].animation = -1;
                            actorState[slot] = 0;
                        }
                        break;
                    case 26:
                        // The slot waits at 2 until something sets 3.
                        if (actorTimer[slot] == 0) {
                            if (sprites[slot].isFinished()) {
                                sprites[slot].setAnimation(1);
                                actorTimer[slot] = 2;
                            }
                            break;
                        }
                        if (actorTimer[slot] == 3) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 28:
                        actorTimer[slot]++;
                        if (actorTimer[slot] > 30) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 30:
                        // The slot counts up until something else sets -1.
                        if (actorTimer[slot] == -1) {
                            actorState[slot] = 0;
                            break;
                        }
                        actorTimer[slot]++;
                        break;
                    case 31:
                        if (sprites[slot].isFinished()) {
                            actorState[slot] = 0;
                        }
                        break;
                    case 32:
                        // The zone is markers[4] by markers[5] tiles. It is freed once its right
                        // edge is more than 16 px left of viewX.
                        if (actorType[slot] + (Actor.markers[4] * 16 << 8) < viewX - 4096) {
                            actorState[slot] = 0;
                            break;
                        }
                        if (player.x + player.width > actorType[slot] && player.x < actorType[slot] + (Actor.markers[4] * 16 << 8)
                                && player.y > actorParam[slot]
                                && player.y < actorParam[slot] + (Actor.markers[5] * 16 << 8)) {
                            player.hint = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Position integrates after the behaviour, so velocity changes take effect in the
                // same frame. Freed depth-sorted sprites must leave the sorted list.
                if (actorState[slot] != 0) {
                    int oldX = actorType[slot];
                    int oldY = actorParam[slot];
                    int newX = oldX + actorX2[slot];
                    int newY = oldY + actorY[slot];
                    actorType[slot] = newX;
                    actorParam[slot] = newY;
                    Sprite sprite;
                    // depth-sorted sprites are reordered by their new y
                    if (((sprite = sprites[slot]).flags & 0x20) != 0) {
                        resortSprite(actorParam[slot], sprite);
                    }
                } else {
                    Sprite sprite;
                    if (((sprite = sprites[slot]).flags & 0x20) != 0) {
                        removeSprite(sprite);
                    }
                }
            }
        }
    }

    /**
     * Draws the same slots as updateActors, converting world fixed point to screen fixed point.
     * Scaled mode shrinks the world by 11/16 before subtracting the camera. For example, x = 40960
     * (160 px) becomes 28160 (110 px).
     */
    static final void drawActors(boolean scaled, int layer, int offsetX, int offsetY, int cameraX, int cameraY) {
        for (int slot = 0; slot < 16; slot++) {
            if (actorState[slot] != 0 && layer == (actorData[slot] & 0xff)) {
                if (actorState[slot] == 6) {
                    // Kind 6 is drawn as a 2x2 pixel dot, not a sprite. The unscaled branch scales
                    // the screen offset after the camera is removed, so the two modes place dots
                    // differently.
                    int px = scaled ? actorType[slot] * 11 / 16 - (cameraX << 8) + (offsetX << 8) >> 8
                            : (actorType[slot] - (cameraX << 8) + (offsetX << 8) >> 8) * 11 / 16;
                    int py = scaled ? actorParam[slot] * 11 / 16 - (cameraY << 8) + (offsetY << 8) >> 8
                            : (actorParam[slot] - (cameraY << 8) + (offsetY << 8) >> 8) * 11 / 16;
                    // The colour follows the age band: under 15 frames, 15 to 24, and 25 up to
                    // removal at 35.
                    if (actorTimer[slot] < 15) {
                        drawGraphics.setColor(2627600);
                    } else if (actorTimer[slot] < 25) {
                        drawGraphics.setColor(8081981);
                    } else {
                        drawGraphics.setColor(10449757);
                    }
                    drawGraphics.fillRect(px, py, 2, 2);
                } else {
                    Sprite sprite;
                    (sprite = sprites[slot]).x = scaled ? actorType[slot] * 11 / 16 - (cameraX << 8) + (offsetX << 8)
                            : actorType[slot] - (cameraX << 8) + (offsetX << 8);
                    sprite.y = scaled ? actorParam[slot] * 11 / 16 - (cameraY << 8) + (offsetY << 8)
                            : actorParam[slot] - (cameraY << 8) + (offsetY << 8);
                    // Sprites flagged 0x20 are in the depth-sorted list and are painted and
                    // advanced there, not here.
                    if ((sprite.flags & 0x20) == 0) {
                        if (scaled) {
                            sprite.paintScaled(drawGraphics);
                        } else {
                            sprite.paint(drawGraphics);
                        }
                        sprite.advance();
                    }
                }
            }
        }
    }

    /**
     * This places entries[25] pickups, each with a distinct animation among 24 and 25 and a
     * distinct marker point. Selection is by retrying random picks, so entries[25] must not exceed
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
        for (int n = 0; n < entries[25]; n++) {
            int pick;
            for (pick = Utils.random(0, kindCount); usedKinds[pick] == 1; pick = Utils.random(0, kindCount)) {}
            usedKinds[pick] = 1;
            int seen = 0;
            int spareX = 0;
            int spareY = 0;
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
            for (point = Utils.random(0, points.length / 2); usedPoints[point] == 1; point = Utils.random(0, points.length / 2)) {}
            usedPoints[point] = 1;
            // The marker points are tile pairs. +8 centres them and << 8 gives fixed point, so
            // tile (3, 5) becomes (14336, 22528). The start animation is always even, the standing
            // one.
            int spawned = spawnActor(animIndex, (Utils.random(0, 1) << 1) + 0, 5, points[(point << 1) + 0] * 16 + 8 << 8,
                    points[(point << 1) + 1] * 16 + 8 << 8, 0, 0, 32, 1);
            sprites[spawned].layer = 0;
        }
    }

    static final void spawnRandomSprites() {
        int count = 0;
        short[] points = Actor.markers;
        byte[] used = new byte[0];
        for (int n = 0; n < entries[26]; n++) {
            int pick;
            for (pick = Utils.random(0, 0); used[pick] == 1; pick = Utils.random(0, 0)) {}
            used[pick] = 1;
            // spawnTable rows are triples: a flag, an animation index and a marker point index.
            // Flag 0 starts on animation 11.
            byte animIndex = spawnTable[pick * 3 + 1];
            byte point = spawnTable[pick * 3 + 2];
            short tileX = points[(point << 1) + 0];
            short tileY = points[(point << 1) + 1];
            int posX = tileX * 16 + 8 << 8;
            int posY = tileY * 16 + 8 << 8;
            int startAnim = 0;
            if (spawnTable[pick * 3 + 0] == 0) {
                startAnim = 11;
            }
            spawnActor(animIndex, 0, startAnim, posX, posY, 0, 0, 32, 1);
        }
    }

    /**
     * This handles hero input for one frame. Movement comes first, then what the hero touches. An
     * action press (keyStates[5] negative) is resolved in priority order: boss, touched slot, then
     * scene or exit.
     */
    static final void updateActor() {
        if (frozen) {
            return;
        }
        if (actor.getTarget(0) == -1) {
            return;
        }
        int slot = findFirstActiveSlot();
        int target = -1;
        if (slot != -1) {
            boolean moved = actor.useSlot(slot, false);
            actor.stepTicks = 0;
            if (!moved && keyStates[2] > 0 && attrData != null) {
                setScene(1);
                actor.hint = 0;
                runScript(2, 0);
                return;
            }
        }
        int direction = -1;
        int speed = -1;
        // Keys 7 and 8 move in directions 2 and 3 at speed 0. Keys 9 and 10 do the same at speed
        // 1.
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
            actor.move(direction, speed, false);
        }
        boolean touchingPlayer = overlaps(player.sprites[0], actor.sprites[0]);
        // When a boss is present, no other target is considered.
        if (bossActorB != null) {
            if (menuState == 0 && isTouching(bossActorB, 0)) {
                target = -2;
            }
        } else if (isTouching(doorActorB, 1)) {
            target = 2;
        } else if (isTouching(doorB, 1)) {
            target = 3;
        } else if (isTouching(bottomActor, 1)) {
            target = 5;
        } else if (isTouching(leftActor, 1)) {
            target = 0;
        } else if (isTouching(rightActor, 1)) {
            // The right-hand target is ignored while alertTimer2 is positive.
            if (alertTimer2 <= 0) {
                target = 1;
            }
        } else if (touchingPlayer) {
            if (activeActor != null) {
                int activeKind;
                if ((activeKind = activeActor.kind) == 11 && activeActor.state == 9) {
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
        if ((tile = tileAt(actor.x, actor.y)) > 2 && stage < flagBytes[tile - 3]) {
            tile = -1;
        }
        if (keyStates[5] < 0 && (actor.state == 3 || actor.state == 5)) {
            if (target == -2) {
                chargeTimer = 100;
                actor.state = 10;
                if ((bossActorB.sprites[0].flags & 1) != 0) {
                    actor.setFacing(-1, 1);
                }
                setScene(8);
                setCameraTarget(bossActorB, 0, 0);
                Actor.playSound(77);
                return;
            }
            if (touched != -1) {
                // Bubbles need stage 10. Starting one hides the hero and arms the 10-frame
                // countdown handled in updateActors.
                if ((actorState[touched] == 16 || actorState[touched] == 17) && stage >= 10) {
                    if (currentLevel != 3) {
                        showMessage(5, 96, -1);
                    }
                    bubbleActor.x = actorType[touched];
                    bubbleActor.y = actorParam[touched];
                    actor.sprites[0].animation = -1;
                    bubbleActor.sprites[0].setAnimation(4);
                    actorTimer[touched] = 10;
                    return;
                }
                if (actorState[touched] == 5 && alertTimer < 0) {
                    Actor.spawnEffect(actorType[touched] >> 8 >> 4, actorParam[touched] >> 8 >> 4, 60, 77, false);
                    // -200 puts the wanderer into its resting state for 199 frames at stage 20 and
                    // above.
                    actorTimer[touched] = -200;
                    return;
                }
                if (actorState[touched] == 25) {
                    if (actorTimer[touched] == 2) {
                        actorTimer[touched] = 3;
                        return;
                    }
                } else if (actorState[touched] == 26) {
                    activateDevice();
                    return;
                }
            } else {
                if (target == 7 && Actor.levelId == 21) {
                    startAction(19);
                    return;
                }
                // Scene changes are locked below stage 6.
                if (target > -1 && stage >= 6) {
                    actor.hint = 0;
                    changeScene(target);
                    return;
                }
                if (tile > 2) {
                    // Exit tiles start at 3. Index 5 (hint 107) opens screen 40 instead of a
                    // level. The level switch happens later through exitRequested.
                    tile -= 3;
                    if (102 + tile == 107) {
                        setScreen(40);
                        return;
                    }
                    nextLevel = tile;
                    exitRequested = true;
                    return;
                }
                if (bossActorB == null && tile == 0 && alertTimer == -1) {
                    int tileX = actor.x >> 8 >> 4;
                    int tileY = actor.y >> 8 >> 4;
                    actor.hint = 2;
                    showMessage(5, -1, -1);
                    if (player.state != 10 && player.state != 11 && stage > 7 && alertTimer < 0) {
                        Actor.spawnEffect(tileX, tileY, 69, 77, false);
                    }
                    if (stage < 7 && player.params[3] <= 0) {
                        player.params[3] = 40;
                        return;
                    }
                }
            }
        } else {
            if (target == -1 && tile <= 2 && touched == -1) {
                actor.hint = 1;
            } else {
                actor.hint = 3;
            }
            if (tile > 2) {
                showHint(102 + (tile - 3));
            }
        }
    }

    /**
     * Returns false for a null actor. For the hero itself, it checks whether either end of the
     * chain, points 0 and 11, lies in its box, so chainX and chainY need at least 12 entries.
     */
    static final boolean isTouching(Actor other, int index) {
        if (other == null) {
            return false;
        }
        Sprite heroSprite = actor.sprites[0];
        if (actor == other) {
            // turn the corner box into position and size in world coordinates
            int[] bounds = heroSprite.getBounds();
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            bounds[0] += actor.x;
            bounds[1] += actor.y;
            int firstX = chainX[0];
            int firstY = chainY[0];
            int lastX = chainX[11];
            int lastY = chainY[11];
            if (!containsPoint(bounds, firstX, firstY) && !containsPoint(bounds, lastX, lastY)) {
                return false;
            }
            return true;
        }
        return overlaps(other.sprites[index], heroSprite);
    }

    /**
     * Returns the lowest matching slot, or -1. Kind 8 counts only in slots 0 and 1, excluding the
     * selected one while flashIndex is 1. Kind 10 counts only while flashIndex is 1.
     */
    static final int findTouchedActor() {
        Sprite heroSprite = actor.sprites[0];
        for (int slot = 0; slot < 16; slot++) {
            int kind;
            if ((kind = actorState[slot]) != 0 && (kind == 8 ? slot < 2 && (flashIndex != 1 || slot != selectedIndex)
                    : kind == 10 ? flashIndex == 1 : kind == 16 || kind == 17 || kind == 5 || kind == 25 || kind == 26)
                    && overlaps(sprites[slot], heroSprite)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Rows come in pairs: row 2n is the area rectangle and row 2n + 1 its clip, so area 2 reads
     * rows 4 and 5. Selecting the current area again does not reread the table.
     */
    static final void selectArea(int area) {
        if (currentArea == area) {
            return;
        }
        currentArea = area;
        areaX = areaTable[currentArea * 2][0];
        areaY = areaTable[currentArea * 2][1];
        areaWidth = areaTable[currentArea * 2][2];
        areaHeight = areaTable[currentArea * 2][3];
        clipX = areaTable[currentArea * 2 + 1][0];
        clipY = areaTable[currentArea * 2 + 1][1];
        clipWidth = areaTable[currentArea * 2 + 1][2];
        clipHeight = areaTable[currentArea * 2 + 1][3];
    }
}
