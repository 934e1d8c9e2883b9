package unnamed;

import TopDownTile.main;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullScreenBase
    implements Runnable
{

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
      blockedMap[col][row] = 1;
      
      if (col < 8)
         blockedMap[col + 1][row] = 1;
      
      if (row < 10 && offY > 7)
      {
         blockedMap[col][row + 1] = 1;
         
         if (col < 8)
            blockedMap[col + 1][row + 1] = 1;
      }
      
      // Leaving the field ends the bubble quietly, with no effect and no tile hit.
      if (moveLeft && bubbleX[slot] < originX || !moveLeft && (bubbleX[slot] >= maxX || col + 1 >= 9))
         bubbleState[slot] = (byte)-1;
      else if (!isOpenTile(targetCol, row))
      {
         // A blocked tile ahead stops the bubble and passes the hit to that tile.
         bubbleState[slot] = (byte)-1;
         this.board.findTile((byte)3, (col + 1) * cellWidth + originX - 1, bubbleY[slot] + 17, moveLeft ? 2 : 3, (byte)11);
         checkTileHit(targetCol, row);
      } else if (offY > 7 && !isOpenTile(targetCol, (row + 1)))
      {
         // A bubble straddling two rows also stops when the tile below-ahead is closed.
         bubbleState[slot] = (byte)-1;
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
            
            blockedMap[hitCol][hitRow] = 1;
            
            if (hitCol < 8)
               blockedMap[hitCol + 1][hitRow] = 1;
            
            if (hitRow < 10 && bubbleY[hitSlot] - hitRow * cellHeight > 0)
            {
               blockedMap[hitCol][hitRow + 1] = 1;
                  
               if (hitCol < 8)
                  blockedMap[hitCol + 1][hitRow + 1] = 1;
            }
         }
         
         bubbleState[slot] = (byte)-1;
         bubbleState[hitSlot] = (byte)-1;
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
    * Draws a bubble only when its cells are occupied, then marks them. The image rows are 9 pixels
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
            if (!isOccupied(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1))
               break;
            markOccupied(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1);
            if (dialogOpen)
            {
               drawTiledImage(g, this.bombImages[0], 0, this.bombImages[0].getHeight() / 3, bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20, 8192);
            }
            else
            {
               ImageDrawer id1 = FullScreenBase.createImageDrawer(g);
               g.setClip(bubbleX[slot] + originX, bubbleY[slot] + originY, 19, 9);
               id1.drawRegion(this.bombImages[0], bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20, 8192);
            }
            break;

         case 1:
            if (!isOccupied(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1))
               break;
            markOccupied(bubbleX[slot] / cellWidth, row, 2, offY > 7 ? 2 : 1);
            g.setClip(bubbleX[slot] + originX, bubbleY[slot] + originY, 19, 9);
            g.drawImage(bombImages[0], bubbleX[slot] + originX, bubbleY[slot] + originY - bubbleLift[slot] * 9, 20);
            break;
      }
   }

   /**
    * Fills the draw-order slots with live bubbles and actors, then orders them by menuX, a y sort
    * key. A bubble or actor that finds no free slot is not drawn this frame.
    */
   private final void sortSlots()
   {
      int i;
      for (i = entityCount - 1; i >= 0; i--)
      {
         entityIndices[(i)] = 0;
         menuX[i] = (short)0;
         entityKinds[i] = defaultDir;
      }

      for (i = bubbleCount - 1; i >= 0; i--)
         if (bubbleState[i] != -1)
         {
            for (int j = entityCount - 1; j >= 0; j--)
            {
               if (entityKinds[j] != defaultDir)
                  continue;
               entityKinds[j] = bubbleMarker;
               entityIndices[j] = (byte)i;
               switch (bubbleState[i])
               {
                  case 0:
                  case 1:
                     menuX[j] = bubbleY[i];
                     break;
               }
               break;
            }

         }

      // States -1 and -2 mark actors that take no slot.
      for (i = flags - 1; i >= 0; i--)
         if (actorStates[i] != -1 && actorStates[i] != -2)
         {
            for (int j = entityCount - 1; j >= 0; j--)
            {
               if (entityKinds[j] != defaultDir)
                  continue;
               entityKinds[j] = entityKindB;
               entityIndices[j] = (byte)i;
               // Bit 4 of frameIndex forces a fixed key of 210. Otherwise the key is the pixel y,
               // with offsetY holding 8 fraction bits, e.g. cellY 3, cellHeight 16, offsetY 0x0500
               // give 48+5 = 53.
               if ((frameIndex[i] & 4) > 0)
                  menuX[j] = 210;
               else
                  menuX[j] = (short)(cellY[i] * cellHeight + (offsetY[i] >> 8));
               break;
            }

         }

      // order the slots by their sort key
      for (i = entityCount - 1; i >= 0; i--)
      {
         // After the pass for i, slot i holds the largest key at or below it, so keys rise with
         // the slot index.
         if (entityKinds[i] == -1 || entityKinds[i] == -2)
            continue;
         for (int j = i; j >= 0; j--)
         {
            if (entityKinds[j] == -1 || entityKinds[j] == -2 || menuX[i] >= menuX[j])
               continue;
            short temp = menuX[i];
            menuX[i] = menuX[j];
            menuX[j] = temp;
            temp = entityKinds[i];
            entityKinds[i] = entityKinds[j];
            entityKinds[j] = (byte)temp;
            temp = entityIndices[i];
            entityIndices[i] = entityIndices[j];
            entityIndices[j] = (byte)temp;
         }

      }

   }

   /**
    * Takes the highest free slot (kind -1). When all 16 are used, the request is dropped.
    */
   private final void addPending(int x, int y, int kind)
   {
      for (int i = 15; i >= 0; i--)
      {
         if (actorKinds[i] == -1)
         {
            actorKinds[i] = (byte)kind;
            actorX[i] = (byte)x;
            actorY[i] = (byte)y;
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
      game.loadHighScores(buf);
      for (i = 0; i < 5 && score2 <= buf[i]; i++)
         if (score2 == buf[i])
            return;
      // The score is below all five entries.
      if (i == 5)
         return;
      // Shifts lower entries down and drops the last, e.g. {90,70,50,30,10} with 60 becomes
      // {90,70,60,50,30}.
      for (int j = 4; j > i; j--)
         buf[j] = buf[j - 1];

      buf[i] = score2;
      game.saveHighScores(buf);
   }

   /**
    * levelIdx must be 0 to 6. A stored -1 means no time yet; otherwise only a lower time replaces
    * it.
    */
   private final void recordTime(int levelIdx, int time)
   {
      int[] buf = {0,0,0,0,0,0,0};
      game.loadProgress(buf);
      if (buf[levelIdx] == -1 || time < buf[levelIdx])
         buf[levelIdx] = time;
      game.saveProgress(buf);
   }

   /**
    * Sets bombActive when the bomb's cell must be repainted this frame. The player standing on the
    * cell always forces it.
    */
   private final void updateBombs()
   {
      for (int i = 9; i >= 0; i--)
         if (bombType[(i)] != -1)
         {
            if (bombCol[(i)] == cellX[(playerIndex)] && bombRow[(i)] == cellY[(playerIndex)])
               blockedMap[(bombCol[(i)])][(bombRow[(i)])] = 1;
            if (blockedMap[(bombCol[(i)])][(bombRow[(i)])] != 0)
            {
               if (bulletFrames[(bombCol[(i)])][(bombRow[(i)])] == 1)
                  blockedMap[(bombCol[(i)])][(bombRow[(i)])] = 0;
               if (bombRow[(i)] > 0 && animFrames2[LevelData.layoutIndex[level2]][(bombCol[(i)])][(bombRow[(i)] - 1)] != 109 && animFrames2[LevelData.layoutIndex[level2]][(bombCol[(i)])][(bombRow[(i)] - 1)] != 127 && bulletFrames[(bombCol[(i)])][(bombRow[(i)] - 1)] == 1)
                  blockedMap[(bombCol[(i)])][(bombRow[(i)] - 1)] = 0;
               bombActive[(i)] = 1;
            } else
            {
               bombActive[(i)] = 0;
            }
         }

   }

   private final void drawBombs(Graphics g)
   {
      loadTileSet(difficulty);
      for (int i = 9; i >= 0; i--)
         if (bombType[(i)] != -1 && bombActive[(i)] != 0)
         {
            int bx = originX + bombCol[(i)] * cellWidth;
            int by = originY + bombRow[(i)] * cellHeight;
            g.setClip(bx, by, cellWidth, cellHeight);
            int drawX = bx;
            // Type 127 starts 70 cells up the tile strip; any other type starts 105 cells up.
            int drawY = by - (bombType[(i)] == 127 ? 70 : 105) * cellHeight;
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
            g.drawImage(tileSetImages[(difficulty)], drawX, drawY, 0);
            // The cell above is repainted too, unless its layout tile is 109 or 127.
            if (bombRow[(i)] > 0 && animFrames2[LevelData.layoutIndex[level2]][(bombCol[(i)])][(bombRow[(i)] - 1)] != 109 && animFrames2[LevelData.layoutIndex[level2]][(bombCol[(i)])][(bombRow[(i)] - 1)] != 127)
            {
               g.setClip(bx, by - cellHeight, cellWidth, cellHeight);
               int upperX = bx;
               int upperY = by - cellHeight - tileMap[(bombCol[(i)])][(bombRow[(i)] - 1)] * cellHeight;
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
               g.drawImage(tileSetImages[(difficulty)], upperX, upperY, 0);
               // Keeps the cell above marked for the next frame.
               if (bulletFrames[(bombCol[(i)])][(bombRow[(i)] - 1)] != 1)
                  blockedMap[(bombCol[(i)])][(bombRow[(i)] - 1)] = 1;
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
               tileMap[effectRow[(i)]][effectCol[(i)]] = (byte)(effectFrame[(i)] != 0 ? effectFrame[(i)] != 1 ? effectFrame[(i)] != 2 ? effectFrame[(i)] != 3 ? effectFrame[(i)] != 4 ? 94 : 93 : 92 : 91 : 90 : 89);
               blockedMap[effectRow[(i)]][effectCol[(i)]] = 1;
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
            blockedMap[effectRow[(i)]][effectCol[(i)]] = 1;
            if (effectCol[(i)] > 0)
               blockedMap[effectRow[(i)]][effectCol[(i)] - 1] = 1;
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

   public static short originX;

   public static short originY;

   public static byte cellWidth;

   public static byte cellHeight;

   public static int maxX;

   public byte bombCol[];

   public byte bombRow[];

   public byte bombType[];

   public byte bombActive[];

   public byte effectType;

   public byte tileMap[][];
   public byte bulletFrames[][];
   public byte blockedMap[][]; 

   public byte actorStates[];

   public byte cellX[];

   public byte cellY[];

   public short offsetY[];

   public int frameIndex[];

   public byte flags;

   public byte playerIndex;

   public byte bubbleCount;

   public Image bombImages[];

   public static Image tileSetImages[];

   public short bubbleX[];

   public short bubbleY[];

   public byte bubbleState[];

   public byte bubbleLift[];

   public byte entityCount;

   public byte defaultDir;

   public byte bubbleMarker;

   public byte entityKindB;

   public byte entityKinds[];

   public byte entityIndices[];

   public short menuX[];

   public byte actorX[];

   public byte actorY[];

   public byte actorKinds[];

   public byte effectRow[];

   public byte effectCol[];

   public byte effectFrame[];

   public byte effectKind[];

   public short effectTimer[];

   public boolean redraw;

   public int score2;

   public main game;

   public Random random;

   public byte difficulty;

   public boolean dialogOpen;

   public static byte buffer[];

   public MapRenderer board;

   public short level2;

   public byte animFrames2[][][];

}
