/*
 * Starts on a store server and accepts the licence, then takes the left soft key at the welcome
 * text and at the download question, and expects the catalog screen with a stored catalog1 record.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import store.StoreServer;

/** After activation the startup text, then the catalog download. */
public class CatalogTest {
    @Test
    public void startupTextThenCatalogDownloadReachesTheCatalog() throws Exception {
        StoreServer server = Phone.store();
        Phone.start("Cymeza-Host", server.url());
        Phone.accept();
        Phone.waitFor("PromptScreen", "Welcome to the music store.", "OK", "Exit");
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Download the music catalog now?", "Yes", "Exit");
        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen", "Rock", "Jazz");
        assertFalse(Phone.text().contains("My Tunes"));
        // Over 100 bytes shows that the downloaded catalog was saved.
        assertTrue(Phone.record("catalog1").length > 100);
    }
}
