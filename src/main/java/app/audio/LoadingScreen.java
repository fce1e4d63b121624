package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The loading indicator a screen shows while it builds itself: a bar that fills one step per
 * advance.
 */
public final class LoadingScreen {
    private Canvas canvas;
    private int steps;
    private int done;

    /** Starts a load of steps steps on canvas. */
    public final void start(Canvas c, int stepCount) {
        canvas = c;
        steps = stepCount;
        done = 0;
    }

    /** One step is done. */
    public final void advance() {
        if (done < steps) {
            ++done;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(PuzzleCanvas.highlightColor);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int w = Game.screenWidth * 2 / 3;
        int h = 8;
        int x = (Game.screenWidth - w) / 2;
        int y = (Game.screenHeight - h) / 2;
        g.setColor(ItemListView.colorBackground);
        g.drawRect(x, y, w, h);
        g.setColor(ItemListView.colorCursor);
        g.fillRect(x + 1, y + 1, steps > 0 ? (w - 1) * done / steps : 0, h - 1);
    }
}
