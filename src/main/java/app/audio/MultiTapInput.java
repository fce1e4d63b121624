/*
 * Multi-tap keypad entry: each press of a digit key steps through that key's row of glyph codes,
 * and a one-second CommitTimeoutTask commits the current candidate to the host when no repeat
 * press follows. inputMode and layoutVariant pick the table; hostKind picks whether PageIndex or
 * MainMenu receives commits and repaints. handleKey updates lastKey, tapIndex and awaitingRepeat,
 * paintKeyCells draws the current key's candidates with the selected one marked, and peekChar
 * returns that candidate. Timer tasks run on the Timer's own thread and write active, ready,
 * awaitingRepeat and tapIndex, which key handling also changes; start must be called first to set
 * the host.
 */
package app.audio;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class MultiTapInput {
    /**
     * Fill color of the cell holding the current candidate.
     */
    public static int colorActive = 0x88A64C;
    public static int colorInactive = 0xD9DA79; // Alternate color for character cells
    public static int colorBorder = 0x8DAA53;

    // Selects which of the two tap tables is used in mode 2
    public static byte layoutVariant = 0;

    //Variables used for multi-tap input handling
    // Candidate glyph codes per keypad digit, one row per key 0-9
    private byte[][] tapTableLatin = {
        {-33, -75, -32},
        {-37, -48, -50, -41, -58, -57, -52, -74, -64, -59, -65, -43, -54, -51, -47, -63, -62, -61, -60, -56, -55,
         -46, -45, -44, -42},
        {35, 4, 42, -29, -73},
        {0, -27, -25, 34, -31, 116, 115, -72},
        {65, 67, 70, 74, -71},
        {10, 59, 12, 61, -70},
        {7, 52, 56, -69},
        {23, 26, 28, 30, -68},
        {93, 96, 100, 108, 20, -67},
        {78, 82, 85, 89, -66}
    };
    private byte[][] tapTableLatinAlt = {
        {-33, -75, -32},
        {-51, -54, -52, -43, -65, -59, -41, -48, -47, -50, -58, -57, -37, -74},
        {7, 52, 56, -73},
        {0, -27, -25, 34, 35, 4, 42, -72},
        {78, 82, 85, 89, -71},
        {65, 67, 70, 74, -70},
        {10, 59, 12, 61, -69},
        {26, 30, 116, 115, -31, -29, -68},
        {20, 23, 28, -67},
        {93, 96, 100, 108, -66}
    };
    private byte[][] tapTableArabic = {
        {-33, -85, -32},
        {-51, -53, -42, -65, -84, -41, -59, -52, -37, -58, -57, -48, -47, -60, -50, -61, -56, -63, -55, -46, -45,
         -44, -64, -62, -36, -35, -43},
        {-111, -110, -109, -83},
        {-108, -107, -106, -82},
        {-105, -104, -103, -81},
        {-102, -101, -100, -80},
        {-99, -98, -97, -79},
        {-96, -95, -94, -93, -78},
        {-92, -91, -90, -77},
        {-89, -88, -87, -86, -76}
    };
    /**
     * These initializers run at construction, so Game.app.textRenderer and TextRenderer.fontIndex
     * must be set before this object is built.
     */
    private TextRenderer glyphs = Game.app.textRenderer;
    private Timer timer = new Timer();
    BlinkTask blinkTask;
    private CommitTimeoutTask commitTask;
    boolean active;
    boolean awaitingRepeat;
    boolean ready;
    int tapIndex;
    private int lastKey;
    private byte inputMode;
    private Object host;
    private byte hostKind;
    private short cellHeight = glyphs.heights[TextRenderer.fontIndex];
    /**
     * Centers the cells vertically; e.g. a 320-pixel screen with 20-pixel cells gives cellTop 150.
     */
    private short cellTop = (short) ((Game.screenHeight - cellHeight) / 2);

    /**
     * Length of the candidate row for a key. Only mode 2 uses the two tap tables chosen by
     * layoutVariant; every other mode counts from tapTableArabic. A digitIndex outside 0-9 throws
     * an index exception.
     */
    private byte charCount(byte digitIndex) {
        int count = 0;
        if (inputMode == 2) {
            switch (layoutVariant) {
            case 0:
                count = tapTableLatin[digitIndex].length;
                break;
            case 1:
                count = tapTableLatinAlt[digitIndex].length;
                break;
            }
        } else {
            count = tapTableArabic[digitIndex].length;
        }

        return (byte) count;
    }

    /**
     * Sends lastKey to the host; hostKind values other than 3 and 4 commit nothing.
     */
    void commitHostKey() {
        switch (hostKind) {
        case 3:
            ((PageIndex) host).commitKey(lastKey, false);
            break;
        case 4:
            ((MainMenu) host).commitKey(lastKey, false);
            break;
        }
    }

    void repaintHost() {
        switch (hostKind) {
        case 3:
            ((PageIndex) host).repaint();
            break;
        case 4:
            ((MainMenu) host).repaint();
            break;
        }
    }

    private void cycleInputMode(byte key) {
        // A pending candidate is committed before the mode changes, so it is not lost when the
        // table changes.
        if (awaitingRepeat) {
            commitHostKey();
            awaitingRepeat = false;
        }
        // -1 rotates the mode 0 -> 1 -> 2 -> 0; 0, 1 and 2 set it directly; any other key leaves
        // it unchanged.
        if (key == -1) {
            switch (inputMode) {
            case 0:
                inputMode = 1;
                break;
            case 1:
                inputMode = 2;
                break;
            case 2:
                inputMode = 0;
                break;
            }
        } else if (key == 0 || key == 2 || key == 1) {
            inputMode = key;
        }
        // Both are reset in every case, so the next digit press starts a new sequence instead of
        // being read as a repeat.
        tapIndex = 0;
        lastKey = Integer.MAX_VALUE;
    }

    public final void stopBlink() {
        if (blinkTask != null) {
            blinkTask.cancel();
            // Clearing the field also makes a BlinkTask that is already running skip its repaint.
            blinkTask = null;
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each start builds a new BlinkTask, first
     * at 1 s and then every second; stopBlink first keeps at most one scheduled.
     */
    public final void startBlink() {
        stopBlink();
        if (blinkTask == null) {
            blinkTask = new BlinkTask(this);
            timer.schedule(blinkTask, 1000L, 1000L);
        }
    }

    public final void cancelCommit() {
        if (commitTask != null) {
            commitTask.cancel();
            commitTask = null;
        }
    }

    /**
     * '#' (35) changes mode; '0'-'9' (48-57) enter text; other keys do nothing.
     */
    public final void handleKey(int key) {
        switch (key) {
        case 35:
            // '#' cycles the input mode
            cycleInputMode((byte) -1);
            repaintHost();
            break;
        default:
            byte digit;
            if ((digit = (byte) (key - 48)) >= 0 && digit <= 9) {
                int code = key;
                MultiTapInput self = this;
                byte tap = (byte) (code - 48);
                // Any digit press stops the cursor blink and the shared list's scrolling before
                // the press is handled.
                self.stopBlink();
                Game.app.itemList.stopScroll();

                if (self.inputMode == 2 || self.inputMode == 0) {
                    if (self.awaitingRepeat) {
                        if (self.lastKey == code) {
                            byte tapKey = tap;
                            MultiTapInput copy = self;
                            byte count = self.charCount(tapKey);
                            // Wraps around the row; e.g. with 5 candidates, tapIndex 4 goes back
                            // to 0.
                            copy.tapIndex = copy.tapIndex < count - 1 ? copy.tapIndex + 1 : 0;
                        } else {
                            // A different key first commits the previous candidate, then starts a
                            // new sequence for this key at index 0.
                            self.commitHostKey();
                            self.tapIndex = 0;
                            self.lastKey = code;
                        }
                    } else {
                        self.tapIndex = 0;
                        self.lastKey = code;
                    }

                    MultiTapInput copy = self;

                    // Each press cancels the pending commit and schedules a new one, so the
                    // one-second window restarts from the latest press.
                    self.cancelCommit();
                    if (copy.commitTask == null) {
                        copy.commitTask = new CommitTimeoutTask(copy);
                        copy.timer.schedule(copy.commitTask, 1000L);
                    }
                    self.awaitingRepeat = true;
                } else if (self.inputMode == 1) {
                    byte tapKey = tap;
                    MultiTapInput copy = self;
                    switch (layoutVariant) {
                    case 0:
                        if (tapKey == 0) {
                            copy.tapIndex = 1;
                        } else if (tapKey == 1) {
                            copy.tapIndex = 7;
                        } else {
                            copy.tapIndex = copy.tapTableLatin[tapKey].length - 1;
                        }
                        break;
                    case 1:
                        if (tapKey == 0) {
                            copy.tapIndex = 1;
                        } else {
                            copy.tapIndex = copy.tapTableLatinAlt[tapKey].length - 1;
                        }
                        break;
                    }
                    // commitHostKey reads lastKey, so it must hold this key before the commit;
                    // afterwards it is set back to MAX_VALUE so the next press starts fresh.
                    self.lastKey = code;
                    self.commitHostKey();
                    self.tapIndex = 0;
                    self.lastKey = Integer.MAX_VALUE;
                }
                repaintHost();
            }
        }
    }

    // On-screen tap cells
    public final void paintKeyCells(Graphics g) {
        // Determine char set and layout variant
        byte digitIndex = (byte) (lastKey - '0');
        byte charCount = charCount(digitIndex);
        byte[] sampleCode = {70};
        // Cell width is the measured width of glyph code 70 plus 5 pixels of padding, used for
        // every cell.
        byte textWidth = (byte) (ImageUtil.measureBytes(sampleCode, 0, 1) + 5);

        // Compute available width and how many cells fit
        short avail = (short) (Game.screenWidth - (Game.margin << 1));
        // E.g. a 240-pixel screen with a 10-pixel margin leaves 220; with 15-pixel cells 14 cells
        // fit.
        byte maxCells = (byte) (avail / textWidth);
        byte toDraw = maxCells; // number of cells to render
        byte startIt = 0; // starting index for rendering (right aligned)
        // startTapIndex is the screen cell i that gets highlighted. Cells show candidates in
        // reverse, so when all fit, i = charCount - 1 - tapIndex; e.g. 5 candidates with tapIndex
        // 1 highlight cell 3.
        byte startTapIndex = (byte) (charCount - (1 + tapIndex));
        if (charCount > maxCells) {
            // When candidates overflow, the window starts at candidate startIt. While tapIndex
            // stays below maxCells - 1 the window starts at 0. Otherwise it shifts so the current
            // candidate sits in cell 1 with one more candidate beside it, or in cell 0 when the
            // window would pass the row's end. E.g. 25 candidates, 10 cells, tapIndex 12: startIt
            // 4, cell 1 shows index 12; tapIndex 24: startIt 16 runs past 25, so startIt 15 and
            // cell 0 shows 24.
            startTapIndex = (byte) (maxCells - (1 + tapIndex));
            if (startTapIndex <= 0) {
                startIt = (byte) (Math.abs(startTapIndex) + 1);
                if (startIt + toDraw > charCount) {
                    startIt -= 1;
                    startTapIndex = 0;
                } else {
                    startTapIndex = 1;
                }
            }
        } else {
            // Show all
            toDraw = charCount;
        }

        // Center the block horizontally, then compute per-cell X
        short totalW = (short) (textWidth * toDraw);
        // Centers the visible cells as one block.
        short startX = (short) ((Game.screenWidth - totalW) / 2);

        short c = 0;

        g.setStrokeStyle(Graphics.SOLID);
        // Render the visible candidate cells, last candidate on the left
        for (int i = 0; i < toDraw; i++) {
            int x = startX + i * textWidth;
            // Maps cell i to a candidate in reverse order, offset by the window start.
            int idx = (toDraw - i - 1) + startIt;
            int clr;

            // The fill color is saved in clr so the box mark below can cut its inner part in the
            // same color.
            if (i == startTapIndex) {
                g.setColor(colorActive); // active cell
                clr = colorActive;
            } else {
                g.setColor(colorInactive); // inactive cells
                clr = colorInactive;
            }
            g.fillRect(x, cellTop, textWidth, cellHeight);
            g.setColor(colorBorder);
            g.drawRect(x, cellTop, textWidth, cellHeight);


            if (inputMode == 2) {
                switch (layoutVariant) {
                case 0:
                    c = tapTableLatin[digitIndex][idx];
                    break;
                case 1:
                    c = tapTableLatinAlt[digitIndex][idx];
                    break;
                }
            } else {
                c = tapTableArabic[digitIndex][idx];
            }

            // Turns the signed table byte into an unsigned glyph code 0-255.
            if (c < 0) {
                c += 256;
            }

            short glyphLeft;
            int glyphTop, drawW, drawX, drawY;

            // Codes 0xE0 and 0xDF are drawn with shapes instead of taken from the glyph sheet;
            // both are scaled to the cell size.
            if (c == 0xE0) { // arrow drawn by hand
                g.clipRect(x, cellTop, textWidth, cellHeight);
                // x & y are top-left of cell
                glyphTop  = cellTop;
                drawX  = x;                   // left edge of cell

                // Parameterize by cell size
                int u = textWidth / 6;   // horizontal unit
                int h = cellHeight / 8;  // vertical unit

                // Set arrow color (black)
                g.setColor(0x000000);

                // Vertical bar
                g.fillRect(drawX + u * 4, glyphTop + h, u, h * 4);

                // Horizontal bar at its foot
                g.fillRect(drawX + u * 3, glyphTop + h * 5, u * 2, h);

                // Arrowhead (pointing left)
                int[] tx = { drawX + u,            drawX + u * 3,       drawX + u * 3 };
                int[] ty = { glyphTop + h * 5 + h / 2,  glyphTop + h * 4 + h / 2,    glyphTop + (h * 7) - h / 2 };
                g.fillTriangle(tx[0], ty[0], tx[1], ty[1], tx[2], ty[2]);
            } else if (c == 0xDF) { // box mark drawn by hand
                g.clipRect(x, cellTop, textWidth, cellHeight);
                // Black bar with its upper inner part filled in the cell color

                // x & y are top-left of cell
                glyphTop  = cellTop;

                // Base size and layout
                byte boxSize = (byte) (textWidth - 8); // base size
                drawX  = x + (textWidth - boxSize) / 2;     // center horizontally
                drawY  = glyphTop  + (cellHeight - 8) / 2;        // center vertically

                // Color for base shape
                g.setColor(0x000000);
                g.fillRect(drawX, drawY, boxSize, 8);

                // Inner part in the cell color
                g.setColor(clr);
                g.fillRect(drawX + 4, drawY, boxSize - 8, 4);
            } else {
                // Glyph c spans sheet columns offsets[c] to offsets[c + 1], so the code needs
                // offsets[c + 1] to exist.
                glyphLeft = glyphs.offsets[c];
                drawW = glyphs.offsets[c + 1] - glyphLeft;

                // Center the character within its cell
                drawX = x + ((textWidth - drawW) / 2);

                // The clip shows only the glyph's columns while the whole sheet is drawn shifted
                // left by glyphLeft.
                g.clipRect(drawX, cellTop, drawW, cellHeight);
                g.drawImage(glyphs.sheet, drawX - glyphLeft, cellTop, 0);
            }

            // clipRect intersects with the current clip, so the full screen clip must be restored
            // after each cell or later cells would be clipped to this one.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    /**
     * Flipped every second by BlinkTask while blinking is scheduled.
     */
    public final boolean isReady() {
        return ready;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean state) {
        active = state;
    }

    public final boolean isAwaitingRepeat() {
        return awaitingRepeat;
    }

    public final void resetTapIndex() {
        tapIndex = 0;
    }

    /**
     * Works on the shared Game.app.multiTapInput instance, not on any other instance.
     */
    public static void cycleModeStatic(byte key) {
        Game.app.multiTapInput.cycleInputMode(key);
    }


    public final int getInputMode() {
        return inputMode;
    }

    /**
     * Returns the current candidate for the given digit key. Modes 1 and 2 read the tap table for
     * layoutVariant, mode 0 reads tapTableArabic, and any other mode returns a space. The
     * byte-to-char cast sign-extends negative entries, e.g. -33 becomes 0xFFDF, whereas
     * paintKeyCells uses 0xDF.
     */
    public final char peekChar(int key) {
        char c = ' ';
        byte digitIndex = (byte) (key - '0');
        if (inputMode == 2 || inputMode == 1) {
            switch (layoutVariant) {
                case 0:
                    c = (char) tapTableLatin[digitIndex][tapIndex];
                    break;
                case 1:
                    c = (char) tapTableLatinAlt[digitIndex][tapIndex];
                    break;
                default:
                    break;
            }
        } else if (inputMode == 0) {
            c = (char) tapTableArabic[digitIndex][tapIndex];
        }
        return c;
    }

    /**
     * hostKind is always set to 4, so commits and repaints go to a MainMenu host; the hostType
     * argument becomes the input mode. All entry state is reset so the first digit press starts a
     * new sequence.
     */
    public final void start(Object hostRef, byte hostType) {
        host = hostRef;
        hostKind = 4;
        active = false;
        awaitingRepeat = false;
        ready = false;
        inputMode = hostType;
        lastKey = Integer.MAX_VALUE;
        tapIndex = 0;
    }

    public final void setInputMode(byte mode) {
        this.inputMode = mode;
    }
}
