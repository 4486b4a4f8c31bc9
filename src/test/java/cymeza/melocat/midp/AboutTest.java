/*
 * Reaches the catalog, opens About and then Help from the Options menu, and checks that Back, the
 * right soft key, returns to the catalog screen each time.
 */
package cymeza.melocat.midp;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** About shows the version and agent from the JAD; Help shows the help; Back returns. */
public class AboutTest {
    @Test
    public void aboutAndHelpReturnToTheCatalog() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server, "MIDlet-Version", "1.0.0", "Cymeza-Agent", "TestAgent/7");
        Phone.press(Phone.LEFT);
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "About", "mPlay", "Version 1.0.0", "Agent TestAgent/7", "Back");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock");

        // The same presses as for About, left soft key, DOWN, then left soft key, are expected to
        // open Help this time.
        Phone.press(Phone.LEFT);
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Help", "Type keys 0-9", "Back");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock");
    }
}
