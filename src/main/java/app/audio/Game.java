package app.audio;

import javax.microedition.lcdui.Image;

/**
 * The program's shared state: the running MIDlet, the screen geometry, the shared back buffer and
 * the settings that every screen reads.
 */
public final class Game {
    /** The running MIDlet. */
    public static Haj app;

    public static int screenWidth;
    public static int screenHeight;
    /** Width of the side strips drawn by PuzzleCanvas.drawBackground. */
    public static int margin;
    /** 2 for big screens (mth.b art), else small (mth.s art); set by ImageUtil.refresh. */
    public static byte deviceType;
    /** The shared back buffer every screen draws into. */
    public static Image buffer;
    /** The reader is drawn rotated. */
    public static boolean rotated;
    public static Image keypadIcon;
    /** Direction TextRenderer lays glyphs; Book's highlight side. */
    public static boolean rightToLeft = true;
    public static boolean leftToRight;
    public static boolean nativeText;
    public static boolean forwardBytes;
    public static boolean plainText;

    /** The open section's data folder /mth.da/1/bookId/. */
    public static int bookId = 1;
    /** 1: audio streamed on its own thread (ModernPlayer), else read whole (BlockReader). */
    public static int playbackMode;
    public static boolean pendingLoad;
    /** Page count of the open section. */
    public static int pageCount;
    /** How many times a segment plays. */
    public static int defaultLoop = 3;
    /** Auto page turn period, tenths of a second. */
    public static int autoTurnDelay = 30;

    public static int lastPageId;
    public static byte screenId;
    public static boolean exitRequested;
    public static byte[] pressedFlags = new byte[3];
    public static int gameIndex;
    public static String themePath = "/mth.th/mth.cn/";
    public static byte language;
    public static byte selectedLevel;
    public static short currentCounty;
    public static short lastCounty = -1;
    public static byte selectedRegion;
    public static byte settingIndex;
    public static boolean soundOn = true;

    /** The selector's preset cursor cells: A/B vertical large/small, C/D horizontal. */
    public static int selCellXA = 20;
    public static int selCellYA = 10;
    public static int selCellXB = 12;
    public static int selCellYB = 6;
    public static int selCellXC = 20;
    public static int selCellYC = 10;
    public static int selCellXD = 12;
    public static int selCellYD = 6;

    private Game() {
    }
}
