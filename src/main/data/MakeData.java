import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the archives "/1" (math tables), "/2"
 * (fonts), "/7" (sprites), "/8" (splash), "/9" (icon), "/EN" and the plain string file "/0".
 * The art is flat one-colour placeholder frames; the font glyphs, and the digits and keys drawn on a
 * few frames, are drawn from DejaVu Sans.
 * Run from the project root: java src/main/data/MakeData.java
 * Formats: archives and string tables as GameCanvas reads them, sprite entries as Sprite.load reads
 * them. writeStages makes the levels "/3", textures "/4" and stage art "/5"; writeSounds makes the
 * sounds "/6".
 */
public class MakeData {
    /**
     * Relative to the working directory, which is why the run has to start from the project root.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * Glyph frames cover printable ASCII 32..126, and frame c - 32 holds character c, so 'A' (65)
     * is frame 33.
     */
    static final int GLYPH_FIRST = 32;
    static final int GLYPH_LAST = 126;
    /** Text colours of the font palettes (set by setFontPalette / setPalette 0..4). */
    static final int[] TEXT_COLORS = {0xFFFFFF, 0xB8C4DC, 0xFFD84A, 0xFFF4B0, 0xA0A8B8};
    /** The colour of a frame that is clear but for what is drawn on it. */
    static final int CLEAR = -1;

    public static void main(String[] args) throws Exception {
        // Every writer opens its file inside OUT, so the directory must exist first. The writers
        // do not depend on each other.
        OUT.mkdirs();
        writeMath();
        writeTexts();
        writeFonts();
        writeSprites();
        writeSplash();
        writeIcon();
        writeStages();
        writeSounds();
    }

