// Stand-in for a renamed library class (R8-merged into app/task/TaskRunnable case 5): the executor
// a dispatch trigger hands its work to.
package app.backup;

import java.util.concurrent.Executor;

public final class TaskDispatcher {
    public final Executor executor;

    public TaskDispatcher(Executor executor) {
        this.executor = executor;
    }
}
