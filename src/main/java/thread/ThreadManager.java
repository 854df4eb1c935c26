/*
 * Runs BackgroundTask work on an executor that a subclass supplies, and routes each task's outcome
 * back to observers and callbacks. A caller goes through newBuilder and Builder.execute into
 * submit. Submit reuses a pooled ThreadTask or creates one, wires it to the runnable, and hands
 * the runnable to the executor. When the runnable reports a state, its ThreadTask calls
 * onTaskState. For callback mode 0 that posts to MainHandler on the main looper; otherwise it
 * handles the result on the reporting thread. Both paths notify the observers, invoke the callback
 * and return the ThreadTask to the pool.
 */
package thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import callback.TaskCallback;
import app.error.TaskException;
import app.util.callback.ItemCallback;
import task.TaskRun;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The type Thread manager.
 *
 * @param <T> the type parameter
 */
public abstract class ThreadManager<T extends ThreadPoolExecutor> {
    /**
     * The Main handler.
     */
    private final MainHandler mainHandler;
    /**
     * This value is copied into each runnable at submit time, so changing it only affects tasks
     * submitted afterwards.
     */
    private boolean logEnabled;
    /**
     * The Observers.
     */
    private final List<ItemCallback<TaskRun>> observers;
    /**
     * The Recycled tasks.
     */
    private final Queue<ThreadTask> recycledTasks;
    /**
     * The Executor.
     */
    private final T executor;
    /**
     * This is the executor's own queue, captured once in the constructor; cancelAll removes
     * pending runnables from it directly.
     */
    private final BlockingQueue<Runnable> workQueue;

    protected ThreadManager() {
        observers = new CopyOnWriteArrayList<>();
        recycledTasks = new LinkedBlockingQueue<>();
        logEnabled = true;
        // createExecutor runs inside this base constructor, so a subclass implementation cannot
        // rely on its own instance fields, which are not yet assigned at that point.
        executor = createExecutor();
        workQueue = executor.getQueue();
        // The handler is bound to the main looper, so mode-0 results posted to it are processed on
        // the main thread.
        mainHandler = new MainHandler(this, Looper.getMainLooper());
    }

    /**
     * Create executor t.
     *
     * @return the t
     */
    protected abstract T createExecutor();

    /**
     * Create task thread task.
     *
     * @param runnable the runnable
     * @return the thread task
     */
    protected abstract ThreadTask createTask(BackgroundTask runnable);

    /**
     * On task state.
     *
     * @param baseThreadTask the base thread task
     * @param state          the state
     */
    void onTaskState(ThreadTask baseThreadTask, int state) {
        BackgroundTask runnable = baseThreadTask.getRunnable();
        // state -1 means the task failed, 0 means it completed;
        // callback mode 0 hands the result over to the main thread
        switch (state) {
            case -1:
                if (runnable.getCallbackMode() == 0) {
                    // Posts the ThreadTask with the state as the message's what value;
                    // MainHandler.handleMessage then performs the same notify, callback and
                    // recycle steps on the main thread.
                    mainHandler.obtainMessage(state, baseThreadTask).sendToTarget();
                } else {
                    // For any other callback mode, observers and the callback run on whichever
                    // thread reported the state.
                    TaskRun exceptionRun = runnable.getRun();
                    if (exceptionRun != null) {
                        notifyException(exceptionRun);
                    }
                    TaskCallback exceptionCallback = runnable.getCallback();
                    if (exceptionCallback != null) {
                        // Failure is reported as TaskException code 2 with a message built from
                        // the task name, so a task named "sync" yields "sync got exception.".
                        exceptionCallback.onResult(exceptionRun, new TaskException(2, runnable.getName() + " got exception."));
                    }
                    // Recycling comes after the callbacks, so the ThreadTask is not offered to a
                    // new submission while this dispatch still reads its runnable.
                    recycle(baseThreadTask);
                }
                break;
            case 0:
                if (runnable.getCallbackMode() == 0) {
                    mainHandler.obtainMessage(state, baseThreadTask).sendToTarget();
                } else {
                    TaskRun completeRun = runnable.getRun();
                    if (completeRun != null) {
                        notifyComplete(completeRun);
                    }
                    TaskCallback completeCallback = runnable.getCallback();
                    if (completeCallback != null) {
                        completeCallback.onResult(completeRun, null);
                    }
                    recycle(baseThreadTask);
                }
                break;
            // Any state other than -1 or 0 is ignored, and the ThreadTask is not recycled for it.
            default:
                break;
        }
    }

