package app.audio;

import java.util.TimerTask;

/**
 * The reader's auto page turn: each period the page moves on by a line; at the last line the
 * auto turn switches itself off. Periods that fall while audio plays, or while another screen is
 * shown, are skipped, since the reader draws into the shared buffer.
 */
final class AutoTurnTask extends TimerTask {
    private final ReaderCanvas reader;

    AutoTurnTask(ReaderCanvas owner, byte mode) {
        reader = owner;
    }

    public final void run() {
        if (Game.app.getCurrentScreen() != reader || ReaderCanvas.getPlaybackView(reader).isPlaying()) {
            return;
        }
        if (ReaderCanvas.getBook(reader).lastPage || !reader.stepForward()) {
            ReaderCanvas.toggleAutoTurnFor(reader);
        }
    }
}
