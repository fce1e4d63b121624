package app.audio;

/** The text an InputField holds, as a copy of its glyph codes. */
final class TextBuffer {
    private byte[] data = new byte[0];

    final void setData(byte[] text, int length) {
        data = new byte[length];
        System.arraycopy(text, 0, data, 0, length);
    }
}
