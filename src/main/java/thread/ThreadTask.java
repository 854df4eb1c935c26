/*
 * Acts as the state listener for a BackgroundTask. When the task's thread starts, it applies the
 * requested thread priority, and it forwards every state change to the manager's onTaskState.
 * ThreadManager rebinds a ThreadTask to new runnables when it reuses one.
 */
package thread;

public class ThreadTask implements BackgroundTask.StateListener {

    /**
     * The field is static, so every ThreadTask reports to whichever manager called setManager most
     * recently.
     */
    private static ThreadManager manager;

    private BackgroundTask runnable;

    public ThreadTask(BackgroundTask runnable) {
        this.runnable = runnable;
    }

    void setManager(ThreadManager baseThreadManager) {
        manager = baseThreadManager;
    }

    public BackgroundTask getRunnable() {
        return runnable;
    }

    void setRunnable(BackgroundTask runnable) {
        this.runnable = runnable;
    }

    private void syncThread(Thread thread) {
        // Acquires and immediately releases the class lock, so it waits while another thread holds
        // that lock.
        synchronized (ThreadTask.class) {}
    }

    private void dispatchState(int state) {
        manager.onTaskState(this, state);
    }

    @Override
    public void onThreadStarted(Thread currentThread, int priority) {
        // Sets the priority on the worker thread that reports its start.
        currentThread.setPriority(priority);
        syncThread(currentThread);
    }

    @Override
    public void onStateChanged(int state) {
        dispatchState(state);
    }
}
