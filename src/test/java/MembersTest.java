/*
 * Drives one running game through PlayTest's and FightTest's helpers to check that a new hero and
 * a save-loaded hero are both painted, that a killed slime comes back at its spawn point at full
 * health, and that an archer's arrow holds still for a set wait, then flies and hurts the hero.
 * The tests share that game and run in name order, so a_ must start the new game before b_ and c_
 * use it.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Members of Hero, Actor, Game and Ai that no other test checks, in name order (PlayTest's and
 * FightTest's helpers). The fee screen's return: PaymentTest.b_ and d_. A flyer launched and hitting: FightTest.f_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MembersTest {
    static final int HERO = 0x2050D0;                                 // the hero's body (tools/DataGen.java)

    /**
     * Reads the screen at the hero's world position minus the camera, 12 pixels above its y, where
     * the body colour is expected; a hero at (150, 150) with the camera at (100, 100) is sampled
     * at (50, 38).
     */
    static int heroPixel() throws Exception {
        return PlayTest.rgb(PlayTest.screen(), Game.hero.state[8] - Game.cameraX, Game.hero.state[9] - Game.cameraY - 12);
    }

    @Test public void a_newHeroAndLoadedHeroDraw() throws Exception {
        PlayTest.newGame();
        final Hero first = Game.hero;
        assertEquals("new hero drawn", HERO, heroPixel());
        PlayTest.run(new Runnable() {
            public void run() {
                first.setPosition((short) 150, (short) 150);
                SaveSlots.save("ARMS_ROL", 1);
                SaveSlots.save("ARMS_SEN", 1);
                Game.loadSavedGame((byte) 1);                          // what the title's "continue" calls
            }
        });
        // State 3 is play, as MenuTest's leave also expects; loading may take up to 20 seconds
        // before the check gives up.
        assertTrue(PlayTest.waitState(3, 20000));
        PlayTest.frames(2);
        // A different Hero object, together with x 150, shows that the position came from the save
        // rather than from the old hero.
        assertNotSame(first, Game.hero);
        assertEquals(150, Game.hero.state[8]);
        assertEquals("loaded hero drawn", HERO, heroPixel());
    }

    @Test public void b_respawnedMonsterIsBackAtItsSpawnPointAtFullHealth() throws Exception {
        PlayTest.door();
        final Actor s = FightTest.actor(FightTest.SLIME);
        FightTest.killSlime();
        PlayTest.moveHero(64, 64, 3);
        // A clear flag 128 is taken as the slime being back; moving the hero away first leaves the
        // spawn point free.
        assertTrue("back", FightTest.until(new Callable<Boolean>() { public Boolean call() { return !s.hasFlag(128); } }, 10000));
        assertEquals("spawn x", 96, s.state[8]);
        assertEquals("spawn y", 300, s.state[9]);
        assertTrue(s.stats[1] > 0);
        assertEquals("full health", s.stats[1], s.stats[0]);
        assertEquals(0, s.state[3]);
    }

    @Test public void c_flyerWaitsThenFliesAndHits() throws Exception {
        // Restored in the finally block, so later tests see the arrow's usual wait of 0.
        FlyerData.frameInfo[0][0][6] = 12;                            // the archer's arrow waits 12 frames
        try {
            final Ai[] f = {null};
            FightTest.beside(FightTest.ARCHER, -80);
            final int hp = Game.hero.stats[0];
            assertTrue("launched", FightTest.until(new Callable<Boolean>() {
                public Boolean call() {
                    // Each poll keeps the last Ai without flag 128 as the arrow; the one-element
                    // array lets the anonymous class hand it back.
                    for (Actor a : Game.actors) if (a instanceof Ai && !a.hasFlag(128)) f[0] = (Ai) a;
                    return f[0] != null;
                }
            }, 8000));
            int x = f[0].state[8];
            PlayTest.frames(6);
            // Six frames are fewer than the 12-frame wait, so the arrow's age and x must still be
            // unchanged.
            assertEquals("waits", 0, f[0].age);
            assertEquals(x, f[0].state[8]);
            assertTrue("flies", FightTest.until(new Callable<Boolean>() { public Boolean call() { return f[0].age > 0; } }, 2000));
            assertTrue("hits", FightTest.until(new Callable<Boolean>() { public Boolean call() { return Game.hero.stats[0] < hp; } }, 3000));
        } finally {
            FlyerData.frameInfo[0][0][6] = 0;
        }
    }
}
