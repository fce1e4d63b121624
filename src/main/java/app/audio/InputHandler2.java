package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The page store of the open section /mth.da/1/(Game.bookId)/: page id's text is the file named
 * by the id, and mth.tt holds the titles, a count byte and then each title as a length byte and
 * its glyph codes. Page ids count from 1.
 */
public final class InputHandler2 {
    private int titlesBook = -1;
    private byte[][] titles;

    /** The whole resource at path, a fresh array; empty when there is none. */
    static byte[] readResource(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = InputHandler2.class.getResourceAsStream(path);
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    /** A fresh copy of the page's text, since Book lays its breaks into the array. */
    public final byte[] getPage(int id) {
        return readResource("/mth.da/1/" + Game.bookId + "/" + id);
    }

    /** The page's title, or null past the last page. */
    public final byte[] getTitle(int id) {
        if (titlesBook != Game.bookId) {
            byte[] data = readResource("/mth.da/1/" + Game.bookId + "/mth.tt");
            titles = new byte[data.length == 0 ? 0 : data[0] & 0xFF][];
            for (int i = 0, pos = 1; i < titles.length; ++i) {
                titles[i] = new byte[data[pos] & 0xFF];
                System.arraycopy(data, pos + 1, titles[i], 0, titles[i].length);
                pos += titles[i].length + 1;
            }
            titlesBook = Game.bookId;
        }
        return id >= 1 && id <= titles.length ? titles[id - 1] : null;
    }
}
