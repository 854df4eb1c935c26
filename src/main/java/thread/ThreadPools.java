package thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The type Thread pools.
 */
public class ThreadPools {

    /**
     * The constant cpuCount.
     */
    private static final int cpuCount;

    static {
        cpuCount = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Create thread pool thread pool executor.
     *
     * @param rejectedExecutionHandler the rejected execution handler
     * @return the thread pool executor
     */
    public static ThreadPoolExecutor createThreadPool(RejectedExecutionHandler rejectedExecutionHandler) {
        // Core size equals the processor count and the maximum is twice that. The queue is
        // unbounded, so the pool stays at core size and the handler runs only after shutdown. With
        // 4 CPUs, that means 4 threads.
        int threads = cpuCount;
        return new ThreadPoolExecutor(
                threads,
                threads * 2,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                rejectedExecutionHandler);
    }
}
