package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives commands chosen on a screen.
 */
public interface ScreenListener
{
	/**
	 * ShopScreen forwards its back command this way after leaving.
	 */
	void commandChosen(Command command, ScreenBase source);
}
