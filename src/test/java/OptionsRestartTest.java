import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound options chosen in the options screen are still set when the program starts again. */
public class OptionsRestartTest {

    @Test
    public void anOptionTurnedOffStaysOffAfterARestart() throws Exception {
        // No stores from earlier runs, so what is read back comes only from this one.
        StageSteps.deleteSavedStores();
        GameHarness h = GameHarness.start("file");
        h.toMainMenu(true);
        h.select(69);
        h.waitForScreen(8, 5000);
        h.select(83);
        h.waitForScreen(9, 5000);
        h.select(85);
        h.waitForScreen(8, 5000);
        h.stop();
        Thread.sleep(500);

        // "file" again, so the stores written above are the ones read.
        h = GameHarness.start("file");
        // the splash reads the saved options before question 39 is asked again
        h.waitForScreen(4, 20000);
        // Read on screen 4, before question 39 is answered again, so the values come from the
        // saved options.
        assertTrue("item 82", (Boolean) h.get("musicOn"));
        assertFalse("item 83", (Boolean) h.get("effectsOn"));
        h.stop();
    }
}
