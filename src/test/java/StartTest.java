/*
 * Launches the game and checks the splash's first frame and its background colour; after key '5'
 * it reaches frame 1, then gives way to the wheel menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private MidletHarness game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void splashShowsEachLogoThenTheWheelMenu() {
        game = MidletHarness.start();
        game.waitForScreen("SplashScreen");
        assertEquals(0, game.getInt(game.screen(), "frameIndex"));
        // logo.pak stores the first frame's colour as blue 48, green 24, red 16.
        assertEquals(0xff101830, game.getInt(game.screen(), "bgColor"));
        game.press('5');
        game.await("logo frame 1", () -> game.getInt(game.screen(), "frameIndex") == 1, 10000);
        game.waitForScreen("WheelScreen");
    }
}
