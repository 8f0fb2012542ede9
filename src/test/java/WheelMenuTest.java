/*
 * Checks the wheel menu. A key opens ring 1, whose five slots turn with the arrows or number keys.
 * Items there toggle the tutorial, open the Help and About text pages, or exit. Most tests start
 * with openRing, which also creates the harness that stop() ends after each test. Saving is read
 * back from the harness's save data at the game's offsets: 14 ints, then byte values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class WheelMenuTest {
    private MidletHarness game;

    @After
    public void stop() {
        game.stop();
    }

    private int ring() {
        return game.getInt("WheelScreen", "currentRing");
    }

    private int slot() {
        return game.getInt("WheelScreen", "currentSlot");
    }

    private int state() {
        return game.getInt(game.screen(), "state");
    }

    /** From ring 0, opens ring 1 and waits for the wheel to settle. */
    private void openRing() {
        game = MidletHarness.atMenu();
        game.press('1');
        game.await("ring 1 open", () -> ring() == 1 && state() == 0, 10000);
    }

    /** Waits for text page `n` (1 Help, 2 About) and returns its MessageBox. */
    private Object page(int n) {
        game.await("page " + n, () -> state() == n && game.get(game.screen(), "page") != null, 10000);
        game.waitFrames(1);
        return game.get(game.screen(), "page");
    }

    /** From item 0 of ring 1, turns to Help and opens its page. */
    private Object openHelp() {
        // Two turns right from slot 0 reach Help in slot 2.
        game.press(MidletHarness.RIGHT);
        game.press(MidletHarness.RIGHT);
        game.press(MidletHarness.FIRE);
        return page(1);
    }

    @Test
    public void anyKeyOpensTheRingArrowsTurnItAndTheRightSoftKeyClosesIt() {
        openRing();
        assertEquals(0, slot());
        // Left from slot 0 wraps to 4; right and then '6' both turn right, 4 to 0 to 1.
        game.press(MidletHarness.LEFT);
        assertEquals(4, slot());
        game.press(MidletHarness.RIGHT);
        game.press('6');
        assertEquals(1, slot());
        game.press(MidletHarness.SOFT_RIGHT);
        game.await("ring 0", () -> ring() == 0 && state() == 0, 10000);
    }

    @Test
    public void tutorialSwitchIsSavedOnceTheRingIsLeft() {
        openRing();
        // Slot 1 toggles the tutorial: byte value 7 changes at once, while the save keeps 1 until
        // the ring is left.
        game.press(MidletHarness.RIGHT);
        game.press(MidletHarness.FIRE);
        assertEquals(0, game.byteValue(7));
        assertEquals(1, savedTutorial());
        game.press(MidletHarness.SOFT_RIGHT);
        game.await("ring 0", () -> ring() == 0, 10000);
        assertEquals(0, savedTutorial());
    }

    /** Byte value 7 as the save record holds it: after 14 ints and 7 bytes. */
    private int savedTutorial() {
        return game.savedData()[14 * 4 + 7];
    }

    @Test
    public void helpAndAboutPagesShowTheirTextsAndGoBack() {
        openRing();
        Object box = openHelp();
        String[] lines = (String[]) game.get(box, "lines");
        assertTrue(String.join(" ", lines).contains("soft key"));
        game.press(MidletHarness.SOFT_RIGHT);
        game.await("the wheel", () -> state() == 0 && game.get(game.screen(), "page") == null, 10000);

        // One more turn right from Help is About, whose box opens with selection 3.
        game.press(MidletHarness.RIGHT);
        game.press(MidletHarness.FIRE);
        assertEquals(3, game.getInt(page(2), "selection"));
    }

    @Test
    public void aLongPageScrollsToItsEndAndNoFurther() {
        openRing();
        Object box = openHelp();
        StringBuilder text = new StringBuilder();
        // Forty lines are more than the box shows, so it is not finished.
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        game.call(box, "setText", text.toString());
        assertFalse((Boolean) game.call(box, "isFinished"));
        // UP at the top stays at 0; DOWN is then pressed until the end shows.
        game.press(MidletHarness.UP);
        assertEquals(0, game.getInt(box, "top"));
        while (!(Boolean) game.call(box, "isFinished")) {
            game.press(MidletHarness.DOWN);
        }
        int end = game.getInt(box, "top");
        // '8' past the end leaves top there, and '2' scrolls back one line.
        game.press('8');
        assertEquals(end, game.getInt(box, "top"));
        game.press('2');
        assertEquals(end - 1, game.getInt(box, "top"));
    }

    @Test
    public void exitSavesAndEndsTheMidlet() {
        openRing();
        // Left from slot 0 is exit: the MIDlet ends, intValues is null, and the save still holds
        // tutorial 1.
        game.press(MidletHarness.LEFT);
        game.press(MidletHarness.FIRE);
        game.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 10000);
        assertNull(game.get("TransitionCanvas", "intValues"));
        assertEquals(1, savedTutorial());
    }

    @Test
    public void keySequenceOpensEveryStageAndSavesAtOnce() {
        game = MidletHarness.atMenu();
        // The typed sequence sets bytes 2 and 3 to 25 and saves at once, so a restart on the same
        // record store after stop, without exit, still sees 25.
        game.typeKeys("768636");
        assertEquals(25, game.byteValue(2));
        assertEquals(25, game.byteValue(3));
        game.stop();
        game = MidletHarness.atMenu(game.recordStore());
        assertEquals(25, game.byteValue(2));
        assertEquals(25, game.byteValue(3));
    }
}
