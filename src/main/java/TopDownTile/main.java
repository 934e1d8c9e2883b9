package TopDownTile;

import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.SoundPlayer;
import unnamed.SplashScreen;

public class main extends MIDlet {
    /**
     * 0 arcade, 1 time trials, 2 tutorial; set by GameView's game-mode screen.
     */
    public static byte gameMode;
    /**
     * 0 easy, 1 normal, 2 hard; GameScreen.initLevel copies it into gameDifficulty.
     */
    public static byte difficulty = 1;
    /**
     * The time trial being played, 0 to 6.
     */
    public static byte trialNumber;

    public boolean gameRunning;
    /**
     * True while the looping menu music is what plays.
     */
    public boolean midiPlaying;
    public boolean soundEnabled = true;
    /**
     * Key layout 0 to 2, or -1 while none has been chosen.
     */
    public byte controlScheme = -1;
    /**
     * One save slot as readSave leaves it: [0] mode (0 empty, 1 arcade, 2 trials, 3 tutorial),
     * [1] level, int at 2 the score the level started with, [6] lives, int at 14 the play time in
     * ms, [27] difficulty, [28] trial.
     */
    public byte[] saveBuffer = new byte[29];
    public SplashScreen splashScreen;
    public GameScreen gameScreen;
    /**
     * The menu canvas: splash images, main menu and every menu screen.
     */
    public GameView menuScreen;

    /**
     * Record ids in the store: settings, high scores, trial times, unlocked levels, then the
     * three save slots.
     */
    private static final int SETTINGS = 1, HIGH_SCORES = 2, TRIAL_TIMES = 3, LEVELS = 4, SLOTS = 5;
    private RecordStore recordStore;

    /**
     * loadSound's ids: 0 the menu music, 1 the level-complete cue, 2 to 5 playTrack's cues 0 to 3,
     * 6 to 11 onCommand's cues 0 to 5.
     */
    private static final String[] SOUNDS = {"/music_menu.wav", "/level_complete.wav",
            "/attack.wav", "/menu_move.wav", "/door_open.wav", "/enemy_hit.wav",
            "/switch_1.wav", "/switch_2.wav", "/switch_3.wav", "/switch_4.wav", "/item_pickup.wav", "/enemy_appears.wav"};
    private SoundPlayer loadedSound;

    /**
     * Shows the splash, then builds the two canvases on a thread while the splash's bar follows
     * SplashScreen.progress. After a pauseApp the screens already exist and nothing is redone.
     */
    public void startApp() {
        if (splashScreen == null) {
            byte[] settings = readRecord(SETTINGS);
            if (settings != null) {
                soundEnabled = settings[0] != 0;
                controlScheme = settings[1];
            }
            splashScreen = new SplashScreen(this);
            Display.getDisplay(this).setCurrent(splashScreen);
            // Queued behind the splash's showNotify, so the splash is up before the loading starts.
            Display.getDisplay(this).callSerially(new Runnable() {
                public void run() {
                    new Thread() {
                        public void run() {
                            gameScreen = new GameScreen(main.this);
                            menuScreen = new GameView(main.this);
                            menuScreen.showSplash((byte) 0);
                            Display.getDisplay(main.this).setCurrent(menuScreen);
                        }
                    }.start();
                }
            });
        }
    }

    public void pauseApp() {
        stopMusic();
    }

    public void destroyApp(boolean unconditional) {
        stopMusic();
        closeRecordStore();
    }

    public void showMainMenu() {
        gameRunning = false;
        menuScreen.showMainMenu();
        Display.getDisplay(this).setCurrent(menuScreen);
        // The game canvas's hideNotify comes behind the switch, after what is queued now, and in
        // the level-end state it stops the music GameView.showMainMenu has just started. Two turns
        // of the event queue later it has run, and the music starts again if it was stopped.
        Display.getDisplay(this).callSerially(new Runnable() {
            int turns = 2;

            public void run() {
                if (--turns > 0) {
                    Display.getDisplay(main.this).callSerially(this);
                } else {
                    startMusic(0);
                }
            }
        });
    }

    /**
     * Starts level 1 to 10 (arcade), 0 (tutorial) or 11 (the trial chosen with setTrialIndex) with
     * the given score, in the mode and difficulty GameView has set.
     */
    public void startGame(int score, int level) {
        gameScreen.initLevel(0, level, 5, score);
        showGame();
    }

    /**
     * Restarts the level saved in the slot, with the mode, difficulty, trial, score, lives and play
     * time it was saved with. An empty slot changes nothing.
     */
    public void loadGame(byte slot) {
        readSave(slot);
        if (saveBuffer[0] == 0) {
            return;
        }
        gameMode = (byte) (saveBuffer[0] - 1);
        difficulty = saveBuffer[27];
        trialNumber = saveBuffer[28];
        if (gameMode == 1) {
            gameScreen.setTrialIndex(trialNumber);
        }
        gameScreen.initLevel(0, saveBuffer[1], 5, readInt(saveBuffer, 2));
        gameScreen.lives = saveBuffer[6];
        gameScreen.totalPlayTimeMs = readInt(saveBuffer, 14);
        showGame();
    }

