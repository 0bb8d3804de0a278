/*
 * Checks TileMap painting into a 48 by 24 image, using a tile set of two 12-pixel cells built from
 * raw pixels, a 4 by 2 map, a palette of one entry and a clip covering x 6 to 29. The test checks
 * that only clipped columns change, that the clip is unchanged afterwards, and how empty and
 * negative cells draw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;

    // A 4 x 2 map of 12-pixel cells drawn through a clip, a palette entry among them.
    @Test
    public void paintsSetCellsInsideTheClipAndRestoresIt() throws Exception {
        Host.start();
        // A tile set of two cells, red then green.
        final int[] pixels = new int[24 * 12];
        for (int i = 0; i < pixels.length; ++i) {
            // Columns 0 to 11 are red and 12 to 23 green, so cell value 1 draws red and 2 draws
            // green.
            pixels[i] = i % 24 < 12 ? RED : GREEN;
        }
        final Image tiles = Image.createRGBImage(pixels, 24, 12, false);
        final Class<?> type = Host.type("TileMap");
        final Object map = type.getConstructor(int.class, int.class, Image.class, int.class, int.class).newInstance(4, 2, tiles, 12, 12);
        Host.call(map, "setCell", 0, 0, 1);
        Host.call(map, "setCell", 1, 0, 2);
        Host.call(map, "setCell", 2, 0, 1);
        Host.call(map, "setCell", 3, 0, 2);
        Host.call(map, "setCell", 1, 1, -1);
        Host.set(map, "hasPalette", true);
        Host.set(map, "palette", new int[] {2});

        final Image target = Image.createImage(48, 24);
        final Graphics g = target.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 48, 24);
        // Map cell 0 spans x 0 to 11 and cell 2 spans 24 to 35, so the clip cuts each of them in
        // half.
        g.setClip(6, 0, 24, 24);
        Host.call(map, "paint", g, 0, 0);
        assertArrayEquals(new int[] {6, 0, 24, 24}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        final int[] top = new int[48];
        final int[] bottom = new int[48];
        target.getRGB(top, 0, 48, 0, 0, 48, 1);
        target.getRGB(bottom, 0, 48, 0, 12, 48, 1);
        // Column 5 is left of the clip, 6 and 29 are the clipped edges of red cells 0 and 2, and
        // 30 is outside again.
        assertArrayEquals(new int[] {WHITE, RED, GREEN, RED, WHITE}, new int[] {top[5], top[6], top[12], top[29], top[30]});
        // Row 1: cell 0 is empty, cell 1 takes palette entry 0, that is cell 2 of the set.
        assertArrayEquals(new int[] {WHITE, GREEN}, new int[] {bottom[7], bottom[13]});
    }
}
