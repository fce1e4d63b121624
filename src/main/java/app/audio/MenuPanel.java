package app.audio;

import javax.microedition.lcdui.Graphics;

/**
 * The scroll bar beside a list (list mode) or beside the reader's page (page mode): a track with a
 * thumb whose size is the visible share and whose place is the position.
 */
public final class MenuPanel {
    public static final byte listMode = 0;
    public static final byte pageMode = 1;
    private static int position;

    private byte mode;
    private int x;
    private int y;
    private int width;
    private int height;
    private int count;
    private int visible;

    public static void reset() {
        position = 0;
    }

    public final void setMode(byte m) {
        mode = m;
    }

    public final void setLocation(int px, int py) {
        x = px;
        y = py;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** total entries, shown of them at once; stepSize is the pixel height of one entry. */
    public final void setRange(int total, int shown, int stepSize) {
        count = total;
        visible = shown;
    }

    private int lastPosition() {
        return count > visible ? count - visible : 0;
    }

    public final void setPosition(int p) {
        position = p < 0 ? 0 : (p > lastPosition() ? lastPosition() : p);
    }

    public final void stepForward() {
        setPosition(position + 1);
    }

    public final void stepBack() {
        setPosition(position - 1);
    }

    public final void paint(Graphics g) {
        if (count <= visible || height <= 0) {
            return;
        }
        g.setColor(mode == pageMode ? PuzzleCanvas.bgColor : ItemListView.colorBackground);
        g.fillRect(x, y, width, height);
        int thumb = height * visible / count;
        if (thumb < width) {
            thumb = width;
        }
        int top = y + (height - thumb) * position / lastPosition();
        g.setColor(ItemListView.colorCursor);
        g.fillRect(x, top, width, thumb);
    }
}
