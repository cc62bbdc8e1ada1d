/*
 * Replays with screen taps the paths the key tests take: the music prompt, the title list and its
 * pages, a new game, the HUD, the in-game menus, dialogs and every shop screen. One MIDlet serves
 * every test, and name order chains them so that each starts on the screen the one before left.
 * Coordinates are screen pixels and are mostly centres of rectangles laid out in DataGen.uiform.
 * Each tap waits two frames before the asserts read the game's static fields.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Taps instead of keys: each touch path of TouchHandler answers as its key does. One MIDlet, tests in name
 * order, each going on from where the one before left the game (helpers of PlayTest, MenuTest, ScriptTest, ShopTest,
 * TitleTest). Rectangles: TouchHandler.touchRects and the uiform.bin groups of tools/DataGen.java.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    static final int EGG = MenuTest.EGG, POTION = MenuTest.POTION;

    /** Taps and waits two game frames. */
    static void tap(int x, int y) throws Exception {
        MiniDriver.tap(x, y);
        PlayTest.frames(2);
    }

    /**
     * Inside the bottom-left soft-key rectangle (x 0..30, y 298..320 in DataGen.softKeys);
     * tapRight hits the bottom-right one at x 210..240.
     */
    static void tapLeft() throws Exception { tap(15, 311); }

    static void tapRight() throws Exception { tap(225, 311); }

    static void until(Callable<Boolean> c) throws Exception { assertTrue(PlayTest.waitFor(c, 5000)); }

    /** Waits out the quick bar's turn after a row switch (the bar takes no tap while it turns). */
    static void barTurned() throws Exception {
        until(new Callable<Boolean>() { public Boolean call() { return !GameMenu.quickRowSwitching; } });
    }

    @Test public void a_musicPromptLeftCornerTurnsMusicOn() throws Exception {
        MiniDriver.start("CMIDlet");
        assertTrue(PlayTest.waitState(13, 10000));
        tapLeft();
        assertEquals(1, Game.gameState);
        assertTrue(SoundManager.musicEnabled);
    }

    @Test public void b_titleAnyTapOpensTheListWhoseRowsMoveAndConfirm() throws Exception {
        until(new Callable<Boolean>() { public Boolean call() { return !Game.titleIntro; } });
        tap(120, 160);
        assertEquals(-1, Game.menuPage);
        // A tap above the confirm row at y 284 moves the cursor up, a tap on that row confirms,
        // and a tap below it moves down; from item 0, one move up wraps to 8.
        tap(120, 262);                                            // above the confirm row: Up
        assertEquals("wraps", 8, Game.menuIndex);
        tap(120, 284);
        assertEquals("exit page", 8, Game.menuPage);
        tapRight();
        assertEquals(-1, Game.menuPage);
        tap(120, 306);                                            // below it: Down
        assertEquals(0, Game.menuIndex);
    }

    @Test public void c_titleMusicPageRowsAndLeftCorner() throws Exception {
        TitleTest.select(2);
        assertEquals(0, Game.menuSelection);
        // On the music page, the first tap on a row selects it and a second tap on the same row
        // confirms it.
        tap(120, 193);
        assertEquals("the off row", 1, Game.menuSelection);
        tap(120, 193);
        assertEquals("a second tap confirms", -1, Game.menuPage);
        assertFalse(SoundManager.musicEnabled);
        TitleTest.select(2);
        tap(120, 171);
        assertEquals(0, Game.menuSelection);
        tapLeft();
        assertEquals(-1, Game.menuPage);
        assertTrue(SoundManager.musicEnabled);
    }

    @Test public void d_titleHelpPagesWithTheArrowsUnderTheBox() throws Exception {
        TitleTest.select(7);
        tap(190, 259);
        assertEquals(1, GfxUtil.pageIndex);
        tap(50, 259);
        assertEquals(0, GfxUtil.pageIndex);
        tapRight();
        assertEquals(-1, Game.menuPage);
    }

    @Test public void e_slotRowsChooseAndStartANewGame() throws Exception {
        TitleTest.select(0);
        assertEquals(1, SaveSlots.currentSlot);
        // y 195 is slot 2's row and y 128 is slot 1's; tapping the row that is already chosen
        // starts the game.
        tap(120, 195);
        assertEquals(2, SaveSlots.currentSlot);
        tap(120, 128);
        assertEquals(1, SaveSlots.currentSlot);
        tap(120, 128);
        assertTrue("playing", PlayTest.waitState(3, 20000));
        PlayTest.frames(2);
    }

    @Test public void f_hudQuickSlotUsesItsItemAndTheRowButtonSwitches() throws Exception {
        final Hero h = Game.hero;
        MenuTest.give(1, POTION, 2);
        MenuTest.run(new Runnable() {
            public void run() {
                // HP is set 150 under stats[1] on the game thread, which leaves room for the
                // potion's full 100.
                h.stats[0] = (short) (h.stats[1] - 150);
                h.setQuickSlot((byte) 0, (byte) 0, ItemFactory.goodsBits((short) POTION));
            }
        });
        int hp = h.stats[0];
        // Centre of quick-bar slot 0: DataGen puts slot k at x 34 + 29k, y 293, 24 x 24, so slot 0
        // spans x 34..58 and y 293..317.
        tap(46, 305);
        assertEquals(hp + 100, h.stats[0]);
        assertEquals(1, MenuTest.count(POTION));
        tap(224, 277);
        assertEquals(1, h.quickRow);
        barTurned();
        tap(224, 277);
        assertEquals(0, h.quickRow);
        barTurned();
    }

    @Test public void g_tapOnTheHeroStrikesElsewhereWalksThatWay() throws Exception {
        final Hero h = Game.hero;
        PlayTest.moveHero(150, 64, 1);
        PlayTest.frames(3);
        short[] b = h.getBodyBox();
        // The body box centre is in world pixels, and subtracting the camera gives screen pixels.
        // The press is held until state[3] reads 5 (the blow) and is released only after that
        // wait.
        MiniDriver.da().pointerPressed((b[0] + b[2]) / 2 - Game.cameraX, (b[1] + b[3]) / 2 - Game.cameraY);
        boolean struck = PlayTest.waitFor(new Callable<Boolean>() { public Boolean call() { return h.state[3] == 5; } }, 2000);
        MiniDriver.da().pointerReleased(0, 0);
        assertTrue("Fire: a blow", struck);
        until(new Callable<Boolean>() { public Boolean call() { return h.state[3] == 0; } });
        // World x 60 lies left of the hero, who was placed at 150; holding the press there must
        // bring state[8], the coordinate that was set to 150, below 140.
        MiniDriver.da().pointerPressed(60 - Game.cameraX, 64 - Game.cameraY);
        boolean walked = PlayTest.waitFor(new Callable<Boolean>() { public Boolean call() { return h.state[8] < 140; } }, 3000);
        MiniDriver.da().pointerReleased(0, 0);
        assertTrue("walks left", walked);
        assertEquals(0, h.state[15]);
    }

    @Test public void h_pausedOnlyTheBottomRightResumes() throws Exception {
        MenuTest.run(new Runnable() { public void run() { Game.instance.hideNotify(); } });
        // While the game is paused, a tap in the middle and a tap on the left corner must both
        // leave it paused.
        tap(120, 160);
        tapLeft();
        assertTrue(Game.paused);
        tapRight();
        assertFalse(Game.paused);
    }

    @Test public void i_dialogAnyTapPagesAndQuestionRowsChooseThenConfirm() throws Exception {
        ScriptTest.talk(ScriptTest.ELDER, 24, 0);
        ScriptTest.dialog(0);
        int end = ScriptTest.textPos("textEnd");
        tap(30, 60);
        assertEquals(end, ScriptTest.textPos("textStart"));
        ScriptTest.fireUntil(12);
        ScriptTest.question(0);
        // Panel top + 9 + 2 rows of 15 + 7 gives 246 for a panel top of 200; the next assert
        // expects that point to be answer 1.
        int row1 = Game.panelRect[1] + 9 + 15 * 2 + 7;
        tap(120, row1);
        assertEquals(1, Game.selectedAnswer);
        tap(120, row1);
        assertEquals("no", 1, ScriptRunner.answers[0]);
        ScriptTest.dialog(0);
        ScriptTest.fireUntil(3);
    }

    @Test public void j_leftCornerOpensHelpWhoseRowsTabsAndCornerAnswer() throws Exception {
        tapLeft();
        assertEquals(10, Game.gameState);
        assertEquals(2, GameMenu.screen);
        // y 88 is the quest-log row of the help menu and (172, 60) is the finished tab; each
        // right-corner tap then goes back one level, first to the help menu and then to play.
        tap(120, 88);
        assertEquals("quest log", 1, GameMenu.state);
        tap(172, 60);
        assertEquals("finished tab", 1, GameMenu.subIndex);
        tap(120, 88);
        assertEquals(2, GameMenu.state);
        tap(172, 60);
        assertEquals(1, GameMenu.state);
        tapRight();
        assertEquals(0, GameMenu.state);
        tapRight();
        assertEquals(3, Game.gameState);
    }

    @Test public void k_rightCornerOpensTheMenuTabsAndStatusRowsMessageClosesOnATap() throws Exception {
        final Hero h = Game.hero;
        tapRight();
        assertEquals(10, Game.gameState);
        assertEquals(0, GameMenu.screen);
        // The tab strip splits 240 px into six 40-px tabs, so x 20 is tab 0, 60 tab 1, 100 tab 2,
        // 140 tab 3, 180 tab 4 and 220 tab 5.
        tap(100, 12);
        assertEquals(2, GameMenu.rowIndex);
        tap(20, 12);
        assertEquals(0, GameMenu.rowIndex);
        // One free point (stats[22]): the first tap on the strength row spends it, and the second
        // shows message 25.
        MenuTest.run(new Runnable() { public void run() { h.stats[22] = 1; } });
        int strength = h.stats[17];
        tap(60, 139);
        assertEquals(strength + 1, h.stats[17]);
        tap(60, 139);
        assertEquals("no point left", 25, Game.messageId);
        tap(120, 200);
        assertEquals(-1, Game.messageId);
        tap(180, 139);
        assertEquals(1, GameMenu.subIndex);
    }

    @Test public void l_inventoryCellThenPopupRowUsesAnEgg() throws Exception {
        MenuTest.give(1, EGG, 1);
        tap(60, 12);
        assertEquals(1, GameMenu.rowIndex);
        int at = -1;
        // Finds the egg's position in itemList; its cell is form item 26 + that position in group
        // 2, the 12-cell grid that DataGen lays out from item 26.
        for (int i = 0; i < GameMenu.itemList.length; i++) if (GameMenu.itemList[i].getField(267386880) == EGG) at = i;
        int x = AnimationData.getCenterX(2, 26 + at), y = AnimationData.getCenterY(2, 26 + at);
        tap(x, y);
        assertEquals(2, GameMenu.state);
        assertEquals(at, GameMenu.cardIndex);
        tap(x, y);
        assertEquals("action popup", 3, GameMenu.state);
        // The popup's first row spans 16..32 px below the cell centre, so y + 24 lands on it.
        tap(x, y + 24);
        assertNotNull("hatched", Game.hero.pets[0]);
        assertEquals(0, MenuTest.count(EGG));
    }

    @Test public void m_skillsTabCellPopupAndHudSlotSetAQuickSlot() throws Exception {
        tap(100, 12);
        tap(68, 40);                                              // class skills
        assertEquals(2, GameMenu.state);
        tap(72, 72);
        assertEquals(3, GameMenu.state);
        tap(48, 96);                                              // quick row 1 of the popup
        assertEquals(4, GameMenu.state);
        // Quick-bar slot 2 spans x 92..116 (34 + 2 * 29), so x 104 is its centre; the first tap
        // picks the slot and the second stores the skill there.
        tap(104, 305);
        assertEquals(2, GameMenu.targetSlot);
        tap(104, 305);
        assertEquals(4, Game.hero.quickSlots[0][2]);
    }

    @Test public void n_petsSlotAndPopupSummon() throws Exception {
        tap(140, 12);
        // Centre of the first pet slot (80, 30, 28 x 28); (94, 70) lies 26 px below it, in the pet
        // popup's first row.
        tap(94, 44);
        assertEquals(1, GameMenu.state);
        tap(94, 44);
        assertEquals(3, GameMenu.state);
        tap(94, 70);
        assertSame("summoned", Game.hero.pets[0], Game.hero.activePet);
    }

    @Test public void o_bestiaryRowOpensTheEntryAndTheCornerGoesBack() throws Exception {
        tap(180, 12);
        // Bestiary rows are 24 px high and start every 30 px from y 32, so y 74 falls in row 1.
        tap(120, 74);
        assertEquals(1, GameMenu.subIndex);
        tap(120, 74);
        assertEquals("detail", 2, GameMenu.state);
        tapRight();
        assertEquals(1, GameMenu.state);
    }

    @Test public void p_settingsRowsConfirmCornerAndAchievements() throws Exception {
        tap(220, 12);
        // Settings rows start every 34 px from y 60, so y 209 is row 4 (196..222) and y 73 is row
        // 0; achievement rows start every 30 px from y 52, so y 94 is row 1.
        tap(120, 209);
        assertEquals(4, GameMenu.subIndex);
        tap(120, 209);
        assertTrue(GameMenu.confirmExit);
        tapRight();
        assertFalse("cancelled", GameMenu.confirmExit);
        tap(120, 73);
        tap(120, 73);
        assertEquals("achievements", 2, GameMenu.state);
        tap(120, 94);
        assertEquals(1, GameMenu.cardIndex);
        tap(120, 94);
        assertEquals(3, GameMenu.state);
        MenuTest.leave();
    }

    @Test public void q_shopTabCellAndBuyDialogButtons() throws Exception {
        ShopTest.h[0] = Game.hero;
        ShopTest.money(1000);
        ShopTest.talk(ShopTest.SHOP, 3);
        int swords = ShopTest.equipment(0);
        // (44, 60) is the first shop tab and (26, 90) the first cell. In the buy dialog, (165,
        // 157) is the right arrow, which raises the count, and (74, 208) is the confirm button.
        tap(44, 60);
        assertEquals(1, GameMenu.state);
        tap(26, 90);
        assertEquals("buy dialog", 2, GameMenu.state);
        tap(165, 157);                                            // Right: two
        tap(74, 208);
        assertEquals(swords + 2, ShopTest.equipment(0));
        // Two swords at price 100 each: 1000 - 2 * 100 = 800.
        assertEquals(800, Game.hero.actionPoints);
        ShopTest.leave();
    }

    @Test public void r_craftingTabsAndCells() throws Exception {
        ShopTest.talk(ShopTest.CRAFT, 1);
        // (120, 60) is the second crafting tab, whose recipe list is gameData map 3, the map
        // DataGen assigns to that tab.
        tap(120, 60);
        assertEquals("armour", 1, GameMenu.rowIndex);
        assertArrayEquals(GameDataLoader.mapData[3], (short[]) PlayTest.field(GameMenu.class, "detailStats"));
        tap(26, 90);
        assertEquals(1, GameMenu.state);
        tap(63, 90);
        assertEquals(1, GameMenu.subIndex);
        tap(120, 60);
        assertEquals(0, GameMenu.state);
        tapRight();
        assertTrue(PlayTest.waitState(3, 3000));
    }

    @Test public void s_petStorageCellsAnswer() throws Exception {
        ShopTest.talk(ShopTest.STORAGE, 4);
        tap(63, 82);
        assertEquals(1, GameMenu.rowIndex);
        tap(26, 82);
        tap(26, 82);
        MenuTest.closeMessage(16);                                // the active pet stays
        tap(26, 134);
        assertEquals("stored pets", 1, GameMenu.state);
        tapRight();
        assertTrue(PlayTest.waitState(3, 3000));
    }

    @Test public void t_petSkillShopCellsAndTheMessagesRightButton() throws Exception {
        ShopTest.money(100);
        ShopTest.talk(ShopTest.PET_SKILLS, 5);
        tap(63, 66);
        assertEquals(1, GameMenu.rowIndex);
        tap(26, 66);
        tap(26, 66);
        assertEquals("money", 3, Game.messageId);
        // The message box's right button sits at its right edge, 10 px above its bottom; it closes
        // the message without leaving the screen.
        tap(225, Game.messageRect[1] + Game.messageRect[3] - 10);
        assertEquals(-1, Game.messageId);
        assertEquals(10, Game.gameState);
        tapRight();
        assertTrue(PlayTest.waitState(3, 3000));
    }

    @Test public void u_exchangeRowMessagesLeftButtonAndTheFeeScreensCorner() throws Exception {
        ShopTest.talk(ShopTest.EXCHANGE, 6);
        tap(120, 97);
        assertEquals(1, GameMenu.rowIndex);
        tap(120, 66);
        // The unlock is undone in the finally block, so a failure here does not leave it set for
        // the tests after.
        try {
            ShopTest.unlock(true);
            tap(120, 66);
            assertEquals("no token", 20, Game.messageId);
            // The left button confirms and opens purchase item 4 in state 14; (215, 309) is that
            // screen's back corner, which returns to state 10.
            tap(15, Game.messageRect[1] + Game.messageRect[3] - 10);
            assertEquals("the token offer", 4, GameConfig.currentIndex);
            assertTrue(PlayTest.waitState(14, 3000));
            tap(215, 309);
            assertTrue("declined", PlayTest.waitState(10, 3000));
        } finally {
            ShopTest.unlock(false);
        }
        ShopTest.leave();
    }
}
