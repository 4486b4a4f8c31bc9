/*
 * Runs the MIDlet once on a file store, then restarts it three times against changed server
 * settings (unchanged, a new catalog serial, a new program version) and checks the prompt each
 * restart shows.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import store.StoreServer;

/** On a later start the update check finds nothing, a new catalog or a new program. */
public class UpdateCheckTest {
    /**
     * Restarts, then answers LEFT to the update-check question.
     */
    private static void check(StoreServer server) throws Exception {
        Phone.restart(server);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void updateCheckReportsNoUpdatesNewCatalogAndNewProgram() throws Exception {
        Phone.clearFileStore();
        StoreServer server = Phone.store();
        Phone.toCatalog("file", server);
        Phone.exitFromCatalog();

        check(server);
        Phone.waitFor("PromptScreen", "No updates are available.", "OK");
        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen", "Rock");
        Phone.exitFromCatalog();

        // A changed serial makes the check offer the catalog; RIGHT declines it and the MIDlet
        // quits.
        server.settings.put("serial", "4");
        check(server);
        Phone.waitFor("PromptScreen", "Download the music catalog now?");
        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();

        // A new program version makes the check announce it; accepting with LEFT quits.
        server.settings.put("program", "2.0.0");
        check(server);
        Phone.waitFor("PromptScreen", "A new version of the program is available.");
        Phone.press(Phone.LEFT);
        Phone.waitForQuit();
        // The only request made is to the program URL the server advertises.
        assertEquals(Collections.singletonList(server.settings.get("programurl")), Phone.requests);
    }
}
