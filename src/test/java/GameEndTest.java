/*
 * Drives one game from the main menu through a save that opens stage 7, into play, onto its end
 * trigger, and through the screens that follow, checking which flags each step sets or clears. The
 * test starts its own game and stops it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clearing stage 7 ends the game: credits (14), screens 26, 24 and 23, then the main menu. */
public class GameEndTest {

    @Test
    public void clearingStage7LeadsThroughTheCreditsBackToTheMenu() throws Exception {
        GameHarness h = GameHarness.start();
        StageSteps s = new StageSteps(h);
        h.toMainMenu(false);
        // The value is saved and then read again by reentering the menu, so the level select
        // offers stage 7.
        h.set("highestStage", (byte) 7); // stages 0..7 are open in the level select
        h.call("saveGame", new Class<?>[0]);
        StageSteps.reenterMenu(h);
        h.select(76);
        h.waitForScreen(15, 5000);
        h.select(64);
        h.waitForScreen(21, 5000);
        h.select(169);
        s.waitForPlay();
        assertEquals(7, h.getInt("currentStage"));

        // Placing the player at the end trigger's depth is what clears the stage.
        s.setP("posY", s.depth(s.endTrigger()));
        h.waitUntil("stageCleared", 3000);
        // FIRE is pressed only after endTimer reaches 24.
        while (h.getInt("endTimer") < 24) {
            Thread.sleep(20);
        }
        h.press(GameHarness.FIRE);
        assertTrue((Boolean) h.get("finalStageReached"));
        h.waitForScreen(17, 10000);
        s.pressUntil(GameHarness.FIRE, 18, 6);
        h.press(GameHarness.FIRE);
        h.answer(true);
        h.waitForScreen(14, 10000);
        // Finishing stage 7 sets currentStage back to 0 and sets canContinue, which stays set
        // until screen 26 is left.
        assertEquals(0, h.getInt("currentStage"));
        assertTrue((Boolean) h.get("canContinue"));
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(26, 5000);
        h.press(GameHarness.SOFT_LEFT);
        h.waitForScreen(24, 5000);
        assertFalse("cleared on leaving 26", (Boolean) h.get("canContinue"));
        h.press(GameHarness.SOFT_LEFT);
        h.waitForScreen(23, 5000);
        h.press(GameHarness.SOFT_LEFT);
        h.waitForScreen(7, 5000);
        assertFalse("cleared on leaving 23", (Boolean) h.get("finalStageReached"));
        h.stop();
    }
}
