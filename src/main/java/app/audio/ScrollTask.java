package app.audio;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Moves the selected row of an ItemListView as a marquee: each tick shifts the text two pixels
 * towards its end and repaints, and once it has moved its whole width it starts over.
 */
final class ScrollTask extends TimerTask {
    private final ItemListView view;
    private byte[] text;
    private int offset;
    private int textWidth;

    ScrollTask(ItemListView owner) {
        view = owner;
    }

    public final void run() {
        offset += Game.leftToRight || Game.nativeText ? -2 : 2;
        if (offset >= textWidth || -offset >= textWidth) {
            offset = 0;
        }
        Canvas canvas = ItemListView.canvasOf(view);
        if (ItemListView.isActive() && canvas != null) {
            canvas.repaint();
        }
    }

    static byte[] textOf(ScrollTask task) {
        return task.text;
    }

    static int offsetOf(ScrollTask task) {
        return task.offset;
    }

    static void setText(ScrollTask task, byte[] text) {
        task.text = text;
    }

    static void setOffset(ScrollTask task, int offset) {
        task.offset = offset;
    }

    static void setTextWidth(ScrollTask task, int width) {
        task.textWidth = width;
    }

    final byte[] currentText() {
        return text;
    }

    final int currentTextWidth() {
        return textWidth;
    }

    final int currentOffset() {
        return offset;
    }
}
