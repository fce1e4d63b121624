/*
 * Lays out a byte-coded text into lines that fit a pixel width and draws one page of them right to
 * left from glyph strip images, with filler glyphs justifying lines and filled rectangles behind
 * highlighted ranges. Settings and per-variant font data come from resources picked by
 * Game.gameIndex, and setVariant must load a variant before any layout, because charWidths stays
 * null until then. setText, setMaxWidth and setAvailableHeight feed reflow or refresh, which
 * rewrite break codes in the caller's array and build lineStarts and per-row justification data.
 * topLine and breakPoints are shared state that nextPage, previousPage, scrollTo and seekTo keep
 * in step, and draw and getCharPositions read them. setGraphics must be called before draw.
 */
package haj.mawsoah;

import app.audio.ConfigStore;
import app.audio.Game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out and draws right-to-left text with bitmap fonts, page by page, with highlighted ranges.
 * Codes: 159 is a space, 160 a hard line break, 180 a wrapped line break, 161..190 marks drawn
 * over the previous glyph, 158 the filler glyph used to justify lines.
 */
public final class Book
{
    /**
     * Static, so every Book shares one selected variant; it indexes the per-variant size arrays,
     * and loadSettings clamps it to variantCount - 1.
     */
    public static byte variant = 0;
    /**
     * Set once topLine + linesPerPage reaches lineCount; nextPage refuses to move while it is
     * true.
     */
    public boolean lastPage = false;
    /**
     * loadVariant resets this to the small font size + 2, and layoutLines picks small or full size
     * + 2 depending on whether the text has marks.
     */
    public int lineHeight = 14;
    /**
     * Index into lineStarts of the first visible line.
     */
    public int topLine;
    public int lineCount;
    /**
     * Defaults for four variants; loadSettings replaces them with one entry per variant read from
     * the settings resource.
     */
    protected short[] fontSizes = {28, 35, 40, 47};
    private short[] smallFontSizes = {16, 21, 24, 26};
    /**
     * Only used to lift marks coded 185 and above by half this amount.
     */
    private short[] baselineOffsets;
    /**
     * This variant's slice of the offsets resource, indexed by the previous base glyph code, or by
     * that code + 256 for marks 164 and 166.
     */
    private byte[] yOffsets;
    /**
     * Cumulative x positions of each glyph in the strip image: a glyph's width is the next entry
     * minus its own, and its own entry is the source x for drawRegion.
     */
    private short[] charWidths;
    public int linesPerPage;
    /**
     * The caller's array, not a copy; layout writes break codes into it in place.
     */
    private byte[] text;
    private int[] lineStarts;
    private int maxWidth = 0;
    private int availableHeight = 0;
    private Graphics graphics = null;
    /**
     * Flat pairs of inclusive start and end text positions; only the first highlightCount pairs
     * are in use.
     */
    private int[] highlights = null;
    /**
     * One row per visible line, row 0 being topLine: the position after which filler glyphs go,
     * and how many. A position of 0 means the row is not stretched.
     */
    private int[][] breakPoints;
    /**
     * False while layoutLines runs and stays false when no rows fit; true once breakPoints holds a
     * row per visible line.
     */
    private boolean justify = true;
    private int highlightCount;
    /**
     * True when the laid-out text has marks; drawHighlight then keeps its rectangles at the line's
     * own y.
     */
    private boolean hasExtendedChars = false;
    private byte variantCount = 4;
    private int glyphHeight;
    /**
     * Top y of the page; the first row is drawn at this y.
     */
    private int scrollY = 0;
    /**
     * Left edge of the text box; every line starts at originX + maxWidth and moves left.
     */
    private int originX = 0;
    /**
     * Set by setCursor and read by drawGlyph and drawHighlight, which draw at this point rather
     * than at passed coordinates.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Code of the last base glyph drawn, -1 before any; marks are placed against it, and it
     * carries across lines and draw calls.
     */
    private int lastChar = -1;
    private Image glyphImage;
    private Image accentImage;
    
    public Book()
    {
        // Must come first so highlights is a non-null empty array before any addHighlight.
        this.clearHighlights();
        // Only sizes are read here; glyph images and widths wait for setVariant or nextVariant.
        this.loadSettings();
    }
    
    public final void setGlyphImage(final Image image) {
        glyphImage = image;
    }
    
    public final Image getGlyphImage() {
        return glyphImage;
    }
    
    public final void setAccentImage(final Image image) {
        accentImage = image;
    }
    
    public final Image getAccentImage() {
        return accentImage;
    }
    
