/*
 * Runs JobRunnable jobs on a ThreadPoolExecutor built by the subclass, pairing each job with a
 * ThreadTask that tracks its worker thread and reports completion to onTaskStateChanged. execute
 * reuses a task from the idle queue when one is available and otherwise asks newTask for one.
 * cancel interrupts a running job and removes it from the pool queue. The manager object is also
 * the monitor that ThreadTask locks around its thread field.
 */
package app.threading;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadManager<T extends ThreadPoolExecutor> {
    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    public static int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private T executor;

    private final Queue<ThreadTask> idleTasks = new LinkedBlockingQueue<>();

    public ThreadManager() {
        // createExecutor runs inside the superclass constructor, so subclass fields are not yet
        // initialized when it is called.
        executor = createExecutor();
        executor.getQueue();
    }

    public ThreadTask execute(JobRunnable job) {
        ThreadTask task = idleTasks.poll();
        if (task == null) {
            task = newTask(job);
        } else {
            task.setJob(job);

        }
        // The listener and manager must be set before submission: the job's run calls onStart,
        // which locks on the manager.
        job.setListener(task);
        task.setManager(this);
        // The job itself is what the pool runs; the task only listens to it.
        executor.execute(task.getJob());
        return task;
    }

    public void cancel(ThreadTask task) {
        if (task != null) {
            // Locks the same monitor as ThreadTask's thread accessors. A job that has not started
            // or has already finished has no thread, and is left alone.
            synchronized (this) {
                Thread t = task.getThread();
                if (t != null) {
                    t.interrupt();
                    executor.remove(task.getJob());
                }
            }
        }
    }

    /**
     * 回收线程
     */
    public void recycle(ThreadTask task) {
        idleTasks.offer(task);
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    public abstract ThreadTask newTask(JobRunnable job);

    public abstract T createExecutor();

    public abstract void onTaskStateChanged(ThreadTask task, int state);

}
