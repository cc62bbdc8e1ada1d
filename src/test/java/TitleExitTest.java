import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title jobs of a second start (TitleTest's helpers): music off at the prompt, then exit with its confirmation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleExitTest {
    @Test public void a_musicPromptOff() throws Exception {
        TitleTest.start();
        assertTrue("music prompt", TitleTest.waitState(13, 10000));
        TitleTest.key(TitleTest.RS);
        assertEquals(1, Game.gameState);
        assertFalse(SoundManager.musicEnabled);
        assertEquals(0, SoundManager.musicVolume);
    }

    @Test public void b_exitAsksFirst() throws Exception {
        TitleTest.toList();
        TitleTest.select(8);
        assertEquals(8, Game.menuPage);
        TitleTest.key(TitleTest.RS);                        // cancel
        assertEquals(-1, Game.menuPage);
        assertTrue(Game.running);
        TitleTest.select(8);
        TitleTest.key(TitleTest.FIRE);                      // confirm
        TitleTest.assertEnded();
    }
}
