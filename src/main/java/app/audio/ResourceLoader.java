package app.audio;

/** Builds the settings menu once its loading indicator is up. */
final class ResourceLoader implements Runnable {
    private final MainCanvas canvas;

    ResourceLoader(MainCanvas owner) {
        canvas = owner;
    }

    public final void run() {
        MainCanvas.restoreCanvas(canvas);
    }
}
