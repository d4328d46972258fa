import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet of the game: frame images per palette, animations, and a bitmap font's text
 * API (fonts are sprites too). Reading the archive format is not written yet, so a loaded sprite
 * has no frames and draws nothing; text is drawn with the MIDP default font, measured with the
 * shared glyph width table when one is set.
 */
public class Sprite {
    /** Width of the widest line of the last measured text. */
    static int textWidth;
    /** Height of the last measured text. */
    static int textHeight;
    /** Same as textHeight. */
    static int defaultResult;
    /** Shared sprite cache, released when a level is cleared. */
    static Object animTable;

    /** Text colours of palettes 0..4 while text is drawn with the default font. */
    private static final int[] TEXT_COLORS = { 0xFFFFFF, 0xB0B0B0, 0x808080, 0xFFD040, 0x80C0FF };

    /** Archive segment id. */
    int id;
    /** Raw frame data (the loaded segment), dropped once decoded. */
    byte[] rawFrames;
    /** Raw palette data, dropped once decoded. */
    int[] rawPalette;
    /** Module widths. */
    short[] widthData;
    /** Module heights. */
    short[] heightData;
    /** Frame images of the current palette; null until built. */
    Image[] image;

    /** Offset of the segment in rawFrames. */
    private int rawOffset;
    /** Frame images per palette. */
    private Image[][] frames;
    /** Offset of each frame's top-left corner from the frame origin. */
    private short[] frameX;
    private short[] frameY;
    /** Frame indices of each animation. */
    private short[][] animFrames;
    /** Numeric values stored with the sprite. */
    private int[] values;
    /** Extra palette data installed by setPart. */
    private byte[][] parts;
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

    /** Takes the sprite's archive segment (parsed by a later version). */
    void load(byte[] data, int offset) {
        rawFrames = data;
        rawOffset = offset;
    }

    /** Makes sure palette slot p exists; building its images needs the archive format. */
    void createPalette(int p, int first, int last, int copy) {
        if (p < 0) {
            return;
        }
        if (frames == null) {
            frames = new Image[p + 1][];
        } else if (p >= frames.length) {
            Image[][] grown = new Image[p + 1][];
            System.arraycopy(frames, 0, grown, 0, frames.length);
            frames = grown;
        }
        if (p == palette) {
            image = frames[p];
        }
    }

    /** Same as createPalette. */
    void setPartBounds(int p, int first, int last, int copy) {
        createPalette(p, first, last, copy);
    }

    /** Builds palette i. */
    void compilePart(int i) {
        createPalette(i, 0, -1, -1);
    }

    /** Decodes palette i so getPixels works. */
    void decodePixels(int i) {
        createPalette(i, 0, -1, -1);
    }

    /** Builds the current palette. */
    void build() {
        createPalette(palette, 0, -1, -1);
    }

    /** Same as build. */
    void buildImages() {
        build();
    }

    /** Same as build. */
    void preloadFrames() {
        build();
    }

