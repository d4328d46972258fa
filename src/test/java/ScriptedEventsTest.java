/*
 * Starts one game, begins a new game through StageSteps, and fires stage 0's scripted sections by
 * setting the player's posY to the depth of the trigger record that each section is linked to. The
 * tests run in name order on that single game, reaching sections 0, 1, 2, 5, 3 and 4 in that
 * order, then section 6 in test j. Tests g, h and i call the puzzle, quick-time and hint routines
 * directly by reflection. The helpers at the end turn a section number into its trigger through
 * triggerRecords and recordLinks, and poll fields until a value arrives or a deadline passes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 0's scripted events, each started by placing the player at its trigger record: the
 * message ticker, the hint viewer, the cut-scenes, the quick-time event, the puzzle and an
 * enemy that drops in; then the rules of the puzzle, the quick-time event and the hint queue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedEventsTest {
    static GameHarness h;
    /**
     * StageSteps wraps the harness to read and write GameObject state, such as player fields (pv,
     * setP), static fields (st) and record depths.
     */
    static StageSteps s;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        s = new StageSteps(h);
        // A new game must be in play before any trigger can fire.
        s.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void a_aLongMessageScrollsInTheTicker() throws Exception {
        reach(0);
        waitFor("currentMessageId", 230, 2000);
        // flagCountA has to pass 40 while message 230 is up.
        assertTrue("shown at least as long as one pass", h.getInt("flagCountA") > 40);
        // messageY is read as the ticker's position along the line: it must fall within 400 ms as
        // the text scrolls left.
        int x = h.getInt("messageY");
        Thread.sleep(400);
        assertTrue("it scrolls left", h.getInt("messageY") < x);
    }

    @Test
    public void b_theHintViewerShowsTheQueueSelectGoesOnBackSkipsTheRest() throws Exception {
        reach(1);
        h.waitForScreen(17, 3000);
        // The queue holds pairs, so section 1 queues two hints, 11 and 14, each paired with 2.
        int[][] queue = (int[][]) h.get("history");
        assertArrayEquals(new int[] {11, 2}, queue[0]);
        assertArrayEquals(new int[] {14, 2}, queue[1]);
        assertEquals(2, h.getInt("historySize"));
        Thread.sleep(300);
        h.press(GameHarness.FIRE);
        // FIRE moves listIndex from 0 to 1; the right soft key then drops the whole queue, setting
        // history to null, and play resumes on screen 13.
        assertEquals("select shows the next hint", 1, h.getInt("listIndex"));
        h.press(GameHarness.SOFT_RIGHT);
        assertNull("back skips the rest", h.get("history"));
        h.waitForScreen(13, 3000);
    }

    @Test
    public void c_aSkippableCutSceneLetterboxesLooksAtTheGuardAndTheRightSoftKeySkipsIt() throws Exception {
        reach(2);
        // fadingIn marks the cut-scene as running; its caption is message 231.
        h.waitUntil("fadingIn", 2000);
        assertEquals("its caption", 231, h.getInt("currentMessageId"));
        assertTrue((Boolean) s.st("cutsceneSkippable"));
        // Waiting for clipMargin to reach 40 gives the letterbox time to close before the camera
        // is checked.
        waitAtLeast("clipMargin", 40, 2000);
        assertEquals("the camera looks at the guard", ((Number) h.get("followIndex")).intValue(), guard());
        h.press(GameHarness.SOFT_RIGHT);
        // Skipping clears fadingIn within 1 s, and after a short pause the camera target is the
        // player object again.
        h.waitUntilNot("fadingIn", 1000);
        Thread.sleep(300);
        assertSame("the camera follows the player again", s.player(), h.get("followTarget"));
        assertEquals(13, h.getInt("currentScreen"));
    }

    @Test
    public void d_aCutSceneWithoutSkipEndsByItself() throws Exception {
        reach(5);
        h.waitUntil("fadingIn", 2000);
        assertFalse((Boolean) s.st("cutsceneSkippable"));
        waitAtLeast("clipMargin", 40, 2000);
        // Section 5's cut-scene is not skippable, so the right soft key leaves fadingIn set and
        // the scene runs out within 4 s.
        h.press(GameHarness.SOFT_RIGHT);
        assertTrue("no skip", (Boolean) h.get("fadingIn"));
        h.waitUntilNot("fadingIn", 4000);
    }

    @Test
    public void e_aQuickTimeEventIsWonByPressingItsKeyAndLostByIdlingWhichHurts() throws Exception {
        int hp = s.pv("hp");
        reach(3);
        waitQte(true);
        // FIRE is pressed up to 15 times, stopping as soon as the event is no longer active.
        for (int i = 0; i < 15 && qteActive(); i++) {
            h.press(GameHarness.FIRE);
        }
        assertFalse(qteActive());
        assertTrue("success", (Boolean) h.call("isQteSucceeded", new Class<?>[0]));
        Thread.sleep(200);
        // A lost event costs at least 50 hp, so hp staying above that limit shows the win did no
        // such damage.
        assertTrue("not its damage", s.pv("hp") > hp - 50);

        // Positions carry 8 fractional bits, so this puts the player 200 whole units before the
        // trigger; the pause lets the game see it there before the trigger is re-armed.
        s.setP("posY", s.depth(trigger(3)) - (200 << 8));
        Thread.sleep(200);
        ((boolean[]) s.st("triggerRun"))[place(3)] = false;
        hp = s.pv("hp");
        reach(3);
        waitQte(true);
        // No key is pressed between becoming active and ending, so the event is lost.
        waitQte(false);
        assertFalse("idling fails", (Boolean) h.call("isQteSucceeded", new Class<?>[0]));
        Thread.sleep(200);
        assertTrue("the failure hurts", s.pv("hp") <= hp - 50);
    }

    @Test
    public void f_thePuzzleOpensWithItsHintsRotatesReturnsFromPauseAndIsWonThenLost() throws Exception {
        reach(4);
        // The puzzle screen 16 appears first, then hint screen 17 with hints starting at 195; FIRE
        // goes through them until 16 returns.
        h.waitForScreen(16, 3000);
        h.waitForScreen(17, 3000);
        assertEquals("hints 195..197 first", 195, ((int[][]) h.get("history"))[0][0]);
        s.pressUntil(GameHarness.FIRE, 16, 5);
        // The puzzle starts with 30 energy.
        assertEquals(30, h.getInt("energy"));

        // The left soft key pauses to screen 10, and the right soft key resumes the puzzle on
        // screen 16.
        h.press(GameHarness.SOFT_LEFT);
        h.waitForScreen(10, 3000);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(16, 3000);

        // copy keeps a snapshot, while board is read again after the press through the same
        // reference.
        int[][] board = board();
        int[][] before = copy(board);
        // One turn rotates the top-left 2x2 block clockwise: [0][0]→[0][1]→[1][1]→[1][0]→[0][0],
        // and energy drops from 30 to 29.
        h.press(GameHarness.FIRE);
        assertEquals("a turn costs one", 29, h.getInt("energy"));
        assertEquals("clockwise: top left goes to top right", before[0][0], board[0][1]);
        assertEquals(before[0][1], board[1][1]);
        assertEquals(before[1][1], board[1][0]);
        assertEquals(before[1][0], board[0][0]);
        // barNumerator is the puzzle's time bar and must fall within 300 ms.
        int time = h.getInt("barNumerator");
        Thread.sleep(300);
        assertTrue("the time runs down", h.getInt("barNumerator") < time);

        // one turn of the top-left block from solved: turning it back wins
        board[1][1] = 0;
        // The four writes set the solved centre; the next four undo one clockwise turn by hand, so
        // [0][1] now holds the 0 that belongs at [1][1], and the next turn puts it back.
        board[1][2] = 1;
        board[2][1] = 2;
        board[2][2] = 3;
        int t = board[0][0];
        board[0][0] = board[0][1];
        board[0][1] = board[1][1];
        board[1][1] = board[1][0];
        board[1][0] = t;
        h.press(GameHarness.FIRE);
        h.waitForScreen(13, 3000);
        assertEquals("the win message", 232, h.getInt("currentMessageId"));

        ((boolean[]) s.st("triggerRun"))[place(4)] = false;
        s.setP("posY", s.depth(trigger(4)) - (200 << 8));
        Thread.sleep(200);
        reach(4);
        h.waitForScreen(16, 3000);
        Thread.sleep(300);
        // On the second visit no hint screen follows, so 300 ms later the game is still on 16.
        assertEquals("no hints the second time", 16, h.getInt("currentScreen"));
        // With energy at 1, a single turn uses the last of it, and the lose message 233 follows.
        h.set("energy", 1);
        h.press(GameHarness.FIRE);
        h.waitForScreen(13, 3000);
        assertEquals("out of turns: the lose message", 233, h.getInt("currentMessageId"));
    }

    @Test
    public void g_puzzleRulesShuffleKeepsTheTilesAndIsSolvedReadsTheCentre() throws Exception {
        int[] tiles = {4, 0, 9, 13};
        // The (Object) cast passes the int[] as the one argument rather than spreading it as
        // varargs.
        int[] shuffled = (int[]) h.call("shuffle", new Class<?>[] {int[].class}, (Object) tiles);
        assertArrayEquals("the input is kept", new int[] {4, 0, 9, 13}, tiles);
        int[] sorted = shuffled.clone();
        Arrays.sort(sorted);
        // Sorting both arrays shows that the shuffle keeps the same four tiles.
        assertArrayEquals("the same tiles", new int[] {0, 4, 9, 13}, sorted);

        // board is static, so get and set use a null receiver; the old board is restored at the
        // end so later tests see the game's own board.
        Field f = field(h.game, "board");
        Object old = f.get(null);
        int[][] b = new int[4][4];
        // isSolved reads only the centre cells; with 0, 1, 2 and 3 at [1][1], [1][2], [2][1] and
        // [2][2] it is true, and swapping the last two makes it false.
        b[1][1] = 0;
        b[1][2] = 1;
        b[2][1] = 2;
        b[2][2] = 3;
        f.set(null, b);
        assertTrue((Boolean) h.call("isSolved", new Class<?>[0]));
        b[2][2] = 2;
        b[2][1] = 3;
        assertFalse((Boolean) h.call("isSolved", new Class<?>[0]));
        f.set(null, old);
    }

    @Test
    public void h_qteRulesPressesFillIdlingDrainsAndTheTimerRunsOut() throws Exception {
        Class<?>[] types = {int.class, int.class, int.class, int.class, int.class};
        // The five int arguments are passed unchanged to startQte. The assertions show that idling
        // lowers qteProgressFixed, a FIRE press raises it, and this first event ends lost with
        // qteProgress at 0.
        h.call("startQte", types, 5, 10, 5, 30, 200);
        int start = h.getInt("qteProgressFixed");
        Thread.sleep(300);
        assertTrue("idling drains", h.getInt("qteProgressFixed") < start);
        int low = h.getInt("qteProgressFixed");
        h.press(GameHarness.FIRE);
        assertTrue("a press fills", h.getInt("qteProgressFixed") > low);
        waitQte(false);
        assertFalse((Boolean) h.call("isQteSucceeded", new Class<?>[0]));
        assertEquals("drained to empty", 0, h.getInt("qteProgress"));

        // Only the first and fourth arguments differ here (8 and 10). The event ends lost while
        // qteProgressFixed is still above 0, which the assertions read as running out of time.
        h.call("startQte", types, 8, 10, 5, 10, 200);
        waitQte(false);
        assertFalse("out of time", (Boolean) h.call("isQteSucceeded", new Class<?>[0]));
        assertTrue("before it drained", h.getInt("qteProgressFixed") > 0);
    }

    @Test
    public void i_hintRulesEntriesQueueInOrderBehindWhatIsQueued() throws Exception {
        // runEntry is static, so it is invoked with a null receiver. Its short[] holds id pairs:
        // {8,0} queues one hint and {9,1,10,2} queues two, all three in call order.
        Method run = s.go.getDeclaredMethod("runEntry", int.class, short[].class);
        run.setAccessible(true);
        run.invoke(null, 7, new short[] {8, 0});
        run.invoke(null, 7, new short[] {9, 1, 10, 2});
        int[][] queue = (int[][]) h.get("history");
        assertEquals(3, h.getInt("historySize"));
        assertArrayEquals(new int[] {8, 0}, queue[0]);
        assertArrayEquals(new int[] {9, 1}, queue[1]);
        assertArrayEquals(new int[] {10, 2}, queue[2]);
        h.waitForScreen(17, 3000);
        // Going through all three hints with FIRE back to screen 13 empties the queue.
        s.pressUntil(GameHarness.FIRE, 13, 5);
        assertEquals(0, h.getInt("historySize"));
    }

    @Test
    public void j_anObjectEntryDropsAnEnemyInAheadThatMovesAndCanBeShot() throws Exception {
        // The enemy is found by the level record that section 6's entry names.
        int rec = ((short[][][]) s.st("stageParams"))[6][0][1];
        reach(6);
        Object enemy = null;
        // Polls up to 100 times, 20 ms apart, scanning the active objects for one with that
        // record; the ternary keeps the last match found.
        for (int i = 0; i < 100 && enemy == null; i++) {
            Thread.sleep(20);
            Object[] list = (Object[]) h.get("activeObjects");
            for (int j = 0; j < h.getInt("actorCount"); j++) {
                enemy = list[j] != null && s.iv(list[j], "levelRecord") == rec ? list[j] : enemy;
            }
        }
        assertTrue("it appears", enemy != null);
        assertEquals(0x66, s.iv(enemy, "kind"));
        // The enemy must spawn ahead of the player, at a larger posY, then drop as its posZ falls.
        assertTrue("ahead of the player", s.iv(enemy, "posY") > s.pv("posY"));
        int z = s.iv(enemy, "posZ");
        Thread.sleep(300);
        assertTrue("it drops", s.iv(enemy, "posZ") < z);
        // Up to 10 shots are fired until hits counts one.
        for (int i = 0; i < 10 && s.iv(enemy, "hits") == 0; i++) {
            h.press(GameHarness.FIRE);
        }
        assertTrue("a shot hits it", s.iv(enemy, "hits") > 0);
    }

    // ---- helpers ----

    /** The trigger record (in level record order) whose link names section n. */
    static int trigger(int section) throws Exception {
        return ((short[]) s.st("triggerRecords"))[place(section)];
    }

    /**
     * Searches only the first triggerRecordCount entries of triggerRecords for a record whose link
     * equals the section. It returns the index into triggerRecords, which also indexes triggerRun,
     * and fails the test if no trigger matches.
     */
    static int place(int section) throws Exception {
        short[] triggers = (short[]) s.st("triggerRecords");
        short[] links = (short[]) s.st("recordLinks");
        for (int i = 0; i < s.stInt("triggerRecordCount"); i++) {
            if (links[triggers[i]] == section) {
                return i;
            }
        }
        throw new AssertionError("no trigger for section " + section);
    }

    /** Places the player at the trigger of section n. */
    static void reach(int section) throws Exception {
        // 256 is one whole unit, so the player stands just past the trigger's depth.
        s.setP("posY", s.depth(trigger(section)) + 256);
    }

    /** The enemy record the cut-scene's camera entry names. */
    static int guard() throws Exception {
        // The cut-scene of section 2 has its camera entry at stageParams[2][1].
        return ((short[][][]) s.st("stageParams"))[2][1][0];
    }

    static boolean qteActive() throws Exception {
        return (Boolean) h.call("isQteActive", new Class<?>[0]);
    }

    static void waitQte(boolean active) throws Exception {
        // Polls up to 500 times, 20 ms apart, about 10 s in all, and then asserts, so a timeout
        // fails with both states shown.
        for (int i = 0; i < 500 && qteActive() != active; i++) {
            Thread.sleep(20);
        }
        assertEquals(active, qteActive());
    }

    static void waitFor(String name, int value, long ms) throws Exception {
        // The final assertion runs after the deadline, so a timeout reports the field's last
        // value.
        long end = System.currentTimeMillis() + ms;
        while (h.getInt(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, h.getInt(name));
    }

    static void waitAtLeast(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (h.getInt(name) < value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(name, h.getInt(name) >= value);
    }

    static int[][] board() throws Exception {
        return (int[][]) h.get("board");
    }

    static int[][] copy(int[][] b) {
        // Each row is cloned, because cloning only the outer array would share the rows with the
        // live board.
        int[][] c = new int[b.length][];
        for (int i = 0; i < b.length; i++) {
            c[i] = b[i].clone();
        }
        return c;
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
