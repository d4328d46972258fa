package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils (a device vendor API that MicroEmulator does not
 * have). Only the member the game uses; the returned object sets the colour of the wrapped MIDP
 * Graphics and drops the alpha.
 */
public class DirectUtils {

    /** Returns a DirectGraphics that draws through g. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // Alpha is dropped, so translucent colours draw opaque, unlike Nokia's
                // setARGBColor.
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
