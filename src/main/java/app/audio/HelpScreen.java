package app.audio;

/**
 * The help text (home item 7): the one text /mth.da/2/0 under title 16, laid out by the shared
 * text engine; up and down scroll it a line, back returns to the home grid.
 */
final class HelpScreen extends SubMenu {
    HelpScreen(Haj midlet) {
        super(midlet, midlet.background, (byte) 16);
        setup(0, 1, "/mth.da/2");
        Game.pendingLoad = true;
    }
}
