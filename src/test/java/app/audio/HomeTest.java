package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The home grid: 2 by 2 tiles of 64 px on the 176 x 220 screen, 76 px apart, the first at 12, 34. */
public class HomeTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /** Home, with the cursor back on item 1 and the grid scrolled to the top. */
    @Before
    public void home() {
        Game.pressedFlags[0] = 0;
        Emulator.show(Game.app.background);
        Emulator.keys(-3, 8);
    }

    /** Opens the selected item and returns what it shows, then goes home again. */
    private static Displayable openSelected() {
        Emulator.key(-5);
        Displayable shown = Emulator.current();
        Emulator.show(Game.app.background);
        return shown;
    }

    @Test
    public void startShowsTheLoadedGrid() {
        assertSame(Game.app.background, Emulator.current());
        assertEquals(176, Game.buffer.getWidth());
        assertEquals(20, LayoutMetrics.headerHeight);
        assertTrue(Game.app.renderThread != null && Game.app.readerCanvas != null);
    }

    @Test
    public void keysAndDragsMoveTheCursorAndSelectOpensTheItem() {
        // Item 9 is eight steps right of item 1: the grid scrolls down to reach it.
        Emulator.keys(-4, 8);
        assertTrue(openSelected() instanceof MainScreen);
        // Eight moves left are item 1 again; two drags right reach item 3, five more keys item 8.
        Emulator.keys(-3, 8);
        Emulator.drag(40, 110, 80, 110);
        Emulator.drag(40, 110, 80, 110);
        Emulator.keys(-4, 5);
        assertTrue(openSelected() instanceof MainCanvas);
    }

    @Test
    public void aTapMovesTheCursorAndASecondTapOpens() {
        // The tile at the second row and column is item 4, the fourth section.
        Emulator.tap(126, 148);
        assertSame(Game.app.background, Emulator.current());
        Emulator.tap(126, 148);
        assertTrue(Emulator.current() instanceof MainMenu);
        assertEquals(4, Game.bookId);
        Emulator.key(-7);
        Emulator.keys(-3, 3);
        assertTrue(openSelected() instanceof MainMenu);
        assertEquals(1, Game.bookId);
    }

    @Test
    public void anOpenedItemComesBackHomeWithBack() {
        Emulator.keys(-4, 8);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.app.itemList.getVisibleCount() == 2;
            }
        }));
        Emulator.key(-7);
        assertSame(Game.app.background, Emulator.current());
    }

    @Test
    public void aPressedFlagAsksBeforeLeavingAndSelectSendsTheProgramAway() {
        Game.pressedFlags[0] = 1;
        Emulator.key(-7);
        // While the question is open the arrows do not move the cursor.
        Emulator.key(-4);
        Emulator.key(-5);
        assertTrue(Game.exitRequested);
        assertNull(Game.app.renderThread);
        // Back in front again, the grid restarts its render thread.
        Emulator.show(new Form(""));
        Emulator.show(Game.app.background);
        assertFalse(Game.exitRequested);
        assertTrue(Game.app.renderThread != null);
        assertTrue(openSelected() instanceof MainMenu);
    }

    @Test
    public void aRotationLaysTheGridOutAgain() {
        Emulator.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                Game.app.background.sizeChanged(220, 176);
            }
        });
        Emulator.sync();
        assertEquals(220, Game.screenWidth);
        assertEquals(220, Game.buffer.getWidth());
        Emulator.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                Game.app.background.sizeChanged(176, 220);
            }
        });
        Emulator.sync();
        assertEquals(176, Game.buffer.getWidth());
        assertFalse(Game.rotated);
    }
}
