/*
 * Loads 190 room layouts of 9 by 11 cells and checks each of the 12 levels in turn; level 11 is
 * checked once under each of 7 trial code tables. For each check it finds the single start cell in
 * the level's first room, marks every cell a recursive walk can reach, and asserts that the
 * level's end is among the marked cells. code maps a room to its layout and swaps trial codes
 * through the remap table, which must be set before each walk; open decides which cells a step may
 * enter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/**
 * Reads the shipped "/layout" as GameScreen.loadLayout does and walks each level as a player can:
 * through floor, doors and gates (their keys and switches are assumed found), over linked room
 * edges and up and down stairs.
 */
public class LevelLayoutTest {
    /**
     * Indexed by layout, x, y; rooms (up to 219) share these layouts through
     * LevelData.layoutOfRoom.
     */
    private final byte[][][] layouts = new byte[190][9][11];
    private byte[] remap;

    @Test
    public void everyLevelLeadsFromItsStartToItsEnd() throws Exception {
        InputStream in = getClass().getResourceAsStream("/layout");
        for (int room = 0; room < 190; ++room)
            for (int x = 0; x < 9; ++x)
                for (int y = 0; y < 11; ++y)
                    layouts[room][x][y] = (byte) (in.read() - 32);
        // The resource must hold exactly 190 × 99 = 18810 bytes.
        assertEquals(-1, in.read());
        for (int level = 0; level < 12; level++)
            for (int trial = 0; trial < (level == 11 ? 7 : 1); trial++) {
                remap = LevelData.trialCodes[trial];
                int first = LevelData.levelStart[level], starts = 0, sx = 0, sy = 0;
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 11; y++)
                        if (code(first, x, y) == 125) {
                            starts++;
                            sx = x;
                            sy = y;
                        }
                assertEquals("starts in level " + level, 1, starts);
                boolean[][][] seen = new boolean[219][9][11];
                walk(seen, first, sx, sy, false);
                boolean exit = false, target = false, goal = false;
                for (int r = 0; r < 219; r++)
                    for (int x = 0; x < 9; x++)
                        for (int y = 0; y < 11; y++)
                            if (seen[r][x][y]) {
                                exit |= code(r, x, y) == 126;
                                target |= code(r, x, y) == -67;
                                // For level 11 the end needs both a reached -67 cell and a reached
                                // cell in a tile-set-2 room whose cell above holds 57.
                                goal |= LevelData.tileSetOfRoom[r] == 2 && y > 0 && code(r, x, y - 1) == 57;
                            }
                assertTrue("end of level " + level + " trial " + trial, level == 11 ? target && goal : exit);
            }
    }

    private int code(int room, int x, int y) {
        int c = layouts[LevelData.layoutOfRoom[room]][x][y];
        // Codes -99..-90 go through the trial table; for example, a stored -95 becomes remap[4].
        return c >= -99 && c <= -90 ? remap[c + 99] : c;
    }

    private boolean open(int c) {
        return c >= 0 && c <= 9 || c >= 40 && c <= 45 || c >= 76 && c <= 79 || c == 87 || c == 88 || c == 89
                || c >= 93 && c <= 99 || c == 104 || c >= 110 && c <= 120 || c == 125 || c == 126
                || c >= -112 && c <= -100 || c >= -89 && c <= -67;
    }

    /**
     * stepped is false for the start cell and for cells reached by stairs, so a stair cell landed
     * on is marked and flooded rather than taken again.
     */
    private void walk(boolean[][][] seen, int room, int x, int y, boolean stepped) {
        int c = code(room, x, y);
        // Stairs reached by a step are not marked themselves; the walk jumps to every cell holding
        // either partner code in the neighbour room in that direction.
        if (stepped && c >= -112 && c <= -105) {
            // stairs: -112/-111 up to -110/-109, -108/-107 left to -106/-105, and back
            int dir = c <= -111 ? 0 : c <= -109 ? 1 : c <= -107 ? 3 : 2;
            int partner = c <= -111 ? -110 : c <= -109 ? -112 : c <= -107 ? -106 : -108;
            int next = LevelData.neighbourRooms[room][dir];
            for (int i = 0; next != -1 && i < 9; i++)
                for (int j = 0; j < 11; j++)
                    if (code(next, i, j) == partner || code(next, i, j) == partner + 1)
                        walk(seen, next, i, j, false);
            return;
        }
        if (seen[room][x][y])
            return;
        seen[room][x][y] = true;
        int[][] steps = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
        for (int d = 0; d < 4; d++) {
            int nx = x + steps[d][0], ny = y + steps[d][1];
            if (nx >= 0 && nx < 9 && ny >= 0 && ny < 11) {
                if (open(code(room, nx, ny)))
                    walk(seen, room, nx, ny, true);
            } else if (LevelData.neighbourRooms[room][d] != -1) {
                int next = LevelData.neighbourRooms[room][d];
                int lx = nx < 0 ? 8 : nx > 8 ? 0 : nx, ly = ny < 0 ? 10 : ny > 10 ? 0 : ny;
                if (open(code(next, lx, ly)))
                    walk(seen, next, lx, ly, true);
            }
        }
    }
}
