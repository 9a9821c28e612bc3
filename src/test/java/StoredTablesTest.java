import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tables stored before the resources load are read back in the order they are written, and
 * a volume level out of range is clamped and stored again.
 */
public class StoredTablesTest extends GameTest {

    private static byte[] stats;

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        // Level 7 is outside 0 to 3, so loading must clamp it.
        Util.saveRecord(0, new byte[]{7, 0, 0, 0, 0, 0, 0, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every value is distinct (100000 + i, 1000 + i, i), so a slot read from the wrong place
        // shows. The record is 14 * 4 + 9 * 2 + 31 = 105 bytes.
        for (int i = 0; i < 14; ++i) {
            out.writeInt(100000 + i);
        }

        for (int i = 0; i < 9; ++i) {
            out.writeShort(1000 + i);
        }

        for (int i = 0; i < 31; ++i) {
            out.writeByte(i);
        }

        stats = bytes.toByteArray();
        Util.saveRecord(1, stats);
        // Leaving the volume page loads the resources and the tables.
        tapAndSettle(RIGHT_SOFT);
    }

    @Test
    public void statsAreReadInTheOrderTheyAreWritten() {
        assertEquals(100013, SoundPlayer.getStat(13));
        assertEquals(1008, SoundPlayer.getShortStat(8));
        assertEquals(30, SoundPlayer.getByteStat(30));
        // Writing the table back must give the same bytes that were stored.
        SoundPlayer.saveTable(1);
        assertArrayEquals(stats, Util.loadRecord(1));
    }

    @Test
    public void aStoredLevelOutOfRangeIsClampedAndStored() {
        assertEquals(3, SoundPlayer.getSetting(0));
        // The clamped level is also written back to the record.
        assertEquals(3, Util.loadRecord(0)[0]);
    }
}
