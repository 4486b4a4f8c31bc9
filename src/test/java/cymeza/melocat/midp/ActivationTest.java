/*
 * Runs three MIDlet starts on one store server. The first is an SMS activation the test expects to
 * be refused: it stores no sc_master and quits on Exit. The second is an HTTP activation, which
 * stores sc_master and sc_counter. The third is an SMS activation through the server's gateway
 * path.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import store.StoreServer;

/** Accept on the licence screen activates the phone over HTTP, or by SMS. */
public class ActivationTest {
    @Test
    public void activationStoresTheSessionAndARefusalAsksAgain() throws Exception {
        StoreServer server = Phone.store();
        Phone.start("Cymeza-Host", server.url(), "Cymeza-AuthSmsUri", server.url() + "/refused?sms=");
        Phone.accept();
        Phone.waitFor("PromptScreen", "Activation failed. Try again?", "Yes", "Exit");
        assertNull(Phone.record("sc_master"));
        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();

        Phone.start("Cymeza-Host", server.url());
        Phone.accept();
        Phone.waitFor("PromptScreen", "Welcome to the music store.");
        assertNotNull(Phone.record("sc_master"));
        assertNotNull(Phone.record("sc_counter"));
        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();

        System.setProperty("stubs.smsgateway", server.url() + "/gateway");
        Phone.start("Cymeza-Host", server.url(), "Cymeza-AuthSmsUri", "sms://+5550100");
        Phone.accept();
        Phone.waitFor("ProgressScreen", "Activating...");
        Phone.waitFor("PromptScreen", "Welcome to the music store.");
        assertNotNull(Phone.record("sc_master"));
    }
}
