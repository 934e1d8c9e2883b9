package unnamed;

import TopDownTile.main;

/**
 * Actors are kept in parallel arrays indexed by actor number. A spriteType of -1 marks a removed
 * slot.
 */
public class GameScreen extends FullScreenBase implements Runnable
{
    public static short originX;
    public static short originY;
    public static byte cellWidth;
    public static byte cellHeight;
    public static int viewHeight;
    public static int maxX;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static byte[] spriteOffsetY;
    public static byte[] spriteOffsetX;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;
    public static byte[] drawOffsetXs;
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
    public byte levelIndex;
    public boolean isJumping;
    public boolean doorOpen;
    public short[] actorOffsetX;
    public short[] actorOffsetY;
    public byte[] spriteType;           //sprite type, -1 = removed
    public byte[] cellX;                //column in board
    public byte[] cellY;                //row in board
    public byte[] actionState;          //0=up, 1=down, 2=right, 3=left, 8=hit
    public byte[] actorHealth;          //target column
    public byte[] actorTimer;           //target row
    public byte[] actorFlags;
    public byte[] actorSpeed;
    public byte[] actorHeight;
    public byte[] actorLayer;
    public short[] offsetX;             //offset within cell, shifted left by 8
    public short[] offsetY;             //offset within cell, shifted left by 8
    public short[] actorTargetX;
    public short[] actorTargetY;
    public int[] actorScore;
    public int[] actorLastHit;
    public byte[] actorActive;
    public int[] frameIndex;
    public byte facing;                 //direction the player faces: 0=up, 1=down, 2=right, 3=left
    public byte checkpointIndex;
    public byte cameraBound;
    public short bossHp;                //bit 2 absorbs one hit
    public byte lives;
    public byte playerIndex;
    public byte bubbleCount;
    public short[] bubbleX;
    public short[] bubbleY;
    public byte[] bubbleState;
    public byte[] effectTargets;
    public int score2;
    public byte attackDirection;
    public byte gameState;
    public int forcedAction;
    public short kills;
    public boolean dead;
    public String dialogText;
    public int coins;
    public byte effectCounter;
    public byte difficulty2;
    public boolean dialogSkippable;
    public int[] charges;
    public static final int[][] layerTable;

    /**
     * Places actor j on the board from its 8.8 pixel position and marks the cells it covers.
     */
    private final void placeEntity(int j)
    {
        redraw = true;
        final int i = actorScore[j]>>8;
        final int k = actorLastHit[j]>>8;
        // Positions in actorScore/actorLastHit are pixels shifted left by 8. Example: actorScore
        // 21<<8, originX 2, cellWidth 8 gives pixel 19, cellX 2, and offsetX 3<<8 = 768.
        cellX[j] = (byte) ((((actorScore[j]>>8) - originX) / cellWidth));
        cellY[j] = (byte) ((((actorLastHit[j]>>8) - originY) / cellHeight));
        offsetX[j] = (short) ((((actorScore[j]>>8) - originX) % cellWidth)<<8);
        offsetY[j] = (short) ((((actorLastHit[j]>>8) - originY) % cellHeight)<<8);
        // Pixel bounds for the actor. Outside them the actor is dropped by setting its type to -1
        // instead of being marked.
        if (i>0 && i<maxX && k>-32 && k<viewHeight)
        {
            // A nonzero pixel offset means the sprite overlaps one more cell, so the marked area
            // is one cell wider or taller.
            markOccupied(cellX[j] - spriteOffsetX[spriteType[j]],
                         cellY[j] - spriteOffsetY[spriteType[j]],
                         spriteWidth[spriteType[j]] +
                         ((offsetX[j]>>8)==0?0:1),
                         spriteHeight[spriteType[j]]+
                         ((offsetY[j]>>8)==0?0:1));
        }
        else
        {
            spriteType[j] = -1;
        }
    }


