package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Graphics;

/**
 * The about text of the settings (MainCanvas state 1). The text screens inside MainCanvas keep
 * their state in the shared text engine Game.app.book: making one lays its text out there, scrolled
 * to the top; paintScreen draws the visible lines below the title bar and handleKey scrolls them a
 * line with up and down. OptionsScreen, HelpScreen2 and CreditsScreen do the same through open,
 * paintScreen and handleKey here.
 */
final class AboutScreen {
    /** Playback volume, 0..100; AudioPlayer applies it to every clip. */
    public static int volume = 60;

    AboutScreen() {
        open(1);
    }

    /** Lays text n of /mth.da/3/ out in the shared text engine over the content area, at its top. */
    static void open(int n) {
        Book book = Game.app.book;
        book.clearHighlights();
        book.setMaxWidth(Game.screenWidth - 2 * Game.margin);
        book.setAvailableHeight(Game.screenHeight - LayoutMetrics.headerHeight - LayoutMetrics.footerHeight);
        book.setText(InputHandler2.readResource("/mth.da/3/" + n));
        book.reflow();
    }

    /** Draws the visible lines of the open text below the title bar. */
    static void paintScreen(Graphics g) {
        Book book = Game.app.book;
        book.setGraphics(g);
        book.setOrigin(Game.margin, LayoutMetrics.headerHeight);
        book.draw();
    }

    /** Up and down scroll the open text a line; true when it moved. */
    static boolean handleKey(int key) {
        if (key == -1) {
            return Game.app.book.previousPage();
        }
        if (key == -2) {
            return Game.app.book.nextPage();
        }
        return false;
    }
}
