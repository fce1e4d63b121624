package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen keypad of a touch screen: a popup grid of keys that stands above the number field
 * of the canvas's dialog. Kind 1 is the digit pad: 1 to 9 in three rows, then 0 under 8 and the
 * delete key beside it. keyAt answers the key code under a point: the digit's character code,
 * 314 for delete, 300 for none.
 */
public final class ButtonPainter {
    public static int borderColor = 0;
    public static int fillColor = 0xFFFFFF;

    static final short NONE = 300;
    static final short DELETE = 314;
    /** The digit pad's keys, row by row. */
    private static final short[][] KEYS = {
        {49, 50, 51},
        {52, 53, 54},
        {55, 56, 57},
        {NONE, 48, DELETE}
    };

    private int x;
    private int y;
    private int keyWidth;
    private int keyHeight;
    private int selectedRow;
    private int selectedColumn;

    /**
     * Places the pad of the given kind on canvas: centred, its bottom just above the dialog's
     * number field (which ReaderCanvas puts a field height and 10 below the middle).
     */
    public final void attach(byte kind, Canvas canvas) {
        GlyphFont font = Game.app.glyphFont;
        keyWidth = font.getCharWidth() + 16;
        keyHeight = font.getCharHeight() + 8;
        int fieldTop = canvas.getHeight() / 2 + font.getCharHeight() + 20;
        x = (canvas.getWidth() - KEYS[0].length * keyWidth) / 2;
        y = fieldTop - 2 - KEYS.length * keyHeight;
    }

    public final void setSelectedRow(int row) {
        selectedRow = row;
    }

    public final void setSelectedColumn(int column) {
        selectedColumn = column;
    }

    /** The keys with their labels; the selected key is drawn in the cursor colour. */
    public final void paint(Graphics g) {
        GlyphFont font = Game.app.glyphFont;
        for (int row = 0; row < KEYS.length; ++row) {
            for (int column = 0; column < KEYS[row].length; ++column) {
                short key = KEYS[row][column];
                if (key == NONE) {
                    continue;
                }
                int kx = x + column * keyWidth;
                int ky = y + row * keyHeight;
                g.setColor(row == selectedRow && column == selectedColumn ? ItemListView.colorCursor : fillColor);
                g.fillRect(kx, ky, keyWidth, keyHeight);
                g.setColor(borderColor);
                g.drawRect(kx, ky, keyWidth, keyHeight);
                if (key == DELETE) {
                    // A left-pointing arrow head
                    int cx = kx + keyWidth / 2;
                    int cy = ky + keyHeight / 2;
                    int half = keyHeight / 4;
                    g.fillTriangle(cx - half, cy, cx + half, cy - half, cx + half, cy + half);
                } else {
                    font.drawText(g, String.valueOf((char) key), kx + (keyWidth - font.getCharWidth()) / 2,
                            ky + (keyHeight - font.getCharHeight()) / 2, (byte) 0, (byte) 0);
                }
            }
        }
    }

    /** The code of the key under px, py: a digit's character code, 314 delete, 300 none. */
    public final short keyAt(int px, int py) {
        if (px < x || py < y) {
            return NONE;
        }
        int column = (px - x) / keyWidth;
        int row = (py - y) / keyHeight;
        if (row >= KEYS.length || column >= KEYS[row].length) {
            return NONE;
        }
        return KEYS[row][column];
    }
}
