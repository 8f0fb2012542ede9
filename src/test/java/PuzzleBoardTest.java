/*
 * Drives the running game through the wheel menu and level select into each board mode. The tests
 * then check winning, losing, saving and the tutorial by reading and writing the board's fields
 * through the harness. Every test calls play first, which sets save byte values, presses through
 * the menus and keeps the PuzzleCanvas instance in board for the field helpers. Edits to the
 * gauge, grid or tiles go through whilePaused. Progress is followed by polling the numeric state
 * with awaitState, since the game advances between the test's calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The puzzle board (screen 6) in its three modes, reached through the wheel menu and the level
 *  select, and its tutorial. */
public class PuzzleBoardTest {
    static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT, RIGHT = MidletHarness.RIGHT,
            FIRE = MidletHarness.FIRE, SOFT_LEFT = MidletHarness.SOFT_LEFT, SOFT_RIGHT = MidletHarness.SOFT_RIGHT;
    /** No line anywhere and no swap that makes one: every row repeats 0123, each shifted by two. */
    static final String DEAD = "01230123 23012301 01230123 23012301 01230123 23012301 01230123 23012301";
    /**
     * Set in play; stop() dereferences it after each test, so every test must call play first.
     */
    private MidletHarness game;
    /**
     * The PuzzleCanvas instance that get, grid, setGrid and whilePaused act on, while level, table
     * and totalScore are read by class name instead.
     */
    private Object board;

    @After
    public void stop() {
        game.stop();
    }

    /** Opens level-select tab `tab` from the wheel menu with byte values 2 and 3 (stages reached)
     *  at `reached` and byte value 7 (tutorial) at `tutorial`, then confirms (the tab's first item,
     *  the stage map's cursor) until the board is requested. */
    private void play(int tab, int reached, int tutorial) {
        game = MidletHarness.atMenu();
        game.set("TransitionCanvas", "frameDelay", 5);
        // Bytes 2 and 3 get the same count, so play(0, 3, 0) opens stage 3, as the first test
        // checks.
        game.call("TransitionCanvas", "setByteValue", 2, reached);
        game.call("TransitionCanvas", "setByteValue", 3, reached);
        game.call("TransitionCanvas", "setByteValue", 7, tutorial);
        playFromMenu(tab);
        if (tutorial == 0) {
            awaitState(2);
        }
    }

    /**
     * Lets the press loops stop once the switch is queued, before the new screen exists.
     */
    private boolean requested(int screen) {
        return (Boolean) game.get("TransitionCanvas", "screenChangePending") && game.getInt("TransitionCanvas", "nextScreen") == screen;
    }

    private void playFromMenu(int tab) {
        for (int i = 0; i < 3 && !requested(10) && !game.screen().getClass().getName().equals("LevelSelectScreen"); i++) {
            game.press(FIRE);
            game.waitFrames(10);
        }
        game.waitForScreen("LevelSelectScreen");
        // Unbounded, so tab must be one the level select reaches; the tests use 0 for stages, 1
        // for classic and 2 for action.
        while (game.getInt("LevelSelectScreen", "tab") != tab) {
            game.press(DOWN);
        }
        // Up to ten presses 20 frames apart, enough for the tab item and then the stage map's
        // cursor.
        for (int i = 0; i < 10 && !requested(6) && !game.screen().getClass().getName().equals("PuzzleCanvas"); i++) {
            game.press(FIRE);
            game.waitFrames(20);
        }
        board = game.waitForScreen("PuzzleCanvas");
    }

    private int get(String name) {
        return game.getInt(board, name);
    }

    /**
     * Indexed [col][row]; the tests treat 0 as plain, 1 and 2 as marked or locked, and 3 as a
     * wall.
     */
    private int grid(int col, int row) {
        return ((byte[]) ((Object[]) game.get(board, "boardGrid"))[col])[row];
    }

    private void setGrid(int col, int row, int value) {
        ((byte[]) ((Object[]) game.get(board, "boardGrid"))[col])[row] = (byte) value;
    }

    private int level() {
        return game.getInt("PuzzleCanvas", "level");
    }

    private void awaitState(int state) {
        game.await("state " + state, () -> get("state") == state, 30000);
    }

