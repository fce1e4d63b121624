/*
 * Draws a five-cell playback bar into an off-screen image and drives audio playback of a file one
 * text segment at a time. loadFile reads the start and end text positions of each segment and
 * resets the shared AudioPlayer. Key and pointer input then move the selection or activate a cell:
 * play or stop, the two page-turn cells, the loop toggle and volume mode. playSegment highlights a
 * segment's text range, scrolls to it and hands the audio to the player, either read through
 * BlockReader or loaded on a PlaybackRunner thread, depending on Game.playbackMode. When the
 * player reports end of media, playerUpdate repeats the segment while repeats remain, moves on to
 * the next segment, and stops after the last one; a Timer running a PageTimerTask steps through
 * lines that do not fit on one page.
 */
package app.audio;

import java.io.InputStream;
import java.util.Timer;

import haj.mawsoah.Book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackView implements PlayerListener
{
    private Canvas canvas;
    private Book model;
    private Image buffer;
    /**
     * Selected cell, 1 to 5 from the left: play/stop, previous page, next page, loop, volume.
     */
    private byte selection;
    /**
     * Cell size in pixels; the bar is five cells wide and one cell high, and totalWidth is five
     * cellWidths.
     */
    private int cellWidth;
    private int cellHeight;
    private int arrowSize;
    private int totalWidth;
    private boolean playing;
    private boolean volumeMode;
    /**
     * Start and end text positions of each segment, flattened in pairs: segment s (1-based) uses
     * entries 2(s-1) and 2(s-1)+1.
     */
    private int[] segments;
    /**
     * 1-based number of the segment being played.
     */
    private int segment;
    private int segmentCount;
    /**
     * Packed RGB values for Graphics.setColor, assigned in the static block.
     */
    private static int highlightColor;
    private static int dimColor;
    private static int fillColor;
    private static int borderColor;
    private Image trackImage;
    private PageTimerTask pageTask;
    private Timer timer;
    private int fileIndex;
    /**
     * While looping, each segment plays loopCount times before the next one starts; loopCount is
     * the number of plays left and is drawn in cell 4.
     */
    private boolean looping;
    private int loopCount;

    /**
     * Starts on cell 1 with the repeat count from Game.defaultLoop, creates the shared AudioPlayer
     * and gives it this view, picks the track image by device type, and builds the bar image.
     */
    public PlaybackView(final Canvas canvas) {
        this.selection = 1;
        this.segmentCount = 1;
        this.playing = false;
        this.volumeMode = false;
        this.canvas = canvas;
        this.model = Game.app.book;
        this.loopCount = Game.defaultLoop;
        this.looping = true;
        this.timer = new Timer();
        Game.app.audioPlayer = new AudioPlayer(this);
        this.trackImage = ((Game.deviceType == 2) ? Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.b/mth.plti") : Game.app.imageUtil.loadImage("/mth.th/mth.cn/mth.s/mth.plti"));
        this.layout();
    }
    
    /**
     * Number of plays for a newly chosen segment: the default count while looping, otherwise one.
     */
    private void resetLoopCount() {
        if (this.looping) {
            this.loopCount = Game.defaultLoop;
        }
        else {
            this.loopCount = 1;
        }
    }
    
    /**
     * Starts from a clean state by cancelling the line timer and releasing the player, then moves
     * the text highlight and the view to the segment. Audio already held for the same file and
     * segment is played again without reloading; a changed file has its number looked up first.
     */
    private void playSegment() {
        this.cancelPageTask();
        Game.app.audioPlayer.release();
        final int start = this.segments[this.segment - 1 << 1];
        final int end = this.segments[(this.segment - 1 << 1) + 1];
        this.model.clearHighlights();
        this.model.addHighlight(start, end);
        this.model.seekTo(start);
        Game.app.menuPanel.setPosition(this.model.topLine);
        Game.app.readerCanvas.refreshScreen();
        Game.app.readerCanvas.render();
        final AudioPlayer audioPlayer = Game.app.audioPlayer;
        final int file = this.fileIndex;
        final int part = this.segment;
        // the requested part is already loaded
        if (audioPlayer.currentFile == file && audioPlayer.currentSegment == part && audioPlayer.audioData != null) {
            audioPlayer.play();
            return;
        }
        if (file != audioPlayer.currentFile) {
            audioPlayer.currentFile = file;
            audioPlayer.fileNumber = audioPlayer.readResourceShort(file);
            System.out.println("New File: " + audioPlayer.fileNumber);
        }
        audioPlayer.currentSegment = part;
        // Outside mode 1 the chunk is read synchronously through BlockReader, which adds one to
        // the segment number to get its part; a null chunk or any exception shows the warning
        // instead of playing.
        if (Game.playbackMode != 1) {
            try {
                audioPlayer.audioData = null;
                audioPlayer.audioData = audioPlayer.legacyPlayer.readChunk(audioPlayer.fileNumber, audioPlayer.currentSegment);
                if (audioPlayer.audioData == null) {
                    Game.app.readerCanvas.showWarning();
                    return;
                }
                audioPlayer.play();
                return;
            }
            catch (SecurityException e) {
                audioPlayer.release();
                Game.app.readerCanvas.showWarning();
                new StringBuffer("SecurityException: ").append(e.getMessage());
                return;
            }
            catch (Exception e) {
                audioPlayer.release();
                Game.app.readerCanvas.showWarning();
                System.out.println(e.getMessage());
                new StringBuffer("Exception: Play").append(e.getMessage());
                return;
            }
        }
        // Mode 1 loads and plays on a separate thread.
        new Thread(new PlaybackRunner(audioPlayer)).start();
    }
    
    /**
     * Acts only on endOfMedia. With repeats left it lowers loopCount and replays the same segment;
     * otherwise it moves to the next segment with a fresh count, or after the last segment it
     * stops the line timer and redraws with playing false. With defaultLoop 3 and looping on, a
     * segment plays three times (count 3, 2, 1) before the next one.
     */
    public final void playerUpdate(final Player player, final String event, final Object data) {
        if (event.compareTo("endOfMedia") == 0) {
            if (this.looping && this.loopCount > 1) {
                --this.loopCount;
                if (this.playing) {
                    Game.app.audioPlayer.stop();
                    this.cancelPageTask();
                }
                this.playing = true;
                this.render();
                this.playSegment();
            }
            else {
                this.playing = false;
                if (this.segment < this.segmentCount) {
                    this.playing = true;
                    ++this.segment;
                    this.resetLoopCount();
                    this.playSegment();
                }
                else {
                    this.cancelPageTask();
                    this.render();
                }
            }
            this.refresh();
        }
    }
    
    /**
     * Counts the lines from the segment's start to its end and, when they exceed one page and this
     * is not the last page, spreads the audio duration over them. The first step comes after one
     * page's worth of lines and each later step after one line's time. For 60 seconds, 12 lines
     * and 8 lines per page: 5 seconds per line, first step at 40 s, then every 5 s, with 5 steps
     * allowed. When the whole-second quotient is zero, 4 seconds is used.
     */
    public final void schedulePageTask() {
        final int durationSeconds = Game.app.audioPlayer.durationSeconds;
        int lineCount = this.model.countBreaks(this.segments[this.segment - 1 << 1], this.segments[(this.segment - 1 << 1) + 1]) + 1;
        if (!this.model.lastPage && lineCount > this.model.linesPerPage) {
            final int secondsPerLine = durationSeconds / lineCount;
            final int interval = (secondsPerLine > 0) ? secondsPerLine : 4;
            this.cancelPageTask();
            // cancelPageTask always leaves this null, so each call creates a new task; a cancelled
            // TimerTask cannot be scheduled again.
            if (this.pageTask == null) {
                this.pageTask = new PageTimerTask(this);
            }
            this.pageTask.setRemaining(lineCount - this.model.linesPerPage + 1);
            this.timer.schedule(this.pageTask, interval * this.model.linesPerPage * 1000, interval * 1000);
        }
    }
    
    private void cancelPageTask() {
        if (this.pageTask != null) {
            this.pageTask.cancel();
        }
        this.pageTask = null;
    }
    
    /**
     * In volume mode with cell 5 selected, this raises the shared volume in steps of 10 up to 100
     * instead of moving; otherwise the selection wraps from 5 back to 1.
     */
    private void nextSelection() {
        if (this.selection == 5 && this.volumeMode) {
            if (AboutScreen.volume < 100) {
                AboutScreen.volume += 10;
                Game.app.audioPlayer.setVolume(AboutScreen.volume);
            }
        }
        else if (this.selection < 5) {
            ++this.selection;
        }
        else {
            this.selection = 1;
        }
    }
    
    /**
     * Counterpart of nextSelection: in volume mode it lowers the volume by 10 while at least 10 is
     * left; otherwise the selection wraps from 1 to 5.
     */
    private void previousSelection() {
        if (this.selection == 5 && this.volumeMode) {
            if (AboutScreen.volume >= 10) {
                AboutScreen.volume -= 10;
                Game.app.audioPlayer.setVolume(AboutScreen.volume);
            }
        }
        else if (this.selection > 1) {
            --this.selection;
        }
        else {
            this.selection = 5;
        }
    }
    
    /**
     * The bar width is the smaller screen side rounded down to a multiple of 5, minus one fifth
     * when the number of fifths is odd, so the cell width is always even. For a 176x208 screen:
     * 176 becomes 175, 175/5 = 35 is odd, so the width is 170 and cells are 34 wide. The height is
     * the footer height rounded down to an even number.
     */
    private void layout() {
        int size = (Game.screenWidth < Game.screenHeight) ? Game.screenWidth : Game.screenHeight;
        if (size % 5 != 0) {
            size -= size % 5;
        }
        int width = size;
        if (size / 5 % 2 != 0) {
            width = (size / 5 - 1) * 5;
        }
        int barHeight = LayoutMetrics.footerHeight;
        if (barHeight % 2 != 0) {
            --barHeight;
        }
        this.cellWidth = width / 5;
        this.cellHeight = barHeight;
        this.totalWidth = width;
        this.buffer = Image.createImage(width, barHeight);
        this.render();
    }
    
    /**
     * Redraws the whole bar: the background tiles, a rounded box inset 3 pixels on the selected
     * cell, then one icon per cell inside a centered square half the smaller cell side; only the
     * selected cell's icon takes the highlight color.
     */
    private void render() {
        final int minSide = (this.cellWidth < this.cellHeight) ? this.cellWidth : this.cellHeight;
        final Graphics graphics = this.buffer.getGraphics();
        Game.app.imageUtil.drawTiled(graphics, Game.app.background.getTitleImage(), this.buffer.getWidth(), this.buffer.getHeight(), 0, 0);
        Game.app.imageUtil.drawTiled(graphics, this.trackImage, this.buffer.getWidth(), this.buffer.getHeight(), 0, 0);
        graphics.setColor(PlaybackView.fillColor);
        graphics.fillRoundRect(0 + this.cellWidth * (this.selection - 1) + 3, 3, this.cellWidth - 6, this.cellHeight - 6, 5, 5);
        graphics.setColor(PlaybackView.borderColor);
        graphics.drawRoundRect(0 + this.cellWidth * (this.selection - 1) + 3, 3, this.cellWidth - 6, this.cellHeight - 6, 5, 5);
        this.arrowSize = minSide / 2;
        if (this.selection == 1) {
            graphics.setColor(PlaybackView.highlightColor);
        }
        else {
            graphics.setColor(PlaybackView.dimColor);
        }
        // Cell 1 shows a right-pointing triangle when stopped and a square while playing.
        if (!this.playing) {
            graphics.fillTriangle((this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2, (this.cellWidth - this.arrowSize) / 2 + this.arrowSize, this.cellHeight / 2, (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize);
        }
        else {
            graphics.fillRect((this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2, this.arrowSize, this.arrowSize);
        }
        if (this.selection == 2) {
            graphics.setColor(PlaybackView.highlightColor);
        }
        else {
            graphics.setColor(PlaybackView.dimColor);
        }
        // Cells 2 and 3 each draw a triangle with a 2-pixel bar on its outer side, pointing left
        // and right.
        graphics.fillTriangle(this.cellWidth + (this.cellWidth - this.arrowSize) / 2, this.cellHeight / 2, this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + this.arrowSize, (this.cellHeight - this.arrowSize) / 2, this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + this.arrowSize, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize);
        graphics.fillRect(this.cellWidth + (this.cellWidth - this.arrowSize) / 2 - 2, (this.cellHeight - this.arrowSize) / 2, 2, this.arrowSize);
        if (this.selection == 3) {
            graphics.setColor(PlaybackView.highlightColor);
        }
        else {
            graphics.setColor(PlaybackView.dimColor);
        }
        graphics.fillTriangle(2 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2, 2 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize, 2 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + this.arrowSize, this.cellHeight / 2);
        graphics.fillRect(2 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + this.arrowSize + 2, (this.cellHeight - this.arrowSize) / 2, 2, this.arrowSize);
        if (this.selection == 4) {
            graphics.setColor(PlaybackView.highlightColor);
        }
        else {
            graphics.setColor(PlaybackView.dimColor);
        }
        // Cell 4 draws a frame open on its left with an arrowhead at the lower left corner and the
        // number of plays left inside; the clip keeps the number within the icon square.
        graphics.fillRect(3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2, this.arrowSize, 2);
        graphics.fillRect(3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + this.arrowSize - 2, (this.cellHeight - this.arrowSize) / 2, 2, this.arrowSize);
        graphics.fillRect(3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize, this.arrowSize, 2);
        graphics.fillTriangle(3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2 - 6, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize, 3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize - 6, 3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2 + this.arrowSize + 6);
        final int textWidth = Game.app.glyphFont.measureText(Integer.toString(this.loopCount));
        graphics.clipRect(3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2, (this.cellHeight - this.arrowSize) / 2, this.arrowSize, this.arrowSize);
        Game.app.glyphFont.drawText(graphics, Integer.toString(this.loopCount), 3 * this.cellWidth + (this.cellWidth - this.arrowSize) / 2 + (this.arrowSize - textWidth) / 2, (this.cellHeight - this.arrowSize) / 2 + (this.arrowSize - Game.app.glyphFont.getCharHeight()) / 2 + 1, (byte)1, (byte)0);
        Game.app.imageUtil.resetClip(graphics);
        // Cell 5 divides the cell into 31 slots of cellWidth/31 pixels and draws ten bars, each 2
        // slots wide and 3 slots apart, each 2 pixels taller than the last, with all bottoms on
        // one line. With 34-pixel cells a slot is 1 pixel and the first bar starts at 4*34 + 1 + 1
        // = 138. The first volume/10 bars are drawn again in the highlight color.
        final int left = 4 * this.cellWidth;
        final int slots = 31;
        final int barX = (cellWidth - slots * (cellWidth / slots)) / 2 + left;
        final int barY = (cellHeight - (cellWidth / slots * 2 + 20)) / 2 - 2;
        graphics.setColor(PlaybackView.dimColor);
        for (int i = 0; i < 10; ++i) {
            graphics.fillRect(barX + (cellWidth / slots * 1 + cellWidth / slots * 3 * i), barY + (cellWidth / slots * 2 + 20 - 2 * i), cellWidth / slots * 2, cellWidth / slots * 2 + 2 * i);
        }
        graphics.setColor(PlaybackView.highlightColor);
        for (int j = 0; j < AboutScreen.volume / 10; ++j) {
            graphics.fillRect(barX + (cellWidth / slots * 1 + cellWidth / slots * 3 * j), barY + (cellWidth / slots * 2 + 20 - 2 * j), cellWidth / slots * 2, cellWidth / slots * 2 + 2 * j);
        }
    }
    
    /**
     * Falls back to a single segment spanning positions 0 to 0.
     */
    private void resetSegments() {
        this.segments = new int[2];
        this.segmentCount = 1;
    }
    
    public final Image getBuffer() {
        return this.buffer;
    }
    
    /**
     * Rebuilds the layout and the buffer before returning, so the height matches the current
     * screen size.
     */
    public final int getLayoutHeight() {
        this.layout();
        return this.cellHeight;
    }
    
    public final int getTotalWidth() {
        return this.totalWidth;
    }
    
    public final int getCellHeight() {
        return this.cellHeight;
    }
    
    /**
     * Maps a tap to a cell only while the reader's image is visible. Upright, the bar is centered
     * horizontally just above the footer; rotated, it runs down the left edge, cellHeight wide,
     * centered in the height above the footer. Tapping the selected cell activates it as key -5
     * would, and tapping another cell only selects it. With screen width 176 and bar width 170, x
     * = 100 gives (100 - 3) / 34 + 1 = cell 3.
     */
    public final boolean handlePointer(final int x, final int y) {
        byte index = -1;
        if (Game.app.readerCanvas.imageVisible) {
            if (!Game.rotated && x > (Game.screenWidth - this.totalWidth) / 2 && x < (Game.screenWidth - this.totalWidth) / 2 + this.totalWidth && y > Game.screenHeight - LayoutMetrics.footerHeight - this.cellHeight && y < Game.screenHeight - LayoutMetrics.footerHeight) {
                index = (byte)((x - (Game.screenWidth - this.totalWidth) / 2) / this.cellWidth + 1);
            }
            else if (Game.rotated && x > 0 && x <= this.cellHeight && y > (Game.screenHeight - LayoutMetrics.footerHeight - this.totalWidth) / 2 && y < (Game.screenHeight - LayoutMetrics.footerHeight - this.totalWidth) / 2 + this.totalWidth) {
                index = (byte)((y - (Game.screenHeight - LayoutMetrics.footerHeight - this.totalWidth) / 2) / this.cellWidth + 1);
            }
        }
        if (index != -1) {
            if (index == this.selection) {
                this.handleKey(-5);
            }
            else {
                this.selection = index;
                this.render();
                this.refresh();
            }
            return true;
        }
        return false;
    }
    
    public final void resetSelection() {
        this.selection = 1;
        this.render();
    }
    
    /**
     * Reads the segment table for fileIndex from the book's part resource: an int file count, then
     * one int per file giving the 1-based int position of its record, each record being a segment
     * count followed by start/end pairs. A missing resource or a fileIndex above the count leaves
     * one empty segment. Returns cellHeight.
     */
    public final int loadFile(final int fileIndex) {
        this.fileIndex = fileIndex;
        try {
            final InputStream stream = this.getClass().getResourceAsStream("/mth.da/1/" + Game.bookId + "/mth.part");
            if (stream == null) {
                this.resetSegments();
            }
            else {
                final byte[] bytes = new byte[4];
                stream.read(bytes);
                if (fileIndex > Game.app.imageUtil.readInt(bytes)) {
                    this.resetSegments();
                    stream.close();
                }
                else {
                    // The count, the fileIndex-1 skipped entries and this entry make fileIndex+1
                    // ints read, so skipping value-1-(fileIndex+1) more lands on the record. For
                    // fileIndex 2 and value 10: three ints are read, six skipped, and the record
                    // starts at the tenth int.
                    stream.skip(fileIndex - 1 << 2);
                    stream.read(bytes);
                    stream.skip(Game.app.imageUtil.readInt(bytes) - 1 - (fileIndex + 1) << 2);
                    stream.read(bytes);
                    this.segments = new int[(this.segmentCount = Game.app.imageUtil.readInt(bytes)) << 1];
                    for (int i = 0; i < this.segmentCount; ++i) {
                        stream.read(bytes);
                        this.segments[i << 1] = Game.app.imageUtil.readInt(bytes);
                        stream.read(bytes);
                        this.segments[(i << 1) + 1] = Game.app.imageUtil.readInt(bytes);
                    }
                    stream.close();
                }
            }
        }
        catch (Exception ex) {}
        // Clearing the player's file and segment makes the next playSegment load fresh data
        // instead of replaying what it holds.
        this.volumeMode = false;
        this.playing = false;
        final AudioPlayer audioPlayer = Game.app.audioPlayer;
        final int count = this.segmentCount;
        audioPlayer.currentFile = 0;
        audioPlayer.currentSegment = 0;
        if (Game.playbackMode != 1) {
            final BlockReader reader = audioPlayer.legacyPlayer;
            // A computed variant is never -1, so BlockReader reopens its file on the next read;
            // totalParts becomes the segment count plus one.
            reader.fileVariant = -1;
            reader.subIndex = 0;
            reader.totalParts = count;
            ++reader.totalParts;
        }
        else {
            audioPlayer.modernPlayer.position = 0;
            audioPlayer.modernPlayer.partCount = count;
            audioPlayer.modernPlayer.reset();
        }
        return this.cellHeight;
    }
    
    /**
     * Returns true when the key is consumed. The keys -22, -21, -11, -7 and -6 are swallowed while
     * playing and passed on otherwise; -5 activates the selected cell; -3 and -4 move the
     * selection when upright, -1 and -2 when rotated.
     */
    public final boolean handleKey(final int key) {
        switch (key) {
            case -22:
            case -21:
            case -11:
            case -7:
            case -6: {
                if (this.playing) {
                    return true;
                }
                break;
            }
            case -5: {
                switch (this.selection) {
                    case 1: {
                        this.playing = !this.playing;
                        if (this.playing) {
                            final int previous = this.segment;
                            // resume from the first segment that ends at or after the current position
                            final int position = this.model.getPageStart();
                            // If every segment ends before the page start, the last segment is
                            // used. For segment ends 40, 90, 150 and page start 95, segment 3
                            // plays. The repeat count is reset only when the segment changes, so
                            // stopping and restarting within one segment keeps the repeats left.
                            int found = this.segmentCount;
                            for (int i = 0; i < this.segmentCount; ++i) {
                                if (position <= this.segments[(i << 1) + 1]) {
                                    found = i + 1;
                                    break;
                                }
                            }
                            this.segment = found;
                            if (previous != this.segment) {
                                this.resetLoopCount();
                            }
                            this.render();
                            this.playSegment();
                            this.refresh();
                            break;
                        }
                        Game.app.audioPlayer.stop();
                        this.render();
                        this.cancelPageTask();
                        this.refresh();
                        break;
                    }
                    case 2: {
                        this.cancelPageTask();
                        Game.app.audioPlayer.stop();
                        // The page-turn cells always stop playback, but reset the repeats only
                        // when the page actually moved.
                        if (((ReaderCanvas)this.canvas).prevPage()) {
                            this.resetLoopCount();
                        }
                        this.playing = false;
                        this.render();
                        this.refresh();
                        break;
                    }
                    case 3: {
                        this.cancelPageTask();
                        Game.app.audioPlayer.stop();
                        if (((ReaderCanvas)this.canvas).nextPage()) {
                            this.resetLoopCount();
                        }
                        this.playing = false;
                        this.render();
                        this.refresh();
                        break;
                    }
                    case 4: {
                        // Turning looping on restores the default repeats; turning it off plays
                        // each segment once.
                        this.looping = !this.looping;
                        if (!this.looping) {
                            this.loopCount = 1;
                        }
                        else {
                            this.loopCount = Game.defaultLoop;
                        }
                        this.render();
                        this.refresh();
                        break;
                    }
                    case 5: {
                        // In volume mode the left and right keys change the volume while cell 5
                        // stays selected.
                        this.volumeMode = !this.volumeMode;
                        this.render();
                        this.refresh();
                        break;
                    }
                }
                return true;
            }
            case -3: {
                if (!Game.rotated) {
                    this.previousSelection();
                    this.render();
                    this.refresh();
                    return true;
                }
                break;
            }
            case -4: {
                if (!Game.rotated) {
                    this.nextSelection();
                    this.render();
                    this.refresh();
                    return true;
                }
                break;
            }
            case -1: {
                if (Game.rotated) {
                    this.previousSelection();
                    this.render();
                    this.refresh();
                    return true;
                }
                break;
            }
            case -2: {
                if (Game.rotated) {
                    this.nextSelection();
                    this.render();
                    this.refresh();
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Renders the reader canvas, then requests a repaint; every visible change to the bar ends
     * with this call.
     */
    private void refresh() {
        ((ReaderCanvas)this.canvas).render();
        this.canvas.repaint();
    }
    
    public final boolean isPlaying() {
        return this.playing;
    }

    /**
     * When playing, stops the audio as cells 2 and 3 do and redraws the bar; true when it was
     * playing.
     */
    public final boolean stopPlayback() {
        if (!this.playing) {
            return false;
        }
        this.cancelPageTask();
        Game.app.audioPlayer.stop();
        this.playing = false;
        this.render();
        this.refresh();
        return true;
    }
    
    /**
     * Lets PageTimerTask cancel whichever task this view currently holds.
     */
    static PageTimerTask getPageTask(final PlaybackView playbackView) {
        return playbackView.pageTask;
    }
    
    static {
        PlaybackView.highlightColor = 16769603;
        PlaybackView.dimColor = 13539074;
        PlaybackView.fillColor = 11096855;
        PlaybackView.borderColor = 16773447;
    }
}
