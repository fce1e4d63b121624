package app.audio;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator in this JVM, as the README's headless start does, and sends
 * it key and pointer events through the emulator's event queue.
 */
final class Emulator {
    private static boolean started;

    private Emulator() {
    }

    /** Starts the program once per JVM and returns with it showing its first screen. */
    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.audio.Haj"});
            started = true;
        }
        sync();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Game.app).getDisplayAccess();
    }

    static Displayable current() {
        sync();
        return Display.getDisplay(Game.app).getCurrent();
    }

    /** Shows d and waits until it has painted. */
    static void show(Displayable d) {
        Game.app.showScreen(d);
        sync();
    }

    /** The position of the scroll indicator (MenuPanel's private static). */
    static int indicator() throws Exception {
        Field position = MenuPanel.class.getDeclaredField("position");
        position.setAccessible(true);
        return position.getInt(null);
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; ++i) {
            key(code);
        }
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Presses at x0, y0, moves to x1, y1 in one step and releases there. */
    static void drag(int x0, int y0, int x1, int y1) {
        display().pointerPressed(x0, y0);
        display().pointerDragged(x1, y1);
        display().pointerReleased(x1, y1);
        sync();
    }

    /**
     * Waits until every event queued so far, and the repaints they ask for, has run, and the
     * screen shown has finished loading on its own thread.
     */
    static void sync() {
        serial();
        final Displayable shown = Display.getDisplay(Game.app).getCurrent();
        waitFor(new Condition() {
            public boolean holds() {
                return !loading(shown);
            }
        });
        serial();
    }

    /** The loading flag of MainCanvas (needsInit), MainScreen or ReaderCanvas (loading). */
    private static boolean loading(Displayable d) {
        for (Field f : d == null ? new Field[0] : d.getClass().getDeclaredFields()) {
            if (f.getName().equals("needsInit") || f.getName().equals("loading")) {
                f.setAccessible(true);
                try {
                    return f.getBoolean(d);
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }
        return false;
    }

    private static void serial() {
        for (int round = 0; round < 3; ++round) {
            final boolean[] done = new boolean[1];
            Display.getDisplay(Game.app).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            synchronized (done) {
                long end = System.currentTimeMillis() + 5000;
                while (!done[0] && System.currentTimeMillis() < end) {
                    try {
                        done.wait(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Waits up to five seconds for the condition, checking every 20 ms. */
    static boolean waitFor(Condition c) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return c.holds();
    }

    interface Condition {
        boolean holds();
    }
}
