package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Canvas;

public class GameScreen extends FullScreenBase implements Runnable {

    // === Game state ===
    public static short originX;
    public static short originY;
    public static byte cellWidth;
    public static byte cellHeight;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static byte[] buffer;
    public static byte[] drawOffsetYs;
    public MapRenderer board;
    public main game;
    public boolean redraw;
    public boolean needsRedraw;
    public byte alarmLevel;
    public short score;
    public byte[][] tileMap;
    public byte[][][] animFrames2;
    public short level2;
    public short lastLevel;
    public byte levelIndex;
    public short health2;
    public byte facing2;
    public byte ammo;
    public short[] actorOffsetX;
    public short[] actorOffsetY;
    public byte[] spriteType;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] actionState;
    public byte[] actorHealth;
    public byte[] actorTimer;
    public byte[] actorFlags;
    public byte[] actorSpeed;
    public byte[] actorLayer;
    public short[] offsetX;
    public short[] offsetY;
    public int[] frameIndex;
    public short bossHp;
    public byte bossTimer;
    public byte playerIndex;
    public byte bubbleCount;
    public byte[] bubbleState;
    public byte[] effectTargets;
    public int money;
    public int level;
    public byte menuIndex;
    public byte attackDirection;

    // === Game States ===
    public byte gameState;
    public byte exitCode;
    public static final byte STATE_FIGHT = 16;
    public static final byte STATE_ITEM = 24;
    public static final byte STATE_OVER = 27;
    public short cameraX;
    public short cameraY;
    public byte cursorRow;
    public byte actionTimer;
    public short countdown;
    public int forcedAction;
    public boolean animating;
    public byte[] effectFrame;
    public byte[] effectKind;
    public short[] effectTimer;
    public byte difficulty;
    public byte baseSpeed;
    public short kills;
    public boolean dialogActive;
    public String dialogText;
    public int coins;
    public int hoverTileIndex;
    public int[] balances;
    public int[] budgetLimits;
    public byte bgmId;
    public boolean dialogSkippable;

    /**
     * Moves the player from the linked tile just used to its partner tile in the level2 layout.
     * Codes -108/-107 pair with -106/-105, searched along the player's row. Codes -112/-111 pair
     * with -110/-109, searched along the player's column. If nothing matches in that line, the
     * whole 9x11 grid is scanned from the far corner. If no partner exists anywhere, the player's
     * cell does not change.
     */
    private final void resolveLinkedTile() {
        boolean found = false;
        // The source tile code is read from the lastLevel layout before the level2 grid is loaded.
        cameraX = (short) animFrames2[(int)LevelData.layoutForLevel[lastLevel]][cellX[playerIndex]][cellY[playerIndex]];
        difficulty = baseSpeed;
        loadLevelGrid(level2);
        cameraY = 5;
        switch (cameraX) {
        case -108:
        case -107:
            for (int i = 8; i >= 0 && !found; i--) {
                if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][cellY[playerIndex]] == -106) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][cellY[playerIndex]] == -105)) {
                    found = true;
                    // When the player lands on a partner tile, the sub-cell offsets are cleared,
                    // and actorHealth and actorTimer take copies of the new cell coordinates.
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                    actorTimer[playerIndex] = (cellY[playerIndex] = cellY[playerIndex]);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -106) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -105)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                        actorTimer[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -106:
        case -105:
            for (int i = 8; i >= 0 && !found; i--) {
                if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][cellY[playerIndex]] == -108) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][cellY[playerIndex]] == -107)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                    actorTimer[playerIndex] = (cellY[playerIndex] = cellY[playerIndex]);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -108) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -107)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                        actorTimer[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -112:
        case -111:
            for (int i = 10; i >= 0 && !found; i--) {
                if ((animFrames2[(int)LevelData.layoutForLevel[level2]][cellX[playerIndex]][i] == -110) || (animFrames2[(int)LevelData.layoutForLevel[level2]][cellX[playerIndex]][i] == -109)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    actorHealth[playerIndex] = (cellX[playerIndex] = cellX[playerIndex]);
                    actorTimer[playerIndex] = (cellY[playerIndex] = (byte)i);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -110) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -109)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                        actorTimer[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -110:
        case -109:
            for (int i = 10; i >= 0 && !found; i--) {
                if ((animFrames2[(int)LevelData.layoutForLevel[level2]][cellX[playerIndex]][i] == -112) || (animFrames2[(int)LevelData.layoutForLevel[level2]][cellX[playerIndex]][i] == -111)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    actorHealth[playerIndex] = (cellX[playerIndex] = cellX[playerIndex]);
                    actorTimer[playerIndex] = (cellY[playerIndex] = (byte)i);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -112) || (animFrames2[(int)LevelData.layoutForLevel[level2]][i][j] == -111)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        actorHealth[playerIndex] = (cellX[playerIndex] = (byte)i);
                        actorTimer[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        }
    }

    /**
     * health2, facing2 and ammo record the level and cell the player was in before the item dialog
     * opens.
     */
    private final void selectPlayer() {
        redraw = true;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        actorOffsetX[playerIndex] = (actorOffsetY[playerIndex] = 0);
        health2 = level2;
        facing2 = cellX[playerIndex];
        ammo = cellY[playerIndex];
        showItemDialog();
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
     */
    public final int abs(int value) {
        return value < 0 ? -value : value;
    }

    private final boolean interactTile(int fromX, int toX, int toY, int selectMode) {
        if (isWalkable(toX, toY)) {
            return true;
        }

        // bossHp serves here as a set of key bits: tile 41 needs bit value 1, 42 needs 4, 43 needs
        // 8, 44 needs 16 and 45 needs 32. Only the actor at playerIndex can open a door.
        if (fromX == playerIndex && ((tileMap[toX][toY] == 41 && (bossHp & 1) > 0) || (tileMap[toX][toY] == 42 && (bossHp & 4) > 0) || (tileMap[toX][toY] == 43 && (bossHp & 8) > 0) || (tileMap[toX][toY] == 44 && (bossHp & 16) > 0) || (tileMap[toX][toY] == 45 && (bossHp & 32) > 0))) {
            switch (tileMap[toX][toY]) {
            case 41:
                // Each mask is the complement of one key bit, so the key is used up when the door
                // opens. For example, bossHp 45 (bits 1+4+8+32) &= -5 leaves 41. Bit value 2 is
                // not tied to any door, and bits 64, 128 and 256 are used elsewhere.
                bossHp &= -2;
                break;
            case 42:
                bossHp &= -5;
                break;
            case 43:
                bossHp &= -9;
                break;
            case 44:
                bossHp &= -17;
                break;
            case 45:
                bossHp &= -33;
            }

            tileMap[toX][toY] = 0;
            needsRedraw = true;
            clearFlag(level2, (byte) toX, (byte) toY);
            game.playTrack(2, false);
            return true;
        }

        if (fromX == playerIndex && (tileMap[toX][toY] == 41 || tileMap[toX][toY] == 42 || tileMap[toX][toY] == 43 || tileMap[toX][toY] == 44 || tileMap[toX][toY] == 45)) {
            dialogText = "You need a ";

            switch (tileMap[toX][toY]) {
            case 41:
                dialogText += "yellow";
                break;
            case 42:
                dialogText += "red";
                break;
            case 43:
                dialogText += "blue";
                break;
            case 44:
                dialogText += "green";
                break;
            case 45:
                dialogText += "purple";
            }

            dialogText += " key to open this door!";
            dialogSkippable = false;
            coins = startDialog(0);
            return false;
        }

        if (fromX == playerIndex && animating && (tileMap[toX][toY] == 47 || tileMap[toX][toY] == 40)) {
            dialogText = "I need to press the buttons first.";
            dialogSkippable = true;
            coins = startDialog(0);
            return false;
        }

        if (fromX == playerIndex && difficulty == 2 && tileMap[toX][toY] == 57 && main.lastTrack == 1) {
            if ((bossHp & 256) > 0) {
                beginLevel();
                return false;
            }
            dialogText = "I must find Scabbers before I can enter Hogwarts.";
            dialogSkippable = true;
            coins = startDialog(0);
            return false;
        }

        if (selectMode == 1 && tileMap[toX][toY] == 106) {
            // A tile 106 shows a message only when the cell below holds a code from -89 to -80.
            // Subtracting -89 gives a dialog index from 0 to 9, so -85 picks entry 4.
            if (animFrames2[(int)LevelData.layoutForLevel[level2]][toX][toY + 1] >= -89 && animFrames2[(int)LevelData.layoutForLevel[level2]][toX][toY + 1] <= -80) {
                dialogText = LevelData.levelDialogs[levelIndex][animFrames2[(int)LevelData.layoutForLevel[level2]][toX][toY + 1] - -89];
                dialogSkippable = LevelData.levelDialogSkippable[levelIndex][animFrames2[(int)LevelData.layoutForLevel[level2]][toX][toY + 1] - -89] != 0;
                coins = startDialog(0);
                return false;
            }

            return false;
        }

        return false;
    }

    // Remaps number keys for the active key layout; 7425813 marks a key that the layout ignores.
    private final int mapKey(int keyCode) {
        switch (game.savedTrack) {
        case 0:
            return keyCode;
        case 1:
            switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                return 7425813;
            case Canvas.KEY_NUM7:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM8:
                keyCode = Canvas.KEY_NUM7;
                break;
            case Canvas.KEY_NUM4:
                keyCode = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM5:
                keyCode = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM6:
                return 7425813;
            case Canvas.KEY_NUM9:
                return 7425813;
            case Canvas.KEY_NUM0:
                keyCode = Canvas.KEY_NUM5;
                break;

            default:
                return keyCode;
            }
            return keyCode;

        case 2:
            switch (keyCode) {
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return 7425813;
            case Canvas.KEY_NUM1:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM2:
                keyCode = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM3:
                keyCode = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM0:
                keyCode = Canvas.KEY_NUM5;
                break;
            case Canvas.KEY_NUM5:
                keyCode = Canvas.KEY_NUM7;
                break;

            default:
                return keyCode;
            }
            return keyCode;

        default:
            return keyCode;
        }
    }

    /**
     * Keys are handled in this order: soft keys are swapped, some states rewrite one soft key, the
     * layout is remapped, and then the key is dispatched by gameState. Only free play in state 0
     * reaches the action keys at the end.
     */
    public final void KEYPRESSED(int keyCode) {
        // The two soft keys are swapped
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        // The swapped soft key becomes -10 in these states. Because it is not one of the codes -1
        // to -4, it still reaches the confirm branches below.
        if (gameState == STATE_FIGHT && keyCode == -6) {
            keyCode = -10;
        }

        if ((gameState == STATE_ITEM || gameState == STATE_OVER) && keyCode == -6) {
            keyCode = -10;
        }

        // The layout mapping runs after the soft-key swap, so soft keys pass through it unchanged.
        keyCode = mapKey(keyCode);
        if (keyCode == 7425813) {
            return;
        }
        // State 2 ignores all input, but a key that the layout ignores is dropped even before this
        // check.
        if (gameState == 2) {
            return;
        }

        redraw = true;

        if (gameState == 14) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                bgmId++;
                game.showMainMenu();
            }

            return;
        }

        if (gameState == 0) {
            if (dialogActive) {
                if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                    // A positive coins value means the dialog has another page, so any
                    // non-directional key advances it. Zero or less closes the dialog.
                    if (coins > 0) {
                        coins = startDialog(coins);
                    } else {
                        closeDialog();
                    }
                }

                return;
            }

            if (keyCode == -6 || keyCode == -7) {
                initBuffer();
                menuIndex = 0;
                exitCode = 0;
                gameState = 3;
                int bestKey = 0;
                return;
            }
        }

        if (gameState == 23) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                if (coins > 0) {
                    coins = startDialog(coins);
                } else {
                    closeDialog();
                    resetCellKinds();
                    checkLevelComplete();
                }
            }

            return;
        }

        if (gameState == 28) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                if (coins > 0) {
                    coins = startDialog(coins);
                } else {
                    closeDialog();
                    resetCellKinds();
                    checkLevelComplete();
                }
            }
        } else if (gameState == 29) {
            // Input is taken only when countdown equals exactly 100. A result of -1 switches to
            // state 2 with a countdown of 60.
            if (countdown == 100) {
                countdown = 0;
                hoverTileIndex = coins;

                if (coins == -1) {
                    countdown = 60;
                    gameState = 2;
                    menuIndex = 0;
                }
            }
        } else {
            if (gameState == 1) {
                // Progress waits until all four balances equal their limits.
                if (balances[0] == budgetLimits[0] && balances[1] == budgetLimits[1] && balances[2] == budgetLimits[2] && balances[3] == budgetLimits[3]) {
                    game.hideCurrentScreen();
                    game.midiPlaying = false;
                    if (main.lastTrack == 2) {
                        game.showMainMenu();
                        return;
                    }

                    if (main.lastTrack == 0) {
                        // Level indices run from 0 to 10. After the last level the high score is
                        // stored and state 14 is shown.
                        if (levelIndex + 1 < 11) {
                            initLevel(playerIndex, ++levelIndex, attackDirection, money);
                            return;
                        }

                        updateHighScore();
                        gameState = 14;
                        redraw = true;
                    } else {
                        recordTime((int) game.selectedTrack, level);
                        game.showMainMenu();
                    }
                }

                return;
            }

            if (gameState == 13) {
                handleExitMenuKey(keyCode);
                return;
            }

            if (gameState == 11) {
                startNewGame(keyCode);
                return;
            }

            if (gameState == 5) {
                handleOptionsKey(keyCode);
                return;
            }

            if (gameState == 3) {
                handleGameMenuKey(keyCode);
                return;
            }

            if (gameState == 6) {
                // The whole 9x11 board is marked for repainting before the menu is redrawn.
                markOccupied(0, 0, 9, 11);
                needsRedraw = true;
                if (keyCode == -1 && menuIndex > 0) {
                    --menuIndex;
                    game.playTrack(1, false);
                } else if (keyCode == -2 && menuIndex < 2) {
                    ++menuIndex;
                    game.playTrack(1, false);
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && cursorRow == -1) {
                    actionTimer = 30;
                    cursorRow = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (15 == gameState) {
                handleMainMenuKey(keyCode);
                return;
            }

            if (25 == gameState || 26 == gameState) {
                handleLevelSelectKey(keyCode);
                return;
            }

            if (gameState == STATE_FIGHT) {
                markOccupied(0, 0, 9, 11);
                needsRedraw = true;
                if (super.getGameAction(keyCode) == 2) {
                    game.playTrack(1, false);
                    menuIndex = 0;
                } else if (super.getGameAction(keyCode) == 5) {
                    game.playTrack(1, false);
                    menuIndex = 1;
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && cursorRow == -1) {
                    actionTimer = 30;
                    cursorRow = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (gameState == STATE_ITEM || gameState == STATE_OVER) {
                markOccupied(0, 0, 9, 11);
                needsRedraw = true;
                if (super.getGameAction(keyCode) == 2) {
                    game.playTrack(1, false);
                    menuIndex = 0;
                } else if (super.getGameAction(keyCode) == 5) {
                    game.playTrack(1, false);
                    menuIndex = 1;
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && cursorRow == -1) {
                    actionTimer = 30;
                    cursorRow = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (gameState == 4) {
                // Codes -7 and -3 step back and every other code steps forward. Leaving the range
                // in either direction returns to state 3 with entry 1.
                if (keyCode != -7 && keyCode != -3) {
                    game.playTrack(1, false);
                    ++menuIndex;
                    if (menuIndex > 2) {
                        menuIndex = 1;
                        gameState = 3;
                    }
                } else if (keyCode != -7 && keyCode != -3) {
                    if (keyCode == -5) {
                        gameState = 3;
                        menuIndex = 1;
                        game.playTrack(1, false);
                    }
                } else {
                    game.playTrack(1, false);
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                        gameState = 3;
                    }
                }

                return;
            }
        }

        // Actors in actionState 8 take no action keys.
        if (actionState[playerIndex] == 8) {
            return;
        }
        if (gameState != 0) {
            return;
        }

        if (keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM8) {
            if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM9) {
                if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM0) {
                    if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM7) {
                        if ((bossHp & 64) > 0) {
                            bossHp &= -65;
                            needsRedraw = true;
                            frameIndex[playerIndex] = 0;
                            actorSpeed[playerIndex] = 120;
                        }

                        return;
                    }

                    // Any other key is held in forcedAction until the same key is released.
                    forcedAction = keyCode;
                } else {
                    if ((bossHp & 128) > 0) {
                        bossHp &= -129;
                        needsRedraw = true;

                        // Keys 1 and 0 use bit 128 to hit every actor from bossTimer down to 0,
                        // except types -1, -2, 1 and 7. Each actor hit adds 100 to score, counts
                        // one kill, and is flagged with bit 64.
                        for (int i = bossTimer; i >= 0; --i) {
                            if (spriteType[i] != -1 && spriteType[i] != -2 && spriteType[i] != 1 && spriteType[i] != 7) {
                                score += 100;
                                ++kills;
                                needsRedraw = true;
                                redraw = true;
                                alarmLevel = 127;
                                actorFlags[i] |= 64;
                                actorLayer[i] = 80;
                                // The effect is placed at the sprite centre in screen pixels. The
                                // offsets are 8.8 fixed point, so >>8 keeps the whole pixels, and
                                // half the sprite size plus its draw offset and the board origin
                                // are added.
                                board.findTile((byte) 5, (int) ((cellX[i] * cellWidth) + (offsetX[i] >> 8) + ((int)spriteWidths[spriteType[i]] >> 1) + (int) buffer[spriteType[i]] + (int) originX), (int) ((cellY[i] * cellHeight) + (offsetY[i] >> 8) + ((int)spriteHeights[spriteType[i]] >> 1) + (int) drawOffsetYs[spriteType[i]] + (int) originY), 90, (byte) 14);
                            }
                        }

                        // There are 20 effect slots. Effects of kind 99 to 102 have their timers
                        // reset from their current frame.
                        for (int i = 19; i >= 0; --i) {
                            if (effectKind[i] == 99 || effectKind[i] == 102 || effectKind[i] == 100 || effectKind[i] == 101) {
                                effectTimer[i] = (short) (scaleSlot(effectFrame[i]) + 120);
                            }
                        }

                        game.playTrack(3, false);
                    }

                    return;
                }
            } else {
                // A new attack is refused while a bubble aimed at the player is still in state 0
                // or 1.
                for (int i = bubbleCount - 1; i >= 0; --i) {
                    if (effectTargets[i] == playerIndex && (bubbleState[i] == 0 || bubbleState[i] == 1)) {
                        return;
                    }
                }

                actionState[playerIndex] = 5;
                actorFlags[playerIndex] = 1;
                actorOffsetX[playerIndex] = (actorOffsetY[playerIndex] = 0);
                // The effect starts at the actor's pixel position, cell*size + (offset>>8). With
                // cellX 3, cellWidth 16 and offsetX 0x0480, that is 48 + 4 = 52.
                addEffect((byte) 0, (short) ((cellX[playerIndex] * cellWidth) + (offsetX[playerIndex] >> 8)), (short) ((cellY[playerIndex] * cellHeight) + (offsetY[playerIndex] >> 8)), playerIndex);
                game.playTrack(0, false);
            }
        } else {
            for (int i = bubbleCount - 1; i >= 0; --i) {
                if (effectTargets[i] == playerIndex && (bubbleState[i] == 0 || bubbleState[i] == 1)) {
                    return;
                }
            }

            actionState[playerIndex] = 4;
            actorFlags[playerIndex] = 1;
            actorOffsetX[playerIndex] = (actorOffsetY[playerIndex] = 0);
            addEffect((byte) 1, (short) ((cellX[playerIndex] * cellWidth) + (offsetX[playerIndex] >> 8)), (short) ((cellY[playerIndex] * cellHeight) + (offsetY[playerIndex] >> 8)), playerIndex);
            game.playTrack(0, false);
        }
    }

    public final void KEYRELEASED(int keyCode) {
        // This swap matches the one used on key press, so the released code can be compared with
        // forcedAction.
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        if (keyCode == forcedAction) {
            forcedAction = 0;
        }
    }
}