    private short table(String name, int i) {
        return ((short[]) game.get("PuzzleCanvas", name))[i];
    }

    /** Runs `change` while the board is paused, so the game loop does not move under it. */
    private void whilePaused(Runnable change) {
        game.set(board, "paused", true);
        // Two frames pass before change runs, so the loop has seen the flag.
        game.waitFrames(2);
        change.run();
        game.set(board, "paused", false);
    }

    /** Every marked and locked cell made plain. */
    private void clearMarkedCells() {
        whilePaused(() -> {
            // col = i % 8 and row = i / 8, so i = 10 is (2, 1); removing every 1 and 2 is what
            // wins a stage in the first test.
            for (int i = 0; i < 64; i++) {
                if (grid(i % 8, i / 8) == 1 || grid(i % 8, i / 8) == 2) {
                    setGrid(i % 8, i / 8, 0);
                }
            }
        });
    }

    /**
     * Replaces all 64 tiles from eight groups of eight characters, spaces ignored: a digit copies
     * that template and '.' copies template 8. Each tile goes to x = 16 + col * 18, y = 24 + row *
     * 18 in 8-bit fixed point, since + binds tighter than <<, so i = 9 gives (34 << 8, 42 << 8).
     * Fewer than 64 characters make charAt throw.
     */
    static void setTiles(MidletHarness game, Object board, String rows) {
        Object[] templates = (Object[]) game.get(board, "tileTemplates");
        Object[] tiles = (Object[]) game.get(board, "tiles");
        rows = rows.replace(" ", "");
        for (int i = 0; i < 64; i++) {
            char c = rows.charAt(i);
            Object tile = game.call(templates[c == '.' ? 8 : c - '0'], "copy");
            game.call(tile, "setPosition", 16 + i % 8 * 18 << 8, 24 + i / 8 * 18 << 8);
            ((Object[]) tiles[i % 8])[i / 8] = tile;
        }
    }

    static int group(MidletHarness game, Object board, int col, int row) {
        return game.getInt(((Object[]) ((Object[]) game.get(board, "tiles"))[col])[row], "group");
    }

    /** The save record's byte value n (after 14 ints). */
    private int savedByte(int n) {
        return ((byte[]) game.call("Resources", "readSaveData"))[56 + n];
    }

    @Test
    public void stageBoardLosesOnTimeAndWinsOnToTheNextStageThenBackToTheMap() {
        play(0, 3, 0);
        assertEquals(3, level());
        // levels.pak board 3: walls in the bottom corners, a ring of marked cells
        assertEquals(3, grid(0, 7));
        assertEquals(1, grid(2, 2));
        assertEquals(0, grid(0, 0));
        // Here the goal is the stage's time, and the gauge counts down from it.
        assertEquals(table("stageTimes", 3), get("goalValue"));
        game.await("the time gauge falling", () -> get("gauge") < get("goalValue"), 10000);

        // Running out loses (state 11); the same stage then restarts with the gauge back at its
        // time, within 1.
        whilePaused(() -> game.set(board, "gauge", 1));
        awaitState(11);
        awaitState(2);
        assertEquals(3, level());
        assertEquals(table("stageTimes", 3), get("gauge"), 1);

        // Clearing every marked cell wins (state 10) and moves to stage 4, raising byte value 3
        // and saved bytes 2 and 3 to 4.
        clearMarkedCells();
        awaitState(10);
        game.await("the next stage", () -> level() == 4 && get("state") == 2, 30000);
        assertEquals(4, game.byteValue(3));
        assertEquals(4, savedByte(2));
        assertEquals(4, savedByte(3));

        // Winning stage 4 returns to the map, with byte value 2 and saved byte 3 at 5.
        clearMarkedCells();
        game.waitForScreen("LevelSelectScreen");
        assertEquals(5, game.byteValue(2));
        assertEquals(5, savedByte(3));
    }

