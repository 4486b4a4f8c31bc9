package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import org.microemu.MIDletBridge;

import store.StoreServer;

/** The task queue waits while the platform pauses the MIDlet; quitting saves the status and ends the queue's thread. */
public class PauseTest {
    @Test
    public void pausedQueueWaitsResumeRunsItAndDestroySavesStatus() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalogPrompt("memory", server);
        Phone.pause();
        Phone.press(Phone.LEFT);
        Phone.waitFor("ProgressScreen", "Downloading catalog...");
        Phone.sleep(1500);
        assertEquals("ProgressScreen", Phone.screen());
        assertNull(Phone.record("catalog1"));

        Phone.resume();
        Phone.waitFor("MainScreen", "Rock");
        assertNull(Phone.record("status"));
        Thread worker = (Thread) Phone.field(Phone.field(Phone.field(MIDletBridge.getCurrentMIDlet(), "controller"), "taskQueue"), "thread");
        Phone.destroy();
        assertNotNull(Phone.record("status"));
        // the idle task queue's thread ends
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
