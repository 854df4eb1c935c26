/*
 * Wraps a JobRunnable in the ThreadTask that ThreadManager.newTask returns.
 */
package app.threads;

import app.threading.JobRunnable;
import app.threading.ThreadTask;

public class JobTask extends ThreadTask {

    public JobTask(JobRunnable runnable) {

        super(runnable);
    }


}
