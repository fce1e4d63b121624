package app.audio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title bar, the soft-key bar and their sizes. The art lies in the theme's size folder:
 * mth.hb and mth.fb are the bar tiles, mth.tt holds one title per row, mth.sk one soft-key label
 * per row (row 0 is no label) and mth.ar the left and right arrows side by side.
 */
public final class LayoutMetrics {
    public static int headerHeight;
    public static int footerHeight;
    /** Space above and below the content, the bars included. */
    public static int topMargin;
    public static int bottomMargin;

    private Image headerImage;
    private Image footerImage;
    private Image titleImage;
    private Image labelImage;
    private Image arrowImage;

    /** Reloads the bar art for the screen size and derives the metrics from it. */
    public final void update() {
        String folder = Game.themePath + (Game.deviceType == 2 ? "mth.b/" : "mth.s/");
        ImageUtil util = Game.app.imageUtil;
        headerImage = util.loadImage(folder + "mth.hb");
        footerImage = util.loadImage(folder + "mth.fb");
        titleImage = util.loadImage(folder + "mth.tt");
        labelImage = util.loadImage(folder + "mth.sk");
        arrowImage = util.loadImage(folder + "mth.ar");
        headerHeight = headerImage.getHeight();
        footerHeight = footerImage.getHeight();
        topMargin = headerHeight;
        bottomMargin = footerHeight;
    }

    private void drawHeader(Graphics g) {
        ImageUtil.drawTiled(g, headerImage, Game.screenWidth, headerHeight, 0, 0);
    }

    /** The title bar with title number index of mth.tt. */
    public final void drawTitle(Graphics g, int index) {
        drawHeader(g);
        int w = titleImage.getWidth();
        int x = (Game.screenWidth - w) / 2;
        g.clipRect(x, 0, w, headerHeight);
        g.drawImage(titleImage, x, -index * headerHeight, 0);
        ImageUtil.resetClip(g);
    }

    /** The title bar with a line of glyph text. */
    public final void drawTitle(Graphics g, byte[] text) {
        drawHeader(g);
        TextRenderer renderer = Game.app.textRenderer;
        renderer.setGraphics(g);
        renderer.setWidth(Game.screenWidth - 2 * Game.margin);
        renderer.setMode(1);
        renderer.setText(text);
        TextRenderer.setPosition(Game.margin, (headerHeight - renderer.textHeight) / 2);
        renderer.draw();
    }

    private int drawLabel(Graphics g, byte label, int x) {
        if (label == 0) {
            return 0;
        }
        int w = labelImage.getWidth();
        int y = Game.screenHeight - footerHeight;
        g.clipRect(x, y, w, footerHeight);
        g.drawImage(labelImage, x, y - label * footerHeight, 0);
        ImageUtil.resetClip(g);
        return w;
    }

    /**
     * The soft-key bar with labels left, middle and right (0 for none); returns the width the
     * labels take.
     */
    public final int drawSoftKeys(Graphics g, byte left, byte middle, byte right) {
        ImageUtil.drawTiled(g, footerImage, Game.screenWidth, footerHeight, 0, Game.screenHeight - footerHeight);
        int w = labelImage.getWidth();
        return drawLabel(g, left, 0) + drawLabel(g, middle, (Game.screenWidth - w) / 2)
                + drawLabel(g, right, Game.screenWidth - w);
    }

    /** The arrows on either side of a centred area width wide in the soft-key bar. */
    public final void drawArrows(Graphics g, boolean left, boolean right, int width) {
        int w = getArrowWidth();
        int h = arrowImage.getHeight();
        int y = Game.screenHeight - footerHeight + (footerHeight - h) / 2;
        if (left) {
            int x = (Game.screenWidth - width) / 2 - w;
            g.clipRect(x, y, w, h);
            g.drawImage(arrowImage, x, y, 0);
            ImageUtil.resetClip(g);
        }
        if (right) {
            int x = (Game.screenWidth + width) / 2;
            g.clipRect(x, y, w, h);
            g.drawImage(arrowImage, x - w, y, 0);
            ImageUtil.resetClip(g);
        }
    }

    public final int getArrowWidth() {
        return arrowImage.getWidth() / 2;
    }
}
