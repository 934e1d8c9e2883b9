package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import TopDownTile.Emulator;

/** The game canvas's own planners steer an enemy on an open floor. Directions: 1 up, 6 down, 2 left, 5 right. */
public class EnemyMoveTest {
    private static final byte ENEMY = 0;
    private GameScreen screen;

    @Before
    public void openFloor() throws Exception {
        Emulator emulator = new Emulator();
        assertTrue(emulator.menuShown());
        screen = emulator.midlet.gameScreen;
        for (byte[] column : screen.tileMap) {
            Arrays.fill(column, (byte) 0);
        }
    }

    @After
    public void stop() throws Exception {
        Emulator.stopLast();
    }

    private void run(String method) throws Exception {
        Method move = GameScreen.class.getDeclaredMethod(method, byte.class);
        move.setAccessible(true);
        move.invoke(screen, ENEMY);
    }

    /** The direction the planner picks for the enemy at (x, y), heading that way, with the player at (px, py). */
    private int plan(String planner, int x, int y, int heading, int px, int py) throws Exception {
        int p = screen.playerIndex;
        screen.cellX[p] = (byte) px;
        screen.cellY[p] = (byte) py;
        screen.cellX[ENEMY] = (byte) x;
        screen.cellY[ENEMY] = (byte) y;
        screen.moveDir[ENEMY] = (byte) heading;
        screen.arrived[ENEMY] = 1;
        screen.nextMoveDir[ENEMY] = 0;
        run(planner);
        return screen.nextMoveDir[ENEMY];
    }

    @Test
    public void a_chasing_enemy_turns_to_close_the_smaller_gap_at_a_crossing_and_a_t_junction() throws Exception {
        for (String planner : new String[] {"planMove", "chooseDirection"}) {
            // The player is one cell right and four down.
            assertEquals(planner, 5, plan(planner, 2, 2, 6, 3, 6));
            // On the left edge the way left is closed.
            assertEquals(planner, 5, plan(planner, 0, 5, 1, 1, 9));
        }
    }

    @Test
    public void a_zigzagging_enemy_turns_back_on_the_same_slant() throws Exception {
        screen.moveState[ENEMY] = new int[] {1, 3};
        screen.cooldown[ENEMY] = 1;
        run("moveZigzag");
        assertArrayEquals(new int[] {0, 3}, screen.moveState[ENEMY]);
    }
}
