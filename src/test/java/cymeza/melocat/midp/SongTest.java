/*
 * Searches the Rock shop for Delta Echo, opens its song and checks the details screen: title,
 * duration, artist, price, discount and buy price. It then checks how UP and DOWN change the
 * screen's mode field.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** The song details screen. */
public class SongTest {
    @Test
    public void detailsShowTheSongAndItsPrices() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        Phone.action(Canvas.FIRE);
        Phone.press('3');
        Phone.waitFor("ShopScreen", "Delta Echo");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("ShopScreen", "The Very Long");
        Phone.action(Canvas.FIRE);
        // The buy price is the price less the discount: $0.99 - $0.20 = $0.79.
        Phone.waitFor("BuyScreen", "Song details", "The Very Long", "5:05", "Delta Echo", "Price:", "$0.99",
                "Discount:", "$0.20", "Buy", "$0.79", "Preview", "Free");
        Phone.waitForNo("The Very Long");

        Object screen = Phone.current();
        // Mode starts at 2, DOWN sets it to 1 and UP returns it to 2, read by reflection on the
        // same screen object.
        assertEquals(2, Phone.field(screen, "mode"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.field(screen, "mode"));
        Phone.action(Canvas.UP);
        assertEquals(2, Phone.field(screen, "mode"));
    }
}
