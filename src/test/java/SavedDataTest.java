/*
 * Checks that the midlet's numbered records, settings and save slots survive a write followed by a
 * fresh load, driving the midlet only by name through Host's get, set and call helpers. Each test
 * gets its own Host.start() result in a field. Records are checked both through the midlet and
 * directly in the RMS store RSAD8. The two slot tests share writeSlot, which fills the first
 * slot's arrays in place and saves them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedDataTest {
    private final Object midlet = Host.start();

    // Records written by saveRecords come back through a new loadPersistentData.
    @Test
    public void recordsComeBackAfterReload() throws Exception {
        Host.call(this.midlet, "setRecord", 3, new byte[] {9, 8, 7}, true);
        Host.call(this.midlet, "setRecord", 4, new byte[] {1}, true);
        // The store keeps one record: the new one is added, then the old one deleted.
        final RecordStore store = RecordStore.openRecordStore("RSAD8", false);
        // Ids 3 and 4 share this single store entry, so the count stays 1 however many ids are
        // written.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Clearing record 3 with the flag false changes only memory, so the reload below has to
        // bring back the stored bytes.
        Host.call(this.midlet, "setRecord", 3, null, false);
        Host.call(this.midlet, "loadPersistentData");
        assertArrayEquals(new byte[] {9, 8, 7}, (byte[]) Host.call(this.midlet, "getRecord", 3));
        assertArrayEquals(new byte[] {1}, (byte[]) Host.call(this.midlet, "getRecord", 4));
        // Id 7 was never written, so the lookup gives null rather than an empty array.
        assertNull(Host.call(this.midlet, "getRecord", 7));
    }

    @Test
    public void resetEmptiesBothStoresAndRestoresDefaults() throws Exception {
        // Record 3 is set without storing, and setting 2 moves off its default of 1, so both must
        // read as defaults after the reset.
        Host.call(this.midlet, "setRecord", 3, new byte[] {9}, false);
        Host.call(this.midlet, "applySetting", 2, 0);
        this.writeSlot();
        Host.call(this.midlet, "resetSaveData");
        assertNull(Host.call(this.midlet, "readRecordStore", "RSHS7"));
        assertEquals(0, Host.get(this.midlet, "slotCount"));
        // The default settings are applied without being stored, so nothing comes back.
        Host.call(this.midlet, "loadPersistentData");
        assertNull(Host.call(this.midlet, "getRecord", 3));
        // Setting 2 reads 1 again, not the 0 applied before the reset.
        assertEquals(1, Host.call(this.midlet, "getSetting", 2));
    }

    @Test
    public void slotsComeBackAndNoNameWritesNothing() throws Exception {
        this.writeSlot();
        Host.call(this.midlet, "loadSlots");
        assertEquals("save", Host.get(this.midlet, "saveName"));
        assertEquals(1, Host.get(this.midlet, "slotCount"));
        assertEquals(3, ((int[]) Host.get(this.midlet, "slotIds"))[0]);
        assertEquals("b", ((String[][]) Host.get(this.midlet, "slotNames"))[0][1]);
        final int[][][] data = (int[][][]) Host.get(this.midlet, "slotData");
        assertArrayEquals(new int[] {1, -2}, data[0][0]);
        // An empty inner array comes back empty, not null.
        assertArrayEquals(new int[0], data[0][1]);
        // With no save name, saveSlots writes nothing, so the next load still finds the earlier
        // "save".
        Host.set(this.midlet, "saveName", null);
        Host.call(this.midlet, "saveSlots");
        Host.call(this.midlet, "loadSlots");
        assertEquals("save", Host.get(this.midlet, "saveName"));
    }

    /**
     * Writes through the arrays that Host.get returns, so the midlet's slot arrays must already
     * hold at least one slot; slotSizes 2 matches the two filled entries, and the rest stay null.
     */
    private void writeSlot() {
        Host.set(this.midlet, "saveName", "save");
        Host.set(this.midlet, "slotCount", 1);
        ((int[]) Host.get(this.midlet, "slotIds"))[0] = 3;
        ((int[]) Host.get(this.midlet, "slotSizes"))[0] = 2;
        ((String[][]) Host.get(this.midlet, "slotNames"))[0] = new String[] {"a", "b", null, null, null};
        ((int[][][]) Host.get(this.midlet, "slotData"))[0] = new int[][] {{1, -2}, {}, null, null, null};
        Host.call(this.midlet, "saveSlots");
    }
}