    /**
     * Advances actor i by one tick: hit handling, movement within a cell, contact with the player,
     * tile triggers on arrival, and bubble hits.
     */
    private final void tickEntity(int i)
    {
        int k;
        if (actionState[i] == 8)
        {
            markOccupied(cellX[i] - spriteOffsetX[spriteType[i]],
                         cellY[i] - spriteOffsetY[spriteType[i]],
                         spriteWidth[spriteType[i]] +
                         ((offsetX[i]>>8)==0?0:1),
                         spriteHeight[spriteType[i]]+
                         ((offsetY[i]>>8)==0?0:1));
            // First stage of a hit, run while actorActive is 0. actorFlags drops to 1, so the
            // second stage below only runs once actorFlags is back at 2 with actorActive at 1.
            if (actorFlags[i] == 2 && actorActive[i] == 0)
            {
                actorActive[i]++;
                actionState[i] = 8;
                actorFlags[i] = 1;
                actorOffsetY[i] = (actorOffsetX[i] = 0);
                redraw = true;
                frameIndex[i] = 2;
                // doorOpen is set when the player stepped onto tiles 90 to 92 or 80 to 82. In that
                // case the effect is placed at the player's sprite instead of the actor's cell.
                if (doorOpen)
                {
                    doorOpen = false;
                    board.findTile((byte)4, cellX[playerIndex] * cellWidth + offsetX[playerIndex] + originX + drawOffsetXs[0] + (spriteWidths[0]>>1),
                                   cellY[playerIndex] * cellHeight + offsetY[playerIndex] + originY + drawOffsetYs[0]
                                   + (spriteHeights[0]-(spriteHeights[0]>>2)), 0, (byte)11);

                    board.findTile((byte)4, cellX[playerIndex] * cellWidth + offsetX[playerIndex] + originX + drawOffsetXs[0] + (spriteWidths[0]>>1),
                                   cellY[playerIndex] * cellHeight + offsetY[playerIndex] + originY + drawOffsetYs[0]
                                   + (spriteHeights[0]-(spriteHeights[0]>>2)), 0, (byte)11);
                }
                else
                    board.findTile((byte)0, cellX[i] * cellWidth + (offsetX[i]>>8) + 3, cellY[i] * cellHeight + (offsetY[i]>>8) + 10, 0, (byte)0);
                // No life is lost in gameMode 1.
                if (main.gameMode != 1)
                {
                    lives--;
                    handleDeath();
                }
                // At difficulty2 0 every hit restores the shield bit.
                if (difficulty2 == 0)
                    bossHp |= 2;
            }
            else if (actorFlags[i] == 2 && actorActive[i] == 1)
            {
                // Second stage of the hit: restarts through resetLevel with the stored level,
                // direction and score2.
                actorActive[i] = 0;
                frameIndex[i] = 1;
                resetLevel(i, levelIndex, attackDirection, score2);
            }
        }
        else
        {
            // States 5 and 4 are turned into 3 (left) and 2 (right) before any movement happens
            // this tick.
            if (actorFlags[i] == 2 && (actionState[i] == 5 || actionState[i] == 4))
            {
                if (actionState[i] == 5)
                {
                    actionState[i] = 3;
                    actorOffsetX[i] = (actorOffsetY[i] = 1);
                    redraw = true;
                }
                else
                {
                    actionState[i] = 2;
                    actorOffsetX[i] = (actorOffsetY[i] = 1);
                    redraw = true;
                }
            }
            else if (actorSpeed[i] > 0)
            {
                markOccupied(cellX[i] - spriteOffsetX[spriteType[i]],
                             cellY[i] - spriteOffsetY[spriteType[i]],
                             spriteWidth[spriteType[i]] +
                             ((offsetX[i]>>8)==0?0:1),
                             spriteHeight[spriteType[i]]+
                             ((offsetY[i]>>8)==0?0:1));
                redraw = true;
            }
            // Step size in 8.8 fixed point, the same scale as offsetX/offsetY. The player and
            // sprite type 0 always use 768, which is 3 pixels per tick. Other actors look up
            // layerTable by type minus one and their charge level, so spriteType must be at least
            // 1 here.
            short spdrate = (short)((i != playerIndex &&
                spriteType[i] != 0)?layerTable[spriteType[i] - 1][charges[i]]:768);
            k = spdrate;
            // The offsets are saved before this tick's movement. At line 273 a zero saved offset
            // means the actor was already resting at the start of the tick. Otherwise it only just
            // reached a cell boundary, so the tile triggers in the else branch run once per
            // arrival, not on every idle tick.
            actorTargetX[i] = offsetX[i];
            actorTargetY[i] = offsetY[i];
            if ((actorFlags[i] & 64) <= 0)   //flag 64: knocked out, no longer moves
            {
                // Only one axis moves per tick, and X takes priority. Movement only continues
                // while an offset is nonzero, so starting a step into a neighbouring cell has to
                // set a nonzero offset first.
                if (offsetX[i]>>8 != 0)
                {
                    markOccupied(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteWidth[spriteType[i]] + 1,
                                 spriteHeight[spriteType[i]]);
                    if (cellX[i] < actorHealth[i])
                    {
                        if (i == playerIndex)
                            facing = 2; //right

                        // With cellWidth 8 and a step of 768, the offset goes 0x300, 0x600, then
                        // 0x900. At 9 pixels it is at least 8, so it wraps to 0 and the actor
                        // enters the next column.
                        offsetX[i] = (short)(offsetX[i] + k);
                        if ((offsetX[i]>>8) >= cellWidth)
                        {
                            offsetX[i] = 0;
                            cellX[i]++;
                        }
                    }
                    else
                    {
                        if (i == playerIndex)
                            facing = 3; //left

                        // Moving left or up only runs the offset down to zero and clamps there.
                        // cellX and cellY are never decremented on this side.
                        offsetX[i] = (short)(offsetX[i] - k);
                        if ((offsetX[i]>>8) <= 0)
                            offsetX[i] = 0;
                    }
                    redraw = true;
                }
                else if (offsetY[i]>>8 != 0)
                {
                    markOccupied(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteWidth[spriteType[i]],
                                 spriteHeight[spriteType[i]] + 1);
                    if (cellY[i] < actorTimer[i])
                    {
                        if (i == playerIndex)
                            facing = 1;

                        offsetY[i] = (short)(offsetY[i] + k);
                        if ((offsetY[i]>>8) >= cellHeight)
                        {
                            offsetY[i] = 0;
                            cellY[i]++;
                        }
                    }
                    else
                    {
                        if (i == playerIndex)
                            facing = 0;
                        offsetY[i] = (short)(offsetY[i] - k);
                        if ((offsetY[i]>>8) <= 0)
                            offsetY[i] = 0;
                    }
                    redraw = true;
                }
            }

            // Contact with the player uses a 16 by 12 pixel box between cell origins plus pixel
            // offsets. It only counts while the player's frameIndex is odd, the player is not in
            // hit state 8, and actorHeight is 0. Knocked-out actors never hurt.
            if (!dead && i != playerIndex && (frameIndex[playerIndex] & 1) > 0 && actionState[playerIndex] != 8 &&
                actorHeight[playerIndex] == 0 && (actorFlags[i] & 64) == 0 && abs((cellX[i] * cellWidth + (offsetX[i]>>8)) - (cellX[playerIndex] * cellWidth + (offsetX[playerIndex]>>8))) < 16
                &&
                abs((cellY[i] * cellHeight + (offsetY[i]>>8)) - (cellY[playerIndex] * cellHeight + (offsetY[playerIndex]>>8))) < 12)
            {
                // The shield bit is used up instead of a hit. Setting actorHeight to 80 blocks
                // further contact and bubble hits for as long as it stays above zero.
                if ((bossHp & 2) > 0)
                {
                    bossHp &= (~2);
                    needsRedraw = true;
                    actorHeight[playerIndex] = 80;
                }
                else
                {
                    isJumping = true;
                    alarmLevel = 127;
                    actionState[playerIndex] = 8;
                    actorFlags[playerIndex] = 1;
                    actorOffsetY[playerIndex] = (actorOffsetX[playerIndex] = 0);
                    redraw = true;
                }
            }

            if (offsetX[i]>>8 == 0 && offsetY[i]>>8 == 0)  //not moving within a cell
            {
                // A resting actor with actorFlags 2 is not marked, unless the player's actorHeight
                // is above zero.
                if (actorFlags[i] != 2 || actorHeight[playerIndex] > 0)
                    markOccupied(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteWidth[spriteType[i]],
                                 spriteHeight[spriteType[i]]);
                if (actorTargetX[i]>>8 == 0 && actorTargetY[i]>>8 == 0)
                {
                    if (actorFlags[i] == 2)
                    {
                        if (offsetX[i]>>8 == 0 && offsetY[i]>>8 == 0)
                        {
                            if (i == playerIndex)
                            {
                                if (!dead && (tileMap[cellX[i]][cellY[i]] == 90 ||
                                    tileMap[cellX[i]][cellY[i]] == 91 ||
                                    tileMap[cellX[i]][cellY[i]] == 92 ||
                                    tileMap[cellX[i]][cellY[i]] == 80 ||
                                    tileMap[cellX[i]][cellY[i]] == 81 ||
                                    tileMap[cellX[i]][cellY[i]] == 82))
                                {
                                    actionState[playerIndex] = 8;
                                    actorFlags[playerIndex] = 1;
                                    actorOffsetY[playerIndex] = (actorOffsetX[playerIndex] = 0);
                                    redraw = true;
                                    isJumping = true;
                                    doorOpen = true;
                                }
                                // at a board edge: move on and run the action with a temporary forced value, then restore it
                                else if (cellY[i] == 0 && actionState[i] == 0 &&
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                                {
                                    // forcedAction is -1 to -4 only for the duration of
                                    // applyForcedAction, one value per edge, and is restored
                                    // afterwards.
                                    selectPieceMove(actionState[i]);
                                    int savedAction = forcedAction;
                                    forcedAction = -1;
                                    applyForcedAction();
                                    forcedAction = savedAction;
                                }
                                else if (cellY[i] == 10 && actionState[i] == 1 &&
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                                {
                                    selectPieceMove(actionState[i]);
                                    int savedAction = forcedAction;
                                    forcedAction = -2;
                                    applyForcedAction();
                                    forcedAction = savedAction;
                                }
                                else if (cellX[i] == 0 && actionState[i] == 3 &&
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                                {
                                    int savedAction = forcedAction;
                                    selectPieceMove(actionState[i]);
                                    forcedAction = -3;
                                    applyForcedAction();
                                    forcedAction = savedAction;
                                }
                                else if (cellX[i] == 8 && actionState[i] == 2 &&
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                                {
                                    int savedAction = forcedAction;
                                    selectPieceMove(actionState[i]);
                                    forcedAction = -4;
                                    applyForcedAction();
                                    forcedAction = savedAction;
                                }
                            }
                        }
                        else if (tileMap[cellX[i]][cellY[i]] == 90 ||
                            tileMap[cellX[i]][cellY[i]] == 91 ||
                            tileMap[cellX[i]][cellY[i]] == 92 ||
                            tileMap[cellX[i]][cellY[i]] == 80 ||
                            tileMap[cellX[i]][cellY[i]] == 81 ||
                            tileMap[cellX[i]][cellY[i]] == 82)
                        {
                            board.findTile((byte)4, cellX[i] * cellWidth + offsetX[i] + originX + drawOffsetXs[spriteType[i]] + (spriteWidths[spriteType[i]]>>1),
                                           cellY[i] * cellHeight + offsetY[i] + originY + drawOffsetYs[spriteType[i]]
                                           + (spriteHeights[spriteType[i]]-(spriteHeights[spriteType[i]]>>2)), 0, (byte)11);
                            spriteType[i] = -1;
                        }
                    }
                }
                else
                {
                    if (actorFlags[i] != 2 && actorFlags[i] != 1)
                        actorFlags[i] = 2;
                    redraw = true;
                    if (i == playerIndex)
                    {
                        collectItemsAt(i);
                        // Tile 95 becomes 99 once it is taken. If levelFlags bit 32 is set, the
                        // tiles must be taken in order. Layer values 95 to 98 must match
                        // checkpointIndex 0 to 3, and each one fires onCommand with that index.
                        if (tileMap[cellX[i]][cellY[i]] == 95)
                        {
                            if ((LevelData.levelFlags[level2] & 32) > 0)
                            {
                                if ((animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] == 95 && checkpointIndex == 0) ||
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] == 96 && checkpointIndex == 1) ||
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] == 97 && checkpointIndex == 2) ||
                                    (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] == 98 && checkpointIndex == 3))
                                {
                                    switch (checkpointIndex) {case 0: game.onCommand(0);break;
                                                              case 1: game.onCommand(1);break;
                                                              case 2: game.onCommand(2);break;
                                                              case 3: game.onCommand(3);break;
                                                              default: break;
                                    }
                                    checkpointIndex++;
                                    tileMap[cellX[i]][cellY[i]] = 99;
                                    clearFlag(level2, cellX[i], cellY[i]);
                                    claimTiles(level2);
                                }
                                else
                                {
                                    // Taking a tile out of order restores the flags, restarts the
                                    // sequence at 0 and switches to gameState 22.
                                    fillFlags(level2);
                                    checkpointIndex = 0;
                                    gameState = 22;
                                    cameraBound = 80;
                                }
                            }
                            else
                            {
                                tileMap[cellX[i]][cellY[i]] = 99;
                                clearFlag(level2, cellX[i], cellY[i]);
                                claimTiles(level2);
                            }
                        }
                        else if (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] == 126)
                            beginLevel();
                        else if (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] >= -99 &&
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] <= -90)
                        {
                            if (LevelData.difficultyTable[effectCounter][animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-99)] == 126)
                                beginLevel();
                            else if (LevelData.difficultyTable[effectCounter][animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-99)] >= -79 &&
                                LevelData.difficultyTable[effectCounter][animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-99)] <= -68 &&
                                hasFlag(level2, cellX[i], cellY[i]))
                            {
                                // Dialog index is the value plus 89. Example: -75 gives entry 14.
                                dialogText = LevelData.dialogTexts[levelIndex][LevelData.difficultyTable[effectCounter][animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-99)] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][LevelData.difficultyTable[effectCounter][animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-99)] - (-89)] != 0;
                                coins = startDialog(0);
                                clearFlag(level2, cellX[i], cellY[i]);
                            }
                        }
                        else if (tileMap[cellX[i]][cellY[i]] == 107 ||
                            tileMap[cellX[i]][cellY[i]] == 108)
                        {
                            // Arrow tiles 107 and 108: each pair of layer values selects one
                            // direction, 0 up, 1 down, 3 left and 2 right, and sets gameState 21.
                            switch (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]])
                            {
                            case -112:
                            case -111:
                                gameState = 21;
                                selectPieceMove(0);
                                break;
                            case -110:
                            case -109:
                                gameState = 21;
                                selectPieceMove(1);
                                break;
                            case -108:
                            case -107:
                                gameState = 21;
                                selectPieceMove(3);
                                break;
                            case -106:
                            case -105:
                                gameState = 21;
                                selectPieceMove(2);
                                break;
                            default:
                                break;
                            }
                        }
                        else if (!dead && (tileMap[cellX[i]][cellY[i]] == 90 ||
                            tileMap[cellX[i]][cellY[i]] == 91 ||
                            tileMap[cellX[i]][cellY[i]] == 92))
                        {
                            actionState[playerIndex] = 8;
                            actorFlags[playerIndex] = 1;
                            actorOffsetY[playerIndex] = (actorOffsetX[playerIndex] = 0);
                            redraw = true;
                            isJumping = true;
                            doorOpen = true;
                        }
                        else if (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] >= -89 &&
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] <= -80)
                        {
                            // Dialog index is the value plus 89, giving 0 to 9. It is not shown
                            // when the cell above holds 106.
                            if (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i] - 1] != 106)
                            {
                                dialogText = LevelData.dialogTexts[levelIndex][
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-89)] != 0;
                                coins = startDialog(0);
                            }
                        }
                        else if (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] >= -79 &&
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] <= -68)
                        {
                            // One-shot dialog: the cell's flag is cleared after showing, so it
                            // does not open again.
                            if (hasFlag(level2, cellX[i], cellY[i]))
                            {
                                dialogText = LevelData.dialogTexts[levelIndex][
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][
                                    animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] - (-89)] != 0;
                                coins = startDialog(0);
                                clearFlag(level2, cellX[i], cellY[i]);
                            }
                        }
                        else if (cellY[i] == 0 && actionState[i] == 0 &&
                            (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                            selectPieceMove(actionState[i]);
                        else if (cellY[i] == 10 && actionState[i] == 1 &&
                            (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                            selectPieceMove(actionState[i]);
                        else if (cellX[i] == 0 && actionState[i] == 3 &&
                            (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                            selectPieceMove(actionState[i]);
                        else if (cellX[i] == 8 && actionState[i] == 2 &&
                            (animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] < -112 ||
                            animFrames2[LevelData.layerIndex[level2]][cellX[i]][cellY[i]] > -105))
                            selectPieceMove(actionState[i]);
                    }
                    else if (tileMap[cellX[i]][cellY[i]] == 90 ||
                        tileMap[cellX[i]][cellY[i]] == 91 ||
                        tileMap[cellX[i]][cellY[i]] == 92)
                    {
                        board.findTile((byte)4, cellX[i] * cellWidth + offsetX[i] + originX + drawOffsetXs[spriteType[i]] + (spriteWidths[spriteType[i]]>>1),
                                       cellY[i] * cellHeight + offsetY[i] + originY + drawOffsetYs[spriteType[i]]
                                       + (spriteHeights[spriteType[i]]-(spriteHeights[spriteType[i]]>>2)), 0, (byte)11);
                        spriteType[i] = -1;
                    }
                }
            }

            int pbox1X = cellX[i] * cellWidth + (offsetX[i]>>8);
            int pbox1Y = cellY[i] * cellHeight + (offsetY[i]>>8);

            // A bubble with state -1 is spent. Each live bubble hits at most one actor, because it
            // is marked spent right after its first hit.
            for (int x = bubbleCount - 1; x >= 0; x--)
            {
                // The hit box is 12 by 9 pixels. Actors that are raised, moving, knocked out, or
                // on an even frameIndex are not hit. A bubble never hits the actor recorded in its
                // effectTargets entry.
                if (bubbleState[x] != -1)
                    if (actorHeight[i] == 0 && actorSpeed[i] == 0 && (actorFlags[i] & 64) == 0 && effectTargets[x] != i && abs(pbox1X - bubbleX[x]) < 12 && abs(pbox1Y - bubbleY[x]) < 9 &&
                        (frameIndex[i] & 1) > 0)
                    {
                        board.findTile((byte)5,
                                       cellX[i] * cellWidth + (offsetX[i]>>8) + (spriteWidths[spriteType[i]]>>1) + drawOffsetXs[spriteType[i]] + originX,
                                       cellY[i] * cellHeight + (offsetY[i]>>8) + (spriteHeights[spriteType[i]]>>1) + drawOffsetYs[spriteType[i]] + originY,
                                       90,
                                       (byte)14
                                       );
                        if (i == playerIndex && !dead)
                        {
                            if ((bossHp & 2) > 0)
                            {
                                bossHp &= (~2);
                                needsRedraw = true;
                                actorHeight[playerIndex] = 80;
                            }
                            else
                            {
                                isJumping = true;
                                actionState[playerIndex] = 8;
                                actorFlags[playerIndex] = 1;
                                actorOffsetY[playerIndex] = (actorOffsetX[playerIndex] = 0);
                                redraw = true;
                            }
                        }
                        else if (i != playerIndex && spriteType[i] != 1)
                        {
                            // Only bubbles whose effectTargets entry is the player count as kills
                            // and score 100.
                            if (effectTargets[x] == playerIndex)
                            {
                                kills++;
                                score += 100;
                            }
                            // Flag 64 stops movement, contact damage and any further bubble hits
                            // for this actor.
                            actorFlags[i] |= 64;
                            actorLayer[i] = 80;
                            redraw = true;
                            game.playTrack(3, false);
                        }
                        else if (i != playerIndex && spriteType[i] == 1)
                        {
                            actorFlags[i] |= 64;
                            actorLayer[i] = 60;
                            redraw = true;
                        }
                        alarmLevel = 127;
                        bubbleState[x] = -1;
                    }
            }
        }
    }


}
