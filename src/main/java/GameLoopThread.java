/**
 * Runs Game.runLoadStep repeatedly on its own thread until load progress reaches 100, printing any
 * exception.
 */
public final class GameLoopThread extends Thread {
    @Override
    public final void run() {
        try {
            while (Game.getLoadProgress() < 100) {
                Game.runLoadStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
