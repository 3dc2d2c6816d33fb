// Stand-in for kotlinx.coroutines' LimitedDispatcher (internal) as app/compat/TaskRunnable's worker
// loop hands itself back to it.
package app.executor;

import collections.RunnableQueue;

public interface SerialExecutor {
    void scheduleNext(RunnableQueue queue, Runnable worker);
}
