package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyMapCanvas extends FullCn
{
    /**
     * Maps raw key codes to MIDP game actions. -1 to -4 and the digits 2, 8, 4, 6 give UP, DOWN,
     * LEFT, RIGHT. -6 gives LEFT and -7 gives RIGHT. -5, -10 and '5' give FIRE. '7', '9', '*' and
     * '#' give GAME_A to GAME_D. The keys '0', '1' and '3' return 0, meaning no action.
     */
    public final int getGameAction(int paramInt) {
        switch (paramInt) {
            case -10:
                return 8;
            case -7:
                return 5;
            case -6:
                return 2;
            case -5:
                return 8;
            case -4:
                return 5;
            case -3:
                return 2;
            case -2:
                return 6;
            case -1:
                return 1;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 0;
            case 49:
                return 0;
            case 50:
                return 1;
            case 51:
                return 0;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 55:
                return 9;
            case 56:
                return 6;
            case 57:
                return 10;
        }
        return super.getGameAction(paramInt);
    }

    /**
     * Mostly the inverse of getGameAction: returns the digit key for a game action, e.g. UP (1)
     * gives '2' (50). Action 0 gives '1' (49).
     */
    public final int getKeyCode(int paramInt)
    {
        switch (paramInt)
        {
            case 6:
                return 56;
            case 5:
                return 54;
            case 2:
                return 52;
            case 1:
                return 50;
            case 8:
                return  53;
            case 0:
                return  49;
            case 9:
                return  55;
            case 10:
                return  57;
            case 11:
                return 42;
            case 12:
                return 35;
        }
        return super.getKeyCode(paramInt);
    }

    /**
     * Both do nothing and are final, so the soft key pulses from KeyPulseTask have no effect on
     * any KeyMapCanvas.
     */
    public final void pressSoftKey(int key) {
    }

    public final void releaseSoftKey(int key) {
    }

    // Utility methods for creating images and drawers
    public static Image createFilledImage(int width, int height, int color) throws IllegalArgumentException {
        // Throws IllegalArgumentException if width or height is zero or negative. The image is
        // mutable, so it can be filled.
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
