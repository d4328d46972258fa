import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the publisher's promotion module ("more games" / "new" pages and the blinking
 * marker on menu rows). Its page only shows the text it was opened with and closes on select or
 * back.
 */
public class ImageDrawer {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /** Text shown by paint; empty for the default page. */
    private static String pageText = "";
    private static boolean paused;

    private ImageDrawer() {
    }

    /** Sets the module up once the menu images are loaded; only the screen size is kept. */
    static void draw(MIDlet midlet, Canvas canvas, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** Draws the marker image at (x, y) with the anchor; returns false (no animation). */
    static boolean drawMarker(Graphics g, Image img, int x, int y, int anchor) {
        if (g != null && img != null) {
            g.drawImage(img, x, y, anchor);
        }
        return false;
    }

    /** Returns the offer state of the menu entry: -1 none, 0..2 kind of entry. One offer: 0. */
    static int getOfferState() {
        return 0;
    }

    /** Whether the extra menu item is shown. */
    static boolean isExtraItemEnabled() {
        return true;
    }

    /** Opens the module page showing text. */
    static void show(String text, int mode) {
        pageText = text == null ? "" : text;
    }

    /** Opens the module page in its default mode (no text). */
    static void showDefault() {
        pageText = "";
    }

    /** Fills the screen and shows the page text centred in the default font. */
    static void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(pageText, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /** Takes an action code; returns true when the page is left (25 select, 26 back). */
    static boolean handleKey(int action) {
        return action == 25 || action == 26;
    }

    /** Records whether the application is hidden. */
    static void setPaused(boolean value) {
        paused = value;
    }
}
