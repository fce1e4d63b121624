package app.audio;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It holds the parts every screen shares and shows the home grid.
 */
public final class Haj extends MIDlet {
    public ImageUtil imageUtil;
    public TextRenderer textRenderer;
    public ItemListView itemList;
    public Book configStore;
    public Book book;
    public PuzzleCanvas background;
    public LayoutMetrics layoutMetrics;
    public LoadingScreen loadingScreen;
    public MenuPanel menuPanel;
    public InputHandler inputHandler;
    public MultiTapInput multiTapInput;
    public InputField inputField;
    public MessageDialog messageDialog;
    public SaveStore saveStore;
    public AudioPlayer audioPlayer;
    public MainMenu mainMenu;
    public RenderThread renderThread;
    public GlyphFont glyphFont;
    public InputHandler2 pageStore;
    public ButtonPainter buttonPainter;
    public ReaderCanvas readerCanvas;

    protected void startApp() {
        if (background != null) {
            // Back from the background: the screens are already built.
            return;
        }
        Game.app = this;
        background = new PuzzleCanvas();
        // The full-screen canvas knows its size before it is shown.
        Game.screenWidth = background.getWidth();
        Game.screenHeight = background.getHeight();
        InputHandler.touchEnabled = background.hasPointerEvents();
        ImageUtil.refresh();
        imageUtil = new ImageUtil();
        textRenderer = new TextRenderer();
        loadingScreen = new LoadingScreen();
        loadingScreen.start(background, 3);
        background.loadResources();
        // Shown once loaded: the grid paints from what loadResources builds.
        showScreen(background);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.exitRequested = true;
        if (renderThread != null) {
            renderThread.stop();
        }
    }

    /** Shows d; null sends the program to the background. */
    public final void showScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public final Displayable getCurrentScreen() {
        return Display.getDisplay(this).getCurrent();
    }

    /** Leaves the program. */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Stores the settings and re-applies what the screens cache: the text engines reload their
     * font variant and the list stops its marquee.
     */
    public static void resetGame() {
        Haj app = Game.app;
        app.saveStore.store();
        app.book.setVariant(Book.variant);
        app.configStore.setVariant(Book.variant);
        app.itemList.stopScroll();
    }
}
