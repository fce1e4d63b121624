package app.audio;

import java.util.TimerTask;

/**
 * Turns the reader one line per period until remaining reaches zero, and cancels the view's task
 * once the reader is at its last line.
 */
final class PageTimerTask extends TimerTask
{
    private int remaining;
    private final PlaybackView owner;
    
    @Override
    public final void run() {
        if (this.remaining <= 0) {
            return;
        }
        if (!Game.app.readerCanvas.stepForward()) {
            PlaybackView.getPageTask(this.owner).cancel();
            return;
        }
        --this.remaining;
    }
    
    public PageTimerTask(final PlaybackView owner) {
        this.owner = owner;
    }
    
    public final void setRemaining(final int remaining) {
        this.remaining = remaining;
    }
}
