/*
 * Adapts the executor's rejection callback to a typed onRejected. Because of erasure, the cast
 * here never fails, so a Runnable of the wrong type only fails inside the subclass's override.
 */
package app.threading;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class TaskRejectionHandler<T extends Runnable> implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable run, ThreadPoolExecutor executor) {
        this.onRejected((T) run, executor);
    }

    public abstract void onRejected(T rejected, ThreadPoolExecutor executor);
}
