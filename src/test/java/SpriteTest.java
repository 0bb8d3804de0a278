/*
 * Checks Sprite timing and painting on sprite 100, loaded for the shared Host screen. update
 * advances frameInSequence by elapsed milliseconds against frameDurations, looping sequence 0 and
 * stopping sequence 1 on its last step. The copy constructor is checked to keep a position of its
 * own. Painting is checked on the pixels of a 40 by 20 image and on the clip it leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    private final Object screen = Host.screen();

    private Object load(final int id) throws Exception {
        return Host.call(Host.type("Sprite"), "loadSprite", this.screen, id);
    }

    private static int step(final Object sprite) {
        return (Integer) Host.get(sprite, "frameInSequence");
    }

    // Sprite 100's sequence 0 loops over two steps of 200 ms; sequence 1 plays three once.
    @Test(timeout = 5000)
    public void sequencesLoopOrStopAndCopiesKeepTheirPlace() throws Exception {
        final Object sprite = this.load(100);
        // At 199 ms the first 200 ms step is not yet over; 1 ms more reaches 200 and moves to step
        // 1.
        Host.call(sprite, "update", 199L);
        assertEquals(0, step(sprite));
        Host.call(sprite, "update", 1L);
        assertEquals(1, step(sprite));
        // 400 ms from step 1 runs 1 to 0 to 1, and 200 more wraps back to 0.
        Host.call(sprite, "update", 400L);
        assertEquals(1, step(sprite));
        Host.call(sprite, "update", 200L);
        assertEquals(0, step(sprite));
        assertFalse((Boolean) Host.call(sprite, "isFinished"));
        Host.call(sprite, "setSequence", 1);
        // 5000 ms is far past the three steps, so the sprite stops on step 2 and reports finished.
        Host.call(sprite, "update", 5000L);
        assertEquals(2, step(sprite));
        assertTrue((Boolean) Host.call(sprite, "isFinished"));
        // A last step of zero duration still ends the sequence there.
        ((short[][]) Host.get(sprite, "frameDurations"))[1][2] = 0;
        Host.call(sprite, "setSequence", 1);
        Host.call(sprite, "update", 5000L);
        assertEquals(2, step(sprite));

        final Class<?> type = Host.type("Sprite");
        // The copy starts at sequence 0 although the source is on sequence 1, and its 200 ms
        // update leaves the source on step 2.
        final Object copy = type.getConstructor(type).newInstance(sprite);
        assertEquals(0, Host.get(copy, "sequenceIndex"));
        Host.call(copy, "update", 200L);
        assertEquals(1, step(copy));
        assertEquals(2, step(sprite));
    }

    // A frame image holds two 16-pixel cells; painting shows the current cell only.
    @Test
    public void paintsTheCurrentCellInsideTheClip() throws Exception {
        final Object sprite = this.load(100);
        final Image target = Image.createImage(40, 20);
        final Graphics g = target.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 20);
        // Drawn at x 2, the 16-pixel cell covers columns 2 to 17 of row 10, so column 18 stays
        // white.
        Host.call(sprite, "paint", g, 2, 2);
        final int[] row = new int[40];
        target.getRGB(row, 0, 40, 0, 10, 40, 1);
        assertTrue(row[2] != 0xFFFFFFFF);
        assertEquals(row[2], row[17]);
        assertEquals(0xFFFFFFFF, row[18]);
        // A clip width of 40 shows that paint leaves the full-image clip as it found it.
        assertEquals(40, g.getClipWidth());
    }
}
