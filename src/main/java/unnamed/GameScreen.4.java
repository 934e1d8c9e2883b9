package unnamed;

/**
 * Holds one 9x11 grid, indexed [0..8][0..10], for the current level slot. Per-actor state lives in
 * parallel arrays that share one actor index.
 */
public class GameScreen extends FullScreenBase implements Runnable {

    public static byte buffer[];
    public static final short maxScores[];
    /**
     * Bomb queue of 10 slots; bombType -1 marks a free slot.
     */
    public byte bombCol[];
    public byte bombRow[];
    public byte bombType[];
    public MapRenderer board;
    public boolean redraw;
    public short score;
    public byte tileMap[][];
    public byte cellFlags[][];
    public short cellFlags2[];
    public byte animFrames2[][][];
    public short level2;
    public short nextIndex;
    public short lastLevel;
    public byte levelIndex;
    public short health2;
    public byte facing2;
    public byte ammo;
    public byte bulletFrames[][];
    public byte gameMode;
    public short actorOffsetX[];
    public short actorOffsetY[];
    public short actorFrame[];
    public byte spriteType[];
    public byte cellX[];
    public byte cellY[];
    public byte actionState[];
    public byte actorHealth[];
    public byte actorTimer[];
    public byte actorPhase[];
    public byte actorGroup[];
    public byte actorSpeed[];
    public byte actorWidth[];
    public byte actorLayer[];
    public short offsetX[];
    public short offsetY[];
    public short actorTargetX[];
    public short actorTargetY[];
    public byte actorActive[];
    /**
     * Saved spriteType, cellX and cellY for the slot last left, swapped back in when the player
     * returns to it.
     */
    public byte cellOwner[];
    public byte cellKind[];
    public byte cellFlag[];
    public byte coinCount;
    public byte bossTimer;
    public byte playerIndex;
    public short globalTick;
    public byte bubbleCount;
    public byte bubbleState[];
    public byte actorKinds[];
    public byte gameState;
    public short cameraY;
    public byte cameraZoom;
    public int forcedAction;
    public boolean animating;
    /**
     * Effect queue of 20 slots; effectKind -1 marks a free slot.
     */
    public byte effectRow[];
    public byte effectCol[];
    public byte effectFrame[];
    public byte effectKind[];
    public short effectTimer[];
    public byte difficulty;
    public byte baseSpeed;
    public int budgetLimits[];
    public byte effectCounter;
    public byte difficulty2;

