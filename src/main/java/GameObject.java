import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A world object (ground piece, scenery, actor, pickup, effect or the player) plus the static
 * world state: the per-level record tables that GameCanvas.loadLevel fills, the per-level pools,
 * the player and camera handles and the global flags.
 *
 * Positions are 8.8 fixed point: X lateral, Y depth (grows away from the camera), Z height.
 * Record fields as objects read them: x/y/z the position; the flag byte the render bits of ground
 * pieces and scenery; settings (recordSettings) the geometry group of kinds 0 and 1; extras (recordExtras)
 * the hit points of actors and the area id of ground pieces; the parameters (slots) of a ground
 * piece are half width, half depth and shape[0..2] in whole units.
 */
public class GameObject {

    // ---- Per-level record tables, filled by GameCanvas.loadLevel (one entry per level record) ----

    /** Record type per level record (0 ground piece, 1 scenery, 2 trigger, 3 start, 4 pickup, 5 key, ...). */
    static short[] recordTypes;
    /** Flag byte per level record. */
    static byte[] recordFlags;
    /** Link value per level record; -1 means none. */
    static short[] recordLinks;
    /** X per level record, 8.8 fixed point. */
    static int[] recordX;
    /** Y (depth) per level record, 8.8 fixed point. */
    static int[] recordY;
    /** Z (height) per level record, 8.8 fixed point. */
    static int[] recordZ;
    /** Attribute bits per level record; bit value 4 = a pickup is present. */
    static short[] recordAttributes;
    /** Settings per level record: the geometry group of kinds 0 and 1 (-1 none). */
    static short[] recordSettings;
    /** Extras per level record: hit points of actors, area id of ground pieces. */
    static short[] recordExtras;
    /** Parameter list per level record. */
    static short[][] recordParams;
    /** Second list per level record. */
    static short[][] paletteSizes;

    /**
     * Per section: entry codes (read by GameCanvas.markUsedSprites). A trigger record (type 2, but
     * the stage's end) runs the entries of the section its link field names when the player
     * reaches it; see runEntry and the ENTRY_ codes.
     */
    static short[][] stageCodes;
    /** Per section, per entry: parameter list. */
    static short[][][] stageParams;

    // ---- Section entry codes and their parameter lists ----

    /** Message: [text id]; the HUD ticker shows it (GameObject.showMessage). */
    static final int ENTRY_MESSAGE = 1;
    /**
     * Object: [kind (GameCanvas.markUsedSprites's codes), level record]; the object appears as the
     * loader makes one of that kind from that record (its place, flags, hit points, parameters);
     * kind 13 takes its model from the record's first parameter.
     */
    static final int ENTRY_OBJECT = 2;
    /**
     * Cut-scene: [caption text id, frames, skippable]; letterbox and locked input for frames, the
     * caption in the ticker; where skippable (1), the right soft key skips it.
     */
    static final int ENTRY_CUTSCENE = 3;
    /** Puzzle: [turns, frames, win text id, lose text id]; opens screen 16. */
    static final int ENTRY_PUZZLE = 4;
    /** Camera shake: [frames, strength] (GameCanvas.setShake). */
    static final int ENTRY_SHAKE = 5;
    /**
     * Camera: [level record, frames, x, y, z] eases the camera over frames to look from that
     * record plus the offset (units); it follows the player again when the cut-scene ends.
     */
    static final int ENTRY_CAMERA = 6;
    /** Hints: [text id, icon frame, ...] queued, then the hint viewer (screen 17) shows them. */
    static final int ENTRY_HINTS = 7;
    /**
     * Quick-time event: [sprite 15 (its ring, preloaded by markUsedSprites), id, key count, key
     * pattern or window start, frames or window end, y, damage]; see GameCanvas.startQte. On a
     * failure the player takes the damage.
     */
    static final int ENTRY_QTE = 0x24;
    /** Units past a trigger record's depth within which the player reaches it. */
    private static final int TRIGGER_DEPTH = 64 << 8;

    /** Per trigger (its place in triggerRecords): whether its section ran in this load. */
    private static boolean[] triggerRun = new boolean[300];
    /** Damage of the quick-time event a section started, -1 when none runs. */
    private static int qteDamage = -1;
    /** A section's cut-scene runs: when it ends the camera follows the player again. */
    private static boolean cutscene;

    // ---- Per-level group tables (filled by the loader; nothing reads them) ----

    static short[][] levelMap;
    static short[][] regionCodes;
    static short[][] compressedData;
    static short[][] rangeTable;
    static short[][] rangeCodes;
    static short[][] damage;
    static short[][] skyStops;
    static short[][][] probabilities;
    static short[][] packedText;
    static short[] blockMap;
    static Object auxTable;

    // ---- Per-level pools and their fill counters (reset by GameCanvas.clearLevelData; the
    // first stage of a run loads without it, so the pools the loader and the step fill start
    // allocated at its sizes) ----

    /** Trigger record indices (type 2), triggerRecordCount of them; the last one is the stage's end. */
    static short[] triggerRecords = new short[300];
    /** Key record indices (type 5), keyRecordCount of them: the respawn points. */
    static short[] keyRecords = new short[400];
    static int[][] angles;
    /** Kind of each object in deadObjects. */
    static short[] deadKinds = new short[800];
    /** Objects that died this frame, deadCount of them; clearSprites removes them. */
    static GameObject[] deadObjects = new GameObject[800];
    static short[] gridStops;
    static short[] groundPalettes;
    static int[] ranges;
    /** Objects created in this level (also the next handle). */
    static int count;
    static int cursor;
    static int triggerRecordCount;
    static int countF;
    static int countG;
    static int countH;
    static int keyRecordCount;
    static int deadCount;

    // ---- Player, camera and target handles ----

    /** The player object (kind 20, 24 or 25), spawned by the start record. */
    static GameObject focus;
    /** The player object as the renderer names it. */
    static GameObject primary;
    /** The player object as resetRenderState names it. */
    static GameObject currentObject;
    /** The object the camera follows by default: the player. */
    static GameObject cameraTarget;
    /** The player object as the HUD and the checkpoint name it (saved first). */
    static GameObject player;
    /** Lock-on target: the nearest lockable enemy ahead of the player. */
    static GameObject lockTarget;
    /** The enemy that last hurt the player. */
    static GameObject lastAttacker;

    /** Actor sprites (the same array as GameCanvas.sprites, set at load step 276). */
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
    /** Pickups collected in this stage (HUD counter). */
    static int itemCount;

    // ---- Player stats: GameCanvas.applyUpgrades sets them from the six upgrade levels before a
    // stage loads; the player reads them (max hp when it spawns). The values are level 0's. ----

    /** Engine (maxSpeedByRank): top speed on foot in hundredths of a unit per frame; vehicles go 5 times, flying 2/3. */
    static int maxSpeed = 600;
    /** Plating (itemCapacityByRank): pickups the player can carry in a stage (the HUD shows it). */
    static int itemCapacity = 25;
    /** Armor (maxHpByRank): the player's hit points. */
    static int maxHp = 200;
    /** Booster (accelFramesByRank): frames from standing to top speed. */
    static int accelFrames = 32;
    /** Cannon (shotPowerByRank): damage of one shot in hundredths of a hit point. */
    static int shotPower = 200;
    /** Magnet (magnetRangeByRank): pickups within this many units fly to the player. */
    static int magnetRange = 150;

    /** Ids of the pickups collected in this stage, and the ones recorded by the last save. */
    private static short[] collected = new short[64];
    private static int collectedCount;
    private static short[] savedCollected = new short[0];
    /** Flat colour of each texture, filled on first use. */
    private static int[] textureColors;
    /**
     * Shared generator for stepScatter's random darts.
     */
    private static final Random RANDOM = new Random();

    /** Depth units past which objects are not drawn. */
    private static final int DRAW_RANGE = 4000;
    /**
     * Vertical speed lost per frame while airborne, in 8.8 units (0.375 units per frame).
     */
    private static final int GRAVITY = 96;
    /** Units the player falls below its last ground before it is brought back (8.8). */
    private static final int FALL_DEPTH = 64 << 8;
    /** Upgrade-rank points one pickup gives (GameCanvas.progress, the HUD's rank bar). */
    private static final int PICKUP_POINTS = 10;

    // ---- Instance state ----

    /** Object kind (also the record type, or params[0] for start and pickup records). */
    int kind;
    /** Variant: for shots 1 = hostile; for GameCanvas.player the palette level. */
    int subType;
    boolean active;
    boolean visible;
    /** Render/behaviour bits: the record flag byte; 32 = enemy. */
    int flags;

