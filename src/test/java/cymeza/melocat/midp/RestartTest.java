/*
 * Runs the MIDlet to the catalog on a file-backed record store, exits, and starts it again on the
 * same store. The second start must go from splash through the welcome and update prompts straight
 * to the catalog, with the phone still unregistered.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import store.StoreServer;

/** Started again on the same record store, the MIDlet reads back what it stored. */
public class RestartTest {
    @Test
    public void restartReachesTheCatalogWithoutTheLicenceScreen() throws Exception {
        // Emptying the file store first means the second start sees only what the first one wrote.
        Phone.clearFileStore();
        StoreServer server = Phone.store();
        Phone.toCatalog("file", server);
        Phone.exitFromCatalog();

        Phone.startWith("file", "Cymeza-Host", server.url());
        assertEquals("splash", Phone.screen());
        Phone.waitFor("PromptScreen", "Welcome to the music store.");
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Check for updates now?", "No");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock", "Jazz");
        Phone.openRegister();
        Phone.waitFor("RegisterScreen", "Your phone is not registered yet.");
    }
}
