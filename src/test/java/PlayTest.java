/*
 * Drives one MIDlet through a new game and its first scene with raw key codes. It checks walking,
 * dashing, camera, HUD, weather, music and pause against the game's static fields and the painted
 * screen. Each test starts from the scene and hero position the one before left, so the tests
 * depend on name order and on a_ having called newGame. Keys go through MiniDriver, and frames
 * then waits for Game.lastFrameTime to change, so asserts see at least one finished frame. Changes
 * of state and screen grabs are queued with run, so they land between frames instead of racing the
 * game loop.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A new game and the first scene, driven with keys through one MIDlet: the tests run in name order, each
 * going on from where the one before left the hero. Scene 0 (tools/DataGen.java): a 24 x 30 tile map walled round,
 * a wall on tile row 8 from column 1 to 10, the hero starting at (64, 80) facing down, clouds, music track 1.
 * The static helpers serve FightTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * MIDP raw key codes: the negative values are this device's direction, fire and left and right
     * soft keys. ZERO is the character code of '0', which keypad digits report. b_ and c_ show
     * which facing value each direction gives in state[15]: LEFT 0, RIGHT 1, UP 2, DOWN 3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7, ZERO = 48;

    static boolean waitFor(Callable<Boolean> c, long ms) throws Exception {
        return MiniDriver.waitFor(c, ms);
    }

    /**
     * Returns false instead of failing, so a caller can choose its own assert message or keep the
     * result, as newGame does for the loading screen.
     */
    static boolean waitState(final int state, long ms) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() { return Game.gameState == state; }
        }, ms);
    }

    /** Waits until n game frames have ended. */
    static void frames(int n) throws Exception {
        // Each round takes the current frame stamp and waits for it to change, so n rounds cover n
        // frame ends. A stamp that stays unchanged for 5 s fails the test, which is how a stalled
        // game loop shows up.
        for (int i = 0; i < n; i++) {
            final long frame = Game.lastFrameTime;
            assertTrue("game frame", waitFor(new Callable<Boolean>() {
                public Boolean call() { return Game.lastFrameTime != frame; }
            }, 5000));
        }
    }

    static void key(int code) throws Exception {
        // MiniDriver.key already spends 200 ms on the press and release. The two extra frames make
        // sure the key's effect has been updated and painted before the caller asserts.
        MiniDriver.key(code);
        frames(2);
    }

    /**
     * press and release split a key so a test can hold it over many frames. Unlike key, neither
     * waits for a frame.
     */
    static void press(int code) { MiniDriver.da().keyPressed(code); }

    static void release(int code) { MiniDriver.da().keyReleased(code); }

    /** Runs r on the thread that paints and updates the game, between two frames. */
    static void run(final Runnable r) throws Exception {
        // The one-element array lets the inner Runnable report completion. If r throws, done stays
        // false and the test fails after 5 s with "ran".
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() { r.run(); done[0] = true; }
        });
        assertTrue("ran", waitFor(new Callable<Boolean>() { public Boolean call() { return done[0]; } }, 5000));
    }

    /**
     * Filled by the runnable in screen(). Each call creates a new image, so a capture returned
     * earlier is not changed by later ones.
     */
    static BufferedImage shot;

    /** The screen as last painted, taken between two frames. */
    static BufferedImage screen() throws Exception {
        run(new Runnable() {
            public void run() {
                // Copies the device's display buffer into a 240 x 320 RGB image, the size
                // MiniDriver.start gives the device, so repaints after this frame cannot alter
                // what the asserts read.
                BufferedImage s = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
                shot = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
                shot.getGraphics().drawImage(s, 0, 0, null);
            }
        });
        return shot;
    }

    /**
     * Masks off the alpha byte so pixels compare with plain 0xRRGGBB constants.
     */
    static int rgb(BufferedImage s, int x, int y) { return s.getRGB(x, y) & 0xFFFFFF; }

    /** Whether colour shows anywhere in the rectangle. */
    static boolean shows(BufferedImage s, int colour, int x, int y, int w, int h) {
        // Scans row by row and stops at the first match. A zero width or height yields false.
        // Nothing is clipped, so the rectangle must lie inside the 240 x 320 shot.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if (rgb(s, i, j) == colour) return true;
        return false;
    }

    /**
     * f.get(null) reads only static fields, private ones included. Primitives come back boxed,
     * which is why callers cast to Integer or Short.
     */
    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Set by newGame only; a_ is the one test that asserts it.
     */
    static boolean sawLoading;

    /** Start, music on at the prompt, title list, new game into empty slot 1, playing. */
    static void newGame() throws Exception {
        MiniDriver.start("CMIDlet");
        assertTrue("music prompt", waitState(13, 10000));
        key(LS);
        assertTrue("intro ends", waitFor(new Callable<Boolean>() {
            public Boolean call() { return Game.gameState == 1 && !Game.titleIntro; }
        }, 10000));
        key(ZERO);
        key(FIRE);
        assertEquals(0, Game.menuPage);
        // Fire is held while polling up to 2 s for loading state 2, then released. The result is
        // stored instead of asserted, so a missed loading screen fails only a test that checks
        // sawLoading.
        press(FIRE);
        sawLoading = waitState(2, 2000);
        release(FIRE);
        assertTrue("playing", waitState(3, 20000));
        // Two more frames so the first frame of play has been painted before any test looks.
        frames(2);
    }

    /** Holds a key until the hero stops moving (or ms pass); returns whether it moved. */
    static boolean holdUntilStill(int code, long ms) throws Exception {
        press(code);
        long end = System.currentTimeMillis() + ms;
        // x0 and y0 fix the start position for the return value, while x and y are refreshed every
        // round.
        int x0 = Game.hero.state[8], y0 = Game.hero.state[9], x, y;
        // Samples the position, lets three frames pass, and loops only while it changed during
        // them, so a hero blocked from the start stops after one round. For example, holding DOWN
        // from (64, 80), y grows until it stays at 127 for three frames, and then the loop ends.
        // ms bounds the whole hold.
        do {
            x = Game.hero.state[8];
            y = Game.hero.state[9];
            frames(3);
        } while ((x != Game.hero.state[8] || y != Game.hero.state[9]) && System.currentTimeMillis() < end);
        release(code);
        frames(2);
        return x0 != Game.hero.state[8] || y0 != Game.hero.state[9];
    }

    /**
     * Runs on the game thread so no frame sees the new position with the old facing. facing uses
     * state[15]'s values: 0 left, 1 right, 2 up, 3 down.
     */
    static void moveHero(final int x, final int y, final int facing) throws Exception {
        run(new Runnable() {
            public void run() {
                Game.hero.setPosition((short) x, (short) y);
                Game.hero.setDirection((short) facing);
            }
        });
    }

    /** Walks the hero up through the door of the scene (scene 0's at tile (21, 3), scene 1's at (2, 2)); waits for play. */
    static void door() throws Exception {
        // Scenes 0 and 1 alternate: from scene 0 the target is 1, and from scene 1 it is 0.
        final int to = 1 - Game.currentScene;
        // Stands the hero below the door, facing up. Tiles are 16 px (a 24 x 30 map is 384 x 480
        // in d_), so x 344 lies in column 21 (336..351) and x 40 in column 2 (32..47).
        moveHero(to == 1 ? 344 : 40, to == 1 ? 88 : 64, 2);
        press(UP);
        // UP stays held until play is back in the target scene, whatever states the door passes
        // through, because the hero walks in only while the key is down.
        boolean through = waitFor(new Callable<Boolean>() {
            public Boolean call() { return Game.gameState == 3 && Game.currentScene == to; }
        }, 20000);
        release(UP);
        assertTrue("scene " + to, through);
        frames(2);
    }

    @Test public void a_newGameLoadsSceneZero() throws Exception {
        newGame();
        assertTrue("loading screen", sawLoading);
        assertEquals(0, Game.currentScene);
        Hero h = Game.hero;
        assertSame(h, Game.actors[0]);
        assertEquals(1, h.stats[12]);
        assertEquals(64, h.state[8]);
        assertEquals(80, h.state[9]);
        // -1 marks an empty equipment slot, so all seven slots must hold a start item.
        for (int i = 0; i < 7; i++) assertTrue("start item worn in slot " + i, h.equipIds[i] != -1);
        // stats[0] equals its maximum, stats[1], at the start. e_ halves it to check the HP bar.
        assertEquals(h.stats[1], h.stats[0]);
        assertEquals(6, h.stats[14]);                             // walk step: cell of the walk action
    }

    @Test public void b_walksFourWaysStoppedByWalls() throws Exception {
        assertTrue(holdUntilStill(DOWN, 5000));
        assertEquals(3, Game.hero.state[15]);
        // Tile row 8 starts at y 128 (8 * 16), so the hero stops one pixel above it.
        assertEquals("wall on tile row 8", 127, Game.hero.state[9]);
        assertTrue(holdUntilStill(LEFT, 5000));
        assertEquals(0, Game.hero.state[15]);
        // The border column spans x 0..15, so x stops at 16. The same holds for the top row and y
        // at 407.
        assertEquals("left wall", 16, Game.hero.state[8]);
        assertEquals("no slide along the border wall", 127, Game.hero.state[9]);
        assertTrue(holdUntilStill(UP, 5000));
        assertEquals(2, Game.hero.state[15]);
        assertEquals("top wall", 16, Game.hero.state[9]);
        assertEquals("no slide along the border wall", 16, Game.hero.state[8]);
        // Already in the top-left corner, pressing LEFT moves nothing, so holdUntilStill returns
        // false.
        assertFalse("still blocked", holdUntilStill(LEFT, 1000));
    }

    @Test public void c_doublePressDashes() throws Exception {
        // Facing left (0), so the first RIGHT tap has to turn the hero.
        moveHero(64, 64, 0);
        key(RIGHT);
        frames(8);
        final int x0 = Game.hero.state[8];
        assertEquals("a tap turns", 1, Game.hero.state[15]);
        // The walk step is 6 (stats[14], checked in a_), so one step from 64 reaches at most 70.
        assertTrue("and walks a step at most: " + x0, x0 <= 64 + 6);
        // Uses MiniDriver.key, which skips the two-frame wait of key, so the two taps are only 200
        // ms apart.
        MiniDriver.key(RIGHT);
        MiniDriver.key(RIGHT);
        // Action 9 in state[3] is the dash. Returning to 0 marks its end, after which the distance
        // must be at least 40 px.
        assertTrue("dash", waitFor(new Callable<Boolean>() { public Boolean call() { return Game.hero.state[3] == 9; } }, 1000));
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return Game.hero.state[3] == 0; } }, 2000));
        assertTrue("dashed " + (Game.hero.state[8] - x0), Game.hero.state[8] - x0 >= 40);
    }

    @Test public void d_cameraFollowsAndStopsAtEdges() throws Exception {
        // At x 40 the camera cannot move right of 0, so both offsets start at zero.
        moveHero(40, 80, 1);
        frames(2);
        assertEquals(0, Game.cameraX);
        assertEquals(0, Game.cameraY);
        press(RIGHT);
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return Game.hero.state[8] > 180; } }, 5000));
        release(RIGHT);
        frames(2);
        // The camera keeps the hero at half the 240-px width: cameraX = x - 120.
        assertEquals("follows", Game.hero.state[8] - 120, Game.cameraX);
        assertTrue(holdUntilStill(RIGHT, 5000));
        // The right border tile spans 368..383, so x stops at 367.
        assertEquals("right wall", 367, Game.hero.state[8]);
        // The camera is clamped to map width minus screen width: 384 - 240 = 144. At 441 the same
        // clamp applies to height: 480 - 320 = 160.
        assertEquals("stops at the map's right edge", 384 - 240, Game.cameraX);
        moveHero(200, 470, 3);
        frames(2);
        assertEquals("and at its bottom", 480 - 320, Game.cameraY);
    }

    @Test public void e_hudShowsBarsLevelQuickSlotsAndMinimap() throws Exception {
        moveHero(100, 80, 3);
        // Sets the values on the game thread, so the HUD paints them together in one frame.
        run(new Runnable() {
            public void run() {
                Hero h = Game.hero;
                h.stats[0] = (short) (h.stats[1] / 2);
                h.stats[23] = 500;                                // SP half of 1000
                h.stats[15] = (short) (h.stats[11] / 2);          // half the experience to the next level
                h.addItem(ItemFactory.createEntry((short) 1, (short) 0, (byte) 0), (short) 1);
                h.setQuickSlot((byte) 0, (byte) 0, ItemFactory.goodsBits((short) 0));
            }
        });
        frames(2);
        BufferedImage s = screen();
        // bar.png pieces: HP fills its 90-px box from the right, MP and EXP from the left, SP from the right
        assertEquals(0xE03030, rgb(s, 125, 6));
        assertNotEquals(0xE03030, rgb(s, 45, 6));
        // MP is left full, so its left-filling bar shows at x 45.
        assertEquals(0x3070E0, rgb(s, 45, 15));
        assertEquals(0xF08020, rgb(s, 125, 23));
        assertNotEquals(0xF08020, rgb(s, 45, 23));
        // EXP at half fills from the left, so x 45 is coloured and x 125 is not.
        assertEquals(0xE0D030, rgb(s, 45, 30));
        assertNotEquals(0xE0D030, rgb(s, 125, 30));
        assertTrue("level digits", shows(s, 0xFFE040, 17, 6, 20, 7));
        assertEquals("HP potion icon in quick slot 1", 0xE03030, rgb(s, 46, 305));
        assertTrue("minimap image", shows(s, 0x5A8A3A, 188, 3, 49, 32));
        assertTrue("hero dot on the minimap", shows(s, 0x40FF40, 188, 3, 49, 32));
    }

    @Test public void f_sceneWeatherShows() throws Exception {
        assertEquals(0, Game.sceneEffectId);
        assertEquals(1, AmbientEffects.enabledFlags[0]);
        assertNotNull("clouds drawn", AmbientEffects.cloudImage);
    }

    @Test public void g_musicPlaysTheSceneTrack() throws Exception {
        assertTrue(SoundManager.musicEnabled);
        assertEquals(1, field(SoundManager.class, "musicTrack"));
        assertNotNull(field(SoundManager.class, "musicPlayer"));
        Hero h = Game.hero;
        door();                                                   // the second scene: fireflies, track 2
        assertSame("the hero goes along", h, Game.hero);
        assertEquals(2, field(SoundManager.class, "musicTrack"));
        assertEquals(1, AmbientEffects.enabledFlags[1]);
        assertEquals(0, AmbientEffects.enabledFlags[0]);
        assertTrue("fireflies", waitFor(new Callable<Boolean>() {
            // screen() runs inside the poll, so each check reads a new capture while the fireflies
            // move.
            public Boolean call() throws Exception { return shows(screen(), 0xE0FF60, 0, 38, 240, 250); } }, 3000));
        door();
        assertEquals(1, field(SoundManager.class, "musicTrack"));
        // The second door brings the hero back to scene 0's door spawn, x 344.
        assertEquals(344, Game.hero.state[8]);
    }

    @Test public void h_pausesWhenHiddenAndResumesWithRightSoftKey() throws Exception {
        run(new Runnable() { public void run() { Game.instance.hideNotify(); } });
        assertTrue(Game.paused);
        frames(2);
        // Frames still end while paused (frames waits on lastFrameTime), but stateFrames must not
        // advance.
        int at = Game.stateFrames;
        frames(3);
        assertEquals("stands still", at, Game.stateFrames);
        // Expects black at (5, 100) while paused.
        assertEquals(0, rgb(screen(), 5, 100));
        // Fire leaves the pause in place; only the right soft key resumes.
        key(FIRE);
        assertTrue(Game.paused);
        key(RS);
        assertFalse(Game.paused);
        frames(2);
        assertTrue("plays on", Game.stateFrames > at);
        assertEquals(3, Game.gameState);
    }
}
