/*
 * Debug printer for the game's warnings and error reports: one line on the console, never a throw.
 */
public final class Log {
    public static final void print(String message) {
        System.out.println(message);
    }
}
