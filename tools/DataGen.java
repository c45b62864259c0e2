/*
 * DataGen: the generator of the game's placeholder data. The build runs it as
 *     java tools/DataGen.java <outputDir>
 * and it writes, under <outputDir> (the class-path root), every file the built code opens:
 *   /res/data.res        strings (one '\u00b6'-separated table per entry, language variants on '|')
 *   /res/data1.res ...   sounds (entry id N sits in /res/data(N-31).res): WAV click, MIDI tune
 *   /h and /a /i /l /t /r the packed archive: index with sentinel, and one file per group
 *   /GMG/...             the "more games" pages, /res/wrdat.res the word table
 * Everything is plain and small: art is a blank placeholder (one colour per image), only the font
 * glyphs are drawn (from a standard java.awt font) so that the text can be read. The output is
 * deterministic and uses only the JDK (java.awt runs headless).
 *
 * Resource ids (GameResources.findIndex: the last group whose first id is not above the id):
 *   'a'   0..  15  sprite definitions 0-4, font data 8-9, palettes 10-14
 *   'i'  16..  65  images (sprite images 16-20 and 26 = 0x10 + image ref, fonts 21-22, tiles 23-24, misc 25)
 *   'l'  66..  99  levels: 66-95 endless-mode levels, 99 the mission level (one layer per stage)
 *   't' 100.. 127  tables
 *   'r' 128.. 142  rect table 128 (= 0x64 + ref 28), tile maps 129-130, menu levels 131 + screen
 *   sentinel 0xFFFF
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DataGen {
    static File out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = new File(args.length > 0 ? args[0] : "target/classes");
        Archive a = new Archive();
        Content.sprites(a);
        Content.fonts(a);
        Content.palettes(a);
        Content.images(a);
        Content.tables(a);
        Content.levels(a);
        a.write();
        Content.strings();
        Content.sounds();
        Content.gmg();
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(out, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    // ===== little-endian byte builder =====
    static final class Bin {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bin u8(int v) { b.write(v); return this; }
        Bin u16(int v) { b.write(v); b.write(v >> 8); return this; }
        Bin u32(int v) { u16(v); u16(v >> 16); return this; }
        Bin tag(String s) { for (char c : s.toCharArray()) b.write(c); return this; }
        Bin bytes(byte[] d) { b.write(d, 0, d.length); return this; }
        int size() { return b.size(); }
        byte[] get() { return b.toByteArray(); }
        /** Overwrites a little-endian int written earlier at pos. */
        static byte[] patch32(byte[] d, int pos, int v) {
            for (int i = 0; i < 4; i++) d[pos + i] = (byte) (v >> (8 * i));
            return d;
        }
    }

    // ===== the packed archive: /h and one file per group kind =====
    static final class Archive {
        final TreeMap<Integer, byte[]> res = new TreeMap<>();
        // group first id -> kind char; every group gets its own kind (the file "/<kind>")
        final int[][] groups = {{0, 'a'}, {16, 'i'}, {66, 'l'}, {100, 't'}, {128, 'r'}};

        void put(int id, byte[] d) {
            if (res.containsKey(id)) throw new IllegalStateException("resource " + id + " twice");
            res.put(id, d);
        }

        void write() throws IOException {
            Bin h = new Bin();
            for (int g = 0; g < groups.length; g++) {
                int first = groups[g][0];
                int end = g + 1 < groups.length ? groups[g + 1][0] : 0x10000;
                int last = first;
                for (int id : res.keySet()) if (id >= first && id < end) last = Math.max(last, id);
                // Entry n = id - first spans offsets[n]..offsets[n+1]. Offsets are absolute file
                // positions, so none is 0 (a 0 would make the reader skip to the next offset).
                int count = last - first + 1;
                int base = 4 + 4 * (count + 1);
                Bin f = new Bin().u32(count);
                int pos = base;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int id = first; id <= last; id++) {
                    byte[] d = res.getOrDefault(id, new byte[0]);
                    f.u32(pos);
                    body.write(d, 0, d.length);
                    pos += d.length;
                }
                f.u32(pos).bytes(body.toByteArray());
                DataGen.write(String.valueOf((char) groups[g][1]), f.get());
                h.u16(first).u8(groups[g][1]);
            }
            h.u16(0xFFFF).u8('z'); // sentinel: above every resource id
            int k = groups.length; // entries - 1
            Bin hf = new Bin().u32(k);
            for (int i = 0; i < k; i++) hf.u32(100 + 3 * i);
            hf.u32(100 + 3 * (k + 1));
            DataGen.write("h", hf.bytes(h.get()).get());
        }
    }

    // ===== PNG: 8-bit indexed, PLTE right after IHDR (byte 33), 16 colours, index 0 transparent =====
    static byte[] png(int w, int h, int[] palette, byte[] pixels) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            Bin ihdr = new Bin();
            ihdr.bytes(be(w)).bytes(be(h)).u8(8).u8(3).u8(0).u8(0).u8(0);
            chunk(o, "IHDR", ihdr.get());
            byte[] plte = new byte[48];
            for (int i = 0; i < 16; i++) {
                int c = i < palette.length ? palette[i] : 0;
                plte[3 * i] = (byte) (c >> 16); plte[3 * i + 1] = (byte) (c >> 8); plte[3 * i + 2] = (byte) c;
            }
            chunk(o, "PLTE", plte);
            chunk(o, "tRNS", new byte[] {0});
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
            Deflater d = new Deflater(9);
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] be(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        o.write(be(data.length));
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.write(be((int) crc.getValue()));
    }

    /** A plain one-colour image (palette index 1 everywhere). */
    static byte[] plainPng(int w, int h, int rgb) {
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) 1);
        return png(w, h, new int[] {0, rgb}, px);
    }

    /** Image resource: frame count, slot mask, cumulative offsets, then the PNGs. */
    static byte[] imageRes(byte[] pngData) {
        return new Bin().u32(1).u32(1).u32(0).u32(pngData.length).bytes(pngData).get();
    }

    /** Table resource: a skipped int, the count, then the values (1, 2 or 4 bytes each). */
    static byte[] table(int width, int[] v) {
        Bin b = new Bin().u32(0).u32(v.length);
        for (int x : v) {
            if (width == 1) b.u8(x); else if (width == 2) b.u16(x); else b.u32(x);
        }
        return b.get();
    }

    static int[] filled(int n, int v) { int[] a = new int[n]; Arrays.fill(a, v); return a; }

    /** Writes vals into t at base. */
    static void set(int[] t, int base, int... vals) { System.arraycopy(vals, 0, t, base, vals.length); }

    // ===== big-endian /res/data*.res: int, version byte 1 and 30 bytes, first index, offsets =====
    static byte[] dataRes(int firstIndex, List<byte[]> entries) throws IOException {
        int header = 4 + 1 + 30 + 4 + 4 * entries.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(0);
        d.writeByte(1);
        d.write(new byte[30]);
        d.writeInt(firstIndex);
        int pos = header;
        for (byte[] e : entries) { d.writeInt(pos); pos += e.length; }
        for (byte[] e : entries) d.write(e);
        return o.toByteArray();
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        new DataOutputStream(o).writeUTF(s);
        return o.toByteArray();
    }
}

