/*
 * Loads stage 0 straight from archive "/3" while the game sits at the main menu, then checks by
 * reflection how GameObject spawns records, sorts sprites, takes damage and saves and loads single
 * objects. Each rule test reloads the stage first, so it starts from freshly loaded data. Test e
 * then starts a new game from the menu and plays it with keys held. Because the tests run in name
 * order, e comes after the menu-based ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage play on one running game: the rules of the world objects first (at the main menu, on
 * stage 0 loaded from "/3"), then a stage started from the menu and played with a key held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagePlayTest {
    static GameHarness h;
    /**
     * Loaded through the game's own class loader, so the static fields read here belong to the
     * running game; a class loaded by another loader would have separate statics.
     */
    static Class<?> go;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        go = h.midlet.getClass().getClassLoader().loadClass("GameObject");
        h.toMainMenu(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void a_recordsSpawnByTypeAndSkipSpawnsLeavesTheSavedOnesOut() throws Exception {
        // With skipSpawns false, every record spawns its object.
        load(0, false);
        Object focus = st("focus");
        assertNotNull("the start record spawns the player", focus);
        assertEquals(20, iv(focus, "kind"));
        // The player, kind 20, comes from a record of type 3, and four static fields all point to
        // it.
        assertEquals("it is the start record's object", 3, types()[iv(focus, "levelRecord")]);
        for (String alias : new String[] {"primary", "currentObject", "cameraTarget", "player"}) {
            assertSame(alias, focus, st(alias));
        }
        // Each type-2 record is registered as a trigger and each type-5 record as a key. Type-8
        // records spawn kind 8, and type-4 records spawn kind 13.
        assertEquals("triggers registered", count(2), ((Number) st("triggerRecordCount")).intValue());
        assertEquals("keys registered", count(5), ((Number) st("keyRecordCount")).intValue());
        assertEquals("type-8 actors", count(8), actors(8));
        assertEquals("pickups", count(4), actors(13));
        assertTrue(actors(7) > 0);

        set("focus", null);
        load(0, true);
        assertNull("skipSpawns leaves the start record out", st("focus"));
        assertEquals("and the type-8 actors", 0, actors(8));
        assertEquals("the pickups not collected come back", count(4), actors(13));
        assertEquals("other actors spawn again", count(7), actors(7));
    }

    @Test
    public void b_sortSpritesOrdersByDepthNearestFirst() throws Exception {
        load(0, false);
        Object[] list = (Object[]) h.get("spriteObjects");
        // Four kind-7 objects are placed at (x, y) in whole units, and the camera target is moved
        // to x = 0.
        int[][] posXY = {{0, 300}, {50, 100}, {0, 200}, {10, 100}};
        for (int i = 0; i < posXY.length; i++) {
            list[i] = make(7, -1);
            seti(list[i], "posX", posXY[i][0] << 8);
            seti(list[i], "posY", posXY[i][1] << 8);
        }
        h.set("spriteCount", posXY.length);
        seti(st("cameraTarget"), "posX", 0);
        h.call("sortSprites", new Class<?>[0]);
        // Sorted by ascending posY, the tie at y = 100 is ordered by distance from the camera
        // target's x: 10 comes before 50, then 200 and 300.
        int[] expectedX = {10, 50, 0, 0};
        int[] expectedY = {100, 100, 200, 300};
        for (int i = 0; i < posXY.length; i++) {
            assertEquals(expectedY[i] << 8, iv(list[i], "posY"));
            assertEquals("equal depth: nearer the camera target's x first", expectedX[i] << 8, iv(list[i], "posX"));
        }
    }

    @Test
    public void c_damageLowersHpAndKillsAtZero() throws Exception {
        load(0, false);
        Object enemy = make(9, -1);
        // A kind-9 object starts with 2 hp and flag bit 32. The first hit leaves it active at 1
        // hp; the second brings it to 0, makes it inactive and queues it, so deadCount is 1.
        assertEquals(2, iv(enemy, "hp"));
        assertTrue("an enemy", (iv(enemy, "flags") & 32) != 0);
        damage(enemy, 1);
        assertEquals(1, iv(enemy, "hp"));
        assertTrue(bv(enemy, "active"));
        damage(enemy, 1);
        assertEquals(0, iv(enemy, "hp"));
        assertFalse("dead", bv(enemy, "active"));
        assertEquals("queued for removal", 1, ((Number) st("deadCount")).intValue());

        Object player = st("focus");
        int full = ((Number) st("maxHp")).intValue();
        assertEquals("the player spawns with maxHp", full, iv(player, "hp"));
        // The player's first 10-point hit counts; the second comes while it still flashes and is
        // ignored.
        damage(player, 10);
        assertEquals(full - 10, iv(player, "hp"));
        damage(player, 10);
        assertEquals("no second hit while it flashes", full - 10, iv(player, "hp"));
    }

    @Test
    public void d_saveAndLoadRoundTrip() throws Exception {
        load(0, false);
        // A real type-8 record is used, so both objects refer to a record that exists in the
        // loaded stage.
        int rec = first(8);
        Object a = make(8, rec);
        seti(a, "posX", 1234);
        seti(a, "posY", 99999);
        seti(a, "posZ", -512);
        seti(a, "hp", 3);
        seti(a, "timer", 77);
        byte[] buf = new byte[200];
        // save writes from offset 10: kind as a little-endian short at 10–11 and the record at
        // 12–13. load starts after that header at 14 and returns n - 4, so n includes the 4 header
        // bytes.
        int n = (Integer) method("save", byte[].class, int.class).invoke(a, buf, 10);
        assertEquals("header: kind", 8, (short) (buf[10] & 0xFF | buf[11] << 8));
        assertEquals("header: record", rec, (short) (buf[12] & 0xFF | buf[13] << 8));
        Object b = make(8, rec);
        assertEquals(n - 4, method("load", byte[].class, int.class).invoke(b, buf, 14));
        for (String f : new String[] {"posX", "posY", "posZ", "hp", "timer", "flags"}) {
            assertEquals(f, iv(a, f), iv(b, f));
        }

        Object player = st("focus");
        seti(player, "posY", 5000);
        set("itemCount", 3);
        n = (Integer) method("save", byte[].class, int.class).invoke(player, buf, 0);
        set("itemCount", 0);
        // Building an object from the player's kind and start record makes it the focus again.
        Object again = make(iv(player, "kind"), iv(player, "levelRecord"));
        assertSame("the start record's object is the player again", again, st("focus"));
        assertEquals(n - 4, method("load", byte[].class, int.class).invoke(again, buf, 4));
        assertEquals(5000, iv(again, "posY"));
        assertEquals(3, ((Number) st("itemCount")).intValue());
    }

    @Test
    public void e_newGamePlayerRunsAheadAndTheCameraFollows() throws Exception {
        // Item 66 starts a new game. UP and RIGHT are then held together for 1.5 s, and after
        // release the run must exceed 20 units, with the camera within 10 units of it.
        h.select(66);
        new StageSteps(h).waitForPlay();
        Object player = st("focus");
        int y0 = iv(player, "posY");
        int x0 = iv(player, "posX");
        int cam0 = h.getInt("cameraY");
        h.keyDown(GameHarness.UP);
        h.keyDown(GameHarness.RIGHT);
        Thread.sleep(1500);
        h.keyUp(GameHarness.RIGHT);
        h.keyUp(GameHarness.UP);
        Thread.sleep(300);
        int moved = iv(player, "posY") - y0 >> 8;
        assertTrue("the player runs ahead: " + moved, moved > 20);
        assertTrue("and to the right", iv(player, "posX") > x0);
        int followed = h.getInt("cameraY") - cam0 >> 8;
        assertTrue("the camera follows: " + followed + " of " + moved, Math.abs(followed - moved) < 10);
        assertEquals("still playing", 13, h.getInt("currentScreen"));
    }

    // ---- helpers ----

    static void load(int stage, boolean skipSpawns) throws Exception {
        // The steps run in this order: clear the level data, open the archive, load the stage,
        // close the archive.
        h.call("clearLevelData", new Class<?>[0]);
        h.call("openArchive", new Class<?>[] {String.class}, "/3");
        h.call("loadLevel", new Class<?>[] {int.class, boolean.class}, stage, skipSpawns);
        h.call("closeArchive", new Class<?>[0]);
    }

    static short[] types() throws Exception {
        return (short[]) st("recordTypes");
    }

    static int count(int type) throws Exception {
        int n = 0;
        for (short t : types()) {
            n += t == type ? 1 : 0;
        }
        return n;
    }

    static int first(int type) throws Exception {
        short[] t = types();
        for (int i = 0; i < t.length; i++) {
            if (t[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no record of type " + type);
    }

    static int actors(int kind) throws Exception {
        Object[] list = (Object[]) h.get("activeObjects");
        int n = 0;
        // Only the first actorCount slots are scanned, and null slots are skipped.
        for (int i = 0; i < h.getInt("actorCount"); i++) {
            n += list[i] != null && iv(list[i], "kind") == kind ? 1 : 0;
        }
        return n;
    }

    static Object make(int kind, int record) throws Exception {
        Constructor<?> c = go.getDeclaredConstructor(int.class, int.class, int.class, int.class);
        c.setAccessible(true);
        // The constructor takes four ints; kind and record are the second and third, and the first
        // and last stay fixed at -1 and 0.
        return c.newInstance(-1, kind, record, 0);
    }

    static void damage(Object o, int amount) throws Exception {
        // A null second argument means the damage has no source object.
        method("takeDamage", int.class, go).invoke(o, amount, null);
    }

    static Method method(String name, Class<?>... types) throws Exception {
        Method m = go.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    static Field field(String name) throws Exception {
        Field f = go.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Static fields are read and written with a null receiver; iv, bv and seti act on one object's
     * fields.
     */
    static Object st(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int iv(Object o, String name) throws Exception {
        return field(name).getInt(o);
    }

    static boolean bv(Object o, String name) throws Exception {
        return field(name).getBoolean(o);
    }

    static void seti(Object o, String name, int v) throws Exception {
        field(name).setInt(o, v);
    }
}
