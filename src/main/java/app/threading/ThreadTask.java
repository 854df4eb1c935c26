package app.threading;

public abstract class ThreadTask implements JobRunnable.JobListener {
    /**
     * This field is static, so setManager on any task changes the manager, and the lock, for every
     * task.
     */
    private static ThreadManager manager;
    private JobRunnable job;
    private Thread thread;

    public ThreadTask(JobRunnable job) {
        this.job = job;
    }

    public void setManager(ThreadManager manager) {
        ThreadTask.manager = manager;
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
        // A manager must be set first; execute calls setManager before submitting the job.
        synchronized (manager) {
            return thread;
        }
    }

    private void setThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }


    /**
     * The state is the job's result code: 0 on success, -1 on failure.
     */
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
        notifyState(resultCode);
    }

    /**
     * 获取当前任务线程
     */
    public Thread getThread() {
        return getThreadSafe();
    }
}
