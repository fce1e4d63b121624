package app.audio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one line of glyph text from a glyph sheet. Glyph c spans offsets[c] to offsets[c + 1] of
 * the sheet. Right to left (Game.rightToLeft) the first glyph stands at the right end of the
 * line. The font is /mth.fo/mth.tr/mth.tr(fontIndex + 1), 257 big-endian offsets, with its sheet
 * /mth.fo/mth.tr/mth.trs(fontIndex + 1).
 */
public final class TextRenderer {
    /** 0 for the small font, 1 for the large one. */
    public static byte fontIndex;
    /** The font the renderer has loaded; ImageUtil.refresh sets it with fontIndex. */
    public static byte variant;
    private static int originX;
    private static int originY;

    /** Glyph height per fontIndex. */
    public short[] heights = {14, 20};
    public short[] offsets;
    public Image sheet;
    public int textHeight;

    private Graphics graphics;
    private int width;
    private int mode;
    private byte[] text;
    private int textWidth;

    public TextRenderer() {
        load();
    }

    /** Loads the font of the current fontIndex. */
    public final void load() {
        try {
            InputStream in = getClass().getResourceAsStream("/mth.fo/mth.tr/mth.tr" + (fontIndex + 1));
            DataInputStream data = new DataInputStream(in);
            offsets = new short[257];
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = data.readShort();
            }
            in.close();
        } catch (Exception e) {
            offsets = new short[257];
        }
        sheet = Game.app.imageUtil.loadImage("/mth.fo/mth.tr/mth.trs" + (fontIndex + 1));
        textHeight = heights[fontIndex];
    }

    public static void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void setWidth(int w) {
        width = w;
    }

    /** 0 starts the line at its leading end, 1 centres a line that fits. */
    public final void setMode(int m) {
        mode = m;
    }

    public final void setText(byte[] t) {
        text = t;
        layout();
    }

    /** Measures the text. */
    public final void layout() {
        textWidth = text == null ? 0 : ImageUtil.measureBytes(text, 0, text.length);
    }

    /** Draws the text at the position, clipped to the line width. */
    public final void draw() {
        if (text == null || sheet == null) {
            return;
        }
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        graphics.clipRect(originX, originY, width, textHeight);
        int gap = mode == 1 && textWidth < width ? (width - textWidth) / 2 : 0;
        int x = Game.rightToLeft ? originX + width - gap : originX + gap;
        for (int i = 0; i < text.length; ++i) {
            int c = text[i] & 0xFF;
            int w = offsets[c + 1] - offsets[c];
            if (w <= 0) {
                continue;
            }
            if (Game.rightToLeft) {
                x -= w;
            }
            graphics.drawRegion(sheet, offsets[c], 0, w, textHeight, 0, x, originY, 0);
            if (!Game.rightToLeft) {
                x += w;
            }
        }
        graphics.setClip(cx, cy, cw, ch);
    }
}
