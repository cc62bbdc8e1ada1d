import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Grid (tile map) and SpriteModule (sprite sheet) rules, through Actor/Hero movement and Animation. */
public class GridTest {
    static final byte SCENE = 120;
    static final short SHEET = 9;
    // 3 x 2 tiles of (clip, transform, collision): a wall at tile (1,0), no picture at (1,1), a mirrored tile at (2,0)
    static final int[][] TILES = {{0, 0, 0}, {0, 0, 1}, {0, 4, 0}, {0, 0, 0}, {-1, 0, 0}, {0, 0, 0}};
    static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    static byte[] sheet;
    static Image screen;
    static Graphics g;
    static int[] px = new int[240 * 320];

    /** A pixel colour unique to each (x, y) of the 32 x 16 sheet. */
    static int src(int x, int y) { return 0xFF000000 | (x * 7) << 16 | (y * 15) << 8 | 0x55; }

    @BeforeClass public static void setUp() throws Exception {
        EmuTestSupport.init(240, 320);
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, src(x, y));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(2);                                     // clip 0: a whole tile; clip 1: 5 x 3 at (19,2)
        for (int v : new int[] {0, 0, 16, 16, 19, 2, 5, 3}) o.writeShort(v);
        o.writeInt(png.size()); o.write(png.toByteArray());
        sheet = b.toByteArray();
        files.put("bin/tile/" + SHEET + "m.bin", sheet);
        b = new ByteArrayOutputStream();
        o = new DataOutputStream(b);
        o.writeShort(3); o.writeShort(2); o.writeShort(SHEET);
        for (int[] t : TILES) { o.writeShort(t[0]); o.writeByte(t[1]); o.writeByte(t[2]); }
        files.put("bin/map/" + SCENE + ".bin", b.toByteArray());
        // the game reads resources through the context class loader (stubs/.../ContextHolder)
        Thread.currentThread().setContextClassLoader(new ClassLoader(GridTest.class.getClassLoader()) {
            public InputStream getResourceAsStream(String name) {
                return files.containsKey(name) ? new ByteArrayInputStream(files.get(name)) : super.getResourceAsStream(name);
            }
        });
        Grid.sprites = new SpriteModule[SHEET + 1];
        Grid.load(SCENE);
        Game.classKindFlags = new byte[1];                  // class 0 collides with no actor
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    static <A extends Actor> A actor(A a, int x, int y, int speed) {
        a.state = new short[32];
        a.stats = new short[25];
        a.setPosition((short) x, (short) y);
        a.stats[14] = (short) speed;
        return a;
    }

    static void at(Actor a, int x, int y) {
        assertEquals("x", x, a.state[8]);
        assertEquals("y", y, a.state[9]);
    }

    @Test public void mapSizeWallsAndOutside() {
        assertEquals(48, Grid.getWidth());
        assertEquals(32, Grid.getHeight());
        assertEquals(0, Grid.tileFlags((short) 15, (short) 15));
        assertEquals(1, Grid.tileFlags((short) 16, (short) 0));
        assertEquals(1, Grid.tileFlags((short) 31, (short) 15));
        assertEquals(0, Grid.tileFlags((short) 47, (short) 31));
        assertEquals(1, Grid.tileFlags((short) -1, (short) 0));
        assertEquals(1, Grid.tileFlags((short) 48, (short) 0));
        assertEquals(1, Grid.tileFlags((short) 0, (short) 32));
    }

    @Test public void actorStepsOntoFreeTilesOnly() {
        Actor a = actor(new Actor(), 8, 24, 16);
        assertTrue(a.tryMove((short) 1));                     // right onto a free tile
        at(a, 24, 24);
        assertFalse(a.tryMove((short) 2));                     // up into the wall
        at(a, 24, 24);
        a.tryMove((short) 1);
        assertTrue(a.tryMove((short) 1));                     // no step past the map's edge
        at(a, 40, 24);
        a.setPosition((short) 24, (short) 24);
        a.setAction((short) 100);                             // action 100 passes walls
        assertTrue(a.tryMove((short) 2));
        at(a, 24, 8);
    }

    @Test public void heroStopsFlushAgainstAWall() {
        Hero h = actor(new Hero(), 8, 8, 6);
        assertTrue(h.tryMove((short) 1));
        at(h, 14, 8);
        assertTrue(h.tryMove((short) 1));                     // 20 is in the wall: slides to its last free pixel
        at(h, 15, 8);
        assertFalse(h.tryMove((short) 1));
        at(h, 15, 8);
        h.setPosition((short) 24, (short) 20);
        assertTrue(h.tryMove((short) 2));                     // up: to the top of its own tile
        at(h, 24, 16);
        assertFalse(h.tryMove((short) 2));
    }

