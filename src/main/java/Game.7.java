import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and per-frame logic live in statics. World positions are fixed point with 8
 * fraction bits (256 = one pixel). The screen is 128x128, and world pixels are drawn at 11/16
 * scale.
 */
public final class Game extends FullCanvas implements Runnable {
  static int screen;
  static boolean paused;
  static int tick;
  static Sprite[] animations;
  static int selection;
  static Image[] images;
  static Image bufferImage;
  static Graphics bufferGraphics;
  static int cooldown;
  static int idleTimer;
  static int counter;
  static boolean inMenu;
  static Sprite font;
  static int difficulty;
  static boolean musicOn;
  static SpriteNode activeSprite;
  static SpriteNode overlaySprite;
  static SpriteNode backgroundAnim;
  static int baseY;
  static SpriteNode effectSprite;
  static SpriteNode shadowSprite;
  static SpriteNode markerSprite;
  static int flags;
  static int phase;
  static int dialogTimer;
  static int dialogType;
  static int dialogRow;
  static int messageId;
  static int ammo;
  static int choiceB;
  static int blinkPhase;
  static int boxWidth;
  static int alertTimer2;
  static int choiceCount;
  static int stage;
  static int checkpoint;
  static int coinCount;
  static int[] alertNums;
  static int bestScore;
  static int cameraMode;
  static int cameraY;
  static Actor focusActor;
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
  static int playY;
  static byte[] flagBytes;
  static int[] chainX;
  static int[] chainY;
  static int actionType;
  static Actor enemyActorA;
  static Actor enemyActorB;
  static SpriteNode gaugeSprite;
  static int pullCount;
  static int[] pointsX;
  static int[] pointsY;
  static int pendingLevel;
  static int rewardTimer;
  static int rewardLevel;
  static int bestTime;
  static int bestCount;
  static int bonusCount;
  static int optionBitsB;
  static int combatShield;
  static int keyCount;
  static int coinCount3;
  static boolean exitRequested;
  static int currentLevel;
  static int nextLevel;
  static Actor anchorActor;
  static Actor player;
  static boolean finalStage;
  static Actor actor;
  static Actor pullerActor;
  static Actor targetActor;
  static Actor activeActor;
  static int roundScore;
  static int roundResult;
  static boolean frozen;
  static Graphics drawGraphics;
  static byte[] keyStates;
  // x/y pairs per direction, added to the player's trail head
  static int[] playerTrailOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
  // unit x/y steps per direction
  static int[] directionOffsets = {-1, 0, 1, 0, 0, 1, 0, -1};
  static long waitTimer;

    /**
     * A non-positive cameraMode leaves the view untouched; the meter's cancel path restores the
     * sign with Math.abs. Modes other than 2, 3 and 4 draw with a zero offset.
     */
    static final void centerCameraOn(int cameraOffsetX, int cameraOffsetY, int focusOffsetX, int focusOffsetY) {
      int dx = 0;
      int dy = 0;
      if (cameraMode <= 0)
        return; 
      if (cameraMode == 2) {
        int extraY = 0;
        // 2816 is 11 pixels in fixed point. It is used only when this actor is both the focus and
        // the active one, and is neither player nor actor.
        if ((cooldown == 2 || cooldown == 3 || cooldown == 4) && focusActor != actor && focusActor != player && activeActor == focusActor)
          extraY = 2816;
        // Mode 2 stores the scaled view origin in bestScore and cameraY. Mode 3 reuses those
        // stored values, and mode 4 reads bestScore as an index into pointsX/pointsY instead.
        bestScore = focusActor.posX * 11 / 16 - 80 * 16;
        cameraY = focusActor.posY * 11 / 16 - 80 * 16 - extraY;
        dx = bestScore - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = cameraY - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } else if (cameraMode == 3) {
        dx = bestScore * 11 / 16 - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = cameraY * 11 / 16 - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } else if (cameraMode == 4) {
        int baseX = pointsX[bestScore] * 11 / 16 - 80 * 16;
        int baseY = pointsY[bestScore] * 11 / 16 - 80 * 16;
        dx = baseX - (focusOffsetX << 8) + (cameraOffsetX << 8);
        dy = baseY - (focusOffsetY << 8) + (cameraOffsetY << 8);
      } 
      drawView(0, dx, dy, true);
    }


