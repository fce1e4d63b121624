/*
 * Shows a grid of nine tiles as a full-screen menu, moves a cursor over it with arrow keys, drags
 * and taps, and opens the screen tied to the chosen tile. loadResources builds the
 * application-wide helpers and loads images through loadImages, which sizes the grid in setupGrid
 * and pre-renders the empty frames into the shared Game.buffer with drawBoard. paint copies that
 * buffer and lays the visible tile images, the cursor and a counter on top. When nine tiles do not
 * fit, scrollRow hides whole rows above, and the tiles array caches only the visible slots; the
 * move methods shift and refill that cache a row at a time. Each cursor move records the old and
 * new cells in lastPos and starts a fresh GameLoop, which draws the highlighted cell once it is
 * ready.
 */
package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas {
   public static int bgColor = 13427902;

   /**
    * Fill colour laid under the tiled title image in drawBackground.
    */
   public static int highlightColor = 14083323;

   /**
    * Tiled over the whole area in drawBackground; also returned by getTitleImage.
    */
   private Image titleImage;

   /**
    * Edge image: its left half is tiled down the left edge and its right half down the right edge,
    * and half its width is stored as Game.margin.
    */
   private Image sideImage;

   /**
    * Tiled across the whole buffer by drawBoard.
    */
   private Image boardBackground;

   /**
    * File names of the nine tiles; index i belongs to tile number i + 1.
    */
   private final String[] tileFileNames = new String[]{"mth.md", "mth.mk", "mth.fh", "mth.ms", "mth.aq", "mth.ad", "mth.osh", "mth.se", "mth.ab"};

   /**
    * Cache of visible slots, cellCount long: slot r * cols + c holds the tile shown at visible row
    * r and column c, so it is shifted a row whenever scrollRow changes.
    */
   private Image[] tiles;

   /**
    * Empty frame drawn in every visible slot by drawBoard.
    */
   private Image tileOffImage;

   /**
    * Highlight for the cursor cell, drawn by paint until the scene is ready and handed to each
    * GameLoop.
    */
   private Image tileOnImage;

   private int cols;

   /**
    * Visible rows; trimmed in setupGrid when more rows fit than nine tiles need.
    */
   private int rows;

   /**
    * Grid rows needed for nine tiles, that is 9 / cols rounded up.
    */
   private int totalRows;

   private int cellCount;

   private int offsetX;

   private int offsetY;

   /**
    * Number of grid rows hidden above the view.
    */
   private int scrollRow;

   /**
    * Cursor column and row are 1-based and relative to the visible area, not the whole grid.
    */
   private int curCol;

   private int curRow;

   /**
    * 1-based number of the tile under the cursor, 1 to 9.
    */
   private byte selected;

   private int cellWidth;

   private int cellHeight;
   
   /**
    * Gap on each side of a cell, so cells repeat every cellWidth + 2 * padding pixels.
    */
   private final int padding = Game.deviceType == 2?12:6;

   /**
    * While true, paint shows the loading screen instead of the board.
    */
   private boolean resizing = false;

   /**
    * Draws the cursor cell once ready; replaced by a new instance on every cursor move and after
    * resize.
    */
   private GameLoop currentScene;

   // Previous cursor row/column followed by the new cursor row/column.
   private int[] lastPos = new int[4];

   private MessageDialog dialog;

   private boolean dialogOpen;
	
   /**
    * 1 for the exit confirmation; 0 when no dialog is open.
    */
   private byte dialogType;

   public PuzzleCanvas() {
      this.dialogOpen = false;
      this.setFullScreenMode(true);
      this.currentScene = new GameLoop(this);
   }

   protected final void paint(Graphics g) {
      if(this.resizing) {
         Game.app.loadingScreen.paint(g);
      } else {
         g.drawImage(Game.buffer, 0, 0, 0);
         // StringBuffer.append(byte) appends the number in decimal, giving text such as 5/9.
         String counter = (new StringBuffer()).append(this.selected).append("/9").toString();
         // Centres the counter in the footer band: with a screen height of 320, a 20-pixel footer
         // and 10-pixel glyphs, y = 320 - 5 - 10 = 305.
         Game.app.glyphFont.drawText(g, counter, (Game.screenWidth - Game.app.glyphFont.measureText(counter)) / 2, Game.screenHeight - (LayoutMetrics.footerHeight - Game.app.glyphFont.getCharHeight()) / 2 - Game.app.glyphFont.getCharHeight(), (byte)1, (byte)0);
         Game.app.layoutMetrics.drawArrows(g, true, true, Game.app.glyphFont.measureText(counter) + 20);
         int pageIndex = this.selected - 1;
         // The title index is selected + 8, so tile 1 uses title 9 and tile 9 uses title 17.
         Game.app.layoutMetrics.drawTitle(g, pageIndex + 9);

         // Loops over visible slots only; row and col are 0-based here while curRow and curCol are
         // 1-based.
         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               // Stops the current row once the 1-based product of column and row exceeds 9; for
               // example with 4 columns, row 3 ends before column 4 because 4 * 3 = 12.
               if((col + 1) * (row + 1) > 9) {
                  break;
               }

               if(col + 1 == this.curCol && row + 1 == this.curRow) {
                  // Until the scene reports ready, the plain highlight image marks the cursor
                  // cell; afterwards the scene draws it.
                  if(!this.currentScene.isReady()) {
                     g.drawImage(this.tileOnImage, (this.curCol - 1) * (this.cellWidth + 2 * this.padding) + this.offsetX + this.padding, (this.curRow - 1) * (this.cellHeight + 2 * this.padding) + this.padding + this.offsetY, 0);
                  } else {
                     this.currentScene.paint(g);
                  }
               }

               // The cache slot for this visible position already reflects scrollRow; each image
               // is inset by padding inside its cellWidth + 2 * padding slot.
               g.drawImage(this.tiles[row * this.cols + col], col * (this.cellWidth + 2 * this.padding) + this.offsetX + this.padding, row * (this.cellHeight + 2 * this.padding) + this.padding + this.offsetY, 0);
               // On the final grid row, when nine is not a multiple of cols, drawing stops after
               // the 9 % cols real tiles so stale cache slots stay hidden. Example: cols 2,
               // totalRows 5, scrollRow 3: visible row 1 is grid row 5 and only one tile is drawn.
               if(row == this.rows - 1 && this.totalRows == row + 1 + this.scrollRow && 9 % this.cols != 0 && col + 1 == 9 % this.cols) {
                  break;
               }
            }
         }

         // Painted last so the dialog lies over the board.
         if(this.dialogOpen) {
            this.dialog.paint(g);
         }

      }
   }

   public final Image getTitleImage() {
      return this.titleImage;
   }

   /**
    * Fills the area and tiles the title image over it; with rotated true, width and height are
    * swapped and the side strips are left out.
    */
   public final void drawBackground(Graphics g, boolean rotated) {
      int width;
      int height;
      if(rotated) {
         width = Game.screenHeight;
         height = Game.screenWidth;
      } else {
         width = Game.screenWidth;
         height = Game.screenHeight;
      }

      g.setColor(highlightColor);
      g.fillRect(0, 0, width, height);
      ImageUtil.drawTiled(g, this.titleImage, width, height, 0, 0);
      int halfWidth = this.sideImage.getWidth() / 2;
      if(!rotated) {
         ImageUtil.drawTiled(g, this.sideImage, halfWidth, height, 0, 0);
         // The clip limits drawing to the right strip; tiling the full-width image from 2 *
         // halfWidth before the edge leaves only its right half inside. Example: width 240 and a
         // 20-wide side image give a clip from 230 and tiles starting at 220.
         g.clipRect(width - halfWidth, 0, halfWidth, height);
         ImageUtil.drawTiled(g, this.sideImage, halfWidth << 1, height, width - (halfWidth << 1), 0);
         // Resets the clip to the whole area for later drawing with this Graphics.
         g.setClip(0, 0, width, height);
      }
   }

   /**
    * Creates the application-wide helpers in a fixed order, advancing the loading screen between
    * stages, and ends by starting the render thread. layoutMetrics must exist before loadImages,
    * which calls its update, and inputHandler must exist before layoutControls.
    */
   public final void loadResources() {
      Game.app.configStore = new Book();
      Game.app.configStore.setVariant(Book.variant);
      Game.app.book = new Book();
      Game.app.book.setVariant(Book.variant);
      Game.app.layoutMetrics = new LayoutMetrics();
      this.loadImages();
      Game.app.multiTapInput = new MultiTapInput();
      Game.app.messageDialog = new MessageDialog();
      Game.app.glyphFont = new GlyphFont();
      Game.app.menuPanel = new MenuPanel();
      Game.app.pageStore = new InputHandler2();
      Game.app.saveStore = new SaveStore();
      Game.app.itemList = new ItemListView();
      Game.app.loadingScreen.advance();
      Game.app.inputField = new InputField();
      // Touch input only: builds a small keypad icon and lays out the touch zones.
      if(InputHandler.touchEnabled) {
         Game.app.inputHandler = new InputHandler();
         Game.app.buttonPainter = new ButtonPainter();
         // The icon is 24 x 13 pixels, or 36 x 17 when deviceType is 2.
         int width = Game.deviceType != 2?24:36;
         int height = Game.deviceType != 2?13:17;
         Image image = Image.createImage(width, height);
         Graphics g = image.getGraphics();
         g.setColor(ButtonPainter.borderColor);
         g.fillRect(0, 0, width, height);
         g.setColor(ButtonPainter.fillColor);
         // This fill leaves a one-pixel border on the top and left; the bottom and right edges
         // come from the lines drawn below.
         g.fillRect(1, 1, width - 1, height - 1);
         g.setColor(ButtonPainter.borderColor);
         int x = 0;
         int y = 0;
         // Divides the icon into a 6 x 4 grid; for 24 x 13, colStep = 4 and rowStep = 3.
         int colStep = width / 6;
         int rowStep = height / 4;

         int line;
         // Five horizontal lines at rowStep intervals; the third stops at 5 * colStep and the last
         // is moved to the bottom pixel row, because 4 * rowStep can fall short of height (4 * 3 =
         // 12 for height 13).
         for(line = 0; line <= 4; ++line) {
            if(line == 2) {
               g.drawLine(0, y, 5 * colStep, y);
            } else if(line == 4) {
               g.drawLine(0, height - 1, width, height - 1);
            } else {
               g.drawLine(0, y, width, y);
            }

            y += rowStep;
         }

         // Seven vertical lines: the third and fourth stop at 3 * rowStep, the sixth has a gap
         // between 2 and 3 rowSteps, and the seventh is drawn one pixel left so x = 6 * 4 = 24
         // stays inside a 24-wide image.
         for(line = 0; line <= 6; ++line) {
            if(line == 2 || line == 3) {
               g.drawLine(x, 0, x, 0 + (rowStep << 2) - rowStep);
            } else if(line == 5) {
               g.drawLine(x, 0, x, 2 * rowStep);
               g.drawLine(x, 0 + 3 * rowStep, x, 0 + 4 * rowStep);
            } else if(line == 6) {
               g.drawLine(x - 1, 0, x - 1, 0 + (rowStep << 2));
            } else {
               g.drawLine(x, 0, x, 0 + (rowStep << 2));
            }

            x += colStep;
         }

         Game.keypadIcon = image;
         layoutControls();
      }

      Game.app.readerCanvas = new ReaderCanvas();
      Game.app.renderThread = new RenderThread();
      Game.app.renderThread.start();
   }

   /**
    * Copies screen size, header and footer heights into the input handler, clamping negatives to
    * zero, and splits the screen into a 3 x 3 grid of zones. Called once the handler exists and
    * again from resize.
    */
   private static void layoutControls() {
      if(InputHandler.touchEnabled) {
         InputHandler handler = Game.app.inputHandler;
         int width = Game.screenWidth;
         int height = Game.screenHeight;
         handler.areaW = width > 0?width:0;
         handler.areaH = height > 0?height:0;
         handler.tapTolerance = 4;
         int headerHeight = LayoutMetrics.headerHeight;
         handler.headerH = headerHeight > 0?headerHeight:0;
         int footerHeight = LayoutMetrics.footerHeight;
         handler.footerH = footerHeight > 0?footerHeight:0;
         // Each zone is a third of the screen, rounded down: 240 / 3 = 80.
         int zoneWidth = Game.screenWidth / 3;
         int zoneHeight = Game.screenHeight / 3;
         handler.zoneW = zoneWidth > 0?zoneWidth:0;
         handler.zoneH = zoneHeight > 0?zoneHeight:0;
         // dragStep keeps its previous value when height is not positive.
         if(height > 0) {
            // The drag step is 15% of the height between header and footer. For example, (320 - 30
            // - 20) * 15 / 100 = 40 after integer division.
            handler.dragStep = (height - handler.footerH - handler.headerH) * 15 / 100;
         }
      }

   }

   /**
    * Loads every image whose path depends on deviceType, then sizes the grid and redraws the
    * board; resize calls it again when deviceType changes. Paths use the mth.b folders when
    * deviceType is 2 and mth.s otherwise.
    */
   private void loadImages() {
      this.titleImage = Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.bgt");
      StringBuffer path = (new StringBuffer()).append("/mth.th/mth.cn/");
      String variant = Game.deviceType != 2?"mth.s/mth.h":"mth.b/mth.h";
      this.sideImage = Game.app.imageUtil.loadImage(path.append(variant).toString());
      // Set before layoutMetrics.update runs; the same half width is the strip drawBackground
      // draws.
      Game.margin = (byte)(this.sideImage.getWidth() / 2);
      Game.app.layoutMetrics.update();
      Game.app.loadingScreen.advance();
      // The shared off-screen buffer is recreated at the current screen size; drawBoard below
      // renders into it.
      Game.buffer = Image.createImage(Game.screenWidth, Game.screenHeight);
      this.boardBackground = Game.app.imageUtil.loadImage("/mth.mm/mth.bgt");
      path = (new StringBuffer()).append("/mth.mm/");
      variant = Game.deviceType != 2?"mth.s/mth.of":"mth.b/mth.of";
      String imagePath = path.append(variant).toString();
      this.tileOffImage = Game.app.imageUtil.loadImage(imagePath);
      path = (new StringBuffer()).append("/mth.mm/");
      variant = Game.deviceType != 2?"mth.s/mth.on":"mth.b/mth.on";
      imagePath = path.append(variant).toString();
      this.tileOnImage = Game.app.imageUtil.loadImage(imagePath);
      // setupGrid must run before drawBoard, which reads the grid fields it sets.
      this.setupGrid();
      this.drawBoard();
      Game.app.loadingScreen.advance();
   }

   /**
    * Resets the cursor to tile 1 with no scroll, derives the grid size from the screen, and loads
    * the first visible tiles into a fresh cache.
    */
   private void setupGrid() {
      this.selected = 1;
      this.curCol = 1;
      this.curRow = 1;
      this.scrollRow = 0;
      if(Game.deviceType == 2) {
         this.cellWidth = 87;
         this.cellHeight = 87;
      } else {
         this.cellWidth = this.cellHeight = 64;
      }

      // Columns that fit side by side: cells are 64 wide with padding 6 (stride 76), or 87 with
      // padding 12 (stride 111) when deviceType is 2. A 240-wide screen gives 240 / 76 = 3
      // columns.
      this.cols = Game.screenWidth / (this.cellWidth + 2 * this.padding);
      // Visible rows fit between header and footer: a height of 208 with a 20-pixel header and
      // footer gives 168 / 76 = 2 rows.
      this.rows = (Game.screenHeight - (LayoutMetrics.headerHeight + LayoutMetrics.footerHeight)) / (this.cellHeight + 2 * this.padding);
      this.totalRows = 9 / this.cols;
      // cellCount is computed before rows is trimmed below and sizes the tile cache.
      this.cellCount = this.cols * this.rows;
      String imagePath = null;
      this.tiles = null;
      this.tiles = new Image[this.cellCount];

      // Fills at most nine slots; with fewer slots than tiles, only the first cellCount tiles load
      // and the rest come in as the view scrolls.
      for(int index = 0; index < this.cellCount && index < this.tileFileNames.length; ++index) {
         StringBuffer path = (new StringBuffer()).append("/mth.mm/");
         String fileName = Game.deviceType != 2?(new StringBuffer()).append("mth.s/").append(this.tileFileNames[index]).toString():(new StringBuffer()).append("mth.b/").append(this.tileFileNames[index]).toString();
         imagePath = path.append(fileName).toString();
         this.tiles[index] = Game.app.imageUtil.loadImage(imagePath);
      }

      // With more slots than tiles, rows shrinks to the rows nine tiles occupy while cellCount
      // keeps the larger value. Example: 3 columns and 5 rows give 15 slots, so rows becomes 3.
      if(9 < this.cellCount) {
         this.rows = 9 / this.cols;
         if(9 % this.cols != 0) {
            ++this.rows;
         }
      }

      // Rounds totalRows up: 2 columns give 9 / 2 = 4, plus 1 = 5 rows.
      if(9 % this.cols != 0) {
         ++this.totalRows;
      }

      // Centres the grid horizontally: (240 - 3 * 76) / 2 = 6.
      this.offsetX = (Game.screenWidth - this.cols * (this.cellWidth + 2 * this.padding)) / 2;
      // The grid is centred in the space between header and footer and then moved below the
      // header; with 9 or more columns it sits at the top.
      if(9 > this.cols) {
         this.offsetY = (Game.screenHeight - (LayoutMetrics.headerHeight + LayoutMetrics.footerHeight) - this.rows * (this.cellHeight + 2 * this.padding)) / 2;
         this.offsetY += LayoutMetrics.headerHeight;
      } else {
         this.offsetY = 0;
      }

   }

   /**
    * Renders the static board into Game.buffer: tiled background, soft key labels and an empty
    * frame at every visible slot. paint copies this buffer first, so it is redrawn after the grid
    * changes and when this canvas is shown again.
    */
   public final void drawBoard() {
      Graphics g = Game.buffer.getGraphics();
      ImageUtil.drawTiled(g, this.boardBackground, Game.screenWidth, Game.screenHeight, 0, 0);
      Game.app.layoutMetrics.drawSoftKeys(g, (byte)5, (byte)0, (byte)13);

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            g.drawImage(this.tileOffImage, col * (this.cellWidth + 2 * this.padding) + this.offsetX + this.padding, row * (this.cellHeight + 2 * this.padding) + this.padding + this.offsetY, 0);
            // Same last-row cut-off as paint, so frames appear only where a tile exists.
            if(row == this.rows - 1 && this.totalRows == row + 1 + this.scrollRow && 9 % this.cols != 0 && col + 1 == 9 % this.cols) {
               break;
            }
         }
      }

   }

   /**
    * Key codes -4, -3, -2 and -1 move right, left, down and up; -21, -6 and -5 open the selected
    * tile; -22, -11 and -7 exit or ask first. After any key, the selected tile number is
    * recomputed from the cursor and scroll.
    */
   protected final void keyPressed(int keyCode) {
      // While the dialog is open, keys only answer it and never reach the grid.
      if(this.dialogOpen) {
         switch(this.dialogType) {
         case 1:
            switch(keyCode) {
            // In the type 1 dialog these keys close it and exit the application.
            case -22:
            case -11:
            case -7:
               this.closeDialog();
               Game.app.exit();
               return;
            // These keys close the dialog, flag the exit request, stop and drop the render thread
            // and show no screen; showNotify rebuilds the thread when this canvas returns.
            case -21:
            case -6:
            case -5:
               this.closeDialog();
               Game.exitRequested = true;
               Game.app.renderThread.stop();
               Game.app.renderThread = null;
               Game.app.showScreen(null);
               return;
            default:
               return;
            }
         default:
            return;
         }
      }

      // Kept to decide whether a repaint is needed.
      byte previousSelected = this.selected;
      switch(keyCode) {
      case -22:
      case -11:
      case -7:
         // Exits at once unless one of the first three pressedFlags is 1; then a type 1
         // confirmation dialog is shown instead.
         if(Game.pressedFlags[0] != 1 && Game.pressedFlags[1] != 1 && Game.pressedFlags[2] != 1) {
            Game.app.exit();
         } else {
            // The message is a byte array passed unchanged to MessageDialog.show.
            byte[] message = new byte[]{(byte)29, (byte)109, (byte)-33, (byte)5, (byte)13, (byte)91, (byte)36, (byte)-33, (byte)18, (byte)31, (byte)-33, (byte)-25, (byte)9, (byte)95, (byte)1, (byte)115, (byte)-33, (byte)0, (byte)19, (byte)37, (byte)13, (byte)24, (byte)1, (byte)21, (byte)46, (byte)-43, (byte)-32, (byte)87, (byte)25, (byte)11, (byte)-33, (byte)0, (byte)9, (byte)6, (byte)33, (byte)1, (byte)12, (byte)-33, (byte)-57, (byte)-25, (byte)19, (byte)92, (byte)1, (byte)115, (byte)-58, (byte)-33, (byte)15, (byte)27, (byte)93, (byte)-33, (byte)32, (byte)92, (byte)110, (byte)97, (byte)-33, (byte)0, (byte)19, (byte)37, (byte)13, (byte)24, (byte)1, (byte)21, (byte)46, (byte)-33, (byte)24, (byte)114, (byte)1, (byte)117, (byte)33, (byte)1, (byte)-54, (byte)-33, (byte)26, (byte)5, (byte)110, (byte)92, (byte)-22, (byte)-33, (byte)8, (byte)22, (byte)33, (byte)86, (byte)-33, (byte)5, (byte)25, (byte)17, (byte)33, (byte)22, (byte)1, (byte)4, (byte)-33, (byte)12, (byte)18, (byte)86, (byte)-33, (byte)0, (byte)19, (byte)-26, (byte)59, (byte)0, (byte)23, (byte)-51, (byte)-32, (byte)26, (byte)87, (byte)25, (byte)11, (byte)-33, (byte)0, (byte)9, (byte)6, (byte)33, (byte)1, (byte)12, (byte)-33, (byte)-57, (byte)21, (byte)27, (byte)0, (byte)18, (byte)97, (byte)-58, (byte)-33, (byte)15, (byte)27, (byte)93, (byte)-33, (byte)32, (byte)13, (byte)18, (byte)86, (byte)-33, (byte)0, (byte)19, (byte)-26, (byte)59, (byte)0, (byte)23, (byte)-33, (byte)18, (byte)31, (byte)-33, (byte)0, (byte)19, (byte)27, (byte)98, (byte)41, (byte)-33, (byte)0, (byte)19, (byte)22, (byte)55, (byte)11, (byte)10, (byte)-51};
            this.dialog = Game.app.messageDialog;
            this.dialogOpen = true;
            this.dialogType = (byte)1;
            this.dialog.show(this, message, (byte)2, (byte)3);
         }
         break;
      case -21:
      case -6:
      case -5:
         this.openSelected();
         break;
      case -4:
         this.moveRight();
         this.resetScene();
         break;
      case -3:
         this.moveLeft();
         this.resetScene();
         break;
      case -2:
         this.moveDown();
         this.resetScene();
         break;
      case -1:
         // Moving up: the cursor rises a row, or at visible row 1 with rows hidden above, the view
         // scrolls up one row instead.
         this.lastPos[0] = this.curRow - 1;
         this.lastPos[1] = this.curCol - 1;
         int previousScroll = this.scrollRow;
         if(this.curRow > 1) {
            --this.curRow;
         } else if(this.curRow == 1 && this.scrollRow > 0) {
            --this.scrollRow;
         }

         if(previousScroll != this.scrollRow) {
            // scrollRow is put back to its old value while the cache is shifted and refilled, then
            // lowered again below.
            ++this.scrollRow;
            // Shift the cached tiles down one row, then load the row scrolled into view at the top.
            int row = 2;
            int index = this.cellCount - 2 * this.cols;
            // Copies rows bottom-up, each into the row below, so no source row is overwritten
            // before it is read. Example: 4 slots and 2 columns move slots 0 and 1 into 2 and 3.
            while(row <= this.rows && this.cellCount > 2) {
               if(index != this.cellCount - (row - 1) * this.cols) {
                  this.tiles[index + this.cols] = this.tiles[index];
               }

               if(index == this.cellCount - (row - 1) * this.cols) {
                  ++row;
                  index = this.cellCount - row * this.cols;
                  if(row <= this.rows) {
                     this.tiles[index + this.cols] = this.tiles[index];
                  }
               }

               ++index;
            }

            StringBuffer path = (new StringBuffer()).append("/mth.mm/");
            String variant = Game.deviceType != 2?"mth.s/":"mth.b/";
            String prefix = path.append(variant).toString();

            // Loads the row that becomes the top visible row into slots 0 to cols - 1. Example:
            // cols 2, scrollRow going from 2 to 1: with the restored value 2, files 3 and 4
            // (indexes 2 and 3) load into slots 0 and 1.
            int fileIndex = (this.scrollRow - 1) * this.cols + 1;
            int slot = 0;
            while(fileIndex < this.scrollRow * this.cols + 1) {
               this.tiles[slot] = Game.app.imageUtil.loadImage((new StringBuffer()).append(prefix).append(this.tileFileNames[fileIndex - 1]).toString());
               ++fileIndex;
               ++slot;
            }

            --this.scrollRow;
         }

         this.lastPos[2] = this.curRow - 1;
         this.lastPos[3] = this.curCol - 1;
         this.resetScene();
         break;
      default:
         break;
      }

      // (curRow - 1 + scrollRow) * cols + curCol; with cols 2, scrollRow 1, curRow 2 and curCol 1
      // it is 5.
      this.selected = (byte)((this.curRow - 1 + this.scrollRow) * this.cols + this.curCol);
      // Only a change of tile repaints here; the move keys already redrew the board and restarted
      // the scene.
      if(this.selected != previousSelected) {
         this.repaint();
      }

   }

   protected final void keyReleased(int keyCode) {
   }

   /**
    * Held arrow keys repeat as presses; other keys are ignored on repeat.
    */
   protected final void keyRepeated(int keyCode) {
      switch(keyCode) {
      case -4:
      case -3:
      case -2:
      case -1:
         this.keyPressed(keyCode);
      default:
      }
   }

   /**
    * Advances the cursor one tile in reading order, wrapping from the last column to column 1 of
    * the next row and scrolling down when that row is hidden. It stays put on the last tile.
    */
   private void moveRight() {
      this.lastPos[0] = this.curRow - 1;
      this.lastPos[1] = this.curCol - 1;
      int previousScroll = this.scrollRow;
      if(this.curCol < this.cols) {
         // Stops at the last tile of a partial final row: with cols 2 and totalRows 5, the cursor
         // on grid row 5 column 1 stays because 9 % 2 = 1. When 9 % cols is 0, curCol never equals
         // it, so only the column limit applies.
         if(this.curRow + this.scrollRow != this.totalRows || this.curCol != 9 % this.cols) {
            ++this.curCol;
         }
      } else if(this.curRow + this.scrollRow < this.totalRows) {
         if(this.curCol == this.cols) {
            this.curCol = 1;
         }

         // On the bottom visible row the view scrolls instead of the cursor moving down.
         if(this.curRow == this.rows) {
            if(this.curRow + this.scrollRow != this.totalRows) {
               ++this.scrollRow;
            }
         } else {
            ++this.curRow;
         }
      }

      // A scroll refreshes the cache through reloadBottomRow.
      if(previousScroll != this.scrollRow) {
         this.reloadBottomRow();
      }

      this.lastPos[2] = this.curRow - 1;
      this.lastPos[3] = this.curCol - 1;
   }

   /**
    * Moves the cursor one row down, scrolling when it is on the bottom visible row. If the cell
    * below would be past the ninth tile in a partial last row, the cursor goes to column 1 of that
    * row instead.
    */
   private void moveDown() {
      this.lastPos[0] = this.curRow - 1;
      this.lastPos[1] = this.curCol - 1;
      int previousScroll = this.scrollRow;
      // Scroll case: the cursor is on the bottom visible row and totalRows - rows is more than the
      // rows already hidden above.
      if(this.curRow == this.rows && this.scrollRow < this.totalRows - this.rows) {
         // This scroll reveals the final partial row and the cursor column lies past its last
         // tile, so the cursor moves to column 1.
         if(this.scrollRow == this.totalRows - this.rows - 1 && this.curCol > 9 % this.cols && 9 % this.cols != 0) {
            this.curRow = this.rows;
            this.curCol = 1;
            ++this.scrollRow;
         } else if(this.scrollRow < this.totalRows - this.rows) {
            ++this.scrollRow;
         }
      } else if(this.curRow < this.rows) {
         // Moves down one row unless the row below is the partial final row and the cursor column
         // lies past its tiles.
         if(this.scrollRow != this.totalRows - this.rows && this.totalRows > this.rows || this.curRow != this.rows - 1 || this.curCol <= 9 % this.cols || 9 % this.cols == 0) {
            if(this.scrollRow < this.totalRows - this.rows && this.curRow == this.rows) {
               ++this.scrollRow;
            } else {
               ++this.curRow;
            }
         } else {
            // Example: cols 2, rows 5, no scroll, cursor on row 4 column 2: row 5 holds only tile
            // 9, so the cursor lands on row 5 column 1.
            this.curRow = this.rows;
            this.curCol = 1;
         }
      }

      if(previousScroll != this.scrollRow) {
         this.reloadBottomRow();
      }

      this.lastPos[2] = this.curRow - 1;
      this.lastPos[3] = this.curCol - 1;
   }

   // Shift the cached tiles up one row, then load the row scrolled into view at the bottom.
   private void reloadBottomRow() {
      // Called after scrollRow has already been raised; it is lowered for the reload and raised
      // again at the end.
      --this.scrollRow;
      int row = this.rows;
      // Copies each visible row from the one below it, top-down, stopping when the next source
      // index would pass the cache. Example: 4 slots and 2 columns move slots 2 and 3 into 0 and
      // 1.
      for(int index = this.cellCount - row * this.cols; row >= 2 && this.cellCount > 2 && this.tiles.length > index + this.cols; ++index) {
         this.tiles[index] = this.tiles[index + this.cols];
         if(index == this.cellCount - (row - 1) * this.cols) {
            --row;
            index = this.cellCount - row * this.cols;
         }
      }

      // Number of files for the new bottom row: cols, or 9 % cols when this test marks the final
      // row.
      int count = this.scrollRow + this.curRow == this.totalRows && 9 % this.cols != 0?9 % this.cols:this.cols;
      StringBuffer path = (new StringBuffer()).append("/mth.mm/");
      String variant = Game.deviceType != 2?"mth.s/":"mth.b/";
      String prefix = path.append(variant).toString();
      // The cursor is on the bottom visible row, so scrollRow + curRow is the 0-based grid row now
      // in view and fileIndex is the 1-based number of its first tile.
      int fileIndex = (this.scrollRow + this.curRow) * this.cols + 1;
      int slot = this.cellCount - this.cols;

      // The bound fileIndex <= 9 ends a partial final row at the ninth tile. Example: cols 2,
      // scroll from 2 to 3: file 9 loads into slot 2, slot 3 keeps its old image, and paint's
      // last-row cut-off leaves it undrawn.
      while(fileIndex < count + (this.scrollRow + this.curRow) * this.cols + 1 && fileIndex <= 9) {
         this.tiles[slot] = Game.app.imageUtil.loadImage((new StringBuffer()).append(prefix).append(this.tileFileNames[fileIndex - 1]).toString());
         ++fileIndex;
         ++slot;
      }

      ++this.scrollRow;
   }

   /**
    * Moves the cursor one tile back in reading order, wrapping to the last column of the row above
    * and scrolling up when that row is hidden. On tile 1 nothing changes.
    */
   private void moveLeft() {
      this.lastPos[0] = this.curRow - 1;
      this.lastPos[1] = this.curCol - 1;
      int previousScroll = this.scrollRow;
      // At the top-left visible cell with rows hidden above, the view scrolls up one row and the
      // cursor goes to the last column.
      if(this.scrollRow > 0 && this.curCol == 1 && this.curRow == 1) {
         if(this.curRow + this.scrollRow > this.totalRows) {
            this.curRow = this.rows;
         } else if(this.curRow > 1) {
            --this.curRow;
         } else {
            --this.scrollRow;
         }

         this.curCol = this.cols;
      } else if(this.curCol > 1) {
         --this.curCol;
      } else if(this.curRow > 1) {
         this.curCol = this.cols;
         --this.curRow;
      }

      // Same cache shift and top-row reload as the up key in keyPressed.
      if(previousScroll != this.scrollRow) {
         ++this.scrollRow;
         int row = 2;
         StringBuffer path = (new StringBuffer()).append("/mth.mm/");
         String variant = Game.deviceType != 2?"mth.s/":"mth.b/";
         String prefix = path.append(variant).toString();
         // Shift the cached tiles down one row, then load the row scrolled into view at the top.
         int index = this.cellCount - 2 * this.cols;

         while(row <= this.rows && this.cellCount > 2) {
            if(index != this.cellCount - (row - 1) * this.cols) {
               this.tiles[index + this.cols] = this.tiles[index];
            }

            if(index == this.cellCount - (row - 1) * this.cols) {
               ++row;
               index = this.cellCount - row * this.cols;
               if(row <= this.rows) {
                  this.tiles[index + this.cols] = this.tiles[index];
               }
            }

            ++index;
         }

         int fileIndex = (this.scrollRow - 1) * this.cols + 1;
         int slot = 0;

         while(fileIndex < this.scrollRow * this.cols + 1) {
            this.tiles[slot] = Game.app.imageUtil.loadImage((new StringBuffer()).append(prefix).append(this.tileFileNames[fileIndex - 1]).toString());
            ++fileIndex;
            ++slot;
         }

         --this.scrollRow;
      }

      this.lastPos[2] = this.curRow - 1;
      this.lastPos[3] = this.curCol - 1;
   }

   /**
    * Opens the screen for the selected tile: tiles 1 to 6 share one MainMenu, created on first
    * use, and differ only in Game.screenId 11 to 16, set before the menu is opened. Tiles 7 to 9
    * build a new screen each time; any other value does nothing.
    */
   private void openSelected() {
      switch(this.selected) {
      case 1:
         Game.screenId = 11;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 2:
         Game.screenId = 12;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 3:
         Game.screenId = 13;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 4:
         Game.screenId = 14;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 5:
         Game.screenId = 15;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 6:
         Game.screenId = 16;
         if(Game.app.mainMenu == null) {
            Game.app.mainMenu = new MainMenu(Game.app);
         }

         Game.app.mainMenu.open(this);
         Game.app.showScreen(Game.app.mainMenu);
         return;
      case 7: {
         Game.screenId = 17;
         HelpScreen helpScreen = new HelpScreen(Game.app);
         Game.app.showScreen(helpScreen);
         return;
      }
      case 8: {
         MainCanvas mainCanvas = new MainCanvas(this);
         Game.app.showScreen(mainCanvas);
         return;
      }
      case 9: {
         MainScreen mainScreen = new MainScreen(this, MainScreen.MODE_MAIN);
         Game.app.showScreen(mainScreen);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Touch events go to the shared input handler, which turns them into actions read in
    * pointerReleased and pointerDragged.
    */
   protected final void pointerPressed(int x, int y) {
      Game.app.inputHandler.pressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      Game.app.inputHandler.released(x, y);
      // Nothing more happens when the handler reports the release as consumed.
      if(Game.app.inputHandler.consumed) {
         return;
      }

      byte zone = Game.app.inputHandler.getAction();
      switch(zone) {
      case 20:
         // Action 20 counts only inside the visible grid rectangle.
         if(y > this.offsetY && y < this.offsetY + this.rows * (this.cellHeight + 2 * this.padding) && x > this.offsetX && x < this.offsetX + this.cols * (this.cellWidth + 2 * this.padding)) {
            // Converts to a 1-based visible cell: with offsetX 6 and stride 76, x = 100 gives (100
            // - 6) / 76 + 1 = 2.
            int col = (x - this.offsetX) / (this.cellWidth + 2 * this.padding) + 1;
            int row = (y - this.offsetY) / (this.cellHeight + 2 * this.padding) + 1;
            byte tapped = (byte)((row - 1 + this.scrollRow) * this.cols + col);
            // Empty slots past the ninth tile are ignored.
            if(tapped <= 9) {
               // A first tap moves the cursor and restarts the scene as resetScene does, but
               // without redrawing the board; tapping the selected tile again opens it.
               if(tapped != this.selected) {
                  this.lastPos[0] = this.curRow - 1;
                  this.lastPos[1] = this.curCol - 1;
                  this.currentScene = new GameLoop(this);
                  this.currentScene.setupScene(this.cellWidth, this.cellHeight, this.offsetX, this.offsetY, this.padding, this.tileOnImage);
                  this.selected = tapped;
                  this.curRow = row;
                  this.curCol = col;
                  this.lastPos[2] = this.curRow - 1;
                  this.lastPos[3] = this.curCol - 1;
                  this.currentScene.init();
                  this.currentScene.restoreState(this.lastPos);
                  this.currentScene.prepare();
                  this.currentScene.start();
                  return;
               }

               this.openSelected();
               return;
            }
         }
         break;
      // Actions 31, 32 and 33 act as keys -6, -5 and -7.
      case 31:
         this.keyPressed(-6);
         return;
      case 32:
         this.keyPressed(-5);
         return;
      case 33:
         this.keyPressed(-7);
         return;
      default:
         break;
      }
   }

   /**
    * Drag actions 21 to 24 act as the up, right, down and left keys.
    */
   protected final void pointerDragged(int x, int y) {
      Game.app.inputHandler.dragged(x, y);
      switch(Game.app.inputHandler.getAction()) {
      case 21:
         this.keyPressed(-1);
         return;
      case 22:
         this.keyPressed(-4);
         return;
      case 23:
         this.keyPressed(-2);
         break;
      case 24:
         this.keyPressed(-3);
         return;
      default:
      }
   }

   protected final void sizeChanged(int width, int height) {
      // Only reacts when the screen dimensions swap, i.e. on rotation.
      if(Game.app.getCurrentScreen() == this && width == Game.screenHeight && height == Game.screenWidth) {
         this.resize(width, height, this, 0);
         this.drawBoard();
         this.repaint();
      }

   }

   /**
    * Applies a new screen size: the loading screen runs step + 4 stages while text, buffer, grid
    * and images are rebuilt, and paint shows it as long as resizing is true.
    */
   public final void resize(int width, int height, Canvas canvas, int step) {
      Game.screenHeight = height;
      Game.screenWidth = width;
      this.resizing = true;
      Game.app.loadingScreen.start(canvas, step + 4);
      Game.app.loadingScreen.advance();
      byte previousVariant = TextRenderer.variant;
      byte previousDeviceType = Game.deviceType;
      // ImageUtil.refresh can change TextRenderer.variant and Game.deviceType, so both are read
      // before it and compared after.
      ImageUtil.refresh();
      if(previousVariant != TextRenderer.variant) {
         Game.app.textRenderer.load();
      }

      // Dropping the old buffer first leaves it unreferenced while the new one is allocated.
      Game.buffer = null;
      Game.buffer = Image.createImage(Game.screenWidth, Game.screenHeight);
      // With the same deviceType the loaded images still fit, so only the grid and layout are
      // redone; a new type reloads every image, and loadImages itself regrids and redraws.
      if(previousDeviceType == Game.deviceType) {
         this.setupGrid();
         Game.app.layoutMetrics.update();
      } else {
         this.loadImages();
      }

      if(InputHandler.touchEnabled) {
         layoutControls();
      }

      // A fresh scene, as the constructor leaves, so the "on" tile is drawn on the reset cursor.
      this.currentScene = new GameLoop(this);
      this.resizing = false;
   }

   /**
    * Clears the dialog state so paint stops drawing it and keys reach the grid again.
    */
   private void closeDialog() {
      this.dialogOpen = false;
      this.dialog = null;
      this.dialogType = 0;
   }

   /**
    * Redraws the board and replaces the scene with a new GameLoop given the grid geometry and
    * highlight image, then runs init, restoreState, prepare and start in that order. lastPos must
    * already hold the old and new cursor cells.
    */
   private void resetScene() {
      this.drawBoard();
      this.currentScene = new GameLoop(this);
      this.currentScene.setupScene(this.cellWidth, this.cellHeight, this.offsetX, this.offsetY, this.padding, this.tileOnImage);
      this.currentScene.init();
      this.currentScene.restoreState(this.lastPos);
      this.currentScene.prepare();
      this.currentScene.start();
   }

   /**
    * The other screens draw into the shared buffer, so the board is drawn again. This also
    * restores the render thread after an exit request cleared it.
    */
   protected final void showNotify() {
      this.drawBoard();
      Game.exitRequested = false;
      if(Game.app.renderThread == null) {
         Game.app.renderThread = new RenderThread();
         Game.app.renderThread.start();
      }

   }
}
