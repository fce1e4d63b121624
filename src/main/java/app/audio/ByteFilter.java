package app.audio;

/**
 * Readies glyph text for right-to-left drawing: numbers are written left to right inside
 * right-to-left text, so every run of digit glyphs is reversed in place.
 */
final class ByteFilter {
    private ByteFilter() {
    }

    private static boolean isDigit(byte b) {
        int c = b & 0xFF;
        // 171..180 are the native digits, 181..190 the western ones.
        return c >= 171 && c <= 190;
    }

    public static void apply(byte[] text) {
        int i = 0;
        while (i < text.length) {
            if (!isDigit(text[i])) {
                ++i;
                continue;
            }
            int end = i;
            while (end + 1 < text.length && isDigit(text[end + 1])) {
                ++end;
            }
            for (int a = i, b = end; a < b; ++a, --b) {
                byte t = text[a];
                text[a] = text[b];
                text[b] = t;
            }
            i = end + 1;
        }
    }
}