    /**
     * Builds the runtime 9x11 grid for a level slot: clears the actor, bubble, effect and bomb
     * queues, copies the tiles of the level record into {@code tileMap}, keeps the optional
     * tiles whose bit is set in the slot's mask, and queues the effects and bombs found in the layout.
     * @param i index of the level slot to load.
     */
    private final void loadLevelGrid(int i) {
        short nRow;
        byte nCol;
        // iNum is the mask bit of the last optional tile seen, and each optional tile increments
        // it before testing. Without a linked slot the first optional tile tests bit 0; with one
        // it tests bit 1.
        int iNum = -1;
        if (LevelData.slotLink[i] != -1) {
            iNum = 0;
        }
        nCol = 0;
        animating = false;
        if (LevelData.layoutType[levelIndex] == 1) {
            // With layoutType 1 the mask is looked up by the layout a slot uses, so slots sharing
            // a layout share one mask.
            nRow = cellFlags2[LevelData.levelRef[i]];
        } else {
            nRow = cellFlags2[i];
        }
        markOccupied(0, 0, 9, 11);
        // These resets cover 16 actorKinds, 20 effect slots and 10 bomb slots. -1 marks a free
        // slot in the effect and bomb queues.
        for (nCol = 15; nCol >= 0; nCol--) {
            actorKinds[nCol] = -1;
        }
        board.update();
        for (nCol = (byte) (bubbleCount - 1); nCol >= 0; nCol--) {
            bubbleState[nCol] = -1;
        }
        for (nCol = 19; nCol >= 0; nCol--) {
            effectKind[nCol] = -1;
        }
        for (nCol = 9; nCol >= 0; nCol--) {
            bombType[nCol] = -1;
        }
        if ((LevelData.slotFlags[i] & 64) > 0) {
            gameMode = 1;
            markOccupied(0, 0, 9, 11);
            for (byte iVar1 = 0; iVar1 < 9; iVar1++) {
                for (byte t = 0; t < 11; t++) {
                    bulletFrames[iVar1][t] = 0;
                }
            }
        } else {
            gameMode = 0;
            markShape(0, 0, 9, 11, false, false);
        }
        globalTick = maxScores[difficulty2];
        // Both grids are zeroed first, so cells skipped by the look-backs below keep 0 in
        // cellFlags.
        for (nCol = 8; nCol >= 0; nCol--) {
            for (byte nVal = 10; nVal >= 0; nVal--) {
                tileMap[nCol][nVal] = 0;
                cellFlags[nCol][nVal] = 0;
            }
        }
        // The scan runs from [8][10] back to [0][0], and mask bits are numbered in this order.
        // Reversing either loop changes which optional tile each bit controls.
        for (byte iVar1 = 8; iVar1 >= 0; iVar1--) {
            for (byte t = 10; t >= 0; t--) {
                byte b = animFrames2[LevelData.levelRef[i]][iVar1][t];
                // Tile ids -99..-90 are replaced from the piece table
                if (b >= -99 && b <= -90) {
                    // b + 99 selects entry 0..9 of the row chosen by effectCounter. The result is
                    // then classified like any other layout id.
                    b = LevelData.pieceTable[effectCounter][b - -99];
                }
                if (b >= 0x28 && b <= 0x2d) {
                    iNum += 1;
                    // nRow is a short widened to int. If its bit 15 is set, every tile with iNum
                    // 16..31 also tests as kept, and iNum 32 wraps to bit 0.
                    if ((1 << iNum & nRow) > 0) {
                        tileMap[iVar1][t] = b;
                    } else if (difficulty == 2) {
                        tileMap[iVar1][t] = 7;
                    } else {
                        tileMap[iVar1][t] = 0;
                    }
                } else if (b == 0x2f) {
                    iNum += 1;
                    if ((1 << iNum & nRow) > 0) {
                        tileMap[iVar1][t] = b;
                    } else {
                        if (difficulty == 2) {
                            tileMap[iVar1][t] = 7;
                        } else {
                            tileMap[iVar1][t] = 0;
                        }
                        if (t > 0) {
                            // A dropped 0x2f checks the layout cell at t - 1. When that cell is
                            // 0x2e it becomes 0x16 and t stays decremented, so the scan skips it
                            // and the 0x16 is not overwritten. A 0x2f neighbour restores t, so
                            // that cell is still scanned and takes its own mask bit.
                            t--;
                            b = animFrames2[LevelData.levelRef[i]][iVar1][t];
                            if (b == 0x2f) {
                                t++;
                            } else if (b == 0x2e) {
                                tileMap[iVar1][t] = 0x16;
                            } else {
                                t++;
                            }
                        }
                    }
                } else if (b >= 95 && b <= 98) {
                    // animating is set for any id in 95..98, whether the tile is kept or not. Kept
                    // tiles all become 0x5f.
                    animating = true;
                    iNum += 1;
                    if ((1 << iNum & nRow) > 0) {
                        tileMap[iVar1][t] = 0x5f;
                    } else {
                        tileMap[iVar1][t] = 99;
                    }
                } else if (b == -128 || b == -124 || b == -120 || b == -116) {
                    byte iVar2 = 0;
                    while (iVar2 < 20) {
                        if (effectKind[iVar2] == -1) {
                            effectKind[iVar2] = 100;
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            // Ids in each of these four groups step by 4, so (b + 128) / 4 + 2
                            // gives frames 2..5: -128 gives 2, -124 gives 3, -120 gives 4 and -116
                            // gives 5. Slots are searched from 0 up. When all 20 are taken the
                            // effect is dropped, but the tile is still set.
                            effectFrame[iVar2] = (byte) ((b + 128) / 4 + 2);
                            effectTimer[iVar2] = scaleSlot(effectFrame[iVar2]);
                            break;
                        }
                        iVar2++;
                    }
                    tileMap[iVar1][t] = 100;
                } else if (b == -127 || b == -123 || b == -119 || b == -115) {
                    byte iVar2 = 0;
                    while (iVar2 < 20) {
                        if (effectKind[iVar2] == -1) {
                            effectKind[iVar2] = 101;
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            // Integer division drops the +1 offset: -127 gives 1 / 4 + 2 = 2, and
                            // -115 gives 13 / 4 + 2 = 5.
                            effectFrame[iVar2] = (byte) ((b + 128) / 4 + 2);
                            effectTimer[iVar2] = scaleSlot(effectFrame[iVar2]);
                            break;
                        }
                        iVar2++;
                    }
                    tileMap[iVar1][t] = 101;
                } else if (b == -126 || b == -122 || b == -118 || b == -114) {
                    byte iVar2 = 0;
                    while (iVar2 < 20) {
                        if (effectKind[iVar2] == -1) {
                            effectKind[iVar2] = 99;
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            effectFrame[iVar2] = (byte) ((b + 128) / 4 + 2);
                            effectTimer[iVar2] = scaleSlot(effectFrame[iVar2]);
                            break;
                        }
                        iVar2++;
                    }
                    tileMap[iVar1][t] = 102;
                } else if (b == -125 || b == -121 || b == -117 || b == -113) {
                    byte iVar2 = 0;
                    while (iVar2 < 20) {
                        if (effectKind[iVar2] == -1) {
                            effectKind[iVar2] = 102;
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            effectFrame[iVar2] = (byte) ((b + 128) / 4 + 2);
                            effectTimer[iVar2] = scaleSlot(effectFrame[iVar2]);
                            break;
                        }
                        iVar2++;
                    }
                    tileMap[iVar1][t] = 103;
                } else if (b == 0x7d) {
                    if (difficulty == 2) {
                        tileMap[iVar1][t] = 7;
                    } else {
                        tileMap[iVar1][t] = 0;
                    }
                } else if (b == 0x7e) {
                    // This search runs from slot 19 down, while the four groups above fill from
                    // slot 0 up; both share the same 20 slots.
                    for (byte iVar2 = 19; iVar2 >= 0; iVar2--) {
                        if (effectKind[iVar2] == -1) {
                            if (difficulty == 5) {
                                effectKind[iVar2] = 3;
                            } else if (difficulty == 4) {
                                effectKind[iVar2] = 2;
                            } else {
                                effectKind[iVar2] = 0;
                            }
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            effectFrame[iVar2] = 0;
                            effectTimer[iVar2] = 3;
                            break;
                        }
                    }
                    tileMap[iVar1][t] = 0;
                } else if (b >= 0x59 && b <= 0x5e) {
                    byte iVar2 = 19;
                    while (iVar2 >= 0) {
                        if (effectKind[iVar2] == -1) {
                            effectKind[iVar2] = 103;
                            effectRow[iVar2] = (byte) iVar1;
                            effectCol[iVar2] = (byte) t;
                            // The frame is the offset within 0x59..0x5e, so 0..5. The tile keeps
                            // the raw id.
                            effectFrame[iVar2] = (byte) (b - 89);
                            effectTimer[iVar2] = 30;
                            break;
                        }
                        iVar2--;
                    }
                    tileMap[iVar1][t] = b;
                } else if (b == -112 || b == -110 || b == -108 || b == -106) {
                    tileMap[iVar1][t] = 107;
                } else if (b == -107 || b == -105 || b == -111 || b == -109) {
                    tileMap[iVar1][t] = 108;
                } else if (b == 104) {
                    iNum += 1;
                    if ((1 << iNum & nRow) > 0) {
                        tileMap[iVar1][t] = b;
                    } else {
                        tileMap[iVar1][t] = 9;
                        if (t > 0) {
                            // Same look-back as for 0x2f: when the cell at t - 1 is 10, 0xf, 0x15,
                            // 0x1e or 0x1f it becomes 0x16 and t stays one lower, so the scan
                            // skips it. None of those ids consumes a mask bit, so bit numbering is
                            // unchanged.
                            t--;
                            b = animFrames2[LevelData.levelRef[i]][iVar1][t];
                            if (b == 10 || b == 0xf || b == 0x15 || b == 0x1e || b == 0x1f) {
                                tileMap[iVar1][t] = 0x16;
                            } else {
                                t++;
                            }
                        }
                    }
                } else if ((b >= 0x6e && b <= 0x78) || (b >= -104 && b <= -100) || b == -0x43) {
                    iNum+= 1;
                    if ((1 << iNum & nRow) > 0) {
                        // The raw id reaches cellFlags only when its bit is set. With the bit
                        // clear, the switch below adds no pending entry and the cell gets only the
                        // floor tile.
                        cellFlags[iVar1][t] =b;
                    }

                    if (difficulty == 2 ) {
                        tileMap[iVar1][t] = 3;
                    } else {
                        tileMap[iVar1][t] = 0;
                    }

                } else if (b == 0x7f || b == 0x6d) {
                    // Bomb slots fill from 9 down. When all ten are taken the bomb is dropped and
                    // the cell is still cleared.
                    for (byte iVar2 = 9; iVar2 >= 0; iVar2--) {
                        if (bombType[iVar2] == -1) {
                            bombType[iVar2] = b;
                            bombCol[iVar2] = (byte) iVar1;
                            bombRow[iVar2] = (byte) t;
                            break;
                        }
                    }
                    tileMap[iVar1][t] = 0;
                } else if (b >= -89 && b <= -80) {
                    tileMap[iVar1][t] = 0;
                } else if (b >= -79 && b <= -68) {
                    // These ids are always cleared but still consume a mask bit, which keeps the
                    // bit positions of later optional tiles fixed.
                    iNum += 1;
                    tileMap[iVar1][t] = 0;
                } else {
                    tileMap[iVar1][t] = b;
                }
                // Maps cellFlags to an addPending kind: 0x6e..0x78 give 0..10, -104..-100 give
                // 11..15, and -67 gives 16. It runs once per visited cell, so entries are added in
                // scan order.
                switch (cellFlags[iVar1][t]) {
                    case -104:
                        addPending(iVar1, t, 11);
                        break;
                    case -103:
                        addPending(iVar1, t, 12);
                        break;
                    case -102:
                        addPending(iVar1, t, 13);
                        break;
                    case -101:
                        addPending(iVar1, t, 14);
                        break;
                    case -100:
                        addPending(iVar1, t, 15);
                        break;
                    case -67:
                        addPending(iVar1, t, 16);
                        break;
                    case 0:
                        break;
                    case 0x6e:
                        addPending(iVar1, t, 0);
                        break;
                    case 0x6f:
                        addPending(iVar1, t, 1);
                        break;
                    case 0x70:
                        addPending(iVar1, t, 2);
                        break;
                    case 0x71:
                        addPending(iVar1, t, 3);
                        break;
                    case 0x72:
                        addPending(iVar1, t, 4);
                        break;
                    case 0x73:
                        addPending(iVar1, t, 5);
                        break;
                    case 0x74:
                        addPending(iVar1, t, 6);
                        break;
                    case 0x75:
                        addPending(iVar1, t, 7);
                        break;
                    case 0x76:
                        addPending(iVar1, t, 8);
                        break;
                    case 0x77:
                        addPending(iVar1, t, 9);
                        break;
                    case 0x78:
                        addPending(iVar1, t, 10);
                        break;
                    default:
                    // Unrecognized block: reset.
                        tileMap[iVar1][t] = 0;
                }
            }
        }

    }

