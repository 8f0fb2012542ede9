/*
 * Tests the high-score screen through MidletHarness. Each test starts the game at the wheel menu
 * in a fresh class loader and sets values in TransitionCanvas. It then opens the screen either
 * directly or through the level select, and checks its fields and the saved record. The tear-down
 * stops the MIDlet so the next test's start is not disturbed.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** High-score screen (screen 4): the tables from the level select, and the name entry. */
public class HighScoreTest {
    private MidletHarness game;
    private Object screen;

    @After
    public void stop() {
        game.stop();
    }

    /** From the wheel menu, as PuzzleCanvas does after a classic game that scored `score`. */
    private void enterName(int score) {
        game = MidletHarness.atMenu();
        // A 10 ms frame keeps the many frame waits short.
        game.set("TransitionCanvas", "frameDelay", 10);
        // Int value 3 holds the score that setup compares against the table.
        game.call("TransitionCanvas", "setIntValue", 3, score);
        game.call("HighScoreScreen", "setup", false, 2, 5, 4, 0, 3, true, false);
        game.call("TransitionCanvas", "requestScreen", 4);
        screen = game.waitForScreen("HighScoreScreen");
    }

    private void assertCursor(int key, int col, int row) {
        game.press(key);
        assertEquals(col, game.getInt(screen, "cursorCol"));
        assertEquals(row, game.getInt(screen, "cursorRow"));
    }

    @Test
    public void setupPicksTheFirstRowTheNewScoreBeats() {
        game = MidletHarness.atMenu();
        // Classic rows hold 8000, 5000, 3000, 2000, 1000.
        int[][] cases = {{9000, 0}, {3000, 3}, {1001, 4}, {1000, -1}};
        for (int[] c : cases) {
            game.call("TransitionCanvas", "setIntValue", 3, c[0]);
            assertEquals(c[1], game.call("HighScoreScreen", "setup", false, 2, 5, 4, 0, 3, true, false));
        }
    }

    @Test
    public void letterGridWrapsAroundTheTwoEmptyCells() {
        enterName(9000);
        // The grid has seven columns and wraps at both ends. Row 3 holds five letters, so its
        // columns 5 and 6 are empty and skipped: up from (6, 0) lands on row 2, and left from (0,
        // 3) lands on column 4.
        assertCursor(MidletHarness.LEFT, 6, 0);
        assertCursor(MidletHarness.UP, 6, 2);
        assertCursor(MidletHarness.DOWN, 6, 0);
        assertCursor(MidletHarness.RIGHT, 0, 0);
        assertCursor(MidletHarness.UP, 0, 3);
        assertCursor(MidletHarness.LEFT, 4, 3);
        assertCursor(MidletHarness.RIGHT, 0, 3);
    }

    @Test
    public void newScoreTakesItsRowWithTheEnteredNameAndIsSaved() throws Exception {
        enterName(6000);
        // The new score takes slot 5, the second row, and the old 5000 moves down to slot 6.
        assertEquals(6000, game.intValue(5));
        assertEquals(5000, game.intValue(6));
        game.press(MidletHarness.FIRE);
        game.press(MidletHarness.CLEAR);
        game.press(MidletHarness.CLEAR);
        // The name buffer after FIRE and two CLEAR presses.
        assertEquals("SOTODO", game.get(screen, "nameInput").toString());
        game.press(MidletHarness.SOFT_RIGHT);
        game.press(MidletHarness.RIGHT);
        game.press(MidletHarness.FIRE);
        game.press(MidletHarness.SOFT_LEFT);
        game.waitForScreen("HighScoreScreen");
        assertEquals(0, game.getInt("HighScoreScreen", "state"));
        // After confirming, the table shows again with the new row highlighted, and the pending
        // score in int value 3 is cleared.
        assertEquals(1, game.getInt("HighScoreScreen", "highlightRow"));
        assertEquals(0, game.intValue(3));
        assertEquals("B", game.call("TransitionCanvas", "getStringValue", 2));
        // The record holds 14 ints, 8 bytes, then the 10 names.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) game.call("Resources", "readSaveData")));
        // Skipping the ints, the bytes and the first name leaves the second row's name, the one
        // just entered.
        saved.skipBytes(14 * 4 + 8);
        saved.readUTF();
        assertEquals("SOTODB", saved.readUTF());
        game.press(MidletHarness.SOFT_RIGHT);
        game.waitForScreen("WheelScreen");
    }

    @Test
    public void actionTableOpensFromTheLevelSelectAndGoesBack() {
        game = MidletHarness.atMenu();
        game.set("TransitionCanvas", "frameDelay", 10);
        game.press(MidletHarness.FIRE);
        game.waitFrames(10);
        game.press(MidletHarness.FIRE);
        game.waitForScreen("LevelSelectScreen");
        game.press(MidletHarness.UP);
        game.press(MidletHarness.FIRE);
        game.press(MidletHarness.DOWN);
        game.press(MidletHarness.FIRE);
        screen = game.waitForScreen("HighScoreScreen");
        assertEquals(0, game.getInt("HighScoreScreen", "state"));
        // Opened from the level select, the screen shows the table whose scores start at value 9
        // and names at value 5, with no row highlighted.
        assertEquals(9, game.getInt("HighScoreScreen", "scoreBase"));
        assertEquals(5, game.getInt("HighScoreScreen", "nameBase"));
        assertEquals(-1, game.getInt("HighScoreScreen", "highlightRow"));
        game.press(MidletHarness.SOFT_RIGHT);
        Object select = game.waitForScreen("LevelSelectScreen");
        // Going back returns to the level select's tab list, mode -1.
        assertEquals(-1, game.getInt(select, "mode"));
    }
}
