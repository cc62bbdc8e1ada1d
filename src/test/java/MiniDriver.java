import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs a MIDlet in this JVM under Headless and drives it with raw MIDP events. One MIDlet per JVM. */
public final class MiniDriver {
    private MiniDriver() { }

    public static void start(String midletClass) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", midletClass});             // returns after startApp()
        for (int i = 0; i < 500 && current() == null; i++) Thread.sleep(10);  // setCurrent is queued
    }

    static DisplayAccess da() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || da() == null ? null : da().getCurrent();
    }

    /** Press and release a raw key code (§4 table); 100 ms covers one 60 ms game frame. */
    public static void key(int code) throws InterruptedException {
        da().keyPressed(code); Thread.sleep(100); da().keyReleased(code); Thread.sleep(100);
    }

    public static void tap(int x, int y) throws InterruptedException {
        da().pointerPressed(x, y); Thread.sleep(100); da().pointerReleased(x, y); Thread.sleep(100);
    }

    /** Polls cond every 10 ms until it holds (true) or timeoutMs have passed (false). */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> cond, long timeoutMs) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; !cond.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    public static void screenshot(String png) throws Exception {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage)
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        File f = new File(png);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }
}
