import javax.microedition.lcdui.Graphics;

/**
 * A world object (scenery piece, actor, effect or player vehicle) plus the static world state:
 * the per-level record tables, the per-level pools, the player and camera handles and the
 * global flags. This is the build skeleton: it declares every member GameCanvas uses, and most
 * behaviour bodies are still empty.
 */
public class GameObject {

    // ---- Per-level record tables, filled by GameCanvas.loadLevel (one entry per level record) ----

    /** Record type per level record (0 ground piece, 1 sprite object, 2 trigger, 3 start, 4 item, ...). */
    static short[] spriteIds;
    /** Flag byte per level record. */
    static byte[] spriteFlags;
    /** Link/key value per level record; -1 means none. */
    static short[] kinds;
    /** X per level record, 8.8 fixed point. */
    static int[] timers;
    /** Y (depth) per level record, 8.8 fixed point. */
    static int[] counts;
    /** Z (height) per level record, 8.8 fixed point. */
    static int[] codes;
    /** Attribute bits per level record; bit 4 = item spawns. */
    static short[] tiles;
    /** 16-bit setting per level record. */
    static short[] tileIds;
    /** 16-bit extra value per level record. */
    static short[] regions;
    /** Parameter list per level record. */
    static short[][] palettes;
    /** Second list per level record. */
    static short[][] paletteSizes;

    /** Per section: entry codes (read by GameCanvas.buildOpcodeMask). */
    static short[][] stageFlags;
    /** Per section, per entry: parameter list. */
    static short[][][] stageParams;

    // ---- Per-level group tables ----

    /** Per group: member ids. */
    static short[][] levelMap;
    /** Per group: member codes. */
    static short[][] regionCodes;
    /** Per group: member probabilities/weights. */
    static short[][] compressedData;
    /** Per group member: first of four values. */
    static short[][] rangeTable;
    /** Per group member: second of four values. */
    static short[][] rangeCodes;
    /** Per group member: third of four values. */
    static short[][] damage;
    /** Per group member: fourth of four values. */
    static short[][] skyStops;
    /** Per group member: value list. */
    static short[][][] probabilities;
    /** Per group member: runtime state. */
    static short[][] packedText;
    /** Per group: number of primary members. */
    static short[] blockMap;
    /** One more per-level table, only cleared by GameCanvas. */
    static Object auxTable;

    // ---- Per-level pools and their fill counters ----

    static short[] localeBranch;
    static short[] skyColors;
    static int[][] angles;
    static short[] ids;
    static GameObject[] frames;
    static short[] gridStops;
    static short[] groundPalettes;
    static int[] ranges;
    static int count;
    static int cursor;
    static int lastIndex;
    static int countF;
    static int countG;
    static int countH;
    static int countK;
    static int countL;

    // ---- Player, camera and target handles ----

    /** The player-controlled object (kind 20, 24 or 25). */
    static GameObject focus;
    /** The player object as seen by the renderer. */
    static GameObject primary;
    /** The player object as seen by resetRenderState. */
    static GameObject currentObject;
    /** The object the camera follows by default. */
    static GameObject cameraTarget;
    /** The player avatar: saved first, shown in the HUD health bar. */
    static GameObject player;
    static GameObject targetA;
    static GameObject targetB;

    /** Actor sprite table (the same array as GameCanvas.sprites). */
    static Sprite[] spriteTable;
    static Sprite[] animations;
    static Sprite[] animationData;

    static Object iconFrames;
    static Object iconSet;
    static Object fontData;
    static Object fontSet;

    // ---- Global flags and per-level state ----

    /** Global flag word; bit 0x400000 hides the stage-4 marker and cancels camera shake. */
    static int globalFlags;
    static boolean markerVisible;
    static boolean wide;
    static boolean extendedMode;
    static boolean canJump;
    static boolean cutsceneSkippable;
    static boolean paused;
    static boolean paused2;
    static int difficulty2;
    static int bonus2;
    static int lightLevel;
    static boolean dimmed;
    static int capTimer;
    static int viewOffsetX;
    static int viewOffsetZ;
    static int distanceCovered;
    static int rankB;
    static boolean busy;
    static int titleX;
    static int titleY;
    static int helpX;
    static boolean hasHud;
    static int selectedObject;
    static int scrollX;
    static int scrollY;
    static int zoomX;
    static int zoomY;
    static boolean lockInput;
    static int y;
    static int z;
    static int targetId;
    static int scrollA;
    static int scrollB;
    static int speedX;
    static int speedY;
    static boolean keyTimestamp;
    static boolean showDebugInfo;
    static boolean hasBonus;
    static int bonusFirst;
    static int bonusSecond;
    static int itemCount;

    // ---- Instance state ----

    /** Object kind. */
    int kind;
    int subType;
    boolean active;
    boolean visible;
    /** Render/behaviour bits. */
    int flags;

    /** World position, 8.8 fixed point: X lateral, Y depth, Z height. */
    int posX;
    int posY;
    int posZ;
    int halfWidth;
    int halfDepth;
    /** World box, 8.8 fixed point: [0] min X, [1] min depth, [3] max X, [4] max depth. */
    int[] bounds = new int[6];
    /** Road-piece shape: far-edge shift, spread, far-end raise. */
    int[] shape = new int[3];

    int spriteId;
    int spriteIndexA;
    int spriteIndexB;
    /** The record's parameter list. */
    short[] slots;

    /** Level record index, -1 if none. */
    int glyphIndex;
    int handle;
    int timer;
    int mode;
    int distance;
    int score;
    int hits;
    int stateA;
    int stateB;
    int hp;
    int maxHealth;

    int effectTimer;
    int skyOffset;
    int areaId;
    int screenX;
    int screenY;
    int screenScale;
    int transform;

