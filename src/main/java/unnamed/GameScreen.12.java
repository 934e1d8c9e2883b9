package unnamed;

import TopDownTile.main;
import java.util.Random;

/**
 * Per-actor state lives in parallel arrays indexed by actor slot. Effects use 20 parallel slots
 * across effectRow, effectCol, effectFrame, effectKind, pendingTile and effectTimer.
 */
public class GameScreen extends FullScreenBase implements Runnable {
    public static byte cellWidth;
    public static byte cellHeight;
    /**
     * Indexed by difficulty2: the value globalTick reloads to once it drops below zero.
     */
    public static final short[] maxScores;
    /**
     * Indexed by difficulty2: the globalTick value on which a sprite 7 actor is put in the
     * playerOffset slot.
     */
    public static final short[] minScores;
    public main game;
    public Random random;
    public byte[][] tileMap;
    public short[] actorOffsetX;
    public short[] actorOffsetY;
    public short[] actorGroup;
    /**
     * -1 marks a free actor slot; -2 marks one reserved by a spawner whose actor has not appeared
     * yet.
     */
    public byte[] spriteType;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] actionState;
    /**
     * Holds the destination cell x of the step in progress, as actorTimer holds cell y (see
     * startSlide).
     */
    public byte[] actorHealth;
    public byte[] actorTimer;
    public byte[] actorFlags;
    public byte[] actorPhase;
    public byte[] actorActive;
    public byte[] actorFrame;
    public byte[] actorSpeed;
    public byte[] actorLayer;
    public short[] offsetX;
    public short[] offsetY;
    public int[] actorLastHit;
    public int[] actorScore;
    public byte[] actorWidth;
    public int[] frameIndex;
    public byte[] cooldown;
    public int[][] moveState;
    public byte[] checkpointFlags;
    public byte bossOffset;
    public byte extraSlotCount;
    public byte playerOffset;
    public byte playerIndex;
    public short globalTick;
    public byte[] effectRow;
    public byte[] effectCol;
    public byte[] effectFrame;
    /**
     * -1 marks a free effect slot. 99 to 102 are spawner kinds, and kind 1 is the marker placed
     * when an actor slot is reserved.
     */
    public byte[] effectKind;
    /**
     * Actor slot reserved by this effect, or -1.
     */
    public byte[] pendingTile;
    public short[] effectTimer;
    public byte difficulty2;
    public byte[] boardCells;
    public byte[] boardOwners;
    public int[] flags2;
    public byte[] arrived;
    public byte[] behaviorType;
    public int[] health;
    public int[] charges;
    public byte[] moveTypes;

    /**
     * Advances the spawner effects by one tick. Each reserves an actor slot 15 ticks ahead, then
     * fills it with a fresh actor at its own cell when its countdown ends.
     */
    private final void updateEntities() {
        // globalTick is one countdown shared by all spawner effects (kinds 99 to 102) and drops
        // once per call, not once per slot. The three tests on it come before the per-kind
        // branches, so on a tick that matches one of them no spawner's own effectTimer is
        // decremented.
        globalTick--;
        for (int i = 0; i < 20; i++) {
            // Every matching slot runs this on the same tick. Once the first one places its
            // marker, spriteType[playerOffset] is -2 and later slots get -1. If no free effect
            // slot exists, the actor slot stays -1 and several spawners can hold the same
            // pendingTile.
            if (globalTick == 15 && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                pendingTile[i] = spriteType[playerOffset] == -1 ? playerOffset : (byte) -1;
                if (pendingTile[i] != -1) {
                    game.onCommand(5);
                    int kewl = indexOfByte(effectKind, 20, -1);
                    if (kewl != -1) {
                        // reserve the slot and place a marker effect on the same spot
                        spriteType[pendingTile[i]] = -2;
                        effectKind[kewl] = 1;
                        effectTimer[kewl] = 2;
                        effectFrame[kewl] = 0;
                        effectRow[kewl] = effectRow[i];
                        effectCol[kewl] = effectCol[i];
                    }
                }
            } else if (globalTick < 0 && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                // Reloading globalTick here means later slots in this same pass compare against
                // the reloaded value, so only the first matching slot takes this branch on this
                // tick.
                globalTick = maxScores[difficulty2];
                effectTimer[i] = scaleSlot(effectFrame[i]);
                byte faded = pendingTile[i];
                if (faded != -1) {
                    // cellX/cellY and actorHealth/actorTimer get the same cell. actorHealth and
                    // actorTimer hold the destination cell of the current step (see startSlide),
                    // so equal values mean the actor starts with no step in progress.
                    cellX[faded] = actorHealth[faded] = effectRow[i];
                    cellY[faded] = actorTimer[faded] = effectCol[i];
                    actorOffsetX[faded] = actorOffsetY[faded] = 0;
                    actionState[faded] = 1;
                    actorFlags[faded] = 0;
                    offsetX[faded] = 256;
                    offsetY[faded] = 0;
                    actorPhase[faded] = 0;
                    actorActive[faded] = actorFrame[faded] = 0;
                    actorGroup[faded] = 0;
                    actorWidth[faded] = 0;
                    actorSpeed[faded] = 0;
                    spriteType[faded] = 1;
                    actorLayer[faded] = 0;
                    arrived[faded] = 1;
                    behaviorType[faded] = 2;
                    health[faded] = 10;
                    charges[faded] = 1;
                    flags2[faded] = 1;
                    frameIndex[faded] = 1;
                    moveTypes[faded] = 2;
                }
            } else if (globalTick == minScores[difficulty2] && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                effectTimer[i] = scaleSlot(effectFrame[i]);
                byte explode = spriteType[playerOffset] == -1 ? playerOffset : (byte) -1;
                if (explode != -1) {
                    actorLastHit[explode] = 0;
                    // Vertical position of actor playerIndex in <<8 units: cell row times
                    // cellHeight, shifted, plus its sub-cell offsetY. For example, cellY 3,
                    // cellHeight 16 and offsetY 512 give (48 << 8) + 512 = 12800.
                    actorScore[explode] = (cellY[playerIndex] * cellHeight << 8) + offsetY[playerIndex];
                    actorOffsetX[explode] = actorOffsetY[explode] = 0;
                    actionState[explode] = 1;
                    actorFlags[explode] = 0;
                    actorPhase[explode] = 0;
                    actorActive[explode] = actorFrame[explode] = 0;
                    actorGroup[explode] = 0;
                    actorWidth[explode] = 0;
                    actorSpeed[explode] = 0;
                    spriteType[explode] = 7;
                    actorLayer[explode] = 0;
                    arrived[explode] = 1;
                    behaviorType[explode] = 3;
                    health[explode] = 10;
                    charges[explode] = 1;
                    frameIndex[explode] = 5;
                    cooldown[explode] = 10;
                    moveState[explode][0] = 1;
                    moveState[explode][1] = 2;
                }
            } else if (effectKind[i] == 99) {
                effectTimer[i]--;
                // The reservation happens 15 ticks before the spawn at 0, and only if the reloaded
                // timer is at least 16. Otherwise the spawn at 0 uses whatever pendingTile an
                // earlier cycle left.
                if (effectTimer[i] == 15) {
                    // The search limit passed is bossOffset, or bossOffset - 2 when difficulty2 is
                    // 0. The index is cast to byte, so actor slot numbers must stay below 128.
                    pendingTile[i] = (byte) indexOfByte(spriteType, bossOffset + (difficulty2 == 0 ? -2 : 0), -1);
                    if (pendingTile[i] != -1) {
                        game.onCommand(5);
                        int kewl = indexOfByte(effectKind, 20, -1);
                        if (kewl != -1) {
                            spriteType[pendingTile[i]] = -2;
                            effectKind[kewl] = 1;
                            effectTimer[kewl] = 2;
                            effectFrame[kewl] = 0;
                            effectRow[kewl] = effectRow[i];
                            effectCol[kewl] = effectCol[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    // Reload before spawning so the countdown restarts even when no actor slot was
                    // reserved.
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    // -1 means the reservation at 15 found no free actor slot; the timer still
                    // restarts and this cycle spawns nothing.
                    byte using = pendingTile[i];
                    if (using != -1) {
                        cellX[using] = actorHealth[using] = effectRow[i];
                        cellY[using] = actorTimer[using] = effectCol[i];
                        actorOffsetX[using] = actorOffsetY[using] = 0;
                        actionState[using] = 1;
                        actorFlags[using] = 0;
                        offsetX[using] = 256;
                        offsetY[using] = 0;
                        actorPhase[using] = 0;
                        actorActive[using] = actorFrame[using] = 0;
                        actorGroup[using] = 0;
                        actorWidth[using] = 0;
                        actorSpeed[using] = 0;
                        spriteType[using] = 6;
                        actorLayer[using] = 0;
                        arrived[using] = 1;
                        behaviorType[using] = 1;
                        health[using] = 10;
                        charges[using] = 1;
                        flags2[using] = 16;
                        checkpointFlags[using] = 10;
                        frameIndex[using] = 1;
                        moveTypes[using] = 2;
                        // Kind 99 sends command 5 a second time when its actor appears; the other
                        // kinds send it only at reservation.
                        game.onCommand(5);
                    }
                }
            } else if (effectKind[i] == 101) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    pendingTile[i] = (byte) indexOfByte(spriteType, bossOffset + (difficulty2 == 0 ? -2 : 0), -1);
                    if (pendingTile[i] != -1) {
                        game.onCommand(5);
                        int kewl = indexOfByte(effectKind, 20, -1);
                        if (kewl != -1) {
                            spriteType[pendingTile[i]] = -2;
                            effectKind[kewl] = 1;
                            effectTimer[kewl] = 2;
                            effectFrame[kewl] = 0;
                            effectRow[kewl] = effectRow[i];
                            effectCol[kewl] = effectCol[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte using = pendingTile[i];
                    if (using != -1) {
                        cellX[using] = actorHealth[using] = effectRow[i];
                        cellY[using] = actorTimer[using] = effectCol[i];
                        actorOffsetX[using] = actorOffsetY[using] = 0;
                        actionState[using] = 1;
                        actorFlags[using] = 0;
                        offsetX[using] = 256;
                        offsetY[using] = 0;
                        actorPhase[using] = 0;
                        actorActive[using] = actorFrame[using] = 0;
                        actorGroup[using] = 0;
                        actorWidth[using] = 0;
                        actorSpeed[using] = 0;
                        // nextInt() % 2 is -1, 0 or 1 because the sign follows the dividend. Only
                        // even values give sprite 2 and odd values of either sign give 3, so the
                        // split stays about half and half.
                        spriteType[using] = random.nextInt() % 2 == 0 ? (byte) 2 : (byte) 3;
                        actorLayer[using] = 0;
                        arrived[using] = 1;
                        behaviorType[using] = 2;
                        health[using] = 10;
                        charges[using] = 1;
                        flags2[using] = 0;
                        frameIndex[using] = 1;
                        moveTypes[using] = 2;
                        if (main.gameMode == 2) {
                            // In gameMode 2 these actors also get flag bits 0x2 and 0x8.
                            flags2[using] |= 0xa;
                        }
                    }
                }
            } else if (effectKind[i] == 100) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    pendingTile[i] = (byte) indexOfByte(spriteType, bossOffset + (difficulty2 == 0 ? -2 : 0), -1);
                    if (pendingTile[i] != -1) {
                        game.onCommand(5);
                        int kewl = indexOfByte(effectKind, 20, -1);
                        if (kewl != -1) {
                            spriteType[pendingTile[i]] = -2;
                            effectKind[kewl] = 1;
                            effectTimer[kewl] = 2;
                            effectFrame[kewl] = 0;
                            effectRow[kewl] = effectRow[i];
                            effectCol[kewl] = effectCol[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte using = pendingTile[i];
                    if (using != -1) {
                        cellX[using] = actorHealth[using] = effectRow[i];
                        cellY[using] = actorTimer[using] = effectCol[i];
                        actorOffsetX[using] = actorOffsetY[using] = 0;
                        actionState[using] = 1;
                        actorFlags[using] = 0;
                        offsetX[using] = 256;
                        offsetY[using] = 0;
                        actorPhase[using] = 0;
                        actorActive[using] = actorFrame[using] = 0;
                        actorGroup[using] = 0;
                        actorWidth[using] = 0;
                        actorSpeed[using] = 0;
                        spriteType[using] = 5;
                        actorLayer[using] = 0;
                        // Only this kind spawns with arrived cleared. Like kind 102, it leaves
                        // moveTypes as the slot's previous occupant set it.
                        arrived[using] = 0;
                        behaviorType[using] = 1;
                        health[using] = 10;
                        charges[using] = 1;
                        flags2[using] = 0;
                        frameIndex[using] = 1;
                    }
                }
            } else if (effectKind[i] == 102) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    pendingTile[i] = (byte) indexOfByte(spriteType, bossOffset + (difficulty2 == 0 ? -2 : 0), -1);
                    if (pendingTile[i] != -1) {
                        game.onCommand(5);
                        int kewl = indexOfByte(effectKind, 20, -1);
                        if (kewl != -1) {
                            spriteType[pendingTile[i]] = -2;
                            effectKind[kewl] = 1;
                            effectTimer[kewl] = 2;
                            effectFrame[kewl] = 0;
                            effectRow[kewl] = effectRow[i];
                            effectCol[kewl] = effectCol[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte using = pendingTile[i];
                    if (using != -1) {
                        cellX[using] = actorHealth[using] = effectRow[i];
                        cellY[using] = actorTimer[using] = effectCol[i];
                        actorOffsetX[using] = actorOffsetY[using] = 0;
                        actionState[using] = 1;
                        actorFlags[using] = 0;
                        offsetX[using] = 256;
                        offsetY[using] = 0;
                        actorPhase[using] = 0;
                        actorActive[using] = actorFrame[using] = 0;
                        actorGroup[using] = 0;
                        actorWidth[using] = 0;
                        actorSpeed[using] = 0;
                        spriteType[using] = 4;
                        actorLayer[using] = 0;
                        arrived[using] = 1;
                        behaviorType[using] = 0;
                        health[using] = 10;
                        charges[using] = 1;
                        flags2[using] = 0;
                        frameIndex[using] = 1;
                    }
                }
            }
        }
    }

    private final void allocateEntityArrays() {
        // All these per-actor arrays share the length bossOffset + extraSlotCount, so both must be
        // set first. Calling again replaces the arrays and drops their contents. moveState holds
        // two ints per actor.
        boardCells = new byte[bossOffset + extraSlotCount];
        boardOwners = new byte[bossOffset + extraSlotCount];
        arrived = new byte[bossOffset + extraSlotCount];
        behaviorType = new byte[bossOffset + extraSlotCount];
        health = new int[bossOffset + extraSlotCount];
        charges = new int[bossOffset + extraSlotCount];
        flags2 = new int[bossOffset + extraSlotCount];
        moveTypes = new byte[bossOffset + extraSlotCount];
        cooldown = new byte[bossOffset + extraSlotCount];
        moveState = new int[bossOffset + extraSlotCount][2];
        checkpointFlags = new byte[bossOffset + extraSlotCount];
    }

    private final boolean isWalkable(int cellX, int cellY) {
        // tileMap is indexed [x][y] over 9 x 11 cells. Anything off the grid counts as blocked, so
        // callers can probe neighbours without their own bounds check.
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        // tileMap holds signed bytes, so every listed code is in 0 to 127 and negative entries
        // never pass.
        return (tileMap[cellX][cellY] >= 0 && tileMap[cellX][cellY] <= 9)
                || tileMap[cellX][cellY] == 87
                || tileMap[cellX][cellY] == 88
                || tileMap[cellX][cellY] == 89
                || tileMap[cellX][cellY] == 93
                || tileMap[cellX][cellY] == 94
                || tileMap[cellX][cellY] >= 95 && tileMap[cellX][cellY] <= 98
                || tileMap[cellX][cellY] == 99
                || tileMap[cellX][cellY] == 107
                || tileMap[cellX][cellY] == 108
                || tileMap[cellX][cellY] >= 125 && tileMap[cellX][cellY] <= 126
                || tileMap[cellX][cellY] >= 76 && tileMap[cellX][cellY] <= 79;
    }

    /**
     * Returns true for tiles 40-45 and 47, which some movers may also enter.
     */
    private final boolean isHazard(int cellX, int cellY) {
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        return (tileMap[cellX][cellY] >= 40 && tileMap[cellX][cellY] <= 45)
                || tileMap[cellX][cellY] == 47;
    }

    /**
     * Wider set of passable tiles than isWalkable.
     */
    private final boolean isOpenTile(int cellX, int cellY) {
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        // Accepts every code isWalkable accepts, plus 80 to 84, 90 to 92 and 100 to 103.
        return (tileMap[cellX][cellY] >= 0 && tileMap[cellX][cellY] <= 9)
                || tileMap[cellX][cellY] >= 80 && tileMap[cellX][cellY] <= 82
                || tileMap[cellX][cellY] == 83
                || tileMap[cellX][cellY] == 84
                || tileMap[cellX][cellY] == 87
                || tileMap[cellX][cellY] == 88
                || tileMap[cellX][cellY] >= 89 && tileMap[cellX][cellY] <= 94
                || tileMap[cellX][cellY] >= 95 && tileMap[cellX][cellY] <= 98
                || tileMap[cellX][cellY] == 99
                || tileMap[cellX][cellY] == 107
                || tileMap[cellX][cellY] == 108
                || tileMap[cellX][cellY] >= 125 && tileMap[cellX][cellY] <= 126
                || tileMap[cellX][cellY] >= 76 && tileMap[cellX][cellY] <= 79
                || tileMap[cellX][cellY] >= 100 && tileMap[cellX][cellY] <= 103;
    }

    // Start a single-tile slide for an actor in the given direction
    private final void startSlide(byte actor, int dir) {
        // Direction codes: 1 is y-1, 2 is x-1, 5 is x+1, 6 is y+1, so opposite pairs sum to 7. For
        // 1 and 2 the cell index moves at once and the offset starts at cellHeight-2 or
        // cellWidth-2 in <<8 units. For 5 and 6 the cell stays put and the offset starts at 2 << 8
        // = 512. For example, with cellHeight 16, direction 1 from row 4 gives actorTimer 3, cellY
        // 3 and offsetY 14 << 8 = 3584. The target tile is not checked here.
        switch (dir) {
            case 1:
                actorTimer[actor] = (byte)(cellY[(byte)actor] - 1);
                offsetY[actor] = (short)((cellHeight - 2) << 8);
                cellY[actor]--;
                actionState[actor] = 0;
                actorFlags[actor] = 0;
                break;
            case 2:
                actorHealth[actor] = (byte)(cellX[(byte)actor] - 1);
                offsetX[actor] = (short)((cellWidth - 2) << 8);
                cellX[actor]--;
                actionState[actor] = 3;
                actorFlags[actor] = 0;
                break;
            case 5:
                actorHealth[actor] = (byte)(cellX[(byte)actor] + 1);
                offsetX[actor] = 512;
                actionState[actor] = 2;
                actorFlags[actor] = 0;
                break;
            case 6:
                actorTimer[actor] = (byte)(cellY[(byte)actor] + 1);
                offsetY[actor] = 512;
                actionState[actor] = 1;
                actorFlags[actor] = 0;
                break;
            default:
                // Unknown directions return before boardCells is written, so it keeps the last
                // valid direction.
                return;
        }
        boardCells[actor] = (byte)dir;
    }

    // Is there walkable space one tile away in direction, ignoring hazards?
    private final boolean canSlide(byte actor, int dir) {
        switch (dir) {
            case 1:
                return isWalkable(cellX[(byte)actor], cellY[(byte)actor] - 1);
            case 2:
                return isWalkable(cellX[(byte)actor] - 1, cellY[(byte)actor]);
            case 5:
                return isWalkable(cellX[(byte)actor] + 1, cellY[(byte)actor]);
            case 6:
                return isWalkable(cellX[(byte)actor], cellY[(byte)actor] + 1);
        }
        return false;
    }

    // Can the actor enter the next tile in this direction? Bit 1 of behaviorType also allows hazard tiles.
    private final boolean canStep(byte actor, int dir, int behaviorType) {
        // The int parameter behaviorType hides the byte[] field of that name. Only its lowest bit
        // (value 1) is tested, and it lets hazard tiles count as enterable when the normal tile
        // test fails.
        boolean ok = false;
        if (dir == 2) {
            ok = isWalkable(cellX[(byte)actor] - 1, cellY[(byte)actor]);
            if (!ok && (behaviorType & 1) > 0) ok = isHazard(cellX[(byte)actor] - 1, cellY[(byte)actor]);
        } else if (dir == 5) {
            ok = isWalkable(cellX[(byte)actor] + 1, cellY[(byte)actor]);
            if (!ok && (behaviorType & 1) > 0) ok = isHazard(cellX[(byte)actor] + 1, cellY[(byte)actor]);
        } else if (dir == 1) {
            ok = isWalkable(cellX[(byte)actor], cellY[(byte)actor] - 1);
            if (!ok && (behaviorType & 1) > 0) ok = isHazard(cellX[(byte)actor], cellY[(byte)actor] - 1);
        } else if (dir == 6) {
            ok = isWalkable(cellX[(byte)actor], cellY[(byte)actor] + 1);
            if (!ok && (behaviorType & 1) > 0) ok = isHazard(cellX[(byte)actor], cellY[(byte)actor] + 1);
        }
        return ok;
    }

    // Count how many of the four sides allow movement (ignoring hazards)
    private final int countOpenSides(byte actor) {
        int c = 0;
        if (canSlide(actor, 1)) c++;
        if (canSlide(actor, 6)) c++;
        if (canSlide(actor, 2)) c++;
        if (canSlide(actor, 5)) c++;
        return c;
    }

    // Count how many of the four sides are valid to step into
    private final int countStepOptions(byte actor, int behaviorType) {
        int c = 0;
        if (canStep(actor, 1, behaviorType)) c++;
        if (canStep(actor, 6, behaviorType)) c++;
        if (canStep(actor, 2, behaviorType)) c++;
        if (canStep(actor, 5, behaviorType)) c++;
        return c;
    }

    // Returns 0-3 for the T-junction whose single closed side is 6, 1, 2 or 5; -1 otherwise
    private final int tJunctionSide(byte actor) {
        // A cell open on all four sides returns -1, since each test needs exactly one side closed.
        if (canSlide(actor, 1) && canSlide(actor, 2) && canSlide(actor, 5) && !canSlide(actor, 6)) return 0;
        if (canSlide(actor, 6) && canSlide(actor, 2) && canSlide(actor, 5) && !canSlide(actor, 1)) return 1;
        if (canSlide(actor, 1) && canSlide(actor, 6) && canSlide(actor, 5) && !canSlide(actor, 2)) return 2;
        if (canSlide(actor, 1) && canSlide(actor, 6) && canSlide(actor, 2) && !canSlide(actor, 5)) return 3;
        return -1;
    }

    // Returns 0-3 for the first matching pair of open sides; -1 if none
    private final int cornerSide(byte actor) {
        // Pairs are tried in order: 5+6, 2+6, 1+5, 1+2. The other sides are not checked, so a
        // T-junction also matches, and a cell open on all four sides always gives 0.
        if (canSlide(actor, 5) && canSlide(actor, 6)) return 0;
        if (canSlide(actor, 2) && canSlide(actor, 6)) return 1;
        if (canSlide(actor, 1) && canSlide(actor, 5)) return 2;
        if (canSlide(actor, 1) && canSlide(actor, 2)) return 3;
        return -1;
    }

    /**
     * Same results as tJunctionSide, but uses canStep, so hazard tiles count as open when value 1
     * of behaviorType is set.
     */
    private final int tJunctionSideWith(byte actor, int behaviorType) {
        if (canStep(actor, 1, behaviorType) && canStep(actor, 2, behaviorType) && canStep(actor, 5, behaviorType) && !canStep(actor, 6, behaviorType)) return 0;
        if (canStep(actor, 6, behaviorType) && canStep(actor, 2, behaviorType) && canStep(actor, 5, behaviorType) && !canStep(actor, 1, behaviorType)) return 1;
        if (canStep(actor, 1, behaviorType) && canStep(actor, 6, behaviorType) && canStep(actor, 5, behaviorType) && !canStep(actor, 2, behaviorType)) return 2;
        if (canStep(actor, 1, behaviorType) && canStep(actor, 6, behaviorType) && canStep(actor, 2, behaviorType) && !canStep(actor, 5, behaviorType)) return 3;
        return -1;
    }

    /**
     * Same pairs and order as cornerSide, tested with canStep.
     */
    private final int cornerSideWith(byte actor, int behaviorType) {
        if (canStep(actor, 5, behaviorType) && canStep(actor, 6, behaviorType)) return 0;
        if (canStep(actor, 2, behaviorType) && canStep(actor, 6, behaviorType)) return 1;
        if (canStep(actor, 1, behaviorType) && canStep(actor, 5, behaviorType)) return 2;
        if (canStep(actor, 1, behaviorType) && canStep(actor, 2, behaviorType)) return 3;
        return -1;
    }

    private final int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * 1 and 6 swap, and 2 and 5 swap; any other value comes back unchanged.
     */
    private final int oppositeDir(int dir) {
        if (dir == 1) dir = 6;
        else if (dir == 6) dir = 1;
        else if (dir == 2) dir = 5;
        else if (dir == 5) dir = 2;
        return dir;
    }
}
