/*
 * Plays into stage 0 with file record stores, sets upgrade ranks, and moves the player past the
 * first key so that the game saves. It then restarts the program and checks that Continue brings
 * back the stage, the position and the upgrades.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A stage left after its checkpoint (the key) is offered again after the program starts anew:
 * Continue (92) resumes it there, with the upgrade levels that were saved.
 */
public class SaveContinueTest {

    @Test
    public void continueResumesAtTheSavedStageWithTheUpgrades() throws Exception {
        StageSteps.deleteSavedStores();
        GameHarness h = GameHarness.start("file");
        StageSteps s = new StageSteps(h);
        s.newGame();
        int[] ranks = {1, 0, 2, 0, 0, 3};
        System.arraycopy(ranks, 0, (int[]) h.get("levelRanks"), 0, 6);
        int key = s.firstKey();
        s.setP("posY", s.depth(key) + 256);
        // Polls for up to two seconds until byte 20 of the IM2G record reads 0, and only then
        // stops the game.
        for (int i = 0; i < 100 && s.bytes("IM2G")[20] != 0; i++) {
            Thread.sleep(20);
        }
        h.stop();
        Thread.sleep(500);

        h = GameHarness.start("file");
        s = new StageSteps(h);
        h.toMainMenu(false);
        assertEquals("the menu offers Continue", 92, h.selectedId());
        h.press(GameHarness.FIRE);
        s.waitForPlay();
        assertEquals(0, h.getInt("currentStage"));
        // Subtraction binds before >>, so the gap is (posY - depth) >> 8; the player must be 0 to
        // 7 units past the key.
        int gap = s.pv("posY") - s.depth(key) >> 8;
        assertTrue("at the checkpoint: " + gap, gap >= 0 && gap < 8);
        assertArrayEquals(ranks, (int[]) h.get("levelRanks"));
        assertEquals("Engine 1", 800, s.stInt("maxSpeed"));
        assertEquals("Armor 2", 300, s.stInt("maxHp"));
        assertEquals("Magnet 3", 300, s.stInt("magnetRange"));
        h.stop();
    }
}
