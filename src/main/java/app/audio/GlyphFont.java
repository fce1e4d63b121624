package app.audio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A monospaced digit font cut from one image. Each glyph is a fixed charWidth by charHeight cell:
 * two digit sets side by side, followed by the digitMap extras.
 */
public final class GlyphFont {
    /**
     * Indexed by TextRenderer.fontIndex, so only 0 and 1 are valid.
     */
    private static final byte[] widths = {7, 12};
    private static final byte[] heights = {11, 17};
    private byte charWidth = 7;
    private byte charHeight = 11;

    /*
     Extra glyphs placed after the two digit sets.
     Column 1 holds the character code; the row number selects the glyph.
     Used by: drawText()
    */
    private static final byte[][] digitMap = {
        {0, 58},
        {1, 47}
    };
    private int digitCount = 0;
    private Image glyphSheet = null;

    public GlyphFont() {
        // Load the monospaced glyph image for the current font index.
        glyphSheet = Game.app.imageUtil.loadImage("/mth.fo/mth.nuf/mth.nf" + (TextRenderer.fontIndex + 1));

        // Set glyph dimensions based on the font index.
        charWidth = widths[TextRenderer.fontIndex];
        charHeight = heights[TextRenderer.fontIndex];

        // Store the number of entries in digitMap for indexing.
        digitCount = digitMap.length;
    }

    // Draw a string of digits and mapped characters from the glyph sheet.
    // Style: 0 = primary digit set, 1 = secondary digit set.
    // Row: vertical index of the glyph row in the image.
    public final void drawText(Graphics g, String text, int x, int y, byte style, byte row) {
        int length = text.length();

        for (int i = 0; i < length; i++) {
            int srcX = 0;
            char c = text.charAt(i);

            // Check special digit map entries.
            // If found, use the mapped glyph index past the 20 digit glyphs.
            int foundIndex = -1;
            // Mapped characters are matched before Character.digit, so they never reach the digit
            // arithmetic.
            for (int j = 0; j < digitCount; j++) {
                if (c == (char) digitMap[j][1]) {
                    foundIndex = j;
                    break;
                }
            }
            if (foundIndex == -1) {
                // Standard glyph calculation based on style.
                int digit = Character.digit(c, 10);
                // Text should hold only digits or digitMap characters. Any style other than 0 or 1
                // leaves srcX at 0.
                switch (style) {
                    case 0:
                        srcX = digit * charWidth;
                        break;
                    case 1:
                        // For example, '3' in style 1 at width 7 gives (3 + 10) * 7 = 91.
                        srcX = (digit + 10) * charWidth;
                        break;
                }
            } else {
                // Special mapped glyph, placed after both digit sets.
                srcX = (foundIndex + 20) * charWidth;
            }

            // Draw the glyph from the source sheet to the screen at the computed position.
            g.drawRegion(glyphSheet, srcX, row * charHeight, charWidth, charHeight, 0, x + i * charWidth, y, 0);
        }
    }

    // Return the total width in pixels of a given digit string.
    public final int measureText(String text) {
        int length = text.length(); // length of the digit string
        // This matches drawText, which advances exactly charWidth per character.
        return charWidth * length;
    }

    // Return the glyph height in pixels
    public final byte getCharHeight() {
        return charHeight;
    }

    // Return the glyph width in pixels
    public final byte getCharWidth() {
        return charWidth;
    }
}