    /** Same as build. */
    void prepareScale() {
        build();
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

    /** Drops the raw data once the images are built. */
    void finishBuild() {
        rawFrames = null;
        rawPalette = null;
    }

    /** Same as finishBuild. */
    void finishCaching() {
        finishBuild();
    }

    /** Installs extra palette data. */
    void setPart(int index, byte[] data) {
        if (index < 0) {
            return;
        }
        if (parts == null || index >= parts.length) {
            byte[][] grown = new byte[index + 1][];
            if (parts != null) {
                System.arraycopy(parts, 0, grown, 0, parts.length);
            }
            parts = grown;
        }
        parts[index] = data;
    }

    /** Number of palettes. */
    int partCount() {
        return frames == null ? 0 : frames.length;
    }

    /** Selects the palette used for drawing (for fonts: the text colour set). */
    void setPalette(int p) {
        palette = p;
        image = frames != null && p >= 0 && p < frames.length ? frames[p] : null;
    }

    /** Same as setPalette. */
    void setState(int p) {
        setPalette(p);
    }

    /** Same as setPalette. */
    void setFrame(int p) {
        setPalette(p);
    }

    /** Same as setPalette. */
    void setVariant(int p) {
        setPalette(p);
    }

    /** Same as setPalette. */
    void setLoopMode(int p) {
        setPalette(p);
    }

    /** Same as setPalette. */
    void setStateIndex(int p) {
        setPalette(p);
    }

    /** Same as setPalette. */
    void selectPalette(int p) {
        setPalette(p);
    }

    /** The i-th numeric value stored with the sprite, 0 if there is none. */
    int getValue(int i) {
        return values != null && i >= 0 && i < values.length ? values[i] : 0;
    }

    // ---- frames ----

    /** Image of frame f in the current palette, or null. */
    private Image frameImage(int f) {
        return image != null && f >= 0 && f < image.length ? image[f] : null;
    }

    /** Number of frames. */
    int getFrameCount() {
        if (image != null) {
            return image.length;
        }
        return widthData == null ? 0 : widthData.length;
    }

    /** Width of frame f in px. */
    int getFrameWidth(int f) {
        Image img = frameImage(f);
        if (img != null) {
            return img.getWidth();
        }
        return widthData != null && f >= 0 && f < widthData.length ? widthData[f] & 0xFFFF : 0;
    }

    /** Same as getFrameWidth. */
    int frameWidth(int f) {
        return getFrameWidth(f);
    }

    /** Same as getFrameWidth. */
    int getWidth(int f) {
        return getFrameWidth(f);
    }

    /** Height of frame f in px. */
    int getFrameHeight(int f) {
        Image img = frameImage(f);
        if (img != null) {
            return img.getHeight();
        }
        return heightData != null && f >= 0 && f < heightData.length ? heightData[f] & 0xFFFF : 0;
    }

    /** Same as getFrameHeight. */
    int frameHeight(int f) {
        return getFrameHeight(f);
    }

    /** Same as getFrameHeight. */
    int getHeight(int f) {
        return getFrameHeight(f);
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
     * Draws frame f with its origin at (x, y); the low three bits of flags are a MIDP sprite
     * transform.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        Image img = frameImage(f);
        if (g == null || img == null) {
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flags & 7,
                x + offset(frameX, f), y + offset(frameY, f), Graphics.TOP | Graphics.LEFT);
    }

    /** Same as drawFrame. */
    void paint(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, f, x, y, flags, unused1, unused2);
    }

