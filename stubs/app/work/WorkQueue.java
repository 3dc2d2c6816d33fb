// Stand-in for a renamed library work queue (R8-merged into app/task/TaskRunnable case 6): keeps
// the enqueued holders in order until they are taken.
package app.work;

import java.util.ArrayDeque;

import ui.ActivityHolder;

public final class WorkQueue {
    private final ArrayDeque<ActivityHolder> items = new ArrayDeque<>();

    public synchronized void enqueue(ActivityHolder holder) {
        items.add(holder);
    }

    public synchronized ActivityHolder poll() {
        return items.poll();
    }

    public synchronized int size() {
        return items.size();
    }
}
