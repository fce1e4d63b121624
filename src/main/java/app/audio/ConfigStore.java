package app.audio;

/**
 * Settings the text engines and the selector read.
 */
public final class ConfigStore {
    /** Percentage the accent (mark) glyph image is scaled to; 0 leaves the image as loaded. */
    public static int accentScale = 0;
    /** Percentage the glyph image is scaled to; 0 leaves the image as loaded. */
    public static int glyphScale = 0;
    /** Colour behind highlighted text. */
    public static int highlightColor = 0xF3D36B;
    /** Selector grid cell size, large and small layout. */
    public static int sizeA = 30;
    public static int sizeB = 20;

    private ConfigStore() {
    }
}
