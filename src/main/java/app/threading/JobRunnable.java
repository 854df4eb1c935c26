/*
 * Base for pooled jobs. run wraps the subclass's compute between two listener callbacks and keeps
 * the returned value for getResult. Any Exception thrown by compute is caught and reported as
 * result code -1 instead of 0.
 */
package app.threading;

public abstract class JobRunnable<T> implements Runnable {
    private JobListener listener;
    private boolean failed = false;
    private T result;

    public void setListener(JobListener l) {
        listener = l;
    }

    @Override
    public void run() {
        if (listener != null) {
            // The listener receives the worker thread and is asked to run it at normal priority
            // before compute begins.
            listener.onStart(Thread.currentThread(), Thread.NORM_PRIORITY);
        }
        try {
            result = compute();
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
        } finally {
            // Being in finally, onComplete fires after both success and failure.
            if (listener != null) {
                listener.onComplete(getResultCode());
            }
        }
    }

    private int getResultCode() {
        return failed ? -1 : 0;
    }

    public T getResult() {
        return result;
    }

    public abstract String getTag();

    public abstract T compute() throws Exception;

    public interface JobListener {
        void onStart(Thread thread, int threadPriority);

        void onComplete(int resultCode);
    }
}
