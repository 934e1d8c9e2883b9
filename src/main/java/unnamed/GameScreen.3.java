package unnamed;

import TopDownTile.main;

import java.io.IOException;
import java.io.InputStream;

// Level setup and reset, and loading of the level layout from a resource.
public class GameScreen extends FullScreenBase implements Runnable
{
    public main game;
    public boolean redraw;
    public boolean initialized;
    public boolean needsRedraw;
    public boolean clearOnNextUpdate;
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
    public byte[][] bulletFrames;
    public byte gameMode;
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
    public short[] offsetX;
    public short[] offsetY;
    public short[] actorTargetX;
    public short[] actorTargetY;
    public byte cameraMode;
    public byte shakeAmount;
    public byte[] actorActive;
    public int[] frameIndex;
    public short bossHp;
    public byte lives;
    public byte bossTimer;
    public byte extraIndex;
    public byte playerIndex;
    public byte bubbleCount;
    public short[] bubbleX;
    public short[] bubbleY;
    public byte[] bubbleState;
    public byte[] effectTargets;
    public byte[] bubbleLift;
    public byte entityCount;
    public byte defaultDir;
    public byte[] entityKinds;
    public byte[] entityIndices;
    public short[] menuX;
    public byte[] actorX;
    public byte[] actorY;
    public byte[] actorKinds;
    public short[] cursorSpeed;
    public int money;
    public int score2;
    public int level;
    public long startTime;
    public byte menuIndex;
    public byte attackDirection;
    public byte gameState;
    public short countdown;
    public int forcedAction;
    public byte[] effectKind;
    public byte difficulty;
    public byte baseSpeed;
    public byte bulletCooldown;
    public byte boostLevel;
    public short kills;
    public int coins;
    public int hoverTileIndex;
    public String introText;
    public int playerScore;
    public int[] budgetLimits;
    public byte difficulty2;

