package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The chosen city, shown when its country and city are picked (or from the settings menu for the
 * current city): first its place (latitude, longitude, UTC offset), then with select its prayer
 * times for today. Making it settles the country: Game.lastCounty takes Game.currentCounty, so the
 * next pick of that country in the country list goes straight to ResultScreen.
 */
final class CountySelectScreen extends Canvas {
    /** Set in replay mode: the screen opens on the times. */
    boolean skipIntro;
    private Haj midlet;
    private Canvas back;
    /** Latitude, longitude (degrees) and UTC offset (hours) of the city. */
    private double[] city;
    /** As ResultScreen.times. */
    int[] times;
    private boolean introDone;

    CountySelectScreen(Haj midlet, Canvas back) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.back = back;
        city = ResultScreen.city();
        times = ResultScreen.todayTimes(city);
        Game.lastCounty = Game.currentCounty;
    }

    protected final void paint(Graphics g) {
        if (skipIntro || introDone) {
            ResultScreen.drawTimes(ResultScreen.drawFrame((byte) 0, (byte) 3), times);
        } else {
            Graphics view = ResultScreen.drawFrame((byte) 5, (byte) 3);
            // Rows 1..3 with labels 7..9: degrees and hours as d:mm, west, south and behind UTC
            // after a minus stroke.
            for (int i = 0; i < 3; ++i) {
                int minutes = (int) Math.floor(Math.abs(city[i]) * 60 + 0.5);
                ResultScreen.drawRow(view, i + 1, i + 7, ResultScreen.clock(minutes), city[i] < 0);
            }
        }
        g.drawImage(Game.buffer, 0, 0, 0);
    }

    protected final void keyPressed(int key) {
        switch (key) {
        case -7:
        case -22:
        case -11:
            midlet.showScreen(back);
            break;
        case -5:
        case -6:
        case -21:
            introDone = true;
            repaint();
            break;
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
