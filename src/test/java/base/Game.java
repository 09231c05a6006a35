package base;

import base.ui.MenuRenderer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

/** Starts the game in the in-process emulator, as the phone does, and plays it by keys and frames. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Game last;
    final gameMIDlet midlet;
    final GameScreen screen;
    private final Display display;
    private final Graphics buffer;

    /** A new start of the MIDlet; with keepStore false the RecordStore is wiped first, as on a new phone. */
    Game(boolean keepStore) throws Exception {
        MicroEmu.init();
        buffer = Image.createImage(176, 220).getGraphics();
        if (last != null) {
            last.screen.stopThread();
            Thread.sleep(150);
            if (MIDletBridge.getMIDletContext(last.midlet) != null)
                last.onEventThread(new Runnable() { public void run() { } });
        }
        if (!keepStore) {
            try { RecordStore.deleteRecordStore(GameScreen.recordStoreName); } catch (Exception e) { }
        }
        // What a new JVM would hold: the first paint then loads everything again.
        GameScreen.dataMode = 2;
        GameScreen.lastImageId = -1;
        GameScreen.levelComplete = false;
        GameScreen.firstRun = false;
        GameScreen.shownLabel = -1;
        MenuRenderer.layoutReady = false;
        MicroEmu.freshContext();
        midlet = new gameMIDlet();
        MicroEmu.start(midlet);
        display = Display.getDisplay(midlet);
        MicroEmu.flush(midlet);
        screen = (GameScreen) display.getCurrent();
        last = this;
        frame();
    }

    private void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try { r.run(); } finally { done.countDown(); }
            }
        });
        // A MIDlet that has ended runs nothing more on its event thread.
        for (int i = 0; i < 50 && !done.await(100, TimeUnit.MILLISECONDS); i++)
            if (MIDletBridge.getMIDletContext(midlet) == null) return;
        if (done.getCount() > 0) throw new IllegalStateException("event thread stuck");
    }

    /**
     * One frame, painted on the emulator's event thread like the game's own frames. The game's own
     * loop, which the start and every key set going, is stopped around it so that the test counts
     * the frames; the screen stays active, as between two frames of that loop.
     */
    void frame() throws InterruptedException {
        hold();
        onEventThread(new Runnable() { public void run() { screen.paint(buffer); } });
        hold();
    }

    private void hold() {
        screen.stopThread();
        GameScreen.active = true;
    }

    void frames(int n) throws InterruptedException { for (int i = 0; i < n; i++) frame(); }

    /** A first run up to the main menu: sound off, the splash, then English. */
    static Game atMainMenu() throws Exception {
        Game g = new Game(false);
        g.press(RIGHT_SOFT);
        for (int i = 0; i < 40 && GameScreen.sceneId == 23; i++) g.frame();
        g.press(FIRE);
        return g;
    }

    /** Presses down until the main menu shows the scene. */
    void toEntry(int scene) throws Exception {
        for (int i = 0; i < 8 && GameScreen.sceneId != scene; i++) press(DOWN);
    }

    /**
     * Presses a key as the phone does, lets a frame take it, then releases it. The game's loop that
     * the key starts is held at once, on the same thread, so no frame of its own slips in.
     */
    void press(final int key) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyPressed(key);
                hold();
            }
        });
        frame();
        if (MIDletBridge.getMIDletContext(midlet) == null) return; // the key ended the MIDlet
        onEventThread(new Runnable() { public void run() { screen.keyReleased(key); } });
    }

    /** The saved progress, as the RecordStore holds it. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    /** Reads a private int field of the game's own objects. */
    static int value(Object o, String name) throws Exception {
        return (Integer) get(o, name);
    }

    /** Reads a private field of the game's own objects. */
    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
