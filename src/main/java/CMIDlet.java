/*
 * Creates the Game screen once and shows it on each start; pausing sets Game.paused unless
 * gameState is 14.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
   public static Game mainScreen = null;

   public final void startApp() {
      if (mainScreen == null) mainScreen = new Game(this);
      Display.getDisplay(this).setCurrent(mainScreen);
   }

   public final void pauseApp() {
      if (Game.gameState != 14) Game.paused = true;
   }

   public final void destroyApp(boolean unconditional) {
      mainScreen = null;
   }
}
