/*
 * Runs the menu screens of the app on one full-screen canvas. The byte field state picks the
 * screen, and keyPressed moves between states. Every visible change is drawn off-screen into
 * Game.buffer by drawScreen; paint only copies that buffer to the display. While needsInit is set,
 * paint shows the loading screen and starts a ResourceLoader thread, and restoreCanvas later
 * builds the list, draws the buffer and clears the flags. Pointer press, drag and release events
 * go through Game.app.inputHandler, which turns them into actions that are mostly replayed as key
 * codes through keyPressed.
 */
package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
{

    /**
     * While true, keys are ignored and paint shows the loading screen. It is set again before
     * handing off to another screen, so coming back triggers a fresh load, and cleared only by
     * restoreCanvas.
     */
    private boolean needsInit = true;
    /**
     * Set by the first paint that starts the loader thread, so later paints during loading draw
     * the loading screen instead of starting a second thread; restoreCanvas and sizeChanged reset
     * it.
     */
    private boolean painting = false;
    /**
     * Canvas shown when leaving from the main menu, or from state 8 when returnToGame is set.
     */
    private Canvas parentCanvas;
    /**
     * Same object as Game.app.itemList, so drawScreen's state 7 branch reconfigures this list too.
     */
    private ItemListView menu;
    /**
     * Maps each visible main-menu row to the action id that keyPressed switches on in state 0;
     * filled by buildMenu.
     */
    private byte[] menuIds;
    /**
     * Screen code: 0 main menu; 1, 3, 6 and 12 full-screen pages with their own key handlers; 2,
     * 7, 8 and 9 lists; 4 and 5 three-row submenus; 13 and 15 opened by row 0 of 4 and 5; 14 and
     * 16 the selector opened by rows 1 and 2 of 4 and 5; 17 the region list for the chosen county.
     */
    byte state = 0;
    /**
     * Last chosen main-menu row, restored when buildMenu rebuilds state 0 so the cursor returns to
     * the entry it left from.
     */
    private byte menuIndex = 0;
    private byte selectedItem = 0;
    boolean returnToGame = false;
    /**
     * County at construction time. goBack restores Game.currentCounty from it, and state 17
     * compares against it to decide whether the county select screen must open.
     */
    private short savedCounty;
    private HelpScreen2 helpScreen;
    private OptionsScreen optionsScreen;
    private AboutScreen aboutScreen;
    private BoardRenderer mapScreen;
    private OverlayScreen overlayScreen;
    private SelectorWidget selectorWidget;
    private CreditsScreen creditsScreen;
    /**
     * When set, back is ignored on the county list (state 9), its soft keys change, results are
     * flagged and the county select screen skips its intro.
     */
    boolean replayMode;

    /**
     * Reads Game.currentCounty before anything else so a later back can undo county changes made
     * in state 9.
     */
    public MainCanvas(Canvas parentCanvas)
    {
        replayMode = false;
        savedCounty = Game.currentCounty;
        setFullScreenMode(true);
        this.parentCanvas = parentCanvas;
        menu = Game.app.itemList;
    }

    /**
     * Nothing is drawn on the call that starts loading; the loading screen appears from the next
     * repaint until restoreCanvas clears needsInit.
     */
    public final void paint(Graphics g)
    {
        if (needsInit)
        {
            if (painting)
            {
                Game.app.loadingScreen.paint(g);
                return;
            }
            painting = true;
            Game.app.loadingScreen.start(this, 3);
            new Thread(new ResourceLoader(this)).start();
        }else
        {
            // The buffer already holds the whole screen. While the list reports isScrolling, it
            // paints itself over the buffer, except on the options page (state 3).
            g.drawImage(Game.buffer, 0, 0, 0);
            if (menu.isScrolling() && state != 3)
            {
                menu.paint(g);
                return;
            }
        }
    }

    /**
     * Handlers run in a fixed order: page handlers for states 1, 3, 6 and 12 get the key first,
     * then the map state 13 and the selector states 14 and 16, and any key none of them consume
     * falls through to the generic list switch at the end.
     */
    protected final void keyPressed(int keyCode)
    {
        if (needsInit)
            return;
        // Each static handleKey returns true when it consumed the key, and only then is the page
        // redrawn; a false result lets back keys reach goBack below.
        if (state == 6 && HelpScreen2.handleKey(keyCode))
        {
            drawScreen();
            repaint();
            return;
        }
        if (state == 1 && AboutScreen.handleKey(keyCode))
        {
            drawScreen();
            repaint();
            return;
        }
        if (state == 3 && OptionsScreen.handleKey(keyCode))
        {
            drawScreen();
            repaint();
            return;
        }
        if (state == 12 && CreditsScreen.handleKey(keyCode))
        {
            drawScreen();
            repaint();
            return;
        }
        // Back codes -22, -11 and -7 copy mapScreen.mode into Game.selectedLevel and reset
        // configStore only when the mode changed, then fall through to the generic switch, where
        // goBack returns to state 4. Codes -21 and -6 reset book and fall through to the select
        // branch, which also returns to state 4.
        if (state == 13)
        {
            boolean needsRepaint = false;
            switch (keyCode)
            {
            case -22:
            case -11:
            case -7:
                mapScreen.menuStyle.stopScroll();
                if (mapScreen.mode != Game.selectedLevel)
                {
                    Game.selectedLevel = mapScreen.mode;
                    Game.app.configStore.clearHighlights();
                    Game.app.configStore.setVariant(Book.variant);
                }
                break;

            case -21:
            case -6:
                Game.app.book.clearHighlights();
                Game.app.book.setVariant(Book.variant);
                break;

            // Codes -2 and -1 step the map's own menuStyle and return early, so the shared list
            // below is not moved.
            case -2:
                mapScreen.menuStyle.moveNext();
                mapScreen.switchLanguage();
                needsRepaint = true;
                break;

            case -1:
                mapScreen.menuStyle.movePrevious();
                mapScreen.switchLanguage();
                needsRepaint = true;
                break;

            default:
                needsRepaint = false;
                break;
            }
            if (needsRepaint)
            {
                repaint();
                return;
            }
        }
        // The cursor stays within X from originX to originX + image width - 4 and Y from originY
        // to originY + cellSize - 1. With originX 10, width 100, originY 20 and cellSize 16, X
        // ranges 10..106 and Y 20..35. At an edge the key is not consumed here and reaches the
        // generic switch.
        if (state == 14 || state == 16)
        {
            boolean needsRedraw = false;
            switch (keyCode)
            {
            case -4:
                if (selectorWidget.cursorX < selectorWidget.originX + selectorWidget.image.getWidth() - 4)
                {
                    selectorWidget.cursorX++;
                    selectorWidget.updateCursor();
                    needsRedraw = true;
                }
                break;

            case -3:
                if (selectorWidget.cursorX > selectorWidget.originX)
                {
                    selectorWidget.cursorX--;
                    selectorWidget.updateCursor();
                    needsRedraw = true;
                }
                break;

            case -2:
                if (selectorWidget.cursorY + 1 < selectorWidget.originY + selectorWidget.cellSize)
                {
                    selectorWidget.cursorY++;
                    selectorWidget.updateCursor();
                    needsRedraw = true;
                }
                break;

            case -1:
                if (selectorWidget.cursorY > selectorWidget.originY)
                {
                    selectorWidget.cursorY--;
                    selectorWidget.updateCursor();
                    needsRedraw = true;
                }
                break;

            default:
                needsRedraw = false;
                break;
            }
            if (needsRedraw)
            {
                drawScreen();
                repaint();
                return;
            }
        }

        switch (keyCode)
        {
        case -2:
            menu.moveNext();
            drawScreen();
            repaint();
            return;
        case -1:
            menu.movePrevious();
            drawScreen();
            repaint();
            return;
        // Back codes all go to goBack, which decides the target state from the current one.
        case -22:
        case -11:
        case -7:
            goBack();
            break;
        case -21:
        case -6:
        case -5:
            // The pages have no list to select from; their selection keys are left to their own
            // handleKey.
            if (state == 1 || state == 6 || state == 3 || state == 12)
                return;

            // Scrolling is stopped before the index is read, so the row acted on is the one
            // currently shown.
            menu.stopScroll();
            int selected = menu.getSelectedIndex();

            // The chosen row is stored in menuIndex and translated through menuIds. Ids 1, 3, 6
            // and 12 open pages, 2, 4, 5, 8 and 9 open lists, 7 the sound toggle, and 10 and 11
            // leave the canvas.
            if (state == 0)
            {
                menuIndex = (byte)selected;
                switch (menuIds[menuIndex])
                {
                case 1:
                    state = 1;
                    aboutScreen = new AboutScreen();
                    drawScreen();
                    repaint();
                    break;

                case 2:
                    state = 2;
                    buildMenu();
                    drawScreen();
                    repaint();
                    break;

                case 3:
                    state = 3;
                    optionsScreen = new OptionsScreen();
                    drawScreen();
                    repaint();
                    break;

                case 4:
                    selectedItem = 0;
                    state = 4;
                    buildMenu();
                    drawScreen();
                    repaint();
                    break;

                case 5:
                    selectedItem = 0;
                    state = 5;
                    buildMenu();
                    drawScreen();
                    repaint();
                    break;

                case 6:
                    state = 6;
                    helpScreen = new HelpScreen2();
                    drawScreen();
                    repaint();
                    break;

                case 7:
                    state = 7;
                    drawScreen();
                    repaint();
                    break;

                case 8:
                    state = 8;
                    buildMenu();
                    drawScreen();
                    repaint();
                    break;

                case 9:
                    state = 9;
                    buildMenu();
                    drawScreen();
                    repaint();
                    break;

                case 10:
                    // needsInit is set before handing off so that showing this canvas again
                    // reloads it through paint.
                    needsInit = true;
                    overlayScreen = new OverlayScreen(this);
                    Game.app.showScreen(overlayScreen);
                    repaint();
                    break;

                case 11:
                    needsInit = true;
                    CountySelectScreen countySelect = new CountySelectScreen(Game.app, this);
                    Game.app.showScreen(countySelect);
                    break;

                case 12:
                    state = 12;
                    creditsScreen = new CreditsScreen();
                    drawScreen();
                    repaint();
                    break;
                }
                return;
            }
            // Rows 1 and 2 both open the selector; its first start argument is true only for row
            // 1, and its second is true only when entered from state 4. Row 0 opens state 13 with
            // a new BoardRenderer from state 4, or state 15 from state 5.
            if (state == 5 || state == 4)
            {
                selectedItem = (byte)(selected = menu.getSelectedIndex());
                switch (selected)  {
                case 0:
                    if (state == 5)
                    {
                        state = 15;
                        repaint();
                    } else
                    {
                        state = 13;
                        mapScreen = new BoardRenderer(this);
                        repaint();
                    }
                    break;

                case 1:
                case 2:
                    selectorWidget = new SelectorWidget();
                    boolean flag = selected == 1;
                    if (state == 5)
                    {
                        state = 16;
                        selectorWidget.start(flag, false);
                    } else
                    {
                        state = 14;
                        selectorWidget.start(flag, true);
                    }
                    drawScreen();
                    repaint();
                    break;
                }
                return;
            }
            // Confirming in the selector leaves through goBack, which resets book (and configStore
            // for state 14) and returns to state 4 or 5.
            if (state == 14 || state == 16)
            {
                selectorWidget.stop();
                goBack();
                return;
            }
            // Selecting in state 13 or 15 returns to the submenu it came from, keeping
            // selectedItem so the same row is highlighted.
            if (state == 13 || state == 15)
            {
                if (state == 13)
                    state = 4;
                else
                    state = 5;
                refreshScreen();
                return;
            }
            if (state == 14 || state == 16)
            {
                selectorWidget.stop();
                if (state == 14)
                    state = 4;
                else
                    state = 5;
                refreshScreen();
                return;
            }
            // State 2 stores the chosen layout, then falls through past the later checks to the
            // main-menu reset at the end of this branch.
            if (state == 2)
                MultiTapInput.layoutVariant = (byte)selected;
            else
            if (state == 7)
            {
                // State 7 stays open; Game.soundOn follows the first checkbox after each toggle.
                menu.toggleChecked();
                Game.soundOn = menu.getCheckedStates()[0];
                drawScreen();
                repaint();
                return;
            }
            // Without returnToGame, state 8 also ends at the main-menu reset below.
            if (state == 8)
            {
                Game.settingIndex = (byte)selected;
                if (returnToGame)
                {
                    Game.app.showScreen(parentCanvas);
                    return;
                }
            } else
            {
                if (state == 9)
                {
                    // Picking the county already in Game.lastCounty goes straight to ResultScreen;
                    // any other county first asks for a region in state 17.
                    Game.currentCounty = (short)menu.getSelectedIndex();
                    System.out.println("  tmpCounty : " + Game.currentCounty);
                    if (Game.currentCounty != Game.lastCounty) {
                        state = 17;
                        refreshScreen();
                    } else {
                        needsInit = true;
                        ResultScreen result = new ResultScreen(this);
                        if (replayMode) result.flagged = true;
                        Game.app.showScreen(result);
                    }
                    return;
                }
                // The region list opens the county select screen only when the county differs from
                // savedCounty or in replay mode. savedCounty is updated first, so a later back
                // keeps the new county. Otherwise it falls to the main menu.
                if (state == 17) {
                    Game.selectedRegion = (byte)menu.getSelectedIndex();
                    if (savedCounty != Game.currentCounty || replayMode) {
                        savedCounty = Game.currentCounty;
                        Game.selectedRegion = (byte)selected;
                        needsInit = true;
                        CountySelectScreen countySelect = new CountySelectScreen(Game.app, this);
                        if (replayMode) countySelect.skipIntro = true;
                        Game.app.showScreen(countySelect);
                        return;
                    }
                }
            }
            // Reached by state 2, by state 8 without returnToGame and by state 17 when the county
            // is unchanged.
            state = 0;
            refreshScreen();
            return;
        default:
            break;
        }
    }

    /**
     * In replay mode the county list cannot be left with back, matching the soft keys drawn for it
     * in drawScreen.
     */
    private void goBack(){
        if (replayMode && state == 9) return;
        menu.stopScroll();
        // Leaving the region list returns to the county list without restoring savedCounty, so the
        // county just picked stays highlighted.
        if (state == 17)
        {
            state = 9;
            buildMenu();
            drawScreen();
            repaint();
            return;
        }
        // The selector screens reset text variants on exit: state 14 resets both configStore and
        // book, state 16 only book. Both then continue to the generic exit below.
        if (state == 14)
        {
            Game.app.configStore.setVariant(Book.variant);
            Game.app.book.setVariant(Book.variant);
        } else
        if (state == 16)
            Game.app.book.setVariant(Book.variant);
        else
        if (state == 8 && returnToGame)
        {
            Game.app.showScreen(parentCanvas);
            return;
        }
        // Back on the main menu resets the game and hands control to parentCanvas, then restores
        // the county captured at construction.
        if (state == 0)
        {
            Haj.resetGame();
            Game.app.showScreen(parentCanvas);
            Game.currentCounty = savedCounty;
            return;
        }
        // Every other exit restores the county and drops the per-screen objects; 13 and 14 return
        // to submenu 4, 15 and 16 to submenu 5, and all others to the main menu.
        Game.currentCounty = savedCounty;
        aboutScreen = null;
        optionsScreen = null;
        helpScreen = null;
        selectorWidget = null;
        mapScreen = null;
        switch (state)
        {
        case 13:
        case 14:
            state = 4;
            break;

        case 15:
        case 16:
            state = 5;
            break;

        default:
            state = 0;
            break;
        }
        buildMenu();
        drawScreen();
        repaint();
    }

    /**
     * Order matters: the list is rebuilt for the new state before drawScreen paints it into the
     * buffer.
     */
    private void refreshScreen()
    {
        buildMenu();
        drawScreen();
        repaint();
    }

    /**
     * Draws only into Game.buffer. Callers must repaint for it to appear.
     */
    private void drawScreen()
    {
        // Background and title are redrawn first on every call, so nothing from the previous state
        // is left in the buffer.
        Graphics buffer = Game.buffer.getGraphics();
        Game.app.background.drawBackground(buffer, false);
        Game.app.layoutMetrics.drawTitle(buffer, 16);
        switch (state) {
        case 1:
            AboutScreen.paintScreen(buffer);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)0, (byte)0, (byte)3);
            break;
        case 3:
            OptionsScreen.paintScreen(buffer);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)0, (byte)0, (byte)3);
            break;
        case 6:
            HelpScreen2.paintScreen(buffer);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)0, (byte)0, (byte)3);
            break;
        // The sound screen is rebuilt as a one-row checkable list on each draw; the checkbox is
        // set to true only when Game.soundOn is true.
        case 7:
            Game.app.itemList.setBackgroundColor(ItemListView.colorSelected);
            Game.app.itemList.setBorderColor(ItemListView.colorBackground);
            byte[][] rows = {
                    { 0, 19, 6, 27, 98, 33, 41, -33, 0, 19, 73, 33, 95, 31 }
            };
            Game.app.itemList.showCheckable(this, rows.length, true);
            Game.app.itemList.setItemData(rows);
            if (Game.soundOn) {
                Game.app.itemList.setCheckedStates(new boolean[] { true });
            }
            Game.app.itemList.paintContents(buffer);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)1, (byte)0, (byte)3);
            break;
        case 12:
            CreditsScreen.paintScreen(buffer);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)0, (byte)0, (byte)3);
            break;
        // The selector image is drawn at its origin, the title text at originY + 2 * cellSize and
        // the caption at originY + 3 * cellSize - 10. With originY 20 and cellSize 16 they land at
        // y 20, 52 and 58.
        case 14:
        case 16:
            buffer.drawImage(selectorWidget.image, selectorWidget.originX, selectorWidget.originY, 0);
            byte[] titleCodes = {0,19,25,22,27,59,7,-33,-48};
            Game.app.textRenderer.setWidth(Game.screenHeight - 2 * Game.margin);
            Game.app.textRenderer.setMode(1);
            Game.app.textRenderer.setText(titleCodes);
            Game.app.textRenderer.layout();
            Game.app.textRenderer.setGraphics(buffer);
            int textY = selectorWidget.originY + 2 * selectorWidget.cellSize;
            TextRenderer.setPosition(0, textY);
            Game.app.textRenderer.draw();
            byte[] captionCodes = null;
            // One of four captions is picked from the large and vertical flags. Vertical captions
            // are laid out by configStore and the others by book, which is why goBack resets those
            // objects.
            if (selectorWidget.large){
                if (selectorWidget.vertical) captionCodes = new byte[] {2,66,111,-33,0,19,110,113,-33,0,19,13,54,22,112,-33,0,19,13,54,33,111};
                else captionCodes = new byte[] {3,67,112,-97,0,20,111,114,-97,0,20,14,55,23,113,-97,0,20,14,55,34,112};
            }
            else {
                if (selectorWidget.vertical) captionCodes = new byte[] {2,-18,66,-20,111,-18,-33,0,19,110,113,-18,-33,0,19,13,-14,-19,54,-20,22,-19,112,-18,-33,0,19,13,-14,-19,54,-18,33,22,-18};
                else captionCodes = new byte[] {3,-92,67,-94,112,-92,-97,0,20,111,114,-92,-97,0,20,14,-69,55,-94,23,-93,113,-92,-97,0,20,14,-69,55,-92,34,112,-92};
            }
            if (selectorWidget.vertical) {
                Game.app.configStore.setMaxWidth(Game.screenHeight - 2 * Game.margin);
                Game.app.configStore.setAvailableHeight(Game.screenWidth);
                Game.app.configStore.setText(captionCodes);
                Game.app.configStore.reflow();
                Game.app.configStore.setGraphics(buffer);
                Game.app.configStore.setOrigin(0, selectorWidget.originY + 3 * selectorWidget.cellSize - 10);
                Game.app.configStore.draw();
            } else {
                Game.app.book.setMaxWidth(Game.screenHeight - 2 * Game.margin);
                Game.app.book.setAvailableHeight(Game.screenWidth);
                Game.app.book.setText(captionCodes);
                Game.app.book.reflow();
                Game.app.book.setGraphics(buffer);
                Game.app.book.setOrigin(0, selectorWidget.originY + 3 * selectorWidget.cellSize - 10);
                Game.app.book.draw();
            }
            // The cursor is an 8 by 8 black circle whose top-left corner is at cursorX, cursorY.
            buffer.setColor(0);
            buffer.drawArc(selectorWidget.cursorX, selectorWidget.cursorY, 8, 8, 0, 360);
            Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)1, (byte)0, (byte)3);
            break;
        // All list states draw the shared list. In replay mode on the county list, the third soft
        // key argument is 0 instead of 3.
        default:
            menu.paintContents(buffer);
            if (replayMode && state == 9)
                Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)5, (byte)0, (byte)0);
            else
                Game.app.layoutMetrics.drawSoftKeys(buffer, (byte)5, (byte)0, (byte)3);
            break;
        }
    }

    /**
     * Held keys repeat the press, so holding a direction keeps moving the list or the selector
     * cursor.
     */
    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    /**
     * Presses are always recorded for gesture tracking; the selector also gets a direct hit test
     * so the cursor follows the touch at once.
     */
    protected final void pointerPressed(int x, int y)
    {
        Game.app.inputHandler.pressed(x, y);
        if ((state == 14 || state == 16) && selectorWidget.handlePointer(x, y))
        {
            drawScreen();
            repaint();
        }
    }

    /**
     * A release already used by inputHandler does nothing. Action 20 is a tap: on the highlighted
     * row it acts as key -5, and on another row the screen is redrawn (in state 13 through
     * mapScreen.switchLanguage, in state 15 only repainted). A tap outside any row is ignored.
     */
    protected final void pointerReleased(int x, int y)
    {
        if (Game.app.inputHandler.consumed)
            return;
        Game.app.inputHandler.released(x, y);
        byte e = Game.app.inputHandler.getAction();
        switch (e) {
        case 20:
            if (state != 14 && state != 16)
            {
                int selectedIndex = menu.getSelectedIndex();
                int index = menu.indexAt(x, y);
                if (index == -1)
                    break;
                if (index == selectedIndex) {
                    keyPressed(-5);
                    return;
                }
                if (state != 15)
                {
                    if (state == 13)
                        mapScreen.switchLanguage();
                    else
                        drawScreen();
                }
            } else
            {
                if (!selectorWidget.handlePointer(x, y))
                    break;
                drawScreen();
            }
            repaint();
            break;

        // Actions 31, 33 and 32 replay key codes -6, -7 and -5, so touch shares all the key logic.
        case 31:
            keyPressed(-6);
            return;

        case 33:
            keyPressed(-7);
            return;

        case 32:
            keyPressed(-5);
            return;
        }
    }

    /**
     * The selector follows drags directly; on other screens, drag actions 21 to 24 replay key
     * codes -1, -4, -2 and -3.
     */
    protected final void pointerDragged(int x, int y)
    {
        Game.app.inputHandler.dragged(x, y);
        if (state == 14 || state == 16)
        {
            if (selectorWidget.handlePointer(x, y))
            {
                drawScreen();
                repaint();
            }
            return;
        }
        switch(Game.app.inputHandler.getAction()) {
        case 21:
            keyPressed(-1);
            return;
        case 22:
            keyPressed(-4);
            return;
        case 23:
            keyPressed(-2);
            break;
        case 24:
            keyPressed(-3);
            return;
        default:
        }
    }

    /**
     * Fills the shared list for the current state and restores its selection; states without a
     * case leave the list content as it was, and the cursor offset is always resynced.
     */
    private void buildMenu(){
        menu.setBackgroundColor(ItemListView.colorSelected);
        menu.setBorderColor(ItemListView.colorBackground);
        byte[][] rows;
        switch (state) {
        case 0:
            rows = new byte[][] {
                    { 54, 47, 111, -33, 0, 19, 73, 27, 4 },
                    { 19, 27, 54, -28, -33, 0, 19, 22, 95, 1, 5, 33, 53 },
                    { 5, 55, 11, 32, 11, -33, 0, 19, 55, 13, 102, -28, -33, 0, 19, 6, 110, 99, 1, 117, 33, -28 },
                    { 0, 9, 6, 33, 1, 12, -33, 24, 27, 85, -33, 0, 19, 58, 79 },
                    { 0, 9, 6, 33, 1, 12, -33, 24, 27, 85, -33, 9, 79, -33, 0, 19, 1, 10, 87, 33, -28 },
                    { 76, 37, 79, -33, 0, 19, 1, 76, 1, 115, -29 },
                    { 0, 19, 6, 27, 98, 33, 41, -33, 0, 19, 73, 33, 95, 31 },
                    { 0, 24, 6, 58, 1, 35, -33, 0, 19, 22, 27, 59, 23 },
                    { 5, 55, 11, 32, 11, -33, 0, 19, 22, 11, 32, 25, -28 },
                    { 12, 18, 86, -33, 0, 19, -26, 59, 0, 23 },
                    { 76, 37, 79, -33, 0, 19, 27, 98, 41 },
                    { 5, 103, 13, 0, 12, -33, 0, 19, 73, 27, 4 }
            };
            // Ten ids are always shown; id 6 is appended only when HelpScreen2.extraItem is true,
            // giving 11. menuIds has room for all 12 rows, so unused trailing slots stay 0.
            byte mainItemIds[] = { 1, 2, 3, 4, 7, 8, 9, 10, 11, 12 };
            int count = 10;
            menuIds = new byte[rows.length];
            for (int i = 0; i < mainItemIds.length; i++)
                menuIds[i] = mainItemIds[i];
            if (HelpScreen2.extraItem) {
                menuIds[count++] = 6;
            }
            // menuIds holds 1-based row numbers of the visible entries
            byte[][] visible = new byte[count][];
            for (int i = 0; i < count; i++) {
                visible[i] = rows[menuIds[i] - 1];
            }
            // The list height is the screen height minus both margins and 10 more; with height 320
            // and margin 8 that is 294.
            menu.showAt(this, visible.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
            menu.setItemData(visible);
            menu.setSelectedIndex(menuIndex);
            break;
        case 2:
            rows = new byte[][] {
                    { 24, 27, 102, 33, 1 },
                    { 15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23 }
            };
            menu.showAt(this, rows.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
            menu.setItemData(rows);
            menu.setSelectedIndex(MultiTapInput.layoutVariant);
            break;
        case 5:
        case 4:
            rows = new byte[][] {
                    { 5, 92, 33, 33, 13, -33, -33, 0, 19, 58, 79 },
                    { 5, 92, 33, 33, 13, -33, 19, 27, 23, -33, 0, 19, 58, 79 },
                    { 5, 92, 33, 33, 13, -33, 19, 27, 23, -33, 54, 13, 102, 1, 4, -33, 0, 19, 1, 87, 13, 0, 35 }
            };
            menu.showAt(this, rows.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
            menu.setItemData(rows);
            menu.setSelectedIndex(selectedItem);
            break;
        case 8:
            rows = getMenuTexts();
            menu.showAt(this, rows.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
            menu.setItemData(rows);
            menu.setSelectedIndex(Game.settingIndex);
            break;
        case 9:
            // Only the countries that have a city group are listed.
            rows = new byte[AudioPlayer.getPhraseTable().length][];
            System.arraycopy(AudioPlayer.getCommandTable(), 0, rows, 0, rows.length);
            menu.showCheckable(this, rows.length, false);
            menu.setItemData(rows);
            menu.setSelectedIndex(Game.currentCounty);
            break;
        case 17:
            // Region rows are the phrase group of the chosen county. The old region is reselected
            // only when the county equals savedCounty; otherwise the list is reset.
            rows = AudioPlayer.getPhraseTable()[Game.currentCounty];
            menu.showAt(this, rows.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
            menu.setItemData(rows);
            if (savedCounty == Game.currentCounty)
                menu.setSelectedIndex(Game.selectedRegion);
            else menu.reset();
            break;
        }
        menu.syncCursorOffset();
    }

    /**
     * A new five-row array is built on each call; Game.settingIndex chooses among these rows.
     */
    private static byte[][] getMenuTexts() {
        return (new byte[][] {
             { 21, 55, 22, 11, -33, -27, 2, 27, -33, 61, 32, 11 },
             {12,0,91,36,-33,21,73,81,95,-22,-33,91,110,27,67},
             {54,66,33,112,-33,68,13,32,94},
             {21,-30,59,23,-33,61,0,10,28},
             {21,13,5,77,-22,-33,9,13,10}
        });
    }

    /**
     * The canvas only reacts when it is the current screen, the new size already equals
     * Game.screenWidth and Game.screenHeight, and loading is finished.
     */
    protected final void sizeChanged(int w, int h)
    {
        if (Game.app.getCurrentScreen() != this || w != Game.screenWidth || h != Game.screenHeight || needsInit)
            return;
        Game.app.background.resize(w, h, this, 2);
        switch (state)
        {
        case 13:
            mapScreen.initLayout();
            break;

        case 15:
            break;

        // The selector is recentred: originX = (screenHeight - image width) / 2, so height 240 and
        // width 200 give 20. The cursor then returns to the per-layout cell offset stored in Game.
        case 14:
        case 16:
            selectorWidget.originX = (Game.screenHeight - selectorWidget.image.getWidth()) / 2;
            selectorWidget.originY = LayoutMetrics.topMargin + selectorWidget.cellSize / 2;
            int cellOffsetX;
            int cellOffsetY;
            if (selectorWidget.vertical)
            {
                cellOffsetX = selectorWidget.large ? Game.selCellXA : Game.selCellXB;
                cellOffsetY = selectorWidget.large ? Game.selCellYA : Game.selCellYB;
            } else
            {
                cellOffsetX = selectorWidget.large ? Game.selCellXC : Game.selCellXD;
                cellOffsetY = selectorWidget.large ? Game.selCellYC : Game.selCellYD;
            }
            selectorWidget.cursorX = selectorWidget.originX + cellOffsetX;
            selectorWidget.cursorY = selectorWidget.originY + cellOffsetY;
            drawScreen();
            break;

        // Other states do not relayout here; clearing painting with needsInit set makes the next
        // paint start a new loader thread that rebuilds everything.
        default:
            needsInit = true;
            painting = false;
            break;
        }
        repaint();
    }

    /**
     * The two advance calls move the loading screen's progress. The list is built before
     * drawScreen because drawScreen paints the list, and both flags are cleared before repaint so
     * paint copies the finished buffer instead of the loading screen.
     */
    static void restoreCanvas(MainCanvas mainCanvas) {
        Game.app.loadingScreen.advance();
        mainCanvas.buildMenu();
        Game.app.loadingScreen.advance();
        mainCanvas.drawScreen();
        mainCanvas.painting = false;
        mainCanvas.needsInit = false;
        mainCanvas.repaint();
    }
}
