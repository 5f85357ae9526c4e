import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static int screen;
    static boolean paused;
    static int downloadMode;
    static int mapWidth;
    static Image bgImage;
    static int cooldown;
    static boolean inMenu;
    static char[] charTable;
    static StringBuffer textBuffer;
    static Sprite font;
    static int difficulty;
    static boolean musicOn;
    static SpriteNode activeSprite;
    static int flags;
    static int jumpTimer;
    static int selectedIndex;
    static byte[] attrData;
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
    static int cursorX;
    static boolean busy;
    static boolean hasIcon;
    static SpriteNode effectSprite2;
    static int stage;
    static int checkpoint;
    static boolean alertOn;
    static boolean pauseRequested;
    static int bestScore;
    static SpriteNode bannerSprite;
    static int cameraMode;
    static int cameraY;
    static Actor focusActor;
    static int facingDir;
    static String playerName;
    static SpriteNode cursor;
    static SpriteNode[] sprites;
    static int arrowState;
    static boolean exitRequested;
    static int currentLevel;
    static int nextLevel;
    static int idleTimer;
    static Actor bulletActorA;
    static Actor player;
    static Actor currentDialog;
    static Actor actor;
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
    static int tick;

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

        // For types below 5, alertTimer2 is a delay. Each frame returns here without drawing until
        // it passes -1, and then the box appears.
        if (alertTimer2 >= 0) {
            // While screen is 35 or 36, the timers in this method hold and keys are ignored.
            if (screen != 35 && screen != 36) {
                --alertTimer2;
            }
            if (alertTimer2 == -1) {
                if (facingDir == 0) {
                    if (!AudioPack.isSupported(1, true)) {
                        AudioPack.playClip(1, 13, 1, 100, 0);
                    }
                    facingDir = 1;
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

            // The dialog draws over the full 128 x 128 screen, not over the play area that popups
            // clip to.
            drawGraphics.setClip(0, 0, 128, 128);
            // Opening and closing animation step of the dialog box
            int step;
            // Opening runs dialogTimer down to 0, so from 3 the steps are 0, 1, 2, 3. Closing uses
            // dialogTimer directly as it counts to -1, so the steps are 3, 2, 1, 0. Steps 0 and 1
            // draw shrunken frames, and input is read only from step 2 on.
            if (blinkPhase == 0) {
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
                    // In this method boxWidth holds the box height; step 1 draws a third of it.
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
                    int rowStep = (font.heights[0] & 255) * 2;
                    if (dialogType == 9) {
                        drawBox(26, 75 + rowStep / 2, 76, 12, 16298128, false);
                    } else {
                        drawBox(26, 75 + dialogRow * rowStep, 76, 11, 16298128, false);
                    }
                } else {
                    int color = 16777215;
                    if (facingDir == 1 && (tick & 2) == 0) {
                        color = 16645041;
                    }

                    drawBox(3, 24, 122, boxWidth, color, false);
                }

                int textX = 64;
                // This centres the text vertically in the box that starts at y 24.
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

                font.setStyle(1);
                if (currentLevel == 6) {
                    textY = 40 + boxWidth / 2 - 30;
                }

                if (ammo != -1 && choiceB != -1) {
                    drawSprite(ammo, choiceB, 0, textX, textY - 8);
                    activeSprite.paletteIndex = 0;
                    // The text moves down a quarter of the box height to make room for the sprite
                    // above it.
                    textY += boxWidth / 4;
                }

                font.drawTextBlock(drawGraphics, currentText, textX, textY, anchor);
                if (dialogType == 1) {
                    if (screen != 35 && screen != 36) {
                        if (keyStates[1] < 0) {
                            // Up and down wrap around. With dialogLines 3, moving up from row 0
                            // lands on row 2.
                            dialogRow = dialogRow == 0 ? dialogLines - 1 : dialogRow - 1;
                            if (messageId == 79) {
                                arrowState = dialogRow == 0 ? 0 : 2;
                                bulletActorA.sprites[0].paletteIndex = dialogRow == 0 ? 0 : 2;
                                bulletActorA.sprites[1].paletteIndex = dialogRow == 0 ? 0 : 2;
                            }
                        } else if (keyStates[2] < 0) {
                            dialogRow = dialogRow == dialogLines - 1 ? 0 : dialogRow + 1;
                            if (messageId == 79) {
                                arrowState = dialogRow == dialogLines - 1 ? 2 : 0;
                                bulletActorA.sprites[0].paletteIndex = dialogRow == dialogLines - 1 ? 2 : 0;
                                bulletActorA.sprites[1].paletteIndex = dialogRow == dialogLines - 1 ? 2 : 0;
                            }
                        } else if (keyStates[5] < 0) {
                            setIdle();
                            if (currentLevel == 6) {
                                dialogTimer = 0;
                                // Row 0 on message 84 starts a new game at stage 1 and saves it;
                                // the other cases open name entry.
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
                    int lineHeight = font.heights[0] & 255;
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
                                    // An empty name is replaced by string 83.
                                    if (playerName == "" || playerName.length() == 0) {
                                        playerName = AudioPack.getString(83);
                                    }

                                    showDialog(1, 84, 85, 2, -1, 1, -1, -1);
                                }
                            } else {
                                // Going down cycles A, space, Z, Y; going up cycles Z, space, A,
                                // B. Any other character just steps by one.
                                if (charTable[dialogRow] == 'A') {
                                    charTable[dialogRow] = ' ';
                                } else if (charTable[dialogRow] == ' ') {
                                    charTable[dialogRow] = 'Z';
                                } else {
                                    charTable[dialogRow]--;
                                }

                                textChanged = true;
                                cursorMoved = true;
                            }
                        } else {
                            if (charTable[dialogRow] == 'Z') {
                                charTable[dialogRow] = ' ';
                            } else if (charTable[dialogRow] == ' ') {
                                charTable[dialogRow] = 'A';
                            } else {
                                charTable[dialogRow]++;
                            }

                            textChanged = true;
                            cursorMoved = true;
                        }
                    }

                    if (textChanged) {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(charTable);
                    }

                    // The cursorX <= 0 test forces a first measurement before any key is pressed.
                    if (cursorMoved || cursorX <= 0) {
                        font.measureText(textBuffer.toString());
                        int textWidth = Sprite.baseWidth;
                        int offset = 0;

                        // The name is drawn centred at x 64, so its left edge is 64 - textWidth /
                        // 2. offset adds up the advance of each character before the cursor. A
                        // glyph's advance is its frame width minus glyphs[(glyph << 2) + 1] plus
                        // glyphs[1]; a space's advance is frameWidths[0] + glyphs[1] - 1.
                        // Characters below space add nothing.
                        for (int i = 0; i <= dialogRow; i++) {
                            char letter = charTable[i];
                            if (letter > ' ') {
                                int glyph = font.charIndex[letter] & 255;
                                int frame = font.glyphs[glyph << 2] & 255;
                                if (i == dialogRow) {
                                    // boxX is reused here to hold the width of the character under
                                    // the cursor.
                                    boxX = (font.frameWidths[frame] & 255) - font.glyphs[(glyph << 2) + 1];
                                } else {
                                    offset += (font.frameWidths[frame] & 255) - font.glyphs[(glyph << 2) + 1] + font.glyphs[1];
                                }
                            } else if (letter == ' ') {
                                if (i == dialogRow) {
                                    boxX = font.frameWidths[0] & 255;
                                } else {
                                    offset += (font.frameWidths[0] & 255) + font.glyphs[1] - 1;
                                }
                            }
                        }

                        // For example, a 40-pixel name with 12 pixels before the cursor puts the
                        // cursor at 64 - 20 + 12 = 56.
                        cursorX = 64 - textWidth / 2 + offset;
                    }

                    int lineHeight = font.heights[0] & 255;
                    int nameY = 75 + lineHeight + lineHeight / 2;
                    font.drawText(drawGraphics, textBuffer.toString(), 64, nameY, 3);
                    // The cursor shows for two frames out of every four, and only on screen 33.
                    if (tick % 4 < 2 && screen == 33) {
                        drawSprite(6, 28, 0, cursorX + 2, nameY + lineHeight / 2 + 2);
                    }
                } else if (dialogType == 2) {
                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        nextLevel = 3;
                        setIdle();
                    }
                } else if (dialogType == 0) {
                    // choiceCount is the number of pages left. The arrow shows on 3 of every 6
                    // frames while more than one page remains.
                    if (choiceCount > 1 && tick % 6 > 2) {
                        font.drawText(drawGraphics, ">", 115, 14 + boxWidth, 20);
                    }

                    if (screen != 35 && screen != 36 && keyStates[5] < 0) {
                        --choiceCount;
                        ammo = -1;
                        choiceB = -1;
                        if (choiceCount == 0) {
                            setIdle();
                        } else {
                            ++messageId;
                            currentText = AudioPack.getString(messageId);
                            currentText = expandPipes(currentText);
                            currentText = wrapText(currentText, 116);
                            int lineCount = countLines(currentText);
                            // The height is lines times line height plus 5, with a minimum of 48.
                            // Five 10-pixel lines give 55; three give 48.
                            int height = lineCount * font.heights[0];
                            height += 5;
                            if (height > 48) {
                                boxWidth = height;
                            } else {
                                boxWidth = 48;
                            }

                            if (messageId == 37) {
                                // A set jumpTimer makes the close below set flags to 127 instead
                                // of OR-ing in 11.
                                jumpTimer = 1;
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
                            setIdle();
                            dialogTimer = 0;
                            runScriptEntry(30, 0);
                            // The stage advances only from 27, and the checkpoint moves with it.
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
                        // Type 3 closes at once on its last page, skipping the closing steps, and
                        // its pages are not passed through expandPipes.
                        if (choiceCount == 0) {
                            if (effectSprite2 != null) {
                                effectSprite2.frameIndex = -1;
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
                            int height = lineCount * font.heights[0];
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

            // Opening counts down to 0 and stays there. Closing keeps counting to -1, which shuts
            // the dialog.
            if (blinkPhase == 0 && dialogTimer > 0 || blinkPhase == 1 && dialogTimer >= 0) {
                if (screen != 35 && screen != 36) {
                    --dialogTimer;
                }

                // An exit is requested only at the end of a closing run, for types other than 0,
                // and only when nextLevel is not -1.
                if (blinkPhase == 1 && dialogTimer < 0 && dialogType != 0 && nextLevel != -1) {
                    exitRequested = true;
                }

                if (dialogTimer < 0) {
                    // This undoes the sign flip that setViewTarget applies while a dialog is open,
                    // so drawView shows the view again.
                    if (cameraMode < 0) {
                        cameraMode = -cameraMode;
                    }

                    facingDir = -1;
                    // A pending stage advance is applied on close; the checkpoint follows only if
                    // pauseRequested is set.
                    if (alertOn) {
                        ++stage;
                        alertOn = false;
                        if (pauseRequested) {
                            checkpoint = stage;
                            pauseRequested = false;
                        }
                    }

                    if (jumpTimer > -1) {
                        flags = 127;
                        jumpTimer = -1;
                    } else {
                        flags |= 11;
                    }

                    setScreen(33);
                    paused = false;
                }

            }
        }
    }

    /**
     * The box is filled width by height, but the outline edges sit at x + width and y + height, so
     * the frame is one pixel larger in each direction. withBar paints a 15-pixel strip on the
     * left.
     */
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

    /**
     * The three fills leave a cornerWidth by cornerHeight notch at the top left, where frame style
     * of sprite 30 is drawn. Style 3 doubles the right and bottom edges.
     */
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

    /**
     * A hint shows only when no popup or dialog delay is running and busy is false. Count -1
     * anchors it to the actor.
     */
    static final void showHint(int message) {
        if (alertTimer2 == -1 && !busy) {
            openDialog(8, message, -1);
        }
    }

    static final void showPopupAt(int message, int x, int y, int duration) {
        if ((alertTimer2 == -1 || message == 148 || currentLevel == 5) && !busy) {
            // openDialog does nothing while alertTimer2 is not -1, except on level 5 or for
            // message 96. Clearing it here is what lets message 148 replace a popup that is still
            // showing.
            alertTimer2 = -1;
            openDialog(8, message, 0);
            // This centres the box on x with its top 7 pixels above y.
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            // This replaces the 5-frame lifetime that openDialog sets for type 8.
            alertTimer2 = duration;
        }
    }

    static final void showTextAt(String text, int x, int y, int duration) {
        if ((alertTimer2 == -1 || currentLevel == 5) && !busy) {
            currentText = text;
            // Message -2 takes neither text branch in openDialog, so the text assigned just above
            // is kept.
            openDialog(8, -2, 0);
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            alertTimer2 = duration;
        }
    }

    static final void showAlertAt(int message, int x, int y, int duration) {
        if ((alertTimer2 == -1 || message == 148 || currentLevel == 5) && !busy) {
            // This is set before openDialog so the measured width gets the extra 16 pixels for the
            // icon.
            hasIcon = true;
            alertTimer2 = -1;
            openDialog(8, message, 0);
            boxX = x - boxWidth / 2;
            boxY = y - 7;
            alertTimer2 = duration;
        }
    }

    /**
     * Calls are ignored while busy, and while alertTimer2 is running unless on level 5 or for
     * message 96. Message -1 shows the player name; any other negative id keeps currentText.
     */
    static final void openDialog(int type, int message, int count) {
        if (alertTimer2 == -1 || currentLevel == 5 || message == 96) {
            if (!busy) {
                dialogTimer = -1;
                dialogType = type;
                messageId = message;
                choiceCount = count;
                if (message > -1) {
                    currentText = AudioPack.getString(message);
                } else if (message == -1) {
                    currentText = playerName + "!";
                    // The text is padded to at least 6 characters, so "AL" becomes "AL!" plus 3
                    // spaces.
                    if (playerName.length() < 5) {
                        currentText = currentText + "     ".substring(0, 5 - playerName.length());
                    }
                }

                font.measureText(currentText);
                // There are 16 pixels of margin around the measured text, and 16 more with an
                // icon.
                boxWidth = Sprite.baseWidth + 16;
                if (hasIcon) {
                    boxWidth += 16;
                }

                if (dialogType == 5) {
                    // Sprite offsets are fixed point with 8 fraction bits, so >> 8 gives pixels.
                    boxX = actor.sprites[0].offsetX >> 8;
                    boxY = actor.sprites[0].offsetY >> 8;
                    alertTimer2 = 20;
                } else if (dialogType == 7) {
                    // Elements 2 and 1 of these bounds are in the same fixed point.
                    int[] bounds = sprites[choiceCount].getFixedPixels();
                    boxX = (bounds[2] >> 8) - 8;
                    boxY = (bounds[1] >> 8) + 20;
                    alertTimer2 = 20;
                } else if (dialogType == 8) {
                    if (choiceCount == -1) {
                        boxX = actor.sprites[0].offsetX >> 8;
                        boxY = actor.sprites[0].offsetY >> 8;
                    }

                    // For types 5, 7 and 8, alertTimer2 is the lifetime in frames. For the other
                    // types, the 10 below is the delay before the box opens.
                    alertTimer2 = 5;
                } else {
                    alertTimer2 = 10;
                    if (count == 0) {
                        boxX = (currentDialog.sprites[0].offsetX >> 8) - 84;
                        boxY = (currentDialog.sprites[0].offsetY >> 8) - 66;
                    } else if (count == 1) {
                        // With facing 2, the box's left edge is 75 pixels left of bulletActorA.
                        // Otherwise its right edge is 75 pixels to the right.
                        if (bulletActorA.facing == 2) {
                            boxX = (bulletActorA.sprites[0].offsetX >> 8) - 75;
                        } else {
                            boxX = (bulletActorA.sprites[0].offsetX >> 8) + 75 - boxWidth;
                        }

                        boxY = (bulletActorA.sprites[0].offsetY >> 8) - 54;
                    } else {
                        boxX = player.sprites[0].offsetX >> 8;
                        boxY = player.sprites[0].offsetY >> 8;
                    }

                }
            }
        }
    }

    /**
     * Only a type 8 popup is cleared; other types keep running.
     */
    static final void resetPrompt() {
        if (dialogType == 8) {
            dialogType = -1;
            alertTimer2 = -1;
            choiceCount = 0;
            hasIcon = false;
        }
    }

    static final void updatePopup() {
        // While frozen on levels 0, 1 and 3, type 7 and 8 popups neither count down nor draw.
        if ((dialogType == 8 || dialogType == 7) && frozen && (currentLevel == 0 || currentLevel == 1 || currentLevel == 3)) {
            return;
        }

        if (--alertTimer2 == 0) {
            if (jumpTimer > -1) {
                flags = 127;
                jumpTimer = -1;
            }

            int tile = 0;
            byte attr = 0;
            if (actor != null) {
                tile = tileAt(actor.posX, actor.posY);
            }

            if (attrData != null) {
                attr = attrData[selectedIndex];
            }

            // A type 8 popup with choiceCount -1 is kept while cooldown is 0 or 8 and the tile
            // under the actor equals messageId - 99 (tile 3 for message 102, tile 6 for 105),
            // unless attrData[selectedIndex] equals messageId - 108. With cooldown 1, any popup is
            // kept while that attribute equals messageId - 108.
            if ((dialogType != 8 || choiceCount != -1 || cooldown != 0 && cooldown != 8 || tile <= 2 || tile - 3 != messageId - 102 || attr == messageId - 108)
                    && (cooldown != 1 || attr != messageId - 108)) {
                // The type is read before dialogType is cleared, because the script call below
                // depends on the old type.
                boolean wasType5 = dialogType == 5;

                dialogType = -1;
                alertTimer2 = -1;
                choiceCount = 0;
                hasIcon = false;
                // Only a closing type 5 popup with a message runs script entry 12.
                if (wasType5 && messageId != -1) {
                    runScriptEntry(12, 0);
                }
                return;
            }

            // Keeping the popup sets the timer to 1, so the next frame counts to 0 again and
            // repeats the check.
            alertTimer2 = 1;
        }

        // The alternate clip is used only when both its width and height are non-zero.
        if (altClipW != 0 && altClipH != 0) {
            drawGraphics.setClip(altClipX, altClipY, altClipW, altClipH);
        } else {
            drawGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
        }

        font.setStyle(1);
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
            font.drawTextBlock(drawGraphics, currentText, textX, textY, 3);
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
                int[] bounds = sprites[choiceCount].getFixedPixels();
                boxX = (bounds[2] >> 8) - 8;
                boxY = (bounds[1] >> 8) + 20;
                placement = 2;
            } else {
                if (dialogType == 8 && choiceCount == -1) {
                    if (cooldown == 1) {
                        boxX = cursor.offsetX >> 8;
                        boxY = (cursor.offsetY >> 8) - 11;
                    } else {
                        boxX = actor.sprites[0].offsetX >> 8;
                        boxY = actor.sprites[0].offsetY >> 8;
                    }
                }

                placement = 2;
                if (altClipW == 0 && altClipH == 0) {
                    // A box above the anchor sits 35 pixels over it. If that plus 20 would cross
                    // the top of the area, the box goes below instead.
                    if (boxY - 35 - 20 < areaY) {
                        if (boxY + 14 + 15 > areaY + areaHeight) {
                            offsetY = Math.abs(boxY - (areaHeight - 15));
                        }
                        placement = 0;
                    }

                    // Running past the right edge shifts the box left and makes placement odd.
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

            // Type 8 popups placed by coordinates (choiceCount 0) are drawn exactly at boxX, boxY
            // with no offset.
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
                // edgeDir is 1 for an upward arrow and -1 for a downward one; it moves where the
                // arrow's outline starts.
                edgeDir = 1;
            } else if (placement == 1) {
                // The default left shift is 38 pixels, which keeps the arrow at the box's right
                // end near the anchor.
                offsetX = offsetX == 0 ? -38 : offsetX;
                offsetY = offsetY == 0 ? 14 : offsetY;
                arrowX = boxX + offsetX + boxWidth - 10;
                arrowEndX = arrowX - 10;
                arrowBaseY = boxY + offsetY + 1;
                arrowTipY = boxY + offsetY - 10;
                edgeDir = 1;
            } else if (placement == 2) {
                offsetX = 0;
                // For an anchor at y 100, the box spans 65 to 80 and the arrow runs from 80 down
                // to 90.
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
                // The icon changes frame every two ticks. The text moves 8 pixels right to stay
                // centred in the wider box.
                drawSprite(34, 0, tick % 4 >> 1, boxX + offsetX + 8 + 8, textY);
                textX += 8;
            }

            font.drawTextBlock(drawGraphics, currentText, textX, textY, 3);
        }

    }

    static final void setViewTarget(int mode, Actor target, int x, int y, int frame) {
        if (focusActor != null) {
            focusActor = null;
        }

        int targetX = 0;
        int targetY = 0;
        if (mode == 1) {
            // + binds tighter than <<, so x = 2 gives (16 + 68) << 8, which is 84 pixels in fixed
            // point.
            targetX = 16 + 34 * x << 8;
            targetY = 42240;
        } else if (mode == 2) {
            focusActor = target;
            targetX = focusActor.sprites[0].offsetX;
            targetY = focusActor.sprites[0].offsetY;
        } else if (mode == 3) {
            // Tile coordinates are converted at 16 pixels per tile, then to fixed point.
            targetX = x << 4 << 8;
            targetY = y << 4 << 8;
        } else if (mode == 4) {
            // In mode 4, x is stored without conversion.
            targetX = x;
            targetY = 0;
        } else if (mode == 6 || mode == 7) {
            targetX = x << 8;
            targetY = y << 8;
        }

        // bestScore holds the target x here.
        bestScore = targetX;
        cameraY = targetY;
        cameraMode = mode;
        // Hidden while a dialog or popup is open; re-enabled when it closes
        if ((alertTimer2 > 0 || dialogType != -1) && dialogType < 5) {
            cameraMode = -cameraMode;
        }

        bannerSprite.setFrame(0 + frame);
    }

    static final void clearView() {
        if (focusActor != null) {
            focusActor = null;
        }

        // Mode 0 stops drawView until setViewTarget is called again.
        cameraMode = 0;
    }

    static final void drawView(int layer, int x, int y, boolean relative) {
        // Negative modes (hidden during dialogs) and mode 0 draw nothing.
        if (cameraMode > 0) {
            // Modes 1, 6 and 7 draw on every layer except 0; other modes draw on every layer
            // except 1.
            if ((cameraMode != 1 && cameraMode != 6 && cameraMode != 7 || layer != 0)
                    && (cameraMode == 1 || cameraMode == 6 || cameraMode == 7 || layer != 1)) {
                bannerSprite.offsetX = x;
                bannerSprite.offsetY = y;
                if (cameraMode == 1) {
                    // Mode 1 resets the clip to the full 128 x 128 screen.
                    drawGraphics.setClip(0, 0, 128, 128);
                }

                if (relative) {
                    bannerSprite.draw(drawGraphics);
                } else {
                    bannerSprite.drawFixed(drawGraphics);
                }

                // The frame advances once for each call that draws.
                bannerSprite.advanceFrame();
            }
        }
    }
}
