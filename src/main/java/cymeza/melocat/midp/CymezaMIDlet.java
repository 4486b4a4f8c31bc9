/*
 * Bridges the MIDlet lifecycle to a ClientController. The first startApp builds the controller
 * around a MidletContext for this MIDlet and starts it, and later calls resume it; pauseApp pauses
 * it and destroyApp saves its state.
 */
package cymeza.melocat.midp;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import unnamed.ClientController;
import unnamed.MidletContext;

public final class CymezaMIDlet extends MIDlet
{
  private ClientController controller;

  public final void startApp()
  {
    // A null controller marks the first start; an IOException from building or starting it is
    // rethrown unchecked, so startApp declares nothing.
    if (controller == null) {
      try {
        controller = new ClientController(new MidletContext(this));
        controller.start();
      } catch (IOException ioe) {
        throw new RuntimeException(ioe.toString());
      }
    } else {
      controller.resume();
    }
  }

  public final void pauseApp()
  {
    controller.pause();
  }
  public final void destroyApp(boolean unconditional)
  {
    // Guards the case where destroyApp arrives before any successful startApp.
    if (controller != null) {
      controller.saveState();
    }
  }
}
