import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Listener, Runnable {
    public static int currentScreen;
    public static int displayState;
    public static int displayMode;
    private static int selectedStage;
    static int stageTimer;
    static int stageLimit;
    static int stageLimitMax;
    static int stageExtra;
    static GameObject[] gameObjects;
    static int gameObjectCount;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    static GameObject trackedObject;
    static int cameraMode;
    private static GameObject secondaryObject;
    static int lives;
    static int levelIndex;
    private static byte[] packedText;
    private static int[] labelIds;
    private static int[] itemNameIds;
    private static int[] helpLabelIds;
    private static int[] secondaryLabelIds;
    public static final int[] rewardTable;
    public static final int[] statTable1;
    public static final int[] bonusTable;
    public static final int[] statTable2;
    public static final int[] statBaseE;
    public static final int[] statBaseF;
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
    static int lives2;
    static int[] levelRanks;
    private static int[] levelMaxRanks;
    private static boolean menuLayoutReady;
    private static int[] keySequence;
    private static int keyProgress;
    private static boolean cheatsEnabled;
    public static boolean godMode; // 치트키
    public static boolean debugFly; // 치트키
    public static int debugOverlay; // 치트키
    public static int debugPage; // 치트키
    private static boolean cameraDirty; // 치트키
    private static int cheatKeyTimer; // 치트키
    private static boolean cheatFlash; // 치트키
    public static int debugHud; // 치트키
    private static int cheatFlags; // 치트키
    private static int numberFormatMode;
    public static Sprite[] fonts;
    private static short[] textWidths;
    private static Sprite2[] sprites;
    static boolean refreshRequested;
    static int refreshCounter;
    public static Graphics graphics = null;
    static int canvasWidth = 240;
    static int canvasHeight = 320;
    private static Display display;

    private void drawMenu() {
        graphics.setColor(0);
        fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
        sprites[62].drawFrame(graphics, 17, 0, -2, 0, 0, 0);
        sprites[62].drawFrame(graphics, 20, 0, 0, 0, 0, 0);

        if (currentScreen != 17) {
            int i = menuOffsetX;

            drawSelectedBox(menuX, menuY, maxItemWidth, maxMenuHeight);
            // helpStrings must already be filled and hold one entry per column index. resetState
            // leaves it null.
            fonts[1].drawString(graphics, helpStrings[columnIndex[selectedStage]], menuX + 4, menuY + 4, 0, 0, helpStrings[columnIndex[selectedStage]].length());

            // Centers the label box in the 130 px column. For itemBoxWidth 100 this is 1 + 15 =
            // 16.
            int i2 = 1 + ((130 - itemBoxWidth) >> 1);
            // The label box is the font height plus 12 px of padding. Each label then advances by
            // this amount plus 5.
            int i3 = fonts[2].getHeight() + 8 + 4;
            for (int i4 = 0; i4 < labelIds.length; i4++) {
                if (columnIndex[selectedStage] == i4) {
                    drawSelectedBox(i2, i - 1, itemBoxWidth, i3);
                    drawLabel(2, 0, getString2(labelIds[i4]), i2 + (itemBoxWidth >> 1), i + (i3 >> 1), 3);
                    i += i3 + 5;
                } else {
                    drawHighlightBox(i2, i - 1, itemBoxWidth, i3);
                    drawLabel(2, 0, getString2(labelIds[i4]), i2 + (itemBoxWidth >> 1), i + (i3 >> 1), 3);
                    i += i3 + 5;
                }
                if (columnIndex[selectedStage] == i4) {
                    int i5 = 130;
                    int i6 = i;
                    int i7 = columnHeights[i4];
                    int cx = 0;
                    int cy = 0;

                    // The panel is at least 40 px tall. Each extra 10 px, or part of 10, adds one
                    // middle row. For a height of 65, hCount is 3 and yyyy is 5.
                    int yy = (i7 < 40 ? 40 : i7);
                    int hCount = (yy - 40) / 10;
                    int yyyy = (yy - 40) % 10;
                    if (yyyy != 0) {
                        hCount++;
                    }

                    //left up
                    sprites[62].drawFrame(graphics, 45, 1, i6, 0, 0, 0);
                    sprites[62].drawFrame(graphics, 51, 1, 10 + i6, 0, 0, 0);
                    cx += 10;

                    // 130 px wide gives 11 middle tiles between the 10 px corner caps. From the
                    // tenth tile (j == 8) on, the top edge drops 5 px, so the right cap is drawn
                    // at that lower cy.
                    for (int j = 0; j < i5 / 10 - 2; j++) {
                        if (j == 8) {

                            sprites[62].drawFrame(graphics, 54, cx + 1, i6 + cy, 0, 0, 0);
                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + cy + 10, 0, 0, 0);
                            cy += 5;
                            cx += 10;
                        } else if (j < 8) {
                            sprites[62].drawFrame(graphics, 49, cx + 1, i6 + cy, 0, 0, 0);
                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + cy + 10, 0, 0, 0);
                            cx += 10;
                        } else {
                            //j > 8
                            sprites[62].drawFrame(graphics, 49, cx + 1, i6 + cy, 0, 0, 0);
                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + cy + 10, 0, 0, 0);
                            cx += 10;
                        }
                    }

                    // right up
                    sprites[62].drawFrame(graphics, 47, cx + 1, i6 + cy, 0, 0, 0);
                    sprites[62].drawFrame(graphics, 52, cx + 1, i6 + cy + 10, 0, 0, 0);

                    int ff = 20;
                    cx = 0;
                    for (int j = 0; j < hCount; j++) {
                        sprites[62].drawFrame(graphics, 51, 1, i6 + ff, 0, 0, 0); //left
                        cx += 10;
                        for (int k = 0; k < i5 / 10 - 2; k++) {
                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + ff, 0, 0, 0);
                            cx += 10;
                        }
                        sprites[62].drawFrame(graphics, 52, cx + 1, i6 + ff, 0, 0, 0); // right
                        ff += 10;
                        cx = 0;
                    }

                    // 높이가 40 미만이면 원래 높이 기준으로 아래단 위치를 잡는다
                    if (hCount == 0)
                        ff = i7 - 20;

                    // The last middle row is pulled up by the uncovered part so the bottom edge
                    // meets the real height. For a height of 65, ff goes 20 to 50, then back to
                    // 45. When the height is under 40, yy is clamped to 40, so yyyy is 0 and this
                    // never applies.
                    if (yyyy != 0)
                        ff -= (10 - yyyy);

                    // 아래단 그리기
                    sprites[62].drawFrame(graphics, 46, 1, i6 + ff, 0, 0, 0); //left
                    cx += 10;

                    for (int j = 0; j < i5 / 10 - 2; j++) {
                        // From the eighth tile on, the bottom edge is 6 px lower, and each such
                        // tile also fills the row above it. The right-hand pieces are drawn at
                        // this raised ff.
                        if (j == 7) {
                            ff += 6;
                            sprites[62].drawFrame(graphics, 55, cx + 1, i6 + ff, 0, 0, 0);

                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + ff - 10, 0, 0, 0);
                            cx += 10;
                        } else if (j < 7) {
                            sprites[62].drawFrame(graphics, 50, cx + 1, i6 + ff, 0, 0, 0);
                            cx += 10;
                        } else {
                            //j > 7
                            sprites[62].drawFrame(graphics, 53, cx + 1, i6 + ff - 10, 0, 0, 0);
                            sprites[62].drawFrame(graphics, 50, cx + 1, i6 + ff, 0, 0, 0);
                            cx += 10;
                        }
                    }

                    sprites[62].drawFrame(graphics, 52, cx + 1, i6 + ff - 10, 0, 0, 0);
                    sprites[62].drawFrame(graphics, 48, cx + 1, i6 + ff, 0, 0, 0);

                    int iii;
                    int ii = i + 10;
                    // Lists only the stages that belong to the selected column, in stage order.
                    // Each row advances by that stage's itemSpacing.
                    for (int i8 = 0; i8 < columnIndex.length; i8++) {
                        if (columnIndex[i8] == i4) {
                            if (i8 == selectedStage)
                                drawHighlightBox(5, ii - 2, 72, itemSpacing[i8]);

                            String str = getString2(itemNameIds[i8]);
                            short[] jArr = fonts[1].wrapText(str, 72, false);
                            fonts[1].drawWrappedText(graphics, getString2(itemNameIds[i8]), jArr, 8, 2 + ii, 0, 999, 0, -1);
                            iii = 80;
                            // Index 0 of rewardTable draws no icon. The icons sit 16 px apart,
                            // starting at x = 80 (80, 96, 112, ...).
                            for (int i12 = 1; i12 < rewardTable.length; i12++) {
                                int i13 = ii + 1;
                                if (levelMaxRanks[i8] >= i12) {
                                    sprites[62].drawFrame(graphics, 30, iii, i13, 0, 0, 0);
                                } else if (levelRanks[i8] < i12 || levelMaxRanks[i8] >= i12) {
                                    sprites[62].drawFrame(graphics, 32, iii, i13, 0, 0, 0);
                                } else {
                                    sprites[62].drawFrame(graphics, 31, iii, i13, 0, 0, 0);
                                }
                                iii += 16;
                            }

                            ii += itemSpacing[i8];
                        }
                    }

                    // The open panel adds its own height plus a 5 px gap, so the next labels are
                    // pushed below it.
                    i += columnHeights[i4] + 5;
                }
            }
            sprites[62].drawFrame(graphics, 1, 67, 40, 0, 0, 0);
            sprites[62].drawFrame(graphics, 2, 67, 230, 0, 0, 0);
        }

        applyTextStyle(1, 0);
        String textSubPlayBonus = getString2(212);
        textWidths = fonts[1].wrapText(textSubPlayBonus, 210, false);
        fonts[1].drawWrappedText(graphics, textSubPlayBonus, textWidths, 120,
                254, 0, 999, 3, -1);

        sprites[62].drawFrame(graphics, 26, 95, 280, 0, 0, 0);
        drawLabel(2, 0, "x " + lives2, 155, 291, 40);

        drawLabel(2, 0, getString2(165), 85, 17, 33);
    }

    private static void resetState() {
        // The cached layout arrays and the ready flag are cleared together so a stale layout is
        // never kept. Until helpStrings is allocated again, buildHelpStrings does nothing.
        columnHeights = null;
        itemSpacing = null;
        helpStrings = null;
        menuLayoutReady = false;
    }

    private static void buildHelpStrings(boolean z1) {
        if (helpStrings == null)
            return;

        if (z1) {
            // This branch shows fixed entries (index 2, and index 0 for statTable2) instead of the
            // current ranks.
            helpStrings[0] = getString2(helpLabelIds[0]) + "\n" + formatNumber(rewardTable[2], numberFormatMode);
            helpStrings[1] = getString2(helpLabelIds[1])
                    + "\n" + getString2(secondaryLabelIds[1]) + " " + formatNumber(statTable1[2], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[2]) + " " + formatNumber(bonusTable[2], numberFormatMode);
            helpStrings[2] = getString2(helpLabelIds[2])
                    + "\n" + getString2(secondaryLabelIds[3]) + " " + formatNumber(statTable2[0], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[4]) + " " + formatNumber(statBaseE[2], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[5]) + " " + formatNumber(statBaseF[2], numberFormatMode);
        } else {
            // Each levelRanks entry indexes its stat table directly, so it must stay within that
            // table's length.
            helpStrings[0] = getString2(helpLabelIds[0]) + "\n" + formatNumber(rewardTable[levelRanks[0]], numberFormatMode);
            helpStrings[1] = getString2(helpLabelIds[1])
                    + "\n" + getString2(secondaryLabelIds[1]) + " " + formatNumber(statTable1[levelRanks[1]], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[2]) + " " + formatNumber(bonusTable[levelRanks[2]], numberFormatMode);
            helpStrings[2] = getString2(helpLabelIds[2])
                    + "\n" + getString2(secondaryLabelIds[3]) + " " + formatNumber(statTable2[levelRanks[3]], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[4]) + " " + formatNumber(statBaseE[levelRanks[4]], numberFormatMode)
                    + "\n" + getString2(secondaryLabelIds[5]) + " " + formatNumber(statBaseF[levelRanks[5]], numberFormatMode);
        }
    }

    private static void drawHighlightBox(int i1, int i2, int i3, int i4) {
        setPatternSeed(-1442807616);
        fillPattern(graphics, i1, i2, i3, i4);
        graphics.setColor(0xffffff);
        drawRect(i1, i2, i3, i4);
    }

    private static void drawSelectedBox(int i1, int i2, int i3, int i4) {
        // Same as drawHighlightBox, plus a second outline 1 px outside. The selected box therefore
        // covers one extra pixel on every side.
        setPatternSeed(-1437036061);
        fillPattern(graphics, i1, i2, i3, i4);
        graphics.setColor(0xe6edfa);
        drawRect(i1, i2, i3, i4);
        graphics.setColor(0xa59fd5);
        drawRect(i1 - 1, i2 - 1, i3 + 2, i4 + 2);
    }

    private static boolean checkKeySequence() {
        int i;
        // findFirstReleasedKey gives -1 when no key was released. That leaves progress as it is,
        // while any wrong key restarts the sequence.
        if ((i = findFirstReleasedKey()) == keySequence[keyProgress]) { // 첫 번째 키부터 입력 받음
            keyProgress += 1;
            if (keyProgress == keySequence.length) {
                keyProgress = 0;
                // Each full sequence toggles cheats and always clears cheatFlags. Switching them
                // off also resets every cheat value, so nothing stays active while cheats are
                // hidden. Only the completing key returns true.
                cheatsEnabled = !cheatsEnabled;
                cheatFlags = 0;
                if (!cheatsEnabled) {
                    godMode = false;
                    debugFly = false;
                    debugOverlay = 0;
                    debugPage = 0;
                    cameraDirty = false;
                    cheatKeyTimer = 0;
                    cheatFlash = false;
                    debugHud = 0;
                }
                return true;
            }
        } else if (i != -1) {
            keyProgress = 0;
        }
        return false;
    }

    private static void handleCheatKeys() {
        if (cheatsEnabled) {
            // Every cheat needs key 16 held together with its own key. cheatFlags mirrors active
            // cheats bit by bit: 1 god, 2 fly, 4 overlay, 8 page, 32 hud, 64 screen 16, 128 debug
            // info.
            if (isKeyPressed(16) && isHeldFor(7, 73L)) {
                // Clearing key states stops a held combination from toggling again on the next
                // call, and stops any later combination in this same call from firing.
                resetKeyStates();
                godMode = !godMode;
                if (godMode) {
                    cheatFlags |= 1;
                } else {
                    // -2 is ~1, so only bit 1 is cleared (and -3 below is ~2).
                    cheatFlags &= -2;
                }
            }

            if (isKeyPressed(16) && isHeldFor(8, 73L)) {
                resetKeyStates();
                debugFly = !debugFly;
                if (debugFly) {
                    cheatFlags |= 2;
                } else {
                    cheatFlags &= -3;
                }
            }

            if (isKeyPressed(16) && isHeldFor(9, 73L)) {
                resetKeyStates();
                // Cycles 0 to 5. Bit 4 is set while the value is not 0.
                debugOverlay = (debugOverlay + 1) % 6;
                if (debugOverlay > 0)
                    cheatFlags |= 4;
                else
                    cheatFlags &= ~4;
            }

            if (isKeyPressed(16) && isHeldFor(10, 73L)) {
                resetKeyStates();
                // Cycles 0 to 2. Each step marks the camera as needing an update.
                debugPage = (debugPage + 1) % 3;
                cameraDirty = true;
                if (debugPage > 0)
                    cheatFlags |= 8;
                else
                    cheatFlags &= ~8;
            }

            if (isKeyPressed(16) && isHeldFor(11, 73L)) {
                resetKeyStates();
                refreshRequested = true;
                refreshCounter = 0;
                // Only clears bit 16. No code here sets it.
                cheatFlags &= ~16;
            }

            if (isKeyPressed(16) && isHeldFor(12, 73L)) {

                resetKeyStates();
                debugHud = (debugHud + 1) % 3;
                if (debugHud > 0)
                    cheatFlags |= 32;
                else
                    cheatFlags &= ~32;
            }

            if (isKeyPressed(16) && isHeldFor(13, 73L)) {
                resetKeyStates();
                // Sets hp directly without calling takeDamage.
                GameObject.player.hp = 0;
            }

            // 조건에 맞는 오브젝트마다 남은 체력만큼 피해를 준다
            if (isKeyPressed(16) && isHeldFor(14, 73L)) {
                resetKeyStates();
                // Only slots below gameObjectCount are checked, and null slots are skipped.
                for (int i = 0; i < gameObjectCount; i++) {
                    GameObject gameObject;
                    if ((gameObject = gameObjects[i]) != null &&
                            gameObject.hp > 0 &&
                            (gameObject.flags & 32) != 0 &&
                            gameObject.active) {
                        gameObject.takeDamage(gameObject.hp, GameObject.player);
                    }
                }
            }

            // 화면 13과 16 사이를 전환한다
            if (isKeyPressed(16) && isHeldFor(15, 73L)) {
                resetKeyStates();
                // Only screens 13 and 16 react. On any other screen the combination does nothing.
                switch (currentScreen) {
                    case 13:
                        // The timer and limits are set before setTarget(16).
                        stageTimer = 30;
                        stageLimitMax = 900;
                        stageLimit = 900;
                        setTarget(16);
                        cheatFlags |= 64;
                        break;
                    case 16:
                        setTarget(13);
                        cheatFlags &= ~64;
                        break;
                }
            }

            if (isKeyPressed(16) && isHeldFor(6, 73L)) {
                resetKeyStates();
                GameObject.showDebugInfo = !GameObject.showDebugInfo;
            }

            // Bit 128 is synced on every call while cheats are on, even when no combination is
            // pressed, so it follows changes made elsewhere.
            if (GameObject.showDebugInfo) {
                cheatFlags |= 128;
            } else {
                cheatFlags &= ~128;
            }
        }
    }
}
