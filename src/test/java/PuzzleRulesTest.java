/*
 * Checks the board's rules by stepping a stopped board by hand. openBoard requests screen 6
 * straight away with byte value 7 at 0 and waits for state 2. It then stops the harness and polls
 * until the frame counter stays the same over 200 ms. Tests step the board only through frame,
 * which sets the pressed-key bits on TransitionCanvas and calls update once. All tests share the
 * static board in no fixed order, so setTiles also forces state 2 and nextState -1, giving each a
 * playing board whatever the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the board: matching, swapping back, falling and refilling, and finding no moves.
 *  One classic board is opened, its game loop stopped, and its frames are then run by the test. */
public class PuzzleRulesTest {
    private static MidletHarness game;
    private static Object board;

    @BeforeClass
    public static void openBoard() {
        game = MidletHarness.atMenu();
        game.call("TransitionCanvas", "setIntValue", 2, 1);
        game.call("TransitionCanvas", "setByteValue", 7, 0);
        game.call("TransitionCanvas", "requestScreen", 6);
        board = game.waitForScreen("PuzzleCanvas");
        game.await("play", () -> state() == 2, 30000);
        game.stop();
        game.await("the loop to stop", () -> {
            int frame = game.frame();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return frame == game.frame();
        }, 10000);
    }

    private static int state() {
        return game.getInt(board, "state");
    }

    /** One frame with `keys` pressed (TransitionCanvas key bits). */
    private static void frame(int keys) {
        game.set("TransitionCanvas", "framePressedKeys", keys);
        game.call(board, "update");
    }

    private static Object tile(int col, int row) {
        return ((Object[]) ((Object[]) game.get(board, "tiles"))[col])[row];
    }

    private static int group(int col, int row) {
        return PuzzleBoardTest.group(game, board, col, row);
    }

    private static int extra(int col, int row, int i) {
        return ((int[]) game.get(tile(col, row), "tileState"))[i];
    }

    private static String groups() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            b.append(group(i % 8, i / 8) < 0 ? "." : String.valueOf(group(i % 8, i / 8)));
        }
        return b.toString();
    }

    private static void setTiles(String rows) {
        PuzzleBoardTest.setTiles(game, board, rows);
        game.set(board, "nextState", (byte) -1);
        game.set(board, "state", (byte) 2);
    }

    @Test
    public void linesOfThreeAreMarkedFourLeaveABombAndFiveASpecialTile() {
        // row 0 cols 0-2: three 0s; col 7 rows 2-5: four 3s; row 7 cols 0-4: five 2s
        setTiles("00030123 23012301 01230123 23012303 01230123 23012303 01230121 22222301");
        // The cursor is on (2,7), the tile of the five that the test expects to keep.
        game.set(board, "cursorX", 2);
        game.set(board, "cursorY", 7);
        assertTrue((Boolean) game.call(board, "markMatches"));
        // tileState[0] is 1 on a marked tile; (3,0) is a 3, so the line stops at three.
        for (int col = 0; col < 3; col++) {
            assertEquals(1, extra(col, 0, 0));
        }
        assertEquals(0, extra(3, 0, 0));
        int bombs = 0;
        for (int row = 2; row < 6; row++) {
            // Exactly one of the four gets 5 in tileState[1] and stays unmarked; which one is not
            // pinned.
            bombs += extra(7, row, 1) == 5 ? 1 : 0;
            assertEquals(extra(7, row, 1) == 5 ? 0 : 1, extra(7, row, 0));
        }
        assertEquals(1, bombs);
        // The five's tile under the cursor gets 2; (7,6) is a 1 and takes no part.
        assertEquals(2, extra(2, 7, 1));
        for (int col : new int[] {0, 1, 3, 4}) {
            assertEquals(1, extra(col, 7, 0));
        }
        assertEquals(0, extra(7, 6, 0));

        setTiles(PuzzleBoardTest.DEAD);
        assertFalse((Boolean) game.call(board, "markMatches"));
    }

    @Test
    public void aSwapThatMakesNoLineSwapsBack() {
        setTiles(PuzzleBoardTest.DEAD);
        Object first = tile(0, 0);
        game.set(board, "cursorX", 0);
        game.set(board, "cursorY", 0);
        // The first key bits put the board in state 3 and the second in state 5, each followed by
        // a key-free frame.
        frame(262144);
        frame(0);
        assertEquals(3, state());
        frame(32768);
        frame(0);
        assertEquals(5, state());
        // Within 20 frames the swap, having made no line, is undone: the groups, the tile object
        // and screenX 16 and 34 are all back.
        for (int i = 0; i < 20 && state() != 2; i++) {
            frame(0);
        }
        assertEquals(2, state());
        assertEquals(PuzzleBoardTest.DEAD.replace(" ", ""), groups());
        assertEquals(first, tile(0, 0));
        assertEquals(16, game.getInt(first, "screenX"));
        assertEquals(34, game.getInt(tile(1, 0), "screenX"));
    }

    @Test
    public void tilesFallIntoGapsAndNewOnesFillTheTop() {
        String dead = PuzzleBoardTest.DEAD.replace(" ", "");
        // Cells 42, 50 and 61 are emptied: (2,5), (2,6) and (5,7).
        setTiles(dead.substring(0, 42) + "." + dead.substring(43, 50) + "." + dead.substring(51, 61) + "." + dead.substring(62));
        game.set(board, "nextState", (byte) 7);
        // Up to 300 frames, until state 7 with its follow-up state chosen.
        for (int i = 0; i < 300 && (state() != 7 || game.getInt(board, "nextState") == -1); i++) {
            frame(0);
        }
        assertEquals(7, state());
        assertNotEquals(-1, game.getInt(board, "nextState"));
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // col 2 lost rows 5 and 6, col 5 row 7: what was above falls by as many rows
                int above = col == 2 && row < 7 ? 2 : col == 5 ? 1 : 0;
                if (row >= above) {
                    // For example (2, 4) holds what DEAD had at (2, 2); cells in the top `above`
                    // rows are new tiles of any group.
                    assertEquals(dead.charAt((row - above) * 8 + col) - '0', group(col, row));
                } else {
                    assertTrue(group(col, row) >= 0);
                }
                // Every tile has finished falling to 24 + row * 18.
                assertEquals(24 + row * 18, game.getInt(tile(col, row), "screenY"));
            }
        }
    }

    @Test
    public void noMovesIsFoundOnlyWhenNoSwapMakesALine() {
        setTiles(PuzzleBoardTest.DEAD);
        assertTrue((Boolean) game.call(board, "hasNoMoves"));
        setTiles("01230123 23012301 01230123 23012301 00230123 20012301 01230123 23012301");
        assertFalse((Boolean) game.call(board, "hasNoMoves"));
        // No swap here makes a line, but the 7, the special tile, still counts as a move.
        setTiles("01230123 23012301 01230123 23012301 01270123 23012301 01230123 23012301");
        assertFalse((Boolean) game.call(board, "hasNoMoves"));
    }
}