    /** Same as drawFrame. */
    void drawSprite(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, f, x, y, flags, unused1, unused2);
    }

    private static int offset(short[] table, int f) {
        return table != null && f >= 0 && f < table.length ? table[f] : 0;
    }

    /** Number of frames of animation anim (at least 1, so it can be used with %). */
    int frameCount(int anim) {
        int n = animFrames != null && anim >= 0 && anim < animFrames.length && animFrames[anim] != null
                ? animFrames[anim].length : getFrameCount();
        return n > 0 ? n : 1;
    }

    /** Frame index of step i of animation anim (the frame i itself if there are no animations). */
    private int animFrame(int anim, int i) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim] == null
                || animFrames[anim].length == 0) {
            return i;
        }
        short[] steps = animFrames[anim];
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
            if ((t & 4) != 0) {
                int tmp = sw;
                sw = sh;
                sh = tmp;
            }
            src = transformRgb(src, sw, sh, t & 7);
        }
        int dw = sw * scaleX >> 8;
        int dh = sh * scaleY >> 8;
        if (dw <= 0 || dh <= 0) {
            return;
        }
        int[] dst = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            int row = (dy * sh / dh) * sw;
            for (int dx = 0; dx < dw; dx++) {
                dst[dy * dw + dx] = src[row + dx * sw / dw];
            }
        }
        g.drawRGB(dst, 0, dw, x + (offset(frameX, f) * scaleX >> 8), y + (offset(frameY, f) * scaleY >> 8),
                dw, dh, true);
    }

    /** Draws module m mapped onto a screen quad; texture mapping needs the archive format. */
    void drawQuad(int m, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
            int unused1, int unused2, int visiblePermille) {
    }

    /**
     * Returns rgb (w x h after the transform, packed) with MIDP sprite transform t (0..7)
     * applied. For t with bit 2 set (4..7) the source is h wide and w high.
     */
    static int[] transformRgb(int[] rgb, int w, int h, int t) {
        int[] out = new int[w * h];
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

    private int charWidth(char c) {
        if (charWidths != null && c < charWidths.length) {
            return charWidths[c];
        }
        return Font.getDefaultFont().charWidth(c);
    }

    /** Height of a text line in px. */
    int getLineHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /** Same as getLineHeight. */
    int getFontHeight() {
        return getLineHeight();
    }

    /** Same as getLineHeight. */
    int getHeight() {
        return getLineHeight();
    }

    /** Same as getLineHeight. */
    int getRowHeight() {
        return getLineHeight();
    }

    /** Extra px between wrapped lines. */
    int getLineSpacing() {
        return 0;
    }

    /**
     * Word-wraps text to lines no wider than maxWidth px, honouring '\n'. Result: [0] = line
     * count; for line i, [1 + 3i] = start index, [2 + 3i] = width, [3 + 3i] = end index.
     */
    short[] layoutText(String text, int maxWidth, boolean unused) {
        lastWidth = maxWidth;
        return layout(text, maxWidth);
    }

    /** Same as layoutText. */
    short[] wrapText(String text, int maxWidth, boolean unused) {
        return layoutText(text, maxWidth, unused);
    }

    private short[] layout(String text, int maxWidth) {
        if (text == null) {
            text = "";
        }
        int len = text.length();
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
                if (width + cw > maxWidth && i > pos) {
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
            out[1 + 3 * count] = (short) pos;
            out[2 + 3 * count] = (short) width;
            out[3 + 3 * count] = (short) i;
            count++;
            if (i >= len) {
                break;
            }
            char c = text.charAt(i);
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
        StringBuffer sb = new StringBuffer(text.length() + lines[0]);
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(text.substring(lines[1 + 3 * i], lines[3 + 3 * i]));
        }
        return sb.toString();
    }

    /** Same as wrap. */
    String wrapText(String text, int maxWidth) {
        return wrap(text, maxWidth);
    }

    /** Measures text ('\n' starts a line) into textWidth and textHeight (= defaultResult). */
    void measureText(String text, Object unused) {
        short[] lines = layout(text, Integer.MAX_VALUE);
        int widest = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (lines[2 + 3 * i] > widest) {
                widest = lines[2 + 3 * i];
            }
        }
        textWidth = widest;
        textHeight = lines[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
        defaultResult = textHeight;
    }

    /** Same as measureText. */
    void prepareText(String text, Object unused) {
        measureText(text, unused);
    }

    /** Same as measureText. */
    void prepare(String text, Object unused) {
        measureText(text, unused);
    }

    /** Same as measureText. */
    void setText(String text, Object unused) {
        measureText(text, unused);
    }

    /** Draws text ('\n' starts a line) at (x, y) with a Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean unused) {
        if (text == null) {
            return;
        }
        drawText(g, text, layout(text, Integer.MAX_VALUE), x, y, 0, 999, anchor, -1);
    }

    /** Same as drawString(g, text, x, y, anchor, true). */
    void drawText(Graphics g, String text, int x, int y, int anchor, boolean unused) {
        drawString(g, text, x, y, anchor, unused);
    }

    /** Draws text.substring(start, end) at (x, y) with a Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        if (text == null) {
            return;
        }
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        drawString(g, text.substring(start, end), x, y, anchor, true);
    }

    /** Same as drawString(g, text, x, y, anchor, start, end). */
    void drawSubstring(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        drawString(g, text, x, y, anchor, start, end);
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
        if (lines == null || lines.length < 1 || lines[0] < 1 || lines.length < 1 + 3 * lines[0]
                || lines[3 * lines[0]] != text.length()) {
            lines = layout(text, lastWidth);
        }
        if (first < 0) {
            first = 0;
        }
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
        int oldColor = g.getColor();
        g.setColor(TEXT_COLORS[palette >= 0 && palette < TEXT_COLORS.length ? palette : 0]);
        g.setFont(Font.getDefaultFont());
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
                g.drawChar(c, lx, top + n * pitch, Graphics.TOP | Graphics.LEFT);
                lx += charWidth(c);
            }
        }
        g.setColor(oldColor);
    }

    /** Same as drawText(g, text, lines, ...). */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int max,
            int anchor, int unused) {
        drawText(g, text, lines, x, y, first, max, anchor, unused);
    }

    /** Same as drawText(g, text, lines, ...). */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int max,
            int anchor, int unused) {
        drawText(g, text, lines, x, y, first, max, anchor, unused);
    }
}
