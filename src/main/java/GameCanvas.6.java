import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer for the game screen. Every field is static, so all instances share one scene, camera
 * and overlay state.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {
    private static boolean stateInitPending;
    public static int counter;
    static int activeLevel;
    static GameObject[] activeObjects;
    static GameObject player;
    static GameObject[] sprites2;
    static int spriteCount;
    static int flashFrames;
    private static int[][] groundColors;
    private static int[][] groundStops;
    static boolean bonusMode;
    static boolean altGround;
    private static int horizonY;
    /**
     * Camera coordinates are fixed point with 8 fractional bits; the projection code shifts
     * differences right by 8 before dividing by depth.
     */
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int focalLength;
    static int horizonShift;
    static int screenCenterX;
    private static int viewRange;
    static final int[] angleScale;
    private static byte[] packedText;
    static boolean fadingIn;
    private static int clipMargin;
    static int fadeLevel;
    private static int fadeDuration;
    static boolean fadeFromTop;
    private static int overlayState;
    private static boolean menuOpen;
    private static int menuCursor;
    private static int menuHeight;
    private static int menuTop;
    private static int overlayY;
    private static AudioPlayer levelMap;
    private static int overlayFrame;
    private static boolean dustActive;
    private static int[][] dustParticles;
    private static int[] menuOrigin;
    private static int clearColor;
    private static boolean rainActive;
    private static int[][] gridPoints;
    public static Sprite[] fonts;
    private static Sprite2[] sprites;
    private static Sprite2[] effects;
    static int currentStage;
    private static boolean exitRequested;
    static int animFrame;
    private static int[][] groundPalettes;
    private static int[] frameIndex;
    private static int[] pairIndices;
    private static int[] levelValues;
    private static int[][] skyColors;
    private static int[][] skyStops;
    /**
     * Stays null until assigned elsewhere; renderFrame draws straight into it, so it must be set
     * before the first frame.
     */
    public static Graphics screenGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;

    /**
     * Paints one frame in a fixed order, each layer over the last: sky, background layer, ground,
     * objects, stage extras, screen overlay, menu bar, fade bars, flash, exit notice. Drawing uses
     * a 240x320 layout through literals, while the clip resets use screenWidth and screenHeight.
     */
    private static void renderFrame() {
        int width = screenWidth;
        int height = screenHeight;
        // Resets the clip first, because the previous frame may have ended with a narrower clip.
        setClipRect(screenGraphics, 0, 0, width, height);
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
            int baseLevel = 0;
            if (topIndex >= 0) {
                // The sky image height is the total height that the sky gradient stops are scaled
                // against.
                baseLevel = baseOffset = effects[topIndex].frameHeight(0);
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
                if ((obj = sprites2[objIndex]) != null && obj.visible && obj.kind == 0 && obj.spriteId < 0 && (obj.flags & 1) == 0 && obj.shape[2] == 0) {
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
                        int start = skyStops[paletteIndex][band] * baseLevel / 100;
                        int end;
                        int span = (end = skyStops[paletteIndex][band + 1] * baseLevel / 100) - start;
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
                    // baseLevel.
                    canvasGfx.fillRect(0, 0, 240, horizon1 - baseLevel);
                    // With horizon1 300, sky height 100 and skyOffset 20, this gives 200 - (320 -
                    // 200) = 80 rows.
                    int bandHeight = horizon1 - baseLevel - (320 - GameObject.primary.skyOffset * 10);
                    // Only area 79 gets this extra strip, and only when it has positive height,
                    // which also keeps the division below away from zero.
                    if (GameObject.primary.areaId == 79 && horizon1 - baseLevel > 0 && bandHeight > 0) {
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
                            canvasGfx.fillRect(0, horizon1 - baseLevel - 1 - rowIndex, 240, 1);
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
                        canvasGfx.setColor(levelValues[frameIndex[currentStage]]);
                        canvasGfx.fillRect(0, 0, 240, horizonY);
                        effects[topIndex].drawFrame(canvasGfx, 0, 120, horizon1, 0, 0, 0);
                    }
                } else {
                    // The sky image is anchored at x 120, the middle of the 240-pixel width, on
                    // the horizon row.
                    effects[topIndex].drawFrame(canvasGfx, 0, 120, horizon1, 0, 0, 0);
                    canvasGfx.setColor(levelValues[frameIndex[currentStage]]);
                    // horizon1 was copied from horizonY and neither has changed since, so this
                    // fill has zero height.
                    canvasGfx.fillRect(0, horizon1, 240, horizonY - horizon1);
                }
            } else {
                // With no sky effect, a single level colour fills everything above the horizon.
                canvasGfx.setColor(levelValues[frameIndex[currentStage]]);
                canvasGfx.fillRect(0, 0, 240, horizonY);
            }
            if (bottomIndex > 0) {
                // background layer scrolls with the camera, clamped to the screen edges
                int bgX = ((-cameraX & 0xFF) > 128 ? (-cameraX >> 8) + 1 : -cameraX >> 8) * focalLength / 20000 + screenCenterX;
                int bgHalfWidth = effects[bottomIndex].frameWidth(0) / 2;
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
                if ((obj = sprites2[spriteIdx]) != null && obj.visible) {
                    switch (obj.kind) {
                        case 0:
                            startTiming(5);
                            // Kind-0 ground pieces are clipped to below the horizon so they never
                            // paint into the sky.
                            canvasGfx.setClip(0, horizonY, 240, 320);
                            if (obj.spriteId >= 0) {
                                obj.drawSprite(canvasGfx, obj.spriteId, 0);
                            } else if ((obj.flags & 8) != 0) {
                                final GameObject obj2 = obj;
                                // Culling as used here: bounds[1] and bounds[4] are the y extent
                                // and must lie between one unit ahead and viewRange units ahead.
                                // bounds[0] and bounds[3] are the x extent and must lie within
                                // 3000 units (768000 = 3000 << 8) of the camera.
                                if (obj2.bounds[4] - GameCanvas.cameraY >= 256 && obj2.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj2.bounds[3] - GameCanvas.cameraX >= -768000 && obj2.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    // posY is shifted back by halfDepth and restored a few lines
                                    // later. So far depth is taken at the original posY and near
                                    // depth at posY - 2 * halfDepth. Any new exit between the two
                                    // lines would leave the object moved.
                                    obj2.posY -= obj2.halfDepth;
                                    final int left = (obj2.posX - obj2.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj2.posX + obj2.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj2.posY + obj2.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj2.posY - obj2.halfDepth - GameCanvas.cameraY >> 8;
                                    final int height2 = -obj2.posZ + GameCanvas.cameraZ >> 8;
                                    obj2.posY += obj2.halfDepth;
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
                                        final int farY = height2 * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        final int nearY = height2 * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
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
                                final GameObject obj3 = obj;
                                if (obj3.bounds[4] - GameCanvas.cameraY >= 256 && obj3.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj3.bounds[3] - GameCanvas.cameraX >= -768000 && obj3.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    obj3.posY -= obj3.halfDepth;
                                    final int left = (obj3.posX - obj3.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj3.posX + obj3.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj3.posY + obj3.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj3.posY - obj3.halfDepth - GameCanvas.cameraY >> 8;
                                    final int height2 = -obj3.posZ + GameCanvas.cameraZ >> 8;
                                    obj3.posY += obj3.halfDepth;
                                    if (farDepth > 0) {
                                        final int nearDepthSafe = (nearDepth > 0) ? nearDepth : 1;
                                        final int farLeftX = left * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int farRightX = right * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int nearLeftX = left * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int nearRightX = right * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int farY = height2 * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        final int nearY = height2 * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
                                        // Projection at the mean of the far and near depths.
                                        // height 10, focal 200, depths 50 and 150 give 4000 / 200
                                        // = 20 plus horizonShift.
                                        final int midY = (height2 * GameCanvas.focalLength << 1) / (farDepth + nearDepthSafe) + GameCanvas.horizonShift;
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
                                drawObject(obj, 0);
                            }
                            else if ((obj.flags & 0x1) == 0x0) {
                                final GameObject obj4 = obj;
                                final Graphics graphics = canvasGfx;
                                // Flag 4 hides the road surface but not the shadows below, which
                                // are checked separately.
                                if ((obj4.flags & 0x4) == 0x0 && obj4.bounds[4] - GameCanvas.cameraY >= 256 && obj4.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj4.bounds[3] - GameCanvas.cameraX >= -768000 && obj4.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    // shape[0] shifts the far edge sideways, shape[1] splits it,
                                    // and shape[2] raises the far end. All three are whole units
                                    // converted to 8-bit fixed point.
                                    final int offsetX = obj4.shape[0] << 8;
                                    final int spread = obj4.shape[1] << 8;
                                    final int raise = obj4.shape[2] << 8;
                                    obj4.posY -= obj4.halfDepth;
                                    final int y1 = obj4.posX - obj4.halfWidth + offsetX;
                                    final int y2 = obj4.posX + obj4.halfWidth + offsetX;
                                    final int y3 = obj4.posX - obj4.halfWidth;
                                    final int y4 = obj4.posX + obj4.halfWidth;
                                    final int z1 = obj4.posY + obj4.halfDepth;
                                    final int z2 = obj4.posY - obj4.halfDepth;
                                    final int y5 = obj4.posZ + raise;
                                    final int y6 = obj4.posZ;
                                    obj4.posY += obj4.halfDepth;
                                    boolean mirrored;
                                    // Flag 2 selects the mirrored road drawing, and flag 0x40
                                    // clear selects the shaded one.
                                    if ((obj4.flags & 0x2) != 0x0) {
                                        mirrored = true;
                                    }
                                    else {
                                        mirrored = false;
                                    }
                                    boolean shaded;
                                    if ((shaded = (obj4.flags & 0x40) == 0x0)) {
                                        shaded = true;
                                    }
                                    else {
                                        shaded = false;
                                    }
                                    // Zero spread draws one segment. A positive spread draws two
                                    // copies with the far edge moved left and right by spread.
                                    if (spread == 0) {
                                        drawRoadSegment(graphics, y1, y2, y3, y4, z1, z2, y5, y6, mirrored, shaded);
                                    }
                                    else if (spread > 0) {
                                        drawRoadSegment(graphics, y1 - spread, y2 - spread, y3, y4, z1, z2, y5, y6, mirrored, shaded);
                                        drawRoadSegment(graphics, y1 + spread, y2 + spread, y3, y4, z1, z2, y5, y6, mirrored, shaded);
                                    }
                                    else {
                                        // A negative spread narrows the far edge by |spread| on
                                        // each side. It draws two segments whose near edge is cut
                                        // by 2 * |spread|, one on the right and one on the left.
                                        drawRoadSegment(graphics, y1 - spread, y2 + spread, y3, y4 + spread * 2, z1, z2, y5, y6, mirrored, shaded);
                                        drawRoadSegment(graphics, y1 - spread, y2 + spread, y3 - spread * 2, y4, z1, z2, y5, y6, mirrored, shaded);
                                    }
                                }
                                // shadows on both sides of the main object when it is over this segment
                                if (GameObject.receivesShadow(obj) && GameObject.primary.overlaps(obj)) {
                                    // When the stage's angleScale is 15, each shadow is drawn only
                                    // if the point 80 units (20480) to that side lies inside this
                                    // segment's bounds.
                                    if (GameCanvas.angleScale[GameCanvas.currentStage] != 15 || GameObject.containsPoint(GameObject.primary.posX - 20480, GameObject.primary.posY, obj.bounds)) {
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
                                    if (GameCanvas.angleScale[GameCanvas.currentStage] != 15 || GameObject.containsPoint(GameObject.primary.posX + 20480, GameObject.primary.posY, obj.bounds)) {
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
                                final GameObject obj5 = obj;
                                final Graphics graphics2 = canvasGfx;
                                if (obj5.bounds[4] - GameCanvas.cameraY >= 256 && obj5.bounds[1] - GameCanvas.cameraY <= GameCanvas.viewRange << 8 && obj5.bounds[3] - GameCanvas.cameraX >= -768000 && obj5.bounds[0] - GameCanvas.cameraX <= 768000) {
                                    obj5.posY -= obj5.halfDepth;
                                    final int left = (obj5.posX - obj5.halfWidth - GameCanvas.cameraX >> 8);
                                    final int right = (obj5.posX + obj5.halfWidth - GameCanvas.cameraX >> 8);
                                    final int farDepth = (obj5.posY + obj5.halfDepth - GameCanvas.cameraY >> 8);
                                    final int nearDepth = obj5.posY - obj5.halfDepth - GameCanvas.cameraY >> 8;
                                    final int height2 = -obj5.posZ + GameCanvas.cameraZ >> 8;
                                    obj5.posY += obj5.halfDepth;
                                    if (farDepth > 0) {
                                        final int nearDepthSafe = (nearDepth > 0) ? nearDepth : 1;
                                        final int farLeftX = left * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int farRightX = right * GameCanvas.focalLength / farDepth + GameCanvas.screenCenterX;
                                        final int nearLeftX = left * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int nearRightX = right * GameCanvas.focalLength / nearDepthSafe + GameCanvas.screenCenterX;
                                        final int farY = height2 * GameCanvas.focalLength / farDepth + GameCanvas.horizonShift;
                                        int nearY = height2 * GameCanvas.focalLength / nearDepthSafe + GameCanvas.horizonShift;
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
                                                        drawClippedRegion(graphics2, null, 0, 0, ((Image)null).getWidth(), 2, 0, leftEdge >> 8, row, 20);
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
                screenGraphics.setColor(clearColor);
                for (int particle = 0; particle < dustParticles.length; ++particle) {
                    // Passing 64 - angle as the cosine treats 64 as a quarter turn. The >> 8
                    // expects entries scaled by 256. Each particle is a radial line from radius
                    // 120 out to 120 plus its length, around menuOrigin.
                    final int cos = sinTable(64 - dustParticles[particle][0]);
                    final int sin = sinTable(dustParticles[particle][0]);
                    drawLine(menuOrigin[0] + (sin * 120 >> 8), menuOrigin[1] - (cos * 120 >> 8), menuOrigin[0] + ((120 + dustParticles[particle][1]) * sin >> 8), menuOrigin[1] - ((120 + dustParticles[particle][1]) * cos >> 8));
                }
            }
            if (rainActive) {
                screenGraphics.setColor(16756539);
                // Each grid point is a 2x2 dot.
                for (int point = 0; point < gridPoints.length; ++point) {
                    fillRect(canvasGfx, gridPoints[point][0], gridPoints[point][1], 2, 2);
                }
            }
            // The screen overlay goes on top of the world but under the menu bar, fade bars and
            // flash.
            paintScreen(canvasGfx);
            if (menuOpen) {
                switch (overlayState) {
                    case 1: {
                        final int frameCount = GameObject.animations[15].frameCount(overlayFrame);
                        // The animation's x is menuTop plus half of menuHeight. For example,
                        // menuTop 40 and menuHeight 60 give 70.
                        GameObject.animations[15].draw(overlayFrame, GameCanvas.animFrame % frameCount, 256, 256, GameCanvas.menuTop + (GameCanvas.menuHeight << 1) / 4, GameCanvas.overlayY, 0, 0);
                        break;
                    }
                    case 5: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.menuTop + (GameCanvas.menuHeight << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.menuTop - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        // The bar fill is clipped to menuCursor / menuHeight of 120 pixels. Cursor
                        // 30 of 60 shows 60 pixels. The full clip is restored afterwards so the
                        // fade bars below are not cut.
                        canvasGfx.setClip(GameCanvas.menuTop - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.menuCursor / (float)GameCanvas.menuHeight * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.menuTop - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
                        setClipRect(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 7: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.menuTop + (GameCanvas.menuHeight << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.menuTop - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        canvasGfx.setClip(GameCanvas.menuTop - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.menuCursor / (float)GameCanvas.menuHeight * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.menuTop - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
                        setClipRect(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 8: {
                        GameObject.animations[15].draw(0, GameCanvas.animFrame % 6, 256, 256, GameCanvas.menuTop + (GameCanvas.menuHeight << 1) / 4, GameCanvas.overlayY, 0, 0);
                        sprites[68].drawFrame(canvasGfx, 1, GameCanvas.menuTop - 10, 15 + GameCanvas.overlayY + 8, 0, 0, 0);
                        canvasGfx.setClip(GameCanvas.menuTop - 10 + 2, GameCanvas.overlayY + 15 + 1, (int)(GameCanvas.menuCursor / (float)GameCanvas.menuHeight * 120.0f), 20);
                        sprites[68].drawFrame(canvasGfx, 0, GameCanvas.menuTop - 10 + 3, 15 + GameCanvas.overlayY + 3 + 8, 0, 0, 0);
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
            final String string2 = getString2(40);
            final StringBuffer sb = new StringBuffer();
            // Anchor 17 is TOP | HCENTER, so the text is centred on x 120 with its top at row 285.
            fonts[2].drawString(screenGraphics, sb.append(string2).append(".").toString(), 120, 285, 17, true);
        }
    }

}
