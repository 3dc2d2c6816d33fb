package ui;

/**
 * Holds the object a deferred job works on (the screen, or the configuration whose queue runs the
 * job) together with the job's kind.
 */
public final class ActivityHolder {
    public final Object activity;
    public final int kind;

    public ActivityHolder(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
