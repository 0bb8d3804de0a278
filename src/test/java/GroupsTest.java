import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests share one started MIDlet, so each test brings a group to a known state itself.
 */
public class GroupsTest {
    private final Object midlet = Host.start();
    private final Object screen = Host.screen();

    // Each group loads its fields with progress up to its end, and unloads them.
    @Test
    public void eachGroupLoadsAndUnloads() {
        // Each row names the method suffix, one field the group fills, and the group's loaded
        // flag.
        final String[][] groups = {
            {"GameResources", "image4", "gameLoaded"},
            {"FrameImages", "menuImages", "frameImagesLoaded"},
            {"HudResources", "sprite167", "hudLoaded"},
            {"PanelResources", "panelImages", "panelLoaded"},
            {"TileResources", "spriteTemplates", "tileLoaded"},
        };
        for (final String[] group : groups) {
            Host.call(this.midlet, "unload" + group[0]);
            assertNull(group[1], Host.get(this.screen, group[1]));
            assertFalse(group[2], (Boolean) Host.get(this.screen, group[2]));
            Host.call(this.midlet, "load" + group[0], 10, 40);
            assertNotNull(group[1], Host.get(this.screen, group[1]));
            assertTrue(group[2], (Boolean) Host.get(this.screen, group[2]));
            // After a load, progress is the end argument, whatever the group's start.
            assertEquals(40, Host.get(this.screen, "progress"));
        }
        // The level group clears the object slots that the menu group then fills.
        Host.call(this.midlet, "loadLevelResources", 0, 60);
        Host.call(this.midlet, "loadMenuResources", 60, 70);
        assertEquals(0, Host.get(this.screen, "objectIndex131"));
        assertEquals(1, Host.get(this.screen, "objectIndex129"));
        assertTrue((Boolean) Host.get(this.screen, "menuLoaded"));
    }

    @Test
    public void groupsSetUpWhatTheyLoad() {
        // Images 80 to 98 are absent and the panel loads all the same.
        for (final Object image : (Object[]) Host.get(this.screen, "hudImages")) {
            assertNull(image);
        }
        // In the shipped pack these slots stay empty, and loading does not fail on them.
        assertNull(((Object[]) Host.get(this.screen, "spriteTemplates"))[10]);
        assertNull(((Object[]) Host.get(this.screen, "spriteImages"))[1]);
        assertEquals(500, ((short[][]) Host.get(Host.get(this.screen, "sprite167"), "frameDurations"))[0][1]);
        // layoutSprites shifts entries 3 to 5 right by 114 and down by 36 and encodes their area.
        final int[] layout = (int[]) Host.get(this.screen, "ints164");
        // With nine ints per entry, entry 3 starts at index 27 and keeps its encoded area at index
        // 35.
        assertEquals(3 + 114, layout[27]);
        assertEquals(4 + 36, layout[28]);
        assertEquals(123 << 24 | 66 << 16 | 9 << 8 | 30, layout[35]);
    }
}