/** What the files hold: ids, tables, screens, dialogs, levels and strings. */
final class Content {
    // ---- image ids ('i' group); sprite image ref r gives id 0x10 + r ----
    static final int IMG_UI = 16, IMG_PLANE = 17, IMG_ITEM = 18, IMG_HAZARD = 19, IMG_HUD = 20;
    static final int IMG_FONT_S = 21, IMG_FONT_L = 22, IMG_TILE_MENU = 23, IMG_TILE_SKY = 24, IMG_MISC = 25,
        IMG_CLOUD = 26;
    // ---- 'a' group ----
    static final int SPR_UI = 0, SPR_HUD = 1, SPR_ITEM = 2, SPR_PLANE = 3, SPR_HAZARD = 4;
    static final int FONT_DATA_S = 8, FONT_DATA_L = 9, PAL_WHITE = 10, PAL_YELLOW = 11, PAL_BLACK = 12,
        PAL_RED = 13, PAL_GREEN = 14;
    // ---- 'r' group ----
    static final int RECTS = 128, MAP_MENU = 129, MAP_FLIGHT = 130, LEVEL_MENU = 131; // + screen
    static final int RECT_REF = RECTS - 0x64;
    // rects of table 128 (x, y, w, h; all even)
    static final int[][] RECT = {
        {0, 0, 160, 28}, // 0 menu button
        {0, 0, 2, 2},    // 1 dialog frame piece
        {0, 0, 48, 24},  // 2 plane
        {0, 0, 16, 16},  // 3 coin, pickup
        {0, 0, 40, 40},  // 4 hazard, pursuer
        {0, 0, 24, 24},  // 5 icon
        {0, 0, 32, 32},  // 6 HUD piece
        {0, 0, 64, 32},  // 7 cloud
        {0, 0, 240, 48}, // 8 talk box
    };
    static final int TALK_ANIM = 239;    // the talk box of sprite slot 3 (its rects 1 and 3 give the text width)
    static final int CLOUD_ANIM = 1192;  // the clouds of sprite slot 1, drawn behind menus and flight
    // UI animations drawn small in the icon colour: level pictures, upgrade icons, shop and focus marks
    static final int[] UI_ICONS = new int[10 + 44 + 8];
    static {
        int n = 0;
        for (int an = 13; an <= 22; an++) UI_ICONS[n++] = an;
        for (int an = 40; an <= 83; an++) UI_ICONS[n++] = an;
        for (int an : new int[] {8, 439, 694, 695, 15, 446, 710, 716}) UI_ICONS[n++] = an;
    }
    // Animation records per definition: the highest one the code names is 1320. Records are 4
    // bytes apart (flags, step count, step offsets from +2), so the step table of an animation
    // with n steps runs over the next (2n + 1) / 4 records: the flight animation FLIGHT_ANIM (34
    // steps: heading frames 0-31, 32, 33) is therefore the last record, and HUD animation 0 (16
    // steps, read up to step 15) makes HUD records 1-8 unusable (the code uses none of them).
    static final int ANIMS = 1321, FLIGHT_ANIM = 1320, FLIGHT_STEPS = 34, HUD_STEPS = 16;
    static final int DIALOG_ANIM = 136;   // the dialog frame animation of sprite slot 0
    static final int BUTTON_ANIM = 1;     // UI animation 0 is the dialog frame as well (dialog word 0 may select a step or an animation)

    // ===== sprite definitions =====
    static void sprites(DataGen.Archive a) {
        a.put(SPR_UI, spriteDef(IMG_UI, 0, IMG_ITEM, 5, UI_ICONS, 1));
        a.put(SPR_HUD, spriteDef(IMG_HUD, 6, IMG_HUD, 8, new int[] {TALK_ANIM}, HUD_STEPS));
        a.put(SPR_ITEM, spriteDef(IMG_ITEM, 3, IMG_ITEM, 3, new int[0], 1));
        a.put(SPR_PLANE, spriteDef(IMG_PLANE, 2, IMG_PLANE, 2, new int[0], 1));
        a.put(SPR_HAZARD, spriteDef(IMG_HAZARD, 4, IMG_CLOUD, 7, new int[] {CLOUD_ANIM}, 1));
        // the rect table: a skipped int, 3 header bytes (byte 1 bit 2: 16-bit values), then
        // x, y, w, h per rect, stored halved
        DataGen.Bin r = new DataGen.Bin().u32(0).u8(0).u8(4).u8(0);
        for (int[] q : RECT) r.u16(q[0] / 2).u16(q[1] / 2).u16(q[2] / 2).u16(q[3] / 2);
        a.put(RECTS, r.get());
    }

