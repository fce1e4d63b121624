package app.audio;

import haj.mawsoah.Book;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The reader's stored places. Mode 2 stores the reader's place (its page id and top line) through
 * a StartupTask on its own thread and shows the outcome message the task hands over; mode 3 lists
 * the open section's stored places and opens the reader at the chosen one. Back returns to the
 * reader, which reloads at the place it left. While the screen shows, a cursor blinks at the
 * bottom of the content area.
 */
public final class BookScreen extends Canvas {
    private static final int CURSOR_WIDTH = 8;
    private static final int CURSOR_HEIGHT = 3;
    private static final Timer timer = new Timer();

    private ReaderCanvas reader;
    private byte mode;
    private int pageId;
    private int position;
    /** The place is being stored; keys wait until the task has reset the state. */
    private boolean busy;
    private byte[] message;
    private int[][] places;
    private ItemListView list;
    private CursorBlinkTask blinkTask;
    private boolean cursorOn;

    public BookScreen() {
        setFullScreenMode(true);
        list = Game.app.itemList;
    }

    /** Opens in mode 2 (store the place pageId, position) or 3 (list the stored places). */
    public final void open(ReaderCanvas owner, byte screenMode, int page, int line) {
        reader = owner;
        mode = screenMode;
        pageId = page;
        position = line;
        if (mode == 2) {
            busy = true;
            render();
            new Thread(new StartupTask(this)).start();
            return;
        }
        places = StatusProbe.places();
        byte[][] rows = new byte[places.length][];
        for (int i = 0; i < places.length; ++i) {
            // The page's title, a space and the line number counted from 1
            byte[] title = Game.app.pageStore.getTitle(places[i][0]);
            byte[] number = ImageUtil.numberToBytes(places[i][1] + 1, Game.nativeText);
            rows[i] = new byte[title.length + 1 + number.length];
            System.arraycopy(title, 0, rows[i], 0, title.length);
            rows[i][title.length] = (byte) 223;
            System.arraycopy(number, 0, rows[i], title.length + 1, number.length);
        }
        list.setBackgroundColor(ItemListView.colorSelected);
        list.setBorderColor(ItemListView.colorBackground);
        list.showCheckable(this, rows.length, false);
        list.setItemData(rows);
        render();
    }

    static boolean isCursorOn(BookScreen s) {
        return s.cursorOn;
    }

    static void setCursorOn(BookScreen s, boolean on) {
        s.cursorOn = on;
    }

    /** Redraws the cursor's part of the back buffer: the background, and the cursor when on. */
    static void refreshCursor(BookScreen s) {
        int x = (Game.screenWidth - CURSOR_WIDTH) / 2;
        int y = Game.screenHeight - LayoutMetrics.footerHeight - CURSOR_HEIGHT - 2;
        Graphics g = Game.buffer.getGraphics();
        g.clipRect(x, y, CURSOR_WIDTH, CURSOR_HEIGHT);
        Game.app.background.drawBackground(g, false);
        if (s.cursorOn) {
            g.setColor(ItemListView.colorBackground);
            g.fillRect(x, y, CURSOR_WIDTH, CURSOR_HEIGHT);
        }
    }

    static int rangeStart(BookScreen s) {
        return s.pageId;
    }

    static int rangeEnd(BookScreen s) {
        return s.position;
    }

    /** The place has been probed: no message yet, and keys work again. */
    static void resetState(BookScreen s) {
        s.busy = false;
        s.message = null;
        Game.app.messageDialog.hide();
        s.render();
        s.repaint();
    }

    /** Shows the message script, glyph text, in the message box. */
    static void runScript(BookScreen s, byte[] script) {
        s.message = script;
        MessageDialog dialog = Game.app.messageDialog;
        dialog.clear();
        dialog.show(s, script, (byte) 1, (byte) 3);
        s.render();
        s.repaint();
    }

    private void render() {
        Graphics g = Game.buffer.getGraphics();
        Game.app.background.drawBackground(g, false);
        if (mode == 2) {
            Game.app.layoutMetrics.drawTitle(g, Game.app.pageStore.getTitle(pageId));
            if (message != null) {
                Game.app.messageDialog.paint(g);
            } else {
                Game.app.layoutMetrics.drawSoftKeys(g, (byte) 0, (byte) 0, (byte) 3);
            }
        } else {
            Game.app.layoutMetrics.drawTitle(g, 2);
            list.paintContents(g);
            Game.app.layoutMetrics.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);
        }
        refreshCursor(this);
    }

    protected final void paint(Graphics g) {
        g.drawImage(Game.buffer, 0, 0, 0);
        if (list.isScrolling()) {
            list.paint(g);
        }
    }

    protected final void showNotify() {
        blinkTask = new CursorBlinkTask(this);
        timer.schedule(blinkTask, 500, 500);
    }

    protected final void hideNotify() {
        stopCursor();
    }

    private void stopCursor() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
    }

    /** Leaves for the reader, which reloads at the place it left. */
    private void close() {
        stopCursor();
        list.stopScroll();
        Game.app.messageDialog.hide();
        Game.app.showScreen(reader);
    }

    /**
     * Opens the reader on the place's page of the section, back to the section's list, loads it
     * here and scrolls it to the place's line before it shows.
     */
    private void openPlace(int[] place) {
        stopCursor();
        list.stopScroll();
        reader.openReader(place[0], Game.pageCount, Game.app.mainMenu);
        new LoadTask(reader).run();
        Book book = ReaderCanvas.getBook(reader);
        // The font size may have changed since the place was stored, leaving the page fewer lines.
        book.scrollTo(place[1] < book.lineCount ? place[1] : book.lineCount - 1);
        Game.app.menuPanel.setPosition(book.topLine);
        reader.render();
        Game.app.showScreen(reader);
    }

    protected final void keyPressed(int key) {
        if (busy) {
            return;
        }
        switch (key) {
            case -1:
                if (mode == 3) {
                    list.movePrevious();
                    render();
                    repaint();
                }
                break;
            case -2:
                if (mode == 3) {
                    list.moveNext();
                    render();
                    repaint();
                }
                break;
            case -21:
            case -6:
            case -5:
                if (mode == 2) {
                    close();
                } else if (places.length > 0) {
                    openPlace(places[list.getSelectedIndex()]);
                }
                break;
            case -22:
            case -11:
            case -7:
                close();
                break;
            default:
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
                if (mode == 3) {
                    int selected = list.getSelectedIndex();
                    int hit = list.indexAt(x, y);
                    // A tap on the selected place opens it; on another one it moves the selection.
                    if (hit == selected) {
                        keyPressed(-5);
                    } else if (hit != -1) {
                        render();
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
