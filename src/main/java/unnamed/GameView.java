/*
 * Runs the game's front end on a canvas: splash screens, menus, options, save slots, level and
 * trial pickers, help, credits and Yes/No prompts, each named by a byte in screenState. A run
 * chain ticks timers and cursor animation once more than 33 ms have passed since the last tick,
 * and repaints whenever bit 1 of redrawFlags is set. Keys arrive through KEYPRESSED, are turned
 * into negative codes by mapKeyCode and are routed by handleKey to one handler per state. Handlers
 * move menuCursor, set redraw bits and switch states through changeScreen. changeScreen preloads
 * the shared sprite sheets, paints the background into backBuffer, loads the data the new screen
 * lists and places the animated cursor from the stateBaseX and stateBaseY tables. paint draws the
 * current state, lets that state fill the two soft-key label fields, and sends the labels to
 * CommandBar only when they change.
 */
package unnamed;

import TopDownTile.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable only for the repaint chain in run. The game object supplies storage, sound,
 * settings and the start of play, while GameScreen holds the sprite sheets, tile sets and shared
 * images that this view draws.
 */
public class GameView extends KeyMapCanvas implements Runnable {
    /**
     * drawSplash loads both splash images on every paint of their splash and drops them again
     * right after drawing.
     */
    public static final String PUBLISHER_IMAGE_PATH = "/intro_publisher.png";
    public static final String HANDHELD_IMAGE_PATH = "/intro_handheld.png";
    /**
     * State 1 is the main menu and the other states are bare numbers: 0 splash, 2 options, 3 high
     * scores, 4 credits, 5 load, 6 help, 7 level select, 8 and 14 controls, 9 clear saves, 10
     * clear scores, 11 game mode, 12 difficulty, 13 time trials, 15 clear times, 16 clear levels,
     * 19 clear options, 20 clear-save confirm, 21 about and 22 debug.
     */
    public static final byte STATE_MAIN_MENU = 1;
    public Display display;
    public main game;

    /**
     * Bit 1 asks run to repaint, bit 2 asks the next paint to redraw the whole tiled background,
     * and bit 4 asks flushBackBuffer to erase the cursor at its old spot. The value 3 therefore
     * means a full repaint, and 5, set by tickAnimation, means a repaint that restores only the
     * cursor area.
     */
    public byte redrawFlags;
    /**
     * Non-null while the view is shown. run checks it before each step and then starts its
     * successor thread, so setting it to null in hideNotify ends the chain.
     */
    public Thread animationThread = null;
    /**
     * Picks both the key handler in handleKey and the draw method in drawCurrentScreen, and
     * indexes stateBaseX and stateBaseY in changeScreen.
     */
    public byte screenState;
    /**
     * Splash countdown in ticks. tickScreenTimer acts when it reaches zero, and any key in state 0
     * sets it to 1 to skip ahead.
     */
    public int screenTimer;
    /** Timestamp of the last animation frame update in milliseconds. */
    public long lastFrameTime;
    /**
     * Indexed by mainScreenSplash. An entry is non-null only while drawSplash is painting it.
     */
    public Image[] splashImages = new Image[3];
    /**
     * Cursor sprite sheet, taken from GameScreen.actorSheets[0] on the first paint.
     * drawHarryCursor treats it as nine frames stacked vertically, and flushBackBuffer uses the
     * full sheet size as the area to restore.
     */
    public Image harrySprites;
    /**
     * Screen-sized copy of the current menu background, filled by renderLayoutToBuffer from
     * changeScreen. The main menu copies it whole, and flushBackBuffer copies parts of it to erase
     * the cursor.
     */
    public Image backBuffer;
    /**
     * Selected row on list screens. On credits and help it is the page number, and on the controls
     * screens it is the scheme being shown.
     */
    public byte menuCursor = 0;
    /**
     * Slot picked on the clear-saves screen and read by the confirmation screen. It is set to -1
     * once that slot has been deleted.
     */
    public byte slotToClear = 0;
    /**
     * While this is above zero, handleKey drops every key. tickScreen counts it down by one per
     * tick.
     */
    public byte inputLockTimer = 0;
    /**
     * cursorX and cursorY are where drawHarryCursor draws. dirtyX and dirtyY hold the previous
     * spot that still has to be erased. baseX and baseY give the spot of row 0 for the current
     * state, and handlers step from it by the row height.
     */
    public int cursorX;
    public int cursorY;
    public int baseX;
    public int baseY;
    public int dirtyX;
    public int dirtyY;
    /**
     * Row-0 cursor position for each state, indexed by screenState. Both tables have 22 entries,
     * covering states 0 to 21.
     */
    public int[] stateBaseX = {0, 15, 15, 0, 0, 11, 0, 15, 0, 11, 11, 11, 11, 11, 0, 11, 11, 11, 11, 11, 11, 11};
    public int[] stateBaseY = {0, 48, 48, 0, 0, 48, 0, 46, 0, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48};
    /**
     * 0 or 1 on the level select screen. changeScreen resets it to 0.
     */
    public int levelPage = 0;
    /**
     * Counts down from 4 on each animated tick. At zero, animationFrame moves through 0, 1 and 2
     * and wraps, so each cursor frame lasts four ticks.
     */
    public byte animationTick;
    public byte animationFrame;
    /**
     * Per-slot data copied out of the save buffer by loadSaveSlots. slotUsed 0 marks an empty slot
     * and a nonzero value gives the saved mode; slotTime is in milliseconds.
     */
    public byte[] slotUsed = new byte[3];
    public byte[] slotLevel = new byte[3];
    public byte[] slotDifficulty = new byte[3];
    public byte[] slotTrial = new byte[3];
    public int[] slotTime = new int[3];
    /**
     * Five scores loaded on entering state 3, shown top to bottom in stored order.
     */
    public int[] highScores = new int[5];
    /**
     * Best time for each of the seven trials in milliseconds, where -1 means no time has been
     * recorded.
     */
    public int[] trialTimes = new int[7];
    /**
     * Bit n set means level n + 1 may be chosen. The level lists and countUnlockedLevels stop at
     * the first clear bit.
     */
    public int unlockedLevelBits = 0;
    /**
     * Tells tickScreenTimer and drawSplash which splash is current. 0 and 1 are the two images,
     * and 3 gives one blank timer period before image 1.
     */
    public byte mainScreenSplash = 0;

    /**
     * Top-left corner of the background tile grid in pixels. A negative origin starts the first
     * column and row partly off screen. The constructor sets gridOriginY to -8.
     */
    public static short gridOriginX = -11;
    public static short gridOriginY = 0;
    /**
     * Size of one background tile. drawLayoutTiles steps by these values, and tile frames in the
     * sheets lie tileHeight apart.
     */
    public static byte tileWidth = 22;
    public static byte tileHeight = 18;

