import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
    private final Object midlet = Host.start();
    private final Object screen = Host.screen();

    private Player music() {
        return ((Player[]) Host.get(this.screen, "players"))[0];
    }

    // A changed setting drives the screen's sound, is saved in record -1 and read back.
    @Test
    public void changedSettingsAreAppliedSavedAndReadBack() {
        Host.call(this.midlet, "applySetting", 1, 1);
        final Player first = this.music();
        assertEquals(Player.STARTED, first.getState());
        // A volume change while music is on sets the level and plays the music again. Marked
        // dirty, as a settings menu marks a change, it saves the records, both settings with them.
        Host.set(this.screen, "dirty", true);
        // Volume 40 here must replace the first player rather than adjust it, as the next checks
        // require.
        Host.call(this.midlet, "applySetting", 4, 40);
        assertEquals(40, Host.get(this.screen, "volume"));
        assertNotSame(first, this.music());
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, this.music().getState());

        Host.call(this.midlet, "loadPersistentData");
        assertEquals(1, Host.call(this.midlet, "getSetting", 1));
        assertEquals(40, Host.call(this.midlet, "getSetting", 4));
        assertNotNull(this.music());

        // Turning music off drops the player entirely instead of stopping it.
        Host.call(this.midlet, "applySetting", 1, 0);
        assertNull(this.music());
        Host.set(this.screen, "soundActive", true);
        // Setting 0 off must also clear an active sound flag on the screen.
        Host.call(this.midlet, "applySetting", 0, 0);
        assertFalse((Boolean) Host.get(this.screen, "soundActive"));
        assertEquals(1, Host.call(this.midlet, "isSettingOff", 0, 5));
    }

    @Test
    public void defaultsAndLabels() {
        final byte[] defaults = new byte[7];
        final int[] ids = new int[7];
        for (int i = 0; i < 7; ++i) {
            defaults[i] = (Byte) Host.call(this.midlet, "defaultRecordValue", i);
            ids[i] = (Integer) Host.call(this.midlet, "indexToResId", i);
            // Every setting's label is in the string table.
            assertNotNull(Host.call(this.midlet, "loadString", ids[i]));
        }
        // Index 4 defaults to the full volume of 100.
        assertArrayEquals(new byte[] {0, 0, 1, 1, 100, 6, 0}, defaults);
        // For index 5 the default setting is 0, although the default record value is 6.
        assertEquals(0, ((Byte) Host.call(this.midlet, "defaultSetting", 5)).intValue());
        // The label ids are not contiguous: the last three jump to 51, 394 and 395.
        assertArrayEquals(new int[] {3, 4, 5, 6, 51, 394, 395}, ids);
    }
}
