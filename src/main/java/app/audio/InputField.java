/*
 * Single-line text entry field that keeps its text in a StringBuffer, mirrored as a byte array
 * with one byte per char, and shows only the window [selectionStart, selectionEnd) that fits the
 * visible width. setup must run before editing or painting, since it creates the buffer, derives
 * the widths and builds the background image; refresh re-runs setup and restores the text.
 * insertChar and deleteChar rebuild the bytes and hand them to the TextBuffer; they and the caret
 * moves slide the window, copy it into visibleBytes and recompute the caret's pixel x. paint draws
 * the box, label, mode icon and clipped text, and paintCursor draws the caret.
 */
package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Text entry field with cursor and scroll handling. */
public final class InputField {
    private TextRenderer font;
    private TextBuffer buffer;
    /**
     * Shared multi-tap helper; every edit and caret move stops its blink on entry and restarts it
     * on each return path.
     */
    private MultiTapInput inputHelper;
    private Canvas canvas;
    private Image textImage = null;
    // Caret and selection window
    private int caretIndex = 0;   // position of the caret within the text
    /**
     * First text index shown in the visible window; updateVisibleBytes copies from here.
     */
    private int selectionStart;
    /**
     * Exclusive end of the visible window; it must stay within textBytes.length or the window copy
     * throws.
     */
    private int selectionEnd;
    private int scrollOffset = 0;
    // Layout and rendering state
    private StringBuffer textBuffer;
    /**
     * Byte copy of textBuffer made by bufferToBytes; null after clear until text is set or typed.
     */
    private byte[] textBytes;
    private byte[] visibleBytes = null; // visible text window
    private int originX;
    private int originY;
    private int boxWidth;
    private int height;
    private int labelWidth;
    private int labelHeight;
    private int padding;
    private int iconWidth;
    /**
     * Pixels available to the text: textWidth, less iconWidth when the icon is shown at setup
     * time.
     */
    private int visibleWidth;
    private int textWidth; // width of the text area image
    /**
     * Pixel position of the caret line drawn by paintCursor; cursorY sits 2 px below originY.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Pixel x where the text starts; updateCursorX measures the caret from here.
     */
    private int textX;
    private int measuredWidth = 0; // scratch width value used for measurement

    private boolean drawBox;
    /**
     * Right-to-left layout: the caret is measured back from the right edge, label and icon swap
     * sides, and Game.rightToLeft takes this value while the text is drawn.
     */
    private boolean reversed;
    private boolean showIcon = false;
    /**
     * Chooses how paint reapplies the multi-tap input mode on non-touch devices; the initial 0
     * matches no case, and setIconActive sets 7.
     */
    private int actionState;

    /**
     * Keypad icon position, set by setup on touch devices.
     */
    private int imageX = 4;
    private int imageY;

    // Input mode icon glyphs
    private static final byte[] iconOne = new byte[]{-72, -73, -74};
    private static final byte[] iconTwo = new byte[]{119, 124};
    private static final byte[] iconZero = new byte[]{-124, 123};
    /**
     * Starts as an empty array; paint replaces it with a glyph only when the input mode is 0, 1 or
     * 2.
     */
    private byte[] currentIcon;

    private Image labelImage;
    /**
     * Snapshot of selectionStart, selectionEnd and a caret value, taken by refresh and read back
     * by adjustSelectionStart.
     */
    private int[] positionState;
    /**
     * Label glyph bytes, measured by setup for labelWidth and drawn by paint: leftLabel in
     * reversed layout, rightLabel otherwise.
     */
    private byte[] leftLabel = new byte[]{2, 55, 43};
    private byte[] rightLabel = new byte[]{(byte) 163, (byte) 149, (byte) 145, (byte) 162, (byte) 147, (byte) 152};

    /** Creates a new input field with default settings. */
    public InputField() {
        // The renderer and multi-tap helper are the shared app-wide instances, and the label image
        // is loaded here so getHeight is valid before setup; the text buffer is not created until
        // setup runs.
        actionState = 0;
        drawBox = true;
        padding = 2;
        currentIcon = new byte[0];
        font = Game.app.textRenderer; // reuse shared renderer
        buffer = new TextBuffer();
        inputHelper = Game.app.multiTapInput;
        loadLabelImage();
    }

