import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Listener, Runnable
{
    public static int phase;
    public static int counter;
    private static boolean gameActive;
    private static boolean actionPending;
    public static int[] colorTable;
    public static boolean soundOn;
    public static boolean debugOn;
    private static long lastToneTime;
    private static int[][] board;
    static int barDenominator;
    static short[] heightMap;
    static short[][][] levelData;
    static GameObject[] activeObjects;
    static int actorCount;
    private static GameObject[] effects2;
    private static int effectCount;
    private static short[] glyphWidths;
    static GameObject[] sprites2;
    static int spriteCount;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int scrollPos;
    private static int baseX;
    private static int baseY;
    private static int baseZ;
    private static int camX;
    private static int camY;
    private static int camZ;
    private static int steerAngle;
    static int camRot;
    static int lean;
    private static int velocityY;
    private static int velocityZ;
    static int lastX;
    static int lastY;
    static int lastZ;
    static int focalLength;
    static int horizonShift;
    static int screenCenterX;
    static int cameraMode;
    private static int followIndex;
    private static GameObject config;
    static int lives;
    private static int resetCountdown;
    static int flashTimer;
    private static int flashLevel;
    private static int viewRange;
    private static Image[] frameImages;
    private static Image[] roadImagesB;
    private static Image[] iconImages;
    static final int[] angleScale;
    static byte colorShift;
    private static int clipMargin;
    private static int drawCount;
    private static int[] frameBuffer;
    static int currentStage;
    private static int[] frameIndex;
    private static int[] levelValues;

    /**
     * The returned index is the append position before sorting, so it may no longer point at this
     * sprite. There is no capacity check on sprites2.
     */
    private static int addSprite(GameObject sprite) {
        sprites2[spriteCount++] = sprite;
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
            if (sprites2[i] != sprite)
            {
                continue;
            }

            System.arraycopy(sprites2, i + 1, sprites2, i, spriteCount - i - 1);
            spriteCount--;
            sprites2[spriteCount] = null;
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
        if (actor.glyphIndex >= 0)
        {
            // Clears bit 4 of this actor's glyphWidths entry. A negative glyphIndex means there is
            // none.
            glyphWidths[actor.glyphIndex] &= ~4;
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
        for (index = 0; index < effectCount && effects2[index] != null; index++);

        // The limit of 150 only stops appending; a freed hole is always reused. On false, the
        // effect is not added to the sprite list either.
        if (index == effectCount && effectCount >= 150)
        {
            return false;
        }

        effects2[index] = effect;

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
            if (effects2[index] == effect)
            {
                effects2[index] = null;
                break;
            }
        }

        while (effectCount > 0 && effects2[effectCount - 1] == null)
        {
            effectCount--;
        }

        removeSprite(effect);
    }

    // Cocktail sort by depth; equal depths are ordered by horizontal distance from the camera target.
    private static void sortSprites()
    {
        int swap, swapped;

        // Orders by ascending posZ. Ties put the sprite nearer cameraTarget's posX first, and the
        // tie rule is skipped when cameraTarget is null. The strict > leaves equal keys in place,
        // and a pass without swaps ends the sort early.
        do
        {
            swapped = 0;
            for (swap = spriteCount - 2; swap >= 0; swap--)
            {
                if (sprites2[swap].posZ > sprites2[swap + 1].posZ || sprites2[swap].posZ == sprites2[swap + 1].posZ && GameObject.cameraTarget != null && (sprites2[swap].posX
                        - GameObject.cameraTarget.posX < 0 ? -(sprites2[swap].posX - GameObject.cameraTarget.posX) : sprites2[swap].posX - GameObject.cameraTarget.posX) > (sprites2[swap + 1].posX
                        - GameObject.cameraTarget.posX < 0 ? -(sprites2[swap + 1].posX - GameObject.cameraTarget.posX) : sprites2[swap + 1].posX - GameObject.cameraTarget.posX))
                {
                    GameObject temp = sprites2[swap];
                    sprites2[swap] = sprites2[swap + 1];
                    sprites2[swap + 1] = temp;

                    swapped = 1;
                }
            }

            if (swapped == 0)
            {
                return;
            }

            swapped = 0;
            for (swap = 0; swap < spriteCount - 1; swap++)
            {
                if (sprites2[swap].posZ > sprites2[swap + 1].posZ || sprites2[swap].posZ == sprites2[swap + 1].posZ && GameObject.cameraTarget != null && (sprites2[swap].posX
                        - GameObject.cameraTarget.posX < 0 ? -(sprites2[swap].posX - GameObject.cameraTarget.posX) : sprites2[swap].posX - GameObject.cameraTarget.posX) > (sprites2[swap + 1].posX
                        - GameObject.cameraTarget.posX < 0 ? -(sprites2[swap + 1].posX - GameObject.cameraTarget.posX) : sprites2[swap + 1].posX - GameObject.cameraTarget.posX))
                {
                    GameObject temp = sprites2[swap];
                    sprites2[swap] = sprites2[swap + 1];
                    sprites2[swap + 1] = temp;

                    swapped = 1;
                }
            }
        } while (swapped != 0);
    }

    static int getCurrentOffset()
    {
        return levelValues[frameIndex[currentStage]];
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

    static void setTarget(GameObject target, int index)
    {
        config = target;
        // A followIndex of -1 marks that config, not an index, is followed. The setTargetIndex
        // variants clear config instead.
        followIndex = -1;
        lives = index;
        baseX = baseY = baseZ = 0;
    }

    static void setTargetWithOffsets(GameObject target, int index, int x, int y, int z)
    {
        config = target;
        followIndex = -1;
        lives = index;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    static void setTargetIndex(int index, int lives1, int x, int y, int z)
    {
        followIndex = index;
        config = null;
        lives = lives1;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    static void setTargetIndexAlt(int index, int lives1, int resetCount, int x, int y, int z)
    {
        followIndex = index;
        config = null;
        lives = lives1;
        resetCountdown = resetCount;
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    /**
     * GameObject.cameraTarget must be non-null. The camera's Y follows the target's posZ and its Z
     * follows posY. lastX, lastY and lastZ are seeded equal to the camera position.
     */
    static void resetCamera()
    {
        config = GameObject.cameraTarget;
        followIndex = -1;
        baseX = baseY = baseZ = 0;
        resetCountdown = lives = 0;
        steerAngle = camRot = lean = velocityY = velocityZ = 0;
        screenCenterX = 120;
        lastX = cameraX = config.posX + camX;
        lastY = cameraY = config.posZ + camY;
        lastZ = cameraZ = config.posY + camZ;
        scrollPos = 0;
    }

    static void setFlash(int duration, int level)
    {
        // A new flash is ignored while one is running at the same or a higher level. Levels are
        // stored << 8, so level 3 is kept as 768.
        if (flashLevel >> 8 >= level && flashTimer > 0)
        {
            return;
        }

        flashTimer = duration;
        flashLevel = level << 8;
    }

    static void setCameraShift(int value)
    {
        lean = value;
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
                // Mode 1 snaps the camera to config, which must be non-null; setTargetIndex leaves
                // it null. Modes other than 0 and 1 only record the number.
                lastX = cameraX = config.posX + camX;
                lastY = cameraY = config.posZ + camY;
                lastZ = cameraZ = config.posY + camZ;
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

        // Changing bounds restarts scrolling and retargets cameraTarget with lives set to 5.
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

            int stepCount;
            // The starting source row depends on size and is kept in 0..15. The second output row
            // reads the next source row, wrapping past 15.
            int startRow = (stepCount = (256000 / size) * 15 / 50) % 16;
            int[] buffer = GameCanvas.frameBuffer;
            int upper = 2;
            int halfSize = size >> 1;
            // 8.8 fixed-point step through a 148-pixel source row
            int step = 37888 / halfSize;
            for (int row = 0; row < upper; row++)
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
                        int neighbor;
                        sample = blendColors(neighbor = source[(pos >> 8) + 1], sample, pos & 0xFF);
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
                    buffer[offset + col] = (r << 16) + (g << 8) + b;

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
            // posZ is shifted here and restored at the later posZ += halfSize, before any return
            // in this branch. With that shift, farZ equals the original posZ and nearZ is posZ - 2
            // * halfSize.
            sprite.posZ -= sprite.halfSize;
            int height = sprite.dims[2] << 8;
            int farZ = sprite.posZ + sprite.halfSize;
            int nearZ = sprite.posZ - sprite.halfSize;
            int topY = sprite.posY + height;
            int bottomY = sprite.posY;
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

            sprite.posZ += sprite.halfSize;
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
        int height = sprite.dims[2] << 8;
        int spriteZ = sprite.posZ;
        int topY = sprite.posY + height;
        int row = (spriteZ - cameraY & 0xFF) > 128 ? (spriteZ - cameraY >> 8) + 1 : spriteZ - cameraY >> 8;
        int topScreen = (cameraZ - topY & 0xFF) > 128 ? (cameraZ - topY >> 8) + 1 : cameraZ - topY >> 8;

        if (row <= 0)
        {
            return -1;
        }

        int depth;
        return depth = topScreen * focalLength / row + horizonShift;
    }

    /**
     * leftX0 and leftX1 are the two edges at depth0, and rightX0 and rightX1 the two edges at
     * depth1. The segment is clipped, projected, then filled every second screen row.
     */
    private static void drawRoadSegment(Graphics graphics, int leftX0, int leftX1, int rightX0, int rightX1, int depth0, int depth1,
                                        int height0, int height1, boolean shaded, boolean useFrameImages)
    {
        int depthDelta = depth0 - depth1;

        int t;

        // Clip the segment against the near and far planes
        if (depth1 < cameraY + 256)
        {
            // Near clip: moves the depth1 end onto cameraY + 256. t is an 8.8 fraction from depth0
            // toward depth1.
            t = (int) (((long) (cameraY + 256 - depth0) << 8) / (depth1 - depth0));
            rightX0 = leftX0 + (int) ((long) t * (rightX0 - leftX0) >> 8);
            rightX1 = leftX1 + (int) ((long) t * (rightX1 - leftX1) >> 8);
            depth1 = depth0 + (int) ((long) t * (depth1 - depth0) >> 8);
            height1 = height0 + (int) ((long) t * (height1 - height0) >> 8);
        }

        // Far clip: moves the depth0 end onto cameraY + (viewRange << 8), interpolating from the
        // depth1 end.
        if (depth0 > cameraY + (viewRange << 8))
        {
            t = (int) (((long) (cameraY + (viewRange << 8) - depth1) << 8) / (depth0 - depth1));
            leftX0 = rightX0 + (int) ((long) t * (leftX0 - rightX0) >> 8);
            leftX1 = rightX1 + (int) ((long) t * (leftX1 - rightX1) >> 8);
            depth0 = depth1 + (int) ((long) t * (depth0 - depth1) >> 8);
            height0 = height1 + (int) ((long) t * (height0 - height1) >> 8);
        }

        int leftSx0 = (leftX0 - cameraX & 0xFF) > 128 ? (leftX0 - cameraX >> 8) + 1 : leftX0 - cameraX >> 8;
        int leftSx1 = (leftX1 - cameraX & 0xFF) > 128 ? (leftX1 - cameraX >> 8) + 1 : leftX1 - cameraX >> 8;
        int rightSx0 = (rightX0 - cameraX & 0xFF) > 128 ? (rightX0 - cameraX >> 8) + 1 : rightX0 - cameraX >> 8;
        int rightSx1 = (rightX1 - cameraX & 0xFF) > 128 ? (rightX1 - cameraX >> 8) + 1 : rightX1 - cameraX >> 8;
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
        firstX0 = leftSx0 * focalLength / row0 + screenCenterX;
        firstX1 = leftSx1 * focalLength / row0 + screenCenterX;
        secondX0 = rightSx0 * focalLength / row1 + screenCenterX;
        secondX1 = rightSx1 * focalLength / row1 + screenCenterX;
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
            int tileOffset = (edgeB - edgeA >> 8) - (int) (32 / 8);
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
                // On stages where angleScale is 8, roadImagesB copies repeat outward until the
                // 0..240 column range is filled.
                if (!useFrameImages && angleScale[currentStage] == 8)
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

        if (shaded)
        {
            // depthDelta is taken before clipping, so the marker count follows the unclipped
            // length. Zero segments skips the loop, so there is no division by zero.
            int segments = (depthDelta >> 8) / 100;
            for (int seg = 0; seg < segments; seg += 2)
            {
                int color = 0xFFD2A900;
                // seg = 0 lies at the depth1 end. Each marker is a 10-unit-wide quad drawn as two
                // triangles, on every other segment.
                int midX = ((leftSx0 + leftSx1) * seg + (rightSx0 + rightSx1) * (segments - seg)) / segments >> 1;
                int midH = (hRow0 * seg + hRow1 * (segments - seg)) / segments;
                int midS = (row0 * seg + row1 * (segments - seg)) / segments;
                int midX2 = ((leftSx0 + leftSx1) * (seg + 1) + (rightSx0 + rightSx1) * (segments - seg - 1)) / segments >> 1;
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
}
