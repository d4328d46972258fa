import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Listener, Runnable {

	public static Graphics screenGraphics = null;

	private static Graphics gfxCurrent = null;

	private static boolean painting;

	static int screenWidth = 240;
	static int screenHeight = 320;
	static int runState;
	static boolean paused;
	private static MIDlet midlet;
	private static Display display;

	// main loop control
	private static int frameBudgetMs = 1000 / 15;
	private static int totalDeltaMs;

	private static int drawCount;
	private static long prevMillis;
	private static long lastTime;
	private static long nowMillis;
	private long lastFrameMillis;

	private static int frameDeltaMs;

	static GameCanvas instance;

	// timing profiling
	private static final int T_MAIN = 6;
	private static final int T_DRAW_EVT = 8;

	private static final int EVT_INIT = 0;
	private static final int EVT_UPDATE = 1;
	private static final int EVT_PAINT = 2;
	private static final int EVT_EXIT = 3;
	private static final int EVT_SHOW = 4;
	private static final int EVT_HIDE = 5;

	private static final int A_UP = 1;
	private static final int A_DOWN = 2;
	private static final int A_LEFT = 3;
	private static final int A_RIGHT = 4;
	private static final int A_CENTER = 5;
	private static final int A_FIRE = 18;
	private static final int A_CLEAR = 19;

	private static int screenState;
	public static int currentScreen;
	private static int previousState;
	private static boolean stateChangePending;
	private static boolean stateInitPending;

	public static int frameCounter3;
	private static int elapsedTime;
	public static int phase;

	public static int counter;

	private static String statusText;
	private static int hintLeft;
	private static int hintRight;
	private static boolean menuFlag;
	private static int[] menuIndices;
	private static int menuMode;
	private static boolean soundEnabled;

	private static boolean gameActive;
	private static boolean actionPending;
	private static int lastCommandId;
	private static int commandId;
	private static int commandArg;
	private static boolean hasExtraOption;

	private static int dialogResult;
	private static int messageScroll;
	public static int[] frameCounts;
	private static boolean blinkPhase;
	static int barDenominator;
	static int activeLevel;
	private static boolean cameraLocked;
	private static boolean busy;
	private static short[] glyphOffsets;
	static int screenCenterX;
	static int hudY;
	private static Image[] frameImages;
	private boolean introDone;
	private static byte[] packedText;
	public static int profileMode;
	private static boolean canContinue;
	private static boolean finalStageReached;
	public static Sprite[] fonts;
	private static String displayText;

	private static short[] promptGlyphs;
	private static boolean dirty;
	private static Sprite2[] sprites;
	static int animFrame;

	private static int fpsFrames;
	private static int fpsValue;
	private static long fpsTimestamp;

	private static int keyCount = 24;
	private static byte[] keyState2;
	private static byte[] keyLatch;
	private static long startTime;
	private static boolean forceDraw;

	private static int shakeTimer;

	private static Hashtable cacheA;
	private static Hashtable cacheB;

	private static Random random;
	private static byte[][] stringTable;

	/**
	 * Title screen. It handles the key-to-sound mapping, and a key StoryScreen accepts moves to
	 * screen 23 after the final stage, otherwise to 7.
	 */
	private static void updateTitleScreen(int phase) {
		if (phase == EVT_INIT) {
			sprites[59] = null;
			sprites[70] = null;
			sprites[60] = null;
			sprites[61] = null;
			setHint(-1, -1, false);
			StoryScreen.show(getString(40), 0);
		}
		if (phase == EVT_UPDATE) {
			int keyHeld = findFirstReleasedKey();
			int soundId = 0;
			// A direction index and its alternate index (8, 14, 10, 12, 11) produce the same code.
			// Keys not listed send 0.
			switch (keyHeld) {
			case A_UP:
			case 8:
				soundId = 21;
				break;
			case A_DOWN:
			case 14:
				soundId = 32;
				break;
			case A_LEFT:
			case 10:
				soundId = 23;
				break;
			case A_RIGHT:
			case 12:
				soundId = 24;
				break;
			case A_CENTER:
			case 11:
			case A_FIRE:
				soundId = 25;
				break;
			case A_CLEAR:
				soundId = 26;
				break;
			}
			boolean start;
			if (start = StoryScreen.handleKey(soundId)) {
				if (finalStageReached) {
					setTarget(23);
				} else {
					setTarget(7);
				}
			}
		}
		if (phase == EVT_PAINT) {
			StoryScreen.paint(screenGraphics);
		}
		if (phase == EVT_SHOW) {
			StoryScreen.setPaused(false);
		}
		if (phase == EVT_HIDE) {
			StoryScreen.setPaused(true);
		}
	}

	private static void updateIntroScreen(int phase) {
		if (phase == EVT_INIT) {
			setHint(-1, -1, false);
			StoryScreen.showDefault();
		}
		if (phase == EVT_UPDATE) {
			int keyHeld = findFirstReleasedKey();
			int soundId = 0;
			switch (keyHeld) {
			case A_UP:
			case 8:
				soundId = 21;
				break;
			case A_DOWN:
			case 14:
				soundId = 32;
				break;
			case A_LEFT:
			case 10:
				soundId = 23;
				break;
			case A_RIGHT:
			case 12:
				soundId = 24;
				break;
			case A_CENTER:
			case 11:
			case A_FIRE:
				soundId = 25;
				break;
			case A_CLEAR:
				soundId = 26;
				break;
			}
			boolean start;
			if (start = StoryScreen.handleKey(soundId)) {
				setTarget(7);
			}
		}
		if (phase == EVT_PAINT) {
			// Exceptions thrown while painting the intro are swallowed, so they do not end the
			// game.
			try {
				StoryScreen.paint(screenGraphics);
			} catch (Throwable t) {
			}
		}
		if (phase == EVT_SHOW) {
			StoryScreen.setPaused(false);
		}
		if (phase == EVT_HIDE) {
			StoryScreen.setPaused(true);
		}
	}

	private static void updateBannerScreen(int phase) {
		if (phase == EVT_INIT) {
			setHint(-1, 25, false);
			dirty = true;
		}
		if (phase == EVT_EXIT) {
			// Leaving the banner clears canContinue.
			canContinue = false;
		}
		if (phase == EVT_UPDATE) {
			int keyHeld = findFirstReleasedKey();
			if (keyHeld == A_FIRE) {
				setTarget(24);
			}

		}
		// The banner redraws only when dirty or forced, filling a fixed 240x320 area. Text is
		// wrapped to 230 pixels and centred on 120,160.
		if (phase == EVT_PAINT && (dirty | forceDraw)) {
			dirty = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
			String text = getString(241);
			notifySprite(2, 0);
			promptGlyphs = fonts[2].wrapText(text, 230, false);
			fonts[2].drawWrapped(screenGraphics, text, promptGlyphs, 120, 160, 0, 999, 3, -1);
		}
	}

	private static void updateDialogScreen(int phase) {
		if (phase == EVT_INIT) {
			setHint(-1, 25, false);
			dirty = true;
		}
		if (phase == EVT_EXIT) {
			// Leaving this dialog clears finalStageReached, so the title screen goes back to
			// target 7.
			finalStageReached = false;
		}
		if (phase == EVT_UPDATE) {
			int keyHeld = findFirstReleasedKey();
			if (keyHeld == A_FIRE) {
				setTarget(7);
			}

		}
		if (phase == EVT_PAINT && (dirty | forceDraw)) {
			dirty = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
			String text = getString(223);
			notifySprite(2, 0);
			promptGlyphs = fonts[2].wrapText(text, 230, false);
			fonts[2].drawWrapped(screenGraphics, text, promptGlyphs, 120, 160, 0, 999, 3, -1);
		}
	}

	/**
	 * runState stays -1 until startGame, and painting stays true until run clears it.
	 */
	GameCanvas(Object midletArg, Object displayArg) {
		instance = this;
		runState = -1;
		painting = true;

		midlet = (MIDlet) midletArg;
		display = (Display) displayArg;

		ensureDisplayCurrent();

		// key code to key index tables
		cacheB = new Hashtable();
		cacheA = new Hashtable();
		cacheA.put(new Integer('0'), new Integer(6));
		cacheA.put(new Integer('1'), new Integer(7));
		cacheA.put(new Integer('2'), new Integer(1));
		cacheA.put(new Integer('3'), new Integer(9));
		cacheA.put(new Integer('4'), new Integer(3));
		cacheA.put(new Integer('5'), new Integer(5));
		cacheA.put(new Integer('6'), new Integer(4));
		cacheA.put(new Integer('7'), new Integer(13));
		cacheA.put(new Integer('8'), new Integer(2));
		cacheA.put(new Integer('9'), new Integer(15));
		cacheA.put(new Integer('#'), new Integer(17));
		cacheA.put(new Integer('*'), new Integer(16));
		cacheA.put(new Integer(-6), new Integer(18));
		cacheA.put(new Integer(-7), new Integer(19));
		cacheB.put(new Integer(-5), new Integer(5));
		cacheB.put(new Integer(-1), new Integer(1));
		cacheB.put(new Integer(-2), new Integer(2));
		cacheB.put(new Integer(-3), new Integer(3));
		cacheB.put(new Integer(-4), new Integer(4));
		prevMillis = System.currentTimeMillis();
		lastFrameMillis = prevMillis;

		introDone = false;
		// Character codes 50, 52, 54, 56 and 53 are paired with indices 8, 10, 12, 14 and 11. The
		// screen key switches treat those indices like up, left, right, down and centre.
		setKeyState(false, 50, 8);
		setKeyState(false, 52, 10);
		setKeyState(false, 54, 12);
		setKeyState(false, 56, 14);
		setKeyState(false, 53, 11);
		// Screen 1 starts with init pending, so the first loop iteration sends it EVT_INIT.
		currentScreen = 1;
		screenState = -1;
		previousState = -1;
		stateChangePending = false;
		stateInitPending = true;
		frameCounter3 = 0;
		elapsedTime = 0;
	}

	public final void hideNotify() {
		resetKeyStates();
		stopAll();
		GameCanvas.pauseAudio();
		processState(EVT_HIDE);
	}

	public final void showNotify() {
		resetKeyStates();
		resumeGame();
		processState(EVT_SHOW);
	}

	protected final void startGame() {
		// A game already running (runState >= 0) is not started twice.
		if (runState >= 0) {
			return;
		}
		screenWidth = 240;
		screenHeight = 320;
		// The arrays are sized by keyCount (24). The highest index used here is 19.
		keyState2 = new byte[keyCount];

		keyLatch = new byte[keyCount];
		long seed = System.currentTimeMillis();
		if (random == null) {
			random = new Random(seed);
		} else {
			random.setSeed(seed);
		}
		runState = 0;
		new Thread(this).start();
	}

	protected static void pauseAudio() {
		if (!paused) {
			paused = true;
			AudioPlayer.pause();
		}
	}

	protected final void resumeGame() {
		if (paused) {
			// All timestamps are moved to now so the paused time is not counted as a frame delta.
			nowMillis = System.currentTimeMillis();
			prevMillis = nowMillis;
			lastFrameMillis = nowMillis;
			paused = false;
			ensureDisplayCurrent();
			forceDraw = true;
			// A repaint is requested only if none is in progress.
			if (!painting) {
				repaint();
			}
			resetKeyStates();
		}
	}

	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	private void ensureDisplayCurrent() {
		// setCurrent is called only when another displayable is showing.
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	public final void run() {
		try {
			ensureDisplayCurrent();
			painting = false;
			while (runState >= 0) {
				if (paused) {
					// While paused, lastFrameMillis is only kept from running ahead of the clock.
					// No frames are stepped.
					lastFrameMillis = Math.min(lastFrameMillis, System.currentTimeMillis());
					Thread.sleep(1);
					continue;
				}
				// serviceRepaints makes paint run before this iteration's update, so the key
				// counters paint advances are the ones the update reads.
				repaint();
				serviceRepaints();
				startTiming(T_MAIN);
				animFrame++;
				// previousState holds the pending target while a change is queued. The old screen
				// gets EVT_EXIT before currentScreen is swapped, and screenState keeps the screen
				// being left.
				if (stateChangePending) {
					processState(EVT_EXIT);
					stateChangePending = false;
					stateInitPending = true;
					screenState = currentScreen;
					currentScreen = previousState;
					previousState = -1;
				}
				// Frame and time counters are zeroed before EVT_INIT, so a new screen always
				// counts from 0.
				if (stateInitPending) {
					stateInitPending = false;
					frameCounter3 = 0;
					elapsedTime = 0;
					processState(EVT_INIT);
				}
				// While the dialog is up, keys go to it. The screen receives EVT_UPDATE only if
				// gameActive was cleared during this frame.
				if (gameActive) {
					int keyHeld = findFirstReleasedKey();
					if (lastCommandId == 1) {
						if (forceDraw) {
							commandArg = messageScroll;
							dirty = true;
						}
						if (keyHeld == A_DOWN || keyHeld == 14 || keyHeld == A_UP || keyHeld == 8) {
							playSound(10);
							// Up or down toggles the selection between 0 and 1. Selection 2 is
							// only reachable through the clear key below.
							commandArg = (commandArg + 1) % 2;
							dirty = true;
						}
					}
					bottomBlock:
					do {
						if (keyHeld == A_FIRE || keyHeld == A_CENTER || keyHeld == 11) {
							menuMode = 3;
							actionPending = true;
							// Confirming option 1 of command 43 ends the application. The break
							// skips updateFade for this frame.
							if (commandId == 43 && commandArg == 1) {
								if (cameraLocked) {
									releaseHudSprites();
								}
								AppMain.instance.destroyApp(true);
								break bottomBlock;
							}
						}
						if (lastCommandId == 1 && hasExtraOption && keyHeld == A_CLEAR) {
							playSound(11);
							actionPending = true;
							menuMode = 3;
							commandArg = 2;
						}
						updateFade(true);
					} while (false);
					if (!gameActive) {
						processState(EVT_UPDATE);
					}
				} else {
					processState(EVT_UPDATE);
				}
				frameCounter3++;
				elapsedTime += frameDeltaMs;

				AudioPlayer.update();
				stopTiming(T_MAIN);

				forceDraw = false;

				long now = System.currentTimeMillis();
				// If the clock went backwards, lastFrameMillis is pulled down so the elapsed time
				// is never negative.
				lastFrameMillis = Math.min(lastFrameMillis, now);
				// frameBudgetMs is 66 (1000 / 15). An update taking 20 ms sleeps 46 ms. An overrun
				// still sleeps 1 ms so the thread yields.
				long sleepMs = Math.max(1, frameBudgetMs - (now - lastFrameMillis));
				Thread.sleep(sleepMs);
				lastFrameMillis = System.currentTimeMillis();
			}
		} catch (Exception e) {
			runState = -1;
		}
		keyState2 = null;
		keyLatch = null;
		stringTable = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		// The painting flag stops re-entry. The constructor sets it so that nothing is painted
		// until the run thread has started.
		if (paused || painting) {
			return;
		}
		painting = true;
		// advance held-key counters; upper keys are negated to fire only once
		for (int i = 0; i < keyCount; i++) {
			keyState2[i] = keyLatch[i];
			if (keyLatch[i] == 0) {
				continue;
			}
			if (keyLatch[i] < 0) {
				keyLatch[i] = 0;
				continue;
			}
			if (keyLatch[i] < 126) {
				if (keyLatch[i] == 1) {
					startTime = nowMillis;
				}
				keyLatch[i]++;
				if (i >= A_FIRE) {
					keyLatch[i] = (byte) (-keyLatch[i]);
				}
			}
		}
		// While shakeTimer is positive, input is discarded every frame. 0x7fffffff never counts
		// down, so input stays blocked until the timer is reset elsewhere.
		if (shakeTimer > 0) {
			if (shakeTimer != 0x7fffffff) {
				shakeTimer -= frameDeltaMs;
			}
			resetKeyStates();
		}
		nowMillis = System.currentTimeMillis();
		// The delta is clamped to 0..1000 ms, so a clock jump or long stall gives at most a
		// one-second step.
		frameDeltaMs = (int) (nowMillis - prevMillis);
		if (frameDeltaMs < 0) {
			frameDeltaMs = 0;
		}
		if (frameDeltaMs > 1000) {
			frameDeltaMs = 1000;
		}
		prevMillis = nowMillis;
		totalDeltaMs += frameDeltaMs;
		drawCount++;
		try {
			gfxCurrent = g;
			screenGraphics = g;

			startTiming(T_DRAW_EVT);
			if (gameActive) {
				if (dirty || forceDraw) {
					processState(EVT_PAINT);
					// The visible strip grows with lastTime up to 300. At lastTime 150 the width
					// is 120, and clipX = (240 - 120) >> 1 = 60 centres it.
					int fadeWidth = (int) (screenWidth * lastTime / 300L);
					int clipX = screenWidth - fadeWidth >> 1;
					setClipRect(screenGraphics, clipX, 0, fadeWidth, screenHeight);
					int msgY = Listener.DIALOG_CENTER_Y;
					// The panel is centred on DIALOG_CENTER_Y. With dialogResult 40 it is 72 high
					// and starts 36 above the centre.
					int panelHeight = dialogResult + 32;
					if (lastCommandId == 0) {
						screenGraphics.setClip(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH + 1, panelHeight + 1);
						sprites[61].drawFrame(screenGraphics, 6, -15, 0, 0, 0, 0);
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0xFFFFFF);
						drawRect(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH, panelHeight);
						fonts[2].drawSubstring(screenGraphics, displayText, screenWidth >> 1, msgY, 0x03, 0, displayText.length());
					} else if (lastCommandId == 1) {
						if (currentScreen == 18) {
							screenGraphics.setColor(0);
							fillRect(screenGraphics, 0, 0, 240, 320);
						}
						// The yes/no panel adds 110 pixels of height for the two option rows.
						panelHeight += 110;
						if (currentScreen != 10) {
							screenGraphics.setClip(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH + 1, panelHeight + 1);
							sprites[61].drawFrame(screenGraphics, 6, -15, 0, 0, 0, 0);
							screenGraphics.setClip(0, 0, 240, 320);
							screenGraphics.setColor(0xFFFFFF);
							drawRect(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH, panelHeight);
						}
						int textY = msgY - (panelHeight >> 1) + 0x10 + (dialogResult >> 1);
						fonts[2].drawSubstring(screenGraphics, displayText, screenWidth >> 1, textY, 0x03, 0, displayText.length());
						int menuY = textY + ((dialogResult >> 1) + 25 + 30);
						screenGraphics.setColor(0xFFFFFF);
						drawArrow(screenWidth >> 1, menuY - 25, 0, 5);
						String confirmText = getString(20);
						fonts[2].prepare(confirmText, null);
						if (commandArg != 2) {
							if (currentScreen == 10) {
								String buttonText;
								int drawX;
								int offsetY;
								if (commandArg == 1) {
									buttonText = getString(20);
									offsetY = 0;
									drawX = 0;
								} else {
									buttonText = getString(21);
									offsetY = 30;
									drawX = 5;
								}
								drawButton(2, 75, buttonText, drawX + 108, menuY - 13 + offsetY, 35, 0, 1, 2);
								drawButton(2, 62, buttonText, drawX + 108, menuY - 13 + offsetY, 35, 3, 4, 5);
							} else {
								sprites[60].drawFrame(screenGraphics, 1, 44, menuY - 16 + (commandArg == 1 ? 0 : 30), 0, 0, 0);
							}
						}
						if (currentScreen == 4 || currentScreen == 7) {
							notifySprite(2, commandArg == 1 ? 0 : 1);
						} else {
							notifySprite(2, commandArg == 1 ? 3 : 4);
						}
						String opt1 = getString(20);
						fonts[2].drawString(screenGraphics, opt1, screenWidth >> 1, menuY, 0x03, true);
						menuY += 30;
						if (currentScreen == 4 || currentScreen == 7) {
							notifySprite(2, commandArg == 0 ? 0 : 1);
						} else {
							notifySprite(2, commandArg == 0 ? 3 : 4);
						}
						String opt2 = getString(21);
						fonts[2].drawString(screenGraphics, opt2, screenWidth >> 1, menuY, 0x03, true);
						screenGraphics.setColor(0xFFFFFF);
						drawArrow(screenWidth >> 1, menuY + 25, 1, 5);
					}
					int savedLeft = hintLeft;
					int savedRight = hintRight;
					boolean savedMenu = menuFlag;
					if (lastCommandId == 1) {
						if (hasExtraOption) {
							setHint(23, 24, true);
						} else {
							setHint(-1, 24, true);
						}
					} else {
						setHint(-1, 25, true);
					}
					drawHints();
					setHint(savedRight, savedLeft, savedMenu);
					dirty = false;
				}
			} else {
				processState(EVT_PAINT);
				drawHints();
			}
			stopTiming(T_DRAW_EVT);

			if (profileMode == 2) {
				int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
				int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
				if (fonts != null && fonts[1] != null && fonts[1].image != null) {
					setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					notifySprite(1, 1);
					fonts[1].drawString(screenGraphics, "HEAP = " + (totalKb - freeKb) + "K / " + totalKb + "K", 1, 1, 0x14, true);
				}
			}
			// This holds for both profile modes. Mode 2 shifts these lines down 20 pixels to leave
			// room for the heap line.
			if (profileMode == 1 || profileMode > 0) {
				fpsFrames++;
				long now = System.currentTimeMillis();
				if (now - fpsTimestamp > 1000L) {
					// fpsValue is kept in tenths. 16 frames over 1067 ms gives 149, shown as
					// "14.9".
					fpsValue = (1000 * fpsFrames * 10) / (int) (now - fpsTimestamp);
					fpsFrames = 0;
					fpsTimestamp = now;
				}
				if (fonts != null && fonts[1] != null && fonts[1].image != null) {
					int offsetY = profileMode == 2 ? 20 : 0;
					setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					notifySprite(1, 1);
					fonts[1].drawString(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10, 1, offsetY + 1, 0x14, true);
				}
			}
			if (profileMode == 1 || profileMode > 0) {
				if (fonts != null && fonts[1] != null && fonts[1].image != null) {
					int offsetY = 0 + (profileMode == 2 ? 20 : 0);
					setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					notifySprite(1, 1);
					fonts[1].drawString(screenGraphics, "frameDT = " + frameDeltaMs, 1, 11 + offsetY, 0x14, true);
					drawTimings(offsetY + 20);
				}
			}
		} catch (Exception e) {
			runState = -1;
		}
		painting = false;
	}

	protected final void keyPressed(int keyCode) {
		byte index = getKeyState(keyCode);
		// keyLatch is null until startGame runs. A key already counting (positive) is ignored, so
		// auto-repeat events do not restart the press. A negative value from a one-shot key is
		// reset, so a quick re-press still counts as new.
		if (keyLatch == null || keyLatch[index] > 0) {
			return;
		}
		if (keyLatch[index] < 0) {
			keyLatch[index] = 0;
		}
		if (keyLatch[index] < 126) {
			keyLatch[index]++;
		}
	}

}
