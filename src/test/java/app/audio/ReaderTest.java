/*
 * Tests the reader on section 1 through the emulator: paging and line scrolling, font variants and
 * rotation, automatic turning, the line and page number dialogs with their keypad popup, line
 * wrapping, and the store of places. openReader reaches a page from home. The field, number and
 * flag helpers read private state by reflection, so assertions can check reader fields directly.
 * All tests share one running program and Game.app.book, so each one reopens the reader from home
 * first.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import haj.mawsoah.Book;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /**
     * Home item 1, then title number page: the reader on that page of section 1. Pages 1 and 2
     * have audio parts, whose playback bar takes select, left and right; the others do not.
     */
    private static ReaderCanvas openReader(int page) {
        Emulator.show(Game.app.background);
        Emulator.key(-5);
        assertSame(Game.app.mainMenu, Emulator.current());
        Emulator.keys(-2, page - 1);
        Emulator.key(-5);
        assertSame(Game.app.readerCanvas, Emulator.current());
        return Game.app.readerCanvas;
    }

    /** A private field's value. */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass is not found here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int number(Object o, String name) throws Exception {
        // Reflection boxes an int field as an Integer, which is unwrapped here.
        return ((Integer) field(o, name)).intValue();
    }

    private static boolean flag(Object o, String name) throws Exception {
        return ((Boolean) field(o, name)).booleanValue();
    }

    private static String typed(ReaderCanvas r) throws Exception {
        return ((TextInput) field(r, "textInput")).texts[0];
    }

    private static void assertPlaceKept(Book b, int place) {
        // The start is inclusive and the end exclusive, so the place must lie on the page now
        // shown.
        assertTrue(b.getPageStart() <= place && place < b.getPageEnd());
    }

    /** Taps the keypad popup's key code, found through its keyAt. */
    private static void tapKey(int code) {
        // Scans the screen row by row in 2 px steps and taps just inside the first point that
        // keyAt maps to the code.
        for (int y = 0; y < Game.screenHeight; y += 2) {
            for (int x = 0; x < Game.screenWidth; x += 2) {
                if (Game.app.buttonPainter.keyAt(x, y) == code) {
                    Emulator.tap(x + 3, y + 3);
                    return;
                }
            }
        }
        // Reached only when no scanned point maps to the code.
        throw new AssertionError("no key " + code);
    }

    /** '7' (mode 2): the message BookScreen shows once the place has been probed. */
    private static byte[] storePlace() throws Exception {
        // 55 is the key code of '7'.
        Emulator.key(55);
        final BookScreen s = (BookScreen) Emulator.current();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // While busy is set, the probe is still running; a failed read counts as not
                    // finished.
                    return !flag(s, "busy");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The message follows the reset at once, if one comes.
        Thread.sleep(100);
        // This is null when no message was shown, as when the store is full.
        return (byte[]) field(s, "message");
    }

    @Test
    public void pagesLinesAndBack() throws Exception {
        ReaderCanvas r = openReader(3);
        Book b = Game.app.book;
        // Section 1 has six pages, so lastPage is 6.
        assertEquals(3, number(r, "currentPage"));
        assertEquals(6, number(r, "lastPage"));
        assertArrayEquals(Game.app.pageStore.getTitle(3), (byte[]) field(r, "markerData"));
        assertEquals(0, b.topLine);
        Emulator.key(-2);
        assertEquals(1, b.topLine);
        // The scroll indicator follows topLine.
        assertEquals(1, Emulator.indicator());
        Emulator.keys(-1, 2);
        assertEquals(0, b.topLine);
        assertEquals(0, Emulator.indicator());
        // '3' (51) moves down one screen of linesPerPage lines; '1' (49) moves back up one screen.
        Emulator.key(51);
        assertEquals(b.linesPerPage, b.topLine);
        Emulator.key(49);
        assertEquals(0, b.topLine);
        Emulator.key(-4);
        assertEquals(4, number(r, "currentPage"));
        assertArrayEquals(Game.app.pageStore.getTitle(4), (byte[]) field(r, "markerData"));
        // From page 4, three rights would pass page 6, the last, so the reader stops there.
        Emulator.keys(-4, 3);
        assertEquals(6, number(r, "currentPage"));
        Emulator.key(-3);
        assertEquals(5, number(r, "currentPage"));
        // Back, the list cursor is on the last page read; the section opened again from home
        // starts on its first row.
        Emulator.key(-7);
        assertSame(Game.app.mainMenu, Emulator.current());
        // Index 4 counts from 0, so it is page 5, the last page read.
        assertEquals(4, Game.app.itemList.getSelectedIndex());
        Emulator.key(-7);
        Emulator.key(-5);
        assertEquals(0, Game.app.itemList.getSelectedIndex());
    }

    @Test
    public void fontRotationAndAutoTurn() throws Exception {
        final ReaderCanvas r = openReader(3);
        final Book b = Game.app.book;
        // Five lines down, so the page start is no longer the top of the text.
        Emulator.keys(-2, 5);
        int place = b.getPageStart();
        byte variant = Book.variant;
        // '*' (42) switches Book.variant while keeping the place on the page shown.
        Emulator.key(42);
        assertFalse(variant == Book.variant);
        assertPlaceKept(b, place);
        Emulator.key(-5);
        // Select takes the first menu entry, which switches the variant again.
        assertArrayEquals(new byte[] {0, 1, 5, 2, 3, 4}, (byte[]) field(r, "menuKeys"));
        byte second = Book.variant;
        Emulator.key(-5);
        assertFalse(second == Book.variant);
        assertPlaceKept(b, place);
        // Pressing '*' until the starting variant returns works for any number of variants.
        while (Book.variant != variant) {
            Emulator.key(42);
        }
        place = b.getPageStart();
        // '#' (35) toggles Game.rotated and keeps the place.
        Emulator.key(35);
        assertTrue(Game.rotated);
        assertPlaceKept(b, place);
        Emulator.key(35);
        assertFalse(Game.rotated);
        // Menu, one step down, select: the second entry rotates as well, and '#' undoes it.
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(Game.rotated);
        Emulator.key(35);
        assertFalse(Game.rotated);

        // A delay of 1 lets the turning be watched within the wait; the delay is set back to 30 at
        // the end.
        Game.autoTurnDelay = 1;
        final int top = b.topLine;
        // '2' (50) starts auto turning, and a second '2' stops it and clears autoTurnTask.
        Emulator.key(50);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return b.topLine > top;
            }
        }));
        Emulator.key(50);
        assertNull(field(r, "autoTurnTask"));
        int stopped = b.topLine;
        // With the task gone, topLine does not move during 300 ms.
        Thread.sleep(300);
        assertEquals(stopped, b.topLine);
        Emulator.key(-5);
        // The third menu entry starts auto turning again. It runs to the last line, then clears
        // the task on its own.
        Emulator.keys(-2, 2);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return b.lastPage && field(r, "autoTurnTask") == null;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // The last screen's top line is lineCount - linesPerPage.
        assertEquals(b.lineCount - b.linesPerPage, b.topLine);
        assertFalse(flag(r, "autoTurning"));
        Game.autoTurnDelay = 30;
    }

    @Test
    public void numberDialogs() throws Exception {
        ReaderCanvas r = openReader(3);
        Book b = Game.app.book;
        Emulator.key(-5);
        Emulator.keys(-2, 3);
        // The submenu holds keys 7 and 8; select takes the first, the line dialog.
        Emulator.key(-5);
        assertArrayEquals(new byte[] {7, 8}, (byte[]) field(r, "menuKeys"));
        Emulator.key(-5);
        assertTrue(flag(r, "dialogOpen"));
        // Typing 99 leaves the field showing lineCount, so the entry is capped at the number of
        // lines.
        Emulator.keys(57, 2);
        assertEquals(String.valueOf(b.lineCount), typed(r));
        // Two clears empty the field, and a leading '0' is not taken.
        Emulator.keys(-8, 2);
        Emulator.key(48);
        assertEquals("", typed(r));
        Emulator.key(53);
        Emulator.key(-5);
        assertFalse(flag(r, "dialogOpen"));
        assertEquals(4, b.topLine);
        assertEquals(4, Emulator.indicator());

        // '6' (54) opens the menu and select opens the line dialog; back closes the dialog without
        // moving.
        Emulator.key(54);
        Emulator.key(-5);
        Emulator.key(49);
        Emulator.key(-7);
        assertFalse(flag(r, "dialogOpen"));
        assertEquals(4, b.topLine);

        // The second entry is the page dialog. '9' is capped to "6", the last page, and select
        // opens page 6 at its top.
        Emulator.key(54);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(57);
        assertEquals("6", typed(r));
        Emulator.key(-5);
        assertEquals(6, number(r, "currentPage"));
        assertEquals(0, b.topLine);

        Emulator.key(54);
        Emulator.key(-5);
        TextInput input = (TextInput) field(r, "textInput");
        // Tapping the first field shows the keypad popup; its key 314 deletes the last digit.
        Emulator.tap(input.getFieldX(1) + 3, input.getFieldY(1) + 3);
        assertTrue(flag(r, "keypadVisible"));
        tapKey(50);
        tapKey(49);
        assertEquals("21", typed(r));
        tapKey(314);
        assertEquals("2", typed(r));
        Emulator.key(-5);
        assertEquals(1, b.topLine);
    }

    @Test
    public void layoutWrapsAfterASpaceOfTheLineAndAnewAtAnotherWidth() {
        // A standalone Book that is laid out with no screen.
        Book book = new Book();
        book.setVariant(Book.variant);
        book.setAvailableHeight(200);
        book.setMaxWidth(30);
        // Words of six glyphs are wider than the line: neither the first glyph nor the hard break
        // before the second may become a wrapped break.
        byte[] text = {1, 1, 1, 1, 1, 1, -97, 1, -96, 1, 1, 1, 1, 1, 1, -97, 1};
        // reflow changes the array given to setText in place, so the checks below read text
        // itself.
        book.setText(text);
        book.reflow();
        assertEquals(1, text[0]);
        assertEquals(-96, text[8]);
        // The narrow reflow leaves the first glyph and the hard break at index 8 unchanged and
        // gives four lines.
        assertEquals(4, book.lineCount);
        // Wide enough for each line up to its hard break: the old wrapped breaks are spaces again.
        book.setMaxWidth(1000);
        book.reflow();
        // At width 1000 only the hard break splits the text, so there are two lines and index 6 is
        // a space again.
        assertEquals(2, book.lineCount);
        assertEquals(-97, text[6]);
        book.setText(new byte[0]);
        book.reflow();
        // An empty text gives no line starts.
        assertEquals(0, book.getLineStarts().length);
    }

    @Test
    public void settingsAndStoredPlaces() throws Exception {
        ReaderCanvas r = openReader(1);
        Book b = Game.app.book;
        Emulator.keys(-2, 2);
        int place = b.getPageStart();
        // '0' (48) opens the settings screen; back returns to the reader at the same place.
        Emulator.key(48);
        assertTrue(Emulator.current() instanceof MainCanvas);
        Emulator.key(-7);
        assertSame(r, Emulator.current());
        assertEquals(place, b.getPageStart());

        // No stored places: an empty list, select does nothing, back returns.
        Emulator.key(56);
        BookScreen list = (BookScreen) Emulator.current();
        assertEquals(0, ((int[][]) field(list, "places")).length);
        Emulator.key(-5);
        assertSame(list, Emulator.current());
        Emulator.key(-7);
        assertSame(r, Emulator.current());
        assertEquals(place, b.getPageStart());

        // Line 2 of page 1: stored now, then stored before; the cursor blinks only while shown.
        byte[] storedNow = storePlace();
        assertNotNull(storedNow);
        final BookScreen s = (BookScreen) Emulator.current();
        // The cursor state is noted, then awaited until it flips, which shows the blink runs while
        // the list is shown.
        final boolean on = BookScreen.isCursorOn(s);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BookScreen.isCursorOn(s) != on;
            }
        }));
        Emulator.key(-5);
        assertSame(r, Emulator.current());
        // Leaving the screen clears blinkTask.
        assertNull(field(s, "blinkTask"));
        assertEquals(2, b.topLine);
        byte[] storedBefore = storePlace();
        assertNotNull(storedBefore);
        // Storing the same place again gives a different message and keeps a single place.
        assertFalse(Arrays.equals(storedNow, storedBefore));
        Emulator.key(-7);
        assertEquals(1, StatusProbe.places().length);

        // Nine more places fill the store; the next has no room and gets no message.
        for (int i = 0; i < 9; ++i) {
            Emulator.key(-2);
            assertNotNull(storePlace());
            Emulator.key(-7);
        }
        Emulator.key(-2);
        assertNull(storePlace());
        Emulator.key(-7);
        // One place plus nine more makes ten, which fills the store; the eleventh store is
        // refused.
        assertEquals(10, StatusProbe.places().length);

        // The list, from page 5: its first row is page 1's title and line 3; select opens it.
        Emulator.key(54);
        Emulator.key(-2);
        Emulator.key(-5);
        // '5' in the page dialog opens page 5.
        Emulator.key(53);
        Emulator.key(-5);
        assertEquals(5, number(r, "currentPage"));
        Emulator.key(56);
        byte[] title = Game.app.pageStore.getTitle(1);
        byte[] row = Game.app.itemList.getItemData(0);
        assertEquals(title.length + 2, row.length);
        assertArrayEquals(title, Arrays.copyOf(row, title.length));
        assertEquals(ImageUtil.numberToBytes(3, Game.nativeText)[0], row[title.length + 1]);
        // Down then up returns to the first row; select reopens page 1 at topLine 2.
        Emulator.key(-2);
        Emulator.key(-1);
        Emulator.key(-5);
        assertSame(r, Emulator.current());
        assertEquals(1, number(r, "currentPage"));
        assertEquals(2, b.topLine);
        assertEquals(2, Emulator.indicator());
        Emulator.key(-7);
        assertSame(Game.app.mainMenu, Emulator.current());
    }
}
