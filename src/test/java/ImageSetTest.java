import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageSetTest {
    private final Class<?> game;

    public ImageSetTest() throws Exception {
        // The MIDlet must be running before Host.type, which needs its class loader.
        Host.start();
        this.game = Host.type("GameMidlet");
    }

    /**
     * Reads the top-left pixel as ARGB.
     */
    private static int pixel(final Image image) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    // The start's objects: image sets with packed frames, palettes and glyph widths.
    @Test
    public void imageSetsAndObjectInfo() {
        // Objects are referred to by their offset into this table. Their image-set index is at
        // offset +7 and their request count at +9.
        final int[] objects = (int[]) Host.get(this.game, "objectData");
        final Image[][] sets = (Image[][]) Host.get(this.game, "imageSets");
        // Object 0 takes its colours from the separate palette 142: index 1 blue, index 0 red.
        final Image[] icons = sets[objects[7]];
        // One image set holds two frames, each 8 px wide.
        assertEquals(2, icons.length);
        assertEquals(8, icons[0].getWidth());
        assertEquals(0xFF0000FF, pixel(icons[0]));
        assertEquals(0xFFFF0000, pixel(icons[1]));
        // Object 10 uses its inline palette, and its glyphs are narrowed by the stored reductions.
        final Image[] glyphs = sets[objects[17]];
        // Glyphs 0 and 2 differ in colour, so the inline palette, not palette 142, was used.
        assertEquals(0xFFFFFFFF, pixel(glyphs[0]));
        assertEquals(0xFF00FF00, pixel(glyphs[2]));
        final int[][] frames = (int[][]) Host.get(this.game, "objectFrames");
        final Object screen = Host.screen();
        assertArrayEquals(new int[] {32, 5, 6, 7}, frames[(Integer) Host.get(screen, "objectIndex129")]);
        assertArrayEquals(new int[] {0, 10, 10}, frames[(Integer) Host.get(screen, "objectIndex131")]);
        assertEquals("font", ((String[]) Host.get(this.game, "objectNames"))[1]);
        // Both object slots are taken.
        assertEquals(-1, Host.call(this.game, "loadObjectInfo", 129));
    }

    @Test
    public void updateObjectLoadsOnceAndCountsEveryRequest() {
        final int[] objects = (int[]) Host.get(this.game, "objectData");
        final Image[] loaded = ((Image[][]) Host.get(this.game, "imageSets"))[objects[7]];
        // Every updateObject call counts a request, but the image set is built only once and the
        // same array stays in place.
        final int requests = objects[9];
        Host.call(this.game, "updateObject", 0);
        Host.call(this.game, "updateObject", 0);
        assertEquals(requests + 2, objects[9]);
        assertSame(loaded, ((Image[][]) Host.get(this.game, "imageSets"))[objects[7]]);
        // An object of flag 0x100 takes image set 141 and the string at the start of entry 140,
        // once however often it is asked for.
        final int[] table = new int[30];
        System.arraycopy(objects, 0, table, 0, 20);
        System.arraycopy(new int[] {655873, 141, -1, 0x100}, 0, table, 20, 4);
        // The table is swapped in place, so the entry at 20 is read by the game's own code.
        Host.set(this.game, "objectData", table);
        final int strings = (Integer) Host.get(this.game, "stringCount");
        Host.call(this.game, "updateObject", 20);
        Host.call(this.game, "updateObject", 20);
        // The string is added once, so stringCount grows by one for two calls.
        assertEquals(strings + 1, Host.get(this.game, "stringCount"));
        assertEquals("", ((String[]) Host.get(this.game, "stringTable"))[table[26]]);
    }

    @Test
    public void createFontSplitsFaceStyleAndSize() {
        // One int carries face, style and size ORed together, and all three come back apart.
        final int index = (Integer) Host.call(this.game, "createFont", Font.FACE_MONOSPACE | Font.STYLE_BOLD | Font.SIZE_LARGE);
        final Font font = ((Font[]) Host.get(this.game, "fonts"))[index];
        assertEquals(Font.FACE_MONOSPACE, font.getFace());
        assertEquals(Font.STYLE_BOLD, font.getStyle());
        assertEquals(Font.SIZE_LARGE, font.getSize());
        // Each call takes the next index, even for the default flags 0.
        assertEquals(index + 1, Host.call(this.game, "createFont", 0));
    }

    // Op 0 copies, op 1 repeats, another op writes nothing, and a zero count ends the block.
    @Test
    public void decompressBlockAndBuildImage() {
        final byte[] out = new byte[6];
        Host.call(this.game, "decompressBlock", out, new byte[] {0, 4, 0, 2, 1, 0, 2, 4, 3, 0, 5, 6, 9}, 0);
        // The sixth output byte is never written and keeps its initial 0.
        assertArrayEquals(new byte[] {5, 6, 9, 9, 9, 0}, out);
        // A 2 × 1 image with transparent index 1: pixel 0 takes the first palette triple (10, 20,
        // 30), and pixel 1 comes out with alpha 0.
        final Image image = (Image) Host.call(Host.screen(), "buildImage", 2, 1, 8, new byte[] {0, 1}, 2, new byte[] {10, 20, 30, 40, 50, 60}, 1, 0);
        final int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xFF0A141E, rgb[0]);
        assertEquals(0, rgb[1] >>> 24);
    }
}
