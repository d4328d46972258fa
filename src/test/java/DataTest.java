/*
 * Starts one game in the emulator for the whole class and drives GameCanvas's static loaders and
 * the game's Sprite objects by reflection, because they live in the emulator's class loader.
 * call() finds an instance method by name and argument fit, and game() finds a static GameCanvas
 * method by exact signature; both go through invoke(). sprite() loads from whichever archive
 * open() selected last, so each open must come before the sprites read from it. The three tests
 * share the one running game and its static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped data files read back through GameCanvas's own readers, and the bitmap font's and
 * frames' rules, on sprites loaded by the game inside the emulator.
 */
public class DataTest {
    /** Frames each /7 sprite needs: {id, frames}. */
    private static final int[][] FRAMES = {{15, 6}, {29, 11}, {51, 9}, {54, 19}, {56, 18}, {59, 5}, {60, 7},
        {61, 7}, {62, 111}, {67, 27}, {68, 2}, {70, 1}, {71, 1}, {75, 6}};

    /**
     * Started once for the class in start() and shared by all three tests, then stopped in stop().
     */
    private static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        h.waitForScreen(4, 30000); // splash and loading done: question 39
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Picks the first method declared on the target's own class whose name and argument count
     * match and whose parameters accept the arguments; inherited methods are not searched. A null
     * argument fits any parameter, and a primitive parameter takes any argument, so the boxed
     * value is only checked when the handle is invoked.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Class<?>[] types = m.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < args.length; i++) {
                    fits &= args[i] == null || types[i].isPrimitive() || types[i].isInstance(args[i]);
                    fits &= !(types[i] == short[].class && args[i] instanceof String);
                }
                if (fits) {
                    return invoke(m, target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls m through a method handle: core reflection, after 15 calls of one method, makes an
     * accessor class that the emulator's class loader cannot load.
     */
    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        // With the accessible flag set, unreflect gives a handle that calls the game's non-public
        // methods without an access check from this class.
        m.setAccessible(true);
        MethodHandle mh = MethodHandles.lookup().unreflect(m);
        // Instance methods get their receiver bound in, so the handle takes only the arguments;
        // static methods are called with the arguments alone.
        if (target != null) {
            mh = mh.bindTo(target);
        }
        try {
            return mh.invokeWithArguments(args);
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    /**
     * Looks up static GameCanvas methods by exact parameter types, so the overload is chosen by
     * signature and not by the matching that call() does.
     */
    private Object game(String name, Class<?>[] types, Object... args) throws Exception {
        return invoke(h.game.getDeclaredMethod(name, types), null, args);
    }

    /**
     * Loads sprite id from the archive that open() selected last; the other three arguments are
     * the same for every sprite here.
     */
    private Object sprite(int id) throws Exception {
        return game("loadSprite", new Class<?>[] {int.class, int.class, boolean.class, boolean.class}, id, 1, true,
                false);
    }

    private void open(String name) throws Exception {
        game("openArchive", new Class<?>[] {String.class}, name);
    }

    @Test
    public void everyEntryTheCodeAsksForReadsBack() throws Exception {
        Class<?>[] oneInt = {int.class};
        open("/1");
        int[] sin = (int[]) game("readArchiveObject", oneInt, 0);
        int[] sqrt = (int[]) game("readArchiveObject", oneInt, 1);
        assertEquals(65, sin.length);
        assertEquals(256, sin[64]);
        // The root entries keep four fraction bits, so shifting right by 4 leaves the whole root:
        // 2 for 4, and 15 for 255, since 15*15 = 225 <= 255 < 256.
        assertEquals(2, sqrt[4] >> 4);
        assertEquals(15, sqrt[255] >> 4);

        open("/7");
        // Each of sprites 0 to 75 in /7 must load with at least one frame; FRAMES then raises that
        // floor for the sprites that need more.
        for (int id = 0; id < 76; id++) {
            assertTrue("sprite " + id, (Integer) call(sprite(id), "getFrameCount") >= 1);
        }
        for (int[] need : FRAMES) {
            assertTrue("frames of sprite " + need[0], (Integer) call(sprite(need[0]), "getFrameCount") >= need[1]);
        }
        open("/8");
        assertEquals(1, call(sprite(0), "getFrameCount"));
        // This sprite is checked through frameCount with argument 0, not through getFrameCount.
        assertEquals(5, call(sprite(1), "frameCount", 0));
        assertEquals(2, call(sprite(2), "getFrameCount"));
        open("/9");
        // Segment 0 of /9 is raw PNG bytes that MIDP's Image decodes by itself, giving an image 24
        // pixels wide.
        byte[] png = (byte[]) game("loadSegment", oneInt, 0);
        assertEquals(24, Image.createImage(png, 0, png.length).getWidth());
        open("/2");
        assertEquals(128, ((short[]) game("readArchiveObject", oneInt, 0)).length);
        assertEquals(95, call(sprite(1), "getFrameCount"));
        assertEquals(95, call(sprite(2), "getFrameCount"));

        // "/EN" was read by the splash, "/0" by the loading screen
        game("loadStringTable", new Class<?>[] {String.class}, "/0");
        // loadStringTable sets stringCount, and 256 entries means ids 0 to 255.
        assertEquals(256, h.getInt("stringCount"));
        for (int i = 0; i < 256; i++) {
            String s = (String) game("getText", oneInt, i);
            assertFalse("text " + i, s == null || s.length() == 0);
            // Only printable ASCII and '\n' are allowed, and no string may keep a numbered
            // placeholder such as %s1.
            assertTrue("text " + i + " is ASCII", s.matches("[\\x20-\\x7e\\n]+"));
            assertFalse("text " + i + " has no %s1..", s.matches("(?s).*%s[1-9].*"));
            // getText and getString must agree for ids 0 to 254; id 255 is read only through
            // getText.
            if (i < 255) {
                assertEquals(s, game("getString", oneInt, i));
            }
        }
        assertEquals("Yes", game("getText", oneInt, 20));
        assertEquals("No", game("getString", oneInt, 21));
    }

    @Test
    public void fontWrapsMeasuresAndDrawsWithAnchors() throws Exception {
        Object font = Array.get(h.get("fonts"), 1);
        // One line's pitch is the glyph height plus the gap that follows it.
        int line = (Integer) call(font, "getLineHeight") + (Integer) call(font, "getLineSpacing");
        // measureText's result is read from Sprite's static textWidth and textHeight after each
        // call, not from a return value; the null second argument fits whatever type that
        // parameter has.
        call(font, "measureText", "ab", null);
        int ab = ((Number) h.get("Sprite", "textWidth")).intValue();
        call(font, "measureText", "cd ab\nab", null);
        int cdab = ((Number) h.get("Sprite", "textWidth")).intValue();
        assertTrue(cdab > ab);
        // Two lines measure 2*(height+spacing) - spacing, because the gap sits between lines and
        // not after the last one: with height 10 and spacing 2 the block is 22.
        assertEquals(2 * line - (Integer) call(font, "getLineSpacing"), ((Number) h.get("Sprite", "textHeight")).intValue());

        // a word that does not fit moves to the next line; '\n' always breaks
        short[] lines = (short[]) call(font, "layoutText", "cd ab ab", cdab, false);
        // lines[0] is the line count, and lines[2] and lines[5] hold the widths of the first and
        // second lines. A limit of exactly cdab lets "cd ab" stay whole, so only the last "ab"
        // moves down.
        assertEquals(2, lines[0]);
        assertEquals(cdab, lines[2]);
        assertEquals(ab, lines[5]);
        // With room to spare, the two '\n' alone make three lines.
        assertEquals(3, ((short[]) call(font, "layoutText", "ab\nab\nab", 1000, false))[0]);
        // wrap makes the same break as layoutText and puts '\n' where the space was.
        assertEquals("cd ab\nab", call(font, "wrap", "cd ab ab", cdab));

        // glyphs are drawn inside the anchored box: bottom-right of (50, 30) here
        Image img = Image.createImage(100, 60);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
        call(font, "setPalette", 0);
        // With a bottom-right anchor at (50, 30), every lit pixel must fall in x from 50-ab to 49
        // and y from 30-line to 29.
        call(font, "drawString", g, "ab", 50, 30, Graphics.BOTTOM | Graphics.RIGHT, true);
        int[] rgb = new int[100 * 60];
        img.getRGB(rgb, 0, 100, 0, 0, 100, 60);
        int lit = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                if ((rgb[y * 100 + x] & 0xFFFFFF) != 0) {
                    lit++;
                    assertTrue("pixel " + x + "," + y, x < 50 && x >= 50 - ab && y < 30 && y >= 30 - line);
                }
            }
        }
        // More than 10 lit pixels shows that the text was drawn at all, so the bounds check above
        // was not met vacuously.
        assertTrue(lit > 10);

        // a frame is drawn at the draw point plus its offset: sprite 70 frame 0 is 200x80 at (20, 40)
        Object logo = Array.get(h.get("sprites"), 70);
        img = Image.createImage(240, 160);
        g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 160);
        // Drawn at (0, 0), so only the frame's own offset places it; rows 39 and 40 are then
        // copied into rgb[0..239] and rgb[240..479].
        call(logo, "drawFrame", g, 0, 0, 0, 0, 0, 0);
        img.getRGB(rgb, 0, 240, 0, 39, 240, 2);
        // Row 39 lies just above the frame and x 19 just left of it; x 20 and x 219 are its first
        // and last columns (20 + 200 - 1), and x 220 is just past it.
        assertEquals(0, rgb[20] & 0xFFFFFF);
        assertEquals(0, rgb[240 + 19] & 0xFFFFFF);
        assertTrue((rgb[240 + 20] & 0xFFFFFF) != 0);
        assertTrue((rgb[240 + 219] & 0xFFFFFF) != 0);
        assertEquals(0, rgb[240 + 220] & 0xFFFFFF);
    }

    @Test
    public void transformRgbFollowsMidpTransforms() throws Exception {
        // source 3 wide, 2 high: 1 2 3 / 4 5 6
        int[] src = {1, 2, 3, 4, 5, 6};
        // transformRgb is static on the game's Sprite, so it is loaded through the MIDlet's class
        // loader; only three plain reflective calls are made on it.
        Method t = h.midlet.getClass().getClassLoader().loadClass("Sprite")
                .getDeclaredMethod("transformRgb", int[].class, int.class, int.class, int.class);
        t.setAccessible(true);
        // The transform codes are MIDP's Sprite constants: 2 mirrors, 5 rotates 90 and 6 rotates
        // 270. Rotating 90 turns the rows 1 2 3 / 4 5 6 into 4 1 / 5 2 / 6 3, and rotating 270
        // turns them into 3 6 / 2 5 / 1 4.
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, (int[]) t.invoke(null, src, 3, 2, 2)); // mirror
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, (int[]) t.invoke(null, src, 2, 3, 5)); // rot90
        assertArrayEquals(new int[] {3, 6, 2, 5, 1, 4}, (int[]) t.invoke(null, src, 2, 3, 6)); // rot270
    }

    /**
     * Routes int[] comparisons to JUnit's matching overload, which the static imports at the top
     * do not bring in.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
