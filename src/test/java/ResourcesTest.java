/*
 * Reads resources by id through the game's static loaders: plain and run-length pack entries, int
 * arrays, PNG images, .raw files with a length prefix and whole .bin files. A second test writes
 * its own pack to the test-input folder and points the resource base at it, then restores the
 * shipped pack for the other tests in the same JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    private final Class<?> game;

    public ResourcesTest() throws Exception {
        Host.start();
        this.game = Host.type("GameMidlet");
    }

    // Plain and run-length pack entries, int arrays, PNG files, and a missing id.
    @Test
    public void packEntriesAndFiles() throws Exception {
        final byte[] plain = new byte[16];
        for (int i = 0; i < plain.length; ++i) {
            plain[i] = (byte) i;
        }
        assertArrayEquals(plain, (byte[]) Host.call(this.game, "loadBytes", 5));
        // Entry 162 expands to twenty sevens followed by 1, 2 and 3, 23 bytes in all.
        final byte[] runs = new byte[23];
        java.util.Arrays.fill(runs, (byte) 7);
        runs[20] = 1;
        runs[21] = 2;
        runs[22] = 3;
        assertArrayEquals(runs, (byte[]) Host.call(this.game, "loadBytes", 162));
        final int[] objects = (int[]) Host.call(this.game, "loadIntArray", 133);
        assertEquals(20, objects.length);
        assertEquals(655872, objects[10]);
        assertEquals(-1, objects[12]);
        // 163 is 0xA3, so the file name is the id in hex after an underscore.
        assertEquals("/_A3.png", Host.call(this.game, "buildResourceName", 163, "png"));
        assertEquals(16, ((Image) Host.call(this.game, "loadImage", 3)).getWidth());
        // A missing id gives null from the byte, int and entry loaders.
        assertNull(Host.call(this.game, "loadBytes", 250));
        assertNull(Host.call(this.game, "loadIntArray", 250));
        assertNull(Host.call(this.game, "openResourceEntry", 250));
        // loadImage throws instead, and Host.call wraps the IOException in a RuntimeException.
        try {
            Host.call(this.game, "loadImage", 250);
            fail();
        } catch (RuntimeException ex) {
            assertEquals(java.io.IOException.class, ex.getCause().getClass());
        }
    }

    // A .raw file keeps the length it starts with; a pack made here holds a PNG and 10 bytes.
    @Test
    public void rawFilesAndAPackOfTheTests() throws Exception {
        // The first four bytes give a length of 3, so the fourth data byte is left out.
        Host.write("_FB.raw", new byte[] {0, 0, 0, 3, 1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Host.call(this.game, "loadBytes", 251));
        Host.write("_FB.bin", new byte[] {0, 0, 0, 3, 1});
        // A .bin read through readResource keeps every byte, including the four at its start.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 1}, (byte[]) Host.call(this.game, "readResource", "/_FB.bin"));

        // The built classes hold the image 3 that the first test loads, 16 pixels wide.
        final byte[] png = Files.readAllBytes(Paths.get("target/classes/_3.png"));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(2);
        out.writeByte(249);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(10);
        out.writeByte(252);
        out.writeByte(0);
        out.writeInt(10);
        out.writeInt(png.length);
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 1, 0, 9, 9});
        out.write(png);
        // The test-input folder is on the MIDlet's class path, so the game finds this pack by
        // name.
        Host.write("test.pak", bytes.toByteArray());
        Host.call(this.game, "setResourceBase", "/test.pak");
        // The finally block puts back /res.pak even if an assertion fails, because the MIDlet is
        // shared by later tests.
        try {
            // Ten bytes make two ints; the rest is dropped.
            assertArrayEquals(new int[] {1, 256}, (int[]) Host.call(this.game, "loadIntArray", 249));
            assertEquals(16, ((Image) Host.call(this.game, "loadImage", 252)).getHeight());
        } finally {
            Host.call(this.game, "setResourceBase", "/res.pak");
        }
    }
}
