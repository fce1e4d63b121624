package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text screen over the numbered texts of one folder: text n is the file dir/n, laid out by the
 * shared text engine. Left and right step among the texts, up and down scroll one line, back
 * returns to the screen that opened it.
 */
class SubMenu extends Canvas {
    private Canvas back;
    /** Title number of the title bar. */
    private byte title;
    private String dir;
    private int first;
    private int count;
    /** Number of the text shown. */
    private int current;

    SubMenu(Haj midlet, Canvas back, byte title) {
        setFullScreenMode(true);
        this.back = back;
        this.title = title;
    }

    /** count texts of dir from text first, which is shown first. */
    final void setup(int first, int count, String dir) {
        this.first = first;
        this.count = count;
        this.dir = dir;
        current = first;
    }

    /**
     * The opener sets Game.pendingLoad before showing this screen, so the text is laid out into the
     * shared back buffer once this screen is the one showing.
     */
    protected final void paint(Graphics g) {
        if (Game.pendingLoad) {
            Game.pendingLoad = false;
            load();
        }
        g.drawImage(Game.buffer, 0, 0, 0);
    }

    /** Lays the current text out from its first line and draws the screen. */
    private void load() {
        Book book = Game.app.book;
        book.setMaxWidth(Game.screenWidth - 2 * Game.margin);
        book.setAvailableHeight(Game.screenHeight - LayoutMetrics.headerHeight - LayoutMetrics.footerHeight);
        book.setText(InputHandler2.readResource(dir + "/" + current));
        book.reflow();
        drawFrame();
    }

    // renders the background, title, text and soft keys into the shared buffer
    private void drawFrame() {
        Graphics g = Game.buffer.getGraphics();
        Game.app.background.drawBackground(g, false);
        Game.app.layoutMetrics.drawTitle(g, title);
        Book book = Game.app.book;
        book.setGraphics(g);
        book.setOrigin(Game.margin, LayoutMetrics.headerHeight);
        book.draw();
        Game.app.layoutMetrics.drawSoftKeys(g, (byte) 0, (byte) 0, (byte) 3);
    }

    protected final void keyPressed(int key) {
        switch (key) {
        case -1:
            if (Game.app.book.previousPage()) {
                drawFrame();
                repaint();
            }
            break;

        case -2:
            if (Game.app.book.nextPage()) {
                drawFrame();
                repaint();
            }
            break;

        // Stepping stops at the first and the last text.
        case -3:
            if (current > first) {
                --current;
                load();
                repaint();
            }
            break;

        case -4:
            if (current < first + count - 1) {
                ++current;
                load();
                repaint();
            }
            break;

        case -7:
        case -11:
        case -22:
            Game.app.showScreen(back);
            break;
        }
    }

    protected final void keyRepeated(int key) {
        keyPressed(key);
    }

    protected final void pointerPressed(int x, int y) {
        Game.app.inputHandler.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (Game.app.inputHandler.consumed)
            return;
        Game.app.inputHandler.released(x, y);
        keyPressed(InputHandler.keyOf(Game.app.inputHandler.getAction()));
    }

    protected final void pointerDragged(int x, int y) {
        Game.app.inputHandler.dragged(x, y);
        int key = InputHandler.keyOf(Game.app.inputHandler.getAction());
        if (key != 0) {
            keyPressed(key);
        }
    }
}
