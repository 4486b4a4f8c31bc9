/*
 * Starts with only the harness's default JAD pairs and expects an error prompt whose Exit quits
 * the MIDlet.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Started without Cymeza-Host, the MIDlet only reports the bad set-up. */
public class ConfigurationTest {
    @Test
    public void withoutHostOnlyAnErrorPromptWithExit() throws Exception {
        Phone.start();
        Phone.waitFor("PromptScreen", "Error: improper client configuration", "Exit");
        // No OK soft key is painted, so Exit is the only way on.
        assertFalse(Phone.text().contains("OK"));
        Phone.press(Phone.RIGHT);
        Phone.waitForQuit();
        assertFalse(Phone.running());
    }
}
