package app.audio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The home grid's highlight scene: the "on" tile slides from the old cursor cell to the new one
 * over a few frames, which RenderThread advances.
 */
final class GameLoop {
    private static final int FRAMES = 5;
    /** The scene RenderThread drives. */
    static GameLoop current;

    private final PuzzleCanvas canvas;
    private int cellWidth;
    private int cellHeight;
    private int offsetX;
    private int offsetY;
    private int padding;
    private Image tile;
    private int[] cells = new int[4];
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int frame;
    private boolean ready;

    GameLoop(PuzzleCanvas owner) {
        canvas = owner;
    }

    final void setupScene(int width, int height, int x, int y, int pad, Image onTile) {
        cellWidth = width;
        cellHeight = height;
        offsetX = x;
        offsetY = y;
        padding = pad;
        tile = onTile;
    }

    final void init() {
        frame = 0;
        ready = false;
    }

    /** Old row and column, then new row and column, all 0-based. */
    final void restoreState(int[] lastPos) {
        System.arraycopy(lastPos, 0, cells, 0, 4);
    }

    final void prepare() {
        fromX = cells[1] * (cellWidth + 2 * padding) + offsetX + padding;
        fromY = cells[0] * (cellHeight + 2 * padding) + offsetY + padding;
        toX = cells[3] * (cellWidth + 2 * padding) + offsetX + padding;
        toY = cells[2] * (cellHeight + 2 * padding) + offsetY + padding;
    }

    final void start() {
        ready = true;
        current = this;
    }

    final boolean isReady() {
        return ready;
    }

    /** One frame further; false once the tile has arrived. */
    final boolean advance() {
        if (frame >= FRAMES) {
            return false;
        }
        ++frame;
        return true;
    }

    final void paint(Graphics g) {
        g.drawImage(tile, fromX + (toX - fromX) * frame / FRAMES, fromY + (toY - fromY) * frame / FRAMES, 0);
    }

    final PuzzleCanvas getCanvas() {
        return canvas;
    }
}
