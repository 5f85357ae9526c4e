import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

	static int tick;
	static byte[] keyStates;
	static int panelLeft;
	static int jumpTimer;
	static Sprite[] animations;
	static byte[] tileData;
	static int mapWidth;
	static int mapHeight;
	static Image[] tileImages;
	static Image screenImage;
	static Graphics screenGraphics;
	static Actor player;
	static Actor actor;
	static SpriteNode activeSprite;
	static SpriteNode backgroundAnim;
	static int actionCounter;
	static int dialogTimer;
	static Graphics graphics;
	static int introStep;
	static byte[] attrData;
	static SpriteNode bodySprite;
	static SpriteNode iconSprite;
	static int animTicks;
	static int cameraMode;
	static SpriteNode cursor;

	static boolean dirty;
	static boolean paused;
	static int downloadMode;
	static long startTime;
	static int phase;
	static int byteOffset;
	static int animationStep;
	static String statusText;

	static int cooldown;
	static int flags;
	static int hudColor;
	static int comboCount;
	static int chargeTimer;
	static int comboCount2;
	static int selectedIndex;
	static int flashIndex;
	static int stage;
	static int alertTimer2;

	static byte[] flagBytes;

	static int[] chainX;
	static int[] chainY;
	static Actor chainStart;
	static Actor chainEnd;

	static Actor bossActorB;
	static Actor bubbleActor;

	static int[] actorState;
	static int[] actorType;
	static int[] actorParam;
	static int[] actorTimer;

	static byte[] collisionMap;
	static int currentLevel;
	static int nextLevel;

	static boolean exitRequested;
	static boolean frozen;

	static int[] dirOffset = { 0, -10, 0, -4, -4, -6, 4, -6 };
	static int[] directionDeltas = { -1, 0, 1, 0, 0, 1, 0, -1 };

	static final void drawSprite(int level, int frame, int animFrame, int x, int y) {
		activeSprite.sprite = animations[level];
		activeSprite.setFrame(frame);
		activeSprite.animFrame = animFrame;
		int flags = activeSprite.flags;

		// Frames 3 and 4 of sprite 28 are pinned to a screen edge using a width read through the
		// sprite tables. Width 20 gives x = 106 for frame 4 and x = 22 for frame 3.
		if (level == 28) {
			if (frame == 4 || frame == 3) {
				int mapOffset = (activeSprite.sprite.animOffsets[frame] + animFrame) * 5;
				int flipMap = activeSprite.sprite.animData[mapOffset] & 0xff;
				int compositeIndex = activeSprite.sprite.frameOffsets[flipMap] << 2;
				int compositeIndex2 = activeSprite.sprite.partIndex[compositeIndex] & 0xff;
				int yy = activeSprite.sprite.colors[compositeIndex2] & 0xff;
				if (frame == 4) {
					x = 128 - (yy + 2);
				} else {
					x = 0 + (yy + 2);
				}
			}

		} else if (level == 3) {
			if (frame == 3) {
				x = 128;
				activeSprite.flags = 1;
			} else if (frame == 4) {
				x = 0;
				activeSprite.flags = 1;
			}
		}

		// Positions are 8.8 fixed point.
		activeSprite.offsetX = x << 8;
		activeSprite.offsetY = y << 8;
		activeSprite.draw(graphics);

		// activeSprite is shared, so flags changed above for sprite 3 must be restored.
		activeSprite.flags = flags;
	}

	static final void drawFrame(int level, int x0, int y0, int w, int h, int color) {
		graphics.setColor(0x505068);
		// Edges stop short of the corners where the corner sprites, frames level to level + 3, are
		// drawn. The bottom edge is two pixels thick.
		graphics.drawLine(x0 + 2, y0, x0 + w - 3, y0);
		graphics.drawLine(x0 + 3, y0 + h - 2, x0 + w - 3, y0 + h - 2);
		graphics.drawLine(x0 + 3, y0 + h - 1, x0 + w - 3, y0 + h - 1);
		graphics.drawLine(x0, y0 + 2, x0, y0 + h - 4);
		graphics.drawLine(x0 + w - 1, y0 + 2, x0 + w - 1, y0 + h - 4);
		graphics.setColor(color);
		graphics.fillRect(x0 + 1, y0 + 1, w - 2, h - 3);
		drawSprite(6, level, 0, x0, y0);
		drawSprite(6, level + 1, 0, (x0 + w) - 1, y0);
		drawSprite(6, level + 2, 0, x0, (y0 + h) - 1);
		drawSprite(6, level + 3, 0, (x0 + w) - 1, (y0 + h) - 1);
	}

	static final void drawMeter(int x, int y, int value, int oldValue, boolean isHP) {
		graphics.setColor(0x889098);
		// The trough is 25 px wide and value is the fill width in pixels.
		graphics.fillRect(x, y, 25, 4);
		if (isHP) {
			graphics.setColor(0xf8c078);
		} else {
			graphics.setColor(0xe85050);
		}
		graphics.fillRect(x, y, value, 4);
	}

	// flags bits: 1 left corner icon, 2 right corner icon, 4 top bar, 8 bottom bar
	static final void drawHud() throws Exception {
		graphics.setClip(0, 0, 128, 128);
		if (dirty)
			flags = 127;

		activeSprite.paletteIndex = currentLevel;

		if (cameraMode == 1)
			flags |= 0xb;

		if (currentLevel == 6) {
			flags = 0;
			jumpTimer = -1;
		}

		if (flags == 127 || jumpTimer != -1) {
			if (jumpTimer != -1)
				flags |= 4;
			graphics.setColor(0x608898);
			graphics.fillRect(0, 0, 128, 0xc);

			graphics.setColor(0);
			graphics.drawLine(0, 0x82, 128, 0x82);
			graphics.setColor(0xffffff);
			graphics.drawLine(0, 0x82, 128, 0x82);

			introStep = 0;
			panelLeft = 0;
			comboCount = 0;
		}

		if (currentLevel == 6) {
			graphics.setColor(0x50a038);
			graphics.fillRect(0, 0, 128, 0x6c);
			graphics.setColor(0x505068);
			graphics.fillRect(0, 0x6c, 128, 0x14);

			drawSprite(3, 4, 0, 127, 127);
			flags = 0;
			activeSprite.paletteIndex = 0;
			return;
		}

		if ((flags & 8) != 0) {
			graphics.setColor(hudColor);
			graphics.fillRect(0, 0x6c, 128, 0x14);

			if (attrData != null) {
				for (int i = 0; i < attrData.length; i++) {
					// Slot k = length - 1 - i covers slots 0 to comboCount2 - 1, spaced 23 px from
					// x = 14. The second loop then draws item icons over these same slots.
					if (i >= attrData.length - comboCount2) {
						int index = 0;
						if (((attrData.length - 1) - i) == selectedIndex && cooldown == 1) {
							index++;
						} else if ((bodySprite.frameIndex != -1) && (bodySprite.lastY == (attrData.length - 1) - i)) {
							bodySprite.drawFixed(graphics);
							bodySprite.advanceFrame();
							if (bodySprite.isAnimationDone())
								bodySprite.frameIndex = -1;
							continue;
						}
						drawSprite(3, index, 0, 0xe + ((attrData.length - 1) - i) * 23, 126);
					}
				}

				for (int i = 0; i < attrData.length && i < comboCount2; i++) {
					// Each item owns three icon frames; the next frame marks the selection.
					int index = 0 + attrData[i] * 3;
					if (i == selectedIndex && cooldown == 1) {
						index++;
					} else if ((iconSprite.frameIndex != -1) && (iconSprite.lastY == i)) {
						iconSprite.drawFixed(graphics);
						iconSprite.advanceFrame();
						if (iconSprite.isAnimationDone())
							iconSprite.frameIndex = -1;
						continue;
					}
					// Icons use palette 0; the level palette is restored for later sprites.
					activeSprite.paletteIndex = 0;
					drawSprite(4, index, 0, 0xe + i * 23, 126);
					activeSprite.paletteIndex = currentLevel;
				}
			}
		}

		if ((flags & 1) != 0 && attrData != null) {
			drawSprite(3, 3, 0, 0, 127);
		}

		if ((flags & 2) != 0) {
			drawSprite(3, 4, 0, 127, 127);
		}

		int stagePos = introStep;
		if ((flags & 4) != 0) {
			graphics.setColor(0x383848);
			graphics.fillRect(0, 0, 128, 0xc);

			// Resetting the cached meter values to -1 forces every meter below to redraw.
			introStep = -1;
			panelLeft = -1;
			comboCount = -1;

			drawSprite(3, 5, 0, 0, 0);
			drawSprite(3, 6, 0, 0x2e, 0);
			drawSprite(3, 7, 0, 0x56, 0x0);

			// Actor.stats[6] is split into bands 0-500, 500-2000, 2000-3500, 3500-6500, 6500-8000
			// and 8000 up, each scaled to animTicks. For example, stageId 0, stats 5000 and
			// animTicks 25 give (1500 * 25) / 3000 = 12.
			int stageId = Actor.statLevels[6];
			if (stageId == -3) {
				stagePos = (Actor.stats[6] * animTicks) / 500;
			} else if (stageId == -2) {
				stagePos = ((Actor.stats[6] - 500) * animTicks) / 1500;
			} else if (stageId == -1) {
				stagePos = ((Actor.stats[6] - 2000) * animTicks) / 1500;
			} else if (stageId == 0) {
				stagePos = ((Actor.stats[6] - 3500) * animTicks) / 3000;
			} else if (stageId == 1) {
				stagePos = ((Actor.stats[6] - 6500) * animTicks) / 1500;
			} else {
				stagePos = ((Actor.stats[6] - 8000) * animTicks) / 2000;
			}

			// Shifting makes ids 0-based, so only ids below 2 get a badge frame 9 and up.
			stageId += 3;
			if (stageId < 5) {
				drawSprite(3, 9 + stageId, 0, 0, 0);
			}
		}

		// Meters redraw only when their pixel width changes or a blink is running. tick % 4 < 2
		// flashes the highlight two frames on and two off.
		if (introStep != stagePos || jumpTimer != -1) {
			if (jumpTimer == 2) {
				if ((tick % 4) < 2) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0x12, 3, 0x1b, 6);
				}
			}

			drawMeter(0x13, 4, stagePos, introStep, true);
			introStep = stagePos;
		}

		// HP is out of 10000, so stats 5000 with animTicks 25 gives a 12 px fill.
		int hpPos = (Actor.stats[0] * animTicks) / 10000;
		if (panelLeft != hpPos || jumpTimer != -1) {
			if (jumpTimer == 1) {
				if ((tick % 4) < 2) {
					// This clip stays in force for the remaining meter draws this frame.
					graphics.setClip(0, 0, 128, 0xc);
					graphics.setColor(0xffffff);
					graphics.fillRect(0x63, 3, 0x1b, 6);
				}
			}

			drawMeter(0x64, 4, hpPos, panelLeft, false);
			panelLeft = hpPos;
		}

		int enPos = (Actor.stats[1] * animTicks) / 10000;
		if (comboCount != enPos) {
			drawMeter(0x3c, 4, enPos, comboCount, false);
			comboCount = enPos;
		}

		if (cooldown == 1) {
			if (flashIndex != -1)
				flashIndex = -1;
			graphics.setClip(0, 0, 128, 128);

			int curX = 0xe + selectedIndex * 23;
			int curY = 126;
			cursor.offsetX = curX << 8;
			cursor.offsetY = curY << 8;
			cursor.draw(graphics);
			cursor.advanceFrame();
		}

		flags = 0;
		activeSprite.paletteIndex = 0;

		if (cooldown != 1 && flags != 0x7f
				&& (currentLevel == 0 || currentLevel == 3 || currentLevel == 1)) {
			graphics.setColor(hudColor);
			graphics.drawLine(0, 0x6c, 128, 0x6c);
		}
	}

	static final void updateMovement() throws Exception {
		if (frozen) {
			bossActorB.velX = 0;
			bossActorB.velY = 0;
			player.velX = 0;
			player.velY = 0;
			return;
		}

		int nearestIndex = findFirstActiveSlot();
		if ((keyStates[5] < 0)) {
			int cornerSprite = findCollidingSprite();
			int r = tileAt(bossActorB.posX, bossActorB.posY);
			if (cornerSprite != -1 && (actorState[cornerSprite] == 16 || actorState[cornerSprite] == 17)) {

				bubbleActor.posX = actorType[cornerSprite];
				bubbleActor.posY = actorParam[cornerSprite];
				actor.posX = bubbleActor.posX;
				actor.posY = bubbleActor.posY;

				actor.sprites[0].frameIndex = -1;
				bubbleActor.sprites[0].setFrame(4);
				actorTimer[cornerSprite] = 20;
				bossActorB.velX = bossActorB.velY = 0;
				actor.velX = actor.velY = 0;
				setScene(0);
				setCameraTarget(actor, 0, 0);
				Actor.setCommand(82);
				Actor.needsRebuild = true;
				return;
			}

			// Tile values above 2 are exits. r - 3 indexes flagBytes for the stage required. Exit
			// 5 (tile 8) opens screen 40 instead of changing level.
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

		if (nearestIndex != -1) {
			boolean r = isPointFar(nearestIndex, 12, 60 * 60);

			bossActorB.nudge(nearestIndex, r);
			if (r) {
				// Vibration fires only on the first drain step from a full timer.
				if (chargeTimer == 100) {
					vibrate2(400);
				}

				chargeTimer -= 2;
				if (!player.isMoving()) {
					bossActorB.velX = 0;
					bossActorB.velY = 0;

				} else if (player.velX != 0) {
					if (!AudioPack.haveSameSign(player.velX, bossActorB.velX)) {
						bossActorB.velX = 0;
						bossActorB.velY = 0;
					}

				} else if (!AudioPack.haveSameSign(player.velY, bossActorB.velY)) {
					bossActorB.velX = 0;
					bossActorB.velY = 0;
				}
			}

		} else {
			chargeTimer++;
			bossActorB.velX = 0;
			bossActorB.velY = 0;
		}

		if (anyChainFar(12, 60 * 60)) {
			if (tileAt(bossActorB.posX, bossActorB.posY) == 0) {
				// Shifting by 8 drops the fixed-point fraction and shifting by 4 more gives 16 px
				// tile coordinates.
				Actor.requestMove(bossActorB.posX >> 8 >> 4, bossActorB.posY >> 8 >> 4, 69, 77, false);
			}
		}

		// chargeTimer is capped at 100. It drains by 2 per update while stretched and refills by 1
		// otherwise; going below 0 refills it and runs scene 0 with command 82.
		if (chargeTimer > 100) {
			chargeTimer = 100;
			return;
		}

		if (chargeTimer < 0) {
			chargeTimer = 100;
			actor.state = 2;
			actor.clearSpriteFlags(-1, 1);
			bossActorB.velX = bossActorB.velY = 0;
			setScene(0);
			setCameraTarget(actor, 0, 0);
			Actor.setCommand(82);
			Actor.needsRebuild = true;
		}
	}

	static final void updateChain() throws Exception {
		int r = chainStart.facing;
		int pointAX = (chainStart.posX + (directionDeltas[(r << 1) + 0] << 8));
		int pointAY = (chainStart.posY + (directionDeltas[(r << 1) + 1] << 8));

		r = chainEnd.facing;
		int pointBX = (chainEnd.posX + (directionDeltas[(r << 1) + 0] << 8)) + (dirOffset[(r << 1) + 0] << 8);
		int pointBY = (chainEnd.posY + (directionDeltas[(r << 1) + 1] << 8)) + (dirOffset[(r << 1) + 1] << 8);

		// Only one end of the 12-point chain is re-pinned per call, and the start end wins when
		// both moved. Ends are compared in whole pixels, so sub-pixel drift alone never triggers a
		// move.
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
		propagateTrail(startIdx, endIdx, step);

		// If propagation pulled the far end off its anchor, it is pinned back and the trail is
		// rebuilt from that end. If that end moved and the chain was already stretched past 60 px,
		// chainStart is dragged to the chain head; otherwise the head snaps back to chainStart.
		if (((chainX[11] >> 8) != (pointBX >> 8)) || ((chainY[11] >> 8) != (pointBY >> 8))) {

			chainX[11] = pointBX;
			chainY[11] = pointBY;

			propagateTrail(11, 0, -1);

			if (moveB && wasFar) {
				chainStart.posX = chainX[0];
				chainStart.posY = chainY[0];
				return;
			}
			chainX[0] = chainStart.posX;
			chainY[0] = chainStart.posY;
		}
	}

	static final boolean isSegmentFar(int segments, int limit) {
		int dx = ((chainX[0] - chainX[segments - 1]) >> 8);
		int dy = ((chainY[0] - chainY[segments - 1]) >> 8);
		int dist2;

		if ((dist2 = (dx * dx + dy * dy)) > limit) {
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
		// A dirOffsets unit is 1024 in 8.8 fixed point, i.e. 4 pixels from chainStart.
		int offX = Actor.dirOffsets[(dirIndex << 1) + 0] * 1024;
		int offY = Actor.dirOffsets[(dirIndex << 1) + 1] * 1024;

		int px = chainStart.posX + offX;
		int py = chainStart.posY + offY;

		int dx = (px >> 8) - (chainX[chainLen - 1] >> 8);
		int dy = (py >> 8) - (chainY[chainLen - 1] >> 8);
		int dist2;

		// Squared pixel distance is compared with a squared limit, so 60 * 60 means 60 px with no
		// square root. Sums above the int range would wrap.
		if ((dist2 = dx * dx + dy * dy) > limit) {
			return true;
		}
		return false;
	}

	static final void drawHealthBar() {
		if (cooldown == 0 || chargeTimer == 100)
			return;

		if (alertTimer2 == -1 && dialogTimer == -1) {
			runScriptEntry(26, 0);
		}

		graphics.setColor(0x505068);
		int barX = (bossActorB.sprites[0].offsetX >> 8);
		int barY = (bossActorB.sprites[0].offsetY >> 8);

		graphics.fillRect(barX - 6 - 1, barY - 20 - 1, 16, 3);

		// The fill spans 0 to 13 px, so a timer of 50 gives 6. The bar is hidden when cooldown is
		// 0 or the timer is full.
		int fillW = (13 * chargeTimer) / 100;
		graphics.setColor(0xff0000);
		graphics.drawLine(barX - 6, barY - 20, barX - 6 + fillW, barY - 20);
	}

	static final byte[] readBytes(int entryIndex) throws Exception {
		byte[] tmp = (byte[]) null;

		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		// Entry layout is one leading byte, a packed count, then that many values.
		byte[] output = new byte[size = AudioPack.readPackInt()];
		for (int i = 0; i < size; i++)
			output[i] = (byte) AudioPack.readByte();
		return output;
	}

	static final int[] readInts(int entryIndex) throws Exception {
		int[] tmp = (int[]) null;

		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		int[] output = new int[size = AudioPack.readPackInt()];
		for (int i = 0; i < size; i++)
			output[i] = AudioPack.readPackInt();
		return output;
	}

	static final int[][] readIntGrid(int entryIndex) throws Exception {
		int[][] tmp = (int[][]) null;

		AudioPack.seekEntry(entryIndex);
		int unpackedSize = AudioPack.readByte();

		int size;
		int[][] output = new int[size = AudioPack.readPackInt()][];
		for (int i = 0; i < size; i++) {
			int gridH;
			// Rows with a zero length stay null.
			if ((gridH = AudioPack.readPackInt()) != 0) {
				output[i] = new int[gridH];
				for (int j = 0; j < gridH; j++)
					output[i][j] = AudioPack.readPackInt();
			}
		}
		return output;
	}

	// Collision values are nibbles, two per byte, looked up by tile index
	static final void loadTileMap(int entryIndex) throws Exception {
		AudioPack.openPack("/4");

		byte[] data = AudioPack.loadEntry(entryIndex);

		int size = (mapWidth * mapHeight);
		collisionMap = new byte[size];

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				int pos = x + y * mapWidth;
				// Even tile indexes use the high nibble, odd ones the low; index 5 reads the low
				// nibble of data[2]. tileData, mapWidth and mapHeight must be set first.
				int idx = tileData[pos] & 0xff;

				byte r = data[ idx >> 1];
				int nibble;

				if (((idx & 1) != 0))
					nibble = r & 0xf;
				else
					nibble = r >> 4 & 0xf;

				collisionMap[y * mapWidth + x] = (byte) nibble;
			}
		}

		AudioPack.closePack();
	}

	// A-Z map to 1..26, 0-9 to 27..36, extra glyphs from 37 on
	static final void buildCharTable(int mode, Sprite s) {
		// Unlisted characters, lowercase included, map to 0; 'C' gives 3 and '5' gives 32. A later
		// duplicate in glyphCodes overrides an earlier one.
		s.charMap = new byte[256];

		for (int i = 'A'; i <= 'Z'; i++)
			s.charMap[i] = (byte) (i - 'A' + 1);

		for (int i = '0'; i <= '9'; i++)
			s.charMap[i] = (byte) (i - '0' + 26 + 1);

		for (int i = 0; i < glyphCodes.length; i++)
			s.charMap[glyphCodes[i] & 0xff] = (byte) (37 + i);

	}
}