    /**
     * The first parameter sets dialogType, not the cooldown field it shadows.
     */
    static final void startDialog(int cooldown, int messageid, int option, int sub, int choicea, int choiceb) {
      Game.dialogType = cooldown;
      Game.messageId = messageid;
      // The open animation counts dialogTimer down from 20; -1 means fully open.
      Game.dialogTimer = 20;
      Game.blinkPhase = 0;
      Game.boxWidth = option;
      Game.alertTimer2 = sub;
      // alertNums holds three entries per sub row, so sub 1 with option 2 reads index 5. Options
      // above 2 leave ammo as it was.
      if (Game.boxWidth <= 2)
        Game.ammo = alertNums[Game.alertTimer2 * 3 + Game.boxWidth];
      Game.choiceB = choicea;
      Game.choiceCount = choiceb;
      Game.dialogRow = 0;
      // This is cleared so that closing does not leave the level unless a later choice sets it.
      // Callers that want a level must assign nextLevel after this call.
      nextLevel = -1;
      setScreen(34);
      paused = true;
      // A failed sound is ignored so the dialog still opens.
      try {
      if (cooldown == 11) {
        Util.playSound(0, 9, 1, 100, 0);
      } else if (cooldown == 12 || cooldown == 13) {
        Util.playSound(0, 8, 1, 100, 0);
        }
      } catch (Exception e) {}
    }

