import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts AppMain in MicroEmulator's headless mode, the way the emulator starts a MIDlet, and reads
 * the game's state. The emulator loads the game in its own class loader, so the game's classes
 * are reached by reflection through the running MIDlet.
 */
final class GameHarness {
    final MIDlet midlet;
    final Class<?> game;

    private GameHarness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // GameCanvas must come from the MIDlet's loader; the test's own loader would give a
        // separate class with its own statics.
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static GameHarness start() throws Exception {
        return start("memory");
    }

    /** Starts the game with its record stores in memory, or in files ("file") that outlive it. */
    static GameHarness start(String rms) throws Exception {
        // A MIDlet from an earlier start may still be reported, so the wait is for a different
        // one, up to 200 × 25 ms = 5 s.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--device", "org/microemu/device/large/device.xml",
                "--rms", rms, "--propertiesjad", "target/game.jad", "AppMain"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && (m == null || m == before); i++) {
            Thread.sleep(25);
            m = MIDletBridge.getCurrentMIDlet();
        }
        assertNotNull("the emulator starts the MIDlet", m);
        return new GameHarness(m);
    }

    Displayable current() throws Exception {
        Displayable d = null;
        // Waits up to 5 s; returns null if nothing is shown by then.
        for (int i = 0; i < 200 && (d = Display.getDisplay(midlet).getCurrent()) == null; i++) {
            Thread.sleep(25);
        }
        return d;
    }

    Object get(String name) throws Exception {
        // Static fields only: the field is read with a null target.
        return field(game, name).get(null);
    }

    Object get(String className, String name) throws Exception {
        return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    int getInt(String name) throws Exception {
        // Any Number is taken, so byte fields such as highestStage read as ints too.
        return ((Number) get(name)).intValue();
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits until the game shows the screen, or fails after timeoutMs. */
    void waitForScreen(int screen, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt("currentScreen") != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; still on " + getInt("currentScreen"));
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key as the phone reports it (key code, e.g. '5' or -6). */
    void press(int keyCode) throws Exception {
        keyDown(keyCode);
        // Key down and key up are 150 ms apart, and the call returns 150 ms after release: 300 ms
        // per press.
        Thread.sleep(150);
        keyUp(keyCode);
        Thread.sleep(150);
    }

    void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * MIDP key codes for digit keys are their character codes, so '5' is KEY_NUM5. The soft keys
     * are the device's -6 and -7.
     */
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Goes from the start to the main menu, answering question 39 (sound?) with yes or no. */
    void toMainMenu(boolean sound) throws Exception {
        waitForScreen(4, 20000);
        answer(sound);
        waitForScreen(6, 5000);
        press(FIRE);
        waitForScreen(7, 5000);
        waitUntil("armed", 5000);
    }

    /** Answers the open yes/no dialog: the cursor starts on no; down moves it to yes. */
    void answer(boolean yes) throws Exception {
        waitUntil("dialogOpen", 5000);
        Thread.sleep(200);
        if (yes) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Moves the list cursor down to the entry with this text id and selects it. */
    void select(int id) throws Exception {
        // At most 12 steps down; an entry further away fails the same as one missing.
        for (int i = 0; i < 12 && selectedId() != id; i++) {
            press(DOWN);
        }
        if (selectedId() != id) {
            throw new AssertionError("no list entry " + id);
        }
        press(FIRE);
    }

    int selectedId() throws Exception {
        // The low 28 bits of an item's flags hold its text id; the top four are masked off.
        return ((int[]) get("itemFlags"))[getInt("selectedIndex")] & 0xFFFFFFF;
    }

    void waitUntil(String flag, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!((Boolean) get(flag)).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(flag + " never set");
            }
            Thread.sleep(20);
        }
    }

    void waitUntilNot(String flag, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (((Boolean) get(flag)).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(flag + " never cleared");
            }
            Thread.sleep(20);
        }
    }

    /** The record the game keeps in the named record store, read through the game's own reader. */
    byte[] record(String name) throws Exception {
        // The game loop is held while the store is read: the emulator's file record stores do not
        // take two threads at once.
        set("paused", Boolean.TRUE);
        try {
            Thread.sleep(150);
            return (byte[]) call("readRecordData", new Class<?>[] {String.class}, name);
        } finally {
            set("paused", Boolean.FALSE);
        }
    }

    /** The pixels (RGB) of the phone's screen as the game last painted it, row by row. */
    int[] screen() {
        // Holds only while the device's display image is a J2SEMutableImage backed by a
        // BufferedImage.
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceFactory
                .getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // ARGB ints with a row stride of the image width.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Ends the game and waits until the emulator has let it go, so that a next start is clean. */
    void stop() throws Exception {
        // A context that is already gone means the MIDlet has stopped; it is not destroyed twice.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        // Up to 150 × 20 ms = 3 s for the emulator to drop the context.
        for (int i = 0; i < 150 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