    // Moves to the level slot linked in the given direction (0-3) and carries the actors over
    private final void selectPieceMove(int choice) 
    {
        switch(choice)
        {
            case 0:
            this.cameraZoom = 6;
            this.nextIndex = LevelData.levelSlots[this.level2][0];
            break;

            case 1:
            this.cameraZoom = 1;
            this.nextIndex = LevelData.levelSlots[this.level2][1];
            break;

            case 2:
            this.cameraZoom = 2;
            this.nextIndex = LevelData.levelSlots[this.level2][2];
            break;

            case 3:
            this.cameraZoom = 5;
            this.nextIndex = LevelData.levelSlots[this.level2][3];
            break;
        }

        // With no linked slot (-1) the method returns here, after cameraZoom has already been set.
        // A choice outside 0..3 keeps the previous nextIndex and cameraZoom.
        if (this.nextIndex == -1) {
          return;
        }
        if (this.gameState == 0x15) {
          this.coinCount = 1;
        }
        else {
          this.coinCount = 120;
        }
        // On returning to the slot just left, the saved actors are swapped back into
        // spriteType/cellX/cellY and the current ones are saved, so one slot of actor history is
        // kept. A spriteType of -2 is saved as -1. Entries bossTimer down to 0 are covered, so the
        // arrays need bossTimer + 1 entries.
        if (this.lastLevel == this.nextIndex) {
          byte bVar1;
          for (int i = (int) this.bossTimer; i >= 0; i = i + -1) {
            bVar1 = this.cellOwner[i];
            if (this.spriteType[i] == -2) {
              this.spriteType[i] = -1;
            }
            this.cellOwner[i] = (byte) this.spriteType[i];
            this.spriteType[i] = (byte) bVar1;
            bVar1 = this.cellKind[i];
            this.cellKind[i] = (byte) this.cellX[i];
            this.cellX[i] = (byte) bVar1;
            // actorHealth and actorTimer mirror the restored cellX and cellY. Motion state is
            // reset, with offsetX and actorTargetX at 256.
            actorHealth[i] = (byte) this.cellX[i];
            bVar1 = this.cellFlag[i];
            this.cellFlag[i] = (byte) this.cellY[i];
            this.cellY[i] = (byte) bVar1;
            actorTimer[i] = (byte) this.cellY[i];
            this.actorLayer[i] = 1;
            this.actorOffsetY[i] = 0;
            this.actorOffsetX[i] = 0;
            this.actionState[i] = 1;
            this.actorTargetX[i] = 256;
            this.offsetX[i] = 256;
            this.actorTargetY[i] = 0;
            this.offsetY[i] = 0;
            this.actorPhase[i] = 0;
            this.actorSpeed[i] = 0;
            this.actorGroup[i] = 0;
            this.actorFrame[i] = 0;
            this.actorActive[i] = 0;
            this.actorWidth[i] = 0;
          }

        }
        else {
          // When entering a different slot, the current actors are saved and each spriteType is
          // set to -1.
          for (int i = (int) this.bossTimer; i >= 0; i = i + -1) {
            this.cellOwner[i] = (byte) this.spriteType[i];
            this.spriteType[i] = -1;
            this.cellKind[i] = (byte) this.cellX[i];
            this.cellFlag[i] = (byte) this.cellY[i];
          }
        }
        // lastLevel must take level2 before level2 is overwritten; otherwise it would hold the new
        // slot.
        this.lastLevel = this.level2;
        this.level2 = this.nextIndex;
        for (int i = 19; i >= 0; i = i + -1) {
          this.effectKind[i] = -1;
        }
        this.baseSpeed = LevelData.levelSpeed[this.nextIndex];
        // In state 0x15 the move goes through resolveLinkedTile; otherwise the state becomes 0x13
        // and the new slot is built immediately.
        if (this.gameState == 0x15) {
          resolveLinkedTile();
        }
        else {
          this.gameState = 0x13;
          applyPieceType();
        }
    }

