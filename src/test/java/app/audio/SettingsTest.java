package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import haj.mawsoah.Book;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings (home item 8, MainCanvas) and the city screens it opens. */
public class SettingsTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    /**
     * Home, item 1, seven steps right to item 8, select: a fresh settings menu on its first row,
     * with the help row when help.
     */
    private static MainCanvas openSettings(boolean help) {
        HelpScreen2.extraItem = help;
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
    public void theListsSetTheSettingsAndBackStoresThem() {
        MainCanvas settings = openSettings(false);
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
        // A restart reads the stored settings back.
        Game.settingIndex = 0;
        MultiTapInput.layoutVariant = 0;
        Game.soundOn = sound;
        new SaveStore();
        assertEquals(2, Game.settingIndex);
        assertEquals(1, MultiTapInput.layoutVariant);
        assertEquals(!sound, Game.soundOn);
    }

    @Test
    public void theTextScreensScrollALineAndGoBack() {
        MainCanvas settings = openSettings(true);
        // About, options, credits and, as the eleventh row, help.
        int[] rows = {0, 2, 9, 10};
        int[] states = {1, 3, 12, 6};
        Book book = Game.app.book;
        for (int i = 0; i < rows.length; ++i) {
            choose(rows[i]);
            assertEquals(states[i], settings.state);
            assertEquals(0, book.topLine);
            Emulator.keys(-2, 2);
            Emulator.key(-1);
            assertEquals(1, book.topLine);
            Emulator.key(-7);
            assertEquals(0, settings.state);
        }
    }

    @Test
    public void theSubmenuSetsTheLanguageAndTheSelectorCell() {
        MainCanvas settings = openSettings(false);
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
        MainCanvas settings = openSettings(false);
        choose(5);
        choose(0);
        // Country 7, city 3: the cities' latitude -33.52, longitude 151.13, UTC offset 10.
        choose(6);
        choose(7);
        assertEquals(17, settings.state);
        choose(3);
        assertEquals(7, Game.currentCounty);
        assertEquals(3, Game.selectedRegion);
        Calendar now = Calendar.getInstance();
        int[] today = ResultScreen.prayerTimes(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), ResultScreen.degrees(-33.52), ResultScreen.degrees(151.13), 10, 0);
        choose(8);
        CountySelectScreen county = (CountySelectScreen) Emulator.current();
        assertEquals(7, Game.lastCounty);
        assertArrayEquals(today, county.times);
        Emulator.key(-5);
        Emulator.key(-7);
        assertSame(settings, Emulator.current());
        // The settled country goes straight to its times.
        choose(6);
        Emulator.key(-5);
        assertArrayEquals(today, ((ResultScreen) Emulator.current()).times);
        Emulator.key(-7);
        Emulator.key(-7);
        choose(7);
        assertEquals(277, ((OverlayScreen) Emulator.current()).bearing);
        Emulator.key(-7);
        assertSame(settings, Emulator.current());
    }

    /**
     * Times for 21 June 2024 worked out by hand with NOAA's solar equations (Meeus), Sydney under
     * 18/17 and Madrid under 18.5/90 minutes; the Kaaba's bearing by the great-circle formula.
     */
    @Test
    public void theTimesAndBearingMatchValuesWorkedOutByHand() {
        double lat = ResultScreen.degrees(-33.52);
        double lon = ResultScreen.degrees(151.13);
        assertNear(new int[] {331, 420, 717, 876, 1014, 1098}, ResultScreen.prayerTimes(2024, 6, 21, lat, lon, 10, 0));
        assertEquals(277, ResultScreen.qiblaBearing(lat, lon));
        lat = ResultScreen.degrees(40.24);
        lon = ResultScreen.degrees(-3.41);
        assertNear(new int[] {215, 345, 797, 1036, 1248, 1338}, ResultScreen.prayerTimes(2024, 6, 21, lat, lon, 1, 3));
        assertEquals(104, ResultScreen.qiblaBearing(lat, lon));
        // At 59 degrees 55 minutes north in June the sun never sinks 18 degrees: no dawn, no night.
        int[] north = ResultScreen.prayerTimes(2024, 6, 21, ResultScreen.degrees(59.55), ResultScreen.degrees(10.45), 1, 0);
        assertEquals(-1, north[0]);
        assertEquals(-1, north[5]);
        assertTrue(north[1] > 0);
    }

    private static void assertNear(int[] expected, int[] actual) {
        for (int i = 0; i < expected.length; ++i) {
            assertTrue("time " + i + ": " + actual[i], Math.abs(expected[i] - actual[i]) <= 2);
        }
    }
}
