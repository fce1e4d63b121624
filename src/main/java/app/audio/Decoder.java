package app.audio;

/** Finds every place a pattern stands in a text, one match at a time. */
final class Decoder {
    private byte[] text;
    private int length;
    private byte[] pattern;
    private int next;

    final void setText(byte[] data, int len) {
        text = data;
        length = len;
    }

    final void setPattern(byte[] p) {
        pattern = p;
    }

    final void rewind() {
        next = 0;
    }

    /** The first and last index of the next match, or {-1, -1} when there is none. */
    final int[] nextMatch() {
        if (pattern != null && pattern.length > 0) {
            for (int i = next; i + pattern.length <= length; ++i) {
                int k = 0;
                while (k < pattern.length && text[i + k] == pattern[k]) {
                    ++k;
                }
                if (k == pattern.length) {
                    next = i + 1;
                    return new int[] {i, i + pattern.length - 1};
                }
            }
        }
        next = length;
        return new int[] {-1, -1};
    }
}
