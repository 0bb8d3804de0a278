/*
 * Runs the whole host lifecycle against file record stores: a first start must finish loading,
 * pausing must stop the loop and drop the tile and game groups, resuming must bring them back, and
 * after destroyApp a second launch must read back the values set just before the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {
    /**
     * A fresh folder per run keeps earlier record stores out of the test, so what the second
     * launch reads can only come from the first.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    // The host starts, pauses, resumes and ends the game; the next start reads the saves.
    @Test
    public void startPauseResumeExitAndStartAgain() throws Exception {
        // File record stores under a home of the test's own, so they outlive the first start.
        System.setProperty("user.home", this.home.getRoot().getPath());
        Host.launch("file");
        final Object screen = Host.screen();
        // Progress ends at 100 because the game group, loaded last, runs from 60 to 100.
        assertEquals(100, Host.get(screen, "progress"));
        assertFalse((Boolean) Host.get(screen, "loading"));
        // Every generated map opens with its four start entries, so a finished load has at least
        // four.
        assertTrue((Integer) Host.get(screen, "pathCount") >= 4);
        assertNotNull(Host.get(screen, "loop"));
        final MIDletAccess access = MIDletBridge.getMIDletAccess();

        // Pausing is expected to clear the loop field and the loaded groups, not just hide the
        // screen.
        access.pauseApp();
        assertNull(Host.get(screen, "loop"));
        assertNull(Host.get(screen, "tileMap"));
        assertNull(Host.get(screen, "spriteTemplates"));
        assertFalse((Boolean) Host.get(screen, "gameLoaded"));

        access.startApp();
        assertNotNull(Host.get(screen, "loop"));
        assertNotNull(Host.get(screen, "tileMap"));
        assertNotNull(Host.get(screen, "stageData"));
        assertTrue((Boolean) Host.get(screen, "tileLoaded"));
        assertTrue((Boolean) Host.get(screen, "gameLoaded"));

        // These fields are changed only in memory here, so reading them after the relaunch shows
        // that the exit wrote them out.
        Host.set(screen, "savedScore", 1234);
        Host.set(screen, "positionX", 77);
        access.destroyApp(true);
        assertNull(Host.get(screen, "loop"));

        Host.launch("file");
        final Object next = Host.screen();
        assertEquals(1234, Host.get(next, "savedScore"));
        assertEquals(77, Host.get(next, "positionX"));
    }
}
