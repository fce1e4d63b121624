/*
 * Lays out, paints and navigates a framed vertical list of text rows, marking the position either
 * with the shared MenuPanel scroll bar (set up by show) or with bullet markers (set up by showAt,
 * showSized and showCheckable). A show method fixes the geometry and pre-draws the highlight bar;
 * setItemData or setItemCodes then supplies the rows and works out how many fit. paintContents
 * draws the visible window and, when the selected row is too wide, starts a ScrollTask on the
 * shared Timer whose frames paint redraws. moveNext, movePrevious, setSelectedIndex and indexAt
 * update selectedIndex, topIndex and cursorOffset together, the cursor being the selected row's
 * position inside the window. Code rows join template parts, formatted numbers and a page title
 * taken from a small most-recently-used cache.
 */
package app.audio;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable, touch-friendly list helper with optional marquee scrolling,
 * check marks and chevron indicators.
 *
 * <p>The view can render either string-template rows or raw byte rows, keeps
 * track of selection and scroll offsets, and either drives the shared scroll
 * bar or draws bullet markers when it is in grid mode.</p>
 */
public final class ItemListView {
    public static int colorBackground = 0xA8C969;

    public static int colorSelected = 0xC2E486;

    public static int colorCursor = 0x9DD577;

    /**
     * The application's shared panel; it is configured and painted only while hasScrollBar is set.
     */
    private MenuPanel scrollBar;

    /**
     * Runs the marquee ScrollTask: 1000 ms before the first frame on a fresh start, 10 ms on
     * restore, then every 100 ms.
     */
    private Timer timer;

    private TextRenderer textRenderer;

    private ScrollTask scrollTask;

    private Canvas canvas;

    /**
     * Pre-rendered highlight bar, innerWidth by rowHeight, drawn behind the selected row before
     * its text.
     */
    private Image rowBuffer = null;

    private Image bulletImage = null;

    /**
     * Frame fill colour, also baked into the end strips of rowBuffer; -1 means no frame is drawn.
     */
    private int backgroundColor = -1;

    private int borderColor = -1;

    /**
     * Text area origin; the painted frame extends 4 px beyond contentX, contentY, contentWidth and
     * contentHeight on each side.
     */
    private short contentX;

    private short contentY;

    private short contentWidth;

    private short contentHeight;

    /**
     * Half the width of the arrow image, whose two halves form the left and right caps of the row
     * bar; text is inset by this on each side.
     */
    private short osdHalfWidth;

    /**
     * Width of rowBuffer and the base of the text clip: contentWidth less 8, less bulletOffsetX
     * with a scroll bar or in grid mode, less 2 * checkMarkGap when checkable.
     */
    private short innerWidth;

    /**
     * Height of one row, taken from the frame image in buildRowBuffer; it must be non-zero because
     * it is a divisor in layout, computeLayout and indexAt.
     */
    private short rowHeight;

    /**
     * Width reserved left of the rows (4 px for the scroll bar) or, in grid mode, the horizontal
     * step between bottom bullet markers.
     */
    private byte bulletOffsetX = 4;

    /**
     * Zero with the scroll bar; in grid mode the vertical step between side markers and the height
     * of the band kept below the rows for the bottom markers.
     */
    private byte bulletOffsetY = 0;

    private int itemCount = 0;

    private int topIndex = 0;

    private int visibleCount = 0;

    /**
     * Row of the selection inside the visible window, so the highlight bar is drawn at contentY +
     * cursorOffset * rowHeight.
     */
    private int cursorOffset = 0;

    private int selectedIndex = 0;

    /**
     * In grid mode, how many items form one group: each group gets one bottom marker, and each
     * item in a group gets one side marker.
     */
    private byte columnsPerPage = 0;

    private byte columnCount = 0;

    /**
     * Sum of all template part lengths; setTemplate keeps it current so row buffers can be sized
     * in a single pass.
     */
    private short templateLength = 0;

    /**
     * Rows as raw bytes; setItemData and setItemCodes each null the other field, so at most one of
     * itemData and itemCodes is in use.
     */
    private byte[][] itemData = null;

    private int[][] itemCodes = null;

    /**
     * Template for code rows: every part except the last is followed by one number from the row's
     * codes, and the last part by a page title.
     */
    private byte[][] templateParts = null;

    private boolean marqueeEnabled = true;

    private boolean hasScrollBar = false;

    private boolean gridMode = false;

    /**
     * Marquee text, width and offset kept by saveScrollState while the task is stopped; a null
     * text means nothing is waiting for restoreScrollState.
     */
    private byte[] savedTaskState = null;

    private int savedCounter = 0;

    private int savedPhase = 0;

    private Image chevronImage = null;

    private boolean hasChevrons = false;

    /**
     * Per-row chevron data; only index 2 of each row is read, to pick which half of the chevron
     * image is shown.
     */
    private int[][] chevronFlags = null;

    /**
     * Half the chevron image width, reserved from the text area on the chevron side; zero whenever
     * rows are replaced.
     */
    private short chevronOffset = 0;

    /**
     * Up to 20 page titles with their ids, most recently used first, so redrawing code rows does
     * not fetch a title again from the page store.
     */
    private PageEntry[] pageCache;

    private short cacheSize;

    /**
     * One flag per row, read only when checkable; setItemData allocates it, setItemCodes leaves it
     * as it was.
     */
    private boolean[] checkedStates;

    private Image arrowImage;

    private Image frameImage;

    private boolean checkable = true;

    /**
     * Space kept on each side of the check mark; the mark is drawn half a gap to the right of
     * rowBuffer.
     */
    private byte checkMarkGap = 10;

    private Image checkImage;

