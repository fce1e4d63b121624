/*
 * Drives two home items through the emulator. Item 7 opens HelpScreen, whose up and down keys
 * scroll the shared Game.app.book one line at a time. Item 9 opens MainScreen, whose rows open
 * SubMenu texts; back returns to MainScreen with the same row still selected. Each test starts
 * from home through openHomeItem, so it does not depend on where an earlier test left the cursor.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /** Opens home item n: back to item 1, right n - 1 times, select. */
    private static void openHomeItem(int n) {
        Emulator.show(Game.app.background);
        // Eight left steps are enough to reach item 1 from item 9, the farthest item these tests
        // open.
        Emulator.keys(-3, 8);
        Emulator.keys(-4, n - 1);
        Emulator.key(-5);
    }

    /** Taps the right soft key (back). */
    private static void tapBack() {
        // A point two pixels in from the bottom right corner falls on the right soft key.
        Emulator.tap(Game.screenWidth - 2, Game.screenHeight - 2);
    }

    @Test
    public void helpScrollsOneLineAndGoesHome() {
        openHomeItem(7);
        assertTrue(Emulator.current() instanceof HelpScreen);
        assertEquals(0, Game.app.book.topLine);
        // At the top line, up leaves topLine at 0 instead of going negative.
        Emulator.key(-1);
        assertEquals(0, Game.app.book.topLine);
        Emulator.keys(-2, 2);
        assertEquals(2, Game.app.book.topLine);
        Emulator.key(-1);
        assertEquals(1, Game.app.book.topLine);
        tapBack();
        assertSame(Game.app.background, Emulator.current());
    }

    @Test
    public void mainScreenRowsOpenTheirTextsAndComeBack() {
        openHomeItem(9);
        Displayable main = Emulator.current();
        assertTrue(main instanceof MainScreen);
        assertEquals(0, Game.app.itemList.getSelectedIndex());

        Emulator.key(-5);
        assertTrue(Emulator.current() instanceof SubMenu);
        // The copy keeps the first row's text for the comparison after the second row opens,
        // whatever happens to the array the book holds.
        byte[] first = (byte[]) Game.app.book.getText().clone();
        Emulator.key(-7);
        assertSame(main, Emulator.current());
        assertEquals(0, Game.app.itemList.getSelectedIndex());

        // Back on MainScreen the keys work again: the second row, opened with a tap on select.
        Emulator.key(-2);
        assertEquals(1, Game.app.itemList.getSelectedIndex());
        // A tap at the bottom centre of the screen hits the select soft key.
        Emulator.tap(Game.screenWidth / 2, Game.screenHeight - 2);
        assertTrue(Emulator.current() instanceof SubMenu);
        assertFalse(Arrays.equals(first, Game.app.book.getText()));
        tapBack();
        assertSame(main, Emulator.current());
        assertEquals(1, Game.app.itemList.getSelectedIndex());
        Emulator.key(-7);
        assertSame(Game.app.background, Emulator.current());
    }
}
