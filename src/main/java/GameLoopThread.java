public final class GameLoopThread extends Thread {
    @Override
    public final void run() {
        try {
            while (GameRef.loadProgress() < 100) {
                GameRef.loadStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
