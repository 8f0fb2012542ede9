import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {
    @Test
    public void firstStartWritesTheDefaultsAndEachLaterStartCountsItself() {
        MidletHarness first = MidletHarness.atMenu();
        assertEquals(1, first.intValue(0));
        first.stop();

        MidletHarness second = MidletHarness.atMenu(first.recordStore());
        assertEquals(2, second.intValue(0));
        assertEquals(8000, second.intValue(4));
        assertEquals(1000, second.intValue(13));
        assertEquals(1, second.byteValue(7));
        assertEquals(-1, second.byteValue(6));
        assertEquals("E", second.call("TransitionCanvas", "getStringValue", 9));
        second.stop();
    }
}
