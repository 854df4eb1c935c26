/*
 * Provides a lazily created, process-wide singleton that supplies ThreadManager with a thread pool
 * and a task wrapper. getInstance uses double-checked locking on the volatile field, so concurrent
 * first callers share one instance. destroy shuts the current instance down and clears the field,
 * so the next getInstance builds a fresh one. Work the pool rejects goes to a handler that drops
 * it silently.
 */
package app.executor;

import java.util.concurrent.ThreadPoolExecutor;

import app.threading.TaskRejectionHandler;
import thread.BackgroundTask;
import thread.ThreadManager;
import thread.ThreadPools;
import thread.ThreadTask;

public class JobExecutor extends ThreadManager<ThreadPoolExecutor> {
    private static volatile JobExecutor instance;

    private JobExecutor() {
        setLogEnabled(false);
    }

    public static JobExecutor getInstance() {
        if (instance == null) {
            synchronized (JobExecutor.class) {
                if (instance == null) {
                    instance = new JobExecutor();
                }
            }
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            try {
                // An exception from shutdown is only printed, so the field below is still cleared.
                instance.shutdown(0L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    @Override
    protected ThreadPoolExecutor createExecutor() {
        return ThreadPools.createThreadPool(new DiscardHandler());
    }

    @Override
    protected ThreadTask createTask(final BackgroundTask job) {
        return new ThreadTask(job);
    }

    private static final class DiscardHandler extends TaskRejectionHandler<Runnable> {
        @Override
        public void onRejected(Runnable r, ThreadPoolExecutor executor) {
            // rejected tasks are dropped
        }
    }

}
