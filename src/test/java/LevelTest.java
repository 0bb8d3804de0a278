import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    // The stage type each entry type stands for; entry type 1 is a start entry, stage type 0.
    private static final int[] STAGE_TYPE = {-1, 0, 2, 3, 4, 5, 1, 9, 7, 8, 6, -1, 11, 12, 13, 14, 15};

    private final Object midlet = Host.start();
    private final Object screen = Host.screen();
    private final Class<?> game;

    public LevelTest() throws Exception {
        this.game = Host.type("GameMidlet");
    }

    /**
     * The seed is set just before generateMap, so the same seed gives the same table.
     */
    private int[][] generate(final long seed) {
        Host.call(this.game, "setSeed", seed);
        Host.call(this.midlet, "generateMap", 0, 100);
        return (int[][]) Host.get(this.screen, "pathTable");
    }

    // With a fixed seed the shipped stage 0 gets start entries, quotas, masks and pairs.
    @Test(timeout = 5000)
    public void fixedSeedHonoursStartsQuotasMasksAndPairs() {
        final int[] stage = ((int[][]) Host.get(this.screen, "stageData"))[0];
        for (long seed = 1; seed <= 20; ++seed) {
            final int[][] table = this.generate(seed);
            final int count = (Integer) Host.get(this.screen, "pathCount");
            final int[] perType = new int[16];
            // No two entries may share a cell.
            final boolean[] used = new boolean[stage[0]];
            for (int i = 0; i < count; ++i) {
                final int[] entry = table[i];
                // The first four entries, and only they, are start entries of type 1.
                assertEquals(i < 4, entry[0] == 1);
                int cell = 0;
                // Every entry must sit on one of the stage's cells; the search finds that cell by
                // its x and y.
                while (stage[1 + cell * 3] != entry[2] || stage[2 + cell * 3] != entry[3]) {
                    ++cell;
                }
                assertFalse(used[cell]);
                used[cell] = true;
                final int type = STAGE_TYPE[entry[0]];
                assertTrue((stage[3 + cell * 3] & 1 << type) != 0);
                // At most four entries of each stage type may be placed.
                assertTrue(++perType[type] <= 4);
                if (entry[0] == 8) {
                    // An entry of type 8 names its partner in entry[6], and the partner names it
                    // back.
                    assertEquals(i, table[entry[6]][6]);
                }
            }
            assertTrue(count > 4);
            // Stage type 7 always comes in pairs.
            assertEquals(0, perType[7] % 2);
        }
        assertArrayEquals(this.generate(7)[9], this.generate(7)[9]);
    }

    // A pair's second cell gives up its own types: were they still counted, type 2 would seem to
    // have a free cell, and placement would look among the two cells of no type for ever.
    @Test(timeout = 5000)
    public void pairCellIsBookedForItsOwnTypes() {
        final int[][] saved = (int[][]) Host.get(this.screen, "stageData");
        // Eight cells: four allow type 0, one allows type 7, one allows types 2 and 7, and two
        // allow none.
        Host.set(this.screen, "stageData", new int[][] {{8, 0, 0, 1, 10, 0, 1, 20, 0, 1, 30, 0, 1, 40, 0, 0x80, 50, 0, 0x84, 60, 0, 0, 70, 0, 0}});
        try {
            for (long seed = 1; seed <= 8; ++seed) {
                this.generate(seed);
            }
        } finally {
            // The shipped stages are put back, since later tests use the same screen.
            Host.set(this.screen, "stageData", saved);
        }
    }
}
