/*
 * Timer task that flips the owning BookScreen's cursor flag on each run, then refreshes the cursor
 * and repaints the screen.
 */
package app.audio;

import java.util.TimerTask;

/** Toggles the blinking cursor of a BookScreen. */
final class CursorBlinkTask extends TimerTask {
    private final BookScreen owner;
    public CursorBlinkTask(BookScreen owner) { this.owner = owner; }

    public final void run() {
        BookScreen.setCursorOn(owner, !BookScreen.isCursorOn(owner));
        BookScreen.refreshCursor(owner);
        owner.repaint();
    }
}
