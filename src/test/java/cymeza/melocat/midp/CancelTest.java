package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Stack;

import org.junit.Test;

import store.StoreServer;

/** Cancel on a wait screen cancels the task and offers to try again. */
public class CancelTest {
    @Test
    public void cancelledCatalogDownloadOffersARetry() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalogPrompt("memory", server);
        Stack<?> screens = (Stack<?>) Phone.field(Phone.field(Phone.current(), "display"), "screenStack");
        int depth = screens.size();
        Phone.pause();
        Phone.press(Phone.LEFT);
        Phone.waitFor("ProgressScreen", "Downloading catalog...", "Cancel");
        Phone.press(Phone.RIGHT);
        Phone.resume();
        Phone.waitFor("PromptScreen", "Catalog download was cancelled. Try again?");
        assertNull(Phone.record("catalog1"));
        // the cancelled wait screen was left once: the screens behind the prompt are all kept
        assertEquals(depth, screens.size());
        Phone.press(Phone.LEFT);
        Phone.waitFor("MainScreen", "Rock");
    }
}
