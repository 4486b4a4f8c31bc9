/*
 * Opens the first song and tries to buy it twice. The first try, with the server's billing
 * answering unpaid, ends in a failure prompt. The second, with billing set to pay, requests the
 * song's URL once and saves it in the owned record.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** Buying a song; the billing stand-in answers unpaid unless the test pays. */
public class BuyTest {
    private static void buy() {
        Phone.action(Canvas.FIRE);
        Phone.waitFor("PromptScreen", "Buy \"Amber Sky\"?", "From the album Amber Nights (2006)", "Accept", "Cancel");
        Phone.press(Phone.LEFT);
    }

    @Test
    public void unpaidPurchaseFailsAndPaidOneIsKept() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        RightsTest.openFirstSong();
        Phone.action(Canvas.DOWN);
        buy();
        Phone.waitFor("PromptScreen", "The purchase failed.", "Back");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("BuyScreen", "Buy");

        // Billing now answers true for any song id.
        server.billing = songId -> true;
        buy();
        Phone.waitFor("BuyScreen", "Download");
        String url = server.url() + "/songs/101.3gp";
        assertEquals(Arrays.asList(url), Phone.requests);
        assertTrue(new String(Phone.record("owned"), "UTF-8").contains(url));

        Phone.press(Phone.RIGHT);
        Phone.waitFor("ShopScreen", "Amber Sky");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("BuyScreen", "Amber Sky", "Download");
        Phone.action(Canvas.FIRE);
        // Opening the owned song from the shop offers Download at once, and FIRE requests the same
        // URL again with no buy prompt.
        assertEquals(Arrays.asList(url, url), Phone.requests);
    }
}
