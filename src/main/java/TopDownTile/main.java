package TopDownTile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashScreen;

public class main extends MIDlet {
    public boolean midiPlaying;
    public SplashScreen splashScreen;

    public void startApp() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(this);
            Display.getDisplay(this).setCurrent(splashScreen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