    /**
     * Two image entries (the main image, the icon image); ANIMS looping animations, one step each
     * but HUD animation 0 and FLIGHT_ANIM (every step the same picture). The
     * dialog animations (0 and 136) of the UI set get the dialog step (10 point boxes: items 0-7,
     * 8 the whole dialog, 9 its panel); the animations in icons the icon step; all others the main
     * step: one part centred on the origin, points 0 and 1 = its box, rect 0 = the origin.
     */
    static byte[] spriteDef(int image, int mainRect, int iconImage, int iconRect, int[] icons, int anim0Steps) {
        DataGen.Bin b = new DataGen.Bin();
        b.u16(2).u16(image - 0x10).u16(RECT_REF).u16(iconImage - 0x10).u16(RECT_REF);
        int recStart = b.size();
        // after the records: the rest of the last record's step table and the skip short read after it
        int stepsStart = recStart + 4 * ANIMS + 2 * FLIGHT_STEPS + 2;
        byte[] main = step(RECT[mainRect], mainRect, 0, false);
        byte[] icon = step(RECT[iconRect], iconRect, 1, false);
        byte[] dialog = step(RECT[1], 1, 0, true);
        int mainAt = stepsStart, iconAt = mainAt + main.length, dialogAt = iconAt + icon.length;
        byte[] d = new byte[dialogAt + dialog.length];
        System.arraycopy(b.get(), 0, d, 0, recStart);
        for (int an = 0; an < ANIMS; an++) {
            int at = (an == DIALOG_ANIM || an == 0) && image == IMG_UI ? dialogAt
                : contains(icons, an) ? iconAt : mainAt;
            int steps = an == FLIGHT_ANIM ? FLIGHT_STEPS : an == 0 ? anim0Steps : 1;
            int rec = recStart + 4 * an;
            d[rec] = 1;              // loop
            d[rec + 1] = (byte) steps;
            for (int k = 0; k < steps; k++) { // every step shows the same picture
                d[rec + 2 + 2 * k] = (byte) (at - rec);
                d[rec + 3 + 2 * k] = (byte) ((at - rec) >> 8);
            }
            an += (2 * steps + 1) / 4; // skip the records the step table ran over
        }
        System.arraycopy(main, 0, d, mainAt, main.length);
        System.arraycopy(icon, 0, d, iconAt, icon.length);
        System.arraycopy(dialog, 0, d, dialogAt, dialog.length);
        return d;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    static byte[] step(int[] r, int rectIndex, int entry, boolean dialog) {
        DataGen.Bin b = new DataGen.Bin();
        int w = r[2], h = r[3];
        int[][] points;
        if (dialog) {
            // item 0 (the message, two lines) on top, items 1-7 below it, 32 px apart
            points = new int[10][];
            points[0] = new int[] {-120, -124, 240, 44};
            for (int k = 1; k < 8; k++) points[k] = new int[] {-100, -74 + (k - 1) * 32, 200, 28};
            points[8] = new int[] {-130, -130, 260, 260};
            points[9] = new int[] {-130, -130, 260, 260};
        } else {
            points = new int[][] {{-w / 2, -h / 2, w, h}, {-w / 2, -h / 2, w, h}};
        }
        b.u8(4 | 8).u8(1).u8(points.length).u8(4);
        // part: image ref and rect ref (offsets 4e and 4e + 2 of entry e: the loader puts the pool
        // slots at +2 from there), flags, x, y, rect index, layer
        b.u16(4 * entry).u16(4 * entry + 2).u8(0).u16(-w / 2).u16(-h / 2).u8(rectIndex).u8(0);
        for (int[] p : points) b.u8(0).u16(p[0]).u16(p[1]).u16(p[2] / 2).u16(p[3] / 2);
        // rects (flag, x, y): 0 the anchor at the origin; 1 and 3 the top corners, 2 the origin
        b.u8(0).u16(0).u16(0).u8(0).u16(-w / 2).u16(-h / 2).u8(0).u16(0).u16(0).u8(0).u16(w / 2).u16(-h / 2);
        return b.get();
    }

    // ===== images =====
    static void images(DataGen.Archive a) {
        a.put(IMG_UI, DataGen.imageRes(DataGen.plainPng(256, 256, 0x9CC3E6)));
        a.put(IMG_PLANE, DataGen.imageRes(DataGen.plainPng(64, 32, 0xD04020)));
        a.put(IMG_ITEM, DataGen.imageRes(DataGen.plainPng(32, 32, 0xF0D020)));
        a.put(IMG_HAZARD, DataGen.imageRes(DataGen.plainPng(64, 64, 0x505050)));
        a.put(IMG_HUD, DataGen.imageRes(DataGen.plainPng(256, 64, 0x40A040)));
        a.put(IMG_TILE_MENU, DataGen.imageRes(DataGen.plainPng(64, 64, 0x3C55DD)));
        a.put(IMG_TILE_SKY, DataGen.imageRes(DataGen.plainPng(32, 32, 0x6FA8F0)));
        a.put(IMG_MISC, DataGen.imageRes(DataGen.plainPng(8, 8, 0x808080)));
        a.put(IMG_CLOUD, DataGen.imageRes(DataGen.plainPng(64, 32, 0xF4F4F4)));
    }

    static void palettes(DataGen.Archive a) {
        int[][] pals = {{PAL_WHITE, 0xFFFFFF}, {PAL_YELLOW, 0xFFE040}, {PAL_BLACK, 0x101010},
            {PAL_RED, 0xE03030}, {PAL_GREEN, 0x30C030}};
        for (int[] p : pals) {
            DataGen.Bin b = new DataGen.Bin().u32(0);
            for (int i = 0; i < 16; i++) {
                int c = i == 1 ? p[1] : 0;
                b.u8(c >> 16).u8(c >> 8).u8(c);
            }
            a.put(p[0], b.get());
        }
    }

    // ===== fonts: glyph sheets drawn with a standard font =====
    static void fonts(DataGen.Archive a) {
        font(a, IMG_FONT_S, FONT_DATA_S, 12);
        font(a, IMG_FONT_L, FONT_DATA_L, 16);
    }

    static void font(DataGen.Archive a, int imageId, int dataId, int size) {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int cellH = (m.getAscent() + m.getDescent() + 1) & ~1;
        List<Integer> chars = new ArrayList<>();
        for (int c = 33; c < 256; c++) if (c < 127 || c >= 160) chars.add(c);
        int cellW = 0;
        for (int c : chars) cellW = Math.max(cellW, m.charWidth(c));
        cellW = (cellW + 2) & ~1;
        int cols = 16, rows = (chars.size() + cols - 1) / cols;
        int w = cols * cellW, h = rows * cellH;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(f);
        for (int i = 0; i < chars.size(); i++) {
            int c = chars.get(i);
            // glyph code 191 is stored where 96 goes and the other way round (the drawing code swaps them)
            g.drawString(String.valueOf((char) c), (i % cols) * cellW, (i / cols) * cellH + m.getAscent());
        }
        g.dispose();
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) px[y * w + x] = (byte) ((img.getRGB(x, y) & 0xFF) > 127 ? 1 : 0);
        a.put(imageId, DataGen.imageRes(DataGen.png(w, h, new int[] {0, 0xFFFFFF}, px)));

        DataGen.Bin b = new DataGen.Bin().u32(0).u8(0).u8(0).u8(chars.size());
        for (int i = 0; i < chars.size(); i++)
            b.u16((i % cols) * cellW / 2).u16((i / cols) * cellH / 2).u16(cellW / 2).u16(cellH / 2);
        b.u8(0).u8(cellH).u8(1).u8(2).u8(0).u8(m.getAscent()); // header: height, tracking, leading, trim, baseline
        int[] frame = new int[256], adv = new int[256];
        for (int i = 0; i < chars.size(); i++) { frame[chars.get(i)] = i; adv[chars.get(i)] = m.charWidth(chars.get(i)); }
        adv[32] = adv[160] = m.charWidth(' ');
        for (int c = 0; c < 256; c++) {
            int s = c == 96 ? 191 : c == 191 ? 96 : c; // the table keeps 96 and 191 swapped
            b.u16(frame[s]).u16(adv[s]);
        }
        a.put(dataId, b.get());
    }

    // ===== tables 100-127 =====
    static final int SCREENS = 14;
    // object types (table 113), 7 shorts: next screen, dialog, arg, kind, widget, variant, depth
    static final int[][] OBJ = new int[96][];
    static int[] widgets = new int[1143 + 8 * 14]; // 11-int entries from 4, 10-int from 928, 14-int from 1143

    static void obj(int type, int next, int dialog, int arg, int kind, int widget) {
        OBJ[type] = new int[] {next, dialog, arg, kind, widget, 0, 1};
    }

    /** Widget entry (11 ints): sprite slot, anim, anim when pressed, sound, y offset, label string, label font, speed, flags, focus slot, marker. */
    static void widget(int w, int anim, int label, int font, int navSlot) {
        DataGen.set(widgets, 4 + w * 11, 0, anim, anim, 32, 0, label, font, 1, 0, navSlot, navSlot < 0 ? -1 : 710);
    }

