package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: paints the current game state each frame and passes the
// soft-key labels on to the view.
public class GameScreen extends FullScreenBase implements Runnable {

    public static short originX;

    public static short originY;

    public static final byte gridWidth = 9;

    public static byte cellWidth;

    public static byte cellHeight;

    public static byte[] spriteWidths;

    public static byte[] spriteHeights;

    public byte[] bombRow;

    public BoardRenderer board;

    public main game;

    public boolean redraw;

    public boolean initialized;

    public boolean needsRedraw;

    public Thread gameThread;

    public byte[][] blockedMap;

    public byte[][] bulletFrames;

    public static Image[] actorSheets;

    public byte[] spriteType;

    public byte[] cellY;

    public short[] offsetY;

    public int[] frameIndex;

    public byte[][][] animFrames;

    public byte flags;

    public byte playerIndex;

    public byte entityCount;

    public byte defaultDir;

    public byte bubbleMarker;

    public byte pieceMarker;

    public byte[] entityKinds;

    public byte[] entityIndices;

    public static Image pickupSheet;

    public byte[] actorX;

    public byte[] actorY;

    public byte[] actorKinds;

    public byte menuIndex;

    public byte inputState;

    public byte gameState;

    public byte exitCode;

    public static final byte STATE_PLAYING = 0;

    public byte animFrame;

    public short countdown;

    public static Image[] cellImages;

    public byte[] effectRow;

    public byte[] effectCol;

    public byte[] effectFrame;

    public byte[] effectKind;

    public byte[] dirtyMask;

    public Image boxPartsImage;

