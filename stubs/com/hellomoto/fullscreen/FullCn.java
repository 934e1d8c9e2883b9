/*
 * Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas put in full-screen mode, and it hands the phone's key presses and releases to the
 * handlers the project's canvases write.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class FullCn extends Canvas {
    public FullCn() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYRELEASED(int keyCode) {
    }
}
