/*
 * Drives one game, started once before all the tests and stopped after them, through its start-up
 * screens, the menu cursor, options, reset, help, credits, three more menu items and finally exit.
 * The tests run in name order and share the game's state. Each test from a to f ends by pressing
 * the right soft key, or for b simply stays, so the next test starts on screen 7. The z test ends
 * the program's loop, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The path from the start to the main menu and every menu screen, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void a_startGoesThroughSplashLoadingQuestionAndTitleToTheMenu() throws Exception {
        // The start-up screens are awaited in the order they appear, and screen 5 gets the longest
        // allowance.
        h.waitForScreen(2, 5000);
        h.waitForScreen(5, 15000);
        h.waitForScreen(4, 10000);
        // The question on screen 4 carries command 39; answering yes moves on to screen 6 with
        // both toggles on.
        assertEquals(39, h.getInt("commandId"));
        h.answer(true);
        h.waitForScreen(6, 5000);
        assertTrue((Boolean) h.get("musicOn"));
        assertTrue((Boolean) h.get("effectsOn"));
        // The first two bytes of record store IM2O hold the two toggles, so a sum of 2 is checked.
        assertEquals("both saved", 2, h.record("IM2O")[0] + h.record("IM2O")[1]);
        h.press(GameHarness.FIRE);
        h.waitForScreen(7, 5000);
    }

    @Test
    public void b_menuCursorMovesAndWraps() throws Exception {
        // Every menu interaction waits for the armed flag before sending keys.
        h.waitUntil("armed", 5000);
        // The starting index is taken as the top entry: with 5 entries and a start of 0, UP gives
        // 4 and DOWN returns to 0.
        int first = h.getInt("selectedIndex");
        h.press(GameHarness.UP);
        int last = h.getInt("entryCount") - 1;
        assertEquals("up from the top wraps to the last entry", last, h.getInt("selectedIndex"));
        h.press(GameHarness.DOWN);
        assertEquals("down from the last wraps to the top", first, h.getInt("selectedIndex"));
    }

    @Test
    public void c_optionsTurnTheSecondToggleOffAndBackReturns() throws Exception {
        // Item 69 opens screen 8, item 83 opens screen 9, and item 85 returns to 8.
        h.select(69);
        h.waitForScreen(8, 5000);
        h.select(83);
        h.waitForScreen(9, 5000);
        h.select(85);
        h.waitForScreen(8, 5000);
        // effectsOn was true after test a, so one switch through item 83 leaves it false, and IM2O
        // byte 1 is saved as 0.
        assertFalse("item 83 switches effectsOn", (Boolean) h.get("effectsOn"));
        assertEquals("saved", 0, h.record("IM2O")[1]);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
    }

    @Test
    public void d_resetProgressAsksQuestion86ThenShowsNotice87() throws Exception {
        // Reset is offered once progress has been saved, as after a stage clear.
        h.call("saveGame", new Class<?>[0]);
        // After the save, item 79 on screen 8 opens a dialog rather than a new screen.
        h.select(69);
        h.waitForScreen(8, 5000);
        h.select(79);
        h.waitUntil("dialogOpen", 5000);
        assertEquals(86, h.getInt("commandId"));
        h.answer(true);
        // The pause lets the notice replace the answered question, so dialogOpen is still true and
        // the text is message 87.
        Thread.sleep(500);
        assertTrue("the notice is up", (Boolean) h.get("dialogOpen"));
        assertEquals(h.call("getText", new Class<?>[] {int.class}, 87), h.get("messageText"));
        // A reset writes 1 into the first byte of IM2G.
        assertEquals("progress is reset", 1, h.record("IM2G")[0]);
        // FIRE closes the notice, and the right soft key then leaves screen 8.
        h.press(GameHarness.FIRE);
        h.waitUntilNot("dialogOpen", 5000);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
    }

    @Test
    public void e_helpTurnsItsFourPagesAndCreditsChangeSpeed() throws Exception {
        h.waitUntil("armed", 5000);
        h.select(70);
        h.waitForScreen(20, 5000);
        // Screen 20 has pages 0 to 3: LEFT from page 0 wraps to 3, and RIGHT wraps back to 0.
        h.press(GameHarness.LEFT);
        assertEquals("left from the first page wraps to the last", 3, h.getInt("helpPage"));
        h.press(GameHarness.RIGHT);
        assertEquals(0, h.getInt("helpPage"));
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
        h.waitUntil("armed", 5000);
        h.select(72);
        h.waitForScreen(14, 5000);
        // keyDown and keyUp hold a key instead of tapping it; scrollSpeed is read while the key is
        // still held.
        h.keyDown(GameHarness.UP);
        Thread.sleep(300);
        assertEquals("up scrolls back", -2, h.getInt("scrollSpeed"));
        h.keyUp(GameHarness.UP);
        h.keyDown(GameHarness.DOWN);
        // DOWN is held longer than UP, giving scrollSpeed time to build up to 5.
        Thread.sleep(500);
        assertEquals("down speeds up to 5", 5, h.getInt("scrollSpeed"));
        h.keyUp(GameHarness.DOWN);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
    }

    @Test
    public void f_eachMenuItemOpensItsScreenAndBackReturns() throws Exception {
        // Each pair is a menu item and the screen it opens: 76 opens 15, 67 opens 24, and 209
        // opens 25.
        int[][] itemScreen = {{76, 15}, {67, 24}, {209, 25}};
        for (int i = 0; i < itemScreen.length; i++) {
            h.waitUntil("armed", 5000);
            h.select(itemScreen[i][0]);
            h.waitForScreen(itemScreen[i][1], 5000);
            Thread.sleep(300);
            h.press(GameHarness.SOFT_RIGHT);
            h.waitForScreen(7, 5000);
        }
    }

    @Test
    public void z_exitAsksQuestion43AndYesEndsTheProgram() throws Exception {
        h.waitUntil("armed", 5000);
        h.select(74);
        // Answering no to item 74 keeps screen 7; the second time, yes drives runState below zero.
        h.answer(false);
        Thread.sleep(500);
        assertEquals("no stays", 7, h.getInt("currentScreen"));
        h.select(74);
        h.answer(true);
        Thread.sleep(1000);
        assertTrue("the loop ends", h.getInt("runState") < 0);
    }
}
