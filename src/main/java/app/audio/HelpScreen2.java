package app.audio;

import javax.microedition.lcdui.Graphics;

/**
 * The help text of the settings (MainCanvas state 6), listed in the menu only when extraItem is
 * set; laid out in the shared text engine and scrolled a line with up and down, as AboutScreen
 * describes.
 */
final class HelpScreen2 {
    /** Adds the help row to the settings menu. */
    public static boolean extraItem;

    HelpScreen2() {
        AboutScreen.open(3);
    }

    /** Draws the visible lines below the title bar. */
    static void paintScreen(Graphics g) {
        AboutScreen.paintScreen(g);
    }

    /** Up and down scroll a line; true when the text moved. */
    static boolean handleKey(int key) {
        return AboutScreen.handleKey(key);
    }
}
