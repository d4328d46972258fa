/*
 * Starts the game headless, checks that the Displayable shown is a 240x320 GameCanvas, and watches
 * animFrame to see that the loop advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The game starts through AppMain as the phone starts it, and its loop keeps running. */
public class GameStartTest {

    @Test
    public void startsTheGameCanvasAndItsLoop() throws Exception {
        GameHarness h = GameHarness.start();
        Displayable d = h.current();
        assertEquals("GameCanvas", d.getClass().getName());
        assertEquals(240, d.getWidth());
        assertEquals(320, d.getHeight());
        // Polls up to 100 times at 50 ms, five seconds in all, for animFrame to pass 5.
        for (int i = 0; i < 100 && h.getInt("animFrame") <= 5; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames are counted", h.getInt("animFrame") > 5);
        assertTrue("the game loop runs", h.getInt("runState") >= 0);
        h.stop();
    }
}
