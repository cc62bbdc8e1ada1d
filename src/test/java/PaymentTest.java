import static org.junit.Assert.*;

import com.garsario.channel.LTSMS;
import com.garsario.channel.PaymentCanvas;
import com.garsario.channel.SmsSender;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fee screen (game state 14, GameConfig) and the SMS payment library, one MIDlet, tests in name order
 * (PlayTest's helpers). The channel request goes to stubs/ChannelServer as the JVM's HTTP proxy; MicroEmulator has
 * no sms connection, so sending fails. l1.bin (tools/DataGen.java): item 0 the full game (fee 4), 1 revive, 2 money.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    static final int LS = PlayTest.LS, RS = PlayTest.RS, FIRE = PlayTest.FIRE;

    static boolean until(Callable<Boolean> c, long ms) throws Exception { return PlayTest.waitFor(c, ms); }

    /** The fee screen's own state (0 offer, 1 paying, 2 paid, 3 failed). */
    static int feeState() throws Exception { return (Integer) PlayTest.field(GameConfig.class, "state"); }

    /** Waits until the payment screen, repainted by LTSMS's loop after another thread set its state, shows its dialog or not. */
    static boolean dialog(final boolean shown) throws Exception {
        return until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return PlayTest.shows(PlayTest.screen(), 0xFFFFFF, 0, 100, 240, 120) == shown; } }, 5000);
    }

    /** c and d go on from where the test before left the game. */
    static void assertInPlay(String before) {
        assertTrue(before + " left the game out of play", Game.gameState == 3 && MiniDriver.current() == Game.instance);
    }

    /** A key on the fee screen, pressed again while nothing changes: a press that comes as the screen's frame clears the keys is lost. */
    static void feeKey(int code) throws Exception {
        final int fee = feeState(), state = Game.gameState;
        for (int i = 0; i < 5 && feeState() == fee && Game.gameState == state && MiniDriver.current() == Game.instance; i++)
            PlayTest.key(code);
    }

    static void select(final int item, final boolean check) throws Exception {
        PlayTest.run(new Runnable() { public void run() { GameConfig.selectItem((byte) item, check); } });
        PlayTest.frames(2);
    }

    /** A refused purchase shows message 19 and stays where it was; the message is closed with fire. */
    static void assertRefused(int item) throws Exception {
        select(item, false);
        assertEquals("item " + item + " refused", 19, Game.messageId);
        assertEquals(3, Game.gameState);
        PlayTest.key(FIRE);
        assertEquals(-1, Game.messageType);
    }

    /** The first flag of the ARP_FEE record (item 0); false while no purchase has written the store. */
    static boolean storedFlag0() throws Exception {
        RecordStore s;
        try {
            s = RecordStore.openRecordStore("ARP_FEE", false);
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
        byte[] b = s.getRecord(1);
        s.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b)).readBoolean();
    }

    @Test public void a_purchasesNeedLevelThreeAndTheFullGameFirst() throws Exception {
        int port;
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        ChannelServer.main(new String[] {String.valueOf(port)});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        PlayTest.newGame();
        assertEquals(1, Game.hero.stats[12]);
        assertRefused(0);
        Game.hero.stats[12] = 3;
        assertRefused(2);
        assertFalse(GameConfig.flags[0]);
    }

    @Test public void b_unpaidOfferFailsAtTheSmsAndReturnsToPlay() throws Exception {
        select(0, false);                                   // as the script command BUY does
        assertEquals(14, Game.gameState);
        assertEquals(0, feeState());
        feeKey(LS);
        assertTrue("payment screen", until(new Callable<Boolean>() {
            public Boolean call() { return MiniDriver.current() instanceof PaymentCanvas; } }, 3000));
        final PaymentCanvas pay = (PaymentCanvas) MiniDriver.current();
        assertTrue("the stand-in's offer", until(new Callable<Boolean>() { public Boolean call() { return pay.state == 2; } }, 10000));
        assertTrue(ChannelServer.OFFER.endsWith("|" + PaymentCanvas.callback.extraInfo));
        assertEquals("fee 4 / price 2", 2, PaymentCanvas.totalCount);
        assertTrue("no dialog over the offer", dialog(false));
        MiniDriver.key(LS);                                 // confirm: send the SMS
        assertTrue("sending fails", until(new Callable<Boolean>() { public Boolean call() { return pay.state == 4; } }, 5000));
        assertEquals(2, SmsSender.sendStatus);
        assertEquals(0, PaymentCanvas.sentCount);
        assertTrue("failure dialog", dialog(true));
        MiniDriver.key(RS);
        assertTrue(until(new Callable<Boolean>() { public Boolean call() { return pay.state == 2; } }, 2000));
        MiniDriver.key(RS);                                 // back
        assertTrue("game canvas", until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return MiniDriver.current() == Game.instance && feeState() == 3; } }, 3000));
        assertEquals(14, Game.gameState);
        feeKey(RS);
        assertEquals("back in play", 3, Game.gameState);
        assertFalse(GameConfig.flags[0]);
        assertFalse(storedFlag0());
        assertEquals(0, ScriptRunner.questVarValues[129]);
    }

    @Test public void c_paidFromTheTestsGrantsTheFullGameThenMoney() throws Exception {
        assertInPlay("b");
        LTSMS.counts = new Hashtable();                     // the tests alone: item 0's fee counted as sent
        LTSMS.counts.put("0", GameConfig.fee[0] + "|0");
        select(0, false);
        feeKey(LS);
        assertTrue("paid", until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return feeState() == 2; } }, 3000));
        assertSame(Game.instance, MiniDriver.current());
        assertTrue(GameConfig.flags[0]);
        assertTrue("kept in ARP_FEE", storedFlag0());
        assertEquals(0, ScriptRunner.questVarValues[129]);
        feeKey(RS);
        assertEquals("granted", 1, ScriptRunner.questVarValues[129]);
        assertEquals(3, Game.gameState);
        int money = Game.hero.actionPoints;
        LTSMS.counts.put("2", GameConfig.fee[2] + "|0");       // item 2 (money), with a success text of its own
        select(2, false);
        feeKey(LS);
        assertTrue("item 2 paid", until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return feeState() == 2; } }, 3000));
        feeKey(RS);
        assertEquals("money granted", money + 50000, Game.hero.actionPoints);
        assertEquals(3, Game.gameState);
    }

    @Test public void d_feeScreenReturnsToTheHelpScreenThatOpenedIt() throws Exception {
        assertInPlay("c");
        assertTrue("c bought item 0", GameConfig.flags[0]);
        PlayTest.key(LS);                                   // the help screen (GameMenu screen 2)
        assertEquals(10, Game.gameState);
        assertEquals(2, (Short) PlayTest.field(GameMenu.class, "screen") + 0);
        PlayTest.key(PlayTest.DOWN);
        PlayTest.key(FIRE);                                 // row 1: money, open now item 0 is bought
        assertEquals(14, Game.gameState);
        assertEquals(2, GameConfig.currentIndex);
        feeKey(RS);
        assertEquals(10, Game.gameState);
        assertEquals("the fee screen never becomes the state to go back to", 3, Game.previousState);
        assertEquals(2, (Short) PlayTest.field(GameMenu.class, "screen") + 0);
        PlayTest.key(RS);
        assertEquals(3, Game.gameState);
    }

    @Test public void e_paidReviveAtDeathRevivesWithThreeFreeRevivesLeft() throws Exception {
        assertInPlay("d");
        PlayTest.door();
        FightTest.dieNearSlime();
        assertEquals(0, Hero.cycleCount);
        LTSMS.counts.put("1", GameConfig.fee[1] + "|0");       // item 1 (revive), from the tests alone
        PlayTest.key(FIRE);                                 // death menu option 0: no free revive, so the offer
        assertEquals(14, Game.gameState);
        feeKey(LS);
        assertTrue("item 1 paid", until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return feeState() == 2; } }, 3000));
        feeKey(RS);
        assertTrue("back in play", PlayTest.waitState(3, 3000));
        assertEquals("the 3 free revives the offer promises", 3, Hero.cycleCount);
    }
}
