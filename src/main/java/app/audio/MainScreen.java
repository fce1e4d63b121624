/*
 * Shows a full-screen menu whose contents depend on a mode byte, switching to other screens when a
 * row is chosen. While the loading flag is set, paint shows the shared loading screen and starts
 * one LoadTask thread; init then prepares the shared list, draws a frame into Game.buffer and
 * clears the flags. After that, paint copies the buffer to the screen and key presses navigate the
 * list. Pointer events are turned into the same key codes and handled by keyPressed.
 */
package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends Canvas
{

    private ItemListView menu;
    /**
     * While true, key input is ignored and paint shows the loading screen instead of the menu.
     */
    private boolean loading;
    /**
     * Set once a load thread has started, so later repaints only redraw the indicator.
     */
    private boolean busy;
    private Canvas previous;
    public static byte MODE_MAIN = 1;
    private static byte MODE_OPTIONS = 2;
    /**
     * 0, MODE_MAIN or MODE_OPTIONS chooses the keyPressed branch and the title that drawFrame
     * draws.
     */
    private byte mode;
    private byte selected;

    public MainScreen(Canvas previous, byte mode)
    {
	loading = true;
	busy = false;
	this.mode = MODE_MAIN;
	selected = 0;

	setFullScreenMode(true);

	this.previous = previous;
	this.menu = Game.app.itemList;
	this.mode = mode;	
    }

    public final void paint(Graphics g)
    {
	if (loading)
	{
	    if (busy)
	    {
		Game.app.loadingScreen.paint(g);
		return;
	    }

	    // Set before the thread starts so a repaint arriving during loading cannot launch a second
	    // LoadTask.
	    busy = true;
	    Game.app.loadingScreen.start(this, 3);
	    LoadTask initializer = new LoadTask(this);
	    // The task runs on its own thread, so the indicator paints while it loads
	    (new Thread(initializer)).start();
	} 
	else
	{
	    g.drawImage(Game.buffer, 0, 0, 0);
	    // The list paints itself on top of the buffer only while it is scrolling.
	    if (menu.isScrolling())
	    {
		menu.paint(g);
	    }
	}
    }

    protected final void keyPressed(int key)
    {
	if (loading)
	    return;

	switch (key)
	{
	case -5:
	case -6:
	case -21:
	    menu.stopScroll();
	    int i = menu.getSelectedIndex();
	    // Kept so that init can select the same row again when this screen is shown later.
	    selected = (byte) i;

	    if (mode == 0)
	    {
		if (i == 0)
		{
		    loading = true;
		} else if (i == 1)
		{
		    loading = true;
		} else if (i == 2)
		{
		    loading = true;
		} else if (i == 3)
		{
		    loading = true;
		    Game.app.readerCanvas.openReader(0, (short) Game.pageCount, this);
		    Game.app.readerCanvas.fromJump = true;
		    Game.app.readerCanvas.pickPage = true;
		    Game.app.showScreen(Game.app.readerCanvas);

		}
	    } else if (mode == MODE_MAIN)
	    {
		if (i == 0)
		{
		    loading = true;
		    Game.pendingLoad = true;
		    SubMenu sm = new SubMenu(Game.app, this, (byte) 6);
		    sm.setup(1, 1, "/mth.da/2/2");
		    Game.app.showScreen(sm);
		} 
		else if (i == 1)
		{
		    loading = true;
		    Game.pendingLoad = true;
		    SubMenu sm = new SubMenu(Game.app, this, (byte) 14);
		    sm.setup(1, 1, "/mth.da/2/3");
		    Game.app.showScreen(sm);

		}
	    } else if (mode == MODE_OPTIONS)
	    {
		loading = true;
		// Indices 0 to 3 become 1 to 4 and higher ones jump by five; for example row 2 opens entry
		// 3 and row 4 opens entry 9.
		if (i < 4)
		    i++;
		else
		    i += 5;

		Game.pendingLoad = true;

		SubMenu sm = new SubMenu(Game.app, this, (byte) 5);
		sm.setup(i, 12, "/mth.da/2/1");
		Game.app.showScreen(sm);
	    }
	    break;

	case -7:
	case -11:
	case -22:
	    menu.stopScroll();
	    Game.app.showScreen(previous);
	    break;

	case -1:
	    menu.movePrevious();
	    // The buffer is redrawn before repaint because paint only copies Game.buffer.
	    drawFrame();
	    repaint();
	    break;

	case -2:
	    menu.moveNext();
	    drawFrame();
	    repaint();
	    break;	
        }
    }

    // renders the background, title, menu and soft keys into the shared buffer
    private void drawFrame()
    {    	
	// Draws into the off-screen buffer, not the display, so paint can blit it in one call.
	Graphics g = Game.buffer.getGraphics();

    	Game.app.background.drawBackground(g, false);

	if (mode == MODE_MAIN)
	    Game.app.layoutMetrics.drawTitle(g, 17);
	else if (mode == MODE_OPTIONS)
	    Game.app.layoutMetrics.drawTitle(g, 4);
	
	
	menu.paintContents(g);
	
	Game.app.layoutMetrics.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);

    }
    protected final void keyRepeated(int key)
    {
	keyPressed(key);
    }

    protected final void pointerPressed(int x, int y)
    {
	Game.app.inputHandler.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
	if(Game.app.inputHandler.consumed)return;
	Game.app.inputHandler.released(x, y);

	switch (Game.app.inputHandler.getAction())
	{
	case 20:
	    int selectedIndex = menu.getSelectedIndex();
	    int hitIndex = menu.indexAt(x, y);
	    if (hitIndex != -1)
	    {
		// Tapping the row that is already selected acts like the select key, while tapping another
		// row only redraws.
		if (hitIndex == selectedIndex)
		{
		    keyPressed(-5);
		} else
		{
		    drawFrame();
		    repaint();
		}
	    }
	    break;

	case 31:
	    keyPressed(-6);
	    break;

	case 32:
	    keyPressed(-5);
	    break;

	case 33:
	    keyPressed(-7);
	    break;
	}
    }

    protected final void pointerDragged(int x, int y)
    {
	Game.app.inputHandler.dragged(x, y);

	switch (Game.app.inputHandler.getAction())
	{
	case 21:
	    keyPressed(-1);
	    break;
	case 23:
	    keyPressed(-2);
	    break;
	case 24:
	    keyPressed(-3);
	    break;
	case 22:
	    keyPressed(-4);
	    break;
	}
    }

    protected final void sizeChanged(int w, int h)
    {
	// Reacts only while this screen is current, the new size equals the stored screen size and no
	// load is running.
	if ((Game.app.getCurrentScreen() == this) && (w == Game.screenWidth) && (h == Game.screenHeight) && (!loading))
	{
	    loading = true;
	    Game.app.background.resize(w, h, this, 2);
	    // Clearing busy with loading set makes the next paint start a fresh load cycle.
	    busy = false;
	    repaint();
	}
    }

    /**
     * Advances the loading screen once before setup and once after it. The flags are cleared only
     * after the frame has been drawn, so input and normal painting resume on a finished buffer.
     */
    static void init(MainScreen form)
    {
	Game.app.loadingScreen.advance();
	ItemListView menu = form.menu;

	menu.setBackgroundColor(ItemListView.colorSelected);
	menu.setBorderColor(ItemListView.colorBackground);

	if (form.mode != 0)
	{
	    if (form.mode == MODE_MAIN)
	    {
		// encoded menu captions
		byte[][] mmitems =
		{
		    {54, 27, 108, -33, 0, 19, 22, -30, 15, 66, -28},
		    {54, 27, 108, -33, 0, 19, 37, 13, 21, 47, -28, -33, 26, 0, 19, -24, 9, 13, 0, 7}
		};

		// Device type 2 gets a list ten pixels shorter than the screen; other devices also give up
		// twice the margin.
		if (Game.deviceType != 2)
		    menu.showAt(form, mmitems.length, (short) (Game.screenHeight - 2 * Game.margin - 10));
		else
		    menu.showAt(form, mmitems.length, (short) (Game.screenHeight - 10));

		menu.setItemData(mmitems);
	    }
	}

	menu.setSelectedIndex(form.selected);
	// Runs after the selection is restored so the cursor offset matches the row being shown.
	menu.syncCursorOffset();
	Game.app.loadingScreen.advance();
	form.drawFrame();
	form.busy = false;
	form.loading = false;
	form.repaint();
    }
}