    static void tables(DataGen.Archive a) {
        // 100 hazards: 5 kinds x (limit, target, message string in table 1)
        a.put(100, DataGen.table(2, new int[] {3, 1, 24, 3, 1, 25, 3, 1, 26, 3, 1, 27, 3, 1, 28}));
        // Which flight table sits at which id follows the built GameEngine's loads: 101 pickups
        // (obstacleTable, 5 shorts), 114 missions (missionTable, 6), 120 flight parameters
        // (extraShorts, 4), 123 flying objects (itemTable, 4).
        // 114 missions: 10 x (type, goal, timer, reward, reward count, message string)
        int[] missions = new int[60];
        // types (the event counted): 0 loops, 6 power-up menu opened (FIRE); 3 stay unhurt until
        // the timer runs out. The reward is pickup 0 (coins) or 1 (energy).
        int[] kinds = {0, 3, 6};
        for (int m = 0; m < 10; m++) DataGen.set(missions, m * 6, kinds[m % 3], 1, 300 + 50 * m, m % 2, 1, 60 + m % 3);
        a.put(114, DataGen.table(2, missions));
        // 102 camera wave bytes
        a.put(102, DataGen.table(1, new int[] {0, 0, 0, 0, 0, 0, 0, 0}));
        // 103 particle colours
        a.put(103, DataGen.table(4, new int[] {0xFFFFFF, 0xFFE040, 0xE03030, 0x30C030, 0x3050E0, 0x808080, 0, 0}));
        // 104 cosine (x = T[a], y = T[64 - a]; read at |a|): 256 x 16.16; 105 angle: 65 entries (atan(k/64) in 1/360 units x 64); 124 sqrt: 16 sqrt(k)
        int[] sin = new int[256], ang = new int[65], sq = new int[256];
        for (int i = 0; i < 256; i++) sin[i] = (int) Math.round(Math.cos(i * Math.PI / 128) * 65536);
        for (int i = 0; i <= 64; i++) ang[i] = (int) Math.round(Math.toDegrees(Math.atan(i / 64.0)) * 256);
        for (int i = 0; i < 256; i++) sq[i] = (int) Math.round(Math.sqrt(i) * 16);
        a.put(104, DataGen.table(4, sin));
        a.put(105, DataGen.table(4, ang));
        a.put(124, DataGen.table(4, sq));
        // 106 fonts: image, data, source font, palette, space width, tracking, leading, baseline, trim
        int[] fonts = {
            IMG_FONT_S, FONT_DATA_S, -1, -1, 4, 1, 2, 0, 0,   // 0 small white
            0, 0, 0, PAL_YELLOW, 4, 1, 2, 0, 0,               // 1 small yellow
            0, 0, 0, PAL_BLACK, 4, 1, 2, 0, 0,                // 2 small black
            IMG_FONT_L, FONT_DATA_L, -1, -1, 5, 1, 2, 0, 0,   // 3 large white
            0, 0, 3, PAL_YELLOW, 5, 1, 2, 0, 0,               // 4 large yellow (screen titles)
            0, 0, 3, PAL_BLACK, 5, 1, 2, 0, 0,                // 5 large black (button labels)
            0, 0, 0, PAL_GREEN, 4, 1, 2, 0, 0,                // 6 small green
            0, 0, 3, PAL_WHITE, 5, 1, 2, 0, 0,                // 7 large white (numbers)
            0, 0, 0, PAL_RED, 4, 1, 2, 0, 0,                  // 8 small red
        };
        a.put(106, DataGen.table(2, fonts));
        // 107 sprite slots: resource id, palette group (-1). Slot 0 menus and dialogs, 1 flight,
        // 2 pickups, 3 HUD, 4-13 the ten planes, 14 the shop marks.
        int[] spr = new int[30];
        int[] slotRes = {SPR_UI, SPR_HAZARD, SPR_ITEM, SPR_HUD, SPR_PLANE, SPR_PLANE, SPR_PLANE, SPR_PLANE,
            SPR_PLANE, SPR_PLANE, SPR_PLANE, SPR_PLANE, SPR_PLANE, SPR_PLANE, SPR_UI};
        for (int i = 0; i < 15; i++) DataGen.set(spr, i * 2, slotRes[i], 0xFF);
        a.put(107, DataGen.table(1, spr));
        // 108 "sound" handles (images loaded per screen): one entry
        a.put(108, DataGen.table(1, new int[] {IMG_MISC, 0}));

        // 109 screens (35 shorts) and 110 colour + flags (2 ints); 111/112 sprite/sound use (6 bytes)
        int[] scr = new int[SCREENS * 35];
        int[] col = new int[SCREENS * 2];
        int[] sprUse = DataGen.filled(SCREENS * 6, 0xFF), sndUse = DataGen.filled(SCREENS * 6, 0xFF);
        for (int s = 0; s < SCREENS; s++) {
            int[] d = DataGen.filled(35, -1);
            d[0] = 2; d[1] = 2;                 // exits: gameVars[0] (select) and [1] (back)
            d[2] = 0x4;                         // back (left soft key) leaves by exit [1]
            d[3] = 10 + s;                      // text table of the screen
            d[4] = 0; d[6] = 0; d[7] = 0; d[8] = 0; d[10] = 0; d[11] = 0; d[12] = 0;
            d[13] = 1;                          // footer: string 1 ("Back: left soft key")
            d[14] = -4;                         // footer bottom at viewHeight - 4
            d[15] = 0;                          // title: string 0
            d[16] = 11; d[17] = 0; d[18] = 8;   // title centred, 8 px from the top
            d[20] = 0; d[21] = 0; d[22] = 0; d[23] = 3; d[25] = 0; d[26] = 0;
            d[27] = 0; d[28] = 0; d[29] = 33; d[30] = 0; d[31] = 0; d[32] = 0; d[33] = 0;
            d[34] = LEVEL_MENU + s;             // the level that places the screen's objects
            System.arraycopy(d, 0, scr, s * 35, 35);
            col[s * 2] = 0x202860;              // background colour
            col[s * 2 + 1] = 0x20 | 0x10000;    // redraw every frame; draw the menu backdrop
            DataGen.set(sprUse, s * 6, 0, 1, 14); // menus keep the UI set, the clouds' set and the shop marks
        }
        screen(scr, 0, 1, 1, 0);               // 0 splash (the first screen): after 2 x 22 frames to 1
        scr[23] = 2;
        scr[34] = -1;
        col[1] = 0x20 | 0x800 | 0x1000;
        screen(scr, 1, 2, 2, 0);               // 1 sound prompt
        scr[35 + 3] = 29;                      // its text table (11 is a talk-box message)
        screen(scr, 2, 13, 13, 0);             // 2 main menu: no soft-key exit; the Exit button asks first
        scr[2 * 35 + 13] = -1;
        scr[2 * 35 + 18] = 40;                 // title below the best distance
        screen(scr, 3, 4, 2, 0x4);             // 3 mode choice / intro offer (dialog 14)
        screen(scr, 4, 12, 3, 0x4);            // 4 shop: object 60 flies
        screen(scr, 5, 10, 2, 0x4 | 0x1);      // 5 help page 1: select turns to page 2, back to the menu
        screen(scr, 10, 2, 5, 0x4 | 0x1);      // 10 help page 2 (the menu's Info): select to the menu, back to page 1
        for (int s : new int[] {5, 10}) { scr[s * 35 + 15] = 3; scr[s * 35 + 16] = 15; } // page text centred
        for (int s = 6; s <= 9; s++) screen(scr, s, 2, 2, 0x4); // 6-9 GMG pages
        screen(scr, 11, 2, 2, 0x4 | 0x1);      // 11 credits
        scr[11 * 35 + 4] = 3;                  // credits pages start at string 3
        col[11 * 2 + 1] |= 0x2000000;          // keep copies of the ~ strings
        col[4 * 2 + 1] |= 0x2000000;           // the shop too: dialogs 9 and 10 restore them before writing ~2 and ~3
        for (int s = 6; s <= 9; s++) col[s * 2 + 1] = 0x20 | 0x20000 | 0x8000; // slide picture over, slide keys
        for (int s = 6; s <= 9; s++) scr[s * 35 + 34] = LEVEL_MENU + 6; // the slide pages share a level
        // 12 the flight: no menu objects, flight sprite sets
        int[] fl = DataGen.filled(35, -1);
        fl[0] = 2; fl[1] = 2; fl[2] = 0; fl[3] = 1; fl[23] = 3; fl[29] = 33;
        System.arraycopy(fl, 0, scr, 12 * 35, 35);
        DataGen.set(sprUse, 12 * 6, 0, 1, 2, 3, 14);
        scr[13 * 35 + 34] = -1;
        a.put(109, DataGen.table(2, scr));
        a.put(110, DataGen.table(4, col));
        a.put(111, DataGen.table(1, sprUse));
        a.put(112, DataGen.table(1, sndUse));

        objects();
        int[] ot = new int[OBJ.length * 7];
        for (int t = 0; t < OBJ.length; t++)
            System.arraycopy(OBJ[t] != null ? OBJ[t] : new int[] {-1, -1, 0, 0, 0, 0, 1}, 0, ot, t * 7, 7);
        a.put(113, DataGen.table(2, ot));

        // 120 flight parameter rows (4 shorts): boost, acceleration, radius, energy (22000 fills
        // half the screen's width)
        a.put(120, DataGen.table(2, new int[] {8, 40, 16, 11000, 10, 48, 16, 14000, 12, 56, 18, 17000}));
        // 115 colour keys: 10 ints per row (5 colour/key pairs), 5 rows (stage backgrounds)
        int[] keys = new int[50];
        for (int r = 0; r < 5; r++) for (int i = 0; i < 5; i++) DataGen.set(keys, r * 10 + i * 2, 0x6FA8F0, 64 * i);
        a.put(115, DataGen.table(4, keys));
        // 117 palette records: 22 bytes (count, 7 colours green/red/blue)
        int[] pr = new int[22];
        pr[0] = 7;
        for (int i = 0; i < 7; i++) DataGen.set(pr, 1 + i * 3, 0x40 + i * 20, 0x30, 0xC0);
        a.put(117, DataGen.table(1, pr));
        // 118 upgrades: per plane 5 x (picture entry, owned value, price / 100)
        int[] up = new int[150];
        for (int p = 0; p < 10; p++) for (int u = 0; u < 5; u++) DataGen.set(up, p * 15 + u * 3, u, u + 1, 1 + u);
        a.put(118, DataGen.table(2, up));
        // 119 particle types, 14 shorts: first row, group, limit, size, rings, ring step, colour,
        // colour 2 (table 103), font, -, -, kind (2 = filled circle), -, flags. Group g owns rows 19g..
        int[] pt = new int[48 * 14]; // the code spawns types up to 46
        for (int t = 0; t < 48; t++) DataGen.set(pt, t * 14, (t % 5) * 19, t % 5, 19, 4, 1, 0, t % 6, (t + 1) % 6, 0, 0, 0, 2, 0, 0);
        a.put(119, DataGen.table(2, pt));
        // 123 flying objects (level zones of kind 4): sprite slot 1, animation, flags, height
        int[] items = new int[32 * 4];
        // flags: 1 hurts (drains energy, slows), 4 pushes along its heading
        for (int i = 0; i < 32; i++) DataGen.set(items, i * 4, 1, FLIGHT_ANIM, i % 3 == 2 ? 4 : 1, 0);
        a.put(123, DataGen.table(2, items));
        // 101 pickups (zones of kind 6, mission rewards): sprite slot 2, animation, duration,
        // amount, flags (2 coins, 4 energy, 1 timed state)
        int[] pick = new int[32 * 5];
        for (int i = 0; i < 32; i++) DataGen.set(pick, i * 5, 2, FLIGHT_ANIM, 0, 10, 2);
        DataGen.set(pick, 5, 2, FLIGHT_ANIM, 0, 50, 4);
        DataGen.set(pick, 10, 2, FLIGHT_ANIM, 100, 0, 1);
        a.put(101, DataGen.table(2, pick));
        // 121 planes: 9 shorts (sprite slot, animation, 4 parameter rows, price / 111, unlock rule (-1 open from the start), -)
        int[] planes = new int[90];
        for (int p = 0; p < 10; p++) DataGen.set(planes, p * 9, 4 + p, FLIGHT_ANIM, p % 3, p % 3, p % 3, p % 3, 5 * p, p <= 1 ? -1 : (p - 1) % 7, 0);
        a.put(121, DataGen.table(2, planes));
        dialogs(a);
        // 125 stages: 5 shorts (message, screens travelled, mission, screens travelled, end kind
        // 1: the mission decides) x 10
        int[] st = new int[50];
        for (int s = 0; s < 10; s++) DataGen.set(st, s * 5, 50 + s, 1, s, 2, 1);
        a.put(125, DataGen.table(2, st));
        // 126 unlock rules: 7 x (kind 1, distance)
        int[] ul = new int[14];
        for (int r = 0; r < 7; r++) DataGen.set(ul, r * 2, 1, 20 + 40 * r);
        a.put(126, DataGen.table(2, ul));
        a.put(127, DataGen.table(4, widgets));
    }

