package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (a device vendor API that MicroEmulator does not
 * have). Only the member the game uses.
 */
public interface DirectGraphics {

    /** Sets the drawing colour, alpha in the top byte. */
    void setARGBColor(int argb);
}
