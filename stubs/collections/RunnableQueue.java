// Stand-in for kotlinx.coroutines' LimitedDispatcher task queue (internal): the tasks waiting for a
// worker and the executor that schedules the next worker pass.
package collections;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.executor.SerialExecutor;

public final class RunnableQueue {
    public final SerialExecutor executor;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public RunnableQueue(SerialExecutor executor) {
        this.executor = executor;
    }

    public void add(Runnable task) {
        tasks.add(task);
    }

    public Runnable poll() {
        return tasks.poll();
    }
}
