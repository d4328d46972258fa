import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller for the game. All state is static and processState dispatches on
 * currentScreen, so there is one shared set of menus, cursors and loaded sprites.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
    private static int prevScreen;
    public static int currentScreen;
    private static int nxtScreen;
    private static boolean loadingLevel;
    private static boolean screenTransition;
    public static int frameCounter;
    private static int timestamp;
    public static int loadingMode;
    public static int targetScreen;
    private static int scrollTextY;
    private static boolean resumeGame;
    private static boolean achieveUnlock;
    private static String languagePath;
    private static boolean giveItemPrompt;
    private static int[] menuCursors;
    private static int[] itemPtrs;
    private static int[] menuItems;
    private static int selectedIndex;
    private static int menuScroll;
    private static int status;
    private static int optionType;
    private static int[] itemHealths;
    private static boolean awaitRespawn;
    private static int[] offersA;
    private static int[] offersB;
    private static int[] modeMenu;
    private static int[] offersC;
    private static int[] pauseMenu;
    private static int[] yesNoMenu;
    private static int[] optionsMenu;
    private static boolean hideHeader;
    private static boolean actionPending;
    private static int lastCommandId;
    private static int commandId;
    private static String messageText;
    private static int commandArg;
    private static boolean viewFlag;
    private static int dialogResult;
    public static boolean soundOn;
    public static boolean musicOn;
    private static boolean finalResultMode;
    private static int stateFrames;
    static int menuState;
    private static boolean cardMode;
    private static boolean storeKeyReprompt;
    static MapGrid[] pathEdges;
    private static MapGrid[] patrolPaths;
    private static short[] tileFlags;
    private static short[] tileIds;
    private static short[] tileOffsets;
    static MapGrid path;
    private static int[][] levelTable;
    static boolean touchMovedFlag;
    static int pathWidth;
    static int pathHeight;
    static int squadHP;
    static int cameraX;
    static int cameraY;
    static int helpTileCount;
    private static Image[] particleImages;
    private static short[] speedruns;
    private static byte[] resourceData;
    static byte levelVariant;
    private static byte hintDirectionMax;
    static boolean fadingIn;
    static int cameraZoom;
    static int respawnState;
    private static int[] iconLabels;
    private static int[] upgradeMenu;
    public static final int[] upgradeCosts;
    public static final int[] upgradeValues;
    static int upgradePoints;
    static int[] upgradeLevels;
    private static int[] upgradeMinLevels;
    private static boolean upgradeTutorialShown;
    private static boolean upgradeScreen;
    private static long[] stripeTable;
    private static int hintTimer;
    private static int scrollSpeed;
    private static boolean challengeMode;
    private static boolean chainMode;
    private static int languageIndex;
    public static boolean menuOpened;
    private static boolean intermission;
    private static Image[] hudImages;
    public static Sprite[] fonts;
    private static String displayText;
    private static int fadeDirection;
    private static long lastTime;
    private static short[] textWidths;
    private static boolean dirty;
    private static Sprite2[] sprites;
    static Sprite2[] pathSprites;
    static int levelIndex;
    private static boolean rewindLevel;
    static boolean respawn;
    private static boolean exitRequested;
    static boolean demoMode;
    static int historySize;
    private static int listIndex;
    static int[][] history;
    private static int helpPage;
    public static boolean bonusRound;
    public static Graphics screenGraphics = null;
    private static boolean forceDraw;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static MIDlet midlet;
    private static long startTime;
    private static InputStream entryStream;
    private static boolean entryBuffered;
    private static String textEncoding = "UTF-8";
    private static int[] keyCodes;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";

    // Message 0 enters a state, 1 updates it, 2 paints it and 3 leaves it.
    private void processState(int message) {
        // Any exception thrown while handling a message is caught and printed here, so it never
        // propagates out of this method. The rest of that message's steps are skipped.
        try {
            switch (currentScreen) {
                case 1: {
                    if (message == 0) {
                        // First-run defaults. Screen 2 builds the language path from
                        // languageIndex, so 0 here gives "/EN" unless the settings record changes
                        // it.
                        openArchivePart("/1", 0, 1);
                        textEncoding = "ISO-8859-1";
                        hudImages = new Image[2];
                        fonts = new Sprite[26];
                        soundOn = false;
                        musicOn = false;
                        menuOpened = false;
                        languageIndex = 0;
                    }
                    if (message == 1) {
                        // The first update moves straight on, so screen 1 never paints.
                        setTarget(2);
                    }
                    return;
                }
                case 2: {
                    if (message == 0) {
                        openArchive("/8");
                        // Fonts slots 0, 24 and 25 come from "/8" before any text exists. Slots 0
                        // and 25 are used only by this splash and are released when screen 2
                        // leaves.
                        fonts[0] = loadSprite(0, 1, true, true);
                        fonts[24] = loadSprite(1, 1, true, true);
                        fonts[25] = loadSprite(2, 1, true, true);
                        closeArchive();

                        // Every later screen checks sprite slots for null and loads them lazily,
                        // so this 76-slot array must exist before any of them runs.
                        sprites = new Sprite2[76];
                        openArchive("/7");
                        sprites[70] = loadSprite(70, 1, true, false);
                        sprites[71] = loadSprite(71, 1, true, false);
                        closeArchive();

                        // Forces the first splash paint. This state never clears dirty, so every
                        // paint message redraws.
                        dirty = true;
                        openArchivePart("/1", 0, 1);
                        readIndex();

                        byte[] record;
                        // The saved record holds two bytes per speedruns entry. It must be at
                        // least twice speedruns.length long, or the loop throws and the catch
                        // below skips the text loading that follows.
                        if ((record = readRecord("IM2S")) != null) {
                            for (int index = 0; index < speedruns.length; index++) {
                                // Entry 3, for example, reads bytes 6 and 7.
                                int offset = index << 1;
                                short value = 0;
                                // little-endian 16-bit value
                                for (int b = 0; b < 2; b++) {
                                    // Bytes 0x34, 0x12 give 0x1234 = 4660. The compound add
                                    // narrows to short, so bytes 0xFF, 0xFF give -1.
                                    value += (record[offset + b] & 0xff) << b * 8;
                                }
                                speedruns[index] = value;
                            }
                            // Settings are read only when the record exists. Otherwise the
                            // screen-1 defaults stay in force.
                            loadSettings();
                        }

                        String path;
                        // Indexes 4 and 8 use their own archive paths. Every other index builds
                        // "/" plus its code, so index 1 gives "/DE".
                        switch (languageIndex) {
                            case 4:
                                path = "/SP";
                                break;
                            case 8:
                                path = "/SC";
                                break;
                            default: {
                                String code;
                                switch (languageIndex) {
                                    case 0:
                                        code = langEn;
                                        break;
                                    case 1:
                                        code = langDe;
                                        break;
                                    case 2:
                                        code = langFr;
                                        break;
                                    case 3:
                                        code = langIt;
                                        break;
                                    case 4:
                                        code = langEs;
                                        break;
                                    case 5:
                                        code = langBr;
                                        break;
                                    case 6:
                                        code = langPt;
                                        break;
                                    case 7:
                                        code = langJp;
                                        break;
                                    case 8:
                                        code = langCn;
                                        break;
                                    case 9:
                                        code = langKr;
                                        break;
                                    case 10:
                                        code = langRu;
                                        break;
                                    case 11:
                                        code = langTr;
                                        break;
                                    case 12:
                                        code = langPl;
                                        break;
                                    case 13:
                                        code = langCz;
                                        break;
                                    case 14:
                                        code = langNl;
                                        break;
                                    default:
                                        code = null;
                                        break;
                                }
                                path = new StringBuffer().append("/").append(code).toString();
                                break;
                            }
                        }
                        languagePath = path;
                        // Old texts are released before the new archive is read.
                        releaseTexts();
                        openArchive(path);
                        openEntry(0);
                        // Entry 0 is either read whole into memory or streamed from entryStream.
                        // Both paths give loadTexts an InputStream, and it must be consumed before
                        // closeArchive.
                        if (entryBuffered) {
                            loadTexts(new ByteArrayInputStream(readEntry(0)));
                        } else {
                            loadTexts(entryStream);
                        }
                        closeArchive();
                        // Runs after the archive is closed, so it works only on the texts already
                        // loaded.
                        finishTexts();

                        openArchive("/2");
                        fonts[1] = loadSprite(2, 7, true, true);
                        fonts[2] = loadSprite(1, 7, true, false);
                        // Both fonts share one width table taken from object 0 of "/2".
                        short[] charWidths = (short[]) readArchiveObject(0);
                        fonts[1].setCharWidths(charWidths);
                        fonts[2].setCharWidths(charWidths);
                        closeArchive();
                    }

                    // The splash stages are: below 3500 a white screen with fonts[0]; below 7000
                    // black with frame 0 of fonts[25] and text 229; then frame 1 with sprite 71.
                    // Past 10500 it goes to loading screen 5, bound for screen 4 with loadingMode
                    // 0.
                    if (message == 1 && timestamp > 10500) {
                        targetScreen = 4;
                        loadingMode = 0;
                        setTarget(5);
                    }

                    if (message == 2 && (dirty || forceDraw)) {
                        if (timestamp < 3500) {
                            screenGraphics.setColor(0xFFFFFF);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            // Centered image: with width 240 and an image 100 wide, x = (240 -
                            // 100) >> 1 = 70.
                            fonts[0].paint(screenGraphics, 0,
                                    (screenWidth - fonts[0].getWidth(0)) >> 1,
                                    (screenHeight - fonts[0].getHeight(0)) >> 1,
                                    0, 0, 0);
                        } else if (timestamp < 7000) {
                            screenGraphics.setColor(0x000000);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            fonts[25].paint(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            String loadTxt = getString2(229);
                            // The wrap width is screenWidth - 20, which is 220 at the default 240.
                            textWidths = fonts[1].layoutText(loadTxt, (screenWidth - 20), false);
                            fonts[1].drawText(screenGraphics, loadTxt, textWidths,
                                    screenWidth >> 1, 240, 0, 999, 3, -1);
                        } else {
                            screenGraphics.setColor(0x000000);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            fonts[25].paint(screenGraphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            sprites[71].paint(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            getString2(175);
                            String text = getString2(247);
                            drawRect(1, 0);
                            textWidths = fonts[1].layoutText(text, (screenWidth - 20), false);
                            fonts[1].drawText(screenGraphics, text, textWidths,
                                    screenWidth >> 1, 240, 0, 999, 3, -1);
                        }
                    }
                    if (message == 3) {
                        // Only splash graphics are dropped. fonts[24] and sprites[70] stay loaded,
                        // and screen 6 paints sprites[70].
                        fonts[0] = null;
                        fonts[25] = null;
                        sprites[71] = null;
                    }
                    return;
                }
                case 4: {
                    if (message == 0) {
                        setHint(-1, -1, false);
                        // Opens question 39. The answer comes back through actionPending,
                        // commandId and commandArg on a later update.
                        startMessage(39, 0, false);
                        hideHeader = true;
                        fadeDirection = 1;
                        lastTime = 0L;
                    }

                    if (message == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (commandId == 39) {
                                // commandArg 1 turns both sound and music on; any other answer
                                // turns both off. Either way the choice is saved before moving to
                                // screen 6.
                                if (commandArg == 1) {
                                    soundOn = true;
                                    musicOn = true;
                                    saveOptions();
                                    setTarget(6);
                                } else {
                                    soundOn = false;
                                    musicOn = false;
                                    saveOptions();
                                    setTarget(6);
                                }
                            }
                        }
                        int key = findFirstReleasedKey();
                        // Keys 18, 5 and 11 go straight to menu 7, skipping the question without
                        // changing sound or music.
                        if (key == 18 || key == 5 || key == 11) {
                            setTarget(7);
                        }
                    }

                    if (message == 2) {
                        sprites[59].setFrame(1);
                        sprites[59].paint(screenGraphics, 1, 0, -1, 0, 0, 0);
                        // blinking prompt
                        if (!hideHeader && (System.currentTimeMillis() & 0x200L) != 0L) {
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            drawLabel(2, 0, getString2(42), screenWidth >> 1, screenHeight - 18, 3);
                            return;
                        }
                    }
                    return;
                }
                case 5:
                    updateLoadingScreen(message);
                    return;
                case 6: {
                    if (message == 0) {
                        dirty = true;
                        playEffect(0, false);
                    }

                    // Only keys 11 and 5 continue. Keys are cleared so the same press does not
                    // also act on menu 7.
                    if (message == 1 && (isKeyJustPressed(11) || isKeyJustPressed(5))) {
                        targetScreen = 7;
                        setTarget(7);
                        clearKeys();
                    }

                    if (message == 2) {
                        sprites[59].setFrame(1);
                        sprites[59].paint(screenGraphics, 1, 0, -1, 0, 0, 0);
                        sprites[59].paint(screenGraphics, 4, 0, -1, 0, 0, 0);
                        sprites[70].paint(screenGraphics, 0, 0, -1, 0, 0, 0);
                        drawRect(1, 1);
                        String s = getString2(47);
                        // The MIDlet-Version attribute is substituted into text 47 through
                        // formatMessage.
                        String appVer = midlet.getAppProperty("MIDlet-Version");
                        s = formatMessage(s, new String[]{appVer});
                        textWidths = fonts[1].layoutText(s, (screenWidth - 90), false);
                        fonts[1].drawText(screenGraphics, s, textWidths, 70, Listener.menuItemY, 0, 999, 36, -1);

                        // Frames 8 to 14 of every 15 show the prompt, so it is visible 7 frames
                        // out of 15.
                        if (frameCounter % 15 > 7) {
                            drawLabel(2, 0, getString2(42), screenWidth >> 1, screenHeight >> 1, 3);
                            return;
                        }
                    }
                    return;
                }
                case 7:
                    updateMainMenu(message);
                    return;
                case 8: {
                    if (message == 0) {
                        // Options opened from the main menu. Its cursor is saved in slot 1, the
                        // same slot screen 11 uses.
                        setMainMenuItems(1, optionsMenu, 5);
                        setHint(23, 24, false);
                        selectedIndex = 0;
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                        if (intermission) {
                            // Item 79 leads to question 86, which resets progress. During
                            // intermission it is removed again on every update, so it stays absent
                            // while the flag is set.
                            removeListItem(79, true);
                        }
                    }

                    if (message == 3) {
                        menuCursors[1] = selectedIndex;
                    }

                    if (message == 1) {
                        if (intermission) {
                            removeListItem(79, true);
                        }
                        if (actionPending) {
                            actionPending = false;
                            lastTime = 0L;
                            fadeDirection = 1;
                            // After progress is reset, notice 87 is shown. commandId becomes -1 so
                            // a later pending action cannot match 86 again.
                            if (commandId == 86 && commandArg == 1) {
                                resetProgress();
                                String wipeMsg = getString2(87);
                                lastCommandId = 0;
                                commandId = -1;
                                messageText = wipeMsg;
                                // The notice wraps to maxWidth - 20 before it is handed to
                                // fonts[2].
                                displayText = fonts[2].wrap(messageText, Listener.maxWidth - 20);
                                fonts[2].setText(displayText, null);
                                dialogResult = Sprite.defaultResult;
                                dirty = true;
                                hideHeader = true;
                                bonusRound = false;
                                selectedIndex = 0;
                            }
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playSound(11);
                                    status = 4;
                                    targetScreen = 7;
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 79) {
                                status = 2;
                                startMessage(86, 0, true);
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 82) {
                                // optionType 1 means sound and 4 means music. Screen 9 reads it to
                                // pick the flag and the header text.
                                status = 4;
                                targetScreen = 9;
                                optionType = 1;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 83) {
                                status = 4;
                                targetScreen = 9;
                                optionType = 4;
                            }
                        }
                        // The fade advances on every update, whether or not an action was pending.
                        updateFade(true);
                    }
                    if (message == 2 && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (!hideHeader) {
                            sprites[59].paint(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                            sprites[60].paint(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                            drawMenuList(Listener.headerHeight + (Listener.lineHeight >> 1));
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            drawRect(2, 2);
                            // The header text sits 18 pixels right of center, at y = footerHeight
                            // + 22.
                            fonts[2].drawString(screenGraphics, getString2(69), (screenWidth >> 1) + 18,
                                    3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                        }
                        dirty = false;
                    }
                    return;
                }
                case 9: {
                    if (message == 0) {
                        setMainMenuItems(-1, yesNoMenu, 5);
                        // The cursor starts on the current setting: 0 (item 84) when it is on, 1
                        // (item 85) when it is off. Other optionType values keep whatever
                        // setMainMenuItems chose.
                        switch (optionType) {
                            case 1:
                                selectedIndex = soundOn ? 0 : 1;
                                break;
                            case 4:
                                selectedIndex = musicOn ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        setHint(23, 24, false);
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                    }
                    if (message == 1) {
                        moveListCursor();
                        int key = findFirstReleasedKey();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playSound(11);
                                status = 4;
                                targetScreen = 8;
                            }
                        } else {
                            if ((menuItems[selectedIndex] & 0xfffffff) == 84) {
                                switch (optionType) {
                                    case 1:
                                        soundOn = true;
                                        // A tone plays right after enabling, as an audible
                                        // confirmation.
                                        playTone(0, 0, false);
                                        saveOptions();
                                        break;
                                    case 4:
                                        musicOn = true;
                                        playTone(0, 9, false);
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 85) {
                                switch (optionType) {
                                    case 1:
                                        // Everything playing is stopped before soundOn is cleared.
                                        // Turning music off does not stop playback here.
                                        stopAll();
                                        soundOn = false;
                                        saveOptions();
                                        break;
                                    case 4:
                                        musicOn = false;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Any confirm key returns to screen 8, even when neither entry
                            // matched.
                            status = 4;
                            targetScreen = 8;
                        }
                        updateFade(true);
                    }
                    if (message == 2 && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        sprites[59].paint(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                        sprites[60].paint(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                        drawRect(2, 2);
                        switch (optionType) {
                            case 1:
                                fonts[2].drawString(screenGraphics, getString2(82), screenWidth >> 1,
                                        3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                                break;
                            case 4:
                                fonts[2].drawString(screenGraphics, getString2(83), screenWidth >> 1,
                                        3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                                break;
                            default:
                                break;
                        }
                        drawMenuList(Listener.headerHeight + (Listener.lineHeight >> 1));
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        dirty = false;
                    }
                    return;
                }
                case 10: {
                    if (message == 0) {
                        drawItemsCentered(0);
                        // Pause menu. selectedIndex and menuScroll are reset after
                        // setMainMenuItems, so each pause opens on the first entry; the cursor
                        // saved on leave does not affect that.
                        setMainMenuItems(2, pauseMenu, 5);
                        setHint(23, 24, false);
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                        menuScroll = 0;
                        selectedIndex = 0;
                    }

                    if (message == 3) {
                        menuCursors[2] = selectedIndex;
                    }

                    if (message == 1) {
                        if (actionPending) {
                            actionPending = false;
                            lastTime = 0L;
                            fadeDirection = 1;
                            // Question 95 confirmed: leave card mode first, then load menu 7
                            // through screen 5 with loadingMode 2. The break leaves the switch and
                            // skips updateFade.
                            if (commandId == 95 && commandArg == 1) {
                                loadingMode = 2;
                                targetScreen = 7;
                                if (cardMode) {
                                    exitCardMode();
                                }
                                setTarget(5);
                                break;
                            }
                            // Question 242 confirmed: back to play with exitRequested set. That
                            // flag also stops this menu from painting and blocks reopening the
                            // pause.
                            if (commandId == 242 && commandArg == 1) {
                                setTarget(13);
                                if (cardMode) {
                                    exitCardMode();
                                }
                                exitRequested = true;
                                clearHints();
                                break;
                            }
                            // Question 43 confirmed: card mode is left before the application is
                            // destroyed.
                            if (commandId == 43 && commandArg == 1) {
                                if (cardMode) {
                                    exitCardMode();
                                }
                                AppMain.titleText.destroyApp(true);
                                break;
                            }
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playSound(11);
                                    status = 4;
                                    // Backing out returns to card screen 16 in card mode, or to
                                    // play screen 13 otherwise.
                                    targetScreen = cardMode ? 16 : 13;
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 93) {
                                status = 4;
                                targetScreen = cardMode ? 16 : 13;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 94) {
                                status = 2;
                                startMessage(242, 0, true);
                                MapGrid.mapMenuLogic = false;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) != 69) {
                                if ((menuItems[selectedIndex] & 0xfffffff) == 70) {
                                    status = 4;
                                    targetScreen = 20;
                                    optionType = 5;
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 65) {
                                    status = 2;
                                    startMessage(95, 0, true);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 74) {
                                    status = 2;
                                    startMessage(43, 0, true);
                                }
                            } else {
                                status = 4;
                                targetScreen = 11;
                            }
                            // Unlike screen 8, the fade advances only when no action was pending.
                            updateFade(true);
                        }
                    }
                    if (message == 2 && (dirty || forceDraw)) {
                        // The menu is drawn over either the card background or the live game
                        // frame.
                        if (cardMode) {
                            drawBackground(screenGraphics);
                            drawCardOverlay();
                        } else {
                            renderFrame();
                        }
                        // Once exitRequested is set the menu is not drawn, and dirty stays set.
                        if (!exitRequested) {
                            sprites[62].paint(screenGraphics, 11, 0, 0, 0, 0, 0);   //CENTER
                            if (!hideHeader) {
                                drawItemsOffset(Listener.headerHeight + (Listener.lineHeight >> 1) + 6);
                                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            }
                            dirty = false;
                            return;
                        }
                    }
                    return;
                }
                case 11: {
                    if (message == 0) {
                        setMainMenuItems(1, optionsMenu, 5);
                        // In-game options always drop item 79, so progress cannot be reset from a
                        // running game.
                        removeListItem(79, true);
                        setHint(23, 24, false);
                        selectedIndex = 0;
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                    }

                    if (message == 3) {
                        menuCursors[1] = selectedIndex;
                    }

                    if (message == 1) {
                        moveListCursor();
                        int key = findFirstReleasedKey();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playSound(11);
                                status = 4;
                                targetScreen = 10;
                            }
                        } else if ((menuItems[selectedIndex] & 0xfffffff) == 82) {
                            status = 4;
                            targetScreen = 12;
                            optionType = 1;
                        } else if ((menuItems[selectedIndex] & 0xfffffff) == 83) {
                            status = 4;
                            targetScreen = 12;
                            optionType = 4;
                        }
                        updateFade(true);
                    }
                    if (message == 2 && (dirty || forceDraw)) {
                        if (cardMode) {
                            drawBackground(screenGraphics);
                            drawCardOverlay();
                        } else {
                            renderFrame();
                        }

                        sprites[62].paint(screenGraphics, 11, 0, 0, 0, 0, 0);   //CENTER
                        fonts[2].drawString(screenGraphics, getString2(69), (screenWidth >> 1) - 70,
                                (screenHeight >> 1) - 60, 6, true);
                        drawItemsSpaced(Listener.headerHeight + (Listener.lineHeight >> 1));
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        dirty = false;
                    }
                    return;
                }
                case 12:
                    updateOptionsScreen(message);
                    return;
                case 13: {
                    // Checked before the message switch, so the reload happens on whichever
                    // message arrives first. Sprites for levelIndex are reloaded, then the camera
                    // and focus are reset and the flag cleared.
                    if (rewindLevel) {
                        clearLevelData();
                        openArchive("/3");
                        loadSprites(levelIndex, levelVariant >= 0);
                        closeArchive();
                        initMenuLayout();
                        MapGrid.player.velocityX = MapGrid.player.yVelocity;
                        resetCamera();
                        MapGrid.focusIndex = -1;
                        MapGrid.velocityY = 0;
                        rewindLevel = false;
                    }

                    if (message == 0) {
                        if (!demoMode) {
                            // The level effect restarts unless play resumes from pause screen 10.
                            // Demo mode always uses effect 6.
                            if (prevScreen != 10) {
                                playEffect(levelTier(), false);
                            }
                        } else {
                            playEffect(6, false);
                        }
                        setHint(-1, -2, false);
                        loadingMode = 17;
                        menuOpened = false;
                    }

                    if (message == 1) {
                        updateFrame();
                        handleCheatKeys();
                        int key = findFirstReleasedKey();
                        // The pause opens on key 18, or on forceDraw while menuOpened is false (&&
                        // binds tighter than ||). It never opens while fading in, in demo, during
                        // respawn, after an exit request, or in the first ten frames of this
                        // state.
                        if (!fadingIn && !demoMode && !respawn && !exitRequested
                                && (key == 18 || forceDraw && !menuOpened) && stateFrames > 9) {
                            playSound(11);
                            menuOpened = true;
                            setTarget(10);
                        }
                    }

                    if (message == 2) {
                        renderFrame();
                    }
                    return;
                }
                case 14: {
                    if (message == 0) {
                        setHint(23, -1, false);
                        // The scroll starts 32 pixels above the bottom edge.
                        scrollTextY = screenHeight - 32;
                        scrollSpeed = 2;
                    }

                    if (message == 1) {
                        int key = findFirstPressedKey();
                        if (key == 19) {
                            playSound(11);
                            // Exit goes to 26 when a challenge is still pending (after stopping
                            // all sound), to 23 in chain mode, and to 7 otherwise.
                            if (challengeMode && Challenges.pending() != -1) {
                                stopAll();
                                setTarget(26);
                            } else if (chainMode) {
                                setTarget(23);
                            } else {
                                setTarget(7);
                            }
                        } else if (!isPressed((byte) 18) && !isPressed((byte) 5) && !isPressed((byte) 11)
                                && !isPressed((byte) 14) && !isPressed((byte) 2)) {
                            if (!isPressed((byte) 8) && !isPressed((byte) 1)) {
                                scrollSpeed = 2;
                            } else {
                                scrollSpeed = -2;
                            }
                        } else if (++scrollSpeed > 5) {
                            scrollSpeed = 5;
                        }
                        String text = getString2(97);
                        String appVer = midlet.getAppProperty("MIDlet-Version");
                        text = formatMessage(text, new String[]{appVer});
                        short[] widths = fonts[1].layoutText(text, (screenWidth - 20), false);
                        // wrap the scrolling text around once it leaves the screen
                        if ((scrollTextY + widths[0] * (fonts[1].getLineHeight() + fonts[1].getLineSpacing())) < 0
                                || scrollTextY > screenHeight) {
                            scrollTextY = screenHeight;
                        }
                        scrollTextY -= scrollSpeed;
                    }
                    if (message == 2) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawRect(2, 2);
                        fonts[2].drawString(screenGraphics, getString2(72), (screenWidth >> 1),
                                3 + Listener.footerHeight + 10 - 5, 3, true);
                        // Clips text to the band from y 40 to 290, so it scrolls under the header
                        // without covering it.
                        screenGraphics.setClip(0, 40, screenWidth, 250);
                        drawRect(1, 0);

                        String text = getString2(97);
                        String appVer = midlet.getAppProperty("MIDlet-Version");
                        text = formatMessage(text, new String[]{appVer});
                        short[] widths = fonts[1].layoutText(text, (screenWidth - 20), false);
                        fonts[1].drawText(screenGraphics, text, widths, (screenWidth >> 1), scrollTextY, 0, 999, 17, -1);
                        // The full clip is restored because later drawing expects it.
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    return;
                }
                case 15:
                    updatePuzzleScreen(message);
                    return;
                case 16:
                    updateLevelSelect(message);
                    return;
                case 17: {
                    if (message == 0) {
                        hintTimer = 0;
                        // Hint viewer. Sprites 51 and 62 load only if missing, each with its own
                        // open and close of "/7".
                        if (sprites[51] == null) {
                            openArchive("/7");
                            sprites[51] = loadSprite(51, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[62] == null) {
                            openArchive("/7");
                            sprites[62] = loadSprite(62, 1, true, false);
                            closeArchive();
                        }
                        setHint(221, 7, false);
                        listIndex = 0;
                        dirty = true;
                    }
                    if (message == 1) {
                        // hintTimer stops at 10. Key 11 advances only after it passes 6, while key
                        // 18 and key 5 advance at once (&& binds tighter than ||).
                        if (hintTimer < 10) {
                            hintTimer++;
                        }

                        int key = findFirstReleasedKey();
                        // Backing out discards every queued hint, not just the current one.
                        if (key == 19) {
                            playSound(11);
                            history = null;
                            historySize = 0;
                            listIndex = 0;
                            if (cardMode) {
                                setTarget(16);
                            } else if (upgradeScreen) {
                                setTarget(18);
                            } else {
                                status = 4;
                                targetScreen = 13;
                            }
                        }
                        if (key == 18 || isKeyJustReleased(5) || isKeyJustReleased(11) && hintTimer > 6) {
                            playSound(10);
                            // Advancing past the last entry clears the list and returns: to 16 in
                            // card mode, to 18 from upgrades, otherwise to play screen 13.
                            if (++listIndex >= historySize) {
                                history = null;
                                historySize = 0;
                                listIndex = 0;
                                if (cardMode) {
                                    setTarget(16);
                                } else if (upgradeScreen) {
                                    setTarget(18);
                                } else {
                                    status = 4;
                                    targetScreen = 13;
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (message == 2) {
                        if (dirty || forceDraw) {
                            if (cardMode) {
                                drawBackground(screenGraphics);
                                drawCardOverlay();
                            } else if (upgradeScreen) {
                                drawUpgradeScreen();
                            } else {
                                renderFrame();
                            }

                            if (!hideHeader) {
                                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            }
                            // dirty stays set during a fade-in, so the background keeps redrawing.
                            if (!fadingIn) {
                                dirty = false;
                            }
                        }
                        if (history != null) {
                            // each hint entry holds a text id and an icon frame
                            int textId = history[listIndex][0];
                            int iconFrame = history[listIndex][1];
                            // The hint box is drawn on every paint over the background. On the
                            // upgrade screen each y moves down by 26, for example 59 to 85 and 28
                            // to 54.
                            sprites[62].paint(screenGraphics, 105, 144, upgradeScreen ? 85 : 59, 0, 0, 0);
                            sprites[62].paint(screenGraphics, 18, 59, upgradeScreen ? 105 : 79, 0, 0, 0);
                            sprites[51].paint(screenGraphics, iconFrame, 0, upgradeScreen ? 103 : 77, 0, 0, 0);
                            drawRect(1, 0);
                            String text = getString2(textId);
                            String appVer = midlet.getAppProperty("MIDlet-Version");
                            text = formatMessage(text, new String[]{appVer});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 64), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, 61, upgradeScreen ? 54 : 28, 0, 999, 6, -1);
                            // iconLabels must have an entry for every icon frame queued in
                            // history, such as frame 8.
                            fonts[1].drawString(screenGraphics, getString2(iconLabels[iconFrame]), 104,
                                    upgradeScreen ? 94 : 68, 3, true);
                            return;
                        }
                    }
                    return;
                }
                case 18: {
                    if (message == 0) {
                        playEffect(7, false);
                        if (sprites[60] == null) {
                            openArchive("/7");
                            sprites[60] = loadSprite(60, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[62] == null) {
                            openArchive("/7");
                            sprites[62] = loadSprite(62, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[61] == null) {
                            openArchive("/7");
                            sprites[61] = loadSprite(61, 1, true, false);
                            closeArchive();
                        }
                        // Upgrade screen. Sprites 60, 62 and 61 load only if missing.
                        setMainMenuItems(5, upgradeMenu, 5);
                        prepareUpgrades();
                        setHint(levelIndex > 7 ? -1 : 22, 25, false);
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                        upgradeScreen = true;
                    }
                    // Leaving for hint screen 17 keeps the cursor and upgrades unsaved, because
                    // that screen returns here.
                    if (message == 3 && nxtScreen != 17) {
                        menuCursors[5] = selectedIndex;
                        storeUpgrades();
                    }
                    if (message == 1) {
                        if (actionPending) {
                            actionPending = false;
                            lastTime = 0L;
                            fadeDirection = 1;
                            // Question 45 confirmed: upgrades are applied before play resumes.
                            if (commandId == 45 && commandArg == 1) {
                                applyUpgrades();
                                resumePlay();
                                break;
                            }
                        } else {
                            // first visit: queue the upgrade hints
                            if (!upgradeTutorialShown) {
                                upgradeTutorialShown = true;
                                menuOpened = true;
                                // The list is allocated only when empty and has 20 rows. Appending
                                // these four needs historySize to be 16 or less.
                                if (historySize == 0) {
                                    history = new int[20][2];
                                }
                                history[historySize][0] = 213;
                                history[historySize][1] = 8;
                                historySize++;
                                history[historySize][0] = 214;
                                history[historySize][1] = 8;
                                historySize++;
                                history[historySize][0] = 215;
                                history[historySize][1] = 8;
                                historySize++;
                                history[historySize][0] = 216;
                                history[historySize][1] = 8;
                                historySize++;
                                clearHints();
                                // The rest of this update still runs after switching to 17, so
                                // keys are read once more.
                                setTarget(17);
                            }
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key == 18 || key == 5 || key == 11) {
                                status = 2;
                                startMessage(45, 0, false);
                                dirty = true;
                                playSound(9);
                            }
                            // Backing out is allowed only up to level 7. The hint chosen on entry
                            // follows the same limit.
                            if (key == 19 && levelIndex <= 7) {
                                loadingMode = 2;
                                if (chainMode) {
                                    targetScreen = 23;
                                } else {
                                    targetScreen = 7;
                                }
                                setTarget(5);
                                dirty = true;
                            }
                            if (key == 3 || key == 10) {
                                // Lowering refunds one point but never goes below
                                // upgradeMinLevels, so levels plus points stay constant.
                                if (upgradeLevels[selectedIndex] > upgradeMinLevels[selectedIndex]) {
                                    upgradePoints++;
                                    upgradeLevels[selectedIndex]--;
                                    refreshUpgrades(false);
                                    playSound(9);
                                }
                                dirty = true;
                            }
                            if (key == 4 || key == 12) {
                                // Raising costs one point and stops at upgradeCosts.length - 1.
                                // With 5 costs the top level is 4.
                                if (upgradePoints > 0 && upgradeLevels[selectedIndex] < upgradeCosts.length - 1) {
                                    upgradePoints--;
                                    upgradeLevels[selectedIndex]++;
                                    refreshUpgrades(false);
                                    playSound(9);
                                }
                                dirty = true;
                            }
                        }
                        updateFade(true);
                    }
                    if (message == 2) {
                        // The clip is reset on every paint because the hint screen narrows it.
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (!hideHeader && (dirty || forceDraw)) {
                            drawUpgradeScreen();
                            dirty = false;
                            return;
                        }
                    }
                    return;
                }
                case 19:
                    updateShopScreen(message);
                    return;
                case 20: {
                    if (message == 0) {
                        setHint(23, -1, false);
                        helpPage = 0;
                        // Help. Each slot is loaded once, so the flags of whichever screen first
                        // loads sprite 62 stay in effect; here it passes true, the others false.
                        if (sprites[29] == null) {
                            openArchive("/7");
                            sprites[29] = loadSprite(29, 1, true, false);
                            sprites[29].preloadFrames();
                            closeArchive();
                        }
                        if (sprites[62] == null) {
                            openArchive("/7");
                            sprites[62] = loadSprite(62, 1, true, true);
                            sprites[62].preloadFrames();
                            closeArchive();
                        }
                    }

                    if (message == 1) {
                        int key = findFirstPressedKey();
                        // Keys 10 and 3 go back a page, wrapping 0 to 3. Keys 12 and 4 go forward,
                        // wrapping 3 to 0, across four pages.
                        if (key != 10 && key != 3) {
                            if (key == 12 || key == 4) {
                                playSound(10);
                                if (++helpPage >= 4) {
                                    helpPage = 0;
                                }
                            }
                        } else {
                            playSound(10);
                            if (--helpPage < 0) {
                                helpPage = 3;
                            }
                        }
                        if (key == 19) {
                            playSound(11);
                            // optionType 5 comes from the pause menu, so help returns there;
                            // otherwise it returns to menu 7.
                            if (optionType == 5) {
                                setTarget(10);
                            } else {
                                setTarget(7);
                            }
                            clearKeys();
                        }
                    }

                    if (message == 2) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawRect(1, 0);
                        if (helpPage == 0) {
                            drawLines(new int[]{8, 9, 200}, 150, 20);
                        } else if (helpPage == 1) {
                            drawLines(new int[]{201, 11, 10}, 150, 20);
                        } else if (helpPage == 2) {
                            // Icons are centered on y 80, 170 and 240 by subtracting half their
                            // height. A 30-pixel icon at 80 starts at 65.
                            sprites[29].paint(screenGraphics, 10, 5, 80 - (sprites[29].getHeight(10) >> 1), 0, 0, 0);
                            String text = getString2(12);
                            String appVer = midlet.getAppProperty("MIDlet-Version");
                            text = formatMessage(text, new String[]{appVer});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 80, 0, 999, 3, -1);

                            sprites[29].paint(screenGraphics, 1, 5, 170 - (sprites[29].getHeight(1) >> 1), 0, 0, 0);
                            text = getString2(13);
                            appVer = midlet.getAppProperty("MIDlet-Version");
                            text = formatMessage(text, new String[]{appVer});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 170, 0, 999, 3, -1);

                            sprites[29].paint(screenGraphics, 6, 5, 240 - (sprites[29].getHeight(6) >> 1), 0, 0, 0);
                            text = getString2(14);
                            appVer = midlet.getAppProperty("MIDlet-Version");
                            text = formatMessage(text, new String[]{appVer});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 240, 0, 999, 3, -1);
                        } else {
                            String text = getString2(15);
                            String appVer = midlet.getAppProperty("MIDlet-Version");
                            text = formatMessage(text, new String[]{appVer});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 30), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX,
                                    ((screenHeight >> 1) - 10), 0, 999, 3, -1);
                        }

                        drawRect(2, 2);
                        fonts[2].drawString(screenGraphics, getString2(70), (screenWidth >> 1),
                                3 + Listener.footerHeight + 10 - 5, 3, true); //HEADER TEXT
                        // The page number is shown 1-based.
                        fonts[2].drawString(screenGraphics, "" + (helpPage + 1), (screenWidth >> 1),
                                (screenHeight - 20), 3, true);

                        sprites[62].paint(screenGraphics, 108, ((screenWidth >> 1) - 20), (screenHeight - 20), 0, 0, 0);
                        sprites[62].paint(screenGraphics, 109, ((screenWidth >> 1) + 19), (screenHeight - 20), 0, 0, 0);
                    }
                    return;
                }
                case 21: {
                    if (message == 0) {
                        // Mode select. Sprites 60, 59, 70 and 62 load only if missing.
                        if (sprites[60] == null) {
                            openArchive("/7");
                            sprites[60] = loadSprite(60, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[59] == null) {
                            openArchive("/7");
                            sprites[59] = loadSprite(59, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[70] == null) {
                            openArchive("/7");
                            sprites[70] = loadSprite(70, 1, true, false);
                            closeArchive();
                        }
                        if (sprites[62] == null) {
                            openArchive("/7");
                            sprites[62] = loadSprite(62, 1, true, false);
                            closeArchive();
                        }
                        setMainMenuItems(6, modeMenu, 5);
                        // When reached from loading screen 5, it shows hint 1 and backing out goes
                        // to menu 7. Otherwise backing out returns to prevScreen.
                        if (prevScreen != 5) {
                            setHint(23, 24, false);
                        } else {
                            setHint(1, 24, false);
                        }
                        fadeDirection = 1;
                        lastTime = 0L;
                        dirty = true;
                        displayText = getString2(226);
                        drawRect(1, 0);
                        // The description is laid out once on entry at width 220 and reused on
                        // every paint.
                        textWidths = fonts[1].layoutText(displayText, 220, false);
                    }
                    if (message == 3) {
                        menuCursors[5] = selectedIndex;
                        storeUpgrades();
                    }
                    if (message == 1) {
                        if (actionPending) {
                            actionPending = false;
                            lastTime = 0L;
                            fadeDirection = 1;
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playSound(11);
                                    status = 4;
                                    if (prevScreen != 5) {
                                        targetScreen = prevScreen;
                                    } else {
                                        targetScreen = 7;
                                    }
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 169) {
                                menuCursors[1] = 0;
                                status = 1;
                                targetScreen = 13;
                                loadingMode = 1;
                                bonusRound = false;
                                if (levelIndex < 8) {
                                    applyUpgrades();
                                }
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 171) {
                                menuCursors[1] = 0;
                                status = 1;
                                targetScreen = 13;
                                loadingMode = 1;
                                bonusRound = true;
                                if (levelIndex < 8) {
                                    applyUpgrades();
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (message == 2 && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        sprites[59].paint(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                        sprites[60].paint(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                        if (!hideHeader) {
                            drawItemsCompact(Listener.headerHeight + (Listener.lineHeight >> 2));
                            drawRect(1, 0);
                            fonts[1].drawText(screenGraphics, displayText, textWidths, 120, 200, 0, 999, 17, -1);
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        }
                        dirty = false;
                    }
                    return;
                }
                case 22:
                    updateResultScreen(message);
                    return;
                case 23:
                    updateChainResult(message);
                    return;
                case 24:
                    updateInfoScreen(message);
                    return;
                case 25:
                    updateCreditsScreen(message);
                    return;
                case 26:
                    updateGameScreen(message);
                    return;
                default:
                    // An unknown state does nothing for any message.
                    new StringBuffer().append("State [").append(currentScreen)
                            .append("] is undefined. Message sent was: ").append(message);
                    break;
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message)
                    .append("] and stateID[").append(currentScreen).append("]");
            e.printStackTrace();
            return;
        }
    }
}