    // Loads the current level slot and places the player at the edge it entered from
    private final void applyPieceType()
    {
        // difficulty must be set before loadLevelGrid, which reads it to choose floor tiles and
        // the kind of 0x7e effects.
        this.difficulty = this.baseSpeed;
        loadLevelGrid((int)this.level2);
        this.cameraY = 5;
        // The cameraZoom set by selectPieceMove decides where the player is placed: 1 sets cellY
        // to 0, 6 sets cellY to 10, 2 sets cellX to 0 and 5 sets cellX to 8. The other coordinate
        // is kept. facing2 takes cellX and ammo takes cellY. Any other value leaves the player
        // unchanged.
        switch (this.cameraZoom)
        {
            case 1:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.actorTimer[this.playerIndex] = 0;
              this.cellY[this.playerIndex] = 0;
              this.facing2 = (byte) this.cellX[this.playerIndex];
              this.ammo = 0;
              break;
            case 2:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.actorHealth[this.playerIndex] = 0;
              this.cellX[this.playerIndex] = 0;
              this.facing2 = 0;
              this.ammo = (byte) this.cellY[this.playerIndex];
              break;
            case 5:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.actorHealth[this.playerIndex] = 8;
              this.cellX[this.playerIndex] = 8;
              this.facing2 = 8;
              this.ammo = (byte) this.cellY[this.playerIndex];
              break;
            case 6:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.actorTimer[this.playerIndex] = 10;
              this.cellY[this.playerIndex] = 10;
              this.facing2 = (byte) this.cellX[this.playerIndex];
              this.ammo = 10;
        }
    }

    // Runs the move update with a forced action for the entry direction, then restores it
    private final void commitPosition()
    {
    int saved;
    
    // forcedAction is overridden only for the updateMoves call and restored right after, so
    // collectItemsAt and later updates see the previous value.
    saved = this.forcedAction;
    this.redraw = true;
    this.health2 = this.level2;
    // cameraZoom 1 gives -2, 2 gives -4, 5 gives -3 and 6 gives -1. Any other value runs
    // updateMoves with the saved action.
    switch(this.cameraZoom)
    {
        case 1:
            this.forcedAction = -2;
            break;

        case 2:
            this.forcedAction = -4;
            break;

        case 5:
            this.forcedAction = -3;
            break;

        case 6:
            this.forcedAction = -1;
            break;
    }
    updateMoves();
    this.forcedAction = saved;
    collectItemsAt((int)this.playerIndex);
    showItemDialog();
    }
}
