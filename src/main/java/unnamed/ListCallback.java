package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Callbacks a ScrollableList uses to report changes and fetch row text.
 */
public interface ListCallback
{
	void listChanged(ScrollableList list, int startIndex, int offset, int spare, int numItems);

	String itemText(ScrollableList list, int index);

	Image itemImage(ScrollableList list, int index);
}