    static void screen(int[] scr, int s, int select, int back, int keys) {
        scr[s * 35] = select;
        scr[s * 35 + 1] = back;
        scr[s * 35 + 2] = keys;
    }

    /** Menu objects: object type ids, their actions and their button widgets. */
    static void objects() {
        // button widgets 24-39: a UI box labelled with string 2..17 of the screen's table, focus slot 3
        for (int j = 0; j < 16; j++) widget(24 + j, BUTTON_ANIM, 2 + j, 5, 3);
        // dialog buttons 60-67 show string 1..8 of the dialog's table (1 Yes, 2 No, 4 Effects, 5 OK)
        for (int j = 0; j < 8; j++) widget(60 + j, BUTTON_ANIM, 1 + j, 5, 3);
        // soft-key widgets 4, 5, 23, 83, shop cards 50-59, slide arrows 79/80, level pictures 13-22,
        // upgrade pictures 40-49 and 68-77: unlabelled boxes
        for (int w : new int[] {4, 5, 23, 83, 79, 80}) widget(w, BUTTON_ANIM, -1, 5, -1);
        widget(81, BUTTON_ANIM, 11, 5, 3); widget(82, BUTTON_ANIM, 12, 5, 3); // dialog "Menu", "Quit"
        for (int w = 13; w <= 22; w++) widget(w, w, -1, 5, -1);
        for (int w = 40; w <= 49; w++) widget(w, w, -1, 5, 2);
        for (int w = 50; w <= 59; w++) widget(w, BUTTON_ANIM, -1, 5, -1);
        for (int w = 68; w <= 77; w++) widget(w, w, -1, 5, 2);
        widget(0, BUTTON_ANIM, -1, 5, -1);
        // shop buttons (labels 2..5 of the shop table): no focus of their own, so that up and down
        // choose the plane and FIRE the upgrade; the right soft key (slot 0) flies, the left (slot 1) leaves
        widget(6, BUTTON_ANIM, 2, 5, 0); widget(7, BUTTON_ANIM, 3, 5, -1); widget(8, BUTTON_ANIM, 4, 5, -1); widget(9, BUTTON_ANIM, 5, 5, 1);
        // toggle entries (10 ints from 928): sprite slot, anim, idle step, pressed step, sound,
        // label string (dialog strings 6..), font, flags, focus slot, marker. Entry 0 is what the
        // dialogs' spare toggles are made of: it takes no focus.
        for (int t = 0; t < 21; t++) DataGen.set(widgets, 928 + t * 10, 0, BUTTON_ANIM, 0, 0, 32, 5 + t, 5, 0, 3, 710);
        DataGen.set(widgets, 928, 0, BUTTON_ANIM, 0, 0, -1, -1, 5, 0, -1, -1);
        // panel entries (14 ints from 1143): sprite slot, anim, step, text string (-1), font, ...
        for (int p = 0; p < 8; p++) DataGen.set(widgets, 1143 + p * 14, 0, BUTTON_ANIM, 0, -1, 3, 0, 0, 0, 0, 1, 1, 0, 0, 0);

        // screen 1: sound prompt
        obj(73, 2, -1, 0, 9, 24);   // "OK" -> main menu
        obj(66, -1, -1, 0, 9, 25);  // "Music on/off": toggles the music, which plays on entry if saved on
        // screen 2: main menu
        obj(74, 3, -1, 0, 9, 24);   // Play -> mode choice
        obj(75, 5, -1, 0, 9, 25);   // Help
        obj(76, 10, -1, 0, 9, 26);  // Info
        obj(70, 6, -1, 0, 9, 27);   // More games (hidden without GMG pages)
        obj(77, 11, -1, 0, 9, 28);  // Credits
        obj(84, -1, 0, 0, 9, 29);   // Language (dialog 0); 78 would draw a soft-key glyph
        obj(79, -1, 5, 0, 9, 30);   // Sound settings (dialog 5)
        obj(80, -1, 12, 0, 9, 31);  // Reset progress (dialog 12)
        obj(81, -1, 13, 0, 9, 32);  // Exit (quit confirm, dialog 13)
        // screen 3: mode choice
        obj(39, 4, -1, 0, 9, 24);   // Endless run: gameMode 0 -> shop
        obj(1, 4, -1, 3, 9, 25);    // Missions: gameMode 3 -> shop
        // screen 4: shop
        obj(60, -1, -1, 0, 9, 6);   // Fly (or buy the selected plane)
        obj(61, -1, -1, 0, 9, 7);   // Buy plane
        obj(47, -1, -1, 0, 9, 8);   // money counter
        for (int u = 0; u < 5; u++) obj(40 + u, -1, -1, u, 9, 68); // upgrade icons: the argument is the upgrade slot
        obj(49, -1, -1, 0, 4, 0);   // where the plane's stats are written
        obj(82, 2, -1, 0, 9, 9);    // Back to the menu
        // screen 11: one "Back" button
        obj(83, 2, -1, 0, 9, 24);
        // main menu: drifting planes (updateMenu moves them and picks their pictures 50-59), behind the buttons
        for (int j = 0; j < 10; j++) { obj(50 + j, -1, -1, 0, 9, 50 + j); OBJ[50 + j][6] = 0; }
        // dialogs: Yes (4), No (5), music (66), effects (67), OK (31), Cancel (63)
        obj(4, -1, -1, 1, 9, 60);   // Yes: closes, result 4
        obj(5, -1, -1, 1, 9, 61);   // No: closes, not confirmed
        obj(67, -1, -1, 0, 9, 63);  // Effects on/off
        obj(31, -1, -1, 1, 9, 64);  // OK: closes, confirmed (object 6 would also leave the screen)
        obj(63, -1, -1, 1, 9, 61);  // Cancel
        obj(65, -1, -1, 1, 9, 81);  // Menu: closes, leaves the flight for the main menu
        obj(88, -1, 11, 0, 9, 82);  // Quit (quit confirm, dialog 11)
        for (int l = 0; l < 5; l++) obj(25 + l, -1, -1, l, 10, 1 + l); // language toggles: value l, kind 0, entry 1 + l
        // object 66 is "Music on/off" on screen 1 (string 3) and in dialog 5 (string 3)
    }

