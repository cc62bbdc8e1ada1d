/*
 * Drives the in-game menu of one running game with key presses, through PlayTest's helpers, to
 * check each tab: status points, item use, equipping, discarding, quick slots, skills, pets,
 * bestiary, settings, achievements, help and the return to the title. The tests run in name order
 * and share the game, the hero and the menu's position, so each one depends on where the one
 * before left off: e_ begins inside the inventory that d_ left open, and h_ uses the pet that g_
 * summoned. The helpers check the menu's static fields after every step, so a failure shows the
 * first key that went astray.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, one MIDlet driven with keys, tests in name order, each going on from where the one
 * before left the game (PlayTest's helpers). Menu rows: 0 status, 1 inventory, 2 skills, 3 pets, 4 bestiary,
 * 5 settings; the left soft key opens the help screen. Items, pets and texts: tools/DataGen.java.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The negative key codes passed to PlayTest.key; LS and RS are the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7;
    /**
     * POTION, EGG and FOOD are given as kind 1 and IRON_SWORD as kind 0 (see give).
     */
    static final int POTION = 0, EGG = 31, FOOD = 60, IRON_SWORD = 1;

    static void keys(int... codes) throws Exception {
        for (int c : codes) PlayTest.key(c);
    }

    static void run(Runnable r) throws Exception { PlayTest.run(r); }

    /**
     * Adds n copies of a new entry of that kind and id inside PlayTest.run, so the change happens
     * within the game as the menu sees it.
     */
    static void give(final int kind, final int id, final int n) throws Exception {
        run(new Runnable() {
            public void run() { Game.hero.addItem(ItemFactory.createEntry((short) kind, (short) id, (byte) 0), (short) n); }
        });
    }

    static short count(int id) { return Game.hero.getItemQuantity((byte) id); }

    /** From the cell row of the inventory, moves the cursor to the listed item with the id and confirms it. */
    static Card pick(int id) throws Exception {
        int at = -1;
        // The value read by getField(267386880) is compared with the id; if several entries match,
        // the last one wins. Only the first 12 cells are accepted.
        for (int i = 0; i < GameMenu.itemList.length; i++) if (GameMenu.itemList[i].getField(267386880) == id) at = i;
        assertTrue("listed: " + id, at >= 0 && at < 12);
        // The cursor moves from cardIndex to the item one press at a time; from cell 0 to cell 3
        // takes three Rights.
        for (int i = GameMenu.cardIndex; i < at; i++) keys(RIGHT);
        for (int i = GameMenu.cardIndex; i > at; i--) keys(LEFT);
        keys(FIRE);
        assertEquals("action popup", 3, GameMenu.state);
        return GameMenu.itemList[at];
    }

    /** Leaves whatever the menu shows for play. */
    static void leave() throws Exception {
        // Each RS closes one level of the menu, so up to six presses back out from any depth; the
        // loop stops as soon as the game leaves menu state 10.
        for (int i = 0; i < 6 && Game.gameState == 10; i++) keys(RS);
        assertEquals(3, Game.gameState);
    }

    /** Opens the menu on the row: RS, then Down. */
    static void tab(int row) throws Exception {
        keys(RS);
        assertEquals(10, Game.gameState);
        for (int i = 0; i < row; i++) keys(DOWN);
        assertEquals(row, GameMenu.rowIndex);
        keys(FIRE);
        assertEquals(1, GameMenu.state);
    }

    /**
     * An id of -1 means no message is open, so one Fire must close it.
     */
    static void closeMessage(int id) throws Exception {
        assertEquals(id, Game.messageId);
        keys(FIRE);
        assertEquals(-1, Game.messageId);
    }

    @Test public void a_rightSoftKeyOpensTheMenuAndLeavesIt() throws Exception {
        PlayTest.newGame();
        // The HUD colour at (100, 1) before the menu opens; the tab strip's colour replaces it
        // there while the menu is shown.
        assertEquals(0x302018, PlayTest.rgb(PlayTest.screen(), 100, 1));
        keys(RS);
        assertEquals(10, Game.gameState);
        assertEquals(0, GameMenu.screen);
        assertEquals("status first", 0, GameMenu.rowIndex);
        PlayTest.frames(2);
        assertEquals("tab strip", 0x7A5A30, PlayTest.rgb(PlayTest.screen(), 100, 0));
        keys(DOWN, DOWN);
        assertEquals(2, GameMenu.rowIndex);
        // Three Ups from row 2 go 2, 1, 0 and then wrap to 5.
        keys(UP, UP, UP);
        assertEquals("wraps", 5, GameMenu.rowIndex);
        keys(RS);
        assertEquals(3, Game.gameState);
    }

    @Test public void b_statusSpendsAnAttributePointAndRefusesWhenNoneIsLeft() throws Exception {
        final Hero h = Game.hero;
        // Exactly one attribute point, so the second Fire must be refused with message 25 and
        // leave strength unchanged.
        run(new Runnable() { public void run() { h.stats[22] = 1; } });
        tab(0);
        int attack = h.stats[4], strength = h.stats[17];
        keys(FIRE);
        assertEquals(strength + 1, h.stats[17]);
        assertEquals(0, h.stats[22]);
        assertTrue("attack follows", h.stats[4] > attack);
        keys(FIRE);
        closeMessage(25);
        assertEquals(strength + 1, h.stats[17]);
        leave();
    }

    @Test public void c_inventoryUsesAPotion() throws Exception {
        final Hero h = Game.hero;
        give(1, POTION, 2);
        // The hero is 150 below the maximum, so a potion's 100 is not capped: a maximum of 500
        // gives 350, then 450.
        run(new Runnable() { public void run() { h.stats[0] = (short) (h.stats[1] - 150); } });
        int hp = h.stats[0];
        tab(1);
        keys(FIRE);
        assertEquals("cells", 2, GameMenu.state);
        pick(POTION);
        keys(FIRE);
        assertEquals(hp + 100, h.stats[0]);
        assertEquals(1, count(POTION));
        assertEquals(2, GameMenu.state);
    }

    @Test public void d_equipsWithTheStatPreviewAndUnequips() throws Exception {
        final Hero h = Game.hero;
        give(0, IRON_SWORD, 1);
        // RS steps back from the popup to the cell row, and Right moves to the equipment sub-tab
        // (1).
        keys(RS, RIGHT);
        assertEquals("equipment", 1, GameMenu.subIndex);
        keys(FIRE);
        Card sword = pick(IRON_SWORD);
        int attack = h.stats[4];
        assertEquals("the start weapon's fire", 1, h.elementMask);
        keys(FIRE);
        assertEquals("slot choice", 4, GameMenu.state);
        assertEquals(0, GameMenu.targetSlot);
        short[] preview = (short[]) PlayTest.field(GameMenu.class, "detailStats");
        // The preview holds the difference in attack, 12 minus 10; the hero's own stats stay the
        // same until the slot is confirmed.
        assertEquals("12 for the start weapon's 10", 2, preview[4]);
        assertEquals(attack, h.stats[4]);
        PlayTest.frames(2);
        assertEquals("up arrow", 0x10A010, PlayTest.rgb(PlayTest.screen(), 108, 236));
        keys(FIRE);
        assertEquals(sword.bits, h.equipIds[0]);
        assertEquals(attack + 2, h.stats[4]);
        assertEquals("the iron sword has no element", 0, h.elementMask);
        keys(RS, UP);
        assertEquals("equipped slots", 5, GameMenu.state);
        keys(FIRE);
        assertEquals(6, GameMenu.state);
        keys(FIRE);
        assertEquals(-1, h.equipIds[0]);
        // Taking the sword off removes its 12, which leaves 10 less than the attack with the start
        // weapon.
        assertEquals(attack - 10, h.stats[4]);
        assertEquals(5, GameMenu.state);
        keys(RS);
        assertEquals(1, GameMenu.state);
    }

    @Test public void e_discardsAndPutsAnItemOnAQuickSlot() throws Exception {
        final Hero h = Game.hero;
        // Goes on from the cell row that d_ left open.
        keys(FIRE);
        Card sword = pick(IRON_SWORD);
        keys(DOWN, FIRE);
        // The inventory is keyed by the text form of the entry's bits, so a null lookup means the
        // sword is gone.
        assertNull("discarded", h.inventory.get(String.valueOf(sword.bits)));
        keys(RS, LEFT, FIRE);
        Card potion = pick(POTION);
        // The popup's second row puts the item on a quick slot: state 7 shows the quick row and
        // state 8 shows the slot on the HUD, where Right then Fire chooses slot 1.
        keys(DOWN, FIRE);
        assertEquals("quick row", 7, GameMenu.state);
        keys(FIRE);
        assertEquals("quick slot on the HUD", 8, GameMenu.state);
        PlayTest.frames(2);
        assertEquals(0x302018, PlayTest.rgb(PlayTest.screen(), 100, 1));
        keys(RIGHT, FIRE);
        assertEquals(potion.bits, h.quickSlots[0][1]);
        assertEquals(3, GameMenu.state);
        leave();
    }

    @Test public void f_skillsPutASkillOnAQuickSlotButNotAPassiveOne() throws Exception {
        final Hero h = Game.hero;
        tab(2);
        keys(RIGHT, FIRE);
        assertEquals("common skills", 1, GameMenu.subIndex);
        // Row 2 of the common skills is passive, so Fire leaves the menu in the list (state 2)
        // instead of opening the popup.
        keys(DOWN, DOWN, FIRE);
        assertEquals("passive skill 2 stays", 2, GameMenu.state);
        keys(RS, LEFT, FIRE, FIRE);
        assertEquals("class skill 4", 3, GameMenu.state);
        // Two Rights pick quick slot 2, which then holds class skill 4.
        keys(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(4, h.quickSlots[0][2]);
        leave();
    }

    @Test public void g_eggHatchesAPetThatIsSummonedFedAndTrained() throws Exception {
        final Hero h = Game.hero;
        give(1, EGG, 1);
        give(1, FOOD, 1);
        tab(1);
        keys(FIRE);
        pick(EGG);
        keys(FIRE);
        final Pet pet = h.pets[0];
        assertNotNull("hatched", pet);
        // The new pet's stats[13] must be 2, and the egg must be used up.
        assertEquals(2, pet.stats[13]);
        assertEquals(0, count(EGG));
        // Two RS presses back out of the item popup, and two Downs from row 1 reach the pets row
        // (3).
        keys(RS, RS, DOWN, DOWN, FIRE);
        assertEquals(3, GameMenu.rowIndex);
        keys(FIRE, FIRE);
        assertSame("summoned", pet, h.activePet);
        // Food value 50 and one skill point, so feeding can be checked against 55 and training
        // against 0 points left.
        run(new Runnable() { public void run() { pet.stats[19] = 50; pet.stats[18] = 1; } });
        keys(FIRE, DOWN, FIRE);
        assertTrue("fed", pet.stats[19] >= 55);
        assertEquals(0, count(FOOD));
        keys(FIRE);
        closeMessage(2);
        keys(RS, DOWN);
        assertEquals("pet skills", 2, GameMenu.state);
        keys(FIRE);
        assertEquals(1, pet.skills[0].data[2]);
        assertEquals(0, pet.stats[18]);
        keys(RS, FIRE, FIRE);
        assertNull("recalled", h.activePet);
        keys(FIRE, FIRE);
        assertSame(pet, h.activePet);
        leave();
    }

    @Test public void h_summonedPetFollowsTheWalkingHero() throws Exception {
        final Pet pet = Game.hero.activePet;
        // Flag 16 is set on the summoned pet; the hero walks 100 pixels right, and the pet must
        // end up within 50 pixels on both axes.
        assertTrue(pet.hasFlag(16));
        final int x0 = Game.hero.state[8];
        PlayTest.press(RIGHT);                                    // the pet came out on the hero's spot
        boolean walked = PlayTest.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Game.hero.state[8] >= x0 + 100; }
        }, 8000);
        PlayTest.release(RIGHT);
        assertTrue("the hero walks with the pet out", walked);
        assertTrue("follows", PlayTest.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Math.abs(pet.state[8] - Game.hero.state[8]) < 50 && Math.abs(pet.state[9] - Game.hero.state[9]) < 50; }
        }, 8000));
        assertTrue("drawn", PlayTest.shows(PlayTest.screen(), 0x806040, 0, 38, 240, 250));
    }

    @Test public void i_bestiaryListPagesAndDetail() throws Exception {
        tab(4);
        keys(DOWN, FIRE);
        assertEquals("detail", 2, GameMenu.state);
        PlayTest.frames(2);
        assertTrue("the wolf's icon", PlayTest.shows(PlayTest.screen(), 0x806040, 16, 32, 40, 40));
        keys(RS);
        // Seven Downs from the second bestiary entry go past the first page, so pageOffset becomes
        // 1.
        for (int i = 0; i < 7; i++) keys(DOWN);
        assertEquals("second page", 1, ((Number) PlayTest.field(GameMenu.class, "pageOffset")).intValue());
        keys(FIRE);
        assertEquals(2, GameMenu.state);
        leave();
    }

    @Test public void j_settingsSetVolumesAndAutoUse() throws Exception {
        final Hero h = Game.hero;
        tab(5);
        int music = SoundManager.musicVolume, sfx = SoundManager.sfxVolume;
        // Right and Left step the music volume by 20.
        keys(DOWN, RIGHT);
        assertEquals(music + 20, SoundManager.musicVolume);
        keys(LEFT);
        assertEquals(music, SoundManager.musicVolume);
        BufferedImage s = PlayTest.screen();
        assertEquals("music bar", 0x390008, PlayTest.rgb(s, 111, 108));
        keys(DOWN, RIGHT);
        assertEquals(sfx + 20, SoundManager.sfxVolume);
        assertTrue(SoundManager.sfxEnabled);
        // Left takes the sound effects back down to their starting volume and switches them off
        // again.
        keys(LEFT);
        assertFalse("off again", SoundManager.sfxEnabled);
        keys(DOWN, FIRE);
        assertFalse(h.autoPotion);
        closeMessage(12);
        give(1, POTION, 1);
        final int potions = count(POTION);
        // Half the maximum plus 5, less 20, leaves the hero 15 below half; with auto-use off, no
        // potion may be used.
        run(new Runnable() { public void run() { h.stats[0] = (short) (h.stats[1] / 2 + 5); h.addHealth((short) -20); } });
        assertEquals("not used by itself", potions, count(POTION));
        keys(FIRE);
        assertTrue(h.autoPotion);
        closeMessage(11);
        // Once auto-use is on, the next hit taken below half uses exactly one potion.
        run(new Runnable() { public void run() { h.addHealth((short) -20); } });
        assertEquals("used when hurt below half", potions - 1, count(POTION));
    }

    @Test public void k_achievementsListAndDetail() throws Exception {
        // Three Ups from the auto-use row bring the sub-index back to 0, the achievements.
        keys(UP, UP, UP);
        assertEquals(0, GameMenu.subIndex);
        keys(FIRE);
        assertEquals("list", 2, GameMenu.state);
        keys(DOWN, FIRE);
        assertEquals("detail", 3, GameMenu.state);
        assertEquals(1, GameMenu.cardIndex);
        keys(RS, RS);
        assertEquals(1, GameMenu.state);
    }

    @Test public void l_helpShowsTheQuestLogAndRefusesPurchases() throws Exception {
        leave();
        // Template 0 with progress 1 is the single entry the quest log is expected to list; Right
        // then shows the finished quests, which must be empty.
        run(new Runnable() { public void run() { ItemTemplate.templates[0].progress = 1; } });
        keys(LS);
        assertEquals(10, Game.gameState);
        assertEquals(2, GameMenu.screen);
        keys(FIRE);
        assertEquals("quest log", 1, GameMenu.state);
        assertEquals(1, GameMenu.taskTable.length);
        keys(FIRE, FIRE);
        assertTrue("quest detail", GameMenu.taskDetailOpen);
        keys(RS, RS, RIGHT);
        assertEquals("finished quests", 0, GameMenu.taskTable.length);
        keys(RS);
        assertEquals(0, GameMenu.state);
        // Rows 1 to 5 of the help screen each answer with message 19 and must leave every
        // GameConfig flag false.
        for (int row = 1; row <= 5; row++) {
            keys(DOWN, FIRE);
            assertEquals("row " + row, 10, Game.gameState);
            closeMessage(19);
        }
        for (int i = 0; i < GameConfig.flags.length; i++) assertFalse(GameConfig.flags[i]);
        keys(RS);
        assertEquals(3, Game.gameState);
    }

    @Test public void m_returnsToTheTitleAfterConfirming() throws Exception {
        tab(5);
        // The fifth settings row asks before returning to the title; RS cancels the question, then
        // Fire twice confirms it.
        for (int i = 0; i < 4; i++) keys(DOWN);
        keys(FIRE);
        assertTrue(GameMenu.confirmExit);
        keys(RS);
        assertFalse("cancelled", GameMenu.confirmExit);
        assertEquals(10, Game.gameState);
        keys(FIRE, FIRE);
        assertTrue("title", PlayTest.waitState(1, 3000));
    }
}
