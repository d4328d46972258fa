import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Listener, Runnable {

    public static int gameState;
    public static int selectedIndex;
    public static int selectedOption;
    private static boolean initialized;
    private static boolean started;
    private static int[] keyStates;
    private static boolean repaintPending;
    static int frameCount;
    private static boolean loading;
    private static boolean running;
    static GameObject[] activeObjects;
    static int actorCount;
    private static GameObject[] pendingObjects;
    private static GameObject[] removedObjects;
    private static byte[] mapFlags;
    static short[][] animTable;
    private static short[][] animFrames;
    static GameObject selectedObject;
    static GameObject[] effects;
    static int scrollX;
    static int scrollY;
    static short[] damageTable;
    private static short[] defaultValues;
    private static byte[] byteStrings;
    static byte colorShift; // a saved state is restored only while this is >= 0
    private static byte dirY;
    private static boolean hasBonus; // copy of GameObject.hasBonus kept with the saved state
    private static int bonusFirst; // copy of GameObject.bonusFirst
    private static int bonusSecond; // copy of GameObject.bonusSecond
    private static int messageY;
    static int damageFlash;
    static boolean cinematic;
    private static int letterboxHeight;
    static int rankPoints;
    private static int[] rankThresholds;
    private static int overlayState;
    private static boolean menuOpen;
    static boolean inTransition;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuTimer;
    private static int menuHeight;
    private static int menuTop;
    private static int overlayY;
    private static AudioPlayer levelMap;
    private static int qteSpeed;
    private static int qteThreshold;
    private static int qteStartPos;
    private static int qteStartWidth;
    private static int inputPattern;
    private static int overlayFrame;
    private static final int[] speedMultipliers;
    private static int[] labelIds;
    private static int[] itemNameIds;
    public static final int[] itemCapacities;
    private static int[] columnIndex;
    private static int menuOffsetX;
    private static int[] columnHeights;
    private static int[] itemSpacing;
    private static int itemBoxWidth;
    private static int menuX;
    private static int menuY;
    private static int maxItemWidth;
    private static int maxMenuHeight;
    private static String[] helpStrings;
    static int rank;
    static int[] levelRanks;
    private static int[] levelMaxRanks;
    public static Sprite[] fonts;
    private static short[] textWidths;
    private static FrameSprite[] sprites;
    static int currentStage;
    static boolean resultDialog;
    static boolean stageIntro;
    static int introFrame;
    static int flagCountA;
    static int currentMessageId;
    static int textWrapWidth = 240;
    private static byte[] rawData;

    static void saveState() {
        // Save the current game status into byteStrings
        dirY = (byte) currentStage;
        hasBonus = GameObject.hasBonus;
        bonusFirst = GameObject.bonusFirst;
        bonusSecond = GameObject.bonusSecond;

        // The record is built in a scratch buffer and then trimmed, so byteStrings.length equals
        // the bytes written. restoreState's loop stops on exactly that length.
        byte[] output = new byte[40000];
        int index = 0;
        index += GameObject.player.save(output, index);
        for (int loop = 0; loop < actorCount; loop++) {
            // Null slots, type 127 objects with subType 8, and types isSaveable rejects are left
            // out of the saved state.
            if (activeObjects[loop] != null &&
                    (activeObjects[loop].type != 127 ||
                            activeObjects[loop].type == 127 &&
                                    activeObjects[loop].subType != 8) &&
                    GameObject.isSaveable(activeObjects[loop].type)
                    )
                index += activeObjects[loop].save(output, index);
        }
        byte[] temp2 = new byte[index];
        System.arraycopy(output, 0, temp2, 0, index);

        byteStrings = temp2;

        saveState2();
    }

    static void resetState2() {
        // A negative colorShift marks "no saved state", so restoreState takes the default branch.
        colorShift = -1;
        hasBonus = false;
        bonusFirst = 0;
        bonusSecond = 0;

        backupDefaults();
    } // End of resetState2()

    private static void restoreState() {
        if (colorShift >= 0) {
            // Rebuild every saved object from byteStrings
            byte[] data = byteStrings;
            int index = 0;
            // Each record starts with two 2-byte shorts for x and y, and load() returns the rest
            // it consumed. A miscounted length would misalign every following record.
            while (index < data.length) {
                short posX = ByteUtil.readShort(data, index);
                index += 2;
                short posY = ByteUtil.readShort(data, index);
                index += 2;
                GameObject object = new GameObject(-1, posX, posY, 0);
                index += object.load(data, index);
                addObject(object);
            }
            // Only the first four damageTable entries are reset from defaultValues.
            for (int i = 0; i < 4; i++) {
                damageTable[i] = defaultValues[i];
            }
            GameObject.hasBonus = hasBonus;
            GameObject.bonusFirst = bonusFirst;
            GameObject.bonusSecond = bonusSecond;
            return;
        }
        backupDefaults();
        GameObject.hasBonus = false;
    }

    static final void showMessage(int id, int duration) {
        currentMessageId = id;
        fonts[2].measureText(getString2(currentMessageId), null);
        int fontWidth = Sprite.textWidth;
        // Long messages scroll, so they stay at least long enough to pass once
        if (fontWidth > 214) {
            // The text starts at x = 227 and moves 6 px per frame until its right edge passes x =
            // 13, which takes (width + 214) / 6 frames. A 300 px message therefore stays at least
            // 514 / 6 - 1 = 84 frames.
            duration = duration > (fontWidth + 214) / 6 - 1 ? duration : (fontWidth + 214) / 6 - 1;
        }
        flagCountA = duration;
        messageY = 227;
    }

    private static void drawHud(Graphics graphics) {
        // Red border flash
        if (damageFlash > 0 && !cinematic) {
            graphics.setColor(16711680);
            // distance is |damageFlash - 6|, and the shift applies to (5 - distance). The border
            // peaks at 10 px when damageFlash is 6 and is 0 at 1 and 11.
            int distance = damageFlash - 1 - 5 < 0 ? -(damageFlash - 1 - 5) : damageFlash - 1 - 5;
            int borderWidth = 5 - distance << 1;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            for (int i = borderWidth - 1; i >= 0; i--) {
                // The outermost ring (i = 0) gets the highest alpha, 25 * borderWidth, which is at
                // most 250.
                directGraphics.setARGBColor(16711680 + (25 * (borderWidth - i) << 24));
                graphics.drawRect(i, i, 240 - (i << 1), 320 - (i << 1));
            }
            damageFlash--;
        }
        if (flagCountA > 0) {
            int messageId = currentMessageId;
            selectFont(2, 0);
            fonts[2].measureText(getString2(messageId), null);
            int textWidth = Sprite.textWidth;
            if (messageY + textWidth > 13) {
                sprites[62].drawFrame(graphics, 107, 120, 107, 0, 0, 0);
            }
            graphics.setClip(13, 0, 214, 320);
            if (textWidth > 214) {
                // Scrolling message
                if (gameState != 10) {
                    // In gameState 10 the message holds still but is still drawn.
                    messageY -= 6;
                }
                fonts[2].drawText(graphics, getString2(messageId), messageY, 94, 6, true);
                // Once the text has fully passed the left edge, it restarts from the right.
                if (messageY + textWidth < 13) {
                    messageY = 227;
                }
            } else {
                fonts[2].drawText(graphics, getString2(messageId), 120, 94, 3, true);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        sprites[67].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        int barSize = sprites[67].getFrameWidth(2);
        sprites[67].getFrameHeight(2);
        // Rank progress bar
        graphics.setClip(0, 8 + barSize * (getRankThreshold() - rankPoints) / getRankThreshold(), 240, 320);
        sprites[67].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        if (rank < 10) {
            sprites[67].drawFrame(graphics, 3 + rank, 15, 13, 0, 0, 0);
        } else {
            // This clamps rank itself, not only what is drawn, so it always fits two digit frames.
            if (rank > 99) {
                rank = 99;
            }
            sprites[67].drawFrame(graphics, 3 + rank / 10, 11, 13, 0, 0, 0);
            sprites[67].drawFrame(graphics, 3 + rank % 10, 20, 13, 0, 0, 0);
        }
        // Health bar
        graphics.setClip(39, 0, 48 * GameObject.player.health / GameObject.player.maxHealth, 320);
        sprites[67].drawFrame(graphics, 1, 39, 7, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        sprites[67].drawFrame(graphics, 15, 0, 0, 24, 0, 0);
        // Item count and capacity as two-digit numbers
        sprites[67].drawFrame(graphics, 16 + GameObject.itemCount / 10, 208, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + GameObject.itemCount % 10, 214, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 26, 220, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + itemCapacities[levelRanks[1]] / 10, 226, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + itemCapacities[levelRanks[1]] % 10, 232, 6, 0, 0, 0);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterboxHeight);
            graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            graphics.setColor(16777215);
            graphics.drawLine(0, letterboxHeight, 240, letterboxHeight);
            graphics.drawLine(0, 320 - letterboxHeight, 240, 320 - letterboxHeight);
        }
        if (cinematic) {
            if (letterboxHeight < 40) {
                // The bars grow 3 px per frame, 0, 3, ... 39, 42, so they end at 42. Shrinking by
                // 3 returns them to exactly 0.
                letterboxHeight += 3;
            } else if (cinematic && GameObject.cutsceneSkippable && letterboxHeight >= 40 && gameState != 17 && !resultDialog && !stageIntro) {
                selectFont(2, 0);
                fonts[2].drawText(graphics, getString2(221), 237, 314, 40, true);
            }
        } else if (letterboxHeight > 0) {
            letterboxHeight -= 3;
        }
        if (resultDialog) {
            sprites[62].drawFrame(graphics, 110, 120, 160, 0, 0, 0);
            selectFont(2, 0);
            String text;
            if (isExtraStage(currentStage)) {
                // Extra stages read their value from damageTable at currentStage - 8.
                text = formatString(getString2(207), new String[]{String.valueOf(damageTable[currentStage - 8])});
            } else {
                text = getString2(18);
            }
            textWidths = fonts[2].wrapText(text, textWrapWidth, false);
            fonts[2].drawWrappedText(graphics, text, textWidths, 120, 160, 0, 999, 3, -1);
            selectFont(2, 0);
            if (!isExtraStage(currentStage)) {
                fonts[2].drawText(graphics, getString2(20), 2, 314, 36, true);
            }
            fonts[2].drawText(graphics, isExtraStage(currentStage) ? getString2(1) : getString2(21), 237, 314, 40, true);
        }
        if (stageIntro) {
            // Panel grows from the centre, then the title slides in
            int frameWidth = sprites[62].getFrameWidth(110);
            int frameHeight = sprites[62].getFrameHeight(110);
            // The panel clip grows by 1/8 per frame and is full at introFrame 8.
            int clipWidth = introFrame * frameWidth / 8;
            int clipHeight = introFrame * frameHeight / 8;
            graphics.setClip(240 - clipWidth >> 1, 320 - clipHeight >> 1, clipWidth, clipHeight);
            sprites[62].drawFrame(graphics, 110, 120, 160, 0, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            selectFont(2, 0);
            if (introFrame > 8) {
                int textX;
                // The title slides in from x = 360 at 16 px per frame and reaches 120 at
                // introFrame 23, the same frame the prompt appears.
                if ((textX = 360 - (introFrame - 8 << 4)) < 120) {
                    textX = 120;
                }
                fonts[2].drawText(graphics, getString2(19), textX, 160, 3, true);
            }
            if (introFrame >= 23) {
                fonts[2].drawText(graphics, getString2(6), 2, 314, 36, true);
            }
        }
        drawHudOverlay();
    }

    static int getRankThreshold() {
        // The threshold index is rank plus the sum of levelRanks. Past the table end the threshold
        // is a flat 100.
        int index = rank;
        for (int i = 0; i < levelRanks.length; i++) {
            index += levelRanks[i];
        }
        if (index >= rankThresholds.length) {
            return 100;
        }
        return rankThresholds[index];
    }

    static void startQte(int id, int keyCount, int initialButtonDisplay, int circleFrame, int maxCircleWidth) {
        // Only one overlay may run at a time; overlayState must be negative before starting.
        if (overlayState >= 0)
            throw new RuntimeException("QTE has been already started!");

        overlayY = maxCircleWidth;
        overlayState = id;
        menuOpen = true;
        menuCursor = 0;
        menuScroll = 0;
        menuTimer = 0;

        switch (overlayState) {
            case 1:
                qteStartPos = 0;
                qteStartWidth = menuHeight;

                if (keyCount != 0) {
                    // qteSpeed is 8.8 fixed point. menuHeight 100 with 4 keys gives 6400, which is
                    // 25 px per key.
                    qteSpeed = (menuHeight << 8) / keyCount;
                } else {
                    qteSpeed = 256;
                }
                overlayFrame = 1;
                break;
            case 5:
            case 7: {
                qteSpeed = 256;
                // The marker starts halfway up the overlay, in the same 8.8 fixed point.
                menuScroll = (menuHeight << 8) / 2;
                // A non-positive keyCount falls back to 10.
                if (keyCount <= 0)
                    keyCount = 10;

                if (circleFrame != 0) {
                    // A zero circleFrame would divide by zero, so the threshold falls back to one
                    // unit (256).
                    qteThreshold = menuScroll / circleFrame;
                } else {
                    qteThreshold = qteSpeed;
                }

                qteSpeed *= keyCount;

                inputPattern = initialButtonDisplay;
                levelMap = new AudioPlayer(GameObject.animationData[15], menuTop + menuHeight / 2, overlayY);
                levelMap.play(0, -1);
                break;
            }
            case 8: {
                qteSpeed = 256;
                menuScroll = (menuHeight << 8) / 2;
                if (keyCount <= 0)
                    keyCount = 10;

                qteThreshold = qteSpeed;

                qteSpeed *= keyCount;

                inputPattern = initialButtonDisplay;
                // Only this overlay takes a starting timer, and only when circleFrame is
                // non-negative.
                if (circleFrame >= 0)
                    menuTimer = circleFrame;
                levelMap = new AudioPlayer(GameObject.animationData[15], menuTop + menuHeight / 2, overlayY);
                levelMap.play(0, -1);
                break;
            }
            default:
                break;
        }
        // This scaling applies to every overlay id, including unknown ones. A multiplier of 150
        // makes qteSpeed 1.5 times faster.
        qteSpeed = qteSpeed * speedMultipliers[0] / 100;
    }

    static boolean isQteActive() {
        return overlayState >= 0;
    }

    static boolean isGameOverFlag() {
        return inTransition;
    }

    private void initMenuLayout() {
        columnHeights = new int[labelIds.length];
        itemSpacing = new int[itemNameIds.length];

        helpStrings = new String[labelIds.length];

        itemBoxWidth = 0;
        maxItemWidth = 0;
        maxMenuHeight = 0;

        {
            levelMaxRanks = new int[levelRanks.length];
            for (int i = 0; i < levelRanks.length; i += 1) {
                levelMaxRanks[i] = levelRanks[i];
            }
        }

        // Width of the widest label
        short[] dw;
        int rowHeight = fonts[2].getRowHeight() + 4;
        for (int i = 0; i < labelIds.length; i++) {
            dw = fonts[2].wrapText(getString2(labelIds[i]), 130, false);
            // wrapText returns the line count in [0] and each line's width at [2 + line * 3]; this
            // takes the first line's width.
            if (itemBoxWidth < dw[2])
                itemBoxWidth = dw[2];
        }
        itemBoxWidth += 8;

        // helpStrings must be filled before they are measured below.
        buildHelpStrings(true);

        // Sum the item heights per column and find the tallest column
        int lineHeight = fonts[1].getFontHeight() + fonts[1].getLineSpacing();
        int maxColumnHeight = 0;
        for (int i = 0; i < itemNameIds.length; i++) {
            dw = fonts[1].wrapText(getString2(itemNameIds[i]), 72, false);
            // An item's height is its wrapped line count times the line height, plus 3 px gap.
            itemSpacing[i] = dw[0] * lineHeight + 3;
            // columnIndex values must be below labelIds.length, since columnHeights is sized by
            // the label count.
            columnHeights[columnIndex[i]] += itemSpacing[i];
        }
        for (int i = 0; i < columnHeights.length; i++) {
            columnHeights[i] += 28;
            if (columnHeights[i] > maxColumnHeight)
                maxColumnHeight = columnHeights[i];
        }
        // The shift binds after the addition, so this is (47 + 200 - stacked height) >> 1. For
        // example, rowHeight 20, three labels and a tallest column of 100 give (47 + 40) >> 1 =
        // 43.
        menuOffsetX = 47 + (200 - (rowHeight * labelIds.length + maxColumnHeight)) >> 1;

        // Size of the help text box
        for (int i = 0; i < helpStrings.length; i++) {
            dw = fonts[1].wrapText(helpStrings[i], 108, false);
            if (maxMenuHeight < dw[0] * lineHeight)
                maxMenuHeight = dw[0] * lineHeight;
            for (int j = 0; j < dw[0]; j++) {
                if (maxItemWidth < dw[2 + j * 3])
                    maxItemWidth = dw[2 + j * 3];
            }
        }
        maxItemWidth += 8;
        maxMenuHeight += 8 - fonts[1].getFontHeight();

        // Centre the help text inside its box
        menuX = 126 + (108 - maxItemWidth >> 1);
        menuY = 31 + (50 - maxMenuHeight >> 1);

        buildHelpStrings(false);
    }
}