    public boolean dialogActive;

/**
 * Paints one frame. Each non-playing state draws its own screen, refreshes the soft-key text and
 * returns early. Only the playing state falls through to the board, effects, actors, entities, HUD
 * and dialog box. Every path ends by comparing the soft-key labels with the last ones drawn.
 */
public final void paint(Graphics graphics) {

        // Scans the top two rows of every column (9 columns by rows 0 and 1). Any non-zero
        // blockedMap cell there forces the HUD band to be repainted this frame.
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < 2; j++) {
                if (blockedMap[i][j] != 0) {
                    needsRedraw = true;
                }
            }
        }

        if (needsRedraw) {
            // Marks the whole top band (9 columns by 2 rows) as occupied, so the later isOccupied
            // checks repaint effects and actors lying under it.
            markOccupied(0, 0, gridWidth, 2);
        }

        // Both labels start each frame as "". A state that sets no label therefore shows blank
        // soft keys. A state that does set one overrides these blanks further down.
        game.levelSelectScreen.rightText    = "";
        game.levelSelectScreen.leftText     = "";
        // While playing, "Pause" is offered only when no dialog is open. With a dialog open the
        // label is set to "" instead.
        if (gameState == STATE_PLAYING && !dialogActive) {
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Pause");

        }
        else if (gameState == STATE_PLAYING && dialogActive) {
            game.levelSelectScreen.setSoftKeyLabel(graphics, "");
        }




        // States 19 and 21 return before the one-shot clearScreen below. A pending clear is
        // therefore kept until a later frame reaches it.
        if (gameState == 19) {
            drawCountdown(graphics);
            // Requests another paint on the next pass. Only states 19 and 21 set this flag here.
            redraw = true;
            // Label change detection: a null label is skipped, and a label equal to the last one
            // drawn leaves its flag alone. The changed flags are only ever set in this method,
            // never cleared. While either flag stays true, both labels are passed to TextRenderer
            // on every frame.
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                // With swapped soft keys the right text goes in the first slot, mirroring the
                // labels onto the opposite keys.
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 21) {
            drawWinScreen(graphics);
            redraw = true;
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        // One-shot clear: it runs once after initialized is set and is then disarmed. It runs
        // before every state screen below, so each one is painted on a cleared canvas.
        if (initialized) {
            clearScreen(graphics);
            initialized = false;
        }

        if (gameState == 2) {
            drawLevelResult(graphics);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 29) {
            drawContinueMenu(graphics);
            // The countdown label is set only on the frame where countdown is exactly 100. On
            // other values the label keeps the "" assigned at the top.
            if (countdown == 100) {
                game.levelSelectScreen.setSoftKeyLabel(graphics, TextStrings.countdownLabel);
            }

            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 1) {
            drawLevelSummary(graphics);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 14) {
            drawInfoScreen(graphics);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 4) {
            // Sets bit 1 of redrawFlags and keeps the other bits, before the help page for
            // menuIndex is drawn.
            game.levelSelectScreen.redrawFlags |= 2;
            game.levelSelectScreen.drawHelpPage(graphics, menuIndex);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 5) {
            // Menu overlays first reset the clip to the whole canvas and blit backBuffer, so the
            // menu is drawn over a stored image rather than the live board.
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Title shadow: the text is drawn in black 1 px right and 1 px down, then in yellow at
            // (88, 5), giving a drop shadow. The same pattern repeats for every title in this
            // method.
            graphics.setColor(0x00000000);
            graphics.drawString("Options", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Options", 88, 5, Graphics.HCENTER | Graphics.TOP);
            // Shifts everything drawn after this on this Graphics object up by 20 px. For example,
            // the option drawn at y 70 lands at 50. The shift stays in effect for the rest of this
            // call, because nothing undoes it.
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            String soundLabel = game.soundEnabled ? "Sound: On" : "Sound: Off";
            game.levelSelectScreen.drawShadowedText(graphics, soundLabel, 88, 55 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawLeftSoftKey(graphics);
            setSelectionColor(graphics, menuIndex);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            // The cursor sprite is a vertical strip of frames. The clip is one frame in size, and
            // the image is shifted up by frame * spriteHeights[0], so only that frame shows.
            // animFrame >> 2 holds each frame for 4 ticks: animFrame 9 selects entry 2 of
            // animFrames[0][1].
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 3) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("GAME PAUSED", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("GAME PAUSED", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Pause menu rows are 20 px apart, from y 55 to 175 before the shift. menuIndex 0 to 6
            // maps to these seven entries in order.
            game.levelSelectScreen.drawShadowedText(graphics, "Continue", 88, 55, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawShadowedText(graphics, "Help", 88, 55 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.levelSelectScreen.drawShadowedText(graphics, "Save Game", 88, 75 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 2);
            game.levelSelectScreen.drawShadowedText(graphics, "Load Game", 88, 95 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 3);
            game.levelSelectScreen.drawShadowedText(graphics, "Options", 88, 115 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 4);
            game.levelSelectScreen.drawShadowedText(graphics, "Quit to Menu", 88, 135 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 5);
            game.levelSelectScreen.drawShadowedText(graphics, "Quit Game", 88, 155 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 6);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            // The cursor y is 57 + menuIndex * 20 - 15 before the translate. For example,
            // menuIndex 2 gives 82, drawn at 62 on screen.
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20 - 15, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - 15 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 6) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("GAME OVER", 89, 26, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("GAME OVER", 88, 25, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Game-over rows start at 70 and step by 20, for menuIndex 0 to 2.
            game.levelSelectScreen.drawShadowedText(graphics, "Restart Level", 88, 55 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawShadowedText(graphics, "Load Game", 88, 75 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.levelSelectScreen.drawShadowedText(graphics, "Quit to Menu", 88, 95 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 2);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (15 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Save Game", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Save Game", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            // The three save slots are 40 px apart, at y 56, 96 and 136 before the 20 px shift.
            // The byte argument is the slot number, 0 to 2.
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 0, 32, 56, 0, menuIndex == 0);
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 1, 32, 96, 0, menuIndex == 1);
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 2, 32, 136, 0, menuIndex == 2);
            game.levelSelectScreen.drawLeftSoftKey(graphics);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            setSelectionColor(graphics, menuIndex);
            // A cursor is drawn only for slot rows 0 to 2. A menuIndex of 3 or more gets no
            // sprite, which keeps the clip and image off the slot layout.
            if (menuIndex < 3) {
                // Save cursor y is 48 + menuIndex * 40. For example, slot 1 gives 88, which is 68
                // on screen.
                graphics.setClip(8, 48 + menuIndex * 40, spriteWidths[0], spriteHeights[0]);
                graphics.drawImage(actorSheets[0], 8, 48 + menuIndex * 40 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            }

            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (25 == gameState || 26 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Load Game", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Load Game", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 0, 32, 56, 0, menuIndex == 0);
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 1, 32, 96, 0, menuIndex == 1);
            game.levelSelectScreen.drawSaveSlotEntry(graphics, (byte) 2, 32, 136, 0, menuIndex == 2);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            game.levelSelectScreen.drawLeftSoftKey(graphics);
            setSelectionColor(graphics, menuIndex);
            if (menuIndex < 3) {
                // The load screen places its cursor 4 px higher than the save screen, at 44 +
                // menuIndex * 40, over the same slot rows.
                graphics.setClip(8, 44 + menuIndex * 40, spriteWidths[0], spriteHeights[0]);
                graphics.drawImage(actorSheets[0], 8, 44 + menuIndex * 40 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            }

            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (16 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            // The parentheses make inputState + 1 an integer sum before concatenation, so slot 0
            // reads "Slot 1". Without them the text would read "Slot 01".
            graphics.drawString("Overwrite Slot " + (inputState + 1), 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Overwrite Slot " + (inputState + 1), 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.levelSelectScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            // Yes/No cursor moves sideways: x is 17 for No (menuIndex 0) and 17 + 76 = 93 for Yes
            // (menuIndex 1). y is fixed at 107 before the shift.
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (24 == gameState || 27 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Current Data", 89, 29, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Current Data", 88, 28, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00000000);
            graphics.drawString("Will Be Lost!", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Will Be Lost!", 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.levelSelectScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 13) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Do you really", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Do you really", 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00000000);
            graphics.drawString("want to Quit?", 89, 65, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("want to Quit?", 88, 64, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.levelSelectScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.levelSelectScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][animFrame >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        // The save confirmation has no translate and no cursor. Only the label "Select" is
        // offered.
        if (gameState == 11) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.levelSelectScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Save Successful", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Save Successful", 88, 48, Graphics.HCENTER | Graphics.TOP);
            game.levelSelectScreen.setSoftKeyLabel(graphics, "Select");
            if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
                game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
                game.levelSelectScreen.leftTextChanged = true;
            }

            if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
                game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
                game.levelSelectScreen.rightTextChanged = true;
            }

            if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
                if (game.levelSelectScreen.softKeysSwapped) {
                    TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
                } else {
                    TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
                }

            }
            return;
        }

        // Playing state: the board goes down first, and each later layer is painted on top of it
        // in this order.
        drawBoard(graphics);
        // 20 effect slots. Kind -1 is an empty slot, and kinds 99 to 103 are never drawn by this
        // loop.
        for (int i = 0; i < 20; i++) {
            if (effectKind[i] == -1 || effectKind[i] == 99 || effectKind[i] == 103 || effectKind[i] == 102 || effectKind[i] == 101 || effectKind[i] == 100) {
                continue;
            }

            // Effects are drawn only where the cell has been marked occupied for this frame. Other
            // slots are left to what the board already shows.
            if (!isOccupied(effectRow[i], effectCol[i], 1, 1)) {
                continue;
            }

            // Kinds 0, 2 and 3 use 18 px frame rows, stacked vertically in cellImages[kind]. The
            // clip spans the full canvas width but only 18 px of height from the cell's top edge.
            // effectRow is the horizontal index and effectCol the vertical one.
            if (effectKind[i] == 0 || effectKind[i] == 2 || effectKind[i] == 3) {
                graphics.setClip(0, effectCol[i] * cellHeight + originY, getWidth(), 18);
                graphics.drawImage(cellImages[effectKind[i]], effectRow[i] * cellWidth + originX, effectCol[i] * cellHeight - effectFrame[i] * 18 + originY, 0);
                continue;
            }

            // Kind 1 is drawn only where bulletFrames has 1 at that cell. Its 22 x 25 frame starts
            // 7 px above the cell, so it reaches into the row above.
            if (effectKind[i] == 1 && bulletFrames[effectRow[i]][effectCol[i]] == 1) {
                graphics.setClip(effectRow[i] * cellWidth + originX, effectCol[i] * cellHeight + originY - 7, 22, 25);
                graphics.drawImage(cellImages[effectKind[i]], effectRow[i] * cellWidth + originX, effectCol[i] * cellHeight - 7 - effectFrame[i] * 25 + originY, 0);
            }
        }

        // 16 actor slots, walked from 15 down to 0 so lower slots are painted last and end up on
        // top. Kind -1 marks an empty slot.
        for (int i = 15; i >= 0; i--) {
            if (actorKinds[i] != -1 && isOccupied(actorX[i], actorY[i], 1, 1)) {
                graphics.setClip(actorX[i] * cellWidth + originX, actorY[i] * cellHeight + originY, cellWidth, cellHeight);
                // pickupSheet holds one cell-sized frame per kind, stacked vertically. Kind k is
                // shown by shifting the sheet up by k * cellHeight: kind 3 with cellHeight 18
                // shifts it up 54 px.
                graphics.drawImage(pickupSheet, actorX[i] * cellWidth + originX, actorY[i] * cellHeight + originY - cellHeight * (actorKinds[i] == 16 ? (byte) 16 : actorKinds[i]), 0);
            }
        }

        // Entities are sorted before drawing, so their draw order follows the order sortSlots
        // leaves in entityKinds and entityIndices. Both arrays are read pairwise up to
        // entityCount.
        sortSlots();
        for (int i = 0; i < entityCount; i++) {
            // Entries of kind defaultDir are skipped. Only bubble and piece entries are drawn, and
            // any other kind is ignored.
            if (entityKinds[i] == defaultDir) {
                continue;
            }

            if (entityKinds[i] == bubbleMarker) {
                drawBubble(graphics, entityIndices[i]);
                continue;
            }

            if (entityKinds[i] == pieceMarker) {
                // A piece is drawn with its own animation frame, looked up through the entity
                // index rather than the loop position.
                drawPiece(graphics, entityIndices[i], frameIndex[entityIndices[i]]);
            }
        }

        drawBombs(graphics);
        // Resets the clip left by the last sprite before the full-screen board overlay is rendered
        // over blockedMap.
        graphics.setClip(0, 0, getWidth(), getHeight());
        board.render(graphics, blockedMap);
        drawGrid(graphics);
        // The HUD is repainted when a redraw was requested, or when the player stands in row 0 or
        // 1, the band marked at the top of paint. Otherwise drawLevel runs only while
        // game.lastTrack is 1.
        if (!needsRedraw && cellY[playerIndex] != 0 && cellY[playerIndex] != 1) {
            if (game.lastTrack == 1) {
                drawLevel(graphics);
            }
        }
        else {
            drawHud(graphics);
            // needsRedraw is cleared only after the HUD has actually been drawn, so a request made
            // before this frame is never lost.
            needsRedraw = false;
        }

        if (dialogActive) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            // The dialog box is drawn at full clip with its top at 160 - 39 = 121, after
            // everything else so it covers the board and HUD.
            graphics.drawImage(boxPartsImage, 0, 160 - 39, 0);
        }

        // Leaves a full-canvas clip for the soft-key text step that follows, so it is not cut by
        // an earlier sprite clip.
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (game.levelSelectScreen.leftText != null && !game.levelSelectScreen.leftText.equals(game.levelSelectScreen.prevLeftText)) {
            game.levelSelectScreen.prevLeftText = game.levelSelectScreen.leftText;
            game.levelSelectScreen.leftTextChanged = true;
        }

        if (game.levelSelectScreen.rightText != null && !game.levelSelectScreen.rightText.equals(game.levelSelectScreen.prevRightText)) {
            game.levelSelectScreen.prevRightText    = game.levelSelectScreen.rightText;
            game.levelSelectScreen.rightTextChanged = true;
        }

        if (game.levelSelectScreen.leftTextChanged || game.levelSelectScreen.rightTextChanged) {
            if (game.levelSelectScreen.softKeysSwapped) {
                TextRenderer.drawText(this, game.levelSelectScreen.rightText, game.levelSelectScreen.leftText);
            } else {
                TextRenderer.drawText(this, game.levelSelectScreen.leftText, game.levelSelectScreen.rightText);
            }

        }
    }

}
