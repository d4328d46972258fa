import java.lang.reflect.Field;

/**
 * Steps the stage-outcome tests share: waiting for a stage to load and start, reading and setting
 * GameObject's statics and the player's fields, and the level records the outcomes hang on.
 */
final class StageSteps {
    final GameHarness h;
    final Class<?> go;

    StageSteps(GameHarness h) throws Exception {
        this.h = h;
        // Loaded through the midlet's own class loader, so the statics read and set are those of
        // the running game.
        this.go = h.midlet.getClass().getClassLoader().loadClass("GameObject");
    }

    /** From the start of the game: New game, then play in its first stage. */
    void newGame() throws Exception {
        h.toMainMenu(false);
        h.select(66);
        waitForPlay();
    }

    /** From a menu choice that starts a stage: waits for the loading screen, then starts play. */
    void waitForPlay() throws Exception {
        h.waitForScreen(5, 10000);
        long end = System.currentTimeMillis() + 60000;
        // Lets a stale "ended" from before this load clear first; otherwise the loop below could
        // pass at once.
        h.waitUntilNot("ended", 5000);
        // Both must hold: loading has ended and loadStepLimit is 358. The 60 s limit includes the
        // wait above.
        while (!((Boolean) h.get("ended")).booleanValue() || h.getInt("loadStepLimit") != 358) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the stage did not load");
            }
            Thread.sleep(20);
        }
        h.press(GameHarness.FIRE);
        h.waitForScreen(13, 10000);
        Thread.sleep(300);
    }

    Object st(String name) throws Exception {
        return field(name).get(null);
    }

    int stInt(String name) throws Exception {
        return ((Number) st(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    Object player() throws Exception {
        return st("focus");
    }

    int pv(String name) throws Exception {
        return iv(player(), name);
    }

    int iv(Object o, String name) throws Exception {
        // Field.getInt widens byte, short and char fields; long, float or boolean fields throw.
        return field(name).getInt(o);
    }

    void setP(String name, int value) throws Exception {
        field(name).setInt(player(), value);
    }

    /** Depth (8.8) of level record rec. */
    int depth(int rec) throws Exception {
        // 8.8 fixed point, for example 0x0280 is 2.5.
        return ((int[]) st("recordY"))[rec];
    }

    /** The stage's end trigger: the last trigger record registered. */
    int endTrigger() throws Exception {
        // Throws when no trigger record is registered (count 0).
        return ((short[]) st("triggerRecords"))[stInt("triggerRecordCount") - 1];
    }

    /** The stage's first key record (a respawn point). */
    int firstKey() throws Exception {
        return ((short[]) st("keyRecords"))[0];
    }

    /** The unsigned bytes of a record store, or null. */
    int[] bytes(String store) throws Exception {
        byte[] b = h.record(store);
        if (b == null) {
            return null;
        }
        int[] u = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            u[i] = b[i];
        }
        return u;
    }

    /** Presses keyCode until the game shows screen (at most n presses). */
    void pressUntil(int keyCode, int screen, int n) throws Exception {
        // Stops as soon as the screen shows. The final wait still fails after 3 s if it never
        // does.
        for (int i = 0; i < n && h.getInt("currentScreen") != screen; i++) {
            h.press(keyCode);
            Thread.sleep(150);
        }
        h.waitForScreen(screen, 3000);
    }

    /** Leaves the main menu for the options and comes back, so the menu reads the save again. */
    static void reenterMenu(GameHarness h) throws Exception {
        h.select(69);
        h.waitForScreen(8, 5000);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
        h.waitUntil("armed", 5000);
    }

    /** Deletes the record stores that "file" keeps, so a test starts from a first run. */
    static void deleteSavedStores() {
        // Removes the whole MicroEmulator folder in the home directory, not only this game's
        // stores.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        // A failed deletion is ignored.
        f.delete();
    }

    private Field field(String name) throws Exception {
        // Finds only fields declared on GameObject itself; an unknown name throws
        // NoSuchFieldException.
        Field f = go.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