    /** Measures the width of the input mode icon. */
    private void measureIconWidth() {
        // On touch devices the width is the keypad icon's, whatever showIcon says; otherwise it is
        // the width of the iconOne glyphs when the icon is shown (used for every mode) and 0 when
        // not.
        if (showIcon) {
            if (InputHandler.touchEnabled) {
                iconWidth = Game.keypadIcon.getWidth();
            } else {
                iconWidth = Game.app.imageUtil.measureBytes(iconOne, 0, iconOne.length);
            }
        } else if (InputHandler.touchEnabled) {
            iconWidth = Game.keypadIcon.getWidth();
        } else {
            iconWidth = 0;
        }
    }

/** Checks if the text fits in the field. */
    private boolean fitsWithinWidth() {
        // Measures the whole text, not just the window, so edits start scrolling once the entire
        // text is wider than visibleWidth.
        return Game.app.imageUtil.measureBytes(textBytes, 0, textBytes.length) <= visibleWidth;
    }

/** Updates the cursor coordinates based on layout direction. */
    private void updateCursorPosition() {
        // Places the caret for an empty field. Example: boxWidth 100, padding 2 and labelWidth 20
        // give textWidth 78, so a left-to-right caret sits at originX + 24; reversed, it sits at
        // textWidth - 2.
        if (reversed) {
            cursorX = textWidth - 2;
        } else {
            cursorX = (boxWidth - textWidth) + padding + originX;
        }
        // The 2 px top inset pairs with the height - 4 line length in paintCursor to leave 2 px at
        // each end.
        cursorY = originY + 2;
    }

/** Fetches the label image for the current screen type. */
    private void loadLabelImage() {
        // Game.deviceType 2 picks the first image and any other value the second; the field's
        // height is this image's height, so every layout value that uses height follows it.
        labelImage = (Game.deviceType == 2)
            ? Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.b/mth.tbt")
            : Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.s/mth.tbt");
        height = labelHeight = labelImage.getHeight();
    }

/** Creates the text image buffer. */
    private void buildTextImage() {
        // Needs textWidth and height already set; the image is filled with the background colour
        // and then tiled with the label image, and paint draws it under the text.
        textImage = Image.createImage(textWidth, height);
        Graphics g = textImage.getGraphics();
        g.setColor(PageIndex.colorBackground);
        g.fillRect(0, 0, textWidth, height);
        Game.app.imageUtil.drawTiled(g, labelImage, textWidth, labelHeight, 0, 0);
    }

/** Positions the cursor within the text. */
    private void updateCursorX() {
        // Measures the text from the window start to the caret. Example: textX 10, visibleWidth 80
        // and a measured 30 px put the caret at 40 left-to-right, or at 10 + 80 - 30 = 60
        // reversed.
        ImageUtil u = Game.app.imageUtil;
        if (reversed) {
            measuredWidth = u.measureBytes(textBytes, selectionStart, caretIndex);
            cursorX = textX + visibleWidth - measuredWidth;
        } else {
            measuredWidth = u.measureBytes(textBytes, selectionStart, caretIndex);
            cursorX = textX + measuredWidth;
        }
    }

/** Converts buffer contents to bytes for drawing. */
    private byte[] bufferToBytes() {
        // Each char is narrowed to its low 8 bits, so only chars 0 to 255 keep their value; the
        // result is a fresh array sized to the buffer.
        byte[] data = new byte[textBuffer.length()];
        for (int idx = 0; idx < data.length; idx++) {
            data[idx] = (byte) textBuffer.charAt(idx);
        }
        return data;
    }

/** Updates referenced bytes for the visible segment. */
    private void updateVisibleBytes() {
        // Requires selectionStart <= selectionEnd <= textBytes.length; otherwise the array size or
        // the copy throws.
        visibleBytes = null;
        visibleBytes = new byte[selectionEnd - selectionStart];
        System.arraycopy(textBytes, selectionStart, visibleBytes, 0, visibleBytes.length);
    }

/** Restores the saved positions and moves the start index so the text fills the visible width. */
    private void adjustSelectionStart() {
        // Called only from refresh after textBytes is rebuilt; the caret comes from
        // positionState[2], which refresh fills with the old selectionEnd.
        selectionStart = positionState[0];
        selectionEnd = positionState[1];
        caretIndex = positionState[2];
        ImageUtil u = Game.app.imageUtil;
        // Adjust the start index so text fits in the visible area
        measuredWidth = u.measureBytes(textBytes, selectionStart, selectionEnd);
        // A window narrower than visibleWidth grows leftward one char at a time until it is at
        // least visibleWidth wide or starts at 0; a wider one drops chars from its left until it
        // fits. Example: a 50 px window with visibleWidth 80 moves selectionStart back until the
        // measure reaches 80.
        if (measuredWidth < visibleWidth) {
            while (measuredWidth < visibleWidth && selectionStart > 0) {
                selectionStart--;
                measuredWidth = u.measureBytes(textBytes, selectionStart, selectionEnd);
            }
        } else {
            while (measuredWidth > visibleWidth) {
                selectionStart++;
                measuredWidth = u.measureBytes(textBytes, selectionStart, selectionEnd);
            }
        }
    }

/** Hands the current text bytes to the text buffer. */
    private void pushToBuffer() {
        // Called by insertChar and deleteChar after each rebuild of textBytes; setText and refresh
        // do not call it.
        buffer.setData(textBytes, textBytes.length);
    }

/** Sets the width and resets the origin. */
    public final void setWidth(int width) {
        // Only boxWidth and the origin change here; the derived widths, the text image and the
        // cursor keep their old values until setup or refresh runs.
        originX = 0;
        originY = 0;
        boxWidth = width;
    }

/** Raw bytes for the current text. */
    public final byte[] getTextBytes() {
        // Null after clear, and an empty array once every char has been deleted.
        return textBytes;
    }

/** Returns the computed height of the input field. */
    public final int getHeight() {
        return height;
    }

/** Sets up layout and initialises state. */
    public final void setup(Canvas canvas, int originX, int originY, int width, boolean drawBox, boolean reversed) {
        // The steps depend on their order: labelWidth and iconWidth are measured first, textWidth
        // and visibleWidth derive from them, buildTextImage needs textWidth, and
        // updateCursorPosition needs all of these.
        imageX = 4;
        // An existing buffer is kept, so setup alone does not drop the text; refresh clears it
        // explicitly.
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        this.originX = originX;
        this.originY = originY;
        boxWidth = width;
        this.drawBox = drawBox;
        ImageUtil u = Game.app.imageUtil;
        // The label measured is the one paint will draw for this direction; without a box no label
        // space is reserved.
        if (drawBox) {
            if (reversed) {
                labelWidth = u.measureBytes(leftLabel, 0, leftLabel.length);
            } else {
                labelWidth = u.measureBytes(rightLabel, 0, rightLabel.length);
            }
        } else {
            labelWidth = 0;
        }
        this.canvas = canvas;
        this.reversed = reversed;

        measureIconWidth();
        // Example: width 120, padding 2 and labelWidth 30 give textWidth 88; with a 12 px icon
        // shown, visibleWidth is 76.
        textWidth = boxWidth - padding - labelWidth;
        visibleWidth = textWidth;
        if (showIcon) {
            visibleWidth -= iconWidth;
        }

        // Reversed text starts at the origin, moved right past the icon when it is shown;
        // otherwise it starts after the label and padding.
        if (reversed) {
            textX = this.originX;
            if (showIcon) {
                textX += iconWidth;
            }
        } else if (!reversed) {
            textX = this.originX + labelWidth + padding;
        }

        buildTextImage();

        // Centres the keypad icon vertically, e.g. height 24 and a 16 px icon give imageY =
        // originY + 4, and puts it at the left edge when reversed or the right edge otherwise.
        if (InputHandler.touchEnabled) {
            imageY = (height - Game.keypadIcon.getHeight()) / 2 + this.originY;
            if (reversed) {
                imageX = this.originX;
            } else if (!reversed) {
                imageX = (this.originX + boxWidth) - iconWidth;
            }
        }
        updateCursorPosition();
    }

/** Turns on the input mode icon. */
    public final int setIconActive() {
        // showIcon only changes the widths at the next setup or refresh; actionState 7 makes paint
        // reapply the current mode.
        actionState = 7;
        showIcon = true;
        return actionState;
    }

/** Rebuilds layout after parameters change. */
    public final void refresh() {
        // Saves the text and window, reloads the label image, resets and re-runs setup with the
        // stored layout, then rebuilds the text and a window that fills the visible width.
        byte[] saved = textBytes;
        positionState = new int[3];
        positionState[0] = selectionStart;
        positionState[1] = selectionEnd;
        // The caret slot holds selectionEnd, so after adjustSelectionStart the caret sits at the
        // old window end.
        positionState[2] = selectionEnd;

        loadLabelImage(); // Load the image
        // clear runs before and after setup; setup keeps any existing buffer, so the second clear
        // leaves an empty buffer to refill.
        clear();
        setup(canvas, originX, originY, boxWidth, drawBox, reversed);
        clear();

        // Repopulate text after reinitialisation
        if (saved != null && saved.length > 0) {
            textBuffer = new StringBuffer();
            caretIndex = saved.length;
            for (int idx = 0; idx < saved.length; idx++) {
                textBuffer.append((char) saved[idx]);
            }
            textBytes = null;
            textBytes = bufferToBytes();
            adjustSelectionStart();
            updateVisibleBytes();
        }
        // This replaces the position set by updateCursorPosition inside clear, so the caret is
        // measured from textX.
        updateCursorX();
    }

/** Checks whether a point hits the input area. */
    public final boolean hitTest(int x, int y) {
        boolean hit = false;
        if (drawBox) {
            // With a box, a reversed field is tested over originX to originX + boxWidth and a
            // left-to-right one over labelWidth to labelWidth + boxWidth; every bound is
            // exclusive, so a point on an edge misses.
            if ((!reversed
                || !(x > originX) || !(y > originY) || !(x < originX + boxWidth) || !(y < originY + height))
                && (reversed
                || !(x > labelWidth) || !(y > originY) || !(x < labelWidth + boxWidth) || !(y < originY + height))) {
                hit = false;
            } else {
                hit = true;
            }
        } else if (x > originX && x < originX + boxWidth && y > originY && y < originY + height) {
            hit = true;
        }
        return hit;
    }

/** Sets the text content of the field. */
    public final boolean setText(byte[] data) {
        // Clearing first means null or empty data leaves an empty field and returns false.
        clear();
        boolean success = false;
        if (data != null && data.length > 0) {
            textBuffer = new StringBuffer();
            for (int idx = 0; idx < data.length; idx++) {
                textBuffer.append((char) data[idx]);
            }
            textBytes = null;
            textBytes = bufferToBytes();
            // The window spans the whole text and is not narrowed to visibleWidth, so paint's clip
            // hides what does not fit; the caret goes to the end.
            selectionEnd = textBytes.length;
            caretIndex = selectionEnd;
            updateVisibleBytes();
            updateCursorX();
            success = true;
        }
        return success;
    }

