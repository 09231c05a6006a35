package base;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** In-process MicroEmulator bootstrap for plain JUnit tests (same as org.microemu.app.Headless, minus MIDlet launch). */
public final class MicroEmu {
    public static final List<String> platformRequests = new ArrayList<String>();
    private static Emu emu;

    /** Common subclass only to reach the protected 'jad' properties (what getAppProperty reads). */
    static final class Emu extends Common {
        Emu(EmulatorContext c) { super(c); }
        void setAppProperty(String k, String v) { jad.getMainAttributes().putValue(k, v); }
    }

    public static synchronized void init() {
        if (emu != null) return;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        emu = new Emu(ctx);
        emu.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    public static void setAppProperty(String k, String v) { init(); emu.setAppProperty(k, v); }

    /** Start a MIDlet the way the emulator does (after 'new'); makes it the current MIDlet. */
    public static void start(MIDlet m) throws Exception {
        MIDletBridge.setCurrentMIDlet(m);
        MIDletBridge.getMIDletAccess(m).startApp();
    }

    /** Call before each 'new SomeMIDlet()': MIDlet() reuses the thread's MIDletContext otherwise (2nd MIDlet would hijack the 1st one's context). */
    public static void freshContext() { init(); MIDletBridge.setThreadMIDletContext(new org.microemu.MIDletContext()); }

    /** Wait until the emulator event thread has processed everything queued so far (keys are delivered asynchronously). */
    public static void flush(MIDlet m) throws InterruptedException {
        final java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(m).callSerially(new Runnable() { public void run() { l.countDown(); } });
        if (!l.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
    }

    public static DisplayAccess display(MIDlet m) { return MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }
}
