/*
 * Drives the emulated MIDlet from the catalog to a song's play screen and checks the preview
 * there: it starts, pauses, changes volume, and still plays when the screen is reopened after the
 * store server has stopped. volume() reads the screen's player by reflection, so the volume steps
 * are checked on the player itself and not on the display.
 */
package cymeza.melocat.midp;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import store.StoreServer;

/** The preview of a song plays on the play screen. */
public class PreviewTest {
    /**
     * Reads the private player field of whichever screen is current, so it works only while the
     * play screen is shown.
     */
    private static int volume() {
        Player player = (Player) Phone.field(Phone.current(), "player");
        return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
    }

    @Test
    public void previewPlaysPausesChangesVolumeAndIsKept() throws Exception {
        StoreServer server = Phone.store();
        Phone.toCatalog("memory", server);
        RightsTest.openFirstSong();
        Phone.action(Canvas.FIRE);
        Phone.waitFor("PlayScreen", "Preview", "Amber Lane", "Amber Sky", "Pause", "Back");
        // Waits until the elapsed time has moved off zero, which shows the clip's media time
        // advances while it plays.
        Phone.waitForNo("0:00 / 0:30");

        Phone.action(Canvas.FIRE);
        Phone.waitFor("PlayScreen", "Play");
        String paused = Phone.text();
        // A paused preview must not advance: the screen text 1.5 seconds after pausing equals the
        // text taken at the pause.
        Phone.sleep(1500);
        assertEquals(paused, Phone.text());
        Phone.press(Phone.LEFT);
        Phone.waitFor("PlayScreen", "Pause");

        int level = volume();
        Phone.action(Canvas.DOWN);
        // Each DOWN or UP moves the level by 10, so from level - 10 two UPs land on level + 10.
        assertEquals(level - 10, volume());
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(level + 10, volume());

        Phone.press(Phone.RIGHT);
        Phone.waitFor("BuyScreen", "Amber Sky");
        // With the server stopped, the play screen can come back playing only from the clip
        // fetched earlier.
        server.stop();
        Phone.action(Canvas.FIRE);
        Phone.waitFor("PlayScreen", "Amber Sky", "Pause");
    }
}
