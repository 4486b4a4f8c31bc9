/*
 * Uses one store server for two MIDlet runs and changes the message it sends with the catalog
 * download. A user message is confirmed with OK and leads to the catalog, while a disabled message
 * allows only Exit, which quits.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import store.StoreServer;

/** A server's user message is shown with OK; a disabled message offers Exit only. */
public class MessagesTest {
    private static void download(StoreServer server) throws Exception {
        Phone.toCatalogPrompt("memory", server);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void userMessageGoesOnAndDisabledQuits() throws Exception {
        StoreServer server = Phone.store();
        // The pair gives the message kind, then the text the prompt must show.
        server.message = new String[] {"usermessage", "New songs every Friday"};
        download(server);
        Phone.waitFor("PromptScreen", "New songs every Friday", "OK");
        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen", "Rock");
        Phone.exitFromCatalog();

        server.message = new String[] {"disabled", "Service closed for maintenance"};
        download(server);
        Phone.waitFor("PromptScreen", "Service closed for maintenance", "Exit");
        assertFalse(Phone.text().contains("OK"));
        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();
    }
}
