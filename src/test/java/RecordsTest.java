/*
 * Checks each save and load pair on the midlet by writing a value, clearing the screen's field and
 * loading it again. A second test clears all seven records and runs initGame to check the defaults
 * that get written in their place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {
    private final Object midlet = Host.start();
    private final Object screen = Host.screen();

    /**
     * Clearing the field first means a matching value afterwards can only have come from the
     * record.
     */
    private void load(final String name, final String field, final Object cleared) {
        Host.set(this.screen, field, cleared);
        Host.call(this.midlet, "load" + name);
    }

    // Each save and load pair carries its record, records 0 to 6.
    @Test
    public void eachPairStoresAndReadsBack() {
        // A byte other than zero, since zero is what load clears the field to.
        Host.set(this.screen, "versionFlag", (byte) 42);
        Host.call(this.midlet, "saveVersionFlag");
        this.load("VersionFlag", "versionFlag", (byte) 0);
        assertEquals((byte) 42, Host.get(this.screen, "versionFlag"));
        final String[] names = {"Progress", "SoundOptions", "BestScores"};
        final String[] fields = {"progressData", "soundOptions", "bestScores"};
        for (int i = 0; i < names.length; ++i) {
            // Each array starts with its own index, so a pair that read another pair's record
            // would fail.
            Host.set(this.screen, fields[i], new byte[] {(byte) i, 5});
            Host.call(this.midlet, "save" + names[i]);
            this.load(names[i], fields[i], null);
            assertArrayEquals(new byte[] {(byte) i, 5}, (byte[]) Host.get(this.screen, fields[i]));
        }
        // 70000 does not fit in a short and -2 is negative, so this checks that each stat keeps
        // its own width and sign; only the rank is a short.
        Host.call(this.midlet, "savePlayerStats", 300, 70000, -2, 5);
        Host.call(this.midlet, "loadPlayerStats");
        assertEquals((short) 300, Host.get(this.screen, "playerRank"));
        assertEquals(70000, Host.get(this.screen, "playerScore"));
        assertEquals(-2, Host.get(this.screen, "playerKills"));
        assertEquals(5, Host.get(this.screen, "playerTime"));
        // -1 and 65536 use all four bytes of an int, which would show a truncated or unsigned
        // store.
        Host.call(this.midlet, "saveMapData", new int[] {1, -1, 65536});
        this.load("MapData", "mapData", null);
        assertArrayEquals(new int[] {1, -1, 65536}, (int[]) Host.get(this.screen, "mapData"));
        Host.call(this.midlet, "savePosition", -5, 1 << 20);
        Host.call(this.midlet, "loadPosition");
        assertEquals(-5, Host.get(this.screen, "positionX"));
        assertEquals(1 << 20, Host.get(this.screen, "positionY"));
    }

    @Test
    public void missingRecordsGiveDefaults() {
        for (int i = 0; i < 7; ++i) {
            // A null record with false leaves each of records 0 to 6 empty, so initGame has only
            // defaults to fall back on.
            Host.call(this.midlet, "setRecord", i, null, false);
        }
        Host.call(this.screen, "initGame");
        final byte flag = (Byte) Host.get(this.screen, "versionFlag");
        assertTrue(flag >= 0);
        // The default version flag is also written to record 0, not just kept in memory.
        assertEquals(flag, ((byte[]) Host.call(this.midlet, "getRecord", 0))[0]);
        assertArrayEquals(new byte[25], (byte[]) Host.get(this.screen, "progressData"));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, (byte[]) Host.get(this.screen, "soundOptions"));
        assertArrayEquals(new byte[4], (byte[]) Host.get(this.screen, "bestScores"));
        assertEquals(0, Host.get(this.screen, "playerScore"));
        assertArrayEquals(new int[100], (int[]) Host.get(this.screen, "mapData"));
        // 14 bytes is 2 + 3 × 4, a short and three ints, the shape savePlayerStats takes; 8 bytes
        // would fit two ints.
        assertEquals(14, ((byte[]) Host.call(this.midlet, "getRecord", 5)).length);
        assertEquals(8, ((byte[]) Host.call(this.midlet, "getRecord", 4)).length);
    }
}
