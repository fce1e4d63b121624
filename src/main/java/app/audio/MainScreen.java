package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends Canvas
{

    private ItemListView menu;
    private boolean loading;
    private boolean busy;
    private Canvas previous;
    public static byte MODE_MAIN = 1;
    private static byte MODE_OPTIONS = 2;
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
	this.menu = Main.instance.itemList;
	// The constructor argument replaces the default mode set above, so the screen always uses the
	// mode it was given.
	this.mode = mode;	
    }

    public final void paint(Graphics g)
    {
	if (loading)
	{
	    if (busy)
	    {
		Main.instance.loadingIndicator.draw(g);
		return;
	    }

	    // Setting busy before starting the task means a repaint during loading only draws the
	    // indicator and does not start a second LoadTask.
	    busy = true;
	    Main.instance.loadingIndicator.start(this, 3);
	    LoadTask initializer = new LoadTask(this);
	    // run() executes the task on the calling thread
	    (new Thread(initializer)).run();
	} 
	else
	{
	    g.drawImage(Main.buffer, 0, 0, 0);
	    if (menu.hasOverlay())
	    {
		menu.drawOverlay(g);
	    }
	}
    }

    protected final void keyPressed(int key)
    {
	// Every activation sets loading, so further key presses are ignored until init() clears it and
	// the same item cannot be opened twice.
	if (loading)
	    return;

	switch (key)
	{
	case -5:
	case -6:
	case -21:
	    menu.stopScrolling();
	    int i = menu.getSelectedIndex();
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
		    Main.instance.reader.openReader(0, (short) Main.currentPage, this);
		    Main.instance.reader.fromJump = true;
		    Main.instance.reader.landscape = true;
		    Main.instance.show(Main.instance.reader);

		}
	    } else if (mode == MODE_MAIN)
	    {
		if (i == 0)
		{
		    loading = true;
		    Main.pendingLoad = true;
		    SubMenu sm = new SubMenu(Main.instance, this, (byte) 6);
		    sm.setup(1, 1, "/mth.da/2/2");
		    Main.instance.show(sm);
		} 
		else if (i == 1)
		{
		    loading = true;
		    Main.pendingLoad = true;
		    SubMenu sm = new SubMenu(Main.instance, this, (byte) 14);
		    sm.setup(1, 1, "/mth.da/2/3");
		    Main.instance.show(sm);

		}
	    } else if (mode == MODE_OPTIONS)
	    {
		loading = true;
		// Option indices 0 to 3 become 1 to 4, and later ones skip ahead by 5: index 4 becomes 9.
		if (i < 4)
		    i++;
		else
		    i += 5;

		Main.pendingLoad = true;

		SubMenu sm = new SubMenu(Main.instance, this, (byte) 5);
		sm.setup(i, 12, "/mth.da/2/1");
		Main.instance.show(sm);
	    }
	    break;

	case -7:
	case -11:
	case -22:
	    menu.stopScrolling();
	    Main.instance.show(previous);
	    break;

	case -1:
	    menu.movePrevious();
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
    	ResourceLoader2 resources = Main.instance.resources;
	Graphics g = Main.buffer.getGraphics();

    	Main.instance.background.draw(g, false);

	if (mode == MODE_MAIN)
	    Main.instance.decor.drawTitle(g, 17);
	else if (mode == MODE_OPTIONS)
	    Main.instance.decor.drawTitle(g, 4);
	
	
	menu.draw(g);
	
	Main.instance.decor.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);

    }
    protected final void keyRepeated(int key)
    {
	keyPressed(key);
    }

    protected final void pointerPressed(int x, int y)
    {
	Main.instance.touch.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
	if(Main.instance.touch.consumed)return;
	Main.instance.touch.released(x, y);

	switch (Main.instance.touch.gesture())
	{
	case 20:
	    int s = menu.getSelectedIndex();
	    int ni = menu.selectAt(x, y);
	    if (ni != -1)
	    {
		// Tapping the item that is already selected activates it. Tapping a different item only
		// moves the selection.
		if (ni == s)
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
	Main.instance.touch.dragged(x, y);

	switch (Main.instance.touch.gesture())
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
	// This reacts only when this screen is showing, the new size matches the recorded screen size
	// and no load is running. Clearing busy makes the next paint start a new LoadTask.
	if ((Main.instance.currentScreen() == this) && (w == Main.screenWidth) && (h == Main.screenHeight) && (!loading))
	{
	    loading = true;
	    Main.instance.background.resize(w, h, this, 2);
	    busy = false;
	    repaint();
	}
    }

    static void init(MainScreen form)
    {
	Main.instance.loadingIndicator.advance();
	ItemListView menu = form.menu;

	menu.setSelectedColor(ItemListView.colorSelected);
	menu.setBackgroundColor(ItemListView.colorBackground);

	// In mode 0 the item list is left as it is; only the selection and colours are reapplied.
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

		// Layout mode 2 reserves no bars. With a height of 320 and bars of 30, the other modes get
		// 320 - 60 - 10 = 250.
		if (Main.layoutMode != 2)
		    menu.layout(form, mmitems.length, (short) (Main.screenHeight - 2 * Main.barHeight - 10));
		else
		    menu.layout(form, mmitems.length, (short) (Main.screenHeight - 10));

		menu.setItems(mmitems);
	    }
	}

	// This restores the index saved when an item was last activated.
	menu.setSelectedIndex(form.selected);
	menu.refresh();
	Main.instance.loadingIndicator.advance();
	form.drawFrame();
	form.busy = false;
	form.loading = false;
	form.repaint();
    }
}
