/*
 * Gives Java Sound one mixer whose lines are proxy Clips that play nothing. getMixer builds the
 * Mixer proxy, its getLine hands out a new FakeClip on each call, and basic() answers whatever
 * neither proxy handles. Each FakeClip times its own play on a background thread; on stop, close
 * or timeout it leaves the shared RUNNING list and sends STOP to its listeners. RUNNING is guarded
 * by the FakeMixer class lock, the same lock that running() takes.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A Java Sound mixer with no sound card behind it, so that MicroEmulator's Manager.createPlayer can
 * make Players in the tests: its Clips only keep time and send the stop event at the end. Found
 * through META-INF/services. running() counts the Clips playing now.
 */
public class FakeMixer extends MixerProvider {
    /**
     * The empty braces make an anonymous subclass, because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("fake", "test", "no sound card", "1") {
    };
    private static final List<Object> RUNNING = new ArrayList<Object>();

    static synchronized int running() {
        return RUNNING.size();
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info argument is not checked: every request gets a new Mixer proxy over the single
        // INFO.
        return (Mixer) proxy(Mixer.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                // Only requests for Clip lines are accepted.
                return ((DataLine.Info) a[0]).getLineClass() == Clip.class;
            case "getMaxLines":
                // -1 is AudioSystem.NOT_SPECIFIED, which Java Sound reads as no fixed limit on
                // lines.
                return -1;
            case "getLine":
                return new FakeClip().clip;
            default:
                return basic(p, m, a);
            }
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(FakeMixer.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** Object's methods, and zero, false or null for everything else. */
    private static Object basic(Object p, Method m, Object[] a) {
        switch (m.getName()) {
        case "equals":
            // Proxies compare by identity because they hold no state to compare.
            return p == a[0];
        case "hashCode":
            return System.identityHashCode(p);
        case "toString":
            return "fake";
        default:
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            // Any other return type, objects included, gets null.
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        }
    }

    /** A Clip that plays for its length (forever when looping) and then sends STOP. */
    private static final class FakeClip implements InvocationHandler {
        /**
         * The proxy sends every call to this handler; RUNNING stores the handler, not the proxy.
         */
        final Clip clip = (Clip) proxy(Clip.class, this);
        final List<LineListener> listeners = new ArrayList<LineListener>();
        /**
         * Play length in ms; it stays 0 until open runs, so a start before open ends at once.
         */
        long lengthMs;
        /**
         * Number of the latest play; a timer thread ends only the play it started.
         */
        int run;

        public Object invoke(Object p, Method m, Object[] a) {
            switch (m.getName()) {
            case "open":
                AudioInputStream in = (AudioInputStream) a[0];
                // Frames divided by frames per second, in ms: 44100 frames at 22050 per second
                // gives 2000.
                lengthMs = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
                return null;
            case "addLineListener":
                listeners.add((LineListener) a[0]);
                return null;
            case "start":
                play(lengthMs);
                return null;
            case "loop":
                // A negative count plays until stopped, with no timer; a count n plays the clip n
                // more times, so loop(2) on a 1000 ms clip runs 3000 ms.
                play((Integer) a[0] < 0 ? -1 : lengthMs * ((Integer) a[0] + 1));
                return null;
            case "stop":
            case "close":
                // Ends the current play at once; on an idle clip end() finds it not running and
                // sends nothing.
                end(run);
                return null;
            case "isRunning":
            case "isActive":
                synchronized (FakeMixer.class) {
                    return RUNNING.contains(this);
                }
            default:
                return basic(p, m, a);
            }
        }

        private void play(long ms) {
            final int r;
            synchronized (FakeMixer.class) {
                // A play that is already running is left alone, with its old timer and run number.
                if (RUNNING.contains(this)) {
                    return;
                }
                RUNNING.add(this);
                r = ++run;
            }
            // A negative length means looping forever: no timer is started, and only stop or close
            // ends the play.
            if (ms >= 0) {
                new Thread(() -> {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                    }
                    end(r);
                }).start();
            }
        }

        private void end(int r) {
            synchronized (FakeMixer.class) {
                // A stale timer (r behind run) and a second end of the same play do nothing, so
                // each play sends STOP once.
                if (r != run || !RUNNING.remove(this)) {
                    return;
                }
            }
            // Listeners are called outside the lock and over a copy, so a listener may add or
            // remove listeners while being notified.
            for (LineListener l : new ArrayList<LineListener>(listeners)) {
                l.update(new LineEvent(clip, LineEvent.Type.STOP, 0));
            }
        }
    }
}
