/*
 * Plays one new game through the clear of stage 0, the upgrade screen and stage 1, then a key
 * checkpoint, a fall and respawn, and the failure dialog's retry and quit. It ends by checking
 * that the options screen still draws. The tests run in name order and each continues from where
 * the last one left off: b needs stage 1 from a, c needs the checkpoint saved in b, and d starts
 * from screen 7, where c quits to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played through its outcomes: stage 0 cleared at its end trigger, the upgrade screen,
 * stage 1; there a key passed, a fall and the respawn, then the failure dialog's retry and quit,
 * and the main menu's options after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageOutcomeTest {
    static GameHarness h;
    static StageSteps s;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        s = new StageSteps(h);
        s.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void a_theEndTriggerClearsTheStageAndTheUpgradesCarryIntoTheNext() throws Exception {
        assertEquals(0, h.getInt("currentStage"));
        ((int[]) h.get("levelRanks"))[0] = 1; // bought before
        // The end trigger clears the stage once the player stands at its depth.
        s.setP("posY", s.depth(s.endTrigger()));
        h.waitUntil("stageCleared", 3000);
        // The loop has no time limit; FIRE is pressed only once endTimer reaches 24.
        while (h.getInt("endTimer") < 24) {
            Thread.sleep(20);
        }
        h.press(GameHarness.FIRE);
        // s.bytes returns the IM2G record as ints, so a byte of -1, meaning no checkpoint, reads
        // as -1.
        int[] saved = s.bytes("IM2G");
        assertEquals("saved: the stage to continue from", 1, saved[17]);
        assertEquals("the stage counts as done", 1, saved[18]);
        assertEquals("no checkpoint between stages", -1, saved[20]);
        assertEquals("upgrade level 0", 1, saved[3]);

        h.waitForScreen(17, 10000);
        assertEquals("first visit: hints 213..216 first", 213, ((int[][]) h.get("history"))[0][0]);
        // FIRE goes through hints 213 to 216 until upgrade screen 18 appears, where endTimer is
        // back to 0.
        s.pressUntil(GameHarness.FIRE, 18, 6);
        assertEquals(0, h.getInt("endTimer"));
        h.set("upgradePoints", 2);
        int[] ranks = (int[]) h.get("levelRanks");
        Thread.sleep(300);
        // Only the first 230 rows of a 240-pixel-wide screen are compared; moving DOWN must change
        // them.
        int[] first = Arrays.copyOf(h.screen(), 240 * 230);
        h.press(GameHarness.DOWN);
        assertFalse("the highlight and the help show the second upgrade",
                Arrays.equals(first, Arrays.copyOf(h.screen(), 240 * 230)));
        h.press(GameHarness.RIGHT);
        // RIGHT on the second upgrade lifts ranks[1] from 0 to 1; LEFT then takes that back.
        assertEquals("it is the one that changes", 1, ranks[1]);
        h.press(GameHarness.LEFT);
        h.press(GameHarness.UP);
        h.press(GameHarness.RIGHT);
        // Back on the first upgrade, RIGHT raises ranks[0] from the bought 1 to 2 and spends a
        // point, leaving 1 of 2.
        assertEquals(2, ranks[0]);
        assertEquals(1, h.getInt("upgradePoints"));
        h.press(GameHarness.LEFT);
        h.press(GameHarness.LEFT);
        // Two LEFT presses stop at the bought rank 1 and refund only the one point; the last RIGHT
        // leaves rank 2 with 1 point.
        assertEquals("never below what was bought", 1, ranks[0]);
        assertEquals(2, h.getInt("upgradePoints"));
        h.press(GameHarness.RIGHT);

        h.press(GameHarness.FIRE);
        // FIRE leaves the upgrade screen, and a yes to the question that follows starts stage 1.
        h.answer(true);
        s.waitForPlay();
        assertEquals(1, h.getInt("currentStage"));
        assertEquals("Engine level 2 sets the top speed", 1000, s.stInt("maxSpeed"));
        assertEquals("the player spawns with the Armor hp", s.stInt("maxHp"), s.pv("hp"));
    }

    @Test
    public void b_aFallBringsTheBarsAndTheRespawnAtTheLastKey() throws Exception {
        int key = s.firstKey();
        // Standing one unit past the first key makes the key the respawn point: startY becomes its
        // depth, and IM2G byte 20 is saved as 0.
        s.setP("posY", s.depth(key) + 256);
        for (int i = 0; i < 100 && h.getInt("startY") != s.depth(key); i++) {
            Thread.sleep(20);
        }
        assertEquals("the key is the respawn point", s.depth(key), h.getInt("startY"));
        assertEquals("and the checkpoint", 0, s.bytes("IM2G")[20]);

        // 190 << 8 is x = 190 units; holding RIGHT from there for up to 3 s leads off the road's
        // side until fadeLevel rises.
        s.setP("posX", 190 << 8);
        h.keyDown(GameHarness.RIGHT);
        for (int i = 0; i < 150 && h.getInt("fadeLevel") == 0; i++) {
            Thread.sleep(20);
        }
        h.keyUp(GameHarness.RIGHT);
        assertTrue("off the road's side the player falls and the bars close", h.getInt("fadeLevel") > 0);
        // Waits up to 3 s for the bars to reopen; the player is then at the key's depth and the
        // key record's x.
        for (int i = 0; i < 150 && h.getInt("fadeLevel") != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("the bars reopen", 0, h.getInt("fadeLevel"));
        assertEquals("back at the key", s.depth(key), s.pv("posY"));
        assertEquals(((int[]) s.st("recordX"))[key], s.pv("posX"));
        assertEquals(13, h.getInt("currentScreen"));
    }

    @Test
    public void c_noHpOpensTheFailureDialogRetryGoesBackToTheCheckpointQuitToTheMenu() throws Exception {
        Object before = s.player();
        // 300 units ahead of the key, so the retry's return to the checkpoint can be measured.
        s.setP("posY", s.pv("posY") + (300 << 8));
        kill();
        h.press(GameHarness.SOFT_LEFT);
        h.waitUntilNot("blocked", 3000);
        assertNotSame("the stage was reloaded", before, s.player());
        // The gap is shifted down to whole units and must lie between 0 and 7.
        int gap = s.pv("posY") - s.depth(s.firstKey()) >> 8;
        assertTrue("at the checkpoint, where the key was passed: " + gap, gap >= 0 && gap < 8);
        assertEquals("with the hp it had there", s.pv("maxHealth"), s.pv("hp"));

        kill();
        // The second failure quits through the right soft key, back to screen 7.
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 10000);
    }

    @Test
    public void d_afterTheStageTheMenusOptionsStillDrawTheirRows() throws Exception {
        h.waitUntil("armed", 5000);
        h.select(69);
        h.waitForScreen(8, 5000);
        Thread.sleep(500);
        int[] px = h.screen();
        int drawn = 0;
        // Counts pixels in rows 115 to 204 that differ from the first pixel of row 115; more than
        // 1000 means the rows were drawn.
        for (int i = 115 * 240; i < 205 * 240; i++) {
            drawn += px[i] != px[115 * 240] ? 1 : 0;
        }
        assertTrue("the rows between the arrows", drawn > 1000);
    }

    /**
     * Deals damage equal to the player's current hp, with no source object, then waits for the
     * game to block and the dialog to settle.
     */
    private static void kill() throws Exception {
        Object p = s.player();
        java.lang.reflect.Method m = s.go.getDeclaredMethod("takeDamage", int.class, s.go);
        m.setAccessible(true);
        m.invoke(p, s.pv("hp"), null);
        h.waitUntil("blocked", 3000);
        Thread.sleep(300);
    }
}
