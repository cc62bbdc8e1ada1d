import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every data file, image and sound of the game into src/main/resources (run from the repo root:
 * {@code java tools/DataGen.java}; needs the Debian package fonts-wqy-zenhei). The output is deterministic
 * and committed. Layouts are those of the readers in src/main/java; one method per file, helpers first.
 * All art is placeholder: every image and sprite clip is a plain single-colour rectangle (one colour per role),
 * except the digits of num_1.png, drawn from the font.
 */
public class DataGen {
    static final String BIN = "src/main/resources/bin/";
    static final String PAY = "src/main/resources/com/garsario/channel/bin/";
    static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    static final int[][] FONT_BLOCKS = {{0x20, 0x7E}, {0x3000, 0x303F}, {0x4E00, 0x9FFF}, {0xFF00, 0xFFEF}};
    static final int[] MUSIC_TRACKS = {0, 1, 2};

    // colours of the placeholder art, one per role
    static final int PANEL = 0xF2E6C9, BOX = 0xE4D4AC, CELL = 0xD8C49A, LABEL = 0xC8A870, HEAD = 0x7A5A30;
    static final int BTN = 0x4F6F2A, HIL = 0xFF4000, POPUP = 0xFFF8E0, HUD = 0x302018, HUD2 = 0x584838;
    static final int HERO = 0x2050D0, HURT = 0xF0F0F0, DEAD = 0x505050, STRIKE = 0xFFC020, CHARGE = 0x60A0FF;

    // animation ids (config.bin animationCount 33; 0 = UI sprites, 10 = title)
    static final int A_FX = 1, A_ICON = 2, A_DLG = 3, A_HERO = 4, A_SLIME = 5, A_WOLF = 6, A_BAT = 7, A_BOSS = 8;
    static final int A_CHEST = 9, A_ARCHER = 11, A_PICKUP = 12, A_FLYER = 13, A_SIGN = 14;
    // public icon ids (actions of A_ICON); units are 159 + class
    static final int I_EQUIP = 0, I_HP = 1, I_SK_PET = 2, I_GOODS = 3, I_SK_ATK = 4, I_SK_ACT = 5, I_SK_PAS = 6;
    static final int I_DEBUFF = 7, I_BUFF = 8, I_TOKEN = 9, I_FOOD = 10, I_UNIT = 159;
    // MP potions, the equipment kinds (weapon, hat, armour, accessory, shoes), eggs I_EGG + pet type 0-10. Pet skills
    // are 2: the pet-skill shop draws a skill's type (2, passive) as its icon
    static final int I_MP = 11, I_WEAPON = 12, I_HAT = 13, I_ARMOUR = 14, I_RING = 15, I_SHOES = 16, I_EGG = 17;
    // classes of config.bin
    // class 0 is every pet's (Pet never sets state[0]): listed like the hero, colliding with nothing
    static final int C_PET = 0, C_CONF = 1, C_HELPER = 2, C_PICKUP = 3, C_CHEST = 4, C_MONSTER = 5, C_BOSS = 6;
    static final int C_FLYER = 7, C_NPC = 8, C_SCENERY = 9, C_SCRIPT = 10, C_ZONE = 11, C_KEYS = 12, C_HERO = 13;
    static final int C_KEPT = 14;
    static final int[][] CLASSES = {{0, 0}, {8, 8}, {51, 0x40}, {51, 0}, {60, 3}, {20, 3}, {120, 3}, {9, 0},
        {10, 2}, {50, 2}, {101, 0}, {102, 0}, {104, 0}, {0, 2}, {60, 2}};   // type, kind flags

