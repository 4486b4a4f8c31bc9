/*
 * Runs a subclass's compute step on a timer thread and hands the listener either the result or
 * whatever was thrown, so run itself never throws.
 */
package unnamed;

import java.util.TimerTask;

public abstract class CallbackTask extends TimerTask
{
	public final MidletContext context;
	public final TaskListener listener;
	/**
	 * Set by cancel and volatile, so a write from another thread is seen by the timer thread; run
	 * does not read it.
	 */
	public volatile boolean cancelled;
	
	public CallbackTask(final MidletContext context, final TaskListener listener) {
		if (context==null || listener==null) {
			throw new NullPointerException();
		}
		this.context = context;
		this.listener = listener;
		return;
	}
	
	public final boolean cancel() {
		cancelled = true;
		return super.cancel();
	}
	
	public abstract Object compute() throws Exception;
	
	public final void run() {
		// Any Throwable, Errors included, goes to onTaskFailed; one thrown by onTaskComplete
		// itself lands there too.
		try {
			listener.onTaskComplete(this, compute());
		} catch (Throwable t) {
			listener.onTaskFailed(this, t);
		}
		return;
	}
	
}