    // Draws the input field graphics and text.
    public final void paint(Graphics g) {
        // First, draw a RECT for borders and background.
        if (drawBox) {
            // The fill overdraws the border's interior; drawRect covers width + 1 by height + 1
            // pixels, so only the right and bottom edges keep the border colour.
            g.setColor(PageIndex.colorBorder);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawRect(originX, originY, boxWidth, height);
            g.setColor(PageIndex.colorFill);
            g.fillRect(originX, originY, boxWidth, height);
        }
        // Draw the text background in front of the RECT
        if (drawBox && !reversed) {
            // Left-to-right, the text image starts past the label and two paddings; otherwise it
            // starts at the origin.
            g.drawImage(textImage, originX + labelWidth + 2 * padding, originY, 0);
        } else {
            g.drawImage(textImage, originX, originY, 0);
        }
        // Draw the side label text
        int labelX, labelY;
        // The label is centred vertically in LayoutMetrics.headerHeight, not offset by originY,
        // and its x is boxWidth - labelWidth when reversed or originX otherwise.
        if (drawBox) {
            if (reversed) {
                labelX = boxWidth - labelWidth;
                labelY = (LayoutMetrics.headerHeight - Game.app.textRenderer.textHeight) / 2;
                Game.app.textRenderer.setGraphics(g);
                Game.app.textRenderer.setMode(1);
                Game.app.textRenderer.setText(leftLabel);
            } else {
                labelX = originX;
                labelY = (LayoutMetrics.headerHeight - Game.app.textRenderer.textHeight) / 2;
                Game.app.textRenderer.setGraphics(g);
                Game.app.textRenderer.setMode(1);
                Game.app.textRenderer.setText(rightLabel);
            }
            Game.app.textRenderer.setWidth(labelWidth);
            Game.app.textRenderer.setPosition(labelX, labelY);
            // Game.rightToLeft is shared, so it is set for this draw only and restored afterwards.
            boolean prev = Game.rightToLeft;
            Game.rightToLeft = reversed;
            Game.app.textRenderer.draw();
            Game.rightToLeft = prev;
        }
        // Draw the input action icon
        if (InputHandler.touchEnabled) {
            // Touch devices show the keypad icon image; other devices reapply the input mode and
            // draw a glyph icon instead.
            g.drawImage(Game.keypadIcon, imageX, imageY, 0);
        } else {
            // Cases 1 to 3 set a fixed mode; 4 and 5 set a mode and then re-set the mode the
            // helper reports if it is one they list; 6 sets mode 0 when the current mode is even;
            // 7 re-sets the current mode 0, 1 or 2; any other state leaves the mode alone.
            switch (actionState) {
                case 1:
                    inputHelper.setInputMode((byte) 1);
                    break;
                case 2:
                    inputHelper.setInputMode((byte) 2);
                    break;
                case 3:
                    inputHelper.setInputMode((byte) 0);
                    break;
                case 4:
                    inputHelper.setInputMode((byte) 2);
                    switch (inputHelper.getInputMode()) {
                        case 1:
                            inputHelper.setInputMode((byte) 1);
                            break;
                        case 2:
                            inputHelper.setInputMode((byte) 2);
                            break;
                    }
                    break;
                case 5:
                    inputHelper.setInputMode((byte) 0);
                    switch (inputHelper.getInputMode()) {
                        case 0:
                            inputHelper.setInputMode((byte) 0);
                            break;
                        case 1:
                            inputHelper.setInputMode((byte) 1);
                            break;
                    }
                    break;
                case 6:
                    switch (inputHelper.getInputMode() % 2) {
                        case 0:
                            inputHelper.setInputMode((byte) 0);
                            break;
                        case 2:
                            inputHelper.setInputMode((byte) 2);
                            break;
                    }
                    break;
                case 7:
                    switch (inputHelper.getInputMode()) {
                        case 0:
                            inputHelper.setInputMode((byte) 0);
                            break;
                        case 1:
                            inputHelper.setInputMode((byte) 1);
                            break;
                        case 2:
                            inputHelper.setInputMode((byte) 2);
                            break;
                    }
                    break;
            }
            g.setColor(PageIndex.colorText);
            if (showIcon) {
                // The glyph follows the helper's mode after the switch above; any other mode keeps
                // the previous glyph.
                switch (Game.app.multiTapInput.getInputMode()) {
                    case 0:
                        currentIcon = iconZero;
                        break;
                    case 1:
                        currentIcon = iconOne;
                        break;
                    case 2:
                        currentIcon = iconTwo;
                        break;
                }
                // Determine icon coordinates based on direction
                int drawX, drawY;
                // The icon is centred vertically, e.g. height 24 and textHeight 12 give originY +
                // 6; it sits at originX when reversed and at boxWidth - iconWidth otherwise.
                if (reversed) {
                    drawX = originX;
                    drawY = (height - font.textHeight) / 2 + originY;
                } else {
                    drawX = boxWidth - iconWidth;
                    drawY = (height - font.textHeight) / 2 + originY;
                }
                // Draw icon glyph
                font.setGraphics(g);
                font.setWidth(iconWidth);
                boolean prevReversed = Game.rightToLeft;
                // Icon glyphs are drawn with right-to-left forced on whatever the layout, then the
                // shared flag is restored.
                Game.rightToLeft = true;
                font.setText(currentIcon);
                TextRenderer.setPosition(drawX, drawY);
                font.draw();
                Game.rightToLeft = prevReversed;
            }
        }
        // Render the input field text
        if (visibleBytes != null && visibleBytes.length > 0) {
            // Nothing is drawn for an empty window.
            font.setGraphics(g);
            font.setWidth(visibleWidth);
            if (scrollOffset > textBuffer.length()) {
                scrollOffset = caretIndex;
            }

            font.setText(visibleBytes); // Draw the input text
            // Position the text and clip it
            if (reversed) {
                font.setPosition(textX, cursorY - 2);
            } else if (!reversed) {
                font.setPosition(textX, cursorY - 1);
            }
            boolean prevReversed = Game.rightToLeft;
            Game.rightToLeft = reversed;
            // The clip limits the text to visibleWidth, starting after the icon when reversed or
            // after the label otherwise; afterwards it is reset to the full screen, not to any
            // clip the caller had set.
            if (reversed) {
                g.clipRect(originX + iconWidth, originY, visibleWidth, height);

            } else {
                g.clipRect(originX + labelWidth, originY, visibleWidth, height);
            }
            font.draw();
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.rightToLeft = prevReversed;
        }
    }