    static final void updateDialog() throws Exception {
      int offset = 0;
      int dialogProgress = 0;
      int slide = 0;
      int countdown;
      // Input and the open/close timer are frozen while screen is 35 or 36, but the dialog is
      // still drawn.
      if (screen != 35 && screen != 36) {
        if (dialogType == 10) {
          if (keyStates[5] < 0)
            if (messageId == 131) {
              startDialog(10, 134, combatShield, 1, 135, 1);
            } else if (dialogTimer == -1) {
              Util.playSound(0, 7, 1, 100, 0);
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
            pendingLevel = -1;
            rewardTimer = -1;
            rewardLevel = -1;
            if (messageId == 131) {
              // With message 131, row 0 leads to level 4. Otherwise row 0 replays currentLevel.
              // Row 1 always leads to level 3.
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
        
          pendingLevel = -1;
          rewardTimer = -1;
          rewardLevel = -1;
          if (messageId == 139) {
            // The first alertNums row holds the coin threshold for each combatShield step.
            if (coinCount3 >= alertNums[0 + combatShield]) {
              if (stage == 25 && combatShield == 0) {
                stage++;
                checkpoint = stage;
              } 
              // This comes before the increment so the next dialog shows the step just reached.
              // combatShield stops at 2 and is saved in two bits.
              startDialog(12, 131, combatShield + 1, 0, 0, 0);
              if (combatShield == 2)
                finalStage = true; 
              if (combatShield == 0) {
                flagBytes[4] = 28;
              } else if (combatShield == 1) {
                flagBytes[4] = 30;
              } 
              if (combatShield < 2)
                combatShield++; 
              // This must follow startDialog, which resets nextLevel to -1.
              nextLevel = 3;
            } else {
              startDialog(11, 131, combatShield, 0, 0, 1);
            } 
          } else {
            exitRequested = true;
            setScreen(33);
            paused = false;
          } 
        }
        if (dialogTimer >= 0) {
          if (blinkPhase == 0) {
            dialogTimer--;
            // A press during the open count skips straight to fully open. A press during the close
            // count jumps to 20, and the check further down then closes the dialog in the same
            // frame.
            if (keyStates[5] < 0) {
              dialogTimer = -1;
              blinkPhase = 1;
            } 
          } else {
            dialogTimer++;
            if (keyStates[5] < 0) {
              dialogTimer = 20;
              blinkPhase = 0;
            } 
          } 
          if (dialogTimer != -1)
            dialogProgress = dialogTimer; 
          // Over the last 10 steps the header bar moves 2 px per step. At timer 20 it sits 20 px
          // higher.
          if (dialogTimer >= 10)
            offset = dialogTimer - 10; 
          // The white panels part only while a type-10 dialog closes or another type opens. At
          // slide 7 or more the panels have zero or negative width and draw nothing.
          if (blinkPhase == 1 && dialogType == 10 || blinkPhase == 0 && dialogType != 10)
            slide = offset; 
        } 
      }
      drawGraphics.setClip(0, 12, 128, 116);
      drawGraphics.setColor(16777215);
      drawGraphics.fillRect(0, 12, 64 - slide * 10, 116);
      drawGraphics.fillRect(64 + slide * 10, 12, 64, 116);
      // While leaving, only the white cover is drawn.
      if (exitRequested)
        return; 
      activeSprite.variant = currentLevel;
      drawSprite(3, 4, 0, 127, 127);
      activeSprite.variant = 0;
      Object unusedRef = null;
      drawGraphics.setColor(5263464);
      drawGraphics.drawRect(0, 13 - offset * 2, 127, 11);
      drawGraphics.setColor(16498695);
      drawGraphics.fillRect(1, 14 - offset * 2, 126, 10);
      font.setStyle(1);
      String str;
      font.drawString(drawGraphics, str = Util.getString(messageId), 64, 14 - offset * 2, 17);
      // Boxes slide 10 px per step, so at timer 20 this one starts at x 211, off screen.
      drawBox(11 + dialogProgress * 10, 26, 108, 22, 16314528, false);
      if (dialogType == 10) {
        drawBox(11 - dialogProgress * 10, 51, 108, 70, 16314528, false);
      } else {
        drawBox(11 - dialogProgress * 10, 51, 108, 70, 16314528, false);
      } 
      if (dialogTimer == -1) {
        if (dialogType == 10 || choiceCount == 1) {
          font.drawString(drawGraphics, str = Util.getString(116), 17, 37, 20);
          switch (alertTimer2) {
            case 0:
              str = ammo + " " + Util.getString(29);
              break;
            case 1:
              str = Util.getString(136 + boxWidth);
              break;
            case 2:
              str = ammo + " " + Util.getString(141);
              break;
          } 
          font.drawString(drawGraphics, str, 113, 37, 24);
        } 
        if (dialogType == 10) {
          font.drawString(drawGraphics, str = Util.getString(115), 17, 29, 20);
          font.drawString(drawGraphics, str = Util.getString(117), 17, 56, 20);
          font.drawString(drawGraphics, str = Util.getString(118 + boxWidth), 113, 29, 24);
          for (int i = 0; i < choiceCount; i++) {
            str = wrapText(Util.getString(choiceB + i), 89);
            font.drawString(drawGraphics, ".", 17, 67 + i * 20, 20);
            font.drawString(drawGraphics, str, 23, 67 + i * 20, 20);
          } 
        } else {
          if (dialogType == 11) {
            font.drawString(drawGraphics, str = Util.getString(121), 65, 29 + ((choiceCount == 1) ? 0 : 6), 17);
            font.drawString(drawGraphics, str = wrapText(Util.getString(122), 82), 65, 56, 17);
            drawBox(29, 88 + dialogRow * 12, 70, 9, 16498695, false);
            font.drawString(drawGraphics, str = Util.getString(123), 65, 88, 17);
            font.drawString(drawGraphics, str = Util.getString(124), 65, 100, 17);
            return;
          } 
          if (dialogType == 12) {
            font.drawString(drawGraphics, str = Util.getString(125), 65, 32, 17);
            countdown = finalStage ? 81 : 61;
            font.drawString(drawGraphics, str = Util.getString(126), 65, countdown, 17);
            if (!finalStage) {
              str = Util.getString(127);
              str = str + "\n\n" + Util.getString(118 + boxWidth);
              str = wrapText(str, 102);
              font.drawWrapped(drawGraphics, str, 65, 81, 17);
            } 
            return;
          } 
          if (dialogType == 13) {
            font.drawString(drawGraphics, str = Util.getString(129), 17, 29, 20);
            str = pendingLevel + " " + Util.getString(29);
            font.drawString(drawGraphics, str, 113, 29, 24);
            font.drawString(drawGraphics, str = Util.getString(130), 17, 37, 20);
            str = coinCount3 + " " + Util.getString(29);
            font.drawString(drawGraphics, str, 113, 37, 24);
            str = Util.getString(126);
            if (!finalStage && messageId != 139)
              str = str + "\n\n" + Util.getString(128) + "\n\n"; 
            // Drawing code sets nextLevel here, and does so on every frame the dialog is open on
            // level 4.
            switch (currentLevel) {
              case 4:
                nextLevel = 5;
                str = str + Util.getString(139);
                break;
            } 
            str = wrapText(str, 102);
            if (!finalStage) {
              font.drawWrapped(drawGraphics, str, 65, 81, 3);
              return;
            } 
          } 
        } 
      } else if (dialogTimer == 20) {
        dialogType = -1;
        messageId = -1;
        dialogTimer = -1;
        blinkPhase = -1;
        alertTimer2 = -1;
        ammo = -1;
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
        blinkPhase = 1;
      } 
    }

    static final void paintMeter() {
      // bossState -1 hides the meter. Otherwise it is a fill percentage from 0 to 100.
      if (bossState == -1 || frozen)
        return;
      drawGraphics.setClip(0, 0, 128, 128);
      drawSprite(8, 0, 0, 7, 103);
      if (bossDone) {
        bossAnim.setAnimation(3);
      } else {
        bossAnim.setAnimation(2);
      } 
      bossAnim.draw(drawGraphics);
      bossAnim.advance();
      Sprite sprite = animations[8];
      // This follows animation 1's first frame to its first module to size the bar image.
      int frameBase = sprite.animOffsets[1] * 5;
      int subFrameBase = sprite.animFrames[frameBase] & 0xFF;
      int animIndex = sprite.frameModules[subFrameBase] << 2;
      int frameIndex = sprite.moduleData[animIndex] & 0xFF;
      int fullWidth = sprite.imageWidths[frameIndex] & 0xFF;
      // Example: a 40 px tall image at bossState 50 gives 20 px, filled upward from y 103.
      int filledHeight = (sprite.imageHeights[frameIndex] & 0xFF) * bossState / 100;
      int offsetX = 0;
      int offsetY = 103 - filledHeight;
      drawGraphics.setClip(7, offsetY, fullWidth, filledHeight);
      // A zero-height clip would draw nothing, so the call is skipped.
      if (filledHeight != 0)
        drawSprite(8, 1, 0, 7, offsetY + filledHeight); 
      drawGraphics.setClip(0, 0, 128, 128);
      drawSprite(8, 4, 0, 7, offsetY);
    }

 static final void updateMeterAnimation() throws Exception {
  if (frozen)
        return;
      // Confirming at exactly 100 marks the result as done. The actor sprite starts 20 px above
      // the active actor (5120 = 20 << 8).
      if (keyStates[5] == 1) {
        if (bossState == 100)
          bossDone = true; 
        setScene(4);
        actorSprite.flags &= ~0x80;
        actorX = activeActor.posX;
        playY = activeActor.posY - 5120;
        actorSprite.setAnimation(0);
        return;
      } 
      // Cancelling stage 16 on a type-9 actor moves back to stage 14 and turns the camera on
      // again.
      if (keyStates[6] < 0) {
        if (stage == 16 && activeActor.type == 9) {
          stage = 14;
          setViewTarget(1, null, 2, 0, 0);
          cameraMode = Math.abs(cameraMode);
        } 
        resetScene();
        bossState = -1;
        return;
      } 
      // the meter swings back and forth, faster near the top
      bossState += bossStep * (actionCount + 12 * bossState / 100);
      // The value is clamped to the ends and the step sign flips, so the meter bounces between 0
      // and 100.
      if (bossState >= 100) {
        bossState = 100;
        bossStep *= -1;
      } else if (bossState <= 0) {
        bossState = 0;
        bossStep *= -1;
      } 
    }

    /**
     * true saves and false loads. Both use one 127-byte record, record 1, in store "Dogz". They
     * return false on any exception, or when loading finds no record.
     */
    static final boolean persistGame(boolean option) {
      if (option) {
        byte[] rec;
        try {
          // Layout: 11 stat values at 0, 11 timers at 44, statusTick at 88, save time at 92,
          // single-byte settings at 100-106, bestTime at 108, bestCount at 116, name at 120-124,
          // packed bits at 125, continue marker at 126.
          rec = new byte[127];
          RecordStore rs = RecordStore.openRecordStore("Dogz", true);
          int i;
          for (i = 0; i < 11; i++) {
            Util.writeInt(rec, 0 + i * 4, Actor.statValues[i]);
            Util.writeInt(rec, 44 + i * 4, Actor.statTimers[i]);
          } 
          Util.writeInt(rec, 88, Actor.statusTick);
          Util.writeLong(rec, 92, System.currentTimeMillis());
          rec[100] = (byte)difficulty;
          rec[101] = (byte)(musicOn ? 1 : 0);
          rec[102] = (byte)(inMenu ? 1 : 0);
          rec[103] = (byte)(finalStage ? 1 : 0);
          rec[104] = flagBytes[4];
          // checkpoint and coinCount keep only their low 8 bits. They are read back unsigned, from
          // 0 to 255.
          rec[105] = (byte)checkpoint;
          rec[106] = (byte)coinCount;
          Util.writeInt(rec, 108, bestTime);
          Util.writeInt(rec, 116, bestCount);
          // Each of the four fields must stay within 0..3, or it spills into its neighbour's bits.
          rec[125] = (byte)(bonusCount << 6 | combatShield << 4 | optionBitsB << 2 | keyCount);
          if (canContinue && Actor.statLevels[6] == -3 && 
            Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
            int j;
            // A zero result stores 1 and any other stores 3. Any value other than -1 turns
            // canContinue on when loaded.
            if ((j = Util.random(0, 2)) == 0) {
              j = 1;
            } else {
              j = 3;
            } 
            rec[126] = (byte)j;
          } else {
            rec[126] = -1;
          } 
          byte[] playerNameBuffer = playerName.getBytes();
          // The name is cut to 5 characters and padded with spaces. Loading trims it, so trailing
          // spaces are lost.
          for (i = 0; i < 5; i++) {
            if (i < playerName.length()) {
              rec[120 + i] = playerNameBuffer[i];
            } else {
              rec[120 + i] = 32;
            } 
          } 
          // The first save adds the record; later saves overwrite record 1.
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
          Object unusedRef = null;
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
            Actor.statValues[i] = Util.readInt(rec, 0 + i * 4);
            Actor.statTimers[i] = Util.readInt(rec, 44 + i * 4);
            Actor.updateLevel(i);
          } 
          Actor.statusTick = Util.readInt(rec, 88);
          long lastCloseTime = Util.readLong(rec, 92);
          long millisSinceClose = System.currentTimeMillis() - lastCloseTime;
          difficulty = rec[100];
          musicOn = (rec[101] != 0);
          inMenu = (rec[102] != 0);
          finalStage = (rec[103] != 0);
          flagBytes[4] = rec[104];
          checkpoint = rec[105] & 0xFF;
          stage = checkpoint;
          coinCount = rec[106] & 0xFF;
          bestTime = Util.readInt(rec, 108);
          bestCount = Util.readInt(rec, 116);
          bonusCount = rec[125] >> 6 & 0x3;
          combatShield = rec[125] >> 4 & 0x3;
          optionBitsB = rec[125] >> 2 & 0x3;
          keyCount = rec[125] & 0x3;
          alertTimer = rec[126];
          if (alertTimer != -1)
            canContinue = true; 
          for (i = 0, playerName = ""; i < 5; i++)
            playerName += (char)rec[120 + i]; 
          playerName = playerName.trim();
          // If the clock reads earlier than the saved time, no elapsed time is applied.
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
  actionType = mode;
}

static final void setLeaderAndFollower(Actor leader, Actor follower) {
  enemyActorA = leader;
  enemyActorB = follower;
}

/**
 * Links are stacked upward from the leader, 5 px apart.
 */
static final void fillTrail(int length) {
  int startX = enemyActorA.posX;
  int startY = enemyActorA.posY;
  
  for (int i = 0; i < length; i++) {
    chainX[i] = startX;
    chainY[i] = startY - (i * 5 << 8);
  } 
}

// true when the trail's last link lies on one of the two target tiles
static final boolean trailAtTarget() {
  // Links hold fixed point, so >> 8 >> 4 gives 16 px tiles. Index 11 is the last link.
  int tileX = chainX[11] >> 8 >> 4;
  int tileY = chainY[11] >> 8 >> 4;
  if (tileX == Actor.targetTileX && tileY == Actor.targetTileY || tileX == Actor.exitTileX && tileY == Actor.exitTileY) {
    return true;
  }
  return false;
}

static final void updateTrailHead() throws Exception {
  if (enemyActorA == null) {
    return;
  }
  int direction = enemyActorA.direction;
  // The head sits one pixel from the leader in its facing direction. The player also gets the
  // extra per-direction offset.
  int headX = enemyActorA.posX + (directionOffsets[(direction << 1) + 0] << 8);
  int headY = enemyActorA.posY + (directionOffsets[(direction << 1) + 1] << 8);
  if (player != null && enemyActorA == player) {
    headX = enemyActorA.posX + (directionOffsets[(direction << 1) + 0] << 8) + (playerTrailOffsets[(direction << 1) + 0] << 8);
    headY = enemyActorA.posY + (directionOffsets[(direction << 1) + 1] << 8) + (playerTrailOffsets[(direction << 1) + 1] << 8);
  }
  // If the head has not moved, the chain is left as it is.
  if (chainX[0] == headX && chainY[0] == headY) {
    return;
  }
  chainX[0] = headX;
  chainY[0] = headY;
  updateTrail(0, 11, 1);
}

// pulls each link towards the previous one, keeping a fixed link length
static final void updateTrail(int from, int to, int step) throws Exception {
  // The loop stops at i == to, so to must be reachable by step. Index i + step is written, so the
  // pass touches up to index to.
  for (int i = from; i != to; i += step) {
    int x = chainX[i];
    int y = chainY[i];
    int dx = chainX[i + step] - x;
    int dy = chainY[i + step] - y;
    int scaledDx = dx << 8;
    int scaledDy = dy << 8;
    // Small differences count as zero, so nearly aligned links snap onto the axis.
    if (Math.abs(scaledDx) <= 512) {
      scaledDx = 0;
    }
    if (Math.abs(scaledDy) <= 512) {
      scaledDy = 0;
    }
    // Angles use 256 steps. y is negated because screen y grows downward.
    int angle = Util.angle(scaledDx, -scaledDy) & 0xff;
    chainX[i + step] = x + Util.cos(angle) * 5;
    chainY[i + step] = y + Util.sin(angle) * 5 * -1;
  }
}

static final void drawTrail(int count, int offsetX, int offsetY, int focusX, int focusY) {
  int unusedA = 0;
  int unusedB = 0;
  int unusedC = 0;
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
  int direction = readDirection();
  // A confirm press with the two sprites overlapping starts the pull; otherwise direction input
  // steers the target.
  if (keyStates[5] < 0 && !targetActor.isBusy()) {
    if (spritesOverlap(player.sprites[0], targetActor.sprites[0])) {
      Actor.actionId = -1;
      Actor.startAction(31);
      setScene(-1);
      pullerActor.direction = 0;
      runScript(28, 0);
      return;
    }
  } else if (direction != -1) {
    targetActor.setDirection(direction, true);
    idleTimer = 100;
  }
}

static final void updateTug() {
  int scored = 0;
  Actor anchor = anchorActor;
  Actor puller = pullerActor;
  // The range runs from 10 px behind to 18 px ahead of the anchor, mirrored by its facing.
  int minX = anchor.posX + (anchor.direction == 2 ? -2560 : -4608);
  int maxX = anchor.posX + (anchor.direction == 2 ? 4608 : 2560);
  // One stroke moves 16 px per frame. Direction 2 or 3 is set only when starting from the opposite
  // end, so only full end-to-end strokes count.
  if (keyStates[3] > 0 && !puller.isBusy()) {
    puller.velocityX = -4096;
    if (puller.posX == maxX) {
      puller.direction = 2;
    } else {
      puller.direction = 0;
    }
  } else if (keyStates[4] > 0 && !puller.isBusy()) {
    puller.velocityX = 4096;
    if (puller.posX == minX) {
      puller.direction = 3;
    } else {
      puller.direction = 0;
    }
  }
  if (puller.posX + puller.velocityX < minX) {
    puller.posX = minX;
    puller.velocityX = 0;
    if (puller.direction == 2) {
      // pullCount stops at 24. An effect spawns on every second count.
      pullCount = pullCount == 24 ? 24 : pullCount + 1;
      scored = (pullCount & 1) == 0 ? 1 : 0;
    }
  }
  if (puller.posX + puller.velocityX > maxX) {
    puller.posX = maxX;
    puller.velocityX = 0;
    if (puller.direction == 3) {
      pullCount = pullCount == 24 ? 24 : pullCount + 1;
      scored = (pullCount & 1) == 0 ? 1 : 0;
    }
  }
  if (scored != 0) {
    spawnEffect(19, 0 + Util.random(0, 2), 12, Util.random(minX - 1280, maxX + 1280), anchor.posY, 0, 0, 0, 0);
  }
  if (pullCount == 24) {
    Actor.startAction(77);
    Actor.actionId = 20;
    player.setState(1, 2);
    player.counters[0] = 15;
    targetActor.setState(0, -1);
    resetInput();
    roundScore = 0;
    roundResult = -1;
    Actor.setTimer(4, 10000);
    runScript(29, 0);
  }
}

static final void paintProgress() {
  drawGraphics.setClip(0, 0, 128, 128);
  drawGraphics.setColor(10010840);
  drawGraphics.fillRect(37, 96, 44, 20);
  drawGraphics.setColor(16777215);
  drawGraphics.drawRect(37, 96, 44, 20);
  activeSprite.sprite = animations[5];
  activeSprite.x = 0;
  activeSprite.y = 0;
  activeSprite.setAnimation(1);
  int[] bounds = activeSprite.getBounds();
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
  // Example: a 32 px bar at pullCount 12 fills 16 px.
  if ((filledWidth = clipW * pullCount / 24) != 0) {
    drawGraphics.setClip(clipX + 46, clipY + 108, filledWidth, clipH);
    drawSprite(5, 2, 0, 46, 108);
  }
  drawGraphics.setClip(0, 0, 128, 128);
  if (cooldown != 10 && cooldown != 11) {
    drawSprite(18, 2, 0, 61, 100);
    return;
  }
  gaugeSprite.sprite = animations[18];
  // Fixed point for 88 and 145 px.
  gaugeSprite.x = 22528;
  gaugeSprite.y = 37120;
  gaugeSprite.setAnimation(3);
  gaugeSprite.draw(drawGraphics);
  gaugeSprite.advance();
}

static final void setScreen(int newScreen) {
  screen = newScreen;
  // Entering any of these screens resets waitTimer to -1.
  if (newScreen == 33 || newScreen == 35 || newScreen == 36 || newScreen == 34 || newScreen == 16 || newScreen == 24 || newScreen == 18 || newScreen == 20
      || newScreen == 12 || newScreen == 14) {
    waitTimer = -1L;
  }
}
}
