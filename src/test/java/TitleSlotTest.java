import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The slot page's '0' key deletes a save: a new game into slot 1, saved, back on the title (TitleTest's helpers). */
public class TitleSlotTest {
    @Test public void zeroKeyDeletesTheChosenSave() throws Exception {
        TitleTest.start();
        assertTrue("music prompt", TitleTest.waitState(13, 10000));
        TitleTest.key(TitleTest.RS);
        TitleTest.toList();
        TitleTest.select(0);
        TitleTest.key(TitleTest.FIRE);                      // slot 1 is empty: a new game
        assertTrue("playing", TitleTest.waitState(3, 20000));
        // what a script's save (command 12) and return to the title (command 11) do, on the game's thread
        Display.getDisplay(TitleTest.midlet).callSerially(new Runnable() {
            public void run() {
                SaveSlots.save("ARMS_ROL", SaveSlots.currentSlot);
                SaveSlots.save("ARMS_SEN", SaveSlots.currentSlot);
                SaveSlots.save("ARMS_PUB", 1);
                Game.changeState((byte) 5);
            }
        });
        assertTrue("title", TitleTest.waitState(1, 5000));
        TitleTest.select(0);
        assertNotNull(SaveSlots.slots[0]);
        String empty = SaveSlots.slotLabels[1];
        assertNotEquals(empty, SaveSlots.slotLabels[0]);
        TitleTest.key(TitleTest.DOWN);
        TitleTest.key(TitleTest.ZERO);                      // slot 2 is empty: slot 1 stays
        assertNotNull(SaveSlots.slots[0]);
        TitleTest.key(TitleTest.UP);
        TitleTest.key(TitleTest.ZERO);
        assertNull(SaveSlots.slots[0]);
        assertEquals(empty, SaveSlots.slotLabels[0]);
        assertFalse("record cleared", SaveSlots.load("ARMS_ROL", 1));
        assertEquals(0, Game.menuPage);
    }
}
