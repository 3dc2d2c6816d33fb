// Stand-in for a renamed library class (R8-merged into app/task/TaskRunnable case 6): a
// configuration whose work queue receives a job when it changes.
package app.config;

public final class ConfigHolder {
    /** The queue jobs are enqueued on; TaskRunnable reads it as an app.work.WorkQueue. */
    public Object queue;

    public ConfigHolder(Object queue) {
        this.queue = queue;
    }
}
