import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, starts the game thread and stops it on exit.
 */
public class AppMain extends MIDlet {
    /** The running MIDlet. */
    static AppMain instance;

    private GameCanvas canvas;

    public AppMain() {
        // Set in the constructor, so it is already in place when startApp runs.
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            // The constructor makes the canvas current and full screen.
            canvas = new GameCanvas(this, Display.getDisplay(this));
            // The phone may show the canvas after setCurrent returns. The game thread makes the
            // canvas current again unless it already is, and a second setCurrent of a canvas that
            // is still being shown ends with hideNotify, which pauses the game: so it waits.
            for (int i = 0; i < 100 && Display.getDisplay(this).getCurrent() != canvas; i++) {
                // Waits at most 100 x 10 ms, about one second, then starts anyway. An interrupt
                // ends the wait early.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            canvas.startGame();
        } else {
            // Later startApp calls, after a pause, only show the existing canvas again.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Stops the game loop; run() then cleans up and calls notifyDestroyed(). Safe to call twice.
     * No throws clause, because GameCanvas calls it outside any try block.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.runState = -1;
    }
}
