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
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the archives "/1" (math tables), "/2"
 * (fonts), "/7" (sprites), "/8" (splash), "/9" (icon), "/EN" and the plain string file "/0".
 * The art is flat one-colour placeholder frames; only the font glyphs are drawn, from DejaVu Sans.
 * Run from the project root: java src/main/data/MakeData.java
 * Formats: archives and string tables as GameCanvas reads them, sprite entries as Sprite.load reads
 * them. Levels, textures, stage art and sounds ("/3", "/4", "/5", "/6") get a write method each
 * when they are made.
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    static final int GLYPH_FIRST = 32;
    static final int GLYPH_LAST = 126;
    /** Text colours of the font palettes (set by notifySprite / setState 0..4). */
    static final int[] TEXT_COLORS = {0xFFFFFF, 0xB8C4DC, 0xFFD84A, 0xFFF4B0, 0xA0A8B8};

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeMath();
        writeTexts();
        writeFonts();
        writeSprites();
        writeSplash();
        writeIcon();
    }

    // ---- little-endian writer ----

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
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
        Out out = new Out();
        out.u16(entries.length).u16(1).u16(0);
        int pos = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            out.u32(pos);
            pos += e == null ? 0 : e.length + 1;
        }
        out.u32(pos);
        for (byte[] e : entries) {
            if (e != null) {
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
        Out out = new Out().u8(0x1A).u16(v.length);
        for (int x : v) {
            out.u16(x);
        }
        return out.toByteArray();
    }

    /** A readObject short[] of s16 values. */
    static byte[] shortArray(int[] v) {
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
            frames.set(f, new int[] {0, 0, w, h, ox, oy});
            return this;
        }

        /** Frame f centred on the draw point. */
        Spr centred(int f, int w, int h) {
            return frame(f, w, h, -w / 2, -h / 2);
        }

        byte[] bytes() throws IOException {
            Out out = new Out().u16(frames.size());
            for (int[] f : frames) {
                for (int v : f) {
                    out.u16(v);
                }
            }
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
            if (sheet == null) { // flat: one sheet of the colour, as big as the biggest frame
                int w = 1;
                int h = 1;
                for (int[] f : frames) {
                    w = Math.max(w, f[2]);
                    h = Math.max(h, f[3]);
                }
                sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = sheet.createGraphics();
                g.setColor(new Color(color));
                g.fillRect(0, 0, w, h);
                g.dispose();
            }
            byte[] png = png(sheet);
            return out.u32(png.length).bytes(png).toByteArray();
        }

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
        for (int i = 0; i < s.length; i++) { // gameplay sprites: stand-ins until the stage issue
            s[i] = flat(Color.HSBtoRGB(i / 76f, 0.5f, 0.7f), 1, 16, 16);
        }
        s[15] = flat(0xC04040, 6, 16, 16);
        s[17] = flat(0x40A0E0, 1, 24, 32).frame(0, 24, 32, -12, -32);
        s[29] = flat(0x40A060, 11, 32, 32);
        s[31].values = new int[] {0};
        s[51] = flat(0x3070C0, 9, 24, 24);
        s[54] = flat(0x506070, 19, 50, 50).centred(16, 200, 200).frame(17, 100, 8, 0, 0).centred(18, 200, 20);
        s[56] = flat(0xE0C040, 18, 50, 50);
        s[59] = flat(0x1C2A3C, 5, 8, 8).frame(0, 240, 312, 0, 0).frame(1, 240, 321, 0, 0).frame(4, 240, 40, 0, 282);
        s[60] = flat(0x2E4C7E, 7, 8, 8).frame(0, 240, 40, 0, 0).frame(1, 152, 34, 0, 0).frame(2, 122, 28, 0, 0)
                .frame(6, 10, 10, 0, 0);
        s[61] = flat(0x243650, 7, 8, 8).frame(3, 220, 180, 0, 0).frame(6, 270, 320, 0, 0);
        s[62] = flat(0x203050, 111, 16, 16).centred(1, 12, 12).centred(2, 12, 12).frame(11, 240, 320, 0, 0)
                .frame(17, 240, 322, 0, 0).frame(20, 240, 40, 0, 0).centred(107, 200, 40).centred(108, 12, 12)
                .centred(109, 12, 12).centred(110, 200, 120);
        for (int f = 3; f <= 8; f++) {
            s[62].frame(f, 10, 22, 0, 2);
        }
        s[63].values = new int[] {0, 0};
        s[64] = flat(0x101010, 1, 24, 8).centred(0, 24, 8);
        s[67] = flat(0xD0D0D0, 27, 8, 10).frame(0, 70, 28, 0, 0).frame(2, 70, 28, 0, 0).frame(15, 50, 20, 0, 0);
        s[68] = flat(0xE08020, 2, 40, 8);
        s[70] = flat(0x3A6EA5, 1, 200, 80).frame(0, 200, 80, 20, 40);
        s[71] = flat(0x6A9ED5, 1, 100, 40).centred(0, 100, 40);
        s[75] = flat(0x6080C0, 6, 10, 26);
        byte[][] e = new byte[76][];
        for (int i = 0; i < e.length; i++) {
            e[i] = s[i].bytes();
        }
        archive("7", e);
    }

    static void writeSplash() throws IOException {
        Spr loading = flat(0x3A6EA5, 6, 10, 10).frame(0, 130, 90, 0, 0);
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
        archive("9", new byte[][] {png(icon)});
    }

    // ---- fonts ----

    /** Entry 0: the advance width of each character code 0..127; entries 1 (menu) and 2 (body). */
    static void writeFonts() throws IOException {
        Font font = new Font("DejaVu Sans", Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        int[] widths = new int[128];
        int sheetWidth = 0;
        for (int c = GLYPH_FIRST; c <= GLYPH_LAST; c++) {
            widths[c] = fm.charWidth(c);
            sheetWidth += widths[c];
        }
        Spr glyphs = new Spr();
        glyphs.sheet = new BufferedImage(sheetWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glyphs.sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = 0;
        for (int c = GLYPH_FIRST; c <= GLYPH_LAST; c++) {
            g.drawString(String.valueOf((char) c), x, fm.getAscent());
            glyphs.frames.add(new int[] {x, 0, widths[c], height, 0, 0});
            x += widths[c];
        }
        g.dispose();
        glyphs.tints = TEXT_COLORS;
        byte[] entry = glyphs.bytes();
        archive("2", new byte[][] {shortArray(widths), entry, entry});
    }

    // ---- math tables and texts ----

    /** Entry 0: sine of the first quadrant, 65 steps, times 256; entry 1: floor(16 sqrt(i)). */
    static void writeMath() throws IOException {
        int[] sin = new int[65];
        for (int i = 0; i <= 64; i++) {
            sin[i] = (int) Math.round(256 * Math.sin(Math.PI / 2 * i / 64));
        }
        int[] sqrt = new int[256];
        for (int i = 0; i < 256; i++) {
            sqrt[i] = (int) Math.floor(16 * Math.sqrt(i));
        }
        Out sinBytes = new Out().u8(0x12).u8(65);
        for (int v : sin) {
            sinBytes.u16(v);
        }
        archive("1", new byte[][] {sinBytes.toByteArray(), intArray16(sqrt)});
    }

    /** "/EN": u32 count, u32 end offsets, the bytes; "/0": u8 count, then u8 length + bytes each. */
    static void writeTexts() throws IOException {
        String[] texts = new String[256];
        for (String line : Files.readAllLines(new File("src/main/data/texts.txt").toPath())) {
            if (!line.startsWith("#") && line.contains("\t")) {
                String[] p = line.split("\t", 2);
                texts[Integer.parseInt(p[0])] = p[1].replace("\\n", "\n");
            }
        }
        Out table = new Out().u32(texts.length);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Out plain = new Out().u8(255);
        for (int i = 0; i < texts.length; i++) {
            byte[] b = (texts[i] != null ? texts[i] : "Text " + i).getBytes(StandardCharsets.US_ASCII);
            all.write(b, 0, b.length);
            table.u32(all.size());
            if (i < 255) {
                plain.u8(b.length).bytes(b);
            }
        }
        table.bytes(all.toByteArray());
        archive("EN", new byte[][] {table.toByteArray()});
        write("0", plain.toByteArray());
    }
}
