package app.audio;

/**
 * Drives the home grid's highlight scene: every 40 ms it advances the current scene and repaints
 * its canvas, until stopped or until the program is asked to exit.
 */
final class RenderThread implements Runnable {
    private volatile boolean running;

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running && !Game.exitRequested) {
            GameLoop scene = GameLoop.current;
            if (scene != null && scene.advance()) {
                scene.getCanvas().repaint();
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
