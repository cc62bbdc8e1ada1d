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
 */
public class DataGen {
    static final String BIN = "src/main/resources/bin/";
    static final String PAY = "src/main/resources/com/garsario/channel/bin/";
    static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    static final int[][] FONT_BLOCKS = {{0x20, 0x7E}, {0x3000, 0x303F}, {0x4E00, 0x9FFF}, {0xFF00, 0xFFEF}};
    static final int[] MUSIC_TRACKS = {0};

    // colours of the placeholder art
    static final int PANEL = 0xF2E6C9, PANEL_B = 0x7A5A30, BOX = 0xE4D4AC, BOX_B = 0xA08050, INK = 0x2B0A74;
    static final int HEAD = 0x7A5A30, HEAD_T = 0xFFF4D0, BTN = 0x4F6F2A, HIL = 0xFF4000, TAB = 0xC8A870;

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
        config();
        strings();
        flyer();
        uiform();
        titleAnim();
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

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, v);
        return a;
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

    static int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += s.charAt(i) < 127 ? 6 : 12;
        return w;
    }

    /** Draws text with the font.bin glyphs, top-left at (x, y). */
    static void text(BufferedImage img, String s, int x, int y, int rgb) {
        check(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int w = c < 127 ? 6 : 12;
            byte[] bits = glyphs.get((short) c);
            for (int r = 0; r < 12; r++)
                for (int col = 0; col < w; col++)
                    if ((bits[r * 2 + (col >> 3)] & (128 >> (col & 7))) != 0) dot(img, x + col, y + r, rgb);
            x += w;
        }
    }

    static void dot(BufferedImage img, int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) img.setRGB(x, y, 0xFF000000 | rgb);
    }

    // ---------------------------------------------------------------- images

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void rect(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) dot(img, i, j, rgb);
    }

    static void frame(BufferedImage img, int x, int y, int w, int h, int rgb, int thick) {
        for (int t = 0; t < thick; t++) {
            rect(img, x + t, y + t, w - 2 * t, 1, rgb);
            rect(img, x + t, y + h - 1 - t, w - 2 * t, 1, rgb);
            rect(img, x + t, y + t, 1, h - 2 * t, rgb);
            rect(img, x + w - 1 - t, y + t, 1, h - 2 * t, rgb);
        }
    }

    /** A filled box with an optional 1-px border (border < 0: none). */
    static BufferedImage box(int w, int h, int fill, int border) {
        BufferedImage img = image(w, h);
        rect(img, 0, 0, w, h, fill);
        if (border >= 0) frame(img, 0, 0, w, h, border, 1);
        return img;
    }

    /** A box with a centred text; fill < 0 leaves the box transparent. */
    static BufferedImage label(String s, int w, int h, int fill, int ink) {
        BufferedImage img = fill < 0 ? image(w, h) : box(w, h, fill, darker(fill));
        text(img, s, (w - textWidth(s)) / 2, (h - 12 + 1) / 2, ink);
        return img;
    }

    /** A box with a text at its left. */
    static BufferedImage leftLabel(String s, int w, int h, int fill, int ink) {
        BufferedImage img = box(w, h, fill, darker(fill));
        text(img, s, 4, (h - 12 + 1) / 2, ink);
        return img;
    }

    static BufferedImage hollow(int w, int h, int rgb, int thick) {
        BufferedImage img = image(w, h);
        frame(img, 0, 0, w, h, rgb, thick);
        return img;
    }

    /** A triangle pointing 0 up, 1 down, 2 left, 3 right, filling a w x h box. */
    static BufferedImage arrow(int w, int h, int rgb, int dir) {
        BufferedImage img = image(w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean in;
                if (dir < 2) {
                    int row = dir == 0 ? y : h - 1 - y;
                    in = Math.abs(2 * x - (w - 1)) <= (row + 1) * w / h;
                } else {
                    int col = dir == 2 ? x : w - 1 - x;
                    in = Math.abs(2 * y - (h - 1)) <= (col + 1) * h / w;
                }
                if (in) dot(img, x, y, rgb);
            }
        return img;
    }

    static int darker(int rgb) {
        return ((rgb >> 16 & 0xFF) * 2 / 3) << 16 | ((rgb >> 8 & 0xFF) * 2 / 3) << 8 | (rgb & 0xFF) * 2 / 3;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void savePng(String path, BufferedImage img) throws IOException {
        save(path, png(img));
    }

    // ---------------------------------------------------------------- sprite sheets and animations

    /** One sprite sheet (ani/<id>m.bin) and the animation (ani/<id>a.bin) that draws its clips. */
    static class Anim {
        final List<BufferedImage> clips = new ArrayList<BufferedImage>();
        final List<int[]> frames = new ArrayList<int[]>();   // triples: clip, dx, dy (top-left offsets)
        final List<int[]> actions = new ArrayList<int[]>();  // pairs: frame, delay
        final Map<String, Integer> named = new HashMap<String, Integer>();

        int clip(BufferedImage img) {
            clips.add(img);
            return clips.size() - 1;
        }

        int frame(int... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        int action(int... frameDelayPairs) {
            actions.add(frameDelayPairs);
            return actions.size() - 1;
        }

        /** A one-frame action drawing img centred on the anchor point. */
        int centred(BufferedImage img) {
            return action(frame(clip(img), -img.getWidth() / 2, -img.getHeight() / 2), 1);
        }

        /** The same, made once per key. */
        int once(String key, BufferedImage img) {
            Integer a = named.get(key);
            if (a == null) named.put(key, a = centred(img));
            return a;
        }

        /** SpriteModule.read: short n; n x (x, y, w, h); int len; PNG. Shelf-packed 256 wide. */
        byte[] sheet() throws IOException {
            int[][] at = new int[clips.size()][];
            int x = 0, y = 0, rowH = 0, w = 256;
            for (int i = 0; i < clips.size(); i++) {
                BufferedImage c = clips.get(i);
                if (x + c.getWidth() > w) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                at[i] = new int[] {x, y, c.getWidth(), c.getHeight()};
                x += c.getWidth();
                rowH = Math.max(rowH, c.getHeight());
            }
            BufferedImage all = image(w, Math.max(1, y + rowH));
            for (int i = 0; i < clips.size(); i++) all.createGraphics().drawImage(clips.get(i), at[i][0], at[i][1], null);
            byte[] p = png(all);
            DataOutputStream saved = out;
            ByteArrayOutputStream savedBuf = buf;
            begin();
            out.writeShort(clips.size());
            for (int[] r : at) shorts(r);
            out.writeInt(p.length);
            out.write(p);
            out.flush();
            byte[] result = buf.toByteArray();
            out = saved;
            buf = savedBuf;
            return result;
        }

        /** AnimationData2.read layout (data.md 2.7): one suit whose key is moduleKey, one node per clip. */
        byte[] anim(int moduleKey) throws IOException {
            begin();
            shorts(1, moduleKey, 0);   // suitCount, keys, subsetsA lengths
            out.writeByte(0);          // children count of the suit
            out.writeShort(clips.size());
            for (int i = 0; i < clips.size(); i++) out.writeInt(moduleKey << 16 | i);
            out.writeShort(frames.size());
            for (int i = 0; i < frames.size(); i++) out.writeShort(0);  // box indices A, B per frame
            for (int[] f : frames) out.writeByte(f.length / 3);
            int part = 0;
            for (int[] f : frames) {
                out.writeShort(part);
                part += f.length / 3;
            }
            out.writeShort(part);
            out.writeShort(part);
            for (int[] f : frames)
                for (int i = 0; i < f.length; i += 3)
                    out.writeInt(f[i] << 18 | (f[i + 1] & 0x1FF) << 9 | (f[i + 2] & 0x1FF));
            out.writeShort(actions.size());
            for (int i = 0; i < actions.size(); i++) out.writeByte(0);  // cell index
            for (int[] a : actions) out.writeByte(a.length / 2);         // frames per action
            int entry = 0;
            for (int[] a : actions) {
                out.writeShort(entry);
                entry += a.length;
            }
            out.writeShort(entry);
            out.writeShort(entry / 2);
            for (int[] a : actions)
                for (int i = 0; i < a.length; i += 2) shorts(a[i] | a[i + 1] << 10, 0);
            shorts(1, 1, -8, -8, 8, 8, -8, -8, 8, 8);  // one collision box, one hit box
            out.writeShort(1);
            out.write(new byte[5]);                    // one cell
            out.flush();
            return buf.toByteArray();
        }

        void save(int animId, int moduleKey) throws IOException {
            DataGen.save(BIN + "ani/" + moduleKey + "m.bin", sheet());
            DataGen.save(BIN + "ani/" + animId + "a.bin", anim(moduleKey));
        }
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

    // ---------------------------------------------------------------- images (data.md 4)

    /** num_1.png: four strips of 11 glyphs (0-9 and '/') 6 px wide: 5 high at y 0, 5, 10, 7 high at y 15. */
    static void digits() throws IOException {
        BufferedImage img = image(66, 22);
        int[] colours = {0xD02020, 0x108010, INK, 0xFFE040};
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

    static void images() throws IOException {
        int ui = 0xFFF0C0, uiB = 0x6A4A20;
        BufferedImage border = image(33, 20);
        BufferedImage pointer = arrow(11, 7, ui, 1);
        border.createGraphics().drawImage(pointer, 0, 1, null);              // pointer (0,1,11,7)
        rect(border, 0, 8, 12, 12, ui);                                      // corner (0,8,12,12)
        rect(border, 0, 8, 12, 2, uiB);
        rect(border, 0, 8, 2, 12, uiB);
        border.createGraphics().drawImage(arrow(19, 20, ui, 1), 14, 0, null); // tail (14,0,19,20)
        savePng(BIN + "border.png", border);
        BufferedImage cap = box(6, 16, ui, uiB);
        savePng(BIN + "border2.png", cap);
        savePng(BIN + "note.png", arrow(9, 6, 0xF6F3DF, 1));

        BufferedImage bar = image(45, 21);
        rect(bar, 0, 0, 45, 21, 0x202020);
        rect(bar, 0, 1, 45, 5, 0xE03030);   // HP  (y 0, h 7)
        rect(bar, 0, 7, 45, 5, 0x3070E0);   // MP  (y 6, h 7)
        rect(bar, 0, 13, 45, 3, 0xE0D030);  // EXP (y 12, h 5)
        rect(bar, 0, 17, 45, 3, 0xF08020);  // SP  (y 16, h 5)
        savePng(BIN + "bar.png", bar);

        BufferedImage boss = box(75, 24, 0x601818, 0xD0A040);
        rect(boss, 10, 10, 65, 11, 0x200808);
        savePng(BIN + "bossHp.png", boss);

        BufferedImage firefly = image(24, 13);
        rect(firefly, 4, 4, 4, 5, 0xE0FF60);
        rect(firefly, 17, 5, 2, 3, 0xE0FF60);
        savePng(BIN + "firefly.png", firefly);

        BufferedImage cloud = image(64, 28);
        Graphics2D g = cloud.createGraphics();
        g.setColor(new Color(0xF4F8FF));
        g.fillOval(0, 0, 64, 28);
        savePng(BIN + "cloud.png", cloud);

        for (int i = 1; i <= 3; i++) {
            int[] c = {0x3060A0, 0xA04030, 0x308040};
            savePng(BIN + "logo_" + i + ".png", label("LOGO " + i, 120, 60, c[i - 1], 0xFFFFFF));
        }

        BufferedImage music = image(85, 58);
        rect(music, 0, 0, 43, 43, 0x304878);                         // note icon (0,0,43,43)
        rect(music, 24, 8, 3, 24, 0xFFFFFF);
        rect(music, 24, 8, 10, 3, 0xFFFFFF);
        rect(music, 14, 26, 12, 9, 0xFFFFFF);
        music.createGraphics().drawImage(label("是", 15, 15, 0x4F6F2A, 0xFFFFFF), 43, 27, null);  // (43,27,15,15)
        music.createGraphics().drawImage(label("否", 15, 15, 0x8A3030, 0xFFFFFF), 58, 27, null);  // (58,27,15,15)
        text(music, "开启音乐吗？", 6, 44, 0xFFFFFF);                 // (0,43,85,15)
        savePng(BIN + "music.png", music);

        savePng(PAY + "xlogo1.png", label("短信支付", 56, 25, 0x1A6F8A, 0xFFFFFF));
        savePng(PAY + "xlogo2.png", label("SMS", 25, 25, 0x1A6F8A, 0xFFFFFF));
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
        "技能施放失败。",                           // 18 skill use ended without effect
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
    static final int[][] RECIPES = {{1, 10, 5, 0, 500}, {2, 0, 10, 5, 800, 0, 2}, {3, 5, 5, 5, 1000, 4, 1, 30, 1}};
    /** Crafting tabs (gameData maps 2-4): the equipment ids of each tab. */
    static final int[][] CRAFT_TABS = {{1}, {2}, {3}};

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

    static final int[] BESTIARY_IDS = {1, 2, 3};
    static final String[] BESTIARY_NAMES = {"出没：新手森林", "出没：荒野", "出没：山洞"};
    static final String[] BESTIARY_TEXTS = {
        "软绵绵的小怪物，行动缓慢，适合新手练习。",
        "成群出没的野狼，速度很快，小心被包围。",
        "喜欢黑暗的蝙蝠，会突然俯冲攻击。",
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
            {{0, 3}},                                   // 1 revive: 3 more free revives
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
        utfList("购买成功！");                // successInfo
        utfList("#", "http://localhost/more"); // recommend; [1] is the more-games address
        out.writeInt(0);                    // channelFlag
        save(BIN + "l1.bin");
    }

    // ---------------------------------------------------------------- gameData.bin (GameDataLoader.load)

    static final String[] UNITS = {"主角", "史莱姆", "野狼", "蝙蝠", "骷髅兵", "树精", "火蜥蜴", "冰狐",
        "雷鹰", "石像", "幽灵", "蘑菇怪", "毒蜘蛛", "魔王", "小龙"};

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
        String[] kinds = {"生命", "魔法", "攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "命中", "力量", "智力", "敏捷"};
        out.writeByte(kinds.length);
        utf(kinds);
        out.writeByte(36);                  // buff types 0-35: {name, action, icon, proc, duration}
        for (int i = 0; i < 36; i++) {
            utf("状态" + (i + 1));
            shorts(-1, 0, 0, 1);
        }
        // B. skills
        String[] skills = {"斩击", "旋风斩", "冲刺", "治疗术"};
        out.writeByte(skills.length);
        for (int i = 0; i < skills.length; i++) {
            utf(skills[i], "技能", "");
            shorts(i == 3 ? 1 : 0, 0, -1, 0, 0, 0, 100, 0, 0, 0, 0, 0);
            list8();
            list8();
            out.writeByte(0);
        }
        // C. equipment (ids the code names: 9, 19, 29, 50 and 60)
        Map<Integer, String> equip = new HashMap<Integer, String>();
        equip.put(0, "木剑");
        equip.put(1, "铁剑");
        equip.put(2, "皮甲");
        equip.put(3, "护身符");
        equip.put(50, "神器");
        equip.put(60, "传说之剑");
        out.writeByte(61);
        for (int i = 0; i < 61; i++) {
            String name = equip.containsKey(i) ? equip.get(i) : "装备" + i;
            utf(name, "装备", name + "。");
            shorts(0, 100, 0, 0, 0, 0, -1, 0, 0);
            list8();                        // element bits
            list8(fill(12, 0));             // the 12 base bonuses
        }
        // D. consumables (0-3 HP potions, 4-7 MP potions, 30 exchange currency, 47/48 packs, 60 pet food)
        String[] potions = {"小红药", "红药", "大红药", "特效红药", "小蓝药", "蓝药", "大蓝药", "特效蓝药"};
        int[] amounts = {100, 300, 800, 2000};
        Map<Integer, String> goods = new HashMap<Integer, String>();
        goods.put(30, "素材");
        goods.put(47, "精英礼包");
        goods.put(48, "大师礼包");
        goods.put(60, "宠物粮");
        out.writeByte(61);
        for (int i = 0; i < 61; i++) {
            int[] deltas = new int[12];
            String name = i < 8 ? potions[i] : goods.containsKey(i) ? goods.get(i) : "道具" + i;
            if (i < 8) deltas[i < 4 ? 0 : 2] = amounts[i & 3];
            utf(name, "道具", i < 4 ? "恢复生命。" : i < 8 ? "恢复魔法。" : name + "。");
            shorts(0, i < 8 ? 50 * (1 + (i & 3)) : 100, 0, i < 8 ? 0 : 1, 0, 0, 0, 0);
            list8(deltas);
            out.writeByte(0);
        }
        // E. maps: 2-4 are the crafting tabs
        out.writeByte(5);
        for (int i = 0; i < 5; i++) {
            utf("");
            list16(i >= 2 ? CRAFT_TABS[i - 2] : new int[0]);
            out.writeShort(0);
        }
        // F. units (0 the hero, 2-12 and 14 pets), 12 growth curves: a L^3 + b L^2 + c L + d, all / 100
        int[][] curve = {{0, 0, 2000, 10000}, {0, 0, 2000, 10000}, {0, 0, 1000, 5000}, {0, 0, 1000, 5000},
            {0, 0, 300, 1000}, {0, 0, 200, 500}, {0, 0, 300, 1000}, {0, 0, 200, 500},
            {0, 0, 0, 500}, {0, 0, 0, 500}, {0, 0, 0, 9000}, {0, 5000, 5000, 1000}};
        out.writeByte(UNITS.length);
        for (String unit : UNITS) {
            utf(unit, "");
            shorts(0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0);
            out.writeShort(curve.length);
            for (int[] c : curve) shorts(c);
            shorts(0, 0, 0, 0, 0);
            out.writeShort(0);
            list8();
        }
        // G. shop lists: equipment, consumables (row 22: the exchange), pet skills
        out.writeByte(23);
        for (int i = 0; i < 23; i++) {
            utf("商店" + i, "");
            shorts(0, 0);
            list16(0, 1, 2, 3);
            list16(i == 22 ? new int[] {0, 1, 2, 3, 4, 5, 6, 7} : new int[] {0, 1, 4, 5, 60});
            list16(0, 1, 2, 3);
        }
        // H. npcs
        out.writeByte(0);
        save(BIN + "gameData.bin");
    }

    // ---------------------------------------------------------------- config.bin, string.bin, flyer.bin

    static void config() throws IOException {
        begin();
        out.writeByte(1);                   // scenes
        ints(0, 0);                         // scene offsets in scenes.bin
        shorts(0, 0, 0, 0);                 // icon, (dropped), public icon, effect animation ids
        shorts(33, 8, 64);                  // animationCount, spriteCount, moduleCount
        list16();                           // scene 0 animation list
        int[][] classes = {{0, 0, 0, 0, 0}, {0, 8, 0, 8, 0}};  // sprite, type, layer, kind flags, group
        out.writeByte(classes.length);
        for (int[] c : classes) {
            shorts(c[0], c[1]);
            out.writeByte(c[2]);
            out.writeByte(c[3]);
            out.writeByte(c[4]);
        }
        save(BIN + "config.bin");
    }

    static void strings() throws IOException {
        String[][] tables = {{}};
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

    static void flyer() throws IOException {
        begin();
        shorts(0, 0, 0, 0, 0);
        save(BIN + "flyer.bin");
    }

    // ---------------------------------------------------------------- uiform.bin and ani/0 (UI sprites)

    static final Anim UI = new Anim();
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

    static void box(int g, int idx, int x, int y, int w, int h) {
        it(g, idx, x, y, w, h, UI.once("box" + w + "x" + h, box(w, h, BOX, BOX_B)), -1);
    }

    /** A text, number or bar rectangle drawn by the code. */
    static void area(int g, int idx, int x, int y, int w, int h) {
        it(g, idx, x, y, w, h, -1, -1);
    }

    static void textMode(int g, int idx, int mode) {
        FORM[g][idx][14] = (short) mode;
    }

    static int hil(int w, int h) {
        return UI.once("hil" + w + "x" + h, hollow(w, h, HIL, 2));
    }

    static int lbl(String s, int w, int h, int fill, int ink) {
        return UI.once(s + w + "x" + h + fill, label(s, w, h, fill, ink));
    }

    /** A labelled box (art) that also carries a highlight. */
    static void button(int g, int idx, int x, int y, int w, int h, String s, boolean highlight) {
        it(g, idx, x, y, w, h, lbl(s, w, h, TAB, INK), highlight ? hil(w, h) : -1);
    }

    static void panel(int g, int idx, int x, int y, int w, int h) {
        it(g, idx, x, y, w, h, UI.once("panel" + w + "x" + h, box(w, h, PANEL, PANEL_B)), -1);
    }

    static void header(int g, int idx, String s) {
        it(g, idx, 70, 28, 100, 18, lbl(s, 100, 18, HEAD, HEAD_T), -1);
    }

    /** Soft-key labels at the bottom corners: confirm left, back right. */
    static void softKeys(int g, int ok, int back) {
        if (ok >= 0) it(g, ok, 0, 298, 48, 22, lbl("确定", 48, 22, BTN, 0xFFFFFF), -1);
        if (back >= 0) it(g, back, 192, 298, 48, 22, lbl("返回", 48, 22, BTN, 0xFFFFFF), -1);
    }

    /** A grid of 28 x 28 icon cells with highlights: items first..first+n-1, `cols` per row. */
    static void cells(int g, int first, int n, int cols, int x, int y) {
        for (int k = 0; k < n; k++)
            it(g, first + k, x + k % cols * 37, y + k / cols * 34, 28, 28,
                UI.once("cell", box(28, 28, BOX, BOX_B)), hil(28, 28));
    }

    /** A stat label (art) with the value rectangle at its right. */
    static void stat(int g, int labelIdx, int valueIdx, String s, int x, int y) {
        it(g, labelIdx, x, y, 52, 16, UI.once("stat" + s, leftLabel(s, 52, 16, BOX, INK)), -1);
        area(g, valueIdx, x + 56, y, 50, 16);
    }

    static void uiform() throws IOException {
        final int W = 240;
        // 21: common parts (cursor, lock, arrows, element icons, minimap dots)
        it(21, 2, 0, 0, 1, 1, UI.action(UI.frame(UI.clip(arrow(8, 10, 0xFF2000, 2)), 0, -5), 1), -1);
        it(21, 3, 0, 0, 1, 1, UI.action(UI.frame(UI.clip(arrow(6, 8, 0xFF9060, 2)), 0, -4), 1), -1);
        it(21, 4, 0, 0, 1, 1, UI.centred(label("锁", 30, 18, 0x505050, 0xD0D0D0)), -1);
        it(21, 5, 0, 0, 1, 1, UI.centred(arrow(7, 7, 0x10A010, 0)), -1);
        it(21, 6, 0, 0, 1, 1, UI.centred(arrow(7, 7, 0xD02020, 1)), -1);
        String[] el = {"火", "冰", "雷", "暗"};
        int[] elc = {0xD03020, 0x3090D0, 0xC0A010, 0x703090};
        for (int i = 0; i < 4; i++) it(21, 7 + i, 0, 0, 12, 12, UI.centred(label(el[i], 12, 12, elc[i], 0xFFFFFF)), -1);
        it(21, 11, -1, -1, 3, 3, UI.centred(box(3, 3, 0x40FF40, -1)), -1);
        it(21, 12, -1, -1, 3, 3, UI.centred(box(3, 3, 0xFF3030, -1)), -1);

        // 0: main-menu tab strip (the tab's own group draws below it)
        it(0, 0, 0, 0, W, 24, UI.centred(box(W, 24, HEAD, -1)), -1);
        String[] tabs = {"属性", "物品", "技能", "宠物", "图鉴", "系统"};
        for (int k = 0; k < 6; k++) button(0, 1 + k, k * 40, 1, 40, 22, tabs[k], true);

        // 1: hero info
        panel(1, 0, 0, 24, W, 296);
        box(1, 2, 8, 30, 72, 90);                       // portrait
        stat(1, 3, 24, "等级", 88, 30);
        stat(1, 4, 28, "金钱", 88, 48);
        stat(1, 5, 34, "点数", 88, 66);
        String[] bars = {"HP", "MP", "EXP"};
        for (int k = 0; k < 3; k++) {
            it(1, k < 2 ? 6 + k : 21, 86, 86 + k * 14, 24, 12, lbl(bars[k], 24, 12, -1, INK), -1);
            box(1, 49 + k, 112, 86 + k * 14, 120, 12);   // bar frame; the code fills it
            area(1, 25 + k, 112, 89 + k * 14, 120, 8);   // "value/max" over the bar
        }
        String[] attrs = {"力量", "智力", "敏捷", "体质", "幸运"};
        for (int k = 0; k < 5; k++) {
            int x = 8 + k % 2 * 116, y = 130 + k / 2 * 20;
            it(1, 8 + k, x, y, 110, 18, UI.once("attr" + k, leftLabel(attrs[k], 110, 18, BOX, INK)), -1);
            area(1, 29 + k, x + 64, y, 40, 18);
            it(1, 43 + k, x, y, 110, 18, -1, hil(110, 18));
        }
        String[] stats = {"攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "命中", "移速"};
        for (int k = 0; k < 8; k++) stat(1, 13 + k, 35 + k, stats[k], 8 + k % 2 * 116, 196 + k / 2 * 20);
        softKeys(1, 48, 23);

        // 2: inventory and equipment
        panel(2, 0, 0, 24, W, 296);
        int[][] slots = {{106, 62}, {60, 92}, {60, 46}, {106, 30}, {152, 46}, {152, 92}, {106, 96}};
        for (int k = 0; k < 7; k++)
            it(2, 15 + k, slots[k][0], slots[k][1], 28, 28, UI.once("cell", box(28, 28, BOX, BOX_B)), hil(28, 28));
        String[] cats = {"道具", "装备", "材料", "任务"};
        for (int k = 0; k < 4; k++) it(2, 22 + k, 8 + k * 56, 130, 52, 20, lbl(cats[k], 52, 20, TAB, INK), hil(52, 20));
        cells(2, 26, 12, 6, 12, 156);
        area(2, 52, 230, 156, 4, 62);                      // page indicator
        String[] shown = {"攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "命中"};
        for (int k = 0; k < 7; k++) {
            int x = 8 + k / 4 * 116, y = 228 + k % 4 * 17;
            stat(2, 53 + k, 38 + k, shown[k], x, y);
            area(2, 45 + k, x + 96, y + 4, 8, 8);            // up/down arrow
        }
        softKeys(2, 60, 61);

        // 3, 4: item action popups (relative to the cell centre); 5: unequip popup (relative to the slot)
        String[][] popups = {{"使用", "快捷"}, {"装备", "丢弃"}, {"卸下", "取消"}};
        for (int g = 3; g <= 5; g++) {
            it(g, 0, -26, 14, 52, 36, UI.once("popup", box(52, 36, 0xFFF8E0, PANEL_B)), -1);
            for (int k = 0; k < 2; k++)
                it(g, 2 + k, -24, 16 + k * 16, 48, 16, lbl(popups[g - 3][k], 48, 16, -1, INK), hil(48, 16));
        }
        // 7: quick-row popup (relative to a point at the right of the chosen option, or the skill icon)
        it(7, 0, -50, 14, 52, 36, UI.once("popup", box(52, 36, 0xFFF8E0, PANEL_B)), -1);
        for (int k = 0; k < 2; k++)
            it(7, 2 + k, -48, 16 + k * 16, 48, 16, lbl(k == 0 ? "第一组" : "第二组", 48, 16, -1, INK), hil(48, 16));

        // 6: skills
        panel(6, 0, 0, 24, W, 296);
        button(6, 9, 20, 30, 96, 20, "职业技能", true);
        button(6, 10, 124, 30, 96, 20, "原生技能", true);
        for (int k = 0; k < 4; k++) {
            int y = 58 + k * 40;
            it(6, 11 + k, 58, y, 28, 28, UI.once("cell", box(28, 28, BOX, BOX_B)), hil(28, 28));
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
        for (int k = 0; k < 4; k++)
            it(8, 13 + k, 80 + k * 38, 30, 28, 28, UI.once("cell", box(28, 28, BOX, BOX_B)), hil(28, 28));
        stat(8, 3, 20, "等级", 8, 96);
        stat(8, 4, 21, "忠诚", 124, 96);
        stat(8, 5, 30, "技能点", 8, 114);
        it(8, 6, 124, 114, 36, 16, lbl("经验", 36, 16, -1, INK), -1);
        box(8, 34, 162, 118, 70, 8);
        for (int k = 0; k < 3; k++) {
            int y = 138 + k * 32;
            it(8, 17 + k, 12, y, 28, 28, UI.once("cell", box(28, 28, BOX, BOX_B)), hil(28, 28));
            area(8, 23 + k, 48, y, 180, 14);
            box(8, 35 + k, 48, y + 18, 180, 8);
        }
        box(8, 1, 8, 236, 224, 58);
        area(8, 29, 12, 240, 216, 50);
        textMode(8, 29, 1);
        softKeys(8, 38, 39);
        it(22, 1, -26, 16, 52, 68, UI.once("petpopup", box(52, 68, 0xFFF8E0, PANEL_B)), -1);
        String[] petActs = {"出战", "喂食", "技能", "放生", "休息"};
        for (int k = 0; k < 5; k++)
            it(22, 2 + k, -24, 18 + (k == 4 ? 0 : k) * 16, 48, 16, lbl(petActs[k], 48, 16, -1, INK), hil(48, 16));
        area(22, 9, 0, 0, 1, 1);

        // 9: bestiary list; 10: bestiary entry
        panel(9, 0, 0, 24, W, 296);
        for (int k = 0; k < 8; k++) {
            box(9, 21 + k, 30, 32 + k * 30, 180, 24);
            it(9, 13 + k, 30, 32 + k * 30, 180, 24, -1, hil(180, 24));
        }
        softKeys(9, 29, 30);
        panel(10, 0, 0, 24, W, 296);
        box(10, 3, 16, 32, 40, 40);
        area(10, 12, 64, 32, 160, 16);
        area(10, 13, 64, 52, 160, 16);
        it(10, 1, 64, 72, 40, 16, lbl("击杀", 40, 16, -1, INK), -1);
        area(10, 14, 104, 72, 60, 16);
        box(10, 2, 8, 96, 224, 196);
        area(10, 15, 16, 100, 208, 16);
        area(10, 16, 16, 120, 208, 168);
        textMode(10, 16, 1);
        softKeys(10, -1, 17);

        // 11: settings (item 0 is not drawn: 1 is the panel); 12: achievements; 13: achievement
        panel(11, 1, 0, 24, W, 296);
        it(11, 2, 70, 30, 100, 18, lbl("系统设置", 100, 18, HEAD, HEAD_T), -1);
        area(11, 3, 0, 0, 1, 1);
        String[] rows = {"成就", "音乐音量", "音效音量", "自动使用药品", "返回主菜单"};
        for (int k = 0; k < 5; k++)
            it(11, 4 + k, 20, 60 + k * 34, 200, 26, UI.once("set" + k, leftLabel(rows[k], 200, 26, BOX, INK)), hil(200, 26));
        area(11, 9, 0, 0, 1, 1);
        it(11, 10, 170, 166, 40, 18, lbl("开", 40, 18, 0x60A040, 0xFFFFFF), lbl("关", 40, 18, 0x909090, 0xFFFFFF));
        area(11, 12, 110, 103, 100, 10);
        area(11, 11, 110, 137, 100, 10);
        panel(12, 0, 0, 24, W, 296);
        header(12, 1, "成就");
        for (int k = 0; k < 8; k++) {
            box(12, 21 + k, 16, 52 + k * 30, 208, 24);
            it(12, 13 + k, 16, 52 + k * 30, 208, 24, -1, hil(208, 24));
        }
        softKeys(12, 29, 30);
        panel(13, 0, 0, 24, W, 296);
        header(13, 1, "成就");
        box(13, 2, 8, 52, 224, 236);
        area(13, 9, 16, 58, 208, 20);
        area(13, 10, 16, 86, 208, 90);
        area(13, 11, 16, 184, 208, 90);
        textMode(13, 10, 1);
        textMode(13, 11, 1);
        softKeys(13, -1, 12);

        // 14: crafting
        panel(14, 0, 0, 0, W, 320);
        header(14, 1, "打造");
        for (int k = 0; k < 3; k++) button(14, 16 + k, 8 + k * 76, 50, 72, 20, "配方" + (k + 1), true);
        cells(14, 19, 12, 6, 12, 76);
        box(14, 2, 8, 146, 224, 52);
        area(14, 31, 12, 148, 216, 48);
        textMode(14, 31, 1);
        int[] matColours = {0x30B030, 0x3080E0, 0xE08020};
        for (int k = 0; k < 3; k++) {
            it(14, 42 + k, 12 + k * 76, 206, 10, 10, UI.once("mat" + k, box(9, 9, matColours[k], 0x202020)), -1);
            area(14, 32 + k, 24 + k * 76, 204, 50, 14);
        }
        it(14, 45, 12, 222, 36, 14, lbl("金钱", 36, 14, -1, INK), -1);
        area(14, 37, 50, 222, 80, 14);
        for (int k = 0; k < 2; k++) {
            it(14, 10 + k, 12, 240 + k * 28, 24, 24, UI.once("cell24", box(24, 24, BOX, BOX_B)), -1);
            area(14, 39 + k, 42, 240 + k * 28, 120, 24);
            area(14, 35 + k, 166, 240 + k * 28, 60, 24);
        }
        area(14, 12, 0, 0, 1, 1);
        area(14, 13, 0, 0, 1, 1);
        softKeys(14, 14, 15);

        // 15: quest list (from the help menu)
        panel(15, 0, 0, 0, W, 320);
        header(15, 1, "任务");
        button(15, 12, 20, 50, 96, 20, "进行中", true);
        button(15, 13, 124, 50, 96, 20, "已完成", true);
        for (int k = 0; k < 8; k++) {
            box(15, 22 + k, 16, 76 + k * 27, 208, 23);
            it(15, 14 + k, 16, 76 + k * 27, 208, 23, -1, hil(208, 23));
        }
        area(15, 30, 0, 0, 1, 1);
        area(15, 31, 20, 70, 200, 220);
        textMode(15, 31, 1);
        softKeys(15, 32, 33);

        // 16: exchange
        panel(16, 1, 0, 0, W, 320);
        header(16, 2, "兑换");
        softKeys(16, 3, 4);
        for (int k = 0; k < 7; k++) {
            int y = 52 + k * 31;
            box(16, 34 + k, 8, y, 216, 28);
            area(16, 5 + k, 8, y, 216, 28);
            area(16, 12 + k, 12, y + 2, 24, 24);
            area(16, 19 + k, 40, y, 110, 28);
            area(16, 26 + k, 156, y + 3, 60, 22);
        }
        area(16, 33, 40, 272, 180, 16);
        area(16, 41, 230, 52, 4, 214);

        // 17: HUD
        it(17, 2, 0, 0, W, 38, UI.centred(box(W, 38, 0x302018, 0xA08050)), -1);
        BufferedImage quick = box(W, 30, 0x302018, 0xA08050);          // the quick bar with its six slots
        String[] keys = {"1", "3", "*", "#", "7", "9"};
        for (int k = 0; k < 6; k++) {
            quick.createGraphics().drawImage(box(24, 24, 0x584838, 0xC0A070), 34 + k * 29, 3, null);
            text(quick, keys[k], 35 + k * 29, 2, 0xC0A070);
        }
        it(17, 1, 0, 290, W, 30, UI.centred(quick), -1);
        int flash = UI.clip(box(W, 30, 0x806040, 0xFFE0A0));
        int f0 = UI.frame(flash, -W / 2, -15), f1 = UI.frame();
        it(17, 20, 0, 290, W, 30, UI.action(f0, 2, f1, 2, f0, 2), -1);
        FORM[17][20][4] = -1;                           // played through once by drawAnimIsBlank
        it(17, 3, 2, 3, 14, 12, lbl("Lv", 14, 12, -1, 0xFFE040), -1);
        area(17, 8, 17, 6, 20, 7);
        area(17, 19, 4, 20, 12, 12);
        area(17, 4, 40, 4, 90, 7);
        area(17, 5, 40, 13, 90, 7);
        area(17, 6, 40, 22, 90, 5);
        area(17, 7, 40, 29, 90, 5);
        int[] noticeColours = {0x30B030, 0x3080E0, 0xE08020, 0xF0D020};   // materials 0-2, money
        for (int k = 0; k < 4; k++) {
            it(17, 22 + k, 134, 2 + k * 9, 8, 8, UI.once("mat" + k, box(9, 9, noticeColours[k], 0x202020)), -1);
            area(17, 26 + k, 145, 2 + k * 9, 40, 8);
        }
        area(17, 17, 188, 3, 49, 32);
        it(17, 30, 187, 2, 51, 34, UI.centred(hollow(51, 34, 0xA08050, 1)), -1);
        area(17, 10, 182, 40, 56, 34);
        for (int k = 0; k < 6; k++) area(17, 11 + k, 34 + k * 29, 293, 24, 24);
        it(17, 21, 212, 268, 24, 18, lbl("切换", 24, 18, 0x584838, 0xFFFFFF), -1);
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
        header(18, 1, "商店");
        String[] shopTabs = {"装备", "道具", "出售"};
        for (int k = 0; k < 3; k++) button(18, 11 + k, 8 + k * 76, 50, 72, 20, shopTabs[k], true);
        cells(18, 14, 12, 6, 12, 76);
        box(18, 26, 8, 146, 224, 100);
        area(18, 27, 12, 148, 216, 96);
        textMode(18, 27, 1);
        it(18, 2, 12, 254, 36, 16, lbl("价格", 36, 16, -1, INK), -1);
        area(18, 8, 50, 254, 70, 16);
        it(18, 3, 124, 254, 36, 16, lbl("金钱", 36, 16, -1, INK), -1);
        area(18, 9, 162, 254, 70, 16);
        softKeys(18, 6, 7);
        area(18, 10, 0, 0, 1, 1);
        it(19, 0, 30, 96, 180, 128, UI.centred(box(180, 128, 0xFFF8E0, PANEL_B)), -1);
        area(19, 2, 40, 100, 160, 18);
        area(19, 3, 40, 122, 160, 18);
        it(19, 1, 40, 148, 40, 18, lbl("数量", 40, 18, -1, INK), -1);
        it(19, 8, 84, 148, 18, 18, UI.centred(arrow(10, 12, INK, 2)), -1);
        area(19, 4, 104, 148, 50, 18);
        it(19, 9, 156, 148, 18, 18, UI.centred(arrow(10, 12, INK, 3)), -1);
        it(19, 10, 40, 172, 40, 18, lbl("总价", 40, 18, -1, INK), -1);
        area(19, 5, 84, 172, 116, 18);
        it(19, 6, 36, 198, 76, 20, lbl("确定", 76, 20, BTN, 0xFFFFFF), -1);
        it(19, 7, 128, 198, 76, 20, lbl("取消", 76, 20, BTN, 0xFFFFFF), -1);

        // 20: pet-skill shop (6 is back, 7 confirm)
        panel(20, 0, 0, 0, W, 320);
        header(20, 1, "宠物技能");
        cells(20, 11, 12, 6, 12, 52);
        box(20, 23, 8, 124, 224, 120);
        area(20, 24, 12, 126, 216, 116);
        textMode(20, 24, 1);
        it(20, 2, 12, 252, 36, 16, lbl("价格", 36, 16, -1, INK), -1);
        area(20, 8, 50, 252, 70, 16);
        softKeys(20, 7, 6);

        // 23: pet storage
        panel(23, 0, 0, 0, W, 320);
        header(23, 1, "宠物仓库");
        it(23, 2, 12, 50, 48, 16, lbl("队伍", 48, 16, -1, INK), -1);
        cells(23, 15, 4, 6, 12, 68);
        it(23, 3, 12, 102, 48, 16, lbl("仓库", 48, 16, -1, INK), -1);
        cells(23, 19, 12, 6, 12, 120);
        stat(23, 4, 31, "等级", 12, 194);
        stat(23, 5, 32, "忠诚", 124, 194);
        it(23, 6, 12, 214, 52, 16, UI.once("stat经验", leftLabel("经验", 52, 16, BOX, INK)), -1);
        box(23, 35, 68, 218, 160, 9);
        area(23, 33, 0, 0, 1, 1);
        area(23, 34, 0, 0, 1, 1);
        softKeys(23, 13, 14);

        // 24: scroll dialog (5 is the text box, 4 the "more" arrow)
        it(24, 0, 6, 200, 228, 112, UI.centred(box(228, 112, 0xFFF8E0, PANEL_B)), -1);
        area(24, 5, 14, 206, 212, 96);
        it(24, 4, 218, 300, 10, 8, -1, UI.centred(arrow(10, 8, 0xC03020, 1)));
        for (int k = 1; k < 4; k++) area(24, k, 0, 0, 1, 1);

        // 25: soft-key touch areas of title page 4
        area(25, 38, 0, 298, 48, 22);
        area(25, 39, 192, 298, 48, 22);

        // 26: purchase screen (1 panel, 2 confirm, 3 back, 4 text)
        BufferedImage buy = box(220, 220, 0xFFF8E0, PANEL_B);
        buy.createGraphics().drawImage(label("购买", 100, 18, HEAD, HEAD_T), 60, 6, null);
        it(26, 1, 10, 50, 220, 220, UI.centred(buy), -1);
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
            for (short[] item : group) shorts(toInts(item));
        }
        save(BIN + "uiform.bin");
        UI.save(0, 0);
    }

    static int[] toInts(short[] s) {
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) a[i] = s[i];
        return a;
    }

    // ---------------------------------------------------------------- ani/10 (title, drawn at 120,160)

    static void titleAnim() throws IOException {
        Anim t = new Anim();
        BufferedImage back = box(240, 320, 0x1C2A48, -1);
        rect(back, 0, 200, 240, 120, 0x14203A);
        int bg = t.clip(back);
        BufferedImage banner = label("动作角色扮演", 200, 44, 0x8A5A20, 0xFFF0C0);
        frame(banner, 2, 2, 196, 40, 0xFFD060, 1);
        int title = t.clip(banner);
        t.action(t.frame(bg, -120, -160), 1);                          // 0 background
        int[] intro = new int[10];                                     // 1 intro: the banner drops in, ends
        for (int k = 0; k < 5; k++) {
            intro[2 * k] = t.frame(title, -100, -160 + k * 15);
            intro[2 * k + 1] = 4;
        }
        t.action(intro);
        t.action(t.frame(title, -100, -100), 1);                       // 2 title
        BufferedImage slot = hollow(145, 51, 0xFFD060, 2);
        int slotClip = t.clip(slot), slotHead = t.clip(label("选择存档", 100, 20, HEAD, HEAD_T));
        t.action(t.frame(slotClip, 48 - 120, 103 - 160, slotClip, 48 - 120, 170 - 160, slotHead, -50, 70 - 160), 1); // 3 slots
        int press = t.clip(label("按任意键开始", 100, 16, -1, 0xFFFFFF));
        t.action(t.frame(press, -50, 90), 12, t.frame(), 8);           // 4 prompt, blinking
        String[] entries = {"开始游戏", "继续游戏", "声音设置", null, null, "更多游戏", "关于", "帮助", "退出游戏"};
        int up = t.clip(arrow(12, 8, 0xFFD060, 0)), down = t.clip(arrow(12, 8, 0xFFD060, 1));
        for (String e : entries) {                                     // 5 + 2i enters, 6 + 2i stays
            if (e == null) {
                t.action(t.frame(), 1);
                t.action(t.frame(), 1);
                continue;
            }
            int c = t.clip(label(e, 100, 22, 0x8A5A20, 0xFFF0C0));
            t.action(t.frame(c, -50 + 24, 113), 2, t.frame(c, -50 + 12, 113), 2);
            t.action(t.frame(c, -50, 113, up, -6, 100, down, -6, 139), 1);
        }
        t.save(10, 10);
    }
}
