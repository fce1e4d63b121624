package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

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

    /** True when the "on" tile covers x, y of the home grid as painted now. */
    private static boolean highlighted(int x, int y) {
        Image shot = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.app.background.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0x9DD577;
    }

    private static void rotate(final int width, final int height) {
        Emulator.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                Game.app.background.sizeChanged(width, height);
            }
        });
        Emulator.sync();
    }

    @Test
    public void aRotationLaysTheGridOutAgainWithTheHighlightOnItem1() throws Exception {
        // On item 4, once its slide has ended. At 220 x 176 item 1's tile spans 41..102 and
        // 57..118; 126, 148 lay inside item 4's tile before the rotation.
        Emulator.keys(-4, 3);
        Thread.sleep(300);
        rotate(220, 176);
        assertEquals(220, Game.buffer.getWidth());
        assertTrue(highlighted(72, 88));
        assertFalse(highlighted(126, 148));
        rotate(176, 220);
        assertEquals(176, Game.buffer.getWidth());
        assertTrue(highlighted(50, 72));
    }
}
