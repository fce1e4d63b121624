package app.audio;

/**
 * Playback mode 1's reader, for PlaybackRunner's thread: it finds each part through BlockReader's
 * Coding table, as mode 0 does, so split files (file_n.MTH) are read too.
 */
final class ModernPlayer {
    /** Cleared by PlaybackView.loadFile; BlockReader keeps the stream's place. */
    int position;
    int partCount;
    private final BlockReader reader = new BlockReader();

    /** Makes the next read reopen its file, for a table of partCount parts. */
    final void reset() {
        reader.fileVariant = -1;
        reader.subIndex = 0;
        reader.totalParts = partCount + 1;
    }

    /** The bytes of segment part of file, or null when no file holds it. */
    final byte[] read(int fileNumber, int part) {
        return reader.readChunk(fileNumber, part);
    }
}
