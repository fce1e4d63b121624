package app.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the parts of one audio file, /mth.da/mth.sn/(file).MTH: partCount + 2 big-endian
 * offsets, then the parts; segment n spans offsets[n] to offsets[n + 1]. The stream only moves
 * forward, so going back reopens it.
 */
final class ModernPlayer {
    /** The next part the open stream can reach. */
    int position;
    int partCount;
    private InputStream stream;
    private int file;
    private int[] offsets;
    private int streamOffset;

    final void reset() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        stream = null;
        file = 0;
    }

    /** The bytes of segment part of file, or null when the file is missing. */
    final byte[] read(int fileNumber, int part) throws IOException {
        if (stream == null || fileNumber != file || part < position) {
            reset();
            stream = getClass().getResourceAsStream("/mth.da/mth.sn/" + fileNumber + ".MTH");
            if (stream == null) {
                return null;
            }
            file = fileNumber;
            position = 0;
            offsets = new int[partCount + 2];
            byte[] word = new byte[4];
            for (int i = 0; i < offsets.length; ++i) {
                readFully(word);
                offsets[i] = Game.app.imageUtil.readInt(word);
            }
            streamOffset = offsets.length << 2;
        }
        stream.skip(offsets[part] - streamOffset);
        byte[] data = new byte[offsets[part + 1] - offsets[part]];
        readFully(data);
        streamOffset = offsets[part + 1];
        position = part + 1;
        return data;
    }

    private void readFully(byte[] data) throws IOException {
        int done = 0;
        while (done < data.length) {
            int n = stream.read(data, done, data.length - done);
            if (n < 0) {
                throw new IOException();
            }
            done += n;
        }
    }
}
