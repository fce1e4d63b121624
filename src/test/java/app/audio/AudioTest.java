package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reader's audio bar on section 1: page 1 plays three clips of 200, 300 and 400 ms from one
 * file, page 2 a 300 ms clip and a 1 s clip over the rest of the page from two split files. The
 * stand-in AMR player ends each clip with endOfMedia.
 */
public class AudioTest {
    private static PlaybackView view;

    @BeforeClass
    public static void startProgram() {
        Emulator.start();
        view = ReaderCanvas.getPlaybackView(Game.app.readerCanvas);
    }

    @Before
    public void stopAudio() {
        Game.app.audioPlayer.release();
        Game.playbackMode = 0;
        Game.app.audioPlayer = new AudioPlayer(view);
    }

    /** Opens page n from home through section 1's list and waits until the reader shows it. */
    private static Book openPage(final int n) {
        Emulator.show(Game.app.background);
        Emulator.key(-5);
        Emulator.keys(-2, n - 1);
        Emulator.key(-5);
        assertSame(Game.app.readerCanvas, Emulator.current());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return onPage(n);
            }
        }));
        return ReaderCanvas.getBook(Game.app.readerCanvas);
    }

    private static boolean onPage(int n) {
        byte[] shown = ReaderCanvas.getBook(Game.app.readerCanvas).getText();
        byte[] page = Game.app.pageStore.getPage(n);
        return shown != null && shown.length == page.length && shown[0] == page[0] && shown[1] == page[1];
    }

    /**
     * The lengths in ms of the clip playing and those that start after it, until count of them
     * have started; returns once playback has stopped.
     */
    private static String clips(int count) {
        StringBuffer played = new StringBuffer();
        Player last = null;
        long end = System.currentTimeMillis() + 5000;
        for (int n = 0; n < count && System.currentTimeMillis() < end; ) {
            Player p = Game.app.audioPlayer.player;
            if (p != null && p != last) {
                last = p;
                played.append(p.getDuration() / 1000).append(' ');
                ++n;
            }
            Thread.yield();
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !view.isPlaying();
            }
        });
        return played.toString().trim();
    }

    private static void tapCell(int cell) {
        Emulator.tap(20 + 34 * (cell - 1), Game.screenHeight - LayoutMetrics.footerHeight - view.getCellHeight() / 2);
    }

    @Test
    public void selectPlaysFromThePagePositionLoopingEachSegmentThenStops() throws Exception {
        Book book = openPage(1);
        // Four lines down the page starts inside segment 2 (text 62..144).
        Emulator.keys(-2, 4);
        Emulator.key(-5);
        assertTrue(view.isPlaying());
        assertEquals(62, book.getFirstHighlight());
        assertEquals(3, book.topLine);
        assertEquals(3, Emulator.indicator());
        assertEquals("300 300 300 400 400 400", clips(6));
        assertFalse(view.isPlaying());
        assertEquals(145, book.getFirstHighlight());
        assertEquals(8, book.topLine);
        // Cell 4 turns looping off: the segment at the page position plays once.
        Emulator.keys(-4, 3);
        Emulator.key(-5);
        Emulator.keys(-3, 3);
        Emulator.key(-5);
        assertEquals("400", clips(1));
        // Looping on again, and back to cell 1.
        Emulator.keys(-4, 3);
        Emulator.key(-5);
        Emulator.keys(-3, 3);
    }

    @Test
    public void tapsSelectAndActivateCellsAndThePageCellsStopAndTurn() {
        openPage(1);
        tapCell(1);
        assertTrue(view.isPlaying());
        assertEquals(200000, Game.app.audioPlayer.player.getDuration());
        Player first = Game.app.audioPlayer.player;
        // A tap on another cell only selects it; a second tap activates it.
        tapCell(3);
        assertTrue(view.isPlaying());
        tapCell(3);
        assertFalse(view.isPlaying());
        assertTrue(first.getState() != Player.STARTED);
        assertTrue(onPage(2));
        // Page 2's first clip comes from its first split file.
        tapCell(1);
        tapCell(1);
        assertEquals(300000, Game.app.audioPlayer.player.getDuration());
        tapCell(2);
        tapCell(2);
        assertFalse(view.isPlaying());
        assertTrue(onPage(1));
    }

    @Test
    public void aSegmentLongerThanTheScreenTurnsThePageLineByLine() {
        Book book = openPage(2);
        // One line down the page starts past segment 1 (text 0..12); segment 2 runs from 13 to
        // the end of the page and comes from the second split file.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(1000000, Game.app.audioPlayer.player.getDuration());
        assertEquals(13, book.getFirstHighlight());
        assertEquals(0, book.topLine);
        PageTimerTask task = PlaybackView.getPageTask(view);
        assertNotNull(task);
        int lines = book.lineCount - book.linesPerPage;
        for (int i = 1; i <= lines; ++i) {
            task.run();
            assertEquals(i, book.topLine);
        }
        assertTrue(book.lastPage);
        // The next period finds the last line and cancels the task.
        task.run();
        assertFalse(task.cancel());
        Emulator.key(-5);
        assertFalse(view.isPlaying());
    }

    @Test
    public void volumeModeStepsTheVolumeByTenWithinItsRange() {
        AboutScreen.volume = 90;
        openPage(1);
        // A clip played and stopped leaves the player whose volume the cell sets.
        Emulator.key(-5);
        Emulator.key(-5);
        // Left from cell 1 wraps to cell 5; select there turns volume mode on.
        Emulator.key(-3);
        Emulator.key(-5);
        Emulator.keys(-4, 2);
        assertEquals(100, AboutScreen.volume);
        assertEquals(100, Game.app.audioPlayer.volumeControl.getLevel());
        assertEquals(0xFFE243, topBar());
        Emulator.key(-3);
        assertEquals(90, Game.app.audioPlayer.volumeControl.getLevel());
        assertEquals(0xCE9702, topBar());
        Emulator.keys(-3, 10);
        assertEquals(0, AboutScreen.volume);
        assertEquals(0, Game.app.audioPlayer.volumeControl.getLevel());
        // Out of volume mode the arrows move the selection again.
        Emulator.key(-5);
        Emulator.key(-4);
        assertEquals(0, AboutScreen.volume);
        AboutScreen.volume = 60;
    }

    /** The colour of the last of the volume cell's ten bars (cell 5 of 34 px, bars 3 px apart). */
    private static int topBar() {
        Image bar = view.getBuffer();
        int[] rgb = new int[1];
        bar.getRGB(rgb, 0, 1, 4 * 34 + 2 + 9 * 3, bar.getHeight() - 3, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aDigitKeyWhilePlayingOnlyStopsTheAudio() {
        openPage(1);
        Emulator.key(-5);
        Player playing = Game.app.audioPlayer.player;
        Emulator.key(56);
        assertFalse(view.isPlaying());
        assertTrue(playing.getState() != Player.STARTED);
        assertSame(Game.app.readerCanvas, Emulator.current());
        // With nothing playing the next '8' opens the stored places.
        Emulator.key(56);
        assertTrue(Emulator.current() instanceof BookScreen);
        Emulator.key(-7);
    }

    @Test
    public void aPartIsReadFromItsOwnPlaceAgainAndByANewReader() {
        openPage(1);
        Emulator.key(-5);
        Emulator.key(-5);
        AudioPlayer player = Game.app.audioPlayer;
        byte[] played = player.audioData;
        assertArrayEquals(played, player.legacyPlayer.readChunk(player.fileNumber, player.currentSegment));
        BlockReader fresh = new BlockReader();
        fresh.totalParts = player.legacyPlayer.totalParts;
        assertArrayEquals(played, fresh.readChunk(player.fileNumber, player.currentSegment));
    }

    @Test
    public void aFileBeyondThePartTableLeavesOneEmptySegmentToPlay() {
        openPage(1);
        // Down the page, so the search for the segment at the page position passes the first.
        Emulator.keys(-2, 4);
        view.loadFile(99);
        view.handleKey(-5);
        assertTrue(view.isPlaying());
        Emulator.key(-5);
    }

    @Test
    public void streamedModePlaysSplitFilesOnItsThread() {
        Game.playbackMode = 1;
        Game.app.audioPlayer = new AudioPlayer(view);
        openPage(2);
        Emulator.key(-5);
        assertEquals("300 300 300 1000", clips(4));
    }
}
