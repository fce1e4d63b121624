/*
 * Reads one numbered part of an audio file stored as resources, using a coding table to map the
 * part number to a variant file and a position inside it. The constructor parses the table once.
 * readChunk then finds the variant, opens that file when needed, reads its header of int offsets
 * and copies the bytes between two consecutive offsets. The open stream, its offsets and the
 * current byte position are kept between calls, so later parts of the same variant are reached by
 * skipping forward. Setting fileVariant to -1, as PlaybackView.loadFile does, makes the next call
 * reopen the file.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BlockReader
{
    /**
     * One row per file number, at index file-1, each holding ascending cumulative part counts, one
     * per variant; rows stay null when the resource does not provide them.
     */
    private short[][] codeTable;
    private InputStream stream;
    private int[] offsets;
    /**
     * Byte position the open stream has reached, counted from the start of the variant file.
     */
    private int dataOffset;
    /**
     * Together with fileVariant, identifies the file the open stream belongs to; subIndex is the
     * last index read from it.
     */
    private int file;
    int fileVariant;
    int subIndex;
    /**
     * Part count used when the file's row is empty; PlaybackView.loadFile sets it to the segment
     * count plus one.
     */
    int totalParts;
    
    public BlockReader() {
        this.codeTable = null;
        this.codeTable = this.loadCodingTable();
    }
    
    /**
     * Adds one to part, then takes the first bound not below it, which gives the variant (k+1),
     * the index inside it (part minus the previous bound) and that variant's part count. For
     * bounds {10, 25} and part 12: part becomes 13, 13 > 10 so previousEnd is 10, 13 <= 25 gives
     * variant 2, index 3 and count 15. Returns an empty array when reading fails and null when the
     * index is not positive.
     */
    public final byte[] readChunk(final int file, int part) {
        byte[] data = new byte[0];
        ++part;
        short previousEnd = 0;
        // variant file number, index inside that file, part count of that file
        final short[] location = { 0, 1, 0 };
        final short[] bounds = this.codeTable[file - 1];
        short k;
        for (k = 0; k < bounds.length; ++k) {
            if (part <= bounds[k]) {
                location[0] = (short)(k + 1);
                break;
            }
            previousEnd = bounds[k];
        }
        location[1] = (short)(part - previousEnd);
        // An empty row leaves variant 0 and index equal to part, so the file is read as a single
        // variant holding totalParts parts.
        if (bounds.length > 0) {
            location[2] = ((k == 0) ? bounds[k] : ((short)(bounds[k] - bounds[k - 1])));
        }
        else {
            location[2] = (short)this.totalParts;
        }
        final short variant = location[0];
        final short index = location[1];
        final short count = location[2];
        if (index > 0 && variant != -1) {
            // The stream only moves forward, so a file is reopened when the file or the variant
            // changes or the index does not move forward.
            if (file != this.file || variant != this.fileVariant || index <= this.subIndex) {
                if (this.stream != null) {
                    try {
                        this.stream.close();
                    }
                    catch (IOException ex) {}
                }
                this.file = file;
                this.fileVariant = variant;
                final String base = "/mth.da/mth.sn/";
                String path;
                // Variant 0 uses the plain name; any other variant appends an underscore and its
                // number.
                if (this.fileVariant == 0) {
                    path = base + file + ".MTH";
                }
                else {
                    path = base + file + '_' + this.fileVariant + ".MTH";
                }
                try {
                    this.stream = this.getClass().getResourceAsStream(path);
                    if (this.stream == null) {
                        // With no stream, the offset lookup below fails and the empty array is
                        // returned.
                        this.offsets = null;
                    }
                    else {
                        // The header holds count+1 four-byte offsets, so part i spans offsets[i-1]
                        // up to offsets[i].
                        this.offsets = new int[count + 1];
                        final byte[] word = new byte[4];
                        final byte[] header = new byte[this.offsets.length << 2];
                        new DataInputStream(this.stream).readFully(header);
                        for (int i = 0; i < this.offsets.length; ++i) {
                            word[0] = header[i << 2];
                            word[1] = header[(i << 2) + 1];
                            word[2] = header[(i << 2) + 2];
                            word[3] = header[(i << 2) + 3];
                            this.offsets[i] = Game.app.imageUtil.readInt(word);
                        }
                        // Offsets count from the start of the file, so after the header the stream
                        // stands at the header length.
                        this.dataOffset = this.offsets.length << 2;
                    }
                }
                catch (Exception ex) {}
            }
            this.subIndex = index;
            try {
                final int start = this.offsets[index - 1];
                final int length = this.offsets[index] - start;
                final DataInputStream in = new DataInputStream(this.stream);
                // Skips only forward from the current position; the reopen rule above keeps the
                // index rising while one stream stays open.
                in.skipBytes(start - this.dataOffset);
                data = new byte[length];
                in.readFully(data);
                // Records the new position so the next part of this variant can be reached by
                // skipping.
                this.dataOffset = start + length;
            }
            catch (Exception ex) {}
            return data;
        }
        return null;
    }
    
    /**
     * Reads the whole resource as 16-bit values. Each -1 closes a row by copying the values
     * gathered so far from the 500-entry buffer into a new array. A missing resource leaves all
     * 960 rows null.
     */
    private short[][] loadCodingTable() {
        final short[] values = new short[500];
        final short[][] table = new short[960][];
        this.stream = this.getClass().getResourceAsStream("/mth.da/mth.sn/Coding");
        if (this.stream == null) {
            return table;
        }
        try {
            final byte[] bytes = new byte[this.stream.available()];
            this.stream.read(bytes);
            this.stream.close();
            this.stream = null;
            final int pairs = bytes.length / 2;
            int length = 0;
            int row = 0;
            for (int i = 0; i < pairs; ++i) {
                // Low byte first: the bytes 0x10, 0x00 give 16.
                final short value = (short)((bytes[i << 1] & 0xFF) | (bytes[(i << 1) + 1] & 0xFF) << 8);
                // -1 ends the current row
                if (value == -1) {
                    table[row] = new short[length];
                    for (int j = 0; j < length; ++j) {
                        table[row][j] = values[j];
                    }
                    ++row;
                    length = 0;
                }
                else {
                    values[length] = value;
                    ++length;
                }
            }
        }
        catch (IOException ex) {}
        return table;
    }
}
