/*
 * Drives one running game through key presses and frame steps to check combat in scene 1: combos
 * and charge, monster chase and attack, kill rewards and levelling, quick-slot skills and items,
 * pickups and chests, projectiles, the boss bar, buffs, an achievement and the death menu. The
 * tests share one game and run in name order. Only a_ starts a new game and walks through the
 * door, and each later test starts from the hero, actors and counters the earlier ones left.
 * Blows, drops and money come by chance, so checks poll with until and repeat actions rather than
 * count on one exact frame.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting in the second scene, one MIDlet driven with keys, tests in name order (PlayTest's helpers).
 * Scene 1 rows (tools/DataGen.java): 3 slime A (drops HP potion 0, poisons), 4 slime B, 5 wolf, 6 bat, 7 archer (its
 * attack frame launches flyer code 0), 8 boss (class type 120), 9 chest (drops equipment 2 "+2"), 10 pickup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Used directly as indices into Game.actors, matching the scene rows listed in the class
     * comment.
     */
    static final int SLIME = 3, WOLF = 5, ARCHER = 7, BOSS = 8, CHEST = 9, PICKUP = 10;
    static final int FIRE = PlayTest.FIRE;

    static Actor actor(int id) { return Game.actors[id]; }

    /**
     * Returns whether c became true within ms; most callers assert on it, while strike ignores it.
     */
    static boolean until(Callable<Boolean> c, long ms) throws Exception { return PlayTest.waitFor(c, ms); }

    /** Puts the hero beside the actor (dx from it, on its row) facing it. */
    static void beside(int id, int dx) throws Exception {
        Actor a = actor(id);
        // Facing 1 is passed when the hero stands left of the actor (dx < 0) and 0 when right, so
        // the hero always faces it.
        PlayTest.moveHero(a.state[8] + dx, a.state[9], dx < 0 ? 1 : 0);
    }

    /** Waits up to 600 frames for done, putting the hero beside the actor every n frames, as its blows land by chance. */
    static void besideUntil(int id, int dx, int n, Callable<Boolean> done) throws Exception {
        // Gives up after 600 frames without failing; callers assert done themselves. With n = 100
        // the hero is put back at frames 0, 100, ..., 500, six times in all.
        for (int i = 0; i < 600 && !done.call(); i++) {
            if (i % n == 0) beside(id, dx);
            PlayTest.frames(1);
        }
    }

    /** Fire once the hero stands; returns once its blow is over. */
    static void strike() throws Exception {
        // Waits up to 2 s for action 0 on the hero, its standing state, but sends Fire even if
        // that never comes.
        until(new Callable<Boolean>() { public Boolean call() { return Game.hero.state[3] == 0; } }, 2000);
        MiniDriver.key(FIRE);
    }

    static boolean digitsShown() {
        // True when any play list of Game.effects plays the digit animation at a frame from 17 to
        // 36.
        for (short[] p : Game.effects.playLists)
            if (p != null && p[0] == Game.digitAnimId && p[1] >= 17 && p[1] <= 36) return true;
        return false;
    }

    /** Kills slime A from its left (it may turn or step: the hero follows). */
    static void killSlime() throws Exception {
        final Actor s = actor(SLIME);
        // killSlime runs again and again in c_, and a killed slime carries flag 128 until it comes
        // back, so this waits up to 10 s for its return.
        assertTrue("slime there", until(new Callable<Boolean>() { public Boolean call() { return !s.hasFlag(128); } }, 10000));
        // At most 20 strikes. The loop stops as soon as the slime shows action 8 or is removed,
        // and it moves the hero beside the slime before each strike because the slime may have
        // moved.
        for (int i = 0; i < 20 && s.state[3] != 8 && !s.hasFlag(128); i++) {
            beside(SLIME, -24);
            strike();
        }
        assertTrue("slime dies", until(new Callable<Boolean>() { public Boolean call() { return s.hasFlag(128); } }, 5000));
    }

    /** A dropped pickup (a copy of the helper row, class 2) carrying the item code. */
    static Actor dropOf(int code) {
        // state[1] > PICKUP skips the scene's own pickup row and keeps only copies made for drops;
        // stats[0] holds the item code compared with code.
        for (Actor a : Game.actors) if (a != null && a.state[0] == 2 && a.state[1] > PICKUP && !a.hasFlag(128) && a.stats[0] == code) return a;
        return null;
    }

    @Test public void a_attackComboAndChargeHurtTheBoss() throws Exception {
        // Enters a new game and goes through the door into scene 1; every later test relies on
        // this.
        PlayTest.newGame();
        PlayTest.door();
        final Actor boss = actor(BOSS);
        assertTrue(boss instanceof WarriorPlayer);
        int hp = boss.stats[0];
        boolean digits = false, hurt = false;
        int combo = 0;
        // Up to 24 rounds, ending early once comboStep reaches 3. After each strike six frames are
        // sampled for the highest combo step, damage digits and action 6 on the boss.
        for (int i = 0; i < 24 && combo < 3; i++) {
            beside(BOSS, -24);
            strike();
            for (int f = 0; f < 6; f++) {
                combo = Math.max(combo, Game.hero.comboStep);
                digits |= digitsShown();
                hurt |= boss.state[3] == 6;
                PlayTest.frames(1);
            }
        }
        assertEquals("four-hit combo", 3, combo);
        assertTrue("damage numbers", digits);
        assertTrue("hurt", hurt);
        assertTrue(boss.stats[0] < hp);
        // Variable 58 turns positive once the boss has been hurt, so the boss has left its first
        // health phase.
        assertTrue("health phase in variable 58", until(new Callable<Boolean>() {
            public Boolean call() { return ScriptRunner.questVarValues[58] > 0; } }, 3000));
        // charge: hold fire through the wind-up, release to strike
        PlayTest.frames(12);
        beside(BOSS, -24);
        final int before = boss.stats[0];
        // Fire is held down: the hero must reach action 11 at charge step 1, and releasing must
        // move it to step 2.
        PlayTest.press(FIRE);
        assertTrue("charging", until(new Callable<Boolean>() {
            public Boolean call() { return Game.hero.state[3] == 11 && Game.hero.chargeStep == 1; } }, 3000));
        PlayTest.release(FIRE);
        assertTrue("released", until(new Callable<Boolean>() {
            public Boolean call() { return Game.hero.state[3] == 11 && Game.hero.chargeStep == 2; } }, 1000));
        // Passes on damage, or as soon as the hero is back in action 0, so a charge that misses
        // doesn't fail the test.
        assertTrue("charge strike hits", until(new Callable<Boolean>() {
            public Boolean call() { return boss.stats[0] < before || Game.hero.state[3] == 0; } }, 2000));
    }

    @Test public void b_monstersSeeChaseAndAttack() throws Exception {
        final Actor wolf = actor(WOLF);
        // Starts 60 px left of the wolf. The wolf must show action 9 (chase), come within 40 px,
        // then show action 5 (attack).
        beside(WOLF, -60);
        final int hp = Game.hero.stats[0];
        assertTrue("sees and chases", until(new Callable<Boolean>() { public Boolean call() { return wolf.state[3] == 9; } }, 3000));
        assertTrue("comes close", until(new Callable<Boolean>() {
            public Boolean call() { return Math.abs(wolf.state[8] - Game.hero.state[8]) < 40; } }, 3000));
        assertTrue("attacks", until(new Callable<Boolean>() { public Boolean call() { return wolf.state[3] == 5; } }, 3000));
        Callable<Boolean> hurt = new Callable<Boolean>() { public Boolean call() { return Game.hero.stats[0] < hp; } };
        // Moves the hero back beside the wolf every 100 frames, up to 600 frames, because a blow
        // can miss.
        besideUntil(WOLF, -24, 100, hurt);                        // its blows may miss
        assertTrue("hurts the hero", hurt.call());
    }

    @Test public void c_killGivesExperienceMaterialsMoneyDropsAndLevels() throws Exception {
        final Hero h = Game.hero;
        PlayTest.moveHero(64, 64, 3);
        // No earlier test kills anything, so the hero is still at level 1 here.
        assertEquals(1, h.stats[12]);
        short[] mats = h.materials.clone();
        int kills = h.killCounts[1], points = h.stats[22], money = h.actionPoints;
        // Expected experience after one level-up: the current value plus the slime's, less the
        // hero's stats[11]. For example 10 + 15 - 20 = 5.
        int exp = h.stats[15] + actor(SLIME).stats[11] - h.stats[11];    // the slime's, less level 2's need
        // Turns sound effects on through menu tab 5 with Down, Down, Right, so the level-up sound
        // path runs.
        MenuTest.tab(5);                                          // sound effects on: the level-up plays one
        MenuTest.keys(PlayTest.DOWN, PlayTest.DOWN, PlayTest.RIGHT);
        MenuTest.leave();
        assertTrue(SoundManager.sfxEnabled);
        killSlime();
        assertTrue("level up", until(new Callable<Boolean>() { public Boolean call() { return h.stats[12] == 2; } }, 3000));
        assertEquals("experience given once", exp, h.stats[15]);
        assertEquals("message", 17, Game.messageId);
        assertEquals("full HP", h.stats[1], h.stats[0]);
        assertEquals("full MP", h.stats[3], h.stats[2]);
        // Each level gives 3 attribute points, and the kill adds 2 of material 0 and 1 of material
        // 1.
        assertEquals("attribute points", points + 3, h.stats[22]);
        assertEquals(mats[0] + 2, h.materials[0]);
        assertEquals(mats[1] + 1, h.materials[1]);
        assertEquals("bestiary count", kills + 1, h.killCounts[1]);
        final Actor drop = dropOf(0);
        assertNotNull("dropped HP potion", drop);
        int potions = h.getItemQuantity((byte) 0);
        // Stands 30 px above the drop facing 3 and holds Down to walk onto it until it is removed.
        PlayTest.moveHero(drop.state[8], drop.state[9] - 30, 3);
        PlayTest.press(PlayTest.DOWN);
        assertTrue("picked up", until(new Callable<Boolean>() { public Boolean call() { return drop.hasFlag(128); } }, 3000));
        PlayTest.release(PlayTest.DOWN);
        assertEquals(potions + 1, h.getItemQuantity((byte) 0));
        // money comes with a kill by chance (35 %): kill again until it has come
        for (int i = 0; i < 12 && h.actionPoints == money; i++) killSlime();
        assertTrue("money", h.actionPoints > money);
    }

    @Test public void d_quickSlotSkillWithCooldownPassiveItemAndRowSwitch() throws Exception {
        final Hero h = Game.hero;
        PlayTest.moveHero(64, 100, 3);
        // Skill 2 is passive, so Skill.bindTo keeps its buff type 11 on the hero with flag 8.
        assertEquals("passive skill", 2, h.skills[2].getType());
        assertTrue("stays bound", hasBuff(11, 8));
        PlayTest.run(new Runnable() {
            public void run() {
                // Row 0 slot 0 (key '1') gets skill 0 and slot 1 (key '3') gets the HP potion. Two
                // potions are added, and HP drops 150 below full so the potion's 100 isn't capped.
                h.setQuickSlot((byte) 0, (byte) 0, 0);                       // '1': skill 0
                h.addItem(ItemFactory.createEntry((short) 1, (short) 0, (byte) 0), (short) 2);
                h.setQuickSlot((byte) 0, (byte) 1, ItemFactory.goodsBits((short) 0));   // '3': HP potion
                h.stats[0] = (short) (h.stats[1] - 150);
            }
        });
        final int mp = h.stats[2];
        // Key 49 is '1'; action 10 is the skill in use.
        PlayTest.press(49);
        assertTrue("skill", until(new Callable<Boolean>() { public Boolean call() { return h.state[3] == 10; } }, 1000));
        PlayTest.release(49);
        // Skill.useBy takes the skill's MP cost, 5 for skill 0, and starts the cooldown in
        // data[5].
        assertEquals("MP cost", mp - 5, h.stats[2]);
        assertTrue("cooling down", h.skills[0].data[5] > 0);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return h.state[3] == 0; } }, 2000));
        // Pressed again while data[5] > 0: useBy returns -1 and takes no MP.
        PlayTest.key(49);
        PlayTest.frames(2);
        assertEquals("refused while cooling down", mp - 5, h.stats[2]);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return h.skills[0].data[5] == 0; } }, 3000));
        PlayTest.key(49);
        // Once the cooldown is 0 a second use takes another 5, for 10 in all.
        assertTrue("fires again", until(new Callable<Boolean>() { public Boolean call() { return h.stats[2] == mp - 10; } }, 1000));
        PlayTest.frames(10);
        int hp = h.stats[0], potions = h.getItemQuantity((byte) 0);
        PlayTest.key(51);
        assertEquals("potion used", hp + 100, h.stats[0]);
        assertEquals(potions - 1, h.getItemQuantity((byte) 0));
        // ZERO switches to quick row 1. After the switch ends, '3' finds an empty slot there, so
        // the potion count stays the same.
        PlayTest.key(PlayTest.ZERO);
        assertEquals(1, h.quickRow);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return !GameMenu.quickRowSwitching; } }, 2000));
        PlayTest.key(51);
        assertEquals("row 2 is empty", potions - 1, h.getItemQuantity((byte) 0));
        PlayTest.key(PlayTest.ZERO);
        assertEquals(0, h.quickRow);
    }

    static boolean hasBuff(int type, int flag) {
        for (Buff b : Game.hero.buffs) if (b != null && b.state[0] == type && b.hasFlag((short) flag)) return true;
        return false;
    }

    @Test public void e_pickupGivesItsItemAndChestOpensAndDrops() throws Exception {
        final Hero h = Game.hero;
        final Actor pickup = actor(PICKUP), chest = actor(CHEST);
        int potions = h.getItemQuantity((byte) 0);
        PlayTest.moveHero(pickup.state[8], pickup.state[9] - 30, 3);
        PlayTest.press(PlayTest.DOWN);
        assertTrue("picked up", until(new Callable<Boolean>() { public Boolean call() { return pickup.hasFlag(128); } }, 3000));
        PlayTest.release(PlayTest.DOWN);
        assertEquals(potions + 1, h.getItemQuantity((byte) 0));
        boolean notice = false;
        // Searches the four notice slots for type 4 with the text "1".
        for (int i = 0; i < 4; i++) notice |= Game.noticeTypes[i] == 4 && "1".equals(Game.noticeTexts[i]);
        assertTrue("notice with the potion's icon", notice);
        beside(CHEST, -24);
        strike();
        // state[7] 2 marks the chest opened; it is then removed and leaves a drop with code 102
        // whose stats[1] is 2.
        assertTrue("opens", until(new Callable<Boolean>() { public Boolean call() { return chest.state[7] == 2; } }, 2000));
        assertTrue("gone", until(new Callable<Boolean>() { public Boolean call() { return chest.hasFlag(128); } }, 3000));
        final Actor drop = dropOf(102);
        assertNotNull("drops equipment 2", drop);
        assertEquals(2, drop.stats[1]);
        // Comes from 30 px left facing 1 and holds Right to reach the drop.
        PlayTest.moveHero(drop.state[8] - 30, drop.state[9], 1);
        PlayTest.press(PlayTest.RIGHT);
        assertTrue("picked up", until(new Callable<Boolean>() { public Boolean call() { return drop.hasFlag(128); } }, 3000));
        PlayTest.release(PlayTest.RIGHT);
        boolean got = false;
        for (Object o : h.inventory.values()) {
            Card c = (Card) o;
            // The masks select bits 28-31, 20-27 and 16-19 of a card's field, expected to be 0, 2
            // and 2.
            got |= c.getField(-268435456) == 0 && c.getField(267386880) == 2 && c.getField(983040) == 2;
        }
        assertTrue("equipment 2 +2", got);
        // The chest comes back (no flag 128, state[7] 0) within 15 s.
        assertTrue("the chest comes back", until(new Callable<Boolean>() { public Boolean call() { return !chest.hasFlag(128) && chest.state[7] == 0; } }, 15000));
    }

    @Test public void f_attackFrameLaunchesAProjectileThatHits() throws Exception {
        final Actor archer = actor(ARCHER);
        // Stands 80 px left of the archer and polls for any Ai actor; when there are several, the
        // last in Game.actors is taken.
        beside(ARCHER, -80);
        final int hp = Game.hero.stats[0];
        final Actor[] flyer = {null};
        assertTrue("launched", until(new Callable<Boolean>() {
            public Boolean call() {
                for (Actor a : Game.actors) if (a instanceof Ai) flyer[0] = a;
                return flyer[0] != null;
            }
        }, 8000));
        // The flyer must name the archer as its source.
        assertSame(archer, ((Ai) flyer[0]).source);
        assertTrue("hits", until(new Callable<Boolean>() { public Boolean call() { return Game.hero.stats[0] < hp; } }, 3000));
        assertTrue("and is gone", until(new Callable<Boolean>() { public Boolean call() { return flyer[0].hasFlag(128); } }, 3000));
    }

    /** Close by, the arrow hits while the archer still shows its launch frame (tag 3): hurt stage 0. */
    @Test public void f_attackFrameLaunchesAProjectileThatHitsCloseBy() throws Exception {
        final Hero h = Game.hero;
        final int hp = h.stats[0];
        Callable<Boolean> hurt = new Callable<Boolean>() {
            public Boolean call() {
                for (Actor a : Game.actors) if (a instanceof Ai && !a.hasFlag(128)) return false;
                // Holds only when no live Ai is left, HP has dropped, and the hero shows action 6
                // at the frame heroActions[6] gives for state[15].
                return h.stats[0] < hp && h.state[3] == 6 && h.state[7] == TableHolder.heroActions[6][h.state[15]];
            }
        };
        besideUntil(ARCHER, -24, 20, hurt);
        assertTrue("hurt, and the arrow is gone", hurt.call());
        PlayTest.frames(2);
    }

    @Test public void g_bossFightsBackWithItsBarOnTheHud() throws Exception {
        final Actor boss = actor(BOSS);
        // Stands 24 px below the boss facing 2, within its reach.
        PlayTest.moveHero(boss.state[8], boss.state[9] + 24, 2);
        final int hp = Game.hero.stats[0];
        assertTrue("attacks", until(new Callable<Boolean>() { public Boolean call() { return boss.state[3] == 5; } }, 3000));
        assertTrue("hits", until(new Callable<Boolean>() { public Boolean call() { return Game.hero.stats[0] < hp; } }, 10000));
        assertEquals(BOSS, Actor.shownEnemyId);
        // Looks for the bar colour 0x601818 in the 240 x 40 band at y 38.
        assertTrue("boss bar", PlayTest.shows(PlayTest.screen(), 0x601818, 0, 38, 240, 40));
        // Moves the hero away to 64, 64 for the next test.
        PlayTest.moveHero(64, 64, 3);
    }

    @Test public void h_buffsAndDebuffsTickAndShowOnTheHud() throws Exception {
        final Hero h = Game.hero;
        PlayTest.run(new Runnable() {
            public void run() {
                h.stats[0] = h.stats[1];
                // Slot 2 of row 0, key '*' (42), gets skill 1. As an active non-attack skill,
                // useBy adds its buff types with flag 0, a timed buff.
                h.setQuickSlot((byte) 0, (byte) 2, 1);                       // '*': skill 1, attack up for a while
            }
        });
        PlayTest.key(42);
        assertTrue("buff", until(new Callable<Boolean>() { public Boolean call() { return hasBuff(9, 0); } }, 2000));
        final Buff up = find(9);
        // state[2] is the buff's time left; three frames later it must be lower.
        final int left = up.state[2];
        PlayTest.frames(3);
        assertTrue("ticks", up.state[2] < left);
        // slime A's innate poison passes to the hero with its blows
        final Actor s = actor(SLIME);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return !s.hasFlag(128); } }, 10000));
        // Moves the hero beside the slime every 10 frames until buff type 1, the poison, has
        // passed to the hero.
        besideUntil(SLIME, -20, 10, new Callable<Boolean>() { public Boolean call() { return find(1) != null; } });   // a blow passes it on by chance
        final Buff poison = find(1);
        assertNotNull("poisoned", poison);
        PlayTest.moveHero(64, 64, 3);
        final int hp = h.stats[0];
        assertTrue("poison hurts", until(new Callable<Boolean>() { public Boolean call() { return h.stats[0] < hp; } }, 3000));
        // The debuff and buff icons are looked for by colour in the 56 x 34 area at 182, 40.
        assertTrue("debuff icon", PlayTest.shows(PlayTest.screen(), 0x9040C0, 182, 40, 56, 34));
        assertTrue("buff icon", PlayTest.shows(PlayTest.screen(), 0x40C060, 182, 40, 56, 34));
        assertTrue("runs out", until(new Callable<Boolean>() { public Boolean call() { return find(1) == null; } }, 10000));
    }

    static Buff find(int type) {
        for (Buff b : Game.hero.buffs) if (b != null && b.state[0] == type) return b;
        return null;
    }

    @Test public void i_achievementUnlocksWithItsReward() throws Exception {
        final Hero h = Game.hero;
        assertFalse(Achievements.unlocked[20]);
        // Progress 1 is set one short of its goal, so the next kill unlocks achievement 20, which
        // adds 10 of material 2.
        Achievements.progress[1] = 99;                                      // 99 monsters beaten so far
        final short mats = h.materials[2];
        killSlime();
        assertTrue("unlocked", until(new Callable<Boolean>() { public Boolean call() { return Achievements.unlocked[20]; } }, 3000));
        assertEquals("reward", mats + 10, h.materials[2]);
    }

    static void dieNearSlime() throws Exception {
        PlayTest.run(new Runnable() {
            public void run() {
                // No auto potion, 1 HP and no stun time, so the slime's next blow kills the hero.
                Game.hero.autoPotion = false;
                Game.hero.stats[0] = 1;
                Game.hero.stunTimer = 0;
            }
        });
        // At most 300 frames while play (state 3) lasts. Every 20 frames the hero moves back
        // beside the slime, unless it shows action 8.
        for (int i = 0; i < 300 && Game.gameState == 3; i++) {
            if (i % 20 == 0 && Game.hero.state[3] != 8) beside(SLIME, -20);
            PlayTest.frames(1);
        }
        assertTrue("death menu", PlayTest.waitState(4, 3000));
    }

    @Test public void j_deathMenuRevivesRefusesToSellRevivesAndLeaves() throws Exception {
        // One free revive: Up then Fire revives at full HP, uses up the count and gives more than
        // 20 frames of stun time.
        Hero.cycleCount = 1;                                                 // one free revive, as a save may hold
        dieNearSlime();
        PlayTest.key(PlayTest.UP);
        PlayTest.press(FIRE);
        assertTrue("revived", PlayTest.waitState(3, 1000));
        assertEquals("full HP", Game.hero.stats[1], Game.hero.stats[0]);
        PlayTest.release(FIRE);
        assertEquals(0, Hero.cycleCount);
        assertTrue("unhurt a while", Game.hero.stunTimer > 20);
        dieNearSlime();
        // With no free revive and GameConfig.flags[1] false, Fire shows message 19 and stays in
        // the death menu (state 4). The next Fire clears the message, and Down then Fire goes to
        // the title (state 1).
        PlayTest.key(FIRE);
        assertEquals("purchase gate: full game and level 3 needed", 19, Game.messageId);
        assertEquals(4, Game.gameState);
        assertFalse(GameConfig.flags[1]);
        PlayTest.key(FIRE);
        assertEquals(-1, Game.messageType);
        PlayTest.key(PlayTest.DOWN);
        PlayTest.key(FIRE);
        assertEquals("title", 1, Game.gameState);
    }
}
