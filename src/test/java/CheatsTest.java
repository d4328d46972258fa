/*
 * Starts one game at the main menu without title music and types keys through GameHarness, reading
 * game fields by name to check the cheat state. The tests share that game and run in name order: a
 * ends with cheats off on screen 7, b turns them on again inside a stage it starts with
 * select(66), and c keeps playing in that same stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat sequence 6 7 3 6 7 3 and what its readers do with it, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        h.toMainMenu(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Presses each character of keys as one key, in order.
     */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            h.press(keys.charAt(i));
        }
    }

    /** Holds * and key together, as the cheats want. */
    private static void star(int key) throws Exception {
        // * goes down first and comes up last, so both keys are held together for 300 ms; the 200
        // ms after lets the game see the release.
        h.keyDown('*');
        h.keyDown(key);
        Thread.sleep(300);
        h.keyUp(key);
        h.keyUp('*');
        Thread.sleep(200);
    }

    @Test
    public void a_theSequenceTogglesCheatsAndAWrongKeyRestartsIt() throws Exception {
        // The 9 after 6 7 is a wrong key, so the progress drops back to 0.
        type("679");
        assertEquals("a wrong key restarts the sequence", 0, h.getInt("keyProgress"));
        // "3673" holds only part of the sequence, so cheats stay off.
        type("3673");
        assertFalse(((Boolean) h.get("cheatEnabled")).booleanValue());
        type("673673");
        assertTrue(((Boolean) h.get("cheatEnabled")).booleanValue());
        assertEquals("completing it clears the flags", 0, h.getInt("cheatFlags"));
        // unlock all: the stage select lists every main stage
        h.select(76);
        h.waitForScreen(15, 5000);
        // With cheats on the stage select lists 8 entries.
        assertEquals(8, h.getInt("entryCount"));
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
        // Typing the sequence again turns cheats off.
        type("673673");
        assertFalse(((Boolean) h.get("cheatEnabled")).booleanValue());
    }

    @Test
    public void b_starAndThreeInAStageTurnOnTheFrameRateOverlayThatPaintDraws() throws Exception {
        h.waitUntil("armed", 5000);
        h.select(66);
        new StageSteps(h).waitForPlay();
        // a left cheats off, so they are turned on again inside the stage.
        type("673673");
        assertTrue(((Boolean) h.get("cheatEnabled")).booleanValue());
        star('3');
        assertEquals(1, h.getInt("profileMode"));
        assertEquals("the overlay flag", 4, h.getInt("cheatFlags") & 4);
        long stamp = ((Number) h.get("fpsTimestamp")).longValue();
        // fpsTimestamp must move within 1.5 s while the overlay is on.
        Thread.sleep(1500);
        assertTrue("paint counts the frame rate", ((Number) h.get("fpsTimestamp")).longValue() > stamp);
    }

    @Test
    public void c_starAndTwoStopTheOthersWhileUpMovesThePlayerPastThem() throws Exception {
        StageSteps s = new StageSteps(h);
        Object enemy = null;
        // Keeps the last active object of kind 7 among the first actorCount slots.
        Object[] actors = (Object[]) h.get("activeObjects");
        for (int i = 0; i < h.getInt("actorCount"); i++) {
            if (actors[i] != null && s.iv(actors[i], "kind") == 7) {
                enemy = actors[i];
            }
        }
        star('2');
        // The enemy's x is taken after * + 2, so it must not change while the player moves.
        int x = s.iv(enemy, "posX");
        h.keyDown(GameHarness.UP);
        // Holds UP for at most 400 polls of 50 ms (20 s) until the player's posY passes the
        // enemy's.
        for (int i = 0; i < 400 && s.pv("posY") <= s.iv(enemy, "posY"); i++) {
            Thread.sleep(50);
        }
        h.keyUp(GameHarness.UP);
        assertTrue("the player passes the enemy", s.pv("posY") > s.iv(enemy, "posY"));
        assertEquals("which stands still", x, s.iv(enemy, "posX"));
        // A second * + 2 lets the enemy move again; 500 ms gives it time to change its x.
        star('2');
        Thread.sleep(500);
        assertTrue("and moves again after * + 2", x != s.iv(enemy, "posX"));
    }
}
