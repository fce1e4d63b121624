package app.audio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and drawing helpers, glyph-code helpers and the screen-size rules.
 */
public final class ImageUtil {

    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** A big-endian 32-bit value from four bytes. */
    public final int readInt(byte[] b) {
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    /** The unsigned glyph code of a byte. */
    public static short charIndex(byte b) {
        return (short) (b & 0xFF);
    }

    /** The image scaled to percent of its size, nearest pixel. */
    public final Image scaleImage(Image image, int percent) {
        int w = image.getWidth();
        int h = image.getHeight();
        int sw = w * percent / 100;
        int sh = h * percent / 100;
        if (sw <= 0 || sh <= 0) {
            return image;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int y = 0; y < sh; ++y) {
            for (int x = 0; x < sw; ++x) {
                dst[y * sw + x] = src[(y * h / sh) * w + x * w / sw];
            }
        }
        return Image.createRGBImage(dst, sw, sh, true);
    }

    /** Fills the w by h area at x, y with copies of img. */
    public static void drawTiled(Graphics g, Image img, int w, int h, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int iw = img.getWidth();
        int ih = img.getHeight();
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(img, tx, ty, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Width of text[from..to) in the glyphs of the shared TextRenderer. */
    public static short measureBytes(byte[] text, int from, int to) {
        short[] offsets = Game.app.textRenderer.offsets;
        int width = 0;
        for (int i = from; i < to; ++i) {
            int c = text[i] & 0xFF;
            width += offsets[c + 1] - offsets[c];
        }
        return (short) width;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * The decimal digits of value as glyph codes, one code per digit: 171..180 are the native
     * digits, 181..190 the western ones.
     */
    public static byte[] numberToBytes(int value, boolean nativeDigits) {
        String digits = Integer.toString(value);
        byte[] codes = new byte[digits.length()];
        int zero = nativeDigits ? 171 : 181;
        for (int i = 0; i < codes.length; ++i) {
            codes[i] = (byte) (zero + digits.charAt(i) - '0');
        }
        return codes;
    }

    /**
     * Sets Game.deviceType and the text renderer's font from the screen size: a short side of 240
     * or more is a big screen (2, the large font), 176 or more a middle one (1), anything smaller
     * a small one (0).
     */
    public static void refresh() {
        int shortSide = Game.screenWidth < Game.screenHeight ? Game.screenWidth : Game.screenHeight;
        if (shortSide >= 240) {
            Game.deviceType = 2;
        } else if (shortSide >= 176) {
            Game.deviceType = 1;
        } else {
            Game.deviceType = 0;
        }
        TextRenderer.fontIndex = (byte) (Game.deviceType == 2 ? 1 : 0);
        TextRenderer.variant = TextRenderer.fontIndex;
    }

    /** The image turned 90 degrees clockwise. */
    public static Image rotate(Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        // Source pixel (x, y) lands at (h - 1 - y, x) of the h by w result.
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                out[x * h + (h - 1 - y)] = in[y * w + x];
            }
        }
        // A mutable image, since the reader keeps drawing into the rotated buffer.
        Image result = Image.createImage(h, w);
        result.getGraphics().drawRGB(out, 0, h, 0, 0, h, w, false);
        return result;
    }

    /**
     * Whether the page has audio parts in the open section's mth.part: the file count comes first,
     * then one entry per page naming the 1-based int that holds that page's part count.
     */
    public static boolean hasImage(int pageId) {
        try {
            InputStream in = ImageUtil.class.getResourceAsStream("/mth.da/1/" + Game.bookId + "/mth.part");
            if (in == null) {
                return false;
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            boolean result = false;
            if (pageId >= 1 && pageId <= count) {
                data.skip((pageId - 1) << 2);
                int entry = data.readInt();
                data.skip((entry - 1 - (pageId + 1)) << 2);
                result = data.readInt() > 0;
            }
            in.close();
            return result;
        } catch (Exception e) {
            return false;
        }
    }
}
