package app.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The probe of the stored places: a place is a page id and a line of that page, kept one record
 * each in the open section's record store. readStatus looks the range up and stores it when it
 * is new: -1 stored now, 0 stored before, 1 no room for it.
 */
final class StatusProbe {
    /** The most places a section keeps. */
    private static final int MAX_PLACES = 10;

    private int start;
    private int end;

    /** The place to probe: page id start, line end. */
    final void setRange(int rangeStart, int rangeEnd) {
        start = rangeStart;
        end = rangeEnd;
    }

    final byte readStatus() {
        try {
            RecordStore store = open();
            int[][] places = places(store);
            byte status = -1;
            for (int i = 0; i < places.length; ++i) {
                if (places[i][0] == start && places[i][1] == end) {
                    status = 0;
                }
            }
            if (status == -1 && places.length >= MAX_PLACES) {
                status = 1;
            } else if (status == -1) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(start);
                out.writeInt(end);
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return status;
        } catch (Exception e) {
            // A store that cannot take the record has no room for it.
            return 1;
        }
    }

    /** The open section's stored places in the order they were stored, each {page id, line}. */
    static int[][] places() {
        try {
            RecordStore store = open();
            int[][] places = places(store);
            store.closeRecordStore();
            return places;
        } catch (Exception e) {
            return new int[0][];
        }
    }

    private static RecordStore open() throws Exception {
        return RecordStore.openRecordStore("places" + Game.bookId, true);
    }

    private static int[][] places(RecordStore store) throws Exception {
        int[][] places = new int[store.getNumRecords()][];
        // Places are only ever added, so the record ids run from 1.
        for (int i = 0; i < places.length; ++i) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
            places[i] = new int[] {in.readInt(), in.readInt()};
        }
        return places;
    }
}
