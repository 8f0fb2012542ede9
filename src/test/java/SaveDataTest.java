/*
 * Checks the save record across starts that share one record store. Int value 0 counts starts, and
 * the second start finds the default values written on the first. Cutting the record to 64 bytes
 * (14 ints and 8 byte values, with no strings) makes the next start treat it as missing. That
 * start counts from 1 again and writes a full record.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataTest {
    @Test
    public void firstStartWritesTheDefaultsAndEachLaterStartCountsItself() throws Exception {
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
        byte[] saved = second.savedData();
        second.stop();

        // a record that ends after its bytes, before the strings, is read as no save
        RecordStore records = second.recordStore().openRecordStore("save", false);
        records.setRecord(1, Arrays.copyOf(saved, 14 * 4 + 8), 0, 14 * 4 + 8);
        records.closeRecordStore();
        MidletHarness third = MidletHarness.atMenu(second.recordStore());
        assertEquals(1, third.intValue(0));
        assertEquals(saved.length, third.savedData().length);
        third.stop();
    }
}
