import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {
    public static int currentScreen;
    public static int frameCounter3;
    public static int phase;
    public static int counter;
    private static boolean ended;
    private static boolean fadeActive;
    private static boolean armed;
    private static boolean dirty2;
    private static boolean blinkPhase;
    private static boolean cameraLocked;
    private static int[][] board;
    private static int boardRows;
    private static int boardCols;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardX;
    private static int boardY;
    private static int hudX;
    private static int hudY2;
    static int energy;
    private static int textY;
    private static int textBaseY;
    private static int barX;
    private static int barY;
    private static int barLeft;
    private static int barTop;
    private static int barValue;
    private static int barHeight;
    private static int pageY;
    static int barNumerator;
    static int barDenominator;
    static int activeLevel;
    private static boolean canContinue;
    private static byte[] animSlots;
    static byte colorShift;
    private static byte difficulty;
    public static Sprite[] fonts;
    private static short[] promptGlyphs;
    private static Sprite2[] sprites;
    static Sprite2[] actors;
    private static Sprite2[] effects;
    static int currentStage;
    public static boolean bonusRound;
    private static int[] sqrtTable;

    private static void advanceStage() {
        if (currentStage > 7) {
            currentStage = 0;
            canContinue = true;
            phase = 2;
			counter = 14;
        } else if (difficulty > 7 || currentStage == 4 || currentStage == 5 || currentStage == 6 || currentStage == 7) {
            phase = 2;
            counter = 21;
        } else if (currentStage == 0 || currentStage == 1 || currentStage == 2) {
			if (currentScreen == 13){
				resetLevel();
			}
			counter = 13;
            phase = 1;
            bonusRound = false;
        } else if (currentStage == 3) {
			if (currentScreen == 13){
				resetLevel();
			}
			counter = 13;
            phase = 1;
            bonusRound = true;
        }
		setTarget(5);
    }

    private static void resetLevel() {
        clearLevelData();
        // Sprites 59 to 61 survive the reset. The loop bounds assume the arrays hold at least 76,
        // 255 and 20 slots.
        for (int i = 0; i < 76; i++) {
            if (i == 59 || i == 61 || i == 60) {
                continue;
            }

            sprites[i] = null;
        }

        for (int i = 0; i < 255; i++) {
            actors[i] = null;
        }

        for (int i = 0; i < 20; i++) {
            effects[i] = null;
        }

        releaseImages();
    }

	private static int[][] combineQuadrants(int[] p1, int[] p2, int[] p3, int[] p4) {
		int n = p1.length;
		// integer square root of n via the lookup table
		int sqrtN = n >= (1 << 16) ? (n >= (1 << 24) ? (n >= (1 << 28) ? (n >= (1 << 30) ? sqrtTable[n >> 24] << 8 : sqrtTable[n >> 22] << 7) : (n >= (1 << 26) ? sqrtTable[n >> 20] << 6 : sqrtTable[n >> 18] << 5)) : (n >= (1 << 20) ? (n >= (1 << 22) ? sqrtTable[n >> 16] << 4 : sqrtTable[n >> 14] << 3) : (n >= (1 << 18) ? sqrtTable[n >> 12] << 2 : sqrtTable[n >> 10] << 1))) : (n >= (1 << 8) ? (n >= (1 << 12) ? (n >= (1 << 14) ? sqrtTable[n >> 8] : sqrtTable[n >> 6] >> 1) : (n >= (1 << 10) ? sqrtTable[n >> 4] >> 2 : sqrtTable[n >> 2] >> 3)) : (n >= 0 ? sqrtTable[n] >> 4 : 0));
		// The result is square with side 2*sqrtN: p1 is top-left, p2 top-right, p3 bottom-left and
		// p4 bottom-right.
		int[][] result = new int[sqrtN << 1][sqrtN << 1];
		// Unless every array has the same length and that length is a perfect square, the grid is
		// returned all zeros. With sqrtN 4, p2[5] (row 1, col 1) lands at result[1][5].
		if (sqrtN * sqrtN == p1.length && p1.length == p2.length && p2.length == p3.length && p3.length == p4.length) {
			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i][j] = p1[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i][j + sqrtN] = p2[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i + sqrtN][j] = p3[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i + sqrtN][j + sqrtN] = p4[i * sqrtN + j];
				}
			}
		}

		return result;
	}

	private static int[] shuffle(int[] arr) {
		// The input array is copied, so it is never reordered, and an empty one returns empty.
		int[] shuffled = new int[arr.length];
		System.arraycopy(arr, 0, shuffled, 0, arr.length);
		for (int i = 0; i < shuffled.length; i++) {
			int t = shuffled[i];
			int _rand = randomInRange(0, shuffled.length);
			shuffled[i] = shuffled[_rand];
			shuffled[_rand] = t;
		}

		return shuffled;
	}

	private static void drawGame(Graphics gfx) {
		sprites[54].a(gfx, 16, 120, 160, 3, 0, 0);
		sprites[54].a(gfx, 18, 120, pageY, 3, 0, 0);
		for (int seg = 0; seg < boardRows; seg++) {
			for (int col = 0; col < boardCols; col++) {
				// Stepping by cellWidth-3 overlaps neighbouring cells by 3 pixels.
				sprites[54].a(gfx, board[seg][col], boardX + col * (cellWidth - 3) + 11, boardY + seg * (cellHeight - 3) + 11, 0, 0,
						0);
			}
		}
		sprites[56].a(gfx, 3, frameCounter3 % 18, hudX + boardX, hudY2 + boardY, 0, 0, 0);
		String str = formatMessage(getString2(228), new String[] {
			String.valueOf(energy)
		});
		fonts[2].a(gfx, str, 120, textY, 33, true);
		sprites[54].a(gfx, 17, barX, barY, 0, 0, 0);
		gfx.setColor(16711680);
		// Multiplying before dividing keeps precision: 100*3/4 gives 75. A zero barDenominator
		// throws ArithmeticException.
		gfx.fillRect(barLeft, barTop, barValue * barNumerator / barDenominator, barHeight);
		notifySprite(1, 0);
		String cstr = getString2(217);
		promptGlyphs = fonts[1].a(cstr, 220, false);
		fonts[1].a(gfx, cstr, promptGlyphs, 120, textBaseY, 0, 999, 17, -1);
	}

	private static boolean isSolved() {
		// Solved means the four centre cells read 0,1,2,3 left to right, top to bottom. On a 4x4
		// board these are [1][1], [1][2], [2][1] and [2][2]. The board needs at least 2 rows and 2
		// columns.
		return board[(boardRows >> 1) - 1][(boardCols >> 1) - 1] == 0 && board[(boardRows >> 1) - 1][boardCols >> 1] == 1 && board[(boardRows >> 1)][(boardCols >> 1) - 1] == 2 && board[(boardRows >> 1)][boardCols >> 1] == 3;
	}

    /**
     * drawGame uses sprites 54 and 56, so it must not run again until they are reloaded.
     */
    private static void releaseHudSprites() {
		cameraLocked = false;
		sprites[54] = null;
		sprites[56] = null;
	}
}
