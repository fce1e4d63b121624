package app.audio;

/** Builds a MainScreen or resumes the reader once its loading indicator is up. */
final class LoadTask implements Runnable {
    private MainScreen screen;
    private ReaderCanvas reader;

    LoadTask(MainScreen owner) {
        screen = owner;
    }

    LoadTask(ReaderCanvas owner) {
        reader = owner;
    }

    public final void run() {
        if (screen != null) {
            MainScreen.init(screen);
        } else {
            ReaderCanvas.resumeReader(reader);
        }
    }
}
