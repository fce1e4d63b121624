package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import haj.mawsoah.Book;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings (home item 8, MainCanvas) and the city screens it opens. */
public class SettingsTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /** Home, item 1, seven steps right to item 8, select: a fresh settings menu on its first row. */
    private static MainCanvas openSettings() {
        Emulator.show(Game.app.background);
        Emulator.keys(-3, 8);
        Emulator.keys(-4, 7);
        Emulator.key(-5);
        return (MainCanvas) Emulator.current();
    }

    /** Moves the shown list down (wrapping) to row and selects it. */
    private static void choose(int row) {
        while (Game.app.itemList.getSelectedIndex() != row) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
    }

    @Test
    public void theListsSetTheSettings() {
        MainCanvas settings = openSettings();
        // Ten rows: up from the first wraps to the tenth.
        Emulator.key(-1);
        assertEquals(9, Game.app.itemList.getSelectedIndex());
        choose(1);
        choose(1);
        assertEquals(1, MultiTapInput.layoutVariant);
        boolean sound = Game.soundOn;
        choose(4);
        Emulator.key(-5);
        assertEquals(!sound, Game.soundOn);
        Emulator.key(-7);
        choose(5);
        choose(2);
        assertEquals(2, Game.settingIndex);
        assertEquals(0, settings.state);
        // A tap on the first shown row, not the selected one, moves the selection there; a second
        // tap opens it.
        int first = Game.app.itemList.getTopIndex();
        int top = Game.app.itemList.getBounds()[1] + 6;
        Emulator.tap(88, top);
        assertEquals(first, Game.app.itemList.getSelectedIndex());
        Emulator.tap(88, top);
        assertTrue(settings.state != 0);
        Emulator.key(-7);
        Emulator.key(-7);
        assertSame(Game.app.background, Emulator.current());
    }

    @Test
    public void theAboutScreenScrollsALineAndGoesBack() {
        MainCanvas settings = openSettings();
        Book book = Game.app.book;
        choose(0);
        assertEquals(1, settings.state);
        assertEquals(0, book.topLine);
        Emulator.keys(-2, 2);
        Emulator.key(-1);
        assertEquals(1, book.topLine);
        Emulator.key(-7);
        assertEquals(0, settings.state);
    }

    @Test
    public void theSubmenuSetsTheLanguageAndTheSelectorCell() {
        MainCanvas settings = openSettings();
        choose(3);
        choose(0);
        assertEquals(13, settings.state);
        int language = Game.language;
        Emulator.key(-2);
        assertEquals(1 - language, Game.language);
        Emulator.key(-7);
        assertEquals(4, settings.state);
        // Row 1 is the vertical large selector: the cursor starts on cell A and select keeps it.
        Game.selCellXA = 20;
        Game.selCellYA = 10;
        choose(1);
        assertEquals(14, settings.state);
        Emulator.keys(-4, 3);
        Emulator.keys(-2, 2);
        Emulator.key(-5);
        assertEquals(4, settings.state);
        assertEquals(23, Game.selCellXA);
        assertEquals(12, Game.selCellYA);
        // The keys stop at the image's left and top edges, a tap moves the cursor there and
        // stops 4 pixels short of the right edge; back keeps nothing.
        Emulator.key(-5);
        Emulator.keys(-3, 30);
        Emulator.keys(-1, 20);
        Emulator.key(-5);
        assertEquals(0, Game.selCellXA);
        assertEquals(0, Game.selCellYA);
        int x = (Game.screenHeight - 4 * ConfigStore.sizeA) / 2;
        int y = LayoutMetrics.topMargin + ConfigStore.sizeA / 2;
        Emulator.key(-5);
        Emulator.tap(x + 4 * ConfigStore.sizeA - 1, y + 7);
        Emulator.key(-5);
        assertEquals(4 * ConfigStore.sizeA - 4, Game.selCellXA);
        assertEquals(7, Game.selCellYA);
        Emulator.key(-5);
        Emulator.tap(x + 5, y + 5);
        Emulator.key(-7);
        assertEquals(4, settings.state);
        assertEquals(7, Game.selCellYA);
    }

    @Test
    public void theCityScreensShowTheChosenCity() {
        MainCanvas settings = openSettings();
        choose(5);
        choose(0);
        // Back from the city list of a newly picked country, and back again, undoes the pick.
        choose(6);
        choose(7);
        assertEquals(17, settings.state);
        Emulator.keys(-7, 2);
        assertEquals(0, Game.currentCounty);
        // Country 7, city 3: latitude -33.52, longitude 151.13 (degrees.minutes), UTC offset 10.
        choose(6);
        choose(7);
        choose(3);
        assertEquals(7, Game.currentCounty);
        assertEquals(3, Game.selectedRegion);
        CountySelectScreen county = (CountySelectScreen) Emulator.current();
        assertEquals(7, Game.lastCounty);
        // Noon at 151 degrees 13 minutes east on UTC+10 is 11:55 less the equation of time
        // (-14..+16 minutes) all year.
        assertTimes(county.times, 698, 731);
        Emulator.key(-5);
        Emulator.key(-7);
        assertSame(settings, Emulator.current());
        // The settled country goes straight to its times.
        Emulator.key(-7);
        Emulator.key(-5);
        assertTimes(((ResultScreen) Emulator.current()).times, 698, 731);
        Emulator.key(-7);
        Emulator.key(-7);
        choose(7);
        assertEquals(277, ((OverlayScreen) Emulator.current()).bearing);
        Emulator.key(-7);
        assertSame(settings, Emulator.current());
        // Up from the first country wraps to the last listed one, whose first city lies at
        // 37.58 N, 23.43 E on UTC+2: noon 12:25 less the equation of time, the Kaaba at 135.
        choose(6);
        Emulator.keys(-1, 8);
        assertEquals(140, Game.app.itemList.getSelectedIndex());
        Emulator.key(-5);
        assertEquals(17, settings.state);
        Emulator.key(-5);
        assertEquals(140, Game.currentCounty);
        assertTrue(Emulator.current() instanceof CountySelectScreen);
        Emulator.keys(-7, 3);
        // The settings row of the current city shows its times.
        choose(8);
        assertTimes(((CountySelectScreen) Emulator.current()).times, 727, 763);
        Emulator.key(-7);
        choose(7);
        assertEquals(135, ((OverlayScreen) Emulator.current()).bearing);
        Emulator.key(-7);
    }

    /** The six times follow one another through the day, and noon lies between from and to. */
    private static void assertTimes(int[] times, int from, int to) {
        assertTrue("noon " + times[2], times[2] >= from && times[2] <= to);
        for (int i = 1; i < times.length; ++i) {
            assertTrue(times[i - 1] < times[i]);
        }
    }
}
