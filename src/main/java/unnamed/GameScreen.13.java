package unnamed;
import java.util.Random;

/**
 * Per-entity state lives in parallel arrays indexed by an entity byte. An entity index must
 * therefore be 0 to 127 and within the length of every array.
 */
public class GameScreen extends FullScreenBase implements Runnable {
    public Random random;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] actionState;
    public short[] offsetX;
    public short[] offsetY;
    public byte[] checkpointFlags;
    /**
     * Indexes the same per-entity arrays; planMove steers towards this entity's cell.
     */
    public byte playerIndex;
    public int[] entityValues;
    public byte[] boardCells;
    public byte[] boardOwners;
    public int[] flags2;
    public byte[] arrived;
    public int[] health;
    public int[] charges;

    // Marks the entity as arrived when (x, y) is on or next to the target cell.
    private final void markArrived(byte entity, int x, int y, int targetX, int targetY) {
        // Only the target cell and its four edge neighbours count. A diagonal neighbour does not.
        boolean reached = false;
        if (x == targetX && y == targetY) {
            reached = true;
        } else if (x - 1 == targetX && y == targetY) {
            reached = true;
        } else if (x + 1 == targetX && y == targetY) {
            reached = true;
        } else if (x == targetX && y - 1 == targetY) {
            reached = true;
        } else if (x == targetX && y + 1 == targetY) {
            reached = true;
        }

        // Each hit resets health to 10 and charges to 2 rather than adding to them. Nothing here
        // clears arrived again.
        if (reached) {
            this.arrived[entity] = 1;
            this.health[entity] = 10;
            this.charges[entity] = 2;
        }

    }

    // Chooses the entity's next direction, steering towards the player's cell.
    // Direction codes: 1 = +x, 2 = -x, 5 = -y, 6 = +y.
    private final void planMove(byte entity) {
        // The target moves one cell towards +x only when the player's actionState is 2 and offsetX
        // is at least 256. For example, offsetX 300 gives 300 >> 8 = 1, while 0 to 255 or any
        // negative offset adds nothing. The y target works the same way with actionState 1.
        int targetX = this.cellX[this.playerIndex] + (this.offsetX[this.playerIndex] >> 8 > 0 && this.actionState[this.playerIndex] == 2 ? 1 : 0);
        int targetY = this.cellY[this.playerIndex] + (this.offsetY[this.playerIndex] >> 8 > 0 && this.actionState[this.playerIndex] == 1 ? 1 : 0);
        int direction = -1;
        // Branches are chosen by openSides: 4, 3, 2, then the single-side fallback. Any other
        // count also ends in that fallback.
        int openSides = this.countOpenSides(entity);
        boolean canRight = this.canSlide(entity, 1);
        boolean canDown = this.canSlide(entity, 6);
        boolean canLeft = this.canSlide(entity, 2);
        boolean canUp = this.canSlide(entity, 5);

        // Two open sides that pair right with down, or left with up, skip cornerSide and go to the
        // single-side fallback at the end.
        if (openSides == 2 && (canRight && canDown || canLeft && canUp)) {
            openSides = 1;
        }

        if (openSides == 4) {
            // Using >= counts a shared row or column as past the target, so exactly one of the
            // four branches below matches every position.
            boolean pastTargetX = this.cellX[entity] >= targetX;
            boolean pastTargetY = this.cellY[entity] >= targetY;
            if (pastTargetY && !pastTargetX) {
                if (canRight && canUp) {
                    // cellX is below targetX here, so dx is positive and dy is zero or more. Where
                    // the gaps tie, the current heading decides the direction.
                    int dx = targetX - this.cellX[entity];
                    int dy = this.cellY[entity] - targetY;
                    if (dx == dy) {
                        if (this.boardCells[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (dx == 0) {
                        if (this.boardCells[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (dy == 0) {
                        if (this.boardCells[entity] == 2) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.boardCells[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (this.boardCells[entity] == 2) {
                        direction = 5;
                    } else {
                        direction = 1;
                    }
                } else if (canRight) {
                    direction = 1;
                } else if (canUp) {
                    direction = 5;
                }

                // Until markArrived has set arrived, the chosen direction is replaced by
                // oppositeDir(direction). The exception is when oppositeDir of the current heading
                // already equals oppositeDir of that direction.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.boardCells[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (pastTargetY && pastTargetX) {
                if (canRight && canLeft) {
                    int dx = this.cellX[entity] - targetX;
                    int dy = this.cellY[entity] - targetY;
                    if (dx == dy) {
                        if (this.boardCells[entity] == 5) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (dx == 0) {
                        if (this.boardCells[entity] == 6) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if (dy == 0) {
                        if (this.boardCells[entity] == 5) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.boardCells[entity] == 6) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if (this.boardCells[entity] == 5) {
                        direction = 1;
                    } else {
                        direction = 2;
                    }
                } else if (canRight) {
                    direction = 1;
                } else if (canLeft) {
                    direction = 2;
                }

                // Same pre-arrival inversion as in the first quadrant.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.boardCells[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (!pastTargetY && !pastTargetX) {
                if (this.canSlide(entity, 6) && this.canSlide(entity, 5)) {
                    int dx = this.cellX[entity] - targetX;
                    int dy = this.cellY[entity] - targetY;
                    if (dx == dy) {
                        if (this.boardCells[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.boardCells[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (dy == 0) {
                        if (this.boardCells[entity] == 2) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.boardCells[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (this.boardCells[entity] == 2) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (canDown) {
                    direction = 6;
                } else if (canUp) {
                    direction = 5;
                }

                // Same pre-arrival inversion as in the first quadrant.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.boardCells[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (!pastTargetY && pastTargetX) {
                if (canDown && canLeft) {
                    int dx = this.cellX[entity] - targetX;
                    int dy = targetY - this.cellY[entity];
                    if (dx == dy) {
                        if (this.boardCells[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.boardCells[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.boardCells[entity] == 5) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.boardCells[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (this.boardCells[entity] == 5) {
                        direction = 6;
                    } else {
                        direction = 2;
                    }
                } else if (canDown) {
                    direction = 6;
                } else if (canLeft) {
                    direction = 2;
                }

                // Same pre-arrival inversion as in the first quadrant.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.boardCells[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            }
        } else if (openSides == 3) {
            // A tJunctionSide result outside 0 to 3 leaves direction at -1, and boardOwners
            // unchanged.
            int side = this.tJunctionSide(entity);
            boolean pastTargetX = this.cellX[entity] >= targetX;
            boolean pastTargetY = this.cellY[entity] >= targetY;

            if (side == 0) {
                if (this.boardCells[entity] != 6 && this.boardCells[entity] != 1) {
                    if (this.boardCells[entity] == 2) {
                        // The choice between the two exits depends on which of the two gaps minOf
                        // returns.
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                        if (this.minOf(dx, dy) == dy) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (this.boardCells[entity] == 5) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                        if (this.minOf(dx, dy) == dy) {
                            direction = 1;
                        } else {
                            direction = 5;
                        }
                    } else {
                        // An unexpected heading is replaced by 1 here and no direction is chosen,
                        // so boardOwners keeps its old value for this call. The next call then
                        // takes the branch above with heading 1.
                        this.boardCells[entity] = 1;
                    }
                } else if (pastTargetX) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 1) {
                if (this.boardCells[entity] != 1 && this.boardCells[entity] != 6) {
                    if (this.boardCells[entity] == 2) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                        if (this.minOf(dx, dy) == dy) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (this.boardCells[entity] == 5) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                        if (this.minOf(dx, dy) == dy) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else {
                        // As on side 0, an unexpected heading becomes 6 and nothing is chosen
                        // until the next call.
                        this.boardCells[entity] = 6;
                    }
                } else if (pastTargetX) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 2) {
                // Side 2 checks the heading against 1 and 6 before 2 and 5. Headings 2 and 5 pick
                // +y while cellY is below targetY, and +x otherwise.
                if (this.boardCells[entity] == 1) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                    if (this.minOf(dx, dy) == dy) {
                        direction = 1;
                    } else {
                        direction = 5;
                    }
                } else if (this.boardCells[entity] == 6) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                    if (this.minOf(dx, dy) == dy) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (this.boardCells[entity] != 2 && this.boardCells[entity] != 5) {
                    // An unexpected heading becomes 5 and nothing is chosen this call.
                    this.boardCells[entity] = 5;
                } else if (!pastTargetY) {
                    direction = 6;
                } else {
                    direction = 1;
                }
            } else if (side == 3) {
                // Side 3 mirrors side 2, with -x in place of -y for headings 1 and 6.
                if (this.boardCells[entity] == 1) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                    if (this.minOf(dx, dy) == dy) {
                        direction = 1;
                    } else {
                        direction = 2;
                    }
                } else if (this.boardCells[entity] == 6) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? targetY - this.cellY[entity] : this.cellY[entity] - targetY;
                    if (this.minOf(dx, dy) == dy) {
                        direction = 6;
                    } else {
                        direction = 2;
                    }
                } else if (this.boardCells[entity] != 5 && this.boardCells[entity] != 2) {
                    // An unexpected heading becomes 2 and nothing is chosen this call.
                    this.boardCells[entity] = 2;
                } else if (!pastTargetY) {
                    direction = 6;
                } else {
                    direction = 1;
                }
            }
        } else if (openSides == 2) {
            // A cornerSide result outside 0 to 3 leaves boardOwners unchanged.
            int corner = this.cornerSide(entity);
            if (corner == 0) {
                if (this.boardCells[entity] == 1) {
                    direction = 5;
                } else {
                    direction = 6;
                }
            } else if (corner == 1) {
                if (this.boardCells[entity] == 1) {
                    direction = 2;
                } else {
                    direction = 6;
                }
            } else if (corner == 2) {
                if (this.boardCells[entity] == 6) {
                    direction = 5;
                } else {
                    direction = 1;
                }
            } else if (corner == 3) {
                if (this.boardCells[entity] == 5) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            }
        } else if (this.boardCells[entity] == 1) {
            if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            }
        } else if (this.boardCells[entity] == 6) {
            if (canDown) {
                direction = 6;
            } else if (canRight) {
                direction = 1;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            }
        } else if (this.boardCells[entity] == 2) {
            if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            } else if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (this.boardCells[entity] == 5) {
            if (canUp) {
                direction = 5;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (canRight) {
            direction = 1;
        } else if (canDown) {
            direction = 6;
        } else if (canLeft) {
            direction = 2;
        } else if (canUp) {
            direction = 5;
        }

        // When no side can be taken, or a branch only rewrote the heading, boardOwners keeps its
        // previous direction. This method never writes -1.
        if (direction != -1) {
            this.boardOwners[entity] = (byte) direction;
        }

    }

    // Chooses the entity's next direction, picking at random where the path branches.
    private final void planRandomMove(byte entity) {
        int direction = -1;
        int openSides = this.countOpenSides(entity);
        int roll = abs(this.random.nextInt()) & 100;
        boolean canRight = this.canSlide(entity, 1);
        boolean canDown = this.canSlide(entity, 6);
        boolean canLeft = this.canSlide(entity, 2);
        boolean canUp = this.canSlide(entity, 5);

        if (openSides == 2 && (canRight && canDown || canLeft && canUp)) {
            openSides = 1;
        }

        // Bit 16 of flags2 makes the entity pause at branch points, counted down in
        // checkpointFlags.
        if ((this.flags2[entity] & 16) > 0) {
            // With flag 16 set, a single open side copies the current heading into boardOwners and
            // does not return. Any direction found further down overwrites it.
            if (openSides == 1) {
                // The & 255 reads the stored byte as 0 to 255 before it is copied into
                // boardOwners.
                int current = this.boardCells[entity] & 255;
                this.boardOwners[entity] = (byte) current;
            } else if (this.checkpointFlags[entity]-- != 0) {
                this.boardOwners[entity] = -1;
                return;
            } else {
                this.checkpointFlags[entity] = 10;
            }
        }

        // A zero heading skips the four-, three- and two-side branches and lands in the right,
        // down, left, up fallback at the end.
        if (openSides == 4 && (this.boardCells[entity] & 255) != 0) {
            if ((this.boardCells[entity] & 255) == 1) {
                // Three-way split on roll: 33 or less, 34 to 67, and above 67.
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if ((this.boardCells[entity] & 255) == 6) {
                if (roll <= 33) {
                    direction = 6;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if ((this.boardCells[entity] & 255) == 2) {
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 6;
                } else {
                    direction = 2;
                }
            } else if ((this.boardCells[entity] & 255) == 5) {
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 6;
                } else {
                    direction = 5;
                }
            }
        } else if (openSides == 3 && (this.boardCells[entity] & 255) != 0) {
            int side = this.tJunctionSide(entity);

            if (side == 0) {
                if ((this.boardCells[entity] & 255) != 6 && (this.boardCells[entity] & 255) != 1) {
                    if ((this.boardCells[entity] & 255) == 2) {
                        // T-junctions split two ways: 49 or less, and above 49.
                        if (roll <= 49) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if ((this.boardCells[entity] & 255) == 5) {
                        if (roll <= 49) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    }
                } else if (roll <= 49) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 1) {
                if ((this.boardCells[entity] & 255) != 1 && (this.boardCells[entity] & 255) != 6) {
                    if ((this.boardCells[entity] & 255) == 2) {
                        if (roll <= 49) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if ((this.boardCells[entity] & 255) == 5) {
                        if (roll <= 49) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    }
                } else if (roll <= 49) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 2) {
                if ((this.boardCells[entity] & 255) == 1) {
                    if (roll <= 49) {
                        direction = 5;
                    } else {
                        direction = 1;
                    }
                } else if ((this.boardCells[entity] & 255) == 6) {
                    if (roll <= 49) {
                        direction = 5;
                    } else {
                        direction = 6;
                    }
                } else if ((this.boardCells[entity] & 255) == 2) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                } else if ((this.boardCells[entity] & 255) == 5) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                }
            } else if (side == 3) {
                if ((this.boardCells[entity] & 255) == 1) {
                    if (roll <= 49) {
                        direction = 2;
                    } else {
                        direction = 1;
                    }
                } else if ((this.boardCells[entity] & 255) == 6) {
                    if (roll <= 49) {
                        direction = 2;
                    } else {
                        direction = 6;
                    }
                } else if ((this.boardCells[entity] & 255) == 5 || (this.boardCells[entity] & 255) == 2) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                }
            }
        } else if (openSides == 2 && (this.boardCells[entity] & 255) != 0) {
            // Corners are not random; they use the same table as planMove.
            int corner = this.cornerSide(entity);
            if (corner == 0) {
                if ((this.boardCells[entity] & 255) == 1) {
                    direction = 5;
                } else {
                    direction = 6;
                }
            } else if (corner == 1) {
                if ((this.boardCells[entity] & 255) == 1) {
                    direction = 2;
                } else {
                    direction = 6;
                }
            } else if (corner == 2) {
                if ((this.boardCells[entity] & 255) == 6) {
                    direction = 5;
                } else {
                    direction = 1;
                }
            } else if (corner == 3) {
                if ((this.boardCells[entity] & 255) == 5) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            }
        } else if ((this.boardCells[entity] & 255) == 1) {
            if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            }
        } else if ((this.boardCells[entity] & 255) == 6) {
            if (canDown) {
                direction = 6;
            } else if (canRight) {
                direction = 1;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            }
        } else if ((this.boardCells[entity] & 255) == 2) {
            if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 5;
            } else if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if ((this.boardCells[entity] & 255) == 5) {
            if (canUp) {
                direction = 5;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (canRight) {
            direction = 1;
        } else if (canDown) {
            direction = 6;
        } else if (canLeft) {
            direction = 2;
        } else if (canUp) {
            direction = 5;
        }

        if (direction != -1) {
            this.boardOwners[entity] = (byte) direction;
        }

    }
}
