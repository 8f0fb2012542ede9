/*
 * Tests the level select through MidletHarness by pressing keys and reading the screen's mode,
 * tab, phase and cursor fields. open sets the stage progress and goes from the wheel menu into the
 * level select. The map tests then wait on given values of the phase field before pressing on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Level select (screen 10) and its stage map, reached from the wheel menu's Play item. */
public class LevelSelectTest {
    private static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT,
            RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE, BACK = MidletHarness.SOFT_RIGHT;
    private MidletHarness game;
    private Object screen;

    @After
    public void stop() {
        game.stop();
    }

    /** Starts the game with byte values 2 and 3 (stage progress) set, and opens the level select. */
    private void open(int reached) {
        game = MidletHarness.atMenu();
        game.set("TransitionCanvas", "frameDelay", 10);
        // Both progress bytes get the same value, so the map opens with stages 0 to reached in
        // reach of the cursor.
        game.call("TransitionCanvas", "setByteValue", 2, reached);
        game.call("TransitionCanvas", "setByteValue", 3, reached);
        game.press(FIRE);
        game.waitFrames(10);
        game.press(FIRE);
        screen = game.waitForScreen("LevelSelectScreen");
    }

    private int get(String name) {
        return game.getInt(screen, name);
    }

    private void awaitPhase(String what, int phase) {
        game.await(what, () -> get("phase") == phase, 20000);
    }

    @Test
    public void tabListOpensEachTabsMenuAndGoesBackToTheWheel() {
        open(0);
        assertEquals(-1, get("mode"));
        // Up from the first tab wraps to tab 2, and each tab opens its own mode: tab 0 gives 3,
        // tab 1 gives 1, tab 2 gives 2.
        game.press(UP);
        assertEquals(2, game.getInt("LevelSelectScreen", "tab"));
        game.press(FIRE);
        assertEquals(2, get("mode"));
        game.press(UP);
        // UP then FIRE in tab 2's menu returns to the tab list.
        game.press(FIRE);
        assertEquals(-1, get("mode"));
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(0, game.getInt("LevelSelectScreen", "tab"));
        assertEquals(3, get("mode"));
        game.press(BACK);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(1, get("mode"));
        game.press(BACK);
        // The first back leaves the tab's menu; the second leaves the level select for the wheel.
        game.press(BACK);
        game.waitForScreen("WheelScreen");
    }

    @Test
    public void newStageGameUnlocksTheFirstNodeAndStartsItsFirstStage() {
        open(7);
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        // Starting a new game resets progress byte 2 from 7 to 0 and opens the map in mode 0.
        assertEquals(0, game.byteValue(2));
        assertEquals(0, get("mode"));
        awaitPhase("the welcome panel", 3);
        // The message box fills the panel down to y 208 with 6 pixels to spare.
        assertEquals(208 - get("panelTop"), game.getInt(game.get(screen, "messageBox"), "height") + 6);
        game.press(FIRE);
        awaitPhase("the second panel", 7);
        game.press(FIRE);
        game.await("the unlock animation", () -> get("phase") > 512, 20000);
        // After the unlock, exactly one node is lit.
        assertEquals(1, get("litNodes"));
        assertEquals(5, get("progress"));
        game.press(FIRE);
        assertEquals(0, game.byteValue(5));
        assertEquals(0, game.byteValue(3));
        assertEquals(0, game.intValue(2));
        // The last FIRE clears the stage values and queues screen 6 as the next screen.
        assertEquals(6, game.getInt("TransitionCanvas", "nextScreen"));
    }

    @Test
    public void mapCursorWalksOnlyTheReachedStages() {
        open(7);
        game.press(FIRE);
        game.press(FIRE);
        game.await("the idle map", () -> get("phase") > 512, 20000);
        // The cursor starts on the furthest reached stage, 7; right wraps to 0 instead of moving
        // to 8, and up returns to 7.
        assertEquals(7, get("cursor"));
        game.press(RIGHT);
        assertEquals(0, get("cursor"));
        game.press(UP);
        assertEquals(7, get("cursor"));
        game.press(LEFT);
        assertEquals(6, get("cursor"));
        game.press(BACK);
        assertEquals(-1, get("mode"));
    }
}
