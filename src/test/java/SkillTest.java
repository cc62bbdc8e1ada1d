/*
 * Changes skill and buff state on the game thread through PlayTest.run, copies the results into
 * got, and asserts on them afterwards. The tests share one hero, and b_ also hatches the pet that
 * c_ saves and loads, so they depend on running in sequence. a_ covers use, cost, cooldown and
 * level-up. b_ covers a pet passive's buff binding and levelling through the pet-skills menu. c_
 * checks that a save and load keep skill data and rebuild the hero's passive buff on the loaded
 * hero.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skill rules on a new game's hero (PlayTest's helpers), in name order. Quick-slot use, cooldown refusal and
 * count-down, and a bound hero passive: FightTest.d_. Skills (tools/DataGen.java): 0 attack, 5 uses a level, cooldown
 * 20, MP 5, damage 256 + 16 a level; 2 the hero's passive (defence, buff 11); 9 a pet's passive (attack, buff 9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {
    /**
     * Values copied out of the Runnables. The slots are reused from one test to the next.
     */
    static final int[] got = new int[12];
    /**
     * Hatched in b_ and read again in c_.
     */
    static Pet pet;

    static Buff buff(Hero h, int type) {
        // Only buffs with flag 8 count, so another buff of the same type is not taken for the
        // passive's.
        for (Buff b : h.buffs) if (b != null && b.state[0] == type && b.hasFlag((short) 8)) return b;
        return null;
    }

    @Test public void a_useRefusesWithoutMpOrVariantAndLevelsUpToTwelveOnly() throws Exception {
        PlayTest.newGame();
        final Hero h = Game.hero;
        assertFalse(Achievements.unlocked[29]);
        PlayTest.run(new Runnable() {
            public void run() {
                Skill s = h.skills[0];
                h.stats[2] = 4;                                   // one short of its cost
                got[0] = s.useBy(h);
                got[1] = h.stats[2];
                // data[5] is the cooldown and data[3] the use count. Their sum of 0 shows neither
                // moved on the refused use.
                got[2] = s.data[5] + s.data[3];
                h.stats[2] = h.stats[3];
                got[3] = h.skills[2].useBy(h);                 // a passive has no animation variant
                got[4] = h.stats[2] - h.stats[3];
                // Level 11 with 4 uses: this use is the fifth, so it raises the level to 12 and
                // resets the count. The multiplier still reads the pre-use level: 256 + 11·16 =
                // 432.
                s.data[2] = 11;
                s.data[3] = 4;
                got[5] = s.useBy(h);
                got[6] = h.statMultipliers[2];
                got[7] = s.data[2] * 100 + s.data[3];
                got[8] = s.data[5];
                // Clears the cooldown so the skill can be used at level 12. The level stays capped
                // while the count rises to 5, giving 1205, and the multiplier becomes 256 + 12·16
                // = 448.
                s.data[5] = 0;
                s.data[3] = 4;
                s.useBy(h);
                got[9] = s.data[2] * 100 + s.data[3];
                got[10] = h.statMultipliers[2];
            }
        });
        assertEquals("too little MP", -1, got[0]);
        assertEquals("nothing paid", 4, got[1]);
        assertEquals("no cooldown, no use counted", 0, got[2]);
        assertEquals("not usable", -1, got[3]);
        assertEquals(0, got[4]);
        assertEquals("its variant", 0, got[5]);
        assertEquals("damage at level 11", 256 + 11 * 16, got[6]);
        assertEquals("fifth use: level 12, count from 0", 1200, got[7]);
        assertEquals("cooldown starts", 20, got[8]);
        assertTrue("a common skill at 12", Achievements.unlocked[29]);
        assertEquals("stays 12, count full", 1205, got[9]);
        assertEquals(256 + 12 * 16, got[10]);
    }

    @Test public void b_activePetsPassiveBindsRisesWithItsLevelToTwelveAndUnbinds() throws Exception {
        final Hero h = Game.hero;
        ShopTest.h[0] = h;
        pet = ShopTest.hatch(MenuTest.EGG);
        PlayTest.run(new Runnable() {
            public void run() {
                // Replaced with three empty slots so skill 9 is the pet's only skill, whatever it
                // was born with.
                pet.skills = new Skill[3];                        // its birth skills are random: skill 9 alone
                pet.learnSkill((byte) 9);
                // Attack before binding, compared after unbinding.
                got[0] = h.stats[4];
                h.setActivePetIndex((byte) 0);
                got[1] = buff(h, 9) == null ? -1 : buff(h, 9).state[1];
                got[2] = h.stats[4];
                pet.skills[0].data[2] = 11;
                // stats[18] is the point count that the menu level-up spends.
                pet.stats[18] = 2;
            }
        });
        assertSame(pet, h.activePet);
        assertEquals("bound at level 0", 0, got[1]);
        // Tab 3, DOWN opens the pet's skill list (state 2). FIRE raises skill 9 from 11 to 12 for
        // one point, and the buff is rebound at the new level.
        MenuTest.tab(3);
        MenuTest.keys(MenuTest.DOWN);
        assertEquals("pet skills", 2, GameMenu.state);
        MenuTest.keys(MenuTest.FIRE);
        assertEquals(12, pet.skills[0].data[2]);
        assertEquals(1, pet.stats[18]);
        assertEquals("bound again at 12", 12, buff(h, 9).state[1]);
        assertTrue("attack up", h.stats[4] > got[2]);
        // At 12 the level-up is refused and keeps its point.
        MenuTest.keys(MenuTest.FIRE);
        assertEquals("capped", 12, pet.skills[0].data[2]);
        assertEquals("no point spent", 1, pet.stats[18]);
        MenuTest.leave();
        PlayTest.run(new Runnable() { public void run() { h.setActivePetIndex((byte) -1); } });
        assertNull("unbound", buff(h, 9));
        // Unbinding restores attack exactly, while the hero's own passive buff (type 11) is left
        // in place.
        assertEquals(got[0], h.stats[4]);
        assertNotNull("the hero's own passive stays", buff(h, 11));
    }

    @Test public void c_saveAndLoadKeepSkillStateAndPassiveBuffs() throws Exception {
        final Hero h = Game.hero;
        final short[][] before = new short[9][];
        final Hero[] loaded = {null};
        PlayTest.run(new Runnable() {
            public void run() {
                // A non-zero cooldown, so the comparison also covers a skill in the middle of its
                // cooldown.
                h.skills[0].data[5] = 7;                          // cooling down
                for (int i = 0; i < 8; i++) before[i] = h.skills[i].data.clone();
                before[8] = pet.skills[0].data.clone();
                SaveSlots.save("ARMS_ROL", 1);
                SaveSlots.load("ARMS_ROL", 1);
                // The loaded hero is read from slot 0 of SaveSlots.slots. It must be a new object,
                // so the checks below test reloaded data, not the live hero.
                loaded[0] = SaveSlots.slots[0];
            }
        });
        assertNotSame(h, loaded[0]);
        for (int i = 0; i < 8; i++) assertArrayEquals("skill " + i, before[i], loaded[0].skills[i].data);
        Pet p = loaded[0].pets[0];
        assertArrayEquals("the pet's skill", before[8], p.skills[0].data);
        assertNull("an empty skill slot", p.skills[1]);
        assertEquals(3, p.skills.length);
        Buff passive = buff(loaded[0], 11);
        assertNotNull("the passive's buff", passive);
        // The passive's buff must belong to the loaded hero, not to the one that was saved.
        assertSame(loaded[0], passive.actor);
    }
}