    /** World position, 8.8 fixed point: X lateral, Y depth, Z height. */
    int posX;
    int posY;
    int posZ;
    int halfWidth;
    int halfDepth;
    /** World box, 8.8 fixed point: min X, min depth, min height, max X, max depth, max height. */
    int[] bounds = new int[6];
    /** Ground-piece shape in whole units: far-edge shift, spread, far-end raise. */
    int[] shape = new int[3];

    /** Geometry group drawn by drawSprite, -1 none. */
    int spriteId;
    /** Actor sprite (index into spriteTable), -1 none. */
    int spriteIndexA;
    int spriteIndexB;
    /** The record's parameter list (never null). */
    short[] slots;

    /** Level record index, -1 if none. */
    int levelRecord;
    int handle;
    /** Frames since spawn (animation and behaviour clock). */
    int timer;
    /** Behaviour sub-state. */
    int mode;
    /** Forward speed, 8.8 units per frame. */
    int forwardSpeed;
    int score;
    /** Hits taken. */
    int hits;
    /** Player: last key record passed (-1 none); savedKeyRecord its value at the last save. */
    int lastKeyRecord;
    int savedKeyRecord;
    int hp;
    int maxHealth;

    /** Frames left of the hit flash (the player is not hurt meanwhile). */
    int effectTimer;
    int skyOffset;
    int areaId;
    int screenX;
    int screenY;
    int screenScale;
    /** MIDP sprite transform (2 = mirrored). */
    int transform;

    private int velX;
    private int velY;
    private int velZ;
    private int homeX;
    private int homeY;
    private int homeZ;
    private boolean falls;
    /** The ground piece under this object, or null. */
    private GameObject ground;
    /** Height of the last ground piece this object stood over. */
    private int groundZ;

    /**
     * Creates an object. It does not add itself to GameCanvas's lists; callers do that.
     *
     * @param modelId     model id (17 = the player's model helper), or -1 to go by kind and record
     * @param type        kind code
     * @param recordIndex level record index, or -1 for none
     * @param spare       always 0
     */
    GameObject(int modelId, int type, int recordIndex, int spare) {
        kind = type;
        levelRecord = recordIndex;
        // Handles come from the per-level creation counter. They stay unique only until that
        // counter is reset.
        handle = count++;
        active = true;
        visible = true;
        spriteId = -1;
        spriteIndexB = -1;
        // A model id of 0 or more overrides the kind's default actor sprite.
        spriteIndexA = modelId >= 0 ? modelId : spriteFor(type);
        // An empty list rather than null, so slot() and the slots.length checks need no null test.
        slots = new short[0];
        hp = maxHealth = 1;
        halfWidth = 12 << 8;
        halfDepth = 8 << 8;
        lastKeyRecord = savedKeyRecord = -1;
        // With no record, no loaded tables or an index past the tables, the object keeps position
        // 0 and flags 0.
        boolean fromRecord = recordIndex >= 0 && recordTypes != null && recordIndex < recordTypes.length;
        int recordHp = 0;
        if (fromRecord) {
            posX = recordX[recordIndex];
            posY = recordY[recordIndex];
            posZ = recordZ[recordIndex];
            // Masked so bit 0x80 reads as 128 and does not sign-extend into the upper bits.
            flags = recordFlags[recordIndex] & 0xFF;
            if (recordParams[recordIndex] != null) {
                slots = recordParams[recordIndex];
            }
            // The same extras value is the area id for kind 0 and the hit points for enemies.
            recordHp = recordExtras[recordIndex];
            if (type <= 1) {
                spriteId = recordSettings[recordIndex];
            }
        }
        // The home point is the spawn point. Patrol, sway, orbit, slide, rise, bob and reset all
        // measure from it. spawn() sets it again.
        homeX = posX;
        homeY = posY;
        homeZ = posZ;
        if (type == 0) {
            // A zero or missing parameter means 40 units. For example, params {30, 0} give
            // halfWidth 7680 and halfDepth 10240.
            halfWidth = slot(0, 40) << 8;
            halfDepth = slot(1, 40) << 8;
            shape[0] = slot(2, 0);
            shape[1] = slot(3, 0);
            shape[2] = slot(4, 0);
            areaId = recordHp;
            // Ground pieces never have an actor sprite.
            spriteIndexA = -1;
        } else if (type == 20 || type == 24 || type == 25) {
            // maxHp is read here, so upgrades must be applied before the player spawns.
            hp = maxHealth = maxHp;
            // The flying kind 25 ignores gravity. The other player kinds can fall off the road.
            falls = type != 25;
            // Only a start record (type 3) takes over the player handles and resets the stage's
            // pickups. Player kinds made any other way do not.
            if (fromRecord && recordTypes[recordIndex] == 3) {
                focus = primary = currentObject = cameraTarget = player = this;
                itemCount = 0;
                collectedCount = 0;
                setRespawn(recordIndex);
            }
        } else if (type == 8 || type == 10 || type == 102) {
            falls = true;
            if (type == 8 && slots.length > 2) {
                spriteIndexA = slots[2];
            }
        } else if (type == 12 && slots.length > 1) {
            spriteIndexA = slots[1];
        } else if (type == 13) {
            halfWidth = halfDepth = 8 << 8;
        } else if (type >= 60 && type <= 69) {
            halfWidth = halfDepth = 4 << 8;
        }
        // This runs after the kind branch, so flag 32 is added on top of the record's flags.
        // Record hit points of 0 or less become 2.
        if (isEnemy(type)) {
            flags |= 32;
            hp = maxHealth = recordHp > 0 ? recordHp : 2;
        }
        // Bounds are computed last because halfWidth, halfDepth and shape are set above.
        updateBounds();
    }

    /** The actor sprite of a kind (the ids markUsedSprites and load step 278 load). */
    private static int spriteFor(int kind) {
        // -1 means no actor sprite, so drawModel draws a flat box instead.
        switch (kind) {
            case 7: return 10;
            case 8: return 4;
            case 9: return 6;
            case 10: return 25;
            case 12: return 35;
            case 13: return 36;
            case 14: return 37;
            case 20: case 25: return 17;
            case 24: return 1;
            case 60: return 72;
            case 61: return 73;
            case 62: return 74;
            case 67: return 28;
            case 68: return 16;
            case 69: return 7;
            case 102: return 5;
            case 104: return 42;
            case 105: return 8;
            case 106: case 107: case 110: case 122: case 123: case 125: case 126: return 11;
            case 108: case 112: return 14;
            case 109: return 27;
            case 111: return 43;
            case 113: return 46;
            case 116: case 117: return 48;
            case 118: return 57;
            case 119: return 58;
            case 121: return 19;
            case 124: return 30;
            case 127: return 20;
            case 128: return 30;
            case 129: return 50;
            case 150: return 12;
            case 151: return 13;
            case 152: return 18;
            case 153: return 26;
            case 154: case 161: return 38;
            case 155: return 39;
            case 160: return 49;
            default: return -1;
        }
    }

    private static boolean isEnemy(int kind) {
        // The enemy kinds are 7..10, 12 and 102..161. Kinds 11, 13 and 14, the effects 60..69 and
        // the player kinds are never enemies.
        return kind >= 7 && kind <= 10 || kind == 12 || kind >= 102 && kind <= 161;
    }

    private static boolean isPlayerKind(int kind) {
        return kind == 20 || kind == 24 || kind == 25;
    }

    private int slot(int i, int fallback) {
        // A stored 0 counts as missing, so the fallback also applies to it.
        return i < slots.length && slots[i] != 0 ? slots[i] : fallback;
    }

    private void updateBounds() {
        bounds[0] = posX - halfWidth;
        bounds[1] = posY - halfDepth;
        bounds[2] = posZ;
        bounds[3] = posX + halfWidth;
        bounds[4] = posY + halfDepth;
        // For ground pieces the top is posZ plus the far-end raise. Other objects are 2*halfWidth
        // tall (shape stays 0): halfWidth 12 units gives 24 units, or 6144.
        bounds[5] = posZ + (shape[2] << 8) + (kind == 0 ? 0 : halfWidth << 1);
    }

    // ---- Static methods ----

    /**
     * Remembers a type-2 (trigger) level record. The first one of a load also forgets which
     * triggers ran in the level before.
     */
    static void registerTrigger(short recordIndex) {
        if (triggerRecords != null && triggerRecordCount < triggerRecords.length) {
            if (triggerRecordCount == 0) {
                // The fresh array matches triggerRecords' size, so each load starts with no
                // trigger marked as run.
                triggerRun = new boolean[triggerRecords.length];
            }
            // Records past the array's capacity are dropped without notice.
            triggerRecords[triggerRecordCount++] = recordIndex;
        }
    }

