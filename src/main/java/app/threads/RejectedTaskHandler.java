/*
 * Handles a job that the pool rejected by only logging its tag through LogUtil's debug log; the
 * task is neither retried nor queued.
 */
package app.threads;

import app.threading.JobRunnable;
import app.threading.TaskRejectionHandler;
import app.util2.LogUtil;

import java.util.concurrent.ThreadPoolExecutor;

public class RejectedTaskHandler extends TaskRejectionHandler<JobRunnable> {

    @Override
    public void onRejected(JobRunnable task, ThreadPoolExecutor executor) {
        LogUtil.logIfDebug("CustomRejectedExecutionHandler", task.getTag() + " is rejected", false);
    }
}
