import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Holds all game state in static fields, so every instance shares it. The static block at the end
 * sets the starting values once, when the class is loaded.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
    /**
     * Queues the screen as nextScreen and raises stateChangePending in the same call.
     */
    public static void changeScreen(int screen) {
        nextScreen = screen;
        stateChangePending = true;
    }

    private static int previousScreen;
    public static int currentScreen;
    private static int nextScreen;
    private static boolean stateChangePending;
    private static boolean paused;
    public static int screenFrames;
    private static int elapsedTime;
    public static int loadingMode;
    public static int targetScreen;
    private static int loadStep;
    private static int loadStepLimit;
    private static boolean needsRedraw;
    private static boolean ended;
    private static String statusText;
    private static int hintLeft;
    private static int hintRight;
    private static boolean fadeActive;
    private static int[] savedCursors;
    private static int[] listItems;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;
    private static int menuMode;
    private static int menuType;
    private static int[] rowX;
    private static boolean armed;
    private static int[] slideOffsets;
    private static int scrollX;
    private static int[] mainMenuItems;
    private static int[] modeMenuItems;
    private static int[] buttonIds;
    private static int[] pauseMenuItems;
    private static int[] onOffMenuItems;
    private static int[] optionsMenuItems;
    private static int[] defaults;
    private static boolean dialogOpen;
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int commandId;
    private static String messageText;
    private static int dialogAnswer;
    private static boolean redrawNeeded;
    private static int dialogTextHeight;
    private static int messageScroll;
    public static int[] holdCounts;
    private static int[] releaseCounts;
    public static boolean musicOn;
    public static boolean effectsOn;
    private static long lastToneTime;
    private static boolean blinkPhase;
    private static int playFrames;
    private static int[][] board;
    private static int boardRows;
    private static int boardCols;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardX;
    private static int boardY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorCol;
    private static int cursorRow;
    static int energy;
    private static int textY;
    private static int textBaseY;
    private static int barX;
    private static int barY;
    private static int barLeft;
    private static int barTop;
    private static int barWidth;
    private static int barHeight;
    private static int pageY;
    private static int moveDirection;
    static int barNumerator;
    static int barDenominator;
    static int winMessage;
    static int loseMessage;
    private static boolean puzzleLoaded;
    private static boolean puzzleHintsShown;
    private static int[] topLeftTiles;
    private static int[] topRightTiles;
    private static int[] bottomLeftTiles;
    private static int[] bottomRightTiles;
    private static GameObject[] objectList;
    private static int objectListSize;
    static short[] groupSizes;
    static short[][][] levelData;
    static GameObject[] activeObjects;
    static int actorCount;
    private static GameObject[] bullets;
    private static int modelCount;
    private static GameObject[] effectObjects;
    private static int effectCount;
    private static short[] recordTypes;
    private static byte[] recordFlags;
    private static short[] recordLinks;
    private static int[] recordX;
    private static int[] recordY;
    private static int[] recordZ;
    private static short[] recordAttributes;
    private static short[] recordSettings;
    private static short[] recordExtras;
    static short[][] recordParams;
    private static short[][] animFrames;
    private static int recordCount;
    static GameObject player;
    static GameObject[] spriteObjects;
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
    static int velocityX;
    private static int velocityY;
    private static int velocityZ;
    static int lastX;
    static int lastY;
    static int lastZ;
    static int focalLength;
    static int focalLengthTarget;
    static int horizonShift;
    static int horizonShiftTarget;
    static int screenCenterX;
    private static int rangeScale;
    static int cameraMode;
    private static int followIndex;
    private static GameObject followTarget;
    static int easeFrames;
    private static int turnFrames;
    private static int resetCountdown;
    static int shakeFrames;
    private static int shakeAmplitude;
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
    private static int[] frameImageSpriteIds;
    static final int[] roadImageSpriteIds;
    private static int[] modelIndexTable;
    static short[] damageTable;
    private static short[] defaultValues;
    private static short[] bestTimes;
    private boolean cheatUnlocked;
    private static byte[] checkpointData;
    static byte checkpointState;
    private static byte savedStage;
    private static byte highestStage;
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
    static int startX;
    static int startY;
    static int startZ;
    static int progress;
    private static int[] stageTextIds;
    private static int[] hintTitleIds;
    private static int[] cumulativeTable;
    private static int overlayState;
    private static boolean qteRunning;
    static boolean qteSucceeded;
    private static int qteProgress;
    private static int qteProgressFixed;
    private static int qteTimer;
    private static int qteBarLength;
    private static int qteBarX;
    private static int overlayY;
    private static AnimationPlayer qteAnimation;
    private static int qteSpeed;
    private static int qteDrain;
    private static int qteWindowStart;
    private static int qteWindowEnd;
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
    public static final int[] maxSpeedByRank;
    public static final int[] itemCapacityByRank;
    public static final int[] maxHpByRank;
    public static final int[] accelFramesByRank;
    public static final int[] shotPowerByRank;
    public static final int[] magnetRangeByRank;
    private static int[] columnIndex;
    private static int labelTopY;
    private static int[] columnHeights;
    private static int[] itemSpacing;
    private static int itemBoxWidth;
    private static int helpBoxX;
    private static int helpBoxY;
    private static int helpBoxWidth;
    private static int helpBoxHeight;
    private static String[] helpStrings;
    static int upgradePoints;
    static int[] levelRanks;
    private static int[] levelMinRanks;
    private static boolean resultReady;
    private static boolean upgradeScreenActive;
    private static int[] keySequence;
    private static int keyProgress;
    private static boolean cheatEnabled;
    public static boolean fastForward;
    public static boolean freeMove;
    public static int profileMode;
    public static int debugPage;
    private static boolean cameraDirty;
    private static int holdTimer;
    private static boolean skipPending;
    public static int mirrorIndex;
    private static int cheatFlags;
    private static boolean dustActive;
    private static int[][] dustParticles;
    private static int[] dustCenter;
    private static int dustColor;
    private static int rainSpeed;
    private static int rainColor;
    private static int rainMaxSpeed;
    private static boolean rainActive;
    private static int[][] rainDrops;
    private static long[] sectionTimes;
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
    private static int languageIndex;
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
    private static Sprite[] sprites;
    static Sprite[] actors;
    private static Sprite[] effects;
    private static int[] frameBuffer;
    private static boolean[] ready;
    private static boolean[] textureIsSprite;
    private static boolean[] actorSpriteNeeded;
    static int currentStage;
    private static boolean forceReset;
    static boolean blocked;
    private static boolean exitRequested;
    static boolean stageCleared;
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
    private static int[] levelColors;
    private static int[][] skyColors;
    private static int[][] skyStops;
    private static int[] tintRedTable;
    private static int[] cullDistanceTable;
    private static int[] tintGreenTable;
    private static int[] tintBlueTable;
    private static int[] viewRangeTable;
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
    private static byte[] frameKeyStates;
    private static byte[] keyLatch;
    private static long keyPressMillis;
    private static int lastPressTime = -9999;
    private static int inputBlockMs;
    private static Hashtable keyCodeMap;
    private static Hashtable keyCodeMapAlt;
    private static int keyCount = 24;
    private static int angleSteps = 256;
    private static Random random;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static int[] atanTable;
    // a full turn is angleResolution steps; the quarter values below are derived from it
    private static int angleResolution = 256;
    /**
     * Multiplying before dividing keeps the integer result exact: 90 * 256 / 360 = 64, and the
     * next three give 128, 192 and 256. angleResolution must stay declared above these lines, because
     * a field cannot be read by name in an initializer before its declaration.
     */
    private static int ANGLE_QUARTER = 90 * angleResolution / 360;
    private static int ANGLE_HALF = 180 * angleResolution / 360;
    private static int ANGLE_THREE_QUARTER = 270 * angleResolution / 360;
    private static int ANGLE_FULL = 360 * angleResolution / 360;
    private static int fovLimit = 804;
    private static String archiveName;
    private static InputStream inputStream;
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archiveStart;
    private static int archivePos;
    private static short segmentEnd;
    private static int[] segmentOffsets;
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
    private static int[] stringOffsets;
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
    private static boolean stateInitPending;
    private static int scrollTextY;
    private static boolean resumeGame;
    private static boolean achieveUnlock;
    private static String languagePath;
    private static boolean giveItemPrompt;
    private static int[] itemPtrs;
    private static int[] itemHealths;
    private static boolean awaitRespawn;
    private static int[] offersA;
    private static int[] offersB;
    private static int[] offersC;
    private static boolean viewFlag;
    private static boolean finalResultMode;
    static int menuState;
    private static boolean storeKeyReprompt;
    static GameObject[] pathEdges;
    private static GameObject[] patrolPaths;
    private static short[] tileFlags;
    private static short[] tileIds;
    private static short[] tileOffsets;
    static GameObject path;
    private static int[][] levelTable;
    static boolean touchMovedFlag;
    static int pathWidth;
    static int pathHeight;
    static int squadHP;
    static int helpTileCount;
    private static Image[] particleImages;
    private static byte[] resourceData;
    private static byte hintDirectionMax;
    static int cameraZoom;
    static int respawnState;
    private static boolean upgradeTutorialShown;
    private static long[] stripeTable;
    private static String displayText;
    private static long fadeTimeMs;
    private static short[] textWidths;
    private static boolean dirty;
    static Sprite[] pathSprites;
    private static int helpPage;
    private static boolean forceDraw;
    private static boolean segmentPacked;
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
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	static int tintRed;
	private static long startTimeMark;

  public static int gameState;

  public static int gameSubState;

  private static int[] menuValues;

  private static int[] menuParams;

  private static boolean hasExtraOption;

  static GameHandler activeHandler;

  private static byte[] resourceBuffer;
	public static int secondCounter;
	private static boolean hasBonus;
	private static boolean introShown;
    private static byte[] animSlots;
    private static boolean gameActive;
    public static int[] colorTable;
  private static boolean flagA;
  private static boolean confirmExit;
  public static int selectedRow;
  public static int selectedCol;
    public static int selectedOption;
    private static boolean initialized;
    private static boolean started;
    private static int[] keyStates;
    private static boolean repaintPending;
    static int frameCount;
    private static boolean running;
    private static GameObject[] pendingObjects;
    private static GameObject[] removedObjects;
    static GameObject selectedObject;
    static int scrollY;
    static int damageFlash;
    static int textWrapWidth = 240;
    private static byte[] rawData;
    public static int displayState;
    public static int displayMode;
    static int stageExtra;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    static GameObject trackedObject;
    private static GameObject secondaryObject;
    public static boolean godMode; // 치트키
    private static int cheatKeyTimer; // 치트키
    private static boolean cheatFlash; // 치트키
    public static int debugHud; // 치트키
    private static int numberFormatMode;
    static boolean refreshRequested;
    static int refreshCounter;

	private static boolean statusFlag;
	private static boolean pendingFlag;
	private static boolean loadingActive;
	public static boolean enabled;
	private static short[] textOffsets;
	static boolean keyLocked;
	static int camDistance;
	static int keyMask;
	private static String loadingText;
	private static short[] loadingTextLines;
	private static int loadingTextId;
	static int loadingTicks;
    private static boolean pendingAction;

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
	private static int[] menuIndices;
	private static boolean busy;

	private static Hashtable keyIndexMap;
	private static Hashtable navKeyIndexMap;
  private static short[] shortTable;
  private static short[] shortBuffer;
  private static short[] shortValues;
  private static int[][] intGrid;
  static boolean pending;
  static int state;
  private static GameObject actor;
  static int step;
  static int ticks;
  static int timer;
  private static Image[] frames;
  private static Image[] icons;
  static short[] shortList;
  private static short[] shortCache;
  static byte option;
  private static byte choice;
  private static byte setting;
  static int selection;
  private static AudioPlayer audioPlayer;
  private static String[] texts;
  private static long[] timestamps;
  public static GameObject[] entities;
  static Sprite[] pieces;
  private static long rangeCode;
	private static byte dataBuffer[];
	static byte stateByte;
    static short[] seqRepeat4;

    static {
        // useFastPath, roadImageSpriteIds, speedMultipliers and the public tables are blank static finals.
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
        savedCursors = new int[7];
        itemFlags = new int[20];
        // Five resting x positions, the same length as slideOffsets below.
        rowX = new int[]{32, 25, 15, 25, 32};
        armed = false;
        slideOffsets = new int[]{0, 0, 0, 0, 0};
        scrollX = 0;
        mainMenuItems = new int[]{66, 76, 67, 209, 176, 69, 70, 72, 74};
        (new int[1])[0] = 77;
        modeMenuItems = new int[]{169, 171};
        buttonIds = new int[]{57, 58, 59, 60, 61, 62, 63, 64, 202, 203, 204, 205};
        pauseMenuItems = new int[]{93, 94, 69, 70, 65, 74};
        onOffMenuItems = new int[]{84, 85};
        int[] extraIds = {20, 21};
        optionsMenuItems = new int[]{82, 83, 79};
        defaults = new int[]{0};
        holdCounts = new int[25];
        releaseCounts = new int[25];
        lastToneTime = 0L;
        blinkPhase = false;
        playFrames = 0;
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
        cursorX = 0;
        cursorY = 0;
        cursorCol = 0;
        cursorRow = 0;
        energy = 0;
        textY = 270;
        textBaseY = 275;
        barX = 119;
        barY = 8;
        barLeft = 41;
        barTop = 13;
        barWidth = 155;
        barHeight = 15;
        pageY = 146;
        barNumerator = 0;
        // The bar starts empty, at 0 of 900.
        barDenominator = 900;
        winMessage = 0;
        loseMessage = 0;
        puzzleLoaded = false;
        puzzleHintsShown = false;
        // Together the four rows hold each of 0 to 15 exactly once, one value per cell of the 4 ×
        // 4 board. A repeated or missing number breaks that.
        topLeftTiles = new int[]{4, 0, 9, 13};
        topRightTiles = new int[]{10, 6, 15, 1};
        bottomLeftTiles = new int[]{2, 7, 11, 5};
        bottomRightTiles = new int[]{3, 12, 14, 8};
        // Fixed capacities of 400, 1300, 6 and 150 slots. Every slot is null until it is filled.
        objectList = new GameObject[400];
        activeObjects = new GameObject[1300];
        bullets = new GameObject[6];
        effectObjects = new GameObject[150];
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
        rangeScale = 256;
        followIndex = -1;
        dataLoaded = false;
        // frameImageSpriteIds, roadImageSpriteIds, modelIndexTable, stageTextIds, frameWidths, frameOffsets,
        // groundPalettes, frameIndex, skyColors and skyStops all have twelve entries.
        frameImageSpriteIds = new int[]{6, 6, 9, 9, 13, 19, 16, 16, 6, 9, 13, 16};
        roadImageSpriteIds = new int[]{11, 7, 8, 8, 15, -1, 17, 17, 11, 8, 15, 17};
        modelIndexTable = new int[]{10, 10, 12, 12, 10, 10, 12, 12, 10, 12, 10, 12};
        int[] extraWidths = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
        damageTable = new short[4];
        defaultValues = new short[4];
        bestTimes = new short[4];
        // -1 fits in a byte. checkpointState and savedStage start at -1, while highestStage and mode start at
        // 0.
        checkpointState = -1;
        savedStage = -1;
        highestStage = 0;
        mode = 0;
        optionFlag = false;
        fadeLevel = 0;
        fadeDuration = 3;
        fadeFromTop = true;
        stageTextIds = new int[]{178, 178, 179, 179, 180, 180, 181, 181, 178, 179, 180, 181};
        hintTitleIds = new int[]{166, 167, 168, 169, 170, 171, 172, 173, 174};
        // Ten entries of 50, then nine of 100.
        cumulativeTable = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        // Starts at -1 rather than 0, as do qteWindowStart, qteWindowEnd, uiMode, uiIndex,
        // messageId, currentMessageId, followIndex, blinkTimer, hintLeft and hintRight.
        overlayState = -1;
        qteRunning = false;
        qteSucceeded = false;
        qteProgress = 0;
        qteProgressFixed = 0;
        qteTimer = 0;
        qteBarLength = 0;
        qteBarX = 0;
        overlayY = 0;
        qteAnimation = null;
        qteSpeed = 256;
        qteDrain = 256;
        qteWindowStart = -1;
        qteWindowEnd = -1;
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
        // maxSpeedByRank, itemCapacityByRank, maxHpByRank, accelFramesByRank, shotPowerByRank and magnetRangeByRank each hold
        // four entries, as do damageTable, defaultValues and bestTimes.
        maxSpeedByRank = new int[]{600, 800, 1000, 1200};
        itemCapacityByRank = new int[]{25, 50, 75, 99};
        maxHpByRank = new int[]{200, 250, 300, 400};
        accelFramesByRank = new int[]{32, 25, 20, 15};
        shotPowerByRank = new int[]{200, 400, 600, 800};
        magnetRangeByRank = new int[]{150, 200, 250, 300};
        columnIndex = new int[]{0, 1, 1, 2, 2, 2};
        upgradePoints = 0;
        resultReady = false;
        upgradeScreenActive = false;
        // Six entries: 12, 13, 9, repeated twice.
        keySequence = new int[]{12, 13, 9, 12, 13, 9};
        dustActive = false;
        // Integer maths on angleResolution = 256: 256 / 9 = 28 with the remainder dropped, 256 >> 1 =
        // 128, and 256 * 11 >> 2 = 2816 >> 2 = 704, since * binds tighter than >>.
        rainSpeed = angleResolution / 9;
        rainColor = angleResolution >> 1;
        rainMaxSpeed = angleResolution * 11 >> 2;
        rainActive = false;
        sectionTimes = new long[20];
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
        stageCleared = false;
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
        levelColors = new int[]{-14533297, -15200215, -1, -1121621, -15984083};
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
        // These five tables, levelColors, regionX and regionY each hold five entries.
        tintRedTable = new int[]{6000, 6000, 2500, 2500, 1000};
        cullDistanceTable = new int[]{4000, 4000, 2000, 4000, 6000};
        tintGreenTable = new int[]{2000, 2000, 1800, 2000, 6000};
        int[] extraLimits = {3000, 3000, 2000, 3000, 6000};
        tintBlueTable = new int[]{1800, 1800, 1500, 1800, 4000};
        viewRangeTable = new int[]{5000, 5000, 3500, 5000, 6000};
        regionX = new int[]{-10, -10, 120, -10, -10};
        regionY = new int[]{0, 150, 360, 150, 75};
        int[] extraOffsets = {-3, -3, 40, -3, -3};
        int[] extraSteps = {50, 50, 120, 50, 25};
        int[][] weightedSteps = {{0, 0}, {1, 20}, {3, 50}, {2, 75}, {4, 100}, {0, 10}, {1, 30}, {4, 40}, {3, 60}, {4, 70},
                {1, 80}};
        int[][] spriteRects = {{0, 18, 11, 11}, {11, 25, 4, 4}, {15, 19, 9, 10}, {25, 25, 4, 4}, {29, 7, 23, 22}};
    }

    // Message 0 enters a state, 1 updates it, 2 paints it and 3 leaves it.
    private void processState(int message) {
        // Any exception thrown while handling a message is caught and printed here, so it never
        // propagates out of this method. The rest of that message's steps are skipped.
        try {
            switch (currentScreen) {
                case 1: {
                    if (message == EVT_INIT) {
                        // First-run defaults. Screen 2 builds the language path from
                        // languageIndex, so 0 here gives "/EN" unless the settings record changes
                        // it.
                        loadMathTables("/1", 0, 1);
                        encoding = "ISO-8859-1";
                        images = new Image[2];
                        fonts = new Sprite[26];
                        musicOn = false;
                        effectsOn = false;
                        repaintNeeded = false;
                        languageIndex = 0;
                    }
                    if (message == EVT_UPDATE) {
                        // The first update moves straight on, so screen 1 never paints.
                        changeScreen(2);
                    }
                    return;
                }
                case 2: {
                    if (message == EVT_INIT) {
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
                        sprites = new Sprite[76];
                        openArchive("/7");
                        sprites[70] = loadSprite(70, 1, true, false);
                        sprites[71] = loadSprite(71, 1, true, false);
                        closeArchive();

                        // Forces the first splash paint. This state never clears dirty, so every
                        // paint message redraws.
                        dirty = true;
                        loadMathTables("/1", 0, 1);
                        readIndex();

                        byte[] record;
                        // The saved record holds two bytes per bestTimes entry. It must be at
                        // least twice bestTimes.length long, or the loop throws and the catch
                        // below skips the text loading that follows.
                        if ((record = readRecord("IM2S")) != null) {
                            for (int index = 0; index < bestTimes.length; index++) {
                                // Entry 3, for example, reads bytes 6 and 7.
                                int offset = index << 1;
                                short value = 0;
                                // little-endian 16-bit value
                                for (int b = 0; b < 2; b++) {
                                    // Bytes 0x34, 0x12 give 0x1234 = 4660. The compound add
                                    // narrows to short, so bytes 0xFF, 0xFF give -1.
                                    value += (record[offset + b] & 0xff) << b * 8;
                                }
                                bestTimes[index] = value;
                            }
                            // Settings are read only when the record exists. Otherwise the
                            // screen-1 defaults stay in force.
                            loadGame();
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
                        releaseStrings();
                        openArchive(path);
                        seekSegment(0);
                        // Entry 0 is either read whole into memory or streamed from inputStream.
                        // Both paths give loadTexts an InputStream, and it must be consumed before
                        // closeArchive.
                        if (segmentPacked) {
                            loadTexts(new ByteArrayInputStream(readChunk(0)));
                        } else {
                            loadTexts(inputStream);
                        }
                        closeArchive();
                        // Runs after the archive is closed, so it works only on the texts already
                        // loaded.
                        cacheStrings();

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
                    if (message == EVT_UPDATE && elapsedTime > 10500) {
                        targetScreen = 4;
                        loadingMode = 0;
                        changeScreen(5);
                    }

                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        if (elapsedTime < 3500) {
                            screenGraphics.setColor(0xFFFFFF);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            // Centered image: with width 240 and an image 100 wide, x = (240 -
                            // 100) >> 1 = 70.
                            fonts[0].drawFrame(screenGraphics, 0,
                                    (screenWidth - fonts[0].getFrameWidth(0)) >> 1,
                                    (screenHeight - fonts[0].getFrameHeight(0)) >> 1,
                                    0, 0, 0);
                        } else if (elapsedTime < 7000) {
                            screenGraphics.setColor(0x000000);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            fonts[25].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            String loadTxt = getText(229);
                            // The wrap width is screenWidth - 20, which is 220 at the default 240.
                            textWidths = fonts[1].layoutText(loadTxt, (screenWidth - 20), false);
                            fonts[1].drawText(screenGraphics, loadTxt, textWidths,
                                    screenWidth >> 1, 240, 0, 999, 3, -1);
                        } else {
                            screenGraphics.setColor(0x000000);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            fonts[25].drawFrame(screenGraphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            sprites[71].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            getText(175);
                            String text = getText(247);
                            setFontPalette(1, 0);
                            textWidths = fonts[1].layoutText(text, (screenWidth - 20), false);
                            fonts[1].drawText(screenGraphics, text, textWidths,
                                    screenWidth >> 1, 240, 0, 999, 3, -1);
                        }
                    }
                    if (message == EVT_EXIT) {
                        // Only splash graphics are dropped. fonts[24] and sprites[70] stay loaded,
                        // and screen 6 paints sprites[70].
                        fonts[0] = null;
                        fonts[25] = null;
                        sprites[71] = null;
                    }
                    return;
                }
                case 4: {
                    if (message == EVT_INIT) {
                        setHint(-1, -1, false);
                        // Opens question 39. The answer comes back through dialogAnswered,
                        // commandId and dialogAnswer on a later update.
                        startMessage(39, 0, false);
                        dialogOpen = true;
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                    }

                    if (message == EVT_UPDATE) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (commandId == 39) {
                                // dialogAnswer 1 turns both sound and music on; any other answer
                                // turns both off. Either way the choice is saved before moving to
                                // screen 6.
                                if (dialogAnswer == 1) {
                                    musicOn = true;
                                    effectsOn = true;
                                    saveOptions();
                                    changeScreen(6);
                                } else {
                                    musicOn = false;
                                    effectsOn = false;
                                    saveOptions();
                                    changeScreen(6);
                                }
                            }
                        }
                        int key = findFirstReleasedKey();
                        // Keys 18, 5 and 11 go straight to menu 7, skipping the question without
                        // changing sound or music.
                        if (key == A_FIRE || key == A_CENTER || key == 11) {
                            changeScreen(7);
                        }
                    }

                    if (message == EVT_PAINT) {
                        sprites[59].setPalette(1);
                        sprites[59].drawFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        // blinking prompt
                        if (!dialogOpen && (System.currentTimeMillis() & 0x200L) != 0L) {
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            drawLabel(2, 0, getText(42), screenWidth >> 1, screenHeight - 18, 3);
                            return;
                        }
                    }
                    return;
                }
                case 5:
                    updateLoadingScreen(message);
                    return;
                case 6: {
                    if (message == EVT_INIT) {
                        dirty = true;
                        playEffect(0, false);
                    }

                    // Only keys 11 and 5 continue. Keys are cleared so the same press does not
                    // also act on menu 7.
                    if (message == EVT_UPDATE && (isKeyJustPressed(11) || isKeyJustPressed(A_CENTER))) {
                        targetScreen = 7;
                        changeScreen(7);
                        resetKeyStates();
                    }

                    if (message == EVT_PAINT) {
                        sprites[59].setPalette(1);
                        sprites[59].drawFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        sprites[59].drawFrame(screenGraphics, 4, 0, -1, 0, 0, 0);
                        sprites[70].drawFrame(screenGraphics, 0, 0, -1, 0, 0, 0);
                        setFontPalette(1, 1);
                        String s = getText(47);
                        // The MIDlet-Version attribute is substituted into text 47 through
                        // formatMessage.
                        s = formatMessage(s, new String[]{midlet.getAppProperty("MIDlet-Version")});
                        textWidths = fonts[1].layoutText(s, (screenWidth - 90), false);
                        fonts[1].drawText(screenGraphics, s, textWidths, 70, Listener.menuItemY, 0, 999, 36, -1);

                        // Frames 8 to 14 of every 15 show the prompt, so it is visible 7 frames
                        // out of 15.
                        if (screenFrames % 15 > 7) {
                            drawLabel(2, 0, getText(42), screenWidth >> 1, screenHeight >> 1, 3);
                            return;
                        }
                    }
                    return;
                }
                case 7:
                    updateMainMenu(message);
                    return;
                case 8: {
                    if (message == EVT_INIT) {
                        // Options opened from the main menu. Its cursor is saved in slot 1, the
                        // same slot screen 11 uses.
                        setListItems(1, optionsMenuItems, 5);
                        setHint(23, 24, false);
                        selectedIndex = 0;
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                        if (firstRun) {
                            // Item 79 leads to question 86, which resets progress. During
                            // firstRun it is removed again on every update, so it stays absent
                            // while the flag is set.
                            removeListItem(79, true);
                        }
                    }

                    if (message == EVT_EXIT) {
                        savedCursors[1] = selectedIndex;
                    }

                    if (message == EVT_UPDATE) {
                        if (firstRun) {
                            removeListItem(79, true);
                        }
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeTimeMs = 0L;
                            fadeDirection = 1;
                            // After progress is reset, notice 87 is shown. commandId becomes -1 so
                            // a later pending action cannot match 86 again.
                            if (commandId == 86 && dialogAnswer == 1) {
                                resetSavedProgress();
                                String wipeMsg = getText(87);
                                dialogType = 0;
                                commandId = -1;
                                messageText = wipeMsg;
                                // The notice wraps to maxWidth - 20 before it is handed to
                                // fonts[2].
                                displayText = fonts[2].wrap(messageText, Listener.maxWidth - 20);
                                fonts[2].measureText(displayText, null);
                                dialogTextHeight = Sprite.textHeight;
                                dirty = true;
                                dialogOpen = true;
                                bonusRound = false;
                                selectedIndex = 0;
                            }
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != A_FIRE && key != A_CENTER && key != 11) {
                                if (key == A_CLEAR) {
                                    playSound(11);
                                    menuMode = 4;
                                    targetScreen = 7;
                                }
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 79) {
                                menuMode = 2;
                                startMessage(86, 0, true);
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 82) {
                                // menuType 1 means sound and 4 means music. Screen 9 reads it to
                                // pick the flag and the header text.
                                menuMode = 4;
                                targetScreen = 9;
                                menuType = 1;
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 83) {
                                menuMode = 4;
                                targetScreen = 9;
                                menuType = 4;
                            }
                        }
                        // The fade advances on every update, whether or not an action was pending.
                        updateFade(true);
                    }
                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (!dialogOpen) {
                            sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                            sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                            drawButtonList(Listener.headerHeight + (Listener.lineHeight >> 1));
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            setFontPalette(2, 2);
                            // The header text sits 18 pixels right of center, at y = footerHeight
                            // + 22.
                            fonts[2].drawString(screenGraphics, getText(69), (screenWidth >> 1) + 18,
                                    3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                        }
                        dirty = false;
                    }
                    return;
                }
                case 9: {
                    if (message == EVT_INIT) {
                        setListItems(-1, onOffMenuItems, 5);
                        // The cursor starts on the current setting: 0 (item 84) when it is on, 1
                        // (item 85) when it is off. Other menuType values keep whatever
                        // setListItems chose.
                        switch (menuType) {
                            case 1:
                                selectedIndex = musicOn ? 0 : 1;
                                break;
                            case 4:
                                selectedIndex = effectsOn ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        setHint(23, 24, false);
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                    }
                    if (message == EVT_UPDATE) {
                        moveListCursor();
                        int key = findFirstReleasedKey();
                        if (key != A_FIRE && key != A_CENTER && key != 11) {
                            if (key == A_CLEAR) {
                                playSound(11);
                                menuMode = 4;
                                targetScreen = 8;
                            }
                        } else {
                            if ((itemFlags[selectedIndex] & 0xfffffff) == 84) {
                                switch (menuType) {
                                    case 1:
                                        musicOn = true;
                                        // A tone plays right after enabling, as an audible
                                        // confirmation.
                                        playTone(0, 0, false);
                                        saveOptions();
                                        break;
                                    case 4:
                                        effectsOn = true;
                                        playTone(0, 9, false);
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 85) {
                                switch (menuType) {
                                    case 1:
                                        // Everything playing is stopped before musicOn is cleared.
                                        // Turning music off does not stop playback here.
                                        stopAll();
                                        musicOn = false;
                                        saveOptions();
                                        break;
                                    case 4:
                                        effectsOn = false;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Any confirm key returns to screen 8, even when neither entry
                            // matched.
                            menuMode = 4;
                            targetScreen = 8;
                        }
                        updateFade(true);
                    }
                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                        sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                        setFontPalette(2, 2);
                        switch (menuType) {
                            case 1:
                                fonts[2].drawString(screenGraphics, getText(82), screenWidth >> 1,
                                        3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                                break;
                            case 4:
                                fonts[2].drawString(screenGraphics, getText(83), screenWidth >> 1,
                                        3 + Listener.footerHeight + 10 + 9, 3, true); //HEADER TEXT
                                break;
                            default:
                                break;
                        }
                        drawButtonList(Listener.headerHeight + (Listener.lineHeight >> 1));
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        dirty = false;
                    }
                    return;
                }
                case 10: {
                    if (message == EVT_INIT) {
                        stopSound(0);
                        // Pause menu. selectedIndex and scrollOffset are reset after
                        // setListItems, so each pause opens on the first entry; the cursor
                        // saved on leave does not affect that.
                        setListItems(2, pauseMenuItems, 5);
                        setHint(23, 24, false);
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                        scrollOffset = 0;
                        selectedIndex = 0;
                    }

                    if (message == EVT_EXIT) {
                        savedCursors[2] = selectedIndex;
                    }

                    if (message == EVT_UPDATE) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeTimeMs = 0L;
                            fadeDirection = 1;
                            // Question 95 confirmed: leave card mode first, then load menu 7
                            // through screen 5 with loadingMode 2. The break leaves the switch and
                            // skips updateFade.
                            if (commandId == 95 && dialogAnswer == 1) {
                                loadingMode = 2;
                                targetScreen = 7;
                                if (puzzleLoaded) {
                                    releasePuzzleSprites();
                                }
                                changeScreen(5);
                                break;
                            }
                            // Question 242 confirmed: back to play with exitRequested set. That
                            // flag also stops this menu from painting and blocks reopening the
                            // pause.
                            if (commandId == 242 && dialogAnswer == 1) {
                                changeScreen(13);
                                if (puzzleLoaded) {
                                    releasePuzzleSprites();
                                }
                                exitRequested = true;
                                clearHints();
                                break;
                            }
                            // Question 43 confirmed: card mode is left before the application is
                            // destroyed.
                            if (commandId == 43 && dialogAnswer == 1) {
                                if (puzzleLoaded) {
                                    releasePuzzleSprites();
                                }
                                AppMain.instance.destroyApp(true);
                                break;
                            }
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != A_FIRE && key != A_CENTER && key != 11) {
                                if (key == A_CLEAR) {
                                    playSound(11);
                                    menuMode = 4;
                                    // Backing out returns to card screen 16 in card mode, or to
                                    // play screen 13 otherwise.
                                    targetScreen = puzzleLoaded ? 16 : 13;
                                }
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 93) {
                                menuMode = 4;
                                targetScreen = puzzleLoaded ? 16 : 13;
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 94) {
                                menuMode = 2;
                                startMessage(242, 0, true);
                                GameObject.paused2 = false;
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) != 69) {
                                if ((itemFlags[selectedIndex] & 0xfffffff) == 70) {
                                    menuMode = 4;
                                    targetScreen = 20;
                                    menuType = 5;
                                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 65) {
                                    menuMode = 2;
                                    startMessage(95, 0, true);
                                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 74) {
                                    menuMode = 2;
                                    startMessage(43, 0, true);
                                }
                            } else {
                                menuMode = 4;
                                targetScreen = 11;
                            }
                            // Unlike screen 8, the fade advances only when no action was pending.
                            updateFade(true);
                        }
                    }
                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        // The menu is drawn over either the card background or the live game
                        // frame.
                        if (puzzleLoaded) {
                            drawGame(screenGraphics);
                            drawDebugOverlay();
                        } else {
                            renderFrame();
                        }
                        // Once exitRequested is set the menu is not drawn, and dirty stays set.
                        if (!exitRequested) {
                            sprites[62].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);   //CENTER
                            if (!dialogOpen) {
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
                    if (message == EVT_INIT) {
                        setListItems(1, optionsMenuItems, 5);
                        // In-game options always drop item 79, so progress cannot be reset from a
                        // running game.
                        removeListItem(79, true);
                        setHint(23, 24, false);
                        selectedIndex = 0;
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                    }

                    if (message == EVT_EXIT) {
                        savedCursors[1] = selectedIndex;
                    }

                    if (message == EVT_UPDATE) {
                        moveListCursor();
                        int key = findFirstReleasedKey();
                        if (key != A_FIRE && key != A_CENTER && key != 11) {
                            if (key == A_CLEAR) {
                                playSound(11);
                                menuMode = 4;
                                targetScreen = 10;
                            }
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 82) {
                            menuMode = 4;
                            targetScreen = 12;
                            menuType = 1;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 83) {
                            menuMode = 4;
                            targetScreen = 12;
                            menuType = 4;
                        }
                        updateFade(true);
                    }
                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        if (puzzleLoaded) {
                            drawGame(screenGraphics);
                            drawDebugOverlay();
                        } else {
                            renderFrame();
                        }

                        sprites[62].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);   //CENTER
                        fonts[2].drawString(screenGraphics, getText(69), (screenWidth >> 1) - 70,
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
                    // message arrives first. Sprites for currentStage are reloaded, then the camera
                    // and focus are reset and the flag cleared.
                    if (forceReset) {
                        clearLevelData();
                        openArchive("/3");
                        loadLevel(currentStage, checkpointState >= 0);
                        closeArchive();
                        restoreState();
                        GameObject.focus.lastKeyRecord = GameObject.focus.savedKeyRecord;
                        resetCamera();
                        GameObject.difficulty2 = -1;
                        GameObject.bonus2 = 0;
                        forceReset = false;
                    }

                    if (message == EVT_INIT) {
                        if (!stageCleared) {
                            // The level effect restarts unless play resumes from pause screen 10.
                            // A cleared stage always uses effect 6.
                            if (previousScreen != 10) {
                                playEffect(levelTier(), false);
                            }
                        } else {
                            playEffect(6, false);
                        }
                        setHint(-1, -2, false);
                        loadingMode = 17;
                        repaintNeeded = false;
                    }

                    if (message == EVT_UPDATE) {
                        updateFrame();
                        handleCheatKeys();
                        int key = findFirstReleasedKey();
                        // The pause opens on key 18, or on forceDraw while repaintNeeded is false (&&
                        // binds tighter than ||). It never opens while fading in, in demo, during
                        // blocked, after an exit request, or in the first ten frames of this
                        // state.
                        if (!fadingIn && !stageCleared && !blocked && !exitRequested
                                && (key == A_FIRE || forceDraw && !repaintNeeded) && playFrames > 9) {
                            playSound(11);
                            repaintNeeded = true;
                            changeScreen(10);
                        }
                    }

                    if (message == EVT_PAINT) {
                        renderFrame();
                    }
                    return;
                }
                case 14: {
                    if (message == EVT_INIT) {
                        setHint(23, -1, false);
                        // The scroll starts 32 pixels above the bottom edge.
                        scrollTextY = screenHeight - 32;
                        scrollSpeed = 2;
                    }

                    if (message == EVT_UPDATE) {
                        int key = findFirstPressedKey();
                        if (key == A_CLEAR) {
                            playSound(11);
                            // Exit goes to 26 when a challenge is still pending (after stopping
                            // all sound), to 23 in chain mode, and to 7 otherwise.
                            if (canContinue && Challenges.pending() != -1) {
                                stopAll();
                                changeScreen(26);
                            } else if (finalStageReached) {
                                changeScreen(23);
                            } else {
                                changeScreen(7);
                            }
                        } else if (!isPressed((byte) A_FIRE) && !isPressed((byte) A_CENTER) && !isPressed((byte) 11)
                                && !isPressed((byte) 14) && !isPressed((byte) A_DOWN)) {
                            if (!isPressed((byte) 8) && !isPressed((byte) A_UP)) {
                                scrollSpeed = 2;
                            } else {
                                scrollSpeed = -2;
                            }
                        } else if (++scrollSpeed > 5) {
                            scrollSpeed = 5;
                        }
                        String text = getText(97);
                        text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                        short[] widths = fonts[1].layoutText(text, (screenWidth - 20), false);
                        // wrap the scrolling text around once it leaves the screen
                        if ((scrollTextY + widths[0] * (fonts[1].getLineHeight() + fonts[1].getLineSpacing())) < 0
                                || scrollTextY > screenHeight) {
                            scrollTextY = screenHeight;
                        }
                        scrollTextY -= scrollSpeed;
                    }
                    if (message == EVT_PAINT) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        setFontPalette(2, 2);
                        fonts[2].drawString(screenGraphics, getText(72), (screenWidth >> 1),
                                3 + Listener.footerHeight + 10 - 5, 3, true);
                        // Clips text to the band from y 40 to 290, so it scrolls under the header
                        // without covering it.
                        screenGraphics.setClip(0, 40, screenWidth, 250);
                        setFontPalette(1, 0);

                        String text = getText(97);
                        text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                        short[] widths = fonts[1].layoutText(text, (screenWidth - 20), false);
                        fonts[1].drawText(screenGraphics, text, widths, (screenWidth >> 1), scrollTextY, 0, 999, 17, -1);
                        // The full clip is restored because later drawing expects it.
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    return;
                }
                case 15:
                    updateLevelSelect(message);
                    return;
                case 16:
                    updatePuzzleScreen(message);
                    return;
                case 17: {
                    if (message == EVT_INIT) {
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
                    if (message == EVT_UPDATE) {
                        // hintTimer stops at 10. Key 11 advances only after it passes 6, while key
                        // 18 and key 5 advance at once (&& binds tighter than ||).
                        if (hintTimer < 10) {
                            hintTimer++;
                        }

                        int key = findFirstReleasedKey();
                        // Backing out discards every queued hint, not just the current one.
                        if (key == A_CLEAR) {
                            playSound(11);
                            history = null;
                            historySize = 0;
                            listIndex = 0;
                            if (puzzleLoaded) {
                                changeScreen(16);
                            } else if (upgradeScreenActive) {
                                changeScreen(18);
                            } else {
                                menuMode = 4;
                                targetScreen = 13;
                            }
                        }
                        if (key == A_FIRE || isKeyJustReleased(A_CENTER) || isKeyJustReleased(11) && hintTimer > 6) {
                            playSound(10);
                            // Advancing past the last entry clears the list and returns: to 16 in
                            // card mode, to 18 from upgrades, otherwise to play screen 13.
                            if (++listIndex >= historySize) {
                                history = null;
                                historySize = 0;
                                listIndex = 0;
                                if (puzzleLoaded) {
                                    changeScreen(16);
                                } else if (upgradeScreenActive) {
                                    changeScreen(18);
                                } else {
                                    menuMode = 4;
                                    targetScreen = 13;
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (message == EVT_PAINT) {
                        if (dirty || forceDraw) {
                            if (puzzleLoaded) {
                                drawGame(screenGraphics);
                                drawDebugOverlay();
                            } else if (upgradeScreenActive) {
                                drawMenu();
                            } else {
                                renderFrame();
                            }

                            if (!dialogOpen) {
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
                            sprites[62].drawFrame(screenGraphics, 105, 144, upgradeScreenActive ? 85 : 59, 0, 0, 0);
                            sprites[62].drawFrame(screenGraphics, 18, 59, upgradeScreenActive ? 105 : 79, 0, 0, 0);
                            sprites[51].drawFrame(screenGraphics, iconFrame, 0, upgradeScreenActive ? 103 : 77, 0, 0, 0);
                            setFontPalette(1, 0);
                            String text = getText(textId);
                            text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 64), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, 61, upgradeScreenActive ? 54 : 28, 0, 999, 6, -1);
                            // hintTitleIds must have an entry for every icon frame queued in
                            // history, such as frame 8.
                            fonts[1].drawString(screenGraphics, getText(hintTitleIds[iconFrame]), 104,
                                    upgradeScreenActive ? 94 : 68, 3, true);
                            return;
                        }
                    }
                    return;
                }
                case 18: {
                    if (message == EVT_INIT) {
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
                        setListItems(5, itemNameIds, 5);
                        initMenuLayout();
                        setHint(currentStage > 7 ? -1 : 22, 25, false);
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                        upgradeScreenActive = true;
                    }
                    // Leaving for hint screen 17 keeps the cursor and upgrades unsaved, because
                    // that screen returns here.
                    if (message == EVT_EXIT && nextScreen != 17) {
                        savedCursors[5] = selectedIndex;
                        clearMenuLayout();
                    }
                    if (message == EVT_UPDATE) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeTimeMs = 0L;
                            fadeDirection = 1;
                            // Question 45 confirmed: upgrades are applied before play resumes.
                            if (commandId == 45 && dialogAnswer == 1) {
                                applyUpgrades();
                                advanceStage();
                                break;
                            }
                        } else {
                            // first visit: queue the upgrade hints
                            if (!upgradeTutorialShown) {
                                upgradeTutorialShown = true;
                                repaintNeeded = true;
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
                                changeScreen(17);
                            }
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key == A_FIRE || key == A_CENTER || key == 11) {
                                menuMode = 2;
                                startMessage(45, 0, false);
                                dirty = true;
                                playSound(9);
                            }
                            // Backing out is allowed only up to level 7. The hint chosen on entry
                            // follows the same limit.
                            if (key == A_CLEAR && currentStage <= 7) {
                                loadingMode = 2;
                                if (finalStageReached) {
                                    targetScreen = 23;
                                } else {
                                    targetScreen = 7;
                                }
                                changeScreen(5);
                                dirty = true;
                            }
                            if (key == A_LEFT || key == 10) {
                                // Lowering refunds one point but never goes below
                                // levelMinRanks, so levels plus points stay constant.
                                if (levelRanks[selectedIndex] > levelMinRanks[selectedIndex]) {
                                    upgradePoints++;
                                    levelRanks[selectedIndex]--;
                                    buildHelpStrings(false);
                                    playSound(9);
                                }
                                dirty = true;
                            }
                            if (key == A_RIGHT || key == 12) {
                                // Raising costs one point and stops at maxSpeedByRank.length - 1.
                                // With 5 costs the top level is 4.
                                if (upgradePoints > 0 && levelRanks[selectedIndex] < maxSpeedByRank.length - 1) {
                                    upgradePoints--;
                                    levelRanks[selectedIndex]++;
                                    buildHelpStrings(false);
                                    playSound(9);
                                }
                                dirty = true;
                            }
                        }
                        updateFade(true);
                    }
                    if (message == EVT_PAINT) {
                        // The clip is reset on every paint because the hint screen narrows it.
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (!dialogOpen && (dirty || forceDraw)) {
                            drawMenu();
                            dirty = false;
                            return;
                        }
                    }
                    return;
                }
                case 19:
                    updateUpgradeScreen(message);
                    return;
                case 20: {
                    if (message == EVT_INIT) {
                        setHint(23, -1, false);
                        helpPage = 0;
                        // Help. Each slot is loaded once, so the flags of whichever screen first
                        // loads sprite 62 stay in effect; here it passes true, the others false.
                        if (sprites[29] == null) {
                            openArchive("/7");
                            sprites[29] = loadSprite(29, 1, true, false);
                            sprites[29].build();
                            closeArchive();
                        }
                        if (sprites[62] == null) {
                            openArchive("/7");
                            sprites[62] = loadSprite(62, 1, true, true);
                            sprites[62].build();
                            closeArchive();
                        }
                    }

                    if (message == EVT_UPDATE) {
                        int key = findFirstPressedKey();
                        // Keys 10 and 3 go back a page, wrapping 0 to 3. Keys 12 and 4 go forward,
                        // wrapping 3 to 0, across four pages.
                        if (key != 10 && key != A_LEFT) {
                            if (key == 12 || key == A_RIGHT) {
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
                        if (key == A_CLEAR) {
                            playSound(11);
                            // menuType 5 comes from the pause menu, so help returns there;
                            // otherwise it returns to menu 7.
                            if (menuType == 5) {
                                changeScreen(10);
                            } else {
                                changeScreen(7);
                            }
                            resetKeyStates();
                        }
                    }

                    if (message == EVT_PAINT) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        setFontPalette(1, 0);
                        if (helpPage == 0) {
                            drawVersionTexts(new int[]{8, 9, 200}, 150, 20);
                        } else if (helpPage == 1) {
                            drawVersionTexts(new int[]{201, 11, 10}, 150, 20);
                        } else if (helpPage == 2) {
                            // Icons are centered on y 80, 170 and 240 by subtracting half their
                            // height. A 30-pixel icon at 80 starts at 65.
                            sprites[29].drawFrame(screenGraphics, 10, 5, 80 - (sprites[29].getFrameHeight(10) >> 1), 0, 0, 0);
                            String text = getText(12);
                            text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 80, 0, 999, 3, -1);

                            sprites[29].drawFrame(screenGraphics, 1, 5, 170 - (sprites[29].getFrameHeight(1) >> 1), 0, 0, 0);
                            text = getText(13);
                            text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 170, 0, 999, 3, -1);

                            sprites[29].drawFrame(screenGraphics, 6, 5, 240 - (sprites[29].getFrameHeight(6) >> 1), 0, 0, 0);
                            text = getText(14);
                            text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 80), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX + 15, 240, 0, 999, 3, -1);
                        } else {
                            String text = getText(15);
                            text = formatMessage(text, new String[]{midlet.getAppProperty("MIDlet-Version")});
                            textWidths = fonts[1].layoutText(text, (screenWidth - 30), false);
                            fonts[1].drawText(screenGraphics, text, textWidths, Listener.textMarginX,
                                    ((screenHeight >> 1) - 10), 0, 999, 3, -1);
                        }

                        setFontPalette(2, 2);
                        fonts[2].drawString(screenGraphics, getText(70), (screenWidth >> 1),
                                3 + Listener.footerHeight + 10 - 5, 3, true); //HEADER TEXT
                        // The page number is shown 1-based.
                        fonts[2].drawString(screenGraphics, "" + (helpPage + 1), (screenWidth >> 1),
                                (screenHeight - 20), 3, true);

                        sprites[62].drawFrame(screenGraphics, 108, ((screenWidth >> 1) - 20), (screenHeight - 20), 0, 0, 0);
                        sprites[62].drawFrame(screenGraphics, 109, ((screenWidth >> 1) + 19), (screenHeight - 20), 0, 0, 0);
                    }
                    return;
                }
                case 21: {
                    if (message == EVT_INIT) {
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
                        setListItems(6, modeMenuItems, 5);
                        // When reached from loading screen 5, it shows hint 1 and backing out goes
                        // to menu 7. Otherwise backing out returns to previousScreen.
                        if (previousScreen != 5) {
                            setHint(23, 24, false);
                        } else {
                            setHint(1, 24, false);
                        }
                        fadeDirection = 1;
                        fadeTimeMs = 0L;
                        dirty = true;
                        displayText = getText(226);
                        setFontPalette(1, 0);
                        // The description is laid out once on entry at width 220 and reused on
                        // every paint.
                        textWidths = fonts[1].layoutText(displayText, 220, false);
                    }
                    if (message == EVT_EXIT) {
                        savedCursors[6] = selectedIndex;
                        clearMenuLayout();
                    }
                    if (message == EVT_UPDATE) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeTimeMs = 0L;
                            fadeDirection = 1;
                        } else {
                            moveListCursor();
                            int key = findFirstReleasedKey();
                            if (key != A_FIRE && key != A_CENTER && key != 11) {
                                if (key == A_CLEAR) {
                                    playSound(11);
                                    menuMode = 4;
                                    if (previousScreen != 5) {
                                        targetScreen = previousScreen;
                                    } else {
                                        targetScreen = 7;
                                    }
                                }
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 169) {
                                savedCursors[1] = 0;
                                menuMode = 1;
                                targetScreen = 13;
                                loadingMode = 1;
                                bonusRound = false;
                                if (currentStage < 8) {
                                    applyUpgrades();
                                }
                            } else if ((itemFlags[selectedIndex] & 0xfffffff) == 171) {
                                savedCursors[1] = 0;
                                menuMode = 1;
                                targetScreen = 13;
                                loadingMode = 1;
                                bonusRound = true;
                                if (currentStage < 8) {
                                    applyUpgrades();
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (message == EVT_PAINT && (dirty || forceDraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);   //FOOTER
                        sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);   //HEADER
                        if (!dialogOpen) {
                            drawItemsCompact(Listener.headerHeight + (Listener.lineHeight >> 2));
                            setFontPalette(1, 0);
                            fonts[1].drawText(screenGraphics, displayText, textWidths, 120, 200, 0, 999, 17, -1);
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        }
                        dirty = false;
                    }
                    return;
                }
                case 22:
                    updateScoreScreen(message);
                    return;
                case 23:
                    updateDialogScreen(message);
                    return;
                case 24:
                    updateTitleScreen(message);
                    return;
                case 25:
                    updateIntroScreen(message);
                    return;
                case 26:
                    updateBannerScreen(message);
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

	// Runs resource loading steps of the current loadingMode for up to 50 ms per call.
	private static void runTimedLoadSteps() {
        long checkpoint = System.currentTimeMillis();
        while (System.currentTimeMillis() - checkpoint < 50L) {
            try {
                // loadingMode picks the mode and loadStep the step within it. Steps not listed do
                // nothing.
                if (GameCanvas.loadingMode == 0) {
                    switch (GameCanvas.loadStep) {
                        case 6: {
                            // Every sprite here is read while archive "/7" is open, and the
                            // archive is closed after the last one.
                            openArchive("/7");
                            GameCanvas.sprites[51] = loadSprite(51, 1, true, false);
                            GameCanvas.sprites[51].build();
                            GameCanvas.sprites[59] = loadSprite(59, 1, true, false);
                            GameCanvas.sprites[70] = loadSprite(70, 1, true, false);
                            GameCanvas.sprites[60] = loadSprite(60, 1, true, false);
                            GameCanvas.sprites[61] = loadSprite(61, 1, true, false);
                            GameCanvas.sprites[62] = loadSprite(62, 1, true, false);
                            GameCanvas.sprites[75] = loadSprite(75, 1, true, false);
                            closeArchive();
                            break;
                        }
						
                        case 7: {
                            loadStringTable("/0");
                            break;
                        }
						
                        case 8: {
                            AudioPlayer.init(25);
                            AudioPlayer.setVolume(100);
                            break;
                        }
                        case 9: {
                            // Only sounds not yet loaded are read, so running this step again does
                            // not reload them.
                            for (int i = 0; i < 25; ++i) {
                                if (!AudioPlayer.isLoaded(i)) {
                                    AudioPlayer.load("/6", i, false);
                                }
                            }
                            break;
                        }
						
                        case 10: {
							openArchive("/9");
							byte[] imageBytes = loadSegment(0);
                            images[1] = Image.createImage(imageBytes, 0, imageBytes.length);
                            closeArchive();
                            ImageDrawer.draw(AppMain.instance, instance, screenWidth, screenHeight);
                            break;
                        }
                    }
                }
                else if (GameCanvas.loadingMode == 18) {
                    // Steps 0..2 here repeat steps 7..9 of loadingMode 0.
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            loadStringTable("/0");
                            break;
                        }
                        case 1: {
                            AudioPlayer.init(25);
                            AudioPlayer.setVolume(100);
                            break;
                        }
                        case 2: {
                            for (int i = 0; i < 25; ++i) {
                                if (!AudioPlayer.isLoaded(i)) {
                                    AudioPlayer.load("/6", i, false);
                                }
                            }
                            break;
                        }
                    }
                }
                else if (GameCanvas.loadingMode == 1) {
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            // Sprites 51 and 60 from loadingMode 0 step 6 are kept here: the pause menu,
                            // its options and help draw with 60. The other three are released.
                            stopMusic(0);
                            GameCanvas.sprites[59] = null;
                            GameCanvas.sprites[70] = null;
                            GameCanvas.sprites[61] = null;
                            break;
                        }
                        case 7: {
                            openArchive("/3");
                            break;
                        }
                        case 8: {
                            loadLevel(0 + currentStage, false);
                            break;
                        }
                        case 9: {
                            closeArchive();
                            break;
                        }
                        case 10: {
                            openArchive("/5");
                            GameCanvas.effects = new Sprite[20];
                            // 76800 is 240 × 320, the default screen size in pixels. The buffer is
                            // dropped again at step 18.
                            GameCanvas.frameBuffer = new int[76800];
                            break;
                        }
                        case 11: {
                            // pairIndices holds two sprite ids per stage, at stage*2 and
                            // stage*2+1. A negative entry means none.
                            if (pairIndices[currentStage << 1] >= 0) {
                                GameCanvas.effects[pairIndices[currentStage << 1]] = loadSprite(pairIndices[currentStage << 1], 1, true, true);
                            }
                            if (pairIndices[(currentStage << 1) + 1] >= 0) {
                                GameCanvas.effects[pairIndices[(currentStage << 1) + 1]] = loadSprite(pairIndices[(currentStage << 1) + 1], 1, true, true);
                            }
                            if (GameCanvas.currentStage == 1) {
                                GameCanvas.effects[18] = loadSprite(18, 1, true, true);
                            }
                            if (GameCanvas.currentStage == 2) {
                                GameCanvas.effects[3] = loadSprite(3, 1, true, true);
                            }
                            break;
                        }
                        // Step 15 reads frame 0 of this sprite, and step 18 releases it.
                        case 12: {
                            GameCanvas.effects[GameCanvas.frameImageSpriteIds[currentStage]] = loadSprite(GameCanvas.frameImageSpriteIds[currentStage], 1, true, false);
                            break;
                        }
                        case 13: {
                            if (GameCanvas.roadImageSpriteIds[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.roadImageSpriteIds[currentStage]] = loadSprite(GameCanvas.roadImageSpriteIds[currentStage], 1, true, false);
                            }
                            break;
                        }
                        case 14: {
                            if (GameCanvas.modelIndexTable[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]] = loadSprite(GameCanvas.modelIndexTable[currentStage], 1, true, false);
                                // Pixels for palette 0 are decoded once, then the raw frames and
                                // palette are dropped to free memory. Textures that are not
                                // flagged as sprites get the same treatment below.
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].decodePixels(0);
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].rawFrames = null;
                                GameCanvas.effects[GameCanvas.modelIndexTable[currentStage]].rawPalette = null;
                            }
                            break;
                        }
						
                        case 15: {
                            final int offset = GameCanvas.frameOffsets[currentStage];
							
                            // Minus binds tighter than shift: a width of 60 gives (56 >> 3) + 1 =
                            // 8 images.
                            frameImages = new Image[(GameCanvas.frameWidths[currentStage] - 4 >> 3) + 1];
                            // 296 << 3 = 2368 ints are copied from frame 0, so that frame must
                            // hold at least that many pixels, or arraycopy throws and the step is
                            // dropped.
                            final int[] pixels = new int[296 << 3];
                            GameCanvas.effects[GameCanvas.frameImageSpriteIds[currentStage]].setPalette(offset);
							
                            System.arraycopy(GameCanvas.effects[GameCanvas.frameImageSpriteIds[currentStage]].getPixels(0), 0, pixels, 0, pixels.length);
							
                            buildGradientImages(pixels, frameImages, 4, GameCanvas.frameWidths[currentStage], getHighlightColor(false), GameCanvas.regionX[GameCanvas.frameIndex[currentStage]], GameCanvas.regionY[GameCanvas.frameIndex[currentStage]], 50);
                            break;
                        }
                        case 16: {
                            if (GameCanvas.roadImageSpriteIds[currentStage] != -1) {
                                final int offset = GameCanvas.frameOffsets[currentStage];
                                roadImagesB = new Image[(GameCanvas.frameWidths[currentStage] - 4 >> 3) + 1];
                                // 74 << 5 is also 2368 ints, the same count as in step 15.
                                final int[] pixels = new int[74 << 5];
                                GameCanvas.effects[GameCanvas.roadImageSpriteIds[currentStage]].setPalette(offset);
                                System.arraycopy(GameCanvas.effects[GameCanvas.roadImageSpriteIds[currentStage]].getPixels(0), 0, pixels, 0, pixels.length);
                                buildGradientImages(pixels, roadImagesB, 4, GameCanvas.frameWidths[currentStage], getHighlightColor(true), GameCanvas.regionX[GameCanvas.frameIndex[currentStage]], GameCanvas.regionY[GameCanvas.frameIndex[currentStage]], 50);
                            }
                            break;
                        }
                        case 18: {
                            // Steps 15 and 16 have already copied what they need. So the source
                            // sprites and the frame buffer are dropped, and archive "/5", open
                            // since step 10, is closed.
                            closeArchive();
                            GameCanvas.frameBuffer = null;
                            GameCanvas.effects[GameCanvas.frameImageSpriteIds[currentStage]] = null;
                            if (GameCanvas.roadImageSpriteIds[currentStage] != -1) {
                                GameCanvas.effects[GameCanvas.roadImageSpriteIds[currentStage]] = null;
                            }
                            break;
                        }
                        // Allocates actors and clears the texture flags before steps 20..274 read
                        // them. Only objects with a non-negative spriteIndex or of kind 11 are
                        // scanned, so kind 8, 12 and 14 objects without a spriteIndex add nothing.
                        case 19: {
                            GameCanvas.actors = new Sprite[255];
                            for (int i = 0; i < 255; ++i) {
                                GameCanvas.ready[i] = false;
                                GameCanvas.textureIsSprite[i] = false;
                            }
                            for (int i = GameCanvas.spriteCount - 1; i >= 0; --i) {
                                if (GameCanvas.spriteObjects[i] != null && (GameCanvas.spriteObjects[i].spriteId >= 0 || GameCanvas.spriteObjects[i].kind == 11)) {
                                    final GameObject gameObject = GameCanvas.spriteObjects[i];
                                    final int spriteIndex = gameObject.spriteId;
									
                                    if (spriteIndex >= 0) {
                                        markUsedSlots(spriteIndex);
                                    }
                                    if (gameObject.kind == 11) {
                                        for (int j = 0; j < 6; ++j) {
                                            final short n = gameObject.slots[j];
                                            if (n >= 0) {
                                                markUsedSlots(n);
                                            }
                                        }
                                    }
                                    if (gameObject.kind == 14) {
                                        final short n2 = gameObject.slots[0];
                                        if (n2 >= 0) {
                                            markUsedSlots(n2);
                                        }
                                    }
                                    else if (gameObject.kind == 8) {
                                        final short n3 = gameObject.slots[4];
                                        if (n3 >= 0) {
                                            markUsedSlots(n3);
                                        }
                                        // A texture named by slot 6 of a kind 8 object is both
                                        // queued and flagged, so at its load step it keeps built
                                        // images instead of being decoded to pixels.
                                        if (gameObject.slots[6] >= 0 && !GameCanvas.textureIsSprite[gameObject.slots[6]]) {
                                            if (!GameCanvas.ready[gameObject.slots[6]]) {
                                                GameCanvas.ready[gameObject.slots[6]] = true;
                                            }
                                            DebugLog.print(new StringBuffer().append("NEW TEXTURE AS SPRITE: textureID ").append(gameObject.slots[6]).toString());
                                            GameCanvas.textureIsSprite[gameObject.slots[6]] = true;
                                        }
                                        // slots[2] is used as an index without a sign check, so a
                                        // kind 8 object must hold a valid actor sprite number
                                        // there.
                                        if (!GameCanvas.actorSpriteNeeded[gameObject.slots[2]]) {
                                            GameCanvas.actorSpriteNeeded[gameObject.slots[2]] = true;
                                        }
                                    }
                                    else if (gameObject.kind == 12) {
                                        final short n4 = gameObject.slots[5];
                                        if (n4 >= 0) {
                                            markUsedSlots(n4);
                                        }
                                        if (gameObject.slots[1] >= 0 && !GameCanvas.actorSpriteNeeded[gameObject.slots[1]]) {
                                            GameCanvas.actorSpriteNeeded[gameObject.slots[1]] = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 20: {
                            openArchive("/4");
                            break;
                        }
                        case 275: {
                            closeArchive();
                            break;
                        }
                        case 276: {
                            GameObject.spriteTable = GameCanvas.sprites;
                            markUsedSprites();
                            break;
                        }
                        case 277: {
                            openArchive("/7");
                            break;
                        }
                        case 278: {
                            // These actor sprites are marked as needed whatever the level holds.
                            // This has to happen before step 279, where the per-sprite loads
                            // begin.
                            GameCanvas.actorSpriteNeeded[15] = true;
                            GameCanvas.actorSpriteNeeded[68] = true;
                            GameCanvas.actorSpriteNeeded[62] = true;
                            GameCanvas.actorSpriteNeeded[17] = true;
                            GameCanvas.actorSpriteNeeded[1] = true;
                            GameCanvas.actorSpriteNeeded[64] = true;
                            GameCanvas.actorSpriteNeeded[3] = true;
                            GameCanvas.actorSpriteNeeded[2] = true;
                            GameCanvas.actorSpriteNeeded[28] = true;
                            GameCanvas.actorSpriteNeeded[72] = true;
                            GameCanvas.actorSpriteNeeded[73] = true;
                            GameCanvas.actorSpriteNeeded[74] = true;
                            GameCanvas.actorSpriteNeeded[29] = true;
                            GameCanvas.actorSpriteNeeded[34] = true;
                            GameCanvas.actorSpriteNeeded[7] = true;
                            GameCanvas.actorSpriteNeeded[69] = true;
                            GameCanvas.actorSpriteNeeded[16] = true;
                            GameCanvas.actorSpriteNeeded[67] = true;
                            GameCanvas.actorSpriteNeeded[75] = true;
                            break;
                        }
                        case 355: {
                            closeArchive();
                            break;
                        }
                        case 356: {
                            // Each value is the table entry for this stage's frameIndex, scaled by
                            // rangeScale/256. For example, an entry of 200 at rangeScale 128 gives
                            // 100.
                            GameCanvas.tintRed = GameCanvas.tintRedTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            GameCanvas.hudY = GameCanvas.tintGreenTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            GameCanvas.viewRange = GameCanvas.viewRangeTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            GameCanvas.hudWidth = GameCanvas.tintBlueTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            GameCanvas.frameCounter = GameCanvas.viewRangeTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            GameCanvas.cullDistance = GameCanvas.cullDistanceTable[GameCanvas.frameIndex[currentStage]] * GameCanvas.rangeScale >> 8;
                            break;
                        }
                        case 357: {
                            GameObject.busy = false;
                            resetRenderState();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Steps 20..274 load one texture each, steps 279..354 one actor sprite each.
                    if (GameCanvas.loadStep >= 20 && GameCanvas.loadStep < 275) {
                        new StringBuffer().append("load texture step ").append(GameCanvas.loadStep - 20);
                        // The switch above runs first, so at step 20 archive "/4" is already open
                        // before texture 0 is read. ready and actors come from step 19.
                        if (GameCanvas.ready[GameCanvas.loadStep - 20]) {
                            final int index = GameCanvas.loadStep - 20;
                            if (GameCanvas.actors[index] == null) {
                                GameCanvas.actors[index] = loadSprite(index, 1, false, false);
                                if (GameCanvas.textureIsSprite[index]) {
                                    GameCanvas.actors[index].build();
                                }
                                else {
                                    GameCanvas.actors[index].decodePixels(0);
                                    GameCanvas.actors[index].rawFrames = null;
                                    GameCanvas.actors[index].rawPalette = null;
                                }
                            }
                        }
                    }
                    if (GameCanvas.loadStep >= 279 && GameCanvas.loadStep < 355) {
                        new StringBuffer().append("load actor sprite step ").append(GameCanvas.loadStep - 279);
                        if (GameCanvas.actorSpriteNeeded[GameCanvas.loadStep - 279]) {
                            initModel(GameCanvas.loadStep - 279);
                        }
                    }
                }
                else if (GameCanvas.loadingMode == 2) {
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            clearLevelData();
                            break;
                        }
                        case 1: {
                            for (int i = 0; i < 76; ++i) {
                                // Sprites 59, 60 and 61 outlive this release. They were loaded at
                                // step 6 of loadingMode 0.
                                if (i != 59 && i != 61 && i != 60) {
                                    GameCanvas.sprites[i] = null;
                                }
                            }
                            for (int i = 0; i < 255; ++i) {
                                GameCanvas.actors[i] = null;
                            }
                            for (int i = 0; i < 20; ++i) {
                                GameCanvas.effects[i] = null;
                            }
                            break;
                        }
                        case 2: {
                            releaseImages();
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failure in any step is only printed, and the step still counts as done, so
                // loading moves on to the next step instead of retrying.
                e.printStackTrace();
            }
            // Once loadStep reaches loadStepLimit, ended is set and loadStep stops advancing.
            if (!GameCanvas.ended && ++GameCanvas.loadStep >= GameCanvas.loadStepLimit) {
                GameCanvas.ended = true;
            }
            // Returning right after step 0 gives step 0 a call of its own, however much of the 50
            // ms budget is left.
            if (GameCanvas.loadStep == 1) {
                break;
            }
        }
    }
	
	/**
	 * Reads sprite id through loadSegment, sets up its palettes from paletteMask and can mark it
	 * persistent.
	 */
	private static Sprite loadSprite(final int id, final int paletteMask, final boolean buildFrames, final boolean persistent) {
        final Sprite sprite = new Sprite();
        sprite.load(loadSegment(id), 0);
        sprite.id = id;
        // The loop runs once per bit position up to the highest set bit. nextPalette runs for
        // every position, so palette i lines up with bit i. Mask 5 (binary 101) creates palettes 0
        // and 2 and advances three times, and mask 0 runs no pass.
        for (int i = 0; paletteMask >> i != 0; ++i) {
            if ((paletteMask >> i & 0x1) != 0x0 && buildFrames) {
                sprite.createPalette(i, 0, -1, -1);
            }
            sprite.nextPalette();
        }
        // persistent has an effect only together with buildFrames.
        if (buildFrames && persistent) {
            sprite.setPersistent(true);
        }
        return sprite;
    }

	/**
	 * The right hint comes first in the arguments. A value of -1 hides a hint, -2 shows frame 2 of
	 * sprite 62, and any other value is a string id.
	 */
	private static void setHint(final int rightHint, final int leftHint, final boolean fade) {
		GameCanvas.hintLeft = leftHint;
		GameCanvas.hintRight = rightHint;
		GameCanvas.fadeActive = fade;
	}
	
	private static void drawHints() {
		// Without font 2 nothing is drawn, not even the icons, although they do not use the font.
		if (GameCanvas.fonts == null || GameCanvas.fonts[2] == null) {
			return;
		}
		GameCanvas.setFontPalette(2, 0);
		if (GameCanvas.hintLeft != -1) {
			if (GameCanvas.hintLeft == -2) {
				// The left icon is also hidden once the stage is cleared, while the right one is not.
				if (!GameCanvas.stageCleared && !GameCanvas.fadingIn && !GameCanvas.blocked) {
					GameCanvas.sprites[62].drawFrame(GameCanvas.screenGraphics, 2, 10, GameCanvas.screenHeight - 10 - 2, 0, 0, 0);
				}
			}
			else {
				// 36 equals Graphics.BOTTOM | Graphics.LEFT, and 40 equals BOTTOM | RIGHT.
				GameCanvas.fonts[2].drawString(GameCanvas.screenGraphics, getText(GameCanvas.hintLeft), 2, GameCanvas.screenHeight - 5, 36, true);
			}
		}
		if (GameCanvas.hintRight != -1) {
			if (GameCanvas.hintRight == -2) {
				if (!GameCanvas.blocked && !GameCanvas.fadingIn) {
					GameCanvas.sprites[62].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10 - 2, 0, 0, 0);
				}
			}
			else {
				GameCanvas.fonts[2].drawString(GameCanvas.screenGraphics, getText(GameCanvas.hintRight), GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 5, 40, true);
			}
		}
	}
	
	private static void clearHints() {
		GameCanvas.hintRight = -1;
		GameCanvas.hintLeft = -1;
		GameCanvas.fadeActive = false;
	}
	
	/**
	 * itemFlags receives a copy of items and must be at least as long, while listItems keeps the
	 * array itself. A negative initial selects row 0; otherwise initial is mapped to a row through
	 * savedCursors.
	 */
	private static void setListItems(final int initial, final int[] items, final int mode) {
		GameCanvas.listItems = items;
		GameCanvas.entryCount = items.length;
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			GameCanvas.itemFlags[i] = items[i];
		}
		GameCanvas.selectedIndex = initial;
		GameCanvas.scrollOffset = 0;
		GameCanvas.visibleRows = 5;
		if (GameCanvas.selectedIndex < 0) {
			GameCanvas.selectedIndex = 0;
		}
		else {
			GameCanvas.selectedIndex = GameCanvas.savedCursors[GameCanvas.selectedIndex];
		}
		if (GameCanvas.selectedIndex > GameCanvas.entryCount) {
			GameCanvas.selectedIndex = 0;
		}
		// Scrolls so that the selection sits on the last visible row: selection 7 with 5 rows
		// gives offset 3.
		if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1) {
			GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
		}
	}
	
	// Marks the item as disabled; with compact set, later entries are shifted down over it.
	private static void removeListItem(final int item, final boolean compact) {
		boolean shift = false;
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			if (GameCanvas.itemFlags[i] == item) {
				// The sign bit marks an entry as disabled, and moveListCursor skips such entries.
				GameCanvas.itemFlags[i] |= Integer.MIN_VALUE;
				if (compact) {
					shift = true;
				}
			}
			// From the match onward each entry takes its successor's value, so the disabled entry
			// itself is overwritten. The last pass reads one slot past entryCount, so itemFlags
			// needs room there.
			if (shift) {
				GameCanvas.itemFlags[i] = GameCanvas.itemFlags[i + 1];
			}
		}
		if (shift) {
			--GameCanvas.entryCount;
			if (GameCanvas.selectedIndex >= GameCanvas.entryCount) {
				GameCanvas.selectedIndex = 0;
			}
			if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1) {
				GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
			}
		}
	}
	
	private static void replaceListItem(final int oldItem, final int newItem) {
		for (int i = 0; i < GameCanvas.entryCount; ++i) {
			// The comparison is exact, so a disabled entry never matches. Only the first match is
			// replaced.
			if (GameCanvas.itemFlags[i] == oldItem) {
				GameCanvas.itemFlags[i] = newItem;
				break;
			}
		}
	}
	
	private static void moveListCursor() {
		final int key = findFirstReleasedKey();
		// Keys 1 and 8 move the cursor up, keys 2 and 14 move it down, and both directions wrap.
		if (key == A_UP || key == 8) {
			armed = true;
			playSound(10);
			do {
				--GameCanvas.selectedIndex;
				if (GameCanvas.selectedIndex < GameCanvas.scrollOffset) {
					--GameCanvas.scrollOffset;
				}
				if (GameCanvas.selectedIndex < 0) {
					GameCanvas.selectedIndex = GameCanvas.entryCount - 1;
					// Wrapping to the last entry shows the last page: 8 entries with 5 rows give
					// offset 3. With fewer entries than rows the offset stays 0.
					GameCanvas.scrollOffset = ((0 > GameCanvas.entryCount - GameCanvas.visibleRows) ? 0 : (GameCanvas.entryCount - GameCanvas.visibleRows));
				}
			} while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			GameCanvas.dirty = true;
		}
		if (key == A_DOWN || key == 14) {
			armed = true;
			playSound(10);
			do {
				++GameCanvas.selectedIndex;
				if (GameCanvas.selectedIndex > GameCanvas.scrollOffset + GameCanvas.visibleRows - 1) {
					++GameCanvas.scrollOffset;
				}
				if (GameCanvas.selectedIndex == GameCanvas.entryCount) {
					GameCanvas.selectedIndex = 0;
					GameCanvas.scrollOffset = 0;
				}
			} while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			GameCanvas.dirty = true;
		}
	}
	
	/**
	 * fadeTimeMs is a fade level kept in 0..300 and moved by frameDeltaMs on each call. Returns true
	 * only on the call where a fade finishes.
	 */
	private static boolean updateFade(final boolean flag) {
		// A pending menu action starts a fade-out when no fade is running.
		if (menuMode != 0 && fadeDirection == 0) {
			fadeDirection = -1;
		}
		if (fadeDirection > 0) {
			fadeTimeMs += frameDeltaMs;
			dirty = true;
			if (fadeTimeMs > 300L) {
				fadeTimeMs = 300L;
				fadeDirection = 0;
				return true;
			}
		}
		else if (fadeDirection < 0) {
			fadeTimeMs -= frameDeltaMs;
			dirty = true;
			if (fadeTimeMs <= 0L) {
				fadeTimeMs = 0L;
				fadeDirection = 0;
				try {
					// The mask keeps the low 28 bits, so the disabled flag does not affect the
					// comparison with 0x55.
					if (!AudioPlayer.isChannelBusy(0) && (itemFlags[selectedIndex] & 0xFFFFFFF) != 0x55) {
						playSound(9);
					}
				}
				catch (Exception ex) {
					// A sound failure is only printed, so the menu action below still runs.
					ex.printStackTrace();
				}
				if (menuMode == 4) {
					changeScreen(targetScreen);
				}
				else if (menuMode == 1) {
					changeScreen(5);
				}
				else if (menuMode == 2) {
					// Modes 2 and 3 do not leave the menu. They fade back in with the header
					// hidden or shown.
					dialogOpen = true;
					fadeDirection = 1;
				}
				else if (menuMode == 3) {
					dialogOpen = false;
					fadeDirection = 1;
				}
				// Clearing menuMode makes the action fire only once per fade-out.
				menuMode = 0;
				return true;
			}
		}
		return false;
	}

  private static void drawItemsCentered(int offset) {
    final int renderRange = entryCount < visibleRows ? entryCount
        : visibleRows;
    // This centres the block of rows on offset + 20. Rows are 35 apart, and 17 is about half of
    // that. Example: 3 rows at offset 160 start at 146, so rows sit at 146, 181 and 216.
    int lineY = offset + 20 - (renderRange - 1) * 17;

    final int centerX = screenWidth >> 1;

    screenGraphics.setColor(-1);
    drawArrow(centerX, lineY - 30, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      // The modulo wraps the list, so rows past the end show the first entries again.
      // entryCount must be nonzero here. Java's % keeps the sign, so menuIndex is negative
      // only when scrollOffset is negative, and those rows are skipped.
      int menuIndex = (scrollOffset + i) % entryCount;
      if (menuIndex >= 0) {
        String menuString;
        if (listItems != null) {
          // The low 28 bits are the string id, so masking strips the display flags. The flags
          // tested below are 0x80000000, 0x40000000 and 0x20000000.
          menuString = getText(itemFlags[menuIndex] & 0xFFFFFFF);
        } else {
          menuString = getText(0) + " " + (menuIndex + 1);
        }

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);
        // Sprite.textWidth is a shared static filled by measureText. It must be read before any
        // other measure call overwrites it.
        int textWidth = Sprite.textWidth;

        if ((itemFlags[menuIndex] & 0x80000000) == 0x80000000) {
          int lineStartOff = (sprites[60].getFrameWidth(2) >> 1) - 24;
          setFontPalette(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, rowX[i] + 14, lineY - 14, 0, 0, 0);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
              rowX[i] + 14 + lineStartOff, lineY, 3, true);
          sprites[60].drawFrame(screenGraphics, 6,
              rowX[i] + 1 + sprites[60].getFrameWidth(2), lineY + 9, 0, 0, 0);
        } else if (i + scrollOffset == selectedIndex) {

          int lineStartOff = (sprites[60].getFrameWidth(1) >> 1) - 11;

          if (blinkFlags != null && blinkFlags[selectedIndex] != 0) {
            // A blinking selected entry is drawn on only one frame in three. blinkTimer advances
            // once per draw of that row.
            if (blinkTimer % 3 == 0) {
              setFontPalette(2, 0);
              sprites[60].drawFrame(screenGraphics, 1, rowX[i], lineY - 17, 0, 0, 0);

              if (textWidth > sprites[60].getFrameWidth(1) - 12) {
                // The clip is narrowed to the highlight frame less 12 px, so scrolling text stays
                // inside the frame.
                screenGraphics.setClip(rowX[i] - 11 + 5, 0,
                    sprites[60].getFrameWidth(1) - 12, screenHeight);
                fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                    rowX[i] + lineStartOff + scrollX, lineY, 3, true);
                // Reset to the full screen, or every later draw in this frame stays clipped.
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // This is a marquee that moves 1 px left per drawn frame. Once the text is fully
                // past, it restarts at half its width. Example: a width of 100 runs from 50 down
                // to -101, then jumps back to 50. The offset is shared by every row that scrolls.
                if (--scrollX < -textWidth) {
                  scrollX = textWidth >> 1;
                }
              } else {
                fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                    rowX[i] + lineStartOff, lineY, 3, true);
              }
            }
            blinkTimer++;
          } else {
            setFontPalette(2, 0);
            sprites[60].drawFrame(screenGraphics, 1, rowX[i], lineY - 17, 0, 0, 0);

            if (textWidth > sprites[60].getFrameWidth(1) - 12) {
              screenGraphics.setClip(rowX[i] - 11 + 5, 0,
                  sprites[60].getFrameWidth(1) - 12, screenHeight);
              fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                  rowX[i] + lineStartOff + scrollX, lineY, 3, true);
              screenGraphics.setClip(0, 0, screenWidth, screenHeight);
              if (--scrollX < -textWidth) {
                scrollX = textWidth >> 1;
              }
            } else {
              fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                  rowX[i] + lineStartOff, lineY, 3, true);
            }
          }
          if ((itemFlags[menuIndex] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }

        } else {
          int lineStartOff = (sprites[60].getFrameWidth(2) >> 1) - 24;
          setFontPalette(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, rowX[i] + 14, lineY - 14, 0, 0, 0);
          if (textWidth > sprites[60].getFrameWidth(2) - 10) {
            screenGraphics.setClip(rowX[i] + 14 - 24 + 5, 0,
                sprites[60].getFrameWidth(2) - 10, screenHeight);
            fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                rowX[i] + 14 + lineStartOff + scrollX, lineY, 3, true);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (--scrollX < -textWidth) {
              scrollX = textWidth >> 1;
            }
          } else {
            fontWriter.drawString(screenGraphics, menuString.toUpperCase(),
                rowX[i] + 14 + lineStartOff, lineY, 3, true);
          }

          if ((itemFlags[menuIndex] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        }

        if ((itemFlags[menuIndex] & 0x40000000) == 0x40000000) {
          animating = ImageDrawer.drawMarker(screenGraphics, images[1],
              rowX[i] + 207, lineY - 4, 24);
        }
      }

      lineY += 35;
    }

    // Undo the last step so the down arrow is placed 30 px below the final row.
    lineY -= 35;
    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, lineY + 30, 1, 5);
  }

  private static void drawItemsCompact(int offset) {
    int renderRange = entryCount < visibleRows ? entryCount
        : visibleRows;

    int lineY = offset + 20 - (renderRange - 1) * 17;

    // With a single entry, no scroll arrows are drawn.
    if (entryCount != 1) {
      screenGraphics.setColor(-1);
      drawArrow(screenWidth >> 1, lineY - 30, 0, 5);
    }

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (scrollOffset + i) % entryCount;
      if (menuIndexToDraw >= 0) {
        String menuString = listItems != null
            ? getText(itemFlags[menuIndexToDraw] & 0xFFFFFFF)
            : getText(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        if ((itemFlags[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          setFontPalette(2, 2);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineY - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);

        } else if ((i + scrollOffset) == selectedIndex) {
          setFontPalette(2, 0);
          sprites[60].drawFrame(screenGraphics, 1, 44, lineY - 17, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);

          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        } else {
          setFontPalette(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineY - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);

          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        }

        if ((itemFlags[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          animating = ImageDrawer.drawMarker(screenGraphics, images[1],
              rowX[i] + 207, lineY - 4, 24);
        }
      }

      lineY += 35;
    }
    lineY -= 35;

    if (entryCount != 1) {
      screenGraphics.setColor(-1);
      drawArrow(screenWidth >> 1, lineY + 30, 1, 5);
    }
  }

  private static void drawItemsOffset(int offset) {
    int renderRange = entryCount < visibleRows ? entryCount
        : visibleRows;

    // This layout sits 31 px higher than the centred one, and its arrows are 32 px left of centre.
    int lineY = offset - 11 - (renderRange - 1) * 17;

    final int arrowX = (screenWidth >> 1) - 32;

    screenGraphics.setColor(-1);
    drawArrow(arrowX, lineY - 20, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (scrollOffset + i) % entryCount;
      if (menuIndexToDraw >= 0) {
        String menuString = listItems != null
            ? getText(itemFlags[menuIndexToDraw] & 0xFFFFFFF)
            : getText(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        if ((itemFlags[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          setFontPalette(2, 4);
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 46, lineY - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 46, lineY - 13, 6, 6, 7, 8);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 46, lineY, 6, true);
        } else if ((i + scrollOffset) == selectedIndex) {
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 60, lineY - 13, 6, 0, 1, 2);
          // DRAWING SECOND BAR
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 60, lineY - 13, 6, 3, 4, 5);
          // DRAWING THE TEXT
          setFontPalette(2, 3);
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 60, lineY, 6, true);
          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        } else {
          setFontPalette(2, 4);
          drawSegmentedBar(2, 75, menuString.toUpperCase(), 46, lineY - 13, 6, 3, 4, 5);
          // DRAWING SECOND BAR
          drawSegmentedBar(2, 62, menuString.toUpperCase(), 46, lineY - 13, 6, 6, 7, 8);
          // DRAWING THE TEXT
          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), 46, lineY, 6, true);
          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        }

        if ((itemFlags[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          animating = ImageDrawer.drawMarker(screenGraphics, images[1],
              rowX[i] + 207, lineY - 4, 24);
        }
      }

      lineY += 35;
    }
    lineY -= 35;

    screenGraphics.setColor(-1);
    drawArrow(arrowX, lineY + 20, 1, 5);
  }

  private static void drawSegmentedBar(int fontIndex, int spriteIndex, String text, int x, int y,
                                       int padding, int leftFrame, int fillFrame, int rightFrame) {
    fonts[2].measureText(text, null);
    int textWidth = Sprite.textWidth;

    int leftBarWidth = sprites[spriteIndex].getFrameWidth(leftFrame),
        rightBarWidth = sprites[spriteIndex].getFrameWidth(rightFrame),
        fillerWidth = sprites[spriteIndex].getFrameWidth(fillFrame);

    // This is how many fill frames span the text plus padding on both sides, minus the end caps.
    // Integer division truncates, and the +2 covers the remainder and the 4 px overlap. Example:
    // text 80, padding 6, caps 10 and 10, fill 8 gives (80 + 12 - 20) / 8 + 2 = 11. fillerWidth
    // must be nonzero.
    int filler = (textWidth + (padding << 1) - (leftBarWidth + rightBarWidth))
        / fillerWidth + 2;

    int barX = x - padding;

    sprites[spriteIndex].drawFrame(screenGraphics, leftFrame, barX, y, 0, 0, 0);
    // Fills start 4 px inside the left cap, so the joins overlap.
    for (int i = 0; i < filler; i++) {
      // draw fillers
      sprites[spriteIndex].drawFrame(screenGraphics, fillFrame,
          barX + leftBarWidth - 4 + i * fillerWidth, y, 0, 0, 0);
    }

    // The right cap follows the last fill, with the same 4 px overlap.
    sprites[spriteIndex].drawFrame(screenGraphics, rightFrame,
        barX + leftBarWidth + filler * fillerWidth - 4, y, 0, 0, 0);
  }

  private static void drawItemsSpaced(int offset) {
    int renderRange = entryCount < visibleRows ? entryCount
        : visibleRows;

    // The row pitch here is 40, and 20 is half of that, which keeps the block centred on offset +
    // 20.
    int lineY = offset + 20 - (renderRange - 1) * 20;

    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, lineY - 30, 0, 5);

    for (int i = 0; i < renderRange; i++) {
      final int menuIndexToDraw = (scrollOffset + i) % entryCount;
      if (menuIndexToDraw >= 0) {
        String menuString = listItems != null
            ? getText(itemFlags[menuIndexToDraw] & 0xFFFFFFF)
            : getText(0) + " " + (menuIndexToDraw + 1);

        final Sprite fontWriter = fonts[2];
        fontWriter.measureText(menuString.toUpperCase(), null);

        if ((itemFlags[menuIndexToDraw] & 0x80000000) == 0x80000000) {
          setFontPalette(2, 2);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineY - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);
        } else if ((i + scrollOffset) == selectedIndex) {
          setFontPalette(2, 0);
          sprites[60].drawFrame(screenGraphics, 1, 44, lineY - 17, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);

          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        } else {
          setFontPalette(2, 1);
          sprites[60].drawFrame(screenGraphics, 2, 59, lineY - 14, 0, 0, 0);

          fontWriter.drawString(screenGraphics, menuString.toUpperCase(), screenWidth >> 1,
              lineY, 3, true);

          if ((itemFlags[menuIndexToDraw] & 0x20000000) == 0x20000000) {
            setFontPalette(2, 3);
          }
        }

        if ((itemFlags[menuIndexToDraw] & 0x40000000) == 0x40000000) {
          animating = ImageDrawer.drawMarker(screenGraphics, images[1],
              rowX[i] + 207, lineY - 4, 24);
        }
      }

      lineY += 40;
    }
    lineY -= 40;

    screenGraphics.setColor(-1);
    drawArrow(screenWidth >> 1, lineY + 30, 1, 5);
  }

  private static void startMessage(int messageIndex, int position, boolean isOptional) {
    dialogType = 1;

    hasExtraOption = isOptional;

    commandId = messageIndex;
    messageText = getText(messageIndex);
    dialogAnswer = 0;
    messageScroll = 0;

    // Wrapping leaves a 20 px margin inside the text area.
    displayText = fonts[2].wrap(messageText, Listener.TEXT_AREA_WIDTH - 20);

    fonts[2].measureText(displayText, null);
    // textHeight is the shared static set by the measureText call just above. It must be read
    // straight after that call.
    dialogTextHeight = Sprite.textHeight;

    dialogOpen = true;
  }

  /**
   * This clips a region to fixed 240x320 bounds, not to screenWidth and screenHeight. The anchor
   * argument is not used, and the draw always uses 20, which is TOP | LEFT.
   */
  private static void drawClippedRegion(Graphics g, Image src, int x_src,
      int y_src, int width, int height, int transform, int x_dest, int y_dest,
      int anchor) {
    // Clipping region
    if (x_dest < 0) {
      // With transform 2 (mirror) the source is flipped horizontally. Cutting pixels off the left
      // of the screen then removes them from the source's right end, so x_src stays put.
      if (transform != 2) {
        x_src = 0 - x_dest;
      }

      width += x_dest;
      x_dest = 0;
    }
    if (y_dest < 0) {
      y_src = 0 - y_dest;
      height += y_dest;
      y_dest = 0;
    }
    // For transforms 4 and 7 the region's width lies along the screen's y axis. Width is therefore
    // checked against the height limit, and height against the width limit.
    if (transform != 7 && transform != 4) {
      if (y_dest + height > 320) {
        height = 320 - y_dest;
      }
      if (x_dest + width > 240) {
        if (transform == 2) {
          // When mirrored, overflow on the right of the screen comes from the source's left end,
          // so x_src moves right by the overflow.
          x_src += width - 240 + x_dest;
        }
        width = 240 - x_dest;
      }
    } else {
      if (y_dest + width > 320) {
        width = 320 - y_dest;
      }
      if (x_dest + height > 240) {
        if (transform == 2) {
          x_src += height - 240 + x_dest;
        }
        height = 240 - x_dest;
      }
    }
    // A region pushed fully off screen ends with a non-positive size and is skipped.
    if (width > 0 && height > 0) {
      try {
        // Any exception from drawRegion, such as a region outside the source image, is dropped,
        // and nothing is drawn.
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest,
            y_dest, 20);
      } catch (Exception eee) {
      }
    }
  }

	public static boolean isPressed(byte key) {
		if (isKeyDown(key)) {
			if (!isKeyJustPressed(key)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts consecutive calls where isPressed would be true. Any other call resets it to 0.
	 */
	private static void updateHoldCount(byte key) {
		if (isKeyDown(key) && !isKeyJustPressed(key)) {
			holdCounts[key]++;
		} else {
			holdCounts[key] = 0;
		}
	}

	private static boolean isHeldFor(int key, long duration) {

		boolean ret = false;
		if (isKeyDown(key)) {
			// Measured from keyPressMillis, so the key only needs to be down at the moment of this
			// call.
			if (System.currentTimeMillis() - keyPressMillis >= duration) {
				ret = true;
			}
		}
		return ret;
	}

	private static void updateReleaseCount(byte key) {
		releaseCounts[key]++;
		if (isKeyJustPressed(key)) {
			releaseCounts[key] = 0;
		}
	}

	/**
	 * Only release counts 1 to 3 are accepted. updateReleaseCount zeroes the count whenever
	 * isKeyJustPressed holds, so call this first in a frame or it returns false.
	 */
	public static boolean isJustReleased(byte button) {
		if (isKeyJustPressed(button) && releaseCounts[button] > 0 && releaseCounts[button] < 4) {
			return true;
		} else {
			return false;
		}
	}
	

	private static void setFontPalette(int index, int state) {
		fonts[index].setPalette(state);
	}

	private static void saveGame() {
		byte[] extra;
		int cnt;
		// This is cleared before writing, so byte 2 of a saved record is always 0.
		firstRun = false;
		// savedStage takes currentStage so that byte 17 restores both on load.
		savedStage = (byte)currentStage;
		
		// 30-byte header; on screen 13 before the stage is cleared the checkpoint data follows it
		if (currentScreen == 13 && (!stageCleared)) {
			extra = new byte[30 + checkpointData.length];
		} else {
			extra = new byte[30];
		}
		cnt = 0;
		extra[cnt++] = 1; // record marker
		extra[cnt++] = (byte) languageIndex;
		extra[cnt++] = (byte) (firstRun ? 1 : 0);
		extra[cnt++] = (byte) levelRanks[0];
		extra[cnt++] = (byte) levelRanks[1];
		extra[cnt++] = (byte) levelRanks[2];
		extra[cnt++] = (byte) levelRanks[3];
		extra[cnt++] = (byte) levelRanks[4];
		extra[cnt++] = (byte) levelRanks[5];
		extra[15] = (byte) upgradePoints;
		writeInt(extra, 11, progress);
		extra[9] = (byte) (puzzleHintsShown ? 1 : 0);
		extra[10] = (byte) (introShown ? 1 : 0);
		extra[16] = (byte) GameObject.z;
		extra[17] = savedStage;
		extra[18] = highestStage;
		extra[19] = (byte) (bonusRound ? 1 : 0);
		
		if (currentScreen == 13 && (!stageCleared)) {
			extra[20] = checkpointState;
			extra[21] = (byte) (hasBonus ? 1 : 0);
			
			writeInt(extra, 22, bonusFirst);
			writeInt(extra, 26, bonusSecond);

			for (int i = 0; i < checkpointData.length; i++) {
				extra[i + 30] = checkpointData[i];
			}

		} else {
			// The -1 in byte 20 makes loadGame skip the checkpoint data. Bytes 23 to 25 and 27 to 29
			// are already zero in the new array.
			extra[20] = (byte) -1;
			extra[21] = (byte) 0;
			extra[22] = (byte) 0;
			extra[26] = (byte) 0;
		}
		writeRecord("IM2G", extra);
		saveOptions();
	}

	private static void loadGame() {
		byte[] data;
		// A missing record, one shorter than 30 bytes, or one without marker 1 resets everything.
		// It also rewrites both the state record and the best-time record.
		if ((data = readRecordData("IM2G")) == null || data.length < 30
				|| data[0] != 1) {

				resetSavedProgress();
				languageIndex = defaults[0];
		} else {
			int cnt = 0;

			cnt++;
			checkpointState = data[20];
			languageIndex = data[cnt++];
			firstRun = (data[cnt++] == 1);
			if (levelRanks == null) {
				levelRanks = new int[itemNameIds.length];
			}
			// Bytes load as signed values, so any stored value above 127 comes back negative.
			levelRanks[0] = data[cnt++];
			levelRanks[1] = data[cnt++];
			levelRanks[2] = data[cnt++];
			levelRanks[3] = data[cnt++];
			levelRanks[4] = data[cnt++];
			levelRanks[5] = data[cnt++];
			upgradePoints = data[15];
			progress = readInt(data, 11);
			puzzleHintsShown = (data[9] == 1);
			introShown = (data[10] == 1);
			
			GameObject.z = data[16];
			
			hasBonus = (data[21] == 1);
			bonusFirst = readInt(data, 22);
			bonusSecond = readInt(data, 26);
			// Byte 20 at -1 means no checkpoint data was saved. Any other value copies every byte
			// after the 30-byte header.
			if (checkpointState >= 0) {
				if (checkpointData == null) {
					checkpointData = new byte[data.length - 30];
				}
				for (int i = 30; i < data.length; i++) {
					checkpointData[i - 30] = data[i];
				}
			}

			currentStage = savedStage= data[17];
			highestStage= data[18];
			bonusRound = (data[19] == 1);
			// This replaces the value read from byte 1.
			languageIndex = defaults[0];
			loadOptions();
		}
	}

	private static void resetSavedProgress() {
		firstRun = true;

		cheatEnabled = false;
		languageIndex = 0;
		
		currentStage = savedStage = 0;
		highestStage = 0;
		checkpointState = (byte) -1;
		hasBonus = false;
		bonusFirst = 0;
		bonusSecond = 0;
		
		if (levelRanks == null) {
			levelRanks = new int[itemNameIds.length];

		}

		levelRanks[0] = 0;
		levelRanks[1] = 0;
		levelRanks[2] = 0;
		levelRanks[3] = 0;
		levelRanks[4] = 0;
		levelRanks[5] = 0;

		byte[] extra;
		int cnt;
		extra = new byte[30];
		cnt = 0;
		extra[cnt++] = 1; // record marker
		extra[cnt++] = (byte) languageIndex;
		extra[cnt++] = (byte) (firstRun ? 1 : 0);
		extra[cnt++] = (byte) levelRanks[0];
		extra[cnt++] = (byte) levelRanks[1];
		extra[cnt++] = (byte) levelRanks[2];
		extra[cnt++] = (byte) levelRanks[3];
		extra[cnt++] = (byte) levelRanks[4];
		extra[cnt++] = (byte) levelRanks[5];

		extra[11] = 0;
		extra[9] = 0;
		extra[10] = 0;
		extra[15] = 0;
		extra[17] = 0;
		extra[18] = 0;
		extra[20] = (byte) -1;
		extra[21] = 0;
		extra[22] = 0;
		extra[26] = 0;
		extra[16] = 0;
		writeRecord("IM2G", extra);
		// Each best time takes two little-endian bytes, and all are zeroed.
		byte[] data2 = new byte[bestTimes.length << 1];
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = (short) 0;
			writeShort(data2, 0 + (i << 1), bestTimes[i]);
		}

		writeRecord("IM2S", data2);
	}

	/**
	 * Stores item little-endian in four bytes starting at cnt, so 0x01020304 becomes 04 03 02 01.
	 * The caller must keep cnt + 3 inside the array.
	 */
	private static void writeInt(byte[] data, int offset, int value) {
		int temp = value;
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) temp;
			temp = temp >> 8;
		}
	}

	private static int readInt(byte[] data, int offset) {
		int temp = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 255 stops each byte from sign-extending. The top byte shifted by 24
			// restores the sign, so negative ints round-trip.
			temp += ((data[offset + i] & 255) << (i * 8));
		}
		return temp;
	}

	private static void saveOptions() {
		byte[] extra;
		int cnt;
		// Five bytes are allocated but only the first three are written.
		extra = new byte[5];
		cnt = 0;
		extra[cnt++] = (byte) (musicOn ? 1 : 0);
		extra[cnt++] = (byte) (effectsOn ? 1 : 0);
		extra[cnt++] = (byte) AudioPlayer.masterVolume;
		writeRecord("IM2O", extra);
	}

	private static void loadOptions() {
		byte[] data = null;
		int cnt = 0;
		if ((data = readRecordData("IM2O")) == null) {
			return;
		}

		musicOn = (data[cnt++] == 1);
		effectsOn = (data[cnt++] == 1);
		// A failing volume call is ignored, so the two flags read above stay set.
		try {
			AudioPlayer.applyVolume(data[cnt++]);
		} catch (Exception e) {
		}
	}

	private static void writeShort(byte[] data, int offset, int value) {
		int temp = value;
		for (int i = 0; i < 2; i++) {
			data[offset + i] = (byte) temp;
			temp = temp >> 8;
		}
	}

	/**
	 * originX and originY are unused. Text always uses fonts[2] set to state 0.
	 */
	private static void drawLabel(int originX, int originY, String text, int x, int y, int anchor) {
		setFontPalette(2, 0);
		fonts[2].drawString(screenGraphics, text, x, y, anchor, true);
	}

	// Draws a filled triangle one line at a time, pointing in the given direction.
	private static void drawArrow(int x, int y, int direction, int style) {
		// Directions 0 and 1 stack horizontal lines upward or downward, 2 points left, and any
		// other value points right. The base spans 11 pixels and shrinks by 2 per line, giving
		// lines of 11, 9, 7, 5, 3 and 1 with the tip 5 pixels from (x, y).
		if (direction != 0 && direction != 1) {
			int column = x;
			int top = y - 5;
			int bottom = y + 5;

			while (top <= bottom) {
				drawLine(column, top, column, bottom);
				++top;
				--bottom;
				column += direction == 2 ? -1 : 1;
			}
		} else {
			int left = x - 5;
			int right = x + 5;
			int row = y;

			while (left <= right) {
				drawLine(left, row, right, row);
				++left;
				--right;
				row += direction == 0 ? -1 : 1;
			}
		}

	}

	public static void playMusic(int soundId) {
		if (effectsOn && !inputLocked) {
			playTone(0, soundId, false);
		}
	}

	public static void playSound(int soundId) {
		if (effectsOn && !inputLocked) {
			playTone(0, soundId, false);
		}
	}

	public static void playEffect(int soundId, boolean looping) {
		if (musicOn && !inputLocked) {
			playTone(0, soundId, looping);
		}
	}

	public static void playTone(int channel, int soundId, boolean looping) {
		try {
			// The last clause alone returns whenever channel 0 is busy, whatever its type. Channel
			// 0 is checked regardless of the channel argument. A failing check is printed and
			// playback goes on.
			if ((AudioPlayer.isChannelBusy(0)
					&& AudioPlayer.getChannelSound(0) == levelTier())
					|| (AudioPlayer.isChannelBusy(0)
							&& AudioPlayer.getChannelSound(0) == 8)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelSound(0) == 0)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelSound(0) == 5)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelSound(0) == 6)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelSound(0) == 7)
					|| (AudioPlayer.isChannelBusy(0))) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// At most one tone starts per 800 ms.
		if (System.currentTimeMillis() - lastToneTime < 800) {
			return;
		}

		if ((musicOn && !inputLocked)
				|| (effectsOn && !inputLocked)) {
			lastToneTime = System.currentTimeMillis();
			// A looping sound is passed loop count 0, otherwise 1.
			int loopCount = looping ? 0 : 1;
			AudioPlayer.startTone(channel, soundId, loopCount, 100, 0);
		}

	}

	public static void stopMusic(int channel) {
		if (musicOn)
			AudioPlayer.stopChannel(channel);
	}

	public static void stopSound(int channel) {
		try {
			// Channel 0 keeps playing while it holds the music track or type 8.
			if ((AudioPlayer.isChannelBusy(0)
					&& AudioPlayer.getChannelSound(0) == levelTier())
					|| (AudioPlayer
							.isChannelBusy(0)
							&& AudioPlayer.getChannelSound(0) == 8)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (effectsOn) {
			AudioPlayer.stopChannel(0);
		}
	}

	public static void stopAll() {
		stopMusic(0);
		stopMusic(0);
		stopMusic(0);
	}

    /**
     * Paints one frame in a fixed order, each layer over the last: sky, background layer, ground,
     * objects, stage extras, screen overlay, menu bar, fade bars, flash, exit notice. Drawing uses
     * a 240x320 layout through literals, while the clip resets use screenWidth and screenHeight.
     */
    private static void renderFrame() {
        // Resets the clip first, because the previous frame may have ended with a narrower clip.
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        Graphics canvasGfx = screenGraphics;
        startTiming(7);
        // pairIndices holds two effect indices per stage, sky then background layer. Stage 3 reads
        // entries 6 and 7.
        int topIndex = pairIndices[currentStage << 1];
        int bottomIndex = pairIndices[(currentStage << 1) + 1];
        // In bonus mode any positive background index is replaced by 3. Zero or negative still
        // means no background layer.
        if (bonusMode && bottomIndex > 0) {
            bottomIndex = 3;
        }
        // The scene is drawn only when effects are loaded and the sky effect is either absent (-1)
        // or present. Otherwise only the exit notice below can appear.
        if (effects != null && (topIndex == -1 || effects[topIndex] != null)) {
            int baseOffset = 0;
            int skyHeight = 0;
            if (topIndex >= 0) {
                // The sky image height is the total height that the sky gradient stops are scaled
                // against.
                skyHeight = baseOffset = effects[topIndex].getFrameHeight(0);
            }
            // The horizon starts at the bottom edge, or lower by the sky height on stage 2, and
            // can only move up.
            int skyTop = 320;
            if (currentStage == 2) {
                skyTop = baseOffset + 320;
            }
            for (int objIndex = spriteCount - 1; objIndex >= 0; objIndex--) {
                GameObject obj;
                // Only flat kind-0 ground pieces count toward the horizon: visible, no sprite,
                // flag 1 clear, and no raise in shape[2].
                if ((obj = spriteObjects[objIndex]) != null && obj.visible && obj.kind == 0 && obj.spriteId < 0 && (obj.flags & 1) == 0 && obj.shape[2] == 0) {
                    // Keeps the smallest projected depth, so the horizon ends at the highest
                    // ground piece on screen.
                    skyTop = computeSpriteDepth(obj, baseOffset) < skyTop ? computeSpriteDepth(obj, baseOffset) : skyTop;
                }
            }
            horizonY = skyTop;
            // Stage 1 without sky switches to effect 18, which is drawn later in the no-sky
            // branch. The null check above ran on the index that was replaced here.
            if (1 == currentStage && !GameObject.primary.hasSky()) {
                topIndex = 18;
            }
            int horizon1 = horizonY;
            if (topIndex >= 0) {
                int paletteIndex = currentStage;
                // Stage 5 and stages from 12 up get no sky gradient, only the image and plain
                // fills below.
                if (currentStage == 0 || currentStage == 1 || currentStage == 2 || currentStage == 3 || currentStage == 4 || currentStage == 6 || currentStage == 7 || currentStage == 8 || currentStage == 9 || currentStage == 10
                        || currentStage == 11) {
                    if (bonusMode && currentStage == 2) {
                        paletteIndex = 3;
                    }
                    // sky gradient bands, drawn upwards from the horizon
                    for (int band = 0; band < skyColors[paletteIndex].length - 1; band++) {
                        // Stops are percentages of the sky height. With stops 0 and 50 and height
                        // 120, this band covers gradient rows 0 to 59, counted upward from the
                        // horizon.
                        int start = skyStops[paletteIndex][band] * skyHeight / 100;
                        int end;
                        int span = (end = skyStops[paletteIndex][band + 1] * skyHeight / 100) - start;
                        // A band with equal start and end rows runs no iterations, so span is
                        // never zero inside the loop.
                        for (int y = start; y < end; y++) {
                            // Each of the four bytes, alpha included, is interpolated separately
                            // with t = (y - start) * 256 / span clamped to 0..256. The long avoids
                            // overflow in the shift. Row 30 of a 60-row band gives t = 128,
                            // halfway between the two colours.
                            canvasGfx.setColor((skyColors[paletteIndex][band] & 0xff) + ((((int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0) < 256
                                    ? (int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0 : 256)
                                    * ((skyColors[paletteIndex][band + 1] & 0xff) - (skyColors[paletteIndex][band] & 0xff)) >> 8) + ((skyColors[paletteIndex][band] >> 8
                                    & 0xff) + ((((int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0) < 256
                                    ? (int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0 : 256)
                                    * ((skyColors[paletteIndex][band + 1] >> 8 & 0xff) - (skyColors[paletteIndex][band] >> 8 & 0xff)) >> 8) << 8)
                                    + ((skyColors[paletteIndex][band] >> 16 & 0xff) + ((((int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0) < 256
                                    ? (int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0 : 256)
                                    * ((skyColors[paletteIndex][band + 1] >> 16 & 0xff) - (skyColors[paletteIndex][band] >> 16 & 0xff)) >> 8) << 16)
                                    + ((skyColors[paletteIndex][band] >>> 24) + ((((int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0) < 256
                                    ? (int) (((long) (y - start) << 8) / span) > 0
                                    ? (int) (((long) (y - start) << 8) / span) : 0 : 256)
                                    * ((skyColors[paletteIndex][band + 1] >>> 24) - (skyColors[paletteIndex][band] >>> 24)) >> 8) << 24));
                            // Row y is painted at horizon1 - 1 - y, so y = 0 is the row just above
                            // the horizon.
                            canvasGfx.fillRect(0, horizon1 - 1 - y, 240, 1);
                        }
                    }
                    // In bonus mode on stage 2 the gradient used palette 3, but this top fill
                    // takes the last colour of stage 2's own palette.
                    canvasGfx.setColor(bonusMode && currentStage == 2 ? skyColors[currentStage][skyColors[currentStage].length - 1] : skyColors[paletteIndex][skyColors[paletteIndex].length - 1]);
                    // Fills everything above the gradient, from the top down to horizon1 -
                    // skyHeight.
                    canvasGfx.fillRect(0, 0, 240, horizon1 - skyHeight);
                    // With horizon1 300, sky height 100 and skyOffset 20, this gives 200 - (320 -
                    // 200) = 80 rows.
                    int bandHeight = horizon1 - skyHeight - (320 - GameObject.primary.skyOffset * 10);
                    // Only area 79 gets this extra strip, and only when it has positive height,
                    // which also keeps the division below away from zero.
                    if (GameObject.primary.areaId == 79 && horizon1 - skyHeight > 0 && bandHeight > 0) {
                        for (int rowIndex = 0; rowIndex < bandHeight; rowIndex++) {
                            // Blends from the palette's last colour to the stage's own last
                            // colour. The two are the same unless bonus mode remapped stage 2 to
                            // palette 3, and then the strip is a flat fill.
                            canvasGfx.setColor((skyColors[paletteIndex][skyColors[paletteIndex].length - 1] & 0xff) + ((((int) (((long) rowIndex << 8) / bandHeight) > 0
                                    ? (int) (((long) rowIndex << 8) / bandHeight) : 0) < 256
                                    ? (int) (((long) rowIndex << 8) / bandHeight) > 0 ? (int) (((long) rowIndex << 8) / bandHeight) : 0 : 256)
                                    * ((skyColors[currentStage][skyColors[currentStage].length - 1] & 0xff) - (skyColors[paletteIndex][skyColors[paletteIndex].length - 1] & 0xff)) >> 8)
                                    + ((skyColors[paletteIndex][skyColors[paletteIndex].length - 1] >> 8 & 0xff) + ((((int) (((long) rowIndex << 8) / bandHeight) > 0
                                    ? (int) (((long) rowIndex << 8) / bandHeight) : 0) < 256
                                    ? (int) (((long) rowIndex << 8) / bandHeight) > 0 ? (int) (((long) rowIndex << 8) / bandHeight) : 0 : 256)
                                    * ((skyColors[currentStage][skyColors[currentStage].length - 1] >> 8 & 0xff)
                                    - (skyColors[paletteIndex][skyColors[paletteIndex].length - 1] >> 8 & 0xff)) >> 8) << 8) + ((skyColors[paletteIndex][skyColors[paletteIndex].length
                                    - 1] >> 16 & 0xff) + ((((int) (((long) rowIndex << 8) / bandHeight) > 0
                                    ? (int) (((long) rowIndex << 8) / bandHeight) : 0) < 256
                                    ? (int) (((long) rowIndex << 8) / bandHeight) > 0 ? (int) (((long) rowIndex << 8) / bandHeight) : 0 : 256)
                                    * ((skyColors[currentStage][skyColors[currentStage].length - 1] >> 16 & 0xff)
                                    - (skyColors[paletteIndex][skyColors[paletteIndex].length - 1] >> 16 & 0xff)) >> 8) << 16)
                                    + ((skyColors[paletteIndex][skyColors[paletteIndex].length - 1] >>> 24) + ((((int) (((long) rowIndex << 8) / bandHeight) > 0
                                    ? (int) (((long) rowIndex << 8) / bandHeight) : 0) < 256
                                    ? (int) (((long) rowIndex << 8) / bandHeight) > 0 ? (int) (((long) rowIndex << 8) / bandHeight) : 0 : 256)
                                    * ((skyColors[currentStage][skyColors[currentStage].length - 1] >>> 24) - (skyColors[paletteIndex][skyColors[paletteIndex].length - 1] >>> 24)) >> 8)
                                    << 24));
                            // Rows are painted upward from just above the top of the sky gradient.
                            canvasGfx.fillRect(0, horizon1 - skyHeight - 1 - rowIndex, 240, 1);
                        }
                    }
                }
                if (!GameObject.primary.hasSky()) {
                    // Without sky the area above the horizon is black, except for stage 1's effect
                    // 18, which is drawn over the level colour.
                    if (topIndex != 18) {
                        canvasGfx.setColor(0);
                        canvasGfx.fillRect(0, 0, 240, horizonY);
                    } else {
                        canvasGfx.setColor(levelColors[frameIndex[currentStage]]);
                        canvasGfx.fillRect(0, 0, 240, horizonY);
                        effects[topIndex].drawFrame(canvasGfx, 0, 120, horizon1, 0, 0, 0);
                    }
                } else {
                    // The sky image is anchored at x 120, the middle of the 240-pixel width, on
                    // the horizon row.
                    effects[topIndex].drawFrame(canvasGfx, 0, 120, horizon1, 0, 0, 0);
                    canvasGfx.setColor(levelColors[frameIndex[currentStage]]);
                    // horizon1 was copied from horizonY and neither has changed since, so this
                    // fill has zero height.
                    canvasGfx.fillRect(0, horizon1, 240, horizonY - horizon1);
                }
            } else {
                // With no sky effect, a single level colour fills everything above the horizon.
                canvasGfx.setColor(levelColors[frameIndex[currentStage]]);
                canvasGfx.fillRect(0, 0, 240, horizonY);
            }
            if (bottomIndex > 0) {
                // background layer scrolls with the camera, clamped to the screen edges
                int bgX = ((-cameraX & 0xFF) > 128 ? (-cameraX >> 8) + 1 : -cameraX >> 8) * focalLength / 20000 + screenCenterX;
                int bgHalfWidth = effects[bottomIndex].getFrameWidth(0) / 2;
                // The image is centred on bgX, and these clamps keep it covering both screen
                // edges. With a half width of 200, bgX stays within 40..200. If the image is
                // narrower than the screen, the second clamp wins.
                if (bgX + bgHalfWidth < 240) {
                    bgX = 240 - bgHalfWidth;
                }
                if (bgX - bgHalfWidth > 0) {
                    bgX = bgHalfWidth;
                }
                effects[bottomIndex].drawFrame(canvasGfx, 0, bgX, horizonY, 0, 0, 0);
            }
            // altGround picks the second ground colour of the stage.
            canvasGfx.setColor(altGround ? groundPalettes[currentStage][1] : groundPalettes[currentStage][0]);
            canvasGfx.fillRect(0, horizonY, 240, 320 - horizonY);
            if (groundColors[currentStage] != null && 320 - horizonY > 0) {
                for (int band = 0; band < groundColors[currentStage].length - 1; ++band) {
                    // Ground stops are percentages of the height below the horizon. With the
                    // horizon at 200 and stops 0 and 50, the band spans rows 200 to 260.
                    int yStart = horizonY + groundStops[currentStage][band] * (320 - horizonY) / 100;
                    int yEnd = horizonY + groundStops[currentStage][band + 1] * (320 - horizonY) / 100;
                    // Painted in 3-row strips. The last strip may run up to 2 rows past yEnd, and
                    // the next band paints over that part. Equal yStart and yEnd skip the loop, so
                    // the division never sees zero.
                    for (int y = yStart; y < yEnd; y += 3) {
                        int t = (y - yStart << 8) / (yEnd - yStart);
                        canvasGfx.setColor((groundColors[currentStage][band] & 0xFF) + ((((t > 0) ? t : 0) < 256 ? ((t > 0) ? t : 0) : 256) * ((groundColors[currentStage][band + 1] & 0xFF) - (groundColors[currentStage][band] & 0xFF)) >> 8) + ((groundColors[currentStage][band] >> 8 & 0xFF) + ((((t > 0) ? t : 0) < 256 ? ((t > 0) ? t : 0) : 256) * ((groundColors[currentStage][band + 1] >> 8 & 0xFF) - (groundColors[currentStage][band] >> 8 & 0xFF)) >> 8) << 8) + ((groundColors[currentStage][band] >> 16 & 0xFF) + ((((t > 0) ? t : 0) < 256 ? ((t > 0) ? t : 0) : 256) * ((groundColors[currentStage][band + 1] >> 16 & 0xFF) - (groundColors[currentStage][band] >> 16 & 0xFF)) >> 8) << 16) + ((groundColors[currentStage][band] >>> 24) + ((((t > 0) ? t : 0) < 256 ? ((t > 0) ? t : 0) : 256) * ((groundColors[currentStage][band + 1] >>> 24) - (groundColors[currentStage][band] >>> 24)) >> 8) << 24));
                        canvasGfx.fillRect(0, y, 240, 3);
                    }
                }
            }
            // Timing slot 7 covers the background, and slot 5 covers each kind-0 object.
            stopTiming(7);
            // Objects are drawn from the last index down to 0, so lower indices paint over higher
            // ones.
            for (int spriteIdx = spriteCount - 1; spriteIdx >= 0; spriteIdx--) {
                GameObject obj;
                if ((obj = spriteObjects[spriteIdx]) != null && obj.visible) {
                    switch (obj.kind) {
                        case 0:
                            startTiming(5);
                            // Kind-0 ground pieces are clipped to below the horizon so they never
                            // paint into the sky.
                            canvasGfx.setClip(0, horizonY, 240, 320);
                            if (obj.spriteId >= 0) {
                                obj.drawSprite(canvasGfx, obj.spriteId, 0);
                            } else if ((obj.flags & 8) != 0) {
                                // Culling as used here: bounds[1] and bounds[4] are the y extent
                                // and must lie between one unit ahead and viewRange units ahead.
                                // bounds[0] and bounds[3] are the x extent and must lie within
                                // 3000 units (768000 = 3000 << 8) of the camera.
                                if (obj.bounds[4] - GameCanvas.cameraY >= 256 && obj.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj.bounds[3] - GameCanvas.cameraX >= -768000 && obj.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    // posY is shifted back by halfDepth and restored a few lines
                                    // later. So far depth is taken at the original posY and near
                                    // depth at posY - 2 * halfDepth. Any new exit between the two
                                    // lines would leave the object moved.
                                    obj.posY -= obj.halfDepth;
                                    final int left = (obj.posX - obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj.posX + obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj.posY + obj.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj.posY - obj.halfDepth - GameCanvas.cameraY >> 8;
                                    final int heightBelowCamera = -obj.posZ + GameCanvas.cameraZ >> 8;
                                    obj.posY += obj.halfDepth;
                                    // The far edge must lie in front of the camera to divide by
                                    // it. A near edge behind the camera is clamped to depth 1 so
                                    // the piece still projects.
                                    if (farDepth > 0) {
                                        final int nearDepthSafe = (nearDepth > 0) ? nearDepth : 1;
                                        // Perspective: screen x = x * focalLength / depth +
                                        // screenCenterX, and screen y = (cameraZ - posZ) *
                                        // focalLength / depth + horizonShift. For example, x -50,
                                        // focal 200 and depth 100 give screenCenterX - 100.
                                        final int farLeftX = left * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int farRightX = right * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int nearLeftX = left * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int nearRightX = right * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int farY = heightBelowCamera * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        final int nearY = heightBelowCamera * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
                                        // Equal far and near rows would divide by zero in the edge
                                        // interpolation, so such pieces are skipped.
                                        if (farY != nearY && farY <= 320) {
                                            final int lastY = (nearY < 320) ? nearY : 320;
                                            // Fills the trapezoid row by row, sliding both ends
                                            // linearly from the far edge to the near edge. It
                                            // stops at the near row or the bottom of the screen,
                                            // whichever comes first.
                                            for (int row = 0; row < lastY - farY; ++row) {
                                                screenGraphics.setColor(-9342048);
                                                drawLine(farLeftX - row * (farLeftX - nearLeftX) / (nearY - farY), farY + row, farRightX + row * (nearRightX - farRightX) / (nearY - farY), farY + row);
                                            }
                                        }
                                    }
                                }
                            }
                            else if ((obj.flags & 0x10) != 0x0) {
                                final int shade3 = 2236962;
                                final int shade2 = 1118481;
                                final int shade1 = 4473924;
                                final int shade0 = 526344;
                                if (obj.bounds[4] - GameCanvas.cameraY >= 256 && obj.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj.bounds[3] - GameCanvas.cameraX >= -768000 && obj.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    obj.posY -= obj.halfDepth;
                                    final int left = (obj.posX - obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj.posX + obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj.posY + obj.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj.posY - obj.halfDepth - GameCanvas.cameraY >> 8;
                                    final int heightBelowCamera = -obj.posZ + GameCanvas.cameraZ >> 8;
                                    obj.posY += obj.halfDepth;
                                    if (farDepth > 0) {
                                        final int nearDepthSafe = (nearDepth > 0) ? nearDepth : 1;
                                        final int farLeftX = left * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int farRightX = right * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int nearLeftX = left * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int nearRightX = right * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int farY = heightBelowCamera * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        final int nearY = heightBelowCamera * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
                                        // Projection at the mean of the far and near depths.
                                        // height 10, focal 200, depths 50 and 150 give 4000 / 200
                                        // = 20 plus horizonShift.
                                        final int midY = (heightBelowCamera * GameCanvas.focalLength << 1) / (farDepth + nearDepthSafe) + GameCanvas.horizonShift;
                                        if (farY != nearY && farY <= 320) {
                                            final int[] stops = { farY, midY / 5, midY, nearY };
                                            final int firstRow = (farY < 320) ? farY : 320;
                                            final int lastRow = (nearY < 320) ? nearY : 320;
                                            for (int row = firstRow; row < lastRow; ++row) {
                                                int fromColor;
                                                int toColor;
                                                int segment;
                                                // Picks the pair of neighbouring shades for the
                                                // segment holding this row. Red, green and blue are
                                                // then blended by the row's position inside that
                                                // segment, without alpha.
                                                if (row < stops[1]) {
                                                    fromColor = shade0;
                                                    toColor = shade1;
                                                    segment = 0;
                                                }
                                                else if (row < stops[2]) {
                                                    fromColor = shade1;
                                                    toColor = shade2;
                                                    segment = 1;
                                                }
                                                else {
                                                    fromColor = shade2;
                                                    toColor = shade3;
                                                    segment = 2;
                                                }
                                                final int fromRed = fromColor >> 16 & 0xFF;
                                                final int fromGreen = fromColor >> 8 & 0xFF;
                                                final int fromBlue = fromColor & 0xFF;
                                                final int toRed = toColor >> 16 & 0xFF;
                                                final int toGreen = toColor >> 8 & 0xFF;
                                                final int toBlue = toColor & 0xFF;
                                                final int deltaRed = toRed - fromRed;
                                                final int deltaGreen = toGreen - fromGreen;
                                                final int deltaBlue = toBlue - fromBlue;
                                                final int segmentLength = stops[segment + 1] - stops[segment];
                                                final int segmentPos = row - stops[segment];
                                                final int red = fromRed + deltaRed * segmentPos / segmentLength;
                                                final int green = fromGreen + deltaGreen * segmentPos / segmentLength;
                                                final int blue = fromBlue + deltaBlue * segmentPos / segmentLength;
                                                final int color = (red << 16) + (green << 8) + blue;
                                                screenGraphics.setColor(color);
                                                // farY is at most 320 here, so firstRow equals farY
                                                // and row - firstRow counts rows from the far edge.
                                                drawLine(farLeftX - (row - firstRow) * (farLeftX - nearLeftX) / (nearY - farY), row, farRightX + (row - firstRow) * (nearRightX - farRightX) / (nearY - farY), row);
                                            }
                                        }
                                    }
                                }
                            }
                            else if ((obj.flags & 0x20) != 0x0) {
                                drawObject(obj, 2);
                            }
                            else if ((obj.flags & 0x1) == 0x0) {
                                // Flag 4 hides the road surface but not the shadows below, which
                                // are checked separately.
                                if ((obj.flags & 0x4) == 0x0 && obj.bounds[4] - GameCanvas.cameraY >= 256 && obj.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj.bounds[3] - GameCanvas.cameraX >= -768000 && obj.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    // shape[0] shifts the far edge sideways, shape[1] splits it,
                                    // and shape[2] raises the far end. All three are whole units
                                    // converted to 8-bit fixed point.
                                    final int offsetX = obj.shape[0] << 8;
                                    final int spread = obj.shape[1] << 8;
                                    final int raise = obj.shape[2] << 8;
                                    obj.posY -= obj.halfDepth;
                                    final int farLeftX = obj.posX - obj.halfWidth + offsetX;
                                    final int farRightX = obj.posX + obj.halfWidth + offsetX;
                                    final int nearLeftX = obj.posX - obj.halfWidth;
                                    final int nearRightX = obj.posX + obj.halfWidth;
                                    final int farDepth = obj.posY + obj.halfDepth;
                                    final int nearDepth = obj.posY - obj.halfDepth;
                                    final int farHeight = obj.posZ + raise;
                                    final int nearHeight = obj.posZ;
                                    obj.posY += obj.halfDepth;
                                    boolean drawMarkers;
                                    // Flag 2 draws the centre markers, and flag 0x40 clear
                                    // draws the road from frameImages instead of roadImagesB.
                                    if ((obj.flags & 0x2) != 0x0) {
                                        drawMarkers = true;
                                    }
                                    else {
                                        drawMarkers = false;
                                    }
                                    boolean useFrameImages;
                                    if ((useFrameImages = (obj.flags & 0x40) == 0x0)) {
                                        useFrameImages = true;
                                    }
                                    else {
                                        useFrameImages = false;
                                    }
                                    // Zero spread draws one segment. A positive spread draws two
                                    // copies with the far edge moved left and right by spread.
                                    if (spread == 0) {
                                        drawRoadSegment(canvasGfx, farLeftX, farRightX, nearLeftX, nearRightX, farDepth, nearDepth, farHeight, nearHeight, drawMarkers, useFrameImages);
                                    }
                                    else if (spread > 0) {
                                        drawRoadSegment(canvasGfx, farLeftX - spread, farRightX - spread, nearLeftX, nearRightX, farDepth, nearDepth, farHeight, nearHeight, drawMarkers, useFrameImages);
                                        drawRoadSegment(canvasGfx, farLeftX + spread, farRightX + spread, nearLeftX, nearRightX, farDepth, nearDepth, farHeight, nearHeight, drawMarkers, useFrameImages);
                                    }
                                    else {
                                        // A negative spread narrows the far edge by |spread| on
                                        // each side. It draws two segments whose near edge is cut
                                        // by 2 * |spread|, one on the right and one on the left.
                                        drawRoadSegment(canvasGfx, farLeftX - spread, farRightX + spread, nearLeftX, nearRightX + spread * 2, farDepth, nearDepth, farHeight, nearHeight, drawMarkers, useFrameImages);
                                        drawRoadSegment(canvasGfx, farLeftX - spread, farRightX + spread, nearLeftX - spread * 2, nearRightX, farDepth, nearDepth, farHeight, nearHeight, drawMarkers, useFrameImages);
                                    }
                                }
                                // shadows on both sides of the main object when it is over this segment
                                if (GameObject.receivesShadow(obj) && GameObject.primary.overlaps(obj)) {
                                    // When the stage's roadImageSpriteIds is 15, each shadow is drawn only
                                    // if the point 80 units (20480) to that side lies inside this
                                    // segment's bounds.
                                    if (GameCanvas.roadImageSpriteIds[GameCanvas.currentStage] != 15 || GameObject.containsPoint(GameObject.primary.posX - 20480, GameObject.primary.posY, obj.bounds)) {
                                        // The main object is moved sideways and projected to get
                                        // the shadow's screen row. It is then moved back and
                                        // projected again, so screenX, screenScale and later draws
                                        // use its true position.
                                        GameObject.primary.posX -= 20480;
                                        GameObject.primary.project();
                                        final int shadowY = GameObject.primary.screenY;
                                        GameObject.primary.posX -= -20480;
                                        GameObject.primary.project();
                                        // Sequence 0 of animation 64 is the left shadow and
                                        // sequence 1 the right. Both use the true screen x and the
                                        // shifted row.
                                        GameObject.animations[64].draw(0, GameCanvas.animFrame % GameObject.animations[64].frameCount(0), GameObject.primary.screenScale, GameObject.primary.screenScale, GameObject.primary.screenX, shadowY, GameObject.primary.transform, 0);
                                    }
                                    if (GameCanvas.roadImageSpriteIds[GameCanvas.currentStage] != 15 || GameObject.containsPoint(GameObject.primary.posX + 20480, GameObject.primary.posY, obj.bounds)) {
                                        GameObject.primary.posX += 20480;
                                        GameObject.primary.project();
                                        final int shadowY = GameObject.primary.screenY;
                                        GameObject.primary.posX -= 20480;
                                        GameObject.primary.project();
                                        GameObject.animations[64].draw(1, GameCanvas.animFrame % GameObject.animations[64].frameCount(1), GameObject.primary.screenScale, GameObject.primary.screenScale, GameObject.primary.screenX, shadowY, GameObject.primary.transform, 0);
                                    }
                                }
                            }
                            else if ((obj.flags & 0x2) != 0x0) {
                                if (obj.bounds[4] - GameCanvas.cameraY >= 256 && obj.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj.bounds[3] - GameCanvas.cameraX >= -768000 && obj.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    obj.posY -= obj.halfDepth;
                                    final int left = (obj.posX - obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj.posX + obj.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj.posY + obj.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj.posY - obj.halfDepth - GameCanvas.cameraY >> 8;
                                    final int heightBelowCamera = -obj.posZ + GameCanvas.cameraZ >> 8;
                                    obj.posY += obj.halfDepth;
                                    if (farDepth > 0) {
                                        final int nearDepthSafe = (nearDepth > 0) ? nearDepth : 1;
                                        final int farLeftX = left * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int farRightX = right * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int nearLeftX = left * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int nearRightX = right * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int farY = heightBelowCamera * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        int nearY = heightBelowCamera * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
                                        if (farY != nearY && farY <= 320) {
                                            // Per-row x steps in 8-bit fixed point over the
                                            // unclamped height. They are computed before nearY is
                                            // clamped, so clamping shortens the run without
                                            // changing the slope.
                                            final int leftStep = (nearLeftX - farLeftX << 8) / ((nearY - farY < 0) ? (-(nearY - farY)) : (nearY - farY));
                                            final int rightStep = (nearRightX - farRightX << 8) / ((nearY - farY < 0) ? (-(nearY - farY)) : (nearY - farY));
                                            // A positive clipMargin keeps the last row that much
                                            // inside the top and bottom edges. Otherwise the last
                                            // row is kept within 0..320.
                                            if (GameCanvas.clipMargin > 0) {
                                                if (nearY < GameCanvas.clipMargin) {
                                                    nearY = GameCanvas.clipMargin;
                                                }
                                                if (nearY > 320 - GameCanvas.clipMargin) {
                                                    nearY = 320 - GameCanvas.clipMargin;
                                                }
                                            }
                                            else {
                                                if (nearY < 0) {
                                                    nearY = 0;
                                                }
                                                if (nearY > 320) {
                                                    nearY = 320;
                                                }
                                            }
                                            int leftEdge = farLeftX << 8;
                                            int rightEdge = farRightX << 8;
                                            int row = farY;
                                            // The direction is taken after clamping, so the walk
                                            // from farY always reaches nearY. If the clamp makes
                                            // nearY equal farY, nothing is drawn.
                                            final int rowStep = nearY < farY ? -1 : 1;
                                            // Nothing is drawn unless the far edge is at least one
                                            // pixel wide.
                                            if ((rightEdge - leftEdge >> 8) >= 1) {
                                                while (row != nearY) {
                                                    // Rows whose span lies wholly off the left or right
                                                    // edge are skipped but still advance the edges.
                                                    if ((rightEdge >> 8) > 0 && (leftEdge >> 8) < 240) {
                                                        drawClippedRegion(canvasGfx, null, 0, 0, ((Image)null).getWidth(), 2, 0, leftEdge >> 8, row, 20);
                                                    }
                                                    leftEdge += leftStep;
                                                    rightEdge += rightStep;
                                                    row += rowStep;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                drawObject(obj, 1);
                            }
                            // Restores the full-screen clip so objects of other kinds are not
                            // limited to below the horizon.
                            canvasGfx.setClip(0, 0, 240, 320);
                            stopTiming(5);
                            break;
                        case 1:
                            // For sprite objects, flag 0x10 selects mode 1 of drawSprite.
                            obj.drawSprite(canvasGfx, obj.spriteId, (obj.flags & 0x10) != 0x0 ? 1 : 0);
                            break;
                        case 7:
                            obj.drawKind7(canvasGfx);
                            break;
                        case 8:
                            obj.drawKind8(canvasGfx);
                            break;
                        case 9:
                            obj.drawKind9(canvasGfx);
                            break;
                        case 10:
                            obj.drawKind10(canvasGfx);
                            break;
                        case 11:
                            obj.drawKind11(canvasGfx);
                            break;
                        case 12:
                            obj.drawKind12(canvasGfx);
                            break;
                        case 13:
                            obj.drawKind13();
                            break;
                        case 14:
                            obj.drawKind14(canvasGfx);
                            break;
                        case 20:
                            obj.drawKind20Or25(canvasGfx);
                            break;
                        case 24:
                            obj.drawKind24(canvasGfx);
                            break;
                        case 25:
                            obj.drawKind20Or25(canvasGfx);
                            break;
                        case 60:
                            obj.drawKind60(canvasGfx);
                            break;
                        case 61:
                            obj.drawKind61(canvasGfx);
                            break;
                        case 62:
                            obj.drawKind62();
                            break;
                        case 67:
                            obj.drawKind67(canvasGfx);
                            break;
                        case 68:
                            obj.drawKind68(canvasGfx);
                            break;
                        case 69:
                            obj.drawKind69(canvasGfx);
                            break;
                        case 70:
                            GameObject.drawKind70(canvasGfx);
                            break;
                        case 102:
                            obj.drawKind102(canvasGfx);
                            break;
                        case 104:
                            obj.drawKind104(canvasGfx);
                            break;
                        case 105:
                            obj.drawKind105(canvasGfx);
                            break;
                        case 106:
                        case 107:
                        case 110:
                        case 122:
                        case 123:
                        case 125:
                        case 126:
                        case 129:
                            obj.drawKind106Group(canvasGfx);
                            break;
                        case 108:
                            obj.drawKind108(canvasGfx);
                            break;
                        case 109:
                            obj.drawKind109();
                            break;
                        case 111:
                            obj.drawKind111(canvasGfx);
                            break;
                        case 112:
                            obj.drawKind112(canvasGfx);
                            break;
                        case 113:
                            obj.drawKind113(canvasGfx);
                            break;
                        case 116:
                            obj.drawKind116(canvasGfx);
                            break;
                        case 117:
                            obj.drawKind117(canvasGfx);
                            break;
                        case 118:
                            obj.drawKind118(canvasGfx);
                            break;
                        case 119:
                            obj.drawKind119(canvasGfx);
                            break;
                        case 121:
                            obj.drawKind121(canvasGfx);
                            break;
                        case 124:
                            obj.drawKind124(canvasGfx);
                            break;
                        case 127:
                            obj.drawKind127(canvasGfx);
                            break;
                        case 128:
                            obj.drawKind128(canvasGfx);
                            break;
                        case 150:
                        case 151:
                            obj.drawKind150Group(canvasGfx);
                            break;
                        case 152:
                        case 154:
                        case 155:
                        case 160:
                            obj.drawKind152Group(canvasGfx);
                            break;
                        case 153:
                            obj.drawKind153(canvasGfx);
                            break;
                        case 161:
                            obj.drawKind161(canvasGfx);
                            break;
                    }
                }
            }
            if (4 == currentStage) {
                GameObject.drawStageOverlay(canvasGfx);
                // The stage 4 marker is hidden while global flag 0x400000 is set.
                if ((GameObject.globalFlags & 0x400000) == 0x0 && GameObject.markerVisible) {
                    GameObject.drawStageMarker(canvasGfx);
                }
            }
            // The main object's effect is not drawn during a fade-in.
            if (!fadingIn && GameObject.primary.effectTimer > 0) {
                player.drawEffect(canvasGfx);
            }
            if (dustActive) {
                screenGraphics.setColor(dustColor);
                for (int particle = 0; particle < dustParticles.length; ++particle) {
                    // Passing 64 - angle as the cosine treats 64 as a quarter turn. The >> 8
                    // expects entries scaled by 256. Each particle is a radial line from radius
                    // 120 out to 120 plus its length, around dustCenter.
                    final int cos = sinTable(ANGLE_QUARTER - dustParticles[particle][0]);
                    final int sin = sinTable(dustParticles[particle][0]);
                    drawLine(dustCenter[0] + (sin * 120 >> 8), dustCenter[1] - (cos * 120 >> 8), dustCenter[0] + ((120 + dustParticles[particle][1]) * sin >> 8), dustCenter[1] - ((120 + dustParticles[particle][1]) * cos >> 8));
                }
            }
            if (rainActive) {
                screenGraphics.setColor(16756539);
                // Each grid point is a 2x2 dot.
                for (int point = 0; point < rainDrops.length; ++point) {
                    fillRect(canvasGfx, rainDrops[point][0], rainDrops[point][1], 2, 2);
                }
            }
            // The screen overlay goes on top of the world but under the menu bar, fade bars and
            // flash.
            drawHud(canvasGfx);
            if (qteRunning) {
                switch (overlayState) {
                    case 1: {
                        final int frameCount = GameObject.animations[15].frameCount(overlayFrame);
                        // The animation's x is qteBarX plus half of qteBarLength. For example,
                        // qteBarX 40 and qteBarLength 60 give 70.
                        GameObject.animations[15].draw(overlayFrame, GameCanvas.animFrame % frameCount, 256, 256, GameCanvas.qteBarX + (GameCanvas.qteBarLength << 1) / 4, GameCanvas.overlayY, 0, 0);
                        break;
                    }
                    case 5: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.qteBarX + (GameCanvas.qteBarLength << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.qteBarX - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        // The bar fill is clipped to qteProgress / qteBarLength of 120 pixels. Cursor
                        // 30 of 60 shows 60 pixels. The full clip is restored afterwards so the
                        // fade bars below are not cut.
                        canvasGfx.setClip(GameCanvas.qteBarX - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.qteProgress / (float)GameCanvas.qteBarLength * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.qteBarX - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
                        setClipRect(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 7: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.qteBarX + (GameCanvas.qteBarLength << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.qteBarX - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        canvasGfx.setClip(GameCanvas.qteBarX - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.qteProgress / (float)GameCanvas.qteBarLength * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.qteBarX - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
                        setClipRect(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 8: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.qteBarX + (GameCanvas.qteBarLength << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.qteBarX - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        canvasGfx.setClip(GameCanvas.qteBarX - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.qteProgress / (float)GameCanvas.qteBarLength * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.qteBarX - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
                        setClipRect(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                }
            }
            // fadeDuration is a divisor here, so it must be non-zero whenever fadeLevel is
            // positive.
            if (fadeLevel > 0) {
                canvasGfx.setColor(0);
                if (fadeFromTop) {
                    // Bars close in from the top and bottom edges. With duration 10 and level 4,
                    // each bar is 5 * 320 / 10 / 2 = 80 rows, leaving 160 rows open in the middle.
                    canvasGfx.fillRect(0, 0, 240, (fadeLevel + 1) * 320 / fadeDuration / 2);
                    canvasGfx.fillRect(0, 320 - (fadeLevel + 1) * 320 / fadeDuration / 2, 240, 320);
                }
                else {
                    // Here a higher level opens more of the screen. With duration 10 and level 4,
                    // the top bar is 96 rows and the bottom bar starts at 224, leaving 128 rows
                    // open around the centre.
                    canvasGfx.fillRect(0, 0, 240, (320 - fadeLevel * 320 / fadeDuration) / 2);
                    canvasGfx.fillRect(0, 160 + fadeLevel * 320 / fadeDuration / 2, 240, 320);
                }
            }
            // The counter is decremented before the test, so the white screen appears once, on the
            // frame where it reaches zero, not on every frame while it counts down.
            if (flashFrames > 0 && --flashFrames == 0) {
                canvasGfx.setColor(16777215);
                canvasGfx.fillRect(0, 0, 240, 320);
            }
        }
        // This runs outside the scene block, so the exit notice appears even when effects are not
        // loaded. It covers the whole screen.
        if (exitRequested) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            // Anchor 17 is TOP | HCENTER, so the text is centred on x 120 with its top at row 285.
            fonts[2].drawString(screenGraphics, new StringBuffer().append(getText(40)).append(".").toString(), 120, 285, 17, true);
        }
    }

   // Advances one frame: end-of-stage screens, objects, overlays, camera and weather effects.
   private void updateFrame() {
      // playFrames stops at 11.
      if (playFrames <= 10) {
         ++playFrames;
      }

      checkKeySequence();
      if (blocked) {
         int releasedKey;
         if ((releasedKey = findFirstReleasedKey()) == A_CLEAR) {
            resetKeyStates();
            if (isSpecialStage(currentStage)) {
               // The tables are indexed at currentStage - 8 for these stages, and the larger value
               // is kept as the best.
               if (damageTable[currentStage - 8] > bestTimes[currentStage - 8]) {
                  bestTimes[currentStage - 8] = damageTable[currentStage - 8];
               }

               // Each entry takes two bytes at offset 2*i, so four entries make an 8-byte record.
               byte[] record = new byte[0 + (bestTimes.length << 1)];

               for (int i = 0; i < bestTimes.length; ++i) {
                  writeShort(record, 0 + (i << 1), bestTimes[i]);
               }

               writeRecord("IM2S", record);
               saveOptions();
            }

            saveDefaults();
            playSound(11);
            loadingMode = 2;
            targetScreen = 7;
            changeScreen(5);
            return;
         }

         // Retrying with key 18 is refused on special stages.
         if (releasedKey == A_FIRE && !isSpecialStage(currentStage)) {
            resetKeyStates();
            clearLevelData();
            openArchive("/3");
            // checkpointState >= 0 is passed as the flag. Advancing a stage sets checkpointState to -1, so
            // later reloads pass false.
            loadLevel(0 + currentStage, checkpointState >= 0);
            closeArchive();
            restoreState();
            GameObject.focus.lastKeyRecord = GameObject.focus.savedKeyRecord;
            resetRenderState();
            GameObject.difficulty2 = -1;
            GameObject.bonus2 = 0;
            blocked = false;
            GameObject.paused2 = false;
            playEffect(levelTier(), false);
         }

         // While blocked, nothing else in the frame runs, though checkKeySequence above still
         // does.
         return;
      }

      if (exitRequested) {
         playFrames = 0;
         clearLevelData();
         openArchive("/3");
         loadLevel(0 + currentStage, false);
         closeArchive();
         GameObject.focus.lastKeyRecord = GameObject.focus.savedKeyRecord;
         resetRenderState();
         GameObject.difficulty2 = -1;
         GameObject.bonus2 = 0;
         // startZ is zeroed before saveState, so the stored state starts from 0.
         startZ = 0;
         saveState();
         exitRequested = false;
         forceDraw = false;
         return;
      }

      if (stageCleared) {
         int releasedKey;
         // endTimer counts every frame once stageCleared is set and must pass 23 before keys 18, 11 or 5 are
         // accepted.
         if (++endTimer > 23 && ((releasedKey = findFirstReleasedKey()) == A_FIRE || releasedKey == 11 || releasedKey == A_CENTER)) {
            playSound(9);
            resetKeyStates();
            clearHints();
            inputLocked = false;
            ++currentStage;
            // highestStage only rises; reaching 8 marks the final stage.
            if (highestStage < currentStage && (highestStage = (byte)currentStage) == 8) {
               finalStageReached = true;
            }

            checkpointState = -1;
            saveGame();
            if (bonusRound) {
               advanceStage();
            } else {
               loadingMode = 2;
               targetScreen = 18;
               changeScreen(5);
            }

            stageCleared = false;
            endTimer = 0;
            resetKeyStates();
         }

         return;
      }

      if (fadingIn && GameObject.canJump && clipMargin >= 40 && (isKeyDown(A_CLEAR) || isKeyJustPressed(A_CLEAR))) {
         inputLocked = true;
         playSound(10);
         resetKeyStates();
      }

      // While fadeLevel is above 1, the rest of the frame is skipped. fadeLevel counts up to
      // fadeDuration. A top fade then resets the player and restarts at 1, so a second pass counts
      // up again and ends at 0.
      if (fadeLevel > 0) {
         if (fadeLevel >= fadeDuration) {
            if (fadeFromTop) {
               fadeLevel = 1;
               resetKeyStates();
               GameObject.focus.score = 0;
               GameObject.lightLevel = 0;
               GameObject.dimmed = false;
               GameObject.focus.hits = 0;
               if (GameObject.wide) {
                  setBounds(13312, -68864, 25600);
               } else {
                  setBounds(0, -65536, 39680);
               }

               GameObject.setFlag(0);
               horizonShift = horizonShiftTarget = camHeight;
               focalLengthTarget = 256;
               focalLength = 256;
               GameObject.focus.timer = 0;
               GameObject.focus.kind = 20;
               resetCamera();
               player.setLevel(0);
               GameObject.focus.setSpeed(0);
               GameObject.globalFlags = 0;
               // Values of 1500 or more become 1497: 1600 becomes 1497, while 1499 stays.
               GameObject.capTimer = GameObject.capTimer < 1500 ? GameObject.capTimer : 1497;
               GameObject.focus.stepOnFoot();
               // The position is set after stepOnFoot, so the restart point from startX,
               // startY and startZ overrides any movement stepOnFoot made.
               GameObject.focus.posX = startX;
               GameObject.focus.posY = startY;
               GameObject.focus.posZ = startZ;
               fadeFromTop = false;
            } else {
               fadeLevel = 0;
            }
         } else {
            ++fadeLevel;
         }

         if (fadeLevel > 1) {
            return;
         }
      }

      // Extra simulation steps run inside one call while the fade-in is locked on screen 13. The
      // loop stops only when blocked is set, the screen changes, or the countdown below clears
      // fadingIn or inputLocked.
      do {
         if (isKeyJustPressed(16)) {
            blinkPhase = !blinkPhase;
         }

         // Objects and effects step only outside fast mode and the debug pages. Effects are not
         // culled by distance.
         if (!freeMove && debugPage <= 0) {
            for (int i = 0; i < actorCount; ++i) {
               GameObject obj;
               // Positions step in units of 256, so the shift compares whole units: a gap of 5120
               // is 20. Objects at or behind cameraY always pass. Kind 7 with timer 29 is stepped
               // even when out of range.
               if ((obj = activeObjects[i]) != null && obj.active && (obj.posY - cameraY >> 8 < cullDistance || obj.kind == 7 && obj.timer == 29)) {
                  switch (obj.kind) {
                     case 7:
                        obj.stepPatrol();
                        break;
                     case 8:
                        obj.stepBounce();
                        break;
                     case 9:
                        obj.stepChase();
                        break;
                     case 10:
                        obj.stepJump();
                        break;
                     case 12:
                        obj.stepIdle();
                        break;
                     case 13:
                        obj.stepSpin();
                        break;
                     case 102:
                        obj.stepFall();
                        break;
                     case 104:
                        obj.stepRise();
                        break;
                     case 105:
                        obj.stepSway();
                        break;
                     case 106:
                     case 107:
                     case 110:
                     case 122:
                     case 123:
                     case 125:
                     case 126:
                     case 129:
                        obj.stepHold();
                        break;
                     case 108:
                        obj.stepOrbit();
                        break;
                     case 109:
                        obj.stepDrift();
                        break;
                     case 111:
                        obj.stepShoot();
                        break;
                     case 112:
                        obj.stepSeek();
                        break;
                     case 113:
                        obj.stepFlee();
                        break;
                     case 116:
                        obj.stepTurn();
                        break;
                     case 117:
                        obj.stepWave();
                        break;
                     case 118:
                        obj.stepBlink();
                        break;
                     case 119:
                        obj.stepPulse();
                        break;
                     case 121:
                        obj.stepSpawn();
                        break;
                     case 124:
                        obj.stepSlide();
                        break;
                     case 127:
                        obj.stepRetreat();
                        break;
                     case 128:
                        obj.stepSnap();
                        break;
                     case 150:
                     case 151:
                        obj.stepCharge();
                        break;
                     case 152:
                     case 154:
                     case 155:
                     case 160:
                        obj.stepAim();
                        break;
                     case 153:
                        obj.stepScatter();
                        break;
                     case 161:
                        obj.stepReset();
                        break;
                     default:
                        break;
                  }

                  obj.finishStep();
               } else if (obj != null && (obj.kind == 129 || obj.kind == 106 || obj.kind == 110 || obj.kind == 107 || obj.kind == 122 || obj.kind == 123 || obj.kind == 125 || obj.kind == 126 || obj.kind == 124)) {
                  if (GameObject.lockTarget == obj) {
                     GameObject.lockTarget = null;
                  }

                  if (GameObject.lastAttacker == obj) {
                     GameObject.lastAttacker = null;
                  }
               }
            }

            for (int i = 0; i < effectCount; ++i) {
               if (effectObjects[i] != null && effectObjects[i].active) {
                  switch (effectObjects[i].kind) {
                     case 60:
                        effectObjects[i].stepFlash();
                        break;
                     case 61:
                        effectObjects[i].stepPuff();
                        break;
                     case 62:
                        effectObjects[i].stepTrail();
                        break;
                     case 67:
                        effectObjects[i].stepSpark();
                        break;
                     case 68:
                        effectObjects[i].stepRing();
                        break;
                     case 69:
                        effectObjects[i].stepBurst();
                        break;
                     default:
                        break;
                  }
               }
            }

            GameObject.updateSprites();
            GameObject.clearSprites();
         }

         // During a fade-in these keys are wiped each frame, so no game logic sees them, unless a
         // quick-time event is waiting for them. Key 19, checked above to lock input, is not in the
         // list.
         if (fadingIn && !qteRunning) {
            clearKeyState(A_CENTER);
            clearKeyState(6);
            clearKeyState(7);
            clearKeyState(8);
            clearKeyState(9);
            clearKeyState(10);
            clearKeyState(11);
            clearKeyState(12);
            clearKeyState(13);
            clearKeyState(14);
            clearKeyState(15);
            clearKeyState(16);
            clearKeyState(A_LEFT);
            clearKeyState(A_RIGHT);
            clearKeyState(A_UP);
            clearKeyState(A_DOWN);
            clearKeyState(17);
            clearKeyState(A_FIRE);
         }

         updateHoldCount((byte)5);
         updateHoldCount((byte)11);
         if (qteRunning) {
            switch (overlayState) {
               case 1:
                  if (!isKeyJustPressed(8) && !isKeyJustPressed(A_UP)) {
                     if (qteProgress >= qteBarLength) {
                        qteProgress = qteBarLength;
                        qteSucceeded = false;
                        qteRunning = false;
                        overlayState = -1;
                     } else {
                        // qteProgressFixed carries 8 fraction bits and the cursor is its whole part, so
                        // a qteSpeed of 512 moves two units per frame.
                        qteProgress = (qteProgressFixed += qteSpeed) >> 8;
                     }
                  } else if (qteProgress >= qteWindowStart && qteProgress <= qteWindowEnd) {
                     qteSucceeded = true;
                     qteRunning = false;
                     overlayState = -1;
                  } else {
                     qteSucceeded = false;
                     qteRunning = false;
                     overlayState = -1;
                  }
                  break;
               case 5:
               case 7:
               case 8:
                  {
                     int primaryKey;
                     int altKey;
                     // Pattern 5 and any unlisted value use keys 11 and 5.
                     switch (inputPattern) {
                        case 0:
                           primaryKey = 6;
                           altKey = 6;
                           break;
                        case 1:
                           primaryKey = 7;
                           altKey = 7;
                           break;
                        case 2:
                           primaryKey = 8;
                           altKey = 1;
                           break;
                        case 3:
                           primaryKey = 9;
                           altKey = 9;
                           break;
                        case 4:
                           primaryKey = 10;
                           altKey = 3;
                           break;
                        case 6:
                           primaryKey = 12;
                           altKey = 4;
                           break;
                        case 7:
                           primaryKey = 13;
                           altKey = 13;
                           break;
                        case 8:
                           primaryKey = 14;
                           altKey = 2;
                           break;
                        case 9:
                           primaryKey = 15;
                           altKey = 15;
                           break;
                        default:
                           primaryKey = 11;
                           altKey = 5;
                           break;
                     }

                     // Each press of either key adds qteSpeed, and every frame without one drains
                     // qteDrain. Reaching 0 fails; reaching qteBarLength succeeds.
                     if (!isKeyJustPressed(primaryKey) && !isKeyJustPressed(altKey)) {
                        qteProgressFixed -= qteDrain;
                     } else {
                        qteProgressFixed += qteSpeed;
                     }

                     qteProgress = qteProgressFixed >> 8;
                     if (7 == overlayState) {
                        // Overlay 7 caps progress by distance: half of qteBarLength plus a share for
                        // GameObject.distanceCovered over maxDistance, which must not be zero.
                        // Example: height 100 and distance 30 of 60 give 75.
                        int limit = qteBarLength / 2 + GameObject.distanceCovered * (qteBarLength / 2) / maxDistance;
                        if (limit > qteBarLength) {
                           limit = qteBarLength;
                        }

                        if (qteProgress > limit) {
                           qteProgress = limit;
                           qteProgressFixed = limit << 8;
                        }
                     }

                     if (qteProgress <= 0) {
                        qteProgress = 0;
                        qteSucceeded = false;
                        qteRunning = false;
                        overlayState = -1;
                     } else if (qteProgress >= qteBarLength) {
                        qteProgress = qteBarLength;
                        qteSucceeded = true;
                        qteRunning = false;
                        overlayState = -1;
                     } else if (overlayState == 8 && qteTimer > 0 && --qteTimer == 0) {
                        qteProgress = 0;
                        qteSucceeded = false;
                        qteRunning = false;
                        overlayState = -1;
                     }
                     break;
                  }
               default:
                  break;
            }
         }

         switch (GameObject.focus.kind) {
            case 20:
               GameObject.focus.stepOnFoot();
               break;
            case 24:
               GameObject.focus.stepVehicle();
               break;
            case 25:
               GameObject.focus.stepFlying();
               break;
            default:
               break;
         }

         player.updateAll();
         sortSprites();
         if (cameraDirty) {
            cameraDirty = false;
         }

         int skipFollow;
         if (debugPage == 1) {
            if (isKeyDown(8)) {
               camZ += 256;
            }

            if (isKeyDown(14)) {
               camZ -= 256;
            }

            if (isKeyDown(7)) {
               camX -= 256;
            }

            if (isKeyDown(9)) {
               camX += 256;
            }

            if (isKeyDown(10)) {
               camY -= 256;
            }

            if (isKeyDown(12)) {
               camY += 256;
            }

            if (isKeyDown(13)) {
               --focalLength;
            }

            if (isKeyDown(15)) {
               ++focalLength;
            }

            if (isKeyDown(A_DOWN)) {
               ++camHeight;
            }

            if (isKeyDown(A_UP)) {
               --camHeight;
            }

            // focalLength and focalLengthTarget return to 256 every frame on this page. A turnFrames of 1
            // makes horizonShift reach camHeight in one step of the follow block below, which
            // still runs.
            turnFrames = 0;
            focalLength = 256;
            focalLengthTarget = 256;
            resetCamera();
            focalLengthTarget = 256;
            horizonShiftTarget = camHeight;
            turnFrames = 0;
            if (0 < 1) {
               turnFrames = 1;
            }

            skipFollow = 0;
         } else if (debugPage == 2) {
            if (isKeyDown(A_LEFT)) {
               camRot -= 256;
            }

            if (isKeyDown(A_RIGHT)) {
               camRot += 256;
            }

            int scrolledX = GameObject.focus.posX + baseX + camX + clampScroll();
            // steerAngle moves toward camRot by 256 per frame.
            if (steerAngle < camRot) {
               steerAngle += 256;
            }

            if (steerAngle > camRot) {
               steerAngle -= 256;
            }

            // Steering shifts the view sideways. Example: steerAngle 256, camY 2560 and
            // focalLength 256 add 120 to X and move screenCenterX from 120 to 108.
            int steeredX = scrolledX + (steerAngle * 12 * camY / focalLength >> 8);
            screenCenterX = 120 - (steerAngle * 12 >> 8);
            cameraX = steeredX;
            // cameraX is set directly here, so the follow block is skipped.
            skipFollow = 1;
         } else {
            skipFollow = 0;
         }

         followCamera: {
            if (skipFollow == 0) {
               // resetCountdown only counts down while easeFrames is zero.
               if (resetCountdown > 0 && easeFrames == 0 && --resetCountdown == 0) {
                  resetCamera();
               }

               int targetX;
               int targetY;
               int targetZ;
               if (followTarget != null) {
                  targetX = followTarget.posX + baseX + camX;
                  targetY = followTarget.posY + baseY + camY;
                  targetZ = followTarget.posZ + baseZ + camZ;
                  // Only the focused object adds scroll, view offsets and steering.
                  if (followTarget == GameObject.focus) {
                     int shiftedX = targetX + clampScroll() - GameObject.viewOffsetX;
                     targetZ += GameObject.viewOffsetZ;
                     if (steerAngle < camRot) {
                        steerAngle += 256;
                     }

                     if (steerAngle > camRot) {
                        steerAngle -= 256;
                     }

                     targetX = shiftedX + (steerAngle * 12 * camY / focalLength >> 8);
                     screenCenterX = 120 - (steerAngle * 12 >> 8);
                  }
               } else {
                  // With no followTarget and a negative followIndex, the whole follow block is skipped,
                  // including shake, zoom easing and the lastX..lastZ update.
                  if (followIndex < 0) {
                     break followCamera;
                  }

                  targetX = recordX[followIndex] + baseX + camX;
                  targetY = recordY[followIndex] + baseY + camY;
                  targetZ = recordZ[followIndex] + baseZ + camZ;
               }

               switch (cameraMode) {
                  case 0:
                     if (easeFrames > 0 && followTarget == null) {
                        // The remaining distance is divided by easeFrames frames. Example: 300 with
                        // easeFrames 3 moves 100 per frame and lands exactly on the last step. Integer
                        // division rounds toward zero before then.
                        cameraX += (targetX - cameraX) / easeFrames;
                        cameraY += (targetY - cameraY) / easeFrames;
                        cameraZ += (targetZ - cameraZ) / easeFrames;
                        --easeFrames;
                        break;
                     }

                     cameraX = targetX;
                     cameraY = targetY;
                     cameraZ = targetZ;
                     break;
                  case 1:
                     {
                        // Easing takes priority; the spring runs only once easeFrames is zero.
                        if (easeFrames > 0) {
                           cameraX += (targetX - cameraX) / easeFrames;
                           cameraY += (targetY - cameraY) / easeFrames;
                           cameraZ += (targetZ - cameraZ) / easeFrames;
                           --easeFrames;
                           break;
                        }

                        // Spring-like follow: the velocity is pulled towards the target's motion.
                        cameraX += velocityX;
                        cameraY += velocityY;
                        cameraZ += velocityZ;
                        // The error is the camera velocity minus how far the target moved since
                        // last frame. lastX..lastZ must be written at the end of every followed
                        // frame, or the next error is wrong.
                        int errX = velocityX - (targetX - lastX);
                        int errY = velocityY - (targetY - lastY);
                        int errZ = velocityZ - (targetZ - lastZ);
                        int accelX;
                        // The error is projected four frames ahead (err << 2). If the projection
                        // is still on the same side of the target, the camera speeds up by a
                        // quarter of the remaining distance (<< 6 >> 8 is 64/256). Otherwise it
                        // brakes by a quarter of the velocity error. Example: a target 400 ahead
                        // gives accelX 100.
                        if ((targetX - (cameraX + (errX << 2)) < 0 ? -1 : 1) == (targetX - cameraX < 0 ? -1 : 1)) {
                           accelX = targetX - cameraX << 6 >> 8;
                        } else {
                           accelX = -(errX << 6 >> 8);
                        }

                        int accelY;
                        if ((targetY - (cameraY + (errY << 2)) < 0 ? -1 : 1) == (targetY - cameraY < 0 ? -1 : 1)) {
                           accelY = targetY - cameraY << 6 >> 8;
                        } else {
                           accelY = -(errY << 6 >> 8);
                        }

                        int accelZ;
                        if ((targetZ - (cameraZ + (errZ << 2)) < 0 ? -1 : 1) == (targetZ - cameraZ < 0 ? -1 : 1)) {
                           accelZ = targetZ - cameraZ << 6 >> 8;
                        } else {
                           accelZ = -(errZ << 6 >> 8);
                        }

                        velocityX += accelX;
                        velocityY += accelY;
                        velocityZ += accelZ;
                        break;
                     }
                  // X keeps drifting by the last velocityX while Y and Z snap to the target.
                  case 2:
                     cameraX += velocityX;
                     cameraY = targetY;
                     cameraZ = targetZ;
                     break;
                  default:
                     break;
               }

               // Flag 0x400000 zeroes the shake amplitude and cuts the remaining shake to at most
               // 10 frames.
               if (GameObject.focus != null && (GameObject.globalFlags & 0x400000) != 0) {
                  shakeAmplitude = 0;
                  if (shakeFrames > 10) {
                     shakeFrames = 10;
                  }
               }

               // Camera shake
               if (shakeFrames >= 0) {
                  cameraX -= swayX;
                  cameraY = cameraY;
                  cameraZ -= swayZ;
                  if (shakeFrames > 0) {
                     swayX = randomInRange(-shakeAmplitude, shakeAmplitude);
                     swayZ = randomInRange(-shakeAmplitude, shakeAmplitude);
                     cameraX += swayX;
                     cameraZ += swayZ;
                  } else {
                     swayX = 0;
                     swayY = 0;
                     swayZ = 0;
                  }

                  --shakeFrames;
               }

               // focalLength and horizonShift ease toward focalLengthTarget and horizonShiftTarget over turnFrames
               // frames, using the same division scheme as the camera easing.
               if (turnFrames > 0) {
                  focalLength += (focalLengthTarget - focalLength) / turnFrames;
                  horizonShift += (horizonShiftTarget - horizonShift) / turnFrames;
                  --turnFrames;
               }

               // Brightness grows linearly with focal length: 256 at focal 256, 512 at focal 1792.
               rangeScale = 256 + (focalLength - 256 << 8) / 1536;
               lastX = targetX;
               lastY = targetY;
               lastZ = targetZ;
            }
         }

         updateReleaseCount((byte)1);
         updateReleaseCount((byte)8);
         updateReleaseCount((byte)3);
         updateReleaseCount((byte)10);
         updateReleaseCount((byte)4);
         updateReleaseCount((byte)12);
         // This is the exit for the loop above. Once flagCountA reaches zero during a fade-in with
         // GameObject.rankB negative, fadingIn and inputLocked clear. If rankB is not negative,
         // the lock stays.
         if (flagCountA > 0) {
            --flagCountA;
            if (fadingIn && flagCountA == 0 && GameObject.rankB < 0) {
               fadingIn = false;
               inputLocked = false;
            }
         }

         // Dust particles are re-randomised every frame, not moved.
         dustActive = GameObject.focus != null && (GameObject.focus.kind == 24 && GameObject.focus.forwardSpeed >= 7680 || GameObject.focus.kind == 20 && GameObject.focus.timer == 80);
         if (dustActive) {
            for (int i = 0; i < dustParticles.length; ++i) {
               dustParticles[i][0] = randomInRange(0, angleResolution);
               dustParticles[i][1] = randomInRange(0, 80);
            }
         }

         // Rain runs only on stages 2 and 3. Focus timers 79 and 80 are excluded, so rain does not
         // overlap the dust started at timer 80.
         rainActive = (currentStage == 2 || currentStage == 3) && GameObject.focus != null && GameObject.focus.kind == 20 && GameObject.focus.mode != 12 && GameObject.focus.timer != 80 && GameObject.focus.timer != 79;
         if (rainActive) {
            for (int i = 0; i < rainDrops.length; ++i) {
               // A slot whose start is (0,0) counts as free, so a drop spawned there is replaced
               // the next frame.
               if (rainDrops[i][4] == 0 && rainDrops[i][5] == 0) {
                  rainDrops[i][0] = rainDrops[i][4] = randomInRange(0, 240);
                  rainDrops[i][1] = rainDrops[i][5] = randomInRange(0, 320);
                  rainDrops[i][2] = randomInRange(35, 40);
                  rainDrops[i][3] = rainColor;
                  // The sway amplitude is at most 40 and never carries a drop past 320. Example: a
                  // start y of 300 allows 20.
                  rainDrops[i][6] = randomInRange(0, 320 - rainDrops[i][5] > 40 ? 40 : 320 - rainDrops[i][5]);
                  // X travel is at least the width left to 240, so the drop leaves the area. The
                  // step count is travel over the 6 moved per frame, kept at least 1 because it is
                  // a divisor.
                  rainDrops[i][7] = randomInRange(240 - rainDrops[i][4], 240);
                  rainDrops[i][8] = rainDrops[i][7] / 6;
                  if (rainDrops[i][8] <= 0) {
                     rainDrops[i][8] = 1;
                  }

                  rainDrops[i][9] = 0;
               }

               if (rainDrops[i][4] != 0 || rainDrops[i][5] != 0) {
                  int x = rainDrops[i][0];
                  int y = rainDrops[i][1];
                  // Leaving the 240 by 320 area frees the slot.
                  if (x >= 0 && x <= 240 && y >= 0 && y <= 320) {
                     rainDrops[i][0] += 6;
                     rainDrops[i][9]++;
                     // The argument runs from 64 down toward 0 as the step count reaches its
                     // limit; step 3 of 6 gives 32. The result is used as a factor over 256, so
                     // 256 gives the full amplitude.
                     int wave = sinTable(ANGLE_QUARTER - ANGLE_QUARTER * rainDrops[i][9] / rainDrops[i][8]);
                     rainDrops[i][1] = rainDrops[i][5] + (wave * rainDrops[i][6] >> 8);
                     // Slot [3] starts at rainColor and ramps by rainSpeed up to rainMaxSpeed.
                     if (rainDrops[i][3] < rainMaxSpeed) {
                        rainDrops[i][3] += rainSpeed;
                     } else if (rainDrops[i][3] > rainMaxSpeed) {
                        rainDrops[i][3] = rainMaxSpeed;
                     }
                  } else {
                     rainDrops[i][0] = rainDrops[i][4] = rainDrops[i][1] = rainDrops[i][5] = 0;
                  }
               }
            }
         }
      } while (!blocked && fadingIn && inputLocked && currentScreen == 13);
   }

    private static void advanceStage() {
        if (currentStage > 7) {
            currentStage = 0;
            canContinue = true;
            loadingMode = 2;
			targetScreen = 14;
        } else if (highestStage > 7 || currentStage == 4 || currentStage == 5 || currentStage == 6 || currentStage == 7) {
            loadingMode = 2;
            targetScreen = 21;
        } else if (currentStage == 0 || currentStage == 1 || currentStage == 2) {
			if (currentScreen == 13){
				resetLevel();
			}
			targetScreen = 13;
            loadingMode = 1;
            bonusRound = false;
        } else if (currentStage == 3) {
			if (currentScreen == 13){
				resetLevel();
			}
			targetScreen = 13;
            loadingMode = 1;
            bonusRound = true;
        }
		changeScreen(5);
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

	private static int[][] combineQuadrants(int[] topLeft, int[] topRight, int[] bottomLeft, int[] bottomRight) {
		int n = topLeft.length;
		// integer square root of n via the lookup table
		int sqrtN = n >= (1 << 16) ? (n >= (1 << 24) ? (n >= (1 << 28) ? (n >= (1 << 30) ? sqrtTable[n >> 24] << 8 : sqrtTable[n >> 22] << 7) : (n >= (1 << 26) ? sqrtTable[n >> 20] << 6 : sqrtTable[n >> 18] << 5)) : (n >= (1 << 20) ? (n >= (1 << 22) ? sqrtTable[n >> 16] << 4 : sqrtTable[n >> 14] << 3) : (n >= (1 << 18) ? sqrtTable[n >> 12] << 2 : sqrtTable[n >> 10] << 1))) : (n >= (1 << 8) ? (n >= (1 << 12) ? (n >= (1 << 14) ? sqrtTable[n >> 8] : sqrtTable[n >> 6] >> 1) : (n >= (1 << 10) ? sqrtTable[n >> 4] >> 2 : sqrtTable[n >> 2] >> 3)) : (n >= 0 ? sqrtTable[n] >> 4 : 0));
		// The result is square with side 2*sqrtN: topLeft is top-left, topRight top-right, bottomLeft bottom-left and
		// bottomRight bottom-right.
		int[][] result = new int[sqrtN << 1][sqrtN << 1];
		// Unless every array has the same length and that length is a perfect square, the grid is
		// returned all zeros. With sqrtN 4, topRight[5] (row 1, col 1) lands at result[1][5].
		if (sqrtN * sqrtN == topLeft.length && topLeft.length == topRight.length && topRight.length == bottomLeft.length && bottomLeft.length == bottomRight.length) {
			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i][j] = topLeft[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i][j + sqrtN] = topRight[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i + sqrtN][j] = bottomLeft[i * sqrtN + j];
				}
			}

			for (int i = 0; i < sqrtN; i++) {
				for (int j = 0; j < sqrtN; j++) {
					result[i + sqrtN][j + sqrtN] = bottomRight[i * sqrtN + j];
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
			int j = randomInRange(0, shuffled.length);
			shuffled[i] = shuffled[j];
			shuffled[j] = t;
		}

		return shuffled;
	}

	private static void drawGame(Graphics gfx) {
		sprites[54].drawFrame(gfx, 16, 120, 160, 3, 0, 0);
		sprites[54].drawFrame(gfx, 18, 120, pageY, 3, 0, 0);
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				// Stepping by cellWidth-3 overlaps neighbouring cells by 3 pixels.
				sprites[54].drawFrame(gfx, board[row][col], boardX + col * (cellWidth - 3) + 11, boardY + row * (cellHeight - 3) + 11, 0, 0,
						0);
			}
		}
		sprites[56].drawAnimFrame(gfx, 3, screenFrames % 18, cursorX + boardX, cursorY + boardY, 0, 0, 0);
		String str = formatMessage(getText(228), new String[] {
			String.valueOf(energy)
		});
		fonts[2].drawString(gfx, str, 120, textY, 33, true);
		sprites[54].drawFrame(gfx, 17, barX, barY, 0, 0, 0);
		gfx.setColor(16711680);
		// Multiplying before dividing keeps precision: 100*3/4 gives 75. A zero barDenominator
		// throws ArithmeticException.
		gfx.fillRect(barLeft, barTop, barWidth * barNumerator / barDenominator, barHeight);
		setFontPalette(1, 0);
		String cstr = getText(217);
		promptGlyphs = fonts[1].layoutText(cstr, 220, false);
		fonts[1].drawText(gfx, cstr, promptGlyphs, 120, textBaseY, 0, 999, 17, -1);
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
    private static void releasePuzzleSprites() {
		puzzleLoaded = false;
		sprites[54] = null;
		sprites[56] = null;
	}

    /**
     * The returned index is the append position before sorting, so it may no longer point at this
     * sprite. There is no capacity check on spriteObjects.
     */
    private static int addSprite(GameObject sprite) {
        spriteObjects[spriteCount++] = sprite;
        sortSprites();
        return spriteCount - 1;
    }

    /**
     * Removes the first entry identical to the argument and shifts the tail down, keeping depth
     * order. Does nothing if the sprite is absent.
     */
    private static void removeSprite(GameObject sprite)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            if (spriteObjects[i] != sprite)
            {
                continue;
            }

            System.arraycopy(spriteObjects, i + 1, spriteObjects, i, spriteCount - i - 1);
            spriteCount--;
            spriteObjects[spriteCount] = null;
            return;
        }
    }

    /**
     * Reuses the lowest null slot below actorCount and only grows actorCount when there is no
     * hole. Removal nulls slots instead of shifting, so returned indices stay valid. There is no
     * capacity check.
     */
    static int addActor(GameObject actor)
    {
        int index;
        for (index = 0; index < actorCount && activeObjects[index] != null; index++);

        activeObjects[index] = actor;

        if (index == GameCanvas.actorCount)
        {
            actorCount++;
        }

        addSprite(actor);
        return index;
    }

    static void removeActor(GameObject actor)
    {
        if (actor.levelRecord >= 0)
        {
            // Clears bit 4 of this actor's recordAttributes entry. A negative levelRecord means there is
            // none.
            recordAttributes[actor.levelRecord] &= ~4;
        }

        GameObject.releaseHandle(actor.handle);
        int index;
        for (index = 0; index < actorCount; index++)
        {
            if (activeObjects[index] == actor)
            {
                activeObjects[index] = null;
                break;
            }
        }

        // Trailing nulls are trimmed so actorCount stays one past the last live actor. Holes in
        // the middle remain.
        while (actorCount > 0 && activeObjects[actorCount - 1] == null)
        {
            actorCount--;
        }

        removeSprite(actor);
    }

    static boolean addEffect(GameObject effect)
    {
        int index;
        for (index = 0; index < effectCount && effectObjects[index] != null; index++);

        // The limit of 150 only stops appending; a freed hole is always reused. On false, the
        // effect is not added to the sprite list either.
        if (index == effectCount && effectCount >= 150)
        {
            return false;
        }

        effectObjects[index] = effect;

        if (index == GameCanvas.effectCount)
        {
            effectCount++;
        }

        addSprite(effect);
        return true;
    }

    static void removeEffect(GameObject effect)
    {
        int index;
        for (index = 0; index < effectCount; index++)
        {
            if (effectObjects[index] == effect)
            {
                effectObjects[index] = null;
                break;
            }
        }

        while (effectCount > 0 && effectObjects[effectCount - 1] == null)
        {
            effectCount--;
        }

        removeSprite(effect);
    }

    // Cocktail sort by depth; equal depths are ordered by horizontal distance from the camera target.
    private static void sortSprites()
    {
        int i, swapped;

        // Orders by ascending posY. Ties put the sprite nearer cameraTarget's posX first, and the
        // tie rule is skipped when cameraTarget is null. The strict > leaves equal keys in place,
        // and a pass without swaps ends the sort early.
        do
        {
            swapped = 0;
            for (i = spriteCount - 2; i >= 0; i--)
            {
                if (spriteObjects[i].posY > spriteObjects[i + 1].posY || spriteObjects[i].posY == spriteObjects[i + 1].posY && GameObject.cameraTarget != null && (spriteObjects[i].posX
                        - GameObject.cameraTarget.posX < 0 ? -(spriteObjects[i].posX - GameObject.cameraTarget.posX) : spriteObjects[i].posX - GameObject.cameraTarget.posX) > (spriteObjects[i + 1].posX
                        - GameObject.cameraTarget.posX < 0 ? -(spriteObjects[i + 1].posX - GameObject.cameraTarget.posX) : spriteObjects[i + 1].posX - GameObject.cameraTarget.posX))
                {
                    GameObject temp = spriteObjects[i];
                    spriteObjects[i] = spriteObjects[i + 1];
                    spriteObjects[i + 1] = temp;

                    swapped = 1;
                }
            }

            if (swapped == 0)
            {
                return;
            }

            swapped = 0;
            for (i = 0; i < spriteCount - 1; i++)
            {
                if (spriteObjects[i].posY > spriteObjects[i + 1].posY || spriteObjects[i].posY == spriteObjects[i + 1].posY && GameObject.cameraTarget != null && (spriteObjects[i].posX
                        - GameObject.cameraTarget.posX < 0 ? -(spriteObjects[i].posX - GameObject.cameraTarget.posX) : spriteObjects[i].posX - GameObject.cameraTarget.posX) > (spriteObjects[i + 1].posX
                        - GameObject.cameraTarget.posX < 0 ? -(spriteObjects[i + 1].posX - GameObject.cameraTarget.posX) : spriteObjects[i + 1].posX - GameObject.cameraTarget.posX))
                {
                    GameObject temp = spriteObjects[i];
                    spriteObjects[i] = spriteObjects[i + 1];
                    spriteObjects[i + 1] = temp;

                    swapped = 1;
                }
            }
        } while (swapped != 0);
    }

    static int getCurrentOffset()
    {
        return levelColors[frameIndex[currentStage]];
    }

    private static int getHighlightColor(boolean highlight)
    {
        if (highlight)
        {
            int color = 0xA8C9D0;

            switch (currentStage)
            {
                case 2:
                    color = 0xFF66CCFF;
            }
            return color;
        }
        return 0xA8C9D0;
    }

    static void setTarget(GameObject target, int duration)
    {
        followTarget = target;
        // A followIndex of -1 marks that followTarget, not an index, is followed. The setTargetIndex
        // variants clear followTarget instead.
        followIndex = -1;
        easeFrames = duration;
        baseX = baseY = baseZ = 0;
    }

    static void setTargetWithOffsets(GameObject target, int duration, int x, int y, int z)
    {
        followTarget = target;
        followIndex = -1;
        easeFrames = duration;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    static void setTargetIndex(int index, int duration, int x, int y, int z)
    {
        followIndex = index;
        followTarget = null;
        easeFrames = duration;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    static void setTargetIndexAlt(int index, int duration, int resetCount, int x, int y, int z)
    {
        followIndex = index;
        followTarget = null;
        easeFrames = duration;
        resetCountdown = resetCount;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    /**
     * GameObject.cameraTarget must be non-null. The camera's Y follows the target's posY and its Z
     * follows posZ. lastX, lastY and lastZ are seeded equal to the camera position.
     */
    static void resetCamera()
    {
        followTarget = GameObject.cameraTarget;
        followIndex = -1;
        baseX = baseY = baseZ = 0;
        resetCountdown = easeFrames = 0;
        steerAngle = camRot = velocityX = velocityY = velocityZ = 0;
        screenCenterX = 120;
        lastX = cameraX = followTarget.posX + camX;
        lastY = cameraY = followTarget.posY + camY;
        lastZ = cameraZ = followTarget.posZ + camZ;
        scrollPos = 0;
    }

    static void setShake(int duration, int level)
    {
        // A new flash is ignored while one is running at the same or a higher level. Levels are
        // stored << 8, so level 3 is kept as 768.
        if (shakeAmplitude >> 8 >= level && shakeFrames > 0)
        {
            return;
        }

        shakeFrames = duration;
        shakeAmplitude = level << 8;
    }

    static void setCameraShift(int value)
    {
        velocityX = value;
        setMode(2);
    }

    static void setMode(int mode)
    {
        switch (mode)
        {
            case 0:
                resetCamera();
                break;
            case 1:
                // Mode 1 snaps the camera to followTarget, which must be non-null; setTargetIndex leaves
                // it null. Modes other than 0 and 1 only record the number.
                lastX = cameraX = followTarget.posX + camX;
                lastY = cameraY = followTarget.posY + camY;
                lastZ = cameraZ = followTarget.posZ + camZ;
                break;
        }
        cameraMode = mode;
    }

    private static int clampScroll()
    {
        // Keeps scrollPos in [-(camX << 1), 0]. With camX 50, the range is -100..0.
        if (scrollPos < -camX << 1)
        {
            scrollPos = -camX << 1;
        }
        else if (scrollPos > 0)
        {
            scrollPos = 0;
        }

        return scrollPos;
    }

    static void setBounds(int x, int y, int z)
    {
        camX = x;
        camY = y;
        camZ = z;
        scrollPos = 0;

        // Changing bounds restarts scrolling and retargets cameraTarget with easeFrames set to 5.
        setTarget(GameObject.cameraTarget, 5);
    }

    /**
     * Builds one image per size 4, 12, 20, … up to maxSize. Each image is size / 2 pixels wide and
     * 2 rows tall, so images needs (maxSize - 4) / 8 + 1 slots. frameBuffer must hold at least
     * size ints.
     */
    private static void buildGradientImages(int[] source, Image[] images, int slot, int maxSize, int tint, int fadeBase, int fadeTop, int extra)
    {
        int imageIndex = 0;
        for (int size = 4; size <= maxSize; size += 8)
        {
            int fade = 0;
            int tintColor = 0;
            if (size < fadeTop)
            {
                // The tint weight is (fadeTop - size) * 256 / (fadeTop - fadeBase), capped at 255.
                // With fadeTop 100, fadeBase 20 and size 60, that gives 128. Sizes at or above
                // fadeTop get no tint.
                if ((fade = (fadeTop - size << 8) / (fadeTop - fadeBase)) > 255)
                {
                    fade = 255;
                }
                tintColor = tint;
            }

            // The starting source row depends on size and is kept in 0..15. The second output row
            // reads the next source row, wrapping past 15.
            int startRow = (256000 / size) * 15 / 50 % 16;
            int[] pixels = GameCanvas.frameBuffer;
            int halfSize = size >> 1;
            // 8.8 fixed-point step through a 148-pixel source row
            int step = 37888 / halfSize;
            for (int row = 0; row < 2; row++)
            {
                int wrapped;
                for (wrapped = startRow + row; wrapped >= 16; wrapped -= 16);

                int pos = wrapped * 148 << 8;
                int offset = row * halfSize;

                for (int col = 0; col < halfSize; col++)
                {
                    int sample;
                    int r;
                    int g;
                    int b;
                    sample = source[pos >> 8];

                    // Interpolation with the next pixel is skipped on the last pixel of a
                    // 148-pixel row so it never reads into the following row.
                    if (((pos >> 8) + 1) % 148 != 0)
                    {
                        sample = blendColors(source[(pos >> 8) + 1], sample, pos & 0xFF);
                    }

                    int blended;
                    r = (blended = blendColors(tintColor, sample, fade)) >> 16 & 0xFF;
                    g = blended >> 8 & 0xFF;
                    b = blended & 0xFF;

                    // A per-pixel random brightness of at least range 0..1 is added to each
                    // channel, saturating at 255.
                    int shade = randomInRange(0, halfSize * 15 / 750 > 1 ? halfSize * 15 / 750 : 1);
                    r = 255 < r + shade ? 255 : r + shade;
                    g = 255 < g + shade ? 255 : g + shade;
                    b = 255 < b + shade ? 255 : b + shade;
                    pixels[offset + col] = (r << 16) + (g << 8) + b;

                    pos += step;
                }
            }

            images[imageIndex] = Image.createRGBImage(frameBuffer, size >> 1, 2, false);
            imageIndex++;
        }
    }

    /**
     * A weight of 0..256 moves the result from colorB to colorA. At the extremes the input is
     * returned as is, alpha included; otherwise alpha is forced to 0xFF. 0xFF0000 and 0x0000FF at
     * 128 give 0xFF7F007F.
     */
    static final int blendColors(int colorA, int colorB, int weight) {
        int mask = 0xFF0000;
        int result = 0xFF000000;
        if (weight <= 0) {
            return colorB;
        }

        if (weight >= 256) {
            return colorA;
        }

        while (mask > 0) {
            // The red product can wrap past int range and the >> sign-extends, but the mask keeps
            // only bits 16..23, which are unaffected.
            result |= (colorA & mask) * weight + (colorB & mask)
                    * (256 - weight) >> 8 & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * drawRoadSegment reads frameImages or roadImagesB, so these must be rebuilt before any
     * further road drawing.
     */
    private static void releaseImages()
    {
        frameImages = null;
        roadImagesB = null;
        iconImages = null;
    }

    /**
     * Returns the projected screen row of the sprite's top, or 320 (fallback + 320 on stage 2)
     * when nothing is visible. The bounds test needs the sprite at least 256 units ahead of
     * cameraY, starting no further than viewRange << 8, and within ±768000 of cameraX.
     */
    private static int computeSpriteDepth(GameObject sprite, int fallback) {
        if (sprite.bounds[4] - cameraY >= 256
                && sprite.bounds[1] - cameraY <= viewRange << 8
                && sprite.bounds[3] - cameraX >= -768000
                && sprite.bounds[0] - cameraX <= 768000) {
            // posY is shifted here and restored at the later posY += halfDepth, before any return
            // in this branch. With that shift, farZ equals the original posY and nearZ is posY - 2
            // * halfDepth.
            sprite.posY -= sprite.halfDepth;
            int height = sprite.shape[2] << 8;
            int farZ = sprite.posY + sprite.halfDepth;
            int nearZ = sprite.posY - sprite.halfDepth;
            int topY = sprite.posZ + height;
            int bottomY = sprite.posZ;
            int t;

            // When the near end is closer than cameraY + 256, t is an 8.8 fraction along far→near
            // where the sprite crosses that plane. nearZ and bottomY are pulled to that point. The
            // long casts keep the << 8 products from overflowing int.
            if (nearZ < cameraY + 256) {
                t = (int) (((long) (cameraY + 256 - farZ) << 8) / (nearZ - farZ));
                nearZ = farZ + (int) ((long) t * (nearZ - farZ) >> 8);
                bottomY = topY + (int) ((long) t * (bottomY - topY) >> 8);
            }

            if (farZ > cameraY + (viewRange << 8)) {
                t = (int) (((long) (cameraY + (viewRange << 8) - nearZ) << 8) / (farZ - nearZ));
                farZ = nearZ + (int) ((long) t * (farZ - nearZ) >> 8);
                topY = bottomY + (int) ((long) t * (topY - bottomY) >> 8);
            }

            // Adding 1 when the low byte exceeds 128 rounds an 8.8 value to the nearest integer.
            // Exactly .5 rounds down: 0x180 gives 1, 0x181 gives 2.
            int farRow = (farZ - cameraY & 0xFF) > 128 ? (farZ - cameraY >> 8) + 1 : farZ - cameraY >> 8;
            int nearRow = (nearZ - cameraY & 0xFF) > 128 ? (nearZ - cameraY >> 8) + 1 : nearZ - cameraY >> 8;
            int topScreen = (cameraZ - topY & 0xFF) > 128 ? (cameraZ - topY >> 8) + 1 : cameraZ - topY >> 8;
            int bottomScreen = (cameraZ - bottomY & 0xFF) > 128 ? (cameraZ - bottomY >> 8) + 1 : cameraZ - bottomY >> 8;

            sprite.posY += sprite.halfDepth;
            if (farRow <= 0) {
                if (currentStage == 2) {
                    return fallback + 320;
                }
                return 320;
            }

            // Clamping to 1 avoids a division by zero. A far row of 0 or less has already returned
            // above.
            if (nearRow <= 0) {
                nearRow = 1;
            }

            int depth = topScreen * focalLength / farRow + horizonShift;
            // A sprite whose top projects at or below its bottom is treated as not visible.
            if (depth >= bottomScreen * focalLength / nearRow + horizonShift) {
                if (currentStage == 2) {
                    return fallback + 320;
                }
                return 320;
            }
            return depth;
        }

        if (currentStage == 2) {
            return fallback + 320;
        }
        return 320;
    }

    /**
     * Projects the sprite's top without any clipping. Returns -1 when the sprite is at or behind
     * the camera's row.
     */
    static int computeSpriteScale(GameObject sprite)
    {
        int height = sprite.shape[2] << 8;
        int spriteZ = sprite.posY;
        int topY = sprite.posZ + height;
        int row = (spriteZ - cameraY & 0xFF) > 128 ? (spriteZ - cameraY >> 8) + 1 : spriteZ - cameraY >> 8;
        int topScreen = (cameraZ - topY & 0xFF) > 128 ? (cameraZ - topY >> 8) + 1 : cameraZ - topY >> 8;

        if (row <= 0)
        {
            return -1;
        }

        return topScreen * focalLength / row + horizonShift;
    }

    /**
     * farX0 and farX1 are the two edges at depth0, the far end, and nearX0 and nearX1 the two edges at
     * depth1, the near end. The segment is clipped, projected, then filled every second screen row.
     */
    private static void drawRoadSegment(Graphics graphics, int farX0, int farX1, int nearX0, int nearX1, int depth0, int depth1,
                                        int height0, int height1, boolean drawMarkers, boolean useFrameImages)
    {
        int depthDelta = depth0 - depth1;

        int t;

        // Clip the segment against the near and far planes
        if (depth1 < cameraY + 256)
        {
            // Near clip: moves the depth1 end onto cameraY + 256. t is an 8.8 fraction from depth0
            // toward depth1.
            t = (int) (((long) (cameraY + 256 - depth0) << 8) / (depth1 - depth0));
            nearX0 = farX0 + (int) ((long) t * (nearX0 - farX0) >> 8);
            nearX1 = farX1 + (int) ((long) t * (nearX1 - farX1) >> 8);
            depth1 = depth0 + (int) ((long) t * (depth1 - depth0) >> 8);
            height1 = height0 + (int) ((long) t * (height1 - height0) >> 8);
        }

        // Far clip: moves the depth0 end onto cameraY + (viewRange << 8), interpolating from the
        // depth1 end.
        if (depth0 > cameraY + (viewRange << 8))
        {
            t = (int) (((long) (cameraY + (viewRange << 8) - depth1) << 8) / (depth0 - depth1));
            farX0 = nearX0 + (int) ((long) t * (farX0 - nearX0) >> 8);
            farX1 = nearX1 + (int) ((long) t * (farX1 - nearX1) >> 8);
            depth0 = depth1 + (int) ((long) t * (depth0 - depth1) >> 8);
            height0 = height1 + (int) ((long) t * (height0 - height1) >> 8);
        }

        int farSx0 = (farX0 - cameraX & 0xFF) > 128 ? (farX0 - cameraX >> 8) + 1 : farX0 - cameraX >> 8;
        int farSx1 = (farX1 - cameraX & 0xFF) > 128 ? (farX1 - cameraX >> 8) + 1 : farX1 - cameraX >> 8;
        int nearSx0 = (nearX0 - cameraX & 0xFF) > 128 ? (nearX0 - cameraX >> 8) + 1 : nearX0 - cameraX >> 8;
        int nearSx1 = (nearX1 - cameraX & 0xFF) > 128 ? (nearX1 - cameraX >> 8) + 1 : nearX1 - cameraX >> 8;
        int row0 = (depth0 - cameraY & 0xFF) > 128 ? (depth0 - cameraY >> 8) + 1 : depth0 - cameraY >> 8;
        int row1 = (depth1 - cameraY & 0xFF) > 128 ? (depth1 - cameraY >> 8) + 1 : depth1 - cameraY >> 8;
        int hRow0 = (cameraZ - height0 & 0xFF) > 128 ? (cameraZ - height0 >> 8) + 1 : cameraZ - height0 >> 8;
        int hRow1 = (cameraZ - height1 & 0xFF) > 128 ? (cameraZ - height1 >> 8) + 1 : cameraZ - height1 >> 8;

        if (row0 <= 0)
        {
            return;
        }

        if (row1 <= 0)
        {
            row1 = 1;
        }

        int firstX0;
        int firstX1;
        int secondX0;
        int secondX1;
        firstX0 = farSx0 * focalLength / row0 + screenCenterX;
        firstX1 = farSx1 * focalLength / row0 + screenCenterX;
        secondX0 = nearSx0 * focalLength / row1 + screenCenterX;
        secondX1 = nearSx1 * focalLength / row1 + screenCenterX;
        int firstY0;
        int firstY1;
        firstY0 = hRow0 * focalLength / row0 + horizonShift;
        firstY1 = hRow1 * focalLength / row1 + horizonShift;
        // Only segments whose depth0 end projects above their depth1 end are drawn.
        if (firstY0 >= firstY1)
        {
            return;
        }

        // Edge steps are 8.8 pixels per loop pass, doubled because y advances by 2. For example,
        // dx 40 over dy 80 gives 128 << 1 = 256, one pixel per pass.
        int stepFirst = (secondX0 - firstX0 << 8) / (firstY1 - firstY0 < 0 ? -(firstY1 - firstY0) : firstY1 - firstY0) << 1;
        int stepSecond = (secondX1 - firstX1 << 8) / (firstY1 - firstY0 < 0 ? -(firstY1 - firstY0) : firstY1 - firstY0) << 1;
        if (GameCanvas.clipMargin > 0)
        {
            firstY1 = firstY1 >= GameCanvas.clipMargin ? firstY1 : GameCanvas.clipMargin;
            firstY1 = firstY1 <= 320 - GameCanvas.clipMargin ? firstY1 : 320 - GameCanvas.clipMargin;
        }
        else
        {
            firstY1 = firstY1 >= 0 ? firstY1 : 0;
            firstY1 = firstY1 <= 320 ? firstY1 : 320;
        }

        int edgeA = firstX0 << 8;
        int edgeB = firstX1 << 8;
        int dir = 2;
        if (firstY1 < firstY0)
        {
            dir = -2;
        }
        for (int y = firstY0; y < firstY1 && y < 320; y += dir)
        {
            // The image is chosen by span width: (width - 4) / 8 + 1. A 36-pixel span picks index
            // 5, clamped to the array bounds.
            int tileOffset = (edgeB - edgeA >> 8) - 32 / 8;
            int tileIndex = (tileOffset >> 3) + 1;
            Image[] images;
            if (useFrameImages)
            {
                images = GameCanvas.frameImages;
            }
            else
            {
                images = GameCanvas.roadImagesB;
            }

            if (edgeB >> 8 > 0 && edgeA >> 8 < 240)
            {
                tileIndex = tileIndex >= 0 ? tileIndex : 0;
                tileIndex = tileIndex < images.length - 1 ? tileIndex : images.length - 1;
                int width = images[tileIndex].getWidth();
                // Each image is half a span wide, so one copy ends at the span's centre and the
                // other starts there.
                drawClippedRegion(graphics, images[tileIndex], 0, 0, width, 2, 0, ((edgeA + edgeB >> 1) >> 8) - width, y, Graphics.TOP | Graphics.LEFT);
                drawCount++;
                drawClippedRegion(graphics, images[tileIndex], 0, 0, width, 2, 2, (edgeA + edgeB >> 1) >> 8, y, Graphics.TOP | Graphics.LEFT);
                drawCount++;
                // On stages where roadImageSpriteIds is 8, roadImagesB copies repeat outward until the
                // 0..240 column range is filled.
                if (!useFrameImages && roadImageSpriteIds[currentStage] == 8)
                {
                    int x = ((edgeA + edgeB >> 1) >> 8) - width;
                    while (x > 0)
                    {
                        x -= width;
                        drawClippedRegion(graphics, images[tileIndex], 0, 0, width, 2, 0, x, y, Graphics.TOP | Graphics.LEFT);
                        drawCount++;
                    }

                    int x2 = (edgeA + edgeB >> 1) >> 8;
                    while (x2 + width < 240)
                    {
                        x2 += width;
                        drawClippedRegion(graphics, images[tileIndex], 0, 0, width, 2, 2, x2, y, Graphics.TOP | Graphics.LEFT);
                        drawCount++;
                    }
                }
            }

            edgeA += stepFirst;
            edgeB += stepSecond;
        }

        if (drawMarkers)
        {
            // depthDelta is taken before clipping, so the marker count follows the unclipped
            // length. Zero segments skips the loop, so there is no division by zero.
            int segments = (depthDelta >> 8) / 100;
            for (int seg = 0; seg < segments; seg += 2)
            {
                int color = 0xFFD2A900;
                // seg = 0 lies at the depth1 end. Each marker is a 10-unit-wide quad drawn as two
                // triangles, on every other segment.
                int midX = ((farSx0 + farSx1) * seg + (nearSx0 + nearSx1) * (segments - seg)) / segments >> 1;
                int midH = (hRow0 * seg + hRow1 * (segments - seg)) / segments;
                int midS = (row0 * seg + row1 * (segments - seg)) / segments;
                int midX2 = ((farSx0 + farSx1) * (seg + 1) + (nearSx0 + nearSx1) * (segments - seg - 1)) / segments >> 1;
                int midH2 = (hRow0 * (seg + 1) + hRow1 * (segments - seg - 1)) / segments;
                int midS2 = (row0 * (seg + 1) + row1 * (segments - seg - 1)) / segments;
                int rightX = midX + 5;
                int leftX = midX - 5;
                int leftX2 = midX2 - 5;
                int rightX2 = midX2 + 5;
                if (midS2 >= 1 && midS >= 1)
                {

                    int screenRightX2 = rightX2 * focalLength / midS2 + screenCenterX;
                    int screenLeftX2 = leftX2 * focalLength / midS2 + screenCenterX;
                    int screenLeftX = leftX * focalLength / midS + screenCenterX;
                    int screenRightX = rightX * focalLength / midS + screenCenterX;
                    int screenRightY2 = midH2 * focalLength / midS2 + horizonShift;
                    int screenLeftY2 = midH2 * focalLength / midS2 + horizonShift;
                    int screenLeftY = midH * focalLength / midS + horizonShift;
                    int screenRightY = midH * focalLength / midS + horizonShift;
                    graphics.setColor(color);
                    graphics.fillTriangle(screenRightX2, screenRightY2, screenLeftX2, screenLeftY2, screenLeftX, screenLeftY);
                    graphics.fillTriangle(screenLeftX, screenLeftY, screenRightX, screenRightY, screenRightX2, screenRightY2);
                }
            }
        }
    }

  /**
   * Draws a tiled ground or wall surface for one object in perspective. Mode 1 draws a flat band,
   * mode 2 draws slices stepping through depth, and any other mode draws nothing. World values
   * carry 8 fractional bits, so a shift right by 8 gives whole units.
   */
  private static void drawObject(GameObject obj, int mode) {
    int left, right, far, near, heightBelowCamera, width, depth;
    // Any object with flag bit 4 set is never drawn.
    if ((obj.flags & 4) != 0)
    {
        return;
    }
    // This and the next three tests cull the object by its bounds before any projection. This one
    // rejects objects less than one whole unit ahead of the camera.
    if (obj.bounds[4] - cameraY < 0x100)
    {
        return;
    }
    // viewRange is in whole units, so it is shifted into the same 8-bit fixed point as the bounds.
    if (obj.bounds[1] - cameraY > viewRange << 8)
    {
        return;
    }
    // The lateral limit is 768000 fixed point, which is 3000 whole units on either side.
    if (obj.bounds[3] - cameraX < -768000)
    {
        return;
    }
    if (obj.bounds[0] - cameraX > 768000)
    {
        return;
    }
    // Nothing can be drawn if the current stage has no surface sprite loaded.
    if (effects[modelIndexTable[currentStage]] == null)
    {
        return;
    }
    // worldY is shifted only while the edges are computed and is restored right after. Any early
    // return placed between these lines would leave the object moved.
    obj.posY -= obj.halfDepth;
    left = obj.posX - obj.halfWidth - cameraX >> 8;
    right = obj.posX + obj.halfWidth - cameraX >> 8;
    far = obj.posY + obj.halfDepth - cameraY >> 8;
    near = obj.posY - obj.halfDepth - cameraY >> 8;
    heightBelowCamera = -obj.posZ + cameraZ >> 8;
    obj.posY += obj.halfDepth;
    width = right - left;
    depth = far - near;
    Sprite sp;
    int tileWidth;
    int tileHeight;
    int scale = 1000;

    sp = effects[modelIndexTable[currentStage]];
    tileWidth = sp.widthData[0] & 0xffff;
    sp = effects[modelIndexTable[currentStage]];
    tileHeight = sp.heightData[0] & 0xffff;
    int clippedNear = near;
    if (mode == 1)
    {
        // Depth 120 acts as the near plane. It also keeps every divisor below above 120, so no
        // division by zero occurs.
        if (far <= 120)
        {
            return;
        }
        // clip the near edge at depth 120 and scale accordingly
        if (near <= 120)
        {
            // The clipped fraction is in thousandths. With far = 200, near = 100 and depth = 100,
            // scale = 1000 * 80 / 100 = 800.
            scale = 1000 * (far - 120) / depth;
            clippedNear = 120;
        }
        int farLeftX = left * focalLength / far + screenCenterX;
        int farRightX = right * focalLength / far + screenCenterX;
        int nearRightX = right * focalLength / clippedNear + screenCenterX;
        int nearLeftX = left * focalLength / clippedNear + screenCenterX;
        int farY = heightBelowCamera * focalLength / far + horizonShift;
        int nearY = heightBelowCamera * focalLength / clippedNear + horizonShift;
        // The far edge never projects above the horizon line.
        if (farY < horizonY)
        {
            farY = horizonY;
        }
        // A band that reaches the bottom of the 320-pixel-high screen is drawn either as flat
        // tiles or as quads. Otherwise it is tiled from its far edge.
        if (nearY < 320 || farY >= 320)
        {
            if (farY < 320)
            {
                int tileX = (nearLeftX < farLeftX) ? nearLeftX : farLeftX;
                int maxX = (nearRightX > farRightX) ? nearRightX : farRightX;
                // Tiles are clipped to the projected band. The clip is reset to the full 240x320
                // screen before returning so that later drawing is not cut off.
                screenGraphics.setClip(0, farY, 240, nearY - farY);
                if (tileX < 0)
                {
                    // A left edge past the screen restarts tiling one tile left of the
                    // camera-aligned phase. This keeps the pattern fixed to the world while the
                    // camera scrolls.
                    tileX = (cameraX >> 8) % tileWidth - tileWidth;
                }
                while (tileX < maxX)
                {
                    effects[modelIndexTable[currentStage]].drawFrame(screenGraphics, 0, (tileX), (farY + nearY + tileHeight) / 2, 0, 0, 0);
                    tileX += tileWidth;
                }
                screenGraphics.setClip(0, 0, 240, 320);
                return;
            }
            // The strip width in world units matches the tile aspect. With depth = 64, tileWidth = 32 and tileHeight
            // = 16, each strip is 128 wide.
            int stripWidth = depth * tileWidth / tileHeight;
            while (left < right)
            {
                drawTexturedQuad(left, left + stripWidth, left + stripWidth, left, far, far, clippedNear, clippedNear,
                    heightBelowCamera, modelIndexTable[currentStage], scale);
                left += stripWidth;
            }
            return;
        }
        int tileX = (nearLeftX < farLeftX) ? nearLeftX : farLeftX;
        int maxX = (nearRightX > farRightX) ? nearRightX : farRightX;
        if (tileX < 0)
        {
            tileX = (cameraX >> 8) % tileWidth - tileWidth;
        }
        while (tileX < maxX)
        {
            effects[modelIndexTable[currentStage]].drawFrame(screenGraphics, 0, (tileX), (farY + tileHeight), 0, 0, 0);
            tileX += tileWidth;
        }
        return;
    }
    if (mode == 2)
    {
        // The slice depth keeps the tile aspect across the object width. It is recomputed each
        // pass because a clipped slice changes scale.
        int sliceDepth = width * tileHeight / tileWidth;
        while (far > clippedNear)
        {
            if (far <= 120)
            {
                return;
            }
            int sliceNear;
            if (far - sliceDepth <= 120)
            {
                // The last slice is cut at the near plane and scaled by the share that stays
                // visible. scale is then put back to 1000, which means full size.
                sliceNear = 120;
                scale = 1000 * (far - sliceNear) / sliceDepth;
            }
            else
            {
                sliceNear = far - sliceDepth;
            }
            drawTexturedQuad(left, right, right, left, far, far, sliceNear, sliceNear, heightBelowCamera, modelIndexTable[currentStage], scale);
            far -= sliceDepth;
            sliceDepth = width * tileHeight / tileWidth;
            scale = 1000;
        }
    }
    else
    {
        if (mode == 0 && far <= 120)
        {
            return;
        }
        return;
    }
  }

  // Projects the four corners into screen space and draws the quad.
  private static void drawTexturedQuad(int x0, int x1, int x2, int x3, int z0, int z1, int z2, int z3, int y, int spriteIndex, int scale) {
    int sx0 = x0 * focalLength / z0 + screenCenterX;
    int sx1 = x1 * focalLength / z1 + screenCenterX;
    int sx2 = x2 * focalLength / z2 + screenCenterX;
    int sx3 = x3 * focalLength / z3 + screenCenterX;
    int sy0 = y * focalLength / z0 + horizonShift;
    int sy1 = y * focalLength / z1 + horizonShift;
    int sy2 = y * focalLength / z2 + horizonShift;
    int sy3 = y * focalLength / z3 + horizonShift;
    effects[spriteIndex].drawQuad(0, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3, 0, 0, scale);
  }

  /**
   * Rebuilds the set of sprite indices that the current sprites and stage scripts use. Every index
   * written must stay below 76. The method always returns true.
   */
  private static boolean markUsedSprites() {
    GameObject obj;
    for (int i = 0; i < 76; i++)
    {
        actorSpriteNeeded[i] = false;
    }
    for (int i = spriteCount - 1; i >= 0; i--)
    {
        if ((obj = spriteObjects[i]) != null)
        {
            if (obj.spriteIndexA >= 0)
            {
                // spriteIndexA and spriteIndexB are negative when unused, and only non-negative
                // values are marked.
                actorSpriteNeeded[obj.spriteIndexA] = true;
            }
            if (obj.spriteIndexB >= 0)
            {
                actorSpriteNeeded[obj.spriteIndexB] = true;
            }
            if (obj.kind == 7)
            {
                actorSpriteNeeded[10] = true;
            }
            if (obj.kind == 113)
            {
                actorSpriteNeeded[47] = true;
                actorSpriteNeeded[46] = true;
            }
            if (obj.kind == 122)
            {
                actorSpriteNeeded[46] = true;
            }
            if (obj.kind == 9)
            {
                switch (obj.slots[0])
                {
                    case 2:
                        actorSpriteNeeded[6] = true;
                        break;
                    case 3:
                    case 1:
                    case 4:
                    case 5:
                        actorSpriteNeeded[55] = true;
                        break;
                }
                switch (obj.slots[0])
                {
                    case 8:
                        actorSpriteNeeded[6] = true;
                        break;
                }
            }
        }
    }
    // spriteIndex is declared outside the loops. A type-2 entry whose code matches no case marks the index
    // left by the previous match, which is 0 if none has matched yet.
    short spriteIndex = 0;
    for (int i = 0; i < GameObject.stageCodes.length; i++)
    {
        short[] ops = GameObject.stageCodes[i];
        short[][] params = GameObject.stageParams[i];
        for (int j = 0, n = ops.length; j < n; j++)
        {
            if (ops[j] == GameObject.ENTRY_OBJECT)
            {
                switch (params[j][0])
                {
                    case 13:
                        // Code 13 takes its sprite from the first entry of the referenced
                        // recordParams row.
                        spriteIndex = recordParams[params[j][1]][0];
                        break;
                    case 0x66:
                        spriteIndex = 5;
                        break;
                    case 0x69:
                        spriteIndex = 8;
                        break;
                    case 0x6A:
                    case 0x6B:
                    case 0x6E:
                    case 0x7A:
                    case 0x7B:
                    case 0x7C:
                    case 0x7D:
                    case 0x7E:
                        spriteIndex = 11;
                        switch (params[j][0])
                        {
                            case 0x7A:
                                actorSpriteNeeded[46] = true;
                                break;
                        }
                        break;
                    case 0x6C:
                        spriteIndex = 14;
                        break;
                    case 0x6D:
                        spriteIndex = 27;
                        break;
                    case 0x70:
                        spriteIndex = 14;
                        break;
                    case 0x71:
                        spriteIndex = 46;
                        actorSpriteNeeded[47] = true;
                        actorSpriteNeeded[46] = true;
                        break;
                    case 0x74:
                    case 0x75:
                        spriteIndex = 48;
                        break;
                    case 0x76:
                        spriteIndex = 57;
                        actorSpriteNeeded[47] = true;
                        break;
                    case 0x77:
                        spriteIndex = 58;
                        break;
                    case 0x79:
                        spriteIndex = 19;
                        break;
                    case 0x7F:
                        spriteIndex = 20;
                        break;
                    case 0x80:
                        spriteIndex = 30;
                        break;
                    case 0x81:
                        spriteIndex = 50;
                        break;
                    case 0x96:
                        spriteIndex = 12;
                        break;
                    case 0x97:
                        spriteIndex = 13;
                        break;
                    case 0x98:
                        spriteIndex = 18;
                        break;
                    case 0x99:
                        spriteIndex = 26;
                        break;
                    case 0x9A:
                        spriteIndex = 38;
                        break;
                    case 0x9B:
                        spriteIndex = 39;
                        break;
                    case 0x9E:
                        spriteIndex = 44;
                        break;
                    case 0x9F:
                        spriteIndex = 45;
                        break;
                    case 0xA0:
                        spriteIndex = 49;
                        break;
                    case 0xA1:
                        spriteIndex = 38;
                        break;
                }
                actorSpriteNeeded[spriteIndex] = true;
            }
            else if (ops[j] == GameObject.ENTRY_QTE)
            {
                // For entry kind 0x24, the first parameter is used directly as the sprite index.
                actorSpriteNeeded[params[j][0]] = true;
            }
        }
    }
    return true;
  }

  /**
   * Loads and prepares the sprite for one model index. Cases ending in break fall to the shared
   * finishBuild below. Cases that return store the sprite themselves, and some of those skip
   * finishBuild. Unknown indices load nothing.
   */
  private static void initModel(int index) {
    Sprite sp;
    switch (index)
    {
        case 0:
        {
            sp = loadSprite(index, 1, false, false);
            sp.setPart(0, loadSegment(65));
            sp.setPart(1, loadSegment(66));
            // The bonus round selects part 1 and loop mode 1. Every other round uses part 0.
            if (bonusRound)
            {
                sp.createPalette(1, 0, -1, -1);
                sp.setPalette(1);
                sp.setPalette(1);
            }
            else
            {
                sp.createPalette(0, 0, -1, -1);
                sp.setPalette(0);
                sp.setPalette(0);
            }
            sp.build();
            sprites[index] = sp;
            return;
        }
        case 1:
        {
            sp = loadSprite(index, 3, true, false);
            sp.build();
            sprites[index] = sp;
            return;
        }
        case 2:
        case 4:
        case 5:
        case 6:
        case 8:
        case 12:
        case 13:
        case 14:
        case 15:
        case 18:
        case 19:
        case 20:
        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 42:
        case 43:
        case 46:
        case 48:
        case 49:
        case 50:
        case 55:
        {
            sp = loadSprite(index, 1, false, false);
            sp.build();
            sprites[index] = sp;
            return;
        }
        case 3:
        case 47:
        {
            sp = loadSprite(index, 1, false, false);
            for (int part = 0; part < sp.partCount(); part++)
            {
                sp.compilePart(part);
            }
            break;
        }
        case 7:
        case 16:
        case 34:
        {
            sp = loadSprite(index, 1, true, false);
            for (int part = 0; part < sp.partCount(); part++)
            {
                sp.compilePart(part);
            }
            break;
        }
        case 10:
        case 28:
        case 72:
        case 73:
        case 74:
        {
            sp = loadSprite(index, 1, true, true);
            sprites[index] = sp;
            return;
        }
        case 11:
        {
            sp = loadSprite(index, 1, false, false);
            sp.setPart(0, loadSegment(21));
            sp.setPart(1, loadSegment(22));
            sp.setPart(2, loadSegment(23));
            sp.setPart(3, loadSegment(24));
            sp.setPalette(0);
            sp.build();
            sprites[index] = sp;
            return;
        }
        case 17:
        {
            sp = loadSprite(index, 15, true, false);
            sprites[index] = sp;
            // Loading model 17 also creates a new player object, replacing any earlier one.
            player = new GameObject(17, -1, -1, 0);
            return;
        }
        case 29:
        case 62:
        case 64:
        case 75:
        {
            sp = loadSprite(index, 1, true, false);
            sp.build();
            sprites[index] = sp;
            return;
        }
        case 57:
        {
            sp = loadSprite(index, 1, false, false);
            sp.build();
            sprites[index] = sp;
            // Model 57 depends on sprite 38, which is loaded on first use only. An existing sprite
            // 38 is kept.
            if (null == sprites[38])
            {
                sprites[38] = loadSprite(38, 1, true, false);
                for (int part = 0; part < sprites[38].partCount(); part++)
                {
                    sprites[38].compilePart(part);
                }
                sprites[38].finishBuild();
            }
            return;
        }
        case 58:
        {
            sp = loadSprite(index, 1, false, false);
            sp.build();
            sprites[index] = sp;

            if (null == sprites[63])
            {
                sprites[63] = loadSprite(63, 1, false, false);
                sprites[63].build();
                sprites[63].finishBuild();
            }
            // Title and help coordinates are read from sprites 63 and 31, which are loaded first
            // if they are absent.
            GameObject.titleX = sprites[63].getValue(0);
            GameObject.titleY = sprites[63].getValue(1);

            if (null == sprites[31])
            {
                sprites[31] = loadSprite(31, 1, false, false);
                sprites[31].build();
                sprites[31].finishBuild();
            }
            GameObject.helpX = sprites[31].getValue(0);

            return;
        }
        case 67:
        {
            sp = loadSprite(index, 1, true, true);
            break;
        }
        case 68:
        {
            sp = loadSprite(index, 1, true, false);
            break;
        }
        case 69:
        {
            sp = loadSprite(index, 1, false, false);
            if (bonusRound)
            {
                sp.createPalette(1, 0, -1, -1);
                sp.setPalette(1);
            }
            else
            {
                sp.createPalette(0, 0, -1, -1);
                sp.setPalette(0);
            }
            for (int part = 0; part < sp.partCount(); part++)
            {
                sp.compilePart(part);
            }
            break;
        }
        default:
        {
            return;
        }
    }
    sp.finishBuild();
    sprites[index] = sp;
  }

  /**
   * Marks the sprite slots that the given level's entries refer to.
   */
  private static void markUsedSlots(int level) {
    // slot is kept between entries. An entry of another kind marks the last slot again, and before
    // the first match nothing is marked.
    int slot = -1;
    for (int i = 0, count = groupSizes[level]; i < count; i++)
    {
        short[] ops;
        switch ((ops = levelData[level][i])[0])
        {
            case 0:
            {
                int opcode = ops[12];
                if ((opcode & 15) != 0)
                {
                    // The & operator binds after +, so only the low byte of ops[2] survives. For
                    // example, ops[1] = 3 and ops[2] = 0x1234 gives 0x31234 & 255 = 0x34.
                    slot = (ops[1] << 16) + ops[2] & 255;
                }
                break;
            }
            case 1:
            {
                slot = ops[1] & 255;
                break;
            }
        }
        if (slot >= 0 && !ready[slot])
        {
          ready[slot] = true;
        }
    }
  }

  private static void resetRenderState() {
    GameObject.hasHud = false;
    cheatEnabled = false;
    blocked = false;
    fadingIn = false;
    GameObject.selectedObject = -1;
    inputLocked = false;
    // A negative checkpointState or a forced reset also clears the scroll. Otherwise the scroll carries
    // over.
    if (checkpointState < 0 || forceReset)
    {
        GameObject.scrollX = 0;
        GameObject.scrollY = 0;
    }
    GameObject.markerVisible = false;
    GameObject.zoomX = 256;
    GameObject.zoomY = 256;
    GameObject.lockInput = false;
    switch (GameObject.currentObject.kind)
    {
        case 20:
        {
            if (GameObject.extendedMode)
            {
                setBounds(13312, -68864, 25600);
            }
            else
            {
                setBounds(0, -65536, 39680);
            }
            GameObject.setMode(0);
            camHeight = 140;
            horizonShiftTarget = 140;
            horizonShift = 140;
            focalLengthTarget = 256;
            focalLength = 256;
            break;
        }
        case 24:
        {
            setBounds(0, -65536, 38400);
            focalLengthTarget = 256;
            focalLength = 256;
            horizonShift = horizonShiftTarget = camHeight;
            break;
        }
        case 25:
        {
            setBounds(0, -65536, 39680);
            GameObject.setMode(0);
            camHeight = 140;
            horizonShiftTarget = 140;
            horizonShift = 140;
            focalLengthTarget = 256;
            focalLength = 256;
            break;
        }
    }
    resetCamera();
    player.resetAnim(0);
    GameObject.y = 0;
    overlayState = -1;
    qteRunning = false;
    qteSucceeded = false;
    qteProgress = 0;
    qteProgressFixed = 0;
    qteTimer = 0;
    qteBarLength = 100;
    // This centers the menu. With width 240 and height 100, the top is 70.
    qteBarX = (screenWidth - qteBarLength) / 2;
    selectedRow = -1;
    selectedCol = -1;
    dustParticles = new int[5][2];
    {
        dustCenter = new int[2];
        dustCenter[0] = 120;
        dustCenter[1] = 160;
    }
    dustColor = 0xFFFFFF;
    rainDrops = new int[20][10];
    GameObject.resetObjects();
    GameObject.targetId = -1;
    GameObject.paused = false;
    GameObject.scrollA = 0;
    GameObject.scrollB = 0;
    if (checkpointState < 0 || forceReset)
    {
        // Speed is in 8-bit fixed point, so 60 * 256 = 15360 means 60 units.
        GameObject.speedX = 60 * 256;
        GameObject.speedY = 0;
    }
    GameObject.iconFrames = null;
    GameObject.iconSet = null;
    GameObject.fontData = null;
    GameObject.fontSet = null;
    if (checkpointState < 0)
    {
        bonusMode = false;
        altGround = false;
    }
    // Outside the special stages a negative checkpointState is cleared. State is saved before the
    // defaults are copied back.
    if (!isSpecialStage(currentStage) && checkpointState < 0)
    {
        checkpointState = 0;
        saveState();
        saveDefaults();
    }
  }

  /**
   * Drops all level tables and then refills fixed-capacity buffers. These hold 400 objects, 1300
   * active objects, 150 effects, 6 bullets and 800 frames.
   */
  private static void clearLevelData() {
    Sprite.animTable = null;
    frameCounter2 = 0;
    flagCountA = 0;
    currentMessageId = -1;
    GameObject.count = 0;
    objectList = null;
    objectListSize = 0;
    groupSizes = null;
    levelData = null;
    spriteObjects = null;
    spriteCount = 0;
    GameObject.currentObject = null;
    GameObject.cursor = 0;
    activeObjects = null;
    actorCount = 0;
    bullets = null;
    modelCount = 0;
    GameObject.triggerRecordCount = 0;
    effectObjects = null;
    effectCount = 0;
    recordTypes = null;
    GameObject.recordTypes = null;
    recordFlags = null;
    GameObject.recordFlags = null;
    recordLinks = null;
    GameObject.recordLinks = null;
    recordX = null;
    GameObject.recordX = null;
    recordY = null;
    GameObject.recordY = null;
    recordZ = null;
    GameObject.recordZ = null;
    recordAttributes = null;
    GameObject.recordAttributes = null;
    recordSettings = null;
    GameObject.recordSettings = null;
    recordExtras = null;
    GameObject.recordExtras = null;
    recordParams = null;
    GameObject.recordParams = null;
    animFrames = null;
    GameObject.paletteSizes = null;
    recordCount = 0;
    GameObject.stageCodes = null;
    GameObject.stageParams = null;
    GameObject.levelMap = null;
    GameObject.regionCodes = null;
    GameObject.compressedData = null;
    GameObject.rangeTable = null;
    GameObject.rangeCodes = null;
    GameObject.damage = null;
    GameObject.skyStops = null;
    GameObject.probabilities = null;
    GameObject.packedText = null;
    GameObject.blockMap = null;
    GameObject.auxTable = null;
    GameObject.currentObject = null;
    GameObject.triggerRecords = null;
    GameObject.triggerRecordCount = 0;
    GameObject.keyRecords = null;
    GameObject.keyRecordCount = 0;
    GameObject.angles = null;
    GameObject.deadKinds = null;
    GameObject.deadObjects = null;
    GameObject.deadCount = 0;
    // The old tables are released before the new arrays are allocated, so both sets never need to
    // fit in memory at once.
    System.gc();
    objectList = new GameObject[400];
    activeObjects = new GameObject[1300];
    effectObjects = new GameObject[150];
    bullets = new GameObject[6];
    GameObject.triggerRecords = new short[300];
    GameObject.keyRecords = new short[400];
    GameObject.angles = new int[800][];
    GameObject.deadKinds = new short[800];
    GameObject.deadObjects = new GameObject[800];
    GameObject.gridStops = null;
    GameObject.countG = 0;
    GameObject.countF = 0;
    GameObject.groundPalettes = null;
    GameObject.ranges = null;
    GameObject.countH = 0;
    GameObject.gridStops = new short[50];
    GameObject.groundPalettes = new short[50];
    GameObject.ranges = new int[50];
  }

  static boolean isSpecialStage(int stage) {
    // Stages 8 through 11 are special, with 12 excluded.
    return stage >= 8 && stage < 12;
  }

  /**
   * Copies the first four damage values into the defaults. Both arrays must hold at least four
   * entries.
   */
  static void saveDefaults() {
    for (int i = 0; i < 4; i++)
    {
      defaultValues[i] = damageTable[i];
    }
  }

  /**
   * Zeroes the first four entries of both damageTable and defaultValues.
   */
  private static void clearDefaults(){
    for(int i = 0; i < 4; i++)
    {
        defaultValues[i] = damageTable[i] = 0x0000;
    }
  }

    static void saveState() {
        // Save the current game status into checkpointData
        savedStage = (byte) currentStage;
        hasBonus = GameObject.hasBonus;
        bonusFirst = GameObject.bonusFirst;
        bonusSecond = GameObject.bonusSecond;

        // The record is built in a scratch buffer and then trimmed, so checkpointData.length equals
        // the bytes written. restoreState's loop stops on exactly that length.
        byte[] output = new byte[40000];
        int index = 0;
        index += GameObject.player.save(output, index);
        for (int i = 0; i < actorCount; i++) {
            // Null slots, type 127 objects with subType 8, and types isSaveable rejects are left
            // out of the saved state.
            if (activeObjects[i] != null &&
                    (activeObjects[i].kind != 127 ||
                            activeObjects[i].kind == 127 &&
                                    activeObjects[i].subType != 8) &&
                    GameObject.isSaveable(activeObjects[i].kind)
                    )
                index += activeObjects[i].save(output, index);
        }
        byte[] trimmed = new byte[index];
        System.arraycopy(output, 0, trimmed, 0, index);

        checkpointData = trimmed;

        saveGame();
    }

    static void clearCheckpoint() {
        // A negative checkpointState marks "no saved state", so restoreState takes the default branch.
        checkpointState = -1;
        hasBonus = false;
        bonusFirst = 0;
        bonusSecond = 0;

        clearDefaults();
    } // End of clearCheckpoint()

    private static void restoreState() {
        if (checkpointState >= 0) {
            // Rebuild every saved object from checkpointData
            byte[] data = checkpointData;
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
                addActor(object);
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
        clearDefaults();
        GameObject.hasBonus = false;
    }

    static final void showMessage(int id, int duration) {
        currentMessageId = id;
        fonts[2].measureText(getText(currentMessageId), null);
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
        if (damageFlash > 0 && !fadingIn) {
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
            setFontPalette(2, 0);
            fonts[2].measureText(getText(messageId), null);
            int textWidth = Sprite.textWidth;
            if (messageY + textWidth > 13) {
                sprites[62].drawFrame(graphics, 107, 120, 107, 0, 0, 0);
            }
            graphics.setClip(13, 0, 214, 320);
            if (textWidth > 214) {
                // Scrolling message
                if (currentScreen != 10) {
                    // In currentScreen 10 the message holds still but is still drawn.
                    messageY -= 6;
                }
                fonts[2].drawString(graphics, getText(messageId), messageY, 94, 6, true);
                // Once the text has fully passed the left edge, it restarts from the right.
                if (messageY + textWidth < 13) {
                    messageY = 227;
                }
            } else {
                fonts[2].drawString(graphics, getText(messageId), 120, 94, 3, true);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        sprites[67].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        int barSize = sprites[67].getFrameHeight(2);
        // Rank progress bar
        graphics.setClip(0, 8 + barSize * (getRankThreshold() - progress) / getRankThreshold(), 240, 320);
        sprites[67].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        if (upgradePoints < 10) {
            sprites[67].drawFrame(graphics, 3 + upgradePoints, 15, 13, 0, 0, 0);
        } else {
            // This clamps upgradePoints itself, not only what is drawn, so it always fits two digit
            // frames.
            if (upgradePoints > 99) {
                upgradePoints = 99;
            }
            sprites[67].drawFrame(graphics, 3 + upgradePoints / 10, 11, 13, 0, 0, 0);
            sprites[67].drawFrame(graphics, 3 + upgradePoints % 10, 20, 13, 0, 0, 0);
        }
        // Health bar
        graphics.setClip(39, 0, 48 * GameObject.player.hp / GameObject.player.maxHealth, 320);
        sprites[67].drawFrame(graphics, 1, 39, 7, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        sprites[67].drawFrame(graphics, 15, 0, 0, 24, 0, 0);
        // Item count and capacity as two-digit numbers
        sprites[67].drawFrame(graphics, 16 + GameObject.itemCount / 10, 208, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + GameObject.itemCount % 10, 214, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 26, 220, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + itemCapacityByRank[levelRanks[1]] / 10, 226, 6, 0, 0, 0);
        sprites[67].drawFrame(graphics, 16 + itemCapacityByRank[levelRanks[1]] % 10, 232, 6, 0, 0, 0);
        if (clipMargin > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, clipMargin);
            graphics.fillRect(0, 320 - clipMargin, 240, clipMargin);
            graphics.setColor(16777215);
            graphics.drawLine(0, clipMargin, 240, clipMargin);
            graphics.drawLine(0, 320 - clipMargin, 240, 320 - clipMargin);
        }
        if (fadingIn) {
            if (clipMargin < 40) {
                // The bars grow 3 px per frame, 0, 3, ... 39, 42, so they end at 42. Shrinking by
                // 3 returns them to exactly 0.
                clipMargin += 3;
            } else if (fadingIn && GameObject.cutsceneSkippable && clipMargin >= 40 && currentScreen != 17 && !blocked && !stageCleared) {
                setFontPalette(2, 0);
                fonts[2].drawString(graphics, getText(221), 237, 314, 40, true);
            }
        } else if (clipMargin > 0) {
            clipMargin -= 3;
        }
        if (blocked) {
            sprites[62].drawFrame(graphics, 110, 120, 160, 0, 0, 0);
            setFontPalette(2, 0);
            String text;
            if (isSpecialStage(currentStage)) {
                // Extra stages read their value from damageTable at currentStage - 8.
                text = formatMessage(getText(207), new String[]{String.valueOf(damageTable[currentStage - 8])});
            } else {
                text = getText(18);
            }
            textWidths = fonts[2].layoutText(text, textWrapWidth, false);
            fonts[2].drawText(graphics, text, textWidths, 120, 160, 0, 999, 3, -1);
            setFontPalette(2, 0);
            if (!isSpecialStage(currentStage)) {
                fonts[2].drawString(graphics, getText(20), 2, 314, 36, true);
            }
            fonts[2].drawString(graphics, isSpecialStage(currentStage) ? getText(1) : getText(21), 237, 314, 40, true);
        }
        if (stageCleared) {
            // Panel grows from the centre, then the title slides in
            int frameWidth = sprites[62].getFrameWidth(110);
            int frameHeight = sprites[62].getFrameHeight(110);
            // The panel clip grows by 1/8 per frame and is full at endTimer 8.
            int clipWidth = endTimer * frameWidth / 8;
            int clipHeight = endTimer * frameHeight / 8;
            graphics.setClip(240 - clipWidth >> 1, 320 - clipHeight >> 1, clipWidth, clipHeight);
            sprites[62].drawFrame(graphics, 110, 120, 160, 0, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            setFontPalette(2, 0);
            if (endTimer > 8) {
                int textX;
                // The title slides in from x = 360 at 16 px per frame and reaches 120 at
                // endTimer 23, the same frame the prompt appears.
                if ((textX = 360 - (endTimer - 8 << 4)) < 120) {
                    textX = 120;
                }
                fonts[2].drawString(graphics, getText(19), textX, 160, 3, true);
            }
            if (endTimer >= 23) {
                fonts[2].drawString(graphics, getText(6), 2, 314, 36, true);
            }
        }
        drawDebugOverlay();
    }

    static int getRankThreshold() {
        // The threshold index is upgradePoints plus the sum of levelRanks. Past the table end the
        // threshold is a flat 100.
        int index = upgradePoints;
        for (int i = 0; i < levelRanks.length; i++) {
            index += levelRanks[i];
        }
        if (index >= cumulativeTable.length) {
            return 100;
        }
        return cumulativeTable[index];
    }

    static void startQte(int id, int keyCount, int initialButtonDisplay, int circleFrame, int y) {
        // Only one overlay may run at a time; overlayState must be negative before starting.
        if (overlayState >= 0)
            throw new RuntimeException("QTE has been already started!");

        overlayY = y;
        overlayState = id;
        qteRunning = true;
        qteProgress = 0;
        qteProgressFixed = 0;
        qteTimer = 0;

        switch (overlayState) {
            case 1:
                // For this overlay the two middle arguments are the window that counts as a hit.
                qteWindowStart = initialButtonDisplay;
                qteWindowEnd = circleFrame;

                if (keyCount != 0) {
                    // qteSpeed is 8.8 fixed point. qteBarLength 100 with 4 keys gives 6400, which is
                    // 25 px per key.
                    qteSpeed = (qteBarLength << 8) / keyCount;
                } else {
                    qteSpeed = 256;
                }
                overlayFrame = 1;
                break;
            case 5:
            case 7: {
                qteSpeed = 256;
                // The marker starts halfway up the overlay, in the same 8.8 fixed point.
                qteProgressFixed = (qteBarLength << 8) / 2;
                // A non-positive keyCount falls back to 10.
                if (keyCount <= 0)
                    keyCount = 10;

                if (circleFrame != 0) {
                    // A zero circleFrame would divide by zero, so the threshold falls back to one
                    // unit (256).
                    qteDrain = qteProgressFixed / circleFrame;
                } else {
                    qteDrain = qteSpeed;
                }

                qteSpeed *= keyCount;

                inputPattern = initialButtonDisplay;
                qteAnimation = new AnimationPlayer(GameObject.animationData[15], qteBarX + qteBarLength / 2, overlayY);
                qteAnimation.play(0, -1);
                break;
            }
            case 8: {
                qteSpeed = 256;
                qteProgressFixed = (qteBarLength << 8) / 2;
                if (keyCount <= 0)
                    keyCount = 10;

                qteDrain = qteSpeed;

                qteSpeed *= keyCount;

                inputPattern = initialButtonDisplay;
                // Only this overlay takes a starting timer, and only when circleFrame is
                // non-negative.
                if (circleFrame >= 0)
                    qteTimer = circleFrame;
                qteAnimation = new AnimationPlayer(GameObject.animationData[15], qteBarX + qteBarLength / 2, overlayY);
                qteAnimation.play(0, -1);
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

    static boolean isQteSucceeded() {
        return qteSucceeded;
    }

    private void initMenuLayout() {
        columnHeights = new int[labelIds.length];
        itemSpacing = new int[itemNameIds.length];

        helpStrings = new String[labelIds.length];

        itemBoxWidth = 0;
        helpBoxWidth = 0;
        helpBoxHeight = 0;

        {
            levelMinRanks = new int[levelRanks.length];
            for (int i = 0; i < levelRanks.length; i += 1) {
                levelMinRanks[i] = levelRanks[i];
            }
        }

        // Width of the widest label
        short[] lines;
        int rowHeight = fonts[2].getLineHeight() + 4;
        for (int i = 0; i < labelIds.length; i++) {
            lines = fonts[2].layoutText(getText(labelIds[i]), 130, false);
            // layoutText returns the line count in [0] and each line's width at [2 + line * 3]; this
            // takes the first line's width.
            if (itemBoxWidth < lines[2])
                itemBoxWidth = lines[2];
        }
        itemBoxWidth += 8;

        // helpStrings must be filled before they are measured below.
        buildHelpStrings(true);

        // Sum the item heights per column and find the tallest column
        int lineHeight = fonts[1].getLineHeight() + fonts[1].getLineSpacing();
        int maxColumnHeight = 0;
        for (int i = 0; i < itemNameIds.length; i++) {
            lines = fonts[1].layoutText(getText(itemNameIds[i]), 72, false);
            // An item's height is its wrapped line count times the line height, plus 3 px gap.
            itemSpacing[i] = lines[0] * lineHeight + 3;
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
        labelTopY = 47 + (200 - (rowHeight * labelIds.length + maxColumnHeight)) >> 1;

        // Size of the help text box
        for (int i = 0; i < helpStrings.length; i++) {
            lines = fonts[1].layoutText(helpStrings[i], 108, false);
            if (helpBoxHeight < lines[0] * lineHeight)
                helpBoxHeight = lines[0] * lineHeight;
            for (int j = 0; j < lines[0]; j++) {
                if (helpBoxWidth < lines[2 + j * 3])
                    helpBoxWidth = lines[2 + j * 3];
            }
        }
        helpBoxWidth += 8;
        helpBoxHeight += 8 - fonts[1].getLineHeight();

        // Centre the help text inside its box
        helpBoxX = 126 + (108 - helpBoxWidth >> 1);
        helpBoxY = 31 + (50 - helpBoxHeight >> 1);

        buildHelpStrings(false);
    }

    private void drawMenu() {
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        sprites[62].drawFrame(screenGraphics, 17, 0, -2, 0, 0, 0);
        sprites[62].drawFrame(screenGraphics, 20, 0, 0, 0, 0, 0);

        if (currentScreen != 17) {
            int labelY = labelTopY;

            drawSelectedBox(helpBoxX, helpBoxY, helpBoxWidth, helpBoxHeight);
            // helpStrings must already be filled and hold one entry per column index. clearMenuLayout
            // leaves it null.
            fonts[1].drawString(screenGraphics, helpStrings[columnIndex[selectedIndex]], helpBoxX + 4, helpBoxY + 4, 0, 0, helpStrings[columnIndex[selectedIndex]].length());

            // Centers the label box in the 130 px column. For itemBoxWidth 100 this is 1 + 15 =
            // 16.
            int boxX = 1 + ((130 - itemBoxWidth) >> 1);
            // The label box is the font height plus 12 px of padding. Each label then advances by
            // this amount plus 5.
            int boxHeight = fonts[2].getLineHeight() + 8 + 4;
            for (int column = 0; column < labelIds.length; column++) {
                if (columnIndex[selectedIndex] == column) {
                    drawSelectedBox(boxX, labelY - 1, itemBoxWidth, boxHeight);
                    drawLabel(2, 0, getText(labelIds[column]), boxX + (itemBoxWidth >> 1), labelY + (boxHeight >> 1), 3);
                    labelY += boxHeight + 5;
                } else {
                    drawHighlightBox(boxX, labelY - 1, itemBoxWidth, boxHeight);
                    drawLabel(2, 0, getText(labelIds[column]), boxX + (itemBoxWidth >> 1), labelY + (boxHeight >> 1), 3);
                    labelY += boxHeight + 5;
                }
                if (columnIndex[selectedIndex] == column) {
                    int panelWidth = 130;
                    int panelY = labelY;
                    int panelHeight = columnHeights[column];
                    int cx = 0;
                    int cy = 0;

                    // The panel is at least 40 px tall. Each extra 10 px, or part of 10, adds one
                    // middle row. For a height of 65, hCount is 3 and heightRemainder is 5.
                    int clampedHeight = (panelHeight < 40 ? 40 : panelHeight);
                    int hCount = (clampedHeight - 40) / 10;
                    int heightRemainder = (clampedHeight - 40) % 10;
                    if (heightRemainder != 0) {
                        hCount++;
                    }

                    //left up
                    sprites[62].drawFrame(screenGraphics, 45, 1, panelY, 0, 0, 0);
                    sprites[62].drawFrame(screenGraphics, 51, 1, 10 + panelY, 0, 0, 0);
                    cx += 10;

                    // 130 px wide gives 11 middle tiles between the 10 px corner caps. From the
                    // tenth tile (j == 8) on, the top edge drops 5 px, so the right cap is drawn
                    // at that lower cy.
                    for (int j = 0; j < panelWidth / 10 - 2; j++) {
                        if (j == 8) {

                            sprites[62].drawFrame(screenGraphics, 54, cx + 1, panelY + cy, 0, 0, 0);
                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + cy + 10, 0, 0, 0);
                            cy += 5;
                            cx += 10;
                        } else if (j < 8) {
                            sprites[62].drawFrame(screenGraphics, 49, cx + 1, panelY + cy, 0, 0, 0);
                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + cy + 10, 0, 0, 0);
                            cx += 10;
                        } else {
                            //j > 8
                            sprites[62].drawFrame(screenGraphics, 49, cx + 1, panelY + cy, 0, 0, 0);
                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + cy + 10, 0, 0, 0);
                            cx += 10;
                        }
                    }

                    // right up
                    sprites[62].drawFrame(screenGraphics, 47, cx + 1, panelY + cy, 0, 0, 0);
                    sprites[62].drawFrame(screenGraphics, 52, cx + 1, panelY + cy + 10, 0, 0, 0);

                    int rowOffset = 20;
                    cx = 0;
                    for (int j = 0; j < hCount; j++) {
                        sprites[62].drawFrame(screenGraphics, 51, 1, panelY + rowOffset, 0, 0, 0); //left
                        cx += 10;
                        for (int k = 0; k < panelWidth / 10 - 2; k++) {
                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + rowOffset, 0, 0, 0);
                            cx += 10;
                        }
                        sprites[62].drawFrame(screenGraphics, 52, cx + 1, panelY + rowOffset, 0, 0, 0); // right
                        rowOffset += 10;
                        cx = 0;
                    }

                    // 높이가 40 미만이면 원래 높이 기준으로 아래단 위치를 잡는다
                    if (hCount == 0)
                        rowOffset = panelHeight - 20;

                    // The last middle row is pulled up by the uncovered part so the bottom edge
                    // meets the real height. For a height of 65, rowOffset goes 20 to 50, then back to
                    // 45. When the height is under 40, clampedHeight is clamped to 40, so heightRemainder is 0 and this
                    // never applies.
                    if (heightRemainder != 0)
                        rowOffset -= (10 - heightRemainder);

                    // 아래단 그리기
                    sprites[62].drawFrame(screenGraphics, 46, 1, panelY + rowOffset, 0, 0, 0); //left
                    cx += 10;

                    for (int j = 0; j < panelWidth / 10 - 2; j++) {
                        // From the eighth tile on, the bottom edge is 6 px lower, and each such
                        // tile also fills the row above it. The right-hand pieces are drawn at
                        // this raised rowOffset.
                        if (j == 7) {
                            rowOffset += 6;
                            sprites[62].drawFrame(screenGraphics, 55, cx + 1, panelY + rowOffset, 0, 0, 0);

                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + rowOffset - 10, 0, 0, 0);
                            cx += 10;
                        } else if (j < 7) {
                            sprites[62].drawFrame(screenGraphics, 50, cx + 1, panelY + rowOffset, 0, 0, 0);
                            cx += 10;
                        } else {
                            //j > 7
                            sprites[62].drawFrame(screenGraphics, 53, cx + 1, panelY + rowOffset - 10, 0, 0, 0);
                            sprites[62].drawFrame(screenGraphics, 50, cx + 1, panelY + rowOffset, 0, 0, 0);
                            cx += 10;
                        }
                    }

                    sprites[62].drawFrame(screenGraphics, 52, cx + 1, panelY + rowOffset - 10, 0, 0, 0);
                    sprites[62].drawFrame(screenGraphics, 48, cx + 1, panelY + rowOffset, 0, 0, 0);

                    int iconX;
                    int itemY = labelY + 10;
                    // Lists only the stages that belong to the selected column, in stage order.
                    // Each row advances by that stage's itemSpacing.
                    for (int item = 0; item < columnIndex.length; item++) {
                        if (columnIndex[item] == column) {
                            if (item == selectedIndex)
                                drawHighlightBox(5, itemY - 2, 72, itemSpacing[item]);

                            short[] lines = fonts[1].layoutText(getText(itemNameIds[item]), 72, false);
                            fonts[1].drawText(screenGraphics, getText(itemNameIds[item]), lines, 8, 2 + itemY, 0, 999, 0, -1);
                            iconX = 80;
                            // Index 0 of maxSpeedByRank draws no icon. The icons sit 16 px apart,
                            // starting at x = 80 (80, 96, 112, ...).
                            for (int rank = 1; rank < maxSpeedByRank.length; rank++) {
                                int iconY = itemY + 1;
                                if (levelMinRanks[item] >= rank) {
                                    sprites[62].drawFrame(screenGraphics, 30, iconX, iconY, 0, 0, 0);
                                } else if (levelRanks[item] < rank || levelMinRanks[item] >= rank) {
                                    sprites[62].drawFrame(screenGraphics, 32, iconX, iconY, 0, 0, 0);
                                } else {
                                    sprites[62].drawFrame(screenGraphics, 31, iconX, iconY, 0, 0, 0);
                                }
                                iconX += 16;
                            }

                            itemY += itemSpacing[item];
                        }
                    }

                    // The open panel adds its own height plus a 5 px gap, so the next labels are
                    // pushed below it.
                    labelY += columnHeights[column] + 5;
                }
            }
            sprites[62].drawFrame(screenGraphics, 1, 67, 40, 0, 0, 0);
            sprites[62].drawFrame(screenGraphics, 2, 67, 230, 0, 0, 0);
        }

        setFontPalette(1, 0);
        String textSubPlayBonus = getText(212);
        textWidths = fonts[1].layoutText(textSubPlayBonus, 210, false);
        fonts[1].drawText(screenGraphics, textSubPlayBonus, textWidths, 120,
                254, 0, 999, 3, -1);

        sprites[62].drawFrame(screenGraphics, 26, 95, 280, 0, 0, 0);
        drawLabel(2, 0, "x " + upgradePoints, 155, 291, 40);

        drawLabel(2, 0, getText(165), 85, 17, 33);
    }

    private static void clearMenuLayout() {
        // The cached layout arrays and the ready flag are cleared together so a stale layout is
        // never kept. Until helpStrings is allocated again, buildHelpStrings does nothing.
        columnHeights = null;
        itemSpacing = null;
        helpStrings = null;
        upgradeScreenActive = false;
    }

    /**
     * Turns the six upgrade levels into the player's stats before play goes on, through the tables
     * buildHelpStrings shows for them: levelRanks[i] indexes table i. The player takes them from
     * GameObject when it spawns and moves, shoots and collects.
     */
    private static void applyUpgrades() {
        GameObject.maxSpeed = maxSpeedByRank[levelRanks[0]];
        GameObject.itemCapacity = itemCapacityByRank[levelRanks[1]];
        GameObject.maxHp = maxHpByRank[levelRanks[2]];
        GameObject.accelFrames = accelFramesByRank[levelRanks[3]];
        GameObject.shotPower = shotPowerByRank[levelRanks[4]];
        GameObject.magnetRange = magnetRangeByRank[levelRanks[5]];
    }

    private static void buildHelpStrings(boolean forMeasuring) {
        if (helpStrings == null)
            return;

        if (forMeasuring) {
            // This branch shows fixed entries (index 2, and index 0 for accelFramesByRank) instead of the
            // current ranks.
            helpStrings[0] = getText(helpLabelIds[0]) + "\n" + formatNumber(maxSpeedByRank[2], numberFormatMode);
            helpStrings[1] = getText(helpLabelIds[1])
                    + "\n" + getText(secondaryLabelIds[1]) + " " + formatNumber(itemCapacityByRank[2], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[2]) + " " + formatNumber(maxHpByRank[2], numberFormatMode);
            helpStrings[2] = getText(helpLabelIds[2])
                    + "\n" + getText(secondaryLabelIds[3]) + " " + formatNumber(accelFramesByRank[0], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[4]) + " " + formatNumber(shotPowerByRank[2], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[5]) + " " + formatNumber(magnetRangeByRank[2], numberFormatMode);
        } else {
            // Each levelRanks entry indexes its stat table directly, so it must stay within that
            // table's length.
            helpStrings[0] = getText(helpLabelIds[0]) + "\n" + formatNumber(maxSpeedByRank[levelRanks[0]], numberFormatMode);
            helpStrings[1] = getText(helpLabelIds[1])
                    + "\n" + getText(secondaryLabelIds[1]) + " " + formatNumber(itemCapacityByRank[levelRanks[1]], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[2]) + " " + formatNumber(maxHpByRank[levelRanks[2]], numberFormatMode);
            helpStrings[2] = getText(helpLabelIds[2])
                    + "\n" + getText(secondaryLabelIds[3]) + " " + formatNumber(accelFramesByRank[levelRanks[3]], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[4]) + " " + formatNumber(shotPowerByRank[levelRanks[4]], numberFormatMode)
                    + "\n" + getText(secondaryLabelIds[5]) + " " + formatNumber(magnetRangeByRank[levelRanks[5]], numberFormatMode);
        }
    }

    private static void drawHighlightBox(int x, int y, int width, int height) {
        setPatternSeed(-1442807616);
        fillPattern(screenGraphics, x, y, width, height);
        screenGraphics.setColor(0xffffff);
        drawRect(x, y, width, height);
    }

    private static void drawSelectedBox(int x, int y, int width, int height) {
        // Same as drawHighlightBox, plus a second outline 1 px outside. The selected box therefore
        // covers one extra pixel on every side.
        setPatternSeed(-1437036061);
        fillPattern(screenGraphics, x, y, width, height);
        screenGraphics.setColor(0xe6edfa);
        drawRect(x, y, width, height);
        screenGraphics.setColor(0xa59fd5);
        drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    private static boolean checkKeySequence() {
        int key;
        // findFirstReleasedKey gives -1 when no key was released. That leaves progress as it is,
        // while any wrong key restarts the sequence.
        if ((key = findFirstReleasedKey()) == keySequence[keyProgress]) { // 첫 번째 키부터 입력 받음
            keyProgress += 1;
            if (keyProgress == keySequence.length) {
                keyProgress = 0;
                // Each full sequence toggles cheats and always clears cheatFlags. Switching them
                // off also resets every cheat value, so nothing stays active while cheats are
                // hidden. Only the completing key returns true.
                cheatEnabled = !cheatEnabled;
                cheatFlags = 0;
                if (!cheatEnabled) {
                    godMode = false;
                    freeMove = false;
                    profileMode = 0;
                    debugPage = 0;
                    cameraDirty = false;
                    cheatKeyTimer = 0;
                    cheatFlash = false;
                    debugHud = 0;
                    GameObject.showDebugInfo = false;
                }
                return true;
            }
        } else if (key != -1) {
            keyProgress = 0;
        }
        return false;
    }

    private static void handleCheatKeys() {
        if (cheatEnabled) {
            // Every cheat needs key 16 held together with its own key. cheatFlags mirrors active
            // cheats bit by bit: 1 god, 2 fly, 4 overlay, 8 page, 32 hud, 64 screen 16, 128 debug
            // info.
            if (isKeyDown(16) && isHeldFor(7, 73L)) {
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

            if (isKeyDown(16) && isHeldFor(8, 73L)) {
                resetKeyStates();
                freeMove = !freeMove;
                if (freeMove) {
                    cheatFlags |= 2;
                } else {
                    cheatFlags &= -3;
                }
            }

            if (isKeyDown(16) && isHeldFor(9, 73L)) {
                resetKeyStates();
                // Cycles 0 to 5. Bit 4 is set while the value is not 0.
                profileMode = (profileMode + 1) % 6;
                if (profileMode > 0)
                    cheatFlags |= 4;
                else
                    cheatFlags &= ~4;
            }

            if (isKeyDown(16) && isHeldFor(10, 73L)) {
                resetKeyStates();
                // Cycles 0 to 2. Each step marks the camera as needing an update.
                debugPage = (debugPage + 1) % 3;
                cameraDirty = true;
                if (debugPage > 0)
                    cheatFlags |= 8;
                else
                    cheatFlags &= ~8;
            }

            if (isKeyDown(16) && isHeldFor(11, 73L)) {
                resetKeyStates();
                refreshRequested = true;
                refreshCounter = 0;
                // Only clears bit 16. No code here sets it.
                cheatFlags &= ~16;
            }

            if (isKeyDown(16) && isHeldFor(12, 73L)) {

                resetKeyStates();
                debugHud = (debugHud + 1) % 3;
                if (debugHud > 0)
                    cheatFlags |= 32;
                else
                    cheatFlags &= ~32;
            }

            if (isKeyDown(16) && isHeldFor(13, 73L)) {
                resetKeyStates();
                // Sets hp directly without calling takeDamage.
                GameObject.player.hp = 0;
            }

            // 조건에 맞는 오브젝트마다 남은 체력만큼 피해를 준다
            if (isKeyDown(16) && isHeldFor(14, 73L)) {
                resetKeyStates();
                // Only slots below actorCount are checked, and null slots are skipped.
                for (int i = 0; i < actorCount; i++) {
                    GameObject gameObject;
                    if ((gameObject = activeObjects[i]) != null &&
                            gameObject.hp > 0 &&
                            (gameObject.flags & 32) != 0 &&
                            gameObject.active) {
                        gameObject.takeDamage(gameObject.hp, GameObject.player);
                    }
                }
            }

            // 화면 13과 16 사이를 전환한다
            if (isKeyDown(16) && isHeldFor(15, 73L)) {
                resetKeyStates();
                // Only screens 13 and 16 react. On any other screen the combination does nothing.
                switch (currentScreen) {
                    case 13:
                        // The timer and limits are set before changeScreen(16).
                        energy = 30;
                        barDenominator = 900;
                        barNumerator = 900;
                        changeScreen(16);
                        cheatFlags |= 64;
                        break;
                    case 16:
                        changeScreen(13);
                        cheatFlags &= ~64;
                        break;
                }
            }

            if (isKeyDown(16) && isHeldFor(6, 73L)) {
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

    private static void drawDebugOverlay() {
        if (cheatEnabled) {
            setFontPalette(1, 0);
            fonts[1].drawString(screenGraphics, "*", 1, 1, 20, true);
            setFontPalette(1, 1);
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
                    fonts[1].drawString(screenGraphics, label, 239, (i + 1) * 10, 24, true);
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
        offsetX2 = 0;
        offsetY2 = 0;
        if (profileMode != 1) {
            return;
        }
        // The zoomed-sprite figure has slot 3 subtracted from slot 0.
        fonts[1].drawString(screenGraphics, "DRAW_ZOOMED_SPRITE = " + (sectionTimes[0] - sectionTimes[3]), 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_PERSPECTIVE = " + sectionTimes[1], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_PERSPECTIVE_HORIZONTAL = " + sectionTimes[2], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_TEXTURE_3D = " + sectionTimes[3], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_TRIANGLE = " + sectionTimes[4], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_ROAD = " + sectionTimes[5], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_BG = " + sectionTimes[7], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "DRAW_ALL = " + sectionTimes[T_DRAW_EVT], 1, y, 20, true);
        y += 20;
        fonts[1].drawString(screenGraphics, "AI = " + sectionTimes[T_MAIN], 1, y, 20, true);
        // All 20 slots are cleared after printing, so each figure is the time summed since the
        // last time they were drawn. This runs only while profileMode is 1.
        for (int i = 0; i < 20; i++) {
            sectionTimes[i] = 0L;
        }
    }

    public static void startTiming(int index) {
        if (profileMode != 1) {
            return;
        }
        sectionStarts[index] = System.currentTimeMillis();
    }

    public static void stopTiming(int index) {
        if (profileMode != 1) {
            return;
        }
        // Adds the time since the matching startTiming, so a slot can add up several spans before
        // drawProfileStats clears it. Both calls do nothing unless profileMode is 1.
        sectionTimes[index] += System.currentTimeMillis() - sectionStarts[index];
    }

    // message 0: enter, 1: update, 2: paint, 3: leave
    private static void updateLoadingScreen(int message) {
        if (message == EVT_INIT) {
            loadingTicks = 0;
            stopSound(0);
            // fonts[24] stays cached until EVT_EXIT clears it; the archive is opened only to load
            // it and is closed again at once.
            if (fonts[24] == null) {
                openArchive("/8");
                fonts[24] = loadSprite(1, 1, true, true);
                closeArchive();
            }
            setHint(-1, -1, false);
            ended = false;
            loadingActive = true;
            loadStep = 0;
            // number of load steps for each loading screen
            switch (GameCanvas.loadingMode) {
                case 0:
                    loadStepLimit = 11;
                    break;
                case 1:
                    loadStepLimit = 358;
                    break;
                case 2:
                    loadStepLimit = 3;
                    break;
                case 3:
                    loadStepLimit = 4;
                    break;
                // Case 8 has no break, so it falls into case 9 and ends with 2. Screens with no case
                // keep the count from the previous screen.
                case 5:
                    loadStepLimit = 2;
                    break;
                case 4:
                    loadStepLimit = 3;
                    break;
                case 6:
                    loadStepLimit = 1;
                    break;
                case 7:
                    loadStepLimit = 2;
                    break;
                case 8:
                    loadStepLimit = 1;
                case 9:
                    loadStepLimit = 2;
                    break;
                case 10:
                    loadStepLimit = 1;
                    break;
                case 11:
                    loadStepLimit = 1;
                    break;
                case 12:
                    loadStepLimit = 1;
                    break;
                case 13:
                    loadStepLimit = 4;
                    break;
                case 14:
                    loadStepLimit = 3;
                    break;
                case 15:
                    loadStepLimit = 1;
                    break;
                case 16:
                    loadStepLimit = 1;
                    break;
                case 18:
                    loadStepLimit = 3;
                    break;
                default:
                    break;
            }
            if (GameCanvas.loadingMode != 0) {
                // On screen 1, stages up to 7 always show their own text, 98 + stage; every other
                // screen except 0 draws a random hint.
                if (GameCanvas.loadingMode == 1 && currentStage <= 7) {
                    loadingTextId = 98 + currentStage;
                } else if (((loadingTextId = randomInRange(8, 16)) == 12 || loadingTextId == 13 || loadingTextId == 14)
                        && sprites[29] == null) {
                    openArchive("/7");
                    sprites[29] = loadSprite(29, 1, true, false);
                    sprites[29].build();
                    closeArchive();
                }
            }
        }
        if (message == EVT_EXIT) {
            GameCanvas.loadingMode = 17;
            fonts[24] = null;
        }
        if (message == EVT_UPDATE) {
            runTimedLoadSteps();
            // With cheats on, pressing key 11 or 5 runs every remaining step within this one
            // update.
            if (cheatEnabled && (isKeyJustPressed(11) || isKeyJustPressed(A_CENTER))) {
                while (!ended) {
                    runTimedLoadSteps();
                }
            }
            if (loadingActive && ended) {
                if (GameCanvas.loadingMode == 1) {
                    int key;
                    // Screen 1 waits for key 5 or 11 to be released, and its key states are
                    // cleared so that release does not carry into the next state.
                    if ((key = findFirstReleasedKey()) == A_CENTER || key == 11) {
                        changeScreen(targetScreen);
                        loadingActive = false;
                        // -1 marks that no target is pending, so the switch happens only once.
                        targetScreen = -1;
                        resetKeyStates();
                    }
                } else {
                    changeScreen(targetScreen);
                    loadingActive = false;
                    targetScreen = -1;
                }
            }
        }
        if (message == EVT_PAINT) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            // Screens 0, 2 and 18 get only the short text with dots; all others get the full
            // gradient view.
            if (GameCanvas.loadingMode != 0 && GameCanvas.loadingMode != 2 && GameCanvas.loadingMode != 18) {
                setFontPalette(1, 0);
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
                    sprites[51].build();
                    closeArchive();
                }
                if (currentStage <= 7) {
                    sprites[51].drawFrame(screenGraphics, 8, 20, 120, 0, 0, 0);
                }
                fonts[24].drawFrame(screenGraphics, 0, 55, 74, 0, 0, 0);
                fonts[24].drawAnimFrame(screenGraphics, 0, screenFrames % 5, 218, 308, 0, 0, 0);
                setFontPalette(1, 0);
                if (currentStage <= 7) {
                    fonts[1].drawString(screenGraphics, getText(177), 140, 55, 17, true);
                }
                setFontPalette(1, 0);
                loadingText = getText(loadingTextId);
                loadingText = formatMessage(loadingText,
                        new String[]{midlet.getAppProperty("MIDlet-Version")});
                loadingTextLines = fonts[1].layoutText(loadingText, screenWidth - 60, false);
                if (loadingTextId == 12) {
                    sprites[29].drawFrame(screenGraphics, 10,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(10) >> 1), 100, 0, 0, 0);
                    fonts[1].drawText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else if (loadingTextId == 13) {
                    sprites[29].drawFrame(screenGraphics, 1,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(1) >> 1), 100, 0, 0, 0);
                    fonts[1].drawText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else if (loadingTextId == 14) {
                    sprites[29].drawFrame(screenGraphics, 6,
                            (screenWidth >> 1) - (sprites[29].getFrameWidth(6) >> 1), 100, 0, 0, 0);
                    fonts[1].drawText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            100 + (sprites[29].getFrameHeight(10) << 2) / 3, 0, 999, 17, -1);
                } else {
                    fonts[1].drawText(screenGraphics, loadingText, loadingTextLines, Listener.TEXT_CENTER_X,
                            200, 0, 999, 3, -1);
                }
                // loadStepLimit must be nonzero here. For example, 179 of 358 steps shows 50.
                int percent = loadStep * 100 / loadStepLimit;
                String percentText = "" + percent;
                setFontPalette(2, 0);
                if (ended && GameCanvas.loadingMode == 1) {
                    // blinking prompt once loading has finished
                    if (screenFrames % 10 > 5) {
                        fonts[2].drawString(screenGraphics, getText(42), 114, 285, 17, true);
                    }
                } else {
                    fonts[2].drawString(screenGraphics, percentText + "  %", 130, 285, 17, true);
                }
                if (currentStage <= 7) {
                    String stageText = getText(stageTextIds[currentStage]);
                    stageText = formatMessage(stageText,
                            new String[]{midlet.getAppProperty("MIDlet-Version")});
                    setFontPalette(1, 2);
                    short[] lines = fonts[1].layoutText(stageText, 240, false);
                    fonts[1].drawText(screenGraphics, stageText, lines, 150, 80, 0, 999, 3, -1);
                }
            } else {
                String text = getText(40);
                // The loop runs loadingTicks % 3 + 1 times, giving 1 to 3 dots in turn.
                for (int i = 0; i <= loadingTicks % 3; i++) {
                    text = text + ".";
                }
                fonts[2].drawString(screenGraphics, text, 120, 285, 17, true);
            }
        }
    }
    
 // Main menu: 0 = set up, 1 = input, 2 = draw, 3 = remember the selection.
 // The low 28 bits of an item hold its string id, the high bits its flags.
 private void updateMainMenu(int eventType)
  {
    // Any blink in progress keeps the screen redrawing.
    if (this.blinkTimer >= 0) {
      needsRedraw = true;
    }
    // Once the confirm blink has run past 10 ticks, the selected item's action runs a single time.
    if (this.blinkTimer > 10)
    {
      // The action matches on the low 28 bits only, so flag bits added at setup never change which
      // branch runs.
      if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 66)
      {
        currentStage = 0;
        menuMode = 1;
        targetScreen = 13;
        loadingMode = 1;
        bonusRound = false;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 92)
      {
        // The same 0..7 range is applied to the value the continue item starts from.
        if (savedStage > 7) {
          savedStage = 0;
        }
        currentStage = savedStage;
        applyUpgrades();
        menuMode = 1;
        targetScreen = 13;
        loadingMode = 1;
        if (checkpointState >= 0) {
          forceReset = true;
        }
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 76)
      {
        menuMode = 4;
        targetScreen = 15;
        savedCursors[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 176)
      {
        menuMode = 4;
        targetScreen = 22;
        savedCursors[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 69)
      {
        menuMode = 4;
        targetScreen = 8;
        savedCursors[1] = 0;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 70)
      {
        menuMode = 4;
        targetScreen = 20;
        menuType = -1;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 72)
      {
        menuMode = 4;
        targetScreen = 14;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 74)
      {
        menuMode = 2;
        startMessage(43, 0, true);
      }
      else if (((itemFlags[selectedIndex] & 0xFFFFFFF) == 67) || ((itemFlags[selectedIndex] & 0xFFFFFFF) == 210) || ((itemFlags[selectedIndex] & 0xFFFFFFF) == 211))
      {
        stopAll();
        menuMode = 4;
        targetScreen = 24;
      }
      else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 209)
      {
        stopAll();
        menuMode = 4;
        targetScreen = 25;
      }
      // Resetting the timer to -1 and dropping blinkFlags stops the action from firing again. The
      // next confirm then builds a fresh flag array.
      this.blinkTimer = -1;
      blinkFlags = null;
      updateFade(true);
      return;
    }
    int key;
    if (eventType == EVT_INIT)
    {
      loadGame();
      this.armed = false;
      // Zeroing the slide offsets restarts the slide-in each time the menu is set up.
      for (int i = 0; i < this.slideOffsets.length; i++) {
        this.slideOffsets[i] = 0;
      }
      this.scrollX = 0;
      if ((!AudioPlayer.isChannelBusy(0)) && ((previousScreen == 5) || (previousScreen == 24))) {
        playEffect(0, false);
      }
      // Each sprite is loaded only while its slot is still null. Archive "/7" is opened and closed
      // around every single load.
      if (sprites[59] == null)
      {
        openArchive("/7");
        sprites[59] = loadSprite(59, 1, true, false);
        closeArchive();
      }
      if (sprites[70] == null)
      {
        openArchive("/7");
        sprites[70] = loadSprite(70, 1, true, false);
        closeArchive();
      }
      if (sprites[60] == null)
      {
        openArchive("/7");
        sprites[60] = loadSprite(60, 1, true, false);
        closeArchive();
      }
      if (sprites[61] == null)
      {
        openArchive("/7");
        sprites[61] = loadSprite(61, 1, true, false);
        closeArchive();
      }
      if (sprites[75] == null) // the option lists' bars: a stage unloads both
      {
        openArchive("/7");
        sprites[62] = loadSprite(62, 1, true, false);
        sprites[75] = loadSprite(75, 1, true, false);
        closeArchive();
      }
      // Stages run 0..7. A stored stage past that range restarts from stage 0 and sets checkpointState
      // to -1.
      if (currentStage > 7)
      {
        this.checkpointState = -1;
        currentStage = 0;
      }
      // The list must be built before the replace and remove calls below, which edit items by id.
      setListItems(0, mainMenuItems, 5);
      // When any progress exists, the start item 66 becomes the continue item 92.
      if ((this.checkpointState >= 0) || (currentStage > 0)) {
        replaceListItem(66, 92);
      }
      if ((highestStage <= 7) && (!this.cheatUnlocked)) {
        removeListItem(176, false);
      }
      setHint(-1, 24, false);
      fadeDirection = 1;
      this.fadeTimeMs = 0L;
      this.needsRedraw = true;
      selectedIndex = 0;
      scrollOffset = 0;
      switch (ImageDrawer.getOfferState())
      {
        case -1: 
          removeListItem(67, true);
          break;
        case 0: 
          // Offer states 0, 1 and 2 swap in ids 67, 211 and 210 with both flag bits 0x40000000 and
          // 0x20000000 set: 1610612803 = 0x60000000 + 67, 1610612947 = 0x60000000 + 211,
          // 1610612946 = 0x60000000 + 210. This is why the action code treats 67, 210 and 211
          // alike. State -1 removes the item; any other state leaves it as built.
          replaceListItem(67, 1610612803);
          break;
        case 1: 
          replaceListItem(67, 1610612947);
          break;
        case 2: 
          replaceListItem(67, 1610612946);
          break;
      }
      if (!ImageDrawer.isExtraItemEnabled()) {
        removeListItem(209, true);
      } else {
        // 536871121 = 0x20000000 + 209, so the item keeps id 209 and gains only the 0x20000000
        // flag.
        replaceListItem(209, 536871121);
      }
    }
    if (eventType == EVT_EXIT) {
      // Event 3 saves the cursor so the selection can be restored later.
      this.savedCursors[0] = selectedIndex;
    }
    if (eventType == EVT_UPDATE)
    {
      checkKeySequence();
      if (cheatEnabled)
      {
        this.cheatUnlocked = true;
        highestStage = 8;
      }
      // Input is ignored while an item is blinking.
      if (this.blinkTimer != -1) {
        return;
      }
      if (dialogAnswered)
      {
        dialogAnswered = false;
        this.fadeTimeMs = 0L;
        fadeDirection = 1;
        // Item 74 opens prompt 43. Answering it with argument 1 ends the application instead of
        // returning to the menu.
        if ((commandId == 43) && (dialogAnswer == 1))
        {
          AppMain.instance.destroyApp(true);
          return;
        }
      }
      else
      {
        moveListCursor();
        // Keys 18, 5 and 11 confirm. The first press while rows are still sliding only arms the
        // list, which then draws settled. A press on an armed list starts the blink on the
        // selected item.
        if (((key = findFirstReleasedKey()) == A_FIRE) || (key == A_CENTER) || (key == 11))
        {
          if (this.armed)
          {
            if (this.blinkFlags == null)
            {
              // Created lazily with one flag per list item. Only the selected item's flag is set.
              this.blinkFlags = new int[itemFlags.length];
              for (int i = 0; i < this.itemFlags.length; 
                i++) {
                this.blinkFlags[i] = 0;
              }
            }
            this.blinkFlags[selectedIndex] = 1;
            this.blinkTimer = 0;
          }
          else
          {
            this.armed = true;
          }
        }
      }
      updateFade(true);
    }
    if (eventType == EVT_PAINT)
    {
      if (this.animating)
      {
        this.needsRedraw = true;
        this.animating = false;
      }
      this.needsRedraw = true;
      if (true || forceDraw)
      {
        screenGraphics.setColor(0);
        
        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        sprites[59].setPalette(0);
        sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
        sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        if (this.armed) {
          sprites[61].drawFrame(screenGraphics, 3, 10, 70, 0, 0, 0);
        }
        if (!dialogOpen)
        {
          setFontPalette(2, 2);
          fonts[2].drawString(screenGraphics, getText(65), (screenWidth >> 1) + 18, 3 + Listener.HEADER_Y + 10 + 9, 3, true);
          if (!this.armed)
          {
            // Items slide in one after another until the last one has arrived
            key = Listener.LIST_Y + (Listener.LIST_HEIGHT >> 1) + 20 - (((entryCount < visibleRows ? entryCount : visibleRows) - 1) * 17);
            for (int i = 0; i < (entryCount < visibleRows ? entryCount : visibleRows); i++)
            {
              int index;
              // The loop runs min(entryCount, visibleRows) times, so with an empty list it never
              // reaches the modulo by zero. The modulo wraps rows past the end back to the top.
              if ((index = (scrollOffset + i) % entryCount) >= 0)
              {
                // Without listItems, rows show string 0 followed by a 1-based row number.
                String itemText = listItems != null ? getText(itemFlags[index] & 0xFFFFFFF) : getText(0) + " " + (index + 1);
                fonts[2].measureText(itemText.toUpperCase(), null);
                int textWidth = Sprite.textWidth;
                // Items with the top flag bit always take the unselected button look, even at the
                // cursor.
                if ((itemFlags[index] & 0x80000000) == -2147483648)
                {
                  int xOffset = (sprites[60].getFrameWidth(2) >> 1) - 24;
                  int x;
                  // Rows slide in from 200 px left of their resting x in rowX[i]. slideOffsets[i]
                  // grows by 40 per frame up to 200, so a row settles after 5 frames. Row i starts
                  // moving only once row i-1 has passed 100, three frames later. Example:
                  // slideOffsets[i] = 80 puts the row at rowX[i] - 120.
                  if ((x = this.rowX[i] - 200 + this.slideOffsets[i]) >= this.rowX[i]) {
                    x = this.rowX[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.slideOffsets[(i - 1)] > 100)) {
                    this.slideOffsets[i] += 40;
                  } else if (i == 0) {
                    this.slideOffsets[i] += 40;
                  }
                  if (this.slideOffsets[i] >= 200) {
                    this.slideOffsets[i] = 200;
                  }
                  setFontPalette(2, 1);
                  sprites[60].drawFrame(screenGraphics, 2, x + 14, key - 14, 0, 0, 0);
                  fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14, key, 3, true);
                  sprites[60].drawFrame(screenGraphics, 6, x + 1 + sprites[60].getFrameWidth(2), key + 9, 0, 0, 0);
                }
                else if (i + scrollOffset == selectedIndex)
                {
                  int xOffset = (sprites[60].getFrameWidth(1) >> 1) - 11;
                  int x;
                  if ((x = this.rowX[i] - 200 + this.slideOffsets[i]) >= this.rowX[i]) {
                    x = this.rowX[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.slideOffsets[(i - 1)] > 100)) {
                    this.slideOffsets[i] += 40;
                  } else if (i == 0) {
                    this.slideOffsets[i] += 40;
                  }
                  if (this.slideOffsets[i] >= 200) {
                    this.slideOffsets[i] = 200;
                  }
                  setFontPalette(2, 0);
                  sprites[60].drawFrame(screenGraphics, 1, x, key - 17, 0, 0, 0);
                  // Text wider than the button scrolls inside a clip
                  if (textWidth > sprites[60].getFrameWidth(1) - 12)
                  {
                    screenGraphics.setClip(x - 11 + 5, 0, sprites[60].getFrameWidth(1) - 12, screenHeight);
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + this.scrollX, key, 3, true);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // The marquee moves one pixel per frame. Once the text has fully left on the
                    // left side, it restarts at half its width.
                    if (--this.scrollX < -textWidth) {
                      this.scrollX = (textWidth >> 1);
                    }
                  }
                  else
                  {
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2, key, 3, true);
                  }
                  if ((itemFlags[index] & 0x20000000) == 536870912) {
                    setFontPalette(2, 3);
                  }
                }
                else
                {
                  int xOffset = (sprites[60].getFrameWidth(2) >> 1) - 24;
                  int x;
                  if ((x = this.rowX[i] - 200 + this.slideOffsets[i]) >= this.rowX[i]) {
                    x = this.rowX[i];
                  }
                  int x2 = x + xOffset;
                  if ((i != 0) && (this.slideOffsets[(i - 1)] > 100)) {
                    this.slideOffsets[i] += 40;
                  } else if (i == 0) {
                    this.slideOffsets[i] += 40;
                  }
                  if (this.slideOffsets[i] >= 200) {
                    this.slideOffsets[i] = 200;
                  }
                  setFontPalette(2, 1);
                  sprites[60].drawFrame(screenGraphics, 2, x + 14, key - 14, 0, 0, 0);
                  if (textWidth > sprites[60].getFrameWidth(2) - 10)
                  {
                    screenGraphics.setClip(x + 14 - 24 + 5, 0, sprites[60].getFrameWidth(2) - 10, screenHeight);
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14 + this.scrollX, key, 3, true);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (--this.scrollX < -textWidth) {
                      this.scrollX = (textWidth >> 1);
                    }
                  }
                  else
                  {
                    fonts[2].drawString(screenGraphics, itemText.toUpperCase(), x2 + 14, key, 3, true);
                  }
                  if ((itemFlags[index] & 0x20000000) == 536870912) {
                    setFontPalette(2, 3);
                  }
                }
                // The 0x40000000 flag adds a blinking icon. Its return value keeps a redraw
                // pending on the next frame.
                if ((itemFlags[index] & 0x40000000) == 1073741824) {
                  this.animating = ImageDrawer.drawMarker(screenGraphics, this.images[1], this.rowX[i] + 207, key - 4, 24);
                }
              }
              key += 35;
              // The list counts as armed once the last slideOffsets slot reaches 200. slideOffsets must
              // therefore be sized so its last slot belongs to the last row that slides in.
              if (this.slideOffsets[(this.slideOffsets.length - 1)] >= 200) {
                this.armed = true;
              }
            }
          }
          else
          {
            drawItemsCentered(Listener.LIST_Y + (Listener.LIST_HEIGHT >> 1));
          }
          setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
        needsRedraw = false;
      }
    }
  }
  
  private static void drawButtonList(int y)
  {
    // y arrives as the list's center. Rows are 35 px apart, so moving up (n - 1) * 17 roughly
    // centers them. Example: 5 rows start 68 px above the center.
    y -= ((entryCount < visibleRows ? entryCount : visibleRows) - 1) * 17;
    
    screenGraphics.setColor(-1);
    
    drawArrow((screenWidth >> 1) - 70 + 20, y - 24, 0, 5);
    int i;
    String itemText;
    for (i = 0; i < (entryCount < visibleRows ? entryCount : visibleRows); i++)
    {
      int index;
      if ((index = (scrollOffset + i) % entryCount) >= 0)
      {
        itemText = listItems != null ? getText(itemFlags[index] & 0xFFFFFFF) : getText(0) + " " + (index + 1);
        fonts[2].measureText(itemText.toUpperCase(), null);
        if ((itemFlags[index] & 0x80000000) == -2147483648)
        {
          setFontPalette(2, 4);
          // Two stacked bars, 75 and 62 wide, each take three frame indices. The selected row uses
          // frames 0-2 for the outer bar instead of 3-5.
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 6, 7, 8);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
        }
        else if (i + scrollOffset == selectedIndex)
        {
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 0, 1, 2);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          setFontPalette(2, 3);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
          if ((itemFlags[index] & 0x20000000) == 536870912) {
            setFontPalette(2, 3);
          }
        }
        else
        {
          setFontPalette(2, 4);
          drawSegmentedBar(2, 75, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 3, 4, 5);
          drawSegmentedBar(2, 62, itemText.toUpperCase(), (screenWidth >> 1) - 70, y - 13, 6, 6, 7, 8);
          fonts[2].drawString(screenGraphics, itemText.toUpperCase(), (screenWidth >> 1) - 70, y, 6, true);
          if ((itemFlags[index] & 0x20000000) == 536870912) {
            setFontPalette(2, 3);
          }
        }
        if ((itemFlags[index] & 0x40000000) == 1073741824) {
          animating = ImageDrawer.drawMarker(screenGraphics, images[1], Listener.LIST_X + 207, y - 4, 24);
        }
      }
      y += 35;
    }
    // This undoes the step after the last row, so the down arrow sits 24 px below that row, as the
    // up arrow sits 24 px above the first.
    y -= 35;
    
    screenGraphics.setColor(-1);
    
    drawArrow((screenWidth >> 1) - 70 + 20, y + 24, 1, 5);
  }
  
  // Draws three texts, each with the MIDlet version filled in, stacked around the middle
  private static void drawVersionTexts(int[] textIds, int x, int y)
  {
    // lineCounts[i] holds the wrapped line count of each text. total is their combined height plus
    // 40. Example: line height 12, spacing 2 and counts 2, 1, 3 give 14 * 6 + 40 = 124, so the
    // first text starts at 150 - 62 = 88.
    int[] lineCounts = new int[textIds.length];
    int i;
    int total = 0;
    for (i = 0; i < textIds.length; i++)
    {
      String text = getText(textIds[i]);
      
      lineCounts[i] = fonts[1].layoutText(formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") }), screenWidth - 30, false)[0];
      total += (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * lineCounts[i];
    }
    total += 40;
    String text = getText(textIds[0]);
    String message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    // The message is wrapped again right before its draw call, because the loop above last wrapped
    // a different text.
    fonts[1].layoutText(message, screenWidth - 30, false);
    fonts[1].drawText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2, 0, 999, 17, -1);
    
    text = getText(textIds[1]);
    message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    fonts[1].layoutText(message, screenWidth - 30, false);
    // The second text starts 20 px below the first. The third starts 30 px below the second.
    fonts[1].drawText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2 + (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * lineCounts[0] + 20, 0, 999, 17, -1);
    
    text = getText(textIds[2]);
    message = formatMessage(text, new String[] { midlet.getAppProperty("MIDlet-Version") });
    
    fonts[1].layoutText(message, screenWidth - 30, false);
    fonts[1].drawText(screenGraphics, message, promptGlyphs, Listener.TEXT_X, 150 - total / 2 + (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * (lineCounts[0] + lineCounts[1]) + 50, 0, 999, 17, -1);
  }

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
            case EVT_INIT: {
                GameCanvas.setHint(23, 24, false);
                loadingMode = 17;
                break;
            }
            case EVT_UPDATE: {
                int key;
                // Keys 18, 5 and 11 confirm and key 19 goes back, the same as on the list screens.
                // A stage above 7 wraps to 0 instead of starting a level.
                if ((key = GameCanvas.findFirstReleasedKey()) == A_FIRE || key == A_CENTER || key == 11) {
                    if (currentStage > 7) {
                        currentStage = 0;
                        GameCanvas.playSound(11);
                        GameCanvas.changeScreen(7);
                        break;
                    }
                    GameCanvas.clearCheckpoint();
                    targetScreen = 13;
                    loadingMode = 1;
                    GameCanvas.changeScreen(5);
                    break;
                }
                if (key == A_CLEAR) {
                    GameCanvas.playSound(11);
                    GameCanvas.changeScreen(18);
                    break;
                }
                break;
            }
            case EVT_PAINT: {
                if (action != EVT_PAINT) break;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.setFontPalette(2, 0);
                fonts[2].drawString(screenGraphics, "WIP VERSION", Listener.TITLE_X, 70, 17, true);
                GameCanvas.setFontPalette(1, 0);
                fonts[1].drawString(screenGraphics, "BACK TO GAME UPGRADE   ", Listener.BACK_LABEL_X, 150, 17, true);
                fonts[1].drawString(screenGraphics, "SELECT TO NEXT LEVEL   ", Listener.NEXT_LABEL_X, 180, 17, true);
                break;
            }
        }
    }

    private static void updatePuzzleScreen(int action) {
        if (action == EVT_INIT) {
            // puzzleLoaded makes the sprite loading and board build run only once. The options
            // screen also reads this flag to decide whether to draw the game behind it.
            if (!puzzleLoaded) {
                GameCanvas.openArchive("/7");
                GameCanvas.sprites[54] = GameCanvas.loadSprite(54, 1, true, false);
                for (int i = 0; i < GameCanvas.sprites[54].getFrameCount(); ++i) {
                    GameCanvas.sprites[54].cacheFrame(i);
                }
                GameCanvas.sprites[54].finishBuild();
                GameCanvas.sprites[56] = GameCanvas.loadSprite(56, 1, true, false);
                for (int i = 0; i < GameCanvas.sprites[56].getFrameCount(); ++i) {
                    GameCanvas.sprites[56].cacheFrame(i);
                }
                GameCanvas.sprites[56].finishBuild();
                GameCanvas.closeArchive();
                if (puzzleHintsShown) {
                    // reshuffle while any of the four center cells holds 0, 1, 2 or 3 respectively
                    boolean retry;
                    do {
                        board = GameCanvas.combineQuadrants(GameCanvas.shuffle(topLeftTiles), GameCanvas.shuffle(topRightTiles), GameCanvas.shuffle(bottomLeftTiles), GameCanvas.shuffle(bottomRightTiles));
                        // Each quadrant is shuffled on its own, so a tile never leaves its
                        // quadrant. The loop repeats until none of the four center cells holds its
                        // listed value, and each retry reshuffles all four quadrants.
                        retry = board[(boardRows >> 1) - 1][(boardCols >> 1) - 1] == 0 || board[(boardRows >> 1) - 1][boardCols >> 1] == 1 || board[boardRows >> 1][(boardCols >> 1) - 1] == 2 || board[boardRows >> 1][boardCols >> 1] == 3;
                    } while (retry);
                } else {
                    do {
                        board = GameCanvas.combineQuadrants(topLeftTiles, topRightTiles, bottomLeftTiles, bottomRightTiles);
                    } while (GameCanvas.isSolved());
                }
                puzzleLoaded = true;
            }
            GameCanvas.setHint(-1, -2, false);
        }
        if (action == EVT_UPDATE) {
            int key = GameCanvas.findFirstReleasedKey();
            moveDirection = 0;
            switch (key) {
                case A_UP:
                case 8: {
                    moveDirection = 1;
                    break;
                }
                case A_DOWN:
                case 14: {
                    moveDirection = 2;
                    break;
                }
                case A_RIGHT:
                case 12: {
                    moveDirection = 4;
                    break;
                }
                case A_LEFT:
                case 10: {
                    moveDirection = 3;
                    break;
                }
                case A_CENTER:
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
            if (!puzzleHintsShown) {
                puzzleHintsShown = true;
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
                GameCanvas.changeScreen(17);
            }
            boolean solved = false;
            switch (moveDirection) {
                case 1: {
                    // Up and down change cursorY and cursorRow, while left and right change cursorX and
                    // cursorCol. The cursor covers a 2x2 block anchored at
                    // board[cursorRow][cursorCol], so cursorRow must stay at most boardRows - 2
                    // and cursorCol at most boardCols - 2. Each step moves the cursor one cell
                    // size minus 3 pixels.
                    if (cursorY <= 0) break;
                    cursorY -= GameCanvas.cellHeight - 3;
                    --cursorRow;
                    GameCanvas.playSound(10);
                    break;
                }
                case 2: {
                    if (cursorY >= GameCanvas.cellHeight * (boardRows - 2) - 9) break;
                    cursorY += GameCanvas.cellHeight - 3;
                    ++cursorRow;
                    GameCanvas.playSound(10);
                    break;
                }
                case 3: {
                    if (cursorX <= 0) break;
                    cursorX -= GameCanvas.cellWidth - 3;
                    --cursorCol;
                    GameCanvas.playSound(10);
                    break;
                }
                case 4: {
                    if (cursorX >= GameCanvas.cellWidth * (boardCols - 2) - 9) break;
                    cursorX += GameCanvas.cellWidth - 3;
                    ++cursorCol;
                    GameCanvas.playSound(10);
                    break;
                }
                case 5: {
                    // Every rotation costs one energy, whether or not it solves the board.
                    --energy;
                    GameCanvas.playSound(11);
                    // rotate the 2x2 block under the cursor
                    int tile = board[cursorRow][cursorCol];
                    board[cursorRow][cursorCol] = board[cursorRow + 1][cursorCol];
                    board[cursorRow + 1][cursorCol] = board[cursorRow + 1][cursorCol + 1];
                    board[cursorRow + 1][cursorCol + 1] = board[cursorRow][cursorCol + 1];
                    board[cursorRow][cursorCol + 1] = tile;
                    if (!GameCanvas.isSolved()) break;
                    solved = true;
                    GameCanvas.playSound(9);
                    break;
                }
            }
            // Solving is checked before the loss, so a rotation that solves the board and also
            // spends the last energy still counts as a win.
            if (solved) {
                GameCanvas.changeScreen(13);
                GameObject.showMessage(winMessage);
            } else if (energy <= 0 || barNumerator <= 0) {
                GameCanvas.changeScreen(13);
                GameObject.showMessage(loseMessage);
            }
            GameCanvas.handleCheatKeys();
            key = GameCanvas.findFirstReleasedKey();
            // Key 18 or forceDraw leaves for target 10, except once the stage is cleared or while blocked.
            if (!stageCleared && !blocked && (key == A_FIRE || forceDraw)) {
                GameCanvas.playSound(11);
                repaintNeeded = true;
                GameCanvas.changeScreen(10);
            }
        }
        if (action == EVT_PAINT) {
            GameCanvas.drawGame(screenGraphics);
            GameCanvas.drawDebugOverlay();
        }
        if (action == EVT_EXIT) {
            // HUD sprites are kept when nextScreen is 10 or 17, the two targets this screen
            // sets besides 13.
            if (nextScreen != 10 && nextScreen != 17) {
                GameCanvas.releasePuzzleSprites();
            }
        }
    }

    private void updateLevelSelect(int action) {
        if (action == EVT_INIT) {
            GameCanvas.setListItems(4, buttonIds, 5);
            GameCanvas.setHint(23, 24, false);
            if (highestStage > 8) {
                highestStage = 8;
            }
            // highestStage is capped at 8. Items after index highestStage are handed to
            // removeListItem. For example, highestStage 3 keeps items 0 to 3. At 8, item 8 is also
            // removed.
            for (int i = highestStage + 1; i < buttonIds.length; ++i) {
                GameCanvas.removeListItem(buttonIds[i], true);
            }
            if (highestStage == 8) {
                GameCanvas.removeListItem(buttonIds[8], true);
            }
            fadeDirection = 1;
            fadeTimeMs = 0L;
            dirty = true;
        }
        if (action == EVT_EXIT) {
            // Leaving the screen saves the cursor in savedCursors[0]. The score screen stores its
            // cursor in the same slot.
            savedCursors[0] = selectedIndex;
        }
        if (action == EVT_UPDATE) {
            // A set dialogAnswered uses up one update tick to restart the fade, and no input is read on
            // that tick.
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTimeMs = 0L;
                fadeDirection = 1;
            } else {
                GameCanvas.moveListCursor();
                int key;
                if ((key = GameCanvas.findFirstReleasedKey()) == A_FIRE || key == A_CENTER || key == 11) {
                    currentStage = selectedIndex;
                    GameCanvas.clearCheckpoint();
                    stageCleared = false;
                    GameObject.keyTimestamp = false;
                    // Stages 4 to 7, or any choice at highestStage above 7, go to menuMode 4 with
                    // targetScreen 21. Stages 0 to 2 and stage 3 go to the same menuMode 1 state, and
                    // only stage 3 sets bonusRound. Any other stage leaves menuMode unchanged.
                    if (highestStage > 7 || currentStage == 4 || currentStage == 5 || currentStage == 6 || currentStage == 7) {
                        menuMode = 4;
                        targetScreen = 21;
                    } else if (currentStage == 0 || currentStage == 1 || currentStage == 2) {
                        menuMode = 1;
                        targetScreen = 13;
                        loadingMode = 1;
                        bonusRound = false;
                    } else if (currentStage == 3) {
                        menuMode = 1;
                        targetScreen = 13;
                        loadingMode = 1;
                        bonusRound = true;
                    }
                    savedCursors[1] = 0;
                } else if (key == A_CLEAR) {
                    GameCanvas.playSound(11);
                    menuMode = 4;
                    targetScreen = 7;
                }
            }
            GameCanvas.updateFade(true);
        }
        if (action == EVT_PAINT && (dirty || forceDraw)) {
            screenGraphics.setColor(0);
            GameCanvas.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
            sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (!dialogOpen) {
                GameCanvas.setFontPalette(2, 2);
                fonts[2].drawString(screenGraphics, GameCanvas.getText(76), (screenWidth >> 1) + 18, 3 + Listener.HEADER_TOP + 10 + 9, 3, true);
                GameCanvas.drawItemsCompact(Listener.LIST_TOP + (Listener.LIST_HEIGHT >> 1));
                GameCanvas.setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
            dirty = false;
        }
    }

    private void updateScoreScreen(int action) {
        if (action == EVT_INIT) {
            GameCanvas.setListItems(4, buttonIds, 5);
            // Items 0 to 7 are handed to removeListItem, so only entries from index 8 onward stay
            // on this list.
            for (int i = 0; i < 8; ++i) {
                GameCanvas.removeListItem(buttonIds[i], true);
            }
            GameCanvas.setHint(23, 24, false);
            fadeDirection = 1;
            fadeTimeMs = 0L;
            dirty = true;
        }
        if (action == EVT_EXIT) {
            savedCursors[0] = selectedIndex;
        }
        if (action == EVT_UPDATE) {
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTimeMs = 0L;
                fadeDirection = 1;
            } else {
                GameCanvas.moveListCursor();
                int key;
                if ((key = GameCanvas.findFirstReleasedKey()) == A_FIRE || key == A_CENTER || key == 11) {
                    // Entries here map to stages 8 to 11, which levelTier maps to tiers 1 to 4.
                    currentStage = selectedIndex + 8;
                    GameCanvas.clearCheckpoint();
                    menuMode = 4;
                    targetScreen = 21;
                    savedCursors[1] = 0;
                } else if (key == A_CLEAR) {
                    GameCanvas.playSound(11);
                    menuMode = 4;
                    targetScreen = 7;
                }
            }
            GameCanvas.updateFade(true);
        }
        if (action == EVT_PAINT && (dirty || forceDraw)) {
            screenGraphics.setColor(0);
            GameCanvas.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[59].drawFrame(screenGraphics, 0, 0, 8, 0, 0, 0);
            sprites[60].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (!dialogOpen) {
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
                        // high bits are flags. Without listItems the label is string 0 followed by
                        // the 1-based index.
                        String label = listItems != null ? GameCanvas.getText(itemFlags[index] & 268435455) : new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(index + 1).toString();
                        fonts[2].measureText(label.toUpperCase(), null);
                        // When bit 31 is set, the row draws in the style used for unselected rows
                        // even if it is the selected row.
                        if ((itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            GameCanvas.setFontPalette(2, 2);
                            sprites[60].drawFrame(screenGraphics, 2, 59, y - 14, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                        } else if (row + scrollOffset == selectedIndex) {
                            GameCanvas.setFontPalette(2, 0);
                            sprites[60].drawFrame(screenGraphics, 1, 44, y - 17, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                            // Bit 29 switches font 2 to palette 3 after the label is drawn.
                            if ((itemFlags[index] & 536870912) == 536870912) {
                                GameCanvas.setFontPalette(2, 3);
                            }
                        } else {
                            GameCanvas.setFontPalette(2, 1);
                            sprites[60].drawFrame(screenGraphics, 2, 59, y - 14, 0, 0, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Listener.ITEM_LABEL_X, y, 3, true);
                            if ((itemFlags[index] & 536870912) == 536870912) {
                                GameCanvas.setFontPalette(2, 3);
                            }
                        }
                        // Bit 30 adds the icon image. Its return value is stored in animating.
                        if ((itemFlags[index] & 1073741824) == 1073741824) {
                            animating = ImageDrawer.drawMarker(screenGraphics, images[1], rowX[row] + 207, y - 4, 24);
                        }
                    }
                    y += 58;
                }
                GameCanvas.setFontPalette(2, 0);
                for (int i = 0; i < 4; ++i) {
                    String value = String.valueOf(bestTimes[i]);
                    String text = GameCanvas.formatMessage(GameCanvas.getText(227), new String[]{value});
                    // The four best times use the same 58-pixel spacing as the rows, starting at y
                    // 120.
                    fonts[2].drawString(screenGraphics, text, 120, 120 + i * 58, 3, true);
                }
                GameCanvas.setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                GameCanvas.setFontPalette(2, 2);
                fonts[2].drawString(screenGraphics, GameCanvas.getText(176), (screenWidth >> 1) + 18, 3 + Listener.HEADER_TOP + 10 + 9, 3, true);
            }
            dirty = false;
        }
    }

    private void updateOptionsScreen(int action) {
        if (action == EVT_INIT) {
            GameCanvas.setListItems(-1, onOffMenuItems, 5);
            switch (menuType) {
                case 1: {
                    // The list is preset to row 0 when the option is on and row 1 when it is off.
                    selectedIndex = musicOn ? 0 : 1;
                    break;
                }
                case 4: {
                    selectedIndex = effectsOn ? 0 : 1;
                }
            }
            GameCanvas.setHint(23, 24, false);
            fadeDirection = 1;
            fadeTimeMs = 0L;
            dirty = true;
        }
        if (action == EVT_UPDATE) {
            GameCanvas.moveListCursor();
            int key;
            if ((key = GameCanvas.findFirstReleasedKey()) == A_FIRE || key == A_CENTER || key == 11) {
                // String id 84 turns the option on and 85 turns it off. Any other id changes
                // nothing, but the screen still returns to targetScreen 11.
                if ((itemFlags[selectedIndex] & 268435455) == 84) {
                    switch (menuType) {
                        case 1: {
                            musicOn = true;
                            GameCanvas.playTone(0, 9, false);
                            GameCanvas.saveOptions();
                            break;
                        }
                        case 4: {
                            effectsOn = true;
                            GameCanvas.playTone(0, 9, false);
                            GameCanvas.saveOptions();
                            break;
                        }
                    }
                } else if ((itemFlags[selectedIndex] & 268435455) == 85) {
                    switch (menuType) {
                        case 1: {
                            // Playback is stopped before musicOn is cleared.
                            GameCanvas.stopAll();
                            musicOn = false;
                            GameCanvas.saveOptions();
                            break;
                        }
                        case 4: {
                            effectsOn = false;
                            GameCanvas.saveOptions();
                            break;
                        }
                    }
                }
                menuMode = 4;
                targetScreen = 11;
            } else if (key == A_CLEAR) {
                GameCanvas.playSound(11);
                menuMode = 4;
                targetScreen = 11;
            }
            GameCanvas.updateFade(true);
        }
        if (action == EVT_PAINT && (dirty || forceDraw)) {
            // The game board is the backdrop only once the puzzle has been built. Otherwise a
            // plain frame is drawn.
            if (puzzleLoaded) {
                GameCanvas.drawGame(screenGraphics);
                GameCanvas.drawDebugOverlay();
            } else {
                GameCanvas.renderFrame();
            }
            sprites[62].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
            switch (menuType) {
                case 1: {
                    fonts[2].drawString(screenGraphics, GameCanvas.getText(82), 100, (screenHeight >> 1) - 60, 3, true);
                    break;
                }
                case 4: {
                    fonts[2].drawString(screenGraphics, GameCanvas.getText(83), 100, (screenHeight >> 1) - 60, 3, true);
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
                    String label = listItems != null ? GameCanvas.getText(itemFlags[index] & 268435455) : new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(index + 1).toString();
                    fonts[2].measureText(label.toUpperCase(), null);
                    if (row + scrollOffset == selectedIndex) {
                        GameCanvas.drawSegmentedBar(2, 75, label.toUpperCase(), (screenWidth >> 1) - 35, y - 13, 35, 0, 1, 2);
                        GameCanvas.drawSegmentedBar(2, 62, label.toUpperCase(), (screenWidth >> 1) - 35, y - 13, 35, 3, 4, 5);
                        GameCanvas.setFontPalette(2, 3);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), (screenWidth >> 1) - 35, y, 6, true);
                        if ((itemFlags[index] & 536870912) == 536870912) {
                            fonts[2].setPalette(3);
                        }
                    } else {
                        GameCanvas.setFontPalette(2, 4);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), (screenWidth >> 1) - 35, y, 6, true);
                        if ((itemFlags[index] & 536870912) == 536870912) {
                            fonts[2].setPalette(3);
                        }
                    }
                    if ((itemFlags[index] & 1073741824) == 1073741824) {
                        animating = ImageDrawer.drawMarker(screenGraphics, images[1], Listener.ICON_OFFSET_X + 207, y - 4, 24);
                    }
                }
                y += 35;
            }
            // This undoes the last loop step, so the down arrow sits 24 pixels below the final
            // row, just as the up arrow sits 24 pixels above the first.
            y -= 35;
            screenGraphics.setColor(-1);
            GameCanvas.drawArrow((screenWidth >> 1) - 23, y + 24, 1, 5);
            GameCanvas.setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            dirty = false;
        }
    }

	/**
	 * Screen 24, the ImageDrawer page opened with text 40. Keys are passed on as ImageDrawer action
	 * codes, and a key the page accepts moves to screen 23 after the final stage, otherwise to 7.
	 */
	private static void updateTitleScreen(int phase) {
		if (phase == EVT_INIT) {
			sprites[59] = null;
			sprites[70] = null;
			sprites[60] = null;
			sprites[61] = null;
			setHint(-1, -1, false);
			ImageDrawer.show(getString(40), 0);
		}
		if (phase == EVT_UPDATE) {
			int key = findFirstReleasedKey();
			int actionCode = 0;
			// A direction index and its alternate index (8, 14, 10, 12, 11) produce the same code.
			// Keys not listed send 0.
			switch (key) {
			case A_UP:
			case 8:
				actionCode = 21;
				break;
			case A_DOWN:
			case 14:
				actionCode = 32;
				break;
			case A_LEFT:
			case 10:
				actionCode = 23;
				break;
			case A_RIGHT:
			case 12:
				actionCode = 24;
				break;
			case A_CENTER:
			case 11:
			case A_FIRE:
				actionCode = 25;
				break;
			case A_CLEAR:
				actionCode = 26;
				break;
			}
			if (ImageDrawer.handleKey(actionCode)) {
				if (finalStageReached) {
					changeScreen(23);
				} else {
					changeScreen(7);
				}
			}
		}
		if (phase == EVT_PAINT) {
			ImageDrawer.paint(screenGraphics);
		}
		if (phase == EVT_SHOW) {
			ImageDrawer.setPaused(false);
		}
		if (phase == EVT_HIDE) {
			ImageDrawer.setPaused(true);
		}
	}

	private static void updateIntroScreen(int phase) {
		if (phase == EVT_INIT) {
			setHint(-1, -1, false);
			ImageDrawer.showDefault();
		}
		if (phase == EVT_UPDATE) {
			int key = findFirstReleasedKey();
			int actionCode = 0;
			switch (key) {
			case A_UP:
			case 8:
				actionCode = 21;
				break;
			case A_DOWN:
			case 14:
				actionCode = 32;
				break;
			case A_LEFT:
			case 10:
				actionCode = 23;
				break;
			case A_RIGHT:
			case 12:
				actionCode = 24;
				break;
			case A_CENTER:
			case 11:
			case A_FIRE:
				actionCode = 25;
				break;
			case A_CLEAR:
				actionCode = 26;
				break;
			}
			if (ImageDrawer.handleKey(actionCode)) {
				changeScreen(7);
			}
		}
		if (phase == EVT_PAINT) {
			// Exceptions thrown while painting the intro are swallowed, so they do not end the
			// game.
			try {
				ImageDrawer.paint(screenGraphics);
			} catch (Throwable t) {
			}
		}
		if (phase == EVT_SHOW) {
			ImageDrawer.setPaused(false);
		}
		if (phase == EVT_HIDE) {
			ImageDrawer.setPaused(true);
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
			if (findFirstReleasedKey() == A_FIRE) {
				changeScreen(24);
			}

		}
		// The banner redraws only when dirty or forced, filling a fixed 240x320 area. Text is
		// wrapped to 230 pixels and centred on 120,160.
		if (phase == EVT_PAINT && (dirty | forceDraw)) {
			dirty = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
			String text = getString(241);
			setFontPalette(2, 0);
			promptGlyphs = fonts[2].layoutText(text, 230, false);
			fonts[2].drawText(screenGraphics, text, promptGlyphs, 120, 160, 0, 999, 3, -1);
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
			if (findFirstReleasedKey() == A_FIRE) {
				changeScreen(7);
			}

		}
		if (phase == EVT_PAINT && (dirty | forceDraw)) {
			dirty = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
			String text = getString(223);
			setFontPalette(2, 0);
			promptGlyphs = fonts[2].layoutText(text, 230, false);
			fonts[2].drawText(screenGraphics, text, promptGlyphs, 120, 160, 0, 999, 3, -1);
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
		navKeyIndexMap = new Hashtable();
		keyIndexMap = new Hashtable();
		keyIndexMap.put(new Integer('0'), new Integer(6));
		keyIndexMap.put(new Integer('1'), new Integer(7));
		keyIndexMap.put(new Integer('2'), new Integer(1));
		keyIndexMap.put(new Integer('3'), new Integer(9));
		keyIndexMap.put(new Integer('4'), new Integer(3));
		keyIndexMap.put(new Integer('5'), new Integer(5));
		keyIndexMap.put(new Integer('6'), new Integer(4));
		keyIndexMap.put(new Integer('7'), new Integer(13));
		keyIndexMap.put(new Integer('8'), new Integer(2));
		keyIndexMap.put(new Integer('9'), new Integer(15));
		keyIndexMap.put(new Integer('#'), new Integer(17));
		keyIndexMap.put(new Integer('*'), new Integer(16));
		keyIndexMap.put(new Integer(-6), new Integer(A_FIRE));
		keyIndexMap.put(new Integer(-7), new Integer(A_CLEAR));
		navKeyIndexMap.put(new Integer(-5), new Integer(A_CENTER));
		navKeyIndexMap.put(new Integer(-1), new Integer(A_UP));
		navKeyIndexMap.put(new Integer(-2), new Integer(A_DOWN));
		navKeyIndexMap.put(new Integer(-3), new Integer(A_LEFT));
		navKeyIndexMap.put(new Integer(-4), new Integer(A_RIGHT));
		prevMillis = System.currentTimeMillis();
		lastFrameMillis = prevMillis;

		cheatUnlocked = false;
		// Character codes 50, 52, 54, 56 and 53 are paired with indices 8, 10, 12, 14 and 11. The
		// screen key switches treat those indices like up, left, right, down and centre.
		mapKey(false, 50, 8);
		mapKey(false, 52, 10);
		mapKey(false, 54, 12);
		mapKey(false, 56, 14);
		mapKey(false, 53, 11);
		// Screen 1 starts with init pending, so the first loop iteration sends it EVT_INIT.
		currentScreen = 1;
		previousScreen = -1;
		nextScreen = -1;
		stateChangePending = false;
		stateInitPending = true;
		screenFrames = 0;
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
		frameKeyStates = new byte[keyCount];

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
				// nextScreen holds the pending target while a change is queued. The old screen
				// gets EVT_EXIT before currentScreen is swapped, and previousScreen keeps the screen
				// being left.
				if (stateChangePending) {
					processState(EVT_EXIT);
					stateChangePending = false;
					stateInitPending = true;
					previousScreen = currentScreen;
					currentScreen = nextScreen;
					nextScreen = -1;
				}
				// Frame and time counters are zeroed before EVT_INIT, so a new screen always
				// counts from 0.
				if (stateInitPending) {
					stateInitPending = false;
					screenFrames = 0;
					elapsedTime = 0;
					processState(EVT_INIT);
				}
				// While the dialog is up, keys go to it. The screen receives EVT_UPDATE only if
				// dialogOpen was cleared during this frame.
				if (dialogOpen) {
					int releasedKey = findFirstReleasedKey();
					if (dialogType == 1) {
						if (forceDraw) {
							dialogAnswer = messageScroll;
							dirty = true;
						}
						if (releasedKey == A_DOWN || releasedKey == 14 || releasedKey == A_UP || releasedKey == 8) {
							playSound(10);
							// Up or down toggles the selection between 0 and 1. Selection 2 is
							// only reachable through the clear key below.
							dialogAnswer = (dialogAnswer + 1) % 2;
							dirty = true;
						}
					}
					bottomBlock:
					do {
						if (releasedKey == A_FIRE || releasedKey == A_CENTER || releasedKey == 11) {
							menuMode = 3;
							dialogAnswered = true;
							// Confirming option 1 of command 43 ends the application. The break
							// skips updateFade for this frame.
							if (commandId == 43 && dialogAnswer == 1) {
								if (puzzleLoaded) {
									releasePuzzleSprites();
								}
								AppMain.instance.destroyApp(true);
								break bottomBlock;
							}
						}
						if (dialogType == 1 && hasExtraOption && releasedKey == A_CLEAR) {
							playSound(11);
							dialogAnswered = true;
							menuMode = 3;
							dialogAnswer = 2;
						}
						updateFade(true);
					} while (false);
					if (!dialogOpen) {
						processState(EVT_UPDATE);
					}
				} else {
					processState(EVT_UPDATE);
				}
				screenFrames++;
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
				Thread.sleep(Math.max(1, frameBudgetMs - (now - lastFrameMillis)));
				lastFrameMillis = System.currentTimeMillis();
			}
		} catch (Exception e) {
			runState = -1;
		}
		frameKeyStates = null;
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
			frameKeyStates[i] = keyLatch[i];
			if (keyLatch[i] == 0) {
				continue;
			}
			if (keyLatch[i] < 0) {
				keyLatch[i] = 0;
				continue;
			}
			if (keyLatch[i] < 126) {
				if (keyLatch[i] == 1) {
					keyPressMillis = nowMillis;
				}
				keyLatch[i]++;
				if (i >= A_FIRE) {
					keyLatch[i] = (byte) (-keyLatch[i]);
				}
			}
		}
		// While inputBlockMs is positive, input is discarded every frame. 0x7fffffff never counts
		// down, so input stays blocked until the timer is reset elsewhere.
		if (inputBlockMs > 0) {
			if (inputBlockMs != 0x7fffffff) {
				inputBlockMs -= frameDeltaMs;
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
			if (dialogOpen) {
				if (dirty || forceDraw) {
					processState(EVT_PAINT);
					// The visible strip grows with fadeTimeMs up to 300. At fadeTimeMs 150 the width
					// is 120, and clipX = (240 - 120) >> 1 = 60 centres it.
					int fadeWidth = (int) (screenWidth * fadeTimeMs / 300L);
					int clipX = screenWidth - fadeWidth >> 1;
					setClipRect(screenGraphics, clipX, 0, fadeWidth, screenHeight);
					int msgY = Listener.DIALOG_CENTER_Y;
					// The panel is centred on DIALOG_CENTER_Y. With dialogTextHeight 40 it is 72 high
					// and starts 36 above the centre.
					int panelHeight = dialogTextHeight + 32;
					if (dialogType == 0) {
						screenGraphics.setClip(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH + 1, panelHeight + 1);
						sprites[61].drawFrame(screenGraphics, 6, -15, 0, 0, 0, 0);
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0xFFFFFF);
						drawRect(Listener.DIALOG_X, Listener.DIALOG_CENTER_Y - (panelHeight >> 1), Listener.DIALOG_WIDTH, panelHeight);
						fonts[2].drawString(screenGraphics, displayText, screenWidth >> 1, msgY, 0x03, 0, displayText.length());
					} else if (dialogType == 1) {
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
						int textY = msgY - (panelHeight >> 1) + 0x10 + (dialogTextHeight >> 1);
						fonts[2].drawString(screenGraphics, displayText, screenWidth >> 1, textY, 0x03, 0, displayText.length());
						int menuY = textY + ((dialogTextHeight >> 1) + 25 + 30);
						screenGraphics.setColor(0xFFFFFF);
						drawArrow(screenWidth >> 1, menuY - 25, 0, 5);
						fonts[2].measureText(getString(20), null);
						if (dialogAnswer != 2) {
							if (currentScreen == 10) {
								String buttonText;
								int drawX;
								int offsetY;
								if (dialogAnswer == 1) {
									buttonText = getString(20);
									offsetY = 0;
									drawX = 0;
								} else {
									buttonText = getString(21);
									offsetY = 30;
									drawX = 5;
								}
								drawSegmentedBar(2, 75, buttonText, drawX + 108, menuY - 13 + offsetY, 35, 0, 1, 2);
								drawSegmentedBar(2, 62, buttonText, drawX + 108, menuY - 13 + offsetY, 35, 3, 4, 5);
							} else {
								sprites[60].drawFrame(screenGraphics, 1, 44, menuY - 16 + (dialogAnswer == 1 ? 0 : 30), 0, 0, 0);
							}
						}
						if (currentScreen == 4 || currentScreen == 7) {
							setFontPalette(2, dialogAnswer == 1 ? 0 : 1);
						} else {
							setFontPalette(2, dialogAnswer == 1 ? 3 : 4);
						}
						fonts[2].drawString(screenGraphics, getString(20), screenWidth >> 1, menuY, 0x03, true);
						menuY += 30;
						if (currentScreen == 4 || currentScreen == 7) {
							setFontPalette(2, dialogAnswer == 0 ? 0 : 1);
						} else {
							setFontPalette(2, dialogAnswer == 0 ? 3 : 4);
						}
						fonts[2].drawString(screenGraphics, getString(21), screenWidth >> 1, menuY, 0x03, true);
						screenGraphics.setColor(0xFFFFFF);
						drawArrow(screenWidth >> 1, menuY + 25, 1, 5);
					}
					int savedLeft = hintLeft;
					int savedRight = hintRight;
					boolean savedFade = fadeActive;
					if (dialogType == 1) {
						if (hasExtraOption) {
							setHint(23, 24, true);
						} else {
							setHint(-1, 24, true);
						}
					} else {
						setHint(-1, 25, true);
					}
					drawHints();
					setHint(savedRight, savedLeft, savedFade);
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
					setFontPalette(1, 1);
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
					setFontPalette(1, 1);
					fonts[1].drawString(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10, 1, offsetY + 1, 0x14, true);
				}
			}
			if (profileMode == 1 || profileMode > 0) {
				if (fonts != null && fonts[1] != null && fonts[1].image != null) {
					int offsetY = 0 + (profileMode == 2 ? 20 : 0);
					setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					setFontPalette(1, 1);
					fonts[1].drawString(screenGraphics, "frameDT = " + frameDeltaMs, 1, 11 + offsetY, 0x14, true);
					drawProfileStats(offsetY + 20);
				}
			}
		} catch (Exception e) {
			runState = -1;
		}
		painting = false;
	}

	protected final void keyPressed(int keyCode) {
		byte index = keyIndexOf(keyCode);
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
  private static void mapKey(boolean flag,int keyCode,int index)
  {
    Integer wrapped=new Integer(keyCode);
    if (keyIndexMap.get(wrapped)!=null)
    {
      keyIndexMap.remove(wrapped);
    }
    keyIndexMap.put(wrapped,new Integer(index));
  }
  protected final void keyReleased(int keyCode)
  {
    byte idx=keyIndexOf(keyCode);
    if (keyLatch==null)
    {
      return;
    }
    // A positive latch is negated on release, and a negative state is what isKeyJustReleased
    // reports.
    if (keyLatch[idx]>0)
    {
      keyLatch[idx]=(byte)(-keyLatch[idx]);
    }
  }
  private static byte keyIndexOf(int keyCode)
  {
    Integer wrapped=new Integer(keyCode);
    Integer mapped;
    if (keyIndexMap==null)
    {
      return 0;
    }
    // keyIndexMap mappings take precedence over navKeyIndexMap. An unmapped key returns 0, the same index as
    // key 0.
    if ((mapped=(Integer)keyIndexMap.get(wrapped))!=null)
    {
      return mapped.byteValue();
    }
    if ((mapped=(Integer)navKeyIndexMap.get(wrapped))!=null)
    {
      return mapped.byteValue();
    }
    return 0;
  }
  public static void resetKeyStates()
  {
    if ((frameKeyStates!=null)&&(keyLatch!=null))
    {
      for (int s=0;s<keyCount;++s)
      {
        frameKeyStates[s]=0;
        keyLatch[s]=0;
      }
    }
  }
  private static void clearKeyState(int key)
  {
    frameKeyStates[key]=0;
    keyLatch[key]=0;
  }
  public static boolean isKeyDown(int key)
  {
    if (frameKeyStates[key]>0)
    {
      return true;
    }
    return false;
  }
  public static int findFirstPressedKey()
  {
    int key=keyCount;
    // The scan runs downward from keyCount-1, so this returns the highest index whose state is 1.
    do
    {
      if (--key<0)
      {
        return-1;
      }
    }
    while(frameKeyStates[key]!=1);
    return key;
  }
  private static int findFirstReleasedKey()
  {
    int key=keyCount;
    do
    {
      if (--key<0)
      {
        return-1;
      }
    }
    while(frameKeyStates[key]>=0);
    return key;
  }
  public static boolean isKeyJustPressed(int key)
  {
    if (frameKeyStates[key]==1)
    {
      return true;
    }
    return false;
  }
  public static boolean isKeyJustReleased(int key)
  {
    if (frameKeyStates[key]<0)
    {
      return true;
    }
    return false;
  }
  private static void loadMathTables(String name,int param2,int param3)
  {
    openArchive(name);
    sineTable=(int[])readArchiveObject(0);
    sqrtTable=(int[])readArchiveObject(1);
    closeArchive();
  }
  /**
   Called by the splash right after the math tables are read. The settings and the language stay
   as screen 1 set them until the records are read, so there is nothing more to read here.
  */
  private static void readIndex()
  {
  }
  /**
   Returns a random value from low (inclusive) to high (exclusive), or high when both are equal.
  */
  static int randomInRange(int low,int high)
  {
    if (high!=low)
    {
      int v;
      if ((v=random.nextInt())<0)
      {
        v=-v;
      }
      // For example, low 3 and high 7 give 3..6.
      return low+v%(high-low);
    }
    return high;
  }
  static int sinTable(int angle)
  {
    int b;
    if (angle<0)
    {
      angle=-angle;
    }
    // Masking with ANGLE_FULL-1 needs ANGLE_FULL to be a power of two. sineTable holds only the
    // first quadrant, ANGLE_QUARTER+1 entries, and the other quadrants mirror it.
    if ((b=(angle&ANGLE_FULL-1))<=ANGLE_QUARTER)
    {
      return sineTable[b];
    }
    if (b<ANGLE_HALF)
    {
      return-sineTable[ANGLE_HALF-b];
    }
    if (b<=ANGLE_THREE_QUARTER)
    {
      return-sineTable[b-ANGLE_HALF];
    }
    return sineTable[ANGLE_FULL-b];
  }
  /**
   * Returns cos/sin scaled by 256, or Integer.MAX_VALUE when the sine is 0.
   */
  private static int cotTable(int angle)
  {
    int sine;
    int cosine;
    if ((sine=sinTable(angle))==0)
    {
      return Integer.MAX_VALUE;
    }
    cosine=sinTable(ANGLE_QUARTER-angle);
    return(cosine<<8)/sine;
  }
  /**
   * This is a linear search for the first angle whose table value brackets tadd. With no match, it
   * falls back to a quarter or three-quarter bound when the range touches one, and otherwise
   * returns 0.
   */
  private static int findAngleIndex(int low,int high,int target)
  {
    for (int a=low;a<high;++a)
    {
      if ((cotTable(a)<=target)&&(target<cotTable(a+1)))
      {
        return a;
      }
    }
    if ((low!=ANGLE_QUARTER)&&(high!=ANGLE_QUARTER))
    {
      if ((low!=ANGLE_THREE_QUARTER)&&(high!=ANGLE_THREE_QUARTER))
      {
        return 0;
      }
      return ANGLE_THREE_QUARTER;
    }
    return ANGLE_QUARTER;
  }
  /**
   Returns the angle of the vector (x, y), building the lookup table on first use.
  */
  static int atan2Angle(int x,int y)
  {
    int ratio;
    int negX;
    int negY;
    if (atanTable==null)
    {
      atanTable=new int[angleSteps+1];
      for (int i=0;i<angleSteps+1;++i)
      {
        if (angleSteps>0)
        {
          if (i>0)
          {
            atanTable[i]=findAngleIndex(0,ANGLE_QUARTER,i*angleSteps/angleSteps);
          }
          else if (i==0)
          {
            atanTable[i]=0;
          }
          else
          {
            atanTable[i]=findAngleIndex(ANGLE_THREE_QUARTER,ANGLE_FULL,i*angleSteps/angleSteps);
          }
        }
        else if (angleSteps==0)
        {
          if (i>0)
          {
            atanTable[i]=ANGLE_QUARTER;
          }
          else if (i==0)
          {
            atanTable[i]=0;
          }
          else
          {
            atanTable[i]=ANGLE_THREE_QUARTER;
          }
        }
        else
        {
          if (i>0)
          {
            atanTable[i]=findAngleIndex(ANGLE_QUARTER,ANGLE_HALF,i*angleSteps/angleSteps);
          }
          else if (i==0)
          {
            atanTable[i]=ANGLE_HALF;
          }
          else
          {
            atanTable[i]=findAngleIndex(ANGLE_HALF,ANGLE_THREE_QUARTER,i*angleSteps/angleSteps);
          }
        }
      }
    }
    if (x==0)
    {
      if (y>0)
      {
        return ANGLE_QUARTER;
      }
      if (y==0)
      {
        return 0;
      }
      return ANGLE_THREE_QUARTER;
    }
    // Each octant divides the smaller component by the larger one, so the ratio stays within
    // 0..angleSteps. The table has angleSteps+1 entries, so x==y, a ratio of angleSteps, is a
    // valid index.
    if (x>0)
    {
      if (y>=0)
      {
        if (x>=y)
        {
          ratio=y*angleSteps/x;
          return atanTable[ratio];
        }
        ratio=x*angleSteps/y;
        return ANGLE_QUARTER-atanTable[ratio];
      }
      negY=-y;
      if (x>=negY)
      {
        ratio=negY*angleSteps/x;
        return ANGLE_FULL-atanTable[ratio];
      }
      ratio=x*angleSteps/negY;
      return ANGLE_THREE_QUARTER+atanTable[ratio];
    }
    negX=-x;
    if (y>=0)
    {
      if (negX>=y)
      {
        ratio=y*angleSteps/negX;
        return ANGLE_HALF-atanTable[ratio];
      }
      ratio=negX*angleSteps/y;
      return ANGLE_QUARTER+atanTable[ratio];
    }
    negY=-y;
    if (negX>=negY)
    {
      ratio=negY*angleSteps/negX;
      return ANGLE_HALF+atanTable[ratio];
    }
    ratio=negX*angleSteps/negY;
    return ANGLE_THREE_QUARTER-atanTable[ratio];
  }
  /**
   Integer square root, computed bit by bit.
  */
  static int isqrt(long value)
  {
    // The root is built from bit 15 down, so the result is exact only for values below 2^32. For
    // example, 10 takes 2 at bit 1, then 1 at bit 0, giving 3.
    long root=0;
    int i=15;
    long bit=1<<i;
    do
    {
      long rhs=((root<<1)+bit)<<(i--);
      if (value>=rhs)
      {
        root+=bit;
        value-=rhs;
      }
    }
    while((bit>>=1)>0);
    return (int)root;
  }
  /**
   Reads a segment, unpacking it with an LZMA decoder when it is stored packed.
  */
  private static byte[] loadSegment(int segment)
  {
    int size=seekSegment(segment);
    byte[] data=null;
    if (segmentPacked)
    {
      try
      {
        // The extra trailing byte is set to 0xFF before decoding, so the range decoder can read
        // one byte past the compressed data without leaving the array.
        byte[] packed=new byte[size+1];
        readFully(inputStream,packed,0,size);
        int outputSize=0;
        for (int i=0;i<4;++i)
        {
          // Bytes 5 to 8 of the LZMA header hold the low 32 bits of the unpacked size,
          // little-endian. The upper four bytes of the 8-byte size field are ignored.
          outputSize+=(packed[i+5]&0xff)<<(i<<3);
        }
        // properties byte: (pb * 5 + lp) * 9 + lc
        int props=packed[0]&0xff;
        int pbbits=props/45;
        int rest=props%45;
        int lpbits=rest/9;
        int lcbits=rest%9;
        // This is the LZMA probability table size. For example, lc=3, lp=0, pb=2 (props byte 93)
        // gives 1846+768*8 = 7990 entries.
        int probCount=1846+(768<<lcbits+lpbits);
        outputBuffer=new byte[outputSize];
        probabilities=new short[probCount];
        int probSize=probCount<<1;
        int total=1846+(768<<lcbits+lpbits);
        short[] probs=probabilities;
        int stateidx=0;
        int repidx=0;
        int prevbyte=0;
        int dist0=1;
        int dist1=1;
        int dist2=1;
        int dist3=1;
        int destlen=0;
        int posMask=(1<<pbbits)-1;
        int litMask=(1<<lpbits)-1;
        if (probSize>=total<<1)
        {
          for (int i=0;i<total;++i)
          {
            // 1024 is half of the 11-bit probability scale, so every context starts with no bias.
            probs[i]=1024;
          }
          compressedData=packed;
          compressedLength=packed.length;
          // Data starts at 13, after the props byte, the 4-byte dictionary size and the 8-byte
          // unpacked size.
          inputPos=13;
          rangeCode=0L;
          rangeRange=4294967295L;
          compressedData[compressedLength-1]=-1;
          for (int i=0;i<5;++i)
          {
            rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
          }
          while(destlen<outputSize)
          {
            int posState=destlen&posMask;
            if (decodeBit(0+(stateidx<<4)+posState)==0)
            {
              // Literal contexts are chosen by the low lp bits of the position and the top lc bits
              // of the previous byte, 768 probabilities each.
              int probidx=1846+768*(((destlen&litMask)<<lcbits)+((prevbyte&0xff)>>8-lcbits));
              // After a literal, the state falls back toward the literal states: 0-3 go to 0, 4-9
              // drop by 3, and 10-11 drop by 6.
              if (stateidx<4)
              {
                stateidx=0;
              }
              else if (stateidx<10)
              {
                stateidx-=3;
              }
              else
              {
                stateidx-=6;
              }
              // A literal right after a match is decoded against the byte at dist0. This continues
              // until its bits first differ from that byte, and then it goes on as a plain
              // literal.
              if (repidx!=0)
              {
                byte matchbyte=outputBuffer[destlen-dist0];
                int symbol=1;
                do
                {
                  int matchbit=matchbyte>>7&1;
                  matchbyte<<=1;
                  int bit=decodeBit(probidx+(matchbit+1<<8)+symbol);
                  symbol=symbol<<1|bit;
                  if (matchbit!=bit)
                  {
                    while(symbol<256)
                    {
                      symbol=symbol<<1|decodeBit(probidx+symbol);
                    }
                    break;
                  }
                }
                while(symbol<256);
                prevbyte=symbol&0xff;
                repidx=0;
              }
              else
              {
                int symbol=1;
                while((symbol=symbol<<1|decodeBit(probidx+symbol))<256)
                {
                }
                prevbyte=symbol&0xff;
              }
              outputBuffer[destlen++]=(byte)prevbyte;
              continue;
            }
            repidx=1;
            int len;
            if (decodeBit(stateidx+192)==1)
            {
              if (decodeBit(stateidx+204)==0)
              {
                // This is a short rep: a single byte copied from dist0, with no length decoded.
                if (decodeBit(240+(stateidx<<4)+posState)==0)
                {
                  stateidx=stateidx<7?9:11;
                  prevbyte=outputBuffer[destlen-dist0]&0xff;
                  outputBuffer[destlen++]=(byte)prevbyte;
                  continue;
                }
              }
              else
              {
                // Rep distances are rotated so the one used moves to dist0 and the rest keep their
                // order.
                int distheld;
                if (decodeBit(stateidx+216)==0)
                {
                  distheld=dist1;
                }
                else
                {
                  if (decodeBit(stateidx+228)==0)
                  {
                    distheld=dist2;
                  }
                  else
                  {
                    distheld=dist3;
                    dist3=dist2;
                  }
                  dist2=dist1;
                }
                dist1=dist0;
                dist0=distheld;
              }
              len=decodeLength(1332,posState);
              stateidx=stateidx<7?8:11;
            }
            else
            {
              dist3=dist2;
              dist2=dist1;
              dist1=dist0;
              stateidx=stateidx<7?7:10;
              len=decodeLength(818,posState);
              int slot;
              // The 6-bit distance slot uses one of four tables, picked by the decoded length
              // clamped to 3, which covers match lengths 2, 3, 4 and 5 or more.
              if ((slot=decodeBits(432+((len<4?len:3)<<6),6))>=4)
              {
                // Slots 4-13 add reverse-coded bits to a base. Higher slots take raw range bits
                // plus 4 reverse-coded align bits.
                int numbits=(slot>>1)-1;
                int base=(2|slot&1)<<numbits;
                if (slot<14)
                {
                  dist0=base+decodeReverseBits(base+688-slot-1,numbits);
                }
                else
                {
                  int count=numbits-4;
                  long range=rangeRange;
                  long code=rangeCode;
                  int direct=0;
                  for (int j=count;j>0;j--)
                  {
                    range>>=1;
                    direct<<=1;
                    if (code>=range)
                    {
                      code-=range;
                      direct|=1;
                    }
                    if (range<16777216L)
                    {
                      range<<=8;
                      code=code<<8|(compressedData[inputPos++]&0xff);
                    }
                  }
                  rangeRange=range;
                  rangeCode=code;
                  dist0=base+(direct<<4)+decodeReverseBits(802,4);
                }
              }
              else
              {
                dist0=slot;
              }
              // Stored distances are zero-based, and the copy loop uses them one-based.
              ++dist0;
            }
            // Decoded lengths 0-271 become match lengths 2-273.
            len+=2;
            do
            {
              prevbyte=outputBuffer[destlen-dist0]&0xff;
              outputBuffer[destlen++]=(byte)prevbyte;
            }
            while((--len>0)&&(destlen<outputSize));
          }
        }
        probabilities=null;
        compressedData=null;
        System.gc();
        // The packed read goes straight to the stream rather than through readArchiveFully, so the
        // position is advanced here.
        archivePos+=size;
        data=outputBuffer;
        outputBuffer=null;
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      data=new byte[size];
      readArchiveFully(data,0,data.length);
    }
    return data;
  }
  /**
   * The current file holds len+1 little-endian 32-bit offsets, so entry i spans offset[i] to
   * offset[i+1]. The last file takes its count from segmentEnd.
   */
  private static void loadSegmentOffsets()
  {
    int len;
    if (segmentIndex==segmentCount-1)
    {
      len=segmentEnd-segmentStarts[segmentIndex];
    }
    else
    {
      len=segmentStarts[segmentIndex+1]-segmentStarts[segmentIndex];
    }
    segmentOffsets=new int[len+1];
    for (int i=0;i<len+1;++i)
    {
      segmentOffsets[i]=readArchiveByte()&0xff|(readArchiveByte()&0xff)<<8|((readArchiveByte()&0xff)<<16|(readArchiveByte()&0xff)<<24);
    }
  }
  /**
   Opens a segmented resource archive unless it is already open.
  */
  static final void openArchive(String name)
  {
    archiveMode=1;
    // A null name, or a different name, closes the current archive and rereads the header: end
    // index, file count, then each file's first entry index.
    if ((archiveName==null)||(name==null)||(name.compareTo(archiveName)!=0))
    {
      closeArchive();
      archiveName=name;
      archiveBytes=null;
      archiveStart=0;
      inputStream=openArchiveStream(archiveName);
      segmentEnd=(short)readArchiveShort();
      segmentStarts=new short[segmentCount=(short)readArchiveShort()];
      for (int i=0;i<segmentCount;++i)
      {
        segmentStarts[i]=(short)readArchiveShort();
      }
      segmentIndex=0;
      loadSegmentOffsets();
    }
  }
  private static InputStream openArchiveStream(String name)
  {
    InputStream in=null;
    if (archiveMode==3)
    {
      in=new ByteArrayInputStream(archiveBytes,archiveStart,archiveBytes.length-archiveStart);
    }
    else if (archiveMode!=2)
    {
      if (archiveMode==1)
      {
        // Resource names resolve against the String class, so a name without a leading slash is
        // looked up under java/lang.
        in="".getClass().getResourceAsStream(name);
      }
    }
    return in;
  }
  private static void closeArchive()
  {
    closeArchiveStream();
    if (archiveMode==3)
    {
      archiveBytes=null;
    }
    System.gc();
  }
  private static final void closeArchiveStream()
  {
    if (inputStream!=null)
    {
      try
      {
        inputStream.close();
      }
      catch (Exception e)
      {
      }
      inputStream=null;
    }
    // The position resets to 0 to match a freshly opened stream.
    archivePos=0;
  }
  /**
   * This finds the last archive file whose first entry is at or below segment. It positions the
   * stream at that entry, consumes the flag byte if present, and returns the remaining length.
   */
  private static int seekSegment(int segment)
  {
    int i;
    for (i=segmentCount-1;
         (i>=0)&&(segmentStarts[i]>segment);--i)
    {
    }
    if (segmentIndex!=i)
    {
      segmentIndex=i;
      closeArchive();
      if (segmentIndex==0)
      {
        String name=archiveName;
        // The name is cleared so that openArchive does not take its same-name shortcut and really
        // reopens and rereads the header.
        archiveName=null;
        openArchive(name);
      }
      else
      {
        inputStream=openArchiveStream(archiveName+"."+segmentIndex);
        loadSegmentOffsets();
      }
    }
    else if (inputStream==null)
    {
      if (segmentIndex==0)
      {
        String name=archiveName;
        archiveName=null;
        openArchive(name);
      }
      else
      {
        inputStream=openArchiveStream(archiveName+"."+segmentIndex);
      }
    }
    segment-=segmentStarts[segmentIndex];
    int offs=segmentOffsets[segment];
    int segmentlen=segmentOffsets[segment+1]-segmentOffsets[segment];
    if (archivePos!=offs)
    {
      // Streams only move forward, so seeking backward reopens the file and skips from the start.
      if (archivePos>offs)
      {
        closeArchiveStream();
        if (segmentIndex==0)
        {
          inputStream=openArchiveStream(archiveName);
        }
        else
        {
          inputStream=openArchiveStream(archiveName+"."+segmentIndex);
        }
      }
      else
      {
        offs-=archivePos;
      }
      skipArchiveBytes(offs);
    }
    segmentPacked=false;
    if (segmentlen>0)
    {
      int flag;
      segmentFlag=(flag=readArchiveByte()&0xff);
      // A flag of 127 or more marks a packed entry; the amount above 127 is kept in segmentFlag.
      // An empty entry has no flag byte and counts as unpacked.
      if (flag>=127)
      {
        segmentFlag-=127;
        segmentPacked=true;
      }
      --segmentlen;
    }
    return segmentlen;
  }
  static final byte[] readChunk(int index)
  {
    return loadSegment(index);
  }
  private static void skipArchiveBytes(int amount)
  {
    if (amount==0)
    {
      return;
    }
    if (archiveMode==3)
    {
      // In mode 3, skip() bypasses readArchiveFully, so the position is counted here. Other modes
      // consume the bytes through a 256-byte scratch buffer.
      archivePos+=amount;
      try
      {
        while(amount>0)
        {
          amount=(int)(amount-inputStream.skip(amount));
        }
      }
      catch (Exception e)
      {
      }
      return;
    }
    if (skipBuffer==null)
    {
      skipBuffer=new byte[256];
    }
    while(amount>256)
    {
      readArchiveFully(skipBuffer,0,256);
      amount-=256;
    }
    if (amount>0)
    {
      readArchiveFully(skipBuffer,0,amount);
    }
  }
  private static int readArchiveByte()
  {
    int outint=0;
    try
    {
      outint=inputStream.read();
    }
    catch (Exception e)
    {
    }
    // The position advances even when read() returns -1 at end of stream.
    ++archivePos;
    return outint;
  }
  private static int readArchiveShort()
  {
    return readArchiveByte()&0xff|(readArchiveByte()&0xff)<<8;
  }
  private static int readArchiveFully(byte[] buffer,int fromindex,int length)
  {
    int remaining=length;
    int pos=0;
    try
    {
      while(remaining>0)
      {
        int count=inputStream.read(buffer,pos,remaining);
        remaining-=count;
        pos+=count;
      }
    }
    catch (Exception e)
    {
    }
    archivePos+=length;
    return length;
  }
  private static Object readArchiveObject(int segment)
  {
    Object object;
    seekSegment(segment);
    bytesRead=0;
    if (segmentPacked)
    {
      object=readObject(new ByteArrayInputStream(loadSegment(segment)));
    }
    else
    {
      object=readObject(inputStream);
      // readObject is read straight from the stream, so the bytes it reports are added to keep
      // archivePos in step.
      archivePos+=bytesRead;
    }
    return object;
  }
  private static void loadStringTable(String name)
  {
    if (stringTable==null)
    {
      // The string file is read on a temporary stream, and the archive stream is restored
      // afterwards. The table loads only once.
      InputStream previous=inputStream;
      int previousPos=archivePos;
      inputStream=openArchiveStream(name);
      // The count and each size are single bytes, so at most 255 strings of at most 255 bytes
      // each.
      int count=readArchiveByte();
      stringTable=new byte[count][];
      for (int i=0;i<count;++i)
      {
        int size=readArchiveByte();
        stringTable[i]=new byte[size];
        readArchiveFully(stringTable[i],0,size);
      }
      try
      {
        inputStream.close();
      }
      catch (Exception e)
      {
      }
      inputStream=previous;
      archivePos=previousPos;
    }
  }
  static String getString(int index)
  {
    // An index past the table gives an empty string instead of an exception.
    if (index>=stringTable.length)
    {
      return"";
    }
    try
    {
      return new String(stringTable[index],"UTF-8");
    }
    catch (Exception e)
    {
      return"";
    }
  }
  /**
   Range decoder: decodes one bit with the adaptive probability at probidx.
  */
  private static int decodeBit(int probidx)
  {
    // Probabilities are 11-bit. A 0 moves p up by 1/32 of the gap to 2048, and a 1 moves it down
    // by p/32.
    long oldbound=(rangeRange>>11)*probabilities[probidx];
    if (rangeCode<oldbound)
    {
      rangeRange=oldbound;
      probabilities[probidx]+=(2048-probabilities[probidx])>>5;
      // The range is kept at or above 2^24 by shifting in one byte whenever it drops below that.
      if (rangeRange<16777216L)
      {
        rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
        rangeRange<<=8;
      }
      return 0;
    }
    rangeRange-=oldbound;
    rangeCode-=oldbound;
    probabilities[probidx]-=probabilities[probidx]>>5;
    if (rangeRange<16777216L)
    {
      rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
      rangeRange<<=8;
    }
    return 1;
  }
  /**
   * This decodes a bit tree most significant bit first. For 3 bits, i runs 1..15, which touches
   * probidx+1..probidx+7 and returns 0..7.
   */
  private static int decodeBits(int probidx,int numBits)
  {
    int i=1;
    for (int j=numBits;j>0;j--)
    {
      i=(i<<1)+decodeBit(probidx+i);
    }
    return i-(1<<numBits);
  }
  /**
   * This decodes a match length with two choice bits. The result is 0-7 from a per-posState low
   * tree, 8-15 from a mid tree, or 16-271 from a shared 8-bit tree.
   */
  private static int decodeLength(int probidx,int posState)
  {
    if (decodeBit(probidx)==0)
    {
      return decodeBits(probidx+2+(posState<<3),3);
    }
    if (decodeBit(probidx+1)==0)
    {
      return 8+decodeBits(probidx+130+(posState<<3),3);
    }
    return 16+decodeBits(probidx+258,8);
  }
  /**
   Decodes totalbits bits, least significant first.
  */
  private static int decodeReverseBits(int probidx,int totalbits)
  {
    int index=1;
    int out=0;
    for (int j=0;j<totalbits;j++)
    {
      int bit=decodeBit(probidx+index);
      index=(index<<1)+bit;
      out|=bit<<j;
    }
    return out;
  }

	static final void setClipRect(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}
	private static void drawLine(int x1, int y1, int x2, int y2)
	{
		screenGraphics.drawLine(x1, y1, x2, y2);
	}
	static final void fillRect(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}
	static final void drawRect(int x, int y, int w, int h)
	{
		screenGraphics.drawRect(x, y, w, h);
	}
	static final void drawTransformedRgb(Graphics graphics, int[] rgb, int offset, int stride, int x, int y, int w, int h, boolean alpha, boolean background, int transform)
	{
		if (transform != 0) {
			if ((transform & 4) != 0) {
				int tmp = w;
				w = h;
				h = tmp;
				// Swapping the sides resets the stride to the new width, so the caller's stride no
				// longer applies.
				stride = w;
			}
			rgb = Sprite.transformRgb(rgb, w, h, transform);
		}
		graphics.drawRGB(rgb, offset, stride, x, y, w, h, alpha);
	}

	// Reads a typed array: a header byte (element size in the high bits, type in the low three bits,
	// bit 3 selects a two-byte length), the length, then the elements or nested arrays.
	private static Object readObject(InputStream in)
	{
		Object array = null;
		try {
			// For example, header 0x2A gives element size 2, a two-byte length, and type 2, so it
			// reads an int array of 4-byte values.
			int header = readUnsignedByte(in);
			int bypp = header >> 4;
			int type = header & 7;
			int len;
			if ((header & 8) != 0)
				len = readUnsignedShort(in);
			else
				len = readUnsignedByte(in);
			switch (type) {
				case 0:
					byte bytes[] = new byte[len];
					for (int i = 0; i < bytes.length; i++)
						bytes[i] = (byte)readUnsignedByte(in);
					array = bytes;
					break;
				case 1:
					short shorts[] = new short[len];
					if (bypp == 0)
						for (int i = 0; i < shorts.length; i++)
							shorts[i] = (short)((byte)readUnsignedByte(in));
					else
						for (int i = 0; i < shorts.length; i++)
							shorts[i] = (short)readUnsignedShort(in);
					array = shorts;
					break;
				case 2:
					int ints[] = new int[len];
					if (bypp == 0)
						for (int i = 0; i < ints.length; i++)
							ints[i] = (int)((byte)readUnsignedByte(in));
					else
						if (bypp == 1)
							for (int i = 0; i < ints.length; i++)
								ints[i] = (int)((short)readUnsignedShort(in));
						else
							for (int i = 0; i < ints.length; i++)
								ints[i] = readInt(in);
					array = ints;
					break;
				default:
					Object objs[];
					switch (type & 3) {
						case 0:
							if (bypp == 2)
								objs = new byte[len][];
							else
								objs = new byte[len][][];
							break;
						case 1:
							if (bypp == 2)
								objs = new short[len][];
							else
								objs = new short[len][][];
							break;
						default:
							if (bypp == 2)
								objs = new int[len][];
							else
								objs = new int[len][][];
							break;
					}
					// Each nested read catches its own failure and returns null, so a bad child
					// leaves null in its slot while the outer array is still returned.
					for (int i = 0; i < objs.length; i++)
						objs[i] = readObject(in);
					array = objs;
					break;
			}
		}
		catch (Exception e) {
		}
		return array;
	}

	private static int readUnsignedByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b >= 0)
			bytesRead++;
		return b;
	}

	private static int readUnsignedShort(InputStream in) throws IOException
	{
		// Little-endian: the bytes 0x34 0x12 give 0x1234.
		return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8);
	}

	private static int readInt(InputStream in) throws IOException
	{
		return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8) | ((readUnsignedByte(in) & 255) << 16) | ((readUnsignedByte(in) & 255) << 24);
	}

	// Fills the buffer from position 0; the offset argument is not used.
	private static int readFully(InputStream in, byte buf[], int offset, int len)
	{
		int pos = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int count = in.read(buf, pos, remaining);
				remaining -= count;
				pos += count;
			}
		}
		catch (Exception e) {
		}
		// bytesRead grows by len even if the loop stopped early on an exception.
		bytesRead += len;
		return len;
	}

	private static int loadTexts(InputStream in)
	{
		try {
			stringCount = readInt(in);
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				stringOffsets[i] = readInt(in);
			// stringOffsets[0] stays 0 and entry i+1 is where string i ends, so the last entry is the
			// total byte count.
			stringBytes = new byte[stringOffsets[stringCount]];
			readFully(in, stringBytes, 0, stringBytes.length);
		}
		catch (Exception e) {
		}
		// This is the number of bytes consumed, as the shift binds after the addition. For
		// example, 3 strings with 20 text bytes give 20 + (4 << 2) = 36.
		return stringBytes.length + (stringCount + 1 << 2);
	}

	private static String decodeUtf8(byte str[], int offset, int len)
	{
		char chars[] = new char[len];
		int pos = 0;
		int i = offset;
		int j = offset + len;
		for (; i < j;) {
			if ((str[i] & 128) == 0) {
				chars[pos++] = (char)str[i++];
				continue;
			}
			// The three-byte test must come before the two-byte one, because a 1110xxxx lead byte
			// also passes the 110xxxxx mask. Any byte that fits neither form makes the whole
			// string "".
			if ((str[i] & 224) == 224 && i + 2 < j && (str[i + 1] & 192) == 128 && (str[i + 2] & 192) == 128) {
				chars[pos++] = (char)(((str[i] & 15) << 12) | ((str[i + 1] & 63) << 6) | (str[i + 2] & 63));
				i += 3;
				continue;
			}
			if ((str[i] & 192) == 192 && i + 1 < j && (str[i + 1] & 192) == 128) {
				chars[pos++] = (char)(((str[i] & 31) << 6) | (str[i + 1] & 63));
				i += 2;
				continue;
			}
			return "";
		}
		return new String(chars, 0, pos);
	}

	private static String getText(int i)
	{
		if (stringCache != null)
			return stringCache[i];
		try {
			int l = stringOffsets[i + 1] - stringOffsets[i];
			// An empty entry yields null, not "".
			if (l == 0)
				return null;
			if (!encoding.equals("UTF-8"))
				return new String(stringBytes, stringOffsets[i], l, encoding);
			else
				return decodeUtf8(stringBytes, stringOffsets[i], l);
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * This must run while the table from loadStringTable is still loaded. After it, getText
	 * serves only the cache.
	 */
	private static void cacheStrings()
	{
		String a[] = new String[stringCount];
		for (int i = 0; i < stringCount; i++)
			a[i] = getText(i);
		stringCache = a;
		stringOffsets = null;
		stringBytes = null;
		System.gc();
	}

	private static void releaseStrings()
	{
		if (stringCache != null) {
			for (int i = 0; i < stringCount; i++)
				stringCache[i] = null;
			stringCache = null;
		}
		stringOffsets = null;
		stringBytes = null;
		stringCount = 0;
	}

	// Groups thousands with the separator that the given format selects.
	private static String formatNumber(int n, int fmt)
	{
		String sep = " ";
		// Negative values return here unchanged, so the grouping loop only sees positive numbers.
		if (n < 1000)
			return "" + n;
		switch (fmt) {
			case 0:
			case 7:
			case 8:
			case 9:
				sep = ",";
				break;
			case 1:
			case 5:
				sep = ".";
				break;
			case 2:
			case 4:
			case 6:
			case 10:
				// These formats leave four-digit numbers ungrouped, so 1234 gives "1234". Larger
				// numbers use a space.
				if (n < 10000)
					sep = "";
				break;
			case 3:
			case 12:
			case 13:
				break;
			case 11:
			case 14:
				if (n < 10000)
					sep = "";
				else
					sep = ".";
				break;
			default:
				return "" + n;
		}
		// For example, 1234567 with format 0 builds "567", then ",567", then "234,567", then
		// "1,234,567". Each group below the top one is zero-padded to three digits.
		String s = "";
		int a = n % 1000;
		if (a < 0)
			a = -a;
		int b = n / 1000;
		for (; a != 0 || b != 0;) {
			if (a < 10)
				s = "00" + (a < 0 ? -a : a) + s;
			else
				if (a < 100)
					s = "0" + (a < 0 ? -a : a) + s;
				else
					s = (a < 0 ? -a : a) + s;
			a = b % 1000;
			b = b / 1000;
			if (b != 0)
				s = sep + s;
			else if (a != 0) {
				s = a + sep + s;
				a = 0;
			}
		}
		return s;
	}

	// Replaces each "%sN" (N a digit) with args[N].
	private static String formatMessage(String text, String args[])
	{
		String output = "";
		int i = text.indexOf('%');
		if (i < 0)
			return text;
		int j = 0, k = 0;
		do {
			// A '%' as the last character is copied as is and ends the scan.
			if ((i = text.indexOf('%', i)) < 0 || i == text.length() - 1) {
				output += text.substring(k);
				i = -1;
				continue;
			}
			// A non-digit after "%s" is kept literally. The digit must index args, or the access
			// throws.
			if (text.charAt(i + 1) == 's') {
				int n = -1;
				if (i + 2 < text.length())
					n = text.charAt(i + 2) - 48;
				if (n < 0 || n > 9) {
					i++;
					continue;
				}
				output = output + text.substring(k, i) + args[n];
				i += 3;
				k = i;
			}
			else
				i++;
		} while (i >= 0);
		return output;
	}

	private static void closeRecordStore()
	{
		if (recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException
	{
		// Creates the store if it does not exist.
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name)
	{
		return readRecordData(name);
	}

	private static byte[] readRecordData(String name)
	{
		byte data[] = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				data = recordStore.getRecord(1);
		}
		catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void writeRecord(String name, byte data[])
	{
		int len = data.length, offset = 0;
		try {
			openRecordStore(name);
			// Each store keeps its data in record 1, which is overwritten once it exists. Failures
			// are ignored, and the store is closed either way.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, len);
			else
				recordStore.addRecord(data, 0, len);
		}
		catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	public static void setPatternSeed(int seed)
	{
		// The pattern is 256 copies of the seed, one 16x16 block drawn with alpha. An unchanged
		// seed skips the refill.
		if (seed == patternSeed && pattern != null)
			return;
		patternSeed = seed;
		if (pattern == null)
			pattern = new int[256];
		for (int i = 256; i > 0;)
			pattern[--i] = seed;
	}

	// Fills the rectangle, clipped to the current clip, with the pattern in 16x16 blocks.
	public static void fillPattern(Graphics graphics, int x, int y, int w, int h)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		int clipX1 = x > clipX ? x : clipX;
		int clipY1 = y > clipY ? y : clipY;
		int clipX2 = (x + w < clipX + clipW) ? (x + w) : (clipX + clipW);
		int clipY2 = (y + h < clipY + clipH) ? (y + h) : (clipY + clipH);
		int clipW2 = clipX2 - clipX1;
		int clipH2 = clipY2 - clipY1;
		if (clipW2 <= 0 || clipH2 <= 0)
			return;
		setClipRect(graphics, clipX1, clipY1, clipW2, clipH2);
		// Areas under 256 pixels fit in the 256-entry pattern, so one drawRGB with the width as
		// stride covers them. Every entry holds the same value, so the row layout does not matter.
		if (clipW2 * clipH2 < 256) {
			drawTransformedRgb(graphics, pattern, 0, clipW2, clipX1, clipY1, clipW2, clipH2, true, true, 0);
		}
		else {
			// From here clipW2 and clipH2 are the right and bottom edges. The clip set above trims
			// the last 16x16 tile in each row and column.
			clipW2 += clipX1;
			clipH2 += clipY1;
			int i = clipX1;
			while (i < clipW2) {
				int j = clipY1;
				while (j < clipH2) {
					drawTransformedRgb(graphics, pattern, 0, 16, i, j, 16, 16, true, true, 0);
					j += 16;
				}
				i += 16;
			}
		}
		// Puts back the caller's clip.
		setClipRect(graphics, clipX, clipY, clipW, clipH);
	}

    // Reads the level's geometry groups, spawn entries, sections and groups from the data segments.
    private static void loadLevel(int levelIndex, boolean skipSpawns) {
        int levelId = levelIndex;
        byte[] segment = loadSegment(levelIndex);
        int pos = 0;
        int headerSize = 12;
        byte[] header;
        int groupSlotCount;
        // Segment 12 is read for every level. Its first 16 bits give the number of group slots, so
        // every group id read below must be smaller than it.
        groupSizes = new short[groupSlotCount = (header = loadSegment(12))[0] & 0xff | (header[1] & 0xff) << 8];
        levelData = new short[groupSlotCount][][];
        pos++;
        int countLo = segment[0] & 0xff;
        pos++;
        short groupCount = (short) (countLo + ((segment[1] & 0xff) << 8));
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            // All 16-bit fields are little-endian, because the low byte's ptr++ is evaluated
            // before the high byte's. Group ids come from the level segment in order, and each one
            // selects a body in segment 12.
            short groupKey = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            byte[] group = header;
            short groupId = groupKey;
            int cursor = 0;
            cursor++;
            int headLo = group[0] & 0xff;
            cursor++;
            // Skip the offset table and the sizes of all preceding groups
            int offset = 2 + ((short) (headLo + ((group[1] & 0xff) << 8)) << 1);
            for (int step = 0; step < groupId; step++) {
                offset += (short) ((group[cursor++] & 0xff) + ((group[cursor++] & 0xff) << 8));
            }
            int ptr = offset;
            // groupSizes records each group's tile count under its id. The count is signed, so a
            // value of 0x8000 or more would be negative.
            short tileTotal = groupSizes[groupId] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
            levelData[groupId] = new short[tileTotal][];
            short[] bufA = new short[6];
            short[] bufB = new short[6];
            for (int tile = 0; tile < tileTotal; tile++) {
                short typeByte;
                // The low nibble is the tile type and the high nibble the flags. Types other than
                // 0 and 1 consume only this byte.
                short flagBits = (short) ((typeByte = (short) (group[ptr++] & 0xff)) >> 4);
                short type;
                switch (type = (short) (typeByte & 0xf)) {
                    case 0:
                        {
                            short[] tileData = new short[13];
                            levelData[groupId][tile] = tileData;
                            tileData[0] = type;
                            tileData[1] = (short) (group[ptr++] & 0xff);
                            tileData[3] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[4] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[5] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[6] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[7] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[8] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[9] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[10] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[11] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[12] = flagBits;
                            if ((tileData[12] & 1) != 0) {
                                // This is the flat-in-Z case: all three Z values are equal. If the
                                // three X values all differ, the tile is tagged 8 and keeps its
                                // vertices. Otherwise it is tagged 2 and rewritten to three
                                // corners of its box at maxZ.
                                if (tileData[5] == tileData[8] && tileData[8] == tileData[11]) {
                                    tileData[12] &= ~1;
                                    if (tileData[3] != tileData[6] && tileData[6] != tileData[9] && tileData[9] != tileData[3]) {
                                        tileData[12] |= 8;
                                        break;
                                    }
                                    tileData[12] |= 2;
                                    short[] ref = bufB;
                                    short[] data = tileData;
                                    short maxX = data[3] > (data[6] > data[9] ? data[6] : data[9]) ? data[3]
                                            : data[6] > data[9] ? data[6] : data[9];
                                    short minX = data[3] < (data[6] < data[9] ? data[6] : data[9]) ? data[3]
                                            : data[6] < data[9] ? data[6] : data[9];
                                    short maxY = data[4] > (data[7] > data[10] ? data[7] : data[10]) ? data[4]
                                            : data[7] > data[10] ? data[7] : data[10];
                                    short minY = data[4] < (data[7] < data[10] ? data[7] : data[10]) ? data[4]
                                            : data[7] < data[10] ? data[7] : data[10];
                                    short maxZ = data[5] > (data[8] > data[11] ? data[8] : data[11]) ? data[5]
                                            : data[8] > data[11] ? data[8] : data[11];
                                    short minZ = data[5] < (data[8] < data[11] ? data[8] : data[11]) ? data[5]
                                            : data[8] < data[11] ? data[8] : data[11];
                                    data[3] = minX;
                                    data[4] = maxY;
                                    data[5] = maxZ;
                                    data[6] = maxX;
                                    data[7] = maxY;
                                    data[8] = maxZ;
                                    data[9] = maxX;
                                    data[10] = minY;
                                    data[11] = maxZ;
                                    // Mark the tile when its bounds are close to the previous one
                                    int matchFlag = 0;
                                    // The threshold of 9 is inclusive on all six bounds: a
                                    // previous maxX of 100 matches 91 to 109 but not 110. bufB is
                                    // allocated per group and starts at zero, so the first tile on
                                    // this path is compared against zero bounds.
                                    if ((ref[0] - maxX < 0 ? -(ref[0] - maxX) : ref[0] - maxX) <= 9
                                            && (ref[1] - minX < 0 ? -(ref[1] - minX) : ref[1] - minX) <= 9
                                            && (ref[2] - maxY < 0 ? -(ref[2] - maxY) : ref[2] - maxY) <= 9
                                            && (ref[3] - minY < 0 ? -(ref[3] - minY) : ref[3] - minY) <= 9
                                            && (ref[4] - maxZ < 0 ? -(ref[4] - maxZ) : ref[4] - maxZ) <= 9
                                            && (ref[5] - minZ < 0 ? -(ref[5] - minZ) : ref[5] - minZ) <= 9) {
                                        matchFlag = 1;
                                        data[12] |= 0x400;
                                    }
                                    // The reference is overwritten whether or not it matched. Each
                                    // tile is therefore compared with the one just before it on
                                    // the same path, not with the first of a run.
                                    ref[0] = maxX;
                                    ref[1] = minX;
                                    ref[2] = maxY;
                                    ref[3] = minY;
                                    ref[4] = maxZ;
                                    ref[5] = minZ;
                                    int matchResult = matchFlag;
                                    break;
                                }
                                // With equal X values and three distinct Z values, the tile is
                                // tagged 4 and keeps its vertices, with no proximity check.
                                if (tileData[3] == tileData[6] && tileData[6] == tileData[9] && tileData[5] != tileData[8] && tileData[8] != tileData[11]
                                        && tileData[11] != tileData[5]) {
                                    tileData[12] &= ~1;
                                    tileData[12] |= 4;
                                    break;
                                }
                                // Remaining tiles keep bit 1 and use their own reference buffer,
                                // so their proximity is tracked separately from the flat-in-Z
                                // case.
                                short[] ref = bufA;
                                short[] data = tileData;
                                short maxX = data[3] > (data[6] > data[9] ? data[6] : data[9]) ? data[3]
                                        : data[6] > data[9] ? data[6] : data[9];
                                short minX = data[3] < (data[6] < data[9] ? data[6] : data[9]) ? data[3]
                                        : data[6] < data[9] ? data[6] : data[9];
                                short maxY = data[4] > (data[7] > data[10] ? data[7] : data[10]) ? data[4]
                                        : data[7] > data[10] ? data[7] : data[10];
                                short minY = data[4] < (data[7] < data[10] ? data[7] : data[10]) ? data[4]
                                        : data[7] < data[10] ? data[7] : data[10];
                                short maxZ = data[5] > (data[8] > data[11] ? data[8] : data[11]) ? data[5]
                                        : data[8] > data[11] ? data[8] : data[11];
                                short minZ = data[5] < (data[8] < data[11] ? data[8] : data[11]) ? data[5]
                                        : data[8] < data[11] ? data[8] : data[11];
                                // If any vertex sits at (minX, maxY), the corners are laid out
                                // from that side; otherwise they start from (maxX, maxY). Either
                                // way the first corner is at maxZ and the last at minZ.
                                if (data[3] == minX && data[4] == maxY || data[6] == minX && data[7] == maxY
                                        || data[9] == minX && data[10] == maxY) {
                                    data[3] = minX;
                                    data[4] = maxY;
                                    data[5] = maxZ;
                                    data[6] = maxX;
                                    data[7] = minY;
                                    data[8] = maxZ;
                                    data[9] = maxX;
                                    data[10] = minY;
                                    data[11] = minZ;
                                } else {
                                    data[3] = maxX;
                                    data[4] = maxY;
                                    data[5] = maxZ;
                                    data[6] = minX;
                                    data[7] = minY;
                                    data[8] = maxZ;
                                    data[9] = minX;
                                    data[10] = minY;
                                    data[11] = minZ;
                                }
                                int matchFlag = 0;
                                if ((ref[0] - maxX < 0 ? -(ref[0] - maxX) : ref[0] - maxX) <= 9
                                        && (ref[1] - minX < 0 ? -(ref[1] - minX) : ref[1] - minX) <= 9
                                        && (ref[2] - maxY < 0 ? -(ref[2] - maxY) : ref[2] - maxY) <= 9
                                        && (ref[3] - minY < 0 ? -(ref[3] - minY) : ref[3] - minY) <= 9
                                        && (ref[4] - maxZ < 0 ? -(ref[4] - maxZ) : ref[4] - maxZ) <= 9
                                        && (ref[5] - minZ < 0 ? -(ref[5] - minZ) : ref[5] - minZ) <= 9) {
                                    matchFlag = 1;
                                    data[12] |= 0x400;
                                }
                                ref[0] = maxX;
                                ref[1] = minX;
                                ref[2] = maxY;
                                ref[3] = minY;
                                ref[4] = maxZ;
                                ref[5] = minZ;
                                int matchResult = matchFlag;
                            }
                            break;
                        }
                    case 1:
                        {
                            // A raw type 1 tile stores six 16-bit values and then the flags, and
                            // is not converted later.
                            short[] tileData = new short[8];
                            levelData[groupId][tile] = tileData;
                            tileData[0] = type;
                            tileData[1] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[2] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[3] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[4] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[5] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[6] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
                            tileData[7] = flagBits;
                            break;
                        }
                    default:
                        break;
                }
            }
            int offsetCount;
            // This count is masked to 0..65535. Each offset is a 32-bit little-endian value.
            int[] offsets = new int[offsetCount = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8)) & 0xffff];
            for (int k = 0; k < offsetCount; k++) {
                offsets[k] = (group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8) + ((group[ptr++] & 0xff) << 16)
                        + ((group[ptr++] & 0xff) << 24);
            }
            // Resolve offset indices and turn flat, unmatched tiles into the short form
            for (int k = 0; k < tileTotal; k++) {
                short[] tileRef;
                if ((tileRef = levelData[groupId][k])[0] == 0) {
                    // Slot 1 still holds the single byte read for this tile, so only the first 256
                    // offsets can be referenced. The 32-bit value is split into halves: 0x00120034
                    // gives slot 1 = 0x0012 and slot 2 = 0x0034.
                    int off = offsets[tileRef[1]];
                    tileRef[1] = (short) (off >> 16);
                    tileRef[2] = (short) off;
                    // Only tiles that went through the bufA path still carry bit 1 here. That path
                    // stores Y as maxY, minY, minY, so the three Y values match only when the tile
                    // has no Y extent. Tiles marked 0x400 keep the long form.
                    if (tileRef[4] == tileRef[7] && tileRef[7] == tileRef[10] && (tileRef[12] & 0x400) == 0 && (tileRef[12] & 1) != 0) {
                        short[] merged;
                        (merged = new short[8])[0] = 1;
                        // This reduces to the low byte of the offset; for 0x00120034 it is 0x34.
                        merged[1] = (short) (((tileRef[1] & 0xffff) << 16 | tileRef[2] & 0xffff) & 0xff);
                        merged[3] = tileRef[4];
                        merged[2] = tileRef[3] < (tileRef[6] < tileRef[9] ? tileRef[6] : tileRef[9]) ? tileRef[3]
                                : tileRef[6] < tileRef[9] ? tileRef[6] : tileRef[9];
                        merged[4] = tileRef[5] > (tileRef[8] > tileRef[11] ? tileRef[8] : tileRef[11]) ? tileRef[5]
                                : tileRef[8] > tileRef[11] ? tileRef[8] : tileRef[11];
                        merged[5] = tileRef[3] > (tileRef[6] > tileRef[9] ? tileRef[6] : tileRef[9]) ? tileRef[3]
                                : tileRef[6] > tileRef[9] ? tileRef[6] : tileRef[9];
                        merged[6] = tileRef[5] < (tileRef[8] < tileRef[11] ? tileRef[8] : tileRef[11]) ? tileRef[5]
                                : tileRef[8] < tileRef[11] ? tileRef[8] : tileRef[11];
                        merged[7] = tileRef[12];
                        levelData[groupId][k] = merged;
                    }
                }
            }
        }
        // The level segment is one sequential stream: group ids, then these three counts, entity
        // records, sections and groups. Any change to how many bytes a step reads shifts every
        // later field.
        short recordTotal = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        short sectionCount = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        short groupCountB = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        recordCount = recordTotal;
        // Each array is assigned to both the GameObject field and the local field, so both names refer
        // to the same array object and filling one fills the other.
        GameObject.recordTypes = recordTypes = new short[recordTotal];
        GameObject.recordFlags = recordFlags = new byte[recordCount];
        GameObject.recordLinks = recordLinks = new short[recordCount];
        GameObject.recordX = recordX = new int[recordCount];
        GameObject.recordY = recordY = new int[recordCount];
        GameObject.recordZ = recordZ = new int[recordCount];
        GameObject.recordAttributes = recordAttributes = new short[recordCount];
        GameObject.recordSettings = recordSettings = new short[recordCount];
        GameObject.recordExtras = recordExtras = new short[recordCount];
        GameObject.recordParams = recordParams = new short[recordCount][];
        GameObject.paletteSizes = animFrames = new short[recordCount][];
        // Sprite storage is reset on every load, before the entities below are spawned.
        spriteObjects = new GameObject[1600];
        spriteCount = 0;
        for (int i = 0; i < recordTotal; i++) {
            recordTypes[i] = (short) (segment[pos++] & 0xff);
            recordFlags[i] = segment[pos++];
            recordLinks[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            // Positions are stored scaled by 256: a stored 5 becomes 1280. The short cast keeps
            // the sign, so 0xFFFD becomes -768.
            recordX[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            recordY[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            recordZ[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            recordAttributes[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            recordSettings[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            recordExtras[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            int paramCount = segment[pos++] & 0xff;
            // Type 4 records get three extra slots past the stored values, left at zero.
            if (recordTypes[i] == 4) {
                recordParams[i] = new short[paramCount + 3];
            } else {
                recordParams[i] = new short[paramCount];
            }
            for (int j = 0; j < paramCount; j++) {
                recordParams[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            }
            int frameCount = segment[pos++] & 0xff;
            animFrames[i] = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                animFrames[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            }
            switch (recordTypes[i]) {
                case 0:
                    {
                        // Type 0 entities are both listed in objectList and passed to addSprite.
                        // objectListSize is not reset here.
                        GameObject obj = new GameObject(-1, recordTypes[i], i, 0);
                        objectList[objectListSize++] = obj;
                        addSprite(obj);
                        break;
                    }
                case 1:
                case 7:
                case 9:
                case 11:
                case 14:
                    {
                        addActor(new GameObject(-1, recordTypes[i], i, 0));
                        break;
                    }
                case 2:
                    {
                        GameObject.registerTrigger((short) i);
                        break;
                    }
                case 3:
                    // skipSpawns suppresses types 3, 8 and 12 and filters type 4. The other types
                    // spawn on every load.
                    if (!skipSpawns) {
                        GameObject obj;
                        // The spawned entity's type comes from the first stored value, so type 3
                        // records need at least one. This entity becomes GameObject.focus.
                        addActor(obj = new GameObject(-1, recordParams[i][0], i, 0));
                        GameObject.focus = obj;
                    }
                    break;
                case 4:
                    // Only records with attribute bit 4 spawn. The skipSpawns test reduces to
                    // this: always spawn on a normal load, and otherwise only if the item keyed by
                    // the first stored value is not collected.
                    if ((recordAttributes[i] & 4) != 0 && (!skipSpawns || skipSpawns && !GameObject.isCollected((int) recordParams[i][0]))) {
                        addActor(new GameObject(-1, recordParams[i][0], i, 0));
                    }
                    break;
                case 5:
                    {
                        GameObject.registerKey((short) i);
                        break;
                    }
                case 8:
                case 12:
                    if (!skipSpawns) {
                        addActor(new GameObject(-1, recordTypes[i], i, 0));
                    }
                    break;
                case 10:
                    // Types 10 and 104 spawn only when the link field is not -1 (0xFFFF in the
                    // data). Types are read as unsigned bytes, so 104 is a reachable value.
                    if (recordLinks[i] != -1) {
                        addActor(new GameObject(-1, recordTypes[i], i, 0));
                    }
                    break;
                case 104:
                    if (recordLinks[i] != -1) {
                        addActor(new GameObject(-1, recordTypes[i], i, 0));
                    }
                    break;
                default:
                    break;
            }
        }
        // Each section holds count entries, and each entry is an id followed by its own
        // length-prefixed list.
        short[][] entryCodes = GameObject.stageCodes = new short[sectionCount][];
        short[][][] entryParams = GameObject.stageParams = new short[sectionCount][][];
        for (int i = 0; i < sectionCount; i++) {
            short count = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            entryCodes[i] = new short[count];
            entryParams[i] = new short[count][];
            for (int j = 0; j < count; j++) {
                entryCodes[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                short paramCount = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                entryParams[i][j] = new short[paramCount];
                for (int k = 0; k < paramCount; k++) {
                    entryParams[i][j][k] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                }
            }
        }
        short[][] idTable = GameObject.levelMap = new short[groupCountB][];
        short[][] codeTable = new short[groupCountB][];
        short[][] probTable = GameObject.compressedData = new short[groupCountB][];
        short[][] firstValues = GameObject.rangeTable = new short[groupCountB][];
        short[][] secondValues = GameObject.rangeCodes = new short[groupCountB][];
        short[][] thirdValues = GameObject.damage = new short[groupCountB][];
        short[][] fourthValues = GameObject.skyStops = new short[groupCountB][];
        short[][][] valueLists = GameObject.probabilities = new short[groupCountB][][];
        short[][] memberStates = GameObject.packedText = new short[groupCountB][];
        short[] primaryCounts = GameObject.blockMap = new short[groupCountB];
        for (int i = 0; i < groupCountB; i++) {
            short n1 = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            short n2 = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            short n3 = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            idTable[i] = new short[n1];
            codeTable[i] = new short[n1];
            probTable[i] = new short[n1];
            for (int j = 0; j < n1; j++) {
                idTable[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                codeTable[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                probTable[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            }
            firstValues[i] = new short[n2 + n3];
            secondValues[i] = new short[n2 + n3];
            thirdValues[i] = new short[n2 + n3];
            fourthValues[i] = new short[n2 + n3];
            valueLists[i] = new short[n2 + n3][];
            memberStates[i] = new short[n2 + n3];
            // The first n2 members of a group are primary, and the remaining n3 follow them in the
            // same arrays.
            primaryCounts[i] = n2;
            for (int j = 0; j < n2 + n3; j++) {
                firstValues[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                secondValues[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                thirdValues[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                fourthValues[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                short subCount = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                valueLists[i][j] = new short[subCount];
                for (int k = 0; k < subCount; k++) {
                    valueLists[i][j][k] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                }
            }
        }
    }
}
