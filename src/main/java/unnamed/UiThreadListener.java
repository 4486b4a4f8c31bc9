/*
 * Forwards each TaskListener callback to the wrapped listener by passing it to target.runSerially,
 * so callbacks raised on a task's thread, such as onProgress from a download loop, reach the
 * listener through the context.
 */
package unnamed;

public final class UiThreadListener implements TaskListener {

	public final TaskListener listener;
	private final MidletContext target;

	public UiThreadListener(MidletContext target, TaskListener listener) {
		this.target = target;
		this.listener = listener;
	}

	public final void onProgress(final CallbackTask callback, final int count, final int total) {
		// The arguments are final so the anonymous Runnable can capture them.
		target.runSerially(new Runnable() {
			public final void run() {
				listener.onProgress(callback, count, total);
			}
		});
	}

	public final void onTaskComplete(final CallbackTask callback, final Object result) {
		target.runSerially(new Runnable() {
			public final void run() {
				listener.onTaskComplete(callback, result);
			}
		});
	}

	public final void onTaskFailed(final CallbackTask callback, final Throwable error) {
		target.runSerially(new Runnable() {
			public final void run() {
				listener.onTaskFailed(callback, error);
			}
		});
	}

}