    // 122 dialogs: 30 shorts (frame anim, 8 items x (type, param, font), 3 anchors, flags, text id)
    static void dialogs(DataGen.Archive a) {
        int[] d = new int[15 * 30];
        for (int i = 0; i < 15; i++) {
            int[] def = DataGen.filled(30, -1);
            def[0] = 0; // the dialog frame: step 0 of animation 136, or animation 0
            def[25] = 14; def[26] = 15; def[27] = 14; def[28] = 0; def[29] = 30 + i;
            label(def, 0, 0);
            System.arraycopy(def, 0, d, i * 30, 30);
        }
        // 0 language: five toggles and OK
        for (int l = 0; l < 5; l++) item(d, 0, 1 + l, 10, 25 + l);
        item(d, 0, 6, 9, 31);
        item(d, 2, 1, 9, 31); item(d, 3, 1, 9, 31); item(d, 4, 1, 9, 31);   // bought, bought, no money: OK
        item(d, 5, 1, 9, 66); item(d, 5, 2, 9, 67); item(d, 5, 3, 9, 31); // pause / sound: music, effects, OK,
        item(d, 5, 4, 9, 65); item(d, 5, 5, 9, 88);                      // menu, quit (dialog 11)
        d[5 * 30 + 1] = -1; // no message: setupDialogItem takes every item of dialog 5 for a button
        item(d, 6, 1, 9, 65);                                             // results: Menu (leaves, as the soft key does)
        item(d, 7, 1, 9, 31);                                             // unlock: OK
        // results and unlock show flight strings (no table of their own), where ~2 and ~9 are put
        d[6 * 30 + 29] = d[7 * 30 + 29] = -1; d[6 * 30 + 2] = 73; d[7 * 30 + 2] = 74;
        item(d, 9, 1, 9, 4); item(d, 9, 2, 9, 5);                        // buy plane: yes / no
        item(d, 10, 1, 9, 4); item(d, 10, 2, 9, 5);                      // buy upgrade
        item(d, 11, 1, 9, 4); item(d, 11, 2, 9, 5);                      // quit (flight)
        item(d, 12, 1, 9, 4); item(d, 12, 2, 9, 5);                      // reset progress
        item(d, 13, 1, 9, 4); item(d, 13, 2, 9, 5);                      // quit (menu)
        item(d, 14, 1, 9, 4); item(d, 14, 2, 9, 5);                      // intro offer
        a.put(122, DataGen.table(2, d));
    }

