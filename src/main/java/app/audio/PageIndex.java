package app.audio;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The pages of the open section that hold every word of a search, one row each: the result's
 * number and the page title. Select opens the reader on the result with the words highlighted;
 * its pages 1..n step through the results.
 */
public final class PageIndex extends Canvas {
    /** The colours of the search field (InputField) and the reader's page number field. */
    public static int colorBackground = 0xFFFFFF;
    public static int colorBorder = 0;
    public static int colorFill = 0xFFFFFF;
    public static int colorText = 0;
    /** Row parts: the result number, a space, then the page title. */
    private static final byte[][] rowParts = {{}, {(byte) 223}};
    /** entries[i][0] is the page id of result i. */
    int[][] entries;
    /** The result the reader shows or last showed. */
    short selected;
    private ItemListView list;
    private Canvas back;
    /** The search words in the field's order, as the reader takes them. */
    private byte[][] words;
    /** The whole search in text order, the title. */
    private byte[] title;
    private int[][] rows;

    /** Finds the pages holding every word of query, the field's bytes; back returns to back. */
    PageIndex(Canvas back, byte[] query) {
        setFullScreenMode(true);
        this.back = back;
        list = Game.app.itemList;
        title = new byte[query.length];
        for (int i = 0; i < query.length; ++i) {
            title[i] = Game.forwardBytes ? query[i] : query[query.length - 1 - i];
        }
        // The words lie between space glyphs in either order.
        Vector found = new Vector();
        int start = 0;
        for (int i = 0; i <= query.length; ++i) {
            if (i == query.length || (query[i] & 0xFF) == 223) {
                if (i > start) {
                    byte[] word = new byte[i - start];
                    System.arraycopy(query, start, word, 0, word.length);
                    found.addElement(word);
                }
                start = i + 1;
            }
        }
        words = new byte[found.size()][];
        found.copyInto(words);
        // The page text runs in text order, so each word is matched reversed unless forwardBytes.
        byte[][] patterns = new byte[words.length][];
        for (int w = 0; w < words.length; ++w) {
            patterns[w] = new byte[words[w].length];
            for (int i = 0; i < words[w].length; ++i) {
                int from = Game.forwardBytes ? i : words[w].length - 1 - i;
                patterns[w][i] = words[w][from];
            }
        }
        found.removeAllElements();
        Decoder decoder = new Decoder();
        for (int id = 1; id <= Game.pageCount; ++id) {
            byte[] page = Game.app.pageStore.getPage(id);
            decoder.setText(page, page.length);
            boolean all = true;
            for (int w = 0; w < patterns.length && all; ++w) {
                decoder.setPattern(patterns[w]);
                decoder.rewind();
                all = decoder.nextMatch()[0] != -1;
            }
            if (all) {
                found.addElement(new int[] {id});
            }
        }
        entries = new int[found.size()][];
        found.copyInto(entries);
        rows = new int[entries.length][];
        for (int i = 0; i < entries.length; ++i) {
            rows[i] = new int[] {i + 1, entries[i][0]};
        }
    }

    /** Lays the results into the shared list again, since the reader uses it and the buffer. */
    protected final void showNotify() {
        list.setBackgroundColor(ItemListView.colorSelected);
        list.setBorderColor(ItemListView.colorBackground);
        list.showCheckable(this, rows.length, false);
        list.setTemplate(rowParts);
        list.setItemCodes(rows);
        list.setSelectedIndex(selected);
        drawFrame();
    }

    /** Puts the candidate of key (or key itself when direct) into the search field. */
    public final void commitKey(int key, boolean direct) {
        Game.app.inputField.insertChar(key, direct);
    }

    /** Renders the background, the search as title, the results and the soft keys. */
    private void drawFrame() {
        Graphics g = Game.buffer.getGraphics();
        Game.app.background.drawBackground(g, false);
        Game.app.layoutMetrics.drawTitle(g, title);
        list.paintContents(g);
        byte select = (byte) (entries.length > 0 ? 5 : 0);
        Game.app.layoutMetrics.drawSoftKeys(g, select, (byte) 0, (byte) 3);
    }

    protected final void paint(Graphics g) {
        g.drawImage(Game.buffer, 0, 0, 0);
        if (list.isScrolling()) {
            list.paint(g);
        }
    }

    protected final void keyPressed(int key) {
        switch (key) {
        case -1:
            list.movePrevious();
            selected = (short) list.getSelectedIndex();
            drawFrame();
            repaint();
            break;
        case -2:
            list.moveNext();
            selected = (short) list.getSelectedIndex();
            drawFrame();
            repaint();
            break;
        case -5:
        case -6:
        case -21:
            if (entries.length > 0) {
                list.stopScroll();
                selected = (short) list.getSelectedIndex();
                ReaderCanvas reader = Game.app.readerCanvas;
                // openReader clears hasLayout, so the search is handed over after it. The reader
                // maps its page n to entries[n - 1][0].
                reader.openReader(selected + 1, entries.length, this);
                reader.hasLayout = true;
                reader.pageData = words;
                Game.app.showScreen(reader);
            }
            break;
        case -7:
        case -11:
        case -22:
            list.stopScroll();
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
                    selected = (short) hit;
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
