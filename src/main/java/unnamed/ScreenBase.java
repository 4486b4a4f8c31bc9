/*
 * Base for the screens managed by ScreenManager: each one captures the shared manager instance
 * when constructed, may override the empty show, hide, resize, command and key hooks, and must
 * implement paintContent to draw itself.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens; subclasses override the event hooks.
 */
public abstract class ScreenBase
{

    public final ScreenManager display;

    public ScreenBase() {
        display = ScreenManager.getInstance();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    // --------------------------------------------------------------------
    // Input events
    // --------------------------------------------------------------------

    public void onSizeChanged(int width, int height) {
    }
    
    public void onCommand(Command key) {
    }
    
    public void onKeyPressed(int key) {
    }
    
    // --------------------------------------------------------------------
    // Drawing
    // --------------------------------------------------------------------

    public abstract void paintContent(Graphics g);

}
