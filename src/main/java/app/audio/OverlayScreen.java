package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The direction of the Kaaba from the chosen city: its bearing in degrees and a dial with north at
 * the top and a needle along the bearing.
 */
final class OverlayScreen extends Canvas {
    /** Degrees clockwise from north, 0..359. */
    int bearing;
    private Canvas back;

    OverlayScreen(Canvas back) {
        setFullScreenMode(true);
        this.back = back;
        double[] city = ResultScreen.city();
        bearing = ResultScreen.qiblaBearing(city[0], city[1]);
    }

    protected final void paint(Graphics g) {
        Graphics view = ResultScreen.drawFrame((byte) 0, (byte) 3);
        ResultScreen.drawRow(view, 1, 6, Integer.toString(bearing), false);
        // The dial fills the content area below the bearing's row.
        int top = ResultScreen.rowY(2) + 4;
        int bottom = Game.screenHeight - LayoutMetrics.footerHeight - 4;
        int radius = (bottom - top) / 2;
        if (radius > Game.screenWidth / 2 - Game.margin - 4) {
            radius = Game.screenWidth / 2 - Game.margin - 4;
        }
        int x = Game.screenWidth / 2;
        int y = (top + bottom) / 2;
        double angle = Math.toRadians(bearing);
        view.setColor(0);
        view.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
        view.drawLine(x, y - radius, x, y - radius + 4);
        view.drawLine(x, y, x + (int) (radius * Math.sin(angle)), y - (int) (radius * Math.cos(angle)));
        g.drawImage(Game.buffer, 0, 0, 0);
    }

    protected final void keyPressed(int key) {
        if (key == -7 || key == -22 || key == -11) {
            Game.app.showScreen(back);
        }
    }

    protected final void pointerPressed(int x, int y) {
        Game.app.inputHandler.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (Game.app.inputHandler.consumed) {
            return;
        }
        Game.app.inputHandler.released(x, y);
        keyPressed(InputHandler.keyOf(Game.app.inputHandler.getAction()));
    }
}
