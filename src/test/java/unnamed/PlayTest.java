package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

import TopDownTile.Emulator;
import TopDownTile.main;

/** Plays levels with the keys, as a player would: walking, dialogs, death, stairs and exits. */
public class PlayTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private Emulator emulator;
    private main game;
    private GameScreen screen;

    /** Starts the level once the MIDlet has finished starting, and waits until it can be played. */
    private void start(int mode, int difficulty, int level) throws Exception {
        emulator = new Emulator();
        assertTrue(emulator.menuShown());
        game = emulator.midlet;
        screen = game.gameScreen;
        // The main menu, which the intro images lead to, loads the sheets the game draws.
        game.showMainMenu();
        main.gameMode = (byte) mode;
        main.difficulty = (byte) difficulty;
        game.startGame(0, level);
        // Level 1 opens with the story, paged with FIRE once each page is fully shown.
        while (until(() -> screen.gameState != 29 || screen.countdown == 100) && screen.gameState == 29) {
            emulator.press(FIRE);
            until(() -> screen.countdown != 100);
        }
        assertTrue(until(() -> screen.gameState == 0));
    }

    /**
     * Leaves this emulator idle: a blank screen hides the menu and game canvases, whose threads
     * would otherwise run on beside the next test's.
     */
    @After
    public void stop() throws Exception {
        if (game == null) {
            return;
        }
        Emulator.stopLast();
        assertTrue(until(() -> GameScreen.hidden && screen.gameThread == null && game.menuScreen.animationThread == null));
        long tick = screen.now;
        Thread.sleep(100);
        assertEquals(tick, screen.now);
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        return until(condition, 10000);
    }

    private static boolean until(BooleanSupplier condition, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 2 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    private boolean resting() {
        int p = screen.playerIndex;
        return screen.offsetX[p] >> 8 == 0 && screen.offsetY[p] >> 8 == 0;
    }

    /**
     * Holds the key until the player heads for the cell, and waits until it stands there (or
     * play stops, as on an exit or stairs). The step under way goes on alone once it has begun.
     */
    private void walk(int key, int x, int y) throws Exception {
        int p = screen.playerIndex, room = screen.currentRoom;
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(key);
        until(() -> screen.destCellX[p] == x && screen.destCellY[p] == y || screen.gameState != 0);
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(key);
        assertTrue("walking to " + x + "," + y, until(() -> screen.gameState != 0 || screen.currentRoom != room
                || screen.cellX[p] == x && screen.cellY[p] == y && resting()));
    }

    /**
     * Ends the level-complete tally with FIRE, which it takes once every bonus is counted.
     * finishLevel enters state 1 before it sets the bonuses, so a key may come too early.
     */
    private void endTally() throws Exception {
        for (int i = 0; i < 20 && screen.gameState == 1; i++) {
            until(() -> Arrays.equals(screen.bonusCounted, screen.bonusTotals));
            emulator.press(FIRE);
            until(() -> screen.gameState != 1, 2000);
        }
    }

    /** The colour of the sheet's first pixel. */
    private static int colourOf(String sheet) throws Exception {
        return ImageIO.read(PlayTest.class.getResource(sheet)).getRGB(0, 0);
    }

    /** True when the screen shows the colour. */
    private boolean shows(int colour) {
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) emulator.context.getDisplayComponent().getDisplayImage()).getImage();
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                if (shown.getRGB(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void level_one_shows_its_items_the_imps_from_the_floor_and_the_spell_key_3_casts() throws Exception {
        int item = colourOf("/sprite_pickups.png"), imp = colourOf("/sprite_blue_imp_animations.png");
        int spell = colourOf("/sprite_magic_shot_right.png");
        start(0, 1, 1);
        assertTrue(shows(item));
        assertTrue(until(() -> shows(imp)));
        emulator.press(Canvas.KEY_NUM3);
        assertTrue(until(() -> shows(spell), 500));
    }

    @Test
    public void stepping_onto_a_dialog_cell_pauses_play_until_its_pages_are_read() throws Exception {
        // Room 0's (1,3) shows tutorial dialog 1 on arrival. Its text fits one box on this host's
        // font, so it is doubled here to need more than one page.
        String text = LevelData.dialogTexts[0][1];
        LevelData.dialogTexts[0][1] = text + " " + text;
        try {
            start(2, 1, 0);
            int p = screen.playerIndex;
            assertEquals(0, screen.currentRoom);
            assertEquals(1, screen.cellX[p]);
            assertEquals(2, screen.cellY[p]);
            walk(DOWN, 1, 3);
            assertTrue(until(() -> screen.dialogActive && screen.dialogNextPos > 0));
        } finally {
            LevelData.dialogTexts[0][1] = text;
        }
        int clock = screen.levelTimeMs, pages = 1;
        emulator.press(DOWN);
        Thread.sleep(200);
        assertEquals(clock, screen.levelTimeMs);
        assertEquals(3, screen.cellY[screen.playerIndex]);
        while (screen.dialogNextPos > 0) {
            int next = screen.dialogNextPos;
            emulator.press(FIRE);
            assertTrue(until(() -> screen.dialogNextPos != next));
            assertTrue(screen.dialogActive);
            pages++;
        }
        assertTrue(pages > 1);
        assertEquals(-1, screen.dialogNextPos);
        emulator.press(FIRE);
        assertTrue(until(() -> !screen.dialogActive));
        assertTrue(until(() -> screen.levelTimeMs > clock));
    }

    @Test
    public void losing_the_last_life_opens_game_over_whose_restart_gives_five_lives() throws Exception {
        // Level 7 starts in room 13 at (1,2); the tile at (5,7) cycles through deadly codes 90..92.
        start(0, 1, 7);
        screen.lives = 1;
        walk(DOWN, 1, 5);
        walk(RIGHT, 5, 5);
        walk(DOWN, 5, 7);
        assertTrue(until(() -> screen.gameState == 6));
        assertTrue(screen.dead);
        assertEquals(0, screen.lives);
        assertEquals(0, screen.menuIndex);
        emulator.press(FIRE);
        // The level starts again with its countdown (state 2), then play.
        assertTrue(until(() -> screen.gameState == 2));
        assertTrue(until(() -> screen.gameState == 0));
        assertFalse(screen.dead);
        assertEquals(5, screen.lives);
        assertEquals(13, screen.currentRoom);
        assertEquals(1, screen.cellX[screen.playerIndex]);
        assertEquals(2, screen.cellY[screen.playerIndex]);
    }

    @Test
    public void stairs_lead_to_their_partner_in_the_linked_room() throws Exception {
        start(0, 0, 3);
        int p = screen.playerIndex;
        assertEquals(5, screen.currentRoom);
        walk(LEFT, 3, 8);
        walk(UP, 3, 4);
        walk(LEFT, 1, 4);
        walk(UP, 1, 2);
        walk(RIGHT, 2, 2);
        // State 21 lasts four paints, which follow each other at once on this host, so what it
        // leaves is checked: resolveLinkedTile, run only in state 21, read the stairs code into
        // linkedTileCode and put the player on the partner stairs; the count ran out and play resumed.
        assertTrue(until(() -> screen.currentRoom == 6 && screen.gameState == 0));
        assertEquals(-112, screen.linkedTileCode);
        assertEquals(0, screen.fadeTicks);
        assertEquals(2, screen.cellX[p]);
        assertEquals(8, screen.cellY[p]);
    }

    @Test
    public void finishing_the_last_level_shows_the_win_screen_then_the_menu() throws Exception {
        start(0, 0, 10);
        int p = screen.playerIndex;
        walk(DOWN, 1, 6);
        walk(RIGHT, 4, 6);
        walk(DOWN, 4, 10);
        // Over the bottom edge into room 19, whose entry steps the player in by one cell.
        assertTrue(until(() -> screen.currentRoom == 19 && screen.gameState == 0 && screen.cellY[p] == 1 && resting()));
        walk(LEFT, 1, 1);
        walk(DOWN, 1, 5);
        walk(RIGHT, 2, 5);
        walk(DOWN, 2, 7);
        walk(LEFT, 1, 7);
        walk(DOWN, 1, 9);
        walk(RIGHT, 4, 9);
        assertTrue(until(() -> screen.gameState == 1));
        endTally();
        assertEquals(14, screen.gameState);
        assertTrue(until(() -> screen.introText != null && screen.introText.startsWith("Congratulations")));
        emulator.press(FIRE);
        assertTrue(emulator.waitFor(GameView.class) == game.menuScreen);
    }

    @Test
    public void walking_to_the_exit_completes_the_level_and_unlocks_the_next() throws Exception {
        start(0, 0, 1);
        assertEquals(2, screen.currentRoom);
        assertEquals(1, game.getUnlockedLevels());
        walk(DOWN, 1, 6);
        walk(RIGHT, 2, 6);
        walk(DOWN, 2, 9);
        walk(RIGHT, 4, 9);
        assertTrue(until(() -> screen.gameState == 1));
        // finishLevel enters state 1 before it stores the unlocked levels.
        assertTrue(until(() -> game.getUnlockedLevels() == (1 | 1 << 1)));
        endTally();
        assertEquals(2, screen.levelIndex);
        assertEquals(3, screen.currentRoom);
    }
}
