/*
 * Builds a two-row selection list from a fixed code table and paints a full screen into the shared
 * Game.buffer: background, title, soft keys and the list, plus a bottom strip whose text is drawn
 * into an offscreen image of its own. initLayout sizes that strip, sets up and positions the list,
 * then draws. switchLanguage copies the selected row into Game.language and redraws. Only the
 * Canvas constructor sets canvas and menuStyle; with the no-argument constructor, initLayout fails
 * on the null menuStyle.
 */
package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardRenderer {
  /**
   * The same list instance as Game.app.itemList, so the colors, size and data set here also change
   * that shared list.
   */
  ItemListView menuStyle;

  private Canvas canvas;

  private Image buffer;

  byte mode;

  public BoardRenderer() {
  }

  /**
   * Linear scan of the printable ASCII punctuation set; space and every code above 127 return
   * false, e.g. '!' gives true and ' ' gives false.
   */
  static boolean isSymbol(int c) {
    byte[] symbols = {
      '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',
      ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~'};
    for (byte k = 0; k < symbols.length; k++) {
      if (symbols[k] == c) return true;
    }
    return false;
  }

  /**
   * Same scan over the 62 ASCII digits and letters; accented or other non-ASCII codes never match.
   */
  static boolean isLetterOrDigit(int c) {
    byte[] alphanumerics = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
      'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
      'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    for (byte k = 0; k < alphanumerics.length; k++) {
      if (alphanumerics[k] == c) return true;
    }
    return false;
  }

  /**
   * Takes the list from Game.app and builds the whole layout at once, so Game.app and Game.buffer
   * must already exist.
   */
  public BoardRenderer(Canvas c) {
    canvas = c;
    menuStyle = Game.app.itemList;
    initLayout();
  }

  public final void initLayout() {
    mode = Game.language;

    // The strip is one full screen wide and tall enough for one line of text plus one line of the
    // config store's line height.
    int i = Game.app.configStore.lineHeight + Game.app.textRenderer.textHeight;
    buffer = Image.createImage(Game.screenWidth, i);

    menuStyle.setBackgroundColor(ItemListView.colorSelected);
    menuStyle.setBorderColor(ItemListView.colorBackground);

    byte[][] items = {
        {0, 19, 99, 110, 111},
        {19, 27, 5, 27, 65}};
    // List height is whatever remains above the strip and both margins, less 10 pixels; e.g. a
    // 320-pixel screen with 40 pixels of margins and a 30-pixel strip gives 240.
    int listY = Game.screenHeight -
                    (LayoutMetrics.topMargin + LayoutMetrics.bottomMargin + buffer.getHeight()) -
                    10;
    menuStyle.showSized(canvas, items.length, listY);
    menuStyle.setItemData(items);
    // Game.language is used directly as a row index, so the current language row starts out
    // selected.
    menuStyle.setSelectedIndex(Game.language);

    drawFrame();
  }

  private void drawFrame() {
    Graphics view = Game.buffer.getGraphics();

    Game.app.background.drawBackground(view, false);
    Game.app.layoutMetrics.drawTitle(view, 16);
    Game.app.layoutMetrics.drawSoftKeys(view, (byte) 5, (byte) 0, (byte) 3);
    menuStyle.paintContents(view);

    {
      // Copies the part of Game.buffer that lies under the strip into the strip image, by drawing
      // Game.buffer shifted up by the strip's top y. This has to happen before the text is drawn
      // so the strip keeps the background behind it.
      view = buffer.getGraphics();
      view.drawImage(Game.buffer,
                     0,
                     -(Game.screenHeight - LayoutMetrics.bottomMargin - buffer.getHeight()),
                     0);
    }

    byte[] titleCodes = {
        0x00, 0x13, 0x19, 0x16, 0x1B, 0x3B, 0x07, (byte) 0xDF,
        (byte) 0xD0
    };
    // Both text blocks wrap to the screen width minus a margin on each side.
    Game.app.textRenderer.setWidth(Game.screenWidth - (2 * Game.margin));
    Game.app.textRenderer.setMode(1);
    Game.app.textRenderer.setText(titleCodes);
    Game.app.textRenderer.layout();
    Game.app.textRenderer.setGraphics(view);

    TextRenderer.setPosition(0, 0);
    Game.app.textRenderer.draw();

    byte[] statusCodes = {
        0x02, 0x42, 0x6F, (byte) 0xDF, 0x00, 0x13, 0x6E, 0x71, (byte) 0xDF, 0x00, 0x13, 0x0D,
        0x36, 0x16, 0x70, (byte) 0xDF, 0x00, 0x13, 0x0D, 0x36, 0x21, 0x6F
    };
    Game.app.configStore.setMaxWidth(Game.screenWidth - (2 * Game.margin));
    Game.app.configStore.setAvailableHeight(buffer.getHeight());
    Game.app.configStore.setText(statusCodes);
    Game.app.configStore.reflow();
    Game.app.configStore.setGraphics(view);

    // The second block starts textHeight - 10 pixels down, just below the first, overlapping it by
    // 10 pixels.
    Game.app.configStore.setOrigin(0, Game.app.textRenderer.textHeight - 10);
    Game.app.configStore.draw();

    view = Game.buffer.getGraphics();
    // Puts the finished strip back at the same y it was copied from, covering that band of
    // Game.buffer.
    view.drawImage(buffer, 0, Game.screenHeight - LayoutMetrics.bottomMargin - buffer.getHeight(), 0);
  }

  public final void switchLanguage() {
    // The selection is stored before the config store is reset and redrawn, so drawFrame uses the
    // new language; the list itself is not rebuilt.
    Game.language = (byte) menuStyle.getSelectedIndex();
    Game.app.configStore.clearHighlights();
    Game.app.configStore.setVariant(Book.variant);
    drawFrame();
  }
}