    static void label(int[] def, int item, int string) { def[1 + item * 3] = 8; def[2 + item * 3] = string; def[3 + item * 3] = 5; }

    static void item(int[] d, int dialog, int item, int type, int param) {
        DataGen.set(d, dialog * 30 + 1 + item * 3, type, param, 5);
    }

    // ===== levels and tile maps =====
    static void levels(DataGen.Archive a) {
        a.put(MAP_MENU, tileMap(13, 8, 64));
        a.put(MAP_FLIGHT, tileMap(100, 15, 32));
        // menu screens: objects in a column, zone centres in the 819x480 design space
        int[][] menus = {
            {},                                       // 0
            {73, 66},                                 // 1 sound prompt
            {74, 75, 76, 70, 77, 84, 79, 80, 81},     // 2 main menu
            {39, 1},                                  // 3 mode choice
            {60, 61, 47, 82, 49},                     // 4 shop
            {}, {}, {}, {}, {},                       // 5 help, 6 slides (shared by 6-9): keys only, so
            {},                                       // 10 info             select pages or opens the link
            {83},                                     // 11 credits
        };
        for (int s = 0; s < menus.length; s++) {
            if (s == 0 || (s >= 7 && s <= 9)) continue;
            List<int[]> zones = new ArrayList<>();
            int n = menus[s].length;
            for (int k = 0; k < n; k++) {
                int gap = n == 1 ? 0 : Math.min(60, 320 / (n - 1));
                int cy = n == 1 ? 420 : 250 + (s == 2 ? 30 : 0) - gap * (n - 1) / 2 + k * gap; // main menu below its title
                zones.add(new int[] {3 << 16 | menus[s][k], 320, cy - 14, 180, 28});
            }
            if (s == 2) for (int p = 0; p < 3; p++) zones.add(new int[] {3 << 16 | 50 + p, 320, 400, 48, 24}); // drifting planes
            // a layer for each mission stage, as the menus read the layer of the last stage flown
            // (levelNumber); the objects come from the last layer's zones
            int[][][] layers = new int[10][0][];
            layers[9] = zones.toArray(new int[0][]);
            a.put(LEVEL_MENU + s, level(layers, MAP_MENU, IMG_TILE_MENU));
        }
        // flight levels: coins and energy (pickups, zone kind 6) and hazards (zone kind 4)
        for (int l = 66; l <= 95; l++) a.put(l, level(new int[][][] {flightZones(l)}, MAP_FLIGHT, IMG_TILE_SKY));
        int[][][] stages = new int[10][][];
        for (int s = 0; s < 10; s++) stages[s] = flightZones(s);
        a.put(99, level(stages, MAP_FLIGHT, IMG_TILE_SKY));
    }

    static int[][] flightZones(int seed) {
        List<int[]> z = new ArrayList<>();
        for (int k = 0; k < 20; k++) {
            int x = 400 + k * 140;
            int y = k < 3 ? 320 : 120 + ((k * 7 + seed * 3) % 5) * 60; // first coins at the start height
            if (k % 4 == 3) z.add(new int[] {4 << 16 | (k % 3) << 10, x, y, 40, 40}); // a hazard
            else z.add(new int[] {6 << 16 | (k % 5 == 4 ? 1 : 0) << 10, x, y, 16, 16}); // coins, energy
        }
        return z.toArray(new int[0][]);
    }

    /** GMYL level: one RYAL layer per zone list, each with its ENOZ zones, then " DNE". */
    static byte[] level(int[][][] layers, int mapId, int imageId) {
        DataGen.Bin b = new DataGen.Bin().tag("GMYL").u32(0).u8(0).u8(layers.length).u8(layers.length);
        for (int[][] zones : layers) {
            DataGen.Bin l = new DataGen.Bin();
            // flags 2: palette block (1 palette, none: -1) whose flag words give the tile sheet columns
            int sheetCols = 1;
            l.u8(2).u16(mapId).u8(imageId).u8(1).u16(sheetCols).u16(0).u16(-1);
            l.u16(0).u16(0).u8(0); // x, y, anchor
            DataGen.Bin z = new DataGen.Bin().tag("ENOZ").u32(0).u16(zones.length);
            for (int[] e : zones) {
                z.u32(e[0]).u16(e[1] / 2).u16(e[2] / 2).u16(e[3] / 2).u16(e[4] / 2);
                for (int k = 0; k < 8; k++) z.u32(0);
            }
            byte[] zb = DataGen.Bin.patch32(z.get(), 4, z.size());
            l.bytes(zb);
            byte[] body = l.get();
            b.tag("RYAL").u32(8 + body.length).bytes(body);
        }
        b.tag(" DNE").u32(8);
        return b.get();
    }

    /** YALP tile map: every cell shows tile 1 of the sheet. */
    static byte[] tileMap(int cols, int rows, int tile) {
        DataGen.Bin b = new DataGen.Bin().tag("YALP").u32(0).u8(cols).u8(rows).u8(0).u8(0).u16(tile).u16(tile).u8(0);
        b.bytes(new byte[cols * rows]);
        return b.get();
    }

