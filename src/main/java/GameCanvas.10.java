import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Rendering is done through static state. The gfx context is set outside this class, and every
 * draw helper here writes to it.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {

  public static Graphics gfx = null; 
  public static int counter;
  static int screenWidth = 240;
  private static int[] frameDelays;
  private static int[] buttonIds;
  private static String messageText;
  private static boolean hasExtraOption;
  public static int[] colorTable;
  private static boolean flagA;
  static int activeLevel;
  private static boolean confirmExit;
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
  static boolean bonusMode;
  static boolean altGround;
  private static int horizonY;
  static int cameraX;
  static int cameraY;
  static int cameraZ;
  static int camHeight;
  static int focalLength;
  static int scaleA;
  static int horizonShift;
  static int headingTarget;
  static int screenCenterX;
  private static int viewRange;
  private static int[] modelIndexTable;
  static short[] damageTable;
  private static short[] defaultValues;
  static byte colorShift;
  private static byte dirY;
  static int frameCounter2;
  static boolean fadingIn;
  static boolean inputLocked;
  private static int overlayState;
  private static boolean menuOpen;
  static boolean inTransition;
  private static int menuCursor;
  private static int menuScroll;
  private static int menuTimer;
  private static int menuHeight;
  private static int menuTop;
  public static int selectedRow;
  public static int selectedCol;
  private static boolean cheatEnabled;
  private static int[][] dustParticles;
  private static int[] menuOrigin;
  private static int clearColor;
  private static int[][] gridPoints;
  private static Sprite2[] sprites;
  private static Sprite2[] effects;
  private static boolean[] ready;
  private static boolean[] actorSpriteNeeded;
  static int currentStage;
  private static boolean forceReset;
  static boolean blocked;
  static int flagCountA;
  static int currentMessageId;
  public static boolean bonusRound;

  /**
   * Draws a tiled ground or wall surface for one object in perspective. Mode 1 draws a flat band,
   * mode 2 draws slices stepping through depth, and any other mode draws nothing. World values
   * carry 8 fractional bits, so a shift right by 8 gives whole units.
   */
  private static void drawObject(GameObject obj, int mode) {
    int d1, d2, d3, d4, m1, m2, m3;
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
    obj.worldY -= obj.halfHeight;
    d1 = obj.worldX - obj.halfWidth - cameraX >> 8;
    d2 = obj.worldX + obj.halfWidth - cameraX >> 8;
    d3 = obj.worldY + obj.halfHeight - cameraY >> 8;
    d4 = obj.worldY - obj.halfHeight - cameraY >> 8;
    m1 = -obj.heightOffset + cameraZ >> 8;
    obj.worldY += obj.halfHeight;
    m2 = d2 - d1;
    m3 = d3 - d4;
    Sprite2 sp;
    int m7;
    int m8;
    int m9;
    int offsetX = 1000;

    sp = effects[modelIndexTable[currentStage]];
    m7 = sp.widthData[0] & 0xffff;
    sp = effects[modelIndexTable[currentStage]];
    m8 = sp.heightData[0] & 0xffff;
    m9 = d2;
    int m10 = d4;
    if (mode == 1)
    {
        // Depth 120 acts as the near plane. It also keeps every divisor below above 120, so no
        // division by zero occurs.
        if (d3 <= 120)
        {
            return;
        }
        // clip the near edge at depth 120 and scale accordingly
        if (d4 <= 120)
        {
            // The clipped fraction is in thousandths. With d3 = 200, d4 = 100 and m3 = 100,
            // offsetX = 1000 * 80 / 100 = 800.
            offsetX = 1000 * (d3 - 120) / m3;
            m10 = 120;
        }
        int m11 = m10;
        int m12 = d1 * focalLength / d3 + screenCenterX;
        int m13 = d2 * focalLength / d3 + screenCenterX;
        int m14 = d2 * focalLength / m11 + screenCenterX;
        int m15 = d1 * focalLength / m11 + screenCenterX;
        int m16 = m1 * focalLength / d3 + horizonShift;
        int m17 = m1 * focalLength / m11 + horizonShift;
        // The far edge never projects above the horizon line.
        if (m16 < horizonY)
        {
            m16 = horizonY;
        }
        // A band that reaches the bottom of the 320-pixel-high screen is drawn either as flat
        // tiles or as quads. Otherwise it is tiled from its far edge.
        if (m17 < 320 || m16 >= 320)
        {
            if (m16 < 320)
            {
                int m18 = (m15 < m12) ? m15 : m12;
                int m19 = (m14 > m13) ? m14 : m13;
                // Tiles are clipped to the projected band. The clip is reset to the full 240x320
                // screen before returning so that later drawing is not cut off.
                gfx.setClip(0, m16, 240, m17 - m16);
                if (m18 < 0)
                {
                    // A left edge past the screen restarts tiling one tile left of the
                    // camera-aligned phase. This keeps the pattern fixed to the world while the
                    // camera scrolls.
                    m18 = (cameraX >> 8) % m7 - m7;
                }
                while (m18 < m19)
                {
                    effects[modelIndexTable[currentStage]].drawSprite(gfx, 0, (m18), (m16 + m17 + m8) / 2, 0, 0, 0);
                    m18 += m7;
                }
                gfx.setClip(0, 0, 240, 320);
                return;
            }
            // The strip width in world units matches the tile aspect. With m3 = 64, m7 = 32 and m8
            // = 16, each strip is 128 wide.
            int m18 = m3 * m7 / m8;
            while (d1 < m9)
            {
                drawTexturedQuad(d1, d1 + m18, d1 + m18, d1, d3, d3, m10, m10,
                    m1, modelIndexTable[currentStage], offsetX);
                d1 += m18;
            }
            return;
        }
        int m18 = (m15 < m12) ? m15 : m12;
        int m19 = (m14 > m13) ? m14 : m13;
        if (m18 < 0)
        {
            m18 = (cameraX >> 8) % m7 - m7;
        }
        while (m18 < m19)
        {
            effects[modelIndexTable[currentStage]].drawSprite(gfx, 0, (m18), (m16 + m8), 0, 0, 0);
            m18 += m7;
        }
        return;
    }
    if (mode == 2)
    {
        // The slice depth keeps the tile aspect across the object width. It is recomputed each
        // pass because a clipped slice changes offsetX.
        int m18 = m2 * m8 / m7;
        while (d3 > m10)
        {
            if (d3 <= 120)
            {
                return;
            }
            int m20;
            if (d3 - m18 <= 120)
            {
                // The last slice is cut at the near plane and scaled by the share that stays
                // visible. offsetX is then put back to 1000, which means full size.
                m20 = 120;
                offsetX = 1000 * (d3 - m20) / m18;
            }
            else
            {
                m20 = d3 - m18;
            }
            drawTexturedQuad(d1, m9, m9, d1, d3, d3, m20, m20, m1, modelIndexTable[currentStage], offsetX);
            d3 -= m18;
            m18 = m2 * m8 / m7;
            offsetX = 1000;
        }
    }
    else
    {
        if (mode == 0 && d3 <= 120)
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
  private static boolean buildOpcodeMask() {
    GameObject obj;
    for (int m1 = 0; m1 < 76; m1++)
    {
        actorSpriteNeeded[m1] = false;
    }
    for (int m1 = spriteCount - 1; m1 >= 0; m1--)
    {
        if ((obj = sprites2[m1]) != null)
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
            if (obj.typeId == 7)
            {
                actorSpriteNeeded[10] = true;
            }
            if (obj.typeId == 113)
            {
                actorSpriteNeeded[47] = true;
                actorSpriteNeeded[46] = true;
            }
            if (obj.typeId == 122)
            {
                actorSpriteNeeded[46] = true;
            }
            if (obj.typeId == 9)
            {
                switch (obj.params[0])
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
                switch (obj.params[0])
                {
                    case 8:
                        actorSpriteNeeded[6] = true;
                        break;
                }
            }
        }
    }
    // op is declared outside the loops. A type-2 entry whose code matches no case marks the index
    // left by the previous match, which is 0 if none has matched yet.
    short op = 0;
    for (int m1 = 0; m1 < GameObject.stageFlags.length; m1++)
    {
        short[] ops = GameObject.stageFlags[m1];
        short[][] op2 = GameObject.stageParams[m1];
        for (int m2 = 0, m3 = ops.length; m2 < m3; m2++)
        {
            if (ops[m2] == 2)
            {
                switch (op2[m2][0])
                {
                    case 13:
                        // Code 13 takes its sprite from the first entry of the referenced
                        // animTable row.
                        op = animTable[op2[m2][1]][0];
                        break;
                    case 0x66:
                        op = 5;
                        break;
                    case 0x69:
                        op = 8;
                        break;
                    case 0x6A:
                    case 0x6B:
                    case 0x6E:
                    case 0x7A:
                    case 0x7B:
                    case 0x7C:
                    case 0x7D:
                    case 0x7E:
                        op = 11;
                        switch (op2[m2][0])
                        {
                            case 0x7A:
                                actorSpriteNeeded[46] = true;
                                break;
                        }
                        break;
                    case 0x6C:
                        op = 14;
                        break;
                    case 0x6D:
                        op = 27;
                        break;
                    case 0x70:
                        op = 14;
                        break;
                    case 0x71:
                        op = 46;
                        actorSpriteNeeded[47] = true;
                        actorSpriteNeeded[46] = true;
                        break;
                    case 0x74:
                    case 0x75:
                        op = 48;
                        break;
                    case 0x76:
                        op = 57;
                        actorSpriteNeeded[47] = true;
                        break;
                    case 0x77:
                        op = 58;
                        break;
                    case 0x79:
                        op = 19;
                        break;
                    case 0x7F:
                        op = 20;
                        break;
                    case 0x80:
                        op = 30;
                        break;
                    case 0x81:
                        op = 50;
                        break;
                    case 0x96:
                        op = 12;
                        break;
                    case 0x97:
                        op = 13;
                        break;
                    case 0x98:
                        op = 18;
                        break;
                    case 0x99:
                        op = 26;
                        break;
                    case 0x9A:
                        op = 38;
                        break;
                    case 0x9B:
                        op = 39;
                        break;
                    case 0x9E:
                        op = 44;
                        break;
                    case 0x9F:
                        op = 45;
                        break;
                    case 0xA0:
                        op = 49;
                        break;
                    case 0xA1:
                        op = 38;
                        break;
                }
                actorSpriteNeeded[op] = true;
            }
            else if (ops[m2] == 0x24)
            {
                // For entry kind 0x24, the first parameter is used directly as the sprite index.
                actorSpriteNeeded[op2[m2][0]] = true;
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
    Sprite2 sp;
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
                sp.setPartBounds(1, 0, -1, -1);
                sp.setLoopMode(1);
                sp.setStateIndex(1);
            }
            else
            {
                sp.setPartBounds(0, 0, -1, -1);
                sp.setLoopMode(0);
                sp.setStateIndex(0);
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
            for (int m1 = 0; m1 < sp.partCount(); m1++)
            {
                sp.compilePart(m1);
            }
            break;
        }
        case 7:
        case 16:
        case 34:
        {
            sp = loadSprite(index, 1, true, false);
            for (int m1 = 0; m1 < sp.partCount(); m1++)
            {
                sp.compilePart(m1);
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
            sp.setStateIndex(0);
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
                for (int m1 = 0; m1 < sprites[38].partCount(); m1++)
                {
                    sprites[38].compilePart(m1);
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
                sp.setPartBounds(1, 0, -1, -1);
                sp.setLoopMode(1);
            }
            else
            {
                sp.setPartBounds(0, 0, -1, -1);
                sp.setLoopMode(0);
            }
            for (int m1 = 0; m1 < sp.partCount(); m1++)
            {
                sp.compilePart(m1);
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
    for (int levels = 0, count = heightMap[level]; levels < count; levels++)
    {
        short[] ops;
        switch ((ops = levelData[level][levels])[0])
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
    // A negative colorShift or a forced reset also clears the scroll. Otherwise the scroll carries
    // over.
    if (colorShift < 0 || forceReset)
    {
        GameObject.scrollX = 0;
        GameObject.scrollY = 0;
    }
    GameObject.visible = false;
    GameObject.zoomX = 256;
    GameObject.zoomY = 256;
    GameObject.lockInput = false;
    switch (GameObject.currentObject.typeId)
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
            headingTarget = 140;
            horizonShift = 140;
            scaleA = 256;
            focalLength = 256;
            break;
        }
        case 24:
        {
            setBounds(0, -65536, 38400);
            scaleA = 256;
            focalLength = 256;
            // The fall-through means case 25 overwrites these bounds and camera values.
            horizonShift = headingTarget = camHeight;
        }
        // falls through to case 25
        case 25:
        {
            setBounds(0, -65536, 39680);
            GameObject.setMode(0);
            camHeight = 140;
            headingTarget = 140;
            horizonShift = 140;
            scaleA = 256;
            focalLength = 256;
            break;
        }
    }
    resetCamera();
    player.resetAnim(0);
    GameObject.y = 0;
    overlayState = -1;
    menuOpen = false;
    inTransition = false;
    menuCursor = 0;
    menuScroll = 0;
    menuTimer = 0;
    menuHeight = 100;
    // This centers the menu. With width 240 and height 100, the top is 70.
    menuTop = (screenWidth - menuHeight) / 2;
    selectedRow = -1;
    selectedCol = -1;
    dustParticles = new int[5][2];
    {
        menuOrigin = new int[2];
        menuOrigin[0] = 120;
        menuOrigin[1] = 160;
    }
    clearColor = 0xFFFFFF;
    gridPoints = new int[20][10];
    GameObject.resetObjects();
    GameObject.targetId = -1;
    GameObject.paused = false;
    GameObject.scrollA = 0;
    GameObject.scrollB = 0;
    if (colorShift < 0 || forceReset)
    {
        // Speed is in 8-bit fixed point, so 60 * 256 = 15360 means 60 units.
        GameObject.speedX = 60 * 256;
        GameObject.speedY = 0;
    }
    GameObject.iconFrames = null;
    GameObject.iconSet = null;
    GameObject.fontData = null;
    GameObject.fontSet = null;
    if (colorShift < 0)
    {
        bonusMode = false;
        altGround = false;
    }
    // Outside the special stages a negative colorShift is cleared. State is saved before the
    // defaults are copied back.
    if (!isSpecialStage(currentStage) && colorShift < 0)
    {
        colorShift = 0;
        saveState();
        restoreDefaults();
    }
  }

  /**
   * Drops all level tables and then refills fixed-capacity buffers. These hold 400 objects, 1300
   * active objects, 150 effects, 6 bullets and 800 frames.
   */
  private static void clearLevelData() {
    SpriteBase.animTable = null;
    frameCounter2 = 0;
    flagCountA = 0;
    currentMessageId = -1;
    GameObject.count = 0;
    objectList = null;
    objectListSize = 0;
    heightMap = null;
    levelData = null;
    sprites2 = null;
    spriteCount = 0;
    GameObject.currentObject = null;
    GameObject.cursor = 0;
    activeObjects = null;
    actorCount = 0;
    bullets = null;
    modelCount = 0;
    GameObject.lastIndex = 0;
    effects2 = null;
    effectCount = 0;
    levelData2 = null;
    GameObject.spriteIds = null;
    mapFlags = null;
    GameObject.spriteFlags = null;
    keyCodes = null;
    GameObject.kinds = null;
    offsetX = null;
    GameObject.timers = null;
    offsetY = null;
    GameObject.counts = null;
    offsetZ = null;
    GameObject.codes = null;
    glyphWidths = null;
    GameObject.tiles = null;
    glyphOffsets = null;
    GameObject.tileIds = null;
    anchorTable = null;
    GameObject.regions = null;
    animTable = null;
    GameObject.palettes = null;
    animFrames = null;
    GameObject.paletteSizes = null;
    animCount = 0;
    GameObject.stageFlags = null;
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
    GameObject.localeBranch = null;
    GameObject.lastIndex = 0;
    GameObject.skyColors = null;
    GameObject.countK = 0;
    GameObject.angles = null;
    GameObject.ids = null;
    GameObject.frames = null;
    GameObject.countL = 0;
    // The old tables are released before the new arrays are allocated, so both sets never need to
    // fit in memory at once.
    System.gc();
    objectList = new GameObject[400];
    activeObjects = new GameObject[1300];
    effects2 = new GameObject[150];
    bullets = new GameObject[6];
    GameObject.localeBranch = new short[300];
    GameObject.skyColors = new short[400];
    GameObject.angles = new int[800][];
    GameObject.ids = new short[800];
    GameObject.frames = new GameObject[800];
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
  static void restoreDefaults() {
    for (int m1 = 0; m1 < 4; m1++)
    {
      defaultValues[m1] = damageTable[m1];
    }
  }

  /**
   * Zeroes the first four entries of both damageTable and defaultValues.
   */
  private static void backupDefaults(){
    for(int i = 0; i < 4; i++)
    {
        defaultValues[i] = damageTable[i] = 0x0000;
    }
  }
}
