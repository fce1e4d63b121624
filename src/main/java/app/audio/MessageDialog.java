package app.audio;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A message box over the middle of the screen: glyph text wrapped at its spaces, room below the
 * text for a field of lineHeight when one is set, and the box's two soft-key labels.
 */
public final class MessageDialog {
    private static final int SPACE = 223;
    private Canvas canvas;
    private byte[] text;
    private byte left;
    private byte right;
    private int lineHeight;
    private boolean visible;

    /** Shows text on c with soft-key labels left and right. */
    public final void show(Canvas c, byte[] message, byte leftLabel, byte rightLabel) {
        canvas = c;
        text = message;
        left = leftLabel;
        right = rightLabel;
        visible = true;
        canvas.repaint();
    }

    public final void hide() {
        visible = false;
    }

    public final void clear() {
        text = null;
        lineHeight = 0;
    }

    /** Height of the field the box keeps room for below its text. */
    public final void setLineHeight(int height) {
        lineHeight = height;
    }

    /** The text split into lines no wider than width, each ending before a space. */
    private Vector wrap(int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length; ++i) {
            if (i < text.length && (text[i] & 0xFF) != SPACE) {
                continue;
            }
            if (ImageUtil.measureBytes(text, start, i) > width && lastSpace > start) {
                addLine(lines, start, lastSpace);
                start = lastSpace + 1;
            }
            lastSpace = i;
        }
        if (start < text.length) {
            addLine(lines, start, text.length);
        }
        return lines;
    }

    private void addLine(Vector lines, int from, int to) {
        byte[] line = new byte[to - from];
        System.arraycopy(text, from, line, 0, line.length);
        lines.addElement(line);
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int x = Game.margin + 4;
        int width = Game.screenWidth - 2 * x;
        TextRenderer renderer = Game.app.textRenderer;
        Vector lines = text == null ? new Vector() : wrap(width - 12);
        int textHeight = lines.size() * renderer.textHeight;
        int top = Game.screenHeight / 2 - textHeight - 6;
        int bottom = Game.screenHeight / 2 + (lineHeight > 0 ? 2 * lineHeight + 16 : 6);
        g.setColor(ItemListView.colorSelected);
        g.fillRoundRect(x, top, width, bottom - top, 10, 10);
        g.setColor(ItemListView.colorBackground);
        g.drawRoundRect(x + 2, top + 2, width - 5, bottom - top - 5, 8, 8);
        renderer.setGraphics(g);
        renderer.setWidth(width - 12);
        renderer.setMode(1);
        for (int i = 0; i < lines.size(); ++i) {
            renderer.setText((byte[]) lines.elementAt(i));
            TextRenderer.setPosition(x + 6, top + 6 + i * renderer.textHeight);
            renderer.draw();
        }
        Game.app.layoutMetrics.drawSoftKeys(g, left, (byte) 0, right);
    }
}
