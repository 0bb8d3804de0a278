/*
 * Runs the MIDlet lifecycle and acts as the game's data layer. It reads localized strings through
 * a small block cache, keeps settings, score and save data in RMS record stores, unpacks images
 * and byte and int arrays from a packed resource archive, and builds level layouts. startApp
 * creates the GameScreen and stores it both as the static screen and as the instance field game,
 * which most loaders, settings handlers and map builders write into. Persistent records sit in a
 * ten-slot array addressed from -2 and are written as one blob by saveRecords. The archive helpers
 * depend on openResourceEntry leaving resourceSize and resourceFlags set for the entry it has just
 * opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet {
    /**
     * Static handle to the live screen, set by startApp and cleared by destroyApp; startApp checks
     * it to tell a resume from a first start.
     */
    protected static GameScreen screen;
    public static Display display;
    /**
     * In-memory record slots, written together as a single record by saveRecords; setRecord and
     * getRecord shift their index by 2.
     */
    private byte[][] records;
    /**
     * Runtime copies of settings 0 and 1, kept up to date by setSetting.
     */
    boolean soundEnabled;
    boolean musicEnabled;
    public String stringsPath;
    public String locale;
    /**
     * Capacity of the string ring cache; misses are filled a block of cacheBlockSize consecutive
     * ids at a time.
     */
    int cacheSize;
    int cacheBlockSize;
    String[] cacheValues;
    /**
     * Id held in each cache slot; -1 marks a slot that has never been filled, which the lookup
     * scan uses to wrap early.
     */
    short[] cacheKeys;
    /**
     * Number of filled slots, capped at cacheSize; cacheHead is the next slot to write and wraps
     * to 0, so once full the oldest strings are overwritten.
     */
    int cacheCount;
    int cacheHead;
    /**
     * Setting bytes, stored as record -1; indices 0 and 1 switch sound and music and index 4 is
     * the volume.
     */
    byte[] config;
    /**
     * Path of the packed archive that openResourceEntry reads, set through setResourceBase.
     */
    static String resourceBase;
    /**
     * Uncompressed size and flags of the entry most recently opened by openResourceEntry;
     * loadBytes reads them right after that call, and any later call overwrites them.
     */
    static int resourceSize;
    static int resourceFlags;
    /**
     * State of nextRandom, seeded from the clock when the class loads and reset through setSeed.
     */
    static long randomSeed;
    /**
     * Save-slot table mirrored in the header store: up to 8 slots, each with an id and up to 5
     * named int arrays.
     */
    private int slotCount;
    private int[] slotIds;
    private int[] slotSizes;
    private String saveName;
    private String[][] slotNames;
    private int[][][] slotData;
    /**
     * Flat object table loaded from resource 133; updateObject reads one record at a base index
     * with fields from +0 to +9.
     */
    public static int[] objectData;
    /**
     * Image sets indexed by the slot loadImageSet returns; imageOffsets holds an x,y pair per
     * image at the same slot.
     */
    public static Image[][] imageSets;
    public static int[][] imageOffsets;
    /**
     * Passed to buildImage as the transparent colour; 256 is past the largest value an 8-bit pixel
     * can hold.
     */
    static int transparentColor;
    /**
     * Two-entry object tables filled by loadObjectInfo; a non-null objectNames entry marks a slot
     * in use.
     */
    static int[] objectIndices;
    static int[] objectFlags;
    static int[][] objectFrames;
    static String[] objectNames;
    /**
     * Up to eight fonts from createFont; fontCount is the next free index.
     */
    private static Font[] fonts;
    private static int fontCount;
    private static String[] stringTable;
    private static int stringCount;
    /**
     * Record store names set in loadPersistentData: the header store holds the slot table and the
     * data store holds the record blob.
     */
    private String headerStoreName;
    private String dataStoreName;
    public GameScreen game;
    /**
     * Next free row of game.pathTable while generateMap and its add methods run.
     */
    public int entryCount;
    /**
     * Per-type state for generateMap: tileCounts is how many more of each type may be placed,
     * typeCounts how many unused cells still accept each type, and typeList the types still
     * eligible.
     */
    public int[] tileCounts = new int[16];
    public int[] typeCounts = new int[16];
    public int[] typeList = new int[16];
    /**
     * Type chosen in the latest generateMap step.
     */
    public int lastType;
    
    static {
        // Seeds the generator from the clock once per class load.
        System.gc();
        randomSeed = System.currentTimeMillis();
        transparentColor = 256;
    }
    
    public final void applySettings(final byte[] values) {
        // Applies the bytes from the last index down to 0 through applySetting, which also saves
        // all records when the game has marked itself dirty.
        for (int i = values.length - 1; i >= 0; --i) {
            applySetting(i, values[i]);
        }
    }
    
    /**
     * Stores the value in config and updates the matching runtime state; indices 2 and 3 are
     * stored and nothing more, and the index must lie within config.
     */
    public final void setSetting(final int index, final int value) {
        config[index] = (byte)value;
        final boolean enabled = value != 0;
        switch (index) {
            case 0: {
                soundEnabled = enabled;
                if (!enabled) {
                    // Turning either sound option off stops its channel on the screen: the effects
                    // (1) for setting 0 and the music (0) for setting 1.
                    screen.stopSound(1);
                }
                break;
            }
            case 1: {
                musicEnabled = enabled;
                if (!enabled) {
                    screen.stopSound(0);
                }
                break;
            }
            case 2:
            case 3: {
                break;
            }
            case 4: {
                // The volume byte goes straight to the screen; its default is 100 (see
                // defaultSetting).
                screen.setVolume(value);
                break;
            }
        }
    }
    
    public final int getSetting(final int index) {
        return config[index];
    }
    
    /**
     * Defaults: index 4 gives 100, 0 and 1 give 0 so sound and music start off, 2 and 3 give 1,
     * and 5 and above give 0.
     */
    public final byte defaultSetting(final int index) {
        if (index == 4) {
            return 100;
        }
        if (index == 0 || index == 1) {
            return 0;
        }
        if (index < 5) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Returns 1 when the stored setting at index is 0 and 0 otherwise.
     */
    public final int isSettingOff(final int index, final int value) {
        if (getSetting(index) == 0) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Maps a setting index to a string id: 4 gives 51, 0 to 3 give 3 to 6, and 5 upward counts
     * from 394, so index 7 gives 396.
     */
    public final int indexToResId(final int index) {
        if (index == 4) {
            return 51;
        }
        if (index < 5) {
            return 3 + index;
        }
        return 394 + (index - 5);
    }
    
    /**
     * Builds a root resource path from the id in upper-case hex; id 133 with "png" gives
     * "/_85.png".
     */
    public static final String buildResourceName(final int id, final String extension) {
        return new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".").append(extension).toString();
    }
    
    /**
     * Reads the device locale, using empty text when the property is missing, and lower-cases it
     * so loadString can prefix-match it against the locale names in the strings file.
     */
    final void initLocale() {
        if ((locale = System.getProperty("microedition.locale")) == null) {
            locale = "";
        }
        locale = locale.toLowerCase();
        stringsPath = "/sr.ini";
    }
    
    /**
     * Allocates the ring and marks every key as -1 so the lookup scan can tell unused slots from
     * filled ones.
     */
    public final void initCache(final int cacheSize, final int cacheBlockSize) {
        this.cacheSize = cacheSize;
        this.cacheBlockSize = cacheBlockSize;
        cacheValues = new String[cacheSize];
        cacheKeys = new short[cacheSize];
        for (int i = 0; i < cacheKeys.length; ++i) {
            cacheKeys[i] = -1;
        }
        cacheHead = 0;
        cacheCount = 0;
    }
    
    /**
     * Drops the cached strings and resets the ring; keys keep their old ids, but a cacheCount of 0
     * stops the next lookup from scanning them.
     */
    public final void clearCache() {
        for (int i = 0; i < cacheCount; ++i) {
            cacheValues[i] = null;
        }
        cacheHead = 0;
        cacheCount = 0;
    }
    
    public final String loadString(final int id) {
        // The first lookup sets up a 100-entry cache in blocks of 25 and reads the device locale.
        // stringsPath doubles as the "already initialised" marker.
        if (stringsPath == null) {
            initCache(100, 25);
            initLocale();
        }
        int index;
        // A full ring is scanned from one block behind the write head, otherwise from slot 0; with
        // size 100, block 25 and head 40 the scan starts at (40 + 100 - 25) % 100 = 15.
        if (cacheCount == cacheSize) {
            index = (cacheHead + cacheSize - cacheBlockSize) % cacheSize;
        }
        else {
            index = 0;
        }
        // Checks up to cacheCount slots, wrapping to 0 at the end of the array or at a slot still
        // holding -1.
        for (int i = 0; i < cacheCount; ++i) {
            if (cacheKeys[index] == id) {
                return cacheValues[index];
            }
            ++index;
            if (index >= cacheSize || cacheKeys[index] == -1) {
                index = 0;
            }
        }
        // On a miss the whole block that contains id is read from the strings file into the ring,
        // so its neighbours become hits.
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(stringsPath));
            // File header: a locale count, then for each locale a UTF name and the absolute offset
            // of its section.
            final int localeCount = in.readInt();
            int bytesRead = 4;
            int localeIndex = 0;
            String localeName;
            int sectionOffset;
            // pick the section of the first locale matching the device locale, else the last one
            do {
                localeName = in.readUTF();
                sectionOffset = in.readInt();
                // Counts bytes consumed so far: the 4-byte offset, the 2-byte UTF length and one
                // byte per name character.
                bytesRead += 4 + localeName.length() + 2;
            } while (++localeIndex < localeCount && !locale.startsWith(localeName));
            // The loop stops at the first name that prefixes the device locale, or at the last
            // entry, and the stream skips from the header to that section.
            in.skip(sectionOffset - bytesRead);
            // Section layout: an entry count, an int that is read and discarded, then key and UTF
            // value pairs; reading stops at the first key beyond the block, so keys are expected
            // in ascending order.
            final int entryTotal = in.readInt();
            in.readInt();
            // Block bounds for the id: with block size 25, id 57 gives 50 to 74.
            final int blockStart = id / cacheBlockSize * cacheBlockSize;
            final int blockEnd = blockStart + cacheBlockSize - 1;
            int found = -1;
            int key;
            for (int j = 0; j < entryTotal && (key = in.readInt()) <= blockEnd; ++j) {
                final String value = in.readUTF();
                // Every string in the block overwrites the slot at the head; found remembers where
                // the requested id landed so it can be returned after the loop.
                if (key >= blockStart) {
                    cacheValues[cacheHead] = value;
                    cacheKeys[cacheHead] = (short)key;
                    if (key == id) {
                        found = cacheHead;
                    }
                    ++cacheHead;
                    if (cacheCount < cacheSize) {
                        ++cacheCount;
                    }
                    if (cacheHead == cacheSize) {
                        cacheHead = 0;
                    }
                }
            }
            in.close();
            // Null when the file has no string with this id.
            if (found != -1) {
                return cacheValues[found];
            }
            return null;
        }
        catch (Exception ex) {
            try {
                in.close();
            }
            catch (Exception closeEx) {}
            return null;
        }
    }
    
    /**
     * Startup load: reads every record slot from the data store, restores the saved score, loads
     * or defaults the settings and applies them, then reads the slot header store.
     */
    public final void loadPersistentData() {
        // Ten slots cover record indices -2 through 7.
        records = new byte[10][];
        headerStoreName = "RSHS7";
        this.dataStoreName = "RSAD8";
        try {
            final DataInputStream in = openRecordInput(dataStoreName);
            if (in != null) {
                // Blob layout written by saveRecords: slot count, then for each slot a length and
                // its bytes; a length of 0 leaves the slot null.
                final int count = in.readInt();
                for (int i = 0; i < count; ++i) {
                    final int length;
                    if ((length = in.readInt()) > 0) {
                        final byte[] data = new byte[length];
                        in.readFully(data, 0, length);
                        this.records[i] = data;
                    }
                }
            }
        }
        catch (Exception ex) {}
        final byte[] scoreBytes;
        if ((scoreBytes = getRecord(-2)) != null) {
            // The score is two little-endian bytes: {0x34, 0x12} gives 0x1234 = 4660.
            screen.savedScore = ((scoreBytes[0] & 0xFF) | (scoreBytes[1] & 0xFF) << 8);
        }
        // Settings live in record -1; when absent, six defaults are built through
        // defaultRecordValue, which sets index 5 to 6.
        this.config = this.getRecord(-1);
        if (this.config == null) {
            this.config = new byte[6];
            for (int j = 0; j < this.config.length; ++j) {
                this.config[j] = this.defaultRecordValue(j);
            }
        }
        // Stores the settings without saving, so fresh defaults reach the store only at the next
        // saveRecords.
        this.setRecord(-1, this.config, false);
        this.applySettings(this.config);
        try {
            this.loadSlots();
        }
        catch (IOException ex) {}
    }
    
    // record slots are addressed from -2, so index n lives at n + 2
    public final void setRecord(final int index, final byte[] data, final boolean save) {
        this.records[index + 2] = data;
        // With save true every slot is written to the store at once; false keeps the change in
        // memory until the next saveRecords.
        if (save) {
            this.saveRecords();
        }
    }
    
    /**
     * Returns the stored array itself: -2 is the score, -1 the settings and 0 to 7 map to slots 2
     * to 9; other indices throw, which the load methods below catch to fall back to defaults.
     */
    public final byte[] getRecord(final int index) {
        return this.records[index + 2];
    }
    
    /**
     * Returns the first record of the named store, or null when the store is missing, empty or
     * fails to open.
     */
    public final byte[] readRecordStore(String name) {
        // MIDP limits record store names to 32 characters, so longer names are cut the same way as
        // in writeRecordStore.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                final byte[] nextRecord = enumeration.nextRecord();
                store.closeRecordStore();
                return nextRecord;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        return null;
    }
    
    /**
     * A null result means no stored data, which callers use to fall back to defaults.
     */
    public final DataInputStream openRecordInput(final String name) {
        final byte[] data;
        if ((data = this.readRecordStore(name)) != null) {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return null;
    }
    
    // writes the new record before deleting the old one so a failure keeps the previous data
    public final void writeRecordStore(String name, final byte[] data) {
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        RecordStore store = null;
        try {
            // Creates the store on first use; each store keeps a single record that every write
            // replaces.
            store = RecordStore.openRecordStore(name, true);
            int oldId = -1;
            if (store.getNumRecords() > 0) {
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                // Only the first enumerated record id is remembered for deletion.
                oldId = enumeration.nextRecordId();
                enumeration.destroy();
            }
            store.addRecord(data, 0, data.length);
            if (oldId != -1) {
                store.deleteRecord(oldId);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException closeEx) {}
        }
    }
    
    /**
     * Deletes both stores, nulls every in-memory slot, rebuilds the empty slot table and restores
     * default settings without saving; config is reset in place, so loadPersistentData must have
     * run first, and record -1 is pointed back at it after the wipe.
     */
    public final void resetSaveData() {
        try {
            RecordStore.deleteRecordStore(dataStoreName);
        }
        catch (Exception ex) {}
        try {
            RecordStore.deleteRecordStore(headerStoreName);
        }
        catch (Exception ex) {}
        for (int i = this.records.length - 1; i >= 0; --i) {
            this.records[i] = null;
        }
        try {
            this.loadSlots();
        }
        catch (Exception ex) {}
        for (int j = this.config.length - 1; j >= 0; --j) {
            this.config[j] = this.defaultRecordValue(j);
        }
        this.setRecord(-1, this.config, false);
        this.applySettings(this.config);
    }
    
    public static final String[] splitLines(final String text) {
        final Vector<String> vector = new Vector<String>();
        final int length = text.length();
        int end;
        for (int i = 0; i < length; i = end + 1) {
            // Splits on '\n'. A trailing newline adds no empty last line, and "a\n\nb"
            // gives "a", "", "b". Empty text gives an empty array.
            if ((end = text.indexOf('\n', i)) == -1) {
                end = length;
            }
            vector.addElement(text.substring(i, end));
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
    
    /**
     * Serialises all ten slots into one blob (count, then length and bytes for each slot, 0 for
     * null) and replaces the data store's record with it; failures are ignored.
     */
    public final void saveRecords() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(records.length);
            for (int i = 0; i < records.length; ++i) {
                final byte[] data;
                if ((data = records[i]) == null) {
                    dataOutputStream.writeInt(0);
                }
                else {
                    dataOutputStream.writeInt(data.length);
                    dataOutputStream.write(data);
                }
            }
            this.writeRecordStore(dataStoreName, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Tries a standalone PNG named from the id first, then the archive entry, which loadBytes in
     * turn backs with a .raw file; throws IOException when none yields data.
     */
    public static final Image loadImage(final int id) throws IOException {
        try {
            final Image image;
            if ((image = Image.createImage(buildResourceName(id, "png"))) != null) {
                return image;
            }
        }
        catch (Exception ex) {}
        final byte[] bytes;
        if ((bytes = loadBytes(id)) != null) {
            return Image.createImage(bytes, 0, bytes.length);
        }
        throw new IOException();
    }
    
    /**
     * Files ending in .raw start with a 4-byte big-endian length followed by that many bytes;
     * other files are read byte by byte to the end. Any error, including a missing file, gives
     * null.
     */
    public static final byte[] readResource(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(openResource(path));
            if (path.endsWith(".raw")) {
                final byte[] data = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(data);
                dataInputStream.close();
                return data;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Looks the path up through String's class; the names built by buildResourceName start with
     * '/', so they resolve from the resource root.
     */
    public static final InputStream openResource(final String path) {
        return path.getClass().getResourceAsStream(path);
    }
    
    final int getResourceFlags() {
        return resourceFlags;
    }
    
    /**
     * Runs a garbage collection before switching to another archive.
     */
    public static final void setResourceBase(final String path) {
        collectGarbage();
        GameMidlet.resourceBase = path;
    }
    
    public static final void collectGarbage() {
        System.gc();
    }
    
    // entry table: count byte, then 10 bytes per entry (id, flags, offset, size)
    public static final DataInputStream openResourceEntry(final int id) {
        try {
            final DataInputStream in = new DataInputStream(openResource(GameMidlet.resourceBase));
            // Skips a 4-byte header, then reads the entry count as one unsigned byte.
            in.skip(4L);
            final int entryTotal = in.read() & 0xFF;
            int offset = 0;
            int size = 0;
            int flags = 0;
            int visited = 0;
            int entryId;
            // Linear scan of the table; a non-matching entry is passed over as its id byte plus 9
            // more bytes.
            do {
                ++visited;
                entryId = (in.readByte() & 0xFF);
                if (id == entryId) {
                    flags = (in.readByte() & 0xFF);
                    offset = in.readInt();
                    size = in.readInt();
                    break;
                }
                in.skip(9L);
            } while (visited < entryTotal);
            // After the loop entryId holds the last id read, so a mismatch means the id is not in
            // the table.
            if (id != entryId) {
                in.close();
                return null;
            }
            // Skips the rest of the table and then offset bytes, so offsets count from the end of
            // the table: 5 entries with a match at the second and offset 100 skip (5 - 2) * 10 +
            // 100 = 130 bytes.
            in.skip((entryTotal - visited) * 10 + offset);
            GameMidlet.resourceSize = size;
            GameMidlet.resourceFlags = flags;
            return in;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Decodes the entry as big-endian ints, four bytes each, dropping any tail shorter than four
     * bytes; bytes 00 00 01 02 give 258. Returns null when loadBytes finds nothing.
     */
    public static final int[] loadIntArray(final int id) {
        final byte[] bytes;
        if ((bytes = loadBytes(id)) == null) {
            return null;
        }
        final int[] values = new int[bytes.length >> 2];
        // Walks from the last int back, with pos starting at (count - 1) * 4.
        for (int i = values.length - 1, pos = values.length - 1 << 2; i >= 0; --i, pos -= 4) {
            values[i] = ((bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | (bytes[pos + 3] & 0xFF));
        }
        return values;
    }
    
    /**
     * Reads the archive entry into a resourceSize-byte array, run-length decoding it when flag
     * 0x80 is set; when the archive lacks the id it falls back to the "/_<hex>.raw" file.
     */
    public static final byte[] loadBytes(final int id) {
        try {
            final DataInputStream entry;
            if ((entry = openResourceEntry(id)) != null) {
                final byte[] data = new byte[GameMidlet.resourceSize];
                if ((resourceFlags & 0x80) != 0x0) {
                    readRleInto(data, entry);
                }
                else {
                    entry.readFully(data);
                }
                entry.close();
                return data;
            }
            return readResource(buildResourceName(id, "raw"));
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    // run-length data: positive count repeats the next byte, negative count copies that many bytes
    private static void readRleInto(final byte[] out, final DataInputStream in) throws IOException {
        // The leading int is the number of output bytes still to produce, and each run subtracts
        // the bytes it wrote.
        int remaining = in.readInt();
        int pos = 0;
        byte count;
        for (; remaining > 0; remaining -= count) {
            // Example: 03 41 FE 42 43 decodes to 41 41 41 42 43, since FE is -2 and copies the
            // next two bytes; a count of 0 writes nothing.
            if ((count = in.readByte()) > 0) {
                final byte value = in.readByte();
                for (int j = 0; j < count; ++j) {
                    out[pos++] = value;
                }
            }
            else if (count < 0) {
                count = (byte)-count;
                in.read(out, pos, count);
                pos += count;
            }
        }
    }
    
    /**
     * Fixes the generator state, so the following nextRandom results repeat for the same seed.
     */
    public static final void setSeed(final long seed) {
        GameMidlet.randomSeed = seed;
    }
    
    // linear congruential generator, returns a value in [0, bound)
    public static final int nextRandom(final int bound) {
        // Linear congruential step on a 64-bit seed, which wraps through normal long overflow.
        randomSeed = randomSeed * 1091289595L + 2542161L;
        // Uses bits 16 to 31 of the seed as a 16-bit fraction scaled by bound, so for a positive
        // bound the result lies in 0 to bound - 1; bounds 0 and 1 give 0.
        return (int)((randomSeed >> 16 & 0xFFFFL) * bound / 65536L);
    }
    
    /**
     * A second call, such as a resume after pause, only re-notifies the existing screen. On first
     * start it builds the screen, shows it, initialises it and calls allocate(4096); if creation
     * throws, the app stays without a screen.
     */
    public final void startApp() {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.showNotify();
            return;
        }
        try {
            GameMidlet.screen = this.createGameScreen();
        }
        catch (Exception ex) {
            return;
        }
        GameMidlet.display = Display.getDisplay(this);
        GameMidlet.display.setCurrent(GameMidlet.screen);
        GameMidlet.screen.initGame();
        GameMidlet.screen.allocate(4096);
    }
    
    /**
     * Hides the screen and calls unloadAll on it before telling the platform the app is paused.
     */
    public final void pauseApp() {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.hideNotify();
            GameMidlet.screen.unloadAll();
        }
        this.notifyPaused();
    }
    
    public final void destroyApp(final boolean unconditional) {
        // Without a screen, as when startApp could not create it, there is nothing to save.
        if (GameMidlet.screen == null) {
            this.notifyDestroyed();
            return;
        }
        // Hides and flushes the screen, stores the score as record -2 in the two little-endian
        // bytes loadPersistentData reads, saves all records and stops music; errors are printed
        // and shutdown goes on.
        GameMidlet.screen.hideNotify();
        GameMidlet.screen.flushState();
        try {
            this.setRecord(-2, new byte[] { (byte)(GameMidlet.screen.savedScore & 0xFF), (byte)(GameMidlet.screen.savedScore >> 8 & 0xFF) }, false);
            this.saveRecords();
            GameMidlet.screen.stopMusic();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Clearing the static screen makes a later startApp build a new one.
        GameMidlet.screen = null;
        this.notifyDestroyed();
    }
    
    /**
     * Resets the table to 8 empty slots, then fills it from the header store: save name, slot
     * count, and for each slot an id byte, a size byte and that many pairs of a UTF name and a
     * length-prefixed int array. With no store, slotCount stays 0 and saveName keeps its value.
     */
    final void loadSlots() throws IOException {
        this.slotIds = new int[8];
        this.slotSizes = new int[8];
        this.slotNames = new String[8][5];
        this.slotData = new int[8][5][];
        this.slotCount = 0;
        final DataInputStream in;
        if ((in = this.openRecordInput(this.headerStoreName)) == null) {
            return;
        }
        this.saveName = in.readUTF();
        this.slotCount = in.readByte();
        for (int i = 0; i < this.slotCount; ++i) {
            this.slotIds[i] = in.readByte();
            this.slotSizes[i] = in.readByte();
            for (int j = 0; j < this.slotSizes[i]; ++j) {
                this.slotNames[i][j] = in.readUTF();
                final int length = in.readInt();
                this.slotData[i][j] = new int[length];
                for (int k = 0; k < length; ++k) {
                    this.slotData[i][j][k] = in.readInt();
                }
            }
        }
    }
    
    /**
     * Writes the table in the layout loadSlots reads; nothing is written while saveName is null.
     */
    public final void saveSlots() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (this.saveName == null) {
            return;
        }
        dataOutputStream.writeUTF(this.saveName);
        dataOutputStream.writeByte(this.slotCount);
        for (int i = 0; i < this.slotCount; ++i) {
            dataOutputStream.writeByte(this.slotIds[i]);
            dataOutputStream.writeByte(this.slotSizes[i]);
            for (int j = 0; j < this.slotSizes[i]; ++j) {
                dataOutputStream.writeUTF(this.slotNames[i][j]);
                final int length = this.slotData[i][j].length;
                dataOutputStream.writeInt(length);
                for (int k = 0; k < length; ++k) {
                    dataOutputStream.writeInt(this.slotData[i][j][k]);
                }
            }
        }
        this.writeRecordStore(this.headerStoreName, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Prepares 32 image-set slots, loads the object table from resource 133 and resets the object,
     * font and string tables; this must run before updateObject or loadObjectInfo.
     */
    public static final void initResources() {
        allocateImageSets(32);
        GameMidlet.objectData = loadIntArray(133);
        initObjectTables();
    }
    
    public static final void allocateImageSets(final int count) {
        GameMidlet.imageOffsets = new int[count][];
        GameMidlet.imageSets = new Image[count][];
    }
    
    /**
     * Index of the first empty image-set slot, or -1 when all are taken.
     */
    private static int findFreeImageSlot() {
        for (int i = 0; i < GameMidlet.imageSets.length; ++i) {
            if (GameMidlet.imageSets[i] == null) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Decodes one image-set entry into Images plus x,y offsets, stores them in the first free slot
     * and returns that slot; a negative id or a decode error gives -1.
     */
    public static final int loadImageSet(final int id, final int paletteId, final int flags) {
        int imageCount = 0;
        byte[] palette = null;
        byte[] packed = null;
        if (id < 0) {
            return -1;
        }
        // An external palette entry, when given, supplies (first byte + 1) RGB triples and takes
        // the place of the set's own palette.
        if (paletteId >= 0) {
            final DataInputStream paletteStream = new DataInputStream(openResourceEntry(paletteId));
            try {
                palette = new byte[(paletteStream.read() + 1) * 3];
                paletteStream.read(palette, 0, palette.length);
            }
            catch (Exception ex) {}
            try {
                paletteStream.close();
            }
            catch (Exception ex) {}
        }
        final DataInputStream stream = new DataInputStream(openResourceEntry(id));
        Image[] images;
        int[] offsets;
        try {
            // Header: 16-bit flags, width and height, a format byte (low 4 bits the compression,
            // high bits the frame encoding), colour count minus one, frame count, layer count and
            // three bytes that are skipped.
            final int imageFlags = stream.read() << 8 | stream.read();
            final int width = stream.read() << 8 | stream.read();
            final int height = stream.read() << 8 | stream.read();
            final int format = stream.read();
            final int compression = format & 0xF;
            final int colorCount = stream.read() + 1;
            final int frameCount = stream.read();
            final int layerCount = stream.read();
            stream.read();
            stream.read();
            stream.read();
            // Format bit 0x20 means no embedded palette; otherwise the embedded one is read, or
            // skipped when an external palette is already loaded.
            if ((format & 0x20) == 0 && colorCount > 0) {
                if (palette == null) {
                    palette = new byte[colorCount * 3];
                    stream.read(palette, 0, palette.length);
                }
                else {
                    stream.skip(colorCount * 3);
                }
            }
            // One image per frame and layer, and two offset ints per image.
            images = new Image[frameCount * layerCount];
            offsets = new int[images.length << 1];
            // One pixel buffer sized for the full width by height is reused for every frame.
            final byte[] pixels = new byte[width * height];
            for (int frame = 0; frame < frameCount; ++frame) {
                switch (format & 0xF0) {
                    // Encoding 0x10: each frame has x and y offsets, width and height trims, the
                    // index of the frame it shows, a skipped byte, a 16-bit packed length and then
                    // the packed pixels.
                    case 16: {
                        final int offsetX = stream.read();
                        final int offsetY = stream.read();
                        final int frameWidth = width - stream.read();
                        final int frameHeight = height - stream.read();
                        final int frameIndex = stream.read();
                        stream.read();
                        final int packedLength = stream.read() << 8 | stream.read();
                        // The packed buffer only grows, so it is shared by all frames.
                        if (packed == null || packed.length < packedLength) {
                            packed = new byte[packedLength];
                        }
                        stream.read(packed, 0, packedLength);
                        decompressBlock(pixels, packed, compression);
                        if (layerCount > 1) {
                            break;
                        }
                        // Flag 0x1000 ends decoding at the first frame and returns 0 without
                        // storing the set.
                        if ((imageFlags & 0x1000) != 0x0) {
                            stream.close();
                            return 0;
                        }
                        offsets[imageCount << 1] = offsetX;
                        offsets[(imageCount << 1) + 1] = offsetY;
                        // An image is built only when the frame's index equals its own position;
                        // otherwise its slot stays null while the offsets still advance.
                        if (frameIndex == frame) {
                            images[imageCount] = GameMidlet.screen.buildImage(frameWidth, frameHeight, 8, pixels, frameWidth * frameHeight, palette, GameMidlet.transparentColor, imageFlags);
                        }
                        ++imageCount;
                        break;
                    }
                    // Encoding 0x20: each frame is a length-prefixed encoded image handed to
                    // Image.createImage, with zero offsets.
                    case 32: {
                        final int length = stream.readInt();
                        offsets[imageCount << 1] = 0;
                        offsets[(imageCount << 1) + 1] = 0;
                        if (packed == null || packed.length < length) {
                            packed = new byte[length];
                        }
                        stream.read(packed, 0, length);
                        images[imageCount] = Image.createImage(packed, 0, length);
                        ++imageCount;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                stream.close();
            }
            catch (Exception closeEx) {}
            return -1;
        }
        try {
            stream.close();
        }
        catch (Exception ex) {}
        final int slot = findFreeImageSlot();
        GameMidlet.imageSets[slot] = images;
        GameMidlet.imageOffsets[slot] = offsets;
        return slot;
    }
    
    // block layout: 2-byte op count, op codes, run lengths, then data bytes; op 0 copies, op 1 repeats
    public static final void decompressBlock(final byte[] out, final byte[] packed, final int mode) {
        int outPos = 0;
        // Three regions are read in step: op codes from byte 2, run lengths from 2 + opCount and
        // data from 2 + 2 * opCount; opCount 2 puts codes at 2 to 3, lengths at 4 to 5 and data
        // from 6.
        int opPos = 2;
        final int opCount = (0xFF & packed[0]) << 8 | (0xFF & packed[1]);
        int countPos = 2 + opCount;
        int dataPos = countPos + opCount;
        while (true) {
            final int op = packed[opPos++] & 0xFF;
            final int count;
            // A run length of 0 ends decoding; the op count sets where the regions start but does
            // not bound the loop.
            if ((count = (packed[countPos++] & 0xFF)) <= 0) {
                return;
            }
            switch (op) {
                case 0: {
                    for (int i = 0; i < count; ++i) {
                        out[outPos++] = packed[dataPos++];
                    }
                    break;
                }
                case 1: {
                    // Op 1 writes one data byte count times and op 0 copies count data bytes; any
                    // other code uses up a length but writes nothing.
                    final int value = packed[dataPos++] & 0xFF;
                    for (int j = 0; j < count; ++j) {
                        out[outPos++] = (byte)value;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Record fields used: +0 type, +1 resource id, +2 palette id, +3 flags with bit 0 meaning
     * loaded, +6 string index, +7 and +8 image slots, and +9 a counter bumped on every call,
     * loaded or not. A negative index is ignored.
     */
    public static final void updateObject(final int index) {
        if (index < 0) {
            return;
        }
        final int type = GameMidlet.objectData[index];
        final int resourceId = GameMidlet.objectData[index + 1];
        final int flags = GameMidlet.objectData[index + 3];
        ++GameMidlet.objectData[index + 9];
        // Once bit 0 is set, further calls only bump the counter.
        if ((flags & 0x1) != 0x0) {
            return;
        }
        switch (type) {
            // Type 655872 loads an image set and stores its slot in both +7 and +8.
            case 655872: {
                final int slot = loadImageSet(resourceId, GameMidlet.objectData[index + 2], flags);
                GameMidlet.objectData[index + 3] |= 0x1;
                GameMidlet.objectData[index + 7] = slot;
                GameMidlet.objectData[index + 8] = slot;
                break;
            }
            case 655873: {
                // Type 655873 with flag 0x100 loads an image set and reads a UTF string from entry
                // resourceId - 1 into stringTable; without the flag the resource id is taken as a
                // font style and replaced by the new font's index.
                if ((flags & 0x100) != 0x0) {
                    final int slot = loadImageSet(resourceId, GameMidlet.objectData[index + 2], flags);
                    GameMidlet.objectData[index + 3] |= 0x1;
                    GameMidlet.objectData[index + 8] = slot;
                    final DataInputStream entry = openResourceEntry(resourceId - 1);
                    try {
                        GameMidlet.stringTable[GameMidlet.stringCount] = entry.readUTF();
                        GameMidlet.objectData[index + 6] = GameMidlet.stringCount++;
                        entry.close();
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                GameMidlet.objectData[index + 1] = createFont(resourceId);
                GameMidlet.objectData[index + 3] |= 0x1;
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Two object slots, eight fonts and eight strings; the counters restart at 0 so later loads
     * fill the tables from the start.
     */
    static final void initObjectTables() {
        GameMidlet.objectIndices = new int[2];
        GameMidlet.objectFrames = new int[2][];
        GameMidlet.objectFlags = new int[2];
        GameMidlet.objectNames = new String[2];
        GameMidlet.fonts = new Font[8];
        GameMidlet.stringTable = new String[8];
        GameMidlet.fontCount = 0;
        GameMidlet.stringCount = 0;
    }
    
    /**
     * Claims the first of two free object slots, returning -1 when both are used, loads the object
     * named by the entry's first byte, then reads its name, a base value, flags, spacing and fixed
     * width. objectFrames[i] holds the base value at 0 and each image's advance after it: the
     * fixed width when not negative, else the image width, plus spacing; width 7, spacing 1 and
     * fixed width -1 give 8.
     */
    public static final int loadObjectInfo(final int id) {
        int i = 0;
        while (i < 2 && GameMidlet.objectNames[i] != null) {
            ++i;
        }
        if (i >= 2) {
            return -1;
        }
        final DataInputStream entry = openResourceEntry(id);
        try {
            final int objectIndex = entry.readByte() & 0xFF;
            updateObject(objectIndex);
            GameMidlet.objectIndices[i] = objectIndex;
            final String name = entry.readUTF();
            GameMidlet.objectNames[i] = name;
            // Takes the image slot from field +7, which updateObject fills for type 655872
            // objects.
            final Image[] images = GameMidlet.imageSets[GameMidlet.objectData[objectIndex + 7]];
            GameMidlet.objectFrames[i] = new int[images.length + 1];
            GameMidlet.objectFrames[i][0] = (entry.readByte() & 0xFF);
            GameMidlet.objectFlags[i] = (entry.readByte() & 0xFF);
            final byte spacing = entry.readByte();
            final byte fixedWidth = entry.readByte();
            for (int j = 0; j < images.length; ++j) {
                GameMidlet.objectFrames[i][j + 1] = ((fixedWidth > -1) ? fixedWidth : images[j].getWidth()) + spacing;
            }
            return i;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        finally {
            try {
                entry.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Splits the style bits into the Font.getFont face (mask 0x60), style (0x07) and size (0x18)
     * and returns the new font's index; 0x28 gives face 0x20, style 0 and size 8.
     */
    public static final int createFont(final int style) {
        GameMidlet.fonts[GameMidlet.fontCount] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
        return GameMidlet.fontCount++;
    }
    
    /**
     * Same as defaultSetting except index 5, which defaults to 6.
     */
    public final byte defaultRecordValue(final int index) {
        if (index == 5) {
            return 6;
        }
        return this.defaultSetting(index);
    }
    
    /**
     * Stores the setting through setSetting, then mirrors it on the game: sound off clears
     * soundActive, the music switch starts or stops music, and a volume change plays sound 0 while
     * music is on. All records are then saved if the game is marked dirty, and the mark is
     * cleared. game must already be set.
     */
    public final void applySetting(final int index, final int value) {
        this.setSetting(index, value);
        switch (index) {
            case 0: {
                if (value == 0) {
                    this.game.soundActive = false;
                }
                break;
            }
            case 1: {
                if (value != 0) {
                    this.game.startMusic();
                    break;
                }
                this.game.stopMusic();
                break;
            }
            case 4: {
                if (this.getSetting(1) != 0) {
                    this.game.playSound(0, 0, -1, false);
                }
                break;
            }
        }
        if (this.game.dirty) {
            this.saveRecords();
            this.game.dirty = false;
        }
    }
    
    // stage entries are triples: x, y, bit mask of allowed types
    public final void generateMap(final int stage, int count) {
        // Each type may be placed at most four times, except type 10, which is never placed.
        for (int j = 0; j < 16; ++j) {
            this.tileCounts[j] = 4;
        }
        this.tileCounts[10] = 0;
        // levelSeed becomes the sprite sequence, 0 to 3, that addPathEntry uses for entry types 7
        // and 12.
        this.game.levelSeed = nextRandom(4);
        // Number of unlock bits to set, from 0 to level: 3 sets all three bits at once, while 1 or
        // 2 picks that many distinct bits among 0 to 2.
        int remaining = nextRandom(this.game.level + 1);
        this.game.unlockMask = 0;
        if (remaining == 0) {
            this.game.unlockMask = 0;
        }
        else if (remaining == 3) {
            this.game.unlockMask = 7;
        }
        else {
            while (remaining > 0) {
                final int bit = nextRandom(3);
                if ((this.game.unlockMask & 1 << bit) == 0x0) {
                    this.game.unlockMask |= 1 << bit;
                    --remaining;
                }
            }
        }
        // The entry budget is the requested count plus the four start points, capped at the
        // stage's cell count in stageData[stage][0].
        if ((count += 4) > this.game.stageData[stage][0]) {
            count = this.game.stageData[stage][0];
        }
        for (int k = 0; k < 16; ++k) {
            this.typeCounts[k] = 0;
        }
        // typeCounts[t] becomes the number of cells that accept type t; cell l's mask sits at l *
        // 3 + 3.
        for (int l = 0; l < this.game.stageData[stage][0]; ++l) {
            for (int type = 0; type < 16; ++type) {
                if ((this.game.stageData[stage][l * 3 + 1 + 2] & 1 << type) != 0x0) {
                    ++this.typeCounts[type];
                }
            }
        }
        // Type 7 is placed in pairs, so a single accepting cell cannot host it.
        if (this.typeCounts[7] == 1) {
            this.typeCounts[7] = 0;
        }
        this.game.pathTable = null;
        this.game.pathSprites = null;
        this.game.extraCount = 0;
        this.game.pathCount = count;
        this.game.pathTable = new int[this.game.pathCount][9];
        this.game.pathSprites = new Sprite[this.game.pathCount];
        this.entryCount = 0;
        // Rounds the type 7 budget down to an even number, since each placement uses two.
        this.tileCounts[7] -= this.tileCounts[7] % 2;
        final boolean[] used = new boolean[this.game.stageData[stage][0]];
        for (int m = 0; m < this.game.stageData[stage][0]; ++m) {
            used[m] = false;
        }
        // Places four start entries, type 1 with params 0 to 3, on random unused cells whose mask
        // has bit 0, and takes those cells out of the per-type counts.
        for (int start = 0; start < 4; ++start) {
            int cell;
            do {
                cell = nextRandom(this.game.stageData[stage][0]);
            } while (used[cell] || (this.game.stageData[stage][cell * 3 + 2 + 1] & 0x1) == 0x0);
            used[cell] = true;
            this.addPathEntry(1, 1, this.game.stageData[stage][cell * 3 + 1 + 0], this.game.stageData[stage][cell * 3 + 1 + 1], 6, start);
            for (int type = 0; type < 16; ++type) {
                if ((this.game.stageData[stage][cell * 3 + 1 + 2] & 1 << type) != 0x0) {
                    --this.typeCounts[type];
                }
            }
            if (this.typeCounts[7] == 1) {
                this.typeCounts[7] = 0;
            }
        }
        // typeList holds the types 1 to 15 that still have both free cells and budget; placement
        // stops when it is empty or the entry table is full.
        byte typeListSize = 0;
        for (byte type = 1; type < 16; ++type) {
            if (this.typeCounts[type] > 0 && this.tileCounts[type] > 0) {
                this.typeList[typeListSize] = type;
                ++typeListSize;
            }
        }
        int pairCell = 0;
        this.lastType = -1;
        while (this.entryCount < this.game.pathCount && typeListSize > 0) {
            int cell;
            int fits;
            // Picks an unused cell that accepts at least one listed type; once fits turns 1 it
            // stays 1.
            do {
                cell = nextRandom(this.game.stageData[stage][0]);
                fits = 0;
                for (int t = 0; t < typeListSize; ++t) {
                    fits = ((fits == 0 && (this.game.stageData[stage][cell * 3 + 1 + 2] & 1 << this.typeList[t]) == 0x0) ? 0 : 1);
                }
            } while (used[cell] || fits == 0);
            // Then picks a listed type that this cell accepts.
            do {
                this.lastType = this.typeList[nextRandom(typeListSize)];
            } while ((this.game.stageData[stage][cell * 3 + 1 + 2] & 1 << this.lastType) == 0x0);
            // Type 7 needs a second unused cell with mask bit 0x80; with fewer than two accepting
            // cells the pick is dropped and the loop picks again.
            if (this.lastType == 7) {
                if (this.typeCounts[7] < 2) {
                    continue;
                }
                do {
                    pairCell = nextRandom(this.game.stageData[stage][0]);
                } while (used[pairCell] || cell == pairCell || (this.game.stageData[stage][pairCell * 3 + 1 + 2] & 0x80) == 0x0);
            }
            final int x = this.game.stageData[stage][cell * 3 + 1 + 0];
            final int y = this.game.stageData[stage][cell * 3 + 1 + 1];
            // Each map type maps to an addPathEntry type, kind, size and param; map type 2, for
            // instance, becomes entry type 2, kind 1 and size 12.
            switch (this.lastType) {
                case 1: {
                    this.addPathEntry(6, 0, x, y, 6, 0);
                    break;
                }
                case 2: {
                    this.addPathEntry(2, 1, x, y, 12, 0);
                    break;
                }
                case 3: {
                    this.addPathEntry(3, 1, x, y, 12, 0);
                    break;
                }
                case 4: {
                    this.addPathEntry(4, 1, x, y, 12, 0);
                    break;
                }
                case 5: {
                    this.addPathEntry(5, 1, x, y, 12, 0);
                    break;
                }
                case 6: {
                    this.addPathEntry(10, 1, x, y, 9, nextRandom(4));
                    break;
                }
                case 7: {
                    this.addPathPair(x, y, this.game.stageData[stage][pairCell * 3 + 1 + 0], this.game.stageData[stage][pairCell * 3 + 1 + 1]);
                    break;
                }
                case 8: {
                    this.addPathEntry(9, 2, x, y, 6, 0);
                    break;
                }
                case 9: {
                    this.addPathEntry(7, 0, x, y, 12, 1);
                    break;
                }
                case 11: {
                    this.addPathEntry(12, 0, x, y, 12, -1);
                    break;
                }
                // Types 12 and 13 also count toward extraCount.
                case 12:
                case 13: {
                    ++this.game.extraCount;
                    this.addPathEntry((this.lastType == 12) ? 13 : 14, 0, x, y, 4, 1);
                    break;
                }
                case 14: {
                    this.addPathEntry(15, 0, x, y, 24, 10000);
                    break;
                }
                case 15: {
                    this.addPathEntry(16, 0, x, y, 24, 10000);
                    break;
                }
            }
            // Marks the cell used and takes it out of the count of every type it accepts, so
            // typeCounts keeps tracking free cells.
            used[cell] = true;
            --this.tileCounts[this.lastType];
            for (int type = 1; type < 16; ++type) {
                if ((this.game.stageData[stage][cell * 3 + 1 + 2] & 1 << type) != 0x0) {
                    --this.typeCounts[type];
                }
            }
            if (this.typeCounts[7] == 1) {
                this.typeCounts[7] = 0;
            }
            if (this.lastType == 7) {
                used[pairCell] = true;
                --this.tileCounts[this.lastType];
                for (int type = 1; type < 16; ++type) {
                    if ((this.game.stageData[stage][pairCell * 3 + 1 + 2] & 1 << type) != 0x0) {
                        --this.typeCounts[type];
                    }
                }
                if (this.typeCounts[7] == 1) {
                    this.typeCounts[7] = 0;
                }
            }
            // Rebuilds the list of eligible types after each placement.
            typeListSize = 0;
            for (byte type = 1; type < 16; ++type) {
                if (this.typeCounts[type] > 0 && this.tileCounts[type] > 0) {
                    this.typeList[typeListSize] = type;
                    ++typeListSize;
                }
            }
        }
        // pathCount shrinks to the entries actually placed, which can be fewer than the rows
        // allocated.
        this.game.pathCount = this.entryCount;
    }
    
    // adds two linked entries, each pointing at the other
    public final boolean addPathPair(final int x1, final int y1, final int x2, final int y2) {
        // Needs two free rows.
        if (this.entryCount >= this.game.pathCount - 1) {
            return false;
        }
        // Both rows get type 8, kind 1, size 10, an area code from encodeArea and, in column 6,
        // the partner's row index; their sprites copy template 7, the slot for entry type 8.
        this.game.pathTable[this.entryCount][0] = 8;
        this.game.pathTable[this.entryCount][1] = 1;
        this.game.pathTable[this.entryCount][2] = x1;
        this.game.pathTable[this.entryCount][3] = y1;
        this.game.pathTable[this.entryCount][4] = 10;
        this.game.pathTable[this.entryCount][5] = this.game.encodeArea(x1, y1, 10, 10);
        this.game.pathTable[this.entryCount][6] = this.entryCount + 1;
        this.game.pathSprites[this.entryCount] = new Sprite(this.game.spriteTemplates[7]);
        this.game.pathSprites[this.entryCount].setSequence(0);
        final int firstIndex = this.entryCount;
        ++this.entryCount;
        this.game.pathTable[this.entryCount][0] = 8;
        this.game.pathTable[this.entryCount][1] = 1;
        this.game.pathTable[this.entryCount][2] = x2;
        this.game.pathTable[this.entryCount][3] = y2;
        this.game.pathTable[this.entryCount][4] = 10;
        this.game.pathTable[this.entryCount][5] = this.game.encodeArea(x2, y2, 10, 10);
        this.game.pathTable[this.entryCount][6] = firstIndex;
        this.game.pathSprites[this.entryCount] = new Sprite(this.game.spriteTemplates[7]);
        this.game.pathSprites[this.entryCount].setSequence(0);
        ++this.entryCount;
        return true;
    }
    
    /**
     * Fills the next pathTable row with type, kind, x, y, size, area code and param, and for types
     * whose bit type - 1 is set in the mask, copies the template at type - 1 and picks its
     * sequence; returns false when the table is full.
     */
    public final boolean addPathEntry(final int type, final int kind, final int x, final int y, final int size, final int param) {
        if (this.entryCount >= this.game.pathCount) {
            return false;
        }
        this.game.pathTable[this.entryCount][0] = type;
        this.game.pathTable[this.entryCount][1] = kind;
        this.game.pathTable[this.entryCount][2] = x;
        this.game.pathTable[this.entryCount][3] = y;
        this.game.pathTable[this.entryCount][4] = size;
        this.game.pathTable[this.entryCount][5] = this.game.encodeArea(x, y, size, size);
        this.game.pathTable[this.entryCount][6] = param;
        // 0xFBFE marks the types that use animated sprites
        if ((0xFBFE & 1 << type - 1) != 0x0) {
            this.game.pathSprites[this.entryCount] = new Sprite(this.game.spriteTemplates[type - 1]);
            // Type 10 uses param as its sequence (a random 0 to 3 from generateMap), while 12 and
            // 7 share levelSeed.
            if (type == 10) {
                this.game.pathSprites[this.entryCount].setSequence(param);
            }
            else if (type == 12 || type == 7) {
                this.game.pathSprites[this.entryCount].setSequence(this.game.levelSeed);
            }
            else if (type == 13 || type == 14) {
                this.game.pathSprites[this.entryCount].setSequence(nextRandom(2));
                // The step is drawn below the sequence just chosen, so sequence 0 starts at step 0
                // and sequence 1 at step 0 too.
                this.game.pathSprites[this.entryCount].setFrameIndex(nextRandom(this.game.pathSprites[this.entryCount].getSequence()));
            }
            else {
                this.game.pathSprites[this.entryCount].setSequence(0);
            }
        }
        ++this.entryCount;
        return true;
    }
    
    /**
     * Loads level assets in order, calling beginLoad with progress values that move from start to
     * end in sixths; start 0 and end 60 give step 10, so beginLoad sees 0, 10, 20, 30, 40, 50 and
     * 60.
     */
    public final void loadLevelResources(final int start, final int end) throws IOException {
        final int step = (end - start) / 6;
        // initResources resets the object tables and image slots before loadObjectInfo(131) runs.
        initResources();
        this.game.beginLoad(start);
        this.game.image6 = loadImage(6);
        this.game.beginLoad(start + step);
        this.game.bytes5 = loadBytes(5);
        this.game.beginLoad(start + step * 2);
        this.game.beginLoad(start + step * 3);
        this.game.objectIndex131 = loadObjectInfo(131);
        this.game.mode14 = 14;
        this.game.beginLoad(start + step * 4);
        this.game.mode6 = 6;
        this.game.beginLoad(start + step * 5);
        this.game.slots9 = new int[9];
        this.game.slots3 = new int[3];
        this.game.ints165 = loadIntArray(165);
        this.game.beginLoad(end);
        this.game.levelLoaded = true;
    }
    
    public final void loadMenuResources(final int start, final int end) {
        // menuLoaded is cleared first so it turns true only once object info 129 is loaded.
        this.game.menuLoaded = false;
        this.game.beginLoad(start);
        this.game.objectIndex129 = loadObjectInfo(129);
        this.game.beginLoad(end);
        this.game.menuLoaded = true;
    }
    
    public final void loadGameResources(final int start, final int end) throws IOException {
        // Same progress scheme with 29 steps; integer division can leave a larger final jump, as
        // start 0 and end 100 give step 3, a last intermediate value of 84 and then 100.
        final int step = (end - start) / 29;
        this.game.beginLoad(start);
        this.game.image4 = loadImage(4);
        this.game.beginLoad(start + step);
        this.game.image65 = loadImage(65);
        this.game.beginLoad(start + step * 2);
        this.game.image66 = loadImage(66);
        this.game.beginLoad(start + step * 3);
        this.game.image68 = loadImage(68);
        this.game.beginLoad(start + step * 4);
        this.game.image69 = loadImage(69);
        this.game.beginLoad(start + step * 5);
        this.game.image70 = loadImage(70);
        this.game.beginLoad(start + step * 6);
        this.game.image78 = loadImage(78);
        this.game.beginLoad(start + step * 7);
        this.game.image71 = loadImage(71);
        this.game.beginLoad(start + step * 8);
        this.game.image73 = loadImage(73);
        this.game.beginLoad(start + step * 9);
        this.game.image67 = loadImage(67);
        this.game.beginLoad(start + step * 10);
        this.game.image77 = loadImage(77);
        this.game.beginLoad(start + step * 11);
        this.game.sprite163 = Sprite.loadSprite(this.game, 163);
        this.game.beginLoad(start + step * 12);
        this.game.bytes162 = loadBytes(162);
        this.game.beginLoad(start + step * 13);
        this.game.image74 = loadImage(74);
        this.game.beginLoad(start + step * 14);
        this.game.tileMap = new TileMap(10, 11, loadImage(76), 12, 12);
        this.game.beginLoad(start + step * 15);
        this.game.ints164 = loadIntArray(164);
        // layoutSprites adds fixed shifts to ints164, so it must run right after that array loads
        // and only once per load.
        this.layoutSprites();
        this.game.beginLoad(start + step * 16);
        this.game.beginLoad(start + step * 17);
        this.game.image79 = loadImage(79);
        this.game.beginLoad(start + step * 18);
        this.game.sprite100 = Sprite.loadSprite(this.game, 100);
        this.game.beginLoad(start + step * 19);
        this.game.sprite99 = Sprite.loadSprite(this.game, 99);
        this.game.beginLoad(start + step * 20);
        this.game.sprite101 = Sprite.loadSprite(this.game, 101);
        this.game.beginLoad(start + step * 21);
        this.game.spriteGroup = new Sprite[3];
        this.game.beginLoad(start + step * 22);
        this.game.spriteGroup[0] = Sprite.loadSprite(this.game, 166);
        this.game.beginLoad(start + step * 23);
        // The other two group members are copies of the first loaded sprite.
        this.game.spriteGroup[1] = new Sprite(this.game.spriteGroup[0]);
        this.game.beginLoad(start + step * 24);
        this.game.spriteGroup[2] = new Sprite(this.game.spriteGroup[0]);
        this.game.beginLoad(start + step * 25);
        this.game.image64 = loadImage(64);
        this.game.beginLoad(start + step * 26);
        this.game.events = new Vector<>();
        this.game.image75 = loadImage(75);
        this.game.beginLoad(start + step * 27);
        this.game.startMusicMode();
        this.game.beginLoad(start + step * 28);
        // sprite161 is loaded once and kept, since unloadGameResources clears neither it nor
        // spriteLoaded.
        if (!this.game.spriteLoaded) {
            this.game.sprite161 = Sprite.loadSprite(this.game, 161);
            this.game.spriteLoaded = true;
        }
        this.game.beginLoad(end);
        this.game.gameLoaded = true;
    }
    
    /**
     * Drops the references set by loadGameResources, plus stageData, and clears gameLoaded.
     */
    public final void unloadGameResources() {
        this.game.image4 = null;
        this.game.image65 = null;
        this.game.image66 = null;
        this.game.image68 = null;
        this.game.image69 = null;
        this.game.image70 = null;
        this.game.image78 = null;
        this.game.image71 = null;
        this.game.image73 = null;
        this.game.image67 = null;
        this.game.image77 = null;
        this.game.sprite163 = null;
        this.game.bytes162 = null;
        this.game.image74 = null;
        this.game.tileMap = null;
        this.game.ints164 = null;
        this.game.image79 = null;
        this.game.sprite100 = null;
        this.game.sprite99 = null;
        this.game.sprite101 = null;
        this.game.spriteGroup = null;
        this.game.image64 = null;
        this.game.events = null;
        this.game.image75 = null;
        this.game.stageData = null;
        this.game.gameLoaded = false;
    }
    
    /**
     * Loads images 54 to 57 into menuImages.
     */
    public final void loadFrameImages(final int start, final int end) throws IOException {
        this.game.beginLoad(start);
        this.game.menuImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            this.game.menuImages[i] = loadImage(54 + i);
        }
        this.game.beginLoad(end);
        this.game.frameImagesLoaded = true;
    }
    
    public final void unloadFrameImages() {
        this.game.menuImages = null;
        this.game.frameImagesLoaded = false;
    }
    
    /**
     * Steps in thirds of the range; images 112 to 123 become frameImages, and the sprite167
     * animation is set to sequence 0 with a delay of 500.
     */
    public final void loadHudResources(final int start, final int end) throws IOException {
        final int step = (end - start) / 3;
        this.game.beginLoad(start);
        this.game.image50 = loadImage(50);
        this.game.beginLoad(start + step);
        this.game.sprite167 = Sprite.loadSprite(this.game, 167);
        this.game.sprite167.setSequence(0);
        this.game.sprite167.setDelay(500L);
        this.game.beginLoad(start + step * 2);
        this.game.frameImages = new Image[12];
        for (int i = 0; i < 12; ++i) {
            this.game.frameImages[i] = loadImage(112 + i);
        }
        this.game.beginLoad(end);
        this.game.hudLoaded = true;
    }
    
    public final void unloadHudResources() {
        this.game.image50 = null;
        this.game.sprite167 = null;
        this.game.frameImages = null;
        this.game.hudLoaded = false;
    }
    
    /**
     * A missing hudImages entry (80 to 98) is stored as null and loading goes on; a failure on any
     * later image throws out of the method and leaves panelLoaded false.
     */
    public final void loadPanelResources(final int start, final int end) throws IOException {
        final int step = (end - start) / 9;
        this.game.beginLoad(start);
        this.game.hudImages = new Image[19];
        for (int i = 0; i < 19; ++i) {
            try {
                this.game.hudImages[i] = loadImage(80 + i);
            }
            catch (IOException ex) {
                this.game.hudImages[i] = null;
            }
        }
        this.game.beginLoad(start + step);
        this.game.panelImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            this.game.panelImages[i] = loadImage(102 + i);
        }
        this.game.image51 = loadImage(51);
        this.game.beginLoad(start + step * 2);
        this.game.image52 = loadImage(52);
        this.game.beginLoad(start + step * 3);
        this.game.image53 = loadImage(53);
        this.game.beginLoad(start + step * 4);
        this.game.image106 = loadImage(106);
        this.game.beginLoad(start + step * 5);
        this.game.image107 = loadImage(107);
        this.game.beginLoad(start + step * 6);
        this.game.sprite168 = Sprite.loadSprite(this.game, 168);
        this.game.beginLoad(start + step * 7);
        this.game.beginLoad(start + step * 8);
        this.game.beginLoad(end);
        this.game.panelLoaded = true;
    }
    
    public final void unloadPanelResources() {
        this.game.hudImages = null;
        this.game.panelImages = null;
        this.game.image51 = null;
        this.game.image52 = null;
        this.game.image53 = null;
        this.game.image106 = null;
        this.game.image107 = null;
        this.game.sprite168 = null;
        this.game.panelLoaded = false;
    }
    
    /**
     * For each index 0 to 15 except 10, loads a sprite template (id 32 + i) when its bit is set in
     * 0xFBFE, else a plain image (id 16 + i); with that mask, index 0 loads image 16 and the rest
     * load templates. Failures are printed and leave null. Templates are indexed the way
     * addPathEntry reads them, at type - 1.
     */
    public final void loadTileResources(final int start, final int end) throws IOException {
        final int step = (end - start) / 16;
        this.game.beginLoad(start);
        this.game.spriteImages = new Image[16];
        this.game.spriteTemplates = new Sprite[16];
        for (int i = 0; i < 16; ++i) {
            this.game.beginLoad(start + (i + 1) * step);
            if (i != 10) {
                if ((0xFBFE & 1 << i) != 0x0) {
                    try {
                        this.game.spriteTemplates[i] = Sprite.loadSprite(this.game, 32 + i);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                try {
                    this.game.spriteImages[i] = loadImage(16 + i);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.game.image3 = loadImage(3);
        this.game.beginLoad(end);
        this.game.tileLoaded = true;
    }
    
    public final void unloadTileResources() {
        this.game.spriteImages = null;
        this.game.spriteTemplates = null;
        this.game.image3 = null;
        this.game.tileLoaded = false;
    }
    
    /**
     * Stores x then y as big-endian ints in record 4, the layout loadPosition reads.
     */
    public final void savePosition(final int x, final int y) {
        final byte[] data = new byte[8];
        data[0] = (byte)(x >> 24 & 0xFF);
        data[1] = (byte)(x >> 16 & 0xFF);
        data[2] = (byte)(x >> 8 & 0xFF);
        data[3] = (byte)(x & 0xFF);
        data[4] = (byte)(y >> 24 & 0xFF);
        data[5] = (byte)(y >> 16 & 0xFF);
        data[6] = (byte)(y >> 8 & 0xFF);
        data[7] = (byte)(y & 0xFF);
        this.setRecord(4, data, false);
    }
    
    /**
     * ints164 holds 9-int records: fields 0 and 2 shift together, fields 1 and 3 shift together,
     * and field 8 gets an area code. Records 0-2, 3-5, 6-8, 9-10 and 11-12 each get their own
     * shifts and area; records from 13 on stay as loaded.
     */
    public final void layoutSprites() {
        for (int i = 0; i < this.game.ints164.length / 9; ++i) {
            if (i < 3) {
                this.game.ints164[1 + i * 9] += 36;
                this.game.ints164[3 + i * 9] += 36;
                this.game.ints164[8 + i * 9] = this.game.encodeArea(9, 66, 9, 30);
            }
            else if (i < 6) {
                this.game.ints164[1 + i * 9] += 36;
                this.game.ints164[3 + i * 9] += 36;
                this.game.ints164[0 + i * 9] += 114;
                this.game.ints164[2 + i * 9] += 114;
                this.game.ints164[8 + i * 9] = this.game.encodeArea(123, 66, 9, 30);
            }
            else if (i < 9) {
                this.game.ints164[0 + i * 9] += 36;
                this.game.ints164[2 + i * 9] += 36;
                this.game.ints164[8 + i * 9] = this.game.encodeArea(66, 9, 30, 9);
            }
            else if (i < 11) {
                this.game.ints164[0 + i * 9] += 78;
                this.game.ints164[2 + i * 9] += 78;
                this.game.ints164[1 + i * 9] += 126;
                this.game.ints164[3 + i * 9] += 126;
                this.game.ints164[8 + i * 9] = this.game.encodeArea(105, 132, 27, 6);
            }
            else if (i < 13) {
                this.game.ints164[1 + i * 9] += 126;
                this.game.ints164[3 + i * 9] += 126;
                this.game.ints164[8 + i * 9] = this.game.encodeArea(21, 132, 21, 6);
            }
        }
    }
    
    /**
     * Uses the first byte of record 0; when it is missing, the generator is reseeded from the
     * clock, which also changes every later nextRandom result, and a random value from 0 to 127 is
     * stored in memory.
     */
    public final void loadVersionFlag() {
        try {
            this.game.versionFlag = this.getRecord(0)[0];
        }
        catch (Exception ex) {
            setSeed(System.currentTimeMillis());
            this.game.versionFlag = (byte)nextRandom(128);
            this.saveVersionFlag();
        }
    }
    
    public final void saveVersionFlag() {
        final byte[] data = { this.game.versionFlag };
        this.setRecord(0, data, false);
    }
    
    /**
     * Missing progress becomes 25 zero bytes, stored back as record 1 without saving to disk.
     */
    public final void loadProgress() {
        try {
            this.game.progressData = this.getRecord(1);
        }
        catch (Exception ex) {
            this.game.progressData = null;
        }
        if (this.game.progressData == null) {
            this.game.progressData = new byte[25];
            this.saveProgress();
        }
    }
    
    public final void saveProgress() {
        this.setRecord(1, this.game.progressData, false);
    }
    
    /**
     * Missing sound options default to four bytes with the first set to 1.
     */
    public final void loadSoundOptions() {
        try {
            this.game.soundOptions = this.getRecord(2);
        }
        catch (Exception ex) {
            this.game.soundOptions = null;
        }
        if (this.game.soundOptions == null) {
            this.game.soundOptions = new byte[4];
            this.game.soundOptions[0] = 1;
            this.saveSoundOptions();
        }
    }
    
    public final void saveSoundOptions() {
        this.setRecord(2, this.game.soundOptions, false);
    }
    
    /**
     * Missing best scores default to four zero bytes.
     */
    public final void loadBestScores() {
        try {
            this.game.bestScores = this.getRecord(3);
        }
        catch (Exception ex) {
            this.game.bestScores = null;
        }
        if (this.game.bestScores == null) {
            this.game.bestScores = new byte[4];
            this.saveBestScores();
        }
    }
    
    public final void saveBestScores() {
        this.setRecord(3, this.game.bestScores, false);
    }
    
    /**
     * Record 5 layout: a 16-bit rank, then score, kills and time as big-endian ints, 14 bytes in
     * all; a missing or short record resets all four to 0 and stores that.
     */
    public final void loadPlayerStats() {
        try {
            final byte[] record = this.getRecord(5);
            // The cast to short makes 0xFFFF read back as -1.
            this.game.playerRank = (short)((record[0] & 0xFF) << 8 | (record[1] & 0xFF));
            this.game.playerScore = ((record[2] & 0xFF) << 24 | (record[3] & 0xFF) << 16 | (record[4] & 0xFF) << 8 | (record[5] & 0xFF));
            this.game.playerKills = ((record[6] & 0xFF) << 24 | (record[7] & 0xFF) << 16 | (record[8] & 0xFF) << 8 | (record[9] & 0xFF));
            this.game.playerTime = ((record[10] & 0xFF) << 24 | (record[11] & 0xFF) << 16 | (record[12] & 0xFF) << 8 | (record[13] & 0xFF));
        }
        catch (Exception ex) {
            this.game.playerRank = 0;
            this.game.playerScore = 0;
            this.game.playerKills = 0;
            this.game.playerTime = 0;
            this.savePlayerStats(0, 0, 0, 0);
        }
    }
    
    /**
     * Writes the layout loadPlayerStats reads, keeping only the low 16 bits of rank.
     */
    public final void savePlayerStats(final int rank, final int score, final int kills, final int time) {
        final byte[] data = new byte[14];
        data[0] = (byte)(rank >> 8 & 0xFF);
        data[1] = (byte)(rank & 0xFF);
        data[2] = (byte)(score >> 24 & 0xFF);
        data[3] = (byte)(score >> 16 & 0xFF);
        data[4] = (byte)(score >> 8 & 0xFF);
        data[5] = (byte)(score & 0xFF);
        data[6] = (byte)(kills >> 24 & 0xFF);
        data[7] = (byte)(kills >> 16 & 0xFF);
        data[8] = (byte)(kills >> 8 & 0xFF);
        data[9] = (byte)(kills & 0xFF);
        data[10] = (byte)(time >> 24 & 0xFF);
        data[11] = (byte)(time >> 16 & 0xFF);
        data[12] = (byte)(time >> 8 & 0xFF);
        data[13] = (byte)(time & 0xFF);
        this.setRecord(5, data, false);
    }
    
    /**
     * Decodes record 6 as big-endian ints, dropping any tail shorter than four bytes; without a
     * record, 100 zeros are created and stored.
     */
    public final void loadMapData() {
        try {
            final byte[] record = this.getRecord(6);
            this.game.mapData = new int[record.length / 4];
            for (int i = 0; i < record.length / 4; ++i) {
                this.game.mapData[i] = ((record[i * 4] & 0xFF) << 24 | (record[i * 4 + 1] & 0xFF) << 16 | (record[i * 4 + 2] & 0xFF) << 8 | (record[i * 4 + 3] & 0xFF));
            }
        }
        catch (Exception ex) {
            this.game.mapData = new int[100];
            this.saveMapData(this.game.mapData);
        }
    }
    
    /**
     * Packs each int big-endian; 258 becomes 00 00 01 02.
     */
    public final void saveMapData(final int[] values) {
        final byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; ++i) {
            data[i * 4 + 0] = (byte)(values[i] >> 24 & 0xFF);
            data[i * 4 + 1] = (byte)(values[i] >> 16 & 0xFF);
            data[i * 4 + 2] = (byte)(values[i] >> 8 & 0xFF);
            data[i * 4 + 3] = (byte)(values[i] & 0xFF);
        }
        this.setRecord(6, data, false);
    }
    
    /**
     * A missing or short record resets the position to 0,0 and stores that.
     */
    public final void loadPosition() {
        try {
            final byte[] record = this.getRecord(4);
            this.game.positionX = (record[0] & 0xFF) << 24 | (record[1] & 0xFF) << 16 | (record[2] & 0xFF) << 8 | (record[3] & 0xFF);
            this.game.positionY = (record[4] & 0xFF) << 24 | (record[5] & 0xFF) << 16 | (record[6] & 0xFF) << 8 | (record[7] & 0xFF);
        }
        catch (Exception ex) {
            this.game.positionX = 0;
            this.game.positionY = 0;
            this.savePosition(0, 0);
        }
    }
    
    /**
     * Keeps the new screen in game before returning it, so the instance methods here can reach it
     * as soon as startApp stores it as screen.
     */
    public final GameScreen createGameScreen() throws IOException {
        final GameScreen created = new GameScreen(this);
        this.game = created;
        return created;
    }
}
