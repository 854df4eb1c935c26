/*
 * Listener paired with one JobRunnable that records the thread running it and forwards the job's
 * result code to its manager. The thread is set on start, cleared on completion and read by
 * ThreadManager.cancel, each step under the manager's monitor. setManager must therefore be called
 * before the job runs.
 */
package app.threading;

public abstract class ThreadTask implements JobRunnable.JobListener {
    /**
     * The manager that runs this task; it also serves as the lock for this task's thread field.
     */
    private ThreadManager manager;
    private JobRunnable job;
    private Thread thread;

    public ThreadTask(JobRunnable job) {
        this.job = job;
    }

    public void setManager(ThreadManager manager) {
        this.manager = manager;
    }

    /**
     * 获取执行任务
     */
    public JobRunnable getJob() {
        return job;
    }

    public void setJob(JobRunnable job) {
        this.job = job;
    }

    private Thread getThreadSafe() {
        synchronized (manager) {
            return thread;
        }
    }

    private void setThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }


    void notifyState(int state) {
        manager.onTaskStateChanged(ThreadTask.this, state);
    }


    @Override
    public void onStart(Thread thread, int threadPriority) {
        // 设置当前线程优先级
        thread.setPriority(threadPriority);
        setThread(thread);
    }

    @Override
    public void onComplete(int resultCode) {
        // Clearing the thread before notifying means a later cancel finds null and won't interrupt
        // a pool thread that has moved on to other work.
        setThread(null);
        // The state is 0 on success or -1 when compute threw.
        notifyState(resultCode);
    }

    /**
     * 获取当前任务线程
     */
    public Thread getThread() {
        return getThreadSafe();
    }
}