    // ---- little-endian writer ----

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so negative and wider values
            // can be passed as they are: u16(-1) writes FF FF.
            write(v);
            return this;
        }

        Out u16(int v) {
            // Little-endian: u16(0x1234) writes 34 then 12.
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /** Writes an archive: u16 count, u16 1 part, u16 0, u32 absolute offsets, entries flagged raw (0). */
    static void archive(String name, byte[][] entries) throws IOException {
        // Layout: a 6-byte header, count + 1 absolute u32 offsets, then each stored entry as a
        // flag byte followed by its bytes.
        Out out = new Out();
        out.u16(entries.length).u16(1).u16(0);
        // The first entry starts after the header and the offsets. With entries of 10 and 4 bytes
        // the offsets are 18, 29 and 34.
        int pos = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            out.u32(pos);
            // A null entry takes no bytes, so its offset equals the next one's. Every other entry
            // adds one byte for its flag.
            pos += e == null ? 0 : e.length + 1;
        }
        // The closing offset gives the reader the size of the last entry.
        out.u32(pos);
        for (byte[] e : entries) {
            if (e != null) {
                // Flag 0 (raw) goes ahead of each stored entry and is counted in the +1 above.
                out.u8(0).bytes(e);
            }
        }
        write(name, out.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }

    /** A readObject int[] of s16 values. */
    static byte[] intArray16(int[] v) {
        // Tag 0x1A, a u16 count, then each value. Only the low 16 bits of each value are kept.
        Out out = new Out().u8(0x1A).u16(v.length);
        for (int x : v) {
            out.u16(x);
        }
        return out.toByteArray();
    }

    /** A readObject short[] of s16 values. */
    static byte[] shortArray(int[] v) {
        // Same layout as intArray16, under tag 0x19.
        Out out = new Out().u8(0x19).u16(v.length);
        for (int x : v) {
            out.u16(x);
        }
        return out.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- sprites ----

    /** A sprite entry: frames cut from a sheet, animations, palettes, values (see Sprite). */
    static final class Spr {
        BufferedImage sheet;
        List<int[]> frames = new ArrayList<>(); // x, y, w, h, ox, oy
        int[][] anims = {};
        int[] tints = {0xFFFFFF};
        int[] values = {};

        /** Frame f becomes w x h drawn with its top-left at (ox, oy) from the draw point. */
        Spr frame(int f, int w, int h, int ox, int oy) {
            // This replaces frame f and resets its sheet position to 0, 0. bytes() later moves
            // frames that have a colour of their own below the main block.
            frames.set(f, new int[] {0, 0, w, h, ox, oy});
            return this;
        }

        /** Frame f centred on the draw point. */
        Spr centred(int f, int w, int h) {
            // Java division truncates, so a 21 x 9 frame gets offsets -10, -4.
            return frame(f, w, h, -w / 2, -h / 2);
        }

        /** Frames of a colour of their own: frame, {colour (CLEAR: none), character drawn on it or 0, its size}. */
        TreeMap<Integer, int[]> own = new TreeMap<>();

        /** Frame f in colour c of its own. */
        Spr colour(int f, int c) {
            return glyph(f, c, (char) 0, 0);
        }

        /** Frame f in colour c of its own with character ch drawn on it at size pt, as the font glyphs are. */
        Spr glyph(int f, int c, char ch, int size) {
            // A later call for the same frame replaces the earlier one, so colour after glyph
            // drops the character. The TreeMap keeps index order, which sets their order down the
            // sheet.
            own.put(f, new int[] {c, ch, size});
            return this;
        }

        byte[] bytes() throws IOException {
            // A sheet set by the caller is used as given. Otherwise it is built here once, and a
            // second call to bytes() reuses it.
            if (sheet == null) { // flat: the colour as big as the biggest frame, below it a strip for each of its own
                int w = 1;
                int h = 1;
                for (int i = 0; i < frames.size(); i++) {
                    // Frames without a colour of their own all cut the main block from 0, 0, so
                    // the block only needs to be as big as the largest of them.
                    if (!own.containsKey(i)) {
                        w = Math.max(w, frames.get(i)[2]);
                        h = Math.max(h, frames.get(i)[3]);
                    }
                }
                // Own frames are stacked below the main block. After a 50-high block, own frames
                // 40 and 19 high sit at y 50 and 90.
                int y = h;
                for (int i : own.keySet()) {
                    // The position is written into the frame itself, so bytes() changes the Spr it
                    // is called on.
                    frames.get(i)[1] = y;
                    y += frames.get(i)[3];
                    w = Math.max(w, frames.get(i)[2]);
                }
                // ARGB is used only when there are own frames, so a CLEAR frame stays transparent
                // apart from its character.
                sheet = new BufferedImage(w, y, own.isEmpty() ? BufferedImage.TYPE_INT_RGB
                        : BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = sheet.createGraphics();
                g.setColor(new Color(color));
                g.fillRect(0, 0, w, h);
                for (int i : own.keySet()) {
                    int[] f = frames.get(i);
                    int[] o = own.get(i);
                    if (o[0] != CLEAR) {
                        g.setColor(new Color(o[0]));
                        g.fillRect(0, f[1], f[2], f[3]);
                    }
                    if (o[1] != 0) {
                        // The character is drawn in white over the frame's colour, centred in the
                        // frame.
                        drawGlyphs(g, String.valueOf((char) o[1]), o[2], 0, f[1], f[2], f[3]);
                    }
                }
                g.dispose();
            }
            // Layout: u16 frame count and six u16 per frame (negative offsets as two's
            // complement); u8 animation count with u8 frame lists; u8 palette count with u32
            // colours; u8 value count with u32 values; then u32 PNG length and the PNG.
            Out out = new Out().u16(frames.size());
            for (int[] f : frames) {
                for (int v : f) {
                    out.u16(v);
                }
            }
            // Counts and animation frame indices are single bytes.
            out.u8(anims.length);
            for (int[] a : anims) {
                out.u8(a.length);
                for (int f : a) {
                    out.u8(f);
                }
            }
            out.u8(tints.length);
            for (int t : tints) {
                out.u32(t);
            }
            out.u8(values.length);
            for (int v : values) {
                out.u32(v);
            }
            byte[] png = png(sheet);
            return out.u32(png.length).bytes(png).toByteArray();
        }

        /**
         * Colour of a flat sprite's main block. It is not used when sheet is set.
         */
        int color;
    }

    /** A flat one-colour sprite of n frames, each w x h at the draw point. */
    static Spr flat(int color, int n, int w, int h) {
        Spr s = new Spr();
        s.color = color;
        for (int i = 0; i < n; i++) {
            s.frames.add(new int[] {0, 0, w, h, 0, 0});
        }
        return s;
    }

    static void writeSprites() throws IOException {
        Spr[] s = new Spr[76];
        for (int i = 0; i < s.length; i++) { // defaults: the sprites the game draws get their sizes below
            // Each default takes its hue from its index, so sprites left at their default can be
            // told apart.
            s[i] = flat(Color.HSBtoRGB(i / 76f, 0.5f, 0.7f), 1, 16, 16);
        }
        s[15] = flat(0xC04040, 6, 20, 20);
        for (int f = 0; f < 6; f++) { // the quick-time key prompt, centred on its draw point: key 5
            s[15].centred(f, 20, 20).glyph(f, 0xC04040, '5', 12);
        }
        s[17] = flat(0x40A0E0, 1, 24, 32).frame(0, 24, 32, -12, -32);
        s[29] = flat(0x40A060, 11, 32, 32);
        s[31].values = new int[] {0};
        s[51] = flat(0x3070C0, 9, 24, 24);
        // Frame 17 is 160 wide from x -80, so it is centred horizontally and starts 3 below the
        // draw point.
        s[54] = flat(0x506070, 19, 50, 50).centred(16, 240, 320).frame(17, 160, 19, -80, 3).centred(18, 210, 210)
                .colour(17, 0x202830).colour(18, 0x303840);
        int[] tiles = {0xE04040, 0xE0C040, 0x40C060, 0x4080E0, 0x806050, 0x608050, 0x506080, 0x805080, 0x909090,
            0xA08060, 0x60A0A0, 0xA06090, 0x707040, 0x407070, 0x704070, 0xC0C0C0};
        for (int f = 0; f < 16; f++) { // puzzle tiles: 0..3, which the centre must hold, bright; the others dull
            s[54].colour(f, tiles[f]);
        }
        s[56] = flat(0xFFFFFF, 18, 97, 5);
        for (int f = 0; f < 18; f++) { // the puzzle cursor: a bar over the 2 x 2 tiles it turns, hiding none
            s[56].frame(f, 97, 5, 11, 5);
        }
        s[59] = flat(0x1C2A3C, 5, 8, 8).frame(0, 240, 312, 0, 0).frame(1, 240, 321, 0, 0).frame(4, 240, 40, 0, 282);
        s[60] = flat(0x2E4C7E, 7, 8, 8).frame(0, 240, 40, 0, 0).frame(1, 152, 34, 0, 0).frame(2, 122, 28, 0, 0)
                .frame(6, 10, 10, 0, 0);
        s[61] = flat(0x243650, 7, 8, 8).frame(3, 220, 180, 0, 0).frame(6, 270, 320, 0, 0);
        s[62] = flat(0x203050, 111, 16, 16).centred(1, 12, 12).centred(2, 12, 12).frame(11, 240, 320, 0, 0)
                .frame(17, 240, 322, 0, 0).frame(18, 90, 21, 0, -21).frame(20, 240, 40, 0, 0).centred(105, 192, 118)
                .centred(107, 214, 40).centred(108, 12, 12).centred(109, 12, 12).centred(110, 200, 120)
                .colour(18, 0x4A6A9E).colour(105, 0x34486C);
        for (int f = 3; f <= 8; f++) {
            s[62].frame(f, 10, 22, 0, 2);
        }
        s[63].values = new int[] {0, 0};
        s[64] = flat(0x101010, 1, 24, 8).centred(0, 24, 8);
        s[67] = flat(0x202830, 27, 8, 10).frame(0, 92, 40, 0, 0).frame(1, 48, 8, 0, 0).frame(2, 28, 28, 6, 8)
                .frame(15, 40, 22, 200, 0).colour(1, 0x40C040).colour(2, 0x3070C0);
        for (int d = 0; d < 10; d++) { // HUD digits: the rank's 3..12, the item count's 16..25
            s[67].frame(3 + d, 9, 15, 0, 0).glyph(3 + d, CLEAR, (char) ('0' + d), 12);
            s[67].frame(16 + d, 6, 13, 0, 0).glyph(16 + d, CLEAR, (char) ('0' + d), 10);
        }
        s[67].frame(26, 6, 13, 0, 0).glyph(26, CLEAR, '/', 10);
        s[68] = flat(0x202830, 2, 126, 14).frame(0, 120, 8, 0, 0).colour(0, 0xE08020);
        s[70] = flat(0x3A6EA5, 1, 200, 80).frame(0, 200, 80, 20, 40);
        s[71] = flat(0x6A9ED5, 1, 100, 40).centred(0, 100, 40);
        s[75] = flat(0x6080C0, 6, 10, 26);
        // This runs after the sizes above, so its entries replace any set here for the same index,
        // 17 among them.
        stageSprites(s);
        // All 76 slots are filled, so the archive holds no null entry.
        byte[][] e = new byte[76][];
        for (int i = 0; i < e.length; i++) {
            e[i] = s[i].bytes();
        }
        archive("7", e);
    }

    static void writeSplash() throws IOException {
        Spr loading = flat(0x3A6EA5, 6, 10, 10).frame(0, 130, 90, 0, 0);
        // Animation 0 cycles frames 1..5. Frame 0, which is 130 x 90, is not part of it.
        loading.anims = new int[][] {{1, 2, 3, 4, 5}};
        archive("8", new byte[][] {
            flat(0x3A6EA5, 1, 120, 60).bytes(),
            loading.bytes(),
            flat(0x3A6EA5, 2, 180, 100).centred(0, 180, 100).centred(1, 180, 100).bytes()});
    }

    static void writeIcon() throws IOException {
        BufferedImage icon = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0xE04040));
        g.fillRect(0, 0, 24, 24);
        g.dispose();
        // The icon entry is a plain PNG, not a sprite entry.
        archive("9", new byte[][] {png(icon)});
    }

    // ---- fonts ----

    /** Entry 0: the advance width of each character code 0..127; entries 1 (menu) and 2 (body). */
    static void writeFonts() throws IOException {
        // java.awt falls back to a default family when DejaVu Sans is not installed, and that
        // changes every width and glyph.
        Font font = new Font("DejaVu Sans", Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1 x 1 image only supplies a Graphics2D to measure with.
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        // Codes outside 32..126 keep width 0.
        int[] widths = new int[128];
        int sheetWidth = 0;
        for (int c = GLYPH_FIRST; c <= GLYPH_LAST; c++) {
            widths[c] = fm.charWidth(c);
            sheetWidth += widths[c];
        }
        Spr glyphs = new Spr();
        glyphs.sheet = new BufferedImage(sheetWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glyphs.sheet.createGraphics();
        int x = 0;
        for (int c = GLYPH_FIRST; c <= GLYPH_LAST; c++) {
            drawGlyphs(g, String.valueOf((char) c), 12, x, 0, widths[c], height);
            // Frame index = character code - 32.
            glyphs.frames.add(new int[] {x, 0, widths[c], height, 0, 0});
            x += widths[c];
        }
        g.dispose();
        glyphs.tints = TEXT_COLORS;
        byte[] entry = glyphs.bytes();
        // Entry 0 is a short[] of 128 widths. Entries 1 and 2 are the same bytes, so the menu and
        // body fonts look alike.
        archive("2", new byte[][] {shortArray(widths), entry, entry});
    }

    /** Draws text in white in the glyphs' font at size pt, centred in the w x h box at (x, y). */
    static void drawGlyphs(Graphics2D g, String text, int size, int x, int y, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, size));
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        // Baseline = box top + half the spare height + ascent. With h 20, ascent 11 and descent 3
        // the baseline sits 14 below y.
        g.drawString(text, x + (w - fm.stringWidth(text)) / 2,
                y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
    }

    // ---- math tables and texts ----

    /** Entry 0: sine of the first quadrant, 65 steps, times 256; entry 1: floor(16 sqrt(i)). */
    static void writeMath() throws IOException {
        int[] sin = new int[65];
        for (int i = 0; i <= 64; i++) {
            // 65 points from 0 to 90 degrees, with 256 standing for 1.0: sin[32] = 181 and sin[64]
            // = 256.
            sin[i] = (int) Math.round(256 * Math.sin(Math.PI / 2 * i / 64));
        }
        int[] sqrt = new int[256];
        for (int i = 0; i < 256; i++) {
            // sqrt[64] = 128 and sqrt[255] = 255, so every value fits in a byte.
            sqrt[i] = (int) Math.floor(16 * Math.sqrt(i));
        }
        // Tag 0x12 with a one-byte count, unlike the u16 count of intArray16.
        Out sinBytes = new Out().u8(0x12).u8(65);
        for (int v : sin) {
            sinBytes.u16(v);
        }
        archive("1", new byte[][] {sinBytes.toByteArray(), intArray16(sqrt)});
    }

    /** "/EN": u32 count, u32 end offsets, the bytes; "/0": u8 count, then u8 length + bytes each. */
    static void writeTexts() throws IOException {
        String[] texts = new String[256];
        // Lines are id, tab, text. Lines starting with '#' and lines without a tab are skipped. An
        // id that is not a number, or falls outside 0..255, throws and stops the run.
        for (String line : Files.readAllLines(new File("src/main/data/texts.txt").toPath())) {
            if (!line.startsWith("#") && line.contains("\t")) {
                String[] p = line.split("\t", 2);
                // The two characters backslash and n become a newline.
                texts[Integer.parseInt(p[0])] = p[1].replace("\\n", "\n");
            }
        }
        Out table = new Out().u32(texts.length);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Out plain = new Out().u8(255);
        for (int i = 0; i < texts.length; i++) {
            // Ids missing from the file get "Text i". US_ASCII turns each non-ASCII character into
            // '?'.
            byte[] b = (texts[i] != null ? texts[i] : "Text " + i).getBytes(StandardCharsets.US_ASCII);
            all.write(b, 0, b.length);
            // This is the end offset of text i in the joined bytes: texts "Hi" and "Yo" give 2 and
            // 4. Text i starts where text i - 1 ends, or at 0.
            table.u32(all.size());
            // "/0" holds ids 0..254 only, matching its count byte of 255. Each length there is a
            // single byte.
            if (i < 255) {
                plain.u8(b.length).bytes(b);
            }
        }
        table.bytes(all.toByteArray());
        archive("EN", new byte[][] {table.toByteArray()});
        write("0", plain.toByteArray());
    }

    // ---- stages: levels "/3", textures "/4", stage art "/5", and the gameplay sprites of "/7" ----

    /**
     * Gives the gameplay sprites of "/7" their sizes: actors stand on their draw point (the foot
     * the game projects), effects are centred on it.
     */
    static void stageSprites(Spr[] s) {
        int[][] actors = { // id, colour, width, height
            {1, 0x3060D0, 40, 24}, {4, 0xC06040, 28, 28}, {6, 0xD03030, 28, 36}, {10, 0xC04040, 28, 40},
            {25, 0xA04080, 24, 28}, {35, 0x808040, 32, 32}, {42, 0x806040, 28, 32}, {36, 0xFFD84A, 14, 14}};
        for (int[] a : actors) {
            // Offset (-w/2, -h) puts the bottom centre on the draw point, so a 40 x 24 actor is
            // drawn from (-20, -24).
            s[a[0]] = flat(a[1], 1, a[2], a[3]).frame(0, a[2], a[3], -a[2] / 2, -a[3]);
        }
        s[17] = flat(0x40A0E0, 1, 24, 32).frame(0, 24, 32, -12, -32);
        // Four palettes.
        s[17].tints = new int[] {0xFFFFFF, 0xC0FFC0, 0xFFE0A0, 0xFFA0A0};
        int[][] effects = {{7, 0xFF8020, 32}, {28, 0xFFF4B0, 8}, {72, 0xFFFFFF, 24}, {73, 0xB0B0B0, 12}, {74, 0xFFFF80, 6}};
        for (int[] e : effects) {
            s[e[0]] = flat(e[1], 1, e[2], e[2]).centred(0, e[2], e[2]);
        }
    }

    /** The stage lengths in units; stages 8..11 are the shorter special stages. */
    static final int[] STAGE_LENGTH = {2400, 2600, 2800, 3000, 3000, 3200, 3200, 3400, 1600, 1600, 1800, 1800};
    /** The player's kind on each stage: 20 on foot, 24 in the vehicle, 25 flying. */
    static final int[] PLAYER_KIND = {20, 20, 20, 24, 20, 20, 25, 20, 24, 24, 24, 24};

    /** Level records (the layout GameCanvas.loadLevel reads). */
    static final class Level {
        final Out records = new Out();
        int count;

        Level rec(int type, int flags, int link, int x, int y, int z, int attributes, int settings, int extras,
                int... params) {
            // Record layout: u8 type, u8 flags, seven u16 fields, a u8 param count with u16
            // params, then a 0 byte.
            records.u8(type).u8(flags).u16(link).u16(x).u16(y).u16(z).u16(attributes).u16(settings).u16(extras);
            records.u8(params.length);
            for (int p : params) {
                records.u16(p);
            }
            records.u8(0);
            // count is the index the next record will get.
            count++;
            return this;
        }

        /** A ground piece: centre, half width and depth, render flags (no geometry). */
        Level ground(int flags, int x, int y, int halfWidth, int halfDepth) {
            // Link -1 and settings -1 mean no link and no geometry group.
            return rec(0, flags, -1, x, y, 0, 0, -1, 0, halfWidth, halfDepth);
        }

        /** An actor record of this type with its hit points. */
        Level actor(int type, int link, int x, int y, int hp, int... params) {
            // The hit points go in extras.
            return rec(type, 0, link, x, y, 0, 0, -1, hp, params);
        }

        final Out sections = new Out();
        int sectionCount;

        /**
         * A section of scripted entries, each {code, params...} (codes: GameObject.ENTRY_*), and a
         * trigger record at depth y that runs it; returns this level.
         */
        Level section(int y, int[]... entries) {
            // Section layout: u16 entry count, then for each entry a u16 code, a u16 param count
            // and the u16 params.
            sections.u16(entries.length);
            for (int[] e : entries) {
                sections.u16(e[0]).u16(e.length - 1);
                for (int i = 1; i < e.length; i++) {
                    sections.u16(e[i]);
                }
            }
            // The trigger's link is this section's index, numbered in the order sections are
            // added.
            return rec(2, 0, sectionCount++, 0, y, 0, 0, -1, 0);
        }

        /** The level segment: the geometry groups it uses (0 and 1), the records, the sections, no groups. */
        byte[] bytes() {
            // Header: u16 2 and the groups 0 and 1, then the record count, the section count and a
            // zero count.
            return new Out().u16(2).u16(0).u16(1).u16(count).u16(sectionCount).u16(0).bytes(records.toByteArray())
                    .bytes(sections.toByteArray()).toByteArray();
        }
    }

    /** "/3" levels 0..11 and the geometry table (entry 12); "/4" textures; "/5" stage art. */
    static void writeStages() throws IOException {
        byte[][] levels = new byte[13][];
        // Levels fill entries 0..11 and entry 12 is the geometry, so no entry is null.
        for (int s = 0; s < 12; s++) {
            levels[s] = level(s).bytes();
        }
        levels[12] = geometry();
        archive("3", levels);
        int[] textures = {0xA0A0A0, 0x4080C0, 0x6A4A2A, 0x2E8B3A, 0xB03A2E, 0xE0C040};
        byte[][] tex = new byte[textures.length][];
        for (int i = 0; i < tex.length; i++) {
            tex[i] = flat(textures[i], 1, 4, 4).bytes();
        }
        archive("4", tex);
        archive("5", stageArt());
    }

    /**
     * Stage s: road pieces of 200 units with shoulders from 0 to its length, the start record,
     * trees and houses on both sides, pickups, enemies, a key half way and the trigger at the end.
     */
    static Level level(int s) {
        Level l = new Level();
        int length = STAGE_LENGTH[s];
        // Stays -1 on the special stages, which have no guard. Only stage 0 uses it.
        int guard = -1;
        // Pieces centred every 200 with half depth 100 cover 0 to the length: a length of 2400
        // gives centres 100..2300.
        for (int y = 100, k = 0; y < length; y += 200, k++) {
            // Every second road piece gets flag 0x40, except on stage 5.
            l.ground(k % 2 == 1 && s != 5 ? 0x40 : 0, 0, y, 60, 100);
            // Shoulders at x ±130 with half width 70 meet the road's edge at ±60. Even stages get
            // flag 8, odd stages 0x10.
            l.ground(s % 2 == 0 ? 8 : 0x10, -130, y, 70, 100);
            l.ground(s % 2 == 0 ? 8 : 0x10, 130, y, 70, 100);
        }
        // The start record sits at depth 20, with the stage's player kind as its one param.
        l.rec(3, 0, -1, 0, 20, 0, 0, -1, 0, PLAYER_KIND[s]);
        for (int y = 250, k = 0; y < length; y += 300, k++) {
            // Group 1 (house) appears every third row, shifted by the stage. The opposite side
            // always gets the other group.
            int group = (k + s) % 3 == 0 ? 1 : 0;
            l.rec(1, k % 2 == 0 ? 0 : 0x10, -1, -260, y, 0, 0, group, 0);
            l.rec(1, k % 2 == 1 ? 0 : 0x10, -1, 260, y + 150, 0, 0, 1 - group, 0);
        }
        // Pickups stop 200 short of the end and step across x -40, 0, 40.
        for (int y = 300, k = 0; y < length - 200; y += 400, k++) {
            l.rec(4, 0, -1, (k % 3 - 1) * 40, y, 0, 4, -1, 0, 13);
        }
        if (s < 8) {
            l.actor(7, -1, 0, 500, 2);
            l.actor(104, 0, -40, 800, 2);
            // The count before the call is the index the depth-1000 actor gets.
            guard = l.count;
            l.actor(9, -1, 30, 1000, 2, 2);
            l.actor(8, -1, -30, 1300, 3);
            l.actor(12, -1, 60, 1650, 3, 0, 35);
            l.actor(10, 0, -20, 2000, 2);
            if (s >= 4) {
                l.actor(9, -1, -40, 2300, 3, 2);
                l.actor(7, -1, 20, 2700, 3);
            }
        } else {
            l.actor(7, -1, 0, 800, 1);
        }
        // Type 5 at half the length: the key.
        l.rec(5, 0, -1, 0, length / 2, 0, 0, -1, 0);
        if (s == 0) {
            // Stage 0's scripts are added before the end trigger.
            scripts(l, guard);
        }
        // Type 2 with link -1, so the end trigger runs no section.
        l.rec(2, 0, -1, 0, length - 100, 0, 0, -1, 0);
        return l;
    }

    /**
     * Stage 0's scripted events (entry codes as GameObject.ENTRY_*): a long message, a hint pair,
     * a skippable cut-scene that looks at the enemy ahead, a quick-time event with a camera shake,
     * the puzzle, a short cut-scene that cannot be skipped and an enemy (kind 0x66, its record
     * ignored by the loader) that drops in ahead; guard is the enemy record at depth 1000.
     */
    static void scripts(Level l, int guard) {
        l.section(400, new int[] {1, 230});
        l.section(600, new int[] {7, 11, 2, 14, 2});
        l.section(900, new int[] {3, 231, 120, 1}, new int[] {6, guard, 12, 0, -160, 0});
        l.section(1500, new int[] {0x24, 15, 5, 20, 5, 80, 200, 50}, new int[] {5, 6, 2});
        l.section(1800, new int[] {4, 30, 900, 232, 233});
        l.section(2100, new int[] {3, 234, 30, 0});
        // This record is added before its section, because that section's entry needs its index,
        // l.count - 1.
        l.rec(0x66, 0, -1, 20, 1250, 80, 0, -1, 2);
        l.section(1100, new int[] {2, 0x66, l.count - 1});
    }

    /**
     * Entry 12: u16 group count, u16 body sizes, the bodies. Group 0 is a tree (trunk, crown),
     * group 1 a house (wall, two windows, a roof triangle); walls are raw type-1 tiles
     * (texture, minX, y, maxZ, maxX, minZ), the roof a type-0 triangle whose offset is its texture.
     */
    static byte[] geometry() {
        // Each group starts with a u16 part count: 2 for the tree, 4 for the house (three walls
        // and the roof).
        Out tree = new Out().u16(2);
        quad(tree, 2, -4, 0, 34, 4, 0);
        quad(tree, 3, -20, -1, 80, 20, 30);
        tree.u16(0);
        Out house = new Out().u16(4);
        quad(house, 0, -45, 0, 55, 45, 0);
        quad(house, 1, -32, -1, 42, -14, 24);
        quad(house, 1, 14, -1, 42, 32, 24);
        house.u8(0x20).u8(0); // a type-0 triangle (flags 2: textured), offset 0
        for (int v : new int[] {-52, -1, 55, 52, -1, 55, 0, -1, 85}) {
            house.u16(v);
        }
        house.u16(1).u32(4);
        byte[] a = tree.toByteArray();
        byte[] b = house.toByteArray();
        // Layout: u16 group count, then each group's u16 size, then the groups. Group 1 starts 6 +
        // the size of group 0 bytes in.
        return new Out().u16(2).u16(a.length).u16(b.length).bytes(a).bytes(b).toByteArray();
    }

    static void quad(Out out, int texture, int minX, int y, int maxZ, int maxX, int minZ) {
        // Tile: u8 type 1, then six u16 fields in the order of the parameters.
        out.u8(1).u16(texture).u16(minX).u16(y).u16(maxZ).u16(maxX).u16(minZ);
    }

    /**
     * "/5" entries 0..19: skies 0, 1, 4, 5 (a hill line at the foot of a clear frame, the gradient
     * shows through), backgrounds 2, 3 and 18, roads 6, 7, 8, 9, 11, 13, 15, 16, 17, 19 (148 x 16,
     * five palettes), ground tiles 10 and 12.
     */
    static byte[][] stageArt() throws IOException {
        byte[][] e = new byte[20][];
        int[] hills = {0x5A7A9A, 0x6A5A8A, 0x3A5A3A, 0x4A6A4A, 0x303050, 0x707070};
        for (int i = 0; i < 6; i++) {
            // Skies are 240 x 120 frames; backgrounds are 400 x 40 strips.
            boolean sky = i == 0 || i == 1 || i == 4 || i == 5;
            e[i] = silhouette(hills[i], sky ? 240 : 400, sky ? 120 : 40, i).bytes();
        }
        e[18] = silhouette(0x202020, 240, 80, 18).bytes();
        int[] roads = {6, 7, 8, 9, 11, 13, 15, 16, 17, 19};
        for (int k = 0; k < roads.length; k++) {
            // The roads alternate between two asphalt shades.
            e[roads[k]] = road(k % 2 == 0 ? 0x505058 : 0x5E5E66).bytes();
        }
        e[10] = flat(0x4A7A3A, 1, 16, 16).bytes();
        e[12] = flat(0x8A7A4A, 1, 16, 16).bytes();
        e[14] = flat(0x808080, 1, 4, 4).bytes();
        return e;
    }

    /** A w x h frame, clear but for a row of hills at its foot, drawn centred on its bottom edge. */
    static Spr silhouette(int color, int w, int h, int seed) {
        Spr s = new Spr();
        s.sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = s.sheet.createGraphics();
        g.setColor(new Color(color));
        for (int x = 0; x < w; x++) {
            // Two sines per column put the top between h - 28 and h + 4, so a column whose top
            // falls below h draws nothing. The seed shifts the phase so the frames differ.
            double top = h - 12 - 10 * Math.sin((x + seed * 37) / 23.0) - 6 * Math.sin((x + seed * 11) / 9.0);
            // The height h from the top runs past the bottom edge and is clipped there.
            g.fillRect(x, (int) top, 1, h);
        }
        g.dispose();
        // Bottom centre on the draw point.
        s.frames.add(new int[] {0, 0, w, h, -w / 2, -h});
        return s;
    }

    /** A 148 x 16 road strip: asphalt, white edges, a dashed centre line; five palettes. */
    static Spr road(int asphalt) {
        Spr s = new Spr();
        s.sheet = new BufferedImage(148, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = s.sheet.createGraphics();
        g.setColor(new Color(asphalt));
        g.fillRect(0, 0, 148, 16);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 5, 16);
        g.fillRect(143, 0, 5, 16);
        // The dash covers the top 8 rows only, so strips drawn one after another give a dashed
        // line.
        g.fillRect(72, 0, 4, 8);
        g.dispose();
        s.frames.add(new int[] {0, 0, 148, 16, 0, 0});
        s.tints = new int[] {0xFFFFFF, 0xE0E0FF, 0xFFE0C0, 0xD0FFD0, 0xC0C0C0};
        return s;
    }

    /** "/6": 25 sounds, each a silent WAV (8 kHz, 8-bit mono, 0.2 s) that AudioPlayer plays. */
    static void writeSounds() throws IOException {
        // 8000 samples per second for 0.2 s.
        int samples = 1600;
        byte[][] sounds = new byte[25][];
        for (int i = 0; i < sounds.length; i++) {
            Out wav = new Out();
            // The RIFF size is the file length less 8: the 44-byte header less 8, plus 1600
            // samples.
            wav.bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).u32(36 + samples);
            // fmt chunk: 16 bytes, PCM (1), mono, 8000 Hz, byte rate 8000 (8000 x 1 channel x 1
            // byte), block align 1, 8 bits.
            wav.bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).u32(16).u16(1).u16(1).u32(8000).u32(8000)
                    .u16(1).u16(8);
            wav.bytes("data".getBytes(StandardCharsets.US_ASCII)).u32(samples);
            for (int s = 0; s < samples; s++) {
                // 128 is silence in unsigned 8-bit PCM.
                wav.u8(128);
            }
            sounds[i] = wav.toByteArray();
        }
        archive("6", sounds);
    }
}
