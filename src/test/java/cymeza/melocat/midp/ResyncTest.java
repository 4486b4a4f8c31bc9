/*
 * Restarts the MIDlet twice on a saved file store. After its counter record is deleted, the update
 * check still succeeds; after the server expires sessions, the check fails and the phone is
 * activated again.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import store.StoreServer;

/** A stored session without counter resyncs; an expired one asks to activate again. */
public class ResyncTest {
    @Test
    public void lostCounterResyncsAndExpiryAsksForActivation() throws Exception {
        Phone.clearFileStore();
        StoreServer server = Phone.store();
        Phone.toCatalog("file", server);
        Phone.exitFromCatalog();
        // With the counter record gone, this start must resync before its update check can report
        // no updates.
        Phone.deleteRecord("sc_counter");

        Phone.restart(server);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "No updates are available.");

        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen");
        Phone.exitFromCatalog();

        server.expireSessions();
        Phone.restart(server);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Update check failed. Try again?");
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Activate this phone with the music store now?");
        // The master record is absent while the activation prompt is up and present once it is
        // accepted.
        assertNull(Phone.record("sc_master"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Check for updates now?");
        assertNotNull(Phone.record("sc_master"));
    }
}
