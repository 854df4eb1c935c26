/*
 * Provides one shared thread pool for JobRunnable jobs and reports their outcome on the main
 * thread. createExecutor and newTask override the base class to build the pool and wrap each job
 * in a JobTask. When a task reports state -1 or 0, onTaskStateChanged posts it to a handler bound
 * to the main looper, which logs it and, for a completed task, passes an Integer result to every
 * registered observer before recycling the task.
 */
package app.threads;

import android.os.Looper;
import android.os.Message;

import app.handler.WeakReferenceHandler;
import androidx.lifecycle.Observer;
import app.threading.JobRunnable;
import app.threading.ThreadTask;
import app.util2.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadManager extends app.threading.ThreadManager<ThreadPoolExecutor> {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ThreadManager instance;

    private List<Observer<Integer>> observers = new ArrayList<>();

    /**
     * Bound to the main looper, so task results and observer callbacks run on the main thread
     * whichever worker reports them.
     */
    private ManagerHandler handler = new ManagerHandler(this, Looper.getMainLooper());

    private ThreadManager() {
        super();

    }

    public static ThreadManager getInstance() {

        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    instance = new ThreadManager();
                }
            }
        }

        return instance;
    }

    /**
     * After this, the next getInstance call builds a new manager with its own observer list and
     * handler.
     */
    public static void resetInstance() {
        instance = null;
    }

    @Override
    public ThreadPoolExecutor createExecutor() {
        // Because the work queue is unbounded, tasks beyond the CPU_COUNT running ones wait in the
        // queue, and the pool does not grow toward CPU_COUNT * 2.
        return new ThreadPoolExecutor(
                CPU_COUNT,
                CPU_COUNT * 2,
                1,
                KEEP_ALIVE_UNIT,
                new LinkedBlockingQueue<>(),
                new RejectedTaskHandler());
    }

    @Override
    public void onTaskStateChanged(ThreadTask baseThreadTask, int state) {
        // Only states -1 and 0 are forwarded; any other state is dropped here.
        switch (state) {
            case -1:
                handler.obtainMessage(state, baseThreadTask).sendToTarget();
                break;
            case 0:
                handler.obtainMessage(state, baseThreadTask).sendToTarget();
                break;
        }
    }

    @Override
    public ThreadTask newTask(JobRunnable runnable) {
        return new JobTask(runnable);
    }

    public void addObserver(Observer<Integer> observer) {
        observers.add(observer);
    }

    public void notifyObservers(Integer data) {
        for (Observer<Integer> ob : observers) {
            ob.onChanged(data);
        }
    }

    private static class ManagerHandler extends WeakReferenceHandler<ThreadManager> {

        public ManagerHandler(ThreadManager reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(android.os.Message inputMessage) {

            super.handleMessage(inputMessage);

            ThreadTask threadTask = (ThreadTask) inputMessage.obj;

            switch (inputMessage.what) {

                // interrupted
                case -1:

                    LogUtil.logIfDebug(
                            "CustomThreadManager",
                            threadTask.getJob().getTag() + " is interrupted : " + threadTask.getJob().getResult(),
                            false);
                    break;

                // completed
                case 0:

                    // Only Integer results reach observers; results of other types are just
                    // logged.
                    if (threadTask.getJob().getResult() instanceof Integer) {
                        ThreadManager.getInstance().notifyObservers((Integer) threadTask.getJob().getResult());
                    }

                    LogUtil.logIfDebug(
                            "CustomThreadManager",
                            threadTask.getJob().getTag() + " is completed : " + threadTask.getJob().getResult(),
                            false);

                    // Only completed tasks are recycled; an interrupted task is logged and not
                    // passed to recycle.
                    ThreadManager.getInstance().recycle(threadTask);
                    break;

                default:
                    super.handleMessage(inputMessage);
                    break;
            }
        }
    }
}