    // Draws the cursor line when the input helper allows it.
    public final void paintCursor(Graphics g) {
        // The caret is a vertical line height - 4 pixels long, e.g. 20 px in a 24 px field, drawn
        // only while the helper reports ready.
        if (inputHelper.isReady()) {
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(PageIndex.colorText);
            g.drawLine(cursorX, cursorY, cursorX, cursorY + (height - 4));
        }
    }

    /**
     * Inserts one char at the caret, mapping the key through the helper's peekChar unless direct
     * is set, and returns false when the caret is past index 1023 or the char is -32.
     */
    public final boolean insertChar(int ch, boolean direct) {
        inputHelper.stopBlink();
        if (caretIndex > 1023) {
            inputHelper.startBlink();
            return false;
        }

        char code = direct ? (char) ch : inputHelper.peekChar(ch);
        // Code -32 is never inserted.
        if ((byte) code == -32) {
            inputHelper.startBlink();
            return false;
        }
        // Turns the signed byte into 0 to 255 for the range tests below, e.g. (byte) -31 becomes
        // 225.
        int intValue = (byte) code < 0 ? (byte) code + 256 : (byte) code;
        // Codes 0-118 and 225-232 in left-to-right layout, and 119-190 in reversed layout, go in
        // before the caret without moving it, and the window widens only while the whole text
        // still fits.
        if ((intValue >= 0 && intValue <= 118 || intValue >= 225 && intValue <= 232) && !reversed) {
            // Insert without moving the caret
            textBuffer.insert(caretIndex, code);
            textBytes = null;
            textBytes = bufferToBytes();
            pushToBuffer();
            if (fitsWithinWidth()) {
                selectionEnd++;
            }
        } else if ((intValue >= 119 && intValue <= 170 || intValue >= 171 && intValue <= 190) && reversed) {
            // Insert without moving the caret
            textBuffer.insert(caretIndex, code);
            textBytes = null;
            textBytes = bufferToBytes();
            pushToBuffer();
            if (fitsWithinWidth()) {
                selectionEnd++;
            }
        } else {
            // Any other code moves the caret past itself; once the text no longer fits, the window
            // slides right by one and keeps its size.
            textBuffer.insert(caretIndex, code);
            caretIndex++;
            textBytes = null;
            textBytes = bufferToBytes();
            pushToBuffer();
            // Scroll the window when the text no longer fits.
            if (fitsWithinWidth()) {
                selectionEnd++;
            } else {
                selectionStart++;
                selectionEnd++;
            }
        }
        // The visible copy and the caret x are recomputed after every successful insert.
        updateVisibleBytes();
        updateCursorX();
        inputHelper.startBlink();
        return true;
    }

