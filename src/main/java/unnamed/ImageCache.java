/*
 * Loads each image by resource name once and keeps it in a static table, so later calls with that
 * name return the same Image.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	private ImageCache() {
	}
	
	private static final Hashtable cache = new Hashtable();
	
	public static final Image load(final String name) {
		Image image;
		if ((image=(Image)cache.get(name)) == null) {
			try {
				image = Image.createImage(name);
				cache.put(name,image);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}
	
}
