/*
 * Checks the catalog screen's genres and soft keys, opens the Jazz shop through the popup menu and
 * comes back, then answers No and later Yes to the exit question.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** The catalog screen lists the genres and opens the shop; Exit asks first. */
public class BrowseTest {
    @Test
    public void genresOpenTheShopAndExitAsks() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        Phone.waitFor("MainScreen", "Rock", "Jazz", "Options", "Exit");
        assertFalse(Phone.text().contains("My Tunes"));
        // DOWN moves from Rock to Jazz; the left soft key then opens a menu whose Select opens
        // that genre's shop.
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PopUpMenu", "Select");
        Phone.press(Phone.LEFT);
        Phone.waitFor("ShopScreen", "Jazz", "Carla Dean");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock");

        Phone.press(Phone.RIGHT);
        Phone.waitFor("PromptScreen", "Exit mPlay?", "Yes", "No");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock", "Jazz");
        Phone.exitFromCatalog();
    }
}
