import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet of the game, read from one archive entry: frames cut from a PNG sheet, animations
 * as frame lists, palettes as colour multipliers, and a bitmap font's text API (fonts are sprites
 * whose frame c - 32 is the glyph of character c).
 *
 * Entry layout (little-endian): u16 frameCount; frameCount x {u16 x, y, w, h; s16 ox, oy} (the
 * frame's rectangle in the sheet and its top-left corner relative to the draw point); u8 animCount;
 * animCount x {u8 n; n x u8 frame}; u8 paletteCount; paletteCount x u32 0xRRGGBB (each sheet
 * pixel's colour is multiplied by it; a missing palette keeps the sheet's colours); u8 valueCount;
 * valueCount x s32; u32 pngLength; the PNG sheet. An empty entry is a sprite without frames.
 */
public class Sprite {
    /** Width of the widest line of the last measured text. */
    static int textWidth;
    /** Height of the last measured text. */
    static int textHeight;
    /** Shared sprite cache, released when a level is cleared. */
    static Object animTable;

    /** Archive segment id. */
    int id;
    /** Raw entry bytes, dropped once the images are built. */
    byte[] rawFrames;
    /** Raw palette data, dropped once decoded (the palettes live in tints). */
    int[] rawPalette;
    /** Frame widths. */
    short[] widthData;
    /** Frame heights. */
    short[] heightData;
    /** Frame images of the current palette; null until built. */
    Image[] image;

    /** The PNG sheet all frames are cut from. */
    private Image sheet;
    /** Frame rectangles in the sheet: x, y per frame. */
    private short[] frameSheetX;
    private short[] frameSheetY;
    /** Offset of each frame's top-left corner from the draw point. */
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    /** Frame indices of each animation. */
    private short[][] animFrames;
    /** Colour multiplier of each palette. */
    private int[] tints = new int[0];
    /** Numeric values stored with the sprite. */
    private int[] values;
    /** Frame images per palette. */
    private Image[][] frames;
    /** Current palette. */
    private int palette;
    /** Keep the built images. */
    private boolean persistent;
    /** Advance width of each character code. */
    private short[] charWidths;
    /** Width of the last layoutText call, used to re-wrap when drawText gets stale lines. */
    private int lastWidth = Integer.MAX_VALUE;

    Sprite() {
    }

    // ---- loading and palettes ----

    private static int u16(byte[] d, int p) {
        // Little-endian: the low byte comes first, so bytes 0x34, 0x12 give 0x1234.
        return d[p] & 0xFF | (d[p + 1] & 0xFF) << 8;
    }

    private static int s32(byte[] d, int p) {
        // The high half shifted by 16 lands in the sign bit, so bytes FF FF FF FF give -1 and no
        // extra sign handling is needed.
        return u16(d, p) | u16(d, p + 2) << 16;
    }

    /** Parses the entry (layout in the class comment) starting at offset. */
    void load(byte[] data, int offset) {
        rawFrames = data;
        // Without room for the frame count the sprite has no frames; the other tables stay null,
        // which offset() and getValue() handle.
        if (data == null || data.length - offset < 2) {
            widthData = heightData = new short[0];
            return;
        }
        int p = offset;
        int n = u16(data, p);
        p += 2;
        frameSheetX = new short[n];
        frameSheetY = new short[n];
        widthData = new short[n];
        heightData = new short[n];
        frameOffsetX = new short[n];
        frameOffsetY = new short[n];
        // Each frame record is 12 bytes: six 16-bit fields.
        for (int f = 0; f < n; f++, p += 12) {
            frameSheetX[f] = (short) u16(data, p);
            frameSheetY[f] = (short) u16(data, p + 2);
            widthData[f] = (short) u16(data, p + 4);
            heightData[f] = (short) u16(data, p + 6);
            // Read as u16 and cast to short, so 0xFFFE becomes -2; this is how the signed offsets
            // are decoded.
            frameOffsetX[f] = (short) u16(data, p + 8);
            frameOffsetY[f] = (short) u16(data, p + 10);
        }
        // Counts and frame indices are single unsigned bytes, so each is at most 255.
        animFrames = new short[data[p++] & 0xFF][];
        for (int a = 0; a < animFrames.length; a++) {
            animFrames[a] = new short[data[p++] & 0xFF];
            for (int i = 0; i < animFrames[a].length; i++) {
                animFrames[a][i] = (short) (data[p++] & 0xFF);
            }
        }
        tints = new int[data[p++] & 0xFF];
        for (int i = 0; i < tints.length; i++, p += 4) {
            // Only the RGB part of the multiplier is used; the top byte is dropped.
            tints[i] = s32(data, p) & 0xFFFFFF;
        }
        values = new int[data[p++] & 0xFF];
        for (int i = 0; i < values.length; i++, p += 4) {
            values[i] = s32(data, p);
        }
        int pngLength = s32(data, p);
        // With a zero length no sheet is made, and createPalette then leaves every frame image
        // null.
        if (pngLength > 0) {
            sheet = Image.createImage(data, p + 4, pngLength);
        }
    }

    /** Builds the frame images of palette p (the other arguments are not used). */
    void createPalette(int p, int first, int last, int copy) {
        if (p < 0) {
            return;
        }
        // The table grows to exactly p + 1 and keeps the palettes already built; length 2 and p =
        // 4 give length 5 with slots 2..4 empty.
        if (frames == null || p >= frames.length) {
            Image[][] grown = new Image[p + 1][];
            if (frames != null) {
                System.arraycopy(frames, 0, grown, 0, frames.length);
            }
            frames = grown;
        }
        // Each palette is built once; later calls only re-point image.
        if (frames[p] == null) {
            int n = widthData.length;
            Image[] images = new Image[n];
            // A palette beyond the stored ones acts as white, which keeps the sheet's colours.
            int tint = p < tints.length ? tints[p] : 0xFFFFFF;
            for (int f = 0; f < n && sheet != null; f++) {
                int w = widthData[f];
                int h = heightData[f];
                // Frames of zero size get no image, since MIDP cannot create an empty one.
                if (w <= 0 || h <= 0) {
                    continue;
                }
                // Multiplying by white changes nothing, so the region is copied straight from the
                // sheet.
                if (tint == 0xFFFFFF) {
                    images[f] = Image.createImage(sheet, frameSheetX[f], frameSheetY[f], w, h, 0);
                    continue;
                }
                // Each channel is scaled by multiplier/255 and alpha is kept; red 200 with a red
                // multiplier of 128 gives 200 * 128 / 255 = 100.
                int[] rgb = new int[w * h];
                sheet.getRGB(rgb, 0, w, frameSheetX[f], frameSheetY[f], w, h);
                for (int i = 0; i < rgb.length; i++) {
                    int c = rgb[i];
                    rgb[i] = c & 0xFF000000
                            | ((c >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255) << 16
                            | ((c >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255) << 8
                            | (c & 0xFF) * (tint & 0xFF) / 255;
                }
                // processAlpha true keeps the sheet's transparency.
                images[f] = Image.createRGBImage(rgb, w, h, true);
            }
            frames[p] = images;
        }
        // Building any other palette leaves the one used for drawing unchanged.
        if (p == palette) {
            image = frames[p];
        }
    }

    /** Builds palette i. */
    void compilePart(int i) {
        createPalette(i, 0, -1, -1);
    }

    /** Builds palette i so getPixels works. */
    void decodePixels(int i) {
        createPalette(i, 0, -1, -1);
    }

    /** Builds the current palette. */
    void build() {
        createPalette(palette, 0, -1, -1);
    }

    /** Same as build (frame images are cached as a whole). */
    void cacheFrame(int frame) {
        build();
    }

    /** Called once per palette position by loadSprite; createPalette gets the index itself. */
    void nextPalette() {
    }

    /** Keeps the built images cached. */
    void setPersistent(boolean value) {
        persistent = value;
    }

    /** Drops the raw entry bytes once the images are built. */
    void finishBuild() {
        rawFrames = null;
        rawPalette = null;
    }

    /** Extra palette data of the model code: palettes are colour multipliers here, so unused. */
    void setPart(int index, byte[] data) {
    }

    /** Number of palettes (at least 1). */
    int partCount() {
        // A sprite without palettes still has palette 0, the sheet's own colours.
        return tints.length > 0 ? tints.length : 1;
    }

    /** Selects the palette used for drawing (for fonts: the text colour), building it if needed. */
    void setPalette(int p) {
        // palette is set first so createPalette points image at the new frames.
        palette = p;
        createPalette(p, 0, -1, -1);
    }

    /** The i-th numeric value stored with the sprite, 0 if there is none. */
    int getValue(int i) {
        return values != null && i >= 0 && i < values.length ? values[i] : 0;
    }

    // ---- frames ----

    /** Image of frame f in the current palette, or null. */
    private Image frameImage(int f) {
        // Images are built lazily on first use.
        if (image == null) {
            build();
        }
        return image != null && f >= 0 && f < image.length ? image[f] : null;
    }

    /** Number of frames. */
    int getFrameCount() {
        return widthData == null ? 0 : widthData.length;
    }

    /** Width of frame f in px. */
    int getFrameWidth(int f) {
        return widthData != null && f >= 0 && f < widthData.length ? widthData[f] & 0xFFFF : 0;
    }

    /** Height of frame f in px. */
    int getFrameHeight(int f) {
        return heightData != null && f >= 0 && f < heightData.length ? heightData[f] & 0xFFFF : 0;
    }

    /** ARGB pixels of frame f in the current palette (empty if the frame has no image). */
    int[] getPixels(int f) {
        Image img = frameImage(f);
        if (img == null) {
            return new int[0];
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /**
     * Draws frame f with its top-left corner at (x, y) plus the frame's offset; the low three bits
     * of flags are a MIDP sprite transform.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        Image img = frameImage(f);
        if (g == null || img == null) {
            return;
        }
        // The frame offset is added as stored, whatever the transform.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flags & 7,
                x + offset(frameOffsetX, f), y + offset(frameOffsetY, f), Graphics.TOP | Graphics.LEFT);
    }

    private static int offset(short[] table, int f) {
        return table != null && f >= 0 && f < table.length ? table[f] : 0;
    }

    /** Number of frames of animation anim (at least 1, so it can be used with %). */
    int frameCount(int anim) {
        int n = animFrames != null && anim >= 0 && anim < animFrames.length
                ? animFrames[anim].length : getFrameCount();
        // Never 0, so step % frameCount cannot divide by zero.
        return n > 0 ? n : 1;
    }

    /** Frame index of step i of animation anim (the frame i itself if there is no such animation). */
    private int animFrame(int anim, int i) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return i;
        }
        short[] steps = animFrames[anim];
        // The double modulo keeps negative steps in range: i = -1 with 4 steps gives (-1 + 4) % 4
        // = 3.
        return steps[(i % steps.length + steps.length) % steps.length];
    }

    /** Draws step i of animation anim with its origin at (x, y). */
    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, animFrame(anim, i), x, y, flags, unused1, unused2);
    }

    /**
     * Draws step i of animation anim into the screen Graphics, scaled by scaleX/scaleY (8.8,
     * 256 = 1.0), with MIDP sprite transform t.
     */
    void draw(int anim, int i, int scaleX, int scaleY, int x, int y, int t, int unused) {
        Graphics g = GameCanvas.screenGraphics;
        int f = animFrame(anim, i);
        // At scale 1.0 drawRegion applies the transform itself.
        if (scaleX == 256 && scaleY == 256) {
            drawFrame(g, f, x, y, t, 0, 0);
            return;
        }
        Image img = frameImage(f);
        if (g == null || img == null || scaleX <= 0 || scaleY <= 0) {
            return;
        }
        int sw = img.getWidth();
        int sh = img.getHeight();
        int[] src = getPixels(f);
        if ((t & 7) != 0) {
            // For transforms 4..7 width and height swap, so sw and sh describe the transformed
            // image that is scaled next.
            if ((t & 4) != 0) {
                int tmp = sw;
                sw = sh;
                sh = tmp;
            }
            src = transformRgb(src, sw, sh, t & 7);
        }
        // 8.8 scale: a 32 px frame at scaleX = 384 (1.5) becomes 48 px.
        int dw = sw * scaleX >> 8;
        int dh = sh * scaleY >> 8;
        if (dw <= 0 || dh <= 0) {
            return;
        }
        int[] dst = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            // Nearest-neighbour sampling: with sh = 32 and dh = 48, row dy = 47 reads source row
            // 31.
            int row = (dy * sh / dh) * sw;
            for (int dx = 0; dx < dw; dx++) {
                dst[dy * dw + dx] = src[row + dx * sw / dw];
            }
        }
        // The frame offset is scaled along with the image.
        int px = x + (offset(frameOffsetX, f) * scaleX >> 8);
        int py = y + (offset(frameOffsetY, f) * scaleY >> 8);
        // The emulator's drawRGB does not clip to the screen, so only the visible part is drawn.
        int left = px < 0 ? -px : 0;
        int top = py < 0 ? -py : 0;
        // With px = -10 and dw = 48 on a 240 px screen, left = 10 and w = 38, so only the visible
        // columns are passed.
        int w = Math.min(dw, GameCanvas.screenWidth - px) - left;
        int h = Math.min(dh, GameCanvas.screenHeight - py) - top;
        if (w > 0 && h > 0) {
            // The start index skips the hidden rows and columns; the scan length stays dw.
            g.drawRGB(dst, top * dw + left, dw, px + left, py + top, w, h, true);
        }
    }

    /**
     * Fills the screen quad (x0,y0)..(x3,y3) with the colour of frame m's centre pixel (a flat
     * stand-in for texture mapping).
     */
    void drawQuad(int m, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
            int unused1, int unused2, int visiblePermille) {
        Graphics g = GameCanvas.screenGraphics;
        int[] rgb = getPixels(m);
        if (g == null || rgb.length == 0) {
            return;
        }
        // The middle element of the pixel array is taken, with its alpha dropped.
        g.setColor(rgb[rgb.length / 2] & 0xFFFFFF);
        // The quad is split along the diagonal from corner 0 to corner 2.
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x0, y0, x2, y2, x3, y3);
    }

    /**
     * Returns rgb (w x h after the transform, packed) with MIDP sprite transform t (0..7)
     * applied. For t with bit 2 set (4..7) the source is h wide and w high.
     */
    static int[] transformRgb(int[] rgb, int w, int h, int t) {
        int[] out = new int[w * h];
        // The loops walk the source, whose sides are swapped for transforms 4..7.
        int sw = (t & 4) != 0 ? h : w;
        int sh = (t & 4) != 0 ? w : h;
        for (int sy = 0; sy < sh; sy++) {
            for (int sx = 0; sx < sw; sx++) {
                int dx;
                int dy;
                switch (t) {
                case 1: // TRANS_MIRROR_ROT180
                    dx = sx;
                    dy = sh - 1 - sy;
                    break;
                case 2: // TRANS_MIRROR
                    dx = sw - 1 - sx;
                    dy = sy;
                    break;
                case 3: // TRANS_ROT180
                    dx = sw - 1 - sx;
                    dy = sh - 1 - sy;
                    break;
                case 4: // TRANS_MIRROR_ROT270
                    dx = sy;
                    dy = sx;
                    break;
                case 5: // TRANS_ROT90
                    dx = sh - 1 - sy;
                    dy = sx;
                    break;
                case 6: // TRANS_ROT270
                    dx = sy;
                    dy = sw - 1 - sx;
                    break;
                case 7: // TRANS_MIRROR_ROT90
                    dx = sh - 1 - sy;
                    dy = sw - 1 - sx;
                    break;
                default: // TRANS_NONE
                    dx = sx;
                    dy = sy;
                    break;
                }
                // Rows are packed with the output width w; for TRANS_MIRROR source column 0 goes
                // to column sw - 1.
                out[dy * w + dx] = rgb[sy * sw + sx];
            }
        }
        return out;
    }

    // ---- text ----

    /** Sets the advance width table, indexed by character code. */
    void setCharWidths(short[] widths) {
        charWidths = widths;
    }

    /** Glyph frame of character c ('?' for characters the font lacks). */
    private int glyph(char c) {
        int f = c - 32;
        // Characters below space or past the last glyph fall back to '?'; if the font has no such
        // frame either, nothing is drawn and the width is 0.
        return f >= 0 && f < getFrameCount() ? f : '?' - 32;
    }

    private int charWidth(char c) {
        // Codes past the end of the table use the glyph's frame width.
        if (charWidths != null && c < charWidths.length) {
            return charWidths[c];
        }
        return getFrameWidth(glyph(c));
    }

    /** Height of a text line in px (the glyph height). */
    int getLineHeight() {
        // Frame 0 is the space glyph, so all lines share its height.
        return getFrameHeight(0);
    }

    /** Extra px between wrapped lines. */
    int getLineSpacing() {
        return 1;
    }

    /**
     * Word-wraps text to lines no wider than maxWidth px, honouring '\n'. Result: [0] = line
     * count; for line i, [1 + 3i] = start index, [2 + 3i] = width, [3 + 3i] = end index.
     */
    short[] layoutText(String text, int maxWidth, boolean unused) {
        lastWidth = maxWidth;
        return layout(text, maxWidth);
    }

    private short[] layout(String text, int maxWidth) {
        if (text == null) {
            text = "";
        }
        int len = text.length();
        // Room for four lines at first; the array doubles when more are needed.
        short[] out = new short[1 + 3 * 4];
        int count = 0;
        int pos = 0;
        while (true) {
            int i = pos;
            int width = 0;
            int lastSpace = -1;
            int widthAtSpace = 0;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\n') {
                    break;
                }
                int cw = charWidth(c);
                // i > pos keeps at least one character per line, so a glyph wider than maxWidth
                // cannot stall the loop.
                if (width + cw > maxWidth && i > pos) {
                    // The line is cut back to its last space, whose width is not counted; a space
                    // at the line start does not count, so the line is never left empty.
                    if (c != ' ' && lastSpace > pos) {
                        i = lastSpace;
                        width = widthAtSpace;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                    widthAtSpace = width;
                }
                width += cw;
                i++;
            }
            if (1 + 3 * (count + 1) > out.length) {
                short[] grown = new short[out.length * 2];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            // Start, width and end are stored as shorts, so they hold values up to 32767.
            out[1 + 3 * count] = (short) pos;
            out[2 + 3 * count] = (short) width;
            out[3 + 3 * count] = (short) i;
            count++;
            // Empty text still yields one line of width 0; a trailing '\n' adds an empty last
            // line.
            if (i >= len) {
                break;
            }
            char c = text.charAt(i);
            // A '\n' or space at the break is skipped; any other character starts the next line.
            pos = c == '\n' || c == ' ' ? i + 1 : i;
        }
        out[0] = (short) count;
        return out;
    }

    /** Returns text with '\n' at the line breaks of a wrap to maxWidth px. */
    String wrap(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        short[] lines = layout(text, maxWidth);
        // The capacity allows one '\n' per line.
        StringBuffer sb = new StringBuffer(text.length() + lines[0]);
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(text.substring(lines[1 + 3 * i], lines[3 + 3 * i]));
        }
        return sb.toString();
    }

    /** Measures text ('\n' starts a line) into textWidth and textHeight. */
    void measureText(String text, Object unused) {
        // With an unlimited width only '\n' breaks lines.
        short[] lines = layout(text, Integer.MAX_VALUE);
        int widest = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (lines[2 + 3 * i] > widest) {
                widest = lines[2 + 3 * i];
            }
        }
        textWidth = widest;
        // Spacing lies only between lines: three lines of height 10 give 3 * 11 - 1 = 32.
        textHeight = lines[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
    }

    /** Draws text ('\n' starts a line) at (x, y) with a Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean unused) {
        if (text == null) {
            return;
        }
        // 999 lines is a limit no text reaches.
        drawText(g, text, layout(text, Integer.MAX_VALUE), x, y, 0, 999, anchor, -1);
    }

    /** Draws text.substring(start, end) at (x, y) with a Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        if (text == null) {
            return;
        }
        // start is clamped to 0..length, and end to start..length.
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        drawString(g, text.substring(start, end), x, y, anchor, true);
    }

    /**
     * Draws at most max lines of a layoutText result, from line first, as one block placed at
     * (x, y) with a Graphics anchor; each line is aligned by the horizontal part of the anchor.
     * Lines that do not belong to text (null or stale) are replaced by a new wrap at the width of
     * the last layoutText call.
     */
    void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int max, int anchor,
            int unused) {
        if (g == null || text == null) {
            return;
        }
        // lines[3 * count] is the end index of the last line; it must equal the text length for
        // the lines to belong to text.
        if (lines == null || lines.length < 1 || lines[0] < 1 || lines.length < 1 + 3 * lines[0]
                || lines[3 * lines[0]] != text.length()) {
            lines = layout(text, lastWidth);
        }
        if (first < 0) {
            first = 0;
        }
        // A first line past the end or max below 1 draws nothing.
        int count = Math.min(lines[0] - first, max);
        if (count <= 0) {
            return;
        }
        int pitch = getLineHeight() + getLineSpacing();
        int blockHeight = count * pitch - getLineSpacing();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - blockHeight;
        }
        for (int n = 0; n < count; n++) {
            int line = first + n;
            int width = lines[2 + 3 * line];
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx = x - width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x - width;
            }
            int end = Math.min(lines[3 + 3 * line], text.length());
            for (int i = Math.max(0, lines[1 + 3 * line]); i < end; i++) {
                char c = text.charAt(i);
                drawFrame(g, glyph(c), lx, top + n * pitch, 0, 0, 0);
                lx += charWidth(c);
            }
        }
    }
}
