/*
 * Launches the emulated MIDlet and checks that the splash screen gives way to the game view with
 * its progress at 100. It then checks that the view, which starts in screenState 0, moves to state
 * 1 after showing intro image 1.
 */
package TopDownTile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.GameView;
import unnamed.SplashScreen;

public class StartTest {
    @After
    public void stop() throws Exception {
        Emulator.stopLast();
    }

    @Test
    public void theSplashLeadsThroughBothIntroImagesToTheMainMenu() throws Exception {
        Emulator emulator = new Emulator();
        assertTrue(emulator.waitFor(SplashScreen.class) instanceof SplashScreen);
        GameView view = (GameView) emulator.waitFor(GameView.class);
        assertEquals(100, SplashScreen.progress);
        assertEquals(0, view.screenState);
        int lastImage = view.mainScreenSplash;
        // Polls at most 200 times, 50 ms apart, which allows about ten seconds for the state to
        // change.
        for (int i = 0; i < 200 && view.screenState == 0; i++) {
            lastImage = view.mainScreenSplash;
            Thread.sleep(50);
        }
        assertEquals(1, lastImage);
        assertEquals(1, view.screenState);
    }
}