    // Background layouts, indexed [layout][column][row]
    public byte[][][] gridLayouts = {
        {
            {15, 13, 2, 10, 62, 63, 15, 15, 62, 63, 10, 22},
            {14, 1, 64, 65, 0, 2, 0, 0, 2, 0, 2, 22},
            {16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 2, 22},
            {11, 64, 65, 80, 81, 81, 81, 81, 81, 81, 2, 22},
            {16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 0, 107},
            {12, 64, 65, 80, 81, 81, 81, 81, 81, 81, 2, 22},
            {16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 2, 22},
            {14, 1, 3, 9, 0, 2, 1, 0, 0, 0, 2, 22},
            {10, 11, 2, 10, 62, 63, 10, 10, 62, 63, 15, 22}
        },
        {
            {15, 15, 15, 10, 10, 10, 22, 2, 15, 15, 10, 15},
            {23, 1, 0, 0, 0, 0, 23, 1, 10, 15, 23, 82},
            {23, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 1},
            {23, 0, 1, 0, 1, 1, 0, 0, 2, 0, 2, 1},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 23, 1, 2, 64, 65, 23, 82, 0, 0, 80},
            {10, 10, 15, 15, 10, 10, 15, 10, 15, 22, 0, 15}
        },
        {
            {15, 15, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {22, 81, 81, 0, 0, 80, 81, 81, 0, 0, 0, 80},
            {23, 82, 81, 0, 0, 80, 81, 81, 0, 0, 0, 80},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {15, 23, 82, 81, 81, 81, 81, 81, 0, 23, 82, 81},
            {10, 10, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        },
        {
            {15, 15, 22, 0, 0, 0, 0, 2, 15, 15, 22, 0},
            {15, 23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {15, 23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 81},
            {10, 10, 22, 0, 0, 0, 0, 2, 15, 15, 22, 0}
        }
    };

    /**
     * Labels last sent to CommandBar. paint compares the labels set during the current paint
     * against these.
     */
    public static String prevLeftText = "";
    public static String prevRightText = "";
    /**
     * Filled during each paint by setBackLabel and setSelectLabel. paint clears both first, so a
     * screen that sets no label leaves that label empty.
     */
    public static String leftText = "";
    public static String rightText = "";
    /**
     * When true, the back label goes into leftText and the select label into rightText, and paint
     * passes them to CommandBar in reverse order. handleKey separately swaps the key codes -6 and
     * -7.
     */
    public static boolean softKeysSwapped = true;
    /**
     * Set by paint when a label differs from the one last sent.
     */
    public static boolean leftTextChanged = false;
    public static boolean rightTextChanged = false;
	
    /**
     * The back buffer takes the canvas size at the moment of construction. Sprite images start out
     * null and are filled in later by changeScreen and paint.
     */
    public GameView(main game)
    {
        this.game = game;
        this.display = Display.getDisplay(game);
        
        this.lastFrameTime = System.currentTimeMillis(); 
        
        // 3 requests a repaint with a full background on the first frame.
        this.redrawFlags = 3;
        this.animationTick = 4;
        this.animationFrame = 0;
        
        this.splashImages[0] = null;
        this.splashImages[1] = null;
        this.splashImages[2] = null;
        
        this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        
        this.harrySprites = null;

        // Overrides the static default of 0, so the tile grid starts 8 px above the screen edge.
        gridOriginY = -8;
    }
	
    /**
     * Enters the splash state with a 60-tick timer; firstSplash picks which splash image shows
     * first.
     */
    public final void showSplash(byte firstSplash)
    {
        this.redrawFlags = 3;
        this.screenState = 0;
        // Each of the 60 ticks needs more than 33 ms to pass in run, so every splash lasts at
        // least about two seconds unless a key cuts it short.
        this.screenTimer = 60;
        this.mainScreenSplash = firstSplash;
        this.game.startMusic(0);
        this.redrawFlags = 3;
        this.animationTick = 4;
        this.animationFrame = 0;
    }

    /**
     * Goes straight to the main menu. The fields set here are set again by changeScreen, which
     * also loads the sprite sheets and the background the menu needs.
     */
    public final void showMainMenu()
    {
        this.redrawFlags = 3;
        this.screenState = STATE_MAIN_MENU;
        this.screenTimer = 60;
        this.mainScreenSplash = 0;
        this.menuCursor = 0;
        this.game.startMusic(0);
        this.changeScreen(STATE_MAIN_MENU);
    }

    /**
     * Almost every state switch goes through here; handleLevelSelectKey is the exception, since it
     * changes pages and states in place. The game screen's cached image is dropped and garbage
     * collection is requested before any loading, so that memory can be reclaimed before new
     * sheets are created.
     */
    private final void changeScreen(byte state)
    {
        try
        {
            this.game.gameScreen.cachedImage = null;
            System.gc();

            // Each image is created only while its slot is still null, so repeated state changes
            // load each sheet once. actorSheets[0] is not loaded here, and paint reads it for the
            // cursor.
            if(GameScreen.cellImages[0] == null)
            {
                GameScreen.cellImages[0] = Image.createImage("/sprite_trap_door_exit.png");
            }

            if(GameScreen.cellImages[2] == null)
            {
                GameScreen.cellImages[2] = Image.createImage("/sprite_cave_exit.png");
            }

            if(GameScreen.cellImages[3] == null)
            {
                GameScreen.cellImages[3] = Image.createImage("/sprite_green_house_exit.png");
            }

            if(GameScreen.cellImages[1] == null)
            {
                GameScreen.cellImages[1] = Image.createImage("/sprite_materialize_effect.png");
            }

            if(GameScreen.actorSheets[8] == null)
            {
                GameScreen.actorSheets[8] = Image.createImage("/sprite_harry_lantern_effect_animaitions.png");
            }

            if(GameScreen.actorSheets[1] == null)
            {
                GameScreen.actorSheets[1] = Image.createImage("/sprite_dementor_animations.png");
            }

            if(GameScreen.actorSheets[2] == null)
            {
                GameScreen.actorSheets[2] = Image.createImage("/sprite_spider_animations.png");
            }

            if(GameScreen.actorSheets[3] == null)
            {
                GameScreen.actorSheets[3] = Image.createImage("/sprite_tiny_spiders.png");
            }

            if(GameScreen.actorSheets[4] == null)
            {
                GameScreen.actorSheets[4] = Image.createImage("/sprite_cobra.png");
            }

            if(GameScreen.actorSheets[5] == null)
            {
                GameScreen.actorSheets[5] = Image.createImage("/sprite_blue_imp_animations.png");
            }

            if(GameScreen.actorSheets[6] == null)
            {
                GameScreen.actorSheets[6] = Image.createImage("/sprite_ogre_animations.png");
            }

            if(GameScreen.actorSheets[7] == null)
            {
                GameScreen.actorSheets[7] = Image.createImage("/sprite_owl.png");
            }

            if(this.game.gameScreen.shadowImage == null)
            {
                this.game.gameScreen.shadowImage = Image.createImage("/shadow.png");
            }
        }
        catch(Exception e)
        {
            // A failed load is only printed. The state switch below still happens, and any sheet
            // that failed stays null.
            e.printStackTrace();
        }

        this.redrawFlags = 3;
        this.screenState = state;

        // Screens 10, 15, 16 and 20 list Yes then No and open on row 1, which is No; difficulty
        // screen 12 also opens on row 1, which is Normal.
        if(state == 12 || state == 15 || state == 10 || state == 15 || state == 16 || state == 20)
        {
            this.menuCursor = 1;
        }
        else if(state == 14 || state == 8)
        {
            // Both paths into states 8 and 14 replace a controlScheme of -1 with a real scheme
            // before calling here, so the cursor starts on 0, 1 or 2.
            this.menuCursor = this.game.controlScheme;
        }
        else
        {
            this.menuCursor = 0;
        }
        
        this.levelPage = 0;
        
        // Help uses layout 1 in backBuffer and every other state uses layout 0, both with tile set
        // 0.
        if(state == 6)
        {
            this.renderLayoutToBuffer((byte)1, (byte)0);
        }
        else
        {
            this.renderLayoutToBuffer((byte)0, (byte)0);
        }

        // Each data screen reloads its figures from storage on entry, so a clear done on another
        // screen shows up the next time this one opens.
        if(state != 5 && state != 9)
        {
            if(state == 3)
            {
                this.loadHighScores();
            }
            else if(state == 13)
            {
                this.loadTrialTimes();
            }
            else if(state == 7)
            {
                this.loadUnlocks();
            }
        }
        else
        {
            this.loadSaveSlots();
        }

        // The current spot, the erase spot and the base all start at row 0, so the first erase
        // covers the new screen's own cursor spot and nothing left from the old screen.
        this.baseX = this.stateBaseX[state];
        this.dirtyX = this.baseX;
        this.cursorX = this.baseX;
        this.baseY = this.stateBaseY[state];
        this.dirtyY = this.baseY;
        this.cursorY = this.baseY;

        // Screens that open on row 1 move the cursor down one 16 px row; for state 10, stateBaseY
        // 48 becomes 64.
        if(state == 12 || state == 15 || state == 10 || state == 15 || state == 16 || state == 20)
        {
            this.cursorY = this.stateBaseY[state] + this.menuCursor * 16;
        }
    }

    /**
     * Records where the cursor was before moving it, and sets bit 4 so the next paint restores the
     * background there. If it is called twice before a paint, the first old spot is replaced by
     * the second.
     */
    private final void setCursor(int x, int y)
    {
        this.dirtyX = this.cursorX;
        this.dirtyY = this.cursorY;
        this.cursorX = x;
        this.cursorY = y;
        this.redrawFlags |= 4;
    }

    /**
     * Draws a whole background layout into backBuffer off screen, so later paints can copy it
     * instead of redrawing the tiles.
     */
    private final void renderLayoutToBuffer(byte layoutIndex, byte tileSet)
    {
        this.drawLayoutTiles(this.backBuffer.getGraphics(), layoutIndex, tileSet);
    }

    /**
     * Does work only when bit 4 is set. It clips to the old cursor rectangle, sized by the whole
     * sprite sheet rather than one frame, and copies backBuffer at 0,0 so that only this area is
     * restored. It then marks the current spot as the next one to erase.
     */
    private final void flushBackBuffer(Graphics g)
    {
        if((this.redrawFlags & 4) > 0)
        {
            this.redrawFlags &= ~4;
            g.setClip(this.dirtyX, this.dirtyY, this.harrySprites.getWidth(), this.harrySprites.getHeight());
            g.drawImage(this.backBuffer, 0, 0, 0);
            this.dirtyX = this.cursorX;
            this.dirtyY = this.cursorY;
        }
    }

    /**
     * Handlers read -1 as up, -2 as down, -3 as left, -4 as right, -5 and KEY_NUM5 (53) as select,
     * and -6 and -7 as the two soft keys.
     */
    public final void handleKey(int keyCode)
    {
        // The two soft-key codes are exchanged before dispatch, so handlers receive -7 for an
        // incoming -6 and the reverse.
        if(keyCode == -6)
        {
            keyCode = -7;
        }
        else if(keyCode == -7)
        {
            keyCode = -6;
        }

        // While the lock counts down, every key is dropped, including soft keys.
        if(this.inputLockTimer > 0)
        {
            return;
        }

        switch(this.screenState)
        {
        // Any key on a splash sets the timer to 1, so the next tick ends the current splash.
        case 0:
            this.screenTimer = 1;
            this.redrawFlags |= 1;
            break;
        case STATE_MAIN_MENU:
            this.handleMainMenuKey(keyCode);
            break;
        case 2:
            this.handleGameOptionsKey(keyCode);
            break;
        case 3:
            this.handleHiScoresKey(keyCode);
            break;
        case 4:
            this.handleCreditsKey(keyCode);
            break;
        case 5:
            this.handleLoadKey(keyCode);
            break;
        case 6:
            this.handleHelpKey(keyCode);
            break;
        case 7:
            this.handleLevelSelectKey(keyCode);
            break;
        // States 8 and 14 share one handler, which reads screenState itself to tell the first-run
        // path from the options path.
        case 8:
        case 14:
            this.handleControlsKey(keyCode);
            break;
        case 9:
            this.handleClearSavesKey(keyCode);
            break;
        case 10:
            this.handleClearScoresKey(keyCode);
            break;
        case 11:
            this.handleGameModeKey(keyCode);
            break;
        case 12:
            this.handleDifficultyKey(keyCode);
            break;
        case 13:
            this.handleTimeTrialKey(keyCode);
            break;
        case 15:
            this.handleClearTimesKey(keyCode);
            break;
        case 16:
            this.handleClearLevelsKey(keyCode);
            break;
        case 19:
            this.handleClearOptionsKey(keyCode);
            break;
        case 20:
            this.handleClearSaveConfirmKey(keyCode);
            break;
        case 21:
            this.handleAboutKey(keyCode);
            break;
        case 22:
            this.handleDebugKey(keyCode);
            break;
        default:
            break;
        }

    }

    /**
     * Up and down wrap through five rows, 0 to 4, moving the cursor 16 px per row. The 5 key, -5
     * and -6 act on the selected row.
     */
    private final void handleMainMenuKey(int keyCode)
    {
        if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)4);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)4, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                // -1 means no control scheme has been chosen yet. The first New Game sets it to 0
                // and sends the player through controls screen 14, which saves the choice and
                // continues to game mode.
                if(this.game.controlScheme == -1)
                {
                    this.game.controlScheme = 0;
                    this.changeScreen((byte)14);
                }
                else
                {
                    this.levelPage = 0;
                    this.changeScreen((byte)11);
                }
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)5);
            }
            else if(this.menuCursor == 2)
            {
                this.changeScreen((byte)6);
            }
            else if(this.menuCursor == 3)
            {
                this.changeScreen((byte)2);
            }
            else if(this.menuCursor == 4)
            {
                this.game.notifyDestroyed();
            }
        }

    }

    /**
     * Moves between three slots 40 px apart, matching the slot spacing in drawLoadMenu. An empty
     * slot is skipped by calling this method again with the same key.
     */
    private final void handleLoadKey(int keyCode)
    {
        if(keyCode == -1)
        {
            if(this.menuCursor > 0)
            {
                --this.menuCursor;
                this.setCursor(this.baseX, this.baseY + this.menuCursor * 40);
                this.redrawFlags |= 1;
                this.redrawFlags |= 2;
                // Skipping upward stops at slot 0 even when that slot is empty, because the
                // recursive call does nothing once menuCursor is 0.
                if(this.slotUsed[this.menuCursor] == 0)
                {
                    this.handleLoadKey(-1);
                }
            }
        }
        else if(keyCode == -2)
        {
            if(this.menuCursor < 2)
            {
                ++this.menuCursor;
                this.setCursor(this.baseX, this.baseY + this.menuCursor * 40);
                this.redrawFlags |= 1;
                this.redrawFlags |= 2;
                // Example: with slots used {1, 0, 1} and the cursor on 0, down moves to slot 1,
                // finds it empty and recurses down to slot 2. If slot 2 is empty, the move turns
                // back upward instead.
                if(this.slotUsed[this.menuCursor] == 0)
                {
                    if(this.menuCursor == 2)
                    {
                        this.handleLoadKey(-1);
                    }
                    else
                    {
                        this.handleLoadKey(-2);
                    }
                }
            }
        }
        else if(keyCode != KEY_NUM5 && keyCode != -5 && keyCode != -6)
        {
            if(keyCode == -7)
            {
                this.changeScreen(STATE_MAIN_MENU);
            }
        }
        else
        {
            // Select does nothing on an empty slot. Otherwise the cursor resets to 0 and the game
            // loads the chosen slot.
            byte slot = this.menuCursor;
            if(this.slotUsed[slot] == 0)
            {
                return;
            }

            this.menuCursor = 0;
            this.game.loadGame(slot);
        }

    }

    /**
     * Four wrapping rows, 0 to 3: levels, times, scores and saves, each opening its own screen.
     * Back returns to options.
     */
    private final void handleClearOptionsKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)2);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)3);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)3, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                this.changeScreen((byte)16);
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)15);
            }
            else if(this.menuCursor == 2)
            {
                this.changeScreen((byte)10);
            }
            else if(this.menuCursor == 3)
            {
                this.changeScreen((byte)9);
            }
        }

    }

    /**
     * Six wrapping rows. Leaving with back saves the sound flag as 0 or 1 together with the
     * control scheme, so a scheme picked on screen 8 is stored at this point.
     */
    private final void handleGameOptionsKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen(STATE_MAIN_MENU);
            this.game.saveSettings((byte)(this.game.soundEnabled ? 1 : 0), this.game.controlScheme);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)5);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)5, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 3;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                // Turning sound on loads sound 0 and plays it with (true, -1); turning it off
                // stops the music. In both cases the whole screen redraws so the Sound row shows
                // the new value.
                if(this.game.soundEnabled)
                {
                    this.game.soundEnabled = false;
                    this.game.stopMusic();
                }
                else
                {
                    this.game.soundEnabled = true;
                    this.game.loadSound(0);
                    this.game.playSound(true, -1);
                }

                this.redrawFlags |= 3;
            }
            else if(this.menuCursor == 1)
            {
                // With no scheme chosen yet, a default comes from the microedition.platform system
                // property, read as an empty string when absent. One device name gives scheme 0, a
                // second gives 1, and any other value gives 2.
                if(this.game.controlScheme == -1)
                {
                    String platform = System.getProperty("microedition.platform");
                    if(platform == null)
                    {
                        platform = "";
                    }

                    if(platform.equals("Nokia3650"))
                    {
                        this.game.controlScheme = 0;
                    }
                    else
                    {
                        platform = System.getProperty("microedition.platform");
                        if(platform == null)
                        {
                            platform = "";
                        }

                        if(platform.equals("NokiaN-Gage"))
                        {
                            this.game.controlScheme = 1;
                        }
                        else
                        {
                            this.game.controlScheme = 2;
                        }
                    }
                }

                this.changeScreen((byte)8);
            }
            else if(this.menuCursor == 2)
            {
                this.changeScreen((byte)3);
            }
            else if(this.menuCursor == 3)
            {
                this.changeScreen((byte)19);
            }
            else if(this.menuCursor == 4)
            {
                this.changeScreen((byte)4);
            }
            else if(this.menuCursor == 5)
            {
                this.changeScreen((byte)21);
            }
        }

    }

    /**
     * Only back does anything; the about screen has no selectable rows.
     */
    private final void handleAboutKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)2);
        }
    }

    /**
     * The high scores list has no rows to select, so only back is handled.
     */
    private final void handleHiScoresKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)2);
        }
    }

    /**
     * menuCursor is the page here, 0 to 7. Down or back turns back one page and leaves for options
     * from page 0. Up or -6 turns forward one page and leaves from page 7.
     */
    private final void handleCreditsKey(int keyCode)
    {
        if(keyCode == -2 || keyCode == -7)
        {
            if(this.menuCursor > 0)
            {
                --this.menuCursor;
                this.redrawFlags |= 3;
            }
            else
            {
                this.changeScreen((byte)2);
            }
        }
        else if(keyCode == -1 || keyCode == -6)
        {
            if(this.menuCursor < 7)
            {
                ++this.menuCursor;
                this.redrawFlags |= 3;
            }
            else
            {
                this.changeScreen((byte)2);
            }
        }

    }

    /**
     * Pages like credits, but over three pages, 0 to 2, and with left and right. Leaving from
     * either end returns to the main menu.
     */
    private final void handleHelpKey(int keyCode)
    {
        if(keyCode == -3 || keyCode == -7)
        {
            if(this.menuCursor > 0)
            {
                --this.menuCursor;
                this.redrawFlags |= 3;
            }
            else
            {
                this.changeScreen(STATE_MAIN_MENU);
            }
        }
        else if(keyCode == -4 || keyCode == -6)
        {
            if(this.menuCursor < 2)
            {
                ++this.menuCursor;
                this.redrawFlags |= 3;
            }
            else
            {
                this.changeScreen(STATE_MAIN_MENU);
            }
        }

    }

    /**
     * lastRow is the last selectable row. Page 0 shows one row per unlocked level, up to six, and
     * adds a Next Page row at index 6 once seven or more levels are unlocked. Page 1 rows hold
     * levels 7 to 10. Example: with 8 levels unlocked, page 0 has rows 0 to 6 and page 1 has rows
     * 0 to 1.
     */
    private final void handleLevelSelectKey(int keyCode)
    {
        byte unlockedCount = this.countUnlockedLevels();
        int lastRow = 0;
        if(this.levelPage == 0)
        {
            switch(unlockedCount)
            {
            case 1:
                lastRow = 0;
                break;
            case 2:
                lastRow = 1;
                break;
            case 3:
                lastRow = 2;
                break;
            case 4:
                lastRow = 3;
                break;
            case 5:
                lastRow = 4;
                break;
            case 6:
                lastRow = 5;
                break;
            default:
                lastRow = 6;
            }
        }
        else
        {
            switch(unlockedCount)
            {
            case 7:
                lastRow = 0;
                break;
            case 8:
                lastRow = 1;
                break;
            case 9:
                lastRow = 2;
                break;
            default:
                lastRow = 3;
            }
        }

        if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)lastRow);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)lastRow, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            // The view is put into main menu state, with that state's cursor spot, before any
            // branch runs, so it stays there after startGame. The Next Page branch sets state 7
            // back.
            this.screenState = STATE_MAIN_MENU;
            this.baseX = this.stateBaseX[this.screenState];
            this.dirtyX = this.baseX;
            this.cursorX = this.baseX;
            this.baseY = this.stateBaseY[this.screenState];
            this.dirtyY = this.baseY;
            this.cursorY = this.baseY;
            // Play time starts at zero for every level chosen here.
            this.game.gameScreen.totalPlayTimeMs = 0;
            // Only rows whose unlock bit is set start a level. Row 6 needs bit 6, which is set
            // whenever more than six levels count as unlocked.
            if(this.levelPage == 0 && (this.unlockedLevelBits & 1 << this.menuCursor) > 0)
            {
                switch(this.menuCursor)
                {
                case 0:
                    this.game.startGame(0, 1);
                    this.menuCursor = 0;
                    break;
                case 1:
                    this.game.startGame(0, 2);
                    this.menuCursor = 0;
                    break;
                case 2:
                    this.game.startGame(0, 3);
                    this.menuCursor = 0;
                    break;
                case 3:
                    this.game.startGame(0, 4);
                    this.menuCursor = 0;
                    break;
                case 4:
                    this.game.startGame(0, 5);
                    this.menuCursor = 0;
                    break;
                case 5:
                    this.game.startGame(0, 6);
                    this.menuCursor = 0;
                    break;
                case 6:
                    if(this.levelPage == 0 && this.countUnlockedLevels() > 6)
                    {
                        ++this.levelPage;
                        this.menuCursor = 0;
                        this.redrawFlags |= 3;
                        this.screenState = 7;
                        this.baseX = this.stateBaseX[this.screenState];
                        this.dirtyX = this.baseX;
                        this.cursorX = this.baseX;
                        this.baseY = this.stateBaseY[this.screenState];
                        this.dirtyY = this.baseY;
                        this.cursorY = this.baseY;
                    }
                }
            }
            else if(this.levelPage == 1 && (this.unlockedLevelBits & 1 << 6 + this.menuCursor) > 0)
            {
                switch(this.menuCursor)
                {
                case 0:
                    this.game.startGame(0, 7);
                    break;
                case 1:
                    this.game.startGame(0, 8);
                    break;
                case 2:
                    this.game.startGame(0, 9);
                    break;
                case 3:
                    this.game.startGame(0, 10);
                    break;
                }

                this.menuCursor = 0;
            }
        }
        else if(keyCode == -7)
        {
            // Back from page 1 stays on this screen and returns to page 0 without changeScreen,
            // leaving menuCursor unchanged.
            if(this.levelPage == 0)
            {
                this.changeScreen((byte)12);
            }
            else
            {
                --this.levelPage;
                this.redrawFlags |= 3;
            }
        }

    }

    /**
     * Left and right pick a scheme from 0 to 2 without wrapping. -6 commits the scheme. From
     * first-run screen 14 it is saved at once and setup continues at game mode; from screen 8 it
     * is only set, and it is saved later when options is left with back.
     */
    private final void handleControlsKey(int keyCode)
    {
        // Back goes to options from both states, 14 included.
        if(keyCode == -7)
        {
            this.changeScreen((byte)2);
        }
        else if(keyCode == -6)
        {
            if(14 == this.screenState)
            {
                this.game.controlScheme = this.menuCursor;
                this.game.saveSettings((byte)(this.game.soundEnabled ? 1 : 0), this.game.controlScheme);
                this.changeScreen((byte)11);
            }
            else
            {
                this.game.controlScheme = this.menuCursor;
                this.changeScreen((byte)2);
            }
        }
        else if(keyCode == -3)
        {
            if(this.menuCursor > 0)
            {
                --this.menuCursor;
                this.redrawFlags |= 3;
            }
        }
        else if(keyCode == -4 && this.menuCursor < 2)
        {
            ++this.menuCursor;
            this.redrawFlags |= 3;
        }

    }

    /**
     * Three wrapping rows. Arcade asks for a difficulty. Trials fixes difficulty at 1 and goes to
     * the trial list. Tutorial fixes difficulty at 1 and starts level 0 straight away.
     */
    private final void handleGameModeKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen(STATE_MAIN_MENU);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)2);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)2, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            switch(this.menuCursor)
            {
            case 0:
                main.gameMode = 0;
                this.changeScreen((byte)12);
                break;
            case 1:
                main.gameMode = 1;
                main.difficulty = 1;
                this.changeScreen((byte)13);
                break;
            case 2:
                main.gameMode = 2;
                main.difficulty = 1;
                this.game.startGame(0, 0);
            }
        }

    }

    /**
     * The row index itself becomes main.difficulty, 0 to 2. Arcade continues to level select and
     * trials to the trial list; any other mode stays on this screen.
     */
    private final void handleDifficultyKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)11);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)2);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)2, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            main.difficulty = this.menuCursor;
            if(main.gameMode == 0)
            {
                this.changeScreen((byte)7);
            }
            else if(main.gameMode == 1)
            {
                this.changeScreen((byte)13);
            }
        }

    }

    /**
     * Seven wrapping rows, one per trial. Every trial starts level 11 after the row is stored as
     * main.trialNumber and as the game screen's trial index, with total play time reset to zero.
     */
    private final void handleTimeTrialKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)11);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)6);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)6, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            this.game.gameScreen.totalPlayTimeMs = 0;
            switch(this.menuCursor)
            {
            case 0:
                main.trialNumber = 0;
                this.game.gameScreen.setTrialIndex((byte)0);
                this.game.startGame(0, 11);
                break;
            case 1:
                main.trialNumber = 1;
                this.game.gameScreen.setTrialIndex((byte)1);
                this.game.startGame(0, 11);
                break;
            case 2:
                main.trialNumber = 2;
                this.game.gameScreen.setTrialIndex((byte)2);
                this.game.startGame(0, 11);
                break;
            case 3:
                main.trialNumber = 3;
                this.game.gameScreen.setTrialIndex((byte)3);
                this.game.startGame(0, 11);
                break;
            case 4:
                main.trialNumber = 4;
                this.game.gameScreen.setTrialIndex((byte)4);
                this.game.startGame(0, 11);
                break;
            case 5:
                main.trialNumber = 5;
                this.game.gameScreen.setTrialIndex((byte)5);
                this.game.startGame(0, 11);
                break;
            case 6:
                main.trialNumber = 6;
                this.game.gameScreen.setTrialIndex((byte)6);
                this.game.startGame(0, 11);
            }

            // The next visit to this list starts on the first trial.
            this.menuCursor = 0;
        }

    }

    /**
     * Yes deletes the slot that handleClearSavesKey stored in slotToClear, then marks no slot
     * chosen with -1 and returns to the slot list, which changeScreen reloads.
     */
    private final void handleClearSaveConfirmKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)19);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)1);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)1, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                // The slots are read here and again by changeScreen(9), so the deleted slot shows
                // as empty on return.
                this.game.deleteSave(this.slotToClear);
                this.slotToClear = -1;
                this.loadSaveSlots();
                this.redrawFlags |= 3;
                this.changeScreen((byte)9);
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)9);
            }
        }

    }

    /**
     * Navigation works as on the load screen: three slots 40 px apart, with empty ones skipped.
     * The skip steps call handleLoadKey, whose up and down branches move the same menuCursor with
     * the same spacing.
     */
    private final void handleClearSavesKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)19);
        }
        else if(keyCode == -1)
        {
            if(this.menuCursor > 0)
            {
                --this.menuCursor;
                this.setCursor(this.baseX, this.baseY + this.menuCursor * 40);
                this.redrawFlags |= 1;
                this.redrawFlags |= 2;
                if(this.slotUsed[this.menuCursor] == 0)
                {
                    this.handleLoadKey(-1);
                }
            }
        }
        else if(keyCode == -2)
        {
            if(this.menuCursor < 2)
            {
                ++this.menuCursor;
                this.setCursor(this.baseX, this.baseY + this.menuCursor * 40);
                this.redrawFlags |= 1;
                this.redrawFlags |= 2;
                if(this.slotUsed[this.menuCursor] == 0)
                {
                    if(this.menuCursor == 2)
                    {
                        this.handleLoadKey(-1);
                    }
                    else
                    {
                        this.handleLoadKey(-2);
                    }
                }
            }
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            // Unlike loading, any slot can be picked here, empty or not. The confirm screen opens
            // on No.
            this.slotToClear = this.menuCursor;
            this.changeScreen((byte)20);
            this.redrawFlags |= 3;
        }

    }

    /**
     * Yes overwrites the five stored scores with zeros. Both Yes and No return to clear options.
     */
    private final void handleClearScoresKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)19);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)1);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)1, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                int[] zeroScores = new int[] {0, 0, 0, 0, 0};
                this.game.saveHighScores(zeroScores);
                this.changeScreen((byte)19);
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)19);
            }
        }

    }

    /**
     * Yes stores -1 as every trial time, which drawTimeTrials shows as a dashed time. Both answers
     * return to clear options.
     */
    private final void handleClearTimesKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)19);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)1);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)1, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                int[] noTimes = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
                this.game.saveTrialTimes(noTimes);
                this.changeScreen((byte)19);
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)19);
            }
        }

    }

    /**
     * Yes calls clearLevels with 1. Both answers return to clear options.
     */
    private final void handleClearLevelsKey(int keyCode)
    {
        if(keyCode == -7)
        {
            this.changeScreen((byte)19);
        }
        else if(keyCode == -1)
        {
            this.menuCursor = this.decrementOrWrap(this.menuCursor, (byte)0, (byte)1);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == -2)
        {
            this.menuCursor = this.incrementOrWrap(this.menuCursor, (byte)1, (byte)0);
            this.setCursor(this.baseX, this.baseY + this.menuCursor * 16);
            this.redrawFlags |= 1;
            this.redrawFlags |= 2;
        }
        else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
        {
            if(this.menuCursor == 0)
            {
                this.game.clearLevels(1);
                this.changeScreen((byte)19);
            }
            else if(this.menuCursor == 1)
            {
                this.changeScreen((byte)19);
            }
        }

    }

    /**
     * -6 returns to options.
     */
    private final void handleDebugKey(int keyCode)
    {
        if(keyCode == -6)
        {
            this.changeScreen((byte)2);
        }

    }

    /**
     * Draws the current screen and then handles the soft-key labels that screen set. The labels go
     * to CommandBar only when one of them differs from what was last sent, and with
     * softKeysSwapped the right label is passed first.
     */
    public final void paint(Graphics g)
    {
        // The cursor sheet is read from GameScreen on the first paint. flushBackBuffer and
        // drawHarryCursor both need it.
        if(this.harrySprites == null)
        {
            this.harrySprites = GameScreen.actorSheets[0];
        }

        // The labels are rebuilt on every paint, so a screen that stops setting a label ends up
        // with an empty one.
        GameView.leftText = "";
        GameView.rightText = "";
        GameView.leftTextChanged = false;
        GameView.rightTextChanged = false;
        drawCurrentScreen(g);
        if(GameView.leftText != null && !GameView.leftText.equals(GameView.prevLeftText))
        {
            GameView.prevLeftText = GameView.leftText;
            GameView.leftTextChanged = true;
        }

        if(GameView.rightText != null && !GameView.rightText.equals(GameView.prevRightText))
        {
            GameView.prevRightText = GameView.rightText;
            GameView.rightTextChanged = true;
        }

        if(!GameView.leftTextChanged && !GameView.rightTextChanged)
        {
            // When nothing changed and the main menu's left label is empty, empty text is sent for
            // both commands.
            if(screenState == STATE_MAIN_MENU && GameView.leftText.equals(""))
            {
                CommandBar.setCommands(this, GameView.leftText, GameView.leftText);
            }
        }
        else if(GameView.softKeysSwapped)
        {
            CommandBar.setCommands(this, GameView.rightText, GameView.leftText);
        }
        else
        {
            CommandBar.setCommands(this, GameView.leftText, GameView.rightText);
        }

    }

    /**
     * Screens with a moving cursor first erase its old spot through flushBackBuffer, then draw
     * their text, then draw the cursor on top. Splash, high scores, credits, help, controls and
     * about skip both cursor steps.
     */
    private final void drawCurrentScreen(Graphics g)
    {
        switch (this.screenState)
        {
            case 0:
                this.drawSplash(g);
                break;
            case STATE_MAIN_MENU:
                this.flushBackBuffer(g);
                // Clearing the previous labels on the main menu makes paint treat its labels as
                // changed, so they are sent again on every main menu paint.
                GameView.leftText = "";
                GameView.rightText = "";
                GameView.prevLeftText = "";
                GameView.prevRightText = "";
                this.drawMainMenu(g);
                this.drawHarryCursor(g);
                break;
            case 2:
                this.flushBackBuffer(g);
                this.drawOptionsMenu(g);
                this.drawHarryCursor(g);
                break;
            case 3:
                this.drawHighScores(g);
                break;
            case 4:
                this.drawCredits(g, this.menuCursor);
                break;
            case 5:
                this.flushBackBuffer(g);
                this.drawLoadMenu(g);
                this.drawHarryCursor(g);
                break;
            case 6:
                this.drawHelpPage(g, this.menuCursor);
                break;
            case 7:
                this.flushBackBuffer(g);
                this.drawLevelSelect(g, this.levelPage);
                this.drawHarryCursor(g);
                break;
            case 8:
            case 14:
                this.drawControlsSelect(g);
                break;
            case 9:
                this.flushBackBuffer(g);
                this.drawClearSaves(g);
                this.drawHarryCursor(g);
                break;
            case 10:
                this.flushBackBuffer(g);
                this.drawClearScores(g);
                this.drawHarryCursor(g);
                break;
            case 11:
                this.flushBackBuffer(g);
                this.drawGameModeMenu(g);
                this.drawHarryCursor(g);
                break;
            case 12:
                this.flushBackBuffer(g);
                this.drawDifficulty(g);
                this.drawHarryCursor(g);
                break;
            case 13:
                this.flushBackBuffer(g);
                this.drawTimeTrials(g);
                this.drawHarryCursor(g);
                break;
            case 15:
                this.flushBackBuffer(g);
                this.drawClearTimes(g);
                this.drawHarryCursor(g);
                break;
            case 16:
                this.flushBackBuffer(g);
                this.drawClearLevels(g);
                this.drawHarryCursor(g);
                break;
            case 19:
                this.flushBackBuffer(g);
                this.drawClearOptions(g);
                this.drawHarryCursor(g);
                break;
            case 20:
                this.flushBackBuffer(g);
                this.drawClearSaveConfirm(g);
                this.drawHarryCursor(g);
                break;
            case 21:
                this.drawAbout(g);
                break;
            case 22:
                this.flushBackBuffer(g);
                this.drawDebug(g);
                this.drawHarryCursor(g);
                break;
            default:
                break;
        }

    }

    /**
     * run calls this once for each elapsed frame. The splash counts down its timer, and the listed
     * menu states advance the cursor animation. States 3, 4, 6, 8, 14, 20 and 21 get no per-tick
     * work apart from the input lock countdown.
     */
    private final void tickScreen()
    {
        if(this.inputLockTimer > 0)
        {
            --this.inputLockTimer;
        }

        switch(this.screenState)
        {
        case 0:
            this.tickScreenTimer();
            break;
        case STATE_MAIN_MENU:
        case 2:
        case 5:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 19:
        case 22:
            this.tickAnimation();
            break;
        default:
            break;
        }

    }

    /**
     * Every fourth call advances the frame and sets bits 1 and 4, so run repaints and the cursor
     * area is restored before the new frame is drawn. Example: starting from animationTick 4,
     * calls one to three only count down, and the fourth moves frame 2 to frame 0.
     */
    private final void tickAnimation()
    {
        --this.animationTick;
        if(this.animationTick == 0)
        {
            this.animationTick = 4;
            this.animationFrame = this.incrementOrWrap(this.animationFrame, (byte)2, (byte)0);
            this.redrawFlags |= 5;
        }

    }

    /**
     * When the countdown reaches zero, splash 0 or 3 switches to splash 1 for another 60 ticks,
     * and splash 1 opens the main menu.
     */
    private final void tickScreenTimer()
    {
        --this.screenTimer;
        if(this.screenTimer == 0)
        {
            if(this.mainScreenSplash == 3)
            {
                this.mainScreenSplash = 1;
                this.redrawFlags |= 1;
                this.screenTimer = 60;
            }
            else if(this.mainScreenSplash == 0)
            {
                this.mainScreenSplash = 1;
                this.redrawFlags |= 1;
                this.screenTimer = 60;
            }
            else if(this.mainScreenSplash == 1)
            {
                this.redrawFlags |= 1;
                this.screenTimer = 60;
                this.changeScreen(STATE_MAIN_MENU);
            }
        }

    }

    /**
     * softKeysSwapped decides which of the two label fields carries the back label.
     */
    public final void setBackLabel(Graphics g)
    {
        if(GameView.softKeysSwapped)
        {
            GameView.leftText = TextStrings.backLabel;
        }
        else
        {
            GameView.rightText = TextStrings.backLabel;
        }
    }

    /**
     * Puts the label in the field opposite the one setBackLabel uses.
     */
    public final void setSelectLabel(Graphics g, String label)
    {
        if(GameView.softKeysSwapped)
        {
            GameView.rightText = label;
        }
        else
        {
            GameView.leftText = label;
        }
    }

    public final void drawSplash(Graphics g)
    {
        try
        {
            if(this.mainScreenSplash == 0)
            {
                this.splashImages[0] = Image.createImage(PUBLISHER_IMAGE_PATH);
            }
            else if(this.mainScreenSplash == 1)
            {
                this.splashImages[1] = Image.createImage(HANDHELD_IMAGE_PATH);
            }
        }
        catch(Exception e)
        {
        }

        if(this.mainScreenSplash == 0)
        {
        	g.setClip(0, 0, this.getWidth(), this.getHeight());
        	g.setColor(0xFFFFFF);
        	g.fillRect(0, 0, this.getWidth(), this.getHeight());
        	g.drawImage(splashImages[mainScreenSplash], this.getWidth() / 2 - splashImages[mainScreenSplash].getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        	g.setColor(0);
        	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        	g.drawString("2004 Example Studios", this.getWidth() >> 1, 60, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("Harry Potter Publishing", this.getWidth() >> 1, 75, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("Rights (c) Q.T.S.", this.getWidth() >> 1, 90, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("Harry Potter characters,", this.getWidth() >> 1, 105, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("names and related indicia", this.getWidth() >> 1, 120, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("are trademarks of and (c)", this.getWidth() >> 1, 135, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("Example Studios", this.getWidth() >> 1, 150, Graphics.HCENTER | Graphics.TOP);
        	g.drawString("All Rights Reserved.", this.getWidth() >> 1, 165, Graphics.HCENTER | Graphics.TOP);
        }
        else if(this.mainScreenSplash == 1)
        {
        	g.setClip(0, 0, this.getWidth(), this.getHeight());
        	g.setColor(0xFFFFFF);
        	g.fillRect(0, 0, this.getWidth(), this.getHeight());
        	// The clip is cut to the image's own rectangle before the image is drawn centred on
        	// both axes.
        	g.setClip(this.getWidth() / 2 - splashImages[mainScreenSplash].getWidth() / 2, this.getHeight() / 2 - splashImages[mainScreenSplash].getHeight() / 2, splashImages[mainScreenSplash].getWidth(), splashImages[mainScreenSplash].getHeight());
        	g.drawImage(splashImages[mainScreenSplash], this.getWidth() / 2 - splashImages[mainScreenSplash].getWidth() / 2, this.getHeight() / 2 - splashImages[mainScreenSplash].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        // The array has slots 0 to 2 only, so splash 3 is excluded before clearing.
        if(this.mainScreenSplash == 0 || this.mainScreenSplash == 1 || this.mainScreenSplash == 2)
        {
            this.splashImages[this.mainScreenSplash] = null;
        }
        System.gc();
    }

    /**
     * Draws the title in a large bold font centred at the fixed x 87, with a black copy 2 px right
     * and 1 px down behind it. The centre does not follow the canvas width.
     */
    private final void drawTitle(Graphics g, String title)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0);
        g.drawString(title, 89, 6, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16776977);
        g.drawString(title, 87, 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * selected marks the selected row, which gets a bold font and a different fill colour. The
     * black shadow is drawn first, 2 px right and 1 px down.
     */
    public final void drawShadowedText(Graphics g, String text, int x, int y, int anchor, boolean selected)
    {
    	 g.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD :  Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    	 g.setColor(0);
    	 g.drawString(text, x + 2, y + 1, anchor);
    	 g.setColor(selected ? 16777215 : 16776977);
    	 g.drawString(text, x, y, anchor);
    }

    /**
     * Works like drawShadowedText, but the caller picks the font size.
     */
    private final void drawFontText(Graphics g, String text, int x, int y, int anchor, boolean selected, int fontSize)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize));
        g.setColor(0);
        g.drawString(text, x + 2, y + 1, anchor);
        g.setColor(selected ? 16777215 : 16776977);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The sheet holds nine equal frames stacked vertically. The clip shows one frame at the
     * cursor, and the sheet is shifted up so that frame animationFrame + 3 falls inside it,
     * cycling through frames 3 to 5. Example: a 270 px sheet gives 30 px frames, and
     * animationFrame 1 draws the sheet at cursorY - 120.
     */
    private final void drawHarryCursor(Graphics g)
    {
        int frameHeight = this.harrySprites.getHeight() / 9;
        g.setClip(this.cursorX, this.cursorY, this.harrySprites.getWidth(), frameHeight);
        g.drawImage(this.harrySprites, this.cursorX, this.cursorY - frameHeight * (this.animationFrame + 3), 0);
    }

    /**
     * Shows the given page out of pageCount, both as passed in, in small text centred at x 88 near
     * the bottom.
     */
    private final void drawPageNumber(Graphics g, int page, int pageCount)
    {
        this.drawFontText(g, "Page " + page + "/" + pageCount, 88, 192, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
    }

    /**
     * Copies the whole backBuffer on every paint instead of redrawing tiles when bit 2 is set, and
     * clears bit 2 so no other step redraws them. Rows sit 16 px apart from y 64, matching the 16
     * px cursor steps in handleMainMenuKey.
     */
    private final void drawMainMenu(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.redrawFlags &= ~2;
        g.drawImage(this.backBuffer, 0, 0, 0);

        this.drawTitle(g, "Main Menu");
        this.drawShadowedText(g, "New Game", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "Load Game", 44, 80, 0, this.menuCursor == 1);
        this.drawShadowedText(g, "Help", 44, 96, 0, this.menuCursor == 2);
        this.drawShadowedText(g, "Options", 44, 112, 0, this.menuCursor == 3);
        this.drawShadowedText(g, "Exit", 44, 128, 0, this.menuCursor == 4);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Redraws the tile background only when bit 2 is set. The slots sit 40 px apart to match the
     * cursor step in handleLoadKey.
     */
    private final void drawLoadMenu(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Load Game");
        this.drawSaveSlotEntry(g, (byte)0, 32, 56, 0, this.menuCursor == 0);
        this.drawSaveSlotEntry(g, (byte)1, 32, 96, 0, this.menuCursor == 1);
        this.drawSaveSlotEntry(g, (byte)2, 32, 136, 0, this.menuCursor == 2);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * page is menuCursor, 0 to 7, and each page draws a header and names in small centred text at
     * fixed y values, moved up 15 px by the translate below.
     */
    private final void drawCredits(Graphics g, int page)
    {
        int cx = this.getWidth() >> 1;
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Credits");
        g.translate(0, -15);

        if(page == 0)
        {
            this.drawFontText(g, "Sample Media Group", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Vice President, Wireless", cx, 88, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Alex Morrow", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Manager of Product", cx, 128, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Development, Wireless", cx, 144, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Sam Trent", cx, 160, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 1)
        {
            this.drawFontText(g, "Sample Media Group", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Sr. Project Manager - Wireless", cx, 88, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Robin Hale", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Manager of Business", cx, 128, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Development, Wireless", cx, 144, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Casey Lund", cx, 160, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 2)
        {
            this.drawFontText(g, "Sample Media Group", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Special Thanks", cx, 82, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Dana Rusk", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Eli Varga", cx, 120, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Jordan Pike", cx, 136, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Riley Stone", cx, 152, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 3)
        {
            this.drawFontText(g, "Sample Media Group", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Special Thanks", cx, 82, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Morgan Tate", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Jesse Ward", cx, 120, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Taylor Brook", cx, 136, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Quinn Avery", cx, 152, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 4)
        {
            this.drawFontText(g, "Pocket Works Inc.", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Director", cx, 96, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Drew K Holt", cx, 112, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Producer", cx, 144, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Kai Mercer", cx, 160, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 5)
        {
            this.drawFontText(g, "Pocket Works Inc.", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Designer", cx, 96, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Drew K Holt", cx, 112, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Software Director", cx, 144, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Blake Orrin", cx, 160, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 6)
        {
            this.drawFontText(g, "Pocket Works Inc.", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Software Engineers", cx, 88, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Reese Colby", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Parker Dune", cx, 120, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Art Director", cx, 152, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Skyler Vance", cx, 168, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }
        else if(page == 7)
        {
            this.drawFontText(g, "Pocket Works Inc.", cx, 64, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Special Thanks", cx, 88, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Rory", cx, 104, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Cameron Fitch", cx, 120, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Emery Knox", cx, 136, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Finley Shaw", cx, 152, Graphics.HCENTER | Graphics.TOP, false, Font.SIZE_SMALL);
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // The shown page number counts from 1, and the total of 8 matches the last page index, 7,
        // in handleCreditsKey.
        this.drawPageNumber(g, page + 1, 8);
        this.setBackLabel(g);
        this.setSelectLabel(g, TextStrings.nextLabel);
    }

    /**
     * Scores are right-aligned 40 px from the right edge and ranks left-aligned at x 40, on rows
     * 22 px apart from y 68, all in the bold style.
     */
    private final void drawHighScores(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "High Scores");
        this.drawShadowedText(g, String.valueOf(this.highScores[0]), this.getWidth() - 40, 68, Graphics.TOP | Graphics.RIGHT, true);
        this.drawShadowedText(g, String.valueOf(this.highScores[1]), this.getWidth() - 40, 90, Graphics.TOP | Graphics.RIGHT, true);
        this.drawShadowedText(g, String.valueOf(this.highScores[2]), this.getWidth() - 40, 112, Graphics.TOP | Graphics.RIGHT, true);
        this.drawShadowedText(g, String.valueOf(this.highScores[3]), this.getWidth() - 40, 134, Graphics.TOP | Graphics.RIGHT, true);
        this.drawShadowedText(g, String.valueOf(this.highScores[4]), this.getWidth() - 40, 156, Graphics.TOP | Graphics.RIGHT, true);
        this.drawShadowedText(g, "1.", 40, 68, Graphics.TOP | Graphics.LEFT, true);
        this.drawShadowedText(g, "2.", 40, 90, Graphics.TOP | Graphics.LEFT, true);
        this.drawShadowedText(g, "3.", 40, 112, Graphics.TOP | Graphics.LEFT, true);
        this.drawShadowedText(g, "4.", 40, 134, Graphics.TOP | Graphics.LEFT, true);
        this.drawShadowedText(g, "5.", 40, 156, Graphics.TOP | Graphics.LEFT, true);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
    }

    /**
     * Each y is written as 182 - ((182 - v) * 5) / 4, which spreads a layout around the fixed line
     * y 182 by a factor of 5/4. Example: v 70 gives 182 - 140 = 42, and v 158 gives 182 - 30 =
     * 152. The version line comes from the MIDlet-Version application property.
     */
    private final void drawAbout(Graphics g)
    {
        int cx = this.getWidth() >> 1;
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "About");
        this.drawFontText(g, "Version", cx, 182 - ((182 - 70) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        this.drawFontText(g, this.game.getAppProperty("MIDlet-Version"), cx, 182 - ((182 - 84) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        this.drawFontText(g, "Date", cx, 182 - ((182 - 107) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        this.drawFontText(g, "6-21-04", cx, 182 - ((182 - 121) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        this.drawFontText(g, "For Support:", cx, 182 - ((182 - 144) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        this.drawFontText(g, "www.mobile.example/support", cx, 182 - ((182 - 158) * 5) / 4, Graphics.HCENTER | Graphics.TOP, true, Font.SIZE_SMALL);
        g.setClip(0, 0, this.getWidth(), this.getHeight()); 
        this.setBackLabel(g);
    }

    /**
     * Rows sit 16 px apart from y 64. The first row reads the live sound flag, so a redraw is all
     * that toggling it needs.
     */
    private final void drawOptionsMenu(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Game Options");

        if(this.game.soundEnabled)
        {
            this.drawShadowedText(g, "Sound: On", 44, 64, 0, this.menuCursor == 0);
        }
        else
        {
            this.drawShadowedText(g, "Sound: Off", 44, 64, 0, this.menuCursor == 0);
        }

        this.drawShadowedText(g, "Controls", 44, 80, 0, this.menuCursor == 1);
        this.drawShadowedText(g, "Hi Scores", 44, 96, 0, this.menuCursor == 2);
        this.drawShadowedText(g, "Clear Options", 44, 112, 0, this.menuCursor == 3);
        this.drawShadowedText(g, "Credits", 44, 128, 0, this.menuCursor == 4);
        this.drawShadowedText(g, "About", 44, 144, 0, this.menuCursor == 5);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Gives the y at which to draw a vertically stacked sheet so that the given frame, of height
     * frameHeight, lands at y. Example: frameY(32, 8, 18) = 32 - 144 = -112.
     */
    private final int frameY(int y, int frame, int frameHeight)
    {
        return y - frame * frameHeight;
    }

    // Tile sheets are split into 22-pixel columns of 540 pixels each;
    // shift to the column that holds the clipped frame.
    private final void drawTileFrame(Graphics g, Image sheet, int x, int y)
    {
        // offset is the distance from the sheet's nominal top down to the clipped row. Example:
        // frame 41 at y 32 gives a sheet y of -706 and an offset of 738, so the sheet moves 22 px
        // left and 540 px down and the clip shows frame 11 of the second column. Offsets of 2160
        // or more, from frame 120 on, are drawn unshifted.
        int offset = g.getClipY() - y;
        if(offset >= 540 && offset < 1080)
        {
            x -= 22;
            y += 540;
        }
        else if(offset >= 1080 && offset < 1620)
        {
            x -= 44;
            y += 1080;
        }
        else if(offset >= 1620 && offset < 2160)
        {
            x -= 66;
            y += 1620;
        }
        g.drawImage(sheet, x, y, 0);
    }

    /**
     * Loads tile set 0 first because the item icons come from effectImages[0]. The given page
     * uses background layout page + 1.
     */
    public final void drawHelpPage(Graphics g, int page)
    {
        this.game.gameScreen.loadTileSet(0);
        int cx = this.getWidth() >> 1;
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)(page + 1), (byte)0);
        }

        if(page == 0)
        {
            this.drawTitle(g, "Magical Creatures");
            // The labels are shifted 15 px left and 8 px up, then shifted back before the sprites
            // are drawn, so the sprite clips use plain coordinates.
            g.translate(-15, -8);
            this.drawFontText(g, "Spiders", cx, 32, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Snakes", cx, 59, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Cornish Pixies", cx, 86, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Trolls", cx, 113, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Dementors", cx, 140, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Hedwig the Owl", cx, 167, 0, false, Font.SIZE_SMALL);
            g.translate(15, 8);
            // Each creature shows a single frame: the clip covers one sprite height at the row's
            // y, and frameY shifts that creature's sheet so the chosen frame lands there.
            g.setClip(0, 29, this.getWidth(), GameScreen.spriteHeights[2]);
            g.drawImage(GameScreen.actorSheets[2], cx - 32, this.frameY(29, 5, GameScreen.spriteHeights[2]), Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 54, this.getWidth(), GameScreen.spriteHeights[4]);
            g.drawImage(GameScreen.actorSheets[4], cx - 32, this.frameY(54, 0, GameScreen.spriteHeights[4]), Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 77, this.getWidth(), GameScreen.spriteHeights[5]);
            g.drawImage(GameScreen.actorSheets[5], cx - 32, this.frameY(77, 0, GameScreen.spriteHeights[5]), Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 101, this.getWidth(), GameScreen.spriteHeights[6]);
            g.drawImage(GameScreen.actorSheets[6], cx - 32, this.frameY(101, 2, GameScreen.spriteHeights[6]), Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 130, this.getWidth(), GameScreen.spriteHeights[1]);
            g.drawImage(GameScreen.actorSheets[1], cx - 32, this.frameY(130, 1, GameScreen.spriteHeights[1]), Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 162, this.getWidth(), GameScreen.spriteHeights[7]);
            g.drawImage(GameScreen.actorSheets[7], cx - 32, this.frameY(162, 0, GameScreen.spriteHeights[7]), Graphics.HCENTER | Graphics.TOP);
        }
        else if(page == 1)
        {
            this.drawTitle(g, "Special Items");
            this.drawFontText(g, "Keys & Doors", 64, 32, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Switches & Gates", 64, 64, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Risers & Sinkers", 64, 96, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Stairs", 64, 128, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "Level Exits", 64, 160, 0, false, Font.SIZE_SMALL);
            // Each item icon is one 22 by 18 tile cell. Every clip covers one cell, and
            // drawTileFrame finds the tile sheet column that holds the frame.
            g.setClip(cx - GameScreen.pickupSheet.getWidth() - 56, 32, 22, 18);
            g.drawImage(GameScreen.pickupSheet, cx - GameScreen.pickupSheet.getWidth() - 56, this.frameY(32, 8, 18), 0);
            g.setClip(cx - tileWidth - 32, 32, 22, 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 32, this.frameY(32, 41, 18));
            g.setClip(cx - tileWidth - 56, 64, 22, 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 56, this.frameY(64, 95, 18));
            g.setClip(cx - tileWidth - 32, 64, 22, 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 32, this.frameY(64, 40, 18));
            g.setClip(cx - tileWidth - 56, 96, 22, 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 56, this.frameY(96, 89, 18));
            g.setClip(cx - tileWidth - 32, 96, 22, 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 32, this.frameY(96, 90, 18));
            // The stairs row uses one full-width clip for two neighbouring cells.
            g.setClip(0, 128, this.getWidth(), 18);
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 56, this.frameY(128, 107, 18));
            this.drawTileFrame(g, GameScreen.effectImages[0], cx - tileWidth - 32, this.frameY(128, 108, 18));
            g.setClip(0, 160, this.getWidth(), 18);
            g.drawImage(GameScreen.cellImages[0], cx - GameScreen.cellImages[0].getWidth() - 56, this.frameY(160, 0, 18), 0);
            g.drawImage(GameScreen.cellImages[2], cx - GameScreen.cellImages[2].getWidth() - 32, this.frameY(160, 0, 18), 0);
        }
        else if(page == 2)
        {
            this.drawTitle(g, "Controlling Harry");
            // Schemes 0 and -1 share one key list, and schemes 1 and 2 each have their own.
            if(this.game.controlScheme != 0 && this.game.controlScheme != -1)
            {
                if(this.game.controlScheme == 1)
                {
                    this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "4  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "7  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "5  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "8  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
                }
                else if(this.game.controlScheme == 2)
                {
                    this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "2  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "1  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "3  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "5  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
                    this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
                }
            }
            else
            {
                this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
                this.drawFontText(g, "0 or 1  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
                this.drawFontText(g, "2 or 9  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
                this.drawFontText(g, "3 or 8  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
                this.drawFontText(g, "4 or 7  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
                this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
            }
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight()); 
        this.drawPageNumber(g, page + 1, 3);
        this.setBackLabel(g);
        this.setSelectLabel(g, TextStrings.nextLabel);
    }

    /**
     * Lists unlocked levels up to the first locked bit, on rows 16 px apart from y 64, with the
     * selected row bold and moved 3 px left. Page 0 covers bits 0 to 5 and adds Next Page in the
     * row after the last listed level when more than six are unlocked. Page 1 covers bits 6 to 9,
     * labelled levels 7 to 10.
     */
    private final void drawLevelSelect(Graphics g, int page)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Choose a Level");
        if(page == 0)
        {
            int row;
            for(row = 0; row < 6 && (this.unlockedLevelBits & 1 << row) > 0; ++row)
            {
                this.drawFontText(g, ("Level " + String.valueOf(row + 1)), 44 + (this.menuCursor == row ? -3 : 0), 48 + (row + 1) * 16, 0, this.menuCursor == row, Font.SIZE_SMALL);
            }

            if(this.countUnlockedLevels() > 6)
            {
                this.drawFontText(g, "Next Page", 44 + (this.menuCursor == row ? -3 : 0), 48 + (row + 1) * 16, 0, this.menuCursor == row, Font.SIZE_SMALL);
            }
        }
        else if(page == 1)
        {
            int row;
            for(row = 0; row < 4 && (this.unlockedLevelBits & 1 << 6 + row) > 0; ++row)
            {
                this.drawFontText(g, ("Level " + String.valueOf(6 + (row + 1))), 44 + (this.menuCursor == row ? -3 : 0), 48 + (row + 1) * 16, 0, this.menuCursor == row, Font.SIZE_SMALL);
            }
        }

        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * menuCursor picks which scheme's key list is shown. Schemes 0 and 1 get a heading with arrows
     * pointing toward the left and right keys that change it; scheme 2 has no heading. The back
     * label appears only in state 8, so first-run screen 14 shows none.
     */
    private final void drawControlsSelect(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        int cx = this.getWidth() >> 1;
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Controls");
        if(this.menuCursor == 0)
        {
            this.drawShadowedText(g, "Circular Pad ->", cx, 32, Graphics.HCENTER | Graphics.TOP, true);
            this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "0 or 1  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "2 or 9  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "3 or 8  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "4 or 7  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
        }
        else if(this.menuCursor == 1)
        {
            this.drawShadowedText(g, "<- Nokia N-GAGE ->", cx, 32, Graphics.HCENTER | Graphics.TOP, true);
            this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "4  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "7  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "5  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "8  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
        }
        else if(this.menuCursor == 2)
        {
            this.drawFontText(g, "D-PAD Move Player", 40, 64, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "2  Use Book", 40, 80, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "1  Shoot Left", 40, 96, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "3  Shoot Right", 40, 112, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "5  Use Cloak", 40, 128, 0, false, Font.SIZE_SMALL);
            this.drawFontText(g, "L or R Softkey Pause", 40, 144, 0, false, Font.SIZE_SMALL);
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if(this.screenState != 14)
        {
            this.setBackLabel(g);
        }
    }

    /**
     * Uses the same slot layout as the load screen, with slots 40 px apart.
     */
    private final void drawClearSaves(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Clear Save Games");
        this.drawSaveSlotEntry(g, (byte)0, 32, 56, 0, this.menuCursor == 0);
        this.drawSaveSlotEntry(g, (byte)1, 32, 96, 0, this.menuCursor == 1);
        this.drawSaveSlotEntry(g, (byte)2, 32, 136, 0, this.menuCursor == 2);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Yes and No sit on rows 16 px apart. The screen opens on No because changeScreen puts state
     * 20 on row 1.
     */
    private final void drawClearSaveConfirm(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Are You Sure?");
        this.drawShadowedText(g, "Yes", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "No", 44, 80, 0, this.menuCursor == 1);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Row order must stay Yes then No, because handleClearScoresKey treats row 0 as Yes.
     */
    private final void drawClearScores(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Clear High Scores");
        this.drawShadowedText(g, "Yes", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "No", 44, 80, 0, this.menuCursor == 1);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Three rows 16 px apart from y 64. Their order must match the cases in handleGameModeKey.
     */
    private final void drawGameModeMenu(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "GAME MODE");
        this.drawShadowedText(g, "Arcade", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "Trials", 44, 80, 0, this.menuCursor == 1);
        this.drawShadowedText(g, "Tutorial", 44, 96, 0, this.menuCursor == 2);
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * The row index is stored as the difficulty, so Easy, Normal and Hard must stay in the order
     * 0, 1, 2.
     */
    private final void drawDifficulty(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Difficulty");
        this.drawShadowedText(g, "Easy", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "Normal", 44, 80, 0, this.menuCursor == 1);
        this.drawShadowedText(g, "Hard", 44, 96, 0, this.menuCursor == 2);
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Seven rows from y 64, 16 px apart. A stored -1 shows a dashed time, and any other value goes
     * through formatDuration as hours, minutes and seconds. The selected row is bold and moved 6
     * px left.
     */
    private final void drawTimeTrials(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "TIME TRIALS");

        int trial;
        for(trial = 0; trial < 7; ++trial)
        {
            if(trialTimes[trial] == -1)
            {
                this.drawFontText(g, ("Time Trial " + String.valueOf(trial + 1) + " " + "--:--:--"), 44 + (this.menuCursor == trial ? -6 : 0), 48 + (trial + 1) * 16, 0, this.menuCursor == trial, Font.SIZE_SMALL);
            }
            else
            {
                this.drawFontText(g, ("Time Trial " + String.valueOf(trial + 1) + " " + this.formatDuration(trialTimes[trial])), 44 + (this.menuCursor == trial ? -6 : 0), 48 + (trial + 1) * 16, 0, this.menuCursor == trial, Font.SIZE_SMALL);
            }
        }

        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Row 0 is Yes, as handleClearTimesKey expects.
     */
    private final void drawClearTimes(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Clear Times");
        this.drawShadowedText(g, "Yes", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "No", 44, 80, 0, this.menuCursor == 1);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Row 0 is Yes, as handleClearLevelsKey expects.
     */
    private final void drawClearLevels(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Clear Levels");
        this.drawShadowedText(g, "Yes", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "No", 44, 80, 0, this.menuCursor == 1);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Row order matches handleClearOptionsKey: levels, times, scores, then saves.
     */
    private final void drawClearOptions(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Clear Options");
        this.drawShadowedText(g, "Clear Levels", 44, 64, 0, this.menuCursor == 0);
        this.drawShadowedText(g, "Clear Times", 44, 80, 0, this.menuCursor == 1);
        this.drawShadowedText(g, "Clear Scores", 44, 96, 0, this.menuCursor == 2);
        this.drawShadowedText(g, "Clear Save", 44, 112, 0, this.menuCursor == 3);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
        this.setSelectLabel(g, "Select");
    }

    /**
     * Shows only the background, a title and a back label.
     */
    private final void drawDebug(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        if((this.redrawFlags & 2) > 0)
        {
            this.redrawFlags &= ~2;
            this.drawLayoutTiles(g, (byte)0, (byte)0);
        }

        this.drawTitle(g, "Debug");
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.setBackLabel(g);
    }

    /**
     * Starts a new run chain each time the canvas is shown and forces a synchronous repaint. Bit 2
     * is set only after that paint, so the paint after it redraws the tile background as well.
     */
    public final void showNotify()
    {
        GameScreen.hidden = false;
        this.animationThread = new Thread(this);
        this.animationThread.start();
        this.game.gameRunning = false;
        this.redrawFlags |= 1;
        this.repaint();
        this.serviceRepaints();
        this.redrawFlags |= 2;
    }

    public final void hideNotify()
    {
        // Nulling the thread lets the run chain stop at its next check; the thread already running
        // still finishes its current step.
        this.animationThread = null;

        if(this.game.soundEnabled)
        {
            this.game.stopMusic();
        }
    }

    /**
     * Each call does one step and then starts a fresh Thread on this object, so the loop is a
     * chain of short-lived threads. A step ticks the screen once more than 33 ms have passed since
     * the last tick, and otherwise repaints if bit 1 is set. The chain ends once animationThread
     * is null.
     */
    public final void run()
    {
        if(this.animationThread != null)
        {
            if(System.currentTimeMillis() - this.lastFrameTime > 33L)
            {
                this.lastFrameTime = System.currentTimeMillis();
                this.tickScreen();
            }
            else if((this.redrawFlags & 1) > 0)
            {
                // Clearing the bit before repainting lets a key or tick that arrives during the
                // paint request one more repaint.
                this.redrawFlags &= ~1;
                this.repaint();
                this.serviceRepaints();
            }

            new Thread(this).start();
        }
    }

    /**
     * Loads the tile set, then draws a grid of 12 rows by 9 columns from the grid origin, clipping
     * each tile to one 22 by 18 cell. The layout byte is the frame index in the tile sheet, so the
     * sheet is drawn index * tileHeight above the cell. With origin (-11, -8) the grid covers x
     * -11 to 187 and y -8 to 208. A 3 px black border is then drawn along all four edges.
     */
    private final void drawLayoutTiles(Graphics g, byte layoutIndex, byte tileSet)
    {
        this.game.gameScreen.loadTileSet(tileSet);
        int y = gridOriginY;

        for (int row = 0; row < 12; row++)
        {
            int x = gridOriginX;

            for (int col = 0; col < 9; col++)
            {
                g.setClip(x, y, tileWidth, tileHeight);
                // gridLayouts is indexed [column][row], so the column index comes first. Example:
                // frame 81 in a cell at y 10 gives y 10 - 1458, and drawTileFrame moves it into
                // the third column of the sheet.
                this.drawTileFrame(g, GameScreen.effectImages[tileSet], x, y - gridLayouts[layoutIndex][col][row] * tileHeight);
                x += tileWidth;
            }

            y += tileHeight;
        }

        g.setColor(0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.fillRect(0, 0, 3, this.getHeight());
        g.fillRect(this.getWidth() - 3, 0, 3, this.getHeight());
        g.fillRect(0, this.getHeight() - 3, this.getWidth(), 3);
        g.fillRect(0, 0, this.getWidth(), 3);
    }

    /**
     * Reads each of the three slots into the shared save buffer and copies out the fields this
     * view shows. Byte 0 is the used flag and mode, byte 1 the level, the int at offset 14 the
     * play time that formatMinutes treats as milliseconds, byte 27 the difficulty and byte 28 the
     * trial.
     */
    public final void loadSaveSlots()
    {
        for(int slot = 0; slot < 3; ++slot)
        {
            this.game.readSave(slot);
            this.slotUsed[slot] = this.game.saveBuffer[0];
            this.slotLevel[slot] = this.game.saveBuffer[1];
            this.slotTime[slot] = this.game.readInt(this.game.saveBuffer, 14);
            this.slotDifficulty[slot] = this.game.saveBuffer[27];
            this.slotTrial[slot] = this.game.saveBuffer[28];
        }

    }

    public final void loadHighScores()
    {
        this.game.readHighScores(this.highScores);
    }

    public final void loadTrialTimes()
    {
        this.game.readTrialTimes(this.trialTimes);
    }

    /**
     * Reads the unlock bitmask from the game. If the JumpCheat application property equals GotIt,
     * every bit from 0 to 15 is set instead, so all levels count as unlocked.
     */
    public final void loadUnlocks()
    {
        this.unlockedLevelBits = this.game.getUnlockedLevels();
        if(this.game.getAppProperty("JumpCheat") != null && this.game.getAppProperty("JumpCheat").equals("GotIt"))
        {
            this.unlockedLevelBits = 65535;
        }

    }

    /**
     * Draws in the medium system font, plain or bold, with one fixed fill colour. Used for empty
     * save slots.
     */
    private final void drawGreyedText(Graphics g, String text, int x, int y, int anchor, boolean selected)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0);
        g.drawString(text, x + 2, y + 1, anchor);
        g.setColor(13684944);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Turns milliseconds into h:mm, dropping the seconds and padding minutes to two digits; hours
     * are not padded. Example: 3,725,000 ms is 3725 s or 62 min, which gives 1 h 2 min and prints
     * as 1:02.
     */
    public final String formatMinutes(int time)
    {
        time /= 1000;
        int totalMinutes = time / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return minutes < 10 ? (String.valueOf(hours) + ":0" + String.valueOf(minutes)) : (String.valueOf(hours) + ":" + String.valueOf(minutes));
    }

    /**
     * Turns milliseconds into h:mm:ss, padding minutes and seconds to two digits. The nested
     * choice covers each combination of which parts need padding. Example: 725,000 ms is 725 s,
     * that is 12 min and 5 s, which prints as 0:12:05.
     */
    public final String formatDuration(int time)
    {
        time /= 1000;
        int totalMinutes = time / 60;
        int hours = totalMinutes / 60;
        int seconds = time % 60;
        int minutes = totalMinutes % 60;
        return seconds < 10 && minutes < 10 ? (String.valueOf(hours) + ":0" + String.valueOf(minutes) + ":0" + String.valueOf(seconds)) : (seconds < 10 ? (String.valueOf(hours) + ":" + String.valueOf(minutes) + ":0" + String.valueOf(seconds)) : (minutes < 10 ? (String.valueOf(hours) + ":0" + String.valueOf(minutes) + ":" + String.valueOf(seconds)) : (String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds))));
    }

    /**
     * slotUsed doubles as the saved mode: 1 is arcade with a difficulty, 2 is trials with a trial
     * number shown counting from 1, and 3 is tutorial. The level name is taken from
     * LevelData.levelNames using the stored level.
     */
    public final void drawSaveSlotEntry(Graphics g, byte slot, int x, int y, int anchor, boolean selected)
    {
        if(this.slotUsed[slot] == 0)
        {
            this.drawGreyedText(g, String.valueOf(slot + 1) + ". " + "(empty)", x, y, anchor, false);
        }
        else
        {
            this.drawShadowedText(g, (String.valueOf(slot + 1) + ". " + LevelData.levelNames[this.slotLevel[slot]] + "  (" + this.formatMinutes(this.slotTime[slot]) + ")"), x, y, anchor, selected);
            if(this.slotUsed[slot] == 1)
            {
                this.drawShadowedText(g, "   Arcade - " + (this.slotDifficulty[slot] == 0 ? "Easy" : (this.slotDifficulty[slot] == 1 ? "Normal" : (this.slotDifficulty[slot] == 2 ? "Hard" : null))), x, y + 16, anchor, selected);
            }
            else if(this.slotUsed[slot] == 2)
            {
                this.drawShadowedText(g, "   Trials " + (this.slotTrial[slot] + 1) + " - " + (this.slotDifficulty[slot] == 0 ? "Easy" : (this.slotDifficulty[slot] == 1 ? "Normal" : (this.slotDifficulty[slot] == 2 ? "Hard" : null))), x, y + 16, anchor, selected);
            }
            else if(this.slotUsed[slot] == 3)
            {
                this.drawShadowedText(g, "   Tutorial", x, y + 16, anchor, selected);
            }
        }

    }

    /**
     * Steps value down unless it is already at min, in which case it wraps to wrapTo. Example:
     * decrementOrWrap(0, 0, 4) gives 4.
     */
    private final byte decrementOrWrap(byte value, byte min, byte wrapTo)
    {
        return (byte)(value > min ? value - 1 : wrapTo);
    }

    /**
     * Steps value up until it reaches max, then wraps to wrapTo. Example: incrementOrWrap(4, 4, 0)
     * gives 0.
     */
    private final byte incrementOrWrap(byte value, byte max, byte wrapTo)
    {
        return (byte)(value < max ? value + 1 : wrapTo);
    }

    /**
     * Reloads the unlocks first, then counts set bits upward from bit 0, stopping at the first
     * clear bit or after 11 bits. Example: binary 1011 gives 2, because bit 2 is clear; the
     * all-bits override gives 11. handleLevelSelectKey calls this on every key, so each key press
     * reloads the unlocks.
     */
    private final byte countUnlockedLevels()
    {
        byte count = 0;
        this.loadUnlocks();

        for(int bit = 0; bit < 11 && (this.unlockedLevelBits & 1 << bit) > 0; ++bit)
        {
            ++count;
        }

        return count;
    }

    /**
     * Entry point for key presses: translates the code with mapKeyCode and dispatches the result
     * through handleKey.
     */
    public final void KEYPRESSED(int keyCode)
    {
        this.handleKey(this.mapKeyCode(keyCode));
    }

    /**
     * Codes 1, 2, 5 and 6 equal the Canvas game actions UP, LEFT, RIGHT and DOWN and become -1,
     * -3, -4 and -2. Codes 20, 21 and 22 become -5, -6 and -7. Any other code, such as KEY_NUM5
     * (53), passes through unchanged.
     */
    public final int mapKeyCode(int keyCode)
    {
        switch(keyCode)
        {
        case 1:
            keyCode = -1;
            break;
        case 2:
            keyCode = -3;
            break;
        case 5:
            keyCode = -4;
            break;
        case 6:
            keyCode = -2;
            break;
        case 20:
            keyCode = -5;
            break;
        case 21:
            keyCode = -6;
            break;
        case 22:
            keyCode = -7;
            break;
        default:
            break;
        }

        return keyCode;
    }
}
