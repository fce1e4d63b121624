/*
 * Shows a paged document on a full-screen MIDP canvas. openReader records the page range and the
 * return screen. The next paint starts a LoadTask thread behind a loading screen, and resumeReader
 * then loads the page and clears the loading flags. Each page is fetched from the page store by
 * id, laid out by the Book and drawn by render into the shared Game.buffer, which paint copies to
 * the screen with any menu, dialog or keypad overlay on top. Keys, pointer taps and drags all end
 * up in keyPressed, which dispatches by state, and a java.util.Timer drives optional automatic
 * page turning.
 */
package app.audio;

import haj.mawsoah.Book;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas {
    private Haj midlet;
    private ItemListView menu;
    private MessageDialog dialog;
    private TextInput textInput;
    private Book book;
    private ButtonPainter keypad;
    private PlaybackView playbackView;
    /**
     * True from openReader, and again while another screen is shown, until resumeReader clears it;
     * keyPressed ignores every key while it is set, and paint starts the loading task.
     */
    private boolean loading = true;
    /**
     * True while the item list menu owns key input; keyPressed checks it before anything else
     * except loading.
     */
    private boolean inMenu = false;
    /**
     * While set, paint draws only the loading screen; it is set during the load and during a
     * screen-size relayout.
     */
    private boolean redrawing = false;
    private Canvas returnCanvas;
    /**
     * Toggled by tapping the page-number field; cleared when any dialog closes and on resume.
     */
    private boolean keypadVisible = false;
    /**
     * Top-left corner of the keypad icon drawn at the right end of the page-number field; set only
     * on touch devices.
     */
    private short iconX;
    private short iconY;
    private boolean dialogOpen = false;
    /**
     * Kind of open dialog: 2 for page-number input, 4 for info, 5 for warning, and 0 after
     * closeDialog.
     */
    private byte dialogType;
    /**
     * Size of the page-number field, also used by pointerPressed as the tap target that toggles
     * the keypad.
     */
    private int dialogHeight;
    private int dialogWidth;
    /**
     * Set by computeLayout; viewHeight is always the horizontal text extent and viewWidth the
     * vertical one, as loadPageData hands them to the book.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Book position restored by loadPageData: 0 after openReader, the page start stored by
     * saveCurrentPage before another screen opens, or the first highlight when hasLayout.
     */
    private int savedPage;
    /**
     * The page range and current page; openReader sets firstPage to 1, and displayed numbers are
     * relative, currentPage - firstPage + 1.
     */
    private int lastPage;
    private int firstPage;
    private int currentPage;
    /**
     * Id used to fetch the page text and title and to check for an image; it equals currentPage
     * unless hasLayout, when it comes from the PageIndex row.
     */
    private int currentPageId;
    /**
     * When set, resumeReader opens the page-number dialog, cancelling that dialog leaves the
     * reader, and Game.lastPageId is not updated on exit.
     */
    boolean fromJump;
    /**
     * When set, returnCanvas is treated as a PageIndex, pageData patterns are highlighted in the
     * text, and the menu offers the page-number dialog instead of auto-turn.
     */
    boolean hasLayout;
    /**
     * Byte patterns searched for in the loaded text when hasLayout is set; every match becomes a
     * book highlight.
     */
    byte[][] pageData;
    /**
     * Maps each visible menu row to its action key, so the list's selected index can be turned
     * back into an action in keyPressed.
     */
    private byte[] menuKeys;
    private AutoTurnTask autoTurnTask;
    /**
     * autoTurning tells whether automatic turning is on, and it keeps that value while the menu
     * pauses it; autoTurnPending tells whether a task is scheduled, so page turns know to restart
     * it.
     */
    private boolean autoTurning = false;
    private boolean autoTurnPending = false;
    /**
     * One timer for the canvas's lifetime; each AutoTurnTask is scheduled on it and cancelled on
     * its own.
     */
    private Timer timer;

    /**
     * True when ImageUtil.hasImage reports an image for the current page id; the playback view is
     * then drawn and gets key and pointer input first.
     */
    public boolean imageVisible = false;
    /**
     * Space taken from the text area by the playback view; computeLayout subtracts it from
     * viewWidth, and it is 0 when there is no image.
     */
    private int imageOffset;
    /**
     * Chooses what the number dialog asks for: true asks for a page within the range, false for a
     * line of the current page's text.
     */
    boolean pickPage = true;
    /**
     * Origin passed to the book for drawing: 6,0 in rotated mode, otherwise just inside the margin
     * and below the header.
     */
    private int contentX;
    private int contentY;
    /**
     * When set, render draws markerData, the current page's title from the page store, as the
     * header instead of a fixed title.
     */
    private boolean showMarker = false;
    private byte[] markerData;

    /**
     * Takes the book, item list and dialog shared by the running application and sets up a
     * one-field text input for the page-number dialog; the keypad is attached later, in
     * resumeReader.
     */
    public ReaderCanvas() {
        setFullScreenMode(true);
        timer = new Timer();
        midlet = Game.app;
        book = midlet.book;
        menu = midlet.itemList;

        textInput = new TextInput();
        textInput.owner = this;
        textInput.init(1);

        dialog = midlet.messageDialog;
        playbackView = new PlaybackView(this);
    }

    protected final void sizeChanged(int width, int height) {
        // Reacts only when this canvas is showing and not loading, and only when the new size is
        // the stored screen size with width and height swapped.
        if (midlet.getCurrentScreen() == this && width == Game.screenHeight && height == Game.screenWidth && !loading) {
            if (inMenu) {
                inMenu = false;
                menu.stopScroll();
            }
            // Set so that paints during the relayout show the loading screen rather than a
            // half-built buffer.
            redrawing = true;
            midlet.background.resize(width, height, this, 2);
            // Setting rotated to true here means toggleOrientation flips it back to false, so
            // after the resize the page is laid out unrotated on the new screen.
            Game.rotated = true;
            // imageOffset must be known before toggleOrientation, because computeLayout subtracts
            // it from the text area.
            if (imageVisible) {
                imageOffset = playbackView.getLayoutHeight();
            } else {
                imageOffset = 0;
            }
            toggleOrientation();
            // An open page-number dialog is rebuilt so its field and icon positions are computed
            // again; info and warning dialogs are left as they are.
            if (dialogOpen) {
                switch (dialogType) {
                    case 2:
                        openPageNumberInput();
                        break;
                    default:
                        break;
                }
            }
            midlet.loadingScreen.advance();
            redrawing = false;
            repaint();
        }
    }

    /**
     * Only composes the screen: render has already drawn the page into Game.buffer, and paint
     * copies it and lays overlays on top.
     */
    public final void paint(Graphics graphics) {
        if (redrawing) {
            midlet.loadingScreen.paint(graphics);
            return;
        }
        if (loading) {
            // First paint after openReader or after a return from another screen; redrawing is set
            // first so repaints during the load show the loading screen.
            redrawing = true;
            midlet.loadingScreen.start(this, 3);
            // Runs the loading task on its own thread, so the indicator paints while it loads
            new Thread(new LoadTask(this)).start();
            return;
        }
        graphics.drawImage(Game.buffer, 0, 0, 0);
        // The menu is painted here only while it scrolls; otherwise drawMenu has already painted
        // its contents into the buffer.
        if (menu.isScrolling()) {
            menu.paint(graphics);
        }
        if (dialogOpen) {
            // For the page-number dialog only the text input, keypad icon and keypad are painted,
            // because openDialog already painted the dialog itself into the buffer.
            if (dialogType != 2) {
                dialog.paint(graphics);
            }
            if (dialogType == 2) {
                textInput.paint(graphics);
                if (InputHandler.touchEnabled) {
                    graphics.drawImage(Game.keypadIcon, iconX, iconY, 0);
                    if (keypadVisible) {
                        keypad.paint(graphics);
                    }
                }
            }
        }
    }

    /**
     * Resets all dialog state so that keyPressed and drawStatus return to reading mode; callers
     * still repaint, and they re-render when the buffer holds the dialog.
     */
    private void closeDialog() {
        dialog.hide();
        dialogOpen = false;
        dialogType = 0;
        keypadVisible = false;
    }

    private void openDialog(byte type, byte[] params) {
        this.dialogOpen = true;
        this.dialogType = type;
        switch (type) {
            case 2: // Page number input
                // The field width fits the digit count of the largest allowed number plus two,
                // measured with '8' glyphs; for example, 120 pages gives 3 digits and the string
                // 88888, plus 10 pixels of padding.
                int digits = pickPage
                        ? Integer.toString(lastPage - firstPage + 1).length()
                        : Integer.toString(book.lineCount).length();
                String padding = "";
                for (int i = 0; i < digits + 2; ++i) {
                    padding = padding + "8";
                }
                this.dialogHeight = midlet.glyphFont.getCharHeight() + 10;
                this.dialogWidth = midlet.glyphFont.measureText(padding) + 10;
                if (InputHandler.touchEnabled) {
                    this.dialogWidth += Game.keypadIcon.getWidth();
                }
                // The field top is half the screen height plus one line height plus 10 pixels;
                // with a screen height of 320 and a line height of 22 this gives 192.
                short inputY = (short) (dialogHeight + Game.screenHeight / 2 + 10);
                this.dialog.clear();
                this.dialog.setLineHeight(dialogHeight);
                this.dialog.show(this, params, (byte) 0, (byte) 3);
                this.textInput.setField(1, (Game.screenWidth - dialogWidth) / 2, inputY, dialogWidth, dialogHeight, digits);
                if (InputHandler.touchEnabled) {
                    // The icon sits inside the right end of the field, one pixel from its edge,
                    // and is centred vertically in it.
                    this.iconX = (short) ((short) (Game.screenWidth - dialogWidth) / 2 + dialogWidth - Game.keypadIcon.getWidth() - 1);
                    this.iconY = (short) (inputY + (dialogHeight - Game.keypadIcon.getHeight()) / 2);
                }
                // The page is re-rendered and the dialog painted straight into the buffer, because
                // paint draws only the text input over it for this dialog type.
                render();
                this.dialog.paint(Game.buffer.getGraphics());
                this.textInput.activate();
                break;
            case 4: // Info dialog
            case 5: // Warning dialog
                this.dialog.show(this, params, (byte) 1, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Resumes automatic turning after the menu paused it; autoTurning still tells whether it was
     * on before the menu opened.
     */
    private void restartAutoTurn() {
        if (autoTurning) {
            autoTurnPending = true;
            startAutoTurn();
        }
    }

    /**
     * Flips automatic turning and then starts or cancels the timer task; autoTurning ends equal to
     * autoTurnPending, and the re-render updates the soft keys.
     */
    private void toggleAutoTurn() {
        autoTurning = !autoTurning;
        if (autoTurning) {
            autoTurnPending = true;
            startAutoTurn();
        } else {
            autoTurnPending = false;
            cancelAutoTurn();
        }
        autoTurning = autoTurnPending;
        render();
        repaint();
    }

    /**
     * Before leaving for another screen, loading is set so that the next paint runs the load again
     * on return, and the page start is saved so it can be restored.
     */
    private void openSettings() {
        loading = true;
        saveCurrentPage();
        MainCanvas mainCanvas = new MainCanvas(this);
        midlet.showScreen(mainCanvas);
    }

    /**
     * Builds the dialog text from the highest allowed number: the page count or the line count,
     * depending on pickPage. The prefix arrays are empty, so the text is the number alone.
     */
    private void openPageNumberInput() {
        byte[] combinedData;
        if (pickPage) {
            byte[] prefixData = {};
            byte[] numberData = ImageUtil.numberToBytes(lastPage - firstPage + 1, true);
            combinedData = new byte[prefixData.length + numberData.length];
            System.arraycopy(prefixData, 0, combinedData, 0, prefixData.length);
            System.arraycopy(numberData, 0, combinedData, prefixData.length, numberData.length);
        } else {
            byte[] prefixData = {};
            byte[] numberData = ImageUtil.numberToBytes(book.lineCount, true);
            combinedData = new byte[prefixData.length + numberData.length];
            System.arraycopy(prefixData, 0, combinedData, 0, prefixData.length);
            System.arraycopy(numberData, 0, combinedData, prefixData.length, numberData.length);
        }
        openDialog((byte) 2, combinedData);
    }

    public final void showInfo() {
        openDialog((byte) 4, new byte[]{});
    }

    public final void showWarning() {
        openDialog((byte) 5, new byte[]{});
    }

    /**
     * Saves the position and hands the current page id and top line to a BookScreen opened in mode
     * 2; openNotes does the same with mode 3.
     */
    private void openChapterList() {
        loading = true;
        saveCurrentPage();
        BookScreen bookScreen = new BookScreen();
        bookScreen.open(this, (byte) 2, currentPageId, book.topLine);
        midlet.showScreen(bookScreen);
    }

    private void openNotes() {
        loading = true;
        saveCurrentPage();
        BookScreen bookScreen = new BookScreen();
        bookScreen.open(this, (byte) 3, currentPageId, book.topLine);
        midlet.showScreen(bookScreen);
    }

    /**
     * Paints the menu contents into the buffer, not onto the screen, so a repaint is needed to
     * show them.
     */
    private void drawMenu() {
        Graphics graphics = Game.buffer.getGraphics();
        this.menu.paintContents(graphics);
    }

    /**
     * Repaints the menu and also the soft key labels, which differ while the menu is open.
     */
    private void refreshMenu() {
        Graphics graphics = Game.buffer.getGraphics();
        drawMenu();
        drawStatus(graphics);
    }

    /**
     * Configures the panel as a page-mode bar over the current text: its range comes from the
     * book's line count, lines per page and line height, and its position from the top line.
     */
    private void pushPageState() {
        Game.app.menuPanel.setMode(MenuPanel.pageMode);
        MenuPanel.reset();
        Game.app.menuPanel.setSize(4, viewWidth);
        Game.app.menuPanel.setRange(book.lineCount, book.linesPerPage, book.lineHeight);
        Game.app.menuPanel.setPosition(book.topLine);
    }

    /**
     * Switches the book to its next variant and reloads the page, then seeks back to the old page
     * start so the reader keeps its place.
     */
    private void reloadPage() {
        int pageStart = book.getPageStart();
        book.nextVariant();
        loadPageData();
        book.seekTo(pageStart);
        midlet.menuPanel.setPosition(book.topLine);
        render();
        repaint();
    }

    /**
     * Must run after computeLayout: the book is sized from viewHeight and viewWidth before the
     * text is set, so line breaking uses the current layout.
     */
    private void loadPageData() {
        book.setMaxWidth(viewHeight);
        book.setAvailableHeight(viewWidth);
        byte[] pageBytes = midlet.pageStore.getPage(currentPageId);
        book.setText(pageBytes);
        if (hasLayout) {
            byte[] layoutBytes = book.getText();
            final Decoder decoder = new Decoder();
            decoder.setText(layoutBytes, layoutBytes.length);
            // Each search pattern is fed as stored or reversed, and every match is highlighted
            for (int page = 0; page < pageData.length; ++page) {
                if (Game.forwardBytes) {
                    decoder.setPattern(pageData[page]);
                } else {
                    // Copies the pattern back to front; for example, {1,2,3} becomes {3,2,1}.
                    final byte[] reversedCopy = new byte[pageData[page].length];
                    int n = 0;
                    int length = reversedCopy.length;
                    while (length > 0) {
                        reversedCopy[n] = pageData[page][length - 1];
                        --length;
                        ++n;
                    }
                    decoder.setPattern(reversedCopy);
                }
                decoder.rewind();
                int[] span;
                // nextMatch returns a start and end pair, with -1 as the start once no match
                // remains.
                while ((span = decoder.nextMatch())[0] != -1) {
                    book.addHighlight(span[0], span[1]);
                }
            }
            // After highlighting, the reader opens at the first highlighted position, which also
            // becomes savedPage.
            book.refresh();
            savedPage = book.getFirstHighlight();
            book.seekTo(savedPage);
        } else {
            // Without layout patterns the text is reflowed and the saved position restored, which
            // is 0 for a freshly opened reader.
            book.reflow();
            book.seekTo(savedPage);
        }
        midlet.menuPanel.setPosition(book.topLine);
        refreshScreen();
    }

    /**
     * Remembers the page start for loadPageData to restore, and drops the highlights, which
     * loadPageData recomputes.
     */
    private void saveCurrentPage() {
        savedPage = book.getPageStart();
        book.clearHighlights();
    }

    /**
     * Places the panel at the origin in rotated mode, where render draws on a sideways image;
     * otherwise it goes below the header and inside the margin.
     */
    public final void refreshScreen() {
        if (Game.rotated) {
            pushPageState();
            Game.app.menuPanel.setLocation(0, 0);
            return;
        }
        pushPageState();
        Game.app.menuPanel.setLocation(Game.margin, LayoutMetrics.headerHeight);
    }

    /**
     * Keeps the page start across the flip: loadPageData seeks to savedPage, so the seek
     * afterwards is what keeps the reader's place.
     */
    private void toggleOrientation() {
        int pageStart = book.getPageStart();
        Game.rotated = !Game.rotated;
        computeLayout();
        loadPageData();
        book.seekTo(pageStart);
        midlet.menuPanel.setPosition(book.topLine);
        render();
        repaint();
    }

    /**
     * Worked example for a 240x320 screen with margin 4 and header and footer of 20: portrait
     * gives viewHeight 240-8-8=224 and viewWidth 320-40=280; rotated gives viewHeight 320-20-8=292
     * and viewWidth 240. In both cases imageOffset is then taken from viewWidth.
     */
    private void computeLayout() {
        if (Game.rotated) {
            viewHeight = Game.screenHeight - LayoutMetrics.footerHeight - 4 - 4;
            viewWidth = Game.screenWidth;
        } else {
            viewHeight = Game.screenWidth - 2 * Game.margin - 4 - 4;
            viewWidth = Game.screenHeight - LayoutMetrics.headerHeight - LayoutMetrics.footerHeight;
        }
        viewWidth -= imageOffset;
        if (Game.rotated) {
            contentY = 0;
            contentX = 6;
        } else {
            contentY = LayoutMetrics.headerHeight;
            contentX = Game.margin + 4 + 2;
        }
    }

    /**
     * Draws the soft key labels for the current mode and returns the width they take, which render
     * uses to decide whether the full page counter fits.
     */
    private int drawStatus(Graphics graphics) {
        int statusWidth;
        if (inMenu) {
            statusWidth = midlet.layoutMetrics.drawSoftKeys(graphics, (byte) 5, (byte) 0, (byte) 3);
        } else if (dialogOpen) {
            statusWidth = midlet.layoutMetrics.drawSoftKeys(graphics, (byte) 1, (byte) 0, (byte) 2);
        } else {
            statusWidth = midlet.layoutMetrics.drawSoftKeys(graphics, (byte) 4, (byte) 0, (byte) 3);
        }
        return statusWidth;
    }

    /**
     * In rotated mode the page is drawn on a new image of swapped size and then rotated, so the
     * book and the panel always draw upright; the soft keys, counter and playback bar go onto the
     * final buffer.
     */
    public final void render() {
        if (Game.rotated) {
            Game.buffer = null;
            Game.buffer = Image.createImage(Game.screenHeight, Game.screenWidth);
        }
        Graphics graphics = Game.buffer.getGraphics();
        midlet.background.drawBackground(graphics, Game.rotated);
        midlet.menuPanel.paint(graphics);

        book.setGraphics(graphics);
        book.setOrigin(contentX, contentY);
        book.draw();

        // Rotating replaces Game.buffer, so the graphics context is fetched again before anything
        // more is drawn.
        if (Game.rotated) {
            Game.buffer = ImageUtil.rotate(Game.buffer);
            graphics = Game.buffer.getGraphics();
        }
        // Title choice: the page's stored title once goToPage has set the marker, then title 3 for
        // a reader opened for a jump, else title 1; rotated mode draws no title.
        if (!Game.rotated) {
            if (showMarker) {
                midlet.layoutMetrics.drawTitle(graphics, markerData);
            } else if (fromJump) {
                midlet.layoutMetrics.drawTitle(graphics, 3);
            } else {
                midlet.layoutMetrics.drawTitle(graphics, 1);
            }
        }
        int statusWidth = drawStatus(graphics);
        // The counter appears only when the range has more than one page; for example, firstPage
        // 1, lastPage 10 and currentPage 3 shows 3/10.
        if (firstPage != lastPage) {
            String string;
            // Falls back to the bare page number when "n/total" does not fit
            if (statusWidth + midlet.glyphFont.measureText(string = new StringBuffer().append(lastPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString()) + midlet.layoutMetrics.getArrowWidth() > Game.screenWidth) {
                string = new StringBuffer().append(currentPage - firstPage + 1).toString();
            } else {
                string = new StringBuffer().append(currentPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString();
            }
            int x = midlet.glyphFont.measureText(string) + 2 * 2;

            // The arrow flags follow the position: the first flag is false on the first page, the
            // second is false on the last page, and both are true in between.
            if (currentPage == firstPage) {
                midlet.layoutMetrics.drawArrows(graphics, false, true, x);
            } else if (currentPage == lastPage) {
                midlet.layoutMetrics.drawArrows(graphics, true, false, x);
            } else {
                midlet.layoutMetrics.drawArrows(graphics, true, true, x);
            }
            int left = (Game.screenWidth - midlet.glyphFont.measureText(string)) / 2;
            // Centres the text vertically in the footer; with a footer of 20 and a character
            // height of 12, top is the screen height minus 16.
            int top = Game.screenHeight - (LayoutMetrics.footerHeight - midlet.glyphFont.getCharHeight()) / 2 - midlet.glyphFont.getCharHeight();
            if (Game.plainText) {
                midlet.glyphFont.drawText(graphics, string, left, top, (byte) 1, (byte) 0);
            } else {
                midlet.glyphFont.drawText(graphics, string, left, top, (byte) 1, (byte) 2);
            }
        }
        Graphics barGraphics = Game.buffer.getGraphics();
        // The playback bar is drawn last so it sits over the page. In rotated mode it is rotated
        // too and centred vertically at the left edge; otherwise it is centred horizontally just
        // above the footer.
        if (imageVisible) {
            if (Game.rotated) {
                barGraphics.drawImage(ImageUtil.rotate(playbackView.getBuffer()), 0, (Game.screenHeight - LayoutMetrics.footerHeight - playbackView.getTotalWidth()) / 2, 0);
            } else {
                barGraphics.drawImage(playbackView.getBuffer(), (Game.screenWidth - playbackView.getTotalWidth()) / 2, Game.screenHeight - LayoutMetrics.footerHeight - playbackView.getCellHeight(), 0);
            }
        }
    }

    /**
     * Stops any playing image first, and returns whether the page changed; nothing moves at
     * firstPage.
     */
    public final boolean prevPage() {
        boolean moved = false;
        if (imageVisible) {
            playbackView.stopPlayback();
        }
        if (currentPage > firstPage) {
            --currentPage;
            moved = true;
            goToPage();
        }
        // A pending auto-turn is rescheduled so that the full interval starts again from this
        // turn.
        if (autoTurnPending) {
            autoTurnPending = false;
            autoTurnTask.cancel();
            autoTurnTask = null;
            startAutoTurn();
        }
        return moved;
    }

    /**
     * Works like prevPage, bounded by lastPage instead.
     */
    public final boolean nextPage() {
        boolean moved = false;
        if (imageVisible) {
            playbackView.stopPlayback();
        }
        if (currentPage < lastPage) {
            ++currentPage;
            moved = true;
            goToPage();
        }
        if (autoTurnPending) {
            autoTurnPending = false;
            autoTurnTask.cancel();
            autoTurnTask = null;
            startAutoTurn();
        }
        return moved;
    }

    /**
     * Resolves the page id, decides whether an image is used and its offset, then lays out and
     * loads; computeLayout has to come after imageOffset is known.
     */
    private void goToPage() {
        book.clearHighlights();
        if (hasLayout) {
            // With layout, returnCanvas must be a PageIndex; its selected row follows the page
            // number (row = page - 1), and the page id is the first value of that row.
            PageIndex index = (PageIndex) returnCanvas;
            index.selected = (short) (currentPage - 1);
            currentPageId = index.entries[index.selected][0];
        } else {
            currentPageId = currentPage;
        }
        imageVisible = ImageUtil.hasImage(currentPageId);
        if (imageVisible) {
            imageOffset = playbackView.loadFile(currentPageId);
        } else {
            imageOffset = 0;
        }
        computeLayout();
        loadPageData();
        if (loading) {
            midlet.loadingScreen.advance();
        }
        // For a jump, the title and render are left to the caller, which renders once the number
        // dialog is confirmed.
        if (!fromJump) {
            showMarker = true;
            markerData = midlet.pageStore.getTitle(currentPageId);
            render();
        }
        repaint();
    }

    /**
     * Scrolls one screen back within the current page's text, keeping the panel in step; does
     * nothing at the top.
     */
    private void stepBack() {
        if (book.topLine != 0) {
            book.previousPage();
            midlet.menuPanel.stepBack();
            render();
            repaint();
        }
    }

    /**
     * Returns false when the book is already on its last screen, so callers can tell that nothing
     * moved.
     */
    public final boolean stepForward() {
        if (!book.lastPage) {
            book.nextPage();
            midlet.menuPanel.stepForward();
            render();
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the menu is open; the page id is stored in Game.lastPageId only for
     * normal reading, not for a reader opened for a jump.
     */
    private void exitReader() {
        if (!inMenu) {
            menu.stopScroll();
            if (!fromJump) {
                Game.lastPageId = currentPageId;
            }
            book.clearHighlights();
            cancelAutoTurn();
            midlet.showScreen(returnCanvas);
        }
    }

    /**
     * Handles keys in order of state: ignored while loading, then the open menu, then an open
     * dialog, then the number and star/hash shortcuts, then the playback view, and last navigation
     * and soft keys.
     */
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        if (inMenu) {
            switch (keyCode) {
                // These codes close the menu and resume any auto-turn it paused.
                case -22:
                case -11:
                case -7:
                    inMenu = false;
                    menu.stopScroll();
                    restartAutoTurn();
                    render();
                    repaint();
                    break;
                case -21:
                case -6:
                case -5:
                    // The selected row is read before the menu is reset, then mapped through
                    // menuKeys to an action.
                    int selectedItemIndex = menu.getSelectedIndex();
                    menu.stopScroll();
                    menu.reset();
                    inMenu = false;
                    int actionKey = menuKeys[selectedItemIndex];
                    switch (actionKey) {
                        case 0:
                            reloadPage();
                            restartAutoTurn();
                            return;
                        case 1:
                            toggleOrientation();
                            restartAutoTurn();
                            return;
                        // Action 2 replaces the menu with the two-row openBookmarkMenu submenu,
                        // whose rows lead to the line and page number dialogs.
                        case 2:
                            inMenu = true;
                            render();
                            openBookmarkMenu();
                            refreshMenu();
                            repaint();
                            return;
                        // Action 3 replaces the menu with a two-row submenu for actions 9 and 10,
                        // the chapter list and notes screens.
                        case 3:
                            inMenu = true;
                            render();
                            menuKeys = new byte[2];
                            menuKeys[0] = 9;
                            menuKeys[1] = 10;
                            byte[][] items = new byte[2][];
                            byte[][] texts = getMenuTexts();
                            for (int i = 0; i < 2; ++i) {
                                items[i] = texts[menuKeys[i]];
                            }
                            menu.setBackgroundColor(ItemListView.colorSelected);
                            menu.setBorderColor(ItemListView.colorBackground);
                            menu.showCheckable(this, 2, false);
                            menu.setItemData(items);
                            refreshMenu();
                            repaint();
                            return;
                        case 4:
                            openSettings();
                            return;
                        case 5:
                        case 6:
                            toggleAutoTurn();
                            return;
                        case 7:
                            pickPage = false;
                            openPageNumberInput();
                            return;
                        case 8:
                            pickPage = true;
                            openPageNumberInput();
                            return;
                        case 9:
                            openChapterList();
                            return;
                        case 10:
                            openNotes();
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                    menu.moveNext();
                    drawMenu();
                    repaint();
                    break;
                case -1:
                    menu.movePrevious();
                    drawMenu();
                    repaint();
                    break;
                default:
                    break;
            }
            return;
        }
        if (dialogOpen) {
            switch (dialogType) {
                case -21:
                case -6:
                case -5:
                    closeDialog();
                    repaint();
                    return;
                case 2: // Page number input dialog
                    switch (keyCode) {
                        case -22:
                        case -7:
                            textInput.deactivate();
                            textInput.setText("", textInput.activeField);
                            closeDialog();
                            // A reader opened for a jump is left completely when the number entry
                            // is cancelled.
                            if (fromJump) {
                                exitReader();
                                return;
                            } else {
                                render();
                            }
                            break;
                        case -21:
                        case -6:
                        case -5:
                            {
                                // The entered text is cleared in either case; an empty entry keeps
                                // the dialog open.
                                final String selectedString = textInput.texts[textInput.activeField];
                                textInput.setText("", textInput.activeField);
                                if (selectedString.length() > 0) {
                                    textInput.deactivate();
                                    closeDialog();
                                    if (pickPage) {
                                        // Page entries go through goToPage; because goToPage skips
                                        // rendering for a jump, render is called here before
                                        // fromJump is cleared.
                                        currentPage = (short) Integer.parseInt(selectedString);
                                        goToPage();
                                        if (fromJump) {
                                            render();
                                        }
                                        fromJump = false;
                                        if (imageVisible) {
                                            imageOffset = playbackView.loadFile(currentPageId);
                                        } else {
                                            imageOffset = 0;
                                        }
                                    } else {
                                        // Line entries are one-based on screen and zero-based in
                                        // the book; the panel follows only when scrollTo reports a
                                        // move.
                                        final int n = Integer.parseInt(selectedString) - 1;
                                        if (book.scrollTo(n)) {
                                            midlet.menuPanel.setPosition(n);
                                        }
                                        render();
                                    }
                                    repaint();
                                    return;
                                }
                                return;
                            }
                        default:
                            {
                                // The text input applies the key first, and the resulting text is
                                // then checked against the allowed maximum; for example, with 120
                                // pages an entry of 150 is replaced by 120.
                                textInput.handleKey(keyCode);
                                final int selectedInputIdx = textInput.activeField;
                                final String currentInputStr = textInput.texts[selectedInputIdx];
                                if (currentInputStr.length() > 0) {
                                    final int parsedVal = Integer.parseInt(currentInputStr);
                                    switch (selectedInputIdx) {
                                        case 0:
                                            short maxPages;
                                            if (pickPage) {
                                                maxPages = (short) (lastPage - firstPage + 1);
                                            } else {
                                                maxPages = (short) book.lineCount;
                                            }
                                            // Clamp the entry to the highest allowed number, clear a zero
                                            if (parsedVal > maxPages) {
                                                textInput.setText(Integer.toString(maxPages), selectedInputIdx);
                                                break;
                                            }
                                            if (parsedVal == 0) {
                                                textInput.setText("", selectedInputIdx);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                    }
                    repaint();
                    return;
                case 4: // Info dialog
                case 5: // Warning dialog
                    switch (keyCode) {
                        case -21:
                        case -6:
                        case -5:
                            closeDialog();
                            repaint();
                            // Closing an info or warning dialog also passes the confirm code to
                            // the playback view.
                            playbackView.handleKey(-5);
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // Key codes from hash up to 9 act only when no image is shown or stopPlayback returns
        // false; otherwise the press is used up by stopping playback.
        if (keyCode >= 35 && keyCode <= 57) {
            if (!imageVisible || !playbackView.stopPlayback()) {
                inMenu = false;
                switch (keyCode) {
                    case 35:
                        toggleOrientation();
                        break;
                    case 42:
                        reloadPage();
                        break;
                    case 48:
                        openSettings();
                        break;
                    case 49:
                        // Keys 1 and 3 scroll the book backward and forward; the panel and the
                        // screen update only when the book reports that it moved.
                        if (book.scrollBackward()) {
                            if (book.topLine > 0) {
                                midlet.menuPanel.setPosition(book.topLine);
                                render();
                                repaint();
                            } else {
                                midlet.menuPanel.setPosition(0);
                                render();
                                repaint();
                            }
                        }
                        break;
                    case 50:
                        toggleAutoTurn();
                        break;
                    case 51:
                        if (book.scrollForward()) {
                            midlet.menuPanel.setPosition(book.topLine);
                            render();
                            repaint();
                        }
                        break;
                    case 54:
                        if (!hasLayout) {
                            inMenu = true;
                            openBookmarkMenu();
                            refreshMenu();
                            repaint();
                        }
                        break;
                    case 55:
                        openChapterList();
                        break;
                    case 56:
                        openNotes();
                        break;
                    default:
                        break;
                }
            }
        }

        // On an image page the playback view gets the key next; if it handles the key, navigation
        // is skipped.
        if (imageVisible && playbackView.handleKey(keyCode)) {
            return;
        }

        switch (keyCode) {
            case -22:
            case -7:
                exitReader();
                break;
            case -21:
            case -6:
            case -5:
                {
                    // Opening the menu pauses auto-turn: autoTurning keeps whether it was running,
                    // for restartAutoTurn, and the task is cancelled.
                    if (!inMenu) {
                        autoTurning = autoTurnPending;
                        cancelAutoTurn();
                        autoTurnPending = false;
                        inMenu = true;
                        int numMenuItems;
                        // The rows depend on the mode: with layout the actions are 0, 1, 7, 3, 4;
                        // otherwise 0, 1, then 5 or 6 (6 while auto-turning), 2, 3, 4.
                        if (hasLayout) {
                            numMenuItems = 5;
                        } else {
                            numMenuItems = 6;
                        }
                        menuKeys = new byte[numMenuItems];
                        int itemCounter = 0;
                        menuKeys[itemCounter++] = 0;
                        menuKeys[itemCounter++] = 1;

                        if (hasLayout) {
                            menuKeys[itemCounter++] = 7;
                        } else {
                            if (autoTurning) {
                                menuKeys[itemCounter++] = 6;
                            } else {
                                menuKeys[itemCounter++] = 5;
                            }
                            menuKeys[itemCounter++] = 2;
                        }
                        menuKeys[itemCounter++] = 3;
                        menuKeys[itemCounter++] = 4;

                        byte[][] menuItems = new byte[numMenuItems][];
                        byte[][] menuTextData = getMenuTexts();
                        for (int i = 0; i < numMenuItems; ++i) {
                            menuItems[i] = menuTextData[menuKeys[i]];
                        }
                        menu.setBackgroundColor(ItemListView.colorSelected);
                        menu.setBorderColor(ItemListView.colorBackground);
                        menu.showCheckable(this, numMenuItems, false);
                        menu.setItemData(menuItems);
                        refreshMenu();
                        repaint();
                    }
                    return;
                }
            // Directional keys swap meaning with orientation: in portrait these two turn pages and
            // the next two scroll the screen, and in rotated mode it is the other way round.
            case -4:
                {
                    if (Game.rotated) {
                        stepBack();
                    } else {
                        nextPage();
                    }
                    return;
                }
            case -3:
                {
                    if (Game.rotated) {
                        stepForward();
                    } else {
                        prevPage();
                    }
                    return;
                }
            case -2:
                {
                    if (Game.rotated) {
                        nextPage();
                    } else {
                        stepForward();
                    }
                    return;
                }
            case -1:
                {
                    if (Game.rotated) {
                        prevPage();
                    } else {
                        stepBack();
                    }
                    return;
                }
            default:
                break;
        }
    }

    private void cancelAutoTurn() {
        if (autoTurnTask != null) {
            autoTurnTask.cancel();
            autoTurnTask = null;
        }
    }

    /**
     * Schedules repeating turns every autoTurnDelay tenths of a second; for example, 30 gives a
     * first delay and a period of 3000 ms.
     */
    private void startAutoTurn() {
        autoTurnTask = new AutoTurnTask(this, (byte) 0);
        timer.schedule(autoTurnTask, Game.autoTurnDelay * 100, Game.autoTurnDelay * 100);
    }

    /**
     * A held key repeats the same action, so holding a direction keeps turning or scrolling.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Only records state; the page is loaded on the next paint through the loading task. Page ids
     * equal page numbers here, and savedPage 0 starts at the top.
     */
    final void openReader(int startPage, int endPage, Canvas startupCanvas) {
        loading = true;
        hasLayout = false;
        fromJump = false;
        pickPage = false;
        this.currentPage = startPage;
        this.lastPage = endPage;
        this.firstPage = 1;
        this.returnCanvas = startupCanvas;
        currentPageId = startPage;
        savedPage = 0;

        imageVisible = ImageUtil.hasImage(currentPageId);
    }

    /**
     * Fills the menu with two rows mapped to actions 7 and 8, the line-number and page-number
     * dialogs.
     */
    private void openBookmarkMenu() {
        menuKeys = new byte[2];
        menuKeys[0] = 7;
        menuKeys[1] = 8;
        final byte[][] menuItems = new byte[2][];
        final byte[][] menuTextData = getMenuTexts();
        for (int i = 0; i < 2; ++i) {
            menuItems[i] = menuTextData[menuKeys[i]];
        }
        menu.setBackgroundColor(ItemListView.colorSelected);
        menu.setBorderColor(ItemListView.colorBackground);
        menu.showCheckable(this, 2, false);
        menu.setItemData(menuItems);
    }

    /**
     * One row per menu action key 0..10. The captions are placeholders: each row is its action's
     * number in glyph codes.
     */
    private static byte[][] getMenuTexts() {
        byte[][] rows = new byte[11][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = ImageUtil.numberToBytes(i + 1, Game.nativeText);
        }
        return rows;
    }

    /**
     * Every press goes to the input handler first; pointerReleased and pointerDragged later read
     * the resulting action from it.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {
        midlet.inputHandler.pressed(pointerX, pointerY);
        // The hit test uses strict bounds from the field's top-left corner and the size computed
        // by openDialog.
        int left = textInput.getFieldX(1);
        int top = textInput.getFieldY(1);
        if (dialogType == 2 && pointerX > left && pointerY > top && pointerX < left + dialogWidth && pointerY < top + dialogHeight) {
            // A tap on the page number field toggles the on-screen keypad
            keypadVisible = !keypadVisible;
            keypad.attach((byte) 1, this);
            keypad.setSelectedRow(1);
            keypad.setSelectedColumn(1);
            repaint();
        }
    }

    /**
     * Ignored when the input handler marks the gesture as consumed. Actions 31, 32 and 33 replay
     * soft keys through keyPressed; 20, and 10 in rotated mode, go on to menu or playback tap
     * handling; any other action skips it.
     */
    protected final void pointerReleased(int pointerX, int pointerY) {
        InputHandler touch = Game.app.inputHandler;
        if (touch.consumed) {
            return;
        }
        midlet.inputHandler.released(pointerX, pointerY);
        byte action = midlet.inputHandler.getAction();
        handled: {
            switch (action) {
                case 10:
                    if (Game.rotated) {
                        break;
                    }
                    break handled;
                case 20:
                    break;
                case 31:
                    keyPressed(-6);
                    break handled;
                case 32:
                    keyPressed(-5);
                    break handled;
                case 33:
                    keyPressed(-7);
                    break handled;
                default:
                    break handled;
            }
            if (inMenu) {
                int selectedItemIndex = menu.getSelectedIndex();
                int hitIndex;
                // A tap on the row that is already selected activates it like a confirm key; a tap
                // on another row only redraws the menu.
                if ((hitIndex = menu.indexAt(pointerX, pointerY)) != -1) {
                    if (hitIndex == selectedItemIndex) {
                        keyPressed(-5);
                    } else {
                        drawMenu();
                        repaint();
                    }
                }
            } else if (!dialogOpen && imageVisible) {
                playbackView.handlePointer(pointerX, pointerY);
            }
        }
        short keyCode;
        // Keypad taps become key presses for the page-number input: codes 301 and 302 are ignored,
        // and DELETE becomes -8.
        if (keypadVisible && (keyCode = keypad.keyAt(pointerX, pointerY)) != ButtonPainter.NONE) {
            if (keyCode != 301 && keyCode != 302) {
                if (keyCode == ButtonPainter.DELETE) {
                    keyPressed(-8);
                    return;
                }
                keyPressed(keyCode);
            }
            return;
        }
    }

    /**
     * Drag actions 21 to 24 replay the four directional key codes, so swipes turn or scroll
     * exactly as keys do in the current orientation.
     */
    protected final void pointerDragged(int pointerX, int pointerY) {
        midlet.inputHandler.dragged(pointerX, pointerY);
        byte action = midlet.inputHandler.getAction();
        switch (action) {
            case 21:
                keyPressed(-1);
                break;
            case 22:
                keyPressed(-4);
                break;
            case 23:
                keyPressed(-2);
                break;
            case 24:
                keyPressed(-3);
                break;
            default:
                break;
        }
    }

    /**
     * Completes a load. goToPage runs while loading is still set, so it advances the loading
     * screen; the flags are then cleared so paint shows the buffer, and a reader opened for a jump
     * gets the page-number dialog.
     */
    static void resumeReader(ReaderCanvas reader) {
        reader.midlet.loadingScreen.advance();
        reader.keypadVisible = false;
        reader.playbackView.resetSelection();
        reader.goToPage();
        // On touch devices the shared keypad is attached here, with its selection on the first
        // cell.
        if (InputHandler.touchEnabled) {
            reader.keypad = reader.midlet.buttonPainter;
            reader.keypad.attach((byte) 1, reader);
            reader.keypad.setSelectedRow(0);
            reader.keypad.setSelectedColumn(0);
        }
        reader.redrawing = false;
        reader.loading = false;
        if (reader.fromJump) {
            reader.openPageNumberInput();
        }
        reader.repaint();
    }

    /**
     * Static accessors that let other classes in the package reach the book, the playback view and
     * the auto-turn toggle.
     */
    static Book getBook(ReaderCanvas reader) { return reader.book; }
    static PlaybackView getPlaybackView(ReaderCanvas reader) { return reader.playbackView; }
    static void toggleAutoTurnFor(ReaderCanvas reader) { reader.toggleAutoTurn(); }
}
