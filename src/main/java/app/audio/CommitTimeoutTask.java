/*
 * One-shot timer callback after the repeat delay: ends the pending multi-tap, commits the last key
 * to the host and repaints.
 */
package app.audio;

import java.util.TimerTask;

final class CommitTimeoutTask extends TimerTask {

    private final MultiTapInput owner;

    public final void run() {
        owner.awaitingRepeat = false;
        owner.commitHostKey();
        owner.tapIndex = 0;
        owner.repaintHost();
    }

    public CommitTimeoutTask(MultiTapInput owner) {
        this.owner = owner;
    }
}
