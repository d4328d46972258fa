/*
 * Runs three tests in name order on one game started at the main menu, sharing its static state.
 * Each test sets the fields it needs through the harness, calls a GameCanvas method by reflection
 * and reads the fields back. a_ sets levelRanks back to zeros when it is done, and route() cancels
 * each screen change that advanceStage asks for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of progress, on one game at the main menu: applyUpgrades' tables, the IM2G round
 * trip, and where advanceStage goes after each stage (last, as it starts a screen change).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressRulesTest {
    /**
     * Shared by all three tests; started once in start() and stopped in stop().
     */
    static GameHarness h;
    static StageSteps s;
    static final Class<?>[] NONE = new Class<?>[0];

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        s = new StageSteps(h);
        h.toMainMenu(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void a_applyUpgradesTurnsEachLevelIntoItsTableEntry() throws Exception {
        // Each rank goes to the stat at the same index in stats, so rank 3 gives maxSpeed 1200,
        // rank 2 gives itemCapacity 75, rank 1 gives maxHp 250 and rank 0 gives accelFrames 32.
        System.arraycopy(new int[] {3, 2, 1, 0, 1, 2}, 0, (int[]) h.get("levelRanks"), 0, 6);
        h.call("applyUpgrades", NONE);
        String[] stats = {"maxSpeed", "itemCapacity", "maxHp", "accelFrames", "shotPower", "magnetRange"};
        int[] expected = {1200, 75, 250, 32, 400, 250};
        for (int i = 0; i < stats.length; i++) {
            assertEquals(stats[i], expected[i], s.stInt(stats[i]));
        }
        // Loading level 0 of /3 builds a new player, whose maxHealth must come from the upgraded
        // maxHp.
        h.call("clearLevelData", NONE);
        h.call("openArchive", new Class<?>[] {String.class}, "/3");
        h.call("loadLevel", new Class<?>[] {int.class, boolean.class}, 0, false);
        h.call("closeArchive", NONE);
        assertEquals("the player spawns with them", 250, s.pv("maxHealth"));
        // Sets the ranks back to zero so that later tests start with no upgrades.
        System.arraycopy(new int[6], 0, (int[]) h.get("levelRanks"), 0, 6);
    }

    @Test
    public void b_progressRoundTripsThroughIM2G() throws Exception {
        int[] ranks = {1, 2, 3, 0, 1, 2};
        System.arraycopy(ranks, 0, (int[]) h.get("levelRanks"), 0, 6);
        h.set("currentStage", 5);
        h.set("highestStage", (byte) 6);
        h.set("bonusRound", true);
        h.set("upgradePoints", 4);
        h.set("progress", 1234);
        h.call("saveGame", NONE);
        // The IM2G record is 30 bytes, read back through the game's own reader.
        assertEquals(30, h.record("IM2G").length);

        System.arraycopy(new int[6], 0, (int[]) h.get("levelRanks"), 0, 6);
        h.set("currentStage", 0);
        h.set("highestStage", (byte) 0);
        h.set("bonusRound", false);
        h.set("upgradePoints", 0);
        h.set("progress", 0);
        // Every field was zeroed first, so each value read back must come from the record.
        h.call("loadGame", NONE);
        assertArrayEquals(ranks, (int[]) h.get("levelRanks"));
        assertEquals(5, h.getInt("currentStage"));
        assertEquals(6, h.getInt("highestStage"));
        assertTrue((Boolean) h.get("bonusRound"));
        assertEquals(4, h.getInt("upgradePoints"));
        assertEquals(1234, h.getInt("progress"));
        assertEquals("no checkpoint saved off screen 13", -1, h.getInt("checkpointState"));
    }

    @Test
    public void c_advanceStageRoutesEachStage() throws Exception {
        h.set("highestStage", (byte) 3);
        route(1);
        assertEquals("stages 0..2: straight to play", 13, h.getInt("targetScreen"));
        assertFalse((Boolean) h.get("bonusRound"));
        route(3);
        assertEquals("stage 3: play", 13, h.getInt("targetScreen"));
        assertTrue("with the bonus round", (Boolean) h.get("bonusRound"));
        route(5);
        assertEquals("stages 4..7: the mode select", 21, h.getInt("targetScreen"));
        h.set("highestStage", (byte) 8);
        route(2);
        assertEquals("every stage once the game is finished", 21, h.getInt("targetScreen"));
        route(8);
        assertEquals("after stage 7: the credits", 14, h.getInt("targetScreen"));
        assertEquals(0, h.getInt("currentStage"));
        assertTrue((Boolean) h.get("canContinue"));
    }

    /** Calls advanceStage as the stage before it was cleared, and keeps the screen where it is. */
    private static void route(int stage) throws Exception {
        h.set("currentStage", stage);
        h.call("advanceStage", NONE);
        // Clearing stateChangePending after each call keeps the screen where it is, so the next
        // route starts from the same menu while targetScreen still shows where the game would go.
        h.set("stateChangePending", false);
    }
}
