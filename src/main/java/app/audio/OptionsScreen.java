package app.audio;

import javax.microedition.lcdui.Graphics;

/**
 * The options text of the settings (MainCanvas state 3), laid out in the shared text engine
 * and scrolled a line with up and down, as AboutScreen describes.
 */
final class OptionsScreen {
    OptionsScreen() {
        AboutScreen.open(2);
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
