import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that holds the game's state for GameMidlet to fill and save. It draws a progress bar
 * while loading, then the tile map and path entries, and runs an animation thread while it is
 * shown.
 */
public class GameScreen extends Canvas implements Runnable {
    public GameMidlet midlet;
    public int savedScore;
    public boolean dirty;
    public int level;
    public int levelSeed;
    public int unlockMask;
    public int[][] stageData;
    public int[][] pathTable;
    public Sprite[] pathSprites;
    public int pathCount;
    public int extraCount;
    public Sprite[] spriteTemplates;
    public Image[] spriteImages;
    public byte versionFlag;
    public byte[] progressData;
    public byte[] soundOptions;
    public byte[] bestScores;
    public short playerRank;
    public int playerScore;
    public int playerKills;
    public int playerTime;
    public int[] mapData;
    public int positionX;
    public int positionY;
    public Image image3;
    public Image image4;
    public Image image6;
    public Image image50;
    public Image image51;
    public Image image52;
    public Image image53;
    public Image image64;
    public Image image65;
    public Image image66;
    public Image image67;
    public Image image68;
    public Image image69;
    public Image image70;
    public Image image71;
    public Image image73;
    public Image image74;
    public Image image75;
    public Image image77;
    public Image image78;
    public Image image79;
    public Image image106;
    public Image image107;
    public Image[] menuImages;
    public Image[] frameImages;
    public Image[] hudImages;
    public Image[] panelImages;
    public byte[] bytes5;
    public byte[] bytes162;
    public int[] ints164;
    public int[] ints165;
    public int[] slots9;
    public int[] slots3;
    public int objectIndex129;
    public int objectIndex131;
    public int mode6;
    public int mode14;
    public Sprite sprite99;
    public Sprite sprite100;
    public Sprite sprite101;
    public Sprite sprite161;
    public Sprite sprite163;
    public Sprite sprite167;
    public Sprite sprite168;
    public Sprite[] spriteGroup;
    public boolean spriteLoaded;
    public TileMap tileMap;
    public Vector events;
    public boolean levelLoaded;
    public boolean menuLoaded;
    public boolean gameLoaded;
    public boolean frameImagesLoaded;
    public boolean hudLoaded;
    public boolean panelLoaded;
    public boolean tileLoaded;
    public boolean soundActive;
    boolean loading;
    boolean unloaded;
    int progress;
    int[] pixelBuffer;
    Thread loop;
    Player[] players = new Player[2];
    int volume = 100;
    