    /**
     * Removes the char before the caret, like a backspace; a caret at 0 or an empty window refuses
     * and returns false.
     */
    public final boolean deleteChar() {
        inputHelper.stopBlink();
        if (caretIndex == 0 || selectionEnd == 0) {
            inputHelper.startBlink();
            return false;
        }
        textBuffer.delete(caretIndex - 1, caretIndex);
        caretIndex--;
        textBytes = null;
        textBytes = bufferToBytes();
        pushToBuffer();

        // When the text fits or the window already starts at 0, only the end moves in; otherwise
        // the window slides left so it stays full, e.g. start 3 and end 20 become 2 and 19.
        if (fitsWithinWidth() || selectionStart <= 0) {
            selectionEnd--;
        } else {
            selectionEnd--;
            selectionStart--;
        }
        updateVisibleBytes();
        updateCursorX();
        inputHelper.startBlink();
        return true;
    }

    // Resets the field state
    public final void clear() {
        // Only the text, window and caret are reset; layout widths, the text image and the icon
        // state are kept, and the caret's pixel position returns to its empty-field place.
        textBytes = null;
        visibleBytes = null;
        textBuffer = null;
        textBuffer = new StringBuffer();
        caretIndex = 0;
        selectionStart = 0;
        scrollOffset = 0;
        selectionEnd = 0;
        updateCursorPosition();
    }

