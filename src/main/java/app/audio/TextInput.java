package app.audio;

import javax.microedition.lcdui.Graphics;

/**
 * Number entry fields, drawn with the digit font. Fields are numbered from 1 where they are
 * placed; activeField and texts count from 0. Digit keys append while the field has room, the
 * clear key (-8) deletes the last digit.
 */
final class TextInput {
    ReaderCanvas owner;
    int activeField;
    String[] texts;
    private int[][] fields;
    private boolean active;

    final void init(int fieldCount) {
        texts = new String[fieldCount];
        fields = new int[fieldCount][5];
        for (int i = 0; i < fieldCount; ++i) {
            texts[i] = "";
        }
        activeField = 0;
    }

    /** Places field number field at x, y, width by height, holding up to maxDigits digits. */
    final void setField(int field, int x, int y, int width, int height, int maxDigits) {
        int[] f = fields[field - 1];
        f[0] = x;
        f[1] = y;
        f[2] = width;
        f[3] = height;
        f[4] = maxDigits;
    }

    final void activate() {
        active = true;
    }

    final void deactivate() {
        active = false;
    }

    final void setText(String text, int field) {
        texts[field] = text;
    }

    final void handleKey(int key) {
        String text = texts[activeField];
        if (key >= 48 && key <= 57) {
            if (text.length() < fields[activeField][4]) {
                texts[activeField] = text + (char) key;
            }
        } else if (key == -8 && text.length() > 0) {
            texts[activeField] = text.substring(0, text.length() - 1);
        }
    }

    final int getFieldX(int field) {
        return fields[field - 1][0];
    }

    final int getFieldY(int field) {
        return fields[field - 1][1];
    }

    final void paint(Graphics g) {
        GlyphFont font = Game.app.glyphFont;
        for (int i = 0; i < fields.length; ++i) {
            int[] f = fields[i];
            g.setColor(PageIndex.colorFill);
            g.fillRect(f[0], f[1], f[2], f[3]);
            g.setColor(PageIndex.colorBorder);
            g.drawRect(f[0], f[1], f[2], f[3]);
            int textWidth = font.measureText(texts[i]);
            int x = f[0] + 5;
            font.drawText(g, texts[i], x, f[1] + (f[3] - font.getCharHeight()) / 2, (byte) 0, (byte) 0);
            if (active && i == activeField) {
                g.setColor(PageIndex.colorText);
                g.drawLine(x + textWidth + 1, f[1] + 3, x + textWidth + 1, f[1] + f[3] - 3);
            }
        }
    }
}
