/*
 * Runs posted Runnables one at a time, oldest first, on its own thread; the queue and every state
 * change are guarded by the task Vector's monitor.
 */
package unnamed;

import java.util.Vector;

public final class QueueWorker implements Runnable
{
	private final Thread thread;
	
	private final Vector tasks;
	/**
	 * 0 means not started, 1 running, 2 paused and 3 stopped. Pause and stop take effect only
	 * between tasks, and stop leaves queued tasks unrun.
	 */
	private int state;
	
	public final void post(final Runnable task) {
		synchronized (tasks) {
			tasks.addElement(task);
			tasks.notifyAll();
		}
	}
	
	public final void start() {
		synchronized (tasks) {
			state = 1;
			// A Thread may be started only once, so a second start throws.
			thread.start();
		}
	}

	public final void pause() {
		synchronized (tasks) {
			state = 2;
		}
	}

	public final void resume() {
		synchronized (tasks) {
			state = 1;
			tasks.notifyAll();
		}
	}
	
	public final void stop() {
		synchronized (tasks) {
			state = 3;
			tasks.notifyAll();
		}
	}
	
	public QueueWorker() {
		this.thread = new Thread(this);
		this.tasks = new Vector();
		this.state = 0;
	}
	
	public final void run() {
		while (state != 3) {
			Runnable task = null;
			try {
				synchronized (tasks) {
					while (state != 3 && (state != 1 || tasks.isEmpty())) {
						tasks.wait();
					}
					if (state == 1) {
						task = (Runnable)tasks.elementAt(0);
						tasks.removeElementAt(0);
					}
				}
				if (task != null) {
					task.run();
				}
			} catch (Throwable e) {
				// A failing task is logged, and the worker goes on with the next one.
				e.printStackTrace();
			}
		}
	}

}