    /**
     * GameScreen.hideNotify leaves GameScreen.hidden set, and its showNotify starts no thread
     * while it is, so it is cleared before the canvas is shown again. Showing the canvas that is
     * already current would run its hideNotify too, which stops it: the in-game load keeps it.
     */
    private void showGame() {
        gameRunning = true;
        if (Display.getDisplay(this).getCurrent() != gameScreen) {
            GameScreen.hidden = false;
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    // ---- sound -----------------------------------------------------------------------------

    /**
     * Starts the looping music unless it already plays.
     */
    public void startMusic(int music) {
        if (!midiPlaying) {
            loadSound(music);
            playSound(true, -1);
        }
    }

    /**
     * Cues 0 attack, 1 menu move, 2 door opened, 3 enemy hit; loop plays it until stopped.
     */
    public void playTrack(int track, boolean loop) {
        loadSound(2 + track);
        playSound(false, loop ? -1 : 0);
    }

    /**
     * Cues 0 to 3 the switches in order, 4 an item picked up, 5 an enemy appears.
     */
    public void onCommand(int command) {
        loadSound(6 + command);
        playSound(false, 0);
    }

    /**
     * The game canvas is shown: it has no music, so what the menu left playing ends.
     */
    public void onResume() {
        stopMusic();
    }

    /**
     * Loads the sound playSound plays on a new player each time sound is on: the host's player
     * closes itself once its clip stops, so a player is not played twice.
     */
    public void loadSound(int sound) {
        if (soundEnabled) {
            loadedSound = new SoundPlayer((byte) sound);
            loadedSound.load(SOUNDS[sound]);
        }
    }

    /**
     * Plays the loaded sound, then repeats it the given number of times (-1 until stopped). With
     * sound off nothing plays, and what still plays stops.
     */
    public void playSound(boolean music, int repeats) {
        if (!soundEnabled) {
            stopMusic();
            return;
        }
        // A sound that failed to load has no player; its failure was printed by load.
        if (loadedSound == null || loadedSound.player == null) {
            return;
        }
        loadedSound.player.setLoopCount(repeats < 0 ? -1 : repeats + 1);
        midiPlaying = music;
        loadedSound.play();
    }

    /**
     * Stops whatever plays, music or cue, and frees its player.
     */
    public void stopMusic() {
        midiPlaying = false;
        Player player = SoundPlayer.currentPlayer;
        if (player != null) {
            SoundPlayer.currentPlayer = null;
            try {
                player.stop();
            } catch (MediaException e) {
            }
            player.deallocate();
        }
    }

    // ---- saved data ------------------------------------------------------------------------

    public void saveSettings(byte sound, byte scheme) {
        writeRecord(SETTINGS, new byte[] {sound, scheme});
    }

    /**
     * Fills saveBuffer with the slot, all zeros when it is empty.
     */
    public void readSave(int slot) {
        byte[] data = readRecord(SLOTS + slot);
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = data != null && i < data.length ? data[i] : 0;
        }
    }

    /**
     * Saves the game being played in the slot. The score kept is the one the level started with,
     * as loading restarts the level.
     */
    public void saveLevel(byte slot) {
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = 0;
        }
        saveBuffer[0] = (byte) (gameMode + 1);
        saveBuffer[1] = gameScreen.levelIndex;
        writeInt(saveBuffer, 2, gameScreen.levelStartScore);
        saveBuffer[6] = gameScreen.lives;
        writeInt(saveBuffer, 14, gameScreen.totalPlayTimeMs);
        saveBuffer[27] = difficulty;
        saveBuffer[28] = trialNumber;
        writeRecord(SLOTS + slot, saveBuffer);
    }

    public void deleteSave(byte slot) {
        writeRecord(SLOTS + slot, new byte[0]);
    }

    /**
     * Fills the five scores, highest first; zeros before any were saved.
     */
    public void readHighScores(int[] scores) {
        readInts(HIGH_SCORES, scores, 0);
    }

    /**
     * Saves the first five scores, highest first whatever their order.
     */
    public void saveHighScores(int[] scores) {
        int[] sorted = new int[5];
        for (int i = 0; i < 5; i++) {
            int j = i;
            for (; j > 0 && sorted[j - 1] < scores[i]; j--) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = scores[i];
        }
        writeInts(HIGH_SCORES, sorted, 5);
    }

    /**
     * Fills the best time of each trial in ms, -1 where none was recorded.
     */
    public void readTrialTimes(int[] times) {
        readInts(TRIAL_TIMES, times, -1);
    }

    /**
     * Saves the seven trial times; a longer array's extra values are not kept.
     */
    public void saveTrialTimes(int[] times) {
        writeInts(TRIAL_TIMES, times, 7);
    }

    /**
     * Bit n set means level n + 1 is unlocked; a new install has level 1 only.
     */
    public int getUnlockedLevels() {
        byte[] data = readRecord(LEVELS);
        return data == null ? 1 : readInt(data, 0);
    }

    /**
     * Saves the unlocked-level bits: a completed level adds its bit, the Clear screen passes 1.
     */
    public void clearLevels(int levels) {
        byte[] data = new byte[4];
        writeInt(data, 0, levels);
        writeRecord(LEVELS, data);
    }

    public void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    /**
     * The big-endian int at offset.
     */
    public int readInt(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Fills values from the record's ints, with empty where it holds none.
     */
    private void readInts(int record, int[] values, int empty) {
        byte[] data = readRecord(record);
        for (int i = 0; i < values.length; i++) {
            values[i] = data != null && i * 4 + 4 <= data.length ? readInt(data, i * 4) : empty;
        }
    }

    private void writeInts(int record, int[] values, int count) {
        byte[] data = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            writeInt(data, i * 4, values[i]);
        }
        writeRecord(record, data);
    }

    /**
     * The record's bytes, or null when nothing is stored in it. The store is opened on first use
     * and, when new, gets its seven records at once, so each keeps a fixed id.
     */
    private synchronized byte[] readRecord(int record) {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("TopDownTile", true);
                while (recordStore.getNumRecords() < SLOTS + 2) {
                    recordStore.addRecord(null, 0, 0);
                }
            }
            return recordStore.getRecord(record);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    private synchronized void writeRecord(int record, byte[] data) {
        readRecord(record);
        try {
            recordStore.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
