/*
 * Loading screen that draws a logo and a red progress bar driven by the static progress field.
 * Once the screen is shown, a thread calls run, which repaints only when progress has changed and
 * then requeues itself with callSerially. Polling therefore continues on the event thread until
 * hideNotify clears thread. Key codes pass through mapKey before handleKey, where two of them end
 * the game.
 */
package unnamed;

import TopDownTile.main;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends KeyMapCanvas implements Runnable {
    public Display display;
    /**
     * Starts at -1 so the first run always repaints, since progress starts at 0.
     */
    public static int lastProgress = -1;
    public static int progress = 0;
    public Image logo;
    public Thread thread;
    public main game;

    public SplashScreen(main game) {
        this.game = game;
        display = Display.getDisplay(game);

        repaint();
        serviceRepaints();
        try {
            logo = Image.createImage("/hp_logo.png");
        } catch (IOException e) {
        }
    }

    /**
     * mapKey turns code 22 into -7, so that code also exits.
     */
    public final void handleKey(int key) {
        if (key == -11 || key == -7) {
            game.notifyDestroyed();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

        // Logo centred horizontally near the top
        int x = getWidth() >> 1;
        int y = 50;
        g.drawImage(logo, x, y, Graphics.HCENTER | Graphics.TOP);

        // Progress bar frame, scaled from a 176x208 layout
        g.fillRect(36 * getWidth() / 176, 148 * getHeight() / 208,
                104 * getWidth() / 176, 14 * getHeight() / 208);
        g.setColor(16711680);
        // Progress bar width is capped at 100 pixels of the 176-wide layout, scaled like the frame
        int barWidth = (100 * progress / 100) * getWidth() / 176;
        if (barWidth > 100 * getWidth() / 176) {
            barWidth = 100 * getWidth() / 176;
        }
        // The red bar starts 2 layout pixels inside the 104-wide frame, so a full 100-pixel bar
        // leaves a 2-pixel border on each side.
        g.fillRect(38 * getWidth() / 176, 150 * getHeight() / 208,
                barWidth, 10 * getHeight() / 208);
    }

    public final void showNotify() {
        thread = new Thread(this);
        thread.start();
        game.midiPlaying = false;
    }

    /**
     * If this canvas is still current when hidden, the game is destroyed. When another screen has
     * replaced it, only the thread and logo are dropped, and the null thread ends the callSerially
     * loop at its next run.
     */
    public final void hideNotify()
    {
        if (display.getCurrent() == this)
            game.notifyDestroyed();
        thread = null;
        logo = null;
        System.gc();
    }

    public final void run()
    {
        if (thread == null) return;

        if (lastProgress != progress)
        {
            lastProgress = progress;
            repaint();
            serviceRepaints();
        }

        display.callSerially(this);
    }

    public final void KEYPRESSED(int keyCode) {
        handleKey(mapKey(keyCode));
    }

    /**
     * Codes without a case are returned unchanged.
     */
    public final int mapKey(int key) {
        switch (key) {
            case 22:
                return -7;
            case 20:
                return -5;
            case 1:
                return -1;
            case 5:
                return -4;
            case 2:
                return -3;
            case 6:
                return -2;
            case 21:
                return -6;
        }
        return key;
    }
}