    public final byte[] getText() {
        return text;
    }

    public final void clearHighlights()
    {
        // Leaves a zero-length array; addHighlight grows it on the first add.
        this.highlightCount = 0;
        this.highlights = null;
        this.highlights = new int[this.highlightCount];
    }
    
    public final void loadSettings()
    {
        try
        {
            // Any exception, such as a missing resource making the stream null, is swallowed:
            // fields set before the failure keep their new values and the rest keep their old
            // ones.
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer("/mth.fo/mth.df/df").append(Game.gameIndex + 1).append("/mth.set").toString());
            byte[] header = new byte[1];
            stream.read(header);
            // The first byte is the number of variants; every later per-variant array is sized
            // from it.
            this.variantCount = header[0];
            // Relies on available() giving the remaining length and one read filling the buffer,
            // which is at least 3 * variantCount bytes.
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            this.fontSizes = new short[this.variantCount];
            this.smallFontSizes = new short[this.variantCount];
            this.baselineOffsets = new short[this.variantCount];
            
            // Three bytes per variant: font size, small font size, baseline offset
            for (int i = 0; i < this.variantCount; ++i)
            {
                this.fontSizes[i] = Game.app.imageUtil.charIndex(data[i * 3]);
                this.smallFontSizes[i] = Game.app.imageUtil.charIndex(data[i * 3 + 1]);
                this.baselineOffsets[i] = Game.app.imageUtil.charIndex(data[i * 3 + 2]);
            }
            
            // For example, a stored variant 3 with only two variants becomes 1, so the per-variant
            // arrays are never indexed past their end.
            if (variant + 1 > this.variantCount)
            {
                variant = (byte) (this.variantCount - 1);
            }
        }
        catch (Exception e) { }
    }

    private void loadVariant(byte index)
    {
        try
        {
            // Set before any loading, so variant changes even when a later step throws.
            variant = index;
            this.lineHeight = this.smallFontSizes[variant] + 2;
            this.glyphHeight = this.fontSizes[variant];
            // If loading throws, the catch leaves the images that were not reloaded as null.
            this.accentImage = null;
            this.glyphImage = null;
            this.glyphImage = Game.app.imageUtil.loadImage(new StringBuffer("/mth.fo/mth.df/df").append(Game.gameIndex + 1).append("/mth.df").append(variant + 1).toString());
            this.accentImage = Game.app.imageUtil.loadImage(new StringBuffer("/mth.fo/mth.df/df").append(Game.gameIndex + 1).append("/mth_e.df").append(variant + 1).toString());
            
            // A zero scale means the image is used as loaded.
            if (ConfigStore.accentScale != 0)
            {
                this.accentImage = Game.app.imageUtil.scaleImage(this.accentImage, ConfigStore.accentScale);
            }
            
            if (ConfigStore.glyphScale != 0)
            {
                this.glyphImage = Game.app.imageUtil.scaleImage(this.glyphImage, ConfigStore.glyphScale);
            }
            
            InputStream infoStream = this.getClass().getResourceAsStream(new StringBuffer("/mth.fo/mth.df/df").append(Game.gameIndex + 1).append("/mth.info").toString());
            DataInputStream dataStream = new DataInputStream(infoStream);
            // The info resource holds variantCount equal blocks of shorts. For example, 1600 bytes
            // and 4 variants give 200 shorts per block, and variant 2 skips 800 bytes.
            this.charWidths = new short[dataStream.available() / (this.variantCount << 1)];
            dataStream.skip(variant * (this.charWidths.length << 1));
            
            for (int i = 0; i < this.charWidths.length; ++i)
            {
                this.charWidths[i] = dataStream.readShort();
            }
            
            infoStream.close();
            InputStream offsetStream = this.getClass().getResourceAsStream(new StringBuffer("/mth.fo/mth.df/df").append(Game.gameIndex + 1).append("/mth.erab").toString());
            // The offsets resource holds variantCount equal byte blocks; drawGlyph indexes up to
            // code + 256, so each block must reach past 256 entries.
            this.yOffsets = new byte[offsetStream.available() / this.variantCount];
            offsetStream.skip(variant * this.yOffsets.length);
            offsetStream.read(this.yOffsets);
            offsetStream.close();
        }
        catch (Exception e) { }
    }

    public final void setText(final byte[] text)
    {
        // No layout happens here; reflow or refresh must follow before drawing or paging.
        this.text = text;
    }

    private void layoutLines(int length)
    {
        // Keeps paging and drawing from using stale rows until the new breakPoints are built.
        this.justify = false;
        this.breakPoints = null;
        // remaining is the width left on the current line; wordWidth is the width of the
        // characters since the last space or break.
        int remaining = this.maxWidth;
        int breakCount = 0;
        int wordWidth = 0;
        // -1 while the line has no space to wrap at
        int lastSpace = -1;
        int markCount = 0;
        this.scrollY = 0;
        
        // Wrap words by turning the last fitting space into a line break
        for (int i = 0; i < length; ++i)
        {
            // Compares the charIndex value of each byte with the codes listed on the class.
            switch (Game.app.imageUtil.charIndex(this.text[i]))
            {
                case 180:
                    // A wrapped break from an earlier layout is a space again, so the text wraps
                    // anew at the current width and variant.
                    this.text[i] = -97;
                case 159:
                    // A space costs the pending word plus its own width.
                    int width = wordWidth + widthOf(Game.app.imageUtil.charIndex(this.text[i]), this.charWidths);

                    // The word does not fit and the line already has a space: that earlier space
                    // becomes a wrapped break and this word plus space opens the next line. For
                    // example, maxWidth 100, remaining 0, word 20 and space 5 give remaining 75
                    // after the wrap.
                    if (remaining - width < 0 && lastSpace >= 0)
                    {
                        this.text[lastSpace] = -76;
                        ++breakCount;
                        lastSpace = i;
                        remaining = this.maxWidth - width;
                        wordWidth = 0;
                    }
                    else
                    {
                        // Fits, or the line has no space yet; a word wider than the whole line is
                        // never split and overflows.
                        remaining -= width;
                        lastSpace = i;
                        wordWidth = 0;
                    }
                    
                    break;
                case 160:
                    // Counts the hard break itself; a second count follows when the last word also
                    // forces a wrap.
                    ++breakCount;

                    // The word before the hard break gets the same overflow check as at a space.
                    if (remaining - wordWidth < 0 && lastSpace >= 0)
                    {
                        ++breakCount;
                        this.text[lastSpace] = -76;
                    }

                    // The hard break is stored as -96 (160 read unsigned). Layout writes into the
                    // caller's array, so the text changes in place.
                    this.text[i] = -96;
                    lastSpace = -1;
                    wordWidth = 0;
                    remaining = this.maxWidth;
                    break;
                default:
                    // Marks take no width, but their count decides the line height below.
                    if (Game.app.imageUtil.charIndex(this.text[i]) >= 161 && Game.app.imageUtil.charIndex(this.text[i]) <= 190)
                    {
                        ++markCount;
                    }
                    else
                    {
                        wordWidth += widthOf(Game.app.imageUtil.charIndex(this.text[i]), this.charWidths);
                    }
            }
        }

        // The word after the last space or break never reached a space, so it is checked here.
        if (remaining - wordWidth < 0 && lastSpace >= 0)
        {
            this.text[lastSpace] = -76;
            ++breakCount;
            remaining = this.maxWidth;
        }

        if (length > 0)
        {
            // Lines are breaks plus one. For example, two breaks give 3 lines.
            this.lineCount = breakCount + 1;
        }
        else
        {
            this.lineCount = 0;
        }

        // Text with marks needs the taller line height
        if (markCount > 0)
        {
            // With marks, rows get the full font size + 2, for example 28 + 2 = 30 instead of 16 +
            // 2 = 18.
            this.lineHeight = this.fontSizes[variant] + 2;
            this.hasExtendedChars = true;
        }
        else
        {
            this.lineHeight = this.smallFontSizes[variant] + 2;
            this.hasExtendedChars = false;
        }

        int line = 0;
        // One entry per line plus a last entry equal to text.length. Line n spans lineStarts[n] to
        // lineStarts[n+1]-1.
        this.lineStarts = new int[this.lineCount + 1];
        this.lineStarts[0] = 0;
        this.lineStarts[this.lineCount] = this.text.length;
        ++line;

        // Scans the whole array, so breaks past length still get entries.
        for (int i = 0; i < this.text.length; ++i)
        {
            switch (this.text[i])
            {
                case -96:
                case -76:
                    this.lineStarts[line] = i + 1;
                    ++line;
                }
        }

        // For example, 200 pixels of height with 18-pixel lines gives 11 lines.
        int lines = this.availableHeight / this.lineHeight;

        if (lines != -1)
        {
            this.linesPerPage = (byte)lines;
        }
        else
        {
            this.linesPerPage = 0;
        }

        this.lastPage = false;

        if (this.text.length == 0)
        {
            this.topLine = 0;
            this.linesPerPage = 0;
            this.lastPage = true;
        }
        else
        {
            this.topLine = 0;

            // For example, 11 page lines but 5 text lines gives 5, so no row reads past
            // lineStarts.
            if (this.linesPerPage > this.lineCount)
            {
                this.linesPerPage = this.lineCount;
            }

            if (this.linesPerPage != 0)
            {
                this.breakPoints = new int[this.linesPerPage][2];
                this.justify = true;

                for (int row = 1; row <= this.linesPerPage; ++row)
                {
                    // A row's range ends at the break byte before the next line start, or at the
                    // last byte for the final line.
                    int[] result = findBreak(this.maxWidth, this.text, this.charWidths, this.lineStarts[row - 1], this.lineStarts[row] - 1);
                    this.breakPoints[row - 1][0] = result[0];
                    this.breakPoints[row - 1][1] = result[1];
                }

                // When the whole text fits on one page, its last line is not stretched.
                if (this.linesPerPage == this.lineCount)
                {
                    this.lastPage = true;
                    this.breakPoints[this.linesPerPage - 1][0] = 0;
                    this.breakPoints[this.linesPerPage - 1][1] = 0;
                }
            }
        }
    }

    private static int widthOf(int code, short[] protScansCx)
    {
        // Maps a negative byte to 0..255 so it can index charWidths.
        if (code < 0)
        {
            code += 256;
        }
        
        switch (code)
        {
            case 160:
            case 180:
                // Breaks take no width.
                return 0;
        }
        
        // For example, charWidths[65] = 300 and charWidths[66] = 309 give a width of 9.
        return (code == 160) ? (protScansCx[192] - protScansCx[code]) : (protScansCx[code + 1] - protScansCx[code]);
    }

    /**
     * Finds where filler glyphs go to justify the line from {@code from} to {@code to}.
     * Returns the index to insert after and the number of filler glyphs.
     */
    private static int[] findBreak(int width, byte[] chars, short[] widths, int from, int to)
    {
        // Stays 0 when no listed character appears, and callers treat 0 as a row without filler.
        int breakIndex = 0;
        int used = 0;
        int[] result = {0, 0};
        boolean stop = false;

        while (from <= to)
        {
            // Only a hard break stops the scan early; a wrapped break counts as zero width.
            switch (Game.app.imageUtil.charIndex(chars[from]))
            {
                case 160:
                    // A line ending in a hard break is not stretched: position 0 and, with used
                    // equal to width, zero fillers.
                    breakIndex = 0;
                    used = width;
                    stop = true;
                    break;
                default:
                    byte ch = chars[from];
                    // Each character found in this list makes its position the candidate; the last
                    // one found on the line wins.
                    byte[] joinable = {3, 4, 6, 7, 9, 10, 16, 18, 19, 20, 22, 23, 25, 26, 30, 33, 34, 38, 41, 45, 46, 48, 51, 52, 55, 56, 59, 67, 69, 70, 73, 74, 77, 78, 81, 82, 85, 88, 89, 92, 93, 96, 99, 100, 103, 104, 107, 108, 111, 115, 118, 119};
                    boolean found = false;

                    for (int k = 0; k < joinable.length; ++k)
                    {
                        if (ch == joinable[k])
                        {
                            found = true;
                            break;
                        }
                    }

                    if (found)
                    {
                        breakIndex = from;
                    }

                    // Marks above 160 add no width, as in layout.
                    if (Game.app.imageUtil.charIndex(chars[from]) <= 160)
                    {
                        used += widthOf(chars[from], widths);
                    }
            }

            if (stop)
            {
                break;
            }

            ++from;
        }

        // If a mark follows the chosen character, the filler goes after the mark so the mark stays
        // with its base.
        if (breakIndex + 1 < chars.length && Game.app.imageUtil.charIndex(chars[breakIndex + 1]) >= 161)
        {
            ++breakIndex;
        }

        result[0] = breakIndex;
        // For example, width 100, used 83 and a filler width of 4 give 4 fillers, with 1 pixel
        // left over.
        result[1] = (width - used) / widthOf(158, widths);
        return result;
    }

    /**
     * Returns x positions for the visible text, with one more entry than visible bytes: entry 0 is
     * the right edge of the first line, and entry k + 1 is the x after byte start + k has been
     * placed.
     */
    public final short[] getCharPositions()
    {
        int start = this.lineStarts[this.topLine];
        int end = this.lineStarts[this.topLine + this.linesPerPage] - 1;
        short[] positions = new short[end - start + 2];
        int breakIndex = 0;
        int extraSpaces = 0;
        int spaceWidth = widthOf(158, this.charWidths);
        int line = 0;

        // The first row's justification is loaded here; later rows load theirs at each break byte.
        if (this.breakPoints != null && this.breakPoints[0][0] != 0 && this.justify)
        {
            breakIndex = this.breakPoints[0][0];
            extraSpaces = this.breakPoints[0][1];
        }

        int from = start;
        int to = end;
        int x = this.originX + this.maxWidth;
        positions[0] = (short)x;

        for (int i = from; i <= to; ++i)
        {
            switch (Game.app.imageUtil.charIndex(this.text[i]))
            {
                case 159:
                    x -= widthOf(Game.app.imageUtil.charIndex(this.text[i]), this.charWidths);
                    break;
                // A break starts the next row at the right edge with that row's justification.
                case 160:
                case 180:
                    ++line;
                    extraSpaces = 0;
                    breakIndex = 0;

                    if (this.justify && this.breakPoints != null && line < this.linesPerPage && this.breakPoints[line][0] != 0)
                    {
                        breakIndex = this.breakPoints[line][0];
                        extraSpaces = this.breakPoints[line][1];
                    }

                    x = this.originX + this.maxWidth;
                    break;
                default:
                    // Marks leave x where it is, as in draw.
                    if (Game.app.imageUtil.charIndex(this.text[i]) < 161 || Game.app.imageUtil.charIndex(this.text[i]) > 190)
                    {
                        x -= widthOf(Game.app.imageUtil.charIndex(this.text[i]), this.charWidths);
                    }

                    // The gap that draw fills with filler glyphs is skipped here by the same
                    // amount.
                    if (i == breakIndex)
                    {
                        x -= extraSpaces * spaceWidth;
                        extraSpaces = 0;
                    }
            }

            positions[i - start + 1] = (short)x;
        }

        return positions;
    }

    public final void draw()
    {
        int spaceWidth = widthOf(158, this.charWidths);
        int line = -1;
        // Starts one line above and adds lineHeight before each row, so row 0 lands at scrollY.
        int y = this.scrollY - this.lineHeight;

        for (int row = 0; row < this.linesPerPage; ++row)
        {
            ++line;
            int breakIndex = 0;
            int extraSpaces = 0;

            // line always equals row here, so row n uses breakPoints[n].
            if (this.justify && this.breakPoints != null && line < this.linesPerPage && this.breakPoints[line][0] != 0)
            {
                breakIndex = this.breakPoints[line][0];
                extraSpaces = this.breakPoints[line][1];
            }

            y += this.lineHeight;
            int x = this.originX + this.maxWidth;
            this.setCursor(x, y);

            for (int pos = this.lineStarts[row + this.topLine]; pos < this.lineStarts[row + this.topLine + 1]; ++pos)
            {
                switch (Game.app.imageUtil.charIndex(this.text[pos]))
                {
                    case 159:
                        // Moves left first, but the cursor stays at the right edge until after
                        // drawHighlight, so the rectangle covers the space.
                        int width = widthOf(Game.app.imageUtil.charIndex(this.text[pos]), this.charWidths);
                        x -= width;
                        this.drawHighlight(pos, width, this.graphics);
                        this.setCursor(x, y);
                        break;
                    case 160:
                    case 180:
                        break;
                    default:
                        width = widthOf(Game.app.imageUtil.charIndex(this.text[pos]), this.charWidths);

                        // A mark is drawn at the current x, which is already the left edge of the
                        // base glyph before it.
                        if (Game.app.imageUtil.charIndex(this.text[pos]) >= 161 && Game.app.imageUtil.charIndex(this.text[pos]) <= 190)
                        {
                            this.setCursor(x, y);
                            this.drawGlyph(this.accentImage, Game.app.imageUtil.charIndex(this.text[pos]), this.graphics, width, pos);
                        }
                        else if (Game.app.imageUtil.charIndex(this.text[pos]) <= 160)
                        {
                            // Highlight, then move left by the glyph width and draw, so the
                            // glyph's left edge is at x.
                            this.drawHighlight(pos, width, this.graphics);
                            x -= width;
                            this.setCursor(x, y);
                            this.drawGlyph(this.glyphImage, Game.app.imageUtil.charIndex(this.text[pos]), this.graphics, width, pos);
                            this.lastChar = Game.app.imageUtil.charIndex(this.text[pos]);
                        }

                        // Fill the justification gap with filler glyphs
                        if (pos == breakIndex)
                        {
                            // Covers the whole filler gap at once, left of the cursor after the
                            // base glyph.
                            this.drawHighlight(pos, extraSpaces * spaceWidth, this.graphics);

                            for (int k = 1; k <= extraSpaces; ++k)
                            {
                                x -= spaceWidth;
                                this.setCursor(x, y);
                                this.drawGlyph(this.glyphImage, 158, this.graphics, spaceWidth, pos);
                            }

                            extraSpaces = 0;
                        }
                }
            }
        }
    }

    public final void reflow()
    {
        this.lastPage = false;
        // Re-wraps the whole text at the current width and variant; wrapped breaks from earlier
        // layouts turn back into spaces first.
        this.layoutLines(this.text.length);
    }

    public final void refresh()
    {
        this.lastPage = false;
        this.layoutLines(this.text.length);
    }

    private void setCursor(int x, int y)
    {
        this.cursorX = x;
        this.cursorY = y;
    }

    private void drawGlyph(Image image, int code, Graphics g, int width, int pos)
    {
        // Base glyphs and fillers are drawn right at the cursor; only marks are moved.
        int[] position = {this.cursorX, this.cursorY};
        
        // Marks are placed relative to the last drawn base glyph
        if (code >= 161 && code <= 190 && this.lastChar != -1 && code != 158)
        {
            // Offsets are measured against the last base glyph drawn, not against the previous
            // byte.
            int baseWidth = widthOf(this.lastChar, this.charWidths);
            int previous;
            
            if (pos - 1 >= 0)
            {
                previous = Game.app.imageUtil.charIndex(this.text[pos - 1]);
            }
            else
            {
                previous = 0;
            }
            
            int next;
            
            if (pos + 1 < this.text.length)
            {
                next = Game.app.imageUtil.charIndex(this.text[pos + 1]);
            }
            else
            {
                next = 0;
            }

            // A previous byte of 161 or more, such as a mark or a wrapped break, gets only a
            // 1-pixel shift to the right and no vertical shift.
            if (previous >= 161)
            {
                ++position[0];
            }
            else if (next >= 161 && next <= 190)
            {
                // When another mark follows, this one is centred on the base: base 12 and mark 6
                // give +3.
                position[0] += (baseWidth - width) / 2;

                // 164 and 166 take the second half of the offsets; other marks up to 168 take the
                // first half; 169 to 184 keep the cursor y.
                if (code != 164 && code != 166)
                {
                    if (code <= 168)
                    {
                        position[1] += this.yOffsets[this.lastChar];
                    }
                    else if (code >= 185)
                    {
                        position[1] += this.yOffsets[this.lastChar];
                        // For example, a baseline offset of 8 lifts the mark by 4 more pixels.
                        position[1] += -this.baselineOffsets[variant] / 2;
                    }
                }
                else
                {
                    position[1] += this.yOffsets[this.lastChar + 256];
                }
            }
            else
            {
                if (baseWidth > width)
                {
                    // A lone mark sits a third of the way in: base 12 and mark 6 give +2.
                    position[0] += (baseWidth - width) / 3;
                }

                if (code != 164 && code != 166)
                {
                    if (code <= 168)
                    {
                        position[1] += this.yOffsets[this.lastChar];
                    }
                    else if (code >= 185)
                    {
                        position[1] += this.yOffsets[this.lastChar];
                        position[1] += -this.baselineOffsets[variant] / 2;
                    }
                }
                else
                {
                    position[1] += this.yOffsets[this.lastChar + 256];
                }
            }
        }

        // Cuts width columns starting at charWidths[code] and glyphHeight rows from the top of the
        // strip image.
        g.drawRegion(image, this.charWidths[code], 0, width, this.glyphHeight, 0, position[0], position[1], 0);
    }

    private void shiftBreaks(boolean forward)
    {
        // Forward drops row 0 and moves every row up; backward drops the last row and moves every
        // row down. Either way the freed row must be recomputed by the caller.
        int step = forward ? 1 : -1;
        // For example, with 3 rows forward copies 1 to 0 then 2 to 1; backward copies 1 to 2 then
        // 0 to 1.
        int index = forward ? 1 : this.linesPerPage - 2;

        for (int i = 1; i < this.linesPerPage; ++i)
        {
            this.breakPoints[index - step][0] = this.breakPoints[index][0];
            this.breakPoints[index - step][1] = this.breakPoints[index][1];
            index += step;
        }
    }
    
    public final boolean nextPage()
    {
        if (!this.lastPage)
        {
            // Moves by one line, not a whole page.
            ++this.topLine;

            if (this.breakPoints != null && this.justify)
            {
                this.shiftBreaks(true);
                // Only the newly visible bottom row needs a fresh findBreak; the rest were shifted
                // up.
                int[] result = findBreak(this.maxWidth, this.text, this.charWidths, this.lineStarts[this.topLine + this.linesPerPage - 1], this.lineStarts[this.topLine + this.linesPerPage] - 1);
                this.breakPoints[this.linesPerPage - 1][0] = result[0];
                this.breakPoints[this.linesPerPage - 1][1] = result[1];
            }

            if (this.topLine + this.linesPerPage == this.lineCount)
            {
                this.lastPage = true;

                // The text's last line is not stretched.
                if (this.justify)
                {
                    this.breakPoints[this.linesPerPage - 1][0] = 0;
                    this.breakPoints[this.linesPerPage - 1][1] = 0;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean previousPage()
    {
        if (this.topLine != 0)
        {
            --this.topLine;

            if (this.breakPoints != null && this.justify)
            {
                this.shiftBreaks(false);
                // Only the newly visible top row needs a fresh findBreak.
                int[] result = findBreak(this.maxWidth, this.text, this.charWidths, this.lineStarts[this.topLine], this.lineStarts[this.topLine + 1] - 1);
                this.breakPoints[0][0] = result[0];
                this.breakPoints[0][1] = result[1];
            }

            this.lastPage = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean scrollForward()
    {
        return this.scrollTo(this.topLine + this.linesPerPage);
    }

    public final boolean scrollBackward()
    {
        return this.scrollTo(this.topLine - this.linesPerPage);
    }
    
    public final boolean scrollTo(int line)
    {
        boolean moved = false;
        int delta;

        // Jumps longer than a page go through seekTo, which recomputes every row. Shorter moves
        // step one line at a time. line must lie within 0..lineCount.
        if (Math.abs(delta = line - this.topLine) > this.linesPerPage)
        {
            this.seekTo(this.lineStarts[line]);
            // Reported as moved even when seekTo leaves topLine where it was.
            moved = true;
        }
        else
        {
            int i;

            if (delta > 0)
            {
                // Stops as soon as nextPage reports the last page.
                for (i = this.topLine; i < line && this.nextPage(); ++i)
                {
                    moved = true;
                }
            }
            else
            {
                for (i = this.topLine; i > line && this.previousPage(); --i)
                {
                    moved = true;
                }
            }
        }

        return moved;
    }

    public final void setMaxWidth(int width)
    {
        this.maxWidth = width;
    }

    public final void setAvailableHeight(int height)
    {
        this.availableHeight = height;
    }

    public final void setOrigin(int x, int y)
    {
        this.originX = x;
        this.scrollY = y;
    }

    public final void setVariant(byte index)
    {
        // Layout is not redone here; reflow or refresh must follow so wrapping uses the new
        // widths.
        this.loadVariant(index);
    }

    public final void nextVariant()
    {
        // Cycles through the variants: variant 3 of 4 goes to 0. As with setVariant, reflow or
        // refresh must follow.
        this.loadVariant((byte) ((byte) (variant + 1) % this.variantCount));
    }

    public final void setGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public final void addHighlight(int start, int end)
    {
        // Capacity in pairs; when full the array grows by 10 ints, that is 5 more pairs.
        int capacity = this.highlights.length / 2;

        if (this.highlightCount >= capacity)
        {
            int[] grown = new int[this.highlights.length + 10];
            System.arraycopy(this.highlights, 0, grown, 0, this.highlights.length);
            this.highlights = null;
            this.highlights = grown;
        }

        for (int i = 0; i < this.highlightCount; ++i)
        {
            // A range with the same start is not added twice: it keeps the longer end. Stored (5,
            // 20) stays after adding (5, 12) and becomes (5, 30) after adding (5, 30).
            if (this.highlights[i << 1] == start)
            {
                if (this.highlights[(i << 1) + 1] > end)
                {
                    return;
                }

                this.highlights[i << 1] = start;
                this.highlights[(i << 1) + 1] = end;
                return;
            }
        }

        this.highlights[this.highlightCount << 1] = start;
        this.highlights[(this.highlightCount << 1) + 1] = end;
        ++this.highlightCount;
    }

    public final int getFirstHighlight()
    {
        // Returns Integer.MAX_VALUE when there are no highlights.
        int min = Integer.MAX_VALUE;

        for (short i = 0; i < this.highlightCount; ++i)
        {
            if (this.highlights[i << 1] < min)
            {
                min = this.highlights[i << 1];
            }
        }

        return min;
    }

    private void drawHighlight(int pos, int width, Graphics graphics)
    {
        // Without marks the rectangle moves down by fontSize - lineHeight (28 - 18 = 10), and
        // cursorY keeps the change until the next setCursor.
        this.cursorY = (this.hasExtendedChars) ? this.cursorY : (this.cursorY + this.fontSizes[variant] - this.lineHeight);
        
        for (int i = 0; i < this.highlightCount; ++i)
        {
            // Only the first matching range is drawn, so overlapping ranges do not paint twice.
            if (pos >= this.highlights[i << 1] && pos <= this.highlights[(i << 1) + 1])
            {
                graphics.setColor(ConfigStore.highlightColor);
                
                if (Game.rightToLeft)
                {
                    // In right-to-left mode the cursor is the right edge of the filled area.
                    graphics.fillRect(this.cursorX - width, this.cursorY, width, this.lineHeight);
                }
                else
                {
                    graphics.fillRect(this.cursorX, this.cursorY, width, this.lineHeight);
                }
                
                break;
            }
        }
    }
    
    public final int[] getLineStarts()
    {
        // For example, a page starting at 40 with breaks at 55 and 70 gives 39, 55 and 70 for
        // three lines.
        int count = this.linesPerPage > this.lineCount ? this.lineCount : this.linesPerPage;
        int[] starts = new int[count];
        int start = this.getPageStart();
        // Each entry points at the break byte before its line. The first one is one before the
        // page start to match; with no line there is none.
        if (count > 0)
        {
            starts[0] = start - 1;
        }
        int n = 1;
        
        // Scans until count - 1 break bytes are found, so the page's lines must each end in a
        // break.
        for (int pos = start; n < count; ++pos)
        {
            if (this.text[pos] == -96 || this.text[pos] == -76)
            {
                starts[n] = pos;
                ++n;
            }
        }

        return starts;
    }

    public final boolean hasExtendedChars() {
        return this.hasExtendedChars;
    }
    
    public final int getPageStart()
    {
        return this.lineStarts[this.topLine];
    }
    
    public final int getPageEnd()
    {
        // The start of the line after the page, or text.length when the page reaches the end.
        return this.lineStarts[this.topLine + this.linesPerPage];
    }
    
    /**
     * Moves topLine so the line holding pos is visible, then rebuilds every justification row and
     * lastPage.
     */
    public final void seekTo(int pos)
    {
        int start = this.getPageStart();
            
        if (pos < start)
        {
            int line;

            // Going back, the first line at or above topLine - 1 that starts at or before pos
            // becomes the top line.
            for (line = this.topLine - 1; line >= 0; --line)
            {
                if (pos >= this.lineStarts[line])
                {
                    this.topLine = line;
                    break;
                }
            }
        }
        else if (pos > start)
        {
            int line;
            
            for (line = this.topLine; line < this.lineCount - this.linesPerPage && pos >= this.lineStarts[line + 1]; ++line)
            {
                ++this.topLine;
            }
        }
        
        if (this.breakPoints != null && this.justify)
        {
            // Rebuilt only when justification is already on, so an unjustified layout stays
            // unjustified.
            this.breakPoints = null;
            this.breakPoints = new int[this.linesPerPage][2];
            this.justify = true;
            
            for (int i = 1; i <= this.linesPerPage; ++i)
            {
                int[] result = findBreak(this.maxWidth, this.text, this.charWidths, this.lineStarts[this.topLine + i - 1], this.lineStarts[this.topLine + i] - 1);
                this.breakPoints[i - 1][0] = result[0];
                this.breakPoints[i - 1][1] = result[1];
            }
        }
        
        if (this.topLine + this.linesPerPage == this.lineCount)
        {
            this.lastPage = true;
            
            if (this.justify)
            {
                this.breakPoints[this.linesPerPage - 1][0] = 0;
                this.breakPoints[this.linesPerPage - 1][1] = 0;
            }
        }
        else
        {
            this.lastPage = false;
        }
    }
    
    /**
     * Counts break bytes in lo up to hi - 1, which is the number of line starts passed between two
     * positions.
     */
    public final int countBreaks(int lo, int hi)
    {
        int count = 0;

        for (int i = lo; i < hi; ++i)
        {
            if (this.text[i] == -96 || this.text[i] == -76)
            {
                ++count;
            }
        }

        return count;
    }
}