    public GameScreen(final GameMidlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Every record is read into its field before any resource group loads. With no records stored
     * this still runs, since each load then sets defaults.
     */
    public final void initGame() {
        this.midlet.loadPersistentData();
        this.midlet.loadVersionFlag();
        this.midlet.loadProgress();
        this.midlet.loadSoundOptions();
        this.midlet.loadBestScores();
        this.midlet.loadPlayerStats();
        this.midlet.loadMapData();
        this.midlet.loadPosition();
        this.loadResources();
    }
    
    /**
     * Loads every group that is not in memory, with progress from 0 to 100, then builds the stage
     * table and the map of stage level where they are missing.
     */
    final void loadResources() {
        // While this is set, paint draws only the bar, so fields filled partway through loading
        // are never painted.
        this.loading = true;
        // The pack is chosen before the first group, since every group reads from it.
        GameMidlet.setResourceBase("/res.pak");
        // Each group gets a start and end on the bar, and the ranges meet end to end (0-12, 12-16,
        // ... 60-100), so the bar only rises. Groups already in memory are skipped, which leaves
        // gaps in the bar on a reload.
        try {
            // The level group comes first: initResources clears the object slots the menu fills.
            if (!this.levelLoaded) {
                this.midlet.loadLevelResources(0, 12);
            }
            if (!this.menuLoaded) {
                this.midlet.loadMenuResources(12, 16);
            }
            // Tiles hold the sprite templates that generateMap copies.
            if (!this.tileLoaded) {
                this.midlet.loadTileResources(16, 32);
            }
            if (!this.frameImagesLoaded) {
                this.midlet.loadFrameImages(32, 36);
            }
            if (!this.hudLoaded) {
                this.midlet.loadHudResources(36, 42);
            }
            if (!this.panelLoaded) {
                this.midlet.loadPanelResources(42, 60);
            }
            if (!this.gameLoaded) {
                this.midlet.loadGameResources(60, 100);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // stageData is built once and unloadAll keeps it, so a resume does not rebuild it.
        if (this.stageData == null) {
            this.buildStages();
        }
        if (this.pathTable == null) {
            // The second argument is the level's cell count, the first int of its stage. The level
            // must be below the number of stages.
            this.midlet.generateMap(this.level, this.stageData[this.level][0]);
        }
        // This is cleared only after the map exists, so the first normal paint already has a path
        // table.
        this.loading = false;
        this.repaint();
    }
    
    // Int array 165 holds the stages one after another: a cell count n, then n (x, y, mask) triples.
    final void buildStages() {
        // For example, {2, x, y, m, x, y, m, 1, x, y, m} gives two stages of 7 and 4 ints, each
        // starting with its count. An empty table gives no stages.
        final int[] table = this.ints165;
        int stages = 0;
        // The first pass only counts stages, so the outer array can be sized before any copying.
        for (int pos = 0; pos < table.length; pos += 1 + table[pos] * 3) {
            ++stages;
        }
        this.stageData = new int[stages][];
        for (int i = 0, pos = 0; i < stages; ++i) {
            this.stageData[i] = new int[1 + table[pos] * 3];
            System.arraycopy(table, pos, this.stageData[i], 0, this.stageData[i].length);
            pos += this.stageData[i].length;
        }
    }
    
    public final void beginLoad(final int progress) {
        // The bar is drawn at once, since loading holds the thread that would paint later.
        this.progress = progress;
        this.repaint();
        this.serviceRepaints();
    }
    
    public final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.loading) {
            // There is a 10 px margin on each side. On a 240 px screen the bar is 220 px wide, and
            // at progress 50 it fills 110 px.
            final int width = this.getWidth() - 20;
            final int y = this.getHeight() / 2;
            g.setColor(0xFFFFFF);
            g.drawRect(10, y - 5, width, 10);
            g.fillRect(10, y - 5, width * this.progress / 100, 10);
            return;
        }
        // Locals, since a pause may drop the fields while the host paints.
        final TileMap map = this.tileMap;
        final Image[] images = this.spriteImages;
        final int[][] table = this.pathTable;
        final Sprite[] sprites = this.pathSprites;
        if (map != null) {
            map.paint(g, 0, 0);
        }
        if (table == null || sprites == null) {
            return;
        }
        // Only the first pathCount entries are live; the table may be longer.
        for (int i = 0; i < this.pathCount; ++i) {
            // entry[0] is the entry type and also the 1-based index into spriteImages; entry[2]
            // and entry[3] are x and y. An entry's sprite is drawn in preference to its image.
            final int[] entry = table[i];
            if (sprites[i] != null) {
                sprites[i].paint(g, entry[2], entry[3]);
            }
            else if (images != null && images[entry[0] - 1] != null) {
                g.drawImage(images[entry[0] - 1], entry[2], entry[3], Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    
    // The loop advances the path sprites by the time passed and repaints, until hideNotify.
    public final void run() {
        // The time passed is measured in milliseconds, so the first pass advances the sprites by
        // about 0.
        long last = System.currentTimeMillis();
        // Any thread other than the one named in loop stops at its next check. This is how
        // hideNotify ends the loop without interrupting it.
        while (this.loop == Thread.currentThread()) {
            final long now = System.currentTimeMillis();
            final Sprite[] sprites = this.pathSprites;
            if (sprites != null) {
                for (int i = 0; i < this.pathCount; ++i) {
                    if (sprites[i] != null) {
                        sprites[i].update(now - last);
                    }
                }
            }
            last = now;
            this.repaint();
            try {
                // The loop runs at most about 20 times a second. Sprites advance by the measured
                // time, so a slower pass still moves them the right distance.
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    public final void showNotify() {
        // After unloadAll the dropped groups are loaded again, which also restarts the music.
        if (this.unloaded) {
            this.unloaded = false;
            this.loadResources();
        }
        else if (this.gameLoaded) {
            this.startMusic();
        }
        // A new thread starts only when none is recorded, so repeated showNotify calls keep a
        // single loop.
        if (this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }
    
    public final void hideNotify() {
        // Clearing the field is what stops run. Any thread started later replaces it.
        this.loop = null;
        this.stopMusic();
    }
    
    /**
     * The level and menu groups are not unloaded here, so the loadResources that runs on the next
     * showNotify skips them.
     */
    public final void unloadAll() {
        this.midlet.unloadGameResources();
        this.midlet.unloadFrameImages();
        this.midlet.unloadHudResources();
        this.midlet.unloadPanelResources();
        this.midlet.unloadTileResources();
        this.unloaded = true;
    }
    
    // Writes the game records back into the midlet's slots, for saveRecords to store.
    public final void flushState() {
        this.midlet.saveVersionFlag();
        this.midlet.saveProgress();
        this.midlet.saveSoundOptions();
        this.midlet.saveBestScores();
        this.midlet.savePlayerStats(this.playerRank, this.playerScore, this.playerKills, this.playerTime);
        this.midlet.saveMapData(this.mapData);
        this.midlet.savePosition(this.positionX, this.positionY);
    }
    
    // Packs four values of 0 to 255 into one int, x in the top byte and h in the lowest.
    public final int encodeArea(final int x, final int y, final int w, final int h) {
        // For example, encodeArea(123, 66, 9, 30) gives 123 << 24 | 66 << 16 | 9 << 8 | 30. Only
        // the low 8 bits of each argument are kept, and an x of 128 or more makes the result
        // negative.
        return (x & 0xFF) << 24 | (y & 0xFF) << 16 | (w & 0xFF) << 8 | (h & 0xFF);
    }
    
    /**
     * The buffer only grows and is shared by every buildImage call, so it can be longer than the
     * current image.
     */
    public final void allocate(final int size) {
        if (this.pixelBuffer == null || this.pixelBuffer.length < size) {
            this.pixelBuffer = new int[size];
        }
    }
    
    /**
     * Turns 8-bit palette indexes into an ARGB image. The index equal to transparent is fully
     * clear; the others take the palette's RGB triple at full alpha.
     */
    public final Image buildImage(final int width, final int height, final int bits, final byte[] pixels, final int count, final byte[] palette, final int transparent, final int flags) {
        // Only count entries are written. createRGBImage reads width × height of them, and bits
        // and flags are not read here.
        this.allocate(count);
        for (int i = 0; i < count; ++i) {
            final int index = pixels[i] & 0xFF;
            if (index == transparent) {
                this.pixelBuffer[i] = 0;
            }
            else {
                // The palette needs three bytes per index. With palette {10, 20, 30, ...}, index 0
                // becomes 0xFF0A141E.
                this.pixelBuffer[i] = 0xFF000000 | (palette[index * 3] & 0xFF) << 16 | (palette[index * 3 + 1] & 0xFF) << 8 | (palette[index * 3 + 2] & 0xFF);
            }
        }
        return Image.createRGBImage(this.pixelBuffer, width, height, true);
    }
    
    // Starts the music, sound 0 looping, when setting 1 is on.
    public final void startMusic() {
        if (this.midlet.getSetting(1) != 0) {
            this.playSound(0, 0, -1, false);
        }
    }
    
    public final void stopMusic() {
        this.stopSound(0);
    }
    
    public final void startMusicMode() {
        this.startMusic();
    }
    
    // The level applies to a playing player at once and to every later one.
    public final void setVolume(final int volume) {
        // The level is kept so that players created later get it in applyVolume. VolumeControl
        // takes 0 to 100.
        this.volume = volume;
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.applyVolume(this.players[i]);
            }
        }
    }
    
    final void applyVolume(final Player player) {
        final VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        // A player without a VolumeControl plays at its own level.
        if (control != null) {
            control.setLevel(this.volume);
        }
    }
    
    // Channel 0 is the music, channel 1 the effects.
    public final void stopSound(final int channel) {
        if (channel == 1) {
            // Only the effects channel clears soundActive; stopping the music leaves it as it is.
            this.soundActive = false;
        }
        final Player player = this.players[channel];
        // An empty channel is not an error: the slot is cleared and nothing is closed.
        this.players[channel] = null;
        if (player != null) {
            player.close();
        }
    }
    
    /**
     * Plays sound id on channel with loopCount (-1 loops for ever), in place of what the channel
     * played. The last argument is false from every caller.
     */
    public final void playSound(final int id, final int channel, final int loopCount, final boolean wait) {
        // Stopping first keeps at most one player per channel.
        this.stopSound(channel);
        try {
            final Player player = Manager.createPlayer(GameMidlet.openResource(GameMidlet.buildResourceName(id, "mid")), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            // The volume is set before start, so playback never begins at a different level.
            this.applyVolume(player);
            player.start();
            // The channel is filled only after start returns. On any failure it stays empty, as
            // the earlier stopSound left it.
            this.players[channel] = player;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
