/*
 * Canvas base with a fixed key layout. getGameAction maps soft-key, arrow and keypad codes to game
 * actions, and getKeyCode maps each action back to a keypad key. Both fall back to the superclass
 * for codes they do not list. Static helpers also build a solid-colour image and an ImageDrawer.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyMapCanvas extends FullCn
{
    /**
     * Negative codes -1 to -4 give up, down, left and right, -5 and -10 give fire, -6 gives left
     * and -7 gives right. Keypad 0, 1 and 3 return 0, the no-action value, so they never reach the
     * superclass.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -10:
                return FIRE;
            case -7:
                return RIGHT;
            case -6:
                return LEFT;
            case -5:
                return FIRE;
            case -4:
                return RIGHT;
            case -3:
                return LEFT;
            case -2:
                return DOWN;
            case -1:
                return UP;
            case KEY_POUND:
                return GAME_D;
            case KEY_STAR:
                return GAME_C;
            case KEY_NUM0:
                return 0;
            case KEY_NUM1:
                return 0;
            case KEY_NUM2:
                return UP;
            case KEY_NUM3:
                return 0;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM7:
                return GAME_A;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM9:
                return GAME_B;
        }
        return super.getGameAction(keyCode);
    }

    /**
     * Always answers with a keypad key, never a negative code, so round trips stay on the keypad:
     * getKeyCode(LEFT) gives KEY_NUM4, and getGameAction(KEY_NUM4) gives LEFT again. Action 0 maps
     * to KEY_NUM1, which maps back to 0.
     */
    public final int getKeyCode(int gameAction)
    {
        switch (gameAction)
        {
            case DOWN:
                return KEY_NUM8;
            case RIGHT:
                return KEY_NUM6;
            case LEFT:
                return KEY_NUM4;
            case UP:
                return KEY_NUM2;
            case FIRE:
                return KEY_NUM5;
            case 0:
                return KEY_NUM1;
            case GAME_A:
                return KEY_NUM7;
            case GAME_B:
                return KEY_NUM9;
            case GAME_C:
                return KEY_STAR;
            case GAME_D:
                return KEY_POUND;
        }
        return super.getKeyCode(gameAction);
    }

    /**
     * KeyPulseTask calls this and releaseSoftKey with -7 or -6, 200 ms apart.
     */
    public final void pressSoftKey(int key) {
    }

    public final void releaseSoftKey(int key) {
    }

    /**
     * Builds a mutable image filled with one colour. Image.createImage throws
     * IllegalArgumentException when the width or height is zero or negative.
     */
    public static Image createFilledImage(int width, int height, int color) throws IllegalArgumentException {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    public static ImageDrawer createImageDrawer(Graphics graphics) {
        return new ImageDrawer(graphics);
    }
}
