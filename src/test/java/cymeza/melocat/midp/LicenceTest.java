/*
 * Starts with no store server running and checks that Read licence, from the licence screen's
 * menu, only hands the licence URL to the platform and leaves the MIDlet on that screen until
 * Exit.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The first start shows the splash, then the licence screen and its menu. */
public class LicenceTest {
    @Test
    public void licenceScreenOffersAcceptAndReadLicence() throws Exception {
        Phone.start("Cymeza-Host", "http://127.0.0.1:9", "Cymeza-License", "http://127.0.0.1:9/licence");
        // Right after start no ScreenManager screen is set yet, which Phone.screen reports as
        // splash.
        assertEquals("splash", Phone.screen());
        Phone.waitFor("EulaScreen", "accept the licence agreement", "Options", "Exit");

        Phone.press(Phone.LEFT);
        Phone.waitFor("PopUpMenu", "Accept", "Read licence");
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.LEFT);
        Phone.waitFor("EulaScreen");
        assertEquals(Collections.singletonList("http://127.0.0.1:9/licence"), Phone.requests);
        assertTrue(Phone.running());

        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();
    }
}
