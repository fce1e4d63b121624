/*
 * Keeps the settings in a single record of the "settings" RMS store. The constructor reads record
 * 1 into static fields of Game, MultiTapInput, AboutScreen and Book, and store() writes the same
 * fields back. The record carries no tags, so both methods must list the fields in the same order
 * with the same types. If an exception occurs partway through a read, the fields read before it
 * keep their new values.
 */
package app.audio;

import haj.mawsoah.Book;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings record in RMS: read back when the program starts, written when the settings menu
 * is left.
 */
public final class SaveStore {
    private static final String NAME = "settings";

    public SaveStore() {
        try {
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            // An empty store, as on the first run, leaves every field at its default.
            if (store.getNumRecords() > 0) {
                // Record 1 is the only record, because store() adds one only when the store is
                // empty.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                Game.language = in.readByte();
                Game.selectedLevel = in.readByte();
                MultiTapInput.layoutVariant = in.readByte();
                Game.soundOn = in.readBoolean();
                Game.settingIndex = in.readByte();
                // The country indices are written as shorts, so they stay correct past 127, unlike
                // the byte-sized fields.
                Game.currentCounty = in.readShort();
                Game.lastCounty = in.readShort();
                Game.selectedRegion = in.readByte();
                AboutScreen.volume = in.readInt();
                Book.variant = in.readByte();
                // These are the preset cursor cells of the four selector layouts, as pairs of x
                // then y.
                Game.selCellXA = in.readInt();
                Game.selCellYA = in.readInt();
                Game.selCellXB = in.readInt();
                Game.selCellYB = in.readInt();
                Game.selCellXC = in.readInt();
                Game.selCellYC = in.readInt();
                Game.selCellXD = in.readInt();
                Game.selCellYD = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void store() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(Game.language);
            out.writeByte(Game.selectedLevel);
            out.writeByte(MultiTapInput.layoutVariant);
            out.writeBoolean(Game.soundOn);
            out.writeByte(Game.settingIndex);
            out.writeShort(Game.currentCounty);
            out.writeShort(Game.lastCounty);
            out.writeByte(Game.selectedRegion);
            out.writeInt(AboutScreen.volume);
            out.writeByte(Book.variant);
            out.writeInt(Game.selCellXA);
            out.writeInt(Game.selCellYA);
            out.writeInt(Game.selCellXB);
            out.writeInt(Game.selCellYB);
            out.writeInt(Game.selCellXC);
            out.writeInt(Game.selCellYC);
            out.writeInt(Game.selCellXD);
            out.writeInt(Game.selCellYD);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            // Replacing record 1 keeps a single record, so the constructor's read of id 1 finds
            // it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