    @Test public void occupancyBlocksAndFrees() {
        Actor a = actor(new Actor(), 8, 24, 4);
        a.targetX = 40;
        a.targetY = 24;
        a.state[15] = 1;
        Grid.setCell((byte) 1, (short) 8, (short) 24, (byte) 7);   // its own mark
        Grid.setCell((byte) 1, (short) 16, (short) 24, (byte) 3);  // another actor on the next tile
        try {
            a.chase();                                        // its own mark does not stop it
            at(a, 12, 24);
            assertEquals(7, Grid.getCell((byte) 1, (short) 8, (short) 24));
            a.chase();
            a.chase();
            at(a, 12, 24);                                    // the other's tile blocks
            assertEquals(2, a.stuckCount);
            assertFalse(actor(new Actor(), 8, 24, 16).tryMove((short) 1));
            Grid.setCell((byte) 1, (short) 16, (short) 24, (byte) -1);
            a.chase();
            at(a, 16, 24);
            assertTrue(actor(new Actor(), 8, 24, 16).tryMove((short) 1));
        } finally {
            Grid.setCell((byte) 1, (short) 8, (short) 24, (byte) -1);
            Grid.setCell((byte) 1, (short) 16, (short) 24, (byte) -1);
        }
    }

    @Test public void paintDrawsEachTileWithItsTransform() {
        Grid.paint(g, 8, 0);
        screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        assertEquals(src(8, 3), pixel(0, 3));                 // tile (0,0) from x 8
        assertEquals(src(0, 5), pixel(24 + 15, 5));           // tile (2,0) mirrored: its column 0 on the right
        assertEquals(src(15, 5), pixel(24, 5));
        assertEquals(0xFF000000, pixel(12, 20));              // tile (1,1) has no picture
        assertEquals(0xFF000000, pixel(41, 5));               // right of the map
    }

    static int pixel(int x, int y) { return px[y * 240 + x] | 0xFF000000; }

    /** Where pixel (x, y) of a w x h clip lands under each code: 1, 3, 6, 7 turn it a quarter (clockwise for 1). */
    static int[] map(int t, int x, int y, int w, int h) {
        switch (t) {
            case 1: return new int[] {h - 1 - y, x};
            case 2: return new int[] {w - 1 - x, h - 1 - y};
            case 3: return new int[] {y, w - 1 - x};
            case 4: return new int[] {w - 1 - x, y};
            case 5: return new int[] {x, h - 1 - y};
            case 6: return new int[] {y, x};
            case 7: return new int[] {h - 1 - y, w - 1 - x};
            default: return new int[] {x, y};
        }
    }

    /** One animation: suit 5 (the sheet), one node (clip 1), one sequence of one frame with one part drawn with code t at (3,-4). */
    static Animation animation(int t) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(1); o.writeShort(5);                     // suits
        o.writeShort(0); o.writeByte(0);                      // no subsets, no variants
        o.writeShort(1); o.writeInt(5 << 16 | 1);             // node 0: suit 5 clip 1
        o.writeShort(1); o.write(new byte[] {0, 0, 1}); o.writeShort(0); o.writeShort(1);   // frame 0: one part
        o.writeShort(1); o.writeInt(t << 28 | (3 & 0x1FF) << 9 | (-4 & 0x1FF));
        o.writeShort(1); o.write(new byte[] {0, 1}); o.writeShort(0); o.writeShort(2);      // sequence 0: one frame
        o.writeShort(1); o.writeShort(1 << 10); o.writeShort(0);
        o.writeShort(0); o.writeShort(0); o.writeShort(0);
        return Animation.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    }

    static int[] draw(int t, boolean flip) throws Exception {
        Animation.modules = new SpriteModule[6];
        Animation.modules[5] = SpriteModule.read(new DataInputStream(new ByteArrayInputStream(sheet)));
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        animation(t).drawFrame(g, 0, 0, 120, 100, flip);
        int[] p = new int[240 * 320];
        screen.getRGB(p, 0, 240, 0, 0, 240, 320);
        return p;
    }

    @Test public void eachTransformDrawsTheClipTheRightWayRound() throws Exception {
        for (int t = 0; t < 8; t++) {
            int[] p = draw(t, false);
            int drawn = 0;
            for (int i = 0; i < p.length; i++) if ((p[i] | 0xFF000000) != 0xFFFFFFFF) drawn++;
            assertEquals("code " + t + " pixels drawn", 15, drawn);
            for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) {
                int[] d = map(t, x, y, 5, 3);
                assertEquals("code " + t + " clip pixel " + x + "," + y, src(19 + x, 2 + y),
                        p[(96 + d[1]) * 240 + 123 + d[0]] | 0xFF000000);
            }
        }
    }

    @Test public void flippedDrawingMirrorsCodes0To5() throws Exception {
        for (int t = 0; t < 6; t++) {
            int[] p = draw(t, false);
            int[] q = draw(t, true);
            for (int y = 90; y < 110; y++) for (int x = 100; x < 140; x++) {
                assertEquals("code " + t + " at " + x + "," + y, p[y * 240 + x], q[y * 240 + 239 - x]);
            }
        }
    }
}
