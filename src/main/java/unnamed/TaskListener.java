/*
 * Callbacks a CallbackTask reports through: progress counts, a finished result, or a failure.
 */
package unnamed;

public interface TaskListener {

    void onProgress(CallbackTask task, int n, int total);

    void onTaskComplete(CallbackTask task, Object message);

    void onTaskFailed(CallbackTask task, Throwable t);

}
