/*
 * Runs the scripted events of the two scenes in order: elder dialog and question, menu NPCs, a
 * trigger zone with trailer and camera pan, the save point, doors, a quest handed in, scroll and
 * caption dialogs, a key-sequence bar, a countdown, the gate offer, and the return to the title
 * with continue and delete. Each test takes over the game the one before left, from a_'s new game
 * through the scene, quest variables and save slot, so one failure can carry on into later tests.
 * Helpers place the hero and press Fire or hold a direction. trace and traced sample
 * Game.gameState on a background thread, so tests can assert the order of script, fade, loading
 * and pan states.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted events, one MIDlet driven with keys, tests in name order, each going on from where the
 * one before left the game (PlayTest's helpers). Script actors (tools/DataGen.java): scene 0 rows 3-7 the menu NPCs,
 * 8 the elder, 9 the save point, 10 the trailer zone, 11 the messenger, 12 the door; scene 1 rows 11 the door,
 * 12 the notice board, 13 the stele, 14 the bush, 15 the boulder, 17 the trial stone, 19 the gate, 20 its zone,
 * 21 the traveller.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Actor indices into Game.actors, matching the rows in the class comment.
     */
    static final int ELDER = 8, CRYSTAL = 9, MESSENGER = 11;
    static final int BOARD = 12, STELE = 13, BUSH = 14, BOULDER = 15, TRIAL = 17, GATE = 19, TRAVELLER = 21;
    static final int FIRE = PlayTest.FIRE, RS = PlayTest.RS, LS = PlayTest.LS, UP = PlayTest.UP, DOWN = PlayTest.DOWN;
    /**
     * Indices into ScriptRunner.questVarValues that the scripts set once the trailer or the trial
     * has run.
     */
    static final int V_TRAILER = 1, V_TRIAL = 2;
    /**
     * Hero x and y right after d_'s save, compared when k_ continues from the slot.
     */
    static short[] saved;

    static Actor actor(int id) { return Game.actors[id]; }

    static short var(int i) { return ScriptRunner.questVarValues[i]; }

    /**
     * Progress of quest template 0: 0 not taken, 1 taken, 99 done but not handed in, 100 finished.
     */
    static int quest() { return ItemTemplate.templates[0].progress; }

    static boolean until(Callable<Boolean> c, long ms) throws Exception { return PlayTest.waitFor(c, ms); }

    /** Stands the hero dx, dy from the actor, facing it, and presses Fire. */
    static void talk(int id, int dx, int dy) throws Exception {
        Actor a = actor(id);
        // The facing points at the actor. A hero to its right (dx > 0) faces left (0), to its left
        // faces right (1), below it faces up (2), otherwise down (3). For example, talk(ELDER, 24,
        // 0) stands 24 px right of the elder, facing 0.
        PlayTest.moveHero(a.state[8] + dx, a.state[9] + dy, dx > 0 ? 0 : dx < 0 ? 1 : dy > 0 ? 2 : 3);
        PlayTest.frames(2);
        // No frame wait after Fire. Callers wait for the dialog or state they expect.
        MiniDriver.key(FIRE);
    }

    /** Waits for a dialog of the type, ready for keys. */
    static void dialog(final int type) throws Exception {
        assertTrue("dialog " + type, until(new Callable<Boolean>() {
            // dialogReady is required as well, so keys are not sent before the dialog accepts
            // them.
            public Boolean call() { return Game.gameState == 8 && Game.dialogType == type && Game.dialogReady; }
        }, 5000));
    }

    /** Fire pages on until the game is in state s. */
    static void fireUntil(final int s) throws Exception {
        // At most 8 presses, each followed by two frames, stopping as soon as the state is
        // reached. The last wait allows up to 3 s more for a press still being handled.
        for (int i = 0; i < 8 && Game.gameState != s; i++) PlayTest.key(FIRE);
        assertTrue("state " + s, PlayTest.waitState(s, 3000));
    }

    static void question(final int id) throws Exception {
        assertTrue("question " + id, until(new Callable<Boolean>() {
            // State 12 is a question. The id must also match, since one script can ask more than
            // one.
            public Boolean call() { return Game.gameState == 12 && Game.dialogReady && Game.questionId == id; }
        }, 5000));
    }

    /**
     * Game's private page bounds within the current dialog text.
     */
    static int textPos(String name) throws Exception { return (Integer) PlayTest.field(Game.class, name); }

    /**
     * Shared with the tracer thread. tracing is volatile so the loop sees the stop. traced reads
     * seen and last only after join.
     */
    static final StringBuffer seen = new StringBuffer();
    static volatile boolean tracing;
    static Thread tracer;
    static int last;

    static void look() {
        // Appends a state only when it differs from the last one, so "3 7 3" lists runs, not
        // frames. A state that lasts less than one 2 ms poll can be missed.
        if (Game.gameState != last) seen.append(' ').append(last = Game.gameState);
    }

    /** Records each change of Game.gameState from now on until traced(). */
    static void trace() {
        seen.setLength(0);
        // The string starts with the current state. walkIn treats a length above 1 as a recorded
        // change, which holds only while the start state has one digit, as play (3) has.
        seen.append(last = Game.gameState);
        tracing = true;
        tracer = new Thread() {
            public void run() {
                for (; tracing; look()) {
                    try { Thread.sleep(2); } catch (InterruptedException e) { return; }
                }
            }
        };
        tracer.start();
    }

    static String traced() throws Exception {
        tracing = false;
        tracer.join();
        // One last sample after the thread has ended, so the final state is in the string.
        look();
        return seen.toString();
    }

    /** Presses a key until the script has run and play is back (returns the states seen). */
    static String walkIn(int code) throws Exception {
        trace();
        PlayTest.press(code);
        boolean fired = PlayTest.waitFor(new Callable<Boolean>() { public Boolean call() { return seen.length() > 1; } }, 5000);
        // The key is released once the script has started. After that the script, not the key, has
        // to bring play back.
        PlayTest.release(code);
        assertTrue("fires", fired);
        assertTrue("play again", PlayTest.waitState(3, 20000));
        return traced();
    }

    static void openQuestLog() throws Exception {
        PlayTest.key(LS);
        assertTrue(PlayTest.waitState(10, 2000));
        // State 1 of GameMenu is the quest list reached from row 0.
        PlayTest.key(FIRE);                                       // row 0: the quest list, active tab
        assertEquals(1, GameMenu.state);
    }

    static void back() throws Exception {
        // Up to five right soft presses, enough to back out of a detail, a list and the menu.
        for (int i = 0; i < 5 && Game.gameState != 3; i++) PlayTest.key(RS);
        assertEquals(3, Game.gameState);
    }

    @Test public void a_elderTalksInABubbleTurnsToTheHeroPagesAndBranchesOnTheAnswer() throws Exception {
        PlayTest.newGame();
        // The elder's actor is a SkillCounter.
        assertTrue(actor(ELDER) instanceof SkillCounter);
        talk(ELDER, 24, 0);
        dialog(0);
        assertEquals(ELDER, Game.dialogSpeakerId);
        // Facing 1 (right), toward the hero standing 24 px to its right.
        assertEquals("turns to the hero", 1, actor(ELDER).state[15]);
        int end = textPos("textEnd");
        // textEnd short of the text length proves the text needs more than one page. After Fire,
        // the next page starts where the first ended.
        assertTrue("a first page", end < ScriptRunner.textStrings[Game.dialogTextId].length());
        PlayTest.key(FIRE);
        assertEquals("Fire pages", end, textPos("textStart"));
        fireUntil(12);
        question(0);
        PlayTest.key(DOWN);
        // DOWN moved the choice to the second answer, which is stored as 1.
        PlayTest.key(FIRE);                                       // "no"
        assertEquals(1, ScriptRunner.answers[0]);
        dialog(0);
        assertEquals("the refusal", 2, Game.dialogTextId);
        fireUntil(3);
        // Refusing leaves the quest untaken, so talking again asks the same question.
        assertEquals(0, quest());
        talk(ELDER, 24, 0);
        dialog(0);
        fireUntil(12);
        question(0);
        PlayTest.key(FIRE);                                       // "yes"
        dialog(0);
        assertEquals("the thanks", 1, Game.dialogTextId);
        fireUntil(3);
        assertEquals("quest taken", 1, quest());
    }

    @Test public void b_menuNpcsOpenTheirScreensWithRowZeroAndComeBack() throws Exception {
        // The screen each menu NPC in rows 3..7 opens, in that order.
        int[] screens = {3, 1, 4, 5, 6};
        for (int i = 0; i < screens.length; i++) {
            talk(3 + i, 0, 24);
            assertTrue("menu", PlayTest.waitState(10, 3000));
            assertEquals(screens[i], GameMenu.screen);
            assertEquals(0, GameMenu.shopIndex);
            // The menu returns to 7, the script state, which then ends back in play.
            assertEquals(7, Game.previousState);
            PlayTest.key(RS);
            assertTrue("play", PlayTest.waitState(3, 3000));
        }
    }

    @Test public void c_zonePlaysTheTrailerAndCameraPanOnceThenPlayResumes() throws Exception {
        // The messenger must be hidden before the zone fires. m.hasFlag(16) is its shown flag.
        PlayTest.moveHero(320, 386, 3);                           // just above the zone (272..367, 400..463)
        final Actor m = actor(MESSENGER);
        assertFalse("hidden until its trailer", m.hasFlag(16));
        final boolean[] shown = {false};
        // 999 is above any camera y, so the minimum taken during the pan records how high it went.
        final int[] camY = {999};
        trace();
        PlayTest.press(DOWN);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return Game.gameState != 3; } }, 3000));
        PlayTest.release(DOWN);
        // The position when the script took over. Play must resume there, not where DOWN would
        // have moved the hero.
        short x = Game.hero.state[8], y = Game.hero.state[9];
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                // The messenger counts as running only if it is shown during the trailer and has
                // moved above y 440.
                shown[0] |= Game.gameState == 6 && m.hasFlag(16) && m.state[9] < 440;
                if (Game.gameState == 9) camY[0] = Math.min(camY[0], Game.cameraY);
                return Game.gameState == 3;
            }
        }, 20000));
        assertEquals("7: script, 6: trailer, 9: camera pan", "3 7 6 7 9 7 3", traced());
        assertTrue("the messenger runs", shown[0]);
        assertTrue("then is gone", m.hasFlag(128));
        assertEquals("the pan reaches the top of the map", 0, camY[0]);
        assertEquals(1, var(V_TRAILER));
        assertEquals("play resumes where it stopped", x, Game.hero.state[8]);
        assertEquals(y, Game.hero.state[9]);
        PlayTest.frames(2);
        // After the pan, the camera is clamped back on the hero at 480 - 320 = 160.
        assertEquals("the camera back on the hero", 480 - 320, Game.cameraY);
        // UP leaves the zone and DOWN enters it again. The zone's script fires (7), but with
        // V_TRAILER at 1 it skips the trailer and pan.
        PlayTest.holdUntilStill(UP, 600);
        trace();
        PlayTest.holdUntilStill(DOWN, 1500);
        assertEquals("walked out and in, it fires again; the trailer plays once", "3 7 3", traced());
    }

    @Test public void d_savePointSavesToTheSlot() throws Exception {
        // Slot 0 is still empty, since a_'s new game did not save.
        assertNull(SaveSlots.slots[0]);
        talk(CRYSTAL, 24, 0);
        assertTrue(PlayTest.waitState(3, 3000));
        assertSame(Game.hero, SaveSlots.slots[0]);
        assertNotEquals("label", SaveSlots.slotLabels[1], SaveSlots.slotLabels[0]);
        // lastSlot counts from 1 while slots is indexed from 0.
        assertEquals(1, SaveSlots.lastSlot);
        saved = new short[] {Game.hero.state[8], Game.hero.state[9]};
    }

    @Test public void e_doorsFadeLoadAndPutTheHeroAtTheirSpawnPoints() throws Exception {
        // Set to 5 so the reset to 0 on entering scene 1 can be seen.
        ScriptRunner.questVarValues[57] = 5;                      // type 2: reset on scene entry
        PlayTest.moveHero(344, 88, 2);
        assertEquals("7 script, 11 fade, 2 loading", "3 7 11 2 3", walkIn(UP));
        assertEquals(1, Game.currentScene);
        // Scene 1's spawn point is (64, 64) facing down (3).
        assertArrayEquals(new short[] {64, 64, 3}, new short[] {Game.hero.state[8], Game.hero.state[9], Game.hero.state[15]});
        assertEquals(0, var(57));
        assertEquals("type 1 kept", 1, var(V_TRAILER));
        // Scene 1's door, below tile (2, 2), leads back to scene 0's door spawn at (344, 88).
        PlayTest.moveHero(40, 64, 2);
        assertEquals("3 7 11 2 3", walkIn(UP));
        assertEquals(0, Game.currentScene);
        assertEquals(344, Game.hero.state[8]);
        assertEquals(88, Game.hero.state[9]);
    }

    @Test public void f_questIsFoundHandedInAndShownInTheQuestLog() throws Exception {
        String name = ItemTemplate.templates[0].name;
        openQuestLog();
        assertEquals(1, GameMenu.taskTable.length);
        assertEquals(name, GameMenu.taskTable[0][0]);
        back();
        PlayTest.door();
        // Stands 40 px below the bush facing up. Its trigger is a touch, so holding UP walks the
        // hero into it until dialog 1 opens.
        PlayTest.moveHero(actor(BUSH).state[8], actor(BUSH).state[9] + 40, 2);
        PlayTest.press(UP);                                       // the bush's trigger is a touch
        dialog(1);
        PlayTest.release(UP);
        // -1: the dialog has no speaker.
        assertEquals(-1, Game.dialogSpeakerId);
        fireUntil(3);
        assertEquals("done, not handed in", 99, quest());
        openQuestLog();
        // When a quest is done, the quest log shows its name with extra text appended.
        assertTrue(GameMenu.taskTable[0][0].startsWith(name) && GameMenu.taskTable[0][0].length() > name.length());
        back();
        PlayTest.door();
        Hero h = Game.hero;
        // Snapshot before handing in, to measure the rewards.
        int level = h.stats[12], money = h.actionPoints, potions = h.getItemQuantity((byte) 0);
        talk(ELDER, 24, 0);
        dialog(0);
        fireUntil(3);
        assertEquals("finished", 100, quest());
        assertTrue("experience", h.stats[12] >= level + 2);
        assertEquals(money + 500, h.actionPoints);
        assertEquals(potions + 3, h.getItemQuantity((byte) 0));
        openQuestLog();
        assertEquals("no active quest", 0, GameMenu.taskTable.length);
        // RIGHT switches the log to the finished tab, which now lists the quest and its reward
        // text.
        PlayTest.key(PlayTest.RIGHT);
        assertEquals(name, GameMenu.taskTable[0][0]);
        assertEquals(ScriptRunner.describeRewards(0), GameMenu.taskTable[0][2]);
        // Two Fire presses: the first selects the row, the second opens its detail.
        PlayTest.key(FIRE);
        PlayTest.key(FIRE);
        assertTrue("detail with its rewards", GameMenu.taskDetailOpen);
        back();
    }

    @Test public void g_scrollAndFadingCaptionDialogs() throws Exception {
        PlayTest.door();
        // The board is talked to from 24 px below, facing up.
        talk(BOARD, 0, 24);
        dialog(2);
        int end = textPos("textEnd");
        assertTrue(end < ScriptRunner.textStrings[Game.dialogTextId].length());
        // In a scroll dialog (type 2), RIGHT pages instead of Fire, and Fire closes.
        PlayTest.key(PlayTest.RIGHT);
        assertEquals("Right pages", end, textPos("textStart"));
        PlayTest.key(FIRE);
        assertTrue(PlayTest.waitState(3, 2000));
        talk(BOARD, 0, 24);
        dialog(2);
        PlayTest.key(RS);
        assertTrue("right soft closes", PlayTest.waitState(3, 2000));
        talk(STELE, 0, 24);
        // The stele's script shakes first while in script state 7, then shows caption dialog 3.
        assertTrue("shake, then wait", PlayTest.waitState(7, 2000));
        dialog(3);
        assertEquals(0, Game.captionFadeStage);
        PlayTest.key(FIRE);
        // The caption starts in fade-in stage 0, and Fire jumps to stage 1. The caption then fades
        // out by itself back to play.
        assertEquals("Fire skips the fade-in", 1, Game.captionFadeStage);
        assertTrue("fades out", PlayTest.waitState(3, 5000));
    }

    @Test public void h_keySequenceBarPushesTheBoulderForGood() throws Exception {
        talk(BOULDER, 0, 24);
        dialog(1);
        fireUntil(3);
        final ButtonSequence bar = Game.buttonSequence;
        assertNotNull("the bar", bar);
        // The cursor counts completed entries of the bar.
        assertEquals(0, bar.cursor);
        PlayTest.key(53);                                         // '5'
        assertEquals(1, bar.cursor);
        // Keys 2, 4 and 6 leave the cursor at 1: wrong keys neither advance nor reset it.
        for (int k : new int[] {50, 52, 54}) PlayTest.key(k);
        assertEquals(1, bar.cursor);
        MiniDriver.key(56);                                       // '8': the last key of the last entry
        assertEquals(2, bar.cursor);
        // The key is sent directly on the game thread so it lands in the same frame, while the bar
        // still shows its end. closing records that the bar was still current.
        final Game game = (Game) MiniDriver.current();
        final boolean[] closing = {false};
        PlayTest.run(new Runnable() {                             // a key while the bar shows its end
            public void run() { closing[0] = Game.buttonSequence == bar; game.keyPressed(50); game.keyReleased(50); }
        });
        assertTrue("pressed before the bar closed", closing[0]);
        assertTrue("the script goes on", until(new Callable<Boolean>() {
            public Boolean call() { return Game.buttonSequence == null && Game.gameState == 3; } }, 5000));
        assertTrue("the boulder is gone", actor(BOULDER).hasFlag(128));
        // Two doors leave scene 1 and come back. The boulder's flag 128 survives the reload.
        PlayTest.door();
        PlayTest.door();
        assertTrue("and stays gone on the next visit", actor(BOULDER).hasFlag(128));
    }

    @Test public void i_countdownRunsAndEnds() throws Exception {
        // The trial stone is talked to from 24 px to its left, facing right.
        talk(TRIAL, -24, 0);
        dialog(1);
        fireUntil(3);
        assertTrue(Game.countdownActive);
        // Variable 57 holds the countdown. It must start at 100 or less and fall within five
        // frames.
        int left = var(57);
        PlayTest.frames(5);
        assertTrue("runs", var(57) < left && left <= 100);
        // Music track 0 while the countdown runs. The scene's track 2 returns at 832.
        assertEquals(0, PlayTest.field(SoundManager.class, "musicTrack"));
        final int items = Game.hero.inventory.size();
        assertTrue("ends", until(new Callable<Boolean>() { public Boolean call() { return !Game.countdownActive; } }, 15000));
        assertEquals(0, var(57));
        dialog(4);                                                // the watcher it started: time is up
        assertTrue(PlayTest.waitState(3, 5000));
        assertEquals(1, var(V_TRIAL));
        // The reward adds one inventory entry.
        assertEquals("reward", items + 1, Game.hero.inventory.size());
        assertEquals(2, PlayTest.field(SoundManager.class, "musicTrack"));
    }

    @Test public void j_gateOffersTheFullGameOnEveryWayInAndStaysShutUnpaid() throws Exception {
        // f_'s rewards raised the hero to level 3 or more, so the gate reaches the offer instead
        // of a refusal.
        assertTrue(Game.hero.stats[12] >= 3);
        PlayTest.moveHero(320, 380, 3);
        // Two passes: after declining, the hero is pushed back above y 392 and walks in again, and
        // the offer must come each time.
        for (int way = 1; way <= 2; way++) {                      // walked back out, the hero walks in again
            PlayTest.press(DOWN);
            dialog(1);
            PlayTest.release(DOWN);
            PlayTest.key(FIRE);
            assertTrue("the offer, way in " + way, PlayTest.waitState(14, 3000));
            assertEquals(0, GameConfig.currentIndex);
            // Right soft on the fee screen declines, which shows message 19 and returns to play.
            PaymentTest.feeKey(RS);                               // declined
            assertTrue(PlayTest.waitState(3, 5000));
            assertEquals(19, Game.messageId);
            assertTrue(until(new Callable<Boolean>() { public Boolean call() { return Game.messageType == -1; } }, 5000));
            assertEquals(0, var(129));
            assertTrue("walked back", Game.hero.state[9] < 392);
        }
        assertFalse(actor(GATE).hasFlag(128));
        assertEquals(3, Game.gameState);
        // The finally block clears the flag, so later tests and the payment state stay unpaid.
        try {
            GameConfig.flags[0] = true;                           // paid: what purchase 0 leaves, set by the test
            // Leaving and re-entering scene 1 lets its entry script see the paid flag and set
            // variable 129 to 1.
            PlayTest.door();
            PlayTest.door();
            assertEquals(1, var(129));
            PlayTest.moveHero(320, 380, 3);
            walkIn(DOWN);
            assertTrue("open", actor(GATE).hasFlag(128));
            // The hero stands in the zone after the gate opened. Ten frames with no state change
            // show it does not fire again.
            trace();
            PlayTest.frames(10);
            assertEquals("the hero stands in the zone: it does not fire again", "3", traced());
            PlayTest.holdUntilStill(DOWN, 1000);
            assertTrue("through", Game.hero.state[9] > 432);
        } finally {
            GameConfig.flags[0] = false;
        }
    }

    @Test public void k_travellerReturnsToTheTitleThenContinueLoadsTheSave() throws Exception {
        // The traveller is talked to from 24 px to its left, facing right.
        talk(TRAVELLER, -24, 0);
        dialog(0);
        fireUntil(12);
        question(1);
        trace();
        PlayTest.key(FIRE);                                       // "back to the title"
        assertTrue(PlayTest.waitState(1, 3000));
        // 12 question, 7 script, 5 return to the title, 1 title.
        assertEquals("5: return to the title", "12 7 5 1", traced());
        // Changed after leaving play, so the asserts below can tell the values loaded from the
        // slot from those left in memory.
        ScriptRunner.questVarValues[V_TRAILER] = 7;
        ScriptRunner.questVarValues[0] = 9;
        TitleTest.select(1);                                      // continue
        assertTrue(PlayTest.waitState(3, 20000));
        assertEquals(0, Game.currentScene);
        assertArrayEquals(saved, new short[] {Game.hero.state[8], Game.hero.state[9]});
        assertEquals("the quest as saved", 1, quest());
        // Level 1 as saved in d_, before f_'s rewards.
        assertEquals(1, Game.hero.stats[12]);
        assertEquals("variables as saved", 1, var(V_TRAILER));
        assertEquals("the slot's copy of type 0 too", 0, var(0));
    }

    @Test public void l_deleteTheSlotThenANewGameResetsVariablesByType() throws Exception {
        // k_ continued in scene 0, so a door leads back to the traveller in scene 1.
        PlayTest.door();
        talk(TRAVELLER, -24, 0);
        fireUntil(12);
        question(1);
        PlayTest.key(FIRE);
        assertTrue(PlayTest.waitState(1, 3000));
        // select(0) on the title opens the slot list on slot 1, the saved one. ZERO then deletes
        // it.
        TitleTest.select(0);
        assertEquals(1, SaveSlots.currentSlot);
        PlayTest.key(PlayTest.ZERO);
        assertNull("deleted", SaveSlots.slots[0]);
        // The slot is gone from the record store too, so slot 1 cannot load.
        assertFalse(SaveSlots.load("ARMS_SEN", 1));
        // Set before the new game to show that type 0 variables survive it while type 1 is reset.
        ScriptRunner.questVarValues[0] = 9;
        PlayTest.key(FIRE);                                       // the empty slot: a new game
        assertTrue(PlayTest.waitState(3, 20000));
        assertEquals("type 0 kept", 9, var(0));
        assertEquals("type 1 reset", 0, var(V_TRAILER));
        assertEquals(0, quest());
    }
}
