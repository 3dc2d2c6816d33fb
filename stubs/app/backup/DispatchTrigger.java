// Stand-in for a renamed library class (R8-merged into app/task/TaskRunnable case 5): triggers a
// dispatch on its TaskDispatcher.
package app.backup;

public final class DispatchTrigger {
    public final TaskDispatcher dispatcher;

    public DispatchTrigger(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
