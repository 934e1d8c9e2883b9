/*
 * Holds a Graphics so callers can draw rotated or mirrored images without passing it on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageDrawer {
    public Graphics graphics;

    public ImageDrawer(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Takes the same angle codes as CommandBar.drawRotated.
     */
    public final void drawRegion(Image img, int x, int y, int anchor, int angle) {
        CommandBar.drawRotated(graphics, img, x, y, anchor, angle);
    }

    public final void copyPixels(int[] source, int srcOffset, int[] dest, int destOffset, int length, int pixelCount) {

    }
}
