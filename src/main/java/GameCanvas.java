import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in static fields, so every instance shares it. The static block at the end
 * sets the starting values once, when the class is loaded.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
    /**
     * Writes previousState, not screenState, and raises loading in the same call.
     */
    public static void setTarget(int value) {
        previousState = value;
        loading = true;
    }

    private static int screenState;
    public static int currentScreen;
    private static int previousState;
    private static boolean loading;
    private static boolean paused;
    public static int frameCounter3;
    private static int elapsedTime;
    public static int phase;
    public static int counter;
    private static int loadStep;
    private static int loadStepLimit;
    private static boolean needsRedraw;
    private static boolean ended;
    private static String statusText;
    private static int hintLeft;
    private static int hintRight;
    private static boolean fadeActive;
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
    private static int[] buffer;
    private static int scrollX;
    private static int[] heights;
    private static int[] frameDelays;
    private static int[] buttonIds;
    private static int[] menuOrderA;
    private static int[] menuOrderB;
    private static int[] menuOrderC;
    private static int[] defaults;
    private static boolean hideHeader;
    private static boolean dirty2;
    private static int lastCommandId;
    private static int commandId;
    private static String messageText;
    private static int commandArg;
    private static boolean redrawNeeded;
    private static int dialogResult;
    private static int messageScroll;
    public static int[] frameCounts;
    private static int[] releaseCounts;
    public static boolean soundOn;
    public static boolean debugOn;
    private static long lastToneTime;
    private static boolean blinkPhase;
    private static int countdown;
    private static int[][] board;
    private static int boardRows;
    private static int boardCols;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardX;
    private static int boardY;
    private static int hudX;
    private static int hudY2;
    private static int cursorRow;
    private static int cursorCol;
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
    private static int moveDirection;
    static int barNumerator;
    static int barDenominator;
    static int activeLevel;
    static int loseMessage;
    private static boolean cameraLocked;
    private static boolean boardReady;
    private static int[] tilesA;
    private static int[] tilesB;
    private static int[] tilesC;
    private static int[] tilesD;
    private static GameObject[] objectList;
    private static int objectListSize;
    static short[] heightMap;
    static short[][][] levelData;
    static GameObject[] activeObjects;
    static int actorCount;
    private static GameObject[] bullets;
    private static int modelCount;
    private static GameObject[] effects2;
    private static int effectCount;
    private static short[] levelData2;
    private static byte[] mapFlags;
    private static short[] keyCodes;
    private static int[] offsetX;
    private static int[] offsetY;
    private static int[] offsetZ;
    private static short[] glyphWidths;
    private static short[] glyphOffsets;
    private static short[] anchorTable;
    static short[][] animTable;
    private static short[][] animFrames;
    private static int animCount;
    static GameObject player;
    static GameObject[] sprites2;
    static int spriteCount;
    static int flashFrames;
    private static int[][] groundColors;
    private static int[][] groundStops;
    static boolean actionHeld;
    static boolean bonusMode;
    static boolean altGround;
    private static int horizonY;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    private static int baseX;
    private static int baseY;
    private static int baseZ;
    static int scrollPos;
    private static int camX;
    private static int camY;
    private static int camZ;
    static int swayX;
    static int swayY;
    static int swayZ;
    private static int steerAngle;
    static int camRot;
    static int camHeight;
    static int lean;
    private static int velocityY;
    private static int velocityZ;
    static int lastX;
    static int lastY;
    static int lastZ;
    static int focalLength;
    static int scaleA;
    static int horizonShift;
    static int headingTarget;
    static int screenCenterX;
    private static int brightness;
    static int cameraMode;
    private static int followIndex;
    private static GameObject config;
    static int lives;
    private static int turnFrames;
    private static int resetCountdown;
    static int flashTimer;
    private static int flashLevel;
    static int debugLevel;
    static int hudY;
    private static int viewRange;
    static int hudWidth;
    static int frameCounter;
    private static int cullDistance;
    private static Image[] frameImages;
    private static Image[] roadImagesB;
    private static Image[] iconImages;
    private static boolean dataLoaded;
    private static int[] spriteIdsA;
    static final int[] angleScale;
    private static int[] modelIndexTable;
    static short[] damageTable;
    private static short[] defaultValues;
    private static short[] bestTimes;
    private boolean introDone;
    private static byte[] packedText;
    static byte colorShift;
    private static byte dirY;
    private static byte difficulty;
    static byte mode;
    private static boolean optionFlag;
    private static int bonusFirst;
    private static int bonusSecond;
    private static int messageY;
    static int frameCounter2;
    static boolean fadingIn;
    static boolean inputLocked;
    private static int clipMargin;
    static int fadeLevel;
    private static int fadeDuration;
    static boolean fadeFromTop;
    static int highlightCount;
    static int keyState;
    static int startZ;
    static int progress;
    private static int[] stageTextIds;
    private static int[] levelCosts;
    private static int[] cumulativeTable;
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
    private static int maxDistance;
    public static int uiMode;
    public static int uiIndex;
    private static final int[] speedMultipliers;
    private static int[] labelIds;
    private static int[] itemNameIds;
    private static int[] helpLabelIds;
    private static int[] secondaryLabelIds;
    public static final int[] rewardTable;
    public static final int[] levelNumbers;
    public static final int[] bonusTable;
    public static final int[] paletteTable;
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
    static int displayNumber;
    static int[] levelRanks;
    private static int[] levelMaxRanks;
    private static boolean resultReady;
    private static boolean inputEnabled;
    private static int[] keySequence;
    private static int keyProgress;
    private static boolean cheatEnabled;
    public static boolean fastForward;
    public static boolean fastMode;
    public static int profileMode;
    public static int debugPage;
    private static boolean cameraDirty;
    private static int holdTimer;
    private static boolean skipPending;
    public static int mirrorIndex;
    private static int cheatFlags;
    private static boolean dustActive;
    private static int[][] dustParticles;
    private static int[] menuOrigin;
    private static int clearColor;
    private static int rainSpeed;
    private static int rainColor;
    private static int rainMaxSpeed;
    private static boolean rainActive;
    private static int[][] gridPoints;
    private static long[] chunkOffsets;
    private static long[] sectionStarts;
    private static int drawCount;
    static int offsetX2;
    static int offsetY2;
    private static int[] blinkFlags;
    private static int blinkTimer;
    private static int hintTimer;
    private static int scrollSpeed;
    private static boolean canContinue;
    private static boolean finalStageReached;
    private static int currentStage2;
    public static boolean repaintNeeded;
    private static boolean firstRun;
    private static Image[] images;
    public static Sprite[] fonts;
    private static String headerText;
    private static int fadeDirection;
    private static long loadProgress;
    private static short[] promptGlyphs;
    private static int messageId;
    private static boolean refreshPending;
    private static Sprite2[] sprites;
    static Sprite2[] actors;
    private static Sprite2[] effects;
    private static int[] frameBuffer;
    private static boolean[] ready;
    private static boolean[] textureIsSprite;
    private static boolean[] actorSpriteNeeded;
    static int currentStage;
    private static boolean forceReset;
    static boolean blocked;
    private static boolean exitRequested;
    static boolean demoMode;
    static int endTimer;
    static int flagCountA;
    static int currentMessageId;
    static int historySize;
    private static int listIndex;
    static int[][] history;
    private static int menuIndex;
    static int animFrame;
    private static int[] frameWidths;
    private static int[] frameOffsets;
    private static int[][] groundPalettes;
    private static int[] frameIndex;
    private static int[] pairIndices;
    private static int[] levelValues;
    private static int[][] skyColors;
    private static int[][] skyStops;
    private static int[] tintRedTable;
    private static int[] tintShadeTable;
    private static int[] tintGreenTable;
    private static int[] tintBlueTable;
    private static int[] tintAlphaTable;
    private static int[] regionX;
    private static int[] regionY;
    private static boolean animating;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTimestamp;
    public static boolean bonusRound;
    public static Graphics screenGraphics = null;
    private static Graphics gfxCurrent = null;
    static boolean pauseRequested;
    static int runState;
    private static long nowMillis;
    private static boolean frameReady;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * 66 ms per frame comes to about 15 frames per second (1000 / 66 ≈ 15).
     */
    private static int frameBudgetMs = 66;
    private long lastFrameMillis;
    private static int pendingIndex = -1;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static boolean audioReady = true;
    private static int frameDeltaMs;
    private static long prevMillis;
    private static int totalDeltaMs;
    private static int frameSteps;
    static GameCanvas instance;
    private static byte[] keyState2;
    private static byte[] keyLatch;
    private static long startTime;
    private static int lastPressTime = -9999;
    private static int shakeTimer;
    private static Hashtable keyCodeMap;
    private static Hashtable keyCodeMapAlt;
    private static int keyCount = 24;
    private static int angleSteps = 256;
    private static Random random;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static int[] atanTable;
    // a full turn is angleScale2 steps; the quarter values below are derived from it
    private static int angleScale2 = 256;
    /**
     * Multiplying before dividing keeps the integer result exact: 90 * 256 / 360 = 64, and the
     * next three give 128, 192 and 256. angleScale2 must stay declared above these lines, because
     * a field cannot be read by name in an initializer before its declaration.
     */
    private static int ANGLE_QUARTER = 90 * angleScale2 / 360;
    private static int ANGLE_HALF = 180 * angleScale2 / 360;
    private static int ANGLE_THREE_QUARTER = 270 * angleScale2 / 360;
    private static int ANGLE_FULL = 360 * angleScale2 / 360;
    private static int fovLimit = 804;
    private static String archiveName;
    private static InputStream inputStream;
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archiveStart;
    private static int archivePos;
    private static short segmentEnd;
    private static int[] cursorTiles;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int segmentFlag;
    private static boolean archiveReady;
    private static byte[] skipBuffer;
    private static byte[][] stringTable;
    private static byte[] compressedData;
    private static int compressedLength;
    private static long rangeRange;
    private static long lastSampleTime;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringBytes;
    private static int[] idleTiles;
    private static String[] stringCache;
    private static String localeEn = "EN";
    private static String localeDe = "DE";
    private static String localeFr = "FR";
    private static String localeIt = "IT";
    private static String localeEs = "ES";
    private static String localeBr = "BR";
    private static String localePt = "PT";
    private static String localeJp = "JP";
    private static String localeCn = "CN";
    private static String localeKr = "KR";
    private static String localeRu = "RU";
    private static String localeTr = "TR";
    private static String localePl = "PL";
    private static String localeCz = "CZ";
    private static String localeNl = "NL";
    private static RecordStore recordStore;
    private static int patternSeed;
    private static int[] pattern;
    private static boolean musicEnabled = true;
    static final boolean useFastPath;
    private static boolean pendingReset;
    static int flushCount;
    static int[][] scratchTable;
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int trackX;
    private static int trackY;

    static {
        // useFastPath, angleScale, speedMultipliers and the public tables are blank static finals.
        // Each must be assigned exactly once in this block, so a second assignment or a
        // declaration initializer will not compile.
        useFastPath = true;
        pendingReset = false;
        flushCount = 0;
        scratchTable = null;
        scratchImage = null;
        scratchGraphics = null;
        trackX = 0;
        trackY = 0;
        hintLeft = -1;
        hintRight = -1;
        fadeActive = false;
        listOffsets = new int[7];
        itemFlags = new int[20];
        // Five counts, the same length as buffer below.
        itemCounts = new int[]{32, 25, 15, 25, 32};
        armed = false;
        buffer = new int[]{0, 0, 0, 0, 0};
        scrollX = 0;
        heights = new int[]{66, 76, 67, 209, 176, 69, 70, 72, 74};
        (new int[1])[0] = 77;
        frameDelays = new int[]{169, 171};
        buttonIds = new int[]{57, 58, 59, 60, 61, 62, 63, 64, 202, 203, 204, 205};
        menuOrderA = new int[]{93, 94, 69, 70, 65, 74};
        menuOrderB = new int[]{84, 85};
        int[] extraIds = {20, 21};
        menuOrderC = new int[]{82, 83, 79};
        defaults = new int[]{0};
        frameCounts = new int[25];
        releaseCounts = new int[25];
        lastToneTime = 0L;
        blinkPhase = false;
        countdown = 0;
        boardRows = 4;
        boardCols = 4;
        cellWidth = 50;
        cellHeight = 50;
        // Subtraction binds tighter than the shift, so this is ((240 - 50 * 4) >> 1) - 1 = (40 >>
        // 1) - 1 = 19. The width here is the literal 240, so changing screenWidth does not move
        // the board.
        boardX = (240 - cellWidth * boardRows >> 1) - 1;
        // Same grouping: ((320 - 50 * 4) >> 1) - 16 = 60 - 16 = 44. The literal 320 is used here,
        // not screenHeight.
        boardY = (320 - cellHeight * boardCols >> 1) - 16;
        hudX = 0;
        hudY2 = 0;
        cursorRow = 0;
        cursorCol = 0;
        energy = 0;
        textY = 270;
        textBaseY = 275;
        barX = 119;
        barY = 8;
        barLeft = 41;
        barTop = 13;
        barValue = 155;
        barHeight = 15;
        pageY = 146;
        barNumerator = 0;
        // The bar starts empty, at 0 of 900.
        barDenominator = 900;
        activeLevel = 0;
        loseMessage = 0;
        cameraLocked = false;
        boardReady = false;
        // Together the four rows hold each of 0 to 15 exactly once, one value per cell of the 4 ×
        // 4 board. A repeated or missing number breaks that.
        tilesA = new int[]{4, 0, 9, 13};
        tilesB = new int[]{10, 6, 15, 1};
        tilesC = new int[]{2, 7, 11, 5};
        tilesD = new int[]{3, 12, 14, 8};
        // Fixed capacities of 400, 1300, 6 and 150 slots. Every slot is null until it is filled.
        objectList = new GameObject[400];
        activeObjects = new GameObject[1300];
        bullets = new GameObject[6];
        effects2 = new GameObject[150];
        // Twelve rows. Empty rows are zero-length arrays, not null, so their length can be read.
        // Rows 6 and 7 are positive literals, so their top byte is 0, unlike the negative rows.
        // Identical rows are separate arrays, so editing one leaves its twin unchanged.
        groundColors = new int[][]{{-9745077, -7707042, -5077896, -2319995, -865644, -71011}, new int[0], new int[0],
                {-5862069, -1652613, -2439257}, new int[0], new int[0], {16758959, 16758145, 16756049},
                {16758959, 16758145, 16756049}, {-9745077, -7707042, -5077896, -2319995, -865644, -71011},
                {-5862069, -1652613, -2439257}, new int[0], {-4803932, -2054048, -4157336, -4297418}};
        // Each non-empty row climbs from 0 to 100. The empty rows, 1, 2, 4, 5 and 10, are the same
        // rows that are empty in groundColors.
        groundStops = new int[][]{{0, 10, 23, 40, 65, 100}, new int[0], new int[0], {0, 30, 80, 100}, new int[0], new int[0],
                {0, 40, 100}, {0, 40, 100}, {0, 10, 23, 40, 65, 100}, {0, 30, 80, 100}, new int[0],
                {0, 25, 50, 75, 100}};
        actionHeld = true;
        bonusMode = true;
        altGround = true;
        camHeight = 140;
        focalLength = 256;
        // Copies the value camHeight holds at this point, 140, so it relies on the line above
        // running first. Later changes to camHeight do not carry over.
        horizonShift = camHeight;
        // Half of the literal 240 width.
        screenCenterX = 120;
        brightness = 256;
        followIndex = -1;
        dataLoaded = false;
        // spriteIdsA, angleScale, modelIndexTable, stageTextIds, frameWidths, frameOffsets,
        // groundPalettes, frameIndex, skyColors and skyStops all have twelve entries.
        spriteIdsA = new int[]{6, 6, 9, 9, 13, 19, 16, 16, 6, 9, 13, 16};
        angleScale = new int[]{11, 7, 8, 8, 15, -1, 17, 17, 11, 8, 15, 17};
        modelIndexTable = new int[]{10, 10, 12, 12, 10, 10, 12, 12, 10, 12, 10, 12};
        int[] extraWidths = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
        damageTable = new short[4];
        defaultValues = new short[4];
        bestTimes = new short[4];
        // -1 fits in a byte. colorShift and dirY start at -1, while difficulty and mode start at
        // 0.
        colorShift = -1;
        dirY = -1;
        difficulty = 0;
        mode = 0;
        optionFlag = false;
        fadeLevel = 0;
        fadeDuration = 3;
        fadeFromTop = true;
        stageTextIds = new int[]{178, 178, 179, 179, 180, 180, 181, 181, 178, 179, 180, 181};
        levelCosts = new int[]{166, 167, 168, 169, 170, 171, 172, 173, 174};
        // Ten entries of 50, then nine of 100.
        cumulativeTable = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        // Starts at -1 rather than 0, as do qteStartPos, qteStartWidth, uiMode, uiIndex,
        // messageId, currentMessageId, followIndex, blinkTimer, hintLeft and hintRight.
        overlayState = -1;
        menuOpen = false;
        inTransition = false;
        menuCursor = 0;
        menuScroll = 0;
        menuTimer = 0;
        menuHeight = 0;
        menuTop = 0;
        overlayY = 0;
        levelMap = null;
        qteSpeed = 256;
        qteThreshold = 256;
        qteStartPos = -1;
        qteStartWidth = -1;
        inputPattern = 0;
        overlayFrame = 0;
        maxDistance = 10;
        uiMode = -1;
        uiIndex = -1;
        speedMultipliers = new int[]{100, 90, 70};
        labelIds = new int[]{154, 156, 159};
        itemNameIds = new int[]{155, 157, 158, 160, 158, 218};
        helpLabelIds = new int[]{164, 156, 159};
        secondaryLabelIds = new int[]{164, 163, 162, 161, 162, 219};
        // final fixes only the array reference, so any class can still overwrite the elements.
        // rewardTable, levelNumbers, bonusTable, paletteTable, statBaseE and statBaseF each hold
        // four entries, as do damageTable, defaultValues and bestTimes.
        rewardTable = new int[]{600, 800, 1000, 1200};
        levelNumbers = new int[]{25, 50, 75, 99};
        bonusTable = new int[]{200, 250, 300, 400};
        paletteTable = new int[]{32, 25, 20, 15};
        statBaseE = new int[]{200, 400, 600, 800};
        statBaseF = new int[]{150, 200, 250, 300};
        columnIndex = new int[]{0, 1, 1, 2, 2, 2};
        displayNumber = 0;
        resultReady = false;
        inputEnabled = false;
        // Six entries: 12, 13, 9, repeated twice.
        keySequence = new int[]{12, 13, 9, 12, 13, 9};
        dustActive = false;
        // Integer maths on angleScale2 = 256: 256 / 9 = 28 with the remainder dropped, 256 >> 1 =
        // 128, and 256 * 11 >> 2 = 2816 >> 2 = 704, since * binds tighter than >>.
        rainSpeed = angleScale2 / 9;
        rainColor = angleScale2 >> 1;
        rainMaxSpeed = angleScale2 * 11 >> 2;
        rainActive = false;
        chunkOffsets = new long[20];
        sectionStarts = new long[20];
        drawCount = 0;
        offsetX2 = 0;
        offsetY2 = 0;
        blinkTimer = -1;
        hintTimer = 0;
        scrollSpeed = 2;
        canContinue = false;
        finalStageReached = false;
        firstRun = true;
        messageId = -1;
        // 255 flags each, all false at the start.
        ready = new boolean[255];
        textureIsSprite = new boolean[255];
        // 76 flags, all false at the start.
        actorSpriteNeeded = new boolean[76];
        forceReset = false;
        blocked = false;
        exitRequested = false;
        demoMode = false;
        endTimer = 0;
        flagCountA = 0;
        currentMessageId = -1;
        historySize = 0;
        listIndex = 0;
        menuIndex = 0;
        frameWidths = new int[]{1500, 1500, 1500, 1500, 2000, 1500, 1500, 1500, 1500, 1500, 1500, 1500};
        int[] extraDelays = {450, 450, 450, 450, 450, 450, 450, 450, 450, 450, 450, 450};
        frameOffsets = new int[]{0, 0, 3, 0, 3, 2, 3, 0, 1, 4, 0, 0};
        groundPalettes = new int[][]{{-6589356, -6589356}, {-6589356, -6589356}, {-16099923, -4345707}, {-205684, -205684},
                {-1, -1}, {-13542797, -13542797}, {-4297418, -4297418}, {-4297418, -4297418}, {-6589356, -6589356},
                {-205684, -205684}, {-13542797, -13542797}, {-4297418, -4297418}};
        frameIndex = new int[]{0, 0, 1, 1, 2, 4, 3, 3, 0, 1, 2, 3};
        pairIndices = new int[]{0, -1, 0, -1, 1, 2, 1, 3, 4, -1, -1, -1, 5, -1, 5, -1, 0, -1, 1, 3, 4, -1, 5, -1};
        levelValues = new int[]{-14533297, -15200215, -1, -1121621, -15984083};
        // Each row has the same length as the matching skyStops row. Every skyStops row climbs
        // from 0 to 100, except row 5, which is {0, 0}.
        skyColors = new int[][]{{-7373237, -15396303}, {-7373237, -15396303},
                {-5251844, -6694401, -10505729, -12479233, -12479233},
                {-7355494, -3358342, -1787546, -1857201, -1857201}, {-5646092, -5646092, -13200414, -13200414}, {0, 0},
                {-2100225, -9321473, -12999169, -12875265}, {-2100225, -9321473, -12999169, -12875265},
                {-7373237, -15396303}, {-7355494, -3358342, -1787546, -1857201, -1857201},
                {-5646092, -5646092, -13200414, -13200414}, {-2100225, -9321473, -12999169, -12875265}};
        skyStops = new int[][]{{0, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 20, 40, 60, 100}, {0, 30, 50, 100}, {0, 0},
                {0, 40, 70, 100}, {0, 40, 70, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 30, 50, 100}, {0, 40, 70, 100}};
        // The five tint tables, levelValues, regionX and regionY each hold five entries.
        tintRedTable = new int[]{6000, 6000, 2500, 2500, 1000};
        tintShadeTable = new int[]{4000, 4000, 2000, 4000, 6000};
        tintGreenTable = new int[]{2000, 2000, 1800, 2000, 6000};
        int[] extraLimits = {3000, 3000, 2000, 3000, 6000};
        tintBlueTable = new int[]{1800, 1800, 1500, 1800, 4000};
        tintAlphaTable = new int[]{5000, 5000, 3500, 5000, 6000};
        regionX = new int[]{-10, -10, 120, -10, -10};
        regionY = new int[]{0, 150, 360, 150, 75};
        int[] extraOffsets = {-3, -3, 40, -3, -3};
        int[] extraSteps = {50, 50, 120, 50, 25};
        int[][] weightedSteps = {{0, 0}, {1, 20}, {3, 50}, {2, 75}, {4, 100}, {0, 10}, {1, 30}, {4, 40}, {3, 60}, {4, 70},
                {1, 80}};
        int[][] spriteRects = {{0, 18, 11, 11}, {11, 25, 4, 4}, {15, 19, 9, 10}, {25, 25, 4, 4}, {29, 7, 23, 22}};
    }
}