    /**
     * New builder builder.
     *
     * @param <U>    the type parameter
     * @param runnable the runnable
     * @return the builder
     */
    public <U extends TaskRun> Builder<U> newBuilder(BackgroundTask<U> runnable) {
        return new Builder<>(this, runnable);
    }

    private <U extends TaskRun> ThreadTask submit(Builder<U> builder) {
        ThreadTask threadTask = null;
        if (builder.reuseTask) {
            // poll returns null when the pool is empty, and that case falls through to createTask.
            threadTask = recycledTasks.poll();
        }
        if (threadTask == null) {
            threadTask = createTask(builder.runnable);
        } else {
            // A reused ThreadTask is rebound to the new runnable, so it must no longer be tied to
            // its previous one.
            threadTask.setRunnable(builder.runnable);
        }
        // The start time is reset to 0 here and only set to the current time on the scheduled path
        // below.
        builder.runnable.setStartTime(0);
        builder.runnable.setLogEnabled(logEnabled);
        builder.runnable.setThreadTask(threadTask);
        threadTask.setManager(this);
        // A scheduled executor applies the delay itself. A plain executor instead receives the
        // delay through setDelay on the runnable, and the runnable is queued at once.
        if (executor instanceof ScheduledThreadPoolExecutor) {
            builder.runnable.setStartTime(System.currentTimeMillis());
            ((ScheduledThreadPoolExecutor) executor).schedule(builder.runnable, builder.delay, TimeUnit.MILLISECONDS);
        } else {
            builder.runnable.setDelay(builder.delay);
            executor.execute(builder.runnable);
        }
        return threadTask;
    }

    /**
     * Cancel all.
     */
    public void cancelAll() {
        // Takes a snapshot of the pending runnables, then removes each one under the lock. Tasks
        // that are already running are not touched, and tasks queued after the snapshot stay in
        // the queue.
        Runnable[] taskArray = new Runnable[workQueue.size()];
        workQueue.toArray(taskArray);
        synchronized (this) {
            for (Runnable task : taskArray) {
                workQueue.remove(task);
            }
        }
    }

    /**
     * Recycle.
     *
     * @param threadTask the thread task
     */
    private void recycle(ThreadTask threadTask) {
        recycledTasks.offer(threadTask);
    }

