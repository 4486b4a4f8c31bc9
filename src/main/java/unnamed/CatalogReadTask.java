/*
 * A timer task that waits one second, reads the resource named "catalog" plus its number, and
 * parses it into a MenuCatalog; I/O, interrupt and format errors reach the listener through
 * onTaskFailed.
 */
package unnamed;

import java.io.IOException;

public final class CatalogReadTask extends CallbackTask
{
	private final int catalogId;
	
	public final String toString() {
		return "task read catalog"+catalogId;
	}
	
	public CatalogReadTask(final MidletContext context, final int catalogId, final TaskListener listener) {
		super(context, listener);
		this.catalogId = catalogId;
	}
	
	public final Object compute() throws IOException, InterruptedException, CatalogException {
		Thread.sleep(1000);
		final byte[] menuCatalogData = context.readBytes("catalog"+catalogId);
		return new MenuCatalog(menuCatalogData);
	}
	
}
