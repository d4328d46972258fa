import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static GameHarness start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "target/game.jad", "AppMain"});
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
        for (int i = 0; i < 200 && (d = Display.getDisplay(midlet).getCurrent()) == null; i++) {
            Thread.sleep(25);
        }
        return d;
    }

    Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    Object get(String className, String name) throws Exception {
        return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    int getInt(String name) throws Exception {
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

    /** Presses and releases a key as the phone reports it (key code, e.g. Canvas.KEY_NUM5 or -6). */
    void press(int keyCode) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(150);
        da.keyReleased(keyCode);
        Thread.sleep(150);
    }

    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
