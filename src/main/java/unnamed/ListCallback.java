/*
 * Lets a ScrollableList report changes and fetch each row's text and image by index.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ListCallback
{
	void listChanged(ScrollableList list, int x, int y, int width, int height);

	String itemText(ScrollableList list, int index);

	Image itemImage(ScrollableList list, int index);
}
