import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Debug overlay drawing, render timing helpers and the loading screen handler.
public final class GameCanvas extends Canvas
		implements Listener, Runnable {

	private static boolean statusFlag;
	private static boolean pendingFlag;
	public static int frameCounter;
	public static int loadingScreen;
	public static int nextState;
	private static int loadStep;
	private static int loadStepCount;
	private static boolean loadingActive;
	private static boolean loadingDone;
	public static boolean enabled;
	static int mode;
	private static short[] textOffsets;
	static boolean keyLocked;
	private static int camX;
	private static int camY;
	private static int camZ;
	static int camRot;
	static int camHeight;
	static int camDistance;
	static int horizonY;
	static int keyMask;
	private static byte[] packedText;
	static byte colorShift;
	private static int[] stageTextIds;
	private static boolean cheatEnabled;
	public static int profileMode;
	public static int debugPage;
	private static int cheatFlags;
	private static long[] profileTimes;
	private static long[] profileStarts;
	private static int drawCount;
	static int offsetX;
	static int offsetY;
	public static Sprite[] fonts;
	private static String loadingText;
	private static short[] loadingTextLines;
	private static int loadingTextId;
	private static Sprite2[] sprites;
	static int stage;
	static int loadingTicks;
	public static Graphics screenGraphics = null;
	static int screenWidth = 240;
	static int screenHeight = 320;
	private static MIDlet __gamelet_instance;

    private static void drawDebugOverlay() {
        if (cheatEnabled) {
            notifySprite(1, 0);
            fonts[1].drawText(screenGraphics, "*", 1, 1, 20, true);
            notifySprite(1, 1);
            String label = "";
            for (int i = 0; i < 10; i++) {
                if ((cheatFlags & 1 << i) != 0) {
                    switch (i) {
                        case 0:
                            label = "invincible";
                            break;
                        case 1:
                            label = "free move";
                            break;
                        case 2:
                            label = "show debug";
                            // Bit 2 shows a more specific label when profileMode is 3, 4 or 5.
                            if (profileMode == 3) {
                                label = "undraw perspectiove";
                                break;
                            }
                            if (profileMode == 4) {
                                label = "undraw texture 3D";
                                break;
                            }
                            if (profileMode == 5) {
                                label = "undraw triangle";
                            }
                            break;
                        case 3:
                            label = "debug camera";
                            break;
                        case 4:
                            label = "swtich camera";
                            break;
                        case 5:
                            label = "show collision";
                            break;
                        case 6:
                            label = "mini game";
                            break;
                        case 7:
                            label = "autoFire";
                            break;
                        default:
                            break;
                    }
                    // Each set bit i gets its own row at y = (i + 1) * 10, so active flags never
                    // overlap.
                    fonts[1].drawText(screenGraphics, label, 239, (i + 1) * 10, 24, true);
                }
            }
        }
        if (debugPage == 1) {
            screenGraphics.setColor(0xFF0000);
            // Anchor 40 is RIGHT | BOTTOM, so each line ends at x = 239 with its bottom edge at
            // the given y.
            screenGraphics.drawString("Pos", 239, 260, 40);
            screenGraphics.drawString("hY = " + camHeight, 239, 270, 40);
            screenGraphics.drawString("Dis = " + camDistance, 239, 280, 40);
            // Shifting right by 8 drops the low 8 bits, so only the upper part of each coordinate
            // is shown.
            screenGraphics.drawString("X : " + (camX >> 8), 239, 290, 40);
            screenGraphics.drawString("Y : " + (camY >> 8), 239, 300, 40);
            screenGraphics.drawString("Z : " + (camZ >> 8), 239, 310, 40);
        }
        if (debugPage == 2) {
            screenGraphics.setColor(0xFF0000);
            screenGraphics.drawString("Angle", 239, 300, 40);
            screenGraphics.drawString("Rot : " + (camRot >> 8), 239, 310, 40);
        }
    }

    private static void drawProfileStats(int y) {
        // These counters are reset on every call, even when profiling is off.
        drawCount = 0;
        offsetX = 0;
        offsetY = 0;
        if (profileMode != 1) {
            return;
        }
        // The zoomed-sprite figure has slot 3 subtracted from slot 0.
        fonts[1].drawText(screenGraphics, "DRAW_ZOOMED_SPRITE = " + (profileTimes[0] - profileTimes[3]), 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_PERSPECTIVE = " + profileTimes[1], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_PERSPECTIVE_HORIZONTAL = " + profileTimes[2], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_TEXTURE_3D = " + profileTimes[3], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_TRIANGLE = " + profileTimes[4], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_ROAD = " + profileTimes[5], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_BG = " + profileTimes[7], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "DRAW_ALL = " + profileTimes[8], 1, y, 20, true);
        y += 20;
        fonts[1].drawText(screenGraphics, "AI = " + profileTimes[6], 1, y, 20, true);
        // All 20 slots are cleared after printing, so each figure is the time summed since the
        // last time they were drawn. This runs only while profileMode is 1.
        for (int i = 0; i < 20; i++) {
            profileTimes[i] = 0L;
        }
    }

    public static void startTiming(int index) {
        if (profileMode != 1) {
            return;
        }
        profileStarts[index] = System.currentTimeMillis();
    }

    public static void stopTiming(int index) {
        if (profileMode != 1) {
            return;
        }
        // Adds the time since the matching startTiming, so a slot can add up several spans before
        // drawProfileStats clears it. Both calls do nothing unless profileMode is 1.
        profileTimes[index] += System.currentTimeMillis() - profileStarts[index];
    }

    // phase 0: enter, 1: update, 2: paint, 3: leave
    private static void updateLoadingScreen(int phase) {
        if (phase == 0) {
            loadingTicks = 0;
            prepareLoading(0);
            // fonts[24] stays cached until phase 3 clears it; the archive is opened only to load
            // it and is closed again at once.
            if (fonts[24] == null) {
                openArchive("/8");
                fonts[24] = loadSprite(1, 1, true, true);
                closeArchive();
            }
            setHint(-1, -1, false);
            loadingDone = false;
            loadingActive = true;
            loadStep = 0;
            // number of load steps for each loading screen
            switch (loadingScreen) {
                case 0:
                    loadStepCount = 11;
                    break;
                case 1:
                    loadStepCount = 358;
                    break;
                case 2:
                    loadStepCount = 3;
                    break;
                case 3:
                    loadStepCount = 4;
                    break;
                // Case 5 has no break, so it falls into case 4 and ends with 3 steps; case 8
                // likewise falls into case 9 and ends with 2. Screens with no case keep the count
                // from the previous screen.
                case 5:
                    loadStepCount = 2;
                case 4:
                    loadStepCount = 3;
                    break;
                case 6:
                    loadStepCount = 1;
                    break;
                case 7:
                    loadStepCount = 2;
                    break;
                case 8:
                    loadStepCount = 1;
                case 9:
                    loadStepCount = 2;
                    break;
                case 10:
                    loadStepCount = 1;
                    break;
                case 11:
                    loadStepCount = 1;
                    break;
                case 12:
                    loadStepCount = 1;
                    break;
                case 13:
                    loadStepCount = 4;
                    break;
                case 14:
                    loadStepCount = 3;
                    break;
                case 15:
                    loadStepCount = 1;
                    break;
                case 16:
                    loadStepCount = 1;
                    break;
                case 18:
                    loadStepCount = 3;
                    break;
                default:
                    break;
            }
            if (loadingScreen != 0) {
                // On screen 1, stages up to 7 always show their own text, 98 + stage; every other
                // screen except 0 draws a random hint.
                if (loadingScreen == 1 && stage <= 7) {
                    loadingTextId = 98 + stage;
                } else if (((loadingTextId = randomInRange(8, 16)) == 12 || loadingTextId == 13 || loadingTextId == 14)
                        && sprites[29] == null) {
                    openArchive("/7");
                    sprites[29] = loadSprite(29, 1, true, false);
                    sprites[29].prepareScale();
                    closeArchive();
                }
            }
        }
        if (phase == 3) {
            loadingScreen = 17;
            fonts[24] = null;
        }
        if (phase == 1) {
            runTimedLoadSteps();
            // With cheats on, pressing key 11 or 5 runs every remaining step within this one
            // update.
            if (cheatEnabled && (isKeyJustPressed(11) || isKeyJustPressed(5))) {
                while (!loadingDone) {
                    runTimedLoadSteps();
                }
            }
            if (loadingActive && loadingDone) {
                if (loadingScreen == 1) {
                    int key;
                    // Screen 1 waits for key 5 or 11 to be released, and its key states are
                    // cleared so that release does not carry into the next state.
                    if ((key = findFirstReleasedKey()) == 5 || key == 11) {
                        setTarget(nextState);
                        loadingActive = false;
                        // -1 marks that no target is pending, so the switch happens only once.
                        nextState = -1;
                        resetKeyStates();
                    }
                } else {
                    setTarget(nextState);
                    loadingActive = false;
                    nextState = -1;
                }
            }
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            // Screens 0, 2 and 18 get only the short text with dots; all others get the full
            // gradient view.
            if (loadingScreen != 0 && loadingScreen != 2 && loadingScreen != 18) {
                notifySprite(1, 0);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // vertical background gradient
                for (int y = 0; y <= 320; y++) {
                    // Each channel scales with (y + 1) / 320. At y = 159 blue is 96, green 54 and
                    // red 3, giving 0x033660; at y = 0 every channel is 0.
                    int blue = 0 + 192 * (y + 1) / 320;
                    int color = blue + (108 * (y + 1) / 320 << 8) + (6 * (y + 1) / 320 << 16);
                    screenGraphics.setColor(color);
                    screenGraphics.drawLine(0, y, 240, y);
                }
                // Loaded lazily on the first paint and kept for later screens.
                if (sprites[51] == null) {
                    openArchive("/7");
                    sprites[51] = loadSprite(51, 1, true, false);
                    sprites[51].prepareScale();
                    closeArchive();
                }
                if (stage <= 7) {
                    sprites[51].drawFrame(screenGraphics, 8, 20, 120, 0, 0, 0);
                }
                fonts[24].drawFrame(screenGraphics, 0, 55, 74, 0, 0, 0);
                fonts[24].drawAnimFrame(screenGraphics, 0, frameCounter % 5, 218, 308, 0, 0, 0);
                notifySprite(1, 0);
                if (stage <= 7) {
                    fonts[1].drawText(screenGraphics, getString2(177), 140, 55, 17, true);
                }
                notifySprite(1, 0);
                loadingText = getString2(loadingTextId);
                loadingText = formatMessage(loadingText,
                        new String[]{__gamelet_instance.getAppProperty("MIDlet-Version")});
                loadingTextLines = fonts[1].wrapText(loadingText, screenWidth - 60, false);
                if (loadingTextId == 12) {
                    sprites[29].drawFrame(screenGraphics, 10,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(10) >> 1), 100, 0, 0, 0);
                    fonts[1].drawWrappedText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else if (loadingTextId == 13) {
                    sprites[29].drawFrame(screenGraphics, 1,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(1) >> 1), 100, 0, 0, 0);
                    fonts[1].drawWrappedText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else if (loadingTextId == 14) {
                    sprites[29].drawFrame(screenGraphics, 6,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(6) >> 1), 100, 0, 0, 0);
                    fonts[1].drawWrappedText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else {
                    fonts[1].drawWrappedText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            200, 0, 999, 3, -1);
                }
                // loadStepCount must be nonzero here. For example, 179 of 358 steps shows 50.
                int percent = loadStep * 100 / loadStepCount;
                String percentText = "" + percent;
                notifySprite(2, 0);
                if (loadingDone && loadingScreen == 1) {
                    // blinking prompt once loading has finished
                    if (frameCounter % 10 > 5) {
                        fonts[2].drawText(screenGraphics, getString2(42), 114, 285, 17, true);
                    }
                } else {
                    fonts[2].drawText(screenGraphics, percentText + "  %", 130, 285, 17, true);
                }
                if (stage <= 7) {
                    String stageText = getString2(stageTextIds[stage]);
                    stageText = formatMessage(stageText,
                            new String[]{__gamelet_instance.getAppProperty("MIDlet-Version")});
                    notifySprite(1, 2);
                    short[] lines = fonts[1].wrapText(stageText, 240, false);
                    fonts[1].drawWrappedText(screenGraphics, stageText, lines, 150, 80, 0, 999, 3, -1);
                }
            } else {
                String text = getString2(40);
                // The loop runs loadingTicks % 3 + 1 times, giving 1 to 3 dots in turn.
                for (int i = 0; i <= loadingTicks % 3; i++) {
                    text = text + ".";
                }
                fonts[2].drawText(screenGraphics, text, 120, 285, 17, true);
            }
        }
    }
}
