import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
	static int screen;

	static boolean paused;

	static int downloadMode;

	static long startTime;

	static String hintText;

	static int cheatStep;

	static boolean autoSave;

	static Image[] images;

	static byte[] tileData;

	static Image bgImage;

	static Graphics graphics;

	static int cooldown;

	static int fadeTimer;

	static SpriteNode cameraTarget;

	static SpriteNode backgroundAnim;

	static int stateCounter;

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

	static int comboCount2;

	static int alertTimer;

	static SpriteNode actorSprite;

	static int actorX;

	static int actorY2;

	static SpriteNode cursor;

	static int cameraStartX;

	static int cameraStartY;

	static int heartTimer;

	static int actionType;

	static int catchCount;

	static int[] actorState;

	static int[] actorData;

	static int viewX;

	static int viewY;

	static int bgOffsetX;

	static int bgOffsetY;

	static int bgSpeed;

	static int bgTimer;

	static SpriteNode headAnim;

	static boolean exitRequested;

	static int currentLevel;

	static int nextLevel;

	static Actor bulletActorA;

	static Actor player;

	static Actor currentDialog;

	static Actor rightActor;

	static Actor bottomActor;

	static Actor leftActor;

	static Actor topActor;

	static Actor frontActor;

	static Actor actor;

	static Actor anchorActor;

	static Actor chaser;

	static Actor overlayActor;

	static Actor bubbleActor;

	static SpriteNode chestAnim;

	static Actor cameraTarget2;

	static int cameraOffsetX;

	static int cameraOffsetY;

	static int fadeTicks;

	static int fadeDuration;

	static int fadeDirection;

	static int areaX;

	static int areaY;

	static int areaWidth;

	static int areaHeight;

	static int altClipX;

	static int altClipY;

	static int altClipW;

	static int altClipH;

	static boolean frozen;

	static Graphics drawGraphics;

	static byte[] keyStates;

	static boolean debugEnabled = false;

	static boolean cursorVisible;

	static final void setScene(int scene) {
		cooldown = scene;
		fadeTimer = 100;
		if (cooldown == 0 && actor != null) {
			actor.command = 1;
		} else if (cooldown == 1) {
			cursor.setFrame(13);
		}
	}

	static final int findFirstActiveSlot() {
		int slot = -1;
		// keyStates[0] is ignored; entries 1 to 4 map to slots 0 to 3, the lowest wins, and -1
		// means none is set.
		if (keyStates[1] > 0) {
			slot = 0;
		} else if (keyStates[2] > 0) {
			slot = 1;
		} else if (keyStates[3] > 0) {
			slot = 2;
		} else if (keyStates[4] > 0) {
			slot = 3;
		}
		return slot;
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
		cursorVisible = false;
		chestAnim.frameIndex = -1;
		// This sets the low seven bits of flags and hides the target marker and the strip.
		flags |= 0x7f;
	}

	static final void updateFade() {
		// Nothing happens while fadeDuration is zero or more, so after beginFadeOut sets it to 12
		// the strip stays unchanged until it goes negative.
		if (fadeTicks < 0 || fadeDuration >= 0) {
			return;
		}

		// frameStep runs 0 to 4 as fadeTicks runs 4 to 0 when opening, and the reverse when
		// closing.
		int frameStep = fadeDirection == 0 ? (4 - fadeTicks) : fadeTicks;
		areaWidth = 128;
		// The strip stays centred on row 57, e.g. frameStep 2 gives height 25 at y 45 and
		// frameStep 4 gives height 50 at y 32.
		areaHeight = 50 * frameStep / 4;
		areaX = 0;
		areaY = 57 - areaHeight / 2;
		// Only once a closing strip reaches zero height is the player unfrozen and every slot of
		// the 16 whose actorData is 0 reset.
		if (fadeDirection == 1 && frameStep == 0) {
			if (frozen) {
				frozen = false;
				player.addFlags(4);
			}
			for (int j = 0; j < 0x10; j++) {
				if (actorData[j] == 0) {
					actorState[j] = 0;
				}
			}
			 
		}
		if (fadeDirection == 1 && currentLevel == 2 && catchCount == 24 && frameStep == 0) {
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
		int extra = 0;
		// Colours are 8.8 fixed point, e.g. red starts at 41216 (161) and drops 264 per row to 68
		// after 90 rows, while green falls from 217 to 179.
		for (int y = 25; y < 115; y = y + 1) {
			graphics.setColor(red >> 8, green >> 8, 255);
			graphics.fillRect(0, y, 128, 1);
			red -= 0x108;
			green -= 0x6c;
		}

		// Anchor 17 is TOP|HCENTER and anchor 33 below is BOTTOM|HCENTER.
		graphics.drawImage(images[1], 64, 0, 17);

		if (buttonSprite.isAnimationDone()) {
			buttonSprite.setFrame(AudioPack.randomBetween(2, 17));
		}
		buttonSprite.draw(graphics);
		buttonSprite.advanceFrame();
		if (effectSprite.isAnimationDone()) {
			effectSprite.setFrame(AudioPack.randomBetween(0, 2) == 0 ? 20 : 22);
		}
		effectSprite.draw(graphics);
		effectSprite.advanceFrame();
		graphics.setColor(17794);
		graphics.fillRect(0, 115, 128, 13);
		graphics.drawImage(images[2], 64, 126, 33);
	}

	static final void paintDialog() throws Exception {
		if (currentDialog == null) {
			return;
		}
		if (screen == 33) {
			currentDialog.updateMovement();
		}
		drawGraphics.setClip(0, 12, 128, 96);

		// The cursor is drawn only for a frameIndex of 0 to 12, so setScene(1) choosing frame 13
		// hides it here.
		if (cursor.frameIndex != -1 && cursor.frameIndex < 13) {
			drawFrame(0, 100, 86, 21, 20, 16777215);
			drawSprite(6, 12, 0, 109, 90);
		}

		currentDialog.layoutSpritesRelative(0, 0, 0, 0);

		if (cursor.frameIndex != -1 && cursor.frameIndex < 13) {
			// debugEnabled is forced off each time the cursor is drawn.
			debugEnabled = false;
			cursor.offsetX = cameraStartX << 8;
			cursor.offsetY = cameraStartY << 8;
			cursor.drawFixed(drawGraphics);
			cursor.advanceFrame();
		}
		
	}

	final static void updateGame() throws Exception {

		// A positive alertTimer freezes these updates, though the marker is still drawn.
		if (screen == 33 && alertTimer <= 0) {
			if (bulletActorA != null) {
				bulletActorA.updateMovement();
			}
			if (chaser != null) {
				chaser.updateMovement();
			}
			updateSprites(0);
			// heartTimer counts down to -1 and then stops.
			if (heartTimer >= 0) {
				heartTimer -= 1;
			}
		}
		drawTargetMarker();
		if (cursorVisible) {
			drawCurtain();
		}
	}

	static final void drawTargetMarker() {
		if (chestAnim.frameIndex == -1) {
			return;
		}
		int x;
		boolean left = false;
		int y;
		boolean up = false;
		SpriteNode sprite = player.sprites[0];
		// Positions are 8.8 fixed point; the marker sits 22 px from the player on the side facing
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
		chestAnim.offsetX = x << 8;
		chestAnim.offsetY = y << 8;
		drawGraphics.setClip(0, 12, 128, 96);
		drawGraphics.setColor(0x303048);
		drawGraphics.drawRect(x - 11, y - 11, 22, 22);
		drawGraphics.setColor(0xf8f8f8);
		drawGraphics.fillRect(x - 11 + 1, y - 11 + 1, 21, 21);
		// The tail is drawn on the box corner nearest the player.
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
		chestAnim.draw(drawGraphics);
		if (!chestAnim.isAnimationDone()) {
			chestAnim.advanceFrame();
		} else {
			// Once frame 4 finishes, frameIndex -1 makes the next call return early, hiding the
			// marker.
			if (chestAnim.frameIndex == 4) {
				chestAnim.frameIndex = -1;
				chestAnim.setFrame(4);
			}
		}
		if (chestAnim.frameIndex == 0 || chestAnim.frameIndex == 1 || chestAnim.frameIndex == 4 || chestAnim.frameIndex == 3) {
			drawGraphics.setColor(6381926);
			drawGraphics.fillRect(x - 8, y + 11 - 3, 16, 2);
			drawGraphics.setColor(4560877);
			// The bar is 16 px wide when full, which Actor.timer reaches at 20.
			drawGraphics.fillRect(x - 8, y + 11 - 3, Actor.timer * 4 / 5, 2);
		}
	}

	static final void drawCurtain() throws Exception {

		if (alertTimer > 0) {
			return;
		}
		// With no strip to draw, bulletActorA's sprites are still updated.
		if (areaWidth == 0 || areaHeight == 0) {
			if (bulletActorA != null) {
				bulletActorA.updateSprites();
			}
			return;
		}
		cameraTarget.frameIndex = -1;
		drawGraphics.setClip(0, 0, 128, 128);
		final byte offset = 62;
		// Row 62 splits the strip into an upper colour band and a lower one; the lower fill height
		// is areaY + areaHeight - 62.
		if (areaY < offset) {
			drawGraphics.setColor(15070975);
			drawGraphics.fillRect(areaX, areaY, areaWidth, offset - areaY);
		}
		if (areaY + areaHeight > offset) {
			drawGraphics.setColor(10470876);
			drawGraphics.fillRect(areaX, offset, areaWidth, areaY + areaHeight - 32 - 30);
		}

		if (bulletActorA != null) {
			// The strip shows the scene at 11/16 scale centred on bulletActorA, e.g. a position of
			// 160 px lands 110 px in.
			bulletActorA.layoutSprites(128 / 2, areaY + areaHeight * 4 / 5, (bulletActorA.posX >> 8) * 11 / 16, (bulletActorA.posY >> 8) * 11 / 16);
		}
		drawSprites(true, 0, 128 / 2, areaY + areaHeight * 4 / 5, (bulletActorA.posX >> 8) * 11 / 16, (bulletActorA.posY >> 8) * 11 / 16);
		if (chaser != null) {
			chaser.layoutSprites(128 / 2, areaY + areaHeight * 4 / 5, (bulletActorA.posX >> 8) * 11 / 16, (bulletActorA.posY >> 8) * 11 / 16);
		}

		drawGraphics.setClip(0, 0, 128, 128);

		drawGraphics.setColor(0x505068);
		drawGraphics.drawLine(areaX, areaY - 1, areaX + areaWidth, areaY - 1);
		drawGraphics.drawLine(areaX, areaY + areaHeight, areaX + areaWidth, areaY + areaHeight);
		drawGraphics.drawLine(areaX, areaY + areaHeight + 1, areaX + areaWidth, areaY + areaHeight + 1);
	}

	static final void updateWorld2() throws Exception {
		if (screen != 33) {
			drawMap();
			return;
		}
		// Movement runs before the camera so the view follows this frame's positions.
		if (player != null) {
			player.updateMovement();
		}
		if (rightActor != null) {
			rightActor.updateMovement();
		}
		if (bottomActor != null) {
			bottomActor.updateMovement();
		}
		if (leftActor != null) {
			leftActor.updateMovement();
		}
		if (topActor != null) {
			topActor.updateMovement();
		}
		if (anchorActor != null) {
			anchorActor.updateMovement();
		}
		if (actor != null) {
			actor.updateMovement();
		}
		if (overlayActor != null) {
			overlayActor.updateMovement();
		}
		if (bubbleActor != null) {
			bubbleActor.updateMovement();
		}
		if (frontActor != null) {
			frontActor.updateMovement();
		}

		if (actionType != 0) {
			if (alertTimer > 0 || actionType != 4) {
				updateTrailHead();
			} else {
				updateChain();
			}
		}
		// In scene 8 actor is pinned to anchorActor after both have moved.
		if (cooldown == 8) {
			actor.posX = anchorActor.posX;
			actor.posY = anchorActor.posY;
		}
		updateSprites(1);
		int t2u, t2v;
		if (cameraTarget2 != null) {
			t2u = cameraTarget2.posX + cameraOffsetX;
			t2v = cameraTarget2.posY + cameraOffsetY;
		} else {
			t2u = 0;
			t2v = 0;
		}
		// The view aims to keep the target 96 px right of and 72 px below its origin, in 8.8
		// units.
		int targetX = t2u - viewX - 0x6000;
		int targetY = t2v - viewY - 0x4800;
		// Each frame closes a quarter of the gap, e.g. 0x400 moves 0x100; >> rounds toward
		// negative infinity, so a gap of 2 or 3 is left as is while -2 or -3 steps by -1.
		if (Math.abs(targetX) > 1) {
			targetX >>= 2;
		}
		if (Math.abs(targetY) > 1) {
			targetY >>= 2;
		}
		viewX += targetX;
		viewY += targetY;
		// The view is clamped to 0 through bgOffsetX and bgOffsetY.
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX > bgOffsetX) {
			viewX = bgOffsetX;
		}
		if (viewY < 0) {
			viewY = 0;
		} else if (viewY > bgOffsetY) {
			viewY = bgOffsetY;
		}
		drawMap();
	}

	static final void setCameraTarget(Actor actor, int x, int y) {
		cameraTarget2 = actor;
		// Offsets are given in pixels and stored in 8.8.
		cameraOffsetX = x << 8;
		cameraOffsetY = y << 8;
	}

	static final void drawMap() throws Exception {
		// A zero-sized clip draws nothing.
		if (altClipW == 0 || altClipH == 0) {
			return;
		}
		final int left = viewX >> 8;
		final int top = viewY >> 8;
		int t2u, t2v;
		if (cameraTarget2 != null) {
			t2u = (cameraTarget2.posX + cameraOffsetX) >> 8;
			t2v = (cameraTarget2.posY + cameraOffsetY) >> 8;
		} else {
			t2u = 0;
			t2v = 0;
		}
		// The map is drawn at 11/16 scale, with the target centred in the clip.
		int targetX = ((t2u - left) * 11 / 16) - (altClipW >> 1);
		int targetY = ((t2v - top) * 11 / 16) - (altClipH >> 1);
		// If bgSpeed or bgTimer is smaller than the clip, these bounds are negative and the scroll
		// ends up negative.
		final int bgMaxX = bgSpeed - altClipW;
		final int bgMaxY = bgTimer - altClipH;
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX > bgMaxX) {
			targetX = bgMaxX;
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY > bgMaxY) {
			targetY = bgMaxY;
		}

		drawGraphics.setClip(altClipX, altClipY, altClipW, altClipH);
		final int off_x = altClipX - targetX;
		final int off_y = altClipY - targetY;
		updatePointerTile(left, top);
		drawScrollingBackground(off_x, off_y);
		final int baseOnX = altClipX;
		final int baseOnY = altClipY;
		final int selectedX = left * 11 / 16 + targetX;
		final int selectedY = top * 11 / 16 + targetY;
		final int u4 = left + targetX * 16 / 11;
		final int v4 = top + targetY * 16 / 11;

		// Draw order sets stacking: these actors go under the sprite list, and anchorActor, actor,
		// overlayActor and bubbleActor go over it.
		if (rightActor != null) {
			rightActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (bottomActor != null) {
			bottomActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (leftActor != null) {
			leftActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (topActor != null) {
			topActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (player != null) {
			player.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (frontActor != null) {
			frontActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		drawSprites(true, 1, baseOnX, baseOnY, selectedX, selectedY);
		if (actionType != 0 && alertTimer <= 0) {
			if (actionType == 4) {
				drawTrail(12, baseOnX, baseOnY, u4, v4);
			}
		}
		// Sprites below layer 4 first, then the rest of the list from where that stopped
		SpriteNode sprite = headAnim;
		while (sprite != null && sprite.lastY < 4) {
			if (sprite.frameIndex != -1) {
				sprite.draw(drawGraphics);
				sprite.advanceFrame();
			}
			sprite = sprite.child;
		}

		while (sprite != null) {
			if (sprite.frameIndex != -1) {
				sprite.draw(drawGraphics);
				sprite.advanceFrame();
			}
			sprite = sprite.child;
		}
		if (anchorActor != null) {
			anchorActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (actor != null) {
			actor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (overlayActor != null) {
			overlayActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (bubbleActor != null) {
			bubbleActor.layoutSprites(baseOnX, baseOnY, selectedX, selectedY);
		}
		if (actorSprite != null && actorSprite.frameIndex != -1 && !paused) {
			// actorX and actorY2 are 8.8 world values scaled by 11/16, and the screen shift is
			// converted to 8.8 to match.
			actorSprite.offsetX = actorX * 11 / 16 - (selectedX << 8) + (baseOnX << 8);
			actorSprite.offsetY = actorY2 * 11 / 16 - (selectedY << 8) + (baseOnY << 8);
			actorSprite.draw(drawGraphics);
			actorSprite.advanceFrame();
		}
		if ((currentLevel == 4 || currentLevel == 5) && player != null) {
			player.paint();
		}
		if (currentLevel == 3) {
			drawHealthBar();
		}

		centerCameraOn(baseOnX, baseOnY, selectedX, selectedY);
	}

}
