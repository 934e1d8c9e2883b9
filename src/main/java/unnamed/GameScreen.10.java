package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullScreenBase implements Runnable {
    public static short originX;
    public static short originY;
    public static byte cellWidth;
    public static byte cellHeight;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static byte[] spriteOffsetY;
    public static byte[] spriteOffsetX;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;
    public static byte[] drawOffsetXs;
    public static byte[] drawOffsetYs;
    public main game;
    public boolean redraw;
    public boolean initialized;
    public boolean needsRedraw;
    public boolean clearOnNextUpdate;
    public short score;
    public byte[][] tileMap;
    public short level2;
    public byte[][] blockedMap;
    public byte[][] bulletFrames;
    public byte gameMode;
    public static Image[] actorSheets;
    public Image shadowImage;
    public short[] actorOffsetX;
    public byte[] spriteType;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] actionState;
    public byte[] actorSpeed;
    public short[] offsetX;
    public short[] offsetY;
    public int[] actorScore;
    public int[] actorLastHit;
    public int[] frameIndex;
    public byte facing;
    public byte[][][] animFrames;
    public byte[][][] frameTypes;
    public byte playerIndex;
    public byte bubbleCount;
    public short[] bubbleX;
    public short[] bubbleY;
    public byte[] bubbleState;
    public byte[] effectTargets;
    public byte[] bubbleLift;
    public byte gameState;
    public byte exitCode;
    public short cameraY;
    public static Image[] effectImages;
    public byte difficulty;
    public boolean dialogOpen;

    private final void drawPieceFrame(final Graphics graphics, final int actor, final int flags) {
        // For the player on levels with flag 0x40, sprite type 8 is used for this draw only. It is
        // set back to 0 at the end of the method.
        if (actor == this.playerIndex && (LevelData.levelFlags[this.level2] & 0x40) > 0) {
            this.spriteType[actor] = 8;
        }
        int x;
        int y;
        if ((flags & 0x4) > 0) {
            // actorScore and actorLastHit hold pixel positions with 8 fractional bits. In this
            // mode the cell and sub-cell fields are rebuilt from them, so both views stay in step.
            x = (this.actorScore[actor] >> 8) + GameScreen.drawOffsetXs[this.spriteType[actor]];
            y = (this.actorLastHit[actor] >> 8) + GameScreen.drawOffsetYs[this.spriteType[actor]];
            this.cellX[actor] = (byte)(((this.actorScore[actor] >> 8) - GameScreen.originX) / GameScreen.cellWidth);
            this.cellY[actor] = (byte)(((this.actorLastHit[actor] >> 8) - GameScreen.originY) / GameScreen.cellHeight);
            // The sub-cell remainder is stored shifted left by 8, like the position itself. For
            // example, with an X position of 0x1A00 (26 px), originX 4 and cellWidth 10: cell 2,
            // remainder 2, so offsetX is 512.
            this.offsetX[actor] = (short)(((this.actorScore[actor] >> 8) - GameScreen.originX) % GameScreen.cellWidth << 8);
            this.offsetY[actor] = (short)(((this.actorLastHit[actor] >> 8) - GameScreen.originY) % GameScreen.cellHeight << 8);
        }
        else {
            x = this.cellX[actor] * GameScreen.cellWidth + (this.offsetX[actor] >> 8) + GameScreen.originX + GameScreen.drawOffsetXs[this.spriteType[actor]];
            y = this.cellY[actor] * GameScreen.cellHeight + (this.offsetY[actor] >> 8) + GameScreen.originY + GameScreen.drawOffsetYs[this.spriteType[actor]];
        }
        // This is dirty-rectangle drawing. The actor is drawn only if a cell under it is marked
        // dirty. The footprint grows by one cell on each axis where the sub-cell offset is
        // non-zero, because the sprite then straddles the next cell.
        if (!this.isOccupied(this.cellX[actor] - GameScreen.spriteOffsetX[this.spriteType[actor]], this.cellY[actor] - GameScreen.spriteOffsetY[this.spriteType[actor]], GameScreen.spriteWidth[this.spriteType[actor]] + ((this.offsetX[actor] >> 8 == 0) ? 0 : 1), GameScreen.spriteHeight[this.spriteType[actor]] + ((this.offsetY[actor] >> 8 == 0) ? 0 : 1))) {
            return;
        }
        // Marking the footprint dirty makes anything drawn later over these cells redraw too, so
        // overlapping actors stay consistent.
        this.markOccupied(this.cellX[actor] - GameScreen.spriteOffsetX[this.spriteType[actor]], this.cellY[actor] - GameScreen.spriteOffsetY[this.spriteType[actor]], GameScreen.spriteWidth[this.spriteType[actor]] + ((this.offsetX[actor] >> 8 == 0) ? 0 : 1), GameScreen.spriteHeight[this.spriteType[actor]] + ((this.offsetY[actor] >> 8 == 0) ? 0 : 1));
        // Each sheet stacks its frames vertically. The clip limits drawing to one frame, and the
        // image is shifted up by frame number times frame height.
        graphics.setClip(x, y, GameScreen.spriteWidths[this.spriteType[actor]], GameScreen.spriteHeights[this.spriteType[actor]]);
        if (this.frameTypes[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] == 0) {
            // Flag 0x1 draws the sprite body. Without it, only the shadow is drawn.
            if ((flags & 0x1) > 0) {
                graphics.drawImage(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20);
            }
            else if ((this.frameIndex[actor] & 0x2) <= 0 && (this.actorSpeed[actor] >= 30 || (this.actorSpeed[actor] < 30 && this.actorSpeed[actor] % 2 == 1))) {
                graphics.drawImage(this.shadowImage, x - 4, y + 7, 20);
            }
        }
        else if ((flags & 0x1) > 0) {
            if (this.dialogOpen) {
                this.drawTransformedFrame(graphics, actor, x, y);
            }
            else {
                this.drawTransformedFrame(graphics, actor, x, y);
            }
        }
        else if ((this.frameIndex[actor] & 0x2) <= 0 && (this.actorSpeed[actor] >= 30 || (this.actorSpeed[actor] < 30 && this.actorSpeed[actor] % 2 == 1))) {
            graphics.drawImage(this.shadowImage, x - 4, y + 7, 20);
        }
        if (actor == this.playerIndex && (LevelData.levelFlags[this.level2] & 0x40) > 0) {
            this.spriteType[actor] = 0;
        }
    }
    
    // 按帧类型旋转或翻转后绘制
    private final void drawTransformedFrame(final Graphics graphics, final int actor, final int x, final int y) {
        // Frame types 1 to 5 select a transform for drawRegion. Any other value draws nothing,
        // which is why type 0 is drawn directly by the caller.
        final ImageDrawer imageDrawer = FullScreenBase.createImageDrawer(graphics);
        switch (this.frameTypes[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]]) {
            case 1: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 90);
                break;
            }
            case 2: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 180);
                break;
            }
            case 3: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 270);
                break;
            }
            case 4: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 16384);
                break;
            }
            case 5: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.actorOffsetX[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 8192);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private final void drawTiledImage(final Graphics graphics, final Image source, final int frame, final int height, final int x, final int y, final int anchor, final int transform) {
        // The temporary image is one frame high. Drawing the source at -frame*height copies just
        // that frame into it before it is transformed onto the target.
        Image filledImage = FullScreenBase.createFilledImage(source.getWidth(), height, 0);
        FullScreenBase.createImageDrawer(filledImage.getGraphics()).drawRegion(source, 0, -frame * height, 0, transform);
        FullScreenBase.createImageDrawer(graphics).drawRegion(filledImage, x, y, anchor, 0);
        // The temporary image is released and collection is requested at once, so that a full-size
        // buffer is not left alive.
        filledImage = null;
        System.gc();
    }
    
    private final void initBuffer() {
        final Graphics graphics = this.game.levelSelectScreen.backBuffer.getGraphics();
        // Every cell is marked dirty so the whole board is painted into the back buffer.
        // dialogOpen is true only for this paint.
        this.markOccupied(0, 0, 9, 11);
        this.needsRedraw = true;
        this.initialized = true;
        this.clearOnNextUpdate = true;
        this.updateCellKinds();
        this.updateBombs();
        this.dialogOpen = true;
        this.paint(graphics);
        this.dialogOpen = false;
        // 整个画面上盖一层半透明黑色
        FullScreenBase.createImageDrawer(graphics).copyPixels(new int[] { 0, this.getWidth(), this.getWidth(), 0 }, 0, new int[] { 0, 0, this.getHeight(), this.getHeight() }, 0, 4, 2046820352);
    }
    
    private final void drawBoard(final Graphics graphics) {
        // The tile set is reloaded for the current difficulty on every board draw.
        this.loadTileSet(this.difficulty);
        for (int row = 0, y = GameScreen.originY; row < 11; ++row, y += GameScreen.cellHeight) {
            for (int col = 0, x = GameScreen.originX; col < 9; ++col, x += GameScreen.cellWidth) {
                // Only cells that are dirty and not fully masked (bulletFrames 0) are drawn.
                if (this.blockedMap[col][row] != 0) {
                    graphics.setClip(x, y, GameScreen.cellWidth, GameScreen.cellHeight);
                    if (this.bulletFrames[col][row] != 0) {
                        final Image image = GameScreen.effectImages[this.difficulty];
                        int drawX = x;
                        int drawY = y - this.tileMap[col][row] * GameScreen.cellHeight;
                        // 图集每 540 像素高换到右侧相邻的一列（宽 22）
                        final int depth = graphics.getClipY() - drawY;
                        if (depth >= 540 && depth < 1080) {
                            drawX -= 22;
                            drawY += 540;
                        }
                        else if (depth >= 1080 && depth < 1620) {
                            drawX -= 44;
                            drawY += 1080;
                        }
                        else if (depth >= 1620 && depth < 2160) {
                            drawX -= 66;
                            drawY += 1620;
                        }
                        graphics.drawImage(image, drawX, drawY, 0);
                    }
                }
            }
        }
    }
    
    private final void drawGrid(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int row = 0, y = GameScreen.originY; row < 11; ++row, y += GameScreen.cellHeight) {
            for (int col = 0, x = GameScreen.originX; col < 9; ++col, x += GameScreen.cellWidth) {
                // Masked and partially masked cells are painted black after the board. Cases 2 to
                // 5 split the cell at the player's sub-cell offset.
                if (this.blockedMap[col][row] != 0 && this.bulletFrames[col][row] != 1) {
                    switch (this.bulletFrames[col][row]) {
                        case 0: {
                            graphics.fillRect(x, y, GameScreen.cellWidth, GameScreen.cellHeight);
                            break;
                        }
                        case 2: {
                            graphics.fillRect(x, y, this.offsetX[this.playerIndex] >> 8, GameScreen.cellHeight);
                            break;
                        }
                        case 3: {
                            graphics.fillRect(x + (this.offsetX[this.playerIndex] >> 8), y, GameScreen.cellWidth - (this.offsetX[this.playerIndex] >> 8), GameScreen.cellHeight);
                            break;
                        }
                        case 4: {
                            graphics.fillRect(x, y, GameScreen.cellWidth, this.offsetY[this.playerIndex] >> 8);
                            break;
                        }
                        case 5: {
                            graphics.fillRect(x, y + (this.offsetY[this.playerIndex] >> 8), GameScreen.cellWidth, GameScreen.cellHeight - (this.offsetY[this.playerIndex] >> 8));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Every cell's dirty flag is cleared here, so a cell is repainted only once per
                // marking.
                this.blockedMap[col][row] = 0;
            }
        }
    }
    
    private final void resetCellKinds() {
        // All cells are marked dirty, then every cell is made visible in mode 0 or fully masked
        // otherwise.
        this.markOccupied(0, 0, 9, 11);
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 11; ++j) {
                if (this.gameMode == 0) {
                    this.bulletFrames[i][j] = 1;
                }
                else {
                    this.bulletFrames[i][j] = 0;
                }
            }
        }
    }

    // 计算每格的遮罩状态 bulletFrames：
    //   0 - 整格涂黑
    //   1 - 不遮挡
    //   2、3 - 按玩家横向偏移涂黑格子的左、右部分
    //   4、5 - 按玩家纵向偏移涂黑格子的上、下部分
    // gameMode 为 0 时全部可见；为 1 时只露出玩家周围的区域
    public final void updateCellKinds() {
        if (this.gameMode == 0) {
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 11; ++j) {
                    this.bulletFrames[i][j] = 1;
                }
            }
            return;
        }
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 11; ++j) {
                this.bulletFrames[i][j] = 0;
                // After a full-screen dirty mark, clearOnNextUpdate lets one pass keep those dirty
                // flags instead of wiping them.
                if (!this.clearOnNextUpdate) {
                    this.blockedMap[i][j] = 0;
                }
            }
        }
        this.clearOnNextUpdate = false;
        if (this.gameMode == 1) {
            // While the player is moving horizontally, the revealed shape is one cell wider. Its
            // outer columns are partially masked, so the edge follows the player's pixel offset.
            if (this.offsetX[this.playerIndex] > 0) {
                this.markShape(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 4, 1, true, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 6, 1, true, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 0, 6, 1, true, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 1, 6, 1, true, false);
                this.markShape(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 2, 4, 1, true, false);
                this.redraw = true;
            }
            else if (this.offsetY[this.playerIndex] > 0) {
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 1, 4, false, true);
                this.markShape(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.markShape(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.markShape(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.markShape(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 1, 1, 4, false, true);
                this.redraw = true;
            }
            else {
                // With the player standing still, a diamond of 3/5/5/5/3 cells is revealed.
                this.markShape(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 3, 1, false, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 5, 1, false, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 0, 5, 1, false, false);
                this.markShape(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 1, 5, 1, false, false);
                this.markShape(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 2, 3, 1, false, false);
                // The cells just beyond the diamond on the facing side are marked dirty so the
                // area left behind gets masked again. facing is then reset to -1, so this happens
                // only once per turn.
                switch (this.facing) {
                    case 0: {
                        this.markOccupied(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 1: {
                        this.markOccupied(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 2: {
                        this.markOccupied(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] - 1, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] - 0, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] + 1, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 3: {
                        this.markOccupied(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] - 1, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] - 0, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] + 1, 1, 1);
                        this.markOccupied(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.facing = -1;
            }
        }
    }
    
    // 倒计时
    private final void drawCountdown(final Graphics graphics) {
        // cameraY is used as a frame counter and is decremented before the test. A value of 1 ends
        // on the first call. Until the count runs out the screen is filled black.
        if (--this.cameraY > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        else {
            // When the count ends, the whole grid is marked dirty and the game returns to state 0.
            this.markOccupied(0, 0, 9, 11);
            this.needsRedraw = true;
            this.initialized = true;
            this.gameState = 0;
            this.commitPosition();
        }
    }
    
    private final void drawCountdownEnd(final Graphics graphics) {
        if (--this.cameraY > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        else {
            this.markOccupied(0, 0, 9, 11);
            this.needsRedraw = true;
            this.initialized = true;
            this.gameState = 0;
            this.selectPlayer();
        }
    }
    
    private final void markOccupied(final int col, final int row, int width, int height) {
        // The rectangle is clipped to the 9x11 grid. Negative starts begin at 0 while the end
        // stays at col + width. For example, col -2 with width 5 covers columns 0 to 2.
        if (height + row > 11) {
            height = 11 - row;
        }
        if (width + col > 9) {
            width = 9 - col;
        }
        for (int y = row > 0 ? row : 0; y < row + height; ++y) {
            for (int x = col > 0 ? col : 0; x < col + width; ++x) {
                this.blockedMap[x][y] = 1;
            }
        }
    }
    
    /**
     * This uses the same clipping as markOccupied. It returns true if any cell in the rectangle is
     * marked dirty.
     */
    private final boolean isOccupied(final int col, final int row, int width, int height) {
        if (height + row > 11) {
            height = 11 - row;
        }
        if (width + col > 9) {
            width = 9 - col;
        }
        for (int y = row > 0 ? row : 0; y < row + height; ++y) {
            for (int x = col > 0 ? col : 0; x < col + width; ++x) {
                if (this.blockedMap[x][y] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private final void markShape(final int col, final int row, final int width, final int height, final boolean maskColumns, final boolean maskRows) {
        int clippedHeight = height;
        int clippedWidth = width;
        // Only the loop bounds are clipped. The edge tests below use the unclipped width and
        // height, so an edge that falls outside the grid gets no partial mask.
        if (height + row > 11) {
            clippedHeight = 11 - row;
        }
        if (width + col > 9) {
            clippedWidth = 9 - col;
        }
        for (int y = row > 0 ? row : 0; y < row + clippedHeight; ++y) {
            for (int x = col > 0 ? col : 0; x < col + clippedWidth; ++x) {
                this.blockedMap[x][y] = 1;
                // Each cell becomes visible and dirty. Row edge masks (4 and 5) override column
                // edge masks (2 and 3) when both apply.
                this.bulletFrames[x][y] = 1;
                if (maskColumns && x == col) {
                    this.bulletFrames[x][y] = 2;
                }
                else if (maskColumns && x == col + width - 1) {
                    this.bulletFrames[x][y] = 3;
                }
                if (maskRows && y == row) {
                    this.bulletFrames[x][y] = 4;
                }
                else if (maskRows && y == row + height - 1) {
                    this.bulletFrames[x][y] = 5;
                }
            }
        }
    }
    
    private final void addEffect(final byte type, final short x, final short y, final byte target) {
        // The search for a free slot (state -1) runs from the last slot down. When every slot is
        // in use the effect is dropped. Types other than 0 and 1 still end the search without
        // storing anything.
        for (int i = this.bubbleCount - 1; i >= 0; --i) {
            if (this.bubbleState[i] == -1) {
                switch (type) {
                    case 0:
                    case 1: {
                        this.bubbleState[i] = type;
                        this.bubbleX[i] = x;
                        this.bubbleY[i] = y;
                        this.effectTargets[i] = target;
                        // Effects on sprite types 2 and 3 get bubbleLift 1.
                        if (this.spriteType[this.effectTargets[i]] == 2 || this.spriteType[this.effectTargets[i]] == 3) {
                            this.bubbleLift[i] = 1;
                        }
                        else {
                            this.bubbleLift[i] = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }
    
    private final void checkTileHit(final int col, final int row) {
        // Tile 104 turns into tile 9 and its level flag is cleared. Certain tiles directly above
        // become tile 22 and are marked dirty. Row 0 has nothing above it.
        if (this.tileMap[col][row] == 104) {
            this.clearFlag(this.level2, col, row);
            this.tileMap[col][row] = 9;
            final int above = row - 1;
            if (above >= 0) {
                final int tile = this.tileMap[col][above];
                if (tile == 10 || tile == 15 || tile == 21 || tile == 30 || tile == 31) {
                    this.tileMap[col][above] = 22;
                    this.blockedMap[col][above] = 1;
                }
            }
        }
    }
    
    private final int findCollision(final int index) {
        for (int i = this.bubbleCount - 1; i >= 0; --i) {
            // Two effects collide when they are less than half a cell apart on both axes. The
            // highest colliding index is returned, or -1 if there is none.
            if (i != index && this.bubbleState[i] != -1 && this.abs(this.bubbleX[index] - this.bubbleX[i]) < GameScreen.cellWidth >> 1 && this.abs(this.bubbleY[index] - this.bubbleY[i]) < GameScreen.cellHeight >> 1) {
                return i;
            }
        }
        return -1;
    }
}
