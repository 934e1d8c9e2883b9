package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game as a chain of short-lived threads, one per tick; game logic advances
 * at most once every 33 ms.
 */
public class GameScreen extends FullScreenBase implements Runnable {
    public static short originX, originY;

    // board dimensions in tiles
    public static final byte gridWidth = 9;
    public static final byte gridHeight = 11;

    // pixels per tile
    public static byte cellWidth, cellHeight;

    /**
     * These four tables are indexed by spriteType and give the tile rectangle marked for redraw
     * around an actor's cell.
     */
    public static byte[] spriteOffsetY;
    public static byte[] spriteOffsetX;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;

    public MapRenderer board;
    public main game;
    public Display display;

    public boolean redraw;

    public boolean initialized;
    public boolean needsRedraw;
    public Thread gameThread;

    public short level2;
    public byte levelIndex;
    public byte[][] blockedMap;
    public byte[] spriteType;
    /**
     * All per-actor arrays share one index; playerIndex selects the player and the enemy loop
     * walks from bossTimer down to 0.
     */
    public byte[] cellX, cellY;
    public byte[] actorFlags;
    public byte[] actorGroup;
    public byte[] actorSpeed;
    public byte[] actorHeight;

    // sub-pixel offsets within the tile (8.8 fixed point)
    public short[] offsetX, offsetY;
    public int[] actorScore;

    public int[] actorLastHit;
    public int[] frameIndex;
    public byte[] cellOwner;
    public byte[] cellKind;

    public byte[] cellFlag;
    public byte coinCount;

    public byte[] cooldown;
    public int[][] moveState;

    public byte bossTimer;

    public byte playerIndex;
    public int money;

    public int score2;
    public int bonusValue;
    public int level;
    public long now, startTime;
    public byte menuIndex;
    public byte inputState;

    public byte gameState;
    public byte exitCode;

    public byte animFrame;
    public byte cursorRow;

    public byte actionTimer;
    public short countdown;
    public int forcedAction;

    public byte bulletCooldown;

    public byte boostLevel;
    public short kills;

    public boolean dialogActive;
    public String dialogText;
    public int coins;

    public String introText;
    public int[] balances;
    public int[] budgetLimits;

    public boolean dialogSkippable;
    public byte[] boardCells;
    public byte[] boardOwners;
    public int[] flags2;
    public byte[] arrived;
    public byte[] behaviorType;
    public int[] actionTicks;
    public int[] aiState;
    public byte[] fireCooldown;
    public static final byte[] nextTypeTable;
    public static boolean hidden = false;

    private final void moveZigzag(byte index) {
        // every 10 ticks the movement direction is turned
        if (--cooldown[index] == 0) {
            cooldown[index] = 10;
            // A state whose second element is -1 is left as it is; the other states change
            // direction when the cooldown expires.
            if (moveState[index][0] == 0 && moveState[index][1] == -1) {
                moveState[index][0] = 0;
                moveState[index][1] = -1;
            } else if (moveState[index][0] == 0 && moveState[index][1] == 2) {
                moveState[index][0] = 1;
                moveState[index][1] = 2;
            } else if (moveState[index][0] == 0 && moveState[index][1] == 3) {
                moveState[index][0] = 1;
                moveState[index][1] = 3;
            } else if (moveState[index][0] == 1 && moveState[index][1] == -1) {
                moveState[index][0] = 1;
                moveState[index][1] = -1;
            } else if (moveState[index][0] == 1 && moveState[index][1] == 2) {
                moveState[index][0] = 0;
                moveState[index][1] = 2;
            } else if (moveState[index][0] == 1 && moveState[index][1] == 3) {
                moveState[index][0] = 0;
                moveState[index][1] = 2;
            }
        }
        int step = 256;
        // The first element sets the sign on actorLastHit (0 subtracts, 1 adds); the second adds
        // to actorScore for 2, subtracts for 3 and leaves it for -1. The conditions exclude each
        // other, so only one branch moves the actor.
        if (moveState[index][0] == 0 && moveState[index][1] == -1) {
            actorLastHit[index] -= step;
        }
        if (moveState[index][0] == 0 && moveState[index][1] == 2) {
            actorScore[index] += step;
            actorLastHit[index] -= step;
        } else if (moveState[index][0] == 0 && moveState[index][1] == 3) {
            actorScore[index] -= step;
            actorLastHit[index] -= step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == -1) {
            actorLastHit[index] += step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == 2) {
            actorScore[index] += step;
            actorLastHit[index] += step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == 3) {
            actorScore[index] -= step;
            actorLastHit[index] += step;
        }
    }

