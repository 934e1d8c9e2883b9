package unnamed;

import TopDownTile.main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Level grids are scanned as 9 rows (0..8) by 11 columns (0..10), always from the bottom-right
 * cell back to the top-left.
 */
public class GameScreen extends FullScreenBase
    implements Runnable {

  public static byte cellWidth;
  public static byte cellHeight;
  public static byte[] spriteOffsetY;
  public static byte[] spriteOffsetX;
  public static byte[] spriteWidth;
  public static byte[] spriteHeight;
  public main game;
  public boolean redraw;
  public boolean initialized;
  public boolean needsRedraw;
  /**
   * Live tile codes. The starting layout stays in animFrames2[LevelData.mapIndex[level]], and flag
   * bit numbers are computed from that layout.
   */
  public byte[][] tileMap;
  /**
   * One 16-bit word per level or per map (see layoutMode). Each flag-bearing tile owns one bit, so
   * a word holds at most 16 such tiles.
   */
  public short[] cellFlags2;
  public byte[][][] animFrames2;
  public short level2;
  public byte levelIndex;
  public byte[][] blockedMap;
  public short[] actorOffsetY;
  public short[] actorOffsetX;
  public byte[] spriteType;
  public byte[] cellX;
  public byte[] cellY;
  public byte[] actionState;
  public byte[] actorHealth;
  public byte[] actorTimer;
  public byte[] actorFlags;
  /**
   * Sub-cell offsets in 8.8 fixed point, where 256 is one unit. A step is still in progress while
   * offset >> 8 is non-zero.
   */
  public short[] offsetX;
  public short[] offsetY;
  public byte checkpointIndex;
  /**
   * Also serves as the switch-sequence countdown: it is set to 80 and tickCountdown lowers it by
   * one per call.
   */
  public byte cameraBound;
  public byte playerIndex;
  public long startTime;
  public byte menuIndex;
  public byte inputState;
  public byte foundRow;
  public byte foundCol;
  public byte gameState;
  public byte exitCode;
  public int forcedAction;
  public boolean animating;
  public byte[] byteData;
  public byte difficulty;
  public int[] intData;
  public byte effectCounter;

  private final void handleMainMenuKey(int keyCode) {
    markOccupied(0, 0, 9, 11);
    needsRedraw = true;
    // An arrow key that fails a bound check drops into the empty arrow branch below, so it never
    // reaches the select branch.
    if(keyCode == -1 && (menuIndex) > 0) {
      menuIndex--;
      game.playTrack(1, false);
    } else if(keyCode == -2
        && (menuIndex) < 2) {
      menuIndex++;
      game.playTrack(1, false);
    } else if(keyCode == -7) {
      gameState = 3;

      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
      game.playTrack(1, false);
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else {
      game.playTrack(1, false);

      inputState = menuIndex;
      // An occupied slot goes to state 16 without writing anything. An empty slot is saved at once
      // and inputState is reset to -1.
      if(game.levelSelectScreen.slotUsed[inputState] != 0) {
        gameState = 16;
      } else {
        game.saveLevel(inputState);
        inputState = -1;
        gameState = 11;
      }
      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
    }
  }

  private final void startNewGame(int keyCode) {
    markOccupied(0, 0, 9, 11);
    needsRedraw = true;

    game.playTrack(1, false);

    gameState = 15;
    game.levelSelectScreen.loadSaveSlots();
    menuIndex = 0;
  }

  private final void handleExitMenuKey(int keyCode) {
    needsRedraw = true;
    if(keyCode == -6) {
      // -6 becomes -10, which none of the arrow codes -1..-4 match, so it reaches the confirm
      // branch.
      keyCode = -10;
    } else if(keyCode == -7) return;

    markOccupied(0, 0, 9, 11);
    needsRedraw = true;
    if(super.getGameAction(keyCode) == Canvas.LEFT) {
      game.playTrack(1, false);
      menuIndex = 0;
    } else if(super.getGameAction(keyCode) == Canvas.RIGHT) {
      game.playTrack(1, false);
      menuIndex = 1;
    } else if(keyCode == -7) {
      gameState = 3;
      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else {
      game.playTrack(1, false);
      // 1 quits the application, 0 goes back
      if(menuIndex == 1) {
        // notifyDestroyed does not call destroyApp, so the score and the record store are dealt
        // with before it.
        updateHighScore();
        game.closeRecordStore();
        ((MIDlet) game).notifyDestroyed();
      } else if(menuIndex == 0) {
        gameState = 3;
        markOccupied(0, 0, 9, 11);
        needsRedraw = true;
        menuIndex = 0;
        initialized = true;
      }
    }
  }

  /**
   * Shared by state 25 and the other slot-list state. The current gameState decides where back
   * leads (3 or 6) and where a pick leads (24 or 27).
   */
  private final void handleLevelSelectKey(int keyCode) {
    markOccupied(0, 0, 9, 11);
    needsRedraw = true;
    if(keyCode == -1 && (menuIndex) > 0) {
      menuIndex--;
      game.playTrack(1, false);
    } else if(keyCode == -2
        && (menuIndex) < (3) - 1) {
      menuIndex++;
      game.playTrack(1, false);
    } else if(keyCode == -7) {
      if(gameState == 25) gameState = 3;
      else gameState = 6;
      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
      game.playTrack(1, false);
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else if(game.levelSelectScreen.slotUsed[menuIndex] != 0) {
      // Empty slots ignore selection entirely and play no sound.
      inputState = menuIndex;
      if(gameState == 25) gameState = 24;
      else gameState = 27;
      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
      game.playTrack(1, false);
    }
  }

  /**
   * (1) - 1 is 0, so the list has one entry and down never moves the cursor.
   */
  private final void handleOptionsKey(int keyCode) {
    markOccupied(0, 0, 9, 11);
    needsRedraw = true;
    if(keyCode == -1 && (menuIndex) > 0) {
      menuIndex--;
      game.playTrack(1, false);
    } else if(keyCode == -2
        && (menuIndex) < (1) - 1) {
      menuIndex++;
      game.playTrack(1, false);
    } else if(keyCode == -7) {
      gameState = 3;
      markOccupied(0, 0, 9, 11);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
      game.playTrack(1, false);
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else {
      switch(menuIndex) {
        case 0:
          game.soundEnabled =
              !game.soundEnabled;
          markOccupied(0, 0, 9, 11);
          initialized = true;
          needsRedraw = true;
          break;
        default:
          break;
      }
      game.playTrack(1, false);
    }
  }

  /**
   * Seven entries that wrap: up from 0 goes to 6 and down from 6 goes to 0. There is no -7 branch,
   * so the soft key selects like any other non-arrow key.
   */
  private final void handleGameMenuKey(int keyCode) {
    markOccupied(0, 0, 9, 11);
    needsRedraw = true;
    if(keyCode == -1) {
      if((menuIndex) > 0) menuIndex--;
      else menuIndex = 6;
      game.playTrack(1, false);
    } else if(keyCode == -2) {
      if((menuIndex) < (7) - 1) menuIndex++;
      else menuIndex = 0;
      game.playTrack(1, false);
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else {
      game.playTrack(1, false);
      switch(menuIndex) {
        case 0:
          // exitCode holds the state to go back to when the game resumes.
          gameState = exitCode;
          startTime = System.currentTimeMillis();

          markOccupied(0, 0, 9, 11);
          initialized = true;
          needsRedraw = true;
          break;
        case 1:
          gameState = 4;
          menuIndex = 0;
          redraw = true;
          break;
        case 2:
          gameState = 15;
          game.levelSelectScreen.loadSaveSlots();
          markOccupied(0, 0, 9, 11);
          needsRedraw = true;
          menuIndex = 0;
          initialized = true;
          break;
        case 3:
          gameState = 25;
          game.levelSelectScreen.loadSaveSlots();
          markOccupied(0, 0, 9, 11);
          needsRedraw = true;
          menuIndex = 0;
          initialized = true;
          break;
        case 4:
          gameState = 5;
          markOccupied(0, 0, 9, 11);
          needsRedraw = true;

          menuIndex = 0;
          initialized = true;
          break;
        case 5:
          // The high score is stored before leaving to the main menu, as it is on quit.
          updateHighScore();
          game.showMainMenu();
          break;
        case 6:
          gameState = 13;
          markOccupied(0, 0, 9, 11);
          needsRedraw = true;
          menuIndex = 0;
          initialized = true;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Directions are 1 up, 6 down, 2 left and 5 right. actorTimer is the row and actorHealth the
   * column the actor moves to. Up and left move cellY or cellX at once and start the offset near a
   * full cell: with cellHeight 16, up gives (16 - 2) << 8 = 3584. Down and right keep the cell and
   * start the offset at 2 << 8 = 512.
   */
  private final void applyCellMove(byte obj, int direction) {
    switch(direction) {
      case 1:
        actorTimer[obj]--;
        offsetY[obj] = (short) (((cellHeight) - 2) << 8);
        cellY[obj]--;
        actorFlags[obj] = 0;
        break;
      case 6:
        actorTimer[obj]++;
        offsetY[obj] = (short) (256 << 1);
        actorFlags[obj] = 0;
        break;
      case 5:
        actorHealth[obj]++;
        offsetX[obj] = (short) (256 << 1);
        actorFlags[obj] = 0;
        break;
      case 2:
        actorHealth[obj]--;
        offsetX[obj] = (short) (((cellWidth) - 2) << 8);
        cellX[obj]--;
        actorFlags[obj] = 0;
        break;
    }
  }

  /**
   * A new step is accepted only when both offsets are under one unit (offset >> 8 == 0) and
   * actionState is not 8. Any applied move leaves a non-zero whole part in the offset, so input
   * waits until that offset comes back below 256.
   */
  public final void updateMoves() {
    if((offsetX[playerIndex] >> 8) != 0 || (offsetY[playerIndex] >> 8) != 0 || actionState[playerIndex] == 8)
      return;
    // forcedAction codes are -1 up, -2 down, -3 left and -4 right. actionState stores the facing
    // as 0, 1, 3 and 2 in the same order.
    switch(forcedAction) {
      case -1:
        redraw = true;
        // A change of facing zeroes the actor offsets, sets actorFlags to 3 and marks the sprite's
        // full area measured from its sprite origin.
        if(actionState[playerIndex] != 0) {
          actionState[playerIndex] = 0;
          actorFlags[playerIndex] = 3;
          actorOffsetY[playerIndex] = actorOffsetX[playerIndex] = 0;
          markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]],
              spriteHeight[spriteType[playerIndex]]);
        }
        // A move that is out of range or refused by interactTile leaves the actor in place, with
        // actorFlags set to 2.
        if(actorTimer[playerIndex] > 0
            && interactTile(playerIndex, actorHealth[playerIndex], actorTimer[playerIndex] - 1, 1))
          applyCellMove(playerIndex, 1);
        else actorFlags[playerIndex] = 2;
        break;
      case -2:
        redraw = true;
        if(actionState[playerIndex] != 1) {
          actionState[playerIndex] = 1;
          actorFlags[playerIndex] = 3;
          actorOffsetY[playerIndex] = actorOffsetX[playerIndex] = 0;
          markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]],
              spriteHeight[spriteType[playerIndex]]);
        }
        if(actorTimer[playerIndex] < 10
            && interactTile(playerIndex, actorHealth[playerIndex], actorTimer[playerIndex] + 1, 6))
          applyCellMove(playerIndex, 6);
        else actorFlags[playerIndex] = 2;
        break;
      case -3:
        redraw = true;
        if(actionState[playerIndex] != 3) {
          actionState[playerIndex] = 3;
          actorFlags[playerIndex] = 3;
          actorOffsetY[playerIndex] = actorOffsetX[playerIndex] = 0;
          markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]],
              spriteHeight[spriteType[playerIndex]]);
        }
        if(actorHealth[playerIndex] > 0
            && interactTile(playerIndex, actorHealth[playerIndex] - 1, actorTimer[playerIndex], 2))
          applyCellMove(playerIndex, 2);
        else actorFlags[playerIndex] = 2;
        break;
      case -4:
        redraw = true;
        if(actionState[playerIndex] != 2) {
          actionState[playerIndex] = 2;
          actorFlags[playerIndex] = 3;
          actorOffsetY[playerIndex] = actorOffsetX[playerIndex] = 0;
          markOccupied(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteWidth[spriteType[playerIndex]],
              spriteHeight[spriteType[playerIndex]]);
        }
        if(actorHealth[playerIndex] < 8
            && interactTile(playerIndex, actorHealth[playerIndex] + 1, actorTimer[playerIndex], 5))
          applyCellMove(playerIndex, 5);
        else actorFlags[playerIndex] = 2;
        break;
    }
    return;
  }

  private final void checkLevelComplete() {
    // On levels with flag 0x20, replay the switch sequence unless every switch tile (95..98) already shows 99
    if((LevelData.flags[level2] & 0x20) > 0) {
      byte t = 0, totalBridges = 0;
      for(byte r = 8; r >= 0; --r)
        for(byte c = 10; c >= 0; --c) if((animFrames2[LevelData.mapIndex[level2]][r][c] == 95)
            || (animFrames2[LevelData.mapIndex[level2]][r][c] == 96)
            || (animFrames2[LevelData.mapIndex[level2]][r][c] == 97)
            || (animFrames2[LevelData.mapIndex[level2]][r][c] == 98)) {
          ++totalBridges;
          if((tileMap[r][c] == 99)) ++t;
        }

      // With no switch tiles both counts are 0, so the level goes straight to state 0. Otherwise
      // fillFlags resets every switch and state 22 runs the 80-tick sequence.
      if(t < totalBridges) {
        fillFlags(level2);
        checkpointIndex = 0;
        gameState = 22;
        cameraBound = 80;
      } else {
        cameraBound = 80;
        gameState = 0;
      }
    } else {
      cameraBound = 80;
      gameState = 0;
    }
  }

  /**
   * Returns the last match in reading order, because the scan runs backwards. On a miss, foundRow
   * and foundCol keep their old values.
   */
  private final boolean findCell(int level, int cellType) {
    for(byte r = 8; r >= 0; --r)
      for(byte c = 10; c >= 0; --c)
        if(animFrames2[LevelData.mapIndex[level]][r][c] == cellType) {
          foundRow = r;
          foundCol = c;
          return true;
        }
    return false;
  }

  // Walks through the switch tiles 95..98 in turn, lighting each one up and playing its sound
  private final void tickCountdown() {
    redraw = true;
    --cameraBound;
    // cameraBound is decremented before the test, so the first step runs at 60. Order: 60 finds
    // 95, 53 lights it as 99 with onCommand(0), 45 sets it back. 44/37/30 do the same for 96,
    // 29/22/15 for 97, and 14/7/0 for 98, with 0 also ending the sequence. Light and reset steps
    // reuse the cell found by the last find step. A switch that is missing ends the sequence early
    // in state 0.
    switch(cameraBound) {
      case 0:
        tileMap[foundRow][foundCol] = 95;
        blockedMap[foundRow][foundCol] = 1;
        cameraBound = 80;
        gameState = 0;
        break;
      case 7:
        tileMap[foundRow][foundCol] = 99;

        game.onCommand(3);

        blockedMap[foundRow][foundCol] = 1;
        break;
      case 14:
        if(findCell(level2, 98)) {
          tileMap[foundRow][foundCol] = 95;
          blockedMap[foundRow][foundCol] = 1;
          break;
        }
        cameraBound = 80;
        gameState = 0;
        break;
      case 15:
        tileMap[foundRow][foundCol] = 95;
        blockedMap[foundRow][foundCol] = 1;
        break;
      case 22:
        tileMap[foundRow][foundCol] = 99;

        game.onCommand(2);

        blockedMap[foundRow][foundCol] = 1;
        break;
      case 29:
        if(findCell(level2, 97)) {
          tileMap[foundRow][foundCol] = 95;
          blockedMap[foundRow][foundCol] = 1;
          break;
        }
        cameraBound = 80;
        gameState = 0;
        break;
      case 30:
        tileMap[foundRow][foundCol] = 95;
        blockedMap[foundRow][foundCol] = 1;
        break;
      case 37:
        tileMap[foundRow][foundCol] = 99;

        game.onCommand(1);

        blockedMap[foundRow][foundCol] = 1;
        break;
      case 44:
        if(findCell(level2, 96)) {
          tileMap[foundRow][foundCol] = 95;
          blockedMap[foundRow][foundCol] = 1;
          break;
        }
        cameraBound = 80;
        gameState = 0;
        break;
      case 45:
        tileMap[foundRow][foundCol] = 95;
        blockedMap[foundRow][foundCol] = 1;
        break;
      case 53:
        tileMap[foundRow][foundCol] = 99;

        game.onCommand(0);

        blockedMap[foundRow][foundCol] = 1;
        break;
      case 60:
        if(findCell(level2, 95)) {
          tileMap[foundRow][foundCol] = 95;
          blockedMap[foundRow][foundCol] = 1;
          break;
        }
        cameraBound = 80;
        gameState = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Bit 0 is reserved when altIndex is not -1. Tiles -99..-90 are first remapped through
   * tileRemap[effectCounter]. Example with no altIndex and flag tiles at (0,3) and (2,5): cursor
   * (2,5) counts only itself, giving bit 0, while cursor (0,3) counts both, giving bit 1. Cursor
   * (-1, -1) skips the scan.
   */
  private final boolean hasFlag(int level, int cursorR, int cursorC) {
    byte t = 0;

    // Each flag-bearing tile owns one bit; counting those from the cursor to the end gives this cell's bit
    int flagIndex = -1;

    if(LevelData.altIndex[level] != -1) ++flagIndex;

    if(cursorR != -1 || cursorC != -1)
      for(int r = 8; r >= 0; --r)
        for(int c = 10; c >= 0; --c) {
          t = animFrames2[LevelData.mapIndex[level]][r][c];
          if(t >= -99 && t <= -99 + 9) {
            t = (LevelData.tileRemap[effectCounter][t - -99]);
          }

          if(r > cursorR || (r == cursorR && c >= cursorC))
            if(((t >= 110 && t <= 120)
                || (t >= -104 && t <= (-104 + 4))
                || (t >= 40 && t <= 45) || t == 0x002F
                || (t >= 95 && t <= 98) || t == 104
                || (t >= -79 && t <= -68) || t == -67))
              ++flagIndex;
        }
    // When layoutMode[levelIndex] is 1, the word is keyed by map index, so levels sharing a map
    // share bits. Otherwise it is keyed by level.
    if(LevelData.layoutMode[levelIndex] == 1) {
      return (cellFlags2[LevelData.mapIndex[level]] & (1 << flagIndex)) > 0;
    } else {
      return (cellFlags2[level] & (1 << flagIndex)) > 0;
    }
  }

  /**
   * Must number bits exactly as hasFlag and claimTiles do, since the tile list and scan order are
   * repeated in each.
   */
  private final void clearFlag(int level, int cursorR, int cursorC) {
    byte t = 0;

    int flagIndex = -1;

    if(LevelData.altIndex[level] != -1) ++flagIndex;

    if(cursorR != -1 || cursorC != -1)
      for(int r = 8; r >= 0; --r)
        for(int c = 10; c >= 0; --c) {
          t = animFrames2[LevelData.mapIndex[level]][r][c];
          if(t >= -99 && t <= -99 + 9) {
            t = (LevelData.tileRemap[effectCounter][t - -99]);
          }
          if(r > cursorR || (r == cursorR && c >= cursorC))
            if(((t >= 110 && t <= 120)
                || (t >= -104 && t <= (-104 + 4))
                || (t >= 40 && t <= 45) || t == 0x002F
                || (t >= 95 && t <= 98) || t == 104
                || (t >= -79 && t <= -68) || t == -67))
              ++flagIndex;
        }
    if(LevelData.layoutMode[levelIndex] == 1) {
      // The cast to short keeps only bits 0..15.
      cellFlags2[LevelData.mapIndex[level]] = (short) (cellFlags2[LevelData.mapIndex[level]] & ~(1 << flagIndex));
    } else {
      cellFlags2[level] = (short) (cellFlags2[level] & ~(1 << flagIndex));
    }
  }

  /**
   * Counts the switch tiles (95..98 after remapping) whose bit is clear. With no switches both
   * counts are 0 and the barriers open.
   */
  private final void claimTiles(short level) {
    byte t = 0;
    int doneButtons = 0, totalButtons = 0;
    int elapsedCells = 0;
    short flags = 0;
    int flagIndex = -1;
    if(LevelData.altIndex[level] != -1) ++flagIndex;

    if(LevelData.layoutMode[levelIndex] == 1) {
      flags = cellFlags2[LevelData.mapIndex[level]];
    } else {
      flags = cellFlags2[level];
    }

    for(int r = 8; r >= 0; --r)
      for(int c = 10; c >= 0; --c) {
        t = animFrames2[LevelData.mapIndex[level]][r][c];
        if(t >= -99 && t <= -99 + 9) {
          t = (LevelData.tileRemap[effectCounter][t - -99]);
        }

        if(((t >= 110 && t <= 120)
            || (t >= -104 && t <= (-104 + 4))
            || (t >= 40 && t <= 45) || t == 0x002F
            || (t >= 95 && t <= 98) || t == 104
            || (t >= -79 && t <= -68) || t == -67)) {
          ++flagIndex;
          if(t >= 95 && t <= 98) {
            ++totalButtons;

            if((flags & (1 << flagIndex)) == 0) {
              ++elapsedCells;
            }
          }
        }
      }
    // Every switch is in its cleared state: open the barriers
    if(totalButtons == elapsedCells) {
      game.playTrack(2, false);

      for(int r = 8; r >= 0; --r)
        for(int c = 10; c >= 0; --c) if((tileMap[r][c] == 40)) {
          // Tiles 40 and 47 open, becoming 7 on difficulty 2 and 0 otherwise, and clear their own
          // bit; each clearFlag call rescans the whole map. Tile 46 becomes 22 and keeps its bit.
          clearFlag(level, r, c);
          if(difficulty == 2) tileMap[r][c] = 7;
          else tileMap[r][c] = 0;
          blockedMap[r][c] = 1;
          redraw = true;
        } else if((tileMap[r][c] == 47)) {
          clearFlag(level, r, c);
          if(difficulty == 2) tileMap[r][c] = 7;
          else tileMap[r][c] = 0;
          blockedMap[r][c] = 1;
          redraw = true;
        } else if((tileMap[r][c] == 46)) {
          tileMap[r][c] = 22;
          blockedMap[r][c] = 1;
          redraw = true;
        }
    } else {
      // Levels with flag 0x20 play no track 1 sound while switches remain.
      if((LevelData.flags[level2] & 0x20) == 0) game.playTrack(1, false);
    }
  }

  /**
   * Sets every switch bit and shows every switch as 95, putting all switches back in their set
   * state before the sequence replays.
   */
  private final void fillFlags(short level) {
    byte t = 0;

    int flagIndex = -1;
    int elapsedCells = 0;
    short flags = 0;
    if(LevelData.altIndex[level] != -1) ++flagIndex;

    if(LevelData.layoutMode[levelIndex] == 1) {
      flags = cellFlags2[LevelData.mapIndex[level]];
    } else {
      flags = cellFlags2[level];
    }

    for(int r = 8; r >= 0; --r)
      for(int c = 10; c >= 0; --c) {
        t = animFrames2[LevelData.mapIndex[level]][r][c];
        if(t >= -99 && t <= -99 + 9) {
          t = (LevelData.tileRemap[effectCounter][t - -99]);
        }

        if(((t >= 110 && t <= 120) || (t >= -104 && t <= (-104 + 4))
            || (t >= 40 && t <= 45) || (t >= 95 && t <= 98) || t == 104
            || (t >= -79 && t <= -68) || t == -67)) {
          ++flagIndex;
          if(t >= 95 && t <= 98) {
            flags |= (1 << flagIndex);
            tileMap[r][c] = 95;
            blockedMap[r][c] = 1;
          }
        }
      }

    if(LevelData.layoutMode[levelIndex] == 1) {
      cellFlags2[LevelData.mapIndex[level]] = flags;
    } else {
      cellFlags2[level] = flags;
    }

    game.playTrack(2, false);
  }


}
