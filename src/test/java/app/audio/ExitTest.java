package app.audio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving ends the program, so this runs in a JVM of its own. */
public class ExitTest {
    @Test
    public void backOnTheGridLeavesTheProgram() {
        Emulator.start();
        Emulator.display().keyPressed(-7);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.exitRequested && MIDletBridge.getCurrentMIDlet() != Game.app;
            }
        }));
    }
}
