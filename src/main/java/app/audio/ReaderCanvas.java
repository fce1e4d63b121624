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
    private ButtonPainter popupMenu;
    private PlaybackView inputHandler;
    private boolean loading = true;
    private boolean inMenu = false;
    private boolean redrawing = false;
    private Canvas returnCanvas;
    private boolean popupVisible = false;
    private short iconX;
    private short iconY;
    private boolean dialogOpen = false;
    private byte dialogType;
    private int dialogHeight;
    private int dialogWidth;
    private int viewWidth;
    private int viewHeight;
    private int savedPage;
    private int lastPage;
    private int firstPage;
    private int currentPage;
    private int currentPageId;
    boolean fromJump;
    boolean hasLayout;
    byte[][] pageData;
    private byte[] menuKeys;
    private AutoTurnTask autoTurnTask;
    private boolean autoTurning = false;
    private boolean autoTurnPending = false;
    private Timer timer;

    public boolean imageVisible = false;
    private int imageOffset;
    boolean landscape = true;
    private int contentX;
    private int contentY;
    private boolean showMarker = false;
    private byte[] markerData;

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
        inputHandler = new PlaybackView(this);
    }

    protected final void sizeChanged(int width, int height) {
        if (midlet.getCurrentScreen() == this && width == Game.screenHeight && height == Game.screenWidth && !loading) {
            if (inMenu) {
                inMenu = false;
                menu.stopScroll();
            }
            redrawing = true;
            midlet.background.resize(width, height, this, 2);
            Game.rotated = true;
            if (imageVisible) {
                imageOffset = inputHandler.getLayoutHeight();
            } else {
                imageOffset = 0;
            }
            toggleOrientation();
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

    public final void paint(Graphics graphics) {
        if (redrawing) {
            midlet.loadingScreen.paint(graphics);
            return;
        }
        if (loading == true) {
            ReaderCanvas reader = this;
            redrawing = true;
            reader.midlet.loadingScreen.start(reader, 3);
            final LoadTask loadTask = new LoadTask(reader);
            // Runs the loading task on its own thread, so the indicator paints while it loads
            new Thread(loadTask).start();
            return;
        }
        graphics.drawImage(Game.buffer, 0, 0, 0);
        if (menu.isScrolling()) {
            menu.paint(graphics);
        }
        if (dialogOpen) {
            if (dialogType != 2) {
                dialog.paint(graphics);
            }
            if (dialogType == 2) {
                textInput.paint(graphics);
                if (InputHandler.touchEnabled) {
                    graphics.drawImage(Game.keypadIcon, iconX, iconY, 0);
                    if (popupVisible) {
                        popupMenu.paint(graphics);
                    }
                }
            }
        }
    }

    private void closeDialog() {
        dialog.hide();
        dialogOpen = false;
        dialogType = 0;
        popupVisible = false;
    }

    private void openDialog(byte type, byte[] params) {
        this.dialogOpen = true;
        this.dialogType = type;
        switch (type) {
            case 2: // Page number input
                int digits = landscape
                        ? Integer.toString((int) (lastPage - firstPage + 1)).length()
                        : Integer.toString((int) book.pageCount).length();
                String padding = "";
                for (int i = 0; i < digits + 2; ++i) {
                    padding = padding + "8";
                }
                this.dialogHeight = midlet.glyphFont.getCharHeight() + 10;
                this.dialogWidth = midlet.glyphFont.measureText(padding) + 10;
                if (InputHandler.touchEnabled) {
                    this.dialogWidth += Game.keypadIcon.getWidth();
                }
                short inputY = (short) (dialogHeight + Game.screenHeight / 2 + 10);
                this.dialog.clear();
                this.dialog.setLineHeight(dialogHeight);
                this.dialog.show(this, params, (byte) 0, (byte) 3);
                this.textInput.setField(1, (Game.screenWidth - dialogWidth) / 2, inputY, dialogWidth, dialogHeight, digits);
                if (InputHandler.touchEnabled) {
                    this.iconX = (short) ((short) (Game.screenWidth - dialogWidth) / 2 + dialogWidth - Game.keypadIcon.getWidth() - 1);
                    this.iconY = (short) (inputY + (dialogHeight - Game.keypadIcon.getHeight()) / 2);
                }
                render();
                MessageDialog messageDialog = this.dialog;
                ImageUtil imageUtil = Game.app.imageUtil;
                messageDialog.paint(Game.buffer.getGraphics());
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

    private void restartAutoTurn() {
        if (autoTurning) {
            autoTurnPending = true;
            startAutoTurn();
        }
    }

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

    private void openSettings() {
        loading = true;
        saveCurrentPage();
        MainCanvas mainCanvas = new MainCanvas(this);
        midlet.showScreen(mainCanvas);
    }

    private void openPageNumberInput() {
        byte[] combinedData;
        if (landscape) {
            byte[] prefixData = {};
            ImageUtil imageUtil = midlet.imageUtil;
            byte[] numberData = ImageUtil.numberToBytes((int) (lastPage - firstPage + 1), true);
            combinedData = new byte[prefixData.length + numberData.length];
            System.arraycopy(prefixData, 0, combinedData, 0, prefixData.length);
            System.arraycopy(numberData, 0, combinedData, prefixData.length, numberData.length);
        } else {
            byte[] prefixData = {};
            ImageUtil imageUtil = midlet.imageUtil;
            byte[] numberData = ImageUtil.numberToBytes(book.pageCount, true);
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

    private void drawMenu() {
        ImageUtil imageUtil = Game.app.imageUtil;
        Graphics graphics = Game.buffer.getGraphics();
        this.menu.paintContents(graphics);
    }

    private void refreshMenu() {
        ImageUtil imageUtil = Game.app.imageUtil;
        Graphics graphics = Game.buffer.getGraphics();
        drawMenu();
        drawStatus(graphics);
    }

    private void pushPageState() {
        Game.app.menuPanel.setMode(MenuPanel.pageMode);
        MenuPanel menuPanel = Game.app.menuPanel;
        MenuPanel.reset();
        Game.app.menuPanel.setSize(4, viewWidth);
        Game.app.menuPanel.setRange(book.pageCount, book.linesPerPage, book.lineHeight);
        Game.app.menuPanel.setPosition(book.topLine);
    }

    private void reloadPage() {
        int pageStart = book.getPageStart();
        book.nextVariant();
        loadPageData();
        book.seekTo(pageStart);
        midlet.menuPanel.setPosition(book.topLine);
        render();
        repaint();
    }

    private void loadPageData() {
        book.setMaxWidth(viewHeight);
        book.setAvailableHeight(viewWidth);
        ReaderCanvas self = this;
        byte[] pageBytes = midlet.pageStore.getPage(self.currentPageId);
        self.book.setText(pageBytes);
        if (hasLayout) {
            ReaderCanvas alias = this;
            byte[] layoutBytes = book.getText();
            final Decoder decoder = new Decoder();
            decoder.setText(layoutBytes, layoutBytes.length);
            InputHandler2 store = alias.midlet.pageStore;
            int pageId = alias.currentPageId;
            boolean flag = false;
            if (!Game.forwardBytes) {
                if (!Game.forwardBytes) {
                }
            } else {
                flag = true;
            }
            // Each search pattern is fed as stored or reversed, and every match is highlighted
            for (int page = 0; page < alias.pageData.length; ++page) {
                if (flag) {
                    decoder.setPattern(alias.pageData[page]);
                } else {
                    byte[] reversedData;
                    final byte[] reversedCopy = reversedData = new byte[(alias.pageData[page]).length];
                    int n = 0;
                    int length = reversedData.length;
                    while (length > 0) {
                        reversedCopy[n] = alias.pageData[page][length - 1];
                        --length;
                        ++n;
                    }
                    decoder.setPattern(reversedCopy);
                }
                decoder.rewind();
                int[] span;
                while ((span = decoder.nextMatch())[0] != -1) {
                    alias.book.addHighlight(span[0], span[1]);
                }
            }
            book.refresh();
            savedPage = book.getFirstHighlight();
            book.seekTo(savedPage);
        } else {
            book.reflow();
            book.seekTo(savedPage);
        }
        midlet.menuPanel.setPosition(book.topLine);
        refreshScreen();
    }

    private void saveCurrentPage() {
        savedPage = book.getPageStart();
        book.clearHighlights();
    }

    public final void refreshScreen() {
        if (Game.rotated) {
            pushPageState();
            Game.app.menuPanel.setLocation(0, 0);
            return;
        }
        pushPageState();
        Game.app.menuPanel.setLocation(Game.margin, LayoutMetrics.headerHeight);
    }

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

    public final void render() {
        if (Game.rotated) {
            Game.buffer = null;
            Game.buffer = Image.createImage(Game.screenHeight, Game.screenWidth);
        }
        ImageUtil imageUtil = Game.app.imageUtil;
        Graphics graphics = Game.buffer.getGraphics();
        midlet.background.drawBackground(graphics, Game.rotated);
        midlet.menuPanel.paint(graphics);

        book.setGraphics(graphics);
        book.setOrigin(contentX, contentY);
        book.draw();

        if (Game.rotated) {
            ImageUtil imageUtil2 = midlet.imageUtil;
            Game.buffer = ImageUtil.rotate(Game.buffer);
            ImageUtil imageUtil3 = Game.app.imageUtil;
            graphics = Game.buffer.getGraphics();
        }
        final Graphics graphics2 = graphics;
        ReaderCanvas self = this;
        if (!Game.rotated) {
            if (self.showMarker) {
                self.midlet.layoutMetrics.drawTitle(graphics2, self.markerData);
            } else if (self.fromJump) {
                self.midlet.layoutMetrics.drawTitle(graphics2, 3);
            } else {
                self.midlet.layoutMetrics.drawTitle(graphics2, 1);
            }
        }
        int statusWidth = drawStatus(graphics);
        final Graphics graphics3 = graphics;
        ReaderCanvas alias = this;
        if (alias.firstPage != alias.lastPage) {
            String string;
            // Falls back to the bare page number when "n/total" does not fit
            if (statusWidth + alias.midlet.glyphFont.measureText(string = new StringBuffer().append(alias.lastPage - alias.firstPage + 1).append("/").append(alias.lastPage - alias.firstPage + 1).toString()) + alias.midlet.layoutMetrics.getArrowWidth() > Game.screenWidth) {
                string = new StringBuffer().append(alias.currentPage - alias.firstPage + 1).toString();
            } else {
                string = new StringBuffer().append(alias.currentPage - alias.firstPage + 1).append("/").append(alias.lastPage - alias.firstPage + 1).toString();
            }
            int x = alias.midlet.glyphFont.measureText(string) + 2 * 2;

            if (alias.currentPage == alias.firstPage) {
                alias.midlet.layoutMetrics.drawArrows(graphics3, false, true, x);
            } else if (alias.currentPage == alias.lastPage) {
                alias.midlet.layoutMetrics.drawArrows(graphics3, true, false, x);
            } else {
                alias.midlet.layoutMetrics.drawArrows(graphics3, true, true, x);
            }
            int left = (Game.screenWidth - alias.midlet.glyphFont.measureText(string)) / 2;
            int top = Game.screenHeight - (LayoutMetrics.footerHeight - alias.midlet.glyphFont.getCharHeight()) / 2 - alias.midlet.glyphFont.getCharHeight();
            if (Game.plainText) {
                alias.midlet.glyphFont.drawText(graphics3, string, left, top, (byte) 1, (byte) 0);
            } else {
                alias.midlet.glyphFont.drawText(graphics3, string, left, top, (byte) 1, (byte) 2);
            }
        }
        ReaderCanvas alias2 = this;
        ImageUtil imageUtil4 = Game.app.imageUtil;
        Graphics graphics4 = Game.buffer.getGraphics();
        if (alias2.imageVisible) {
            if (Game.rotated) {
                ImageUtil imageUtil5 = alias2.midlet.imageUtil;
                graphics4.drawImage(ImageUtil.rotate(alias2.inputHandler.getBuffer()), 0, (Game.screenHeight - LayoutMetrics.footerHeight - alias2.inputHandler.getTotalWidth()) / 2, 0);
            } else {
                graphics4.drawImage(alias2.inputHandler.getBuffer(), (Game.screenWidth - alias2.inputHandler.getTotalWidth()) / 2, Game.screenHeight - LayoutMetrics.footerHeight - alias2.inputHandler.getCellHeight(), 0);
            }
        }
    }

    public final boolean prevPage() {
        boolean moved = false;
        if (imageVisible) {
            inputHandler.stopPlayback();
        }
        boolean imageVisibleNow = imageVisible;
        if (currentPage > firstPage) {
            --currentPage;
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

    public final boolean nextPage() {
        boolean moved = false;
        if (imageVisible) {
            inputHandler.stopPlayback();
        }
        boolean imageVisibleNow = imageVisible;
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

    private void goToPage() {
        book.clearHighlights();
        if (hasLayout) {
            PageIndex pageIndex = (PageIndex) returnCanvas;
            int pageNo = currentPage;
            PageIndex index = pageIndex;
            pageIndex.selected = (short) (pageNo - 1);
            currentPageId = index.entries[index.selected][0];
        } else {
            currentPageId = currentPage;
        }
        ImageUtil imageUtil = midlet.imageUtil;
        imageVisible = ImageUtil.hasImage(currentPageId);
        if (imageVisible) {
            imageOffset = inputHandler.loadFile(currentPageId);
        } else {
            imageOffset = 0;
        }
        computeLayout();
        loadPageData();
        if (loading) {
            midlet.loadingScreen.advance();
        }
        if (!fromJump) {
            ReaderCanvas self = this;
            showMarker = true;
            self.markerData = self.midlet.pageStore.getTitle(self.currentPageId);
            self.render();
        }
        repaint();
    }

    private void stepBack() {
        if (book.topLine != 0) {
            book.previousPage();
            midlet.menuPanel.stepBack();
            render();
            repaint();
        }
    }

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

    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        if (inMenu) {
            ReaderCanvas self = this;
            switch (keyCode) {
                case -22:
                case -11:
                case -7:
                    self.inMenu = false;
                    self.menu.stopScroll();
                    self.restartAutoTurn();
                    self.render();
                    self.repaint();
                    break;
                case -21:
                case -6:
                case -5:
                    int selectedItemIndex = self.menu.getSelectedIndex();
                    self.menu.stopScroll();
                    self.menu.reset();
                    self.inMenu = false;
                    int actionKey = self.menuKeys[selectedItemIndex];
                    switch (actionKey) {
                        case 0:
                            self.reloadPage();
                            self.restartAutoTurn();
                            return;
                        case 1:
                            self.toggleOrientation();
                            self.restartAutoTurn();
                            return;
                        case 2:
                            self.inMenu = true;
                            self.render();
                            self.openBookmarkMenu();
                            self.refreshMenu();
                            self.repaint();
                            return;
                        case 3:
                            self.inMenu = true;
                            self.render();
                            ReaderCanvas target = self;
                            self.menuKeys = new byte[2];
                            target.menuKeys[0] = 9;
                            target.menuKeys[1] = 10;
                            byte[][] items = new byte[2][];
                            byte[][] texts = getMenuTexts();
                            for (int i = 0; i < 2; ++i) {
                                items[i] = texts[target.menuKeys[i]];
                            }
                            target.menu.setBackgroundColor(ItemListView.colorSelected);
                            target.menu.setBorderColor(ItemListView.colorBackground);
                            target.menu.showCheckable(target, 2, false);
                            target.menu.setItemData(items);
                            self.refreshMenu();
                            self.repaint();
                            return;
                        case 4:
                            self.openSettings();
                            return;
                        case 5:
                        case 6:
                            self.toggleAutoTurn();
                            return;
                        case 7:
                            self.landscape = false;
                            self.openPageNumberInput();
                            return;
                        case 8:
                            self.landscape = true;
                            self.openPageNumberInput();
                            return;
                        case 9:
                            self.openChapterList();
                            return;
                        case 10:
                            self.openNotes();
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                    self.menu.moveNext();
                    self.drawMenu();
                    self.repaint();
                    break;
                case -1:
                    self.menu.movePrevious();
                    self.drawMenu();
                    self.repaint();
                    break;
                default:
                    break;
            }
            return;
        }
        if (dialogOpen) {
            ReaderCanvas self = this;
            switch (dialogType) {
                case -21:
                case -6:
                case -5:
                    self.closeDialog();
                    self.repaint();
                    return;
                case 2: // Page number input dialog
                    switch (keyCode) {
                        case -22:
                        case -7:
                            self.textInput.deactivate();
                            self.textInput.setText("", self.textInput.activeField);
                            self.closeDialog();
                            if (self.fromJump) {
                                self.exitReader();
                                return;
                            } else {
                                self.render();
                            }
                            break;
                        case -21:
                        case -6:
                        case -5:
                            {
                                TextInput input = self.textInput;
                                final String selectedString = input.texts[input.activeField];
                                self.textInput.setText("", self.textInput.activeField);
                                if (selectedString.length() > 0) {
                                    self.textInput.deactivate();
                                    self.closeDialog();
                                    if (self.landscape) {
                                        self.currentPage = (short) Integer.parseInt(selectedString);
                                        self.goToPage();
                                        if (self.fromJump) {
                                            self.render();
                                        }
                                        self.fromJump = false;
                                        if (self.imageVisible) {
                                            self.imageOffset = self.inputHandler.loadFile(self.currentPageId);
                                        } else {
                                            self.imageOffset = 0;
                                        }
                                    } else {
                                        final int n = Integer.parseInt(selectedString) - 1;
                                        ReaderCanvas alias = self;
                                        if (self.book.scrollTo(n)) {
                                            alias.midlet.menuPanel.setPosition(n);
                                        }
                                        alias.render();
                                    }
                                    self.repaint();
                                    return;
                                }
                                return;
                            }
                        default:
                            {
                                self.textInput.handleKey(keyCode);
                                final int selectedInputIdx = self.textInput.activeField;
                                ReaderCanvas alias = self;
                                final String currentInputStr = self.textInput.texts[selectedInputIdx];
                                if (currentInputStr.length() > 0) {
                                    final int parsedVal = Integer.parseInt(currentInputStr);
                                    switch (selectedInputIdx) {
                                        case 0:
                                            short maxPages;
                                            if (alias.landscape) {
                                                maxPages = (short) (alias.lastPage - alias.firstPage + 1);
                                            } else {
                                                maxPages = (short) alias.book.pageCount;
                                            }
                                            // Clamp the entry to the highest allowed number, clear a zero
                                            if (parsedVal > maxPages) {
                                                alias.textInput.setText(Integer.toString(maxPages), selectedInputIdx);
                                                break;
                                            }
                                            if (parsedVal == 0) {
                                                alias.textInput.setText("", selectedInputIdx);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                    }
                    self.repaint();
                    return;
                case 4: // Info dialog
                case 5: // Warning dialog
                    switch (keyCode) {
                        case -21:
                        case -6:
                        case -5:
                            self.closeDialog();
                            self.repaint();
                            self.inputHandler.handleKey(-5);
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
        if (keyCode >= 35 && keyCode <= 57) {
            ReaderCanvas self = this;
            if (!imageVisible || !self.inputHandler.stopPlayback()) {
                self.inMenu = false;
                switch (keyCode) {
                    case 35:
                        self.toggleOrientation();
                        break;
                    case 42:
                        self.reloadPage();
                        break;
                    case 48:
                        self.openSettings();
                        break;
                    case 49:
                        if (self.book.scrollBackward()) {
                            if (self.book.topLine > 0) {
                                self.midlet.menuPanel.setPosition(self.book.topLine);
                                self.render();
                                self.repaint();
                            } else {
                                self.midlet.menuPanel.setPosition(0);
                                self.render();
                                self.repaint();
                            }
                        }
                        break;
                    case 50:
                        self.toggleAutoTurn();
                        break;
                    case 51:
                        if (self.book.scrollForward()) {
                            self.midlet.menuPanel.setPosition(self.book.topLine);
                            self.render();
                            self.repaint();
                        }
                        break;
                    case 54:
                        if (!self.hasLayout) {
                            self.inMenu = true;
                            self.openBookmarkMenu();
                            self.refreshMenu();
                            self.repaint();
                        }
                        break;
                    case 55:
                        self.openChapterList();
                        break;
                    case 56:
                        self.openNotes();
                        break;
                    default:
                        break;
                }
            }
        }

        if (imageVisible && inputHandler.handleKey(keyCode)) {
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
                    ReaderCanvas self = this;
                    if (!self.inMenu) {
                        self.autoTurning = self.autoTurnPending;
                        self.cancelAutoTurn();
                        self.autoTurnPending = false;
                        self.inMenu = true;
                        ReaderCanvas alias = self;
                        int numMenuItems;
                        if (alias.hasLayout) {
                            numMenuItems = 5;
                        } else {
                            numMenuItems = 6;
                        }
                        alias.menuKeys = new byte[numMenuItems];
                        int itemCounter = 0;
                        alias.menuKeys[itemCounter++] = 0;
                        alias.menuKeys[itemCounter++] = 1;

                        if (alias.hasLayout) {
                            alias.menuKeys[itemCounter++] = 7;
                        } else {
                            if (alias.autoTurning) {
                                alias.menuKeys[itemCounter++] = 6;
                            } else {
                                alias.menuKeys[itemCounter++] = 5;
                            }
                            alias.menuKeys[itemCounter++] = 2;
                        }
                        alias.menuKeys[itemCounter++] = 3;
                        alias.menuKeys[itemCounter++] = 4;

                        byte[][] menuItems = new byte[numMenuItems][];
                        byte[][] menuTextData = getMenuTexts();
                        for (int i = 0; i < numMenuItems; ++i) {
                            menuItems[i] = menuTextData[alias.menuKeys[i]];
                        }
                        alias.menu.setBackgroundColor(ItemListView.colorSelected);
                        alias.menu.setBorderColor(ItemListView.colorBackground);
                        alias.menu.showCheckable(alias, numMenuItems, false);
                        alias.menu.setItemData(menuItems);
                        self.refreshMenu();
                        self.repaint();
                    }
                    return;
                }
            case -4:
                {
                    ReaderCanvas self = this;
                    if (Game.rotated) {
                        self.stepBack();
                    } else {
                        self.nextPage();
                    }
                    return;
                }
            case -3:
                {
                    ReaderCanvas self = this;
                    if (Game.rotated) {
                        self.stepForward();
                    } else {
                        self.prevPage();
                    }
                    return;
                }
            case -2:
                {
                    ReaderCanvas self = this;
                    if (Game.rotated) {
                        self.nextPage();
                    } else {
                        self.stepForward();
                    }
                    return;
                }
            case -1:
                {
                    ReaderCanvas self = this;
                    if (Game.rotated) {
                        self.prevPage();
                    } else {
                        self.stepBack();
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

    private void startAutoTurn() {
        autoTurnTask = new AutoTurnTask(this, (byte) 0);
        timer.schedule(autoTurnTask, Game.autoTurnDelay * 100, Game.autoTurnDelay * 100);
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final void openReader(int startPage, int endPage, Canvas startupCanvas) {
        loading = true;
        hasLayout = false;
        fromJump = false;
        landscape = false;
        this.currentPage = startPage;
        this.lastPage = endPage;
        this.firstPage = 1;
        this.returnCanvas = startupCanvas;
        currentPageId = startPage;
        savedPage = 0;

        ImageUtil imageUtil = midlet.imageUtil;
        imageVisible = ImageUtil.hasImage(currentPageId);
    }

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

    protected final void pointerPressed(int pointerX, int pointerY) {
        midlet.inputHandler.pressed(pointerX, pointerY);
        int left = textInput.getFieldX(1);
        int top = textInput.getFieldY(1);
        if (dialogType == 2 && pointerX > left && pointerY > top && pointerX < left + dialogWidth && pointerY < top + dialogHeight) {
            // A tap on the page number field toggles the on-screen keypad
            popupVisible = !popupVisible;
            popupMenu.attach((byte) 1, this);
            popupMenu.setSelectedRow(1);
            popupMenu.setSelectedColumn(1);
            repaint();
        }
    }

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
                if ((hitIndex = menu.indexAt(pointerX, pointerY)) != -1) {
                    if (hitIndex == selectedItemIndex) {
                        keyPressed(-5);
                    } else {
                        drawMenu();
                        repaint();
                    }
                }
            } else if (!dialogOpen && imageVisible) {
                inputHandler.handlePointer(pointerX, pointerY);
            }
        }
        short keyCode;
        if (popupVisible && (keyCode = popupMenu.keyAt(pointerX, pointerY)) != 300) {
            if (keyCode != 301 && keyCode != 302) {
                short pressedKey = keyCode;
                ReaderCanvas self = this;
                if (pressedKey == 314) {
                    self.keyPressed(-8);
                    return;
                }
                self.keyPressed(pressedKey);
            }
            return;
        }
    }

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

    static void resumeReader(ReaderCanvas reader) {
        ReaderCanvas alias = reader;
        reader.midlet.loadingScreen.advance();
        alias.popupVisible = false;
        alias.inputHandler.resetSelection();
        alias.goToPage();
        if (InputHandler.touchEnabled) {
            alias.popupMenu = alias.midlet.buttonPainter;
            alias.popupMenu.attach((byte) 1, alias);
            alias.popupMenu.setSelectedRow(0);
            alias.popupMenu.setSelectedColumn(0);
        }
        alias.redrawing = false;
        alias.loading = false;
        if (alias.fromJump) {
            alias.openPageNumberInput();
        }
        alias.repaint();
    }

    static Book getBook(ReaderCanvas reader) { return reader.book; }
    static PlaybackView getInputHandler(ReaderCanvas reader) { return reader.inputHandler; }
    static void toggleAutoTurnFor(ReaderCanvas reader) { reader.toggleAutoTurn(); }
}
