package thread;

import app.data.AppLog;
import app.threading.JobRunnable;
import callback.TaskCallback;
import task.TaskRun;

/**
 * A job for thread.ThreadManager. It runs as a JobRunnable: the listener (its ThreadTask) hears the
 * thread start, then the state, -1 when doInBackground threw and 0 when it returned. The manager
 * then gives getRun() and a TaskException or null to the callback.
 */
public abstract class BackgroundTask<U extends TaskRun> extends JobRunnable<U> {

    private U run;
    private TaskCallback<U> callback;
    private long startTime;
    private long delay;
    private int timeout;
    private boolean logEnabled;

    protected abstract U doInBackground() throws Exception;

    /**
     * The run reported when doInBackground throws.
     */
    protected U onFailure() {
        return null;
    }

    /**
     * A delay set by a manager whose executor cannot schedule is waited out here first.
     */
    @Override
    public final U compute() throws Exception {
        run = null;
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            run = doInBackground();
            return run;
        } catch (Exception e) {
            run = onFailure();
            throw e;
        } finally {
            if (logEnabled) {
                AppLog.debug(getName() + (startTime > 0 ? " ends " + (System.currentTimeMillis() - startTime) + " ms after scheduling" : " ends"));
            }
        }
    }

    @Override
    public String getTag() {
        return getName();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * 0: the manager calls back on the main looper; any other mode calls back on the worker
     * thread.
     */
    public int getCallbackMode() {
        return 0;
    }

    public U getRun() {
        return run;
    }

    public TaskCallback<U> getCallback() {
        return callback;
    }

    public void setCallback(TaskCallback<U> callback) {
        this.callback = callback;
    }

    public void setThreadTask(ThreadTask threadTask) {
        setListener(threadTask);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public interface StateListener extends JobRunnable.JobListener {
        void onThreadStarted(Thread thread, int priority);

        void onStateChanged(int state);

        @Override
        default void onStart(Thread thread, int threadPriority) {
            onThreadStarted(thread, threadPriority);
        }

        @Override
        default void onComplete(int resultCode) {
            onStateChanged(resultCode);
        }
    }
}
