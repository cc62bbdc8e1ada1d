/*
 * Sets up a headless MicroEmulator once per JVM, so game classes that use MIDP Image, Graphics,
 * Font and RecordStore can run under plain JUnit. init builds an emulator context with a display
 * that has no UI, a J2SE device with a width by height screen, an in-memory record store and a
 * current MIDlet. Resources resolve through this class, so test resources are found on the test
 * class path. Only the first call to init does any work, so the first caller's screen size holds
 * for the whole run.
 */
import java.io.InputStream;
import org.microemu.*;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Smallest MicroEmulator set-up for tests: a J2SE device, a MicroEmulator with an in-memory RMS, a current MIDlet. */
public final class EmuTestSupport {
    /**
     * Set only as the last step of init, so a call that throws part way leaves it false and the
     * next call builds everything again.
     */
    private static boolean ready;
    private EmuTestSupport() { }

    /**
     * Synchronized so two threads can't both build the device; a later call with another size
     * returns at once and the size stays unchanged.
     */
    public static synchronized void init(int width, int height) throws Exception {
        if (ready) return;
        // AWT runs headless, so the J2SE device classes work with no screen attached.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return EmuTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceImpl device = DeviceImpl.create(context, EmuTestSupport.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);                       // Image, Graphics, Font
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        DeviceFactory.setDevice(device);
        // An in-memory store, so saves made by one test live only until the JVM ends and never
        // touch disk.
        final RecordStoreManager rms = new MemoryRecordStoreManager();                   // RecordStore
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return EmuTestSupport.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // In MIDP, 1 means allowed, so every permission check passes.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        MIDletBridge.setCurrentMIDlet(new TestMIDlet());      // Image.createImage(String) resolves through it
        // Clears the MIDlet context bound to this thread after the placeholder MIDlet has
        // registered its own.
        MIDletBridge.setThreadMIDletContext(null);
        ready = true;
    }

    /** Placeholder MIDlet; its constructor registers its own MIDletContext. */
    public static class TestMIDlet extends javax.microedition.midlet.MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