    @Test
    public void classicLevelGoalLeadsOnIsKeptForContinueAndGameOverEntersAHighScore() {
        play(1, 0, 0);
        assertEquals(0, level());
        // a gauge filled exactly to the goal wins the level
        whilePaused(() -> game.set(board, "gauge", table("levelGoals", 0)));
        awaitState(10);
        game.await("level 1", () -> level() == 1 && get("state") == 2, 30000);
        // The next level goes to byte value 4 and the running score to int value 1.
        assertEquals(1, game.byteValue(4));
        int score = game.getInt("PuzzleCanvas", "totalScore");
        assertEquals(score, game.intValue(1));

        // the last level won is played again, and saved as the level to continue
        whilePaused(() -> {
            game.set("PuzzleCanvas", "level", (byte) 49);
            game.set(board, "gauge", table("levelGoals", 49) + 1);
        });
        awaitState(10);
        awaitState(2);
        assertEquals(49, level());
        assertEquals(49, savedByte(4));
        score = game.getInt("PuzzleCanvas", "totalScore");
        assertEquals(score, game.intValue(1));

        // The first press pauses, the second leaves for the wheel menu.
        game.press(SOFT_LEFT);
        game.press(SOFT_LEFT);
        game.waitForScreen("WheelScreen");
        // continue takes level and score from byte value 4 and int value 1
        game.set("PuzzleCanvas", "level", (byte) 0);
        game.set("PuzzleCanvas", "totalScore", 0);
        playFromMenu(1);
        awaitState(2);
        assertEquals(49, level());
        assertEquals(score, game.getInt("PuzzleCanvas", "totalScore"));

        // no moves left below the goal
        whilePaused(() -> {
            // With nextState 7, a board with no move and the gauge below its goal ends the game in
            // state 9.
            setTiles(game, board, DEAD);
            game.set(board, "gauge", 0);
            game.set("PuzzleCanvas", "totalScore", 9000);
            game.set(board, "nextState", (byte) 7);
        });
        awaitState(9);
        game.waitForScreen("HighScoreScreen");
        assertEquals(9000, game.intValue(3));
        assertEquals(1, game.getInt("HighScoreScreen", "state"));
        // Classic entries use offsets 4 and 0, action 9 and 5; the continue values are then
        // cleared.
        assertEquals(4, game.getInt("HighScoreScreen", "scoreBase"));
        assertEquals(0, game.getInt("HighScoreScreen", "nameBase"));
        assertEquals(0, game.byteValue(4));
        assertEquals(0, game.intValue(1));
    }

    @Test
    public void actionGaugeFallsFasterAfterItsThresholdAndGameOverEntersAHighScore() {
        play(2, 0, 0);
        int goal = get("goalValue");
        // Action starts at half the goal, within 5 for frames already run.
        assertEquals(goal / 2, get("gauge"), 5);
        game.await("the gauge falling", () -> get("gauge") < goal / 2 - 1, 10000);
        assertEquals(1, get("drainRate"));
        // Passing the first speedUpTicks entry raises drainRate from 1 to 2.
        whilePaused(() -> game.set(board, "tickCount", table("speedUpTicks", 0) + 70));
        game.await("a faster gauge", () -> get("drainRate") == 2, 10000);

        whilePaused(() -> game.set(board, "gauge", goal + 5));
        awaitState(10);
        game.await("level 1", () -> level() == 1 && get("state") == 2, 30000);

        whilePaused(() -> {
            // In action, running out ends the game and enters the score.
            game.set(board, "gauge", 1);
            game.set("PuzzleCanvas", "totalScore", 20000);
        });
        awaitState(11);
        game.waitForScreen("HighScoreScreen");
        assertEquals(20000, game.intValue(3));
        assertEquals(1, game.getInt("HighScoreScreen", "state"));
        assertEquals(9, game.getInt("HighScoreScreen", "scoreBase"));
        assertEquals(5, game.getInt("HighScoreScreen", "nameBase"));
    }