    // TableHolder.unitActions (monsters, NPCs) and heroActions (hero): the action of each state, stage and facing
    static final int[][] ROWS_A = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
        {6, 6, 10, 14, 7, 7, 11, 15, 8, 8, 12, 16, 9, 9, 13, 17}, {18, 18, 21, 24, 19, 19, 22, 25, 20, 20, 23, 26},
        {27, 27, 28, 29}, {30, 30, 31, 32}, {3, 3, 4, 5}, {3, 3, 4, 5}};
    static final int[][] ROWS_B = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5},
        {9, 9, 13, 17, 10, 10, 14, 18, 11, 11, 15, 19, 12, 12, 16, 20}, {48, 48, 49, 50, 51, 51, 52, 53, 54, 54, 55, 56},
        {0, 0, 1, 2}, {57, 57, 58, 59}, {6, 6, 7, 8},
        {21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 30, 30, 31, 32, 33, 33, 34, 35, 36, 36, 37, 38},
        {39, 39, 40, 41, 42, 42, 43, 44, 45, 45, 46, 47}};

    public static void main(String[] args) throws Exception {
        loadFont();
        font();
        digits();
        images();
        sounds();
        c1();
        helpAbout();
        switchBin();
        d1();
        l1();
        gameData();
        uiform();
        titleAnim();
        sprites();
        scriptSprites();
        petSprites();
        int[] offsets = scenes();
        config(offsets);
        strings();
        flyer();
        scriptData();
    }

    // ---------------------------------------------------------------- output helpers

    static ByteArrayOutputStream buf;
    static DataOutputStream out;

    static DataOutputStream begin() {
        buf = new ByteArrayOutputStream();
        return out = new DataOutputStream(buf);
    }

    static void save(String path) throws IOException {
        out.flush();
        save(path, buf.toByteArray());
    }

    static void save(String path, byte[] data) throws IOException {
        Path p = Paths.get(path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        System.out.println(path + " " + data.length);
    }

    static void utf(String... s) throws IOException {
        for (String t : s) {
            check(t);
            out.writeUTF(t);
        }
    }

    static void shorts(int... v) throws IOException {
        for (int x : v) out.writeShort(x);
    }

    static void ints(int... v) throws IOException {
        for (int x : v) out.writeInt(x);
    }

    /** list8: signed count byte, then that many shorts. */
    static void list8(int... v) throws IOException {
        out.writeByte(v.length);
        shorts(v);
    }

    /** short count, then that many shorts. */
    static void list16(int... v) throws IOException {
        out.writeShort(v.length);
        shorts(v);
    }

    static void utfList(String... s) throws IOException {
        out.writeInt(s.length);
        utf(s);
    }

    static void intList(int... v) throws IOException {
        out.writeInt(v.length);
        ints(v);
    }

    // ---------------------------------------------------------------- font and text rendering

    static Font awtFont;
    static final TreeMap<Short, byte[]> glyphs = new TreeMap<Short, byte[]>();

    static void loadFont() throws Exception {
        for (Font f : Font.createFonts(new File(FONT_FILE))) {
            if (f.getFontName().endsWith("Sharp")) awtFont = f.deriveFont(Font.PLAIN, 12f); // carries 12-px bitmaps
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awtFont);
        for (int[] block : FONT_BLOCKS) {
            for (int c = block[0]; c <= block[1]; c++) {
                byte[] bits = new byte[24];
                if (awtFont.canDisplay(c)) {
                    g.setColor(Color.BLACK);
                    g.fillRect(0, 0, 16, 16);
                    g.setColor(Color.WHITE);
                    g.drawString(String.valueOf((char) c), 0, 10);
                    int w = c < 127 ? 6 : 12, inkRight = -1;
                    for (int y = 0; y < 12; y++)
                        for (int x = 0; x < 16; x++)
                            if ((img.getRGB(x, y) & 0xFF) > 128) inkRight = Math.max(inkRight, x);
                    for (int y = 0; y < 12; y++)
                        for (int x = 0; x <= inkRight; x++)
                            if ((img.getRGB(x, y) & 0xFF) > 128) {
                                // ink wider than the cell is squeezed into it column by column
                                int col = inkRight < w ? x : x * w / (inkRight + 1);
                                bits[y * 2 + (col >> 3)] |= 128 >> (col & 7);
                            }
                }
                glyphs.put((short) c, bits);
            }
        }
    }

    static void check(String s) {
        for (int i = 0; i < s.length(); i++)
            if (!glyphs.containsKey((short) s.charAt(i)))
                throw new IllegalArgumentException("no glyph for U+" + Integer.toHexString(s.charAt(i)) + " in " + s);
    }

    static void dot(BufferedImage img, int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) img.setRGB(x, y, 0xFF000000 | rgb);
    }

    // ---------------------------------------------------------------- images: plain rectangles

    /** An image filled by rectangles {x, y, w, h, rgb} (a plain image: one rectangle of its size). */
    static BufferedImage image(int w, int h, int... rects) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < rects.length; r += 5)
            for (int y = rects[r + 1]; y < rects[r + 1] + rects[r + 3]; y++)
                for (int x = rects[r]; x < rects[r] + rects[r + 2]; x++) dot(img, x, y, rects[r + 4]);
        return img;
    }

    static BufferedImage plain(int w, int h, int rgb) {
        return image(w, h, 0, 0, w, h, rgb);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void savePng(String path, BufferedImage img) throws IOException {
        save(path, png(img));
    }

    /** SpriteModule.read: short n; n x (x, y, w, h); int len; PNG. Clips {w, h, rgb} shelf-packed 256 wide. */
    static byte[] sheet(List<int[]> clips) throws IOException {
        int[][] at = new int[clips.size()][];
        int x = 0, y = 0, rowH = 0;
        List<Integer> rects = new ArrayList<Integer>();
        for (int i = 0; i < clips.size(); i++) {
            int[] c = clips.get(i);
            if (x + c[0] > 256) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            at[i] = new int[] {x, y, c[0], c[1]};
            for (int v : new int[] {x, y, c[0], c[1], c[2]}) rects.add(v);
            x += c[0];
            rowH = Math.max(rowH, c[1]);
        }
        int[] r = new int[rects.size()];
        for (int i = 0; i < r.length; i++) r[i] = rects.get(i);
        byte[] p = png(image(256, Math.max(1, y + rowH), r));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(clips.size());
        for (int[] a : at) for (int v : a) d.writeShort(v);
        d.writeInt(p.length);
        d.write(p);
        d.flush();
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- animations (ani/<id>a.bin, data.md 2.7)

    /** Word 1 of a frame entry: tag (nibble 0), ticks skipped, pixels moved, hit / screen effect (nibble 3). */
    static int word(int tag, int skip, int move, int hit) {
        return tag | skip << 4 | move << 8 | hit << 12;
    }

    /** An animation and its sprite sheets, one sheet per suit (module key). */
    static class Anim {
        final int[] keys;
        final List<List<int[]>> clips = new ArrayList<List<int[]>>();  // per suit: {w, h, rgb}
        final List<int[]> nodes = new ArrayList<int[]>();              // {suit, clip}
        final List<int[]> frames = new ArrayList<int[]>();             // {boxA, boxB, node, dx, dy, ...}
        final List<int[]> actions = new ArrayList<int[]>();            // {cell, frame, delay, word, ...}
        final List<int[]> boxA = new ArrayList<int[]>(), boxB = new ArrayList<int[]>(), cells = new ArrayList<int[]>();
        final Map<String, Integer> memo = new HashMap<String, Integer>();

        Anim(int... keys) {
            this.keys = keys;
            for (int k : keys) clips.add(new ArrayList<int[]>());
            box(boxA, 0, 0, 0, 0);
            box(boxB, 0, 0, 0, 0);
            cells.add(new int[5]);
        }

        int add(List<int[]> list, String key, int[] v) {
            Integer i = memo.get(key);
            if (i == null) {
                list.add(v);
                memo.put(key, i = list.size() - 1);
            }
            return i;
        }

        /** A node drawing a plain w x h rectangle of the given suit. */
        int node(int suit, int w, int h, int rgb) {
            Integer i = memo.get("n" + suit + "," + w + "," + h + "," + rgb);
            if (i != null) return i;
            clips.get(suit).add(new int[] {w, h, rgb});
            memo.put("n" + suit + "," + w + "," + h + "," + rgb, nodes.size());
            nodes.add(new int[] {suit, clips.get(suit).size() - 1});
            return nodes.size() - 1;
        }

        int box(List<int[]> list, int... b) {
            return add(list, (list == boxA ? "a" : "b") + java.util.Arrays.toString(b), b);
        }

        int frame(int a, int b, int... parts) {
            int[] f = new int[parts.length + 2];
            f[0] = a;
            f[1] = b;
            System.arraycopy(parts, 0, f, 2, parts.length);
            frames.add(f);
            return frames.size() - 1;
        }

        /** An action: triples of frame, delay, word 1. */
        int action(int cell, int... entries) {
            int[] a = new int[entries.length + 1];
            a[0] = cell;
            System.arraycopy(entries, 0, a, 1, entries.length);
            actions.add(a);
            return actions.size() - 1;
        }

        /** A one-frame action drawing a plain rectangle centred on the anchor (made once). */
        int centred(int w, int h, int rgb) {
            String k = "c" + w + "," + h + "," + rgb;
            Integer i = memo.get(k);
            if (i == null) memo.put(k, i = action(0, frame(0, 0, node(0, w, h, rgb), -w / 2, -h / 2), 1, 0));
            return i;
        }

        byte[] anim() throws IOException {
            begin();
            out.writeShort(keys.length);
            shorts(keys);
            for (int k : keys) out.writeShort(0);      // subsetsA
            for (int k : keys) out.writeByte(0);       // no equipment variants
            out.writeShort(nodes.size());
            for (int[] n : nodes) out.writeInt(keys[n[0]] << 16 | n[1]);
            out.writeShort(frames.size());
            for (int[] f : frames) {
                out.writeByte(f[0]);
                out.writeByte(f[1]);
            }
            for (int[] f : frames) out.writeByte((f.length - 2) / 3);
            int part = 0;
            for (int[] f : frames) {
                out.writeShort(part);
                part += (f.length - 2) / 3;
            }
            shorts(part, part);
            for (int[] f : frames)
                for (int i = 2; i < f.length; i += 3) out.writeInt(f[i] << 18 | (f[i + 1] & 0x1FF) << 9 | (f[i + 2] & 0x1FF));
            out.writeShort(actions.size());
            for (int[] a : actions) out.writeByte(a[0]);
            for (int[] a : actions) out.writeByte(a.length / 3);
            int entry = 0;
            for (int[] a : actions) {
                out.writeShort(entry);
                entry += a.length / 3 * 2;
            }
            shorts(entry, entry / 2);
            for (int[] a : actions)
                for (int i = 1; i < a.length; i += 3) shorts(a[i] | a[i + 1] << 10, a[i + 2]);
            shorts(boxA.size(), boxB.size());
            for (int[] b : boxA) shorts(b);
            for (int[] b : boxB) shorts(b);
            out.writeShort(cells.size());
            for (int[] c : cells) for (int v : c) out.writeByte(v);
            out.flush();
            return buf.toByteArray();
        }

        void save(int id) throws IOException {
            for (int s = 0; s < keys.length; s++) DataGen.save(BIN + "ani/" + keys[s] + "m.bin", sheet(clips.get(s)));
            DataGen.save(BIN + "ani/" + id + "a.bin", anim());
        }
    }

    // ---------------------------------------------------------------- images (data.md 4)

    /** num_1.png: four strips of 11 glyphs (0-9 and '/') 6 px wide: 5 high at y 0, 5, 10, 7 high at y 15. */
    static void digits() throws IOException {
        BufferedImage img = image(66, 22);
        int[] colours = {0xD02020, 0x108010, 0x2B0A74, 0xFFE040};
        int[] tops = {0, 5, 10, 15}, heights = {5, 5, 5, 7};
        for (int s = 0; s < 4; s++)
            for (int d = 0; d < 11; d++) {
                byte[] bits = glyphs.get((short) "0123456789/".charAt(d));
                int top = 12, bottom = -1;
                for (int r = 0; r < 12; r++)
                    if (bits[r * 2] != 0) {
                        top = Math.min(top, r);
                        bottom = r;
                    }
                // the 8 rows of the glyph sampled down to the strip, keeping its fuller middle row
                boolean low = Integer.bitCount(bits[(top + 4) * 2] & 0xFF) > Integer.bitCount(bits[(top + 3) * 2] & 0xFF);
                int[] rows = heights[s] == 5 ? (low ? new int[] {0, 1, 4, 5, 7} : new int[] {0, 2, 3, 5, 7})
                    : (low ? new int[] {0, 1, 2, 4, 5, 6, 7} : new int[] {0, 1, 2, 3, 5, 6, 7});
                for (int i = 0; i < rows.length; i++)
                    for (int c = 0; c < 6; c++)
                        if ((bits[(top + rows[i] * (bottom - top) / 7) * 2] & (128 >> c)) != 0) {
                            int y = tops[s] + i;
                            if (s == 3) dot(img, d * 6 + c + 1, Math.min(y + 1, 21), 0x202020);
                            dot(img, d * 6 + c, y, colours[s]);
                        }
            }
        savePng(BIN + "num_1.png", img);
    }

    /** The fixed images of data.md 4: each region the code cuts is a plain rectangle, one colour per role. */
    static void images() throws IOException {
        savePng(BIN + "border.png", image(33, 20, 0, 1, 11, 7, 0xFFF0C0, 0, 8, 12, 12, 0xE8D8A8, 14, 0, 19, 20, 0xFFF0C0));
        savePng(BIN + "border2.png", plain(6, 16, 0xE8D8A8));
        savePng(BIN + "note.png", plain(9, 6, 0xF6F3DF));
        // bar pieces: HP (y 0), MP (y 6), EXP (y 12), SP (y 16)
        savePng(BIN + "bar.png", image(45, 21, 0, 0, 45, 6, 0xE03030, 0, 6, 45, 6, 0x3070E0, 0, 12, 45, 4, 0xE0D030,
            0, 16, 45, 5, 0xF08020));
        savePng(BIN + "bossHp.png", plain(75, 24, 0x601818));
        savePng(BIN + "firefly.png", plain(24, 13, 0xE0FF60));
        savePng(BIN + "cloud.png", plain(64, 28, 0xF4F8FF));
        int[] logos = {0x3060A0, 0xA04030, 0x308040};
        for (int i = 1; i <= 3; i++) savePng(BIN + "logo_" + i + ".png", plain(120, 60, logos[i - 1]));
        // music prompt: icon (0,0,43,43), text (0,43,85,15), on (43,27,15,15), off (58,27,15,15)
        savePng(BIN + "music.png", image(85, 58, 0, 0, 43, 43, 0x304878, 0, 43, 85, 15, 0xA0A0A0,
            43, 27, 15, 15, 0x4F6F2A, 58, 27, 15, 15, 0x8A3030));
        savePng(PAY + "xlogo1.png", plain(56, 25, 0x1A6F8A));
        savePng(PAY + "xlogo2.png", plain(25, 25, 0x2A8FAA));
    }

    // ---------------------------------------------------------------- sounds

    static byte[] silentWav(int samples) throws IOException {
        begin();
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));      // PCM
        out.writeShort(Short.reverseBytes((short) 1));      // mono
        out.writeInt(Integer.reverseBytes(8000));           // rate
        out.writeInt(Integer.reverseBytes(8000));           // bytes per second
        out.writeShort(Short.reverseBytes((short) 1));      // block align
        out.writeShort(Short.reverseBytes((short) 8));      // bits
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) out.writeByte(0x80);
        out.flush();
        return buf.toByteArray();
    }

    /** A standard MIDI file, format 0: tempo, program change, one silent bar. */
    static byte[] silentMidi() throws IOException {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0,
            (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        begin();
        out.writeBytes("MThd");
        ints(6);
        shorts(0, 1, 96);
        out.writeBytes("MTrk");
        ints(track.length);
        out.write(track);
        out.flush();
        return buf.toByteArray();
    }

    static void sounds() throws IOException {
        for (String name : new String[] {"a1", "a2", "a3", "a4", "ac", "am", "hurt", "skill", "sprint", "levup", "dialog"})
            save(BIN + "sound/" + name + ".wav", silentWav(400));
        for (int track : MUSIC_TRACKS) save(BIN + "sound/" + track + ".mid", silentMidi());
    }

    // ---------------------------------------------------------------- font.bin (BitmapFont.load)

    static void font() throws IOException {
        begin();
        out.writeByte(12);
        out.writeShort(glyphs.size());
        for (short code : glyphs.keySet()) out.writeShort(code);  // ascending as signed shorts
        for (byte[] bits : glyphs.values()) out.write(bits);
        save(BIN + "font.bin");
    }

    // ---------------------------------------------------------------- c1.bin (ResourceLoader.loadTextResources)

    static final String[] MESSAGES = {
        "没有存档，请先开始新游戏。",               // 0 continue without a save
        "宠物栏已满，无法孵化宠物蛋。",             // 1 egg used, addPet failed
        "没有宠物粮，无法喂食。",                   // 2 feeding without pet food
        "金钱不足。是否购买金币？",                 // 3 two buttons: confirm opens purchase item 2
        "材料不足，无法打造。",                     // 4 crafting
        "所需道具不足，无法打造。",                 // 5
        "打造成功！",                               // 6
        "该物品无法直接使用。",                     // 7
        "", "", "",                                 // 8-10 not shown by the code
        "已开启自动使用药品。",                     // 11
        "已关闭自动使用药品。",                     // 12
        "当前没有出战的宠物。",                     // 13 pet-skill shop
        "宠物无法学习该技能。",                     // 14
        "宠物学会了新技能！",                       // 15
        "出战中的宠物不能存入仓库。",               // 16
        "升级了！",                                 // 17
        "技能等级提升了！",                         // 18 the skill just used went up a level
        "需激活完整版并达到3级后才能购买。",        // 19 purchase gate
        "素材不足。是否购买素材？",                 // 20 two buttons: confirm opens purchase item 4
        "兑换成功！",                               // 21
        "该装备只能装备一件。",                     // 22 equipment 50 worn twice
        "您已经购买过该项目。",                     // 23
        "已达到最高等级99级！",                     // 24
        "没有可分配的属性点。",                     // 25
        "", "",                                     // 26-27 not shown by the code
        "缺少支付组件，游戏无法继续，即将退出。",   // 28 payment library class missing
        "游戏数据异常，即将退出。",                 // 29
        "确定要放生这只宠物吗？",                   // 30 two buttons, pet action 3
    };

    static void c1() throws IOException {
        begin();
        String[] classes = {"", "com.garsario.channel.LTSMS"};
        out.writeShort(classes.length);
        for (String c : classes) {
            byte[] b = c.getBytes("ISO-8859-1");
            out.writeShort(b.length);
            for (byte x : b) out.writeByte(~x);   // the reader inverts every byte
        }
        out.writeShort(MESSAGES.length);
        utf(MESSAGES);
        save(BIN + "c1.bin");
    }

    // ---------------------------------------------------------------- help_about.bin, switch.bin

    static void helpAbout() throws IOException {
        String[] help = {
            "[C=9]基本操作[/C]|方向键或2、4、6、8键：移动。|5键或确定键：攻击、确认。|左软键：打开游戏菜单。|右软键：返回或暂停。|",
            "[C=9]战斗[/C]|连续按攻击键可以打出连击。|快捷栏里放入技能或药品后，按对应的按键即可使用。|快捷栏有两组，可以随时切换。|",
            "[C=9]游戏菜单[/C]|[C=4]属性[/C]：分配升级获得的属性点。|[C=4]物品[/C]：使用道具，更换装备。|[C=4]技能[/C]：查看技能，放入快捷栏。|"
                + "[C=4]宠物[/C]：出战、喂食、学习技能。|[C=4]图鉴[/C]：查看遇到过的怪物。|[C=4]系统[/C]：成就、音量、返回主菜单。|",
            "[C=9]成长[/C]|击败怪物获得经验、金钱和材料，升级后获得属性点。|在商店购买装备和道具，用材料打造更好的装备。|完成任务可以获得丰厚的奖励。|",
            "[C=9]存档[/C]|游戏有两个存档位置。|在选择存档的界面按0键，可以删除选中的存档。|",
        };
        String[] about = {"动作角色扮演游戏|", "版本：1.0||", "操作方法请查看游戏帮助。|", "祝您游戏愉快！"};
        begin();
        out.writeInt(help.length);
        utf(help);
        out.writeInt(about.length);
        utf(about);
        save(BIN + "help_about.bin");
    }

    static void switchBin() throws IOException {
        begin();
        out.writeByte('0');
        save(BIN + "switch.bin");
    }

    // ---------------------------------------------------------------- d1.bin (ResourceLoader.loadTables)

    /** Crafting recipes: result equipment, materials 0-2, money, then (consumable, count) pairs. */
    static final int[][] RECIPES = {{1, 10, 5, 0, 500}, {2, 0, 10, 5, 800, 0, 2}, {3, 5, 5, 5, 1000, 4, 1, 30, 1},
        {4, 40, 20, 10, 3000, 30, 2}, {5, 20, 40, 10, 3000, 30, 2}, {6, 10, 20, 40, 3000, 30, 2},
        {7, 30, 30, 30, 4000, 30, 3}, {8, 20, 30, 0, 1500, 60, 5}, {10, 15, 10, 0, 1000}, {12, 60, 60, 20, 6000, 30, 5},
        {16, 0, 20, 20, 1500, 8, 2}, {13, 30, 0, 10, 2000, 0, 5}, {14, 0, 30, 10, 2000, 4, 5},
        {17, 20, 20, 20, 3000, 30, 2, 3, 1}, {18, 40, 40, 40, 5000, 30, 4, 7, 1}};
    /** Crafting tabs (gameData maps 2-4): the equipment ids of each tab (weapons, armour, accessories). */
    static final int[][] CRAFT_TABS = {{1, 4, 5, 6, 7}, {2, 8, 10, 12, 16}, {3, 13, 14, 17, 18}};

    static final String[][] ACHIEVEMENTS = {
        {"初来乍到", "累计游戏时间达到2小时。", "奖励：三种材料各20。"},
        {"流连忘返", "累计游戏时间达到5小时。", "奖励：三种材料各100，金钱500。"},
        {"废寝忘食", "累计游戏时间达到10小时。", "奖励：三种材料各300，金钱1000。"},
        {"乐此不疲", "累计游戏时间达到30小时。", "奖励：三种材料各1500，金钱5000。"},
        {"踏上旅途", "推进主线剧情（一）。", "奖励：三种材料各10。"},
        {"崭露头角", "推进主线剧情（二）。", "奖励：三种材料各20。"},
        {"小有名气", "推进主线剧情（三）。", "奖励：三种材料各30。"},
        {"声名远扬", "推进主线剧情（四）。", "奖励：三种材料各70。"},
        {"独当一面", "推进主线剧情（五）。", "奖励：三种材料各200，金钱2000。"},
        {"一代宗师", "推进主线剧情（六）。", "奖励：三种材料各350，金钱3000。"},
        {"传奇英雄", "推进主线剧情（七）。", "奖励：三种材料各500，金钱5000。"},
        {"隐藏成就一", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就二", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就三", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就四", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就五", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就六", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就七", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就八", "达成隐藏条件。", "奖励：无。"},
        {"隐藏成就九", "达成隐藏条件。", "奖励：无。"},
        {"小试牛刀", "累计击败100个敌人。", "奖励：三种材料各10。"},
        {"百战之士", "累计击败800个敌人。", "奖励：三种材料各100。"},
        {"千人斩", "累计击败3000个敌人。", "奖励：三种材料各1000，金钱2500。"},
        {"万夫莫敌", "累计击败10000个敌人。", "奖励：三种材料各5000，金钱15000。"},
        {"初窥门径", "完成七条任务线中的任意一条。", "奖励：三种材料各500，金钱1000。"},
        {"渐入佳境", "完成七条任务线中的三条。", "奖励：三种材料各1500，金钱5000。"},
        {"功德圆满", "完成全部七条任务线。", "奖励：金钱10000。"},
        {"职业专精", "任意一个职业技能升到12级。", "奖励：三种材料各800，金钱3000。"},
        {"职业大师", "全部职业技能升到12级。", "奖励：精英礼包1个，金钱10000。"},
        {"天赋专精", "任意一个原生技能升到12级。", "奖励：三种材料各800，金钱3000。"},
        {"天赋大师", "全部原生技能升到12级。", "奖励：大师礼包1个，金钱10000。"},
        {"驯兽能手", "把宠物的一个技能练到12级。", "奖励：金钱5000。"},
        {"小有积蓄", "金钱达到100000。", "奖励：素材1个。"},
        {"富甲一方", "金钱达到1000000。", "奖励：素材2个。"},
        {"挑战者", "挑战等级达到2。", "奖励：三种材料各500，金钱1500。"},
        {"勇往直前", "挑战等级达到6。", "奖励：三种材料各1500，金钱3000。"},
        {"无所畏惧", "挑战等级达到11。", "奖励：三种材料各3000，金钱8000。"},
        {"终极挑战", "完成最终挑战。", "奖励：三种材料各5000，金钱15000。"},
        {"神兵在手", "获得传说装备。", "奖励：传说之剑1把，三种材料各15000。"},
        {"收藏家", "收集进度达到8。", "奖励：三种材料各1000，金钱10000。"},
        {"探险家", "探索进度达到3。", "奖励：三种材料各1000，金钱10000。"},
        {"登峰造极", "等级达到99级。", "奖励：三种材料各3000，金钱15000。"},
    };

    /** The bestiary (unit classes; gameData unit names): where each is met, and what is known of it. */
    static final int[] BESTIARY_IDS = {1, 2, 3, 4, 13, 5, 6, 7, 8, 9, 10, 11, 12, 14};
    static final String[] BESTIARY_NAMES = {"出没：荒野", "出没：荒野", "出没：荒野", "出没：荒野", "出没：荒野深处",
        "出没：远方的森林", "出没：远方的火山", "出没：远方的雪原", "出没：远方的山顶", "出没：远方的遗迹",
        "出没：远方的古堡", "出没：远方的森林", "出没：远方的洞窟", "出没：远方的火山"};
    static final String[] BESTIARY_TEXTS = {
        "软绵绵的小怪物，行动缓慢，适合新手练习。它的攻击带毒，小心中毒。",
        "成群出没的野狼，速度很快，小心被包围。火属性。",
        "喜欢黑暗的蝙蝠，会突然俯冲攻击。冰属性。",
        "从远处放箭的骷髅，靠近它才能还击。",
        "盘踞在荒野深处的魔王，力量强大。火属性。",
        "会走路的老树，性情温和。孵化后可以成为宠物。",
        "浑身冒火的蜥蜴。火属性，孵化后可以成为宠物。",
        "雪原上的狐狸。冰属性，孵化后可以成为宠物。",
        "在雷云中飞翔的鹰。雷属性，孵化后可以成为宠物。",
        "守护遗迹的石像，非常坚硬。孵化后可以成为宠物。",
        "古堡里的幽灵。暗属性，孵化后可以成为宠物。",
        "森林里的蘑菇，会散播孢子。孵化后可以成为宠物。",
        "洞窟深处的毒蜘蛛。暗属性。",
        "火山里的小龙，火与雷两种属性。孵化后可以成为宠物。",
    };

    static void d1() throws IOException {
        begin();
        out.writeShort(RECIPES.length);
        for (int[] r : RECIPES) list16(r);
        out.writeShort(ACHIEVEMENTS.length);
        for (String[] a : ACHIEVEMENTS) utf(a);
        out.writeShort(BESTIARY_IDS.length);
        for (int id : BESTIARY_IDS) out.writeByte(id);
        utf(BESTIARY_NAMES);
        utf(BESTIARY_TEXTS);
        save(BIN + "d1.bin");
    }

    // ---------------------------------------------------------------- l1.bin (GameConfig.loadConfig)

    static void l1() throws IOException {
        begin();
        utf("001", "001", "0000001");       // cpId, gameId, channelId (3, 3, 7 characters)
        utfList();                          // numbers (XOR-ed): none
        utfList();                          // keys
        utfList();                          // channel ids
        utfList();                          // contents
        intList();                          // prices
        intList(4, 2, 2, 2, 2, 4, 4);       // fee per item: its first digit replaces 'S' in the text
        intList();                          // doIndex
        out.writeInt(7);                    // valid
        for (int i = 0; i < 7; i++) out.writeBoolean(true);
        int[][][] result = {
            {},                                         // 0 full version: sets quest variable 129
            {{0, 4}},                                   // 1 revive: the revive now (Hero.rest spends one) and 3 free revives
            {{6, 50000}},                               // 2 money
            {},                                         // 3 double experience: flag only
            {{5, 30, 10}},                              // 4 consumable 30 (the exchange currency) x 10
            {{6, 20000}, {5, 0, 5}, {5, 4, 5}},         // 5 pack: money, HP and MP potions
            {{4, 50, 1}},                               // 6 equipment 50
        };
        out.writeInt(result.length);
        for (int[][] rows : result) {
            out.writeInt(rows.length);
            for (int[] row : rows) intList(row);
        }
        utfList();                          // services
        utfList();                          // update
        utfList(
            "开启完整版：激活后可以继续后面的冒险，信息费S元，是否激活？",
            "原地复活：立即满状态复活，并获得3次免费复活机会，信息费S元。",
            "购买金币：立即获得50000金币，信息费S元。",
            "双倍经验：获得双倍经验效果，信息费S元。",
            "购买素材：立即获得10个素材，可在兑换处换取药品，信息费S元。",
            "超值礼包：获得20000金币、5瓶小红药和5瓶小蓝药，信息费S元。",
            "购买神器：获得神器一件，信息费S元。");
        utfList("完整版已开启！", "复活成功！", "获得50000金币！", "双倍经验已开启！", "获得10个素材！",
            "获得超值礼包！", "获得神器一件！");    // successInfo, per item
        utfList("#", "http://localhost/more"); // recommend; [1] is the more-games address
        out.writeInt(0);                    // channelFlag
        save(BIN + "l1.bin");
    }

    // ---------------------------------------------------------------- gameData.bin (GameDataLoader.load)

    static final String[] UNITS = {"主角", "史莱姆", "野狼", "蝙蝠", "骷髅弓手", "树精", "火蜥蜴", "冰狐",
        "雷鹰", "石像", "幽灵", "蘑菇怪", "毒蜘蛛", "魔王", "小龙"};
    /** Per unit: level-1 value and growth per level of HP, MP, attack, defence, magic attack, magic defence, crit %,
     * evasion, accuracy, experience (to next level for the hero, given when killed for monsters). */
    static final int[][] UNIT_STATS = {
        {200, 20, 50, 10, 15, 3, 5, 2, 10, 3, 5, 2, 5, 0, 5, 0, 120, 0, 10, 20},      // 0 hero
        {20, 5, 0, 0, 12, 2, 3, 1, 5, 1, 2, 1, 0, 0, 5, 0, 80, 0, 12, 3},             // 1 slime
        {100, 20, 0, 0, 25, 3, 6, 1, 5, 1, 3, 1, 10, 0, 10, 0, 85, 0, 20, 5},         // 2 wolf
        {30, 5, 0, 0, 8, 1, 2, 1, 5, 1, 2, 1, 0, 0, 20, 0, 80, 0, 8, 2},              // 3 bat
        {60, 10, 20, 5, 15, 2, 4, 1, 30, 3, 4, 1, 5, 0, 5, 0, 85, 0, 18, 4},          // 4 archer
        {80, 10, 20, 5, 15, 2, 5, 1, 10, 2, 5, 1, 5, 0, 5, 0, 85, 0, 15, 3},          // 5-12, 14 others and pets
        {300, 100, 100, 10, 40, 5, 10, 2, 30, 3, 10, 2, 10, 0, 5, 0, 90, 0, 100, 20}, // 13 boss (d / 100 <= 327)
    };
    /** Skills: name, description, animation variant (TableHolder.heroActions[10] row, "" = not usable). */
    static final String[][] SKILL_TEXTS = {{"重斩", "对前方的敌人造成重击，可能使其中毒。", "0"},
        {"战吼", "一段时间内提升攻击力。", "1"}, {"铁壁", "被动：提升防御力。", ""},
        {"回春", "一段时间内持续恢复生命。", "2"}, {"旋风斩", "横扫前方的敌人，可能使其减速。", "3"},
        {"突刺", "向前突进并刺击敌人。", "4"}, {"净化", "解除身上所有的异常状态。", "5"},
        {"坚韧", "被动：提升生命上限。", ""},
        // 8-15 pet skills: while the pet is out, a lasting buff on its master, of a type no hero skill uses
        // (Actor.addBuff merges lasting buffs of one type, so recalling the pet would take the hero's own away)
        {"守护之心", "宠物出战时，主人的防御力提升。", ""}, {"野性之力", "宠物出战时，主人的攻击力提升。", ""},
        {"灵能共鸣", "宠物出战时，主人的魔攻提升。", ""}, {"疾风之翼", "宠物出战时，主人的移动变得轻快。", ""},
        {"幸运之星", "宠物出战时，主人的运气变好。", ""}, {"全能之源", "宠物出战时，主人的各项能力提升。", ""},
        {"魔力之源", "宠物出战时，主人的魔法上限提升。", ""}, {"寻宝本能", "宠物出战时，怪物掉落更多物品。", ""}};
    /** Skills: type, uses per level, cooldown, icon, price, MP, damage factor /128, per level, then buff pairs. */
    static final int[][] SKILLS = {{0, 5, 20, I_SK_ATK, 100, 5, 256, 16, 1, 0}, {1, 5, 80, I_SK_ACT, 100, 8, 0, 0, 9, 0},
        {2, 1, 0, I_SK_PAS, 100, 0, 0, 0, 11, 0}, {1, 5, 120, I_SK_ACT, 100, 10, 0, 0, 20, 0},
        {0, 5, 40, I_SK_ATK, 200, 12, 320, 16, 2, 0}, {0, 5, 30, I_SK_ATK, 200, 8, 288, 16},
        {1, 5, 200, I_SK_ACT, 200, 15, 0, 0, 33, 0}, {2, 1, 0, I_SK_PAS, 200, 0, 0, 0, 18, 0},
        {2, 1, 0, I_SK_PET, 300, 0, 0, 0, 32, 0}, {2, 1, 0, I_SK_PET, 300, 0, 0, 0, 9, 0},
        {2, 1, 0, I_SK_PET, 400, 0, 0, 0, 10, 0}, {2, 1, 0, I_SK_PET, 500, 0, 0, 0, 26, 0},
        {2, 1, 0, I_SK_PET, 500, 0, 0, 0, 28, 0}, {2, 1, 0, I_SK_PET, 600, 0, 0, 0, 17, 0},
        {2, 1, 0, I_SK_PET, 600, 0, 0, 0, 19, 0}, {2, 1, 0, I_SK_PET, 800, 0, 0, 0, 24, 0}};
    /** Buff types 0-35: name and duration in 16-tick units (-1 lasting); 0-8 are on-hit procs, 0-7 harmful. */
    static final String[] BUFFS = {"冰冻", "中毒", "减速", "眩晕", "定身", "灼烧", "破甲", "虚弱", "吸血", "攻击强化",
        "魔攻强化", "防御强化", "魔防强化", "触发强化", "命中强化", "闪避强化", "祝福", "全能强化", "生命强化", "魔法强化",
        "生命恢复", "魔法恢复", "怒气恢复", "怒气增幅", "掉落提升", "经验提升", "疾风", "守护", "幸运", "暴伤提升",
        "暴击提升", "狂暴", "坚守", "净化", "狂怒", "减伤"};
    static final int[] BUFF_TIME = {2, 6, 4, 2, 2, 4, 6, 6, -1};
    /** Colour of each unit class (its sprite, bestiary and pet icons, egg icon). */
    static final int[] UNIT_COLOURS = {HERO, 0x40B040, 0x806040, 0x503070, 0xC0C0A0, 0x2E8B57, 0xE05020, 0x80D0F0,
        0xE0D040, 0x8C8C8C, 0xB0A0E0, 0xD08080, 0x702080, 0xA02020, 0xD07000};
    /** Pets: the unit class of each pet type 0-10 (Pet.create), and the two pet skills its kind may be born with. */
    static final int[] PET_CLASSES = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14};
    static final int[][] PET_BORN = {{9, 11}, {11, 15}, {9, 12}, {13, 8}, {10, 9}, {8, 14}, {11, 10}, {8, 13},
        {14, 12}, {15, 12}, {9, 13}, {8, 9}, {10, 13}, {9, 10}, {9, 10}};   // by unit class
    static final int[] PET_SKILL_SHOP = {8, 9, 10, 11, 12, 13, 14, 15};
    static final String[] KINDS = {"武器", "头盔", "铠甲", "饰品", "靴子"};
    static final int[] KIND_ICONS = {I_WEAPON, I_HAT, I_ARMOUR, I_RING, I_SHOES};
    /**
     * Named equipment: id, kind (KINDS), price, element bit (-1 none), buff while worn (-1 none), then (bonus stat,
     * value) pairs. Unlisted ids are plain "equipment N", defence + 2. 9, 19, 29 and 50 are the start items.
     */
    static final int[][] EQUIPMENT = {{0, 0, 100, -1, -1, 4, 5}, {1, 0, 300, -1, -1, 4, 12}, {2, 2, 200, -1, -1, 5, 6, 1, 30},
        {3, 3, 300, -1, -1, 7, 5, 3, 10}, {4, 0, 1200, 0, -1, 4, 20}, {5, 0, 1200, 1, -1, 4, 20}, {6, 0, 1200, 2, -1, 4, 20},
        {7, 0, 1200, 3, -1, 4, 20}, {8, 2, 600, -1, -1, 5, 12, 1, 60}, {9, 1, 100, -1, -1, 5, 2}, {10, 1, 400, -1, -1, 5, 5},
        {11, 1, 500, -1, -1, 6, 6, 3, 20}, {12, 2, 1500, -1, -1, 5, 20, 7, 8}, {13, 3, 800, -1, -1, 4, 8},
        {14, 3, 800, -1, -1, 6, 8}, {15, 4, 600, -1, -1, 9, 6}, {16, 4, 600, -1, -1, 5, 4, 10, 5}, {17, 3, 1000, -1, -1, 8, 5},
        {18, 3, 1500, -1, 27, 5, 6, 7, 6}, {19, 2, 100, -1, -1, 5, 2}, {29, 4, 100, -1, -1, 9, 2}, {50, 0, 5000, 0, -1, 4, 10},
        {60, 0, 9000, 2, 9, 4, 40, 8, 10}};
    static final String[] EQUIPMENT_NAMES = {"木剑", "铁剑", "皮甲", "护身符", "火焰剑", "寒冰剑", "雷鸣剑", "暗影剑", "锁子甲",
        "布帽", "铁盔", "法师帽", "秘银甲", "力量戒指", "智慧戒指", "疾风靴", "战靴", "暴击项链", "守护护符", "布衣", "草鞋",
        "神器", "传说之剑"};
    /** Shop 0 (every shopIndex but 22): equipment and consumables on sale. */
    static final int[] SHOP_EQUIPMENT = {0, 1, 2, 3, 8, 9, 10, 11, 13, 14, 15, 16, 17, 19, 29};
    static final int[] SHOP_GOODS = {0, 1, 2, 4, 5, 6, 8, 60, 31, 32};
    static final int[] EXCHANGE = {0, 1, 2, 3, 4, 5, 6, 7, 60};

    static void gameData() throws IOException {
        begin();
        out.writeByte(0);                   // section offsets: none
        out.writeInt(0);
        // A. names
        out.writeByte(0);
        String[] curves = {"生命", "最大生命", "魔法", "最大魔法", "攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "命中", "经验"};
        out.writeByte(curves.length);
        utf(curves);
        String[] elements = {"火", "冰", "雷", "暗"};
        out.writeByte(elements.length);
        utf(elements);
        String[] kinds = {"生命", "生命上限", "魔法", "魔法上限", "攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "命中", "经验"};
        out.writeByte(kinds.length);
        utf(kinds);
        out.writeByte(BUFFS.length);        // {name, visual action (effect animation), HUD icon, proc, duration}
        for (int i = 0; i < BUFFS.length; i++) {
            utf(BUFFS[i]);
            shorts(i < 8 ? 46 : i == 8 ? -1 : 47, i < 8 ? I_DEBUFF : I_BUFF, i < 9 ? 1 : 0, i < 9 ? BUFF_TIME[i] : 10);
        }
        // B. skills (Skill.java); 0-3 every hero has, 4-7 the hero class's
        out.writeByte(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            int[] s = SKILLS[i];
            utf(SKILL_TEXTS[i]);
            shorts(0, s[0], -1, s[1], s[2], s[3], s[4], s[5], s[6], s[7], 0, 0);
            list8();
            list8();
            out.writeByte((s.length - 8) / 2);
            for (int j = 8; j < s.length; j++) out.writeShort(s[j]);
        }
        // C. equipment (EQUIPMENT): the start items 50, 9, 19, 29, the shop's and the crafting results
        int[][] equip = new int[61][];
        String[] equipNames = new String[61];
        for (int k = 0; k < EQUIPMENT.length; k++) {
            equip[EQUIPMENT[k][0]] = EQUIPMENT[k];
            equipNames[EQUIPMENT[k][0]] = EQUIPMENT_NAMES[k];
        }
        out.writeByte(61);
        for (int i = 0; i < 61; i++) {
            int[] e = equip[i] != null ? equip[i] : new int[] {i, 2, 100, -1, -1, 5, 2};
            String name = equipNames[i] != null ? equipNames[i] : "装备" + i;
            utf(name, KINDS[e[1]], name + "。");
            // icon, price, -, kind, model (30: suit 3, else the weapon's suit 0), -, buff while worn
            shorts(KIND_ICONS[e[1]], e[2], 0, e[1], i == 50 ? 30 : 0, 0, e[4], 0, 0);
            if (e[3] >= 0) list8(e[3]);     // element bits: a weapon's element
            else list8();
            int[] bonus = new int[12];      // the 12 base bonuses
            for (int j = 5; j < e.length; j += 2) bonus[e[j]] = e[j + 1];
            list8(bonus);
        }
        // D. consumables (0-3 HP potions, 4-7 MP potions, 8 antidote, 30 exchange currency, 31-41 pet eggs of
        // types 0-10, 47/48 packs, 60 pet food). Category 0 usable (inventory tab 1), 4 other (tab 3, sellable),
        // 1 special (tab 4, not sold)
        String[] potions = {"小红药", "红药", "大红药", "特效红药", "小蓝药", "蓝药", "大蓝药", "特效蓝药", "解毒药"};
        int[] amounts = {100, 300, 800, 2000};
        Map<Integer, String> goods = new HashMap<Integer, String>();
        goods.put(30, "素材");
        goods.put(47, "精英礼包");
        goods.put(48, "大师礼包");
        goods.put(60, "宠物粮");
        for (int t = 0; t < PET_CLASSES.length; t++) goods.put(31 + t, UNITS[PET_CLASSES[t]] + "蛋");
        out.writeByte(61);
        for (int i = 0; i < 61; i++) {
            int[] deltas = new int[12];
            boolean egg = i >= 31 && i < 31 + PET_CLASSES.length;
            String name = i < 9 ? potions[i] : goods.containsKey(i) ? goods.get(i) : "道具" + i;
            if (i < 8) deltas[i < 4 ? 0 : 2] = amounts[i & 3];
            utf(name, egg ? "宠物蛋" : i < 9 ? "药品" : "道具", i < 4 ? "恢复生命。" : i < 8 ? "恢复魔法。" : i == 8 ? "解除中毒。"
                : egg ? "pet" + (i - 31) : name + "。");   // "pet<type>": using it hatches that pet
            int icon = i < 4 ? I_HP : i < 8 ? I_MP : i == 30 ? I_TOKEN : i == 60 ? I_FOOD : egg ? I_EGG + i - 31 : I_GOODS;
            int price = i < 8 ? 50 * (1 + (i & 3)) : egg ? 1000 : i == 60 ? 20 : 100;
            shorts(icon, price, 0, i < 9 || egg ? 0 : i == 30 || i == 60 ? 4 : 1, 0, 0, 0, 0);
            list8(deltas);
            out.writeByte(i == 3 || i == 8 ? 1 : 0);  // pairs (buff type, value): these cure poison
            if (i == 3 || i == 8) shorts(1, -1);
        }
        // E. maps: 2-4 are the crafting tabs
        out.writeByte(5);
        for (int i = 0; i < 5; i++) {
            utf("");
            list16(i >= 2 ? CRAFT_TABS[i - 2] : new int[0]);
            out.writeShort(0);
        }
        // F. units (0 the hero, 2-12 and 14 pets), 12 growth curves: a L^3 + b L^2 + c L + d, all / 100
        out.writeByte(UNITS.length);
        for (int u = 0; u < UNITS.length; u++) {
            int[] s = UNIT_STATS[u < 5 ? u : u == 13 ? 6 : 5];
            utf(UNITS[u], "");
            if (u == 0) shorts(0, 0, 0, 4, 1, 5, 1, 6, 1, 7, 1, -1, 0, -1, 0);   // class skills 4-7 at level 1
            else {                                                                  // a pet's 6 skill candidates
                int a = PET_BORN[u][0], b = PET_BORN[u][1];
                shorts(0, 0, 0, a, 0, b, 0, a, 0, b, 0, a, 0, b, 0);
            }
            out.writeShort(12);
            for (int i = 0; i < 12; i++) {
                int k = i < 2 ? 0 : i < 4 ? 2 : (i - 2) * 2;                       // HP, MP rows twice
                shorts(0, 0, s[k + 1] * 100, s[k] * 100);
            }
            shorts(0, 0, 0, 0, 0);
            out.writeShort(0);
            if (u == 2 || u == 6 || u == 13) list8(0);                              // element bits
            else if (u == 3 || u == 7) list8(1);
            else if (u == 8) list8(2);
            else if (u == 10 || u == 12) list8(3);
            else if (u == 14) list8(0, 2);
            else list8();
        }
        // G. shop lists: equipment, consumables (row 22: the exchange), pet skills
        out.writeByte(23);
        for (int i = 0; i < 23; i++) {
            utf("商店" + i, "");
            shorts(0, 0);
            list16(SHOP_EQUIPMENT);
            list16(i == 22 ? EXCHANGE : SHOP_GOODS);
            list16(PET_SKILL_SHOP);
        }
        // H. npcs
        out.writeByte(0);
        save(BIN + "gameData.bin");
    }

    // ---------------------------------------------------------------- uiform.bin and ani/0 (UI sprites)

    static final Anim UI = new Anim(0);
    static final short[][][] FORM = new short[28][][];

    /** Item [idx] of group g: rect, the action drawn ([2] = -1 when act < 0), the highlight action (hi). */
    static void it(int g, int idx, int x, int y, int w, int h, int act, int hi) {
        if (FORM[g] == null || FORM[g].length <= idx) {
            short[][] grown = new short[idx + 1][];
            for (int i = 0; i < grown.length; i++)
                grown[i] = FORM[g] != null && i < FORM[g].length ? FORM[g][i]
                    : new short[] {0, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 2, -1, 0, 0};
            FORM[g] = grown;
        }
        short[] r = FORM[g][idx];
        r[2] = (short) (act < 0 ? -1 : 0);
        r[3] = (short) Math.max(act, 0);
        r[4] = 0;
        r[9] = (short) x;
        r[10] = (short) y;
        r[11] = (short) w;
        r[12] = (short) h;
        r[15] = (short) (hi < 0 ? -1 : 0);
        r[16] = (short) Math.max(hi, 0);
    }

    /** Art: a plain rectangle of the item's size. */
    static void art(int g, int idx, int x, int y, int w, int h, int rgb) {
        it(g, idx, x, y, w, h, UI.centred(w, h, rgb), -1);
    }

    /** Selectable art: its highlight is a bar along its bottom edge, so what the code draws over it stays seen. */
    static void sel(int g, int idx, int x, int y, int w, int h, int rgb) {
        it(g, idx, x, y, w, h, rgb < 0 ? -1 : UI.centred(w, h, rgb), hil(w, h));
    }

    static int hil(int w, int h) {
        String k = "hil" + w + "," + h;
        Integer i = UI.memo.get(k);
        if (i == null) UI.memo.put(k, i = UI.action(0, UI.frame(0, 0, UI.node(0, w, 3, HIL), -w / 2, h / 2 - 3), 1, 0));
        return i;
    }

    /** A text, number or bar rectangle drawn by the code. */
    static void area(int g, int idx, int x, int y, int w, int h) {
        it(g, idx, x, y, w, h, -1, -1);
    }

    static void textMode(int g, int idx, int mode) {
        FORM[g][idx][14] = (short) mode;
    }

    static void panel(int g, int idx, int x, int y, int w, int h) {
        art(g, idx, x, y, w, h, PANEL);
    }

    static void box(int g, int idx, int x, int y, int w, int h) {
        art(g, idx, x, y, w, h, BOX);
    }

    static void header(int g, int idx) {
        art(g, idx, 70, 28, 100, 18, HEAD);
    }

    /** Soft-key art at the bottom corners: confirm left, back right. */
    static void softKeys(int g, int ok, int back) {
        if (ok >= 0) art(g, ok, 0, 298, 30, 22, BTN);
        if (back >= 0) art(g, back, 210, 298, 30, 22, BTN);
    }

    /** A grid of 28 x 28 cells with highlights: items first..first+n-1, `cols` per row. */
    static void cells(int g, int first, int n, int cols, int x, int y) {
        for (int k = 0; k < n; k++) sel(g, first + k, x + k % cols * 37, y + k / cols * 34, 28, 28, CELL);
    }

    /** A stat label (art) with the value rectangle at its right. */
    static void stat(int g, int labelIdx, int valueIdx, int x, int y) {
        art(g, labelIdx, x, y, 52, 16, LABEL);
        area(g, valueIdx, x + 56, y, 50, 16);
    }

    static void uiform() throws IOException {
        final int W = 240;
        // 21: common parts (cursor, lock, arrows, element icons, minimap dots)
        it(21, 2, 0, 0, 1, 1, UI.action(0, UI.frame(0, 0, UI.node(0, 8, 10, 0xFF2000), 0, -5), 1, 0), -1);
        it(21, 3, 0, 0, 1, 1, UI.action(0, UI.frame(0, 0, UI.node(0, 6, 8, 0xFF9060), 0, -4), 1, 0), -1);
        it(21, 4, 0, 0, 1, 1, UI.centred(30, 18, 0x505050), -1);
        it(21, 5, 0, 0, 1, 1, UI.centred(7, 7, 0x10A010), -1);
        it(21, 6, 0, 0, 1, 1, UI.centred(7, 7, 0xD02020), -1);
        int[] elc = {0xD03020, 0x3090D0, 0xC0A010, 0x703090};
        for (int i = 0; i < 4; i++) it(21, 7 + i, 0, 0, 12, 12, UI.centred(12, 12, elc[i]), -1);
        it(21, 11, -1, -1, 3, 3, UI.centred(3, 3, 0x40FF40), -1);
        it(21, 12, -1, -1, 3, 3, UI.centred(3, 3, 0xFF3030), -1);

        // 0: main-menu tab strip (the tab's own group draws below it)
        art(0, 0, 0, 0, W, 24, HEAD);
        for (int k = 0; k < 6; k++) sel(0, 1 + k, k * 40, 1, 40, 22, LABEL);

        // 1: hero info
        panel(1, 0, 0, 24, W, 296);
        box(1, 2, 8, 30, 72, 90);                       // portrait
        stat(1, 3, 24, 88, 30);
        stat(1, 4, 28, 88, 48);
        stat(1, 5, 34, 88, 66);
        for (int k = 0; k < 3; k++) {
            art(1, k < 2 ? 6 + k : 21, 86, 86 + k * 14, 24, 12, LABEL);
            box(1, 49 + k, 112, 86 + k * 14, 120, 12);   // bar frame; the code fills it
            area(1, 25 + k, 112, 89 + k * 14, 120, 8);   // "value/max" over the bar
        }
        for (int k = 0; k < 5; k++) {
            int x = 8 + k % 2 * 116, y = 130 + k / 2 * 20;
            art(1, 8 + k, x, y, 110, 18, LABEL);
            area(1, 29 + k, x + 64, y, 40, 18);
            sel(1, 43 + k, x, y, 110, 18, -1);
        }
        for (int k = 0; k < 8; k++) stat(1, 13 + k, 35 + k, 8 + k % 2 * 116, 196 + k / 2 * 20);
        softKeys(1, 48, 23);

        // 2: inventory and equipment
        panel(2, 0, 0, 24, W, 296);
        int[][] slots = {{106, 62}, {60, 92}, {60, 46}, {106, 30}, {152, 46}, {152, 92}, {106, 96}};
        for (int k = 0; k < 7; k++) sel(2, 15 + k, slots[k][0], slots[k][1], 28, 28, CELL);
        for (int k = 0; k < 4; k++) sel(2, 22 + k, 8 + k * 56, 130, 52, 20, LABEL);
        cells(2, 26, 12, 6, 12, 156);
        area(2, 52, 230, 156, 4, 62);                      // page indicator
        for (int k = 0; k < 7; k++) {
            int x = 8 + k / 4 * 116, y = 228 + k % 4 * 17;
            stat(2, 53 + k, 38 + k, x, y);
            area(2, 45 + k, x + 96, y + 4, 8, 8);            // up/down arrow
        }
        softKeys(2, 60, 61);

        // 3, 4: item action popups (relative to the cell centre); 5: unequip popup (relative to the slot)
        for (int g = 3; g <= 5; g++) {
            art(g, 0, -26, 14, 52, 36, POPUP);
            for (int k = 0; k < 2; k++) sel(g, 2 + k, -24, 16 + k * 16, 48, 16, LABEL);
        }
        // 7: quick-row popup (relative to a point at the right of the chosen option, or the skill icon)
        art(7, 0, -50, 14, 52, 36, POPUP);
        for (int k = 0; k < 2; k++) sel(7, 2 + k, -48, 16 + k * 16, 48, 16, LABEL);

        // 6: skills
        panel(6, 0, 0, 24, W, 296);
        sel(6, 9, 20, 30, 96, 20, LABEL);
        sel(6, 10, 124, 30, 96, 20, LABEL);
        for (int k = 0; k < 4; k++) {
            int y = 58 + k * 40;
            sel(6, 11 + k, 58, y, 28, 28, CELL);
            area(6, 15 + k, 94, y, 136, 14);
            box(6, 24 + k, 94, y + 18, 136, 9);
        }
        box(6, 1, 8, 220, 224, 74);
        area(6, 23, 12, 224, 216, 66);
        textMode(6, 23, 1);
        softKeys(6, 28, 29);

        // 8: pets; 22: pet action popup (relative to the pet slot)
        panel(8, 0, 0, 24, W, 296);
        box(8, 2, 8, 30, 60, 60);
        for (int k = 0; k < 4; k++) sel(8, 13 + k, 80 + k * 38, 30, 28, 28, CELL);
        stat(8, 3, 20, 8, 96);
        stat(8, 4, 21, 124, 96);
        stat(8, 5, 30, 8, 114);
        art(8, 6, 124, 114, 36, 16, LABEL);
        box(8, 34, 162, 118, 70, 8);
        for (int k = 0; k < 3; k++) {
            int y = 138 + k * 32;
            sel(8, 17 + k, 12, y, 28, 28, CELL);
            area(8, 23 + k, 48, y, 180, 14);
            box(8, 35 + k, 48, y + 18, 180, 8);
        }
        box(8, 1, 8, 236, 224, 58);
        area(8, 29, 12, 240, 216, 50);
        textMode(8, 29, 1);
        softKeys(8, 38, 39);
        art(22, 1, -26, 16, 52, 68, POPUP);
        for (int k = 0; k < 5; k++) sel(22, 2 + k, -24, 18 + (k == 4 ? 0 : k) * 16, 48, 16, LABEL);
        area(22, 9, 0, 0, 1, 1);

        // 9: bestiary list; 10: bestiary entry
        panel(9, 0, 0, 24, W, 296);
        for (int k = 0; k < 8; k++) {
            box(9, 21 + k, 30, 32 + k * 30, 180, 24);
            sel(9, 13 + k, 30, 32 + k * 30, 180, 24, -1);
        }
        softKeys(9, 29, 30);
        panel(10, 0, 0, 24, W, 296);
        box(10, 3, 16, 32, 40, 40);
        area(10, 12, 64, 32, 160, 16);
        area(10, 13, 64, 52, 160, 16);
        art(10, 1, 64, 72, 40, 16, LABEL);
        area(10, 14, 104, 72, 60, 16);
        box(10, 2, 8, 96, 224, 196);
        area(10, 15, 16, 100, 208, 16);
        area(10, 16, 16, 120, 208, 168);
        textMode(10, 16, 1);
        softKeys(10, -1, 17);

        // 11: settings (item 0 is not drawn: 1 is the panel); 12: achievements; 13: achievement
        panel(11, 1, 0, 24, W, 296);
        art(11, 2, 70, 30, 100, 18, HEAD);
        area(11, 3, 0, 0, 1, 1);
        for (int k = 0; k < 5; k++) sel(11, 4 + k, 20, 60 + k * 34, 200, 26, BOX);
        area(11, 9, 0, 0, 1, 1);
        it(11, 10, 170, 166, 40, 18, UI.centred(40, 18, 0x60A040), UI.centred(40, 18, 0x909090));  // auto-use on / off
        area(11, 12, 110, 103, 100, 10);
        area(11, 11, 110, 137, 100, 10);
        panel(12, 0, 0, 24, W, 296);
        header(12, 1);
        for (int k = 0; k < 8; k++) {
            box(12, 21 + k, 16, 52 + k * 30, 208, 24);
            sel(12, 13 + k, 16, 52 + k * 30, 208, 24, -1);
        }
        softKeys(12, 29, 30);
        panel(13, 0, 0, 24, W, 296);
        header(13, 1);
        box(13, 2, 8, 52, 224, 236);
        area(13, 9, 16, 58, 208, 20);
        area(13, 10, 16, 86, 208, 90);
        area(13, 11, 16, 184, 208, 90);
        textMode(13, 10, 1);
        textMode(13, 11, 1);
        softKeys(13, -1, 12);

        // 14: crafting
        panel(14, 0, 0, 0, W, 320);
        header(14, 1);
        for (int k = 0; k < 3; k++) sel(14, 16 + k, 8 + k * 76, 50, 72, 20, LABEL);
        cells(14, 19, 12, 6, 12, 76);
        box(14, 2, 8, 146, 224, 52);
        area(14, 31, 12, 148, 216, 48);
        textMode(14, 31, 1);
        int[] matColours = {0x30B030, 0x3080E0, 0xE08020, 0xF0D020};   // materials 0-2, money
        for (int k = 0; k < 3; k++) {
            art(14, 42 + k, 12 + k * 76, 206, 10, 10, matColours[k]);
            area(14, 32 + k, 24 + k * 76, 204, 50, 14);
        }
        art(14, 45, 12, 222, 36, 14, LABEL);
        area(14, 37, 50, 222, 80, 14);
        for (int k = 0; k < 2; k++) {
            box(14, 10 + k, 12, 240 + k * 28, 24, 24);
            area(14, 39 + k, 42, 240 + k * 28, 120, 24);
            area(14, 35 + k, 166, 240 + k * 28, 60, 24);
        }
        area(14, 12, 0, 0, 1, 1);
        area(14, 13, 0, 0, 1, 1);
        softKeys(14, 14, 15);

        // 15: quest list (from the help menu)
        panel(15, 0, 0, 0, W, 320);
        header(15, 1);
        sel(15, 12, 20, 50, 96, 20, LABEL);
        sel(15, 13, 124, 50, 96, 20, LABEL);
        for (int k = 0; k < 8; k++) {
            box(15, 22 + k, 16, 76 + k * 27, 208, 23);
            sel(15, 14 + k, 16, 76 + k * 27, 208, 23, -1);
        }
        area(15, 30, 0, 0, 1, 1);
        area(15, 31, 20, 70, 200, 220);
        textMode(15, 31, 1);
        softKeys(15, 32, 33);

        // 16: exchange
        panel(16, 1, 0, 0, W, 320);
        art(16, 2, 70, 28, 100, 18, HEAD);
        softKeys(16, 3, 4);
        for (int k = 0; k < 7; k++) {
            int y = 52 + k * 31;
            box(16, 34 + k, 152, y + 1, 68, 26);       // behind the cost: drawn after the icon and the name
            area(16, 5 + k, 8, y, 216, 28);
            area(16, 12 + k, 12, y + 2, 24, 24);
            area(16, 19 + k, 40, y, 110, 28);
            area(16, 26 + k, 156, y + 3, 60, 22);
        }
        area(16, 33, 40, 272, 180, 16);
        area(16, 41, 230, 52, 4, 214);

        // 17: HUD
        art(17, 2, 0, 0, W, 38, HUD);
        art(17, 1, 0, 290, W, 30, HUD);                 // the quick bar; the code draws the six slots' icons
        int f0 = UI.frame(0, 0, UI.node(0, W, 30, HUD2), -W / 2, -15), f1 = UI.frame(0, 0);
        it(17, 20, 0, 290, W, 30, UI.action(0, f0, 2, 0, f1, 2, 0, f0, 2, 0), -1);
        FORM[17][20][4] = -1;                           // played through once by drawAnimIsBlank
        art(17, 3, 2, 3, 14, 12, LABEL);
        area(17, 8, 17, 6, 20, 7);
        area(17, 19, 4, 20, 12, 12);
        area(17, 4, 40, 4, 90, 7);
        area(17, 5, 40, 13, 90, 7);
        area(17, 6, 40, 22, 90, 5);
        area(17, 7, 40, 29, 90, 5);
        for (int k = 0; k < 4; k++) {                   // notice icons: materials 0-2, money
            art(17, 22 + k, 134, 2 + k * 9, 8, 8, matColours[k]);
            area(17, 26 + k, 145, 2 + k * 9, 40, 8);
        }
        area(17, 17, 188, 3, 49, 32);
        it(17, 30, 187, 2, 51, 34, UI.action(0, UI.frame(0, 0, UI.node(0, 51, 2, HUD2), -25, 15), 1, 0), -1);  // under the minimap
        area(17, 10, 182, 40, 56, 34);
        for (int k = 0; k < 6; k++) area(17, 11 + k, 34 + k * 29, 293, 24, 24);
        art(17, 21, 212, 268, 24, 18, HUD2);
        area(17, 18, 60, 40, 120, 28);
        area(17, 34, 64, 41, 84, 12);
        area(17, 32, 148, 44, 14, 7);
        area(17, 31, 164, 41, 12, 12);
        area(17, 33, 64, 56, 112, 7);
        area(17, 35, 45, 40, 150, 24);
        area(17, 36, 60, 51, 120, 7);
        textMode(17, 34, 0);

        // 18: shop; 19: buy/sell dialog
        panel(18, 0, 0, 0, W, 320);
        header(18, 1);
        for (int k = 0; k < 3; k++) sel(18, 11 + k, 8 + k * 76, 50, 72, 20, LABEL);
        cells(18, 14, 12, 6, 12, 76);
        box(18, 26, 8, 146, 224, 100);
        area(18, 27, 12, 148, 216, 96);
        textMode(18, 27, 1);
        art(18, 2, 12, 254, 36, 16, LABEL);
        area(18, 8, 50, 254, 70, 16);
        art(18, 3, 124, 254, 36, 16, LABEL);
        area(18, 9, 162, 254, 70, 16);
        softKeys(18, 6, 7);
        area(18, 10, 0, 0, 1, 1);
        art(19, 0, 30, 96, 180, 128, POPUP);
        area(19, 2, 40, 100, 160, 18);
        area(19, 3, 40, 122, 160, 18);
        art(19, 1, 40, 148, 40, 18, LABEL);
        art(19, 8, 84, 148, 18, 18, LABEL);
        area(19, 4, 104, 148, 50, 18);
        art(19, 9, 156, 148, 18, 18, LABEL);
        art(19, 10, 40, 172, 40, 18, LABEL);
        area(19, 5, 84, 172, 116, 18);
        art(19, 6, 36, 198, 76, 20, BTN);
        art(19, 7, 128, 198, 76, 20, BTN);

        // 20: pet-skill shop (6 is back, 7 confirm)
        panel(20, 0, 0, 0, W, 320);
        header(20, 1);
        cells(20, 11, 12, 6, 12, 52);
        box(20, 23, 8, 124, 224, 120);
        area(20, 24, 12, 126, 216, 116);
        textMode(20, 24, 1);
        art(20, 2, 12, 252, 36, 16, LABEL);
        area(20, 8, 50, 252, 70, 16);
        softKeys(20, 7, 6);

        // 23: pet storage
        panel(23, 0, 0, 0, W, 320);
        header(23, 1);
        art(23, 2, 12, 50, 48, 16, LABEL);
        cells(23, 15, 4, 6, 12, 68);
        art(23, 3, 12, 102, 48, 16, LABEL);
        cells(23, 19, 12, 6, 12, 120);
        stat(23, 4, 31, 12, 194);
        stat(23, 5, 32, 124, 194);
        art(23, 6, 12, 214, 52, 16, LABEL);
        box(23, 35, 68, 218, 160, 9);
        area(23, 33, 0, 0, 1, 1);
        area(23, 34, 0, 0, 1, 1);
        softKeys(23, 13, 14);

        // 24: scroll dialog (5 is the text box, 4 the "more" mark)
        art(24, 0, 6, 200, 228, 112, POPUP);
        area(24, 5, 14, 206, 212, 96);
        it(24, 4, 218, 300, 10, 8, -1, UI.centred(10, 8, 0xC03020));
        for (int k = 1; k < 4; k++) area(24, k, 0, 0, 1, 1);

        // 25: soft-key touch areas of title page 4
        area(25, 38, 0, 298, 48, 22);
        area(25, 39, 192, 298, 48, 22);

        // 26: purchase screen (1 panel, 2 confirm, 3 back, 4 text)
        art(26, 1, 10, 50, 220, 220, POPUP);
        softKeys(26, 2, 3);
        area(26, 4, 20, 80, 196, 180);

        // 27: help menu (in game)
        panel(27, 0, 0, 0, W, 320);
        area(27, 5, 20, 40, 200, 20);
        for (int k = 0; k < 6; k++) box(27, 6 + k, 60, 76 + k * 30, 120, 24);
        area(27, 1, 0, 0, 1, 1);
        area(27, 4, 0, 0, 1, 1);
        softKeys(27, 2, 3);

        begin();
        out.writeShort(0);                  // no names
        out.writeShort(FORM.length);
        for (short[][] group : FORM) {
            out.writeShort(group.length);
            for (short[] item : group) for (short v : item) out.writeShort(v);
        }
        save(BIN + "uiform.bin");
        UI.save(0);
    }

    // ---------------------------------------------------------------- ani/10 (title, drawn at 120,160)

    static void titleAnim() throws IOException {
        Anim t = new Anim(10);
        int banner = t.node(0, 200, 44, 0x8A5A20);
        t.action(0, t.frame(0, 0, t.node(0, 240, 320, 0x1C2A48), -120, -160), 1, 0);  // 0 background
        int[] intro = new int[15];                                                   // 1 intro: the banner drops in
        for (int k = 0; k < 5; k++) {
            intro[3 * k] = t.frame(0, 0, banner, -100, -160 + k * 15);
            intro[3 * k + 1] = 4;
        }
        t.action(0, intro);
        t.action(0, t.frame(0, 0, banner, -100, -100), 1, 0);                        // 2 title
        t.action(0, t.frame(0, 0, t.node(0, 100, 20, HEAD), -50, 70 - 160), 1, 0);    // 3 slot page header
        t.action(0, t.frame(0, 0, t.node(0, 100, 16, 0xFFFFFF), -50, 90), 12, 0, t.frame(0, 0), 8, 0);  // 4 prompt
        int[] entries = {0xB04020, 0x20A040, 0x2060C0, -1, -1, 0xA020A0, 0x20A0A0, 0xC0A020, 0x606060};
        for (int rgb : entries) {                                                    // 5 + 2i enters, 6 + 2i stays
            if (rgb < 0) {
                t.action(0, t.frame(0, 0), 1, 0);
                t.action(0, t.frame(0, 0), 1, 0);
                continue;
            }
            int c = t.node(0, 100, 22, rgb);
            t.action(0, t.frame(0, 0, c, -50 + 24, 113), 2, 0, t.frame(0, 0, c, -50 + 12, 113), 2, 0);
            t.action(0, t.frame(0, 0, c, -50, 113), 1, 0);
        }
        t.save(10);
    }

    // ---------------------------------------------------------------- game animations

    /** A fixed one-rectangle action of n frames (delay d each), rectangle top-left at (dx, dy), rising by rise per frame. */
    static int rising(Anim a, int n, int d, int w, int h, int rgb, int dx, int dy, int rise) {
        int node = a.node(0, w, h, rgb);
        int[] e = new int[3 * n];
        for (int k = 0; k < n; k++) {
            e[3 * k] = a.frame(0, 0, node, dx, dy - k * rise);
            e[3 * k + 1] = d;
        }
        return a.action(0, e);
    }

    /**
     * An actor's animation laid out by a TableHolder table: kinds has one letter per table row (i idle, w walk,
     * d dash, a attack, s skill, c charge, h hurt, x death); the stage of an entry is its index / 4, its facing
     * index % 4 (0 and 1 share the side action, drawn mirrored for 1; the unmirrored art faces left). Anchor at the
     * feet; box A (collision, target) is the 16 x 8 at the feet; box B of a hit frame covers the strike. tag >= 3
     * makes attack frames launch flyer code tag - 3 instead of striking.
     */
    static Anim actor(int[] keys, int[][] table, String kinds, int w, int h, int rgb, int step, int d, int tag) {
        Anim a = new Anim(keys);
        a.cells.set(0, new int[] {step, 0, 0, 0, 0});   // cell byte 0: move step of the walk action
        int boxA = a.box(a.boxA, -8, -8, 8, 0), bodyB = a.box(a.boxB, -8, -8, 8, 0);
        int body = a.node(0, w, h, rgb), hurt = a.node(0, w, h, HURT), dead = a.node(0, w, h, DEAD);
        int charge = a.node(0, w, h, CHARGE), strikeS = a.node(keys.length - 1, 14, 6, STRIKE);
        int strikeV = a.node(keys.length - 1, 6, 14, STRIKE);
        int[][] hitBoxes = {{-32, -16, 0, 4}, {-12, -40, 12, -4}, {-12, -4, 12, 28}};     // side, up, down
        int[][] strikes = {{strikeS, -w / 2 - 14, -h / 2 - 3}, {strikeV, -3, -h - 14}, {strikeV, -3, 0}};
        boolean[] done = new boolean[60];
        for (int r = 0; r < table.length; r++)
            for (int i = 0; i < table[r].length; i++) {
                int act = table[r][i], s = i / 4, f = i % 4 < 2 ? 0 : i % 4 - 1;
                if (done[act]) continue;
                done[act] = true;
                while (a.actions.size() <= act) a.action(0, a.frame(0, 0), 1, 0);
                int still = a.frame(boxA, bodyB, body, -w / 2, -h), hit = 0;
                if ("asc".indexOf(kinds.charAt(r)) >= 0) {
                    int big = kinds.charAt(r) == 'a' ? 0 : 8;    // skills and the charge strike reach further
                    int[] hb = hitBoxes[f];
                    hit = a.frame(boxA, a.box(a.boxB, hb[0] - (f == 0 ? big : big / 2), hb[1] - (f == 1 ? big : 0),
                        hb[2] + (f == 0 ? 0 : big / 2), hb[3] + (f == 2 ? big : 0)),
                        body, -w / 2, -h, strikes[f][0], strikes[f][1], strikes[f][2]);
                }
                int[] e;
                switch (kinds.charAt(r)) {
                    case 'w': e = new int[3 * step];
                        for (int k = 0; k < step; k++) {
                            e[3 * k] = a.frame(boxA, bodyB, body, -w / 2, -h - (k & 1));
                            e[3 * k + 1] = d;
                        }
                        break;
                    case 'd': e = new int[18];
                        for (int k = 0; k < 6; k++) e = put(e, k, still, 1, k > 0 ? word(0, 0, 8, 0) : 0);
                        break;
                    case 'a': e = new int[] {still, d, 0, hit, d, tag >= 3 ? tag : word(Math.min(s, 2), 0, 2, s == 3 ? 2 : 1),
                            still, d, 0, still, d, 0};
                        break;
                    case 's': e = new int[] {still, d, 0, hit, d, word(0, 0, 0, 1), still, d, 0, still, d, 0};
                        break;
                    case 'c': int glow = a.frame(boxA, bodyB, charge, -w / 2, -h);
                        e = s == 0 ? new int[] {glow, d, 0, still, d, 0, glow, d, 0, still, d, 0}
                            : s == 1 ? new int[] {glow, d, 0, glow, d, 0}
                            : new int[] {still, d, 0, hit, d, word(2, 0, 6, 3), still, d, 0, still, d, 0};
                        break;
                    case 'h': int h1 = a.frame(boxA, bodyB, hurt, -w / 2, -h);
                        e = new int[] {h1, 2, word(0, 0, 2, 0), h1, 2, word(0, 0, 2, 0), h1, 2, word(0, 0, 2, 0)};
                        break;
                    case 'x': int x1 = a.frame(boxA, bodyB, dead, -w / 2, -h);
                        e = new int[] {x1, 6, 0, x1, 6, 0};
                        break;
                    default: e = new int[] {still, 4, 0};
                }
                a.actions.set(act, prepend(0, e));
            }
        return a;
    }

    static int[] put(int[] e, int k, int... v) {
        System.arraycopy(v, 0, e, 3 * k, 3);
        return e;
    }

    static int[] prepend(int v, int[] e) {
        int[] r = new int[e.length + 1];
        r[0] = v;
        System.arraycopy(e, 0, r, 1, e.length);
        return r;
    }

    static void sprites() throws IOException {
        // effects and damage digits (config: effect and digit animation ids)
        Anim fx = new Anim(A_FX);
        int[][] spec = {   // first action, count, frames, width, height, colour, rise per frame
            {0, 3, 4, 12, 12, 0xFFF080, 0}, {3, 3, 4, 20, 20, 0xFF9020, 0}, {7, 1, 30, 160, 40, 0xE0C040, 0},
            {8, 1, 12, 32, 48, 0x80F0F0, 2}, {17, 10, 10, 8, 10, 0xE02020, 2}, {27, 10, 10, 10, 12, 0xFFE000, 2},
            {37, 1, 8, 20, 8, 0xA0A0A0, 2}, {38, 8, 8, 24, 24, 0x9040C0, 0}, {48, 4, 8, 24, 24, 0x40C060, 0},
            {57, 1, 8, 24, 24, 0x707070, 0}, {58, 1, 8, 24, 24, 0xFFFFFF, 0}};
        for (int[] sp : spec)
            for (int k = 0; k < sp[1]; k++) {
                while (fx.actions.size() < sp[0] + k) fx.action(0, fx.frame(0, 0), 1, 0);
                rising(fx, sp[2], 1, sp[3], sp[4], sp[5], -sp[3] / 2, sp[0] == 7 ? -sp[4] / 2 : -sp[4] - 8, sp[6]);
            }
        for (int k = 0; k < 2; k++) {      // 46 debuff aura, 47 buff aura, looping over an actor
            int n = fx.node(0, 20, 4, k == 0 ? 0x9040C0 : 0x40C060);
            fx.actions.set(46 + k, new int[] {0, fx.frame(0, 0, n, -10, -34), 3, 0, fx.frame(0, 0, n, -10, -36), 3, 0});
        }
        fx.save(A_FX);
        // public icons: one colour per role; units at 159 + class
        Anim icons = new Anim(A_ICON);
        int[] roles = {0xA0A0B0, 0xE03030, 0x3060E0, 0xC09060, 0xE06020, 0x20A0E0, 0x20A060, 0x9040C0, 0x40C060,
            0xF0D020, 0xA06030};
        int[] more = {0x3060E0, 0xB0B0C0, 0x8090A0, 0x907050, 0xE0C040, 0x806050};  // I_MP, then the KINDS
        for (int i = 0; i < I_UNIT + UNITS.length; i++) {   // one action per id: eggs and units in their class colour
            int rgb = i == I_SK_PET ? 0xE080C0 : i < roles.length ? roles[i] : i < I_EGG ? more[i - roles.length]
                : i < I_EGG + PET_CLASSES.length ? UNIT_COLOURS[PET_CLASSES[i - I_EGG]] : i >= I_UNIT ? UNIT_COLOURS[i - I_UNIT] : -1;
            int w = i >= I_EGG && i < I_EGG + PET_CLASSES.length ? 10 : 14;
            icons.action(0, rgb < 0 ? icons.frame(0, 0) : icons.frame(0, 0, icons.node(0, w, 14, rgb), -w / 2, -7), 1, 0);
        }
        icons.save(A_ICON);
        Anim dialog = new Anim(A_DLG);      // dialog icons: sign numbers 1-8
        for (int i = 0; i < 8; i++) dialog.centred(14, 14, roles[i]);
        dialog.save(A_DLG);
        // the hero: four suits (modules 40-43), the last one holds the strike
        actor(new int[] {40, 41, 42, 43}, ROWS_B, "iwiiwahixdsc", 16, 24, HERO, 6, 1, 0).save(A_HERO);
        // units: slime, wolf, bat, boss, archer (its attack frame launches flyer code 0)
        int[][] units = {{A_SLIME, 16, 14, 0x40B040, 0}, {A_WOLF, 24, 16, 0x806040, 0}, {A_BAT, 16, 12, 0x503070, 0},
            {A_BOSS, 32, 40, 0xA02020, 0}, {A_ARCHER, 16, 24, 0xC0C0A0, 3}};
        for (int[] u : units) actor(new int[] {u[0]}, ROWS_A, "iwiiwahixww", u[1], u[2], u[3], 2, 2, u[4]).save(u[0]);
        // chest: 0 intact, 1 opening, 2 open
        Anim chest = new Anim(A_CHEST);
        int cb = chest.box(chest.boxA, -10, -12, 10, 0);
        int[] chestColours = {0xA06020, 0xD0A040, 0x604020};
        for (int k = 0; k < 3; k++) {
            int f = chest.frame(cb, 0, chest.node(0, 20, 16, chestColours[k]), -10, -16);
            if (k == 0) chest.action(0, f, 4, 0);
            else chest.action(0, f, 3, 0, f, 3, 0);
        }
        chest.save(A_CHEST);
        // pickup, flyer, signpost: one frame each
        int[][] small = {{A_PICKUP, 10, 10, 0xFFE040}, {A_FLYER, 8, 8, 0xF0F0F0}, {A_SIGN, 16, 24, 0x8A6A3A}};
        for (int[] s : small) {
            Anim a = new Anim(s[0]);
            a.action(0, a.frame(a.box(a.boxA, -8, -8, 8, 0), 0, a.node(0, s[1], s[2], s[3]), -s[1] / 2, -s[2] - 4), 2, 0);
            a.save(s[0]);
        }
    }

    /** Pets: the animation of each pet type (TableHolder.petAnimIds, ids 22-32, module key = id) in its class colour. */
    static void petSprites() throws IOException {
        short[] ids = {22, 23, 24, 25, 27, 26, 28, 31, 29, 30, 32};
        for (int t = 0; t < ids.length; t++)
            actor(new int[] {ids[t]}, ROWS_A, "iwiiwahixww", 14, 12, UNIT_COLOURS[PET_CLASSES[t]], 2, 2, 0).save(ids[t]);
    }

    // ---------------------------------------------------------------- scenes: maps, tile sheets, minimaps, scenes.bin

    /** Tiles of a map: '.' floor, '#' wall, 'D' door mat (a free spot kept for a door), ',' second floor. */
    static final String TILES = ".#D,";
    static final int[][] TILE_COLOURS = {{0x5A8A3A, 0x3A3A3A, 0xB08040, 0x4A7A2A}, {0x8A7050, 0x2A2A2A, 0xB08040, 0x705038}};

    static char[][] grid(int cols, int rows) {
        char[][] m = new char[rows][cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) m[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? '#' : '.';
        return m;
    }

    static void fill(char[][] m, int x0, int y0, int x1, int y1, char c) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) m[y][x] = c;
    }

    /** map/<scene>.bin (Grid.java) with its tile sheet tile/<scene>m.bin and minimap sm/<scene>.png. */
    static void map(int scene, char[][] m) throws IOException {
        List<int[]> clips = new ArrayList<int[]>();
        for (int c : TILE_COLOURS[scene]) clips.add(new int[] {16, 16, c});
        save(BIN + "tile/" + scene + "m.bin", sheet(clips));
        begin();
        shorts(m[0].length, m.length, scene);
        for (char[] row : m)
            for (char c : row) {
                out.writeShort(TILES.indexOf(c));
                out.writeByte(0);
                out.writeByte(c == '#' ? 1 : 0);
            }
        save(BIN + "map/" + scene + ".bin");
        // the HUD cuts a 49 x 32 window at 1/16 scale from it
        savePng(BIN + "sm/" + scene + ".png", plain(Math.max(m[0].length, 49), Math.max(m.length, 32), TILE_COLOURS[scene][0]));
    }

    /** A scene row (48 shorts): class, flags, animation, position, facing; the caller sets the rest. */
    static short[] row(int cls, int flags, int anim, int x, int y, int facing) {
        short[] r = new short[48];
        r[0] = (short) cls;
        r[2] = (short) flags;
        r[5] = -1;
        r[6] = (short) anim;
        r[8] = (short) x;
        r[9] = (short) y;
        r[15] = (short) facing;
        return r;
    }

    /** The scene-config row: weather (-1, 0 clouds, 1 fireflies), minimap, camera target, level, music. */
    static short[] config(int weather, int minimap, int level, int music) {
        short[] r = row(C_CONF, 0, -1, 0, 0, 0);
        r[15] = (short) weather;
        r[16] = (short) minimap;
        r[17] = -1;
        r[18] = (short) level;
        r[19] = (short) music;
        return r;
    }

    /**
     * A monster row (BattleUnit): v = respawn, sight angle, sight radius, attack radius, attack angle, unit class,
     * level, AI mode, innate buffs 1 and 2 and their level, drop 1 code and %, drop 2 code and %, materials 0-2.
     */
    static short[] monster(int cls, int anim, int x, int y, int... v) {
        short[] r = row(cls, 26, anim, x, y, 3);
        int[] at = {18, 19, 20, 25, 26, 33, 34, 42, 31, 32, 44, 35, 36, 37, 38, 40, 39, 41};
        for (int i = 0; i < at.length; i++) r[at[i]] = (short) v[i];
        int[] variants = {40, 70, 90, 100};          // cumulative % of attack variants 0-3
        for (int i = 0; i < 4; i++) r[27 + i] = (short) variants[i];
        return r;
    }

    /** Door mats kept free for the scene links of the scripts (tile x, y per scene). */
    static final int[][] DOORS = {{21, 3}, {2, 2}};

    static int[] scenes() throws IOException {
        char[][] m0 = grid(24, 30);
        fill(m0, 1, 8, 10, 8, '#');                   // a wall south of the start
        m0[DOORS[0][1]][DOORS[0][0]] = 'D';
        map(0, m0);
        char[][] m1 = grid(40, 40);
        fill(m1, 9, 27, 30, 38, ',');                 // the boss arena, open at the top
        fill(m1, 8, 26, 31, 26, '#');
        fill(m1, 18, 26, 21, 26, ',');
        fill(m1, 8, 26, 8, 38, '#');
        fill(m1, 31, 26, 31, 38, '#');
        m1[DOORS[1][1]][DOORS[1][0]] = 'D';
        map(1, m1);

        short[] sign = row(C_SCENERY, 26, A_SIGN, 200, 200, 3);
        sign[10] = 192;
        sign[11] = 172;
        sign[12] = 208;
        sign[13] = 200;
        short[] chest = row(C_CHEST, 26, A_CHEST, 160, 64, 0);
        chest[15] = 102;                              // drop: equipment 2, always, "+2", back after 160 frames
        chest[16] = 100;
        chest[17] = 2;
        chest[18] = 20;
        short[][][] scenes = {
            {row(C_HERO, 24, A_HERO, 64, 80, 3), config(0, 0, 0, 1), sign},
            {row(C_HERO, 24, A_HERO, 64, 64, 3), config(1, 1, 0, 2), row(C_HELPER, 26, A_PICKUP, 0, 0, 0),
                monster(C_MONSTER, A_SLIME, 96, 300, 3, 256, 64, 28, 128, 1, 1, 1, 1, -1, 12, 0, 100, -1, 0, 2, 1, 0),
                monster(C_MONSTER, A_SLIME, 200, 300, 6, 256, 64, 28, 128, 1, 1, 1, 11, -1, 1, 4, 50, 101, 50, 2, 1, 0),
                monster(C_MONSTER, A_WOLF, 320, 160, 10, 256, 72, 28, 128, 2, 2, 1, -1, -1, 0, 209, 100, -1, 0, 1, 3, 1),
                monster(C_MONSTER, A_BAT, 480, 100, 10, 256, 48, 28, 128, 3, 1, 0, -1, -1, 0, 1, 30, -1, 0, 1, 0, 1),
                monster(C_MONSTER, A_ARCHER, 520, 300, 10, 256, 128, 120, 64, 4, 2, 1, -1, -1, 0, 5, 50, -1, 0, 0, 2, 2),
                monster(C_BOSS, A_BOSS, 320, 560, 0, 256, 96, 40, 128, 13, 3, 3, -1, -1, 0, 103, 100, -1, 0, 10, 10, 10),
                chest, row(C_PICKUP, 26, A_PICKUP, 64, 160, 0)}};
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int[] offsets = new int[scenes.length + 1];
        for (int s = 0; s < scenes.length; s++) {
            short[][] rows = join(scenes[s], scriptRows(s));
            begin();
            shorts(s + 1, 0);                          // string table, unused
            ints(0);                                  // scene flags
            shorts(0, rows.length);
            for (int i = 0; i <= rows.length; i++) ints(i * 96);
            for (int i = 0; i < rows.length; i++) {
                rows[i][1] = (short) i;
                for (short v : rows[i]) out.writeShort(v);
            }
            trailers(s);
            out.flush();
            all.write(buf.toByteArray());
            offsets[s + 1] = all.size();
        }
        save(BIN + "scenes.bin", all.toByteArray());
        return offsets;
    }

    // ---------------------------------------------------------------- config.bin, string.bin, flyer.bin

    static void config(int[] sceneOffsets) throws IOException {
        begin();
        out.writeByte(sceneOffsets.length - 1);
        ints(sceneOffsets);
        shorts(A_DLG, A_FX, A_ICON, A_FX);           // dialog icon, digit, public icon, effect animation ids
        shorts(33, 2, 64);                           // animationCount, spriteCount (tile sheets), moduleCount
        int[] common = {A_FX, A_ICON, A_DLG, A_HERO};
        list16(concat(common, A_SIGN, A_PROP, A_VILLAGER, A_MERCHANT));
        list16(concat(common, A_SLIME, A_WOLF, A_BAT, A_BOSS, A_CHEST, A_ARCHER, A_PICKUP, A_FLYER, A_PROP, A_VILLAGER));
        out.writeByte(CLASSES.length);
        for (int[] c : CLASSES) {
            shorts(0, c[0]);                          // sprite (unread), type
            out.writeByte(0);
            out.writeByte(c[1]);
            out.writeByte(0);
        }
        save(BIN + "config.bin");
    }

    static int[] concat(int[] a, int... b) {
        int[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Table 0 is loaded at start, table s + 1 with scene s (key-sequence texts and key strings). */
    static void strings() throws IOException {
        // scene 1: the boulder's key-sequence bar (row S1_BAR): entries (text 0, keys 1), (text 2, keys 3), end text 4
        String[][] tables = {{}, {}, {"按下5键，用力推！", "5", "按下2、4、6、8键！", "2468", "巨石被推开了！"}};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[tables.length + 1];
        for (int t = 0; t < tables.length; t++) {
            begin();
            out.writeShort(tables[t].length);
            utf(tables[t]);
            out.flush();
            body.write(buf.toByteArray());
            offsets[t + 1] = body.size();
        }
        begin();
        out.writeShort(tables.length);
        ints(offsets);
        out.write(body.toByteArray());
        save(BIN + "string.bin");
    }

    /** Flyer code 0 (Ai.java): the archer's arrow, class 7, flies 6 px a tick for 30 ticks, magic attack. */
    static void flyer() throws IOException {
        begin();
        shorts(1, 1, -8, -12, 8, 8);                 // hit box around the flyer
        shorts(1, 1, C_FLYER, A_FLYER, 0, 16, 0, 6, 0, 30, 1, 0, 0, 0, 0, 0);
        shorts(0, 0, 0);                             // hit boxes, tiles, anchors: none
        save(BIN + "flyer.bin");
    }

    // ---------------------------------------------------------------- var.bin, choice.bin, quest.bin, scripts

    // ScriptRunner opcodes (the table at the top of ScriptRunner.java)
    static final int TRIGGER = 0, END = 1, GOTO = 2, IF = 3, SET = 4, QUEST = 5, DIALOG = 6, ASK = 7, TRAILER = 8,
        CAMERA = 9, SCENE = 10, TITLE = 11, SAVE = 12, KEYS = 13, BUY = 14, WALK = 15, WAIT = 16, MENU = 17, GIVE = 18,
        SPAWN = 19, REMOVE = 20, EFFECT = 21, MUSIC = 22, NOTICE = 23, MESSAGE = 24, COUNTDOWN = 25;

    // animations of the scripted actors: props (one action per look), villagers, merchants
    static final int A_PROP = 15, A_VILLAGER = 16, A_MERCHANT = 17;
    static final int P_CRYSTAL = 0, P_BOARD = 1, P_STELE = 2, P_BUSH = 3, P_BOULDER = 4, P_TRIAL = 5, P_GATE = 6;

    // scene 0 rows after hero, config and sign: the menu NPCs first (their positions are relied on), then the rest
    static final int S0_SHOP = 3, S0_CRAFT = 4, S0_STORAGE = 5, S0_PET_SKILLS = 6, S0_EXCHANGE = 7, S0_ELDER = 8;
    static final int S0_SAVE = 9, S0_TRAILER_ZONE = 10, S0_MESSENGER = 11, S0_DOOR = 12;
    // scene 1 rows after the fight content (rows 0-10)
    static final int S1_DOOR = 11, S1_BOARD = 12, S1_STELE = 13, S1_BUSH = 14, S1_BOULDER = 15, S1_BAR = 16;
    static final int S1_TRIAL = 17, S1_WATCHER = 18, S1_GATE = 19, S1_GATE_ZONE = 20, S1_TRAVELLER = 21;
    // script ids (index in script/<scene>.bin)
    static final int P0_SHOP = 0, P0_CRAFT = 1, P0_STORAGE = 2, P0_PET_SKILLS = 3, P0_EXCHANGE = 4, P0_ELDER = 5;
    static final int P0_SAVE = 6, P0_TRAILER = 7, P0_DOOR = 8;
    static final int P1_DOOR = 0, P1_BOARD = 1, P1_STELE = 2, P1_BUSH = 3, P1_BOULDER = 4, P1_TRIAL = 5, P1_WATCHER = 6;
    static final int P1_GATE = 7, P1_TRAVELLER = 8;
    // where a door puts the hero
    static final int[] SPAWN0 = {344, 88, 3}, SPAWN1 = {64, 64, 3};
    // quest variables of the content: 1 the trailer was seen, 2 the trial is done (per saved game)
    static final int V_TRAILER = 1, V_TRIAL = 2;

    static void scriptSprites() throws IOException {
        Anim p = new Anim(A_PROP);
        int[][] looks = {{16, 24, 0x60E0F0, 16}, {24, 28, 0x8A6A3A, 16}, {20, 32, 0x909090, 16}, {28, 16, 0x2E7A2E, 24},
            {28, 24, 0x7A7068, 24}, {20, 20, 0xC0A0E0, 16}, {64, 32, 0x5A5048, 64}};   // w, h, colour, box width
        for (int[] l : looks)
            p.action(0, p.frame(p.box(p.boxA, -l[3] / 2, -12, l[3] / 2, 0), 0, p.node(0, l[0], l[1], l[2]), -l[0] / 2, -l[1]), 4, 0);
        p.save(A_PROP);
        int[][] npcTable = {{0, 0, 1, 2}, {3, 3, 4, 5}};
        actor(new int[] {A_VILLAGER}, npcTable, "iw", 16, 24, 0xC06040, 2, 2, 0).save(A_VILLAGER);
        actor(new int[] {A_MERCHANT}, npcTable, "iw", 16, 24, 0xD0B030, 2, 2, 0).save(A_MERCHANT);
    }

    /** An NPC (class type 10) with a script; idle = frames between its wanders inside the 48 x 48 square round it. */
    static short[] npc(int anim, int x, int y, int facing, int script, int idle) {
        short[] r = row(C_NPC, 26, anim, x, y, facing);
        r[5] = (short) script;
        r[10] = (short) (x - 24);
        r[11] = (short) (y - 24);
        r[12] = (short) (x + 24);
        r[13] = (short) (y + 24);
        r[17] = (short) idle;
        return r;
    }

    /** A prop (class type 50) of the given look with a script (-1 none); its bounds put it in the active list. */
    static short[] prop(int look, int x, int y, int script) {
        short[] r = row(C_SCENERY, 26, A_PROP, x, y, 3);
        r[5] = (short) script;
        r[7] = (short) look;
        r[10] = (short) (x - 32);
        r[11] = (short) (y - 32);
        r[12] = (short) (x + 32);
        r[13] = (short) y;
        return r;
    }

    /**
     * A prop that a script removes for good: flag 32 keeps its state across visits (Game.saveSceneState), and class
     * type 60, unlike 50, gives it the stats that saveSceneState writes with the state (kind 2: never hit).
     */
    static short[] kept(short[] r) {
        r[0] = C_KEPT;
        r[2] |= 32;
        return r;
    }

    /** A trigger zone (class type 102): its script runs when the hero stands inside x0..x1, y0..y1. */
    static short[] zone(int x0, int y0, int x1, int y1, int script) {
        short[] r = row(C_ZONE, 10, -1, (x0 + x1) / 2, (y0 + y1) / 2, 0);
        r[5] = (short) script;
        r[10] = (short) x0;
        r[11] = (short) y0;
        r[12] = (short) x1;
        r[13] = (short) y1;
        return r;
    }

    /** The actors carrying the scripts, appended to the scene's rows (their ids are checked against the constants). */
    static short[][] scriptRows(int scene) {
        int[] door = DOORS[scene];
        if (scene == 0) {
            short[] messenger = npc(A_VILLAGER, 320, 448, 2, -1, 30000);
            messenger[2] = 2;                         // created, hidden and idle until its trailer shows it
            return check(3, S0_DOOR, npc(A_MERCHANT, 48, 256, 3, P0_SHOP, 30000), npc(A_MERCHANT, 112, 256, 3, P0_CRAFT, 30000),
                npc(A_MERCHANT, 176, 256, 3, P0_STORAGE, 30000), npc(A_MERCHANT, 240, 256, 3, P0_PET_SKILLS, 30000),
                npc(A_MERCHANT, 304, 256, 3, P0_EXCHANGE, 30000), npc(A_VILLAGER, 96, 368, 3, P0_ELDER, 40),
                prop(P_CRYSTAL, 176, 368, P0_SAVE), zone(272, 400, 367, 463, P0_TRAILER), messenger,
                zone(door[0] * 16, door[1] * 16, door[0] * 16 + 15, door[1] * 16 + 15, P0_DOOR));
        }
        short[] bar = prop(P_BOULDER, 430, 130, -1);  // the key-sequence bar: strings of table 2
        bar[0] = C_KEYS;
        bar[2] = 2;
        short[] keys = {1, 2, 4, 0, 1, 0, 2, 3, 0};   // [16] keys stay with the bar, [17] entries, [18] end text, entries
        System.arraycopy(keys, 0, bar, 16, keys.length);
        short[] watcher = zone(0, 0, 0, 0, P1_WATCHER);
        watcher[0] = C_SCRIPT;
        watcher[2] = 12;                              // not created with the scene (SPAWN), updated everywhere
        return check(11, S1_TRAVELLER, zone(door[0] * 16, door[1] * 16, door[0] * 16 + 15, door[1] * 16 + 15, P1_DOOR),
            prop(P_BOARD, 420, 72, P1_BOARD), prop(P_STELE, 480, 72, P1_STELE), prop(P_BUSH, 560, 72, P1_BUSH),
            kept(prop(P_BOULDER, 430, 130, P1_BOULDER)), bar, prop(P_TRIAL, 600, 130, P1_TRIAL), watcher,
            kept(prop(P_GATE, 320, 431, -1)), zone(288, 392, 351, 415, P1_GATE), npc(A_VILLAGER, 520, 130, 3, P1_TRAVELLER, 30000));
    }

    static short[][] check(int first, int last, short[]... rows) {
        if (first + rows.length - 1 != last) throw new IllegalStateException("row ids " + first + ".." + last);
        return rows;
    }

    static short[][] join(short[][] a, short[][] b) {
        short[][] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** One 9-byte trailer record: step, action, x, y, mask (1 face right, 2 hide, 8 end of track). */
    static void record(int step, int action, int x, int y, int mask) throws IOException {
        out.writeShort(step);
        out.writeByte(action);
        out.writeByte(0);
        shorts(x, y);
        out.writeByte(mask);
    }

    /** Scene 0's trailer: the messenger runs from the south-east up to the door and is gone (40 steps). */
    static void trailers(int scene) throws IOException {
        if (scene != 0) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeShort(40);
        out.writeByte(1);
        out.writeShort(S0_MESSENGER);
        out.writeByte(3);
        record(0, 4, 320, 448, 0);
        record(24, 4, 344, 120, 0);
        record(36, 4, 344, 60, 2);
    }

    /** A command: opcode, then its arguments (ints, or a label naming the step a jump goes to). */
    static Object[] c(Object... a) {
        return a;
    }

    /** A script: commands, with labels (strings) naming the step of the command after them. */
    static byte[][] script(Object... items) {
        Map<String, Integer> at = new HashMap<String, Integer>();
        int n = 0;
        for (Object o : items)
            if (o instanceof String) at.put((String) o, n);
            else n++;
        byte[][] s = new byte[n][];
        n = 0;
        for (Object o : items) {
            if (o instanceof String) continue;
            Object[] a = (Object[]) o;
            s[n] = new byte[1 + 2 * (a.length - 1)];
            s[n][0] = (byte) (int) (Integer) a[0];
            for (int i = 1; i < a.length; i++) {
                Integer v = a[i] instanceof String ? at.get(a[i]) : (Integer) a[i];
                if (v == null) throw new IllegalArgumentException("no label " + a[i]);
                s[n][2 * i - 1] = (byte) (v >> 8);
                s[n][2 * i] = (byte) (int) v;
            }
            n++;
        }
        return s;
    }

    static List<String> texts = new ArrayList<String>();
    static List<short[]> signs = new ArrayList<short[]>();
    static List<byte[][]> bodies = new ArrayList<byte[][]>();

    /**
     * A text of the scene, returning its id. Marks: '|' line break, '<' red (palette 2), '>' default colour,
     * '@' and a digit: that dialog icon.
     */
    static int t(String marked) {
        StringBuilder s = new StringBuilder();
        List<Short> sg = new ArrayList<Short>();
        for (int i = 0; i < marked.length(); i++) {
            char ch = marked.charAt(i);
            int kind = "|@<>".indexOf(ch);
            if (kind < 0) {
                s.append(ch);
                continue;
            }
            sg.add((short) s.length());
            sg.add((short) kind);
            sg.add((short) (kind == 1 ? marked.charAt(++i) - '0' : kind == 2 ? 2 : 0));
        }
        texts.add(s.toString());
        short[] a = new short[sg.size()];
        for (int i = 0; i < a.length; i++) a[i] = sg.get(i);
        signs.add(a);
        return texts.size() - 1;
    }

    static void body(int id, byte[][] s) {
        if (bodies.size() != id) throw new IllegalStateException("script id " + id);
        bodies.add(s);
    }

    /** Scene 0: the menu NPCs, the elder's quest, the save point, the trailer zone and the door to scene 1. */
    static void scripts0() {
        int[] screens = {3, 1, 4, 5, 6};              // shop, crafting, pet storage, pet-skill shop, exchange
        for (int i = 0; i < screens.length; i++) body(P0_SHOP + i, script(c(TRIGGER, 1, 24, 0), c(MENU, screens[i], 0), c(END, 0)));
        int ask = t("年轻人，最近村外的荒野不太平，|我的<护符>也丢在了那里。"), yes = t("太好了！护符就在荒野的草丛里。");
        int no = t("是吗。改变主意了再来找我吧。"), remind = t("护符就在荒野的草丛里，拜托了。");
        int handIn = t("这正是我的护符！这是给你的谢礼。"), thanks = t("多亏了你，村子平安无事。");
        int taken = t("接受任务：村长的护符"), money = t("500"), done = t("完成任务：村长的护符");
        body(P0_ELDER, script(c(TRIGGER, 1, 24, 0),
            c(IF, 2, 0, 0, 99, "handIn"), c(IF, 2, 0, 0, 1, "remind"), c(IF, 2, 0, 0, 100, "thanks"),
            c(DIALOG, 0, S0_ELDER, ask), c(ASK, 0), c(IF, 1, 0, 0, 1, "no"),
            c(QUEST, 0, 1), c(DIALOG, 0, S0_ELDER, yes), c(NOTICE, taken, 5), c(GOTO, "end"),
            "no", c(DIALOG, 0, S0_ELDER, no), c(GOTO, "end"),
            "remind", c(DIALOG, 0, S0_ELDER, remind), c(GOTO, "end"),
            "handIn", c(DIALOG, 0, S0_ELDER, handIn), c(QUEST, 0, 100), c(GIVE, 2, 0, 100), c(GIVE, 3, 0, 500),
            c(NOTICE, money, 0), c(GIVE, 1, 0, 3), c(NOTICE, done, 5), c(GOTO, "end"),
            "thanks", c(DIALOG, 0, S0_ELDER, thanks),
            "end", c(END, 0)));
        body(P0_SAVE, script(c(TRIGGER, 1, 24, 0), c(SAVE), c(EFFECT, 1, 3, 2), c(NOTICE, t("进度已保存"), 5), c(END, 0)));
        body(P0_TRAILER, script(c(TRIGGER, 0, 0, 0), c(IF, 0, V_TRAILER, 1, 0, "end"), c(SET, V_TRAILER, 0, 1),
            c(TRAILER, S0_MESSENGER), c(CAMERA, DOORS[0][0] * 16 + 8, DOORS[0][1] * 16 + 8, 8), c(WAIT, 15),
            "end", c(END, 0)));
        body(P0_DOOR, script(c(TRIGGER, 0, 0, 0), c(SCENE, 1, SPAWN1[0], SPAWN1[1], SPAWN1[2])));
    }

    /** Scene 1: the way back, the dialogs of types 1-4, the quest's goal, the key bar, the countdown, the gate, the title. */
    static void scripts1() {
        body(P1_DOOR, script(c(TRIGGER, 0, 0, 0), c(SCENE, 0, SPAWN0[0], SPAWN0[1], SPAWN0[2])));
        body(P1_BOARD, script(c(TRIGGER, 1, 24, 0), c(DIALOG, 2, -1, t("<【荒野告示】>|一、史莱姆的攻击带毒。|二、野狼会成群追赶。"
            + "|三、弓手会从远处射箭。|四、魔王守在南边石门后。|五、草丛里藏着东西。|六、推开巨石可以通行。")), c(END, 0)));
        body(P1_STELE, script(c(TRIGGER, 1, 24, 0), c(EFFECT, 0, 10, 3), c(WAIT, 10),
            c(DIALOG, 3, -1, t("石碑上浮现出古老的文字：勇者终将归来。")), c(END, 0)));
        body(P1_BUSH, script(c(TRIGGER, 2, 24, 0), c(IF, 2, 0, 1, 1, "empty"),
            c(DIALOG, 1, -1, t("草丛里发现了@4村长的护符！")), c(QUEST, 0, 99), c(NOTICE, t("回去找村长吧"), 5), c(END, 1),
            "empty", c(DIALOG, 1, -1, t("茂密的草丛，什么也没有。")), c(END, 1)));
        body(P1_BOULDER, script(c(TRIGGER, 1, 24, 0), c(DIALOG, 1, -1, t("一块巨石挡住了小路，用力推开它！")),
            c(KEYS, S1_BAR), c(REMOVE, S1_BOULDER), c(NOTICE, t("小路通了"), 5), c(END, 1)));
        body(P1_TRIAL, script(c(TRIGGER, 1, 24, 0), c(IF, 0, V_TRIAL, 1, 0, "done"),
            c(DIALOG, 1, -1, t("试炼开始！坚持到倒计时结束。")), c(COUNTDOWN, 100), c(SPAWN, S1_WATCHER), c(MUSIC, 0), c(END, 1),
            "done", c(DIALOG, 1, -1, t("试炼已经完成了。")), c(END, 0)));
        body(P1_WATCHER, script(c(TRIGGER, 4, 57, 0), c(DIALOG, 4, -1, t("时间到！试炼完成。")), c(MUSIC, 2),
            c(SET, V_TRIAL, 0, 1), c(GIVE, 0, 1, 1), c(NOTICE, t(String.valueOf(I_EQUIP)), 4), c(END, 1)));
        body(P1_GATE, script(c(TRIGGER, 0, 0, 0), c(IF, 0, 129, 1, 0, "open"),
            c(DIALOG, 1, -1, t("石门紧闭。开启完整版后才能进入魔王的领地。")), c(BUY), c(IF, 0, 129, 1, 0, "open"),
            c(MESSAGE, 0, 19), c(WALK, 0, 320, 376, 2, 1), c(WAIT, 0), c(END, 0),
            "open", c(REMOVE, S1_GATE), c(NOTICE, t("石门打开了"), 5), c(END, 0)));
        body(P1_TRAVELLER, script(c(TRIGGER, 1, 24, 0), c(DIALOG, 0, S1_TRAVELLER, t("旅途辛苦了，要歇一歇吗？")), c(ASK, 1),
            c(IF, 1, 1, 0, 0, "title"), c(END, 0),
            "title", c(TITLE)));
    }

    static void scriptData() throws IOException {
        begin();
        out.writeShort(140);                         // 0 profile-wide, 2 reset on scene entry, 1 per save
        for (int i = 0; i < 140; i++) out.writeByte(i == 0 || i == 129 ? 0 : i == 55 || i == 57 || i == 58 ? 2 : 1);
        save(BIN + "var.bin");
        begin();
        String[][] questions = {{"愿意帮我找回护符吗？", "愿意", "不了"}, {"要返回主菜单吗？", "返回", "继续冒险"}};
        out.writeShort(questions.length);
        for (String[] q : questions) {
            utf(q[0]);
            out.writeByte(q.length - 1);
            for (int i = 1; i < q.length; i++) utf(q[i]);
        }
        save(BIN + "choice.bin");
        begin();
        String[][] quests = {{"村长的护符", "村长的护符遗失在村外荒野的草丛里，找到后交给村长。", "经验100，金钱500，小红药3个。"}};
        out.writeShort(quests.length);
        for (int q = 0; q < quests.length; q++) {
            out.writeByte(q);
            out.writeByte(0);
            utf(quests[q][0], quests[q][1], "", "");
            out.write(new byte[4]);                  // no ranges
        }
        out.writeShort(quests.length);
        for (int q = 0; q < quests.length; q++) {
            out.writeByte(q);
            utf(quests[q][2]);
        }
        save(BIN + "quest.bin");
        for (int s = 0; s < 2; s++) {
            texts.clear();
            signs.clear();
            bodies.clear();
            if (s == 0) scripts0();
            else scripts1();
            begin();
            out.writeShort(texts.size());
            for (int i = 0; i < texts.size(); i++) {
                utf(texts.get(i));
                out.writeShort(signs.get(i).length);
                for (short v : signs.get(i)) out.writeShort(v);
            }
            out.writeShort(bodies.size());
            for (byte[][] b : bodies) {
                out.writeShort(b.length);
                for (byte[] command : b) {
                    out.writeByte(command.length);
                    out.write(command);
                }
            }
            save(BIN + "script/" + s + ".bin");
        }
    }
}
