/*
 * Drives the emulator through the section screen that home item 1 opens: its title list, typing
 * into the multi-tap field, opening a page, and searching pages by the typed text. The emulator
 * starts once for the whole class, and every test shares the same Game.app screens and state. For
 * that reason each test first calls openSection, which re-shows the background screen, and most
 * tests back out at the end.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SectionTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /** Opens home item 1 (selected at start) and returns with the section showing. */
    private static void openSection() {
        Emulator.show(Game.app.background);
        Emulator.key(-5);
        // Fails here, before any later step, if the key did not reach the main menu.
        assertSame(Game.app.mainMenu, Emulator.current());
    }

    /** Presses the digit keys of keys one after another and waits until the last is committed. */
    private static void type(String keys, final int length) {
        for (int i = 0; i < keys.length(); ++i) {
            Emulator.key(keys.charAt(i));
        }
        // The last key stays pending until it is committed, so the field is polled until its byte
        // count reaches length instead of being read at once.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                byte[] text = Game.app.inputField.getTextBytes();
                return text != null && text.length == length;
            }
        }));
    }

    @Test
    public void sectionListsTitlesAndWraps() {
        openSection();
        assertEquals(1, Game.bookId);
        assertEquals(6, Game.pageCount);
        ItemListView list = Game.app.itemList;
        assertEquals(6, list.getVisibleCount());
        // The list wraps at its ends: up from row 0 lands on row 5, and two steps down from row 5
        // go through 0 to 1.
        Emulator.key(-1);
        assertEquals(5, list.getSelectedIndex());
        Emulator.keys(-2, 2);
        assertEquals(1, list.getSelectedIndex());
        Emulator.key(-7);
        assertSame(Game.app.background, Emulator.current());
    }

    @Test
    public void keysTypeIntoTheField() {
        openSection();
        // Another key commits the pending one; a repeat steps to the next candidate.
        Emulator.key('4');
        Emulator.key('5');
        // The first '4' is committed by the following '5', so the field holds one byte while the
        // '5' is still pending.
        assertArrayEquals(new byte[] {65}, Game.app.inputField.getTextBytes());
        // A second '5' steps the pending key to its next candidate; once committed, the field
        // holds two bytes, the newer one first in the array.
        type("5", 2);
        assertArrayEquals(new byte[] {59, 65}, Game.app.inputField.getTextBytes());
        Emulator.key('#');
        assertEquals(0, Game.app.multiTapInput.getInputMode());
        // One '#' gives mode 0 and two more give mode 2, so each press steps the mode.
        Emulator.keys('#', 2);
        assertEquals(2, Game.app.multiTapInput.getInputMode());
        // Letters stand before the caret: clear deletes once the caret has moved past one.
        Emulator.key(-8);
        // The caret has not moved yet, so clear deletes nothing.
        assertEquals(2, Game.app.inputField.getTextBytes().length);
        Emulator.key(-4);
        Emulator.key(-8);
        assertArrayEquals(new byte[] {65}, Game.app.inputField.getTextBytes());
        Emulator.key(-7);
    }

    @Test
    public void selectOpensThePageAndBackReturns() {
        openSection();
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(Game.app.readerCanvas, Emulator.current());
        Emulator.key(-7);
        assertSame(Game.app.mainMenu, Emulator.current());
        Emulator.key(-7);
    }

    @Test
    public void searchListsTheMatchingPagesAndHighlights() {
        openSection();
        type("456", 3);
        assertArrayEquals(new byte[] {7, 10, 65}, Game.app.inputField.getTextBytes());
        Emulator.key(-5);
        PageIndex index = (PageIndex) Emulator.current();
        // Each entry's first element is a page number: pages 2 and 4 match.
        assertEquals(2, index.entries.length);
        assertEquals(2, index.entries[0][0]);
        assertEquals(4, index.entries[1][0]);
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(Game.app.readerCanvas, Emulator.current());
        // Selecting the second result leaves index.selected at 1, so the index follows the reader.
        assertEquals(1, index.selected);
        assertHighlighted();
        // Left steps back to the first result (page 4 has no player to take the key).
        Emulator.key(-3);
        assertEquals(0, index.selected);
        assertHighlighted();
        Emulator.key(-7);
        assertSame(index, Emulator.current());
        Emulator.key(-7);
        assertSame(Game.app.mainMenu, Emulator.current());
        Emulator.key(-7);
        assertSame(Game.app.background, Emulator.current());
    }

    private static void assertHighlighted() {
        int at = Game.app.book.getFirstHighlight();
        // Integer.MAX_VALUE means the page has no highlight.
        assertTrue(at != Integer.MAX_VALUE);
        byte[] text = Game.app.book.getText();
        byte[] found = {text[at], text[at + 1], text[at + 2]};
        // The highlighted bytes are the typed bytes {7, 10, 65} in reverse order.
        assertArrayEquals(new byte[] {65, 10, 7}, found);
    }

    @Test
    public void searchWithoutMatchListsNothing() {
        openSection();
        type("1", 1);
        Emulator.key(-5);
        PageIndex index = (PageIndex) Emulator.current();
        assertEquals(0, index.entries.length);
        // Select on an empty result list stays on the index.
        Emulator.key(-5);
        assertSame(index, Emulator.current());
        Emulator.key(-7);
        assertSame(Game.app.mainMenu, Emulator.current());
        Emulator.key(-7);
    }
}
