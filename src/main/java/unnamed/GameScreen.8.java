package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullScreenBase implements Runnable {
    public static short hudHeight;   // Height of the top HUD

    public main      game;
    public boolean   redraw;
    public boolean   needsRedraw;
    public byte      alarmLevel;
    public Image     backBuffer;          // HUD icon sheet
    public short     score;               // bonus still to be added to score2
    public short     level2;
    public byte[][]  blockedMap;          // per‑cell blocking flags
    public short[]   actorOffsetX;        // animation frame index
    public short[]   actorOffsetY;        // animation frame progress
    public byte[]    spriteType;           // per‑actor sprite type
    public byte[]    cellX;               // actor cell x‑coordinate
    public byte[]    cellY;               // actor cell y‑coordinate
    public byte[]    actionState;          // per‑actor animation state
    public byte[]    actorFlags;           // bit‑flags: 0x40 = special effect; value 2 = finished
    public byte[]    actorLayer;           // per‑actor special‑effect timer
    public byte[][]  bossFrames;           // frame counts per sprite type and state
    public byte[][]  bossMasks;            // ticks per frame per sprite type and state
    public short     bossHp;              // bit‑mask of collected special items
    public byte      lives;               // count shown in the HUD
    public byte[]    actorX;              // item cell x
    public byte[]    actorY;              // item cell y
    public byte[]    actorKinds;          // item kind, -1 = empty slot
    public int       score2;             // displayed score
    public int       level;

    public byte      menuIndex;           // Currently selected menu entry
    public byte      gameState;
    public byte      bulletCooldown;

    public byte      boostLevel;
    public boolean   dead;               // shows "D" instead of the lives count

    // ---------------------------------------------------------------------
    // Collectable handling
    // ---------------------------------------------------------------------
    /**
     * Scan the 16 item slots for any item lying on the cell of the given
     * actor, and apply its effect / remove it.
     *
     * @param cellIndex actor index into cellX/cellY
     */
    private final void collectItemsAt(int cellIndex) {
        // Scans every slot without stopping at the first match, so all items on the same cell are
        // taken in one call.
        for (int k = 15; k >= 0; --k) {
            if (actorKinds[k] == -1) continue;                       // slot empty
            if (cellX[cellIndex] != actorX[k]) continue;
            if (cellY[cellIndex] != actorY[k]) continue;

            switch (actorKinds[k]) {
                case 0: case 1: case 2:
                    ++boostLevel;
                    needsRedraw = true;   // HUD update
                    score += 20;
                    game.onCommand(4);    // pickup sound/effect
                    actorKinds[k] = -1;
                    clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    // 127 is the largest byte value; it starts the bonus transfer in tickTimers.
                    alarmLevel = 127;
                    break;

                case 3: case 4: case 7: case 9:
                    alarmLevel = 127;
                    ++bulletCooldown;
                    score += 50;
                    game.onCommand(4);
                    actorKinds[k] = -1;
                    clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    break;

                case 5:
                    needsRedraw = true;
                    // Each special item owns one bossHp bit and is picked up only if that bit is
                    // still clear. A second copy stays on the board and only sets needsRedraw.
                    if ((bossHp & 0x02) == 0) {
                        bossHp |= 0x02;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 6:
                    needsRedraw = true;
                    if ((bossHp & 0x80) == 0) {
                        bossHp |= 0x80;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 8:
                    needsRedraw = true;
                    if ((bossHp & 0x01) == 0) {
                        bossHp |= 0x01;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 10:
                    alarmLevel = 127;
                    // Adds a life but no score; alarmLevel 127 still keeps tickTimers requesting
                    // HUD redraws.
                    ++lives;
                    game.onCommand(4);
                    actorKinds[k] = -1;
                    clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    break;

                case 11:
                    needsRedraw = true;
                    if ((bossHp & 0x04) == 0) {
                        bossHp |= 0x04;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 12:
                    needsRedraw = true;
                    if ((bossHp & 0x08) == 0) {
                        bossHp |= 0x08;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 13:
                    needsRedraw = true;
                    if ((bossHp & 0x10) == 0) {
                        bossHp |= 0x10;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 14:
                    needsRedraw = true;
                    if ((bossHp & 0x20) == 0) {
                        bossHp |= 0x20;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 15:
                    needsRedraw = true;
                    if ((bossHp & 0x40) == 0) {
                        bossHp |= 0x40;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                case 16:
                    needsRedraw = true;
                    // 0x100 does not fit in a byte, which is why bossHp is a short.
                    if ((bossHp & 0x100) == 0) {
                        bossHp |= 0x100;
                        game.onCommand(4);
                        actorKinds[k] = -1;
                        clearFlag(level2, cellX[cellIndex], cellY[cellIndex]);
                    }
                    break;

                default:
                    // Unknown type – ignore
                    break;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Bonus transfer (called each tick)
    // ---------------------------------------------------------------------
    private final void tickTimers() {
        // A negative alarmLevel means no bonus transfer is running, so only the lastTrack 1 HUD
        // keeps asking for redraws.
        if (alarmLevel < 0) {
            if (game.lastTrack == 1) {
                needsRedraw = true;
            }
            return;
        }

        needsRedraw = true;

        // Moves the pending bonus into score2 at 10 points per tick. For example, a 50-point
        // pickup drains in 5 ticks, then the else branch ends the transfer.
        if (score > 0) {               // bonus left to transfer?
            if (score > 0) {
                // A remainder below 10 is not subtracted, but 10 is still added to score2.
                if (score >= 10) {
                    score -= 10;
                }
                score2 += 10;
                // At the 999999 cap the displayed score is clamped and any bonus still pending is
                // dropped.
                if (score2 >= 999999) {
                    score2 = 999999;
                    score = 0;
                }
            }
        } else {
            // Set to 0 so that the decrement below leaves -1 and the next tick returns early.
            alarmLevel = 0;
        }

        // Decrement alarm level every tick
        --alarmLevel;
    }

    // ---------------------------------------------------------------------
    // Drawing helpers (full‑screen versions)
    // ---------------------------------------------------------------------
    private final void drawLevel(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        // Blanks only the right 5/16 of the HUD, where the time is drawn. For example, a width of
        // 176 gives x 121 and width 55.
        g.fillRect(getWidth() * 11 / 16, 0,
                getWidth() * 5 / 16, hudHeight);

        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL));

        g.drawString(game.levelSelectScreen.formatDuration(level),
                getWidth() - 4, 1,
                Graphics.TOP | Graphics.RIGHT);
    }

    private final void drawHud(Graphics g) {
        // Collected-item icons start just left of centre and pack left to right in this fixed
        // order, not in bit order. For example, a width of 176 gives a first icon at x 78.
        int iconX = (getWidth() >> 1) - 10;

        // Clear HUD area
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), hudHeight);

        // Text color / font
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL));

        // Track 0 and 2 show lives in the top-right corner; other tracks show the formatted level
        // time there instead.
        if (game.lastTrack == 0 || game.lastTrack == 2) {
            // Lives count and its icon
            g.drawString("x " + (dead
                            ? "D"
                            : String.valueOf(lives)),
                    getWidth() - 4, 1,
                    Graphics.TOP | Graphics.RIGHT);

            g.drawString("Score " + String.valueOf(score2),
                    4, 1,
                    Graphics.TOP | Graphics.LEFT);
            // The lives icon is the top 10 px of the sheet, placed at a fixed x of 142 whatever
            // the screen width.
            g.setClip(142, 2, 10, 10);
            g.drawImage(backBuffer, 142, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(game.levelSelectScreen.formatDuration(level),
                    getWidth() - 4, 1,
                    Graphics.TOP | Graphics.RIGHT);
            g.drawString("Score " + String.valueOf(score2),
                    4, 1,
                    Graphics.TOP | Graphics.LEFT);
        }


        // ----- Collected item icons -----
        if ((bossHp & 0x02) > 0) {
            g.setClip(iconX, 2, 10, 10);
            // The icon sheet is a vertical strip of 10 px icons. Drawing it at a negative y inside
            // a 10x10 clip at y=2 shows one icon; y -8 shows sheet rows 10..19.
            g.drawImage(backBuffer, iconX, -8, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x80) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x12, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x40) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x4E, Graphics.TOP | Graphics.LEFT);
            // This icon advances iconX by 11 where the others use 10.
            iconX += 11;
        }
        if ((bossHp & 0x100) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x58, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x01) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x1C, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x04) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x26, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x08) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x30, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x10) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x3A, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((bossHp & 0x20) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(backBuffer, iconX, -0x44, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }

        if (gameState == 2 || gameState == 1) {
            // ----- Game board -----
            drawBoard(g);

            // Clear blockedMap for the next frame
            for (int row = 0; row < 9; ++row)
                for (int col = 0; col < 11; ++col)
                    blockedMap[row][col] = 0;

            drawBombs(g);

            // ----- Translucent dark overlay over the whole screen -----
            g.setClip(0, 0, getWidth(), getHeight());
            // ARGB black with alpha 0x7A (122 of 255), darkening the whole screen by about half.
            FullScreenBase.getDirectGraphics(g)
                    .fillPolygon(new int[]{0, getWidth(), getWidth(), 0}, 0,
                    new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 0x7A000000);
        }

    }

    // ---------------------------------------------------------------------
    // Full‑screen clear
    // ---------------------------------------------------------------------
    private final void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // ---------------------------------------------------------------------
    // Sprite animation helper
    // ---------------------------------------------------------------------
    private final void advanceAnimation(int i) {
        // Flag value 2 marks a play-once animation that has reached its last frame; it stays
        // frozen there.
        if (actorFlags[i] == 2) return;               // finished
        // While bit 0x40 is set, animation is paused and actorLayer counts down. When it reaches 0
        // the bit is cleared and the remaining flags again decide looping.
        if ((actorFlags[i] & 0x40) > 0) {            // special effect
            if (--actorLayer[i] == 0) {
                actorFlags[i] &= ~0x40;
            }
            return;
        }

        ++actorOffsetY[i];
        // actorOffsetY counts ticks within the current frame. The frame advances only once the
        // count exceeds the bossMasks entry, so an entry of n holds each frame for n+1 ticks.
        if (actorOffsetY[i] > bossMasks[spriteType[i]][actionState[i]]) {
            actorOffsetY[i] = 0;
            ++actorOffsetX[i];
            if (actorOffsetX[i] >= bossFrames[spriteType[i]][actionState[i]]) {
                // Flags 0 loop back to frame 0. Any other value plays once, steps back to the last
                // valid frame and marks the actor finished.
                if (actorFlags[i] == 0) {
                    actorOffsetX[i] = 0;       // loop
                } else {
                    --actorOffsetX[i];
                    actorFlags[i] = 2;       // stop after last frame
                }
            }
            // Set only when the frame index changes, not on every tick.
            redraw = true;
        }
    }

    // ---------------------------------------------------------------------
    // Utility helper for menu drawing
    // ---------------------------------------------------------------------
    private final void setSelectionColor(Graphics g, int idx) {
        // The selected entry is drawn red and all others yellow.
        if (menuIndex == idx) g.setColor(0xFF1111);
        else g.setColor(0xFFFF11);
    }
}