    // true when the open cells to the right have no opening above or below them
    private final boolean isClosedCorridorRight(byte index) {
        // 9 equals gridWidth. The scan stops at the first blocked cell, so a wall right next to
        // the actor returns true.
        for (int x = cellX[index] + 1; x < 9 && isWalkable(x, cellY[index]); x++) {
            if (isWalkable(x, cellY[index] + 1) || isWalkable(x, cellY[index] - 1)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorLeft(byte index) {
        for (int x = cellX[index] - 1; x >= 0 && isWalkable(x, cellY[index]); x--) {
            if (isWalkable(x, cellY[index] + 1) || isWalkable(x, cellY[index] - 1)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorUp(byte index) {
        for (int y = cellY[index] - 1; y >= 0 && isWalkable(cellX[index], y); y--) {
            if (isWalkable(cellX[index] + 1, y) || isWalkable(cellX[index] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorDown(byte index) {
        // 11 equals gridHeight; same stopping rule as the horizontal scans.
        for (int y = cellY[index] + 1; y < 11 && isWalkable(cellX[index], y); y++) {
            if (isWalkable(cellX[index] + 1, y) || isWalkable(cellX[index] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    // true when the player stands in an unobstructed line to the right
    private final boolean seesPlayerRight(byte index) {
        // The scan ends at the first cell canSeeThrough rejects, so a player behind such a cell is
        // not seen.
        for (int x = cellX[index] + 1; x < 9 && canSeeThrough(x, cellY[index]); x++) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[index]) {
                return true;
            }
        }
        return false;
    }

    private final boolean seesPlayerLeft(byte index) {
        for (int x = cellX[index] - 1; x >= 0 && canSeeThrough(x, cellY[index]); x--) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[index]) {
                return true;
            }
        }
        return false;
    }

    private final void updateSprite(byte index) {
        // Only actors of type 7 or with actorFlags 2 think on their own; all others are moved
        // elsewhere.
        if (spriteType[index] != 7 && actorFlags[index] != 2) {
            return;
        }
        if (spriteType[index] == 3) {
            if (arrived[index] == 1) {
                if (--actionTicks[index] == 0) {
                    actionTicks[index] = 10;
                    // nextTypeTable is indexed by spriteType - 1, so this branch always reads
                    // entry 2.
                    arrived[index] = nextTypeTable[spriteType[index] - 1];
                    aiState[index] = 1;
                } else {
                    aiState[index] = 1;
                }
            } else {
                steerToward(index, cellX[index], cellY[index], cellX[playerIndex], cellY[playerIndex]);
            }
        }
        if (spriteType[index] == 4) {
            // Bit 4 of flags2 marks a charge. It starts when the player is seen in the facing
            // direction (2 looks left, 5 looks right) and ends when actionTicks runs out while
            // aiState is 2.
            if (aiState[index] == 2) {
                if (--actionTicks[index] == 0) {
                    actionTicks[index] = 10;
                    aiState[index] = 1;
                    flags2[index] &= ~4;
                }
            } else if (cellY[index] == cellY[playerIndex] && (boardCells[index] == 2 && seesPlayerLeft(index) || boardCells[index] == 5 && seesPlayerRight(index))) {
                aiState[index] = 2;
                flags2[index] |= 4;
            }
        }
        // Cleared each tick so startMove only runs when a behaviour picked a direction this tick.
        boardOwners[index] = -1;
        switch (behaviorType[index]) {
            case 0:
                if ((flags2[index] & 4) > 0) {
                    keepCharging(index);
                    break;
                }
                wander(index);
                break;
            case 1:
                patrol(index);
                break;
            case 2:
                pursue(index);
                break;
            case 3:
                moveZigzag(index);
                break;
            default:
                break;
        }
        // Shooting is checked between choosing and starting the move, on odd frames only.
        if ((flags2[index] & 2) > 0 && (frameIndex[index] & 1) > 0) {
            tryShoot(index);
        }
        if (boardOwners[index] != -1) {
            startMove(index, boardOwners[index]);
        }
    }

    private final void keepCharging(byte index) {
        if (boardCells[index] != -1) {
            if (canMove(index, boardCells[index])) {
                boardOwners[index] = boardCells[index];
            } else {
                flags2[index] &= ~4;
                // Setting 1 makes the next aiState 2 tick reach 0 and end the charge at once.
                actionTicks[index] = 1;
            }
        } else {
            flags2[index] &= ~4;
            actionTicks[index] = 1;
        }
    }

    private final void tryShoot(byte index) {
        // fireCooldown is shared by both directions, and in the second branch it is only
        // decremented when the direction is 5.
        if (boardOwners[index] == 2) {
            if (--fireCooldown[index] == 0) {
                fireCooldown[index] = 2;
                // Pixel position is cell times tile size plus the integer part of the 8.8 offset;
                // e.g. cellX 3, cellWidth 16, offsetX 0x0480 gives 48 + 4 = 52.
                spawnProjectile((byte) 0, (short) (cellX[index] * cellWidth + (offsetX[index] >> 8)), (short) (cellY[index] * cellHeight + (offsetY[index] >> 8)), index);
            }
        } else if (boardOwners[index] == 5 && --fireCooldown[index] == 0) {
            fireCooldown[index] = 2;
            spawnProjectile((byte) 1, (short) (cellX[index] * cellWidth + (offsetX[index] >> 8)), (short) (cellY[index] * cellHeight + (offsetY[index] >> 8)), index);
        }
    }

    public final void showNotify() {
        // The whole board is marked so the first paint after showing covers every tile.
        markOccupied(0, 0, gridWidth, gridHeight);

        gameThread = new Thread(this);
        if (!hidden) gameThread.start();
        redraw = true;

        repaint();
        serviceRepaints();

        game.midiPlaying = false;
        game.onResume();

        // Reset so the time spent hidden is not added to bonusValue and level on the next tick.
        startTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        hidden = true;
        // States 0, 28 and 23 are saved in exitCode and replaced by state 3 while hidden.
        if (gameState == 0 || gameState == 28 || gameState == 23) {
            exitCode = gameState;
            initBuffer();
            gameState = 3;
        }

        if (gameState == 1) {
            if (game.soundEnabled) {
                game.hideCurrentScreen();
            }
        }

        // run returns at its null check, which ends the tick chain.
        gameThread = null;
        forcedAction = 0;
    }

    public final void run() {
        if (gameThread == null) return;

        now = System.currentTimeMillis();
        // When less than 33 ms have passed, only the timers, bombs and repaint below run, and
        // startTime is kept so the time adds up.
        if (now - startTime > 33) {
            if (coinCount > 0) {
                coinCount--;
                if (coinCount == 0) {
                    // When coinCount reaches 0, every actor's cell fields from bossTimer down to 0
                    // are reset to -1.
                    for (int i = bossTimer; i >= 0; i--) {
                        cellOwner[i] = -1;
                        cellKind[i] = cellFlag[i] = -1;
                    }
                }
            }
            if (actionTimer > 0) actionTimer--;

            if (gameState == 3 || gameState == 6 || gameState == 5 || gameState == 15
                    || gameState == 25 || gameState == 13 || gameState == 24 || gameState == 16
                    || gameState == 26) {
                // animFrame cycles 0..11, so the state's region is remarked every fourth tick.
                if ((animFrame == 0) || (animFrame == 4) || (animFrame == 8)) {
                    if (gameState == 3) {
                        markOccupied(1, 2, 2, 8);
                    } else if (gameState == 5) {
                        markOccupied(1, 2, 2, 2);
                    } else if (gameState == 15 || gameState == 25) {
                        markOccupied(0, 2, 2, 7);
                    } else if (gameState == 6) {
                        markOccupied(1, 2, 2, 5);
                    } else {
                        markOccupied(1, 5, 2, 3);
                        markOccupied(4, 5, 2, 3);
                    }
                    needsRedraw = true;
                    redraw = true;
                }

                if (animFrame < 11) animFrame++;
                else animFrame = 0;
            }
            if (gameState == 22) {
                tickCountdown();
            } else if (gameState != 23) {
                if (gameState == 0 && !dialogActive) {
                    // Both add the elapsed milliseconds; beginLevel compares level with the
                    // level's par time.
                    bonusValue += (int) (now - startTime);
                    level += (int) (now - startTime);

                    if (actorGroup[playerIndex] > 0) --actorGroup[playerIndex];

                    // actorSpeed takes precedence over actorHeight. Both mark the player's sprite
                    // rectangle every tick and end on frame 1.
                    if (actorSpeed[playerIndex] > 0) {
                        markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]], cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]], spriteHeight[spriteType[playerIndex]]);
                        if (actorSpeed[playerIndex] == 1) {
                            frameIndex[playerIndex] = 1;
                            redraw = true;
                        }
                        --actorSpeed[playerIndex];
                    } else if (actorHeight[playerIndex] > 0) {
                        markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]], cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]], spriteHeight[spriteType[playerIndex]]);
                        if (actorHeight[playerIndex] == 1) {
                            frameIndex[playerIndex] = 1;
                            redraw = true;
                        } else if (actorHeight[playerIndex] % 2 == 0) {
                            frameIndex[playerIndex] = 2;
                            redraw = true;
                        } else {
                            frameIndex[playerIndex] = 1;
                            redraw = true;
                        }
                        --actorHeight[playerIndex];
                    }


                    updateMoves();
                    updateBubbles();

                    animateEffects();

                    //player
                    if (spriteType[playerIndex] != -1 && spriteType[playerIndex] != -2) {
                        tickEntity(playerIndex);
                    }
                    if (spriteType[playerIndex] != -1 && spriteType[playerIndex] != -2) {
                        advanceAnimation(playerIndex);
                    }
                    if (cellY[playerIndex] == 0 || cellY[playerIndex] == 1) {
                        needsRedraw = true;
                        redraw = true;
                    }

                    updateEntities();

                    //enemies
                    for (byte i = bossTimer; i >= 0; --i) {
                        if (spriteType[i] != -1) {
                            if (actorGroup[i] > 0) --actorGroup[i];
                            if (actorSpeed[i] > 0) --actorSpeed[i];

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                updateSprite(i);
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                // Type 7 actors are positioned by placeEntity instead of the usual
                                // tickEntity.
                                if (spriteType[i] == 7) {
                                    placeEntity(i);
                                } else {
                                    tickEntity(i);
                                }
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                advanceAnimation(i);
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2
                                    && (cellY[i] == 0 || cellY[i] == 1)) {
                                redraw = true;
                                needsRedraw = true;
                            }
                        }
                    }

                    tickTimers();

                    // Run after all actors have moved so the map reflects this tick's positions.
                    board.fillRegion(gridWidth, gridHeight, cellWidth, cellHeight, blockedMap, originX, originY);

                    if (board.isDirty()) redraw = true;

                } else if (gameState == 2) {
                    updateWaitState();
                } else if (gameState == 29) {
                    extendWait();
                } else if (gameState == 1) {
                    fillBudget();
                } else if (gameState == 14) {
                    redraw = true;
                } else if (gameState == 6) {
                    // cursorRow 6 means a confirmed choice; setting it to -1 makes the action run
                    // only once.
                    if (cursorRow == 6) {
                        redraw = true;
                        cursorRow = -1;
                        switch (menuIndex) {
                            case 0: {
                                updateHighScore();
                                gameState = 0;
                                // Reset so the setup time of the restarted level is not counted as
                                // play time.
                                startTime = System.currentTimeMillis();
                                initLevel(playerIndex, levelIndex, 5, 0);
                                break;

                            }
                            case 1: {
                                gameState = 26;
                                game.levelSelectScreen.loadSaveSlots();
                                markOccupied(0, 0, gridWidth, gridHeight);
                                needsRedraw = true;
                                menuIndex = 0;
                                initialized = true;
                                break;
                            }
                            case 2: {
                                updateHighScore();
                                game.showMainMenu();
                                break;
                            }
                        }
                    }
                } else if (gameState == 15 || gameState == 25 || gameState == 26
                        || 13 == gameState) {
                    // nothing to advance in these states
                } else if (16 == gameState) {
                    if (cursorRow == 6) {
                        redraw = true;
                        cursorRow = -1;
                        if (menuIndex == 1) {
                            game.saveLevel(inputState);
                            inputState = -1;
                            gameState = 11;
                            markOccupied(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            initialized = true;
                            menuIndex = 0;
                        } else if (menuIndex == 0) {
                            gameState = 15;
                            game.levelSelectScreen.loadSaveSlots();
                            markOccupied(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                    }
                } else if (24 == gameState || gameState == 27) {
                    if (cursorRow == 6) {
                        redraw = true;
                        cursorRow = -1;
                        if (menuIndex == 1) {
                            updateHighScore();
                            game.showLevelSelect(inputState);
                            inputState = -1;
                            gameState = 0;
                            markOccupied(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        } else if (menuIndex == 0) {
                            if (27 == gameState) gameState = 26;
                            else gameState = 25;
                            markOccupied(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                    }
                }
            }
            // Only updated after a full tick, so the next elapsed time is measured from the last
            // processed tick.
            startTime = now;
        } else {
            if (redraw) {
                redraw = false;
            }
        }
        tickCountdownTimers();

        updateBombs();

        repaint();
        serviceRepaints();

        // each tick schedules the next one on a fresh thread
        gameThread = new Thread(this);
        gameThread.start();

    }

    public final void beginLevel() {
        gameState = 1;

        if (main.lastTrack == 0) {
            int levels = this.game.loadLastLevel();
            // One bit per level index; Java masks int shift counts to 0..31.
            levels = levels | 1 << levelIndex;

            this.game.saveLastLevel(levels);
        }

        this.game.onTick(1);
        this.game.onPlaybackChange(false, 0);

        markOccupied(0, 0, gridWidth, gridHeight);
        // updateWaitState counts this down in state 2; extendWait raises it again, but only up to
        // 100.
        countdown = 60;
        initialized = true;
        needsRedraw = true;

        balances[0] = 0;
        balances[1] = 0;
        balances[2] = 0;
        balances[3] = 0;

        // The 1000-point time bonus is given when the elapsed milliseconds in level do not exceed
        // the par time.
        budgetLimits[0] = LevelData.parTimes[levelIndex] >= level ? 1000 : 0;
        budgetLimits[1] = 20 * boostLevel;
        budgetLimits[2] = 50 * bulletCooldown;
        budgetLimits[3] = 100 * kills;

        score2 += budgetLimits[0];
        // money starts below score2 by all four limits, and fillBudget adds them back. E.g. score2
        // 5000 with par met becomes 6000, limits 1000/40/100/300 give a start of 4560, and after
        // counting money is 6000 again (up to the cap).
        money = (score2 - budgetLimits[0] - budgetLimits[1] - budgetLimits[2] - budgetLimits[3]);
    }

    public final void extendWait() {
        redraw = true;

        if (countdown < 100) {
            ++countdown;
        }
    }

    public final void updateWaitState() {
        if (countdown > 0) {
            --countdown;
        } else {
            // The special dialog is used only when lastTrack is 1 and level2 matches this level's
            // trigger; otherwise play resumes in state 0.
            if (main.lastTrack == 1 && level2 == LevelData.bonusTriggers[levelIndex]) {
                gameState = 28;
                dialogText = "Scabbers is missing again!  Ron will certainly be upset if he finds out.  Find Scabbers and bring him back through the front door of Hogwarts as fast as you can.";

                dialogSkippable = false;
                coins = startDialog(0);

                initialized = true;
                needsRedraw = true;
                markOccupied(0, 0, gridWidth, gridHeight);
                redraw = true;
            } else {
                gameState = 0;
                showItemDialog();
                initialized = true;
                needsRedraw = true;
                markOccupied(0, 0, gridWidth, gridHeight);
                redraw = true;
            }
        }
    }

    // counts each bonus category up towards its limit, one step per call
    public final void fillBudget() {
        // Categories are filled strictly in order 0..3, one step per call. A zero limit is skipped
        // because the balance is never below it.
        if (balances[0] < budgetLimits[0]) {
            redraw = true;
            markOccupied(5, 4, 3, 5);
            // A step of limit/32 + 1 finishes a category in at most 32 calls; e.g. 1000 gives 31
            // steps of 32 and a final 8.
            int min = (budgetLimits[0] >> 5) + 1;
            if (balances[0] + min > budgetLimits[0]) {
                min = budgetLimits[0] - balances[0];
            }
            balances[0] += min;
            money += min;
        } else if (balances[1] < budgetLimits[1]) {
            redraw = true;
            markOccupied(5, 4, 3, 5);
            int min = (budgetLimits[1] >> 5) + 1;
            if (balances[1] + min > budgetLimits[1]) {
                min = budgetLimits[1] - balances[1];
            }
            balances[1] += min;
            money += min;

        } else if (balances[2] < budgetLimits[2]) {
            redraw = true;
            markOccupied(5, 4, 3, 5);
            int min = (budgetLimits[2] >> 5) + 1;
            if (balances[2] + min > budgetLimits[2]) {
                min = budgetLimits[2] - balances[2];
            }
            balances[2] += min;
            money += min;
        } else if (balances[3] < budgetLimits[3]) {
            redraw = true;
            markOccupied(5, 4, 3, 5);
            int min = (budgetLimits[3] >> 5) + 1;
            if (balances[3] + min > budgetLimits[3]) {
                min = budgetLimits[3] - balances[3];
            }
            balances[3] += min;
            money += min;
        }

        // Keeps money within six digits.
        if (money > 999999) money = 999999;
    }

    // draws one line of introText from startPos; returns the next start position, or -1 when the rest fitted
    private final int drawWrappedText(Graphics g, int screenX, int screenY, int startPos, int width) {
        String line = introText.substring(startPos);
        int size = line.length();
        // width counts characters, not pixels.
        if (size < width) {
            if (line.startsWith(" ")) {
                line = line.substring(1, size);
            }

            g.drawString(line, screenX, screenY, Graphics.LEFT | Graphics.TOP);
            return -1;
        }

        int endPos = 0;
        // Moves from space to space while the next space is within width. The line keeps the last
        // fitting space, so the next line starts after it. If the first space lies beyond width,
        // only one character is taken.
        while (endPos < width) {
            endPos++;
            int wordEndPos = endPos;
            endPos = line.indexOf(' ', endPos);
            if (endPos > width || endPos == -1) {
                endPos = wordEndPos;
                break;
            }
        }

        line = line.substring(0, endPos);
        // A line ending exactly at width leaves its space at the start of the next call, and it is
        // dropped here.
        if (line.startsWith(" ")) {
            line = line.substring(1, endPos);
        }

        g.drawString(line, screenX, screenY, Graphics.LEFT | Graphics.TOP);

        return startPos + endPos;
    }
}
