/*
 * Starts one game through GameHarness, reaches AudioPlayer's private static channel arrays and its
 * startTone method by reflection, and checks channel 0 against them. The tests run in name order
 * on the same game and the arrays are read live, so each test starts from the state the one before
 * left: b first waits for channel 0 to come free after a, c ends with effects and music on and
 * back on screen 7, and d hides and re-shows the canvas. FakeMixer.running() gives the number of
 * Players still playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound on one running game: the title music and the menu sounds, then AudioPlayer's channel rules
 * (what plays, what stops, an option turned off, leaving the app). FakeMixer stands in for the
 * sound card, so the Players MicroEmulator makes can be counted while they play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioTest {
    private static GameHarness h;
    private static Class<?> audio;
    /** AudioPlayer's live channel arrays. */
    private static int[] sound;
    private static Object[] player;
    private static MethodHandle startTone;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        // Loaded through the MIDlet's own class loader, so the reflected method belongs to the
        // same AudioPlayer class whose arrays h.get returns.
        audio = h.midlet.getClass().getClassLoader().loadClass("AudioPlayer");
        sound = (int[]) h.get("AudioPlayer", "channelSound");
        player = (Object[]) h.get("AudioPlayer", "channelPlayer");
        Method m = audio.getDeclaredMethod("startTone", int.class, int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        // startTone is static, so the handle is invoked with only its five int arguments and no
        // receiver.
        startTone = MethodHandles.lookup().unreflect(m);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** Plays sound id on channel 0, looping (loop count 0) or once. */
    private static void play(int id, boolean loop) throws Throwable {
        startTone.invoke(0, id, loop ? 0 : 1, 100, 0);
    }

    /** Waits up to 1 s for channel 0 to hold id (-1: free). */
    private static void expect(String what, int id) throws Exception {
        // Polls every 20 ms, at most 50 times, giving the 1 s limit; the assert then reports the
        // last value seen.
        for (int i = 0; i < 50 && sound[0] != id; i++) {
            Thread.sleep(20);
        }
        assertEquals(what, id, sound[0]);
    }

    @Test
    public void a_titleMusicThenTheCursorSound() throws Exception {
        final List<Integer> heard = new ArrayList<Integer>();
        // Polls channel 0 every 2 ms and records each change to a non-negative id, so free periods
        // (-1) are never recorded; it stops after 100 entries or when interrupted.
        Thread ear = new Thread(() -> {
            try {
                for (int last = -1; heard.size() < 100; Thread.sleep(2)) {
                    if (sound[0] != last && (last = sound[0]) >= 0) {
                        heard.add(last);
                    }
                }
            } catch (InterruptedException e) {
            }
        });
        ear.start();
        h.toMainMenu(true);
        assertTrue("the title music plays on screen 6", heard.contains(0));
        Thread.sleep(900); // one sound per 800 ms
        h.press(GameHarness.DOWN);
        ear.interrupt();
        // The newest id heard must be the cursor sound started by the DOWN press, not the title
        // music.
        assertEquals("a cursor move plays 10", Integer.valueOf(10), heard.get(heard.size() - 1));
    }

    @Test
    public void b_aSoundPlaysOnItsChannelUntilItEndsOrIsReplaced() throws Throwable {
        // Waits out whatever sound a left playing, so the counts below start from a free channel.
        expect("free", -1);
        play(9, false);
        assertEquals(9, sound[0]);
        assertNotNull("a Player plays it", player[0]);
        assertEquals(1, FakeMixer.running());
        play(10, true);
        assertEquals("the new sound replaces the old", 10, sound[0]);
        // Still one running Player: the replaced sound's Player was stopped when 10 started.
        assertEquals("the old one stopped", 1, FakeMixer.running());
        Thread.sleep(500);
        assertEquals("a looping sound outlasts its 0.2 s", 10, sound[0]);
        Method stop = audio.getDeclaredMethod("stopChannel", int.class);
        stop.setAccessible(true);
        // stopChannel is static, hence the null receiver.
        stop.invoke(null, 0);
        assertEquals(-1, sound[0]);
        assertEquals(0, FakeMixer.running());
        play(11, false);
        assertEquals(11, sound[0]);
        Thread.sleep(500);
        assertEquals("a sound played once frees its channel at its end", -1, sound[0]);
        assertEquals(0, FakeMixer.running());
    }

    @Test
    public void c_anOptionTurnedOffSilencesItsSounds() throws Throwable {
        // Sets the game's effectsOn field directly instead of going through the options menu.
        h.set("effectsOn", false);
        play(9, false);
        assertEquals("sound effects off: 9 does not start", -1, sound[0]);
        h.set("effectsOn", true);
        play(1, true);
        // music off in the options menu: the music stops at once
        h.select(69);
        h.waitForScreen(8, 5000);
        h.select(82);
        h.waitForScreen(9, 5000);
        // Screen 9's own menu sounds must not replace the looping music on channel 0.
        assertEquals("the menu's sounds wait for the music", 1, sound[0]);
        // In this test, 85 turns the music off and 84 further down turns it back on.
        h.select(85);
        assertFalse((Boolean) h.get("musicOn"));
        expect("music off", -1);
        play(1, true);
        assertEquals("music off: 1 does not start", -1, sound[0]);
        h.waitForScreen(8, 5000);
        h.select(82);
        h.waitForScreen(9, 5000);
        h.select(84);
        assertTrue((Boolean) h.get("musicOn"));
        play(1, true);
        assertEquals("music on: 1 plays", 1, sound[0]);
        h.waitForScreen(8, 5000);
        // Returns to screen 7 so the next test starts from the main menu.
        h.press(GameHarness.SOFT_RIGHT);
        h.waitForScreen(7, 5000);
    }

    @Test
    public void d_leavingTheAppStopsTheSoundAndComingBackPlaysAgain() throws Throwable {
        Display display = Display.getDisplay(h.midlet);
        Displayable canvas = h.current();
        play(1, true);
        assertEquals(1, sound[0]);
        // Showing another Displayable hides the canvas, which must stop channel 0 and its Player.
        display.setCurrent(new Form("away"));
        expect("hidden: stopped", -1);
        assertEquals(0, FakeMixer.running());
        display.setCurrent(canvas);
        // Sounds started before the game leaves its paused state would not be a fair check, so the
        // test waits for it first.
        h.waitUntilNot("paused", 5000);
        play(1, true);
        assertEquals("shown: sounds play again", 1, sound[0]);
        assertEquals(1, FakeMixer.running());
        // Hiding the app stops the sound without turning the music option off.
        assertTrue((Boolean) h.get("musicOn"));
    }
}
