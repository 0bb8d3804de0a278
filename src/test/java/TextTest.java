import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextTest {
    private final Object midlet = Host.start();

    // Text of the device's locale ("en" in the emulator), block cache, fallback section.
    @Test
    public void loadsLocaleTextCachesBlocksAndFallsBack() throws Exception {
        assertEquals("Music", Host.call(this.midlet, "loadString", 4));
        // Ids 3 to 6 came in with the block of 4, so id 5 is served with the file gone.
        Host.set(this.midlet, "stringsPath", "/missing.ini");
        assertEquals("Option 2", Host.call(this.midlet, "loadString", 5));
        // Id 51 is outside the cached block and the file is gone, so nothing is found.
        assertNull(Host.call(this.midlet, "loadString", 51));
        Host.set(this.midlet, "stringsPath", "/sr.ini");
        assertEquals("Volume", Host.call(this.midlet, "loadString", 51));
        // Id 7 has no entry in the file, so it reads as null.
        assertNull(Host.call(this.midlet, "loadString", 7));
        // No section matches "ja", so the last one serves.
        Host.set(this.midlet, "locale", "ja");
        // Without clearing the cache, the English strings already loaded would still be served.
        Host.call(this.midlet, "clearCache");
        assertEquals("Musik", Host.call(this.midlet, "loadString", 4));
        assertEquals("Lautst\u00e4rke", Host.call(this.midlet, "loadString", 51));
    }

    @Test
    public void splitLines() throws Exception {
        final Class<?> game = Host.type("GameMidlet");
        // A blank line inside the text is kept, but the trailing newline adds no empty last line.
        assertArrayEquals(new String[] {"a", "", "b"}, (String[]) Host.call(game, "splitLines", "a\n\nb\n"));
        assertArrayEquals(new String[] {"x"}, (String[]) Host.call(game, "splitLines", "x"));
        // Empty text gives no lines at all.
        assertArrayEquals(new String[0], (String[]) Host.call(game, "splitLines", ""));
    }
}
