/*
 * Drives the title screen of one MIDlet with keys through MiniDriver and checks Game, SaveSlots,
 * SoundManager and GfxUtil fields after each press. Name order makes the tests one run: a_ starts
 * the MIDlet, each later test begins where the one before left it (mostly on the open list), and
 * h_ ends it. TitleSlotTest and TouchTest reuse start, waitState, key, toList and select. key and
 * select return only after whole game frames have passed, so the asserts after them read settled
 * state.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title screen's jobs, driven with keys through one MIDlet from its start: the tests run in name order, each
 * beginning where the one before left the game, and the last ends it. TitleExitTest and TitleSlotTest have the jobs
 * of other starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * ZERO is the character code of '0', the key that opens the list and, on the slot page,
     * deletes a save.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7, ZERO = 48;
    static MIDlet midlet;

    static void start() throws Exception {
        MiniDriver.start("CMIDlet");
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls Game.gameState until it equals state and gives false after ms, so callers wrap it in
     * assertTrue; the tests use 13 for the music prompt, 1 for the title and 3 for play.
     */
    static boolean waitState(final int state, long ms) throws Exception {
        return MiniDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Game.gameState == state; }
        }, ms);
    }

    /** Presses a key, then waits for the end of a whole game frame begun after its release (or the loop's end). */
    static void key(int code) throws Exception {
        MiniDriver.key(code);
        // Two frame changes are awaited because the first may end a frame that was already running
        // when the key came. A stopped loop (!Game.running) also ends the wait, so a key that
        // quits the game does not fail here.
        for (int i = 0; i < 2; i++) {
            final long frame = Game.lastFrameTime;
            assertTrue("game frame", MiniDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() { return Game.lastFrameTime != frame || !Game.running; }
            }, 5000));
        }
    }

    /** Waits out the intro and opens the list with a key. */
    static void toList() throws Exception {
        assertTrue("intro ends", MiniDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !Game.titleIntro; }
        }, 10000));
        key(ZERO);
        assertEquals(-1, Game.menuPage);
    }

    /** On the list, moves the cursor the shorter way to item and selects it (after a failed test, RS leaves a page). */
    static void select(int item) throws Exception {
        if (Game.gameState == 1 && Game.menuPage >= 0) key(RS);
        assertEquals(-1, Game.menuPage);
        // The list is a ring of 9 items. From 0 to 8, (8 - 0 + 9) % 9 = 8 > 4, so a single UP
        // wraps there; from 1 to 5 the result is 4, so the cursor goes DOWN.
        int way = (item - Game.menuIndex + 9) % 9 <= 4 ? DOWN : UP;
        // The cursor skips empty items, so the target can take fewer presses than the distance;
        // the cap of 9 ends the loop, and the assert below reports an item that was never reached.
        for (int n = 0; n < 9 && Game.menuIndex != item; n++) key(way);
        assertEquals(item, Game.menuIndex);
        key(FIRE);
    }

    static void assertEnded() throws Exception {
        assertTrue("MIDlet destroyed", MiniDriver.waitFor(new Callable<Boolean>() {
            // A null context counts as the MIDlet destroyed.
            public Boolean call() { return MIDletBridge.getMIDletContext(midlet) == null; }
        }, 5000));
        assertFalse(Game.running);
    }

    @Test public void a_logosThenMusicPromptOn() throws Exception {
        start();
        assertEquals(0, Game.gameState);
        List<Image> logos = Arrays.asList(Game.logo1, Game.logo2, Game.logo3);
        assertFalse(logos.contains(null));
        List<Image> shown = new ArrayList<Image>();
        // Samples splashImage every 10 ms while state 0 lasts and adds an image only when it
        // differs from the last one added, so a logo seen over many samples counts once and the
        // list keeps the order they were shown in.
        for (long end = System.currentTimeMillis() + 10000; Game.gameState == 0 && System.currentTimeMillis() < end; ) {
            Image now = Game.splashImage;
            if (logos.contains(now) && (shown.isEmpty() || shown.get(shown.size() - 1) != now)) shown.add(now);
            Thread.sleep(10);
        }
        assertEquals(logos, shown);
        assertTrue(waitState(13, 1000));
        assertEquals(-2, Game.menuPage);
        assertNotNull(Game.splashImage);
        // LS on the prompt answers yes, which turns music on at volume 30.
        key(LS);
        assertEquals(1, Game.gameState);
        assertTrue(SoundManager.musicEnabled);
        assertEquals(30, SoundManager.musicVolume);
    }

    @Test public void b_introThenAnyKeyOpensTheList() throws Exception {
        key(FIRE);
        if (Game.titleIntro) assertEquals("a key during the intro is ignored", -2, Game.menuPage);
        toList();
        assertEquals(0, Game.menuIndex);                    // no save: the cursor starts on item 0
    }

    @Test public void c_menuCursorMovesWrapsAndSkipsEmptyItems() throws Exception {
        // Pairs of key and expected index: RIGHT moves like DOWN and LEFT like UP, 2 goes to 5
        // because items 3 and 4 are skipped, and 8 wraps to 0.
        int[][] moves = {{DOWN, 1}, {RIGHT, 2}, {DOWN, 5}, {DOWN, 6}, {DOWN, 7}, {DOWN, 8}, {DOWN, 0},
                {UP, 8}, {LEFT, 7}, {UP, 6}, {UP, 5}, {UP, 2}, {UP, 1}, {UP, 0}};
        for (int[] m : moves) {
            key(m[0]);
            assertEquals("after key " + m[0], m[1], Game.menuIndex);
        }
        assertEquals(-1, Game.menuPage);
    }

    @Test public void d_musicSettingPage() throws Exception {
        select(2);
        assertEquals(2, Game.menuPage);
        assertEquals(0, Game.menuSelection);                // music is on
        // Read by reflection before music is switched off, so the player's CLOSED state can be
        // checked afterwards.
        Player track = (Player) PlayTest.field(SoundManager.class, "musicPlayer");
        key(DOWN);
        key(FIRE);
        assertEquals(-1, Game.menuPage);
        assertFalse(SoundManager.musicEnabled);
        assertEquals(0, SoundManager.musicVolume);
        assertEquals("the stopped track's player is closed", Player.CLOSED, track.getState());
        select(2);
        assertEquals(1, Game.menuSelection);
        key(UP);
        key(LS);
        assertEquals(-1, Game.menuPage);
        assertTrue(SoundManager.musicEnabled);
        assertEquals(30, SoundManager.musicVolume);
        select(2);
        key(DOWN);
        key(RS);                                            // back without a change
        assertEquals(-1, Game.menuPage);
        assertTrue(SoundManager.musicEnabled);
    }

    @Test public void e_helpPagesLeftAndRight() throws Exception {
        select(7);
        assertEquals(7, Game.menuPage);
        int last = GfxUtil.pageStarts.length - 1;
        assertTrue("several help pages", last > 0);
        assertEquals(0, GfxUtil.pageIndex);
        key(LEFT);
        assertEquals(0, GfxUtil.pageIndex);
        for (int page = 1; page <= last; page++) {
            key(RIGHT);
            assertEquals(page, GfxUtil.pageIndex);
            char first = ResourceLoader.helpText.charAt(GfxUtil.pageStarts[page]);
            // A page must not begin with the line mark '|' or the ideographic full stop, because
            // those belong to the end of the page before.
            assertTrue("page " + page + " goes on after the page before, not with its end: " + first, first != '|' && first != '。');
        }
        key(RIGHT);
        assertEquals(last, GfxUtil.pageIndex);
        key(LEFT);
        assertEquals(last - 1, GfxUtil.pageIndex);
        key(RS);
        assertEquals(-1, Game.menuPage);
    }

    @Test public void f_aboutPage() throws Exception {
        select(6);
        assertEquals(6, Game.menuPage);
        // x 30, y 20, width 180, height 280: 30 + 180 + 30 = 240 and 20 + 280 + 20 = 320.
        assertArrayEquals(new short[] {30, 20, 180, 280}, Game.infoRect);   // the box centred on the screen
        key(FIRE);
        assertEquals(6, Game.menuPage);
        key(RS);
        assertEquals(-1, Game.menuPage);
    }

    @Test public void g_slotPageChoosesASlot() throws Exception {    // its '0' key: TitleSlotTest
        select(0);
        assertEquals(0, Game.menuPage);
        assertEquals(1, SaveSlots.currentSlot);
        key(DOWN);
        assertEquals(2, SaveSlots.currentSlot);
        key(UP);
        assertEquals(1, SaveSlots.currentSlot);
        key(RS);
        assertEquals(-1, Game.menuPage);
    }

    @Test public void h_moreGamesEndsTheGame() throws Exception {
        select(5);                                          // the emulator only logs the URL request
        assertEnded();
    }
}
