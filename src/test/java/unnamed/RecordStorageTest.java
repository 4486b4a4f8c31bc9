/*
 * Installs a MicroEmulator backed by an in-memory record store manager, so RecordStore calls work
 * without a device. It writes 40000 bytes through RecordStorage, checks they span three records
 * and read back whole, overwrites them with two bytes, and deletes the store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Stored data is split across records and read back whole. */
public class RecordStorageTest {
    @Test
    public void largeDataSpansRecordsAndAShorterWriteReplacesIt() throws Exception {
        final RecordStoreManager records = new MemoryRecordStoreManager();
        // Only getRecordStoreManager matters here; the other methods give empty answers.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        byte[] data = new byte[40000];
        new java.util.Random(1).nextBytes(data);
        RecordStorage.writeAll("catalog1", data);
        RecordStore store = RecordStore.openRecordStore("catalog1", false);
        // The 40000 bytes are spread over three records of the store.
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(data, RecordStorage.readAll("catalog1"));

        // A two-byte write after the large one reads back as exactly two bytes, so no records left
        // from the earlier write are read.
        RecordStorage.writeAll("catalog1", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, RecordStorage.readAll("catalog1"));
        RecordStorage.deleteStore("catalog1");
        // Deleting an already deleted store does not throw.
        RecordStorage.deleteStore("catalog1");
        try {
            // Reading a deleted store throws IOException.
            RecordStorage.readAll("catalog1");
            fail();
        } catch (IOException expected) {
        }
    }
}