    // ===== strings: /res/data.res =====
    static void strings() throws IOException {
        TreeMap<Integer, String[]> t = new TreeMap<>();
        t.put(0, new String[] {"Paused: press a key", "", "Loading..."});
        String[] flight = numbered("Flight text", 80);
        set(flight, 2, "Loading...");
        set(flight, 11, "Menu"); // the results dialog's button (widget 81)
        set(flight, 5, "OK");
        set(flight, 19, "Distance");
        set(flight, 20, "Energy");
        set(flight, 23, "Mission: ~1 left");
        set(flight, 24, "Hazard 1 ahead");
        set(flight, 25, "Hazard 2 ahead");
        set(flight, 26, "Hazard 3 ahead");
        set(flight, 27, "Pursuer ahead");
        set(flight, 28, "Storm ahead");
        for (int s = 0; s < 10; s++) flight[40 + s] = "Stage " + (s + 1);
        set(flight, 43, "Results");
        set(flight, 49, "Get ready");
        for (int p = 0; p < 10; p++) flight[59 + p] = "Plane " + (p + 1);
        set(flight, 72, "Record");
        set(flight, 73, "Results: distance ~2");
        set(flight, 74, "New plane: ~9");
        t.put(1, flight);
        // talk-box messages: a string table each (hazards 24-28 and 11 passed, stages 50-59 and 31 all flown, missions 60-62)
        for (int h = 0; h < 5; h++) t.put(24 + h, new String[] {flight[24 + h]});
        for (int s = 0; s < 10; s++) t.put(50 + s, new String[] {"Stage " + (s + 1)});
        t.put(60, new String[] {"Mission: loop the loop"});
        t.put(61, new String[] {"Mission: stay clear of storms"});
        t.put(62, new String[] {"Mission: open the power-ups (fire)"});
        t.put(11, new String[] {"Hazard passed"});
        String back = "Back: left soft key";
        t.put(10, screen("CytaVo", "Loading..."));
        t.put(29, screen("Sound", "", "OK", "Music on/off"));
        t.put(12, screen("Main menu", "Best distance", "Play", "Help", "Info", "More games", "Credits",
            "Language", "Sound", "Reset progress", "Exit"));
        t.put(13, screen("Choose a mode", back, "Endless run", "Missions"));
        String[] shop = numbered("Shop text", 80);
        set(shop, 0, "Shop"); set(shop, 1, back); set(shop, 2, "Fly"); set(shop, 3, "Buy plane");
        set(shop, 4, "Money"); set(shop, 5, "Menu");
        for (int p = 0; p < 10; p++) shop[36 + p] = "Plane " + (p + 1);
        set(shop, 59, "Speed"); set(shop, 60, "Climb"); set(shop, 61, "Grip"); set(shop, 62, "Energy");
        set(shop, 63, "low"); set(shop, 64, "medium"); set(shop, 65, "high");
        set(shop, 66, "low"); set(shop, 67, "medium"); set(shop, 68, "high");
        t.put(14, shop);
        // help pages 5 and 10: string 3 is the page, drawn wrapped ('\u00b6' would start the next string)
        t.put(15, screen("Help page 1", "Fire: page 2   Left soft key: menu", "Back",
            "Help 1/2: fly with up and down, collect coins and energy, avoid hazards."));
        for (int s = 6; s <= 9; s++) t.put(10 + s, screen("More games page " + (s - 5), "Fire: open   Left/right: page   Left soft key: back", "Back"));
        t.put(20, screen("Info page", "Fire: menu   Left soft key: page 1", "Back",
            "Help 2/2: buy planes and upgrades in the shop; your best distance shows on the main menu."));
        t.put(21, new String[] {"Credits", back, "Back", "Credits: ~1", "Year ~2", "Version ~3", "$",
            "Placeholder data", "$"});
        t.put(22, numbered("Flight screen text", 4));
        t.put(23, numbered("Exit screen text", 4));
        // dialog tables: 0 the message, then the labels of the dialog buttons and toggles
        String[] dialogs = {"Language", "Dialog 1", "Plane bought", "Upgrade bought", "Not enough money",
            "Pause", "Results: ~2", "Unlocked: ~9", "Dialog 8", "Buy plane for ~2?", "Buy upgrade for ~3?",
            "Quit the flight?", "Reset progress?", "Quit the game?", "Play the intro mission?"};
        for (int i = 0; i < dialogs.length; i++)
            t.put(30 + i, new String[] {dialogs[i], "Yes", "No", "Music on/off", "Effects on/off", "OK",
                "English", "Francais", "Deutsch", "Espanol", "Italiano", "Menu", "Quit"});
        t.put(31, new String[] {"All stages flown"}); // a talk-box message (dialog 1 is never opened)
        // five language variants (en, fr, de, es, it) split on '|': the same labels, with the
        // language named after the first string of each table
        String[] lang = {"", " (fr)", " (de)", " (es)", " (it)"};
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i <= t.lastKey(); i++) {
            String[] s = t.getOrDefault(i, new String[] {"Unused text " + i}).clone();
            StringBuilder all = new StringBuilder();
            String first = s[0];
            for (int l = 0; l < lang.length; l++) {
                s[0] = first + lang[l];
                all.append(l > 0 ? "|" : "").append(String.join("\u00b6", s));
            }
            entries.add(DataGen.utf(all.toString()));
        }
        DataGen.write("res/data.res", DataGen.dataRes(0, entries));
    }

    static String[] numbered(String what, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = what + " " + i;
        return s;
    }

    static void set(String[] s, int i, String v) { s[i] = v; }

    /** A screen table: 0 title, 1 footer, 2.. button labels and page text. */
    static String[] screen(String title, String footer, String... rest) {
        String[] s = new String[2 + Math.max(rest.length, 16)];
        s[0] = title;
        s[1] = footer;
        for (int i = 0; i < s.length - 2; i++) s[2 + i] = i < rest.length ? rest[i] : "Label " + (2 + i);
        return s;
    }

    // ===== sounds: id 32 a WAV click (type 1), id 33 a MIDI tune (type 2) =====
    static void sounds() throws IOException {
        DataGen.write("res/data1.res", DataGen.dataRes(32, List.of(lenPrefixed(wav()))));
        DataGen.write("res/data2.res", DataGen.dataRes(33, List.of(lenPrefixed(midi()))));
    }

    static byte[] lenPrefixed(byte[] d) {
        return new DataGen.Bin().bytes(DataGen.be(d.length)).bytes(d).get();
    }

    static byte[] wav() {
        int n = 800; // 0.1 s of 8 kHz 8-bit mono
        DataGen.Bin b = new DataGen.Bin().tag("RIFF").u32(36 + n).tag("WAVE").tag("fmt ").u32(16)
            .u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8).tag("data").u32(n);
        for (int i = 0; i < n; i++) b.u8(128 + (int) (40 * Math.sin(i * 2 * Math.PI * 800 / 8000) * (n - i) / n));
        return b.get();
    }

    static byte[] midi() {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        int[] notes = {60, 64, 67, 72};
        for (int note : notes) {
            tr.write(new byte[] {0, (byte) 0x90, (byte) note, 80}, 0, 4);
            tr.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0}, 0, 5); // 480 ticks later
        }
        tr.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        byte[] track = tr.toByteArray();
        return new DataGen.Bin().tag("MThd").bytes(DataGen.be(6)).bytes(new byte[] {0, 0, 0, 1, 1, (byte) 0xE0})
            .tag("MTrk").bytes(DataGen.be(track.length)).bytes(track).get();
    }

    // ===== GMG pages and the word table =====
    static void gmg() throws IOException {
        String gmg = "GMG-Modes: On\nGMG-URL: http://localhost/games\nGMG-URL1: http://localhost/games/1\n"
            + "GMG-URL2: http://localhost/games/2\nGMG-URL3: http://localhost/games/3\n"
            + "GMG-BGCOLOR-DEFAULT: FF000000\nGMG-BGCOLOR-OPERATOR: FF000000\n";
        DataGen.write("GMG/gmg.txt", gmg.getBytes(StandardCharsets.ISO_8859_1));
        DataGen.write("GMG/o.png", DataGen.plainPng(160, 100, 0x404040));
        for (int l = 1; l <= 5; l++) {
            StringBuilder t = new StringBuilder();
            for (char c = 'a'; c <= 'd'; c++) {
                DataGen.write("GMG/l" + l + "/" + c + ".png", DataGen.plainPng(160, 100, 0x306090 + 0x101010 * (c - 'a')));
                t.append("More games page ").append(c - 'a' + 1).append(" (language ").append(l).append(")\n");
            }
            DataGen.write("GMG/l" + l + "/t.txt", t.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        DataGen.Bin w = new DataGen.Bin().u32(0);
        for (int i = 0; i < 16; i++) w.bytes(DataGen.be(0));
        DataGen.write("res/wrdat.res", w.get());
    }
}
