package unnamed;

import TopDownTile.main;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen; also runs as its own thread.
 */
public class GameScreen extends KeyMapCanvas implements Runnable {
	public static short originX = -11;
	public static short originY = 13;
	public static final byte gridWidth = 9, gridHeight = 11;
	public static byte cellWidth = 22, cellHeight = 18;
	/**
	 * 198 is both gridWidth * cellWidth (9 * 22) and gridHeight * cellHeight (11 * 18). This is
	 * computed once at class load, so 13 + 198 = 211, and later changes to originY do not move it.
	 */
	public static int viewHeight = originY + 198;
	/**
	 * -11 + 198 = 187, also fixed at class load.
	 */
	public static int maxX = originX + 198;

	/**
	 * The sprite tables from here to drawOffsetYs are parallel and indexed by sprite type. Each
	 * holds 10 entries, and all must keep the same length.
	 */
	public static byte spriteWidths[] = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
	public static byte spriteHeights[] = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
	public static byte spriteOffsetY[] = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
	public static byte spriteOffsetX[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static byte spriteCellWidth[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static byte spriteCellHeight[] = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
	public static byte drawOffsetXs[] = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
	public static byte drawOffsetYs[] = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};

	/**
	 * slotWeights and slotDivisors are indexed together by gameDifficulty in scaleSlot.
	 */
	public final static byte slotWeights[] = {3, 1, 3};
	public final static byte slotDivisors[] = {2, 1, 8};

	/**
	 * spawnCountdownStart and extraSpawnAt have three entries each, one per difficulty. At every
	 * index the start is above the extra spawn's tick.
	 */
	public final static short spawnCountdownStart[] = {1500, 1000, 500};
	public final static short extraSpawnAt[] = {750, 500, 300};

	public byte[][] tileMap;
	public byte[] foregroundCellY, foregroundTile, foregroundDirty;
	public MapRenderer board;
	public byte effectType;
	public main game;
	public Display display;
	public boolean redraw;
	public boolean initialized;
	public boolean needsRedraw;
	public boolean clearOnNextUpdate;
	public byte scoreTransferTicks;
	public Image hudIcons;
	public short pendingPoints;
	public Thread gameThread;
	public Random random;
	public byte[][] tileMapRows;
	public byte[][] itemCodeGrid;
	public short[] roomTileBits;
	public byte[][][] roomLayouts;
  public short currentRoom = -1;

  public short nextRoom = -1;

  public short previousRoom = -1;

  public byte levelIndex = 0;

  public boolean respawnPending = false;

  public short respawnRoom = -1;

  public byte respawnCellX = -1;

  public byte respawnCellY = -1;

  public boolean hazardDeath = false;
	public byte[][] dirtyCells;
	public byte[][] cellVisibility;
	public byte darkRoom;
	public static Image[] actorSheets;
	public Image shadowImage;
	// Actor arrays - positions, timing, and behavior
	public short[] animStep, animTick;
	public byte[] actorFrame;
	public byte[] spriteType;
	public byte[] cellX, cellY;
	public byte[] actionState, destCellX, destCellY;
	public byte[] actorFlags;
	public byte[] actorPhase;
	public byte[] actorGroup;
	public byte[] invisibleTicks;
	public byte[] actorWidth, shieldTicks;
	public byte[] stunTicks;
	public short[] offsetX, offsetY;
	public short[] prevOffsetX, prevOffsetY;
	public int[] pixelX;
	public int[] pixelY;
	public byte startCellX;
	public byte startCellY;
	public byte[] hitStage;
	public int[] drawFlags;
  public byte facing = -1;
	public byte[] savedSpriteType;
	public byte[] savedCellX;
	public byte[] savedCellY;
	public byte savedActorsTicks;
	public byte[] cooldown;
	public int[][] moveState;
	public byte[] branchPauseTicks;
  public byte nextSwitchIndex = 0;

  public byte switchSequenceTicks = 80;
	public byte[][][] animFrames;
	public byte[][][] frameTransforms;
	public byte[][] animLengths;
	public byte[][] animFrameDelay;
	public short itemBits;
	public byte lives;
	public byte bossPhase;
  public byte enemySlotCount = 4;

  public byte extraSlotCount = 1;

  /**
   * Field initializers run top to bottom, so this reads enemySlotCount and extraSlotCount after
   * they are set:
   * 4 + 1 + 1 = 6. Moving either declaration below this line would make it read 0 instead.
   */
  public byte actorCount = (byte)(this.enemySlotCount + this.extraSlotCount + 1);

  public byte extraIndex = this.enemySlotCount;

  /**
   * The player's slot is extraIndex + extraSlotCount = 4 + 1 = 5, the same sum that sizes
   * savedSpriteType, savedCellX and savedCellY in the constructor.
   */
  public byte playerIndex = (byte)(this.extraIndex + this.extraSlotCount);
	public short spawnCountdown;

  public byte bubbleCount = 10;

  public byte shotImageCount = 0x1;
	public Image[] shotImages;
	public short[] bubbleX, bubbleY;
	public byte[] bubbleState;
	public byte[] bubbleOwner;
	public byte[] bubbleLift;
  /**
   * This gives 6 + 10 = 16 entity slots. It depends on actorCount and bubbleCount being
   * declared above it.
   */
  public byte entityCount = (byte)(this.actorCount + this.bubbleCount);

  public byte emptyDrawKind = 1;

  public byte bubbleDrawKind = -1;

  public byte actorDrawKind = 0;
	public byte[] drawKinds;
	public byte[] drawIndices;
	public short[] drawSortKeys;
	public Image scabbersImage;
	public Image cachedImage;
	public static Image pickupSheet;
	public byte[] itemCellX, itemCellY;
	public byte[] itemKinds;
	public short[] cursorSpeed;
	public int levelStartScore;
	public int totalScore;
	public int totalPlayTimeMs;
	public int levelTimeMs;
	public long now, startTime;
	public byte menuIndex;
	public byte saveSlot;
	public byte startDirection;
	public byte foundCellX, foundCellY;
	public byte gameState;
	public byte resumeState;
	/**
	 * These are the values gameState is compared against.
	 */
	public static final byte STATE_NONE = 0;
	public static final byte STATE_CONFIRM_OVERWRITE = 16;
	public static final byte STATE_CONFIRM_LOAD = 24;
	public static final byte STATE_CONFIRM_LOAD_AFTER_GAME_OVER = 27;
  /**
   * originX is read at instance creation, the same way as fadeTicks. The constructor never changes
   * it.
   */
  public short linkedTileCode = originX;

  /**
   * This copies the static originY at the moment the instance is created, before the constructor
   * body runs. The first GameScreen therefore starts at 0, and any later one starts at the -8
   * stored at the end of the constructor.
   */
  public short fadeTicks = originY;

  public byte entryEdge = 0;

  public byte cursorAnimTick = 0;

  public byte menuConfirm = -1;

  public byte actionTimer = 0;
	public short countdown;
	public int forcedAction;

  public boolean animating = false;
	/**
	 * Static with a fixed size of 4, so all instances share these images.
	 */
	public static Image[] cellImages = new Image[4];
	public byte[] effectCellX;
	public byte[] effectCellY;
	public byte[] effectFrame;
	public byte[] spawnActorSlot;
	public byte[] effectKind;
	public short[] effectTimer;
	/**
	 * Static with a fixed size of 6, shared by all instances.
	 */
	public static Image[] effectImages = new Image[6];
	public byte nextRoomTileSet, pickup50Count;
  public byte roomTileSet = -1;
	public byte pickup20Count;
	public short kills;

  public boolean drawingSnapshot = false;

  public boolean dead = false;
	public Image dialogBoxImage;
	public Image boxParts;
	public Image faceImage;
	public Image coinImage;
	public boolean dialogActive;
	public String dialogText;

  public int dialogNextPos = -1;

  public int introTextPos = -1;
	public String introText;

  public int textLineY = 0;

  /**
   * bonusCounted and bonusTotals have the same length, 4.
   */
  public int[] bonusCounted = new int[4];

  public int[] bonusTotals = new int[4];

  public byte trialIndex = 0;

  public byte bgmId = 0;
	public byte gameDifficulty;
  public boolean dialogSkippable = false;
	public byte[] nextMoveDir;
	public byte[] moveDir;
	public int[] aiFlags;
	public byte[] arrived;
	public byte[] behaviorType;
	public int[] aiTimer;
	public int[] speedMode;
	public byte[] shotCooldown;
	/**
	 * This has seven rows of three values, the same count as nextTypeTable, so both can take one
	 * shared index.
	 */
	public static final int[][] stepSizeTable = {{256, 512, 384}, {256, 256, 640}, {256, 384, 512}, {256, 384, 512}, {256, 256, 256}, {256, 256, 256}, {256, 256, 256}};
	public static final byte[] nextTypeTable = {1, 1, 0, 1, 1, 1, 1};

  /**
   * letterBounceStep and letterBounceRising are parallel, with 8 entries each, starting in natural
   * order with every slot enabled.
   */
  public int[] letterBounceStep = { 0, 1, 2, 3, 4, 5, 6, 7 };

  public boolean[] letterBounceRising = { true, true, true, true, true, true, true, true };

  /**
   * There are 15 offsets falling from 5 to -5. Entry i is the negative of entry 14 - i, and the
   * middle entry (index 7) is 0.
   */
  public int[] jitterTable = { 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5 };

  public byte lineY = 25;

  public byte cellSize = 7;

  public byte lineWidth = 17;
	public byte lineHeight;
	public static boolean hidden = false;
	public int currentTileSet = 0;
  public byte[] foregroundCellX;

  public byte nextDifficulty = -1;

  public byte dirtyMaskCount = 0;

  public byte dialogLine = 0;

  public short dialogTimer = 0;

  public byte effectPhase = 0;

  public boolean dialogSkippableFlag = false;

  public byte queueHead = 88;
  public byte[] byteData;
  public int[] intData;
    public static short hudHeight;

    public static final byte STATE_PLAYING = 0;
    public int[] entityValues;

	// Scales a slot value by the current difficulty's weight and divisor
	private final short scaleSlot(byte slot) {
		// gameDifficulty must be 0 to 2, since it indexes both three-entry tables. Slot 5 gets an
		// extra 30, so on difficulty 0 it gives 3 * 180 / 2 = 270. On difficulty 2 it gives 3 *
		// 180 / 8 = 67, because integer division truncates.
		return (short) (slotWeights[gameDifficulty] * (slot * 30 + (slot == 5 ? 30 : 0)) / slotDivisors[gameDifficulty]);
	}

	/**
	 * The mode is stored as given, with no range check.
	 */
	public final void setTrialIndex(byte mode) {
		this.trialIndex = mode;
	}

  public GameScreen(main game)
  {
    this.board = new MapRenderer();

    // The map is indexed [x][y], 9 columns of 11 cells. itemCodeGrid, dirtyCells and
    // cellVisibility have the same 9 by 11 shape, so one (x, y) pair addresses all of them.
    this.tileMap = new byte[][] { { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 }, { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 } };

    this.itemCodeGrid = new byte[][] { { 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0 }, { 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 4, 0, 0, 0, 15, 0 }, { 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0 } };

    // The inner 9 by 11 shape matches tileMap.
    this.roomLayouts = new byte[190][gridWidth][gridHeight];

    // With no load failure, the increments in this constructor total 100: sixteen steps of 5 plus
    // two steps of 10.
    SplashScreen.progress += 5;
    this.game = game;
    this.display = Display.getDisplay(game);
    this.random = new Random();
    // A new array is created on each construction, so every actorSheets slot tested below is
    // null, and any sheet held by an earlier screen is dropped.
    actorSheets = new Image[9];
    // If any createImage call throws IOException, the rest of this block is skipped, including its
    // progress steps. Later images then stay unloaded and the splash total ends below 100.
    try
    {
      if (this.hudIcons == null)
        this.hudIcons = Image.createImage("/hud_icons.png");
      // effectImages and cellImages are static and are not allocated in this constructor, so they
      // must already hold at least 6 and 4 entries. A null or short array throws an unchecked
      // exception, and the IOException handler does not catch it.
      if (effectImages[0] == null)
        effectImages[0] = Image.createImage("/1_dungeon_tile_set.png");
      SplashScreen.progress += 5;
      // the remaining sheets are left unloaded
      if (effectImages[2] == null)
        effectImages[2] = null;
      if (effectImages[4] == null)
        effectImages[4] = null;
      SplashScreen.progress += 5;
      if (effectImages[5] == null)
        effectImages[5] = null;
      SplashScreen.progress += 5;
      if (pickupSheet == null)
        pickupSheet = Image.createImage("/sprite_pickups.png");
      if (actorSheets[0] == null)
        actorSheets[0] = Image.createImage("/sprite_harry_animations.png");
      if (actorSheets[8] == null)
        actorSheets[8] = null;
      SplashScreen.progress += 5;
      if (actorSheets[1] == null)
        actorSheets[1] = null;
      if (actorSheets[2] == null)
        actorSheets[2] = null;
      SplashScreen.progress += 5;
      if (actorSheets[3] == null)
        actorSheets[3] = null;
      if (actorSheets[4] == null)
        actorSheets[4] = null;
      if (actorSheets[5] == null)
        actorSheets[5] = null;
      SplashScreen.progress += 5;
      if (actorSheets[6] == null)
        actorSheets[6] = null;
      if (actorSheets[7] == null)
        actorSheets[7] = null;
      if (this.scabbersImage == null)
        this.scabbersImage = null;
      SplashScreen.progress += 5;
      if (this.shadowImage == null)
        this.shadowImage = null;
      cellImages[0] = null;
      cellImages[2] = null;
      cellImages[3] = null;
      cellImages[1] = null;
      SplashScreen.progress += 5;
      this.dialogBoxImage = null;
      this.boxParts = null;
      this.faceImage = null;
      this.coinImage = null;
    }
    catch (IOException localIOException)
    {
    }
    SplashScreen.progress += 5;
    this.bubbleX = new short[this.bubbleCount];
    this.bubbleY = new short[this.bubbleCount];
    this.bubbleState = new byte[this.bubbleCount];
    this.bubbleLift = new byte[this.bubbleCount];
    this.bubbleOwner = new byte[this.bubbleCount];
    // shotImageCount is 1, so this holds a single image, and only index 0 is filled below.
    this.shotImages = new Image[this.shotImageCount];
    this.drawKinds = new byte[this.entityCount];
    this.drawIndices = new byte[this.entityCount];
    this.drawSortKeys = new short[this.entityCount];

    SplashScreen.progress += 5;
    this.effectCellX = new byte[20];
    this.effectCellY = new byte[20];
    this.effectKind = new byte[20];
    this.effectFrame = new byte[20];
    this.spawnActorSlot = new byte[20];
    this.effectTimer = new short[20];
    this.foregroundTile = new byte[10];
    this.foregroundCellY = new byte[10];
    this.foregroundCellX = new byte[10];
    this.foregroundDirty = new byte[10];

    SplashScreen.progress += 5;

    // actorCount (6) sizes every per-actor array, so actor indices run 0 to 5 and all of
    // these arrays must stay the same length.
    this.hitStage = new byte[this.actorCount];
    this.cellX = new byte[this.actorCount];
    this.cellY = new byte[this.actorCount];
    this.animStep = new short[this.actorCount];
    this.animTick = new short[this.actorCount];
    this.actorFrame = new byte[this.actorCount];
    this.actionState = new byte[this.actorCount];
    this.actorPhase = new byte[this.actorCount];
    this.actorGroup = new byte[this.actorCount];
    this.prevOffsetX = new short[this.actorCount];
    this.prevOffsetY = new short[this.actorCount];
    SplashScreen.progress += 5;
    this.offsetX = new short[this.actorCount];
    this.offsetY = new short[this.actorCount];
    this.invisibleTicks = new byte[this.actorCount];
    this.actorWidth = new byte[this.actorCount];
    this.shieldTicks = new byte[this.actorCount];
    this.destCellX = new byte[this.actorCount];
    this.destCellY = new byte[this.actorCount];
    this.actorFlags = new byte[this.actorCount];
    this.spriteType = new byte[this.actorCount];
    this.stunTicks = new byte[this.actorCount];

    SplashScreen.progress += 5;
    // These get five entries (4 + 1), one fewer than the per-actor arrays.
    this.savedSpriteType = new byte[this.enemySlotCount + this.extraSlotCount];
    this.savedCellX = new byte[this.enemySlotCount + this.extraSlotCount];
    this.savedCellY = new byte[this.enemySlotCount + this.extraSlotCount];
    this.pixelX = new int[this.actorCount];
    this.pixelY = new int[this.actorCount];

    SplashScreen.progress += 5;
    // animFrames and frameTransforms are [sprite][direction][step], allowing 9 sprites, 9
    // directions and 7 steps. animLengths and animFrameDelay hold one value per sprite and
    // direction.
    this.animFrames = new byte[9][9][7];
    this.frameTransforms = new byte[9][9][7];
    this.animLengths = new byte[9][9];
    this.animFrameDelay = new byte[9][9];

    SplashScreen.progress += 5;
    this.drawFlags = new int[this.actorCount];
    this.roomTileBits = new short[219];
    this.dirtyCells = new byte[gridWidth][gridHeight];
    this.cellVisibility = new byte[gridWidth][gridHeight];

    allocateEntityArrays();
    // A failure here is ignored and leaves shotImages[0] null, and construction continues.
    try
    {
      this.shotImages[0] = Image.createImage("/sprite_magic_shot_right.png");
    }
    catch (IOException localIOException2)
    {
    }
    SplashScreen.progress += 10;
    this.itemKinds = new byte[16];
    this.itemCellY = new byte[16];
    this.itemCellX = new byte[16];
    this.cursorSpeed = new short[16];
    // This needs board, which is created at the top of the constructor, to exist already.
    this.effectType = this.board.findTile((byte)2, 0, 0, 0, (byte)11);
    // per-sprite animation tables, indexed by sprite and direction
    this.animFrames[0][0][0] = 0;
    this.frameTransforms[0][0][0] = 0;
    this.animFrames[0][0][1] = 1;
    this.frameTransforms[0][0][1] = 0;
    this.animFrames[0][0][2] = 2;
    this.frameTransforms[0][0][2] = 0;
    this.animFrames[0][0][3] = 1;
    this.frameTransforms[0][0][3] = 0;
    // In every entry set here, animLengths[s][d] equals the number of steps filled in
    // animFrames[s][d]; in this case that is 4, for steps 0 to 3. Rows left unset keep a count of
    // 0.
    this.animLengths[0][0] = 4;
    this.animFrameDelay[0][0] = 1;
    this.animFrames[0][1][0] = 3;
    this.frameTransforms[0][1][0] = 0;
    this.animFrames[0][1][1] = 4;
    this.frameTransforms[0][1][1] = 0;
    this.animFrames[0][1][2] = 5;
    this.frameTransforms[0][1][2] = 0;
    this.animFrames[0][1][3] = 4;
    this.frameTransforms[0][1][3] = 0;
    this.animLengths[0][1] = 4;
    this.animFrameDelay[0][1] = 1;

    // For sprite 0, row 3 repeats row 2's frames (6, 7) with frameTransforms 5 instead of 0. Rows 4
    // and 5 follow the same pairing.
    this.animFrames[0][3][0] = 6;
    this.frameTransforms[0][3][0] = 5;
    this.animFrames[0][3][1] = 7;
    this.frameTransforms[0][3][1] = 5;
    this.animLengths[0][3] = 2;
    this.animFrameDelay[0][3] = 1;
    this.animFrames[0][2][0] = 6;
    this.frameTransforms[0][2][0] = 0;
    this.animFrames[0][2][1] = 7;
    this.frameTransforms[0][2][1] = 0;
    this.animLengths[0][2] = 2;
    this.animFrameDelay[0][2] = 1;
    this.animFrames[0][5][0] = 8;
    this.frameTransforms[0][5][0] = 5;
    this.animFrames[0][5][1] = 8;
    this.frameTransforms[0][5][1] = 5;
    this.animFrames[0][5][2] = 7;
    this.frameTransforms[0][5][2] = 5;
    this.animLengths[0][5] = 3;
    this.animFrameDelay[0][5] = 4;
    this.animFrames[0][4][0] = 8;
    this.frameTransforms[0][4][0] = 0;
    this.animFrames[0][4][1] = 8;
    this.frameTransforms[0][4][1] = 0;
    this.animFrames[0][4][2] = 7;
    this.frameTransforms[0][4][2] = 0;
    this.animLengths[0][4] = 3;
    this.animFrameDelay[0][4] = 4;
    this.animFrames[0][8][0] = 1;
    this.frameTransforms[0][8][0] = 0;
    this.animFrames[0][8][1] = 7;
    this.frameTransforms[0][8][1] = 0;
    this.animFrames[0][8][2] = 4;
    this.frameTransforms[0][8][2] = 0;
    this.animFrames[0][8][3] = 7;
    // This is the only step in the row with type 5. All 7 steps are used, which is the full length
    // of the third dimension, so the row cannot grow.
    this.frameTransforms[0][8][3] = 5;
    this.animFrames[0][8][4] = 1;
    this.frameTransforms[0][8][4] = 0;
    this.animFrames[0][8][5] = 7;
    this.frameTransforms[0][8][5] = 0;
    this.animFrames[0][8][6] = 4;
    this.frameTransforms[0][8][6] = 0;
    this.animLengths[0][8] = 7;
    this.animFrameDelay[0][8] = 2;
    // Sprite 8 duplicates sprite 0 entry for entry, except animFrameDelay at direction 8 (1 here, 2
    // for sprite 0). An edit to one must be copied to the other if the two are to stay matched.
    this.animFrames[8][0][0] = 0;
    this.frameTransforms[8][0][0] = 0;
    this.animFrames[8][0][1] = 1;
    this.frameTransforms[8][0][1] = 0;
    this.animFrames[8][0][2] = 2;
    this.frameTransforms[8][0][2] = 0;
    this.animFrames[8][0][3] = 1;
    this.frameTransforms[8][0][3] = 0;
    this.animLengths[8][0] = 4;
    this.animFrameDelay[8][0] = 1;
    this.animFrames[8][1][0] = 3;
    this.frameTransforms[8][1][0] = 0;
    this.animFrames[8][1][1] = 4;
    this.frameTransforms[8][1][1] = 0;
    this.animFrames[8][1][2] = 5;
    this.frameTransforms[8][1][2] = 0;
    this.animFrames[8][1][3] = 4;
    this.frameTransforms[8][1][3] = 0;
    this.animLengths[8][1] = 4;
    this.animFrameDelay[8][1] = 1;
    this.animFrames[8][3][0] = 6;
    this.frameTransforms[8][3][0] = 5;
    this.animFrames[8][3][1] = 7;
    this.frameTransforms[8][3][1] = 5;
    this.animLengths[8][3] = 2;
    this.animFrameDelay[8][3] = 1;
    this.animFrames[8][2][0] = 6;
    this.frameTransforms[8][2][0] = 0;
    this.animFrames[8][2][1] = 7;
    this.frameTransforms[8][2][1] = 0;
    this.animLengths[8][2] = 2;
    this.animFrameDelay[8][2] = 1;
    this.animFrames[8][5][0] = 8;
    this.frameTransforms[8][5][0] = 5;
    this.animFrames[8][5][1] = 8;
    this.frameTransforms[8][5][1] = 5;
    this.animFrames[8][5][2] = 7;
    this.frameTransforms[8][5][2] = 5;
    this.animLengths[8][5] = 3;
    this.animFrameDelay[8][5] = 4;
    this.animFrames[8][4][0] = 8;
    this.frameTransforms[8][4][0] = 0;
    this.animFrames[8][4][1] = 8;
    this.frameTransforms[8][4][1] = 0;
    this.animFrames[8][4][2] = 7;
    this.frameTransforms[8][4][2] = 0;
    this.animLengths[8][4] = 3;
    this.animFrameDelay[8][4] = 4;
    this.animFrames[8][8][0] = 1;
    this.frameTransforms[8][8][0] = 0;
    this.animFrames[8][8][1] = 7;
    this.frameTransforms[8][8][1] = 0;
    this.animFrames[8][8][2] = 4;
    this.frameTransforms[8][8][2] = 0;
    this.animFrames[8][8][3] = 7;
    this.frameTransforms[8][8][3] = 5;
    this.animFrames[8][8][4] = 1;
    this.frameTransforms[8][8][4] = 0;
    this.animFrames[8][8][5] = 7;
    this.frameTransforms[8][8][5] = 0;
    this.animFrames[8][8][6] = 4;
    this.frameTransforms[8][8][6] = 0;
    this.animLengths[8][8] = 7;
    this.animFrameDelay[8][8] = 1;
    this.animFrames[1][0][0] = 0;
    this.frameTransforms[1][0][0] = 0;
    this.animLengths[1][0] = 1;
    this.animFrameDelay[1][0] = 1;
    this.animFrames[1][1][0] = 1;
    this.frameTransforms[1][1][0] = 0;
    this.animLengths[1][1] = 1;
    this.animFrameDelay[1][1] = 1;
    this.animFrames[1][3][0] = 2;
    this.frameTransforms[1][3][0] = 5;
    this.animLengths[1][3] = 1;
    this.animFrameDelay[1][3] = 1;
    this.animFrames[1][2][0] = 2;
    this.frameTransforms[1][2][0] = 0;
    this.animLengths[1][2] = 1;
    this.animFrameDelay[1][2] = 1;
    this.animFrames[2][0][0] = 0;
    this.frameTransforms[2][0][0] = 0;
    this.animFrames[2][0][1] = 1;
    this.frameTransforms[2][0][1] = 0;
    this.animLengths[2][0] = 2;
    this.animFrameDelay[2][0] = 1;
    this.animFrames[2][1][0] = 2;
    this.frameTransforms[2][1][0] = 0;
    this.animFrames[2][1][1] = 3;
    this.frameTransforms[2][1][1] = 0;
    this.animLengths[2][1] = 2;
    this.animFrameDelay[2][1] = 1;
    this.animFrames[2][3][0] = 4;
    this.frameTransforms[2][3][0] = 5;
    this.animFrames[2][3][1] = 5;
    this.frameTransforms[2][3][1] = 5;
    this.animLengths[2][3] = 2;
    this.animFrameDelay[2][3] = 1;
    this.animFrames[2][2][0] = 5;
    this.frameTransforms[2][2][0] = 0;
    this.animFrames[2][2][1] = 4;
    this.frameTransforms[2][2][1] = 0;
    this.animLengths[2][2] = 2;
    this.animFrameDelay[2][2] = 1;
    this.animFrames[3][0][0] = 2;
    this.frameTransforms[3][0][0] = 0;
    this.animFrames[3][0][1] = 3;
    this.frameTransforms[3][0][1] = 0;
    this.animLengths[3][0] = 2;
    this.animFrameDelay[3][0] = 1;
    this.animFrames[3][1][0] = 4;
    this.frameTransforms[3][1][0] = 0;
    this.animFrames[3][1][1] = 5;
    this.frameTransforms[3][1][1] = 0;
    this.animLengths[3][1] = 2;
    this.animFrameDelay[3][1] = 1;
    this.animFrames[3][3][0] = 1;
    this.frameTransforms[3][3][0] = 5;
    this.animFrames[3][3][1] = 0;
    this.frameTransforms[3][3][1] = 5;
    this.animLengths[3][3] = 2;
    this.animFrameDelay[3][3] = 1;
    this.animFrames[3][2][0] = 0;
    this.frameTransforms[3][2][0] = 0;
    this.animFrames[3][2][1] = 1;
    this.frameTransforms[3][2][1] = 0;
    this.animLengths[3][2] = 2;
    this.animFrameDelay[3][2] = 1;
    this.animFrames[4][0][0] = 0;
    this.frameTransforms[4][0][0] = 0;
    this.animFrames[4][0][1] = 1;
    this.frameTransforms[4][0][1] = 0;
    this.animFrames[4][0][2] = 1;
    this.frameTransforms[4][0][2] = 0;
    this.animLengths[4][0] = 3;
    this.animFrameDelay[4][0] = 4;
    this.animFrames[4][1][0] = 0;
    this.frameTransforms[4][1][0] = 0;
    this.animFrames[4][1][1] = 1;
    this.frameTransforms[4][1][1] = 0;
    this.animFrames[4][1][2] = 1;
    this.frameTransforms[4][1][2] = 0;
    this.animLengths[4][1] = 3;
    this.animFrameDelay[4][1] = 4;
    this.animFrames[4][3][0] = 0;
    this.frameTransforms[4][3][0] = 0;
    this.animFrames[4][3][1] = 1;
    this.frameTransforms[4][3][1] = 0;
    this.animFrames[4][3][2] = 1;
    this.frameTransforms[4][3][2] = 0;
    this.animLengths[4][3] = 3;
    this.animFrameDelay[4][3] = 4;
    // Sprite 4 reverses the usual marking: its row 2 carries type 5 and its row 3 stays at 0.
    this.animFrames[4][2][0] = 0;
    this.frameTransforms[4][2][0] = 5;
    this.animFrames[4][2][1] = 1;
    this.frameTransforms[4][2][1] = 5;
    this.animFrames[4][2][2] = 1;
    this.frameTransforms[4][2][2] = 5;
    this.animLengths[4][2] = 3;
    this.animFrameDelay[4][2] = 4;
    this.animFrames[5][0][0] = 0;
    this.frameTransforms[5][0][0] = 0;
    this.animFrames[5][0][1] = 1;
    this.frameTransforms[5][0][1] = 0;
    this.animLengths[5][0] = 2;
    this.animFrameDelay[5][0] = 4;
    this.animFrames[5][1][0] = 4;
    this.frameTransforms[5][1][0] = 0;
    this.animFrames[5][1][1] = 5;
    this.frameTransforms[5][1][1] = 0;
    this.animLengths[5][1] = 2;
    this.animFrameDelay[5][1] = 4;
    this.animFrames[5][3][0] = 2;
    this.frameTransforms[5][3][0] = 5;
    this.animFrames[5][3][1] = 3;
    this.frameTransforms[5][3][1] = 5;
    this.animLengths[5][3] = 2;
    this.animFrameDelay[5][3] = 4;
    this.animFrames[5][2][0] = 2;
    this.frameTransforms[5][2][0] = 0;
    this.animFrames[5][2][1] = 3;
    this.frameTransforms[5][2][1] = 0;
    this.animLengths[5][2] = 2;
    this.animFrameDelay[5][2] = 4;
    this.animFrames[6][0][0] = 0;
    this.frameTransforms[6][0][0] = 0;
    this.animFrames[6][0][1] = 0;
    this.frameTransforms[6][0][1] = 0;
    this.animFrames[6][0][2] = 1;
    this.frameTransforms[6][0][2] = 0;
    this.animFrames[6][0][3] = 1;
    this.frameTransforms[6][0][3] = 0;
    this.animLengths[6][0] = 4;
    this.animFrameDelay[6][0] = 1;
    this.animFrames[6][1][0] = 2;
    this.frameTransforms[6][1][0] = 0;
    this.animFrames[6][1][1] = 2;
    this.frameTransforms[6][1][1] = 0;
    this.animFrames[6][1][2] = 3;
    this.frameTransforms[6][1][2] = 0;
    this.animFrames[6][1][3] = 3;
    this.frameTransforms[6][1][3] = 0;
    this.animLengths[6][1] = 4;
    this.animFrameDelay[6][1] = 1;
    this.animFrames[6][3][0] = 5;
    this.frameTransforms[6][3][0] = 5;
    this.animFrames[6][3][1] = 5;
    this.frameTransforms[6][3][1] = 5;
    this.animFrames[6][3][2] = 4;
    this.frameTransforms[6][3][2] = 5;
    this.animFrames[6][3][3] = 4;
    this.frameTransforms[6][3][3] = 5;
    this.animLengths[6][3] = 4;
    this.animFrameDelay[6][3] = 1;
    this.animFrames[6][2][0] = 4;
    this.frameTransforms[6][2][0] = 0;
    this.animFrames[6][2][1] = 4;
    this.frameTransforms[6][2][1] = 0;
    this.animFrames[6][2][2] = 5;
    this.frameTransforms[6][2][2] = 0;
    this.animFrames[6][2][3] = 5;
    this.frameTransforms[6][2][3] = 0;
    this.animLengths[6][2] = 4;
    this.animFrameDelay[6][2] = 1;
    // Sprite 7 uses the same two frames in all four directions, with mask 8 on each.
    this.animFrames[7][1][0] = 0;
    this.frameTransforms[7][1][0] = 0;
    this.animFrames[7][1][1] = 1;
    this.frameTransforms[7][1][1] = 0;
    this.animLengths[7][1] = 2;
    this.animFrameDelay[7][1] = 8;
    this.animFrames[7][0][0] = 0;
    this.frameTransforms[7][0][0] = 0;
    this.animFrames[7][0][1] = 1;
    this.frameTransforms[7][0][1] = 0;
    this.animLengths[7][0] = 2;
    this.animFrameDelay[7][0] = 8;
    this.animFrames[7][3][0] = 0;
    this.frameTransforms[7][3][0] = 0;
    this.animFrames[7][3][1] = 1;
    this.frameTransforms[7][3][1] = 0;
    this.animLengths[7][3] = 2;
    this.animFrameDelay[7][3] = 8;
    this.animFrames[7][2][0] = 0;
    this.frameTransforms[7][2][0] = 0;
    this.animFrames[7][2][1] = 1;
    this.frameTransforms[7][2][1] = 0;
    this.animLengths[7][2] = 2;
    this.animFrameDelay[7][2] = 8;
    loadLayout();
    SplashScreen.progress += 10;

    // This is set last, after every instance field is initialized, so it only changes the fadeTicks
    // of screens created afterwards.
    originY = -8;
  }

    /**
     * Resets every per-level field for a fresh start of level levelNumber. Unlike resetLevel, it
     * also fills roomTileBits, sets lives to 5 and shows the intro when levelIndex is 1. The
     * incoming i value is overwritten by the loops.
     */
    public final void initLevel(int i,int levelNumber,int startDir,int startMoney)
    {
        // The cast to byte wraps values above 127, for example 130 becomes -126, which fails the
        // levelStart lookup below.
        levelIndex=(byte)levelNumber;
        currentRoom = LevelData.levelStart[levelIndex];
        nextRoom=currentRoom;
        previousRoom=currentRoom;
        // find the start tile (125) of the room
        for (byte x=0; x<9; ++x)
            for (byte y=0; y<11; ++y)
                if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y]==125)
                {
                    // break leaves only the y loop, so a 125 found at a later x replaces an
                    // earlier match. If no 125 exists, startCellX and startCellY keep their
                    // previous values.
                    startCellX=x;
                    startCellY=y;
                    break;
                }
        respawnPending=false;
        // respawnRoom, respawnCellX and respawnCellY keep the room and start cell, which resetLevel
        // restores when respawnPending is set.
        respawnRoom=currentRoom;
        respawnCellX=startCellX;
        respawnCellY=startCellY;
        gameDifficulty=main.difficulty;
        // Bit 0x40 of the level flags selects mode 1, which starts with an empty cellVisibility
        // grid. Other levels go through revealArea instead.
        if ((LevelData.roomFlags[currentRoom] & 0x40)>0)
        {
            darkRoom=1;
            markDirty(0,0,9,11);
            for (int x=0;x<9;++x)
                for (int y=0;y<11;++y)
                    cellVisibility[x][y]=0;
        }
        else
        {
            darkRoom=0;
            revealArea(0,0,gridWidth,gridHeight,false,false);
        }
        roomTileSet=LevelData.tileSetOfRoom[currentRoom];
        nextRoomTileSet=LevelData.tileSetOfRoom[currentRoom];
        redraw = true;
        clearOnNextUpdate = false;
        startDirection = (byte)startDir;
        // Covers indices 218 down to 0, so roomTileBits needs at least 219 entries. resetLevel
        // leaves this array untouched.
        for(i=218; i>=0; i--)
            roomTileBits[i] = 32767;
        for(i=0; i<20;)
            effectKind[i++] = -1;
        for(i=15; i>=0; i--) {
            itemCellY[i] = 0;
            itemCellX[i] = 0;
            cursorSpeed[i] = 0;
            itemKinds[i] = -1;
        }
        // An empty bubble list (bubbleCount 0) starts at -1 and skips the loop.
        for(i=bubbleCount-1; i>=0; i--) {
            bubbleState[i] = -1;
            bubbleX[i] = 0;
            bubbleY[i] = 0;
            bubbleOwner[i] = -1;
            bubbleLift[i] = 0;
        }
        // Runs after the start cell is known and before actors are placed on it.
        loadLevelGrid(currentRoom);
        lives = 5;
        dead = false;
        cellX[playerIndex] = destCellX[playerIndex] = startCellX;
        cellY[playerIndex] = destCellY[playerIndex] = startCellY;
        animStep[playerIndex] = 1;
        animTick[playerIndex] = 0;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        offsetX[playerIndex] = offsetY[playerIndex] = 0;
        prevOffsetX[playerIndex] = prevOffsetY[playerIndex] = 1;
        actorPhase[playerIndex] = 0;
        invisibleTicks[playerIndex] = actorGroup[playerIndex] =
                shieldTicks[playerIndex] = 0;
        actorFrame[playerIndex] = 0;
        levelStartScore = startMoney;
        totalScore = levelStartScore;
        actorWidth[playerIndex] = hitStage[playerIndex] =
                spriteType[playerIndex] = 0;
        drawFlags[playerIndex] = 1;
        itemBits = 0;
        if (this.gameDifficulty == 0) itemBits |= 0x2;
        // Runs after the player setup, so every slot below enemySlotCount is overwritten; the
        // player's slot lies above them and is kept.
        for (byte a=0; a<enemySlotCount; ++a)
        {
            cellX[a] = destCellX[a] = startCellX;
            cellY[a] = destCellY[a] = startCellY;
            animStep[a] = 0;
            animTick[a] = 0;
            actionState[a] = 1;
            actorFlags[a] = 2;
            offsetX[a] = prevOffsetX[a] = 256;
            offsetY[a] = prevOffsetY[a] = 0;
            actorPhase[a] = 0;
            invisibleTicks[a] = actorGroup[a] =
                    shieldTicks[a] = 0;
            actorFrame[a] = 0;
            actorWidth[a] = hitStage[a] = 0;
            spriteType[a] = -1;
        }
        cellX[extraIndex] = destCellX[extraIndex] = startCellX;
        cellY[extraIndex] = destCellY[extraIndex] = startCellY;
        animStep[extraIndex] = 0;
        animTick[extraIndex] = 0;
        actionState[extraIndex] = 1;
        actorFlags[extraIndex] = 2;
        offsetX[extraIndex] = prevOffsetX[extraIndex] = 256;
        offsetY[extraIndex] = prevOffsetY[extraIndex] = 0;
        actorPhase[extraIndex] = 0;
        invisibleTicks[extraIndex] = actorGroup[extraIndex] =
                shieldTicks[extraIndex] = 0;
        actorFrame[extraIndex] = 0;
        actorWidth[extraIndex] = hitStage[extraIndex] = 0;
        spriteType[extraIndex] = -1;
        // The byte cast makes entityCount 0 start at -1, so the loop does nothing.
        for(i=(byte)(entityCount-1); i >= 0 ; --i) {
            drawIndices[i] = 0;
            drawSortKeys[i] = 0;
            drawKinds[i] = emptyDrawKind;
        }
        // Called for every level, including mode 0 levels that only had revealArea earlier.
        markDirty(0,0,9,11);
        pickup50Count = pickup20Count = 0;
        kills = 0;
        levelTimeMs = 0;
        // Only levelIndex 1 starts in state 29 with no countdown and an intro text. Every other
        // level starts in state 2 with a countdown of 60.
        if (levelIndex == 1)
        {
            gameState = 29;
            countdown = 0;
            menuIndex = 0;
            dialogNextPos = introTextPos =
                    textLineY = 0;
            introText = "Crookshanks, Hermione Granger's ginger cat, and Scabbers, Ron Weasley's pet rat, are at it again. Scabbers has been missing for a couple days and Ron is uneasy. Hermione insists that her cat has done nothing wrong, but, just in case, the three friends have agreed to split up and comb the area around Hogwarts for any sign of the missing rat. Harry Potter begins his search after wishing the others good luck...";
        }
        else
        {
            gameState = 2;
            countdown = 60;
        }
        // Taken last, so the time spent on setup is not counted against the level.
        startTime = System.currentTimeMillis();
        initialized = true;
        needsRedraw = true;
    }
    /**
     * Load the level layout map from resources (/layout file):
     * 190 rooms of 9x11 tiles, each byte value is ASCII - 32.
     */
    public final void loadLayout()
    {
        // getResourceAsStream returns null when the resource is absent, and the first read then
        // throws a NullPointerException.
        InputStream is = getClass().getResourceAsStream("/layout");
        try {
            // Reads 190 * 9 * 11 = 18810 bytes in room, x, y order. A byte of 32 becomes 0.
            // Past end of stream read() returns -1, which stores -33. An IOException stops filling
            // and leaves the remaining cells as they were.
            for (int room=0; room<190; ++room)
                for (int x=0; x<9; ++x)
                    for (int y=0; y<11; ++y)
                        roomLayouts[room][x][y] = (byte)(is.read() - 32);
        } catch(IOException ignore) {}
        try { is.close(); } catch(IOException ignore) {}
        is = null;
        System.gc();
    }
    /**
     * Restarts the current level without touching lives, roomTileBits or the intro state. When
     * respawnPending is set it restarts at the room and cell saved in respawnRoom, respawnCellX and
     * respawnCellY, instead of the level start.
     */
    public final void resetLevel(int i,int levelNumber,int startDir,int startMoney)
    {
        levelIndex=(byte)levelNumber;
        currentRoom = LevelData.levelStart[levelIndex];
        nextRoom=currentRoom;
        previousRoom=currentRoom;
        // find the start tile (125) of the room
        for (byte x=0; x<9; ++x)
            for (byte y=0; y<11; ++y)
                if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y]==125)
                {
                    startCellX=x;
                    startCellY=y;
                    break;
                }
        // The start-tile scan above still runs, but this saved room and cell override it.
        if (respawnPending)
        {
            currentRoom=nextRoom=previousRoom=respawnRoom;
            startCellX=respawnCellX;
            startCellY=respawnCellY;
        }
        else
        {
            respawnRoom=currentRoom;
            respawnCellX=startCellX;
            respawnCellY=startCellY;
        }
        if ((LevelData.roomFlags[currentRoom] & 0x40)>0)
        {
            darkRoom=1;
            markDirty(0,0,9,11);
            for (int x=0;x<9;++x)
                for (int y=0;y<11;++y)
                    cellVisibility[x][y]=0;
        }
        else
        {
            darkRoom=0;
            revealArea(0,0,gridWidth,gridHeight,false,false);
        }
        roomTileSet=LevelData.tileSetOfRoom[currentRoom];
        nextRoomTileSet=LevelData.tileSetOfRoom[currentRoom];
        redraw = true;
        clearOnNextUpdate = false;
        startDirection = (byte)startDir;
        for(i=0; i<20;)
            effectKind[i++] = -1;
        for(i=15; i>=0; i--) {
            itemCellY[i] = 0;
            itemCellX[i] = 0;
            cursorSpeed[i] = 0;
            itemKinds[i] = -1;
        }
        for(i=bubbleCount-1; i>=0; i--) {
            bubbleState[i] = -1;
            bubbleX[i] = 0;
            bubbleY[i] = 0;
            bubbleOwner[i] = -1;
            bubbleLift[i] = 0;
        }
        loadLevelGrid(currentRoom);
        cellX[playerIndex] = destCellX[playerIndex] = startCellX;
        cellY[playerIndex] = destCellY[playerIndex] = startCellY;
        animStep[playerIndex] = 1;
        animTick[playerIndex] = 0;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        offsetX[playerIndex] = offsetY[playerIndex] = 0;
        prevOffsetX[playerIndex] = prevOffsetY[playerIndex] = 1;
        actorPhase[playerIndex] = 0;
        invisibleTicks[playerIndex] = actorGroup[playerIndex] =
                shieldTicks[playerIndex] = 0;
        actorFrame[playerIndex] = 0;
        levelStartScore = startMoney;
        totalScore = levelStartScore;
        actorWidth[playerIndex] = hitStage[playerIndex] =
                spriteType[playerIndex] = 0;
        drawFlags[playerIndex] = 1;
        for (byte a=0; a<enemySlotCount; ++a)
        {
            cellX[a] = destCellX[a] = startCellX;
            cellY[a] = destCellY[a] = startCellY;
            animStep[a] = 0;
            animTick[a] = 0;
            actionState[a] = 1;
            actorFlags[a] = 2;
            offsetX[a] = prevOffsetX[a] = 256;
            offsetY[a] = prevOffsetY[a] = 0;
            actorPhase[a] = 0;
            invisibleTicks[a] = actorGroup[a] =
                    shieldTicks[a] = 0;
            actorFrame[a] = 0;
            actorWidth[a] = hitStage[a] = 0;
            spriteType[a] = -1;
        }
        cellX[extraIndex] = destCellX[extraIndex] = startCellX;
        cellY[extraIndex] = destCellY[extraIndex] = startCellY;
        animStep[extraIndex] = 0;
        animTick[extraIndex] = 0;
        actionState[extraIndex] = 1;
        actorFlags[extraIndex] = 2;
        offsetX[extraIndex] = prevOffsetX[extraIndex] = 256;
        offsetY[extraIndex] = prevOffsetY[extraIndex] = 0;
        actorPhase[extraIndex] = 0;
        invisibleTicks[extraIndex] = actorGroup[extraIndex] =
                shieldTicks[extraIndex] = 0;
        actorFrame[extraIndex] = 0;
        actorWidth[extraIndex] = hitStage[extraIndex] = 0;
        spriteType[extraIndex] = -1;
        for(i=(byte)(entityCount-1); i >= 0 ; --i) {
            drawIndices[i] = 0;
            drawSortKeys[i] = 0;
            drawKinds[i] = emptyDrawKind;
        }
        markDirty(0,0,9,11);
        gameState = 2;
        countdown = 60;
        startTime = System.currentTimeMillis();
        initialized = true;
        needsRedraw = true;
        // On a jump restart, forcedAction is set for one updateMoves call from the edge the player
        // stands on: row 0 gives -4, row 8 gives -3, column 0 gives -2, column 10 gives -1.
        // Otherwise the player's action and offsets are reset instead.
        if (respawnPending)
        {
            i=forcedAction;
            respawnPending=false;
            if (startCellX==0) forcedAction =-4;
            else if (startCellX==8) forcedAction =-3;
            else if (startCellY==0) forcedAction =-2;
            else if (startCellY==10) forcedAction =-1;
            else {
                redraw = true;
                actionState[playerIndex] = 1;
                actorFlags[playerIndex] = 2;
                animStep[playerIndex] = animTick[playerIndex] = 0;
            }
            updateMoves();
            // Puts back the forcedAction that was in place before the jump handling.
            forcedAction =i;
        }
    }

    /**
     * Builds the runtime 9x11 grid for a level slot: clears the actor, bubble, effect and
     * foreground queues, copies the tiles of the level record into {@code tileMap}, keeps the
     * optional tiles whose bit is set in the slot's mask, and queues the effects and foreground
     * tiles found in the layout.
     * @param room index of the level slot to load.
     */
    private final void loadLevelGrid(int room) {
        short keepMask;
        byte k;
        // maskBit is the mask bit of the last optional tile seen, and each optional tile increments
        // it before testing. Without a linked slot the first optional tile tests bit 0; with one
        // it tests bit 1.
        int maskBit = -1;
        if (LevelData.altIndex[room] != -1) {
            maskBit = 0;
        }
        animating = false;
        if (LevelData.layoutMode[levelIndex] == 1) {
            // With layoutType 1 the mask is looked up by the layout a slot uses, so slots sharing
            // a layout share one mask.
            keepMask = roomTileBits[LevelData.layoutOfRoom[room]];
        } else {
            keepMask = roomTileBits[room];
        }
        markDirty(0, 0, gridWidth, gridHeight);
        // These resets cover 16 itemKinds, 20 effect slots and 10 foreground slots. -1 marks a free
        // slot in the effect and foreground queues.
        for (k = 15; k >= 0; k--) {
            itemKinds[k] = -1;
        }
        board.update();
        for (k = (byte) (bubbleCount - 1); k >= 0; k--) {
            bubbleState[k] = -1;
        }
        for (k = 19; k >= 0; k--) {
            effectKind[k] = -1;
        }
        for (k = 9; k >= 0; k--) {
            foregroundTile[k] = -1;
        }
        if ((LevelData.roomFlags[room] & 64) > 0) {
            darkRoom = 1;
            markDirty(0, 0, gridWidth, gridHeight);
            for (byte x = 0; x < 9; x++) {
                for (byte y = 0; y < 11; y++) {
                    cellVisibility[x][y] = 0;
                }
            }
        } else {
            darkRoom = 0;
            revealArea(0, 0, gridWidth, gridHeight, false, false);
        }
        spawnCountdown = spawnCountdownStart[gameDifficulty];
        // Both grids are zeroed first, so cells skipped by the look-backs below keep 0 in
        // itemCodeGrid.
        for (k = 8; k >= 0; k--) {
            for (byte y = 10; y >= 0; y--) {
                tileMap[k][y] = 0;
                itemCodeGrid[k][y] = 0;
            }
        }
        // The scan runs from [8][10] back to [0][0], and mask bits are numbered in this order.
        // Reversing either loop changes which optional tile each bit controls.
        for (byte x = 8; x >= 0; x--) {
            for (byte y = 10; y >= 0; y--) {
                byte tile = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
                // Tile ids -99..-90 are replaced from the piece table
                if (tile >= -99 && tile <= -90) {
                    // tile + 99 selects entry 0..9 of the row chosen by trialIndex. The result is
                    // then classified like any other layout id.
                    tile = LevelData.trialCodes[trialIndex][tile - -99];
                }
                if (tile >= 0x28 && tile <= 0x2d) {
                    maskBit += 1;
                    // keepMask is a short widened to int. If its bit 15 is set, every tile with
                    // maskBit 16..31 also tests as kept, and maskBit 32 wraps to bit 0.
                    if ((1 << maskBit & keepMask) > 0) {
                        tileMap[x][y] = tile;
                    } else if (roomTileSet == 2) {
                        tileMap[x][y] = 7;
                    } else {
                        tileMap[x][y] = 0;
                    }
                } else if (tile == 0x2f) {
                    maskBit += 1;
                    if ((1 << maskBit & keepMask) > 0) {
                        tileMap[x][y] = tile;
                    } else {
                        if (roomTileSet == 2) {
                            tileMap[x][y] = 7;
                        } else {
                            tileMap[x][y] = 0;
                        }
                        if (y > 0) {
                            // A dropped 0x2f checks the layout cell at y - 1. When that cell is
                            // 0x2e it becomes 0x16 and y stays decremented, so the scan skips it
                            // and the 0x16 is not overwritten. A 0x2f neighbour restores y, so
                            // that cell is still scanned and takes its own mask bit.
                            y--;
                            tile = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
                            if (tile == 0x2f) {
                                y++;
                            } else if (tile == 0x2e) {
                                tileMap[x][y] = 0x16;
                            } else {
                                y++;
                            }
                        }
                    }
                } else if (tile >= 95 && tile <= 98) {
                    // animating is set for any id in 95..98, whether the tile is kept or not. Kept
                    // tiles all become 0x5f.
                    animating = true;
                    maskBit += 1;
                    if ((1 << maskBit & keepMask) > 0) {
                        tileMap[x][y] = 0x5f;
                    } else {
                        tileMap[x][y] = 99;
                    }
                } else if (tile == -128 || tile == -124 || tile == -120 || tile == -116) {
                    byte slot = 0;
                    while (slot < 20) {
                        if (effectKind[slot] == -1) {
                            effectKind[slot] = 100;
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            // Ids in each of these four groups step by 4, so (tile + 128) / 4 + 2
                            // gives frames 2..5: -128 gives 2, -124 gives 3, -120 gives 4 and -116
                            // gives 5. Slots are searched from 0 up. When all 20 are taken the
                            // effect is dropped, but the tile is still set.
                            effectFrame[slot] = (byte) ((tile + 128) / 4 + 2);
                            effectTimer[slot] = scaleSlot(effectFrame[slot]);
                            break;
                        }
                        slot++;
                    }
                    tileMap[x][y] = 100;
                } else if (tile == -127 || tile == -123 || tile == -119 || tile == -115) {
                    byte slot = 0;
                    while (slot < 20) {
                        if (effectKind[slot] == -1) {
                            effectKind[slot] = 101;
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            // Integer division drops the +1 offset: -127 gives 1 / 4 + 2 = 2, and
                            // -115 gives 13 / 4 + 2 = 5.
                            effectFrame[slot] = (byte) ((tile + 128) / 4 + 2);
                            effectTimer[slot] = scaleSlot(effectFrame[slot]);
                            break;
                        }
                        slot++;
                    }
                    tileMap[x][y] = 101;
                } else if (tile == -126 || tile == -122 || tile == -118 || tile == -114) {
                    byte slot = 0;
                    while (slot < 20) {
                        if (effectKind[slot] == -1) {
                            effectKind[slot] = 99;
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            effectFrame[slot] = (byte) ((tile + 128) / 4 + 2);
                            effectTimer[slot] = scaleSlot(effectFrame[slot]);
                            break;
                        }
                        slot++;
                    }
                    tileMap[x][y] = 102;
                } else if (tile == -125 || tile == -121 || tile == -117 || tile == -113) {
                    byte slot = 0;
                    while (slot < 20) {
                        if (effectKind[slot] == -1) {
                            effectKind[slot] = 102;
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            effectFrame[slot] = (byte) ((tile + 128) / 4 + 2);
                            effectTimer[slot] = scaleSlot(effectFrame[slot]);
                            break;
                        }
                        slot++;
                    }
                    tileMap[x][y] = 103;
                } else if (tile == 0x7d) {
                    if (roomTileSet == 2) {
                        tileMap[x][y] = 7;
                    } else {
                        tileMap[x][y] = 0;
                    }
                } else if (tile == 0x7e) {
                    // This search runs from slot 19 down, while the four groups above fill from
                    // slot 0 up; both share the same 20 slots.
                    for (byte slot = 19; slot >= 0; slot--) {
                        if (effectKind[slot] == -1) {
                            if (roomTileSet == 5) {
                                effectKind[slot] = 3;
                            } else if (roomTileSet == 4) {
                                effectKind[slot] = 2;
                            } else {
                                effectKind[slot] = 0;
                            }
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            effectFrame[slot] = 0;
                            effectTimer[slot] = 3;
                            break;
                        }
                    }
                    tileMap[x][y] = 0;
                } else if (tile >= 0x59 && tile <= 0x5e) {
                    byte slot = 19;
                    while (slot >= 0) {
                        if (effectKind[slot] == -1) {
                            effectKind[slot] = 103;
                            effectCellX[slot] = x;
                            effectCellY[slot] = y;
                            // The frame is the offset within 0x59..0x5e, so 0..5. The tile keeps
                            // the raw id.
                            effectFrame[slot] = (byte) (tile - 89);
                            effectTimer[slot] = 30;
                            break;
                        }
                        slot--;
                    }
                    tileMap[x][y] = tile;
                } else if (tile == -112 || tile == -110 || tile == -108 || tile == -106) {
                    tileMap[x][y] = 107;
                } else if (tile == -107 || tile == -105 || tile == -111 || tile == -109) {
                    tileMap[x][y] = 108;
                } else if (tile == 104) {
                    maskBit += 1;
                    if ((1 << maskBit & keepMask) > 0) {
                        tileMap[x][y] = tile;
                    } else {
                        tileMap[x][y] = 9;
                        if (y > 0) {
                            // Same look-back as for 0x2f: when the cell at y - 1 is 10, 0xf, 0x15,
                            // 0x1e or 0x1f it becomes 0x16 and y stays one lower, so the scan
                            // skips it. None of those ids consumes a mask bit, so bit numbering is
                            // unchanged.
                            y--;
                            tile = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
                            if (tile == 10 || tile == 0xf || tile == 0x15 || tile == 0x1e || tile == 0x1f) {
                                tileMap[x][y] = 0x16;
                            } else {
                                y++;
                            }
                        }
                    }
                } else if ((tile >= 0x6e && tile <= 0x78) || (tile >= -104 && tile <= -100) || tile == -0x43) {
                    maskBit+= 1;
                    if ((1 << maskBit & keepMask) > 0) {
                        // The raw id reaches itemCodeGrid only when its bit is set. With the bit
                        // clear, the switch below adds no pending entry and the cell gets only the
                        // floor tile.
                        itemCodeGrid[x][y] =tile;
                    }

                    if (roomTileSet == 2 ) {
                        tileMap[x][y] = 3;
                    } else {
                        tileMap[x][y] = 0;
                    }

                } else if (tile == 0x7f || tile == 0x6d) {
                    // Foreground slots fill from 9 down. When all ten are taken the tile is dropped
                    // and the cell is still cleared.
                    for (byte slot = 9; slot >= 0; slot--) {
                        if (foregroundTile[slot] == -1) {
                            foregroundTile[slot] = tile;
                            foregroundCellX[slot] = x;
                            foregroundCellY[slot] = y;
                            break;
                        }
                    }
                    tileMap[x][y] = 0;
                } else if (tile >= -89 && tile <= -80) {
                    tileMap[x][y] = 0;
                } else if (tile >= -79 && tile <= -68) {
                    // These ids are always cleared but still consume a mask bit, which keeps the
                    // bit positions of later optional tiles fixed.
                    maskBit += 1;
                    tileMap[x][y] = 0;
                } else {
                    tileMap[x][y] = tile;
                }
                // Maps itemCodeGrid to an addPickup kind: 0x6e..0x78 give 0..10, -104..-100 give
                // 11..15, and -67 gives 16. It runs once per visited cell, so entries are added in
                // scan order.
                switch (itemCodeGrid[x][y]) {
                    case -104:
                        addPickup(x, y, 11);
                        break;
                    case -103:
                        addPickup(x, y, 12);
                        break;
                    case -102:
                        addPickup(x, y, 13);
                        break;
                    case -101:
                        addPickup(x, y, 14);
                        break;
                    case -100:
                        addPickup(x, y, 15);
                        break;
                    case -67:
                        addPickup(x, y, 16);
                        break;
                    case 0:
                        break;
                    case 0x6e:
                        addPickup(x, y, 0);
                        break;
                    case 0x6f:
                        addPickup(x, y, 1);
                        break;
                    case 0x70:
                        addPickup(x, y, 2);
                        break;
                    case 0x71:
                        addPickup(x, y, 3);
                        break;
                    case 0x72:
                        addPickup(x, y, 4);
                        break;
                    case 0x73:
                        addPickup(x, y, 5);
                        break;
                    case 0x74:
                        addPickup(x, y, 6);
                        break;
                    case 0x75:
                        addPickup(x, y, 7);
                        break;
                    case 0x76:
                        addPickup(x, y, 8);
                        break;
                    case 0x77:
                        addPickup(x, y, 9);
                        break;
                    case 0x78:
                        addPickup(x, y, 10);
                        break;
                    default:
                    // Unrecognized block: reset.
                        tileMap[x][y] = 0;
                }
            }
        }

    }

    // Moves to the level slot linked in the given direction (0-3) and carries the actors over
    private final void leaveRoom(int choice) 
    {
        switch(choice)
        {
            case 0:
            this.entryEdge = 6;
            this.nextRoom = LevelData.neighbourRooms[this.currentRoom][0];
            break;

            case 1:
            this.entryEdge = 1;
            this.nextRoom = LevelData.neighbourRooms[this.currentRoom][1];
            break;

            case 2:
            this.entryEdge = 2;
            this.nextRoom = LevelData.neighbourRooms[this.currentRoom][2];
            break;

            case 3:
            this.entryEdge = 5;
            this.nextRoom = LevelData.neighbourRooms[this.currentRoom][3];
            break;
        }

        // With no linked slot (-1) the method returns here, after entryEdge has already been set.
        // A choice outside 0..3 keeps the previous nextRoom and entryEdge.
        if (this.nextRoom == -1) {
          return;
        }
        if (this.gameState == 0x15) {
          this.savedActorsTicks = 1;
        }
        else {
          this.savedActorsTicks = 120;
        }
        // On returning to the slot just left, the saved actors are swapped back into
        // spriteType/cellX/cellY and the current ones are saved, so one slot of actor history is
        // kept. A spriteType of -2 is saved as -1. Entries enemySlotCount down to 0 are covered, so
        // the arrays need enemySlotCount + 1 entries.
        if (this.previousRoom == this.nextRoom) {
          byte saved;
          for (int i = this.enemySlotCount; i >= 0; i = i + -1) {
            saved = this.savedSpriteType[i];
            if (this.spriteType[i] == -2) {
              this.spriteType[i] = -1;
            }
            this.savedSpriteType[i] = this.spriteType[i];
            this.spriteType[i] = saved;
            saved = this.savedCellX[i];
            this.savedCellX[i] = this.cellX[i];
            this.cellX[i] = saved;
            // destCellX and destCellY mirror the restored cellX and cellY. Motion state is
            // reset, with offsetX and prevOffsetX at 256.
            destCellX[i] = this.cellX[i];
            saved = this.savedCellY[i];
            this.savedCellY[i] = this.cellY[i];
            this.cellY[i] = saved;
            destCellY[i] = this.cellY[i];
            this.stunTicks[i] = 1;
            this.animTick[i] = 0;
            this.animStep[i] = 0;
            this.actionState[i] = 1;
            this.prevOffsetX[i] = 256;
            this.offsetX[i] = 256;
            this.prevOffsetY[i] = 0;
            this.offsetY[i] = 0;
            this.actorPhase[i] = 0;
            this.invisibleTicks[i] = 0;
            this.actorGroup[i] = 0;
            this.actorFrame[i] = 0;
            this.hitStage[i] = 0;
            this.actorWidth[i] = 0;
          }

        }
        else {
          // When entering a different slot, the current actors are saved and each spriteType is
          // set to -1.
          for (int i = this.enemySlotCount; i >= 0; i = i + -1) {
            this.savedSpriteType[i] = this.spriteType[i];
            this.spriteType[i] = -1;
            this.savedCellX[i] = this.cellX[i];
            this.savedCellY[i] = this.cellY[i];
          }
        }
        // previousRoom must take currentRoom before currentRoom is overwritten; otherwise it would
        // hold the new slot.
        this.previousRoom = this.currentRoom;
        this.currentRoom = this.nextRoom;
        for (int i = 19; i >= 0; i = i + -1) {
          this.effectKind[i] = -1;
        }
        this.nextRoomTileSet = LevelData.tileSetOfRoom[this.nextRoom];
        // In state 0x15 the move goes through resolveLinkedTile; otherwise the state becomes 0x13
        // and the new slot is built immediately.
        if (this.gameState == 0x15) {
          resolveLinkedTile();
        }
        else {
          this.gameState = 0x13;
          enterRoomAtEdge();
        }
    }

    // Loads the current level slot and places the player at the edge it entered from
    private final void enterRoomAtEdge()
    {
        // roomTileSet must be set before loadLevelGrid, which reads it to choose floor tiles and
        // the kind of 0x7e effects.
        this.roomTileSet = this.nextRoomTileSet;
        loadLevelGrid(this.currentRoom);
        this.fadeTicks = 5;
        // The entryEdge set by leaveRoom decides where the player is placed: 1 sets cellY to 0, 6
        // sets cellY to 10, 2 sets cellX to 0 and 5 sets cellX to 8. The other coordinate is kept.
        // respawnCellX takes cellX and respawnCellY takes cellY. Any other value leaves the player
        // unchanged.
        switch (this.entryEdge)
        {
            case 1:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.destCellY[this.playerIndex] = 0;
              this.cellY[this.playerIndex] = 0;
              this.respawnCellX = this.cellX[this.playerIndex];
              this.respawnCellY = 0;
              break;
            case 2:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.destCellX[this.playerIndex] = 0;
              this.cellX[this.playerIndex] = 0;
              this.respawnCellX = 0;
              this.respawnCellY = this.cellY[this.playerIndex];
              break;
            case 5:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.destCellX[this.playerIndex] = 8;
              this.cellX[this.playerIndex] = 8;
              this.respawnCellX = 8;
              this.respawnCellY = this.cellY[this.playerIndex];
              break;
            case 6:
              this.offsetX[this.playerIndex] = 0;
              this.offsetY[this.playerIndex] = 0;
              this.destCellY[this.playerIndex] = 10;
              this.cellY[this.playerIndex] = 10;
              this.respawnCellX = this.cellX[this.playerIndex];
              this.respawnCellY = 10;
        }
    }

    // Runs the move update with a forced action for the entry direction, then restores it
    private final void finishRoomEntry()
    {
    int saved;
    
    // forcedAction is overridden only for the updateMoves call and restored right after, so
    // collectItemsAt and later updates see the previous value.
    saved = this.forcedAction;
    this.redraw = true;
    this.respawnRoom = this.currentRoom;
    // entryEdge 1 gives -2, 2 gives -4, 5 gives -3 and 6 gives -1. Any other value runs
    // updateMoves with the saved action.
    switch(this.entryEdge)
    {
        case 1:
            this.forcedAction = -2;
            break;

        case 2:
            this.forcedAction = -4;
            break;

        case 5:
            this.forcedAction = -3;
            break;

        case 6:
            this.forcedAction = -1;
            break;
    }
    updateMoves();
    this.forcedAction = saved;
    collectItemsAt(this.playerIndex);
    showRoomDialog();
    }

    /**
     * Moves the player from the linked tile just used to its partner tile in the currentRoom
     * layout. Codes -108/-107 pair with -106/-105, searched along the player's row. Codes -112/-111
     * pair with -110/-109, searched along the player's column. If nothing matches in that line, the
     * whole 9x11 grid is scanned from the far corner. If no partner exists anywhere, the player's
     * cell does not change.
     */
    private final void resolveLinkedTile() {
        boolean found = false;
        // The source tile code is read from the previousRoom layout before the currentRoom grid is
        // loaded.
        linkedTileCode = roomLayouts[LevelData.layoutOfRoom[previousRoom]][cellX[playerIndex]][cellY[playerIndex]];
        roomTileSet = nextRoomTileSet;
        loadLevelGrid(currentRoom);
        fadeTicks = 5;
        switch (linkedTileCode) {
        case -108:
        case -107:
            for (int i = 8; i >= 0 && !found; i--) {
                if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][cellY[playerIndex]] == -106) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][cellY[playerIndex]] == -105)) {
                    found = true;
                    // When the player lands on a partner tile, the sub-cell offsets are cleared,
                    // and destCellX and destCellY take copies of the new cell coordinates.
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                    destCellY[playerIndex] = (cellY[playerIndex] = cellY[playerIndex]);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -106) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -105)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                        destCellY[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -106:
        case -105:
            for (int i = 8; i >= 0 && !found; i--) {
                if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][cellY[playerIndex]] == -108) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][cellY[playerIndex]] == -107)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                    destCellY[playerIndex] = (cellY[playerIndex] = cellY[playerIndex]);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -108) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -107)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                        destCellY[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -112:
        case -111:
            for (int i = 10; i >= 0 && !found; i--) {
                if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[playerIndex]][i] == -110) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[playerIndex]][i] == -109)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    destCellX[playerIndex] = (cellX[playerIndex] = cellX[playerIndex]);
                    destCellY[playerIndex] = (cellY[playerIndex] = (byte)i);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -110) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -109)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                        destCellY[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        case -110:
        case -109:
            for (int i = 10; i >= 0 && !found; i--) {
                if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[playerIndex]][i] == -112) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[playerIndex]][i] == -111)) {
                    found = true;
                    offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                    destCellX[playerIndex] = (cellX[playerIndex] = cellX[playerIndex]);
                    destCellY[playerIndex] = (cellY[playerIndex] = (byte)i);
                }
            }
            for (int i = 8; i >= 0 && !found; i--) {
                for (int j = 10; j >= 0 && !found; j--) {
                    if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -112) || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][i][j] == -111)) {
                        found = true;
                        offsetY[playerIndex] = (offsetX[playerIndex] = 0);
                        destCellX[playerIndex] = (cellX[playerIndex] = (byte)i);
                        destCellY[playerIndex] = (cellY[playerIndex] = (byte)j);
                    }
                }
            }
            break;
        }
    }

    /**
     * respawnRoom, respawnCellX and respawnCellY record the level and cell the player was in before
     * the item dialog opens.
     */
    private final void finishWarp() {
        redraw = true;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        animStep[playerIndex] = (animTick[playerIndex] = 0);
        respawnRoom = currentRoom;
        respawnCellX = cellX[playerIndex];
        respawnCellY = cellY[playerIndex];
        showRoomDialog();
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
     */
    public final int abs(int value) {
        return value < 0 ? -value : value;
    }

    private final boolean interactTile(int actor, int toX, int toY, int direction) {
        if (isWalkable(toX, toY)) {
            return true;
        }

        // itemBits serves here as a set of key bits: tile 41 needs bit value 1, 42 needs 4, 43
        // needs 8, 44 needs 16 and 45 needs 32. Only the actor at playerIndex can open a door.
        if (actor == playerIndex && ((tileMap[toX][toY] == 41 && (itemBits & 1) > 0) || (tileMap[toX][toY] == 42 && (itemBits & 4) > 0) || (tileMap[toX][toY] == 43 && (itemBits & 8) > 0) || (tileMap[toX][toY] == 44 && (itemBits & 16) > 0) || (tileMap[toX][toY] == 45 && (itemBits & 32) > 0))) {
            switch (tileMap[toX][toY]) {
            case 41:
                // Each mask is the complement of one key bit, so the key is used up when the door
                // opens. For example, itemBits 45 (bits 1+4+8+32) &= -5 leaves 41. Bit value 2 is
                // not tied to any door, and bits 64, 128 and 256 are used elsewhere.
                itemBits &= -2;
                break;
            case 42:
                itemBits &= -5;
                break;
            case 43:
                itemBits &= -9;
                break;
            case 44:
                itemBits &= -17;
                break;
            case 45:
                itemBits &= -33;
            }

            tileMap[toX][toY] = 0;
            needsRedraw = true;
            clearFlag(currentRoom, (byte) toX, (byte) toY);
            game.playTrack(2, false);
            return true;
        }

        if (actor == playerIndex && (tileMap[toX][toY] == 41 || tileMap[toX][toY] == 42 || tileMap[toX][toY] == 43 || tileMap[toX][toY] == 44 || tileMap[toX][toY] == 45)) {
            dialogText = "You need a ";

            switch (tileMap[toX][toY]) {
            case 41:
                dialogText += "yellow";
                break;
            case 42:
                dialogText += "red";
                break;
            case 43:
                dialogText += "blue";
                break;
            case 44:
                dialogText += "green";
                break;
            case 45:
                dialogText += "purple";
            }

            dialogText += " key to open this door!";
            dialogSkippable = false;
            dialogNextPos = startDialog(0);
            return false;
        }

        if (actor == playerIndex && animating && (tileMap[toX][toY] == 47 || tileMap[toX][toY] == 40)) {
            dialogText = "I need to press the buttons first.";
            dialogSkippable = true;
            dialogNextPos = startDialog(0);
            return false;
        }

        if (actor == playerIndex && roomTileSet == 2 && tileMap[toX][toY] == 57 && main.gameMode == 1) {
            if ((itemBits & 256) > 0) {
                finishLevel();
                return false;
            }
            dialogText = "I must find Scabbers before I can enter Hogwarts.";
            dialogSkippable = true;
            dialogNextPos = startDialog(0);
            return false;
        }

        if (direction == 1 && tileMap[toX][toY] == 106) {
            // A tile 106 shows a message only when the cell below holds a code from -89 to -80.
            // Subtracting -89 gives a dialog index from 0 to 9, so -85 picks entry 4.
            if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][toX][toY + 1] >= -89 && roomLayouts[LevelData.layoutOfRoom[currentRoom]][toX][toY + 1] <= -80) {
                dialogText = LevelData.dialogTexts[levelIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][toX][toY + 1] - -89];
                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][toX][toY + 1] - -89] != 0;
                dialogNextPos = startDialog(0);
                return false;
            }

            return false;
        }

        return false;
    }

    // Remaps number keys for the active key layout; 7425813 marks a key that the layout ignores.
    private final int mapKey(int keyCode) {
        switch (game.controlScheme) {
        case 0:
            return keyCode;
        case 1:
            switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                return 7425813;
            case Canvas.KEY_NUM7:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM8:
                keyCode = Canvas.KEY_NUM7;
                break;
            case Canvas.KEY_NUM4:
                keyCode = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM5:
                keyCode = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM6:
                return 7425813;
            case Canvas.KEY_NUM9:
                return 7425813;
            case Canvas.KEY_NUM0:
                keyCode = Canvas.KEY_NUM5;
                break;

            default:
                return keyCode;
            }
            return keyCode;

        case 2:
            switch (keyCode) {
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return 7425813;
            case Canvas.KEY_NUM1:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM2:
                keyCode = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM3:
                keyCode = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM0:
                keyCode = Canvas.KEY_NUM5;
                break;
            case Canvas.KEY_NUM5:
                keyCode = Canvas.KEY_NUM7;
                break;

            default:
                return keyCode;
            }
            return keyCode;

        default:
            return keyCode;
        }
    }

    /**
     * Keys are handled in this order: soft keys are swapped, some states rewrite one soft key, the
     * layout is remapped, and then the key is dispatched by gameState. Only free play in state 0
     * reaches the action keys at the end.
     */
    public final void KEYPRESSED(int keyCode) {
        // The two soft keys are swapped
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        // The swapped soft key becomes -10 in these states. Because it is not one of the codes -1
        // to -4, it still reaches the confirm branches below.
        if (gameState == STATE_CONFIRM_OVERWRITE && keyCode == -6) {
            keyCode = -10;
        }

        if ((gameState == STATE_CONFIRM_LOAD || gameState == STATE_CONFIRM_LOAD_AFTER_GAME_OVER) && keyCode == -6) {
            keyCode = -10;
        }

        // The layout mapping runs after the soft-key swap, so soft keys pass through it unchanged.
        keyCode = mapKey(keyCode);
        if (keyCode == 7425813) {
            return;
        }
        // State 2 ignores all input, but a key that the layout ignores is dropped even before this
        // check.
        if (gameState == 2) {
            return;
        }

        redraw = true;

        if (gameState == 14) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                bgmId++;
                game.showMainMenu();
            }

            return;
        }

        if (gameState == STATE_PLAYING) {
            if (dialogActive) {
                if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                    // A positive dialogNextPos value means the dialog has another page, so any
                    // non-directional key advances it. Zero or less closes the dialog.
                    if (dialogNextPos > 0) {
                        dialogNextPos = startDialog(dialogNextPos);
                    } else {
                        closeDialog();
                    }
                }

                return;
            }

            if (keyCode == -6 || keyCode == -7) {
                captureMenuBackdrop();
                menuIndex = 0;
                resumeState = 0;
                gameState = 3;
                return;
            }
        }

        if (gameState == 23) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                if (dialogNextPos > 0) {
                    dialogNextPos = startDialog(dialogNextPos);
                } else {
                    closeDialog();
                    resetVisibilityMask();
                    resumePlay();
                }
            }

            return;
        }

        if (gameState == 28) {
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
                if (dialogNextPos > 0) {
                    dialogNextPos = startDialog(dialogNextPos);
                } else {
                    closeDialog();
                    resetVisibilityMask();
                    resumePlay();
                }
            }
        } else if (gameState == 29) {
            // Input is taken only when countdown equals exactly 100. A result of -1 switches to
            // state 2 with a countdown of 60.
            if (countdown == 100) {
                countdown = 0;
                introTextPos = dialogNextPos;

                if (dialogNextPos == -1) {
                    countdown = 60;
                    gameState = 2;
                    menuIndex = 0;
                }
            }
        } else {
            if (gameState == 1) {
                // Progress waits until all four bonusCounted equal their limits.
                if (bonusCounted[0] == bonusTotals[0] && bonusCounted[1] == bonusTotals[1] && bonusCounted[2] == bonusTotals[2] && bonusCounted[3] == bonusTotals[3]) {
                    game.stopMusic();
                    game.midiPlaying = false;
                    if (main.gameMode == 2) {
                        game.showMainMenu();
                        return;
                    }

                    if (main.gameMode == 0) {
                        // Level indices run from 0 to 10. After the last level the high score is
                        // stored and state 14 is shown.
                        if (levelIndex + 1 < 11) {
                            initLevel(playerIndex, ++levelIndex, startDirection, levelStartScore);
                            return;
                        }

                        updateHighScore();
                        gameState = 14;
                        redraw = true;
                    } else {
                        recordTime(main.trialNumber, levelTimeMs);
                        game.showMainMenu();
                    }
                }

                return;
            }

            if (gameState == 13) {
                handleExitMenuKey(keyCode);
                return;
            }

            if (gameState == 11) {
                handleSaveDoneKey(keyCode);
                return;
            }

            if (gameState == 5) {
                handleOptionsKey(keyCode);
                return;
            }

            if (gameState == 3) {
                handleGameMenuKey(keyCode);
                return;
            }

            if (gameState == 6) {
                // The whole 9x11 board is marked for repainting before the menu is redrawn.
                markDirty(0, 0, gridWidth, gridHeight);
                needsRedraw = true;
                if (keyCode == -1 && menuIndex > 0) {
                    --menuIndex;
                    game.playTrack(1, false);
                } else if (keyCode == -2 && menuIndex < 2) {
                    ++menuIndex;
                    game.playTrack(1, false);
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && menuConfirm == -1) {
                    actionTimer = 30;
                    menuConfirm = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (15 == gameState) {
                handleSaveSlotKey(keyCode);
                return;
            }

            if (25 == gameState || 26 == gameState) {
                handleLoadSlotKey(keyCode);
                return;
            }

            if (gameState == STATE_CONFIRM_OVERWRITE) {
                markDirty(0, 0, gridWidth, gridHeight);
                needsRedraw = true;
                if (super.getGameAction(keyCode) == Canvas.LEFT) {
                    game.playTrack(1, false);
                    menuIndex = 0;
                } else if (super.getGameAction(keyCode) == Canvas.RIGHT) {
                    game.playTrack(1, false);
                    menuIndex = 1;
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && menuConfirm == -1) {
                    actionTimer = 30;
                    menuConfirm = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (gameState == STATE_CONFIRM_LOAD || gameState == STATE_CONFIRM_LOAD_AFTER_GAME_OVER) {
                markDirty(0, 0, gridWidth, gridHeight);
                needsRedraw = true;
                if (super.getGameAction(keyCode) == Canvas.LEFT) {
                    game.playTrack(1, false);
                    menuIndex = 0;
                } else if (super.getGameAction(keyCode) == Canvas.RIGHT) {
                    game.playTrack(1, false);
                    menuIndex = 1;
                } else if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && menuConfirm == -1) {
                    actionTimer = 30;
                    menuConfirm = 6;
                    game.playTrack(1, false);
                }

                return;
            }

            if (gameState == 4) {
                // Codes -7 and -3 step back and every other code steps forward. Leaving the range
                // in either direction returns to state 3 with entry 1.
                if (keyCode != -7 && keyCode != -3) {
                    game.playTrack(1, false);
                    ++menuIndex;
                    if (menuIndex > 2) {
                        menuIndex = 1;
                        gameState = 3;
                    }
                } else if (keyCode != -7 && keyCode != -3) {
                    if (keyCode == -5) {
                        gameState = 3;
                        menuIndex = 1;
                        game.playTrack(1, false);
                    }
                } else {
                    game.playTrack(1, false);
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                        gameState = 3;
                    }
                }

                return;
            }
        }

        // Actors in actionState 8 take no action keys.
        if (actionState[playerIndex] == 8) {
            return;
        }
        if (gameState != STATE_PLAYING) {
            return;
        }

        if (keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM8) {
            if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM9) {
                if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM0) {
                    if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM7) {
                        if ((itemBits & 64) > 0) {
                            itemBits &= -65;
                            needsRedraw = true;
                            drawFlags[playerIndex] = 0;
                            invisibleTicks[playerIndex] = 120;
                        }

                        return;
                    }

                    // Any other key is held in forcedAction until the same key is released.
                    forcedAction = keyCode;
                } else {
                    if ((itemBits & 128) > 0) {
                        itemBits &= -129;
                        needsRedraw = true;

                        // Keys 1 and 0 use bit 128 to hit every actor from enemySlotCount down to
                        // 0, except types -1, -2, 1 and 7. Each actor hit adds 100 to
                        // pendingPoints, counts one kill, and is flagged with bit 64.
                        for (int i = enemySlotCount; i >= 0; --i) {
                            if (spriteType[i] != -1 && spriteType[i] != -2 && spriteType[i] != 1 && spriteType[i] != 7) {
                                pendingPoints += 100;
                                ++kills;
                                needsRedraw = true;
                                redraw = true;
                                scoreTransferTicks = 127;
                                actorFlags[i] |= 64;
                                stunTicks[i] = 80;
                                // The effect is placed at the sprite centre in screen pixels. The
                                // offsets are 8.8 fixed point, so >>8 keeps the whole pixels, and
                                // half the sprite size plus its draw offset and the board origin
                                // are added.
                                board.findTile((byte) 5, (cellX[i] * cellWidth) + (offsetX[i] >> 8) + (spriteWidths[spriteType[i]] >> 1) + drawOffsetXs[spriteType[i]] + originX, (cellY[i] * cellHeight) + (offsetY[i] >> 8) + (spriteHeights[spriteType[i]] >> 1) + drawOffsetYs[spriteType[i]] + originY, 90, (byte) 14);
                            }
                        }

                        // There are 20 effect slots. Effects of kind 99 to 102 have their timers
                        // reset from their current frame.
                        for (int i = 19; i >= 0; --i) {
                            if (effectKind[i] == 99 || effectKind[i] == 102 || effectKind[i] == 100 || effectKind[i] == 101) {
                                effectTimer[i] = (short) (scaleSlot(effectFrame[i]) + 120);
                            }
                        }

                        game.playTrack(3, false);
                    }

                    return;
                }
            } else {
                // A new attack is refused while a bubble aimed at the player is still in state 0
                // or 1.
                for (int i = bubbleCount - 1; i >= 0; --i) {
                    if (bubbleOwner[i] == playerIndex && (bubbleState[i] == 0 || bubbleState[i] == 1)) {
                        return;
                    }
                }

                actionState[playerIndex] = 5;
                actorFlags[playerIndex] = 1;
                animStep[playerIndex] = (animTick[playerIndex] = 0);
                // The effect starts at the actor's pixel position, cell*size + (offset>>8). With
                // cellX 3, cellWidth 16 and offsetX 0x0480, that is 48 + 4 = 52.
                spawnBubble((byte) 0, (short) ((cellX[playerIndex] * cellWidth) + (offsetX[playerIndex] >> 8)), (short) ((cellY[playerIndex] * cellHeight) + (offsetY[playerIndex] >> 8)), playerIndex);
                game.playTrack(0, false);
            }
        } else {
            for (int i = bubbleCount - 1; i >= 0; --i) {
                if (bubbleOwner[i] == playerIndex && (bubbleState[i] == 0 || bubbleState[i] == 1)) {
                    return;
                }
            }

            actionState[playerIndex] = 4;
            actorFlags[playerIndex] = 1;
            animStep[playerIndex] = (animTick[playerIndex] = 0);
            spawnBubble((byte) 1, (short) ((cellX[playerIndex] * cellWidth) + (offsetX[playerIndex] >> 8)), (short) ((cellY[playerIndex] * cellHeight) + (offsetY[playerIndex] >> 8)), playerIndex);
            game.playTrack(0, false);
        }
    }

    public final void KEYRELEASED(int keyCode) {
        // This swap matches the one used on key press, so the released code can be compared with
        // forcedAction.
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        if (keyCode == forcedAction) {
            forcedAction = 0;
        }
    }

  private final void handleSaveSlotKey(int keyCode) {
    markDirty(0, 0, gridWidth, gridHeight);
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

      markDirty(0, 0, gridWidth, gridHeight);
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

      saveSlot = menuIndex;
      // An occupied slot goes to state 16 without writing anything. An empty slot is saved at once
      // and saveSlot is reset to -1.
      if(game.menuScreen.slotUsed[saveSlot] != 0) {
        gameState = STATE_CONFIRM_OVERWRITE;
      } else {
        game.saveLevel(saveSlot);
        saveSlot = -1;
        gameState = 11;
      }
      markDirty(0, 0, gridWidth, gridHeight);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
    }
  }

  private final void handleSaveDoneKey(int keyCode) {
    markDirty(0, 0, gridWidth, gridHeight);
    needsRedraw = true;

    game.playTrack(1, false);

    gameState = 15;
    game.menuScreen.loadSaveSlots();
    menuIndex = 0;
  }

  private final void handleExitMenuKey(int keyCode) {
    needsRedraw = true;
    if(keyCode == -6) {
      // -6 becomes -10, which none of the arrow codes -1..-4 match, so it reaches the confirm
      // branch.
      keyCode = -10;
    } else if(keyCode == -7) return;

    markDirty(0, 0, gridWidth, gridHeight);
    needsRedraw = true;
    if(super.getGameAction(keyCode) == Canvas.LEFT) {
      game.playTrack(1, false);
      menuIndex = 0;
    } else if(super.getGameAction(keyCode) == Canvas.RIGHT) {
      game.playTrack(1, false);
      menuIndex = 1;
    } else if(keyCode == -7) {
      gameState = 3;
      markDirty(0, 0, gridWidth, gridHeight);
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
        game.notifyDestroyed();
      } else if(menuIndex == 0) {
        gameState = 3;
        markDirty(0, 0, gridWidth, gridHeight);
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
  private final void handleLoadSlotKey(int keyCode) {
    markDirty(0, 0, gridWidth, gridHeight);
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
      markDirty(0, 0, gridWidth, gridHeight);
      needsRedraw = true;
      menuIndex = 0;
      initialized = true;
      game.playTrack(1, false);
    } else if(keyCode == -3
        || keyCode == -4
        || keyCode == -1
        || keyCode == -2) {

    } else if(game.menuScreen.slotUsed[menuIndex] != 0) {
      // Empty slots ignore selection entirely and play no sound.
      saveSlot = menuIndex;
      if(gameState == 25) gameState = STATE_CONFIRM_LOAD;
      else gameState = STATE_CONFIRM_LOAD_AFTER_GAME_OVER;
      markDirty(0, 0, gridWidth, gridHeight);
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
    markDirty(0, 0, gridWidth, gridHeight);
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
      markDirty(0, 0, gridWidth, gridHeight);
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
          markDirty(0, 0, gridWidth, gridHeight);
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
    markDirty(0, 0, gridWidth, gridHeight);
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
          // resumeState holds the state to go back to when the game resumes.
          gameState = resumeState;
          startTime = System.currentTimeMillis();

          markDirty(0, 0, gridWidth, gridHeight);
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
          game.menuScreen.loadSaveSlots();
          markDirty(0, 0, gridWidth, gridHeight);
          needsRedraw = true;
          menuIndex = 0;
          initialized = true;
          break;
        case 3:
          gameState = 25;
          game.menuScreen.loadSaveSlots();
          markDirty(0, 0, gridWidth, gridHeight);
          needsRedraw = true;
          menuIndex = 0;
          initialized = true;
          break;
        case 4:
          gameState = 5;
          markDirty(0, 0, gridWidth, gridHeight);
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
          markDirty(0, 0, gridWidth, gridHeight);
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
   * Directions are 1 up, 6 down, 2 left and 5 right. destCellY is the row and destCellX the
   * column the actor moves to. Up and left move cellY or cellX at once and start the offset near a
   * full cell: with cellHeight 16, up gives (16 - 2) << 8 = 3584. Down and right keep the cell and
   * start the offset at 2 << 8 = 512.
   */
  private final void applyCellMove(byte actor, int direction) {
    switch(direction) {
      case 1:
        destCellY[actor]--;
        offsetY[actor] = (short) (((cellHeight) - 2) << 8);
        cellY[actor]--;
        actorFlags[actor] = 0;
        break;
      case 6:
        destCellY[actor]++;
        offsetY[actor] = 512;
        actorFlags[actor] = 0;
        break;
      case 5:
        destCellX[actor]++;
        offsetX[actor] = 512;
        actorFlags[actor] = 0;
        break;
      case 2:
        destCellX[actor]--;
        offsetX[actor] = (short) (((cellWidth) - 2) << 8);
        cellX[actor]--;
        actorFlags[actor] = 0;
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
          animTick[playerIndex] = animStep[playerIndex] = 0;
          markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]],
              spriteCellHeight[spriteType[playerIndex]]);
        }
        // A move that is out of range or refused by interactTile leaves the actor in place, with
        // actorFlags set to 2.
        if(destCellY[playerIndex] > 0
            && interactTile(playerIndex, destCellX[playerIndex], destCellY[playerIndex] - 1, 1))
          applyCellMove(playerIndex, 1);
        else actorFlags[playerIndex] = 2;
        break;
      case -2:
        redraw = true;
        if(actionState[playerIndex] != 1) {
          actionState[playerIndex] = 1;
          actorFlags[playerIndex] = 3;
          animTick[playerIndex] = animStep[playerIndex] = 0;
          markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]],
              spriteCellHeight[spriteType[playerIndex]]);
        }
        if(destCellY[playerIndex] < 10
            && interactTile(playerIndex, destCellX[playerIndex], destCellY[playerIndex] + 1, 6))
          applyCellMove(playerIndex, 6);
        else actorFlags[playerIndex] = 2;
        break;
      case -3:
        redraw = true;
        if(actionState[playerIndex] != 3) {
          actionState[playerIndex] = 3;
          actorFlags[playerIndex] = 3;
          animTick[playerIndex] = animStep[playerIndex] = 0;
          markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]],
              spriteCellHeight[spriteType[playerIndex]]);
        }
        if(destCellX[playerIndex] > 0
            && interactTile(playerIndex, destCellX[playerIndex] - 1, destCellY[playerIndex], 2))
          applyCellMove(playerIndex, 2);
        else actorFlags[playerIndex] = 2;
        break;
      case -4:
        redraw = true;
        if(actionState[playerIndex] != 2) {
          actionState[playerIndex] = 2;
          actorFlags[playerIndex] = 3;
          animTick[playerIndex] = animStep[playerIndex] = 0;
          markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]],
              cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]],
              spriteCellHeight[spriteType[playerIndex]]);
        }
        if(destCellX[playerIndex] < 8
            && interactTile(playerIndex, destCellX[playerIndex] + 1, destCellY[playerIndex], 5))
          applyCellMove(playerIndex, 5);
        else actorFlags[playerIndex] = 2;
        break;
    }
    return;
  }

  private final void resumePlay() {
    // On levels with flag 0x20, replay the switch sequence unless every switch tile (95..98) already shows 99
    if((LevelData.roomFlags[currentRoom] & 0x20) > 0) {
      byte t = 0, totalBridges = 0;
      for(byte x = 8; x >= 0; --x)
        for(byte y = 10; y >= 0; --y) if((roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y] == 95)
            || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y] == 96)
            || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y] == 97)
            || (roomLayouts[LevelData.layoutOfRoom[currentRoom]][x][y] == 98)) {
          ++totalBridges;
          if((tileMap[x][y] == 99)) ++t;
        }

      // With no switch tiles both counts are 0, so the level goes straight to state 0. Otherwise
      // resetSwitches resets every switch and state 22 runs the 80-tick sequence.
      if(t < totalBridges) {
        resetSwitches(currentRoom);
        nextSwitchIndex = 0;
        gameState = 22;
        switchSequenceTicks = 80;
      } else {
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
      }
    } else {
      switchSequenceTicks = 80;
      gameState = STATE_PLAYING;
    }
  }

  /**
   * Returns the last match in reading order, because the scan runs backwards. On a miss, foundCellX
   * and foundCellY keep their old values.
   */
  private final boolean findCell(int room, int cellType) {
    for(byte x = 8; x >= 0; --x)
      for(byte y = 10; y >= 0; --y)
        if(roomLayouts[LevelData.layoutOfRoom[room]][x][y] == cellType) {
          foundCellX = x;
          foundCellY = y;
          return true;
        }
    return false;
  }

  // Walks through the switch tiles 95..98 in turn, lighting each one up and playing its sound
  private final void tickSwitchReplay() {
    redraw = true;
    --switchSequenceTicks;
    // switchSequenceTicks is decremented before the test, so the first step runs at 60. Order: 60
    // finds 95, 53 lights it as 99 with onCommand(0), 45 sets it back. 44/37/30 do the same for 96,
    // 29/22/15 for 97, and 14/7/0 for 98, with 0 also ending the sequence. Light and reset steps
    // reuse the cell found by the last find step. A switch that is missing ends the sequence early
    // in state 0.
    switch(switchSequenceTicks) {
      case 0:
        tileMap[foundCellX][foundCellY] = 95;
        dirtyCells[foundCellX][foundCellY] = 1;
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
        break;
      case 7:
        tileMap[foundCellX][foundCellY] = 99;

        game.onCommand(3);

        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 14:
        if(findCell(currentRoom, 98)) {
          tileMap[foundCellX][foundCellY] = 95;
          dirtyCells[foundCellX][foundCellY] = 1;
          break;
        }
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
        break;
      case 15:
        tileMap[foundCellX][foundCellY] = 95;
        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 22:
        tileMap[foundCellX][foundCellY] = 99;

        game.onCommand(2);

        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 29:
        if(findCell(currentRoom, 97)) {
          tileMap[foundCellX][foundCellY] = 95;
          dirtyCells[foundCellX][foundCellY] = 1;
          break;
        }
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
        break;
      case 30:
        tileMap[foundCellX][foundCellY] = 95;
        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 37:
        tileMap[foundCellX][foundCellY] = 99;

        game.onCommand(1);

        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 44:
        if(findCell(currentRoom, 96)) {
          tileMap[foundCellX][foundCellY] = 95;
          dirtyCells[foundCellX][foundCellY] = 1;
          break;
        }
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
        break;
      case 45:
        tileMap[foundCellX][foundCellY] = 95;
        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 53:
        tileMap[foundCellX][foundCellY] = 99;

        game.onCommand(0);

        dirtyCells[foundCellX][foundCellY] = 1;
        break;
      case 60:
        if(findCell(currentRoom, 95)) {
          tileMap[foundCellX][foundCellY] = 95;
          dirtyCells[foundCellX][foundCellY] = 1;
          break;
        }
        switchSequenceTicks = 80;
        gameState = STATE_PLAYING;
        break;
      default:
        break;
    }
  }

  /**
   * Bit 0 is reserved when altIndex is not -1. Tiles -99..-90 are first remapped through
   * tileRemap[trialIndex]. Example with no altIndex and flag tiles at (0,3) and (2,5): cursor
   * (2,5) counts only itself, giving bit 0, while cursor (0,3) counts both, giving bit 1. Cursor
   * (-1, -1) skips the scan.
   */
  private final boolean hasFlag(int room, int cursorX, int cursorY) {
    byte t = 0;

    // Each flag-bearing tile owns one bit; counting those from the cursor to the end gives this cell's bit
    int flagIndex = -1;

    if(LevelData.altIndex[room] != -1) ++flagIndex;

    if(cursorX != -1 || cursorY != -1)
      for(int x = 8; x >= 0; --x)
        for(int y = 10; y >= 0; --y) {
          t = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
          if(t >= -99 && t <= -99 + 9) {
            t = (LevelData.trialCodes[trialIndex][t - -99]);
          }

          if(x > cursorX || (x == cursorX && y >= cursorY))
            if(((t >= 110 && t <= 120)
                || (t >= -104 && t <= (-104 + 4))
                || (t >= 40 && t <= 45) || t == 0x002F
                || (t >= 95 && t <= 98) || t == 104
                || (t >= -79 && t <= -68) || t == -67))
              ++flagIndex;
        }
    // When layoutMode[levelIndex] is 1, the word is keyed by map index, so levels sharing a map
    // share bits. Otherwise it is keyed by room.
    if(LevelData.layoutMode[levelIndex] == 1) {
      return (roomTileBits[LevelData.layoutOfRoom[room]] & (1 << flagIndex)) > 0;
    } else {
      return (roomTileBits[room] & (1 << flagIndex)) > 0;
    }
  }

  /**
   * Must number bits exactly as hasFlag and openGatesIfSwitchesDone do, since the tile list and
   * scan order are repeated in each.
   */
  private final void clearFlag(int room, int cursorX, int cursorY) {
    byte t = 0;

    int flagIndex = -1;

    if(LevelData.altIndex[room] != -1) ++flagIndex;

    if(cursorX != -1 || cursorY != -1)
      for(int x = 8; x >= 0; --x)
        for(int y = 10; y >= 0; --y) {
          t = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
          if(t >= -99 && t <= -99 + 9) {
            t = (LevelData.trialCodes[trialIndex][t - -99]);
          }
          if(x > cursorX || (x == cursorX && y >= cursorY))
            if(((t >= 110 && t <= 120)
                || (t >= -104 && t <= (-104 + 4))
                || (t >= 40 && t <= 45) || t == 0x002F
                || (t >= 95 && t <= 98) || t == 104
                || (t >= -79 && t <= -68) || t == -67))
              ++flagIndex;
        }
    if(LevelData.layoutMode[levelIndex] == 1) {
      // The cast to short keeps only bits 0..15.
      roomTileBits[LevelData.layoutOfRoom[room]] = (short) (roomTileBits[LevelData.layoutOfRoom[room]] & ~(1 << flagIndex));
    } else {
      roomTileBits[room] = (short) (roomTileBits[room] & ~(1 << flagIndex));
    }
  }

  /**
   * Counts the switch tiles (95..98 after remapping) whose bit is clear. With no switches both
   * counts are 0 and the barriers open.
   */
  private final void openGatesIfSwitchesDone(short room) {
    byte t = 0;
    int totalButtons = 0;
    int clearedButtons = 0;
    short flags = 0;
    int flagIndex = -1;
    if(LevelData.altIndex[room] != -1) ++flagIndex;

    if(LevelData.layoutMode[levelIndex] == 1) {
      flags = roomTileBits[LevelData.layoutOfRoom[room]];
    } else {
      flags = roomTileBits[room];
    }

    for(int x = 8; x >= 0; --x)
      for(int y = 10; y >= 0; --y) {
        t = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
        if(t >= -99 && t <= -99 + 9) {
          t = (LevelData.trialCodes[trialIndex][t - -99]);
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
              ++clearedButtons;
            }
          }
        }
      }
    // Every switch is in its cleared state: open the barriers
    if(totalButtons == clearedButtons) {
      game.playTrack(2, false);

      for(int x = 8; x >= 0; --x)
        for(int y = 10; y >= 0; --y) if((tileMap[x][y] == 40)) {
          // Tiles 40 and 47 open, becoming 7 on tile set 2 and 0 otherwise, and clear their own
          // bit; each clearFlag call rescans the whole map. Tile 46 becomes 22 and keeps its bit.
          clearFlag(room, x, y);
          if(roomTileSet == 2) tileMap[x][y] = 7;
          else tileMap[x][y] = 0;
          dirtyCells[x][y] = 1;
          redraw = true;
        } else if((tileMap[x][y] == 47)) {
          clearFlag(room, x, y);
          if(roomTileSet == 2) tileMap[x][y] = 7;
          else tileMap[x][y] = 0;
          dirtyCells[x][y] = 1;
          redraw = true;
        } else if((tileMap[x][y] == 46)) {
          tileMap[x][y] = 22;
          dirtyCells[x][y] = 1;
          redraw = true;
        }
    } else {
      // Levels with flag 0x20 play no track 1 sound while switches remain.
      if((LevelData.roomFlags[currentRoom] & 0x20) == 0) game.playTrack(1, false);
    }
  }

  /**
   * Sets every switch bit and shows every switch as 95, putting all switches back in their set
   * state before the sequence replays.
   */
  private final void resetSwitches(short room) {
    byte t = 0;

    int flagIndex = -1;
    short flags = 0;
    if(LevelData.altIndex[room] != -1) ++flagIndex;

    if(LevelData.layoutMode[levelIndex] == 1) {
      flags = roomTileBits[LevelData.layoutOfRoom[room]];
    } else {
      flags = roomTileBits[room];
    }

    for(int x = 8; x >= 0; --x)
      for(int y = 10; y >= 0; --y) {
        t = roomLayouts[LevelData.layoutOfRoom[room]][x][y];
        if(t >= -99 && t <= -99 + 9) {
          t = (LevelData.trialCodes[trialIndex][t - -99]);
        }

        if(((t >= 110 && t <= 120) || (t >= -104 && t <= (-104 + 4))
            || (t >= 40 && t <= 45) || t == 0x002F || (t >= 95 && t <= 98) || t == 104
            || (t >= -79 && t <= -68) || t == -67)) {
          ++flagIndex;
          if(t >= 95 && t <= 98) {
            flags |= (1 << flagIndex);
            tileMap[x][y] = 95;
            dirtyCells[x][y] = 1;
          }
        }
      }

    if(LevelData.layoutMode[levelIndex] == 1) {
      roomTileBits[LevelData.layoutOfRoom[room]] = flags;
    } else {
      roomTileBits[room] = flags;
    }

    game.playTrack(2, false);
  }

    /**
     * Places the actor on the board from its 8.8 pixel position and marks the cells it covers.
     */
    private final void placeEntity(int actor)
    {
        redraw = true;
        final int screenX = pixelX[actor]>>8;
        final int screenY = pixelY[actor]>>8;
        // Positions in pixelX/pixelY are pixels shifted left by 8. Example: pixelX
        // 21<<8, originX 2, cellWidth 8 gives pixel 19, cellX 2, and offsetX 3<<8 = 768.
        cellX[actor] = (byte) ((((pixelX[actor]>>8) - originX) / cellWidth));
        cellY[actor] = (byte) ((((pixelY[actor]>>8) - originY) / cellHeight));
        offsetX[actor] = (short) ((((pixelX[actor]>>8) - originX) % cellWidth)<<8);
        offsetY[actor] = (short) ((((pixelY[actor]>>8) - originY) % cellHeight)<<8);
        // Pixel bounds for the actor. Outside them the actor is dropped by setting its type to -1
        // instead of being marked.
        if (screenX>0 && screenX<maxX && screenY>-32 && screenY<viewHeight)
        {
            // A nonzero pixel offset means the sprite overlaps one more cell, so the marked area
            // is one cell wider or taller.
            markDirty(cellX[actor] - spriteOffsetX[spriteType[actor]],
                         cellY[actor] - spriteOffsetY[spriteType[actor]],
                         spriteCellWidth[spriteType[actor]] +
                         ((offsetX[actor]>>8)==0?0:1),
                         spriteCellHeight[spriteType[actor]]+
                         ((offsetY[actor]>>8)==0?0:1));
        }
        else
        {
            spriteType[actor] = -1;
        }
    }


    /**
     * Advances actor i by one tick: hit handling, movement within a cell, contact with the player,
     * tile triggers on arrival, and bubble hits.
     */
    private final void tickEntity(int i)
    {
        int k;
        if (actionState[i] == 8)
        {
            markDirty(cellX[i] - spriteOffsetX[spriteType[i]],
                         cellY[i] - spriteOffsetY[spriteType[i]],
                         spriteCellWidth[spriteType[i]] +
                         ((offsetX[i]>>8)==0?0:1),
                         spriteCellHeight[spriteType[i]]+
                         ((offsetY[i]>>8)==0?0:1));
            // First stage of a hit, run while hitStage is 0. actorFlags drops to 1, so the
            // second stage below only runs once actorFlags is back at 2 with hitStage at 1.
            if (actorFlags[i] == 2 && hitStage[i] == 0)
            {
                hitStage[i]++;
                actionState[i] = 8;
                actorFlags[i] = 1;
                animTick[i] = (animStep[i] = 0);
                redraw = true;
                drawFlags[i] = 2;
                // hazardDeath is set when the player stepped onto tiles 90 to 92 or 80 to 82. In
                // that case the effect is placed at the player's sprite instead of the actor's
                // cell.
                if (hazardDeath)
                {
                    hazardDeath = false;
                    board.findTile((byte)4, cellX[playerIndex] * cellWidth + offsetX[playerIndex] + originX + drawOffsetXs[0] + (spriteWidths[0]>>1),
                                   cellY[playerIndex] * cellHeight + offsetY[playerIndex] + originY + drawOffsetYs[0]
                                   + (spriteHeights[0]-(spriteHeights[0]>>2)), 0, (byte)11);

                    board.findTile((byte)4, cellX[playerIndex] * cellWidth + offsetX[playerIndex] + originX + drawOffsetXs[0] + (spriteWidths[0]>>1),
                                   cellY[playerIndex] * cellHeight + offsetY[playerIndex] + originY + drawOffsetYs[0]
                                   + (spriteHeights[0]-(spriteHeights[0]>>2)), 0, (byte)11);
                }
                else
                    board.findTile((byte)0, cellX[i] * cellWidth + (offsetX[i]>>8) + 3, cellY[i] * cellHeight + (offsetY[i]>>8) + 10, 0, (byte)0);
                // No life is lost in gameMode 1.
                if (main.gameMode != 1)
                {
                    lives--;
                    handleDeath();
                }
                // At gameDifficulty 0 every hit restores the shield bit.
                if (gameDifficulty == 0)
                    itemBits |= 2;
            }
            else if (actorFlags[i] == 2 && hitStage[i] == 1)
            {
                // Second stage of the hit: restarts through resetLevel with the stored level,
                // direction and totalScore.
                hitStage[i] = 0;
                drawFlags[i] = 1;
                resetLevel(i, levelIndex, startDirection, totalScore);
            }
        }
        else
        {
            // States 5 and 4 are turned into 3 (left) and 2 (right) before any movement happens
            // this tick.
            if (actorFlags[i] == 2 && (actionState[i] == 5 || actionState[i] == 4))
            {
                if (actionState[i] == 5)
                {
                    actionState[i] = 3;
                    animStep[i] = (animTick[i] = 1);
                    redraw = true;
                }
                else
                {
                    actionState[i] = 2;
                    animStep[i] = (animTick[i] = 1);
                    redraw = true;
                }
            }
            else if (invisibleTicks[i] > 0)
            {
                markDirty(cellX[i] - spriteOffsetX[spriteType[i]],
                             cellY[i] - spriteOffsetY[spriteType[i]],
                             spriteCellWidth[spriteType[i]] +
                             ((offsetX[i]>>8)==0?0:1),
                             spriteCellHeight[spriteType[i]]+
                             ((offsetY[i]>>8)==0?0:1));
                redraw = true;
            }
            // Step size in 8.8 fixed point, the same scale as offsetX/offsetY. The player and
            // sprite type 0 always use 768, which is 3 pixels per tick. Other actors look up
            // stepSizeTable by type minus one and their charge level, so spriteType must be at
            // least 1 here.
            short spdrate = (short)((i != playerIndex &&
                spriteType[i] != 0)?stepSizeTable[spriteType[i] - 1][speedMode[i]]:768);
            k = spdrate;
            // The offsets are saved before this tick's movement. At line 273 a zero saved offset
            // means the actor was already resting at the start of the tick. Otherwise it only just
            // reached a cell boundary, so the tile triggers in the else branch run once per
            // arrival, not on every idle tick.
            prevOffsetX[i] = offsetX[i];
            prevOffsetY[i] = offsetY[i];
            if ((actorFlags[i] & 64) <= 0)   //flag 64: knocked out, no longer moves
            {
                // Only one axis moves per tick, and X takes priority. Movement only continues
                // while an offset is nonzero, so starting a step into a neighbouring cell has to
                // set a nonzero offset first.
                if (offsetX[i]>>8 != 0)
                {
                    markDirty(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteCellWidth[spriteType[i]] + 1,
                                 spriteCellHeight[spriteType[i]]);
                    if (cellX[i] < destCellX[i])
                    {
                        if (i == playerIndex)
                            facing = 2; //right

                        // With cellWidth 8 and a step of 768, the offset goes 0x300, 0x600, then
                        // 0x900. At 9 pixels it is at least 8, so it wraps to 0 and the actor
                        // enters the next column.
                        offsetX[i] = (short)(offsetX[i] + k);
                        if ((offsetX[i]>>8) >= cellWidth)
                        {
                            offsetX[i] = 0;
                            cellX[i]++;
                        }
                    }
                    else
                    {
                        if (i == playerIndex)
                            facing = 3; //left

                        // Moving left or up only runs the offset down to zero and clamps there.
                        // cellX and cellY are never decremented on this side.
                        offsetX[i] = (short)(offsetX[i] - k);
                        if ((offsetX[i]>>8) <= 0)
                            offsetX[i] = 0;
                    }
                    redraw = true;
                }
                else if (offsetY[i]>>8 != 0)
                {
                    markDirty(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteCellWidth[spriteType[i]],
                                 spriteCellHeight[spriteType[i]] + 1);
                    if (cellY[i] < destCellY[i])
                    {
                        if (i == playerIndex)
                            facing = 1;

                        offsetY[i] = (short)(offsetY[i] + k);
                        if ((offsetY[i]>>8) >= cellHeight)
                        {
                            offsetY[i] = 0;
                            cellY[i]++;
                        }
                    }
                    else
                    {
                        if (i == playerIndex)
                            facing = 0;
                        offsetY[i] = (short)(offsetY[i] - k);
                        if ((offsetY[i]>>8) <= 0)
                            offsetY[i] = 0;
                    }
                    redraw = true;
                }
            }

            // Contact with the player uses a 16 by 12 pixel box between cell origins plus pixel
            // offsets. It only counts while the player's drawFlags is odd, the player is not in
            // hit state 8, and shieldTicks is 0. Knocked-out actors never hurt.
            if (!dead && i != playerIndex && (drawFlags[playerIndex] & 1) > 0 && actionState[playerIndex] != 8 &&
                shieldTicks[playerIndex] == 0 && (actorFlags[i] & 64) == 0 && abs((cellX[i] * cellWidth + (offsetX[i]>>8)) - (cellX[playerIndex] * cellWidth + (offsetX[playerIndex]>>8))) < 16
                &&
                abs((cellY[i] * cellHeight + (offsetY[i]>>8)) - (cellY[playerIndex] * cellHeight + (offsetY[playerIndex]>>8))) < 12)
            {
                // The shield bit is used up instead of a hit. Setting shieldTicks to 80 blocks
                // further contact and bubble hits for as long as it stays above zero.
                if ((itemBits & 2) > 0)
                {
                    itemBits &= (~2);
                    needsRedraw = true;
                    shieldTicks[playerIndex] = 80;
                }
                else
                {
                    respawnPending = true;
                    scoreTransferTicks = 127;
                    actionState[playerIndex] = 8;
                    actorFlags[playerIndex] = 1;
                    animTick[playerIndex] = (animStep[playerIndex] = 0);
                    redraw = true;
                }
            }

            if (offsetX[i]>>8 == 0 && offsetY[i]>>8 == 0)  //not moving within a cell
            {
                // A resting actor with actorFlags 2 is not marked, unless the player's shieldTicks
                // is above zero.
                if (actorFlags[i] != 2 || shieldTicks[playerIndex] > 0)
                    markDirty(cellX[i] - spriteOffsetX[spriteType[i]],
                                 cellY[i] - spriteOffsetY[spriteType[i]],
                                 spriteCellWidth[spriteType[i]],
                                 spriteCellHeight[spriteType[i]]);
                if (prevOffsetX[i]>>8 == 0 && prevOffsetY[i]>>8 == 0)
                {
                    if (actorFlags[i] == 2)
                    {
                        if (offsetX[i]>>8 == 0 && offsetY[i]>>8 == 0)
                        {
                            if (i == playerIndex)
                            {
                                if (!dead && (tileMap[cellX[i]][cellY[i]] == 90 ||
                                    tileMap[cellX[i]][cellY[i]] == 91 ||
                                    tileMap[cellX[i]][cellY[i]] == 92 ||
                                    tileMap[cellX[i]][cellY[i]] == 80 ||
                                    tileMap[cellX[i]][cellY[i]] == 81 ||
                                    tileMap[cellX[i]][cellY[i]] == 82))
                                {
                                    actionState[playerIndex] = 8;
                                    actorFlags[playerIndex] = 1;
                                    animTick[playerIndex] = (animStep[playerIndex] = 0);
                                    redraw = true;
                                    respawnPending = true;
                                    hazardDeath = true;
                                }
                                // at a board edge: move on and run the action with a temporary forced value, then restore it
                                else if (cellY[i] == 0 && actionState[i] == 0 &&
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                                {
                                    // forcedAction is -1 to -4 only for the duration of
                                    // updateMoves, one value per edge, and is restored
                                    // afterwards.
                                    leaveRoom(actionState[i]);
                                    int savedAction = forcedAction;
                                    forcedAction = -1;
                                    updateMoves();
                                    forcedAction = savedAction;
                                }
                                else if (cellY[i] == 10 && actionState[i] == 1 &&
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                                {
                                    leaveRoom(actionState[i]);
                                    int savedAction = forcedAction;
                                    forcedAction = -2;
                                    updateMoves();
                                    forcedAction = savedAction;
                                }
                                else if (cellX[i] == 0 && actionState[i] == 3 &&
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                                {
                                    int savedAction = forcedAction;
                                    leaveRoom(actionState[i]);
                                    forcedAction = -3;
                                    updateMoves();
                                    forcedAction = savedAction;
                                }
                                else if (cellX[i] == 8 && actionState[i] == 2 &&
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                                {
                                    int savedAction = forcedAction;
                                    leaveRoom(actionState[i]);
                                    forcedAction = -4;
                                    updateMoves();
                                    forcedAction = savedAction;
                                }
                            }
                        }
                        else if (tileMap[cellX[i]][cellY[i]] == 90 ||
                            tileMap[cellX[i]][cellY[i]] == 91 ||
                            tileMap[cellX[i]][cellY[i]] == 92 ||
                            tileMap[cellX[i]][cellY[i]] == 80 ||
                            tileMap[cellX[i]][cellY[i]] == 81 ||
                            tileMap[cellX[i]][cellY[i]] == 82)
                        {
                            board.findTile((byte)4, cellX[i] * cellWidth + offsetX[i] + originX + drawOffsetXs[spriteType[i]] + (spriteWidths[spriteType[i]]>>1),
                                           cellY[i] * cellHeight + offsetY[i] + originY + drawOffsetYs[spriteType[i]]
                                           + (spriteHeights[spriteType[i]]-(spriteHeights[spriteType[i]]>>2)), 0, (byte)11);
                            spriteType[i] = -1;
                        }
                    }
                }
                else
                {
                    if (actorFlags[i] != 2 && actorFlags[i] != 1)
                        actorFlags[i] = 2;
                    redraw = true;
                    if (i == playerIndex)
                    {
                        collectItemsAt(i);
                        // Tile 95 becomes 99 once it is taken. If roomFlags bit 32 is set, the
                        // tiles must be taken in order. Layer values 95 to 98 must match
                        // nextSwitchIndex 0 to 3, and each one fires onCommand with that index.
                        if (tileMap[cellX[i]][cellY[i]] == 95)
                        {
                            if ((LevelData.roomFlags[currentRoom] & 32) > 0)
                            {
                                if ((roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] == 95 && nextSwitchIndex == 0) ||
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] == 96 && nextSwitchIndex == 1) ||
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] == 97 && nextSwitchIndex == 2) ||
                                    (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] == 98 && nextSwitchIndex == 3))
                                {
                                    switch (nextSwitchIndex) {case 0: game.onCommand(0);break;
                                                              case 1: game.onCommand(1);break;
                                                              case 2: game.onCommand(2);break;
                                                              case 3: game.onCommand(3);break;
                                                              default: break;
                                    }
                                    nextSwitchIndex++;
                                    tileMap[cellX[i]][cellY[i]] = 99;
                                    clearFlag(currentRoom, cellX[i], cellY[i]);
                                    openGatesIfSwitchesDone(currentRoom);
                                }
                                else
                                {
                                    // Taking a tile out of order restores the flags, restarts the
                                    // sequence at 0 and switches to gameState 22.
                                    resetSwitches(currentRoom);
                                    nextSwitchIndex = 0;
                                    gameState = 22;
                                    switchSequenceTicks = 80;
                                }
                            }
                            else
                            {
                                tileMap[cellX[i]][cellY[i]] = 99;
                                clearFlag(currentRoom, cellX[i], cellY[i]);
                                openGatesIfSwitchesDone(currentRoom);
                            }
                        }
                        else if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] == 126)
                            finishLevel();
                        else if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] >= -99 &&
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] <= -90)
                        {
                            if (LevelData.trialCodes[trialIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-99)] == 126)
                                finishLevel();
                            else if (LevelData.trialCodes[trialIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-99)] >= -79 &&
                                LevelData.trialCodes[trialIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-99)] <= -68 &&
                                hasFlag(currentRoom, cellX[i], cellY[i]))
                            {
                                // Dialog index is the value plus 89. Example: -75 gives entry 14.
                                dialogText = LevelData.dialogTexts[levelIndex][LevelData.trialCodes[trialIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-99)] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][LevelData.trialCodes[trialIndex][roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-99)] - (-89)] != 0;
                                dialogNextPos = startDialog(0);
                                clearFlag(currentRoom, cellX[i], cellY[i]);
                            }
                        }
                        else if (tileMap[cellX[i]][cellY[i]] == 107 ||
                            tileMap[cellX[i]][cellY[i]] == 108)
                        {
                            // Arrow tiles 107 and 108: each pair of layer values selects one
                            // direction, 0 up, 1 down, 3 left and 2 right, and sets gameState 21.
                            switch (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]])
                            {
                            case -112:
                            case -111:
                                gameState = 21;
                                leaveRoom(0);
                                break;
                            case -110:
                            case -109:
                                gameState = 21;
                                leaveRoom(1);
                                break;
                            case -108:
                            case -107:
                                gameState = 21;
                                leaveRoom(3);
                                break;
                            case -106:
                            case -105:
                                gameState = 21;
                                leaveRoom(2);
                                break;
                            default:
                                break;
                            }
                        }
                        else if (!dead && (tileMap[cellX[i]][cellY[i]] == 90 ||
                            tileMap[cellX[i]][cellY[i]] == 91 ||
                            tileMap[cellX[i]][cellY[i]] == 92))
                        {
                            actionState[playerIndex] = 8;
                            actorFlags[playerIndex] = 1;
                            animTick[playerIndex] = (animStep[playerIndex] = 0);
                            redraw = true;
                            respawnPending = true;
                            hazardDeath = true;
                        }
                        else if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] >= -89 &&
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] <= -80)
                        {
                            // Dialog index is the value plus 89, giving 0 to 9. It is not shown
                            // when the cell above holds 106.
                            if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i] - 1] != 106)
                            {
                                dialogText = LevelData.dialogTexts[levelIndex][
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-89)] != 0;
                                dialogNextPos = startDialog(0);
                            }
                        }
                        else if (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] >= -79 &&
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] <= -68)
                        {
                            // One-shot dialog: the cell's flag is cleared after showing, so it
                            // does not open again.
                            if (hasFlag(currentRoom, cellX[i], cellY[i]))
                            {
                                dialogText = LevelData.dialogTexts[levelIndex][
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-89)];
                                dialogSkippable = LevelData.dialogSkipFlags[levelIndex][
                                    roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] - (-89)] != 0;
                                dialogNextPos = startDialog(0);
                                clearFlag(currentRoom, cellX[i], cellY[i]);
                            }
                        }
                        else if (cellY[i] == 0 && actionState[i] == 0 &&
                            (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                            leaveRoom(actionState[i]);
                        else if (cellY[i] == 10 && actionState[i] == 1 &&
                            (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                            leaveRoom(actionState[i]);
                        else if (cellX[i] == 0 && actionState[i] == 3 &&
                            (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                            leaveRoom(actionState[i]);
                        else if (cellX[i] == 8 && actionState[i] == 2 &&
                            (roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] < -112 ||
                            roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[i]][cellY[i]] > -105))
                            leaveRoom(actionState[i]);
                    }
                    else if (tileMap[cellX[i]][cellY[i]] == 90 ||
                        tileMap[cellX[i]][cellY[i]] == 91 ||
                        tileMap[cellX[i]][cellY[i]] == 92)
                    {
                        board.findTile((byte)4, cellX[i] * cellWidth + offsetX[i] + originX + drawOffsetXs[spriteType[i]] + (spriteWidths[spriteType[i]]>>1),
                                       cellY[i] * cellHeight + offsetY[i] + originY + drawOffsetYs[spriteType[i]]
                                       + (spriteHeights[spriteType[i]]-(spriteHeights[spriteType[i]]>>2)), 0, (byte)11);
                        spriteType[i] = -1;
                    }
                }
            }

            int pbox1X = cellX[i] * cellWidth + (offsetX[i]>>8);
            int pbox1Y = cellY[i] * cellHeight + (offsetY[i]>>8);

            // A bubble with state -1 is spent. Each live bubble hits at most one actor, because it
            // is marked spent right after its first hit.
            for (int x = bubbleCount - 1; x >= 0; x--)
            {
                // The hit box is 12 by 9 pixels. Actors that are raised, moving, knocked out, or
                // on an even drawFlags are not hit. A bubble never hits the actor recorded in its
                // bubbleOwner entry.
                if (bubbleState[x] != -1)
                    if (shieldTicks[i] == 0 && invisibleTicks[i] == 0 && (actorFlags[i] & 64) == 0 && bubbleOwner[x] != i && abs(pbox1X - bubbleX[x]) < 12 && abs(pbox1Y - bubbleY[x]) < 9 &&
                        (drawFlags[i] & 1) > 0)
                    {
                        board.findTile((byte)5,
                                       cellX[i] * cellWidth + (offsetX[i]>>8) + (spriteWidths[spriteType[i]]>>1) + drawOffsetXs[spriteType[i]] + originX,
                                       cellY[i] * cellHeight + (offsetY[i]>>8) + (spriteHeights[spriteType[i]]>>1) + drawOffsetYs[spriteType[i]] + originY,
                                       90,
                                       (byte)14
                                       );
                        if (i == playerIndex && !dead)
                        {
                            if ((itemBits & 2) > 0)
                            {
                                itemBits &= (~2);
                                needsRedraw = true;
                                shieldTicks[playerIndex] = 80;
                            }
                            else
                            {
                                respawnPending = true;
                                actionState[playerIndex] = 8;
                                actorFlags[playerIndex] = 1;
                                animTick[playerIndex] = (animStep[playerIndex] = 0);
                                redraw = true;
                            }
                        }
                        else if (i != playerIndex && spriteType[i] != 1)
                        {
                            // Only bubbles whose bubbleOwner entry is the player count as kills
                            // and add 100 to pendingPoints.
                            if (bubbleOwner[x] == playerIndex)
                            {
                                kills++;
                                pendingPoints += 100;
                            }
                            // Flag 64 stops movement, contact damage and any further bubble hits
                            // for this actor.
                            actorFlags[i] |= 64;
                            stunTicks[i] = 80;
                            redraw = true;
                            game.playTrack(3, false);
                        }
                        else if (i != playerIndex && spriteType[i] == 1)
                        {
                            actorFlags[i] |= 64;
                            stunTicks[i] = 60;
                            redraw = true;
                        }
                        scoreTransferTicks = 127;
                        bubbleState[x] = -1;
                    }
            }
        }
    }               // shows "D" instead of the lives count

    /**
     * Scan the 16 item slots for any item lying on the cell of the given
     * actor, and apply its effect / remove it.
     *
     * @param actor actor index into cellX/cellY
     */
    private final void collectItemsAt(int actor) {
        // Scans every slot without stopping at the first match, so all items on the same cell are
        // taken in one call.
        for (int k = 15; k >= 0; --k) {
            if (itemKinds[k] == -1) continue;                       // slot empty
            if (cellX[actor] != itemCellX[k]) continue;
            if (cellY[actor] != itemCellY[k]) continue;

            switch (itemKinds[k]) {
                case 0: case 1: case 2:
                    ++pickup20Count;
                    needsRedraw = true;   // HUD update
                    pendingPoints += 20;
                    game.onCommand(4);    // pickup sound/effect
                    itemKinds[k] = -1;
                    clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    // 127 is the largest byte value; it starts the bonus transfer in transferBonus.
                    scoreTransferTicks = 127;
                    break;

                case 3: case 4: case 7: case 9:
                    scoreTransferTicks = 127;
                    ++pickup50Count;
                    pendingPoints += 50;
                    game.onCommand(4);
                    itemKinds[k] = -1;
                    clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    break;

                case 5:
                    needsRedraw = true;
                    // Each special item owns one itemBits bit and is picked up only if that bit is
                    // still clear. A second copy stays on the board and only sets needsRedraw.
                    if ((itemBits & 0x02) == 0) {
                        itemBits |= 0x02;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 6:
                    needsRedraw = true;
                    if ((itemBits & 0x80) == 0) {
                        itemBits |= 0x80;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 8:
                    needsRedraw = true;
                    if ((itemBits & 0x01) == 0) {
                        itemBits |= 0x01;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 10:
                    scoreTransferTicks = 127;
                    // Adds a life but no score; scoreTransferTicks 127 still keeps transferBonus
                    // requesting HUD redraws.
                    ++lives;
                    game.onCommand(4);
                    itemKinds[k] = -1;
                    clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    break;

                case 11:
                    needsRedraw = true;
                    if ((itemBits & 0x04) == 0) {
                        itemBits |= 0x04;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 12:
                    needsRedraw = true;
                    if ((itemBits & 0x08) == 0) {
                        itemBits |= 0x08;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 13:
                    needsRedraw = true;
                    if ((itemBits & 0x10) == 0) {
                        itemBits |= 0x10;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 14:
                    needsRedraw = true;
                    if ((itemBits & 0x20) == 0) {
                        itemBits |= 0x20;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 15:
                    needsRedraw = true;
                    if ((itemBits & 0x40) == 0) {
                        itemBits |= 0x40;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                case 16:
                    needsRedraw = true;
                    // 0x100 does not fit in a byte, which is why itemBits is a short.
                    if ((itemBits & 0x100) == 0) {
                        itemBits |= 0x100;
                        game.onCommand(4);
                        itemKinds[k] = -1;
                        clearFlag(currentRoom, cellX[actor], cellY[actor]);
                    }
                    break;

                default:
                    // Unknown type - ignore
                    break;
            }
        }
    }

    private final void transferBonus() {
        // A negative scoreTransferTicks means no bonus transfer is running, so only the gameMode 1
        // HUD keeps asking for redraws.
        if (scoreTransferTicks < 0) {
            if (main.gameMode == 1) {
                needsRedraw = true;
            }
            return;
        }

        needsRedraw = true;

        // Moves the pending bonus into totalScore at 10 points per tick. For example, a 50-point
        // pickup drains in 5 ticks, then the else branch ends the transfer.
        if (pendingPoints > 0) {               // bonus left to transfer?
            if (pendingPoints > 0) {
                // A remainder below 10 is not subtracted, but 10 is still added to totalScore.
                if (pendingPoints >= 10) {
                    pendingPoints -= 10;
                }
                totalScore += 10;
                // At the 999999 cap the displayed score is clamped and any bonus still pending is
                // dropped.
                if (totalScore >= 999999) {
                    totalScore = 999999;
                    pendingPoints = 0;
                }
            }
        } else {
            // Set to 0 so that the decrement below leaves -1 and the next tick returns early.
            scoreTransferTicks = 0;
        }

        // Decrement alarm level every tick
        --scoreTransferTicks;
    }

    private final void drawHudTime(Graphics g) {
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

        g.drawString(game.menuScreen.formatDuration(levelTimeMs),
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
        if (main.gameMode == 0 || main.gameMode == 2) {
            // Lives count and its icon
            g.drawString("x " + (dead
                            ? "D"
                            : String.valueOf(lives)),
                    getWidth() - 4, 1,
                    Graphics.TOP | Graphics.RIGHT);

            g.drawString("Score " + String.valueOf(totalScore),
                    4, 1,
                    Graphics.TOP | Graphics.LEFT);
            // The lives icon is the top 10 px of the sheet, placed at a fixed x of 142 whatever
            // the screen width.
            g.setClip(142, 2, 10, 10);
            g.drawImage(hudIcons, 142, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(game.menuScreen.formatDuration(levelTimeMs),
                    getWidth() - 4, 1,
                    Graphics.TOP | Graphics.RIGHT);
            g.drawString("Score " + String.valueOf(totalScore),
                    4, 1,
                    Graphics.TOP | Graphics.LEFT);
        }


        // ----- Collected item icons -----
        if ((itemBits & 0x02) > 0) {
            g.setClip(iconX, 2, 10, 10);
            // The icon sheet is a vertical strip of 10 px icons. Drawing it at a negative y inside
            // a 10x10 clip at y=2 shows one icon; y -8 shows sheet rows 10..19.
            g.drawImage(hudIcons, iconX, -8, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x80) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x12, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x40) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x4E, Graphics.TOP | Graphics.LEFT);
            // This icon advances iconX by 11 where the others use 10.
            iconX += 11;
        }
        if ((itemBits & 0x100) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x58, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x01) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x1C, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x04) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x26, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x08) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x30, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x10) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x3A, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }
        if ((itemBits & 0x20) > 0) {
            g.setClip(iconX, 2, 10, 10);
            g.drawImage(hudIcons, iconX, -0x44, Graphics.TOP | Graphics.LEFT);
            iconX += 10;
        }

        if (gameState == 2 || gameState == 1) {
            // ----- Game board -----
            drawBoard(g);

            // Clear dirtyCells for the next frame
            for (int col = 0; col < 9; ++col)
                for (int row = 0; row < 11; ++row)
                    dirtyCells[col][row] = 0;

            drawForegroundTiles(g);

            // ----- Translucent dark overlay over the whole screen -----
            g.setClip(0, 0, getWidth(), getHeight());
            // ARGB black with alpha 0x7A (122 of 255), darkening the whole screen by about half.
            KeyMapCanvas.createImageDrawer(g)
                    .copyPixels(new int[]{0, getWidth(), getWidth(), 0}, 0,
                    new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 0x7A000000);
        }

    }

    private final void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    private final void advanceAnimation(int i) {
        // Flag value 2 marks a play-once animation that has reached its last frame; it stays
        // frozen there.
        if (actorFlags[i] == 2) return;               // finished
        // While bit 0x40 is set, animation is paused and stunTicks counts down. When it reaches 0
        // the bit is cleared and the remaining flags again decide looping.
        if ((actorFlags[i] & 0x40) > 0) {            // special effect
            if (--stunTicks[i] == 0) {
                actorFlags[i] &= ~0x40;
            }
            return;
        }

        ++animTick[i];
        // animTick counts ticks within the current frame. The frame advances only once the
        // count exceeds the animFrameDelay entry, so an entry of n holds each frame for n+1 ticks.
        if (animTick[i] > animFrameDelay[spriteType[i]][actionState[i]]) {
            animTick[i] = 0;
            ++animStep[i];
            if (animStep[i] >= animLengths[spriteType[i]][actionState[i]]) {
                // Flags 0 loop back to frame 0. Any other value plays once, steps back to the last
                // valid frame and marks the actor finished.
                if (actorFlags[i] == 0) {
                    animStep[i] = 0;       // loop
                } else {
                    --animStep[i];
                    actorFlags[i] = 2;       // stop after last frame
                }
            }
            // Set only when the frame index changes, not on every tick.
            redraw = true;
        }
    }

    private final void setSelectionColor(Graphics g, int idx) {
        // The selected entry is drawn red and all others yellow.
        if (menuIndex == idx) g.setColor(0xFF1111);
        else g.setColor(0xFFFF11);
    }

/**
 * Paints one frame. Each non-playing state draws its own screen, refreshes the soft-key text and
 * returns early. Only the playing state falls through to the board, effects, actors, entities, HUD
 * and dialog box. Every path ends by comparing the soft-key labels with the last ones drawn.
 */
public final void paint(Graphics graphics) {

        // Scans the top two rows of every column (9 columns by rows 0 and 1). Any non-zero
        // dirtyCells cell there forces the HUD band to be repainted this frame.
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < 2; j++) {
                if (dirtyCells[i][j] != 0) {
                    needsRedraw = true;
                }
            }
        }

        if (needsRedraw) {
            // Marks the whole top band (9 columns by 2 rows) as dirty, so the later isAnyDirty
            // checks repaint effects and actors lying under it.
            markDirty(0, 0, gridWidth, 2);
        }

        // Both labels start each frame as "". A state that sets no label therefore shows blank
        // soft keys. A state that does set one overrides these blanks further down.
        game.menuScreen.rightText    = "";
        game.menuScreen.leftText     = "";
        // While playing, "Pause" is offered only when no dialog is open. With a dialog open the
        // label is set to "" instead.
        if (gameState == STATE_PLAYING && !dialogActive) {
            game.menuScreen.setSelectLabel(graphics, "Pause");

        }
        else if (gameState == STATE_PLAYING && dialogActive) {
            game.menuScreen.setSelectLabel(graphics, "");
        }




        // States 19 and 21 return before the one-shot clearScreen below. A pending clear is
        // therefore kept until a later frame reaches it.
        if (gameState == 19) {
            drawRoomTransition(graphics);
            // Requests another paint on the next pass. Only states 19 and 21 set this flag here.
            redraw = true;
            // Label change detection: a null label is skipped, and a label equal to the last one
            // drawn leaves its flag alone. The changed flags are only ever set in this method,
            // never cleared. While either flag stays true, both labels are passed to CommandBar
            // on every frame.
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                // With swapped soft keys the right text goes in the first slot, mirroring the
                // labels onto the opposite keys.
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 21) {
            drawWarpTransition(graphics);
            redraw = true;
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        // One-shot clear: it runs once after initialized is set and is then disarmed. It runs
        // before every state screen below, so each one is painted on a cleared canvas.
        if (initialized) {
            clearScreen(graphics);
            initialized = false;
        }

        if (gameState == 2) {
            drawLevelIntro(graphics);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 29) {
            drawIntroStory(graphics);
            // The continue label is set only on the frame where countdown is exactly 100. On
            // other values the label keeps the "" assigned at the top.
            if (countdown == 100) {
                game.menuScreen.setSelectLabel(graphics, TextStrings.continueLabel);
            }

            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 1) {
            drawLevelSummary(graphics);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 14) {
            try { drawWinScreen(graphics); } catch (IOException e) { e.printStackTrace(); }
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 4) {
            // Sets bit 1 of redrawFlags and keeps the other bits, before the help page for
            // menuIndex is drawn.
            game.menuScreen.redrawFlags |= 2;
            game.menuScreen.drawHelpPage(graphics, menuIndex);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 5) {
            // Menu overlays first reset the clip to the whole canvas and blit backBuffer, so the
            // menu is drawn over a stored image rather than the live board.
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Title shadow: the text is drawn in black 1 px right and 1 px down, then in yellow at
            // (88, 5), giving a drop shadow. The same pattern repeats for every title in this
            // method.
            graphics.setColor(0x00000000);
            graphics.drawString("Options", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Options", 88, 5, Graphics.HCENTER | Graphics.TOP);
            // Shifts everything drawn after this on this Graphics object up by 20 px. For example,
            // the option drawn at y 70 lands at 50. The shift stays in effect for the rest of this
            // call, because nothing undoes it.
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            String soundLabel = game.soundEnabled ? "Sound: On" : "Sound: Off";
            game.menuScreen.drawShadowedText(graphics, soundLabel, 88, 55 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.setBackLabel(graphics);
            setSelectionColor(graphics, menuIndex);
            game.menuScreen.setSelectLabel(graphics, "Select");
            // The cursor sprite is a vertical strip of frames. The clip is one frame in size, and
            // the image is shifted up by frame * spriteHeights[0], so only that frame shows.
            // cursorAnimTick >> 2 holds each frame for 4 ticks: cursorAnimTick 9 selects entry 2 of
            // animFrames[0][1].
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 3) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("GAME PAUSED", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("GAME PAUSED", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Pause menu rows are 20 px apart, from y 55 to 175 before the shift. menuIndex 0 to 6
            // maps to these seven entries in order.
            game.menuScreen.drawShadowedText(graphics, "Continue", 88, 55, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.drawShadowedText(graphics, "Help", 88, 55 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.menuScreen.drawShadowedText(graphics, "Save Game", 88, 75 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 2);
            game.menuScreen.drawShadowedText(graphics, "Load Game", 88, 95 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 3);
            game.menuScreen.drawShadowedText(graphics, "Options", 88, 115 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 4);
            game.menuScreen.drawShadowedText(graphics, "Quit to Menu", 88, 135 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 5);
            game.menuScreen.drawShadowedText(graphics, "Quit Game", 88, 155 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 6);
            game.menuScreen.setSelectLabel(graphics, "Select");
            // The cursor y is 57 + menuIndex * 20 - 15 before the translate. For example,
            // menuIndex 2 gives 82, drawn at 62 on screen.
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20 - 15, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - 15 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 6) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("GAME OVER", 89, 26, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("GAME OVER", 88, 25, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Game-over rows start at 70 and step by 20, for menuIndex 0 to 2.
            game.menuScreen.drawShadowedText(graphics, "Restart Level", 88, 55 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.drawShadowedText(graphics, "Load Game", 88, 75 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.menuScreen.drawShadowedText(graphics, "Quit to Menu", 88, 95 + 15, Graphics.HCENTER | Graphics.TOP, menuIndex == 2);
            game.menuScreen.setSelectLabel(graphics, "Select");
            graphics.setClip(16 + 1, 56 + 1 + menuIndex * 20, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1, 56 + 1 + menuIndex * 20 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (15 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Save Game", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Save Game", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            // The three save slots are 40 px apart, at y 56, 96 and 136 before the 20 px shift.
            // The byte argument is the slot number, 0 to 2.
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 0, 32, 56, 0, menuIndex == 0);
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 1, 32, 96, 0, menuIndex == 1);
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 2, 32, 136, 0, menuIndex == 2);
            game.menuScreen.setBackLabel(graphics);
            game.menuScreen.setSelectLabel(graphics, "Select");
            setSelectionColor(graphics, menuIndex);
            // A cursor is drawn only for slot rows 0 to 2. A menuIndex of 3 or more gets no
            // sprite, which keeps the clip and image off the slot layout.
            if (menuIndex < 3) {
                // Save cursor y is 48 + menuIndex * 40. For example, slot 1 gives 88, which is 68
                // on screen.
                graphics.setClip(8, 48 + menuIndex * 40, spriteWidths[0], spriteHeights[0]);
                graphics.drawImage(actorSheets[0], 8, 48 + menuIndex * 40 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            }

            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (25 == gameState || 26 == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Load Game", 89, 6, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Load Game", 88, 5, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 0, 32, 56, 0, menuIndex == 0);
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 1, 32, 96, 0, menuIndex == 1);
            game.menuScreen.drawSaveSlotEntry(graphics, (byte) 2, 32, 136, 0, menuIndex == 2);
            game.menuScreen.setSelectLabel(graphics, "Select");
            game.menuScreen.setBackLabel(graphics);
            setSelectionColor(graphics, menuIndex);
            if (menuIndex < 3) {
                // The load screen places its cursor 4 px higher than the save screen, at 44 +
                // menuIndex * 40, over the same slot rows.
                graphics.setClip(8, 44 + menuIndex * 40, spriteWidths[0], spriteHeights[0]);
                graphics.drawImage(actorSheets[0], 8, 44 + menuIndex * 40 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            }

            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (STATE_CONFIRM_OVERWRITE == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            // The parentheses make saveSlot + 1 an integer sum before concatenation, so slot 0
            // reads "Slot 1". Without them the text would read "Slot 01".
            graphics.drawString("Overwrite Slot " + (saveSlot + 1), 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Overwrite Slot " + (saveSlot + 1), 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.menuScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.menuScreen.setSelectLabel(graphics, "Select");
            // Yes/No cursor moves sideways: x is 17 for No (menuIndex 0) and 17 + 76 = 93 for Yes
            // (menuIndex 1). y is fixed at 107 before the shift.
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (STATE_CONFIRM_LOAD == gameState || STATE_CONFIRM_LOAD_AFTER_GAME_OVER == gameState) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Current Data", 89, 29, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Current Data", 88, 28, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00000000);
            graphics.drawString("Will Be Lost!", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Will Be Lost!", 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.menuScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.menuScreen.setSelectLabel(graphics, "Select");
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        if (gameState == 13) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Do you really", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Do you really", 88, 48, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00000000);
            graphics.drawString("want to Quit?", 89, 65, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("want to Quit?", 88, 64, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, -20);
            game.menuScreen.drawShadowedText(graphics, "No", 48, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 0);
            game.menuScreen.drawShadowedText(graphics, "Yes", 128, 100 + 20, Graphics.HCENTER | Graphics.TOP, menuIndex == 1);
            game.menuScreen.setSelectLabel(graphics, "Select");
            graphics.setClip(16 + 1 + menuIndex * 76, 107, spriteWidths[0], spriteHeights[0]);
            graphics.drawImage(actorSheets[0], 16 + 1 + menuIndex * 76, 107 - animFrames[0][1][cursorAnimTick >> 2] * spriteHeights[0], Graphics.TOP | Graphics.LEFT);
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        // The save confirmation has no translate and no cursor. Only the label "Select" is
        // offered.
        if (gameState == 11) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(game.menuScreen.backBuffer, 0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(0x00000000);
            graphics.drawString("Save Successful", 89, 49, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x00FFFF11);
            graphics.drawString("Save Successful", 88, 48, Graphics.HCENTER | Graphics.TOP);
            game.menuScreen.setSelectLabel(graphics, "Select");
            if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
                game.menuScreen.prevLeftText = game.menuScreen.leftText;
                game.menuScreen.leftTextChanged = true;
            }

            if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
                game.menuScreen.prevRightText    = game.menuScreen.rightText;
                game.menuScreen.rightTextChanged = true;
            }

            if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
                if (game.menuScreen.softKeysSwapped) {
                    CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
                } else {
                    CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
                }

            }
            return;
        }

        // Playing state: the board goes down first, and each later layer is painted on top of it
        // in this order.
        drawBoard(graphics);
        // 20 effect slots. Kind -1 is an empty slot, and kinds 99 to 103 are never drawn by this
        // loop.
        for (int i = 0; i < 20; i++) {
            if (effectKind[i] == -1 || effectKind[i] == 99 || effectKind[i] == 103 || effectKind[i] == 102 || effectKind[i] == 101 || effectKind[i] == 100) {
                continue;
            }

            // Effects are drawn only where the cell has been marked dirty for this frame. Other
            // slots are left to what the board already shows.
            if (!isAnyDirty(effectCellX[i], effectCellY[i], 1, 1)) {
                continue;
            }

            // Kinds 0, 2 and 3 use 18 px frame rows, stacked vertically in cellImages[kind]. The
            // clip spans the full canvas width but only 18 px of height from the cell's top edge.
            // effectCellX is the horizontal index and effectCellY the vertical one.
            if (effectKind[i] == 0 || effectKind[i] == 2 || effectKind[i] == 3) {
                graphics.setClip(0, effectCellY[i] * cellHeight + originY, getWidth(), 18);
                graphics.drawImage(cellImages[effectKind[i]], effectCellX[i] * cellWidth + originX, effectCellY[i] * cellHeight - effectFrame[i] * 18 + originY, 0);
                continue;
            }

            // Kind 1 is drawn only where cellVisibility has 1 at that cell. Its 22 x 25 frame
            // starts 7 px above the cell, so it reaches into the row above.
            if (effectKind[i] == 1 && cellVisibility[effectCellX[i]][effectCellY[i]] == 1) {
                graphics.setClip(effectCellX[i] * cellWidth + originX, effectCellY[i] * cellHeight + originY - 7, 22, 25);
                graphics.drawImage(cellImages[effectKind[i]], effectCellX[i] * cellWidth + originX, effectCellY[i] * cellHeight - 7 - effectFrame[i] * 25 + originY, 0);
            }
        }

        // 16 actor slots, walked from 15 down to 0 so lower slots are painted last and end up on
        // top. Kind -1 marks an empty slot.
        for (int i = 15; i >= 0; i--) {
            if (itemKinds[i] != -1 && isAnyDirty(itemCellX[i], itemCellY[i], 1, 1)) {
                graphics.setClip(itemCellX[i] * cellWidth + originX, itemCellY[i] * cellHeight + originY, cellWidth, cellHeight);
                // pickupSheet holds one cell-sized frame per kind, stacked vertically. Kind k is
                // shown by shifting the sheet up by k * cellHeight: kind 3 with cellHeight 18
                // shifts it up 54 px.
                graphics.drawImage(pickupSheet, itemCellX[i] * cellWidth + originX, itemCellY[i] * cellHeight + originY - cellHeight * (itemKinds[i] == 16 ? 16 : itemKinds[i]), 0);
            }
        }

        // Entities are sorted before drawing, so their draw order follows the order sortSlots
        // leaves in drawKinds and drawIndices. Both arrays are read pairwise up to
        // entityCount.
        sortSlots();
        for (int i = 0; i < entityCount; i++) {
            // Entries of kind emptyDrawKind are skipped. Only bubble and piece entries are drawn,
            // and any other kind is ignored.
            if (drawKinds[i] == emptyDrawKind) {
                continue;
            }

            if (drawKinds[i] == bubbleDrawKind) {
                drawBubble(graphics, drawIndices[i]);
                continue;
            }

            if (drawKinds[i] == actorDrawKind) {
                // A piece is drawn with its own animation frame, looked up through the entity
                // index rather than the loop position.
                drawPieceFrame(graphics, drawIndices[i], drawFlags[drawIndices[i]]);
            }
        }

        drawForegroundTiles(graphics);
        // Resets the clip left by the last sprite before the full-screen board overlay is rendered
        // over dirtyCells.
        graphics.setClip(0, 0, getWidth(), getHeight());
        board.render(graphics, dirtyCells);
        drawMaskOverlay(graphics);
        // The HUD is repainted when a redraw was requested, or when the player stands in row 0 or
        // 1, the band marked at the top of paint. Otherwise drawHudTime runs only while
        // main.gameMode is 1.
        if (!needsRedraw && cellY[playerIndex] != 0 && cellY[playerIndex] != 1) {
            if (main.gameMode == 1) {
                drawHudTime(graphics);
            }
        }
        else {
            drawHud(graphics);
            // needsRedraw is cleared only after the HUD has actually been drawn, so a request made
            // before this frame is never lost.
            needsRedraw = false;
        }

        if (dialogActive) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            // The dialog box is drawn at full clip with its top at 160 - 39 = 121, after
            // everything else so it covers the board and HUD.
            graphics.drawImage(dialogBoxImage, 0, 160 - 39, 0);
        }

        // Leaves a full-canvas clip for the soft-key text step that follows, so it is not cut by
        // an earlier sprite clip.
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (game.menuScreen.leftText != null && !game.menuScreen.leftText.equals(game.menuScreen.prevLeftText)) {
            game.menuScreen.prevLeftText = game.menuScreen.leftText;
            game.menuScreen.leftTextChanged = true;
        }

        if (game.menuScreen.rightText != null && !game.menuScreen.rightText.equals(game.menuScreen.prevRightText)) {
            game.menuScreen.prevRightText    = game.menuScreen.rightText;
            game.menuScreen.rightTextChanged = true;
        }

        if (game.menuScreen.leftTextChanged || game.menuScreen.rightTextChanged) {
            if (game.menuScreen.softKeysSwapped) {
                CommandBar.setCommands(this, game.menuScreen.rightText, game.menuScreen.leftText);
            } else {
                CommandBar.setCommands(this, game.menuScreen.leftText, game.menuScreen.rightText);
            }

        }
    }

    private final void drawPieceFrame(final Graphics graphics, final int actor, final int flags) {
        // For the player on levels with flag 0x40, sprite type 8 is used for this draw only. It is
        // set back to 0 before the method returns.
        if (actor == this.playerIndex && (LevelData.roomFlags[this.currentRoom] & 0x40) > 0) {
            this.spriteType[actor] = 8;
        }
        int x;
        int y;
        if ((flags & 0x4) > 0) {
            // pixelX and pixelY hold pixel positions with 8 fractional bits. In this
            // mode the cell and sub-cell fields are rebuilt from them, so both views stay in step.
            x = (this.pixelX[actor] >> 8) + GameScreen.drawOffsetXs[this.spriteType[actor]];
            y = (this.pixelY[actor] >> 8) + GameScreen.drawOffsetYs[this.spriteType[actor]];
            this.cellX[actor] = (byte)(((this.pixelX[actor] >> 8) - GameScreen.originX) / GameScreen.cellWidth);
            this.cellY[actor] = (byte)(((this.pixelY[actor] >> 8) - GameScreen.originY) / GameScreen.cellHeight);
            // The sub-cell remainder is stored shifted left by 8, like the position itself. For
            // example, with an X position of 0x1A00 (26 px), originX 4 and cellWidth 10: cell 2,
            // remainder 2, so offsetX is 512.
            this.offsetX[actor] = (short)(((this.pixelX[actor] >> 8) - GameScreen.originX) % GameScreen.cellWidth << 8);
            this.offsetY[actor] = (short)(((this.pixelY[actor] >> 8) - GameScreen.originY) % GameScreen.cellHeight << 8);
        }
        else {
            x = this.cellX[actor] * GameScreen.cellWidth + (this.offsetX[actor] >> 8) + GameScreen.originX + GameScreen.drawOffsetXs[this.spriteType[actor]];
            y = this.cellY[actor] * GameScreen.cellHeight + (this.offsetY[actor] >> 8) + GameScreen.originY + GameScreen.drawOffsetYs[this.spriteType[actor]];
        }
        // This is dirty-rectangle drawing. The actor is drawn only if a cell under it is marked
        // dirty. The footprint grows by one cell on each axis where the sub-cell offset is
        // non-zero, because the sprite then straddles the next cell.
        if (!this.isAnyDirty(this.cellX[actor] - GameScreen.spriteOffsetX[this.spriteType[actor]], this.cellY[actor] - GameScreen.spriteOffsetY[this.spriteType[actor]], GameScreen.spriteCellWidth[this.spriteType[actor]] + ((this.offsetX[actor] >> 8 == 0) ? 0 : 1), GameScreen.spriteCellHeight[this.spriteType[actor]] + ((this.offsetY[actor] >> 8 == 0) ? 0 : 1))) {
            if (actor == this.playerIndex && (LevelData.roomFlags[this.currentRoom] & 0x40) > 0) {
                this.spriteType[actor] = 0;
            }
            return;
        }
        // Marking the footprint dirty makes anything drawn later over these cells redraw too, so
        // overlapping actors stay consistent.
        this.markDirty(this.cellX[actor] - GameScreen.spriteOffsetX[this.spriteType[actor]], this.cellY[actor] - GameScreen.spriteOffsetY[this.spriteType[actor]], GameScreen.spriteCellWidth[this.spriteType[actor]] + ((this.offsetX[actor] >> 8 == 0) ? 0 : 1), GameScreen.spriteCellHeight[this.spriteType[actor]] + ((this.offsetY[actor] >> 8 == 0) ? 0 : 1));
        // Each sheet stacks its frames vertically. The clip limits drawing to one frame, and the
        // image is shifted up by frame number times frame height.
        graphics.setClip(x, y, GameScreen.spriteWidths[this.spriteType[actor]], GameScreen.spriteHeights[this.spriteType[actor]]);
        if (this.frameTransforms[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] == 0) {
            // Flag 0x1 draws the sprite body. Without it, only the shadow is drawn.
            if ((flags & 0x1) > 0) {
                graphics.drawImage(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20);
            }
            else if ((this.drawFlags[actor] & 0x2) <= 0 && (this.invisibleTicks[actor] >= 30 || (this.invisibleTicks[actor] < 30 && this.invisibleTicks[actor] % 2 == 1))) {
                graphics.drawImage(this.shadowImage, x - 4, y + 7, 20);
            }
        }
        else if ((flags & 0x1) > 0) {
            if (this.drawingSnapshot) {
                this.drawTransformedFrame(graphics, actor, x, y);
            }
            else {
                this.drawTransformedFrame(graphics, actor, x, y);
            }
        }
        else if ((this.drawFlags[actor] & 0x2) <= 0 && (this.invisibleTicks[actor] >= 30 || (this.invisibleTicks[actor] < 30 && this.invisibleTicks[actor] % 2 == 1))) {
            graphics.drawImage(this.shadowImage, x - 4, y + 7, 20);
        }
        if (actor == this.playerIndex && (LevelData.roomFlags[this.currentRoom] & 0x40) > 0) {
            this.spriteType[actor] = 0;
        }
    }
    
    // Draws the frame rotated or flipped by its frame type.
    private final void drawTransformedFrame(final Graphics graphics, final int actor, final int x, final int y) {
        // Frame types 1 to 5 select a transform for drawRegion. Any other value draws nothing,
        // which is why type 0 is drawn directly by the caller.
        final ImageDrawer imageDrawer = KeyMapCanvas.createImageDrawer(graphics);
        switch (this.frameTransforms[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]]) {
            case 1: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 90);
                break;
            }
            case 2: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 180);
                break;
            }
            case 3: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 270);
                break;
            }
            case 4: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 16384);
                break;
            }
            case 5: {
                imageDrawer.drawRegion(GameScreen.actorSheets[this.spriteType[actor]], x, y - this.animFrames[this.spriteType[actor]][this.actionState[actor]][this.animStep[actor]] * GameScreen.spriteHeights[this.spriteType[actor]], 20, 8192);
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
        Image filledImage = KeyMapCanvas.createFilledImage(source.getWidth(), height, 0);
        KeyMapCanvas.createImageDrawer(filledImage.getGraphics()).drawRegion(source, 0, -frame * height, 0, transform);
        KeyMapCanvas.createImageDrawer(graphics).drawRegion(filledImage, x, y, anchor, 0);
        // The temporary image is released and collection is requested at once, so that a full-size
        // buffer is not left alive.
        filledImage = null;
        System.gc();
    }
    
    private final void captureMenuBackdrop() {
        final Graphics graphics = this.game.menuScreen.backBuffer.getGraphics();
        // Every cell is marked dirty so the whole board is painted into the back buffer.
        // drawingSnapshot is true only for this paint.
        this.markDirty(0, 0, gridWidth, gridHeight);
        this.needsRedraw = true;
        this.initialized = true;
        this.clearOnNextUpdate = true;
        this.updateVisibilityMask();
        this.updateForegroundTiles();
        this.drawingSnapshot = true;
        this.paint(graphics);
        this.drawingSnapshot = false;
        // Covers the whole screen with a translucent black layer.
        KeyMapCanvas.createImageDrawer(graphics).copyPixels(new int[] { 0, this.getWidth(), this.getWidth(), 0 }, 0, new int[] { 0, 0, this.getHeight(), this.getHeight() }, 0, 4, 2046820352);
    }
    
    private final void drawBoard(final Graphics graphics) {
        // The tile set is reloaded for the current room's tile set on every board draw.
        this.loadTileSet(this.roomTileSet);
        for (int row = 0, y = GameScreen.originY; row < 11; ++row, y += GameScreen.cellHeight) {
            for (int col = 0, x = GameScreen.originX; col < 9; ++col, x += GameScreen.cellWidth) {
                // Only cells that are dirty and not fully masked (cellVisibility 0) are drawn.
                if (this.dirtyCells[col][row] != 0) {
                    graphics.setClip(x, y, GameScreen.cellWidth, GameScreen.cellHeight);
                    if (this.cellVisibility[col][row] != 0) {
                        final Image image = GameScreen.effectImages[this.roomTileSet];
                        int drawX = x;
                        int drawY = y - this.tileMap[col][row] * GameScreen.cellHeight;
                        // Every 540 pixels of height, the sheet moves on to the next column to the
                        // right (22 wide).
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
    
    private final void drawMaskOverlay(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int row = 0, y = GameScreen.originY; row < 11; ++row, y += GameScreen.cellHeight) {
            for (int col = 0, x = GameScreen.originX; col < 9; ++col, x += GameScreen.cellWidth) {
                // Masked and partially masked cells are painted black after the board. Cases 2 to
                // 5 split the cell at the player's sub-cell offset.
                if (this.dirtyCells[col][row] != 0 && this.cellVisibility[col][row] != 1) {
                    switch (this.cellVisibility[col][row]) {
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
                this.dirtyCells[col][row] = 0;
            }
        }
    }
    
    private final void resetVisibilityMask() {
        // All cells are marked dirty, then every cell is made visible in mode 0 or fully masked
        // otherwise.
        this.markDirty(0, 0, gridWidth, gridHeight);
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 11; ++j) {
                if (this.darkRoom == 0) {
                    this.cellVisibility[i][j] = 1;
                }
                else {
                    this.cellVisibility[i][j] = 0;
                }
            }
        }
    }

    // Works out each cell's mask state in cellVisibility:
    //   0 - the whole cell is blacked out
    //   1 - not masked
    //   2, 3 - the left or right part of the cell is blacked out by the player's horizontal offset
    //   4, 5 - the top or bottom part of the cell is blacked out by the player's vertical offset
    // With darkRoom 0 every cell is visible; with 1 only the cells around the player show.
    public final void updateVisibilityMask() {
        if (this.darkRoom == 0) {
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 11; ++j) {
                    this.cellVisibility[i][j] = 1;
                }
            }
            return;
        }
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 11; ++j) {
                this.cellVisibility[i][j] = 0;
                // After a full-screen dirty mark, clearOnNextUpdate lets one pass keep those dirty
                // flags instead of wiping them.
                if (!this.clearOnNextUpdate) {
                    this.dirtyCells[i][j] = 0;
                }
            }
        }
        this.clearOnNextUpdate = false;
        if (this.darkRoom == 1) {
            // While the player is moving horizontally, the revealed shape is one cell wider. Its
            // outer columns are partially masked, so the edge follows the player's pixel offset.
            if (this.offsetX[this.playerIndex] > 0) {
                this.revealArea(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 4, 1, true, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 6, 1, true, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 0, 6, 1, true, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 1, 6, 1, true, false);
                this.revealArea(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 2, 4, 1, true, false);
                this.redraw = true;
            }
            else if (this.offsetY[this.playerIndex] > 0) {
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 1, 4, false, true);
                this.revealArea(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.revealArea(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.revealArea(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] - 2, 1, 6, false, true);
                this.revealArea(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 1, 1, 4, false, true);
                this.redraw = true;
            }
            else {
                // With the player standing still, a diamond of 3/5/5/5/3 cells is revealed.
                this.revealArea(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 2, 3, 1, false, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 1, 5, 1, false, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 0, 5, 1, false, false);
                this.revealArea(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 1, 5, 1, false, false);
                this.revealArea(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 2, 3, 1, false, false);
                // The cells just beyond the diamond on the facing side are marked dirty so the
                // area left behind gets masked again. facing is then reset to -1, so this happens
                // only once per turn.
                switch (this.facing) {
                    case 0: {
                        this.markDirty(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] + 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 1: {
                        this.markDirty(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 1, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 0, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 1, this.cellY[this.playerIndex] - 3, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 2: {
                        this.markDirty(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] - 1, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] - 0, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 3, this.cellY[this.playerIndex] + 1, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] - 2, this.cellY[this.playerIndex] + 2, 1, 1);
                        this.redraw = true;
                        break;
                    }
                    case 3: {
                        this.markDirty(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] - 2, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] - 1, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] - 0, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 3, this.cellY[this.playerIndex] + 1, 1, 1);
                        this.markDirty(this.cellX[this.playerIndex] + 2, this.cellY[this.playerIndex] + 2, 1, 1);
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
    
    private final void drawRoomTransition(final Graphics graphics) {
        // fadeTicks is used as a frame counter and is decremented before the test. A value of 1
        // ends on the first call. Until the count runs out the screen is filled black.
        if (--this.fadeTicks > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        else {
            // When the count ends, the whole grid is marked dirty and the game returns to state 0.
            this.markDirty(0, 0, gridWidth, gridHeight);
            this.needsRedraw = true;
            this.initialized = true;
            this.gameState = STATE_PLAYING;
            this.finishRoomEntry();
        }
    }
    
    private final void drawWarpTransition(final Graphics graphics) {
        if (--this.fadeTicks > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        else {
            this.markDirty(0, 0, gridWidth, gridHeight);
            this.needsRedraw = true;
            this.initialized = true;
            this.gameState = STATE_PLAYING;
            this.finishWarp();
        }
    }
    
    private final void markDirty(final int col, final int row, int width, int height) {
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
                this.dirtyCells[x][y] = 1;
            }
        }
    }
    
    /**
     * This uses the same clipping as markDirty. It returns true if any cell in the rectangle is
     * marked dirty.
     */
    private final boolean isAnyDirty(final int col, final int row, int width, int height) {
        if (height + row > 11) {
            height = 11 - row;
        }
        if (width + col > 9) {
            width = 9 - col;
        }
        for (int y = row > 0 ? row : 0; y < row + height; ++y) {
            for (int x = col > 0 ? col : 0; x < col + width; ++x) {
                if (this.dirtyCells[x][y] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private final void revealArea(final int col, final int row, final int width, final int height, final boolean maskColumns, final boolean maskRows) {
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
                this.dirtyCells[x][y] = 1;
                // Each cell becomes visible and dirty. Row edge masks (4 and 5) override column
                // edge masks (2 and 3) when both apply.
                this.cellVisibility[x][y] = 1;
                if (maskColumns && x == col) {
                    this.cellVisibility[x][y] = 2;
                }
                else if (maskColumns && x == col + width - 1) {
                    this.cellVisibility[x][y] = 3;
                }
                if (maskRows && y == row) {
                    this.cellVisibility[x][y] = 4;
                }
                else if (maskRows && y == row + height - 1) {
                    this.cellVisibility[x][y] = 5;
                }
            }
        }
    }
    
    private final void spawnBubble(final byte type, final short x, final short y, final byte owner) {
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
                        this.bubbleOwner[i] = owner;
                        // Effects on sprite types 2 and 3 get bubbleLift 1.
                        if (this.spriteType[this.bubbleOwner[i]] == 2 || this.spriteType[this.bubbleOwner[i]] == 3) {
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
            this.clearFlag(this.currentRoom, col, row);
            this.tileMap[col][row] = 9;
            final int above = row - 1;
            if (above >= 0) {
                final int tile = this.tileMap[col][above];
                if (tile == 10 || tile == 15 || tile == 21 || tile == 30 || tile == 31) {
                    this.tileMap[col][above] = 22;
                    this.dirtyCells[col][above] = 1;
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

   /**
    * Moves one bubble 6 pixels left or right, stops it at the field edge or at a closed tile, and
    * pops it against any bubble it touches.
    */
   private final void resolveBubble(int slot, boolean moveLeft)
   {
      redraw = true;
      int col = bubbleX[slot] / cellWidth;
      int row = bubbleY[slot] / cellHeight;
      int offY = bubbleY[slot] - row * cellHeight;
      int targetCol = moveLeft ? col : (col + 1);
      
      // Marks every cell the bubble covers for redraw: two columns wide, and a second row when it
      // sits more than 7 pixels into its row.
      dirtyCells[col][row] = 1;
      
      if (col < 8)
         dirtyCells[col + 1][row] = 1;
      
      if (row < 10 && offY > 7)
      {
         dirtyCells[col][row + 1] = 1;
         
         if (col < 8)
            dirtyCells[col + 1][row + 1] = 1;
      }
      
      // Leaving the field ends the bubble quietly, with no effect and no tile hit.
      if (moveLeft && bubbleX[slot] < originX || !moveLeft && (bubbleX[slot] >= maxX || col + 1 >= 9))
         bubbleState[slot] = -1;
      else if (!isOpenTile(targetCol, row))
      {
         // A blocked tile ahead stops the bubble and passes the hit to that tile.
         bubbleState[slot] = -1;
         this.board.findTile((byte)3, (col + 1) * cellWidth + originX - 1, bubbleY[slot] + 17, moveLeft ? 2 : 3, (byte)11);
         checkTileHit(targetCol, row);
      } else if (offY > 7 && !isOpenTile(targetCol, (row + 1)))
      {
         // A bubble straddling two rows also stops when the tile below-ahead is closed.
         bubbleState[slot] = -1;
         this.board.findTile((byte)3, (col + 1) * cellWidth + originX - 1, bubbleY[slot] + 17, moveLeft ? 2 : 3, (byte)11);
         checkTileHit(targetCol, (row + 1));
      } else
         bubbleX[slot] += moveLeft ? -6 : 6;
      
      if ((this.random.nextInt() & 1) == 0)
         this.board.findTile(effectType, bubbleX[slot] + 10, bubbleY[slot] + 17, bubbleY[slot] + 21, (byte)11);
      
      int hitSlot = findCollision(slot);
      if (hitSlot != -1)
      {
         // updateBubbles walks slots downward, so a lower slot has not been updated this frame and
         // its cells must be marked for redraw here.
         if (hitSlot < slot)
         {
            int hitCol = bubbleX[hitSlot] / cellWidth;
            int hitRow = bubbleY[hitSlot] / cellHeight;
            
            dirtyCells[hitCol][hitRow] = 1;
            
            if (hitCol < 8)
               dirtyCells[hitCol + 1][hitRow] = 1;
            
            if (hitRow < 10 && bubbleY[hitSlot] - hitRow * cellHeight > 0)
            {
               dirtyCells[hitCol][hitRow + 1] = 1;
                  
               if (hitCol < 8)
                  dirtyCells[hitCol + 1][hitRow + 1] = 1;
            }
         }
         
         bubbleState[slot] = -1;
         bubbleState[hitSlot] = -1;
         // The pop effect goes midway between the two bubbles, e.g. x 12 and 30 with cellWidth 10
         // give ((30-12+10)>>1)+12 = 26.
         this.board.findTile((byte)0, (bubbleX[hitSlot] - bubbleX[slot] + cellWidth >> 1) + bubbleX[slot], (bubbleY[hitSlot] - bubbleY[slot] + cellHeight >> 1) + bubbleY[slot], 0, (byte)11);
         this.game.playTrack(3, false);
      }
   }

   private final void updateBubbles()
   {
      // Runs from the top slot down; resolveBubble depends on this order when it handles a
      // collision.
      for (int i = bubbleCount - 1; i >= 0; i--)
      {
         switch (bubbleState[i])
         {
            case 0:
               resolveBubble(i, true);
               break;

            case 1:
               resolveBubble(i, false);
               break;
         }
      }

   }

   /**
    * Draws a bubble only when its cells are dirty, then marks them. The image rows are 9 pixels
    * high and bubbleLift picks the row. Anchor 20 is TOP|LEFT.
    */
   private final void drawBubble(Graphics g, int slot)
   {
      if (bubbleState[slot] == -1)
         return;
      int row = bubbleY[slot] / cellHeight;
      int offY = bubbleY[slot] - row * cellHeight;
      switch (bubbleState[slot])
      {
         case 0:
            if (!isAnyDirty(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1))
               break;
            markDirty(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1);
            if (drawingSnapshot)
            {
               drawTiledImage(g, this.shotImages[0], 0, this.shotImages[0].getHeight() / 3, bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20, 8192);
            }
            else
            {
               ImageDrawer id1 = KeyMapCanvas.createImageDrawer(g);
               g.setClip(bubbleX[slot] + originX, bubbleY[slot] + originY, 19, 9);
               id1.drawRegion(this.shotImages[0], bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20, 8192);
            }
            break;

         case 1:
            if (!isAnyDirty(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1))
               break;
            markDirty(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1);
            g.setClip(bubbleX[slot] + originX, bubbleY[slot] + originY, 19, 9);
            g.drawImage(shotImages[0], bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20);
            break;
      }
   }

   /**
    * Fills the draw-order slots with live bubbles and actors, then orders them by drawSortKeys, a y
    * sort key. A bubble or actor that finds no free slot is not drawn this frame.
    */
   private final void sortSlots()
   {
      int i;
      for (i = entityCount - 1; i >= 0; i--)
      {
         drawIndices[(i)] = 0;
         drawSortKeys[i] = 0;
         drawKinds[i] = emptyDrawKind;
      }

      for (i = bubbleCount - 1; i >= 0; i--)
         if (bubbleState[i] != -1)
         {
            for (int j = entityCount - 1; j >= 0; j--)
            {
               if (drawKinds[j] != emptyDrawKind)
                  continue;
               drawKinds[j] = bubbleDrawKind;
               drawIndices[j] = (byte)i;
               switch (bubbleState[i])
               {
                  case 0:
                  case 1:
                     drawSortKeys[j] = bubbleY[i];
                     break;
               }
               break;
            }

         }

      // States -1 and -2 mark actors that take no slot.
      for (i = actorCount - 1; i >= 0; i--)
         if (spriteType[i] != -1 && spriteType[i] != -2)
         {
            for (int j = entityCount - 1; j >= 0; j--)
            {
               if (drawKinds[j] != emptyDrawKind)
                  continue;
               drawKinds[j] = actorDrawKind;
               drawIndices[j] = (byte)i;
               // Bit 4 of drawFlags forces a fixed key of 210. Otherwise the key is the pixel y,
               // with offsetY holding 8 fraction bits, e.g. cellY 3, cellHeight 16, offsetY 0x0500
               // give 48+5 = 53.
               if ((drawFlags[i] & 4) > 0)
                  drawSortKeys[j] = 210;
               else
                  drawSortKeys[j] = (short)(cellY[i] * cellHeight + (offsetY[i] >> 8));
               break;
            }

         }

      // order the slots by their sort key
      for (i = entityCount - 1; i >= 0; i--)
      {
         // After the pass for i, slot i holds the largest key at or below it, so keys rise with
         // the slot index.
         if (drawKinds[i] == -1 || drawKinds[i] == -2)
            continue;
         for (int j = i; j >= 0; j--)
         {
            if (drawKinds[j] == -1 || drawKinds[j] == -2 || drawSortKeys[i] >= drawSortKeys[j])
               continue;
            short temp = drawSortKeys[i];
            drawSortKeys[i] = drawSortKeys[j];
            drawSortKeys[j] = temp;
            temp = drawKinds[i];
            drawKinds[i] = drawKinds[j];
            drawKinds[j] = (byte)temp;
            temp = drawIndices[i];
            drawIndices[i] = drawIndices[j];
            drawIndices[j] = (byte)temp;
         }

      }

   }

   /**
    * Takes the highest free slot (kind -1). When all 16 are used, the request is dropped.
    */
   private final void addPickup(int x, int y, int kind)
   {
      for (int i = 15; i >= 0; i--)
      {
         if (itemKinds[i] == -1)
         {
            itemKinds[i] = (byte)kind;
            itemCellX[i] = (byte)x;
            itemCellY[i] = (byte)y;
            break;
         }
      }
   }

   /**
    * The table holds 5 scores, highest first. A score equal to one already listed is not added
    * twice.
    */
   private final void updateHighScore()
   {
      int[] buf;
      int i;
      buf = (new int[] {0, 0, 0, 0, 0});
      game.readHighScores(buf);
      for (i = 0; i < 5 && totalScore <= buf[i]; i++)
         if (totalScore == buf[i])
            return;
      // The score is below all five entries.
      if (i == 5)
         return;
      // Shifts lower entries down and drops the last, e.g. {90,70,50,30,10} with 60 becomes
      // {90,70,60,50,30}.
      for (int j = 4; j > i; j--)
         buf[j] = buf[j - 1];

      buf[i] = totalScore;
      game.saveHighScores(buf);
   }

   /**
    * trial must be 0 to 6. A stored -1 means no time yet; otherwise only a lower time replaces
    * it.
    */
   private final void recordTime(int trial, int time)
   {
      int[] buf = {0,0,0,0,0,0,0};
      game.readTrialTimes(buf);
      if (buf[trial] == -1 || time < buf[trial])
         buf[trial] = time;
      game.saveTrialTimes(buf);
   }

   /**
    * Sets foregroundDirty when the foreground tile's cell must be repainted this frame. The player
    * standing on the cell always forces it.
    */
   private final void updateForegroundTiles()
   {
      for (int i = 9; i >= 0; i--)
         if (foregroundTile[(i)] != -1)
         {
            if (foregroundCellX[(i)] == cellX[(playerIndex)] && foregroundCellY[(i)] == cellY[(playerIndex)])
               dirtyCells[(foregroundCellX[(i)])][(foregroundCellY[(i)])] = 1;
            if (dirtyCells[(foregroundCellX[(i)])][(foregroundCellY[(i)])] != 0)
            {
               if (cellVisibility[(foregroundCellX[(i)])][(foregroundCellY[(i)])] == 1)
                  dirtyCells[(foregroundCellX[(i)])][(foregroundCellY[(i)])] = 0;
               if (foregroundCellY[(i)] > 0 && roomLayouts[LevelData.layoutOfRoom[currentRoom]][(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] != 109 && roomLayouts[LevelData.layoutOfRoom[currentRoom]][(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] != 127 && cellVisibility[(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] == 1)
                  dirtyCells[(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] = 0;
               foregroundDirty[(i)] = 1;
            } else
            {
               foregroundDirty[(i)] = 0;
            }
         }

   }

   private final void drawForegroundTiles(Graphics g)
   {
      loadTileSet(roomTileSet);
      for (int i = 9; i >= 0; i--)
         if (foregroundTile[(i)] != -1 && foregroundDirty[(i)] != 0)
         {
            int bx = originX + foregroundCellX[(i)] * cellWidth;
            int by = originY + foregroundCellY[(i)] * cellHeight;
            g.setClip(bx, by, cellWidth, cellHeight);
            int drawX = bx;
            // Type 127 starts 70 cells up the tile strip; any other type starts 105 cells up.
            int drawY = by - (foregroundTile[(i)] == 127 ? 70 : 105) * cellHeight;
            // the tile sheet is laid out in columns 22 pixels wide, each holding 540 pixels of the strip
            int skip = g.getClipY() - drawY;
            // skip is how far into the strip the clip starts. For example, 600 falls in the second
            // column, so the image moves 22 pixels left and 540 up.
            if (skip >= 540 && skip < 1080)
            {
               drawX -= 22;
               drawY += 540;
            } else if (skip >= 1080 && skip < 1620)
            {
               drawX -= 44;
               drawY += 1080;
            } else if (skip >= 1620 && skip < 2160)
            {
               drawX -= 66;
               drawY += 1620;
            }
            g.drawImage(effectImages[(roomTileSet)], drawX, drawY, 0);
            // The cell above is repainted too, unless its layout tile is 109 or 127.
            if (foregroundCellY[(i)] > 0 && roomLayouts[LevelData.layoutOfRoom[currentRoom]][(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] != 109 && roomLayouts[LevelData.layoutOfRoom[currentRoom]][(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] != 127)
            {
               g.setClip(bx, by - cellHeight, cellWidth, cellHeight);
               int upperX = bx;
               int upperY = by - cellHeight - tileMap[(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] * cellHeight;
               int upperSkip = g.getClipY() - upperY;
               if (upperSkip >= 540 && upperSkip < 1080)
               {
                  upperX -= 22;
                  upperY += 540;
               } else if (upperSkip >= 1080 && upperSkip < 1620)
               {
                  upperX -= 44;
                  upperY += 1080;
               } else if (upperSkip >= 1620 && upperSkip < 2160)
               {
                  upperX -= 66;
                  upperY += 1620;
               }
               g.drawImage(effectImages[(roomTileSet)], upperX, upperY, 0);
               // Keeps the cell above marked for the next frame.
               if (cellVisibility[(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] != 1)
                  dirtyCells[(foregroundCellX[(i)])][(foregroundCellY[(i)] - 1)] = 1;
            }
         }

   }

   /**
    * Kind 103 cycles frames 0 to 5 and writes tiles 89 to 94 once every 31 calls. Kind 1 advances
    * every 3 calls and frees its slot at frame 5.
    */
   private final void animateEffects()
   {
      for (int i = 0; i < 20; i++)
      {
         if (effectKind[(i)] == -1 || effectKind[(i)] == 2 || effectKind[(i)] == 0)
            continue;
         if (effectKind[(i)] == 103)
         {
            effectTimer[(i)]--;
            if (effectTimer[(i)] < 0)
            {
               effectTimer[(i)] = 30;
               // Steps 0 to 5, then wraps back to 0.
               effectFrame[(i)] = (byte)(effectFrame[(i)] != 0 ? effectFrame[(i)] != 1 ? effectFrame[(i)] != 2 ? effectFrame[(i)] != 3 ? effectFrame[(i)] != 4 ? 0 : 5 : 4 : 3 : 2 : 1);
               tileMap[effectCellX[(i)]][effectCellY[(i)]] = (byte)(effectFrame[(i)] != 0 ? effectFrame[(i)] != 1 ? effectFrame[(i)] != 2 ? effectFrame[(i)] != 3 ? effectFrame[(i)] != 4 ? 94 : 93 : 92 : 91 : 90 : 89);
               dirtyCells[effectCellX[(i)]][effectCellY[(i)]] = 1;
               redraw = true;
            }
            continue;
         }
         if (effectKind[(i)] != 1)
            continue;
         effectTimer[(i)]--;
         if (effectTimer[(i)] < 0)
         {
            effectTimer[(i)] = 2;
            effectFrame[(i)]++;
            dirtyCells[effectCellX[(i)]][effectCellY[(i)]] = 1;
            if (effectCellY[(i)] > 0)
               dirtyCells[effectCellX[(i)]][effectCellY[(i)] - 1] = 1;
            if (effectFrame[(i)] == 5)
               effectKind[(i)] = -1;
            redraw = true;
         }
      }

   }

   /**
    * Returns the last index below len that holds val, or -1 when none does.
    */
   private final int indexOfByte(byte buf[], int len, int val)
   {
      int idx = -1;
      for (int i = len - 1; i >= 0; i--)
      {
         if (buf[i] != val)
            continue;
         idx = i;
         break;
      }
   
      return idx;
   }

    /**
     * Advances the spawner effects by one tick. Each reserves an actor slot 15 ticks ahead, then
     * fills it with a fresh actor at its own cell when its countdown ends.
     */
    private final void updateSpawners() {
        // spawnCountdown is one countdown shared by all spawner effects (kinds 99 to 102) and drops
        // once per call, not once per slot. The three tests on it come before the per-kind
        // branches, so on a tick that matches one of them no spawner's own effectTimer is
        // decremented.
        spawnCountdown--;
        for (int i = 0; i < 20; i++) {
            // Every matching slot runs this on the same tick. Once the first one places its
            // marker, spriteType[extraIndex] is -2 and later slots get -1. If no free effect
            // slot exists, the actor slot stays -1 and several spawners can hold the same
            // spawnActorSlot.
            if (spawnCountdown == 15 && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                spawnActorSlot[i] = spriteType[extraIndex] == -1 ? extraIndex : -1;
                if (spawnActorSlot[i] != -1) {
                    game.onCommand(5);
                    int markerSlot = indexOfByte(effectKind, 20, -1);
                    if (markerSlot != -1) {
                        // reserve the slot and place a marker effect on the same spot
                        spriteType[spawnActorSlot[i]] = -2;
                        effectKind[markerSlot] = 1;
                        effectTimer[markerSlot] = 2;
                        effectFrame[markerSlot] = 0;
                        effectCellX[markerSlot] = effectCellX[i];
                        effectCellY[markerSlot] = effectCellY[i];
                    }
                }
            } else if (spawnCountdown < 0 && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                // Reloading spawnCountdown here means later slots in this same pass compare against
                // the reloaded value, so only the first matching slot takes this branch on this
                // tick.
                spawnCountdown = spawnCountdownStart[gameDifficulty];
                effectTimer[i] = scaleSlot(effectFrame[i]);
                byte spawned = spawnActorSlot[i];
                if (spawned != -1) {
                    // cellX/cellY and destCellX/destCellY get the same cell. destCellX and
                    // destCellY hold the destination cell of the current step (see startSlide),
                    // so equal values mean the actor starts with no step in progress.
                    cellX[spawned] = destCellX[spawned] = effectCellX[i];
                    cellY[spawned] = destCellY[spawned] = effectCellY[i];
                    animStep[spawned] = animTick[spawned] = 0;
                    actionState[spawned] = 1;
                    actorFlags[spawned] = 0;
                    offsetX[spawned] = 256;
                    offsetY[spawned] = 0;
                    actorPhase[spawned] = 0;
                    hitStage[spawned] = actorFrame[spawned] = 0;
                    actorGroup[spawned] = 0;
                    actorWidth[spawned] = 0;
                    invisibleTicks[spawned] = 0;
                    spriteType[spawned] = 1;
                    stunTicks[spawned] = 0;
                    arrived[spawned] = 1;
                    behaviorType[spawned] = 2;
                    aiTimer[spawned] = 10;
                    speedMode[spawned] = 1;
                    aiFlags[spawned] = 1;
                    drawFlags[spawned] = 1;
                    shotCooldown[spawned] = 2;
                }
            } else if (spawnCountdown == extraSpawnAt[gameDifficulty] && (effectKind[i] == 99 || effectKind[i] == 101 || effectKind[i] == 100 || effectKind[i] == 102)) {
                effectTimer[i] = scaleSlot(effectFrame[i]);
                byte spawned = spriteType[extraIndex] == -1 ? extraIndex : -1;
                if (spawned != -1) {
                    pixelY[spawned] = 0;
                    // Vertical position of actor playerIndex in <<8 units: cell row times
                    // cellHeight, shifted, plus its sub-cell offsetY. For example, cellY 3,
                    // cellHeight 16 and offsetY 512 give (48 << 8) + 512 = 12800.
                    pixelX[spawned] = (cellY[playerIndex] * cellHeight << 8) + offsetY[playerIndex];
                    animStep[spawned] = animTick[spawned] = 0;
                    actionState[spawned] = 1;
                    actorFlags[spawned] = 0;
                    actorPhase[spawned] = 0;
                    hitStage[spawned] = actorFrame[spawned] = 0;
                    actorGroup[spawned] = 0;
                    actorWidth[spawned] = 0;
                    invisibleTicks[spawned] = 0;
                    spriteType[spawned] = 7;
                    stunTicks[spawned] = 0;
                    arrived[spawned] = 1;
                    behaviorType[spawned] = 3;
                    aiTimer[spawned] = 10;
                    speedMode[spawned] = 1;
                    drawFlags[spawned] = 5;
                    cooldown[spawned] = 10;
                    moveState[spawned][0] = 1;
                    moveState[spawned][1] = 2;
                }
            } else if (effectKind[i] == 99) {
                effectTimer[i]--;
                // The reservation happens 15 ticks before the spawn at 0, and only if the reloaded
                // timer is at least 16. Otherwise the spawn at 0 uses whatever spawnActorSlot an
                // earlier cycle left.
                if (effectTimer[i] == 15) {
                    // The search limit passed is enemySlotCount, or enemySlotCount - 2 when
                    // gameDifficulty is 0. The index is cast to byte, so actor slot numbers must
                    // stay below 128.
                    spawnActorSlot[i] = (byte) indexOfByte(spriteType, enemySlotCount + (gameDifficulty == 0 ? -2 : 0), -1);
                    if (spawnActorSlot[i] != -1) {
                        game.onCommand(5);
                        int markerSlot = indexOfByte(effectKind, 20, -1);
                        if (markerSlot != -1) {
                            spriteType[spawnActorSlot[i]] = -2;
                            effectKind[markerSlot] = 1;
                            effectTimer[markerSlot] = 2;
                            effectFrame[markerSlot] = 0;
                            effectCellX[markerSlot] = effectCellX[i];
                            effectCellY[markerSlot] = effectCellY[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    // Reload before spawning so the countdown restarts even when no actor slot was
                    // reserved.
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    // -1 means the reservation at 15 found no free actor slot; the timer still
                    // restarts and this cycle spawns nothing.
                    byte spawned = spawnActorSlot[i];
                    if (spawned != -1) {
                        cellX[spawned] = destCellX[spawned] = effectCellX[i];
                        cellY[spawned] = destCellY[spawned] = effectCellY[i];
                        animStep[spawned] = animTick[spawned] = 0;
                        actionState[spawned] = 1;
                        actorFlags[spawned] = 0;
                        offsetX[spawned] = 256;
                        offsetY[spawned] = 0;
                        actorPhase[spawned] = 0;
                        hitStage[spawned] = actorFrame[spawned] = 0;
                        actorGroup[spawned] = 0;
                        actorWidth[spawned] = 0;
                        invisibleTicks[spawned] = 0;
                        spriteType[spawned] = 6;
                        stunTicks[spawned] = 0;
                        arrived[spawned] = 1;
                        behaviorType[spawned] = 1;
                        aiTimer[spawned] = 10;
                        speedMode[spawned] = 1;
                        aiFlags[spawned] = 16;
                        branchPauseTicks[spawned] = 10;
                        drawFlags[spawned] = 1;
                        shotCooldown[spawned] = 2;
                        // Kind 99 sends command 5 a second time when its actor appears; the other
                        // kinds send it only at reservation.
                        game.onCommand(5);
                    }
                }
            } else if (effectKind[i] == 101) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    spawnActorSlot[i] = (byte) indexOfByte(spriteType, enemySlotCount + (gameDifficulty == 0 ? -2 : 0), -1);
                    if (spawnActorSlot[i] != -1) {
                        game.onCommand(5);
                        int markerSlot = indexOfByte(effectKind, 20, -1);
                        if (markerSlot != -1) {
                            spriteType[spawnActorSlot[i]] = -2;
                            effectKind[markerSlot] = 1;
                            effectTimer[markerSlot] = 2;
                            effectFrame[markerSlot] = 0;
                            effectCellX[markerSlot] = effectCellX[i];
                            effectCellY[markerSlot] = effectCellY[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte spawned = spawnActorSlot[i];
                    if (spawned != -1) {
                        cellX[spawned] = destCellX[spawned] = effectCellX[i];
                        cellY[spawned] = destCellY[spawned] = effectCellY[i];
                        animStep[spawned] = animTick[spawned] = 0;
                        actionState[spawned] = 1;
                        actorFlags[spawned] = 0;
                        offsetX[spawned] = 256;
                        offsetY[spawned] = 0;
                        actorPhase[spawned] = 0;
                        hitStage[spawned] = actorFrame[spawned] = 0;
                        actorGroup[spawned] = 0;
                        actorWidth[spawned] = 0;
                        invisibleTicks[spawned] = 0;
                        // nextInt() % 2 is -1, 0 or 1 because the sign follows the dividend. Only
                        // even values give sprite 2 and odd values of either sign give 3, so the
                        // split stays about half and half.
                        spriteType[spawned] = random.nextInt() % 2 == 0 ? (byte) 2 : (byte) 3;
                        stunTicks[spawned] = 0;
                        arrived[spawned] = 1;
                        behaviorType[spawned] = 2;
                        aiTimer[spawned] = 10;
                        speedMode[spawned] = 1;
                        aiFlags[spawned] = 0;
                        drawFlags[spawned] = 1;
                        shotCooldown[spawned] = 2;
                        if (main.gameMode == 2) {
                            // In gameMode 2 these actors also get flag bits 0x2 and 0x8.
                            aiFlags[spawned] |= 0xa;
                        }
                    }
                }
            } else if (effectKind[i] == 100) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    spawnActorSlot[i] = (byte) indexOfByte(spriteType, enemySlotCount + (gameDifficulty == 0 ? -2 : 0), -1);
                    if (spawnActorSlot[i] != -1) {
                        game.onCommand(5);
                        int markerSlot = indexOfByte(effectKind, 20, -1);
                        if (markerSlot != -1) {
                            spriteType[spawnActorSlot[i]] = -2;
                            effectKind[markerSlot] = 1;
                            effectTimer[markerSlot] = 2;
                            effectFrame[markerSlot] = 0;
                            effectCellX[markerSlot] = effectCellX[i];
                            effectCellY[markerSlot] = effectCellY[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte spawned = spawnActorSlot[i];
                    if (spawned != -1) {
                        cellX[spawned] = destCellX[spawned] = effectCellX[i];
                        cellY[spawned] = destCellY[spawned] = effectCellY[i];
                        animStep[spawned] = animTick[spawned] = 0;
                        actionState[spawned] = 1;
                        actorFlags[spawned] = 0;
                        offsetX[spawned] = 256;
                        offsetY[spawned] = 0;
                        actorPhase[spawned] = 0;
                        hitStage[spawned] = actorFrame[spawned] = 0;
                        actorGroup[spawned] = 0;
                        actorWidth[spawned] = 0;
                        invisibleTicks[spawned] = 0;
                        spriteType[spawned] = 5;
                        stunTicks[spawned] = 0;
                        // Only this kind spawns with arrived cleared. Like kind 102, it leaves
                        // shotCooldown as the slot's previous occupant set it.
                        arrived[spawned] = 0;
                        behaviorType[spawned] = 1;
                        aiTimer[spawned] = 10;
                        speedMode[spawned] = 1;
                        aiFlags[spawned] = 0;
                        drawFlags[spawned] = 1;
                    }
                }
            } else if (effectKind[i] == 102) {
                effectTimer[i]--;
                if (effectTimer[i] == 15) {
                    spawnActorSlot[i] = (byte) indexOfByte(spriteType, enemySlotCount + (gameDifficulty == 0 ? -2 : 0), -1);
                    if (spawnActorSlot[i] != -1) {
                        game.onCommand(5);
                        int markerSlot = indexOfByte(effectKind, 20, -1);
                        if (markerSlot != -1) {
                            spriteType[spawnActorSlot[i]] = -2;
                            effectKind[markerSlot] = 1;
                            effectTimer[markerSlot] = 2;
                            effectFrame[markerSlot] = 0;
                            effectCellX[markerSlot] = effectCellX[i];
                            effectCellY[markerSlot] = effectCellY[i];
                        }
                    }
                } else if (effectTimer[i] == 0) {
                    effectTimer[i] = scaleSlot(effectFrame[i]);
                    byte spawned = spawnActorSlot[i];
                    if (spawned != -1) {
                        cellX[spawned] = destCellX[spawned] = effectCellX[i];
                        cellY[spawned] = destCellY[spawned] = effectCellY[i];
                        animStep[spawned] = animTick[spawned] = 0;
                        actionState[spawned] = 1;
                        actorFlags[spawned] = 0;
                        offsetX[spawned] = 256;
                        offsetY[spawned] = 0;
                        actorPhase[spawned] = 0;
                        hitStage[spawned] = actorFrame[spawned] = 0;
                        actorGroup[spawned] = 0;
                        actorWidth[spawned] = 0;
                        invisibleTicks[spawned] = 0;
                        spriteType[spawned] = 4;
                        stunTicks[spawned] = 0;
                        arrived[spawned] = 1;
                        behaviorType[spawned] = 0;
                        aiTimer[spawned] = 10;
                        speedMode[spawned] = 1;
                        aiFlags[spawned] = 0;
                        drawFlags[spawned] = 1;
                    }
                }
            }
        }
    }

    private final void allocateEntityArrays() {
        // All these per-actor arrays share the length enemySlotCount + extraSlotCount, so both must
        // be set first. Calling again replaces the arrays and drops their contents. moveState holds
        // two ints per actor.
        moveDir = new byte[enemySlotCount + extraSlotCount];
        nextMoveDir = new byte[enemySlotCount + extraSlotCount];
        arrived = new byte[enemySlotCount + extraSlotCount];
        behaviorType = new byte[enemySlotCount + extraSlotCount];
        aiTimer = new int[enemySlotCount + extraSlotCount];
        speedMode = new int[enemySlotCount + extraSlotCount];
        aiFlags = new int[enemySlotCount + extraSlotCount];
        shotCooldown = new byte[enemySlotCount + extraSlotCount];
        cooldown = new byte[enemySlotCount + extraSlotCount];
        moveState = new int[enemySlotCount + extraSlotCount][2];
        branchPauseTicks = new byte[enemySlotCount + extraSlotCount];
    }

    private final boolean isWalkable(int cellX, int cellY) {
        // tileMap is indexed [x][y] over 9 x 11 cells. Anything off the grid counts as blocked, so
        // callers can probe neighbours without their own bounds check.
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        // tileMap holds signed bytes, so every listed code is in 0 to 127 and negative entries
        // never pass.
        return (tileMap[cellX][cellY] >= 0 && tileMap[cellX][cellY] <= 9)
                || tileMap[cellX][cellY] == 87
                || tileMap[cellX][cellY] == 88
                || tileMap[cellX][cellY] == 89
                || tileMap[cellX][cellY] == 93
                || tileMap[cellX][cellY] == 94
                || tileMap[cellX][cellY] >= 95 && tileMap[cellX][cellY] <= 98
                || tileMap[cellX][cellY] == 99
                || tileMap[cellX][cellY] == 107
                || tileMap[cellX][cellY] == 108
                || tileMap[cellX][cellY] >= 125 && tileMap[cellX][cellY] <= 126
                || tileMap[cellX][cellY] >= 76 && tileMap[cellX][cellY] <= 79;
    }

    /**
     * Returns true for tiles 40-45 and 47, which some movers may also enter.
     */
    private final boolean isHazard(int cellX, int cellY) {
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        return (tileMap[cellX][cellY] >= 40 && tileMap[cellX][cellY] <= 45)
                || tileMap[cellX][cellY] == 47;
    }

    /**
     * Wider set of passable tiles than isWalkable.
     */
    private final boolean isOpenTile(int cellX, int cellY) {
        if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 11) return false;
        // Accepts every code isWalkable accepts, plus 80 to 84, 90 to 92 and 100 to 103.
        return (tileMap[cellX][cellY] >= 0 && tileMap[cellX][cellY] <= 9)
                || tileMap[cellX][cellY] >= 80 && tileMap[cellX][cellY] <= 82
                || tileMap[cellX][cellY] == 83
                || tileMap[cellX][cellY] == 84
                || tileMap[cellX][cellY] == 87
                || tileMap[cellX][cellY] == 88
                || tileMap[cellX][cellY] >= 89 && tileMap[cellX][cellY] <= 94
                || tileMap[cellX][cellY] >= 95 && tileMap[cellX][cellY] <= 98
                || tileMap[cellX][cellY] == 99
                || tileMap[cellX][cellY] == 107
                || tileMap[cellX][cellY] == 108
                || tileMap[cellX][cellY] >= 125 && tileMap[cellX][cellY] <= 126
                || tileMap[cellX][cellY] >= 76 && tileMap[cellX][cellY] <= 79
                || tileMap[cellX][cellY] >= 100 && tileMap[cellX][cellY] <= 103;
    }

    // Start a single-tile slide for an actor in the given direction
    private final void startSlide(byte actor, int dir) {
        // Direction codes: 1 is y-1, 2 is x-1, 5 is x+1, 6 is y+1, so opposite pairs sum to 7. For
        // 1 and 2 the cell index moves at once and the offset starts at cellHeight-2 or
        // cellWidth-2 in <<8 units. For 5 and 6 the cell stays put and the offset starts at 2 << 8
        // = 512. For example, with cellHeight 16, direction 1 from row 4 gives destCellY 3, cellY
        // 3 and offsetY 14 << 8 = 3584. The target tile is not checked here.
        switch (dir) {
            case 1:
                destCellY[actor] = (byte)(cellY[actor] - 1);
                offsetY[actor] = (short)((cellHeight - 2) << 8);
                cellY[actor]--;
                actionState[actor] = 0;
                actorFlags[actor] = 0;
                break;
            case 2:
                destCellX[actor] = (byte)(cellX[actor] - 1);
                offsetX[actor] = (short)((cellWidth - 2) << 8);
                cellX[actor]--;
                actionState[actor] = 3;
                actorFlags[actor] = 0;
                break;
            case 5:
                destCellX[actor] = (byte)(cellX[actor] + 1);
                offsetX[actor] = 512;
                actionState[actor] = 2;
                actorFlags[actor] = 0;
                break;
            case 6:
                destCellY[actor] = (byte)(cellY[actor] + 1);
                offsetY[actor] = 512;
                actionState[actor] = 1;
                actorFlags[actor] = 0;
                break;
            default:
                // Unknown directions return before moveDir is written, so it keeps the last
                // valid direction.
                return;
        }
        moveDir[actor] = (byte)dir;
    }

    // Is there walkable space one tile away in direction, ignoring hazards?
    private final boolean canSlide(byte actor, int dir) {
        switch (dir) {
            case 1:
                return isWalkable(cellX[actor], cellY[actor] - 1);
            case 2:
                return isWalkable(cellX[actor] - 1, cellY[actor]);
            case 5:
                return isWalkable(cellX[actor] + 1, cellY[actor]);
            case 6:
                return isWalkable(cellX[actor], cellY[actor] + 1);
        }
        return false;
    }

    // Can the actor enter the next tile in this direction? Bit 1 of moveFlags also allows hazard
    // tiles.
    private final boolean canStep(byte actor, int dir, int moveFlags) {
        // Callers pass the actor's aiFlags entry as moveFlags. Only its lowest bit
        // (value 1) is tested, and it lets hazard tiles count as enterable when the normal tile
        // test fails.
        boolean ok = false;
        if (dir == 2) {
            ok = isWalkable(cellX[actor] - 1, cellY[actor]);
            if (!ok && (moveFlags & 1) > 0) ok = isHazard(cellX[actor] - 1, cellY[actor]);
        } else if (dir == 5) {
            ok = isWalkable(cellX[actor] + 1, cellY[actor]);
            if (!ok && (moveFlags & 1) > 0) ok = isHazard(cellX[actor] + 1, cellY[actor]);
        } else if (dir == 1) {
            ok = isWalkable(cellX[actor], cellY[actor] - 1);
            if (!ok && (moveFlags & 1) > 0) ok = isHazard(cellX[actor], cellY[actor] - 1);
        } else if (dir == 6) {
            ok = isWalkable(cellX[actor], cellY[actor] + 1);
            if (!ok && (moveFlags & 1) > 0) ok = isHazard(cellX[actor], cellY[actor] + 1);
        }
        return ok;
    }

    // Count how many of the four sides allow movement (ignoring hazards)
    private final int countOpenSides(byte actor) {
        int c = 0;
        if (canSlide(actor, 1)) c++;
        if (canSlide(actor, 6)) c++;
        if (canSlide(actor, 2)) c++;
        if (canSlide(actor, 5)) c++;
        return c;
    }

    // Count how many of the four sides are valid to step into
    private final int countStepOptions(byte actor, int moveFlags) {
        int c = 0;
        if (canStep(actor, 1, moveFlags)) c++;
        if (canStep(actor, 6, moveFlags)) c++;
        if (canStep(actor, 2, moveFlags)) c++;
        if (canStep(actor, 5, moveFlags)) c++;
        return c;
    }

    // Returns 0-3 for the T-junction whose single closed side is 6, 1, 2 or 5; -1 otherwise
    private final int tJunctionSide(byte actor) {
        // A cell open on all four sides returns -1, since each test needs exactly one side closed.
        if (canSlide(actor, 1) && canSlide(actor, 2) && canSlide(actor, 5) && !canSlide(actor, 6)) return 0;
        if (canSlide(actor, 6) && canSlide(actor, 2) && canSlide(actor, 5) && !canSlide(actor, 1)) return 1;
        if (canSlide(actor, 1) && canSlide(actor, 6) && canSlide(actor, 5) && !canSlide(actor, 2)) return 2;
        if (canSlide(actor, 1) && canSlide(actor, 6) && canSlide(actor, 2) && !canSlide(actor, 5)) return 3;
        return -1;
    }

    // Returns 0-3 for the first matching pair of open sides; -1 if none
    private final int cornerSide(byte actor) {
        // Pairs are tried in order: 5+6, 2+6, 1+5, 1+2. The other sides are not checked, so a
        // T-junction also matches, and a cell open on all four sides always gives 0.
        if (canSlide(actor, 5) && canSlide(actor, 6)) return 0;
        if (canSlide(actor, 2) && canSlide(actor, 6)) return 1;
        if (canSlide(actor, 1) && canSlide(actor, 5)) return 2;
        if (canSlide(actor, 1) && canSlide(actor, 2)) return 3;
        return -1;
    }

    /**
     * Same results as tJunctionSide, but uses canStep, so hazard tiles count as open when value 1
     * of moveFlags is set.
     */
    private final int tJunctionSideWith(byte actor, int moveFlags) {
        if (canStep(actor, 1, moveFlags) && canStep(actor, 2, moveFlags) && canStep(actor, 5, moveFlags) && !canStep(actor, 6, moveFlags)) return 0;
        if (canStep(actor, 6, moveFlags) && canStep(actor, 2, moveFlags) && canStep(actor, 5, moveFlags) && !canStep(actor, 1, moveFlags)) return 1;
        if (canStep(actor, 1, moveFlags) && canStep(actor, 6, moveFlags) && canStep(actor, 5, moveFlags) && !canStep(actor, 2, moveFlags)) return 2;
        if (canStep(actor, 1, moveFlags) && canStep(actor, 6, moveFlags) && canStep(actor, 2, moveFlags) && !canStep(actor, 5, moveFlags)) return 3;
        return -1;
    }

    /**
     * Same pairs and order as cornerSide, tested with canStep.
     */
    private final int cornerSideWith(byte actor, int moveFlags) {
        if (canStep(actor, 5, moveFlags) && canStep(actor, 6, moveFlags)) return 0;
        if (canStep(actor, 2, moveFlags) && canStep(actor, 6, moveFlags)) return 1;
        if (canStep(actor, 1, moveFlags) && canStep(actor, 5, moveFlags)) return 2;
        if (canStep(actor, 1, moveFlags) && canStep(actor, 2, moveFlags)) return 3;
        return -1;
    }

    private final int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * 1 and 6 swap, and 2 and 5 swap; any other value comes back unchanged.
     */
    private final int oppositeDir(int dir) {
        if (dir == 1) dir = 6;
        else if (dir == 6) dir = 1;
        else if (dir == 2) dir = 5;
        else if (dir == 5) dir = 2;
        return dir;
    }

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

        // Each hit resets aiTimer to 10 and speedMode to 2 rather than adding to them. Nothing here
        // clears arrived again.
        if (reached) {
            this.arrived[entity] = 1;
            this.aiTimer[entity] = 10;
            this.speedMode[entity] = 2;
        }

    }

    // Chooses the entity's next direction, steering towards the player's cell.
    // Direction codes: 1 = up (y-1), 6 = down (y+1), 2 = left (x-1), 5 = right (x+1).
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
        boolean canUp = this.canSlide(entity, 1);
        boolean canDown = this.canSlide(entity, 6);
        boolean canLeft = this.canSlide(entity, 2);
        boolean canRight = this.canSlide(entity, 5);

        // Two open sides that pair up with down, or left with right, skip cornerSide and go to the
        // single-side fallback at the end.
        if (openSides == 2 && (canUp && canDown || canLeft && canRight)) {
            openSides = 1;
        }

        if (openSides == 4) {
            // Using >= counts a shared row or column as past the target, so exactly one of the
            // four branches below matches every position.
            boolean pastTargetX = this.cellX[entity] >= targetX;
            boolean pastTargetY = this.cellY[entity] >= targetY;
            if (pastTargetY && !pastTargetX) {
                if (canUp && canRight) {
                    // cellX is below targetX here, so dx is positive and dy is zero or more. Where
                    // the gaps tie, the current heading decides the direction.
                    int dx = targetX - this.cellX[entity];
                    int dy = this.cellY[entity] - targetY;
                    if (dx == dy) {
                        if (this.moveDir[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (dx == 0) {
                        if (this.moveDir[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (dy == 0) {
                        if (this.moveDir[entity] == 2) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.moveDir[entity] == 6) {
                            direction = 5;
                        } else {
                            direction = 1;
                        }
                    } else if (this.moveDir[entity] == 2) {
                        direction = 5;
                    } else {
                        direction = 1;
                    }
                } else if (canUp) {
                    direction = 1;
                } else if (canRight) {
                    direction = 5;
                }

                // Until markArrived has set arrived, the chosen direction is replaced by
                // oppositeDir(direction). The exception is when oppositeDir of the current heading
                // already equals oppositeDir of that direction.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.moveDir[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (pastTargetY && pastTargetX) {
                if (canUp && canLeft) {
                    int dx = this.cellX[entity] - targetX;
                    int dy = this.cellY[entity] - targetY;
                    if (dx == dy) {
                        if (this.moveDir[entity] == 5) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (dx == 0) {
                        if (this.moveDir[entity] == 6) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if (dy == 0) {
                        if (this.moveDir[entity] == 5) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.moveDir[entity] == 6) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if (this.moveDir[entity] == 5) {
                        direction = 1;
                    } else {
                        direction = 2;
                    }
                } else if (canUp) {
                    direction = 1;
                } else if (canLeft) {
                    direction = 2;
                }

                // Same pre-arrival inversion as in the first quadrant.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.moveDir[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (!pastTargetY && !pastTargetX) {
                if (this.canSlide(entity, 6) && this.canSlide(entity, 5)) {
                    int dx = targetX - this.cellX[entity];
                    int dy = targetY - this.cellY[entity];
                    if (dx == dy) {
                        if (this.moveDir[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.moveDir[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (dy == 0) {
                        if (this.moveDir[entity] == 2) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.moveDir[entity] == 1) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else if (this.moveDir[entity] == 2) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (canDown) {
                    direction = 6;
                } else if (canRight) {
                    direction = 5;
                }

                // Same pre-arrival inversion as in the first quadrant.
                if (this.arrived[entity] == 0) {
                    int opposite = this.oppositeDir(direction);
                    if (this.oppositeDir(this.moveDir[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            } else if (!pastTargetY && pastTargetX) {
                if (canDown && canLeft) {
                    int dx = this.cellX[entity] - targetX;
                    int dy = targetY - this.cellY[entity];
                    if (dx == dy) {
                        if (this.moveDir[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.moveDir[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (dx == 0) {
                        if (this.moveDir[entity] == 5) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (this.minOf(dx, dy) == dy) {
                        if (this.moveDir[entity] == 1) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if (this.moveDir[entity] == 5) {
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
                    if (this.oppositeDir(this.moveDir[entity]) != opposite) {
                        direction = this.oppositeDir(direction);
                    }
                }
            }
        } else if (openSides == 3) {
            // A tJunctionSide result outside 0 to 3 leaves direction at -1, and nextMoveDir
            // unchanged.
            int side = this.tJunctionSide(entity);
            boolean pastTargetX = this.cellX[entity] >= targetX;
            boolean pastTargetY = this.cellY[entity] >= targetY;

            if (side == 0) {
                if (this.moveDir[entity] != 6 && this.moveDir[entity] != 1) {
                    if (this.moveDir[entity] == 2) {
                        // The choice between the two exits depends on which of the two gaps minOf
                        // returns.
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                        if (this.minOf(dx, dy) == dy) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    } else if (this.moveDir[entity] == 5) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                        if (this.minOf(dx, dy) == dy) {
                            direction = 1;
                        } else {
                            direction = 5;
                        }
                    } else {
                        // An unexpected heading is replaced by 1 here and no direction is chosen,
                        // so nextMoveDir keeps its old value for this call. The next call then
                        // takes the branch above with heading 1.
                        this.moveDir[entity] = 1;
                    }
                } else if (pastTargetX) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 1) {
                if (this.moveDir[entity] != 1 && this.moveDir[entity] != 6) {
                    if (this.moveDir[entity] == 2) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                        if (this.minOf(dx, dy) == dy) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (this.moveDir[entity] == 5) {
                        int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                        int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                        if (this.minOf(dx, dy) == dy) {
                            direction = 6;
                        } else {
                            direction = 5;
                        }
                    } else {
                        // As on side 0, an unexpected heading becomes 6 and nothing is chosen
                        // until the next call.
                        this.moveDir[entity] = 6;
                    }
                } else if (pastTargetX) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if (side == 2) {
                // Side 2 checks the heading against 1 and 6 before 2 and 5. Headings 2 and 5 pick
                // +y while cellY is below targetY, and +x otherwise.
                if (this.moveDir[entity] == 1) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                    if (this.minOf(dx, dy) == dy) {
                        direction = 1;
                    } else {
                        direction = 5;
                    }
                } else if (this.moveDir[entity] == 6) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                    if (this.minOf(dx, dy) == dy) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (this.moveDir[entity] != 2 && this.moveDir[entity] != 5) {
                    // An unexpected heading becomes 5 and nothing is chosen this call.
                    this.moveDir[entity] = 5;
                } else if (!pastTargetY) {
                    direction = 6;
                } else {
                    direction = 1;
                }
            } else if (side == 3) {
                // Side 3 mirrors side 2, with -x in place of -y for headings 1 and 6.
                if (this.moveDir[entity] == 1) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                    if (this.minOf(dx, dy) == dy) {
                        direction = 1;
                    } else {
                        direction = 2;
                    }
                } else if (this.moveDir[entity] == 6) {
                    int dx = pastTargetX ? this.cellX[entity] - targetX : targetX - this.cellX[entity];
                    int dy = pastTargetY ? this.cellY[entity] - targetY : targetY - this.cellY[entity];
                    if (this.minOf(dx, dy) == dy) {
                        direction = 6;
                    } else {
                        direction = 2;
                    }
                } else if (this.moveDir[entity] != 5 && this.moveDir[entity] != 2) {
                    // An unexpected heading becomes 2 and nothing is chosen this call.
                    this.moveDir[entity] = 2;
                } else if (!pastTargetY) {
                    direction = 6;
                } else {
                    direction = 1;
                }
            }
        } else if (openSides == 2) {
            // A cornerSide result outside 0 to 3 leaves nextMoveDir unchanged.
            int corner = this.cornerSide(entity);
            if (corner == 0) {
                if (this.moveDir[entity] == 1) {
                    direction = 5;
                } else {
                    direction = 6;
                }
            } else if (corner == 1) {
                if (this.moveDir[entity] == 1) {
                    direction = 2;
                } else {
                    direction = 6;
                }
            } else if (corner == 2) {
                if (this.moveDir[entity] == 6) {
                    direction = 5;
                } else {
                    direction = 1;
                }
            } else if (corner == 3) {
                if (this.moveDir[entity] == 5) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            }
        } else if (this.moveDir[entity] == 1) {
            if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            }
        } else if (this.moveDir[entity] == 6) {
            if (canDown) {
                direction = 6;
            } else if (canUp) {
                direction = 1;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            }
        } else if (this.moveDir[entity] == 2) {
            if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            } else if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (this.moveDir[entity] == 5) {
            if (canRight) {
                direction = 5;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (canUp) {
            direction = 1;
        } else if (canDown) {
            direction = 6;
        } else if (canLeft) {
            direction = 2;
        } else if (canRight) {
            direction = 5;
        }

        // When no side can be taken, or a branch only rewrote the heading, nextMoveDir keeps its
        // previous direction. This method never writes -1.
        if (direction != -1) {
            this.nextMoveDir[entity] = (byte) direction;
        }

    }

    // Chooses the entity's next direction, picking at random where the path branches.
    private final void planRandomMove(byte entity) {
        int direction = -1;
        int openSides = this.countOpenSides(entity);
        int roll = abs(this.random.nextInt()) % 100;
        boolean canUp = this.canSlide(entity, 1);
        boolean canDown = this.canSlide(entity, 6);
        boolean canLeft = this.canSlide(entity, 2);
        boolean canRight = this.canSlide(entity, 5);

        if (openSides == 2 && (canUp && canDown || canLeft && canRight)) {
            openSides = 1;
        }

        // Bit 16 of aiFlags makes the entity pause at branch points, counted down in
        // branchPauseTicks.
        if ((this.aiFlags[entity] & 16) > 0) {
            // With flag 16 set, a single open side copies the current heading into nextMoveDir and
            // does not return. Any direction found further down overwrites it.
            if (openSides == 1) {
                this.nextMoveDir[entity] = this.moveDir[entity];
            } else if (this.branchPauseTicks[entity]-- != 0) {
                this.nextMoveDir[entity] = -1;
                return;
            } else {
                this.branchPauseTicks[entity] = 10;
            }
        }

        // A zero heading skips the four-, three- and two-side branches and lands in the up,
        // down, left, right fallback at the end.
        if (openSides == 4 && (this.moveDir[entity] & 255) != 0) {
            if ((this.moveDir[entity] & 255) == 1) {
                // Three-way split on roll: 33 or less, 34 to 67, and above 67.
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if ((this.moveDir[entity] & 255) == 6) {
                if (roll <= 33) {
                    direction = 6;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 2;
                } else {
                    direction = 5;
                }
            } else if ((this.moveDir[entity] & 255) == 2) {
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 6;
                } else {
                    direction = 2;
                }
            } else if ((this.moveDir[entity] & 255) == 5) {
                if (roll <= 33) {
                    direction = 1;
                } else if (roll >= 34 && roll <= 67) {
                    direction = 6;
                } else {
                    direction = 5;
                }
            }
        } else if (openSides == 3 && (this.moveDir[entity] & 255) != 0) {
            int side = this.tJunctionSide(entity);

            if (side == 0) {
                if ((this.moveDir[entity] & 255) != 6 && (this.moveDir[entity] & 255) != 1) {
                    if ((this.moveDir[entity] & 255) == 2) {
                        // T-junctions split two ways: 49 or less, and above 49.
                        if (roll <= 49) {
                            direction = 2;
                        } else {
                            direction = 1;
                        }
                    } else if ((this.moveDir[entity] & 255) == 5) {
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
                if ((this.moveDir[entity] & 255) != 1 && (this.moveDir[entity] & 255) != 6) {
                    if ((this.moveDir[entity] & 255) == 2) {
                        if (roll <= 49) {
                            direction = 2;
                        } else {
                            direction = 6;
                        }
                    } else if ((this.moveDir[entity] & 255) == 5) {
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
                if ((this.moveDir[entity] & 255) == 1) {
                    if (roll <= 49) {
                        direction = 5;
                    } else {
                        direction = 1;
                    }
                } else if ((this.moveDir[entity] & 255) == 6) {
                    if (roll <= 49) {
                        direction = 5;
                    } else {
                        direction = 6;
                    }
                } else if ((this.moveDir[entity] & 255) == 2) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                } else if ((this.moveDir[entity] & 255) == 5) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                }
            } else if (side == 3) {
                if ((this.moveDir[entity] & 255) == 1) {
                    if (roll <= 49) {
                        direction = 2;
                    } else {
                        direction = 1;
                    }
                } else if ((this.moveDir[entity] & 255) == 6) {
                    if (roll <= 49) {
                        direction = 2;
                    } else {
                        direction = 6;
                    }
                } else if ((this.moveDir[entity] & 255) == 5 || (this.moveDir[entity] & 255) == 2) {
                    if (roll <= 49) {
                        direction = 6;
                    } else {
                        direction = 1;
                    }
                }
            }
        } else if (openSides == 2 && (this.moveDir[entity] & 255) != 0) {
            // Corners are not random; they use the same table as planMove.
            int corner = this.cornerSide(entity);
            if (corner == 0) {
                if ((this.moveDir[entity] & 255) == 1) {
                    direction = 5;
                } else {
                    direction = 6;
                }
            } else if (corner == 1) {
                if ((this.moveDir[entity] & 255) == 1) {
                    direction = 2;
                } else {
                    direction = 6;
                }
            } else if (corner == 2) {
                if ((this.moveDir[entity] & 255) == 6) {
                    direction = 5;
                } else {
                    direction = 1;
                }
            } else if (corner == 3) {
                if ((this.moveDir[entity] & 255) == 5) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            }
        } else if ((this.moveDir[entity] & 255) == 1) {
            if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            }
        } else if ((this.moveDir[entity] & 255) == 6) {
            if (canDown) {
                direction = 6;
            } else if (canUp) {
                direction = 1;
            } else if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            }
        } else if ((this.moveDir[entity] & 255) == 2) {
            if (canLeft) {
                direction = 2;
            } else if (canRight) {
                direction = 5;
            } else if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if ((this.moveDir[entity] & 255) == 5) {
            if (canRight) {
                direction = 5;
            } else if (canLeft) {
                direction = 2;
            } else if (canUp) {
                direction = 1;
            } else if (canDown) {
                direction = 6;
            }
        } else if (canUp) {
            direction = 1;
        } else if (canDown) {
            direction = 6;
        } else if (canLeft) {
            direction = 2;
        } else if (canRight) {
            direction = 5;
        }

        if (direction != -1) {
            this.nextMoveDir[entity] = (byte) direction;
        }

    }

    /**
     * Chooses one of the direction codes 1, 2, 5 or 6 for the given entity, steering toward
     * the player's tile, and stores it in nextMoveDir[entity]. The branch taken depends on how
     * many directions canStep allows from that cell: four, three, two, or fewer.
     */
    private final void chooseDirection(byte entity) {
        // Player's tile, moved one step on when its offset along its current action is set
        int targetX = cellX[playerIndex] + (offsetX[playerIndex] >> 8 > 0 && actionState[playerIndex] == 2 ? 1 : 0);
        // Example: offsetY 300 gives 300 >> 8 = 1, so with actionState 1 the target row is one
        // below cellY. An offset of 255 or less, or a negative one, gives 0 or less and leaves the
        // target unchanged.
        int targetY = cellY[playerIndex] + (offsetY[playerIndex] >> 8 > 0 && actionState[playerIndex] == 1 ? 1 : 0);
        int chosenDirection = -1;
        // Both this count and the four canStep calls below are computed from the same aiFlags
        // entry, so they stay consistent with each other.
        int stepOptions = countStepOptions(entity, aiFlags[entity]);

        boolean canUp = canStep(entity, 1, aiFlags[entity]);
        boolean canDown = canStep(entity, 6, aiFlags[entity]);
        boolean canLeft = canStep(entity, 2, aiFlags[entity]);
        boolean canRight = canStep(entity, 5, aiFlags[entity]);

        // Two open directions that form the pair 1 and 6, or 2 and 5, count as a single option.
        // Such a cell skips the two-way branch and uses the fixed-priority fallback at the end.
        if (stepOptions == 2 && ((canUp && canDown) || (canLeft && canRight))) {
            stepOptions = 1;
        }
        int playerColumn;
        // Equal coordinates count as column 3 and row 0, so a player in line with the cell falls
        // into those quadrants.
        if (cellX[entity] >= targetX) {
            playerColumn = 3;
        } else {
            playerColumn = 2;
        }

        int playerRow;
        if (cellY[entity] >= targetY) {
            playerRow = 0;
        } else {
            playerRow = 1;
        }

        // Four-way cell: the player's quadrant relative to the cell selects two candidate
        // directions, and the deltas decide between them. If only one candidate is open, that one
        // is taken without looking at distance.
        if (stepOptions == 4) {
            if (playerRow == 0 && playerColumn == 2) {
                if (canUp && canRight) {
                    int deltaX = targetX - cellX[entity];
                    int deltaY = cellY[entity] - targetY;

                    // When the two deltas are equal, the code held in moveDir decides which
                    // candidate is taken.
                    if(deltaX == deltaY){
                        if(moveDir[entity] == 6){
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
                } else if (canUp) {
                    chosenDirection = 1;
                } else if (canRight) {
                    chosenDirection = 5;
                }

                // This check runs after every choice in this quadrant, including the
                // single-open-candidate cases. While arrived is 0, the choice is flipped to its
                // opposite unless its opposite equals the opposite of the moveDir code.
                if(arrived[entity] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int headingOpposite = oppositeDir(moveDir[entity]);

                    if(headingOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 0 && playerColumn == 3) {
                if (canUp && canLeft) {
                    int deltaX = cellX[entity] - targetX;
                    int deltaY = cellY[entity] - targetY;

                    if(deltaX == deltaY){
                        if(moveDir[entity] == 5){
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
                } else if (canUp) {
                    chosenDirection = 1;
                } else if (canLeft) {
                    chosenDirection = 2;
                }

                if(arrived[entity] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int headingOpposite = oppositeDir(moveDir[entity]);

                    if(headingOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 1 && playerColumn == 2) {
                if (canDown && canRight) {
                    int deltaX = targetX - cellX[entity];
                    int deltaY = targetY - cellY[entity];

                    if(deltaX == deltaY){
                        if(moveDir[entity] == 1){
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
                } else if (canDown) {
                    chosenDirection = 6;
                } else if (canRight) {
                    chosenDirection = 5;
                }

                if(arrived[entity] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int headingOpposite = oppositeDir(moveDir[entity]);

                    if(headingOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            } else if (playerRow == 1 && playerColumn == 3) {
                if (canDown && canLeft) {
                    int deltaX = cellX[entity] - targetX;
                    int deltaY = targetY - cellY[entity];

                    if(deltaX == deltaY){
                        if(moveDir[entity] == 1){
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
                        } else if(moveDir[entity] == 5){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 2;
                        }
                    }
                } else if (canDown) {
                    chosenDirection = 6;
                } else if (canLeft) {
                    chosenDirection = 2;
                }

                if(arrived[entity] == 0){
                    int chosenOpposite = oppositeDir(chosenDirection);
                    int headingOpposite = oppositeDir(moveDir[entity]);

                    if(headingOpposite != chosenOpposite){
                        chosenDirection = oppositeDir(chosenDirection);
                    }
                }
            }
        } else if (stepOptions == 3) {
            // Three-way cell: the values 0 to 3 from tJunctionSideWith are handled below. Any
            // other value leaves the direction at -1, so nothing is stored.
            int closedSide = tJunctionSideWith(entity, aiFlags[entity]);
            if (closedSide == 0) {
                if (moveDir[entity] == 6 || moveDir[entity] == 1) {
                    if (playerColumn == 3) {
                        chosenDirection = 2;
                    } else {
                        chosenDirection = 5;
                    }

                    // With the 8 bit of aiFlags set and the player in the same column on this side,
                    // this overrides the choice made above. Later branches use the same bit with a
                    // row or column match.
                    if((aiFlags[entity] & 8) > 0
                    &&
                    moveDir[entity] == 6
                    &&
                    cellX[entity] == cellX[playerIndex]
                    &&
                    cellY[playerIndex] < cellY[entity]){
                        chosenDirection = 1;
                    }

                } else if (moveDir[entity] == 2) {

                    int deltaX;
                    int deltaY;

                    // The sign is picked from playerColumn so that deltaX is never negative.
                    // Column 3 means cellX >= targetX; column 2 means cellX < targetX.
                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    // deltaX is tested first, so when both deltas are 0 this branch decides.
                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            // When minOf returns deltaY, isClosedCorridorUp decides whether the first
                            // candidate is kept or the other one is used.
                            if(isClosedCorridorUp(entity)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isClosedCorridorLeft(entity)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] > cellX[entity]){
                        chosenDirection = 5;
                    }
                    
                } else if (moveDir[entity] == 5) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);

                        if(preferredDelta == deltaY){
                            if(isClosedCorridorUp(entity)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isClosedCorridorRight(entity)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0 && cellY[playerIndex] == cellY[entity] && cellX[playerIndex] < cellX[entity]){
                        chosenDirection = 2;
                    }
                    
                } else {
                    // An unexpected code is replaced with 1, and no direction is chosen on this
                    // call. nextMoveDir keeps its old value until a later call runs with the new
                    // code.
                    moveDir[entity] = 1;
                }
            } else if (closedSide == 1) {
                if (moveDir[entity] == 1 || moveDir[entity] == 6) {
                    if (playerColumn == 3) {
                        chosenDirection = 2;
                    } else {
                        chosenDirection = 5;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    moveDir[entity] == 1
                    &&
                    cellX[entity] == cellX[playerIndex]
                    &&
                    cellY[playerIndex] > cellY[entity]){
                        chosenDirection = 6;
                    }
                    
                } else if (moveDir[entity] == 2) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorDown(entity)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isClosedCorridorLeft(entity)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] > cellX[entity]){
                        chosenDirection = 5;
                    }
                    
                } else if (moveDir[entity] == 5) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorDown(entity)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isClosedCorridorRight(entity)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] < cellX[entity]){
                        chosenDirection = 2;
                    }
   
                } else {
                    // Same reset as above, but to code 6. No direction is stored on this call.
                    moveDir[entity] = 6;
                }
            } else if (closedSide == 2) {
                if (moveDir[entity] == 1) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorUp(entity)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isClosedCorridorRight(entity)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    && 
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] > cellY[entity]){
                        chosenDirection = 6;
                    }

                } else if (moveDir[entity] == 6) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 5;
                    } else if(deltaY == 0){
                        chosenDirection =6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorDown(entity)){
                                chosenDirection = 5;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isClosedCorridorRight(entity)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 5;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] < cellY[entity]){
                        chosenDirection = 1;
                    }

                } else if (moveDir[entity] == 2) {
                   
                    if(playerRow == 1){
                        chosenDirection = 6;
                    } else{
                        chosenDirection = 1;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] > cellX[entity]){
                        chosenDirection = 5;
                    }

                } else if (moveDir[entity] == 5) {

                    // Code 5 has no aiFlags override in this branch; only playerRow decides.
                    if(playerRow == 1){
                        chosenDirection = 6;
                    } else{
                        chosenDirection = 1;
                    }
                    
                } else {
                    // Same reset, but to code 5. No direction is stored on this call.
                    moveDir[entity] = 5;
                }
            } else if (closedSide == 3) {
                if (moveDir[entity] == 1) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection = 2;
                    } else if(deltaY == 0){
                        chosenDirection = 1;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorUp(entity)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 1;
                            }
                        } else{
                            if(isClosedCorridorLeft(entity)){
                                chosenDirection = 1;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] > cellY[entity]){
                        chosenDirection = 6;
                    }

                } else if (moveDir[entity] == 6) {

                    int deltaX;
                    int deltaY;

                    if(playerColumn == 3){
                        deltaX = cellX[entity] - targetX;
                    } else{
                        deltaX = targetX - cellX[entity];
                    }

                    if(playerRow == 1){
                        deltaY = targetY - cellY[entity];
                    } else{
                        deltaY = cellY[entity] - targetY;
                    }

                    if(deltaX == 0) {
                        chosenDirection =2;
                    } else if(deltaY == 0){
                        chosenDirection =6;
                    } else{
                        int preferredDelta = minOf(deltaX, deltaY);
                        if(preferredDelta == deltaY){
                            if(isClosedCorridorDown(entity)){
                                chosenDirection = 2;
                            } else{
                                chosenDirection = 6;
                            }
                        } else{
                            if(isClosedCorridorLeft(entity)){
                                chosenDirection = 6;
                            } else{
                                chosenDirection = 2;
                            }
                        }
                    }

                    if((aiFlags[entity] & 8) > 0
                    && 
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] < cellY[entity]){
                        chosenDirection = 1;
                    }

                } else if (moveDir[entity] == 5 || moveDir[entity] == 2) {

                    if (playerRow == 1) {
                        chosenDirection = 6;
                    } else {
                        chosenDirection = 1;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    moveDir[entity] == 5
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] < cellX[entity]){
                        chosenDirection = 2;
                    }
                    
                } else {
                    // Same reset, but to code 2. No direction is stored on this call.
                    moveDir[entity] = 2;
                }
            }

        } else if (stepOptions == 2) {
            // Two-way cell whose open directions are not one of the pairs downgraded above. The
            // values 0 to 3 from cornerSideWith are handled below; any other value leaves the
            // direction at -1.
            int cornerSide = cornerSideWith(entity, aiFlags[entity]);
            if (cornerSide == 0) {
                if (moveDir[entity] == 1) {
                    
                    // If east is clear, the entity takes 5 when the target row equals the cell's
                    // row and 6 otherwise. If east is blocked, it always takes 5. The other
                    // corners follow the same pattern with their own clear check and coordinate.
                    if (isClosedCorridorRight(entity)) {
                        if(targetY == cellY[entity]){
                            chosenDirection = 5;
                        } else{
                            chosenDirection = 6;
                        }
                    } else {
                        chosenDirection = 5;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] > cellY[entity]){
                        chosenDirection = 6;
                    }

                } else {
                    if (isClosedCorridorDown(entity)) {
                        if(targetX == cellX[entity]){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 5;
                        }
                    } else {
                        chosenDirection = 6;
                    }

                    if((aiFlags[entity] & 8) > 0
                    && 
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] > cellX[entity]){
                        chosenDirection = 5;
                    }

                }
            } else if (cornerSide == 1) {
                if (moveDir[entity] == 1) {
                    
                    if (isClosedCorridorLeft(entity)) {
                        if(targetX == cellX[entity]){
                            chosenDirection = 2;
                        } else{
                            chosenDirection = 6;
                        }
                    } else {
                        chosenDirection = 2;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] > cellY[entity]){
                        chosenDirection = 6;
                    }

                } else {
                    if (isClosedCorridorDown(entity)) {
                        if(targetY == cellY[entity]){
                            chosenDirection = 6;
                        } else{
                            chosenDirection = 2;
                        }
                    } else {
                        chosenDirection = 6;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] < cellX[entity]){
                        chosenDirection = 2;
                    }

                }
            } else if (cornerSide == 2) {
                if (moveDir[entity] == 6) {
                    
                    if (isClosedCorridorRight(entity)) {
                        if(targetX == cellX[entity]){
                            chosenDirection = 5;
                        } else{
                            chosenDirection = 1;
                        }
                    } else {
                        chosenDirection = 5;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] < cellY[entity]){
                        chosenDirection = 1;
                    }

                } else {
                    if (isClosedCorridorUp(entity)) {
                        if(targetY == cellY[entity]){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 5;
                        }
                    } else {
                        chosenDirection = 1;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] > cellX[entity]){
                        chosenDirection = 5;
                    }

                }
            } else if (cornerSide == 3) {
                if (moveDir[entity] == 5) {
                    
                    if (isClosedCorridorUp(entity)) {
                        if(targetY == cellY[entity]){
                            chosenDirection = 1;
                        } else{
                            chosenDirection = 2;
                        }
                    } else {
                        chosenDirection = 1;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellY[playerIndex] == cellY[entity]
                    &&
                    cellX[playerIndex] < cellX[entity]){
                        chosenDirection = 2;
                    }

                } else {
                    if (isClosedCorridorLeft(entity)) {
                        if(targetX == cellX[entity]){
                            chosenDirection = 2;
                        } else{
                            chosenDirection = 1;
                        }
                    } else {
                        chosenDirection = 2;
                    }

                    if((aiFlags[entity] & 8) > 0
                    &&
                    cellX[playerIndex] == cellX[entity]
                    &&
                    cellY[playerIndex] < cellY[entity]){
                        chosenDirection = 1;
                    }

                }
            }

        } else {

            // Fallback for one or zero options: the direction equal to the current moveDir code
            // is tried first, then the rest in a fixed order. Codes other than 1, 2, 5 and 6 use
            // the same order as 1. With no open direction, the result stays -1.
            if (moveDir[entity] == 1) {
                if (canUp){
                    chosenDirection = 1;
                } else if (canDown){
                    chosenDirection = 6;
                } else if(canLeft){
                    chosenDirection = 2;
                } else if(canRight){
                    chosenDirection = 5;
                }
            } else if (moveDir[entity] == 6) {
                if(canDown){
                    chosenDirection = 6;

                } else if(canUp){
                    chosenDirection = 1;
                } else if(canLeft){
                    chosenDirection = 2;
                } else if(canRight){
                    chosenDirection = 5;
                }
            } else if (moveDir[entity] == 2) {
                if(canLeft){
                    chosenDirection = 2;
                } else if(canRight){
                    chosenDirection = 5;
                } else if(canUp){
                    chosenDirection = 1;
                } else if(canDown){
                    chosenDirection = 6;
                }
            } else if (moveDir[entity] == 5) {
                if(canRight){
                    chosenDirection = 5;
                } else if(canLeft){
                    chosenDirection = 2;
                } else if(canUp){
                    chosenDirection = 1;
                } else if(canDown){
                    chosenDirection = 6;
                }
            } else {
                if (canUp){
                    chosenDirection = 1;
                } else if(canDown){
                    chosenDirection = 6;
                } else if(canLeft){
                    chosenDirection = 2;
                } else if(canRight){
                    chosenDirection = 5;
                }
            }

        }

        // Only store a direction when one was found
        if (chosenDirection != -1) {
            // Keeping the previous entry covers both the reset branches above and cells with no
            // open step.
            nextMoveDir[entity] = (byte) chosenDirection;
        }
    }

    private final void moveZigzag(byte index) {
        // every 10 ticks the movement direction is turned
        if (--cooldown[index] == 0) {
            cooldown[index] = 10;
            // A state whose second element is -1 is left as it is; the other states change
            // direction when the cooldown expires.
            if (moveState[index][0] == 0 && moveState[index][1] == -1) {
                moveState[index][0] = 0;
                moveState[index][1] = -1;
            } else if (moveState[index][0] == 0 && moveState[index][1] == 2) {
                moveState[index][0] = 1;
                moveState[index][1] = 2;
            } else if (moveState[index][0] == 0 && moveState[index][1] == 3) {
                moveState[index][0] = 1;
                moveState[index][1] = 3;
            } else if (moveState[index][0] == 1 && moveState[index][1] == -1) {
                moveState[index][0] = 1;
                moveState[index][1] = -1;
            } else if (moveState[index][0] == 1 && moveState[index][1] == 2) {
                moveState[index][0] = 0;
                moveState[index][1] = 2;
            } else if (moveState[index][0] == 1 && moveState[index][1] == 3) {
                moveState[index][0] = 0;
                moveState[index][1] = 3;
            }
        }
        int step = 256;
        // The first element sets the sign on pixelY (0 subtracts, 1 adds); the second adds
        // to pixelX for 2, subtracts for 3 and leaves it for -1. The conditions exclude each
        // other, so only one branch moves the actor.
        if (moveState[index][0] == 0 && moveState[index][1] == -1) {
            pixelY[index] -= step;
        }
        if (moveState[index][0] == 0 && moveState[index][1] == 2) {
            pixelX[index] += step;
            pixelY[index] -= step;
        } else if (moveState[index][0] == 0 && moveState[index][1] == 3) {
            pixelX[index] -= step;
            pixelY[index] -= step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == -1) {
            pixelY[index] += step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == 2) {
            pixelX[index] += step;
            pixelY[index] += step;
        } else if (moveState[index][0] == 1 && moveState[index][1] == 3) {
            pixelX[index] -= step;
            pixelY[index] += step;
        }
    }

    // true when the open cells to the right have no opening above or below them
    private final boolean isClosedCorridorRight(byte index) {
        // The scan stops at the first blocked cell, so a wall right next to the actor returns true.
        for (int x = cellX[index] + 1; x < gridWidth && isWalkable(x, cellY[index]); x++) {
            if (isWalkable(x, cellY[index] + 1) || isWalkable(x, cellY[index] - 1)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorLeft(byte index) {
        for (int x = cellX[index] - 1; x >= 0 && isWalkable(x, cellY[index]); x--) {
            if (isWalkable(x, cellY[index] + 1) || isWalkable(x, cellY[index] - 1)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorUp(byte index) {
        for (int y = cellY[index] - 1; y >= 0 && isWalkable(cellX[index], y); y--) {
            if (isWalkable(cellX[index] + 1, y) || isWalkable(cellX[index] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isClosedCorridorDown(byte index) {
        // The same stopping rule as the horizontal scans.
        for (int y = cellY[index] + 1; y < gridHeight && isWalkable(cellX[index], y); y++) {
            if (isWalkable(cellX[index] + 1, y) || isWalkable(cellX[index] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    // true when the player stands in an unobstructed line to the right
    private final boolean seesPlayerRight(byte index) {
        // The scan ends at the first cell isOpenTile rejects, so a player behind such a cell is
        // not seen.
        for (int x = cellX[index] + 1; x < 9 && isOpenTile(x, cellY[index]); x++) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[index]) {
                return true;
            }
        }
        return false;
    }

    private final boolean seesPlayerLeft(byte index) {
        for (int x = cellX[index] - 1; x >= 0 && isOpenTile(x, cellY[index]); x--) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[index]) {
                return true;
            }
        }
        return false;
    }

    private final void updateActorAi(byte index) {
        // Only actors of type 7 or with actorFlags 2 think on their own; all others are moved
        // elsewhere.
        if (spriteType[index] != 7 && actorFlags[index] != 2) {
            return;
        }
        if (spriteType[index] == 3) {
            if (arrived[index] == 1) {
                if (--aiTimer[index] == 0) {
                    aiTimer[index] = 10;
                    // nextTypeTable is indexed by spriteType - 1, so this branch always reads
                    // entry 2.
                    arrived[index] = nextTypeTable[spriteType[index] - 1];
                    speedMode[index] = 1;
                } else {
                    speedMode[index] = 1;
                }
            } else {
                markArrived(index, cellX[index], cellY[index], cellX[playerIndex], cellY[playerIndex]);
            }
        }
        if (spriteType[index] == 4) {
            // Bit 4 of aiFlags marks a charge. It starts when the player is seen in the facing
            // direction (2 looks left, 5 looks right) and ends when aiTimer runs out while
            // speedMode is 2.
            if (speedMode[index] == 2) {
                if (--aiTimer[index] == 0) {
                    aiTimer[index] = 10;
                    speedMode[index] = 1;
                    aiFlags[index] &= ~4;
                }
            } else if (cellY[index] == cellY[playerIndex] && (moveDir[index] == 2 && seesPlayerLeft(index) || moveDir[index] == 5 && seesPlayerRight(index))) {
                speedMode[index] = 2;
                aiFlags[index] |= 4;
            }
        }
        // Cleared each tick so startSlide only runs when a behaviour picked a direction this tick.
        nextMoveDir[index] = -1;
        switch (behaviorType[index]) {
            case 0:
                if ((aiFlags[index] & 4) > 0) {
                    keepCharging(index);
                    break;
                }
                planMove(index);
                break;
            case 1:
                planRandomMove(index);
                break;
            case 2:
                chooseDirection(index);
                break;
            case 3:
                moveZigzag(index);
                break;
            default:
                break;
        }
        // Shooting is checked between choosing and starting the move, on odd frames only.
        if ((aiFlags[index] & 2) > 0 && (drawFlags[index] & 1) > 0) {
            tryShoot(index);
        }
        if (nextMoveDir[index] != -1) {
            startSlide(index, nextMoveDir[index]);
        }
    }

    private final void keepCharging(byte index) {
        if (moveDir[index] != -1) {
            if (canSlide(index, moveDir[index])) {
                nextMoveDir[index] = moveDir[index];
            } else {
                aiFlags[index] &= ~4;
                // Setting 1 makes the next speedMode 2 tick reach 0 and end the charge at once.
                aiTimer[index] = 1;
            }
        } else {
            aiFlags[index] &= ~4;
            aiTimer[index] = 1;
        }
    }

    private final void tryShoot(byte index) {
        // shotCooldown is shared by both directions, and in the second branch it is only
        // decremented when the direction is 5.
        if (nextMoveDir[index] == 2) {
            if (--shotCooldown[index] == 0) {
                shotCooldown[index] = 2;
                // Pixel position is cell times tile size plus the integer part of the 8.8 offset;
                // e.g. cellX 3, cellWidth 16, offsetX 0x0480 gives 48 + 4 = 52.
                spawnBubble((byte) 0, (short) (cellX[index] * cellWidth + (offsetX[index] >> 8)), (short) (cellY[index] * cellHeight + (offsetY[index] >> 8)), index);
            }
        } else if (nextMoveDir[index] == 5 && --shotCooldown[index] == 0) {
            shotCooldown[index] = 2;
            spawnBubble((byte) 1, (short) (cellX[index] * cellWidth + (offsetX[index] >> 8)), (short) (cellY[index] * cellHeight + (offsetY[index] >> 8)), index);
        }
    }

    public final void showNotify() {
        // The whole board is marked so the first paint after showing covers every tile.
        markDirty(0, 0, gridWidth, gridHeight);

        gameThread = new Thread(this);
        if (!hidden) gameThread.start();
        redraw = true;

        repaint();
        serviceRepaints();

        game.midiPlaying = false;
        game.onResume();

        // Reset so the time spent hidden is not added to totalPlayTimeMs and levelTimeMs on the
        // next tick.
        startTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        hidden = true;
        // States 0, 28 and 23 are saved in resumeState and replaced by state 3 while hidden.
        if (gameState == STATE_PLAYING || gameState == 28 || gameState == 23) {
            resumeState = gameState;
            captureMenuBackdrop();
            gameState = 3;
        }

        if (gameState == 1) {
            if (game.soundEnabled) {
                game.stopMusic();
            }
        }

        // run returns at its null check, which ends the tick chain.
        synchronized (this) {
            gameThread = null;
        }
        forcedAction = 0;
    }

    public final void run() {
        // Only the chain's own thread goes on: hideNotify clears gameThread and showNotify replaces it.
        if (gameThread != Thread.currentThread()) return;

        now = System.currentTimeMillis();
        // When less than 33 ms have passed, only the timers, foreground tiles and repaint below
        // run, and startTime is kept so the time adds up.
        if (now - startTime > 33) {
            if (savedActorsTicks > 0) {
                savedActorsTicks--;
                if (savedActorsTicks == 0) {
                    // When savedActorsTicks reaches 0, every actor's cell fields from
                    // enemySlotCount down to 0 are reset to -1.
                    for (int i = enemySlotCount; i >= 0; i--) {
                        savedSpriteType[i] = -1;
                        savedCellX[i] = savedCellY[i] = -1;
                    }
                }
            }
            if (actionTimer > 0) actionTimer--;

            if (gameState == 3 || gameState == 6 || gameState == 5 || gameState == 15
                    || gameState == 25 || gameState == 13 || gameState == STATE_CONFIRM_LOAD || gameState == STATE_CONFIRM_OVERWRITE
                    || gameState == 26) {
                // cursorAnimTick cycles 0..11, so the state's region is remarked every fourth tick.
                if ((cursorAnimTick == 0) || (cursorAnimTick == 4) || (cursorAnimTick == 8)) {
                    if (gameState == 3) {
                        markDirty(1, 2, 2, 8);
                    } else if (gameState == 5) {
                        markDirty(1, 2, 2, 2);
                    } else if (gameState == 15 || gameState == 25) {
                        markDirty(0, 2, 2, 7);
                    } else if (gameState == 6) {
                        markDirty(1, 2, 2, 5);
                    } else {
                        markDirty(1, 5, 2, 3);
                        markDirty(4, 5, 2, 3);
                    }
                    needsRedraw = true;
                    redraw = true;
                }

                if (cursorAnimTick < 11) cursorAnimTick++;
                else cursorAnimTick = 0;
            }
            if (gameState == 22) {
                tickSwitchReplay();
            } else if (gameState != 23) {
                if (gameState == STATE_PLAYING && !dialogActive) {
                    // Both add the elapsed milliseconds; finishLevel compares levelTimeMs with the
                    // level's par time.
                    totalPlayTimeMs += (int) (now - startTime);
                    levelTimeMs += (int) (now - startTime);

                    if (actorGroup[playerIndex] > 0) --actorGroup[playerIndex];

                    // invisibleTicks takes precedence over shieldTicks. Both mark the player's
                    // sprite rectangle every tick and end on frame 1.
                    if (invisibleTicks[playerIndex] > 0) {
                        markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]], cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]], spriteCellHeight[spriteType[playerIndex]]);
                        if (invisibleTicks[playerIndex] == 1) {
                            drawFlags[playerIndex] = 1;
                            redraw = true;
                        }
                        --invisibleTicks[playerIndex];
                    } else if (shieldTicks[playerIndex] > 0) {
                        markDirty(cellX[playerIndex] - spriteOffsetX[spriteType[playerIndex]], cellY[playerIndex] - spriteOffsetY[spriteType[playerIndex]], spriteCellWidth[spriteType[playerIndex]], spriteCellHeight[spriteType[playerIndex]]);
                        if (shieldTicks[playerIndex] == 1) {
                            drawFlags[playerIndex] = 1;
                            redraw = true;
                        } else if (shieldTicks[playerIndex] % 2 == 0) {
                            drawFlags[playerIndex] = 2;
                            redraw = true;
                        } else {
                            drawFlags[playerIndex] = 1;
                            redraw = true;
                        }
                        --shieldTicks[playerIndex];
                    }


                    updateMoves();
                    updateBubbles();

                    animateEffects();

                    //player
                    if (spriteType[playerIndex] != -1 && spriteType[playerIndex] != -2) {
                        tickEntity(playerIndex);
                    }
                    if (spriteType[playerIndex] != -1 && spriteType[playerIndex] != -2) {
                        advanceAnimation(playerIndex);
                    }
                    if (cellY[playerIndex] == 0 || cellY[playerIndex] == 1) {
                        needsRedraw = true;
                        redraw = true;
                    }

                    updateSpawners();

                    //enemies
                    for (byte i = enemySlotCount; i >= 0; --i) {
                        if (spriteType[i] != -1) {
                            if (actorGroup[i] > 0) --actorGroup[i];
                            if (invisibleTicks[i] > 0) --invisibleTicks[i];

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                updateActorAi(i);
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                // Type 7 actors are positioned by placeEntity instead of the usual
                                // tickEntity.
                                if (spriteType[i] == 7) {
                                    placeEntity(i);
                                } else {
                                    tickEntity(i);
                                }
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2) {
                                advanceAnimation(i);
                            }

                            if (spriteType[i] != -1 && spriteType[i] != -2
                                    && (cellY[i] == 0 || cellY[i] == 1)) {
                                redraw = true;
                                needsRedraw = true;
                            }
                        }
                    }

                    transferBonus();

                    // Run after all actors have moved so the map reflects this tick's positions.
                    board.fillRegion(gridWidth, gridHeight, cellWidth, cellHeight, dirtyCells, originX, originY);

                    if (board.isDirty()) redraw = true;

                } else if (gameState == 2) {
                    tickLevelIntro();
                } else if (gameState == 29) {
                    advanceIntroReveal();
                } else if (gameState == 1) {
                    tallyBonuses();
                } else if (gameState == 14) {
                    redraw = true;
                } else if (gameState == 6) {
                    // menuConfirm 6 means a confirmed choice; setting it to -1 makes the action run
                    // only once.
                    if (menuConfirm == 6) {
                        redraw = true;
                        menuConfirm = -1;
                        switch (menuIndex) {
                            case 0: {
                                updateHighScore();
                                gameState = STATE_PLAYING;
                                // Reset so the setup time of the restarted level is not counted as
                                // play time.
                                startTime = System.currentTimeMillis();
                                initLevel(playerIndex, levelIndex, 5, 0);
                                break;

                            }
                            case 1: {
                                gameState = 26;
                                game.menuScreen.loadSaveSlots();
                                markDirty(0, 0, gridWidth, gridHeight);
                                needsRedraw = true;
                                menuIndex = 0;
                                initialized = true;
                                break;
                            }
                            case 2: {
                                updateHighScore();
                                game.showMainMenu();
                                break;
                            }
                        }
                    }
                } else if (gameState == 15 || gameState == 25 || gameState == 26
                        || 13 == gameState) {
                    // nothing to advance in these states
                } else if (STATE_CONFIRM_OVERWRITE == gameState) {
                    if (menuConfirm == 6) {
                        redraw = true;
                        menuConfirm = -1;
                        if (menuIndex == 1) {
                            game.saveLevel(saveSlot);
                            saveSlot = -1;
                            gameState = 11;
                            markDirty(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            initialized = true;
                            menuIndex = 0;
                        } else if (menuIndex == 0) {
                            gameState = 15;
                            game.menuScreen.loadSaveSlots();
                            markDirty(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                    }
                } else if (STATE_CONFIRM_LOAD == gameState || gameState == STATE_CONFIRM_LOAD_AFTER_GAME_OVER) {
                    if (menuConfirm == 6) {
                        redraw = true;
                        menuConfirm = -1;
                        if (menuIndex == 1) {
                            updateHighScore();
                            game.loadGame(saveSlot);
                            saveSlot = -1;
                            gameState = STATE_PLAYING;
                            markDirty(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        } else if (menuIndex == 0) {
                            if (STATE_CONFIRM_LOAD_AFTER_GAME_OVER == gameState) gameState = 26;
                            else gameState = 25;
                            markDirty(0, 0, gridWidth, gridHeight);
                            needsRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                    }
                }
            }
            // Only updated after a full tick, so the next elapsed time is measured from the last
            // processed tick.
            startTime = now;
        } else {
            if (redraw) {
                redraw = false;
            }
        }
        updateVisibilityMask();

        updateForegroundTiles();

        repaint();
        serviceRepaints();

        // each tick schedules the next one on a fresh thread, unless the canvas was hidden meanwhile
        // The check and the new thread are one step under the canvas's lock, which hideNotify takes.
        synchronized (this) {
            if (gameThread == Thread.currentThread()) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }

    }

    public final void finishLevel() {
        gameState = 1;

        if (main.gameMode == 0) {
            int levels = this.game.getUnlockedLevels();
            // One bit per level index; Java masks int shift counts to 0..31.
            levels = levels | 1 << levelIndex;

            this.game.clearLevels(levels);
        }

        this.game.loadSound(1);
        this.game.playSound(false, 0);

        markDirty(0, 0, gridWidth, gridHeight);
        // tickLevelIntro counts this down in state 2; advanceIntroReveal raises it again, but only
        // up to 100.
        countdown = 60;
        initialized = true;
        needsRedraw = true;

        bonusCounted[0] = 0;
        bonusCounted[1] = 0;
        bonusCounted[2] = 0;
        bonusCounted[3] = 0;

        // The 1000-point time bonus is given when the elapsed milliseconds in level do not exceed
        // the par time.
        bonusTotals[0] = LevelData.parTimes[levelIndex] >= levelTimeMs ? 1000 : 0;
        bonusTotals[1] = 20 * pickup20Count;
        bonusTotals[2] = 50 * pickup50Count;
        bonusTotals[3] = 100 * kills;

        totalScore += bonusTotals[0];
        // levelStartScore starts below totalScore by all four limits, and tallyBonuses adds them
        // back. E.g. totalScore 5000 with par met becomes 6000, limits 1000/40/100/300 give a start
        // of 4560, and after counting levelStartScore is 6000 again (up to the cap).
        levelStartScore = (totalScore - bonusTotals[0] - bonusTotals[1] - bonusTotals[2] - bonusTotals[3]);
    }

    public final void advanceIntroReveal() {
        redraw = true;

        if (countdown < 100) {
            ++countdown;
        }
    }

    public final void tickLevelIntro() {
        if (countdown > 0) {
            --countdown;
        } else {
            // The special dialog is used only when gameMode is 1 and currentRoom matches this
            // level's trigger; otherwise play resumes in state 0.
            if (main.gameMode == 1 && currentRoom == LevelData.trialBriefingRooms[levelIndex]) {
                gameState = 28;
                dialogText = "Scabbers is missing again!  Ron will certainly be upset if he finds out.  Find Scabbers and bring him back through the front door of Hogwarts as fast as you can.";

                dialogSkippable = false;
                dialogNextPos = startDialog(0);

                initialized = true;
                needsRedraw = true;
                markDirty(0, 0, gridWidth, gridHeight);
                redraw = true;
            } else {
                gameState = STATE_PLAYING;
                showRoomDialog();
                initialized = true;
                needsRedraw = true;
                markDirty(0, 0, gridWidth, gridHeight);
                redraw = true;
            }
        }
    }

    // counts each bonus category up towards its limit, one step per call
    public final void tallyBonuses() {
        // Categories are filled strictly in order 0..3, one step per call. A zero limit is skipped
        // because the balance is never below it.
        if (bonusCounted[0] < bonusTotals[0]) {
            redraw = true;
            markDirty(5, 4, 3, 5);
            // A step of limit/32 + 1 finishes a category in at most 32 calls; e.g. 1000 gives 31
            // steps of 32 and a final 8.
            int step = (bonusTotals[0] >> 5) + 1;
            if (bonusCounted[0] + step > bonusTotals[0]) {
                step = bonusTotals[0] - bonusCounted[0];
            }
            bonusCounted[0] += step;
            levelStartScore += step;
        } else if (bonusCounted[1] < bonusTotals[1]) {
            redraw = true;
            markDirty(5, 4, 3, 5);
            int step = (bonusTotals[1] >> 5) + 1;
            if (bonusCounted[1] + step > bonusTotals[1]) {
                step = bonusTotals[1] - bonusCounted[1];
            }
            bonusCounted[1] += step;
            levelStartScore += step;

        } else if (bonusCounted[2] < bonusTotals[2]) {
            redraw = true;
            markDirty(5, 4, 3, 5);
            int step = (bonusTotals[2] >> 5) + 1;
            if (bonusCounted[2] + step > bonusTotals[2]) {
                step = bonusTotals[2] - bonusCounted[2];
            }
            bonusCounted[2] += step;
            levelStartScore += step;
        } else if (bonusCounted[3] < bonusTotals[3]) {
            redraw = true;
            markDirty(5, 4, 3, 5);
            int step = (bonusTotals[3] >> 5) + 1;
            if (bonusCounted[3] + step > bonusTotals[3]) {
                step = bonusTotals[3] - bonusCounted[3];
            }
            bonusCounted[3] += step;
            levelStartScore += step;
        }

        // Keeps levelStartScore within six digits.
        if (levelStartScore > 999999) levelStartScore = 999999;
    }

    // draws one line of introText from startPos; returns the next start position, or -1 when the rest fitted
    private final int drawWrappedText(Graphics g, int screenX, int screenY, int startPos, int maxChars) {
        String line = introText.substring(startPos);
        int size = line.length();
        // maxChars counts characters, not pixels.
        if (size < maxChars) {
            if (line.startsWith(" ")) {
                line = line.substring(1, size);
            }

            g.drawString(line, screenX, screenY, Graphics.LEFT | Graphics.TOP);
            return -1;
        }

        int endPos = 0;
        // Moves from space to space while the next space is within maxChars. The line keeps the
        // last fitting space, so the next line starts after it. If the first space lies beyond
        // maxChars, only one character is taken.
        while (endPos < maxChars) {
            endPos++;
            int wordEndPos = endPos;
            endPos = line.indexOf(' ', endPos);
            if (endPos > maxChars || endPos == -1) {
                endPos = wordEndPos;
                break;
            }
        }

        line = line.substring(0, endPos);
        // A line ending exactly at maxChars leaves its space at the start of the next call, and it
        // is dropped here.
        if (line.startsWith(" ")) {
            line = line.substring(1, endPos);
        }

        g.drawString(line, screenX, screenY, Graphics.LEFT | Graphics.TOP);

        return startPos + endPos;
    }

    public final void drawIntroStory(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffdd);
        // The clip height grows with countdown as a percentage of the screen, so text is revealed
        // from the top down. For example, countdown 50 on a 208-pixel-tall screen shows the top
        // 104 pixels.
        g.setClip(0, 0, getWidth(), countdown * getHeight() / 100);
        // textLineY and dialogNextPos serve here as the line's y cursor and the text position. Each
        // draw resets them, so their earlier values are lost.
        textLineY = 0;
        dialogNextPos = introTextPos;
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // draw wrapped text line by line until it runs out or reaches the bottom margin
        while (textLineY < getHeight() - 55 * getHeight() / 208) {
            // The cursor moves down 20 pixels before each line, so the first line sits at y 20.
            textLineY += 15;
            textLineY += 5;
            // A negative position from drawWrappedText means the text has run out, and the
            // remaining lines draw nothing.
            if (dialogNextPos >= 0) {
                dialogNextPos = drawWrappedText(g, 10 * getWidth() / 176 - 5, textLineY, dialogNextPos, 30);
            }
        }
    }

    public final void drawLevelIntro(Graphics g) {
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
            drawForegroundTiles(g);
            // The loops are fixed at 9 columns by 11 rows, so dirtyCells must be at least [9][11]
            // even though gridWidth is 9 and gridHeight is 11.
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 11; y++) {
                    dirtyCells[x][y] = 0;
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
        // gameMode 0 and 2 fall through to the level intro, and gameMode 1 shows the Scabbers
        // prompt.
        if (main.gameMode != 0 && main.gameMode != 2) {
            if (main.gameMode == 1) {
                g.drawString(LevelData.levelNames[levelIndex] + " " + (main.trialNumber + 1), 88, 87, 17);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
                g.drawString(game.menuScreen.formatDuration(levelTimeMs), 88, 143 - 20, 17);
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
        g.drawString(this.game.menuScreen.formatDuration(LevelData.parTimes[levelIndex]), 88, 180, 17);
        g.translate(0, 26);
    }

    private final void drawLevelSummary(Graphics g) {
        markDirty(0, 0, gridWidth, gridHeight);
        drawBoard(g);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 11; y++) {
                dirtyCells[x][y] = 0;
            }
        }
        drawForegroundTiles(g);
        if (needsRedraw) {
            needsRedraw = false;
            g.setClip(0, 0, getWidth() - 0, getHeight() - -26);
            g.setColor(0);
            g.fillRect(0, 0, getWidth() - 0, originY);
            markDirty(0, 0, gridWidth, gridHeight);
            drawBoard(g);
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 11; y++) {
                    dirtyCells[x][y] = 0;
                }
            }
            drawForegroundTiles(g);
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
        g.drawString(game.menuScreen.formatDuration(levelTimeMs), 101, 70, 20);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("" + bonusCounted[0], 101, 85 + 2, 20);
        g.drawString("" + bonusCounted[1], 101, 100 + 5, 20);
        g.drawString("" + bonusCounted[2], 101, 115 + 7, 20);
        g.drawString("" + bonusCounted[3], 101, 130 + 10, 20);
        g.drawString("" + levelStartScore, 101, 155 + 5, 20);

        // the hint appears once every counted value has reached its target
        if (bonusCounted[0] == bonusTotals[0] && bonusCounted[1] == bonusTotals[1] && bonusCounted[2] == bonusTotals[2] && bonusCounted[3] == bonusTotals[3]) {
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
            game.gameScreen.scabbersImage = Image.createImage("/sprite_scabbers.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(-10, -18);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        String label = "YOU WIN!";
        // bounce each letter between the ends of the jitter table
        int i = 0;
        // Each call moves every letter one step through letterBounceStep, between 0 and 14.
        // letterBounceRising flips at each end, so jitterTable needs at least 15 entries.
        while (i < 8) {
            letterBounceStep[i] = letterBounceStep[i] + (letterBounceRising[i] ? 1 : -1);
            if (letterBounceStep[i] == 14 && letterBounceRising[i]) {
                letterBounceRising[i] = false;
            } else if (letterBounceStep[i] == 0 && !letterBounceRising[i]) {
                letterBounceRising[i] = true;
            }
            i++;
        }
        // The grey copy is drawn first as a shadow. The light copy then goes 1 pixel left and 5
        // pixels up.
        g.setColor(0x666666);
        g.drawString(label.substring(0, 1), 61, 29 + jitterTable[letterBounceStep[0]], 17);
        g.drawString(label.substring(1, 2), 61 + 10, 29 + jitterTable[letterBounceStep[1]], 17);
        g.drawString(label.substring(2, 3), 61 + 20, 29 + jitterTable[letterBounceStep[2]], 17);
        g.drawString(label.substring(3, 4), 61 + 30, 29 + jitterTable[letterBounceStep[3]], 17);
        g.drawString(label.substring(4, 5), 61 + 40, 29 + jitterTable[letterBounceStep[4]], 17);
        g.drawString(label.substring(5, 6), 61 + 48, 29 + jitterTable[letterBounceStep[5]], 17);
        g.drawString(label.substring(6, 7), 61 + 55, 29 + jitterTable[letterBounceStep[6]], 17);
        g.drawString(label.substring(7, 8), 61 + 62, 29 + jitterTable[letterBounceStep[7]], 17);
        g.setColor(0xffffdd);
        g.drawString(label.substring(0, 1), 61 - 1, 29 + jitterTable[letterBounceStep[0]] - 5, 17);
        g.drawString(label.substring(1, 2), 61 - 1 + 10, 29 + jitterTable[letterBounceStep[1]] - 5, 17);
        g.drawString(label.substring(2, 3), 61 - 1 + 20, 29 + jitterTable[letterBounceStep[2]] - 5, 17);
        g.drawString(label.substring(3, 4), 61 - 1 + 30, 29 + jitterTable[letterBounceStep[3]] - 5, 17);
        g.drawString(label.substring(4, 5), 61 - 1 + 40, 29 + jitterTable[letterBounceStep[4]] - 5, 17);
        g.drawString(label.substring(5, 6), 61 - 1 + 48, 29 + jitterTable[letterBounceStep[5]] - 5, 17);
        g.drawString(label.substring(6, 7), 61 - 1 + 55, 29 + jitterTable[letterBounceStep[6]] - 5, 17);
        g.drawString(label.substring(7, 8), 61 - 1 + 62, 29 + jitterTable[letterBounceStep[7]] - 5, 17);
        // On a 208-pixel-tall screen the text starts at y 45 and stops once the cursor passes 153.
        textLineY = 45 * getHeight() / 208;
        introText = "Congratulations, you've found Scabbers! Ron will be so pleased. Hopefully, this won't happen again.";
        dialogNextPos = 0;
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        while (textLineY < getHeight() - getHeight() * 55 / 208) {
            textLineY += 15;
            textLineY += 5;
            if (dialogNextPos >= 0) {
                // This passes 20 where drawIntroStory passes 30. The x is 42 on a 176-pixel-wide
                // screen.
                dialogNextPos = drawWrappedText(g, 47 * getWidth() / 176 - 5, textLineY, dialogNextPos, 20);
            }
        }
        // The 22x32 clip at y 158, with the sheet placed at y -34, shows the region that starts
        // 192 pixels down actorSheets[0].
        g.setClip(30, 170 - 12, 22, 32);
        g.drawImage(actorSheets[0], 30, -22 - 12, 0);
        g.setClip(57, 184 - 12, 22, 18);
        g.drawImage(scabbersImage, 57, 184 - 12, 0);
    }

    /**
     * Draws the page of dialogText that starts at from into the dialog box, which paint shows
     * while dialogActive pauses play. Returns where the next page starts, or -1 when none is left.
     */
    public final int startDialog(int from) {
        if (dialogBoxImage == null) {
            dialogBoxImage = Image.createImage(getWidth(), 39);
        }
        Graphics g = dialogBoxImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), 39);
        g.setColor(0xffffff);
        g.drawRect(1, 1, getWidth() - 3, 36);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // drawWrappedText wraps introText, so the dialog text stands in for it while the page is drawn.
        String text = introText;
        introText = dialogText;
        int next = from;
        for (int y = 2; next >= 0 && y + font.getHeight() <= 39; y += font.getHeight()) {
            next = drawWrappedText(g, 6, y, next, 30);
        }
        introText = text;
        dialogActive = true;
        needsRedraw = true;
        redraw = true;
        return next;
    }

    /**
     * Ends the dialog; the board under its box is drawn again.
     */
    public final void closeDialog() {
        dialogActive = false;
        markDirty(0, 0, gridWidth, gridHeight);
        needsRedraw = true;
        redraw = true;
    }

    /**
     * Runs on arriving in a room. A dialog code (-89..-80) under the player opens its dialog in
     * state 23, whose key handler then resets the cells and checks the room as done here.
     */
    public final void showRoomDialog() {
        byte code = roomLayouts[LevelData.layoutOfRoom[currentRoom]][cellX[playerIndex]][cellY[playerIndex]];
        if (code >= -89 && code <= -80) {
            dialogText = LevelData.dialogTexts[levelIndex][code - (-89)];
            dialogSkippable = LevelData.dialogSkipFlags[levelIndex][code - (-89)] != 0;
            dialogNextPos = startDialog(0);
            gameState = 23;
        } else {
            resetVisibilityMask();
            resumePlay();
        }
    }

    /**
     * Runs after a life is lost. With none left the player is dead and the GAME OVER menu opens
     * over a copy of the board.
     */
    public final void handleDeath() {
        if (lives <= 0) {
            dead = true;
            captureMenuBackdrop();
            menuIndex = 0;
            menuConfirm = -1;
            gameState = 6;
        }
    }

    /**
     * The tile-set sheets by set, named in the pattern of set 0's file; the levels use no others.
     */
    public static final String[] tileSetFiles = {"/1_dungeon_tile_set.png", null, "/3_grounds_tile_set.png", null, "/5_cave_tile_set.png", "/6_greenhouse_tile_set.png"};

    /**
     * Makes effectImages[set] a loaded sheet before it is drawn.
     */
    public final void loadTileSet(int set) {
        if (effectImages[set] == null) {
            try {
                effectImages[set] = Image.createImage(tileSetFiles[set]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
