package unnamed;

/**
 * Per-entity state is kept in parallel arrays that share one byte index. playerIndex selects the
 * player's slot, so the player's tile is read from cellX and cellY like any other entity's.
 */
public class GameScreen extends FullScreenBase implements Runnable {
    public byte[] cellX;
    public byte[] cellY;
    public byte[] actionState;
    public short[] offsetX;
    public short[] offsetY;
    public byte playerIndex;
    public byte[] boardCells;
    public byte[] boardOwners;
    public int[] flags2;
    public byte[] arrived;

    /**
     * Chooses one of the direction codes 1, 2, 5 or 6 for the entity at cellIndex, steering toward
     * the player's tile, and stores it in boardOwners[cellIndex]. The branch taken depends on how
     * many directions canStep allows from that cell: four, three, two, or fewer.
     */
    private final void chooseDirection(byte cellIndex) {
        // Player's tile, moved one step on when its offset along its current action is set
        int targetX = cellX[playerIndex] + (offsetX[playerIndex] >> 8 > 0 && actionState[playerIndex] == 2 ? 1 : 0);
        // Example: offsetY 300 gives 300 >> 8 = 1, so with actionState 1 the target row is one
        // below cellY. An offset of 255 or less, or a negative one, gives 0 or less and leaves the
        // target unchanged.
        int targetY = cellY[playerIndex] + (offsetY[playerIndex] >> 8 > 0 && actionState[playerIndex] == 1 ? 1 : 0);
        int chosenDirection = -1;
        // Both this count and the four canStep calls below are computed from the same flags2
        // entry, so they stay consistent with each other.
        int stepOptions = countStepOptions(cellIndex, flags2[cellIndex]);

        boolean westCornerOpen = canStep(cellIndex, 1, flags2[cellIndex]);
        boolean southWestCornerOpen = canStep(cellIndex, 6, flags2[cellIndex]);
        boolean northEastCornerOpen = canStep(cellIndex, 2, flags2[cellIndex]);
        boolean northWestCornerOpen = canStep(cellIndex, 5, flags2[cellIndex]);

        // Two open directions that form the pair 1 and 6, or 2 and 5, count as a single option.
        // Such a cell skips the two-way branch and uses the fixed-priority fallback at the end.
        if (stepOptions == 2 && ((westCornerOpen && southWestCornerOpen) || (northEastCornerOpen && northWestCornerOpen))) {
            stepOptions = 1;
        }
        int playerColumn;
        // Equal coordinates count as column 3 and row 0, so a player in line with the cell falls
        // into those quadrants.
        if (cellX[cellIndex] >= targetX) {
            playerColumn = 3;
        } else {
            playerColumn = 2;
        }

        int playerRow;
        if (cellY[cellIndex] >= targetY) {
            playerRow = 0;
        } else {
            playerRow = 1;
        }

        // Four-way cell: the player's quadrant relative to the cell selects two candidate
        // directions, and the deltas decide between them. If only one candidate is open, that one
        // is taken without looking at distance.
        if (stepOptions == 4) {
            if (playerRow == 0 && playerColumn == 2) {
                if (westCornerOpen && northWestCornerOpen) {
                    int deltaX = targetX - cellX[cellIndex];
                    int deltaY = cellY[cellIndex] - targetY;

                    // When the two deltas are equal, the code held in boardCells decides which
                    // candidate is taken.
                    if(deltaX == deltaY){
                        if(boardCells[cellIndex] == 6){
                            chosenDirection = 5;
                        } else {
                            chosenDirection = 1;
                        }
                    } else if(deltaX == 0){
                        chosenDirection = 1;
                    } else if(deltaY == 0){
                        chosenDirection = 5;
                    } else{
                        // deltaX and deltaY differ here, so comparing the result with deltaY tells
                        // which of the two minOf returned.
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 5;
                        }
                    }
                } else if (westCornerOpen) {
                    chosenDirection = 1;
                } else if (northWestCornerOpen) {
                    chosenDirection = 5;
                }

                // This check runs after every choice in this quadrant, including the
                // single-open-candidate cases. While arrived is 0, the choice is flipped to its
                // opposite unless its opposite equals the opposite of the boardCells code.
                if(arrived[cellIndex] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int trapOpposite = oppositeDir(boardCells[cellIndex]);

                    if(trapOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 0 && playerColumn == 3) {
                if (westCornerOpen && northEastCornerOpen) {
                    int deltaX = cellX[cellIndex] - targetX;
                    int deltaY = cellY[cellIndex] - targetY;

                    if(deltaX == deltaY){
                        if(boardCells[cellIndex] == 5){
                            chosenDirection = 1;
                        } else {
                            chosenDirection = 2;
                        }
                    } else if(deltaX == 0){
                        chosenDirection = 1;
                    } else if(deltaY == 0){
                        chosenDirection = 2;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 2;
                        }
                    }
                } else if (westCornerOpen) {
                    chosenDirection = 1;
                } else if (northEastCornerOpen) {
                    chosenDirection = 2;
                }

                if(arrived[cellIndex] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int trapOpposite = oppositeDir(boardCells[cellIndex]);

                    if(trapOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 1 && playerColumn == 2) {
                if (southWestCornerOpen && northWestCornerOpen) {
                    int deltaX = cellX[cellIndex] - targetX;
                    int deltaY = cellY[cellIndex] - targetY;

                    if(deltaX == deltaY){
                        if(boardCells[cellIndex] == 1){
                            chosenDirection = 5;
                        } else {
                            chosenDirection = 6;
                        }
                    } else if(deltaX == 0){
                        chosenDirection = 6;
                    } else if(deltaY == 0){
                        chosenDirection = 5;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 5;
                        }
                    }
                } else if (southWestCornerOpen) {
                    chosenDirection = 6;
                } else if (northWestCornerOpen) {
                    chosenDirection = 5;
                }

                if(arrived[cellIndex] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int trapOpposite = oppositeDir(boardCells[cellIndex]);

                    if(trapOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 1 && playerColumn == 3) {
                if (southWestCornerOpen && northEastCornerOpen) {
                    int deltaX = cellX[cellIndex] - targetX;
                    int deltaY = targetY - cellY[cellIndex];

                    if(deltaX == deltaY){
                        if(boardCells[cellIndex] == 1){
                            chosenDirection = 2;
                        } else {
                            chosenDirection =6;
                        }
                    } else if(deltaX == 0){
                        chosenDirection = 2;
                    } else if(deltaX == 0){
                        chosenDirection = 6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            chosenDirection = 6;
                        } else if(boardCells[cellIndex] == 5){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 2;
                        }
                    }
                } else if (southWestCornerOpen) {
                    chosenDirection = 6;
                } else if (northEastCornerOpen) {
                    chosenDirection = 2;
                }

                if(arrived[cellIndex] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int trapOpposite = oppositeDir(boardCells[cellIndex]);

                    if(trapOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            }
        } else if (stepOptions == 3) {
            // Three-way cell: the values 0 to 3 from tJunctionSideWith are handled below. Any
            // other value leaves the direction at -1, so nothing is stored.
            int flowTarget = tJunctionSideWith(cellIndex, flags2[cellIndex]);
            if (flowTarget == 0) {
                if (boardCells[cellIndex] == 6 || boardCells[cellIndex] == 1) {
                    if (playerColumn == 3) {
                        chosenDirection = 2;
                    } else {
                        chosenDirection = 5;
                    }

                    // With the 8 bit of flags2 set and the player in the same column on this side,
                    // this overrides the choice made above. Later branches use the same bit with a
                    // row or column match.
                    if((flags2[cellIndex] & 8) > 0
                    &&
                    boardCells[cellIndex] == 6
                    &&
                    cellX[cellIndex] == cellX[playerIndex]
                    &&
                    cellY[playerIndex] < cellY[cellIndex]){
                        chosenDirection = 1;
                    }

                } else if (boardCells[cellIndex] == 2) {

                    int deltaX;
                    int deltaY;

                    // The sign is picked from playerColumn so that deltaX is never negative.
                    // Column 3 means cellX >= targetX; column 2 means cellX < targetX.
                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    // deltaX is tested first, so when both deltas are 0 this branch decides.
                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            // When minOf returns deltaY, isNorthClear decides whether the first
                            // candidate is kept or the other one is used.
                            if(isNorthClear(cellIndex)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isWestClear(cellIndex)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] > cellX[cellIndex]){
                        chosenDirection = 5;
                    }
                    
                } else if (boardCells[cellIndex] == 5) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);

                        if(preferredDelta == deltaY){
                            if(isNorthClear(cellIndex)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isEastClear(cellIndex)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0 && cellY[playerIndex] == cellY[cellIndex] && cellX[playerIndex] < cellX[cellIndex]){
                        chosenDirection = 2;
                    }
                    
                } else {
                    // An unexpected code is replaced with 1, and no direction is chosen on this
                    // call. boardOwners keeps its old value until a later call runs with the new
                    // code.
                    boardCells[cellIndex] = 1;
                }
            } else if (flowTarget == 1) {
                if (boardCells[cellIndex] == 1 || boardCells[cellIndex] == 6) {
                    if (playerColumn == 3) {
                        chosenDirection = 2;
                    } else {
                        chosenDirection = 5;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    boardCells[cellIndex] == 1
                    &&
                    cellX[cellIndex] == cellX[playerIndex]
                    &&
                    cellY[playerIndex] > cellY[cellIndex]){
                        chosenDirection = 6;
                    }
                    
                } else if (boardCells[cellIndex] == 2) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isSouthClear(cellIndex)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isWestClear(cellIndex)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] > cellX[cellIndex]){
                        chosenDirection = 5;
                    }
                    
                } else if (boardCells[cellIndex] == 5) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isSouthClear(cellIndex)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isEastClear(cellIndex)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] < cellX[cellIndex]){
                        chosenDirection = 2;
                    }
   
                } else {
                    // Same reset as above, but to code 6. No direction is stored on this call.
                    boardCells[cellIndex] = 6;
                }
            } else if (flowTarget == 2) {
                if (boardCells[cellIndex] == 1) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isNorthClear(cellIndex)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isEastClear(cellIndex)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    && 
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] > cellY[cellIndex]){
                        chosenDirection = 6;
                    }

                } else if (boardCells[cellIndex] == 6) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection =6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isSouthClear(cellIndex)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isEastClear(cellIndex)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] < cellY[cellIndex]){
                        chosenDirection = 1;
                    }

                } else if (boardCells[cellIndex] == 2) {
                   
                    if(playerRow == 1){
                        chosenDirection = 6;
                    } else{
                        chosenDirection = 1;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] > cellX[cellIndex]){
                        chosenDirection = 5;
                    }

                } else if (boardCells[cellIndex] == 5) {

                    // Code 5 has no flags2 override in this branch; only playerRow decides.
                    if(playerRow == 1){
                        chosenDirection = 6;
                    } else{
                        chosenDirection = 1;
                    }
                    
                } else {
                    // Same reset, but to code 5. No direction is stored on this call.
                    boardCells[cellIndex] = 5;
                }
            } else if (flowTarget == 3) {
                if (boardCells[cellIndex] == 1) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isNorthClear(cellIndex)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isWestClear(cellIndex)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] > cellY[cellIndex]){
                        chosenDirection = 6;
                    }

                } else if (boardCells[cellIndex] == 6) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[cellIndex] - targetX;
                    } else{
                        deltaX = targetX - cellX[cellIndex];
                    }

                    if(playerRow == 1){
                        deltaY = cellY[cellIndex] - targetY;
                    } else{
                        deltaY = targetY - cellY[cellIndex];
                    }

                    if(deltaX == 0) {
                        chosenDirection =2;
                    } else if(deltaY == 0){
                        chosenDirection =6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isSouthClear(cellIndex)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isWestClear(cellIndex)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((flags2[cellIndex] & 8) > 0
                    && 
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] < cellY[cellIndex]){
                        chosenDirection = 1;
                    }

                } else if (boardCells[cellIndex] == 5 || boardCells[cellIndex] == 2) {

                    if (playerRow == 1) {
                        chosenDirection = 6;
                    } else {
                        chosenDirection = 1;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    boardCells[cellIndex] == 5
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] < cellX[cellIndex]){
                        chosenDirection = 2;
                    }
                    
                } else {
                    // Same reset, but to code 2. No direction is stored on this call.
                    boardCells[cellIndex] = 2;
                }
            }

        } else if (stepOptions == 2) {
            // Two-way cell whose open directions are not one of the pairs downgraded above. The
            // values 0 to 3 from cornerSideWith are handled below; any other value leaves the
            // direction at -1.
            int cornerSide = cornerSideWith(cellIndex, flags2[cellIndex]);
            if (cornerSide == 0) {
                if (boardCells[cellIndex] == 1) {
                    
                    // If east is clear, the entity takes 5 when the target row equals the cell's
                    // row and 6 otherwise. If east is blocked, it always takes 5. The other
                    // corners follow the same pattern with their own clear check and coordinate.
                    if (isEastClear(cellIndex)) {
                        if(targetY == cellY[cellIndex]){
                            chosenDirection = 5;
                        } else{
                            chosenDirection = 6;
                        }
                    } else {
                        chosenDirection = 5;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] > cellY[cellIndex]){
                        chosenDirection = 6;
                    }

                } else {
                    if (isSouthClear(cellIndex)) {
                        if(targetX == cellX[cellIndex]){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 5;
                        }
                    } else {
                        chosenDirection = 6;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    && 
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] > cellX[cellIndex]){
                        chosenDirection = 5;
                    }

                }
            } else if (cornerSide == 1) {
                if (boardCells[cellIndex] == 1) {
                    
                    if (isWestClear(cellIndex)) {
                        if(targetX == cellX[cellIndex]){
                            chosenDirection = 2;
                        } else{
                            chosenDirection = 6;
                        }
                    } else {
                        chosenDirection = 2;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] > cellY[cellIndex]){
                        chosenDirection = 6;
                    }

                } else {
                    if (isSouthClear(cellIndex)) {
                        if(targetY == cellY[cellIndex]){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 2;
                        }
                    } else {
                        chosenDirection = 6;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] < cellX[cellIndex]){
                        chosenDirection = 2;
                    }

                }
            } else if (cornerSide == 2) {
                if (boardCells[cellIndex] == 6) {
                    
                    if (isEastClear(cellIndex)) {
                        if(targetX == cellX[cellIndex]){
                            chosenDirection = 5;
                        } else{
                            chosenDirection = 1;
                        }
                    } else {
                        chosenDirection = 5;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] < cellY[cellIndex]){
                        chosenDirection = 1;
                    }

                } else {
                    if (isNorthClear(cellIndex)) {
                        if(targetY == cellY[cellIndex]){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 5;
                        }
                    } else {
                        chosenDirection = 1;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] > cellX[cellIndex]){
                        chosenDirection = 5;
                    }

                }
            } else if (cornerSide == 3) {
                if (boardCells[cellIndex] == 5) {
                    
                    if (isNorthClear(cellIndex)) {
                        if(targetY == cellY[cellIndex]){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 2;
                        }
                    } else {
                        chosenDirection = 1;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[cellIndex]
                    &&
                    cellX[playerIndex] < cellX[cellIndex]){
                        chosenDirection = 2;
                    }

                } else {
                    if (isWestClear(cellIndex)) {
                        if(targetX == cellX[cellIndex]){
                            chosenDirection = 2;
                        } else{
                            chosenDirection = 1;
                        }
                    } else {
                        chosenDirection = 2;
                    }

                    if((flags2[cellIndex] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[cellIndex]
                    &&
                    cellY[playerIndex] < cellY[cellIndex]){
                        chosenDirection = 1;
                    }

                }
            }

        } else {

            // Fallback for one or zero options: the direction equal to the current boardCells code
            // is tried first, then the rest in a fixed order. Codes other than 1, 2, 5 and 6 use
            // the same order as 1. With no open direction, the result stays -1.
            if (boardCells[cellIndex] == 1) {
                if (westCornerOpen){
                    chosenDirection = 1;
                } else if (southWestCornerOpen){
                    chosenDirection = 6;
                } else if(northEastCornerOpen){
                    chosenDirection = 2;
                } else if(northWestCornerOpen){
                    chosenDirection = 5;
                }
            } else if (boardCells[cellIndex] == 6) {
                if(southWestCornerOpen){
                    chosenDirection = 6;

                } else if(westCornerOpen){
                    chosenDirection = 1;
                } else if(northEastCornerOpen){
                    chosenDirection = 2;
                } else if(northWestCornerOpen){
                    chosenDirection = 5;
                }
            } else if (boardCells[cellIndex] == 2) {
                if(northEastCornerOpen){
                    chosenDirection = 2;
                } else if(northWestCornerOpen){
                    chosenDirection = 5;
                } else if(westCornerOpen){
                    chosenDirection = 1;
                } else if(southWestCornerOpen){
                    chosenDirection = 6;
                }
            } else if (boardCells[cellIndex] == 5) {
                if(northWestCornerOpen){
                    chosenDirection = 5;
                } else if(northEastCornerOpen){
                    chosenDirection = 2;
                } else if(westCornerOpen){
                    chosenDirection = 1;
                } else if(southWestCornerOpen){
                    chosenDirection = 6;
                }
            } else {
                if (westCornerOpen){
                    chosenDirection = 1;
                } else if(southWestCornerOpen){
                    chosenDirection = 6;
                } else if(northEastCornerOpen){
                    chosenDirection = 2;
                } else if(northWestCornerOpen){
                    chosenDirection = 5;
                }
            }

        }

        // Only store a direction when one was found
        if (chosenDirection != -1) {
            // Keeping the previous entry covers both the reset branches above and cells with no
            // open step.
            boardOwners[cellIndex] = (byte) chosenDirection;
        }
    }
}
