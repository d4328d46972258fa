import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Listener,
Runnable {
    private static int previousState;
    private static boolean initialized;
    public static int phase;
    public static int counter;
    private static boolean pendingAction;
    private static int[] listOffsets;
    private static int[] gameData;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;
    private static int menuMode;
    private static int menuType;
    private static int[] itemCounts;
    private static boolean armed;
    private static int[] levelItems;
    private static int[] toggleItems;
    private static boolean hideHeader;
    private static boolean dirty2;
    private static String messageText;
    private static boolean redrawNeeded;
    public static boolean soundOn;
    public static boolean debugOn;
    private static int[][] board;
    private static int boardRows;
    private static int boardCols;
    private static int cellWidth;
    private static int cellHeight;
    private static int hudX;
    private static int hudY2;
    private static int cursorRow;
    private static int cursorCol;
    static int energy;
    private static int moveDirection;
    static int barNumerator;
    static int activeLevel;
    static int loseMessage;
    private static boolean cameraLocked;
    private static boolean boardReady;
    private static int[] tilesA;
    private static int[] tilesB;
    private static int[] tilesC;
    private static int[] tilesD;
    private static GameObject[] effects;
    private static short[] levelData2;
    private static short[] glyphOffsets;
    static GameObject player;
    static int flashTimer;
    static int debugLevel;
    static int frameCounter;
    private static short[] bestTimes;
    private static byte[] packedText;
    private static byte difficulty;
    public static boolean repaintNeeded;
    private static Image[] images;
    public static Sprite[] fonts;
    private static int fadeDirection;
    private static long lastTime;
    private static boolean dirty;
    private static Sprite2[] sprites;
    static int currentStage;
    static boolean blocked;
    static boolean demoMode;
    static int historySize;
    static int[][] history;
    private static boolean animating;
    public static boolean bonusRound;
    public static Graphics screenGraphics = null;
    private static boolean forceDraw;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static long startTime;
    private static int[] cursorTiles;
    private static int[] idleTiles;

    /**
     * Stages 0 to 7 map to tiers 1 to 4 in pairs, and stages 8 to 11 map to tiers 1 to 4 one each.
     * Any other stage returns 4.
     */
    static int levelTier() {
        switch (currentStage) {
            case 0: 
            case 1: {
                return 1;
            }
            case 2: 
            case 3: {
                return 2;
            }
            case 4: 
            case 5: {
                return 3;
            }
            case 6: 
            case 7: {
                return 4;
            }
            case 8: {
                return 1;
            }
            case 9: {
                return 2;
            }
            case 10: {
                return 3;
            }
            case 11: {
                return 4;
            }
        }
        return 4;
    }

    private static void updateUpgradeScreen(int action) {
        switch (action) {
            case 0: {
                GameCanvas.setHint(23, 24, false);
                phase = 17;
                break;
            }
            case 1: {
                int key;
                // Keys 18, 5 and 11 confirm and key 19 goes back, the same as on the list screens.
                // A stage above 7 wraps to 0 instead of starting a level.
                if ((key = GameCanvas.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                    if (currentStage > 7) {
                        currentStage = 0;
                        GameCanvas.playSound(11);
                        GameCanvas.setTarget(7);
                        break;
                    }
                    GameCanvas.resetState2();
                    counter = 13;
                    phase = 1;
                    GameCanvas.setTarget(5);
                    break;
                }
                if (key == 19) {
                    GameCanvas.playSound(11);
                    GameCanvas.setTarget(18);
                    break;
                }
                break;
            }
            case 2: {
                if (action != 2) break;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.notifySprite(2, 0);
                fonts[2].drawString(screenGraphics, "WIP VERSION", Listener.TITLE_X, 70, 17, true);
                GameCanvas.notifySprite(1, 0);
                fonts[1].drawString(screenGraphics, "BACK TO GAME UPGRADE   ", Listener.BACK_LABEL_X, 150, 17, true);
                fonts[1].drawString(screenGraphics, "SELECT TO NEXT LEVEL   ", Listener.NEXT_LABEL_X, 180, 17, true);
                break;
            }
        }
    }

    private static void updatePuzzleScreen(int action) {
        if (action == 0) {
            // cameraLocked makes the sprite loading and board build run only once. The options
            // screen also reads this flag to decide whether to draw the game behind it.
            if (!cameraLocked) {
                GameCanvas.openArchive("/7");
                GameCanvas.sprites[54] = GameCanvas.loadSprite(54, 1, true, false);
                for (int i = 0; i < GameCanvas.sprites[54].getFrameCount(); ++i) {
                    GameCanvas.sprites[54].cacheFrame(i);
                }
                GameCanvas.sprites[54].finishCaching();
                GameCanvas.sprites[56] = GameCanvas.loadSprite(56, 1, true, false);
                for (int i = 0; i < GameCanvas.sprites[56].getFrameCount(); ++i) {
                    GameCanvas.sprites[56].cacheFrame(i);
                }
                GameCanvas.sprites[56].finishCaching();
                GameCanvas.closeArchive();
                if (boardReady) {
                    // reshuffle while any of the four center cells holds 0, 1, 2 or 3 respectively
                    boolean retry;
                    do {
                        board = GameCanvas.combineQuadrants(GameCanvas.shuffle(tilesA), GameCanvas.shuffle(tilesB), GameCanvas.shuffle(tilesC), GameCanvas.shuffle(tilesD));
                        // Each quadrant is shuffled on its own, so a tile never leaves its
                        // quadrant. The loop repeats until none of the four center cells holds its
                        // listed value, and each retry reshuffles all four quadrants.
                        retry = board[(boardRows >> 1) - 1][(boardCols >> 1) - 1] == 0 || board[(boardRows >> 1) - 1][boardCols >> 1] == 1 || board[boardRows >> 1][(boardCols >> 1) - 1] == 2 || board[boardRows >> 1][boardCols >> 1] == 3;
                    } while (retry);
                } else {
                    do {
                        board = GameCanvas.combineQuadrants(tilesA, tilesB, tilesC, tilesD);
                    } while (GameCanvas.isSolved());
                }
                cameraLocked = true;
            }
            GameCanvas.setHint(-1, -2, false);
        }
        if (action == 1) {
            int key = GameCanvas.findFirstReleasedKey();
            moveDirection = 0;
            switch (key) {
                case 1: 
                case 8: {
                    moveDirection = 1;
                    break;
                }
                case 2: 
                case 14: {
                    moveDirection = 2;
                    break;
                }
                case 4: 
                case 12: {
                    moveDirection = 4;
                    break;
                }
                case 3: 
                case 10: {
                    moveDirection = 3;
                    break;
                }
                case 5: 
                case 11: {
                    moveDirection = 5;
                    break;
                }
            }
            // barNumerator drops on every update tick whatever the key, so it runs as a countdown.
            // Reaching 0 or less ends the puzzle with loseMessage.
            --barNumerator;
            // This runs only on the first update after the board is built. It pushes three two-int
            // entries onto history. The array is allocated only when historySize is 0 and holds 20
            // rows, so historySize must be 17 or less here.
            if (!boardReady) {
                boardReady = true;
                repaintNeeded = true;
                if (historySize == 0) {
                    history = new int[20][2];
                }
                history[historySize][0] = 195;
                history[historySize][1] = 8;
                ++historySize;
                history[historySize][0] = 196;
                history[historySize][1] = 8;
                ++historySize;
                history[historySize][0] = 197;
                history[historySize][1] = 8;
                ++historySize;
                GameCanvas.setTarget(17);
            }
            boolean solved = false;
            switch (moveDirection) {
                case 1: {
                    // Up and down change hudY2 and cursorCol, while left and right change hudX and
                    // cursorRow. The cursor covers a 2x2 block anchored at
                    // board[cursorCol][cursorRow], so cursorCol must stay at most boardRows - 2
                    // and cursorRow at most boardCols - 2. Each step moves the cursor one cell
                    // size minus 3 pixels.
                    if (hudY2 <= 0) break;
                    hudY2 -= GameCanvas.cellHeight - 3;
                    --cursorCol;
                    GameCanvas.playSound(10);
                    break;
                }
                case 2: {
                    if (hudY2 >= GameCanvas.cellHeight * (boardRows - 2) - 9) break;
                    hudY2 += GameCanvas.cellHeight - 3;
                    ++cursorCol;
                    GameCanvas.playSound(10);
                    break;
                }
                case 3: {
                    if (hudX <= 0) break;
                    hudX -= GameCanvas.cellWidth - 3;
                    --cursorRow;
                    GameCanvas.playSound(10);
                    break;
                }
                case 4: {
                    if (hudX >= GameCanvas.cellWidth * (boardCols - 2) - 9) break;
                    hudX += GameCanvas.cellWidth - 3;
                    ++cursorRow;
                    GameCanvas.playSound(10);
                    break;
                }
                case 5: {
                    // Every rotation costs one energy, whether or not it solves the board.
                    --energy;
                    GameCanvas.playSound(11);
                    // rotate the 2x2 block under the cursor
                    int tile = board[cursorCol][cursorRow];
                    board[cursorCol][cursorRow] = board[cursorCol + 1][cursorRow];
                    board[cursorCol + 1][cursorRow] = board[cursorCol + 1][cursorRow + 1];
                    board[cursorCol + 1][cursorRow + 1] = board[cursorCol][cursorRow + 1];
                    board[cursorCol][cursorRow + 1] = tile;
                    if (!GameCanvas.isSolved()) break;
                    solved = true;
                    GameCanvas.playSound(9);
                    break;
                }
            }
            // Solving is checked before the loss, so a rotation that solves the board and also
            // spends the last energy still counts as a win.
            if (solved) {
                GameCanvas.setTarget(13);
                GameObject.showMessage(activeLevel);
            } else if (energy <= 0 || barNumerator <= 0) {
                GameCanvas.setTarget(13);
                GameObject.showMessage(loseMessage);
            }
            GameCanvas.updatePuzzle();
            key = GameCanvas.findFirstReleasedKey();
            // Key 18 or forceDraw leaves for target 10, except in demo mode or while blocked.
            if (!demoMode && !blocked && (key == 18 || forceDraw)) {
                GameCanvas.playSound(11);
                repaintNeeded = true;
                GameCanvas.setTarget(10);
            }
        }
        if (action == 2) {
            GameCanvas.drawGame(screenGraphics);
            GameCanvas.drawDebugOverlay();
        }
        if (action == 3) {
            // HUD sprites are kept when previousState is 10 or 17, the two targets this screen
            // sets besides 13.
            if (previousState != 10 && previousState != 17) {
                GameCanvas.releaseHudSprites();
            }
        }
    }

    private void updateLevelSelect(int action) {
        if (action == 0) {
            GameCanvas.setListItems(4, levelItems, 5);
            GameCanvas.setHint(23, 24, false);
            if (difficulty > 8) {
                difficulty = 8;
            }
            // difficulty is capped at 8. Items after index difficulty are handed to
            // removeListItem. For example, difficulty 3 keeps items 0 to 3. At 8, item 8 is also
            // removed.
            for (int i = difficulty + 1; i < levelItems.length; ++i) {
                GameCanvas.removeListItem(levelItems[i], true);
            }
            if (difficulty == 8) {
                GameCanvas.removeListItem(levelItems[8], true);
            }
            fadeDirection = 1;
            lastTime = 0L;
            dirty = true;
        }
        if (action == 3) {
            // Leaving the screen saves the cursor in listOffsets[0]. The score screen stores its
            // cursor in the same slot.
            listOffsets[0] = selectedIndex;
        }
        if (action == 1) {
            // A set dirty2 uses up one update tick to restart the fade, and no input is read on
            // that tick.
            if (dirty2) {
                dirty2 = false;
                lastTime = 0L;
                fadeDirection = 1;
            } else {
                GameCanvas.moveListCursor();
                int key;
                if ((key = GameCanvas.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                    currentStage = selectedIndex;
                    GameCanvas.resetState2();
                    demoMode = false;
                    GameObject.keyTimestamp = false;
                    // Stages 4 to 7, or any choice at difficulty above 7, go to menuMode 4 with
                    // counter 21. Stages 0 to 2 and stage 3 go to the same menuMode 1 state, and
                    // only stage 3 sets bonusRound. Any other stage leaves menuMode unchanged.
                    if (difficulty > 7 || currentStage == 4 || currentStage == 5 || currentStage == 6 || currentStage == 7) {
                        menuMode = 4;
                        counter = 21;
                    } else if (currentStage == 0 || currentStage == 1 || currentStage == 2) {
                        menuMode = 1;
                        counter = 13;
                        phase = 1;
                        bonusRound = false;
                    } else if (currentStage == 3) {
                        menuMode = 1;
                        counter = 13;
                        phase = 1;
                        bonusRound = true;
                    }
                    listOffsets[1] = 0;
                } else if (key == 19) {
                    GameCanvas.playSound(11);
                    menuMode = 4;
                    counter = 7;
                }
            }
            GameCanvas.updateFade(true);
        }
        if (action == 2 && (dirty || forceDraw)) {
            screenGraphics.setColor(0);
            GameCanvas.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
            sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (!hideHeader) {
                GameCanvas.notifySprite(2, 2);
                fonts[2].drawString(screenGraphics, GameCanvas.getString2(76), (screenWidth >> 1) + 18, 3 + Listener.HEADER_TOP + 10 + 9, 3, true);
                GameCanvas.drawItemsCompact(Listener.LIST_TOP + (Listener.LIST_HEIGHT >> 1));
                GameCanvas.drawOverlay(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
            dirty = false;
        }
    }

    private void updateScoreScreen(int action) {
        if (action == 0) {
            GameCanvas.setListItems(4, levelItems, 5);
            // Items 0 to 7 are handed to removeListItem, so only entries from index 8 onward stay
            // on this list.
            for (int i = 0; i < 8; ++i) {
                GameCanvas.removeListItem(levelItems[i], true);
            }
            GameCanvas.setHint(23, 24, false);
            fadeDirection = 1;
            lastTime = 0L;
            dirty = true;
        }
        if (action == 3) {
            listOffsets[0] = selectedIndex;
        }
        if (action == 1) {
            if (dirty2) {
                dirty2 = false;
                lastTime = 0L;
                fadeDirection = 1;
            } else {
                GameCanvas.moveListCursor();
                int key;
                if ((key = GameCanvas.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                    // Entries here map to stages 8 to 11, which levelTier maps to tiers 1 to 4.
                    currentStage = selectedIndex + 8;
                    GameCanvas.resetState2();
                    menuMode = 4;
                    counter = 21;
                    listOffsets[1] = 0;
                } else if (key == 19) {
                    GameCanvas.playSound(11);
                    menuMode = 4;
                    counter = 7;
                }
            }
            GameCanvas.updateFade(true);
        }
        if (action == 2 && (dirty || forceDraw)) {
            screenGraphics.setColor(0);
            GameCanvas.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
            sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (!hideHeader) {
                // Rows are 58 pixels apart, and 29 is half of that, so the list is centred on
                // LIST_TOP + LIST_HEIGHT/2 + 10. For example, 3 rows start at center - 48, then
                // center + 10 and center + 68.
                int y = Listener.LIST_TOP + (Listener.LIST_HEIGHT >> 1) + 10 - 29 * ((entryCount < visibleRows ? entryCount : visibleRows) - 1);
                for (int row = 0; row < (entryCount < visibleRows ? entryCount : visibleRows); ++row) {
                    int index;
                    // The modulo wraps the scrolled row back into 0..entryCount-1. It is negative
                    // only when scrollOffset is negative. With entryCount 0 the loop runs zero
                    // times, so it never divides by zero.
                    if ((index = (row + scrollOffset) % entryCount) >= 0) {
                        // itemFlags packs a string id in the low 28 bits (mask 268435455). The
                        // high bits are flags. Without gameData the label is string 0 followed by
                        // the 1-based index.
                        String label = gameData != null ? GameCanvas.getString2(itemFlags[index] & 268435455) : new StringBuffer().append(GameCanvas.getString2(0)).append(" ").append(index + 1).toString();
                        fonts[2].prepareText(label.toUpperCase(), null);
                        // When bit 31 is set, the row draws in the style used for unselected rows
                        // even if it is the selected row.
                        if ((itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            GameCanvas.notifySprite(2, 2);
                            sprites[60].drawFrame(screenGraphics, 2, 59, y - 14, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                        } else if (row + scrollOffset == selectedIndex) {
                            GameCanvas.notifySprite(2, 0);
                            sprites[60].drawFrame(screenGraphics, 1, 44, y - 17, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                            // Bit 29 switches font 2 to palette 3 after the label is drawn.
                            if ((itemFlags[index] & 536870912) == 536870912) {
                                GameCanvas.notifySprite(2, 3);
                            }
                        } else {
                            GameCanvas.notifySprite(2, 1);
                            sprites[60].drawFrame(screenGraphics, 2, 59, y - 14, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                            if ((itemFlags[index] & 536870912) == 536870912) {
                                GameCanvas.notifySprite(2, 3);
                            }
                        }
                        // Bit 30 adds the icon image. Its return value is stored in animating.
                        if ((itemFlags[index] & 1073741824) == 1073741824) {
                            animating = ImageDrawer.drawImage(screenGraphics, images[1], itemCounts[row] + 207, y - 4, 24);
                        }
                    }
                    y += 58;
                }
                GameCanvas.notifySprite(2, 0);
                for (int i = 0; i < 4; ++i) {
                    String value = String.valueOf(bestTimes[i]);
                    String text = GameCanvas.formatMessage(GameCanvas.getString2(227), new String[]{value});
                    // The four best times use the same 58-pixel spacing as the rows, starting at y
                    // 120.
                    fonts[2].drawString(screenGraphics, text, 120, 120 + i * 58, 3, true);
                }
                GameCanvas.drawOverlay(screenGraphics, 0, 0, screenWidth, screenHeight);
                GameCanvas.notifySprite(2, 2);
                fonts[2].drawString(screenGraphics, GameCanvas.getString2(176), (screenWidth >> 1) + 18, 3 + Listener.HEADER_TOP + 10 + 9, 3, true);
            }
            dirty = false;
        }
    }

    private void updateOptionsScreen(int action) {
        if (action == 0) {
            GameCanvas.setListItems(-1, toggleItems, 5);
            switch (menuType) {
                case 1: {
                    // The list is preset to row 0 when the option is on and row 1 when it is off.
                    selectedIndex = soundOn ? 0 : 1;
                    break;
                }
                case 4: {
                    selectedIndex = debugOn ? 0 : 1;
                }
            }
            GameCanvas.setHint(23, 24, false);
            fadeDirection = 1;
            lastTime = 0L;
            dirty = true;
        }
        if (action == 1) {
            GameCanvas.moveListCursor();
            int key;
            if ((key = GameCanvas.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                // String id 84 turns the option on and 85 turns it off. Any other id changes
                // nothing, but the screen still returns to counter 11.
                if ((itemFlags[selectedIndex] & 268435455) == 84) {
                    switch (menuType) {
                        case 1: {
                            soundOn = true;
                            GameCanvas.playTone(0, 9, false);
                            GameCanvas.saveOptions();
                            break;
                        }
                        case 4: {
                            debugOn = true;
                            GameCanvas.playTone(0, 9, false);
                            GameCanvas.saveOptions();
                            break;
                        }
                    }
                } else if ((itemFlags[selectedIndex] & 268435455) == 85) {
                    switch (menuType) {
                        case 1: {
                            // Playback is stopped before soundOn is cleared.
                            GameCanvas.stopAll();
                            soundOn = false;
                            GameCanvas.saveOptions();
                            break;
                        }
                        case 4: {
                            debugOn = false;
                            GameCanvas.saveOptions();
                            break;
                        }
                    }
                }
                menuMode = 4;
                counter = 11;
            } else if (key == 19) {
                GameCanvas.playSound(11);
                menuMode = 4;
                counter = 11;
            }
            GameCanvas.updateFade(true);
        }
        if (action == 2 && (dirty || forceDraw)) {
            // The game board is the backdrop only once the puzzle has been built. Otherwise a
            // plain frame is drawn.
            if (cameraLocked) {
                GameCanvas.drawGame(screenGraphics);
                GameCanvas.drawDebugOverlay();
            } else {
                GameCanvas.renderFrame();
            }
            sprites[62].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
            switch (menuType) {
                case 1: {
                    fonts[2].drawString(screenGraphics, GameCanvas.getString2(82), 100, (screenHeight >> 1) - 60, 3, true);
                    break;
                }
                case 4: {
                    fonts[2].drawString(screenGraphics, GameCanvas.getString2(83), 100, (screenHeight >> 1) - 60, 3, true);
                    break;
                }
            }
            int center = Listener.LIST_TOP + (Listener.LIST_HEIGHT >> 1);
            // Rows here are 35 pixels apart, starting 17 per extra row above center.
            int y = center - 17 * ((entryCount < visibleRows ? entryCount : visibleRows) - 1);
            screenGraphics.setColor(-1);
            GameCanvas.drawArrow((screenWidth >> 1) - 23, y - 24, 0, 5);
            for (int row = 0; row < (entryCount < visibleRows ? entryCount : visibleRows); ++row) {
                int index;
                if ((index = (row + scrollOffset) % entryCount) >= 0) {
                    String label = gameData != null ? GameCanvas.getString2(itemFlags[index] & 268435455) : new StringBuffer().append(GameCanvas.getString2(0)).append(" ").append(index + 1).toString();
                    fonts[2].prepareText(label.toUpperCase(), null);
                    if (row + scrollOffset == selectedIndex) {
                        GameCanvas.drawSegmentedBar(2, 75, label.toUpperCase(), (screenWidth >> 1) - 35, y - 13, 35, 0, 1, 2);
                        GameCanvas.drawSegmentedBar(2, 62, label.toUpperCase(), (screenWidth >> 1) - 35, y - 13, 35, 3, 4, 5);
                        GameCanvas.notifySprite(2, 3);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), (screenWidth >> 1) - 35, y, 6, true);
                        if ((itemFlags[index] & 536870912) == 536870912) {
                            fonts[2].setPalette(3);
                        }
                    } else {
                        GameCanvas.notifySprite(2, 4);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), (screenWidth >> 1) - 35, y, 6, true);
                        if ((itemFlags[index] & 536870912) == 536870912) {
                            fonts[2].setPalette(3);
                        }
                    }
                    if ((itemFlags[index] & 1073741824) == 1073741824) {
                        animating = ImageDrawer.drawImage(screenGraphics, images[1], Listener.ICON_OFFSET_X + 207, y - 4, 24);
                    }
                }
                y += 35;
            }
            // This undoes the last loop step, so the down arrow sits 24 pixels below the final
            // row, just as the up arrow sits 24 pixels above the first.
            y -= 35;
            screenGraphics.setColor(-1);
            GameCanvas.drawArrow((screenWidth >> 1) - 23, y + 24, 1, 5);
            GameCanvas.drawOverlay(screenGraphics, 0, 0, screenWidth, screenHeight);
            dirty = false;
        }
    }
}
