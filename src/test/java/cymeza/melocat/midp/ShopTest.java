/*
 * Opens the Rock shop and exercises keypad search and the tabs. Each key narrows the artist list,
 * a key with no match empties it, and RIGHT undoes one key at a time. Choosing an artist or an
 * album moves to the next tab while the search stays.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** The shop's tabs and its keypad search. */
public class ShopTest {
    @Test
    public void keypadSearchNarrowsAndTabsFollowTheChoice() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("ShopScreen", "Rock", "Artist", "Amber Lane", "Anna Bell", "Delta Echo", "Ghost Harbor");

        // Key 3 matches the D of Delta Echo at a word start, which drops Amber Lane.
        Phone.press('3');
        Phone.waitFor("ShopScreen", "D_", "Delta Echo");
        assertFalse(Phone.text().contains("Amber Lane"));
        // Key 2 after 3 finds Ec at the start of Echo.
        Phone.press('2');
        Phone.waitFor("ShopScreen", "Ec_", "Delta Echo");
        // 9 after 32 matches nothing, so the list shows its empty marker.
        Phone.press('9');
        Phone.waitFor("ShopScreen", "No match", "(empty)");
        // Each RIGHT removes the last key and restores the previous search.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("ShopScreen", "Ec_", "Delta Echo");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("ShopScreen", "D_", "Delta Echo");

        // LEFT moves to the Album tab of the chosen artist, and FIRE on an album lists only that
        // album's songs.
        Phone.action(Canvas.LEFT);
        Phone.waitFor("ShopScreen", "Album", "Echo Park");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("ShopScreen", "Song", "The Very Long", "Duet For Two");
        assertFalse(Phone.text().contains("Bright Lights"));
        // Going back to the artist tab keeps the D search.
        Phone.action(Canvas.LEFT);
        Phone.waitFor("ShopScreen", "D_", "Delta Echo");
        assertFalse(Phone.text().contains("Amber Lane"));

        // RIGHT clears the last key, listing all artists again, and another RIGHT leaves the shop.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("ShopScreen", "Rock", "Amber Lane", "Delta Echo");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen");
    }
}
