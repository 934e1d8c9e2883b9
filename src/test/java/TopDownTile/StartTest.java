package TopDownTile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SplashScreen;

public class StartTest {
    @Test
    public void startShowsTheSplashScreen() throws Exception {
        Emulator emulator = new Emulator();
        assertTrue(emulator.waitFor(SplashScreen.class) instanceof SplashScreen);
    }
}