    /**
     * Resets every per-level field for a fresh start of level level_num. Unlike resetLevel, it
     * also fills cellFlags2, sets lives to 5 and shows the intro when levelIndex is 1. The
     * incoming idx value is overwritten by the loops.
     */
    public final void initLevel(int idx,int level_num,int startDir,int startMoney)
    {
        // The cast to byte wraps values above 127, for example 130 becomes -126, which fails the
        // levelStart lookup below.
        levelIndex=(byte)level_num;
        level2 = LevelData.levelStart[levelIndex];
        nextIndex=level2;
        lastLevel=level2;
        // find the start tile (125) of the room
        for (byte y=0; y<9; ++y)
            for (byte x=0; x<11; ++x)
                if (animFrames2[LevelData.layoutOf[level2]][y][x]==125)
                {
                    // break leaves only the x loop, so a 125 found on a later row replaces an
                    // earlier match. If no 125 exists, cameraMode and shakeAmount keep their
                    // previous values.
                    cameraMode=y;
                    shakeAmount=x;
                    break;
                }
        isJumping=false;
        // health2, facing2 and ammo keep the room and start cell, which resetLevel restores when
        // isJumping is set.
        health2=level2;
        facing2=cameraMode;
        ammo=shakeAmount;
        difficulty2=game.volume;
        // Bit 0x40 of the level flags selects mode 1, which starts with an empty bulletFrames
        // grid. Other levels go through markShape instead.
        if ((LevelData.levelFlags[level2] & 0x40)>0)
        {
            gameMode=1;
            markOccupied(0,0,9,11);
            for (int y=0;y<9;++y)
                for (int x=0;x<11;++x)
                    bulletFrames[y][x]=0;
        }
        else
        {
            gameMode=0;
            markShape(0,0,9,11,false,false);
        }
        difficulty=LevelData.levelDifficulty[level2];
        baseSpeed=LevelData.levelDifficulty[level2];
        redraw = true;
        clearOnNextUpdate = false;
        attackDirection = (byte)startDir;
        // Covers indices 218 down to 0, so cellFlags2 needs at least 219 entries. resetLevel
        // leaves this array untouched.
        for(idx=218; idx>=0; idx--)
            cellFlags2[idx] = 32767;
        for(idx=0; idx<20;)
            effectKind[idx++] = -1;
        for(idx=15; idx>=0; idx--) {
            actorY[idx] = 0;
            actorX[idx] = 0;
            cursorSpeed[idx] = 0;
            actorKinds[idx] = -1;
        }
        // An empty bubble list (bubbleCount 0) starts at -1 and skips the loop.
        for(idx=bubbleCount-1; idx>=0; idx--) {
            bubbleState[idx] = -1;
            bubbleX[idx] = 0;
            bubbleY[idx] = 0;
            effectTargets[idx] = -1;
            bubbleLift[idx] = 0;
        }
        // Runs after the start cell is known and before actors are placed on it.
        loadLevelGrid(level2);
        lives = 5;
        cellX[playerIndex] = actorHealth[playerIndex] = cameraMode;
        cellY[playerIndex] = actorTimer[playerIndex] = shakeAmount;
        actorOffsetX[playerIndex] = 1;
        actorOffsetY[playerIndex] = 0;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        offsetX[playerIndex] = offsetY[playerIndex] = 0;
        actorTargetX[playerIndex] = actorTargetY[playerIndex] = 1;
        actorPhase[playerIndex] = 0;
        actorSpeed[playerIndex] = actorGroup[playerIndex] =
                actorHeight[playerIndex] = 0;
        actorFrame[playerIndex] = 0;
        money = startMoney;
        score2 = money;
        actorWidth[playerIndex] = actorActive[playerIndex] =
                spriteType[playerIndex] = 0;
        frameIndex[playerIndex] = 1;
        bossHp = 0;
        if (this.difficulty2 == 0) bossHp |= (short)0x2;
        // Runs after the player setup, so every slot below bossTimer is overwritten, including
        // playerIndex if it falls in that range.
        for (byte a=0; a<bossTimer; ++a)
        {
            cellX[a] = actorHealth[a] = cameraMode;
            cellY[a] = actorTimer[a] = shakeAmount;
            actorOffsetX[a] = 0;
            actorOffsetY[a] = 0;
            actionState[a] = 1;
            actorFlags[a] = 2;
            offsetX[a] = actorTargetX[a] = 256;
            offsetY[a] = actorTargetY[a] = 0;
            actorPhase[a] = 0;
            actorSpeed[a] = actorGroup[a] =
                    actorHeight[a] = 0;
            actorFrame[a] = 0;
            actorWidth[a] = actorActive[a] = 0;
            spriteType[a] = -1;
        }
        cellX[extraIndex] = actorHealth[extraIndex] = cameraMode;
        cellY[extraIndex] = actorTimer[extraIndex] = shakeAmount;
        actorOffsetX[extraIndex] = 0;
        actorOffsetY[extraIndex] = 0;
        actionState[extraIndex] = 1;
        actorFlags[extraIndex] = 2;
        offsetX[extraIndex] = actorTargetX[extraIndex] = 256;
        offsetY[extraIndex] = actorTargetY[extraIndex] = 0;
        actorPhase[extraIndex] = 0;
        actorSpeed[extraIndex] = actorGroup[extraIndex] =
                actorHeight[extraIndex] = 0;
        actorFrame[extraIndex] = 0;
        actorWidth[extraIndex] = actorActive[extraIndex] = 0;
        spriteType[extraIndex] = -1;
        // The byte cast makes entityCount 0 start at -1, so the loop does nothing.
        for(idx=(byte)(entityCount-1); idx >= 0 ; --idx) {
            entityIndices[idx] = 0;
            menuX[idx] = 0;
            entityKinds[idx] = defaultDir;
        }
        // Called for every level, including mode 0 levels that only had markShape earlier.
        markOccupied(0,0,9,11);
        bulletCooldown = boostLevel = 0;
        kills = 0;
        level = 0;
        // Only levelIndex 1 starts in state 29 with no countdown and an intro text. Every other
        // level starts in state 2 with a countdown of 60.
        if (levelIndex == 1)
        {
            gameState = 29;
            countdown = 0;
            menuIndex = 0;
            coins = hoverTileIndex =
                    playerScore = 0;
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
            // Reads 190 * 9 * 11 = 18810 bytes in room, row, column order. A byte of 32 becomes 0.
            // Past end of stream read() returns -1, which stores -33. An IOException stops filling
            // and leaves the remaining cells as they were.
            for (int room=0; room<190; ++room)
                for (int y=0; y<9; ++y)
                    for (int x=0; x<11; ++x)
                        animFrames2[room][y][x] = (byte)(is.read() - 32);
        } catch(IOException ignore) {}
        is = null;
        System.gc();
    }
    /**
     * Restarts the current level without touching lives, cellFlags2 or the intro state. When
     * isJumping is set it restarts at the room and cell saved in health2, facing2 and ammo,
     * instead of the level start.
     */
    public final void resetLevel(int idx,int level_num,int startDir,int startMoney)
    {
        levelIndex=(byte)level_num;
        level2 = LevelData.levelStart[levelIndex];
        nextIndex=level2;
        lastLevel=level2;
        // find the start tile (125) of the room
        for (byte y=0; y<9; ++y)
            for (byte x=0; x<11; ++x)
                if (animFrames2[LevelData.layoutOf[level2]][y][x]==125)
                {
                    cameraMode=y;
                    shakeAmount=x;
                    break;
                }
        // The start-tile scan above still runs, but this saved room and cell override it.
        if (isJumping)
        {
            level2=nextIndex=lastLevel=health2;
            cameraMode=facing2;
            shakeAmount=ammo;
        }
        else
        {
            health2=level2;
            facing2=cameraMode;
            ammo=shakeAmount;
        }
        if ((LevelData.levelFlags[level2] & 0x40)>0)
        {
            gameMode=1;
            markOccupied(0,0,9,11);
            for (int y=0;y<9;++y)
                for (int x=0;x<11;++x)
                    bulletFrames[y][x]=0;
        }
        else
        {
            gameMode=0;
            markShape(0,0,9,11,false,false);
        }
        difficulty=LevelData.levelDifficulty[level2];
        baseSpeed=LevelData.levelDifficulty[level2];
        redraw = true;
        clearOnNextUpdate = false;
        attackDirection = (byte)startDir;
        for(idx=0; idx<20;)
            effectKind[idx++] = -1;
        for(idx=15; idx>=0; idx--) {
            actorY[idx] = 0;
            actorX[idx] = 0;
            cursorSpeed[idx] = 0;
            actorKinds[idx] = -1;
        }
        for(idx=bubbleCount-1; idx>=0; idx--) {
            bubbleState[idx] = -1;
            bubbleX[idx] = 0;
            bubbleY[idx] = 0;
            effectTargets[idx] = -1;
            bubbleLift[idx] = 0;
        }
        loadLevelGrid(level2);
        cellX[playerIndex] = actorHealth[playerIndex] = cameraMode;
        cellY[playerIndex] = actorTimer[playerIndex] = shakeAmount;
        actorOffsetX[playerIndex] = 1;
        actorOffsetY[playerIndex] = 0;
        actionState[playerIndex] = 1;
        actorFlags[playerIndex] = 2;
        offsetX[playerIndex] = offsetY[playerIndex] = 0;
        actorTargetX[playerIndex] = actorTargetY[playerIndex] = 1;
        actorPhase[playerIndex] = 0;
        actorSpeed[playerIndex] = actorGroup[playerIndex] =
                actorHeight[playerIndex] = 0;
        actorFrame[playerIndex] = 0;
        money = startMoney;
        score2 = money;
        actorWidth[playerIndex] = actorActive[playerIndex] =
                spriteType[playerIndex] = 0;
        frameIndex[playerIndex] = 1;
        for (byte a=0; a<bossTimer; ++a)
        {
            cellX[a] = actorHealth[a] = cameraMode;
            cellY[a] = actorTimer[a] = shakeAmount;
            actorOffsetX[a] = 0;
            actorOffsetY[a] = 0;
            actionState[a] = 1;
            actorFlags[a] = 2;
            offsetX[a] = actorTargetX[a] = 256;
            offsetY[a] = actorTargetY[a] = 0;
            actorPhase[a] = 0;
            actorSpeed[a] = actorGroup[a] =
                    actorHeight[a] = 0;
            actorFrame[a] = 0;
            actorWidth[a] = actorActive[a] = 0;
            spriteType[a] = -1;
        }
        cellX[extraIndex] = actorHealth[extraIndex] = cameraMode;
        cellY[extraIndex] = actorTimer[extraIndex] = shakeAmount;
        actorOffsetX[extraIndex] = 0;
        actorOffsetY[extraIndex] = 0;
        actionState[extraIndex] = 1;
        actorFlags[extraIndex] = 2;
        offsetX[extraIndex] = actorTargetX[extraIndex] = 256;
        offsetY[extraIndex] = actorTargetY[extraIndex] = 0;
        actorPhase[extraIndex] = 0;
        actorSpeed[extraIndex] = actorGroup[extraIndex] =
                actorHeight[extraIndex] = 0;
        actorFrame[extraIndex] = 0;
        actorWidth[extraIndex] = actorActive[extraIndex] = 0;
        spriteType[extraIndex] = -1;
        for(idx=(byte)(entityCount-1); idx >= 0 ; --idx) {
            entityIndices[idx] = 0;
            menuX[idx] = 0;
            entityKinds[idx] = defaultDir;
        }
        markOccupied(0,0,9,11);
        gameState = 2;
        countdown = 60;
        startTime = System.currentTimeMillis();
        initialized = true;
        needsRedraw = true;
        // On a jump restart, forcedAction is set for one updateMoves call from the edge the player
        // stands on: row 0 gives -4, row 8 gives -3, column 0 gives -2, column 10 gives -1.
        // Otherwise the player's action and offsets are reset instead.
        if (isJumping)
        {
            idx=forcedAction;
            isJumping=false;
            if (cameraMode==0) forcedAction =-4;
            else if (cameraMode==8) forcedAction =-3;
            else if (shakeAmount==0) forcedAction =-2;
            else if (shakeAmount==10) forcedAction =-1;
            else {
                redraw = true;
                actionState[playerIndex] = 1;
                actorFlags[playerIndex] = 2;
                actorOffsetX[playerIndex] = actorOffsetY[playerIndex] = 0;
            }
            updateMoves();
            // Puts back the forcedAction that was in place before the jump handling.
            forcedAction =idx;
        }
    }
}
