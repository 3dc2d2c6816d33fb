/*
 * Holds one cached pool of daemon worker threads. initThreadPool builds the pool under the
 * instance lock, and builds a new one if the current pool has been shut down.
 */
package valnotix.sdk.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's worker pool (merges, signal checks). executeRunnable creates the pool if
 * initThreadPool has not run.
 */
public final class SdkThreadManager {

    private static final SdkThreadManager INSTANCE = new SdkThreadManager();

    private ExecutorService pool;

    private SdkThreadManager() {
    }

    public static SdkThreadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initThreadPool() {
        if (pool == null || pool.isShutdown()) {
            final AtomicInteger count = new AtomicInteger();
            // Threads are named sdk-worker-1, sdk-worker-2 and so on. As daemons they do not keep
            // the process alive, and each rebuilt pool gets a fresh counter starting at 1.
            ThreadFactory factory = r -> {
                Thread t = new Thread(r, "sdk-worker-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            };
            pool = Executors.newCachedThreadPool(factory);
        }
    }

    public void executeRunnable(Runnable runnable) {
        // Runs first so pool is never null here; a cached pool hands the task to an idle thread or
        // starts a new one.
        initThreadPool();
        pool.execute(runnable);
    }
}
