package unnamed;

import TopDownTile.main;

import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends KeyMapCanvas implements Runnable {
    public static short originX;
    public static short originY;
    public static final byte gridWidth = 9;
    public static final byte gridHeight = 11;
    public static byte cellWidth;
    public static byte cellHeight;
    public static byte[] buffer;
    public main game;
    public boolean needsRedraw;
    public byte levelIndex;
    public byte[][] blockedMap;
    public static Image[] actorSheets;
    public byte lives;
    public Image scabbersImage;
    public static Image pickupSheet;
    public int money;
    public int level;
    public short countdown;
    public boolean animating;
    public int coins;
    public int hoverTileIndex;
    public String introText;
    public int playerScore;
    public int[] balances;
    public int[] budgetLimits;
    public int[] charges;
    public int[] slotOrder;
    public boolean[] slotEnabled;
    public int[] jitterTable;

    public final void drawContinueMenu(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffdd);
        // The clip height grows with countdown as a percentage of the screen, so text is revealed
        // from the top down. For example, countdown 50 on a 208-pixel-tall screen shows the top
        // 104 pixels.
        g.setClip(0, 0, getWidth(), countdown * getHeight() / 100);
        // playerScore and coins serve here as the line's y cursor and the text position. Each draw
        // resets them, so their earlier values are lost.
        playerScore = 0;
        coins = hoverTileIndex;
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // draw wrapped text line by line until it runs out or reaches the bottom margin
        while (playerScore < getHeight() - 55 * getHeight() / 208) {
            // The cursor moves down 20 pixels before each line, so the first line sits at y 20.
            playerScore += 15;
            playerScore += 5;
            // A negative position from drawWrappedText means the text has run out, and the
            // remaining lines draw nothing.
            if (coins >= 0) {
                coins = drawWrappedText(g, 10 * getWidth() / 176 - 5, playerScore, coins, 30);
            }
        }
    }

    public final void drawLevelResult(Graphics g) {
        // The translucent overlay builds on what is already on screen, so it is drawn only once
        // per needsRedraw. Repeating it every frame would keep darkening the board.
        if (needsRedraw) {
            needsRedraw = false;
            // The clip reaches 26 pixels past the screen height to cover the area that is later
            // shifted by translate(0, -26).
            g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
            g.setColor(0);
            g.fillRect(0, 0, getWidth() - 0, originY);
            drawBoard(g);
            drawBombs(g);
            // The loops are fixed at 9 rows by 11 columns, so blockedMap must be at least [9][11]
            // even though gridWidth is 9 and gridHeight is 11.
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 11; x++) {
                    blockedMap[y][x] = 0;
                }
            }
            g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
            // darken the whole screen with a translucent overlay
            KeyMapCanvas.createImageDrawer(g)
                    .copyPixels(new int[]{0, getWidth() - 0, getWidth() - 0, 0}, 0,
                    new int[]{0, 0, getHeight() - -26, getHeight() - -26}, 0, 4,
                    2046820352);
        }
        g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xffffdd);
        // lastTrack 0 and 2 fall through to the level intro, and lastTrack 1 shows the Scabbers
        // prompt.
        if (main.lastTrack != 0 && main.lastTrack != 2) {
            if (main.lastTrack == 1) {
                g.drawString(LevelData.levelNames[levelIndex] + " " + (main.selectedTrack + 1), 88, 87, 17);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
                g.drawString(game.levelSelectScreen.formatDuration(level), 88, 143 - 20, 17);
                g.drawString("Bring Scabbers", (getWidth() - 0) / 2, 163 - 20, 17);
                g.drawString("Back to Hogwarts", (getWidth() - 0) / 2, 183 - 20, 17);
                // pickupSheet is a vertical strip of frames, each cellHeight tall. A one-cell clip
                // with the image raised by 16 cells shows only frame 16.
                g.setClip(0, 161, getWidth() - 0, cellHeight);
                g.drawImage(pickupSheet, 136, 161 - 16 * cellHeight, 20);
            }
            g.translate(0, 26);
            return;
        }
        g.translate(0, -26);
        g.drawString(LevelData.levelNames[levelIndex], 88, 87, 17);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // This is the same one-cell clip, showing frame 10 of pickupSheet beside the lives count.
        g.setClip(61, 140, cellWidth, cellHeight);
        g.drawImage(pickupSheet, 61, 140 - 10 * cellHeight, 20);
        g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
        g.drawString("x", 88, 143, 17);
        g.drawString(String.valueOf(lives), 95, 143, 20);
        g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
        g.drawString("Time Bonus Under:", 88, 163, 17);
        g.drawString(this.game.levelSelectScreen.formatDuration(LevelData.timeBonusLimits[levelIndex]), 88, 180, 17);
        g.translate(0, 26);
    }

    private final void drawLevelSummary(Graphics g) {
        markOccupied(0, 0, gridWidth, gridHeight);
        drawBoard(g);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 11; x++) {
                blockedMap[y][x] = 0;
            }
        }
        drawBombs(g);
        if (needsRedraw) {
            needsRedraw = false;
            g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
            g.setColor(0);
            g.fillRect(0, 0, getWidth() - 0, originY);
            markOccupied(0, 0, gridWidth, gridHeight);
            drawBoard(g);
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 11; x++) {
                    blockedMap[y][x] = 0;
                }
            }
            drawBombs(g);
            g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
            KeyMapCanvas.createImageDrawer(g)
                    .copyPixels(new int[]{0, getWidth() - 0, getWidth() - 0, 0}, 0,
                    new int[]{0, 0, getHeight() - -26, getHeight() - -26}, 0, 4,
                    2046820352);
        }
        // darken the freshly redrawn middle block of the board as well
        ImageDrawer drawer = KeyMapCanvas.createImageDrawer(g);
        int[] xs = {0, getWidth() - 0, getWidth() - 0, 0};
        int[] ys = {0, 0, getHeight() - -26, getHeight() - -26};
        // The darkened block covers board columns 5 to 7 and rows 4 to 8. It is darkened on every
        // call, not only after a redraw.
        g.setClip(originX + cellWidth * 5, originY + cellHeight * 4, cellWidth * 3, cellHeight * 5);
        drawer.copyPixels(xs, 0, ys, 0, 4, 2046820352);
        g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xffffdd);
        g.translate(0, -26);
        g.drawString("End Of", 88, 14 + 12, 17);
        g.drawString(LevelData.levelNames[levelIndex], 88, 34 + 12, 17);
        g.setColor(0xffffdd);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        g.drawString("Time", 92, 71, 24);
        g.drawString("Time Bonus", 92, 86, 24);
        g.drawString("Stun Bonus", 92, 131 + 10, 24);
        g.drawString("Score", 92, 156 + 5, 24);
        g.drawString(":", 95, 70, 17);
        g.drawString(":", 95, 85, 17);
        g.drawString(":", 95, 100 + 5, 17);
        g.drawString(":", 95, 115 + 5, 17);
        g.drawString(":", 95, 130 + 10, 17);
        g.drawString(":", 95, 155 + 5, 17);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(game.levelSelectScreen.formatDuration(level), 101, 70, 20);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("" + balances[0], 101, 85 + 2, 20);
        g.drawString("" + balances[1], 101, 100 + 5, 20);
        g.drawString("" + balances[2], 101, 115 + 7, 20);
        g.drawString("" + balances[3], 101, 130 + 10, 20);
        g.drawString("" + money, 101, 155 + 5, 20);

        // the hint appears once every counted value has reached its target
        if (balances[0] == budgetLimits[0] && balances[1] == budgetLimits[1] && balances[2] == budgetLimits[2] && balances[3] == budgetLimits[3]) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffdd);
            g.drawString("(Press Any Button To Continue)", 88, 188, 17);
        }

        // The first row shows frames 0, 1 and 2. The row below shows frames 3, 4, 7 and 9, each
        // selected by the cellHeight offset.
        g.setClip(0, 96 + 8, getWidth() - 0, cellHeight);
        g.drawImage(pickupSheet, 30, 96 - cellHeight * 0 + 8, 0);
        g.drawImage(pickupSheet, 50, 96 - cellHeight * 1 + 8, 0);
        g.drawImage(pickupSheet, 70, 96 - cellHeight * 2 + 8, 0);
        g.setClip(0, 112 + 8, getWidth() - 0, cellHeight);
        g.drawImage(pickupSheet, 16, 112 - cellHeight * 3 + 8, 0);
        g.drawImage(pickupSheet, 34, 112 - cellHeight * 4 + 8, 0);
        g.drawImage(pickupSheet, 52, 112 - cellHeight * 7 + 8, 0);
        g.drawImage(pickupSheet, 70, 112 - cellHeight * 9 + 8, 0);
        g.translate(0, 26);
    }

    private final void drawWinScreen(Graphics g) throws IOException {
        if (scabbersImage == null) {
            game.gameCanvas.scabbersImage = Image.createImage("/sprite_scabbers.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(-10, -18);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        String label = "YOU WIN!";
        // bounce each letter between the ends of the jitter table
        int i = 0;
        // Each call moves every letter one step through slotOrder, between 0 and 14. slotEnabled
        // flips at each end, so jitterTable needs at least 15 entries.
        while (i < 8) {
            slotOrder[i] = slotOrder[i] + (slotEnabled[i] ? 1 : -1);
            if (slotOrder[i] == 14 && slotEnabled[i]) {
                slotEnabled[i] = false;
            } else if (slotOrder[i] == 0 && !slotEnabled[i]) {
                slotEnabled[i] = true;
            }
            i++;
        }
        // The grey copy is drawn first as a shadow. The light copy then goes 1 pixel left and 5
        // pixels up.
        g.setColor(0x666666);
        g.drawString(label.substring(0, 1), 61, 29 + jitterTable[slotOrder[0]], 17);
        g.drawString(label.substring(1, 2), 61 + 10, 29 + jitterTable[slotOrder[1]], 17);
        g.drawString(label.substring(2, 3), 61 + 20, 29 + jitterTable[slotOrder[2]], 17);
        g.drawString(label.substring(3, 4), 61 + 30, 29 + jitterTable[slotOrder[3]], 17);
        g.drawString(label.substring(4, 5), 61 + 40, 29 + jitterTable[slotOrder[4]], 17);
        g.drawString(label.substring(5, 6), 61 + 48, 29 + jitterTable[slotOrder[5]], 17);
        g.drawString(label.substring(6, 7), 61 + 55, 29 + jitterTable[slotOrder[6]], 17);
        int j = 61 + 62;
        g.drawString(label.substring(7, 8), j, 29 + jitterTable[slotOrder[7]], 17);
        g.setColor(0xffffdd);
        g.drawString(label.substring(0, 1), 61 - 1, 29 + jitterTable[slotOrder[0]] - 5, 17);
        g.drawString(label.substring(1, 2), 61 - 1 + 10, 29 + jitterTable[slotOrder[1]] - 5, 17);
        g.drawString(label.substring(2, 3), 61 - 1 + 20, 29 + jitterTable[slotOrder[2]] - 5, 17);
        g.drawString(label.substring(3, 4), 61 - 1 + 30, 29 + jitterTable[slotOrder[3]] - 5, 17);
        g.drawString(label.substring(4, 5), 61 - 1 + 40, 29 + jitterTable[slotOrder[4]] - 5, 17);
        g.drawString(label.substring(5, 6), 61 - 1 + 48, 29 + jitterTable[slotOrder[5]] - 5, 17);
        g.drawString(label.substring(6, 7), 61 - 1 + 55, 29 + jitterTable[slotOrder[6]] - 5, 17);
        int j2 = 61 - 1 + 62;
        g.drawString(label.substring(7, 8), j2, 29 + jitterTable[slotOrder[7]] - 5, 17);
        // On a 208-pixel-tall screen the text starts at y 45 and stops once the cursor passes 153.
        int i4 = 45 * getHeight() / 208;
        playerScore = i4;
        introText = "Congratulations, you've found Scabbers! Ron will be so pleased. Hopefully, this won't happen again.";
        coins = 0;
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        while (playerScore < getHeight() - getHeight() * 55 / 208) {
            playerScore += 15;
            playerScore += 5;
            if (coins >= 0) {
                // This passes 20 where drawContinueMenu passes 30. The x is 42 on a 176-pixel-wide
                // screen.
                coins = drawWrappedText(g, 47 * getWidth() / 176 - 5, playerScore, coins, 20);
            }
        }
        // The 22x32 clip at y 158, with the sheet placed at y -34, shows the region that starts
        // 192 pixels down actorSheets[0].
        g.setClip(30, 170 - 12, 22, 32);
        g.drawImage(actorSheets[0], 30, -22 - 12, 0);
        g.setClip(57, 184 - 12, 22, 18);
        g.drawImage(scabbersImage, 57, 184 - 12, 0);
    }

}
