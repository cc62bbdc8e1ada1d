/*
 * Drives the screens of the first scene's NPCs with key presses and checks the hero's money,
 * inventory and pets after each step. All tests share one game, started in a_, and its hero, kept
 * in h. Each later test therefore starts from the money, items and pets the earlier ones left.
 * talk opens an NPC's screen and leave closes it, so each test ends back in play. The remaining
 * helpers change hero state through MenuTest.run between key presses. SkillTest also uses hatch.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens the NPCs of the first scene open: shop, crafting, exchange, pet storage and pet-skill shop,
 * one MIDlet driven with keys, tests in name order (PlayTest's and MenuTest's helpers). Scene 0 rows 3-7 are the
 * shop, crafting, pet-storage, pet-skill-shop and exchange NPCs; shop lists, recipes and prices: tools/DataGen.java.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Indexes into Game.actors. The second argument of talk is the screen number each NPC's menu
     * opens.
     */
    static final int SHOP = 3, CRAFT = 4, STORAGE = 5, PET_SKILLS = 6, EXCHANGE = 7;
    static final int DOWN = MenuTest.DOWN, LEFT = MenuTest.LEFT, RIGHT = MenuTest.RIGHT, FIRE = MenuTest.FIRE;
    static final int LS = MenuTest.LS, RS = MenuTest.RS, UP = MenuTest.UP;
    /**
     * A one-element array, so the anonymous Runnables can reach the hero. a_ sets it, and
     * SkillTest sets it too; any helper called before that fails on null.
     */
    static final Hero[] h = new Hero[1];

    static void keys(int... codes) throws Exception { MenuTest.keys(codes); }

    /** Stands the hero north of the NPC, facing it, presses Fire and waits for its screen. */
    static void talk(int row, int screen) throws Exception {
        // The actor's state[8] and state[9] serve as its position. The hero is put 20 below that y
        // value, and 3 is passed as the facing.
        Actor a = Game.actors[row];
        PlayTest.moveHero(a.state[8], a.state[9] - 20, 3);
        // Lets the move take effect before Fire is pressed; without it the key could hit an empty
        // tile.
        PlayTest.frames(2);
        MiniDriver.key(FIRE);
        // State 10 is the NPC's script or menu, the state that leave presses out of.
        assertTrue("menu", PlayTest.waitState(10, 3000));
        PlayTest.frames(2);
        assertEquals(screen, GameMenu.screen);
        // Key counts in the tests assume the cursor starts on the first entry.
        assertEquals(0, GameMenu.shopIndex);
    }

    /** RS until the script has ended and play goes on. */
    static void leave() throws Exception {
        // Capped at four presses, and stops as soon as the state leaves 10, so a screen that
        // closes early costs no extra keys.
        for (int i = 0; i < 4 && Game.gameState == 10; i++) keys(RS);
        assertTrue("play", PlayTest.waitState(3, 3000));
    }

    static void money(final int n) throws Exception {
        // Money is the hero's actionPoints field. It is set inside MenuTest.run rather than
        // directly from the test thread.
        MenuTest.run(new Runnable() { public void run() { h[0].actionPoints = n; } });
    }

    /**
     * Counts equipment cards with the given id. A card counts when its field under the first mask
     * is 0, the same test the sale search in a_ uses, and its field under the second mask equals
     * id.
     */
    static int equipment(int id) {
        int n = 0;
        for (Object o : h[0].inventory.values()) {
            Card c = (Card) o;
            if (c.getField(-268435456) == 0 && c.getField(267386880) == id) n++;
        }
        return n;
    }

    /** Hatches an egg as the inventory does (Hero.useItem); returns the new pet. */
    static Pet hatch(final int egg) throws Exception {
        // A one-element array carries the pet out of the Runnable.
        final Pet[] pet = {null};
        MenuTest.give(1, egg, 1);
        MenuTest.run(new Runnable() {
            public void run() {
                // The inventory is keyed by the String form of the egg's goods bits, so this finds
                // the egg card that MenuTest.give just added.
                h[0].useItem((Card) h[0].inventory.get(String.valueOf(ItemFactory.goodsBits((short) egg))));
                // Keeps the last non-null party slot as the hatched pet.
                for (Pet p : h[0].pets) if (p != null) pet[0] = p;
            }
        });
        return pet[0];
    }

    @Test public void a_shopBuysAndSells() throws Exception {
        PlayTest.newGame();
        h[0] = Game.hero;
        money(1000);
        talk(SHOP, 3);
        keys(FIRE, FIRE);
        assertEquals("buy dialog", 2, GameMenu.state);
        // RIGHT raises the quantity to two. Two swords cost 200 of the 1000, so 100 each.
        keys(RIGHT, FIRE);
        assertEquals("two wooden swords", 2, equipment(0));
        assertEquals(800, h[0].actionPoints);
        // RS backs out, and RIGHT moves to the next list. The final RIGHT, RIGHT raises the
        // quantity to three: three potions for 800 − 650 = 150, so 50 each.
        keys(RS, RIGHT, FIRE, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals("three potions", 3, MenuTest.count(0));
        assertEquals(650, h[0].actionPoints);
        keys(RS, RIGHT, FIRE);
        int at = -1;
        // Row 2 of the private slotItems array is the sale list shown after the last RIGHT.
        Card[] sale = ((Card[][]) PlayTest.field(GameMenu.class, "slotItems"))[2];
        // at ends on the last equipment card in the list. The RIGHT presses below walk the cursor
        // there from index 0.
        for (int i = 0; i < sale.length; i++) if (sale[i].getField(-268435456) == 0) at = i;
        for (int i = 0; i < at; i++) keys(RIGHT);
        keys(FIRE, FIRE);
        assertEquals("sold one", 1, equipment(0));
        // 650 + 50: half of the sword's price of 100.
        assertEquals("for half its price", 700, h[0].actionPoints);
    }

    @Test public void b_shortOfMoneyTheShopOffersAPurchase() throws Exception {
        money(10);
        // With only 10 of money, a potion at 50 cannot be bought. Message 3 opens with two
        // buttons, and the potion count stays at 3.
        keys(RS, LEFT, FIRE, FIRE, FIRE);
        assertEquals(3, Game.messageId);
        assertEquals("two buttons", 2, Game.messageType);
        assertEquals(3, MenuTest.count(0));
        // LS takes the purchase offer. Without the full game and level 3, the gate message 19
        // comes up instead and the state stays 10.
        keys(LS);
        assertEquals("the money offer", 2, GameConfig.currentIndex);
        assertEquals("gated: full game and level 3 needed", 10, Game.gameState);
        MenuTest.closeMessage(19);
        unlock(true);
        // With unlock(true), the same path reaches the fee screen (state 14). RS declines it and
        // returns to the NPC.
        keys(FIRE, FIRE, LS);
        assertEquals("fee screen", 14, Game.gameState);
        keys(RS);
        assertEquals("declined", 10, Game.gameState);
        // Undone, so later tests run with the gate closed again.
        unlock(false);
        leave();
    }

    /** Sets what the purchase gate asks for (the full game, bought, and level 3) or takes it back; tests only. */
    static void unlock(final boolean on) throws Exception {
        MenuTest.run(new Runnable() {
            public void run() {
                GameConfig.flags[0] = on;
                // stats[12] is used here as the level the gate checks.
                h[0].stats[12] = (short) (on ? 3 : 1);
            }
        });
    }

    @Test public void c_craftingMakesEquipmentFromMaterialsMoneyAndItems() throws Exception {
        // The first recipe costs 500 of money, 10 of material 0 and 5 of material 1. 600 − 500
        // leaves 100, and the materials drop from 50 to 40 and 45.
        money(600);
        MenuTest.run(new Runnable() { public void run() { h[0].materials[0] = h[0].materials[1] = h[0].materials[2] = 50; } });
        talk(CRAFT, 1);
        keys(FIRE, FIRE);
        assertEquals("iron sword", 1, equipment(1));
        assertEquals(100, h[0].actionPoints);
        assertEquals(40, h[0].materials[0]);
        assertEquals(45, h[0].materials[1]);
        MenuTest.closeMessage(6);
        // The second recipe costs more than the 100 left, so message 3 appears.
        keys(RIGHT, FIRE);
        assertEquals("money", 3, Game.messageId);
        keys(RS);
        money(5000);
        // With material 0 at 30 the recipe stops at message 4. At 50 it gets past that and stops
        // at message 5 until two of item 30 are given. The successful craft then uses both.
        MenuTest.run(new Runnable() { public void run() { h[0].materials[0] = 30; } });
        keys(FIRE);
        MenuTest.closeMessage(4);
        MenuTest.run(new Runnable() { public void run() { h[0].materials[0] = 50; } });
        keys(FIRE);
        MenuTest.closeMessage(5);
        MenuTest.give(1, 30, 2);
        keys(FIRE);
        MenuTest.closeMessage(6);
        assertEquals("fire sword", 1, equipment(4));
        assertEquals(0, MenuTest.count(30));
        keys(RS, RIGHT);
        assertEquals("armour tab", 1, GameMenu.rowIndex);
        // The armour tab's detail view shows the stat row GameDataLoader.mapData[3].
        assertArrayEquals(GameDataLoader.mapData[3], (short[]) PlayTest.field(GameMenu.class, "detailStats"));
        leave();
    }

    @Test public void d_exchangeTradesTokensForItems() throws Exception {
        talk(EXCHANGE, 6);
        int potions = MenuTest.count(0);
        keys(FIRE);
        // Without any of item 30, the exchange answers with message 20. LS then takes the offer
        // behind the same gate as in b_.
        assertEquals("no token", 20, Game.messageId);
        keys(LS);
        assertEquals("the token offer, gated", 4, GameConfig.currentIndex);
        assertEquals(10, Game.gameState);
        MenuTest.closeMessage(19);
        MenuTest.give(1, 30, 2);
        keys(FIRE);
        MenuTest.closeMessage(21);
        // One item 30 trades for 20 potions, leaving one for the trade below.
        assertEquals(potions + 20, MenuTest.count(0));
        assertEquals(1, MenuTest.count(30));
        // Seven DOWN presses scroll the list one page, so FIRE trades the last token for 20 of
        // item 7.
        for (int i = 0; i < 7; i++) keys(DOWN);
        assertEquals("second page", 1, ((Number) PlayTest.field(GameMenu.class, "pageOffset")).intValue());
        keys(FIRE);
        MenuTest.closeMessage(21);
        assertEquals("item 7", 20, MenuTest.count(7));
        leave();
    }

    @Test public void e_petStorageStoresAPetAndTakesItBack() throws Exception {
        final Pet first = hatch(31), second = hatch(32);
        // Makes the first pet active. Storage refuses it with message 16 and keeps it in slot 0.
        MenuTest.run(new Runnable() { public void run() { h[0].setActivePetIndex((byte) 0); } });
        talk(STORAGE, 4);
        keys(FIRE);
        MenuTest.closeMessage(16);
        assertSame("the active pet stays", first, h[0].pets[0]);
        // RIGHT selects party slot 1. Storing empties that slot and puts the pet first in
        // storedPets.
        keys(RIGHT, FIRE);
        assertNull(h[0].pets[1]);
        assertSame(second, h[0].storedPets.elementAt(0));
        // DOWN moves to the stored list, and FIRE puts the pet back into slot 1. UP, FIRE then
        // stores it again for the full-party case.
        keys(DOWN, FIRE);
        assertSame("back in the party", second, h[0].pets[1]);
        assertEquals(0, h[0].storedPets.size());
        keys(UP, FIRE);
        assertEquals(1, h[0].storedPets.size());
        // Three more eggs fill the party, so taking the stored pet back is refused.
        for (int egg = 33; egg < 36; egg++) hatch(egg);
        keys(DOWN, FIRE);
        assertSame("the party is full: it stays stored", second, h[0].storedPets.elementAt(0));
        leave();
    }

    @Test public void f_petSkillShopTeachesTheActivePet() throws Exception {
        final Pet pet = h[0].pets[0];
        // With no active pet, the skill shop stops at message 13.
        MenuTest.run(new Runnable() { public void run() { h[0].setActivePetIndex((byte) -1); } });
        talk(PET_SKILLS, 5);
        keys(FIRE);
        MenuTest.closeMessage(13);
        MenuTest.run(new Runnable() { public void run() { h[0].setActivePetIndex((byte) 0); } });
        money(100);
        // 100 is short of the lesson's price, so message 3 appears. With 1000, the lesson costs
        // 300, leaving 700, and teaches skill 8.
        keys(FIRE);
        assertEquals("money", 3, Game.messageId);
        keys(RS);
        money(1000);
        keys(FIRE);
        MenuTest.closeMessage(15);
        assertEquals(700, h[0].actionPoints);
        boolean learnt = false;
        for (Skill s : pet.skills) learnt |= s != null && s.data[1] == 8;
        assertTrue("skill 8", learnt);
        // A second try on the same lesson gives message 14 and charges nothing.
        keys(FIRE);
        MenuTest.closeMessage(14);
        assertEquals(700, h[0].actionPoints);
        leave();
    }
}
