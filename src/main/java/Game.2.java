import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable {
	static boolean paused;
	static int gameState;
	static int counter;
	static int menuCursor;
	static String statusText;
	static String promptText;
	static int textTimer;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static Sprite[] sprites;
	static int controlMode;
	static int stageIndex;
	static int redrawFlags;
	static int eventCount;
	static boolean busy;
	static int scriptStep;
	static int checkpoint;
	static int warnedCheckpoint;
	static int scriptCooldown;
	static boolean alertOn;
	static boolean saveCheckpoint;
	static short[] scriptOffsets;
	static byte[] scriptData;
	static int facingDir;
	static int firstPhase;
	static int encounterIndex;
	static int pendingAction;
	static SpriteNode[] spriteNodes;
	static int[] slotTypes;
	static int[] slotX;
	static int[] slotY;
	static int[] slotVelX;
	static int[] slotVelY;
	static int[] slotTimers;
	static int[] slotTags;
	static int slotCount;
	static int[] slotExtras;
	static int answerFirst;
	static int answerSecond;
	static int answerThird;
	static int tutorialSteps;
	static boolean tutorialMode;
	static int difficulty;
	static int selectedOption;
	static int phase;
	static int selectedPhase;
	static int autoActionTimer;
	static byte[] levelInfo;
	static byte[] encounterData;
	static Actor player;
	static Actor leader;
	static Actor ally;
	static Actor guide;
	static Actor rival;
	static Actor boss;
	static boolean hintUnlocked;
	static Actor elder;
	static Actor activeTalker;
	static Actor idleTarget;
	static boolean autoActionBlocked;
	static byte[] keys;
	static byte[] keyHold;
	static int tick;
	final int mapKeyCode(int keyCode) {
		if (keyCode == -6)
			return 14;
		if (keyCode == -7)
			return 13;
		if (keyCode == -10)
			return 0;
		int gameCode = 0;
		// getGameAction can throw for codes the device does not know. The raw codes below are the
		// fallback.
		try {
			if ((gameCode = getGameAction(keyCode)) == 1)
				return 1;
			if (gameCode == 2)
				return 3;
			if (gameCode == 5)
				return 4;
			if (gameCode == 6)
				return 2;
			if (gameCode == 8)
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

		// These are '#', '*' and the digits '0' to '9'. Results stay in 0..14 to index the 15-slot
		// key arrays, and 0 means unmapped.
		if (keyCode == 35)
			return 12;
		if (keyCode == 42)
			return 11;
		if (keyCode == 48)
			return 6;
		if (keyCode == 49)
			return 7;
		if (keyCode == 50)
			return 1;
		if (keyCode == 51)
			return 8;
		if (keyCode == 52)
			return 3;
		if (keyCode == 53)
			return 5;
		if (keyCode == 54)
			return 4;
		if (keyCode == 55)
			return 9;
		if (keyCode == 56)
			return 2;
		if (keyCode == 57)
			return 10;
		else
			return 0;
	}
	final void tickTimers() {
		for (int i = 0; i < 15; i++) {
			// keys gets this tick's snapshot before keyHold moves on. A negative value is
			// therefore seen once and then cleared to 0.
			keys[i] = keyHold[i];
			if (keyHold[i] == 0)
				continue;
			if (keyHold[i] < 0) {
				keyHold[i] = 0;
				continue;
			}
			// The hold count stops at 126 so the byte never overflows.
			if (keyHold[i] < 126) {
				keyHold[i]++;
				// the two soft keys only report a single press
				if (i >= 13)
					keyHold[i] *= -1;
			}
		}
	}
	static final void clearTimers() {
		for (int i = 0; i < 15; i++)
			keyHold[i] = keys[i] = 0;

	}
	static final void updateAll() {
		if (Actor.encountersOn)
			checkEncounter();
		checkAutoAction();
	}
	static final void checkEncounter() {
		if (pendingAction != -1)
			return;
		if (controlMode != 0 && controlMode != 8)
			return;
		for (int i = 0; i < levelInfo[26]; i++) {
			// Each encounter takes 3 bytes. Byte 2 picks a marker, whose x and y sit at
			// markers[2m] and markers[2m+1]. The first match wins.
			byte b_1 = encounterData[i * 3 + 2];
			if (Actor.tileX != Actor.markers[((int) b_1 << 1) + 0]
					|| Actor.tileY != Actor.markers[((int) b_1 << 1) + 1])
				continue;
			encounterIndex = i;
			pendingAction = 4;
			Actor.setCommand(0);
			if (idleTarget != null) {
				idleTarget.setIdle();
				idleTarget = null;
			}
			if (activeTalker != null) {
				activeTalker.resetCommand();
				activeTalker = null;
			}
			break;
		}
	}
	static final void checkAutoAction() {
		if (Actor.state == 21 || Actor.frozen)
			return;
		if (leader != null && leader.status != 1)
			return;
		if (pendingAction != -1 || autoActionTimer < 100 || phase == 2)
			return;
		if (sprites[21] == null || autoActionBlocked)
			return;
		if (controlMode != 0 && controlMode != 8)
			return;
		int actionZ = -1;
		byte b = levelInfo[2];
		byte unitZ = Actor.statLevels[2];
		// The threshold depends on levelInfo[2]. With 0 any negative level triggers, with 1 it
		// must be -2 or below, and with 2 only -3 triggers.
		if ((unitZ < 0 && b == 0) || (unitZ <= -2 && b == 1)
				|| (unitZ == -3 && b == 2)) {
			actionZ = 12;
			autoActionTimer = 0;
		}
		// This is checked after stat 2, so 11 replaces 12 when both trigger.
		byte unitZ2 = Actor.statLevels[3];
		if ((unitZ2 < 0 && b == 0) || (unitZ2 <= -2 && b == 1)
				|| (unitZ2 == -3 && b == 2)) {
			actionZ = 11;
			autoActionTimer = 0;
		}
		if ((phase == 0 || phase == 1) && controlMode == 0 && Actor.statLevels[7] < -2
				&& Actor.state != 21) {
			if (player.data[2] > 0)
				;
			else if (Actor.state != 69) {
				// Stat 7 is raised by 3000 here, so this action does not fire again on the next
				// tick.
				Actor.changeStat(7, 3000);
				actionZ = 16;
			}
		}
		if (actionZ == -1)
			return;
		if (idleTarget != null) {
			idleTarget.setIdle();
			idleTarget = null;
		}
		if (activeTalker != null) {
			activeTalker.resetCommand();
			activeTalker = null;
		}
		startAction(actionZ);
	}
	static final void startAction(int actionZ) {
		// -1 marks an action that does not come from an encounter.
		encounterIndex = -1;
		pendingAction = actionZ;
		Actor.setCommand(0);
	}
	static final void runScriptEntry(int entryIndex, int currentId) {
		if (scriptCooldown > 0)
			return;
		// entryIndex is 1-based. Only the upper bound is checked.
		if (entryIndex - 1 >= scriptOffsets.length)
			return;
		int i = scriptOffsets[entryIndex - 1];
		byte b = scriptData[i];
		i++;
		// each record is 9 bytes long; the first byte is the script step it belongs to
		for (int n = 0; n < b; n++) {
			int k = i + n * 9;
			int stepId = scriptData[k] & 255;
			if (stepId != scriptStep && stepId != 255)
				continue;
			int entryFlags = scriptData[k + 1];
			int flag = entryFlags & 1;
			// Bit 3 warns once per checkpoint. It starts a 3600-tick cooldown and stops before the
			// rest of the record is used.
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
				saveCheckpoint = true;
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
			// The high byte is signed, so bytes 0xFF 0xFF give -1, which means no dialog. 0x34
			// 0x12 gives 0x1234.
			int textId = (scriptData[k + 2] & 255) | (scriptData[k + 3] << 8);
			int speaker = scriptData[k + 4];
			int layout = scriptData[k + 5];
			int dialogPos = layout & 7;
			// Bit 3 maps to -1 or 0. Bits 4 to 7 are stored plus one, so 0 gives -1.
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
				facingDir = facing;
				if (flag == 1)
					alertOn = true;
				showDialog(0, textId, -1, 0, speaker, dialogPos, anim, animVariant);
				busy = true;
			} else {
				// With no text the step advances here. With text, bit 0 only sets alertOn.
				if (flag == 1)
					scriptStep++;
				if (saveCheckpoint) {
					checkpoint = scriptStep;
					saveCheckpoint = false;
				}
			}
			int viewBits = scriptData[k + 6];
			int viewType = viewBits & 7;
			int actorId = (viewBits >> 3) & 15;
			Actor actO = null;
			if (actorId == 1)
				actO = ally;
			else if (actorId == 2) {
				actO = guide;
				redrawFlags |= 11;
			} else if (actorId == 3)
				actO = player;
			else if (actorId == 4)
				actO = rival;
			else if (actorId == 5)
				actO = elder;
			else if (actorId == 6)
				actO = boss;
			// The byte is sign-extended, but the shift and mask still give bit 7.
			int viewFlag = (viewBits >> 7) & 1;
			int targetFirst = scriptData[k + 7] & 255;
			// 255 in either target byte means the caller's currentId.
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
				setViewTarget(viewType, actO, targetFirst, targetSecond, viewFlag);
			}
			return;
		}
	}
	static final void updatePhase() {
		if (phase == 0 && tutorialMode) {
			spawnActor(32, 0, 25, 43008, 43008, 0, 0, 0, 1);
			setViewTarget(3, null, 10, 10, 1);
			return;
		}
		switch (phase) {
		// These phase dialogs start even while the script cooldown runs.
		case 4:
			selectedOption = 0;
			answerFirst = 0;
			answerSecond = 0;
			answerThird = 0;
			startDialog(10, 131, difficulty, 0, 132, 2);
			break;
		case 5:
			answerFirst = -1;
			answerSecond = -1;
			answerThird = -1;
			startDialog(10, 139, difficulty, 2, 140, 1);
			break;
		}
		if (scriptCooldown > 0)
			return;
		int n = -1;
		int firstArg = -1;
		int secondArg = -1;
		switch (phase) {
		case 0:
			switch (checkpoint) {
			default:
				break;
			case 5:
				n = 3;
				firstArg = 10;
				secondArg = 5;
				break;
			case 9:
				// Passing the negated current value to changeStat.
				Actor.changeStat(2, -Actor.stats[2]);
				break;
			case 11:
				Actor.changeStat(1, -Actor.stats[1]);
				n = 1;
				firstArg = 1;
				break;
			case 20:
				Actor.changeStat(4, -Actor.stats[4]);
				// falls through
			case 21:
				n = 3;
				firstArg = 0;
				secondArg = 6;
				break;
			case 18:
			case 25:
				n = 3;
				firstArg = 11;
				secondArg = 12;
				break;
			case 13:
				n = 3;
				firstArg = 7;
				secondArg = 1;
				break;
			case 29:
				n = 1;
				firstArg = 3;
				break;
			case 31:
				n = 1;
				firstArg = 4;
				break;
			case 30:
				if (hintUnlocked)
					showNotice(89, 2);
				break;
			case 28:
				if (difficulty >= 2)
					showNotice(94, 2);
				break;
			case 26:
				// Advancing the step also moves the checkpoint before the shared notice.
				scriptStep++;
				checkpoint = scriptStep;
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
			// This default view is replaced when the checkpoint case below also sets one.
			if (scriptStep == 14 || scriptStep == 15 || scriptStep == 16 || scriptStep == 17) {
				n = 1;
				firstArg = 2;
			}
			switch (checkpoint) {
			case 18:
				n = 3;
				firstArg = 5;
				secondArg = 1;
				break;
			case 25:
				n = 3;
				firstArg = 5;
				secondArg = 1;
				break;
			case 20:
				n = 3;
				firstArg = 7;
				secondArg = 20;
				break;
			case 29:
				n = 1;
				firstArg = 3;
				break;
			case 31:
				n = 1;
				firstArg = 4;
				break;
			}
			break;
		case 3:
			switch (checkpoint) {
			case 25:
				n = 3;
				firstArg = 4;
				secondArg = 0;
				break;
			case 26:
				n = 3;
				firstArg = 12;
				secondArg = 3;
				break;
			}
			break;
		}
		if (n > -1)
			setViewTarget(n, null, firstArg, secondArg, 0);
	}
	static final void advancePhase(boolean useMenu) {
		int i = 0;
		if (useMenu)
			i = selectedPhase;
		else
			i = phase;
		if (firstPhase == 0)
			firstPhase = i;
		if (i == 0 && tutorialMode && tutorialSteps > 0)
			tutorialSteps--;
		// Phase 1 rewinds scriptStep to the last checkpoint while it is below 18.
		if (i == 1 && scriptStep < 18)
			scriptStep = checkpoint;
	}
	static final void initActors() {
		spriteNodes = new SpriteNode[16];
		slotTypes = new int[16];
		slotX = new int[16];
		slotY = new int[16];
		slotVelX = new int[16];
		slotVelY = new int[16];
		slotTimers = new int[16];
		slotTags = new int[16];
		slotExtras = new int[4];
		for (int i = 0; i < 16; ++i) {
			spriteNodes[i] = new SpriteNode(null, 0, 0, null);
			spriteNodes[i].frameIndex = -1;
			slotTypes[i] = 0;
			slotX[i] = 0;
			slotY[i] = 0;
			slotVelX[i] = 0;
			slotVelY[i] = 0;
			slotTimers[i] = 0;
			slotTags[i] = 0;
		}
		slotCount = 0;
	}
	static final int spawnActor(int spriteIndex, int frame, int type, int x,
			int y, int velX, int velY, int flags, int tag) {
		int index = 0;
		// A slot is free while its type is 0. When all 16 are taken the call returns -1 and
		// nothing changes.
		while (index < 16) {
			if (slotTypes[index] == 0)
				break;
			index++;
		}
		if (index == 16)
			return -1;
		SpriteNode actor = spriteNodes[index];
		// When spriteIndex is -1 the slot keeps the sprite it held before.
		if (spriteIndex != -1)
			actor.sprite = sprites[spriteIndex];
		actor.flags = flags;
		actor.next = 0;
		actor.frameIndex = 0;
		actor.animFrame = 0;
		actor.frameTicks = 0;
		actor.paletteIndex = 0;
		if (frame != -1)
			actor.setFrame(frame);
		// Only nodes with flag 32 are added to the sprite list. Their type picks the next value.
		if ((actor.flags & 32) != 0) {
			switch (type) {
			case 1:
				actor.next = 2;
				break;
			case 2:
				actor.next = 3;
				break;
			case 3:
				actor.next = 0;
				break;
			case 4:
				actor.next = 0;
				break;
			case 10:
				actor.next = 1;
				break;
			case 13:
				actor.next = 0;
				break;
			case 16:
				actor.next = 0;
				break;
			case 17:
				actor.next = 0;
				break;
			case 21:
				actor.next = 1;
				break;
			case 30:
				actor.next = -1;
				break;
			case 31:
				actor.next = 5;
				break;
			case 32:
				actor.next = 1;
				break;
			case 5:
				actor.next = 2;
				break;
			case 25:
				actor.next = 2;
				break;
			case 9:
				actor.next = 2;
				break;
			case 18:
				actor.next = 2;
				break;
			case 19:
				actor.next = 2;
				break;
			case 20:
				actor.next = 2;
				break;
			}
			appendSprite(actor);
		}
		slotTypes[index] = type;
		slotX[index] = x;
		slotY[index] = y;
		// Velocities are stored times 256, so 3 becomes 768. Positions are stored as given.
		slotVelX[index] = velX << 8;
		slotVelY[index] = velY << 8;
		slotTimers[index] = 0;
		slotTags[index] = tag;
		if (type == 5) {
			slotTimers[index] = tick + AudioPack.randomBetween(20, 80);
		} else if (type == 10 && frame == -1) {
			slotTimers[index] = -1;
			actor.frameIndex = -1;
		} else if (type == 12) {
			slotTimers[index] = 10;
		}
		return index;
	}
}
