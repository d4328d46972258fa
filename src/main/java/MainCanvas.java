import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements GameConstants, Runnable {
    public static int phase;
    public static int counter;
    private static Entity[] objectList;
    private static int objectListSize;
    static short[] heightMap;
    static short[][][] levelData;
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
    static Entity[] sprites2;
    static int spriteCount;
    static short[] seqRepeat4;

    // Reads the level's geometry groups, spawn entries, sections and groups from the data segments.
    private static void loadLevel(int levelIndex, boolean skipSpawns) {
        int levelId = levelIndex;
        byte[] segment = loadSegment(levelIndex);
        int pos = 0;
        int headerSize = 12;
        byte[] header;
        int tileCount;
        // Segment 12 is read for every level. Its first 16 bits give the number of group slots, so
        // every group id read below must be smaller than it.
        heightMap = new short[tileCount = (header = loadSegment(12))[0] & 0xff | (header[1] & 0xff) << 8];
        levelData = new short[tileCount][][];
        pos++;
        int countLo = segment[0] & 0xff;
        pos++;
        short groupCount = (short) (countLo + ((segment[1] & 0xff) << 8));
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            short groupKeyCopy;
            // All 16-bit fields are little-endian, because the low byte's ptr++ is evaluated
            // before the high byte's. Group ids come from the level segment in order, and each one
            // selects a body in segment 12.
            short groupKey = groupKeyCopy = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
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
            // heightMap records each group's tile count under its id. The count is signed, so a
            // value of 0x8000 or more would be negative.
            short tileTotal = heightMap[groupId] = (short) ((group[ptr++] & 0xff) + ((group[ptr++] & 0xff) << 8));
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
        short animCountValue = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        short sectionCount = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        short groupCountB = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
        animCount = animCountValue;
        // Each array is assigned to both the Entity field and the local field, so both names refer
        // to the same array object and filling one fills the other.
        Entity.types = levelData2 = new short[animCountValue];
        Entity.flags = mapFlags = new byte[animCount];
        Entity.links = keyCodes = new short[animCount];
        Entity.posX = offsetX = new int[animCount];
        Entity.posY = offsetY = new int[animCount];
        Entity.posZ = offsetZ = new int[animCount];
        Entity.attributes = glyphWidths = new short[animCount];
        Entity.settings = glyphOffsets = new short[animCount];
        Entity.extras = anchorTable = new short[animCount];
        Entity.params = animTable = new short[animCount][];
        Entity.targets = animFrames = new short[animCount][];
        // Sprite storage is reset on every load, before the entities below are spawned.
        sprites2 = new Entity[1600];
        spriteCount = 0;
        for (int i = 0; i < animCountValue; i++) {
            levelData2[i] = (short) (segment[pos++] & 0xff);
            mapFlags[i] = segment[pos++];
            keyCodes[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            // Positions are stored scaled by 256: a stored 5 becomes 1280. The short cast keeps
            // the sign, so 0xFFFD becomes -768.
            offsetX[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            offsetY[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            offsetZ[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8)) << 8;
            glyphWidths[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            glyphOffsets[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            anchorTable[i] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            int animLen = segment[pos++] & 0xff;
            // Type 4 records get three extra slots past the stored values, left at zero.
            if (levelData2[i] == 4) {
                animTable[i] = new short[animLen + 3];
            } else {
                animTable[i] = new short[animLen];
            }
            for (int j = 0; j < animLen; j++) {
                animTable[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            }
            int frameCount = segment[pos++] & 0xff;
            animFrames[i] = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                animFrames[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            }
            switch (levelData2[i]) {
                case 0:
                    {
                        Entity obj;
                        // Type 0 entities are both listed in objectList and passed to addSprite.
                        // objectListSize is not reset here.
                        Entity obj1 = obj = new Entity(-1, levelData2[i], i, 0);
                        objectList[objectListSize++] = obj1;
                        addSprite(obj1);
                        break;
                    }
                case 1:
                case 7:
                case 9:
                case 11:
                case 14:
                    {
                        Entity obj;
                        addActor(obj = new Entity(-1, levelData2[i], i, 0));
                        break;
                    }
                case 2:
                    {
                        Entity.registerTrigger((short) i);
                        break;
                    }
                case 3:
                    // skipSpawns suppresses types 3, 8 and 12 and filters type 4. The other types
                    // spawn on every load.
                    if (!skipSpawns) {
                        Entity obj;
                        // The spawned entity's type comes from the first stored value, so type 3
                        // records need at least one. This entity becomes Entity.startObject.
                        addActor(obj = new Entity(-1, animTable[i][0], i, 0));
                        Entity.startObject = obj;
                    }
                    break;
                case 4:
                    // Only records with attribute bit 4 spawn. The skipSpawns test reduces to
                    // this: always spawn on a normal load, and otherwise only if the item keyed by
                    // the first stored value is not collected.
                    if ((glyphWidths[i] & 4) != 0 && (!skipSpawns || skipSpawns && !Entity.isCollected((int) animTable[i][0]))) {
                        Entity obj;
                        addActor(obj = new Entity(-1, animTable[i][0], i, 0));
                    }
                    break;
                case 5:
                    {
                        Entity.registerKey((short) i);
                        break;
                    }
                case 8:
                case 12:
                    if (!skipSpawns) {
                        Entity obj;
                        addActor(obj = new Entity(-1, levelData2[i], i, 0));
                    }
                    break;
                case 10:
                    // Types 10 and 104 spawn only when the link field is not -1 (0xFFFF in the
                    // data). Types are read as unsigned bytes, so 104 is a reachable value.
                    if (keyCodes[i] != -1) {
                        Entity obj;
                        addActor(obj = new Entity(-1, levelData2[i], i, 0));
                    }
                    break;
                case 104:
                    if (keyCodes[i] != -1) {
                        Entity obj;
                        addActor(obj = new Entity(-1, levelData2[i], i, 0));
                    }
                    break;
                default:
                    break;
            }
        }
        // Each section holds count entries, and each entry is an id followed by its own
        // length-prefixed list.
        short[][] dirTable = Entity.sectionIds = new short[sectionCount][];
        short[][][] rangeTable = Entity.sectionRanges = new short[sectionCount][][];
        for (int i = 0; i < sectionCount; i++) {
            short count = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
            dirTable[i] = new short[count];
            rangeTable[i] = new short[count][];
            for (int j = 0; j < count; j++) {
                dirTable[i][j] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                short rangeLen = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                rangeTable[i][j] = new short[rangeLen];
                for (int k = 0; k < rangeLen; k++) {
                    rangeTable[i][j][k] = (short) ((segment[pos++] & 0xff) + ((segment[pos++] & 0xff) << 8));
                }
            }
        }
        short[][] idTable = Entity.groupIds = new short[groupCountB][];
        short[][] codeTable = new short[groupCountB][];
        short[][] probTable = Entity.groupProbabilities = new short[groupCountB][];
        short[][] firstValues = Entity.firstValues = new short[groupCountB][];
        short[][] secondValues = Entity.secondValues = new short[groupCountB][];
        short[][] thirdValues = Entity.thirdValues = new short[groupCountB][];
        short[][] fourthValues = Entity.fourthValues = new short[groupCountB][];
        short[][][] valueLists = Entity.valueLists = new short[groupCountB][][];
        short[][] memberStates = Entity.memberStates = new short[groupCountB][];
        short[] primaryCounts = Entity.primaryCounts = new short[groupCountB];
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
            primaryCounts[i] = (short) n2;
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