    /**
     * Shutdown.
     *
     * @param awaitTime the await time
     */
    public void shutdown(long awaitTime) {
        // The wait has a floor of one second; for example, shutdown(200) still waits up to 1000
        // ms.
        if (awaitTime < 1000) {
            awaitTime = 1000;
        }
        // Pending work is dropped first, then shutdown stops new submissions and lets running
        // tasks finish. If they do not finish within the wait, or the wait is interrupted, the
        // queue is cleared again and shutdownNow interrupts the running tasks.
        this.cancelAll();
        this.executor.shutdown();
        try {
            if (!this.executor.awaitTermination(awaitTime, TimeUnit.MILLISECONDS)) {
                this.cancelAll();
                this.executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.cancelAll();
            this.executor.shutdownNow();
        }
    }

    /**
     * Sets log enabled.
     *
     * @param log the log
     */
    public void setLogEnabled(boolean log) {
        logEnabled = log;
    }

    /**
     * The list is copy-on-write, so an observer added during a notification does not disturb that
     * loop, which iterates over a snapshot.
     */
    public void addObserver(ItemCallback<TaskRun> observer) {
        observers.add(observer);
    }

    /**
     * Notify complete.
     *
     * @param data the data
     */
    public void notifyComplete(TaskRun data) {
        // Locks the list so that completion and failure notifications from different threads do
        // not interleave; observers are called while that lock is held.
        synchronized (observers) {
            for (ItemCallback<TaskRun> observer : observers) {
                // Completion is delivered through onAccept, and failure through onReject below.
                observer.onAccept(data);
            }
        }
    }

    /**
     * Notify exception.
     *
     * @param data the data
     */
    public void notifyException(TaskRun data) {
        synchronized (observers) {
            for (ItemCallback observer : observers) {
                observer.onReject(data);
            }
        }
    }

    /**
     * The type Main handler.
     */
    private static class MainHandler extends Handler {

        /**
         * The Manager.
         */
        private final ThreadManager manager;

        /**
         * Instantiates a new Main handler.
         *
         * @param looper the looper
         */
        MainHandler(ThreadManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // The obj field carries the ThreadTask posted by onTaskState, and the what field
            // carries its state, -1 for failure or 0 for completion.
            ThreadTask threadTask = (ThreadTask) inputMessage.obj;
            BackgroundTask runnable = threadTask.getRunnable();
            switch (inputMessage.what) {
                case -1:
                    TaskRun exceptionRun = runnable.getRun();
                    if (exceptionRun != null) {
                        manager.notifyException(exceptionRun);
                    }
                    TaskCallback exceptionCallback = runnable.getCallback();
                    if (exceptionCallback != null) {
                        exceptionCallback.onResult(exceptionRun, new TaskException(2, runnable.getName() + " got exception."));
                    }
                    // Recycling here runs on the main thread while submit may poll from a worker
                    // thread; the pool is a LinkedBlockingQueue, so offer and poll may run
                    // concurrently.
                    manager.recycle(threadTask);
                    break;
                case 0:
                    TaskRun completeRun = runnable.getRun();
                    if (completeRun != null) {
                        manager.notifyComplete(completeRun);
                    }
                    TaskCallback completeCallback = runnable.getCallback();
                    if (completeCallback != null) {
                        completeCallback.onResult(completeRun, null);
                    }
                    manager.recycle(threadTask);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The type Builder.
     */
    public static final class Builder<U extends TaskRun> {

        /**
         * The Manager.
         */
        private ThreadManager manager;
        /**
         * The Runnable.
         */
        private BackgroundTask<U> runnable;
        /**
         * The Delay.
         */
        private long delay;
        /**
         * The Reuse task.
         */
        private boolean reuseTask;

        /**
         * The timeout starts at 0 and is copied into the runnable by execute.
         */
        private int timeout;
        /**
         * The Callback.
         */
        private TaskCallback<U> callback;

        /**
         * Instantiates a new Builder.
         *
         * @param manager    the manager
         * @param runnable the runnable
         */
        private Builder(ThreadManager manager, BackgroundTask<U> runnable) {
            this.manager = manager;
            this.runnable = runnable;
            // A delay of 0 means the runnable is scheduled or executed immediately.
            this.delay = 0;
            this.callback = null;
            this.timeout = 0;
            // By default, submit tries the recycled pool before creating a new ThreadTask.
            this.reuseTask = true;
        }

        /**
         * Sets callback.
         *
         * @param callback the callback
         * @return the callback
         */
        public Builder<U> setCallback(TaskCallback<U> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Copies the callback and timeout into the runnable before submitting, because submit and
         * the later state dispatch read them from the runnable, not from the builder.
         */
        public ThreadTask execute() {
            // If no callback was set, this stores null, and the result dispatch then skips the
            // callback.
            runnable.setCallback(callback);
            runnable.setTimeout(timeout);
            return manager.submit(this);
        }
    }
}