    // Move the caret
    public final boolean moveCaretForward() {
        // Forward means toward the end of the text in reversed layout and toward index 0
        // otherwise.
        inputHelper.stopBlink();
        boolean canForward = (reversed && caretIndex < textBuffer.length()) || (!reversed && caretIndex > 0);

        // When the caret sits on the window edge it is about to cross, the window first slides one
        // char that way so the caret stays inside, e.g. caret 5 with selectionStart 5 moves both
        // the window start and the caret to 4.
        if (canForward) {
            if (reversed) {
                if (caretIndex == selectionEnd) {
                    selectionEnd++;
                    selectionStart++;
                }
                caretIndex++;
                updateCursorX();
            } else {
                if (caretIndex == selectionStart) {
                    selectionStart--;
                    selectionEnd--;
                }
                caretIndex--;
                updateCursorX();
            }
            // Update visibleBytes to stay in sync
            visibleBytes = new byte[selectionEnd - selectionStart];
            // Same copy as updateVisibleBytes, made inline after the window moves.
            System.arraycopy(textBytes, selectionStart, visibleBytes, 0, visibleBytes.length);

            inputHelper.startBlink();
            return true;
        }
        inputHelper.startBlink();
        return false;
    }

/** Moves the caret backward. */
    public final boolean moveCaretBackward() {
        // Mirror of moveCaretForward: backward is toward index 0 in reversed layout and toward the
        // end otherwise, and the window slides first when the caret is on its edge.
        inputHelper.stopBlink();
        boolean canBackward = (reversed && caretIndex > 0) || (!reversed && caretIndex < textBuffer.length());

        if (canBackward) {
            if (reversed) {
                if (caretIndex == selectionStart) {
                    selectionStart--;
                    selectionEnd--;
                }
                caretIndex--;
                updateCursorX();
            } else {
                if (caretIndex == selectionEnd) {
                    selectionEnd++;
                    selectionStart++;
                }
                caretIndex++;
                updateCursorX();
            }
            // Keep visibleBytes in sync
            visibleBytes = new byte[selectionEnd - selectionStart];
            System.arraycopy(textBytes, selectionStart, visibleBytes, 0, visibleBytes.length);

            inputHelper.startBlink();
            return true;
        }
        inputHelper.startBlink();
        return false;
    }
}