    /** Remembers a type-5 (key) level record: a point the player passes on the way. */
    static void registerKey(short recordIndex) {
        if (keyRecords != null && keyRecordCount < keyRecords.length) {
            keyRecords[keyRecordCount++] = recordIndex;
        }
    }

    /** Whether the pickup with this id was collected when the checkpoint was saved. */
    static boolean isCollected(int id) {
        // Linear scan over the last save's ids. Before any save the list is empty, so this is
        // false.
        for (int i = 0; i < savedCollected.length; i++) {
            if (savedCollected[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * After all actors and effects were stepped: the stage's outcome and the player's keys, and
     * the lock-on target. The player's hp at 0 opens the failure dialog (GameCanvas.blocked);
     * reaching the last trigger record clears the stage (GameCanvas.stageCleared), or on a special
     * stage ends it with its score (blocked). A key passed becomes the respawn point and, where the
     * stage keeps a checkpoint (colorShift >= 0), the checkpoint.
     */
    static void updateSprites() {
        // Nothing happens until the player has spawned and the level records are loaded.
        if (focus == null || recordY == null) {
            return;
        }
        boolean special = GameCanvas.isSpecialStage(GameCanvas.currentStage);
        // Checked first, so a dead player never clears the stage, even on the last trigger.
        if (focus.hp <= 0) {
            GameCanvas.blocked = true;
            return;
        }
        // The last trigger registered is the stage's end. Only depth is compared. Returning here
        // skips triggers, keys and lock-on for this frame.
        if (triggerRecordCount > 0 && focus.posY >= recordY[triggerRecords[triggerRecordCount - 1]]) {
            focus.forwardSpeed = 0;
            if (special) {
                GameCanvas.blocked = true;
            } else {
                GameCanvas.stageCleared = true;
            }
            return;
        }
        // Triggers run before endQte, and the cut-scene check comes after both.
        runTriggers();
        endQte();
        // The cut-scene lasts while fadingIn stays set. Once it is cleared, the camera returns to
        // cameraTarget.
        if (cutscene && !GameCanvas.fadingIn) {
            cutscene = false;
            GameCanvas.setTarget(cameraTarget, 0);
        }
        for (int i = 0; i < keyRecordCount; i++) {
            int rec = keyRecords[i];
            // Only a record index above the last key passed counts, so no key is taken twice.
            // Several keys passed in one frame are taken in list order.
            if (rec > focus.lastKeyRecord && focus.posY >= recordY[rec]) {
                focus.lastKeyRecord = rec;
                setRespawn(rec);
                // With checkpointState below 0, or on a special stage, the respawn point moves but
                // nothing is saved.
                if (GameCanvas.checkpointState >= 0 && !special) {
                    GameCanvas.saveState();
                }
            }
        }
        // The target is dropped once it is dead or behind the player. lockOn picks a new one on
        // its next step.
        if (lockTarget != null && (!lockTarget.active || lockTarget.posY < focus.posY)) {
            lockTarget = null;
        }
    }

    /**
     * Runs the section of each trigger record (but the last, the stage's end) that the player
     * reaches: its link field names the section, and it runs once, when the player is within
     * TRIGGER_DEPTH units past the record's depth.
     */
    private static void runTriggers() {
        if (stageCodes == null) {
            return;
        }
        // The bound excludes the stage's end, so with 0 or 1 triggers no section ever runs.
        for (int i = 0; i < triggerRecordCount - 1; i++) {
            int rec = triggerRecords[i];
            int section = recordLinks[rec];
            // The window is depth recordY up to 64 units past it. A player that crosses the whole
            // window within one frame does not run the section.
            if (!triggerRun[i] && section >= 0 && section < stageCodes.length && focus.posY >= recordY[rec]
                    && focus.posY < recordY[rec] + TRIGGER_DEPTH) {
                // Marked before the entries run, so entries that come back here cannot run it
                // again.
                triggerRun[i] = true;
                for (int j = 0; j < stageCodes[section].length; j++) {
                    runEntry(stageCodes[section][j], stageParams[section][j]);
                }
            }
        }
    }

    /** Runs one section entry: its code and parameter list (the entry codes are listed at ENTRY_MESSAGE). */
    static void runEntry(int code, short[] p) {
        switch (code) {
            case ENTRY_MESSAGE:
                showMessage(p[0]);
                break;
            case ENTRY_OBJECT:
                // Kind 13 takes its model id from the named record's first parameter. Other kinds
                // use their default sprite.
                GameCanvas.addActor(new GameObject(p[0] == 13 ? recordParams[p[1]][0] : -1, p[0], p[1], 0));
                break;
            case ENTRY_CUTSCENE:
                GameCanvas.showMessage(p[0], p[1]);
                // fadingIn marks the cut-scene as running. updateSprites ends it when fadingIn
                // clears.
                GameCanvas.fadingIn = true;
                rankB = -1;
                // One flag, p[2], sets both canJump and cutsceneSkippable.
                canJump = cutsceneSkippable = p[2] != 0;
                cutscene = true;
                break;
            case ENTRY_PUZZLE:
                GameCanvas.energy = p[0];
                // The puzzle's bar starts full: numerator and denominator are both the frame
                // count.
                GameCanvas.barNumerator = GameCanvas.barDenominator = p[1];
                GameCanvas.winMessage = p[2];
                GameCanvas.loseMessage = p[3];
                GameCanvas.changeScreen(16);
                break;
            case ENTRY_SHAKE:
                GameCanvas.setShake(p[0], p[1]);
                break;
            case ENTRY_CAMERA:
                GameCanvas.setTargetIndex(p[0], p[1], p[2] << 8, p[3] << 8, p[4] << 8);
                break;
            case ENTRY_HINTS:
                // The hint queue is reallocated only when empty. Otherwise pairs are appended, 20
                // at most, and a trailing odd value is ignored.
                if (GameCanvas.historySize == 0) {
                    GameCanvas.history = new int[20][2];
                }
                for (int k = 0; k + 1 < p.length && GameCanvas.historySize < 20; k += 2) {
                    GameCanvas.history[GameCanvas.historySize][0] = p[k];
                    GameCanvas.history[GameCanvas.historySize][1] = p[k + 1];
                    GameCanvas.historySize++;
                }
                GameCanvas.changeScreen(17);
                break;
            case ENTRY_QTE:
                // A quick-time entry that arrives while one runs is ignored and keeps the running
                // event's damage.
                if (!GameCanvas.isQteActive()) {
                    GameCanvas.startQte(p[1], p[2], p[3], p[4], p[5]);
                    qteDamage = p[6];
                }
                break;
            default:
                break;
        }
    }

    /** Once the quick-time event a section started is over: on a failure it hurts the player and shakes the camera. */
    private static void endQte() {
        // -1 means none. A damage of 0 still takes the failure path, including the shake.
        if (qteDamage >= 0 && !GameCanvas.isQteActive()) {
            if (!GameCanvas.isQteSucceeded()) {
                focus.takeDamage(qteDamage, null);
                GameCanvas.setShake(8, 3);
            }
            // Cleared so the outcome is applied only once.
            qteDamage = -1;
        }
    }

    /** Makes level record rec (the start or a key) the point the player comes back to after a fall. */
    private static void setRespawn(int rec) {
        GameCanvas.startX = recordX[rec];
        GameCanvas.startY = recordY[rec];
        GameCanvas.startZ = recordZ[rec];
    }

    /** Removes the objects that died this frame from GameCanvas's lists. */
    static void clearSprites() {
        // Slots are nulled so removed objects are not kept alive by the queue.
        for (int i = 0; i < deadCount; i++) {
            GameObject o = deadObjects[i];
            deadObjects[i] = null;
            // Kinds 60..69 were added as effects by spawn, so they leave the effect list. All
            // others leave the actor list.
            if (deadKinds[i] >= 60 && deadKinds[i] <= 69) {
                GameCanvas.removeEffect(o);
            } else {
                GameCanvas.removeActor(o);
            }
        }
        deadCount = 0;
    }

    /** Sets the global flag word. */
    static void setFlag(int value) {
        globalFlags = value;
    }

    /** Camera mode (GameCanvas.setMode). */
    static void setMode(int mode) {
        GameCanvas.setMode(mode);
    }

    /** Resets the per-level object state when a stage starts or restarts. */
    static void resetObjects() {
        // Both names alias the same sprite array as spriteTable.
        animations = animationData = spriteTable;
        qteDamage = -1;
        cutscene = false;
        lockTarget = lastAttacker = null;
        // Texture colours are worked out again for the new level's textures.
        textureColors = null;
        deadCount = 0;
    }

    /** An object with this handle is gone: drop it as a target. */
    static void releaseHandle(int handle) {
        if (lockTarget != null && lockTarget.handle == handle) {
            lockTarget = null;
        }
        if (lastAttacker != null && lastAttacker.handle == handle) {
            lastAttacker = null;
        }
    }

    /** Whether the player's shadows go on this road piece: it is shown and the player is on it. */
    static boolean receivesShadow(GameObject piece) {
        // Hidden pieces (flag 4) never take shadows. The height test is one-sided: a player below
        // the piece also passes. For example, 20 units above gives 5120, which is under 8192.
        return primary != null && (piece.flags & 4) == 0 && primary.posZ - piece.posZ < 32 << 8;
    }

    /** True if (x, y) lies within the X and depth extent of bounds. */
    static boolean containsPoint(int x, int y, int[] bounds) {
        // Edges are inclusive and height is ignored.
        return x >= bounds[0] && x <= bounds[3] && y >= bounds[1] && y <= bounds[4];
    }

    /** Kind 70: one shared overlay, the current frame of sprite 69 at the screen centre. */
    static void drawKind70(Graphics g) {
        Sprite s = sprite(69);
        if (s != null) {
            // The frame is fixed at (120, 160), the centre of the 240x320 area these overlays draw
            // on.
            s.drawFrame(g, GameCanvas.animFrame % s.frameCount(0), 120, 160, 0, 0, 0);
        }
    }

    /** Stage 4's night: every fourth row of the scene is darkened. */
    static void drawStageOverlay(Graphics g) {
        g.setColor(0);
        // The start row moves with animFrame, so the dark rows cycle through four phases.
        for (int row = GameCanvas.animFrame & 3; row < 320; row += 4) {
            g.drawLine(0, row, 239, row);
        }
    }

    /** Stage 4's marker: a blinking arrow at the top pointing ahead. */
    static void drawStageMarker(Graphics g) {
        // Bit 4 of animFrame shows the arrow for 4 frames, then hides it for 4.
        if ((GameCanvas.animFrame & 4) != 0) {
            g.setColor(0xFFD84A);
            g.fillTriangle(120, 30, 108, 46, 132, 46);
        }
    }

    /** Whether objects of this kind go into a checkpoint: the ones their records spawn only on a fresh load. */
    static boolean isSaveable(int type) {
        return type == 8 || type == 12;
    }

    /** Shows message id in the HUD ticker for two seconds. */
    static void showMessage(int id) {
        GameCanvas.showMessage(id, 40);
    }

    private static Sprite sprite(int id) {
        return spriteTable != null && id >= 0 && id < spriteTable.length ? spriteTable[id] : null;
    }

    /** Creates an object of kind at a position and adds it as an effect (60..69) or an actor. */
    private static GameObject spawn(int kind, int x, int y, int z) {
        // The position is set after construction (a record of -1 leaves it at 0). Home and bounds
        // must follow it.
        GameObject o = new GameObject(-1, kind, -1, 0);
        o.posX = o.homeX = x;
        o.posY = o.homeY = y;
        o.posZ = o.homeZ = z;
        o.updateBounds();
        if (kind >= 60 && kind <= 69) {
            // GameCanvas.addEffect can refuse an effect. spawn then returns null, which shoot and
            // fireAtPlayer check.
            return GameCanvas.addEffect(o) ? o : null;
        }
        GameCanvas.addActor(o);
        return o;
    }

    // ---- Instance methods ----

    /** True if this object is over the given road piece. */
    boolean overlaps(GameObject piece) {
        return containsPoint(posX, posY, piece.bounds);
    }

    /** Recomputes screenX, screenY and screenScale (0 = behind the camera) from the camera. */
    void project() {
        // Shifts bind looser than minus, so this is the whole-unit distance. Objects at or behind
        // the camera get scale 0.
        int depth = posY - GameCanvas.cameraY >> 8;
        if (depth <= 0) {
            screenScale = 0;
            return;
        }
        int f = GameCanvas.focalLength;
        // For example, 20 units right at depth 100 with focal length 200 lands 40 pixels right of
        // centre.
        screenX = (posX - GameCanvas.cameraX >> 8) * f / depth + GameCanvas.screenCenterX;
        // Height is subtracted from the camera's, so higher objects land higher on screen.
        screenY = (GameCanvas.cameraZ - posZ >> 8) * f / depth + GameCanvas.horizonShift;
        // The scale is 256 where depth equals the focal length: f 200 at depth 100 gives 512.
        screenScale = (f << 8) / depth;
    }

    /** False where the ground under this object is covered (flag 0x80): no sky is drawn. */
    boolean hasSky() {
        return ground == null || (ground.flags & 0x80) == 0;
    }

    /** Writes this object at offset (kind, record, then its state) and returns the bytes written. */
    int save(byte[] buf, int offset) {
        // The layout is little-endian: 4 bytes of header, then 32 of state, then for players 6
        // plus 2 per pickup. A player with 3 pickups writes 48 bytes.
        int p = offset;
        p = put16(buf, p, kind);
        p = put16(buf, p, levelRecord);
        p = put32(buf, p, posX);
        p = put32(buf, p, posY);
        p = put32(buf, p, posZ);
        p = put32(buf, p, forwardSpeed);
        p = put32(buf, p, score);
        p = put16(buf, p, hp);
        p = put16(buf, p, maxHealth);
        p = put16(buf, p, timer);
        p = put16(buf, p, mode);
        p = put16(buf, p, hits);
        p = put16(buf, p, flags);
        if (isPlayerKind(kind)) {
            // Saving also fixes the saved key and the saved pickup list that isCollected reads.
            savedKeyRecord = lastKeyRecord;
            p = put16(buf, p, lastKeyRecord);
            p = put16(buf, p, itemCount);
            p = put16(buf, p, collectedCount);
            savedCollected = new short[collectedCount];
            for (int i = 0; i < collectedCount; i++) {
                savedCollected[i] = collected[i];
                p = put16(buf, p, collected[i]);
            }
        }
        return p - offset;
    }

    /** Reads the state save wrote after the 4-byte header at offset; returns the bytes read. */
    int load(byte[] buf, int offset) {
        // Reading starts after the kind and record header. The count returned excludes that
        // header, so a non-player reads 32 where save wrote 36.
        int p = offset;
        posX = get32(buf, p);
        posY = get32(buf, p + 4);
        posZ = get32(buf, p + 8);
        forwardSpeed = get32(buf, p + 12);
        score = get32(buf, p + 16);
        p += 20;
        // 16-bit fields return signed, so values over 32767 come back negative.
        hp = ByteUtil.readShort(buf, p);
        maxHealth = ByteUtil.readShort(buf, p + 2);
        timer = ByteUtil.readShort(buf, p + 4);
        mode = ByteUtil.readShort(buf, p + 6);
        hits = ByteUtil.readShort(buf, p + 8);
        flags = ByteUtil.readShort(buf, p + 10);
        p += 12;
        if (isPlayerKind(kind)) {
            // A saved -1 (0xFFFF) reads back as -1, meaning no key.
            lastKeyRecord = savedKeyRecord = ByteUtil.readShort(buf, p);
            if (lastKeyRecord >= 0 && recordY != null && lastKeyRecord < recordY.length) {
                setRespawn(lastKeyRecord);
            }
            itemCount = ByteUtil.readShort(buf, p + 2);
            collectedCount = ByteUtil.readShort(buf, p + 4);
            p += 6;
            for (int i = 0; i < collectedCount; i++, p += 2) {
                collected[i] = ByteUtil.readShort(buf, p);
            }
        }
        updateBounds();
        return p - offset;
    }

    private static int put16(byte[] b, int p, int v) {
        // Low byte first, matching ByteUtil.readShort.
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
        return p + 2;
    }

    private static int put32(byte[] b, int p, int v) {
        // Two 16-bit halves, low half first.
        return put16(b, put16(b, p, v), v >> 16);
    }

    private static int get32(byte[] b, int p) {
        // The low half is masked so its sign does not spread into the high half. For example,
        // 0x0001FFFF reads -1 and then 1, and rebuilds correctly.
        return (ByteUtil.readShort(b, p) & 0xFFFF) | ByteUtil.readShort(b, p + 2) << 16;
    }

    /**
     * Loses amount hit points; the player flashes and cannot be hurt for a moment (nor at all with
     * the invulnerability cheat), enemies die at 0.
     */
    void takeDamage(int amount, GameObject source) {
        // Dead or inactive objects ignore hits. The player also ignores them while flashing or in
        // god mode.
        if (!active || hp <= 0 || isPlayerKind(kind) && (effectTimer > 0 || GameCanvas.godMode)) {
            return;
        }
        hp -= amount;
        hits++;
        // Clamped so hp == 0 marks death exactly once.
        if (hp < 0) {
            hp = 0;
        }
        if (isPlayerKind(kind)) {
            // Sixteen frames of immunity. A hit-flash effect (kind 60) appears one unit nearer the
            // camera and 16 units up.
            effectTimer = 16;
            GameCanvas.damageFlash = 11;
            lastAttacker = source;
            spawn(60, posX, posY - 256, posZ + (16 << 8));
        } else if (hp == 0) {
            if (focus != null) {
                // 100 points per maximum hit point: an enemy with 2 gives 200.
                focus.score += 100 * maxHealth;
                int stage = GameCanvas.currentStage;
                if (GameCanvas.isSpecialStage(stage)) {
                    // Special stages index damageTable from stage 8. The total is capped because
                    // the table holds shorts.
                    int total = GameCanvas.damageTable[stage - 8] + 100 * maxHealth;
                    GameCanvas.damageTable[stage - 8] = (short) (total > Short.MAX_VALUE ? Short.MAX_VALUE : total);
                }
            }
            spawn(69, posX, posY, posZ);
            die();
        }
    }

    /** Sets the forward speed. */
    void setSpeed(int speed) {
        forwardSpeed = speed;
        // Clears sideways and vertical motion but leaves depth velocity alone.
        velX = velZ = 0;
    }

    /** GameCanvas.player: sets the palette level of the player's model. */
    void setLevel(int level) {
        subType = level;
    }

    /** GameCanvas.player: starts animation anim from its first frame. */
    void resetAnim(int anim) {
        mode = anim;
        timer = 0;
    }

    /** GameCanvas.player: follows the player (moving it in free move) and runs its animation (1 while moving, else 0). */
    void updateAll() {
        timer++;
        if (focus != null) {
            if (GameCanvas.freeMove) {
                // In free move this helper runs the player's common step itself.
                focus.finishStep();
            }
            posX = focus.posX;
            posY = focus.posY;
            posZ = focus.posZ;
            // Animation 1 while moving forward or sideways, otherwise 0.
            int anim = focus.forwardSpeed != 0 || focus.velX != 0 ? 1 : 0;
            if (anim != mode) {
                resetAnim(anim);
            }
        }
    }

    /** GameCanvas.player: the hit flash drawn over the player while its effectTimer runs. */
    void drawEffect(Graphics g) {
        // Bit 1 of the countdown turns the flash on and off every two frames.
        if (focus == null || (focus.effectTimer & 2) == 0) {
            return;
        }
        focus.project();
        if (focus.screenScale > 0) {
            // The circle has a 20-unit radius scaled by depth and sits just above the foot.
            int r = 20 * focus.screenScale >> 8;
            g.setColor(0xFFFFFF);
            g.drawArc(focus.screenX - r, focus.screenY - r * 2, r * 2, r * 2, 0, 360);
        }
    }

    /** Draws geometry group spriteId at this object's position (mode 1 shaded darker). */
    void drawSprite(Graphics g, int spriteId, int mode) {
        if (spriteId < 0 || GameCanvas.levelData == null || spriteId >= GameCanvas.levelData.length
                || GameCanvas.levelData[spriteId] == null) {
            return;
        }
        short[][] group = GameCanvas.levelData[spriteId];
        int ox = posX - GameCanvas.cameraX >> 8;
        int oy = posY - GameCanvas.cameraY >> 8;
        int oz = GameCanvas.cameraZ - posZ >> 8;
        // The cutoff is in whole units of depth.
        if (oy > DRAW_RANGE) {
            return;
        }
        int f = GameCanvas.focalLength;
        int cx = GameCanvas.screenCenterX;
        int cy = GameCanvas.horizonShift;
        for (int t = 0; t < group.length; t++) {
            short[] tile = group[t];
            if (tile == null) {
                continue;
            }
            // Type 1 is a rectangle at one depth: texture [1], x [2]..[5], depth [3], heights [4]
            // and [6]. Other tiles are triangles: texture [2], then (x, depth, height) at [3..5],
            // [6..8] and [9..11].
            if (tile[0] == 1) {
                int d = oy + tile[3];
                // Corners within 4 units of the camera, or behind it, are skipped to avoid tiny or
                // zero divisors.
                if (d <= 4) {
                    continue;
                }
                int x0 = (ox + tile[2]) * f / d + cx;
                int x1 = (ox + tile[5]) * f / d + cx;
                int y0 = (oz - tile[4]) * f / d + cy;
                int y1 = (oz - tile[6]) * f / d + cy;
                g.setColor(shade(textureColor(tile[1] & 0xFF), mode));
                // The +1 includes both edge pixels. A reversed rectangle gives a width of 0 or
                // less, and MIDP then draws nothing.
                g.fillRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
            } else {
                int d0 = oy + tile[4];
                int d1 = oy + tile[7];
                int d2 = oy + tile[10];
                if (d0 <= 4 || d1 <= 4 || d2 <= 4) {
                    continue;
                }
                g.setColor(shade(textureColor(tile[2] & 0xFF), mode));
                g.fillTriangle((ox + tile[3]) * f / d0 + cx, (oz - tile[5]) * f / d0 + cy,
                        (ox + tile[6]) * f / d1 + cx, (oz - tile[8]) * f / d1 + cy,
                        (ox + tile[9]) * f / d2 + cx, (oz - tile[11]) * f / d2 + cy);
            }
        }
    }

    private static int shade(int color, int mode) {
        // Halves each channel. The mask drops bits shifted in from the channel above: 0xFF8040
        // becomes 0x7F4020.
        return mode == 1 ? color >> 1 & 0x7F7F7F : color;
    }

    /** The flat colour of texture tex of "/4" (its centre pixel), grey if it is not loaded. */
    private static int textureColor(int tex) {
        if (textureColors == null) {
            // 255 slots. Texture 255, the largest a masked byte can give, is always grey.
            textureColors = new int[255];
        }
        if (tex >= 255) {
            return 0x808080;
        }
        // 0 means not yet computed. Stored colours carry bit 0x1000000, so a black texture stays
        // cached: it is stored as 0x1000000 and returned as 0.
        if (textureColors[tex] == 0) {
            int c = 0x808080;
            Sprite s = GameCanvas.actors != null ? GameCanvas.actors[tex] : null;
            if (s != null) {
                int[] rgb = s.getPixels(0);
                if (rgb.length > 0) {
                    // Takes the middle pixel of frame 0.
                    c = rgb[rgb.length / 2] & 0xFFFFFF;
                }
            }
            textureColors[tex] = c | 0x1000000;
        }
        return textureColors[tex] & 0xFFFFFF;
    }

    /**
     * Draws this object's actor sprite, animation anim, scaled by its depth, with its foot at the
     * projected position; a flat box of the given colour if the sprite is not loaded.
     */
    private void drawModel(Graphics g, int anim, int color) {
        if (!visible) {
            return;
        }
        project();
        if (screenScale <= 0 || posY - GameCanvas.cameraY >> 8 > DRAW_RANGE) {
            return;
        }
        // Capped at 4x (1024) for very near objects.
        int scale = screenScale > 1024 ? 1024 : screenScale;
        Sprite s = sprite(spriteIndexA);
        if (s != null && s.getFrameCount() > 0) {
            if (kind == 20 || kind == 25) {
                // Only kinds 20 and 25 take a palette, from the low 2 bits of
                // GameCanvas.player.subType.
                s.setPalette(GameCanvas.player != null ? GameCanvas.player.subType & 3 : 0);
            }
            // One animation frame per 3 timer ticks, wrapping: timer 10 with 3 frames gives frame
            // 0.
            s.draw(anim, timer / 3 % s.frameCount(anim), scale, scale, screenX, screenY, transform, 0);
        } else {
            // At scale 256 the box is twice halfWidth: 12 units gives 24 pixels, drawn above the
            // foot.
            int w = (halfWidth >> 8) * scale >> 7;
            g.setColor(color);
            g.fillRect(screenX - w / 2, screenY - w, w, w);
        }
        if (showDebugInfo) {
            // the object debug info of the cheat * + 0: kind and hit points over the object
            g.setColor(0xFFFFFF);
            g.drawString(kind + " hp " + hp, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Moves by the velocity. */
    private void move() {
        posX += velX;
        posY += velY;
        posZ += velZ;
        updateBounds();
    }

    /** Marks this object dead; clearSprites removes it at the end of the step. */
    private void die() {
        // Repeat calls do nothing, so an object is never queued twice.
        if (!active) {
            return;
        }
        active = false;
        visible = false;
        // With the queue full, the object is only deactivated and stays in GameCanvas's lists.
        if (deadObjects != null && deadCount < deadObjects.length) {
            deadKinds[deadCount] = (short) kind;
            deadObjects[deadCount++] = this;
        }
    }

    /** The kind-0 piece under (x, y), the highest one if several, or null. */
    private static GameObject groundAt(int x, int y) {
        GameObject best = null;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            GameObject o = GameCanvas.spriteObjects[i];
            // Hidden pieces (flag 4) are not ground. Where pieces overlap, the highest wins.
            if (o != null && o.kind == 0 && (o.flags & 4) == 0 && containsPoint(x, y, o.bounds)
                    && (best == null || o.posZ > best.posZ)) {
                best = o;
            }
        }
        return best;
    }

    /**
     * Common step after the kind's own: move, stay on the ground (the player cannot leave it by
     * depth, but a walking or driving player can go off its side and falls: once it is FALL_DEPTH
     * below its last ground the fade bars close and GameCanvas brings it back at the respawn
     * point), fall, hurt the player on contact, pickups are collected up to itemCapacity (each
     * gives rank points, a full bar one upgrade point), the hit flash runs down.
     */
    void finishStep() {
        timer++;
        if (effectTimer > 0) {
            effectTimer--;
        }
        int oldX = posX;
        int oldY = posY;
        posX += velX;
        // Only player kinds add forwardSpeed. Other objects move in depth by velY alone.
        posY += velY + (isPlayerKind(kind) ? forwardSpeed : 0);
        GameObject under = groundAt(posX, posY);
        boolean player = isPlayerKind(kind);
        // Handles a player that left all ground from ground. It is first tried at its old X.
        // Falling players keep the move when that spot has ground, so they go off the side. A
        // flying player is held at the old X. With no ground even there, depth is undone too and
        // forward speed stops.
        if (under == null && player && groundAt(oldX, oldY) != null) {
            GameObject side = groundAt(oldX, posY);
            if (side == null || !falls) {
                posX = oldX;
                under = side;
                if (under == null) {
                    posY = oldY;
                    forwardSpeed = 0;
                    under = groundAt(posX, posY);
                }
            }
        }
        // groundZ keeps the last ground height while airborne, for the fall limit.
        ground = under;
        if (under != null) {
            areaId = under.areaId;
            groundZ = under.posZ;
        }
        // A falling player over nothing lands 128 units below its last ground: ground at 10 units
        // gives a floor of -118 units. Others without ground land at 0.
        int floor = under != null ? under.posZ : player && falls ? groundZ - FALL_DEPTH * 2 : 0;
        if (falls) {
            posZ += velZ;
            // Gravity is applied after this frame's move.
            if (posZ > floor) {
                velZ -= GRAVITY;
            } else {
                posZ = floor;
                velZ = 0;
            }
        } else {
            posZ += velZ;
        }
        updateBounds();
        // The fade starts only for the focus, only when no fade runs, and once it is more than 64
        // units down.
        if (player && under == null && posZ < groundZ - FALL_DEPTH && this == focus && GameCanvas.fadeLevel == 0) {
            GameCanvas.fadeLevel = 1;
            GameCanvas.fadeFromTop = true;
        }
        GameObject p = focus;
        // Only other objects that are active and visible touch the player, so hidden blinkers and
        // risers do not.
        if (p == null || p == this || !active || !visible) {
            return;
        }
        // Boxes overlap strictly in X and depth, and heights must be within 48 units either way.
        if (bounds[0] < p.bounds[3] && bounds[3] > p.bounds[0] && bounds[1] < p.bounds[4]
                && bounds[4] > p.bounds[1] && posZ - p.posZ < 48 << 8 && p.posZ - posZ < 48 << 8) {
            if (kind == 13) {
                // When capacity is full the pickup stays where it is.
                if (itemCount < itemCapacity) {
                    itemCount++;
                    if (collectedCount < collected.length) {
                        // The id is the first parameter, or 13. Past 64 ids a pickup still counts
                        // but is not remembered.
                        collected[collectedCount++] = (short) (slots.length > 0 ? slots[0] : kind);
                    }
                    addRankPoints(PICKUP_POINTS);
                    spawn(67, posX, posY, posZ);
                    die();
                }
            } else if ((flags & 32) != 0) {
                // Touch damage is tried every frame. The player's 16-frame immunity limits how
                // often it lands.
                p.takeDamage(10, this);
            }
        }
    }

    /** Adds rank points; each time the bar is full (GameCanvas.getRankThreshold) it gives one upgrade point. */
    private static void addRankPoints(int points) {
        GameCanvas.progress += points;
        int threshold = GameCanvas.getRankThreshold();
        // At most one point per call, and the remainder carries over: 95 + 10 against a threshold
        // of 100 leaves 5 and gives one point.
        if (GameCanvas.progress >= threshold) {
            GameCanvas.progress -= threshold;
            GameCanvas.upgradePoints++;
        }
    }

    // ---- Player controllers (kinds 20, 24, 25) ----

    private static boolean key(int a, int b) {
        return GameCanvas.isKeyDown(a) || GameCanvas.isKeyDown(b);
    }

    private static boolean pressed(int a, int b) {
        return GameCanvas.isKeyJustPressed(a) || GameCanvas.isKeyJustPressed(b);
    }

    /** Steering shared by the controllers: left/right move sideways and turn the sprite. */
    private void steer(int step) {
        velX = 0;
        // Each direction has two key codes. Left wins when both sides are held.
        if (key(3, 10)) {
            velX = -step;
            transform = 2;
        } else if (key(4, 12)) {
            velX = step;
            transform = 0;
        }
    }

    /** Fires a shot forward, homing on the lock-on target. */
    private void shoot() {
        GameObject shot = spawn(62, posX, posY + halfDepth, posZ + (12 << 8));
        if (shot != null) {
            shot.velY = 12 << 8;
            if (lockTarget != null) {
                // The shot closes the lateral gap to the target in 16 frames.
                shot.velX = (lockTarget.posX - posX) / 16;
            }
        }
    }

    /** Top speed in 8.8 units per frame on foot (maxSpeed is in hundredths). */
    private static int topSpeed() {
        // For example, 600 gives (600 << 8) / 100 = 1536, or 6 units per frame.
        return (maxSpeed << 8) / 100;
    }

    /** Speed gained per frame: top speed over accelFrames (at least 1). */
    private static int accel(int top) {
        // For example, 1536 over 32 frames gives 48 per frame, reaching top speed in 32 frames.
        int a = top / (accelFrames > 0 ? accelFrames : 1);
        return a > 0 ? a : 1;
    }

    /** Kind 20, on foot: up runs (speeding up to topSpeed), down brakes and backs off, left/right sidestep, fire shoots. */
    void stepOnFoot() {
        steer(3 << 8);
        int top = topSpeed();
        if (key(1, 8)) {
            forwardSpeed = forwardSpeed + accel(top) > top ? top : forwardSpeed + accel(top);
            // timer counts running frames up to 80 and resets when not running.
            timer = timer < 80 ? timer + 1 : 80;
        } else if (key(2, 14)) {
            // Brakes by half a unit per frame, down to 2 units per frame backwards.
            forwardSpeed = forwardSpeed - 128 < -(2 << 8) ? -(2 << 8) : forwardSpeed - 128;
            timer = 0;
        } else {
            // Coasting loses a quarter unit per frame until stopped.
            forwardSpeed = forwardSpeed > 64 ? forwardSpeed - 64 : forwardSpeed < -64 ? forwardSpeed + 64 : 0;
            timer = 0;
        }
        if (pressed(5, 11)) {
            shoot();
        }
        lockOn();
    }

    /** Kind 24, vehicle: up accelerates up to 5 times the top speed on foot, down brakes, left/right steer, fire shoots. */
    void stepVehicle() {
        steer(5 << 8);
        int top = topSpeed() * 5;
        if (key(1, 8)) {
            forwardSpeed = forwardSpeed + accel(top) > top ? top : forwardSpeed + accel(top);
        } else if (key(2, 14)) {
            // Brakes by one unit per frame and never reverses. Coasting loses an eighth of a unit.
            forwardSpeed = forwardSpeed > 256 ? forwardSpeed - 256 : 0;
        } else {
            forwardSpeed = forwardSpeed > 32 ? forwardSpeed - 32 : 0;
        }
        if (pressed(5, 11)) {
            shoot();
        }
        lockOn();
    }

    /** Kind 25, flying: moves ahead steadily (2/3 of the top speed on foot), up/down climb and dive, left/right strafe, fire shoots. */
    void stepFlying() {
        steer(4 << 8);
        // For example, 1536 * 2 / 3 = 1024, or 4 units per frame.
        forwardSpeed = topSpeed() * 2 / 3;
        // Dives only while more than 4 units above a ground piece.
        velZ = key(1, 8) ? 3 << 8 : key(2, 14) && ground != null && posZ > ground.posZ + (4 << 8) ? -(3 << 8) : 0;
        // Climbing stops at 200 units of height.
        if (posZ > 200 << 8 && velZ > 0) {
            velZ = 0;
        }
        if (pressed(5, 11)) {
            shoot();
        }
        lockOn();
    }

    /** Picks the nearest enemy ahead (within 600 units) as the lock-on target. */
    private void lockOn() {
        // The current target stays until updateSprites or releaseHandle drops it.
        if (lockTarget != null) {
            return;
        }
        int best = 600 << 8;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            GameObject o = GameCanvas.activeObjects[i];
            // Only enemies ahead count, nearest by depth within 600 units. Lateral distance is
            // ignored.
            if (o != null && o.active && (o.flags & 32) != 0 && o.posY > posY && o.posY - posY < best) {
                best = o.posY - posY;
                lockTarget = o;
            }
        }
    }

    // ---- Actor behaviours (each followed by finishStep) ----

    private int towardX(int speed) {
        // Moves only when more than one step away, so it never overshoots and jitters.
        return focus == null ? 0 : focus.posX > posX + speed ? speed : focus.posX < posX - speed ? -speed : 0;
    }

    private int towardY(int speed) {
        return focus == null ? 0 : focus.posY > posY + speed ? speed : focus.posY < posY - speed ? -speed : 0;
    }

    /** Depth distance to the player in whole units (large if there is none). */
    private int playerGap() {
        if (focus == null) {
            // Larger than any range the behaviours test.
            return 1 << 20;
        }
        int d = posY - focus.posY >> 8;
        return d < 0 ? -d : d;
    }

    /** Faces the player (mirrored when it is to the left). */
    private void face() {
        transform = focus != null && focus.posX < posX ? 2 : 0;
    }

    /** Fires a hostile shot at the player. */
    private void fireAtPlayer() {
        if (focus == null) {
            return;
        }
        GameObject shot = spawn(62, posX, posY - halfDepth, posZ + (12 << 8));
        if (shot != null) {
            shot.subType = 1;
            // Aims at where the player is now, reaching it in 24 frames.
            shot.velX = (focus.posX - posX) / 24;
            shot.velY = (focus.posY - posY) / 24;
        }
    }

    /** Kind 7: walks left and right around its start point. */
    void stepPatrol() {
        if (velX == 0) {
            velX = 256;
        }
        // Turns only when heading further out, so it does not flip every frame past 64 units.
        if (posX - homeX > 64 << 8 && velX > 0 || homeX - posX > 64 << 8 && velX < 0) {
            velX = -velX;
        }
        transform = velX < 0 ? 2 : 0;
    }

    /** Kind 8: bounces up and down on the spot. */
    void stepBounce() {
        // Jumps again each time it touches its ground piece.
        if (ground != null && posZ <= ground.posZ) {
            velZ = 6 << 8;
        }
    }

    /** Kind 9: runs at the player once it is within 400 units. */
    void stepChase() {
        face();
        if (playerGap() < 400) {
            velX = towardX(384);
            velY = towardY(384);
        } else {
            velX = velY = 0;
        }
    }

    /** Kind 10: hops towards the player every 40 frames. */
    void stepJump() {
        // Hops only from the ground. In the air it keeps its velocity, and it stops on landing.
        if (timer % 40 == 0 && playerGap() < 500 && (ground == null || posZ <= ground.posZ)) {
            velZ = 5 << 8;
            velX = towardX(256);
            velY = towardY(256);
        } else if (ground != null && posZ <= ground.posZ) {
            velX = velY = 0;
        }
    }

    /** Kind 12: a turret that faces the player and shoots every 60 frames. */
    void stepIdle() {
        face();
        // Phase 30 of 60 sets its firing frames apart from the kinds that fire on multiples.
        if (timer % 60 == 30 && playerGap() < 500) {
            fireAtPlayer();
        }
    }

    /** Kind 13, pickup: spins and bobs, and flies to the player within magnetRange while it has room. */
    void stepSpin() {
        transform = (timer >> 3 & 1) != 0 ? 2 : 0;
        // Bobs in whole-unit steps, and posZ is overwritten each frame.
        posZ = homeZ + (GameCanvas.sinTable(timer * 8 & 255) * 4 >> 8 << 8);
        int dx = focus == null ? 0 : focus.posX - posX >> 8;
        // The magnet range is a square in whole units, and it stops while the player carries its
        // full capacity.
        if (focus != null && itemCount < itemCapacity && playerGap() < magnetRange && dx < magnetRange && -dx < magnetRange) {
            velX = towardX(8 << 8);
            velY = towardY(8 << 8);
        } else {
            velX = velY = 0;
        }
    }

    /** Kind 102: drops from where it starts, then walks at the player. */
    void stepFall() {
        if (ground != null && posZ <= ground.posZ) {
            velX = towardX(192);
        }
    }

    /** Kind 104: stays in the ground until the player is within 300 units, then rises. */
    void stepRise() {
        // Stays hidden, and so cannot touch the player or be shot, until the player is within 300
        // units. After that it rises 2 units per frame, up to 24 units above home.
        visible = playerGap() < 300 || posZ > homeZ;
        velZ = visible && posZ < homeZ + (24 << 8) ? 2 << 8 : 0;
    }

    /** Kind 105: sways from side to side. */
    void stepSway() {
        posX = homeX + GameCanvas.sinTable(timer * 4 & 255) * 48;
    }

    /** Kinds 106, 107, 110, 122, 123, 125, 126, 129: hold their place, facing the player. */
    void stepHold() {
        face();
    }

    /** Kind 108: circles around its start point. */
    void stepOrbit() {
        int a = timer * 4 & 255;
        posX = homeX + GameCanvas.sinTable(a) * 48;
        // Y uses the angle a quarter of the 256 steps later than X.
        posY = homeY + GameCanvas.sinTable(a + 64 & 255) * 48;
    }

    /** Kind 109: drifts slowly towards the camera. */
    void stepDrift() {
        velY = -128;
    }

    /** Kind 111: shoots at the player every 45 frames when within 500 units. */
    void stepShoot() {
        face();
        if (timer % 45 == 0 && playerGap() < 500) {
            fireAtPlayer();
        }
    }

    /** Kind 112: homes in on the player, height too. */
    void stepSeek() {
        face();
        velX = towardX(512);
        velY = towardY(512);
        velZ = focus == null ? 0 : focus.posZ > posZ ? 128 : focus.posZ < posZ ? -128 : 0;
    }

    /** Kind 113: runs away from the player when it comes within 200 units. */
    void stepFlee() {
        velX = playerGap() < 200 ? -towardX(384) : 0;
        velY = playerGap() < 200 ? -towardY(384) : 0;
    }

    /** Kind 116: turns to the player and creeps towards it. */
    void stepTurn() {
        face();
        velX = towardX(128);
    }

    /** Kind 117: weaves towards the camera. */
    void stepWave() {
        posX = homeX + GameCanvas.sinTable(timer * 6 & 255) * 32;
        velY = -96;
    }

    /** Kind 118: blinks in and out every 20 frames (only hurts while shown). */
    void stepBlink() {
        // Shown for 20 frames, hidden for 20.
        visible = timer / 20 % 2 == 0;
    }

    /** Kind 119: pulses in size. */
    void stepPulse() {
        halfWidth = (12 << 8) + GameCanvas.sinTable(timer * 8 & 255) * 4;
    }

    /** Kind 121: sends out a chaser (kind 9) every 120 frames, three at most. */
    void stepSpawn() {
        // mode counts the chasers sent, up to three.
        if (timer % 120 == 60 && mode < 3 && playerGap() < 500) {
            mode++;
            spawn(9, posX, posY - (16 << 8), posZ);
        }
    }

    /** Kind 124: slides across the road and back. */
    void stepSlide() {
        if (velX == 0) {
            velX = 512;
        }
        if (posX - homeX > 96 << 8 && velX > 0 || homeX - posX > 96 << 8 && velX < 0) {
            velX = -velX;
        }
    }

    /** Kind 127: keeps 200 units ahead of the player. */
    void stepRetreat() {
        if (focus != null && playerGap() < 400) {
            // Keeps its depth at least 200 units beyond the player while the player is within 400.
            posY = focus.posY + (200 << 8) > posY ? focus.posY + (200 << 8) : posY;
        }
    }

    /** Kind 128: waits, then dashes at the player when it comes within 150 units. */
    void stepSnap() {
        // Once triggered it keeps dashing.
        if (mode == 0 && playerGap() < 150) {
            mode = 1;
        }
        velX = mode == 1 ? towardX(768) : 0;
        velY = mode == 1 ? towardY(768) : 0;
    }

    /** Kinds 150, 151: charge straight down the road at the player once it is within 400 units. */
    void stepCharge() {
        velY = playerGap() < 400 ? -(6 << 8) : 0;
    }

    /** Kinds 152, 154, 155, 160: aim at the player and shoot every 60 frames. */
    void stepAim() {
        face();
        if (timer % 60 == 0 && playerGap() < 600) {
            fireAtPlayer();
        }
    }

    /** Kind 153: darts about at random. */
    void stepScatter() {
        if (timer % 16 == 0) {
            // The Java remainder keeps its sign, giving -3..3 times 128: up to 1.5 units per frame
            // either way.
            velX = (RANDOM.nextInt() % 4) << 7;
            velY = (RANDOM.nextInt() % 4) << 7;
        }
    }

    /** Kind 161: walks back to its start point when pushed off it. */
    void stepReset() {
        // A half-unit dead zone stops it jittering at home.
        velX = homeX > posX + 128 ? 128 : homeX < posX - 128 ? -128 : 0;
        velY = homeY > posY + 128 ? 128 : homeY < posY - 128 ? -128 : 0;
    }

    // ---- Effect behaviours (no finishStep) ----

    /** Dies when timer reaches life. */
    private void age(int life) {
        // Effects count their own time here because they skip finishStep. A life of 6 dies on the
        // sixth call.
        if (++timer >= life) {
            die();
        }
    }

    /** Kind 60: a hit flash, 6 frames. */
    void stepFlash() {
        age(6);
    }

    /** Kind 61: a dust puff that rises, 12 frames. */
    void stepPuff() {
        velZ = 128;
        move();
        age(12);
    }

    /** Kind 62: a shot; hits enemies (or the player if hostile), 40 frames. */
    void stepTrail() {
        move();
        if (subType == 1) {
            if (focus != null && containsPoint(posX, posY, focus.bounds)) {
                focus.takeDamage(5, this);
                die();
            }
        } else {
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                GameObject o = GameCanvas.activeObjects[i];
                // Hidden enemies cannot be hit.
                if (o != null && o.active && o.visible && (o.flags & 32) != 0 && containsPoint(posX, posY, o.bounds)) {
                    // Damage is shotPower in hundredths, at least 1: 200 gives 2.
                    int damage = shotPower / 100;
                    o.takeDamage(damage > 0 ? damage : 1, focus);
                    spawn(61, posX, posY, posZ);
                    die();
                    return;
                }
            }
        }
        age(40);
    }

    /** Kind 67: a pickup sparkle that rises, 10 frames. */
    void stepSpark() {
        velZ = 256;
        move();
        age(10);
    }

    /** Kind 68: a ring that grows, 16 frames. */
    void stepRing() {
        // Grows one unit per frame, to 16 units at the end.
        halfWidth += 256;
        age(16);
    }

    /** Kind 69: an explosion, 12 frames. */
    void stepBurst() {
        age(12);
    }

    // ---- Drawing by kind (sprites of "/7"; a flat box where one is not loaded) ----

    void drawKind7(Graphics g) {
        drawModel(g, 0, 0xC04040);
    }

    void drawKind8(Graphics g) {
        drawModel(g, 0, 0xC06040);
    }

    void drawKind9(Graphics g) {
        drawModel(g, 0, 0xD03030);
    }

    void drawKind10(Graphics g) {
        drawModel(g, 0, 0xA04080);
    }

    /** Kind 11: up to six geometry groups (slots 0..5) at its position. */
    void drawKind11(Graphics g) {
        // Groups of -1 or out of range are skipped by drawSprite.
        for (int i = 0; i < 6 && i < slots.length; i++) {
            drawSprite(g, slots[i], 0);
        }
    }

    void drawKind12(Graphics g) {
        drawModel(g, 0, 0x808040);
    }

    void drawKind13() {
        // Kinds 13, 62 and 109 draw into GameCanvas.screenGraphics, not a passed Graphics.
        drawModel(GameCanvas.screenGraphics, 0, 0xFFD84A);
    }

    /** Kind 14: the geometry group of slot 0. */
    void drawKind14(Graphics g) {
        if (slots.length > 0) {
            drawSprite(g, slots[0], 0);
        }
    }

    void drawKind20Or25(Graphics g) {
        // The animation comes from GameCanvas.player.mode, which updateAll sets.
        drawModel(g, GameCanvas.player != null ? GameCanvas.player.mode : 0, 0x40A0E0);
    }

    void drawKind24(Graphics g) {
        drawModel(g, 0, 0x4060E0);
    }

    void drawKind60(Graphics g) {
        drawModel(g, 0, 0xFFFFFF);
    }

    void drawKind61(Graphics g) {
        drawModel(g, 0, 0xB0B0B0);
    }

    void drawKind62() {
        drawModel(GameCanvas.screenGraphics, 0, subType == 1 ? 0xFF4040 : 0xFFFF80);
    }

    void drawKind67(Graphics g) {
        drawModel(g, 0, 0xFFF4B0);
    }

    /** Kind 68: a ring, as wide as its halfWidth. */
    void drawKind68(Graphics g) {
        project();
        if (screenScale > 0) {
            // The radius is halfWidth in units, scaled by screenScale / 256.
            int r = (halfWidth >> 8) * screenScale >> 8;
            g.setColor(0x80E0FF);
            g.drawArc(screenX - r, screenY - r, r * 2, r * 2, 0, 360);
        }
    }

    void drawKind69(Graphics g) {
        drawModel(g, 0, 0xFF8020);
    }

    void drawKind102(Graphics g) {
        drawModel(g, 0, 0x80C040);
    }

    void drawKind104(Graphics g) {
        drawModel(g, 0, 0x806040);
    }

    void drawKind105(Graphics g) {
        drawModel(g, 0, 0x40C0A0);
    }

    void drawKind106Group(Graphics g) {
        drawModel(g, 0, 0x606060);
    }

    void drawKind108(Graphics g) {
        drawModel(g, 0, 0xA0A0FF);
    }

    void drawKind109() {
        drawModel(GameCanvas.screenGraphics, 0, 0x60A0A0);
    }

    void drawKind111(Graphics g) {
        drawModel(g, 0, 0xA06020);
    }

    void drawKind112(Graphics g) {
        drawModel(g, 0, 0xE040E0);
    }

    void drawKind113(Graphics g) {
        drawModel(g, 0, 0x40E040);
    }

    void drawKind116(Graphics g) {
        drawModel(g, 0, 0x2080A0);
    }

    void drawKind117(Graphics g) {
        drawModel(g, 0, 0x20A080);
    }

    void drawKind118(Graphics g) {
        drawModel(g, 0, 0xA0A020);
    }

    void drawKind119(Graphics g) {
        drawModel(g, 0, 0xC08080);
    }

    void drawKind121(Graphics g) {
        drawModel(g, 0, 0x804080);
    }

    void drawKind124(Graphics g) {
        drawModel(g, 0, 0x408040);
    }

    void drawKind127(Graphics g) {
        drawModel(g, 0, 0xE06060);
    }

    void drawKind128(Graphics g) {
        drawModel(g, 0, 0x6060E0);
    }

    void drawKind150Group(Graphics g) {
        drawModel(g, 0, 0xE0A040);
    }

    void drawKind152Group(Graphics g) {
        drawModel(g, 0, 0xA0E040);
    }

    void drawKind153(Graphics g) {
        drawModel(g, 0, 0x40A0E0);
    }

    void drawKind161(Graphics g) {
        drawModel(g, 0, 0xE0E0E0);
    }
}
