/*
 * Buys a song on a file-backed store, deletes the owned record, and restarts, so that the rights
 * the server sends during the update check rebuild that record and the song shows Download again.
 * openFirstSong is shared with PreviewTest to reach the first song's details.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** Rights the server sends with omarights are merged, stored and shown as Download. */
public class RightsTest {
    /** From the catalog screen to the details of the first song of Rock's first artist. */
    static void openFirstSong() {
        Phone.action(Canvas.FIRE);
        Phone.waitFor("ShopScreen", "Amber Lane");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("ShopScreen", "Amber Sky");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("BuyScreen", "Amber Sky");
    }

    @Test
    public void rightsFromTheServerAreMergedAndStored() throws Exception {
        Phone.clearFileStore();
        StoreServer server = Phone.store();
        // The billing hook accepts every song id, so the purchase prompt leads straight to
        // Download.
        server.billing = songId -> true;
        Phone.toCatalog("file", server);
        openFirstSong();
        // DOWN moves the selection off the item it starts on, so FIRE asks to buy.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("PromptScreen", "Buy \"Amber Sky\"?", "Accept");
        Phone.press(Phone.LEFT);
        Phone.waitFor("BuyScreen", "Download");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("ShopScreen");
        Phone.press(Phone.RIGHT);
        Phone.exitFromCatalog();
        // Without the owned record, the purchase is known only to the server.
        Phone.deleteRecord("owned");

        Phone.restart(server);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "No updates are available.");
        // The owned record is back after the update check, before the song is opened again.
        assertNotNull(Phone.record("owned"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen");
        openFirstSong();
        Phone.waitFor("BuyScreen", "Download");
    }
}
