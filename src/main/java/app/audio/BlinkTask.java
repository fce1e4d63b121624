/*
 * Timer callback that flips the owner's ready flag, marks it active, and repaints the host while
 * blinking is still scheduled.
 */
package app.audio;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {

    private final MultiTapInput owner;

    public final void run() {
        owner.ready = !owner.ready;
        owner.active = true;
        if (owner.blinkTask != null) {
            owner.repaintHost();
        }
    }

    public BlinkTask(MultiTapInput owner) {
        this.owner = owner;
    }
}