    /**
     * Creates an object.
     *
     * @param modelId     explicit model id, or -1 to take it from the type/record
     * @param type        kind code
     * @param recordIndex level record index, or -1 for none
     * @param spare       always 0
     */
    GameObject(int modelId, int type, int recordIndex, int spare) {
        this.kind = type;
        this.glyphIndex = recordIndex;
    }

    // ---- Static methods ----

    /** Remembers a type-2 (trigger) level record. */
    static void registerTrigger(short recordIndex) {
    }

    /** Remembers a type-5 (key) level record. */
    static void registerKey(short recordIndex) {
    }

    /** Whether the item with this id has already been collected. */
    static boolean isCollected(int id) {
        return false;
    }

    /** Global post-step after all actors and effects were stepped. */
    static void updateSprites() {
    }

    /** Removes objects that died this frame. */
    static void clearSprites() {
    }

    static void setFlag(int value) {
    }

    static void setMode(int mode) {
    }

    static void resetObjects() {
    }

    static void releaseHandle(int handle) {
    }

    /** Whether the main object's shadows may be drawn on this road piece. */
    static boolean receivesShadow(GameObject piece) {
        return false;
    }

    /** True if (x, y) lies within the X and depth extent of bounds. */
    static boolean containsPoint(int x, int y, int[] bounds) {
        return x >= bounds[0] && x <= bounds[3] && y >= bounds[1] && y <= bounds[4];
    }

    static void drawKind70(Graphics g) {
    }

    static void drawStageOverlay(Graphics g) {
    }

    static void drawStageMarker(Graphics g) {
    }

    /** Whether objects of this type are written into a save. */
    static boolean isSaveable(int type) {
        return false;
    }

    static void showMessage(int id) {
    }

    // ---- Instance methods ----

    /** True if this object is over the given road piece. */
    boolean overlaps(GameObject piece) {
        return containsPoint(posX, posY, piece.bounds);
    }

    /** Recomputes screenX, screenY and screenScale from the position and the camera. */
    void project() {
    }

    boolean hasSky() {
        return false;
    }

    /** Writes this object at offset and returns the number of bytes written. */
    int save(byte[] buf, int offset) {
        return 0;
    }

    /** Reads this object's body from offset and returns the number of bytes read. */
    int load(byte[] buf, int offset) {
        return 0;
    }

    void takeDamage(int amount, GameObject source) {
    }

    void setSpeed(int speed) {
    }

    void setLevel(int level) {
    }

    void resetAnim(int anim) {
    }

    void updateAll() {
    }

    void drawEffect(Graphics g) {
    }

    void drawSprite(Graphics g, int spriteId, int mode) {
    }

    /** Common per-frame integration after the kind's step. */
    void finishStep() {
    }

    // Player controllers (kinds 20, 24, 25).
    void stepMain() {
    }

    void stepAlt() {
    }

    void stepAlt2() {
    }

    // Actor behaviours.
    void stepPatrol() {
    }

    void stepBounce() {
    }

    void stepChase() {
    }

    void stepJump() {
    }

    void stepIdle() {
    }

    void stepSpin() {
    }

    void stepFall() {
    }

    void stepRise() {
    }

    void stepSway() {
    }

    void stepHold() {
    }

    void stepOrbit() {
    }

    void stepDrift() {
    }

    void stepShoot() {
    }

    void stepSeek() {
    }

    void stepFlee() {
    }

    void stepTurn() {
    }

    void stepWave() {
    }

    void stepBlink() {
    }

    void stepPulse() {
    }

    void stepSpawn() {
    }

    void stepSlide() {
    }

    void stepRetreat() {
    }

    void stepSnap() {
    }

    void stepCharge() {
    }

    void stepAim() {
    }

    void stepScatter() {
    }

    void stepReset() {
    }

    // Effect behaviours.
    void stepFlash() {
    }

    void stepPuff() {
    }

    void stepTrail() {
    }

    void stepSpark() {
    }

    void stepRing() {
    }

    void stepBurst() {
    }

    // Drawing by kind.
    void drawKind7(Graphics g) {
    }

    void drawKind8(Graphics g) {
    }

    void drawKind9(Graphics g) {
    }

    void drawKind10(Graphics g) {
    }

    void drawKind11(Graphics g) {
    }

    void drawKind12(Graphics g) {
    }

    void drawKind13() {
    }

    void drawKind14(Graphics g) {
    }

    void drawKind20Or25(Graphics g) {
    }

    void drawKind24(Graphics g) {
    }

    void drawKind60(Graphics g) {
    }

    void drawKind61(Graphics g) {
    }

    void drawKind62() {
    }

    void drawKind67(Graphics g) {
    }

    void drawKind68(Graphics g) {
    }

    void drawKind69(Graphics g) {
    }

    void drawKind102(Graphics g) {
    }

    void drawKind104(Graphics g) {
    }

    void drawKind105(Graphics g) {
    }

    void drawKind106Group(Graphics g) {
    }

    void drawKind108(Graphics g) {
    }

    void drawKind109() {
    }

    void drawKind111(Graphics g) {
    }

    void drawKind112(Graphics g) {
    }

    void drawKind113(Graphics g) {
    }

    void drawKind116(Graphics g) {
    }

    void drawKind117(Graphics g) {
    }

    void drawKind118(Graphics g) {
    }

    void drawKind119(Graphics g) {
    }

    void drawKind121(Graphics g) {
    }

    void drawKind124(Graphics g) {
    }

    void drawKind127(Graphics g) {
    }

    void drawKind128(Graphics g) {
    }

    void drawKind150Group(Graphics g) {
    }

    void drawKind152Group(Graphics g) {
    }

    void drawKind153(Graphics g) {
    }

    void drawKind161(Graphics g) {
    }
}
