package unnamed;

import TopDownTile.main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullScreenBase
  implements Runnable
{
  public static short originX;
  public static short originY;
  public byte[] bombCol;
  public byte[] bombRow;
  public byte[] bombType;
  public byte[] bombActive;
  public MapRenderer renderer;
  public byte effectType;
  public main game;
  public Display display;
  public Image backBuffer;
  public Random random;
  public byte[][] tileMap;
  public byte[][] cellFlags;
  public short[] cellFlags2;
  public byte[][][] animFrames2;
  public short level2 = -1;

  public short nextIndex = -1;

  public short lastLevel = -1;

  public byte levelIndex = 0;

  public boolean isJumping = false;

  public short health2 = -1;

  public byte facing2 = -1;

  public byte ammo = -1;

  public boolean doorOpen = false;
  public byte[][] blockedMap;
  public byte[][] bulletFrames;
  public static Image[] spriteSheets;
  public Image shadowImage;
  public short[] actorOffsetX;
  public short[] actorOffsetY;
  public short[] actorFrame;
  public byte[] spriteType;
  public byte[] cellX;
  public byte[] cellY;
  public byte[] actionState;
  public byte[] actorHealth;
  public byte[] actorTimer;
  public byte[] actorFlags;
  public byte[] actorPhase;
  public byte[] actorGroup;
  public byte[] actorSpeed;
  public byte[] actorWidth;
  public byte[] actorHeight;
  public byte[] actorLayer;
  public short[] actorTargetX;
  public short[] actorTargetY;
  public short[] actorStartX;
  public short[] actorStartY;
  public int[] actorScore;
  public int[] actorLastHit;
  public byte[] actorActive;
  public int[] frameIndex;
  public byte facing = -1;
  public byte[] cellOwner;
  public byte[] cellKind;
  public byte[] cellFlag;
  public byte checkpointIndex = 0;

  public byte cameraBound = 80;
  public byte[][][] animFrames;
  public byte[][][] frameTypes;
  public byte[][] bossFrames;
  public byte[][] bossMasks;
  public byte bossTimer = 4;

  public byte bossAnim = 1;

  /**
   * Field initializers run top to bottom, so this reads bossTimer and bossAnim after they are set:
   * 4 + 1 + 1 = 6. Moving either declaration below this line would make it read 0 instead.
   */
  public byte bombImagesCount = (byte)(this.bossTimer + this.bossAnim + 1);

  public byte baseSize = this.bossTimer;

  /**
   * This is baseSize + bossAnim = 4 + 1 = 5, the same sum that sizes cellOwner, cellKind and
   * cellFlag in the constructor.
   */
  public byte bannerCount = (byte)(this.baseSize + this.bossAnim);

  public byte bubbleCount = 10;

  public byte playerIndex = (byte)0x1;
  public Image[] bombImages;
  public short[] bubbleX;
  public short[] bubbleY;
  public byte[] bubbleState;
  public byte[] bubbleLift;
  public byte[] bubbleKind;
  /**
   * This gives 6 + 10 = 16 entity slots. It depends on bombImagesCount and bubbleCount being
   * declared above it.
   */
  public byte entityCount = (byte)(this.bombImagesCount + this.bubbleCount);

  public byte bubbleMarker = -1;

  public byte entityKindB = 0;

  public byte defaultDir = 1;
  public byte[] entityKinds;
  public byte[] entityIndices;
  public short[] menuX;
  public Image scabbersImage;
  public static Image pickupSheet;
  public byte[] actorKinds;
  public byte[] actorY;
  public byte[] actorX;
  public short[] cursorSpeed;
  /**
   * originX is read at instance creation, the same way as cameraY. The constructor never changes
   * it.
   */
  public short cameraX = originX;

  /**
   * This copies the static originY at the moment the instance is created, before the constructor
   * body runs. The first GameScreen therefore starts at 0, and any later one starts at the -8
   * stored at the end of the constructor.
   */
  public short cameraY = originY;

  public byte cameraZoom = 0;

  public byte animFrame = 0;

  public byte cursorRow = -1;

  public byte actionTimer = 0;

  public boolean animating = false;
  public static Image[] cellImages;
  public byte[] effectRow;
  public byte[] effectCol;
  public byte[] effectKind;
  public byte[] effectFrame;
  public byte[] dirtyMask;
  public short[] effectTimer;
  public static Image[] effectImages;
  public byte difficulty = -1;

  public byte nextDifficulty = -1;

  public byte dirtyMaskCount = 0;

  public byte dialogLine = 0;

  public short dialogTimer = 0;

  public boolean dead = false;

  public boolean dialogOpen = false;
  public Image boxPartsImage;
  public Image boxParts;
  public Image faceImage;
  public Image coinImage;
  public boolean dialogSkippable = false;

  public int coins = -1;

  public int hoverTileIndex = -1;

  public int playerScore = 0;

  /**
   * balances and budgetLimits have the same length, 4.
   */
  public int[] balances = new int[4];

  public int[] budgetLimits = new int[4];

  public byte effectCounter = 0;

  public byte bgmId = 0;

  public byte effectPhase = 0;

  public boolean dialogSkippableFlag = false;

  /**
   * slotOrder and slotEnabled are parallel, with 8 entries each, starting in natural order with
   * every slot enabled.
   */
  public int[] slotOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };

  public boolean[] slotEnabled = { true, true, true, true, true, true, true, true };

  /**
   * There are 15 offsets falling from 5 to -5. Entry i is the negative of entry 14 - i, and the
   * middle entry (index 7) is 0.
   */
  public int[] jitterTable = { 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5 };

  public byte queueHead = 88;

  public byte cellSize = 7;

  public byte lineWidth = 17;

  public byte lineY = 25;

  public GameScreen(main paramMain)
  {
    this.renderer = new MapRenderer();

    // The map is indexed [row][column], with 9 rows of 11. cellFlags, blockedMap and bulletFrames
    // have the same 9 by 11 shape, so one (row, column) pair addresses all of them.
    this.tileMap = new byte[][] { { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2 }, { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 }, { 2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2 } };

    this.cellFlags = new byte[][] { { 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0 }, { 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 4, 0, 0, 0, 15, 0 }, { 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0 } };

    // The inner 9 by 11 shape matches tileMap.
    this.animFrames2 = new byte[190][9][11];

    // With no load failure, the increments in this constructor total 100: sixteen steps of 5 plus
    // two steps of 10.
    SplashScreen.progress += 5;
    this.game = paramMain;
    this.display = Display.getDisplay(paramMain);
    this.random = new Random();
    // A new array is created on each construction, so every spriteSheets slot tested below is
    // null, and any sheet held by an earlier screen is dropped.
    spriteSheets = new Image[9];
    // If any createImage call throws IOException, the rest of this block is skipped, including its
    // progress steps. Later images then stay unloaded and the splash total ends below 100.
    try
    {
      if (this.backBuffer == null)
        this.backBuffer = Image.createImage("/hud_icons.png");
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
      if (spriteSheets[0] == null)
        spriteSheets[0] = Image.createImage("/sprite_harry_animations.png");
      if (spriteSheets[8] == null)
        spriteSheets[8] = null;
      SplashScreen.progress += 5;
      if (spriteSheets[1] == null)
        spriteSheets[1] = null;
      if (spriteSheets[2] == null)
        spriteSheets[2] = null;
      SplashScreen.progress += 5;
      if (spriteSheets[3] == null)
        spriteSheets[3] = null;
      if (spriteSheets[4] == null)
        spriteSheets[4] = null;
      if (spriteSheets[5] == null)
        spriteSheets[5] = null;
      SplashScreen.progress += 5;
      if (spriteSheets[6] == null)
        spriteSheets[6] = null;
      if (spriteSheets[7] == null)
        spriteSheets[7] = null;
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
      this.boxPartsImage = null;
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
    this.bubbleKind = new byte[this.bubbleCount];
    // playerIndex is 1, so this holds a single image, and only index 0 is filled below.
    this.bombImages = new Image[this.playerIndex];
    this.entityKinds = new byte[this.entityCount];
    this.entityIndices = new byte[this.entityCount];
    this.menuX = new short[this.entityCount];

    SplashScreen.progress += 5;
    this.effectRow = new byte[20];
    this.effectCol = new byte[20];
    this.effectKind = new byte[20];
    this.effectFrame = new byte[20];
    this.dirtyMask = new byte[20];
    this.effectTimer = new short[20];
    this.bombType = new byte[10];
    this.bombRow = new byte[10];
    this.bombCol = new byte[10];
    this.bombActive = new byte[10];

    SplashScreen.progress += 5;

    // bombImagesCount (6) sizes every per-actor array, so actor indices run 0 to 5 and all of
    // these arrays must stay the same length.
    this.actorActive = new byte[this.bombImagesCount];
    this.cellX = new byte[this.bombImagesCount];
    this.cellY = new byte[this.bombImagesCount];
    this.actorOffsetX = new short[this.bombImagesCount];
    this.actorOffsetY = new short[this.bombImagesCount];
    this.actorFrame = new short[this.bombImagesCount];
    this.actionState = new byte[this.bombImagesCount];
    this.actorPhase = new byte[this.bombImagesCount];
    this.actorGroup = new byte[this.bombImagesCount];
    this.actorTargetX = new short[this.bombImagesCount];
    this.actorTargetY = new short[this.bombImagesCount];
    SplashScreen.progress += 5;
    this.actorStartX = new short[this.bombImagesCount];
    this.actorStartY = new short[this.bombImagesCount];
    this.actorSpeed = new byte[this.bombImagesCount];
    this.actorWidth = new byte[this.bombImagesCount];
    this.actorHeight = new byte[this.bombImagesCount];
    this.actorHealth = new byte[this.bombImagesCount];
    this.actorTimer = new byte[this.bombImagesCount];
    this.actorFlags = new byte[this.bombImagesCount];
    this.spriteType = new byte[this.bombImagesCount];
    this.actorLayer = new byte[this.bombImagesCount];

    SplashScreen.progress += 5;
    // These get five entries (4 + 1), one fewer than the per-actor arrays.
    this.cellOwner = new byte[this.bossTimer + this.bossAnim];
    this.cellKind = new byte[this.bossTimer + this.bossAnim];
    this.cellFlag = new byte[this.bossTimer + this.bossAnim];
    this.actorScore = new int[this.bombImagesCount];
    this.actorLastHit = new int[this.bombImagesCount];

    SplashScreen.progress += 5;
    // animFrames and frameTypes are [sprite][direction][step], allowing 9 sprites, 9 directions
    // and 7 steps. bossFrames and bossMasks hold one value per sprite and direction.
    this.animFrames = new byte[9][9][7];
    this.frameTypes = new byte[9][9][7];
    this.bossFrames = new byte[9][9];
    this.bossMasks = new byte[9][9];

    SplashScreen.progress += 5;
    this.frameIndex = new int[this.bombImagesCount];
    this.cellFlags2 = new short[219];
    this.blockedMap = new byte[9][11];
    this.bulletFrames = new byte[9][11];

    allocateEntityArrays();
    // A failure here is ignored and leaves bombImages[0] null, and construction continues.
    try
    {
      this.bombImages[0] = Image.createImage("/sprite_magic_shot_right.png");
    }
    catch (IOException localIOException2)
    {
    }
    SplashScreen.progress += 10;
    this.actorKinds = new byte[16];
    this.actorY = new byte[16];
    this.actorX = new byte[16];
    this.cursorSpeed = new short[16];
    // This needs renderer, which is created at the top of the constructor, to exist already.
    this.effectType = this.renderer.findTile((byte)2, 0, 0, 0, (byte)11);
    // per-sprite animation tables, indexed by sprite and direction
    this.animFrames[0][0][0] = 0;
    this.frameTypes[0][0][0] = 0;
    this.animFrames[0][0][1] = 1;
    this.frameTypes[0][0][1] = 0;
    this.animFrames[0][0][2] = 2;
    this.frameTypes[0][0][2] = 0;
    this.animFrames[0][0][3] = 1;
    this.frameTypes[0][0][3] = 0;
    // In every entry set here, bossFrames[s][d] equals the number of steps filled in
    // animFrames[s][d]; in this case that is 4, for steps 0 to 3. Rows left unset keep a count of
    // 0.
    this.bossFrames[0][0] = 4;
    this.bossMasks[0][0] = 1;
    this.animFrames[0][1][0] = 3;
    this.frameTypes[0][1][0] = 0;
    this.animFrames[0][1][1] = 4;
    this.frameTypes[0][1][1] = 0;
    this.animFrames[0][1][2] = 5;
    this.frameTypes[0][1][2] = 0;
    this.animFrames[0][1][3] = 4;
    this.frameTypes[0][1][3] = 0;
    this.bossFrames[0][1] = 4;
    this.bossMasks[0][1] = 1;

    // For sprite 0, row 3 repeats row 2's frames (6, 7) with frameTypes 5 instead of 0. Rows 4 and
    // 5 follow the same pairing.
    this.animFrames[0][3][0] = 6;
    this.frameTypes[0][3][0] = 5;
    this.animFrames[0][3][1] = 7;
    this.frameTypes[0][3][1] = 5;
    this.bossFrames[0][3] = 2;
    this.bossMasks[0][3] = 1;
    this.animFrames[0][2][0] = 6;
    this.frameTypes[0][2][0] = 0;
    this.animFrames[0][2][1] = 7;
    this.frameTypes[0][2][1] = 0;
    this.bossFrames[0][2] = 2;
    this.bossMasks[0][2] = 1;
    this.animFrames[0][5][0] = 8;
    this.frameTypes[0][5][0] = 5;
    this.animFrames[0][5][1] = 8;
    this.frameTypes[0][5][1] = 5;
    this.animFrames[0][5][2] = 7;
    this.frameTypes[0][5][2] = 5;
    this.bossFrames[0][5] = 3;
    this.bossMasks[0][5] = 4;
    this.animFrames[0][4][0] = 8;
    this.frameTypes[0][4][0] = 0;
    this.animFrames[0][4][1] = 8;
    this.frameTypes[0][4][1] = 0;
    this.animFrames[0][4][2] = 7;
    this.frameTypes[0][4][2] = 0;
    this.bossFrames[0][4] = 3;
    this.bossMasks[0][4] = 4;
    this.animFrames[0][8][0] = 1;
    this.frameTypes[0][8][0] = 0;
    this.animFrames[0][8][1] = 7;
    this.frameTypes[0][8][1] = 0;
    this.animFrames[0][8][2] = 4;
    this.frameTypes[0][8][2] = 0;
    this.animFrames[0][8][3] = 7;
    // This is the only step in the row with type 5. All 7 steps are used, which is the full length
    // of the third dimension, so the row cannot grow.
    this.frameTypes[0][8][3] = 5;
    this.animFrames[0][8][4] = 1;
    this.frameTypes[0][8][4] = 0;
    this.animFrames[0][8][5] = 7;
    this.frameTypes[0][8][5] = 0;
    this.animFrames[0][8][6] = 4;
    this.frameTypes[0][8][6] = 0;
    this.bossFrames[0][8] = 7;
    this.bossMasks[0][8] = 2;
    // Sprite 8 duplicates sprite 0 entry for entry, except bossMasks at direction 8 (1 here, 2 for
    // sprite 0). An edit to one must be copied to the other if the two are to stay matched.
    this.animFrames[8][0][0] = 0;
    this.frameTypes[8][0][0] = 0;
    this.animFrames[8][0][1] = 1;
    this.frameTypes[8][0][1] = 0;
    this.animFrames[8][0][2] = 2;
    this.frameTypes[8][0][2] = 0;
    this.animFrames[8][0][3] = 1;
    this.frameTypes[8][0][3] = 0;
    this.bossFrames[8][0] = 4;
    this.bossMasks[8][0] = 1;
    this.animFrames[8][1][0] = 3;
    this.frameTypes[8][1][0] = 0;
    this.animFrames[8][1][1] = 4;
    this.frameTypes[8][1][1] = 0;
    this.animFrames[8][1][2] = 5;
    this.frameTypes[8][1][2] = 0;
    this.animFrames[8][1][3] = 4;
    this.frameTypes[8][1][3] = 0;
    this.bossFrames[8][1] = 4;
    this.bossMasks[8][1] = 1;
    this.animFrames[8][3][0] = 6;
    this.frameTypes[8][3][0] = 5;
    this.animFrames[8][3][1] = 7;
    this.frameTypes[8][3][1] = 5;
    this.bossFrames[8][3] = 2;
    this.bossMasks[8][3] = 1;
    this.animFrames[8][2][0] = 6;
    this.frameTypes[8][2][0] = 0;
    this.animFrames[8][2][1] = 7;
    this.frameTypes[8][2][1] = 0;
    this.bossFrames[8][2] = 2;
    this.bossMasks[8][2] = 1;
    this.animFrames[8][5][0] = 8;
    this.frameTypes[8][5][0] = 5;
    this.animFrames[8][5][1] = 8;
    this.frameTypes[8][5][1] = 5;
    this.animFrames[8][5][2] = 7;
    this.frameTypes[8][5][2] = 5;
    this.bossFrames[8][5] = 3;
    this.bossMasks[8][5] = 4;
    this.animFrames[8][4][0] = 8;
    this.frameTypes[8][4][0] = 0;
    this.animFrames[8][4][1] = 8;
    this.frameTypes[8][4][1] = 0;
    this.animFrames[8][4][2] = 7;
    this.frameTypes[8][4][2] = 0;
    this.bossFrames[8][4] = 3;
    this.bossMasks[8][4] = 4;
    this.animFrames[8][8][0] = 1;
    this.frameTypes[8][8][0] = 0;
    this.animFrames[8][8][1] = 7;
    this.frameTypes[8][8][1] = 0;
    this.animFrames[8][8][2] = 4;
    this.frameTypes[8][8][2] = 0;
    this.animFrames[8][8][3] = 7;
    this.frameTypes[8][8][3] = 5;
    this.animFrames[8][8][4] = 1;
    this.frameTypes[8][8][4] = 0;
    this.animFrames[8][8][5] = 7;
    this.frameTypes[8][8][5] = 0;
    this.animFrames[8][8][6] = 4;
    this.frameTypes[8][8][6] = 0;
    this.bossFrames[8][8] = 7;
    this.bossMasks[8][8] = 1;
    this.animFrames[1][0][0] = 0;
    this.frameTypes[1][0][0] = 0;
    this.bossFrames[1][0] = 1;
    this.bossMasks[1][0] = 1;
    this.animFrames[1][1][0] = 1;
    this.frameTypes[1][1][0] = 0;
    this.bossFrames[1][1] = 1;
    this.bossMasks[1][1] = 1;
    this.animFrames[1][3][0] = 2;
    this.frameTypes[1][3][0] = 5;
    this.bossFrames[1][3] = 1;
    this.bossMasks[1][3] = 1;
    this.animFrames[1][2][0] = 2;
    this.frameTypes[1][2][0] = 0;
    this.bossFrames[1][2] = 1;
    this.bossMasks[1][2] = 1;
    this.animFrames[2][0][0] = 0;
    this.frameTypes[2][0][0] = 0;
    this.animFrames[2][0][1] = 1;
    this.frameTypes[2][0][1] = 0;
    this.bossFrames[2][0] = 2;
    this.bossMasks[2][0] = 1;
    this.animFrames[2][1][0] = 2;
    this.frameTypes[2][1][0] = 0;
    this.animFrames[2][1][1] = 3;
    this.frameTypes[2][1][1] = 0;
    this.bossFrames[2][1] = 2;
    this.bossMasks[2][1] = 1;
    this.animFrames[2][3][0] = 4;
    this.frameTypes[2][3][0] = 5;
    this.animFrames[2][3][1] = 5;
    this.frameTypes[2][3][1] = 5;
    this.bossFrames[2][3] = 2;
    this.bossMasks[2][3] = 1;
    this.animFrames[2][2][0] = 5;
    this.frameTypes[2][2][0] = 0;
    this.animFrames[2][2][1] = 4;
    this.frameTypes[2][2][1] = 0;
    this.bossFrames[2][2] = 2;
    this.bossMasks[2][2] = 1;
    this.animFrames[3][0][0] = 2;
    this.frameTypes[3][0][0] = 0;
    this.animFrames[3][0][1] = 3;
    this.frameTypes[3][0][1] = 0;
    this.bossFrames[3][0] = 2;
    this.bossMasks[3][0] = 1;
    this.animFrames[3][1][0] = 4;
    this.frameTypes[3][1][0] = 0;
    this.animFrames[3][1][1] = 5;
    this.frameTypes[3][1][1] = 0;
    this.bossFrames[3][1] = 2;
    this.bossMasks[3][1] = 1;
    this.animFrames[3][3][0] = 1;
    this.frameTypes[3][3][0] = 5;
    this.animFrames[3][3][1] = 0;
    this.frameTypes[3][3][1] = 5;
    this.bossFrames[3][3] = 2;
    this.bossMasks[3][3] = 1;
    this.animFrames[3][2][0] = 0;
    this.frameTypes[3][2][0] = 0;
    this.animFrames[3][2][1] = 1;
    this.frameTypes[3][2][1] = 0;
    this.bossFrames[3][2] = 2;
    this.bossMasks[3][2] = 1;
    this.animFrames[4][0][0] = 0;
    this.frameTypes[4][0][0] = 0;
    this.animFrames[4][0][1] = 1;
    this.frameTypes[4][0][1] = 0;
    this.animFrames[4][0][2] = 1;
    this.frameTypes[4][0][2] = 0;
    this.bossFrames[4][0] = 3;
    this.bossMasks[4][0] = 4;
    this.animFrames[4][1][0] = 0;
    this.frameTypes[4][1][0] = 0;
    this.animFrames[4][1][1] = 1;
    this.frameTypes[4][1][1] = 0;
    this.animFrames[4][1][2] = 1;
    this.frameTypes[4][1][2] = 0;
    this.bossFrames[4][1] = 3;
    this.bossMasks[4][1] = 4;
    this.animFrames[4][3][0] = 0;
    this.frameTypes[4][3][0] = 0;
    this.animFrames[4][3][1] = 1;
    this.frameTypes[4][3][1] = 0;
    this.animFrames[4][3][2] = 1;
    this.frameTypes[4][3][2] = 0;
    this.bossFrames[4][3] = 3;
    this.bossMasks[4][3] = 4;
    // Sprite 4 reverses the usual marking: its row 2 carries type 5 and its row 3 stays at 0.
    this.animFrames[4][2][0] = 0;
    this.frameTypes[4][2][0] = 5;
    this.animFrames[4][2][1] = 1;
    this.frameTypes[4][2][1] = 5;
    this.animFrames[4][2][2] = 1;
    this.frameTypes[4][2][2] = 5;
    this.bossFrames[4][2] = 3;
    this.bossMasks[4][2] = 4;
    this.animFrames[5][0][0] = 0;
    this.frameTypes[5][0][0] = 0;
    this.animFrames[5][0][1] = 1;
    this.frameTypes[5][0][1] = 0;
    this.bossFrames[5][0] = 2;
    this.bossMasks[5][0] = 4;
    this.animFrames[5][1][0] = 4;
    this.frameTypes[5][1][0] = 0;
    this.animFrames[5][1][1] = 5;
    this.frameTypes[5][1][1] = 0;
    this.bossFrames[5][1] = 2;
    this.bossMasks[5][1] = 4;
    this.animFrames[5][3][0] = 2;
    this.frameTypes[5][3][0] = 5;
    this.animFrames[5][3][1] = 3;
    this.frameTypes[5][3][1] = 5;
    this.bossFrames[5][3] = 2;
    this.bossMasks[5][3] = 4;
    this.animFrames[5][2][0] = 2;
    this.frameTypes[5][2][0] = 0;
    this.animFrames[5][2][1] = 3;
    this.frameTypes[5][2][1] = 0;
    this.bossFrames[5][2] = 2;
    this.bossMasks[5][2] = 4;
    this.animFrames[6][0][0] = 0;
    this.frameTypes[6][0][0] = 0;
    this.animFrames[6][0][1] = 0;
    this.frameTypes[6][0][1] = 0;
    this.animFrames[6][0][2] = 1;
    this.frameTypes[6][0][2] = 0;
    this.animFrames[6][0][3] = 1;
    this.frameTypes[6][0][3] = 0;
    this.bossFrames[6][0] = 4;
    this.bossMasks[6][0] = 1;
    this.animFrames[6][1][0] = 2;
    this.frameTypes[6][1][0] = 0;
    this.animFrames[6][1][1] = 2;
    this.frameTypes[6][1][1] = 0;
    this.animFrames[6][1][2] = 3;
    this.frameTypes[6][1][2] = 0;
    this.animFrames[6][1][3] = 3;
    this.frameTypes[6][1][3] = 0;
    this.bossFrames[6][1] = 4;
    this.bossMasks[6][1] = 1;
    this.animFrames[6][3][0] = 5;
    this.frameTypes[6][3][0] = 5;
    this.animFrames[6][3][1] = 5;
    this.frameTypes[6][3][1] = 5;
    this.animFrames[6][3][2] = 4;
    this.frameTypes[6][3][2] = 5;
    this.animFrames[6][3][3] = 4;
    this.frameTypes[6][3][3] = 5;
    this.bossFrames[6][3] = 4;
    this.bossMasks[6][3] = 1;
    this.animFrames[6][2][0] = 4;
    this.frameTypes[6][2][0] = 0;
    this.animFrames[6][2][1] = 4;
    this.frameTypes[6][2][1] = 0;
    this.animFrames[6][2][2] = 5;
    this.frameTypes[6][2][2] = 0;
    this.animFrames[6][2][3] = 5;
    this.frameTypes[6][2][3] = 0;
    this.bossFrames[6][2] = 4;
    this.bossMasks[6][2] = 1;
    // Sprite 7 uses the same two frames in all four directions, with mask 8 on each.
    this.animFrames[7][1][0] = 0;
    this.frameTypes[7][1][0] = 0;
    this.animFrames[7][1][1] = 1;
    this.frameTypes[7][1][1] = 0;
    this.bossFrames[7][1] = 2;
    this.bossMasks[7][1] = 8;
    this.animFrames[7][0][0] = 0;
    this.frameTypes[7][0][0] = 0;
    this.animFrames[7][0][1] = 1;
    this.frameTypes[7][0][1] = 0;
    this.bossFrames[7][0] = 2;
    this.bossMasks[7][0] = 8;
    this.animFrames[7][3][0] = 0;
    this.frameTypes[7][3][0] = 0;
    this.animFrames[7][3][1] = 1;
    this.frameTypes[7][3][1] = 0;
    this.bossFrames[7][3] = 2;
    this.bossMasks[7][3] = 8;
    this.animFrames[7][2][0] = 0;
    this.frameTypes[7][2][0] = 0;
    this.animFrames[7][2][1] = 1;
    this.frameTypes[7][2][1] = 0;
    this.bossFrames[7][2] = 2;
    this.bossMasks[7][2] = 8;
    loadLayout();
    SplashScreen.progress += 10;

    // This is set last, after every instance field is initialized, so it only changes the cameraY
    // of screens created afterwards.
    originY = -8;
  }
}
