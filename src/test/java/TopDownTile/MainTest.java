/*
 * Runs the MIDlet in a windowless emulator and checks it from outside. Each test starts a new
 * Emulator and waits for the menu canvas. It then drives the record store, save slots, sound and
 * menu screens through main's methods, GameView's fields, reflection into GameScreen, or simulated
 * key presses. Because screens change on the emulator's event and loading threads, tests poll
 * shared state in 50 ms steps with a bounded number of tries.
 */
package TopDownTile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameView;

public class MainTest {
    /**
     * Runs after every test so the threads of the last emulator's canvases end before another
     * emulator starts in the shared MIDlet context.
     */
    @After
    public void stop() throws Exception {
        Emulator.stopLast();
    }

    /**
     * An emulator whose MIDlet has finished starting.
     */
    private static Emulator started() throws Exception {
        Emulator emulator = new Emulator();
        assertTrue(emulator.menuShown());
        return emulator;
    }

    @Test
    public void aNewStoreUnlocksLevelOneOnlyAndHoldsNoTimesScoresOrSaves() throws Exception {
        // The emulator's record store starts empty, so every read below falls back to its default.
        main game = started().midlet;
        assertEquals(1, game.getUnlockedLevels());
        int[] times = new int[7];
        game.readTrialTimes(times);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1}, times);
        // The scores start at 9 so the check proves readHighScores overwrote each entry with its
        // empty value 0.
        int[] scores = {9, 9, 9, 9, 9};
        game.readHighScores(scores);
        assertArrayEquals(new int[5], scores);
        game.readSave(2);
        assertEquals(0, game.saveBuffer[0]);
    }

    @Test
    public void highScoresAndUnlockedLevelsAreKept() throws Exception {
        main game = started().midlet;
        // saveHighScores' insertion sort goes 10; then 50,10; then 50,30,10; then 50,30,10,0; then
        // 50,30,20,10,0.
        game.saveHighScores(new int[] {10, 50, 30, 0, 20});
        int[] scores = new int[5];
        game.readHighScores(scores);
        assertArrayEquals(new int[] {50, 30, 20, 10, 0}, scores);
        // Bits 0 and 4 unlock levels 1 and 5, so the stored value is 1 + 16 = 17.
        game.clearLevels(1 | 1 << 4);
        assertEquals(17, game.getUnlockedLevels());
    }

    @Test
    public void aTrialTimeIsReplacedOnlyByALowerOne() throws Exception {
        Emulator emulator = started();
        main game = emulator.midlet;
        // GameView's Clear screen passes eight values.
        game.saveTrialTimes(new int[] {-1, 5000, -1, -1, -1, -1, -1, -1});
        // recordTime is private, so it is reached by reflection; its arguments are the trial index
        // and the time in ms.
        Method recordTime = GameScreen.class.getDeclaredMethod("recordTime", int.class, int.class);
        recordTime.setAccessible(true);
        // Trial 1 already holds 5000, so 6000 must leave it; trial 0 holds -1, so 9000 must be
        // stored.
        recordTime.invoke(game.gameScreen, 1, 6000);
        recordTime.invoke(game.gameScreen, 0, 9000);
        int[] times = new int[7];
        game.readTrialTimes(times);
        assertArrayEquals(new int[] {9000, 5000, -1, -1, -1, -1, -1}, times);
        recordTime.invoke(game.gameScreen, 1, 4000);
        game.readTrialTimes(times);
        assertEquals(4000, times[1]);
    }

    @Test
    public void settingsAreReadBackAtStart() throws Exception {
        Emulator emulator = started();
        main game = emulator.midlet;
        // Sound byte 0 turns sound off and scheme 2 is the third layout; closing the store makes
        // the restart reopen it, as a new launch would.
        game.saveSettings((byte) 0, (byte) 2);
        game.closeRecordStore();
        game.soundEnabled = true;
        game.controlScheme = -1;
        // With no splash screen, startApp takes its first-start path again and reads the settings
        // record.
        game.splashScreen = null;
        GameView view = game.menuScreen;
        game.startApp();
        // These hold as soon as startApp returns, since the settings are read before the loading
        // is queued.
        assertFalse(game.soundEnabled);
        assertEquals(2, game.controlScheme);
        // The start's loading thread is let finish, so it does not outlive the test.
        for (int i = 0; i < 100 && game.menuScreen == view; i++) {
            Thread.sleep(50);
        }
        assertTrue(emulator.waitFor(GameView.class) instanceof GameView);
    }

    @Test
    public void aSavedGameShowsInTheLoadScreenAndLoadsAtItsLevelAfterTheMenu() throws Exception {
        Emulator emulator = started();
        main game = emulator.midlet;
        // These are the mode and difficulty saveLevel writes into the slot.
        main.gameMode = 0;
        main.difficulty = 2;
        game.startGame(1234, 3);
        assertTrue(emulator.waitFor(GameScreen.class) instanceof GameScreen);
        // saveLevel reads these fields, so setting them here gives known values to check in the
        // slot and after loading.
        game.gameScreen.lives = 3;
        game.gameScreen.totalPlayTimeMs = 3725000;
        game.saveLevel((byte) 1);

        GameView view = game.menuScreen;
        // Slot 1 was just written and slot 0 never was.
        view.loadSaveSlots();
        assertEquals(0, view.slotUsed[0]);
        assertEquals(1, view.slotUsed[1]);
        assertEquals(3, view.slotLevel[1]);
        assertEquals(3725000, view.slotTime[1]);
        assertEquals(2, view.slotDifficulty[1]);

        game.showMainMenu();
        assertTrue(emulator.waitFor(GameView.class) instanceof GameView);
        // On this host the game canvas's hideNotify comes after the menu is shown, and sets hidden.
        for (int i = 0; i < 100 && !GameScreen.hidden; i++) {
            Thread.sleep(50);
        }
        assertTrue(GameScreen.hidden);
        // The mode and difficulty are changed so the checks below show loadGame restores the saved
        // 0 and 2.
        main.gameMode = 2;
        main.difficulty = 0;
        game.loadGame((byte) 1);
        assertTrue(emulator.waitFor(GameScreen.class) instanceof GameScreen);
        // Shown again after the menu, the game canvas runs its thread.
        assertFalse(GameScreen.hidden);
        assertEquals(3, game.gameScreen.levelIndex);
        // The score is the 1234 that startGame began the level with, the one saveLevel keeps.
        assertEquals(1234, game.gameScreen.totalScore);
        assertEquals(3, game.gameScreen.lives);
        assertEquals(0, main.gameMode);
        assertEquals(2, main.difficulty);

        // The empty record reads back as all zeros, so the slot counts as unused.
        game.deleteSave((byte) 1);
        view.loadSaveSlots();
        assertEquals(0, view.slotUsed[1]);
    }

    @Test
    public void musicStartedAgainIsLoadedOnANewPlayer() throws Exception {
        // The host's player closes itself once stopped, so the one played before cannot play again.
        main game = started().midlet;
        Field loadedSound = main.class.getDeclaredField("loadedSound");
        loadedSound.setAccessible(true);
        // startMusic loads only while midiPlaying is false, and stopMusic clears it, so the second
        // call builds a new SoundPlayer.
        game.startMusic(0);
        Object first = loadedSound.get(game);
        game.stopMusic();
        game.startMusic(0);
        assertNotSame(first, loadedSound.get(game));
    }

    @Test
    public void theFirstNewGameKeepsTheControlsChosenWithRight() throws Exception {
        Emulator emulator = started();
        GameView view = emulator.midlet.menuScreen;
        // New Game, then right on the Controls screen, then select, the left soft key's code here.
        int[] keys = {-5, -4, -7};
        int[] states = {1, 14, 14};
        for (int k = 0; k < keys.length; k++) {
            // Each key waits for its screen and for inputLockTimer to run out, so the press is not
            // dropped.
            for (int i = 0; i < 200 && (view.screenState != states[k] || view.inputLockTimer > 0); i++) {
                Thread.sleep(50);
            }
            emulator.press(keys[k]);
            if (keys[k] == -4) {
                for (int i = 0; i < 100 && view.menuCursor != 1; i++) {
                    Thread.sleep(50);
                }
                view.paint(Image.createImage(176, 208).getGraphics());
            }
        }
        for (int i = 0; i < 100 && view.screenState != 11; i++) {
            Thread.sleep(50);
        }
        // Right moved the cursor from the first scheme to the second, and select kept it as
        // controlScheme.
        assertEquals(1, emulator.midlet.controlScheme);
    }

    @Test
    public void optionsAboutDrawsTheVersionTheDescriptorGives() throws Exception {
        // The descriptor supplies MIDlet-Version, which the About screen draws.
        Emulator emulator = new Emulator("TopDownTile.jad");
        assertTrue(emulator.menuShown());
        GameView view = emulator.midlet.menuScreen;
        // Main Menu, then its fourth row Options, then the sixth row About.
        for (int i = 0; i < 200 && view.screenState != 1; i++) {
            Thread.sleep(50);
        }
        // From the first row, three downs reach Options, then select; five downs reach About, then
        // select.
        int[] keys = {-2, -2, -2, -5, -2, -2, -2, -2, -2, -5};
        for (int key : keys) {
            emulator.press(key);
        }
        for (int i = 0; i < 100 && view.screenState != 21; i++) {
            Thread.sleep(50);
        }
        assertEquals(21, view.screenState);
        assertEquals("1.0", emulator.midlet.getAppProperty("MIDlet-Version"));
        // Painting the About screen runs its drawing of the version, so an error there fails the
        // test.
        view.paint(Image.createImage(176, 208).getGraphics());
    }
}
