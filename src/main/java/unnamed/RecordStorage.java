/*
 * Stores a byte array in an RMS record store, split into records of at most RECORD_SIZE bytes, and
 * reads it back by joining the records in id order. writeAll deletes any existing store first, so
 * each write replaces the whole content, and it deletes the store again if writing fails.
 * RecordStoreException is rethrown as IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {

	// maximum number of bytes written per record
	private static final int RECORD_SIZE = 16384;
	
	private RecordStorage() {}
	
	public static final byte[] readAll(String name) throws IOException {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);

			try {
				int count = store.getNumRecords();
				
				// Assume records have consecutive ids
				int size = 0;
				
				for (int i = 1; i <= count; ++i) {
					// The sizes are summed first so the output array is allocated once at its full
					// length.
					size += store.getRecordSize(i);
				}
				
				int offset = 0;
				byte[] data = new byte[size];
				
				for (int i = 1; i <= count; ++i) {
					// getRecord returns the number of bytes it copied, so the offset advances by
					// each record's length.
					offset += store.getRecord(i, data, offset);
				}
				
				return data;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public static final void writeAll(String name, byte[] data) throws IOException {
		deleteStore(name);

		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			boolean success = false;
			
			try {
				int offset = 0;
				int size = data.length;
				
				// Example: 40000 bytes gives records of 16384, 16384 and 7232 bytes, as size goes
				// 40000, 23616, 7232 and then below zero; empty data adds no records.
				while (size > 0) {
					store.addRecord(data, offset, size > RECORD_SIZE ? RECORD_SIZE : size);
					offset += RECORD_SIZE;
					size -= RECORD_SIZE;
				}
				
				success = true;
			} finally {
				store.closeRecordStore();
				// Any exception from addRecord leaves success false, so a partly written store is
				// removed.
				if (!success) {
					RecordStore.deleteRecordStore(name);
				}
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public static final void deleteStore(String name) throws IOException {
		try {
			// A store that does not exist is already deleted, so RecordStoreNotFoundException is
			// ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException ignored) {
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	} 

}
