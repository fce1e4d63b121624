package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A section of the home grid (items 1..6, Game.screenId 11..16): its page titles in the shared
 * list under a search field in the title bar. Digit keys type into the field through the
 * multi-tap helper, select opens the selected page in the reader or, with text in the field, the
 * pages that hold every word of it.
 */
public final class MainMenu extends Canvas {
    private ItemListView list;
    private Canvas back;
    private byte[][] titles;
    private int selected;

    public MainMenu(Haj midlet) {
        setFullScreenMode(true);
        list = midlet.itemList;
    }

    /**
     * Opens the section of Game.screenId with an empty search field; back returns to the given
     * canvas. The caller shows this screen next.
     */
    public final void open(Canvas back) {
        this.back = back;
        Game.bookId = Game.screenId - 10;
        InputHandler2 store = Game.app.pageStore;
        int count = 0;
        while (store.getTitle(count + 1) != null) {
            ++count;
        }
        Game.pageCount = count;
        titles = new byte[count][];
        for (int i = 0; i < count; ++i) {
            titles[i] = store.getTitle(i + 1);
        }
        selected = 0;
        InputField field = Game.app.inputField;
        field.clear();
        field.setIconActive();
        // The field fills the title bar. Unless Game.forwardBytes it keeps letters typed before
        // the caret in reverse, the order the reader's search highlighting expects.
        field.setup(this, 0, 0, Game.screenWidth, true, Game.forwardBytes);
        // Mode 2 types the letters of the layoutVariant table.
        Game.app.multiTapInput.start(this, (byte) 2);
    }

    /** Lays the titles into the shared list again, since the reader uses it and the buffer. */
    protected final void showNotify() {
        // The reader hands back the last page it showed: the cursor goes to that page's row.
        if (Game.lastPageId > 0) {
            selected = Game.lastPageId - 1;
            Game.lastPageId = 0;
        }
        list.setBackgroundColor(ItemListView.colorSelected);
        list.setBorderColor(ItemListView.colorBackground);
        list.showCheckable(this, titles.length, false);
        list.setItemData(titles);
        list.setSelectedIndex(selected);
        drawFrame();
        Game.app.multiTapInput.startBlink();
    }

    protected final void hideNotify() {
        Game.app.multiTapInput.stopBlink();
    }

    /**
     * Called by the multi-tap helper: puts the candidate of key (or key itself when direct) into
     * the field.
     */
    public final void commitKey(int key, boolean direct) {
        Game.app.inputField.insertChar(key, direct);
    }

    /** Commits a candidate still waiting for a repeat tap, as its timeout would. */
    private void commitPendingTap() {
        MultiTapInput tap = Game.app.multiTapInput;
        if (tap.isAwaitingRepeat()) {
            tap.cancelCommit();
            tap.awaitingRepeat = false;
            tap.commitHostKey();
            tap.resetTapIndex();
        }
    }

    /** Renders the background, the list and the soft keys into the shared buffer. */
    private void drawFrame() {
        Graphics g = Game.buffer.getGraphics();
        Game.app.background.drawBackground(g, false);
        list.paintContents(g);
        Game.app.layoutMetrics.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);
    }

    protected final void paint(Graphics g) {
        g.drawImage(Game.buffer, 0, 0, 0);
        Game.app.inputField.paint(g);
        Game.app.inputField.paintCursor(g);
        if (list.isScrolling()) {
            list.paint(g);
        }
        if (Game.app.multiTapInput.isAwaitingRepeat()) {
            Game.app.multiTapInput.paintKeyCells(g);
        }
    }

    /** Opens the selected page, or the pages holding the words in the field. */
    private void openSelected() {
        commitPendingTap();
        list.stopScroll();
        selected = list.getSelectedIndex();
        byte[] text = Game.app.inputField.getTextBytes();
        if (text == null || text.length == 0) {
            Game.app.readerCanvas.openReader(selected + 1, Game.pageCount, this);
            Game.app.showScreen(Game.app.readerCanvas);
        } else {
            Game.app.showScreen(new PageIndex(this, text));
        }
    }

    protected final void keyPressed(int key) {
        InputField field = Game.app.inputField;
        switch (key) {
        case -1:
            list.movePrevious();
            selected = list.getSelectedIndex();
            drawFrame();
            repaint();
            break;
        case -2:
            list.moveNext();
            selected = list.getSelectedIndex();
            drawFrame();
            repaint();
            break;
        case -3:
            field.moveCaretForward();
            repaint();
            break;
        case -4:
            field.moveCaretBackward();
            repaint();
            break;
        case -8:
            field.deleteChar();
            repaint();
            break;
        case -5:
        case -6:
        case -21:
            openSelected();
            break;
        case -7:
        case -11:
        case -22:
            list.stopScroll();
            Game.app.showScreen(back);
            break;
        default:
            // Digits and '#'; the helper ignores other keys.
            Game.app.multiTapInput.handleKey(key);
            break;
        }
    }

    /** Arrows and clear repeat; a held digit types once. */
    protected final void keyRepeated(int key) {
        if (key < 0) {
            keyPressed(key);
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
        switch (Game.app.inputHandler.getAction()) {
        case 20:
            int hit = list.indexAt(x, y);
            if (hit != -1) {
                // A tap on the selected row opens it; a tap on another row selects that row.
                if (hit == selected) {
                    keyPressed(-5);
                } else {
                    selected = hit;
                    drawFrame();
                    repaint();
                }
            }
            break;
        default:
            keyPressed(InputHandler.keyOf(Game.app.inputHandler.getAction()));
            break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        Game.app.inputHandler.dragged(x, y);
        int key = InputHandler.keyOf(Game.app.inputHandler.getAction());
        if (key != 0) {
            keyPressed(key);
        }
    }
}
