package base;

import base.ui.MenuRenderer;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;

/** Starts the game in the in-process emulator, as the phone does, and plays it by keys and frames. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Game last;
    final gameMIDlet midlet;
    final GameScreen screen;

    /** A new start of the MIDlet; with keepStore false the RecordStore is wiped first, as on a new phone. */
    Game(boolean keepStore) throws Exception {
        MicroEmu.init();
        if (last != null) last.screen.stopThread();
        if (!keepStore) {
            try { RecordStore.deleteRecordStore(GameScreen.recordStoreName); } catch (Exception e) { }
        }
        // What a new JVM would hold: the first paint then loads everything again.
        GameScreen.screenMode2 = 2;
        GameScreen.lastImageId = -1;
        GameScreen.levelComplete = false;
        GameScreen.selectedItem = -1;
        MenuRenderer.layoutReady = false;
        MicroEmu.freshContext();
        midlet = new gameMIDlet();
        MicroEmu.start(midlet);
        MicroEmu.flush(midlet);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        last = this;
        frame();
    }

    /** One frame, painted on the emulator's event thread like the game's own frames. */
    void frame() { screen.refresh(); }

    void frames(int n) { for (int i = 0; i < n; i++) frame(); }

    /** Presses a key, lets a frame take it, then releases it. */
    void press(int key) throws Exception {
        DisplayAccess d = MicroEmu.display(midlet);
        d.keyPressed(key);
        MicroEmu.flush(midlet);
        frame();
        d.keyReleased(key);
        MicroEmu.flush(midlet);
    }
}