    @Test
    public void cursorWrapsOverWallsSwapsMakeLinesTheSpecialTileClearsAColourAndTheSoftKeysPauseAndShowTheOverlay() {
        play(1, 0, 0);
        // a wall at (0,3): from (3,3) left wraps past it to (7,3), and right from there to (1,3)
        whilePaused(() -> setGrid(0, 3, 3));
        for (int i = 0; i < 3; i++) {
            game.press(LEFT);
        }
        assertEquals(7, get("cursorX"));
        game.press(RIGHT);
        assertEquals(1, get("cursorX"));

        // the only line: (1,3) swapped right joins the 0s below it
        whilePaused(() -> {
            setGrid(0, 3, 0);
            setTiles(game, board, "01230123 23012301 01230123 23012301 00230123 20012301 01230123 23012301");
        });
        game.await("a hint", () -> get("hintTimer") > 0, 10000);
        int before = game.getInt("PuzzleCanvas", "totalScore");
        // FIRE at (1,3) selects (state 3), and RIGHT swaps in the 0 from (2,3), making 0s at rows
        // 3 to 5 of column 1, worth at least 3.
        game.press(FIRE);
        assertEquals(3, get("state"));
        game.press(RIGHT);
        awaitState(2);
        assertTrue(game.getInt("PuzzleCanvas", "totalScore") >= before + 3);

        // the special tile at (4,7) swapped with the 1 on its right clears every 1
        int[] ones = new int[1];
        whilePaused(() -> {
            // Row 7 ends 7, 1, 2, 3, which puts the special tile at (4,7) beside a 1.
            setTiles(game, board, DEAD.replace(" ", "").substring(0, 60) + "7123");
            for (int i = 0; i < 64; i++) {
                ones[0] += group(game, board, i % 8, i / 8) == 1 ? 1 : 0;
            }
            game.set(board, "cursorX", 4);
            game.set(board, "cursorY", 7);
        });
        int score = game.getInt("PuzzleCanvas", "totalScore");
        game.press(FIRE);
        game.press(RIGHT);
        awaitState(8);
        awaitState(2);
        // At least one point per 1 cleared, plus 10.
        assertTrue(game.getInt("PuzzleCanvas", "totalScore") >= score + ones[0] + 10);

        game.press(SOFT_LEFT);
        assertTrue((Boolean) game.get(board, "paused"));
        game.press(SOFT_RIGHT);
        assertFalse((Boolean) game.get(board, "paused"));
        // Soft right toggles the Resources overlay while play runs; two soft lefts then leave for
        // the wheel.
        game.press(SOFT_RIGHT);
        assertTrue((Boolean) game.get("Resources", "overlayVisible"));
        game.press(SOFT_RIGHT);
        assertFalse((Boolean) game.get("Resources", "overlayVisible"));
        game.press(SOFT_LEFT);
        game.press(SOFT_LEFT);
        game.waitForScreen("WheelScreen");
    }

    @Test
    public void tutorialShowsEachStepInTheSlidingPanelAndWaitsForItsMove() {
        play(1, 0, 1);
        awaitState(12);
        Object panel = game.get(board, "messageBox");
        String[] texts = (String[]) game.get("PuzzleCanvas", "texts");
        assertEquals(16, texts.length);
        game.await("the panel up", () -> get("phase") == 31, 10000);
        // Fully up (phase 31) the panel sits at 208 - height - 6, so a 40-high panel rises to 162;
        // when down it rests at 208.
        assertEquals(208 - game.getInt(panel, "height") - 6, get("slideY"));
        assertEquals(texts[0], String.join(" ", (String[]) game.get(panel, "lines")));
        game.press('5');
        game.await("the panel down", () -> get("phase") == 1 && !(Boolean) game.get(board, "showPanel"), 10000);
        assertEquals(208, get("slideY"));

        // LEFT then FIRE is not the step's move and leaves phase 1; RIGHT then FIRE advances to 2.
        game.press(LEFT);
        game.press(FIRE);
        assertEquals(1, get("phase"));
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals(2, get("phase"));
        // UP does not finish the step; RIGHT does, raising stepIndex and bringing the panel up
        // with the second text.
        game.press(UP);
        assertEquals(0, get("stepIndex"));
        game.press(RIGHT);
        assertEquals(1, get("stepIndex"));
        game.await("step 1 in the panel", () -> get("state") == 12 && get("phase") == 31, 10000);
        assertEquals(texts[1], String.join(" ", (String[]) game.get(panel, "lines")));
        // every step's text fits the panel without scrolling
        for (String text : texts) {
            game.call(panel, "setText", text);
            assertTrue(text, (Boolean) game.call(panel, "isFinished"));
        }
    }
}