    /**
     * Creates a list view wired to the current UI resources and scrollbar.
     */
    public ItemListView() {
        this.textRenderer = Game.app.textRenderer;
        this.scrollBar = Game.app.menuPanel;
        this.timer = new Timer();
        this.pageCache = new PageEntry[20];
        this.cacheSize = 0;
        // Device type 2 loads images from a different directory than every other type;
        // buildRowBuffer loads the same images again on each layout.
        this.bulletImage = (Game.deviceType == 2) ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.blt")
                : Game.app.imageUtil
                        .loadImage("/mth.th/mth.cn/mth.s/mth.blt");
        this.arrowImage = (Game.deviceType == 2) ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.osd")
                : Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.s/mth.osd");
        // Needed before any layout because the text inset depends on it.
        this.osdHalfWidth = (short) (this.arrowImage.getWidth() / 2);
        this.frameImage = Game.deviceType == 2 ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.oct") : Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.s/mth.oct");
        this.chevronImage = (Game.deviceType == 2) ? Game.app.imageUtil.loadImage(
                "/mth.th/mth.cn/mth.b/mth.cat") : Game.app.imageUtil.loadImage(
                "/mth.th/mth.cn/mth.s/mth.cat");
    }

    /**
     * Turning the scroll bar on also resets the bullet steps to scroll-bar values and leaves grid
     * mode; turning it off clears only the flag.
     */
    private void setScrollBarVisible(boolean visible) {
        this.hasScrollBar = visible;
        if (visible) {
            this.bulletOffsetX = 4;
            this.bulletOffsetY = 0;
            this.gridMode = false;
        }
    }

    /**
     * The steps come from the bullet image: its full width plus 4 horizontally and half its height
     * plus 4 vertically, because the image holds two marker states stacked vertically.
     */
    private void setGridMode(boolean grid) {
        this.gridMode = grid;
        if (grid) {
            this.bulletOffsetX = (byte) (this.bulletImage.getWidth() + 4);
            this.bulletOffsetY = (byte) ((this.bulletImage.getHeight() / 2) + 4);
            this.hasScrollBar = false;
        }
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }

    /**
     * Scroll-bar layout with a fixed 4 px left inset; canvas, geometry and row bar are set, and
     * all rows are cleared, so rows must be supplied afterwards.
     */
    public final void show(Canvas canvas, short y, short width,
            short visibleHeight) {
        this.checkable = false;
        this.canvas = canvas;
        // The mode must be chosen before buildRowBuffer, since innerWidth subtracts bulletOffsetX
        // only when hasScrollBar or gridMode is set.
        setScrollBarVisible(true);
        setGridMode(false);
        this.contentX = 4;
        this.contentY = (short) (y + 4);
        this.contentWidth = (short) (width - 8);
        this.contentHeight = (short) (visibleHeight - (8 + this.bulletOffsetY));
        buildRowBuffer();
        // Clears any rows, so setItemData or setItemCodes must follow before painting.
        clearItems();
        this.scrollBar.setMode(MenuPanel.listMode);
        MenuPanel.reset();
        this.scrollBar.setLocation(this.contentX, this.contentY);
        this.scrollBar.setSize(this.bulletOffsetX, this.contentHeight);
        // A first estimate from the full height; computeLayout recomputes it from contentHeight
        // once rows arrive, for example 200 / 20 = 10 here, then 192 / 20 = 9 after the 8 px
        // padding.
        this.visibleCount = (short) (visibleHeight / this.rowHeight);
    }

    /**
     * Grid layout with a caller-given width, using the full area between header and footer less 10
     * px.
     */
    public final void showAt(Canvas canvas, int rowCount, short contentWidth) {
        this.checkable = false;
        this.canvas = canvas;
        this.contentWidth = contentWidth;
        layout(Game.screenHeight - (LayoutMetrics.headerHeight + LayoutMetrics.footerHeight + 10), rowCount);
    }

    /**
     * Grid layout with a caller-given height; for example, on a 240 px screen with a non-zero
     * device type the width is 240 * 7 / 9 = 186.
     */
    public final void showSized(Canvas canvas, int rowCount, int visibleHeight) {
        this.checkable = false;
        this.canvas = canvas;
        this.contentWidth = (short) ((Game.deviceType != 0) ? ((Game.screenWidth * 7) / 9)
                : (Game.screenWidth - (Game.margin << 1)));
        layout(visibleHeight, rowCount);
    }

    /**
     * The flag has to be set before layout, because buildRowBuffer loads the check image and
     * narrows innerWidth only when checkable is true.
     */
    public final void showCheckable(Canvas canvas, int rowCount, boolean isCheckable) {
        this.checkable = isCheckable;
        this.canvas = canvas;
        this.contentWidth = (short) ((Game.deviceType != 0) ? ((Game.screenWidth * 7) / 9)
                : (Game.screenWidth - (Game.margin << 1)));
        layout(Game.screenHeight - (LayoutMetrics.headerHeight + LayoutMetrics.footerHeight + 10), rowCount);
    }

    /**
     * Centres the frame horizontally, switches to grid mode, sizes the height to the row count up
     * to visibleHeight, and centres it vertically below the header.
     */
    private void layout(int visibleHeight, int rowCount) {
        this.contentX = (short) ((Game.screenWidth - this.contentWidth) / 2);
        this.contentX += 4;
        this.contentWidth -= 8;
        setScrollBarVisible(false);
        // Grid mode is set before buildRowBuffer so innerWidth already excludes the bullet column.
        setGridMode(true);
        short verticalPadding = (short) (8 + this.bulletOffsetY);
        buildRowBuffer();
        // Each row is sized with 5 px spare; for example, rowHeight 20, bullet height 10
        // (bulletOffsetY 9) and 4 rows give 4 * 25 + 17 = 117, well under a visibleHeight of 250.
        int adjustedRowHeight = this.rowHeight + 5;
        this.contentHeight = (short) ((rowCount * adjustedRowHeight) + verticalPadding > visibleHeight ? visibleHeight
                : ((rowCount * adjustedRowHeight) + verticalPadding));
        // Continuing the example: (250 - 117) / 2 = 66, plus headerHeight, 5 and the 4 px inset;
        // the padding is then removed, leaving contentHeight 100 and visibleCount 5, which
        // computeLayout later caps at the item count.
        this.contentY = (short) (((short) ((visibleHeight - this.contentHeight) / 2))
                + LayoutMetrics.headerHeight + 5);
        this.contentY += 4;
        this.contentHeight -= verticalPadding;
        clearItems();
        this.visibleCount = this.contentHeight / this.rowHeight;
    }

    /**
     * Sets the template split used when rendering composite rows.
     */
    public final void setTemplate(byte[][] parts) {
        this.templateParts = parts;
        this.templateLength = 0;
        // Every part must be non-null; a null array or part fails here with a
        // NullPointerException.
        for (int index = 0; index < this.templateParts.length; ++index) {
            this.templateLength += this.templateParts[index].length;
        }
    }

    /**
     * Switches the view to numeric item codes and resets transient state.
     */
    public final void setItemCodes(int[][] codes) {
        // Switches to code rows; the marquee is stopped because its text belongs to the old rows,
        // and the item and visible counts are recomputed.
        this.itemCodes = codes;
        this.itemData = null;
        stopScroll();
        computeLayout();
        updateScrollBar();
        // Chevrons are cleared with the rows, so setChevronFlags must be called after this.
        this.hasChevrons = false;
        this.chevronOffset = 0;
    }

    /**
     * Stores selection flags for checkable list mode.
     */
    public final void setCheckedStates(boolean[] checked) {
        // The array is used as given; when checkable it needs at least as many entries as there
        // are rows, because paintContents indexes it by row.
        this.checkedStates = null;
        this.checkedStates = checked;
    }

    /**
     * Supplies chevron indicators for rows and derives the chevron width.
     */
    public final void setChevronFlags(int[][] flags) {
        // Must follow setItemData or setItemCodes, which clear these settings; each row's array
        // needs at least 3 entries.
        this.hasChevrons = true;
        this.chevronFlags = flags;
        this.chevronOffset = (short) (this.chevronImage.getWidth() / 2);
    }

    /**
     * Replaces the backing row data and resets transient state.
     */
    public final void setItemData(byte[][] data) {
        // data must be non-null; an empty array leaves the item count at zero, so paintContents
        // then draws nothing and returns false.
        this.itemData = data;
        this.itemCodes = null;
        // Checkable lists start with every row unchecked and a fresh array sized to the new rows.
        if (this.checkable) {
            this.checkedStates = null;
            this.checkedStates = new boolean[data.length];
            for (int index = 0; index < data.length; index++) {
                this.checkedStates[index] = false;
            }
        } else {
            this.checkedStates = null;
        }
        stopScroll();
        computeLayout();
        updateScrollBar();
        // Replacing rows drops any chevrons; setChevronFlags must be called again afterwards.
        this.hasChevrons = false;
        this.chevronOffset = 0;
    }

    public final boolean isScrolling() {
        return this.scrollTask != null;
    }

    /**
     * Paints the current marquee frame of the selected row, if a marquee is running.
     */
    public final void paint(Graphics g) {
        if (this.scrollTask == null) {
            return;
        }
        // Top of the cursor row plus half the height difference, which centres rowBuffer in the
        // row.
        int sourceY = (this.contentY + (((this.cursorOffset * this.rowHeight) + ((this.rowHeight - this.rowBuffer
                .getHeight()) / 2))));
        int sx = this.contentX + 4;
        int bx = (this.hasScrollBar || this.gridMode) ? sx + this.bulletOffsetX
                : sx;
        // For left-to-right or native text, chevrons sit on the right, so the clip starts after
        // the left cap; otherwise it is moved right past the chevron area.
        if (Game.leftToRight || Game.nativeText) {
            g.clipRect(
                    bx + this.osdHalfWidth,
                    this.contentY,
                    this.innerWidth - (this.osdHalfWidth << 1)
                            - this.chevronOffset, this.contentHeight);
            g.drawImage(this.rowBuffer, bx, sourceY, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            g.clipRect(
                    bx + this.osdHalfWidth + this.chevronOffset,
                    this.contentY,
                    this.innerWidth - (this.osdHalfWidth << 1)
                            - this.chevronOffset, this.contentHeight);
            g.drawImage(this.rowBuffer, bx, sourceY
                    + ((this.rowHeight - this.rowBuffer.getHeight()) / 2), Graphics.TOP
                    | Graphics.LEFT);
        }
        this.textRenderer.setGraphics(g);
        this.textRenderer.setWidth(this.innerWidth - 2 * this.osdHalfWidth
                - this.chevronOffset);
        this.textRenderer.setText(ScrollTask.textOf(this.scrollTask));
        if (Game.leftToRight || Game.nativeText) {
            TextRenderer.setPosition(
                    bx + this.osdHalfWidth + ScrollTask.offsetOf(this.scrollTask),
                    sourceY
                            + ((this.rowHeight - this.textRenderer.textHeight) / 2));
        } else {
            TextRenderer.setPosition(
                    bx + this.osdHalfWidth + this.chevronOffset
                            + ScrollTask.offsetOf(this.scrollTask),
                    sourceY
                            + ((this.rowHeight - this.textRenderer.textHeight) / 2));
        }
        this.textRenderer.draw();
        // The clip is restored to the full screen so later drawing is not cut to the list area.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Paints the frame, the rows with their check marks, the chevrons and
     * either the scroll bar or the grid markers.
     */
    public final boolean paintContents(Graphics g) {
        // Returns false when there are no rows, so the caller can tell that nothing was painted.
        int itemTotal = (this.itemData != null) ? this.itemData.length : 0;
        int templateTotal = (this.itemCodes != null) ? this.itemCodes.length
                : 0;
        if (itemTotal == 0 && templateTotal == 0)
            return false;
        if (this.backgroundColor != -1) {
            int frameX = this.contentX - 4;
            int frameY = this.contentY - 4;
            int frameWidth = this.contentWidth + 8;
            // The frame height is capped when it would not fit between header and footer; for
            // example, with a 320 px screen, 30 px header and footer, a 270 px frame becomes 320 -
            // 70 = 250.
            int frameHeight = this.contentHeight + this.bulletOffsetY + 8 > Game.screenHeight
                    - (LayoutMetrics.headerHeight + LayoutMetrics.footerHeight) ? Game.screenHeight - (LayoutMetrics.headerHeight
                    + LayoutMetrics.footerHeight + 10)
                    : this.contentHeight + this.bulletOffsetY + 8;
            g.setColor(this.backgroundColor);
            g.fillRoundRect(frameX, frameY, frameWidth, frameHeight, 10, 10);
            if (this.borderColor != -1) {
                g.setColor(this.borderColor);
                g.setStrokeStyle(0);
                g.drawRoundRect(frameX + 2, frameY + 2, frameWidth - 5, frameHeight - 5, 8, 8);
            }
        }
        int sx = this.contentX + 4;
        int bx = (this.hasScrollBar || this.gridMode) ? sx + this.bulletOffsetX
                : sx;
        // The highlight bar is drawn before any text so the selected row's text lands on top of
        // it.
        g.drawImage(
                this.rowBuffer,
                bx,
                this.contentY
                        + (((this.cursorOffset * this.rowHeight) + ((this.rowHeight - this.rowBuffer
                                .getHeight()) / 2))), Graphics.TOP
                        | Graphics.LEFT);
        this.textRenderer.setGraphics(g);
        this.textRenderer.setWidth(this.innerWidth - 2 * this.osdHalfWidth
                - this.chevronOffset);
        this.textRenderer.setMode(1);
        // A running marquee is cancelled on each full repaint and restarted below if the selected
        // row is still too wide, so it starts again from offset 0.
        stopScroll();
        if (Game.leftToRight || Game.nativeText) {
            g.clipRect(
                    bx + this.osdHalfWidth,
                    this.contentY,
                    this.innerWidth - (this.osdHalfWidth << 1)
                            - this.chevronOffset, this.contentHeight);
        } else {
            g.clipRect(
                    bx + this.osdHalfWidth + this.chevronOffset,
                    this.contentY,
                    this.innerWidth - (this.osdHalfWidth << 1)
                            - this.chevronOffset, this.contentHeight);
        }
        int rowIndex = this.topIndex;
        // Draws only the window from topIndex; topIndex + visibleCount must not exceed the row
        // count, or the array access fails.
        while (rowIndex < this.topIndex + this.visibleCount) {
            byte[] rowBytes;
            if (this.itemData == null) {
                int[] template = this.itemCodes[rowIndex];
                // Most-recently-used cache of page texts, keyed by the row's last code.
                byte[] pageBytes = null;
                // On a hit, entries ahead of the match move down one slot and the match goes to
                // slot 0; for example, ids [A, B, C] with a hit on C become [C, A, B].
                for (int i = 0; i < this.cacheSize; ++i) {
                    if (this.pageCache[i].id != template[template.length - 1])
                        continue;
                    byte[] hitData = this.pageCache[i].data;
                    int hitId = this.pageCache[i].id;
                    for (int j = i; j > 0; --j) {
                        this.pageCache[j].data = this.pageCache[j - 1].data;
                        this.pageCache[j].id = this.pageCache[j - 1].id;
                    }
                    this.pageCache[0].data = hitData;
                    this.pageCache[0].id = hitId;
                    pageBytes = this.pageCache[0].data;
                    break;
                }
                if (pageBytes == null) {
                    // On a miss, the title is fetched with the row's last code cast to short, and
                    // every entry moves down one slot; once 20 are held, the oldest drops off the
                    // end.
                    pageBytes = Game.app.pageStore
                            .getTitle((short) template[template.length - 1]);
                    int pageId = template[template.length - 1];
                    ++this.cacheSize;
                    if (this.cacheSize > 20) {
                        this.cacheSize = 20;
                    }
                    for (int slot = this.cacheSize - 1; slot > 0; --slot) {
                        this.pageCache[slot] = new PageEntry();
                        this.pageCache[slot].data = this.pageCache[slot - 1].data;
                        this.pageCache[slot].id = this.pageCache[slot - 1].id;
                    }
                    this.pageCache[0] = new PageEntry();
                    this.pageCache[0].data = pageBytes;
                    this.pageCache[0].id = pageId;
                }
                int numberLength = 0;
                // Counts the decimal digits of the leading codes, one per template part except the
                // last, to size the joined row.
                for (int i = 0; i < this.templateParts.length - 1; ++i) {
                    numberLength += Integer.toString(template[i]).length();
                }
                byte[] templated = new byte[numberLength
                        + this.templateLength + pageBytes.length];
                int position = 0;
                // Builds, for example, parts "Ch " and " - " with codes {12, 345} into "Ch 12 - "
                // followed by the title of page 345.
                for (int row = 0; row < this.templateParts.length - 1; ++row) {
                    byte[] numberBytes = ImageUtil.numberToBytes(template[row],
                            Game.nativeText);
                    int templateLen = this.templateParts[row].length;
                    int numberLen = numberBytes.length;
                    System.arraycopy(this.templateParts[row], 0, templated,
                            position, templateLen);
                    System.arraycopy(numberBytes, 0, templated, position
                            + templateLen, numberLen);
                    position += templateLen + numberLen;
                }
                System.arraycopy(this.templateParts[this.templateParts.length - 1],
                        0,
                        templated,
                        position,
                        this.templateParts[this.templateParts.length - 1].length);
                position += this.templateParts[this.templateParts.length - 1].length;
                System.arraycopy(pageBytes, 0, templated, position,
                        pageBytes.length);
                rowBytes = templated;
            } else {
                // In the other text direction a copy is taken, because ByteFilter.apply below is
                // handed the array itself; the stored row is left as supplied.
                if (Game.leftToRight || Game.nativeText) {
                    rowBytes = this.itemData[rowIndex];
                } else {
                    rowBytes = new byte[this.itemData[rowIndex].length];
                    System.arraycopy(this.itemData[rowIndex], 0,
                            rowBytes, 0,
                            this.itemData[rowIndex].length);
                }
            }
            // Measured before any filtering; this width decides whether the selected row needs a
            // marquee.
            short textWidth = ImageUtil.measureBytes(rowBytes, 0,
                    rowBytes.length);
            if (rowIndex == this.selectedIndex) {
                if (!Game.leftToRight && !Game.nativeText) {
                    ByteFilter.apply(rowBytes);
                }
                this.textRenderer.setText(rowBytes);
                // A marquee starts only when the text is wider than the text area, which is
                // innerWidth minus both caps and any chevron width.
                if (this.marqueeEnabled
                        && textWidth > this.innerWidth - (this.osdHalfWidth << 1)
                                - this.chevronOffset) {
                    startScroll();
                    ScrollTask.setText(this.scrollTask, rowBytes);
                    ScrollTask.setOffset(this.scrollTask, 0);
                    ScrollTask.setTextWidth(this.scrollTask, textWidth);
                    // The new task starts after 1 s and then steps every 100 ms.
                    this.timer.schedule(this.scrollTask, 1000, 100);
                }
            } else {
                if (!Game.leftToRight && !Game.nativeText) {
                    ByteFilter.apply(rowBytes);
                }
                this.textRenderer.setText(rowBytes);
            }
            // Each row's text is centred vertically in its slot, at contentY + (rowIndex -
            // topIndex) * rowHeight.
            if (Game.leftToRight || Game.nativeText) {
                TextRenderer.setPosition(this.osdHalfWidth + bx, this.contentY
                        + ((rowIndex - this.topIndex) * this.rowHeight)
                        + ((this.rowHeight - this.textRenderer.textHeight) / 2));
            } else {
                TextRenderer.setPosition(this.osdHalfWidth + bx
                        + this.chevronOffset, this.contentY
                        + ((rowIndex - this.topIndex) * this.rowHeight)
                        + ((this.rowHeight - this.textRenderer.textHeight) / 2));
            }
            this.textRenderer.draw();
            // The check image stacks two states, each half its height; clipping to one half-height
            // cell and shifting the image up by half a height shows the lower state for checked
            // rows.
            if (this.checkable) {
                ImageUtil.resetClip(g);
                g.clipRect(bx + this.rowBuffer.getWidth()
                        + this.checkMarkGap / 2, this.contentY
                        + ((rowIndex - this.topIndex) * this.rowHeight)
                        + ((this.rowHeight - this.checkImage.getHeight() / 2) / 2),
                        this.checkImage.getWidth(),
                        this.checkImage.getHeight() / 2);
                if (this.checkedStates[rowIndex]) {
                    g.drawImage(
                            this.checkImage,
                            bx + this.rowBuffer.getWidth()
                                    + this.checkMarkGap / 2,
                            this.contentY
                                    + ((rowIndex - this.topIndex) * this.rowHeight)
                                    + ((this.rowHeight - this.checkImage.getHeight() / 2) / 2)
                                    - this.checkImage.getHeight() / 2,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(
                            this.checkImage,
                            bx + this.rowBuffer.getWidth()
                                    + this.checkMarkGap / 2,
                            this.contentY
                                    + ((rowIndex - this.topIndex) * this.rowHeight)
                                    + ((this.rowHeight - this.checkImage.getHeight() / 2) / 2),
                            Graphics.LEFT | Graphics.TOP);
                }
                // Restores the text clip so the next row's text stays inside the list area.
                ImageUtil.resetClip(g);
                if (Game.leftToRight || Game.nativeText) {
                    g.clipRect(
                            bx + this.osdHalfWidth,
                            this.contentY,
                            this.innerWidth - (this.osdHalfWidth << 1)
                                    - this.chevronOffset, this.contentHeight);
                } else {
                    g.clipRect(
                            bx + this.osdHalfWidth + this.chevronOffset,
                            this.contentY,
                            this.innerWidth - (this.osdHalfWidth << 1)
                                    - this.chevronOffset, this.contentHeight);
                }
            }
            ++rowIndex;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Chevrons and position markers are drawn after the full clip is restored, because they
        // lie outside the text clip.
        if (this.hasChevrons) {
            paintChevrons(g, bx);
        }
        if (this.hasScrollBar) {
            this.scrollBar.paint(g);
        } else if (this.gridMode) {
            paintGrid(g);
        }
        return true;
    }

    /**
     * Paints the per-row chevron indicators for the current scroll window.
     */
    private void paintChevrons(Graphics g, int left) {
        int chevronHeight = this.chevronImage.getHeight();
        if (this.hasChevrons) {
            chevronHeight = this.chevronImage.getHeight();
        }
        int rowIndex = this.topIndex;
        while (rowIndex < this.topIndex + this.visibleCount) {
            if (this.hasChevrons) {
                // With left-to-right text the chevron sits inside the right end of the row bar;
                // otherwise it sits just after the left cap, where paint leaves room for it.
                if (Game.leftToRight) {
                    g.clipRect(
                            left + this.rowBuffer.getWidth() - this.osdHalfWidth
                                    - this.chevronOffset + 5,
                            this.contentY
                                    + ((rowIndex - this.topIndex) * this.rowHeight)
                                    + ((this.rowBuffer.getHeight() - chevronHeight) / 2),
                            this.chevronOffset, chevronHeight);
                    if (this.chevronFlags[rowIndex][2] > 0) {
                        g.drawImage(
                                this.chevronImage,
                                left + this.rowBuffer.getWidth() - this.osdHalfWidth
                                        - this.chevronOffset + 5,
                                this.contentY
                                        + ((rowIndex - this.topIndex) * this.rowHeight)
                                        + ((this.rowBuffer.getHeight() - this.chevronImage
                                                .getHeight()) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(
                                this.chevronImage,
                                left + this.rowBuffer.getWidth() - this.osdHalfWidth
                                        - this.chevronOffset + 5
                                        - this.chevronOffset,
                                this.contentY
                                        + ((rowIndex - this.topIndex) * this.rowHeight)
                                        + ((this.rowBuffer.getHeight() - this.chevronImage
                                                .getHeight()) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.clipRect(
                            left + this.osdHalfWidth,
                            this.contentY
                                    + ((rowIndex - this.topIndex) * this.rowHeight)
                                    + ((this.rowBuffer.getHeight() - chevronHeight) / 2),
                            this.chevronOffset, chevronHeight);
                    if (this.chevronFlags[rowIndex][2] > 0) {
                        g.drawImage(
                                this.chevronImage,
                                left + this.osdHalfWidth,
                                this.contentY
                                        + ((rowIndex - this.topIndex) * this.rowHeight)
                                        + ((this.rowBuffer.getHeight() - this.chevronImage
                                                .getHeight()) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(
                                this.chevronImage,
                                left + this.osdHalfWidth - this.chevronOffset,
                                this.contentY
                                        + ((rowIndex - this.topIndex) * this.rowHeight)
                                        + ((this.rowBuffer.getHeight() - this.chevronImage
                                                .getHeight()) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.clipRect(
                        left + this.rowBuffer.getWidth() - this.osdHalfWidth
                                - this.chevronOffset + 5,
                        this.contentY
                                + ((rowIndex - this.topIndex) * this.rowHeight)
                                + ((this.rowBuffer.getHeight() - chevronHeight) / 2),
                        this.chevronOffset, chevronHeight);
                g.drawImage(
                        null,
                        left + this.rowBuffer.getWidth() - this.osdHalfWidth
                                - this.chevronOffset + 5,
                        this.contentY
                                + ((rowIndex - this.topIndex) * this.rowHeight)
                                + ((this.rowBuffer.getHeight() - chevronHeight) / 2),
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            ++rowIndex;
        }
    }

    /**
     * Paints the optional grid markers when the view is in grid mode.
     */
    private void paintGrid(Graphics g) {
        byte highlightColumn = 0;
        byte highlightRow = 0;
        byte visibleRows = 0;
        if (this.columnsPerPage > 0) {
            // This works out to column = selectedIndex / columnsPerPage and row = selectedIndex %
            // columnsPerPage; for example, 4 per group and selectedIndex 5 give column 1, row 1,
            // and selectedIndex 7 gives column 1, row 3.
            byte itemsInLastRow = (byte) ((this.selectedIndex + 1) % this.columnsPerPage);
            highlightColumn = (byte) (((this.selectedIndex + 1) / this.columnsPerPage) - 1);
            if (itemsInLastRow == 0) {
                itemsInLastRow = this.columnsPerPage;
            } else {
                ++highlightColumn;
            }
            highlightRow = (byte) (itemsInLastRow - 1);
            // The last group may be short; for example, 10 items in groups of 4 with column 2
            // selected show 10 - 8 = 2 side markers.
            visibleRows = (byte) (this.itemCount - highlightColumn
                    * this.columnsPerPage);
            if (visibleRows > this.columnsPerPage) {
                visibleRows = this.columnsPerPage;
            }
        }
        // The bottom markers are centred horizontally and the side markers vertically inside the
        // content area.
        int originX = this.contentX
                + ((this.contentWidth - this.columnCount * this.bulletOffsetX) / 2);
        int originY = this.contentY
                + ((this.contentHeight - visibleRows * this.bulletOffsetY) / 2);
        for (int row = 0; row < visibleRows; ++row) {
            g.clipRect(this.contentX,
                    originY + this.bulletOffsetY * row,
                    this.bulletImage.getWidth(),
                    this.bulletImage.getHeight() / 2);
            if (row == highlightRow) {
                g.drawImage(
                        this.bulletImage,
                        this.contentX,
                        originY + this.bulletOffsetY * row
                                - this.bulletImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.bulletImage,
                        this.contentX,
                        originY + this.bulletOffsetY * row,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
        // Bottom markers sit in the band of height bulletOffsetY that layout keeps below the rows.
        for (int col = 0; col < this.columnCount; ++col) {
            g.clipRect(originX + this.bulletOffsetX * col, this.contentY
                    + this.contentHeight, this.bulletImage.getWidth(),
                    this.bulletImage.getHeight() / 2);
            if (col == highlightColumn) {
                g.drawImage(
                        this.bulletImage,
                        originX + this.bulletOffsetX * col,
                        this.contentY + this.contentHeight
                                - this.bulletImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.bulletImage, originX + this.bulletOffsetX
                        * col, this.contentY + this.contentHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    /**
     * Moves the cursor one row down or wraps to the top of the list.
     */
    public final boolean moveNext() {
        stopScroll();
        // Moving inside the window needs no item-count check, because computeLayout caps
        // visibleCount at itemCount; for example, with 8 items, 5 visible and item 7 selected at
        // cursor 4, the next step wraps to 0.
        if (this.cursorOffset + 1 >= this.visibleCount) {
            if (this.selectedIndex + 1 < this.itemCount) {
                ++this.selectedIndex;
                ++this.topIndex;
                this.scrollBar.stepForward();
            } else {
                reset();
                updateScrollBar();
            }
        } else {
            ++this.selectedIndex;
            ++this.cursorOffset;
        }
        return true;
    }

    /**
     * Toggles the checked flag of the selected row.
     */
    public final boolean toggleChecked() {
        // checkedStates must be non-null, which holds after setItemData in a checkable list.
        this.checkedStates[this.selectedIndex] = !this.checkedStates[this.selectedIndex];
        return true;
    }

    /**
     * Returns the checked flags for checkable list rows.
     */
    public final boolean[] getCheckedStates() {
        return this.checkedStates;
    }

    /**
     * Moves the cursor one row up or wraps to the bottom of the list.
     */
    public final boolean movePrevious() {
        stopScroll();
        if (this.selectedIndex == this.topIndex) {
            if (this.selectedIndex != 0) {
                --this.selectedIndex;
                --this.topIndex;
                this.scrollBar.stepBack();
            } else {
                // For example, 8 items with 5 visible give cursor 4, selection 7 and top 3.
                this.cursorOffset = this.visibleCount - 1;
                this.selectedIndex = this.itemCount - 1;
                this.topIndex = this.selectedIndex - this.cursorOffset;
                syncCursorOffset();
                updateScrollBar();
            }
        } else {
            --this.selectedIndex;
            --this.cursorOffset;
        }
        return true;
    }

    /**
     * The window is clamped so it never runs past the end; for example, with 10 items and 4
     * visible, index 8 gives top 6 and cursor 2, while index 3 gives top 3 and cursor 0.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.topIndex = (index > this.itemCount - this.visibleCount) ? this.itemCount
                - this.visibleCount
                : index;
        syncCursorOffset();
        if (this.hasScrollBar) {
            this.scrollBar.setPosition(this.selectedIndex);
        }
    }

    /**
     * Returns the frame rectangle as x, y, width and height, without the screen-height cap that
     * paintContents applies.
     */
    public final short[] getBounds() {
        return new short[] { (short) (this.contentX - 4),
                (short) (this.contentY - 4),
                (short) (this.contentWidth + 8),
                (short) (this.contentHeight + this.bulletOffsetY + 8) };
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Leaves topIndex and cursorOffset alone; call syncCursorOffset afterwards to move the
     * highlight.
     */
    public final void setSelectedIndexOnly(int index) {
        this.selectedIndex = index;
    }

    public final byte[] getItemData(int index) {
        return this.itemData[index];
    }

    public final int getTopIndex() {
        return this.topIndex;
    }

    /**
     * Like setSelectedIndexOnly, this does not update cursorOffset or the scroll bar.
     */
    public final void setTopIndex(int index) {
        this.topIndex = index;
    }

    public final void setMarquee(boolean enable) {
        this.marqueeEnabled = enable;
    }

    public final void syncCursorOffset() {
        this.cursorOffset = this.selectedIndex - this.topIndex;
    }

    public final void reset() {
        this.cursorOffset = 0;
        this.topIndex = 0;
        this.selectedIndex = 0;
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    /**
     * visibleCount stays zero until computeLayout runs through setItemData or setItemCodes.
     */
    private void clearItems() {
        this.itemCount = 0;
        this.topIndex = 0;
        this.visibleCount = 0;
        this.cursorOffset = 0;
        this.selectedIndex = 0;
        this.itemData = null;
        this.itemCodes = null;
    }

    /**
     * Reloads the images, fixes rowHeight and innerWidth, and paints the row bar once: a tiled
     * frame, end strips in backgroundColor, and the left and right halves of the arrow image as
     * caps.
     */
    private void buildRowBuffer() {
        if (this.checkable) {
            this.checkImage = Game.deviceType == 2 ? Game.app.imageUtil.loadImage(Game.themePath
                    + "mth.b/mth.ch") : Game.app.imageUtil.loadImage(Game.themePath
                    + "mth.s/mth.ch");
        }
        this.bulletImage = Game.deviceType == 2 ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.blt") : Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.s/mth.blt");
        this.arrowImage = Game.deviceType == 2 ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.osd") : Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.s/mth.osd");
        this.osdHalfWidth = (short) (this.arrowImage.getWidth() / 2);
        this.frameImage = Game.deviceType == 2 ? Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.b/mth.oct") : Game.app.imageUtil
                .loadImage("/mth.th/mth.cn/mth.s/mth.oct");
        int rowHeight = this.frameImage.getHeight();
        // For example, contentWidth 232 with the scroll bar gives 232 - 8 - 4 = 220; in checkable
        // grid mode with a 10 px bullet it gives 224 - 14 - 20 = 190.
        this.innerWidth = (short) (this.contentWidth - 8);
        this.innerWidth = (this.hasScrollBar || this.gridMode) ? (short) (this.innerWidth - this.bulletOffsetX)
                : this.innerWidth;
        if (this.checkable) {
            this.innerWidth = (short) (this.innerWidth - 2 * this.checkMarkGap);
        }
        this.rowHeight = (short) rowHeight;
        this.rowBuffer = Image.createImage(this.innerWidth, rowHeight);
        Graphics rowGraphics = this.rowBuffer.getGraphics();
        ImageUtil.drawTiled(rowGraphics, this.frameImage, this.innerWidth,
                rowHeight, 0, 0);
        // The background colour is baked in here, so setBackgroundColor must be called before the
        // show call to affect the bar.
        rowGraphics.setColor(this.backgroundColor);
        rowGraphics.fillRect(0, 0, this.osdHalfWidth, rowHeight);
        rowGraphics.fillRect(this.innerWidth - this.osdHalfWidth, 0,
                this.osdHalfWidth, rowHeight);
        rowGraphics.clipRect(0, 0, this.osdHalfWidth,
                this.arrowImage.getHeight());
        rowGraphics.drawImage(this.arrowImage, 0, 0, Graphics.TOP
                | Graphics.LEFT);
        rowGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        rowGraphics.clipRect(this.innerWidth - this.osdHalfWidth, 0,
                this.osdHalfWidth, this.arrowImage.getHeight());
        // Drawing at innerWidth minus two half-widths places the image's right half inside the
        // right strip clipped above.
        rowGraphics.drawImage(this.arrowImage, this.innerWidth
                - this.osdHalfWidth - this.osdHalfWidth, 0, Graphics.TOP
                | Graphics.LEFT);
        rowGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * In grid mode the scroll bar is never configured; paintGrid shows the position instead.
     */
    private void updateScrollBar() {
        if (!this.gridMode) {
            this.scrollBar.setRange(this.itemCount, this.visibleCount,
                    this.rowHeight);
            this.scrollBar.setPosition(this.selectedIndex);
        }
    }

    public final Image getBulletImage() {
        return this.bulletImage;
    }

    /**
     * Counts the rows, preferring itemData when it is non-empty, and caps visibleCount at the row
     * count; rowHeight must already be set by a show call.
     */
    private void computeLayout() {
        this.visibleCount = this.contentHeight / this.rowHeight;
        int dataCount = (this.itemData != null) ? this.itemData.length : 0;
        int codeCount = (this.itemCodes != null) ? this.itemCodes.length : 0;
        this.itemCount = (dataCount > 0) ? dataCount : codeCount;
        if (this.itemCount < this.visibleCount) {
            this.visibleCount = this.itemCount;
        }
        if (this.gridMode) {
            // For example, contentHeight 100 and bulletOffsetY 9 give groups of 11; 25 items then
            // give 25 / 11 = 2 columns, plus one for the remainder, so 3.
            this.columnsPerPage = (byte) (this.contentHeight / this.bulletOffsetY);
            if (this.itemCount < this.columnsPerPage) {
                this.columnsPerPage = (byte) this.itemCount;
            }
            this.columnCount = (this.columnsPerPage == 0) ? 0
                    : (byte) (this.itemCount / this.columnsPerPage);
            if (this.columnsPerPage != 0 && this.itemCount % this.columnsPerPage != 0) {
                ++this.columnCount;
            }
        }
    }

    /**
     * The task is nulled as well as cancelled, so isScrolling reports false and paint draws
     * nothing.
     */
    public final void stopScroll() {
        if (this.scrollTask != null) {
            this.scrollTask.cancel();
            this.scrollTask = null;
        }
    }

    /**
     * Keeps the marquee's text, width and offset and stops the task, so restoreScrollState can
     * resume from the same place.
     */
    public final void saveScrollState() {
        if (this.scrollTask != null) {
            this.savedTaskState = this.scrollTask.currentText();
            this.savedCounter = this.scrollTask.currentTextWidth();
            this.savedPhase = this.scrollTask.currentOffset();
            stopScroll();
        }
    }

    /**
     * A new task is started, because a cancelled TimerTask cannot be scheduled again; it resumes
     * after 10 ms instead of the usual 1 s delay.
     */
    public final void restoreScrollState() {
        if (this.savedTaskState != null) {
            startScroll();
            ScrollTask.setText(this.scrollTask, this.savedTaskState);
            ScrollTask.setOffset(this.scrollTask, this.savedPhase);
            ScrollTask.setTextWidth(this.scrollTask, this.savedCounter);
            this.savedTaskState = null;
            this.savedPhase = 0;
            this.savedCounter = 0;
            this.timer.schedule(this.scrollTask, 10, 100);
        }
    }

    /**
     * Translates a touch coordinate into a row index.
     *
     * @return the matched row index, or {@code -1} when the point is outside
     *         the active list area.
     */
    public final int indexAt(int x, int y) {
        if (x >= this.contentX && x <= this.contentX + this.contentWidth
                && y >= this.contentY
                && y <= this.contentY + this.contentHeight) {
            int row = (y - this.contentY) / this.rowHeight;
            if (row + this.topIndex < this.itemCount
                    && row < this.visibleCount) {
                // Updates the selection directly without stopping the marquee or moving the scroll
                // bar.
                this.selectedIndex = row + this.topIndex;
                this.cursorOffset = row;
                return this.selectedIndex;
            }
            return -1;
        }
        return -1;
    }

    /**
     * stopScroll always leaves scrollTask null, so a new task is created each time.
     */
    private void startScroll() {
        stopScroll();
        if (this.scrollTask == null) {
            this.scrollTask = new ScrollTask(this);
        }
    }

    static boolean isActive() {
        return true;
    }

    /**
     * Returns the canvas passed to the most recent show call.
     */
    static Canvas canvasOf(ItemListView view) {
        return view.canvas;
    }

}
