import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An extra stage (main menu item 176, screen 22) scores the targets hit; its end shows the score,
 * leaving records the best in IM2S, screen 22 shows it, and it is still there after a restart.
 */
public class SpecialStageTest {

    @Test
    public void aSpecialStageRecordsItsBestScore() throws Exception {
        // The stores are deleted and "file" is passed, so the best score starts empty and survives
        // the restart below.
        StageSteps.deleteSavedStores();
        GameHarness h = GameHarness.start("file");
        StageSteps s = new StageSteps(h);
        h.toMainMenu(false);
        h.set("highestStage", (byte) 8); // the game was finished: the extra stages are open
        // Saved so that the menu, once reentered, offers item 176.
        h.call("saveGame", new Class<?>[0]);
        StageSteps.reenterMenu(h);
        h.select(176);
        h.waitForScreen(22, 5000);
        h.press(GameHarness.FIRE);
        h.waitForScreen(21, 5000);
        h.select(169);
        s.waitForPlay();
        assertEquals(8, h.getInt("currentStage"));

        Object target = null;
        Object[] actors = (Object[]) h.get("activeObjects");
        for (int i = 0; i < h.getInt("actorCount"); i++) {
            if (actors[i] != null && s.iv(actors[i], "kind") == 7) {
                target = actors[i];
            }
        }
        s.setP("posY", s.iv(target, "posY") - (150 << 8));
        // damageTable[0] holds the score. Up to 10 shots, 0.5 s apart.
        for (int i = 0; i < 10 && ((short[]) h.get("damageTable"))[0] == 0; i++) {
            h.press(GameHarness.FIRE);
            Thread.sleep(500);
        }
        assertEquals("the player's shot hits the target and scores", 100, ((short[]) h.get("damageTable"))[0]);
        s.setP("posY", s.depth(s.endTrigger()));
        h.waitUntil("blocked", 3000);
        Thread.sleep(300);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 10000);
        byte[] best = h.record("IM2S");
        assertEquals(8, best.length);
        // Two bytes, low byte first: 100 is stored as 100, 0.
        assertEquals("the best score of extra stage 1", 100, best[0] & 0xFF | best[1] << 8);

        h.select(176);
        h.waitForScreen(22, 5000);
        assertEquals("screen 22 shows it", 100, ((short[]) h.get("bestTimes"))[0]);
        h.stop();
        Thread.sleep(500);

        h = GameHarness.start("file");
        // Only startup has run by screen 4, so bestTimes comes from the saved record.
        h.waitForScreen(4, 20000);
        assertEquals("read back after a restart", 100, ((short[]) h.get("bestTimes"))[0]);
        h.stop();
    }
}
