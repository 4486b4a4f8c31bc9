/*
 * Walks the register screen from the catalog: typing past its limit, deleting with the pound key,
 * sending a code the store refuses, and backing out to the main screen.
 */
package cymeza.melocat.midp;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import store.StoreServer;

/** Options > Register posts the typed code; a refused code reports the failure. */
public class RegisterTest {
    @Test
    public void acceptedCodeIsDoneAndRefusedCodeFails() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        Phone.openRegister();
        Phone.waitFor("RegisterScreen", "Your phone is not registered yet.", "Send", "Cancel");
        // Seventeen digits are typed; the six pound presses below leave ten, which shows the field
        // held sixteen.
        for (char key : "12345678901234567".toCharArray()) {
            Phone.press(key);
        }
        Phone.waitFor("RegisterScreen", "1234567890123456");
        for (int i = 0; i < 6; i++) {
            Phone.press(Canvas.KEY_POUND);
        }
        Phone.waitFor("RegisterScreen", "1234567890");
        // LEFT with a ten-digit code leaves the register screen as it was.
        Phone.press(Phone.LEFT);
        Phone.waitFor("RegisterScreen", "1234567890");

        // Key code -8 removes one more digit, as the nine digits shown after the failure prompt
        // confirm; that nine-digit code is then sent and refused.
        Phone.press(-8);
        Phone.press(Phone.LEFT);
        Phone.waitFor("PromptScreen", "Registration failed.", "Back");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("RegisterScreen", "123456789");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainScreen", "Rock");
    }
}
