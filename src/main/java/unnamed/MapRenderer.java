/*
 * Tile-map renderer whose queries return fixed answers for any arguments: isDirty reports false
 * and findTile returns -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// All operations are no-ops
public class MapRenderer
{
    public final void render(Graphics g, byte[][] mapData) {
    }

    public final void update() {
    }

    public final boolean isDirty() {
        return false;
    }

    public final byte findTile(byte tileType, int x, int y, int width, byte layer) {
        return -1;
    }

    public final void setTile(int x, int y, int width, int height, byte tileType) {
    }

    public final void fillRegion(byte startX, byte startY, byte endX, byte endY, byte[][] mapData, int tileIndex1, int tileIndex2) {
    }
}
