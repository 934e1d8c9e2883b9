package unnamed;

import TopDownTile.main;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen; also runs as its own thread.
 */
public class GameScreen extends FullScreenBase implements Runnable {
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

	public static byte spriteWidth[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static byte spriteHeight[] = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
	public static byte buffer[] = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
	public static byte drawOffsetYs[] = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};

	/**
	 * slotWeights and slotDivisors are indexed together by difficulty2 in scaleSlot.
	 */
	public final static byte slotWeights[] = {3, 1, 3};
	public final static byte slotDivisors[] = {2, 1, 8};

	/**
	 * maxScores and minScores have three entries each. At every index the max is above the min.
	 */
	public final static short maxScores[] = {1500, 1000, 500};
	public final static short minScores[] = {750, 500, 300};

	public byte[] tileMap;
	public byte[] bombRow, bombType, bombActive;
	public MapRenderer board;
	public byte effectType;
	public main game;
	public Display display;
	public boolean redraw;
	public boolean initialized;
	public boolean needsRedraw;
	public boolean clearOnNextUpdate;
	public byte alarmLevel;
	public Image backBuffer;
	public short score;
	public Thread gameThread;
	public Random random;
	public byte[][] tileMapRows;
	public byte[][] cellFlags;
	public short[] cellFlags2;
	public byte[][][] animFrames2;
	public short level2;
	public short nextIndex;
	public short lastLevel;
	public byte levelIndex;
	public boolean isJumping;
	public short health2;
	public byte facing2;
	public byte ammo;
	public boolean doorOpen;
	public byte[][] blockedMap;
	public byte[][] bulletFrames;
	public byte gameMode;
	public static Image[] actorSheets;
	public Image shadowImage;
	// Actor arrays - positions, timing, and behavior
	public short[] actorOffsetX, actorOffsetY;
	public short[] actorFrame;
	public byte[] spriteType;
	public byte[] cellX, cellY;
	public byte[] actionState, actorHealth, actorTimer;
	public byte[] actorFlags;
	public byte[] actorPhase;
	public byte[] actorGroup;
	public byte[] actorSpeed;
	public byte[] actorWidth, actorHeight;
	public byte[] actorLayer;
	public short[] offsetX, offsetY;
	public short[] actorTargetX, actorTargetY;
	public int[] actorScore;
	public int[] actorLastHit;
	public byte cameraMode;
	public byte shakeAmount;
	public byte[] actorActive;
	public int[] frameIndex;
	public byte facing;
	public byte[] cellOwner;
	public byte[] cellKind;
	public byte[] cellFlag;
	public byte coinCount;
	public byte[] cooldown;
	public int[][] moveState;
	public byte[] checkpointFlags;
	public byte checkpointIndex;
	public byte cameraBound;
	public byte[][][] animFrames;
	public byte[][][] frameTypes;
	public byte[][] bossFrames;
	public byte[][] bossMasks;
	public short bossHp;
	public byte lives;
	public byte bossPhase;
	public byte bossTimer;
	public byte bossAnim;
	public byte flags;
	public byte baseSize;
	public byte playerIndex;
	public short globalTick;
	public byte bubbleCount;
	public byte bannerCount;
	public Image[] bombImages;
	public short[] bubbleX, bubbleY;
	public byte[] bubbleState;
	public byte[] effectTargets;
	public byte[] bubbleLift;
	public byte entityCount;
	public byte defaultDir;
	public byte bubbleMarker;
	public byte entityKindB;
	public byte[] entityKinds;
	public byte[] entityIndices;
	public short[] menuX;
	public Image scabbersImage;
	public static Image pickupSheet;
	public byte[] actorX, actorY;
	public byte[] actorKinds;
	public short[] cursorSpeed;
	public int money;
	public int score2;
	public int bonusValue;
	public int level;
	public long now, startTime;
	public byte menuIndex;
	public byte inputState;
	public byte attackDirection;
	public byte foundRow, foundCol;
	public byte gameState;
	public byte exitCode;
	/**
	 * These are the values gameState is compared against.
	 */
	public static final byte STATE_NONE = 0;
	public static final byte STATE_FIGHT = 16;
	public static final byte STATE_ITEM = 24;
	public static final byte STATE_OVER = 27;

	public short cameraX, cameraY;
	public byte cameraZoom;
	public byte animFrame;
	public byte cursorRow;
	public byte actionTimer;
	public short countdown;
	public int forcedAction;
	public boolean animating;
	/**
	 * Static with a fixed size of 4, so all instances share these images.
	 */
	public static Image[] cellImages = new Image[4];
	public byte[] effectRow;
	public byte[] effectCol;
	public byte[] effectFrame;
	public byte[] dirtyMask;
	public byte[] effectKind;
	public short[] effectTimer;
	/**
	 * Static with a fixed size of 6, shared by all instances.
	 */
	public static Image[] effectImages = new Image[6];
	public byte difficulty, baseSpeed, bulletCooldown;
	public byte reloadDelay;
	public short kills;
	public boolean dialogOpen;
	public boolean dead;
	public Image boxPartsImage;
	public Image boxParts;
	public Image faceImage;
	public Image coinImage;
	public boolean dialogActive;
	public String dialogText;
	public int coins;
	public int hoverTileIndex;
	public String introText;
	public int playerScore;
	public int[] balances;
	public int[] budgetLimits;
	public byte effectCounter;
	public byte bgmId;
	public byte difficulty2;
	public boolean dialogSkippable;
	public byte[] boardOwners;
	public byte[] boardCells;
	public int[] flags2;
	public byte[] arrived;
	public byte[] behaviorType;
	public int[] health;
	public int[] charges;
	public byte[] moveTypes;
	/**
	 * This has seven rows of three values, the same count as nextTypeTable, so both can take one
	 * shared index.
	 */
	public static final int[][] layerTable = {{256, 512, 384}, {256, 256, 640}, {256, 384, 512}, {256, 384, 512}, {256, 256, 256}, {256, 256, 256}, {256, 256, 256}};
	public static final byte[] nextTypeTable = {1, 1, 0, 1, 1, 1, 1};
	public int[] slotOrder;
	public boolean[] slotEnabled;
	public int[] jitterTable;
	public byte lineY;
	public byte cellSize;
	public byte lineWidth;
	public byte lineHeight;
	public static boolean hidden = false;
	public int currentTileSet = 0;

	static {
		byte[] pattern = {0, 1, 0, 1};
	}

	// Scales a slot value by the current difficulty's weight and divisor
	private final short scaleSlot(byte slot) {
		// difficulty2 must be 0 to 2, since it indexes both three-entry tables. Slot 5 gets an
		// extra 30, so on difficulty 0 it gives 3 * 180 / 2 = 270. On difficulty 2 it gives 3 *
		// 180 / 8 = 67, because integer division truncates.
		return (short) (slotWeights[difficulty2] * (slot * 30 + (slot == 5 ? 30 : 0)) / slotDivisors[difficulty2]);
	}

	/**
	 * The mode is stored as given, with no range check.
	 */
	public final void setMode(byte mode) {
		this.effectCounter = mode;
	}

}
